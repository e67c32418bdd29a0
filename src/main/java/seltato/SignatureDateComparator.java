package seltato;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders signatures with ascending date, nulls first.
 */
public class SignatureDateComparator implements Comparator<PdfSignature> {
  
  @Override
  public int compare(PdfSignature sig1, PdfSignature sig2) {
    Date date1 = sig1.getSignDate();
    Date date2 = sig2.getSignDate();
    if (date1 == null) {
      return date2 == null ? 0 : -1;
    }
    if (date2 == null) {
      return 1;
    }
    return date1.compareTo(date2);
  } //  public int compare(PdfSignature sig1, PdfSignature sig2) {

  @Override
  public boolean equals(Object obj) {
    return false;
  }

} // End class SignatureDateComparator
