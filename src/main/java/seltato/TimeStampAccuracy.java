/*
 * Reads an accuracy SEQUENCE into seconds, milliseconds and microseconds, and keeps the sequence
 * itself for all encoding calls. An untagged INTEGER gives the seconds, and context tags 0 and 1
 * give the two sub-second parts. Parts that are absent stay 0, so {INTEGER 2, [1] 40} yields 2
 * seconds, 0 milliseconds and 40 microseconds.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class TimeStampAccuracy extends Asn1Object implements Asn1Encodable
{
  private int seconds, milliseconds, microseconds;

  private AsnSequence sequence;

  public TimeStampAccuracy(AsnSequence sequence) throws ParseException
  {
    this.sequence = sequence;
    for (int i = 0; i < sequence.elementCount(); i++)
    {
      Asn1Object element = sequence.getElement(i);
      if (element instanceof Asn1Tagged)
      {
        // implicitly tagged INTEGER
        Asn1Integer2 value = (Asn1Integer2) ((Asn1Tagged) element)
          .getObject(2);

        // The value is read under universal tag 2, INTEGER, whatever its context tag, and the
        // context tag number then decides which part it fills.
        switch (((Asn1Tagged) element).getTagNo())
        {
        case 0:
          milliseconds = value.getValue().intValue();
          // Both sub-second parts must lie in 0..999, so 1000 milliseconds is rejected here rather
          // than carried into seconds; the error offset is always 0.
          if (milliseconds < 0 || milliseconds > 999)
          {
            throw new ParseException(
              "Accuracy: milli seconds out of range [1..999]", 0);
          }
          break;
        case 1:
          microseconds = value.getValue().intValue();
          if (microseconds < 0 || microseconds > 999)
          {
            throw new ParseException(
              "Accuracy: micro seconds out of range [1..999]", 0);
          }
          break;
        default:
          // Tags other than 0 and 1 are skipped without error.
          break;
        }
      }
      else
      {
        // Every untagged element is taken as the seconds INTEGER, so a second untagged element
        // would overwrite the first.
        seconds = ((Asn1Integer2) element).getValue().intValue();
      }
    }
  }

  public int getSeconds()
  {
    return seconds;
  }

  public int getMilliseconds()
  {
    return milliseconds;
  }

  public int getMicroseconds()
  {
    return microseconds;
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
    sb.append(tab1 + "seconds = " + getSeconds() + '\n');
    sb.append(tab1 + "milli seconds = " + getMilliseconds() + '\n');
    sb.append(tab1 + "micro seconds = " + getMicroseconds() + '\n');
    sb.append(tab + '}');
    return (sb.toString());
  }
}
