package seltato;

import java.io.Serializable;

/**
 * Filter specification of a Transform, i.e. the type of the filter
 * (intersect, subtract, union), a label and the transforms.
 */

public class FilterSpec implements Serializable {

    private static final long serialVersionUID = 100016L;

    private static final String[] OPERATION_NAMES = new String[]{"intersect", "subtract", "union"};

    private int operationIndex;
    private String label;
    private StringPair[] transforms;

    public String getOperation() {
        return OPERATION_NAMES[operationIndex];
    }

    public String getLabel() {
        return label;
    }

    public StringPair[] getTransforms() {
        return transforms;
    }

    @Override
    public String toString() {
        return getOperation() + " : " + getLabel();
    }

}
