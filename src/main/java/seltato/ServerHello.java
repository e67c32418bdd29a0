package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A TLS server hello message.
 */
class ServerHello extends HandshakeMessage
{
  /** The special random which indicates the TLS 1.3 hello retry request. */
  static final byte[] HELLO_RETRY_RANDOM = new byte[] {
    (byte) 0xCF, 0x21, (byte) 0xAD, 0x74,
    (byte) 0xE5, (byte) 0x9A, 0x61, 0x11,
    (byte) 0xBE, 0x1D, (byte) 0x8C, 0x02,
    0x1E, 0x65, (byte) 0xB8, (byte) 0x91,
    (byte) 0xC2, (byte) 0xA2, 0x11, 0x16,
    0x7A, (byte) 0xBB, (byte) 0x8C, 0x5E,
    0x07, (byte) 0x9E, 0x09, (byte) 0xE2,
    (byte) 0xC8, (byte) 0xA8, 0x33, (byte) 0x9C,
  };

  private byte[] serverRandom;
  private byte[] sessionId;
  private int cipherSuite;
  private byte[] renegotiationInfo;
  private int compressionMethod;
  private int serverVersion;
  private String serverName;
  /** The protocol name of the acknowledged application layer protocol (ALPN extension). **/
  private byte[] alpnProtocol;
  private boolean helloRetryRequest;

  private boolean tls13Negotiated = false;
  private EcDomainParams ecdhParamsP256;
  private EcDomainParams ecdhParamsP384;
  private byte[] ecdhRawParams;
  private int namedCurve;
  private Integer pskIdentity;

  /**
   * Create a new Server Hello message.
   *
   * @param tls13Negotiated TLS 1.3 has been negotiated.
   * @param serverRandom    The 32 byte random of this hello message.
   * @param sessionId       The session id assigned to be used during resumptions.
   * @param cipherSuite     The cipher suite negotiated for this session.
   * @param serverVersion   The TLS protocol version (minor).
   *
   * @param namedCurve The ECDH named curve (TLS enumeration) such as secp256r1.
   * @param ecdhParamsP256 the ECDH parameters (P256), if namedCurve has been set to it. May be null if
   *                       ecdhRawParams is used.
   * @param ecdhParamsP384 the ECDH parameters (P384), if namedCurve has been set to it. May be null if
   *                       ecdhRawParams is used.
   * @param ecdhRawParams  The raw, opaque ECDH parameters which will simply be used in the corresponding
   *                       extensions. This parameter will be ignored if ecdhParams<256 or 384> is set and
   *                       can be null.
   * @param serverName   The host name to send in the Server Name Indication extension (SNI). Can be null.
   * @param alpnProtocol The protocol name acknowledged as used during the application layer protocol
   *                     negotiation (ALPN). Null if not used.
   * @param renegotiationInfo Renegotiated connection information or null.
   * @param pskIdentity Chosen PSK identity from the client's list (TLS 1.3) or null.
   */
  public ServerHello(final boolean tls13Negotiated,
                     final byte[] serverRandom,
                     final byte[] sessionId,
                     final int cipherSuite,
                     final int serverVersion,
                     final EcDomainParams ecdhParamsP256,
                     final EcDomainParams ecdhParamsP384,
                     final byte[] ecdhRawParams,
                     final int namedCurve,
                     final String serverName,
                     final byte[] alpnProtocol,
                     final byte[] renegotiationInfo,
                     final Integer pskIdentity)
  {
    this.tls13Negotiated = tls13Negotiated;
    this.serverRandom = serverRandom;
    this.sessionId = sessionId;
    this.cipherSuite = cipherSuite;
    this.serverVersion = serverVersion;
    this.ecdhParamsP256 = ecdhParamsP256;
    this.ecdhParamsP384 = ecdhParamsP384;
    this.ecdhRawParams = ecdhRawParams;
    this.namedCurve = namedCurve;
    this.serverName = serverName;
    this.alpnProtocol = alpnProtocol;
    this.renegotiationInfo = renegotiationInfo;
    this.pskIdentity = pskIdentity;
  }

  /**
   * Parse the body of a TLS server hello message.
   */
  public ServerHello(final byte[] data)
  throws TlsException
  {
    // Body layout: version (2) at 0, random (32) at 2, session id length at 34, session id from
    // 35, then cipher suite (2) and compression (1). With an empty session id the cipher suite is
    // at 35-36, compression at 37 and extensions start at 38.
    this.serverVersion = HandshakeMessage.readVersion(data);

    // read the random
    this.serverRandom = new byte[32];
    System.arraycopy(data, 2, this.serverRandom, 0, 32);

    // A match marks a hello retry request, whose key share names only the curve, so the key bytes
    // are not read at the key share below.
    this.helloRetryRequest = ArrayUtil.areEqual(HELLO_RETRY_RANDOM, this.serverRandom);

    final int sessionIdLength = data[34] & 0xFF;
    // With a zero length the session id stays null.
    if (0 != sessionIdLength)
    {
      this.sessionId = new byte[sessionIdLength];
      System.arraycopy(data, 35, this.sessionId, 0, sessionIdLength);
    }

    // read the cipher suite and the compression method which follow the optional session ID
    this.cipherSuite = ((data[35 + sessionIdLength] & 0xFF) << 8) | (data[36 + sessionIdLength] & 0xFF);
    this.compressionMethod = data[37 + sessionIdLength] & 0xFF;

    // p now points at the two-byte extensions length; a body ending here carries no extensions.
    int p = 38 + sessionIdLength;

    if (data.length > p)
    {
      // read extensions
      int extensionsLength = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
      p += 2;

      // Each extension is type (2), length (2), then extLength data bytes; a supported versions
      // extension with 2 data bytes consumes 6.
      while (extensionsLength > 0)
      {
        final int extType = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
        final int extLength = ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);

        switch (extType)
        {
          case 0:
            // Server Name Indication (SNI) extension
            if (extLength > 5)
            {
              final int nameListLength = ((data[p + 4] & 0xFF) << 8) | (data[p + 5] & 0xFF);

              int pn = 0;
              final Collection<String> names = new LinkedList<>();
              // Each entry is name type (1), name length (2) and the name, so pn advances by 3 +
              // nameLength.
              while (pn < nameListLength)
              {
                final byte nameType = data[p + 6 + pn];
                switch (nameType)
                {
                  case 0:
                    final int nameLength = ((data[p + 7 + pn] & 0xFF) << 8) | (data[p + 8 + pn] & 0xFF);
                    final byte[] nameBytes = new byte[nameLength];
                    System.arraycopy(data, p + 9 + pn, nameBytes, 0, nameLength);
                    try
                    {
                      final String name = new String(nameBytes, "UTF-8");
                      // Only the first DNS name is kept; later ones are logged and dropped.
                      if (null != this.serverName)
                      {
                        Logger.logWarning("TLS server hello contains more than one DNS name. Ignoring " + name);
                      }
                      else
                      {
                        this.serverName = name;
                      }
                    }
                    catch (final Exception e)
                    {
                      throw new TlsException(e.toString());
                    }
                    pn += 3 + nameLength;
                    break;

                  default:
                    // An unknown name type ends parsing, since pn cannot be advanced past an entry
                    // of unknown layout.
                    throw new TlsException("Unknown name type " + nameType + ". Hello=" + Hex.toHexString(data));
                }
              }
            }
            break;

          case 43:
            // Supported Versions extension
            final int supportedVersion = ((data[p + 4] & 0xFF) << 8) | (data[p + 5] & 0xFF);
            // Only 0x0304 sets the TLS 1.3 flag; any other value leaves it as it was.
            if (supportedVersion == 0x0304)
            {
              // TLS 1.3
              this.tls13Negotiated = true;
            }
            break;

          case 51:
            // Key share
            this.namedCurve = ((data[p + 4] & 0xFF) << 8 | (data[p + 5] & 0xFF));
            // 23 and 24 are parsed with P256Curve and P384Curve below; 29 and 30 keep the raw key
            // bytes.
            if (this.namedCurve != 23 && this.namedCurve != 24 && this.namedCurve != 29 && this.namedCurve != 30)
            {
              throw new TlsException("Received TLS 1.3 server hello contains the unsupported ECDH named"
                  + " curve " + this.namedCurve
                  + ". Only secp256r1, secp384r1, X25519 and X448 are supported.");
            }

            if (!this.helloRetryRequest)
            {
              // Key share entry: named group (2) at p+4, key length (2) at p+6, key bytes from
              // p+8.
              final int keyLength = ((data[p + 6] & 0xFF) << 8 | (data[p + 7] & 0xFF));
              final byte[] params = new byte[keyLength];
              System.arraycopy(data, p + 8, params, 0, keyLength);

              if (namedCurve == 23)
              {
                try
                {
                  final P256Curve p256curve = new P256Curve();
                  this.ecdhParamsP256 = new EcDomainParams(p256curve, params);
                }
                catch (final Exception e)
                {
                  throw new TlsException("Received TLS 1.3 server hello contains ECDH parameters which cannot"
                      + " be parsed: " + e.getMessage());
                }
              }
              else if (namedCurve == 24)
              {
                try
                {
                  final P384Curve p384curve = new P384Curve();
                  this.ecdhParamsP384 = new EcDomainParams(p384curve, params);
                }
                catch (final Exception e)
                {
                  throw new TlsException("Received TLS 1.3 server hello contains ECDH parameters which cannot"
                      + " be parsed: " + e.getMessage());
                }
              }
              else
              {
                // X25519 or X448
                this.ecdhRawParams = params;
              }
            }
            // falls through to the renegotiation info parsing

          case 65281:
            // Renegotiation Info
            final int extDataLength = data[p + 4] & 0xFF;
            this.renegotiationInfo = new byte[extDataLength];
            System.arraycopy(data, p + 5, this.renegotiationInfo, 0, extDataLength);
            break;

          default:
            Logger.logDetail("Received unknown extension type in TLS server hello: " + extType);
        }

        // Advancing by the declared extLength, not by what a case read, keeps each case free to
        // read only part of its data.
        p += 4 + extLength;
        extensionsLength -= 4 + extLength;
      }
    }
  }

  /**
   * Write this TLS server hello message  to an output stream.
   */
  public void writeTo(final OutputStream tlsStream)
  throws IOException, TlsException
  {
    // Handshake type 2 is server_hello.
    tlsStream.write(0x02);
    // Fixed body: version (2) + random (32) + session id length (1) + session id + cipher suite
    // (2) + compression (1); 38 bytes for an empty session id.
    int messageLength = 2 + 32 + 1 + this.sessionId.length + 2 + 1;
    byte[] extensions = null;
    // The extensions block, with its two-byte length, is written only when at least one extension
    // can follow.
    if (this.tls13Negotiated || null != this.serverName || null != this.renegotiationInfo || null != this.alpnProtocol)
    {
      int extensionsLength = 0;

      byte[] sni = null;
      // With TLS 1.3 SNI, ALPN and renegotiation info are never written in this message.
      if (!this.tls13Negotiated && null != this.serverName)
      {
        int l = 0;
        final byte[] nameBytes = this.serverName.getBytes("UTF-8");
        // l is the server name list length: type (1) + name length (2) + name. A 3-byte name gives
        // l = 6, extension data 8, 12 bytes in all.
        l += 1 + 2 + nameBytes.length;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(0);
        // The extension length adds the two-byte list length field to l.
        baos.write((l + 2) >> 8 & 0xFF);
        baos.write((l + 2) & 0xFF);
        baos.write((l) >> 8 & 0xFF);
        baos.write((l) & 0xFF);
        baos.write(0); // name is of type DNS name
        baos.write((nameBytes.length) >> 8 & 0xFF);
        baos.write((nameBytes.length) & 0xFF);
        baos.write(nameBytes);
        sni = baos.toByteArray();

        extensionsLength += sni.length;
      }

      byte[] alpn = null;
      if (!this.tls13Negotiated && null != this.alpnProtocol)
      {
        // Protocol name list: a one-byte name length plus the name. "h2" gives l = 3, extension
        // data 5, 9 bytes in all.
        final int l = 1 + this.alpnProtocol.length;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(16);
        baos.write((l + 2) >> 8 & 0xFF);
        baos.write((l + 2) & 0xFF);
        baos.write((l) >> 8 & 0xFF);
        baos.write((l) & 0xFF);
        baos.write(this.alpnProtocol.length & 0xFF);
        baos.write(this.alpnProtocol);
        alpn = baos.toByteArray();

        extensionsLength += alpn.length;
      }

      byte[] renegotiationInfoExt = null;
      if (!this.tls13Negotiated && null != this.renegotiationInfo)
      {
        final int l = this.renegotiationInfo.length;
        // The renegotiated connection field has a one-byte length prefix, hence the 255 limit.
        if (l > 255)
        {
          throw new TlsException("Renegotiated connection info is too long: " + l);
        }

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Bytes 0xFF 0x01 form extension type 65281.
        baos.write(0xFF);
        baos.write(1);
        baos.write((l + 1) >> 8 & 0xFF);
        baos.write((l + 1) & 0xFF);
        baos.write(l);
        baos.write(this.renegotiationInfo);
        renegotiationInfoExt = baos.toByteArray();

        extensionsLength += renegotiationInfoExt.length;
      }

      byte[] supportedVersionsExt = null;
      if (this.tls13Negotiated)
      {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(43);
        // Two data bytes follow: the selected version 0x0304.
        baos.write(0);
        baos.write(2);
        baos.write(0x03); // Major
        baos.write(0x04); // Minor >= TLS 1.3
        supportedVersionsExt = baos.toByteArray();

        extensionsLength += supportedVersionsExt.length;
      }

      byte[] pskExt = null;
      if (this.tls13Negotiated && null != this.pskIdentity)
      {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        // Type 41 is pre_shared_key; its data is the two-byte index of the chosen identity.
        baos.write(41);
        baos.write(0);
        baos.write(2);
        final int p = this.pskIdentity.intValue();
        baos.write(p >> 8 & 0xFF);
        baos.write(p & 0xFF);
        pskExt = baos.toByteArray();

        extensionsLength += pskExt.length;
      }

      byte[] keyShareExt = null;
      if (this.tls13Negotiated)
      {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0);
        baos.write(51);

        final byte[] extensionData;
        // Encoded curve parameters take precedence when set for the named curve; otherwise the raw
        // bytes are used, which may be null.
        if (namedCurve == 23 && null != this.ecdhParamsP256)
        {
          extensionData = this.ecdhParamsP256.getEncoded();
        }
        else if (namedCurve == 24 && null != this.ecdhParamsP384)
        {
          extensionData = this.ecdhParamsP384.getEncoded();
        }
        else
        {
          extensionData = this.ecdhRawParams;
        }
        final int p = extensionData == null ? 0 : extensionData.length;

        // Without key bytes the data is only the named group (2 bytes). A 32-byte key gives l = 34
        // and extension data of 36.
        final int l = extensionData == null ? 0 : 2 + p;
        baos.write((l + 2) >> 8 & 0xFF);
        baos.write((l + 2) & 0xFF);

        // Key exchange type
        baos.write(namedCurve >> 8 & 0xFF);
        baos.write(namedCurve & 0xFF);

        if (null != extensionData)
        {
          baos.write(p >> 8 & 0xFF);
          baos.write(p & 0xFF);
          baos.write(extensionData);
        }

        keyShareExt = baos.toByteArray();
        extensionsLength += keyShareExt.length;
      }

      // The extra 2 counts the extensions length field itself.
      messageLength += extensionsLength + 2;

      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write((extensionsLength >> 8) & 0xFF);
      baos.write(extensionsLength & 0xFF);
      // Each extension's length was summed separately, so the write order here does not affect the
      // lengths.
      if (null != sni)
      {
        baos.write(sni);
      }
      if (null != alpn)
      {
        baos.write(alpn);
      }
      if (null != renegotiationInfoExt)
      {
        baos.write(renegotiationInfoExt);
      }
      if (null != supportedVersionsExt)
      {
        baos.write(supportedVersionsExt);
      }
      if (null != keyShareExt)
      {
        baos.write(keyShareExt);
      }
      if (null != pskExt)
      {
        baos.write(pskExt);
      }
      extensions = baos.toByteArray();
    }

    // write message length, this is now the length of the handshake message
    tlsStream.write((messageLength >> 16) & 0xFF);
    tlsStream.write((messageLength >> 8) & 0xFF);
    tlsStream.write(messageLength & 0xFF);

    // tls version
    tlsStream.write(0x03); // Major
    // write(int) emits only the low 8 bits, so serverVersion holds the minor number.
    tlsStream.write(this.serverVersion); // Minor

    // The random must be exactly 32 bytes; type, length and version are already on the stream when
    // this check runs.
    if (null == this.serverRandom || this.serverRandom.length != 32)
    {
      throw new TlsException("serverRandom must be 32 bytes.");
    }
    tlsStream.write(this.serverRandom);

    // session id and its length
    tlsStream.write((byte) this.sessionId.length);
    tlsStream.write(this.sessionId);

    // the currently enabled cipher suite
    tlsStream.write((this.cipherSuite >> 8) & 0xFF);
    tlsStream.write(this.cipherSuite & 0xFF);

    // compression method: none
    tlsStream.write(0);

    if (null != extensions)
    {
      // extensions
      tlsStream.write(extensions);
    }
  }

  /**
   * Return the server random.
   */
  public byte[] getServerRandom()
  {
    return this.serverRandom;
  }

  /**
   * Return the session ID.
   */
  public byte[] getSessionId()
  {
    return this.sessionId;
  }

  /**
   * Return the negotiated cipher suite.
   */
  public int getCipherSuite()
  {
    return this.cipherSuite;
  }

  /**
   * Return the renegotiation info or null.
   */
  public byte[] getRenegotiationInfo()
  {
    return renegotiationInfo;
  }

  public int getServerVersion()
  {
    return serverVersion;
  }

  public boolean isTls13()
  {
    return tls13Negotiated;
  }

  public EcDomainParams getEcdhParamsP256()
  {
    return ecdhParamsP256;
  }

  public EcDomainParams getEcdhParamsP384()
  {
    return ecdhParamsP384;
  }

  public byte[] getEcdhRawParams()
  {
    return ecdhRawParams;
  }

  public boolean isHelloRetryRequest()
  {
    return helloRetryRequest;
  }
}
