package seltato;

import java.text.ParseException;
import java.util.TreeMap;

public abstract class AbstractXmlElement extends XmlNode {

    /**
     * Return the name space URIs that are known in the context of this element.
     * @return Map that contains the name spaces that can be accessed along the
     * prefix key.
     */
    public abstract TreeMap<String,String> getNamespaces();

    public abstract String serialize() throws ParseException;

}
