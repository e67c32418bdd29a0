/*
 * Parses the counter-signature attribute, where each value in the set is a signer info sequence.
 * The constructor builds a SignerInfo for each value, and format prints them in their original
 * order.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;

public class CounterSignatures
extends Asn1Wrapper
{
  private SignerInfo[] signatures;
  
  protected CounterSignatures(
    AsnSequence values
  )
    throws ParseException
  {
    super(new ObjectIdentifier(ObjectIdentifier.COUNTER_SIGNATURE), values);

    LinkedList siList = new LinkedList();
    
    for (int eidx=0; eidx<values.elementCount(); eidx++)
    {
      AsnSequence signerInfoAsn = (AsnSequence)values.getElement(eidx);
      // Each signer info is built with true as its second argument. A bad element makes the whole
      // attribute fail.
      SignerInfo si = new SignerInfo(signerInfoAsn, true);
      siList.add(si);
    }

    signatures = new SignerInfo[siList.size()];
    // The array is presized to the list length, so toArray fills and returns that same array.
    this.signatures = (SignerInfo[])siList.toArray(signatures);
  }
  
  public SignerInfo[] getSignatures()
  {
    return this.signatures;
  }

  @Override
  public String format(
    String indent,
    boolean tag
  )
    throws ParseException
  {
    String indent2 = indent+"    ";
    StringBuffer buf = new StringBuffer();
    if (tag)
      buf.append(indent);
    buf.append("{\n");
    buf.append(getAttrType().format(indent2, true)+'\n');
    // Each signer info gets its own "counter signature" label line.
    for (int sidx=0; sidx<signatures.length; sidx++)
    {
      buf.append(indent2+"counter signature = "+'\n');
      buf.append(signatures[sidx].format(indent2, true)+"\n");
    }
    buf.append(indent+"}");
    return buf.toString();
  }

}
