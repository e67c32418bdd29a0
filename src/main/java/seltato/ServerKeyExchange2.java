package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Basic server key exchange handshake message this class encodes and decodes the partial message for ECDHE only.
 */
class ServerKeyExchange2 extends HandshakeMessage
{

  private EcDomainParams ecdhParamsP256;
  private EcDomainParams ecdhParamsP384;
  private byte[] ecdhRawParams;
  private byte[] signature;
  private int namedCurve;
  private int signatureAlgorithm;
  private boolean hasSignatureAlgorithm;

  /**
   * Create a new Server Key Exchange message, which can be used to write ECDH server params.
   *
   * @param ecdhParamsP256 the ECDH parameters (P256), if namedCurve has been set to it. May be null if
   *                       ecdhRawParams is used.
   * @param ecdhParamsP384 the ECDH parameters (P384), if namedCurve has been set to it. May be null if
   *                       ecdhRawParams is used.
   * @param namedCurve     the tls named curve reference
   * @param signatureAlgorithm the tls signature and hash algorithm.
   * @param hasSignatureAlgorithm indicates whether the signature_algorithm field is present.
   */
  public ServerKeyExchange2(final EcDomainParams ecdhParamsP256, final EcDomainParams ecdhParamsP384,
      final int namedCurve, final boolean hasSignatureAlgorithm, final int signatureAlgorithm)
  {
    this.ecdhParamsP256 = ecdhParamsP256;
    this.ecdhParamsP384 = ecdhParamsP384;
    this.namedCurve = namedCurve;
    this.signatureAlgorithm = signatureAlgorithm;
    this.hasSignatureAlgorithm = hasSignatureAlgorithm;
  }

  /**
   * Parse the body of a TLS server key exchange message.
   */
  public ServerKeyExchange2(final byte[] data, final boolean hasSignatureAlgorithm)
  throws TlsException
  {
    this.hasSignatureAlgorithm = hasSignatureAlgorithm;
    if (0x03 != data[0])
    {
      throw new TlsException("Received TLS server key exchange message contains the unsupported ECDH curve"
          + " type " + data[0] + ". Only named_curve is supported.");
    }

    this.namedCurve = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    if (this.namedCurve != 23 && this.namedCurve != 24 && this.namedCurve != 29 && this.namedCurve != 30)
    {
      throw new TlsException("Received TLS server key exchange message contains the unsupported ECDH named curve "
          + this.namedCurve + ". Only secp256r1, secp384r1, X25519 and X448 are supported.");
    }

    final int paramsLength = data[3] & 0xFF;
    final byte[] params = new byte[paramsLength];
    System.arraycopy(data, 4, params, 0, paramsLength);

    if (namedCurve == 23)
    {
      try
      {
        final P256Curve p256curve = new P256Curve();
        this.ecdhParamsP256 = new EcDomainParams(p256curve, params);
      }
      catch (final Exception e)
      {
        throw new TlsException("Received TLS server key exchange message contains secp256r1 ECDH parameters which"
            + " cannot be parsed: " + e.getMessage());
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
        throw new TlsException("Received TLS server key exchange message contains secp384r1 ECDH parameters which"
            + " cannot be parsed: " + e.getMessage());
      }
    }
    else
    {
      // X25519 or X448
      this.ecdhRawParams = params;
    }

    int p = 4 + paramsLength;

    if (hasSignatureAlgorithm)
    {
      this.signatureAlgorithm = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
      p += 2;
    }
    else
    {
      this.signatureAlgorithm = -1;
    }

    // signature length and signature
    final int signatureLength = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    if (signatureLength > 8196)
    {
      throw new TlsException("encoded ECDH signature too long");
    }

    this.signature = new byte[signatureLength];
    System.arraycopy(data, p + 2, this.signature, 0, signatureLength);
  }

  public int getSignatureAlgorithm()
  {
    return this.signatureAlgorithm;
  }

  /**
   * Encode the TLS server key exchange parameters without a signature as they need to be prepended by the client
   * random and the server random to compute the final signature.
   */
  public byte[] getEncodedParams()
  throws IOException
  {
    final byte[] params;
    if (namedCurve == 23 && null != this.ecdhParamsP256)
    {
      params = this.ecdhParamsP256.getEncoded();
    }
    else if (namedCurve == 24 && null != this.ecdhParamsP384)
    {
      params = this.ecdhParamsP384.getEncoded();
    }
    else
    {
      params = this.ecdhRawParams;
    }

    final byte[] encodedParams = new byte[4 + params.length];

    encodedParams[0] = 0x03;
    encodedParams[1] = (byte) ((namedCurve >> 8) & 0xFF);
    encodedParams[2] = (byte) (namedCurve & 0xFF);

    encodedParams[3] = (byte) (params.length);
    System.arraycopy(params, 0, encodedParams, 4, params.length);
    return encodedParams;
  }

  /**
   * Compute the hash to be signed over the current ECDH parameters.
   */
  public byte[] computeSignatureHash(final byte[] clientRandom, final byte[] serverRandom)
  throws IOException, TlsException
  {
    final byte[] digest;
    if (hasSignatureAlgorithm)
    {
      // hash using only the digest of the signature algorithm provided
      final Digest hash = createDigest();
      hash.update(clientRandom);
      hash.update(serverRandom);
      hash.update(getEncodedParams());
      digest = hash.digest();
    }
    else
    {
      // without a signature algorithm, hash using MD5 and SHA-1
      final Md5Digest md5digest = new Md5Digest();
      md5digest.update(clientRandom);
      md5digest.update(serverRandom);
      md5digest.update(getEncodedParams());

      final Sha1Digest sha1digest = new Sha1Digest();
      sha1digest.update(clientRandom);
      sha1digest.update(serverRandom);
      sha1digest.update(getEncodedParams());

      final byte[] hashMd5 = md5digest.digest();
      final byte[] hashSha1 = sha1digest.digest();

      digest = new byte[36];
      System.arraycopy(hashMd5, 0, digest, 0, 16);
      System.arraycopy(hashSha1, 0, digest, 16, 20);
    }
    return digest;
  }

  public Digest createDigest()
  throws TlsException
  {
    switch (this.signatureAlgorithm)
    {
      case 0x0201: // rsa_pkcs1_sha1
      case 0x0203: // ecdsa_sha1
        return new Sha1Digest();

      case 0x0401: // rsa_pkcs1_sha256
      case 0x0403: // ecdsa_secp256r1_sha256
        return new Sha256Digest2();

      case 0x0501: // rsa_pkcs1_sha384
      case 0x0503: // ecdsa_secp384r1_sha384
        return new Sha256Digest();

      case 0x0601: // rsa_pkcs1_sha512
      case 0x0603: // ecdsa_secp521r1_sha512
        return new Sha384Digest();

      case 0x0804: // rsa_pss_rsae_sha256
      case 0x0809: // rsa_pss_pss_sha256
        return new Sha256Digest2();

      case 0x0805: // rsa_pss_rsae_sha384
      case 0x080A: // rsa_pss_pss_sha384
        return new Sha256Digest();

      case 0x0806: // rsa_pss_rsae_sha512
      case 0x080B: // rsa_pss_pss_sha512
        return new Sha384Digest();

      default:
        throw new TlsException("Server key exchange contains the unsupported hash algorithm ID "
            + Integer.toHexString(this.signatureAlgorithm));
    }
  }

  public boolean isPssSignature()
  throws TlsException
  {
    switch (this.signatureAlgorithm)
    {
      case 0x0201: // rsa_pkcs1_sha1
      case 0x0203: // ecdsa_sha1
      case 0x0401: // rsa_pkcs1_sha256
      case 0x0403: // ecdsa_secp256r1_sha256
      case 0x0501: // rsa_pkcs1_sha384
      case 0x0503: // ecdsa_secp384r1_sha384
      case 0x0601: // rsa_pkcs1_sha512
      case 0x0603: // ecdsa_secp521r1_sha512
        return false;

      case 0x0804: // rsa_pss_rsae_sha256
      case 0x0805: // rsa_pss_rsae_sha384
      case 0x0806: // rsa_pss_rsae_sha512
      case 0x0809: // rsa_pss_pss_sha256
      case 0x080A: // rsa_pss_pss_sha384
      case 0x080B: // rsa_pss_pss_sha512
        return true;

      default:
        throw new TlsException("Server key exchange contains the unsupported hash algorithm ID "
            + Integer.toHexString(this.signatureAlgorithm)
            + " to determine if PSS was used.");
    }
  }

  public void writeTo(final OutputStream tlsStream, final byte[] signature)
  throws IOException
  {
    this.signature = signature;
    tlsStream.write(0x0C);

    // write message length, this is now the length of the handshake message
    if (null == this.signature)
    {
      throw new NullPointerException("signature in TLS server key exchange is null.");
    }

    final int signatureLength = this.signature.length;
    final byte[] encodedParams = getEncodedParams();
    final int messageLength = (encodedParams.length + signatureLength + 2 + (hasSignatureAlgorithm ? 2 : 0));
    tlsStream.write((messageLength >> 16) & 0xFF);
    tlsStream.write((messageLength >> 8) & 0xFF);
    tlsStream.write(messageLength & 0xFF);

    tlsStream.write(encodedParams);

    // signature algorithm, if present
    if (hasSignatureAlgorithm)
    {
      tlsStream.write(this.signatureAlgorithm >> 8 & 0xFF);
      tlsStream.write(this.signatureAlgorithm & 0xFF);
    }

    tlsStream.write((signatureLength >> 8) & 0xFF);
    tlsStream.write(signatureLength & 0xFF);
    tlsStream.write(this.signature);
  }

  public byte[] getSignature()
  {
    return signature;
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
}
