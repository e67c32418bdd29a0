package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * The certificates of a SignedData (RFC 5652 CertificateSet): X.509 certificates and attribute
 * certificates ([1] and [2]); other choices are kept in the encoding but not read.
 * <pre>
 * CertificateSet ::= SET OF CertificateChoices
 * </pre>
 */
public class CertificateSet extends Asn1Object implements Asn1Encodable {

  /** The encoded choices, in the order received or added. */
  private final AsnSequence sequence;

  /** The certificates read from the choices. */
  private final Vector<Certificate2> certificates = new Vector<Certificate2>();

  /**
   * Creates an empty set.
   */
  public CertificateSet() {
    sequence = new AsnSequence(false);
  }

  /**
   * Reads the certificates of a parsed set.
   * 
   * @param sequence
   *          the content of the set.
   * @throws ParseException
   *           if a certificate cannot be read.
   */
  public CertificateSet(final AsnSequence sequence) throws ParseException {
    this.sequence = sequence;
    for (int i = 0; i < sequence.elementCount(); i++) {
      final Asn1Object element = sequence.getElement(i);
      if (element instanceof AsnSequence) {
        certificates.add(new X509CertImpl((AsnSequence) element));
      } else if (element instanceof Asn1Tagged) {
        final Asn1Tagged tagged = (Asn1Tagged) element;
        if (1 == tagged.getTagNo() || 2 == tagged.getTagNo()) {
          certificates.add(new AttributeCertificate((AsnSequence) tagged.getObject(16)));
        } else {
          Logger.logFine("Ignoring certificate choice [" + tagged.getTagNo() + "] in SignedData.");
        }
      }
    }
  }

  /**
   * Returns the number of certificates.
   * 
   * @return the number of X.509 and attribute certificates.
   */
  public int size() {
    return certificates.size();
  }

  /**
   * Returns a certificate.
   * 
   * @param i
   *          the index.
   * @return the certificate.
   */
  public Certificate2 getCertificate(final int i) {
    return certificates.get(i);
  }

  /**
   * Adds a certificate.
   * 
   * @param certificate
   *          an X.509 or attribute certificate.
   */
  public void addCertificate(final Certificate2 certificate) {
    certificates.add(certificate);
    sequence.addElement((certificate instanceof AttributeCertificate)
        ? new Asn1Tagged(certificate, 2, true) : certificate);
  }

  @Override
  public byte[] encode() {
    return sequence.encode();
  }

  @Override
  public void encodeTo(final OutputStream out) throws IOException {
    sequence.encodeTo(out);
  }

  @Override
  public long contentLength() {
    return sequence.contentLength();
  }

  @Override
  public long getEncodedLength() {
    return sequence.getEncodedLength();
  }

  @Override
  public String format(final String indent, final boolean indentFirst) throws ParseException {
    final StringBuffer buf = new StringBuffer();
    if (indentFirst) {
      buf.append(indent);
    }
    buf.append("{\n");
    for (int i = 0; i < certificates.size(); i++) {
      buf.append(certificates.get(i).format(indent + "    ", true) + '\n');
    }
    buf.append(indent + "}");
    return buf.toString();
  }
}
