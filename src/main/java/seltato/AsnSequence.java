package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

/**
 *  ASN.1 sequences and sets.
 */
public class AsnSequence extends Asn1Object
	implements Asn1Encodable, Iterable<Asn1Object> {

	protected Vector<Asn1Object> elements;
	protected boolean sequence;


	/**
	 *  Construct an object from an array of bytes and if it should be a
	 *  sequence or set. Note that this constructor will invoke the object
	 *  parser and thus may be slow.
	 *  @param encoding	The encoding of this sequence.
	 *  @param sequence	Flag if it is a SEQUENCE.
	 */
	public AsnSequence(byte[] encoding, boolean sequence)
			throws ParseException {

		setEncoded(encoding);
		this.sequence = sequence;
		parseElements(encoding.length);
	}	/* end of AsnSequence() */


	/**
	 *	Construct an object from an input stream of a given length and
	 *	if it should be a sequence or set. This is similar to the
	 *	constructor from an array, but reads data from a stream instead.
	 *
	 *	@param in		The stream from which the data can be read.
	 *	@param length	The length of the DER encoding.
	 * 	@param sequence	Flag if it is a SEQUENCE.
	 */
	protected AsnSequence(InputStream in, long length, boolean sequence)
		throws ParseException {

		setInputStream(in);
		this.sequence = sequence;
		parseElements(length);

	}	// end of "protected AsnSequence( InputStream, long, boolean )"


	/**
	 *	Construct an object with no elements. Use the methods "addElement()",
	 *	"insertElement()" and "setElement()" to set the data contained in this
	 * 	element.
	 *
	 *	@param sequence	Flag if it is a SEQUENCE.
	 */
	public AsnSequence(boolean sequence) {

		this.encoded = null;
		this.elements = new Vector<Asn1Object>();
		this.sequence = sequence;

	}	// end of AsnSequence( boolean )


	/**
	 *  Private method used by the parsing constructors to compute the subtree.
	 */
	private final void parseElements(long length)
		throws ParseException {

		this.elements = new Vector<Asn1Object>();

		InputStream in = null;

		if (null == inputStream) {
			if (null == encoded) return;
			else in = new ByteArrayInputStream(encoded);
		}	// end of if (null == inputStream)
		else in = inputStream;

		CountingInputStream cin = new CountingInputStream(in);

		long n = 0;
		int i = 0;

		try {
			while (n < length) {
				Asn1Object o = DerCodec.readObject(cin, (int)(length - n));
				n = cin.getBytesRead();

				// an end-of-contents marker ends the element list
				if (null == o) return;

				elements.addElement(o);

				i++;
			}	// end of while
		}	// end of try block
		catch (IOException e) {
			Logger.logInfo("IOException occured when parsing ASNSequence");
		}	// end of catch (IOException)
		catch (ParseException e) {
			Logger.logInfo("DER decoder cannot parse the " + i +
						   "th component of ASN sequence: " + e.getMessage());
			throw new ParseException("DER decoder cannot parse the " + i +
									 "th component of ASN sequence: " +
									 e.getMessage(), i);
		}	// end of catch (ParseException)

		if (n != length)
			throw new ParseException("DER decoder found encoding error in " +
									 "ASN sequence length.", 0);

		encoded = null;
	}	// end of parseElements()


    /**
     *  Compares the encoding of two sequences in lexicographical order.
     *
     *  @param o1   First octet array.
     *  @param o2   Second octet array.
     *
     *  @return     True if first array o1 is smaller than o2, otherwise false.
     */
    protected boolean compareEncodings(byte [] o1, byte [] o2) {

        int i1 = o1.length;
        int i2 = o2.length;
        int il = i1;
        if (i2 < i1) il = i2;

        for (int n = 0; n < il; n++) {
            int o1n = 0xFF & (int)o1[n];
            int o2n = 0xFF & (int)o2[n];

            if (o1n != o2n) {
                if (o1n < o2n) return true;
                else return false;  // they can't be equal (see above)
            }
        }

        return false;   // common prefix is equal -> no switch!

    }   // end of compareEncodings() compareEncodings()


	/**
	 *	Encode the content of this SEQUENCE as a byte array.
	 *
	 *	@exception	IllegalStateException If an I/O error occurs.
	 */
	@Override
	public byte[] encode() {

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    try {
	        writeContent(baos);
	    } catch (IOException e) {
	        throw new IllegalStateException(
	            "IOException from BAOS in ASN sequence: " + e.getMessage());
	    }
	
	    return baos.toByteArray();

	}   // end of encode() encode()


    /**
     *  Write the elements of this object in DER form to a stream.
     * 
     *  @exception  IOException If an I/O error occurs.
     */
    public void writeContent(OutputStream out)
    		throws IOException {
    
        writeElements(out, true);
    
    }   // end of writeContent( OutputStream )


	/**
	 *	Write the elements of this sequence to a stream.
	 *
	 *	@param out		The outstream to which the encoding is written.
	 *	@param forceOrder Flag if the elements have to be sorted according to the
	 *					DER standard or not.
	 *
	 *	@exception	IOException If an I/O error occurs.
	 */
	public void writeElements(OutputStream out, boolean forceOrder)
		throws IOException {

		int n = elements.size();

		if (forceOrder && !this.sequence) {
			byte[][] encs = new byte[n][];

			// collect the encoding of each element
			int i = 0;

			for (Asn1Object element : elements)
				encs[i++] = element.getEncoded();

			// sort the encodings in order to order the elements of the set
			boolean hasSorted = true;

			while (hasSorted) {
				hasSorted = false;
				for (int j = 0; j < n - 1; j++)
					if (compareEncodings(encs[j + 1], encs[j])) {
						byte[] temp = encs[j + 1];
						encs[j + 1] = encs[j];
						encs[j] = temp;
						hasSorted = true;
					}	// end of if
			}	// end of sorting

			// write the encoding to the stream
			for (int j = 0; j < n; j++) out.write(encs[j]);
		}	// end of if having augmented encoding
		else {
			for (Asn1Object element : elements) element.encodeTo(out);
		}	// end of else
	}	// end of writeElements() writeElements()


    /**
     *  Write this object to a stream preceeded by a TAG header. The TAG is
     *  chosen according to whether this is a sequence or set.
     *
     *  @param out      The output stream to which this object should be encoded.
     *  @param forceOrder   Flag if the elements have to be sorted according to
     *                      the DER standard or not.
     *
     *  @exception  IOException If an I/O error occurs.
     */
    public void writeWithTag(OutputStream out, boolean forceOrder)
        throws IOException {

        // 16 is the SEQUENCE tag, 17 the SET tag
        DerCodec.writeHeader(out, (sequence ? 16 : 17), false,
                                  true, contentLength());
        writeElements(out, forceOrder);

    }   // end of writeWithTag( OutputStream, boolean )


	/**
	 *	Write this element with its header to a stream.
	 *
	 *	@param out		The output stream to which this element is written.
	 *
	 *	@exception		IOException If an I/O error occurs.
	 */
	@Override
	public void encodeTo(OutputStream out)
		throws IOException {

		writeWithTag(out, true);
	}


	/**
	 *	Returns the length needed to output this object to a byte stream plus
	 *	the length of the header to denote this sequence or set.
	 * 
	 *	@return	The total length of this sequence.
	 */
	@Override
	public long getEncodedLength() {
		long l = contentLength();

		try {
			l += DerCodec.writeHeader(new ByteArrayOutputStream(),
								   (this.sequence ? 16 : 17),
								   false, true, contentLength());
		}	// end of try
		catch (IOException e) {
			throw new Error("IOException in ByteArrayOutputStream: " +
							e.getMessage());
		}

		return l;

	}	// end of getEncodedLength()
	
	
	/**
	 *	Returns the length needed to output the content of this object to a byte
	 *	stream.
	 * 
	 *	@return	The content length of this sequence.
	 */
	@Override
	public long contentLength() {

		int l = 0;

		for (Asn1Object o : this.elements) l += o.getEncodedLength();

		return l;

	}	// end of contentLength()


	public void addElement(Asn1Object newElement) {
		if (null == newElement)
			throw new NullPointerException("ASN.1 object to add is null.");
		elements.add(newElement);
	}
	public void insertElement(Asn1Object newElement, int i) {
		if (null == newElement)
			throw new NullPointerException("ASN.1 object to insert is null.");
		elements.add(i, newElement);
	}

	public void setElement(Asn1Object newElement, int i) {
		if (null == newElement)
			throw new NullPointerException("ASN.1 object to replace is null.");
		elements.set(i, newElement);
	}

	public Asn1Object getElement(int i) {
		return elements.get(i);
	}

	public int elementCount() {
		return elements.size();
	}


	/** Return an iterator for this ASN sequence. */
	@Override
	public Iterator<Asn1Object> iterator() {
		return elements.iterator();
	}


	/**
	 *	Returns a textual description of the value contained within this data
     *  structure.
	 */
	@Override
	public String format(String s, boolean initialIndent)
		throws ParseException {

		StringBuffer sb = new StringBuffer();

		if (initialIndent) sb.append(s);
		sb.append((this.sequence) ? "{\n" : "{set\n");
		String scont = s + "    ";

		for (Asn1Object o : this.elements) {
			sb.append(o.format(scont,true));
			sb.append('\n');
		}	// end of for

		sb.append(s);
		sb.append("}");

		return sb.toString();

	}	// end of format()

}	/* end of class AsnSequence */
