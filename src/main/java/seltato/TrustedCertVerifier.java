package seltato;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/** Checks SecPKI server certificates for sufficient trustability.
*/
public class TrustedCertVerifier
implements CertificateValidator {

	/**
	 * Encoded certificates accepted by exact byte match. Null or empty switches validate to chain
	 * validation.
	 */
	private HashSet<ByteArrayKey> trustedCerts;

	private CertChainValidator chainValidator;

	/** Embedded configuration files. */
	private ResourceLoader config;

	/**
	* @param config embedded configuration files holding certStack.zip, or null to read it from the class path.
	* @param trustedCerts encoded server certificates accepted as they are; if null or empty, the chain is validated.
	*/
	public TrustedCertVerifier(ResourceLoader config, HashSet<ByteArrayKey> trustedCerts) {
	this.config = config;
	this.trustedCerts = trustedCerts;
	}

	/** @return the certificate chain validator, created on first use. */
	private final CertChainValidator getChainValidator(){
	// Built on first use and then reused for every call.
	if(null==chainValidator) {
	CertChainResult repository = new CertStackLoader(config).loadFromRepository();
	chainValidator=new CertChainValidator(repository);
	}
	return chainValidator;
	}

	/**
	* Verify that the given list of the server's certificates is valid, and matches
	* the connected host.
	* @param certs list of the servers certificates.
	* @param hostname matched by the server certificates.
	*/
	@Override
	public void validate(X509CertImpl[] certs, String hostname) throws IOException {
	Vector warnings = null;
	X509CertImpl cert = null;
	X509CertImpl[] intermediates = null;
	Vector errors = null;
	byte[] encoded;
	try {
		// An empty array fails here inside the try and is reported as an IOException.
		cert = certs[0];
		encoded = cert.getEncoded();
		if(certs.length > 1) {
			intermediates = new X509CertImpl[certs.length - 1];
			System.arraycopy(certs, 1, intermediates, 0, certs.length - 1);
		}
	} catch(Exception x){
		throw new IOException(Messages.getMessage(95000005) + x);
	}

	// An exact match returns at once, without chain, date or host name checks.
	if((trustedCerts != null) && trustedCerts.contains(new ByteArrayKey(encoded))){
		Logger.logNotice("SecPKI server's certificate of " + cert.getSubject().getName()
		+ " is identical to a configured trusted certificate.");
		return;
	}

	// without configured trusted certificates, the chain is validated
	boolean useSecPki = ((trustedCerts == null) || trustedCerts.isEmpty());
	boolean certFound = false;
	
	if(useSecPki){
		boolean skipBlocked = false; // for server cert
		boolean skipLimited = true;  // for server cert
		boolean requireQualified = false;  // for server cert
		CertChainValidator validator = getChainValidator();
		if(null != validator){
			errors = new Vector();
			warnings = new Vector();
			validator.add(intermediates);
			int trust = validator.validateChain(cert, new Date(), errors, warnings, skipBlocked, skipLimited, requireQualified);
			// Only trust level 1 is accepted; errors are logged, warnings are not.
			if(1!= trust){
				Logger.logWarning("SecPKI Server certificate of " + cert.getSubject().getName()
				+ " not accepted during certificate chain validation.");
				for(int i=0; i < errors.size(); i++){
					Logger.logWarning((String)errors.get(i));
				}
			} else {
				// The host name is matched only against the subject alternative names, not the
				// subject.
				String[] subjectAlternames = cert.getSubjectAltNames();
				for(int i = 0; i < subjectAlternames.length; i++){
					if(matchesHostName(hostname, subjectAlternames[i])){
						certFound = true;
						Logger.logFine("SecPKI Server certificate of " + cert.getSubject().getName()
						+ " contains the subject name \"" + subjectAlternames[i]
						+ "\" which matches the connected host name \""+ hostname + "\".");
						break;
					}
				}
				if(!certFound){
					Logger.logWarning("SecPKI Server certificate of " + cert.getSubject().getName()
					+ " does not contain a subject name matching the connected host name \""+ hostname + "\".");
				}
			}
		}
	}

	if(!certFound){
		String errmsg = Messages.getMessage((useSecPki)? 95000007 : 95000006);
		Logger.logError(errmsg + ((useSecPki)? "" : cert.toString()));
		throw new IOException(errmsg);
	}
	}

	/**
	* @return true if the given certName can be used for the given host to connect.
	* @param host name, compared ignoring case.
	* @param certName as may be contained in a X.509 certificate, optionally starting with "*.".
	*/
	public static boolean matchesHostName(String host, String certName){
	boolean result = false;
	host = host.toLowerCase();
	String lowerName = certName.toLowerCase();
	boolean wild = (lowerName.startsWith("*."));
	if(wild) lowerName = lowerName.substring(2);
	// After stripping "*.", a dot past the first character is required. "*.example.com" matches
	// "a.example.com" and "a.b.example.com" but not "example.com", and "*.com" or ".com" are
	// rejected.
	if(0 < lowerName.indexOf('.')){
		result = wild? host.endsWith("." + lowerName)
		: host.equals(lowerName);
	} else {
		Logger.logWarning("Certified host name " + certName + " ignored since it does not contain enough dots.");
	}
	return result;
	}
}
