/*
 * Record for one trusted CA certificate, with its encoded bytes, the id of its CA and a revocation
 * date and reason. getFieldNames overrides the BaseRecord method to return a fixed list of ten
 * names.
 */
package seltato;

import java.util.Date;

public class TrustedCACertificate extends BaseRecord {

  private static final long serialVersionUID = 100017L;
  /**
   * getFieldNames hands out this same array, so a caller that writes into it changes it for every
   * instance.
   */
  private static final String[] FIELD_NAMES = {
                                                "TrustedCACert",
                                                "TrustedCAId",
                                                "Holder",
                                                "Issuer",
                                                "ValidFrom",
                                                "ValidUntil",
                                                "HashSubject",
                                                "Serialnumber",
                                                "RevocationDate",
                                                "RevocReasonTypeId"
                                               };

  protected byte[] cert;
  protected Long trustedCaId;
  private Date revocationDate;
  private Long revocReasonTypeId;
  
  @Override
  public String[] getFieldNames() {
    return FIELD_NAMES;
  }
  
  public byte[] getCert() {
    return cert;
  }

  /**
   * The reference is stored as given, with no copy taken, so later changes to the caller's array
   * show through getCert.
   */
  public void setCert(byte[] cert) {
    this.cert = cert;
  }

  public Long getTrustedCaId() {
    return trustedCaId;
  }

  public void setTrustedCaId(Long trustedCaId) {
    this.trustedCaId = trustedCaId;
  }

  /**
   * Date is mutable and kept by reference, like the certificate bytes.
   */
  public void setRevocationDate(Date revocationDate) {
    this.revocationDate = revocationDate;
  }

  public void setRevocReasonTypeId(Long revocReasonTypeId) {
    this.revocReasonTypeId = revocReasonTypeId;
  }

  public Date getRevocationDate() {
    return revocationDate;
  }

  public Long getRevocReasonTypeId() {
    return revocReasonTypeId;
  }
  
  
}
