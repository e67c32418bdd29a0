package seltato;

/**
 * Supplies the HTTP proxies to use and the names and passwords they ask for.
 */
public interface ProxyCredentialProvider
{
	/**
	 * @param host the host to connect to
	 * @return the proxies to use for the host, null or empty for a direct connection
	 */
	public CallbackHandler[] getProxies(String host);

	/**
	 * @param proxy the proxy asking for credentials
	 * @param scope the realm the proxy names, may be null
	 * @return name and password
	 * @throws SecException if there are none
	 */
	public String[] getProxyCredentials(CallbackHandler proxy, String scope) throws SecException;

	/**
	 * Called when the proxy refused the credentials given before.
	 * @param proxy the proxy
	 * @param scope the realm the proxy names, may be null
	 * @throws SecException to stop trying
	 */
	public void rejectProxyPassword(CallbackHandler proxy, String scope) throws SecException;

	/** @return true if the Java proxy system properties are used as they are */
	public boolean isProxyEnabled();
}
