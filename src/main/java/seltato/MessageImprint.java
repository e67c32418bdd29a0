/*
 * Wraps an ASN.1 sequence that holds a hash algorithm identifier and a hash value, and decodes it
 * lazily. The getters call parse() while the unparsed flag is set; parse() reads element 0 as the
 * algorithm identifier and element 1 as the octet string. hashMessage and verify look up a Digest
 * by the algorithm's OID through DigestFactory. Every encoding method delegates to the stored
 * sequence, so output is the original encoding and is never rebuilt from the parsed fields.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

public class MessageImprint extends Asn1Object implements Asn1Encodable
{
  private AsnSequence sequence;

  private AlgorithmIdentifier hashAlgorithm;

  private AsnOctetString hashedMessage;

  private boolean unparsed;

  public MessageImprint(AsnSequence sequence)
  {
    this.sequence = sequence;
    // Nothing is decoded here, so a malformed sequence only fails on the first getter call.
    unparsed = true;
  }

  /**
   * Generate a hash of the incoming data with the hash algorithm of the
   * MessageImprint
   *
   * @param message
   *                the data to hash
   * @return hash value
   */
  public byte[] hashMessage(byte message[]) throws ParseException
  {
    Digest digest = DigestFactory.getDigest(getHashAlgorithm()
      .getAlgorithm());

    digest.update(message);

    return digest.digest();
  }

  /**
   * Run the validity check of the hash algorithm with the given dates and
   * certificate chain.
   */
  public void verify(Date notBefore, Date notAfter, boolean enforceValidity,
      Vector certificateChain) throws VerificationException, ParseException
  {
    Digest digest = DigestFactory.getDigest(getHashAlgorithm()
      .getAlgorithm());

    // Nothing is returned; a rejected algorithm surfaces as the VerificationException thrown by
    // checkValidity.
    digest.checkValidity(notBefore, notAfter, enforceValidity, -1, -1, true, certificateChain);
  }

  /**
   * Do the necessary parsing of the ASN1 sequence
   */
  public void parse() throws ParseException
  {
    // A wrong element type fails with ClassCastException rather than ParseException, and the flag
    // then stays true so the next getter retries parse().
    hashAlgorithm = new AlgorithmIdentifier((AsnSequence) sequence.getElement(0));

    hashedMessage = (AsnOctetString) sequence.getElement(1);

    // Cleared only after both fields are assigned, so a partial parse is never treated as
    // complete.
    unparsed = false;
  }

  public AlgorithmIdentifier getHashAlgorithm() throws ParseException
  {
    if (unparsed)
    {
      parse();
    }

    return hashAlgorithm;
  }

  public byte[] getHashedMessage() throws ParseException
  {
    if (unparsed)
    {
      parse();
    }

    try
    {
      return hashedMessage.getContent();
    }
    catch (IOException e)
    {
      // Converts the IOException into a ParseException with error offset 0, keeping the original
      // message.
      throw new ParseException("Could not extract the byte value of the hashed message: "
          + e.getMessage(), 0);
    }
  }

  @Override
  public byte[] getEncoded()
  {
    // Returns the sequence as it was received, even after parsing.
    return sequence.getEncoded();
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException
  {
    sequence.encodeTo(out);
  }

  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  @Override
  public long contentLength()
  {
    return sequence.contentLength();
  }

  @Override
  public String format(String tab, boolean bTabFirst) throws ParseException
  {
    // Nested fields are indented four spaces deeper than the braces.
    String tab1 = tab + "    ";
    String tab2 = tab + "        ";

    StringBuffer sb = new StringBuffer();

    if (bTabFirst)
    {
      sb.append(tab);
    }
    sb.append("{\n");
    sb.append(tab1 + "hashAlgorithm =\n");
    // The algorithm is formatted with the deeper indent and its own leading tab.
    sb.append(getHashAlgorithm().format(tab1, true) + '\n');
    sb.append(tab1 + "hashedMessage = "
      + Hex.toHex(getHashedMessage()) + '\n');
    sb.append(tab);
    sb.append('}');
    return (sb.toString());
  }
}
