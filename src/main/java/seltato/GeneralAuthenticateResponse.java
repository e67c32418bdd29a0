/*
 * Validates a byte response and splits it into tagged values. The response must start with 0x7C,
 * followed by a one-byte length that covers the rest of the array. The body is then read as a run
 * of entries, each with a one-byte tag, a one-byte length and that many value bytes. Each value is
 * copied into the field for its tag. The caller's bit mask decides which tags may appear, and any
 * violation throws a ParseException that includes a dump of the whole response.
 */
package seltato;

import java.text.ParseException;

public class GeneralAuthenticateResponse
{
   private byte[] plainText;
   private byte[] signature;
   private byte[] ephemeralKey;
   private byte[] ciphertext;
   private byte[] publicKeyValue;
   private byte[] nonceValue;
   private byte[] challenge;

   public GeneralAuthenticateResponse(byte[] response, int valueBits) throws ParseException
   {
      String message = Asn1Dump.dump(response);
      if (null == response || response.length < 2)
         throw new ParseException("General authenticate response is empty: " + message, 0);
      if (response[0] != (byte)0x7C)
         throw new ParseException("General authenticate response does not start with 7C: " + message, 0);
      // Because the length is a single byte, at most 255 body bytes can pass; for example, 7C 03
      // 80 01 AA has length 5, and 3 equals 5 minus 2.
      if ((response[1] & 255) != response.length - 2)
         throw new ParseException("General authenticate response has a wrong length: " + message, 0);
      
      int i = 2;
      while (i < response.length - 2)
      {
         int tag = response[i++] & 255;
         int len = response[i++] & 255;
         // Stops a declared length from reading past the end of the array.
         if (i + len > response.length)
         {
            throw new ParseException("General authenticate response contains a tag " + Integer.toHexString(tag) + " which is too long: " + message, 0);
         }
         
         byte[] value = new byte[len];
         System.arraycopy(response, i, value, 0, len);
         i += len;

         int bit;
         // Each known tag maps to its own power of two, so valueBits works as a set of permitted
         // tags; for example, 0x24 (4 | 32) admits only 0x84 and 0x88. A repeated tag overwrites
         // the earlier value.
         switch (tag)
         {
            case 0x80:
               plainText = value;
               bit = 1;
               break;
            case 0x82:
               signature = value;
               bit = 2;
               break;
            case 0x84:
               ephemeralKey = value;
               bit = 4;
               break;
            case 0x86:
               ciphertext = value;
               bit = 8;
               break;
            case 0x87:
               publicKeyValue = value;
               bit = 16;
               break;
            case 0x88:
               nonceValue = value;
               bit = 32;
               break;
            case 0x81:
               challenge = value;
               bit = 64;
               break;
            default:
               throw new ParseException("General authenticate response contains unknown tag " + Integer.toHexString(tag) + ": " + message, 0);
         }

         // A tag that is recognised but not in the mask is rejected here, after its value has
         // already been stored.
         if ((valueBits & bit) == 0)
            throw new ParseException("General authenticate response contains unexpected tag " + Integer.toHexString(tag) + ": " + message, 0);
      }
      
      // Any bytes left after the loop, such as a lone trailing byte, make the response invalid.
      int remainingBytes = response.length - i;
      if (remainingBytes != 0)
      {
         throw new ParseException("General authenticate response has " + remainingBytes + " remaining bytes: " + message, 0);
      }
   }

   /**
    * These getters return the stored array itself, or null when its tag was absent.
    */
   public byte[] getPlainText()
   {
      return plainText;
   }

   public byte[] getSignature()
   {
      return signature;
   }

   public byte[] getEphemeralKey()
   {
      return ephemeralKey;
   }

   public byte[] getCiphertext()
   {
      return ciphertext;
   }

   public byte[] getPublicKeyValue()
   {
      return publicKeyValue;
   }

   public byte[] getNonceValue()
   {
      return nonceValue;
   }   
}
