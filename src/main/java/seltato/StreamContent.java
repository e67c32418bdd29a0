/*
 * Certificate entry whose content is an input stream rather than a byte array: the superclass gets
 * null bytes plus the boxed length, name, modification string and chain, and this class keeps the
 * stream and contentLength.
 */
package seltato;

import com.amazonaws.services.s3.model.S3Object;

import java.io.InputStream;

public class StreamContent extends CertificateEntry {

    private final InputStream stream;
    private final long length;
    private final S3Object s3Object;

    public StreamContent(InputStream content, long contentLength, Long length, String normalizedName, String lastModifiedStr, X509CertImpl[] certificateChain) {
        super((byte[]) null, length, normalizedName, lastModifiedStr, certificateChain);
        this.stream = content;
        this.length = contentLength;
        this.s3Object = null;
    }

}
