package seltato;

/**
 * Paths of the native card reader drivers: PKCS#11, CT-API and PC/SC.
 */
public class KeyStoreProvider {
	private final String pkcs11Path, ctApiPath, pcscPath;

	/**
	 * @param pkcs11Path path of the PKCS#11 bridge library, null if there is none.
	 * @param ctApiPath path of the CT-API library.
	 * @param pcscPath path of the PC/SC library.
	 */
	public KeyStoreProvider(String pkcs11Path, String ctApiPath, String pcscPath) {
		this.pkcs11Path = pkcs11Path;
		this.ctApiPath = ctApiPath;
		this.pcscPath = pcscPath;
	}

	/** @return path of the PKCS#11 bridge library, null if there is none. */
	public String getPkcs11DriverPath() { return pkcs11Path; }

	/** @return path of the CT-API library. */
	public String getCtApiDriverPath() { return ctApiPath; }

	/** @return path of the PC/SC library. */
	public String getPcscDriverPath() { return pcscPath; }
}
