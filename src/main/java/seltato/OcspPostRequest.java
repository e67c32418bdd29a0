/*
 * Sends an encoded OCSP request as the body of an HTTP POST with content type
 * application/ocsp-request, passing no header map and no certificate validator to the inherited
 * client.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * HTTP(S)-POST request carrying an encoded OCSP request.
 */
public class OcspPostRequest
extends UrlConnectionHttpClient
{

    public OcspPostRequest(final String url, int originNumber, final byte[] snd)
    throws MalformedURLException, IOException, SecException
    {
        super(url, originNumber, (Map)null, snd, "application/ocsp-request", (CertificateValidator)null);
    }

} /* class OcspPostRequest */
