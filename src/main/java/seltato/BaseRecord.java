package seltato;

import java.io.Serializable;

/**
 * A record of the trust store (a CA, one of its certificates, one of its URLs).
 */
public abstract class BaseRecord implements Serializable {

  private static final long serialVersionUID = 100001L;

  /**
   * @return the names of the record's fields.
   */
  public abstract String[] getFieldNames();
}
