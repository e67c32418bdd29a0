/*
 * Parses a DER-encoded OCSP response into its status, responder identity, per-certificate
 * statuses, extensions, signature algorithm and embedded certificates, then verifies the response
 * signature and renders the response as indented text. Every constructor ends in parse, which
 * walks from the outer OCSPResponse down to the basic response's ResponseData and fills the
 * private fields that the getters, verifySignature and format read later. parse also picks a
 * Digest for the signature algorithm and hashes the DER encoding of ResponseData into
 * tbsResponseHash. verifySignature checks that hash against the embedded responder certificate or
 * a caller-supplied issuer certificate. A response parsed with a non-zero status stops after the
 * status, so its other fields stay unset. The encoding methods delegate to the stored outer
 * sequence rather than rebuilding it from parsed fields.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class OcspResponse2 extends Asn1Object implements Formattable {
  /**
   * Values of the OCSPResponse responseStatus enumeration as compared in parse and getStatusText;
   * there is no constant for 4, and getStatusText reports 4 or any other unlisted value as
   * unknown.
   */
  public static int STATUS_SUCCESSFUL = 0;
  public static int STATUS_MALFORMED_REQUEST = 1;
  public static int STATUS_INTERNAL_ERROR = 2;
  public static int STATUS_TRY_LATER = 3;
  public static int STATUS_SIG_REQUIRED = 5;
  public static int STATUS_UNAUTHORIZED = 6;

  /**
   * Complete outer OCSPResponse sequence; encode, encodeTo and the length methods all read this
   * object, so it alone defines the wire form.
   */
  private AsnSequence response;       // OCSPResponse
  /**
   * ResponseData element, index 0 of basicResponse; its DER encoding is what gets hashed into
   * tbsResponseHash.
   */
  private AsnSequence tbsResponseData;  // ResponseData
  private X500Name responderName;
  private AsnTime producedAt;
  /**
   * Set by parse to the last embedded certificate that matches the responder ID, or left null;
   * verifySignature overwrites it with whichever certificate verified the signature.
   */
  private X509CertImpl signerCertificate;
  private ObjectIdentifier signatureAlgorithm;
  private byte[] signature;
  /**
   * Hash used for tbsResponseHash and checked for validity in verifySignature; parse chooses it
   * from signatureAlgorithm, or from the RSA-PSS parameters.
   */
  private Digest digestAlgorithm;
  private RsaPssParams rsaPssParams;
  /**
   * Digest of the encoded ResponseData, computed once in parse after digestAlgorithm is known.
   */
  private byte[] tbsResponseHash;

  private Asn1Enumerated responseStatus;
  private ObjectIdentifier responseType;
  private AsnSequence responseBytes;
  /**
   * One-based: an explicit version INTEGER 0 is stored as 1, and an absent version also gives 1.
   */
  private int version;
  /**
   * Tag number of the ResponderID choice, 1 for byName and 2 for byKey; format uses it to pick the
   * layout.
   */
  private int responderIdType;
  private AsnOctetString responderKeyHash;
  /**
   * Null when the basic response carries no certs element, otherwise the certificates in their
   * encoded order.
   */
  private X509CertImpl[] certificates;
  private AsnSequence singleResponses;
  /**
   * Response-level extensions keyed by extension id; a later extension with an equal id replaces
   * an earlier one.
   */
  private Hashtable responseExtensions = new Hashtable();

  private AsnSequence basicResponse;
  /**
   * One CertStatus per SingleResponse, at the same index as in singleResponses; format relies on
   * this to pair the raw and parsed forms.
   */
  private CertStatus[] singleResponseArray;

  /**
   * Parse an OCSP response from a byte array.
   */
  public OcspResponse2(byte[] encoding) throws ParseException, IOException {
    // Wraps the bytes in a stream so decoding and validation are those of the stream constructor.
    this(new ByteArrayInputStream(encoding));
  }

  /**
   * Parse a OCSP response from an input stream.
   */
  public OcspResponse2(InputStream in) throws ParseException, IOException {
    // Exactly one DER object is read, and anything that is not a sequence, including a null
    // result, is rejected before parse runs.
    Asn1Object val = DerCodec.readObject(in);
    if (val instanceof AsnSequence) {
      response = (AsnSequence)val;
    } else {
      throw new ParseException("Invalid OCSP resp class: " + (val == null ? "null" : val.getClass().getName()), 0);
    }
    parse(false);
  }

  /**
   * Creates an OCSP response. If the wrapped flag is true, resp1 is
   * the basic OCSP response, which is wrapped into a new successful
   * OCSP response. Otherwise resp1 is the complete OCSP response.
   */
  public OcspResponse2(AsnSequence resp1, boolean wrapped)
    throws ParseException
  {
    // In the wrapped case the outer structure is built here with status 0, so parse is told to
    // skip decoding it and starts from basicResponse directly.
    if (wrapped) {
      // OCSPResponse ::= SEQUENCE {
      //     responseStatus      ENUMERATED,
      //     responseBytes   [0] EXPLICIT ResponseBytes OPTIONAL }
      response = new AsnSequence(true);
      responseStatus = new Asn1Enumerated(BigInteger.valueOf(STATUS_SUCCESSFUL));
      response.addElement(responseStatus);
      responseBytes = new AsnSequence(true);
      // ResponseBytes sits under context tag 0 as element 1, the position parse(false) reads it
      // from.
      response.addElement(new Asn1Tagged(responseBytes, 0, false));

      // ResponseBytes ::= SEQUENCE {
      //     responseType    OBJECT IDENTIFIER,
      //     response        OCTET STRING }
      responseType = new ObjectIdentifier(ObjectIdentifier.BASIC_RESPONSE_OID);
      responseBytes.addElement(responseType);
      this.basicResponse = resp1;
      // The basic response is kept both as the parsed sequence and, encoded, inside the octet
      // string that forms the wire form.
      responseBytes.addElement(new AsnOctetString(basicResponse.getEncoded()));
    } else {
      this.response = resp1;
    }
    // True here means basicResponse is already set, so parse begins at ResponseData.
    parse(wrapped);
  }

  /**
   * Fills the parsed fields in schema order; elements of the wrong type fail at the casts with
   * ClassCastException, while unknown responder tags, status tags, single-response tags and
   * signature algorithms raise ParseException.
   */
  private final void parse(boolean fromResp1) throws ParseException {
    if (!fromResp1) {
      // Cleared first so a non-successful response leaves responseBytes null, which format uses to
      // print only the status.
      responseBytes = null;
      responseStatus = (Asn1Enumerated)response.getElement(0);
      // Any status other than 0 has no responseBytes to read, so the method returns before
      // tbsResponseData, producedAt, digestAlgorithm and the rest are set; they stay null.
      if (responseStatus.getValue().intValue() != 0)
        return;

      // Element 1 is the [0] tagged ResponseBytes; only the basic response type is accepted.
      responseBytes = (AsnSequence)((Asn1Tagged)response.getElement(1)).getObject();
      responseType = (ObjectIdentifier)responseBytes.getElement(0);
      if (!responseType.matches(ObjectIdentifier.BASIC_RESPONSE_OID))
        throw new ParseException("OCSP response type must be basic, but is: " + responseType.toString(), 0);

      AsnOctetString resp = (AsnOctetString)responseBytes.getElement(1);

      basicResponse = null;
      try {
        // The octet string is re-encoded and decoded again as a standalone DER object, which must
        // be a sequence; an IOException becomes ParseException.
        Asn1Object val = DerCodec.readObject(new ByteArrayInputStream(resp.encode()));
        if (val instanceof AsnSequence) {
          basicResponse = (AsnSequence)val;
        } else {
          throw new ParseException("Invalid basic OCSP resp class: " + (val == null ? "null" : val.getClass().getName()), 0);
        }
      } catch (IOException exc) {
        throw new ParseException("OCSP response: error reading basic response: " + exc.getMessage(), 0);
      }
    }

    // ResponseData ::= SEQUENCE {
    //     version             [0] EXPLICIT Version DEFAULT v1,
    //     responderID             ResponderID,
    //     producedAt              GeneralizedTime,
    //     responses               SEQUENCE OF SingleResponse,
    //     responseExtensions  [1] EXPLICIT Extensions OPTIONAL }
    tbsResponseData = (AsnSequence)basicResponse.getElement(0);
    // Index cursor into ResponseData, needed because version may be absent: with an explicit
    // version, responderID, producedAt and responses sit at 1, 2 and 3; without it, at 0, 1 and 2,
    // and any responseExtensions follow at the next index.
    int optional = 0;

    // version (DEFAULT v1) or responderID
    Asn1Tagged hdr = (Asn1Tagged)tbsResponseData.getElement(optional);
    // A [0] tag at this position can only be the version, since ResponderID uses tags 1 and 2.
    if (hdr.getTagNo() == 0) {
      // The encoded value is zero-based, so INTEGER 0 becomes 1 and INTEGER 1 becomes 2.
      version = ((Asn1Integer2)hdr.getObject()).getValue().intValue() + 1;
      optional++;
    } else {
      version = 1;
    }

    // responderID
    hdr = (Asn1Tagged)tbsResponseData.getElement(optional++);
    // Tag 1 fills responderName and tag 2 fills responderKeyHash, so exactly one of them is set
    // once parsing gets past this switch.
    responderIdType = hdr.getTagNo();
    switch (responderIdType) {
    case 1:
      parseResponderName(hdr);
      break;
    case 2:
      responderKeyHash = (AsnOctetString)hdr.getObject();
      break;
    default:
      throw new ParseException("OCSP responderID has unknown tag: "
				      + hdr.getTagNo(), 0);
    }

    // The cursor is post-incremented after each mandatory element so it ends pointing just past
    // responses.
    producedAt = (AsnTime)tbsResponseData.getElement(optional++);

    // responses ::= SEQUENCE OF SingleResponse
    // SingleResponse ::= SEQUENCE {
    //    certID                       CertID,
    //    certStatus                   CertStatus,
    //    thisUpdate                   GeneralizedTime,
    //    nextUpdate           [0]     EXPLICIT GeneralizedTime OPTIONAL,
    //    singleExtensions     [1]     EXPLICIT Extensions OPTIONAL }
    singleResponses = (AsnSequence)tbsResponseData.getElement(optional++);
    // Sized to the number of SingleResponse entries; an empty responses sequence yields an empty
    // array, not null.
    singleResponseArray = new CertStatus[singleResponses.elementCount()];
    for (int i = 0; i < singleResponses.elementCount(); i++) {
      CertStatus extResp =
	new CertStatus();
      singleResponseArray[i] = extResp;

      AsnSequence sr = (AsnSequence)singleResponses.getElement(i);
      // certID  ::= SEQUENCE {
      //   hashAlgorithm   AlgorithmIdentifier,
      //   issuerNameHash  OCTET STRING, -- Hash of Issuer's DN
      //   issuerKeyHash   OCTET STRING, -- Hash of Issuers public key
      //   serialNumber    CertificateSerialNumber }
      AsnSequence cert = (AsnSequence)sr.getElement(0);

      AlgorithmIdentifier hashAlg =
	new AlgorithmIdentifier((AsnSequence)cert.getElement(0));

      AsnOctetString issuerNameHash = (AsnOctetString)cert.getElement(1);

      AsnOctetString issuerKeyHash = (AsnOctetString)cert.getElement(2);

      Asn1Integer2 serialNumber = (Asn1Integer2)cert.getElement(3);

      try {
        // The CertId gets the encode() output of both hash octet strings and the serial number's
        // integer value; an IOException from encoding becomes ParseException.
        extResp.setCertId(new CertId(hashAlg,
                              issuerNameHash.encode(),
                              issuerKeyHash.encode(),
                              serialNumber.getValue()));
      } catch (IOException ioe) {
        throw new ParseException("Cannot read OCSP-CertID " + ioe,0);
      }

      // certStatus ::= CHOICE {
      //   good          [0] IMPLICIT NULL,
      //   revoked       [1] IMPLICIT RevokedInfo,
      //   unknown       [2] IMPLICIT UnknownInfo }
      //
      // RevokedInfo ::= SEQUENCE {
      //   revocationTime              GeneralizedTime,
      //   revocationReason    [0] EXPLICIT CRLReason OPTIONAL }
      hdr = (Asn1Tagged)sr.getElement(1);
      // The tag is stored before the switch, so a tag outside 0 to 2 is recorded and then rejected
      // with ParseException.
      int statusTag = hdr.getTagNo();
      extResp.setStatus(statusTag);
      switch (statusTag) {
      case 0: { // good
        // Good carries no data; the implicitly tagged content is read with 5, the universal tag
        // number of NULL, and the cast rejects any other content with ClassCastException.
        Asn1Null foo = (Asn1Null)hdr.getObject(5);
        break;
      }
      case 1: { // revoked
        // RevokedInfo is implicitly tagged, so its content is read with 16, the universal tag
        // number of SEQUENCE, holding revocationTime and optionally a [0] reason.
        AsnSequence revInfo = (AsnSequence)hdr.getObject(16);

        AsnTime revTime = (AsnTime)revInfo.getElement(0);
        extResp.setRevocationTime(revTime.getTime());

        // The reason is set in both branches, to the ENUMERATED value or to null, so callers can
        // tell an absent reason by null.
        if (revInfo.elementCount() > 1) {
          Asn1Tagged revReasonHdr = (Asn1Tagged)revInfo.getElement(1);
          extResp.setRevocationReason(new Integer((
              (Asn1Enumerated)revReasonHdr.getObject()).getValue().intValue()));
        } else
          extResp.setRevocationReason((Integer)null);
        break;
      }
      case 2: {// unknown
        // Unknown is read like good, as NULL content under the implicit tag.
        Asn1Null foo = (Asn1Null)hdr.getObject(5);
        break;
      }
      default:
        throw new ParseException("OCSP response has unknown status: " + statusTag, 0);
      }

      // thisUpdate
      extResp.setThisUpdate((AsnTime)sr.getElement(2));

      // Elements from index 3 on are the optional nextUpdate and singleExtensions, dispatched by
      // tag in whatever order they appear; a repeated nextUpdate overwrites the earlier one, and
      // any other tag raises ParseException whose error offset is the response index i.
      int optional2 = 3;

      // nextUpdate and singleExtensions are optional

      while (sr.elementCount() > optional2) {
        hdr = (Asn1Tagged)sr.getElement(optional2);
        int elemTag = hdr.getTagNo();
        Asn1Object elemObj = hdr.getObject();

        switch (elemTag) {
        case 0: // nextUpdate
          extResp.setNextUpdate((AsnTime)elemObj);
          break;
        case 1: // singleExtensions
          // Extensions ::= SEQUENCE OF Extension
          AsnSequence extensions = (AsnSequence)elemObj;
	  // Each Extension is added to the CertStatus under its id; a parse failure is reported with
	  // the extension index j as the error offset.
	  for (int j = 0; j < extensions.elementCount(); j ++) {
	    AsnSequence ext1 = (AsnSequence)extensions.getElement(j);
	    try {
	      Extension newExt =
		Extension.parseExtension(ext1);
	      extResp.addExtension(newExt.getExtnId(), newExt);
	    } catch (IOException ioe) {
	      throw new ParseException("Cannot parse single OCSP response extension:  " + ioe.getMessage(), j);
	    }
	  }
          break;
        default:
          throw new ParseException("Unknown tag in single response: " + elemTag, i);
        }

        optional2++;
      }
    }
    // end for 'responses'

    // responseExtensions (EXPLICIT Extensions)
    hdr = null;
    // Only the single element right after responses is read, as the [1] responseExtensions
    // wrapper; with no such element the table stays empty.
    if (optional < tbsResponseData.elementCount()) {
      hdr = (Asn1Tagged)tbsResponseData.getElement(optional);

      optional++;

      AsnSequence extensions = (AsnSequence)hdr.getObject();
      for (int i = 0; i < extensions.elementCount(); i ++) {
	AsnSequence ext1 = (AsnSequence)extensions.getElement(i);
	try {
	  Extension newExt = Extension.parseExtension(ext1);
	  responseExtensions.put(newExt.getExtnId(), newExt);
	} catch (Exception exc) {
	  throw new ParseException("Cannot parse OCSP response extension:  " + exc.getMessage(), i);
	}
      }
    }

    // signatureAlgorithm AlgorithmIdentifier,
    // signature          BIT STRING,
    // certs         [0]  EXPLICIT SEQUENCE OF Certificate OPTIONAL }
    AlgorithmIdentifier id = new AlgorithmIdentifier((AsnSequence)basicResponse.getElement(1));

    // The signature algorithm selects digestAlgorithm: RSASSA-PSS takes the hash named in its
    // parameters, each other listed id maps to a fixed Digest class, and an id matching none of
    // them raises ParseException, so digestAlgorithm is non-null whenever parse completes for a
    // successful response.
    signatureAlgorithm = id.getAlgorithm();

    if (signatureAlgorithm.matches(ObjectIdentifier.RSASSA_PSS_OID)) {
      // The PSS parameters are kept for verifySignature, which reads the salt length from them.
      rsaPssParams = new RsaPssParams((AsnSequence)id.getParameters(), null);
      digestAlgorithm = DigestFactory.getDigest(rsaPssParams.getHashAlgorithm());

    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_OID)) {
      digestAlgorithm = new Sha1Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_OID)) {
      digestAlgorithm = new Sha256Digest2();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_2_OID)) {
      digestAlgorithm = new Sha256Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA384_OID)) {
      digestAlgorithm = new Sha384Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA224_OID)) {
      digestAlgorithm = new Sha224WithRsa();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA224_HASH_OID)) {
      digestAlgorithm = new Sha224Hash();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_HASH_OID)) {
      digestAlgorithm = new Sha256Hash();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA224_ECDSA_OID)) {
      digestAlgorithm = new Sha224WithEcdsa();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_HASH_OID)) {
      digestAlgorithm = new Sha1Hash();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.DSA_OID)) {
      digestAlgorithm = new DsaDigester();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.MD5_OID)) {
      digestAlgorithm = new Md5Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.ECDSA_SHA1_OID)) {
      digestAlgorithm = new EcdsaSha1Alt();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.RSA_PSS_SIG_OID)) {
      digestAlgorithm = new Sha1Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_OID_ALT)) {
      digestAlgorithm = new Sha1Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA224_OID_ALT)) {
      digestAlgorithm = new Sha224WithRsa();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_OID_ALT)) {
      digestAlgorithm = new Sha256Digest2();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_2_OID_ALT)) {
      digestAlgorithm = new Sha256Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA384_OID_ALT)) {
      digestAlgorithm = new Sha384Digest();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_HASH_OID_ALT)) {
      digestAlgorithm = new Sha1Hash();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA224_HASH_OID_ALT)) {
      digestAlgorithm = new Sha224Hash();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA256_HASH_OID_ALT)) {
      digestAlgorithm = new Sha256Hash();
    } else if (signatureAlgorithm.matches(ObjectIdentifier.SHA224_ECDSA_OID_ALT)) {
      digestAlgorithm = new Sha224WithEcdsa();

    } else {
      throw new ParseException("Unknown hash algorithm used by this OCSP response: " + id.toString(), 0);
    }

    // Must follow the digest selection because computeTbsResponseHash reads both digestAlgorithm
    // and tbsResponseData.
    tbsResponseHash = computeTbsResponseHash();
    // Only the bit string's bytes are kept; verifySignature decodes them as DER, splits them, or
    // passes them on whole, depending on the algorithm.
    signature = ((Asn1BitString)basicResponse.getElement(2)).getBytes();

    // Element 3, when present, is the [0] certs list; each entry becomes an X509CertImpl in list
    // order.
    if (basicResponse.elementCount() > 3) {
      hdr = (Asn1Tagged)basicResponse.getElement(3);
      AsnSequence certSeq = (AsnSequence)hdr.getObject();

      signerCertificate = null;
      LinkedList certificateLinkedList =
	new LinkedList();

      for (int i = 0; i < certSeq.elementCount(); i++) {
	X509CertImpl cert =
	  new X509CertImpl((AsnSequence)certSeq.getElement(i));

	certificateLinkedList.add(cert);

	// Signer selection follows the ResponderID kind; the loop has no break, so when several
	// certificates match the last one wins, and every certificate is kept in the list regardless.
	if (responderName != null) {
	  // Select signer certificate by distinguished name
	  if (cert.getSubject().equals(responderName)) {
	    signerCertificate = cert;
	  }
	} else if (responderKeyHash != null) {
	  // Select signer certificate by the hash of its public key
	  Sha1Digest digest = new Sha1Digest();
	  // A byKey responder is matched by comparing the encoded responderKeyHash with the SHA-1
	  // digest of the certificate's encoded public key; an exception during the comparison is only
	  // logged and leaves the certificate unselected.
	  digest.update(cert.getEncodedPublicKey());
	  try {
	    if (ArrayUtil.areEqual(responderKeyHash.encode(), digest.digest())) {
	      signerCertificate = cert;
	    }
	  } catch (Exception exc) {
	    Logger.log("OCSPKeyHashComp " + exc, 10);
	  }
	} else if (isSignerCertificate(cert)) {
	  signerCertificate = cert;
        }
      }
      // Copied into a typed array sized to the list, keeping the encoded order.
      certificates = (X509CertImpl[])certificateLinkedList.toArray(
	new X509CertImpl[certificateLinkedList.size()]);
    }
    // A missing signer is not an error here; verifySignature later falls back to a caller-supplied
    // issuer certificate.
    if (null == signerCertificate) {
      Logger.logFine("This OCSP response does not contain the signing certificate of this OCSP response.");
    }
  }

  /**
   * Signer test for when neither responder name nor key hash is set; as written it always throws
   * ParseException, and being protected it can be replaced by a subclass.
   */
  protected boolean isSignerCertificate(X509CertImpl cert) throws ParseException {
    throw new ParseException("OCSPNoRespId", 0);
  }

  /**
   * Hashes the current DER encoding of ResponseData with a Digest from
   * digestAlgorithm.createDigest(); both fields must already be set, which holds only after parse
   * completed on a status-0 response.
   */
  public byte[] computeTbsResponseHash() {
    byte[] tbsResponseBytes = tbsResponseData.getEncoded();
    Digest digester = digestAlgorithm.createDigest();
    digester.update(tbsResponseBytes);
    return digester.digest();
  }

  /**
   * Reads the byName choice content as an X.500 Name sequence into responderName.
   */
  final void parseResponderName(Asn1Tagged hdr) throws ParseException {
    // ResponderID ::= CHOICE {
    //   byName               [1] Name,
    //   byKey                [2] KeyHash }
    //
    // KeyHash ::=
    //     OCTET STRING -- SHA-1 hash of responder's public key
    //                  -- (i.e., the SHA-1 hash of the value of the
    //                  --  BIT STRING subjectPublicKey of SubjectPublicKeyInfo)
    AsnSequence name = (AsnSequence)hdr.getObject();
    responderName = new X500Name(name);
  }
  /**
   * The encoding methods delegate to response, so output equals the structure held at
   * construction, not anything rebuilt from parsed fields.
   */
  @Override
  public byte[] encode() throws IOException {
    return response.encode();
  }
  @Override
  public void encodeTo(OutputStream out) throws IOException {
    response.encodeTo(out);
  }
  @Override
  public long contentLength() {
    return response.contentLength();
  }
  @Override
  public long getEncodedLength() {
    return response.getEncodedLength();
  }

  /**
   * Throws NullPointerException for a non-successful response, since parse returned before
   * producedAt was set.
   */
  public Date getProducedAt() { return producedAt.getTime(); }

  /**
   * Looks up the response extension stored under EXT_GENERALIZED_TIME_OID and returns its archive
   * cutoff date, or null when the extension is absent; a present extension that is not an
   * Asn1GeneralizedTime fails the cast.
   */
  public Date getEndTime() {
    Date nextUpdate = null;
    Asn1GeneralizedTime nextUpdateExt = (Asn1GeneralizedTime)getExtension(
      new ObjectIdentifier(ObjectIdentifier.EXT_GENERALIZED_TIME_OID));
    if (null != nextUpdateExt)
      nextUpdate = nextUpdateExt.getArchiveCutoff();
    return nextUpdate;
  }

  public X500Name getResponderName() {
    return responderName;
  }
  public X509CertImpl getSignerCertificate() {
    return signerCertificate;
  }
  public X509CertImpl[] getCertificates() {
    return certificates;
  }

  public CertStatus[] getSingleResponses() {
    return singleResponseArray;
  }

  /**
   * Null when the extension is absent; this lookup and getExtension depend on ObjectIdentifier's
   * equals and hashCode matching the ids that parse stored.
   */
  public ValueWrapper getNonce() {
    return (ValueWrapper)responseExtensions.get(
      new ObjectIdentifier(ObjectIdentifier.EXT_VALUE_OID));
  }

  public Extension getExtension(ObjectIdentifier oid) {
    return (Extension)responseExtensions.get(oid);
  }

  /**
   * Verify signature of OCSP response.
   * @param issuersCert The certificate of the CA that has signed
   * the certificate to be verified using OCSP. If the OCSP response does
   * not contain the OCSP responder's certficate, this CA must be used to
   * verify this OCSP response signature.
   * @return true if the OCSP response signature is valid and
   * false otherwise.
   * @throws ParseException if no certificate is available for verifying
   * or the signature cannot be decoded.
   */
  public boolean verifySignature(X509CertImpl issuersCert) throws ParseException, SubjectException {
    // The embedded signer found by parse is preferred; otherwise the caller's issuer certificate
    // is used, and with neither a ParseException is thrown.
    X509CertImpl useCert = null;
    if (null == signerCertificate) {
      Logger.logFine("The OCSP response does not contain the OCSP responder's certificate. Will try to validate this OCSP response with the issuer certificate of the certificate to be verified.");
      if (null == issuersCert) {
        throw new ParseException("The OCSP response does not contain the OCSP responder's certificate and the caller of this verification did not supply the issuer certificate of the certificate to be verified. Thus, no chance to verify this OCSP response's signature.",
                                 0);
      } else {
        useCert = issuersCert;
      }
    } else {
      useCert = signerCertificate;
    }

    // Set only for PSS or PKCS-style algorithm ids; for the rest it stays null and its validity
    // check below is skipped.
    OcspVerifier keyComplianceValidator = null;

    boolean isRsaPss = signatureAlgorithm.matches(ObjectIdentifier.RSASSA_PSS_OID);

    if (isRsaPss) {
      keyComplianceValidator = new PssSchemeVerifier();
    }

    // Besides choosing the compliance validator, this flag sends these ids through the RSA branch
    // below unless one of the earlier EC branches matches first.
    boolean isPkcs15SignatureAlg =
      (signatureAlgorithm.matches(ObjectIdentifier.PKCS1_SIG_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.ECDSA_SHA1_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.PKCS1_SIG_ALT_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA224_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA256_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA384_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.MD5_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA1_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA256_2_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA1_HASH_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA224_HASH_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA256_HASH_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.SHA224_ECDSA_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.RSA_PSS_SIG_OID)
       ||
       signatureAlgorithm.matches(ObjectIdentifier.DSA_OID)
       );

    if (isPkcs15SignatureAlg) {
      keyComplianceValidator = new Pkcs1SchemeVerifier();
    }

    boolean valid;
    SignatureVerifier verifyAlg;
    int keyClaimedWidth;
    int keyProvenWidth;
    // Branch order matters: the DER-encoded ECDSA ids are tested first, then plain ECDSA, then
    // RSA, and an id in none of them raises SubjectException; each branch sets valid, verifyAlg
    // and both key widths, which the checks after the chain need.
    if (signatureAlgorithm.matches(ObjectIdentifier.SHA1_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA224_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA256_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA256_2_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA384_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA1_HASH_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA224_HASH_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA256_HASH_OID_ALT)
        || signatureAlgorithm.matches(ObjectIdentifier.SHA224_ECDSA_OID_ALT)) {

      // The signature bytes here hold a DER SEQUENCE of r and s; key widths come from the
      // certificate's EC domain parameters, as the claimed field size and the prime's actual bit
      // length.
      AsnSequence signatureSequence = (AsnSequence)DerCodec.readObjectFromBytes(signature);
      EcDomainParams ecPublicKey = useCert.getEcPublicKey();
      keyClaimedWidth = ecPublicKey.getFieldBits();
      keyProvenWidth = ecPublicKey.getCurve().getPrime().bitLength();
      try {
        EcdsaVerifier ecdsa = new EcdsaVerifier(ecPublicKey.getCurve());
        verifyAlg = ecdsa;
        valid = ecdsa.verify(
                  signatureSequence,
                  tbsResponseHash,
                  ecPublicKey);
      } catch (Exception exc) {
        // A failure inside verification is rethrown as ParseException, so a false result means the
        // check ran and did not match.
        throw new ParseException("ECDSA X9.62 OCSP response verify: " +
                                 exc.toString(),
                                 0);
      }
    } else if (signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA1_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA224_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA256_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA384_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA512_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_224_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_256_OID)
               ||signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_384_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_512_OID)
               || signatureAlgorithm.matches(ObjectIdentifier.PLAIN_ECDSA_RIPEMD160_OID)
      ) {

      EcDomainParams ecPublicKey = useCert.getEcPublicKey();
      keyClaimedWidth = ecPublicKey.getFieldBits();
      keyProvenWidth = ecPublicKey.getCurve().getPrime().bitLength();
      // Plain signatures are r then s, each padded to the field size in bytes: a 256-bit field
      // gives (256 + 7) / 8 = 32 bytes, so the signature must be 64 bytes; a 521-bit field gives
      // 66 and 132.
      int numEcFieldBytes = (keyClaimedWidth + 7) / 8;
      if (2 * numEcFieldBytes != signature.length) {
        throw new ParseException("Plain ECDSA OCSP response signature has wrong length " +
                                 Hex.toHex(signature), 0);
      }

      byte[] buffer = new byte[numEcFieldBytes];
      System.arraycopy(signature, 0, buffer, 0, numEcFieldBytes);
      // Signum 1 reads each half as an unsigned big-endian integer, so a leading byte of 0x80 or
      // above is not taken as negative.
      BigInteger r = new BigInteger(1, buffer);
      buffer = new byte[numEcFieldBytes];
      System.arraycopy(signature, numEcFieldBytes, buffer, 0, numEcFieldBytes);
      BigInteger s = new BigInteger(1, buffer);

      try {
        EcdsaVerifier ecdsa = new EcdsaVerifier(ecPublicKey.getCurve());
        verifyAlg = ecdsa;
        valid = ecdsa.verify(r, s,
                                          tbsResponseHash, ecPublicKey);
      } catch (Exception exc) {
        throw new ParseException("ECDSA plain OCSP response verify: " +
                                 exc.toString(),
                                 0);
      }
    } else if (isRsaPss ||
               isPkcs15SignatureAlg ||
               signatureAlgorithm.matches(ObjectIdentifier.PKCS1_SIG_OID) ||
               signatureAlgorithm.matches(ObjectIdentifier.PKCS1_SIG_ALT_OID)) {
      // Salt length stays 0 for PKCS-style algorithms and is read from the PSS parameters
      // otherwise; the RSA verifier receives it together with the digest OID.
      int saltLength = 0;

      if (isRsaPss) {
        saltLength = rsaPssParams.getSaltLength();
        Logger.logFine("Validating a RSA PSS OCSP response signature with hash alg="
			+ digestAlgorithm.getAlgorithmName()
                        + " and salt length=" + saltLength + ".");
      }

      RsaPublicKeyParams rsaPublicKey =
        new RsaPublicKeyParams(new BigInteger(1, useCert.getRsaModulus()),
                                          new BigInteger(1, useCert.getRsaPublicExponent()));
      // modulus length in bytes, converted to bits
      keyProvenWidth = useCert.getModulusByteLength() << 3;
      // -1 stands for no claimed width with RSA; a 256-byte modulus gives a keyProvenWidth of
      // 2048.
      keyClaimedWidth = -1;
      verifyAlg = new RsaSignatureVerifier();
      // Verification goes through the static verify method; the instance in verifyAlg is only used
      // for the validity check below.
      valid = RsaSignatureVerifier.verify(signature,
                                                    tbsResponseHash,
                                                    saltLength,
                                                    digestAlgorithm.getOid(),
                                                    rsaPublicKey);
    } else {
      throw new SubjectException("Unsupported signature alg: " +
                                 signatureAlgorithm.toString(),
                                 signatureAlgorithm.toString());
    }
    // A failed check is logged with signature, hash and key in hex and still goes through the
    // validity checks below before returning false.
    if (!valid) {
      Logger.logDetail("OCSP response verify failed. Sig=" +
                          Hex.toHex(signature) + ", tbsRespHash=" +
                          Hex.toHex(tbsResponseHash) + ", pub key=" +
                          Hex.toHex(useCert.getEncodedPublicKey()));
    }

    Date validDate = null;
    int minEcBits = -1;
    int minRsaBits = -1;
    boolean forSigning = false;
    Vector oidsNotAllowed = null;
    // Every validity check is made against producedAt rather than the current time, with the other
    // arguments fixed to null, -1 and false.
    Date useDate = producedAt.getTime();
    digestAlgorithm.checkValidity(validDate,
      useDate, true, minEcBits, minRsaBits,
      forSigning, oidsNotAllowed);
    if (null != keyComplianceValidator) {
      keyComplianceValidator.checkValidity(validDate,
        useDate, true, minEcBits, minRsaBits,
        forSigning, oidsNotAllowed);
    }

    // The verifier's check receives the proven and claimed key widths in the argument slots where
    // the two calls above pass -1.
    verifyAlg.checkValidity(validDate,
      useDate, true, keyProvenWidth, keyClaimedWidth,
      forSigning, oidsNotAllowed);

    // On success the certificate used, possibly the caller's issuer certificate, becomes
    // signerCertificate, so getSignerCertificate and later calls use it without needing the issuer
    // again.
    if (valid) {
      this.signerCertificate = useCert;
    }

    return valid;
  }

  @Override
  public String format(String indent, boolean closeParen) throws ParseException {
    // Each nesting level adds four spaces to the caller's indent.
    String indentPlus1 = indent + "    ";
    String indentPlus2 = indentPlus1 + "    ";
    String indentPlus3 = indentPlus2 + "    ";
    String indentPlus4 = indentPlus3 + "    ";
    String indentPlus5 = indentPlus4 + "    ";
    String indentPlus6 = indentPlus5 + "    ";
    String indentPlus7 = indentPlus6 + "    ";
    String indentPlus8 = indentPlus7 + "    ";
    String indentPlus9 = indentPlus8 + "    ";
    String indentPlus10 = indentPlus9 + "    ";
    StringBuffer buffer = new StringBuffer();

    // The caller's indent precedes the opening brace only when closeParen is true; the closing
    // brace is always indented.
    if (closeParen)
      buffer.append(indent);
    buffer.append("{\n");

    buffer.append(indentPlus1 + "responseStatus = ");
    buffer.append(getStatusText() + "\n");

    // Null responseBytes marks a response parsed with a non-zero status, whose text is just the
    // status line inside braces.
    if (responseBytes != null) {
      buffer.append(indentPlus1 + "[responseBytes]\n");
      buffer.append(indentPlus1 + "{\n");

      buffer.append(indentPlus2 + "responseType = ");
      buffer.append(responseType.toString() + '\n');

      buffer.append(indentPlus2 + "response =\n");
      buffer.append(indentPlus2 + "{\n");

      // response (tbsResponseData).
      buffer.append(indentPlus3 + "tbsResponseData =\n");
      buffer.append(indentPlus3 + "{\n");
      buffer.append(indentPlus4 + "version = " + version + '\n');

      buffer.append(indentPlus4 + "[responderID ");
      // There is no default case because parse leaves responderIdType at 1 or 2 for any response
      // that reaches this block.
      switch (responderIdType) {
      case 1:
	buffer.append("(name)]\n");
	buffer.append(indentPlus4 + "{\n");
	buffer.append(formatResponderName(indentPlus5, true) + '\n');
	buffer.append(indentPlus4 + "}\n");
	break;
      case 2:
	buffer.append("(key)]\n");
	buffer.append(indentPlus4 + "{\n");
	buffer.append(responderKeyHash.format(indentPlus5, true)
		      + '\n');
	buffer.append(indentPlus4 + "}\n");
	break;
      }

      buffer.append(indentPlus4 + "producedAt = ");
      buffer.append(producedAt.toString() + '\n');

      buffer.append(indentPlus4 + "responses =\n");

      buffer.append(indentPlus4 + "{\n");

      // Each SingleResponse is printed from the raw ASN.1 for certID, thisUpdate and nextUpdate,
      // while status and extensions come from the parsed CertStatus at the same index.
      for (int i = 0; i < singleResponses.elementCount(); i++) {
        buffer.append(indentPlus5 + "{\n");
        // SingleResponse ::= SEQUENCE {
        //    certID                       CertID,
        //    certStatus                   CertStatus,
        //    thisUpdate                   GeneralizedTime,
	//    nextUpdate           [0]     EXPLICIT GeneralizedTime OPTIONAL,
	//    singleExtensions     [1]     EXPLICIT Extensions OPTIONAL }
	AsnSequence singleResponse = (AsnSequence)singleResponses.getElement(i);

	// certID  ::= SEQUENCE {
	//   hashAlgorithm   AlgorithmIdentifier,
	//   issuerNameHash  OCTET STRING, -- Hash of Issuer's DN
	//   issuerKeyHash   OCTET STRING, -- Hash of Issuers public key
	//   serialNumber    CertificateSerialNumber }
	AsnSequence cert_id = (AsnSequence)singleResponse.getElement(0);
        buffer.append(indentPlus6 + "certID =\n");
        buffer.append(indentPlus6 + "{\n");

	buffer.append(indentPlus7 + "hashAlgorithm =\n");
	AlgorithmIdentifier algId = new AlgorithmIdentifier((AsnSequence)cert_id.getElement(0));
	buffer.append(algId.format(indentPlus7, true) + '\n');

	buffer.append(indentPlus7 + "issuerNameHash=\n");
	buffer.append(cert_id.getElement(1).format(indentPlus8, true) +
		     '\n');

	buffer.append(indentPlus7 + "issuerKeyHash=\n");
	buffer.append(cert_id.getElement(2).format(indentPlus8, true) +
		     '\n');

	buffer.append(indentPlus7 + "serialNumber=\n");
	buffer.append(cert_id.getElement(3).format(indentPlus8, true) +
		     '\n');
        buffer.append(indentPlus6 + "}\n");

        // certStatus ::= CHOICE {
        //   good          [0] IMPLICIT NULL,
        //   revoked       [1] IMPLICIT RevokedInfo,
        //   unknown       [2] IMPLICIT UnknownInfo }
        // RevokedInfo ::= SEQUENCE {
        //   revocationTime              GeneralizedTime,
	//   revocationReason    [0] EXPLICIT CRLReason OPTIONAL }
	buffer.append(indentPlus6 + "certStatus =\n");
        buffer.append(singleResponseArray[i].format(indentPlus6, true));
        buffer.append(indentPlus6 + "\n");

	AsnTime thisUpdate = (AsnTime)singleResponse.getElement(2);
	buffer.append(indentPlus6 + "thisUpdate = ");
	buffer.append(thisUpdate.toString() + '\n');

	// Only a nextUpdate placed directly at index 3 with tag 0 is printed; a singleExtensions
	// element there prints nothing in this block.
	if (singleResponse.elementCount() > 3) {
	  Asn1Tagged _Third = (Asn1Tagged)singleResponse.getElement(3);
	  if (_Third.getTagNo()==0) {
	    AsnTime nextUpdate = (AsnTime)_Third.getObject();
	    buffer.append(indentPlus6 + "nextUpdate = ");
	    buffer.append(nextUpdate.toString() + '\n');
	  }
	}

	buffer.append(indentPlus6 + "singleExtensions =\n");
        buffer.append(singleResponseArray[i].formatExtensions(indentPlus6, true) + '\n');

        buffer.append(indentPlus5 + "}\n");
      }
      buffer.append(indentPlus4 + "}\n");

      // Hashtable enumeration order is unspecified, so extensions may print in a different order
      // than they were encoded.
      if (responseExtensions.size() > 0) {
      	buffer.append(indentPlus4 + "[responseExtensions]\n");
        buffer.append(indentPlus4 + "{\n");
        Enumeration enumeration = responseExtensions.elements();
        while (enumeration.hasMoreElements()) {
          Extension item = (Extension)enumeration.nextElement();
          buffer.append(item.getExtnId().format(indentPlus5, true));
          buffer.append(" = ");
          buffer.append(item.format(indentPlus5, false) + '\n');
        }
        buffer.append(indentPlus4 + "}\n");
      }
      buffer.append(indentPlus3 + "}\n");

      // signatureAlgorithm AlgorithmIdentifier,
      // signature          BIT STRING,
      // certs         [0]  EXPLICIT SEQUENCE OF Certificate OPTIONAL }
      buffer.append(indentPlus3 + "signatureAlgorithm =\n");
      AlgorithmIdentifier id =
	new AlgorithmIdentifier((AsnSequence)basicResponse.getElement(1));
      buffer.append(id.format(indentPlus3, true) + '\n');

      buffer.append(indentPlus3 + "signature =\n");
      buffer.append(indentPlus3 + "{\n");
      buffer.append(((Asn1BitString)basicResponse.getElement(2)).format(indentPlus4, true) + '\n');
      buffer.append(indentPlus3 + "}\n");

      // Printed only when the basic response carried a certs element.
      if (certificates != null) {
        buffer.append(indentPlus3 + "[certs]\n");
        buffer.append(indentPlus3 + "{\n");
        for (X509CertImpl cert : certificates) {
          buffer.append(cert.format(indentPlus4, true) + '\n');
        }
        buffer.append(indentPlus3 + "}\n");
      }
      buffer.append(indentPlus2 + "}\n");
      buffer.append(indentPlus1 + "}\n");
    }
    // The closing brace aligns with the caller's indent.
    buffer.append(indent);
    buffer.append("}");
    return buffer.toString();

  }

  /** Format the responder name of the OCSP response. */
  public String formatResponderName(String indent, boolean openParen) throws ParseException {
    // Throws NullPointerException when the responder was identified by key hash, since
    // responderName is then null.
    return getResponderName().format(indent, openParen);
  }

  /** Return integer code of the OCSP response status. */
  public int getStatusCode() {
    // Set on every constructed object, since both parse paths read or assign responseStatus first.
    return responseStatus.getValue().intValue();
  }

  /** Return descriptive text of the OCSP response status. */
  public String getStatusText() {
    String s = null;
    // Codes 0 to 3, 5 and 6 get text; 4 and any other value give unknown.
    switch (responseStatus.getValue().intValue()) {
    case 0:  s="successful"; break;
    case 1:  s="malformed request"; break;
    case 2:  s="internal error in issuer"; break;
    case 3:  s="try again later"; break;
    case 5:  s="must sign the request"; break;
    case 6:  s="request unauthorized"; break;
    default: s="unknown"; break;
    }
    return s;
  }
}
