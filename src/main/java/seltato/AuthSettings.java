package seltato;

public class AuthSettings extends ReaderSettings implements SignUnitMarker
{
    public boolean getSignatureCertChoice()
    {
        return readBoolean("secappserver.masterpassword.readfromconsole", false);
    }
    
    /** @return <code>true</code> if the use of the jdk url connection is 
     * explicitly enabled. */
    @Override
    public boolean isJdkUrlConnectionEnabled()
    {
        return readJdkUrlConnection(false); 
    }

    @Override
    public boolean isSupportReaderIpc()
    {
    	return readBoolean("welroren.supportreaderipc", true);
    }
}
