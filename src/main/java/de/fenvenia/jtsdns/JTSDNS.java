/*
 * Runs a TCP lookup server: the constructor loads the configuration, opens the shared MySQL query
 * object, registers a shutdown hook and then blocks in runServer. runServer hands each accepted
 * socket to its own client thread. Stopping uses two flags: the hook sets doStop, and the accept
 * loop sees it within its one-second timeout, closes the database and sets stopped, which the hook
 * waits for before the JVM exits.
 */
package de.fenvenia.jtsdns;

import de.fenvenia.util.MySQLConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * JTSDNS - Java Teamspeak DNS server
 */
public class JTSDNS {

	private static final int PORT = 41144;

	private static final String VERSION = "JTSDNS 1.5.2 (28.08.2017)";

	/**
	 * The app.home prefix is joined without a separator, so it must end in one.
	 */
	private String configFile = System.getProperty("app.home", "") + "JTSDNS.cfg";
	private String mysqlHost = null;
	private int mysqlPort = 3306;
	private String mysqlDB = null;
	private String mysqlUser = null;
	private String mysqlPW = null;
	private byte mysqlVerifyServerCertificate;
	private byte mysqlUseSSL;
	private byte mysqlRequireSSL;
	private byte mysqlUseCompression;
	private String logFilePath = "";
	private PrintStream logFile = null;
	private SimpleDateFormat sdfDebug = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private ServerSocket serv;
	private JTSDNSQuery queryDB = null;

	/**
	 * Volatile because the shutdown hook and the accept loop run on different threads.
	 */
	private volatile boolean doStop = false;
	private volatile boolean stopped = false;

	public JTSDNS() {
		mysqlVerifyServerCertificate = -1;
		mysqlUseSSL = -1;
		mysqlRequireSSL = -1;
		mysqlUseCompression = -1;
		boolean dbConnectError;
		// loadConfig opens the log file, so startup is logged to it only after this call.
		if (loadConfig() == true) {
			addLogEntry("Starting " + VERSION, true, true);
			dbConnectError = false;
			try {
				queryDB = new JTSDNSQuery(new MySQLConnect(mysqlHost, mysqlPort, mysqlDB, mysqlUser, mysqlPW, mysqlVerifyServerCertificate, mysqlUseSSL, mysqlRequireSSL, mysqlUseCompression), this);
			} catch (Exception e) {
				addLogEntry("Error while opening MySQL database connection, reason:", true, true);
				addLogEntry(e, true);
				dbConnectError = true;
			}
			if (dbConnectError == false) {
				Runtime runtime = Runtime.getRuntime();
				// Polls every 100 ms until runServer has closed the database; runServer sets
				// stopped even when binding the port fails, so this wait ends on that path too.
				runtime.addShutdownHook(new Thread(new Runnable() {
					public void run() {
						addLogEntry("Got signal from operating system, quitting now...", true, true);
						try {
							doStop = true;
							do {
								Thread.sleep(100);
							} while (stopped == false);
						} catch (Exception e) {
						}
					}
				}));
				runServer();
			}
		} else {
			addLogEntry("Error while loading configuration from " + configFile, true, true);
		}
	}

	private void runServer() {
		Socket client;

		addLogEntry("Waiting for connections on port " + Integer.toString(PORT), true, true);
		try {
			serv = new ServerSocket(PORT);
			// The timeout lets the loop recheck doStop about once a second instead of blocking in
			// accept.
			serv.setSoTimeout(1000);
			while (Thread.currentThread().isInterrupted() == false && doStop == false) {
				try {
					client = serv.accept();
					new JTSDNSClient(client, queryDB, this);
				} catch (SocketTimeoutException ste) {
					// This is not a real exception, he was just waiting for new connections
				}
			}
		} catch (Exception e) {
			addLogEntry(e, true);
		} finally {
			// Also disables reconnects, so client threads still running get failure results.
			queryDB.closeDB();
			stopped = true;
		}
		return;
	}

	/**
	 * Loads the JTSDNS.cfg configuration file
	 * 
	 * @return True if configuration loading was successfull, false otherwise
	 */
	private boolean loadConfig() {
		File confFile;
		Properties prop;
		boolean retValue = true;

		try {
			confFile = new File(configFile);
			if (confFile.isFile() == false) {
				return false;
			}

			prop = new Properties();
			try (FileInputStream confStream = new FileInputStream(confFile)) {
				prop.load(confStream);
			}

			logFilePath = prop.getProperty("logfile");
			if (logFilePath != null)
				logFilePath = logFilePath.replace("%apphome%", System.getProperty("app.home", ""));
			if (logFilePath != null && logFilePath.length() > 0) {
				try {
					// Append mode with auto-flush; if opening fails, file logging is simply off
					// and loading still succeeds.
					logFile = new PrintStream(new FileOutputStream(logFilePath, true), true, "UTF-8");
				} catch (Exception e) {
					logFile = null;
				}
			}

			// A missing required key only clears retValue, so the rest is still read; the password
			// may be empty but must be present.
			mysqlHost = prop.getProperty("mysql_host");
			if (mysqlHost == null || mysqlHost.length() == 0)
				retValue = false;

			try {
				// A missing port becomes -1 and fails the range check, so the key is required
				// despite the field's default of 3306.
				mysqlPort = Integer.parseInt(prop.getProperty("mysql_port", "-1"));
				if (mysqlPort < 0 || mysqlPort > 65535)
					retValue = false;
			} catch (Exception e) {
				retValue = false;
			}

			mysqlUser = prop.getProperty("mysql_user");
			if (mysqlUser == null || mysqlUser.length() == 0)
				retValue = false;

			mysqlPW = prop.getProperty("mysql_password");
			if (mysqlPW == null)
				retValue = false;

			mysqlDB = prop.getProperty("mysql_database");
			if (mysqlDB == null || mysqlDB.length() == 0)
				retValue = false;

			// Text such as true, or a value outside -128 to 127, makes parseByte throw; the outer
			// catch turns that into a failed load.
			mysqlVerifyServerCertificate = Byte.parseByte(prop.getProperty("mysql_verifyServerCertificate", "-1"));
			mysqlUseSSL = Byte.parseByte(prop.getProperty("mysql_useSSL", "-1"));
			mysqlRequireSSL = Byte.parseByte(prop.getProperty("mysql_requireSSL", "-1"));
			mysqlUseCompression = Byte.parseByte(prop.getProperty("mysql_useCompression", "-1"));
		} catch (Exception e) {
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Write a log entry
	 * 
	 * @param msg the text string to write
	 * @param outputToSystemOut If this variable is true, the text is written to System.out
	 * @param addDate If this variable is true, the current date and time is added in front of the log entry
	 */
	public synchronized void addLogEntry(String msg, boolean outputToSystemOut, boolean addDate) {
		// Synchronized because client threads log concurrently and SimpleDateFormat is not
		// thread-safe; exceptions are swallowed so logging never fails a caller.
		try {
			if (outputToSystemOut == true)
				System.out.println(msg);
			if (logFile != null) {
				if (addDate == true) {
					logFile.println(sdfDebug.format(new Date(System.currentTimeMillis())) + ": " + msg);
				} else {
					logFile.println(msg);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Write the stacktrace of a Throwable object in the log file and optional to System.out
	 * 
	 * @param e the Throwable object with the printStackTrace() method
	 * @param outputToSystemOut If this variable is true, the stacktrace is written to System.out
	 */
	public synchronized void addLogEntry(Throwable e, boolean outputToSystemOut) {
		// Standard output gets only toString; the stack trace goes to the log file alone.
		try {
			if (outputToSystemOut == true)
				System.out.println(e.toString());
			if (logFile != null) {
				logFile.println(sdfDebug.format(new Date(System.currentTimeMillis())) + ": EXCEPTION - JTSDNS Version: " + VERSION);
				e.printStackTrace(logFile);
			}
		} catch (Exception e2) {
		}
	}

	public static void main(String[] args) {
		new JTSDNS();
	}

}
