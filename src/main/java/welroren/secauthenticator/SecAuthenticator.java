package welroren.secauthenticator;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;

import seltato.BaseWelroRen;
import seltato.ReaderSettings;
import seltato.ConfigSource;
import seltato.DefaultGuiFactory;
import seltato.ErrorDialog;
import seltato.FileIo;
import seltato.InitSmartcardDialog;
import seltato.Logger;
import seltato.Messages;
import seltato.SeltaToSession;
import seltato.SecException;

/**
 * The SecAuthenticator initializes the sign units of a smart card in a modal dialog owned by a
 * parent window, logs in to the SecRouter and encrypts or decrypts data with the inserted smart card.
 * <p>
 * After use, the {@link #close()} method has to be invoked, which disconnects the underlying
 * session.
 * <p>
 * The {@link #main(String[])} method runs the SecAuthenticator with the parameters of a
 * .secauthwr web run file given as last command line argument.
 */
public class SecAuthenticator {

	private SeltaToSession engine;
	private Window parentWindow;
	private ParentWindowListener closeListener;
	/**
	 * close() disposes the parent window only when this is true; otherwise the window belongs to
	 * the caller and is left open.
	 */
	private boolean ownsWindow = false;
	/**
	 * Set by cancel() and checked at the end of initSignUnits() to turn a cancellation into an
	 * exception.
	 */
	private SecAuthenticatorInitSignUnitResult initResult = null;

	/**
	 * Creates the SecAuthenticator with a parent window and configuration properties.
	 * 
	 * @param pParentWindow the application window owning the SecAuthenticator dialog. If it is
	 *           closed, the sign unit initialization is canceled.
	 * @param pProperties the configuration parameters, may be null.
	 * @throws NullPointerException if the given window is null.
	 * @throws SecAuthenticatorException in case of error
	 */
	public SecAuthenticator(Window pParentWindow, Properties pProperties) throws SecAuthenticatorException {
		super();
		Logger.logNotice("SecAuthenticator.<init> pw=" + pParentWindow +
				", pr=" + pProperties);
		parentWindow = pParentWindow;
		if (pParentWindow == null)
			throw new NullPointerException(Messages.getMessage(93070029, "Window"));
		String lIfxLibPath = null;
		try {
			engine = new SeltaToSession(this, pProperties, null, lIfxLibPath, new DefaultGuiFactory());
		} catch (SecException e) {
			throw new SecAuthenticatorException(-9, e.getMessage());
		}
		// The listener is added only after the engine was created, so a failing engine constructor
		// leaves no listener on the caller's window.
		closeListener = new ParentWindowListener();
		pParentWindow.addWindowListener(closeListener);
	}

	/**
	 * Creates the SecAuthenticator with a parent window, configuration properties, a library path
	 * and a codebase.
	 * 
	 * @param pParentWindow the application window owning the SecAuthenticator dialog. If it is
	 *           closed, the sign unit initialization is canceled.
	 * @param pProperties the configuration parameters, may be null.
	 * @param pIfxLibPath the path of the library to use.
	 * @param pCodeBase the codebase.
	 * @throws NullPointerException if the given window is null.
	 * @throws SecAuthenticatorException in case of error
	 */
	public SecAuthenticator(Window pParentWindow, Properties pProperties, String pIfxLibPath, 
			String pCodeBase) throws SecAuthenticatorException {
		super();
		Logger.logNotice("SecAuthenticator.<init> pw=" + pParentWindow +
				", pr=" + pProperties + ", ip=" + pIfxLibPath + ", jar=" + pCodeBase);
		parentWindow = pParentWindow;
		if (pParentWindow == null)
			throw new NullPointerException(Messages.getMessage(93070029, "Window"));
		try {
			engine = new SeltaToSession(this, pProperties, pIfxLibPath, pCodeBase, new DefaultGuiFactory());
		} catch (SecException e) {
			throw new SecAuthenticatorException(-9, e.getMessage());
		}
		closeListener = new ParentWindowListener();
		pParentWindow.addWindowListener(closeListener);
	}

	/**
	 * Creates the SecAuthenticator with a parent window and no configuration properties.
	 * @param pParentWindow the application window owning the SecAuthenticator dialog. If it is
	 *           closed, the sign unit initialization is canceled.
	 * @throws NullPointerException if the given window is null.
	 * @throws SecAuthenticatorException in case of error
	 */
	public SecAuthenticator(Window pParentWindow) throws SecAuthenticatorException {
		super();
		Logger.logNotice("SecAuthenticator.<init> pw=" + pParentWindow);
		parentWindow = pParentWindow;
		if (pParentWindow == null)
			throw new NullPointerException(Messages.getMessage(93070029, "Window"));
		String lIfxLibPath = null;
		try {
			engine = new SeltaToSession(this, null, null, lIfxLibPath, new DefaultGuiFactory());
		} catch (SecException e) {
			throw new SecAuthenticatorException(-9, e.getMessage());
		}
		closeListener = new ParentWindowListener();
		pParentWindow.addWindowListener(closeListener);
	}

	/**
	 * Creates the SecAuthenticator for the web run mode without a parent window. The installation
	 * path is determined from the location of SecAuthenticator.jar. If the web run codebase URL
	 * cannot be parsed or the installation path cannot be found, an error dialog is shown and the
	 * application exits.
	 * 
	 * @param pSessionId the session ID.
	 * @param pTargetPath the target path.
	 * @param pProperties the configuration parameters.
	 * @param pWebRunCodeBase the web run codebase URL, may be null.
	 * @throws SecAuthenticatorException in case of error
	 */
	public SecAuthenticator(String pSessionId, String pTargetPath,
			Properties pProperties, String pWebRunCodeBase) throws SecAuthenticatorException {
		super();
		Logger.logNotice("SecAuthenticator.<init> sid=" + pSessionId +
				", pp=" + pProperties);
		// Stays null when no codebase is given; the engine then receives a null URL.
		URL lURL = null;
		if (null != pWebRunCodeBase) {
			try {
				lURL = new URL(pWebRunCodeBase);
			} catch (Exception e) {
				String lMsg = "The SecAuthenticator web run codebase URL " + pWebRunCodeBase + 
								" could not be parsed: " + e.getMessage();
				Logger.logError(lMsg);
				Logger.logThrowable(e);
				JFrame lFrame = new JFrame(); 
				ErrorDialog lDialog = new ErrorDialog(
					lFrame,
					Messages.getMessage(24020024),
					lMsg);
				lDialog.setVisible(true);
				lFrame.dispose();
				// Exit codes tell the failures apart: 1 unreadable web run file, 2 installation
				// path not found, 3 bad codebase URL, 4 no canonical path.
				System.exit(3);
				return; // does not return as it is an application - calm down code analyser
			}
		}
		String lCodeBase = null;
		try {
			lCodeBase = new FileIo().findClasspathDirectory("SecAuthenticator.jar").getAbsolutePath();
		} catch (IOException e) {
			String lMsg = "Could not find the installation path of SecAuthenticator: " + e.getMessage();
			Logger.logError(lMsg);
			Logger.logThrowable(e);
			JFrame lFrame = new JFrame(); 
			ErrorDialog lDialog = new ErrorDialog(
				lFrame,
				Messages.getMessage(24020024),
				lMsg);
			lDialog.setVisible(true);
			lFrame.dispose();
			System.exit(2);
			return; // does not return as it is an application - calm down code analyser
		}
		try {
			// This constructor sets no parent window and adds no listener, so initSignUnits() uses
			// an ownerless dialog and close() skips the window handling.
			engine = new SeltaToSession(this, (Properties)null, pProperties,
				lCodeBase, null, lURL, new DefaultGuiFactory(), pSessionId, pTargetPath);
		} catch (SecException e) {
			throw new SecAuthenticatorException(-9, e.getMessage());
		}
	}
	
	/**
	 * Runs the SecAuthenticator from the command line. The last argument may be a .secauthwr file
	 * whose contents replace the command line parameters. The parameters are read as name/value
	 * pairs; the session ID, target path and web run codebase are passed to the constructor, all
	 * other names starting with '-' become properties. Then the sign units are initialized and
	 * the application exits.
	 * @param pArgs the command line parameters or the path of a .secauthwr file as last argument
	 */
	public static void main(String[] pArgs) {
		String[] lParams = pArgs;
		// With no arguments the method returns without System.exit and without a logger being set
		// up.
		if (pArgs.length == 0) {
			JFrame lFrame = new JFrame(); 
			ErrorDialog lDialog = new ErrorDialog(
				lFrame,
				Messages.getMessage(24020024),
				"SecAuthenticator can only be run by opening a .secsignerwr " +
					"file downloaded in a web browser");
			lDialog.setVisible(true);
			lFrame.dispose();
			return;
		}
		// The logger is set up before the first log call, writing secauthenticator.log under
		// <home>/.welroren/temp.
		ConfigSource lConfO = new ConfigSource();
		lConfO.setProperty("log.fileactive", "on");
		lConfO.setProperty("log.filename", "secauthenticator.log");
		lConfO.setProperty("log.filenamealter", "on");
		lConfO.setProperty("log.maxlogtype", "60");
		File lTemp = new File(BaseWelroRen.getHomeDir() + File.separator + ".welroren" + File.separator + "temp");
		lTemp.mkdirs();
		new Logger(new ReaderSettings(lConfO), lTemp, 50);
		
		// Only the last argument is treated as the web run file path; the other arguments are not
		// examined for it.
		String lWebRunFilePath = pArgs[pArgs.length - 1]; 
		Logger.logNotice("SecAuthenticator.main() last argument: " + lWebRunFilePath);
		// A leading and a trailing double quote are each removed independently, so an unbalanced
		// quote is also stripped.
		if (lWebRunFilePath.startsWith("\""))
			lWebRunFilePath = lWebRunFilePath.substring(1);
		if (lWebRunFilePath.endsWith("\""))
			lWebRunFilePath = lWebRunFilePath.substring(0, lWebRunFilePath.length() - 1);
		try {
			// Relative paths are resolved first, so the suffix check and the log show the real
			// file.
			lWebRunFilePath = new File(lWebRunFilePath).getCanonicalPath();
		} catch (IOException e) {
			String lMsg = "SecAuthenticator could not get the canonical path of the file given as " +
				"command line parameter '" + lWebRunFilePath + "': " + e.getMessage();
			Logger.logError(lMsg);
			Logger.logThrowable(e);
			JFrame lFrame = new JFrame(); 
			ErrorDialog lDialog = new ErrorDialog(
				lFrame,
				Messages.getMessage(24020024),
				lMsg);
			lDialog.setVisible(true);
			lFrame.dispose();
			System.exit(4);
			return; // does not return as it is an application - calm down code analyser
		}
		Logger.logNotice("SecAuthenticator.main() last argument converted to canonical path " +
			lWebRunFilePath);
		// The suffix test is case-sensitive. For any other file the raw arguments, including this
		// last one, are parsed as pairs.
		if (lWebRunFilePath.endsWith(".secauthwr")) {
			//Read the parameters from the web run file, dropping // comment lines and blank lines
			String lInput = null;
			try {
				lInput = new String(FileIo.readFileBytes(lWebRunFilePath), "UTF-8");
			} catch (Exception e) {
				String lMsg = "SecAuthenticator could not load the downloaded webrun file '" +
					lWebRunFilePath + "': " + e.getMessage();
				Logger.logError(lMsg);
				Logger.logThrowable(e);
				JFrame lFrame = new JFrame(); 
				ErrorDialog lDialog = new ErrorDialog(
					lFrame,
					Messages.getMessage(24020024),
					lMsg);
				lDialog.setVisible(true);
				lFrame.dispose();
				System.exit(1);
				return; // does not return as it is an application - calm down code analyser
			}
			// This blanks out lines starting with //, and the next step drops empty lines. Values
			// therefore cannot contain whitespace, because tokens are split on every whitespace
			// character.
			lInput = lInput.replaceAll("(?m)^//.*$", "");
			lInput = lInput.replaceAll("(?m)^[ \t]*\r?\n", "");
			String lTokens[] = lInput.split("[\\s]");
			// Example: "-seltato.sessionid abc\n// note\n-log.level 3" yields
			// ["-seltato.sessionid", "abc", "-log.level", "3"].
			ArrayList lParamsN = new ArrayList(lTokens.length);
			for (String t : lTokens) {
				t = t.trim();
				if (!t.isEmpty())
					lParamsN.add(t);
			}
			lParams = new String[lParamsN.size()];
			lParamsN.toArray(lParams);
		}
		String lSessionId = null;
		String lTargetPath = null;
		String lWebRunCodeBase = null;
		Properties lProperties = new Properties();
		// Tokens are taken strictly as name/value pairs. With an odd count the last token is
		// ignored (5 tokens give 2 pairs). A later duplicate name overwrites an earlier one. A
		// name without '-' is skipped together with its value.
		for (int i = 0; i < lParams.length / 2; i++) {
			String lNamePar = lParams[2 * i];
			String lValuePar = lParams[2 * i + 1];
			if (lNamePar.equals("-seltato.sessionid")) {
				lSessionId = lValuePar;
			} else if (lNamePar.equals("-seltato.targetpath")) {
				lTargetPath = lValuePar;
			} else if (lNamePar.equals("-WebRunCodeBase")) {
				lWebRunCodeBase = lValuePar;
			} else if (lNamePar.startsWith("-")) {
				// The leading '-' is cut off, so "-log.level 3" becomes the property log.level=3.
				lProperties.setProperty(lNamePar.substring(1), lValuePar);
			}
		}
		for (String p : lParams) {
			Logger.logNotice("Command line parameter: " + p);
		}
		try {
			SecAuthenticator lSeltaTo = new SecAuthenticator(
				lSessionId, lTargetPath, lProperties, lWebRunCodeBase);
			lSeltaTo.initSignUnits();
		} catch (SecAuthenticatorException e) {
			String lMsg = "SecAuthenticator login failed: " + e.getMessage();
			Logger.logError(lMsg);
			Logger.logThrowable(e);
			JFrame lFrame = new JFrame(); 
			ErrorDialog lDialog = new ErrorDialog(
				lFrame,
				Messages.getMessage(24020024),
				lMsg);
			lDialog.setVisible(true);
			lFrame.dispose();
		}
		// Exits with 0 even after a failed login that was reported in the dialog above.
		System.exit(0);
	}

	/**
	 * Returns the SecAuthenticator engine object, unless the SecAuthenticator has been closed.
	 * @return the engine, or null after {@link #close()}
	 */
	protected SeltaToSession getEngine() {
		return engine;
	}

	/**
	 * Disconnects the engine, removes the listener from the parent window and shuts down the
	 * logger. After this method invocation the SecAuthenticator methods throw exceptions.
	 */
	public void close() {
		Logger.logInfo("SecAuthenticator.close");
		try {
			// A failing disconnect is only logged, so the listener removal and the logger shutdown
			// below still run.
			if (null != engine)
				engine.disconnect();
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		// From here on every public operation finds no engine and throws.
		engine = null;
		//Only a parent window created by the SecAuthenticator itself is disposed.
		if (null != parentWindow) {
			parentWindow.removeWindowListener(closeListener);
			if (ownsWindow) {
				Logger.logInfo("Disposing self-created SecAuthenticator parent window. " + parentWindow);
				parentWindow.dispose();
			} else {
				Logger.logInfo("Not disposing SecAuthenticator parent frame of external app.");
			}
		}
		// Done last, so the messages logged above are still written.
		Logger.shutdown();
	}

	/**
	 * Initializes the sign units in a modal dialog owned by the parent window.
	 * @throws SecAuthenticatorException if the SecAuthenticator has been closed, if the
	 *            initialization fails, or if it has been canceled.
	 */
	public final synchronized void initSignUnits() throws SecAuthenticatorException {
		// Error codes used by this class: -1 or -13 closed, -9 engine failure, -10 canceled, -11
		// SecRouter login failure.
		SeltaToSession lSecMgr = getEngine();
		if (null == lSecMgr)
			throw new SecAuthenticatorException(-1,
				Messages.getMessage(93070028));
		// Reset so that only a cancel() made during this run is reported below.
		initResult = null;
		final boolean USE_DIALOG = true;
		InitSmartcardDialog lInit;
		if (USE_DIALOG) {
			JDialog lDialog;
			// The parent window must be a Frame, a Dialog or null. Null (web run mode) takes the
			// Dialog branch and yields a dialog without owner; any other Window type fails the
			// cast.
			if (parentWindow instanceof Frame)
				lDialog = new JDialog((Frame)parentWindow, true);
			else
				lDialog = new JDialog((Dialog)parentWindow, true);
			// The dialog's close button does nothing, so the dialog cannot be dismissed that way.
			lDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			// The engine's later windows are owned by this modal dialog.
			lSecMgr.setParentWindow(lDialog);
			lInit = new InitSmartcardDialog(lDialog);
		} else {
			JFrame lFrame = new JFrame("SecAuthenticator");
			lFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			lSecMgr.setParentWindow(lFrame);
			lInit = new InitSmartcardDialog(lFrame);
		}
		try {
			lInit.setSecMgr(lSecMgr);
		} catch (SecException e) {
			throw new SecAuthenticatorException(-9, e.getMessage());
		}
		// cancel() may have been called by the parent window listener while the initialization was
		// running.
		if (null != initResult && initResult.isCanceled())
			throw new SecAuthenticatorException(-10,
				Messages.getMessage(94000100));
		return;
	}

	/**
	 * Logs the SecAuthenticator in to the SecRouter.
	 * @param pForcePassword passed to the engine login.
	 * @return the login result of the engine.
	 * @throws SecAuthenticatorException if the SecAuthenticator has been closed or the login fails.
	 */
	public String logInToSecRouter(boolean pForcePassword)
			throws SecAuthenticatorException {
		SeltaToSession lSecMgr = getEngine();
		if (null != lSecMgr) {
			try {
				// A null first argument is passed to the engine login.
				return lSecMgr.loginAtSecRouter((String)null, pForcePassword);
			} catch (SecException e) {
				Logger.logError("Login to SecRouter failed: " + e.getMessage());
				Logger.logThrowable(e);
				throw new SecAuthenticatorException(-11,
					e.getMessage());
			}
		} else
			throw new SecAuthenticatorException(-13,
				Messages.getMessage(93070028));
	}

	/**
	 * Encrypts data for the inserted smart card.
	 * @param pData bytes to encrypt
	 * @throws SecAuthenticatorException if the SecAuthenticator has been closed or the operation fails.
	 * @return the encrypted data
	 */
	public byte[] encryptForInsertedSmartCard(byte[] pData) throws SecAuthenticatorException {
		SeltaToSession seltato = getEngine();
		if (null != seltato) {
			try {
				return seltato.encryptData(pData);
			} catch (SecException e) {
				throw new SecAuthenticatorException(
					-9, e.getMessage());
			}
		} else
			throw new SecAuthenticatorException(-13,
				Messages.getMessage(93070028));
	}

	/**
	 * Decrypts data.
	 * @param pData the data to decrypt
	 * @param pCheckChallenge passed to the engine decryption.
	 * @return the decrypted data
	 * @throws SecAuthenticatorException if the SecAuthenticator has been closed or the operation fails.
	 */
	public byte[] decrypt(byte[] pData, boolean pCheckChallenge) throws SecAuthenticatorException {
		SeltaToSession seltato = getEngine();
		if (null != seltato) {
			try {
				return seltato.decryptData(pData, pCheckChallenge);
			} catch (SecException e) {
				throw new SecAuthenticatorException(
					-9, e.getMessage());
			}
		} else
			throw new SecAuthenticatorException(-13,
				Messages.getMessage(93070028));
	}

	/**
	 * Returns whether a smart card is available.
	 * @return false if no smart card is available, true if a smart card is inserted
	 * @throws SecAuthenticatorException if the SecAuthenticator has been closed already.
	 */
	public boolean isSmartCardAvailable() throws SecAuthenticatorException {
		SeltaToSession lSecMgr = getEngine();
		if (null == lSecMgr)
			throw new SecAuthenticatorException(-13,
				Messages.getMessage(93070028));
		// Unlike the other operations, no SecException is wrapped here.
		return lSecMgr.isCardInserted();
	}

	/**
	 * Marks the sign unit initialization as canceled.
	 */
	public final void cancel() {
		// Not synchronized, because it is called from the window listener while initSignUnits()
		// holds the lock. Each call replaces the previous result.
		initResult = new SecAuthenticatorInitSignUnitResult(true);
	}

	/**
	 * Both windowClosing and windowClosed cancel, so whichever event arrives is enough.
	 */
	class ParentWindowListener extends WindowAdapter {

		/**
		 * Called, when the parent window is closing.
		 */
		@Override
		public void windowClosing(WindowEvent pE) {
			onParentClosing();
		}

		/**
		 * Called, when the parent window has been closed.
		 */
		@Override
		public void windowClosed(WindowEvent pE) {
			onParentClosing();
		}
		
		private final void onParentClosing() {
			Logger.logInfo("SecAuthenticator canceled, because the parent window is closing.");
			cancel();
		}
	}
}
