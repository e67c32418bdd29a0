package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

/**
 *	An ASN octet string. An ASN octet string can be a primitive or a
 *	constructed value.
 */
public class AsnOctetString extends Asn1Object
	implements Serializable {

	/**
	 * 	Flag if bytes have been read.
	 */
	private boolean markBytesRead = false;

	/**
	 * 	Length of the content.
	 */
	private long length = 0;
	
	/**
	 * 	List of segments if this is a constructed octet string.
	 */
	private Vector<byte[]> segments = null;
	
	
	/**
	 * 	The content of this octet string. If this field is non-null, it must
	 * 	contain the content of the encoded field.
	 */
	private byte[] content = null;


	/**
	 *	Special first tag byte to be used to output an encoded octet
	 *	string. It is only written before the header if it is greater
	 *	than 0; the default is 0.
	 */
	private byte tagByte = 0;


	/**
	 *	Create an octet string object from encoded data.
	 *	@param encoding	The DER encoding.
	 */
	public AsnOctetString(byte[] encoding) {

		setEncoded(encoding);
		content = encoding;
	}	/* end of AsnOctetString() */


	/**
	 *	Create a constructed octet string from a sequence of octet strings.
	 */
	protected AsnOctetString(AsnSequence seq) throws ParseException {
		setEncoded(seq.encode());
		reassemble(seq);
	}	/* end of "protected AsnOctetString( AsnSequence )" */
	

	/**
	 *	Create a primitive octet string from encoded data or construct an octet
	 *	string from a der encoding of a sequence.
	 */
	protected AsnOctetString(byte []encoding, boolean constructed)
		throws ParseException {

		setEncoded(encoding);
		if (!constructed) content = encoding;
		else reassemble(new AsnSequence(encoding, true));
	}	/* end of "protected AsnOctetString( byte [], boolean)" */


	/**
	 *	Create an octet string object from data available in a stream.
	 *	@param in		Input stream from which data can be read.
	 *	@param length	The length of this octet string.
	 */
	protected AsnOctetString(InputStream in, long length) {

		setInputStream(in);
		this.length = length;

	}	/* end of AsnOctetString( InputStream, long ) */


	/**
	 *	Compose the octet string from a sequence of octet string objects.
	 */
	private final void reassemble(AsnSequence seq) throws ParseException {

		this.segments = new Vector<byte[]>();

		int length = 0;

		for (int n = 0; n < seq.elementCount(); n++) {
			try {
				AsnOctetString os = (AsnOctetString) seq.getElement(n);
				byte[] osC = os.getContent();
				this.segments.addElement(osC);
				length += osC.length;
			}	// end of try-catch block
			catch (IOException e) {
				Logger.logThrowable(e);
				throw new ParseException("Cannot reassemble OctetString: " + e,
										 0);
			}	// end of catch block
		}	// end of for n

		this.content = new byte[length];

		int n = 0;

		Iterator<byte[]> e = this.segments.iterator();

		while (e.hasNext()) {
			byte[] seg = e.next();
			System.arraycopy(seg, 0, this.content, n, seg.length);
			n += seg.length;
		}	// end of while

	}	// end of "private final void reassemble( AsnSequence )"


	/**
	 *	Return the length of the content.
	 */
	@Override
	public long contentLength() {

		if (null != encoded) return encoded.length;
		else return length;

	}	// end of contentLength()


	/**
	 *	Return the total length of the encoding (header plus content).
	 */
	@Override
	public long getEncodedLength() {

		try {
			ByteArrayOutputStream baosC = new ByteArrayOutputStream();

			long l = contentLength();
			return l + DerCodec.writeHeader(baosC, 4, false,
										false, l);
		}	// end of try
		catch (IOException ex) {
			throw new Error("IOException baosC: " + ex.getMessage());
		}

	}	// end of getEncodedLength()


    /**
     *  Write this object in DER form to a stream.
     * 
     *  @exception	IOException If an I/O error occurs.
     */
	@Override
	public void encodeTo(OutputStream o) throws IOException {

		if (0 < this.tagByte) o.write(this.tagByte);

		DerCodec.writeHeader(o, 4, false, this.segments != null,
							  contentLength());

		writeContent(o);

	}	// end of encodeTo() encodeTo( OutputStream )


    /**
     *  Encode the content of this octet string as a byte array.
     * 
     *  @exception  IOException If an I/O error occurs.
     */
    @Override
    public byte[] encode() throws IOException {
    
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeContent(baos);
        return baos.toByteArray();
    
    }   // end of encode() encode()


	/**
     *  Write the content octets in this object in DER form to a stream.
     *
     *  @exception  IOException If an I/O error occurs.
     */
    public void writeContent(OutputStream out) throws IOException {

        if (null != encoded) {
            out.write(encoded);
        } else {
            if (markBytesRead) throw new IOException(
                "The stream with the DER encoding cannot be read twice.");

            markBytesRead = true;
            int bufferLength = 2000;
            byte [] buffer = new byte[bufferLength];
            long rLength = length;

            while (rLength > 0) {
                int bytesToRead = (int)Math.min(rLength, bufferLength);
                int bytesRead = inputStream.read(buffer, 0, bytesToRead);
                if (bytesRead < 0)
                    throw new IOException(
                        "EOF when reading InputStream in ASNOctetString.");
                out.write(buffer, 0, bytesRead);
                rLength -= bytesRead;
            }
        }
    }   // end of writeContent( OuputStream )


	/**
	 *	Return the content of this octet string. If the octet string was
	 *	pieced together from multiple primitive octet strings, the
	 *	reassembled content is returned.
	 *
	 *	@return		A byte array with the content octets.
	 */
	public byte[] getContent() throws IOException  {

		if (null == this.content) return this.encode();
		else return this.content;

	}	/* end of "public byte[] getContent()" */
	
	
	/**
	 *	Returns a textual description of the value contained within this data
     *  structure.
	 */
	@Override
	public String format(String indentation, boolean indent) {

		return describeDetailed(indentation, indent, true);

	}	/* end of "public String format( String, boolean )" */
	
	
	/**
	 *	Returns a textual description of the value contained within this data
     *  structure.
	 */
	public String describeDetailed(String indentation,
								   boolean indent, boolean detailed) {

		StringBuffer sb = new StringBuffer();

		try {
			if (detailed)
				appendBytes(this.encode(), sb, indentation, indent);
			else {
				if (indent) sb.append(indentation);
				sb.append("<...>");
			}	// end of else
		}	// end of try block
		catch (IOException e) {
			if (indent) sb.append(indentation);
			sb.append("<error getting value of ASNOctetString: ");
			sb.append(e.getMessage());
			sb.append('>');
		}	// end of catch block
		
		return sb.toString();
		
	}	// end of describeDetailed() describeDetailed()
	
	
} /* end of class "public class AsnOctetString extends Asn1Object" */
