package seltato;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/** Provides methods to store and access the connector settings. */
public class ConnectorConfig extends Properties
{
    /**
     * Fills this object with the connector configuration read from an encrypted 7z file.
     * The file must contain exactly one entry: an XML document with a konnektor node
     * (serviceDirectory, clientauth and the matching credential attributes) and the
     * MandantId, ClientSystemId, WorkplaceId and UserId nodes, each with an id attribute.
     * 
     * @param file the encrypted 7 zip file
     * @param password the password to decrypt the 7 zip file
     * @throws ParseException if there is an error parsing the contents of the configuration file
     * @throws IOException if there is an error accessing the file or decrypting its contents
     */
    public void importFrom7z(final File file, final String password) throws ParseException, IOException
    {
        this.clear();
        Logger.logNotice("Importing the connector configuration from the the encrypted 7z file at " + file.getAbsolutePath());
        
        byte[] data = null;
        SevenZFile reader = null;
        try
        {
            reader = new SevenZFile(file, password.toCharArray());
            // Ensure that the contents zip entry is present in the archive.
            final SevenZArchiveEntry entry = reader.getNextEntry();
            Logger.logNotice("Reading the entry '" + entry.getName() + "' in the 7z file.");
            // Read the contents of the archive.
            data = new byte[(int)entry.getSize()];
            for (int pos = 0; pos < entry.getSize(); )
            {
                final int length = reader.read(data, pos, data.length - pos);
                if (length < 0)
                    throw new IOException("Could only read " + pos + " bytes from the 7z entry " + entry.getName() + " which should have " + entry.getSize() + " bytes length.");
                pos += length;
            }
            if (null != reader.getNextEntry())
                throw new IOException("The 7z file from " + file.getAbsolutePath() + " contains a second entry.");
        }
        finally
        {
            if (null != reader)
                reader.close();
        }
        XmlElement2 root;
        try
        {
            root = XmlParser.parse(data);
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
            throw new ParseException("Could not parse the imported connector configuration from '" + file.getAbsolutePath() + "': " + e, 0);
        }
        final XmlElement2 konnektorNode, mandantIdNode, clientSystemIdNode, workplaceIdNode, userIdNode;
        try
        {
            konnektorNode = root.getChild("konnektor");
        }
        catch (ParseException e)
        {
            Logger.logThrowable(e);
            throw new ParseException("Could not parse the konnektor node in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        }
        if (null == konnektorNode)
            throw new ParseException("konnektor node not found in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);

        final XmlAttribute serviceDirectoryAttr = konnektorNode.getAttributeObject("serviceDirectory");
        if (null == serviceDirectoryAttr)
            throw new ParseException("serviceDirectory attribute not found in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        this.setConnectorUrl(serviceDirectoryAttr.toString());

        final XmlAttribute clientAuthAttr = konnektorNode.getAttributeObject("clientauth");
        if (null != clientAuthAttr)
        {
            final String authType = clientAuthAttr.toString();
            if ("no".equalsIgnoreCase(authType))
            {
                Logger.logNotice("No client authentication shall be used at the connector according to the imported configuration.");
            }
            else if ("basic".equalsIgnoreCase(authType))
            {
                // Extract the username and password for basic auth.
                Logger.logNotice("Username and password authentication shall be used at the connector according to the imported configuration.");
                
                final XmlAttribute usernameAttr = konnektorNode.getAttributeObject("username");
                if (null == usernameAttr)
                    throw new ParseException("username attribute for basic client authentication not found in the imported connector configuration from '"
                        + file.getAbsolutePath() + "'.", 0);
                this.setHttpUserName(usernameAttr.toString());
                
                final XmlAttribute passwordAttr = konnektorNode.getAttributeObject("password");
                if (null == passwordAttr)
                    throw new ParseException("password attribute for basic client authentication not found in the imported connector configuration from '"
                        + file.getAbsolutePath() + "'.", 0);
                this.setHttpUserPassword(passwordAttr.toString());
            }
            else if ("certificate".equalsIgnoreCase(authType))
            {
                Logger.logNotice("Client certificate authentication shall be used at the connector according to the imported configuration.");

                final XmlAttribute certKeyAttr = konnektorNode.getAttributeObject("clientAuthKeyPkcs12");
                if (null == certKeyAttr)
                    throw new ParseException("clientAuthKeyPkcs12 attribute for certificate client authentication not found in the imported connector configuration from '"
                        + file.getAbsolutePath() + "'.", 0);
                final XmlAttribute certPasswordAttr = konnektorNode.getAttributeObject("clientAuthKeyPkcs12Password");
                if (null == certPasswordAttr)
                    throw new ParseException("clientAuthKeyPkcs12Password attribute for certificate client authentication not found in the imported connector configuration from '"
                        + file.getAbsolutePath() + "'.", 0);
                try
                {
                    final byte[] pkcs12 = Base64Codec.decode(certKeyAttr.toString());
                    final X509CertImpl[] certs = new SoftKeyCard(new CertChain(pkcs12, (byte[][]) null), certPasswordAttr.toString()).getAuthCertificates();
                    if (null == certs || certs.length < 1)
                        throw new ParseException("The clientAuthKeyPkcs12 attribute for certificate client authentication in the imported connector configuration from '"
                            + file.getAbsolutePath() + "' does not contain an authentication certificate.", 0);
                    Logger.logNotice("The certificate of '" + certs[0].getTitle() + "' shall be used for client authentication at the connector according to the imported configuration.");
                    this.setTlsClientAuthKeyBase64(pkcs12);
                    this.setTlsClientAuthKeyPassword(certPasswordAttr.toString());
                }
                catch (Exception e)
                {
                    Logger.logThrowable(e);
                    throw new ParseException("The clientAuthKeyPkcs12Password attribute does not match the clientAuthKeyPkcs12 for certificate client authentication in the imported connector configuration from '"
                        + file.getAbsolutePath() + "' or clientAuthKeyPkcs12 is not in PKCS#12 format: " + e.getMessage(), 0);
                }
            }
            else
                throw new ParseException("Invalid type '" + authType + "' of client authentication found in the imported connector configuration from '"
                    + file.getAbsolutePath() + "'.", 0);
        }

        this.setConnectorUrl(serviceDirectoryAttr.toString());

        try
        {
            mandantIdNode = root.getChild("MandantId");
        }
        catch (ParseException e)
        {
            Logger.logThrowable(e);
            throw new ParseException("Could not parse the MandantId node in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        }
        if (null == mandantIdNode)
            throw new ParseException("MandantId node not found in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);

        final XmlAttribute mandantIdAttr = mandantIdNode.getAttributeObject("id");
        if (null == mandantIdAttr)
            throw new ParseException("id attribute not found in the MandantId node of the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        this.setMandantId(mandantIdAttr.toString());
        
        try
        {
            clientSystemIdNode = root.getChild("ClientSystemId");
        }
        catch (ParseException e)
        {
            Logger.logThrowable(e);
            throw new ParseException("Could not parse the ClientSystemId node in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        }
        if (null == clientSystemIdNode)
            throw new ParseException("ClientSystemId node not found in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);

        final XmlAttribute clientSystemIdAttr = clientSystemIdNode.getAttributeObject("id");
        if (null == clientSystemIdAttr)
            throw new ParseException("id attribute not found in the ClientSystemId node of the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        this.setClientSystemId(clientSystemIdAttr.toString());

        try
        {
            workplaceIdNode = root.getChild("WorkplaceId");
        }
        catch (ParseException e)
        {
            Logger.logThrowable(e);
            throw new ParseException("Could not parse the WorkplaceId node in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        }
        if (null == workplaceIdNode)
            throw new ParseException("WorkplaceId node not found in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);

        final XmlAttribute workplaceIdAttr = workplaceIdNode.getAttributeObject("id");
        if (null == workplaceIdAttr)
            throw new ParseException("id attribute not found in the WorkplaceId node of the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        this.setWorkplaceId(workplaceIdAttr.toString());

        try
        {
            userIdNode = root.getChild("UserId");
        }
        catch (ParseException e)
        {
            Logger.logThrowable(e);
            throw new ParseException("Could not parse the UserId node in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        }
        if (null == userIdNode)
            throw new ParseException("UserId node not found in the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);

        final XmlAttribute userIdAttr = userIdNode.getAttributeObject("id");
        if (null == userIdAttr)
            throw new ParseException("id attribute not found in the UserId node of the imported connector configuration from '"
                + file.getAbsolutePath() + "'.", 0);
        this.setUserId(userIdAttr.toString());
      
        this.setConnectorActive(true);
    }

    /** Sets the flag whether the connector is active. */
    public void setConnectorActive(final boolean connectorActive)
    {
        this.setProperty("connectorActive", Boolean.toString(connectorActive));
    }
    /** Returns whether the connector is active. */
    public boolean isConnectorActive()
    {
        return Boolean.parseBoolean(this.getProperty("connectorActive"));
    }
    
    /** Sets the base URL of the connector; a trailing "connector.sds" is removed. */
    public void setConnectorUrl(String connectorUrl)
    {
    	// Always store the URL without the trailing ".../connector.sds".
    	final String connectorSdsSuffix = "connector.sds";
    	if (null != connectorUrl && connectorUrl.toLowerCase().endsWith(connectorSdsSuffix))
    		connectorUrl = connectorUrl.substring(0, connectorUrl.length() - connectorSdsSuffix.length());
        this.setProperty("connectorUrl", connectorUrl);
    }
    /** Returns the base URL of the connector without the trailing "connector.sds". */
    public String getConnectorUrl()
    {
        return this.getProperty("connectorUrl");
    }
    
    /** Sets the MandantId. */
    public void setMandantId(final String mandantId)
    {
        this.setProperty("mandantId", mandantId);
    }
    /** Returns the MandantId. */
    public String getMandantId()
    {
        return this.getProperty("mandantId");
    }
    
    /** Sets the WorkplaceId. */
    public void setWorkplaceId(final String workplaceId)
    {
        this.setProperty("workplaceId", workplaceId);
    }
    /** Returns the WorkplaceId. */
    public String getWorkplaceId()
    {
        return this.getProperty("workplaceId");
    }
    
    /** Sets the ClientSystemId. */
    public void setClientSystemId(final String clientSystemId)
    {
        this.setProperty("clientSystemId", clientSystemId);
    }
    /** Returns the ClientSystemId. */
    public String getClientSystemId()
    {
        return this.getProperty("clientSystemId");
    }

    /** Sets the UserId to be used for communication with the connector. */
    public void setUserId(final String userId)
    {
        this.setProperty("userId", userId);
    }
    /** Returns the UserId to use in connector communication. */
    public String getUserId()
    {
        return this.getProperty("userId");
    }
  
    /** Sets the user name of the connector configuration -
     *  this may or may not be empty (optional)! */
    public void setHttpUserName(final String httpUserName)
    {
        this.setProperty("httpUserName", httpUserName);
    }
    /** Returns the user name of the connector configuration - may be null or empty. */
    public String getHttpUserName()
    {
        return this.getProperty("httpUserName");
    }

    /** Sets the user password of the connector configuration -
     *  this may or may not be empty (optional)! */
    public void setHttpUserPassword(final String httpUserPassword)
    {
        this.setProperty("httpUserPassword", httpUserPassword);
    }
    /** Returns the user password of the connector configuration - may be null or empty. */
    public String getHttpUserPassword()
    {
        return this.getProperty("httpUserPassword");
    }

    /** Sets the expected DER encoding of the connector's TLS certificate; it is stored Base64-encoded. */
    public void setAllowedConnectorTlsCertDer(final byte[] der)
    {
    	if (null == der)
    		this.remove("allowedConnectorTlsCertDer");
    	else
    		this.setProperty("allowedConnectorTlsCertDer", Base64Codec.encode(der));
    }
    /** Returns the expected DER encoding of the connector's TLS certificate. */
    public byte[] getAllowedConnectorTlsCertDer()
    {
    	final String property = this.getProperty("allowedConnectorTlsCertDer");
        return null == property ? null : Base64Codec.decode(property);
    }

    /** Sets the PKCS #12 key and certificate used for client authentication with the connector. */
    public void setTlsClientAuthKeyBase64(final byte[] pkcs12)
    {
    	if (null == pkcs12)
    		this.remove("tlsClientAuthKeyBase64");
    	else
    		this.setProperty("tlsClientAuthKeyBase64", Base64Codec.encode(pkcs12));
    }
    /** Returns the PKCS #12 key and certificate used for client authentication with the connector. */
    public byte[] getTlsClientAuthKeyBase64()
    {
    	final String property = this.getProperty("tlsClientAuthKeyBase64");
        return null == property ? null : Base64Codec.decode(property);
    }
    
    /** Sets the plain-text password of the encrypted PKCS #12 key and certificate used for client authentication with the connector. */
    public void setTlsClientAuthKeyPassword(final String password)
    {
        this.setProperty("tlsClientAuthKeyPassword", password);
    }
    /** Returns the plain-text password of the encrypted PKCS #12 key and certificate used for client authentication with the connector. */
    public String getTlsClientAuthKeyPassword()
    {
        return this.getProperty("tlsClientAuthKeyPassword");
    }
}
