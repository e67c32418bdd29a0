package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A reference element of an XML-DSig signature.
 */
public class XmlReference
{
  /**
   * Chooses how the signature itself is kept out of the digested data when a reference is created.
   */
  public enum SignatureExclusion
  {
    /**
     * Signature is not removed.
     */
    NONE,
    /**
     * All signatures are excluded by an XPath transform.
     */
    XPATH_EXCLUDE_ALL_SIGS,
    /**
     * The enveloped signature transform is applied.
     */
    ENVELOPED_SIG
  }

  /**
   * The referenced element, resolved from the URI.
   */
  private AbstractXmlElement rootNode;
  /**
   * The reference XML-DSig element.
   */
  private XmlElement2 element;
  /**
   * The URI parsed during construction of this reference, which is required to derive the referenced node.
   */
  private String uri;
  /**
   * The transform that may be applied to the rootNode to get the data that is digested.
   */
  private Transform[] transforms;
  /**
   * Taken from the canonicalization transform, true if there is none.
   */
  private boolean inclusive;
  /**
   * The digest algorithm in the digest method.
   */
  private Digest digestAlgorithm;
  /**
   * The digest value in the XML-DSig document, as comparator to the value result of the digest operation on the document resulting from the transform.
   */
  private byte[] digestValue;

  /**
   * Parses the XML-DSig Reference element and the chain of transforms occurring in it.
   *
   * @param referenceNode Parses the reference element.
   * @param storedIds Already Stored XML IDs from previous reference parsings.
   * @throws ParseException if the transform cannot be found or the URI does not start with #.
   */
  public XmlReference(final XmlElement2 referenceNode, final Map<String, XmlElement2> storedIds) throws ParseException
  {
    element = referenceNode;
    uri = referenceNode.getAttribute("URI");
    // The URI is resolved first, so a missing or unknown URI fails before any child element is
    // read.
    rootNode = resolveUri(uri, storedIds, referenceNode.getRoot());
    Boolean incAtt = null;
    try {

      final XmlElement2 transformsNode = referenceNode.getChild("http://www.w3.org/2000/09/xmldsig#", "Transforms");
      if (null != transformsNode) {
        final XmlElement2[] transforms = transformsNode.findChildren("http://www.w3.org/2000/09/xmldsig#", "Transform");
        if (null == transforms) {
          throw new ParseException("No transform children found in transforms " + transformsNode, 0);
        }
        this.transforms = new Transform[transforms.length];
        for (int i = 0; i < transforms.length; i++) {
          this.transforms[i] = Transform.newTransform(transforms[i], referenceNode.getPrefix());
          if (this.transforms[i] instanceof CanonicalizationTransform) {
            // At most one canonicalization transform is allowed, and its inclusive flag becomes
            // the flag of this reference.
            if (null != incAtt) {
              throw new ParseException("Duplicate canonicalization method.", 0);
            }
            incAtt = ((CanonicalizationTransform)this.transforms[i]).getInclusive();
          }
        }
      }

    } catch (ParseException e) {
      // Each failure is logged and rethrown with a prefix; the error offset is always 0.
      Logger.logThrowable(e);
      throw new ParseException("Could not get Transforms from DSig Reference: " + e.getMessage(), 0);
    }

    // Without a canonicalization transform the reference counts as inclusive.
    if (null == incAtt) {
      incAtt = Boolean.TRUE;
    }
    inclusive = incAtt;

    try {
      final XmlElement2 methodNode = referenceNode.getChild("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
      if (null == methodNode) {
        throw new ParseException("No digest method found in reference node " + referenceNode, 0);
      }
      final String algorithmUrl = methodNode.getAttribute("Algorithm");
      if (algorithmUrl == null) {
        throw new ParseException("Algorithm attribute missing in digest method node " + methodNode, 0);
      }
      digestAlgorithm = DigestFactory.getByAlgorithmUrl(algorithmUrl);

    } catch (ParseException e) {
      Logger.logThrowable(e);
      throw new ParseException("Could not get digest method from DSig Reference: " + e.getMessage(), 0);
    }

    try {
      final XmlElement2 digestNode = referenceNode.getChild("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
      if (null == digestNode) {
        throw new ParseException("No digest value found in reference node " + referenceNode, 0);
      }
      final XmlTextNode digestTextNode = digestNode.getTextNode();
      if (digestTextNode == null) {
        throw new ParseException("Text node missing in digest value node " + digestNode, 0);
      }
      // The DigestValue text is Base64 and is kept decoded, for comparison with the computed
      // digest.
      digestValue = Base64Codec.decode(digestTextNode.getText());

    } catch (ParseException e) {
      Logger.logThrowable(e);
      throw new ParseException("Could not get digest value from DSig Reference: " + e.getMessage(), 0);
    }
  }

  /**
   * Creates a transform and its reference node in the XML-DSig document.
   *
   * @param element Root of the document that contains the referenced element.
   * @param id
   * @param digestAlgorithm
   * @param inclusive
   * @throws ParseException
   */
  public XmlReference(final XmlDocumentWrapper element, final String id, final String uri, final String type, final String signatureNamespacePrefix, final Digest digestAlgorithm, final SignatureExclusion removeOwnSignature, final FilterSpec[] filters, final boolean inclusive, final Map<String, XmlElement2> storedIds) throws ParseException
  {
    this.digestAlgorithm = digestAlgorithm;
    this.uri = uri;
    this.inclusive = inclusive;

    rootNode = resolveUri(uri, storedIds, element);

    this.element = new XmlElement2(signatureNamespacePrefix, "Reference");
    this.element.setAttribute("URI", uri);
    this.element.setAttribute("Id", id);
    this.element.setAttribute("Type", type);

    // Order matters: the signature is removed first, then the filters apply, and canonicalization
    // always comes last.
    final List<Transform> transforms = new LinkedList<>();
    switch (removeOwnSignature) {
      case ENVELOPED_SIG:
        transforms.add(new EnvelopedSignatureTransform(signatureNamespacePrefix));
        break;

      case XPATH_EXCLUDE_ALL_SIGS:
        // With prefix ds this keeps every node that is neither a ds:Signature element nor inside
        // one.
        transforms.add(new XPathTransform("not(ancestor-or-self::" + signatureNamespacePrefix + ":Signature)", signatureNamespacePrefix));
        break;

      case NONE:
        break;

      default:
        throw new ParseException("Illegal transform type " + removeOwnSignature + " in Reference.", 0);
    }
    if (null != filters) {
      final TransformFilter[] filters2 = new TransformFilter[filters.length];
      for (int i = 0; i < filters.length; i++) {
        final StringPair[] nsList = filters[i].getTransforms();
        final int nsListLength = null == nsList ? 0 : nsList.length;
        // A filter without namespace pairs passes null instead of an empty map.
        final HashMap<String, String> ns = nsListLength > 0 ? new HashMap<String, String>() : null;
        for (int j = 0; j < nsListLength; j++) {
          ns.put(nsList[j].getKey(), nsList[j].getValue());
        }
        filters2[i] = new TransformFilter(filters[i].getOperation(), filters[i].getLabel(), ns);
      }
      transforms.add(new DSigFilter2Transform(filters2, signatureNamespacePrefix));
    }
    transforms.add(new CanonicalizationTransform(inclusive, signatureNamespacePrefix));
    this.transforms = transforms.toArray(new Transform[0]);

    final XmlElement2 transformsNode = new XmlElement2(signatureNamespacePrefix, "Transforms");
    for (int i = 0; i < this.transforms.length; i++) {
      transformsNode.addChild(this.transforms[i].toElement());
    }
    // Transforms and then DigestMethod are appended here. DigestValue is added later by
    // setDigestValue, which keeps the child order of a Reference.
    this.element.addChild(transformsNode);

    final XmlElement2 digestMethodNode = new XmlElement2(signatureNamespacePrefix, "DigestMethod");
    digestMethodNode.setAttribute("Algorithm", digestAlgorithm.getAlgorithmUrl());
    this.element.addChild(digestMethodNode);
  }

  /**
   * Parses the URI of this reference and returns the referenced XML element.
   *
   * @param uri
   * @param storedIds
   * @param document
   * @return The referenced XML element or "document", if the URI is empty.
   * @throws ParseException If the URI is null, does not start with an #, or does not point to an XML element.
   */
  private final AbstractXmlElement resolveUri(final String uri, final Map<String, XmlElement2> storedIds, final XmlDocumentWrapper document) throws ParseException
  {
    if (null == uri) {
      throw new ParseException("Reference URI not found in SignedInfo", 0);
    }
    AbstractXmlElement rootNode = null;
    String uriId = uri;
    // An empty URI references the whole document.
    if ("".equals(uri)) {
      rootNode = document;
    } else if (uri.startsWith("#")) {
      uriId = uri.substring(1);
      if (uriId.startsWith("xpointer")) {
        uriId = uriId.substring(8).trim();
        // Only remainders longer than ten characters are unwrapped. A shorter one, such as "(/)"
        // from "#xpointer(/)", is looked up as it stands.
        if (uriId.length() > 10) {
          // For example: xpointer(id('req1234'))
          uriId = uriId.substring(1, uriId.length() - 1).trim();
          if (uriId.startsWith("id")) {
            uriId = uriId.substring(2).trim();
            uriId = uriId.substring(1, uriId.length() - 1).trim();
          }
          uriId = uriId.substring(1, uriId.length() - 1).trim();
        }
      }
      // storedIds must not be null for a fragment URI. An ID missing from it leads to the
      // exception below.
      rootNode = storedIds.get(uriId); // Can be null.
    } else {
      throw new ParseException("Reference URI does not start with # " + uri, 0);
    }
    if (null == rootNode) {
      throw new ParseException("Referenced URI cannot be found: \"" + uriId + "\"", 0);
    }
    return rootNode;
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object other)
  {
    if (null == other) {
      return false;
    }
    // Only the URI is compared. It is never null, because resolveUri rejects a null URI during
    // construction.
    if (other instanceof XmlReference) {
      return getUri().equals(((XmlReference)other).getUri());
    }
    return false;
  }

  /**
   * Gets the XML-DSig reference element.
   *
   * @return
   */
  public XmlElement2 getElement() {
    return element;
  }

  public String getUri() {
    return uri;
  }

  /**
   * @throws ParseException If the C14N could not be set.
   */
  public boolean isInclusive() throws ParseException {
    return inclusive;
  }

  public Digest getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public byte[] getDigestValue() {
    return digestValue;
  }

  /**
   * @param digestValue The raw digest, stored B64-encoded in the reference element.
   */
  public void setDigestValue(final byte[] digestValue) throws ParseException {
    // The digest can be set only once, so only a reference from the creating constructor, which
    // leaves it null, accepts it.
    if (null != this.digestValue) {
      throw new ParseException("A digest was set already in this XML-DSig reference.", 0);
    }
    this.digestValue = digestValue;
    // DigestValue uses the prefix of the Reference element and is appended after DigestMethod.
    final XmlElement2 node = new XmlElement2(element.getPrefix(), "DigestValue");
    try {
      node.addTextNode(new XmlTextNode(new String(Base64Codec.encode(digestValue, false), "UTF-8")));
    } catch (UnsupportedEncodingException x) {
      // Every Java platform must support UTF-8, so this is not expected.
      throw new IllegalStateException("JVM does not know UTF-8: " + x.getMessage());
    }
    element.addChild(node);
  }

  /**
   * Same as {@link #transform(XmlElement2, TransformContext)} with null.
   */
  public NodeSet dereference() throws ParseException {
    return transform(null, null);
  }

  /**
   * Dereferences the URI of this XML-DSig signature reference. Then it applies the list of {@link Transform} onto the {@link NodeSet}.
   *
   * @param signature The signature containing the reference, used by the enveloped signature transform.
   * @param context Shared state during the complete signature algorithm, or null.
   * @throws ParseException If the document root is missing or a transform fails.
   */
  public NodeSet transform(final XmlElement2 signature, final TransformContext context) throws ParseException
  {
    final XmlDocumentWrapper documentRoot = rootNode.getRoot();
    if (null == documentRoot) {
      throw new ParseException("Cannot transform, because rootNode is null.", 0);
    }

    NodeSet nodeSet = null;
    // work on current original nodeset from context, if the whole document is referenced
    if (this.rootNode == documentRoot && context != null) {
      nodeSet = context.getNodeSet("DepthFirstList");
    }

    if ( nodeSet == null ) {
      // or start with a new nodeset if that is not present
      nodeSet = rootNode.getDescendants();
    }

    if (this.rootNode != documentRoot) {
      // the referenced node itself goes in front of its descendants
      nodeSet.insertNode(0, rootNode);
    } else if (context != null) {
      // remember new original nodeset in the context and the document
      context.putNodeSet("DepthFirstList", nodeSet);
      context.setDocument(documentRoot);
    }

    if (transforms != null) {
      for (int i = 0; i < transforms.length; i++) {
        if (transforms[i] == null) {
          continue;
        }
        final long start = System.currentTimeMillis();
        Logger.logFine("Executing transform " + transforms[i].getDescription());
        // Type 0 is the enveloped signature transform, the only one that receives the signature
        // element so it can leave it out.
        if (transforms[i].getType() == 0) {
          nodeSet = ((EnvelopedSignatureTransform)transforms[i]).transformNodes(documentRoot, signature, nodeSet, context);
        } else {
          nodeSet = transforms[i].transform(documentRoot, nodeSet, context);
        }
        Logger.logFine("Done in " + (System.currentTimeMillis()-start) + "ms.");
      }
    }
    return nodeSet;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    String encoded;
    try {
      // Mode 2 is passed with no namespaces rendered yet; failures are logged and returned as
      // text.
      encoded = element.encodeToString(null, new HashMap<String, String>(), 2);
    } catch (ParseException e) {
      Logger.logThrowable(e);
      encoded = "Could not encode the reference: " + e;
    }
    return encoded;
  }
}
