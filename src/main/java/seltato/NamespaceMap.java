/*
 * Holds prefix-to-URI bindings in a HashMap; adding a prefix again replaces its URI.
 */
package seltato;

import java.util.HashMap;

public class NamespaceMap {

    private HashMap<String,String> map = new HashMap<String,String>();

    public NamespaceMap() {
        
    }
    
    public void addNamespace(String prefix,String uri) {
        map.put(prefix,uri);
    }

    /**
     * An unbound prefix yields null.
     */
    public String getNamespaceUri(String prefix) {
        return map.get(prefix);
    }
    
}
