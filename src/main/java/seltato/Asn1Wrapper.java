/*
 * Models a typed attribute as an object identifier paired with a sequence of values, both placed
 * in an inner sequence at construction. parseAttribute takes an already-parsed two-element
 * sequence and returns a specialised subclass chosen by matching the type identifier, or a generic
 * instance for unmatched types. Encoding, length and formatting read the inner sequence or the two
 * stored parts, while getEncodedValuePairs joins the type encoding to each value encoding
 * separately.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/*
 * The Attribute class
 * Attribute ::= SEQUENCE {
 *    attrType OBJECT IDENTIFIER,
 *    attrValues SET OF AttributeValue
 * }
 * AttributeValue ::= ANY
 */
public class Asn1Wrapper
  extends Asn1Object
  implements Asn1Encodable
{
  private ObjectIdentifier attrType;
  private AsnSequence attrValues;
  private AsnSequence sequence;

  public Asn1Wrapper(
    ObjectIdentifier type,
    AsnSequence values)
  {
    super();

    this.attrType = type;
    this.attrValues = values;

    // The type is added before the values, so the encoding keeps that order; encode, encodeTo,
    // contentLength and getEncodedLength all read this sequence rather than the two fields.
    this.sequence = new AsnSequence(true);

    this.sequence.addElement(this.attrType);
    this.sequence.addElement(this.attrValues);
  }

  protected Asn1Wrapper(
    ObjectIdentifier type)
  {
    // Subclasses that know only their type start with an empty value sequence built with the false
    // flag.
    this(type, new AsnSequence(false));
  }

  public static Asn1Wrapper parseAttribute(
    AsnSequence attrSet,
    int index)
    throws ParseException
  {
    // Element 0 must be an ObjectIdentifier and element 1 an AsnSequence; other element types fail
    // with ClassCastException rather than ParseException.
    ObjectIdentifier type = (ObjectIdentifier)attrSet.getElement(0);
    AsnSequence value = (AsnSequence)attrSet.getElement(1);
    // Checks run top to bottom and the first match wins; only the archive timestamp branch uses
    // index.
    if (type.matches(ObjectIdentifier.MESSAGE_DIGEST))
    { // message digest attribute
      // The same class serves both identifiers, and the boolean tells the two cases apart.
      return new MessageDigestAttribute(value, false);
    }
    else if (type.matches(ObjectIdentifier.CMS_ALGORITHM_PROTECTION))
    { // cms algorithm protection
      return new MessageDigestAttribute(value, true);
    }
    else if (type.matches(ObjectIdentifier.SIGNING_TIME))
    { // signing time attribute
      return new SigningTimeAttribute(value);
    }
    else if (type.matches(ObjectIdentifier.SPC_INDIRECT_DATA_CONTENT))
    { // SPC indirect data content
      return new SpcIndirectDataContent(value);
    }
    else if (type.matches(ObjectIdentifier.COUNTER_SIGNATURE))
    { // Counter signatures
      return new CounterSignatures(value);
    }
    else if (type.matches(ObjectIdentifier.CONTENT_TYPE))
    { // Content type
      return new ContentTypeAttribute(value);
    }
    else if (type.matches(ObjectIdentifier.COMMITMENT_TYPE_INDICATION))
    { // Commitment Type Indication
      return new CommitmentTypeIndication(value);
    }
    else if (type.matches(ObjectIdentifier.SIGNING_CERTIFICATE))
    { // Signing Certificate
      return new SigningCertificate(value);
    }
    else if (type.matches(ObjectIdentifier.CONTENT_TIMESTAMP))
    { // Content TSA
      return new ContentTimeStamp(value);
    }
    else if (type.matches(ObjectIdentifier.ESS_SIGNING_CERTIFICATE))
    { // ESSSigningCertificate
      return new EssSigningCertificate(value);
    }

    else if (type.matches(ObjectIdentifier.ERS_ARCHIVE_TIMESTAMP_V3))
    { // ERS Archive Timestamp V3
      return new ArchiveTimeStampV3(value, index);
    }
    else if (type.matches(ObjectIdentifier.ATS_HASH_INDEX_V3))
    { // ATSHashIndexV3 attribute
      return new HashIndexEntry(value, true);
    }
    else if (type.matches(ObjectIdentifier.ATS_HASH_INDEX))
    { // ATSHashIndex attribute
      return new HashIndexEntry(value, false);
    }
    else if (type.matches(ObjectIdentifier.SMIME_CAPABILITIES))
    { // S/MIME Capabilities
      AsnSequence values = value;
      // Each element of the value sequence is replaced in place, so the caller's sequence is
      // changed. Raw sequences become AttributeCertificate objects, existing certificates are
      // kept, and any other element type throws ClassCastException.
      for (int vindx = 0; vindx < values.elementCount(); vindx++)
      {
        Asn1Object vobj = values.getElement(vindx);
        AttributeCertificate ac = null;
        if (vobj instanceof AsnSequence)
        {
          ac = new AttributeCertificate((AsnSequence)vobj);
        }
        else
        {
          ac = (AttributeCertificate)vobj;
        }
        values.setElement(ac, vindx);
      }
      return new Asn1Wrapper(type, value);
    }
    else if (type.matches(ObjectIdentifier.SIGNATURE_CREATOR_PRODUCT))
    { // Signature Object Identifiers
      return new SignatureCreatorProduct(value);
    }
    else if (type.matches(ObjectIdentifier.REVOCATION_INFO_ARCHIVAL))
    { // Revocation info archival
      return new RevocationInfoArchival(value);
    }
    else if (type.matches(ObjectIdentifier.SIGNATURE_TIME_STAMP))
    { // Signature time stamp
      return new SignatureTimeStamp(value);
    }
    else if (type.matches(ObjectIdentifier.SIGNATURE_POLICY_IDENTIFIER))
    { // Signature policy identifier
      return new SignaturePolicyIdentifier(value);
    }
    else if (type.matches(ObjectIdentifier.SIGNER_ATTRIBUTES))
    { // Signer attributes
      return new SignerAttributes(value);
    }
    else if (type.matches(ObjectIdentifier.REVOCATION_VALUES))
    { // Revocation values
      return new LtesRevocationValues(value);
    }
    else
    { // default: load as attribute
      // Unmatched types keep their values exactly as parsed, with no further decoding.
      return new Asn1Wrapper(type, value);
    }
  }

  
  public ObjectIdentifier getAttrType()
  {
    return this.attrType;
  }

  protected AsnSequence getAttrValues()
  {
    return this.attrValues;
  }

  /**
   * This method creates encodings of ATTR_TYPE + ATTR_VALUE.
   */
  public byte[][] getEncodedValuePairs()
  {
    // Holds one entry per value; an empty value sequence gives an empty outer array.
    byte[][] answer = new byte[attrValues.elementCount()][];
    byte[] attrTypeEncoding = attrType.getEncoded();

    for (int vidx=0; vidx<this.attrValues.elementCount(); vidx++)
    {
      byte[] valueEncoding = attrValues.getElement(vidx).getEncoded();
      // Each entry is the type bytes followed by one value's bytes. For example, a 5-byte type and
      // a 3-byte value give an 8-byte entry, with the type at 0–4 and the value at 5–7.
      answer[vidx] = new byte[attrTypeEncoding.length+valueEncoding.length];

      // now copy the attribute type + attribute value pair into the new array
      System.arraycopy(attrTypeEncoding, 0, answer[vidx], 0, attrTypeEncoding.length);
      System.arraycopy(valueEncoding, 0, answer[vidx], attrTypeEncoding.length, valueEncoding.length);
    }

    // we are done - return the encoded values and their attribute types
    return answer;
  }


  @Override
  public byte[] encode()
  {
    return sequence.encode();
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
    boolean indentFirst
  )
    throws ParseException
  {
    String indent2 = indent+"    ";
    String indent3 = indent+"        ";
    StringBuffer buf = new StringBuffer();
    if (indentFirst)
      buf.append(indent);
    buf.append("{\n");
    // The type is printed at the deeper indent, followed by the values under an "attribute
    // content" label, and the closing brace returns to the caller's indent.
    buf.append(getAttrType().format(indent2, true)+'\n');

    buf.append(indent2+"attribute content =\n");
    buf.append(attrValues.format(indent2, true)+'\n');
    buf.append(indent);
    buf.append("}");
    return buf.toString();
  }

}
