package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The archive time stamp v3 attribute (ETSI EN 319 122-1 archive-time-stamp-v3): a time stamp
 * token over the signature, its certificates, revocation values and unsigned attributes.
 */
public class ArchiveTimeStampV3 extends Asn1Wrapper {

  /** The time stamp token. */
  private final TimeStampToken timeStamp;

  /** The index of this attribute among the unsigned attributes. */
  private final int tag;

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values: one time stamp token.
   * @param tag
   *          the index of the attribute among the unsigned attributes.
   * @throws ParseException
   *           if the token cannot be read.
   */
  public ArchiveTimeStampV3(final AsnSequence values, final int tag) throws ParseException {
    super(new ObjectIdentifier(ObjectIdentifier.ERS_ARCHIVE_TIMESTAMP_V3), values);
    this.tag = tag;
    if (1 != values.elementCount()) {
      throw new ParseException("ArchiveTimeStampV3 attribute shall have only one value.", 0);
    }
    try {
      timeStamp = new TimeStampToken((AsnSequence) values.getElement(0));
    } catch (IOException ex) {
      throw new ParseException("IOException in ArchiveTimeStampV3 attribute: " + ex.getMessage(),
          0);
    }
  }

  /**
   * Returns the time stamp token.
   * 
   * @return the token.
   */
  public TimeStampToken getTimeStamp() {
    return timeStamp;
  }

  /**
   * Returns the index of this attribute among the unsigned attributes.
   * 
   * @return the index.
   */
  public int getTag() {
    return tag;
  }
}
