/*
 * Turns an encoded extension sequence into a typed object and back again. parseExtension reads the
 * identifier, the optional criticality flag and the octet string, decodes the octet contents and
 * passes the result to createExtension, which picks a subclass by identifier. A non-critical
 * extension that fails to decode or build falls back to GenericExtension, while a critical one
 * raises ParseException. For encoding, every encoding method rebuilds the sequence through
 * buildSequence from the shared fields extnId, critical, hasDerTag and either value or
 * encodedValue.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Subclass constructors set extnId, critical and value; hasDerTag is private here and is assigned
 * only by createExtension after construction.
 */
public abstract class Extension extends Asn1Object implements Asn1Encodable
{
	/**
	 * Used both to choose the subclass and as the first element when encoding again.
	 */
	protected ObjectIdentifier extnId;
	/**
	 * Written out only when true or when hasDerTag is set.
	 */
	protected boolean critical;
	/**
	 * Decoded value; when it is non-null, buildSequence encodes it in preference to encodedValue.
	 */
	protected Asn1Object value;
	/**
	 * Raw octet string contents, used for encoding only when value is null.
	 */
	protected byte[] encodedValue;
	protected final boolean defaultFlag = false;
	/**
	 * True when the parsed sequence carried an explicit FALSE criticality flag, so buildSequence
	 * writes that flag back instead of leaving it out.
	 */
	private boolean hasDerTag;

	protected Extension()
	{
	}

	/**
	 * Parses an encoded extension sequence (extension id, optional
	 * criticality flag, octet string value) into an extension object.
	 *
	 * @param extension an encoded X.509 v3 extension
	 * @exception IOException on encoding parse problems
	 * @exception ParseException on encoding parse problems
	 */

	public static Extension parseExtension(AsnSequence extension)
				throws IOException, ParseException
	{
		// These casts lie outside the try blocks, so a sequence of the wrong shape throws
		// ClassCastException to the caller whatever its criticality.
		ObjectIdentifier oid = (ObjectIdentifier)extension.getElement(0);
		Asn1Object v = extension.getElement(1);
		boolean isCritical	= false;
		boolean hasDerTag = false;
		Extension ext		= null;
		AsnOctetString value	= null;

		// The second element is a Boolean only when criticality was encoded; otherwise it is
		// already the octet string and the extension counts as non-critical. For example, (oid,
		// TRUE, octets) gives isCritical true and reads element 2, while (oid, octets) reads
		// element 1.
		if (v instanceof Asn1Boolean)
		{
			isCritical = ((Asn1Boolean)v).getValue();
			value = (AsnOctetString)extension.getElement(2);
			// an explicitly encoded FALSE is kept when the extension is encoded again
			if (!isCritical)
				hasDerTag = true;
		}
		else
			value = (AsnOctetString)v;
		// The octet string contents are themselves a DER encoding of the extension value, which is
		// decoded next.
		byte[] ext1EncodedValue = value.getContent();
		ByteArrayInputStream bis = new ByteArrayInputStream(ext1EncodedValue);
		Asn1Object obj;
		try
		{
			obj = DerCodec.readObject(bis);
		}
		catch (ParseException e2)
		{
			// A non-critical value that is not valid DER is kept as its raw bytes with a null
			// decoded value, and createExtension is never reached.
			if (!isCritical)
			{
				// Instantiate non-critical cert extension with not DER encoded value
				// as a generic extension containing the DER encoded extension value
				Logger.logFine("Unhandled uncritical certificate extension with non-DER " +
						"value: " + oid.toString() + " value= " + Asn1Dump.toHexString(ext1EncodedValue));
				return new GenericExtension(oid, isCritical, null, ext1EncodedValue);
			}
			else
				// Critical cert extension with invalid encoded extension value
				// should get thrown to caller
				throw new ParseException("Could not decode the value " + Asn1Dump.toHexString(ext1EncodedValue) +
						" of the cert extension " + oid.toString() + ": " + e2.getMessage(), 0);
		}
		try
		{
			// Catching Exception also covers runtime failures. Examples are a ClassCastException
			// when a subclass constructor meets an unexpected value type, and the ParseException
			// thrown for a service locator.
			ext = Extension.createExtension(obj, oid, isCritical, hasDerTag);
		}
		catch (Exception e)
		{
			// Here the value was valid DER, so the generic fallback keeps the decoded object
			// instead of the bytes.
			if (!isCritical)
			{
				// Uncritical cert extension with valid encoded extension value
				// should be instantiated as a generic extension
				Logger.logFine("Could not decode the value " + Asn1Dump.toHexString(ext1EncodedValue) +
						" of the uncritical certificate extension " + oid.toString() + ": " +
						e.getMessage());
				return new GenericExtension(oid, isCritical, obj, (byte[])null);
			}
			else
				// Critical cert extension should get thrown to caller
				throw new ParseException("Could not decode the value " + Asn1Dump.toHexString(ext1EncodedValue) +
						" of the critical certificate extension " + oid.toString() + ": " + e.getMessage(), 0);
		}
		return ext;
	}

/**
 * Each branch tests oid.matches against one constant in turn, and the first branch that returns
 * true picks the class, so order decides the result if more than one constant matches. Several
 * constants share a class: ASCII_VALUE and ASCII_VALUE_2 both give AsciiCertExtension,
 * MONETARY_AMOUNT and QC_MONETARY_AMOUNT give MonetaryAmount, and the three GENERIC_VALUE
 * constants give GenericExtension.
 */
public static Extension createExtension(Asn1Object v, ObjectIdentifier oid,
					boolean isCritical, boolean hasDerTag) throws IOException, ParseException
	{
		Extension ext = null;

		if (oid.matches(ObjectIdentifier.BOOLEAN_ATTRIBUTE)
			|| oid.matches(ObjectIdentifier.BOOLEAN_ATTRIBUTE_2))
		{
			ext = new BooleanAttribute(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES_2))
		{
			ext = new SubjectDirectoryAttributes2(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.KEY_USAGE))
		{
			ext = new KeyUsageExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.POLICY))
		{
			ext = new PolicyExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.EXT_KEY_USAGE))
		{
			// new ExtKeyUsage saves only flags for encoding
			ext = new ExtKeyUsage(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD))
		{
			ext = new PrivateKeyUsagePeriodExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.SUBJECT_NAME_ATTRIBUTES))
		{
			ext = new SubjectNameAttributes(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ACME_IDENTIFIER))
		{
			ext = new AcmeIdentifierExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CERTIFICATE_POLICIES))
		{
			ext = new CertificatePoliciesExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.DATE_VALUE))
		{
			ext = new DateValue(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.PROCURATION))
		{
			ext = new Procuration(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.MONETARY_AMOUNT))
		{
			ext = new MonetaryAmount(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.AGE_DECLARATION))
		{
			ext = new AgeDeclaration(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ADMISSION))
		{
			ext = new AdmissionSyntax(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ASCII_VALUE))
		{
			ext = new AsciiCertExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.TEXT_VALUE))
		{
			ext = new TextValue(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ISIS_REQ_CERT))
		{
			ext = new RequestedCertificate(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.PRIMITIVE_VALUE))
		{
			ext = new PrimitiveValue(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CERTIFICATE_HASH))
		{
			ext = new CertificateHash(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ASCII_VALUE_2))
		{
			ext = new AsciiCertExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.RESTRICTION))
		{
			ext = new RestrictionExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.RESTRICTION_2))
		{
			ext = new RestrictionExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.BASIC_CONSTRAINTS))
		{
			ext = new BasicConstraints(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.POLICY_MAPPINGS))
		{
			ext = new PolicyMappings(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES))
		{
			ext = new SubjectDirectoryAttributes(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER_EXTENSION))
		{
			ext = new AuthorityKeyIdentifierExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.KEY_IDENTIFIER))
		{
			ext = new KeyIdentifierExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.AUTHORITY_INFO_ACCESS))
		{
			ext = new AuthorityInfoAccess(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.AUTHORITY_INFO_ACCESS_2))
		{
			ext = new AuthorityInfoAccess(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.POLICY_CONSTRAINTS))
		{
			ext = new PolicyConstraintsExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.NETSCAPE_CERT_TYPE))
		{
			ext = new NetscapeCertTypeExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ORGANIZATION_POLICY_QUALIFIER))
		{
			ext = new OrganizationPolicyQualifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.TEXT_POLICY_QUALIFIER))
		{
			ext = new TextPolicyQualifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.RAW_ATTRIBUTE))
		{
			ext = new RawAttribute(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CONTACT_POLICY_QUALIFIER))
		{
			ext = new ContactPolicyQualifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.RAW_ATTRIBUTE_V2))
		{
			ext = new RawAttributeV2(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.NOTICE_POLICY_QUALIFIER))
		{
			ext = new NoticePolicyQualifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.URI_POLICY_QUALIFIER))
		{
			ext = new UriPolicyQualifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.DEFAULT_STATEMENT))
		{
			ext = new DefaultStatement(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.QC_STATEMENTS))
		{
			ext = new QcStatements(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CRL_DISTRIBUTION_POINTS))
		{
			ext = new CrlDistributionPoints(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.EMPTY_STATEMENT))
		{
			ext = new EmptyStatement(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.QC_TYPE_STATEMENT))
		{
			ext = new QcTypeStatement(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.QC_MONETARY_AMOUNT))
		{
			ext = new MonetaryAmount(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.DELEGATING_VALUE))
		{
			ext = new DelegatingCertExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CRL_NUMBER))
		{
			 ext = new CrlNumber(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.REASON_CODE))
		{
			ext = new ReasonCode(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CRL_ISSUING_DIST_POINT))
		{
			ext = new CrlIssuingDistPoint(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CRL_CERT_ISSUER))
		{
			ext = new CrlCertIssuer(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER))
		{
			ext = new AuthorityKeyIdentifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.EXTENSION_VALUE))
		{
			ext = new ExtensionValue(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.STRING_VALUE))
		{
			ext = new StringCertExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.CERT_KEY_INDEX))
		{
			ext = new CertKeyIndexExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.GENERIC_VALUE_1))
		{
			ext = new GenericExtension(oid, isCritical, v, (byte[])null);
		}
		else if (oid.matches(ObjectIdentifier.GENERIC_VALUE_2))
		{
			ext = new GenericExtension(oid, isCritical, v, (byte[])null);
		}
		else if (oid.matches(ObjectIdentifier.GENERIC_VALUE_3))
		{
			ext = new GenericExtension(oid, isCritical, v, (byte[])null);
		}
		else if (oid.matches(ObjectIdentifier.NTP_TIMESTAMP_INFO))
		{
			ext = new NtpTimestampInfo(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.TIMING_POLICY))
		{
			ext = new TimingPolicy(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.VALUE_WRAPPER))
		{
			ext = new ValueWrapper(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.PKIX_OCSP_RESPONSE))
		{
			ext = new ExtensionList(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.EMPTY_VALUE_WRAPPER))
		{
			ext = new EmptyValueWrapper(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.RETRIEVE_IF_ALLOWED))
		{
			ext = new RetrieveIfAllowed(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.OCSP_ARCHIVE_CUTOFF))
		{
			ext = new Asn1GeneralizedTime(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.OCSP_SERVICE_LOCATOR))
		{
			// The service locator identifier always fails here; called from parseExtension, a
			// non-critical one still becomes a GenericExtension through its catch, while a
			// critical one fails there too.
			throw new ParseException("Will not obey service locator OCSP request extension " +
						v, 0);
		}
		else if (oid.matches(ObjectIdentifier.ENTRUST_VERSION))
		{
			ext = new EntrustVersionExtension(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.VALIDITY_MODEL))
		{
			ext = new ValidityModel(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.ROLE_SYNTAX))
		{
			ext = new RoleSyntax(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.EMPTY_POLICY_QUALIFIER))
		{
			ext = new EmptyPolicyQualifier(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.REVOCATION_PASSWORD))
		{
			ext = new RevocationPassword(oid, isCritical, v);
		}
		else if (oid.matches(ObjectIdentifier.AUTHORITY_REVOCATION_PASSWORD))
		{
			ext = new AuthorityRevocationPassword(oid, isCritical, v);
		}
		else if (isCritical)
		{
			// An identifier that matches no constant fails when critical, with the value's DER
			// encoding in hex in the message.
			throw new ParseException("Found unknown critical extension, OID=" + oid.toString() +
						", DER coded value=" + Asn1Dump.toHexString(v.getEncoded()), 0);
		}
		else
		{
			// A non-critical unknown identifier is logged and kept as a GenericExtension holding
			// the decoded value.
			Logger.logFiner("Unhandled uncritical certificate extension: " + oid.toString() +
						" value= " + Asn1Dump.toHexString(v.getEncoded()));
			ext = new GenericExtension(oid, isCritical, v, (byte[])null);
		}
		// Set after construction so that every branch that builds an object, including the generic
		// fallback, carries the flag into buildSequence.
		ext.hasDerTag = hasDerTag;
		return ext;
	}

	public ObjectIdentifier getExtnId()
	{
		return extnId;
	}

	/*
	 * DER encode this extension.
	 */
	@Override
	public void encodeTo(OutputStream out) throws IOException
	{
			 // The sequence is rebuilt on each call, so current field values are what get written,
			 // and an unset value throws IllegalStateException from here.
			 buildSequence().encodeTo(out);
	} //encode

	// getEncodedLength() *************************
	@Override
	public long getEncodedLength()
	{
		 // Any failure, such as the IllegalStateException for an unset value, is printed to
		 // standard output and reported as length 0 instead of being thrown.
		 long derLen = 0;
		 try
		 {
			derLen = buildSequence().getEncodedLength();
		 }
		 catch (Exception e)
		 {
		 		System.out.println("certExt derLen " + e.toString());
		 }
		 return derLen;
	} //getEncodedLength

	// getEncoded() *************************
	@Override
	public byte[] getEncoded()
	{
		 // Unlike the length methods, this lets an IllegalStateException from buildSequence reach
		 // the caller.
		 return buildSequence().getEncoded();
	} //getEncoded

	// contentLength() *************************
	@Override
	public long contentLength()
	{
		  long valDerLen = 0;
		  try
		  {
				// Handles failure as getEncodedLength does: a message is printed and 0 is
				// returned.
				valDerLen = buildSequence().contentLength();
		  }
		  catch(Exception e)
		  {
		   		System.out.println("certExt valDerLen " + e.toString());
		  }
		  return valDerLen;
	} //getValueLength

	/**
	 * Builds a new identifier, optional Boolean and octet string sequence on every call; nothing
	 * is cached between calls.
	 */
	private final AsnSequence buildSequence()
	{
		  AsnSequence seq = new AsnSequence(true);
		  seq.addElement(extnId);
		  // DER leaves out a FALSE default, so the Boolean appears only for critical extensions or
		  // when the input had an explicit FALSE. For example, critical false with hasDerTag false
		  // gives just two elements.
		  if (critical || hasDerTag)
		  		seq.addElement(new Asn1Boolean(critical));
		  // The decoded value is encoded again instead of reusing the original bytes, so value
		  // wins whenever both it and encodedValue are set.
		  if (value != null)
				seq.addElement(new AsnOctetString(value.getEncoded()));
		  else if (encodedValue != null)
				seq.addElement(new AsnOctetString(encodedValue));
		  else
				throw new IllegalStateException("No value is set for the cert extension " +
				 		extnId.toString());
		  return seq;
	} //buildSequence

} //Extension // *********************************
