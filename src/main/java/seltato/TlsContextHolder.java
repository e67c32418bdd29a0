/*
 * Exposes a TLS session cache together with a port and a timeout value.
 */
package seltato;

public interface TlsContextHolder {
	TlsSessionCache getSessionCache();

	int getPort();

	int getTimeout();
}
