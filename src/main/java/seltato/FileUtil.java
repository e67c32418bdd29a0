package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class FileUtil
{
  /**
   * Return the raw binary contents of the file which is referenced by file name.
   *
   * @param fileName the full path name of the file, converted to file object internally.
   * @return a byte buffer containing all the bytes from the file (or an I/O exception will be thrown).
   * @throws IOException if the file cannot be opened, not closed or if reading from the file failed.
   */
  public static final byte[] readFileBytes(final String fileName)
  throws IOException
  {
    if (null == fileName)
    {
      throw new IOException("Cannot read file: No file name provided.");
    }
    return readFileBytes(new File(fileName));
  }

  /**
   * Return the raw binary contents of the given file.
   *
   * @param file the file object.
   * @return a byte buffer containing all the bytes from the file (or an I/O exception will be thrown).
   * @throws IOException if the file cannot be opened, not closed or if reading from the file failed.
   */
  public static final byte[] readFileBytes(final File file)
  throws IOException
  {
    if (null == file)
    {
      throw new IOException("Cannot read file: No file provided.");
    }
    // The file length only sizes the initial buffer; the loop below reads until end of stream, so
    // a file that changes size while being read still yields every byte read.
    final int length = (int) file.length();
    final FileInputStream fis = new FileInputStream(file);
    final DataBufferWriter dbw = new DataBufferWriter(length);
    try
    {
      final byte[] buffer = new byte[16384];
      // read returns -1 only at end of stream; any other count, including 0, is appended and
      // reading continues.
      for (int n = -1;;)
      {
        n = fis.read(buffer);
        if (0 > n)
        {
          break;
        }
        dbw.write(buffer, 0, n);
      }
      return dbw.getBytes(false);
    }
    finally
    {
      // Closing in finally releases the file handle on read errors as well as on success.
      fis.close();
      dbw.close();
    }
  }

  /**
   * Read the lines of the given file and return them in the order of their appearing, or null if no line
   * could be read.
   */
  public static final String[] readLines(final File file)
  {
    final Vector<String> lines = new Vector<String>();
    FileInputStream is = null;
    try
    {
      is = new FileInputStream(file);
      String l = StreamUtil.readLine(is);
      while (null != l)
      {
        lines.add(l);
        l = StreamUtil.readLine(is);
      }
    }
    catch (final Exception e)
    {
      // Errors are logged rather than thrown, and lines read before the error are kept and
      // returned.
      Logger.logError("Could not read lines from file " + file.getAbsolutePath() + " : " + e);
    }
    try
    {
      if (null != is)
      {
        is.close();
      }
    }
    catch (final Exception e)
    {
      Logger.logError("Could not close input stream for file " + file.getAbsolutePath() + " : " + e);
    }
    // An empty file and a file that could not be opened both yield null, never an empty array.
    return lines.isEmpty() ? null : lines.toArray(new String[lines.size()]);
  }
}
