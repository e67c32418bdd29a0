package seltato;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Parser for XML elements.
 */
public class XmlParser {

    /**
     * Constructor.
     */
    protected XmlParser() {
    }

    /**
     * Parses a byte array as XML element tree.
     * 
     * @param data the byte array with valid XML data.
     * @param encoding the encoding to be used for reading the XML elements and their Strings, or
     *        {@code null} to use the default UTF-8 encoding
     * @param compareEncoding if {@code true}, the encoding attribute in the XML declaration (first
     *        line) is compared to the specified (or default) encoding. If it differs, this method
     *        decodes the XML again with the declared encoding. If {@code false}, then only the
     *        given encoding has an impact, no matter what the XML declaration claims.
     * @return an XmlElement object for the root XML element
     * @throws ParseException if the XML is not well formed or the data array is {@code null}
     */
    public static XmlElement2 parse(byte[] data, String encoding, boolean compareEncoding)
        throws ParseException {

        if (data == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }

        if (encoding == null) {
            encoding = "UTF-8";
        }

        String xml = TextUtil.decodeBytes(data, encoding);
        return parseWithEncoding(xml, data, encoding, compareEncoding);
    }

    /**
     * Parses a byte array as XML element tree. The encoding in the XML declaration is compared to
     * the possibly specified encoding, see {@link #parse(byte[], String, boolean)}.
     * 
     * @param data a byte array with valid XML data.
     * @param encoding the encoding to be used for reading the XML elements and their Strings, or
     *        {@code null} for the default UTF-8 encoding
     * @return an XmlElement object for the root XML element
     * @throws ParseException if the XML is not well formed or the data array is {@code null}
     */
    public static XmlElement2 parse(byte[] data, String encoding) throws ParseException {

        if (data == null) {
            throw new ParseException("Cannot decode XML, because XML data is null.", 0);
        }

        if (encoding == null) {
            encoding = "UTF-8";
        }

        String xml = TextUtil.decodeBytes(data, encoding);
        return parseWithEncoding(xml, data, encoding, true);
    }

    /**
     * Parses a byte array as xml element tree. This function assumes that data is encoded in UTF-8,
     * according to the XML specification. This is also the default encoding of the
     * {@link #parse(byte[], String)} method.
     * 
     * @param data a byte array with valid XML data.
     * @return an XmlElement object for the root XML element
     * @throws ParseException if the XML is not well formed or the data array is {@code null}
     * @throws IndexOutOfBoundsException if data is corrupted
     */
    public static XmlElement2 parse(byte[] data) throws ParseException {
        return parse(data, "UTF-8");
    }

    /**
     * Parses a string as xml element tree.
     * 
     * @param xml a string that holds a valid XML structure
     * @param data a corresponding byte array with valid XML data (in case the encoding specified in
     *        the XML attributes of the first line must be checked against the encoding specified in
     *        the encoding parameter)
     * @param encoding the encoding that was used to decode the XML string, or {@code null} if it is
     *        unknown
     * @param compareEncoding if {@code true}, the encoding attribute in XML declaration of the first
     *        line (UTF-8 if there is none) is compared to the specified encoding. If it differs,
     *        this method decodes the XML again with the declared encoding. If {@code false}, then
     *        only the given encoding has an impact, no matter what the XML declaration claims.
     * @return an XmlElement object for the root XML element
     * @throws ParseException if the XML is not well formed, or if an XML version other than 1.0 is
     *           specified
     * @throws IndexOutOfBoundsException if data is corrupted
     */
    public static XmlElement2 parseWithEncoding(String xml, byte[] data, String encoding,
        boolean compareEncoding) throws ParseException {

        String declaredEncoding = "UTF-8"; // encoding declared by the document, UTF-8 without a declaration
        int i = 0; // The overall index whilst parsing

        // See whether we have a XML start line ("<?xml version="1.0" encoding="UTF-8"?>")
        int startIndex = xml.indexOf("<?xml");
        if (0 <= startIndex) {
            int xmlDeclEnd = xml.indexOf("?>", startIndex);
            if (0 > xmlDeclEnd) {
                throw new ParseException("End of XML version tag not found", 0);
            }
            // Parse the XML version tag
            String xmlVersionLine = xml.substring(startIndex + 2, xmlDeclEnd);
            i = xmlDeclEnd + 2;
            XmlElement parsedDeclaration = new XmlElement(xmlVersionLine);
            if (!parsedDeclaration.getLocalName().equals("xml")) {
                throw new ParseException("Invalid XML start line: " + xmlVersionLine, 0);
            }
            if (!"1.0".equals(parsedDeclaration.getAttributeValue("version"))) {
                throw new ParseException("Unsupported XML version: " + xmlVersionLine, 0);
            }
            if (null != parsedDeclaration.getAttributeValue("encoding")) {
                declaredEncoding = parsedDeclaration.getAttributeValue("encoding");
            }
        }

        // Check if we're using the proper encoding
        if (compareEncoding && null != declaredEncoding) {
            if (null == encoding) {
                Logger
                    .logWarning("Unknown which character set 'null' was used to "
                        + "decode the XML document. Will decode it again if its encoding '"
                        + declaredEncoding + "' is specified within the document.");
                encoding = "<unknown>";
            }
            if (!encoding.equalsIgnoreCase(declaredEncoding)) {
                // Reparse the whole document with the proper encoding
                if (null == data) {
                    throw new ParseException("XML decoded with wrong character set ("
                        + encoding + " instead of " + declaredEncoding
                        + "), but original byte array is missing.", 0);
                }
                try {
                    return parseWithEncoding(new String(data, declaredEncoding), data, declaredEncoding,
                        compareEncoding);
                } catch (UnsupportedEncodingException e) {
                    // The encoding specified in the XML data is unknown, so we can abort
                    throw new ParseException("Unknown XML encoding " + declaredEncoding + ": " + e, 0);
                }
            }
        }

        int length = xml.length();
        int textStart = 0;
        boolean textFound = false;
        XmlElement2 parsedElement = null, tag = null;
        StringBuilder sb = new StringBuilder(256);
        ElementStack elements = new ElementStack();
        // The root element, set when its closing tag has been reached
        XmlElement2 root = null;

        while (i < length) {
            // Skip text up to the next '<', remembering where a text node inside an element starts
            char c = xml.charAt(i++);
            if (c != '<') {
                if (!textFound && elements.size() > 0) {
                    textFound = true;
                    textStart = i - 1;
                }
                continue;
            }
            // Character following the '<'
            char tagType = xml.charAt(i++);
            if (tagType == '/') {
                // Closing element
                if (textFound || sb.length() > 0) {
                    if (textFound) {
                        appendText(sb, xml, textStart, i - 2);
                    }
                    textFound = false;
                    tag = elements.peek();
                    tag.addTextNode(new XmlTextNode(sb.toString()), false);
                    sb.setLength(0);
                }
                int endStart = i;
                // Skip closing element
                for (c = xml.charAt(i++); c != '>'; c = xml.charAt(i++)) {
                    // Search for end
                }
                tag = elements.pop();
                if (elements.size() == 0) {
                    root = tag;
                    // We have parsed one root element, no more elements are allowed!
                    break;
                }
            } else if (tagType == '!' && xml.charAt(i + 1) == '-') {
                // Comment tag found: the text before it is kept, the comment left out
                if (textFound) {
                    appendText(sb, xml, textStart, i - 2);
                    textFound = false;
                }
                while (xml.charAt(i) != '-' || xml.charAt(i + 1) != '-' || xml.charAt(i + 2) != '>') {
                    i++;
                }
                i += 3; // skip the tag, and treat it as if no tag had existed...
            } else {
                if (textFound || sb.length() > 0) {
                    // XmlTextNode ends
                    if (textFound) {
                        appendText(sb, xml, textStart, i - 2);
                    }
                    textFound = false;
                    tag = elements.peek();
                    tag.addTextNode(new XmlTextNode(sb.toString()), false);
                    sb.setLength(0);
                }

                // New XmlElement2
                int tagStart = i - 1;
                char quote = 0; // a '>' inside a quoted attribute value does not end an element tag
                do {
                    c = xml.charAt(i++);
                    if (tagType != '!' && tagType != '?' && (c == '"' || c == '\'') && (quote == 0 || quote == c)) {
                        quote = quote == 0 ? c : 0;
                    }
                } while (c != '>' || quote != 0);

                if (tagType == '?') {
                    continue;
                }

                if (tagType == '!') {
                    // Could be a CDATA section
                    String cdata = xml.substring(tagStart - 1, i);
                    if (cdata.startsWith("<![CDATA[")) {
                        // CDATA not completed with ">", but with "]]>"?
                        if (!cdata.endsWith("]]>")) {
                            int complEnd = xml.indexOf("]]>", i);
                            cdata = xml.substring(tagStart - 1, complEnd + 3);
                            i = complEnd + 3;
                        }
                        tag = elements.peek();
                        tag.addTextNode(new CdataNode(cdata.substring(9, cdata.length() - 3)), false);
                    }
                    continue;
                }

                String elementName = xml.substring(tagStart, i - 1);

                XmlElement startTag = new XmlElement(elementName);

                XmlElement2 tmp = new XmlElement2(startTag);

                // Child element?
                if (elements.size() > 0) {
                    tag = elements.peek();
                    tag.addChildNoCheck(tmp);
                }

                // Only elements that may still get content stay open
                if (!startTag.isSelfClosing()) {
                    elements.push(tmp);
                } else if (elements.size() == 0) {
                    root = tmp;
                    // A self-closing root element is complete, no more elements are allowed!
                    break;
                }
            }
        }

        elements.clear();
        // release references
        parsedElement = null;
        tag = null;

        if (root == null) {
            throw new ParseException("Root element could not be found in xml document.", 0);
        }

        root.setOwner(new XmlDocumentWrapper(root));

        return root;
    }

    /**
     * Appends the text from start to end, a CR or CR LF line break as LF.
     */
    private static void appendText(StringBuilder sb, String xml, int start, int end) {
        for (int j = start; j < end; ++j) {
            char c = xml.charAt(j);
            if (c == '\r') {
                sb.append('\n'); // CR line break is translated to \n
                if (j + 1 < end && xml.charAt(j + 1) == '\n') {
                    ++j;
                }
            } else {
                sb.append(c);
            }
        }
    }

}
