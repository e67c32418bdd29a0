package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/***************************************************************************
* Asn1Object that captures a sequence of algorithm identifiers. <br/><br/>
*
* <pre>
*    SEQUENCE OF AlgorithmIdentifier
* </pre>
***************************************************************************/
public class AlgorithmIdentifierSequence
 extends    Asn1Object
 implements Asn1Encodable
{
 /***************************************************************************
 * Fields.
 ***************************************************************************/
 private AsnSequence sequence;

 /**************************************************************************
 * Constructor for an empty algorithm identifier sequence.
 **************************************************************************/
 public AlgorithmIdentifierSequence()
 { sequence = new AsnSequence (false); }

 /**************************************************************************
 * Constructor for an algorithm identifier sequence.
 * @param asnSequence parsed sequence; nested sequences are replaced by
 *                    algorithm identifiers.
 * @throws ParseException if an element is not a valid algorithm identifier.
 **************************************************************************/
 public AlgorithmIdentifierSequence (AsnSequence asnSequence)
  throws ParseException
 {
  sequence = asnSequence;
  for (int i = 0; i < sequence.elementCount(); i++)
  {
   final Asn1Object element = sequence.getElement (i);
   if (element instanceof AsnSequence)
    sequence.setElement (new AlgorithmIdentifier ((AsnSequence) element), i);
  }
 }

 /**************************************************************************
 * Adds an algorithm identifier to the sequence.
 **************************************************************************/
 public void addAlgorithm (AlgorithmIdentifier algorithmIdentifier)
  throws ParseException
 { sequence.addElement (algorithmIdentifier); }

 /**************************************************************************
 * @return the 'index'th algorithm identifier.
 **************************************************************************/
 public AlgorithmIdentifier getAlgorithm (int index)
  throws ParseException
 { return (AlgorithmIdentifier) sequence.getElement(index); }

 /**************************************************************************
 * @return the number of algorithm identifiers.
 **************************************************************************/
 public int getAlgorithmCount ()
  throws ParseException
 { return sequence.elementCount(); }

 /**************************************************************************
 * @return raw content bytes.
 * @throws IOException is thrown on problem encoding the element.
 **************************************************************************/
 @Override
 public byte[] encode ()
  throws IOException
 { return sequence.encode(); }

 /**************************************************************************
 * Writes the content to an output stream.
 * @param outputStream destination.
 * @throws IOException is thrown on problem encoding the element.
 **************************************************************************/
 @Override
 public void encodeTo (OutputStream outputStream)
  throws IOException
 { sequence.encodeTo (outputStream); }
 
 /**************************************************************************
 * Returns the length of the content.
 **************************************************************************/
 @Override
 public long contentLength ()
 { return sequence.contentLength(); }
 
 /**************************************************************************
 * Returns the length of the total, encoded element.
 **************************************************************************/
 @Override
 public long getEncodedLength()
 { return sequence.getEncodedLength(); }

 /**************************************************************************
 * Formatted representation of the sequence.
 * @param indentation string to use to indent any new lines,
 * @param indentFirstLine indent the very first line of output.
 * @throws ParseException on problem parsing it.
 **************************************************************************/
 @Override
 public String format (String indentation, boolean indentFirstLine)
  throws ParseException
 {
  final String  sublevelIndentation = indentation + "    ";
  StringBuffer  stringBuffer        = new StringBuffer();
  if (indentFirstLine) stringBuffer.append (indentation);

  stringBuffer.append ("{\n");

  for (int i = 0; i < getAlgorithmCount(); i++)
   stringBuffer.append (getAlgorithm (i).format (sublevelIndentation, true) + '\n');

  stringBuffer.append (indentation + "}");

  return stringBuffer.toString();
 }

}
