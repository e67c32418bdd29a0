/*
 * Caches encoded OCSP responses in memory, keyed by request bytes wrapped in ByteArrayKey; store
 * adds an entry, and process looks the request up the same way and returns the stored response, or
 * null when the map has none.
 */
package seltato;

import java.util.HashMap;

public class OcspResponseCache implements ByteProcessor, RevocationSource
{
  private HashMap<ByteArrayKey, byte []> encodedCache = new HashMap<>();
  private HashMap<ByteArrayKey, ValidityWindow> validityCache = new HashMap<>();

  public void store(final byte[] encodedInput, final byte[] encodedResponse)
  {
    ByteArrayKey key = new ByteArrayKey(encodedInput);
    encodedCache.put(key, encodedResponse);
  } /* store(..) */

  /**
   * Returns only a previously cached OCSP response, if found.
   */
  @Override
  public byte[] process(final byte[] orig)
  {
      ByteArrayKey key2 = new ByteArrayKey(orig);
      return encodedCache.get(key2);
  } /* process(..) */

  @Override
  public ValidityWindow lookupValidity(final byte[] originReq)
  {
    // Null when the map holds no window for these bytes.
    return validityCache.get(new ByteArrayKey(originReq));
  } /* lookupValidity(..) */

} /* class OcspResponseCache */
