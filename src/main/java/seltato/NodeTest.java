/*
 * Tests whether a named node matches an XPath name test in one of three forms: a bare wildcard
 * that matches any node, a prefix wildcard that checks only the namespace, or a qualified name
 * that checks the namespace and then the local name.
 */
package seltato;

import java.text.ParseException;

public class NodeTest extends ExpressionList {

	private QNameExpr2 prefixName;

	private QNameExpr typeTest;
	
	public NodeTest() {
		addChild(new Token("*"));
	}

	public NodeTest(QNameExpr2 prefixName) {
		this.prefixName = prefixName;
		addChild(prefixName);
		addChild(new Token(":"));
		addChild(new Token("*"));
	}
	
	public NodeTest(QNameExpr typeTest) {
		this.typeTest = typeTest;
		addChild(typeTest);
	}
	
	public int size() {
		// Counts three tokens for prefix:* and one for * or a name.
		return null != prefixName ? 3 : 1;
	}
	
	public boolean matches(EvaluationContext ctx, NameProvider node) throws ParseException {
		XmlNode ctxNode = ctx.getContextNode();
		if (null != typeTest) {
			if (!matchesNamespace(node,typeTest.getPrefix(),ctx)) {
				return false;
			}
			return typeTest.getLocalName().equals(node.getLocalName());
		}
		if (null != prefixName) {
			return matchesNamespace(node, prefixName.getName(),ctx);
		}
		return true;
	}
	
	/**
	 * The test and the node must both have a prefix or both lack one; when both do, URIs are
	 * compared rather than prefixes, so test a:item matches node b:item if a and b resolve to the
	 * same URI. A prefix that cannot be resolved on either side raises a ParseException rather
	 * than giving a mismatch.
	 */
	private final boolean matchesNamespace(NameProvider node, String ctxPrefix, EvaluationContext ctx) throws ParseException {
        String nodePrefix = node.getPrefix();
        if ((null==ctxPrefix) != (null==nodePrefix)) {
        	return false;
        }
        if (ctxPrefix != null) {
        	String ctxNamespace = ctx.resolveNamespace(ctxPrefix);
        	if (null == ctxNamespace) {
        		throw new ParseException("No name space URI defined in context of node test for prefix '"+ctxPrefix+"' of node '"+node.getLocalName()+"'", 0);
        	}
            String nodeNamespaceUri = node.lookupNamespaceUri(nodePrefix);
            if (null == nodeNamespaceUri) {
                throw new ParseException("No name space URI defined in node test for "+nodePrefix+" of node '"+node.getLocalName()+"'", 0);
            }
            if (!ctxNamespace.equals(nodeNamespaceUri)) {
                return false;
            }
        }
        return true;
	}
}
