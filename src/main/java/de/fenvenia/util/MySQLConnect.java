/*
 * Builds a MySQL JDBC URL and a Properties set from the constructor's arguments, opens a
 * connection through DriverManager on connect, and hands out prepared statements on it. The single
 * connection field is shared by all methods: connect must run before getPreparedStatement, and
 * close clears it.
 */
package de.fenvenia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds one JDBC connection to a MySQL or MariaDB database.
 */
public class MySQLConnect {

	private String url;
	/**
	 * Holds user, password and only those options that were set, and is passed whole to
	 * DriverManager on every connect.
	 */
	private Properties properties = new Properties();
	private Connection connection = null;

	/**
	 * Each byte option is -1 when it is not set (the driver's default stands), 0 for false and 1 for
	 * true.
	 */
	public MySQLConnect(String host, int port, String database, String user, String password, byte verifyServerCertificate, byte useSSL, byte requireSSL, byte useCompression) {
		url = "jdbc:mysql://" + host + ":" + port + "/" + database;
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		setOption("verifyServerCertificate", verifyServerCertificate);
		setOption("useSSL", useSSL);
		setOption("requireSSL", requireSSL);
		setOption("useCompression", useCompression);
	}

	private void setOption(String name, byte value) {
		// Any value other than -1 and 0 counts as true, so 1 or 5 both set "true", while -1 leaves
		// the key absent.
		if (value != -1)
			properties.setProperty(name, value == 0 ? "false" : "true");
	}

	/**
	 * Opens a new connection. A previous one is closed first, so a second call reconnects.
	 */
	public void connect() throws SQLException {
		close();
		connection = DriverManager.getConnection(url, properties);
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		// Before connect, or after close, connection is null and this call throws
		// NullPointerException.
		return connection.prepareStatement(sql);
	}

	public void close() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
		}
		// Cleared even when closing failed, so the next connect never reuses a broken connection.
		connection = null;
	}
}
