package seltato;

import java.text.ParseException;

/**
 * The ESS signing certificate v2 attribute (RFC 5035): hashes of the signer's certificate and of
 * further certificates, each with its hash algorithm (SHA-256 if none is named).
 * <pre>
 * SigningCertificateV2 ::= SEQUENCE {
 *   certs SEQUENCE OF ESSCertIDv2,
 *   policies SEQUENCE OF PolicyInformation OPTIONAL }
 * ESSCertIDv2 ::= SEQUENCE {
 *   hashAlgorithm AlgorithmIdentifier DEFAULT {algorithm id-sha256},
 *   certHash OCTET STRING,
 *   issuerSerial IssuerSerial OPTIONAL }
 * </pre>
 */
public class EssSigningCertificate extends SigningCertificate {

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values.
   * @throws ParseException
   *           if the value cannot be read.
   */
  public EssSigningCertificate(final AsnSequence values) throws ParseException {
    super(ObjectIdentifier.ESS_SIGNING_CERTIFICATE, ObjectIdentifier.DEFAULT_DIGEST, values);
  }
}
