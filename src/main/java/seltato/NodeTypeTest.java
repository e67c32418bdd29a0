/*
 * Node-type test that maps one of four names to an integer code when it is built and later decides
 * whether a node passes. Only the text and node tests can be evaluated; comment and
 * processing-instruction parse but throw when matched.
 */
package seltato;

import java.text.ParseException;

/**
 * Parsed expression.
 */
public class NodeTypeTest extends ExpressionList {

    private int type;

    /**
     * Any name other than the four listed throws ParseException at offset 0, before the Token
     * child is added.
     */
    public NodeTypeTest(String nodeTypeString) throws ParseException {
        if (nodeTypeString.equals("comment")) {
            type = 4;
        } else if (nodeTypeString.equals("text")) {
            type = 5;
        } else if (nodeTypeString.equals("processing-instruction")) {
            type = 6;
        } else if (nodeTypeString.equals("node")) {
            type = 7;
        } else {
            throw new ParseException("Unknown node type " + nodeTypeString, 0);
        }

        addChild(new Token(nodeTypeString));
    }

    public int getType() {
        return type;
    }

    /**
     * Type 7 accepts every node and type 5 accepts only XmlTextNode instances; every other type
     * throws ParseException.
     */
    public boolean matches(XmlNode node) throws ParseException {
        if (type == 5) {
            return node instanceof XmlTextNode;
        } else if (type == 7) {
            return true;
        } else if (type == 4) {
            throw new ParseException(
                    "Node type \"comment\" not supported.", 0);
        } else if (type == 6) {
            throw new ParseException(
                    "Node type \"processing-instruction\" not supported.", 0);
        } else {
            throw new ParseException(
                    "Illegal node type: " + type, 0);
        }
    }

    // principal types: 1 attribute, 2 namespace, 3 element
    public static boolean matchesPrincipal(XmlNode node,
                                           int principalType) throws ParseException {
        // Static check on principal types: 1 matches XmlAttribute and 3 matches XmlElement2, while
        // 2 and any other value throw ParseException.
        if (principalType == 1) {
            return node instanceof XmlAttribute;
        } else if (principalType == 2) {
            throw new ParseException("Principal node type name-space not supported.", 0);
        } else if (principalType == 3) {
            return node instanceof XmlElement2;
        } else {
            throw new ParseException("Illegal principal node type: " + principalType, 0);
        }
    }

    public int size() {
        return 1;
    }

}
