/*
 * Starts the real server as a child JVM with this test class path and a fresh app.home, then waits
 * until its port accepts. ask sends one hostname per connection, and db opens a separate SQL
 * connection for setting up and checking rows. Everything the process prints is kept in output.txt
 * inside home, read by output(). A test must let the constructor return before calling ask and
 * must call stop to end the process.
 */
package de.fenvenia.jtsdns;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test helper: runs the server as its own process, the way the README starts it, and asks it over
 * TCP. The database is the one that .ci/run prepares.
 */
class TestServer {

	/**
	 * The minimal valid configuration; tests derive variants by replacing text or appending lines.
	 */
	static final String CONFIG = "mysql_host=localhost\nmysql_port=3306\nmysql_user=jtsdns\nmysql_password=jtsdns\nmysql_database=jtsdns_test\n";

	private final Process process;
	private final File output;

	/** A new app.home folder, ending with a separator, that holds a JTSDNS.cfg with this text. */
	static String home(String config) throws IOException {
		File dir = Files.createTempDirectory("jtsdns").toFile();
		if (config != null)
			Files.writeString(new File(dir, "JTSDNS.cfg").toPath(), config);
		// The trailing separator lets callers append file names directly.
		return dir + File.separator;
	}

	/** Starts the server and returns once it accepts a connection on 41144. */
	TestServer(String home) throws Exception {
		output = new File(home + "output.txt");
		// stderr is merged into stdout, so error messages also land in output.txt.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dapp.home=" + home, "-cp", System.getProperty("java.class.path"), JTSDNS.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
		// Up to 101 tries 100 ms apart, about 10 s. The probe connects and closes at once, so the
		// server sees one empty request.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", 41144)) {
				return;
			} catch (IOException e) {
				if (i == 100 || !process.isAlive()) {
					// Ends the process before throwing, so a failed start leaves no child running
					// and its output is complete.
					stop();
					throw new IllegalStateException("Server did not start: " + output(), e);
				}
				Thread.sleep(100);
			}
		}
	}

	/** Sends SIGTERM and waits until the process has ended. */
	void stop() throws InterruptedException {
		process.destroy();
		// Waiting lets the port and log file be free before the next start.
		process.waitFor();
	}

	/** What the process printed. */
	String output() throws IOException {
		return Files.readString(output.toPath());
	}

	static String ask(String hostname) throws IOException {
		try (Socket socket = new Socket("localhost", 41144)) {
			socket.getOutputStream().write(hostname.getBytes(StandardCharsets.UTF_8));
			// Closing the sending side marks the end of the hostname. The reply is read until the
			// server closes.
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Connection db() throws SQLException {
		// Same credentials as CONFIG, but independent of the server's own connection.
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/jtsdns_test", "jtsdns", "jtsdns");
	}
}
