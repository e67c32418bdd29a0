/*
 * Wraps an extension value that is cast to AsnTime at construction and prints it inside braces,
 * one inset line deeper than the given level.
 */
package seltato;

import java.text.ParseException;

public class AuthorityKeyIdentifier extends Extension
{
  private AsnTime identifier = null;
  
  public AuthorityKeyIdentifier(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;
    this.identifier = (AsnTime)value;
  }

  @Override
  public ObjectIdentifier getExtnId()
  {
    // Always returns a fresh identifier built from the constant, not the oid passed to the
    // constructor.
    return new ObjectIdentifier(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
  }

  @Override
  public String format(String level, boolean linePrefix)
    throws ParseException
  {
    String inset = level + "    ";
    StringBuffer formatted = new StringBuffer();
    if (linePrefix) {
      formatted.append(level);
    }
    formatted.append("{\n");
    formatted.append(this.identifier.format(inset,true) + '\n');
    formatted.append(level + "}");
     
    return formatted.toString();
  }
}
