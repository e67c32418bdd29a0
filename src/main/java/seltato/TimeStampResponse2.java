package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/***************************************************************************
* Utility class to parse and verify either a time stamp response or a bare
* time stamp token.
***************************************************************************/
public class TimeStampResponse2 extends Asn1Object
{
 /***************************************************************************
 * Parsed time stamp token or time stamp response.
 ***************************************************************************/
 private Asn1Object responseContent;

 /***************************************************************************
 * Hashed message from the token's message imprint.
 ***************************************************************************/
 private byte[] encodedContent;

 /***************************************************************************
 * Time stamp fields.
 ***************************************************************************/
 private Date signingTime;
 private X509CertImpl signerCertificate;
 private X509CertImpl[] certificateChain;

 /***************************************************************************
 * Algorithm identifier fields.
 ***************************************************************************/
 private AlgorithmIdentifier digestAlgorithm;
 private AlgorithmIdentifier signatureAlgorithm;

 /***************************************************************************
 * Signer id of the first signer.
 ***************************************************************************/
 private CrlEntry signerId;

 /***************************************************************************
 * Kind of parsed content, and whether only the passed hash matched.
 ***************************************************************************/
 private int contentKind;
 /**
  * This is set only by verifyTokenSignature, and only when a passed hash matched after being
  * hashed again.
  */
 private boolean hashMatched = false;

 /***************************************************************************
 * Utility constructors.
 ***************************************************************************/
 public TimeStampResponse2(InputStream inputStream)
  throws IOException, ParseException
 {
  // Exactly one DER object is read from the stream and then parsed as a token or a response.
  this (DerCodec.readObject (inputStream));
 }
 
 public TimeStampResponse2(Asn1Object asn1)
  throws ParseException
 {
  // The token form is tried first, so a sequence that parses as a token is never treated as a full
  // response. Any exception from that attempt, including a failed cast for a non-sequence, falls
  // through to the response attempt. Only the response attempt's message reaches the thrown
  // ParseException.
  try
  {
   responseContent = new TimeStampToken ((AsnSequence) asn1);
   // contentKind codes are 6 for a bare token and 0 for a full response. loadFields and verify
   // switch on these two values.
   contentKind = 6; // bare time stamp token
  }
  catch (Exception tokenException)
  {
   try
   {
    responseContent = new TimeStampResp ((AsnSequence) asn1);
    contentKind = 0; // time stamp response
   }
   catch (Exception tspException)
   {
    throw new ParseException (Messages.getMessage (90000096) +  tspException.getMessage(), 0);
   }
  }
  // For a response, loadFields calls the TimeStampResp accessors, which throw when there is no
  // token. A response that carries only a status therefore cannot be constructed.
  loadFields ();
 }
 
 public TimeStampResponse2(TimeStampToken token)
  throws ParseException
 {
  responseContent = token;
  contentKind = 6; // bare time stamp token
  loadFields ();
 }
 
 private final void loadFields () throws ParseException
 {
  switch (contentKind)
  {
   case 6:
   {
    TimeStampTokenInfo tokenInfo = ((TimeStampToken) responseContent).getSignedData();
    signingTime = (tokenInfo == null) ? null : tokenInfo.getGenTime();
    encodedContent = ((TimeStampToken) responseContent).getSignedData().getMessageImprint().getHashedMessage();
    signerCertificate = ((TimeStampToken) responseContent).getSignerCertificate();
    certificateChain = ((TimeStampToken) responseContent).getX509Certificates (0);
    digestAlgorithm = ((TimeStampToken) responseContent).getSignerInfo().getDigestAlgorithm();
    signatureAlgorithm = ((TimeStampToken) responseContent).getSignerInfo().getSignatureAlgorithm();
    signerId = ((TimeStampToken) responseContent).getCrl (0);
   }
   break;
   case 0:
   {
    signingTime = ((TimeStampResp) responseContent).getSigningTime();
    encodedContent = ((TimeStampResp) responseContent).getMessageImprint().getHashedMessage();
    signerCertificate = ((TimeStampResp) responseContent).getSignerCertificate();
    certificateChain = ((TimeStampResp) responseContent).getCertificateChain();
    digestAlgorithm = ((TimeStampResp) responseContent).getHashAlgorithm();
    signatureAlgorithm = ((TimeStampResp) responseContent).getSignatureAlgorithm();
    signerId = ((TimeStampResp) responseContent).getSignerId();
   }
   break;
   // This is reached only if contentKind holds neither code. Every constructor sets 0 or 6 before
   // calling this method.
   default:
    throw new ParseException (Messages.getMessage (90000096), 0);
  }
 }

 public X509CertImpl getSignerCertificate()
 { return signerCertificate; }
 
 public Date getSigningTime ()
 { return signingTime; }
 
 public CrlEntry getSignerId ()
 { return signerId; }
 
 public AlgorithmIdentifier getDigestAlgorithm ()
 { return digestAlgorithm; }
 
 @Override
 public void encodeTo(OutputStream outputStream)
  throws IOException
 {
  responseContent.encodeTo(outputStream);
 }

 /***************************************************************************
 * Asn1Object interfaces and methods.
 ***************************************************************************/
 @Override
 public byte[] getEncoded()
 { return responseContent.getEncoded(); }

 @Override
 public long getEncodedLength()
 { return responseContent.getEncodedLength(); }
 
 @Override
 public byte[] encode()
  throws IOException
 { return responseContent.encode(); }
 
 @Override
 public long contentLength()
 { return responseContent.contentLength(); }

 /***************************************************************************
 * Methods to implement Timestamp verification.
 * @param  timeStampedData        data to verify, or 'null' if hash is passed.
 * @param  timeStampedDataHash    hash to check, or 'null' if data is passed.
 * @param  certCheckDate          course date to check the signature.
 *                                If 'null', current date is used.
 * @param  certificateChain       certificate chain for the CAs to trust.
 * @param  errorMessages          Vector to fill with error information.
 * @param  errorDetails           Vector to fill with verbose error details.
 * @param  certificatesOnFailure  Vector to fill with result certificates (if verfication fails).
 * @param  results                Vector to fill with issues.
 * @param  allowableTimeDrift     number of seconds by which the local time at which time stamps are created
 *                                may be off w.r.t. to the time at which this program verifies them.
 * @param  checkSignature         selects the result reported for a matching digest.
 * @param  accumulateErrors       if set, failed signature or imprint checks mark the time stamp as
 *                                not verified; otherwise they are tolerated.
 * @return true if Timestamp is verified, false otherwise
 *
 * Exactly one of timeStampedData or timeStampedDataHash must be set.
 ***************************************************************************/
 public boolean verify (byte[] timeStampedData,
                        byte[] timeStampedDataHash,
                        Date certCheckDate,
                        CertChainValidator certificateChain,
                        Vector<String> errorMessages,
                        Vector<String> errorDetails,
                        Vector<Certificate2> certificatesOnFailure,
                        Vector<TypedValue> results,
                        long allowableTimeDrift,
                        boolean checkSignature,
                        boolean accumulateErrors)
  throws IOException,
         ParseException,
         VerificationException
 {
  // Both arguments null or both set is rejected. The comparison of the two null tests is true in
  // both cases.
  if ((null == timeStampedData) == (null == timeStampedDataHash))
   throw new ParseException ("Exactly one of timeStampedData or timeStampedDataHash must be set.", 0);

  // The drift check below needs the signing time that loadFields set.
  if (null == signingTime)
   throw new ParseException ("Signing time for TimeStamp is unknown.", 0);

  final Date checkDate = ((null == certCheckDate) ? new Date () : certCheckDate);
  // allowableTimeDrift is in seconds, so it is scaled to milliseconds. With a drift of 30, the
  // signing time may be up to 30000 ms after the check date. A negative drift moves the limit
  // earlier than the check date.
  final boolean fail = ((signingTime.getTime() > (checkDate.getTime() + (1000 * allowableTimeDrift))));
  if (fail)
  {
   // Reject a time stamp signed after the check date, allowing for the given drift.
   final String errorCondition = "Check date "
    + checkDate
    + " predates signing time "
    + signingTime
    + ((allowableTimeDrift > 0) ? (" [tolerance: " + allowableTimeDrift + "s].") : ".");
   // This is thrown rather than reported through errorMessages or the return value, so nothing is
   // added to the result vectors.
   throw new IOException (errorCondition);
  }

  boolean verified = true;
  switch (contentKind)
  {
   case 0:
   {
    final TimeStampResp asnTimeStamp = (TimeStampResp) responseContent;
    final int status = asnTimeStamp.getStatusCode();

    if (null != errorMessages)
     errorMessages.add ("Timestamp status: " + asnTimeStamp.getStatusString());
    if (null != errorDetails)
     errorDetails.add (asnTimeStamp.toString());
    // Only status values 0 and 1 go on to token verification. Any other status returns false
    // without checking the signature or the imprint.
    if ((0 != status) && (1 != status))
     verified = false;
    else
     verified = verifyTokenSignature (asnTimeStamp.getTimeStampToken(),
                                      timeStampedData,
                                      timeStampedDataHash,
                                      certCheckDate,
                                      certificateChain,
                                      errorMessages,
                                      errorDetails,
                                      certificatesOnFailure,
                                      results,
                                      checkSignature,
                                      accumulateErrors);
   }
   break;
   case 6:
    verified = verifyTokenSignature ((TimeStampToken) responseContent,
                                     timeStampedData,
                                     timeStampedDataHash,
                                     certCheckDate,
                                     certificateChain,
                                     errorMessages,
                                     errorDetails,
                                     certificatesOnFailure,
                                     results,
                                     checkSignature,
                                     accumulateErrors);
   break;
   default:
    throw new ParseException ("verify: timestamp cannot be parsed or is not supported.", 0);
  }
  
  return verified;
 }

 /***************************************************************************
 * Verifies a time stamp token's signature and hash.  Returns a flag
 * to indicate whether the token's signature and hash verification
 * completed successfully.
 * @param  token                  TimeStampToken to check
 * @param  timeStampedData        data to verify, or 'null' if hash is passed.
 * @param  timeStampedDataHash    hash to check, or 'null' if data is passed.
 * @param  checkDate              course date to check the signature.
 * @param  certificateChain       certificate chain for the CAs to trust.
 * @param  errorMessages          Vector to fill with error information.
 * @param  errorDetails           Vector to fill with verbose error details.
 * @param  certificatesOnFailure  Vector to fill with result certificates (if verfication fails).
 * @param  results                Vector to fill with issues.
 * @param  checkSignature         selects the result reported for a matching digest.
 * @param  accumulateErrors       if set, failed signature or imprint checks mark the time stamp as
 *                                not verified; otherwise they are tolerated.
 * @return true if Timestamp is verified, false otherwise
 ***************************************************************************/
 private final boolean verifyTokenSignature (TimeStampToken token,
                                             byte[] timeStampedData,
                                             byte[] timeStampedDataHash,
                                             Date checkDate,
                                             CertChainValidator certificateChain,
                                             Vector<String> errorMessages,
                                             Vector<String> errorDetails,
                                             Vector<Certificate2> certificatesOnFailure,
                                             Vector<TypedValue> results,
                                             boolean checkSignature,
                                             boolean accumulateErrors)
  throws ParseException,
         IOException
 {
  boolean verified = true;
  String extendedError = null;
  try
  { verified = token.verify (checkDate, results); }
  catch (VerificationException verificationException)
  {
   Logger.logInfo (Messages.getMessage (90000074) + verificationException.getMessage());
   // With accumulateErrors unset, a failed signature leaves verified true, and only the message is
   // extended.
   verified = !accumulateErrors;
   extendedError = ": " + verificationException.getMessage();
  }
  // This overwrites the field from loadFields. It may be replaced again below by the chain
  // validator's identical copy.
  signerCertificate = token.getSignerCertificate();

  if (null != errorMessages)
  {
   final String statusDetails = (verified ? Messages.getMessage (90000076) : Messages.getMessage (90000077));
   String message = statusDetails
    + Messages.getMessage (90000078)
    + signerCertificate.getSubject().getDisplayName()
    + Messages.getMessage (90000079);
   if (null != extendedError)
    message += extendedError;
   errorMessages.add (message);
  }
  
  if (null != errorDetails)
   errorDetails.addElement (responseContent.toString());

  // This is re-read from the token being verified. The getSigningTime() passed to validateChain
  // returns this value.
  signingTime = token.getSignedData().getGenTime();
  
  if (null != results)
   results.addElement (new TypedValue (1003, signingTime));

  X509CertImpl[] candidates = null;
  final X500Name issuer = signerCertificate.getSubject();
  final String canonicalSubject = issuer.getDisplayName();
  try
  {
   AuthorityKeyIdentifierExtension authorityKeyIdExtension = null;
   Extension extension = null;
   String hexKeyId = null;
   // The signer's subject key identifier is reused as an authority key identifier to look the
   // signer up in the validator. This happens only when there is exactly one such extension.
   // Otherwise the lookup uses the subject name alone.
   Extension[] extensions = signerCertificate.getExtensions (new ObjectIdentifier (ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));
   if ((null != extensions) && (1 == extensions.length))
   {
    extension = extensions[0];
    KeyIdentifierExtension keyIdExtension = (KeyIdentifierExtension) extension;
    authorityKeyIdExtension = new AuthorityKeyIdentifierExtension (keyIdExtension.getKeyIdentifier(), (X500Name) null, (BigInteger) null);
   }    
   candidates = certificateChain.findCertificates (issuer, authorityKeyIdExtension);
  }
  catch (Exception extensionException)
  {
   // A failed lookup leaves candidates null and verification continues with the token's
   // certificate.
   Logger.logWarning ("Failed to have the certificate chain validator look up the TSS signing certificate: " + extensionException.getMessage());
   Logger.logThrowable (extensionException);
  }

  // Prefer the chain validator's own copy of the signer's certificate
  // if it has one with the same encoding.
  if (null != candidates)
  {
   for (X509CertImpl validCert: candidates)
   {
    try
    {
     final byte[] validCertBytes = validCert.getEncoded();
     final byte[] sigCertBytes = signerCertificate.getEncoded();
     // The certificates are compared byte for byte, and the first equal candidate wins.
     if (ArrayUtil.areEqual (validCertBytes, sigCertBytes))
     {
      signerCertificate = validCert;
      final String statusDetails = "The timestamp signer's certificate '"
       + canonicalSubject
       + "' is known as a trust anchor.";
      Logger.logFine (statusDetails);
      break;
     }
    }
    catch (Exception compareException)
    {
     Logger.logWarning ("Could not compare the TSS signing certificate to a similar certificate from the chain validator: " + compareException.getMessage());
     Logger.logThrowable (compareException);
    }
   }
  }
  
  // Validate the signer's certificate, using the certificates carried in the token.
  certificateChain.add (token.getX509Certificates (0));
  // Any return value other than 1 marks the time stamp as not verified. The failure is recorded
  // but verification is not stopped.
  if (1 != certificateChain.validateChain (signerCertificate,
                                           getSigningTime(),
                                           errorMessages,
                                           errorDetails,
                                           certificatesOnFailure,
                                           results,
                                           true,
                                           true,
                                           false))
  {
   Logger.logWarning ("Timestamp signer's certificate could not be validated: " + signerCertificate);
   verified = false;
  }
 
  if (verified)
   Logger.logFine ("Timestamp's signature and the signature certificate are OK.");

  // Ensure the Timestamp signer is authorized to do so.
  final Extension[] extensions = signerCertificate.getExtensions (new ObjectIdentifier (ObjectIdentifier.EXT_KEY_USAGE));
  boolean allowTimeStamping = false;
  if (null != extensions)
  {
   // With several extKeyUsage extensions, allowTimeStamping stays false, so the block below
   // reports a second error as well.
   if (1 != extensions.length)
   {
    final String errorCondition = "Certificate of the signer of the timestamp contains several extKeyUsage extensions.\n";
    if (null != errorMessages)
     errorMessages.addElement (errorCondition);
    if (null != errorDetails)
     errorDetails.addElement (signerCertificate.toString());
    verified = false;
   }
   else
    allowTimeStamping = ((ExtKeyUsage) extensions[0]).allowsTimeStamping();
  }
  
  // A signer certificate without an extKeyUsage extension also ends up here, so it never verifies.
  if (!allowTimeStamping)
  {
   verified = false;
   final String errorCondition = "Certificate of the signer of the timestamp is not allowed to sign timestamps.\n";
   // Code 6037 is recorded only for the missing timestamping permission, not for duplicate
   // extensions alone.
   if (null != results)
    results.add (new TypedValue (6037));
   if (null != errorMessages)
    errorMessages.addElement (errorCondition);
   if (null != errorDetails)
    errorDetails.addElement (signerCertificate.toString());
  }

  // Compare the hash in the TimeStamp with
  // the hash of the original content that we are using
  // for testing.
  MessageImprint imprint = token.getSignedData().getMessageImprint();
  String imprintExplanation = null;  
  try
  { imprint.verify (checkDate, signingTime, true, results); }
  catch (VerificationException verificationException)
  {
   // An imprint failure can only keep verified true when accumulateErrors is unset. It can never
   // set verified back to true.
   verified = verified && !accumulateErrors;
   imprintExplanation = verificationException.getMessage();
  }

  // Hash the data with the imprint's algorithm unless the caller passed the hash.
  byte[] hashedData = (null != timeStampedData)
   ? imprint.hashMessage (timeStampedData)
   : timeStampedDataHash;

  // The flag is cleared on every call, so it reflects only the latest verification.
  hashMatched = false;
  final byte[] signedDataHash = imprint.getHashedMessage();
  Logger.logFine ("The message imprint signed by the timestamp is  " + Asn1Dump.toHexString (signedDataHash));
  Logger.logFine ("The newly computed hash of the data to check is " + Asn1Dump.toHexString (hashedData));
  boolean matchedData = ArrayUtil.areEqual (signedDataHash, hashedData);
  // A passed hash that does not match directly is hashed again with the imprint's algorithm. Only
  // a match found this way sets hashMatched.
  if ((!matchedData) && (null != timeStampedDataHash))
  {
   byte[] rehashedData = imprint.hashMessage (timeStampedDataHash);
   matchedData = ArrayUtil.areEqual (signedDataHash, rehashedData);
   hashMatched = matchedData;
  }
  // A data mismatch fails verification whatever accumulateErrors is.
  if (!matchedData)
   verified =  false;
  if (null != errorMessages)
  {
   // The wording reflects whether data was hashed, a hash matched directly, or a hash matched only
   // after being hashed again.
   String dataMatchMessage = Messages.getMessage (90000092) + (matchedData ? "" : (Messages.getMessage (10270006) + " "));
   if (hashMatched)
    dataMatchMessage += Messages.getMessage (90000093);
   else if (null != timeStampedDataHash)
    dataMatchMessage += Messages.getMessage (90000094);
   else
    dataMatchMessage += Messages.getMessage (90000095);
   if (null != imprintExplanation)
    dataMatchMessage += (Messages.getMessage (90000075) + imprintExplanation);
   errorMessages.addElement (dataMatchMessage);
  }
  
  if (null != errorDetails)
  {
   String errorCondition = imprint.toString();
   errorDetails.addElement (errorCondition);
  }

  if (null != results)
  {
   // On a match, checkSignature selects between 42 and 33. On a mismatch the code is 6012.
   final TypedValue digestResult = new TypedValue (matchedData
    ? (checkSignature ? 42 : 33)
    : 6012);
   results.addElement (digestResult);
  }
  
  return verified;
 }

 /***************************************************************************
 * Compare the hash of the TimeStamp with
 * the hash of some content.
 ***************************************************************************/
 public boolean matchesHash (byte[] timeStampedDataHash)
  throws ParseException,
         IOException
 {
  // A parsed full response is rejected here even when it carries a token.
  if (!(responseContent instanceof TimeStampToken))
   throw new ParseException ("Hash only check only supported for TimeStampToken.", 0);
  MessageImprint imprint = ((TimeStampToken) responseContent).getSignedData().getMessageImprint();  
  final byte[] signedDataHash = imprint.getHashedMessage();
  // The passed value matches if it equals the imprint, or if hashing it with the imprint's
  // algorithm gives the imprint.
  boolean matchedData = ArrayUtil.areEqual (signedDataHash, timeStampedDataHash);
  if (!matchedData)
   matchedData = ArrayUtil.areEqual (signedDataHash, imprint.hashMessage (timeStampedDataHash));
  return matchedData;
 }
 
 /***************************************************************************
 * @return hash algorithm of the message imprint from TST Info.
 * @throws ParseException if not a time stamped message.
 ***************************************************************************/
 public AlgorithmIdentifier getHashAlgorithm ()
  throws ParseException
 {
  // As with matchesHash, only a bare token is supported. A full response reaches the exception
  // with the first message.
  if ((null != responseContent) && (responseContent instanceof TimeStampToken))
  {
   MessageImprint imprint = ((TimeStampToken) responseContent).getSignedData().getMessageImprint();
   if (null != imprint)
    return imprint.getHashAlgorithm();
  }
  throw new ParseException ((null != responseContent)
   ? "cannot extract algorithm identifier for signed hash from timeStamp."
   : "timeStamp is 'null'.", 0);
 }
  
 /***************************************************************************
 * Methods to support toString() method.
 ***************************************************************************/
 @Override
 public String toString ()
 {  
  // toString never throws. A format failure yields fallback text naming the class.
  try
  { return format ("", false); }
  catch (ParseException parseException)
  { return "Cannot parse this " + getClass().getName(); }
 }

 @Override
 public String format (String indentation, boolean indentFirstLine)
  throws ParseException
 { return responseContent.format (indentation, indentFirstLine); }
}
