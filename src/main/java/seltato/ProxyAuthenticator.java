package seltato;

import java.awt.Window;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Hashtable;
import java.util.Vector;

/** Supplies the configured proxy servers and proxy credentials. */
public class ProxyAuthenticator extends Authenticator implements ProxyCredentialProvider, TlsContextHolder
{
	/**
	 * Reads the proxies of the setting proxy.https.list, entries "[name:password@]host:port"
	 * separated by commas or blanks, and makes this the provider of {@link ProxySocket}.
	 * @param guiFactory creates the dialog that asks for missing credentials
	 * @param window parent of that dialog, may be null
	 * @param settings the settings
	 * @param dataDir the data folder
	 * @param installPath the installation path
	 */
	public ProxyAuthenticator(DialogFactory guiFactory, Window window, ReaderSettings settings,
		String dataDir, String installPath)
	{
		this.guiFactory = guiFactory;
		this.window = window;
		this.settings = settings;
		this.proxyCredentials = new Hashtable<CallbackHandler, String[]>();
		Vector<CallbackHandler> list = new Vector<CallbackHandler>();
		String spec = settings.getProxyHttpsList();
		// A null setting gives no proxies. Entries may be separated by commas, semicolons or
		// whitespace.
		for (String entry : null == spec ? new String[0] : spec.trim().split("[,;\\s]+"))
		{
			// The last '@' splits credentials from host, so the password may contain '@'. For
			// "u:p@w@proxy:8080" the host is "proxy:8080", the name "u" and the password "p@w".
			int at = entry.lastIndexOf('@');
			try
			{
				CallbackHandler proxy = new CallbackHandler(entry.substring(at + 1), -1, true);
				list.add(proxy);
				// The first ':' ends the name, so only the password may contain ':'. For
				// "u@proxy:8080" the colon follows the '@', so the proxy is kept without
				// credentials.
				int colon = entry.indexOf(':');
				if (at > 0 && colon < at)
					proxyCredentials.put(proxy, new String[] { entry.substring(0, colon), entry.substring(colon + 1, at) });
			}
			catch (NumberFormatException e)
			{
				// A blank setting yields one empty entry, which is dropped without a log line.
				if (entry.length() > 0)
					Logger.logError("Proxy " + entry + " ignored: " + e.getMessage());
			}
		}
		proxies = list.toArray(new CallbackHandler[list.size()]);
		// The last instance constructed becomes the global one and the ProxySocket provider.
		instance = this;
		ProxySocket.setCredentialProvider(this);
	}

	/**
	 * Answers the JDK's question for the name and password of a proxy.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Only proxy requests are answered; null lets other authentication go on without
		// credentials.
		if (RequestorType.PROXY != getRequestorType())
			return null;
		try
		{
			String[] entry = getProxyCredentials(new CallbackHandler(getRequestingHost(), getRequestingPort()),
				getRequestingPrompt());
			return new PasswordAuthentication(entry[0], entry[1].toCharArray());
		}
		catch (SecException e)
		{
			Logger.logThrowable(e);
			return null;
		}
	}

	/** @return Proxy authenticator instance */
	public static ProxyAuthenticator getInstance()
	{
		return instance;
	}
	
	/** @return Settings */
	public ReaderSettings getSettings()
	{
		return settings;
	}
	
	/** @return SSL session store */
	@Override
	public TlsSessionCache getSessionCache()
	{
		return sessionCache;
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
		// The host is ignored; every host gets the same proxy list.
		return proxies;
	}

	/** @return Returns the name/password entry configured for the proxy,
	 * else the one the user enters in the proxy dialog.
	 * @throws SecException with code 422 if no credentials are configured
	 * for the proxy.*/
	@Override
	public String[] getProxyCredentials(CallbackHandler descriptor, 
		String scope)
		throws SecException
	{
		Logger.logFine("Getting proxy username for "+descriptor);
		String[] entry = proxyCredentials.get(descriptor);
		// The dialog is shown only when nothing is stored, a factory exists and asking is allowed.
		if (null == entry && null != guiFactory && !settings.isProxyNeverAskUser())
		{
			ProxyAuthDialog dialog = guiFactory.createPrompt(window, descriptor, null == scope ? "" : scope);
			try
			{
				dialog.setVisible(true);
				entry = new String[] { dialog.getUsername(), dialog.getPassword() };
				// The entered pair is cached, so later requests for this proxy reuse it without
				// asking again.
				proxyCredentials.put(descriptor, entry);
			}
			finally
			{
				// The dialog is released even if reading its fields throws.
				dialog.dispose();
			}
		}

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
	public void rejectProxyPassword(CallbackHandler descriptor, String scope)
		throws SecException
	{
		// A rejected password is never retried; it always aborts.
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

	private ReaderSettings settings;
	private DialogFactory guiFactory;
	private Window window;
	private TlsSessionCache sessionCache;
}
