package seltato;

/**
 * Marker interface.
 * 
 */
public interface TokenCapability
{
} // interface TokenCapability
