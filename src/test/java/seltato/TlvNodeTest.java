/*
 * Checks TLV decoding with a two-byte tag, a long-form length and two trailing bytes. The value
 * and trailer are split off, and re-encoding gives the input minus the trailer. A declared length
 * longer than the data is refused.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TlvNodeTest {

	@Test
	void decodesTwoByteTagWithLongLengthAndReEncodes() {
		byte[] value = new byte[200];
		Arrays.fill(value, (byte) 0x41);
		// Two tag bytes, the 0x81 marker and one length byte make a 4-byte header, so the array is
		// 4 + 200 + 2 = 206 bytes.
		byte[] tlv = new byte[3 + 1 + value.length + 2];
		tlv[0] = 0x5F; tlv[1] = 0x20; tlv[2] = (byte) 0x81; tlv[3] = (byte) 200;
		System.arraycopy(value, 0, tlv, 4, value.length);
		tlv[tlv.length - 2] = 0x01; tlv[tlv.length - 1] = 0x02;

		TlvNode node = new TlvNode(tlv);
		assertEquals(0x5F20, node.getTag());
		assertArrayEquals(value, node.getValue());
		assertArrayEquals(new byte[] { 1, 2 }, node.getTrailer());
		assertArrayEquals(Arrays.copyOf(tlv, tlv.length - 2), node.encode());
	}

	@Test
	void refusesLengthBeyondData() {
		// Tag 0x04 declares five value bytes, but only one follows.
		assertThrows(IllegalArgumentException.class, () -> new TlvNode(new byte[] { 0x04, 0x05, 0x01 }));
	}
}
