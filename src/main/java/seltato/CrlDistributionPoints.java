/*
 * Parses a CRL distribution points extension. The constructor walks the outer sequence and passes
 * each tagged field of every inner sequence to parseEntry, which fills two lists and seven reason
 * flags; format later renders whatever those hold. Names from all distribution points go into one
 * list, and the flags are not kept per point, so the parsed state describes the extension as a
 * whole. Any tag not handled here stops parsing with a ParseException.
 */
package seltato;

import java.text.ParseException;
import java.util.Vector;

public class CrlDistributionPoints extends Extension
{
  /**
   * Context tags of the fields inside one distribution point; being final ints with constant
   * initializers lets parseEntry use them as case labels.
   */
  private final int distPointTag = 0;
  private final int reasonsTag = 1;
  private final int crlIssuerTag = 2;

  /**
   * Context tags that choose between the two name forms, used by the nested switch for the
   * distribution point field.
   */
  private final int fullNameTag = 0;
  private final int nameRelativeTag = 1;

  /**
   * Reason flags taken from bits 0 to 6 in declaration order; each reasons entry overwrites all
   * seven, so they hold the last entry seen and stay false when none appears.
   */
  private boolean unused;
  private boolean keyCompromise;
  private boolean caCompromise;
  private boolean affiliationChanged;
  private boolean superseded;
  private boolean cessationOfOperation;
  private boolean certificateHold;

  /**
   * Holds GeneralName objects for full names and raw sequences for relative names, in parse order;
   * format relies only on each element's format method.
   */
  private Vector<Asn1Object> distributionPoints = new Vector<Asn1Object>();
  private Vector<GeneralName> crlIssuers = new Vector<GeneralName>();

  public CrlDistributionPoints(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;

    AsnSequence crlDistPoints = (AsnSequence)value;
    for (int i = 0; i < crlDistPoints.elementCount(); i++) {
      AsnSequence sequence = (AsnSequence)crlDistPoints.getElement(i);
      // Every field of an inner sequence is cast to a tagged object, so an untagged field throws
      // ClassCastException.
      for(int j = 0; j < sequence.elementCount(); ++j)
	{
	  Asn1Tagged taggedEl = (Asn1Tagged)sequence.getElement(j);
	  parseEntry(taggedEl);
	}
    }
  }
  
  private final void parseEntry(Asn1Tagged taggedEl) throws ParseException
  {
    int tag = taggedEl.getTagNo();
    switch(tag)
      {
      case distPointTag:
	{
	  // The distribution point field wraps a second tagged object whose tag selects the name form.
	  Asn1Tagged taggedPointEl = (Asn1Tagged)taggedEl.getObject();
	  int tagValue = taggedPointEl.getTagNo();
	  switch(tagValue)
	    {
	    case fullNameTag:
	      {
		AsnSequence sequence = (AsnSequence)taggedPointEl.getObject(16);
		// Each entry of a full name is itself tagged and becomes one GeneralName.
		for(int k = 0; k < sequence.elementCount(); ++k)
		  {
		    Asn1Tagged t = (Asn1Tagged)sequence.getElement(k);
		    GeneralName gName = new GeneralName(t);
		    distributionPoints.addElement(gName);
		  }
		break;
	      }
	    case nameRelativeTag:
	      {
		AsnSequence sequence = (AsnSequence)taggedPointEl.getObject(16);
		// A relative name is stored unparsed, as its sequence.
		distributionPoints.addElement(sequence);
		break;
	      }
	    default:
	      {
		throw new ParseException("CRLDistPoints unknown distPoint tag: " + tagValue, 0);
	      }
	    }
	  break;
	}
      case reasonsTag:
	{
	  Asn1BitString reasons = (Asn1BitString)taggedEl.getObject(3);
	  this.unused = reasons.getBit(0);
	  this.keyCompromise = reasons.getBit(1);
	  this.caCompromise = reasons.getBit(2);
	  this.affiliationChanged = reasons.getBit(3);
	  this.superseded = reasons.getBit(4);
	  this.cessationOfOperation = reasons.getBit(5);
	  this.certificateHold = reasons.getBit(6);
	  break;
	}
      case crlIssuerTag:
	{
	  // Issuer names collect across all distribution points in parse order.
	  AsnSequence sequence = (AsnSequence)taggedEl.getObject(16);
	  for(int k = 0; k < sequence.elementCount(); ++k)
	    {
	      Asn1Tagged t = (Asn1Tagged)sequence.getElement(k);
	      GeneralName gName = new GeneralName(t);
	      crlIssuers.addElement(gName);
	    }
	  break;
	}
      default:
	{
	  throw new ParseException("CRLDistPoints unknown tag: " + tag, 0);
	}
      }
  }

  @Override
  public ObjectIdentifier getExtnId()
  {
    // Builds a new identifier from the constant instead of returning the oid given to the
    // constructor.
    return new ObjectIdentifier(ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
  }

  @Override
  public String format(String level, boolean linePrefix)
    throws ParseException
  {
    // Section headers sit four spaces deeper than level, and items four spaces deeper again.
    String inset = level + "    ";
    String inset2 = inset + "    ";
    StringBuffer formatted = new StringBuffer();
    if (linePrefix) {
      formatted.append(level);
    }
    formatted.append("{\n");

    // Each section appears only when it has content, so with level "" and nothing parsed the
    // result is just "{\n}".
    if(0 < distributionPoints.size())
      {
	formatted.append(inset + "distribution points = \n");
	formatted.append(inset + "{\n");
	for(int i = 0; i < distributionPoints.size(); ++i)
	  {
	    formatted.append(distributionPoints.elementAt(i)
			     .format(inset2,true)
			     + '\n');
	  }
	formatted.append(inset + "}\n");
      }

    if(this.unused || this.keyCompromise || this.caCompromise || this.affiliationChanged || this.superseded
       || this.cessationOfOperation || this.certificateHold)
      {
	formatted.append(inset + "reasons = \n");
	formatted.append(inset + "{\n");
	if(this.unused)
	  {
	    formatted.append("Unused\n"); formatted.append(inset2);
	  }
	if(this.keyCompromise)
	  {
	    formatted.append("Key compromise\n"); formatted.append(inset2);
	  }
	if(this.caCompromise)
	  {
	    formatted.append("CA compromise\n"); formatted.append(inset2);
	  }
	if(this.affiliationChanged)
	  {
	    formatted.append("Affiliation changed\n"); formatted.append(inset2);
	  }
	if(this.superseded)
	  {
	    formatted.append("Superseded\n"); formatted.append(inset2);
	  }
	if(this.cessationOfOperation)
	  {
	    formatted.append("Cessation of operation\n"); formatted.append(inset2);
	  }
	if(this.certificateHold)
	  {
	    formatted.append("Certificate hold\n"); formatted.append(inset2);
	  }
	formatted.append(inset + "}\n");
      }

    if(0 < this.crlIssuers.size())
      {
	formatted.append(inset + "CRL issuers = \n");
	formatted.append(inset + "{\n");
	for(int i = 0; i < crlIssuers.size(); ++i)
	  {
	    formatted.append(crlIssuers.elementAt(i)
			     .format(inset2,true)
			     + '\n');
	  }
	formatted.append(inset + "}\n");
      }

    formatted.append(level + "}");
     
    return formatted.toString();
  }
}
