package seltato;

/**
 * Builds the signer attributes attribute (ETSI TS 101 733 signer-attributes) with the given
 * attribute certificates as certified attributes.
 * <pre>
 * SignerAttribute ::= SEQUENCE OF CHOICE {
 *   claimedAttributes [0] ClaimedAttributes,
 *   certifiedAttributes [1] CertifiedAttributes }
 * </pre>
 */
public class CertificateArray extends Asn1Wrapper {

  /**
   * Builds the attribute.
   * 
   * @param attributeCertificates
   *          the attribute certificates.
   */
  public CertificateArray(final AttributeCertificate[] attributeCertificates) {
    super(new ObjectIdentifier(ObjectIdentifier.SIGNER_ATTRIBUTES));
    final AsnSequence signerAttribute = new AsnSequence(true);
    for (int i = 0; i < attributeCertificates.length; i++) {
      signerAttribute.addElement(new Asn1Tagged(attributeCertificates[i], 1, false));
    }
    getAttrValues().addElement(signerAttribute);
  }
}
