/*
 * Checks image format detection and decoding. Test images are written with the JDK's ImageIO
 * writers, or assembled byte by byte for PSD and JBIG2, then identified by FormatDetector and
 * decoded by ImageReaderFacade or TiffReader. The results are compared pixel by pixel with the
 * source. The source is white with a single coloured pixel at (1,0), so a decoder that swaps
 * channels, rows or columns fails. Lossy or JDK-specific cases are compared with ImageIO's own
 * decoding instead, allowing a small tolerance for TIFF-JPEG.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class ImagesTest {

	static final int RED = 0xFFFF0000, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;

	static BufferedImage picture(int type, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, type);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, x == 1 && y == 0 ? (type == BufferedImage.TYPE_BYTE_BINARY ? BLACK : RED) : WHITE);
		return img;
	}

	static int rgb(RenderedImage img, int x, int y) {
		// Reading through the image's own colour model and getData works for any RenderedImage,
		// including decoded AbstractImage and TiffDocument objects.
		return img.getColorModel().getRGB(img.getData().getDataElements(x, y, null));
	}

	static void assertPixels(BufferedImage expected, RenderedImage actual, int tolerance) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				for (int shift = 0; shift < 24; shift += 8)
					assertEquals(expected.getRGB(x, y) >> shift & 0xFF, rgb(actual, x, y) >> shift & 0xFF, tolerance,
							"pixel " + x + "," + y);
	}

	static byte[] write(String format, String compression, ByteOrder order, BufferedImage... pages) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			// The byte order is set before setOutput so that the TIFF header and data are written
			// in that order.
			ios.setByteOrder(order);
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// With null the writer keeps its default compression.
			if (compression != null) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compression);
			}
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages)
				writer.writeToSequence(new IIOImage(page, null, null), param);
			writer.endWriteSequence();
		}
		return out.toByteArray();
	}

	static byte[] write(String format, BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(img, format, out));
		return out.toByteArray();
	}

	/** A 3×2 RGB Photoshop file, raw or PackBits compressed. */
	static byte[] psd(boolean packBits) {
		// 100 bytes is enough: the header and the empty sections take 40 bytes, raw data adds 18
		// (58 in all), and PackBits adds a 12-byte count table plus 24 bytes of rows (76 in all).
		ByteBuffer b = ByteBuffer.allocate(100);
		// In PSD order: signature, version 1, six reserved bytes, 3 channels, height 2, width 3, 8
		// bits per sample, colour mode 3, three empty section lengths, then the compression code.
		b.put("8BPS".getBytes()).putShort((short) 1).put(new byte[6]).putShort((short) 3).putInt(2).putInt(3)
				.putShort((short) 8).putShort((short) 3).putInt(0).putInt(0).putInt(0).putShort((short) (packBits ? 1 : 0));
		// Red, green and blue planes, row-major and 3 wide; index 1 is 0 in green and blue, so
		// pixel (1,0) is red, as in picture.
		byte[][] planes = { { -1, -1, -1, -1, -1, -1 }, { -1, 0, -1, -1, -1, -1 }, { -1, 0, -1, -1, -1, -1 } };
		if (packBits) {
			// One count per row per channel (2 × 3 = 6), each 4 because every row is coded as
			// header byte 2 (copy the next 3 bytes) followed by those 3 bytes.
			for (int i = 0; i < 6; i++)
				b.putShort((short) 4);
			for (byte[] plane : planes)
				for (int row = 0; row < 2; row++)
					b.put((byte) 2).put(plane, row * 3, 3);
		} else {
			for (byte[] plane : planes)
				b.put(plane);
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void detectsAndDecodesEachFormat() throws Exception {
		BufferedImage source = picture(BufferedImage.TYPE_3BYTE_BGR, 3, 2);
		String[] formats = { "tiff", "jpeg", "gif", "png", "bmp" };
		for (int i = 0; i < formats.length; i++) {
			byte[] data = write(formats[i], source);
			// The codes FormatDetector returns match the array index: tiff 0 through bmp 4.
			assertEquals(i, FormatDetector.identify(data), formats[i]);
			AbstractImage image = ImageReaderFacade.readImage(data);
			// JPEG (lossy) and GIF (the JDK's codec loses the last row of tiny images): as the JDK decodes them
			assertPixels(i == 1 || i == 2 ? ImageIO.read(new ByteArrayInputStream(data)) : source, image, 0);
			// Red at (1,0) must exceed green by more than 60, so colour loss is caught even where
			// the image is compared with ImageIO's own decoding.
			assertTrue((rgb(image, 1, 0) >> 16 & 0xFF) > (rgb(image, 1, 0) >> 8 & 0xFF) + 60, formats[i]);
		}
		for (boolean packBits : new boolean[] { false, true }) {
			assertEquals(5, FormatDetector.identify(psd(packBits)));
			assertPixels(source, ImageReaderFacade.readImage(psd(packBits)), 0);
		}
		byte[] png = write("png", source);
		// Cutting PNG to its 8-byte signature, or TIFF to 12 bytes just past its header, has to
		// give ImageException and not some other failure.
		assertThrows(ImageException.class, () -> ImageReaderFacade.readImage(Arrays.copyOf(png, 8)));
		byte[] tiff = write("tiff", source);
		assertThrows(ImageException.class, () -> ImageReaderFacade.readImage(Arrays.copyOf(tiff, 12)));
	}

	@Test
	void classifiesCmykJpeg() throws Exception {
		assertEquals(1, ImageReaderFacade.classifyJpeg(write("jpeg", picture(BufferedImage.TYPE_3BYTE_BGR, 3, 2))));
		// An 8×8 raster with four bands and no colour model makes the JPEG writer store four
		// channels, which classifyJpeg reports as 3; the three-channel file gives 1.
		WritableRaster cmyk = WritableRaster.createInterleavedRaster(0, 8, 8, 4, null);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(new IIOImage(cmyk, null, null));
		}
		assertEquals(3, ImageReaderFacade.classifyJpeg(out.toByteArray()));
	}

	@Test
	void decodesTiffInEveryCompression() throws Exception {
		BufferedImage rgb = picture(BufferedImage.TYPE_3BYTE_BGR, 4, 4);
		// A green pixel on the bottom row also checks the last row and the middle of the image.
		rgb.setRGB(2, 3, 0xFF00FF00);
		for (String compression : new String[] { null, "LZW", "Deflate", "PackBits", "JPEG" }) {
			TiffReader reader = new TiffReader();
			byte[] data = write("tiff", compression, ByteOrder.BIG_ENDIAN, rgb);
			reader.read(data);
			boolean jpeg = "JPEG".equals(compression);
			// For JPEG compression each channel may differ by up to 4 from ImageIO's decoding.
			assertPixels(jpeg ? ImageIO.read(new ByteArrayInputStream(data)) : rgb, reader.getImageData().getImage(0), jpeg ? 4 : 0);
		}
		byte[] unpacked = new byte[2];
		// Header 1 copies the next two bytes, exactly filling the 2-byte output.
		new RunLengthDecoder().decode(new byte[] { -128, 1, 7, 9 }, unpacked); // a no-op header, then a literal run
		assertArrayEquals(new byte[] { 7, 9 }, unpacked);
		BufferedImage argb = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		argb.setRGB(0, 0, 0x80102030);
		// 0x80102030 comes out as the red, green and blue samples followed by alpha 0x80.
		assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, (byte) 0x80 }, ImageUtil.toBytes(argb.getRaster(), argb.getSampleModel()));
		// A width of 12 makes each row end in the middle of a byte.
		BufferedImage bilevel = picture(BufferedImage.TYPE_BYTE_BINARY, 12, 3);
		TiffReader reader = new TiffReader();
		reader.read(write("tiff", "CCITT T.6", ByteOrder.BIG_ENDIAN, bilevel));
		assertPixels(bilevel, reader.getImageData().getImage(0), 0);

		reader = new TiffReader();
		reader.read(write("tiff", null, ByteOrder.LITTLE_ENDIAN, rgb, bilevel));
		TiffDocument document = reader.getImageData();
		assertEquals(2, document.getImageCount());
		// The TiffDocument itself stands for its first page.
		assertPixels(rgb, document, 0);
		assertPixels(bilevel, document.getImage(1), 0);
	}

	/** A JBIG2 file with one page whose generic region holds the MMR (CCITT T.6) coding of a bilevel image. */
	@Test
	void decodesJbig2GenericRegionWithMmr() throws Exception {
		BufferedImage bilevel = picture(BufferedImage.TYPE_BYTE_BINARY, 12, 3);
		TiffReader tiff = new TiffReader();
		tiff.read(write("tiff", "CCITT T.6", ByteOrder.BIG_ENDIAN, bilevel));
		// Block 0 of the T.6 TIFF holds the MMR data that is reused below as the JBIG2 region.
		byte[] mmr = tiff.getImageData().getImage(0).readBlock(0);

		ByteBuffer b = ByteBuffer.allocate(200);
		// File header: signature, flag byte 1 and a page count of 1.
		b.put(ImageSignatures.SIG_JBIG2).put((byte) 1).putInt(1);
		// Each segment header is the number, the type, a zero referred-segment count, page 1 and
		// the data length; 19 = width 4 + height 4 + two resolutions 8 + flags 1 + striping 2.
		b.putInt(0).put((byte) 48).put((byte) 0).put((byte) 1).putInt(19) // page information
				.putInt(12).putInt(3).putInt(0).putInt(0).put((byte) 0).putShort((short) 0);
		// 18 = region width, height, x and y (16) + combination operator 1 + region flags 1, whose
		// value 1 selects MMR.
		b.putInt(1).put((byte) 38).put((byte) 0).put((byte) 1).putInt(18 + mmr.length) // immediate generic region
				.putInt(12).putInt(3).putInt(0).putInt(0).put((byte) 0).put((byte) 1).put(mmr);
		b.putInt(2).put((byte) 49).put((byte) 0).put((byte) 1).putInt(0); // end of page
		byte[] jbig2 = Arrays.copyOf(b.array(), b.position());

		assertEquals(6, FormatDetector.identify(jbig2));
		assertPixels(bilevel, ImageReaderFacade.readImage(jbig2), 0);
	}
}
