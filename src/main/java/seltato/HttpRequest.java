package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Sends a HTTP request to an URL and returns the result
 * 
 */

public abstract class HttpRequest {

	private boolean secure;
	private int timeout;
	private byte[] body;
	private String contentType, method;
	protected Map<String,String> headers;
	private CertificateValidator validator;
	
	/**
	 * Prepares a HTTP or HTTPS request
	 * @param url The full URL (HTTP or HTTPS)
	 * @param method the HTTP method, such as POST, GET..
	 * @param timeout Timeout in seconds
	 * @param headers Additional headers
	 * @param body The raw binary body to send, may be null
	 * @param contentType The content type of the body, may be null
	 * @param validator validates the server certificates, may be null
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	protected HttpRequest( final String url, String method, final int timeout, 
			final Map<String,String> headers, final byte[] body, final String contentType,
			CertificateValidator validator ) throws MalformedURLException, IOException {
		this.body = body;
		this.method = method;
		// Converts seconds to milliseconds, for example 10 s becomes 10000 ms.
		this.timeout = timeout * 1000; // ms
		this.contentType = contentType;
		this.headers = headers;
		this.validator = validator;
		// This dispatches to the subclass override before the subclass's own fields are assigned.
		// Overrides may rely only on state set above and on isSecure.
		setUrl( url );
	}

	public abstract void close() throws IOException;

	protected void setUrl( final String url ) throws MalformedURLException {
		if ( url == null ) {
			throw new MalformedURLException( "URL is null." );
		}
		// The scheme check ignores case and sets secure before parsing, so the ParsedUrl overload
		// can use isSecure.
		String lc = url.toLowerCase();
		if ( lc.startsWith( "https:" ) ) {
			secure = true;
		} else if ( lc.startsWith( "http:" ) ) {
			secure = false;
		} else {
			throw new MalformedURLException( "URL not valid: " + url );
		}
		setUrl( new ParsedUrl( url ) );
	}

	protected abstract void setUrl( final ParsedUrl parsedUrl ) throws MalformedURLException;

	protected String getContentType() {
		return contentType;
	}

	protected String getMethod() {
		return method;
	}

	public abstract void sendRequest() throws IOException;

	public abstract CertificateEntry readResponse(boolean asStream) throws SecException, IOException;

	protected boolean isSecure() {
		return secure;
	}

	protected int getTimeout() {
		return timeout;
	}

	protected byte[] getBody() {
		return body;
	}
	
	/**
	 * Sends a GET with no headers, no body and no certificate validator, and returns the response
	 * as a byte array.
	 */
	public static CertificateEntry get( final String url, boolean useHttpUrlConnection, 
			TlsSessionCache tlsSessionCache, int lowTlsVersion, int highTlsVersion, boolean withCache ) throws IOException, SecException {
		return request( url, "GET", null, null, null, // no "normal" stream
				false, useHttpUrlConnection, tlsSessionCache, lowTlsVersion, highTlsVersion, null, withCache );
	}
	
	/**
	 * Sends a request and reads the response.
	 * @param responseAsStream true=stream, false=byte array
	 * @return the response
	 * @throws IOException
	 * @throws SecException
	 */
	public static CertificateEntry request( final String url, final String method, final Map<String,
			String> headers, final byte[] body, final String contentType, final boolean responseAsStream, 
			final boolean useHttpUrlConnection, final TlsSessionCache tlsSessionCache, 
			final int lowTlsVersion, final int highTlsVersion, 
			CertificateValidator validator, boolean withCache ) throws IOException, SecException {
		Logger.logDetail( "HTTP " + method + " " + url );
		// Every request made through this method uses a fixed 10 second timeout.
		final int sendTimeOut_in_s = 10;
		HttpRequest hr = useHttpUrlConnection 
				? new UrlConnectionHttpClient( url, method, sendTimeOut_in_s, 
						headers, body, contentType, validator ) 
				: new HttpConnection( url, method, tlsSessionCache, lowTlsVersion, 
						highTlsVersion, validator, true, sendTimeOut_in_s, 
				headers, body, contentType, withCache );
		hr.sendRequest();
		// The connection is not closed here. In stream mode the caller reads from its still-open
		// socket.
		return hr.readResponse(responseAsStream);
	}

	public abstract X509CertImpl[] getCertificates() throws IOException;

	protected CertificateValidator getValidator() {
		return validator;
	}

}
