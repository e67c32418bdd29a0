package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The TlsSocket class establishes a secure, TLS-based connection over a plain socket.
 */
public class TlsSocket extends Socket
{
  private SessionCache serverSessionCache;
  private Socket rawSocket;
  private RecordLayer tlsProtocol;
  private TlsInputStream tlsInput;
  private TlsOutputStream tlsOutput;
  private boolean handshakeComplete = false;
  private boolean clientAuthEnabled = false;

  /** The ID of the TLS session, as the handshake returns it. */
  private byte[] sessionId;

  /**
   * Open a TLS connection to the given host and port.
   *
   * @param context the context to use, required.
   * @param lowVersion the protocol version to offer or receive.
   * @param highVersion the protocol version to offer or receive.
   * @param hostName the host to connect to.
   * @param port the port to connect to.
   * @param serverSide true if the server side of the handshake should be used.
   * @throws UnknownHostException thrown if the host is unknown.
   * @throws TlsException thrown if the TLS handshake failed.
   * @throws IOException thrown if the socket could not be opened on the given port.
   */
  public TlsSocket(final TlsSessionCache context, final int lowVersion, final int highVersion,
                   final String hostName, final int port,
                   final boolean serverSide, final String encHostName)
  throws UnknownHostException, TlsException, IOException, SecException
  {
    this(context, lowVersion, highVersion, hostName, port, serverSide, encHostName, 0);
  }

  /**
   * Open a TLS connection to the given host and port.
   *
   * @param context the context to use, required.
   * @param lowVersion the protocol version to offer or receive.
   * @param highVersion the protocol version to offer or receive.
   * @param hostName the host to connect to.
   * @param port the port to connect to.
   * @param serverSide true if the server side of the handshake should be used.
   * @param timeout the socket timeout in milliseconds during the handshake. Apply 0 for no timeout.
   * @throws UnknownHostException thrown if the host is unknown.
   * @throws TlsException thrown if the TLS handshake failed.
   * @throws IOException thrown if the socket could not be opened on the given port.
   */
  public TlsSocket(final TlsSessionCache context, final int lowVersion, final int highVersion,
                   final String hostName, final int port,
                   final boolean serverSide, final String encHostName, final int timeout)
  throws UnknownHostException, TlsException, IOException, SecException
  {
    this.rawSocket = ProxySocket.open(hostName, port, true, timeout);
    boolean connected = false;
    try
    {
      // The timeout applies only to the handshake; after success reads block without limit again.
      this.rawSocket.setSoTimeout(timeout);
      performHandshake(context, lowVersion, highVersion, hostName, port, this.rawSocket, serverSide, encHostName);
      this.rawSocket.setSoTimeout(0);
      connected = true;
    }
    finally
    {
      // On any failure, including unchecked exceptions, the raw socket is closed; close errors are
      // swallowed so the original exception propagates.
      if (!connected)
      {
        try
        {
          this.rawSocket.close();
        }
        catch (final IOException ignore)
        {
        }
      }
    }
  }

  @Override
  public boolean isClosed()
  {
    // Counts as closed until the record layer exists.
    if (null == this.tlsProtocol)
    {
      return true;
    }

    if (this.rawSocket.isClosed())
    {
      return true;
    }

    return this.tlsProtocol.isClosed();
  }

  /**
   * Establish a TLS connection, resuming a cached session if possible.
   *
   * @param context the TLS session context which holds the session cache, required.
   * @param lowVersion the protocol version to offer or receive.
   * @param highVersion the protocol version to offer or receive.
   * @param hostName the host to connect to.
   * @param port the port to connect to.
   * @param socket the plain connection to be secured.
   * @param serverSide true if the server side of the handshake should be used.
   * @throws UnknownHostException thrown if the host is unknown.
   * @throws TlsException thrown if the TLS handshake failed.
   * @throws IOException thrown of any I/O error occurred at the underlying socket.
   */
  private final void performHandshake(final TlsSessionCache context, final int lowVersion, final int highVersion,
                                      final String hostName, final int port, final Socket socket,
                                      final boolean serverSide, final String encHostName)
  throws UnknownHostException, TlsException, IOException
  {
    if (null == context)
    {
      throw new TlsException("Could not open TLS socket, no TLS client context given.");
    }

    // use the given socket for the TLS negotiation
    this.rawSocket = socket;
    this.tlsProtocol = new RecordLayer(socket.getInputStream(), socket.getOutputStream(),
        context, lowVersion, highVersion, serverSide);

    CipherSuite cachedCipherSuite = null;
    X509CertImpl[] cachedServerCertificates = null;

    // session resumption
    final CachedSession cached = context.getSession(hostName, port);
    if (null != cached)
    {
      // A cached session is offered when it is resumable, when the context has no credentials, or
      // on the client side.
      if (cached.isResumable() || null == context.getCredentials() || !serverSide)
      {
        this.sessionId = cached.getSessionId();
        cachedCipherSuite = cached.getSession();
        cachedServerCertificates = cached.getCertificates();
      }
    }

    // The returned id is the one actually in use; it equals the cached id only when the peer
    // resumed.
    this.sessionId = this.tlsProtocol.startHandshake(this.sessionId,
        cachedCipherSuite, cachedServerCertificates, encHostName);
    this.handshakeComplete = true;
    Logger.logFine("TLS connection ready " + hostName + ":" + port);

    // add the session if TLS 1.3 has NOT been negotiated.
    final boolean sessionResumed = null != cached && ArrayUtil.areEqual(this.sessionId, cached.getSessionId());
    // A resumed session keeps its cached resumable flag; a new one is resumable only if the record
    // layer reports the handshake complete.
    final boolean sessionResumable = sessionResumed ? cached.isResumable()
        : tlsProtocol.isHandshakeComplete();
    // TLS 1.3 sessions are not cached by session id.
    if (!this.tlsProtocol.isTls13())
    {
      final CallbackHandler callback = context.putNewSession(this.sessionId, hostName, port,
          this.tlsProtocol.getCurrentCipherSuite(), this.tlsProtocol.getCertificateChain(), sessionResumable);
      this.tlsProtocol.setHandler(callback);
    }
  }

  /**
   * Write out the given chunk of data to the underlying protocol.
   * @throws IOException thrown by the rawSocket.
   * @throws TlsException thrown by the TLS record layer.
   * @see #read() to read data using this protocol connection.
   */
  public void write(final byte[] data)
  throws IOException, TlsException
  {
    if (!this.handshakeComplete)
    {
      performServerHandshake();
    }

    int remaining = data.length;
    int pos = 0;
    // do-while means an empty array still sends one zero-length record. Data is split into records
    // of at most 16384 bytes: 40000 bytes go out as 16384, 16384 and 7232.
    do
    {
      final int l = Math.min(16384, remaining);
      final byte[] plaintext;
      // When everything fits in one record the caller's array is passed on without copying.
      if (l == data.length)
      {
        plaintext = data;
      }
      else
      {
        plaintext = new byte[l];
        System.arraycopy(data, pos, plaintext, 0, l);
      }
      // Content type 23 is application_data.
      tlsProtocol.writeRecord(plaintext, 23);
      pos += l;
      remaining -= l;
    } while (remaining > 0);
  }

  /**
   * Read from the underlying stream. This method blocks until some data can be returned from this TLS stream
   * protocol. A pending handshake is completed first.
   *
   * @return the data read from the underlying rawSocket or null.
   * @throws IOException if the rawSocket was closed.
   * @throws TlsException thrown if the TLS protocol has been violated.
   * @see #write(byte[] data) to write data using this protocol connection.
   */
  public byte[] read()
  throws IOException, TlsException
  {
    byte[] data;
    if (!this.handshakeComplete)
    {
      performServerHandshake();
    }

    for (;;)
    {
      data = tlsProtocol.readRecord(true);
      if (null == data)
      {
        return null;
      }

      // Zero-length records are skipped, so callers get either data or null, never an empty array.
      if (data.length > 0)
      {
        return data;
      }
    }
  }

  /*
   * Closes this socket, but sends an alert message first. There may be pending incoming data.
   */
  @Override
  public synchronized void close()
  throws IOException
  {
    // send the close message only if the handshake has been completed
    closeTls(true);
  }

  public void closeTls(final boolean autoClose)
  throws IOException
  {
    try
    {
      // sends the close message only if the handshake has been completed
      if (this.handshakeComplete)
      {
        this.tlsProtocol.shutdownOutput();
      }
    }
    catch (final TlsException ignore)
    {
    }
    catch (final IOException ignore)
    {
    }
    // With autoClose false the raw socket stays open after the close alert.
    if (autoClose)
    {
      rawSocket.close();
    }
  }

  @Override
  public InputStream getInputStream()
  {
    // Created lazily; every call returns the same stream.
    if (this.tlsInput == null)
    {
      this.tlsInput = new TlsInputStream(this);
    }
    return this.tlsInput;
  }

  @Override
  public OutputStream getOutputStream()
  {
    if (this.tlsOutput == null)
    {
      this.tlsOutput = new TlsOutputStream(this);
    }
    return this.tlsOutput;
  }

  /**
   * Return the peer certificates or null if no certificate has been received. This method may complete a pending
   * handshake in order to determine if a certificate has been received at all.
   *
   * @return The certificate chain or null if no certificate has been supplied by the peer.
   */
  public X509CertImpl[] getPeerCertificates()
  throws TlsException, IOException
  {
    X509CertImpl[] certs = this.tlsProtocol.getCertificateChain();
    if (null != certs)
    {
      return certs;
    }

    // Only with a server session cache is a pending handshake completed here to learn whether a
    // certificate was sent.
    if (null != this.serverSessionCache)
    {
      if (this.handshakeComplete)
      {
        Logger.logDetail("The TLS client did not supply its certificate and remains anonymous.");
      }
      else
      {
        performServerHandshake();
      }
    }
    return this.tlsProtocol.getCertificateChain();
  }

  /**
   * Complete the server handshake and add the session to the session cache if TLS 1.3 has not been negotiated.
   */
  protected void performServerHandshake()
  throws TlsException, IOException
  {
    // clientAuthEnabled decides whether the peer is asked for a certificate.
    this.sessionId = this.tlsProtocol.completeHandshake(this.clientAuthEnabled);
    this.handshakeComplete = true;
    Logger.logFine("TLS connection ready from " + this.rawSocket.getInetAddress().getHostAddress() + ":" +
        this.rawSocket.getPort());

    // TLS 1.3 sessions are not added to the session cache.
    if (!this.tlsProtocol.isTls13())
    {
      this.serverSessionCache.addSessionId(this.sessionId, this.tlsProtocol.getCurrentCipherSuite(),
          this.tlsProtocol.getCertificateChain());
    }
  }

  @Override
  public InetAddress getInetAddress()
  {
    return this.rawSocket.getInetAddress();
  }

  @Override
  public int getPort()
  {
    return this.rawSocket.getPort();
  }

  @Override
  public synchronized void setSoTimeout(final int timeout)
  throws SocketException
  {
    this.rawSocket.setSoTimeout(timeout);
  }
}
