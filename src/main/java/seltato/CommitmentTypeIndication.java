/*
 * Parses the commitment type indication attribute from its value set and renders it as text. The
 * constructor takes a single value, a sequence holding the commitment type OID and an optional
 * qualifier sequence. summarize and format print only the fields that were found.
 */
package seltato;

import java.text.ParseException;

public class CommitmentTypeIndication
extends Asn1Wrapper
{
  private ObjectIdentifier commitmentTypeId;
  private ObjectIdentifier qualifierId;
  private Asn1Object qualifier;
  
  protected CommitmentTypeIndication(
    AsnSequence values
  )
    throws ParseException
  {
    super(new ObjectIdentifier(ObjectIdentifier.COMMITMENT_TYPE_INDICATION), values);


//    CommitmentTypeIndication ::= SEQUENCE {
//     commitmentTypeId   CommmitmentTypeIdentifier,
//     commitmentTypeQualifier   SEQUENCE OF
//     CommitmentTypeQualifier OPTIONAL }
//CommmitmentTypeIdentifier ::= OBJECT IDENTIFIER
//CommitmentTypeQualifier ::= SEQUENCE {
//     commitmentTypeIdentifier   CommitmentTypeIdentifier,
//     qualifier        ANY DEFINED BY commitmentTypeIdentifier OPTIONAL
//}
    if (values.elementCount()>1)
    {
      Logger.logError(values.toString());
      // A set with more than one value is logged in full and rejected.
      throw new ParseException("CommitmentTypeIndication set shall have only one component.", 0);
    }
    AsnSequence ctiAsn = (AsnSequence)values.getElement(0);
    commitmentTypeId = (ObjectIdentifier)ctiAsn.getElement(0);
    if (ctiAsn.elementCount()>1)
    {
      // The second element is read as one qualifier sequence: the qualifier OID, then an optional
      // value. Without it, both fields stay null.
      AsnSequence qualifierAsn = (AsnSequence)ctiAsn.getElement(1);
      qualifierId = (ObjectIdentifier)qualifierAsn.getElement(0);
      if (qualifierAsn.elementCount()>1)
        qualifier = qualifierAsn.getElement(1);
    }
  }
  
  public String summarize()
  {
    // Gives a comma-separated line, e.g. "typeOid, qualifierOid, qualifier" when all three were
    // parsed.
    StringBuffer buff = new StringBuffer();
    buff.append(commitmentTypeId);
    if (null != qualifierId)
    {
      if (buff.length()>0)
        buff.append(", ");
      buff.append(qualifierId);
    }
    if (null != qualifier)
    {
      if (buff.length()>0)
        buff.append(", ");
      buff.append(qualifier);
    }
    
    return buff.toString();
  }

  @Override
  public String format(
    String indent,
    boolean tag
  )
  {
    // Child lines sit four spaces deeper than the braces.
    String indent2 = indent+"    ";
    StringBuffer buf = new StringBuffer();
    if (tag)
      buf.append(indent);
    buf.append("{\n");
    buf.append(getAttrType().format(indent2, true)+'\n');
    buf.append(indent2+"commitment type ID = "+commitmentTypeId+'\n');
    if (null != qualifierId)
      buf.append(indent2+"commitment qualifier ID = "+qualifierId+'\n');
    if (null != qualifier)
      buf.append(indent2+"qualifier = "+qualifier+'\n');
    buf.append(indent+"}");
    return buf.toString();
  }

}
