package seltato;

/**
 * The Authenticode indirect data content (SpcIndirectDataContent: the data and its digest info),
 * kept as an attribute.
 */
public class SpcIndirectDataContent extends Asn1Wrapper {

  /**
   * Keeps the attribute.
   * 
   * @param values
   *          the attribute values.
   */
  public SpcIndirectDataContent(final AsnSequence values) {
    super(new ObjectIdentifier(ObjectIdentifier.SPC_INDIRECT_DATA_CONTENT), values);
  }
}
