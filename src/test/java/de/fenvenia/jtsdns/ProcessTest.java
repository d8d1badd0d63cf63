/*
 * Each test starts its own server, because each checks what happens across starts and stops. One
 * runs two starts in the same home with a log file and checks that the log grows. The other checks
 * the shutdown message, the database's aborted-client count and that the port is free again.
 */
package de.fenvenia.jtsdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/** The server process itself: its log file and its stop on SIGTERM. */
public class ProcessTest {

	@Test
	public void logFileIsWrittenAndAppendedTo() throws Exception {
		// The log is read at home + jtsdns.log, so %apphome% must expand to the app.home folder.
		String home = TestServer.home(TestServer.CONFIG + "logfile=%apphome%jtsdns.log\n");
		for (int start = 0; start < 2; start++) {
			TestServer server = new TestServer(home);
			TestServer.ask("logged.test");
			server.stop();
		}
		String log = Files.readString(Paths.get(home + "jtsdns.log"));
		assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: Starting JTSDNS 1\\.5\\.2 .*: Asking for hostname logged\\.test\n.*Starting JTSDNS.*"));
		// Two occurrences split the text into three pieces, so the count of 2 proves the second
		// start appended rather than overwrote.
		assertEquals(2, log.split("Starting JTSDNS").length - 1);
	}

	@Test
	public void sigtermStopsTheServer() throws Exception {
		long abortedClients = abortedClients();
		TestServer server = new TestServer(TestServer.home(TestServer.CONFIG));
		assertEquals("404", TestServer.ask("unknown.test"));
		server.stop();
		assertTrue(server.output(), server.output().endsWith("Got signal from operating system, quitting now...\n"));
		// A connection that is closed, not dropped, does not count as aborted.
		assertEquals(abortedClients, abortedClients());
		// Binding 41144 throws if the stopped server still held the port.
		new ServerSocket(41144).close();
	}

	private static long abortedClients() throws Exception {
		try (Connection db = TestServer.db(); ResultSet status = db.createStatement().executeQuery("SHOW GLOBAL STATUS LIKE 'Aborted_clients'")) {
			status.next();
			// The second column of the status row holds the server-wide value.
			return status.getLong(2);
		}
	}
}
