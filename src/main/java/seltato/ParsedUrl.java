package seltato;

import java.net.MalformedURLException;

/**
	A parsed URL structure with scheme, host, port, path and query.
	A URL without a port uses the default port of its scheme, e.g. 80 for HTTP.
	@see java.net.URI
*/
public class ParsedUrl
{
	private String scheme = null;
	private String host = null;
	private int port = -1;
	private boolean portExplicit = false;
	private String path = null;
	private String query = null;
	private String url = null;

	/** Creates a parsed URL from an input string.
		@throws MalformedURLException
	*/
	public ParsedUrl (String url)
		throws MalformedURLException
	{
		this.url = url; // set complete URL

		// Parse the URL description //

		// Scheme
		int schemeEnd = url.indexOf("://");
		if (0 > schemeEnd)
			throw new MalformedURLException("Missing :// in URL " + url);
		scheme = url.substring(0, schemeEnd);

		// Scheme-based default port
		String sc = scheme.toLowerCase();
		if ("http".equals(sc)) { port = 80; }
		else if ("https".equals(sc)) { port = 443; }
		else if ("ldap".equals(sc)) { port = 389; }
		else if ("ldaps".equals(sc)) { port = 636; }

		// Path is at the end, for file URLs it is the whole thing
		if ("file".equals(sc)) {
			int i = schemeEnd + 3;
			while (i + 1 < url.length() && url.charAt(i + 1) == '/'){ i++; } // keep one leading slash
			path = url.substring(i); // absolute, relative, locator-based, ...
		}
		else {
			int end = schemeEnd + 3;
			String hostPort = null;

			// Parse host path pairs with path or parameters optional
			int iP = url.indexOf('/', end);
			int iMatrix = url.indexOf(';', end);
			int next = (iP > 0 ? (iMatrix > 0 ? Math.min(iP, iMatrix) : iP) : iMatrix);
			int iQuery = url.indexOf('?', end); // a query may follow the host directly
			if (iQuery > 0 && (next < 0 || iQuery < next)) next = iQuery;
			if (next > 0)
			{
				hostPort = url.substring(end, next); // host + port
				end = next;

				int qPos = url.indexOf('?', end); // query optional

				if (qPos > 0) {
					path = (qPos > end) ? url.substring(end, qPos) : null; // no path before the query
					query = url.substring(qPos + 1);
				}
				else {
					path = url.substring(end);
				}
			}
			else
			{
				hostPort = url.substring(end); // until last character
			}

			// Parse hosts of the host:port pairs //

			// Find port (relative from host)
			int delim = hostPort.indexOf(':');
			if (hostPort.startsWith("[")) // IPv6 address, no relative port
				delim = hostPort.indexOf(':', hostPort.indexOf(']'));

			if (delim > 0)
			{ // found
				host = hostPort.substring(0, delim);
				int p = 0;
				try
				{
					p = Integer.parseInt(hostPort.substring(delim+1));
				}
				catch (NumberFormatException ex) // no number given
				{
					throw new MalformedURLException("Port must be int: "+url);
				}
				if (p != port) { port = p; portExplicit = true; } // differs from the scheme default
			}
			else // no port given
			{
				host=hostPort;
			}
		}

	}

	public String getScheme(){ return scheme; }
	public String getHost(){ return host; }
	public int getPort(){ return port; }
	/**
		Returns the path if set.
		Otherwise, the asterisk * or / for all paths is returned, depending on the scheme.
	*/
	public String getPath()
	{
		if (path != null) return path;
		// Assign default path to scheme, if unknown
		String sc = scheme.toLowerCase();
		return (("http".equals(sc) || "https".equals(sc))
			? "/" : "*");
	}
	public String getQuery(){ return query; }

	/** Builds and gets an URL with separate scheme and host in it. */
	public String getUrl() { return buildUrl(false, true); }

	/**
		Builds and gets a serialized instance with separate scheme and host in it.
		@param port whether to include a port, also for the default port used for the scheme.
		@param query whether to include the query.
	*/
	public String buildUrl (boolean port, boolean query)
	{
		url = scheme + "://" + host + ((port||portExplicit) ? ":" + this.port : "") // host,
			+ (path == null ? "" : path); // path
		if (query && this.query != null)
			url += "?" + this.query; // query
		return url;
	}

	@Override
	public String toString() { return getUrl(); }

	/** Generic method whether an URL has a scheme, such as "http" in "http://example.com". */
	public static boolean hasScheme(String url)
	{
		return (url.indexOf("://") != -1);
	}
}
