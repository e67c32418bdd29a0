package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The message digest attribute (RFC 5652 11.2): the digest of the signed content. The same class
 * reads the CMS algorithm protection attribute (RFC 6211), which names the digest and signature
 * algorithms of the signer instead.
 */
public class MessageDigestAttribute extends Asn1Wrapper {

  /** The message digest, or null for the algorithm protection attribute. */
  private byte[] messageDigest;

  /** The protected digest algorithm, or null for the message digest attribute. */
  private AlgorithmIdentifier digestAlgorithm;

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values.
   * @param algorithmProtection
   *          true for the CMS algorithm protection attribute.
   * @throws ParseException
   *           if the value cannot be read.
   */
  public MessageDigestAttribute(final AsnSequence values, final boolean algorithmProtection)
      throws ParseException {
    super(new ObjectIdentifier(algorithmProtection ? ObjectIdentifier.CMS_ALGORITHM_PROTECTION
        : ObjectIdentifier.MESSAGE_DIGEST), values);
    // Both kinds must carry exactly one value; zero or several values are refused.
    if (1 != values.elementCount()) {
      throw new ParseException("MessageDigest attribute shall have only one value.", 0);
    }
    if (algorithmProtection) {
      // The value is taken as a SEQUENCE whose first element is the digest algorithm identifier.
      // Other shapes fail with ClassCastException rather than ParseException.
      digestAlgorithm = new AlgorithmIdentifier(
          (AsnSequence) ((AsnSequence) values.getElement(0)).getElement(0));
    } else {
      try {
        messageDigest = ((AsnOctetString) values.getElement(0)).getContent();
      } catch (IOException ex) {
        throw new ParseException("IOException in MessageDigest attribute: " + ex.getMessage(), 0);
      }
    }
  }

  /**
   * Returns the message digest.
   * 
   * @return the digest, or null for the algorithm protection attribute.
   */
  public byte[] getMessageDigest() {
    return messageDigest;
  }

  @Override
  public String format(final String indent, final boolean indentFirst) throws ParseException {
    final String indent2 = indent + "    ";
    final StringBuffer buf = new StringBuffer();
    if (indentFirst) {
      buf.append(indent);
    }
    buf.append("{\n");
    buf.append(getAttrType().format(indent2, true) + '\n');
    // The constructor sets only one of the two fields, so the field that is set tells the kinds
    // apart.
    if (null != messageDigest) {
      buf.append(indent2 + "message digest = " + Hex.toHexString(messageDigest) + '\n');
    } else {
      buf.append(indent2 + "digest algorithm = " + digestAlgorithm.format(indent2, false) + '\n');
    }
    buf.append(indent + "}");
    return buf.toString();
  }
}
