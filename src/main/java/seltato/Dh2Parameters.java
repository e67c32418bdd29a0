/*
 * An encoded string value whose getLength always reports a fixed length of 2.
 */
package seltato;

public class Dh2Parameters extends EncodedStringBase {

	public Dh2Parameters(String s) {
		super(s);
	}

	@Override
	public int getLength() {
		return 2;
	}
}
