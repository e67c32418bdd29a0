package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Instances of this class represent references to indirect objects.
 */
public class PdfReference extends PdfObject {
	private int objectNumber2;
	private int generation2;

	/**
	 * Create a reference to an indirect object by providing an existing instance of IndirectObject.
	 *
	 * @param ref the existing indirect object
	 */
	public PdfReference(PdfIndirectObject ref) {
		this(ref.getObjectNumber(), ref.getGeneration());
	}

	/**
	 * Create a reference to an indirect object by providing an object number.
	 *
	 * @param objectNumber the object number
	 */
	public PdfReference(int objectNumber) {
		this(objectNumber, 0);
	}

	/**
	 * Create a reference to an indirect object by providing an object number and a generation number.
	 *
	 * @param objectNumber the object number
	 * @param generation the generation number
	 */
	public PdfReference(int objectNumber, int generation) {
		this.objectNumber2 = objectNumber;
		this.generation2 = generation;
	}

	/**
	 * Return the object which is referred by this instance.
	 *
	 * @param pdf the PDF in which the object is to be found.
	 *
	 * @return the referenced object.
	 *
	 * @throws ParseException in case of errors while getting the object.
	 */
	public IndirectObject resolve(PdfDocument pdf) throws ParseException {
		return pdf.getObject(objectNumber2);
	}

	@Override
	public int getObjectNumber() {
		return objectNumber2;
	}

	@Override
	public int getGeneration() {
		return generation2;
	}

	@Override
	public void writeTo(OutputStream out, boolean cryptMode) throws IOException {
		out.write((objectNumber2 + " " + generation2 + " R").getBytes("UTF-8"));
	}

	@Override
	public String toString() {
		return objectNumber2 + " " + generation2 + " R";
	}

	/**
	 * Two references are equal, if they point to the same indirect object.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof PdfReference) {
			return ((PdfReference) o).objectNumber2 == objectNumber2;
		} else {
			return false;
		}
	}

	@Override
	public PdfReference copy() {
		PdfReference ref = new PdfReference(objectNumber2, generation2);
		ref.setObjectId(objectNumber, generation);
		return ref;
	}

	@Override
	public boolean needsSpace() {
		return true;
	}

}
