/*
 * Wraps one MySQL connection and two prepared statements, one looking up the address of an enabled
 * host and one updating its usage statistics. Both operations are synchronized because every
 * client thread shares these statements; on an error each reconnects once through initDB and
 * retries once. After closeDB both return their failure values without touching the database.
 */
package de.fenvenia.jtsdns;

import de.fenvenia.util.MySQLConnect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JTSDNS connect to the MySQL database
 * 
 */
public class JTSDNSQuery {

	private MySQLConnect mysqlConnect = null;
	private PreparedStatement pstSearch = null;
	private PreparedStatement pstUpdate = null;
	private JTSDNS mainClass = null;
	/**
	 * Volatile because closeDB runs on the server thread while client threads read it.
	 */
	private volatile boolean doReconnect = true;

	public JTSDNSQuery(MySQLConnect mysqlConnect, JTSDNS mainClass) throws SQLException {
		this.mysqlConnect = mysqlConnect;
		this.mainClass = mainClass;
		// Unlike initDB, a failure here is thrown to the caller, which treats it as fatal.
		mysqlConnect.connect();
		pstUpdate = mysqlConnect.getPreparedStatement("UPDATE jtsdns SET lastused = ?, usecount = usecount+1 WHERE hostname = ?");
		pstSearch = mysqlConnect.getPreparedStatement("SELECT ipaddress FROM jtsdns WHERE hostname = ? AND enabled = 1");
	}

	/**
	 * Statements are prepared again because the old ones belong to the previous connection. Not
	 * synchronized itself; here it is only called from the synchronized methods.
	 */
	boolean initDB() {
		if (mysqlConnect == null || doReconnect == false) {
			return false;
		}
		try {
			mysqlConnect.connect();
			pstUpdate = mysqlConnect.getPreparedStatement("UPDATE jtsdns SET lastused = ?, usecount = usecount+1 WHERE hostname = ?");
			pstSearch = mysqlConnect.getPreparedStatement("SELECT ipaddress FROM jtsdns WHERE hostname = ? AND enabled = 1");
		} catch (Exception e) {
			try {
				mysqlConnect.close();
			} catch (Exception e2) {
			}
			mainClass.addLogEntry("Cannot connect to the MySQL server:", false, true);
			mainClass.addLogEntry(e.toString(), false, true);
			// With the statements null, the next call fails inside its try, which triggers another
			// reconnect attempt.
			pstUpdate = null;
			pstSearch = null;
			return false;
		}
		return true;
	}

	/**
	 * Returns the address, 404 when no enabled row matches, or null on database failure; only the
	 * first row is used.
	 */
	synchronized String queryHostname(String hostname) {
		ResultSet searchResult;
		if (doReconnect == false)
			return null;
		try {
			pstSearch.setString(1, hostname);
			searchResult = pstSearch.executeQuery();
			if (searchResult.next()) {
				return searchResult.getString(1);
			} else {
				return "404";
			}
		} catch (Exception e) {
			try {
				mainClass.addLogEntry("Error while talking to the MySQL database, reason:", false, true);
				mainClass.addLogEntry(e.toString(), false, true);
				mainClass.addLogEntry("Try to reconnect...", false, true);
				if (initDB() == false) {
					return null;
				}

				pstSearch.setString(1, hostname);
				searchResult = pstSearch.executeQuery();
				if (searchResult.next()) {
					return searchResult.getString(1);
				} else {
					return "404";
				}
			} catch (Exception e2) {
				mainClass.addLogEntry("Error while talking to the MySQL database, reason:", false, true);
				mainClass.addLogEntry(e2.toString(), false, true);
			}
		}
		return null;
	}

	/**
	 * Returns the number of updated rows, or -666 when closed or on failure.
	 */
	synchronized int updateHostname(String hostname) {
		if (doReconnect == false)
			return -666;
		try {
			// lastused is stored as Unix time in seconds.
			pstUpdate.setLong(1, System.currentTimeMillis() / 1000);
			pstUpdate.setString(2, hostname);
			return pstUpdate.executeUpdate();
		} catch (Exception e) {
			try {
				mainClass.addLogEntry("Error while talking to the MySQL database, reason:", false, true);
				mainClass.addLogEntry(e.toString(), false, true);
				mainClass.addLogEntry("Try to reconnect...", false, true);
				if (initDB() == false) {
					return -666;
				}

				pstUpdate.setLong(1, System.currentTimeMillis() / 1000);
				pstUpdate.setString(2, hostname);
				return pstUpdate.executeUpdate();
			} catch (Exception e2) {
				mainClass.addLogEntry("Error while talking to the MySQL database, reason:", false, true);
				mainClass.addLogEntry(e2.toString(), false, true);
			}
		}
		return -666;
	}

	void closeDB() {
		doReconnect = false;
		mysqlConnect.close();
	}
}
