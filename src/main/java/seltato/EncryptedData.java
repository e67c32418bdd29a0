package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * <p>Class to represent a CMS message of type EnvelopedData as described in RFC5652: the
 * encrypted content with the keys for its recipients. A recipient is named by the issuer and
 * serial number of its certificate; its content key is either encrypted with its RSA key
 * (KeyTransRecipientInfo) or wrapped with a key agreed by ephemeral-static ECDH
 * (KeyAgreeRecipientInfo, RFC 5753).
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *  version CMSVersion,
 *  originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *  recipientInfos RecipientInfos,
 *  encryptedContentInfo EncryptedContentInfo,
 *  unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 */
public class EncryptedData
  extends EncryptedContent
{
  private static final byte[][] CIPHERS = { ObjectIdentifier.DES_EDE3_CBC, null, null,
    ObjectIdentifier.AES128_CBC, ObjectIdentifier.AES192_CBC, ObjectIdentifier.AES256_CBC };

  private static final byte[][] KDF_SCHEMES = { ObjectIdentifier.ECDH_SHA1_KDF,
    ObjectIdentifier.ECDH_SHA224_KDF, ObjectIdentifier.ECDH_SHA256_KDF,
    ObjectIdentifier.ECDH_SHA384_KDF, ObjectIdentifier.ECDH_SHA512_KDF };

  private static final String[] KDF_DIGESTS = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

  private static final byte[][] WRAPS = { ObjectIdentifier.AES128_WRAP,
    ObjectIdentifier.AES192_WRAP, ObjectIdentifier.AES256_WRAP };

  private Vector<CertKey> recipients;
  private Vector<byte[]> encryptedKeys;
  private Vector<AsnSequence> keyAgreements;
  private Vector<byte[]> originatorKeys;

  /**
   * Constructs an EnvelopedData instance from the provided sequence.
   * @param asnObject Object, which has already been parsed.
   * @throw ParseException If the provided class is not in the right form.
   */
  public EncryptedData(
    AsnSequence asnObject
  )
    throws ParseException
  {
    super(asnObject);
    parseRecipients();
  }

  /**
   * Encrypts the content for the holders of the certificates: RSA keys get the content key
   * encrypted (PKCS#1 v1.5), EC keys get it wrapped with AES under a key agreed by ECDH.
   * @param cipherId 0 (3DES), 3, 4 or 5 (AES-128, -192, -256 in CBC mode).
   * @param certs The certificates of the recipients.
   * @param contentType The type of the content.
   * @param data The content.
   * @param key The content encryption key, of the length the cipher takes.
   * @param iv The initialization vector, one block of the cipher.
   * @throws ParseException If the cipher is not supported.
   * @throws IOException If a certificate cannot be encoded.
   * @throws SecException If the content or a key cannot be encrypted.
   */
  public EncryptedData(
    int cipherId,
    X509CertImpl[] certs,
    ObjectIdentifier contentType,
    byte[] data,
    byte[] key,
    byte[] iv
  )
    throws ParseException, IOException, SecException
  {
    super();
    this.iv = iv;
    byte[] encrypted;
    try
    {
      encrypted = encryptContent(cipherId, key, data);
    }
    catch (AuthException ex)
    {
      throw new SecException(ex.getMessage());
    }
    int version = 0;
    AsnSequence infos = new AsnSequence(false);
    for (int i = 0; i < certs.length; i++)
    {
      CertKey rid = new CertKey(certs[i].getIssuer(), certs[i].getSerialNumber());
      if (null == certs[i].getEcPublicKey())
      {
        infos.addElement(keyTransport(rid, certs[i], key));
      }
      else
      {
        infos.addElement(new Asn1Tagged(keyAgreement(rid, certs[i].getEcPublicKey(), key), 1, true));
        version = 2;
      }
    }
    AsnSequence eci = new AsnSequence(true);
    eci.addElement(contentType);
    eci.addElement(new AlgorithmIdentifier(new ObjectIdentifier(CIPHERS[cipherId]), new AsnOctetString(iv)));
    eci.addElement(new Asn1Tagged(new AsnOctetString(encrypted), 0, true));
    AsnSequence env = new AsnSequence(true);
    env.addElement(new Asn1Integer2(BigInteger.valueOf(version)));
    env.addElement(infos);
    env.addElement(eci);
    // read back as parsed, the form the getters take
    sequence = (AsnSequence) DerCodec.readObjectFromBytes(env.getEncoded());
    parse();
    parseRecipients();
  }

  /**
   * KeyTransRecipientInfo: the content key encrypted with the RSA key of the certificate.
   */
  private static AsnSequence keyTransport(CertKey rid, X509CertImpl cert, byte[] key)
    throws SecException
  {
    int len = cert.getModulusByteLength();
    BigInteger block = new BigInteger(1, Pkcs1.padBlock(key, len, (byte) 2));
    BigInteger encrypted = block.modPow(new BigInteger(1, cert.getRsaPublicExponent()),
      new BigInteger(1, cert.getRsaModulus()));
    AsnSequence ktri = new AsnSequence(true);
    ktri.addElement(new Asn1Integer2(BigInteger.ZERO));
    ktri.addElement(rid);
    ktri.addElement(new AlgorithmIdentifier(new ObjectIdentifier(ObjectIdentifier.RSA_PKCS1_1), new Asn1Null()));
    ktri.addElement(new AsnOctetString(BigIntegers.asUnsignedByteArray(len, encrypted)));
    return ktri;
  }

  /**
   * KeyAgreeRecipientInfo: the content key wrapped with a key agreed between an ephemeral key
   * and the EC key of the certificate, derived with the SHA-256 X9.63 KDF.
   */
  private static AsnSequence keyAgreement(CertKey rid, EcDomainParams publicKey, byte[] key)
    throws ParseException, IOException
  {
    ECDomainParameters domain = publicKey.getCurve().toDomainParameters();
    BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, domain.getN().subtract(BigInteger.ONE), new SecureRandom());
    ECPoint shared = domain.getCurve().createPoint(publicKey.getPublicX(), publicKey.getPublicY()).multiply(d).normalize();
    AlgorithmIdentifier wrap = new AlgorithmIdentifier(new ObjectIdentifier(WRAPS[key.length / 8 - 2]), null);
    byte[] kek = deriveKek(new ObjectIdentifier(ObjectIdentifier.ECDH_SHA256_KDF), wrap, null,
      shared.getAffineXCoord().getEncoded());

    AsnSequence originatorKey = new AsnSequence(true);
    originatorKey.addElement(new AlgorithmIdentifier(new ObjectIdentifier(ObjectIdentifier.EC_PUBLIC_KEY), null));
    originatorKey.addElement(new Asn1BitString((byte) 0, domain.getG().multiply(d).getEncoded(false)));
    AsnSequence rek = new AsnSequence(true);
    rek.addElement(rid);
    rek.addElement(new AsnOctetString(aesWrap(Cipher.ENCRYPT_MODE, kek, key)));
    AsnSequence reks = new AsnSequence(true);
    reks.addElement(rek);
    AsnSequence kari = new AsnSequence(true);
    kari.addElement(new Asn1Integer2(BigInteger.valueOf(3)));
    kari.addElement(new Asn1Tagged(new Asn1Tagged(originatorKey, 1, true), 0, false));
    kari.addElement(new AlgorithmIdentifier(new ObjectIdentifier(ObjectIdentifier.ECDH_SHA256_KDF), wrap));
    kari.addElement(reks);
    return kari;
  }

  /**
   * Reads the recipients named by issuer and serial number from the RecipientInfos.
   */
  private void parseRecipients()
    throws ParseException
  {
    recipients = new Vector<CertKey>();
    encryptedKeys = new Vector<byte[]>();
    keyAgreements = new Vector<AsnSequence>();
    originatorKeys = new Vector<byte[]>();
    // originatorInfo [0] is optional
    AsnSequence infos = (AsnSequence) sequence.getElement(sequence.getElement(1) instanceof Asn1Tagged ? 2 : 1);
    try
    {
      for (int i = 0; i < infos.elementCount(); i++)
      {
        Asn1Object info = infos.getElement(i);
        if (info instanceof AsnSequence)
        { // KeyTransRecipientInfo
          AsnSequence ktri = (AsnSequence) info;
          addRecipient(ktri.getElement(1), ktri.getElement(3), null, null);
        }
        else if (((Asn1Tagged) info).getTagNo() == 1)
        { // KeyAgreeRecipientInfo with an ephemeral originator key
          AsnSequence kari = (AsnSequence) ((Asn1Tagged) info).getObject(16);
          Asn1Tagged originator = (Asn1Tagged) ((Asn1Tagged) kari.getElement(1)).getObject();
          AsnSequence originatorKey = (AsnSequence) originator.getObject(16);
          byte[] point = ((Asn1BitString) originatorKey.getElement(1)).getBytes();
          AsnSequence reks = (AsnSequence) kari.getElement(kari.elementCount() - 1);
          for (int j = 0; j < reks.elementCount(); j++)
          {
            AsnSequence rek = (AsnSequence) reks.getElement(j);
            addRecipient(rek.getElement(0), rek.getElement(1), kari, point);
          }
        }
      }
    }
    catch (IOException | ClassCastException ex)
    {
      throw new ParseException("RecipientInfo: " + ex, 0);
    }
  }

  private void addRecipient(Asn1Object rid, Asn1Object encryptedKey, AsnSequence kari, byte[] point)
    throws IOException
  {
    // only recipients named by IssuerAndSerialNumber
    if (rid instanceof AsnSequence)
    {
      recipients.add(new CertKey((AsnSequence) rid));
      encryptedKeys.add(((AsnOctetString) encryptedKey).getContent());
      keyAgreements.add(kari);
      originatorKeys.add(point);
    }
  }

  /**
   * Returns the number of recipients.
   */
  public int getRecipientCount()
  {
    return recipients.size();
  }

  /**
   * Returns the issuer of the certificate of recipient j.
   */
  public X500Name getRecipientIssuer(int j)
  {
    return recipients.get(j).getIssuer();
  }

  /**
   * Returns the serial number of the certificate of recipient j.
   */
  public BigInteger getRecipientSerialNumber(int j)
  {
    return recipients.get(j).getSerialNumber();
  }

  /**
   * Returns the encrypted content key of recipient j: RSA encrypted, or wrapped under the key
   * agreed by ECDH.
   */
  public byte[] getEncryptedKey(int j)
  {
    return encryptedKeys.get(j);
  }

  /**
   * Returns the originator's ephemeral EC public key (uncompressed point) for recipient j to
   * agree the shared secret with, or null where the content key is RSA encrypted.
   */
  public byte[] getKeyAgreementData(int j)
  {
    return originatorKeys.get(j);
  }

  /**
   * Derives the key encryption key from the ECDH shared secret and unwraps the content key of
   * recipient j.
   * @param j The recipient.
   * @param sharedSecret The x coordinate of the agreed point.
   * @return The content encryption key.
   * @throws ParseException If the algorithms are not supported.
   * @throws IOException If the key cannot be unwrapped.
   */
  public byte[] deriveContentKey(int j, byte[] sharedSecret)
    throws ParseException, IOException
  {
    AsnSequence kari = keyAgreements.get(j);
    AlgorithmIdentifier kdf = new AlgorithmIdentifier((AsnSequence) kari.getElement(kari.elementCount() - 2));
    AlgorithmIdentifier wrap = new AlgorithmIdentifier((AsnSequence) kdf.getParameters());
    byte[] ukm = null;
    if (kari.getElement(2) instanceof Asn1Tagged)
    {
      ukm = ((AsnOctetString) ((Asn1Tagged) kari.getElement(2)).getObject()).getContent();
    }
    byte[] kek = deriveKek(kdf.getAlgorithm(), new AlgorithmIdentifier(wrap.getAlgorithm(), null), ukm, sharedSecret);
    return aesWrap(Cipher.DECRYPT_MODE, kek, encryptedKeys.get(j));
  }

  /**
   * The X9.63 KDF over ECC-CMS-SharedInfo (RFC 5753): the key for the wrap algorithm.
   */
  private static byte[] deriveKek(ObjectIdentifier kdf, AlgorithmIdentifier wrap, byte[] ukm, byte[] secret)
    throws ParseException
  {
    int k = 0;
    while (k < WRAPS.length && !wrap.getAlgorithm().matches(WRAPS[k]))
      k++;
    int d = 0;
    while (d < KDF_SCHEMES.length && !kdf.matches(KDF_SCHEMES[d]))
      d++;
    if (k == WRAPS.length || d == KDF_SCHEMES.length)
    {
      throw new ParseException(kdf + " with " + wrap.getAlgorithm() + " not supported", 0);
    }
    byte[] kek = new byte[16 + 8 * k];
    AsnSequence sharedInfo = new AsnSequence(true);
    sharedInfo.addElement(wrap);
    if (null != ukm)
    {
      sharedInfo.addElement(new Asn1Tagged(new AsnOctetString(ukm), 0, false));
    }
    sharedInfo.addElement(new Asn1Tagged(new AsnOctetString(ArrayUtil.intToBytes(kek.length * 8)), 2, false));
    Digest digest = DigestFactory.getDigest(KDF_DIGESTS[d]);
    for (int counter = 1, off = 0; off < kek.length; counter++)
    {
      digest.update(secret);
      digest.update(ArrayUtil.intToBytes(counter));
      digest.update(sharedInfo.getEncoded());
      byte[] block = digest.digest();
      System.arraycopy(block, 0, kek, off, Math.min(block.length, kek.length - off));
      off += block.length;
    }
    return kek;
  }

  /**
   * AES key wrap (RFC 3394) in the given mode.
   */
  private static byte[] aesWrap(int mode, byte[] kek, byte[] key)
    throws IOException
  {
    try
    {
      Cipher cipher = Cipher.getInstance("AESWrap");
      cipher.init(mode, new SecretKeySpec(kek, "AES"));
      return cipher.doFinal(key);
    }
    catch (java.security.GeneralSecurityException ex)
    {
      throw new IOException("AES key wrap: " + ex.getMessage());
    }
  }
}
