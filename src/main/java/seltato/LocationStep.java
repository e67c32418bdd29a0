/*
 * Represents one axis step: it reads the axis code from its AxisName and asks the context node for
 * the nodes on that axis.
 */
package seltato;

public class LocationStep extends ExpressionList {

	private AxisName axisName;
	
	public LocationStep(AxisName axisName) {
		this.axisName = axisName;
	}
	
	public int size() {
	    return 2;
	}

	public int getAxisCode() {
		return axisName.getAxis();
	}
	
	public int getNodeTypeCode() {
		switch(getAxisCode()) {
		case 3: // attribute axis
			return 1;
		case 9: // namespace axis
			return 2;
		default:
			return 3;
		}
	}
	
	public NodeSet evaluate(EvaluationContext evalContext) {
	    // The result is whatever the context node returns for the axis code; the step itself
	    // applies no node test.
	    return evalContext.getContextNode().getAxis(getAxisCode());
	}

	// false for the ancestor, ancestor-or-self, preceding and preceding-sibling axes
	public boolean isForwardAxis() {
	    int axisCode = getAxisCode();
	    return !(axisCode == 1||axisCode == 2||
	            axisCode == 11||axisCode == 12);
	}

}
