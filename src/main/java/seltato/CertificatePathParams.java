package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The source of a signed document that is not held in the signature: the document is read from
 * its stream once, and the digest computed over it is kept for the next check.
 */
public class CertificatePathParams {

  /** The stream of the document, until it is read. */
  private InputStream documentStream;

  /** The document bytes, once read. */
  private byte[] content;

  /** The digest computed over the document, or null. */
  private byte[] cachedDigest;

  /**
   * Creates the document source.
   * 
   * @param documentStream
   *          the stream from which the document is read.
   */
  public CertificatePathParams(final InputStream documentStream) {
    this.documentStream = documentStream;
  }

  /**
   * Returns the stream of the document.
   * 
   * @return the stream, or null once the document is read.
   */
  public InputStream getInputStream() {
    return documentStream;
  }

  /**
   * Returns the document bytes, read from the stream on the first call.
   * 
   * @return the document.
   * @throws IOException
   *           if the stream cannot be read.
   */
  public byte[] getEncodedContent() throws IOException {
    if (null == content) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamUtil.copy(documentStream, out);
      documentStream.close();
      documentStream = null;
      content = out.toByteArray();
    }
    return content;
  }

  /**
   * Returns the digest computed over the document.
   * 
   * @return the digest or null if none was computed yet.
   */
  public byte[] getCachedDigest() {
    return cachedDigest;
  }

  /**
   * Keeps the digest computed over the document.
   * 
   * @param digest
   *          the digest.
   */
  public void setCachedDigest(final byte[] digest) {
    cachedDigest = digest;
  }
}
