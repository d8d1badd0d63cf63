/*
 * Tests run against one server process started once for the class. Each test empties the jtsdns
 * table, inserts rows through its own JDBC connection and asks the server over TCP, comparing the
 * reply text. Usage statistics are read back by polling, because the server writes them only after
 * it answers.
 */
package de.fenvenia.jtsdns;

import static de.fenvenia.jtsdns.TestServer.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Lookup, wildcards, statistics and reconnect, against one running server and the real jtsdns table. */
public class LookupTest {

	/**
	 * Shared by every test; started before the first test and stopped after the last.
	 */
	private static TestServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestServer(TestServer.home(TestServer.CONFIG));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void emptyTable() throws Exception {
		// Runs before every test, so rows from one test never answer another's lookups, for
		// example disabled.test, which both lookup and statistics insert.
		try (Connection db = TestServer.db()) {
			db.createStatement().executeUpdate("DELETE FROM jtsdns");
		}
	}

	private static void insert(String hostname, String ipaddress, int enabled) throws Exception {
		// enabled is stored as 0 or 1, and rows with 0 are expected to answer 404.
		try (Connection db = TestServer.db(); PreparedStatement insert = db.prepareStatement("INSERT INTO jtsdns (hostname, ipaddress, enabled) VALUES (?, ?, ?)")) {
			insert.setString(1, hostname);
			insert.setString(2, ipaddress);
			insert.setInt(3, enabled);
			insert.executeUpdate();
		}
	}

	/** Waits up to 5 s for the statistics update, which runs after the answer is sent. */
	private static long[] usage(String hostname, long usecount) throws Exception {
		try (Connection db = TestServer.db(); PreparedStatement select = db.prepareStatement("SELECT usecount, lastused FROM jtsdns WHERE hostname = ?")) {
			select.setString(1, hostname);
			// With i running from 0 to 50 there are at most 51 reads and 50 sleeps of 100 ms. On
			// the last try the current values are returned even if they differ, so the caller's
			// assert reports the mismatch instead of waiting forever.
			for (int i = 0;; i++) {
				try (ResultSet row = select.executeQuery()) {
					row.next();
					// With an expected usecount of 0, the first read already matches and returns
					// at once.
					if (row.getLong(1) == usecount || i == 50)
						return new long[] { row.getLong(1), row.getLong(2) };
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void lookup() throws Exception {
		insert("exact.test", "1.2.3.4:9987", 1);
		insert("ipv6.test", "[2001:db8::1]:9987", 1);
		insert("name.test", "localhost", 1);
		insert("nameport.test", "localhost:9988", 1);
		insert("multi.test", "1.2.3.4:1, [::1]:2,localhost", 1);
		insert("disabled.test", "1.2.3.4:9987", 0);
		assertEquals("1.2.3.4:9987", ask("exact.test"));
		assertEquals("[2001:db8::1]:9987", ask("ipv6.test"));
		// The name localhost is resolved to 127.0.0.1. Without a port, the reply keeps the literal
		// text $PORT; with one, as for nameport.test, the given port is kept.
		assertEquals("127.0.0.1:$PORT", ask("name.test"));
		assertEquals("127.0.0.1:9988", ask("nameport.test"));
		// Each comma-separated entry is resolved on its own, and the spaces after the commas are
		// dropped in the reply.
		assertEquals("1.2.3.4:1,[::1]:2,127.0.0.1:$PORT", ask("multi.test"));
		assertEquals("404", ask("disabled.test"));
		assertEquals("404", ask("unknown.test"));
		// An empty hostname sends zero bytes before shutting output, and still gets 404.
		assertEquals("404", ask(""));
	}

	@Test
	public void wildcardFallback() throws Exception {
		insert("*.example.com", "1.1.1.1:1", 1);
		// There is no exact row, so the wildcard answers. Once *.b.example.com exists it wins, so
		// the closer suffix is tried first.
		assertEquals("1.1.1.1:1", ask("a.b.example.com"));
		insert("*.b.example.com", "2.2.2.2:2", 1);
		assertEquals("2.2.2.2:2", ask("a.b.example.com"));
	}

	@Test
	public void statistics() throws Exception {
		insert("stats.test", "1.2.3.4:1", 1);
		insert("*.wild.test", "1.2.3.4:2", 1);
		insert("disabled.test", "1.2.3.4:3", 0);
		// Truncated to seconds before asking, so a lastused stored in Unix seconds can only be
		// equal or greater.
		long before = System.currentTimeMillis() / 1000;
		ask("disabled.test");
		ask("stats.test");
		// The count goes to the wildcard row, not to the name that was asked.
		ask("a.wild.test");
		long[] exact = usage("stats.test", 1);
		assertEquals(1, exact[0]);
		assertTrue(exact[1] >= before && exact[1] <= System.currentTimeMillis() / 1000);
		assertEquals(1, usage("*.wild.test", 1)[0]);
		assertEquals(0, usage("disabled.test", 0)[0]);
	}

	@Test
	public void reconnectsAfterTheConnectionIsKilled() throws Exception {
		insert("reconnect.test", "3.3.3.3:3", 1);
		try (Connection db = TestServer.db(); PreparedStatement kill = db.prepareStatement("KILL ?")) {
			// Finds every jtsdns connection except this one, which are the server's. The following
			// assertTrue proves the server held one open.
			ResultSet ids = db.createStatement().executeQuery("SELECT id FROM information_schema.processlist WHERE user = 'jtsdns' AND id <> CONNECTION_ID()");
			assertTrue(ids.next());
			do {
				kill.setLong(1, ids.getLong(1));
				kill.executeUpdate();
			} while (ids.next());
		}
		// The server must notice its killed connection and reconnect to answer and to write the
		// statistics.
		assertEquals("3.3.3.3:3", ask("reconnect.test"));
		assertEquals(1, usage("reconnect.test", 1)[0]);
	}
}
