/*
 * Holds a PDF real number as a BigDecimal and writes it as plain decimal text. Floats are
 * converted through their decimal string, and doubles through BigDecimal.valueOf.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

public class RealNumber extends PdfNumber2 {
   public static final RealNumber ZERO = new RealNumber(0.0f);
   public static final RealNumber ONE = new RealNumber(1.0f);
   private BigDecimal value;

   public RealNumber(BigDecimal value) {
      this.value = value;
   }

   public RealNumber(float value) {
      // Float.toString keeps the short decimal form, so 0.1f is stored as 0.1 rather than its full
      // binary expansion.
      this(new BigDecimal(Float.toString(value)));
   }

   public RealNumber(double value) {
      this(BigDecimal.valueOf(value));
   }

   @Override
   public int intValue() {
      return this.value.intValue();
   }

   @Override
   public double doubleValue() {
      return this.value.doubleValue();
   }

   @Override
   public String toString() {
      return this.value.toString();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof RealNumber)) {
         return false;
      }
      RealNumber number = (RealNumber)obj;
      // BigDecimal.equals also compares scale, so 1.0 and 1.00 are unequal.
      return number.value.equals(this.value);
   }

   @Override
   public void writeTo(OutputStream out, boolean formatted) throws IOException {
      // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
      out.write(this.value.toPlainString().getBytes("UTF-8"));
   }

   @Override
   public RealNumber copy() {
      RealNumber obj = new RealNumber(this.value);
      // The copy shares the same BigDecimal and keeps the object number and generation.
      obj.setObjectId(this.objectNumber, this.generation);
      return obj;
   }
}
