/*
 * Builds a logging configuration in memory, saves it as XML and reads it back with
 * LoggingConfigurationReader. The test then checks the live JDK logger: it must have its level and
 * a file handler that writes FINE messages but not FINER ones.
 */
package com.pridevia.jcredo.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingConfigurationReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A configuration saved by MetaConfiguration is read back: the logger gets its level and a
	 * file handler that writes into the log directory.
	 */
	@Test
	public void savedFileSetsLevelAndFileHandler() throws Exception {
		File dir = tmp.newFolder("logs");
		MetaConfiguration mc = new MetaConfiguration();
		mc.setLogDirectory(dir.getPath());
		MetaLogger ml = new MetaLogger("lcrtest.logger");
		ml.setLevel("FINE");
		ml.setUseParent(false);
		ml.addHandler(new MetaHandler(MetaHandler.TYPE_FILE, MetaHandler.FORMAT_JCREDO, "app.log", Level.FINE, false));
		mc.addLogger(ml);
		File cfg = tmp.newFile("log.xml");
		// saveAsXML reports success by returning "OK!".
		assertEquals("OK!", mc.saveAsXML(cfg.getPath(), "conf"));

		new LoggingConfigurationReader(cfg.getPath()).config();
		Logger logger = Logger.getLogger("lcrtest.logger");
		assertEquals(Level.FINE, logger.getLevel());
		logger.fine("configured-message");
		logger.finer("below-the-level");
		Handler[] handlers = logger.getHandlers();
		// The handlers are removed and closed before the file is read, so buffered output is
		// written out and the file is released.
		for (int i = 0; i < handlers.length; i++) {
			logger.removeHandler(handlers[i]);
			handlers[i].close();
		}

		// The written file name starts with app_ and ends with .log rather than being exactly
		// app.log, so the test matches by prefix and suffix and expects exactly one file.
		File[] logs = dir.listFiles((d, name) -> name.startsWith("app_") && name.endsWith(".log"));
		assertEquals(1, logs.length);
		String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("configured-message"));
		assertTrue(text, !text.contains("below-the-level"));
	}
}
