package seltato;

import java.io.File;

/**
 * Helpers for the platform's file names.
 */
public final class PlatformUtils {
	private PlatformUtils() {
	}

	/**
	 * @param path a file path.
	 * @return the name of the file, without its directories.
	 */
	public static String getFileName(String path) {
		return new File(path).getName();
	}
}
