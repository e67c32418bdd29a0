package seltato;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

/**
 * The entries of a resource jar (program resources, drivers, settings): bytes and images by entry name.
 */
public class ResourceLoader extends ZipArchive
{
    /**
     * Reads the entries of the jar given as bytes.
     *
     * @throws IOException if the bytes are no jar.
     */
    public ResourceLoader(final byte[] jar) throws IOException
    {
        super(jar);
    }

    /**
     * Reads the entries of the jar file at the path.
     *
     * @throws IOException if the file cannot be read or is no jar.
     */
    public ResourceLoader(final String path) throws IOException
    {
        super(FileUtil.readFileBytes(path));
    }

    /**
     * Returns the bytes of the entry, or null if the jar has no such entry.
     *
     * @param name the entry name, e.g. "gfx/authLogo.gif".
     */
    public byte[] getEntry(final String name)
    {
        return getEntryBytes(name);
    }

    /**
     * Returns the image in the entry (GIF, PNG, JPEG), or null if there is no such entry or it is no image.
     */
    public Image getImage(final String name)
    {
        final byte[] bytes = getEntryBytes(name);
        if (null == bytes) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (final IOException e) {
            Logger.logWarning("Cannot read the image " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns an attribute of the manifest of the jar that holds the class, or null if the class
     * does not come from a jar or the manifest lacks the attribute.
     *
     * @param type a class of the jar.
     * @param attribute the attribute name, e.g. "Built-Date".
     */
    public static String getManifestAttribute(final Class<?> type, final String attribute)
    {
        try {
            final URL location = type.getProtectionDomain().getCodeSource().getLocation();
            final File file = new File(location.toURI());
            if (!file.isFile()) {
                return null;
            }
            final JarFile jar = new JarFile(file);
            try {
                return null == jar.getManifest() ? null : jar.getManifest().getMainAttributes().getValue(attribute);
            } finally {
                jar.close();
            }
        } catch (final Exception e) {
            Logger.logWarning("Cannot read the manifest attribute " + attribute + ": " + e);
            return null;
        }
    }
}
