package seltato;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

public class FileIo extends FileUtil {

    /**
     * Write a file to storage. If there already is a file with the same name it
     * gets overwritten.
     *
     * @param fileName Name of the new file.
     * @param content  Content to write into the file.
     * @return Name of the written file.
     * @throws IOException If writing to the file system has failed.
     */
    public static final String writeFile(final String fileName, final byte[] content)
            throws IOException {
        return FileIo.writeFile(fileName, content, null);
    }

    /**
     * Write a file to storage. If there already is a file with the same name and
     * a parent component is given, the user may choose another file in a save
     * dialog; otherwise the file gets overwritten.
     *
     * @param fileName     Name of the new file.
     * @param content      Content to write into the file.
     * @param windowParent Parent component of the save dialog. May be
     *                     <code>null</code>.
     * @return Name of the written file.
     * @throws IOException If writing to the file system has failed or the user
     *                     canceled the dialog.
     */
    public static final String writeFile(final String fileName, final byte[] content, final Component windowParent)
            throws IOException {
        return FileIo.writeFile(new File(fileName), content, windowParent);
    }

    public static final String writeFile(final File file, final byte[] content)
            throws IOException {
        return FileIo.writeFile(file, content, null);
    }

    public static final String writeFile(final File file, final byte[] content, final Component windowParent)
            throws IOException {
        if (null == file) {
            throw new IOException("Could not write data to file: No file (name) provided.");
        }
        if (null == content) {
            throw new IOException("Could not write file '" + file.getAbsolutePath() + "': No content provided.");
        }

        File targetFile = file;
        if (null != windowParent) {
            if (file.exists()) {

                // Show a save dialog -> user may change the name of the file
                JFileChooser fileSelector = new JFileChooser();
                fileSelector.setDialogTitle(Messages.getMessage
                        (90000064, TextUtil.replaceAll(targetFile.getName(), "\n", " ")));
                fileSelector.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
                fileSelector.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
                fileSelector.setSelectedFile(targetFile);
                int value = fileSelector.showSaveDialog(windowParent);
                if (value != javax.swing.JFileChooser.APPROVE_OPTION) {
                    throw new IOException("Write to file " + file.getAbsolutePath() + " canceled by user.");
                }
                targetFile = fileSelector.getSelectedFile();
            }
        }

        FileOutputStream fos = null;
        fos = new FileOutputStream(targetFile);
        fos.write(content);

        fos.flush();
        fos.close();
        Logger.logFine("Wrote file '" + file.getAbsolutePath() + "' with " + content.length + " bytes.");
        return targetFile.getName();
    } // writeFile

    public static boolean writeLines(final String fileName, byte[][] lines) {
        if (lines == null) {
            return true;
        }
        FileOutputStream fos = null;
        int count = lines.length;
        if (count > 0) {
            File file = new File(fileName);
            try {
                fos = new FileOutputStream(file.getAbsolutePath());
                for (int i = 0; i < count; i++) {
                    if (null != lines[i]) {
                        fos.write(Base64Codec.encode(lines[i], false));
                    }
                    fos.write(("\r\n").getBytes("UTF-8"));
                }
                fos.flush();
                return true;
            } catch (Exception e) {
                Logger.logError("Could not write to file '" + file.getAbsolutePath() + "': " + e);
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        Logger.logError("Could close file '" + file.getAbsolutePath() + "': " + ex);
                    }
                }
            }
            return false;
        }
        return true;
    }

    public static byte[][] readLines(final String fileName) {
        File file = new File(fileName);
        return readLines2(file);
    }

    public static byte[][] readLines2(final File file) {
        String[] base64 = readLines(file);
        if(null == base64) {
            return null;
        }
        int count = base64.length;
        byte[][] lines = null;
        if (count > 0) {
            lines = new byte[count][];
            for (int i = 0; i < count; i++) {
                lines[i] = Base64Codec.decode(base64[i]);
                if ((lines[i]).length == 0) {
                    lines[i] = null;
                }
            }
        }
        return lines;
    }

    /**
     * Get the content of the named file that is contained in the class path of
     * the current context.
     *
     * @param name Name of the file to get the contents.
     * @return Contents of the file or <code>null</code> if the file could not
     * be read.
     */
    public static byte[] readResource(final String name) {
        if (null == name) {
            throw new NullPointerException("Resource name to read from code base is null.");
        }

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (null == classLoader) {
            Logger.logWarning("Context class loader is null when trying to read \"" + name
                    + "\" from the code base.");
            return null;
        }

        ByteArrayOutputStream baos = null;
        InputStream stream = null;
        try {
            baos = new ByteArrayOutputStream();
            stream = classLoader.getResourceAsStream(name);
            if (stream == null) {
                Logger.logWarning("Resource " + name + " not found by the class loader.");
                return null;
            }

            StreamUtil.copy(stream, baos);
            return baos.toByteArray();
        } catch (IOException ioexc) {
            Logger.logError("Could not load resource " + name + " from the class loader: " + ioexc.getMessage());
            Logger.logThrowable(ioexc);
            return null;
        } finally {
            if (null != baos) {
                try {
                    baos.close();
                } catch (IOException ioexc) {
                    Logger.logWarning("Could not close BAOS after loading resource " + name + " from the class loader: "
                            + ioexc.getMessage());
                }
            }
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException ioexc) {
                    Logger.logError("Could not close resource input stream after loading resource " + name
                            + " from the class loader: " + ioexc.getMessage());
                }
            }
        }
    }

    public final File findClasspathDirectory(final String name) throws IOException {
        // Try to find the directory with the files in the class path
        String classPath = System.getProperty("java.class.path");
        String pathSeparator = System.getProperty("path.separator");
        if (null == pathSeparator) {
            pathSeparator = ";";
        }

        // 1. Look for a class path entry that ends with the name
        StringTokenizer st = new StringTokenizer(classPath, pathSeparator);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.endsWith(name)) { // Check last part of the token.
                File pathFile = new File(token);
                return new File(pathFile.getAbsolutePath()).getParentFile();
            }
        }

        // 2. Handle the OSGi class loader
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            Method getClasspathManager = cl.getClass().getMethod("getClasspathManager", (Class[]) null);
            Object classpathManager = getClasspathManager.invoke(cl, (Object[]) null);
            if (null == classpathManager) {
                throw new IOException("OSGI class path manager is null");
            }
            Method getHostClasspathEntriesMethod = classpathManager.getClass().getMethod("getHostClasspathEntries", (Class[]) null);
            Object[] classpathEntries = (Object[]) getHostClasspathEntriesMethod.invoke(classpathManager, (Object[]) null);
            if (null == classpathEntries || classpathEntries.length < 1) {
                throw new IOException("OSGI class path entries are null");
            }

            Method method0 = classpathEntries[0].getClass().getMethod("getBundleFile", (Class[]) null);
            Method method1 = method0.getReturnType().getMethod("getBaseFile", (Class[]) null);
            for (int ii = 0; ii < classpathEntries.length; ii++) {
                Object bundleFile = method0.invoke(classpathEntries[ii], (Object[]) null);
                if (bundleFile == null) {
                    throw new IOException("OSGI bundle file is null");
                }
                File baseFile = (File) method1.invoke(bundleFile, (Object[]) null);
                if (baseFile.getName().equalsIgnoreCase(name)) {
                    return baseFile.getParentFile();
                }
            }
        } catch (Exception e) {
            Logger.logWarning("Search for '" + name + "' in possible OSGi class path failed: " + e.getMessage());
        }

        throw new IOException("Unable to find '" + name + "' in classpath '" + classPath);
    }

    public final byte[] readClasspathFile(final String name) throws IOException {
        File file = findClasspathDirectory(name);
        File targetFile = new File(file, name);
        FileInputStream fis = new FileInputStream(targetFile);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamUtil.copy(fis, baos);
        return baos.toByteArray();
    }

    /**
     * Read a file from an URL.
     *
     * @param base The base URL against which the file reference is resolved.
     * @param file Reference to the file (URL) to be read.
     * @return A class holding the file's content.
     * @throws IOException If the file could not be read.
     */
    public CertificateEntry loadFromUrl(URL base, final String file) throws IOException {
        return this.loadFromUrl(base, file, true, true);
    }

    /**
     * Read a file from an URL.
     *
     * @param base              The base URL against which the file reference is resolved.
     * @param file              Reference to the file (URL) to be read.
     * @param followFile        Not evaluated.
     * @param serachInClasspath Look for the file in the class path first.
     * @return A class holding the file's content.
     * @throws IOException If the file could not be read.
     */
    public CertificateEntry loadFromUrl(final URL base, final String file, boolean followFile, boolean serachInClasspath)
            throws IOException {
        if (null == file) {
            throw new IOException("Cannot read URL: No file name provided.");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String modString = null;
        String normalizedName = null;
        InputStream urlStream = null;

        // See, if the URL points to the local device
        ParsedUrl fileUrl = null;
        URL u = null;
        try {
            fileUrl = new ParsedUrl(file);
            String protocol = fileUrl.getScheme();
            if (null != protocol && protocol.equalsIgnoreCase("file")) {
                // Yes, get the file locally
                String path = fileUrl.getPath();
                Logger.logNotice("Load file from file URL. Path=" + path);
                urlStream = new FileInputStream(path);
            }
        } catch (Exception exc) {
            // ignore
        }

        // Try to find the resource in the class path
        if (serachInClasspath && null == urlStream) {
            ClassLoader classLoader = this.getClass().getClassLoader();
            try {
                urlStream = classLoader.getResourceAsStream(file);
                if(urlStream!=null) {
                	Logger.logNotice("Load file from class path as resource "+file);
                }
            } catch (Exception exc) {
                Logger.logError("Loading " + file + " from class loader as resource failed: " + exc.getMessage());
                Logger.logThrowable(exc);
            }
        }
        if (serachInClasspath && null == urlStream) {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (null == classLoader) {
                Logger.logWarning("Context class loader is null when trying to read file \""
                        + file + "\" from the code base.");
            } else {
                try {
                    // Try to find the resource in the class path as explicit resource
                    urlStream = classLoader.getResourceAsStream(file);
                    if(urlStream!=null) {
                    	Logger.logNotice("Load file from context class loader as resource "+file);
                    }
                } catch (Exception exc) {
                    Logger.logError("Loading " + file + " from context class loader as resource failed: " + exc.getMessage());
                    Logger.logThrowable(exc);
                }
            }
        }

        // Try to find the resource in the classpath  relative to the class
        // loader's URLs
        if (serachInClasspath && null == urlStream) {
            ClassLoader classLoader = this.getClass().getClassLoader();
            if (classLoader instanceof URLClassLoader) {
                URLClassLoader cl = (URLClassLoader) classLoader;
                URL[] cpURLs = cl.getURLs();
                for (URL cpURL : cpURLs) {
                    if (cpURL.getPath().endsWith('/' + file)) {
                        // Jep, the file is in the class path
                        u = cpURL;
                        Logger.logNotice("Loading " + file + " from URLClassLoader");
                        break;
                    }
                }
            }
        }

        if (null == urlStream) {
            if (null == u) {
                u = new URL(base, file);
            }
            if (u.getProtocol().equalsIgnoreCase("file")) {
                Logger.logNotice("Load file from file URL: " + u.toExternalForm());
                urlStream = u.openStream();
            }
        }
        if (null == urlStream) {
            Logger.logNotice("Load file from URL: " + u.toExternalForm());

            // Download the file
            try {
                return HttpRequest.get(u.toExternalForm(),
                        true, null, 1, Integer.MAX_VALUE, false);
            } catch (SecException sexc) {
                Logger.logThrowable(sexc);
                throw new IOException("File could not be loaded from URL " + u.toExternalForm()
                        + ": " + sexc.getMessage());
            }

        }

        StreamUtil.copy(urlStream, baos);

        if (null != urlStream) {
            urlStream.close();
            baos.close();
        }

        return new CertificateEntry(baos.toByteArray(), modString, normalizedName);
    }

}
