package seltato;

import java.text.ParseException;

public class RootHashTree {

    private Asn1Sequence rootHash = new Asn1Sequence(true);
    private Integer childInsertPosition;

    public Asn1Sequence getRootHash() {
        return rootHash;
    }

    public void setChildInsertPosition(int n) throws ParseException {
        if (null != childInsertPosition)
            throw new ParseException("The child tree insert position is only relevant for "
                                     + "the root hash. Therefore it can only be called once.", 0);
        this.childInsertPosition = new Integer(n);
    }

    public Integer getChildInsertPosition() {
        return this.childInsertPosition;
    }

}
