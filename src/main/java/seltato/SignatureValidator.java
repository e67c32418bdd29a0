/*
 * Validates a signature in PDF, CMS, XML or plain signed-data form, together with its time stamps
 * and evidence records. The result is a ValidationResult holding a numeric result code and several
 * detail vectors. The main overload runs in a fixed order: evidence records first, which may give
 * an earliest archive date; then format detection and handler selection; then archive time stamps
 * V3, document time stamps and archive tokens; then the signer chain check; then revocation checks
 * for attribute certificates and for the signer chain; and last, mapping the collected flags to a
 * result code. Local vectors such as chainDetails, details2 and details are passed into the
 * callees, which append to them, so they build up across all steps before being returned. The
 * shorter overload and checkSignerCertificate only forward to the full methods with fixed
 * defaults.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Validates signatures, time stamps and evidence records.
 */
public class SignatureValidator
{
	/**
	 * Validate a signature, a time stamp or evidence records. Archive time stamps V3, document time stamps and
	 * signature time stamps contained in the signature or given separately are verified as well. The signer's
	 * certificate chain is checked and OCSP responses or known revocation data are evaluated for the signer's
	 * certificate and for any included attribute certificates.
	 * 
	 * The signer index determines which signature item is validated.
	 * 
	 * External signer's certificates can be provided by the externalCerts parameter. If no signature and no evidence
	 * record is given, the first entry is taken as the signer's certificate.
	 * 
	 * @param contentHash hash of the signed content, used for content time stamps when the signed content itself is not
	 *            given
	 * @param certPathParams optional parameters supplying the data or the digest of the signed content
	 */
	public static ValidationResult validateSignature (ValidatorFactory validatorFactory, byte[] signature, SignatureData sigobj, String id, byte[] signedContent,
			CertificatePathParams certPathParams, byte[] contentHash, String description, byte[] archiveToken2, byte[] archiveToken3, byte[][] evidenceRecords,
			int evidenceRecordHashAlgorithm, ByteProcessor processor, boolean strict, boolean roleCheck, RevocationSource revocationData, int signerIndex,
			String timeStampOid, X509CertImpl[] externalCerts, boolean strictKeyUsages, Long onlyValidAt, boolean onlineOcsp, Boolean declaredKeyUsageValid, boolean onlineCrls, boolean onlineOcspPolicy, boolean checkPrimaryCert, boolean checkPrimaryKeyUsage, Date temptime, Connection store) {
		// Stays -1 when no branch assigns it. One such case: there is no signature object, no
		// archiveToken3, and the signature is invalid under strictKeyUsages. The final switch then
		// falls to its default case.
		int retval = -1;
		// Set only by the PDF branch and certWarning only by the CMS branch. During final assembly
		// each is wrapped in separator entries and moved to the top of details.
		TypedValue ocspWarning = null;
		TypedValue certWarning = null;
		Vector details = new Vector();
		// Overwritten by every revocation evaluation below, so after the loops it holds the result
		// of the last chain pair checked. That single entry is then placed near the top of the
		// summary.
		TypedValue ocspInfo = null;
		Vector sigDetails = new Vector();
		Vector<TypedValue> erDetails = null;
		// Each time stamp gets its own hint vector in one of these three lists. They are appended
		// at the very end in a fixed order: V3 hints, then document time stamp hints, then archive
		// token hints.
		LinkedList<Vector<TypedValue>> archiveTokenHints = new LinkedList<Vector<TypedValue>>();
		LinkedList<Vector<TypedValue>> dtsHints = new LinkedList<Vector<TypedValue>>();
		LinkedList<Vector<TypedValue>> v3Hints = new LinkedList<Vector<TypedValue>>();
		// Becomes true only when a valid evidence record lowers the validation date. It matters
		// only when no signer certificate is found, where it picks result 11 over 12.
		boolean archiveTsStartsChain = false;
		Vector<String> chainDetails = new Vector<String>();
		Vector<String> details2 = new Vector<String>();
		String value = null;
		OcspResponse firstOcspResponse = null;
		// Three states. Null means no content comparison was made. Otherwise it is true when the
		// supplied content bytes differ from the bytes they are compared with. A true value later
		// forces the signature invalid and can lead to result -4.
		Boolean digestOk = null;
		boolean keyUsageOk = false;
		SignerCheckResult signerCheckResult = null;

		try {
			// verify the evidence records all at once as the effected contents
			// may be some of the timestamps
			Date ocspValidFrom = null;
			// A null array counts as zero records, and the whole evidence block is then skipped.
			int numerOfEvidenceRecords = null == evidenceRecords ? 0 : evidenceRecords.length;
			if (numerOfEvidenceRecords > 0) {
				boolean toBeSeveral = numerOfEvidenceRecords > 1;
				Logger.logFine("Utilizing " + (toBeSeveral ? "" + numerOfEvidenceRecords : "an") + " evidence record" + (toBeSeveral ? "s" : "") + " for signature verification.");
				erDetails = new Vector();
				erDetails.add(new TypedValue(2008));

				try {
					EvidenceRecord[] erItems = new EvidenceRecord[numerOfEvidenceRecords];
					for (int i = 0; i < numerOfEvidenceRecords; i++)
						erItems[i] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[i]));
					// All records are verified in one call so that each may cover others. Signed
					// content is handed over only when there is no signature. The callee fills
					// erDetails, and a null result means the records are not sufficient.
					EvidenceRecordResult[] erResults = EvidenceRecord.verifyAll(erItems, signature, signerIndex, null, null == signature ? signedContent : null, null, null, validatorFactory.getValidator(onlyValidAt,store), evidenceRecordHashAlgorithm, erDetails);
					if (null == erResults) {
						Logger.logWarning("Evidence record" + (toBeSeveral ? "s are" : " is") + " not sufficient for signature validation.");
						erDetails.add(new TypedValue(6028));
					}
					else {
						// Starts at the current time so that any earlier archive time from a valid
						// record replaces it. With two valid records at times t1 < t2, both before
						// now, it ends at t1. If no record gives an earlier time it stays at now
						// rather than null, and is still passed on to verifyAtTime below.
						ocspValidFrom = new Date();
						boolean updateValidationTime = false;
						for (int i = 0; i < numerOfEvidenceRecords; i++) {
							EvidenceRecordResult erResult = erResults[i];
							if (erResult.isValid()) {
								Date archiveTime = erResult.getValidationDate();
								// take earliest archive time as min validation time
								if (null != archiveTime && archiveTime.before(ocspValidFrom)) {
									ocspValidFrom = archiveTime;
									updateValidationTime = true;
								}
							}
							else {
								// An invalid record is only logged and noted; the remaining
								// records are still evaluated.
								Logger.logWarning("Evidence record could not be validated and will be ignored: " + erResult.getMessage());
								erDetails.add(new TypedValue(6028));
							}
						}

						if (updateValidationTime) {
							// True when neither signature bytes nor a parsed signature object were
							// supplied. This selects which status code is recorded next to the
							// archive date.
							boolean validatesCms = null == signature && null == sigobj;
							Logger.logDetail("Evidence record " + (toBeSeveral ? "s" : "" ) + " validate signature. Setting the algorithm validity check date for the signature to the date of the first archive timestamp: " + ocspValidFrom);
							erDetails.add(new TypedValue(validatesCms ? 4009 : 4005, ocspValidFrom));
	
							archiveTsStartsChain = true;
						}
					}
				}
				catch (Exception ex) {
					// Any failure while parsing or verifying the records is logged, and the
					// records are ignored. Signature validation continues without them, and
					// ocspValidFrom keeps whatever value it had reached.
					Logger.logThrowable(ex);
					Logger.logWarning("Evidence record(s) could not be validated and will be ignored: " + ex.getMessage());
					erDetails.add(new TypedValue(6028));
				}
			}

			// validate
			X509CertImpl signerCert = null;
			Boolean validSignature = null;
			boolean signatureError = false;
			byte[] alternateSignedContent = null;
			Date checkTime = temptime;

			// The checks run in a fixed order: PDF, then known signature, then XML, else the
			// generic parser. Bytes matching several tests take the first branch that matches.
			boolean isPdf = null == signature ? false : TextUtil.isPdf(signature);
			boolean isCms = null == signature ? false : TextUtil.isKnownSignature(signature);
			boolean isXml = null == signature ? false : TextUtil.isXml(signature, null);
			boolean supplyChain = false;
			String alternateRevocationError = "";

			// add definitions in signer's section
			if (null == signature && null == evidenceRecords) { // no signature as validated purely by evidence
				// Only reached when neither a signature nor evidence records were supplied. The
				// first external certificate then acts as the signer, and the signature counts as
				// valid. Null externalCerts gives no signer and leads to result 11 or 12. An empty
				// array throws, which the outer catch turns into -2.
				signerCert = null == externalCerts ? null : externalCerts[0];
				validSignature = true;
			}
			else {

				// select signature handler
				if (isPdf) {
					if (null == sigobj)
						sigobj = new PdfSignatureDocument(signature);
					// The revision-based warning is only set when the requested signer is the last
					// signer info in the document. A non-certified signature gets one code if its
					// revision is above 1 and another code otherwise.
					if (signerIndex + 1 == sigobj.getSignerInfoCount()) {
						PdfSignature pdfSig = ((PdfSignatureDocument) sigobj).getSignature(signerIndex);
						boolean isAuthentication = pdfSig.isCertified();
						int revision = pdfSig.getRevision();
						if (!isAuthentication)
							if (revision > 1)
								ocspWarning = new TypedValue(5009);
							else
								ocspWarning = new TypedValue(6050);
					}
					// Compares the supplied content with the whole signature bytes and stores true
					// when they differ.
					if (null != signedContent)
						digestOk = !ArrayUtil.areEqual(signedContent, signature); // mark that signed contents is available
				}
				else
				if (isCms) {
					if (null == sigobj)
						sigobj = new CmsDocument(signature);
					// A CMS document that reports itself unsigned only produces a warning;
					// validation goes on.
					if (!((CmsDocument) sigobj).isSigned())
						certWarning = new TypedValue(5011);
					if (null != signedContent)
						digestOk = !ArrayUtil.areEqual(signedContent, signature); // mark that signed contents is available
				}
				else
				if (isXml) {
					if (null == sigobj) {
					    XmlElement2 xmlRoot = XmlParser.parse(signature);
						sigobj = new SignedXmlDocument(xmlRoot,timeStampOid);
					}
				}
				else {
					if (null == sigobj)
						sigobj = null == signature ? null : new SignedDataParser2(signature);
					alternateSignedContent = signedContent;
				}

				// Each optional attribute is added only when it is non-null, so an absent value
				// leaves no entry.
				if (null != sigobj) {
					sigDetails.add(new TypedValue(2000));
					if (null != id)
						sigDetails.add(new TypedValue(1006, id));
					String signerName = sigobj.getSignerIssuer(signerIndex);
					if (null != signerName)
						sigDetails.add(new TypedValue(1014, signerName));
					String signerReason = sigobj.getDigestAlgorithmName(signerIndex);
					if (null != signerReason)
						sigDetails.add(new TypedValue(1019, signerReason));
				}
				if (null != description)
					sigDetails.add(new TypedValue(1005, description));

				// True when no signature object exists. It is passed on to every time stamp
				// verification below.
				supplyChain = null == sigobj;
				if (!supplyChain) {
					// The signing time is used as the check time for chain and revocation checks.
					// When it is missing, the caller's temptime is used instead, and code 5002 is
					// recorded in place of a date.
					checkTime = sigobj.getSigningTime(signerIndex);
					if (null == checkTime) {
						checkTime = temptime;
						sigDetails.add(new TypedValue(1001, 5002));
					}
					else
						sigDetails.add(new TypedValue(1001, checkTime));
					
					// The time stamp entry requires both signed attributes and a non-null time
					// stamp.
					if (sigobj.hasSignedAttributes(signerIndex) && null != sigobj.getTimestamp(signerIndex))
						sigDetails.add(new TypedValue(1025, sigobj.getTimestamp(signerIndex)));
					String signerLocation = sigobj.getEncryptionAlgorithmName(signerIndex);
					if (null != signerLocation)
						sigDetails.add(new TypedValue(1026, signerLocation));
					String signerContact = sigobj.getSignerId(signerIndex);
					if (null != signerContact)
						sigDetails.add(new TypedValue(1027, signerContact));
				}
				// Records the moment the validation itself ran.
				sigDetails.add(new TypedValue(1007, new Date()));

				// External certificates are added to the signature object so that chain building
				// can find them. Without an object, each one only triggers a warning.
				if (null != externalCerts) { // any external signer and ca certs? then add their definitions
					for (int i = 0; i < externalCerts.length; i++) {
						if (sigobj == null) { // no signature then?
							Logger.logWarning("External signer's certificate ignored as no signature was provided.");
						}
						else
							sigobj.addCertificate(externalCerts[i]);
					}
				}

				// Can still be null if the object yields no certificate for this index. In that
				// case the whole signer section is skipped.
				if (sigobj != null)
					signerCert = sigobj.getCertificate(signerIndex);
			}

			// verification of the archive time stamps V3
			if (null != sigobj) {
				// Each counter-signature token is handled as an archive time stamp V3 and gets its
				// own hint vector, even when it cannot be checked. Checking needs the signed
				// content.
				TimeStampToken[] tokens = sigobj.getCounterSignatures(signerIndex);
				if (null != tokens) {
					for (int i = 0; i < tokens.length; i++) {
						TimeStampToken token = tokens[i];
						Vector<TypedValue> v3Hint= new Vector<TypedValue>();
						v3Hints.add(v3Hint);
						if (null == signedContent) {
							Logger.logWarning("Cannot validate the archive time stamp V3 since the signed content is not available.");
							v3Hint.add(new TypedValue(5010));
						}
						else {
							// verify if hash chain tree is complete, else
							// parts of the signature may have been removed
							boolean ok;
							// The hash index is checked before the token itself. If it fails, the
							// token is marked invalid without running any time stamp verification.
							if (!sigobj.validateHashIndex(signerIndex, i)) {
								ok = false;
								Logger.logWarning("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. That means a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
								v3Hint.add(new TypedValue(6044));
							}
							else {
								TimeStampResponse2 tsr2 = new TimeStampResponse2(token);
								byte[] expectedHash = null;
								// Computes, for token i, the data the time stamp must cover from
								// the signed content. No expected hash is passed alongside it.
								byte[] signedContent2 = sigobj.hashWithAlgorithm(i, signedContent, signerIndex);
								Vector subDetails = new Vector(); // not of further need
								ok = tsr2.verify(expectedHash, signedContent2, new Date(), validatorFactory.getValidator(onlyValidAt,store), chainDetails, details2, subDetails, v3Hint, 60 ,supplyChain, checkPrimaryKeyUsage);
							}
							// Three inserts at position 0 run in reverse, so the vector finally
							// starts [2018, 4010 or 6045, 14] followed by the verifier's own
							// entries.
							v3Hint.insertElementAt(new TypedValue(14), 0);
							v3Hint.insertElementAt(new TypedValue(ok ? 4010 : 6045), 0);
							v3Hint.insertElementAt(new TypedValue(2018), 0);
						}
					}
				}
			}

			// Document time stamps come from two sources: tokens returned by getCrls on the
			// signature object, and the separately supplied archiveToken3.
			LinkedList<TimeStampResponse2> nativeDocumentTimeStamps = new LinkedList<TimeStampResponse2>();

			// we have several sources of doctimestamps, i.e. among others also
			// those provided by sigobj
			if (null != sigobj) {
				TimeStampToken[] tokens = sigobj.getCrls(signerIndex);
				if (null != tokens) {
					for (TimeStampToken token : tokens)
						nativeDocumentTimeStamps.add(new TimeStampResponse2(token));
				}
			}
			if (null != archiveToken3)
				nativeDocumentTimeStamps.add(new TimeStampResponse2(new ByteArrayInputStream(archiveToken3)));

			// time stamps on content of signature?
			for (final TimeStampResponse2 ts : nativeDocumentTimeStamps) {
				Vector<TypedValue> hint = new Vector<TypedValue>();
				dtsHints.add(hint);

				// A precomputed hash is used only when no signed content is given. The data to
				// compare prefers the object's own content over the supplied content.
				byte[] expectedHash = null == signedContent ? contentHash : null;
				byte[] signedContent2 = null != sigobj && sigobj.hasContent() ? sigobj.getContent(signerIndex) : signedContent;
				// With no content and no hash but with path parameters, the digest is computed
				// once. It uses the hash algorithm of the token being checked, over the encoded
				// content, and is stored in certPathParams. Later tokens, and later calls sharing
				// the same params, reuse the cached value.
				if (null == signedContent && null == expectedHash && null != certPathParams) {
					expectedHash = certPathParams.getCachedDigest();
					if (null == expectedHash) {
						AlgorithmIdentifier aid = ts.getHashAlgorithm();
						if (null == aid)
							throw new SecException("Content time stamp has no algorithm identifier.");
						Digest digester = DigestFactory.getDigest(aid.getAlgorithm());
						digester.update(certPathParams.getEncodedContent());
						expectedHash = digester.digest();
						certPathParams.setCachedDigest(expectedHash);
					}
				}

				Vector subDetails = new Vector(); // not of further need
				boolean ok = ts.verify(signedContent2, expectedHash, new Date(), validatorFactory.getValidator(onlyValidAt,store), chainDetails, details2, subDetails, hint, 60 ,supplyChain, checkPrimaryKeyUsage);
				// Without a signature object, the time stamp signer becomes the signer
				// certificate; with several tokens, the last one wins. Only a valid token moves
				// checkTime to its time stamp time.
				if (null == sigobj)
					signerCert = ts.getSignerCertificate();
				if (ok && null == sigobj) { // if content is really timestamped, attribute cert needs this time, too
					checkTime = ts.getSigningTime();
				}
				// Prefixed in reverse order, like the V3 hints, so the heading entry ends up
				// first.
				hint.insertElementAt(new TypedValue(14), 0);
				hint.insertElementAt(new TypedValue(ok ? 4008 : 6041), 0);
				hint.insertElementAt(new TypedValue(2019), 0);
			}

			// validate archiveToken2 (or any other TS) as separate signature
			LinkedList<TimeStampResponse2> archiveTokens = new LinkedList<TimeStampResponse2>();
			if (null != sigobj) {
				// Kept in step with archiveTokens. Each token gets the digest it must cover, and
				// removeFirst in the loop pops them in the same order. Tokens from the object pair
				// with its encrypted digest. archiveToken2 pairs with the whole signature bytes
				// and is only used when a signature object exists.
				LinkedList<byte[]> digests = new LinkedList<byte[]>();
				TimeStampToken[] tokens = sigobj.getCertificates(signerIndex);
				if (null != tokens) {
					for (TimeStampToken token : tokens) {
						archiveTokens.add(new TimeStampResponse2(token));
						digests.add(sigobj.getEncryptedDigest(signerIndex));
					}
				}
				if (null != archiveToken2) {
					archiveTokens.add(new TimeStampResponse2(new ByteArrayInputStream(archiveToken2)));
					digests.add(signature);
				}
				for (final TimeStampResponse2 ts : archiveTokens) {
					// get included digest
					byte[] digest = digests.removeFirst();

					Vector<TypedValue> hint = new Vector<TypedValue>();
					archiveTokenHints.add(hint);
					byte[] signedContent2 = null;
					Vector subDetails = new Vector(); // not of further need
					// The digest goes first and the content is null, the reverse of the argument
					// layout in the document time stamp call.
					boolean ok = ts.verify(digest, signedContent2, new Date(), validatorFactory.getValidator(onlyValidAt,store), chainDetails, details2, subDetails, hint, 60, supplyChain, checkPrimaryKeyUsage);
					// Every valid archive token moves checkTime, so the last valid one decides the
					// time used for the signer chain check.
					if (ok)
						checkTime = ts.getSigningTime();
					hint.insertElementAt(new TypedValue(14), 0);
					hint.insertElementAt(new TypedValue(ok ? 4002 : 6020), 0);
					hint.insertElementAt(new TypedValue(2001), 0);
				}
			}

			// check signer's certificate
			if (null != signerCert) {

				Vector<String> chainDetails2 = new Vector<String>(); 
				Vector<String> details3 = new Vector<String>();
				Vector<TypedValue> details4 = new Vector<TypedValue>();
				// The declared key usage is passed here. The result carries chain status, key
				// usage validity, the chain certificates and any known revocation reason.
				signerCheckResult = checkSignerCertificateWithKeyUsage(signerCert, sigobj, signerIndex, validatorFactory, onlineOcspPolicy, checkPrimaryCert, onlineOcsp, declaredKeyUsageValid, onlineCrls, checkTime, onlyValidAt, chainDetails2, details3, details4, store);
					
				// strict validator with fallback: check again without the declared key usage
				if (signerCheckResult.getChainStatus() == 0 && true == validatorFactory.isStrict() && true == validatorFactory.isFallbackAllowed()) {
					// Runs only when the first pass gave chain status 0 and the validator is
					// strict with fallback allowed. The same detail vectors are reused, so entries
					// from both passes build up.
					signerCheckResult = checkSignerCertificate(signerCert, sigobj, signerIndex, validatorFactory, onlineOcspPolicy, checkPrimaryCert, onlineOcsp, onlineCrls, checkTime, onlyValidAt, chainDetails2, details3, details4, store);
				}
			
				if (null != signature) {
					// An expired signer certificate turns off the primary key usage check for the
					// role decision below.
					if (signerCheckResult.isExpired())
						checkPrimaryKeyUsage = false;

					// Uses non-short-circuit &, so the RSA and trusted-issuer test is always
					// evaluated. It only matters when the primary key usage check is on.
					boolean signerRoleCheck = checkPrimaryKeyUsage & (signerCert.isRsa() || signerCheckResult.isTrustedIssuer());

					String roleInfo = signerRoleCheck ? "" : Messages.getMessage(10270006) + " ";
					Logger.logFine(Messages.getMessage(13000086) + roleInfo + Messages.getMessage(13000087) + roleInfo + Messages.getMessage(13000088));

					// We have the public key -> check signature
					try {
						Digest usedDigest = null;
						try {
							// Always asks for index 0, whatever signerIndex is. A failure only
							// loses the algorithm name entry and does not stop verification.
							usedDigest = sigobj.getSignerKey(0);
						}
						catch (Exception ex) {
							Logger.logWarning("unable to get signing algorithm: " + ex.getMessage());
						}

						if (sigobj.hasContent()) {
							if (isPdf)
								sigDetails.add(new TypedValue(32, 34));
							else if (isCms)
								sigDetails.add(new TypedValue(32, 37));

							else if (isXml)
								sigDetails.add(new TypedValue(32, 36));

							else
								sigDetails.add(new TypedValue(32, 31));
							// Records the content digest length, or -1 when there is none.
							byte[] data = sigobj.getContentDigest();
							sigDetails.add(new TypedValue(1008, Integer.toString(null == data ? -1 : data.length)));
							if (usedDigest != null)
								sigDetails.add(new TypedValue(1015, usedDigest.getAlgorithmName()));
							// Verifies against ocspValidFrom, which is the earliest evidence
							// archive date, now, or null when no records were given.
							boolean ok = sigobj.verifyAtTime(signerIndex, ocspValidFrom, validatorFactory.getValidator(onlyValidAt,store), signerRoleCheck, false, sigDetails);
							// An earlier decision is kept; only an unset value takes this result.
							if (null == validSignature)
								validSignature = ok;
						}
						else {
							if (isPdf)
								sigDetails.add(new TypedValue(32, 34));

							else if (isCms)
								sigDetails.add(new TypedValue(32, 37));

							else if (isXml)
								sigDetails.add(new TypedValue(32, 36));

							else
								sigDetails.add(new TypedValue(32, 30));
							if (null != alternateSignedContent)
								sigDetails.add(new TypedValue(1008, Integer.toString(alternateSignedContent.length)));
							if (usedDigest != null)
								sigDetails.add(new TypedValue(1015, usedDigest.getAlgorithmName()));
							// The detached path requires a SignedDataParser2. Any other object
							// type raises ClassCastException, which ends in the outer catch as -2.
							boolean ok = ((SignedDataParser2) sigobj).verifySignature(signerIndex, alternateSignedContent, certPathParams, contentHash, null, ocspValidFrom, signerRoleCheck, sigDetails);
							if (null == validSignature)
								validSignature = ok;
						}
					}
					catch (VerificationException ex) {
						// The exception message is kept so the chain detail line below can show
						// why the signature failed.
						validSignature = false;
						signatureError = true;
						alternateRevocationError = ex.getMessage();
					}
				}


				// A null verdict counts as invalid, as it does when signature bytes were absent.
				boolean signatureValid = null == validSignature ? false : validSignature.booleanValue();
				String validityInfo = signatureValid ? Messages.getMessage(90000076) : Messages.getMessage(10270002);

				// write signer name and path (and possible ocsp failures) to protocol
				chainDetails.add(validityInfo + Messages.getMessage(10050010) + signerCert.getSubject().getDisplayName() + Messages.getMessage(10050011) + (signatureValid ? "" : " " + alternateRevocationError));

				// grab ASN.1 details
				if (null != signature) {
					// SignedDataParser2 gets its own formatted dump; every other handler falls
					// back to toString.
					if (sigobj instanceof SignedDataParser2)
						details2.add(((SignedDataParser2) sigobj).format("", false, false));
					else
						details2.add(sigobj.toString());

					// verify content type
					try {
						// A failed content type check overrides an earlier valid verdict.
						sigobj.verifyContentType();
					}
					catch (Exception ex) {
						validSignature = false;
						chainDetails.add(Messages.getMessage(60006040) + " " + ex.getMessage());
						sigDetails.add(new TypedValue(6040, ex.getMessage()));
					}

					// Only the generic branch sets alternateSignedContent, so this comparison
					// against the object's content digest applies only there.
					if (sigobj.hasContent() && alternateSignedContent != null && !isPdf) {
						digestOk = !ArrayUtil.areEqual(alternateSignedContent, sigobj.getContentDigest());
					}
					// digestOk is non-null only when signedContent was given, so the length read
					// below has its value.
					if (null != digestOk) {
						if (digestOk)
							validSignature = false;
						chainDetails.add(Messages.getMessage(10270005) + " " + (digestOk ? Messages.getMessage(10270006) : "") + " " + Messages.getMessage(10270007));
						sigDetails.add(new TypedValue(digestOk ? 6021 : 35));
						details2.add("Signed document of " + signedContent.length + " bytes length.");
					}
				}

				// write further PDF details
				if (null != sigobj && isPdf) {
					PdfSignature sig = ((PdfSignatureDocument) sigobj).getSignature(signerIndex);
					// Name, Reason and the other text entries are read as ISO-8859-1, and
					// SubFilter as UTF-8.
					if (sig.hasDictionaryKey("SubFilter"))
						sigDetails.add(new TypedValue(1024, sig.getDictionaryEntry("SubFilter", "UTF-8")));
					if (sig.hasDictionaryKey("Name"))
						sigDetails.add(new TypedValue(1020, sig.getDictionaryEntry("Name", "ISO-8859-1")));
					if (sig.hasDictionaryKey("Reason"))
						sigDetails.add(new TypedValue(1022, sig.getDictionaryEntry("Reason", "ISO-8859-1")));
					if (sig.hasDictionaryKey("Notarization"))
						sigDetails.add(new TypedValue(1023, sig.getDictionaryEntry("Notarization", "ISO-8859-1")));
					if (sig.hasDictionaryKey("ContactInfo"))
						sigDetails.add(new TypedValue(1021, sig.getDictionaryEntry("ContactInfo", "ISO-8859-1")));
					if (sig.hasDictionaryKey("Location"))
						sigDetails.add(new TypedValue(1028, sig.getDictionaryEntry("Location", "ISO-8859-1")));
				}

				// copy circumstances found in chain validation
				int chainStatus = signerCheckResult.getChainStatus();
				// Requires chain status 1 and valid key usage. The revocation loops below can only
				// clear it further.
				boolean signerCertOk = chainStatus == 1 && signerCheckResult.isKeyUsageValid();
				chainDetails.addAll(chainDetails2);
				details2.addAll(details3);
				details.addAll(details4);

				boolean ocspError = false;

				// check any included attribute certificates
				if (null != sigobj) {
					// Every attribute certificate runs its own chain validation, which fills
					// caCerts with its path. Revocation is then checked for each adjacent pair in
					// that path.
					Enumeration atcs = sigobj.getAttributeCertificates(signerCert, signerIndex);
					while (null != atcs && atcs.hasMoreElements()) {
						details.add(new TypedValue(2003));

						// validate attribute certificate's path
						AttributeCertificate atc = (AttributeCertificate) atcs.nextElement();
						Vector caCerts = new Vector();
						int atcStatus = validatorFactory.getValidator(onlyValidAt,store).validateChain(atc, checkTime, chainDetails, details2, caCerts, details, onlineOcspPolicy, checkPrimaryCert, onlineOcsp);
						// Any attribute certificate with a bad path marks the signer certificate
						// as not fine.
						if (atcStatus != 1)
							signerCertOk = false;

						// now an OCSP request must be done to the issuer of the attribute certificate
						int origSize = details.size();
						Vector ocspInfo2 = new Vector();
						boolean gotOcspOk = false;
						
						if (null != processor || null != revocationData) {
							if (caCerts.isEmpty())
								Logger.logWarning("No CA cert is known for the attribute certificate -> no OCSP request possible");
							else {
								// Pairs each certificate with the next as its issuer, so the last
								// entry is never checked. A path of 3 gives the pairs (0,1) and
								// (1,2).
								for (int j = 0; j < caCerts.size() - 1; j++) {
									byte[] ocspData = null;
									Certificate2 acert = (Certificate2) caCerts.get(j);
									X509CertImpl ca = (X509CertImpl) caCerts.get(j + 1);
									byte[] encoded = acert.getEncoded();
									// Data source priority: the processor, then the signature
									// object's computeDigest. Known validity windows are used only
									// when both give nothing.
									if (null != processor)
										ocspData = processor.process(encoded);
									if (null == ocspData)
										ocspData = sigobj.computeDigest(encoded, signerIndex);

									ValidityWindow window = null;
									if (null != revocationData)
										window = revocationData.lookupValidity(encoded);

									Vector<TypedValue> details5 = new Vector<TypedValue>();

									if (null != ocspData) {
										details5.add(new TypedValue(2016));
										gotOcspOk = true;

										OcspChecker store1 = validatorFactory.getStore(store);
										OcspResponse ocspresp = new OcspResponse(ocspData);
										ocspresp.setCheckTime(checkTime);
										ocspresp.setSingleResponses(details5);
										byte[] idCertData = null;
										try {
											// verify the response
											store1.verifyResponse(acert, ca, ocspresp.getBasicResponse(), ocspresp, validatorFactory.getValidator(onlyValidAt,store), idCertData, roleCheck);
											ocspInfo = details5.size() > 1 ? details5.get(1) : null;
											// respond to special verification result (expressed by reason)
											if (ocspresp.isVerified())
												ocspInfo = new TypedValue(5005);
										}
										catch (Exception ex) {
											// Status 308 always counts as an error. Any other
											// failure counts only in strict mode.
											if (ex instanceof SecException && ((SecException) ex).getStatus() == 308) {
												Logger.logWarning("Attribute certificate is not valid: " + ex.getMessage());
												ocspError = true;
											}
											else {
												Logger.logWarning("The OCSP response for an attribute certificate cannot be evaluated: " + ex.getMessage());
												Logger.logThrowable(ex);
												ocspError |= strict;
											}
											ocspInfo = details5.size() > 0 ? details5.lastElement() : null;
										} // catch

										Vector ocspCerts = ocspresp.getCertificates();
										if (null != ocspCerts)
											chainDetails.addAll(ocspCerts);
									}
									else if (null != window) {
										// Any end date marks the certificate revoked. The recorded
										// entry carries the window's start date.
										boolean revoked = window.getNotAfter() != null;
										ocspError |= revoked;

										details5.add(new TypedValue(2017));
										ocspInfo = new TypedValue(revoked ? 6026 : 4004, window.getNotBefore());
										details5.add(ocspInfo);

										gotOcspOk = true;
									}

									ArrayUtil.appendAll(details5, ocspInfo2);
									// ocspError persists across pairs and across attribute
									// certificates, so one failure keeps signerCertOk false.
									signerCertOk &= !ocspError ? true : false;
								} // for trough cert chain
							} // else
						} // if processor != null

						// Records a not-available entry when no pair found revocation data. This
						// also happens when neither processor nor revocationData was supplied.
						if (!gotOcspOk) {
							ocspInfo2.add(new TypedValue(2016));
							ocspInfo = new TypedValue(5006);
							ocspInfo2.add(ocspInfo);
						}
						// Nothing was added to details since origSize was taken, so this
						// effectively appends.
						details.addAll(origSize, ocspInfo2);
					} // while atcerts
				} // got signature data object

				int origSize = details.size();
				Vector ocspInfo2 = new Vector();

				// perform OCSP request
				boolean gotOcspOk = false;
				boolean signerOcspError = false;
				if (null != processor || null != revocationData) {
					// The same pairwise walk is applied to the signer chain returned by the
					// certificate check.
					Certificate2[] certChainCert = signerCheckResult.getChainCertificates();

					if (certChainCert == null)
						Logger.logWarning("No CA cert is known for the certificate -> no OCSP request possible");
					else {
						for (int j = 0; j < certChainCert.length - 1; j++) {
							byte[] ocspData = null;
							Certificate2 acert = certChainCert[j];
							X509CertImpl ca = (X509CertImpl) certChainCert[j + 1];
							byte[] encoded = acert.getEncoded();
							if (null != processor) // use alternate ocsp result? (segmented case)
								ocspData = processor.process(encoded);
							if (null == ocspData && null != sigobj)
								ocspData = sigobj.computeDigest(encoded, signerIndex);

							ValidityWindow window = null;
							if (null != revocationData)
								window = revocationData.lookupValidity(encoded);

							Vector<TypedValue> details5 = new Vector<TypedValue>();

							if (null != ocspData) {
								// The signer's own pair (j == 0) gets a different heading code
								// from the higher pairs.
								details5.add(new TypedValue(j == 0 ? 2005 : 2020));

								OcspChecker store1 = validatorFactory.getStore(store);
								OcspResponse ocspresp = new OcspResponse(ocspData);
								// Only the signer's own pair sets firstOcspResponse and gotOcspOk.
								// Revocation data found only for CA pairs still ends in the
								// not-available entry.
								if (j == 0) {
									firstOcspResponse = ocspresp;
									gotOcspOk = true;
								}

								ocspresp.setCheckTime(checkTime);
								ocspresp.setSingleResponses(details5);
								byte[] idCertData = null;
								try {
									// verify the response
									store1.verifyResponse(acert, ca, ocspresp.getBasicResponse(), ocspresp, validatorFactory.getValidator(onlyValidAt,store), idCertData, roleCheck);
									ocspInfo = details5.size() > 1 ? details5.get(1) : null;
									// respond to special verification result (expressed by reason)
									if (ocspresp.isVerified())
										ocspInfo = new TypedValue(5005);
								}
								catch (Exception ex) {
									// Same rule as for attribute certificates: status 308 always
									// counts as an error, other failures only when strict.
									if (ex instanceof SecException && ((SecException) ex).getStatus() == 308) {
										Logger.logWarning("Certificate is not valid: " + ex.getMessage());
										signerOcspError = true;
									}
									else {
										Logger.logWarning("The OCSP response cannot be evaluated: " + ex.getMessage());
										Logger.logThrowable(ex);
										signerOcspError |= strict;
									}
									ocspInfo = details5.size() > 0 ? details5.lastElement() : null;
								}
								Vector ocspCerts = ocspresp.getCertificates();
								if (null != ocspCerts)
									chainDetails.addAll(ocspCerts);
							}
							else if (null != window) {
								boolean revoked = window.getNotAfter() != null;
								signerOcspError |= revoked;

								details5.add(new TypedValue(2007));
								ocspInfo = new TypedValue(revoked ? 6026 : 4004, window.getNotBefore());
								details5.add(ocspInfo);

								if (j == 0)
									gotOcspOk = true;
							}

							ArrayUtil.appendAll(details5, ocspInfo2);
							// Cleared for good once any pair reports an error, because
							// signerOcspError is never reset.
							signerCertOk &= !signerOcspError ? true : false;
						} // for trough cert chain
					} // else
				} // if processor != null

				if (!gotOcspOk) {
					ocspInfo2.add(new TypedValue(2005));
					ocspInfo = new TypedValue(5006);
					ocspInfo2.add(ocspInfo);
				}
				details.addAll(origSize, ocspInfo2);

				// inform of signer's details
				Vector details6 = new Vector();
				// Signer identity entries. They are inserted at the front of details once the
				// result code is decided.
				details6.add(new TypedValue(2004));
				details6.add(new TypedValue(1000, signerCert.getSubject().getCommonName()));

				if (signerCert.hasProfessionalNumber())
					details6.add(new TypedValue(5007));
				String givenName = signerCert.getSubject().getGivenName();
				if (null != givenName)
					details6.add(new TypedValue(1016, givenName));
				String surname = signerCert.getSubject().getSurname();
				if (null != surname)
					details6.add(new TypedValue(1017, surname));
				String organization = signerCert.getSubject().getOrganization();
				if (null != organization)
					details6.add(new TypedValue(1030, organization));
				String organizationalUnit = signerCert.getSubject().getOrganizationalUnit();
				if (null != organizationalUnit)
					details6.add(new TypedValue(1031, organizationalUnit));
				String country = signerCert.getSubject().getCountry();
				if (null != country)
					details6.add(new TypedValue(1032, country));
				String state = signerCert.getSubject().getState();
				if (null != state)
					details6.add(new TypedValue(1033, state));
				String locality = signerCert.getSubject().getLocality();
				if (null != locality)
					details6.add(new TypedValue(1034, locality));
				String email = signerCert.getSubject().getEmailAddress();
				if (null != email)
					details6.add(new TypedValue(1035, email));
				// subject directory attributes
				SubjectDirectoryAttributes2 dirAtts = signerCert.getSubjectDirectoryAttributes();
				if (null != dirAtts) {
					Date date = dirAtts.getDateOfBirth();
					if (null != date) {
						// Formats the date of birth as day.month.year, for example 05.03.1970.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
						details6.add(new TypedValue(1036, dateFormat.format(date)));
					}
					String placeOfBirth = dirAtts.getPlaceOfBirth();
					if (null != placeOfBirth)
						details6.add(new TypedValue(1037, placeOfBirth));
					String gender = dirAtts.getGender();
					if (null != gender)
						details6.add(new TypedValue(1038, gender));
					String citizenship = dirAtts.getCountryOfCitizenship();
					if (null != citizenship)
						details6.add(new TypedValue(1039, citizenship));
				}

				String certificatePolicies = signerCert.getProfessionItems();
				if (null != certificatePolicies)
					details6.add(new TypedValue(1012, certificatePolicies));
				String authorityInfoAccess = signerCert.getProcuration();
				if (null != authorityInfoAccess)
					details6.add(new TypedValue(1018, authorityInfoAccess));

				if (!signerCheckResult.isKeyUsageValid()) {
					Logger.logError("Certificate of the signer does not have the required key usage bits for signature creation.");
					details6.add(new TypedValue(6031));
				}

				// write chain error (if detected before)
				if (signerCertOk && null != signerCheckResult.getRevocationReason()) {
					int chainError = signerCheckResult.getRevocationReason();
					String chainStatusTxt = Messages.getMessage(10100000 + chainError);
					details6.add(new TypedValue(1002, chainStatusTxt));
					declaredKeyUsageValid = chainError <= 1;
				}

				// write keyusage notes
				if (null != declaredKeyUsageValid && !declaredKeyUsageValid.booleanValue()) {
					details6.add(new TypedValue(1010));

					// Together with onlineOcsp, a declared invalid key usage later replaces the
					// final verification level.
					if (onlineOcsp)
						keyUsageOk = true;
				}

				boolean isDigestOk = false;
				if (null != sigobj) {
					String[] audits = sigobj.getCertificateAttributes(signerIndex);
					if (null != audits) {
						// An empty attribute array is noted by its own entry; null adds nothing.
						if (audits.length < 1)
							details6.add(new TypedValue(5008));
						for (int i = 0; i < audits.length; i++)
							details6.add(new TypedValue(5003, audits[i]));
					}

					// write all details (signer + validation) to signature portion
					details.addAll(0, details6);

					if (null != digestOk)
						isDigestOk = digestOk;
					boolean sigOk = null == validSignature ? false : validSignature.booleanValue();

					// Order decides the outcome. A valid signature with any revocation error gives
					// 7, even when the chain was fine. An invalid signature with differing content
					// gives -4 before 10 is considered.
					if (sigOk && (signerOcspError || ocspError))
						retval = 7;
					else if (sigOk && signerCertOk)
						retval = 1; // signature is good, signer's cert fine
					else if (sigOk && !strictKeyUsages)
						retval = 3;
					else if (isDigestOk)
						retval = -4; // the signed content does not match
					else if (signatureError)
						retval = 10;
					else
						retval = 2; // any other failure
				}
				else {
					details.addAll(0, details6);

					// no signature object
					boolean ok = null == validSignature ? false : validSignature.booleanValue();
					// With a document time stamp supplied, only the signature verdict decides 13
					// or 14, and certificate status is ignored. Without it, a failing signature
					// leaves retval at -1.
					if (null != archiveToken3)
						retval = ok ? 13 : 14;
					else if (ok && signerCertOk)
						retval = 4;
					else if (ok && !strictKeyUsages)
						retval = 5;
				}
			} // signerCert != null
			else {
				// No signer certificate at all. The result depends only on whether an evidence
				// record set the validation date.
				if (archiveTsStartsChain)
					retval = 11;
				else
					retval = 12;
			}
		}
		catch (Exception ex) {
			Logger.logThrowable(ex);
			// A SubjectException returns its subject name in the result's value. A PDF parse error
			// supplies its own code. Every other exception gives -2.
			if (ex instanceof SubjectException) {
				value = ((SubjectException) ex).getSubjectName();
				retval = -8;
			}
			else if (ex instanceof PdfParseException) {
				retval = ((PdfParseException) ex).getErrorCode();
			}
			else
				retval = -2;
		}

		// check for add all info's
		if (null != details) {
			// The evidence record details go after everything else collected so far, behind a
			// separator entry.
			if (null != erDetails) {
				details.add(new TypedValue(14));
				ArrayUtil.appendAll(erDetails, details);
			}
			// put info about signature validation before cert chain
			details.addAll(0, sigDetails);
			if (null != ocspInfo) {
				details.insertElementAt(new TypedValue(14), 0);
				details.insertElementAt(ocspInfo, 0);
				details.insertElementAt(new TypedValue(14), 0);
			}

			if (null != ocspWarning) {
				details.insertElementAt(new TypedValue(14), 0);
				details.insertElementAt(ocspWarning, 0);
				details.insertElementAt(new TypedValue(14), 0);
			}
			if (null != certWarning) {
				details.insertElementAt(new TypedValue(14), 0);
				details.insertElementAt(certWarning, 0);
				details.insertElementAt(new TypedValue(14), 0);
			}

			details.insertElementAt(new TypedValue(2006), 0);
			int verificationLevel = 6017;
			// Codes -8 and 10 map to the same level. The default case covers -1, -2, -4, 2, 3 and
			// any PDF parse code.
			switch (retval) {
				case -8:
					verificationLevel = 6027;
					break;
				case 1:
					verificationLevel = 4001;
					break;
				case 4:
					verificationLevel = 4003;
					break;
				case 5:
					verificationLevel = 6022;
					break;
				case 7:
					verificationLevel = 6025;
					break;
				case 10:
					verificationLevel = 6027;
					break;
				case 11:
					verificationLevel = 4007;
					break;
				case 12:
					verificationLevel = 6038;
					break;
				case 13:
					verificationLevel = 4008;
					break;
				case 14:
					verificationLevel = 6041;
					break;
				default:
					verificationLevel = 6022;
					break;
			}
			// These overrides are applied after the switch, and the test certificate check comes
			// last, so a test certificate wins over every other level.
			if (keyUsageOk)
				verificationLevel = 6030;
			if (null != signerCheckResult && signerCheckResult.isTestCertificate())
				verificationLevel = 6032;
			details.insertElementAt(new TypedValue(verificationLevel), 1);


			// add the chaining verification results
			for (Vector hint : v3Hints)
				details.addAll(hint);
			for (Vector hint : dtsHints)
				details.addAll(hint);
			for (Vector hint : archiveTokenHints) // archive time stamp details come last
				details.addAll(hint);


			details.add(new TypedValue(14));
			details.add(new TypedValue(1009));
			// insert result at position 0 of summary vector
			details.insertElementAt(new TypedValue(3000), 0);
		}


		// Null when no signer certificate check ran, for example when no signer certificate was
		// found.
		Integer crlStatus = null == signerCheckResult ? null : signerCheckResult.getRevocationReason();
		return new ValidationResult(retval, chainDetails, details2, details, firstOcspResponse, crlStatus, value);
	} // validateSignature

	/**
	 * Validate a signature. External archive time stamps and a directly included attribute certificate can be inserted.
	 */
	public static ValidationResult validateSignature (ValidatorFactory validatorFactory,byte[] signature, SignatureData sigobj, String id, byte[] signedContent,
			CertificatePathParams certPathParams, String description, byte[] archiveToken2, byte[] archiveToken3, byte[][] evidenceRecords,
			int evidenceRecordHashAlgorithm, ByteProcessor processor, boolean strict, boolean roleCheck, int signerIndex, String secret,
			X509CertImpl[] externalCerts, boolean strictKeyUsages, Long onlyValidAt, boolean onlineOcspPolicy, boolean checkPrimaryCert, boolean checkPrimaryKeyUsage, Date temptime, Connection store) {
		// Fixes contentHash, revocationData and declaredKeyUsageValid to null and online OCSP and
		// CRL checks to false. The secret argument fills the timeStampOid parameter.
		return SignatureValidator.validateSignature(validatorFactory, signature, sigobj, id, signedContent, certPathParams, null, description, archiveToken2,
				archiveToken3, evidenceRecords, evidenceRecordHashAlgorithm, processor, strict, roleCheck, null, signerIndex, secret, externalCerts, strictKeyUsages, onlyValidAt,
				false, null, false, onlineOcspPolicy, checkPrimaryCert, checkPrimaryKeyUsage, temptime, store);
	} 

	/**
	 * Attempt to check signer certificate
	 */
	private static SignerCheckResult checkSignerCertificate(X509CertImpl signerCert, SignatureData sigobj, int signerIndex, ValidatorFactory validatorFactory, boolean strictKeyUsages, boolean onlineOcspPolicy, boolean onlineOcsp, boolean onlineCrls, Date checkTime, Long onlyValidAt, Vector<String> chainDetails2, Vector<String> details3, Vector<TypedValue> details4, Connection store) throws SecException, ParseException {
		// Same check with declaredKeyUsageValid set to null. The strict fallback uses this so that
		// the declared key usage plays no part.
		return checkSignerCertificateWithKeyUsage(signerCert, sigobj, signerIndex, validatorFactory, strictKeyUsages, onlineOcspPolicy, onlineOcsp, null, onlineCrls , checkTime, onlyValidAt, chainDetails2, details3, details4, store);
	}

	/**
	 * Checks the key usage extension, validates the chain at checkTime, and looks up a known
	 * revocation status for the issuers along the chain. All results are bundled into a
	 * SignerCheckResult. details4 is optional; the other detail vectors must be non-null for the
	 * chain validator.
	 */
	private static SignerCheckResult checkSignerCertificateWithKeyUsage(X509CertImpl signerCert, SignatureData sigobj, int signerIndex, ValidatorFactory validatorFactory, boolean strictKeyUsages, boolean onlineOcspPolicy, boolean onlineOcsp, Boolean declaredKeyUsageValid, boolean onlineCrls, Date checkTime, Long onlyValidAt, Vector<String> chainDetails2, Vector<String> details3, Vector<TypedValue> details4, Connection store) throws SecException, ParseException {
		if (null != details4)
			details4.add(new TypedValue(2002));
		boolean keyUsageOk = true;
		boolean onlineCrls2 = onlineCrls;
		// check needed key usage bits
		Extension[] bits = signerCert.getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));
		// No extension leaves keyUsageOk true. Two or more extensions fail. Exactly one passes
		// when either digitalSignature or nonRepudiation is set, and nonRepudiation also clears
		// the onlineCrls flag.
		if (bits != null) {
			if (1 != bits.length) {
				Logger.logError("Certificate of the signer contains several keyUsage extensions.");
				keyUsageOk = false;
			}
			else {
				KeyUsageExtension ku = (KeyUsageExtension) bits[0];
				keyUsageOk = ku.isDigitalSignature() || ku.isNonRepudiation();
				onlineCrls2 &= !ku.isNonRepudiation();
			}
		}

		Vector chain = new Vector();
		// verification path is validated; the certs used are returned
		CertChainValidator signerCertValidator = validatorFactory.getValidator(onlyValidAt,store);
		// A missing validator is reported as a SecException rather than failing later on a null
		// reference.
		if (null == signerCertValidator)
			throw new SecException("cert chain validator is null");
		// add the certificates contained in the signature
		if (null != sigobj)
			signerCertValidator.add(sigobj.getX509Certificates(signerIndex));
		// The signature's embedded certificates are added to this validator instance before the
		// chain is built. The chain vector is filled with the certificates used, starting with the
		// signer.
		int chainStatus = signerCertValidator.validateChain(signerCert, checkTime, chainDetails2, details3, chain, details4, strictKeyUsages, onlineOcspPolicy, onlineOcsp, declaredKeyUsageValid);
		Certificate2[] certChainCert = (Certificate2[]) chain.toArray(new Certificate2[chain.size()]);

		// analyze certificate revocation status
		boolean certError = false;
		boolean crlChecked = false;
		Integer crlStatus = null;
		if (!signerCert.isTestCertificate()) {
			// look up a known status for the issuers along the chain
			for (int i = 0; i < certChainCert.length - 1; i++) {
				Certificate2 acert = certChainCert[i];
				IssuerKey hashcode = new IssuerKey(acert.getIssuer(), null);
				crlStatus = signerCertValidator.getCertStore().getIndexOf(hashcode);
				if (null != crlStatus) {
					certError = CertChainResult.isValidReason(crlStatus.intValue());
					crlChecked = CertChainResult.isNotBaseReason(crlStatus.intValue());
					break;
				}
			}
		}
		else {
			// A test certificate skips the lookup and returns status 8.
			Logger.logWarning("Signature certificate seems to be a Medisign TEST certificate.");
			crlStatus = 8;
		}

		return new SignerCheckResult(keyUsageOk, onlineCrls2, chainStatus, certError, crlChecked, certChainCert, crlStatus);
	}

}
