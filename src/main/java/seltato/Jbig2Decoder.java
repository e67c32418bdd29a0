package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes JBIG2 data (a JBIG2 file, or an embedded stream as in TIFF
 * compression 34715) with the JBIG2 ImageIO reader of Apache PDFBox.
 */
public class Jbig2Decoder
{
	private ImageReader reader;
	private Jbig2Document document;

	/**
	 * Decodes the JBIG2 file the stream holds.
	 */
	public void readJbig2(BitInputStream inputStream) throws IOException {
		inputStream.seek(0);
		decode(inputStream.copyBytes());
	}

	/**
	 * Decodes every page of the JBIG2 data.
	 * @throws ImageException if the data can't be decoded
	 */
	public void decode(byte[] data) throws IOException {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jbig2");
		if (!readers.hasNext()) {
			throw new ImageException("no JBIG2 reader available");
		}
		reader = readers.next();
		ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		document = new Jbig2Document();
		try {
			reader.setInput(input);
			for (int i = 0, n = reader.getNumImages(true); i < n; i++) {
				document.addPage(new Jbig2Page(reader.read(i)));
			}
		} catch (IOException | RuntimeException e) {
			throw new ImageException("error decoding jbig2 data: " + e.getMessage(), e);
		} finally {
			input.close();
		}
	}

	/** @return the decoded pages */
	public Jbig2Document getDocument() {
		return document;
	}

	/** @return the first page */
	public AbstractImage getImage() {
		return document.getPage(0).getImage();
	}

	/** Releases the reader. */
	public void close() {
		if (reader != null) {
			reader.dispose();
			reader = null;
		}
	}
}
