/*
 * An XML element whose own name, attributes, namespace declarations and self-closing flag live in
 * a wrapped XmlElement, while its child elements and text nodes are kept in cachedChildren, which
 * is created on first use. Adding a child sets the child's owner, and namespace lookups walk up
 * that owner chain. Output flows from serialize or encodeToString through encodeToBytes into
 * write, which emits the start tag, recurses through writeChildren and then emits the end tag. An
 * optional NodeSet filter selects which nodes are written, and a namespace map is handed down with
 * each element's new declarations layered on top.
 */
package seltato;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class XmlElement2 extends AbstractXmlElement implements NameProvider {

    /**
     * Holds the element's prefix, local name, attribute map, namespace declarations and
     * self-closing flag; every constructor that sets it points its context back at this wrapper.
     */
    private XmlElement   attributes;

    /**
     * Create an XML element with namespace prefix and local name.
     *
     * @param prefix    The namespace prefix of the element.
     * @param localName The local name of the element.
     */
    public XmlElement2(final String prefix, final String localName) {
        // The new XmlElement gets this wrapper as its context, so its namespace lookups can reach
        // this element.
        this.attributes = new XmlElement( this, prefix, localName, false );
    }

    /**
     * Leaves the attributes field null; clone assigns it right after, and any other caller must
     * set it before a name, attribute or serialization call.
     */
    protected XmlElement2() {}

    /**
     * The existing XmlElement is rewired to this wrapper as its context, so the same XmlElement
     * should not also remain in use by another wrapper.
     */
    public XmlElement2(final XmlElement ae) {
        this.attributes = ae;
        ae.setContext( this );
    }

    public void addChild(final XmlElement2 child) {
        insertChild(null, child, true);
    }

    /**
     * With an index the child is inserted at that position through insertNode, not through
     * addIfAbsent.
     */
    public void addChild(final Integer index, final XmlElement2 child) {
        insertChild(index, child, true);
    }

    /**
     * Appends even if the same child is already present, and does no duplicate check.
     */
    public void addChildNoCheck(final XmlElement2 child) {
        insertChild(null, child, false);
    }

    /**
     * Four cases: index with check uses insertNode, no index with check uses addIfAbsent, no index
     * without check appends, and index without check is rejected. The owner is set and the
     * self-closing flag is cleared after any successful insert.
     */
    private final void insertChild(final Integer index, final XmlElement2 child, final boolean checkForDuplicates) {
        if (null == cachedChildren) {
            cachedChildren = new NodeSet();
        }

        if (checkForDuplicates) {
            if (index != null) {
                cachedChildren.insertNode(index.intValue(), child);
            }
            else {
                cachedChildren.addIfAbsent(child);
            }
        }
        else {
            if (index != null) {
                // Thrown before the child is stored or its owner is set, although an empty child
                // set may already have been created.
                throw new IllegalArgumentException("The combination of an insert index " + "with the parameter no-check is not support in XmlElementNode.addChild().");
            }
            cachedChildren.appendNode(child);
        }

        // The owner is set even when addIfAbsent skipped the child because it was already present.
        child.setOwner(this);

        // Only an encoding of 1 honours the self-closing flag in write, so clearing it makes that
        // encoding emit an explicit end tag.
        this.attributes.setSelfClosing(false);
    }

    /**
     * Add text as child node of an element.
     *
     * @param text The text to add.
     */
    public void addTextNode(final XmlTextNode text) {
        addTextNode( text, true );
    }

    /**
     * Add text as child node of an element.
     *
     * @param text            The text to add.
     * @param addOnce         True if this node should only be added once.
     */
    public void addTextNode(final XmlTextNode text, final boolean addOnce) {
        if (null == cachedChildren) {
            cachedChildren = new NodeSet();
        }
        // When addOnce is true, a text node already in the set is not added again; when it is
        // false, the same node may appear several times.
        if (addOnce) {
            cachedChildren.addIfAbsent(text);
        }
        else {
            cachedChildren.appendNode(text);
        }
        text.setOwner(this);
    }

    /**
     * Counts text nodes as well as elements, and it returns 0 without creating the set.
     */
    public int getChildCount() {
        if (null == cachedChildren) {
            return 0;
        }
        return cachedChildren.size();
    }

    /**
     * Returns the live set itself, not a copy; nodes added through it directly do not get their
     * owner set.
     */
    @Override
    public NodeSet getChildNodes() {
        if (null == cachedChildren) {
            cachedChildren = new NodeSet();
        }
        return cachedChildren;
    }

    /**
     * Avoids creating an empty set just to iterate over it.
     */
    public Iterator<XmlNode> childIterator() {
        if (null == cachedChildren) {
            return new EmptyChildIterator();
        }
        return cachedChildren.iterator();
    }

    /**
     * Matches in any namespace and compares the local name case-insensitively; findChildren
     * returns null rather than an empty array when nothing matches.
     */
    public boolean hasChild(final String name) {
        XmlElement2[] childs = findChildren( null, name );
        return (childs != null && childs.length > 0);
    }

    /**
     * Return the only child element with the specified name, in any namespace.
     *
     * @param name The element's name to look for.
     * @return The child element or <code>null</code> if the element cannot be
     * found.
     * @throws ParseException If there is more than one such child.
     */
    public XmlElement2 getChild(final String name) throws ParseException {
        return getChild( null, name );
    }

    /**
     * Return the only child element with the specified namespace URI and name.
     * A <code>null</code> namespace URI matches any namespace.
     *
     * @param namespaceURI The namespace URI to look for.
     * @param name         The element's name to look for.
     * @return The child element or <code>null</code> if the element cannot be
     * found.
     * @throws ParseException If there is more than one such child.
     */
    public XmlElement2 getChild(final String namespaceURI, final String name)
            throws ParseException {
        XmlElement2[] childArray = findChildren( namespaceURI, name );
        // No match gives null; it is not an error.
        if (null == childArray) {
            return null;
        }
        if (childArray.length > 1) {
            // The ParseException always carries an error offset of 0, because no input position
            // applies here.
            throw new ParseException( "There is another child named " + name, 0 );
        }
        return childArray[ 0 ];

    }

    public XmlElement2[] getChildren(final String name) {
        return findChildren( null, name );
    }

    /**
     * With both arguments null, every element child is returned in child order, and text nodes are
     * skipped. Otherwise the local name is compared case-insensitively, and a null namespace URI
     * matches any child. The result is null when nothing matches, never an empty array. Example:
     * for ("urn:a", "item"), a child "p:ITEM" with p declared as urn:a matches, and so does an
     * unprefixed "item".
     */
    public XmlElement2[] findChildren(final String namespaceURI, final String localName) {
        if (null != cachedChildren) {
            NodeSet found = new NodeSet();
            Iterator<XmlNode> i = cachedChildren.iterator();

            if (namespaceURI == null && localName == null) {
                while (i.hasNext()) {
                    XmlNode n = i.next();
                    if (n instanceof XmlElement2) {
                        found.appendNode(n);
                    }
                }
            }
            else {
                while (i.hasNext()) {
                    XmlNode n = i.next();
                    if (n instanceof XmlElement2) {
                        XmlElement2 e = (XmlElement2) n;

                        // See, if the local name matches
                        boolean localNameMatches = true;
                        if (localName != null) {
                            localNameMatches = localName.equalsIgnoreCase(e.getLocalName());
                        }

                        // See, if the namespace is the same
                        boolean namespaceMatches = true;
                        if (namespaceURI == null) {
                            namespaceMatches = true;
                        }
                        else {
                            String prefix = e.getPrefix();
                            // Unprefixed children are accepted for any requested namespace URI;
                            // their default namespace is never compared.
                            if (null == prefix) {
                                namespaceMatches = true;
                            }
                            else {
                                // The prefix is resolved from the child's own position, so
                                // declarations on the child itself or its ancestors both count.
                                String thisNamespaceURI = e.lookupNamespaceUri(prefix);
                                if (null == thisNamespaceURI) {
                                    Logger.logError("The XML child node '" + e.getLocalName()
                                            + "' uses the name space prefix '" + prefix
                                            + "' but no URL is defined for it.");
                                    namespaceMatches = false;
                                }
                                else {
                                    namespaceMatches = thisNamespaceURI.equals(namespaceURI);
                                }
                            }
                        }
                        if (localNameMatches && namespaceMatches) {
                            found.appendNode( e );
                        }
                    }
                }
            }
            if (found.size() == 0) {
                return null;
            }
            return found.toArray();
        }
        return null;
    }

    /**
     * Returns the first text node in child order, including a CdataNode; any later text nodes are
     * ignored.
     */
    public XmlTextNode getTextNode() {
        if (null != this.cachedChildren) {
            Iterator<XmlNode> i = this.cachedChildren.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof XmlTextNode) {
                    return (XmlTextNode) o;
                }

            }
        }
        return null;
    }

    public String getText() {
        XmlTextNode textNode = getTextNode();
        if (textNode != null) {
            return textNode.getText();
        }
        return null;
    }

    /**
     * Builds a new set on each call, in the iteration order of the wrapped attribute entries.
     */
    @Override
    public NodeSet getAttributes() {
        NodeSet attributeNodes = new NodeSet();
        Iterator<Map.Entry<String, XmlAttribute>> entries = this.attributes.getAttributeEntries();
        while (entries.hasNext()) {
            Map.Entry<String, XmlAttribute> attributeEntry = entries.next();
            attributeNodes.appendNode( attributeEntry.getValue() );
        }
        return attributeNodes;
    }

    @Override
    protected NodeSet collectSiblings(final boolean following, final boolean descendants) {
        // Requires an owner; this element must appear in the owner's child list, or an
        // IllegalArgumentException follows.
        NodeSet siblings = getOwner().getChildNodes();

        // Find where I am in the list of siblings
        int pos = siblings.indexOf(this);
        if (0 > pos) {
            throw new IllegalArgumentException("Did not find myself in the list of siblings.");
        }
        NodeSet ns = new NodeSet();
        // Example: with siblings [a, b, this, c] at pos 2, following gives [c] and preceding gives
        // [a, b]. With descendants, each sibling's descendants are appended right after that
        // sibling.
        int firstPos = following ? pos + 1 : 0;
        int lastPos = following ? siblings.size() : pos;
        for (int i = firstPos; i < lastPos; i++) {
            XmlNode node = siblings.getNode(i);
            ns.appendNode(node);
            if (descendants) {
                ns.appendAll(node.getDescendants());
            }
        }
        return ns;
    }

    @Override
    public String serialize() throws ParseException {
        // A fresh empty map is used so that the default-namespace entry added in write does not
        // leak into any shared map.
        return encodeToString( null, new HashMap<>(), 1 );
    }

    public void write(final Writer stream) throws ParseException, IOException {
        write( stream, null, new HashMap<>(), 1 );
    }

    /**
     * When a filter is given and this element is not in it, its own tags are skipped, but its
     * children are still visited, so selected descendants still appear. The caller's
     * parentNamespaces map is modified here by adding the default-namespace entry.
     */
    public void write(final Writer stream, final NodeSet ns, final Map<String, String> parentNamespaces, final int encoding)
            throws ParseException, IOException {
        String startTag = null;
        boolean writeElement = true;
        if (null != ns) {
            writeElement = ns.contains( this );
        }
        // Maps the empty (default) prefix to the empty URI when the caller has no entry for it.
        if (null != parentNamespaces && !parentNamespaces.containsKey( "" )) {
            parentNamespaces.put( "", "" ); // Add default namespace
        }
        // Map handed to the children; it stays empty when this element's tag is not written or
        // parentNamespaces is null, so those children get no inherited namespaces.
        HashMap<String, String> namespaces = new HashMap<>();
        if (writeElement) {
            // Write the XML start tag (e.g. "<sample attribute1="value">"
            // But filter out all namespace definitions that are defined in this
            // element which are in the list of the original parent namespaces
            TreeSet<String> parentNamsepsacesPrefixes = null;

            // Only encoding 3 passes the set of prefixes used by this element and its attributes
            // to encodeStartTag; every other encoding passes null.
            if (encoding == 3) {
                parentNamsepsacesPrefixes = new TreeSet<>();
                collectPrefixes( parentNamsepsacesPrefixes );
            }

            // encodeStartTag fills newNamespaces, and these entries are put after the parent map
            // so that a prefix redeclared here overrides the inherited URI for the children.
            LinkedHashMap<String, String> newNamespaces = new LinkedHashMap<>();
            startTag = attributes.encodeStartTag( parentNamespaces, parentNamsepsacesPrefixes, encoding, newNamespaces );
            if (null != parentNamespaces) {
                namespaces.putAll( parentNamespaces );
                namespaces.putAll( newNamespaces );
            }
            stream.write( startTag );
        }

        // Write the children
        writeChildren( stream, ns, namespaces, encoding );

        // Write the XML end tag (e.g. "</sample>"
        String endTag = null;
        // The end tag is left out only when the element is self-closing and the encoding is 1; any
        // other encoding asks for an end tag even for a self-closing element.
        if (!attributes.isSelfClosing() || encoding != 1) {
            endTag = attributes.getEndTag();
        }
        // The end tag follows the same filter decision as the start tag.
        if (writeElement && null != endTag) {
            stream.write( endTag );
        }
    }

    public String encodeToString(final NodeSet ns, final Map<String, String> parentNamespaces, final int encoding)
            throws ParseException {
        // Encodes to UTF-8 bytes and decodes them back to a string.
        byte[] encodedBytes = encodeToBytes( ns, parentNamespaces, encoding );
        try {
            return new String( encodedBytes, 0, encodedBytes.length, "UTF-8" );
        }
        catch (UnsupportedEncodingException exc) {
            Logger.logThrowable( exc );
            throw new ParseException( exc.getMessage(), encodedBytes.length );
        }
    }

    private final byte[] encodeToBytes(final NodeSet ns, final Map<String, String> parentNamespaces, final int encoding)
            throws ParseException {
        ExposedByteArrayStream baos = new ExposedByteArrayStream();
        try {
            // Both BufferedWriter and OutputStreamWriter buffer output, so the flush below must
            // come before the bytes are read.
            Writer stream = new BufferedWriter( new OutputStreamWriter( baos, "UTF-8" ) );
            write( stream, ns, parentNamespaces, encoding );
            stream.flush();
            // The trimmed copy is needed because the overridden toByteArray returns the whole
            // internal buffer, including its unused capacity.
            return baos.toTrimmedByteArray( true );
        }
        catch (Exception e) {
            Logger.logThrowable( e );
            throw new ParseException( e.getMessage(), baos.size() );
        }
    }

    @Override
    public String toString() {
        // Never throws; when encoding fails, a message string is returned instead of XML.
        try {
            return serialize();
        }
        catch (ParseException exc) {
            Logger.logThrowable( exc );
            return "Could not encode this XML element: " + exc;
        }
    }

    @Override
    public String getPrefix() {
        return attributes.getPrefix();
    }

    @Override
    public String getLocalName() {
        return attributes.getLocalName();
    }

    public String getAttribute(final String name) {
        return attributes.getAttributeValue( name );
    }

    public Iterator<String> getAttributeNames() {
        return attributes.getAttributeNames();
    }

    public void setAttribute(final String qn, final String value) {
        attributes.addAttribute( qn, value );
    }

    public XmlAttribute getAttributeObject(final String qn) {
        return attributes.getAttribute( qn );
    }

    /**
     * Collects declarations recursively up the owner chain, including an XmlDocumentWrapper owner,
     * and this element's own declarations win. Example: if the parent maps p to urn:a and this
     * element maps p to urn:b, the result has p mapped to urn:b.
     */
    @Override
    public TreeMap<String, String> getNamespaces() {
        TreeMap<String, String> allNamespaces = new TreeMap<>();
        AbstractXmlElement owner = getOwner();
        if (null != owner) {
            TreeMap<String, String> parentNamespaces = owner.getNamespaces();
            if (null != parentNamespaces) {
                allNamespaces.putAll( parentNamespaces );
            }
        }
        allNamespaces.putAll( this.attributes.getNamespaces() );
        return allNamespaces;
    }

    /**
     * Return the prefixes which are used by this element and its attributes.
     *
     * @param prefixes The prefix of this element (an empty string for the
     *                 default namespace) and of each prefixed attribute
     *                 will be put into this set.
     */
    private final void collectPrefixes(final Set<String> prefixes) {
        // An unprefixed element records "" for the default namespace, while unprefixed attributes
        // add nothing.
        String prefix = getPrefix();
        if (prefix == null) { // Own default namespace
            prefixes.add( "" );
        }
        else {
            prefixes.add( prefix );
        }
        Iterator<Map.Entry<String, XmlAttribute>> en = attributes.getAttributeEntries();
        while (en.hasNext()) {
            Map.Entry<String, XmlAttribute> entry = en.next();
            String ap = entry.getValue().getPrefix();
            if (null != ap) {
                prefixes.add( ap );
            }
        }
    }

    @Override
    public String lookupNamespaceUri(final String prefix) {
        // 1. The xml namespace is constant
        if ("xml".equals( prefix )) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        // 2. Is the prefix defined in this element
        String namespaceUri = this.attributes.getNamespaces().get( prefix );

        // 3. Ask the owner unless it is the XML document
        if (namespaceUri == null) {
            // The search stops below an XmlDocumentWrapper owner, and also when there is no owner,
            // so an undeclared prefix gives null.
            AbstractXmlElement owner = getOwner();
            if (null != owner && !(owner instanceof XmlDocumentWrapper)) {
                namespaceUri = owner.lookupNamespaceUri( prefix );
            }
        }
        return namespaceUri;
    }

    public void setNamespace(final String prefix, final String namespaceUri) {
        this.attributes.addNamespace( prefix, namespaceUri );
    }

    /**
     * Writes only the children with encoding 1 and no namespace map; this element's own start and
     * end tags are not included, unlike in serialize.
     */
    public String toXmlString() throws ParseException {
        return writeToString( null, null, 1 );
    }

    public String writeToString(final NodeSet ns, final Map<String, String> parentNamespaces, final int encoding)
            throws ParseException {
        // Declared as ByteArrayOutputStream but built as ExposedByteArrayStream, so toByteArray
        // returns the raw buffer, and the length must come from size().
        ByteArrayOutputStream baos = new ExposedByteArrayStream();
        Writer stream;
        byte[] data;
        try {
            stream = new BufferedWriter( new OutputStreamWriter( baos, "UTF-8" ) );
            writeChildren( stream, ns, parentNamespaces, encoding );
            // The flush pushes the buffered characters into baos before its size is read.
            stream.flush();
            data = baos.toByteArray();
            return new String( data, 0, baos.size(), "UTF-8" );
        }
        catch (Exception e) {
            Logger.logThrowable( e );
            throw new ParseException( e.getMessage(), baos.size() );
        }
    }

    /**
     * Element children always recurse into write, which applies the filter itself; text nodes are
     * written only when the filter is null or contains them. A null child set writes nothing.
     */
    public void writeChildren(final Writer stream, final NodeSet filterNodeSet,
            final Map<String, String> parentNamespaces, final int encoding)
            throws ParseException, IOException {
        if (null == cachedChildren) {
            return;
        }

        Iterator<XmlNode> childNodes = this.cachedChildren.iterator();
        while (childNodes.hasNext()) {
            XmlNode node = childNodes.next();
            boolean writeNode = true;
            if (null != filterNodeSet) {
                writeNode = filterNodeSet.contains( node );
            }
            if (node instanceof XmlElement2) {
                XmlElement2 e = (XmlElement2) node;
                e.write( stream, filterNodeSet, parentNamespaces, encoding );
            }
            else {
                if (writeNode) {
                    // Every child that is not an XmlElement2 is cast to XmlTextNode, so any other
                    // node type would throw a ClassCastException.
                    XmlTextNode textNode = (XmlTextNode) node;

                    // For encoding 1, a CdataNode comes back wrapped in a CDATA section, and other
                    // text is written exactly as stored.
                    String content = textNode.getTextValue(encoding);
                    // For every other encoding, the text is unescaped and then re-escaped
                    // character by character. Example: "a&amp;b>c" becomes "a&b>c" and then
                    // "a&amp;b&gt;c", and a carriage return becomes "&#xD;".
                    if (encoding != 1) {
                        String decodedContent = TextUtil.unescapeHtml(content);

                        // Replace '&', '<', '>' and '\r' character by character
                        int len = decodedContent.length();
                        int separator = 32;
                        char ch;
                        StringBuilder buf = new StringBuilder(len);
                        for (int pos = 0; pos < len; pos++) {
                            ch = decodedContent.charAt(pos);
                            if (ch == '&') {
                                buf.append("&amp;");
                            }
                            else if (ch == '<') {
                                buf.append("&lt;");
                            }
                            else if (ch == '>') {
                                buf.append("&gt;");
                            }
                            else if (ch == '\r') {
                                buf.append("&#xD;");
                            }
                            else {
                                buf.append(ch);
                            }
                        }
                        content = buf.toString();
                        decodedContent = null;
                    }
                    stream.write( content );
                }
            }
        }
    } // writeChildren

    /**
     * Return the internally normalized text of this element.
     * @return The internally normalized text. If this element does not have a
     * text then <code>null</code> will be returned.
     */
    public String getTextContent() {
        // Uses only the first text node, as getTextNode does.
        XmlTextNode tn = getTextNode();
        return (null == tn) ?
                null :
                tn.getNormalizedText();
    }

    /**
     * A deep copy: the wrapped XmlElement is cloned and pointed at the copy, and each child is
     * cloned recursively and owned by the copy. The copy itself has no owner.
     */
    @Override
    public XmlElement2 clone() {
        XmlElement2 cloned = new XmlElement2();
        cloned.attributes = attributes.clone();
        cloned.attributes.setContext(cloned);
        if(null!=cachedChildren) {
            Iterator<XmlNode> ni = cachedChildren.iterator();
            cloned.cachedChildren = new NodeSet();
            while(ni.hasNext()) {
                XmlNode originalNode = ni.next();
                XmlNode copy = (XmlNode) (originalNode instanceof XmlElement2 ? ((XmlElement2) originalNode).clone() : ((XmlTextNode) originalNode).clone());
                // Each fresh copy is a new node, so addIfAbsent is expected to keep every child,
                // which preserves the original order.
                cloned.cachedChildren.addIfAbsent(copy);
                copy.setOwner(cloned);
            }
        }
        // getNamespaces includes declarations inherited from owners, so declaring all of them on
        // the copy lets it resolve prefixes without the original's ancestors. This can add
        // declarations that the original did not write itself.
        TreeMap<String,String> ns = getNamespaces();
        Iterator<String> ki = ns.keySet().iterator();
        while(ki.hasNext()) {
            String k = ki.next();
            cloned.setNamespace(k, ns.get(k));
        }
        return cloned;
    }

    /**
     * Serves childIterator when there are no children: hasNext is always false, next returns null
     * instead of throwing NoSuchElementException, and remove does nothing.
     */
    private class EmptyChildIterator implements Iterator<XmlNode> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public XmlNode next() {
            return null;
        }

        @Override
        public void remove() {
            // ignore
        }

    }

    /**
     * Exposes the internal buffer to avoid a copy, which is why callers read the valid length from
     * size() or use toTrimmedByteArray(true).
     */
    private class ExposedByteArrayStream extends ByteArrayOutputStream {

        @Override
        public synchronized byte[] toByteArray() {
            // Returns the backing array itself, whose length is its capacity, so bytes past count
            // are unused filler.
            return buf;
        }

        public byte[] toTrimmedByteArray(final boolean trim) {
            if( !trim) {
                return toByteArray();
            }
            // Copies exactly the written bytes; for example, 5 bytes written into a 32-byte buffer
            // give a 5-byte array.
            byte[] cropped = new byte[count];
            System.arraycopy(buf, 0, cropped, 0, count);
            return cropped;
        }

    }

}
