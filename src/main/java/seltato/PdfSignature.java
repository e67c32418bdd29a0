package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A signature in a PDF file.
 */
public class PdfSignature {

  /** The borrowed document data store. */
  private byte[] document;

  /** Offset of the first signed range. */
  private int rangeOffset1;

  /** Length of the first signed range. */
  private int rangeLength1;

  /** Offset of the second signed range. */
  private int rangeOffset2;

  /** Length of the second signed range. */
  private int rangeLength2;

  /** The signature. */
  private SignedDataParser2 pkcs7;

  /** Cached OCSP responses from the DSS. */
  private OcspResponseCache dssCache = new OcspResponseCache();

  /** All certificates. */
  private X509CertImpl[] certificates;

  /** The signer's signature dictionary. */
  private PdfObjectEntry dictionary;

  /** The encrypted signature as obtained from the signature dictionary. */
  private byte[] contents;

  /** If adbe.x509.rsa_sha1 the certificate. */
  private byte[] certificateBytes;

  /** The document timestamp. */
  private byte[] timestampBytes;

  /** The signing time. */
  private Date signDate;

  /** The filter of this signature. */
  private String subFilter;

  /** The signature number in the signature dictionary. */
  private int signatureNumber;

  /** Set if the signature is certifying. */
  private boolean certified;

  /** The document update number of this signature. */
  private int revision;

  /** The permissions defined by this signature. */
  private int permissions;


  /**
   * Creates an instance.
   * @param document the PDF
   * @param rangeOffset1 the offset of the first signed range
   * @param rangeLength1 the length of the first signed range
   * @param rangeOffset2 the offset of the second signed range
   * @param rangeLength2 the length of the second signed range
   * @param pkcs7 the PKCS7 or CMS signature
   * @param encryptedBytes the binary signature according to the signature dictionary
   * @param certificateBytes the X.509 certificate encoded if adbe.x509.rsa_sha1
   * @param previousCertificates the certificates from earlier revisions (maybe null)
   * @param ocspResponses the available OCSP responses (maybe null)
   * @param signatureIdx the index of the signature in this document
   * @param signingTime the signing time
   * @param filter the filter in the signature dictionary
   * @param dict the dictionary entry
   * @param upd the update number
   * @param certify true if this is a certification signature
   * @param perm the revision's permission bits
   * @throws ParseException if the PDF signature is bad
   */
  public PdfSignature(byte[] document, int rangeOffset1, int rangeLength1, int rangeOffset2, 
    int rangeLength2, SignedDataParser2 pkcs7, byte[] encryptedBytes, byte[] certificateBytes, 
    X509CertImpl[] previousCertificates, OcspResponse2[] ocspResponses, int signatureIdx, 
    Date signingTime, String filter, PdfObjectEntry dict, int upd, boolean certify, int perm) 
    throws ParseException {
    // A null document skips the range checks. The long sums keep int overflow from passing the
    // test, and the combined length must fit in an int because getSignedData allocates one array
    // of that size.
    if (null != document && (!isRangeInside(rangeOffset1, rangeLength1, document.length)
      || !isRangeInside(rangeOffset2, rangeLength2, document.length)
      || (long) rangeLength1 + rangeLength2 > Integer.MAX_VALUE)) {
      throw new ParseException("Signature in signature dictionary with number " + signatureIdx
        + " has a byte range outside of the document.", 0);
    }
    this.document = document;
    this.rangeOffset1 = rangeOffset1;
    this.rangeLength1 = rangeLength1;
    this.rangeOffset2 = rangeOffset2;
    this.rangeLength2 = rangeLength2;
    this.certificateBytes = certificateBytes;
    this.pkcs7 = pkcs7;
    this.signDate = signingTime;
    signatureNumber = signatureIdx;
    contents = encryptedBytes;
    dictionary = dict;
    certified = certify;
    revision = upd;
    permissions = perm;
    
    // A null or empty filter falls back to "adbe.pkcs7.detached", so getSubFilter never returns
    // null.
    if (filter == null || filter.length() < 1) {
      subFilter = "adbe.pkcs7.detached";
    } else {
      subFilter = filter;
    }
    // For a document timestamp the Contents bytes are the timestamp token, which getDigest and
    // verify parse later.
    if (subFilter.equals("ETSI.RFC3161")) {
      this.timestampBytes = contents;
    }
    
    // get all certificates
    X509CertImpl[] pkcs7Certs = pkcs7.getX509Certificates(0);
    int ciCount = pkcs7Certs == null ? 0 : pkcs7Certs.length;
    int pcCount = previousCertificates == null ? 0 : previousCertificates.length;
    // The signature's own certificates come first, followed by those of earlier revisions. The
    // array is empty, never null, when neither is present.
    certificates = new X509CertImpl[ciCount + pcCount];
    if (null != pkcs7Certs) {
      System.arraycopy(pkcs7Certs, 0, certificates, 0, ciCount);
    }
    if (null != previousCertificates) {
      System.arraycopy(previousCertificates, 0, certificates, ciCount, pcCount);
    }
    
    // set OCSP responses to respective certificate
    if (ocspResponses != null) {
      // Only responses holding exactly one single response are matched to a certificate; all
      // others are logged and skipped.
      for (OcspResponse2 ocspResponse : ocspResponses) {
        CertStatus[] certStatuses = ocspResponse.getSingleResponses();
        if (null == certStatuses) {
          Logger.logWarning("Ignoring OCSP response from PDF's Document Security Store since "
            + "there is no cert status in it: " + ocspResponse.toString());
        } else if (certStatuses.length != 1) {
          Logger.logWarning("Ignoring OCSP response from PDF's Document Security Store since "
            + "there are " + certStatuses.length + " cert status in it: " 
            + ocspResponse.toString());
        } else {
          CertStatus certificateStatus = certStatuses[0];
          for (X509CertImpl cert : certificates) {
            CertId certId = certificateStatus.getCertId();
            // A candidate needs both the issuer key hash and the issuer name hash to match, with
            // the name hashed using the CertId's own algorithm.
            if (ArrayUtil.areEqual(certId.getIssuerKeyHash(), cert.getKeyHash())) {
              Digest issuerNameDigest = 
                DigestFactory.getDigest(certId.getHashAlgorithm().getAlgorithm());
              try {
                issuerNameDigest.update(cert.getIssuer().getEncoded());
              } catch (Exception e) {
                Logger.logWarning("Ignoring OCSP response from PDF's Document Security Store due "
                  + "to issuer name error: " + e.getMessage());
              }
              byte[] nameHashBytes = issuerNameDigest.digest();
              if (ArrayUtil.areEqual(nameHashBytes, certId.getIssuerNameHash())) {
                Logger.logFine("Assigned OCSP responses from PDF's DSS to the certificate of " +
                  cert.getSubject().getName());
                dssCache.store(cert.getEncoded(), ocspResponse.getEncoded());
                // Only the first matching certificate receives the response in the cache.
                break;
              } 
            }
          }
        }
      }
    }
  }

  /**
   * Checks whether a byte range lies within a data block.
   * @param offset the range offset
   * @param length the range length
   * @param size the size of the data block
   * @return true if the range is within the data block
   */
  private static boolean isRangeInside(int offset, int length, int size) {
    // The long addition avoids wrap-around. For example, 2000000000 + 500000000 overflows as an
    // int but correctly exceeds any size here.
    return offset >= 0 && length >= 0 && (long) offset + length <= size;
  }

  /**
   * Returns the PDF signature contents (depends on subfilter).
   * @return the PDF contents bytes
   * @throws IOException in case of IO problems
   * @throws ParseException in case of the signature is not readable
   */
  public byte[] getContents() throws IOException, ParseException {
    // This subfilter carries a raw RSA value rather than a PKCS7 container, so there is no
    // encrypted digest to return.
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return pkcs7.getEncryptedDigest(0);
  }

  /**
   * Returns the signed data.
   * @return a byte array with the signed data
   */
  public byte[] getSignedData() {
    // Concatenates the two ranges and drops the gap between them. The constructor's check
    // guarantees the length fits, but it was skipped if document was null.
    byte[] signedData = new byte[rangeLength1 + rangeLength2];
    System.arraycopy(document, rangeOffset1, signedData, 0, rangeLength1);
    System.arraycopy(document, rangeOffset2, signedData, rangeLength1, rangeLength2);
    return signedData;
  }

  /**
   * Returns the signature to be incorporated into the exportable result.
   * @return the signature to be written
   */
  public SignedDataParser2 getPkcs7() {
    return pkcs7;
  }

  /**
   * Returns a decoded entry of the signature dictionary.
   * @param key the dictionary key as in "Filter"
   * @param charset the character set used for decoding
   * @return the decoded dictionary string 
   */
  public String getDictionaryEntry(String key, String charset) {
    // Failures are logged and returned as an error text rather than thrown. A missing key yields
    // null.
    try {
      PdfObject entry = this.dictionary.getDictionary().getEntry(key);
      if (null == entry) {
        return null;
      }
      // Hex strings are tested first so they use their own decode variant.
      if (entry instanceof PdfHexString) {
        return ((PdfHexString) entry).decode(true, charset);
      }
      if (entry instanceof PdfObjectValue) {
        return ((PdfObjectValue) entry).decode(charset);
      }
      return entry.toString();
    } catch (Exception e) {
      Logger.logThrowable(e);
      return "PDF dictionary entry " + key + " error: " + e.getMessage();
    }
  }

  /**
   * Returns true if the signature dictionary has a certain key.
   * @param key the key
   * @return true if the key is defined for the signature dictionary
   */
  public boolean hasDictionaryKey(String key) {
    return this.dictionary.getDictionary().hasKey(key);
  }

  /**
   * Returns the signature's sign date as in the signature dictionary.
   * @return the date according to the signature dictionary
   */
  public Date getSignDate() {
    return this.signDate;
  }
  
  /**
   * Returns the first SignerInfo.
   * @return the SignerInfo
   * @throws ParseException in case of unencrypted signature bytes cannot be obtained
   */
  public SignerInfo getSignatureInfo() throws ParseException {
    return pkcs7.getSignerInfo(0);
  }

  /**
   * Returns the signer's certificate.
   * @return the X.509 certificate with the public key
   * @throws ParseException if the certificate does not match
   */
  public X509CertImpl getSignerCertificate() throws ParseException {
    // The certificate is re-parsed from certificateBytes on every call.
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      try {
        return new X509CertImpl(certificateBytes);
      } catch (IOException e) {
        throw new ParseException("PDF.getSignersCert: " + e, 0);
      }        
    }
    return pkcs7.getCertificate(0);
  }

  /**
   * Returns the digest algorithm name of the first signer.
   * @return the name used by the signer or null if adbe.x509.rsa_sha1
   * @throws ParseException if the signer with index is not present
   */
  public String getDigestAlgorithmName() throws ParseException {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return pkcs7.getDigestAlgorithmName(0); 
  }

  /**
   * Returns the encryption algorithm name of the first signer.
   * @return the name used by the signer or null if adbe.x509.rsa_sha1
   * @throws ParseException if the signer with index is not present
   */
  public String getEncryptionAlgorithmName() throws ParseException {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return pkcs7.getEncryptionAlgorithmName(0); 
  }

  /**
   * Returns the signer's subject names.
   * @return the strings with subject names
   */
  public String[] getSignerSubjectNames() {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      try {
        // Returns null if the stored certificate cannot be parsed.
        return SignedDataParser2.mergeAttributes(new X509CertImpl(certificateBytes), null);
      } catch (Exception e) {
        Logger.logThrowable(e);
        return null;
      }
    }
    return pkcs7.getCertificateAttributes(0);
  }

  /**
   * Returns the signer's id.
   * @return the id of the signer or null if adbe.x509.rsa_sha1
   * @throws ParseException if the signer data cannot be read
   */
  public String getSignerId() throws ParseException {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return pkcs7.getSignerId(0); 
  }

  /**
   * Returns extracted CRLs. 
   * @return the array of extracted CRLs
   */
  public TimeStampToken[] getCrlList() {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return pkcs7.getCertificates(0);
  }

  /**
   * Returns extracted OCSP responses. 
   * @return the array of extracted OCSP responses
   */
  public TimeStampToken[] getOcspList() {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return pkcs7.getCrls(0);
  }

  /**
   * Returns the certificates from signature and DSS.
   * @return the x.509 certificates
   */
  public X509CertImpl[] getCertificateArray() {
    return certificates;
  }

  /**
   * Returns a digest for the hash algorithm used by this signature.
   * @return the digest
   * @throws ParseException if the PDF document signature bytes cannot be accessed or decoded
   */
  public Digest getDigest() throws ParseException {
    try {
      // This subfilter dispatch must stay in step with the branches in verify.
      if (getSubFilter().equals("adbe.pkcs7.detached") 
        || getSubFilter().equals("ETSI.CAdES.detached")) {
        return getSignatureInfo().getDigest();
    
      } else if (getSubFilter().equals("ETSI.RFC3161")) {
        // The digest algorithm is the one named inside the timestamp token, not one taken from a
        // signer info.
        TimeStampResponse2 th = new TimeStampResponse2(new ByteArrayInputStream(timestampBytes));
        return DigestFactory.getDigest(th.getHashAlgorithm().getAlgorithm());

      } else if (getSubFilter().equals("adbe.pkcs7.sha1")) {
        return getSignatureInfo().getDigest();

      } else  if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
        // Recovers the signed DigestInfo as s^e mod n using the certificate's RSA key. The sign
        // argument 1 reads every byte array as unsigned.
        X509CertImpl certificate = new X509CertImpl(certificateBytes);
        Asn1Object octetString;
        try {
          octetString = DerCodec.readObjectFromBytes(contents);
        } catch (Exception e) {
          throw new ParseException("Signature in signature dictionary with number " 
            + signatureNumber + " using subfilter " + getSubFilter()
            + " is not DER encoded: " + e.getMessage(), 0);
        }
        if (!(octetString instanceof AsnOctetString)) {
          throw new ParseException("DER encoded signature in signature dictionary "
            + "with number " + signatureNumber + " using subfilter " + getSubFilter()
            + " is not an octet string but " + octetString.getClass().getName(), 0);
        }
        byte[] digestBytes = ((AsnOctetString) octetString).getContent();
        BigInteger digest = new BigInteger(1, digestBytes);
        BigInteger publicExponent = new BigInteger(1, certificate.getRsaPublicExponent());
        BigInteger modulus = new BigInteger(1, certificate.getRsaModulus());
        // toByteArray gives the minimal big-endian form, so the leading zero byte of the padded
        // block is not present.
        byte[] digestInfoBytes = digest.modPow(publicExponent, modulus).toByteArray();
        DigestData digestInfo = Pkcs1.parseType1Padded(digestInfoBytes, true, null);
        // The digest algorithm is taken from the OID inside the recovered DigestInfo.
        return DigestFactory.getDigest(digestInfo.getOid());
      } else {
        throw new ParseException("Signature in signature dictionary with number " 
          + signatureNumber + " uses unknown subfilter " + getSubFilter() + ".", 0);
      }
    } catch (IOException e) {
      // IO failures are reported to callers only as ParseException.
      Logger.logThrowable(e);
      throw new ParseException("IOException in verify: " + e, 0);
    }
  }

  /**
   * Returns the filter of this signature.
   * @return the subfilter name, by default "adbe.pkcs7.detached"
   */
  public String getSubFilter() {
    return subFilter;
  }

  @Override
  public String toString() {
    if (null != pkcs7) {
      return pkcs7.toString();
    }
    return "PDF signature";
  }

  /**
   * Returns true if this is a certifying signature.
   * @return true if it is a certifying signature
   */
  public boolean isCertified() {
    return certified;
  }

  /**
   * Returns the revision of this signature.
   * @return the number of the revision with this signature
   */
  public int getRevision() {
    return revision;
  }

  /**
   * Returns the timestamp contained in this signature timestamp.
   * @return the timestamp
   * @throws ParseException in case of bad timestamp structure
   */
  public CrlEntry getTimestamp() throws ParseException {
    return pkcs7.getCrl(0);
  }
  
  /**
   * Verifies a signature.
   * @param validationTime the to-be reported validation time
   * @param validator the certificate chain validator
   * @param trustAll the trust flag passed to the certificate checks
   * @param errors Vector to collect the errors
   * @return true if the signature verifies
   * @throws ParseException in case of a signature parsing issue
   * @throws VerificationException in case of cryptographic issues
   */
  public boolean verify(Date validationTime, CertChainValidator validator, boolean trustAll,
    Vector<TypedValue> errors) throws ParseException, VerificationException {
    try {
      // Every branch below checks against the same concatenation of both signed ranges.
      byte[] signedData = getSignedData();
      int signerIdx = 0;
      boolean valid;
      if (getSubFilter().equals("adbe.pkcs7.detached") 
        || getSubFilter().equals("ETSI.CAdES.detached")) {
        valid = pkcs7.verifySignature(signerIdx, signedData,
          (CertificatePathParams) null, (byte[]) null, signDate, validationTime, trustAll, errors);
    
      } else if (getSubFilter().equals("ETSI.RFC3161")) {
        TimeStampResponse2 th = new TimeStampResponse2(new ByteArrayInputStream(timestampBytes));
        Digest d = DigestFactory.getDigest(th.getHashAlgorithm().getAlgorithm());
        d.update(signedData);
        valid = th.verify(null, d.digest(), 
          validationTime, validator, null, null, null, errors, 60L, true, trustAll);

      } else if (getSubFilter().equals("adbe.pkcs7.sha1")) {
        Sha1Digest d = new Sha1Digest();
        d.update(signedData);
        byte[] digest = d.digest();
        // SHA-1 of the signed ranges is compared with the digest embedded in the PKCS7. The &=
        // still runs the signer check when that comparison fails, and both results must be true.
        valid = ArrayUtil.areEqual(digest, pkcs7.getContentDigest());
        valid &= pkcs7.verifyAtTime(signerIdx, validationTime, validator, trustAll, false, errors);
      } else if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
        X509CertImpl certificate = new X509CertImpl(certificateBytes);
        // Replaces the pkcs7 field, so getPkcs7 and the other pkcs7-based getters return this
        // built container after verify has run.
        pkcs7 = new SignedDataParser2(signedData, null); // the RSA signature is over the digest of the signed bytes
        pkcs7.addEntry(certificate, signerIdx);
        pkcs7.addCertificate(certificate);
        Asn1Object octetString;
        try {
          octetString = DerCodec.readObjectFromBytes(contents);
        } catch (Exception e) {
          throw new ParseException("Signature in signature dictionary with number " 
            + signatureNumber + " using subfilter " + getSubFilter()
            + " is not DER encoded: " + e.getMessage(), 0);
        }
        if (!(octetString instanceof AsnOctetString)) {
          throw new ParseException("DER encoded signature in signature dictionary "
            + "with number " + signatureNumber + " using subfilter " + getSubFilter()
            + " is not an octet string but " + octetString.getClass().getName(), 0);
        }
        byte[] digestBytes = ((AsnOctetString) octetString).getContent();
        // getDigest does not use pkcs7 for this subfilter, so calling it after the replacement
        // above is fine.
        Digest hash = getDigest();
        SignerInfo signerInfo = pkcs7.buildSignerInfo(false, null, hash, false, certificate, 
          null, null, null, null);
        pkcs7.applySignature(signerInfo, digestBytes, false);
        valid = pkcs7.verifyAtTime(signerIdx, validationTime, validator, trustAll, false, errors);
      } else {
        throw new ParseException("Signature in signature dictionary with number " 
          + signatureNumber + " uses unknown subfilter " + getSubFilter() + ".", 0);
      }
      return valid;
    } catch (IOException e) {
      Logger.logThrowable(e);
      throw new ParseException("IOException in verify: " + e, 0);
    }
  }

  /**
   * Returns the attribute certificates in the signature bytes.
   * @param signerCert the signer's certificate
   * @return the enumeration of attribute certificates
   * @throws ParseException if PDF signature bytes cannot be access or decoded
   */   
  public Enumeration<AttributeCertificate> getCertificateRevocations(X509CertImpl signerCert) 
    throws ParseException {
    if (getSubFilter().equals("adbe.x509.rsa_sha1")) {
      // Returns an empty enumeration rather than null, so callers can iterate without a null
      // check.
      return new Vector<AttributeCertificate>().elements(); // no attribute certificates
    }
    return pkcs7.getAttributeCertificates(signerCert, 0);
  }

  /**
   * Decrypts bytes during RSA signature verification, preferring the DSS cache.
   * @param bytes the encrypted bytes
   * @param signerIdx the index of the signer with the public key
   * @return the digest info DER bytes or null 
   */
  public byte[] decryptBytes(byte[] bytes, int signerIdx) {
    // A cached DSS result takes precedence; only a cache miss falls through to the pkcs7
    // computation.
    byte[] digestInfoBytes = dssCache.process(bytes);
    if (null != digestInfoBytes) {
      return digestInfoBytes;
    }
    return pkcs7.computeDigest(bytes, signerIdx);
  }

} // End class PdfSignature

// ---------------------------------------------------------------------
