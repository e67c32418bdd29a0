package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The message texts by numeric id, read from the resource seltato/messages.properties (or
 * messages_LANG.properties for the language set). {0}, {1}, ... in a text stand for the arguments.
 */
public class Messages
{
    private static Properties texts = load(null);

    /**
     * Chooses the language of the texts; ids without a text in that language keep the default text.
     *
     * @param language the ISO 639 language code, e.g. "de".
     */
    public static synchronized void setLanguage(final String language)
    {
        texts = load(language);
    }

    /**
     * Tells whether there is a text for the id.
     */
    public static boolean hasMessage(final int id)
    {
        return null != texts.getProperty(Integer.toString(id));
    }

    /**
     * Returns the text of the id with the arguments filled in. An id without text gives
     * "[id]" followed by the arguments, so that nothing is lost.
     */
    public static String getMessage(final int id, final String... args)
    {
        String text = texts.getProperty(Integer.toString(id));
        if (null == text) {
            Logger.logWarning("No text for message " + id);
            text = "[" + id + "]";
            for (int i = 0; i < args.length; i++) {
                text += " {" + i + "}";
            }
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    private static Properties load(final String language)
    {
        final Properties result = new Properties();
        read(result, "seltato/messages.properties");
        if (null != language) {
            read(result, "seltato/messages_" + language + ".properties");
        }
        return result;
    }

    private static void read(final Properties into, final String name)
    {
        final InputStream in = Messages.class.getClassLoader().getResourceAsStream(name);
        if (null == in) {
            return;
        }
        try {
            into.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (final IOException e) {
            Logger.logError("Cannot read the message texts " + name + ": " + e);
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                Logger.logThrowable(e);
            }
        }
    }
}
