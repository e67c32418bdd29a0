package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
	Helper class for the entries of a zip archive.
	<p>
	Only file entries are read, folder entries are skipped unless directories are included.
	<p>
	Lightweight loading is simply done by loading and storing the byte[] content of the
	ZIP archive. Unpacking and extraction is only done on demand.
*/
public class ZipArchive
	implements Iterable<String>
{
	/** Map of zip contents by filename. */
	protected TreeMap<String, CertificateEntry>
		entries;

	/** Binary representation of the zip archive contents for lazy loading. */
	protected byte[]
		data;

	/** Whether to include also directories in the archive (not by default). */
	protected boolean
		includeDirectories;

	/** Protected constructor, if lightweight loading is not needed. */
	protected ZipArchive()
	{}

	/**
		Creates a zip entry list.
		@param data binary content of the zip archive
		@throws IOException
	*/
	public ZipArchive(byte[] data)
		throws IOException
	{
		this(data, false);
	}

	/**
		Creates a zip entry list.
		@param data binary content of the zip archive
		@param includeDirectories whether to include also directories in the archive (not by default)
		@throws IOException
	*/
	public ZipArchive(byte[] data, boolean includeDirectories)
		throws IOException
	{
		this.includeDirectories = includeDirectories;
		load(data);
	}

	/** Stores the archive content and reads its entries. */
	protected void load (byte[] data)
		throws IOException
	{
		this.data = data;
		readEntries();
	}

	/** Declares ZIP entries parsing in detail. */
	private final void readEntries()
		throws IOException
	{
		entries = new TreeMap<String, CertificateEntry>();
		OffsetZipStream zis = new OffsetZipStream(
			new ByteArrayInputStream(data), data.length);

		/// Read each entry ///
		try {
			while (true) {
				long offset = zis.getOffset();
				ZipEntry ze = zis.getNextEntry();

				// No next entry
				if (ze == null) {
					break;
				}

				if (!ze.isDirectory())
				{
					ZipFileEntry zfe =
						new ZipFileEntry(offset,
						ze.getTime() ,null, ze.getName());
					entries.put(ze.getName(), zfe);
				}
				// Optionally also process directory entries
				else if (includeDirectories && ze.isDirectory()) {
					ZipFileEntry zfe =
						new ZipFileEntry(offset,
						ze.getTime() ,null, ze.getName());
					entries.put(ze.getName(), zfe);
				}
				zis.closeEntry();
			}
		} catch (IOException ex) {
			// io error, e.g. corrupt zip file or wrong headers
			throw new IOException("Could not read the next entry from the ZIP file: "
				 + ex.getMessage());
		}
		zis.close();
	}

	/** Iterates all entries. */
	@Override
	public Iterator<String> iterator() { return entries.keySet().iterator(); }

	/** Gets the binary contents of a zip entry by name . */
	public byte[] getEntryBytes(String name) {
		CertificateEntry ze = entries.get(name);
		return ze != null ? ze.getData() : null;
	}

	public boolean hasEntry(String name) {
		return entries.containsKey(name);
	}

	/// Utility classes needed for offets in ZIP files ///

	/** Stream class allowing to get the position of the stream in constant time. */
	protected class OffsetZipStream
		extends ZipInputStream
	{
		/** Total length set by the constructor. */
		private long
			totalLength;

		/**
		* Creates a new zip input stream with the total length
		* used for computing the current position.
		*/
		public OffsetZipStream (ByteArrayInputStream in, long totalLength)
		{
			super(in);
			this.totalLength = totalLength;
		}

		/** Gets the file offset within the archive. */
		public long getOffset()
			throws IOException
		{
			long av = in.available();
			return totalLength - av; // left to be processed
		}

		public void skipBytes(long skip)
			throws IOException
		{
			in.skip(skip);
		}

		/** Enforces a steam close as well for the underlying code here. */
		@Override
		public void close()
			throws IOException
		{
			super.close();
			in = null;
		}
	}

	/// ZIP file entries are parsed from the document lazily only ///

	/** Zip file entry. */
	protected class ZipFileEntry
		extends CertificateEntry
	{
		/** File offset within the zip archive. */
		private long
			offset;

		public ZipFileEntry(long offset, Long created,
			String type, String name)
		{
			super((byte[]) null, created, type, name, (X509CertImpl[]) null); // no data yet
			this.offset = offset;
		}

		/**
			Lazy retrieval of a byte array per zip entry, from the zip archive,
			based on the current offset value.
			Interim byte arrays can be freed by the memory manager then.
		*/
		@Override
		public byte[] getData()
		{
			byte[] data = null;

			/// Read in the ZIP contents per entry, if file type ///
			OffsetZipStream zis = new OffsetZipStream(
				new ByteArrayInputStream(ZipArchive.this.data),
				ZipArchive.this.data.length);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// Skip the stream according to the offset position
				zis.skipBytes(offset);

				ZipEntry ze = null;
				if (!(ze = zis.getNextEntry()).isDirectory())
				{
					StreamUtil.copy(zis, bos);
					bos.close();
					data = bos.toByteArray(); // could be large!
				}
				zis.closeEntry();
				zis.close();
			}
			catch (IOException ex)
			{
				Logger.logThrowable(ex, "Cannot read in zip/jar entry '" + getName() + "': " + ex.getMessage());
			}
			return data; // complete binary data or null
		}
	}
}
