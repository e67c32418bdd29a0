package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The ESS signing certificate attribute (RFC 2634 5.4): the SHA-1 hashes of the signer's
 * certificate and of further certificates.
 * <pre>
 * SigningCertificate ::= SEQUENCE {
 *   certs SEQUENCE OF ESSCertID,
 *   policies SEQUENCE OF PolicyInformation OPTIONAL }
 * ESSCertID ::= SEQUENCE {
 *   certHash OCTET STRING,
 *   issuerSerial IssuerSerial OPTIONAL }
 * </pre>
 */
public class SigningCertificate extends Asn1Wrapper {

  /** The certificate hashes, the signer's first. */
  private byte[][] certHashes;

  /** The hash algorithm of each certificate hash. */
  private ObjectIdentifier[] hashAlgorithms;

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values.
   * @throws ParseException
   *           if the value cannot be read.
   */
  public SigningCertificate(final AsnSequence values) throws ParseException {
    this(ObjectIdentifier.SIGNING_CERTIFICATE, ObjectIdentifier.PSS_DEFAULT_HASH, values);
  }

  /**
   * Reads a signing certificate attribute whose certificate identifiers may name their hash
   * algorithm first.
   * 
   * @param type
   *          the attribute type.
   * @param defaultHashAlgorithm
   *          the hash algorithm of the identifiers that name none.
   * @param values
   *          the attribute values.
   * @throws ParseException
   *           if the value cannot be read.
   */
  protected SigningCertificate(final byte[] type, final byte[] defaultHashAlgorithm,
      final AsnSequence values) throws ParseException {
    super(new ObjectIdentifier(type), values);
    if (1 != values.elementCount()) {
      throw new ParseException("SigningCertificate attribute shall have only one value.", 0);
    }
    final AsnSequence certs = (AsnSequence) ((AsnSequence) values.getElement(0)).getElement(0);
    certHashes = new byte[certs.elementCount()][];
    hashAlgorithms = new ObjectIdentifier[certs.elementCount()];
    for (int i = 0; i < certs.elementCount(); i++) {
      final AsnSequence certId = (AsnSequence) certs.getElement(i);
      int j = 0;
      if (certId.getElement(0) instanceof AsnSequence) {
        hashAlgorithms[i] = new AlgorithmIdentifier((AsnSequence) certId.getElement(j++))
            .getAlgorithm();
      } else {
        hashAlgorithms[i] = new ObjectIdentifier(defaultHashAlgorithm);
      }
      try {
        certHashes[i] = ((AsnOctetString) certId.getElement(j)).getContent();
      } catch (IOException ex) {
        throw new ParseException("IOException in SigningCertificate attribute: " + ex.getMessage(),
            0);
      }
    }
  }

  /**
   * Returns the certificate hashes.
   * 
   * @return the hashes, the signer's certificate first.
   */
  public byte[][] getCertHashes() {
    return certHashes;
  }

  /**
   * Returns the hash algorithms of the certificate hashes.
   * 
   * @return the algorithms, one for each hash.
   */
  public ObjectIdentifier[] getHashAlgorithms() {
    return hashAlgorithms;
  }
}
