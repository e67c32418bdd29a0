/*
 * Holds a mutable pair of start and end offsets, where the no-argument form sets both to -1.
 */
package seltato;

public class LongSpan {
   private long start;
   private long end;

   public LongSpan() {
      this.end = -1L;
      this.start = -1L;
   }

   public LongSpan(long start, long end) {
      this.start = start;
      this.end = end;
   }

   public void setStart(long start) {
      this.start = start;
   }

   public long getStart() {
      return this.start;
   }

   public void setEnd(long end) {
      this.end = end;
   }

   public long getEnd() {
      return this.end;
   }

   /**
    * Gives end minus start cast to int, so (10, 25) gives 15 and a default span gives 0.
    */
   public int length() {
      return (int)(this.end - this.start);
   }
}
