package seltato;

/**
 * The files of a soft key: a PKCS#12 store with the private key, and optionally its certificates.
 */
public class CertChain {
	private final byte[] pkcs12;
	private final byte[][] certificates;

	/**
	 * @param pkcs12 the PKCS#12 store.
	 * @param certificates DER certificates, the signing certificate first; null to take those of the store.
	 */
	public CertChain(byte[] pkcs12, byte[][] certificates) {
		this.pkcs12 = pkcs12;
		this.certificates = certificates;
	}

	/** @return the PKCS#12 store. */
	byte[] getPkcs12() {
		return pkcs12;
	}

	/** @return the DER certificates given beside the store, null if none. */
	byte[][] getCertificates() {
		return certificates;
	}
}
