package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Parses and builds a SignedData content info and gives access to its signer information.
 */
public class SignedDataParser2 extends ContentInfo implements SignatureData {

  /** The signed data to get the information from. */
  protected SignedData signedData = null;

  /**
   * Create a new Signed Data with given data and oid.
   * 
   * @param data
   *          the data; optional, may be null for signatures with separate data file.
   * @param contentType
   *          the contentType id.
   * @throws ParseException
   *           if the signed data cannot be parsed.
   * @throws IOException
   *           if an io error occurs.
   */
  public SignedDataParser2(final byte[] data, ObjectIdentifier contentType) throws ParseException,
      IOException {
    super(new ObjectIdentifier(ObjectIdentifier.SIGNED_DATA), null);
    if (null == contentType) {
      // Without an explicit type, the encapsulated content is marked as plain data, which is what
      // verifyContentType accepts.
      contentType = new ObjectIdentifier(ObjectIdentifier.DATA);
    }
    // Null data leaves the encapsulated content absent, as for signatures with a separate data
    // file; hasContent then returns false.
    ContentInfo ci = new ContentInfo(contentType, data != null ? new AsnOctetString(data) : null);
    AlgorithmIdentifierSequence digestAlgorithms = new AlgorithmIdentifierSequence();
    // This local variable shadows the field. The field is assigned only by parseSignedData, which
    // decodes the structure just added to the sequence.
    SignedData signedData = new SignedData(digestAlgorithms, ci);
    sequence.addElement(new Asn1Tagged(signedData, 0, false));
    // This re-reads the sequence, checks the SIGNED_DATA type set in the super call, and fills the
    // field.
    parseSignedData();
  }

  /**
   * Creates a new SignedDataParser Object, initialized from an InputStream
   * 
   * @param in
   *          the input stream containing an encoded SignedData
   * @exception IOException
   *              if an I/O error occurs while reading the signed data
   * @exception ParseException
   *              if the data are not DER encoded SignedData
   */
  public SignedDataParser2(final InputStream in) throws IOException, ParseException {
    // The stream must hold a complete ContentInfo; parseSignedData rejects any type other than
    // signed data.
    super(in);
    parseSignedData();
  }

  /**
   * Creates a new SignedDataParser Object, initialized from an byte[]
   * 
   * @param value
   *          the byte array containing an encoded SignedData
   * @exception IOException
   *              if an I/O error occurs while reading the signed data
   * @exception ParseException
   *              if the data are not DER encoded SignedData
   */
  public SignedDataParser2(final byte[] value) throws IOException, ParseException {
    this(new ByteArrayInputStream(value));
  }

  /**
   * Add a Entry with given certificate.
   * 
   * @param cert
   *          the certificate.
   * @param encryptionAlgorithm
   *          not used.
   * @throws ParseException
   *           if the entry cannot be added.
   */
  public void addEntry(final Certificate2 cert, final int encryptionAlgorithm)
      throws ParseException {
    // A null certificate is ignored without error, and encryptionAlgorithm has no effect.
    if (null != cert) {
      signedData.addCertificate(cert);
    }
  }

  /**
   * Put a certificate into the list of certificates.
   * 
   * @param cert
   *          X509Certificate of the certifcate to add.
   * @exception ParseException
   *              if the certificate cannot be added.
   */
  @Override
  public void addCertificate(final X509CertImpl cert) throws ParseException {
    signedData.putCertificate(cert);
  }

  /**
   * Returns the OCSP response held for an encoded certificate.
   * 
   * @param encodedCertificate
   *          the certificate encoding.
   * @param index
   *          not used.
   * @return the encoded OCSP response or null.
   */
  @Override
  public byte[] computeDigest(final byte[] encodedCertificate, final int index)
  {
    // This returns the OCSP response stored for that certificate encoding, not a computed digest;
    // index is ignored.
    return signedData.getOcspResponse(encodedCertificate);
  }

  /**
   * Get the indexed certificate.
   * 
   * @param i
   *          the number of the signature.
   * @return the asked certificate.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public X509CertImpl getCertificate(final int i) throws ParseException {
    return signedData.getSignerCertificate(i);
  }

  /**
   * Get the indexed signer key.
   * 
   * @param i
   *          the number of the signature.
   * @return the asked key.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public Digest getSignerKey(final int i) throws ParseException {
    return getSignerInfo(i).getDigest();
  }

  /**
   * Returns the crl entry of the given signer.
   * 
   * @param i
   *          the number of the signature.
   * @return the crl.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public CrlEntry getCrl(final int i) throws ParseException {
    return signedData.getSignatureExpiration(i);
  }

  /**
   * Get the Signer information.
   * 
   * @param i
   *          the number of the signature.
   * @return the signer information.
   * @throws ParseException
   *           if an error occurs.
   */
  public SignerInfo getSignerInfo(final int i) throws ParseException {
    return signedData.getSignerInfo(i);
  }

  /**
   * Get the number of signer info.
   * 
   * @return the number of signerInfo.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public int getSignerInfoCount() throws ParseException {
    return signedData.getSignerInfoCount();
  }

  /**
   * Returns the message digest a signer signed.
   * 
   * @param i
   *          the number of the signature.
   * @return the message digest or null.
   */
  public byte[] getMessageDigest(final int i) {
    return signedData.getSignerInfo(i).getMessageDigest();
  }

  /**
   * Returns the content type a signer signed.
   * 
   * @param i
   *          the number of the signature.
   * @return the object identifier of the content type or null.
   */
  public String getContentType(final int i) {
    final ObjectIdentifier contentType = signedData.getSignerInfo(i).getContentType();
    // The result is null when the signer info yields no content type.
    return null == contentType ? null : contentType.toString();
  }

  /**
   * Returns the signing time.
   * 
   * @param i
   *          the number of the signature.
   * @return the signing time.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public Date getSigningTime(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getSigningTime();
  }

  /**
   * Returns the signer issuer name.
   * 
   * @param i
   *          the number of the signature.
   * @return the signer issuer.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public String getSignerIssuer(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getIssuerName();
  }

  /**
   * Get the digest algorithm for given signer index.
   * 
   * @param i
   *          the number of the signature.
   * @return the digest algorithm as string object.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public String getDigestAlgorithmName(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getDigestAlgorithmName();
  }

  /**
   * Get the encryption algorithm for given signer index.
   * 
   * @param i
   *          the number of the signature.
   * @return the encryption algorithm as string object.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public String getEncryptionAlgorithmName(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getEncryptionAlgorithmName();
  }

  /**
   * Returns the signer signature Value.
   * 
   * @param i
   *          the number of the signature.
   * @return the signature.
   * @throws ParseException
   *           if an error occurs.
   */
  public byte[] getSignature(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getEncryptedDigest();
  }

  /**
   * Returns a String Array of x509 Attribute Certificate in a printable format.
   * 
   * @param i
   *          the number of the signature.
   * @return the Attributelist a string array.
   */
  @Override
  public String[] getCertificateAttributes(final int i) {
    try {
      final X509CertImpl certificate = getCertificate(i);
      final Enumeration<AttributeCertificate> attrCerts = getAttributeCertificates(certificate, i);
      return SignedDataParser2.mergeAttributes(certificate, attrCerts);
    } catch (Exception ex) {
      // Any failure, including an index out of range, is logged and reported as null instead of
      // being thrown.
      Logger.logThrowable(ex);
    }
    return null;
  }

  /**
   * Merge the attribute Certificates and the certificate.
   * 
   * @param certificate
   *          the certificate.
   * @param attrCerts
   *          the attribute certificates.
   * @return the accumulated attribute string array.
   */
  public static String[] mergeAttributes(final X509CertImpl certificate,
      final Enumeration<AttributeCertificate> attrCerts) {
    // .. get the extension restrictions.
    String[] certificateAttributes = SignedDataParser2.extractAttributes(certificate);
    if (null != attrCerts) {
      while (attrCerts.hasMoreElements()) {
        final AttributeCertificate attr = attrCerts.nextElement();
        final String[] addAttributes = SignedDataParser2.extractAttributes(attr);
        if (null != addAttributes) {
          // Certificate attributes come first, followed by those of each attribute certificate in
          // enumeration order. The result stays null only if every source gave null.
          if (null == certificateAttributes) {
            certificateAttributes = addAttributes;
          } else {
            certificateAttributes = ArrayUtil.concat(certificateAttributes, addAttributes);
          }
        }
      }
    }
    // .. all attributes.
    return certificateAttributes;
  }

  /**
   * Returns the Attributes of a certificate to String Array
   * 
   * @param certificate
   *          the certificate to get the attributes from.
   * @return the atributes as string Array.
   */
  public static String[] extractAttributes(final Certificate2 certificate) {
    // .. predefine the boolean value.
    boolean hasConstraints = false;
    // ... not more than the certificate constraints.
    final Vector resultSet = new Vector();
    try {
      // ... get the constraints
      Extension[] extensions = certificate.getExtensions(new ObjectIdentifier(
          ObjectIdentifier.BASIC_CONSTRAINTS));
      if (null != extensions) {
        for (int i = 0; i < extensions.length; i++) {
          // If any basic constraints extension marks a CA, the result is non-null even when
          // nothing is collected; an empty array is then returned.
          hasConstraints = hasConstraints | ((BasicConstraints) extensions[i]).isCa();
        }
      }

      // get the policy constraints
      extensions = certificate.getExtensions(new ObjectIdentifier(
          ObjectIdentifier.CERTIFICATE_POLICIES));
      if (null != extensions) {
        for (int i = 0; i < extensions.length; i++) {
          resultSet.add(extensions[i].toString());
        }
      }
      extensions = certificate.getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_ALT_NAME));
      if (null != extensions) {
        for (int i = 0; i < extensions.length; i++) {
          resultSet.add(extensions[i].toString());
        }
      }
      // ..get the monetary amount limit
      extensions = certificate.getExtensions(new ObjectIdentifier(ObjectIdentifier.QC_STATEMENTS));
      if (null != extensions) {
        for (int i = 0; i < extensions.length; i++) {
          // Only statements carrying a limit add a string. The cast assumes that the QC statements
          // OID always yields QcStatements.
          final MonetaryAmount amount = ((QcStatements) extensions[i]).getLimitStatement();
          if (null != amount) {
            resultSet.add(amount.toString());
          }
        }
      }
      // ... get the extended KeyUsage
      extensions = certificate.getExtensions(new ObjectIdentifier(ObjectIdentifier.EXTENDED_KEY_USAGE));
      if (null != extensions) {
        for (int i = 0; i < extensions.length; i++) {
          resultSet.add(extensions[i].toString());
        }
      }
    } catch (Exception ex) {
      // Any failure is logged, and the strings collected up to that point are still used.
      Logger.logThrowable(ex);
    }
    if (!resultSet.isEmpty()) {
      hasConstraints = true;
    }
    // Null means the certificate has neither a CA flag nor any collected extension text.
    if (!hasConstraints) {
      return null;
    }
    return (String[]) resultSet.toArray(new String[resultSet.size()]);
  }

  /**
   * Returns the signer id from the signer.
   * 
   * @param i
   *          the number of the signature.
   * @return the signature id.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public String getSignerId(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getSignerId();
  }

  /**
   * Returns the octets of the encapsulated content.
   * 
   * @return the content octets.
   * @throws IOException
   *           if an error occurs.
   */
  @Override
  public byte[] getContentDigest() throws IOException {
    return signedData.getContentInfo().getContentBytes();
  }

  /**
   * Returns the content. This might be the content as byte array or the digest.
   * 
   * @param i
   *          the number of the signature.
   * @return the message digest to verify or the content.
   * @throws IOException
   *           if an error occurs.
   */
  @Override
  public byte[] getContent(final int i) throws IOException {
    // The same bytes are returned for every signer index.
    return getContentDigest();
  }

  /**
   * Returns the encrypted content (also known as signature).
   * 
   * @param i
   *          the number of the signature.
   * @return encrypted content (signature).
   * @throws IOException
   *           if an io error occurs.
   * @throws ParseException
   *           if an parse error occurs.
   */
  @Override
  public byte[] getEncryptedDigest(final int i) throws IOException, ParseException {
    return signedData.getSignerInfo(i).getEncryptedDigest();
  }

  /**
   * Returns whether the content is present.
   * 
   * @return boolean true if content exists, false otherwise.
   */
  @Override
  public boolean hasContent() {
    // ..true if the content is present.
    return null != signedData.getContentInfo().getContent();
  }

  /**
   * Check if Signed Attributes are set in signature structure.
   * 
   * @param i
   *          the number of the signature.
   * @return boolean true if there are signed attributes.
   */
  @Override
  public boolean hasSignedAttributes(final int i)

  {
    return signedData.getSignerInfo(i).hasSignedAttributes();
  }

  /**
   * Returns the signers timestamp.
   * 
   * @param i
   *          the number of the signature.
   * @return the singingTime.
   * @throws ParseException
   *           if the signed attributes cannot be parsed.
   */
  @Override
  public Date getTimestamp(final int i) throws ParseException {
    return signedData.getSignerInfo(i).getTimestamp();
  }

  /**
   * Returns the time stamp tokens of the signer.
   * 
   * @param i
   *          the number of the signature.
   * @return the time stamp tokens.
   */
  @Override
  public TimeStampToken[] getCertificates(final int i) {
    // This returns the signer's time stamp tokens, not certificates.
    return signedData.getSignerInfo(i).getTimeStamps();
  }

  /**
   * Returns the CounterSignature Atributes time stamp token array.
   * 
   * @param i
   *          the number of the signature.
   * @return the stime stamped CRLs.
   */
  @Override
  public TimeStampToken[] getCrls(final int i) {
    // This returns the counter signatures as time stamp tokens, not CRLs.
    return signedData.getSignerInfo(i).getCounterSignatures();
  }

  /**
   * Returns the archive time stamp array.
   * 
   * @param i
   *          the number of the signature.
   * @return the ATSArchiveTimestampV3 Arraylist.
   */
  private final ArchiveTimeStampV3[] getArchiveTimeStampArray(final int i) {
    return signedData.getSignerInfo(i).getArchiveTimeStamps();
  }

  /**
   * Returns the time stamp tokens of the archive time stamps of the signer with the given index.
   * 
   * @param i
   *          the number of the signature.
   * @return the array of time stamp tokens or null if there are no archive time stamps
   */
  @Override
  public TimeStampToken[] getCounterSignatures(final int i) {
    final ArchiveTimeStampV3[] archiveStamps = getArchiveTimeStampArray(i);
    // The result is null when the signer has no archive time stamps. Otherwise there is one token
    // per stamp in the same order, so position k matches k in validateHashIndex.
    if (null == archiveStamps) {
      return null;
    }
    final TimeStampToken[] timeStampTokens = new TimeStampToken[archiveStamps.length];
    for (int k = 0; k < archiveStamps.length; k++) {
      timeStampTokens[k] = archiveStamps[k].getTimeStamp();
    }
    return timeStampTokens;
  }

  /**
   * Validate the ATSHashIndexV3 of an archive time stamp.
   * 
   * @param signerIndex
   *          the number of the signature.
   * @param k
   *          the hash index number.
   * @return true if the atsHasIndex matches.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public boolean validateHashIndex(final int signerIndex, final int k) throws ParseException {
    final SignerInfo signerInfo = signedData.getSignerInfo(signerIndex);
    final HashIndexEntry atsHashIndexEntry = signerInfo.getHashIndexEntry(k);
    // A missing hash index entry is reported as a parse error rather than as a false result.
    if (null == atsHashIndexEntry) {
      throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
    }
    // k must index an existing archive time stamp of this signer; the array is used here without a
    // null or bounds check.
    final ArchiveTimeStampV3 atsTimestamp = getArchiveTimeStampArray(signerIndex)[k];

    // Get the digest algorithm
    final Digest digester = atsHashIndexEntry.getDigestAlgorithm().createDigest();

    // 1. Check the unsigned attributes
    final byte[][] unsignedAttributeHashes = atsHashIndexEntry.getUnsignedHashes();
    // Feed them all into a hash set for duplicate removal
    final HashSet unsignedAttributeHashSet = new HashSet();
    // ByteArrayKey wraps each hash so the set compares contents; a raw byte[] in a HashSet would
    // only match the same array instance. Identical hashes listed twice collapse into one entry,
    // and one matching value then satisfies both.
    for (byte[] unsignedAttributeHash : unsignedAttributeHashes) {
      unsignedAttributeHashSet.add(new ByteArrayKey(unsignedAttributeHash));
    }
    // The unsigned attribute whose index equals getTag() of this archive time stamp is skipped, so
    // that attribute is never compared against the hash index.
    final int skipUnsignedAttribute = atsTimestamp.getTag();
    SignedAttributes unsignedAttributes = signerInfo.getUnsignedAttributes();
    if (null != unsignedAttributes) {
      for (int count = unsignedAttributes.size(), j = 0; j < count; j++) {
        if (j != skipUnsignedAttribute) {
          final Asn1Wrapper attribute = unsignedAttributes.get(j);
          final byte attributeValues[][];
          // In multi-value mode every value of the attribute is hashed on its own; otherwise the
          // whole attribute encoding is hashed once. For example, an attribute with three values
          // gives three lookups in multi-value mode and one otherwise.
          if (atsHashIndexEntry.isMultiValue()) {
            attributeValues = attribute.getEncodedValuePairs();
          } else {
            attributeValues = new byte[1][];
            attributeValues[0] = attribute.getEncoded();
          }
          for (final byte[] attributeValue : attributeValues) {
            // One digester serves every item, so it must be reset before each update or earlier
            // input would be mixed into this hash.
            digester.reset();
            digester.update(attributeValue);
            final byte[] hash = digester.digest();
            // Each matched hash is removed from the set, so whatever remains afterwards is a hash
            // the index lists with no matching value in the signed data. A value that is present
            // but not listed only logs a warning and does not fail the check.
            if (unsignedAttributeHashSet.remove(new ByteArrayKey(hash))) {
              Logger.logFine("ATSHashIndexV3 protects a certain value of a certain unsigned attribute.");
            } else {
              Logger.logWarning("ATSHashIndexV3 does not protect a certain value of the unsigned attribute "
                                                           + attribute);
            }
          }
        }
      }
    }
    if (!unsignedAttributeHashSet.isEmpty()) {
      // .. entry not found
      for (Iterator<ByteArrayKey> i = unsignedAttributeHashSet.iterator(); i.hasNext();) {
        final ByteArrayKey key = i.next();
        Logger.logError("ATSHashIndexV3 contains the unsigned attribute value hash "
                + Hex.toHexString(key.getBytes())
                + " for which the unsigned attribute value is missing in the SignedData.");
      }
      // Returning false here leaves the revocation and certificate hashes unchecked. The errors
      // logged above name every missing value of this category only.
      return false;
    }

    // 2. Check the revocation values.
    final byte[][] atsHashIndexRevocationHashes = atsHashIndexEntry.getRevocationHashes();
    // Feed them all into a hashset for duplicate removal
    final HashSet revocationHashSet = new HashSet();
    for (byte[] atsHashIndexRevocationHash2 : atsHashIndexRevocationHashes) {
      revocationHashSet.add(new ByteArrayKey(atsHashIndexRevocationHash2));
    }
    final Asn1Object[] crls = signedData.getCrls();
    if (null != crls) {
      for (Asn1Object crl : crls) {
        // Compute the hash of the CRL
        digester.reset();
        // Each CRL is hashed over its full encoding, so only a byte-identical encoding matches an
        // entry of the index.
        digester.update(crl.getEncoded());
        final byte[] hash = digester.digest();
        if (revocationHashSet.remove(new ByteArrayKey(hash))) {
          Logger.logFine("ATSHashIndexV3 protects a piece of revocation information.");
        } else {
          Logger.logWarning("ATSHashIndexV3 does not protect the revocation information "
                                                       + crl);
        }
      }
    }
    if (!revocationHashSet.isEmpty()) {
      // .. entries still missing for revocation.
      for (Iterator<ByteArrayKey> i = revocationHashSet.iterator(); i.hasNext();) {
        final ByteArrayKey key = i.next();
        Logger.logError("ATSHashIndexV3 contains the revocation info hash "
                + Hex.toHexString(key.getBytes())
                + " for which the CRL or OCSP response is missing in the SignedData.");
      }
      return false;
    }

    // 3. Check the certificate hashes
    final byte atsHashIndexCertificateHashes[][] = atsHashIndexEntry.getCertificateHashes();
    final HashSet certificateHashSet = new HashSet();
    for (byte[] atsHashIndexCertificateHash : atsHashIndexCertificateHashes) {
      certificateHashSet.add(new ByteArrayKey(atsHashIndexCertificateHash));
    }
    final CertificateSet certs = signedData.getCertificates();
    if (null != certs) {
      for (int count = certs.size(), j = 0; j < count; j++) {
        digester.reset();
        final Certificate2 cert = certs.getCertificate(j);
        // Certificates are matched by the hash of their complete encoding, so the same certificate
        // in another encoding does not match.
        digester.update(cert.getEncoded());
        final byte[] hash = digester.digest();
        if (certificateHashSet.remove(new ByteArrayKey(hash))) {
          Logger.logFine("ATSHashIndexV3 protects the certificate issued by "
                  + cert.getIssuer().getName()
                  + " with SN="
                  + cert.getSerialNumber());
        } else {
          Logger.logWarning("ATSHashIndexV3 does not protect the certificate issued by "
                  + cert.getIssuer().getName()
                  + " with SN="
                  + cert.getSerialNumber());
        }
      }
    }
    if (!certificateHashSet.isEmpty()) {
      // .. entries still found which are not protected yet
      for (Iterator<ByteArrayKey> i = certificateHashSet.iterator(); i.hasNext();) {
        final ByteArrayKey key = i.next();
        Logger.logError("ATSHashIndexV3 contains the certificate hash "
                + Hex.toHexString(key.getBytes())
                + " for which the certificate is missing in the SignedData.");
      }
      return false;
    }

    // Every field in the ATSHashIndexV3 has been verified positively
    return true;
  }

  /**
   * Hash the content with the given algorithm.
   * 
   * @param algorithm
   *          the hash algorithm.
   * @param content
   *          the content to hash.
   * @param signerIndex
   *          the number of the signature.
   * @return the computed hash.
   * @throws ParseException
   *           if an error occurs.
   */
  @Override
  public byte[] hashWithAlgorithm(final int algorithm, final byte[] content, final int signerIndex)
      throws ParseException {
    // The hash is bound to the content type of the encapsulated content, not to a content type
    // from the signer's attributes.
    final ObjectIdentifier eContentType = signedData.getContentInfo().getContentType();
    return signedData.getSignerInfo(signerIndex).computeHash(algorithm, eContentType, content);
  }

  /**
   * Verify the content type.
   * 
   * @throws ParseException
   *           if the content type is not data.
   */
  @Override
  public void verifyContentType() throws ParseException {
    checkOid(ObjectIdentifier.DATA);
  }

  /**
   * Check if the content Oid is correctly set.
   * 
   * @param expectedContentOid
   *          the Object Identifier of the expected content.
   * @throws ParseException
   *           if the content oid does not match the expected one.
   */
  protected void checkOid(final byte[] expectedContentOid) throws ParseException {
    final ObjectIdentifier eContentType = signedData.getContentInfo().getContentType();
    if (!eContentType.matches(expectedContentOid)) {
      throw new ParseException(Messages.getMessage(90000112)
                                                   + eContentType, 0);
    }
  }

  // HELPER METHODS FOR CREATING A SignerInfo OBJECT

  /**
   * Generate the {@link SignerInfo} from given parameters.
   * 
   * @param withSignedAttributes
   *          true to create the signed attributes.
   * @param messageDigest
   *          the message digest; must be null if the content is present.
   * @param messageDigester
   *          the digest to use.
   * @param usePss
   *          whether to use the RSASSA-PSS signature algorithm.
   * @param signerCertificate
   *          the signer certificate.
   * @param signingTime
   *          the signers signingTime or set null if you dont want to set this.
   * @param attributeCerts
   *          an array of attribute certificates.
   * @param productName
   *          the first value of the signature creator product attribute.
   * @param productVersion
   *          the second value of the signature creator product attribute.
   * @return the Signer info of the Signature.
   * @throws IOException
   *           if an io error occurs.
   * @throws ParseException
   *           if the signed data cannot be Parsed.
   */
  public SignerInfo buildSignerInfo(final boolean withSignedAttributes,
      final byte[] messageDigest, final Digest messageDigester, final boolean usePss,
      final X509CertImpl signerCertificate, final Date signingTime,
      final AttributeCertificate[] attributeCerts, final String productName,
      final String productVersion) throws IOException, ParseException {
    return buildSignerInfoWithAttributes(withSignedAttributes,
        messageDigest,
        messageDigester,
        usePss,
        signerCertificate,
        true,
        signingTime,
        attributeCerts,
        (String) null,
        false,
        null,
        productName,
        productVersion);
  }

  /**
   * Build a SignerInfo with the given data.
   * 
   * @param withSignedAttributes
   *          true to create the signed attributes.
   * @param messageDigest
   *          the message digest; must be null if the content is present.
   * @param messageDigester
   *          the digest to use.
   * @param usePss
   *          whether to use the RSASSA-PSS signature algorithm.
   * @param signerCertificate
   *          the signer certificate.
   * @param addCertificate
   *          whether to add the signer certificate to the signed data.
   * @param signingTime
   *          the signers signingTime or set null if you dont want to set this.
   * @param attributeCerts
   *          an array of attribute certificates.
   * @param friendlyName
   *          the friendly name attribute value or null.
   * @param signaturePolicyIdentifier
   *          whether to add the signature policy attribute.
   * @param originalCertificate
   *          the certificate referenced by the signing certificate attribute or null.
   * @param productName
   *          the first value of the signature creator product attribute.
   * @param productVersion
   *          the second value of the signature creator product attribute.
   * @return the Signer info of the Signature.
   * @throws IOException
   *           if an io error occurs.
   * @throws ParseException
   *           if the signed data cannot be Parsed.
   */
  public SignerInfo buildSignerInfoWithAttributes(final boolean withSignedAttributes,
      byte[] messageDigest, final Digest messageDigester, final boolean usePss,
      final X509CertImpl signerCertificate, final boolean addCertificate, final Date signingTime,
      final AttributeCertificate[] attributeCerts, final String friendlyName,
      final boolean signaturePolicyIdentifier, final X509CertImpl originalCertificate,
      final String productName, final String productVersion) throws IOException,
      ParseException {
    // .. the signer certificate is required
    if (null == signerCertificate) {
      // The signer certificate supplies the issuer and serial number of the signer id and decides
      // the signature algorithm, so nothing is built without it.
      throw new IOException("Subject missing.");
    }

    // .. reset
    byte[] toBeSigned = null;
    // .. the content octets, if present.
    byte[] contentDigest = getContentDigest();

    // .. in case the digest is already set.
    if (messageDigest != null) {
      if (contentDigest != null) {
        // A supplied digest and present content exclude each other. The digest is computed from
        // the content only when none is supplied.
        throw new ParseException("Do not set messageHash if digested data are set.", 0);
      }
    } else {
      messageDigest = SignedData.hashContent(messageDigester, contentDigest,
          (CertificatePathParams) null);
    }

    if (addCertificate) {
      signedData.addCertificate(signerCertificate);
    }

    // .. add a signer Identifier for the save.
    CertKey signerId = new CertKey(signerCertificate.getIssuer(),
        signerCertificate.getSerialNumber());

    // .. register the digest algorithm.
    AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(
        messageDigester.getOid(),
        new Asn1Null());
    // This list belongs to the signed data, so an added algorithm becomes part of the encoding
    // written by applySignature.
    AlgorithmIdentifierSequence DigestAlgorithms = signedData.getDigestAlgorithms();
    boolean known = false;
    // Checking the list first keeps a second signer with the same digest algorithm from adding a
    // duplicate entry.
    for (int k = 0; k < DigestAlgorithms.getAlgorithmCount(); k++) {
      AlgorithmIdentifier alg = DigestAlgorithms.getAlgorithm(k);
      if (alg.equals(digestAlgorithm)) {
        known = true;
        break;
      }
    }
    if (!known) {
      DigestAlgorithms.addAlgorithm(digestAlgorithm);
    }

    // .. prepare the signed attributes
    SignedAttributes authenticatedAttributes = null;
    AlgorithmIdentifier signatureAlgorithm = null;
    // .. create signedAttribute Structure.
    if (withSignedAttributes) {
      authenticatedAttributes = new SignedAttributes();
      AsnSequence asn = new AsnSequence(false);
      // The content-type attribute is always DATA here, whatever type the encapsulated content
      // carries.
      asn.addElement(new ObjectIdentifier(ObjectIdentifier.DATA));
      authenticatedAttributes.add(new Asn1Wrapper(new ObjectIdentifier(
          ObjectIdentifier.CONTENT_TYPE), asn));
      // .. add the messageDigest.
      AsnSequence asnMessageDigest = new AsnSequence(false);
      asnMessageDigest.addElement(new AsnOctetString(messageDigest));
      authenticatedAttributes.add(new Asn1Wrapper(new ObjectIdentifier(
          ObjectIdentifier.MESSAGE_DIGEST), asnMessageDigest));
      if (null != signingTime) {
        AsnSequence asnSigningTime = new AsnSequence(false);
        asnSigningTime.addElement(new AsnTime(signingTime, false));
        authenticatedAttributes.add(new Asn1Wrapper(new ObjectIdentifier(
            ObjectIdentifier.SIGNING_TIME), asnSigningTime));
      }
      // .. add certificates.
      authenticatedAttributes.add(new CertificateSequence(
          new Certificate2[] { signerCertificate }));
      // An empty attribute certificate array adds no attribute, the same as null.
      if ((null != attributeCerts) && (attributeCerts.length > 0)) {
        authenticatedAttributes.add(new CertificateArray(attributeCerts));
      }

      // .. add the digital signature signature policy.
      if (signaturePolicyIdentifier) {
        AsnSequence policyAsn = new AsnSequence(false);

        // .. of type policy info.
        AsnSequence PolicyInfo = new AsnSequence(true);
        policyAsn.addElement(PolicyInfo);

        AsnSequence policyQualifiers = new AsnSequence(true);
        policyQualifiers.addElement(new ObjectIdentifier(ObjectIdentifier.CLAIMED_ROLE));
        PolicyInfo.addElement(policyQualifiers);

        AsnSequence policyQualifiers2 = new AsnSequence(true);
        policyQualifiers2.addElement(new ObjectIdentifier(ObjectIdentifier.SIGNER_ROLE));
        PolicyInfo.addElement(policyQualifiers2);

        authenticatedAttributes.add(new Asn1Wrapper(new ObjectIdentifier(
            ObjectIdentifier.SIGNATURE_POLICY), policyAsn));
      }

      // .. add the original certificate.
      if (null != originalCertificate) {
        AsnSequence certHash = new AsnSequence(false);
        CertKey certkey = new CertKey(originalCertificate.getIssuer(),
            originalCertificate.getSerialNumber());
        certHash.addElement(new Asn1Tagged(certkey, 0, true));
        authenticatedAttributes.add(new Asn1Wrapper(new ObjectIdentifier(
            ObjectIdentifier.SIGNING_CERTIFICATE), certHash));
        // The referenced certificate is added to the certificate set even when addCertificate is
        // false.
        signedData.addCertificate(originalCertificate);
      }

      // .. add a friendly name if set.
      if (null != friendlyName) {
        AsnSequence signerName = new AsnSequence(false);
        signerName.addElement(new BmpString(friendlyName));
        authenticatedAttributes.add(new Asn1Wrapper(
            new ObjectIdentifier(ObjectIdentifier.FRIENDLY_NAME), signerName));
      }
      // The product attribute is added only when both name and version are set; either one alone
      // is dropped.
      if (null != productName && null != productVersion) {
        authenticatedAttributes.add(new SignatureCreatorProduct(productName,
            productVersion));
      }

      // ..the content over which the signature has to be created.
      toBeSigned = authenticatedAttributes.getEncoded();
    } else {
      // ..the content over which the signature has to be created.
      toBeSigned = contentDigest;
    }
    // toBeSigned is the encoding of the signed attributes when they are built; otherwise it is the
    // content octets themselves.
    byte[] signatureAlgorithmOid = null;

    // .. verify if the signer certificate has an ec public key
    if (signerCertificate.getEcPublicKey() != null) {
      // An EC public key takes precedence over the digester type. The ECDSA identifier comes from
      // the digester, so the hash and the signature algorithm stay paired.
      signatureAlgorithmOid = messageDigester.getEcdsaAlgorithmId().encode();
    }
    // .. SHA-1 digester
    else if (messageDigester instanceof Sha1Digest) {
      signatureAlgorithmOid = ObjectIdentifier.SHA1_WITH_RSA;
    }
    // .. DSA digester
    else if (messageDigester instanceof DsaDigester) {
      signatureAlgorithmOid = ObjectIdentifier.RIPEMD160_WITH_RSA;
    }

    // .. default.
    else {
      signatureAlgorithmOid = messageDigester.getRsaAlgorithmId().encode();
    }

    // .. switch to the right signature algorithm Id.
    if (usePss) {
      // .. get the default length.
      int saltLength = messageDigester.getDigestLength();
      // .. create the signature algorithm.
      signatureAlgorithm = new AlgorithmIdentifier(new ObjectIdentifier(
          ObjectIdentifier.RSASSA_PSS), new RsaPssParams(messageDigester.getOid(), saltLength));
    } else {
      // With usePss the OID chosen above is not used. RSASSA-PSS is used instead, with a salt as
      // long as the digest, for example 32 bytes for a 32-byte digest. Otherwise the chosen OID
      // gets NULL parameters.
      signatureAlgorithm = new AlgorithmIdentifier(new ObjectIdentifier(signatureAlgorithmOid),
          new Asn1Null());
    }
    // .. create a signerInfo without the signature value.
    SignerInfo signerInfo = new SignerInfo(1,
        signerId,
        digestAlgorithm,
        authenticatedAttributes,
        signatureAlgorithm,
        new AsnOctetString(new byte[0]),
        null);

    // .. set the encryptedDigest.
    signerInfo.setEncryptedDigest(SignedData.hashContent(messageDigester, toBeSigned,
        (CertificatePathParams) null));
    // The encrypted digest holds the hash of toBeSigned, and the signature octets are still empty.
    // applySignature sets the actual signature value later.
    return signerInfo;
  }

  /**
   * Generate the SignedData Structure.
   * 
   * @param signerInfo
   *          the signers information.
   * @param signature
   *          the raw signature byte array.
   * @param skipSignerInfo
   *          true to not add the signer info to the signed data.
   * @throws ParseException
   *           if the signature value cannot be set.
   */
  public void applySignature(final SignerInfo signerInfo, byte[] signature,
      final boolean skipSignerInfo) throws ParseException {
    // This has to run before setSignatureValue. It reads the signature algorithm already stored in
    // the signer info to decide whether to re-encode.
    signature = SignedDataParser2.encodeEcdsaSignature(signerInfo, signature);

    // .. add the signature value.
    signerInfo.setSignatureValue(new AsnOctetString(signature));

    // With skipSignerInfo the value is still written into the passed signer info, but the signer
    // list of the signed data stays as it is.
    if (!skipSignerInfo) {
      signedData.addSignerInfo(signerInfo);
    }

    // .. update the signed data content.
    sequence.setElement(new Asn1Tagged(signedData, 0, false), 1);

  }

  /**
   * Encode the plain signature according to the signer info.
   * 
   * @param signerInfo
   *          the signers information.
   * @param signature
   *          the raw signature byte array.
   * @return the encoded signature.
   * @throws ParseException
   *           in case of errors.
   */
  public static byte[] encodeEcdsaSignature(final SignerInfo signerInfo,
      final byte[] signature) throws ParseException {

    byte[] newSignature;
    ObjectIdentifier algorithmOid = (signerInfo.getSignatureAlgorithm().getAlgorithm());
    // Only these nine algorithm identifiers trigger the re-encoding into a SEQUENCE of two
    // INTEGERs. Any other algorithm gets the input array back unchanged.
    if (algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_1)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_2)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_3)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_4)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_5)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_6)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_7)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_8)
        || algorithmOid.matches(ObjectIdentifier.ECDSA_RAW_SIG_9)) {

      // The raw signature is r followed by s, both of equal length, and integer division splits
      // it. For example, 64 bytes give r as bytes 0 to 31 and s as bytes 32 to 63. With an odd
      // length the final byte is not copied.
      int keySize = signature.length / 2;

      byte[] r = new byte[keySize];
      System.arraycopy(signature, 0, r, 0, keySize);

      byte[] s = new byte[keySize];
      System.arraycopy(signature, keySize, s, 0, keySize);

      final AsnSequence asnSignature = new AsnSequence(true);
      // Signum 1 reads each half as unsigned, so a half whose top bit is set stays positive and is
      // not encoded as a negative INTEGER.
      asnSignature.addElement(new Asn1Integer2(new BigInteger(1, r)));
      asnSignature.addElement(new Asn1Integer2(new BigInteger(1, s)));

      newSignature = asnSignature.getEncoded();
    } else {
      newSignature = signature;
    }

    return newSignature;
  }

  /**
   * Verify the signature data at given date and a certificate chain validation instance
   * 
   * @param signerIndex
   *          the signer index.
   * @param content
   *          the content. This value is optional. It can be set null if the content is present
   *          within the signature.
   * @param trustedCertificates
   *          the certificates validator.
   * @param messageDigest
   *          the given digest.
   * @param signingTime
   *          the signing time.
   * @param validationTime
   *          the actual validation time.
   * @param detached
   *          true if the content of the signature is detached.
   * @param warnings
   *          the list receiving warnings.
   * @return the boolean indicating if the result of the signature verification.
   * @throws IOException
   *           if an io error occurs.
   * @throws ParseException
   *           if the signed attributes cannot be parsed.
   * @throws VerificationException
   *           if an verification error occurs.
   */
  public boolean verifySignature(final int signerIndex, final byte[] content,
      final CertificatePathParams trustedCertificates, final byte[] messageDigest,
      final Date signingTime, final Date validationTime, final boolean detached,
      final Vector<TypedValue> warnings) throws IOException, ParseException,
      VerificationException {
    return signedData.verifyWithData(signerIndex,
        content,
        trustedCertificates,
        messageDigest,
        signingTime,
        validationTime,
        detached,
        warnings);
  }

  /**
   * Verify the signature data at given date.
   * 
   * @param signerIndex
   *          the signer index.
   * @param content
   *          the content. This value is optional. It can be set null if the content is present
   *          within the signature.
   * @param validationTime
   *          the actual validation time.
   * @param detached
   *          true if the content of the signature is detached.
   * @param warnings
   *          the list receiving warnings.
   * @return the boolean indicating if the result of the signature verification.
   * @throws IOException
   *           if an io error occurs.
   * @throws ParseException
   *           if the signed attributes cannot be parsed.
   * @throws VerificationException
   *           if an verification error occurs.
   */
  public boolean verifySignatureAt(final int signerIndex, final byte[] content,
      final Date validationTime, final boolean detached, final Vector<TypedValue> warnings)
      throws IOException, ParseException, VerificationException {
    // No trusted certificates are passed, and both remaining flags are fixed to false.
    return signedData.verifySignature(signerIndex,
        content,
        null,
        validationTime,
        detached,
        false,
        false,
        warnings);
  }

  /**
   * Verify the signature data at given date.
   * 
   * @param signerIndex
   *          the signer index.
   * @param atTime
   *          the actual validation time.
   * @param verifier
   *          not used.
   * @param detached
   *          true if the content of the signature is detached.
   * @param perfectTrustedCA
   *          check if the CA is trusted.
   * @param warnings
   *          the list receiving warnings.
   * @return the boolean indicating if the result of the signature verification.
   * @throws IOException
   *           if an io error occurs.
   * @throws ParseException
   *           if the signed attributes cannot be parsed.
   * @throws VerificationException
   *           if an verification error occurs.
   */
  @Override
  public boolean verifyAtTime(final int signerIndex, final Date atTime,
      final CertChainValidator verifier, final boolean detached, final boolean perfectTrustedCA,
      final Vector<TypedValue> warnings)  throws IOException, ParseException,
      VerificationException {
    // The verifier argument is not passed on. Content is null, as documented for signatures that
    // carry their content.
    return signedData.verify(signerIndex,
        null,
        atTime,
        detached,
        false,
        perfectTrustedCA,
        warnings);
  }

  // INTERFACE SPECIAL HELPER

  /**
   * Parse the signed data.
   * 
   * @throws ParseException
   *           if it is no signed data.
   */
  protected void parseSignedData() throws ParseException {
    parse();
    // The type check has to come before the cast, so any other content type fails with a
    // ParseException rather than a ClassCastException.
    if (!getContentType().matches(ObjectIdentifier.SIGNED_DATA)) {
      throw new ParseException("Content type of Signed Data must be signed data.", 0);
    }
    signedData = (SignedData) getDecodedContent();
  }

  /**
   * Returns the x509 certificates.
   * 
   * @param i
   *          the signer number.
   * @return the X.509 certificates of the signed data.
   * @exception ParseException
   *              if the certificates cannot be read.
   */
  @Override
  public X509CertImpl[] getX509Certificates(final int i) throws ParseException {
    // The signer index is not used. Every X.509 certificate of the signed data is returned, or an
    // empty array when there are none.
    final LinkedList certificates = new LinkedList();
    final CertificateSet allCertificates = signedData.getCertificates();
    if (null != allCertificates) {
      for (int count = allCertificates.size(), j = 0; j < count; j++) {
        final Certificate2 cc = allCertificates.getCertificate(j);
        if (cc instanceof X509CertImpl) {
          certificates.add((X509CertImpl) cc);
        }
      }
    }
    return (X509CertImpl[]) certificates.toArray(new X509CertImpl[certificates.size()]);
  }

  /**
   * Get a list of attribute certificates that are matching the given certificate.
   * 
   * @param certificate
   *          the certificate to map the attribute certificate.
   * @param signerIndex
   *          the index of the signerInfo.
   * @return the enumeration of attribute certificates matching.
   * @throws ParseException
   *           if an error occurs while matching.
   */
  @Override
  public Enumeration<AttributeCertificate> getAttributeCertificates(final X509CertImpl certificate,
      final int signerIndex) throws ParseException {
    final Vector result = new Vector();
    final CertificateSet allCertificates = signedData.getCertificates();

    {
      if (null != allCertificates) {
        for (int count = allCertificates.size(), j = 0; j < count; j++) {
          // .. extract certificate.
          final Certificate2 attrCert = allCertificates.getCertificate(j);
          // ..check if the signerId matches the serial number.
          if (attrCert instanceof AttributeCertificate) {
            AttributeCertificate attribute = (AttributeCertificate) attrCert;
            // Only the base serial number is compared with the certificate's serial number and the
            // issuer is not compared, so a certificate of another issuer with the same serial
            // number also matches.
            if (attribute.getBaseSerialNumber().equals(certificate.getSerialNumber())) {
              result.addElement(attribute);
            }
          }
        }
      }
      // .. add the attribute certificates of the signer info.
      final AttributeCertificate[] attributeSertificates = signedData.getAttributeCertificates(signerIndex);
      int count = attributeSertificates == null ? 0 : attributeSertificates.length;

      for (int j = 0; j < count; j++) {
        // Attribute certificates of the signer info are appended after those from the certificate
        // set. One found in both places appears twice.
        result.addElement(attributeSertificates[j]);
      }
    }
    return result.elements();
  }

  /**
   * Return the byte array of the encoding of this content info.
   * 
   * @param signerIndex
   *          the signer index.
   * @return the encoded content.
   * @throws ParseException
   *           if the signed data cannot be computed.
   * @throws IOException
   *           if an io error occurs.
   */
  @Override
  public byte[] getContentBytes(final int signerIndex) throws ParseException, IOException {
    return getEncoded();
  }

}
