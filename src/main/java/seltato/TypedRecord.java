/*
 * Pairs a record content-type byte with its payload bytes, both exposed through plain getters.
 */
package seltato;

class TypedRecord {
    byte contentType;
    byte[] payload;

    public TypedRecord(byte nContentType, byte[] vData) {
        this.contentType = nContentType;
        this.payload = vData;
    }

    public byte getContentType() {
        return this.contentType;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
