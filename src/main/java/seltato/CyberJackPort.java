package seltato;

/**
 * A CT-API port of a Reiner SCT cyberJack reader that is connected through IPC.
 */
public final class CyberJackPort extends ReinerCyberJackReader {

    /**
     * Construct and open a {@link CyberJackPort}.
     * 
     * @param scard
     *            CT-API connector of the cyberJack IPC reader.
     * @param iPort
     *            index of the CT API virtual port.
     */
    public CyberJackPort(CardApduTransport parent, CyberJackIpReader scard, int iPort) throws SecException {
        super(parent, scard, iPort);
    }

    @Override
    public String getDescription() {
        return new StringBuilder().append("CT-API Port").append(getPortNumber()).append(" ").append("Reiner SCT cyberJack IPC").append(" ").append(getInfo()).toString();
    }
}
