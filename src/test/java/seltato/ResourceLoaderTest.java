/*
 * Checks three separate helpers: ResourceLoader reading entries and images from a JAR held in
 * memory, FileIo.writeLines reporting a failed write, and a SoftKeyStore save that loads back the
 * same credentials.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceLoaderTest {

	@Test
	void returnsEntriesAndImagesOfAJar() throws Exception {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// Height 3 differs from width 2, so the height check below cannot pass by mixing up the
		// two.
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "gif", gif);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(jar)) {
			j.putNextEntry(new JarEntry("SecAuthenticator.properties"));
			j.write("seltato.secrouter.port=8443\n".getBytes("UTF-8"));
			j.putNextEntry(new JarEntry("gfx/authLogo.gif"));
			j.write(gif.toByteArray());
		}
		ResourceLoader r = new ResourceLoader(jar.toByteArray());
		assertEquals("seltato.secrouter.port=8443\n", new String(r.getEntry("SecAuthenticator.properties"), "UTF-8"));
		assertNull(r.getEntry("gfx/nInit1On.gif"));
		assertEquals(3, r.getImage("gfx/authLogo.gif").getHeight(null));
		// An entry that is not an image gives null rather than an exception.
		assertNull(r.getImage("SecAuthenticator.properties"));
	}

	@Test
	void writingLinesToAFullDiskFails() {
		// On systems that have /dev/full every write to it fails because the device is always
		// full; writeLines must report this as false.
		assertFalse(FileIo.writeLines("/dev/full", new byte[][] { { 1 } }));
	}

	@Test
	void savedSoftKeyLoadsBack(@TempDir Path dir) throws Exception {
		Path key = Files.write(dir.resolve("key.p12"), new byte[] { 1, 2, 3 });
		String properties = dir.resolve("softkey").toString();
		SoftKeyStore.saveSoftKeyCredentials(new byte[] { 1, 2, 3 }, new byte[] { 4, 5 }, "secret", key.toString(), properties);
		LinkedList<String> used = new LinkedList<>();
		// Only the properties path is given; used collects the key file paths that were read.
		SoftKeyCredentials loaded = SoftKeyStore.loadSoftKeyCredentials(null, null, null, properties, true, used);
		assertEquals("secret", loaded.getPassword());
		assertArrayEquals(new byte[] { 1, 2, 3 }, loaded.getPkcs12());
		assertArrayEquals(new byte[] { 4, 5 }, loaded.getCertificates());
		assertEquals(List.of(key.toString()), used);
	}
}
