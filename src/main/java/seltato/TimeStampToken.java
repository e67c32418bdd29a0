package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/***************************************************************************
* Represents a time stamp token, parsed as signed data.
***************************************************************************/
public class TimeStampToken
extends SignedDataParser2
{
 private SignerInfo signerInfo = null;
 private boolean    parsed     = true;

 /**************************************************************************
 * Constructor from an already-parsed sequence.
 * @param  asnSequence  an ASN1 structure that contains the TST
 * @throws IOException or ParseException on problem.
 **************************************************************************/
 public TimeStampToken (AsnSequence asnSequence)
  throws ParseException,
         IOException
 {
  super (asnSequence.getEncoded());
  verifyContentType();
 }

 /**************************************************************************
 * Checks that the signed content is a time stamp token info.
 * @throws ParseException if this is not a TST.
 **************************************************************************/
 @Override
 public void verifyContentType()
  throws ParseException
 {
  checkOid (ObjectIdentifier.TST_INFO);
 }
 
 /**************************************************************************
 * @return time stamp token info.
 * @throws ParseException on problem parsing the signed data.
 **************************************************************************/
 public TimeStampTokenInfo getSignedData()
  throws ParseException
 {
  if (parsed)
   parseSignedData();
  return (TimeStampTokenInfo) signedData.getContentInfo().getDecodedContent();
 }

 /**************************************************************************
 * Extracts the certificate from the parsed data.
 * @return signer certificate extracted from the parsed content.
 **************************************************************************/
 public X509CertImpl getSignerCertificate ()
  throws ParseException
 {
  if (parsed)
   parseSignedData();
  return signedData.getSignerCertificate (0);
 }

 /**************************************************************************
 * Extracts the signer info from the parsed data.
 * @return signer info extracted from the parsed content
 * @throws ParseException unless there is exactly one signer info.
 **************************************************************************/
 public SignerInfo getSignerInfo()
  throws ParseException
 {
  final int signerCount = signedData.getSignerInfoCount();
  if (1 != signerCount)
  {
   final String errorCondition = "TimeStampToken contains " + signerCount + " SignerInfos.";
   throw new ParseException (errorCondition, 0);
  }
  return signedData.getSignerInfo (0);
 }

 /**************************************************************************
 * @return hash index entry of the given signer info.
 **************************************************************************/
 public HashIndexEntry getSignerEntries (int i)
 {
  return signedData.getSignerInfo(i).getHashIndexEntry();
 }


 /**************************************************************************
 * Verifies the signature of the first signer info.
 * @param checkDate point in time for which to check certificate chain
 * @param results   returned tags describing status of verification
 * @return true if verification succeeded.
 * @throws ParseException   on problem parsing or writing the signed data.
 * @throws VerificationException on problem verifying the signed data or signature.
 **************************************************************************/
 public boolean verify(Date checkDate, Vector results)
  throws ParseException,
         VerificationException
 {
  try
  {
   final Date timeStampedContent = getSignedData().getGenTime();
   return signedData.verify (0, timeStampedContent, checkDate, true, true, false, results);
  }
  catch (IOException ioException)
  {
   Logger.logThrowable (ioException);
   throw new ParseException ("Error while verifying signature of TimeStampToken object: " + ioException.getMessage(), 0);
  }
 }

}
