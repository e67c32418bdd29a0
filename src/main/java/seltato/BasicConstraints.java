package seltato;

import java.text.ParseException;

/**
 * Contains information whether this certificate belongs to a CA and,
 * optionally, the maximum allowed length of certificate paths below it.
 */
public class BasicConstraints extends Extension {
    
  private boolean ca = false;  // this certificate belongs to a CA
  private Integer pathLenConstraint = null; // maximum allowed path length
    
  /**
   * Creates a new <code>BasicConstraints</code> instance.
   *
   * @throws ParseException when invalid content is encountered
   */
  public BasicConstraints(
                 ObjectIdentifier oid, boolean critical, Asn1Object value)
                                                  throws ParseException {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;
    AsnSequence seq;
    seq = (AsnSequence)value;
    int index = 0;
    if(seq.elementCount() > index)
      {
	Asn1Object obj = seq.getElement(index);
	if(obj instanceof Asn1Boolean)
	  {
	    ca = ((Asn1Boolean)obj).getValue();
	    index++;
	  }
      }
    if(seq.elementCount() > index)
      {
	int maxPathLen = ((Asn1Integer2)seq.getElement(index)).getValue().intValue();
	if(0 <= maxPathLen)
	  pathLenConstraint = new Integer(maxPathLen);
	else
	    throw new ParseException("max path len must not be negative", 0);
      }
  }
    
  /**
   * Returns true if the certificate belongs to a CA, and false if is doesn't.
   * 
   * @return true if it belongs to the CA, otherwise false
   */
  public boolean isCa() {
    return ca;
  }

  /**
   * Returns the maximum allowed path length as set by the max path length 
   * constraint field, or null if the extension contains no such field.
   * 
   * @return the maximum allowed path length from this certificate.
   * */
  public Integer getPathLenConstraint() {
    return pathLenConstraint;
  }

  @Override
  public String format(String level, boolean includeOID)
    throws ParseException
  {
    StringBuffer formatted = new StringBuffer();
    formatted.append("Certificate ");
    if(ca)
      {
	formatted.append("belongs to a CA. Maximum allowed path length = ").
	  append(pathLenConstraint);
      }
    else
      formatted.append("does not belong to a CA.");
    return formatted.toString();
  }
}
