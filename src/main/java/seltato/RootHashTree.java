/*
 * Holds a root hash sequence, which starts empty, and a child insert position that can be set only
 * once.
 */
package seltato;

import java.text.ParseException;

public class RootHashTree {

    private AsnSequence rootHash = new AsnSequence(true);
    private Integer childInsertPosition;

    public AsnSequence getRootHash() {
        return rootHash;
    }

    public void setChildInsertPosition(int n) throws ParseException {
        // Null means the position is unset; any earlier value, even zero, makes a second call
        // throw.
        if (null != childInsertPosition)
            throw new ParseException("The child tree insert position is only relevant for "
                                     + "the root hash. Therefore it can only be called once.", 0);
        this.childInsertPosition = new Integer(n);
    }

    public Integer getChildInsertPosition() {
        return this.childInsertPosition;
    }

}
