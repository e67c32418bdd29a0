/*
 * Wraps the content time-stamp attribute, whose value set must hold exactly one time-stamp token.
 * The constructor parses that token, and format prints it under the attribute type.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class ContentTimeStamp
extends Asn1Wrapper
{
  private TimeStampToken timeStamp;
  
  public ContentTimeStamp(
    AsnSequence values
  )
    throws ParseException
  {
    super(new ObjectIdentifier(ObjectIdentifier.CONTENT_TIMESTAMP), values);

    // Both an empty set and a set with several tokens are rejected.
    if (values.elementCount() != 1) //should only have one time stamp token
    {
      Logger.logError("contentTimeStampSet = "+values);
      throw new ParseException("ContentTimeStamp attribute shall have only one value.", 0);
    }

    try
    {
      timeStamp = new TimeStampToken((AsnSequence)values.getElement(0));
    }
    catch (IOException ex)
    {
      // The IOException is logged and rethrown as a ParseException, so callers handle only one
      // failure type.
      Logger.logThrowable(ex);
      throw new ParseException("IOExceptioin in ContentTimeStamp attribute: "+ex.getMessage(), 0);
    }
  }
  
  public TimeStampToken getTimeStamp()
  {
    return timeStamp;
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
    buf.append(timeStamp.format(indent2, true)+"\n");
    buf.append(indent+"}");
    return buf.toString();
  }

}
