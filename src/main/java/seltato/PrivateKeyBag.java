package seltato;

/**
 * A private key read from a PKCS#8 key bag of a PKCS#12 store.
 */
public abstract class PrivateKeyBag {

  /**
   * Tests if the certificate holds the public key of this private key.
   * 
   * @param cert
   *          the certificate, or null.
   * @return true if the keys belong together.
   */
  public abstract boolean matchesCertificate(X509CertImpl cert);

  /**
   * @return the key for the signatures and ciphers of java.security.
   * @throws SecException if the key cannot be built.
   */
  public abstract java.security.PrivateKey getPrivateKey() throws SecException;

}
