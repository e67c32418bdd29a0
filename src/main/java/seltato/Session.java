package seltato;

public interface Session {

	/**
	 * Gets the connector configuration.
	 * @return The configuration
	 */
	public ConnectorConfig getContext2();
	
	/**
	 *  Closes this session.
	 */
	public void close();
}
