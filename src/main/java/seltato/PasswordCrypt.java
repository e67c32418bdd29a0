package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Reads passwords that a settings file holds in encoded form (the "...encrpassword" keys): the
 * Base64 text of the password's UTF-8 bytes. This keeps a password from being read at a glance;
 * it is no protection against someone who can read the file.
 */
public class PasswordCrypt
{
    /**
     * Returns the password held in the encoded text.
     *
     * @param encoded the encoded password, or null.
     * @return the password, or null for null or text that is no Base64.
     */
    public static String decrypt(final String encoded)
    {
        if (null == encoded) {
            return null;
        }
        try {
            return new String(Base64Codec.decode(encoded), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            Logger.logWarning("The encoded password is no Base64 text: " + e.getMessage());
            return null;
        }
    }
}
