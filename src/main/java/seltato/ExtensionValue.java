/*
 * Casts the extension value to Asn1Integer2 at construction, so a non-integer value fails there,
 * and formats by delegating to it.
 */
package seltato;

public class ExtensionValue extends Extension
{
  private Asn1Integer2 number;

  public ExtensionValue(ObjectIdentifier oid, boolean critical, Asn1Object value)
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;
    this.number = (Asn1Integer2)value;
  }
  
  @Override
  public String format(String indent, boolean indentFirst)
  {
    return this.number.format(indent, indentFirst);
  }
}
