package seltato;

/**
 * A soft key as {@link SoftKeyStore} loads it: the password, the PKCS#12 key store and its certificates.
 */
public class SoftKeyCredentials {
	private final String password;
	private final byte[] pkcs12;
	private final byte[] certificates;

	/**
	 * @param password the password of the key store.
	 * @param pkcs12 the PKCS#12 key store.
	 * @param certificates the certificates given beside the store, may be null.
	 */
	public SoftKeyCredentials(String password, byte[] pkcs12, byte[] certificates) {
		this.password = password;
		this.pkcs12 = pkcs12;
		this.certificates = certificates;
	}

	/** @return the password of the key store. */
	public String getPassword() {
		return password;
	}

	/** @return the PKCS#12 key store. */
	public byte[] getPkcs12() {
		return pkcs12;
	}

	/** @return the certificates given beside the store, may be null. */
	public byte[] getCertificates() {
		return certificates;
	}
}
