package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * The signing time attribute (RFC 5652 11.3): the time at which the signer claims to have signed.
 */
public class SigningTimeAttribute extends Asn1Wrapper {

  /** The signing time. */
  private final Date signingTime;

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values: one UTCTime or GeneralizedTime.
   * @throws ParseException
   *           if the value is no time.
   */
  public SigningTimeAttribute(final AsnSequence values) throws ParseException {
    super(new ObjectIdentifier(ObjectIdentifier.SIGNING_TIME), values);
    if (1 != values.elementCount() || !(values.getElement(0) instanceof AsnTime)) {
      throw new ParseException("SigningTime attribute shall have one time value.", 0);
    }
    signingTime = ((AsnTime) values.getElement(0)).getTime();
  }

  /**
   * Returns the signing time.
   * 
   * @return the time.
   */
  public Date getSigningTime() {
    return signingTime;
  }
}
