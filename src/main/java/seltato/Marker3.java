/*
 * Declares no members, so implementing it requires no methods.
 */
package seltato;

public interface Marker3 {

}
