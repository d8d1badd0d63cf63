/*
 * Failing starts run in this JVM through JTSDNS.main, with app.home set and System.out captured,
 * so their messages can be checked. A valid start runs as a separate process through TestServer,
 * because main does not return then.
 */
package de.fenvenia.jtsdns;

import static de.fenvenia.jtsdns.TestServer.CONFIG;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Start: a valid configuration starts the server, every other start ends with its error. */
public class StartTest {

	/** Runs the program's own start in this JVM; it returns only when the start fails. */
	private static String failedStart(String home) {
		PrintStream systemOut = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Set before main, which takes its configuration folder from this property.
		System.setProperty("app.home", home);
		System.setOut(new PrintStream(output, true));
		try {
			JTSDNS.main(new String[0]);
		} finally {
			System.setOut(systemOut);
			System.clearProperty("app.home");
		}
		return output.toString();
	}

	@Test
	public void validConfigurationStartsTheServer() throws Exception {
		TestServer server = new TestServer(TestServer.home(CONFIG));
		server.stop();
		assertTrue(server.output().startsWith("Starting JTSDNS 1.5.2 (28.08.2017)\nWaiting for connections on port 41144\n"));
	}

	@Test
	public void invalidConfigurationIsRefused() throws Exception {
		// Cases: no JTSDNS.cfg written, no host, port 70000 above 65535, and a non-numeric SSL
		// option. Each must report the load error naming the full path of the file.
		String[] configs = { null, CONFIG.replace("mysql_host=localhost\n", ""), CONFIG.replace("3306", "70000"), CONFIG + "mysql_useSSL=yes\n" };
		for (String config : configs) {
			String home = TestServer.home(config);
			assertTrue(config, failedStart(home).contains("Error while loading configuration from " + home + "JTSDNS.cfg"));
		}
	}

	@Test
	public void databaseErrorsAreReported() throws Exception {
		// These parse but fail on connecting: port 1, a wrong password, and SSL required.
		String[] configs = { CONFIG.replace("3306", "1"), CONFIG.replace("password=jtsdns", "password=wrong"), CONFIG + "mysql_requireSSL=1\n" };
		for (String config : configs) {
			String output = failedStart(TestServer.home(config));
			assertTrue(output, output.contains("Error while opening MySQL database connection"));
		}
	}
}
