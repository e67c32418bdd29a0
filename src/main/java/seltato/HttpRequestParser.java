package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Abstract base that fills its header fields from one call to readHeaders. Subclasses can override
 * processHostHeader to change the stored host line.
 */
public abstract class HttpRequestParser
{
    /** The HTTP request has a body */
    protected boolean m_HasBody = false;

    /** Whether client required close connection */
    private boolean m_isConnectionClose = false;

    /** Incoming message is chunked */
    private boolean m_Chunked;

    /** The request has accepts-encoding gzip header. */
    private boolean m_AcceptsGzip;

    /** The request accept: header. */
    private String m_Accept;

    /** The request has Etag */
    private boolean m_HasEtag = false;

    /** The request has If-Modified-Since header */
    private boolean m_HasIfModifiedSince = false;

    /** The hostname of this server */
    private String m_Host;
    private Integer m_Port;

    /** The header lines from the request */
    protected ArrayList<String> m_HeaderLines = new ArrayList<>();
    private String m_BasicUser;
    private String m_BasicPassword;
    /** Expected length of the data stream */
    private long m_ContentLength = -1;
    /** MIME Type of the data stream */
    private String m_ContentType;
    /** Response-Type header */
    private String m_ResponseType;
    /** If-None-Match header value */
    private String m_ETag;
    /** If-Modified-Since header value */
    private Date m_IfModifiedSince;
    /** File name from the Content-Disposition header, if present. */
    private String m_ContentDisposition;
    /** User-Agent field in HTTP header */
    private String m_UserAgent;
    private String m_Subject;
    /** Referer header */
    private String m_Referer;
    /** Accept-Language header */
    private String m_AcceptLanguage;
    /** Cookies of the request, mapping name -> value */
    private LruCache<String, String> m_CookiesByName = new LruCache<>(200, 80);
    private String m_AuthorizeOrg;
    private String[] m_ForwardedFor;
    /** CSRF protection token, submitted with the request */
    private String m_CSRFtoken;
    /** Time zone offset from the X-TZ-Offset header. */
    private int m_TZoffset;
    /** 
     * Authorization headers map from scheme to base64enc cred part. For example
     * "Basic SGVsbG86IFdvcmxkIQ==" becomes "Basic" -> "SGVsbG86IFdvcmxkIQ==".
     */
    private HashMap<String, String> m_AuthHeaders = new HashMap<>();

    // Reads all header lines of the request from the input stream,
    // up to and including the first empty line.
    //
    // This method also has some side effects:
    //
    // (1) The 'host:' header line is passed through processHostHeader.
    // (2) It replaces the 'connection:' header by 'Connection: close'.
    //
    public void readHeaders(InputStream istr) throws SecException, IOException
    {
        String line;
        String lowercaseHeaderLine;

        // Loops until an empty line is read. That empty line is stored in m_HeaderLines as the
        // last entry, so it ends the header block.
        while (true)
        {
            line = readLine(istr);
            lowercaseHeaderLine = line.toLowerCase();

            // Header names are matched by prefix on the lowercased line, and only the first
            // matching branch runs. "accept:" includes the colon, so it is not matched by
            // Accept-Encoding or Accept-Language lines.
            if (lowercaseHeaderLine.startsWith("host"))
            {
                int pos = line.indexOf(':');
                CallbackHandler pd;
                try {
                    // A NumberFormatException from this constructor is turned into a SecException,
                    // which rejects the whole request.
                    pd = new CallbackHandler(line.substring(pos + 1) .trim(),
                                                          -1, false);
                } catch (NumberFormatException nfEx) {
                    throw new SecException("Invalid port in HTTP host header: "
                                                   + line + " " + nfEx.toString());
                }
                m_Host = pd.getHost();
                int p =pd.getPort();
                // A negative port from the handler is stored as null.
                m_Port = p < 0 ? null : p;
                line = processHostHeader(line);
            }
            else if (lowercaseHeaderLine.startsWith("connection"))
            {
                // Only a value ending in " close" sets the flag. The stored line becomes
                // "Connection: close" whatever the client sent.
                if (lowercaseHeaderLine.endsWith(" close"))
                    m_isConnectionClose = true;
                line = "Connection: close";
            }
            else if (lowercaseHeaderLine.startsWith("referer"))
                m_Referer = line.substring(line.indexOf(':') + 1) .trim();
            else if (lowercaseHeaderLine.startsWith("content-type"))
                m_ContentType = line.substring(line.indexOf(':') + 1) .trim();
            else if (lowercaseHeaderLine.startsWith("response-type"))
                m_ResponseType = line.substring(line.indexOf(':') + 1) .trim();
            else if (lowercaseHeaderLine.startsWith("if-none-match"))
            {
                m_ETag = line.substring(line.indexOf(':') + 1) .trim();
                // Strips at most one leading and one trailing double quote, so "\"abc\"" becomes
                // abc.
                if (m_ETag.charAt(0) == '\"')
                    m_ETag = m_ETag.substring(1);
                if (m_ETag.charAt(m_ETag.length() - 1) == '\"')
                    m_ETag = m_ETag.substring(0, m_ETag.length() - 1);

                m_HasEtag = true;
            }
            else if (lowercaseHeaderLine.startsWith("if-modified-since"))
            {
                String ims = line.substring(line.indexOf(':') + 1) .trim();

                if (ims.charAt(0) == '\"')
                    ims = ims.substring(1);
                if (ims.charAt(ims.length() - 1) == '\"')
                    ims = ims.substring(0, ims.length() - 1);
                // The pattern is the RFC 1123 date form, parsed with Locale.US so English day and
                // month names parse under any default locale. A new instance is made per header
                // because SimpleDateFormat is not thread-safe.
                SimpleDateFormat sdf =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
                try
                {
                    m_IfModifiedSince = sdf.parse(ims);
                    m_HasIfModifiedSince = true;
                } catch (ParseException parseEx) {
                    Logger.logWarning("Cannot parse 'if-modified-since' from header: '"
                                              + ims + "' with reason: " + parseEx.getMessage()
                                              + " at offset " + parseEx.getErrorOffset());
                }
            }
            else if (lowercaseHeaderLine.startsWith("content-length"))
            {
                m_ContentLength = parseContentLength(line);
                // A length of 0 still counts as having a body. An empty value gives -1 and sets
                // m_HasBody to false.
                m_HasBody = (m_ContentLength >= 0);
            }
            else if (lowercaseHeaderLine.startsWith("accept:"))
            {
                String accept = line.substring(line.indexOf(':') + 1).trim();
                // We support only the first preference.
                m_Accept = new StringTokenizer(accept, ",").nextToken().trim();
            }
            else if (lowercaseHeaderLine.startsWith("accept-encoding"))
            {
                String encs = line.substring(line.indexOf(':') + 1).trim();
                StringTokenizer st = new StringTokenizer(encs, ",");
                while (st.hasMoreTokens())
                    if ("gzip".equalsIgnoreCase(st.nextToken().trim()))
                        m_AcceptsGzip = true;
            }
            else if (lowercaseHeaderLine.startsWith("accept-language"))
            {
                //  The header is e.g. "Accept-Language: en-us,en;q=0.7,de;q=0.3".
                //  The language is the value after ":" till the first ",", "-" or ";".
                m_AcceptLanguage = line.substring(line.indexOf(':') + 1).trim();
                int pos = m_AcceptLanguage.indexOf(',');
                // Cuts only when the separator is past index 0, so a value that starts with a
                // separator is kept whole.
                if (pos > 0)
                    m_AcceptLanguage = m_AcceptLanguage.substring(0, pos);
                pos = m_AcceptLanguage.indexOf('-');
                if (pos > 0)
                    m_AcceptLanguage = m_AcceptLanguage.substring(0, pos);
                pos = m_AcceptLanguage.indexOf(';');
                if (pos > 0)
                    m_AcceptLanguage = m_AcceptLanguage.substring(0, pos);
            }
            else if (lowercaseHeaderLine.startsWith("transfer-encoding"))
            {
                String transferEncoding = line.substring(line.indexOf(':') + 1).trim();
                // Any other value rejects the request, including a list such as "gzip, chunked".
                if ("chunked".equalsIgnoreCase(transferEncoding))
                {
                    m_Chunked = true;
                    m_HasBody = true;
                }
                else
                    throw new SecException("The only supported transfer-encoding is" + " \"chunked\". \""
                                                   + transferEncoding + "\" is not supported.");
            }
            else if (lowercaseHeaderLine.startsWith("content-disposition"))
                m_ContentDisposition = parseContentDispositionFilename(line);
            else if (lowercaseHeaderLine.startsWith("user-agent"))
                m_UserAgent = line.substring(line.indexOf(':') + 1).trim();
            else if (lowercaseHeaderLine.startsWith("subject"))
                m_Subject = line.substring(line.indexOf(':') + 1).trim();
            else if (lowercaseHeaderLine.startsWith("authorization"))
            {
                // The scheme is the text between the colon and the last space, and the credential
                // is everything after the last space. A second header with the same scheme
                // replaces the first.
                int idx0 = Math.max(line.indexOf(':') + 1, 0);
                int idx = line.lastIndexOf(' ');
                if (idx > 0)
                {
                    String scheme = line.substring(idx0, idx).trim();
                    String cred   = line.substring(idx + 1, line.length());
                    m_AuthHeaders.put(scheme, cred);

                    if (scheme.equalsIgnoreCase("Basic"))
                    {
                        String authHeader = new String(Base64Codec.decode(cred), StandardCharsets.UTF_8);
                        // Splits at the first colon, so a decoded "user:pa:ss" gives user "user"
                        // and password "pa:ss". A colon at index 0 leaves both fields unset.
                        idx = authHeader.indexOf(':');
                        if (idx > 0)
                        {
                            m_BasicUser = authHeader.substring(0, idx);
                            m_BasicPassword = authHeader.substring(idx + 1, authHeader.length());
                        }
                    }
                }
            }
            else if (lowercaseHeaderLine.startsWith("x-authorizeorg"))
            {
                // Only the text after the last space is decoded. If there is no space past index
                // 0, the field stays unset.
                int idx = line.lastIndexOf(' ');
                if (idx > 0)
                {
                    String b64 = line.substring(idx + 1, line.length());
                    m_AuthorizeOrg = new String(Base64Codec.decode(b64), StandardCharsets.UTF_8);
                }
            }
            else if (lowercaseHeaderLine.startsWith("x-csrf-token"))
            {
                m_CSRFtoken = line.substring(line.indexOf(':') + 1).trim();
            }
            else if (lowercaseHeaderLine.startsWith("x-tz-offset"))
            {
                int i = line.indexOf(':') + 1;
                try {
                    // An unparsable offset is logged, and m_TZoffset keeps its earlier value (0 at
                    // first).
                    m_TZoffset = Integer.parseInt(line.substring(i).trim());
                } catch (Exception pfe) { Logger.logThrowable(pfe); }
            }
            else if (lowercaseHeaderLine.startsWith("cookie"))
            {
                // Splitting on both space and ';' separates "a=1; b=2" into "a=1" and "b=2".
                StringTokenizer st = new StringTokenizer(line, " ;");
                st.nextToken(); // ignore "Cookie:" prefix
                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    // Splits at the first '=', so values may contain '='. Tokens with an empty
                    // name or no '=' are skipped.
                    int idx = token.indexOf('=');
                    if (idx > 0)
                    {
                        String cookieName = TextUtil.urlDecodeUtf8(token.substring(0, idx));
                        String cookieValue = TextUtil.urlDecodeUtf8(token.substring(idx + 1, token.length()));
                        m_CookiesByName.put(cookieName, cookieValue);
                    }
                }
            }

            // This check sits outside the chain above, so it does not depend on branch order.
            // Entries keep header order and empty ones are dropped: "a, , b" gives {"a", "b"}. A
            // later header replaces the array.
            if (lowercaseHeaderLine.startsWith("x-forwarded-for"))
            {
                // Reads the comma-separated IP trace of the X-Forwarded-For value.
                int p = line.indexOf(':');
                if (p > 0)
                {
                    LinkedList<String> result = new LinkedList<>();
                    String[] ips = line.substring(p + 1) .split(",");
                    for (String ip : ips)
                    {
                        ip = ip.trim();
                        if (!ip.isEmpty())
                            result.add(ip);
                    }
                    m_ForwardedFor = result.toArray(new String[result.size()]);
                }
            }

            if (null != line)
            {
                m_HeaderLines.add(line);
                if (line.length() == 0)
                    return;
            }
        }
    }

    /**
     * Called with the 'host:' header line after the host and port fields
     * have been filled in. Subclasses may override this to change the line.
     *
     * @param hostHeaderLine the 'host:' header line, not null
     * @return the line to keep in the header lines
     */
    protected String processHostHeader(String hostHeaderLine) throws SecException
    {
        return hostHeaderLine;
    }

    public String[] getHeaderValues(String prefix)
    {
        String line;
        Iterator<String> i = m_HeaderLines.iterator();
        LinkedList<String> result = new LinkedList<>();
        while (i.hasNext())
        {
            line = i.next();
            // The match is case-sensitive on the stored lines, which keep the client's casing
            // except for the Connection line. A prefix without a colon also matches longer names,
            // so "Accept" matches Accept-Language lines.
            if (line.startsWith(prefix))
                result.add(line.substring(line.indexOf(':') + 1) .trim());
        }
        // Returns null rather than an empty array when no line matches.
        return result.isEmpty() ? null : result.toArray(new String[result.size()]);
    }

    /** Returns "Content-Length" header or -1 */
    public long getContentLength()
    {
        return m_ContentLength;
    }

    public String getContentDisposition()
    {
        return m_ContentDisposition;
    }

    /**
     * Reads one line from the input stream with the default options.
     */
    public static String readLine(InputStream istr) throws IOException
    {
        return readLine(istr, false, false);
    }

    /**
     * Reads one line from the input stream.
     */
    public static String readLine(InputStream istr, boolean removeBlankLines, boolean keepCRLF)
        throws IOException, java.io.EOFException
    {
        return StreamUtil.readLine(istr, removeBlankLines, keepCRLF);
    }


    // Parses contentLength from the line in the given string.
    // Returns -1 if no value is given.
    private final long parseContentLength(String line) throws SecException
    {
        long contentLength = -1;
        int pos = line.indexOf(':');
        // A line without a colon is rejected. An empty value gives -1, and a negative number is
        // returned as is.
        if (pos < 0)
            throw new SecException("Invalid content-length header: " + line);

        String value = line.substring(pos + 1, line.length()) .trim();
        if (value.length() == 0)
            return contentLength; // no content specified

        try
        {
            contentLength = Long.parseLong(value);
        } catch (NumberFormatException nfEx) {
            throw new SecException(
                    "Invalid content-length header: " + 
                    line
                  + " " + nfEx.toString());
        }
        return contentLength;
    }

    /**
     * Strips all parameters from a the given MIME Type.
     */
    public static String stripParameters(String contentType)
    {
        String mimeType = contentType;

        if (null != contentType)
        {
            // strip parameters
            int idx = contentType.indexOf(';');
            if (0 <= idx)
                mimeType = contentType.substring(0, idx);
            mimeType = mimeType.trim();
        }
        return mimeType;
    }

    /**
     * Returns a charset parameter found in http header like this: "Content-Type: text/html; charset=iso-8859-1"
     */
    public String getCharset() { return parseCharset(m_ContentType); }

    public static String parseCharset(String contentType)
    {
        String charset = null;
        if (null != contentType)
        {
            contentType = contentType.toLowerCase();
            int p = contentType.indexOf("charset");
            if (0 <= p)
            {
                // p + 7 skips the word "charset". "text/html; charset=\"UTF-8\"; x=y" yields utf-8
                // after quote stripping.
                p = contentType.indexOf('=', p + 7);
                if (0 <= p)
                {
                    charset = contentType.substring(p + 1);
                    p = charset.indexOf(';');
                    if (0 <= p)
                        charset = charset.substring(0, p);
                    charset = charset.trim();
                }
            }
        }

        // If no charset is given and it is text/*, then consider this as iso-8859-1.
        if (null == charset)
        {
            String mimeType = stripParameters(contentType);

            if (null != mimeType)
            {
                int k = mimeType.indexOf('/');
                if (0 < k)
                    mimeType = mimeType.substring(0, k);
                if (mimeType.trim().equalsIgnoreCase("text"))
                    charset = "ISO-8859-1";
            }
        }
        return stripQuotes(charset);
    }

    private static String stripQuotes(String charset)
    {
        if (null == charset)
            return null;
        // Removes any number of single or double quotes from each end.
        while (charset.startsWith("\"") || charset.startsWith("\'"))
            charset = charset.substring(1);
        while (charset.endsWith("\"") || charset.endsWith("\'"))
            charset = charset.substring(0, charset.length() - 1);
        return charset;
    }

    /* Makes the assumption that the filename does not contain ';' or '"'.
     * If the filename is not found, returns null. The filename is returned
     * without any URL-decoding.
     */
    public static String parseContentDispositionFilename(String cd)
    {
        if (cd != null)
        {
            try
            {
                // Each char is taken as one Latin-1 byte and the bytes are decoded as UTF-8. This
                // turns a UTF-8 name that was read as Latin-1 back into its characters. Chars
                // outside Latin-1 become '?' before decoding.
                cd = new String(cd.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } catch (Exception exUtf8Fail) {
                Logger.logError("Could not change the decoding of the attached file name" + " from ISO-8859-1 to UTF-8." +
                                        " Special characters in the filename in \"" + cd + "\" may be wrong.");
                Logger.logThrowable(exUtf8Fail);
            }
            // NFC makes composed and decomposed forms of the same name equal.
            cd = Normalizer.normalize(cd, Normalizer.Form.NFC);
            // cd is the whole header line. Only the parameter right after the first ';' is
            // examined, and one character (normally a space) is skipped after it. For example,
            // "Content-Disposition: attachment; filename=\"a b.txt\"" gives "a b.txt".
            int i = cd.indexOf(';') + 1;
            if (i <= 0 || i + 1 >= cd.length())
                return null;
            cd = cd.substring(i + 1).trim();
            if (cd.startsWith("filename"))
            {
                i = cd.indexOf('=');
                if (i <= 0 || i + 1 >= cd.length())
                    return null;
                cd = cd.substring(i + 1).trim();
                // An unquoted filename returns null.
                if (cd.startsWith("\"") && cd.endsWith("\""))
                    return cd.substring(1, cd.length() - 1).trim();
                else
                    return null;
            }
        }
        return null;
    }
}
