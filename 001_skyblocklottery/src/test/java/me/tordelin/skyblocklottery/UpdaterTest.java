package me.tordelin.skyblocklottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The update check as the plugin runs it when the stand-in server enables it. */
class UpdaterTest {
	/**
	 * Filled from the Updater thread; the join in start makes those records visible to the test
	 * thread.
	 */
	private final List<LogRecord> logged = new ArrayList<LogRecord>();
	private StandInServer server;

	/** Enables the plugin with the file list at that address and waits for the check to end. */
	private void start(String address) throws Exception {
		String before = System.getProperty("updater.url");
		Logger logger = Logger.getLogger("SkyblockLottery");
		System.setProperty("updater.url", address);
		// ArrayList.add returns true, so the filter keeps each record and still lets it reach the
		// handlers.
		logger.setFilter(record -> logged.add(record));
		try {
			server = new StandInServer(getClass().getClassLoader());
			// getAllStackTraces lists only live threads, so a check that has already ended is
			// simply not joined.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals("Updater"))
					thread.join();
		} finally {
			System.setProperty("updater.url", before);
			logger.setFilter(null);
		}
	}

	/**
	 * The newest entry goes last, because check reads the last element of the array.
	 */
	private static String list(String version, String fileName, File download) throws Exception {
		File list = File.createTempFile("files", ".json");
		list.deleteOnExit();
		String entry = "{\"name\": \"SkyblockLottery v%s\", \"fileName\": \"%s\", \"downloadUrl\": \"%s\"}";
		Files.write(list.toPath(), ("[" + String.format(entry, "0.9", "old.jar", "file:/old.jar") + ", "
				+ String.format(entry, version, fileName, download.toURI()) + "]").getBytes("UTF-8"));
		return list.toURI().toString();
	}

	@Test
	void aNewerVersionIsDownloadedIntoTheUpdateFolder() throws Exception {
		File jar = File.createTempFile("SkyblockLottery", ".jar");
		jar.deleteOnExit();
		Files.write(jar.toPath(), "version 1.1".getBytes("UTF-8"));
		File target = new File("plugins/update/SkyblockLottery-1.1.jar");
		// Removes a copy left by an earlier run, so the read below proves this download.
		target.delete();
		start(list("1.1", "SkyblockLottery-1.1.jar", jar));
		assertEquals("version 1.1", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		assertTrue(logged.get(0).getMessage().startsWith("SkyblockLottery v1.1 is available"));
	}

	@Test
	void theRunningVersionDownloadsNothing() throws Exception {
		// The test expects 1.0 to be the plugin.yml version, so check returns before logging and
		// never opens the download address.
		start(list("1.0", "SkyblockLottery-1.0.jar", new File("plugins/none.jar")));
		assertFalse(new File("plugins/update/SkyblockLottery-1.0.jar").exists());
		assertTrue(logged.isEmpty());
	}

	@Test
	void anUnreadableListLogsAWarningAndThePluginRuns() throws Exception {
		start("file:/no/such/list.json");
		assertEquals(Level.WARNING, logged.get(0).getLevel());
		server.run("console lottery help");
		assertEquals(5, server.console.received.size());
	}
}
