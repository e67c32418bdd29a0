package seltato;

/**
 * Marker interface.
 * 
 */
public interface TokenFeature
{
} // interface TokenFeature
