package seltato;

import java.util.Vector;

/**
 * A sign request: the document or its hash, how it is to be signed, and the result.
 * {@link SignUnit#signDocument} reads and fills it.
 */
public class SmartCardData {
	private byte[] data;
	private byte[] hash;
	private CertificatePathParams documentSource;
	private String hashAlgorithm;
	private byte[] existingSignature;
	private int signatureType;
	private boolean includeContent;
	private boolean includeCertificates = true;
	private boolean embedInPdf;
	private boolean pdfARequired;
	private boolean rsaPssRequested;
	private boolean skipRevocationCheck;
	private boolean storeInDatabase;
	private String contentTypeOid;
	private String commitmentType;
	private String signerRole;
	private String verificationProfile;
	private Long validationTime;
	private SignatureParams signatureParams;
	private String xmlNamespacePrefix;
	private boolean useXades = true;
	private String xPath;
	private Integer signatureIndex;
	private String signatureId;
	private String referenceUri;
	private XmlReference.SignatureExclusion exclusion = XmlReference.SignatureExclusion.ENVELOPED_SIG;
	private FilterSpec[] filters;
	private String requestId;
	private byte[] signerCert;
	private byte[] result;
	private Vector verificationMessages;
	private String complianceMessage;

	/**
	 * Creates a request for a detached CMS signature.
	 * @param data the document, null if its hash is set instead.
	 */

	public SmartCardData(byte[] data) {
		this.data = data;
	}

	/** @return the document, null if only its hash is given. */
	public byte[] getData() { return data; }

	public void setData(byte[] data) { this.data = data; }

	/** @return the document as a stream, null if the document is given as bytes. */
	public CertificatePathParams getDocumentSource() { return documentSource; }

	/**
	 * Sets the hash of the document instead of the document.
	 * @param hashAlgorithm OID or name of the hash algorithm.
	 * @param hash the hash value.
	 */
	public void setHash(String hashAlgorithm, byte[] hash) {
		this.hashAlgorithm = hashAlgorithm;
		this.hash = hash;
	}

	/** @return the hash if it was computed with the given algorithm, else null. */
	private final byte[] getHashFor(Class<? extends Digest> digest) {
		try {
			return null != hash && digest == DigestFactory.getDigest(hashAlgorithm).getClass() ? hash : null;
		}
		catch (SubjectException e) {
			return null;
		}
	}

	public byte[] getHashForSha1Digest() { return getHashFor(Sha1Digest.class); }

	public byte[] getHashForSha1Hash() { return getHashFor(Sha1Hash.class); }

	public byte[] getHashForSha224Hash() { return getHashFor(Sha224Hash.class); }

	public byte[] getHashForSha224WithRsa() { return getHashFor(Sha224WithRsa.class); }

	public byte[] getHashForSha224WithEcdsa() { return getHashFor(Sha224WithEcdsa.class); }

	public byte[] getHashForSha256Digest() { return getHashFor(Sha256Digest.class); }

	public byte[] getHashForSha256Digest2() { return getHashFor(Sha256Digest2.class); }

	public byte[] getHashForSha256Hash() { return getHashFor(Sha256Hash.class); }

	public byte[] getHashForSha384Digest() { return getHashFor(Sha384Digest.class); }

	public byte[] getHashForDsaDigester() { return getHashFor(DsaDigester.class); }

	/** @return OID or name of the hash algorithm, null to let the card choose. */
	public String getHashAlgorithm() { return hashAlgorithm; }

	public void setHashAlgorithm(String hashAlgorithm) { this.hashAlgorithm = hashAlgorithm; }

	/** @return the signature to be extended, or the PDF document, may be null. */
	public byte[] getExistingSignature() { return existingSignature; }

	/**
	 * @return 0 CMS, 1 raw signature of a DigestInfo, 2 raw signature of the data, 3 PDF, 4 XML.
	 */
	public int getSignatureType() { return signatureType; }

	/** @param signatureType see {@link #getSignatureType()}. */
	public void setSignatureType(int signatureType) { this.signatureType = signatureType; }

	public boolean isIncludeContent() { return includeContent; }

	public void setIncludeContent(boolean includeContent) { this.includeContent = includeContent; }

	public boolean isIncludeCertificates() { return includeCertificates; }

	public boolean isEmbedInPdf() { return embedInPdf; }

	public void setEmbedInPdf(boolean embedInPdf) { this.embedInPdf = embedInPdf; }

	public boolean isPdfARequired() { return pdfARequired; }

	public boolean isRsaPssRequested() { return rsaPssRequested; }

	public boolean skipRevocationCheck() { return skipRevocationCheck; }

	/** @return true if the signature is to be stored in the database after archiving. */
	public boolean isStoreInDatabase() { return storeInDatabase; }

	/** @return true if the content is signed as Base64, as for a PDF document. */
	public boolean isBase64ContentForCardSig() { return 3 == signatureType || TextUtil.isPdf(existingSignature); }

	public String getContentTypeOid() { return contentTypeOid; }

	public String getCommitmentType() { return commitmentType; }

	public String getSignerRole() { return signerRole; }

	public String getVerificationProfile() { return verificationProfile; }

	public Long getValidationTime() { return validationTime; }

	/** @return the appearance of a PDF signature. */
	public SignatureParams getSignatureParams() {
		if (null == signatureParams) {
			signatureParams = new SignatureParams();
		}
		return signatureParams;
	}

	public String getXmlNamespacePrefix() { return xmlNamespacePrefix; }

	public boolean useXades() { return useXades; }

	public boolean includeCertsInXml() { return includeCertificates; }

	/** @return the XPath of the element that gets the XML signature, null for the root. */
	public String getXPath() { return xPath; }

	/** @return the index of the XML signature among the children of its parent, null to append it. */
	public Integer getSignatureIndex() { return signatureIndex; }

	public String getSignatureId() { return signatureId; }

	/** @return the id of the signed XML element, null for the whole document. */
	public String getReferenceUri() { return referenceUri; }

	public XmlReference.SignatureExclusion getExclusion() { return exclusion; }

	public FilterSpec[] getFilters() { return filters; }

	public String getRequestId() { return requestId; }

	public byte[] getSignerCert() { return signerCert; }

	public void setSignerCert(byte[] signerCert) { this.signerCert = signerCert; }

	/** @return the signature, or the signed document for PDF and XML. */
	public byte[] getResult() { return result; }

	public void setResult(byte[] result) { this.result = result; }

	public void setVerificationMessages(Vector verificationMessages) { this.verificationMessages = verificationMessages; }

	public void setComplianceMessage(String complianceMessage) { this.complianceMessage = complianceMessage; }
}
