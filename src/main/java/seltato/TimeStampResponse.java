/*
 * Decodes a time-stamp response status SEQUENCE and keeps the original sequence for all encoding.
 * Element 0 is the status INTEGER, a nested SEQUENCE supplies free-text status strings, and any
 * other later element is treated as a failure bit string handed to PkiFailureInfo. format prints
 * the status text, the strings and the failure block as nested braces.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Vector;

public class TimeStampResponse extends Asn1Object implements Asn1Encodable
{
  private int status;

  /**
   * Holds the raw elements of the status-string SEQUENCE. It is null when none was present, which
   * format uses to skip that block.
   */
  private Vector statusStrings;

  private PkiFailureInfo failureInfo;

  private AsnSequence sequence;

  public TimeStampResponse(AsnSequence sequence) throws ParseException
  {
    this.sequence = sequence;

    status = ((Asn1Integer2) sequence.getElement(0)).getValue().intValue();

    for (int i = 1; i < sequence.elementCount(); i++)
    {
      Asn1Object element = sequence.getElement(i);
      if (element instanceof AsnSequence)
      {
        // A fresh Vector is made for each nested SEQUENCE, so if more than one appears, only the
        // last one's strings remain.
        statusStrings = new Vector();

        AsnSequence strings = (AsnSequence) element;

        for (int i1 = 0; i1 < strings.elementCount(); i1++)
        {
          statusStrings.addElement(strings.getElement(i1));
        }
      }
      else
      {
        // Es ist sicher vom Typ BITSTRING
        failureInfo = new PkiFailureInfo((Asn1BitString) element);
      }
    }
  }

  public TimeStampResponse() throws ParseException
  {
    // Builds an encoding holding only status 0. The status field already defaults to 0 and the
    // other fields stay null, so getStatus, getEncoded and format agree.
    sequence = new AsnSequence(true);
    sequence.addElement(new Asn1Integer2(BigInteger.valueOf(0)));
  }

  public int getStatus()
  {
    return status;
  }

  public String getStatusName()
  {
    switch (status)
    {
    case 0:
      return ("Timestamp granted.");
    case 1:
      return ("Timestamp granted with modifications.");
    case 2:
      return ("Timestamp REJECTED.");
    case 3:
      return ("Timestamp granted with delay.");
    case 4:
      return ("revocation warning");
    case 5:
      return ("revocation notification");
    // Codes outside 0..5 are not rejected at parse time; they only show up here as "unknown".
    default:
      return ("unknown");
    }
  }

  @Override
  public byte[] getEncoded()
  {
    return sequence.getEncoded();
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException
  {
    sequence.encodeTo(out);
  }

  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  @Override
  public long contentLength()
  {
    return sequence.contentLength();
  }

  @Override
  public String format(String tab, boolean bTabFirst) throws ParseException
  {
    String tab1 = tab + "    ";
    String tab2 = tab + "        ";

    StringBuffer sb = new StringBuffer();

    if (bTabFirst)
    {
      sb.append(tab);
    }
    sb.append("{\n");

    sb.append(tab1 + "status = ");
    sb.append(getStatusName() + '\n');

    if (statusStrings != null)
    {
      sb.append(tab1 + "statusString =\n");
      sb.append(tab1 + "{\n");
      for (int i = 0; i < statusStrings.size(); i++)
      {
        sb.append(tab2 + statusStrings.elementAt(i).toString() + '\n');
      }
      sb.append(tab1 + "}\n");
    }

    if (failureInfo != null)
    {
      sb.append(tab1 + "Fehlerbeschreibung =\n");
      sb.append(failureInfo.format(tab1, true) + '\n');
    }
    sb.append(tab);
    sb.append('}');
    return (sb.toString());
  }
}
