package welroren.windows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Windows registry (through the system's reg.exe).
 */
public class WinTools {
	/** Predefined root keys, as the Win32 API numbers them. */
	private static final long HKEY_CLASSES_ROOT = 0x80000000L, HKEY_CURRENT_USER = 0x80000001L,
			HKEY_LOCAL_MACHINE = 0x80000002L, HKEY_USERS = 0x80000003L;

	private final Map<Long, String> openKeys = new HashMap<Long, String>();
	private long nextHandle = 1;

	/**
	 * Opens a registry key.
	 * @param hkey a predefined root key (e.g. -2147483646 = HKEY_LOCAL_MACHINE) or an open key.
	 * @param subKey path of the key below hkey.
	 * @param access wanted access rights; reading is all this class does.
	 * @return handle of the open key.
	 * @throws IOException if the key does not exist or cannot be read.
	 */
	public synchronized long regOpenKeyEx(long hkey, String subKey, long access) throws IOException {
		String path = keyPath(hkey) + "\\" + subKey;
		query(path, null);
		openKeys.put(Long.valueOf(nextHandle), path);
		return nextHandle++;
	}

	/**
	 * Reads a string value of an open key.
	 * @param hkey handle from {@link #regOpenKeyEx}.
	 * @param valueName name of the value.
	 * @return the value, null if the key has no such value.
	 * @throws IOException if the registry cannot be read.
	 */
	public synchronized String regQueryValueEx(long hkey, String valueName) throws IOException {
		String prefix = valueName + "    REG_";
		try {
			for (String line : query(keyPath(hkey), valueName).split("\r?\n")) {
				line = line.trim();
				if (line.startsWith(prefix)) {
					int i = line.indexOf("    ", prefix.length());
					return i < 0 ? "" : line.substring(i + 4);
				}
			}
		} catch (IOException e) {
			if (!openKeys.containsKey(Long.valueOf(hkey))) {
				throw e;
			}
		}
		return null;
	}

	/**
	 * Closes a key opened with {@link #regOpenKeyEx}.
	 * @param hkey the handle.
	 */
	public synchronized void regCloseKey(long hkey) {
		openKeys.remove(Long.valueOf(hkey));
	}

	private String keyPath(long hkey) throws IOException {
		if (HKEY_CLASSES_ROOT == (hkey & 0xFFFFFFFFL)) return "HKCR";
		if (HKEY_CURRENT_USER == (hkey & 0xFFFFFFFFL)) return "HKCU";
		if (HKEY_LOCAL_MACHINE == (hkey & 0xFFFFFFFFL)) return "HKLM";
		if (HKEY_USERS == (hkey & 0xFFFFFFFFL)) return "HKU";
		String path = openKeys.get(Long.valueOf(hkey));
		if (null == path) {
			throw new IOException("Registry key handle " + hkey + " is not open.");
		}
		return path;
	}

	/** Runs reg.exe QUERY and returns its output. */
	private static String query(String path, String valueName) throws IOException {
		ProcessBuilder pb = null == valueName ? new ProcessBuilder("reg", "query", path)
				: new ProcessBuilder("reg", "query", path, "/v", valueName);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()));
		for (String line = r.readLine(); null != line; line = r.readLine()) {
			out.append(line).append('\n');
		}
		try {
			if (0 != p.waitFor()) {
				throw new IOException("Cannot read registry key " + path + ": " + out.toString().trim());
			}
		} catch (InterruptedException e) {
			throw new IOException("Interrupted while reading registry key " + path);
		}
		return out.toString();
	}
}
