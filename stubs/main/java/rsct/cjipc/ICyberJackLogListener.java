/*
 * Stand-in for the Reiner SCT cyberJack IPC client library (rsct.cjipc, a vendor jar that is
 * not available here). Compiled alongside the main code, left out of SecAuthenticator.jar.
 */
package rsct.cjipc;

/** Receives the log messages of the IPC client. */
public interface ICyberJackLogListener {
    /** @param message one log message. */
    void writeLogMessage(String message);
}
