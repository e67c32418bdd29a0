package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class represents the value of the following ASN notation:
 * <pre>
 *  Attribute ::=[0] SET OF SEQUENCE {
 *                  Some OID,  -- attribute identifier
 *                  SET OF OCTET STRING
 *              }
 * </pre>
 */

public class SignedAttributes
  extends    Asn1Object
  implements Asn1Encodable
{
  private AsnSequence attributes;
  
  /**
   * This is the constructor for the empty class.
   */
  public SignedAttributes()
  {
    super();
    
    attributes = new AsnSequence(false);
  }
  
  
  /**
   * Constructs a Attributes instance from the parsed set of attributes.
   * @param attributes The parsed set of attributes
   * @throw ParseException
   */
  public SignedAttributes(
    AsnSequence attributes
  )
    throws ParseException
  {
    super();

    this.attributes = attributes;
    for (int idx=0; idx<attributes.elementCount(); idx++)
    {
      Object obj = attributes.getElement(idx); 
      if (obj instanceof Asn1Wrapper)
      {
        // we already have parsed the element - nothing to do
      }
      else
      {
        Asn1Wrapper wrap = Asn1Wrapper.parseAttribute((AsnSequence)obj, idx);
        attributes.setElement(wrap, idx);
      }
    }
  }
  
  /**
   * Add a attribute to the current SignedAttributes instance
   * @param attribute Attribute Object
   */
  public void add(
    Asn1Wrapper attribute
  )
  {
    this.attributes.addElement(attribute);
  }

  /**
   * Get a attribute from the current SignedAttributes instance
   * @param idx index
   */
  public Asn1Wrapper get(
    int idx
  )
  {
    Object obj = attributes.getElement(idx);
    return (Asn1Wrapper)obj;
  }

  /**
   * Return the length of the current SignedAttributes instance
   */
  public int size()
  {
    return attributes.elementCount();
  }

  @Override
  public byte[] encode()
  {
    return this.attributes.encode();
  }

  public void writeWithTag(OutputStream os, boolean withTag)
    throws IOException
  {
    if (withTag)
      this.attributes.writeWithTag(os, false);
    else
      this.attributes.writeElements(os, false);
  }

  /**
   * Returns the encoding of the attributes as a SET in the order they were
   * read or added.
   */
  public byte[] getEncodedAsSet()
    throws IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    writeWithTag(os, true);
    return os.toByteArray();
  }

  @Override
  public void encodeTo(OutputStream os)
    throws IOException
  {
    this.attributes.encodeTo(os);
  }

  /**
   * @see seltato.Asn1Object#contentLength()
   */
  @Override
  public long contentLength()
  {
    return attributes.contentLength();
  }


  /**
   * @see seltato.Asn1Object#getEncodedLength()
   */
  @Override
  public long getEncodedLength()
  {
    return attributes.getEncodedLength();
  }


  /**
   * Returns a string description of the signed attributes.
   * @param indent Indentation prefix.
   * @return Formatted value containing indent spaces and tag name followed by
   * the signed attribute value.
   */
  @Override
  public String format(
    String indent,
    boolean tag
  )
    throws ParseException
  {
    return attributes.format(indent, tag);
  }

}
