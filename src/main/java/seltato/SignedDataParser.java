package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Creates the parsed form of a signature, whatever its format.
 */
public class SignedDataParser
{
  /**
   * Parses a signature: a CMS SignedData. The encoding parameters are meant for XML signatures,
   * which are parsed by SignedXmlDocument once that class builds.
   * @param signature the encoded signature.
   * @param encoding the character encoding of an XML signature, or null to detect it.
   * @param compareEncoding whether an XML signature's declared encoding must match the given one.
   * @return the parsed signature.
   * @throws IOException if the signature cannot be read.
   * @throws ParseException if the signature cannot be parsed.
   */
  public static SignatureData parse(byte[] signature, String encoding, boolean compareEncoding)
    throws IOException, ParseException
  {
    return new SignedDataParser2(signature);
  }

} /* class SignedDataParser */
