/*
 * Removes an enclosing Signature subtree from a node set. transformNodes either takes the
 * Signature node it is given or finds it by XPath from this transform's own element. It then drops
 * that node and all its descendants from a copy of the input set and returns the copy. toElement
 * builds and caches the Transform element that the XPath lookup starts from.
 */
package seltato;

import java.text.ParseException;

public class EnvelopedSignatureTransform extends Transform {
  /**
   * Set from the parsed element by the public constructor; otherwise toElement fills it lazily on
   * first call.
   */
  private XmlElement2 cachedElement;
  
  public EnvelopedSignatureTransform(XmlElement2 paramDsElement, String paramString) {
    super(paramString);
    cachedElement = paramDsElement;
  }
  
  protected EnvelopedSignatureTransform(String paramString) {
    super(paramString);
  }
  
  @Override
      public NodeSet transform(XmlDocumentWrapper paramDsTransformedData, NodeSet paramDocument, TransformContext paramDsTransformMethod) throws ParseException {
    return transformNodes(paramDsTransformedData, (XmlNode)null, paramDocument, paramDsTransformMethod);
  }
  
  public NodeSet transformNodes(XmlDocumentWrapper paramDsTransformedData, XmlNode paramNode, NodeSet paramNodeSet, TransformContext paramDsTransformMethod) throws ParseException {
    String str1 = getBaseUri();
    // The base URI value serves as the namespace prefix. With "ds" the XPath step becomes
    // ds:Signature; with null or empty it is a bare Signature.
    String str2 = str1 != null && str1.length() >= 1 ? str1 + ":" : "";
    if(paramNode == null) {
      // locate the enclosing Signature element of this transform
      NamespaceMap localXPathQueryNamespaceContext = new NamespaceMap();
      localXPathQueryNamespaceContext.addNamespace(str1, "http://www.w3.org/2000/09/xmldsig#");
      localXPathQueryNamespaceContext.addNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
      EvaluationContext localXPathEvalContext = new EvaluationContext(paramDsTransformedData, 1, 1, toElement(), localXPathQueryNamespaceContext);
      // [1] on the ancestor axis picks the nearest Signature ancestor of the node here() refers
      // to, and getNode(0) takes it from the result set.
      paramNode = ((NodeSet)XPathParser.parseExpression("here()/ancestor::" + str2 + "Signature[1]").evaluate(localXPathEvalContext)).getNode(0);
    }
    // Axis 6 yields the node itself followed by its descendants, so the whole Signature subtree is
    // removed.
    NodeSet localNodeSet1 = paramNode.getAxis(6);
    NodeSet localNodeSet2 = new NodeSet();
    localNodeSet2.copyFrom(paramNodeSet);
    for(int i = 0; i < localNodeSet1.size(); i++) {
      localNodeSet2.remove((Object)localNodeSet1.getNode(i));
    }
    return localNodeSet2;
  }
  
  @Override
    public XmlElement2 toElement() throws ParseException {
    if(null == cachedElement) {
      cachedElement = super.toElement();
      cachedElement.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    }
    return cachedElement;
  }
  
  @Override
      public String getDescription() {
    return "Enveloped Signature with dSigNameSpacePrefix \"" + getBaseUri() + "\"";
  }
  
  @Override
  public int getType() {
    return 0;
  }
}
