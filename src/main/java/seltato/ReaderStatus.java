/*
 * Bundles a Pcsc object, a context handle and an array of reader names so they travel together,
 * all stored as given.
 */
package seltato;

import welroren.smartcard.pcsc.Pcsc;

/** Container für Kartenleser-Informationen, die mit der JNI-Schnittstelle bestimmt hat. */
class ReaderStatus
{
   private Pcsc reader;
   private long contextHandle;
   private String[] readerNames;

   public ReaderStatus(Pcsc reader, long contextHandle, String[] readerNames)
   {
      this.reader = reader;
      this.contextHandle = contextHandle;
      this.readerNames = readerNames;
   }

   /**
    * True only for a non-null, non-empty array.
    */
   public boolean hasReaderNames()
   {
      return null != readerNames && readerNames.length > 0;
   }

   /**
    * Throws NullPointerException when readerNames is null, so guard it with hasReaderNames.
    */
   public int getReaderCount()
   {
      return readerNames.length;
   }

   public String[] getReaderNames()
   {
      return readerNames;
   }
   
   public long getContextHandle()
   {
      return contextHandle;
   }

   public Pcsc getReader()
   {
      return reader;
   }
}
