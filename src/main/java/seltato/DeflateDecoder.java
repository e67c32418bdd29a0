/*
 * Inflates deflate data into a caller-supplied array, then, for predictor 2, undoes horizontal
 * differencing in place using the constructor's width, height and samples per pixel.
 */
package seltato;

import java.util.zip.Inflater;

public class DeflateDecoder {

	private int width;
	private int height;
	private int predictor;
	private int samplesPerPixel;

	public DeflateDecoder() {
		this(0, 0, 0, 0);
	}

	public DeflateDecoder(int width, int height, int predictor,
			int samplesPerPixel) {
		this.width = width;
		this.height = height;
		this.predictor = predictor;
		this.samplesPerPixel = samplesPerPixel;
	}

	public void decompress(byte[] data, byte[] result) {

		// decompress
		Inflater decompresser = new Inflater();
		decompresser.setInput(data);
		try {
			decompresser.inflate(result);
		} catch (Exception e) {
			// Failures are logged, not rethrown, so result keeps whatever was inflated before the
			// error.
			Logger.logInfo("TIFF inflater failed: " + e.getMessage());
			Logger.logThrowable(e);
		}
		decompresser.reset();
		decompresser.end();

		/*-------------------------------------------------------------------
				revert horizontal predictor
    	---------------------------------------------------------------*/
		byte[] revert = null;
		if (predictor == 2) {
			// the first pixel of each row is kept as is
			for (int y = 0; y < height; y++) {
				// Starts at the second pixel of row y; for example, width 4 and 3 samples give row
				// 1 offset (4+1)*3=15.
				int offset = (y * width + 1) * samplesPerPixel;
				// add the previous samplesPerPixel to the current
				for (int i = samplesPerPixel; i < width * samplesPerPixel; i++) {
					// Adds the same channel of the already-restored previous pixel, wrapping
					// modulo 256 through the byte cast.
					result[offset] = (byte) (result[offset] + result[offset
							- samplesPerPixel]);
					offset++;
				}
			}
		}
	}
}
