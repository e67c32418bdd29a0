package seltato;

import java.util.Date;

/**
 * The certificate check of a sign unit's signing certificate or of one of its attribute certificates.
 */
public class SignatureResult {
	private final Date time;
	private final byte[] certificate;
	private final byte[] ocspResponse;
	private final String description;
	private final boolean withSubject;
	private final int status;

	/**
	 * @param time the start of the certificate's validity, or its revocation time.
	 * @param certificate the encoded certificate.
	 * @param ocspResponse the encoded OCSP response, null if none was fetched.
	 * @param description serial number, subject and issuer of the certificate.
	 * @param withSubject true for an attribute certificate, whose subject is not described.
	 * @param status 1 chain not valid, 2 revocation not known, 3 revoked, 4 good, 7 revocation not checked.
	 */
	public SignatureResult(Date time, byte[] certificate, byte[] ocspResponse, String description, boolean withSubject,
			int status) {
		this.time = time;
		this.certificate = certificate;
		this.ocspResponse = ocspResponse;
		this.description = description;
		this.withSubject = withSubject;
		this.status = status;
	}

	/** @return the status of the check, see the constructor. */
	public int getStatus() {
		return status;
	}

}
