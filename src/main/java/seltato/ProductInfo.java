package seltato;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The product's name and version, as the jar manifest names them (Implementation-Title and
 * Implementation-Version).
 */
public class ProductInfo
{
    /** SHA-256 of the product name and version, logged as the version hash. */
    public static final byte[] signature = hash(getProductName());

    /**
     * Returns the product version, or "unknown" when not run from the jar.
     */
    public static String getVersion()
    {
        final String version = ProductInfo.class.getPackage().getImplementationVersion();
        return null == version ? "unknown" : version;
    }

    /**
     * Returns the product name with its version, e.g. "SecAuthenticator 1.0".
     */
    public static String getProductName()
    {
        final String title = ProductInfo.class.getPackage().getImplementationTitle();
        return (null == title ? "SecAuthenticator" : title) + " " + getVersion();
    }

    private static byte[] hash(final String text)
    {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
