/*
 * Parses an XPath axis name into an integer code and keeps the name's length, which getLength
 * reports.
 */
package seltato;

import java.text.ParseException;

public class AxisName extends ExpressionList {

    private int axis;

    private int nameLength;

    public int getAxis() {
        return axis;
    }
    
    /**
     * Each of the thirteen names maps to a code from 1 to 13 in alphabetical order; matching is
     * exact and case-sensitive, so "Child" throws.
     */
    public AxisName(String name) throws ParseException {
    	// A null name throws NullPointerException here, before any matching.
    	nameLength = name.length();
    	if (name.equals("ancestor")) {
    		axis = 1;
    	} else if (name.equals("ancestor-or-self")) {
    		axis = 2;    		
    	} else if (name.equals("attribute")) {
    		axis = 3;
    	} else if (name.equals("child")) {
    		axis = 4;
    	} else if (name.equals("descendant")) {
    		axis = 5;
    	} else if (name.equals("descendant-or-self")) {
    		axis = 6;
    	} else if (name.equals("following")) {
    		axis = 7;
    	} else if (name.equals("following-sibling")) {
    		axis = 8;
    	} else if (name.equals("namespace")) {
    		axis = 9;
    	} else if (name.equals("parent")) {
    		axis = 10;
    	} else if (name.equals("preceding")) {
    		axis = 11;
    	} else if (name.equals("preceding-sibling")) {
    		axis = 12;
    	} else if (name.equals("self")) {
    		axis = 13;
    	} else {
    		// The error offset is always 0 rather than the name's position.
    		throw new ParseException("Unknown axis name "+name, 0);
    	}
    }
    
    @Override
    public int getLength() {
        return nameLength;
    }

}
