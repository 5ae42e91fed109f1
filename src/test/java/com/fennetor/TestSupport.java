/*
 * startSites copies the stub files, launches a separate Java process running stubs/SiteStub.java
 * on STUB_PORT and waits until the port accepts connections. The static process field keeps it to
 * one launch per JVM, and a shutdown hook stops it. clearDatabase truncates the entity tables.
 */
package com.fennetor;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the stand-in sites once for the whole test run, on the proxy port that the build gives
 * the tests, serving a copy of stubs/sites that tests may change, and empties the database
 * between tests.
 */
public final class TestSupport {

	/**
	 * The build must set http.proxyPort; if it does not, unboxing the null from Integer.getInteger
	 * fails while the class loads.
	 */
	public static final int STUB_PORT = Integer.getInteger("http.proxyPort");

	public static final Path SITES = Paths.get("target/test-sites");

	private static Process sites;

	private TestSupport() {
	}

	public static synchronized void startSites() throws Exception {
		// Nothing is copied or started when this JVM already launched the process or any server
		// already answers on the port.
		if (sites != null || isListening())
			return;
		Path stubs = Paths.get("stubs/sites");
		try (Stream<Path> files = Files.walk(stubs)) {
			for (Path file : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(file))
					Files.copy(file, Files.createDirectories(SITES.resolve(stubs.relativize(file)).getParent()).resolve(file.getFileName()),
							StandardCopyOption.REPLACE_EXISTING);
		}
		sites = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstub.sites=" + SITES, "stubs/SiteStub.java",
				String.valueOf(STUB_PORT))
				.redirectErrorStream(true).redirectOutput(new File("target/sites.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(sites::destroy));
		// Polls every 100 ms for up to 600 tries, about a minute, and returns even if the port
		// never opens.
		for (int i = 0; i < 600 && !isListening(); i++)
			Thread.sleep(100);
	}

	private static boolean isListening() {
		try (Socket socket = new Socket("127.0.0.1", STUB_PORT)) {
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void clearDatabase(DataSource dataSource) {
		new JdbcTemplate(dataSource).execute("TRUNCATE bid, image, item, bidder, category, location, condition, model, manufacture");
	}
}
