package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * An X.509 certificate, either parsed from DER or built from parts. When parsed from raw bytes it
 * keeps them, so that encoding and hashing reproduce exactly what the issuer signed.
 */
public class X509CertImpl extends Certificate2 implements Described {
	/** Public key */
	private byte[] publicKeyEncoded;
	private byte[] rsaModulus;
	private byte[] rsaPublicExponent;
	private EcDomainParams ecPublicKey;
	private ObjectIdentifier signatureAlgorithmOid;
	/** Signaling wether the AlgorithmIdentifier of the signature algorithm had a params field. (Needed for rebuilding the certificate 1:1.) */
	private boolean signatureAlgorithmHasParams = true;
	/** Parameters for RSA-PSS */
	private RsaPssParams tbsPssParams;
	private ObjectIdentifier publicKeyOid;
	/** The size of the public key in bits */
	private int publicKeySize;
	private Asn1Object publicKeyParams = new Asn1Null();
	private X500Name subjectName;
	private Asn1Tagged issuerUniqueId;
	private Asn1Tagged subjectUniqueId;
	private Long validationTime;
	private boolean trustAnchor;
	/** The certificate and its TBS part as received, or null if built from parts or not in DER */
	private byte[] receivedCert;
	private byte[] receivedTbs;
	/** Set by the trust store for trusted CA certificates */
	private Date serviceStart;
	private Integer credibilityClass;


	// ------------------------------------------------------------------------
	// ---[ Konstruktor ]---
	// ------------------------------------------------------------------------
	/**
	 * @throws IOException If an exception occurs while parsing the given raw bytes as certificate.
	 */
	public X509CertImpl(byte[] raw) throws ParseException, IOException {
		this(new ByteArrayInputStream(raw), false);
		// Runs only after parsing succeeded, so a malformed certificate throws before any bytes
		// are kept.
		this.keepReceived(raw);
	}
	
	/**
	 * @throws IOException If an exception occurs while parsing the given raw bytes as certificate.
	 */
	public X509CertImpl(byte[] raw, boolean trustAnchor) throws ParseException, IOException {
		this(new ByteArrayInputStream(raw), trustAnchor);
		this.keepReceived(raw);
	}

	/**
	 * Keeps the certificate and its TBS part as received, so that they are encoded and hashed byte for byte
	 * as they were signed. A certificate behind a type identifier is encoded again.
	 */
	private void keepReceived(byte[] raw) {
		// Skips the outer tag and length to find where the TBS part starts. Example: 30 82 04 A1
		// has two length bytes, so tbsStart is 2 + 2 = 4. A short length such as 30 45 gives
		// tbsStart 2.
		int tbsStart = (raw[1] & 0xff) > 0x80 ? 2 + (raw[1] & 0x7f) : 2;
		// If the first inner element is not a SEQUENCE (0x30), the certificate is wrapped behind a
		// type identifier. Nothing is kept, and it is encoded again from the parsed fields.
		if (raw[tbsStart] != 0x30) return;
		this.receivedCert = tlvAt(raw, 0);
		this.receivedTbs = tlvAt(raw, tbsStart);
	}

	/**
	 * Returns the value (tag, length and content) that begins at the offset, or null if its length is indefinite.
	 */
	private static byte[] tlvAt(byte[] b, int off) {
		// n is the first length byte. Below 0x80 it is the length itself; above 0x80 its low 7
		// bits count the length bytes that follow.
		int n = b[off + 1] & 0xff, pos = off + 2, len = n;
		if (n == 0x80) return null;
		// Example: length bytes 82 01 F4 give len 0x01F4 = 500 and pos = off + 4, so 504 bytes are
		// returned.
		if (n > 0x80) for (len = 0, n &= 0x7f; n > 0; n--) len = (len << 8) | (b[pos++] & 0xff);
		return Arrays.copyOfRange(b, off, pos + len);
	}
	
	/**
	 * Reads one DER object, which must be a SEQUENCE. trustAnchor is set only after parse has
	 * succeeded.
	 */
	private X509CertImpl(InputStream certStream, boolean trustAnchor) throws ParseException, IOException {
		if (null == certStream) throw new IOException("Cannot parse certificate data: No data provided.");
		Asn1Object rootObj = DerCodec.readObject(certStream);
		if (!(rootObj instanceof AsnSequence)) {
			String className = (null == rootObj ? "<null obj>" : rootObj.getClass().getName());
			throw new ParseException("Invalid X509Cert class: " + className, 0);
		}
		AsnSequence seq = (AsnSequence) rootObj;
		this.parse(seq);
		
		this.trustAnchor = trustAnchor;
	}

	/**
	 * @throws ParseException If an exception occurs while parsing the given ASN.1 object as a certificate.
	 * @see #parse(AsnSequence)
	 */
	public X509CertImpl(AsnSequence seq) throws ParseException {
		this.parse(seq);
	}

	/**
	 * Parses the given certificate sequence into this instance.
	 */
	protected synchronized void parse(AsnSequence seq) throws ParseException {
		// Check the input
		if (null == seq) throw new ParseException("cert is null", 0);
		Asn1Object elem = seq.getElement(0);
		// If the certificate has been prepended with an ObjectIdentifier, this is to be skipped:
		if ( (elem instanceof ObjectIdentifier)
			 && (((ObjectIdentifier) elem).matches(ObjectIdentifier.WRAPPED_CERT_TYPE)
				 || ((ObjectIdentifier) elem).matches(ObjectIdentifier.WRAPPED_CERT_TYPE_ALT)
				 || ((ObjectIdentifier) elem).matches(ObjectIdentifier.WRAPPED_CERT_TYPE_OTHER)) ) {
			// The wrapped form carries the certificate as its second element. From here on seq is
			// the certificate itself.
			seq = (AsnSequence) seq.getElement(1);
		}
		
		// Tbs Certificate is always the first element
		AsnSequence tbsCert = (AsnSequence) seq.getElement(0);
		// Index of the next TBS field. It is shifted by one when the optional version field is
		// present.
		int cutter = 0;
		
		// From RFC 5280 (RFC 3280 analog):
		// TBSCertificate  ::=  SEQUENCE  {
		//      version         [0]  EXPLICIT Version DEFAULT v1,
		//      serialNumber         CertificateSerialNumber,
		//      signature            AlgorithmIdentifier,
		//      issuer               Name,
		//      validity             Validity,
		//      subject              Name,
		//      subjectPublicKeyInfo SubjectPublicKeyInfo,
		//      issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
		//                           -- If present, version MUST be v2 or v3
		//      subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
		//                           -- If present, version MUST be v2 or v3
		//      extensions      [3]  EXPLICIT Extensions OPTIONAL
		//                           -- If present, version MUST be v3
		//      }
		elem = tbsCert.getElement(cutter);
		// The version is present only as the [0] element. Its value is one less than the version
		// number, so 2 means v3.
		if (elem instanceof Asn1Tagged) {
			elem = ((Asn1Tagged) elem).getObject();
			this.version = ((Asn1Integer2) elem).getValue(); // version
			cutter += 1;
		}
		else {
			// An absent version means v1, stored as 0, matching the DEFAULT in the schema.
			byte[] bb = {0};
			this.version = new BigInteger(bb); // no version field - v1
		}
		
		serialNumber = ((Asn1Integer2) tbsCert.getElement(cutter++)).getValue();
		AlgorithmIdentifier sigAlg = new AlgorithmIdentifier((AsnSequence) tbsCert.getElement(cutter++));
		this.signatureAlgorithmOid = sigAlg.getAlgorithm();
		this.signatureAlgorithmHasParams = sigAlg.getElementCount() > 1;
		if (this.signatureAlgorithmOid.matches(ObjectIdentifier.RSASSA_PSS)) {
			// PSS parameters of the inner algorithm are kept. The outer algorithm at 391 takes its
			// hash algorithm from them.
			this.tbsPssParams = new RsaPssParams((AsnSequence)sigAlg.getParameters(), (ObjectIdentifier)null);
		}
		AsnSequence issuer = (AsnSequence) tbsCert.getElement(cutter++);
		this.issuerName = new X500Name(issuer);
		AsnSequence valPeriod = (AsnSequence) tbsCert.getElement(cutter++);
		notBefore = (AsnTime) valPeriod.getElement(0);
		notAfter = (AsnTime) valPeriod.getElement(1);
		AsnSequence subject = (AsnSequence) tbsCert.getElement(cutter++);
		subjectName = new X500Name(subject);
		
		AsnSequence subjectPublicKeyInfo = (AsnSequence) tbsCert.getElement(cutter++);
		AsnSequence pubAlg = (AsnSequence) subjectPublicKeyInfo.getElement(0);
		
		// Public key algorithm and its optional parameters
		this.publicKeyOid = (ObjectIdentifier) pubAlg.getElement(0);
		
		// Absent parameters are stored as null, not as the field's Asn1Null default, so that
		// buildTbsCertificate leaves them out again.
		if (pubAlg.elementCount() == 1) this.publicKeyParams = null;
		else this.publicKeyParams = pubAlg.getElement(1);
	
		// Content of the public key bit string
		this.publicKeyEncoded = ((Asn1BitString) subjectPublicKeyInfo.getElement(1)).getBytes();
		
		if (this.publicKeyOid.matches(ObjectIdentifier.EC_PUBLIC_KEY)) {
			EcCurveBase curve = EcCurveBase.fromParameters(this.publicKeyParams);
			
			try {
				this.ecPublicKey = new EcDomainParams(curve, this.publicKeyEncoded);
				// Key size is the bit length of the curve's field prime; a 256-bit prime gives
				// 256.
				this.publicKeySize = this.ecPublicKey.getCurve().getPrime().bitLength();
			}
			catch (Exception e) {
				throw new ParseException("Invalid EC pub key: " + e, 0);
			}
		}
		else {
			// Every non-EC key is read as SEQUENCE { modulus, publicExponent }. A key of another
			// shape fails here.
			ByteArrayInputStream pubstream = new ByteArrayInputStream(this.publicKeyEncoded);
			AsnSequence pubKeyInfo = null;
			try {
				Asn1Object publicKeyObj = DerCodec.readObject(pubstream);
				if (!(publicKeyObj instanceof AsnSequence)) throw new ParseException("Invalid pubKey in cert class: " + publicKeyObj.getClass().getName(), 0);
				pubKeyInfo = (AsnSequence)publicKeyObj;
	
				pubstream.close();
				this.rsaModulus = ((Asn1Integer2) pubKeyInfo.getElement(0)).getValueBytes();
				// Bytes times 8, with a leading sign byte not counted. A 257-byte modulus starting
				// with 0 gives 256 << 3 = 2048.
				this.publicKeySize = this.getModulusByteLength() << 3;
				Asn1Integer2 exponent = (Asn1Integer2) pubKeyInfo.getElement(1);
				this.rsaPublicExponent = exponent.getValueBytes();
				// An exponent of 1 would make the public operation the identity, so such a key is
				// refused.
				if (exponent.getValue().equals(BigInteger.valueOf(1L))) {
					throw new ParseException("Public exponent is 1. Cerificate is unsafe.", 1);
				}
			}
			catch (IOException e) {
				throw new ParseException("pub key in cert: " + e.getMessage(), 0);
			}
		}
		
		this.attributesList = new LinkedList<Extension>();
		// get optional extensions & uniqueIdentifiers
		for (int i = 7; i < tbsCert.elementCount(); i++) {
			Asn1Tagged tagged = (Asn1Tagged) tbsCert.getElement(i);
			switch (tagged.getTagNo()) {
				case 1:
					issuerUniqueId = tagged;
					break;
				case 2:
					subjectUniqueId = tagged;
					break;
				case 3: {
					AsnSequence extensions = (AsnSequence) tagged.getObject();
					int pos = 0;
					while (pos < extensions.elementCount()) {
						AsnSequence extensionSeq = (AsnSequence) extensions.getElement(pos);
						try {
							Extension extension = Extension.parseExtension(extensionSeq);
							this.attributesList.add(extension);
							// pos advances only after a successful parse. A failing extension
							// aborts the whole certificate.
							pos += 1;
						}
						catch (IOException e) {
							throw new ParseException("Cannot parse certificate extension:  " + e.getMessage(), i);
						}
					}
					break;
				}
				default:
					// Any tag other than 1, 2 or 3 rejects the certificate.
					throw new ParseException("Found tagged object with tag " + tagged.getTagNo() + " in TBSCertificate.", i);
			}
		}

		// Value signature algorithm Identifier
		sigAlg = new AlgorithmIdentifier((AsnSequence) seq.getElement(1));
		signatureAlgorithm = sigAlg.getAlgorithm();
		sigAlgHasParams = sigAlg.getElementCount() > 1;
		if (signatureAlgorithm.matches(ObjectIdentifier.RSASSA_PSS)) {
			// An outer PSS algorithm is accepted only together with inner PSS parameters, whose
			// hash algorithm it inherits.
			if (null == this.tbsPssParams) {
				throw new ParseException("Found RSA-PSS parameters in the signature algorithm of the certificate but not in TBSCertificate.", 0);
			}
			ObjectIdentifier hashAlgorithm = tbsPssParams.getHashAlgorithm();
			pssParams = new RsaPssParams((AsnSequence)sigAlg.getParameters(), hashAlgorithm);
			signatureEngine = DigestFactory.getDigest(pssParams.getHashAlgorithm());
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA1_DIGEST)) {
			signatureEngine = new Sha1Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA256_DIGEST2)) {
			signatureEngine = new Sha256Digest2();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA256_DIGEST)) {
			signatureEngine = new Sha256Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA384_DIGEST)) {
			signatureEngine = new Sha384Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA224_WITH_RSA)) {
			signatureEngine = new Sha224WithRsa();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA224_HASH)) {
			signatureEngine = new Sha224Hash();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA256_HASH)) {
			signatureEngine = new Sha256Hash();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA224_WITH_ECDSA)) {
			signatureEngine = new Sha224WithEcdsa();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA1_HASH)) {
			signatureEngine = new Sha1Hash();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_DSA)) {
			signatureEngine = new DsaDigester();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_MD5)) {
			signatureEngine = new Md5Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_ECDSA_SHA1_ALT)) {
			signatureEngine = new EcdsaSha1Alt();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_RSA_PSS_DIGEST)) {
			signatureEngine = new Sha1Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA1_DIGEST_ALT)) {
			signatureEngine = new Sha1Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA224_WITH_RSA_ALT)) {
			signatureEngine = new Sha224WithRsa();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA256_DIGEST2_ALT)) {
			signatureEngine = new Sha256Digest2();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA256_DIGEST_ALT)) {
			signatureEngine = new Sha256Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA384_DIGEST_ALT)) {
			signatureEngine = new Sha384Digest();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA1_HASH_ALT)) {
			signatureEngine = new Sha1Hash();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA224_HASH_ALT)) {
			signatureEngine = new Sha224Hash();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA256_HASH_ALT)) {
			signatureEngine = new Sha256Hash();
		}
		else if (signatureAlgorithm.matches(ObjectIdentifier.SIG_SHA224_WITH_ECDSA_ALT)) {
			signatureEngine = new Sha224WithEcdsa();
		}
		else {
			throw new ParseException("Unknown hash algorithm used by this certificate: " + sigAlg.toString(), 0);
		}
		// The signature bytes are stored without the BIT STRING's unused-bits byte. getSignedData
		// adds it back.
		signatureValue = ((Asn1BitString) seq.getElement(2)).getBytes();
	}
	
	public X500Name getSubject() {
		return this.subjectName;
	}
	
	public byte[] getEncodedPublicKey() {
		return this.publicKeyEncoded;
	}
	
	/**
	 * Get the (RSA) modulus of this public key. The returned array may begin with number byte 0 if this byte has been used
	 * to fill up the array to its fixed size, in order to prevent that the array itself is interpreted as a negative number. 
	 */
	public byte[] getRsaModulus() {
		return this.rsaModulus;
	}
	
	/**
	 * Get the length of the modulus in the range of bytes.
	 * @return Number of bytes of the modulus if this key is a RSA key, without a leading zero byte.
	 *  If the key is a EC key, <code>0</code> is returned.
	 */
	public int getModulusByteLength() {
		if ( null == this.rsaModulus || 1 > this.rsaModulus.length ) return 0;
		// Example: a 129-byte array starting with 0 is reported as 128 bytes.
		if ( this.rsaModulus[0] == 0 ) return ( this.rsaModulus.length - 1 ); // "position 0" has been introduced because Java interprets byte arrays as signed variables.
		return this.rsaModulus.length;
	}
	
	public byte[] getRsaPublicExponent() {
		return this.rsaPublicExponent;
	}
	
	public EcDomainParams getEcPublicKey() {
		return this.ecPublicKey;
	}

	/**
	 * Returns true for an RSA key.
	 */
	public boolean isRsa() {
		// Only the RSA branch of parse sets the modulus, so this is false for EC keys.
		return null != this.rsaModulus;
	}

	/**
	 * Returns the SHA-1 hash of the public key (the content of its BIT STRING), as an OCSP CertID names the
	 * key of the issuer.
	 */
	public byte[] getKeyHash() {
		// Hashes only the content of the key BIT STRING, without tag, length or unused-bits byte.
		// This is the form an OCSP issuerKeyHash uses.
		Digest sha1 = new Sha1Digest();
		sha1.update(this.publicKeyEncoded);
		return sha1.digest();
	}

	/**
	 * Returns true if the certificate states that it is qualified (ETSI QC statement QcCompliance).
	 */
	public boolean isQualified() {
		Extension[] extensions = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.QC_STATEMENTS));
		for (int i = 0; null != extensions && i < extensions.length; i++) {
			AsnSequence statements = (AsnSequence) extensions[i].value;
			for (int j = 0; j < statements.elementCount(); j++) {
				// The first element of each statement SEQUENCE is its statement identifier. The
				// first match ends the search.
				if (((ObjectIdentifier) ((AsnSequence) statements.getElement(j)).getElement(0)).matches(ObjectIdentifier.EMPTY_STATEMENT)) return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if a signature with this certificate requires its revocation status to be checked:
	 * qualified signatures must prove it.
	 */
	public boolean requiresRevocationCheck() {
		return isQualified();
	}

	/**
	 * Returns true if the certificate is blocked (revoked).
	 */

	public boolean isBlocked() {
		return null != this.getRevocationDate();
	}

	/**
	 * Sets the date from which the trust store trusts this CA certificate.
	 * @param serviceStart May be null.
	 */
	public void setServiceStart(Date serviceStart) {
		this.serviceStart = serviceStart;
	}

	/**
	 * Sets the trustworthiness category that the trust store gives this CA certificate.
	 * @param credibilityClass May be null.
	 */
	public void setCredibilityClass(Integer credibilityClass) {
		this.credibilityClass = credibilityClass;
	}
	
	@Override
	public Extension[] getExtensions(ObjectIdentifier oid) {
		LinkedList<Extension> selection = new LinkedList<Extension>();
		for (Extension extension : this.attributesList) {
			if (extension.getExtnId().equals(oid)) selection.add(extension);
		}
		// Returns null rather than an empty array when nothing matches, and callers test for null.
		// Order follows the certificate.
		return selection.isEmpty() ? null : selection.toArray(new Extension[selection.size()]);
	}

	@Override
	public Extension[] getExtensionsByOid(ObjectIdentifier oid) {
		return this.getExtensions(oid);
	}

	public boolean hasProfessionalNumber() {
		if ( subjectName.getDnQualifier() != null ) {
			return true;
		}
		String subjectCommonName = this.getSubject().getCommonName();
		if ( subjectCommonName != null ) {
			// A ":PN" anywhere in the common name counts, and a dnQualifier counts regardless of
			// the common name.
			return ( subjectCommonName.indexOf(":PN") >= 0 ) ;
		}
		return false;
	}

	/**
	 * Generate an AsnSequence containing the full certificate.
	 */
	@Override
	protected AsnSequence getSignedData() throws IOException {
		AsnSequence cert = new AsnSequence(true);
		
		cert.addElement(this.buildTbsCertificate());
		AsnSequence sigAlg = new AsnSequence(true);
		cert.addElement(sigAlg);
		// Check if signature algorithm instance has already been created:
		if ( null == signatureAlgorithm ) {
			// identifiers for SHA with RSA and ECDSA
			signatureAlgorithm = (getEcPublicKey() != null) ? signatureEngine.getEcdsaAlgorithmId() : signatureEngine.getRsaAlgorithmId();
		}
		sigAlg.addElement(signatureAlgorithm);
		// PSS parameters take the place of the NULL parameter. A NULL is written only if the
		// parsed identifier had parameters.
		if ( null != pssParams ) {
			sigAlg.addElement(pssParams);
		}
		else if ( this.sigAlgHasParams ) {
			sigAlg.addElement(new Asn1Null());
		}
		// Prepends the unused-bits count 0, restoring the BIT STRING content that parse stripped.
		byte[] newSignature = new byte[1+this.signatureValue.length];
		System.arraycopy(this.signatureValue, 0, newSignature, 1, this.signatureValue.length); // leading zero byte
		// Add signature after tbscertificate: BIT STRING containing padded signature bytes
		cert.addElement(new Asn1BitString(newSignature));
		
		return cert;
	}

	/**
	 * Stream the full certificate to an OutputStream.
	 */
	@Override
	public void encodeTo(OutputStream out) throws IOException {
		if ( null == this.signatureValue ) {
			throw new IOException("The signature has to be set before calling getEncoded.");
		}
		// Received bytes are written unchanged, so the issuer's signature stays valid even when a
		// re-encoding would differ.
		if (null != this.receivedCert) out.write(this.receivedCert);
		else this.getSignedData().encodeTo(out);
	}

	@Override
	public long getEncodedLength() {
		// Must agree with encodeTo on which bytes are written.
		return null != this.receivedCert ? this.receivedCert.length : super.getEncodedLength();
	}

	private final synchronized AsnSequence buildTbsCertificate() throws IOException {
		// Requires either a complete RSA key (modulus and exponent) or an EC key.
		if ( null == this.serialNumber ||
			 null == this.issuerName || 
			 null == this.subjectName ||
			 null == this.notBefore || 
			 null == this.notAfter ||
			 ( null == this.rsaPublicExponent || null == this.rsaModulus ) && null == this.ecPublicKey ) {
			throw new IOException("getTbsCert params");
		}
		AsnSequence tbsCert = new AsnSequence(true);
		// Version 0 (v1) is omitted, since DER leaves out a field equal to its DEFAULT.
		if ( this.version.intValue() != 0 ) tbsCert.addElement(new Asn1Tagged(new Asn1Integer2(version), 0, false));
		tbsCert.addElement(new Asn1Integer2(this.serialNumber));
		AsnSequence sigAlgSeq = new AsnSequence(true);
		tbsCert.addElement(sigAlgSeq);
		// Check if signature algorithm instance has already been created:
		if (null == this.signatureAlgorithmOid) {
			// identifiers for SHA with RSA and ECDSA
			signatureAlgorithmOid = (getEcPublicKey() != null) ? signatureEngine.getEcdsaAlgorithmId() : signatureEngine.getRsaAlgorithmId();
		}
		sigAlgSeq.addElement(signatureAlgorithmOid);
		if (null != this.tbsPssParams) sigAlgSeq.addElement(this.tbsPssParams);
		else if (this.signatureAlgorithmHasParams) sigAlgSeq.addElement(new Asn1Null());
		tbsCert.addElement(issuerName);
		AsnSequence validitySequence = new AsnSequence(true);
		tbsCert.addElement(validitySequence);
		validitySequence.addElement(notBefore);
		validitySequence.addElement(notAfter);
		tbsCert.addElement(this.subjectName);
		AsnSequence spki = new AsnSequence(true);
		tbsCert.addElement(spki);
		AsnSequence algorithm = new AsnSequence(true);
		spki.addElement(algorithm);
		algorithm.addElement(publicKeyOid);
		if (null != this.publicKeyParams) algorithm.addElement(this.publicKeyParams);
		// Overwrites publicKeyEncoded with the key encoded from the parsed parts, so
		// getEncodedPublicKey reflects the last rebuild.
		if (null != this.ecPublicKey) this.publicKeyEncoded = this.ecPublicKey.getEncoded();
		else {
			AsnSequence subjectPublicKey = new AsnSequence(true);
			subjectPublicKey.addElement(new Asn1Integer2(this.rsaModulus));
			subjectPublicKey.addElement(new Asn1Integer2(this.rsaPublicExponent));
			this.publicKeyEncoded = subjectPublicKey.getEncoded();
		}
		// Prepends the unused-bits count 0 to the key BIT STRING.
		byte[] newQ = new byte[1+publicKeyEncoded.length]; // leading zero byte
		System.arraycopy(publicKeyEncoded, 0, newQ, 1, publicKeyEncoded.length);
		spki.addElement(new Asn1BitString(newQ));
		
		// Add optional AsnObjects
		if (issuerUniqueId != null) tbsCert.addElement(issuerUniqueId);
		if (subjectUniqueId != null) tbsCert.addElement(subjectUniqueId);

		// Extensions
		if (this.attributesList.size() > 0) {
			AsnSequence extensions = new AsnSequence(true);
			// The [3] wrapper is written only when there is at least one extension.
			tbsCert.addElement(new Asn1Tagged(extensions, 3, false));
			for (int i = 0; i < this.attributesList.size(); i++) {
				extensions.addElement(this.attributesList.get(i));
			}
		}
		return tbsCert;
	}
	
	/**
	 * Get the digest of the tbsCertificate.
	 * @return The cryptographic digest value over the DER encoded tbsCertificate part.
	 */
	@Override
	public byte[] getTbsBytes() throws IOException {
		// The received TBS is hashed as it was signed. It is rebuilt only when no DER bytes were
		// kept.
		byte[] tbsbyte = null != this.receivedTbs ? this.receivedTbs : this.buildTbsCertificate().getEncoded();
		// The digest comes from the engine chosen in parse, so a certificate not created by parse
		// needs signatureEngine set.
		Digest digest = signatureEngine.createDigest();
		digest.update(tbsbyte);
		return digest.digest();
	}

	@Override
	public String format(String space, boolean indent) throws ParseException {
		String dubDub = space + "    ";
		String trip = dubDub + "    ";
		String quad = trip + "    ";
		String quint = quad + "    ";
		String sext = quint + "    ";
		String sept = sext + "    ";
		
		StringBuffer ret = new StringBuffer();
		if (indent) ret.append(space);
		ret.append("{\n");
		ret.append(dubDub + "tbsCertificate = \n");
		ret.append(dubDub + "{\n");
		// Stored version is zero-based, so 1 is added for display.
		ret.append(trip + "version = " + (version.intValue()+1) + '\n');
		ret.append(trip + "serialNumber = " + serialNumber.toString(10) + '\n');
		ret.append(trip + "signatureAlgorithm = " + this.signatureAlgorithmOid.toString() + '\n');
		ret.append(trip + "issuer = \n");
		ret.append(issuerName.format(trip, true) + "\n");
		ret.append(trip + "valid not before = " + notBefore.toString() + '\n');
		ret.append(trip + "valid not after = " + notAfter.toString() + '\n');
		ret.append(trip + "subject = \n");
		ret.append(subjectName.format(trip, true) + "\n");
		ret.append(trip + "subjectPublicKeyInfo = \n");
		ret.append(trip + "{\n");
		ret.append(quad + "algorithm = " + this.publicKeyOid.toString() + '\n');
		ret.append(quad + "subject public key =\n");
		ret.append(quad + "{\n");
		if (this.ecPublicKey != null) {
			ret.append(quint + " curve = "+ this.ecPublicKey.getCurve() + '\n');
			ret.append(quint + " point = " + this.ecPublicKey);
		}
		else {
			ret.append(quint + "modulus=");
			appendBytes(rsaModulus, ret, sept, false);
			ret.append('\n' + quint + "public exponent =");
			appendBytes(this.rsaPublicExponent, ret, sept, false);
		}
		ret.append('\n' + quad + "}\n");
		ret.append(trip + "}\n");
		ret.append(trip +"extensions = \n");
		ret.append(trip + "{\n");
		for (Extension extension : attributesList) {
			ret.append(extension.getExtnId().format(quad, true));
			ret.append(" = ");
			ret.append(extension.format(quad, false) + '\n');
		}
		ret.append(trip + "}\n");
		ret.append(dubDub + "}\n");
		ret.append(dubDub + "signatureAlgorithm = " + signatureAlgorithm.toString() + '\n');
		ret.append(dubDub + "signatureValue =");
		appendBytes(this.signatureValue, ret, sext, false);
		ret.append("\n" + space + "}");
		return ret.toString();
	}
	
	/**
	 * Get the distinct values of all SuBJECT alternative NAMES.
	 */
	public String[] getSubjectAltNames() {
		HashSet<String> names = new HashSet<String>();
		
		// get subject alternative names from common name
		String commonName = subjectName != null ? subjectName.getCommonName() : null;
		// Lowercasing makes duplicates that differ only in case collapse to one entry. The subject
		// common name is included with the alternative names.
		if (commonName != null) names.add(commonName.toLowerCase());
		
		// get subject alternative names from extension
		Extension[] extensions = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_ALT_NAME));
		if (null != extensions) {
			for (Extension extension : extensions) {
				SubjectNameAttributes altNameExtension = (SubjectNameAttributes) extension;
				String[] altNames = altNameExtension.getAdditionalValues();
				for (String altName : altNames) {
					names.add(altName.toLowerCase());
				}
			}
		}
		
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Set an exceptional epoch date as validation time.
	 * 
	 * @param validationTime May be null.
	 */
	public void setValidationTime(Long validationTime) {
		this.validationTime = validationTime;
	}
	
	/* Returns null if extension is not present. */
	public String getProfessionItems() {
		Extension[] extensions = this.getExtensionsByOid(new ObjectIdentifier(ObjectIdentifier.ADMISSION_SYNTAX));
		StringBuffer policies = new StringBuffer();
		if (null != extensions) {
			for (int i = 0; i < extensions.length; i++) {
				AdmissionSyntax admSyntaxExtension = (AdmissionSyntax) extensions[i];
				Admissions2[] admissions = admSyntaxExtension.getAdmissions();
				if (null != admissions) {
					for (int j = 0; j < admissions.length; j++) {
						Admissions2 admission = admissions[j];
						Admissions[] professionInfos = admission.getProfessionInfos();
						if (null != professionInfos) {
							for (int k = 0; k < professionInfos.length; k++) {
								String[] policyStrings = professionInfos[k].getProfessionItemStrings();
								if (null != policyStrings) {
									for (int l = 0; l < policyStrings.length; l++) {
										if (l > 0) {
											policies.append(", ");
										}
										policies.append(policyStrings[l]);
									}
								}
							}
						}
					}
				}
			}
		}
		// Empty output yields null, also when extensions exist but hold no profession items.
		return policies.length() < 1 ? null : policies.toString();
	}

	/* Returns null if extension is not present. */
	public String getProcuration() {
		Extension[] extensions = this.getExtensionsByOid(new ObjectIdentifier(ObjectIdentifier.PROCURATION));
		StringBuffer accessInfoInstance = new StringBuffer();
		if (null != extensions) {
			for (int i = 0; i < extensions.length; i++) {
				Procuration accessInfoExt = (Procuration) extensions[i];
				accessInfoInstance.append(accessInfoExt.getType());
				accessInfoInstance.append(", ");
				X500Name name = accessInfoExt.getName();
				accessInfoInstance.append(name.getOrganization());
				accessInfoInstance.append(", ");
				accessInfoInstance.append(name.getStreetAddress());
				accessInfoInstance.append(", ");
				accessInfoInstance.append(name.getEmailAddress());
				accessInfoInstance.append(" ");
				accessInfoInstance.append(name.getLocality());
				// Entries for several extensions are joined by ", ", with none after the last.
				if (i < extensions.length - 1) accessInfoInstance.append(", ");
			}
		}
		return accessInfoInstance.length() < 1 ? null : accessInfoInstance.toString();
	}

	public SubjectDirectoryAttributes2 getSubjectDirectoryAttributes() {
		Extension[] extensions = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES));
		if (extensions == null) return null;
		// Only the first extension is used; the rest are reported and ignored.
		if (extensions.length > 1) {
			Logger.logWarning("The certificate of " + this.subjectName.getDisplayName() + " contains " + extensions.length + " subject directory attributes extensions. Ignoring all but the first one.");
		}
		return (SubjectDirectoryAttributes2) extensions[0];
	}

	/**
	 * Returns the title of the certificate as string.
	 */
	@Override
	public String getTitle() {
		return null == this.getSubject() ? null : this.getSubject().toRfc1779();
	}
	
	/**
	 * Returns a subtitle for the certificate: the common name of the issuer.
	 */
	@Override
	public String getSubtitle() {
		return null == this.getIssuer() ? null : this.getIssuer().getCommonName();
	}

	/**
	 * Returns a description for the certificate: the organization of the issuer.
	 */
	@Override
	public String getDescription() {
		return null == this.getIssuer() ? null : this.getIssuer().getOrganization();
	}

	/**
	 * Returns true if the certificate is usually used for non-productive test systems,
	 * false if it is meant for productive systems.
	 */
	public boolean isTestCertificate() {
		String cn = this.getSubject().getCommonName();
		String o = this.getSubject().getOrganization();
		// The common name must start with "Test" and the organization must be exactly "Test".
		return ( null != cn ) && ( cn.startsWith("Test") ) &&
			   ( null != o ) && ( o.equals("Test")		 ) ;
	}

	public boolean isTrustAnchor() {
		return trustAnchor;
	}

	/**
	 * Returns -1 when this is not a CA certificate. Otherwise it returns the path length
	 * constraint, or Integer.MAX_VALUE when there is none. More than one basicConstraints or
	 * keyUsage extension throws.
	 */
	public int getBasicConstraintsPathLen() throws InvalidClassException {
		boolean maybeCa = false;
		boolean canSign = false;
		Integer pathLen = null;
		Extension[] extensions = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.BASIC_CONSTRAINTS));
		if (null != extensions) {
			if (extensions.length != 1) {
				throw new InvalidClassException("Cert contains several basic contraints.");
			}
			BasicConstraints ext = (BasicConstraints) extensions[0];
			// A path length is taken only when the CA flag is set.
			if ( ext.isCa() ) {
				maybeCa = true;
				pathLen = ext.getPathLenConstraint();
			}
		}
		extensions = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));
		if (extensions != null) {
			if (extensions.length != 1) {
				throw new InvalidClassException("Cert contains several basic keyUsage extensions.");
			}
			KeyUsageExtension ext = (KeyUsageExtension) extensions[0];
			if (ext.isKeyCertSign()) canSign = true;
		}
		boolean isCa;
		// Ist ein Zertifikat gültig ab 1. Januar 2005?
		if(getNotBefore().before(new GregorianCalendar(2005, 0, 1).getTime())) {
			// Ja, dann wird nur angenommen, dass es sich um ein CA-Zertifikat handelt,
			// wenn Signatur- ODER CA-Bit gesetzt ist.
			isCa = (canSign || maybeCa);
		} else {
			// Nein, dann wird angenommen, dass es sich um ein CA-Zertifikat handelt,
			// wenn Signatur- UND CA-Bit gesetzt ist.
			isCa = (canSign && maybeCa);
		}
		// Zusätzliche Ausnahme für das CA-Zertifikat der Aerztekammer Schleswig-Holstein:
		if (!isCa) {
			// The exception applies only if the rules above found no CA.
			if (isAerztekammerShCa()) {
				isCa = true;
				Logger.logFiner("CA certificate of Aerztekammer Schleswig-Holstein accepted for certificate signature even though it lacks the key usage extension.");
			}
		}

		// -1: not a CA certificate
		return isCa ? (null != pathLen) ? pathLen.intValue() : Integer.MAX_VALUE : -1;
	}

	public boolean isAerztekammerShCa() {
		// The subtitle is the issuer's common name, so this compares the issuer.
		if ( "Aerztekammer Schleswig-Holstein Root CA".equals(this.getSubtitle()) ) {
			Extension[] extnsn = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER));
			if ((extnsn != null) // Nur 1 Authority Key Identifier:
					&& (extnsn.length == 1)
					) {
				try {
					// Needs exactly one authority key identifier with this value and a start of
					// validity before the cutoff. Any exception, such as a cast failure, is logged
					// and gives false.
					if (
							// Erwarteter Authority Key Identifier:
							ArrayUtil.areEqual(new byte[]{ (byte) 0xAB, (byte) 0xC9, (byte) 0x69, (byte) 0xC2,
								(byte) 0xC7, (byte) 0x3B, (byte) 0x7A, (byte) 0xB1,
								(byte) 0x61, (byte) 0xE3, (byte) 0xDA, (byte) 0x79,
								(byte) 0x12, (byte) 0x47, (byte) 0x73, (byte) 0xDC,
								(byte) 0xA2, (byte) 0x2C, (byte) 0x4E, (byte) 0xF8},
							((AuthorityKeyIdentifierExtension)extnsn[0]).getKeyIdentifier()
							) &&
							// Ab 1.03.2015 nicht mehr gültig:
							(this.getNotBefore().before(new GregorianCalendar(2015, 2, 1).getTime()))
							) {
						return true;
					}
				} catch (Exception ex) {
					Logger.logWarning("Could not get authority key ID from possible Aerztekammer SH CA certificate: " + ex.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * Returns the subject key identifier, or null if there is none or it cannot be read.
	 */
	public byte[] getKeyIdentifier() {
		// A ParseException, for example from several subject key identifiers, is logged and turned
		// into null.
		try {
			return this.getSubjectKeyIdentifier();
		}
		catch (ParseException e) {
			Logger.logWarning("Cannot read the subject key identifier: " + e.getMessage());
			return null;
		}
	}

	public byte[] getSubjectKeyIdentifier() throws ParseException {
		byte[] result = null;
		Extension[] extensions = this.getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));
		if (extensions != null) {
			// No extension gives null. More than one is refused, since it is unclear which
			// applies.
			if (extensions.length != 1) {
				throw new ParseException("Certificate contains several subject identifiers.", 0);
			}
			try {
				result = ((KeyIdentifierExtension)extensions[0]).getKeyIdentifier();
			}
			catch (Exception ex) {
				throw new ParseException("Could not parse subject identifier: " + ex.getMessage(), 0);
			}
		}
		return result;
	}
	
}
