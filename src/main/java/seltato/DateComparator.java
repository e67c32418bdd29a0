package seltato;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders signatures by signing time, placing a signature with no time before the other one, and
 * returns -1 whenever o1 lacks a time, even when both lack one; equality is identity only.
 */
public class DateComparator implements Comparator<XadesSignature> {

  @Override
  public int compare(XadesSignature o1, XadesSignature o2) {
    Date date1 = o1.getSigningTime();
    Date date2 = o2.getSigningTime();

    if (date1 == null) {
      return -1;
    } else if (date2 == null) {
      return 1;
    } else {
      return date1.compareTo(date2);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return (obj == this);
  }

}
