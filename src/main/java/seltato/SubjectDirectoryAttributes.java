/*
 * Turns each attribute of the value, a sequence of type and value pairs, into a "type = value"
 * string at construction and prints those strings between braces.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

public class SubjectDirectoryAttributes extends Extension
{
  Vector entries = new Vector();

  public SubjectDirectoryAttributes(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException
  {
    this.extnId = oid;
    this.critical = critical;
    this.value = value;

    AsnSequence attrDescr = (AsnSequence)value;
    for (int i = 0; i < attrDescr.elementCount(); ++i) {
      AsnSequence attrDescrValue = (AsnSequence)attrDescr.getElement(i);
      ObjectIdentifier type  = (ObjectIdentifier)attrDescrValue.getElement(0);
      // Each attribute needs at least two elements; any extra ones are ignored.
      Asn1Object attrValue = attrDescrValue.getElement(1);
      this.entries.add(type.toString() + " = " + attrValue.toString());
    }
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
    // With level "" and linePrefix true, two entries give "{", each entry indented four spaces on
    // its own line, then "}"; no entries give just the two braces.
    Iterator entryIterator = this.entries.iterator();
    while (entryIterator.hasNext()) {
      String entry = (String)entryIterator.next();
      formatted.append(inset);
      formatted.append(entry + '\n');
    }
    formatted.append(level + "}");
     
    return formatted.toString();
  }
}
