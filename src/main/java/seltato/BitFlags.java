package seltato;

public abstract class BitFlags {

	private CertificateRequestBuilder owner;
	private byte[] data;

	protected BitFlags(CertificateRequestBuilder builder, byte[] d) {
		owner = builder;
		data = d;
	}

	/**
	 * sets a bit in the data. Bit 0 denotes the least significant bit of the
	 * last byte in the array, bit 1 the second least significant bit of the
	 * last array byte,...
	 */
	protected void setBit(int bitIndex, boolean value) {
		final int byteIndex = data.length - 1 - (bitIndex / 8);
		final int bitPos = bitIndex % 8;
		if (value) {
			data[byteIndex] |= 1 << bitPos;
		} else {
			data[byteIndex] &= 0xff ^ (1 << bitPos);
		}
	}

	public byte[] getData() {
		return data;
	}
}
