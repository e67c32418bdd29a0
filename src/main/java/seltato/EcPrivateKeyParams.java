package seltato;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC private key (RFC 5915 ECPrivateKey) on a given curve.
 * <pre>
 * ECPrivateKey ::= SEQUENCE {
 *   version INTEGER { ecPrivkeyVer1(1) },
 *   privateKey OCTET STRING,
 *   parameters [0] ECParameters OPTIONAL,
 *   publicKey [1] BIT STRING OPTIONAL }
 * </pre>
 */
public class EcPrivateKeyParams extends PrivateKeyBag {

  /** The curve. */
  private final EcCurveBase curve;

  /** The private value. */
  private final BigInteger privateValue;

  /**
   * Reads the key.
   * 
   * @param curve
   *          the curve named by the key's algorithm parameters.
   * @param sequence
   *          the ECPrivateKey sequence.
   * @throws java.io.IOException
   *           if the private value cannot be read.
   */
  public EcPrivateKeyParams(final EcCurveBase curve, final AsnSequence sequence)
      throws java.io.IOException {
    this.curve = curve;
    privateValue = new BigInteger(1, ((AsnOctetString) sequence.getElement(1)).getContent());
  }

  @Override
  public boolean matchesCertificate(final X509CertImpl cert) {
    final EcDomainParams publicKey = null == cert ? null : cert.getEcPublicKey();
    if (null == publicKey) {
      return false;
    }
    final ECPoint point = curve.toDomainParameters().getG().multiply(privateValue).normalize();
    return point.getAffineXCoord().toBigInteger().equals(publicKey.getPublicX())
        && point.getAffineYCoord().toBigInteger().equals(publicKey.getPublicY());
  }

  @Override
  public java.security.PrivateKey getPrivateKey() throws SecException {
    final org.bouncycastle.crypto.params.ECDomainParameters domain = curve.toDomainParameters();
    try {
      return java.security.KeyFactory.getInstance("EC", new org.bouncycastle.jce.provider.BouncyCastleProvider())
          .generatePrivate(new org.bouncycastle.jce.spec.ECPrivateKeySpec(privateValue,
              new org.bouncycastle.jce.spec.ECParameterSpec(domain.getCurve(), domain.getG(), domain.getN(), domain.getH())));
    } catch (java.security.GeneralSecurityException e) {
      throw new SecException("Cannot use the EC private key: " + e.getMessage());
    }
  }

}
