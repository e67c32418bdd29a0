/*
 * Feeds Properties through ConfigSource into ClientSettings and ReaderSettings and checks their
 * getters. The second Properties argument overrides the first. An empty source or a null priority
 * gives the defaults, and values that cannot be used fall back to the defaults rather than
 * failing.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void clientSettingsReadTheirPropertiesWithPriorityAndDefaults() {
		Properties p = new Properties();
		p.setProperty("seltato.secrouter.host", "127.0.0.1");
		p.setProperty("seltato.secrouter.port", "8443");
		p.setProperty("seltato.secsignid.port", "1");
		p.setProperty("welroren.dialog.background.color", "#102030");
		p.setProperty("log.fileactive", "off");
		Properties priority = new Properties();
		// The priority set overrides the port 1 given in the base properties.
		priority.setProperty("seltato.secsignid.port", "25200");
		ClientSettings s = new ClientSettings(new ConfigSource(p), priority);
		assertEquals("127.0.0.1", s.getSecRouterHost("fallback"));
		assertEquals(8443, s.getSecRouterPort());
		assertEquals(25200, s.getIdServerPort());
		assertEquals(new Color(0x102030), s.getDialogBackgroundColor());
		assertFalse(s.isLogFileActive());

		// An empty ConfigSource with a null priority set must give every default.
		ClientSettings d = new ClientSettings(new ConfigSource(), null);
		assertEquals("fallback", d.getSecRouterHost("fallback"));
		assertEquals(443, d.getSecRouterPort());
		assertEquals("id1.idserver.example", d.getIdServerHost());
		assertEquals(5, d.getCipherId());
		assertTrue(d.isLogFileActive());
		assertEquals("signclient.log", d.getLogFileName());
	}

	@Test
	void unusableValuesFallBackToTheDefaults() {
		Properties p = new Properties();
		// Each value here is unusable: a non-numeric port, a non-boolean flag, a colour that is
		// not #RRGGBB, and a file name containing "../". Each must yield its default.
		p.setProperty("seltato.secrouter.port", "https");
		p.setProperty("welroren.usepinpad", "maybe");
		p.setProperty("welroren.dialog.background.color", "blue");
		p.setProperty("log.filename", "../other.log");
		p.setProperty("log.dir", "  %HOME%/logs ");
		ClientSettings s = new ClientSettings(new ConfigSource(p), null);
		assertEquals(443, s.getSecRouterPort());
		assertTrue(s.isUsePinPad());
		assertEquals(Color.WHITE, s.getDialogBackgroundColor());
		assertEquals("signclient.log", s.getLogFileName());
		// log.dir is trimmed and %HOME% is replaced with the HOME environment variable.
		assertEquals(System.getenv("HOME") + "/logs", new ReaderSettings(new ConfigSource(p)).getLogDir());
	}
}
