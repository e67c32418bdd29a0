/*
 * Decrypts a password-protected PKCS#8 EncryptedPrivateKeyInfo and turns the resulting
 * PrivateKeyInfo into a key bag. decryptPrivateKeyStream reads one DER object and hands it to
 * decryptPrivateKeyInfo. That method picks a scheme from the algorithm OID: PBES2 with PBKDF2 and
 * AES-256-CBC, or one of three older schemes whose key and IV come from PKCS#12 derivation,
 * iterated SHA-256, or PBKDF1 with MD5. The cipher then runs through a CipherOutputStream and the
 * plaintext is decoded as DER. parsePrivateKeyInfo separately builds an EC or RSA-based key bag
 * from a decrypted PrivateKeyInfo.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class Pkcs8Decryptor
{
  /**
   * Decrypt a private key encoded in PKCS#8 encoded
   * encrPrivkeyInfo stream
   */
  public static AsnSequence decryptPrivateKeyStream(InputStream in,
      byte[] password)
      throws ParseException, IOException, AuthException
  {
    Asn1Object encObject = DerCodec.readObject(in);

    if (!(encObject instanceof AsnSequence))
    {
      // Reports "null" instead of failing when the stream yields no object.
      throw new ParseException("Invalid encrPrivKeyInfo class: "
          + (encObject == null ? "null" : encObject.getClass().getName()), 0);
    }

    return decryptPrivateKeyInfo((AsnSequence) encObject, password);
  }

  /**
   * Decrypt EncryptedPrivateKeyInfo ASN.1 encoded data
   */
  public static AsnSequence decryptPrivateKeyInfo(AsnSequence encPrivKeyInfo,
      byte[] password)
      throws ParseException, IOException, AuthException
  {
    // Exactly one of these flags is set below; an unknown OID throws before any data is read.
    boolean bPBES2 = false;
    boolean bDESede = false;
    boolean bAES256CBC = false;
    boolean bAES128CBC = false;

    AlgorithmIdentifier algID = new AlgorithmIdentifier(
        (AsnSequence) encPrivKeyInfo.getElement(0));

    ObjectIdentifier algOID = algID.getAlgorithm();
    if (algOID.matches(ObjectIdentifier.PBE_DES_EDE))
    {
      bDESede = true;
    }
    else if (algOID.matches(ObjectIdentifier.PBE_AES256_CBC))
    {
      bAES256CBC = true;
    }
    else if (algOID.matches(ObjectIdentifier.PBE_AES128_CBC))
    {
      bAES128CBC = true;
    }
    else if (algOID.matches(ObjectIdentifier.PBES2))
    {
      bPBES2 = true;
    }
    else
    {
      throw new ParseException(
          "unsupported algorithm: " + algOID.toString(), 0);
    }

    // Element 1 holds the ciphertext; element 0 is the algorithm identifier read above.
    byte[] encryptedData = ((AsnOctetString) encPrivKeyInfo.getElement(1))
      .getContent();

    AsnSequence params = (AsnSequence) algID.getParameters();

    BlockCipher cipher = null;
    byte[] iv = null;

    if (bPBES2)
    {
      AlgorithmIdentifier keyDerivationFunction = new AlgorithmIdentifier(
          (AsnSequence) params.getElement(0));
      AlgorithmIdentifier encryptionScheme = new AlgorithmIdentifier(
          (AsnSequence) params.getElement(1));

      ObjectIdentifier esOid = encryptionScheme.getAlgorithm();
      boolean bSupported = false;
      // Only AES-256-CBC passes, and it is checked before key derivation so an unsupported scheme
      // fails before running the iterations.
      if (esOid.equals(new ObjectIdentifier(ObjectIdentifier.AES256_CBC)))
      {
        bSupported = true;
      }
      if (!bSupported)
      {
        throw new ParseException("Encryption scheme " + esOid
            + " not supported in PBES2 in PKCS#8 decryption.", 0);
      }

      // derive key from password
      int derivedKeyLength = 32;
      // The default key length of 32 bytes fits AES-256; an optional integer in the PBKDF2
      // parameters overrides it.
      ObjectIdentifier kdfOid = keyDerivationFunction.getAlgorithm();
      if (!kdfOid.matches(ObjectIdentifier.PBKDF2))
      {
        throw new ParseException(
            "Cannot decrypt the PKCS#8 file since the PBES2 key derivation function is not PBKDF2 but: "
                + kdfOid.toString(), 0);
      }

      AsnSequence kdfParams = (AsnSequence) keyDerivationFunction
          .getParameters();

      // The PBKDF2 parameters are read as salt, then iteration count, then optional fields.
      Asn1Object saltObj = kdfParams.getElement(0);
      if (!(saltObj instanceof AsnOctetString))
      {
        throw new ParseException(
            "Cannot decrypt the PKCS#8 file since the PBKDF2 salt is of type: "
                + saltObj.getClass().getName(), 0);
      }
      byte[] salt = null;
      try
      {
        salt = ((AsnOctetString) saltObj).getContent();
      }
      catch (Exception e)
      {
        throw new ParseException(
            "Salt decoding error during PKCS#8 decryption with PBKDF2:"
                + e.toString(), 0);
      }

      // The iteration count is taken as an int.
      int iterationCount = ((Asn1Integer2) kdfParams.getElement(1)).getValue()
        .intValue();

      // HMAC-SHA1 is the PRF used when the parameters name none.
      ObjectIdentifier prf = new ObjectIdentifier(ObjectIdentifier.HMAC_SHA1);
      // Optional fields are recognised by type, not position: an integer sets the key length and a
      // sequence sets the PRF. If either appears twice, the last one wins.
      for (int i = 2; i < kdfParams.elementCount(); ++i)
      {
        Asn1Object ae = kdfParams.getElement(i);
        if (ae instanceof Asn1Integer2)
        {
          Asn1Integer2 l = (Asn1Integer2) ae;
          derivedKeyLength = l.getValue().intValue();
        }
        else if (ae instanceof AsnSequence)
        {
          AlgorithmIdentifier algo = new AlgorithmIdentifier((AsnSequence) ae);
          prf = algo.getAlgorithm();
        }
        else
        {
          Logger.logWarning("Unknown parameter found in PBKDF2 in PKCS#8 decryption");
        }
      }

      Digest digest = null;
      // Only SHA-256 and SHA-1 based PRFs are accepted; any other PRF throws.
      if (prf.matches(ObjectIdentifier.HMAC_SHA256))
      {
        digest = new Sha256Digest2();
      }
      else if (prf.matches(ObjectIdentifier.HMAC_SHA1))
      {
        digest = new Sha1Digest();
      }
      else
      {
        throw new ParseException("PRF " + prf
            + " not supported in PKCS#8 decryption.", 0);
      }

      Hmac hmac = new Hmac(digest);
      // With the default length the result is a 32-byte key, e.g. salt S and 2048 iterations give
      // PBKDF2-HMAC(password, S, 2048, 32).
      byte[] derivedKey = PbeKeyDerivation.deriveKeyPbkdf2(hmac, password, salt,
          iterationCount, derivedKeyLength);

      if (!bSupported)
      {
        throw new ParseException("Encryption scheme " + esOid
            + " not supported in PBES2 in PKCS#8 decryption.", 0);
      }

      cipher = new AesCipher(derivedKey);

      try
      {
        // The IV bytes are the DER encoding of the encryption scheme's parameters.
        iv = encryptionScheme.getParameters().encode();
      }
      catch (Exception e)
      {
        throw new ParseException("PBES2 AES 256 IV:" + e.toString(), 0);
      }
    }
    else
    {
      byte[] salt = null;
      try
      {
        // The salt is the encoded form of parameter element 0.
        salt = params.getElement(0).encode();
      }
      catch (Exception e)
      {
        throw new ParseException("salt:" + e.toString(), 0);
      }

      int iterationCount = ((Asn1Integer2) params.getElement(1)).getValue().intValue();

      byte[] key = null;

      Aes256Cipher aesCipher = null;
      DesEdeCipher tripleDesCipher = null;

      if (bAES256CBC)
      {
        aesCipher = new Aes256Cipher();
        cipher = aesCipher;

        // PKCS#12 derivation with SHA-1: ID byte 2 yields an IV one cipher block long, and ID byte
        // 1 yields a 24-byte key.
        iv = Pkcs12Store.deriveKeyPkcs12(password, (byte) 2, salt,
            iterationCount, new Sha1Digest(), aesCipher.getBlockSize());

        key = Pkcs12Store.deriveKeyPkcs12(password, (byte) 1, salt,
            iterationCount, new Sha1Digest(), 24);
      }
      else if (bAES128CBC)
      {
        // The 32-byte SHA-256 output is split in two: bytes 0 to 15 become the key and bytes 16 to
        // 31 the IV.
        byte[] derivedKey = pbkdf1(password, salt, iterationCount);

        key = new byte[16];
        System.arraycopy(derivedKey, 0, key, 0, 16);
        iv = new byte[16];
        System.arraycopy(derivedKey, 16, iv, 0, 16);
        cipher = new AesCipher(key);
      }
      else
      {
        tripleDesCipher = new DesEdeCipher();
        cipher = tripleDesCipher;
        // From the PBKDF1 output, the first eight bytes become the key and the next eight the IV.
        byte[] derivedKey = PbeKeyDerivation.deriveKeyPbkdf1(new Md5Digest(),
            password, salt, iterationCount);

        key = new byte[8];
        System.arraycopy(derivedKey, 0, key, 0, 8);
        iv = new byte[8];
        System.arraycopy(derivedKey, 8, iv, 0, 8);
      }

      try
      {
        // AES-128 was keyed in its constructor, so only the other two ciphers need setKey here.
        // Any failure becomes an IOException.
        if (bAES256CBC)
        {
          aesCipher.setKey(key);
        }
        else if (bDESede)
        {
          tripleDesCipher.setKey(key);
        }
      }
      catch (Exception e)
      {
        throw new IOException("key error");
      }
    }

    // decrypt the private key
    Asn1Object object;
    try
    {
      ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
      CipherOutputStream cipherStream = new CipherOutputStream(decrypted,
        cipher, false, false);

      // The IV is written through the cipher before the ciphertext, and close() flushes the final
      // block.
      cipherStream.write(iv);
      cipherStream.write(encryptedData);
      cipherStream.close();

      // Any failure in decryption or DER decoding is reported as AuthException, so a wrong
      // password and a corrupt blob look the same to callers.
      object = DerCodec.readObjectFromBytes(decrypted.toByteArray());
    }
    catch (Exception e)
    {
      throw new AuthException(
        "Wrong password for PKCS#8 private key supplied or invalid key format.");
    }

    if (!(object instanceof AsnSequence))
    {
      throw new ParseException("Invalid privKeyInfo class: "
          + object.getClass().getName(), 0);
    }

    return (AsnSequence) object;
  }

  // iterated SHA-256 over password and salt
  public static byte[] pbkdf1(byte[] password, byte[] salt, int iter)
  {
    // Hashes password followed by salt once, then rehashes the digest iter-1 more times. For
    // example, iter = 3 gives H(H(H(password || salt))), and an iter of 0 or 1 gives a single
    // hash. A null salt is skipped.
    Sha256Digest2 sha = new Sha256Digest2();
    sha.update(password);
    if (salt != null)
    {
      sha.update(salt);
    }

    byte[] digest = sha.digest();

    for (int i = 1; i < iter; i++)
    {
      sha.reset();
      sha.update(digest);
      digest = sha.digest();
    }

    return digest;
  }

  public static PrivateKeyBag parsePrivateKeyInfo(AsnSequence privKeyInfo)
      throws IOException, ParseException
  {
    // Element 2 carries the encoded private key and element 1 its algorithm; element 0 is not
    // read.
    AsnOctetString aos = (AsnOctetString) privKeyInfo.getElement(2);
    PrivateKeyBag keyBag; // neuer Store fuer Schluessel
    AlgorithmIdentifier algorithmId = new AlgorithmIdentifier((AsnSequence)
      privKeyInfo.getElement(1));
    ObjectIdentifier oid = algorithmId.getAlgorithm();

    if (oid.matches(ObjectIdentifier.EC_PUBLIC_KEY))
    {
      // For EC keys, the curve comes from the algorithm parameters and the key itself is the DER
      // sequence inside the octet string.
      EcCurveBase curve = EcCurveBase.fromParameters(algorithmId.getParameters());

      keyBag = new EcPrivateKeyParams(curve, (AsnSequence)
        DerCodec.readObjectFromBytes(aos.getContent()));
    }
    else
    {
      // Every OID other than EC is decoded as an RSA private key. Its public exponent, private
      // exponent and two primes go into the returned key bag.
      ByteArrayInputStream in = new ByteArrayInputStream(aos.getContent());
      RsaPrivateKey rsaKey = new RsaPrivateKey(in);

      keyBag = new DsaPrivateKeyParams(rsaKey.getPublicExponent(),
      rsaKey.getPrivateExponent(),
      rsaKey.getPrime1(),
      rsaKey.getPrime2());
    }
    return keyBag;
  }
}
