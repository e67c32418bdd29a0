package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * <p>Class to represent a CMS message of type ContentInfo as described in RFC5652.
 * </p>
 */

public class ContentInfo
  extends Asn1Object
  implements Asn1Encodable
{

  /**
   * This sequence is what gets encoded; contentType and content are read from it or added to it.
   */
  protected AsnSequence  sequence;

  private ObjectIdentifier
                       contentType;
  private Asn1Object   content;
  private Asn1Object   decodedContent;
  private boolean      useBer;

  
  /**
   * This is the constructor of this class. 
   * 
   * @param type        the OID defining the type of the inner content value.
   * @param content     the inner content value.
   * @throws ParseException
   */
  public ContentInfo(
    ObjectIdentifier  type,
    Asn1Object        content
  )
    throws ParseException
  {
    // Public callers of this constructor always get BER mode.
    this(type, content, true);
  }
  
  
  /**
   * This is the constructor of this class. The useBer argument decides, whether
   * the inner content value is DER tagged or BER tagged.
   * 
   * @param type        the OID defining the type of the inner content value.
   * @param content     the inner content value.
   * @param useBer      decides, whether the inner content value
   *                    is BER tagged.
   * @throws ParseException
   */
  private ContentInfo(
    ObjectIdentifier  type,
    Asn1Object        content,
    boolean           useBer
  )
    throws ParseException
  {
    super();
    
    sequence = new AsnSequence(true);

    this.contentType = type;
    this.content = content;
    this.useBer = useBer;
    
    this.sequence.addElement(this.contentType);
    // content is optional. Without it the sequence holds only the type OID, which parse reads as
    // "no content".
    if (this.content != null)
    {
      // BER and DER mode differ only in the third argument of this [0] wrapper.
      this.sequence.addElement(new Asn1Tagged(this.content, 0, !useBer));
    }
    decodeContent();
  }
  
  
  /**
   * Constructs a ContentInfo object from a provided ASN.1 sequence,
   * which has already been parsed. That is, the ASN.1 sequence shall contain
   * all components as enumerated above, in that order.
   * 
   * @param sequence        the parsed ASN.1 sequence.
   * @throws ParseException if the sequence doesn't have the right form.
   */
  public ContentInfo(
    AsnSequence sequence
  )
    throws ParseException
  {
    init(sequence, true);
  }
  
  
  /**
   * Constructs a ContentInfo object from a provided ASN.1 sequence,
   * which has already been parsed. That is, the ASN.1 sequence shall contain
   * all components as enumerated above, in that order.
   * The berMode argument decides, whether the inner content value is DER or BER.
   *
   * @param sequence        the parsed ASN.1 sequence.
   * @param berMode         decides, whether the inner content value is BER or DER.
   * @throws ParseException if the sequence doesn't have the right form.
   */
  protected ContentInfo(
    AsnSequence sequence,
    boolean berMode
  )
    throws ParseException
  {
    init(sequence, berMode);
  }
  
  
  /**
   * Constructs a ContentInfo object from a provided ASN.1 sequence in serialized
   * form. This can be used to create a new ContentInfo object, which should be
   * exactly a copy of the original one.
   * 
   * @param is              a buffer reader to the serialized ASN.1 sequence.
   * @throws ParseException if an error during parsing occurred.
   * @throws IOException    if an I/O failure occurred.
   */
  public ContentInfo(
    InputStream is
  ) 
    throws ParseException, IOException
  {
    this(is, true);
  }
  
  
  /**
   * Constructs a ContentInfo object from a provided ASN.1 sequence in serialized
   * form. This can be used to create a new ContentInfo object, which should be
   * exactly a copy of the original one. The bere argument decides, whether
   * the inner content value is DER or BER.
   * 
   * @param is              a buffer reader to the serialized ASN.1 sequence.
   * @throws ParseException if an error during parsing occurred.
   * @throws IOException    if an I/O failure occurred.
   */
  private ContentInfo(
    InputStream is,
    boolean bere
  )
    throws ParseException, IOException
  {
    super();
    
    Asn1Object asn = DerCodec.readObject(is);
    // The message names the class that was found, or "null" when the stream held no object.
    if (null == asn || !(asn instanceof AsnSequence))
    {
      throw new ParseException("Invalid ContInfo class: "+(asn == null ? "null" : asn.getClass().getName()), 0);
    }
    init((AsnSequence)asn, bere);
  }
  
  
  /**
   * Initializer of this class. The bere argument decides, whether
   * the inner content value is DER or BER tagged.
   * 
   * @param sequence        the parsed ASN.1 sequence.
   * @param bere            decides, whether the inner content value is
   *                        BER tagged.
   * @throws ParseException if the ASN.1 sequence doesn't have the
   *                        correct form.
   */
  private final void init(
    AsnSequence sequence,
    boolean bere
  )
    throws ParseException
  {
    // Both fields must be set before parse, which reads them.
    this.sequence = sequence;
    this.useBer = bere;
    
    parse();
  }
  

  /**
   * Returns whether the inner content value is encoded with
   * the BER rules or not.
   */
  public boolean isBer()
  {
    return useBer;
  }
  
  
  /**
   * Reads the content type and the optional content from the sequence.
   */
  public void parse()
    throws ParseException
  {
    // The first value of the enumeration is the inner content type.
    contentType = (ObjectIdentifier)sequence.getElement(0);
    
    // The second value of the enumeration is the inner content value,
    // which contains the inner content. But NOTE, that this value is optional.
    // If the elements size is one, there is no inner content.
    if (getSequenceSize()>1)
    {
      // BER and DER mode unwrap the [0] element differently; in both modes it must be an
      // Asn1Tagged. If element 0 is not an ObjectIdentifier, the cast above throws
      // ClassCastException.
      if (useBer)
      {
        // get the inner content encoded with the BER rules
        content = ((Asn1Tagged)sequence.getElement(1)).getObject();
      }
      else
      {
        // get the inner content encoded with the DER rules
        content = ((Asn1Tagged)sequence.getElement(1)).getObject(16);
      }
    }

    // catch up on parsing the content
    decodeContent();
  }
  
  
  /**
   * Tries to parse the content into one of the decoded objects.
   * 
   * @throws ParseException
   */
  private final void decodeContent()
    throws ParseException
  {
    if (content == null)
      return;

    // Any failure while decoding is logged and swallowed, and decodedContent falls back to the raw
    // content, so a malformed inner value never makes a constructor fail. Whenever content is
    // non-null, every path here sets decodedContent, and format relies on that.
    try
    {
      if (contentType.matches(ObjectIdentifier.SIGNED_DATA))
      {
        // Content that is already decoded is reused as is rather than parsed again.
        if (this.content instanceof SignedData)
          this.decodedContent = this.content;
        else if (this.content instanceof SignedDataSequence)
          this.decodedContent = this.content;
        else
        {
          // The nested SignedData is parsed in the same BER or DER mode as this object.
          this.decodedContent = new SignedData((AsnSequence)this.content, useBer);
          ((SignedData)this.decodedContent).parse();
        }
      }
      else if (contentType.matches(ObjectIdentifier.ENCRYPTED_DATA))
      {
        if (this.content instanceof EncryptedData)
          this.decodedContent = this.content;
        else
          this.decodedContent = new EncryptedData((AsnSequence)this.content);
      }
      else if (contentType.matches(ObjectIdentifier.ENCRYPTED_CONTENT))
      {
        if (this.content instanceof EncryptedContent)
          this.decodedContent = this.content;
        else
          this.decodedContent = new EncryptedContent((AsnSequence)this.content);
      }
      else if (contentType.matches(ObjectIdentifier.TST_INFO))
      {
        // Time-stamp info is decoded from the re-encoded bytes of the content.
        this.decodedContent = new TimeStampTokenInfo(this.content.encode());
      }
      else // if the type is not supported, the content is
           // set to the parsed content.
      {
        this.decodedContent = this.content;
      }
    }
    catch (Exception ex)
    {
      Logger.logThrowable(ex);
      this.decodedContent = this.content;
    }
  }

  
  /**
   * Returns the type OBJECT IDENTIFIER of the inner content.
   */
  public ObjectIdentifier getContentType()
  {
    return this.contentType;
  }
  
  
  /**
   * Returns the optional inner content. This can be null.
   */
  public Asn1Object getContent()
  {
    return content;
  }
  
  
  /**
   * Returns the bytes of the raw byte data value of the content,
   * for example, bytes of the signed data for a signed data content
   * or bytes of the certificates for a cms certificate content.
   * If the content object is not of the ASN.1 octets type or a data
   * object, it will return the bytes of the content object.
   * 
   * @throws IOException
   */
  public byte[] getContentBytes()
    throws IOException
  {
    if (content == null)
      return null;
    
    byte[] contentData = null;
    // An octet string yields only its content bytes, while any other type yields its full
    // encoding. No content gives null.
    if (content instanceof AsnOctetString)
    {
      contentData = ((AsnOctetString)content).getContent();
    }
    else
    {
      contentData = content.encode();
    }
    return contentData;
  }
  
  
  /**
   * Returns the decoded content.
   */
  public Asn1Object getDecodedContent()
  {
    return decodedContent;
  }

  
  /**
   * Returns the number of elements in the sequence.
   * 
   * @throws ParseException if the class is not yet parsed.
   */
  private final int getSequenceSize()
    throws ParseException
  {
    return sequence.elementCount();
  }


  @Override
  public byte[] encode()
    throws IOException
  {
    return this.sequence.encode();
  }


  @Override
  public void encodeTo(OutputStream os)
    throws IOException
  {
    this.sequence.encodeTo(os);
  }


  /**
   * @see seltato.Asn1Object#contentLength()
   */
  @Override
  public long contentLength()
  {
    return sequence.contentLength();
  }

  /**
   * @see seltato.Asn1Object#getEncodedLength()
   */
  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  @Override
  public String format(
    String indent,
    boolean tag
  )
    throws ParseException
  {
    // The two-argument form always uses the advanced detail level.
    return format(indent, tag, true);
  }


  public String format(
    String indent,
    boolean tag,
    boolean advanced
  )
    throws ParseException
  {
    String indent2 = indent+"    ";
    String indent3 = indent+"        ";
    StringBuffer buf = new StringBuffer();
    if (tag)
      buf.append(indent);
    buf.append("{\n");
    buf.append(indent2+"content type = "+getContentType().toString()+'\n');
    // Without content, only the type line is printed.
    if (getContent() != null)
    {
      buf.append(indent2+"content =\n");
      if (this.getDecodedContent() instanceof AsnOctetString)
      {
        buf.append(
          ((AsnOctetString)getDecodedContent()).describeDetailed(indent3, true, advanced)+'\n'
        );
      }
      else if (this.getDecodedContent() instanceof SignedData)
      {
        buf.append(
          ((SignedData)getDecodedContent()).format(indent2, true, advanced)+'\n'
        );
      }
      else
      {
        buf.append(getDecodedContent().format(indent2, true)+'\n');
      }
    }
    
    buf.append(indent);
    buf.append("}");
    return buf.toString();
  }

}
