package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Wraps the XML-DSig signatures of an XML document as {@link SignatureData}.
 */
public class SignedXmlDocument implements SignatureData
{
  /**
   * The XML document that is or may contain a signature.
   */
  private AbstractXmlElement document;
  /**
   * The signatures in this document.
   */
  private XadesSignature[] signatures;
  /**
   * For each signature in signatures, the verification result.
   */
  private ValidationResult[] verifiers;
  /**
   * Shared state by {@link XadesSignature} and {@link XmlReference}.
   */
  private TransformContext context;
  /**
   * Index of the current signature.
   */
  private int currentIndex;
  /**
   * Used by {@link #computeDigest(byte[], int)}.
   */
  private OcspResponseCache decoder = new OcspResponseCache();

  /**
   * Parses the content as XML and wraps the signatures in it.
   *
   * @param content
   * @throws ParseException If the content cannot be parsed or contains no signature.
   */
  public SignedXmlDocument(final byte[] content) throws ParseException
  {
    this(XmlParser.parse(content));
  }

  /**
   * Wraps all signatures found in the given element.
   *
   * @param data The {@link XmlElement2} in which the XML-DSig signatures can be found.
   * @throws ParseException If there is no signature or a signature cannot be parsed.
   */
  public SignedXmlDocument(final XmlElement2 data) throws ParseException
  {
    this(data, null);
  }

  /**
   * Wraps the signatures of the given element.
   *
   * @param data The {@link XmlElement2} in which can be found an XML-DSig signature or of which is the XML-DSig signature.
   * @param signatureId If null, all signatures in the document are wrapped, else only the signature with this id.
   *
   * @throws ParseException If a signature cannot be parsed.
   */
  public SignedXmlDocument(final XmlElement2 data, final String signatureId) throws ParseException
  {
    context = new TransformContext();
    context.setDocument(data.getRoot());

    if (null == signatureId) {
      parseSignatures(data, false);
    } else {
      signatures = new XadesSignature[1];
      signatures[0] = new XadesSignature(data, signatureId, context, decoder);
      document = data; // Remember the XML document to get serialization functionality.
    }
  }

  /**
   * Lists the signatures in the document and parses them into the {@link #signatures} array of {@link XadesSignature}, in reverse order of the {@link DateComparator} sort.
   *
   * @param data
   * @param useXPath If false, traverses the document, else uses XPath.
   * @throws ParseException If one of the signatures cannot be parsed.
   */
  private final void parseSignatures(final XmlElement2 data, final boolean useXPath) throws ParseException
  {
    final NodeSet signatures = findSignatures(data, useXPath);
    final int count = signatures.size();
    if (count < 1) {
      throw new ParseException("There are no signature nodes in this XML document.", 0);
    }

    final List<XadesSignature> sorted = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      sorted.add(new XadesSignature((XmlElement2)signatures.getNode(i), context, this.decoder));
    }
    Collections.sort(sorted, new DateComparator());
    verifiers = new ValidationResult[count];
    this.signatures = new XadesSignature[count];
    for (int i = sorted.size()-1, j = 0; i >= 0; i--, j++) {
      this.signatures[j] = sorted.get(i);
    }
    currentIndex = 0;
    this.document = data; // Remember the XML document to get serialization functionality.
  }

  public byte[] getSignatureValue(final int nr) throws ParseException
  {
    return signatures[nr].getSignatureValueBytes();
  }

  public XadesSignature getCurrentSignature()
  {
    return signatures[currentIndex];
  }

  /**
   * Finds the signature nodes and returns them from the given element.
   *
   * @param element
   * @param useXPath If false, traverses the document. If true, uses XPath for traversal.
   * @return The signatures.
   * @throws ParseException
   */
  private final NodeSet findSignatures(final AbstractXmlElement element, final boolean useXPath) throws ParseException
  {
    NodeSet signatures;
    if (useXPath) {
      final String xPathSignatureSelect = "/descendant-or-self::*[local-name()='Signature']"; // descendant-or-self finds signature in root element also.
      final OrExpr xPath = XPathParser.parseExpression(xPathSignatureSelect);
      final NamespaceMap context = new NamespaceMap();
      context.addNamespace("dsig", "http://www.w3.org/2000/09/xmldsig#");
      context.addNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
      final XPathValue value = xPath.evaluate(new EvaluationContext(element, 1, 1, (XmlNode)null, context));
      if ( !(value instanceof NodeSet)) {
        throw new ParseException("The XPath \"" + xPathSignatureSelect + "\" did not evaluate to a node set but to type " + value.getClass().getName(), 0);
      }
      signatures = (NodeSet)value;
    } else {
      final long start = System.currentTimeMillis();
      signatures = new NodeSet();
      if (element instanceof XmlElement2) {
        Logger.logNotice("Traversing xml document to find signatures. XPath /descendant-or-self::*[local-name()='Signature'] will not be executed.");
        collectSignatureElements((XmlElement2)element, signatures);
        Logger.logFine("Traversing done in " + (System.currentTimeMillis()-start) + "ms.");
      } else {
        Logger.logNotice("Using XPath '/descendant-or-self::*[local-name()='Signature']' to find all signatures in xml document.");
        signatures = findSignatures(element, true);
        Logger.logFine("Get signatures using XPath done in " + (System.currentTimeMillis()-start) + "ms.");
      }
    }
    return signatures;
  }

  private final void collectSignatureElements(final XmlElement2 currentElement, final NodeSet signatures)
  {
    if (currentElement.getLocalName().equals("Signature")) {
      signatures.addIfAbsent((XmlNode)currentElement);
    } else {
      final LinkedList<XmlElement2> elements = new LinkedList<>();
      final Iterator i = currentElement.childIterator();
      while (i.hasNext()) {
        final Object o = i.next();
        if (o instanceof XmlElement2) {
          elements.add((XmlElement2)o);
        }
      }
      final Iterator<XmlElement2> olditer = elements.iterator();
      while(olditer.hasNext()) {
        final XmlElement2 el = olditer.next();
        if (el.getLocalName().equals("Signature")) {
          signatures.addIfAbsent((XmlNode)el);
        } else {
          collectSignatureElements(el, signatures);
        }
      }
    }
  }

  @Override
  public boolean verifyAtTime(final int signerNum, final Date date, final CertChainValidator validator, final boolean verifyCertificates, final boolean verifyResponses, final Vector<TypedValue> errorMsgs) throws IOException, ParseException, VerificationException
  {
    // Ask the XmlSignature to verify itself.
    return signatures[signerNum].verifySignatureAt(signerNum, null, date, verifyCertificates, errorMsgs);
  }

  /**
   * @param number The signature.
   * @return The {@link CrlEntry} of the signature.
   */
  @Override
  public CrlEntry getCrl(final int number) throws ParseException
  {
    return signatures[number].getExpirationEntry(number);
  }

  @Override
  public int getSignerInfoCount() {
    return signatures.length;
  }

  @Override
  public void addCertificate(final X509CertImpl cert) {
  }

  @Override
  public Date getSigningTime(final int nr) {
    return signatures[nr].getSigningTime();
  }

  @Override
  public String getSignerIssuer(final int nr) {
    return signatures[nr].getSignatureProductionPlace();
  }

  @Override
  public String getDigestAlgorithmName(final int nr) {
    return null;
  }

  @Override
  public String getEncryptionAlgorithmName(final int nr) {
    return null;
  }

  @Override
  public String[] getCertificateAttributes(final int nr)
  {
    try {
      final X509CertImpl cert = getCertificate(nr);
      final Enumeration<AttributeCertificate> attrs = getAttributeCertificates(cert, nr);
      return SignedDataParser2.mergeAttributes(cert, attrs);
    } catch (Exception e) {
      Logger.logThrowable(e);
      return null;
    }
  }

  @Override
  public String getSignerId(final int nr) {
    return signatures[nr].getSignerRoles();
  }

  @Override
  public Enumeration<AttributeCertificate> getAttributeCertificates(final X509CertImpl cert, final int signatureID) {
    return (signatures[signatureID]).getAttributeCertificates(cert);
  }

  @Override
  public X509CertImpl[] getX509Certificates(final int signatureID) throws ParseException {
    // Collects the certificates of all signatures, regardless of the given index.
    final LinkedList<X509CertImpl> certs = new LinkedList<>();
    for (XadesSignature s : signatures) {
      final X509CertImpl[] certArray = s.getCaCertificates();
      if (null != certArray) {
        certs.addAll(Arrays.asList(certArray));
      }
    }
    return certs.toArray(new X509CertImpl[certs.size()]);
  }

  @Override
  public byte[] getContentDigest() {
    return getContent(0);
  }

  /**
   * Returns the content of the signature with the given index.
   *
   * @param pos The signature.
   * @return The content.
   */
  @Override
  public byte[] getContent(final int pos) {
    return signatures[pos].getSignedXml();
  }

  @Override
  public byte[] getEncryptedDigest(final int signatureID) throws ParseException {
    return (signatures[signatureID]).getSignatureValueCanonical();
  }

  /**
   * Returns the signature value.
   *
   * @param signatureID
   * @return
   * @throws ParseException
   */
  @Override
  public byte[] getContentBytes(final int signatureID) throws IOException, ParseException
  {
    return getSignatureValue(signatureID);
  }

  @Override
  public boolean hasContent() {
    return true;
  }

  @Override
  public void verifyContentType() throws ParseException {
  }

  @Override
  public boolean hasSignedAttributes(int n)
  {
    return false;
  }

  @Override
  public Date getTimestamp(int n) throws ParseException
  {
    return null;
  }

  @Override
  public TimeStampToken[] getCertificates(int n)
  {
    return signatures[n].getTimeStampTokens();
  }

  @Override
  public TimeStampToken[] getCrls(int n)
  {
    return null;
  }

  @Override
  public TimeStampToken[] getCounterSignatures(int n)
  {
    return null;
  }

  @Override
  public boolean validateHashIndex(int n, int oldHashIndex) throws ParseException
  {
    return false;
  }

  @Override
  public byte[] hashWithAlgorithm(int hashAlgoIndex, byte[] requiredHash, int algoIndex) throws ParseException
  {
    return null;
  }

  @Override
  public byte[] computeDigest(byte[] requiredHash, int oidIndex)
  {
    return decoder.process(requiredHash);
  }

  @Override
  public X509CertImpl getCertificate(final int signatureNumber) throws ParseException {
    return signatures[signatureNumber].getSignerCert();
  }

  @Override
  public Digest getSignerKey(final int signatureID) throws ParseException
  {
    return signatures[signatureID].getDigestAlgorithm();
  }

  @Override
  public String toString()
  {
    try {
      return document.serialize();
    } catch (ParseException x) {
      Logger.logThrowable(x);
      return "Could not convert this signed XML element to a string: " + x;
    }
  }

  /**
   * Releases the document and the signatures and drops all references held by this object.
   */
  public void release() {
    if (document != null) {
      document.release();
    }
    if (signatures != null) {
      for (XadesSignature signature : signatures) {
        signature.clear();
      }
      signatures = null;
    }
    this.document = null;
    this.signatures = null;
    this.decoder = null;
    this.context = null;
    this.verifiers = null;
  }
}
