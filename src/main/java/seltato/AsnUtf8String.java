package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 *	Unicode string encoded with UTF-8.
 */
public class AsnUtf8String extends Asn1Object
	implements Serializable {

	protected AsnUtf8String(byte[] DER) {
		setEncoded(DER);
	}


    /**
     *  Returns the number of content octets of this object.
     */
    @Override
    public long contentLength() {
        return encoded.length;
    }


    /**
     *  Returns the total number of octets that should be used to encode
     *  this object, including the tag and length octet(s).
     */
    @Override
    public long getEncodedLength() {
        try {
            ByteArrayOutputStream baosG = new ByteArrayOutputStream();
            long l = contentLength();
            return l + DerCodec.writeHeader(baosG, 4, false, false, l);
        }   // end of try
        catch (IOException ex) {
            throw new Error("IOException baosG: " + ex.getMessage());
        }
    }   // end of getEncodedLength()


	/**
     *  Write this string in DER form to a stream.
     *
     *  @exception  IOException If an I/O error occurs.
     */
    @Override
    public void encodeTo(OutputStream out) throws IOException {
        DerCodec.writeHeader(out, 19, false, false,
								   contentLength());
        out.write(encoded);
    }   // end of encodeTo() encodeTo( OutputStream )


	/**
	 *	This is always a primitive value.
	 */
	@Override
	public boolean isPrimitive() { return true; }


	/**
	 *	This is a character string.
	 */
	@Override
	public boolean isString() { return true; }


	/**
	 *	Returns a textual description of the value contained within this data
     *  structure.
	 */
	@Override
	public String format(String indentation, boolean indent) {

		StringBuffer sb = new StringBuffer();
		if (indent) sb.append(indentation);

		try {
			sb.append(new String(encoded, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("JVM does not know UTF-8: " +
											e.getMessage());
		}

		return sb.toString();
	}	// end of format() format()

} // end of class "public class AsnUtf8String extends Asn1Object"
