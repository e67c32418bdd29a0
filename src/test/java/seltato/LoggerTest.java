/*
 * Checks that Logger writes its file in the given folder up to the configured level. It also
 * checks that alternating names give a day-of-month file that replaces an old one of the same
 * name. logFile() configures a new Logger, logs one message at each of four levels, shuts it down
 * and waits for the output; both tests read the text it returns.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

	/**
	 * The Logger instance is not kept; the static log calls that follow write to the file it set
	 * up.
	 */
	private static String logFile(File dir, String alter, String name) throws Exception {
		ConfigSource c = new ConfigSource();
		c.setProperty("log.fileactive", "on");
		c.setProperty("log.filename", "test.log");
		c.setProperty("log.filenamealter", alter);
		// Level 20 lets the notice, error and throwable through but not logFine, as the first test
		// checks.
		c.setProperty("log.maxlogtype", "20");
		new Logger(new ReaderSettings(c), dir, 60);
		Logger.logNotice("R&;D <a> & b");
		Logger.logError("broken");
		Logger.logFine("too fine");
		Logger.logThrowable(new IllegalStateException("boom"));
		Logger.shutdown();
		File f = new File(dir, name);
		// Output may reach the file after shutdown returns, so it polls up to 100 times at 50 ms,
		// about 5 seconds, until the last message "boom" appears. It then reads whatever is there.
		for (int i = 0; i < 100 && !(f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("boom")); i++)
			Thread.sleep(50);
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	void writesTheConfiguredFileUpToTheConfiguredLevel(@TempDir File dir) throws Exception {
		String log = logFile(dir, "off", "test.log");
		assertTrue(log.contains(": R&;D <a> & b"), log);
		assertTrue(log.contains("ERROR: broken"), log);
		assertTrue(log.contains("java.lang.IllegalStateException: boom"), log);
		assertFalse(log.contains("too fine"), log);
	}

	@Test
	void alternatingNamesUseTheDayAndReplaceLastMonthsFile(@TempDir File dir) throws Exception {
		// The alternating name puts the two-digit day of month after the base name, e.g.
		// test07.log on the 7th.
		String name = "test" + new SimpleDateFormat("dd").format(new Date()) + ".log";
		File old = new File(dir, name);
		Files.write(old.toPath(), "last month".getBytes("UTF-8"));
		// Dated 40 days back, so the logger treats it as last month's file and replaces its
		// content, and no plain test.log is created.
		old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		String log = logFile(dir, "on", name);
		assertFalse(log.contains("last month"), log);
		assertTrue(log.contains("ERROR: broken"), log);
		assertFalse(new File(dir, "test.log").exists());
	}
}
