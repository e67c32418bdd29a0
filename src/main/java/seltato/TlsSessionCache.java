package seltato;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches session data keyed by ip and port. A daemon thread drops entries whose age exceeds the
 * timeout, checking every 10 seconds, so an entry can outlive the timeout by up to one sweep.
 */
public class TlsSessionCache extends TlsEnvelope implements Runnable {

	private long sessionTimeoutMs;
	private Hashtable<CallbackHandler, CachedSession> sessions;

	private CertificateCredentials credentials;
	// signals the clean-up thread to terminate
	private boolean terminate = false;

	private Thread spawnThread;

	public TlsSessionCache(RandomSource random, long sessionTimeoutSecs) {
		super(random);
		// For example, 300 seconds becomes 300000 milliseconds.
		sessionTimeoutMs = sessionTimeoutSecs * 1000;
		sessions = new Hashtable<CallbackHandler, CachedSession>();
		spawnThread = new Thread(this);
		spawnThread.setName("TlsClientContext-" + ThreadNameUtil.threadName(spawnThread) + ">"
				+ ThreadNameUtil.currentThreadName());
		// As a daemon, the clean-up thread does not keep the JVM alive.
		spawnThread.setDaemon(true);
		spawnThread.start();
	}

	public void setCredentials(CertificateCredentials credentials) {
		this.credentials = credentials;
	}

	public CertificateCredentials getCredentials() {
		return credentials;
	}

	/**
	 * Store the new session under a key built from ip and port.
	 * @return Key to identify this session in the cache, or null if the cache is disabled.
	 */
	public CallbackHandler putNewSession(byte[] sessionId, String ip, int port, CipherSuite spec,
			X509CertImpl[] certChain, boolean utf8) {
		if (null == sessions) {
			// cache disabled
			return null;
		}
		CachedSession s = new CachedSession(sessionId, spec, certChain, utf8);
		CallbackHandler key = new CallbackHandler(ip, port);
		// A key with the same ip and port replaces the session stored earlier.
		synchronized (sessions) {
			sessions.put(key, s);
		}
		return key;
	}

	/**
	 * 
	 * @param sessionId
	 *            assigned session ID, stored in CachedSession
	 * @param key
	 *            assigned session cache key as returned by putNewSession before
	 */
	public void putSession(byte[] sessionId, CallbackHandler key, CipherSuite spec,
			X509CertImpl[] certChain, boolean utf8) {
		if (null != sessions) {
			CachedSession s = new CachedSession(sessionId, spec, certChain, utf8);
			synchronized (sessions) {
				sessions.put(key, s);
			}
		}
		// else cache disabled
	}

	/**
	 * Retrieve cached session data for the given ip and port and refresh its
	 * timestamp.
	 */
	public CachedSession getSession(String ip, int port) {
		CachedSession rc = null;
		if (null != sessions) {
			synchronized (sessions) {
				rc = sessions.get(new CallbackHandler(ip, port));
			}
			if (null != rc) {
				// Each lookup resets the age, so a session that keeps being used is not evicted.
				rc.refreshTimestamp();
			}
		} // else cache disabled
		return rc;
	}

	@Override
	public void run() {
		while (!terminate) {
			int i = 0;
			// The lock is held for the whole sweep, so puts and gets wait until it finishes.
			synchronized (sessions) {
				long curTime = System.currentTimeMillis();
				Enumeration<CallbackHandler> keys = sessions.keys();
				while (keys.hasMoreElements()) {
					i++;
					CallbackHandler key = keys.nextElement();
					CachedSession s = sessions.get(key);
					if (null != s) {
						// Age counts from the last refresh. An entry is removed only once it is
						// strictly older than the timeout.
						if ((curTime - s.getTimestamp()) > sessionTimeoutMs) {
							sessions.remove(key);
						}
					}
				}
			}
			try {
				// An interrupt just starts the next sweep early.
				Thread.sleep(10 * 1000);
			} catch (InterruptedException intExe) {
				// no harm expected in case of wakeup
			}
		}
		Logger.log("TLS session cache clean-up-thread finished.", 20);
	}
}
