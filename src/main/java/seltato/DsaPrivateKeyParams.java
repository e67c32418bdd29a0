package seltato;

import java.math.BigInteger;

/**
 * An RSA private key given by its public exponent, private exponent and primes.
 */
public class DsaPrivateKeyParams extends PrivateKeyBag {

  /** The public exponent. */
  private final BigInteger publicExponent;

  /** The modulus: the product of the primes. */
  private final BigInteger modulus;

  /** The private exponent. */
  private final BigInteger privateExponent;

  /**
   * Creates the key.
   * 
   * @param publicExponent
   *          the public exponent e.
   * @param privateExponent
   *          the private exponent d.
   * @param prime1
   *          the prime p.
   * @param prime2
   *          the prime q.
   */
  public DsaPrivateKeyParams(final BigInteger publicExponent, final BigInteger privateExponent,
      final BigInteger prime1, final BigInteger prime2) {
    this.publicExponent = publicExponent;
    this.modulus = prime1.multiply(prime2);
    this.privateExponent = privateExponent;
  }

  @Override
  public java.security.PrivateKey getPrivateKey() throws SecException {
    try {
      return java.security.KeyFactory.getInstance("RSA").generatePrivate(
          new java.security.spec.RSAPrivateKeySpec(modulus, privateExponent));
    } catch (java.security.GeneralSecurityException e) {
      throw new SecException("Cannot use the RSA private key: " + e.getMessage());
    }
  }


  @Override
  public boolean matchesCertificate(final X509CertImpl cert) {
    if (null == cert || null != cert.getEcPublicKey()) {
      return false;
    }
    return modulus.equals(new BigInteger(1, cert.getRsaModulus()))
        && publicExponent.equals(new BigInteger(1, cert.getRsaPublicExponent()));
  }
}
