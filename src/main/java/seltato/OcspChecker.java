package seltato;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements client-side OCSP checker logic.
 */
public class OcspChecker
{
    // Maps certificate issuers to the configured OCSP responders
    private Hashtable<IssuerKey,NamedConfig> responders = null;

    // Configuration from where additional timing and connection
    // settings can be read.
    private ReaderSettings config = null;

    // For the creation of nonces.
    private Random random;

    // Settings handed over to the HTTPS connections.
    private TlsSessionCache httpSettings = null; 

    // The timeouts handed over to the HTTPS connections.
    private int connectTimeout;
    private int readTimeout;

    // Mapping OCSP URLs to time stamps showing the last connect error.
    private static Map<String,Long>lastConnectFailures = new TreeMap<String,Long>();

    // Minimum time in milli seconds before an OCSP URL is tried again
    // after a connect error.
    private long minRetryInterval = 0;

    /**
     * Creates an instance of this class for querying online OCSP
     * responders.
     *
     * @param responders Maps CAs to configured OCSP responders.
     * @param httpSettings Handed over to the HTTPS connections to the
     * OCSP responders.
     * @param connectTimeout Connection timeout handed over to the
     * HTTPS connections.
     * @param readTimeout Read timeout handed over to the HTTPS
     * connections.
     * @param config Source of the retry interval, the read timeout, the
     * time tolerance and the connection type. May be null.
     */
    public OcspChecker (Hashtable<IssuerKey,NamedConfig> responders,
			TlsSessionCache httpSettings, int connectTimeout,
			int readTimeout, ReaderSettings config) {
	this.config = config;
 	this.responders = responders;

	random = new java.security.SecureRandom();

	this.httpSettings = httpSettings;
	this.connectTimeout = connectTimeout;
	this.readTimeout = readTimeout;

	if (null != config) {
	    // Without a config the interval stays 0, so failed URLs are retried at once.
	    minRetryInterval = config.getOcspRetryThresholdMillis();
	    Logger.logNotice("Configured minimum time after which a new OCSP " +
			  "request will be sent to an OCSP URL to which the " +
			  "connection has just failed is " + minRetryInterval +
			  " milli seconds.");
	}

    } // Constructor OcspChecker



    /**
     * Sends an online OCSP request for the given certificate and
     * verifies the response.
     *
     * @param cert Certificate to be checked for revocation. Must not be
     * null.
     * @param issuer Used for getting the hash of the issuerKey.
     * @param withNonce Adds a nonce to the OCSP request. The nonce is
     * verified in the response. If this verification is successful then
     * the time given in the OCSP response is not checked.
     * @param response Receives the data transferred in the response.
     * @param defaultUrl The responder URL that can be used as a
     * fallback.
     * @param useDefaultUrl Whether the default URL shall always be used
     * (true) or only as fallback (false). 
     * @param validator Used for checking the OCSP signer's certificate.
     * @exception SecException If the certificate is null, no
     * responders are configured, or the request or the verification of
     * the response fails.
     */
    public void checkCertificate (Certificate2 cert, X509CertImpl issuer,
				  boolean withNonce,
				  OcspResponse response,
				  String defaultUrl,
				  boolean useDefaultUrl,
				  CertChainValidator validator)
	throws SecException
    {
	Logger.logDetail("OCSP: Checking X.509 certificate");

	if (cert == null)
            throw new ConnectorException(Messages.getMessage(61000008));
    
	NamedConfig responder = null; // needed for the responder URL
	// A null table fails even when a default URL would be usable. A missing entry for the issuer
	// only leaves responder null, and the URL is then taken from the certificate or the default.
	if (null != responders) {
	    IssuerKey issuerId = new IssuerKey(cert.getIssuer(), null);

	    responder = responders.get(issuerId);

	    queryResponder(cert, issuer, withNonce, response,
			   defaultUrl, useDefaultUrl, responder, validator);
	}
	else {
	    throw new ConnectorException(Messages.getMessage(61000009));
	}

    } // checkCertificate


    /**
     * Uses the OCSP URL from the certificate to check and if that is
     * not available the URL of the configured responder.
     */
    private final String findResponderUrl (NamedConfig responder,
					   Certificate2 cert) {
	String serverUrl = null;

	Extension exts[] = cert.getExtensions
	    (new ObjectIdentifier(ObjectIdentifier.AUTHORITY_INFO_ACCESS));
	if (null != exts) {
	    if (exts.length > 1) {
		Logger.logWarning("Several OCSP URLs in the certificate " +
			       "to check.");
	    }
	    // Only the first Authority Information Access extension is read, even when several are
	    // present.
	    serverUrl = ((AuthorityInfoAccess) exts[0]).getOcspUrl();
	}

	// check first, whether a URL was returned
	if (null == serverUrl) { serverUrl = null; }
	else {
	    serverUrl = serverUrl.trim();
	    if (serverUrl.isEmpty())
		serverUrl = null;
	}
  
	// if not try to use it from configuration
	if (serverUrl == null) {
	    Logger.logWarning("No OCSP URL found in the certificate to check.");
	    serverUrl = 
		(null == responder) ? null : responder.getName();
	}

	// Is there an OCSP server available at all?
	if (serverUrl == null) { serverUrl = null; }
	else {
	    serverUrl = serverUrl.trim();
	    if (serverUrl.isEmpty())
		serverUrl = null;
	}

	return serverUrl;

    } // findResponderUrl ()



    /**
     * Creates an object for an HTTP request.
     *
     * @param serverURL URL of the remote server.
     * @param requ The request content.
     * @param jucRequired Enforces the usage of the JDK URL connection
     * (JUC).
     */
    private final HttpRequest createConnection (String serverURL,
						byte [] requ,
						boolean jucRequired) 
	throws SecException, IOException, MalformedURLException {
	HttpRequest init = null;
	// A read timeout from the config replaces the constructor's value.
	int readTimeout =
	    (null != config) ? config.getOcspReadTimeout() : this.readTimeout;

	// The plain request gets only the effective read timeout; the timed request gets the connect
	// timeout, the constructor's read timeout and the effective one.
	if (jucRequired) {
	    init = new OcspPostRequest(serverURL, readTimeout, requ);
	}
	else {
	    // start HTTPS call
	    init = new TimedOcspPostRequest(serverURL, httpSettings,
					    connectTimeout, this.readTimeout,
					    readTimeout, requ);
	}

	return init;

    } // createConnection


    /**
     * Sends an OCSP request to the server defined in the certificate
     * (or, if no such server is defined there, to the configured or the
     * default one), reads the OCSP response and verifies it.
     *
     * @param cert Certificate to be checked for revocation.
     * @param issuer Used for getting the hash of the issuerKey.
     * @param withNonce Adds a nonce to the OCSP request. The nonce is
     * verified in the response. If this verification is successful then
     * the time given in the OCSP response is not checked.
     * @param response Receives the data transferred in the response.
     * @param defaultUrl The responder URL that can be used as a
     * fallback.
     * @param useDefaultUrl Whether the default URL shall always be used
     * (true) or only as fallback (false). 
     * @param responder The configured responder for the certificate to
     * check. May be null.
     * @param validator Used for validating the OCSP signer's
     * certificate. Will be modified.
     */
    private final void queryResponder (Certificate2 cert, X509CertImpl issuer,
				       boolean withNonce, OcspResponse response,
				       String defaultUrl,
				       boolean useDefaultUrl,
				       NamedConfig responder,
				       CertChainValidator validator)
        throws SecException {
	String serverURL = null;
	HttpRequest httpReq = null;
	byte[] nonceW1 = null;
	OcspResponse2 resp;

	// With useDefaultUrl the certificate and configuration are ignored. Otherwise the order is
	// certificate URL, configured responder, then defaultUrl.
	if (useDefaultUrl) {
	    serverURL = defaultUrl;
	    if (null == serverURL) {
		throw new ConnectorException
		    (316, 
		     "Online certificate revocation check not possible. " +
		     "The specified default OCSP URL that shall always be " +
		     "used is null.");
	    }
	}
	else {
	    serverURL = findResponderUrl(responder, cert);
	    if (serverURL == null) { serverURL = defaultUrl; }
	}

	if (null == serverURL) {
	    throw new ConnectorException
		(316, Messages.getMessage(61000016));
	}

	try {
	    OCSPRequest requ = new OCSPRequest(issuer, cert);
	    if (withNonce) {
		// The nonce is the hash of random bytes.
		byte[] nonceProp = new byte[20];
		random.nextBytes(nonceProp);
		Sha1Digest hash = new Sha1Digest();
		hash.update(nonceProp);
		nonceW1 = hash.digest();
		requ.setRequestExtensions(new AsnOctetString(nonceW1));
	    }
	    byte[] content = requ.getEncoded();

	    Logger.logNotice("OCSP: Certificate SN=" +
			  cert.getSerialNumber() + ", issuer=" +
			  cert.getIssuer().getDisplayName() +
			  " will be checked at " + serverURL);

	    // The prefix test is case-insensitive and covers both "http" and "https" URLs; anything
	    // else fails with 316.
	    if (serverURL.toLowerCase().startsWith("http")) {
		// use JUC if configured
		boolean jucRequired = 
		    null != config ? config.isJdkUrlConnectionEnabled() : false;

            Long problem = lastConnectFailures.get(serverURL);

	    // A URL whose last connect error is younger than minRetryInterval is refused without a
	    // network call. With an interval of 60000 ms and a failure 20000 ms ago, diff is 20000 and
	    // the request fails at once. With the default interval of 0 the refusal never applies, so
	    // every call tries the URL again.
	    if (null != problem) {
		// skip URLs that failed only shortly before
		long diff = System.currentTimeMillis() - problem.longValue();
		if (diff < minRetryInterval) {
		// This ConnectException is thrown outside the inner try, so it does not refresh the
		// failure time stamp; it reaches the IOException handler below and becomes status 313.
		throw new java.net.ConnectException
		("Will not try to connect to the OCSP URL " + serverURL +
		 " since the last connect error to it was only " +
		 diff + " ms ago.");
	    }

	    // Once the interval has passed the entry is dropped, so a new failure records a fresh time
	    // and a success leaves no entry.
	    lastConnectFailures.remove(serverURL);
	    }

		try {
		    httpReq = createConnection(serverURL, content, jucRequired);
		    httpReq.sendRequest();
		}
		catch (ConnectException e) {
		    Logger.logWarning("Connections to the OCSP responder at " +
			       serverURL + " are not possible. " +
			       "Will not try this URL again for " +
			       minRetryInterval + " milliseconds in order to " +
			       "avoid repeated timeouts: " +
			       e.getMessage());
            Logger.logThrowable(e);
            // The time stamp goes into the static map shared by all instances, so one failure
            // blocks the URL for every checker. The key is the exact URL string.
            lastConnectFailures.put(serverURL,
				System.currentTimeMillis());
            throw e;
		}
	    
		// read the response body
		byte[] respContent;
		try {
		    respContent = httpReq.readResponse(false).getData();
		}
		catch (Exception e) {
		    Logger.logThrowable(e);
		    throw new ConnectorException
		        (313,
			 "OCSP HTTP Request for " + serverURL +
			 " failed: " + e.getMessage());
		}
		
		resp = new OcspResponse2(respContent);
		// This time becomes the check time in verifyResponse, both for the revocation comparison
		// and for the response age.
		if (response != null) {
		    response.setCheckTime(new Date());
		}
	    }
	    else {
		throw new ConnectorException
		(316, "Invalid OCSP-URL defined: " +
		 serverURL);
	    }
	}
	catch (MalformedURLException e) {
	    Logger.logThrowable(e);
	    throw new ConnectorException
		(313, "OCSP Request not possible, " +
		 "because server URL " + serverURL +
		 " not ok.");
	}
	catch (InterruptedIOException e) {
	    Logger.logThrowable(e);
	    throw new ConnectorException
	        (313, "OCSP Request not possible, " +
		 "because read from server timed out for " +
		 serverURL + ".");
	}
	catch (IOException e) {
	    Logger.logThrowable(e);
	    throw new ConnectorException
	        (313, "OCSP Request not possible due to " +
		 "Connection error for " +
		 serverURL + ".");
	}
	catch (ParseException e) {
	    Logger.logThrowable(e);
	    throw new ConnectorException
	        (314, "OCSP Response from " +
		 serverURL + " cannot be parsed.");
	}
	finally {
	    // Closing runs on every path; a failing close is only logged, so it never replaces the
	    // exception already being thrown.
	    if (null != httpReq)
		try {
		    httpReq.close();
		}
		catch (Exception e) {
		    Logger.logWarning("HTTP client for an OCSP request " +
				   "could not be closed: " + e.getMessage());
		}
      }

	// Requests sent by this class always have the response time checked, unless the nonce matched.
	verifyResponse(cert, issuer, resp, response, validator,
		       nonceW1, true);

    } // queryResponder (...)


    /**
     * Verifies the given OCSP response for the given certificate and
     * writes the results into the given response object.
     *
     * @param cert Checked customer certificate.
     * @param issuer Issuer of the checked customer certificate.
     * @param resp The parsed OCSP response.
     * @param response Receives the messages, typed states and status
     * codes of this verification.
     * @param validator Used for validating the OCSP signer's
     * certificate.
     * @param nonceW1 Null or the nonce sent in the request. If the
     * response returns the same nonce then the response time is not
     * checked.
     * @param verifyTimes Whether the response time shall be checked.
     * @exception ConnectorException If the response is not acceptable
     * or the certificate was revoked before the check time.
     */
    public void verifyResponse (Certificate2 cert, X509CertImpl issuer,
				OcspResponse2 resp,
				OcspResponse response,
				CertChainValidator validator,
				byte[] nonceW1,
				boolean verifyTimes)
	throws ConnectorException {
	Vector<String> createdBy = new Vector<String>();
	Digest hashAlg = null;
	CertStatus[] crtSt = null;
	CertId certID = null;
	String errMsg = "";
	Vector<TypedValue> lTypedAuthStates = new Vector<TypedValue>();
	// Defaults to now; replaced by the check time held by the response object when one is set.
	Date checkTime = new java.util.Date ();

	if (response != null) {
	    // share the message list 
	    response.setCertificates(createdBy);
	    if (response.getCheckTime() != null) {
		checkTime = response.getCheckTime();
	    }
	    lTypedAuthStates = response.getSingleResponses(); // may be null
	}
	
	// Preset to 308 so every exception below leaves this status unless a branch overwrites it
	// before throwing.
	response.setCertStatus(308);

	if (resp.getStatusCode() != OcspResponse2.STATUS_SUCCESSFUL) {
	    String msg = resp.getStatusText() + ".\n";
	    createdBy.add(msg);
	    throw new ConnectorException (318, msg);    
	}

	crtSt = resp.getSingleResponses();
	if (null == crtSt) {
	    Logger.logError(resp.toString());
	    throw new ConnectorException("No cert status in OCSP response.");
	}
	else if (crtSt.length != 1) {
	    // Exactly one single response is required; a response covering several certificates is
	    // rejected.
	    throw new ConnectorException("crtSt!=1");
	}

	certID = crtSt[0].getCertId();
	
	// Check correspondence with customer certificate.
	if (!certID.getSerialNumber().equals(cert.getSerialNumber())) {
	    String msg = "Received OCSP response for " +
		"the wrong customer certificate.\n";
	    createdBy.add("OCSP: " + msg);
	    if (null != lTypedAuthStates) {
		lTypedAuthStates.add(new TypedValue(6034));
	    }
	    response.setCertStatus(309);
	    throw new ConnectorException(309, msg);
	}
	
	try {
	    hashAlg = DigestFactory.getDigest
		(certID.getHashAlgorithm().getAlgorithm());
	} 
	catch (SubjectException e) {
	    String msg = "OCSP: Received OCSP response with " +
		"hashAlg " + certID.getHashAlgorithm().getAlgorithm() +
		".\n";
	    createdBy.add(msg);
	    if (null != lTypedAuthStates) {
		lTypedAuthStates.add(
				 new TypedValue(6034));
	    }
	    response.setCertStatus(309);
	    throw new ConnectorException(309,
					 msg);
	}
	
	// compare IssuerNameHash
	if (cert instanceof X509CertImpl) {
	    try {
		hashAlg.update(cert.getIssuer().getEncoded());
	    } 
	    catch (Exception e) {
		String msg = "OCSP: Cannot check tbsCert name " +
		    "in response: " + e + "\n";
		createdBy.add(msg);
		if (null != lTypedAuthStates) {
		    lTypedAuthStates.add(
				     new TypedValue(6034));
		}
		response.setCertStatus(309);
		throw new ConnectorException(309,
					     msg);
	    }
	    
	    if (!ArrayUtil.areEqual(hashAlg.digest(), 
				     certID.getIssuerNameHash())) {
		String msg = "OCSP : Received OCSP response for the " +
		    "wrong certificate (name).\n";
		createdBy.add(msg);
		if (null != lTypedAuthStates) { 
		    lTypedAuthStates.add(
				     new TypedValue(6034));
		}
		
		response.setCertStatus(309);
		throw new ConnectorException(309,
					     msg);
	    }
	}
	// compare IssuerKeyHash
	if (cert instanceof X509CertImpl) {
	    hashAlg.reset();
	    byte[] keyEncoded = issuer.getEncodedPublicKey();
	    hashAlg.update(keyEncoded);
	    if (!ArrayUtil.areEqual(hashAlg.digest(),
				     certID.getIssuerKeyHash())) {
		// Retry with a leading zero byte before the key.
		hashAlg.reset();
		byte[] padded = new byte[keyEncoded.length + 1];
		System.arraycopy(keyEncoded,0,padded,1,keyEncoded.length);
		hashAlg.update(padded);
		if (!ArrayUtil.areEqual(hashAlg.digest(),
					 certID.getIssuerKeyHash())) {
		    String msg = "OCSP: Received OCSP response for the " +
			"wrong certificate (key).\n";
		    createdBy.add(msg);
		    response.setCertStatus(309);
		    if (null != lTypedAuthStates) {
			lTypedAuthStates.add
			    (new TypedValue(6034));
		    }
		    throw new ConnectorException
			(309, msg);
		} 
		Logger.logWarning
		    ("OCSP responder's issuerKeyHash not OCSPv2 compliant");
	    }
	}
	    
	if (null != lTypedAuthStates) {
	    lTypedAuthStates.add(new TypedValue
				 (1004,
				  resp.getProducedAt()));
	}
	
	boolean done = false;
	if (nonceW1 != null) {
	    ValueWrapper nonceW2 =
		resp.getNonce();

	    if (null == nonceW2) {
		Logger.logWarning("The OCSP responder did not return " +
			   "a nonce, although one was requested.");
	    }
	    else {
		Asn1Encodable val = nonceW2.getWrappedValue();
		if (null != val) {
		    byte[] tmp = null;
		    try {
			tmp = val.encode();
		    }
		    catch (IOException e) {
			Logger.logInfo("Resp nonce encode: " +  e);
		    }
		    
		    // The encoded value of the returned nonce must equal the 20 bytes sent; any difference
		    // fails with 319 before the signature is checked.
		    done = ArrayUtil.areEqual(nonceW1, tmp);
		    if (!done) {
			String msg;
			msg = "OCSP responder did not return the " +
			    "correct nonce\n";
			createdBy.add(msg);
			if (null != lTypedAuthStates) { 
			    lTypedAuthStates.add(new TypedValue
					     (6024));
			}
			throw new ConnectorException
			    (319, msg);
		    }
		    else {
			String msg;
			msg = "OCSP responder returned the correct nonce. " +
			    "Check of the response time skipped.";
			createdBy.add(msg+"\n");
			Logger.logFine(msg);
		    }
		}
	    }
	}

	Date thisUpdate = crtSt[0].getThisUpdate();
	Date nextUpdate = crtSt[0].getNextUpdate();
	String updateMsg = "OCSP response producedAt=" +
	    resp.getProducedAt() +
	    ", thisUpdate=" +
	    thisUpdate + ", nextUpdate=" + nextUpdate + ".";
	Logger.logFine(updateMsg);

	// A matching nonce sets done and skips the age check. A missing nonce only logs a warning, so
	// the age check still runs. The check time comes from the response object; if that time is
	// null, checkResponseAge checks nothing.
	if (!done && verifyTimes) {
	    try {
		checkResponseAge (resp.getProducedAt(), nextUpdate,
				  response.getCheckTime());
	    }
	    catch (ConnectorException e) {
		// Only the "too old" status 310 is turned into an unknown certificate status and error
		// 319; any other status passes through unchanged.
		if (e.getStatus() == 310) {
		    response.setCertStatus(2);
		    createdBy.add (e.getMessage());
		    if (null != lTypedAuthStates) {
			lTypedAuthStates.add(new TypedValue(6016));
		    }
		    throw new ConnectorException(319,
						 e.getMessage());
		}
		else {
		    throw e;
		}
	    }  
	}


	// verify whether the archive cut off date is before the client 
	// certificate's validity end.
	Date endTime = resp.getEndTime();
	// Rejected when the certificate expires before the responder's archive cutoff; Date.before is
	// strict, so equal dates are accepted.
	if ((null != endTime) && cert.getNotAfter().before(endTime)) {
	    String msg = "OCSP responder's archive cut off date " +
		endTime + " is after the expiry date " +
		cert.getNotAfter() + " of the checked " +
		"certificate. Therefore the answer of the OCSP " +
		"responder is not reliable.";
	    response.setCertStatus(2);
	    createdBy.add(msg);
	    if (null != lTypedAuthStates) {
		lTypedAuthStates.add(new TypedValue(6033));
	    }
	    throw new ConnectorException(324, msg);
	}
	
        boolean verified = false;
        errMsg = "";
        // Any exception from signature verification counts as a failed verification, and its
        // message is appended to the error text.
        try {
                verified = resp.verifySignature(issuer);
        } catch (Exception e) {
                Logger.logThrowable(e);
                errMsg = e.getMessage();
        }

        if (!verified) {
                errMsg = "OCSPResponse for Client Certificate " +
                         "failed: verify! " + errMsg + "\n";
                createdBy.add("OCSP: " + errMsg);
		if (null != lTypedAuthStates) {
		    lTypedAuthStates.add (new TypedValue (6035));
		}

		response.setCertStatus(307);
                throw new ConnectorException(307, errMsg);
        }

        X509CertImpl signer = resp.getSignerCertificate();
        // Runs after the signature check; it throws status 311 when the signer's chain does not
        // validate.
        verifySigner(signer, resp.getCertificates(),
		     resp.getProducedAt(), validator, createdBy,
		     lTypedAuthStates);

        boolean ocspSigning = false;
        Extension[] exts = signer.getExtensions(new ObjectIdentifier(ObjectIdentifier.EXTENDED_KEY_USAGE));
        if (exts != null) {
                // At most one extended key usage extension is allowed. A signer certificate
                // without that extension leaves ocspSigning false and is rejected below.
                if (1 != exts.length) {
                        errMsg = "Certificate of the signer of the OCSP " +
                                 "response contains several extKeyUsage " +
                                 "extensions.\n";
			createdBy.add (errMsg);
			throw new ConnectorException (311,
						      errMsg);
                }
                
                ocspSigning = ((ExtKeyUsage) exts[0]).isOcspSigning();
        }
        
        if (!ocspSigning) {
                errMsg = "Certificate of the signer of the OCSP response is not " +
                         "allowed to sign OCSP.\n";
                createdBy.add (errMsg);
		if (null != lTypedAuthStates) {
		    lTypedAuthStates.add(new TypedValue(6036));
		}
                throw new ConnectorException(311, errMsg);
        }

	if (response != null) {
	    try {
		// A failure while parsing or copying the status texts is only logged and does not stop the
		// verification.
		response.parseResponse(resp.getEncoded());
		// update status messages
		if (null != createdBy && resp != null) {
		    createdBy.add(new String("Online check status:"));
		    createdBy.add(resp.getStatusText());
		    createdBy.add(new String("Online cert status:"));
		    for (int i = 0; i < crtSt.length; i++)
			createdBy.add(new String(crtSt[i].toString()));
		}
	    }
	    catch (Exception e) {
		Logger.logError("encode OCSP response: " + e.toString());
	    }
	}

        // A good status still has to pass the optional cert hash check; a revoked one is accepted
        // only when revoked at or after the check time.
        if (crtSt[0].getStatus() == 2) { // unknown
	    response.setCertStatus(2);
	    String lOutString = "Status of certificate is unknown.\n";
	    createdBy.add(lOutString);
	    if (lTypedAuthStates != null) 
	        lTypedAuthStates.add(new TypedValue 
				     (6015));
	    throw new ConnectorException(319, lOutString);
	}
	else if (crtSt[0].getStatus() == 0) { // good
	    CertificateHash oids = (CertificateHash)
		crtSt[0].getExtension(new ObjectIdentifier (ObjectIdentifier.ISIS_CERT_HASH));
	    // The cert hash extension is optional; when present, its hash must equal the digest of the
	    // complete encoded certificate.
	    if (null == oids) {
		createdBy.add("\nWARNING: No ISIS-MTT cert hash in OCSP " +
			      "response.\n");
	    }
	    else {
		Digest certHash = null;
		ObjectIdentifier alg = oids.getHashAlgorithm().getAlgorithm(); 
		try {
		    certHash = DigestFactory.getDigest(alg);
		} 
		catch (SubjectException e) {
		    String msg = "Unknown cert hash algorithm in OCSP " +
			"response: " + alg.toString() + ": " +
			e.getMessage() + "\n";
		    createdBy.add("OCSP: " + msg);
		    response.setCertStatus(307);
		    throw new ConnectorException(307,
						 msg);
		}
		byte[] hashVal = null;
		try {
		    certHash.update(cert.getEncoded());
		    hashVal = certHash.digest();
		} 
		catch (Exception e) {
		    String msg = "Cannot get DER encoding of cert to " +
			"compare OCSP hash.\n";
		    createdBy.add("OCSP: " + msg);
		    response.setCertStatus(307);
		    throw new ConnectorException(307,
						 msg);
		}
		if (!ArrayUtil.areEqual(hashVal, oids.getHash())) {
		    String msg = "Cert hash from OCSP " +
			"responder is wrong.\n";
		    createdBy.add("OCSP: " + msg);
		    response.setCertStatus(307);
		    throw new ConnectorException(307,
						 msg);
		}
	    }
	    if (lTypedAuthStates != null) {
		// The vector already holds the producedAt entry added above, so its size is at least 1 and
		// inserting at index 1 is in range; that insert makes the size at least 2, so index 2 is
		// in range too. Swapping the two inserts keeps both in range but changes their order.
		lTypedAuthStates.insertElementAt
		    (new TypedValue (4000), 1);
		lTypedAuthStates.insertElementAt
		    (new TypedValue (14), 2);
	    }
        }
	else if (crtSt[0].getStatus() == 1) { // revoked
	    Date revokeDate = crtSt[0].getRevocationTime();
	    response.setRevocationTime(crtSt[0].getRevocationTime());
	    response.setRevocationReason(crtSt[0].getRevocationReason());
            if (null == revokeDate) {
                String msg = "Certificate was revoked but the revocation " + 
                             "date is not specified in the OCSP response.";
                Logger.logError("OCSP Response: " + msg);
                if (null != lTypedAuthStates) {
		    lTypedAuthStates.add(
				     new TypedValue(6014));
                }
                throw new ConnectorException(308, msg);
            }
	    if (lTypedAuthStates != null) { 
            	lTypedAuthStates.add(new TypedValue(5004,
						    revokeDate));
	    }
	    // Date.before is strict: a revocation time equal to the check time is treated as after it
	    // and does not reject the certificate.
	    if (revokeDate.before(checkTime)) {
		response.setCertStatus(1);
		String msg = "Certificate was revoked on " +
		    revokeDate.toString() + " before checkDate " +
		    checkTime.toString();
		Logger.logDetail("OCSP Response: " + msg);
		if (null != lTypedAuthStates) {
		    lTypedAuthStates.add(
				     new TypedValue(6013));
		}
		throw new ConnectorException(308, msg);
	    }
	    else {
		Logger.logDetail("OCSP Response : Certificate was revoked on "
			      + revokeDate.toString() + " after checkDate " +
			      checkTime.toString());
		if (null != lTypedAuthStates) {
		    lTypedAuthStates.add(
				     new TypedValue(5005));
		}
	    }
	    response.setVerified(true);
	}
        // Reached for a good status and for a revocation at or after the check time.
        response.setCertStatus(0);
    } // verifyResponse


    /** Verifies the certificate of the signer of an OCSP response.
     */
    private final void verifySigner(Certificate2 signerCert,
				    X509CertImpl[] checkedChain,
				    Date producedAt,
				    CertChainValidator validator,
				    Vector<String> createdBy,
				    Vector<TypedValue> lTypedAuthStates)
	throws ConnectorException {
	if (validator == null) {
	    throw new ConnectorException
		(311, "No chain validator!");
	}
	else {
	    // lErrors here is not used at the moment
	    Vector<String> lErrors = new Vector<String>();
	    String sigrName = "";

	    if (signerCert instanceof X509CertImpl) {
		X500Name lCommon =
		    ((X509CertImpl) signerCert).getSubject();

		sigrName = " '" + lCommon.getDisplayName() + "'";
		Logger.logNotice("OCSP response signed by" + sigrName);
		X509CertImpl[] crts = null;
		try {
		    crts = validator.findCertificates(lCommon, null);
		}
		catch (Exception e) {
		    Logger.logThrowable(e);
		    throw new ConnectorException
			("Could not ask the chain validator for a " +
			 "certificate having the same subject name " +
			 "as the OCSP signing certificate " +
			 sigrName + " : " + e.toString());
		}

		if (null != crts) {
		    // Use the validator's own copy of the signer's
		    // certificate, if it has one.
		    for(X509CertImpl lCert : crts) {
			if (ArrayUtil.areEqual(lCert.getEncoded(),
						signerCert.getEncoded()))
			    signerCert = lCert;
		    }
		}
	    }

	    createdBy.add(Messages.getMessage(61000013) + sigrName);
	    // Adds the certificates carried in the response to the caller's validator, which keeps
	    // them after this call.
	    validator.add(checkedChain);

	    int lTrust =
		validator.validateChain
		(signerCert, producedAt, createdBy, lErrors, null,
		 lTypedAuthStates, true, true, false);

	    // Only a result of 1 from validateChain is accepted; any other value rejects the signer.
	    if (1 != lTrust) {
		Logger.logError("OCSP: untrusted signing certificate: " +
			     signerCert.toString());
		throw new ConnectorException
		    (311, "Certificate chain for the " +
		     "signer of the OCSP response could not be validated");
	    }
	}

    } // verifySigner


    /**
     * Checks for the age that is regarded tolerable for an OCSP response
     * at its check time.
     *
     * @param producedAt The timestamp formulated by the responding OCSP
     * server.
     * @param nextUpdate The announced next update of the response. If
     * null then {@code producedAt} is compared with the check date
     * instead.
     * @param checkDate The date to check against. If null then nothing
     * is checked.
     * @exception ConnectorException With status 310 if the response is
     * too old.
     */
    private final void checkResponseAge (Date producedAt, Date nextUpdate,
					 Date checkDate) 
	throws ConnectorException {
	if (checkDate == null)
	    return;
	else {
	    int seconds = 30;
	    if (null != config) {
		seconds = config.getOcspTimeTolerance();
		// A configured tolerance of zero or less turns the age check off entirely. Without a
		// config the built-in 30 seconds apply.
		if (0 >= seconds) {
		    Logger.logWarning("OCSP response age not checked, " +
				   "according to properties.");
		    return;
		}
		else
		    Logger.logNotice("OCSP time tolerance set to " + seconds +
				  " seconds, according to properties.");
	    }
	    
	    if (nextUpdate == null) {
		Logger.logFine("Maximum accepted OCSP response age at check " +
			    "date " + seconds + " seconds.");
		// The integer division drops fractional seconds. With the default tolerance of 30 s, a gap
		// of 30999 ms gives 30 and is accepted, while 31000 ms gives 31 and is rejected.
		if ((checkDate.getTime() - producedAt.getTime()) / 1000 >
		    seconds) {
		    String msg = "Status of certificate is unknown, " +
			"because the OCSP response was produced at " + 
			producedAt + ". That is more than the accepted " + 
			seconds + " seconds before the check date " + 
			checkDate;
		    Logger.logError(msg);

		    throw new ConnectorException(310, msg);
		}
	    }
	    else {
		Logger.logFine("Maximum accepted exceedance of the " +
			    "announced next update of the OCSP response " + 
			    "at check date " + seconds + " seconds.");
		// When nextUpdate is present it is the reference instead of producedAt, so the response
		// stays acceptable until tolerance seconds past nextUpdate.
		if ((checkDate.getTime() - nextUpdate.getTime()) / 1000 >
		    seconds) {
		    String msg = "Status of certificate is unknown, " +
			"because the OCSP response produced at " + producedAt +
			" has an announced next update at " + nextUpdate + 
			". That is more than the accepted " + seconds +
			" seconds before the check date " + checkDate;
		    Logger.logError(msg);
		    
		    throw new ConnectorException(310,
						 msg);
		}
	    }
	}

    } // checkResponseAge
 
} // class OcspChecker
