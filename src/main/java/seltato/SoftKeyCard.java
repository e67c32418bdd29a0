package seltato;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * A soft key: the private key of a PKCS#12 store in the role of a smart card, which signs
 * any number of times once the store is opened with its password.
 */
public class SoftKeyCard extends CardApplication implements CardSigner {
	private final X509CertImpl[] certificates;
	private final PrivateKey privateKey;

	/**
	 * Opens the PKCS#12 store.
	 * @param chain the store and the certificates given beside it.
	 * @param password the password of the store.
	 * @throws SecException if the store cannot be opened or holds no private key.
	 */
	public SoftKeyCard(CertChain chain, String password) throws SecException {
		super(null);
		Pkcs12Store store;
		try {
			// A null password opens the store with an empty one.
			store = new Pkcs12Store(new ByteArrayInputStream(chain.getPkcs12()), null == password ? "" : password);
			// Certificates given beside the store take the place of the store's own key
			// certificates; the first one must belong to the private key.
			if (null == chain.getCertificates()) {
				certificates = store.getKeyCerts();
			}
			else {
				certificates = new X509CertImpl[chain.getCertificates().length];
				for (int i = 0; i < certificates.length; i++) {
					certificates[i] = new X509CertImpl(chain.getCertificates()[i]);
				}
			}
		}
		catch (SecException e) {
			// Rethrown unchanged so that its message is not wrapped by the handler below.
			throw e;
		}
		catch (Exception e) {
			Logger.logThrowable(e);
			throw new SecException("Cannot open the soft key: " + e.getMessage());
		}
		// Later methods read certificates[0] without checks, so the store must hold a key entry
		// and at least one non-null certificate.
		if (null == store.getKeyEntry() || certificates.length < 1 || null == certificates[0]) {
			throw new SecException("The soft key holds no private key with its certificate.");
		}
		privateKey = store.getKeyEntry().getPrivateKey();
	}

	/** @return the signing certificate. */
	public X509CertImpl getSignCertificate() {
		return certificates[0];
	}

	/** @return the certificate chain for client authentication, the key's certificate first. */
	public X509CertImpl[] getAuthCertificates() {
		return certificates;
	}

	/** @return true if the store holds the private key. */
	public boolean hasPrivateKey() {
		return null != privateKey;
	}

	/**
	 * Signs with PKCS#1 v1.5 (RSA) or plain ECDSA.
	 * @param hash the hash, signed as it is by ECDSA or if raw is set.
	 * @param digestInfo the hash in a DER DigestInfo, signed by RSA unless raw is set.
	 * @param digest the hash algorithm.
	 * @param raw true to sign the hash without DigestInfo.
	 */
	public byte[] rawSign(byte[] hash, byte[] digestInfo, Digest digest, boolean raw) throws SecException {
		try {
			boolean rsa = "RSA".equals(privateKey.getAlgorithm());
			// P1363 format yields the fixed-length r||s pair rather than a DER sequence.
			Signature signature = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSAinP1363Format");
			signature.initSign(privateKey);
			// ECDSA always signs the bare hash. RSA signs the DigestInfo unless raw is set,
			// because NONEwithRSA pads exactly the bytes it is given and adds no DigestInfo of its
			// own.
			signature.update(raw || !rsa ? hash : digestInfo);
			return signature.sign();
		}
		catch (GeneralSecurityException e) {
			throw new SecException("Soft key signature failed: " + e.getMessage());
		}
	}

	/** Nothing to load: the store is opened with its password. */
	@Override
	public void setKeyData(byte[] encryptedKeyData) {
	}

	/** Signs the data as they are (e.g. a DigestInfo), as a card authenticates. */
	@Override
	public byte[] sign(byte[] data) throws SecException {
		// raw is true, so the data are signed exactly as passed; the null digest is never read.
		return rawSign(data, data, null, true);
	}

	@Override
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, byte[] pin) throws SecException {
		// rsaPss and the PIN are ignored; RSA keys always sign with PKCS#1 v1.5.
		return rawSign(hash, digestInfo, digest, false);
	}

	@Override
	public byte[] computeSignatureWithRef(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, InputDialog dialog)
		throws SecException {
		return rawSign(hash, digestInfo, digest, false);
	}

	@Override
	public byte[] computeSignature(byte[] hash, byte[] digestInfo, Digest digest, boolean rsaPss, boolean verifyPin,
		InputDialog dialog) throws SecException {
		return rawSign(hash, digestInfo, digest, false);
	}

	/** Decrypts a PKCS#1 v1.5 block, e.g. a content encryption key. */
	@Override
	public byte[] decrypt(byte[] cipherData) throws SecException {
		try {
			// Works only with an RSA key; other key types fail and are reported as a SecException.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(cipherData);
		}
		catch (GeneralSecurityException e) {
			throw new SecException("Soft key decryption failed: " + e.getMessage());
		}
	}

	/** @return the signing certificate. */
	@Override
	public byte[] readPublicKey() {
		return certificates[0].getEncoded();
	}

	/** @return the authentication certificate, the signing certificate's key being the only one. */
	@Override
	public byte[] getCardId() {
		return certificates[0].getEncoded();
	}

	/** @return false: RSA-PSS is not offered. */
	@Override
	public boolean isSignatureCapable() {
		return false;
	}

	/** @return the subject of the signing certificate. */
	@Override
	public String getCardName() {
		return certificates[0].getSubject().getDisplayName();
	}

	@Override
	public String getDisplayName() {
		return getCardName();
	}

	/** @return 0: the soft key has no PIN. */
	@Override
	public int getPinLength() {
		return 0;
	}

	/** @return 0: the soft key has no PIN. */
	@Override
	public int getPinMaxLength() {
		return 0;
	}

	/** @return false: the soft key has no PIN pad. */
	@Override
	public boolean isKeyLoaded() {
		return false;
	}

	/** Nothing to verify: the store was opened with its password. */
	@Override
	public void authenticatePinpad(InputDialog dialog) {
	}

	/** Nothing to end: the soft key signs while it is loaded. */
	@Override
	public void clearSession() {
	}

	/** @return no limit. */
	@Override
	public int getRemainingSignatures() {
		return Integer.MAX_VALUE;
	}
}
