package seltato;

/** Marker interface.
*/
public interface ConnectorMarker {
}
