package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The issuer and serial number of a certificate (RFC 5652 IssuerAndSerialNumber). It names the
 * certificate of a signer and is the key under which that certificate is found.
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */
public class CertKey extends Asn1Object implements Asn1Encodable {

  /** The issuer name. */
  private final X500Name issuer;

  /** The serial number. */
  private final BigInteger serialNumber;

  /**
   * Creates the key of a certificate.
   * 
   * @param issuer
   *          the issuer name.
   * @param serialNumber
   *          the serial number.
   */
  public CertKey(final X500Name issuer, final BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
  }

  /**
   * Reads the key from its sequence.
   * 
   * @param sequence
   *          the IssuerAndSerialNumber sequence.
   */
  public CertKey(final AsnSequence sequence) {
    this(new X500Name((AsnSequence) sequence.getElement(0)),
        ((Asn1Integer2) sequence.getElement(1)).getValue());
  }

  /**
   * Returns the issuer name.
   * 
   * @return the issuer.
   */
  public X500Name getIssuer() {
    return issuer;
  }

  /**
   * Returns the serial number.
   * 
   * @return the serial number.
   */
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /**
   * Tests if the given key names the same certificate.
   * 
   * @param key
   *          the key to compare with.
   * @param ignoreTags
   *          true if the string values of the names are compared by their text only.
   * @return true if issuer and serial number match.
   */
  public boolean matches(final CertKey key, final boolean ignoreTags) {
    return null != key && serialNumber.equals(key.serialNumber)
        && issuer.matchesName(key.issuer, ignoreTags);
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof CertKey) && matches((CertKey) o, true);
  }

  @Override
  public int hashCode() {
    return serialNumber.hashCode();
  }

  @Override
  public void encodeTo(final OutputStream out) throws IOException {
    final AsnSequence sequence = new AsnSequence(true);
    sequence.addElement(issuer);
    sequence.addElement(new Asn1Integer2(serialNumber));
    sequence.encodeTo(out);
  }

  @Override
  public String format(final String indent, final boolean indentFirst) throws ParseException {
    final String indent2 = indent + "    ";
    final StringBuffer buf = new StringBuffer();
    if (indentFirst) {
      buf.append(indent);
    }
    buf.append("{\n");
    buf.append(indent2 + "issuer = " + issuer.getRfc2253() + '\n');
    buf.append(indent2 + "serial number = " + serialNumber.toString(16) + '\n');
    buf.append(indent + "}");
    return buf.toString();
  }
}
