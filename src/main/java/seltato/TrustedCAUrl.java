/*
 * Record for one URL of a trusted CA, with the CA id and URL type id. It sorts and prints by its
 * url alone.
 */
package seltato;

public class TrustedCAUrl extends BaseRecord implements Comparable {

  private static final long serialVersionUID = 100008L;
  private static final String[] FIELD_NAMES = {
                                               "trustedCAId",
                                               "trustedCAURLTypeId",
                                               "url"
  
  };
  
  private Long trustedCAId;
  
  private Long trustedCAURLTypeId;

  protected String url;
  
  @Override
  public String[] getFieldNames() {
    return FIELD_NAMES;
  }

  public void setTrustedCAId(Long trustedCAId) {
    this.trustedCAId = trustedCAId;
  }

  public void setTrustedCAURLTypeId(Long trustedCAURLTypeId) {
    this.trustedCAURLTypeId = trustedCAURLTypeId;
  }

  public void setUrl(String url) {
    this.url = url;
  }
  
  
  @Override
  public String toString() {
    // Returns null when no url has been set.
    return url;
  }

  @Override
  public int compareTo(Object o) {
    // Anything that is not a TrustedCAUrl, null included, ranks as greater than this, giving 1.
    int  result = 1;
    if (o instanceof TrustedCAUrl) {
      TrustedCAUrl other = (TrustedCAUrl)o;
      result = url.compareTo(other.url);
    }
    return result;
  }
  
  
}
