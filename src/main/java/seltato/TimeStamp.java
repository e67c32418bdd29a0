/*
 * Reads seconds, microseconds and an optional sign from a sequence of integers, keeps the sequence
 * for encoding and prints the numbers in decimal.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class TimeStamp extends Asn1Object implements Asn1Encodable
{
  /**
   * Encoding and both lengths are delegated to this sequence, so output matches the parsed input
   * rather than the fields.
   */
  private AsnSequence sequence;
  private BigInteger seconds;
  private BigInteger microseconds;
  private BigInteger sign;

  public TimeStamp(AsnSequence seq) throws ParseException
  {
    this.sequence = seq;
    this.seconds = ((Asn1Integer2)seq.getElement(0)).getValue();
    this.microseconds = ((Asn1Integer2)seq.getElement(1)).getValue();
    // With only two elements sign stays null and format leaves its line out.
    if(seq.elementCount() > 2)
      {
	this.sign = ((Asn1Integer2)seq.getElement(2)).getValue();
      }
  }
  
  @Override
  public void encodeTo(OutputStream encoded)
          throws IOException {
    sequence.encodeTo(encoded);
  }

  @Override
  public long getEncodedLength() {
    return sequence.getEncodedLength();
  }

  @Override
  public long contentLength() {
    return sequence.contentLength();
  }

  @Override
  public String format(String level, boolean linePrefix) throws ParseException
  {
    String inset = level+"    ";
    StringBuffer formated = new StringBuffer();
    if (linePrefix){
      formated.append(level);
    }
    formated.append("{\n");
    // For seconds 5 and microseconds 20 at level "", the body reads "    seconds = 5" then "
    // microseconds = 20".
    formated.append(inset+"seconds = " + seconds.toString(10) + '\n');
    formated.append(inset+"microseconds = " + microseconds.toString(10) + '\n');
    if(null != this.sign)
      {
	formated.append(inset+"sign = " + sign.toString(10) + '\n');
      }
    formated.append(level+"}");
    return formated.toString();
  }
}
