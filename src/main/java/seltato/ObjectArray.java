/*
 * Models a PDF array as an ordered list of PdfObject items. The list can be built from ints,
 * floats or doubles, or parsed from tokens up to the closing bracket, and it is written back as
 * bracketed text. setObjectId pushes the array's object number and generation down to its
 * non-reference children, and add applies them to literal strings. A padding count adds spaces
 * before the closing bracket.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public class ObjectArray extends PdfObject
implements Iterable<PdfObject> {
   private static final byte[] SPACE = " ".getBytes(StandardCharsets.UTF_8);
   private static final byte[] OPEN_BRACKET = "[".getBytes(StandardCharsets.UTF_8);
   private static final byte[] CLOSE_BRACKET = "]".getBytes(StandardCharsets.UTF_8);
   private ArrayList<PdfObject> items = new ArrayList<>();
   /**
    * Number of extra spaces written before the closing bracket by both toString and writeTo; zero
    * or a negative value writes none.
    */
   private int padding;

   public ObjectArray() {
   }

   /**
    * A null array leaves the list empty, and each value otherwise becomes one item in the same
    * order.
    */
   public ObjectArray(int ... values) {
      this();
      if (values != null) {
         for (int i = 0; i < values.length; ++i) {
            this.items.add(new PdfNumber(values[i]));
         }
      }
   }

   public ObjectArray(float ... values) {
      this();
      if (values != null) {
         for (int i = 0; i < values.length; ++i) {
            this.items.add(new RealNumber(values[i]));
         }
      }
   }

   /**
    * Each pass reads one token. Any token other than the closing bracket is pushed back so
    * PdfObject.parse sees it again and consumes one whole element, which may itself be nested. The
    * encrypted flag passes straight through to parse.
    */
   public ObjectArray(PdfTokenizer tok, BitInputStream in, PdfDocument document, boolean encrypted) throws ParseException {
      this();
      try {
         while (true) {
            tok.nextToken();
            // 93 is ']', the end of the array
            if (tok.tokenType == 93) break;
            tok.pushBack();
            PdfObject obj = PdfObject.parse(tok, in, document, false, false, false, encrypted);
            this.items.add(obj);
         }
      }
      catch (IOException ex) {
         // An IOException is logged and rethrown as a ParseException with error offset 0.
         Logger.logThrowable(ex);
         throw new ParseException("Could not get the next token in array: " + ex.getMessage(), 0);
      }
   }

   @Override
   public Iterator<PdfObject> iterator() {
      return this.items.iterator();
   }

   @Override
   public ObjectArray copy() {
      ObjectArray copy = new ObjectArray();
      PdfObject obj = null;
      for (int i = 0; i < this.items.size(); ++i) {
         obj = this.items.get(i).copy();
         copy.add(obj);
      }
      // Items were copied one by one through their own copy() and add(). This call then gives the
      // copy and its non-reference children this array's object number and generation.
      copy.setObjectId(this.objectNumber, this.generation);
      return copy;
   }

   public void add(PdfObject obj) {
      // Null items are skipped. A LiteralString takes the array's current id, and a later
      // setObjectId overwrites it.
      if (obj != null) {
         this.items.add(obj);
         if (obj instanceof LiteralString) {
            ((LiteralString)obj).setObjectId(this.getObjectNumber(), this.getGeneration());
         }
      }
   }

   /**
    * Replaces every item with a RealNumber; setInts does the same with PdfNumber items.
    */
   public void setDoubles(double ... points) {
      this.items.clear();
      for (double point : points) {
         this.items.add(new RealNumber(point));
      }
   }

   public void setInts(int ... ints) {
      this.items.clear();
      for (int num : ints) {
         this.items.add(new PdfNumber(num));
      }
   }

   /**
    * Replaces in place, and ArrayList throws IndexOutOfBoundsException when index is outside 0 to
    * size-1.
    */
   public void set(int index, PdfObject iobj) {
      this.items.set(index, iobj);
   }

   public boolean contains(IndirectObject iobj) {
      return this.items.contains(iobj);
   }

   public void clear() {
      this.items.clear();
   }

   public int size() {
      return this.items.size();
   }

   @Override
   public boolean equals(Object obj) {
      // Subclass instances also pass this check. Two arrays match only when their sizes agree and
      // each pair at the same index is equal by the element's equals.
      if (obj == null || !(obj instanceof ObjectArray)) {
         return false;
      }
      ObjectArray array = (ObjectArray)obj;
      if (array.items.size() != this.items.size()) {
         return false;
      }
      for (int i = 0; i < this.items.size(); ++i) {
         IndirectObject left = array.items.get(i);
         IndirectObject right = this.items.get(i);
         if (left.equals(right)) continue;
         return false;
      }
      return true;
   }

   @Override
   public void setObjectId(int objectNumber, int generation) {
      super.setObjectId(objectNumber, generation);
      for (PdfObject child : this.items) {
         // References are skipped, so the object they point to keeps its own id. Nested arrays
         // take this id and pass it further down.
         if (child instanceof PdfReference) continue;
         child.setObjectId(objectNumber, generation);
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      Iterator<PdfObject> iterator = this.items.iterator();
      while (iterator.hasNext()) {
         PdfObject next = iterator.next();
         sb.append(next.toString());
         // Unlike writeTo, an item whose needsSpace is true gets a space even when it is last,
         // while a name gets one only when more items follow.
         if (next.needsSpace() || (next instanceof PdfName && iterator.hasNext())) {
            sb.append(" ");
            continue;
         }
      }
      if (this.padding > 0) {
         for (int i = 0; i < this.padding; ++i) {
            sb.append(" ");
         }
      }
      sb.append("]");
      return sb.toString();
   }

   public PdfObject get(int index) {
      return this.items.get(index);
   }

   public PdfObject getLast() {
      // Throws IndexOutOfBoundsException on an empty array, because index -1 is requested.
      return this.items.get(this.items.size() - 1);
   }

   @Override
   public void writeTo(OutputStream out, boolean formatted) throws IOException {
      out.write(OPEN_BRACKET);
      Iterator<PdfObject> iterator = this.items.iterator();
      while (iterator.hasNext()) {
         PdfObject obj = iterator.next();
         obj.writeTo(out, formatted);
         // Writes a space only between items, after one that needs it or after a name, and nothing
         // after the last item.
         if (!obj.needsSpace() && !(obj instanceof PdfName) || !iterator.hasNext()) continue;
         out.write(SPACE);
      }
      if (this.padding > 0 && this.padding > 0) {
         for (int i = 0; i < this.padding; ++i) {
            out.write(SPACE);
         }
      }
      out.write(CLOSE_BRACKET);
   }

   public final int[] toIntArray() {
      int[] result = new int[this.size()];
      for (int i = 0; i < this.size(); ++i) {
         // Every item must be a PdfNumber2 or the cast throws ClassCastException. toFloatArray has
         // the same rule and narrows each double to float.
         result[i] = ((PdfNumber2)this.get(i)).intValue();
      }
      return result;
   }

   public final float[] toFloatArray() {
      float[] result = new float[this.size()];
      for (int i = 0; i < this.size(); ++i) {
         result[i] = (float)((PdfNumber2)this.get(i)).doubleValue();
      }
      return result;
   }

   public int indexOf(IndirectObject iobj) {
      int count = this.size();
      for (int i = 0; i < count; ++i) {
         // Returns the first index whose item equals iobj by that item's equals, or -1 when none
         // does.
         if (!this.get(i).equals(iobj)) continue;
         return i;
      }
      return -1;
   }

   public void setPadding(int padding) {
      this.padding = padding;
   }
}
