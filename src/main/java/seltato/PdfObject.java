/*
 * Abstract base for PDF values, with a static parser that builds one value from the token stream.
 * parse reads a token and dispatches on its type: words become numbers, references, booleans or
 * null, and '[', '(', '/' and '<' start arrays, literal strings, names, dictionaries or hex
 * strings. Lookahead that turns out not to belong to the value is returned with pushBack.
 * Tokenizer and syntax failures surface as ParseException with offset 0. Subclasses supply writeTo
 * and copy, and toBytes serializes through writeTo.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public abstract class PdfObject extends IndirectObject implements Cloneable
{

public static PdfObject parse (PdfTokenizer tokenizer, BitInputStream bs, PdfDocument pdf, 
		final boolean readStream, final boolean delayRefLookup, boolean rawStrings, boolean encrypted) 
		throws ParseException
{
	PdfObject result = null;
	try
	{
		// Reads the first token; I/O and index errors are logged and rethrown as ParseException.
		tokenizer.nextToken();
	}
	catch (IOException e)
	{
		Logger.logThrowable (e);
		throw new ParseException ("PDF object tokenizer failed at first token: IOException: " + e.getMessage(), 0);
	}
	catch (ArrayIndexOutOfBoundsException ex)
	{
		Logger.logThrowable (ex);
		throw new ParseException ("PDF object tokenizer failed at first token: ArrayIndexOutOfBoundsException: "
				+ ex.getMessage(), 0);
	}
	// -3 marks a word token
	if (tokenizer.tokenType == -3)
	{
		// could be a number or a reference (5 0 R) or some kind of boolean, null ...
		PdfNumber2 nr = PdfNumber2.parse (tokenizer.tokenText);
		// A null result means the word is not numeric, so it is tried as true, false or null
		// below.
		if (null != nr)
		{
			// look ahead if it are two numbers, e.g. (number 0 R)
			int read = 0;
			// With delayRefLookup set, no lookahead is done and the number is returned on its own.
			if ( !delayRefLookup)
			{
				try
				{
					tokenizer.nextToken();
				}
				catch (IOException e)
				{
					Logger.logThrowable (e);
					throw new ParseException ("Could not get the next token after number " + nr + ": " + e.getMessage(), 0);
				}
				// Trace for "5 0 R": nr is 5, generationNumber is 0, the third token is "R", and a
				// PdfReference(5, 0) is built with read set to 1.
				if (tokenizer.tokenType == -3)
				{
					PdfNumber2 generationNumber = PdfNumber2.parse (tokenizer.tokenText);
					if (null != generationNumber)
					{
						try
						{
							tokenizer.nextToken();
						}
						catch (IOException e)
						{
							Logger.logThrowable (e);
							throw new ParseException ("PDF object tokenizer failed at R " + e.getMessage(), 0);
						}
						if (tokenizer.tokenType == -3)
						{
							String s = tokenizer.tokenText;
							// look if we have a pdf reference here
							if (null == PdfNumber2.parse (s) && "R".equals (s))
							{
								// ok, found a pdf reference
								if ( !(nr instanceof PdfNumber))
								{
									throw new ParseException ("first num of object ref has comma: " + nr, 0);
								}
								int objNr = ( (PdfNumber) nr).intValue();
								if ( !(generationNumber instanceof PdfNumber))
								{
									throw new ParseException ("second num of object ref has comma: " + generationNumber, 0);
								}
								result = new PdfReference (objNr, ( (PdfNumber) generationNumber).intValue());
								read = 1;
							}
						}
						// If no "R" followed, the third token is handed back here, and a further
						// pushBack follows below.
						if (read == 0)
						{
							tokenizer.pushBack();
						}
					}
				}
				if (read == 0)
				{
					// push back the token read after the number
					tokenizer.pushBack();
					result = nr;
				}
			}
			else
			{
				tokenizer.pushBack();
				result = nr;
			}
		}
		else
		{
			// is it a boolean value?
			if (tokenizer.tokenText.equals ("true"))
			{
				result = new PdfBoolean (true);
			}
			else if (tokenizer.tokenText.equals ("false"))
			{
				result = new PdfBoolean (false);
			}
			else if (tokenizer.tokenText.equals ("null"))
			{
				result = new PdfNull();
			}
			else
			{
				// The message carries the word's UTF-8 bytes in hex so unprintable content can be
				// seen.
				String s = tokenizer.tokenText;
				throw new ParseException ("Do not know the type of string " + s + " ("
						+ Hex.toHexString (s.getBytes (StandardCharsets.UTF_8)) + ")", 0);
			}
		}
	}
	else if (tokenizer.tokenType == '[') // could be an array
	{
		// The array constructor consumes its elements and the closing bracket from the tokenizer.
		result = new ObjectArray (tokenizer, bs, pdf, encrypted);
	}
	else if (tokenizer.tokenType == '(')
	{
		// The string body is read from the bit stream rather than the tokenizer; rawStrings
		// selects RawLiteralString over LiteralString.
		if (rawStrings == false)
		{
			result = new LiteralString (bs, encrypted, false);
		}
		else
		{
			result = new RawLiteralString (bs, encrypted);
		}
	}
	else if (tokenizer.tokenType == '/') // could be a name
	{
		// Stays empty when no word follows the slash, giving the name "/".
		String tokentext = "";
		try
		{
			tokenizer.nextToken();
			if (tokenizer.tokenType != -3)
			{
				// no word follows the slash: empty name
				tokenizer.pushBack();
			}
			else
			{
				tokentext = tokenizer.tokenText;
			}
		}
		catch (IOException e)
		{
			Logger.logThrowable (e);
			throw new ParseException ("Could not get the next token after '/': " + e.getMessage(), 0);
		}
		// the slash is kept in the name
		result = new PdfName ( ("/" + tokentext));
	}
	else if (tokenizer.tokenType == '<')
	{
		try
		{
			tokenizer.nextToken();
		}
		catch (IOException e)
		{
			Logger.logThrowable (e);
			throw new ParseException ("Could not get the next token after first '<': " + e.getMessage(), 0);
		}
		// A second '<' starts a dictionary, '>' gives an empty hex string, and a word starts hex
		// digits.
		if (tokenizer.tokenType == '<')
		{
			result = new PdfDictionary (tokenizer, bs, pdf, readStream, encrypted);
		}
		else if (tokenizer.tokenType == '>')
		{
			result = new PdfHexString ("");
		}
		else if (tokenizer.tokenType == -3)
		{
			// hex string
			StringBuffer sb = new StringBuffer (tokenizer.tokenText);
			try
			{
				tokenizer.nextToken();
			}
			catch (IOException e)
			{
				Logger.logThrowable (e);
				throw new ParseException ("Could not get the next token after a hex string: " + e.getMessage(), 0);
			}
			// Word tokens are concatenated until '>', so "<48 65>" yields "4865"; any other token
			// type is an error.
			while (tokenizer.tokenType != '>')
			{
				if (tokenizer.tokenType == -3)
				{
					sb.append (tokenizer.tokenText);
				}
				else
				{
					throw new ParseException ("PDF tokenizer found type " + tokenizer.tokenType + "='"
							+ (char) tokenizer.tokenType + "' after hex string.", 0);
				}
				try
				{
					tokenizer.nextToken();
				}
				catch (IOException e)
				{
					Logger.logThrowable (e);
					throw new ParseException ("Could not get the next token of a hex string: " + e.getMessage(), 0);
				}
			}
			result = new PdfHexString (sb.toString());
		}
		else
		{
			throw new ParseException ("PDF tokenizer found type " + tokenizer.tokenType + "='"
					+ (char) tokenizer.tokenType + "' after first '<'", 0);
		}
	}
	else
	{
		throw new ParseException ("PDF tokenizer found type " + tokenizer.tokenType + "='"
				+ (char) tokenizer.tokenType + "' at start of object", 0);
	}
	return result;
}


/**
 * Assigns the inherited object number and generation.
 */
public void setObjectId (int number, int gen)
{
	objectNumber = number;
	generation = gen;
}


/**
 * Serializes unencrypted into an in-memory buffer.
 */
public byte[] toBytes() throws IOException
{
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	writeTo (os, false);
	return os.toByteArray();
}


public abstract void writeTo (OutputStream to, final boolean encrypt) throws IOException;


@Override
public abstract PdfObject copy();


/**
 * The base implementation returns false; subclasses may override it.
 */
public boolean needsSpace()
{
	return false;
}


/**
 * Returns true if this is a PDF name which equals the provided Name.
 * 
 * @param name to compare
 * @return true if is a PDF name with the given name, otherwise false
 */
@Override
public boolean equalsString (String name)
{
	// The base implementation matches no name.
	return false;
}

}
