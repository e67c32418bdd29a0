package seltato;

/**
 * The check of a signer's certificate within {@link SignatureValidator}.
 */
public class SignerCheckResult {
	private final boolean keyUsageValid;
	private final int chainStatus;
	private final boolean trustedIssuer;
	private final boolean expired;
	private final Certificate2[] chainCertificates;
	private final Integer revocationReason;

	/**
	 * @param keyUsageValid true if the key usage allows signatures.
	 * @param onlineCrls true if CRLs may be fetched for the certificate.
	 * @param chainStatus 1 chain complete, 0 no issuer found, -1 validation failed.
	 * @param trustedIssuer true if a known status of an issuer is an accepted one.
	 * @param expired true if a known status of an issuer is other than a base reason.
	 * @param chainCertificates the certificates of the chain, the signer's first.
	 * @param revocationReason the known status of an issuer, 8 for a test certificate, else null.
	 */
	public SignerCheckResult(boolean keyUsageValid, boolean onlineCrls, int chainStatus, boolean trustedIssuer,
			boolean expired, Certificate2[] chainCertificates, Integer revocationReason) {
		this.keyUsageValid = keyUsageValid;
		this.chainStatus = chainStatus;
		this.trustedIssuer = trustedIssuer;
		this.expired = expired;
		this.chainCertificates = chainCertificates;
		this.revocationReason = revocationReason;
	}

	public boolean isKeyUsageValid() { return keyUsageValid; }

	public int getChainStatus() { return chainStatus; }

	public boolean isTrustedIssuer() { return trustedIssuer; }

	public boolean isExpired() { return expired; }

	public Certificate2[] getChainCertificates() { return chainCertificates; }

	public Integer getRevocationReason() { return revocationReason; }

	/** @return true for a test certificate, for which the validator records the status 8. */
	public boolean isTestCertificate() { return null != revocationReason && 8 == revocationReason.intValue(); }
}
