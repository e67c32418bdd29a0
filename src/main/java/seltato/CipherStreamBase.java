/*
 * Runs a stream cipher for one side of a TLS connection by writing data into the encode and decode
 * streams, whose output collects in buffers inherited from CipherSuite. process sets up both
 * directions from the stored IVs and picks the client or server variant of each abstract setup
 * method by side. encryptUpdate and decryptUpdate either reset the cipher with a new IV or empty
 * the buffer. They then push the data through the stream and return what the buffer holds. Block
 * size is zero and no padding is used.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CipherStreamBase extends CipherSuite {
	protected OutputStream encodeStream; // encode stream

	protected OutputStream decodeStream; // decode stream

	@Override
	protected void process() throws TlsException {
		try {
			if (this.isClientSide()) {
				/*
				 * client side
				 */
				writeEncrypted(this.clientIv);
				// The client encrypts with the client IV and decrypts with the server IV; the
				// server branch mirrors this.
				writeDecrypted(this.serverIv);
			} else {
				/*
				 * server side
				 */
				writeEncryptedIv(this.serverIv);
				writeDecryptedIv(this.clientIv);
			}
		} catch (Exception exe) {
			// Any failure, checked or runtime, becomes a TlsException that carries only the
			// cause's text.
			throw new TlsException(exe.toString());
		}
	}

	protected abstract void writeEncrypted(byte[] b) throws TlsException;

	protected abstract void writeDecrypted(byte[] b) throws TlsException;

	protected abstract void writeEncryptedIv(byte[] b) throws TlsException;

	protected abstract void writeDecryptedIv(byte[] b) throws TlsException;

	public byte[] encryptUpdate(byte[] ip, byte[] iv) throws TlsException {
		try {
			if (this.isClientSide()) {
				/*
				 * client side
				 */
				if (null != iv) {
					// reinit with IV
					writeEncrypted(iv);
				} else {
					// With no new IV, the buffer is emptied so the result holds only this call's
					// output.
					encryptBuffer.reset();
				}
				// encode output to local buffer
				encodeStream.write(ip);
				return encryptBuffer.toByteArray();
			} else {
				/*
				 * server side
				 */
				if (null != iv) {
					// reinit with IV
					writeEncryptedIv(iv);
				} else {
					encryptIvBuffer.reset();
				}
				// encode output to local buffer
				encodeStream.write(ip);
				return encryptIvBuffer.toByteArray();
			}
		} catch (IOException ioe) {
			throw new TlsException(ioe.toString());
		}
	}

	public byte[] decryptUpdate(byte[] dp, byte[] iv) throws TlsException {
		try {
			if (this.isClientSide()) {
				/*
				 * client side
				 */
				if (null != iv) {
					// reinit with IV
					writeDecrypted(iv);
				} else {
					decryptBuffer.reset();
				}
				// decode output to local buffer
				decodeStream.write(dp);
				// Flushing moves any decoded bytes the stream still holds into the buffer before
				// it is read.
				decodeStream.flush();
				return decryptBuffer.toByteArray();
			} else {
				/*
				 * server side
				 */
				if (null != iv) {
					// reinit with IV
					writeDecryptedIv(iv);
				} else {
					decryptIvBuffer.reset();
				}
				// decode output to local buffer
				decodeStream.write(dp);
				decodeStream.flush();
				return decryptIvBuffer.toByteArray();
			}
		} catch (IOException ioe) {
			throw new TlsException(ioe.toString());
		}
	}

	public abstract byte[] computeClientMac(byte[] in);

	public abstract byte[] computeServerMac(byte[] in);

	@Override
	public int getBlockSize() {
		return 0;
	}

	@Override
	public boolean isPadded() {
		return false;
	}

}
