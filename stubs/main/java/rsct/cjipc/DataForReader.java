/*
 * Stand-in for the Reiner SCT cyberJack IPC client library (rsct.cjipc, a vendor jar that is
 * not available here). Compiled alongside the main code, left out of SecAuthenticator.jar.
 */
package rsct.cjipc;

/** One CT-API data exchange: the command with its addresses, and the response. */
public class DataForReader {
    /** The command APDU. */
    public byte[] command;
    /** Destination address: 0 = card, 1 = terminal. */
    public byte dad;
    /** Source address: 2 = host. */
    public byte sad;
    /** The response, status word included; set by {@link CyberJackIpClient#data}. */
    public byte[] response;
}
