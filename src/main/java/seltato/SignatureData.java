package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A signed document with one or more signatures (CMS SignedData, XML signature), as the signature
 * validation reads it. The signature index selects the signer.
 */
public interface SignatureData {

  /**
   * Adds a certificate that may be the certificate of a signer.
   * 
   * @param cert
   *          the certificate.
   * @throws ParseException
   *           if the certificate cannot be added.
   */
  void addCertificate(X509CertImpl cert) throws ParseException;

  /**
   * Returns the OCSP response held for an encoded certificate.
   * 
   * @param encodedCertificate
   *          the certificate encoding.
   * @param index
   *          the signature index.
   * @return the encoded OCSP response or null.
   */
  byte[] computeDigest(byte[] encodedCertificate, int index);

  /**
   * Returns the certificate of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the certificate or null if it is not known.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  X509CertImpl getCertificate(int i) throws ParseException;

  /**
   * Returns the digest algorithm of a signer.
   * 
   * @param i
   *          the signature index.
   * @return a new digest of that algorithm.
   * @throws ParseException
   *           if the algorithm is not supported.
   */
  Digest getSignerKey(int i) throws ParseException;

  /**
   * Returns the dates until which the algorithms of a signature stay suitable.
   * 
   * @param i
   *          the signature index.
   * @return the expiry dates.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  CrlEntry getCrl(int i) throws ParseException;

  /**
   * Returns the number of signatures.
   * 
   * @return the number of signers.
   * @throws ParseException
   *           if the signatures cannot be read.
   */
  int getSignerInfoCount() throws ParseException;

  /**
   * Returns the signing time a signer claims.
   * 
   * @param i
   *          the signature index.
   * @return the time or null.
   * @throws ParseException
   *           if the time cannot be read.
   */
  Date getSigningTime(int i) throws ParseException;

  /**
   * Returns the issuer of the signer's certificate.
   * 
   * @param i
   *          the signature index.
   * @return the issuer name.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  String getSignerIssuer(int i) throws ParseException;

  /**
   * Returns the name of the digest algorithm of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the algorithm name.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  String getDigestAlgorithmName(int i) throws ParseException;

  /**
   * Returns the name of the signature algorithm of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the algorithm name.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  String getEncryptionAlgorithmName(int i) throws ParseException;

  /**
   * Returns the restrictions and attributes of the signer's certificate and attribute
   * certificates as text.
   * 
   * @param i
   *          the signature index.
   * @return the attributes or null if there are none.
   */
  String[] getCertificateAttributes(int i);

  /**
   * Returns the identifier of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the signer identifier.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  String getSignerId(int i) throws ParseException;

  /**
   * Returns the signed content held in the signature.
   * 
   * @return the content or null if it is detached.
   * @throws IOException
   *           if the content cannot be read.
   */
  byte[] getContentDigest() throws IOException;

  /**
   * Returns the content a signer signed.
   * 
   * @param i
   *          the signature index.
   * @return the content or null.
   * @throws IOException
   *           if the content cannot be read.
   */
  byte[] getContent(int i) throws IOException;

  /**
   * Returns the signature value of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the signature value.
   * @throws IOException
   *           if the value cannot be read.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  byte[] getEncryptedDigest(int i) throws IOException, ParseException;

  /**
   * Returns whether the signed content is held in the signature.
   * 
   * @return true if the content is present.
   */
  boolean hasContent();

  /**
   * Returns whether a signer signed attributes.
   * 
   * @param i
   *          the signature index.
   * @return true if there are signed attributes.
   */
  boolean hasSignedAttributes(int i);

  /**
   * Returns the time of the signature time stamp of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the time or null.
   * @throws ParseException
   *           if the time stamp cannot be read.
   */
  Date getTimestamp(int i) throws ParseException;

  /**
   * Returns the time stamps over the signature value of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the time stamp tokens or null.
   */
  TimeStampToken[] getCertificates(int i);

  /**
   * Returns the time stamps over the content a signer signed.
   * 
   * @param i
   *          the signature index.
   * @return the time stamp tokens or null.
   */
  TimeStampToken[] getCrls(int i);

  /**
   * Returns the archive time stamps of a signer.
   * 
   * @param i
   *          the signature index.
   * @return the time stamp tokens or null.
   */
  TimeStampToken[] getCounterSignatures(int i);

  /**
   * Tests if the hash index of an archive time stamp still covers the signature.
   * 
   * @param signerIndex
   *          the signature index.
   * @param k
   *          the archive time stamp index.
   * @return true if the hash index matches.
   * @throws ParseException
   *           if the hash index cannot be read.
   */
  boolean validateHashIndex(int signerIndex, int k) throws ParseException;

  /**
   * Computes the hash that an archive time stamp covers.
   * 
   * @param k
   *          the archive time stamp index.
   * @param content
   *          the signed content.
   * @param signerIndex
   *          the signature index.
   * @return the hash.
   * @throws ParseException
   *           if the signature cannot be read.
   */
  byte[] hashWithAlgorithm(int k, byte[] content, int signerIndex) throws ParseException;

  /**
   * Checks the type of the signed content.
   * 
   * @throws ParseException
   *           if the content type is not the expected one.
   */
  void verifyContentType() throws ParseException;

  /**
   * Verifies a signature at a given time.
   * 
   * @param signerIndex
   *          the signature index.
   * @param atTime
   *          the validation time.
   * @param verifier
   *          the certificate chain validator or null.
   * @param detached
   *          true if the content is detached.
   * @param perfectTrustedCA
   *          check if the CA is trusted.
   * @param warnings
   *          the list receiving the messages.
   * @return true if the signature is valid.
   * @throws IOException
   *           if an I/O error occurs.
   * @throws ParseException
   *           if the signature cannot be read.
   * @throws VerificationException
   *           if the signature cannot be verified.
   */
  boolean verifyAtTime(int signerIndex, Date atTime, CertChainValidator verifier,
      boolean detached, boolean perfectTrustedCA, Vector<TypedValue> warnings) throws IOException,
      ParseException, VerificationException;

  /**
   * Returns the X.509 certificates held in the signature.
   * 
   * @param i
   *          the signature index.
   * @return the certificates.
   * @throws ParseException
   *           if the certificates cannot be read.
   */
  X509CertImpl[] getX509Certificates(int i) throws ParseException;

  /**
   * Returns the attribute certificates of a signer's certificate.
   * 
   * @param certificate
   *          the signer's certificate.
   * @param signerIndex
   *          the signature index.
   * @return the attribute certificates.
   * @throws ParseException
   *           if the certificates cannot be read.
   */
  Enumeration<AttributeCertificate> getAttributeCertificates(X509CertImpl certificate,
      int signerIndex) throws ParseException;

  /**
   * Returns the encoding of the signature.
   * 
   * @param signerIndex
   *          the signature index.
   * @return the encoded signature.
   * @throws ParseException
   *           if the signature cannot be encoded.
   * @throws IOException
   *           if an I/O error occurs.
   */
  byte[] getContentBytes(int signerIndex) throws ParseException, IOException;
}
