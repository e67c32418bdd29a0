package seltato;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes CCITT modified Huffman (TIFF compression 2), T.4 (3) and T.6 (4)
 * strips to packed bilevel rows (1 = black), with the JDK's TIFF reader.
 */
public class CcittDecoder
{
	private final int width;
	private final int height;
	private final int fillOrder;
	private final int compression;
	private final int t4Options;
	private final int t6Options;

	/**
	 * @param width pixels per row
	 * @param height rows of the strip
	 * @param fillOrder 1: most significant bit first, 2: least significant bit first
	 * @param compression the TIFF compression 2, 3 or 4
	 * @param t4Options the T4Options of compression 3
	 * @param t6Options the T6Options of compression 4
	 */
	public CcittDecoder(int width, int height, int fillOrder, int compression, int t4Options, int t6Options) {
		this.width = width;
		this.height = height;
		this.fillOrder = fillOrder;
		this.compression = compression;
		this.t4Options = t4Options;
		this.t6Options = t6Options;
	}

	/**
	 * Decodes the coded strip into the packed rows of dst.
	 */
	public void decode(byte[] src, byte[] dst) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext()) {
			throw new ImageException("no TIFF reader for CCITT data available");
		}
		ImageReader reader = readers.next();
		ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(wrap(src)));
		try {
			reader.setInput(input);
			BufferedImage decoded = reader.read(0);
			byte[] rows = ((DataBufferByte) decoded.getRaster().getDataBuffer()).getData();
			// the reader may hand out 0 as black; the strip's bits are 1 for black
			int invert = decoded.getColorModel().getRGB(0) == 0xFF000000 ? 0xFF : 0;
			for (int i = 0; i < Math.min(rows.length, dst.length); i++) {
				dst[i] = (byte) (rows[i] ^ invert);
			}
		} finally {
			reader.dispose();
			input.close();
		}
	}

	// a WhiteIsZero TIFF with the strip as its only strip
	private byte[] wrap(byte[] src) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		int[][] fields = { { 256, 4, width }, { 257, 4, height }, { 258, 3, 1 }, { 259, 3, compression },
				{ 262, 3, 0 }, { 266, 3, fillOrder }, { 273, 4, 0 }, { 277, 3, 1 }, { 278, 4, height },
				{ 279, 4, src.length }, { 292, 4, t4Options }, { 293, 4, t6Options } };
		int dataOffset = 8 + 2 + fields.length * 12 + 4;
		out.writeInt(TiffReader.BIG_ENDIAN_ID);
		out.writeInt(8);
		out.writeShort(fields.length);
		for (int[] field : fields) {
			out.writeShort(field[0]);
			out.writeShort(field[1]);
			out.writeInt(1);
			int value = field[0] == 273 ? dataOffset : field[2];
			if (field[1] == 3) {
				out.writeShort(value);
				out.writeShort(0);
			} else {
				out.writeInt(value);
			}
		}
		out.writeInt(0);
		out.write(src);
		out.close();
		return buffer.toByteArray();
	}
}
