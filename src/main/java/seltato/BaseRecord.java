package seltato;

import java.io.Serializable;

/**
 * A record of the trust store tables: a serializable set of named fields.
 */
public abstract class BaseRecord implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Returns the names of the fields of this record.
   * 
   * @return the field names.
   */
  public abstract String[] getFieldNames();
}
