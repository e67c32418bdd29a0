package seltato;

import java.util.Hashtable;

/** Supplies the configured proxy servers and proxy credentials. */
public class ProxyAuthenticator implements ProxyCredentialProvider, TlsContextHolder
{
	/** @return Proxy authenticator instance */
	public static ProxyAuthenticator getInstance()
	{
		return instance;
	}
	
	/** @return Settings */
	public AuthSettings getSettings()
	{
		return settings;
	}
	
	/** @return SSL session store */
	@Override
	public TlsSessionCache getSessionCache()
	{
		return channel;
	}

	@Override
	public int getPort()
	{
		return maxRetries;
	}

	@Override
	public int getTimeout()
	{
		return timeout;
	}

	/** @return Array of available proxies */
	@Override
	public CallbackHandler[] getProxies(String host)
	{
		return proxies;
	}

	/** @return Returns the name/password entry configured for the proxy.
	 * @throws SecException with code 422 if no credentials are configured
	 * for the proxy.*/
	@Override
	public String[] getProxyCredentials(CallbackHandler descriptor, 
		String userName)
		throws SecException
	{
		Logger.logFine("Getting proxy username for "+descriptor);
		String[] entry = proxyCredentials.get(descriptor);

		if(null == entry) throw new SecException(422, 
			"HTTP proxy asks for name and password for "+descriptor+
			" but none are defined in property file.");
		else
		{
			return entry;
		}
	}

	/** Implementation of {@link ProxyCredentialProvider#rejectProxyPassword}
	 * Aborts execution. */
	@Override
	public void rejectProxyPassword(CallbackHandler descriptor, String userName)
		throws SecException
	{
		throw new SecException(422,
			"No or wrong password for proxy configured.");
	}
	
	@Override
	public boolean isProxyEnabled()
	{
		return settings.isProxyMaintainSystemProperties();
	}
	
    private static ProxyAuthenticator instance;

	private CallbackHandler[] proxies;
	private int maxRetries, timeout;

	/** Name and password per proxy server. */
	private Hashtable<CallbackHandler, String[]> proxyCredentials;

	private AuthSettings settings;
	private TlsSessionCache channel;
}
