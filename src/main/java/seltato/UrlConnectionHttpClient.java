/*
 * Sends one HTTP or HTTPS request through the JDK's HttpURLConnection and returns the reply as a
 * byte array or an open stream, with the server's certificates attached. The constructor runs the
 * base constructor and then openConnection, which sets the JVM-wide proxy properties, installs a
 * TLS socket factory that passes chain checks to the CertificateValidator when one is set for an
 * HTTPS URL, and adds headers and the body stream. Callers then use sendRequest and readResponse
 * in that order. readResponse starts a daemon ResponseFetchThread and waits on the client's
 * monitor until that thread stores a result or an IOException, or the timeout ends. A 407 reply
 * makes readResponse get proxy credentials, reopen, resend and read again.
 */
package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class UrlConnectionHttpClient extends HttpRequest
{
    /**
     * Built by setUrl; openConnection and readResponse both dereference it, so setUrl must have
     * run before openConnection.
     */
    private java.net.URL         m_URL;
    /**
     * Replaced by every openConnection call, including the retry after a 407, so readers always
     * see the latest attempt.
     */
    private HttpURLConnection    m_Connection;
    private OutputStream         m_RequestBody;
    /**
     * Host and port of the first proxy from ProxySocket, kept so a 407 can ask for credentials for
     * that proxy; set only when Java proxy settings are not used and a proxy exists.
     */
    private String               m_ProxyHost;
    private int                  m_ProxyPort;
    /**
     * User and password pair from ProxySocket.getProxyCredentials; null until the first 407, and
     * non-null on a later 407 signals that credentials were already tried.
     */
    private String[]             m_ProxyAuth;
    /**
     * Written by the fetch thread through storeResponse; after success exactly one of this and
     * m_ResponseStream is non-null, depending on the requested mode.
     */
    private byte[]               m_ResponseBytes;
    private InputStream          m_ResponseStream;
    private X509CertImpl[]       m_ServerCerts;
    /**
     * IOException recorded by the fetch thread; each new ResponseFetchThread clears it when
     * constructed, so an old error never leaks into a retry.
     */
    private IOException          m_IOError;

    public UrlConnectionHttpClient(String url, int timeout, Map<String, String> headers,
                                   byte[] body, String bodyType, CertificateValidator validator)
                                       throws MalformedURLException, IOException, SecException
    {
        // A null body selects GET; any non-null body, even an empty one, selects POST.
        this(url, null == body ? "GET" : "POST", timeout, headers, body, bodyType, validator);
    }

    public UrlConnectionHttpClient(String url, String method, int timeout, Map<String, String> headers,
                                   byte[] body, String bodyType, CertificateValidator validator)
                                       throws MalformedURLException, IOException, SecException
    {
        super(url, method, timeout, headers, body, bodyType, validator);
        // Runs right after the base constructor so the connection, headers and body stream exist
        // before sendRequest is called.
        openConnection();
    }

    @Override
    public void close() throws IOException
    {
        // nothing to do
    }

    @Override
    protected void setUrl(ParsedUrl url) throws MalformedURLException
    {
        m_URL = new java.net.URL(url.getUrl());
    }

    @Override
    public void sendRequest() throws IOException
    {
        // m_RequestBody is opened by openConnection only when a body exists, which matches this
        // null check; closing it completes the request body.
        byte[] body = getBody();
        if (null != body)
        {
            m_RequestBody.write(body);
            m_RequestBody.close();
        }
    }

    public void addHeader(String name, String value)
    {
        // addRequestProperty appends, so a repeated header name adds a value instead of replacing
        // the earlier one.
        m_Connection.addRequestProperty(name, value);
    }

    /**
     * Called only from the fetch thread, just before it notifies the waiting readResponse.
     */
    private final void storeResponse(byte[] bytes, InputStream is, X509CertImpl[] serverCerts)
    {
        m_ResponseBytes = bytes;
        m_ResponseStream = is;
        m_ServerCerts = serverCerts;
    }

    final void setIoError(IOException ioError)
    {
        m_IOError = ioError;
    }

    @Override
    public synchronized CertificateEntry readResponse(boolean returnResponseAsStream)
        throws SecException, IOException
    {
        // readResponse holds this object's monitor while starting the thread, and the thread's
        // notify needs that monitor, so the signal cannot fire before wait releases it and is
        // never lost.
        new ResponseFetchThread(this, m_URL.getHost(), getValidator(), returnResponseAsStream).start();
        // wait(0) waits without limit; when the time runs out the daemon thread keeps running in
        // the background.
        try { wait(getTimeout()); }
        catch (InterruptedException ieEx)
        {
            // An interruption is only logged; the checks below then decide between error, timeout
            // and result.
            Logger.logWarning("HttpClientWithURLConnection.getResponse() wait interrrupted: " + ieEx.getMessage());
        }
        if (null != m_IOError)
        {
            // The status code is read even on failure so it can be carried in the SecException.
            int responseCode = m_Connection.getResponseCode();
            if (HttpURLConnection.HTTP_PROXY_AUTH == responseCode)
            {
                // retry with <proxy> and/or <auth> changed
                boolean canTryAgain = (null != m_ProxyAuth);
                // The header value is prefixed with its own name to form a full header line for
                // getProxyCredentials.
                String proxyAuthHeader = m_Connection.getHeaderField("Proxy-Authenticate");
                if (null != proxyAuthHeader)
                    proxyAuthHeader = "Proxy-Authenticate: " + proxyAuthHeader;
                // canTryAgain is true only when credentials were already obtained, for example on
                // a second 407 in a row.
                m_ProxyAuth = ProxySocket.getProxyCredentials(m_ProxyHost, m_ProxyPort, proxyAuthHeader, canTryAgain);
                openConnection();
                sendRequest();
                // Each further 407 repeats this cycle with a fresh connection and a fresh fetch
                // thread.
                return readResponse(returnResponseAsStream);
            }

            // For these errors the exception message only repeats the URL, so it is left out.
            if (!     (m_IOError instanceof FileNotFoundException)
                && !(m_URL.toString().equals(m_IOError.getMessage())))
                throw new SecException(responseCode, "HTTP URLConnection request error: " + responseCode + " "
                                                             + m_Connection.getResponseMessage() + " (URL: " + m_URL + ") : "
                                                             + m_IOError.getMessage());
            // Reached for a FileNotFoundException or when the exception message equals the URL, so
            // only code, message and URL are reported.
            throw new SecException(responseCode, "HTTP URLConnection request error: " + responseCode + " "
                                                         + m_Connection.getResponseMessage() + " (URL: " + m_URL + ")");
        }

        // Neither result was stored, so the wait ended by timeout or interruption before the
        // thread finished.
        if (!(null != m_ResponseBytes || null != m_ResponseStream))
            throw new java.io.InterruptedIOException("getResponse timed out");

        // Charset and suggested filename come from the Content-Type and Content-Disposition
        // headers; the content length is passed as null in both result types.
        String charSet = HttpRequestParser.parseCharset(m_Connection.getContentType());
        Logger.logFine("URLConn HTTP server charset="+charSet);
        String suggestedFilename = HttpRequestParser.parseContentDispositionFilename(m_Connection.getHeaderField("Content-Disposition"));
        Logger.logFine("URLConn HTTP server suggested filename="+suggestedFilename);

        Long contentLenght = null;
        // available() reports only the bytes readable without blocking, not the full response
        // size.
        if (returnResponseAsStream)
            return new StreamContent(m_ResponseStream, m_ResponseStream.available(),
                                     contentLenght, charSet, suggestedFilename, m_ServerCerts);

        return new CertificateEntry(m_ResponseBytes, contentLenght, charSet, suggestedFilename, m_ServerCerts);
    }

    protected void openConnection()
        throws java.net.UnknownHostException, java.io.IOException, SecException
    {
        Logger.logNotice("Using URLConnection to connect to " + m_URL);

        // With Java proxy settings in use, the proxy system properties are left exactly as they
        // are.
        if (ProxySocket.useJavaProxySettings())
            Logger.logNotice("Will not alter the Java proxy system properties regardless of my own proxy settings.");
        else
        {
            // Only the first proxy is used; the properties are JVM-wide, so they also affect other
            // URLConnections in the process.
            CallbackHandler[] proxies = ProxySocket.getProxies(m_URL.getHost());
            if (null != proxies && proxies.length > 0)
            {
                CallbackHandler pd = proxies[0];
                Logger.logNotice("Using URLConnection with proxy " + pd);
                m_ProxyHost = pd.getHost();
                m_ProxyPort = pd.getPort();
                System.setProperty("http.proxyHost", m_ProxyHost);
                System.setProperty("https.proxyHost", m_ProxyHost);
                System.setProperty("http.proxyPort", Integer.toString(m_ProxyPort));
                System.setProperty("https.proxyPort", Integer.toString(m_ProxyPort));
            }
            else
            {
                // Clearing the properties stops a proxy set by an earlier request from being
                // reused.
                Logger.logNotice("Using URLConnection without proxy.");
                System.clearProperty("http.proxyHost");
                System.clearProperty("https.proxyHost");
                System.clearProperty("http.proxyPort");
                System.clearProperty("https.proxyPort");
            }
        }

        // If we are doing certificate-validation ourselves, we must
        // disable the certificate-chain-validation!
        CertificateValidator validator = getValidator();
        // Stays null unless a validator is set and the URL is secure, the same condition checked
        // again before it is installed.
        SSLSocketFactory noCertificateValidatingSSLSocketFactory = null;
        if (null != validator && isSecure())
        {
            try
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null random source make SSLContext use its defaults; the
                // single trust manager sends every server chain to the validator.
                sslContext.init(null, new TrustManager[] {new ServerCertificateTrustManager()}, null);
                noCertificateValidatingSSLSocketFactory = sslContext.getSocketFactory();
            }
            catch (Exception e)
            {
                Logger.logThrowable(e);
                // Any failure from getInstance or init is logged and turned into a SecException.
                throw new SecException("Cannot init Java's SSL context: " + e.getMessage());
            }
        }

        // openConnection only creates the connection object; the network connection is made later
        // by connect or getOutputStream.
        java.net.URLConnection urlConnection = m_URL.openConnection();
        // A URL with a non-HTTP scheme, such as file, yields another URLConnection type and stops
        // here.
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("The URLConnection instance is of type " + urlConnection.getClass().getName() +
                                  " instead of the expected java.net.URLConnection. Cannot proceed with the HTTP request to " +
                                  m_URL);

        m_Connection = (HttpURLConnection)urlConnection;

        if (null != validator && isSecure())
        {
            // If we are doing certificate-validation ourselves, we must
            // disable the certificate-chain-validation!
            if (m_Connection instanceof HttpsURLConnection)
                ((HttpsURLConnection)m_Connection).setSSLSocketFactory(noCertificateValidatingSSLSocketFactory);
            else
                Logger.logWarning("The HttpURLConnection instance is of type " + m_Connection.getClass().getName() +
                                  " instead of the expected javax.net.ssl.HttpsURLConnection. Hence, cannot disable the JDK's https" +
                                  " certificate chain validation.");
        }

        // Credentials exist only after a 407; the header value is Basic plus the Base64 of
        // user:password encoded in UTF-8.
        if (null != m_ProxyAuth)
        {
            String user = m_ProxyAuth[0];
            String pw   = m_ProxyAuth[1];
            if (null != user || null != pw)
            {
                String auth = user + ":" + pw;
                m_Connection.setRequestProperty("Proxy-authorization",
                                                "Basic " + new String(Base64Codec.encode(auth.getBytes("UTF-8"), false), "UTF-8"));
            }
        }

        // Set before the caller's headers; because addHeader appends, a caller's User-Agent adds a
        // second value.
        addHeader("User-Agent", "WelroRen " + ProductInfo.getVersion());

        if (null != headers)
            for (Map.Entry<String, String> header : headers.entrySet())
                addHeader(header.getKey(), header.getValue());
        byte[] body = getBody();
        // Output is enabled only when a body exists, and an explicit method from the base class is
        // applied afterwards.
        m_Connection.setDoOutput(null != body);
        if (null != getMethod())
            m_Connection.setRequestMethod(getMethod());
                
        String contentType = getContentType();
        if (null != contentType)
            m_Connection.setRequestProperty("Content-Type", contentType);
        // The body stream is opened here so sendRequest can write to it without touching the
        // connection setup.
        if (null != body)
            m_RequestBody = m_Connection.getOutputStream();
    }

    @Override
    public X509CertImpl[] getCertificates() throws IOException
    {
        // Plain HTTP has no certificates, so the caller gets an IOException instead of an empty
        // array.
        if (!isSecure())
            throw new IOException("This URL connection does not use HTTPS.");

        if (!(m_Connection instanceof HttpsURLConnection))
            throw new IOException("The HttpURLConnection instance is of type " + m_Connection.getClass().getName() +
                                  " instead of the expected javax.net.ssl.HttpsURLConnection. Hence, cannot get the" +
                                  " HTTPS server's certificate from it.");

        HttpsURLConnection httpsConnection = (HttpsURLConnection)m_Connection;

        try
        {
            // Each certificate is rebuilt from its DER encoding; any failure, including calling
            // this before the connection exists, becomes an IOException.
            Certificate[] certificates = httpsConnection.getServerCertificates();
            X509CertImpl[] result = new X509CertImpl[certificates.length];
            for (int i=0; i<certificates.length; i++)
                result[i] = new X509CertImpl(certificates[i].getEncoded());
            return result;
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
            throw new IOException("Cannot get HTTPS server's certificate from URLConnection: " + e.getMessage());
        }
    }

    /**
     * Inner class that reads the outer connection fields directly and reports back through
     * m_Owner.
     */
    class ResponseFetchThread extends Thread
    {
        private UrlConnectionHttpClient m_Owner;
        private String                  m_Hostname;
        private CertificateValidator    m_Validator;
        private boolean                 m_ReturnStream;

        public ResponseFetchThread(UrlConnectionHttpClient owner, String hostName, CertificateValidator validator, boolean returnStream)
        {
            // Daemon so a fetch still running after a timeout does not keep the JVM alive.
            setDaemon(true);
            m_Owner          = owner;
            m_Hostname       = hostName;
            m_Validator      = validator;
            m_ReturnStream   = returnStream;
            // Clears the outer error before run starts, so readResponse sees only this attempt's
            // failure.
            m_IOError = null;
        }

        public void run()
        {
            InputStream responseInputStream;
            try
            {
                // For HTTPS the TLS handshake happens here, and the custom trust manager already
                // checks the chain at this point.
                m_Connection.connect();

                // The validator runs again after connecting, this time with the URL's host name
                // instead of the placeholder.
                X509CertImpl[] serverCerts = isSecure() ? getCertificates() : null;

                // The server cannot be validated before the client is really connected to it.
                if (null != m_Validator)
                    m_Validator.validate(serverCerts, m_Hostname);

                responseInputStream = m_Connection.getInputStream();
                
                // getContentLength returns -1 when the length is unknown, which selects the copy
                // that reads to end of stream.
                int contentLength = m_Connection.getContentLength();
                if (m_ReturnStream)
                    m_Owner.storeResponse(null, responseInputStream, serverCerts);
                else
                {
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    if (contentLength >= 0)
                        StreamUtil.copy(responseInputStream, baos, contentLength);
                    else
                        StreamUtil.copy(responseInputStream, baos);
                    m_Owner.storeResponse(baos.toByteArray(), null, serverCerts);
                }
            }
            catch (java.io.IOException ioex) { m_Owner.setIoError(ioex); }
            // Reached after success or after a caught IOException, which is stored first so
            // readResponse sees it on waking.
            synchronized(m_Owner) { m_Owner.notify(); }
        }
    }

    /**
     * Replaces the JDK's trust store check: every chain goes to the outer client's
     * CertificateValidator, and no issuer list is advertised.
     */
    class ServerCertificateTrustManager extends X509ExtendedTrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String string) throws CertificateException
        {
            // Client chains go through the same server logic, so both directions use one
            // validator.
            checkServerTrusted(x509Certificates, string);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String string, Socket socket) throws CertificateException
        {
            checkClientTrusted(x509Certificates, string);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String string, SSLEngine sslEngine) throws CertificateException
        {
            checkClientTrusted(x509Certificates, string);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String string) throws CertificateException
        {
            // Passing no socket makes the host name fall back to the placeholder.
            checkServerTrusted(x509Certificates, string, (Socket)null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String string, Socket socket) throws CertificateException
        {
            CertificateValidator certificateValidator = getValidator();

            // With no validator every chain is rejected, which fails the handshake.
            if (null == certificateValidator)
                throw new CertificateException("Cannot validate the HTTPS server's certificate since the certificate validator is null.");

            final int length = certificates.length;
            X509CertImpl[] x509certImpls = new X509CertImpl[length];
            try
            {
                for (int i=0; i<length; i++)
                    x509certImpls[i] = new X509CertImpl(certificates[i].getEncoded());
            }
            catch (Exception e)
            {
                Logger.logThrowable(e);
                throw new CertificateException("Could not parse the HTTPS server's certificate: " + e.getMessage());
            }

            // The host name comes from the socket's peer address; without a socket a fixed
            // placeholder is passed to the validator.
            String hostname = socket == null ? "servers.hostname.is.unknown" : socket.getInetAddress().getHostName();
            try { certificateValidator.validate(x509certImpls, hostname); }
            catch (IOException ioException)
            {
                Logger.logThrowable(ioException);
                // Turning the IOException into a CertificateException makes the TLS handshake
                // fail, so connect throws in the fetch thread.
                throw new CertificateException("The HTTPS server's certificate is not acceptable: " + ioException.getMessage());
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String string, SSLEngine sslEngine) throws CertificateException
        {
            // The engine is dropped, so this variant also validates against the placeholder host
            // name.
            checkServerTrusted(x509Certificates, string);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            // An empty array advertises no accepted issuers.
            return new X509Certificate[0];
        }
    }
}
