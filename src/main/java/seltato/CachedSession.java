package seltato;

/**
 * This helper class holds a cached TLS session: its id, the cipher suite, the peer certificates, whether it may be
 * resumed and the time it was created or last refreshed.
 */
public class CachedSession
{
  private byte[] sessionId;
  private CipherSuite session;
  private X509CertImpl[] certificates;
  private long timestamp;
  private boolean resumable;

  /**
   * Create a new cached session with the session id, the cipher suite and the certificates.
   * The arrays are taken over without copying.
   */
  public CachedSession(final byte[] sessionId, final CipherSuite session, final X509CertImpl[] certificates,
      final boolean resumable)
  {
    this.sessionId = sessionId;
    this.session = session;
    this.certificates = certificates;
    this.resumable = resumable;
    this.timestamp = System.currentTimeMillis();
  }

  public byte[] getSessionId()
  {
    return this.sessionId;
  }

  public CipherSuite getSession()
  {
    return this.session;
  }

  public X509CertImpl[] getCertificates()
  {
    return this.certificates;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public boolean isResumable()
  {
    return resumable;
  }

  public void refreshTimestamp()
  {
    this.timestamp = System.currentTimeMillis();
  }
}
