package seltato;

import java.io.IOException;
import java.io.OutputStream;

public class BooleanValue extends PdfObject {
   boolean value;

   public BooleanValue(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return this.value;
   }

   @Override
   public void writeTo(OutputStream out, boolean formatted) throws IOException {
      out.write(this.toString().getBytes("UTF-8"));
   }

   @Override
   public BooleanValue copy() {
      BooleanValue obj = new BooleanValue(this.value);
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
      if (obj instanceof BooleanValue) {
         return ((BooleanValue)obj).value == this.value;
      }
      return false;
   }

   @Override
   public String toString() {
      return String.valueOf(this.value);
   }
}
