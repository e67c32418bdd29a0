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

}
