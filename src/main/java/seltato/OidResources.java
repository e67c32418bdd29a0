package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Querys object identifier designations from a common resource file
    either loaded via the given resource loader or from the given path.
*/
public class OidResources
{
    private ResourceLoader loader;

    private static ConfigSource bundle;

    /** Tries to load the property resource file according to the
	given language and country (<b>oid_language_country.properties</b>).
	First it is searched via the given loader, then by its path.
	<p>
	If this fails it also tries to load
	<b>oid_language.properties</b> in the same way. 
	<br>
	If this also fails then as last try <b>oid.properties</b> is
	loaded.
	@param appLoader The resource loader for the resource. May be
	null.
	@param aLanguage The current user's iso language code.
	@param aCountry The current user's iso country code.
	@exception ConnectorException If after all trials no property
	file could be loaded.
    */
    public OidResources (ResourceLoader appLoader, String aLanguage, 
			 String aCountry) 
	throws ConnectorException {
	loader = appLoader;

	// only operate if no bundle is loaded yet
	if (null == bundle) {
	    bundle = loadBundle(aLanguage, aCountry);
	}

	if (null == bundle) {
	    throw new ConnectorException
		(2, "No OID resource bundle found for " +
		 aLanguage + "_" + aCountry);
	}

    } // OidResources (ResourceLoader, String, String)
    

    /** Loads a properties resource bundle.
    */
    private final ConfigSource loadBundle (String aLanguage, 
					   String aCountry) {
	ConfigSource bundle = null;
	
	StringBuffer partName = new StringBuffer (); 

	// Try to load the most specific file.
	partName.append("welroren/pkcs/oid/oid");
	partName.append("_");
	partName.append(aLanguage);
	partName.append("_");
	partName.append(aCountry);
	partName.append(".properties");
	bundle = loadBundleFile(partName.toString());
	if (null == bundle) {
	    partName.setLength(0);
	    partName.append("welroren/pkcs/oid/oid");
	    partName.append("_");
	    partName.append(aLanguage);
	    partName.append(".properties");
	    bundle = loadBundleFile(partName.toString());
	    if (null == bundle) {
		// Try to load the default file.
		partName.setLength(0);
		partName.append("welroren/pkcs/oid/oid");
		partName.append(".properties");
		bundle = loadBundleFile(partName.toString());
		if (null == bundle) {
		    Logger.logInfo("oid property filename not found");
		}
	    }
	}
	
	return bundle;

    } // loadBundle (String, String)



    /** Loads a properties resource file.
    */
    private final ConfigSource loadBundleFile (String aPartName) {
	ConfigSource bundle = null;

        try {
	    if (null != loader) {
		byte[] content = loader.getEntry (aPartName);
		if (null != content) {
		    bundle = new ConfigSource
			(new ByteArrayInputStream(content));
		    Logger.logInfo("load " + aPartName + " from resource OK");
		}
	    }
	    if (null == bundle) {
		bundle = new ConfigSource(aPartName); // not found via the loader
	    }
        }
	catch (IOException e) {
	    Logger.logThrowable(e);
        }

	return bundle;

    } // loadBundleFile(String aPartName)



    /** Returns true when the resource with OID labels is loaded
	properly. False otherwise.
    */
    public static boolean isLoaded() {
	return null != bundle;

    } // isLoaded


    /** Returns the human-readable designation of an OID string as
	looked up in the properties file. Never returns null.
	
	@param anOID The object identifier to look up.
	@return The designation, or {@code anOID} if there is none.
    */
    public static String lookup (String anOID) { 
	String bundleDesig = null;
	
	if (null != bundle) {
	    bundleDesig = bundle.getProperty(anOID);
	}
	if (null == bundleDesig) { 
	    bundleDesig = anOID;
	}
	
	return bundleDesig;

    } // lookup


    /** Returns the label associated to the given OID string as
	human-readable designation. The designation is looked up in the
	properties file.
	
	@param anOID The object identifier to look up.
	@param aDefault Returned if the properties have no mapping for
	{@code anOID}.
	@return The designation or {@code aDefault}; null if no
	properties are loaded.
    */
    public static String findOid (String anOID,
				  String aDefault) { 
	String bundleDesig = null;

	if (null != bundle) {
	    bundleDesig = bundle.getProperty(anOID, aDefault);
	}

	return bundleDesig;

    } // findOid


} // class OidResources
