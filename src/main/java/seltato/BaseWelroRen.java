package seltato;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import welroren.windows.WinTools;

/**
 * Base for session setup, all resources and the context of a WelroRen
 * operational session.
 * A WelroRen session uses its properties to obtain dialog strings, default directories,
 * and other session wide parameters.
 *
 */
public abstract class BaseWelroRen implements DataDirProvider,
	                                         SessionContext,
	                                         TlsContextHolder {


	/**
	 * Get home dir for windows and unix. On Windows the environment variable
	 * SECCOMMERCEDIR is used, or if not defined, the environment variable USERPROFILE.
	 * Otherwise the user.home system property is returned.
	 *
	 * @return String	The home directory.
	 */
	public static String getHomeDir() {
		// Windows only: SECCOMMERCEDIR wins over USERPROFILE. A SecurityException or other
		// Throwable from getenv is logged and treated like an unset variable. If neither variable
		// gives a value, user.home is used, as on every other system.
		String home = null;

		if (System.getProperty("os.name").indexOf("Windows") >= 0) {
			try {
				home = System.getenv("SECCOMMERCEDIR");
			} catch (Throwable e) {
				Logger.logWarning("Cannot query SECCOMMERCEDIR: " + e.getMessage());
			}

			if (null == home) {
				try {
					home = System.getenv("USERPROFILE");
				} catch (Throwable e) {
					Logger.logWarning("Cannot query USERPROFILE: " + e.getMessage());
				}
			}
		}

		if (home != null) return home;
		return System.getProperty("user.home");
        }


	private Window parentWindow;
	private ReaderSettings settings;
	private File tempDir;
	private DialogFactory guiFactory;
	private ResourceLoader resourceJar;
    protected String installPath;
	private String resourceName;
	private URL codeBase;
	private HashMap<String, ComponentFactory> resourceCache =
		new HashMap<String, ComponentFactory>();
	private WinTools winTools = null;
	private RandomSource tlsContext;
	private TlsSessionCache tlsCache;
	// unused key material
	private static final byte[] PRIMARY_KEY_BYTES = new byte[32];
	private static final byte[] SECONDARY_KEY_BYTES = new byte[32];


	/**
	 * Creates the session context.
	 * @param settings Config reader
	 * @param installPath if not null, the path from which resources are loaded
	 * @param codeBase the URL from which resources are loaded if no install path is given
	 * @param resourceName the name of the jar or resource directory from which resources are loaded form
	 * @param guiFactory the SecGuiFactory that creates dialog windows for the application
	 * @throws SecException if the settings are not initialized or the setup fails
	 */
	
	public BaseWelroRen(ReaderSettings settings, String installPath,
			               URL codeBase, String resourceName,
			               DialogFactory guiFactory) throws SecException {
		// A non-null installPath is made to end with '/', so "C:/app" becomes "C:/app/". A null
		// installPath stays null, which sends resource loading to codeBase.
		this.resourceName = resourceName;
		this.codeBase = codeBase;
		if (null != installPath) {
			this.installPath = installPath;
            if (!this.installPath.endsWith("/"))
                this.installPath += '/';
		}
		init(settings, guiFactory);
	}


	/*
	 * Common initialization code
	 * @param settings Settings reader
	 * @param guiFactory factory method for Dialogs
	 * @throws SecException if the settings are not initialized.
	 */
	private final void init(ReaderSettings settings, DialogFactory guiFactory)
			throws SecException {
		this.guiFactory = guiFactory;
		this.settings = settings;
        // Null settings are accepted and skip the logger and the Java version check. Non-null
        // settings must report initialized, otherwise SecException is thrown.
        if (null == settings  ||  settings.isInitialized()) {
            Logger.logNotice("Manifest built date   "
                    + ResourceLoader.getManifestAttribute(getClass(), "Built-Date"));
            initTlsContext();
        	logSystemInfo();

        	// before we can do much we need that the Java version is ok
        	checkJavaVersion();
        	prepareTempDir();
        	// The Logger is created only after prepareTempDir because it is given getTempDir().
        	if (null != this.settings)
        		new Logger(this.settings, getTempDir(), 20);
        } else {
        	throw new SecException("Properties need to be supplied");
        }

        if (this.guiFactory != null)
			this.guiFactory.setSessionContext(this);
		else
			Logger.logWarning("SecGuiFactory not set");
		
        // If loading the resource JAR throws, the default Authenticator below is not installed.
        loadResourceJar();

		// Set a default authenticator
		Authenticator.setDefault( 
			 new ProxyAuthenticator(new DefaultGuiFactory(), 
                                    getParentWindow(), this.settings, 
                                    getDataDir(), installPath) );
	}
	
	
	/**
	 * Failure is only logged and leaves tlsCache null; getSessionCache calls this again on demand.
	 */
	private final void initTlsContext() {
        java.util.Random oldRnd = new java.security.SecureRandom();
        try {
            RandomSource newRnd = new RandomSource(oldRnd);
            setTlsContext(newRnd);
            tlsCache = new TlsSessionCache(newRnd, 60*60);
        } catch (SecException ex) {
            Logger.logError("Count not initialize TLS client context: "
                    + ex.toString());
        }
    }

	
	public final boolean hasCodeBase() {
		return codeBase != null;
	}


	/**
	 * Loads the resource JAR, from wherever the settings tell this to come from.
	 * @throws SecException if something goes wrong
	 */
	protected void loadResourceJar() throws SecException {
        // Without settings resourceJar stays null, and loadResource then skips the JAR step.
        if (null == settings) {
            Logger.logError("Cannot load resource-properties not initialized");
        } else {
            CertificateEntry entry = null;

            try {

                // This overwrites the resourceName given to the constructor. A null result means
                // no resource JAR is used.
                resourceName = settings.getResource();
            } catch (IOException ex) {
                throw new SecException("Illegal resource JAR name in property file: " + ex.getMessage());
            }
            
			if (null != resourceName) {
				try {
                    // Without an install path the JAR bytes are fetched from codeBase. Any failure
                    // in either branch surfaces as SecException.
                    if (null == installPath) {
                        FileIo fio = new FileIo();
                        entry = fio.loadFromUrl(codeBase, resourceName);
                        resourceJar = new ResourceLoader(entry.getData());
                    } else {
                        try {
                            // resourceName is replaced by the full path that was loaded.
                            resourceName = installPath + "/" + resourceName;
                        	Logger.logNotice("Loading resource JAR from " + resourceName);
                            resourceJar = new ResourceLoader(resourceName);
                        } catch (Exception e) {
                        	Logger.logThrowable(e);
                            throw new SecException("Cannot load JAR resource: " + e.getMessage());
                        }
                    }
				} catch (Exception ex) {
				    Logger.logThrowable(ex);
                    throw new SecException("Could not load JAR resource: " + ex.getMessage());
				}
			}
		}
	}
	

	@Override
	public ResourceLoader getConfig() {
        return resourceJar;
    }
	
	/**
     * Set the resource JAR for this context.
     * 
     * @param resourceJar The resource JAR
     */
    protected void setResourceJar(ResourceLoader resourceJar) {
        this.resourceJar = resourceJar;
    }


	/**
	 * Returns the default component cache with the name equal to null.
	 *
	 * @return ComponentFactory	An interface for the configuration supporting
	 * 		the instantiation of components
	 */
	@Override
	public ComponentFactory getStore() {
		return getCache(null);
	}


	/**
	 * Returns a ComponentFactory for the given name, creating and caching
	 * it on first use.
	 *
	 * @param name	The name
	 * @return ComponentFactory	An interface for the configuration supporting
	 * 		the instantiation of components
	 */
	public ComponentFactory getCache(String name) {
		// A null name is a valid HashMap key and selects the default store. A factory is bound to
		// the resourceJar and settings current at its first creation, so a later setResourceJar
		// does not reach factories already cached.
		ComponentFactory ret =
			resourceCache.get(name);

		if (ret == null) {
			ret = new DefaultComponentFactory(resourceJar, getContext(), name);
			resourceCache.put(name, ret);
		}

		return ret;
	}


	
	/**
	 * Sets user interface layer parent window, by setting this up,
	 * the user interface layer can be made modal to the application.
	 *
	 * @param parentWindow the parentWindow to set
	 */
	public void setParentWindow(Window parentWindow) {
		this.parentWindow = parentWindow;
	}


	/**
	 * @return Returns the parentWindow.
	 */
	public Window getParentWindow() {
		return parentWindow;
	}


	/**
	 * Returns the configuration context for this session.
	 *
	 * @return the configuration context for this session
	 */
	@Override
	public ReaderSettings getContext() {
		return settings;
	}

	/**
	 * Returns the user interface layer dialog factory.
	 *
	 * @return dialog factory
	 */
	public DialogFactory getGuiFactory() {
		return guiFactory;
	}


	/**
	 * Returns a string that have been internationalized.
	 * If the string ID is unknown an empty string is returned.
	 *
	 * @param id internal Id (also used for resource file entries)
	 * @return string message
	 */
	public String getString(int id) {
		String ret = Messages.getMessage(id);
		// An unknown id gives "" rather than null, so callers can concatenate without checks.
		if (null == ret) {
			ret = "";
		}
		return ret;
	}


	/**
	 * Returns a string that have been internationalized, with the
	 * insert s.
	 *
	 * @param id the id of the string in the default resource bundle
	 * @param s The insert
	 * @return string message
	 */
	public String getString(int id, String s) {
		return Messages.getMessage(id, s);
	}

	protected void logSystemInfo() {
		Logger.logNotice("Version hash " + Asn1Dump.dump(ProductInfo.signature));
		Logger.logNotice("os.name=" + System.getProperty("os.name"));
		Logger.logNotice("os.version=" + System.getProperty("os.version"));
		Logger.logNotice("java.vendor=" + System.getProperty("java.vendor"));
		Logger.logNotice("java.version=" + System.getProperty("java.version"));
		Logger.logNotice("java.class.path=" + System.getProperty("java.class.path"));
		Logger.logNotice("sun.boot.class.path=" + System.getProperty("sun.boot.class.path"));
		Logger.logNotice("java.home=" + System.getProperty("java.home"));
		Logger.logNotice("user.home=" + System.getProperty("user.home"));
		Logger.logNotice("user.dir=" + System.getProperty("user.dir"));
        Logger.logNotice("sun.arch.data.model=" + System.getProperty("sun.arch.data.model"));
    }

	/**
	 * The check is skipped without settings. The dialog is shown before throwing, so the user sees
	 * why the session stops.
	 */
	protected void checkJavaVersion() throws SecException {
		if (null != settings) {
			// we need a version check
			String rule = settings.getJvmVersion();
			String vers = System.getProperty("java.version");
			if (!TextUtil.isJavaVersionAtLeast(vers, rule)) {
				String s[] = {vers, rule};
				ErrorDialog dlg = getGuiFactory().createDialog(
						getParentWindow(), Messages.getMessage(90000004, s));
				dlg.setVisible(true);
				throw new SecException("Too old Java version " + vers);
			}
		}
	}

	/**
	 * Returns the directory name where the configuration data is saved.
	 *
	 * @return String	The full path to the config dir.
	 */
	protected String resolveDataDir(ReaderSettings settings) {
		// A configured dir is used as is. Otherwise home plus subdir is used, e.g. "C:\Users\x"
		// gives "C:\Users\x\.welroren". The ".welroren" default applies only without settings.
		String ret = null;
		String subdir = ".welroren";
		if (null != settings) {
			ret = settings.getConfigDir();
			subdir = settings.getConfigSubdirName();
		}
		if (null == ret) {
			ret =  getHomeDir();
			if (!ret.endsWith(File.separator)) {
				ret += File.separator;
			}
			ret += subdir;
		}
		return ret;
	}

        @Override
        public String getDataDir() {
		// The value is recomputed on every call and not cached.
		return resolveDataDir(getContext());
	}

	/**
	 * Returns true if the file in the argument string exists.
	 *
	 * @param path Full path to the file to check
	 * @return boolean	true if file exists
	 */
	public boolean fileExists(String path) {
		return new File(path).exists();
	}


	/**
	 * Display a select file dialog and return it.
	 * Stores the last used path and uses it as default.
	 *
	 * @param title String	Message for this dialog
	 * @param defFile File	A default file to use for this dialog
	 * @param heading String Heading for this dialog
	 * @return the dialog holding the selection
	 */
	public FileSelection promptForPath(String title, File defFile, String heading) {
		PromptDialog dlg = null;

		// This file holds the last selected path as bytes in the platform default charset.
		String prevPathFile = getDataDir() + File.separator + "prevPath";
		String oldPrevPath = null;

                // only if no default file is suggested use earlier selection
                if (null == defFile) {
                    try {
                        // read the previously used path
                        FileInputStream fis = new FileInputStream(prevPathFile);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        StreamUtil.copy(fis, bos);
                        oldPrevPath = new String(bos.toByteArray());
                    } catch (IOException ioe) {
                        Logger.logNotice("No prevPath: " + ioe);
                    }
                }

	        try {
			dlg = getGuiFactory().createSelectDialog(
					getParentWindow(),
					heading, 0, title);
                        // if default passed
                        if (null != defFile)
                            dlg.setSelectedPath(defFile.getAbsolutePath());
                        
                        if (null != oldPrevPath) {
                            dlg.setPreviousPath(oldPrevPath);
                        }

                        final PromptDialog d = dlg; 
                        // display() must run on the event dispatch thread. invokeAndWait blocks
                        // until it returns, so getResult below sees the user's choice.
                        // invokeAndWait cannot be called from that thread itself, hence the check.
                        if (EventQueue.isDispatchThread()) {
                            d.display();
                        } else {
                            // display the dialog on the event dispatch thread
          		    SwingUtilities.invokeAndWait(
				new Runnable() {
				    @Override
				    public void run() {
					d.display();
				    }
				});
			}
			// now get that path and store it for later
			if (dlg.getResult() != null) {
				FileOutputStream fos = new FileOutputStream(prevPathFile);
				fos.write(dlg.getResult().getBytes());
				fos.close();
        	}
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		return dlg;
	}


	public CombinedService createDialogFor(Window parent) {
		// Any parent that is not a Frame is cast to JDialog. A null parent passes the cast and
		// goes to the JDialog constructor.
		if (parent instanceof Frame)
	        return new CombinedServiceImpl((Frame) parent, this);
		else
			return new CombinedServiceImpl((JDialog) parent, this);
	}

	/**
	 * Load a resource file, given its name as a String.
	 * Files are looked for first in the resource JAR, if configured, then
	 * in the installation path, if given,
	 * and finally in the class path or code base.
	 * 
	 * @param name
	 *            the name of the resource file
	 * @return the contents of the resource, or null if it was not found
	 * @throws IOException in case of error
	 */
	public byte[] loadResource(String name) throws IOException {
		byte ret[] = null;

		// Lookup order is resource JAR, then install path, then class path or code base; the first
		// non-null result wins.
		ResourceLoader jar = getConfig();
        if (null != jar) {
			Logger.logNotice("Looking for " + name + " in the resource JAR.");
            ret = jar.getEntry(name);
			if (null != ret) {
				Logger.logNotice("Loaded " + name + " from the resource JAR.");
                return ret;
			}
        }

		if (null != installPath) {
			Logger.logNotice("Looking for " + name + " in the installation path " + installPath);
			// Read errors here are only logged so the code-base step still runs. A failure in that
			// step throws IOException.
			try {
				ret = FileIo.readFileBytes(installPath + "/" + name);
			} catch (Exception e) {
				Logger.logNotice("System file " + name + " could not be read from installation path \"" 
				        + installPath + "\": " + e.getMessage());
			}
			if (null != ret) {
				Logger.logNotice("Loaded " + name + " from the installation path " + installPath);
				return ret;
			}
        }

		Logger.logNotice("Looking for " + name + " in the class path or web run code base.");
		CertificateEntry entry;
        try {
			FileIo fio = new FileIo();
			entry = fio.loadFromUrl(codeBase, name);
        } catch (Exception ex) {
            Logger.logThrowable(ex);
            throw new IOException("System file " + name + " could not be read from the class path or web run code base: " + ex.getMessage()  );
        }
        // Null is returned only when no location yields the resource.
        if(null != entry) {
            Logger.logNotice("Loaded " + name + " from the class path or web run code base.");
            ret = entry.getData();
        } else {
            Logger.logError(name + " not found in any location.");
        }
		return ret;
	}

	/**
	 * Make a directory into the data dir for the temp-files to be created.
	 */
	private final void prepareTempDir() {
		try {
			String rootDir = getDataDir();

			if (!rootDir.endsWith(File.separator)) {
				rootDir = rootDir + File.separator;
			}

			// The temp dir is "<dataDir>/temp/", created with any missing parents.
			String tmpStr = rootDir + "temp" + File.separator;
			tempDir = new File(tmpStr);

			Logger.logNotice("temp dir " + tempDir.getAbsolutePath());

			tempDir.mkdirs();

			// remove temporary files older than 1 week
			String[] files = tempDir.list();

			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File del = new File(tempDir, files[i]);

					// Only plain files are aged out; subdirectories are left alone, and a failed
					// delete is ignored.
					if (del.isFile()) {
						long mTime = del.lastModified();
						long diff = System.currentTimeMillis() - mTime;

						// 7*24*60*60*1000 = 604,800,000 ms, one week; this fits in an int.
						if (diff > 7 * 24 * 60 * 60 * 1000) {
							Logger.logNotice("rmTmp " + del.getPath());
							del.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged only. tempDir may then be set but not exist.
			Logger.logThrowable(e);
			Logger.logError("tempDir: " + e);
		}
	}


	public File getTempDir() {
		return tempDir;
	}


	/**
	 * Save byte array as file
	 * @param ba byte array
	 * @param path path where file is to be created.
	 * @throws IOException if something goes wrong.
	 */
	public void saveFile(byte ba[], String path) throws IOException {
            // Null data is rejected with a stack dump to locate the caller.
            if (null == ba) {
                Thread.dumpStack();
                throw new IOException("ba is null");
            }

            String pathStr = null;

            int slash = path.lastIndexOf('/');
            int Bslash = path.lastIndexOf('\\');

            // The parent is cut at the later of '/' or '\', so "a/b\c.txt" gives "a/b". A bare
            // file name creates no directory.
            if (Bslash > slash) slash = Bslash;

                if (0 <= slash)
                    pathStr = path.substring(0, slash);
              
            if (null != pathStr && !fileExists(pathStr)) {
                File f = new File(pathStr);
                f.mkdirs();
            }

        	FileOutputStream fos = null;
            try {
        		fos = new FileOutputStream(path);
        		fos.write(ba);
        		fos.flush();
        		fos.close();
            } catch (Exception e) {
    			Logger.logThrowable(e);
    			throw new IOException(e.getMessage());
            } finally {
        		// After a successful write this second close has no effect on a FileOutputStream.
        		if (null != fos)
        			fos.close();
        	}
	}

        public void setTlsContext(RandomSource tlsContext) {
            this.tlsContext = tlsContext;
        }

        @Override
        public TlsSessionCache getSessionCache() {
            // The TLS context is created lazily if construction could not create it.
            if (null == tlsCache) {
                initTlsContext();
            }
            return tlsCache;
        }

        /**
         * Returns the configured value, or 1 if there are no settings.
         */
        @Override
        public int getPort() {
            return null == settings ? 1 : settings.getTlsMinVersionMinor();
        }
        @Override
        public int getTimeout() {
            // Without settings this returns Integer.MAX_VALUE.
            return null == settings ? Integer.MAX_VALUE : settings.getTlsMaxVersionMinor();
        }
}
