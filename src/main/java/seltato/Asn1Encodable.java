package seltato;

import java.io.IOException;

/**
 *  A value that has a DER encoding.
 */
public interface Asn1Encodable {

	/**
	 *  Returns the content octets of the encoding (without tag and length).
	 *
	 *  @exception	IOException If the value cannot be encoded.
	 */
	public byte[] encode() throws IOException;

}	/* end of interface Asn1Encodable */
