/*
 * Base of the signature transforms, with a factory that reads a Transform element's Algorithm
 * attribute and builds the matching subclass, passing along the base URI each subclass keeps.
 */
package seltato;

import java.text.ParseException;

public abstract class Transform {
  private String baseUri;
  
  /**
   * The first three URIs are compared ignoring case. The two canonicalization checks need a
   * case-sensitive w3.org start and the marker text after it. A missing attribute or an unmatched
   * URI raises ParseException with offset 0.
   */
  public static Transform newTransform(XmlElement2 paramDsTransformElement, String paramBaseUri) throws ParseException {
    String str = paramDsTransformElement.getAttribute("Algorithm");
    if(str == null) {
      throw new ParseException("Algorithm attribute missing in DSig Transform " + paramDsTransformElement, 0);
    } else {
      if(str.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
        return new EnvelopedSignatureTransform(paramDsTransformElement, paramBaseUri);
      }
      if(str.equalsIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2")) {
        return new DSigFilter2Transform(paramDsTransformElement, paramBaseUri);
      }
      if(str.equalsIgnoreCase("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
        return new XPathTransform(paramDsTransformElement, paramBaseUri);
      }
      if(str.startsWith("http://www.w3.org/") && str.indexOf("xml-exc-c14n") > 0) {
        // Only this branch and the next get no element, just a flag: false for URIs containing
        // xml-exc-c14n and true for xml-c14n.
        return new CanonicalizationTransform(false, paramBaseUri);
      }
      if(str.startsWith("http://www.w3.org/") && str.indexOf("xml-c14n") > 0) {
        return new CanonicalizationTransform(true, paramBaseUri);
      }
      throw new ParseException("Unknown transform algorithm: " +str, 0);
    }
  }
  
  protected Transform(String paramBaseUri) {
    baseUri = paramBaseUri;
  }
  
  protected XmlElement2 toElement() throws ParseException {
    return new XmlElement2(this.baseUri, "Transform");
  }
  
  public abstract NodeSet transform(XmlDocumentWrapper document, NodeSet nodeSet, TransformContext context) throws ParseException;


  public String getBaseUri() {
    return this.baseUri;
  }
  
  public abstract String getDescription();
  
  public abstract int getType();
}
