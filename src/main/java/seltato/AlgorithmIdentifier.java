package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/***************************************************************************
* Asn1Object that captures the type AlgorithmIdentifier. <br/><br/>
*
* <pre>
*    AlgorithmIdentifier  ::=  SEQUENCE  {
*       algorithm               OBJECT IDENTIFIER,
*       parameters              ANY DEFINED BY algorithm OPTIONAL  }
* </pre>
***************************************************************************/
public class AlgorithmIdentifier
 extends    Asn1Object
 implements Asn1Encodable
{
 /***************************************************************************
 * Fields.
 ***************************************************************************/
 private AsnSequence       sequence;
 private ObjectIdentifier  algorithm;
 private Asn1Object        parameters;

 /**************************************************************************
 * Constructor for an algorithm identifier sequence.
 * @param algorithm   algorithm OID.
 * @param parameters  algorithm parameters, or 'null' if no parameter.
 **************************************************************************/
 public AlgorithmIdentifier (ObjectIdentifier algorithm, Asn1Object parameters)
 {
  sequence       = new AsnSequence (true);
  this.algorithm = algorithm;
  this.parameters = parameters;
  sequence.addElement (this.algorithm);
  if (null != this.parameters)
   sequence.addElement (this.parameters);
 }
 
 /**************************************************************************
 * Constructor for an algorithm identifier sequence.
 * @param asnSequence parsed algorithm identifier.
 * @throws ParseException if element is not an object identifier.
 **************************************************************************/
 public AlgorithmIdentifier (AsnSequence asnSequence)
  throws ParseException
 {
  sequence = asnSequence;
  parse();
 }
 
 /**************************************************************************
 * Parses the sequence's elements.
 * @throws ParseException if element is not an object identifier.
 **************************************************************************/
 public void parse ()
  throws ParseException
 {
  algorithm  = null;
  parameters = null;
  
  // The first element is always the algorithm's object identifier.
  Asn1Object element = sequence.getElement (0);
  if (!(element instanceof ObjectIdentifier))
   throw new ParseException ("Algorithm must be object identifier, not " + element + " in " + sequence, 0);
  algorithm = (ObjectIdentifier) element;
  
  // The second element, if any, holds the parameters.
  if (getElementCount() > 1)
   parameters = sequence.getElement (1);  
 }  

 /**************************************************************************
 * @return the algorithm object identifier.
 **************************************************************************/
 public ObjectIdentifier getAlgorithm ()
 { return algorithm; }
 
 /**************************************************************************
 * @return the parameter, if there is one.
 **************************************************************************/
 public Asn1Object getParameters ()
 { return parameters; }
 
 /**************************************************************************
 * @return raw value element count of sequence
 **************************************************************************/
 public int getElementCount ()
 { return sequence.elementCount(); }

 /**************************************************************************
 * @return raw content bytes.
 **************************************************************************/
 @Override
 public byte[] encode ()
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
 * Formatted representation of the algorithm identifier.
 * @param indentation string to use to indent any new lines,
 * @param indentFirstLine indent the very first line of output.
 * @throws ParseException on problem parsing it.
 **************************************************************************/
 @Override
 public String format (String indentation, boolean indentFirstLine)
  throws ParseException
 {
  final String  sublevelIndentation = indentation + "    ";
  final String  algIndentation      = indentation + "        ";
  StringBuffer  stringBuffer        = new StringBuffer();
  if (indentFirstLine) stringBuffer.append (indentation);

  stringBuffer.append ("{\n");
  stringBuffer.append (sublevelIndentation + "algorithm =\n");
  stringBuffer.append (getAlgorithm().format (algIndentation, true) + '\n');
  if (null != getParameters())
  {
   stringBuffer.append (sublevelIndentation + "parameters =\n");
   stringBuffer.append (getParameters().format (algIndentation, true) + '\n');
  }
  stringBuffer.append (indentation);
  stringBuffer.append ("}");

  return stringBuffer.toString();
 }

}
