package seltato;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
 * Validates certificate chains against a certificate store.
 */
public class CertChainValidator
{

	/**
	* Constructor for Certificate Chain Validation Object.
	* @param certStore container of the intermediary and root certificates
	*/
	public CertChainValidator( CertChainResult certStore )
	{
		// The store is kept by reference, so add() changes the same store any other holder sees.
		this.certStore = certStore;
	}
	
	/** Stores intermediary and root certificates. */
	private CertChainResult certStore;
	/** Time when this CertChainValidator object was created. */
	private long creationTime = System.currentTimeMillis();

	/**
	* Adds an array of certificates to the certificate store.
	* @param certs the List of certificates
	*/
	public void add( X509CertImpl[] certs )
	{
		certStore.addCaCerts( certs );
	}

	/**
	* Returns the certificate store of the current instance.
	*/
	public CertChainResult getCertStore()
	{
		return certStore;
	}

	/**
	* Finds possible issuer certificates in the certificate store by the issuer name
	* and the values of the authority key identifier extension, if given.
	* @param issuer the issuer name of the certificate
	* @param authKeyExt the authority key identifier extension of the certificate or null
	* @return the found certificates without duplicates
	*/
	public X509CertImpl[] findCertificates( X500Name issuer, AuthorityKeyIdentifierExtension authKeyExt ) throws IOException
	{
		byte[] authorityKeyIdentifier = null;
		X500Name authIssuer = null;
		BigInteger authSN = null;

		if ( null != authKeyExt )
		{
			authorityKeyIdentifier = authKeyExt.getKeyIdentifier();
			authIssuer = authKeyExt.getAuthorityCertIssuer();
			authSN = authKeyExt.getAuthorityCertSerialNumber();
		}

		X509CertImpl[] authorityCerts = null;
		if ( null != authIssuer && null != authSN )
		{
			// BigInteger.toByteArray gives the minimal two's-complement form, so serial 255
			// becomes the two bytes 0x00 0xFF. The stored keys must use the same encoding.
			IssuerKey authIssuerKey = new IssuerKey( authIssuer, authSN.toByteArray() );
			authorityCerts = certStore.getCaCerts( authIssuerKey );
		}
		X509CertImpl[] keyIdentifierCerts = null;
		if ( null != authorityKeyIdentifier )
		{
			IssuerKey keyIdIssuerKey = new IssuerKey( issuer, authorityKeyIdentifier );
			keyIdentifierCerts = certStore.getCaCerts( keyIdIssuerKey );

		}
		// A null identifier keys the lookup on the issuer name only.
		IssuerKey issuerKeyWithoutIdentifier = new IssuerKey( issuer, null );		
		X509CertImpl[] issuerOnlyCerts = certStore.getCaCerts( issuerKeyWithoutIdentifier );
		// The set removes candidates found by more than one lookup, based on X509CertImpl equals
		// and hashCode. It keeps no order, so candidate order is not defined.
		HashSet certSet = new HashSet();
		if ( null != authorityCerts )
		{
			certSet.addAll( Arrays.asList( authorityCerts ) );
		}
		if ( null != keyIdentifierCerts )
		{
			certSet.addAll( Arrays.asList( keyIdentifierCerts ) );
		}
		if ( null != issuerOnlyCerts )
		{
			certSet.addAll( Arrays.asList( issuerOnlyCerts ) );
		}
		X509CertImpl[] ret = new X509CertImpl[ certSet.size() ];
		// the raw set returns an Object array type, thus the cast is necessary.
		return (X509CertImpl[])certSet.toArray( ret );
	}

	/**
	* Validates a certificate chain in the certificate store and collects the errors
	* as readable Strings in the 'messages' vector.
	* @param cert the Certificate object for which the chain shall be created
	* @param testDate the Date object for the time validation to check against. Null can be passed to perform no checking.
	* @param messages detail messages from the performed checks
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param skipBlocked true to skip the check whether the certificate is blocked
	* @param skipLimited true to skip the check whether the certificate is limited
	* @param requireQualified whether only qualified certificates are accepted
	* @return   1 if the chain has been completed
	*           0 if no issuer certificate has been found
	*          -1 if the validation failed
	*/
	public int validateChain( Certificate2 cert, Date testDate, Vector<String> messages, Vector<String> certDescriptions, boolean skipBlocked, boolean skipLimited, boolean requireQualified )
	{
		return validateChain( cert, testDate, messages, certDescriptions, null, null, skipBlocked, skipLimited, requireQualified );
	}

	/**
	* Validates a certificate chain in the certificate store and collects the errors
	* as readable Strings in the 'messages' vector.
	* @param cert the Certificate object for which the chain shall be created
	* @param testDate the Date object for the time validation to check against. Null can be passed to perform no checking.
	* @param messages detail messages from the performed checks
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param certs the certificates for which messages exist; pass null if not needed
	* @param values list of values concerning the certificates and the validation process. Pass null if not needed.
	* @param skipBlocked true to skip the check whether the certificate is blocked
	* @param skipLimited true to skip the check whether the certificate is limited
	* @param requireQualified whether only qualified certificates are accepted
	* @return   1 if the chain has been completed
	*           0 if no issuer certificate has been found
	*          -1 if the validation failed
	*/
	public int validateChain( Certificate2 cert, Date testDate, Vector<String> messages, Vector<String> certDescriptions, Vector<Certificate2> certs, Vector<TypedValue> values, boolean skipBlocked, boolean skipLimited, boolean requireQualified )
	{
		return validateChain( cert, testDate, messages, certDescriptions, certs, values,
														skipBlocked, skipLimited, requireQualified, null );
	}

	/**
	* Validates a certificate chain in the certificate store and collects the errors
	* as readable Strings in the 'messages' vector.
	* @param cert the Certificate object for which the chain shall be created
	* @param testDate the Date object for the time validation to check against. Null can be passed to perform no checking.
	* @param messages detail messages from the performed checks
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param certs the certificates for which messages exist; pass null if not needed
	* @param values list of values concerning the certificates and the validation process. Pass null if not needed.
	* @param skipBlocked true to skip the check whether the certificate is blocked
	* @param skipLimited true to skip the check whether the certificate is limited
	* @param requireQualified whether only qualified certificates are accepted
	* @param qualified whether the end entity certificate is already known to be qualified; if true, the qualification check is skipped. May be null.
	*
	* @return   1 if the chain has been completed
	*           0 if no issuer certificate has been found
	*          -1 if the validation failed
	*/
	public int validateChain( Certificate2 cert, Date testDate, Vector<String> messages, Vector<String> certDescriptions, Vector<Certificate2> certs, Vector<TypedValue> values, boolean skipBlocked, boolean skipLimited, boolean requireQualified, Boolean qualified )
	{
		String logLine = "";
		// messages and certDescriptions must not be null, because several paths add to them
		// without a check. certs and values may be null.
		String certTitle = describeCertificate( cert, values );
		// check the validity period of the certificate itself
		if ( testDate != null )
		{
			Date notBefore;
			Date notAfter ;
			try
			{
				notBefore = cert.getNotBefore();
				// The end date is the earlier of notAfter and the revocation date, so a revoked
				// certificate fails for dates after its revocation.
				notAfter  = getTrustEndDate( cert );
			}
			catch( ParseException e )
			{
				messages.add( e.getMessage() );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				return -1;
			}
			if( null != values )
			{
				values.add( new TypedValue( 1, notBefore ) );
				values.add( new TypedValue( 2, notAfter ) );
				values.add( new TypedValue( 3, testDate ) );
			}
			// Both bounds are inclusive: a test date equal to notBefore or to the trust end date
			// passes.
			if ( testDate.after( notAfter ) || testDate.before( notBefore ) )
			{
				logLine = Messages.getMessage( 90000100,
				                           new String[] { certTitle, ""+notBefore, ""+notAfter, ""+testDate } );
				messages.add( logLine );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				if( null != values )
					values.add( new TypedValue( 6000 ) );
				return -1;
			}
			else
				if( null != values )
					values.add( new TypedValue( 5 ) );
		}
		// Walk up in the certificate chain, verifying every step
		Certificate2 cert2 = cert;
		// The walk continues past a trust anchor to reach a self-signed root. If no issuer is
		// found later on, the most recent trust anchor ends the chain and the result is 1 instead
		// of 0 or -1.
		X509CertImpl lastTrustAnchor = null; // in case of unsuccessful trying further on, use this trust anchor
		Vector<TypedValue> chainValues = null;
		try
		{
			// i counts hierarchy levels, and 0 is the certificate passed in. It goes up only after
			// an issuer other than the current certificate itself is accepted. The loop ends only
			// through a return or an exception.
			for( int i = 0; ; )
			{
				// The starting certificate was already described with values before the loop, so
				// it gets null here to avoid recording its description values twice.
				certTitle = describeCertificate( cert2, i == 0 ? null : values );
				// pull in the values collected for the previously accepted issuer:
				if ( null != chainValues )
				{
					ArrayUtil.appendAll( chainValues, values );
				}
				// The blocked, limited and qualified checks apply only to the starting
				// certificate, never to issuers.
				if( !skipBlocked && ( 0 == i ) && cert2 instanceof X509CertImpl )
					if( ! checkNotBlocked( (X509CertImpl) cert2, certTitle, certDescriptions, certs, messages, values ) )
						return -1;
				if ( !skipLimited && ( 0 == i ) && cert2 instanceof X509CertImpl )
					if ( !checkNotLimited( (X509CertImpl) cert2, certTitle, certDescriptions, certs, messages, values ) )
						return -1;
				// test whether cert qualified, if a qualified certificate has been requested:
				if ( requireQualified && ( null == qualified || !qualified.booleanValue() ) && ( 0 == i ) && cert2 instanceof X509CertImpl )
					if ( !checkQualified( (X509CertImpl) cert2, certTitle, certDescriptions, certs, messages, values ) )
						return -1;

				// test whether current certificate is a trust anchor:
				if ( cert2 instanceof X509CertImpl )
				{
					X509CertImpl x = (X509CertImpl)cert2;
					if ( x.isTrustAnchor() )
					{
						Logger.logFine( "Certificate \"" + x.getSubject().getDisplayName() + "\", SN=0x"
						                + cert2.getSerialNumber().toString( 16 )
						                + " is a trust anchor. Certificate chain completed. Will continue to look for the root certificate." );
						lastTrustAnchor = (X509CertImpl)cert2;
					}
				}

				// Search the issuing certificate of the certificate to verify
				X500Name issuerName = cert2.getIssuer();
				if( null != values )
					values.add( new TypedValue( 7, issuerName.getDisplayName() ) );

				Extension[] akies = null;
				if ( cert2 instanceof X509CertImpl )
				{
					X509CertImpl xc2 = (X509CertImpl)cert2;
					ObjectIdentifier autkeyid = new ObjectIdentifier( ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER );
					akies = xc2.getExtensions( autkeyid );
				}
				AuthorityKeyIdentifierExtension authKeyExt = null;
				if ( null != akies )
				{
					// Anything other than exactly one authority key identifier extension rejects
					// the chain with code 6001.
					if ( akies.length != 1 )
					{
						messages.add( Messages.getMessage( 90000101, "auth" ) );
						certDescriptions.add( cert2.toString() );
						if( certs != null )
							certs.add( cert2 );
						if( null != values )
							values.add( new TypedValue( 6001 ) );
						return -1;
					}
					else
					{
						authKeyExt = (AuthorityKeyIdentifierExtension)akies[ 0 ];
					}
				}
				X509CertImpl[] accordingCerts = findCertificates( issuerName, authKeyExt );
				// findCertificates always returns an array, so an empty result means no candidate
				// was found by name or key.
				if ( accordingCerts.length < 1 )
				{
					// The fallback key pairs the issuer name with this certificate's own subject
					// key identifier. Without one, the key is name-only, the same lookup
					// findCertificates already made.
					byte[] authorityKeyIdentifier = null;
					if ( cert2 instanceof X509CertImpl )
					{
						Extension[] skies = cert2.getExtensions( new ObjectIdentifier( ObjectIdentifier.SUBJECT_KEY_IDENTIFIER ) );
						if ( skies != null )
						{
							if ( skies.length != 1 )
							{
									messages.add( Messages.getMessage( 90000101, "subject" ) );
									certDescriptions.add( cert2.toString() );
									if( certs != null )
										certs.add( cert2 );
									if( null != values )
										values.add( new TypedValue( 6002 ) );
									return -1;
							}
							else
								authorityKeyIdentifier = ( (KeyIdentifierExtension)skies[ 0 ] ).getKeyIdentifier();
						}
					}
					// Search for the issuer CA cert by the SubjectKeyIdentifier:
					IssuerKey issuerKey = new IssuerKey( issuerName, authorityKeyIdentifier );
					accordingCerts = certStore.getCaCerts( issuerKey );
					// Only a null lookup result ends the walk here. A non-null empty array falls
					// through to the candidate loop, which then finds no issuer and ends at the
					// no-match branch below.
					if ( null == accordingCerts )
					{
						if ( null != lastTrustAnchor )
						{
							Logger.logDetail( "No root certificate found, but the certificate chain had completed at a trust anchor before already." );
							// return last trust anchor
							if ( null != certDescriptions )
								certDescriptions.add( lastTrustAnchor.toString() );
							if ( null != certs )
								certs.add( lastTrustAnchor );
							if ( null != values )
								values.add( new TypedValue( 24 ) );
							return 1;
						}
						else
						{
							String logLineParams[] = new String[] { certTitle, issuerName.getDisplayName() };
							if ( null != messages )
								messages.add( Messages.getMessage( 61000001, logLineParams ) );
							if ( null != certDescriptions )
								certDescriptions.add( cert2.toString() );
							if( certs != null )
								certs.add( cert2 );
							if ( null != values )
								values.add( new TypedValue( 6003 ) );
							return 0;
						}
					}
				}

				X509CertImpl okCert = null;
				int pathLen = 0;
				Vector<String> notAcceptedDescriptions = new Vector<String>();
				Vector<Certificate2> notAcceptedCertificates = new Vector<Certificate2>();
				Vector<String> notAcceptedMessages = new Vector<String>();
				// loop over the existing issuers for correct issuer:
				for( int idxIssuer = 0; idxIssuer < accordingCerts.length; idxIssuer++ )
				{
					Vector<String> chainDescriptions = new Vector<String>();
					Vector<Certificate2> chainCertificates = new Vector<Certificate2>();
					Vector<String> chainMessages = new Vector<String>();
					Vector<TypedValue> chainListValues = new Vector<TypedValue>();
					Vector<TypedValue> chainAttributes = new Vector<TypedValue>();
					// A one-element array lets checkIssuer hand back the issuer's path length.
					int[] issuerPathLen = new int[ 1 ];
					X509CertImpl candidate = accordingCerts[ idxIssuer ];
					Logger.logFine( "Checking potential issuer certificate " + candidate.getTitle() + " with SN " + candidate.getSerialNumber() );

					if ( !checkIssuer( cert2,
					                   candidate,
					                   certTitle,
					                   issuerPathLen,
					                   chainDescriptions,
					                   chainCertificates,
					                   chainMessages,
					                   chainListValues,
					                   chainAttributes ) )
					{
						logLine = "Issuer cert \"" + candidate.getSubject().getDisplayName()
						        + "\", SN=0x" + candidate.getSerialNumber().toString( 16 )
						        + " with matching name does not match. Trying next.";
						Logger.logFine( logLine );
						ArrayUtil.appendAll( chainDescriptions, notAcceptedDescriptions );
						ArrayUtil.appendAll( chainCertificates, notAcceptedCertificates );
						ArrayUtil.appendAll( chainMessages, notAcceptedMessages );
					}
					else
					{
						// Finally, we got the issuer cert
						okCert = accordingCerts[ idxIssuer ];
						pathLen = issuerPathLen[ 0 ];
						// Pull in messages of the chain successfully checked by checkIssuer
						ArrayUtil.appendAll( chainDescriptions, certDescriptions );
						ArrayUtil.appendAll( chainCertificates, certs );
						ArrayUtil.appendAll( chainMessages, messages );
						ArrayUtil.appendAll( chainListValues, values );
						// save the issuer related values to add them later:
						chainValues = chainAttributes;
						break;
					}
				} // end check all accordingCerts

				// make sure we got an issuer cert:
				if ( null == okCert )
				{
					if ( null != lastTrustAnchor )
					{
						Logger.logDetail( "No matching root certificate found, but the certificate chain had completed at a trust anchor before already." );
						// return last trust anchor
						if ( null != certDescriptions )
							certDescriptions.add( lastTrustAnchor.toString() );
						if ( null != certs )
							certs.add( lastTrustAnchor );
						if ( null != values )
							values.add( new TypedValue( 24 ) );
						return 1;
					}
					else
					{
						// append messages from not matching certs
						ArrayUtil.appendAll( notAcceptedDescriptions, certDescriptions );
						ArrayUtil.appendAll( notAcceptedCertificates, certs );
						ArrayUtil.appendAll( notAcceptedMessages, messages );
						if ( null != values )
							values.add( new TypedValue( 6003 ) );
						return -1;
					}
				}
				logLine = "Issuer cert \"" + okCert.getSubject().getDisplayName()
				        + "\", SN=0x" + okCert.getSerialNumber().toString( 16 ) + " matches.";
				Logger.logFine( logLine );

				// Verify whether this is the (self-signed) root certificate
				if ( cert2.equals( okCert ) )
				{
					logLine = "Issuer cert \"" + okCert.getSubject().getDisplayName()
					        + "\", SN=0x" + okCert.getSerialNumber().toString( 16 )
					        + " is a root certificate. Certificate chain completed.";
					Logger.logFine( logLine );
					if ( null != certDescriptions )
						certDescriptions.add( okCert.toString() );
					if( certs != null )
						certs.add( okCert );
					describeCertificate( okCert, values );
					ArrayUtil.appendAll( chainValues, values ); // pull in issuer related values, if any
					if( null != values )
						values.add( new TypedValue( 24 ) );
					return 1;
				}

				cert2 = okCert;

				// the chain below the issuer must not be longer than its path length constraint
				if ( i > pathLen )
				{
					logLine = Messages.getMessage( 90000104, "10" );
					if ( null != messages )
						messages.add( logLine );
					if ( null != values )
						values.add( new TypedValue( 6006 ) );
					return -1;
				}

				// Increase index
				i++;
			} // check next hierarchy level
		}
		catch( Exception e )
		{
			if( null == testDate)
				Logger.logError( "testDate is null" );
			Logger.logThrowable( e );
			logLine = Messages.getMessage( 90000105 )
				+ ": " + cert2 + " " + e.toString();
			messages.add( logLine );
			Logger.logError( logLine );
			if ( null != values )
				values.add( new TypedValue( 6007 ) );
			return -1;
		}
	}

	/**
	* Checks whether a potential issuer is acceptable and whether the cert is really
	* issued by it. The authority key id and the subject key id are compared, if present.
	*
	* @param cert the certificate which shall be verified
	* @param issuerCert the certificate which might be the issuer
	* @param certTitle the title of the certificate for the log line
	* @param pathLen receives the basic constraints path length of the issuer certificate
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param certs the certificates for which messages exist; may be null
	* @param messages detail messages from the performed checks
	* @param values a list of data values related to certificates; may be null
	* @param chainValues a list of data values related to the issuer certificate; may be null
	* @return true if the issuerCert is the accepted issuer
	*/
	private final boolean checkIssuer( Certificate2 cert,
	                                   X509CertImpl issuerCert,
	                                   String certTitle,
	                                   int[] pathLen,
	                                   Vector<String> certDescriptions, Vector<Certificate2> certs, Vector<String> messages, Vector<TypedValue> values, Vector<TypedValue> chainValues ) throws IOException, VerificationException, ParseException
	{
		// Checks run in a fixed order: key identifiers, signature, CA basic constraints, then the
		// generation date against the issuer's validity. The first failure returns false.
		if ( cert instanceof X509CertImpl )
		{
			if ( !checkAuthorityKeyId( (X509CertImpl)cert, issuerCert, certTitle, certDescriptions, certs, messages, values ) )
			{
				return false;
			}
		}
		// Verify whether the issuer cert has really signed the subject cert
		if( !cert.verifySignature( issuerCert ) )
		{
			messages.add( Messages.getMessage( 90000108, new String[] { certTitle, issuerCert.getSubject().getDisplayName() } ) );
			certDescriptions.add( cert.toString() );
			if( certs != null )
				certs.add( cert );
			if( null != values )
				values.add( new TypedValue( 6011 ) );
			return false;
		}
		else
		{
			boolean isRoot = cert.equals( issuerCert );
			String[] logLineParams = new String[] { certTitle, issuerCert.getSubject().getDisplayName() };
			String logLine = isRoot ? Messages.getMessage( 61000003, certTitle )
			                        : Messages.getMessage( 61000002, logLineParams );
			// 27 marks a self-signed root and 20 an ordinary issuer.
			int messageID = isRoot ? 27 : 20;
			if( null != values )
				values.add( new TypedValue( messageID ) );

			boolean isCa;
			try
			{
				// The path length is written out before the CA test, so the caller's slot is set
				// even when this issuer is then rejected. A negative value means the issuer is not
				// a CA.
				int tmpLength = issuerCert.getBasicConstraintsPathLen();
				if ( ( null != pathLen ) && ( pathLen.length > 0 ) )
					pathLen[ 0 ] = tmpLength;
				isCa = tmpLength >= 0;
			}
			catch( InvalidClassException e )
			{
				messages.add( e.getMessage() );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				if( null != values )
					values.add( new TypedValue( 6009 ) );
				return false;
			}
			if( !isCa )
			{
				// CA cert does not match basic constraints
				messages.add( Messages.getMessage( 90000107, "" + issuerCert.getSubject() ) );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				if( null != values )
					values.add( new TypedValue( 6010 ) );
				Logger.logError( "CA certificate of " + issuerCert.getSubject().getDisplayName()
				        + " does not have the correct basic constraints or KeyUsage for a CA." );
				return false;
			}

			// Check whether the issuer cert was valid at the time the cert had been generated.
			Date certGenDate;
			try
			{
				certGenDate = getCertGenerationDate( cert );
			}
			catch ( ParseException e )
			{
				messages.add( e.getMessage() );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				return false;
			}

			if( null != values )
				values.add( new TypedValue( 14 ) );
			Date issuerNotBefore = issuerCert.getNotBefore();
			Date issuerNotAfter ;
			try
			{
				issuerNotAfter = getTrustEndDate( issuerCert );
			}
			catch( ParseException e )
			{
				messages.add( "CA cert invalid: " + e.getMessage() );
				certDescriptions.add( issuerCert.toString() );
				if( certs != null )
					certs.add( issuerCert );
				return false;
			}

			// Validity values are recorded only for non-root issuers, since a root's own dates
			// were handled at its own level.
			if ( !isRoot && null != chainValues )
			{
				chainValues.add( new TypedValue( 1, issuerNotBefore ) );
				chainValues.add( new TypedValue( 2, issuerNotAfter ) );
				chainValues.add( new TypedValue( 3, certGenDate ) );
			}
			// The subject's generation date must lie within the issuer's notBefore and trust end
			// date, both inclusive. A revoked issuer is therefore still accepted for certificates
			// made before its revocation.
			if ( !certGenDate.after( issuerNotAfter ) && !certGenDate.before( issuerNotBefore ) )
			{
				if ( !isRoot && null != chainValues )
					chainValues.add( new TypedValue( 5 ) );
				// The success message is added to messages as well, so an accepted chain also
				// reports one line per verified step.
				messages.add( logLine );
				Logger.logFine( logLine );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				return true;
			}
			String logLineParams2[] = { Messages.getMessage( 61000005 ) + "'" + issuerCert.getSubject().getDisplayName() + "'"
			                          , "" + issuerNotBefore
			                          , "" + issuerNotAfter
			                          , "" + certGenDate
			                          };
			messages.add( Messages.getMessage( 90000100, logLineParams2 ) );
			certDescriptions.add( cert.toString() );
			if( certs != null )
				certs.add( cert );
			if( null != chainValues )
				chainValues.add( new TypedValue( 6000 ) );
			return false;
		}
	}


	/**
	* Extract the generation date of a certificate from its certGenerationDateExtension if present; if not, the not-before data is returned.
	* @param cert the certificate object to extract the generation data from
	* @return the date of the extension, if present, else the not-before date of the certificate
	*/
	private static Date getCertGenerationDate( Certificate2 cert )
		throws ParseException
	{
		// The generation date extension, if present, overrides notBefore. More than one such
		// extension is a ParseException at offset 0.
		Date certGenerationDate;

		ObjectIdentifier certGenDateID;
		Extension[] eput;
		certGenDateID = new ObjectIdentifier( ObjectIdentifier.CERT_GENERATION_DATE );
		eput = cert.getExtensions( certGenDateID );
		if ( null != eput )
		{
			// test whether found more than one extension:
			if ( eput.length != 1 )
			{
				throw new ParseException( "Cert contains several dates of cert generation.", 0 );
			}
			else
			{
				certGenerationDate = ( (DateValue)( eput[ 0 ] ) ).getDate();
			}
		}
		else
		{
			certGenerationDate = cert.getNotBefore();
		}
		return certGenerationDate;
	}


	/**
	* Determine the end of validity date of a certificate. This is the notAfter date or the revocationDate, if earlier.
	* @param cert the certificate object to extract the date from
	* @return end date, related to the certificate and not leading to doubt
	*/
	private static Date getTrustEndDate( Certificate2 cert ) throws ParseException
	{
		// A revocation date only ever moves the end earlier. A revocation after notAfter leaves
		// notAfter unchanged.
		Date notAfter = cert.getNotAfter();
		Date revocationDate = cert.getRevocationDate();
		if ( null != revocationDate )
		{
			// determine the revocation reason:
			Integer reason = cert.getRevocationReason();
			Logger.logFine( "The certificate was revoked at " + revocationDate + " with reason code " + reason + ". The signatures of the checked certificates until the revocation are trustworthy." );

			if ( revocationDate.before( notAfter ) )
				notAfter = revocationDate;
		}
		return notAfter;
	}

	/**
	* Returns a descriptive name for a certificate or an attribute certificate,
	* including the serial number in hexadecimal digits.
	* If a list of values is passed, certificate values are added.
	* @param cert the Certificate2 object to describe
	* @param values a list containing values concerning the certificate and it's attributes
	* @return possibly localizable description of passed certificate, including the certificate title and the serial number
	*/
	private static String describeCertificate( Certificate2 cert, Vector<TypedValue> values )
	{
		// The description defaults to the end-entity text and becomes the CA text when the path
		// length is zero or more. Attribute certificates have no title part.
		String t = null;
		String title = "";
		String desc = null;
		if ( cert instanceof X509CertImpl )
		{
			X509CertImpl c = (X509CertImpl)cert;
			t = c.getSubject().getDisplayName();
			title = " " + Messages.getMessage( 90000109 ) + " '" + t + "'";
			desc = Messages.getMessage( 61000004 );
			// Values are added in a fixed order: subject name (1000) or holder (5003) first, then
			// description (12) and serial (13).
			if ( null != values )
				values.add( new TypedValue( 1000, t ) );
			try
			{
				if ( 0 <= c.getBasicConstraintsPathLen() )
					desc = Messages.getMessage( 61000005 );
			}
			catch ( InvalidClassException ice )
			{
				Logger.logThrowable( ice );
			}
		}
		else if ( cert instanceof AttributeCertificate )
		{
			desc = Messages.getMessage( 61000006 );
			if ( null != values )
				values.add( new TypedValue( 5003, ((AttributeCertificate)cert).getHolderName() ) );
		}
		String ret = desc + title + ", SN=0x" + cert.getSerialNumber().toString( 16 );
		if ( null != values )
		{
			values.add( new TypedValue( 12, desc ) );
			values.add( new TypedValue( 13, cert.getSerialNumber().toString( 16 ) ) );
		}
		return ret;
	}


	/**
	* Checks the authority / subject key identifier compare condition: if the
	* Authority KeyId is present, check whether the found CA cert has the same value.
	*/
	private final boolean checkAuthorityKeyId( X509CertImpl cert,
	                                           X509CertImpl issuer,
	                                           String certTitle,
	                                           Vector<String> certDescriptions,
	                                           Vector<Certificate2> certs,
	                                           Vector<String> messages,
	                                           Vector<TypedValue> values ) throws IOException
	{
		ObjectIdentifier autkeyid = new ObjectIdentifier( ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER );
		Extension[] akies = cert.getExtensions( autkeyid );
		// found oid?
		if ( null != akies )
		{
			// test whether found more than one extension:
			if ( akies.length != 1 )
			{
				messages.add( Messages.getMessage( 90000101, "auth" ) );
				certDescriptions.add( cert.toString() );
				if( certs != null )
					certs.add( cert );
				if( null != values )
					values.add( new TypedValue( 6001 ) );
				return false;
			}

			AuthorityKeyIdentifierExtension akie = (AuthorityKeyIdentifierExtension)akies[ 0 ];
			// When both an authority issuer and a serial are present, they decide the match and
			// the key identifier is not compared.
			if ( null != akie.getAuthorityCertIssuer()
			  && null != akie.getAuthorityCertSerialNumber() )
			{
				// we found an X500 issuer and a serialnumber, perform match test
				if ( !akie.getAuthorityCertIssuer().equals( issuer.getIssuer() )
				  || !issuer.getSerialNumber().equals( akie.getAuthorityCertSerialNumber() ) )
				{
					messages.add( Messages.getMessage( 90000110,
						new String[] { certTitle
						             , issuer.getSubject().getDisplayName() } ) );
					certDescriptions.add( cert.toString() );
					if( certs != null )
						certs.add( cert );
					if( null != values )
						values.add( new TypedValue( 6008 ) );
					return false;
				}
			}
			else if( null != akie.getKeyIdentifier() )
			{
				// retrieve subject key identifier from issuer and compare to authority key id:
				ObjectIdentifier keyId = new ObjectIdentifier( ObjectIdentifier.SUBJECT_KEY_IDENTIFIER );
				Extension[] skies = issuer.getExtensions( keyId );
				// An issuer without a subject key identifier, or with a null one, passes this
				// check on the key identifier alone.
				if( null != skies )
				{
					// test whether found more than one extension:
					if ( skies.length != 1 )
					{
						messages.add( Messages.getMessage( 90000101, "subject" ) );
						certDescriptions.add( cert.toString() );
						if( certs != null )
							certs.add( cert );
						if( null != values )
							values.add( new TypedValue( 6002 ) );
						return false;
					}
					KeyIdentifierExtension skie = (KeyIdentifierExtension)skies[ 0 ];
					if( null != skie.getKeyIdentifier()
					    && !ArrayUtil.areEqual( akie.getKeyIdentifier(), skie.getKeyIdentifier() ) )
					{
						messages.add( Messages.getMessage( 90000110,
							new String[] { certTitle
							             , issuer.getSubject().getDisplayName() } ) );
						certDescriptions.add( cert.toString() );
						if( certs != null )
							certs.add( cert );
						if( null != values )
							values.add( new TypedValue( 6008 ) );
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	* Checks, whether the certificate has been blocked.
	* @param cert the Certificate object which shall be checked
	* @param certTitle the title of the certificate for the log line
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param certs the certificates for which messages exist; may be null
	* @param messages detail messages from the performed checks
	* @param values a list of data values related to certificates; may be null
	* @return true if the certificate is not blocked
	*/
	private final boolean checkNotBlocked( X509CertImpl cert,
	                                       String certTitle,
	                                       Vector<String> certDescriptions,
	                                       Vector<Certificate2> certs,
	                                       Vector<String> messages,
	                                       Vector<TypedValue> values )
	{
		if( cert.isBlocked() )
		{
			messages.add( Messages.getMessage( 90000111, certTitle ) );
			certDescriptions.add( cert.toString() );
			if( certs != null )
				certs.add( cert );
			if( null != values )
				values.add( new TypedValue( 5000 ) );
			return false;
		}
		else
			return true;
	}

	/**
	* Checks, whether the certificate is limited.
	* @param cert the Certificate object which shall be checked
	* @param certTitle the title of the certificate for the log line
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param certs the certificates for which messages exist; may be null
	* @param messages detail messages from the performed checks
	* @param values a list of data values related to certificates; may be null
	* @return true if the certificate is not limited
	*/
	private final boolean checkNotLimited( X509CertImpl cert,
	                                       String certTitle,
	                                       Vector<String> certDescriptions,
	                                       Vector<Certificate2> certs,
	                                       Vector<String> messages,
                                               Vector<TypedValue> values ) throws ParseException
	{
		Extension[] qcs = cert.getExtensions( new ObjectIdentifier( ObjectIdentifier.QC_STATEMENTS ) );
		if( null != qcs && null != ( (QcStatements)qcs[ 0 ] ).getLimitStatement() )
		{
			messages.add( Messages.getMessage( 90000113, certTitle ) );
			certDescriptions.add( cert.toString() );
			if( certs != null )
				certs.add( cert );
			if( null != values )
				values.add( new TypedValue( 5001 ) );
			return false;
		}
		else
			return true;
	}

	/**
	* Checks whether the certificate is qualified or not.
	*
	* @param cert the certificate to check
	* @param certTitle the title of the certificate for the log line
	* @param certDescriptions descriptions of the certificates for which messages exist
	* @param certs the certificates for which messages exist; may be null
	* @param messages detail messages from the performed checks
	* @param values a list of data values related to certificates; may be null
	* @return true if the certificate is qualified
	*/
	private static boolean checkQualified( X509CertImpl cert,
	                                   String certTitle,
	                                   Vector<String> certDescriptions,
	                                   Vector<Certificate2> certs,
	                                   Vector<String> messages,
                                           Vector<TypedValue> values ) throws ParseException
	{
		if ( !cert.isQualified() )
		{
			Logger.logFine( "Certificate is not qualified: " + certTitle );
			// The certificate description is added to certDescriptions separately, since this
			// message does not name the certificate.
			messages.add( Messages.getMessage( 10020104 ) ); // this message does not contain the certificate details
			certDescriptions.add( cert.toString() );
			if( certs != null )
				certs.add( cert );
			if( null != values )
				values.add( new TypedValue( 1010 ) );
			return false;
		}
		else
			return true;
	}
}
