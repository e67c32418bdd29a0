/*
 * Wraps an LzwDecoder built from the four constructor values and forwards each decode call to it.
 */
package seltato;

/**
 * decoder delegating to an LzwDecoder
 */
public class LzwDecoder2 extends TiffReader
{
	private LzwDecoder decoder;
	
	public LzwDecoder2(int predictor, int colors, int bitsPerSample, int columns)
	{
		this.decoder = new LzwDecoder(predictor, colors, bitsPerSample, columns);
	}
	
	public void decode(byte[] source, byte[] dest)
	{
		decoder.decode(source, dest);
	}
}
