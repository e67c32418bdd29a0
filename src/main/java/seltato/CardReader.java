/*
 * Chooses and opens a card reader back end by trying PC/SC, then CT-API, then PKCS#11 until one
 * factory returns a reader. open holds the shared monitor for the whole search. setState, called
 * from another thread, changes the static state and wakes a search that is waiting for the user to
 * pick a reader through the CardFilter. Concrete readers implement transmit, close and the query
 * methods, and can record messages through logMessage, which keeps a bounded history.
 */
package seltato;

import java.util.LinkedList;

import welroren.windows.WinTools;

public abstract class CardReader {
  public static final String[] KNOWN_READER_NAMES = { "CCV Card Star Medic 2", "Cherry SmartBoard", "German Telematics", "Hypercom", "Kobil Kaan", "Omnikey CardMan", "Orga", "Reiner SCT cyberJack", "SCM Chipdrive Pinpad", "SCM Chipdrive desktop pro", "SCM eHealth", "Towitoko Chipdrive" };

  private LinkedList log = new LinkedList();
  /**
   * Pin pad timeouts, overwritten by each open call and clamped to 0..99. For example, a
   * configured 150 becomes 99, -5 becomes 0, and a null config gives 99 for both.
   */
  protected static int readerTimeout = 99, cardTimeout = 10;
  /**
   * Lock shared by open and setState. The wait in open releases it so setState can notify.
   */
  private static Boolean monitor = new Boolean(false);

  public static CardReader open(CardReaderSession session, String preferredReader, TerminalCapabilities ability, CardFilter filter, KeyStoreProvider dispenser, WinTools winStuff, ReaderSettings config) throws SecException {
    synchronized (monitor) {
      readerTimeout = Math.max(0, Math.min(99, null == config ? 99 : config.getPinPadTimeoutFirstDigit()));
      cardTimeout = Math.max(0, Math.min(99, null == config ? 99 : config.getPinPadTimeoutSuccessiveDigits()));
      Logger.logInfo("Prefered Reader = " + preferredReader);
      if (null == preferredReader) preferredReader = "";
      String initialName = preferredReader;
      // Reset so that a cancel left over from an earlier search does not end this one.
      state = 0;
      boolean firstTry = true;
      boolean allowNew = false;
      // With complete abilities every back end may be tried on the first pass. Otherwise a
      // non-empty preferred name sets firstTry to false, and only the back ends hinted in that
      // name are tried until the first pass ends.
      if (ability.isComplete()) {
        allowNew = true;
      } else if (null != preferredReader && preferredReader.length() > 0) {
        firstTry = false;
      }
      Logger.logInfo("Will try " + ability.describeMissingFeatures());
      // Back end hints are case-insensitive substrings of the preferred name, e.g. "PCSC Reader 1"
      // sets only chd.
      boolean chd = 0 <= preferredReader.toLowerCase().indexOf("pcsc");
      boolean ct = 0 <= preferredReader.toLowerCase().indexOf("ct-api");
      boolean pkcs = 0 <= preferredReader.toLowerCase().indexOf("pkcs#11");
      // After a pass in which nothing opened, allowNew becomes true and the name is cleared, so
      // the next pass may try every back end. The chooser is shown at most once, because firstTry
      // stays true afterwards. The loop ends on a returned reader, a cancel, a rethrown status
      // 600, or full support.
      while (true) {
        if (ability.isFullySupported()) {
          break;
        }
        // show a list of smart card readers and let the user choose
        if (allowNew && !firstTry) {
          if (null != filter) {
            filter.selectReader(initialName);
          } else {
            state = 2;
          }
          // Blocks until setState moves state away from 0. With no filter, state is set to 2,
          // which counts as cancelled right away.
          while (state == 0) {
            try {
              monitor.wait();
            } catch(Exception e) {}
          }
          firstTry = true;
        }
        if (isCancelled()) {
          return null;
        }
        if ((null == config || config.isSupportReaderPcsc()) && !ability.isPcscNeeded() &&
            (allowNew || chd)) {
          try {
            String[] avoid = null == config ? null : config.getExcludedPcscReaders();
            return PcscReader.create(session, preferredReader, firstTry, ability, filter, dispenser.getPcscDriverPath(), avoid, false);
          } catch(SecException secEx) {
            Logger.logInfo("PC/SC failed: " + secEx.toString());
          } catch(UnsatisfiedLinkError ule) {
            Logger.logInfo("PC/SC failed: " + ule.toString());
            ability.markPcscNeeded();
          }
        }
        if (isCancelled()) {
          return null;
        }
        if ((null == config || config.isSupportReaderCtApi()) && !ability.hasAllCardTypes() && (allowNew || ct)) {
          String configIpc = null;
          if (null != config && config.isSupportReaderIpc()) {
            configIpc = config.getCyberJackIpcConfigPath();
          }
          try {
            boolean debug = null != config && config.isDebugReader();
            return CtApiReader.create(preferredReader, firstTry, ability, filter, dispenser.getCtApiDriverPath(), configIpc, debug);
          } catch(SecException secEx) {
            Logger.logInfo("CT-API failed: " + secEx.toString());
            // Status 600 goes straight to the caller instead of falling through to the next back
            // end.
            if (600 == secEx.getStatus()) {
              throw secEx;
            }
          }
        }
        if (isCancelled()) {
          return null;
        }
        if ((null == config || config.isSupportReaderPkcs11()) && !ability.isPkcs11Ready() && (allowNew || pkcs)) {
          try {
            return Pkcs11Reader.open(preferredReader, firstTry, ability, filter, dispenser.getPkcs11DriverPath(), winStuff);
          } catch(SecException secEx) {
            Logger.logInfo("PKCS#11 failed: " + secEx.toString());
            if (600 == secEx.getStatus()) {
              throw secEx;
            }
          }
        }
        allowNew = true;
        preferredReader = "";
      }
      return null;
    }
  }
  private static int state;

  /**
    Set new state.
    @param newState new state: 0 = waiting, 2 = waiting cancelled
  */
  public static void setState(int newState) {
    // Any value other than 0 releases the wait in open; the value 2 also makes isCancelled true.
    state = newState;
    synchronized(monitor) { monitor.notifyAll(); }
  }
  static protected boolean isCancelled() { return state == 2; }

  public boolean isSupported() { return true; }

  // keeps the last 30 messages
  protected void logMessage(String message) {
    synchronized (log) {
      log.add(message);
      if (log.size() > 30) {
        log.removeFirst();
      }
    }
  }

  public abstract byte[] transmit(byte[] text) throws SecException;
  public abstract void close() throws SecException;
  public abstract boolean isReady() throws SecException;
  public abstract byte[] getCertificate() throws SecException;
  public abstract String getName();
  public abstract String getDescription();
}
