/*
 * Byte-array constants compared against the start of image data to tell formats apart. Fields in
 * an interface are implicitly public, static and final, even those written without modifiers.
 */
package seltato;

/**
 * Signatures (byte arrays) that identify image data.
 */

public interface ImageSignatures {

	public static final byte[] MARK_00FF = new byte[] { 0x00, (byte) 0xFF };
	public static final byte[] MARK_FF00 = new byte[] { (byte) 0xFF, 0x00 };

	/**
	 * Signatures for different picture formats. They identify the binary picture data.
	 */
	byte[] SIG_TIFF_LE = new byte[] { 0x49, 0x49, 0x2A, 0x00 };
	byte[] SIG_TIFF_BE = new byte[] { 0x4D, 0x4D, 0x00, 0x2A };
	byte[] SIG_JPEG = new byte[] { (byte) 0xFF, (byte) 0xD8 };
	byte[] SIG_JPEG_JFIF = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0 };
	byte[] SIG_JPEG_ADOBE = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xEE };
	/**
	 * The char literals narrow to bytes, so this array holds the codes of the four letters.
	 */
	byte[] STR_JFIF = { 'J', 'F', 'I', 'F' };
	byte[] STR_EXIF = { 'E', 'x', 'i', 'f' };

	byte[] SIG_JBIG2 = new byte[] { (byte) 0x97, 0x4A, 0x42, 0x32, 0x0D, 0x0A, 0x1A, 0x0A };
	byte[] SIG_PNG = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47 };
	byte[] SIG_GIF89A = new byte[] { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61 };
	byte[] SIG_GIF87A = new byte[] { 0x47, 0x49, 0x46, 0x38, 0x37, 0x61 };
	byte[] SIG_BMP = new byte[] { 0x42, 0x4D };
	byte[] SIG_PSD = new byte[] { 0x38, 0x42, 0x50, 0x53 };
}
