package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * <p>Class to represent an cms content of type EncryptedContent as described in RFC5652.
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *  contentType ContentType,
 *  contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *  encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 *
 * EncryptedContent ::= OCTET STRING
 * </pre>
 */

public class EncryptedContent
  extends Asn1Object
  implements Asn1Encodable
{
  protected AsnSequence  sequence;

  protected byte[] encryptedContent;
  protected ObjectIdentifier algorithm;
  protected byte[] iv;

  private Integer keySize = null;
  private int iterations = 0;
  private byte[] salt = null;
  /**
   * Codes set by parse: 0 des-ede3-cbc, 1 rc2-cbc, 2 PBE SHA-1 RC2, 3/4/5 AES-128/192/256 CBC, 6
   * PBE SHA-1 3DES, 7 PBES2. keySize, iterations, salt and pbes2Algorithm are filled only for the
   * codes that use them.
   */
  private int algorithmType = 0;
  private AsnSequence pbes2Algorithm = null;
  
  /**
   * Constructs an EncryptedContent instance from the provided sequence.
   * @param asnObject Object, which has already been parsed.
   * @throw ParseException If the provided class is not in the right form.
   */
  public EncryptedContent(
    AsnSequence asnObject
  )
    throws ParseException
  {
    super();

    sequence = asnObject;
    
    parse();
  }
  
  /**
   * This constructor could be used by a derived class.
   */
  protected EncryptedContent()
  {
    super();
  }
  
  /**
   * Reads the algorithm parameters and the encrypted content from the sequence.
   */
  protected void parse()
    throws ParseException
  {
 // EncryptedContent ::= SEQUENCE {
 //     contentType ContentType,
 //     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 //     encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 //
    AsnSequence seq = sequence;
    // The EncryptedContentInfo is taken from the last element, so any elements before it are
    // skipped.
    AsnSequence ecmSeq = (AsnSequence)seq.getElement(seq.elementCount() - 1);
    // Element 0 is the contentType, not the encryption algorithm; the algorithm comes from element
    // 1.
    algorithm = (ObjectIdentifier)ecmSeq.getElement(0);
    AlgorithmIdentifier ai = new AlgorithmIdentifier((AsnSequence)ecmSeq.getElement(1));
    ObjectIdentifier oid = ai.getAlgorithm();
    if (oid.equals(new ObjectIdentifier(ObjectIdentifier.DES_EDE3_CBC)))
    { // des-ede3-cbc
      algorithmType = 0;
      try
      {
        iv = ai.getParameters().encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("3DES IV:"+ex.toString(),0);
      }
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.AES128_CBC)))
    { // aes128-CBC-PAD
      algorithmType = 3;
      try
      {
        iv = ai.getParameters().encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("AES 128 IV:"+ex.toString(),0);
      }
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.AES192_CBC)))
    { // aes192-CBC-PAD
      algorithmType = 4;
      try
      {
        iv = ai.getParameters().encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("AES 192 IV:"+ex.toString(),0);
      }
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.AES256_CBC)))
    { // aes256-CBC-PAD
      algorithmType = 5;
      try
      {
        iv = ai.getParameters().encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("AES 256 IV:"+ex.toString(),0);
      }
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.RC2_CBC)))
    { //rc2-cbc
      algorithmType = 1;
      Asn1Object ao = ai.getParameters();
      Asn1Object iv_obj = null;
      if (ao instanceof AsnSequence)
      {
        AsnSequence aos = (AsnSequence)ao;
        // RC2 parameters given as a SEQUENCE supply an integer, kept as keySize for Rc2Cipher,
        // plus the IV. Otherwise the whole parameter value is the IV and keySize stays null.
        keySize = new Integer(((Asn1Integer2)aos.getElement(0)).getValue().intValue());
        iv_obj = aos.getElement(1);
      }
      else
      {
        iv_obj = ao;
      }
      try
      {
        iv = iv_obj.encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("RC2 IV:"+ex.toString(),0);
      }
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.PBE_SHA1_RC2_CBC)))
    { //password based rc2-cbc
      algorithmType = 2;
      AsnSequence aos = (AsnSequence)ai.getParameters();
      try
      {
        salt = aos.getElement(0).encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("salt:"+ex.toString(),0);
      }
      iterations = ((Asn1Integer2)aos.getElement(1)).getValue().intValue();
      // Only the RC2 PBE case sets keySize here; the 3DES PBE case below leaves it null.
      keySize = 160;
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.PBE_SHA1_DES_EDE3_CBC)))
    { //password based des-ede3-cbc
      algorithmType = 6;
      AsnSequence aos = (AsnSequence)ai.getParameters();
      try
      {
        salt = aos.getElement(0).encode();
      }
      catch (Exception ex)
      {
        throw new ParseException("salt:"+ex.toString(),0);
      }
      iterations = ((Asn1Integer2)aos.getElement(1)).getValue().intValue();
    }
    else if (oid.equals(new ObjectIdentifier(ObjectIdentifier.PBES2)))
    { //password based, PBKDF2 and AES-CBC (current PKCS#12)
      algorithmType = 7;
      // PBES2 keeps the whole AlgorithmIdentifier unparsed, and decryptContent hands it to the
      // PKCS#8 decryptor.
      pbes2Algorithm = (AsnSequence)ecmSeq.getElement(1);
    }
    else
    {
      // An unknown algorithm makes construction fail.
      throw new ParseException(oid.toString()+" not supported", 0);
    }
    // Element 2 is read unconditionally, so parsing requires the encryptedContent field to be
    // present as an Asn1Tagged holding an octet string.
    Asn1Tagged at = (Asn1Tagged)ecmSeq.getElement(2);
    try
    {
      AsnOctetString ao = (AsnOctetString)at.getObject(4);
      encryptedContent = ao.getContent();
    }
    catch (IOException ex)
    {
      throw new ParseException("encrContent: "+ex.toString(),0);
    }
  }

  /**
   * encrAlgo uses the algorithmType codes. Any code other than 0, 3, 4, 5 or 6 takes the RC2
   * branch, which builds the cipher from the keySize field. The local keySize is the required key
   * length in bytes.
   */
  protected byte[] encryptContent(int encrAlgo, byte[] contentEncrKey, byte[] plainContent)
    throws ParseException, AuthException
  {
    int keySize = 0;

    BlockCipher cipher = null;
    Aes256Cipher aes = null;
    Rc2Cipher rc2 = null;
    if (encrAlgo == 0 || encrAlgo == 6)
    { //3des-ede-cbc
      aes = new Aes256Cipher();
      cipher = aes;
      keySize = 24;
    }
    else if (encrAlgo == 3)
    { //AES 128
      keySize = 16;
    }
    else if (encrAlgo == 4)
    { //AES 192
      keySize = 24;
    }
    else if (encrAlgo == 5)
    { //aes256-CBC-PAD
      keySize = 32;
    }
    else
    { //rc2-cbc
      rc2 = new Rc2Cipher(this.keySize);
      keySize = rc2.getKeyLength();
      cipher = rc2;
    }



    // convert the content encryption key to the right format for
    // the given algorithm.
    //
    byte[] encrKey = null;
    // For PBE codes 2 and 6, the IV and the key come from the password through the PKCS#12
    // derivation with SHA-1. ID 2 gives the IV sized to the cipher block and ID 1 gives a key of
    // keySize bytes. This overwrites the iv field.
    if (encrAlgo == 2 || encrAlgo == 6)
    {
      // derive the IV and the key from the password (PKCS#12)
      byte[] derivedIv = Pkcs12Store.deriveKeyPkcs12(contentEncrKey,
                                                 (byte)2,
                                                 salt,
                                                 iterations,
                                                 new Sha1Digest(),
                                                 cipher.getBlockSize());
      iv = derivedIv;
      byte[] derivedKey = Pkcs12Store.deriveKeyPkcs12(contentEncrKey,
                                                    (byte)1,
                                                    salt,
                                                    iterations,
                                                    new Sha1Digest(),
                                                    keySize);
      encrKey = derivedKey;
    }
    else
    {
      // the key must have the right length for the given
      // algorithm.
      //
      encrKey = contentEncrKey;
      // A key longer than needed is treated as a PKCS#1 type-2 padded block and unpadded. After
      // that the length must match exactly: AES-128 needs 16 bytes, so a 16-byte key is used as
      // is, and any other length left after unpadding is rejected.
      if (contentEncrKey.length > keySize)
      {
        encrKey = Pkcs1.removeType2Padding(contentEncrKey);
      }
      if (keySize != encrKey.length)
      {
        throw new AuthException("!keyLen: "+encrKey.length+","+encrAlgo+","+keySize);
      }
    }

    // initialize the cipher with the right encryption key and mode
    //
    if (encrAlgo == 0 || encrAlgo == 6)
    { // 3des-ede-cbc
      aes.setKey(encrKey);
    }
    else if (encrAlgo == 3 || encrAlgo == 4 || encrAlgo == 5)
    { // AES-128/192/256
      AesCipher aescipher = new AesCipher(encrKey);
      cipher = aescipher;
    }
    else
    { // rc2-cbc
      rc2.setKey(encrKey);
    }

    // create a cipher stream writing into a byte array output stream
    //
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    byte[] encrBytes = null;
    try
    {
      RecordStream rs = new RecordStream(os, cipher, iv, false, false);
      rs.write(plainContent);
      rs.close();
    }
    catch (Exception ex)
    {
      Logger.logThrowable(ex);
      throw new AuthException("encrypt content: "+ex.toString());
    }

    encrBytes = os.toByteArray();

    return encrBytes;
  }

  public byte[] decryptContent(byte[] contentEncrKey)
    throws AuthException, ParseException
  {
    // PBES2 wraps the algorithm and the ciphertext as a two-element SEQUENCE and reuses PKCS#8
    // decryption, with the password converted by pbes2Password. The encoding of the result is
    // returned.
    if (algorithmType == 7)
    { // PBES2 as in PKCS#8, with the password as UTF-8
      AsnSequence encrInfo = new AsnSequence(true);
      encrInfo.addElement(pbes2Algorithm);
      encrInfo.addElement(new AsnOctetString(encryptedContent));
      try
      {
        return Pkcs8Decryptor.decryptPrivateKeyInfo(encrInfo, Pkcs12Store.pbes2Password(contentEncrKey)).getEncoded();
      }
      catch (IOException ex)
      {
        throw new AuthException("decrypt content: "+ex.getMessage());
      }
    }
    // Local key length in bytes; the keySize field is only passed to Rc2Cipher.
    int keySize = 0;

    BlockCipher cipher = null;
    Aes256Cipher aes = null;
    Rc2Cipher rc2 = null;
    if (algorithmType == 0 || algorithmType == 6)
    { //3des-ede-cbc
      aes = new Aes256Cipher();
      cipher = aes;
      keySize = 24;
    }
    else if (algorithmType == 3)
    { //AES 128
      keySize = 16;
    }
    else if (algorithmType == 4)
    { //AES 192
      keySize = 24;
    }
    else if (algorithmType == 5)
    { //AES 256
      keySize = 32;
    }
    else
    { //rc2-cbc
      rc2 = new Rc2Cipher(this.keySize);
      keySize = rc2.getKeyLength();
      cipher = rc2;
    }

    // convert the content encryption key to the right format for
    // the given algorithm.
    //
    byte[] encrKey = null;
    // This is the same derivation as in encryptContent, and it overwrites the iv field.
    if (algorithmType == 2 || algorithmType == 6)
    {
      // derive the IV and the key from the password (PKCS#12)
      byte[] derivedIv = Pkcs12Store.deriveKeyPkcs12(contentEncrKey,
                                                 (byte)2,
                                                 salt,
                                                 iterations,
                                                 new Sha1Digest(),
                                                 cipher.getBlockSize());
      iv = derivedIv;
      byte[] derivedKey = Pkcs12Store.deriveKeyPkcs12(contentEncrKey,
                                                    (byte)1,
                                                    salt,
                                                    iterations,
                                                    new Sha1Digest(),
                                                    keySize);
      encrKey = derivedKey;
    }
    else
    {
      // the key must have the right length for the given
      // algorithm.
      //
      encrKey = contentEncrKey;
      // As in encryptContent, a longer key is unpadded as PKCS#1 type 2, and the result must match
      // keySize exactly.
      if (contentEncrKey.length > keySize)
      {
        encrKey = Pkcs1.removeType2Padding(contentEncrKey);
      }
      if (keySize != encrKey.length)
      {
        throw new AuthException("!keyLen: "+encrKey.length+","+algorithmType+","+keySize);
      }
    }

    // initialize the cipher with the right encryption key and mode
    //
    if (algorithmType == 0 || algorithmType == 6)
    { // 3des-ede-cbc
      aes.setKey(encrKey);
    }
    else if (algorithmType == 3 || algorithmType == 4 || algorithmType == 5)
    { // AES-128/192/256
      AesCipher aescipher = new AesCipher(encrKey);
      cipher = aescipher;
    }
    else
    { // rc2-cbc
      rc2.setKey(encrKey);
    }

    // create a cipher stream writing into a byte array output stream
    //
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    CipherOutputStream cos = new CipherOutputStream(os, cipher, false, false);

    try
    {
      // The IV goes into the stream ahead of the ciphertext; keep this order.
      cos.write(iv);
      cos.write(this.encryptedContent);
      cos.close();
    }
    catch (Exception ex)
    {
      // Any cipher failure is logged and reported as an AuthException.
      Logger.logThrowable(ex);
      throw new AuthException("decrypt content: "+ex.getMessage());
    }

    return os.toByteArray();
  }


  @Override
  public byte[] encode()
    throws IOException
  {
    return this.sequence.encode();
  }

  @Override
  public void encodeTo(OutputStream os)
    throws IOException
  {
    this.sequence.encodeTo(os);
  }

  /**
   * @see seltato.Asn1Object#contentLength()
   */
  @Override
  public long contentLength()
  {
    return sequence.contentLength();
  }

  /**
   * @see seltato.Asn1Object#getEncodedLength()
   */
  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  @Override
  public String format(
    String indent,
    boolean tag
  )
    throws ParseException
  {
    return sequence.format(indent, tag);
  }

}
