package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Adobe revocation information attribute: CRLs and OCSP responses that the signer embedded
 * among the signed attributes. The OCSP responses are read; CRLs and other values are kept.
 * <pre>
 * RevocationInfoArchival ::= SEQUENCE {
 *   crl [0] EXPLICIT SEQUENCE OF CRLs OPTIONAL,
 *   ocsp [1] EXPLICIT SEQUENCE OF OCSPResponse OPTIONAL,
 *   otherRevInfo [2] EXPLICIT SEQUENCE OF OtherRevInfo OPTIONAL }
 * </pre>
 */
public class RevocationInfoArchival extends Asn1Wrapper {

  /** The OCSP responses. */
  private final ArrayList<OcspResponse2> ocspResponses = new ArrayList<OcspResponse2>();

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values.
   * @throws ParseException
   *           if a value cannot be read.
   */
  public RevocationInfoArchival(final AsnSequence values) throws ParseException {
    super(new ObjectIdentifier(ObjectIdentifier.REVOCATION_INFO_ARCHIVAL), values);
    for (int i = 0; i < values.elementCount(); i++) {
      final AsnSequence archival = (AsnSequence) values.getElement(i);
      for (int j = 0; j < archival.elementCount(); j++) {
        final Asn1Tagged tagged = (Asn1Tagged) archival.getElement(j);
        if (1 == tagged.getTagNo()) {
          final AsnSequence responses = (AsnSequence) tagged.getObject();
          for (int k = 0; k < responses.elementCount(); k++) {
            ocspResponses.add(new OcspResponse2((AsnSequence) responses.getElement(k), false));
          }
        }
      }
    }
  }

  /**
   * Returns the OCSP responses.
   * 
   * @return the responses, possibly none.
   */
  public List<OcspResponse2> getOcspResponses() {
    return ocspResponses;
  }
}
