package seltato;

import java.sql.Connection;

/**
 * A factory for certificate validators. 
 */
public interface ValidatorFactory extends CertSource {
	/**
	 * Gets the {@link OcspChecker} for this CA.
	 * @param con JDBC connection to use for getting the certificates.
	 * @return Validator or <code>null</code> if this one is not able to do this validation.
	 * @see #isEnabled()
	 */
	public OcspChecker getStore (Connection con);

	/**
	 * @return true if a signature whose revocation check fails is not accepted.
	 */
	public boolean isStrict();

	/**
	 * @return true if a strict check that finds no issuer may be repeated without the declared key usage.
	 */
	public boolean isFallbackAllowed();


}
