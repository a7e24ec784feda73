/*
 * Runs a blocking HTTP-style listener that answers GET requests of the form
 * /TxDOT/[Organization]/[Project]/[APIKey] with that organization's XML for the named project.
 * run() opens the server socket and then handles one connection at a time on the calling thread.
 * For each request it runs four checks in order: path shape, the literal first segment,
 * organization lookup, and API key match. The first check that fails sets the response body to its
 * error text, and the later checks are skipped. stop() sets the flag and closes the socket, so a
 * blocked accept() throws and the loop ends through the outer catch.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;


public class OrganizationXMLServer implements Runnable {
	// This class performs all the background server functions required to provide and process XML API requests.
	int port = 9111;

	/**
	 * CRLF separator used between the HTTP status line, the headers and the body of each response.
	 */
	final String newLine = "\r\n";

	/**
	 * Assigned only by openServerSocket() inside run(); stop() closes it.
	 */
	protected ServerSocket serverSocket = null;
	protected boolean isStopped = false;
	protected Thread runningThread = null;

	private static final String LOG_ID = "OrganizationXMLServer";

	public OrganizationXMLServer(int port) {
		this.port = port;
	}

	private synchronized boolean isStopped() {
		return this.isStopped;
	}

	public synchronized void stop() {
		this.isStopped = true;
		try {
			this.serverSocket.close();
		} catch (IOException e) {
			throw new RuntimeException("Error closing server", e);
		}
	}

	private void openServerSocket() {
		try {
			this.serverSocket = new ServerSocket(this.port);
		} catch (IOException e) {
			throw new RuntimeException("Cannot open port", e);
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			// Records the thread that runs the accept loop, under the same lock that stop() and
			// isStopped() use.
			this.runningThread = Thread.currentThread();
		}
		try {
			openServerSocket();

			// These are declared once outside the accept loop, so their values carry over between
			// connections; each request overwrites a value before it reads it.
			String txDOT = ""; // The first field of the URI request
			String orgName = ""; // The orgName field of the URI request
			String authToken = ""; // The authentication token provided, passed in the URI request
			String jobsite = ""; // The jobsite name provided in the URI request
			String orgID = "";
			Organization requestedOrg = null;

			while (true) {
				// Blocks until a client connects; connections are served one after another on this
				// thread, never in parallel.
				Socket connection = this.serverSocket.accept();
				try {
					
					Log.info(LOG_ID, "XML Server Accepted Request");
					Boolean valid = true; //All the data in the request packet is valid
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					OutputStream out = new BufferedOutputStream(connection.getOutputStream());
					PrintStream pout = new PrintStream(out);
					
					String retXML = "";

					// Only the request line is parsed, for example "GET /TxDOT/Acme/Site1/abc
					// HTTP/1.1".
					String request = in.readLine();
					if (request == null) {
						continue;
					}

					// Splitting on single spaces gives method, URI and protocol, so index 1 is the
					// URI.
					String[] requestParams = request.split(" ");
					
					//Split the URI into its component parts
					//decode to revert any web-encoding like %20
					String decodedRequestParams = URLDecoder.decode(requestParams[1], StandardCharsets.UTF_8.name());
					// "/TxDOT/Acme/Site1/abc" splits into ["", "TxDOT", "Acme", "Site1", "abc"],
					// which is five parts because of the empty leading element; a trailing slash
					// still gives five, since split drops trailing empty strings.
					String[] requestDetails = decodedRequestParams.split("/");

					//Check the correctness of the URI
					if (requestDetails.length != 5) {
						retXML = "Incorrect request format. Try /TxDOT/[Organization]/[Project]/[APIKey]";
						valid = false;
					}

					if (valid) {
						txDOT = requestDetails[1];

						// Exact, case-sensitive match, so "/txdot/..." is rejected.
						if (!txDOT.contentEquals("TxDOT")) {
							valid = false;

							retXML = "Incorrect request format. Try /TxDOT/[Organization]/[Project]/[APIKey]";
						}
					}
					
					
					if (valid) {
						orgName = requestDetails[2];
						jobsite = requestDetails[3];
						authToken = requestDetails[4];
						// A null result means no organization has this name, and the request fails
						// with "Could not find organization".
						requestedOrg = SolarNetServer.getOrganizationByName(orgName);
						if(requestedOrg != null) {
							orgID = requestedOrg.id.toString();
						} else {
							valid = false;
							retXML = "Could not find organization";
						}
					}
					
					if(valid) {
						valid = verifyKey(authToken, orgID);
						if(!valid) {
							retXML = "Invalid API Token";
						}
					}
					
					if(valid) {
						retXML = requestedOrg.getTxDotXML(jobsite);
					}
					
					String ignore;
					// Reads and discards the remaining header lines up to the first blank line or
					// the end of the stream before the response is written.
					do {
						ignore = in.readLine();
					} while (ignore != null && ignore.length() != 0);

					// The status depends only on the request line: any GET over HTTP/1.0 or 1.1
					// gets 200 with retXML as the body, which also carries the error text when a
					// check failed; anything else gets 400 with an empty body.
					if (request.startsWith("GET ") && (request.endsWith(" HTTP/1.0") || request.endsWith(" HTTP/1.1"))) {
						
						//Write the xml information to the response packet
						pout.print("HTTP/1.0 200 OK" + this.newLine + "Content-Type: application/xml" + this.newLine
								+ "Date: " + (new Date()) + this.newLine + this.newLine + retXML);
					} else {
						pout.print("HTTP/1.0 400 Bad Request" + this.newLine + this.newLine);
					}

					// Closing the print stream flushes the buffered output and closes the socket's
					// output stream, which ends the connection.
					pout.close();
				} catch (Throwable throwable) {
					System.err.println("Error handling request: " + throwable);
					throwable.printStackTrace();
				}
			}
		} catch (Throwable throwable) {
			System.err.println("Could not start server: " + throwable);
		}
	}
	
	/**
	 * Looks up the stored key for the organization id and compares it exactly with the supplied
	 * key; both a missing stored key and a mismatch return false, and both log the same message.
	 */
	private Boolean verifyKey(String apiKey, String orgID) {
		
		Boolean valid = false;
		
		String queriedKey = OrganizationAPIKey.getTxDOTKey(orgID);
		
		if(queriedKey != null) {
			if(apiKey.equals(queriedKey)) {
				
				valid = true;
			} else {
				valid = false;
				Log.info(LOG_ID, "Organization API key not found");
			}
		}
		else {
			Log.info(LOG_ID, "Organization API key not found");
			
		}
		return valid;
	}
}
