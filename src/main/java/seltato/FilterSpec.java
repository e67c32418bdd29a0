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

    /**
     * Creates a filter specification.
     *
     * @param operationIndex the filter type: 0 intersect, 1 subtract, 2 union
     * @param label the XPath selecting the nodes of the filter
     * @param transforms the namespace prefixes and URIs the XPath uses, or null
     */
    public FilterSpec(int operationIndex, String label, StringPair[] transforms) {
        this.operationIndex = operationIndex;
        this.label = label;
        this.transforms = transforms;
    }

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
