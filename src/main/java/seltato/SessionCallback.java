package seltato;

/**
 * Callback which stores the provided session secret for the given server.
 */
public interface SessionCallback
{
  public void store(String server, byte[] sessionSecret)
    throws TlsStreamHolder;
}
