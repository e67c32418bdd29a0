package seltato;

import java.text.ParseException;

/**
 * This class represents a rectangle in PDF space.
 */
public class PdfRectangle extends ObjectId {
	public int x;
	public int y;

	/**
	 * Create a new instance of this class with the specified coordinates.
	 *
	 * @param x1 x coordinate of lower left corner
	 * @param y1 y coordinate of lower left corner
	 * @param w the width of this rectangle
	 * @param h the height of this rectangle
	 */
	public PdfRectangle(int x1, int y1, int w, int h) {
		super(w, h);
		x = x1;
		y = y1;
	}

	/**
	 * Creates a new instance of this class with the values from a given PDFArray.
	 * The array must contain 4 numbers that define two opposite corners.
	 * Independent of the relative position of the corners, width and height
	 * of the created instance are always positive.
	 *
	 * @return a PDFRectangle with values from a and width, height according to the
	 *         corner coordinates, i.e. positive values in any case.
	 *
	 * @throws ParseException if the array does not hold 4 coordinates.
	 */
	public final static PdfRectangle fromArray(ObjectArray a) throws ParseException {
		return fromFloats(a.toFloatArray());
	}

	/**
	 * Create a new PDF rectangle from an array of floats.
	 *
	 * @param f an array of floats containing coordinates of lower left and upper right corner.
	 *
	 * @return a PDFRectangle with values from a and width, height according to the
	 *         corner coordinates, i.e. positive values in any case.
	 *
	 * @throws ParseException if the array does not hold 4 coordinates.
	 */
	public final static PdfRectangle fromFloats(float f[]) throws ParseException {
		if (f.length != 4) {
			throw new ParseException("PDF rectangle has " + f.length + " coordinates instead of 4.", 0);
		} else {
			return fromDoubles(new double[] { f[0], f[1], f[2], f[3] });
		}
	}

	/**
	 * Create a new PDF rectangle from an array of doubles.
	 *
	 * @param f an array of doubles containing coordinates of lower left and upper right corner.
	 *
	 * @return a PDFRectangle with values from a and width, height according to the
	 *         corner coordinates, i.e. positive values in any case.
	 *
	 * @throws ParseException if the array does not hold 4 coordinates.
	 */
	public static PdfRectangle fromDoubles(double f[]) throws ParseException {
		if (f.length != 4) {
			throw new ParseException("PDF rectangle has " + f.length + " coordinates instead of 4.", 0);
		} else {
			long leftX = Math.round(f[0]);
			long leftY = Math.round(f[1]);
			long rightX = Math.round(f[2]);
			long rightY = Math.round(f[3]);

			long x = Math.min(leftX, rightX);
			long y = Math.min(leftY, rightY);

			long w = (leftX > rightX ? leftX - rightX : rightX - leftX);
			long h = (leftY > rightY ? leftY - rightY : rightY - leftY);

			return new PdfRectangle((int) x, (int) y, (int) w, (int) h);
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("PDFRectangle[");
		buf.append("x=").append(x).append(',');
		buf.append("y=").append(y).append(',');
		buf.append("width=").append(objectNumber).append(',');
		buf.append("height=").append(generation).append(']');
		return buf.toString();
	}

}
