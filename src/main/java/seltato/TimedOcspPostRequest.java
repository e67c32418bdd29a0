/*
 * Posts an encoded OCSP request with content type application/ocsp-request through HttpConnection,
 * reusing TLS sessions from the supplied cache and applying the given connect and HTTP timeouts,
 * with no certificate validator.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;

public class TimedOcspPostRequest extends HttpConnection
{

    public TimedOcspPostRequest(
        final String url,
        final TlsSessionCache sxSessionCache,
        int originNumber,
        int connectTimeout,
        int httpTimeout,
        final byte[] bytes)
    throws MalformedURLException, IOException, SecException
    {
        super(
            url,
            sxSessionCache,
            originNumber,
            connectTimeout,
            (CertificateValidator)null,
            false,
            httpTimeout,
            null,
            bytes,
            "application/ocsp-request",
            false
        );
    }

} /* class TimedOcspPostRequest */
