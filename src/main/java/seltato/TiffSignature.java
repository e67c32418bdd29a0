/*
 * Parses the signature held in tag 50571 of a TIFF page's directory into a SignedDataParser2 when
 * constructed. Verification re-encodes the page in the document's byte order and checks the
 * signature against those bytes. getDate and verify both pass index 0 to the parser.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

public class TiffSignature {
   private byte[] signatureBytes;
   private int pageIndex;
   private TiffImage page;
   private SignedDataParser2 signature;

   public TiffSignature(TiffImage aPage, int aPageIndex) throws IOException, ParseException {
      page = aPage;
      pageIndex = aPageIndex;
      DirectoryEntry entry = page.getDirectory().getEntry(50571);
      // A page without tag 50571 fails construction with a ParseException at offset 0, so every
      // built instance holds a parser.
      if (entry == null) {
         throw new ParseException("The TIFF page does not contain a signature.", 0);
      }
      signatureBytes = entry.getBytes();
      signature = new SignedDataParser2(signatureBytes);
   }

   public Date getDate() throws ParseException {
      return signature.getSigningTime(0);
   }

   public SignedDataParser2 getSignature() {
      return signature;
   }

   @Override
   public String toString() {
      if (signature != null) {
         return signature.toString();
      } else {
         return "TIFF signature";
      }
   }

   public boolean verify(Date aDate, boolean encrypted, Vector<TypedValue> aProperties) throws IOException, ParseException, VerificationException {
      // The page is re-encoded rather than read from stored bytes, so the check depends on
      // TiffWriter reproducing the signed bytes.
      byte[] data = TiffWriter.encode(page, page.getDocument().getByteOrder());
      return signature.verifySignature(0, data, null, null, null, aDate, encrypted, aProperties);
   }
}
