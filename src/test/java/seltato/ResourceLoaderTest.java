package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ResourceLoaderTest {

	@Test
	void returnsEntriesAndImagesOfAJar() throws Exception {
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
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
		assertNull(r.getImage("SecAuthenticator.properties"));
	}

	@Test
	void writingLinesToAFullDiskFails() {
		assertFalse(FileIo.writeLines("/dev/full", new byte[][] { { 1 } }));
	}
}
