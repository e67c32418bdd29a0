package seltato;

import java.awt.Color;
import java.util.Properties;

/** Settings used by the client. */
public class ClientSettings extends ReaderSettings
{
	/** Creates new object.
     * Initializes extended properties with values from the argument. */
    public ClientSettings(ConfigSource src, Properties extProps)
    {
        super(src);
        getProperties().addProperties(extProps);
    }
    
    /** @return <code>null</code>
     * Implementation of <code>ReaderSettings.getConfigDir</code>. */
    @Override
    public String getConfigDir()
    {
    	return null;
    }
    
    /** @return <code>null</code>
     * Implementation of <code>ReaderSettings.getLogDir</code>.*/
    @Override
    public String getLogDir()
    {
    	return null;
    }
    
    /**
     * @return The port that the secrouter listens on.
     */
    public int getSecRouterPort()
    {
    	return getProperties().getInt("seltato.secrouter.port", 443);
    }
    
    /**
     * @param subKeyIndex The sub key index for which to return a tls certificate,
     * or 0 for the default certificate.
     * @return The certificate that must be used to connect to the
     * sec router for the specified sub key index.
     */
    public String getTlsCertificate(int subKeyIndex)
    {
    	String cert = getProperties().getProperty("seltato.secrouter.tlscert." + 
    		subKeyIndex, null);
    	String defaultCert = getProperties().getProperty(
    		"seltato.secrouter.tlscert", null);
    	if(subKeyIndex > 0) return cert;
    	else if(cert == null) return defaultCert;
    	else return cert;
    }
    
    /**
     * @return The background color to be used when constructing a status panel for
     * this properties file. This is <code>Color.white</code> by default.
     */
    public Color getStatusPanelBackground()
    {
        return getProperties().getColor("welroren.dialog.statuspanel.background.color", 
            new Color(255, 255, 255));
    }
    
    /**
     * @return The foreground color to be used when constructing a status panel for
     * this properties file. This is <code>new Color(0, 51, 153)</code> by default.
     */
    public Color getStatusPanelForeground()
    {
        return getProperties().getColor("welroren.dialog.statuspanel.foreground.color", 
            new Color(0, 0x33, 0x99));
    }
    
	public Color getGreyButtonFontColor()
	{
		return getProperties ().getColor ("welroren.buttons.grey.fontcolor",
			Color.BLACK);
	}
	
	public Color getGreyButtonOverFontColor()
	{
		return getProperties ().getColor ("welroren.buttons.grey.overfontcolor",
			Color.BLACK);
	}

	public Color getYellowButtonFontColor()
	{
		return getProperties ().getColor ("welroren.buttons.yellow.fontcolor",
			Color.BLACK);
	}

	public Color getYellowButtonOverFontColor()
	{
		return getProperties ().getColor ("welroren.buttons.yellow.overfontcolor",
			Color.BLACK);
	}
    
    /**
     * @return Returns <code>true</code> if the client should look automatically for 
     * connected smartcard readers. This default value is <code>false</code>.
     */
    public boolean isSmartcardAutoSearch()
    {
        return getProperties().getProperty("seltato.smartcardautosearch", "off").equalsIgnoreCase("on");
    }

    /** Checks if software keys are allowed to be used. The default is <code>false</code>. */
    public boolean isSoftwareKeyAllowed()
    {
        return this.getProperties().getProperty("seltato.allowsoftwarekey", "off").equalsIgnoreCase("on");
    }

    /** Checks if an ID is allowed to be used to log in. The default is <code>true</code>. */
    public boolean isIdLoginAllowed()
    {
        return this.getProperties().getProperty("seltato.allowsecsignid", "on").equalsIgnoreCase("on");
    }

    /**
     * @return Returns the cipher id for encryption of the connection. Defaults to 5.
     */
    public int getCipherId()
    {
        return this.getProperties().getInt("seltato.encryption.cipherid", 5);
    }

    /** Returns the server host name from the configuration file.
     * @param defaultHost The host that should be used as default.
     * @return The host from the configuration file or the default host if the configuration file does not specify a host.
     */
    public String getSecRouterHost(String defaultHost)
    {
        return this.getProperties().getProperty("seltato.secrouter.host", defaultHost);
    }
    
    /** Returns the host from the configuration file for the ID server or the default
     * host if no host is given in the configuration file.
     * @return The host in the configuration file for the ID server or the default host
     * if nothing is configured.
     */
    public String getIdServerHost()
    {
        return this.getProperties().getProperty("seltato.secsignid.host", "id1.idserver.example");
    }

    /** Returns the port for the ID server from the configuration file, or 25100 if nothing is configured.
     * @return The port for the ID server from the configuration file, or 25100 if nothing is configured.
     */
    public int getIdServerPort()
    {
        return this.getProperties().getInt("seltato.secsignid.port", 25100);
    }

    /** Gets the software crypto key file, or <code>null</code> if none is configured. */
    public String getSoftwareKey()
    {
        return this.getProperties().getProperty("seltato.softwarekey");
    }

    /** Gets the software crypto certificate file, or <code>null</code> if none is configured. */
    public String getSoftwareCert()
    {
        return this.getProperties().getProperty("seltato.softwarecert");
    }
    
    /** Gets the software crypto key holder. */
    public String getSoftwareCertHolder()
    {
        return this.getProperties().getProperty("seltato.softwarecertholder");
    }

    /** @return <code>true</code> if the soft key file must exist. Defaults to <code>false</code>. */
    public boolean isSoftKeyFileMustExist()
    {
    	return readBoolean("seltato.softkeyfilemustexist", false);
    }
}
