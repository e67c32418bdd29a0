/*
 * Evaluates an XPath function call by matching the function name against a fixed list of
 * functions, checking the argument count, then computing the result from the arguments and the
 * evaluation context. Each argument is an OrExpr tree evaluated against the same context as the
 * call. Name functions read the context node when called without an argument, or else the first
 * node of the argument's node set. A wrong argument count, a wrong argument type or an unknown
 * name raises a ParseException.
 */
package seltato;

import java.text.ParseException;
import java.util.StringTokenizer;

public class FunctionCall extends ExpressionList {

//	FunctionCall ::= FunctionName '(' ( Argument ( ',' Argument )* )? ')'

    private FunctionName name;
    
    /**
     * One parsed expression per argument, in call order; it must not be null, because the
     * constructor and size read its length, and an empty array means a call without arguments.
     */
    private OrExpr[] arguments;
    
	/**
	 * The name is added as a child first, then the arguments in order, following the source text.
	 */
	public FunctionCall(FunctionName name, OrExpr[] arguments) {
	    this.name = name;
	    this.arguments = arguments;
	    addChild(name);
	    for (int i = 0; i < arguments.length; i++) {
            addChild(arguments[i]);
        }
    }

	/**
	 * Counts 3 for the name and both parentheses, plus each argument's size, plus one for each
	 * comma between arguments: two arguments of size 1 give 3 + 1 + 1 + 1 = 6, and no arguments
	 * give 3.
	 */
	public int size() {
	    int size = 3;
	    for (int i = 0; i < arguments.length; i++) {
            size += arguments[i].size();
            if (i > 0) {
                size++;
            }
        }
	    return size;
    }
	
	/**
	 * Names are compared one after another with equals, so matching is case-sensitive, and each
	 * arity check comes before its arguments are evaluated, so a wrong count fails before any
	 * argument runs.
	 */
	public XPathValue evaluate(EvaluationContext evalContext) throws ParseException {
	    String name2 = name.getName();
	    int argCnt = arguments.length;
	    // last() and position() read the size and position of the context, which FilterExpr sets
	    // for each node while applying a predicate.
	    if (name2.equals("last")) {
	        if (argCnt != 0) {
	            throw new ParseException("The last() function takes 0 arguments, not "+argCnt,0);
	        }
	        return getLast(evalContext);
	    } 
	    if (name2.equals("position")) {
	        if (argCnt != 0) {
	            throw new ParseException("The position() function takes 0 arguments, not "+argCnt,0);
	        }
	        return getPosition(evalContext);
	    }
	    // count() accepts only a node set argument; a number or string is rejected rather than
	    // converted.
	    if (name2.equals("count")) { // node set
	        if (argCnt != 1) {
	            throw new ParseException("The count() function takes 1 argument, not "+argCnt,0);
	        }
		    XPathValue xobj = arguments[0].evaluate(evalContext);
		    if (!(xobj instanceof NodeSet)) {
	            throw new ParseException("Cannot convert first argument of the count() function from "+xobj.getClass().getName()+" to a node set.",0);		        
		    }
		    return count((NodeSet)xobj);
	    }
	    if (name2.equals("local-name")) { // node set
	        if (argCnt > 1) {
	            throw new ParseException("The local-name() function takes 0 or 1 argument, not "+argCnt,0);
	        }
	        if (argCnt > 0) {
	            XPathValue xobj = arguments[0].evaluate(evalContext);
	            if (!(xobj instanceof NodeSet)) {
	                throw new ParseException("Cannot convert first argument of the local-name() function from "+xobj.getClass().getName()+" to a node set.",0);           
	            }
	            return localName(evalContext, (NodeSet)xobj);
	        } 
	        // A null node set tells the helper to fall back to the context node; local-name,
	        // namespace-uri and name all use this convention.
	        return localName(evalContext,(NodeSet)null);
	    }
	    if (name2.equals("namespace-uri")) {
            if (argCnt > 1) {
                throw new ParseException("The namespace-uri function() takes 0 or 1 argument, not "+argCnt,0);
            }
            if (argCnt > 0) {
                XPathValue xobj = arguments[0].evaluate(evalContext);
                if (!(xobj instanceof NodeSet)) {
                    throw new ParseException("Cannot convert first argument of the namespace-uri() function from "+xobj.getClass().getName()+" to a node set.",0);           
                }
                return namespaceUri(evalContext, (NodeSet)xobj);
            } 
            return namespaceUri(evalContext,(NodeSet)null);

	    }
	    if (name2.equals("name")) {
            if (argCnt > 1) {
                throw new ParseException("The name() function takes 0 or 1 argument, not "+argCnt,0);
            }
            if (argCnt > 0) {
                XPathValue xobj = arguments[0].evaluate(evalContext);
                if (!(xobj instanceof NodeSet)) {
                    throw new ParseException("Cannot convert first argument of the name() function from "+xobj.getClass().getName()+" to a node set.",0);           
                }
                return name(evalContext, (NodeSet)xobj);
            } 
            return name(evalContext,(NodeSet)null);            
	    }
	    if (name2.equals("string")) {
            if (argCnt > 1) {
                throw new ParseException("The string() function takes 0 or 1 argument, not "+argCnt,0);
            }
            if (argCnt > 0) {
                return arguments[0].evaluate(evalContext).stringValue();
            } else {
                // With no argument, the context node is wrapped in a one-node set so that its
                // string-value comes from NodeSet.stringValue.
                NodeSet nodeSet = new NodeSet();
                nodeSet.addIfAbsent(evalContext.getContextNode());
                return nodeSet.stringValue();
            }
	    }
		if (name2.equals("boolean")) {
		    if (argCnt != 1) {
		        throw new ParseException("The boolean() function takes 1 argument, not "+argCnt,0);
		    }
			// Conversion is left to the argument value's own booleanValue, so a node set gives
			// true when it is not empty.
			return arguments[0].evaluate(evalContext).booleanValue();
		}
		if (name2.equals("not")) { // boolean
		    if (argCnt != 1) {
		        throw new ParseException("The not() function takes 1 argument, not "+argCnt,0);
		    }
	        XPathValue expr = arguments[0].evaluate(evalContext);
	        BooleanValue result = expr.booleanValue();
		    return new BooleanValue(!result.isTrue());
		}
		if (name2.equals("true")) { // boolean
            if (argCnt != 0) {
                throw new ParseException("The true() function takes 0 arguments, not "+argCnt,0);
            }
		    return new BooleanValue(true);
		}
		if (name2.equals("false")) { // boolean
            if (argCnt != 0) {
                throw new ParseException("The false() function takes 0 arguments, not "+argCnt,0);
            }
            return new BooleanValue(false);
		}
	    if (name2.equals("number")) {
	        if (argCnt > 1) {
	            throw new ParseException("The number() function takes 0 or 1 argument, not "+argCnt,0);
	        }
	        if (argCnt > 0) {
	            return arguments[0].evaluate(evalContext).numberValue();
	        } else {
	            // As with string(), the context node is wrapped in a set and the number is taken
	            // from that set's numberValue.
	            NodeSet nodeSet = new NodeSet();
	            nodeSet.addIfAbsent(evalContext.getContextNode());
	            return nodeSet.numberValue();
	        }
	    }
	    // here() takes no arguments and returns the element stored in the context, not the context
	    // node.
	    if (name2.equals("here")) {
	        if (argCnt != 0) {
	            throw new ParseException("The here() function takes 0 arguments, not "+argCnt,0);
	        }
	        
	        return here(evalContext);
	    }
	    // Both arities share one helper, which reads the third argument only when it is present.
	    if (name2.equals("substring")) { // string
	        if (argCnt != 2 && argCnt != 3) {
	            throw new ParseException("The substring() function takes 2 or 3 arguments, not "+argCnt,0);
	        }
	        return substring(evalContext);

	    }
	    // Both arguments are evaluated, first the left and then the right, and are compared as
	    // strings.
	    if (name2.equals("starts-with")) { // string
	        if (argCnt != 2) {
	            throw new ParseException("The starts-with() function takes 2 arguments, not "+argCnt,0);
	        }
	        XPathValue t = arguments[0].evaluate(evalContext);
	        XPathValue s = arguments[1].evaluate(evalContext);
            return startsWith(t,s);
	    }
        if (name2.equals("contains")) { // string
            if (argCnt != 2) {
                throw new ParseException("The contains() function takes 2 arguments, not "+argCnt,0);
            }
            XPathValue t = arguments[0].evaluate(evalContext);
            XPathValue s = arguments[1].evaluate(evalContext);
            return contains(t,s);
        }
	    if (name2.equals("string-length")) { // string
	        if (argCnt != 1) {
	            throw new ParseException("The string-length() function takes 1 arguments, not "+argCnt,0);
	        }
	        XPathValue s = arguments[0].evaluate(evalContext);
	        // Length is counted in Java chars, so a character outside the Basic Multilingual Plane
	        // counts as 2.
	        return new NumberValue(s.stringValue().length());
	    }
	    if (name2.equals("normalize-space")) { // string
	        XPathValue xobj;
	        // Here the arity is checked inside the branches, after the zero-argument case has
	        // built its node set from the context node.
	        if (argCnt == 0) {
	            NodeSet nodeSet = new NodeSet();
	            nodeSet.addIfAbsent(evalContext.getContextNode());
	            xobj = nodeSet;
	        } else if (argCnt == 1) {
	            xobj = arguments[0].evaluate(evalContext);
	        } else {
	            throw new ParseException("The normalize-space() function takes 0 or 1 argument, not "+argCnt,0);
	        }
	        return normalizeSpace(xobj);
	    }
	    if (name2.equals("id")) { // node set
           throw new ParseException("id function not implemented",0);       
	    }
	    if (name2.equals("concat")) { // string
           throw new ParseException("concat function not implemented",0);       
	    }
        if (name2.equals("substring-before")) { // string
           throw new ParseException("substring-before function not implemented",0);       
        }
        if (name2.equals("substring-after")) { // string
           throw new ParseException("substring-after function not implemented",0);       
        }
        if (name2.equals("translate")) { // string
           throw new ParseException("translate function not implemented",0);       
        }
        if (name2.equals("lang")) { // boolean
           throw new ParseException("lang function not implemented",0);       
        }
        if (name2.equals("sum")) { // number
           throw new ParseException("sum function not implemented",0);       
        }
        if (name2.equals("floor")) { // number
           throw new ParseException("floor function not implemented",0);       
        }
        if (name2.equals("ceiling")) { // number
           throw new ParseException("ceiling function not implemented",0);       
        }
        if (name2.equals("round")) { // number
           throw new ParseException("round function not implemented",0);       
        }
	    // Any name not matched above ends here, including a name that differs only in case.
	    throw new ParseException("Unresolved function "+name2, 0);
	}
    
	/**
	 * Returns the context size, which FilterExpr sets to the number of nodes the predicate is
	 * applied to.
	 */
	private final NumberValue getLast(EvaluationContext evalContext) {
	    return new NumberValue(evalContext.getSize());
	}

	private final NumberValue getPosition(EvaluationContext evalContext) {
	    return new NumberValue(evalContext.getPosition());
	}

	/**
	 * Null arguments or null strings give false instead of an exception; an empty search string is
	 * found in any string, since indexOf returns 0 for it.
	 */
	private final BooleanValue contains(XPathValue t, XPathValue s) { 
        if (t == null || s == null) {
            return new BooleanValue(false);
        }
        String str1 = t.stringValue().toString();
        String str2 = s.stringValue().toString();
        if (str1 == null || str2 == null) {
            return new BooleanValue(false);            
        }
        return new BooleanValue(str1.indexOf(str2) > -1);
    }
	
    /**
     * Handles nulls the same way as contains; an empty prefix gives true because String.startsWith
     * accepts it.
     */
    private final BooleanValue startsWith(XPathValue t, XPathValue s) { 
        if (t == null || s == null) {
            return new BooleanValue(false);
        }
        String str1 = t.stringValue().toString();
        String str2 = s.stringValue().toString();
        if (str1 == null || str2 == null) {
            return new BooleanValue(false);            
        }
        return new BooleanValue(str1.startsWith(str2));
    }
    
    /**
     * Rounds start and length half up with floor(x + 0.5), then keeps the 1-based positions i with
     * start <= i < start + length; for "12345", 1.5 and 2.6 the start is 2 and the end 2 + 3 = 5,
     * giving "234".
     */
    private final StringValue substring(EvaluationContext evalContext) throws ParseException { 
        // the characters at the positions from round(start) to before round(start) + round(length), counted from 1
        String str = arguments[0].evaluate(evalContext).stringValue().toString();
        double start = Math.floor(arguments[1].evaluate(evalContext).numberValue().doubleValue() + 0.5);
        // Without a length the end is positive infinity, so every character from start on is kept;
        // a NaN start or length makes each comparison false and yields an empty string.
        double end = arguments.length < 3 ? Double.POSITIVE_INFINITY
                : start + Math.floor(arguments[2].evaluate(evalContext).numberValue().doubleValue() + 0.5);
        StringBuilder sb = new StringBuilder();
        // Testing each position against the bounds handles a start below 1 or an end past the
        // string with no index checks: start 0 with length 2 keeps only position 1.
        for (int i = 1; i <= str.length(); i++) {
            if (i >= start && i < end) {
                sb.append(str.charAt(i - 1));
            }
        }
        return new StringValue(sb.toString());
    }
    
    /**
     * Passes the text through TextUtil.unescapeXml, splits it on space, tab, CR and LF, joins the
     * tokens with single spaces, then escapes &, <, > and CR; "  a\t b\n" becomes "a b", because
     * StringTokenizer returns no empty tokens.
     */
    private final StringValue normalizeSpace(XPathValue xobj) throws ParseException { 
        if (null == xobj) {
            throw new ParseException("normalized-space() was called without parameter",0);
        }
        String str = xobj.stringValue().toString();
        str = TextUtil.unescapeXml(str);
        StringBuilder sb = new StringBuilder();
        StringTokenizer strTok = new StringTokenizer(str, " \t\r\n");
        while (strTok.hasMoreTokens()) {
            sb.append(strTok.nextToken());
            if (strTok.hasMoreTokens()) {
                sb.append(' ');
            }
        }
        int len = sb.length();
        int prevCh = 32;
        StringBuilder escaped = new StringBuilder(len);
        for (int j = 0; j < len; j++) {
            char ch = sb.charAt(j);
            if (ch == '&') {
                escaped.append("&amp;");
            } else if (ch == '<') {
                escaped.append("&lt;");
            } else if (ch == '>') {
                escaped.append("&gt;");
            } else if (ch == '\r') {
                escaped.append("&#xD;");
            } else {
                escaped.append(ch);
            }
        } 
        return new StringValue(escaped.toString());
    }
    
    private final NumberValue count(NodeSet val) { 
        return new NumberValue(val.size());
    }
    
    /**
     * Uses the context node when nodeSet is null, or else the set's first node; an empty set, or a
     * node that is not a NameProvider, yields an empty string.
     */
    private final StringValue localName(EvaluationContext evalContext,NodeSet nodeSet) { 
        XmlNode xnode = null;
        if (null == nodeSet) {
            xnode = evalContext.getContextNode();
        } else if (!nodeSet.isEmpty()) {
            xnode = nodeSet.getNode(0);
        }
        if (xnode != null && xnode instanceof NameProvider) {
            return new StringValue(((NameProvider)xnode).getLocalName());
        }
        return new StringValue("");
    }
    
    /**
     * The prefix is resolved through the node's own lookupNamespaceUri, not through the namespaces
     * of the evaluation context.
     */
    private final StringValue namespaceUri(EvaluationContext evalContext,NodeSet nodeSet) { 
        XmlNode xnode = null;
        if (null == nodeSet) {
            xnode = evalContext.getContextNode();
        } else if (!nodeSet.isEmpty()) {
            xnode = nodeSet.getNode(0);
        }
        if (xnode != null && xnode instanceof NameProvider) {
            String prefix = ((NameProvider)xnode).getPrefix();
            return new StringValue(((NameProvider)xnode).lookupNamespaceUri(prefix));
        }
        return new StringValue("");
    }

    /**
     * Builds the qualified name: prefix p and local name item give "p:item", and with no prefix
     * only the local name is returned.
     */
    private final StringValue name(EvaluationContext evalContext,NodeSet nodeSet) { 
        XmlNode xnode = null;
        if (null == nodeSet) {
            xnode = evalContext.getContextNode();
        } else if (!nodeSet.isEmpty()) {
            xnode = nodeSet.getNode(0);
        }
        if (xnode != null && xnode instanceof NameProvider) {
            String prefix = ((NameProvider)xnode).getPrefix();
            String ln = ((NameProvider)xnode).getLocalName();
            if (null != prefix) {
                ln = prefix + ":" + ln;
            }
            return new StringValue(ln);
        }
        return new StringValue("");
    }
    
    /**
     * FilterExpr passes the context element unchanged into each per-node context, so here() gives
     * the same node inside predicates; a missing element raises a ParseException.
     */
    private final NodeSet here(EvaluationContext evalContext) throws ParseException { 
    	XmlNode node = evalContext.getElement();
    	if (null == node) {
    		throw new ParseException("No node for here() function was set.", 0);
    	}
    	NodeSet nodeSet = new NodeSet();
    	nodeSet.addIfAbsent(node);
    	return nodeSet;
    }
    
}
