package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A TIFF document whose pages carry CMS signatures (tag 50571) over their encoding by
 * {@link TiffWriter#encode(TiffImage, int)}. The signature index selects the signed page, in page
 * order; each signature has one signer.
 */
public class CmsDocument implements SignatureData {

  /** The signed pages. */
  private TiffImage[] pages;

  /** The signatures of the signed pages. */
  private TiffSignature[] signatures;

  /**
   * Reads the document and the signatures of its pages.
   * 
   * @param bytes
   *          the TIFF document.
   * @throws ParseException
   *           if the document or a signature cannot be read.
   */
  public CmsDocument(byte[] bytes) throws ParseException {
    TiffReader reader = new TiffReader();
    ArrayList<TiffImage> signedPages = new ArrayList<TiffImage>();
    ArrayList<TiffSignature> found = new ArrayList<TiffSignature>();
    try {
      reader.read(bytes);
      TiffDocument document = reader.getImageData();
      for (int i = 0; i < document.getImageCount(); i++) {
        TiffImage page = document.getImage(i);
        if (null != page.getDirectory().getEntry(50571)) {
          signedPages.add(page);
          found.add(new TiffSignature(page, i));
        }
      }
    } catch (IOException | SecException e) {
      throw new ParseException("The TIFF document cannot be read: " + e.getMessage(), 0);
    }
    pages = signedPages.toArray(new TiffImage[signedPages.size()]);
    signatures = found.toArray(new TiffSignature[found.size()]);
  }

  /**
   * Returns whether a page of the document is signed.
   * 
   * @return true if there is a signature.
   */
  public boolean isSigned() {
    return signatures.length > 0;
  }

  /** Returns the CMS signature of a signed page. */
  private SignedDataParser2 cms(int i) {
    return signatures[i].getSignature();
  }

  @Override
  public void addCertificate(X509CertImpl cert) throws ParseException {
    for (TiffSignature signature : signatures) {
      signature.getSignature().addCertificate(cert);
    }
  }

  @Override
  public byte[] computeDigest(byte[] encodedCertificate, int index) {
    return cms(index).computeDigest(encodedCertificate, 0);
  }

  @Override
  public X509CertImpl getCertificate(int i) throws ParseException {
    return cms(i).getCertificate(0);
  }

  @Override
  public Digest getSignerKey(int i) throws ParseException {
    return cms(i).getSignerKey(0);
  }

  @Override
  public CrlEntry getCrl(int i) throws ParseException {
    return cms(i).getCrl(0);
  }

  @Override
  public int getSignerInfoCount() {
    return signatures.length;
  }

  @Override
  public Date getSigningTime(int i) throws ParseException {
    return signatures[i].getDate();
  }

  @Override
  public String getSignerIssuer(int i) throws ParseException {
    return cms(i).getSignerIssuer(0);
  }

  @Override
  public String getDigestAlgorithmName(int i) throws ParseException {
    return cms(i).getDigestAlgorithmName(0);
  }

  @Override
  public String getEncryptionAlgorithmName(int i) throws ParseException {
    return cms(i).getEncryptionAlgorithmName(0);
  }

  @Override
  public String[] getCertificateAttributes(int i) {
    return cms(i).getCertificateAttributes(0);
  }

  @Override
  public String getSignerId(int i) throws ParseException {
    return cms(i).getSignerId(0);
  }

  /**
   * Returns the signed encoding of the first signed page.
   * 
   * @return the encoded page.
   * @throws IOException
   *           if the page cannot be encoded.
   */
  @Override
  public byte[] getContentDigest() throws IOException {
    return getContent(0);
  }

  /**
   * Returns the signed encoding of a signed page.
   * 
   * @param i
   *          the signature index.
   * @return the encoded page.
   * @throws IOException
   *           if the page cannot be encoded.
   */
  @Override
  public byte[] getContent(int i) throws IOException {
    return TiffWriter.encode(pages[i], pages[i].getDocument().getByteOrder());
  }

  @Override
  public byte[] getEncryptedDigest(int i) throws IOException, ParseException {
    return cms(i).getEncryptedDigest(0);
  }

  /**
   * Returns true: the signed pages are in the document.
   * 
   * @return true.
   */
  @Override
  public boolean hasContent() {
    return true;
  }

  @Override
  public boolean hasSignedAttributes(int i) {
    return cms(i).hasSignedAttributes(0);
  }

  @Override
  public Date getTimestamp(int i) throws ParseException {
    return cms(i).getTimestamp(0);
  }

  @Override
  public TimeStampToken[] getCertificates(int i) {
    return cms(i).getCertificates(0);
  }

  @Override
  public TimeStampToken[] getCrls(int i) {
    return cms(i).getCrls(0);
  }

  @Override
  public TimeStampToken[] getCounterSignatures(int i) {
    return cms(i).getCounterSignatures(0);
  }

  @Override
  public boolean validateHashIndex(int signerIndex, int k) throws ParseException {
    return cms(signerIndex).validateHashIndex(0, k);
  }

  @Override
  public byte[] hashWithAlgorithm(int k, byte[] content, int signerIndex) throws ParseException {
    return cms(signerIndex).hashWithAlgorithm(k, content, 0);
  }

  @Override
  public void verifyContentType() throws ParseException {
    for (TiffSignature signature : signatures) {
      signature.getSignature().verifyContentType();
    }
  }

  /**
   * Verifies the signature of a signed page over the page's encoding.
   * 
   * @param signerIndex
   *          the signature index.
   * @param atTime
   *          the validation time.
   * @param verifier
   *          not used.
   * @param detached
   *          passed on as the verbose flag.
   * @param perfectTrustedCA
   *          not used.
   * @param warnings
   *          the list receiving the messages.
   * @return true if the signature is valid.
   * @throws IOException
   *           if the page cannot be encoded.
   * @throws ParseException
   *           if the signature cannot be read.
   * @throws VerificationException
   *           if the signature cannot be verified.
   */
  @Override
  public boolean verifyAtTime(int signerIndex, Date atTime, CertChainValidator verifier,
      boolean detached, boolean perfectTrustedCA, Vector<TypedValue> warnings)
      throws IOException, ParseException, VerificationException {
    return signatures[signerIndex].verify(atTime, detached, warnings);
  }

  @Override
  public X509CertImpl[] getX509Certificates(int i) throws ParseException {
    return cms(i).getX509Certificates(0);
  }

  @Override
  public Enumeration<AttributeCertificate> getAttributeCertificates(X509CertImpl certificate,
      int signerIndex) throws ParseException {
    return cms(signerIndex).getAttributeCertificates(certificate, 0);
  }

  @Override
  public byte[] getContentBytes(int signerIndex) throws ParseException, IOException {
    return cms(signerIndex).getContentBytes(0);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (TiffSignature signature : signatures) {
      sb.append(signature.toString());
    }
    return sb.toString();
  }
}
