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
public class PdfSignatureDocument implements SignatureSource {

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
    this.documentBytes = bytes.clone(); // keep an internal copy
    try {
      reader = new PdfDocument(bytes);
    } catch (ParseException | ErrorCodeException pe) {
      throw new PdfParseException(pe.getMessage(), -9);
    }
    if (reader.getSignatureCount() < 1) {
      reader.clear();
      reader = null;
      throw new PdfParseException("The PDF document does not contain a signature.", -9);
    }
    signatures = reader.getSignatureRecords();
    Arrays.sort(signatures, new SignatureDateComparator());
    currentIndex = 0;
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
  public boolean verifySignature(int i, Date validationTime, CertChainValidator serverTrustChain,
    boolean trustExpired, boolean trustSelfsigned, Vector<TypedValue> errors) throws ParseException,
    VerificationException {
    return this.signatures[i].verify(validationTime, serverTrustChain, trustExpired, errors);
  }
  
  @Override
  public Digest getSigningDigest(int i) throws ParseException {
    return this.signatures[i].getSigningCertificate();
  }

  @Override
  public CrlEntry getTimestamp(int idx) throws ParseException {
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
  public X509CertImpl getSignerCertificate(int idx) throws ParseException {
    return this.signatures[idx].getSignerCertificate();
  }

  @Override
  public void addCertificate(X509CertImpl certificate) throws ParseException {}

  @Override
  public void finish() throws ParseException {}

  @Override
  public Date getSignDate(int idx) {
    return this.signatures[idx].getSignDate();
  }

  @Override
  public boolean isIncremental() {
    return true;
  }

  @Override
  public boolean isTimestamp(int idx) {
    return false;
  }

  @Override
  public Date getTimestampDate(int idx) {
    return null;
  }

  @Override
  public int getSignatureCount() throws ParseException {
    return this.signatures.length;
  }

  @Override
  public String getDictionaryLocation(int idx) {
    return getSignature(idx).getDictionaryEntry("Location", "ISO-8859-1");
  }

  @Override
  public String getLocation(int idx) throws ParseException {
    return this.signatures[idx].getLocation();
  }

  @Override
  public String getContactInfo(int idx) throws ParseException {
    return this.signatures[idx].getContactInfo();
  }

  @Override
  public String getReason(int idx) throws ParseException {
    return this.signatures[idx].getReason();
  }

  @Override
  public boolean isHashMatch(int idx, int counterIdx) {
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
  public String[] getSignerSubjectNames(int idx) {
    return this.signatures[idx].getSignerSubjectNames();
  } //  public String[] getSignerSubjectNames(int idx) {

  @Override
  public Enumeration<AttributeCertificate> getCertificateRevocations(X509CertImpl certificate,
    int idx) throws ParseException {
    return this.signatures[idx].getCertificateRevocations(certificate);
  }  // public Enumeration<AttributeCertificate> getCertificateRevocations(X509CertImpl certificate, int idx) {

  @Override
  public TimeStampToken[] getCrlList(int idx) {
    return this.signatures[idx].getCrlList();
  }
  
  @Override
  public TimeStampToken[] getOcspList(int idx) {
    return this.signatures[idx].getOcspList();
  }

  @Override
  public X509CertImpl[] getCertificateArray(int idx) throws ParseException {
    return this.signatures[idx].getCertificateArray();
  }

  /**
   * Returns the signed data of the first signature.
   * @return the data with gaps
   * @throws IOException in case of byte reading failures
   * @throws ParseException in case of the signature is incompatible 
   */
  @Override
  public byte[] getSignedData() throws IOException, ParseException {
    return getSignedData(0);
  } // public byte[] getSignedData() throws IOException, ParseException {

  @Override
  public byte[] getSignedData(int idx) {
    return this.signatures[idx].getSignedData();
  } //public byte[] getSignedData(int idx) {

  @Override
  public byte[] decryptBytes(byte[] sigBytes, int idx) {
    return this.signatures[idx].decryptBytes(sigBytes, 0);
  } // public byte[] decryptBytes(byte[] sigBytes, int idx) {

  @Override
  public byte[] getContents(int idx) throws IOException, ParseException {
    return this.signatures[idx].getContents();
  } // public byte[] getContents(int idx) throws IOException, ParseException {
  
  @Override
  public byte[] getPkcs7Encoded(int idx) throws ParseException, IOException {
    return getPkcs7At(idx).getEncoded();
  }

  @Override
  public byte[] hashWithAlgorithm(int idx, byte[] bytes, int alg) throws ParseException {
    return null;
  } //    public byte[] hashWithAlgorithm(int idx, byte[] bytes, int alg) throws ParseException {
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < signatures.length; i++) {
      sb.append(signatures[i].toString());
    }
    return sb.toString();
  } // public String toString() {

} // End class PdfSignatureDocument

// ---------------------------------------------------------------------
