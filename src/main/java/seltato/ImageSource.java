/*
 * Declares no members of its own and only adds the Marker2 supertype.
 */
package seltato;

public interface ImageSource extends Marker2 {

}
