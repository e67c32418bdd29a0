package seltato;

import java.text.ParseException;

/**
 * The content type attribute (RFC 5652 11.1): the type of the signed content.
 */
public class ContentTypeAttribute extends Asn1Wrapper {

  /** The content type. */
  private final ObjectIdentifier contentType;

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values: one object identifier.
   * @throws ParseException
   *           if the value is no object identifier.
   */
  public ContentTypeAttribute(final AsnSequence values) throws ParseException {
    super(new ObjectIdentifier(ObjectIdentifier.CONTENT_TYPE), values);
    if (1 != values.elementCount() || !(values.getElement(0) instanceof ObjectIdentifier)) {
      throw new ParseException("ContentType attribute shall have one object identifier.", 0);
    }
    contentType = (ObjectIdentifier) values.getElement(0);
  }

  /**
   * Returns the content type.
   * 
   * @return the content type.
   */
  public ObjectIdentifier getContentType() {
    return contentType;
  }
}
