package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

/**
 * A PDF document providing signatures and timestamps.
 */
public class PdfSignatureDocument implements SignatureData {

  /** The document bytes. */
  private byte[] documentBytes;
  
  /** The parsed signatures and timestamps in signing date order. */
  private PdfSignature[] signatures;
  
  /** The reference to the PdfReader. */
  private PdfDocument reader;
  
  /** The current signature index. */
  private int currentIndex;
  
  /** Additional certificates. */
  private LinkedList<Certificate2> extraCertificates = new LinkedList<Certificate2>();

  /** OCSP responses from the document security store. */
  private LinkedList<OcspResponse2> ocspResponses = new LinkedList<OcspResponse2>();

  /** Set if the document was modified. */
  private boolean modified = false;

  /** 
   * Wraps the document byte source.
   * @param bytes the bytes to read from
   * @throws ParseException in case of signature extraction failures
   */
  public PdfSignatureDocument(byte[] bytes) throws ParseException {
    // The stored copy is isolated from later changes to the caller's array, but the reader below
    // is given the caller's array itself.
    this.documentBytes = bytes.clone(); // keep an internal copy
    try {
      reader = new PdfDocument(bytes);
    } catch (ParseException | ErrorCodeException pe) {
      // All parse failures are reported with the same code, -9.
      throw new PdfParseException(pe.getMessage(), -9);
    }
    if (reader.getSignatureCount() < 1) {
      // The reader is released before throwing, because an unsigned document is rejected outright.
      reader.clear();
      reader = null;
      throw new PdfParseException("The PDF document does not contain a signature.", -9);
    }
    signatures = reader.getSignatureRecords();
    // After sorting, every idx parameter in this class refers to signing date order, not to the
    // order in the document.
    Arrays.sort(signatures, new SignatureDateComparator());
    currentIndex = 0;
    // DSS responses are kept here independently of those passed to each PdfSignature.
    OcspResponse2[] dssOcspResponse = reader.getOcspResponses();
    if (null != dssOcspResponse) {
      for (OcspResponse2 ocspResponse : dssOcspResponse) {
        this.ocspResponses.add(ocspResponse);
      }
      Logger.logFine(this.ocspResponses.size() + " OCSP responses from the PDF's current document "
        + "security section (DSS) will be copied to the new DSS if a new version is added to "
        + "this PDF.");
    }
  } // public PdfSignatureDocument(byte[] bytes) throws ParseException {

  @Override
  public boolean verifyAtTime(int i, Date validationTime, CertChainValidator serverTrustChain,
    boolean trustExpired, boolean trustSelfsigned, Vector<TypedValue> errors) throws ParseException,
    VerificationException {
    // trustExpired is passed on as the trust flag; trustSelfsigned is not used here.
    return this.signatures[i].verify(validationTime, serverTrustChain, trustExpired, errors);
  }
  
  @Override
  public Digest getSignerKey(int i) throws ParseException {
    return this.signatures[i].getDigest();
  }

  @Override
  public CrlEntry getCrl(int idx) throws ParseException {
    return this.signatures[idx].getTimestamp();
  }

  @Override
  public TimeStampToken[] getCounterSignatures(int idx) {
    return null;
  }
  
  public SignedDataParser2 getPkcs7At(int idx) {
    return getSignature(idx).getPkcs7();
  }

  @Override
  public X509CertImpl getCertificate(int idx) throws ParseException {
    return this.signatures[idx].getSignerCertificate();
  }

  @Override
  public void addCertificate(X509CertImpl certificate) throws ParseException {}

  @Override
  public void verifyContentType() throws ParseException {}

  @Override
  public Date getSigningTime(int idx) {
    return this.signatures[idx].getSignDate();
  }

  @Override
  public boolean hasContent() {
    return true;
  }

  @Override
  public boolean hasSignedAttributes(int idx) {
    return false;
  }

  @Override
  public Date getTimestamp(int idx) {
    return null;
  }

  @Override
  public int getSignerInfoCount() throws ParseException {
    return this.signatures.length;
  }

  @Override
  public String getSignerIssuer(int idx) {
    // Serves the dictionary's Location entry decoded as ISO-8859-1. The result is null when the
    // entry is absent.
    return getSignature(idx).getDictionaryEntry("Location", "ISO-8859-1");
  }

  @Override
  public String getEncryptionAlgorithmName(int idx) throws ParseException {
    return this.signatures[idx].getEncryptionAlgorithmName();
  }

  @Override
  public String getSignerId(int idx) throws ParseException {
    return this.signatures[idx].getSignerId();
  }

  @Override
  public String getDigestAlgorithmName(int idx) throws ParseException {
    return this.signatures[idx].getDigestAlgorithmName();
  }

  @Override
  public boolean validateHashIndex(int idx, int counterIdx) {
    return false;
  }

  /**
   * Returns the signature with a certain index.
   * @param idx the signature number (first is zero) 
   * @return the signature
   */
  public PdfSignature getSignature(int idx) {
    return this.signatures[idx];
  } // public PdfSignature getSignature(int idx) {

  /**
   * The signer names for a specified number corresponding to the signatures filed names.
   * @param idx the signature number (first is zero)
   * @return the signer names in RDN notation  
   */
  @Override
  public String[] getCertificateAttributes(int idx) {
    return this.signatures[idx].getSignerSubjectNames();
  } //  public String[] getCertificateAttributes(int idx) {

  @Override
  public Enumeration<AttributeCertificate> getAttributeCertificates(X509CertImpl certificate,
    int idx) throws ParseException {
    return this.signatures[idx].getCertificateRevocations(certificate);
  }  // public Enumeration<AttributeCertificate> getAttributeCertificates(X509CertImpl certificate, int idx) {

  @Override
  public TimeStampToken[] getCertificates(int idx) {
    return this.signatures[idx].getCrlList();
  }
  
  @Override
  public TimeStampToken[] getCrls(int idx) {
    return this.signatures[idx].getOcspList();
  }

  @Override
  public X509CertImpl[] getX509Certificates(int idx) throws ParseException {
    return this.signatures[idx].getCertificateArray();
  }

  /**
   * Returns the signed data of the first signature.
   * @return the data with gaps
   * @throws IOException in case of byte reading failures
   * @throws ParseException in case of the signature is incompatible 
   */
  @Override
  public byte[] getContentDigest() throws IOException {
    // Returns the signed ranges of the earliest-dated signature, not a digest value.
    return getContent(0);
  } // public byte[] getSignedData() throws IOException, ParseException {

  @Override
  public byte[] getContent(int idx) {
    return this.signatures[idx].getSignedData();
  } //public byte[] getContent(int idx) {

  @Override
  public byte[] computeDigest(byte[] sigBytes, int idx) {
    // Each PdfSignature is asked for signer 0; idx only selects which signature.
    return this.signatures[idx].decryptBytes(sigBytes, 0);
  } // public byte[] computeDigest(byte[] sigBytes, int idx) {

  @Override
  public byte[] getEncryptedDigest(int idx) throws IOException, ParseException {
    return this.signatures[idx].getContents();
  } // public byte[] getEncryptedDigest(int idx) throws IOException, ParseException {
  
  @Override
  public byte[] getContentBytes(int idx) throws ParseException, IOException {
    // For adbe.x509.rsa_sha1 the encoded container is the one built by verify once verify has run.
    return getPkcs7At(idx).getEncoded();
  }

  @Override
  public byte[] hashWithAlgorithm(int alg, byte[] bytes, int idx) throws ParseException {
    return null;
  } //    public byte[] hashWithAlgorithm(int alg, byte[] bytes, int idx) throws ParseException {
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < signatures.length; i++) {
      // Signatures are joined with no separator.
      sb.append(signatures[i].toString());
    }
    return sb.toString();
  } // public String toString() {

} // End class PdfSignatureDocument

// ---------------------------------------------------------------------
