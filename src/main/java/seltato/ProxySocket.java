package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A socket connected to an HTTP proxy, optionally tunnelled to the target with CONNECT.
 * {@link #open} returns a plain socket when no proxy is configured for the host.
 */
public class ProxySocket extends Socket
{
	/** Supplies proxies and credentials; set by the installed {@link ProxyAuthenticator}. */
	private static ProxyCredentialProvider credentialProvider;

	/** The proxy this socket is connected to. */
	private final CallbackHandler proxy;

	private ProxySocket(CallbackHandler proxy)
	{
		this.proxy = proxy;
	}

	/**
	 * Sets where proxies and proxy credentials come from.
	 * @param provider the provider, null for direct connections
	 */
	public static void setCredentialProvider(ProxyCredentialProvider provider)
	{
		credentialProvider = provider;
	}

	/**
	 * Opens a connection to the host, through the first proxy configured for it if any.
	 * @param host target host
	 * @param port target port
	 * @param tunnel true to ask the proxy for a CONNECT tunnel to the target (e.g. for TLS),
	 *   false to send the HTTP requests to the proxy itself
	 * @param timeout connect timeout in milliseconds, 0 for none
	 * @return the connected socket; a ProxySocket if a proxy is used
	 * @throws IOException if the connection fails
	 * @throws SecException if the proxy refuses the tunnel, with its HTTP status
	 */
	public static Socket open(String host, int port, boolean tunnel, int timeout)
		throws IOException, SecException
	{
		CallbackHandler[] proxies = getProxies(host);
		if (null == proxies || proxies.length == 0)
		{
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			return socket;
		}
		CallbackHandler proxy = proxies[0];
		String[] auth = null;
		while (true)
		{
			ProxySocket socket = new ProxySocket(proxy);
			socket.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), timeout);
			if (!tunnel)
				return socket;
			Logger.logFine("Opening a tunnel to " + host + ":" + port + " through proxy " + proxy);
			socket.setSoTimeout(timeout);
			OutputStream out = socket.getOutputStream();
			out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\n")
				.getBytes(StandardCharsets.UTF_8));
			byte[] authLine = authHeaderBytes(auth);
			if (null != authLine)
				out.write(authLine);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			HttpResponseReader reader = new HttpResponseReader(socket.getInputStream());
			int code = reader.readStatusCode();
			if (code / 100 == 2)
			{
				socket.setSoTimeout(0);
				return socket;
			}
			socket.close();
			if (code != 407)
				throw new SecException(code, "HTTP proxy " + proxy + " refused the tunnel to " + host + ":" + port
					+ ": " + code + reader.getStatusText());
			String[] challenge = reader.getHeaderValues("Proxy-Authenticate");
			auth = socket.authenticate(null == challenge ? null : "Proxy-Authenticate: " + challenge[0], null != auth);
		}
	}

	/**
	 * @param auth name and password, may be null
	 * @return the Proxy-Authorization header line for Basic authentication, null without credentials
	 */
	public static byte[] authHeaderBytes(String[] auth)
	{
		if (null == auth)
			return null;
		String userPw = auth[0] + ":" + auth[1];
		return ("Proxy-Authorization: Basic "
			+ new String(Base64Codec.encode(userPw.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8)
			+ "\r\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Gets the name and password for a proxy that answered 407.
	 * @param host proxy host
	 * @param port proxy port
	 * @param header the Proxy-Authenticate header line, may be null
	 * @param retry true if the proxy refused the credentials sent before
	 * @return name and password
	 * @throws SecException (422) if there are none or the earlier ones were refused
	 */
	public static String[] getProxyCredentials(String host, int port, String header, boolean retry)
		throws SecException
	{
		CallbackHandler proxy = new CallbackHandler(host, port);
		ProxyCredentialProvider provider = credentialProvider;
		if (null == provider)
			throw new SecException(422, "HTTP proxy " + proxy + " asks for name and password, but none are configured.");
		String scope = null;
		int p = null == header ? -1 : header.indexOf("realm=\"");
		if (p >= 0)
			scope = header.substring(p + 7, Math.max(p + 7, header.indexOf('"', p + 7)));
		if (retry)
			provider.rejectProxyPassword(proxy, scope);
		return provider.getProxyCredentials(proxy, scope);
	}

	/** @return true if the Java proxy system properties are to be left as they are */
	public static boolean useJavaProxySettings()
	{
		ProxyCredentialProvider provider = credentialProvider;
		return null == provider || provider.isProxyEnabled();
	}

	/**
	 * @param host the target host
	 * @return the proxies configured for the host, null if none
	 */
	public static CallbackHandler[] getProxies(String host)
	{
		ProxyCredentialProvider provider = credentialProvider;
		return null == provider ? null : provider.getProxies(host);
	}

	/**
	 * Gets the credentials for the proxy this socket is connected to.
	 * @param header the Proxy-Authenticate header line, may be null
	 * @param repeat true if the proxy refused the credentials sent before
	 * @return name and password
	 * @throws SecException (422) if there are none or the earlier ones were refused
	 */
	public String[] authenticate(String header, boolean repeat) throws SecException
	{
		return getProxyCredentials(proxy.getHost(), proxy.getPort(), header, repeat);
	}
}
