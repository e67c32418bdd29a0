/*
 * Serializable record of label, count, text and timestamp fields with no accessors here.
 */
package seltato;

import java.io.Serializable;

public class SettingsRecord implements Serializable {

  private static final long serialVersionUID = 100007L;

  private String  label     = null;
  private Integer count     = null;
  private String  text      = null;
  private Long    timestamp = null;
}
