/*
 * A PDF boolean, written as the keyword true or false; copy keeps the object number and
 * generation.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

public class PdfBoolean extends PdfObject {
   boolean value;

   public PdfBoolean(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return this.value;
   }

   @Override
   public void writeTo(OutputStream out, boolean formatted) throws IOException {
      // String.valueOf gives the ASCII keyword true or false, so its UTF-8 bytes are the PDF
      // keyword.
      out.write(this.toString().getBytes("UTF-8"));
   }

   @Override
   public PdfBoolean copy() {
      PdfBoolean obj = new PdfBoolean(this.value);
      obj.setObjectId(this.objectNumber, this.generation);
      return obj;
   }

   @Override
   public boolean needsSpace() {
      return true;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj instanceof PdfBoolean) {
         // Only the value is compared, not object ids, so a copy equals its source.
         return ((PdfBoolean)obj).value == this.value;
      }
      return false;
   }

   @Override
   public String toString() {
      return String.valueOf(this.value);
   }
}
