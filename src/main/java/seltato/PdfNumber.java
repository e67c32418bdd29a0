/*
 * Holds a PDF integer as a BigInteger, writes it as plain decimal text and compares instances by
 * value; parseDigits converts raw ASCII digits without building a string.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class PdfNumber
	extends PdfNumber2
{
	public static final PdfNumber ZERO = new PdfNumber(0);
	public static final PdfNumber ONE = new PdfNumber(1);
	public static final PdfNumber TWO = new PdfNumber(2);
	public static final PdfNumber THREE = new PdfNumber(3);
	public static final PdfNumber FOUR = new PdfNumber(4);
	/** The font descriptor flags of a nonsymbolic font (bit 6). */
	public static final PdfNumber FONT_FLAGS = new PdfNumber(32);
	/**
	 * Arbitrary precision, so integers beyond the int range survive parsing and writing unchanged.
	 */
	private BigInteger value;
	private static final int[] POWERS_OF_TEN = {
		1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
	};
	
	public PdfNumber(BigInteger v)
	{
		value = v;
	}
	
	public PdfNumber(int v)
	{
		value = BigInteger.valueOf(v);
	}
	
	/**
	 * could be a bigint number in some corners of PDF
	 */
	@Override
	public int intValue()
	{
		// BigInteger.intValue keeps only the low 32 bits, so values outside the int range wrap.
		return value.intValue();
	}
	
	@Override
	public double doubleValue()
	{
		return value.doubleValue();
	}
	
	@Override
	public String toString()
	{
		return value.toString(10);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof PdfNumber)) return false;
		// Only the numeric value is compared; the object number and generation are ignored.
		return ((PdfNumber) o).value.equals(value);
	}
	
	@Override
	public void writeTo(OutputStream os, boolean encrypted)
		throws IOException
	{
		os.write(toString().getBytes(StandardCharsets.UTF_8));
	}
	
	@Override
	public PdfNumber copy()
	{
		PdfNumber pdfNumber = new PdfNumber(this.value);
		// Keeps the source's object id on the copy.
		pdfNumber.setObjectId(objectNumber, generation);
		return pdfNumber;
	}
	
	/**
	 * parse ASCII decimal digits to an int value
	 */
	public final static int parseDigits(byte[] b, int offset, int len)
	{
		int result = 0;
		int m = 0;
		int p;
		// Walks from the last digit back to offset, pairing each digit with the next power of ten:
		// bytes "472" give 2*1 + 7*10 + 4*100 = 472. The table holds ten powers, so len can be at
		// most ten.
		for (p = offset - 1, p += len; p > offset - 1; p--)
		{
			result += (b[p] - '0') * POWERS_OF_TEN[m++];
		}
		return result;
	}
}
