package seltato;

/** Marker interface.
*/
public interface ListenerMarker {
}
