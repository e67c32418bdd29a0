/*
 * Filters a node list by either a name test or a node-type test, returning the matching nodes in
 * input order without duplicates.
 */
package seltato;

import java.text.ParseException;
import java.util.Iterator;

public class Predicate extends ExpressionList {

	private NodeTest nameTest;
	
	private NodeTypeTest typeTest;
	
	private Literal literal;
	
	public Predicate(NodeTest nameTest) {
		this.nameTest = nameTest;
	}
	
	public Predicate(NodeTypeTest typeTest, Literal literal) {
	    this.typeTest = typeTest;
	    this.literal = literal;
	}

	public int getCost() { 
	    if (null != nameTest) {
	        return nameTest.size();
	    }
	    // With a type test, adds 3 when a literal is present and 2 otherwise.
	    return typeTest.size()+(null==literal ? 2 : 3);
    }
	
    public NodeSet filter(EvaluationContext evalContext, int axisCode, NodeSet nodeList) throws ParseException {
        NodeSet result = new NodeSet();
        Iterator<XmlNode> it = nodeList.iterator();
        while (it.hasNext()) {
            XmlNode xnode = it.next();
            if (null != typeTest) {
                if (typeTest.matches(xnode)) {
                    result.addIfAbsent(xnode);
                }
            } else {    
                // A name test applies only to nodes of the axis's principal node type, and each
                // node passing that check is cast to NameProvider, so it must implement it.
                if (NodeTypeTest.matchesPrincipal(xnode, axisCode)) {
                    if (nameTest.matches(evalContext, (NameProvider)xnode)) {
                    	result.addIfAbsent(xnode);
                    }
                }
            }
        }
        return result;
    }
    
}
