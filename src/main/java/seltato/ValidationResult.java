package seltato;

import java.util.Vector;

/**
 * The outcome of {@link SignatureValidator#validateSignature}: the status and the messages of the checks.
 */
public class ValidationResult {
	private final int status;
	private final Vector<String> chainMessages;
	private final Vector<String> descriptions;
	private final Vector details;
	private final OcspResponse ocspResponse;
	private final Integer revocationReason;
	private final String value;

	/**
	 * @param status 1 valid, 3 valid with warnings, other values: see SignatureValidator.
	 * @param chainMessages readable messages of the signature and chain checks.
	 * @param descriptions descriptions of the checked signature.
	 * @param details the typed values of the checks.
	 * @param ocspResponse the first OCSP response found, may be null.
	 * @param revocationReason the revocation reason of the signer's chain, may be null.
	 * @param value a value found by the check, may be null.
	 */
	public ValidationResult(int status, Vector<String> chainMessages, Vector<String> descriptions, Vector details,
			OcspResponse ocspResponse, Integer revocationReason, String value) {
		this.status = status;
		this.chainMessages = chainMessages;
		this.descriptions = descriptions;
		this.details = details;
		this.ocspResponse = ocspResponse;
		this.revocationReason = revocationReason;
		this.value = value;
	}

	/** @return the status, see the constructor. */
	public int getStatus() {
		return status;
	}

	/** @return the typed values of the checks. */
	public Vector getMessages() {
		return details;
	}

	/** @return the readable messages of the signature and chain checks. */
	public Vector<String> getErrors() {
		return chainMessages;
	}
}
