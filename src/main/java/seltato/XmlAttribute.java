/*
 * An XML attribute split into an optional prefix and a local name; it resolves namespace prefixes
 * through the XmlElement it belongs to, and it sorts by namespace URI and then by local name.
 */
package seltato;

public class XmlAttribute extends XmlNode implements Comparable<XmlAttribute>, NameProvider {

    private XmlElement context;
    private String    prefix;
    private String    localName;
    private String    value;

    /**
     * The name is split at the first colon only when both sides are non-empty: "xml:lang" gives
     * prefix "xml" and local name "lang", while ":a" and "a:" stay whole as unprefixed local
     * names.
     */
    public XmlAttribute(final XmlElement context, final String qualifiedName, final String value) {
        this.context = context;
        this.value = value;
        int pos = qualifiedName.indexOf(':');
        if (pos > 0 && pos + 1 < qualifiedName.length()) {
            this.prefix = qualifiedName.substring(0, pos);
            this.localName = qualifiedName.substring(pos + 1);
        }
        else {
            this.prefix = null;
            this.localName = qualifiedName;
        }
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    /**
     * An unprefixed attribute gets the empty string here, not the default namespace of its
     * element.
     */
    public String getNamespaceUri() {
        return this.prefix == null ? "" : context.resolveNamespace(this.prefix);
    }

    @Override
    public String lookupNamespaceUri(final String prefix) {
        return context.resolveNamespace(prefix);
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    public String getQualifiedName() {
        if (null != this.prefix) {
            return this.prefix + ":" + localName;
        }
        return localName;
    }

    /**
     * Return the value of this attribute. If "normalize" is true then HTML
     * escape sequences get unescaped and several characters, among them the
     * tab, get removed.
     *
     * @param normalize Unescape HTML escape sequences
     * @return The attributes value.
     */
    public String getValue(final boolean normalize) {
        String result = this.value;

        // Unescaping first and then escaping '&' before the other characters keeps existing
        // entities from being doubled: "a&lt;b" becomes "a<b" and then "a&lt;b" again.
        if (normalize) {
            result = TextUtil.unescapeHtml(result);
            result = TextUtil.replaceAll(result, "&", "&amp;");
            result = TextUtil.replaceAll(result, "<", "&lt;");
            result = TextUtil.replaceAll(result, "\"", "&quot;");
            result = TextUtil.replaceAll(result, "\t", "&#x9;"); // tab
            result = TextUtil.replaceAll(result, new String(new char[] {'\n'}), "&#xA;");
            result = TextUtil.replaceAll(result, new String(new char[] {'\r'}), "&#xD;");
        }

        return result;
    }

    /**
     * A new empty set is built on every call, so changes to it are lost.
     */
    @Override
    public NodeSet getChildNodes() {
        return new NodeSet(); // does never have child nodes
    }

    @Override
    public NodeSet getAttributes() {
        return new NodeSet(); // does never have attributes itself
    }

    @Override
    public int compareTo(final XmlAttribute other) {
        // Unprefixed attributes compare with "" as their namespace URI, so they sort before
        // prefixed attributes whose URI is not empty.
        int nsdiff = this.getNamespaceUri().compareTo(other.getNamespaceUri());
        if (nsdiff != 0) {
            return nsdiff;
        }
        return this.getLocalName().compareTo(other.getLocalName());
    }

    @Override
    public String toString() {
        return getValue(false);
    }

}
