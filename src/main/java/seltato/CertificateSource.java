package seltato;

/**
 * Holds certificates for signing or logging in, e.g. those of a sign unit or of a session.
 */
public interface CertificateSource {

	/**
	 * @return true if the certificates can be used now.
	 */
	public boolean isAvailable();

	/**
	 * @return true if the certificates have been loaded.
	 */
	public boolean isLoaded();
}
