package seltato;

import java.text.ParseException;

/**
 * <p>Class to represent the actually transmitted value of tag [0] encryptedContent
 * of type EncryptedContent incl. keys as described in RFC5652.
 */

public class KeyedEncryptedContentInfo
extends EncryptedContent
{
  private byte[] firstKey;
  private byte[] secondKey;

  public KeyedEncryptedContentInfo(
    byte[] key1,
    byte[] key2
  ) throws ParseException
  {
    firstKey=key1;
    secondKey=key2;
  }

  public byte[] getFirstKey()
  {
    return firstKey;
  }

  public byte[] getSecondKey()
  {
    return secondKey;
  }
}
