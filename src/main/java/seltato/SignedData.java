package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Holds a CMS SignedData and keeps the parsed fields in step with seq, the sequence that
 * getEncoded writes out. Changes made through addCertificate and addSignerInfo go into seq, so
 * they appear in the encoding.
 */
public class SignedData extends Asn1Object implements Asn1Encodable {
	// the complete SignedData sequence; modifications are made on it
	private AsnSequence seq;

    private int version;
    private AlgorithmIdentifierSequence digestAlgorithms;
    private ContentInfo contentInfo;
    private boolean ber;
    private CertificateSet certificates;
    private AsnSequence crls;

    // OCSP responses stored by the encoding of the certificate they belong to
    private OcspResponseCache ocspStore = new OcspResponseCache();

    // the set of SignerInfos, parsed from or appended to this.seq
    private AsnSequence signerInfoSeq;

    private SignerInfo[] signerInfos;

    // the signer certificates by their key
    private Hashtable<CertKey, Certificate2> certsByKey = new Hashtable<CertKey, Certificate2>();

    /**
     * Creates a new SignedData for the given digest algorithms and content info.
     *
     * @param digestAlgorithms the digest algorithms for this signed data
     * @param contentInfo the content info for this signed data
     */
    protected SignedData(AlgorithmIdentifierSequence digestAlgorithms, ContentInfo contentInfo) {
    	// The element order is version, digest algorithms, content info, signer-info set. parse()
    	// relies on this: it reads indices 0 to 2 by position and treats any untagged element from
    	// index 3 on as the signer-info set.
    	seq = new AsnSequence(true);
        version = 1;
        this.digestAlgorithms = digestAlgorithms;
        this.contentInfo = contentInfo;
        this.ber = this.contentInfo.isBer();

        // signerInfos and certsByKey are only filled when addSignerInfo reloads from this
        // sequence.
        signerInfoSeq = new AsnSequence(false);
    	seq.addElement(new Asn1Integer2(new BigInteger("" + version)));
    	seq.addElement(this.digestAlgorithms);
    	seq.addElement(this.contentInfo);
    	seq.addElement(signerInfoSeq);
    }

    /**
     * Construct a signed data object parsed from the given sequence.
     *
     * @param sequence the sequence to parse
     * @throws ParseException if parsing fails
     */
    protected SignedData(AsnSequence sequence, boolean ber) throws ParseException {
    	load(sequence, ber);
    }

    /**
     * Loads this signed data object from the given sequence.
     *
     * @param sequence the sequence to parse
     * @throws ParseException if parsing fails
     */
    private final void load(AsnSequence sequence, boolean ber) throws ParseException {
    	this.seq = sequence;
        this.ber = ber;

        parse();
    }

    /**
     * Parse the SignedData from the sequence held by this object.
     */
    protected void parse() throws ParseException {
    	ArrayList ocspResponses = new ArrayList();

        version = ((Asn1Integer2) seq.getElement(0)).getValue().intValue();
        digestAlgorithms = new AlgorithmIdentifierSequence((AsnSequence)seq.getElement(1));
        contentInfo = new ContentInfo((AsnSequence) seq.getElement(2), ber);

        // Every element after the content info is either [0] certificates, [1] revocation info, or
        // the untagged signer-info set. Any other tag raises ParseException. If several untagged
        // elements appear, the last one becomes signerInfoSeq, while OCSP responses from all of
        // them are collected.
        for(int i=3; i<size(); i++) {
        	Asn1Object element = seq.getElement(i);

        	if (element instanceof Asn1Tagged) {
            	Asn1Tagged asn1Tagged = (Asn1Tagged) element;
            	Asn1Object wrapped = asn1Tagged.getObject(16);
            	switch(asn1Tagged.getTagNo()) {
                	case 0: {
                		// reuse an already parsed certificate set
                		if (wrapped instanceof CertificateSet) {
                			this.certificates = (CertificateSet) wrapped;

                		} else {
                			this.certificates = new CertificateSet((AsnSequence) wrapped);
                			asn1Tagged.setObject(this.certificates);
                		}
                		break;
                	}
                	case 1:
                		this.crls = (AsnSequence) wrapped;
                		// Tagged entries are other revocation info. Only OCSP types are kept; any
                		// other type OID is skipped without a message.
                		for(int ii=0; ii<this.crls.elementCount(); ii++) {
                			Asn1Object currentRawCrLocs = this.crls.getElement(ii);
                			if (currentRawCrLocs instanceof Asn1Tagged) {
                    			Asn1Tagged rawCrls = (Asn1Tagged) currentRawCrLocs;
                    			if (rawCrls.getTagNo()!=1)
                    				throw new ParseException("revocationInfoChoice has tag "+rawCrls.getTagNo(), 0);

                    			AsnSequence otherRevocInfo = (AsnSequence) rawCrls.getObject(16);
                    			ObjectIdentifier otherType = (ObjectIdentifier) otherRevocInfo.getElement(0);
                    			// Both OCSP formats are accepted; the boolean tells OcspResponse2
                    			// which form the sequence has.
                    			if (otherType.matches(ObjectIdentifier.BASIC_OCSP_RESPONSE)) {
                    				Logger.logFine("OCSP response in SignedData has format BasicOCSPResponse. It should have type OCSPResponse.");
                    				ocspResponses.add(new OcspResponse2((AsnSequence) otherRevocInfo.getElement(1), true));
                    			} else if (otherType.matches(ObjectIdentifier.OCSP_RESPONSE)) {
                    				ocspResponses.add(new OcspResponse2((AsnSequence) otherRevocInfo.getElement(1), false));
                    			}

                			} else {
                    			// Plain CRLs are only logged here. The raw elements are still
                    			// returned by getCrls.
                    			AsnSequence crlSequence = (AsnSequence) currentRawCrLocs;
                    			new HashedCertificateList(crlSequence);
                    			Logger.logWarning("Ignoring CRL in SignedData.");
                			}
                		}
                		break;
                	default:
                		throw new ParseException("DER decoder cannot parse SignedDataObject", 0);
                }
            } else {
                this.signerInfoSeq = (AsnSequence) element;
                loadSignerInfos(ocspResponses);
            }
        }

        // This must run after the loop, because certificates and signer infos are only complete
        // once every element has been seen. OCSP responses are applied last because each one is
        // matched against this.certificates.
        this.indexCertificates();

        for(OcspResponse2 each : (ArrayList<OcspResponse2>) ocspResponses) {
        	applyOcspResponse(each);
        }
    }

    /**
     * Stores the given OCSP response for the certificate of this SignedData it belongs to.
     */
   private final void applyOcspResponse(OcspResponse2 ocspResponse) throws ParseException {

		CertStatus[] certStatuses = ocspResponse.getSingleResponses();
		if (null==certStatuses) {
			Logger.logWarning("Ignoring OCSP response in SignedData since there is no cert status in it: "+ocspResponse.toString());
			return;
		} else if (certStatuses.length!=1) {
			Logger.logWarning("Ignoring OCSP response in SignedData since there are "+certStatuses.length+" cert status in it: "+ocspResponse.toString());
			return;
		}

		if (null==this.certificates) {
			Logger.logWarning("Ignoring OCSP response in SignedData since there are no certificates to assign them to.");
			return;
		}

		CertStatus certStatus = certStatuses[0];
		for(int ii=0; ii<this.certificates.size(); ii++) {
			Certificate2 potentialCert = this.certificates.getCertificate(ii);
			CertId certId = certStatus.getCertId();
			if (certId.getSerialNumber().equals(potentialCert.getSerialNumber())) {
				Digest digest = DigestFactory.getDigest(certId.getHashAlgorithm().getAlgorithm());
				try {
					digest.update(potentialCert.getIssuer().getEncoded());
				} catch (Exception ex) {
					Logger.logWarning("Ignoring OCSP response in SignedData due to issuer name error: "+ex.getMessage());
				}
				if (ArrayUtil.areEqual(digest.digest(), certId.getIssuerNameHash())) {

					try {
						// A failure to re-parse the encoding is only logged; the response is
						// stored either way.
						new OcspResponse2(ocspResponse.getEncoded());
					} catch (IOException ex) {
						Logger.logThrowable(ex);
						Logger.logError("schlecht: "+ex.getMessage());
					}

					this.ocspStore.store(potentialCert.getEncoded(), ocspResponse.getEncoded());
					return;
				}
			}
		}
   }

    /**
     * To read the SignerInfos from the signerInfoSeq.
     */
   private final void loadSignerInfos(ArrayList<OcspResponse2> ocspResponses) throws ParseException {
	   LinkedList list = new LinkedList();

	   for(int i=0; i<this.signerInfoSeq.elementCount(); i++) {
    	    boolean detached = false;
    	    Asn1Object signerInfoOrDetachedContent = signerInfoSeq.getElement(i);
    	    SignerInfo si;
    	    if (signerInfoOrDetachedContent instanceof SignerInfo) {
    	    	si = (SignerInfo) signerInfoOrDetachedContent;
    	    } else {
        	    si = new SignerInfo((AsnSequence) signerInfoSeq.getElement(i), detached);
			}

			list.addAll(Arrays.asList(si.getSignerInfos()));
			// addSignerInfo passes null, so responses that were already collected are not gathered
			// again.
			if (null!=ocspResponses) {
				List ll = si.getOcspResponses();
				if (null!=ll)
					ocspResponses.addAll(ll);
				ll = si.getNestedOcspResponses();
				if (null!=ll)
					ocspResponses.addAll(ll);
			}
        }

		// The whole array is replaced on each call and always reflects all of signerInfoSeq.
		this.signerInfos = (SignerInfo[]) list.toArray(new SignerInfo[list.size()]);
    }

    /**
     * Indexes the certificates matching the signer infos by their key.
     */
   private final void indexCertificates() throws ParseException {
        this.certsByKey = new Hashtable<CertKey, Certificate2>();

        if (this.certificates!=null)
        	for(int ii=0; ii<this.signerInfos.length; ii++) {
        		SignerInfo si = this.signerInfos[ii];
        		CertKey certKey = si.getCertKey();

        		for(int i=0; i<this.certificates.size(); i++) {
        			Certificate2 cert = this.certificates.getCertificate(i);
        			if (cert instanceof X509CertImpl &&
        					certKey.matches(new CertKey(cert.getIssuer(), cert.getSerialNumber()), true))
        				this.certsByKey.put(certKey, cert);
        		}
        }
    }

    /**
     * Gets the algorithms used within the signer info sequence.
     *
     * @return AlgorithmIdentifierSequence the algorithm sequence.
     */
    protected AlgorithmIdentifierSequence getDigestAlgorithms() {
        return digestAlgorithms;
    }

    /**
     * Gets the ContentInfo object within the signed data.
     *
     * @return the contentInfo stored in this signed data
     */
    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    /**
     * Gets the CertificatesSet object within the signed data.
     *
     * @return the certificates stored in this signed data, or
     *         null if not present.
     */
    public CertificateSet getCertificates() {
        return certificates;
    }

    /**
     * @return null if no CRLs present, or the array of the CRLs
     */
    public Asn1Object[] getCrls() {
    	if (null==this.crls)
    		return null;
    	else {
        	// The array is new but its elements are the objects held in the sequence.
        	Asn1Object[] result = new Asn1Object[this.crls.elementCount()];
            for(int i=0; i<this.crls.elementCount(); i++)
            	result[i] = this.crls.getElement(i);
            return result;
    	}
    }

    /**
     * A new set goes in at index 3, right after the content info, where parse() expects the [0]
     * certificates to sit ahead of the signer-info set.
     */
    protected void addCertificate(Certificate2 certificate) throws ParseException {
    	if (null==this.certificates) {
    		this.certificates = new CertificateSet();
    		// inserted as the fourth element of the signedData sequence
        	this.seq.insertElement(new Asn1Tagged(this.certificates, 0, true), 3);
    	}
    	this.certificates.addCertificate(certificate);
    }

    /**
     * Returns the OCSP response stored for the given encoded certificate.
     */
    public byte[] getOcspResponse(byte[] encodedCertificate) {
        return this.ocspStore.process(encodedCertificate);
    }

    protected void putCertificate(X509CertImpl certificate) throws ParseException {
    	CertKey key = new CertKey(certificate.getIssuer(), certificate.getSerialNumber());
    	this.certsByKey.put(key, certificate);
    }

    /**
     * Returns a signer info with the given index from the SignedData.
     *
     * @return
     * 		The signer info.
     */
    public SignerInfo getSignerInfo(int index) {
    	return this.signerInfos[index];
    }

    /**
     * The signer info is appended to the sequence that is encoded, then the flattened array and
     * the certificate index are rebuilt so the new signer is visible by index.
     */
    protected void addSignerInfo(SignerInfo si) throws ParseException {
    	this.signerInfoSeq.addElement(si);
    	this.loadSignerInfos((ArrayList) null);
    	this.indexCertificates();
    }

    /**
     * Count the SignerInfos from the signerInfoSeq.
     *
     * @return the number of signerinfos found.
     */
    public int getSignerInfoCount() {
        return signerInfos.length;
    }

    protected X509CertImpl findCertificate(CertKey certKey) {
        return (X509CertImpl) this.certsByKey.get(certKey);
   }

    /**
     * Returns the certificate matching the given signer.
     *
     * @return Certificate
     * 		The found certificate or null if not found.
     */
    public X509CertImpl getSignerCertificate(int signer) throws ParseException {
    	SignerInfo si = signerInfos[signer];
    	return (X509CertImpl) this.certsByKey.get(si.getCertKey());
    }

    /**
     * Returns the attribute certificates of the given signer.
     */
    protected AttributeCertificate[] getAttributeCertificates(int signer) throws ParseException {
        	return signerInfos[signer].getAttributeCertificates();
    }

    /**
     * Verify the signature of the given signer over external data. If dataForDigest or pathParams
     * is given, the digest is computed from them, otherwise data is used as the digest.
     *
     * @return true if signer at given index has signed the given data
     */
    protected boolean verifyWithData(int signer, byte[] dataForDigest, CertificatePathParams pathParams,byte[] data, Date optionalSigningTimem, Date verificationTime, boolean verbose, Vector<TypedValue> infos) throws IOException, ParseException, VerificationException {
    	Digest digest = this.signerInfos[signer].getDigest();

        // When neither dataForDigest nor pathParams is given, data is taken as the digest itself.
        // Otherwise the signer's digest algorithm hashes dataForDigest, or the content of
        // pathParams using its cached digest.
        byte[] externalDigest = (null==dataForDigest && null==pathParams) ? data : hashContent(digest, dataForDigest, pathParams);

        return this.verifySignature(signer, externalDigest, optionalSigningTimem, verificationTime, verbose, false, false, infos);
    }

    /**
     * Verify the signature of the given signer over the content of this SignedData.
     *
     * @return true if signer has really signed this signedData object
     */
    public boolean verify(int signer, Date optionalSigningTime, Date verificationTime, boolean verbose, boolean acceptSignatureWithoutAttributes, boolean onlyAuthenticatedAttributes, Vector<TypedValue> infos) throws IOException, ParseException, VerificationException {
    	return verifySignature(signer, null, optionalSigningTime, verificationTime, verbose, acceptSignatureWithoutAttributes, onlyAuthenticatedAttributes, infos);
    }

    /**
     * Verifies the signature of the given signer.
     *
     * @param signer
     * @param externalDigest the digest of external content, or null
     * @param optionalSigningTime
     * @param verificationTime
     * @param verbose
     * @param acceptSignatureWithoutAttributes
     * @param onlyAuthenticatedAttributes if true, signed attributes are verified even when no content is present
     * @param infos
     * @return true if signer has signed the given signedData-Object.
     * @throws IOException
     * @throws ParseException
     * @throws VerificationException
     */
    protected boolean verifySignature(int signer, byte[] externalDigest, Date optionalSigningTime, Date verificationTime, boolean verbose, boolean acceptSignatureWithoutAttributes, boolean onlyAuthenticatedAttributes, Vector<TypedValue> infos) throws IOException, ParseException, VerificationException {
    	// get the required signer info from the array
        SignerInfo si = this.signerInfos[signer];

        // find the corresponding certificate
        X509CertImpl x509Cert = this.findCertificate(si.getCertKey());
        if (null==x509Cert)
        	throw new ParseException("Signer's cert missing, verify impossible", 0);

        checkSigningCertHash(si, x509Cert);

        // contentBytes becomes the content digest from here on. An external digest is accepted
        // only when the signed data carries no content.
        byte[] contentBytes = si.isDetached() ? si.getDetachedContent() : this.getContentInfo().getContentBytes();
        if (null==contentBytes)	{
        	contentBytes = externalDigest;
        } else {
        	contentBytes = hashContent(si.getDigest(), contentBytes, null);

        	if (null!=externalDigest)
                throw new ParseException("Cannot supply external content for verification if the Content field is not empty.", 0);
        }

        byte[] setEncodingHash = null;
        byte[] elementsEncodingHash = null;
        byte[] signedHash;
        SignedAttributes sa = si.getSignedAttributes();
        if (null==sa) {
        	// the signature is verified directly over the content digest
			signedHash = contentBytes;
            if (null == contentBytes)
                throw new ParseException("Neither authenticated attributes nor content is present. Verify impossible.", 0);
		} else {
			// With signed attributes and no content, verification is allowed only if
			// onlyAuthenticatedAttributes is set. The messageDigest comparison is then skipped.
			if (null==contentBytes && !onlyAuthenticatedAttributes)
				throw new ParseException("No content is present. Signature verification impossible.", 0);

			if (contentBytes!=null) {
				if (!ArrayUtil.areEqual(si.getMessageDigest(), contentBytes)) {
					if (null!=infos)
						infos.addElement(new TypedValue(6018));
					return false;
				}
			}

			// Three encodings of the signed attributes are hashed, because signers differ in what
			// they sign: the stored encoding, the SET OF encoding, and the elements without the
			// SET header. Each verifier tries the set hash first, then the stored encoding, then
			// the bare elements.
			byte[] signedEncoding = sa.getEncoded();
			signedHash = hashContent(si.getDigest(), signedEncoding, null);

			byte[] signedSetEncoding = sa.getEncodedAsSet();
			setEncodingHash = hashContent(si.getDigest(), signedSetEncoding, null);

			// fallback: the attributes encoded without the SET OF header
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			sa.writeWithTag(bytes, false);
            byte[] elementsEncoding = bytes.toByteArray();
            elementsEncodingHash = hashContent(si.getDigest(), elementsEncoding, null);
		}

        byte[] signature = si.getSignature().getContent();
        AlgorithmIdentifier algId = si.getSignatureAlgorithm();

        ObjectIdentifier oid = algId.getAlgorithm();

        if (null!=infos)
        	infos.addElement(new TypedValue(51, oid.toString()));
        boolean result;
        int effectiveKeyLength;

        // This value is passed to checkValidity unchanged for RSA.
        int fieldBitLength = -1; // stays -1 for RSA signatures
        SignatureVerifier signatureVerifier;
        // This stays null for algorithms other than PSS and PKCS#1. It is used only for the scheme
        // name in infos and its own validity check.
        OcspVerifier ocspVerifier = null;

        boolean isPss = oid.matches(ObjectIdentifier.RSASSA_PSS);
        if (isPss) {
        	ocspVerifier = new PssSchemeVerifier();
        }

        boolean isRsaPkcs1 = oid.matches(ObjectIdentifier.RSA_PKCS1_1)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_2)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_3)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_4)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_5)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_6)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_7)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_8)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_9)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_10)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_11)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_12)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_13)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_14)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_15);
        if (isRsaPkcs1) {
        	ocspVerifier = new Pkcs1SchemeVerifier();
        }

        if (null!=ocspVerifier && null!=infos)
        	infos.add(new TypedValue(54, ocspVerifier.getName()));


        if (oid.matches(ObjectIdentifier.ECDSA_SIG_1) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_2) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_3) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_4) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_5) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_6) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_7) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_8) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_9))
        {
        	// the signature is an X9.62 DER encoded ECDSA signature
        	AsnSequence asn1Signature = (AsnSequence) DerCodec.readObjectFromBytes(signature);

        	EcDomainParams ecPublicKey = x509Cert.getEcPublicKey();
        	fieldBitLength = ecPublicKey.getFieldBits();

        	BigInteger order = ecPublicKey.getCurve().getOrder();
        	effectiveKeyLength = order.bitLength();

        	try {
        		EcdsaVerifier ecdsaVerifier = new EcdsaVerifier(ecPublicKey.getCurve());
        		signatureVerifier = ecdsaVerifier;

        		// first we check if the attributes encoded as set have been signed,
        		result = (null!=setEncodingHash) && ecdsaVerifier.verify(asn1Signature, setEncodingHash, ecPublicKey);

        		// if the signature does not match, then we should try the other variants
        		if (!result) {
        			result = ecdsaVerifier.verify(asn1Signature, signedHash, ecPublicKey);
         			if (null!=elementsEncodingHash && !result) {
         				result = ecdsaVerifier.verify(asn1Signature, elementsEncodingHash, ecPublicKey);
         			}
        		}

        	} catch (Exception ex) {
        		throw new ParseException("ECDSA X9.62 verify: "+ex.toString(), 0);
        	}
        } else if (oid.matches(ObjectIdentifier.ECDSA_PLAIN_1) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_2) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_3) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_4) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_5) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_6) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_7) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_8) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_9) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_10))
        {
        	// the signature is plain ECDSA: r and s concatenated
        	EcDomainParams ecPublicKey = x509Cert.getEcPublicKey();
        	fieldBitLength = ecPublicKey.getFieldBits();

        	BigInteger order = ecPublicKey.getCurve().getOrder();
        	effectiveKeyLength = order.bitLength();

        	// The plain form is r followed by s, each padded to the field size in bytes. For a
        	// 256-bit field that gives 32 bytes each, so a 64-byte signature; for a 521-bit field,
        	// 66 bytes each, so 132 bytes.
        	int keyByteLength = (fieldBitLength+7)/8;
        	if (2*keyByteLength != signature.length) {
        		throw new ParseException("Plain ECDSA signature has wrong length "+Hex.toHexString(signature), 0);
        	}

        	byte[] rByte = new byte[keyByteLength];
        	System.arraycopy(signature, 0, rByte, 0, keyByteLength);
        	// Signum 1 reads the halves as unsigned big-endian numbers, whatever their leading
        	// bit.
        	BigInteger r = new BigInteger(1, rByte);

        	byte[] sByte = new byte[keyByteLength];
        	System.arraycopy(signature, keyByteLength, sByte, 0, keyByteLength);
        	BigInteger s = new BigInteger(1, sByte);

        	try {
        		EcdsaVerifier ecdsaVerifier = new EcdsaVerifier(ecPublicKey.getCurve());
        		signatureVerifier = ecdsaVerifier;

        		// first we check if the attributes encoded as set have been signed,
        		result = (null!=setEncodingHash) && ecdsaVerifier.verify(r, s, setEncodingHash, ecPublicKey);

        		// if the signature does not match, then we should try the other variants
        		if (!result) {
        			result = ecdsaVerifier.verify(r, s, signedHash, ecPublicKey);
         			if (null!=elementsEncodingHash && !result) {
         				result = ecdsaVerifier.verify(r, s, elementsEncodingHash, ecPublicKey);
         			}
        		}
        	} catch (Exception ex) {
        		throw new ParseException("ECDSA plain verify: "+ex.toString(), 0);
        	}
        } else if (isPss || isRsaPkcs1) {
        	// it is RSA PSS or PKCS#1 v1.5
        	signatureVerifier = new RsaSignatureVerifier();

        	ObjectIdentifier hashOid = si.getDigest().getOid();

        	// The salt length is read from the PSS parameters only; for PKCS#1 it stays 0.
        	int saltLength = 0;

        	if (isPss) {
        		RsaPssParams rsaPssParams = new RsaPssParams((AsnSequence) algId.getParameters(), hashOid);
        		saltLength = rsaPssParams.getSaltLength();

        		Logger.logFine("Validating a RSA PSS signature with hash alg="+hashOid+" and salt length="+saltLength+".");
        	}

        	RsaPublicKeyParams k = new  RsaPublicKeyParams(new BigInteger(1, x509Cert.getRsaModulus()), new BigInteger(1, x509Cert.getRsaPublicExponent()));
        	// Bytes times eight gives bits, for example a 256-byte modulus gives 2048.
        	effectiveKeyLength = x509Cert.getModulusByteLength() << 3;
        	result = setEncodingHash != null && RsaSignatureVerifier.verify(signature, setEncodingHash, saltLength, hashOid, k);
        	if (!result) {
            	result = RsaSignatureVerifier.verify(signature, signedHash, saltLength, hashOid, k);
            	if (null!=elementsEncodingHash && !result) {
                	result = RsaSignatureVerifier.verify(signature, elementsEncodingHash, saltLength, hashOid, k);
            	}
        	}
        } else {
            String algoId = si.getSignatureAlgorithm().toString();
            throw new SubjectException("Unsupported signature alg: "+algoId, algoId);
        }

        if (null!=infos)
        	infos.addElement(new TypedValue(52, Integer.toString(effectiveKeyLength)));

        if (null!=infos)
            infos.addElement(new TypedValue(result ? 53 : 6019));


        // The validity checks run whatever the result, so infos also gets their entries for a
        // failed signature. When no signing time is supplied, the signer info's own signing time
        // is used.
        if (null==optionalSigningTime)
        	optionalSigningTime = si.getSigningTime();
        si.getDigest().checkValidity(verificationTime, optionalSigningTime, acceptSignatureWithoutAttributes, -1, -1, verbose, infos);
        if (null!=ocspVerifier)
        	ocspVerifier.checkValidity(verificationTime, optionalSigningTime, acceptSignatureWithoutAttributes, -1, -1, verbose, infos);
        signatureVerifier.checkValidity(verificationTime, optionalSigningTime, acceptSignatureWithoutAttributes, effectiveKeyLength, fieldBitLength, verbose, infos);

        return result;
    }

    /**
     * Checks that one of the signing certificate hashes of the signer info matches the certificate.
     */
    private final void checkSigningCertHash(SignerInfo signerInfo, X509CertImpl x509Cert) throws ParseException {
		byte[] certBytes = x509Cert.getEncoded();
		byte[][] hashes = signerInfo.getSigningCertHashes();

		boolean oneMatched = false;
		if (hashes!=null) {
			ObjectIdentifier[] algoIds = signerInfo.getSigningCertHashAlgorithms();
			for(int i=0; i<hashes.length; i++) {
				ObjectIdentifier currentHashAlgoId = (algoIds==null) ? null : algoIds[i];
				if (null==currentHashAlgoId)
					throw new ParseException("SigningCertHash!=null but algOid==null", 0);

				Digest digest = DigestFactory.getDigest(currentHashAlgoId);
				digest.update(certBytes);

				byte[] certHash = digest.digest();
				if (ArrayUtil.areEqual(hashes[i], certHash)) {
					oneMatched = true;
					break;
				}
			}

			if (!oneMatched) throw new ParseException("SigningCertHash wrong", 0);
		}
	}

    /**
     * Hashes the given bytes, or the content of orig if dataBytes is null.
     * A digest cached in orig is used and updated.
     */
    public static byte[] hashContent(Digest digest, byte[] dataBytes, CertificatePathParams orig) throws IOException {
        if (null!=orig) {
        	// serialize the access to the shared cache object
        	synchronized(orig) {
        		return computeHash(digest, dataBytes, orig);
        	}
        } else {
        	return computeHash(digest, dataBytes, orig);
        }
    }


	private static byte[] computeHash(Digest digest, byte[] dataBytes, CertificatePathParams cert2) throws IOException {
        // The reset drops state left from earlier use of the same Digest object, such as the
        // signer's digest reused across calls.
        digest.reset();

        byte[] hash;
        if (dataBytes!=null) {
            digest.update(dataBytes);
        } else {
    		byte[] cachedDigest = cert2.getCachedDigest();
    		// The cache is used only when no dataBytes are given. Hashing dataBytes with orig
    		// present overwrites the cached value.
    		if (null!=cachedDigest) return cachedDigest;

        	digest.update(cert2.getEncodedContent());
        }

        hash = digest.digest();

        if (null!=cert2) {
            cert2.setCachedDigest(hash);
        }

        return hash;
	}

	/**
	 * Uses the same algorithm selection and key-length rules as verifySignature but verifies
	 * nothing. It pairs the digest algorithm's expiration with the verifier's expiration for this
	 * key size.
	 */
	public CrlEntry getSignatureExpiration(int signer) throws ParseException {
		SignerInfo si = signerInfos[signer];

        // find the corresponding certificate
        X509CertImpl x509Cert = this.findCertificate(si.getCertKey());
        if (null==x509Cert)
        	throw new ParseException("Signer's cert missing, get sig expiration dates impossible", 0);

		ObjectIdentifier oid = si.getSignatureAlgorithm().getAlgorithm();
		int effectiveKeyLength;
		SignatureVerifier signatureVerifier;
        int fieldBitLength = -1; // stays -1 for RSA signatures

		if (oid.matches(ObjectIdentifier.ECDSA_SIG_1) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_2) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_3) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_4) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_5) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_6) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_7) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_8) ||
        		oid.matches(ObjectIdentifier.ECDSA_SIG_9) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_1) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_2) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_3) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_4) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_5) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_6) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_7) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_8) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_9) ||
        		oid.matches(ObjectIdentifier.ECDSA_PLAIN_10))

        {
        	// the signature is plain or X9.62 ECDSA
        	EcDomainParams ecPublicKey = x509Cert.getEcPublicKey();
        	fieldBitLength = ecPublicKey.getFieldBits();

        	BigInteger order = ecPublicKey.getCurve().getOrder();
        	effectiveKeyLength = order.bitLength();

        	try {
        		signatureVerifier = new EcdsaVerifier(ecPublicKey.getCurve());
        	} catch (Exception ex) {
        		throw new ParseException("ECDSA get expiration dates: "+ex.toString(), 0);
        	}
        } else if (oid.matches(ObjectIdentifier.RSASSA_PSS)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_1)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_2)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_3)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_4)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_5)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_6)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_7)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_8)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_9)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_10)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_11)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_12)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_13)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_14)
        		|| oid.matches(ObjectIdentifier.RSA_PKCS1_15)) {
        	// it is RSA PSS or PKCS#1 v1.5
        	signatureVerifier = new RsaSignatureVerifier();

        	effectiveKeyLength = x509Cert.getModulusByteLength() << 3;

        } else {
            String algoId = si.getSignatureAlgorithm().toString();
            throw new SubjectException("Unsupported signature algorithm in expiration date check: "+algoId, algoId);
        }


        return new CrlEntry(si.getDigest().getExpirationDate(), signatureVerifier.getExpiration( effectiveKeyLength,fieldBitLength));
	}

	/**
	 * This counts every element of seq, including the three fixed leading ones.
	 */
	protected int size() {
		return this.seq.elementCount();
	}

	/**
	 * The encoding methods delegate to seq, so they include certificates and signer infos added
	 * after parsing.
	 */
	@Override
	public byte[] getEncoded() {
		return this.seq.getEncoded();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		this.seq.encodeTo(out);
	}

	@Override
	public long contentLength() {
		return this.seq.contentLength();
	}

	@Override
	public long getEncodedLength() {
		return this.seq.getEncodedLength();
	}

	@Override
	public String format(String indent, boolean expand) throws ParseException {
		return format(indent, expand, true);
	}

	public String format(String indent, boolean expand, boolean customized) throws ParseException {
		String sindent = indent + "    ";
		StringBuffer result = new StringBuffer();

		if (expand) {
			result.append(indent);
		}

		result.append("{\n");
		result.append(sindent + "version = " + this.version + '\n');

		result.append(sindent + "digest algorithm identifiers =\n");
		result.append(this.getDigestAlgorithms().format(sindent, true) + '\n');

		result.append(sindent + "content info =\n");
		result.append(this.getContentInfo().format(sindent, true, customized) + '\n');

		if (this.getCertificates() != null) {
			result.append(sindent + "[extended certificates and certificates]\n");
			result.append(this.getCertificates().format(sindent, true) + '\n');
		}

		if (this.crls != null) {
			result.append(sindent + "[revocation infos]\n");
			result.append(this.crls.format(sindent, true) + '\n');
		}

		result.append(sindent + "signer infos =\n");
		// Detached signer infos are left out of the output.
		for(int i=0; i<this.signerInfos.length; i++)
			if (!this.signerInfos[i].isDetached())
				result.append(this.signerInfos[i].format(sindent, true) + '\n');

		result.append(indent);
        result.append("}");
		return(result.toString());
	}
}
