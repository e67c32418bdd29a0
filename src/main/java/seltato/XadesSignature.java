package seltato;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class models an XAdES or XML-DSig XML signature. This implementation
 * supports RSA and ECDSA keys.
 */
public class XadesSignature
{
	/* Internal variables */
	/**
	 * The X509 certificate of the signer, or null if it is not yet present.
	 */
	private X509CertImpl signerCert;
	/**
	 * The X509SubjectName element found in the KeyInfo, or null if it is not present.
	 */
	private XmlElement2 x509SubjectName;
	/**
	 * The signature algorithm used by the signer, or null if it is not yet parsed or signed with.
	 */
	private SignatureAlgorithm signatureAlgorithm;
	/**
	 * The hash value of the signers cert DER encoding. Or null, if it is not being used.
	 */
	private byte[] signingCertDigest = null;
	/**
	 * The hash algorithm used in signingCertDigest. Or null, if the digest is not
	 * being used.
	 */
	private Digest signingCertDigestAlgorithm = null;
	/**
	 * The signature-time-stamps present, or null if they are not yet present (and parsed).
	 */
	private TimeStampToken[] timeStampTokens;
	/**
	 * The time the signature was created, or null if it is not parsed.
	 */
	private Date signingTime;
	/**
	 * The place the signature was created, or null if it is not parsed.
	 */
	private String signatureProductionPlace;
	/**
	 * All certificates found in the signature (X509Data and XAdES certificate values).
	 * <br><b>Thread Synchronization:</b> Synchronize on it when iterating.
	 */
	private Set<X509CertImpl> caCertificates = Collections.synchronizedSet(new HashSet<X509CertImpl>());
	/**
	 * The signers certified roles, or null if they are not yet present (and parsed).
	 */
	private AttributeCertificate[] certifiedRoles;
	/**
	 * The claimed roles of the signer, or null if they are not yet present (and parsed).
	 */
	private String signerRoles;
	/**
	 * The XML node containing the signature.
	 */
	private XmlElement2 signatureElement;
	/**
	 * Helper variable containing a reference to the {@link TransformContext}, or null
	 * if no document context was used.
	 */
	private TransformContext context;
	/**
	 * Cache where the OCSP responses found in the signature are stored.
	 */
	private OcspResponseCache responseCache = new OcspResponseCache();
	/**<p>
	 * Internal variable containing the SignedInfo element. It is used to calculate
	 * signature value hashes.<br>
	 * SignedInfo thus gets never removed in {@link #clear()}.
	 * </p>*/
	private XmlElement2 signedInfo;
	/**
	 * Internal variable containing the QualifyingProperties element, or null if this
	 * is not a XAdES signature.
	 */
	private XmlElement2 qualifyingProperties;
	/**
	 * Internal variable containing the SignatureValue element. It is used to compute
	 * the canonical form of the SignatureValue.<br>
	 * This is only present if parsed.
	 */
	private XmlElement2 signatureValueElement;
	/**
	 * Internal variable containing the value of the SignatureValue element. It is
	 * used to verify the digital signature.<br>
	 * For created signatures it is set by
	 * {@link #setSignatureAndSigner(byte[], X509CertImpl, String)} and used to build
	 * that element.
	 */
	private byte[] signatureValue;
	/**
	 * This element contains the Reference elements in order as XmlReference
	 * elements.<br>
	 * It is only present if it is needed, first time one of the
	 * {@link #getReferences(boolean)} or {@link #referenceIterator()} functions is called.
	 */
	private ArrayList<XmlReference> references;
	/**
	 * This map contains all elements in the XML tree, referenced by their ID.<br>
	 * It is built on first use.
	 */
	private HashMap<String, XmlElement2> idMap;
	/**
	 * The XML namespace prefix for XML Digital Signature elements. It is equal
	 * to SignedInfo namespace prefix.
	 */
	private String dsigPrefix;
	/**
	 * The XML namespace prefix for XAdES elements.<br>
	 * When parsing it is taken from the QualifyingProperties element.
	 */
	private String xadesPrefix = "xades";
	/**
	 * The XML namespace prefix for XML Digital Signature (more) elements.
	 */
	private String dsigMorePrefix = "ecdsa";
	/**
	 * The prefix that will be used and declared for the xpath signature filter
	 * namespace <code>http://www.w3.org/2002/06/xmldsig-filter2</code>.
	 */
	private String filterPrefix = "dsig-xpath";
	/**
	 * The canonicalized data of all references as collected during the last
	 * verification, or null if the signature was not verified yet.
	 */
	private byte[] signedXmlBytes;
	/**
	 * The encoding used in the textual canonical XML form.
	 */
	private String encoding = "UTF-8";
	/**
	 * This is true if the signature value matched the SignedInfo in the last
	 * verification.<br>
	 * If this was not already validated, this is <code>false</code>.
	 */
	private boolean signatureValid;
	/**
	 * This is true if the last signature verification was such that all references
	 * were valid.<br>
	 * If this was not already validated, this is <code>false</code>.
	 */
	private boolean referencesValid;
	/**
	 * After parsing this is set to the errors found during parsing,
	 * if any, joined by a space character.
	 */
	private String errorMessage;
	/**
	 * The verification results of the last signature verification attempt.<br>
	 * If it is <code>null</code> no verification has been made after the last reset.
	 */
	private Vector<TypedValue> verificationResults;
	/**
	 * The queues of Id values per prefix used by {@link #nextId(String)}.
	 */
	private Map<String, Queue<String>> idQueues;
	/**
	 * True if Ids are taken from {@link #idQueues}, false if generated Ids are
	 * recorded there.
	 */
	private boolean useIdQueues;
	
	/* Constructors */
	private XadesSignature(TransformContext context, OcspResponseCache ocspCache) {
		// The field initializer is replaced, so a null cache stays null; the creating constructors
		// pass null.
		this.context = context;
		this.responseCache = ocspCache;
	}
	
	/**
	 * This constructor creates an object representing the XML signature with the
	 * specified XPath located in the specified document and parses it.
	 * 
	 * @param document the document to parse the signature from.
	 * @param xpath the absolute XPath to the signature to parse from the document.
	 * @param contextHandler the document context used for cached node sets and
	 * reference transforms, or <code>null</code>.
	 * @param responseCache the cache where to put OCSP responses found in the
	 * signature.
	 * @throws ParseException if the XPath selects no element node or when the
	 * signature is malformed.
	 */
    public XadesSignature(XmlElement2 document, String xpath, TransformContext contextHandler,
			OcspResponseCache responseCache) throws ParseException {
    	this(contextHandler, responseCache);
    	
    	signatureElement = XPathParser.selectElement(document, xpath);
    	if (null == signatureElement)
    		throw new ParseException("The XPath \"" + xpath
    				+ "\" did not select any element node.", 0);

    	// signatureElement must be assigned before parsing, because getIdMap builds the id map
    	// from signatureElement.getRoot() when it resolves a RetrievalMethod or loads references.
    	parseSignature(signatureElement);
	}

	/**
	 * This constructor creates an object representing the specified already
	 * parsed XML signature with default settings.
	 * 
	 * @param signature element node containing the signature to parse.
	 * @param contextHandler the document context used for cached node sets and
	 * reference transforms, or <code>null</code>.
	 * @param responseCache the cache where to put OCSP responses found in the
	 * signature.
	 * @throws ParseException if the signature is malformed.
	 */
	public XadesSignature(XmlElement2 signature, TransformContext contextHandler,
			OcspResponseCache responseCache) throws ParseException {
    	this(contextHandler, responseCache);
		
		signatureElement = signature;
		
		// signatureElement was assigned just above, because parsing builds the id map from its
		// root.
		parseSignature(signature);
	}
    
    /**
     * This constructor creates a new XML signature to be signed. The hash to be
     * signed is obtained with {@link #getSignedInfoBytes(boolean)}.
     * 
     * @param xmldsigPrefix the namespace prefix to be used for the
     * <code>http://www.w3.org/2000/09/xmldsig#</code> namespace, or null for
     * <code>dsig</code>.
     * @param signatureId the value for the Id attribute of the Signature tag, or
     * null if this should be generated.
     * @param signatureObjId the Id referenced by the ObjectReference attribute of
     * the DataObjectFormat.
     * @param hashName the hash algorithm whose signature method URI is used.
     * @param mgf1 if this is <code>true</code> the RSASSA-PSS signature method is
     * used if the signing key is an RSA key.
     * @param keyType <code>RSA</code> or <code>ECDSA</code>
     * @param signingTime the date of the signature creation.
     * @param qualifying <code>true</code> if this signature is of the XAdES type,
     * <code>false</code> otherwise (i.e. XML Digital Signature).
     * @param isCertV2 if this is true, SigningCertificateV2 is used instead of
     * SigningCertificate. This is currently only effective for qualifying
     * signatures.
     */
    public XadesSignature(String xmldsigPrefix, String signatureId,
    		String signatureObjId, Digest hashName, boolean mgf1, String keyType,
    		Date signingTime, boolean qualifying, boolean isCertV2) {
    	this(xmldsigPrefix, signatureId, signatureObjId, hashName, mgf1, keyType,
    			signingTime, null, qualifying, isCertV2);
    }

    /**
     * This constructor creates a new XML signature to be signed. The hash to be
     * signed is obtained with {@link #getSignedInfoBytes(boolean)}.
     * 
     * @param xmldsigPrefix the namespace prefix to be used for the
     * <code>http://www.w3.org/2000/09/xmldsig#</code> namespace, or null for
     * <code>dsig</code>.
     * @param signatureId the value for the Id attribute of the Signature tag, or
     * null if this should be generated.
     * @param signatureObjId the Id referenced by the ObjectReference attribute of
     * the DataObjectFormat.
     * @param hashName the hash algorithm whose signature method URI is used.
     * @param mgf1 if this is <code>true</code> the RSASSA-PSS signature method is
     * used if the signing key is an RSA key.
     * @param keyType <code>RSA</code> or <code>ECDSA</code>
     * @param signingTime the date of the signature creation.
     * @param idQueues may be <code>null</code> or ids for signature elements to be
     * assigned per prefix.
     * @param qualifying <code>true</code> if this signature is of the XAdES type,
     * <code>false</code> otherwise (i.e. XML Digital Signature).
     * @param isCertV2 if this is true, SigningCertificateV2 is used instead of
     * SigningCertificate. This is currently only effective for qualifying
     * signatures.
     */
    public XadesSignature(String xmldsigPrefix, String signatureId,
    		String signatureObjId, Digest hashName, boolean mgf1, String keyType,
    		Date signingTime, Map<String, Queue<String>> idQueues, boolean qualifying,
    		boolean isCertV2) {
    	this((TransformContext) null, (OcspResponseCache) null);
    	
    	// This must precede the nextId calls below and in buildQualifyingProperties. With null,
    	// nextId switches to recording mode.
    	setIdQueues(idQueues);

    	// dsigPrefix must be set before SignedInfo is built and before buildQualifyingProperties,
    	// which declares this prefix on QualifyingProperties.
    	if (null != xmldsigPrefix) {
    		dsigPrefix = xmldsigPrefix;
    	} else {
    		dsigPrefix = "dsig";
    	}
    	
    	signedInfo = new XmlElement2(dsigPrefix, "SignedInfo");
    	XmlElement2 canonicalizationMethod = new XmlElement2(dsigPrefix, "CanonicalizationMethod");
    	canonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
    	signedInfo.addChild(canonicalizationMethod);
    	
    	XmlElement2 signatureMethod = new XmlElement2(dsigPrefix, "SignatureMethod");
    	// Any keyType other than "rsa" (in any case) gets the ECDSA URI, and mgf1 only matters for
    	// RSA.
    	signatureMethod.setAttribute("Algorithm", keyType.equalsIgnoreCase("rsa")
    			? mgf1
    					? hashName.getRsaPssUri()
    					: hashName.getRsaPkcs1Uri()
    			: hashName.getEcdsaUri()
			);
    	signedInfo.addChild(signatureMethod);
    	
    	/* Create QualifyingProperties */
    	String signatureId2 = null;
    	if (null != signatureId) {
    		signatureId2 = signatureId;
    	} else {
    		signatureId2 = nextId("XmlDSig");
    	}
    	// QualifyingProperties is built once the Signature Id is known, because its Target
    	// attribute points back to that Id.
    	if (qualifying)
    		qualifyingProperties = buildQualifyingProperties(signatureId2,
    				signatureObjId, signingTime, isCertV2);
    	
    	/* Create signature */
    	signatureElement = new XmlElement2(dsigPrefix, "Signature");
    	signatureElement.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    	signatureElement.setNamespace(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
    	if (qualifying) {
        	signatureElement.setNamespace(dsigMorePrefix, "http://www.w3.org/2001/04/xmldsig-more#");
        	signatureElement.setNamespace(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
        	signatureElement.setNamespace(filterPrefix, "http://www.w3.org/2002/06/xmldsig-filter2");
    	}
    	signatureElement.setAttribute("Id", signatureId2);
    	// The children are added in the order SignedInfo, SignatureValue, KeyInfo, Object.
    	// SignatureValue and KeyInfo stay empty until setSignatureAndSigner fills them by lookup.
    	signatureElement.addChild(signedInfo);
    	XmlElement2 signatureValue = new XmlElement2(dsigPrefix, "SignatureValue");
    	signatureElement.addChild(signatureValue);
    	XmlElement2 keyInfo = new XmlElement2(dsigPrefix, "KeyInfo");
    	signatureElement.addChild(keyInfo);
    	if (qualifying) {
    		XmlElement2 signatureObj = new XmlElement2(dsigPrefix, "Object");
    		signatureObj.addChild(qualifyingProperties);
    		signatureElement.addChild(signatureObj);
    	}
	 }
	
    /* Init/Build methods (only private) */
	/**
	 * Fills idMap with all elements having an Id attribute (Id/ID/id/iD or
	 * AssertionID).
	 * 
	 * @param rootNode the node of the tree from where to start.
	 */
	private final void buildIdMap(AbstractXmlElement rootNode) {
		/* Fill idMap with list of possible refs */
		if (null == idMap)
			idMap = new HashMap<String, XmlElement2>();
		else
			idMap.clear();

		// The cached depth-first list is only used when rootNode is the context document; any
		// other root is walked directly. A list built here is stored in the context for later
		// calls.
		NodeSet all = null;
		if (null != context && context.getDocument() == rootNode) {
			all = context.getNodeSet("DepthFirstList");
			if (null == all) {
				all = rootNode.getDescendants();
				context.putNodeSet("DepthFirstList", all);
			}
		}
		if (null == all)
			all = rootNode.getDescendants();

		Iterator<XmlNode> allIt = all.iterator();
		while (allIt.hasNext()) {
			XmlNode node = allIt.next();

			if (!(node instanceof XmlElement2)) continue;
			XmlElement2 element = (XmlElement2) node;
			
			/* Find id */
			String id = element.getAttribute("Id");
			if (null == id)
				id = element.getAttribute("ID");
			if (null == id)
				id = element.getAttribute("id");
			if (null == id)
				id = element.getAttribute("iD");
			if (null == id)
				id = element.getAttribute("AssertionID");
			if (null != id) {
				/* Add id to list if there is one */
				idMap.put(id, element);
			}
		}
	}
    
	/**
	 * Fills {@link #references} from the Reference elements in SignedInfo, if it
	 * was not yet present.
	 * 
	 * @param throwError true if it is an error if no Reference element is
	 * present, false if this is only informational
	 * @throws ParseException if throwError is <code>true</code> and no Reference
	 * element is present in SignedInfo.
	 */
	private final void loadReferences(boolean throwError) throws ParseException
	{
		// References are loaded once. Afterwards only addReference changes the list, appending to
		// both the list and SignedInfo.
		if (null != references) return;
		
		/* Get Reference elements */
		references = new ArrayList<XmlReference>();
		XmlElement2[] referenceElements = signedInfo.getChildren("Reference");
		// With throwError false an empty list is kept. Because it is then non-null, a later call
		// does not load or throw again.
		if (null == referenceElements) {
			if (throwError)
				throw new ParseException("Reference not found in SignedInfo", 0);
		} else {
			for (XmlElement2 referenceElement : referenceElements) {
				XmlReference newRef = new XmlReference(referenceElement, getIdMap());
				references.add(newRef);
			}
		}
	}

	
	/* Parse functions (only private) */
	/**
	 * Parses the signature specified in the signature element.
	 * 
	 * @param signatureElement the signature element to parse.
	 * @throws ParseException if SignedInfo, SignatureValue or KeyInfo is missing,
	 * SignatureValue has no content, or no certificate can be found.
	 */
	private final void parseSignature(XmlElement2 signatureElement) throws ParseException {
		/* Find and read SignedInfo */
		signedInfo = signatureElement.getChild("SignedInfo");
		if(null == signedInfo) throw new ParseException("SignedInfo not found in Signature", 0);
		// Created signatures use this same prefix when they add elements.
		dsigPrefix = signedInfo.getPrefix();
		
		/* Find and read Object (for qualifying properties) */
		XmlElement2[] objects = signatureElement.getChildren("Object");
		// With a single Object, its QualifyingProperties may be absent, which makes this a plain
		// XML-DSig. With several Objects, the first one holding QualifyingProperties is used.
		if (null != objects) {
			if (objects.length == 1) {
				/* Only one exists, get qualifyingProperties which may
				 * be != null or is an nonqualifying signature. */
				qualifyingProperties = objects[0].getChild("QualifyingProperties");
			} else {
				/* Find the QualifyingProperties in the Object */
				for (int i = 0; i < objects.length; i++) {
					if (objects[i].hasChild("QualifyingProperties")) {
						qualifyingProperties = objects[i].getChild("QualifyingProperties");
						break;
					}
				}
			}
		}
		
		/* Find and read SignatureValue */
		signatureValueElement = signatureElement.getChild("SignatureValue");
		if(null == signatureValueElement) throw new ParseException("SignatureValue not found in Signature", 0);
		// A null result means the SignatureValue element has no content.
		String signatureValueBase64 = signatureValueElement.toXmlString();
		if (null == signatureValueBase64)
			throw new ParseException("SignatureValue has no content", 0);
		signatureValue = decodeBase64(signatureValueBase64);
		
		/* Find and read all X509Cert */
		XmlElement2 keyInfo = signatureElement.getChild("KeyInfo");
		if (null == keyInfo)
			throw new ParseException("KeyInfo not found in Signature", 0);
		if (false == parseKeyInfo(keyInfo)) {
			XmlElement2 retrMethod = keyInfo.getChild("RetrievalMethod");
			if (null == retrMethod)
				throw new ParseException("Neither X509Data nor RetrievalMethod found in KeyInfo", 0);
			String reference = retrMethod.getAttribute("URI");
			if (null == reference)
				throw new ParseException("No URI found in RetrievalMethod of KeyInfo", 0);
			// Only same-document references of the form "#id" can be resolved, through the id map.
			if (reference.startsWith("#"))
				reference = reference.substring(1);
			
			XmlElement2 element = getIdMap().get(reference);
			if (null == element)
				throw new ParseException("No element node found with ID given in RetrievalMethod of KeyInfo " + reference, 0);
			if (false == parseKeyInfo(element))
				throw new ParseException("No X509Data found in element node with ID " + reference + " given in RetrievalMethod of KeyInfo.", 0);
		}
		
		// This must run after parseKeyInfo and before selectSignerCertificate. It sets
		// signingCertDigest and adds the CertificateValues and AttrAuthoritiesCertValues
		// certificates to caCertificates, and the signer selection below uses both.
		if (null != qualifyingProperties) {
			/* Get prefix and xades-sig-props */
			xadesPrefix = qualifyingProperties.getPrefix();
			parseQualifyingProperties();
		}
		
		/* Check signer cert */
		signerCert = selectSignerCertificate();
		// KeyValue is optional. Missing parts are only logged, but a KeyValue that contradicts the
		// selected certificate is recorded with addError, and that makes verifySignatureAt return
		// false.
		if (null != signerCert) {
			XmlElement2 keyValueElement = keyInfo.getChild("KeyValue");
			if (null == keyValueElement) {
				Logger.logFine("KeyValue" + getErrorText(61010100) + "KeyInfo");
			} else {
				XmlElement2 rsaKeyValue = keyValueElement.getChild("RSAKeyValue");
				if (null != rsaKeyValue) {
					/* RSA key */
					XmlElement2 modulusElement = rsaKeyValue.getChild("Modulus");
					if (null == modulusElement) {
						Logger.logFine("Modulus" + getErrorText(61010100) + "RSAKeyValue");
					} else {
						String modulus = modulusElement.toXmlString();
						if (null == modulus) {
							Logger.logFine("Modulus" + getErrorText(61010101) + "RSAKeyValue" + getErrorText(61010102));
						} else {
							byte[] modulusActual = signerCert.getRsaModulus();
							if (null == modulusActual) {
								addError("Modulus" + getErrorText(61010103));
							} else {
								/* Compare modulus */
								if (!ArrayUtil.areEqual(ArrayUtil.stripLeadingZeros(decodeBase64(modulus)), ArrayUtil.stripLeadingZeros(modulusActual)))
									addError("Modulus" + getErrorText(61010101) + "RSAKeyValue" + getErrorText(61010104, "modulus"));
							}
						}
					}
					XmlElement2 exponentElement = rsaKeyValue.getChild("Exponent");
					if (null == exponentElement) {
						Logger.logFine("Exponent" + getErrorText(61010100) + "RSAKeyValue");
					} else {
						String exponent = exponentElement.toXmlString();
						if (null == exponent) {
							Logger.logFine("Exponent" + getErrorText(61010101) + "RSAKeyValue" + getErrorText(61010102));
						} else {
							byte[] exponentActual = signerCert.getRsaPublicExponent();
							if (null == exponentActual) {
								addError("Exponent" + getErrorText(61010103));
							} else {
								/* Compare exponent */
								if (!ArrayUtil.areEqual(ArrayUtil.stripLeadingZeros(decodeBase64(exponent)), ArrayUtil.stripLeadingZeros(exponentActual)))
									addError("Exponent" + getErrorText(61010101) + "RSAKeyValue" + getErrorText(61010104, "exponent"));
							}
						}
					}
				} else {
					/* ECDSA key */
					XmlElement2 ecdsaKeyValue = keyValueElement.getChild("ECDSAKeyValue");
					if (null == ecdsaKeyValue) {
						Logger.logFine("ECDSAKeyValue/RSAKeyValue" + getErrorText(61010100) + "KeyValue");
					} else {
						/* Domain parameters */
						XmlElement2 domainParameters = ecdsaKeyValue.getChild("DomainParameters");
						if (null == domainParameters) {
							Logger.logFine("DomainParameters" + getErrorText(61010100) + "ECDSAKeyValue");
						} else {
							/* Named Curve */
							XmlElement2 namedCurve = domainParameters.getChild("NamedCurve");
							if (null == namedCurve) {
								if (null == domainParameters.getChild("ExplicitParams"))
									Logger.logFine("NamedCurve/ExplicitParams" + getErrorText(61010100) + "DomainParameters");
								else
									Logger.logDetail("Explicit parameters for ECDSA key will not be checked.");
							} else {
								/* Check URN attribute */
								XmlAttribute urn = namedCurve.getAttributeObject("URN");
								if (null == urn) {
									addError("URN" + getErrorText(61010100) + "NamedCurve");
								} else {
									String urnValueComplete = urn.getValue(true);
									
									// The prefix test ignores case and the cut below goes by
									// length. "URN:OID:1.2.3" therefore becomes "1.2.3", which is
									// compared with the certificate curve OID in dotted form.
									if (null == urnValueComplete ||
											!urnValueComplete.toLowerCase().startsWith("urn:oid:")) {
										/* Invalid namespace */
										addError(getErrorText(61010105, "URN")
												+ urnValueComplete);
									} else {
										String oidActual;
										byte[] oidBytes = signerCert.getEcPublicKey().getCurve().getOid();
										if (null == oidBytes)
											oidActual = "";
										else
											oidActual = new ObjectIdentifier(oidBytes).toString();
										
										String urnValueOnly = urnValueComplete.substring("urn:oid:".length());
										
										/* Compare NamedCurve, URN without namespace */
										if (!oidActual.equals(urnValueOnly)) {
											addError("URN" + getErrorText(61010101) + "NamedCurve" + getErrorText(61010104, "URN"));
										}
									}
								}
							}
						}
						
						/* Public key */
						XmlElement2 publicKey = ecdsaKeyValue.getChild("PublicKey");
						if (null == publicKey) {
							Logger.logFine("PublicKey" + getErrorText(61010100) + "ECDSAKeyValue");
						} else {
							/* X */
							XmlElement2 XElement = publicKey.getChild("X");
							if (null == XElement) {
								Logger.logFine("X" + getErrorText(61010100) + "PublicKey");
							} else {
								/* Check Value attr */
								XmlAttribute pubKeyXObj = XElement.getAttributeObject("Value");
								if (null == pubKeyXObj) {
									/* Value missing */
									addError("Value" + getErrorText(61010100) + "X");
								} else {
									String pubKeyXB64 = pubKeyXObj.getValue(true);
									BigInteger pubKeyX = null;
									try {
										if (null != pubKeyXB64)
											pubKeyX = new BigInteger(pubKeyXB64);
									} catch (Exception e) {}
									
									if (null == pubKeyX) {
										/* Value in wrong format */
										addError(getErrorText(61010105, "Value") + pubKeyXB64);
									} else {
										/* Compare values */
										if (0 != pubKeyX.compareTo(signerCert.getEcPublicKey().getPublicX()))
											addError("Value" + getErrorText(61010101) + "X" + getErrorText(61010104, "Value"));
									}
								}
							}
							/* Y */
							XmlElement2 YElement = publicKey.getChild("Y");
							if (null == YElement) {
								Logger.logFine("Y" + getErrorText(61010100) + "PublicKey");
							} else {
								/* Check Value attr */
								XmlAttribute pubKeyYObj = YElement.getAttributeObject("Value");
								if (null == pubKeyYObj) {
									/* Value missing */
									addError("Value" + getErrorText(61010100) + "Y");
								} else {
									String pubKeyYB64 = pubKeyYObj.getValue(true);
									BigInteger pubKeyY = null;
									try {
										if (null != pubKeyYB64)
											pubKeyY = new BigInteger(pubKeyYB64);
									} catch (Exception e) {}
									
									if (null == pubKeyY) {
										/* Value in wrong format */
										addError(getErrorText(61010105, "Value") + pubKeyYB64);
									} else {
										/* Compare values */
										if (0 != pubKeyY.compareTo(signerCert.getEcPublicKey().getPublicY()))
											addError("Value" + getErrorText(61010101) + "Y" + getErrorText(61010104, "Value"));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds one error message part to {@link #errorMessage}, separated by a space
	 * from the parts already present.
	 * 
	 * @param message the error message to add
	 */
	private final void addError(String message)
	{
		// The first message is stored as is and later ones follow a single space, so "a" then "b"
		// gives "a b".
		this.errorMessage = ((null == this.errorMessage) ? "" : this.errorMessage
				+ " ") + message;
	}
	
	/**
	 * Gets the message text for the specified code.
	 * 
	 * @param code the error code to retrieve text for.
	 * @return the error text belonging to that code.
	 */
	private final String getErrorText(int code)
	{
		return Messages.getMessage(code);
	}
	
	/**
	 * Gets the message text for the specified code with the given substitution.
	 * 
	 * @param code the error code to retrieve text for.
	 * @param firstSubstitution the substitution for the first placeholder.
	 * @return the error text belonging to that code.
	 */
	private final String getErrorText(int code, String firstSubstitution)
	{
		return Messages.getMessage(code, firstSubstitution);
	}
	
	private final XmlElement2 buildQualifyingProperties(String xmlsig2SignatureId,
			String xmlsig2ObjectId, Date signingTimeValue, boolean isCertV2) {
		XmlElement2 xadesSignedProp = new XmlElement2(xadesPrefix, "SignedProperties");
		xadesSignedProp.setAttribute("Id", this.nextId("SignedProps"));
		XmlElement2 xadesSignedSigProp = new XmlElement2(xadesPrefix, "SignedSignatureProperties");
		XmlElement2 signTime = new XmlElement2(xadesPrefix, "SigningTime");
		SimpleDateFormat rfc3339Format1UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); //$NON-NLS-1$
		rfc3339Format1UTC.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		String signatureTimeStr = rfc3339Format1UTC.format(signingTimeValue);
		int lastTimeZoneField = signatureTimeStr.length() - "+2345".length();
		// In UTC the "Z" pattern ends in "+0000". Those five characters are replaced by "Z" to get
		// the xsd:dateTime UTC form, and no fraction of seconds is written.
		signatureTimeStr = signatureTimeStr.substring(0, lastTimeZoneField) + "Z";
		signTime.addTextNode(new XmlTextNode(signatureTimeStr));
		
		XmlElement2 dataObjectProperties = new XmlElement2(xadesPrefix, "DataObjectFormat");
		XmlElement2 formatMimeType = new XmlElement2(xadesPrefix, "MimeType");
		dataObjectProperties.addChild(formatMimeType);
		final String mimeTypeText = "text/xml";
		formatMimeType.addTextNode(new XmlTextNode(mimeTypeText));
		dataObjectProperties.setAttribute("ObjectReference", "#" + xmlsig2ObjectId);

		// This is left empty here and is filled by addSigningCertificate, which must be called
		// with the matching v1 flag.
		XmlElement2 signingCert = new XmlElement2(xadesPrefix, (isCertV2) ? "SigningCertificateV2" : "SigningCertificate");
		
		xadesSignedSigProp.addChild(signTime);
		xadesSignedSigProp.addChild(signingCert);
		xadesSignedProp.addChild(xadesSignedSigProp);
		
		XmlElement2 xadesSignedObjProp = new XmlElement2(xadesPrefix, "SignedDataObjectProperties");
		xadesSignedObjProp.addChild(dataObjectProperties);
		xadesSignedProp.addChild(xadesSignedObjProp);
		
		XmlElement2 qualifyingP = new XmlElement2(xadesPrefix, "QualifyingProperties");
		qualifyingP.addChild(xadesSignedProp);
		qualifyingP.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		qualifyingP.setNamespace(xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
		// dsigPrefix must already be set, since it is declared here as well.
		qualifyingP.setNamespace(dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
		qualifyingP.setNamespace(dsigMorePrefix, "http://www.w3.org/2001/04/xmldsig-more#");
		qualifyingP.setAttribute("Target", "#" + xmlsig2SignatureId);
		
		return qualifyingP;
	}
	
	/* Manipulation functions (only public) */
	/**
	 * Adds a reference (see {@link XmlReference}) to this signature. The
	 * reference is added at the end, so the references are hashed (and the
	 * Reference children added) in the order they were added to this object.
	 * 
	 * @param idReference the ID of the object to be signed (without #), or an
	 * empty String to sign the whole document.
	 * @param referenceId the value of the Id attribute of the Reference element.
	 * @param type the value of the Type attribute of the Reference element.
	 * @param digestName the hash algorithm to be used for the reference
	 * hash calculation.
	 * @param documentExclusion the exclusion mode of the reference.
	 * @param transformations the transforms to be applied to the thing to sign
	 * before canonicalization and hashing, or <code>null</code>.
	 * 
	 * @throws ParseException if the input data is somehow incomplete or wrong.
	 */
	public void addReference(String idReference, String referenceId, String type,
			Digest digestName, XmlReference.SignatureExclusion documentExclusion, FilterSpec[]
					transformations)
	throws ParseException
	{
		// An empty idReference leaves the URI empty, which in XML-DSig means the whole document.
		// Any other value becomes a same-document "#id".
		if (idReference.length() > 0)
			idReference = "#" + idReference;
		// For a created signature the root is the tree that holds SignedInfo.
		XmlReference newRef = new XmlReference(signedInfo.getRoot(), referenceId, idReference, type,
				dsigPrefix, digestName, documentExclusion, transformations, false, getIdMap());
		// getReferences(false) is used because a new signature has no Reference yet.
		getReferences(false).add(newRef);
		// The list and the SignedInfo children are appended together, so their order always
		// agrees.
		signedInfo.addChild(newRef.getElement());
	}
	/**
	 * Returns the Id to Element map for this XML tree. If it does not exist it
	 * is built, otherwise it is returned.
	 * 
	 * @return the Id to Element map
	 */
	public HashMap<String, XmlElement2> getIdMap()
	{
		// The map covers the whole tree from the root, not just the Signature, so references can
		// point outside it. Elements added later are missing unless put explicitly.
		if (null == idMap)
			buildIdMap(signatureElement.getRoot());
		return idMap;
	}
	/**
	 * Gets the references and loads them if they are not already available.
	 * 
	 * @param throwError true if it is an error if there is no Reference
	 * present, false if this is only informational
	 * @return the References
	 * @throws ParseException if the reference list was not already there and
	 * its creation fails. 
	 */
	private final List<XmlReference> getReferences(boolean throwError) throws ParseException
	{
		if (null == this.references)
			loadReferences(throwError);
		return this.references;
	}
	/**
	 * Returns an iterator over the list of references.
	 * 
	 * @return the iterator to the references
	 * @throws ParseException if {@link #getReferences(boolean)} fails. 
	 */
	private final Iterator<XmlReference> referenceIterator() throws ParseException
	{
		return getReferences(true).iterator();
	}
	/**
	 * Returns the hash of the canonicalized SignedInfo element, which can then be
	 * signed with the private key of the signer. The hash algorithm of the
	 * signature method is used.<br>
	 * 
	 * @param optimizeSigProps set this to true to add the reference to the
	 * SignedProperties (for XAdES signatures) and to compute the digest values
	 * of all references first.
	 * 
	 * @return the hash of the SignedInfo element
	 * @throws ParseException if the canonicalization or hashing fails or one of the
	 * references cannot be dereferenced.
	 */
	public byte[] getSignedInfoBytes(boolean optimizeSigProps) throws ParseException
	{
		return computeSignedInfoBytes(optimizeSigProps, (Digest) null);
	}
	/**
	 * Returns the hash of the canonicalized SignedInfo element.
	 * 
	 * @param optimizeSigProps set this to true to add the reference to the
	 * SignedProperties (for XAdES signatures) and to compute the digest values
	 * of all references first.
	 * @param hashAlgOverride overrides the hashing algorithm used for the signature
	 * value.<br>
	 * If this is non-null, that hashing algorithm is used, otherwise the one
	 * specified in the signature method element.
	 * 
	 * @return the hash of the SignedInfo element
	 * @throws ParseException if the canonicalization or hashing fails or one of the
	 * references cannot be dereferenced.
	 */
	private final byte[] computeSignedInfoBytes(boolean optimizeSigProps, Digest hashAlgOverride) throws ParseException
	{
		Digest digest;
		// True is the signing path. The SignedProperties Reference is added and every DigestValue
		// is filled before SignedInfo is hashed, because those DigestValues are part of the hashed
		// SignedInfo. Each call with true appends another SignedProperties Reference.
		if (optimizeSigProps) {
			/* Add a Reference for the SignedProperties if this is a XAdES signature */
			if (null != qualifyingProperties) {
				XmlElement2 signedPropertiesElement = qualifyingProperties
						.getChild("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
				String signedPropertyId = signedPropertiesElement.getAttribute("Id");
				// The SignedProperties element is put into the map explicitly, so the new
				// Reference resolves even if the map was built before this element was reachable.
				getIdMap().put(signedPropertyId, signedPropertiesElement);
				// The SignedProperties Reference always uses Sha256Digest2 and the XAdES
				// SignedProperties Type URI, whatever the signature hash is.
				this.addReference(signedPropertyId, nextId("ref-id-sp"),
						"http://uri.etsi.org/01903#SignedProperties",
						new Sha256Digest2(), XmlReference.SignatureExclusion.NONE, null);
			}
			
			/* Hash all referenced objects */
			ByteArrayOutputStream uriBytesStream = null;
			Iterator<XmlReference> referenceIt = referenceIterator();
			while (referenceIt.hasNext()) {
				XmlReference currentObject = referenceIt.next();
				
				/* Dereference */
				NodeSet thatStuff = currentObject.dereference();
				// An empty node set is rejected rather than hashed as empty input.
				if (thatStuff.isEmpty())
					throw new ParseException("The result of the transforms is an empty node set.", 0);
				
				/* Compute hash */
				digest = currentObject.getDigestAlgorithm();
				byte[] newHash = this.canonicalizeAndDigest(thatStuff, digest,
						currentObject.isInclusive(), uriBytesStream);
				currentObject.setDigestValue(newHash);
			}
		}
		
		/* Get algorithm from CanonicalizationMethod */
		XmlElement2 canonMethodElement = this.signedInfo.getChild("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
		if (null == canonMethodElement)
			throw new ParseException("No canonicalization method found in SignedInfo", 0);
		Boolean inclusive = getCanonicalizationAlgorithm(canonMethodElement);
		if (null == inclusive)
			throw new ParseException("Unknown canonicalization method"
					+ " algorithm found in SignedInfo: " + canonMethodElement, 0);
		
		/* Calculate hash of SignedInfo */
		if (null == hashAlgOverride) {
			// The SignatureMethod written by the constructor is parsed back here and cached.
			digest = this.getSignatureAlgorithm().getHashAlgorithm();
		} else {
			digest = hashAlgOverride;
		}
		NodeSet canon = this.signedInfo.getDescendants();
		// getDescendants does not include SignedInfo itself, so it is put in front to get
		// SignedInfo's own start tag into the canonical bytes.
		canon.prependNode(this.signedInfo);
		return this.canonicalizeAndDigest(canon, digest, inclusive.booleanValue(), null);
	}
	/**
	 * Returns the hash algorithm used to hash the whole signature.
	 * 
	 * @return the hash algorithm used to hash the whole signature.
	 * @throws ParseException if there is no signature algorithm specified.
	 */
	public Digest getDigestAlgorithm() throws ParseException
	{
		SignatureAlgorithm signatureAlg = getSignatureAlgorithm();
		if (null == signatureAlg)
			throw new ParseException("XMLDSig hash algorithm not parsed yet.", 0);
		return signatureAlg.getHashAlgorithm();
	}
	/**
	 * Returns the signature algorithm given in the SignatureMethod element.
	 * 
	 * @return the signature algorithm used to sign the whole document.
	 * @throws ParseException if there is no signature algorithm element or
	 * there is a unknown signature algorithm element URI given.
	 */
	private final SignatureAlgorithm getSignatureAlgorithm() throws ParseException
	{
		// The algorithm is resolved once and cached, so later edits to SignatureMethod are not
		// seen.
		if (null != signatureAlgorithm)
			return signatureAlgorithm;
		
		XmlElement2 sigMethodElement = signedInfo.getChild("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
		if (null == sigMethodElement)
			throw new ParseException("No signature method found in SignedInfo", 0);
		String sigMethodUri = sigMethodElement.getAttribute("Algorithm");
		if (null == sigMethodUri)
			throw new ParseException("No algorithm found in SignatureMethod in SignedInfo " + sigMethodElement, 0);
		signatureAlgorithm = null;
		if (sigMethodUri.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha1Digest(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Digest2(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Digest(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha384Digest(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha224WithRsa(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160")) {
			signatureAlgorithm = new SignatureAlgorithm(new DsaDigester(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1")) {	
			signatureAlgorithm = new SignatureAlgorithm(new Sha1Digest(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha224WithRsa(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Digest2(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Digest(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha384Digest(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha1Hash(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha224Hash(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Hash(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha224WithEcdsa(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1")) {
			signatureAlgorithm = new SignatureAlgorithm(new DsaDigester(), true);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha1Digest(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha224WithRsa(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Digest2(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha256Digest(), false);
		} else if (sigMethodUri.equals("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512")) {
			signatureAlgorithm = new SignatureAlgorithm(new Sha384Digest(), false);
		}
		if (null == signatureAlgorithm)
			throw new ParseException("Unknown signature algorithm found in SignedInfo: " + sigMethodUri, 0);
		return signatureAlgorithm;
	}
	/**
	 * Returns the canonicalization given by the Algorithm attribute of the
	 * specified canonicalization method element.
	 * 
	 * @return <code>false</code> for exclusive canonicalization (xml-exc-c14n),
	 * <code>true</code> for inclusive canonicalization (xml-c14n) and
	 * <code>null</code> for an unknown canonicalization algorithm URI.
	 * @throws ParseException if the element has no Algorithm attribute.
	 */
	private final Boolean getCanonicalizationAlgorithm(XmlElement2 canonicalizationMethodElement)
	throws ParseException
	{
		String canonicalizationAlgUri = canonicalizationMethodElement.getAttribute("Algorithm");
		if (null == canonicalizationAlgUri)
			throw new ParseException("No algorithm found in canonicalization"
					+ " or transform in SignedInfo "
					+ canonicalizationMethodElement, 0);
		Boolean inclusive = null;
		if (canonicalizationAlgUri.startsWith("http://www.w3.org/")) {
			// Only substrings are tested, so the #WithComments variants of both URIs are accepted
			// too.
			if (0 < canonicalizationAlgUri.indexOf("xml-exc-c14n")) {
				/* Exclusive canonicalization */
				inclusive = Boolean.FALSE;
			} else if (0 < canonicalizationAlgUri.indexOf("xml-c14n")) {
				inclusive = Boolean.TRUE;
			}
		}
		return inclusive;
	}
	/**
	 * Sets the signature value and signer for a XAdES or XML-DSig in a
	 * built signature.<br>
	 * Currently only one signer cert is supported in this method.
	 * 
	 * @param sigV signature value
	 * @param signer the signers public cert, or <code>null</code> to add a
	 * RetrievalMethod instead
	 * @param signerUri an URI to retrieve the signer cert
	 * @throws ParseException if the signer's cert cannot be encoded
	 */
	public void setSignatureAndSigner(byte[] sigV, X509CertImpl signer, String signerUri) throws ParseException
	{
		signatureValue = sigV;
		signerCert = signer;
		
		/* Need to find SignatureValue and KeyInfo node, add X509 cert (or
		 * retrieval method) */
		XmlElement2 signatureValue = signatureElement.getChild(
				"http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
		XmlElement2 keyInfo = signatureElement.getChild(
				"http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
		
		try {
			// The local variable named signatureValue shadows the field, so this.signatureValue is
			// needed. The field was assigned at the top of the method and must be set before this
			// line.
			String sigVB64 = new String(Base64Codec.encode(this.signatureValue, true), "UTF-8");
			signatureValue.addTextNode(new XmlTextNode(sigVB64));
		} catch (UnsupportedEncodingException uee) {
			/* Never happens, UTF-8 must be supported */
			throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
		}
		
		// Without a signer, only a RetrievalMethod is written. When parsed back, its URI must name
		// an element Id in the same document.
		if (null != signer) {
			XmlElement2 x509DataElem = new XmlElement2(dsigPrefix, "X509Data");
			XmlElement2 x509CertElem = new XmlElement2(dsigPrefix, "X509Certificate");
			try {
				String x509CertB64 = new String(Base64Codec.encode(signer.getEncoded(), true), "UTF-8");
				x509CertElem.addTextNode(new XmlTextNode(x509CertB64));
			} catch (IOException ioe) {
				/* Should not happen */
				Logger.logThrowable(ioe);
				throw new ParseException("XML signer's cert cannot be encoded: " + ioe, 0);
			}
			x509DataElem.addChild(x509CertElem);
			keyInfo.addChild(x509DataElem);
		} else {
			XmlElement2 retrievalMethodElem = new XmlElement2(dsigPrefix, "RetrievalMethod");
			retrievalMethodElem.setAttribute("URI", signerUri);
			keyInfo.addChild(retrievalMethodElem);
		}
	}
	/**
	 * Verifies this signature: the signature value over the SignedInfo and the
	 * digest values of all references. The results are cached, so later calls
	 * return the result of the first verification.
	 * 
	 * @param signerIndex not used.
	 * @param content not used.
	 * @param atTimeDate the verification time passed to the hash and signature
	 * algorithm checks.
	 * @param allowMd5 passed to the hash and signature algorithm checks.
	 * @param vlDetails if non-null, the verification results of type
	 * {@link TypedValue} are appended to it.
	 * @return true if the signature value and all reference digests are valid,
	 * false otherwise.
	 * @throws ParseException if the signature is malformed in ways not leading to
	 * verification failure.
	 * @throws VerificationException if the cryptographic checks cannot be carried out
	 */
	public boolean verifySignatureAt(int signerIndex, byte[] content, Date atTimeDate,
			boolean allowMd5, Vector<TypedValue> vlDetails)
	throws ParseException, VerificationException
	{
		// Errors gathered while parsing, such as a KeyValue that does not match the signer
		// certificate, fail the verification before any cryptographic check. Nothing is cached in
		// that case.
		if (null != errorMessage) {
			if (null != vlDetails)
				vlDetails.add(new TypedValue(6042, errorMessage));
			return false;
		}
		
		if (null == signerCert)
			throw new ParseException("Cannot verify, sig cert is null.", 0);
		
		// After the first complete verification the stored results are returned. The atTimeDate
		// and allowMd5 of later calls then have no effect.
		if (null != verificationResults) {
			/* Return old verification results */
			if (null != vlDetails)
				vlDetails.addAll(verificationResults);
			return signatureValid && referencesValid;
		}
		
		verificationResults = new Vector<TypedValue>();
		SignatureAlgorithm signatureAlg = getSignatureAlgorithm();
		Digest digest = signatureAlg.getHashAlgorithm();
		
		/* Calculate hash of SignedInfo and verify signature */
		byte[] hashCalc = this.computeSignedInfoBytes(false, digest);
		
		EcDomainParams pubKey = null;
		// A certificate with an RSA modulus takes the RSA path. Only otherwise is the EC key read,
		// which leaves pubKey null for RSA.
		byte[] rsaModulus = signerCert.getRsaModulus();
		SignatureVerifier verifier;
		if (null != rsaModulus) {
			/* RSA key */
			int saltLength = 0;
			if (signatureAlg.isMgf1()) {
				// The salt length comes from the digest only for PSS (MGF1) methods; PKCS#1 v1.5
				// verification uses 0.
				saltLength = digest.getSaltLength();
				Logger.logFine("Validating a XMLDSig RSA PSS signature with"
						+ " hash alg=" + digest.getAlgorithmName() + " and salt"
						+ " length=" + saltLength + ".");
			}
			// BigInteger(1, ...) reads the bytes as unsigned, so a leading byte of 0x80 gives 128
			// and not a negative number.
			RsaPublicKeyParams key = new RsaPublicKeyParams(
					new BigInteger(1, rsaModulus),
					new BigInteger(1, signerCert.getRsaPublicExponent()));
			signatureValid = RsaSignatureVerifier.verify(signatureValue,
					hashCalc, saltLength, digest.getOid(), key);
		} else if ((pubKey = signerCert.getEcPublicKey()) != null) {
			/* ECDSA key */
			int fieldSizeBits = pubKey.getFieldBits();
			// Plain ECDSA signatures are r followed by s, each the field size rounded up to whole
			// bytes. A 256-bit field gives 32 bytes per half and 64 in total; a 521-bit field
			// gives (521 + 7) / 8 = 66 bytes per half and 132 in total.
			int length = (fieldSizeBits + 7) / 8;
			
			if (2 * length != signatureValue.length)
				throw new ParseException("Plain ECDSA signature has wrong length "
						+ Asn1Dump.dump(signatureValue), 0);
			
			byte[] sigValR = new byte[length];
			System.arraycopy(signatureValue, 0, sigValR, 0, length);
			BigInteger orderR = new BigInteger(1, sigValR);
			
			byte[] sigValS = new byte[length];
			System.arraycopy(signatureValue, length, sigValS, 0, length);
			BigInteger orderS = new BigInteger(1, sigValS);
			
			signatureValid = new EcdsaVerifier(pubKey.getCurve())
					.verify(orderR, orderS, hashCalc, pubKey);
		} else {
			throw new ParseException("XMLDSig currently only supported with"
					+ " RSA or ECDSA keys.", 0);
		}
		
		// A wrong signature value does not stop the reference checks. Every reference is still
		// hashed, so each mismatch gets its own 6018 entry.
		if (false == signatureValid)
			/* verification failed */
			Logger.logError("XML signature does not match SignedInfo (hash: "
					+ Asn1Dump.dump(hashCalc) + ").");
		
		// underlying stream does not need to be closed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		/* Hash all referenced objects */
		Iterator<XmlReference> referenceIt = referenceIterator();
		referencesValid = true;
		while (referenceIt.hasNext()) {
			XmlReference currentObject = referenceIt.next();
			Logger.logFiner("Verifying hash of reference for URI '"
					+ currentObject.getUri() + "', reference='"
					+ currentObject + "'");
			
			byte[] currentDigestValue = currentObject.getDigestValue();
			
			/* Dereference */
			NodeSet referencedNodeSet = currentObject.transform(signatureElement, context);
			if (referencedNodeSet.isEmpty())
				/* empty set or error */
				throw new ParseException("The result of the transforms is an empty node set.", 0);
			
			/* Compute hash */
			byte[] newDigestValue = canonicalizeAndDigest(referencedNodeSet,
					currentObject.getDigestAlgorithm(),
					currentObject.isInclusive(), baos);
			
			/* check hash */
			boolean objectValid = ArrayUtil.areEqual(currentDigestValue, newDigestValue);
			
			Logger.logFiner("XML DSig Reference digestValue "
					+ Asn1Dump.dump(currentDigestValue) + " ("
					+ Base64Codec.encode(currentDigestValue) + ")");
			Logger.logFiner("XML DSig Reference new hash    "
					+ Asn1Dump.dump(newDigestValue));

			if (!objectValid) {
				Logger.logWarning("DigestValue "
						+ Asn1Dump.dump(currentDigestValue)
						+ " does not match object hash "
						+ Asn1Dump.dump(newDigestValue)
						+ " of referenced URI '"
						+ currentObject.getUri()
						+ "'."
					);
				verificationResults.add(new TypedValue(6018));
				referencesValid = false;
			} else {
				Logger.logFine("DigestValue of '"
						+ currentObject.getUri()
						+ "' ok"
					);
			}
		}
		signedXmlBytes = baos.toByteArray();
		
		/* Do expiry date checking here */
		TypedValue vlitem = null;
		
		/* Check digest signature expiration */
		verifier = null == pubKey
				? (SignatureVerifier) new RsaSignatureVerifier()
				: (SignatureVerifier) new EcdsaVerifier(pubKey.getCurve());
		// RSA key size is the modulus length in bytes times 8; a 256-byte modulus gives 2048. For
		// EC the field size in bits is used.
		int modulusOrKeyBits = null == pubKey
				? (signerCert.getModulusByteLength() << 3)
				: pubKey.getFieldBits();
		// The curve order size exists only for EC; RSA passes -1.
		int curveOrderBits = null == pubKey
				? -1
				: pubKey.getCurve().getOrder().bitLength();
		
		/* Display verifier-name */
		vlitem = new TypedValue(51, verifier.getName());
		verificationResults.add(vlitem);
		
		/* Key length */
		vlitem = new TypedValue(52, Integer
				.toString(modulusOrKeyBits));
		verificationResults.add(vlitem);
		// 53 is added only when both the signature value and all references are valid, and 6019
		// otherwise.
		vlitem = new TypedValue(
				signatureValid && referencesValid
				? 53
				: 6019
			);
		verificationResults.add(vlitem);
		
		/* Get date check on particular digester and verifier */
		Date signingTimeContained = this.getSigningTime();
		// Both checks append to verificationResults. The signing time may be null when the
		// signature has none or it could not be parsed.
		digest.checkValidity(atTimeDate, signingTimeContained, false, -1, -1, allowMd5, verificationResults);
		verifier.checkValidity(atTimeDate, signingTimeContained, false,
				modulusOrKeyBits, curveOrderBits, allowMd5, verificationResults);
		
		if (null != vlDetails)
			vlDetails.addAll(verificationResults);
		
		return signatureValid && referencesValid;
	}
	/**
	 * Returns the expiration entry for the hash algorithm and the key size of
	 * this signature.
	 * 
	 * @param signerIndex not used
	 * @return the expiration entry for the hash algorithm and key size
	 * @throws ParseException if the signer's cert is missing or the signature
	 * algorithm cannot be determined
	 */
	public CrlEntry getExpirationEntry(int signerIndex) throws ParseException
	{
		if (null == signerCert)
			throw new ParseException("Signer's cert missing, get XML-DSig expiration dates impossible", 0);
		
		SignatureVerifier verifier;
		
		/* Check digest signature expiration */
		verifier = new RsaSignatureVerifier();
		int modulusOrKeyBits = signerCert.getModulusByteLength() << 3;
		int fieldBits = -1;
		// A modulus length of 0 is taken to mean an EC key. Here the order size becomes the key
		// size and the field size is passed separately.
		if (0 == modulusOrKeyBits) {
			EcDomainParams ecPubKey = signerCert.getEcPublicKey();
			verifier = new EcdsaVerifier(ecPubKey.getCurve());
			fieldBits = ecPubKey.getFieldBits();
			modulusOrKeyBits = ecPubKey.getCurve().getOrder().bitLength();
		}
		
		return new CrlEntry(this.getSignatureAlgorithm()
				.getHashAlgorithm().getExpirationDate(),
				verifier.getExpiration(modulusOrKeyBits, fieldBits));
	}
	/**
	 * Returns the timestamp tokens in this signature.
	 * 
	 * @return the timestamp tokens in this signature or <code>null</code> if there are none.
	 */
	public TimeStampToken[] getTimeStampTokens()
	{
		return timeStampTokens;
	}
	/** Returns the signer's certificate or <code>null</code> if there is none.
	 * @return the signer's certificate or <code>null</code> if there is none
	 */
	public X509CertImpl getSignerCert()
	{
		return signerCert;
	}
	/**
	 * Add the CertifiedRole attribute certificates to the SignedProperties location
	 * below SignerRole, which is inside SignedSignatureProperties.<br>
	 * If SignerRole is missing, it is created.
	 * 
	 * @param attCerts attribute certificates to be added to the CertifiedRoles
	 * as CertifiedRole children
	 * @param v1 true for v1, false for v2
	 */
	public void addCertifiedRoles(byte[][] attCerts, boolean v1) {
		/* Nothing to do if none provided */
		if (null == attCerts || attCerts.length == 0)
			return;
		
		if (null != qualifyingProperties) {
			try {
				XmlElement2 signedProperties = qualifyingProperties
					.getChild("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
				XmlElement2 signedSignatureProperties = signedProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
						"SignedSignatureProperties");
				
				/* Check if SignerRole exists, create it if not */
				XmlElement2 signerRole = signedSignatureProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
						"SignerRole");
				// A new role container is named SignerRole or SignerRoleV2 according to v1.
				if (null == signerRole) {
					signerRole = new XmlElement2(xadesPrefix,
							(v1) ? "SignerRole" : "SignerRoleV2");
					signedSignatureProperties.addChild(signerRole);
				}
				
				/* Resulting CertifiedRoles */
				XmlElement2 certifiedRoles = new XmlElement2(xadesPrefix,
						(v1) ? "CertifiedRoles" : "CertifiedRolesV2");
				
				/* Add all att certs: CertifiedRole */
				XmlTextNode attCertNode;
				for (int i = 0; i < attCerts.length; ++i) {
					// Null entries are skipped. The CertifiedRoles element is still added if every
					// entry was null.
					if (null == attCerts[i])
						continue;
					XmlElement2 certifiedRole = new XmlElement2(xadesPrefix, "CertifiedRole");
					
					try {
						attCertNode = new XmlTextNode(new String(Base64Codec.encode(attCerts[i], false, true), "UTF-8"));
					} catch (UnsupportedEncodingException uee) {
						/* Never happens, UTF-8 must be supported */
						throw new IllegalStateException("JVM does not know UTF-8: " + uee.getMessage());
					}
					// v1 holds the Base64 text directly and v2 wraps it in
					// X509AttributeCertificate. The parser accepts both forms.
					if (v1) {
						certifiedRole.addTextNode(attCertNode);
					} else {
						XmlElement2 x509AttCert = new XmlElement2(xadesPrefix, "X509AttributeCertificate");
						certifiedRole.addChild(x509AttCert);
						x509AttCert.addTextNode(attCertNode);
					}
					certifiedRoles.addChild(certifiedRole);
				}
				
				/* Add CertifiedRoles to SignerRole */
				if (attCerts.length > 0)
					signerRole.addChild(certifiedRoles);

			} catch (ParseException pe) {
				/* SignedProperties could not be accessed */
				Logger.logError("Unable to get SignedProperties: " + pe.getMessage());
			}
		}
	}
	/**
	 * Sets the signer's cert and adds it to the SignedProperties location below
	 * SigningCertificate(V2) as a <code>Cert</code> element.<br>
	 * The cert digest is always calculated with SHA-256; for v1 an IssuerSerial
	 * is added as well.
	 * 
	 * @param signerCert cert to be added
	 * @param v1 true for v1, false for v2 format
	 */
	public void addSigningCertificate(X509CertImpl signerCert, boolean v1)
	{
		this.signerCert = signerCert;
		if (null != qualifyingProperties) {
			try {
				XmlElement2 signedProperties = qualifyingProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
						"SignedProperties");
				XmlElement2 signedSignatureProperties = signedProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
						"SignedSignatureProperties");
				XmlElement2 signingCertificate = signedSignatureProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
						(v1) ? "SigningCertificate" : "SigningCertificateV2");
				// The element name looked up must match the one the constructor created from
				// isCertV2. If the v1 flag differs, nothing is added and no error is reported.
				if (null == signingCertificate)
					return;

				XmlElement2 cert = new XmlElement2(xadesPrefix, "Cert");
				XmlElement2 certDigest = new XmlElement2(xadesPrefix, "CertDigest");
				XmlElement2 digestMethod = new XmlElement2(dsigPrefix, "DigestMethod");
				XmlElement2 digestValue = new XmlElement2(dsigPrefix, "DigestValue");
				
				try {
					// The digest covers the DER encoding returned by getEncoded, the same input
					// selectSignerCertificate hashes when parsing, so the two can match.
					byte[] encoded = signerCert.getEncoded();
					
					Sha256Digest2 digester = new Sha256Digest2();
					digester.reset();
					digester.update(encoded);
					
					// base64 has no illegal characters for UTF-8, not even for UTF-16
					digestValue.addTextNode(new XmlTextNode(new String(Base64Codec.encode(digester.digest(), false), "UTF-8")));
					// The algorithm URL comes from the digester, so
					// DigestFactory.getByAlgorithmUrl can map it back when the signature is
					// parsed.
					digestMethod.setAttribute("Algorithm", digester.getAlgorithmUrl());
				} catch (IOException ioe) {
					/* This should not happen */
					Logger.logError("Error calculating digest of signers cert: " + ioe.getMessage());
					Logger.logThrowable(ioe, "error calculating digest of signers cert");
				}
				
				certDigest.addChild(digestMethod);
				certDigest.addChild(digestValue);
				cert.addChild(certDigest);
				// Only the v1 form gets an IssuerSerial.
				if (v1) {
					XmlElement2 issuerSerial = new XmlElement2(xadesPrefix, "IssuerSerial");
					XmlElement2 issuerName = new XmlElement2(dsigPrefix, "X509IssuerName");
					XmlElement2 serialNumber = new XmlElement2(dsigPrefix, "X509SerialNumber");
					
					issuerName.addTextNode(new XmlTextNode(signerCert.getIssuer().getName()));
					serialNumber.addTextNode(new XmlTextNode(String.valueOf(signerCert.getSerialNumber())));
					
					issuerSerial.addChild(issuerName);
					issuerSerial.addChild(serialNumber);
					cert.addChild(issuerSerial);
				}
				signingCertificate.addChild(cert);
			} catch (ParseException pe) {
				/* SignedProperties could not be accessed */
				Logger.logError("Could not add XML signing cert: "
						+ pe.getMessage());
				Logger.logThrowable(pe);
			}
		}
	}
	/**
	 * Returns the signature element or <code>null</code> if there is none.
	 * 
	 * @return the signature element or <code>null</code> if there is none
	 */
	public XmlElement2 getSignatureElement() {
		return signatureElement;
	}
	/**
	 * Returns the Base64-decoded content of the SignatureValue element of this
	 * signature.
	 * 
	 * @return the decoded SignatureValue
	 * @throws ParseException if something is not alright.
	 */
	public byte[] getSignatureValueBytes() throws ParseException {
		// This reads the text of the element rather than the stored bytes, so it also works on a
		// created signature after setSignatureAndSigner.
		return decodeBase64(getSignatureElement()
				.getChild("SignatureValue")
				.getTextNode()
				.getText());
	}
	
	/**
	 * Returns an id for the specified prefix. If Id queues are used, the next
	 * queued id for the prefix is returned if there is one; otherwise a new id
	 * is generated and recorded in the queue of that prefix.
	 * 
	 * @param prefix the prefix of the desired new id, or <code>null</code> for
	 * <code>XmlDSig</code>
	 * 
	 * @return the id
	 */
	public String nextId(String prefix)
	{
		// check for null idQueues and set to empty queue and manual mode
		if (null == this.idQueues) {
			this.idQueues = new HashMap<String, Queue<String>>();
			this.useIdQueues = false;
		}
		
		if (null == prefix)
			prefix = "XmlDSig";
		
		// A generated id has the form prefix-milliseconds, for example "XmlDSig-1234567890123".
		// Two calls with the same prefix in the same millisecond yield the same id.
		String next = prefix + "-" + String.valueOf(System.currentTimeMillis());
		Queue<String> idQueue = this.idQueues.get(prefix);
		if (null != idQueue) {
			if (this.useIdQueues) {
				// In replay mode an empty or missing queue falls back to a generated id, which is
				// not recorded.
				if (!idQueue.isEmpty()) {
					next = idQueue.poll();
				}
			} else {
				// In recording mode every generated id is appended to its prefix queue. Passing
				// that map back through setIdQueues later replays the same ids in the same order.
				idQueue.add(next);
			}
		} else if (!this.useIdQueues) {
			idQueue = new LinkedList<String>();
			idQueue.add(next);
			this.idQueues.put(prefix, idQueue);
		}
		
		return next;
	}
	/**
	 * Returns an id for the specified prefix, using the specified date as time value.
	 * 
	 * @param prefix the prefix of the desired new id, or <code>null</code> for
	 * <code>XmlDSig</code>
	 * @param dateObj the date to use as time value in the id, or <code>null</code>
	 * if the current time should be used
	 * 
	 * @return the id
	 */
	public static String nextId(String prefix, Date dateObj)
	{
		if (null == prefix)
			prefix = "XmlDSig";
		
		if (null != dateObj)
			return prefix + "-" + String.valueOf(dateObj.getTime());
		else
			return prefix + "-" + String.valueOf(System.currentTimeMillis());
	}
	
	/**
	 * <p>Canonicalizes a node set and calculates the hash over the result.</p>
	 * 
	 * @param nodeSet the set used to calculate the canonicalized hash.
	 * @param digest the digest algorithm to generate the hash value from the
	 * data input
	 * @param inclusive selects the canonicalization mode of the writer
	 * (true: mode 2, false: mode 3)
	 * @param baos a ByteArrayOutputStream to place the canonicalized data into
	 * or <code>null</code>
	 * @return the digest of the canonicalized node set
	 */
	private final byte[] canonicalizeAndDigest(NodeSet nodeSet, Digest digest,
			boolean inclusive, ByteArrayOutputStream baos) throws ParseException {
		// The Digest instances are shared, such as the cached signature algorithm hash, so any
		// leftover state is reset before hashing.
		digest.reset();
		try {
			long epochStart = System.currentTimeMillis();
			Logger.logFine("Start calculating canonicalized Hash.");
			
			Map<String, String> namespaceMap = new HashMap<String, String>();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(buf, encoding));
			
			// The whole document is written, filtered by nodeSet, so only nodes in the set reach
			// the output. The namespace map is fresh for every call.
			signatureElement.getRoot().getElement()
					.write(w, nodeSet, namespaceMap, inclusive ? 2 : 3);
			// Closing flushes the BufferedWriter into buf. Without it, toByteArray below could
			// miss the buffered tail of the canonical form.
			w.close();
			
			byte[] canonicalizedData = buf.toByteArray();
			
			Logger.logFine("Getting Canonicalized Hash done in "
					+ (System.currentTimeMillis() - epochStart) + "ms.");
			
			epochStart = System.currentTimeMillis();
			
			digest.update(canonicalizedData);
			if (null != baos)
				baos.write(canonicalizedData);
			
			Logger.logFine("Calculating hash over canonicalized hash done in "
					+ (System.currentTimeMillis() - epochStart) + "ms.");
		} catch (Exception uee) {
			Logger.logThrowable(uee);
			/* Should not happen */
			throw new ParseException("UTF-8 encoding for hash"
					+ " output failed: " + uee.getMessage(), 0);
		}
		
		return digest.digest();
	}
	
	/**
	 * <p>Decodes a Base64 string. If it cannot be decoded directly, XML entities
	 * are unescaped and all whitespace is removed before decoding again.</p>
	 *
	 * @param value the Base64 encoded value in ASCII characters
	 * 
	 * @return the decoded value
	 */
	private final byte[] decodeBase64(String value)
	{
		try {
			return Base64Codec.decode(value);
		} catch (IllegalArgumentException iae) {
			// unescape XML entities and remove whitespace, then try again
			return Base64Codec.decode(TextUtil.unescapeXml(value).replaceAll("\\s", ""));
		}
	}
	/**
	 * Internal method to parse the XAdES QualifyingProperties into the object.<br>
	 * It will throw an exception if required fields could not be parsed.
	 * 
	 * @throws ParseException if something goes wrong while parsing the properties.
	 */
	private final void parseQualifyingProperties() throws ParseException
	{
		/* Get signature */
		XmlElement2 signedProperties = qualifyingProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
				"SignedProperties");
		if (null != signedProperties) {
			XmlElement2 signedSignatureProps = signedProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
					"SignedSignatureProperties");
			if (null != signedSignatureProps) {
				/* Parse signing time */
				String signedPropertyName = "SigningTime";
				XmlElement2 signingTimeElement = signedSignatureProps.getChild("http://uri.etsi.org/01903/v1.3.2#",
						signedPropertyName);
				if (null == signingTimeElement) {
					Logger.logFine("No " + signedPropertyName + " found in XAdES QualifyingProperties");
				} else {
					String signingTimeS = signingTimeElement.toXmlString().trim();
					try {
						/* format: [-]CCYY-MM-DDThh:mm:ss[.S[S[S]]][(Z | +HH:mm)]
						 * Example: 2003-11-06T17:40:00.000+01:00
						 * with fraction of seconds being optional
						 * or 2003-11-06T17:40:00.000Z */
						
						String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
						
						int indexNow = signingTimeS.charAt(0) == '-' ? 20 : 19;
						
						char beginningOfSeconds = '.'; //$NON-NLS-1$
						String secondsFormat = "";
						if (signingTimeS.length() > indexNow
								&& signingTimeS.charAt(indexNow) == beginningOfSeconds) {
							// The loop adds one S for the '.' and one for each digit, and the
							// first S is then replaced by '.'. For ".123Z" this yields ".SSS", and
							// indexNow ends on 'Z'.
							do {
								indexNow++;
								secondsFormat += "S";
							} while (indexNow < signingTimeS.length()
									&& Character.isDigit(signingTimeS.charAt(indexNow)));
							secondsFormat = beginningOfSeconds + secondsFormat.substring(1);
						}
						
						boolean isUtc = false;
						boolean includesTimeZone = false;
						if (indexNow < signingTimeS.length()) {
							char timezoneBeginning = signingTimeS.charAt(indexNow);
							switch (timezoneBeginning) {
							case '+':
							case '-':
								includesTimeZone = true;
								break;
							case 'Z':
								isUtc = true;
								if (indexNow != signingTimeS.length() - 1)
									throw new ParseException("Illegal time zone in " + signingTimeS, 0); //$NON-NLS-1$
								break;
							default:
								throw new ParseException("Illegal character at time zone start index in " //$NON-NLS-1$
										+ signingTimeS, 0);
							}
						}
						String timeZoneFormat = ""; //$NON-NLS-1$
						String originalTimeS = signingTimeS;
						if (includesTimeZone) {
							/* Remove the colon of +hh:mm */
							int endOfTimezone = indexNow + 3;
							originalTimeS = signingTimeS.substring(0, endOfTimezone)
									+ signingTimeS.substring(endOfTimezone + 1);
							timeZoneFormat = "Z"; //$NON-NLS-1$
						} else if (isUtc) {
							// A trailing 'Z' is replaced by "+0000", so UTC is parsed with the
							// same "Z" pattern. Without any zone, SimpleDateFormat uses the JVM
							// default zone.
							originalTimeS = signingTimeS.substring(0, indexNow) + "+0000"; //$NON-NLS-1$
							timeZoneFormat = "Z"; //$NON-NLS-1$
						}
						dateTimeFormat += secondsFormat + timeZoneFormat;
						SimpleDateFormat picked = new SimpleDateFormat(dateTimeFormat);
						signingTime = picked.parse(originalTimeS);
					} catch (ParseException pe) {
						Logger.logWarning("XML signing time '"
								+ signingTimeS
								+ "' could not be parsed: "
								+ pe.getMessage());
						Logger.logThrowable(pe);
					}
				}
				
				/* Parse signer's cert digest */
				XmlElement2 signingCertificate
						= signedSignatureProps.getChild(
								"http://uri.etsi.org/01903/v1.3.2#",
								"SigningCertificateV2");
				// SigningCertificateV2 takes precedence when both are present.
				if (null == signingCertificate)
					signingCertificate
							= signedSignatureProps.getChild(
									"http://uri.etsi.org/01903/v1.3.2#",
									"SigningCertificate");
				if (null != signingCertificate) {
					/* Cert */
					XmlElement2[] certElements
							= signingCertificate.findChildren(
									"http://uri.etsi.org/01903/v1.3.2#",
									"Cert");
					
					/* Only the first Cert is used */
					if (null != certElements && certElements.length > 0) {
						XmlElement2 certDigestElement
								= certElements[0].getChild(
										"http://uri.etsi.org/01903/v1.3.2#",
										"CertDigest");
						if (null != certDigestElement) {
							/* DigestMethod */
							XmlElement2 digestMethod = certDigestElement.getChild("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
							if (null == digestMethod)
								throw new ParseException("DigestMethod missing in SigningCertificate(V2)", 0);
							String digestAlgorithm = digestMethod.getAttribute("Algorithm");
							if (digestAlgorithm == null)
								throw new ParseException("Algorithm attribute missing in digest method node in SigningCertificate(V2).", 0);
							
							/* DigestValue */
							XmlElement2 digestValue = certDigestElement.getChild("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
							if (null == digestValue)
								throw new ParseException("DigestValue missing in SigningCertificate(V2)", 0);
							String digestValueStr = digestValue.getText();
							/* Parse and save hash of cert */
							if (digestValueStr == null)
								throw new ParseException("Base64 digest value missing in SigningCertificate(V2).", 0);
							// Both the value and the algorithm must be set, or the digest is not
							// used in selectSignerCertificate.
							signingCertDigest = decodeBase64(digestValueStr);
							signingCertDigestAlgorithm = DigestFactory.getByAlgorithmUrl(digestAlgorithm);
						}
					}
				}
				
				/* Parse signature production place */
				XmlElement2 signatureProdPlaces = signedSignatureProps.getChild(
						"http://uri.etsi.org/01903/v1.3.2#", "SignatureProductionPlaceV2");
				if (null != signatureProdPlaces) {
					XmlElement2 city = signatureProdPlaces.getChild("http://uri.etsi.org/01903/v1.3.2#", "City");
					XmlElement2 streetAddress = signatureProdPlaces.getChild("http://uri.etsi.org/01903/v1.3.2#", "StreetAddress");
					XmlElement2 stateOrProvince = signatureProdPlaces.getChild("http://uri.etsi.org/01903/v1.3.2#", "StateOrProvince");
					XmlElement2 postalCode = signatureProdPlaces.getChild("http://uri.etsi.org/01903/v1.3.2#", "PostalCode");
					XmlElement2 countryName = signatureProdPlaces.getChild("http://uri.etsi.org/01903/v1.3.2#", "CountryName");
						
					StringBuffer prodPlace = new StringBuffer();
					// The parts are joined with ", " in the order CountryName, PostalCode, City,
					// StateOrProvince, StreetAddress, not in document order.
					if (null != countryName) {
						prodPlace.append(countryName.getText());
					}
					if (null != postalCode) {
						if (prodPlace.length() > 0) {
							prodPlace.append(", "); //$NON-NLS-1$
						}
						prodPlace.append(postalCode.getText());
					}
					if (null != city) {
						if (prodPlace.length() > 0) {
							prodPlace.append(", "); //$NON-NLS-1$
						}
						prodPlace.append(city.getText());
					}
					if (null != stateOrProvince) {
						if (prodPlace.length() > 0) {
							prodPlace.append(", "); //$NON-NLS-1$
						}
						prodPlace.append(stateOrProvince.getText());
					}
					if (null != streetAddress) {
						if (prodPlace.length() > 0) {
							prodPlace.append(", "); //$NON-NLS-1$
						}
						prodPlace.append(streetAddress.getText());
					}
					signatureProductionPlace = prodPlace.toString();
				}
				
				/* Parse signer's role */
				XmlElement2 signerRole = signedSignatureProps.getChild(
						"http://uri.etsi.org/01903/v1.3.2#", "SignerRoleV2");
				if (null == signerRole) {
					signerRole = signedSignatureProps.getChild("http://uri.etsi.org/01903/v1.3.2#",
							"SignerRole");
				}
				if (null != signerRole) {
					/* Get claimed roles */
					XmlElement2 claimedRoles = signerRole.getChild("http://uri.etsi.org/01903/v1.3.2#",
							"ClaimedRoles");
					if (null != claimedRoles) {
						/* Parse all Role elements */
						XmlElement2[] roleList = claimedRoles.findChildren("http://uri.etsi.org/01903/v1.3.2#",
								"ClaimedRole");
						signerRoles = "";
						// Each role is followed by a space, so the result ends with one. An empty
						// ClaimedRoles gives "".
						for (XmlElement2 role : roleList)
							signerRoles += role.toXmlString() + " ";
					}
					
					/* Get certified roles */
					LinkedList<AttributeCertificate> certifiedRolesList = new LinkedList<AttributeCertificate>();
					XmlElement2 certifiedRoles = signerRole.getChild("http://uri.etsi.org/01903/v1.3.2#",
							"CertifiedRolesV2");
					if (null == certifiedRoles) {
						certifiedRoles = signerRole.getChild("http://uri.etsi.org/01903/v1.3.2#",
								"CertifiedRoles");
					}
					if (null != certifiedRoles) {
						/* Parse all attribute X.509 certificates */
						XmlElement2[] certRoleList = certifiedRoles.findChildren("http://uri.etsi.org/01903/v1.3.2#",
								"CertifiedRole");
						for (XmlElement2 certRole : certRoleList) {
							/* Get att cert text and add it */
							String attCertText = null;
							Iterator<XmlNode> childrenIt = certRole.childIterator();
							// Without a child element the text is the attribute certificate (v1).
							// Otherwise a single X509AttributeCertificate child is expected (v2).
							if (!childrenIt.hasNext()) {
								/* Only text */
								attCertText = certRole.getText();
								if (null == attCertText)
									throw new ParseException("CertifiedRole in SignerRole(V2) is empty.", 0);
							} else {
								/* XML element as child */
								XmlElement2 adesChild = (XmlElement2) childrenIt.next();
								if (!"X509AttributeCertificate".equals(adesChild.getLocalName()))
									throw new ParseException("CertifiedRole in SignerRole(V2) contains the"
											+ " unsupported " + adesChild.getLocalName(), 0);
								attCertText = adesChild.getText();
							}
							
							if (null != attCertText) {
								try {
									certifiedRolesList
											.add(new AttributeCertificate(
													decodeBase64(attCertText)));
								} catch (Exception e) {
									// An unreadable attribute certificate is logged and skipped
									// without failing the parse.
									Logger.logWarning("Unable to get attribute certificates from"
											+ " SignerRole: " + e.getMessage());
									Logger.logThrowable(e);
								}
							}
							
							// The first child was already processed when this check rejects a
							// second one.
							if (childrenIt.hasNext())
								throw new ParseException("CertifiedRole in SignerRole(V2) has more than one child.", 0);
						}
						/* Save attr certs */
						this.certifiedRoles = certifiedRolesList
								.toArray(new AttributeCertificate[certifiedRolesList.size()]);
					}
					
					/* signedAssertions not supported */
					if (null != signerRole.findChildren("http://uri.etsi.org/01903/v1.3.2#", "SignedAssertions"))
						throw new ParseException("signedAssertions not supported in SignerRole(V2)", 0);
				}
			}
		}
		
		XmlElement2 unsignedProperties = qualifyingProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
				"UnsignedProperties");
		if (null != unsignedProperties) {
			String unsignedPropertyName = null;
			XmlElement2 unsignedSignatureProps = unsignedProperties.getChild("http://uri.etsi.org/01903/v1.3.2#",
					"UnsignedSignatureProperties");
			if (null != unsignedSignatureProps) {
				/* Check all timestamps and parse Timestamp tokens */
				unsignedPropertyName = "SignatureTimeStamp";
				XmlElement2[] signatureTimeStampList = unsignedSignatureProps.findChildren("http://uri.etsi.org/01903/v1.3.2#",
						unsignedPropertyName);
				if (null != signatureTimeStampList) {
					LinkedList<TimeStampToken> timeStampTokensList = new LinkedList<TimeStampToken>();
					for (XmlElement2 signatureTimeStamp : signatureTimeStampList) {
						XmlElement2 encapsTimeStamp = signatureTimeStamp.getChild("http://uri.etsi.org/01903/v1.3.2#",
								"EncapsulatedTimeStamp");
						
						if (null == encapsTimeStamp) {
							throw new ParseException("EncapsulatedTimeStamp missing in "
									+ unsignedPropertyName, 0);
						}
						String encapsTimeStampText = encapsTimeStamp.getText();
						if (null != encapsTimeStampText) {
							TimeStampToken timeStampToken;
							try {
								timeStampToken = new TimeStampToken((AsnSequence)
										DerCodec.readObjectFromBytes(decodeBase64(encapsTimeStampText)));
							} catch (Exception e) {
								Logger.logThrowable(e);
								throw new ParseException("Could not parse the " + unsignedPropertyName
										+ ": " + e.getMessage(), 0);
							}
							timeStampTokensList.add(timeStampToken);
						}
						
						boolean inclusive = true;
						/* Check canonicalization algorithm and warn */
						XmlElement2 canonicalizationMethod
						= signatureTimeStamp.getChild("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
						// A missing CanonicalizationMethod is treated as inclusive.
						if (null == canonicalizationMethod) {
							inclusive = true;
							Logger.logWarning("CanonicalizationMethod missing in "
									+ unsignedPropertyName + ". Will try "
									+ "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
						} else {
							Boolean useInclusiveC14n = getCanonicalizationAlgorithm(canonicalizationMethod);
							if (null == useInclusiveC14n)
								throw new ParseException("Unknown canonicalization method"
										+ " algorithm found in " + unsignedPropertyName + ": "
										+ canonicalizationMethod, 0);
							inclusive = useInclusiveC14n.booleanValue();
						}
						if (inclusive)
							Logger.logWarning("Exclusive canonicalization for timestamps not"
									+ " supported, but will try validation anyway.");
					}
					// No tokens are stored as null and not as an empty array, as
					// getTimeStampTokens documents.
					if (timeStampTokensList.isEmpty())
						this.timeStampTokens = null;
					else
						this.timeStampTokens =
								timeStampTokensList.toArray(
										new TimeStampToken[timeStampTokensList.size()]);
				}
			
				/* Parse all CertificateValues */
				unsignedPropertyName = "CertificateValues";
				XmlElement2 certificateValuesOrAACertValues = unsignedSignatureProps.getChild("http://uri.etsi.org/01903/v1.3.2#",
						unsignedPropertyName);
				if (null != certificateValuesOrAACertValues) {
					loadCaCertificates(certificateValuesOrAACertValues);
				}

				/* Parse all AttrAuthoritiesCertValues */
				unsignedPropertyName = "AttrAuthoritiesCertValues";
				certificateValuesOrAACertValues = unsignedSignatureProps.getChild("http://uri.etsi.org/01903/v1.3.2#",
						unsignedPropertyName);
				if (null != certificateValuesOrAACertValues) {
					loadCaCertificates(certificateValuesOrAACertValues);
				}
				
				/* Parse all RevocationValues or
				 * AttributeRevocationValues */
				unsignedPropertyName = "RevocationValues";
				XmlElement2 revocationValuesOrAARevValues = unsignedSignatureProps.getChild("http://uri.etsi.org/01903/v1.3.2#",
						unsignedPropertyName);
				if (null != revocationValuesOrAARevValues) {
					loadRevocationValues(revocationValuesOrAARevValues);
				}

				unsignedPropertyName = "AttributeRevocationValues";
				revocationValuesOrAARevValues = unsignedSignatureProps.getChild("http://uri.etsi.org/01903/v1.3.2#",
						unsignedPropertyName);
				if (null != revocationValuesOrAARevValues) {
					loadRevocationValues(revocationValuesOrAARevValues);
				}
			}
		}
	}
	/**
	 * Loads the certificates of the EncapsulatedX509Certificate children into
	 * {@link #caCertificates}.
	 * 
	 * @param containingElement the element containing the
	 * EncapsulatedX509Certificate elements
	 * @throws ParseException if a certificate cannot be parsed
	 */
	private final void loadCaCertificates(XmlElement2 containingElement)
	throws ParseException
	{
		XmlElement2[] allCertificateElements = containingElement
				.findChildren("http://uri.etsi.org/01903/v1.3.2#",
						"EncapsulatedX509Certificate");
		if (null != allCertificateElements) {
			for (XmlElement2 certificateElement
					: allCertificateElements) {
				String certificateText = certificateElement.getText();
				if (null != certificateText) {
					X509CertImpl newX509Cert = null;
					try {
						newX509Cert
							= new X509CertImpl(
									(AsnSequence)
									DerCodec
										.readObjectFromBytes(
												decodeBase64(
														certificateText)
										)
							);
					} catch (Exception e) {
						Logger.logThrowable(e);
						throw new ParseException("Could not parse a XAdES"
								+ " CA certificate " + e.getMessage(), 0);
					}
					caCertificates.add(newX509Cert);
				}
			}
		}
	}
	/**
	 * Loads the OCSP responses below OCSPValues and assigns each to the
	 * certificate it is about.
	 * 
	 * @param containingElement the element containing the OCSPValues element
	 * @throws ParseException if an OCSP response cannot be parsed
	 */
	private final void loadRevocationValues(XmlElement2 containingElement)
	throws ParseException
	{
		XmlElement2 ocspValueContainer = containingElement.getChild(
				"http://uri.etsi.org/01903/v1.3.2#", "OCSPValues");
		if (null != ocspValueContainer) {
			XmlElement2[] allOcspEls = ocspValueContainer.findChildren("http://uri.etsi.org/01903/v1.3.2#",
					"EncapsulatedOCSPValue");
			if (null != allOcspEls) {
				for (XmlElement2 ocspEl : allOcspEls) {
					String ocspElText = ocspEl.getText();
					if (null != ocspElText) {
						OcspResponse2 newOcspVal = null;
						try {
							newOcspVal
								= new OcspResponse2(
										(AsnSequence)
										DerCodec
											.readObjectFromBytes(
													decodeBase64(
															ocspElText)),
										false);
						} catch (Exception e) {
							Logger.logThrowable(e);
							throw new ParseException("Could not parse"
									+ " the OCSP response: " + e.getMessage(), 0);
						}
						CertStatus[] ocspResponses
								= newOcspVal.getSingleResponses();
						
						// Only responses with exactly one SingleResponse are assigned.
						if (null == ocspResponses) {
							/* No SingleResponses */
							Logger.logWarning("Ignoring OCSP response in XAdES since there is"
									+ " no cert status in it: " + newOcspVal.toString());
						} else if (ocspResponses.length != 1) {
							/* more than one single response */
							Logger.logWarning("Ignoring OCSP response in XAdES since there are "
									+ ocspResponses.length + " cert status in it: "
									+ newOcspVal.toString());
						} else if (null == caCertificates && null == certifiedRoles) {
							Logger.logWarning("Ignoring OCSP response in XAdES since there"
									+ " are no certificates to assign them to.");
						} else {
							CertStatus cert = ocspResponses[0];
							/* Assign the response to the first matching certificate */
							synchronized (caCertificates) {
								Iterator<X509CertImpl> caCertsIt = caCertificates.iterator();
								while (caCertsIt.hasNext()) {
									X509CertImpl caCert = caCertsIt.next();
									if (matchesOcspResponder(cert, newOcspVal, caCert))
										break;
								}
							}
							// Attribute certificates are checked separately, so one response can
							// be stored for both a CA cert and an attribute cert.
							if (null != certifiedRoles) {
								for (AttributeCertificate attCert : certifiedRoles) {
									if (matchesOcspResponder(cert, newOcspVal, attCert))
										break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks if the cert status of the OCSP response is about the specified
	 * certificate (same serial number and issuer name hash). If so, the OCSP
	 * response is stored for that certificate in the response cache.
	 * 
	 * @param cert the cert status object of the OCSP response
	 * @param ocspResponse the OCSP response containing the cert status
	 * @param certificate the certificate to compare with
	 * @return <code>true</code> if the cert status in the OCSP response is about
	 * the given certificate
	 */
	private final boolean matchesOcspResponder(CertStatus cert,
			OcspResponse2 ocspResponse, Certificate2 certificate)
	{
		CertId certId = cert.getCertId();
		
		// The serial number is checked first; the issuer name hash is computed with the CertID's
		// own hash algorithm only on a serial match.
		if (certId.getSerialNumber().equals(certificate.getSerialNumber())) {
			/* Check issuer name hash */
			Digest hashAlgorithm;
			try {
				hashAlgorithm = DigestFactory.getDigest(certId.getHashAlgorithm()
						.getAlgorithm());
			} catch (SubjectException se) {
				Logger.logWarning("Unsupported hash algorithm in OCSP response"
						+ " to assign to a base certificate.");
				Logger.logThrowable(se);
				return false;
			}
			try {
				hashAlgorithm.update(certificate.getIssuer().getEncoded());
			} catch (Exception e) {
				Logger.logWarning("Ignoring OCSP response in XAdES due to"
						+ " issuer name error: " + e.getMessage());
			}
			
			if (ArrayUtil.areEqual(hashAlgorithm.digest(), certId.getIssuerNameHash())) {
				/* Cert status is about this certificate */
				responseCache.store(certificate.getEncoded(),
						ocspResponse.getEncoded());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Parses the X509Data children of the specified element, saving the
	 * certificates in {@link #caCertificates} and the X509SubjectName element in
	 * {@link #x509SubjectName}.
	 * 
	 * @param nodeEl element to look for X509Data elements, containing the
	 * X509Certificate elements with certificates
	 * @return true if there was at least one X509Data element, false otherwise
	 * @throws ParseException if a certificate is empty or unreadable, or if
	 * several X509SubjectName are found
	 */
	private final boolean parseKeyInfo(XmlElement2 nodeEl)
	throws ParseException {
		XmlElement2[] x509Elements = nodeEl.getChildren("X509Data");
		if (null == x509Elements)
			return false;
		for (int i = 0; i < x509Elements.length; ++i) {
			XmlElement2[] x509CertificateElements
					= x509Elements[i].getChildren("X509Certificate");
			if (null != x509CertificateElements) {
				for (int j = 0; j < x509CertificateElements.length; ++j) {
					/* Get base64 decoded certificate string */
					String currentCertB64 = x509CertificateElements[j]
							.toXmlString();
					if (null == currentCertB64)
						throw new ParseException("X509Certificate has no content", 0);
					byte[] currentCertBytes = decodeBase64(currentCertB64);
						
					X509CertImpl newX509Cert = null;
					try {
						newX509Cert = new X509CertImpl(currentCertBytes);
					} catch(Exception e) {
						Logger.logThrowable(e);
						throw new ParseException("X509Cert is unreadable: "
								+ e.toString(), 0);
					}
					// Every certificate of every X509Data becomes a candidate, not just the
					// signer's.
					caCertificates.add(newX509Cert);
				}
			}
			/* Search X509SubjectName */
			XmlElement2[] subjectNameEl
					= x509Elements[i].getChildren("X509SubjectName");
			// A second X509SubjectName throws, also when it comes from the RetrievalMethod target,
			// because the field persists.
			if (null != subjectNameEl && subjectNameEl.length > 0) {
				/* Use the one found X509SubjectName */
				if (null != x509SubjectName)
					throw new ParseException("Found several X509SubjectName in X509Data.", 0);
				x509SubjectName = subjectNameEl[0];
			}
		}
		// True only means X509Data was present. If it held no certificate, selectSignerCertificate
		// throws later.
		return true;
	}
	private final X509CertImpl selectSignerCertificate()
	throws ParseException
	{
		int certCount = caCertificates.size();
		
		// With exactly one candidate it is returned without checking X509SubjectName or the
		// CertDigest. The candidates include the XAdES CertificateValues as well as the KeyInfo
		// certificates.
		if (certCount < 1) {
			throw new ParseException("No X509Certificate found in any X509Data", 0);
		} else if (certCount == 1) {
			synchronized (caCertificates) {
				return caCertificates.iterator().next();
			}
		} else if (null == x509SubjectName && null == signingCertDigest) {
			/* No decision possible */
			throw new ParseException("Found several X509Certificate, but"
					+ " no X509SubjectName in any X509Data below KeyInfo"
					+ " nor a SigningCertificate(V2)", 0);
		}
		
		/* Check which certificate matches the cert digest or the CN of the X509SubjectName */
		
		String subjectName;
		StringTokenizer st;
		X509CertImpl matchedCert = null;
		synchronized (caCertificates) {
			Iterator<X509CertImpl> certIt = caCertificates.iterator();
			while (certIt.hasNext()) {
				X509CertImpl currentCert = certIt.next();
				// A CertDigest match returns at once. CN matches are only collected, and a second
				// CN match throws even if a later certificate would have matched the digest.
				if (null != signingCertDigestAlgorithm
						&& null != signingCertDigest) {
					/* Check hash */
					signingCertDigestAlgorithm.reset();
					signingCertDigestAlgorithm.update(currentCert.getEncoded());
					if (ArrayUtil.areEqual(signingCertDigest, signingCertDigestAlgorithm.digest())) {
						return currentCert;
					}
				}
				
				if (null != x509SubjectName) {
					subjectName = currentCert.getSubject().getCommonName();
					st = new StringTokenizer(x509SubjectName.getTextContent(), ","); //$NON-NLS-1$
					String key = null;
					String value = null;
					String token = null;
					String oldtoken = null;
					while (st.hasMoreTokens()) {
						token = st.nextToken();
						key = token.trim();
						int equalPos = key.indexOf('=');
						// A token without '=' continues the previous RDN value that contained a
						// comma. With "CN=Sales, North,O=Unit", the tokens "CN=Sales" and " North"
						// are joined back to "CN=Sales, North".
						if (equalPos < 0) {
							/* Belongs to oldtoken */
							key = (oldtoken + "," + token).trim();
							equalPos = key.indexOf('=');
						} else {
							oldtoken = token;
						}
			
						if (equalPos > 0 && equalPos < key.length() - 1) {
							value = key.substring(equalPos + 1).trim();
							key = key.substring(0, equalPos).trim();
							
							/* Remove quotation marks if present */
							if (value.startsWith("\""))
								value = value.substring(1); //$NON-NLS-1$
							// At most one quotation mark is removed at each end, so "\"Unit A\""
							// becomes Unit A. The length guard keeps a lone remaining quote from
							// being cut twice.
							if (value.endsWith("\"") && value.length() > 1)
								value = value.substring(0, value.length() - 1);
							
							// Only the CN is compared. The key is matched without regard to case,
							// but the value must equal the certificate's common name exactly.
							if (key.equalsIgnoreCase("CN")) {
								if (value.equals(subjectName)) {
									if (null != matchedCert) {
										throw new ParseException("Several of the X509Certificate match the X509SubjectName below KeyInfo", 0);
									}
									matchedCert = currentCert;
								}
							}
						}
					}
				}
			}
		}
		if (null != matchedCert) {
			return matchedCert;
		} else {
			throw new ParseException("None of the X509Certificate matches"
					+ " the X509SubjectName or the certificate hash"
					+ " below KeyInfo", 0);
		}
	}
	/**
	 * <p>Returns the canonicalized data of all references. If the signature was
	 * not verified yet, it is verified first.</p>
	 * 
	 * @return the canonicalized data of all references, or <code>null</code> if
	 * the verification failed.
	 */
	public byte[] getSignedXml() {
		if (null == signedXmlBytes) {
			try {
				// Verification runs with no time and MD5 not allowed. On a parse error, or any
				// exception, null is returned.
				this.verifySignatureAt(0, null, null, false, null);
			} catch (Exception e) {
				Logger.logError("Cannot get to be signed XML data: " + e.getMessage());
				Logger.logThrowable(e);
			}
		}
		return signedXmlBytes;
	}
	/**
	 * Returns the signing time if present, or <code>null</code> if there is none.
	 * 
	 * @return the signing time if present, or <code>null</code> if there is none.
	 */
	public Date getSigningTime()
	{
		return signingTime;
	}
	/**
	 * Returns the signatures production place if present, or <code>null</code> if there is none.
	 * 
	 * @return the signature production place if present, or <code>null</code> if there is none.
	 */
	public String getSignatureProductionPlace()
	{
		return signatureProductionPlace;
	}
	/**
	 * Returns the canonicalized form of the SignatureValue element.
	 * 
	 * @return the canonicalized form of the SignatureValue element
	 * @throws ParseException if the canonicalization fails for some reason
	 */
	public byte[] getSignatureValueCanonical() throws ParseException {
		return this.canonicalizeSignatureValue(false);
	}
	/**
	 * Returns the canonicalized form of the SignatureValue element.
	 * 
	 * @param inclusive selects the canonicalization mode of the writer
	 * (true: mode 2, false: mode 3)
	 * @return the canonicalized form of the SignatureValue element
	 * @throws ParseException if the canonicalization fails for some reason
	 */
	private final byte[] canonicalizeSignatureValue(boolean inclusive) throws ParseException {
		try {
			/* Canonicalize SignatureValue */
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(buf, encoding));
			Map<String, String> namespaceMap = new HashMap<String, String>();
			// signatureValueElement is only set by parseSignature, so for a created signature this
			// ends in the ParseException below.
			signatureValueElement.write(w, (NodeSet) null, namespaceMap,
						inclusive ? 2 : 3);
			w.close();
			return buf.toByteArray();
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new ParseException("Could not canonicalize the"
					+ " SignatureValue element to compute a"
					+ " SignatureTimeStamp: " + e.getMessage(), 0);
		}
	}
	/**
	 * Returns all contained certified roles whose holder serial number matches
	 * the serial number of the specified certificate, or if <code>cert</code> is
	 * <code>null</code> all.
	 * 
	 * @param cert Holder certificate the returned attribute certificates must be
	 * assigned to, or <code>null</code> if all should be returned.
	 * @return all certified roles belonging to the specified certificate.
	 */
	public Enumeration<AttributeCertificate> getAttributeCertificates(X509CertImpl cert) {
		Vector<AttributeCertificate> certRoles = new Vector<AttributeCertificate>();
		AttributeCertificate currentAttCert;
		if (null != certifiedRoles) {
			for (int i = 0; i < certifiedRoles.length; ++i) {
				currentAttCert = certifiedRoles[i];
				// Attribute certificates are matched by holder serial number only.
				if (null == cert || currentAttCert.getBaseSerialNumber().equals(cert.getSerialNumber()))
					certRoles.add(currentAttCert);
			}
		}
		return certRoles.elements();
	}
	/**
	 * Returns the saved certificates.
	 * 
	 * @return the saved certificates in a 0 element array if there are none.
	 */
	public X509CertImpl[] getCaCertificates()
	{
		synchronized (caCertificates) {
			return caCertificates.toArray(new X509CertImpl[caCertificates
					.size()]);
		}
	}
	/**
	 * Returns the claimed roles of the signer, or <code>null</code> if they are
	 * not yet present (and parsed).
	 * 
	 * @return the claimed roles of the signer, or <code>null</code> if they are
	 * not yet present (and parsed).
	 */
	public String getSignerRoles()
	{
		return signerRoles;
	}
	/**
	 * Sets the Id queues. If the Id queues are not <code>null</code>, the ids
	 * returned by {@link #nextId(String)} are taken from them.<br>
	 * If they are <code>null</code>, ids are generated and recorded.
	 * 
	 * @param idQueues the Queues to take the Ids from or <code>null</code>.
	 */
	public void setIdQueues(Map<String, Queue<String>> idQueues)
	{
		this.idQueues = idQueues;
		// A non-null map switches nextId to replay mode.
		this.useIdQueues = null != this.idQueues;
	}
	/**
	 * Clears the object instance, dropping references to possibly big objects.
	 * Same as {@link #clear(boolean) clear(false)}.
	 */
	public void clear()
	{
		clear(false);
	}
	/**
	 * Clears the object instance, dropping references to possibly big objects.
	 * 
	 * @param deep if <code>true</code> the stored XML elements are released
	 * as well.
	 */
	public void clear(boolean deep)
	{
		if (deep) {
			if (null != x509SubjectName)
				x509SubjectName.release();
			if (null != signatureElement)
				signatureElement.release();
			if (null != signedInfo)
				signedInfo.release();
			if (null != qualifyingProperties)
				qualifyingProperties.release();
			if (null != signatureValueElement)
				signatureValueElement.release();
		}
		// signedInfo, signatureValue and the parsed XAdES values stay set. After this,
		// verifySignatureAt throws because signerCert is null.
		this.context = null;
		this.responseCache = null;
		this.signerCert = null;
		if (null != this.caCertificates)
			this.caCertificates.clear();
		this.caCertificates = null;
		this.timeStampTokens = null;
		if (null != this.references)
			this.references.clear();
		this.references = null;
		if (null != this.idMap)
			this.idMap.clear();
		this.idMap = null;
		if (null != verificationResults)
			verificationResults.clear();
		verificationResults = null;
	}
	
	
	/* Subclasses */
	/**
	 * An internal class implementing a signature algorithm as used within the
	 * XML SignatureMethod element.
	 */ 
	class SignatureAlgorithm
	{
		/**
		 * mgf1 true selects RSASSA-PSS with the salt length of hashAlgorithm.
		 */
		private Digest hashAlgorithm;
		private boolean mgf1;
		
		public SignatureAlgorithm(Digest hashAlg, boolean mgf1) {
			this.hashAlgorithm = hashAlg;
			this.mgf1 = mgf1;
		}
		
		/**
		 * @return the hashAlgorithm
		 */
		public Digest getHashAlgorithm() {
			return this.hashAlgorithm;
		}
		
		/**
		 * @return the mgf1
		 */
		private final boolean isMgf1() {
			return this.mgf1;
		}
	}
}
