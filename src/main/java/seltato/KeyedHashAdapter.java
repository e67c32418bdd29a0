package seltato;

/** Bietet einen ByteTransformer zum Signieren mit einer Smartcard an. */
class KeyedHashAdapter implements ByteTransformer
{
   private PcscReader reader;

   protected KeyedHashAdapter(PcscReader reader)
   {
      this.reader = reader;
   }

   /** Reicht den Block an den Kartenleser weiter. */
   @Override
   public byte[] transform(byte[] block, byte keyId) throws SecException
   {
      // Block and keyId are passed on unchanged.
      return reader.sendApdu(block, keyId);
   }
}
