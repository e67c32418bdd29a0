/*
 * Record describing one trusted CA: its id, name, description, OCSP URL, schedule id and the list
 * of its URLs. getFieldNames returns six names in a fixed order.
 */
package seltato;

import java.util.Vector;

@SuppressWarnings("deprecation")
public class TrustedCAInfo extends BaseRecord {

  /**
   * The serialization version is a larger number than the other records use; changing it breaks
   * reading back instances written before the change.
   */
  private static final long serialVersionUID = 20200604001L;
  private static final String[] FIELD_NAMES = {
                                               "TrustedCAID",
                                               "Name",
                                               "Description",
                                               "OCSPUrl",
                                               "ScheduleId",
                                               "SigContextTypeId"
                                              };
  
  
  private Long trustedCaId;
  private String name;
  private String description;
  private Long scheduleId;
  private String ocspUrl;
  /**
   * Vector is synchronized; the list set here is kept by reference, not copied.
   */
  private Vector<TrustedCAUrl> trustedCAUrls;

  @Override
  public String[] getFieldNames() {
    return FIELD_NAMES;
  }
    
  public void setTrustedCaId(Long l) {
    trustedCaId = l;
  }

  /**
   * @return the id of the CA, the name of its folder in the trust store.
   */
  public Long getId() {
    return trustedCaId;
  }

  public void setName(String s) {
    name = s;
  }

  public void setDescription(String s) {
    description = s;
  }

  public void setOcspUrl(String s) {
    ocspUrl = s;
  }
  
  public String getOcspUrl() {
    return ocspUrl;
  }
  
  public void setScheduleId(Long l) {
    scheduleId = l;
  }

  
  public Long getScheduleId() {
    return scheduleId;
  }
  
  public void setTrustedCAUrls(Vector<TrustedCAUrl> v) {
    trustedCAUrls = v;
  }
    
}
