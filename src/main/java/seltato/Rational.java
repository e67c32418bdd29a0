package seltato;

public class Rational {
   private int numerator;
   private int denominator;

   public Rational(int aNumerator, int aDenominator) {
      // A zero denominator is rejected only when the numerator is nonzero, so 0/0 can be built.
      if ((aDenominator == 0) && (aNumerator != 0)) {
         throw new IllegalArgumentException("the rationals denominator must not be zero.");
      }
      numerator = aNumerator;
      denominator = aDenominator;
   }

   public int getDenominator() {
      return denominator;
   }

   public int getNumerator() {
      return numerator;
   }

   public double toDouble() {
      // 0/0 yields 0.0 here instead of NaN.
      if (denominator == 0) {
         return 0.0;
      }
      return ((double) numerator) / denominator;
   }

   @Override
   public String toString() {
      return String.valueOf(numerator) + "/" + String.valueOf(denominator);
   }
}
