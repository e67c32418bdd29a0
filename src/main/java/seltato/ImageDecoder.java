/*
 * Marker interface for image decoders; it declares no methods.
 */
package seltato;

public interface ImageDecoder
{
}
