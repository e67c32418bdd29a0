/*
 * Location step that carries only an integer axis code and no axis name; its size is 0 for codes 4
 * and 6 and 1 for any other code.
 */
package seltato;

/**
 * Parsed expression.
 */
public class AxisTest extends LocationStep {

    private int type;

    public AxisTest(int type) {
        super((AxisName) null);
        this.type = type;
    }

    @Override
    public int size() {
        if (this.type == 4 ||
                this.type == 6) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getAxisCode() {
        return this.type;
    }


}
