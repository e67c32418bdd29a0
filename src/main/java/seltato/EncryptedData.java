package seltato;

import java.text.ParseException;

/**
 * <p>Class to represent a CMS message of type EnvelopedData as described in RFC5652: the
 * encrypted content with the keys for its recipients.
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *  version CMSVersion,
 *  originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *  recipientInfos RecipientInfos,
 *  encryptedContentInfo EncryptedContentInfo,
 *  unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 */
public class EncryptedData
  extends EncryptedContent
{
  /**
   * Constructs an EnvelopedData instance from the provided sequence.
   * @param asnObject Object, which has already been parsed.
   * @throw ParseException If the provided class is not in the right form.
   */
  public EncryptedData(
    AsnSequence asnObject
  )
    throws ParseException
  {
    super(asnObject);
  }
}
