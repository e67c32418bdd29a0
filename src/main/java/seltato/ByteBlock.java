/*
 * Pairs a byte array with a boolean flag, exposing both through plain getters.
 */
package seltato;

class ByteBlock {
    byte[] data;
    boolean flag;

    ByteBlock(byte[] data, boolean flag) {
        // The caller's array is kept as is, and getData returns that same reference.
        this.data = data;
        this.flag = flag;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isFlagSet() {
        return flag;
    }
}
