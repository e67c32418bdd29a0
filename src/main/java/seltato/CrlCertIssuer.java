/*
 * Parses a certificate-issuer CRL entry extension whose value must be a sequence holding exactly
 * one general name that carries a directory name; that name is kept and is what format prints.
 */
package seltato;

import java.text.ParseException;

public class CrlCertIssuer extends Extension
{
  private X500Name issuerName = null;
  /**
   * Creates a new <code>CrlCertIssuer</code> instance.
   */
  public CrlCertIssuer(ObjectIdentifier oid, boolean critical, Asn1Object value)
	 throws ParseException
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;
    int count;
    AsnSequence seq = (AsnSequence)value;
    // Zero or several names are rejected; count is assigned inside the test so the error message
    // can report how many were found.
    if(1 == (count = seq.elementCount()))
      {
	GeneralName gName = new GeneralName((Asn1Tagged)seq.getElement(0));
	this.issuerName = gName.getDirectoryName();
	if(null == this.issuerName)
	  {
	    throw new ParseException("CRLCertIssuer no name: " + gName, 0);
	  }
      }
    else
      {
	throw new ParseException("CRLCertIssuer names " + count, 0);
      }
  }

  @Override
  public ObjectIdentifier getExtnId()
  {
    return new ObjectIdentifier(ObjectIdentifier.CERTIFICATE_ISSUER);
  }

  @Override
  public String format(String level, boolean includeOID) throws ParseException{
    return issuerName.format(level, includeOID);
  }
}
