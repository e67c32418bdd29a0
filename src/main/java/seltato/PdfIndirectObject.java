/*
 * Reads one PDF indirect object of the form "number generation obj … endobj" and keeps the parsed
 * body together with its object number and generation. parse pulls the three header tokens from a
 * PdfTokenizer, then hands the same tokenizer and stream to PdfObject.parse for the body, and
 * finally checks for the closing keyword. The two-argument-plus-id constructor stamps the id onto
 * the wrapped PdfObject, so both carry the same numbers. writeTo emits the same framing around the
 * body's own output.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * PDF objects are usually addressed indirectly (aka by reference), even
 * when the reference is not produced explicitly.
 */
public class PdfIndirectObject extends IndirectObject
{
	private PdfObject object;
	
	/**
	 * parse PDF indirect object syntax
	 */
	public static PdfIndirectObject parse(BitInputStream bis,
		PdfDocument pdfDocument, boolean encrypted
	) throws ParseException
	{
		// The tokenizer is built over bis and later passed to PdfObject.parse together with bis,
		// so the body is parsed from where the header tokens end.
		PdfTokenizer ndpTokenizer = new PdfTokenizer(bis);
		try
		{
			ndpTokenizer.nextToken();
		} catch (IOException ex)
		{
			Logger.logThrowable(ex);
			throw new ParseException("PDF object tokenizer failed at object number " + ex.getMessage(), 0);
		}
		// -1 acts as a "not found" marker: a token that is not type -3, or whose text does not
		// parse to a PdfNumber, leaves it negative and raises a ParseException, as does a negative
		// number.
		int objectNbr = -1;
		if (ndpTokenizer.tokenType == -3)
		{
			PdfNumber2 objNr = PdfNumber2.parse(ndpTokenizer.tokenText);
			if (objNr instanceof PdfNumber)
			{
				objectNbr = ((PdfNumber) objNr).intValue();
			}
		}
		if (objectNbr < 0)
		{
			throw new ParseException("PDF object tokenizer found type '" + ndpTokenizer.tokenType
				+ "'='" + ndpTokenizer.tokenText
				+ "' where an object number was expected at offset " + ndpTokenizer.tokenOffset, 0);
		}
		try
		{
			ndpTokenizer.nextToken();
		} catch (IOException ex)
		{
			Logger.logThrowable(ex);
			throw new ParseException("PDF object tokenizer failed at object generation " + ex.getMessage(), 0);
		}
		int generation = -1;
		if (ndpTokenizer.tokenType == -3)
		{
			PdfNumber2 objNr = PdfNumber2.parse(ndpTokenizer.tokenText);
			if (objNr instanceof PdfNumber)
			{
				generation = ((PdfNumber) objNr).intValue();
			}
		}
		if (generation < 0)
		{
			throw new ParseException("PDF object tokenizer found type '" + ndpTokenizer.tokenType
				+ "'='" + ndpTokenizer.tokenText
				+ "' where an object generation was expected", 0);
		}
		try
		{
			ndpTokenizer.nextToken();
		} catch (IOException ex)
		{
			Logger.logThrowable(ex);
			throw new ParseException("PDF object tokenizer failed at object start tag " + ex.getMessage(), 0);
		}
		String word;
		// The start tag must arrive as a type -3 token whose text is exactly "obj"; anything else
		// aborts parsing.
		if (ndpTokenizer.tokenType == -3) word = ndpTokenizer.tokenText;
		else
			throw new ParseException("PDF object tokenizer found type '" + ndpTokenizer.tokenType
				+ "'='" + ndpTokenizer.tokenText
				+ "' where an object start tag was expected", 0);
		if (!"obj".equals(word))
			throw new ParseException("Found '"+word+"' where 'obj' was expected", 0);
		// now parse object itself
		PdfObject o = PdfObject.parse(ndpTokenizer, bis, pdfDocument, true, false, false, encrypted);
		// This constructor also calls setObjectId on o, so the body learns its own object number
		// and generation.
		PdfIndirectObject pdfIndirectObject = new PdfIndirectObject(o, objectNbr, generation);
		try
		{
			ndpTokenizer.nextToken();
		} catch (IOException ex)
		{
			Logger.logThrowable(ex);
			throw new ParseException("PDF object tokenizer failed at endobj tag " + ex.getMessage(), 0);
		}
		// A token after the body that is not type -3 is logged, then tokens are skipped until the
		// text is "endobj" or the type is -2; an IOException while skipping becomes a
		// ParseException reporting the first unexpected type.
		if (ndpTokenizer.tokenType != -3)
		{
			Logger.logInfo("PDF object tokenizer found type " + ndpTokenizer.tokenType
				+ " where an endobj was expected (obj=" + objectNbr + ")");
			// skip
			int tokenType = ndpTokenizer.tokenType;
			while (true)
			{
				if ("endobj".equals(ndpTokenizer.tokenText) || ndpTokenizer.tokenType == -2) break;
				try
				{
					ndpTokenizer.nextToken();
				} catch (IOException ex)
				{
					Logger.logThrowable(ex);
					throw new ParseException("PDF object tokenizer found type " + tokenType
						+ " where an endobj was expected (obj=" + objectNbr + ")", 0);
				}
			}
		}
		word = ndpTokenizer.tokenText;
		// A missing "endobj" only logs a warning; the already built object is still returned.
		if (!"endobj".equals(word))
			Logger.logWarning("Found '"+word+"' where 'endobj' was expected for object "+objectNbr);
		return pdfIndirectObject;
	}
	
	/**
	 * Takes the id from the wrapped object; with a null object the inherited id fields keep their
	 * defaults.
	 */
	public PdfIndirectObject(PdfObject o)
	{
		object = o;
		if (object != null)
		{
			objectNumber = object.getObjectNumber();
			generation = object.getGeneration();
		}
	}
	
	/** objectNbr and generation are also set on the wrapped PdfObject */
	public PdfIndirectObject(PdfObject o, int objectNbr, int generation)
	{
		object = o;
		if (object != null)
		{
			object.setObjectId(objectNbr, generation);
		}
		this.objectNumber = objectNbr;
		this.generation = generation;
	}
	
	public PdfObject getObject()
	{
		return object;
	}
	
	public void writeTo(OutputStream os, boolean encryptStrings)
		throws IOException
	{
		// For object 12 generation 0 the header is "12 0 obj\n"; a null body is written as an
		// empty dictionary "<<>>".
		os.write((objectNumber + " " + generation + " obj\n").getBytes(StandardCharsets.UTF_8));
		if (object != null) object.writeTo(os, encryptStrings);
		else os.write("<<>>\n".getBytes(StandardCharsets.UTF_8));
		os.write("\nendobj\n".getBytes(StandardCharsets.UTF_8));
	}
	
	@Override
	public String toString()
	{
		return objectNumber + " " + generation + " obj";
	}
	
	@Override
	public PdfIndirectObject copy()
	{
		// The body is copied with its own copy method, and the constructor re-stamps the original
		// id onto that copy.
		return new PdfIndirectObject(object.copy(), objectNumber, generation);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality needs matching object number, generation and an equal wrapped object.
		if (obj instanceof PdfIndirectObject)
		{
			PdfIndirectObject o = (PdfIndirectObject) obj;
			if (objectNumber != o.objectNumber ||
				generation != o.generation) return false;
			if (object.equals(o.object)) return true;
		}
		return false;
	}
	
	@Override
	public boolean equalsString(String s)
	{
		return false;
	}
}
