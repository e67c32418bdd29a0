/*
 * Stores six values passed to the constructor; only the two BlockCipher values are exposed through
 * getters.
 */
package seltato;

public class KeyExchangeResult
{
   private byte[] hash;
   private byte[] random;
   private byte[] iv;
   private byte[] sessionData;
   private BlockCipher firstKey;
   private BlockCipher secondKey;

   /**
    * Arrays are kept by reference, so later changes by the caller show through.
    */
   public KeyExchangeResult(byte[] random, byte[] hash, BlockCipher firstKey, BlockCipher secondKey, byte[] iv, byte[] sessionData)
   {
      this.random = random;
      this.hash = hash;
      this.firstKey = firstKey;
      this.secondKey = secondKey;
      this.iv = iv;
      this.sessionData = sessionData;
   }

   public BlockCipher getFirstKey()
   {
      return firstKey;
   }

   public BlockCipher getSecondKey()
   {
      return secondKey;
   }
}
