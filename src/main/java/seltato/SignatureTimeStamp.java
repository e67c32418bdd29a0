package seltato;

import java.io.IOException;
import java.text.ParseException;

public class SignatureTimeStamp extends Asn1Wrapper
{
	private TimeStampToken timeStamp;
	/**
	* Constructs a signature time stamp attribute object.
	* @param attributeValues the value of the attribute
	*/
	public SignatureTimeStamp( AsnSequence attributeValues ) throws ParseException
	{
		super( new ObjectIdentifier( ObjectIdentifier.SIGNATURE_TIME_STAMP ), attributeValues );
		if ( 1 != attributeValues.elementCount() )
		{
			Logger.logError( "signatureTimeStampSet = " + attributeValues );
			throw new ParseException( "SignatureTimeStamp attribute shall have only one value.", 0);
		}
		try
		{
			timeStamp = new TimeStampToken( (AsnSequence)attributeValues.getElement( 0 ) );
		}
		catch ( IOException ex )
		{
			Logger.logThrowable( ex );
			throw new ParseException( "IOException in SignatureTimeStamp attribute: " + ex.getMessage(), 0 );
		}
	}

	public TimeStampToken getTimeStamp()
	{
		return timeStamp;
	}
	
	/**
	* Gets a human-readable description of the attribute value.
	* @param indent the indentation of the lines contained in the description
	* @param newlineAtStart whether the first line of the attribute value data shall be preceded by the indentation
	*/
	@Override
	public String format( String indent, boolean newlineAtStart ) throws ParseException
	{
		String nextIndent = indent + "    ";
		StringBuffer s = new StringBuffer();
		if ( newlineAtStart )
			s.append( indent );
		s.append( "{\n" );
		s.append( getAttrType().format( nextIndent, true ) + '\n' );
		s.append( timeStamp.format( nextIndent, true ) + "\n" );
		s.append( indent + "}" );
		return s.toString();

	}
}
