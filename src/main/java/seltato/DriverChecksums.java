package seltato;

/**
 * The maker's SHA-256 checksums of its native card reader driver files (scdriver.jar).
 * The driver files and their checksums are not part of these sources: every value here is
 * empty, so that no file passes {@link CardReaderManager#verifyDriverFile}.
 */
public final class DriverChecksums {
	private DriverChecksums() {
	}

	/** secctapi.dll */
	public static final byte[] SECCTAPI_DLL = new byte[0];
	/** secctapi64.dll */
	public static final byte[] SECCTAPI64_DLL = new byte[0];
	/** libsecCtApiLux86.so */
	public static final byte[] LIB_SEC_CT_API_LUX86_SO = new byte[0];
	/** libsecCtApiLux86_64.so */
	public static final byte[] LIB_SEC_CT_API_LUX86_64_SO = new byte[0];
	/** libsecCtApiMacOSX.jnilib */
	public static final byte[] LIB_SEC_CT_API_MACOSX = new byte[0];
	/** libsecPcscMacOSX.jnilib */
	public static final byte[] LIB_SEC_PCSC_MACOSX = new byte[0];
	/** secpkcs11.dll */
	public static final byte[] SECPKCS11_DLL = new byte[0];
	/** secpkcs11_64.dll */
	public static final byte[] SECPKCS11_64_DLL = new byte[0];
	/** secpcsclib.dll */
	public static final byte[] SECPCSCLIB_DLL = new byte[0];
	/** secpcsclib64.dll */
	public static final byte[] SECPCSCLIB64_DLL = new byte[0];
	/** libsecpcsc.so */
	public static final byte[] LIBSECPCSC_SO = new byte[0];
	/** libsecpcsc64.so */
	public static final byte[] LIBSECPCSC64_SO = new byte[0];
}
