/*
 * Fetches one HTTP or HTTPS resource over a socket dedicated to that request, writing a single
 * HTTP/1.0 request and reading one response. The superclass constructor parses the URL through
 * setUrl(ParsedUrl), then this constructor stores the TLS settings and calls connect, which opens
 * either a TlsSocket (checked by the validator when one is set) or a ProxySocket. Callers then run
 * sendRequest, readResponse and finally close. On a 301/302/303 redirect or a 407 proxy challenge,
 * readResponse closes the socket, updates url, host, port and path (or proxyAuth), reconnects,
 * resends and calls itself again.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Easy to use HTTP/HTTPS client that receives one HTTP resource in 
 * each connect. Don't use this for HTTP 1.1 multi-get or multi-POSTs.
 * HTTP 1.1 persistent connections or pipelining are not supported.
 */
public class HttpConnection extends HttpRequest {
	
	private Socket socket;
	
	private OutputStream output;
	
	private String path;
	
	private String host;
	
	private int port;
	
	private String url;
	
	/**
	 * Holds the result of ProxySocket.authenticate after a 407 and is null until then; sendRequest
	 * turns it into header bytes on later attempts.
	 */
	private String[] proxyAuth;

	private TlsSessionCache tlsSessionCache;

	private int lowTlsVersion, highTlsVersion;

	private boolean validateServer, withCache;

	/**
	 * Checked before decrementing, so 8 redirects are followed and the ninth throws; readResponse
	 * sets it to 0 once a non-redirect response arrives.
	 */
	private int redirectsLeft = 8;

	private HttpResponseReader responseReader;

	private int statusCode;
	
	/**
	 * Creates a HTTP or HTTPS connection and connects it. DO NOT forget to close the socket after use.
	 * @throws IOException
	 * @throws SecException
	 */
	public HttpConnection( final String url, TlsSessionCache tlsSessionCache, int lowTlsVersion, int highTlsVersion, 
			CertificateValidator validator, boolean validateServer, final int sendTimeOut_in_s,
			final Map<String,String> headers, final byte[] body, final String contentType, boolean withCache ) throws MalformedURLException, IOException, SecException {
		// A null method lets sendRequest choose GET when the body is null and POST otherwise.
		this( url, null/*default to GET or POST*/, tlsSessionCache, lowTlsVersion, highTlsVersion, validator, validateServer, sendTimeOut_in_s, 
				headers, body, contentType, withCache );
	}
	
	
	public HttpConnection( final String url, String method, TlsSessionCache tlsSessionCache, int lowTlsVersion, 
			int highTlsVersion, CertificateValidator validator, 
			boolean validateServer, final int sendTimeOut_in_s,
			final Map<String,String> headers, final byte[] body, final String contentType, boolean withCache ) throws MalformedURLException, IOException, SecException {
		super( url, method, sendTimeOut_in_s, headers, body, contentType, validator );
		this.tlsSessionCache = tlsSessionCache;
		this.validateServer = validateServer;
		this.lowTlsVersion = lowTlsVersion;  
		this.highTlsVersion = highTlsVersion;
		this.withCache = withCache;
		// setUrl(ParsedUrl) has already run inside the superclass constructor, so host and port
		// are set here; adding field initializers to url, port, host or path would overwrite those
		// values.
		connect();
	}
	
	
	@Override
	public void close() throws IOException {
		// Nulling the socket makes a second close do nothing.
		if (null!=this.socket) {
			this.socket.close();
			this.socket = null;
		}
	}

	@Override
	protected void setUrl( final ParsedUrl pu ) throws MalformedURLException {
		this.url = pu.getUrl();
		this.port = pu.getPort();
		this.host = pu.getHost();
		path = pu.getPath();
		
		String q = pu.getQuery();
		if ( q != null ) {
			// A path "/a" with query "b=1" becomes "/a?b=1", the form sent in the request line.
			path += "?" + q;
		}
		// -1 is replaced by the scheme's default port, 443 for HTTPS and 80 for HTTP.
		if (this.port == -1) {
			if (this.isSecure()) {
				this.port = 443;
			} else {
				this.port = 80;
			}
		}
	}
	
	/**
	 * Writes the request line, the headers and the body. Through a proxy the full URL is requested, else only the path.
	 */
	@Override
	public void sendRequest() throws IOException {
		
		// Through a proxy the request line carries the absolute URL so the proxy knows the target.
		String resource = socket instanceof ProxySocket ? url : this.path;
		
		byte[] content = getBody();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		final String method = getMethod();
		// Example: a null method with a 5-byte body yields "POST /path HTTP/1.0".
		String m = method == null ? ( content == null ? "GET" : "POST" ) : method;
		baos.write( ( m + " " + resource + " HTTP/1.0\r\n" ).getBytes( "UTF-8" ) );

		if ( socket instanceof ProxySocket ) {
			byte[] headerBytes = ProxySocket.authHeaderBytes( proxyAuth );
			if ( null != headerBytes ) {
				baos.write( headerBytes );
			}
		}
		
		baos.write( ( "Host: " + host + "\r\n" ).getBytes( "UTF-8" ) );
		if (!withCache) {
			baos.write( ( "Cache-Control: no-cache\r\n" ).getBytes( "UTF-8" ) );
			baos.write( ( "Pragma: no-cache\r\n" ).getBytes( "UTF-8" ) );
		}
		if ( headers != null ) {
			for ( Map.Entry<String,String> header : headers.entrySet() ) {
				// Caller headers are written as given, after Host and the cache headers, with no
				// check for duplicates of headers written here.
				baos.write( ( header.getKey() + ": " + header.getValue() + "\r\n" ).getBytes( "UTF-8" ) );
			}				
		}
		baos.write( ( "User-Agent: AuthClient " + ProductInfo.getVersion() + "\r\n" ).getBytes( "UTF-8" ) );
		String ct = getContentType();
		if ( null != ct ) {
			baos.write( ( "Content-Type: " + ct + "\r\n" ).getBytes( "UTF-8" ) );
		}

		if ( null != content ) {
			// Sent only for a non-null body, so an empty array gives "Content-Length: 0" while
			// null gives no header.
			baos.write( ( "Content-Length: " + String.valueOf( content.length ) +"\r\n" ).getBytes( "UTF-8" ) );
		}
		
		baos.write( "\r\n".getBytes( "UTF-8" ) );

		if ( null != content ) {
			baos.write( content ); 
		}
		// The request is assembled in memory and written with one call on the socket's stream.
		output.write( baos.toByteArray() );
	}

	@Override
	public CertificateEntry readResponse(boolean asStream) throws SecException, IOException {
		final InputStream is = socket.getInputStream();
		// The timeout is in milliseconds, the superclass having multiplied the seconds by 1000.
		socket.setSoTimeout( getTimeout() );

		// Response:
		responseReader = new HttpResponseReader( is );
		// get first line of headers
		int code = responseReader.readStatusCode();
		statusCode = code;
		// Test for error and empty body
		boolean error = false;
		
		// Codes below 200 and from 300 to 499 enter this branch; 2xx and codes of 500 and above
		// skip it, leaving error false.
		if ( code < 200 || ( code > 299 && code < 500 ) ) {
			if ( code == 301 || code == 302 || code == 303 ) {
				if ( this.redirectsLeft <= 0 ) {
					String message = "URL " + url + " returned too many HTTP redirects."; 
					Logger.logError( message );
					throw new SecException( code, message );
				}
				--redirectsLeft;

				String[] newLocationHeaders = responseReader.getHeaderValues("Location");
				String newLocation = null;
				if ( null == newLocationHeaders ) {
					String message = "URL " + url + " returned a HTTP-moved code, but no new location: " + responseReader.getStatusText();
					Logger.logWarning( message );
					throw new SecException( code, message );
				}
				// Only the first Location header is used.
				newLocation = newLocationHeaders[ 0 ];
				if ( ParsedUrl.hasScheme( newLocation ) ) {
					url = newLocation;
				} else {
					Logger.logFine( "HTTP server did not return an absolute URL for the new location, but only " + newLocation );
					// a location without leading slash is relative to the previous path
					if ( ! newLocation.startsWith( "/" ) ) {
						String p = this.path;	// previous path 
						int lastSlashPos = p.lastIndexOf( '/' );
						if ( 0 < lastSlashPos ) {
							// Example: previous path "/a/b/c" and location "d" give lastSlashPos 4
							// and "/a/b/d"; path "/x" gives lastSlashPos 0, so the result is "/d".
							newLocation = p.substring( 0, lastSlashPos + 1 ) + newLocation;
						} else {
							newLocation = "/" + newLocation;
						}
					}
					url = ( isSecure() ? "https" : "http" ) + "://" + host + ":" + port + newLocation;
				}
				Logger.logFine( "HTTP server returned a new location: " + url );

				// Each socket serves one resource, so it is closed before reconnecting to the new
				// location.
				socket.close();

				// The string overload re-reads the scheme, so a redirect can switch between HTTP
				// and HTTPS before connect chooses the socket type.
				setUrl( url );	// throws MalformedURLException on error
				
				// try again:
				connect();
				sendRequest();
				return readResponse( asStream );
			}
			if ( code == 407 && socket instanceof ProxySocket ) {
				// A proxy server returned a 407 proxy authentication required response.
				// Authenticate and try again:
				boolean repeat = null != proxyAuth;
				String[] proxyAuthenticateHeaders = responseReader.getHeaderValues("Proxy-Authenticate");
				String pa = null;
				if ( null != proxyAuthenticateHeaders ) {
					pa = "Proxy-Authenticate: " + proxyAuthenticateHeaders[0];
				}
				proxyAuth = ( ( ProxySocket )socket ).authenticate( pa, repeat );
				socket.close();
				// Try again:
				connect();
				sendRequest();
				return readResponse( asStream );
			}
			error = true;
		} // else 2xx or 5xx. Continue and read payload and maybe show an error.
		// A later readResponse on this object would throw on any redirect.
		redirectsLeft = 0;
		// read body:
		String fileName = responseReader.getFileName();
		Logger.logFine( "HTTP server suggested filename=" + fileName );
		String charset = responseReader.getCharset();
		Logger.logFine( "HTTP server charset=" + charset );
		long contentLength = responseReader.getContentLength();
		// The limit is 104857600 bytes and applies only to a declared length; a length of 0 or
		// less is read until the stream ends.
		if ( contentLength > 100 * 1024 * 1024 ) { // 100 MB
			throw new SecException( "HTTP response is longer than 100 MB." );
		}
		byte[] firstBytes = null;
		// Error bodies are always buffered so they can be logged, even when a stream was
		// requested.
		if ( ( !asStream || error ) ) {
			ByteArrayOutputStream baos = null;
			if ( contentLength <= 0 ) {
				baos = new ByteArrayOutputStream();
				StreamUtil.copy( is, baos );
			} else {
				baos = new ByteArrayOutputStream( ( int )contentLength );
				StreamUtil.copy( is, baos, contentLength );
			}
			firstBytes = baos.toByteArray();
			if ( firstBytes.length==0 ) {
				// An empty body is represented as null.
				firstBytes = null;
			}
		}
		
		if ( error ) {
			if ( null != firstBytes && firstBytes.length > 0 ) {
				// Bodies over 10,000 bytes are logged only by their length.
				Logger.logFine( "HTTP request error body: " + ( firstBytes.length > 10 * 1000
						? firstBytes.length + " bytes long." : new String( firstBytes, "UTF-8" ) ) );
			}
			throw new SecException( code, "HTTP request error: " + code
				+ responseReader.getStatusText() + " (URL: " + this.url + ")" );
		} else {
			Long timestamp = null;
			if ( asStream ) {
				// is.available() gives only the bytes readable without blocking, not the full body
				// length.
				return new StreamContent( is, is.available(),
						timestamp, charset, fileName, isSecure() ? this.getCertificates() : null );
			} else {
				return new CertificateEntry( firstBytes,
							timestamp, charset, fileName, isSecure() ? this.getCertificates() : null );
			}
		}
	}

	/**
	 * Uses the current host, port and scheme, so it must follow setUrl; it replaces socket and
	 * output for the next sendRequest.
	 */
	private final void connect() throws UnknownHostException, IOException, SecException {
		if (isSecure() ) {
			TlsSocket tsock;
			try {
				tsock = new TlsSocket( this.tlsSessionCache, this.lowTlsVersion, this.highTlsVersion,
						host, port, false, host, getTimeout() );
			} catch ( final TlsException e ) {
				Logger.logThrowable( e );
				// TLS setup failures are logged and rethrown as IOException with the TlsException
				// text.
				throw new IOException( "Cannot open HTTPS socket: " + e.toString() );
			}
			CertificateValidator validator = getValidator();
			if ( null != validator ) {
				try {
					validator.validate( tsock.getPeerCertificates(), host );
				} catch ( TlsException ex ) {
					Logger.logThrowable( ex );
					throw new IOException( "Could not get the HTTPS server's certificate for validation: " + ex.getMessage() );
				}
			}
			socket = tsock;
		} else {
			socket = ProxySocket.open( host, port, false, getTimeout() );
		}
		output = socket.getOutputStream();
	}

	@Override
	public X509CertImpl[] getCertificates() throws IOException {
		if ( ! isSecure() ) {
			throw new IOException( "This connection does not use HTTPS." );
		}
		// The cast holds because connect creates a TlsSocket whenever the connection is secure.
		TlsSocket tsock = ( TlsSocket ) socket;
		try {
			return tsock.getPeerCertificates();
		} catch ( final Exception e ) {
			throw new IOException( "Cannot get HTTPs server's certificate: " + e.getMessage() );
		}
	}
}
