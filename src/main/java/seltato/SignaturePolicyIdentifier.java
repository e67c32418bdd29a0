package seltato;

import java.io.IOException;
import java.text.ParseException;

public class SignaturePolicyIdentifier extends Asn1Wrapper
{
	/** Policy Id */
	private ObjectIdentifier policyId;
	/** Hash algorithm used for hashing */
	private AlgorithmIdentifier hashAlgorithm;
	/** Hash value */
	private byte[] hashValue;
	/** Optional qualifiers */
	private AsnSequence qualifiers;

	/**
	* Constructs a signature policy identifier attribute object.
	* @param attributeValues the value of the attribute
	*/
	public SignaturePolicyIdentifier( AsnSequence attributeValues ) throws ParseException
	{
		super( new ObjectIdentifier( ObjectIdentifier.SIGNATURE_POLICY_IDENTIFIER ), attributeValues );
		if ( 1 != attributeValues.elementCount() )
		{
			Logger.logError( "signaturePolicyIdentifierSet = " + attributeValues );
			throw new ParseException( "SignaturePolicyIdentifier attribute shall have only one value.", 0);
		}
		Asn1Object sigPolicyChoice = attributeValues.getElement( 0 );
		if ( sigPolicyChoice instanceof Asn1Null )
		{
			Logger.logWarning( "Found a signaturePolicyImplied choice. It shall not be used according to ETSI EN 319 122-1 V1.1.0." );
		}
		else
		{
			AsnSequence sigPolicy = (AsnSequence) sigPolicyChoice;
			policyId = (ObjectIdentifier)sigPolicy.getElement( 0 );
			AsnSequence hashSequence = (AsnSequence)sigPolicy.getElement( 1 );
			hashAlgorithm = new AlgorithmIdentifier( (AsnSequence)hashSequence.getElement( 0 ) );
			try
			{
				hashValue = ( (AsnOctetString)hashSequence.getElement( 1 ) ).getContent();
			}
			catch ( IOException ex )
			{
				throw new ParseException( "IOException in sigPolicyHash: " + ex.getMessage(), 0 );
			}
			
			if ( sigPolicy.elementCount() > 2 )
			{
				qualifiers = (AsnSequence)sigPolicy.getElement( 2 );
			}
		}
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
		if ( null != policyId )
			s.append( nextIndent + "Signature policy ID = " + policyId + '\n' );
		if ( null != hashAlgorithm )
			s.append( nextIndent + "hashAlgorithm = " + hashAlgorithm.format( nextIndent, false ) + '\n' );
		if ( null != hashValue )
			s.append( nextIndent + "hashValue = " + Hex.encode( hashValue ) + '\n' );
		if ( null != qualifiers )
			s.append( nextIndent + "sigPolicyQualifiers = " + qualifiers.format( nextIndent, false ) + '\n' );
		s.append( indent + "}" );
		return s.toString();
	
	}

}
