package seltato;

import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;

/**
 * Decodes the JPEG strips and tiles of TIFF pages (compression 6 and 7)
 * through {@link JpegDecoder2}.
 */
public class JpegDecoder
{
	private int horizontalSampling = 1;
	private int verticalSampling = 1;
	private int restartInterval;

	/** Sets the YCbCr subsampling of the page (tag 530). */
	public void setSampling(int horizontal, int vertical) {
		horizontalSampling = horizontal;
		verticalSampling = vertical;
	}

	/** Sets the restart interval of an old-style JPEG page (tag 515). */
	public void setRestartInterval(int interval) {
		restartInterval = interval;
	}

	/**
	 * Decodes a JPEG stream (compression 7).
	 * @param data the strip or tile, a JPEG stream that may lack its tables
	 * @param tables the JPEGTables of the page, or null
	 * @param convertYCbCr true to turn YCbCr components into RGB
	 * @return the decoded samples, or null
	 */
	public Raster decode(byte[] data, byte[] tables, boolean convertYCbCr) {
		return new JpegDecoder2().decodeRaster(data, tables, convertYCbCr);
	}

	/**
	 * Decodes an old-style JPEG page (compression 6) whose JPEGInterchangeFormat
	 * stream holds the tables and frame header (or the whole image).
	 * @param data the strip
	 * @param interchange the JPEGInterchangeFormat stream without its EOI marker
	 * @return the decoded samples, or null
	 */
	public Raster decode(byte[] data, int width, int height, int samples, int interchangeOffset,
			int interchangeLength, byte[] interchange, boolean convertYCbCr) {
		byte[] stream = data;
		if (data.length < 2 || data[0] != (byte) 0xFF || data[1] != (byte) 0xD8) {
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			joined.write(interchange, 0, interchange.length);
			joined.write(data, 0, data.length);
			joined.write(0xFF);
			joined.write(0xD9);
			stream = joined.toByteArray();
		}
		return new JpegDecoder2().decodeRaster(stream, null, convertYCbCr);
	}

	/**
	 * Old-style JPEG pages that give their tables only as offsets
	 * (tags 519-521) are not decoded.
	 * @return null
	 */
	public Raster decode(byte[] data, int width, int height, int samples, int qTables, int dcTables,
			int acTables, boolean convertYCbCr) {
		Logger.logInfo("old-style JPEG without JPEGInterchangeFormat is not supported (" + width + "x" + height
				+ ", " + samples + " samples, sampling " + horizontalSampling + "x" + verticalSampling
				+ ", restart interval " + restartInterval + ")");
		return null;
	}
}
