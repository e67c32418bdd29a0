package seltato;

/**
 * Interface for a class that allows to access ".secommerce" configuration files.
 * 
 */
public interface DataDirProvider {

	/**
	 * Return home directory for configuration files
	 * @return path to home directory
	 */
	public String getDataDir();
}
