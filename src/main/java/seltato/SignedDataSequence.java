/*
 * Holds SignedData entries in one AsnSequence and passes every encoding and length query straight
 * to it. getSignedData turns element i into a SignedData, and format prints the elements one by
 * one through it.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A sequence of SignedData structures.
 */
public class SignedDataSequence extends Asn1Object implements Asn1Encodable {
	protected AsnSequence sequence = new AsnSequence(true);
	/**
	 * Passed to each SignedData that getSignedData builds from a raw AsnSequence; the no-argument
	 * constructor sets it true.
	 */
	protected boolean ber;

	public SignedDataSequence() {
		this(true);
	}

	public SignedDataSequence(boolean ber) {
		this.ber = ber;
	}

	public SignedData getSignedData(int i) throws ParseException {
		Asn1Object o = sequence.getElement(i);
		// Raw elements are wrapped anew on every call and never stored back; any other element
		// must already be a SignedData or the cast fails.
		return (o instanceof AsnSequence) ? new SignedData((AsnSequence)sequence.getElement(i), ber)
				: (SignedData)o;
	}

	public int size() throws ParseException {
		return this.sequence.elementCount();
	}

	@Override
	public byte[] getEncoded() {
		return this.sequence.getEncoded();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		this.sequence.encodeTo(out);
	}

	@Override
	public long contentLength() {
		return this.sequence.contentLength();
	}

	@Override
	public long getEncodedLength() {
		return this.sequence.getEncodedLength();
	}

	@Override
	public String format(String indent, boolean expand) throws ParseException {
		String sindent = indent + "    ";
		StringBuffer result = new StringBuffer();

		if (expand) {
			result.append(indent);
		}

		result.append("{\n");
        // Each element goes on its own line, four spaces deeper than the braces.
        for(int i=0; i<size(); i++)
            result.append(this.getSignedData(i).format(sindent, true) + '\n');

		result.append(indent + "}");

		return(result.toString());
	}
}
