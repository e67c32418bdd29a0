package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

/***************************************************************************
* Represents a time stamp response. <br/><br/>
* Fields:<ul>
* <li> status               </li>
* <li> timeStampToken       </li>
***************************************************************************/
public class TimeStampResp
 extends    Asn1Object
 implements Asn1Encodable
{
 /***************************************************************************
 * Fields.
 ***************************************************************************/
 private TimeStampToken timeStampToken;
 private AsnSequence    responseSequence;
 private TimeStampResponse status;

 /**************************************************************************
 * Constructor from an already-parsed sequence.
 * @param asnSequence parsed timestamp response.
 * @throws ParseException on problem parsing the response.
 **************************************************************************/
 protected TimeStampResp (AsnSequence asnSequence) throws ParseException
 { parse (asnSequence); }

 /**************************************************************************
 * Parses the status and, if present, the time stamp token.
 * @param asnSequence parsed timestamp response.
 * @throws ParseException on problem parsing the response.
 **************************************************************************/
 private final void parse (AsnSequence asnSequence) throws ParseException
 {
  // The encoding and length methods delegate to this sequence. The response is therefore written
  // back exactly as it was received, not rebuilt from the status and token.
  responseSequence = asnSequence;
  // Element 0 is always taken as the status. It must be a sequence, otherwise the cast throws
  // ClassCastException rather than ParseException.
  status           = new TimeStampResponse ((AsnSequence) asnSequence.getElement (0));
  // The token is optional. When it is absent, timeStampToken stays null and every token accessor
  // below throws ParseException.
  if (asnSequence.elementCount() > 1)
  {
   // An IOException from token parsing is reported as a ParseException at offset 0. Its original
   // message is not carried over.
   try
   { timeStampToken = new TimeStampToken ((AsnSequence) asnSequence.getElement (1)); }
   catch (IOException ioException)
   { throw new ParseException ("Cannot parse TimeStampToken.", 0); }
  }
 }
 
 /**************************************************************************
 * @return time stamp status.
 **************************************************************************/
 public int getStatusCode ()
 { return status.getStatus(); }

 /**************************************************************************
 * @return time stamp status as text.
 **************************************************************************/
 public String getStatusString ()
 { return status.getStatusName(); }

 /**************************************************************************
 * @return time stamp token, or 'null' if there is none.
 **************************************************************************/
 public TimeStampToken getTimeStampToken ()
 { return timeStampToken; }

 /**************************************************************************
 * @return time stamp signing time.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public Date getSigningTime ()
  throws ParseException
 {
  // A response that carries only a status has no token. This guard, repeated in each accessor,
  // turns that case into a checked ParseException instead of a NullPointerException.
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  return timeStampToken.getSignedData().getGenTime();
 }

 /**************************************************************************
 * @return message imprint from TST Info.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public MessageImprint getMessageImprint ()
  throws ParseException
 {
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  return timeStampToken.getSignedData().getMessageImprint();
 }

 /**************************************************************************
 * @return digest algorithm identifier from signer info in token.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public AlgorithmIdentifier getHashAlgorithm ()
  throws ParseException
 {
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  return timeStampToken.getSignerInfo().getDigestAlgorithm();
 }

 /**************************************************************************
 * @return signature algorithm identifier from signer info in token.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public AlgorithmIdentifier getSignatureAlgorithm ()
  throws ParseException
 {
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  return timeStampToken.getSignerInfo().getSignatureAlgorithm();
 }

 /**************************************************************************
 * @return signer certificate from time stamp.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public X509CertImpl getSignerCertificate ()
  throws ParseException
 {
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  // The certificate comes from the token, not from this response's own fields.
  return timeStampToken.getSignerCertificate();
 }

 /**************************************************************************
 * @return certificates carried in the time stamp token.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public X509CertImpl[] getCertificateChain ()
  throws ParseException
 {
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  return timeStampToken.getX509Certificates (0);
 }

 /**************************************************************************
 * @return first signer identifier from first signer info.
 * @throws ParseException if time stamp token is not set.
 **************************************************************************/
 public CrlEntry getSignerId ()
  throws ParseException
 {
  if (null == timeStampToken)
    throw new ParseException ("No time stamp token", 0);
  return timeStampToken.getCrl (0);
 }

 /**************************************************************************
 * @return raw content bytes.
 * @throws IOException is thrown on problem encoding the element.
 **************************************************************************/
 @Override
 public byte[] encode ()
  throws IOException
 {
  // The stored sequence is encoded, so any bytes after the status and token elements are kept too.
  return responseSequence.encode();
 }

 /**************************************************************************
 * Writes the content to an output stream.
 * @param outputStream destination.
 * @throws IOException is thrown on problem encoding the element.
 **************************************************************************/
 @Override
 public void encodeTo (OutputStream outputStream)
  throws IOException
 {
  responseSequence.encodeTo (outputStream);
 }
 
 /**************************************************************************
 * Returns the length of the content.
 **************************************************************************/
 @Override
 public long contentLength ()
 {
  return responseSequence.contentLength();
 }
 
 /**************************************************************************
 * Returns the length of the total, encoded element.
 **************************************************************************/
 @Override
 public long getEncodedLength()
 {
  return responseSequence.getEncodedLength();
 }

 /**************************************************************************
 * Formatted representation of the response.
 * @param indentation string to use to indent any new lines,
 * @param indentFirstLine indent the very first line of output.
 * @throws ParseException on problem parsing it.
 **************************************************************************/
 @Override
 public String format (String indentation, boolean indentFirstLine)
  throws ParseException
 {
  // Each nested level adds four spaces. For example, an indentation of two spaces gives children
  // six.
  final String  sublevelIndentation = indentation + "    ";
  StringBuffer stringBuffer         = new StringBuffer();
  // Passing false lets the caller put the opening brace on a line it has already started.
  if (indentFirstLine) stringBuffer.append (indentation);
  
  stringBuffer.append ("{\n");
  stringBuffer.append (sublevelIndentation + "status =\n");
  stringBuffer.append (status.format (sublevelIndentation, true) + '\n');

  // Without a token, the output holds only the status block.
  if (timeStampToken != null)
  {
   stringBuffer.append (sublevelIndentation + "time stamp token =\n");
   stringBuffer.append (timeStampToken.format (sublevelIndentation, true) + '\n');
  }

  // The closing brace has no trailing newline. The caller adds one, as this method does after each
  // child block.
  stringBuffer.append (indentation + "}");

  return stringBuffer.toString();
 }
  
}
