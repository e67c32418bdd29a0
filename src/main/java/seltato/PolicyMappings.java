/*
 * Checks the shape of a policy sequence by casting its entries, then formats the original sequence
 * as is.
 */
package seltato;

import java.text.ParseException;

public class PolicyMappings extends Extension
{
  AsnSequence policies;

  public PolicyMappings(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;

    this.policies = (AsnSequence)value;
    // the entries are only checked by their casts, nothing is stored
    for (int i = 0; i < this.policies.elementCount(); ++i) {
      // Each entry is a sequence starting with an OID; an optional second element is a sequence of
      // sequences that each start with an OID, and any other shape throws ClassCastException.
      AsnSequence mapping  = (AsnSequence)this.policies.getElement(i);
      ObjectIdentifier policyOid = (ObjectIdentifier)mapping.getElement(0);
      if (mapping.elementCount() > 1) {
	AsnSequence sequence = (AsnSequence)mapping.getElement(1);
	for (int j = 0; j < sequence.elementCount(); ++j) {
	  AsnSequence seq = (AsnSequence)sequence.getElement(j);
	  ObjectIdentifier oid2 = (ObjectIdentifier)seq.getElement(0);
	}
      }
    }
  }
 
  @Override
  public String format(String level, boolean includeOID)
    throws ParseException
  {
    return policies.format(level, includeOID);
  }
}
