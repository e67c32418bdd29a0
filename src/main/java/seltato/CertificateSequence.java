package seltato;

/**
 * Builds the ESS signing certificate v2 attribute (RFC 5035) for the given certificates, the
 * signer's first: the SHA-256 hash (the default algorithm, not encoded) and the issuer and serial
 * number of each.
 */
public class CertificateSequence extends Asn1Wrapper {

  /**
   * Builds the attribute.
   * 
   * @param certificates
   *          the certificates, the signer's first.
   */
  public CertificateSequence(final Certificate2[] certificates) {
    super(new ObjectIdentifier(ObjectIdentifier.ESS_SIGNING_CERTIFICATE));
    final AsnSequence certs = new AsnSequence(true);
    for (int i = 0; i < certificates.length; i++) {
      final Digest digest = new Sha256Digest2();
      digest.update(certificates[i].getEncoded());

      final AsnSequence names = new AsnSequence(true);
      names.addElement(new Asn1Tagged(certificates[i].getIssuer(), 4, false));
      final AsnSequence issuerSerial = new AsnSequence(true);
      issuerSerial.addElement(names);
      issuerSerial.addElement(new Asn1Integer2(certificates[i].getSerialNumber()));

      final AsnSequence certId = new AsnSequence(true);
      certId.addElement(new AsnOctetString(digest.digest()));
      certId.addElement(issuerSerial);
      certs.addElement(certId);
    }
    final AsnSequence signingCertificate = new AsnSequence(true);
    signingCertificate.addElement(certs);
    getAttrValues().addElement(signingCertificate);
  }
}
