package seltato;

import java.sql.Connection;

public interface CertSource {
	/**
	 * Tells whether certificates may be added.
	 * @return true if certificates may be added.
	 */
	public boolean isEnabled();
	
	/**
	 * Tells whether the certificates are read-only. 
	 * @return <code>true</code> if the certificates may not be deleted or added.
	 */
	public boolean isReadOnly();

	/**
	 * Gets the {@link CertChainValidator} for this CA.
	 * @param schedule the id for the signing context to use.  
	 * @param con JDBC connection to use for getting the certificates.
	 * @return Validator or <code>null</code> if this one is not able to do this validation.
	 * @see #isEnabled()
	 */
	public CertChainValidator getValidator(Long schedule, Connection con);
}
