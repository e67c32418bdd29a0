package seltato;

/**
 * A host and port pair, e.g. of an HTTP proxy or a TLS server. Usable as a hash key.
 */
public class CallbackHandler
{
	private final String host;
	private final int port;

	/**
	 * Creates the pair.
	 * @param host host name or address
	 * @param port port number, -1 if unknown
	 */
	public CallbackHandler(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Parses a "host[:port]" value, an IPv6 address in brackets.
	 * @param hostPort the value, e.g. of a Host header
	 * @param defaultPort port used when the value has none
	 * @param portRequired true if a value without port is an error
	 * @throws NumberFormatException if the port is no number or missing though required
	 */
	public CallbackHandler(String hostPort, int defaultPort, boolean portRequired)
		throws NumberFormatException
	{
		int colon = hostPort.lastIndexOf(':');
		if (colon < hostPort.lastIndexOf(']'))
			colon = -1;
		if (colon < 0)
		{
			if (portRequired)
				throw new NumberFormatException("No port in " + hostPort);
			this.host = hostPort;
			this.port = defaultPort;
		}
		else
		{
			this.host = hostPort.substring(0, colon);
			this.port = Integer.parseInt(hostPort.substring(colon + 1).trim());
		}
	}

	/** @return the host */
	public String getHost()
	{
		return host;
	}

	/** @return the port, -1 if unknown */
	public int getPort()
	{
		return port;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CallbackHandler))
			return false;
		CallbackHandler other = (CallbackHandler) o;
		return port == other.port && (null == host ? null == other.host : host.equalsIgnoreCase(other.host));
	}

	@Override
	public int hashCode()
	{
		return (null == host ? 0 : host.toLowerCase().hashCode()) * 31 + port;
	}

	@Override
	public String toString()
	{
		return host + ":" + port;
	}
}
