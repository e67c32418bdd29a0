package seltato;

import java.text.ParseException;

/**
 * A certificate revocation list (RFC 5280 CertificateList) as it is found in a SignedData. Only
 * its issuer and date are read.
 * <pre>
 * CertificateList ::= SEQUENCE {
 *   tbsCertList TBSCertList,
 *   signatureAlgorithm AlgorithmIdentifier,
 *   signatureValue BIT STRING }
 * </pre>
 */
public class HashedCertificateList {

  /** The issuer of the list. */
  private final X500Name issuer;

  /** The date of the list. */
  private final AsnTime thisUpdate;

  /**
   * Reads the list.
   * 
   * @param sequence
   *          the CertificateList sequence.
   * @throws ParseException
   *           if it is no certificate list.
   */
  public HashedCertificateList(final AsnSequence sequence) throws ParseException {
    try {
      final AsnSequence tbsCertList = (AsnSequence) sequence.getElement(0);
      // the version is present in v2 lists only
      int i = (tbsCertList.getElement(0) instanceof Asn1Integer2) ? 2 : 1;
      issuer = new X500Name((AsnSequence) tbsCertList.getElement(i++));
      thisUpdate = (AsnTime) tbsCertList.getElement(i);
    } catch (ClassCastException ex) {
      throw new ParseException("Not a certificate revocation list: " + ex.getMessage(), 0);
    }
  }

  @Override
  public String toString() {
    return "CRL of " + issuer.getRfc2253() + " from " + thisUpdate.getTime();
  }
}
