/*
 * Builds the card reader driver paths for the running OS and checks that the driver files in the
 * directory from getDriverDirectory exist and pass a checksum. A subclass calls loadDrivers, which
 * stores the chosen paths in driverRef and, when asked, runs areDriversPresent. areDriversPresent
 * calls checkDriver once per expected file. checkDriver copies a missing file out of
 * readDriverFromJar, verifies it through CardReaderManager.verifyDriverFile, and on a bad checksum
 * deletes it and tries the jar copy again. The base readDriverFromJar returns null, so unless a
 * subclass overrides it a missing or bad file fails the check.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
  Factory for smart card units that also locates and checks the card reader drivers.
*/
public abstract class CardDriverFactory {
  /**
   * Null until loadDrivers runs. It then holds the PKCS#11, CT-API and PC/SC paths, and the
   * PKCS#11 path is null on Linux and Mac OS X.
   */
  protected KeyStoreProvider driverRef;
  private AttributeCertParser driverConfig;
  protected CardDriverFactory(AttributeCertParser driverConfig2) {
    driverConfig = driverConfig2;
    Logger.logFine("Creating smart card unit factory.");
  }
  protected void loadDrivers(boolean verifyChecksums) throws OcspException {
    String dir = getDriverDirectory();
    // Adds a trailing separator so the file names below can be appended directly, e.g. "/opt/drv"
    // becomes "/opt/drv/".
    if (!dir.endsWith(File.separator)) {
      dir += File.separator;
    }
    String pkcs = dir;
    String ctapi = dir;
    String scard = dir;
    String os = System.getProperty("os.name");
    // The JVM reports "32" or "64" here; if the property is absent, is64Bit stays false and the
    // 32-bit names are used.
    String value = System.getProperty("sun.arch.data.model");
    boolean is64Bit = false;
    if (null != value) {
      is64Bit = value.equals("64");
    }
    // 32bit vs 64bit
    String pkcsPath, ctapiPath, scardPath;
    // Only the exact os.name values "Linux" and "Mac OS X" are matched; any other value falls
    // through to the DLL names.
    if ("Linux".equals(os)) {
      pkcsPath = null;
      ctapiPath = ctapi + (is64Bit ? "libsecCtApiLux86_64.so" : "libsecCtApiLux86.so");
      scardPath = scard + (is64Bit ? "libsecpcsc64.so" : "libsecpcsc.so");
    } else if ("Mac OS X".equals(os)) {
      pkcsPath = null;
      ctapiPath = ctapi + "libsecCtApiMacOSX.jnilib";
      scardPath = scard + "libsecPcscMacOSX.jnilib";
    } else {
      pkcsPath = pkcs + (is64Bit ? "secpkcs11_64.dll" : "secpkcs11.dll");
      ctapiPath = ctapi + (is64Bit ? "secctapi64.dll" : "secctapi.dll");
      scardPath = scard + (is64Bit ? "secpcsclib64.dll" : "secpcsclib.dll");
    }
    driverRef = new KeyStoreProvider(pkcsPath, ctapiPath, scardPath);
    // With verifyChecksums false the paths are stored without touching any file. With it true,
    // every file for the OS is checked, both the 32-bit and the 64-bit names, not only the ones
    // just chosen.
    if (verifyChecksums && !areDriversPresent()) {
      throw new OcspException(608, true, "Missing card reader driver file or bad driver checksum.");
    }
  }
  protected AttributeCertParser getConfig2() {
    return driverConfig;
  }
  protected abstract String getDriverDirectory();
  protected abstract byte[] getSignerIcon();
  /**
   * Returns false as soon as one file fails, because && stops there, so later files are neither
   * restored nor checked. Any exception is logged and also yields false.
   */
  public boolean areDriversPresent() {
    boolean result = false;
    try {
      String os = System.getProperty("os.name");
      if ("Linux".equals(os)) {
        result =
          checkDriver(getDriverDirectory() + File.separator + "libsecCtApiLux86.so") &&
          checkDriver(getDriverDirectory() + File.separator + "libsecCtApiLux86_64.so") &&
          checkDriver(getDriverDirectory() + File.separator + "libsecpcsc.so") &&
          checkDriver(getDriverDirectory() + File.separator + "libsecpcsc64.so");
        } else if ("Mac OS X".equals(os)) {
          result =
            checkDriver(getDriverDirectory() + File.separator + "libsecCtApiMacOSX.jnilib") &&
            checkDriver(getDriverDirectory() + File.separator + "libsecPcscMacOSX.jnilib");
        } else {
        result =
          checkDriver(getDriverDirectory() + File.separator + "secctapi.dll") &&
          checkDriver(getDriverDirectory() + File.separator + "secctapi64.dll") &&
          checkDriver(getDriverDirectory() + File.separator + "secpkcs11.dll") &&
          checkDriver(getDriverDirectory() + File.separator + "secpkcs11_64.dll") &&
          checkDriver(getDriverDirectory() + File.separator + "secpcsclib.dll") &&
          checkDriver(getDriverDirectory() + File.separator + "secpcsclib64.dll");
      }
    } catch(Exception e) {
      Logger.logThrowable(e);
    }
    return result;
  }
  /**
   * Returns true only when the file on disk, or a jar copy that passed verification, has a valid
   * checksum.
   */
  private final boolean checkDriver(String path) {
    InputStream content = null;
    File file2 = new File(path);
    // extract driver from the jar file if necessary
    if (!file2.exists()) {
      byte[] content2 = readDriverFromJar(PlatformUtils.getFileName(path));
      if (null == content2) {
        Logger.logError("Card reader driver file " + path + " is missing.");
        return false;
      }
      // Verification reads these in-memory bytes, so a failed write to disk is logged but does not
      // stop the check.
      content = new ByteArrayInputStream(content2);
      try {
        Logger.logFine("Will write driver from jar file to file '" + path + "'.");
        FileIo.writeFile(path, content2);
      } catch(Exception e) {
        Logger.logError("Cannot copy driver to '" + path + "':" + e.getMessage());
        Logger.logThrowable(e);
      }
    }
    boolean result = false;
    try {
      if (null == content) {
        content = new FileInputStream(file2);
      }
      result = CardReaderManager.verifyDriverFile(content, path);
      // The stream is closed before a possible delete of the same file.
      content.close();
      if (!result) {
        Logger.logError("Wrong checksum for '" + path + "'. Will delete the file.");
        // The file is deleted before a replacement is looked for. If no jar copy exists, the
        // driver stays absent and false is returned.
        file2.delete();
      } else {
        return true;
      }
      // replace bad file by copy from jar
      byte[] content2 = readDriverFromJar(PlatformUtils.getFileName(path));
      if (null != content2) {
        content = new ByteArrayInputStream(content2);
        result = CardReaderManager.verifyDriverFile(content, path);
        content.close();
        // The jar copy is written to disk only after its own bytes pass verification. A failing
        // copy returns false at once.
        if (result) {
          FileIo.writeFile(path, content2);
        } else {
          return false;
        }
        try {
          Logger.logFine("Correct checksum for driver from jar file. Will write driver from jar file to file '" + path + "'.");
          FileIo.writeFile(path, content2);
        } catch(Exception e) {
          Logger.logError("Cannot copy driver to '" + path + "':" + e.getMessage());
          Logger.logThrowable(e);
        }
      }
    } catch(Exception e) {
      Logger.logError("Cannot compute checksum for " + path + " :" + e.toString());
    }
    return result;
  }
  /**
   * Returns null by default. A subclass returns the bundled bytes for a file name, or null if it
   * has none.
   */
  protected byte[] readDriverFromJar(String fileName) { return null; }
  /**
   * Sends an alert about a critical event of a sign unit.
   * @param alertMsg the event message.
   */
  protected void sendAlert(String alertMsg) {
    Logger.logError("Alert: " + alertMsg);
  }

  protected abstract ReaderSettings getContext();
  protected abstract void reportError(String message);
}
