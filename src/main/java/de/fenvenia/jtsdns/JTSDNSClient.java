/*
 * Serves one connection per thread: it reads a single request name, looks it up, and on a miss
 * retries wildcard forms built by dropping leading labels. The stored address list becomes
 * comma-separated address:port entries, with names resolved through DNS, and is written back, or
 * 404 when nothing matched. The sSearch field carries the current candidate from getSearch through
 * run to updateHost, so statistics count the name that matched, updated only after the socket is
 * closed.
 */
package de.fenvenia.jtsdns;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

public class JTSDNSClient extends Thread {

	private Socket client = null;
	private BufferedReader in = null;
	private PrintStream out = null;
	private String sSearch = null;
	private JTSDNS mainClass = null;
	private JTSDNSQuery queryDB = null;
	private Pattern patternIPv4 = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	/**
	 * IPv6 literals are recognised only in brackets.
	 */
	private Pattern patternIPv6 = Pattern.compile("\\[([a-f0-9]{0,4}:){2,7}[a-f0-9]{0,4}\\]", Pattern.CASE_INSENSITIVE);

	public JTSDNSClient(Socket client, JTSDNSQuery queryDB, JTSDNS mainClass) {
		this.client = client;
		this.mainClass = mainClass;
		this.queryDB = queryDB;
		start();
	}

	/**
	 * Builds * followed by the labels from pos on. For a.b.example.com there are four labels: pos
	 * 1 gives *.b.example.com, 2 gives *.example.com, 3 gives *.com, 4 gives * alone, and 5
	 * returns false, ending the caller's loop.
	 */
	private boolean getSearch(String[] sSearchArray, int pos) {
		if (sSearchArray.length < pos) {
			return false;
		}
		StringBuffer sSearchTemp = new StringBuffer("*");
		for (int i = pos; i < sSearchArray.length; i++) {
			sSearchTemp.append("." + sSearchArray[i]);
		}
		sSearch = sSearchTemp.toString();
		return true;
	}

	private void updateHost(String sAddress) {
		int updateCount;
		// null marks a failed request or lookup and 404 a miss; neither changes statistics.
		if (sAddress == null || sAddress.equals("404")) {
			return;
		}

		try {
			// sSearch may be the matching wildcard, not the name the client sent.
			updateCount = queryDB.updateHostname(sSearch);
			if (updateCount == 1) {
				mainClass.addLogEntry("Updated host statistics for " + sSearch, false, true);
			} else {
				mainClass.addLogEntry("Error while updating host statistics for " + sSearch, false, true);
			}
		} catch (Exception e) {
			mainClass.addLogEntry(e, false);
		}
	}

	/**
	 * The first read blocks up to the socket timeout; reading then continues only while more data
	 * is already buffered, so the request ends at the first pause. Other errors yield an empty
	 * string.
	 */
	private String readUntilEnd() throws SocketTimeoutException {
		try {
			StringBuffer sb = new StringBuffer();
			do {
				sb.append(((char) in.read()));
			} while (in.ready());
			return sb.toString().trim();
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (Exception e) {
		}
		return "";
	}

	@Override
	public void run() {
		String[] sSearchArray;
		String sAddress = "404";
		byte searchPos;

		mainClass.addLogEntry("Get connection from: " + client.getInetAddress().getHostAddress(), false, true);
		try {
			client.setSoTimeout(3000);
			in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			out = new PrintStream(client.getOutputStream(), true, "UTF-8");
			sSearch = readUntilEnd();

			mainClass.addLogEntry(client.getInetAddress().getHostAddress() + ": Asking for hostname " + sSearch, false, false);
			sAddress = queryDB.queryHostname(sSearch);
			// Wildcards are tried only on a clean miss, not after a database failure (null).
			if (sAddress != null && sAddress.equals("404")) {
				sSearchArray = sSearch.split("\\.");
				searchPos = 1;
				while (getSearch(sSearchArray, searchPos)) {
					sAddress = queryDB.queryHostname(sSearch);
					if (sAddress != null && (sAddress.equals("404") == false)) {
						break;
					}
					searchPos++;
				}
			}
			// A database failure, in the exact query or in the wildcard loop, is answered like an
			// unknown name.
			if (sAddress == null)
				sAddress = "404";
			String resolvedAddress = getIPAddress(sAddress);
			out.print(resolvedAddress);
			out.flush();
			if (sAddress.equals("404")) {
				mainClass.addLogEntry(client.getInetAddress().getHostAddress() + ": No address found, send 404", false, false);
			} else {
				mainClass.addLogEntry(client.getInetAddress().getHostAddress() + ": Send address " + resolvedAddress, false, false);
			}
		} catch (SocketTimeoutException ste) {
			mainClass.addLogEntry(client.getInetAddress().getHostAddress() + ": No hostname received!", false, false);
			// Clearing sAddress keeps updateHost from counting a failed request.
			sAddress = null;
		} catch (Exception e) {
			mainClass.addLogEntry(e, false);
			sAddress = null;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			try {
				client.close();
			} catch (Exception e) {
			}
		}
		// Runs after the socket is closed, so the reply does not wait on the update.
		updateHost(sAddress);
	}
	
	private String getIPAddress(String hostname)
	{
		String ipAddress;
		if (hostname.equals("404")) return "404";
		StringBuffer sb = new StringBuffer();
		String[] multipleHostnames = hostname.split("[ ,]+");
		for (int i = 0; i < multipleHostnames.length; i++) {
            // For a bracketed IPv6 entry the port separator follows ]: in [::1]:9987, ]: is at 4
            // and posPort moves to 5, leaving [::1] as the host.
            int posPort = multipleHostnames[i].lastIndexOf("]:");
            if (posPort == -1) {
            	posPort = multipleHostnames[i].lastIndexOf(':');
            } else {
            	posPort++;
            }
            String tempHost;
            if (posPort == -1) {
            	tempHost = multipleHostnames[i];
            } else {
            	tempHost = multipleHostnames[i].substring(0, posPort);
            }
            // Literal addresses are passed on exactly as stored, port included.
            if (this.patternIPv4.matcher(tempHost).matches()) {
            	if (sb.length() > 0) sb.append(",");
    			sb.append(multipleHostnames[i]);
            } else if (this.patternIPv6.matcher(tempHost).matches()) {
            	if (sb.length() > 0) sb.append(",");
    			sb.append(multipleHostnames[i]);
            } else {
    			try {
    				mainClass.addLogEntry(client.getInetAddress().getHostAddress() + ": Try to resolve hostname " + tempHost, false, false);
    		        InetAddress inetaddress = InetAddress.getByName(tempHost);
    		        ipAddress=  inetaddress.getHostAddress();
    		    } catch (Exception e) {
    	        	mainClass.addLogEntry(client.getInetAddress().getHostAddress() + ": Error while resolving hostname, error: " + e.toString(), false, false);
    		    	// An unresolvable name is passed on unchanged.
    		    	ipAddress=  tempHost;
    		    }
    			if (sb.length() > 0) sb.append(",");
    			sb.append(ipAddress);
    			if (posPort == -1) {
    				// Without a port, the literal text :$PORT is appended instead of a number.
    				sb.append(":$PORT");
    			} else {
    				sb.append(multipleHostnames[i].substring(posPort));
    			}
    		}
		}
		return sb.toString();
	}
}
