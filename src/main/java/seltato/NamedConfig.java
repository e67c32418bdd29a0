/*
 * Serializable record with a name and an enabled flag that has no accessor here.
 */
package seltato;

import java.io.Serializable;

public class NamedConfig implements Serializable {

  private static final long serialVersionUID = 100010L;

  private String name         = null;
  
  private Boolean enabled = null;
  
  public void setName(String s) {
    name = s;  
  }
  
  public String getName() {
    return name;
  }
  
}
