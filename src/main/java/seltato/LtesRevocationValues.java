package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class LtesRevocationValues extends Asn1Wrapper
{
	private ArrayList< OcspResponse2 > ocspResponses = new ArrayList< OcspResponse2 >();
	/**
	* Constructs an LTES revocation values object.
	* @param addValue the value of the attribute
	*/
	public LtesRevocationValues( AsnSequence addValue ) throws ParseException
	{
		super( new ObjectIdentifier( ObjectIdentifier.REVOCATION_VALUES ), addValue );
		// The attribute must carry exactly one value. Any other count is logged and aborts
		// construction.
		if ( addValue.elementCount() != 1 )
		{
			Logger.logError( "revocationValuesSet = " + addValue );
			throw new ParseException( "LTES RevocationValues attribute shall have only one value.", 0 );
		}
		AsnSequence ltesRevocationValues = (AsnSequence)addValue.getElement( 0 );
		// read OCSP responses
		for ( int u = 0; u < ltesRevocationValues.elementCount(); u++ )
		{
			Asn1Tagged tagged = (Asn1Tagged)ltesRevocationValues.getElement( u );
			// Only tag 1 OCSP responses are kept. CRLs (0) and other revocation info (2) are
			// skipped, and any other tag aborts the whole attribute.
			switch ( tagged.getTagNo() )
			{
				case 0 : // CRL values
					Logger.logFine( "Ignoring CRL in SignedData LTES RevocationValues." );
					break;
				case 1 : // OCSP values
					    AsnSequence ocspValues = (AsnSequence)tagged.getObject();
                                            OcspResponse2 resp;
                                        for ( int w = 0; w < ocspValues.elementCount(); w++ )
                                        {
                                                // Responses are kept in their encoded order, and one
                                                // that fails to parse aborts construction.
                                                resp = new OcspResponse2( (AsnSequence)ocspValues.getElement( w ), true );
                                                ocspResponses.add( resp );
                                                Logger.logFine( "Found an OCSP response in SignedData LTES RevocationValues." );
                                        }
					break;
				case 2 : // other revocation info
					Logger.logFine( "Ignoring otherRevInfo in SignedData LTES RevocationValues." );
					break;
				default :
					throw new ParseException( "Illegal tag " + tagged.getTagNo() + " found in SignedData LTES RevocationValues.", 0 );
			} // end switch revocationValues
		} // end loop over LtesRevocationValues
	}

	public List< OcspResponse2 > getOcspResponses()
	{
		// The internal list itself is returned, so changes made by callers affect this object.
		return ocspResponses;
	}

	/**
	* Gets a human-readable description of the attribute value.
	* @param indent the indentation of the lines contained in the description
	* @param newlineAtStart whether the first line of the attribute value data shall be preceded by the indentation
	*/
	@Override
	public String format( String indent, boolean newlineAtStart ) throws ParseException
	{
		StringBuffer s = new StringBuffer();
		String nextIndent = indent + "    ";

		if ( newlineAtStart )
			s.append( indent );
		// Only OCSP responses are listed, because skipped CRL and other entries are not stored.
		s.append( "{\n" );
		s.append( nextIndent + "LTES OCSP responses\n" );
		for( OcspResponse2 ocspResp : ocspResponses )
		{
			s.append( ocspResp.format( nextIndent, true ) );
			s.append( "\n" );
		}
		s.append( indent + "}" );
		return s.toString();
	}
}
