package seltato;

import java.math.BigInteger;

/**
 * The identifier of the certificate an OCSP response speaks of (RFC 6960 CertID).
 * <pre>
 * CertID ::= SEQUENCE {
 *   hashAlgorithm  AlgorithmIdentifier,
 *   issuerNameHash OCTET STRING, -- Hash of issuer's DN
 *   issuerKeyHash  OCTET STRING, -- Hash of issuer's public key
 *   serialNumber   CertificateSerialNumber }
 * </pre>
 */
public class CertId {

  /** The hash algorithm of the issuer hashes. */
  private final AlgorithmIdentifier hashAlgorithm;

  /** The hash of the issuer name. */
  private final byte[] issuerNameHash;

  /** The hash of the issuer key. */
  private final byte[] issuerKeyHash;

  /** The serial number of the certificate. */
  private final BigInteger serialNumber;

  /**
   * Creates the identifier.
   * 
   * @param hashAlgorithm
   *          the hash algorithm of the issuer hashes.
   * @param issuerNameHash
   *          the hash of the issuer name.
   * @param issuerKeyHash
   *          the hash of the issuer key.
   * @param serialNumber
   *          the serial number of the certificate.
   */
  public CertId(final AlgorithmIdentifier hashAlgorithm, final byte[] issuerNameHash,
      final byte[] issuerKeyHash, final BigInteger serialNumber) {
    this.hashAlgorithm = hashAlgorithm;
    this.issuerNameHash = issuerNameHash;
    this.issuerKeyHash = issuerKeyHash;
    this.serialNumber = serialNumber;
  }

  /**
   * Returns the hash algorithm of the issuer hashes.
   * 
   * @return the algorithm identifier.
   */
  public AlgorithmIdentifier getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Returns the hash of the issuer name.
   * 
   * @return the hash.
   */
  public byte[] getIssuerNameHash() {
    return issuerNameHash;
  }

  /**
   * Returns the hash of the issuer key.
   * 
   * @return the hash.
   */
  public byte[] getIssuerKeyHash() {
    return issuerKeyHash;
  }

  /**
   * Returns the serial number of the certificate.
   * 
   * @return the serial number.
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }
}
