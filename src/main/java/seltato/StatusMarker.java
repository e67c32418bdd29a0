package seltato;

/**
 * Marker interface.
 * 
 */
public interface StatusMarker {} // interface StatusMarker
