package seltato;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * <p>
 * A class that represents meta data about an XML element, such as the element's name and its set of attributes.
 * </p>
 * <p>
 * The tag is parsed on the fly using a simple parser.
 * </p>
 */
public class XmlElement
{
  /**
   * The namespace alias or null if there is none.
   */
  private String prefix;
  /**
   * The local name, not including the namespace prefix, if any.
   */
  private String localName;
  /**
   * The set of attributes. C14N, for example, requires that the attributes can be sorted.
   */
  private LinkedHashMap<String, XmlAttribute> attributes;
  /**
   * Namespaces defined in this node.
   */
  private HashMap<String, String> namespaces;
  /**
   * The context is the parent element.
   */
  private XmlElement2 context;
  /**
   * True if this is a self-closing element, for example a line-break tag.
   */
  private boolean selfClosing;
  /**
   * True if this is a processing instruction.
   */
  private boolean processingInstruction;

  /**
   * Remember only information about a tag start.
   *
   * @param prefix
   * @param localName
   * @param context The parent element.
   * @param selfClosing
   */
  public XmlElement(final XmlElement2 context, final String prefix, final String localName, final boolean selfClosing)
  {
    // Declaration order is kept, so mode 1 of encodeNamespaces writes namespaces back in the order
    // they were parsed or added.
    namespaces = new LinkedHashMap<>();
    attributes = new LinkedHashMap<>();
    this.prefix = prefix;
    this.localName = localName;
    this.context = context;
    this.selfClosing = selfClosing;
  }

  /**
   * Parses this token as a start tag. Name space declarations are remembered as name spaces, all other attributes as attributes.
   *
   * @param token The content of the {@link XmlElement2}, without the angle brackets.
   * @throws ParseException If the tag cannot be parsed.
   */
  public XmlElement(final String token) throws ParseException
  {
    namespaces = new LinkedHashMap<>();
    attributes = new LinkedHashMap<>();
    // The token has no angle brackets, so "br/" is self-closing and parses as "br". The slash is
    // stripped before the processing-instruction check.
    selfClosing = token.endsWith("/");
    String tag = token;
    if (selfClosing) {
      tag = tag.substring(0, tag.length() - 1);
    }
    processingInstruction = tag.startsWith("?");
    if (processingInstruction) {
      if (!tag.endsWith("?")) {
        throw new ParseException("processing instruction does not end with ? in tag '" + tag + "'.", 0);
      }
      // Both question marks are removed, so "?xml version="1.0"?" becomes "xml version="1.0"",
      // whose first token is the name.
      tag = tag.substring(1, tag.length() - 1);
    }

    int state = 0;
    XmlTokenizer r = new XmlTokenizer(new StringReader(tag));
    r.resetSyntax();
    r.eolIsSignificant(false);
    // Every character above space is a word character, so "=" sticks to a name written directly
    // before it. Only the two quote characters start a new token, and whitespace separates the
    // rest.
    r.wordChars(33, 0xFFFF);
    r.quoteChar('"');
    r.quoteChar('\'');
    r.whitespaceChars(0, 32);
    while (true) {
      try {
        r.nextToken();
      } catch (IOException x) {
        Logger.logThrowable(x);
        throw new ParseException("XML tokenizer failed: " + x.getMessage(), 0);
      }
      if (r.tokenType == -1) {
        break;
      }
      final String tk = r.tokenValue;
      switch (state) {
        case 0: // name
          // Only a colon after the first character splits off a prefix. "ds:Signature" gives
          // prefix ds and local name Signature, while ":x" stays the local name and the prefix
          // stays null.
          final int colon = tk.indexOf(':');
          if (colon > 0) {
            prefix = tk.substring(0, colon);
            localName = tk.substring(colon + 1);
          } else {
            localName = tk;
          }
          state = 1;
          break;

        case 1:// attributes
          String attrName;
          // Two spellings are accepted: name="v" yields the tokens name= and v, while name = "v"
          // yields name, = and v.
          if (!tk.endsWith("=")) {
            attrName = tk;
            try {
              r.nextToken();
            } catch (IOException x) {
              Logger.logThrowable(x);
              throw new ParseException("XML tokenizer failed to read attr = " + x.getMessage(), 0);
            }
            // A null value here means the tag ended right after the attribute name.
            if (null == r.tokenValue || !r.tokenValue.equals("=")) {
              throw new ParseException("No = found in attribute '" + tk + "' in tag '" + tag + "'.", 0);
            }
          } else {
            attrName = tk.substring(0, tk.length() - 1);
          }
          try {
            r.nextToken();
          } catch (IOException x) {
            Logger.logThrowable(x);
            throw new ParseException("XML tokenizer failed to read attr value " + x.getMessage(), 0);
          }
          final String attrValue = r.tokenValue;
          // Six characters are cut for "xmlns:", so xmlns:ds="u" is stored as ds to u. The default
          // namespace is stored under the empty prefix, and a repeated name overwrites the earlier
          // value.
          if (attrName.startsWith("xmlns:")) {
            namespaces.put(attrName.substring(6), attrValue);
          }
          else if (attrName.equals("xmlns")) {
            namespaces.put("", attrValue);
          }
          else {
            // Attributes are keyed by their full name, prefix included; a repeated name keeps the
            // last value.
            attributes.put(attrName, new XmlAttribute(this, attrName, attrValue));
          }
          break;
      }
    }
  }

  /**
   * Used in {@link #clone()} only.
   */
  private XmlElement() {
  }

  /**
   * @param parent
   */
  public void setContext(final XmlElement2 parent) {
    context = parent;
  }

  public boolean isSelfClosing() {
    return selfClosing;
  }

  public void setSelfClosing(final boolean selfClosing) {
    this.selfClosing = selfClosing;
  }

  public boolean isProcessingInstruction() {
    return processingInstruction;
  }

  /**
   * @return The namespace prefix, if an explicit name space was set for this element. To get the name space of this
   * element, use {@link #resolveNamespace(String)} with {@link #getPrefix()}.
   */
  public String getPrefix() {
    return prefix;
  }

  public String getLocalName() {
    return localName;
  }

  /**
   * @param name
   * @return The value of the attribute with the given name, or null.
   */
  public String getAttributeValue(final String name)
  {
    final XmlAttribute attr = attributes.get(name);
    if (null == attr) {
      return null;
    }
    return attr.getValue(false);
  }

  public Iterator<String> getAttributeNames() {
    return attributes.keySet().iterator();
  }

  public Iterator<Map.Entry<String, XmlAttribute>> getAttributeEntries() {
    return attributes.entrySet().iterator();
  }

  public XmlAttribute getAttribute(final String name) {
    return attributes.get(name);
  }

  public void addAttribute(final String name, final String value) {
    addAttributeObject(new XmlAttribute(this, name, value));
  }

  public void addAttributeObject(final XmlAttribute attr) {
    // Attributes are keyed by qualified name. Putting an existing name replaces the attribute but
    // keeps its original position.
    attributes.put(attr.getQualifiedName(), attr);
  }

  public Map<String, String> getNamespaces() {
    // This is the live map, so changes made through it alter this element.
    return namespaces;
  }

  /**
   * Resolves a namespace alias to the namespace url, using the context.
   *
   * @param prefix
   * @return The namespace found by the context for the given alias.
   */
  public String resolveNamespace(final String prefix)
  {
    // The context must be set. An element built from a token, or a clone, has none until
    // setContext is called.
    return context.lookupNamespaceUri(prefix);
  }

  /**
   * Remembers a new namespace.
   *
   * @param prefix
   * @param namespaceUri
   */
  public void addNamespace(final String prefix, final String namespaceUri) {
    namespaces.put(prefix, namespaceUri);
  }

  /**
   * Encodes this XML-element start tag, including the enclosing angle-brackets. The name spaces put into the start tag are chosen by the encoding mode,
   * see {@link #encodeNamespaces(Map, Set, int, LinkedHashMap)}.
   * <p>
   * In mode 1 the attributes keep their order and a self-closing tag is closed with "/&gt;". In all other modes the attributes are sorted.
   * </p>
   *
   * @param alreadyRendered The name spaces that are already rendered by a parent of this element, or null.
   * @param inclusive If unused, may be <code>null</code>.
   * @param encodingMode The encoding mode: 1 outputs this element as it is, any other value sorts the attributes.
   * @param outName Receives the name spaces that are output.
   * @return The encoded start tag.
   */
  public String encodeStartTag(final Map<String, String> alreadyRendered, final Set<String> inclusive, final int encodingMode, final LinkedHashMap<String, String> outName) throws ParseException
  {
    final StringBuilder tag = new StringBuilder();
    tag.append("<");
    if (null != getPrefix()) {
      tag.append(getPrefix()).append(":");
    }
    tag.append(getLocalName());

    // This also clears and refills outName with exactly the namespaces written here.
    final String namespaces = encodeNamespaces(alreadyRendered, inclusive, encodingMode, outName);
    if (namespaces.length() > 0) {
      tag.append(" ");
      tag.append(namespaces);
    }

    final Collection<XmlAttribute> attributes;
    if (encodingMode == 1) { // Mode 1 is the only mode where attributes remain unsorted.
      attributes = new LinkedList<>();
    } else {
      // A TreeSet orders by the natural ordering of XmlAttribute; of two attributes that compare
      // as equal, only the first is kept.
      attributes = new TreeSet<>();
    }
    for (Map.Entry<String, XmlAttribute> attribute : this.attributes.entrySet()) {
      attributes.add(attribute.getValue());
    }
    for (XmlAttribute a : attributes) {
      tag.append(" ").append(a.getQualifiedName()).append("=\"").append(a.getValue(encodingMode != 1)).append("\"");
    }

    // Outside mode 1 an empty element is written as a plain start tag, so the caller must write
    // the end tag too, as canonical XML requires for empty elements.
    tag.append(selfClosing && encodingMode == 1 ? "/>" : ">");
    return tag.toString();
  }

  /**
   * Encodes the namespaces that would be used by this {@link XmlElement}.
   * <p>
   * Mode 1 outputs the name spaces defined in this element. Any other mode outputs the name spaces of the context that are not
   * already rendered with the same value; mode 3 restricts them to <code>inclusive</code>.
   * </p>
   *
   * @param alreadyRendered The name spaces that are already rendered by a parent of this element. If null, all name spaces of the context are output.
   * @param inclusive Only used in mode 3: the prefixes of the name spaces to output, or <code>null</code> for all.
   * @param encodingMode The encoding mode.
   * @param outName The list of namespaces that are output by this method for the caller to remember.
   * @return the String representation of the namespaces. Empty, if there are none.
   * @throws ParseException If a name space has no value in the context.
   */
  public String encodeNamespaces(final Map<String, String> alreadyRendered, Set<String> inclusive, final int encodingMode, final LinkedHashMap<String, String> outName) throws ParseException
  {
    // The written values always come from contextNS, while mode 1 takes the prefixes from this
    // element. In mode 1, every prefix declared here must therefore also be known to the context,
    // or the check below throws.
    final Map<String, String> contextNS = null != context ? context.getNamespaces() : getNamespaces();
    outName.clear();
    if (encodingMode == 1) {
      outName.putAll(getNamespaces());
    } else {
      if (encodingMode != 3) {
        // Only mode 3 filters by prefix. Other modes treat it as null, so every context namespace
        // is considered.
        inclusive = null; // Ignore parameter.
      }
      for (Map.Entry<String, String> eachContextNS : contextNS.entrySet()) {
        final String prefix = eachContextNS.getKey();
        if (null != inclusive && !inclusive.contains(prefix)) {
          continue;
        }
        final String namespaceUrl = contextNS.get(prefix);
        if (null == namespaceUrl) {
          throw new ParseException("Defined name space \"" + prefix + "\" does not have a value.", 0);
        }
        if (null == alreadyRendered) { // Always output xml name space.
          outName.put(prefix, namespaceUrl);
        } else {
          // Output the name space if it was not rendered already or was rendered with another value.
          final String existing = alreadyRendered.get(prefix);
          // For example, with ds already rendered as X, a context value X is skipped and a value Y
          // is output again.
          if (null == existing) {
            outName.put(prefix, namespaceUrl);
          } else if (!existing.equals(namespaceUrl)) {
            outName.put(prefix, namespaceUrl);
          }
        }
      }
    }

    final StringBuilder namespaces = new StringBuilder();
    boolean first = true;
    for (String prefix : outName.keySet()) {
      final String namespaceUrl = contextNS.get(prefix);
      if (null == namespaceUrl) {
        throw new ParseException("Name space " + prefix + " was used, but not declared for element name " + localName, 0);
      }
      if (!first) {
        namespaces.append(' ');
      }
      first = false;

      namespaces.append("xmlns");
      // The empty prefix is the default namespace and is written as a bare xmlns attribute.
      if (prefix.length() > 0) {
        namespaces.append(":").append(prefix);
      }
      namespaces.append("=\"");
      namespaces.append(namespaceUrl);
      namespaces.append("\"");
    }
    return namespaces.toString();
  }

  public String getEndTag() {
    String tag = "</";
    final String prefix = getPrefix();
    if (null != prefix) {
      tag += prefix + ":";
    }
    // For prefix ds and local name Signature this yields "</ds:Signature>".
    return tag + getLocalName() + ">";
  }

  @Override
  public String toString()
  {
    try {
      // Mode 1 with nothing already rendered writes the element as it is. An encoding failure
      // becomes the returned text instead of an exception.
      return encodeStartTag(null, null, 1, new LinkedHashMap<String, String>());
    } catch (ParseException e) {
      return "Could not encode XML tag: " + e;
    }
  }

  @Override
  public XmlElement clone()
  {
    final XmlElement clone = new XmlElement();
    if (null != prefix) {
      clone.prefix = new String(prefix);
    }
    if (null != localName) {
      clone.localName = new String(localName);
    }
    // Only the maps are copied, so the clone shares its XmlAttribute objects with this element.
    // The clone has no context; call setContext before resolveNamespace.
    clone.attributes = (LinkedHashMap) attributes.clone();
    clone.selfClosing = selfClosing;
    if (null != namespaces) {
      clone.namespaces = (HashMap) namespaces.clone();
    }
    // The context is null.
    return clone;
  }
}
