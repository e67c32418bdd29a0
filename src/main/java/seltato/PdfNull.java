package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * This class represents the PDF null object.
 */
public class PdfNull extends PdfObject {

	public PdfNull() {
	}

	@Override
	public void writeTo(OutputStream out, boolean cryptMode) throws IOException {
		// Writes the keyword as UTF-8 bytes; cryptMode is unused here.
		out.write("null".getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public PdfNull copy() {
		PdfNull n = new PdfNull();
		// The copy keeps this object's number and generation.
		n.setObjectId(objectNumber, generation);
		return n;
	}

	@Override
	public boolean needsSpace() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// Any two PdfNull instances are equal, whatever their object number or generation.
		return (o instanceof PdfNull);
	}

}
