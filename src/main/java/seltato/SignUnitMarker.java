package seltato;

/**
 * Marker interface.
 * 
 */
public interface SignUnitMarker {
} // interface SignUnitMarker
