package seltato;

import java.text.ParseException;

/**
 * Extension parsed like CRL distribution points that reports its own extension id.
 *
 */
 
public class PolicyExtension extends CrlDistributionPoints
{
	public PolicyExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object ext)
				throws ParseException
	{
		super(oid, isCritical, ext);
	} //PolicyExtension
	
	// ************************************************
	@Override
	public ObjectIdentifier getExtnId()
	{
		  return new ObjectIdentifier(ObjectIdentifier.POLICY);
	} //getExtnId

} //class PolicyExtension
