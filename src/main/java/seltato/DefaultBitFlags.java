/*
 * Builds a one-byte BitFlags for a certificate request and sets bits 0 and 1 by default; either
 * can be cleared afterwards.
 */
package seltato;

public class DefaultBitFlags extends BitFlags {

	public DefaultBitFlags(CertificateRequestBuilder builder) {
		super(builder, new byte[1]);
		setFirstFlag(true);
		setSecondFlag(true);
	}

	public void setFirstFlag(boolean v) {
		setBit(0, v);
	}

	public void setSecondFlag(boolean v) {
		setBit(1, v);
	}

}
