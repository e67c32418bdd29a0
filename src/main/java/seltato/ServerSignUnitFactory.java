package seltato;

/**
 * Sign unit factory that uses a given resource JAR.
 * 
 */

public class ServerSignUnitFactory
    extends AbstractSignUnitFactory
{

    /**
     * The single constructor.
     * @param config the configured settings.
     * @param jar the resource JAR.
     * @param connector for parsing attribute certificates.
     * @throws OcspException
     */
    public ServerSignUnitFactory(ReaderSettings config, ResourceLoader jar,
                                 AttributeCertParser connector)
    throws OcspException
    {
        // A null server JAR makes the base constructor skip its own loading, and false defers the
        // driver setup to enableSearch.
        super(config, connector, false, null);

        // Fonts and the override JAR are not registered for this JAR.
        initOids(jar);
    } // ServerSignUnitFactory

    /**
     * Load the smart card drivers.
     */
    public void enableSearch()
        throws OcspException
    {
        // initialize the smart card interface (PKCS#11 drivers)
        loadDrivers(true);
    } // enableSearch

    /**
     * Does nothing.
     */
    @Override
    protected void reportError(String message){
    } // reportError

} // class ServerSignUnitFactory
