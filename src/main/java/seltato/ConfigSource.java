package seltato;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings: properties with typed getters, read from a map, a stream, a file or a class path resource.
 */
public class ConfigSource extends Properties
{
    private static final long serialVersionUID = 1L;

    /** The bytes the settings were read from, or null. */
    private byte[] rawData = null;

    /**
     * Creates empty settings.
     */
    public ConfigSource()
    {
        super();
    }

    /**
     * Creates settings holding a copy of the given properties.
     */
    public ConfigSource(final Properties properties)
    {
        super();
        addProperties(properties);
    }

    /**
     * Reads the settings from the stream in properties format; the stream is not closed.
     */
    public ConfigSource(final InputStream in) throws IOException
    {
        super();
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamUtil.copy(in, bos);
        rawData = bos.toByteArray();
        load(new ByteArrayInputStream(rawData));
    }

    /**
     * Reads the settings from the named file, or else from the class path resource of that name.
     *
     * @throws FileNotFoundException if there is neither.
     */
    public ConfigSource(final String name) throws IOException
    {
        this(new ByteArrayInputStream(read(name)));
    }

    private static byte[] read(final String name) throws IOException
    {
        final File file = new File(name);
        final InputStream in = file.isFile() ? new FileInputStream(file)
                : ConfigSource.class.getClassLoader().getResourceAsStream(name);
        if (null == in) {
            throw new FileNotFoundException("Settings " + name + " found neither as file nor as resource");
        }
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamUtil.copy(in, bos);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Returns the bytes the settings were read from, or null if they were not read from a stream.
     */
    public byte[] getRawData()
    {
        return rawData;
    }

    /**
     * Adds (and overrides with) the given properties; null adds nothing.
     */
    public void addProperties(final Properties properties)
    {
        if (null != properties) {
            for (final String key : properties.stringPropertyNames()) {
                setProperty(key, properties.getProperty(key));
            }
        }
    }

    /**
     * Returns the integer value of the key, or the default if it is absent or no integer.
     */
    public int getInt(final String key, final int defaultValue)
    {
        final String value = getProperty(key);
        if (null == value) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            Logger.logWarning("Property value for '" + key + "' is no integer: '" + value
                    + "'. The default value '" + defaultValue + "' will be used instead.");
            return defaultValue;
        }
    }

    /**
     * Returns the integer value of the first of the keys that is set, or the default.
     */
    public int getInt(final String[] keys, final int defaultValue)
    {
        for (int i = 0; i < keys.length; i++) {
            if (null != getProperty(keys[i])) {
                return getInt(keys[i], defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Returns the color value of the key ("#RRGGBB", "0xRRGGBB" or decimal), or null.
     */
    public Color getColor(final String key)
    {
        return getColor(key, null);
    }

    /**
     * Returns the color value of the key ("#RRGGBB", "0xRRGGBB" or decimal), or the default if it is
     * absent or no color.
     */
    public Color getColor(final String key, final Color defaultValue)
    {
        final String value = getProperty(key);
        if (null == value) {
            return defaultValue;
        }
        try {
            return Color.decode(value.trim());
        } catch (final NumberFormatException e) {
            Logger.logWarning("Property value for '" + key + "' is no color: '" + value
                    + "'. The default value will be used instead.");
            return defaultValue;
        }
    }
}
