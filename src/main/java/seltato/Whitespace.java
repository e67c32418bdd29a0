/*
 * Treats only line feed, carriage return and space bytes as whitespace.
 */
package seltato;

public class Whitespace {
   public static final boolean isWhitespace(byte b) {
      return b == 10 || b == 13 || b == 32;
   }
}
