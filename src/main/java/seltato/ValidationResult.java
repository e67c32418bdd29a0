package seltato;

import java.util.Vector;

/**
 * The report of a signature validation: the status, the certificate chain messages, the ASN.1
 * details, the typed verification messages, the first OCSP response used and the revocation
 * status of the signer's certificate.
 */
public class ValidationResult {

  /** The validation status. */
  private int status;

  /** The certificate chain messages. */
  private Vector<String> chainMessages;

  /** The structure descriptions of the signature. */
  private Vector<String> descriptions;

  /** The typed verification messages. */
  private Vector details;

  /** The first OCSP response used, or null. */
  private OcspResponse ocspResponse;

  /** The revocation status of the signer's certificate, or null. */
  private Integer revocationStatus;

  /** The value of the signature, or null. */
  private String value;

  /**
   * Creates the report.
   * 
   * @param status
   *          the validation status.
   * @param chainMessages
   *          the certificate chain messages.
   * @param descriptions
   *          the structure descriptions of the signature.
   * @param details
   *          the typed verification messages.
   * @param ocspResponse
   *          the first OCSP response used, or null.
   * @param revocationStatus
   *          the revocation status of the signer's certificate, or null.
   * @param value
   *          the value of the signature, or null.
   */
  public ValidationResult(int status, Vector<String> chainMessages, Vector<String> descriptions,
      Vector details, OcspResponse ocspResponse, Integer revocationStatus, String value) {
    this.status = status;
    this.chainMessages = chainMessages;
    this.descriptions = descriptions;
    this.details = details;
    this.ocspResponse = ocspResponse;
    this.revocationStatus = revocationStatus;
    this.value = value;
  }

  /**
   * Returns the validation status.
   * 
   * @return the status.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Returns the typed verification messages.
   * 
   * @return the messages.
   */
  public Vector getMessages() {
    return details;
  }

  /**
   * Returns the certificate chain messages.
   * 
   * @return the messages.
   */
  public Vector<String> getErrors() {
    return chainMessages;
  }
}
