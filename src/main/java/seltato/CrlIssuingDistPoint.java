/*
 * Walks the tagged fields of an issuing distribution point sequence, checking the distribution
 * point name and recording the indirect-CRL flag, while other tags are only logged. Formatting
 * ignores the parsed fields and prints the raw value.
 */
package seltato;

import java.text.ParseException;

public class CrlIssuingDistPoint extends Extension
{
  private boolean indirectCrl = false;

  public CrlIssuingDistPoint(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;
    AsnSequence seq = (AsnSequence)value;
    for(int i = 0; i < seq.elementCount(); ++i)
      {
	Asn1Tagged taggedEl = (Asn1Tagged)seq.getElement(i);
	// Tag 0 holds the distribution point name and tag 4 the indirect-CRL boolean.
	switch(taggedEl.getTagNo())
	  {
	  case 0:
	    {
	      Asn1Tagged taggedEl2 = (Asn1Tagged)taggedEl.getObject();
	      int tagNo = taggedEl2.getTagNo();
	      if(tagNo == 0)
		{
		  // 16 is the universal SEQUENCE tag, so the implicitly tagged content is read as a
		  // sequence of general names.
		  AsnSequence seq2 = (AsnSequence)taggedEl2.getObject(16);
		  for(int j = 0; j < seq2.elementCount(); ++j)
		    {
		      // the general names are only parsed, not stored
		      new GeneralName((Asn1Tagged)seq2.getElement(j));
		    }
		}
	      else if(tagNo == 1)
		{
		  // relative distinguished names are not evaluated
		}
	      else
		{
		  throw new ParseException("Invalid tag " + tagNo + " found in CRLIssuingDistributionPoint in DistributionPointName",0);
		}
	      break;
	    }
	  case 4:
	    {
	      this.indirectCrl = ((Asn1Boolean)taggedEl.getObject(1)).getValue();
	      break;
	    }
	  default:
	    {
	      try
		{
		  // The whole extension value is hex-encoded here, not just the unknown element.
		  Logger.logInfo("CRLIssueDistP: [" + taggedEl.getTagNo() + "] " + Hex.encode(this.value.getEncoded()));
		}
	      catch(Exception e)
		{
		}
	    }
	  }
      }
  }

  @Override
  public ObjectIdentifier getExtnId()
  {
    return new ObjectIdentifier(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT);
  }

  @Override
  public String format(String level, boolean linePrefix)
    throws ParseException
  {
    return this.value.format(level, linePrefix);
  }
}
