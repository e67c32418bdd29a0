/*
 * Interface for a back end that reports readiness and turns a command plus PIN layout values into
 * result bytes.
 */
package seltato;

public interface Signer {
    boolean isReady();
    byte[] process(byte[] command,
                   int pinPosition,
                   byte pinFormat,
                   int minLength,
                   int maxLength,
                   InputDialog dialog) throws ConnectorException;
}
