package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * The information of one signer of a SignedData (RFC 5652 SignerInfo). A counter signature is a
 * detached signer info: its content is the signature value of the signer info it counter-signs.
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version CMSVersion,
 *   sid SignerIdentifier,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *   signatureAlgorithm SignatureAlgorithmIdentifier,
 *   signature SignatureValue,
 *   unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * </pre>
 */
public class SignerInfo extends Asn1Object implements Asn1Encodable {

  /** The SignerInfo sequence; the signature value is replaced in it when it is applied. */
  private final AsnSequence sequence;

  /** The issuer and serial number of the signer's certificate. */
  private CertKey certKey;

  /** The digest algorithm. */
  private AlgorithmIdentifier digestAlgorithm;

  /** The signed attributes, or null. */
  private SignedAttributes signedAttributes;

  /** The signature algorithm. */
  private AlgorithmIdentifier signatureAlgorithm;

  /** The signature value. */
  private AsnOctetString signature;

  /** The index of the signature value in the sequence. */
  private int signatureIndex;

  /** The unsigned attributes, or null. */
  private SignedAttributes unsignedAttributes;

  /** Whether this is a counter signature whose content is held here. */
  private final boolean detached;

  /** The content of a counter signature: the counter-signed signature value. */
  private byte[] detachedContent;

  /** The signature value, or before signing the hash to be signed. */
  private byte[] encryptedDigest;

  /**
   * Reads a signer info.
   * 
   * @param sequence
   *          the SignerInfo sequence.
   * @param detached
   *          true for a counter signature.
   * @throws ParseException
   *           if the signer info cannot be read.
   */
  public SignerInfo(final AsnSequence sequence, final boolean detached) throws ParseException {
    this.sequence = sequence;
    this.detached = detached;
    int i = 1;
    final Asn1Object sid = sequence.getElement(i++);
    if (!(sid instanceof AsnSequence)) {
      throw new ParseException("Signer identified by its subject key identifier is not supported.",
          0);
    }
    certKey = new CertKey((AsnSequence) sid);
    digestAlgorithm = new AlgorithmIdentifier((AsnSequence) sequence.getElement(i++));
    if (sequence.getElement(i) instanceof Asn1Tagged) {
      signedAttributes = new SignedAttributes(
          (AsnSequence) ((Asn1Tagged) sequence.getElement(i++)).getObject(17));
    }
    signatureAlgorithm = new AlgorithmIdentifier((AsnSequence) sequence.getElement(i++));
    signatureIndex = i;
    signature = (AsnOctetString) sequence.getElement(i++);
    if (i < sequence.elementCount()) {
      unsignedAttributes = new SignedAttributes(
          (AsnSequence) ((Asn1Tagged) sequence.getElement(i)).getObject(17));
    }
    try {
      encryptedDigest = signature.getContent();
    } catch (IOException ex) {
      throw new ParseException("IOException in signature value: " + ex.getMessage(), 0);
    }
  }

  /**
   * Builds a signer info.
   * 
   * @param version
   *          the version, 1 for a signer identified by issuer and serial number.
   * @param certKey
   *          the issuer and serial number of the signer's certificate.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param signedAttributes
   *          the signed attributes or null.
   * @param signatureAlgorithm
   *          the signature algorithm.
   * @param signature
   *          the signature value.
   * @param unsignedAttributes
   *          the unsigned attributes or null.
   */
  public SignerInfo(final int version, final CertKey certKey,
      final AlgorithmIdentifier digestAlgorithm, final SignedAttributes signedAttributes,
      final AlgorithmIdentifier signatureAlgorithm, final AsnOctetString signature,
      final SignedAttributes unsignedAttributes) {
    this.certKey = certKey;
    this.digestAlgorithm = digestAlgorithm;
    this.signedAttributes = signedAttributes;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signature = signature;
    this.unsignedAttributes = unsignedAttributes;
    this.detached = false;
    sequence = new AsnSequence(true);
    sequence.addElement(new Asn1Integer2(BigInteger.valueOf(version)));
    sequence.addElement(certKey);
    sequence.addElement(digestAlgorithm);
    if (null != signedAttributes) {
      sequence.addElement(new Asn1Tagged(signedAttributes, 0, true));
    }
    sequence.addElement(signatureAlgorithm);
    signatureIndex = sequence.elementCount();
    sequence.addElement(signature);
    if (null != unsignedAttributes) {
      sequence.addElement(new Asn1Tagged(unsignedAttributes, 1, true));
    }
  }

  /**
   * Returns the issuer and serial number of the signer's certificate.
   * 
   * @return the certificate key.
   */
  public CertKey getCertKey() {
    return certKey;
  }

  /**
   * Returns the digest algorithm.
   * 
   * @return the algorithm identifier.
   */
  public AlgorithmIdentifier getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Returns a new digest of the signer's digest algorithm.
   * 
   * @return the digest.
   * @throws ParseException
   *           if the algorithm is not supported.
   */
  public Digest getDigest() throws ParseException {
    return DigestFactory.getDigest(digestAlgorithm.getAlgorithm());
  }

  /**
   * Returns the signature algorithm.
   * 
   * @return the algorithm identifier.
   */
  public AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Returns the signature value.
   * 
   * @return the octet string holding the signature.
   */
  public AsnOctetString getSignature() {
    return signature;
  }

  /**
   * Sets the signature value.
   * 
   * @param signature
   *          the octet string holding the signature.
   * @throws ParseException
   *           if the value cannot be read.
   */
  public void setSignatureValue(final AsnOctetString signature) throws ParseException {
    this.signature = signature;
    sequence.setElement(signature, signatureIndex);
    try {
      encryptedDigest = signature.getContent();
    } catch (IOException ex) {
      throw new ParseException("IOException in signature value: " + ex.getMessage(), 0);
    }
  }

  /**
   * Returns the signature value, or for a signer info that is not signed yet the hash to be
   * signed.
   * 
   * @return the bytes.
   */
  public byte[] getEncryptedDigest() {
    return encryptedDigest;
  }

  /**
   * Sets the hash to be signed.
   * 
   * @param encryptedDigest
   *          the hash.
   */
  public void setEncryptedDigest(final byte[] encryptedDigest) {
    this.encryptedDigest = encryptedDigest;
  }

  /**
   * Returns the signed attributes.
   * 
   * @return the attributes or null.
   */
  public SignedAttributes getSignedAttributes() {
    return signedAttributes;
  }

  /**
   * Returns the unsigned attributes.
   * 
   * @return the attributes or null.
   */
  public SignedAttributes getUnsignedAttributes() {
    return unsignedAttributes;
  }

  /**
   * Returns whether there are signed attributes.
   * 
   * @return true if there are.
   */
  public boolean hasSignedAttributes() {
    return null != signedAttributes;
  }

  /**
   * Returns whether this is a counter signature, whose content is held here.
   * 
   * @return true for a counter signature.
   */
  public boolean isDetached() {
    return detached;
  }

  /**
   * Returns the content of a counter signature: the counter-signed signature value.
   * 
   * @return the content or null.
   */
  public byte[] getDetachedContent() {
    return detachedContent;
  }

  /**
   * Returns the attributes of the given class.
   */
  private <T> List<T> findAttributes(final SignedAttributes attributes, final Class<T> type) {
    final ArrayList<T> found = new ArrayList<T>();
    if (null != attributes) {
      for (int i = 0; i < attributes.size(); i++) {
        if (type.isInstance(attributes.get(i))) {
          found.add(type.cast(attributes.get(i)));
        }
      }
    }
    return found;
  }

  /**
   * Returns the message digest of the signed attributes.
   * 
   * @return the digest or null.
   */
  public byte[] getMessageDigest() {
    for (MessageDigestAttribute attribute : findAttributes(signedAttributes,
        MessageDigestAttribute.class)) {
      if (null != attribute.getMessageDigest()) {
        return attribute.getMessageDigest();
      }
    }
    return null;
  }

  /**
   * Returns the signing time of the signed attributes.
   * 
   * @return the time or null.
   */
  public Date getSigningTime() {
    final List<SigningTimeAttribute> times = findAttributes(signedAttributes,
        SigningTimeAttribute.class);
    return times.isEmpty() ? null : times.get(0).getSigningTime();
  }

  /**
   * Returns the content type of the signed attributes.
   * 
   * @return the content type or null.
   */
  public ObjectIdentifier getContentType() {
    final List<ContentTypeAttribute> types = findAttributes(signedAttributes,
        ContentTypeAttribute.class);
    return types.isEmpty() ? null : types.get(0).getContentType();
  }

  /**
   * Returns the certificate hashes of the signing certificate attribute.
   * 
   * @return the hashes, the signer's first, or null if there is no such attribute.
   */
  public byte[][] getSigningCertHashes() {
    final List<SigningCertificate> certs = findAttributes(signedAttributes,
        SigningCertificate.class);
    return certs.isEmpty() ? null : certs.get(0).getCertHashes();
  }

  /**
   * Returns the hash algorithms of the signing certificate attribute.
   * 
   * @return the algorithms or null if there is no such attribute.
   */
  public ObjectIdentifier[] getSigningCertHashAlgorithms() {
    final List<SigningCertificate> certs = findAttributes(signedAttributes,
        SigningCertificate.class);
    return certs.isEmpty() ? null : certs.get(0).getHashAlgorithms();
  }

  /**
   * Returns the attribute certificates of the signed attributes.
   * 
   * @return the attribute certificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    final ArrayList<AttributeCertificate> result = new ArrayList<AttributeCertificate>();
    for (SignerAttributes attribute : findAttributes(signedAttributes, SignerAttributes.class)) {
      result.addAll(Arrays.asList(attribute.getAttributes()));
    }
    for (Asn1Wrapper attribute : findAttributes(signedAttributes, Asn1Wrapper.class)) {
      if (attribute.getAttrType().matches(ObjectIdentifier.SMIME_CAPABILITIES)) {
        for (Asn1Object value : attribute.getAttrValues()) {
          result.add((AttributeCertificate) value);
        }
      }
    }
    return result.toArray(new AttributeCertificate[result.size()]);
  }

  /**
   * Returns the time stamps over the signature value (signature time stamp attributes).
   * 
   * @return the time stamp tokens or null if there are none.
   */
  public TimeStampToken[] getTimeStamps() {
    return tokens(findAttributes(unsignedAttributes, SignatureTimeStamp.class),
        SignatureTimeStamp::getTimeStamp);
  }

  /**
   * Returns the time stamp tokens of time stamp attributes.
   */
  private static <T> TimeStampToken[] tokens(final List<T> stamps,
      final Function<T, TimeStampToken> token) {
    if (stamps.isEmpty()) {
      return null;
    }
    final TimeStampToken[] tokens = new TimeStampToken[stamps.size()];
    for (int i = 0; i < tokens.length; i++) {
      tokens[i] = token.apply(stamps.get(i));
    }
    return tokens;
  }

  /**
   * Returns the time of the first signature time stamp.
   * 
   * @return the time or null if there is no signature time stamp.
   * @throws ParseException
   *           if the time stamp cannot be read.
   */
  public Date getTimestamp() throws ParseException {
    final TimeStampToken[] tokens = getTimeStamps();
    return null == tokens ? null : tokens[0].getSignedData().getGenTime();
  }

  /**
   * Returns the time stamps over the content (content time stamp attributes).
   * 
   * @return the time stamp tokens or null if there are none.
   */
  public TimeStampToken[] getCounterSignatures() {
    return tokens(findAttributes(signedAttributes, ContentTimeStamp.class),
        ContentTimeStamp::getTimeStamp);
  }

  /**
   * Returns the archive time stamps v3.
   * 
   * @return the archive time stamps or null if there are none.
   */
  public ArchiveTimeStampV3[] getArchiveTimeStamps() {
    final List<ArchiveTimeStampV3> stamps = findAttributes(unsignedAttributes,
        ArchiveTimeStampV3.class);
    return stamps.isEmpty() ? null : stamps.toArray(new ArchiveTimeStampV3[stamps.size()]);
  }

  /**
   * Returns the hash index of the unsigned attributes; a time stamp token has one when it is an
   * archive time stamp.
   * 
   * @return the hash index or null.
   */
  public HashIndexEntry getHashIndexEntry() {
    final List<HashIndexEntry> entries = findAttributes(unsignedAttributes, HashIndexEntry.class);
    return entries.isEmpty() ? null : entries.get(0);
  }

  /**
   * Returns the hash index of an archive time stamp.
   * 
   * @param k
   *          the index of the archive time stamp.
   * @return the hash index or null.
   * @throws ParseException
   *           if the time stamp cannot be read.
   */
  public HashIndexEntry getHashIndexEntry(final int k) throws ParseException {
    return getArchiveTimeStamps()[k].getTimeStamp().getSignerInfo().getHashIndexEntry();
  }

  /**
   * Computes the hash that an archive time stamp v3 covers (ETSI EN 319 122-1 5.5.3): the content
   * type, the hash of the content, the fields of this signer info up to the signature value and
   * the hash index of the time stamp, hashed with the algorithm of its message imprint.
   * 
   * @param k
   *          the index of the archive time stamp.
   * @param eContentType
   *          the type of the signed content.
   * @param content
   *          the signed content.
   * @return the hash.
   * @throws ParseException
   *           if the time stamp cannot be read.
   */
  public byte[] computeHash(final int k, final ObjectIdentifier eContentType,
      final byte[] content) throws ParseException {
    final TimeStampToken token = getArchiveTimeStamps()[k].getTimeStamp();
    final Digest digest = DigestFactory.getDigest(
        token.getSignedData().getMessageImprint().getHashAlgorithm().getAlgorithm());
    digest.update(eContentType.getEncoded());
    final Digest contentDigest = digest.createDigest();
    contentDigest.update(content);
    digest.update(contentDigest.digest());
    for (int i = 0; i <= signatureIndex; i++) {
      digest.update(sequence.getElement(i).getEncoded());
    }
    final HashIndexEntry index = token.getSignerInfo().getHashIndexEntry();
    if (null == index) {
      throw new ParseException("Archive time stamp " + k + " has no ATSHashIndexV3.", 0);
    }
    digest.update(index.getAttrValues().getElement(0).getEncoded());
    return digest.digest();
  }

  /**
   * Returns this signer info followed by its counter signatures (and theirs). Each counter
   * signature gets the signature value of this signer info as its content.
   * 
   * @return the signer infos.
   */
  public SignerInfo[] getSignerInfos() {
    final LinkedList<SignerInfo> list = new LinkedList<SignerInfo>();
    list.add(this);
    for (CounterSignatures attribute : findAttributes(unsignedAttributes,
        CounterSignatures.class)) {
      for (SignerInfo counterSignature : attribute.getSignatures()) {
        counterSignature.detachedContent = encryptedDigest;
        list.addAll(Arrays.asList(counterSignature.getSignerInfos()));
      }
    }
    return list.toArray(new SignerInfo[list.size()]);
  }

  /**
   * Returns the OCSP responses of the revocation values attributes.
   * 
   * @return the responses.
   */
  public List<OcspResponse2> getOcspResponses() {
    final ArrayList<OcspResponse2> responses = new ArrayList<OcspResponse2>();
    for (LtesRevocationValues attribute : findAttributes(unsignedAttributes,
        LtesRevocationValues.class)) {
      responses.addAll(attribute.getOcspResponses());
    }
    return responses;
  }

  /**
   * Returns the OCSP responses archived among the signed attributes.
   * 
   * @return the responses.
   */
  public List<OcspResponse2> getNestedOcspResponses() {
    final ArrayList<OcspResponse2> responses = new ArrayList<OcspResponse2>();
    for (RevocationInfoArchival attribute : findAttributes(signedAttributes,
        RevocationInfoArchival.class)) {
      responses.addAll(attribute.getOcspResponses());
    }
    return responses;
  }

  /**
   * Returns the issuer of the signer's certificate.
   * 
   * @return the issuer name in RFC 2253 form.
   */
  public String getIssuerName() {
    return certKey.getIssuer().getRfc2253();
  }

  /**
   * Returns the serial number of the signer's certificate.
   * 
   * @return the serial number in hexadecimal digits.
   */
  public String getSignerId() {
    return certKey.getSerialNumber().toString(16);
  }

  /**
   * Returns the name of the digest algorithm.
   * 
   * @return the name.
   * @throws ParseException
   *           if the algorithm is not supported.
   */
  public String getDigestAlgorithmName() throws ParseException {
    return getDigest().getAlgorithmName();
  }

  /**
   * Returns the name of the signature algorithm.
   * 
   * @return the name.
   */
  public String getEncryptionAlgorithmName() {
    return signatureAlgorithm.getAlgorithm().getName();
  }

  @Override
  public byte[] encode() {
    return sequence.encode();
  }

  @Override
  public void encodeTo(final OutputStream out) throws IOException {
    sequence.encodeTo(out);
  }

  @Override
  public long contentLength() {
    return sequence.contentLength();
  }

  @Override
  public long getEncodedLength() {
    return sequence.getEncodedLength();
  }

  @Override
  public String format(final String indent, final boolean indentFirst) throws ParseException {
    final String indent2 = indent + "    ";
    final StringBuffer buf = new StringBuffer();
    if (indentFirst) {
      buf.append(indent);
    }
    buf.append("{\n");
    buf.append(indent2 + "signer = " + certKey.format(indent2, false) + '\n');
    buf.append(indent2 + "digest algorithm = " + digestAlgorithm.format(indent2, false) + '\n');
    if (null != signedAttributes) {
      buf.append(indent2 + "signed attributes =\n");
      buf.append(signedAttributes.format(indent2, true) + '\n');
    }
    buf.append(indent2 + "signature algorithm = " + signatureAlgorithm.format(indent2, false)
        + '\n');
    buf.append(indent2 + "signature = " + signature.format(indent2, false) + '\n');
    if (null != unsignedAttributes) {
      buf.append(indent2 + "unsigned attributes =\n");
      buf.append(unsignedAttributes.format(indent2, true) + '\n');
    }
    buf.append(indent + "}");
    return buf.toString();
  }
}
