package seltato;

/**
 * Marker interface.
 *
 */
public interface ExtensionMarker {
}
