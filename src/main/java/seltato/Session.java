package seltato;

/**
 * Gives access to the connector configuration and persists changes made to it.
 */
public interface Session {

	/**
	 * Gets the connector configuration.
	 * @return The configuration
	 */
	public ConnectorConfig getConnectorConfig();
	
	/**
	 *  Saves the connector configuration.
	 */
	public void saveConnectorConfig();
}
