package seltato;

/**
 * decoder delegating to an LzwDecoder
 */
public class LzwDecoder2 extends TiffReader
{
	private LzwDecoder predictor;
	
	public LzwDecoder2(int predictor, int colors, int bitsPerSample, int columns)
	{
		this.predictor = new LzwDecoder(predictor, colors, bitsPerSample, columns);
	}
	
	public void decode(byte[] source, byte[] dest)
	{
		predictor.decode(source, dest);
	}
}
