/*
 * Serves one client on its own thread over a single accepted connection. run reads a JSON login
 * under a 30-second timeout, authenticates it against an organization and replies. On success it
 * starts a control channel over the carrier protocol, adds itself to the server's shared client
 * list, and pushes terms, the status message and release notes. It then blocks in the carrier run
 * loop. Control packets reach the inner handler, which opens per-unit ClientConnection shims or a
 * stateless multiplexer on channels the client names, and answers administrative and debug
 * requests. run's finally block closes the connection, deregisters, and disposes every shim and
 * the multiplexer.
 */
package com.seltanex.solarnet;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.carrier.CarrierChannelInUse;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierNoSuchUnit;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgGetRemoteFile;
import com.seltanex.protocols.carrier.MsgLogDebugInfo;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.solarnet.SolarNetStatusMessageCenter.StatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.protocols.vpn.VpnTransport;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SoftwareVersionReportData;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.bson.types.ObjectId;

/**
 * One instance is made per accepted connection and started as a thread. The organization and
 * account fields stay null until run completes a successful login, and most other methods read
 * them without null checks.
 */
public class ClientCarrierConnection extends Thread {
	private final static String LOG_ID = "ClientCarrier";
	
	final private ConnectionManagerConnection connection;
	final private CarrierProtocol             carrierProtocol;
	final private Gson gson;
	/**
	 * Written by run and by reAuthenticate, and read from handler and provider callbacks. Volatile
	 * makes a swap made by reAuthenticate visible to other threads.
	 */
	volatile private Organization organization;
	volatile private UserAccount account;

	/**
	 * Assigned in run only after login succeeds. sendMessage dereferences it, so no message can be
	 * sent before that point.
	 */
	private CarrierControlProtocol controlChannel;
	/**
	 * Guarded by synchronizing on the list itself, here and in every other method of this class.
	 * Iteration goes through getClientConnections, which copies the list under the lock.
	 */
	public ArrayList<ClientConnection> clientConnections = new ArrayList<ClientConnection>();
	private SolarNetDebugLog debugLog;

	/**
	 * Holds the multiplexer channel only after carrierProtocol accepted its registration. The
	 * finally block in run disposes it when it is non-null.
	 */
	private volatile StatelessUnitMultiplexerProtocol statelessMultiplexer = null;

	final private String loggingTag;
	
	/**
	 * Counts threads currently inside run. It rises before login is attempted and falls in the
	 * finally block, so connections still logging in or rejected at login are included for that
	 * short time.
	 */
	private static AtomicInteger connectedClientCount = new AtomicInteger(0);
	
	public static int getConnectedClientCount() {
		return connectedClientCount.get();
	}

	/**
	 * Only naming is prepared here: the logging tag and thread name both come from the remote
	 * address. The carrier protocol is created now but not connected until run finishes the login
	 * exchange.
	 */
	public ClientCarrierConnection(Reconnector m, ConnectionManagerConnection c) {
		connection = c;

		carrierProtocol         = new CarrierProtocol();
		carrierProtocol.setLoggingTag("Client " + c.getRemoteAddress());

		loggingTag = c.getRemoteAddress().toString();
		super.setName("ClientCarrierConnection-" + c.getRemoteAddress());

		gson = new Gson();
	}

	/**
	 * Replaces only the organization; the account and any existing shims keep whatever they
	 * already had.
	 */
	public void setOrganization(Organization o) {
		organization = o;
	}

	@Override
	public void run() {
		// Every exit path, including the early returns after a failed login, passes through the
		// finally block, which closes the connection and decrements the counter.
		try {
			connectedClientCount.incrementAndGet();
			InputStream  in  = connection.getInputStream();
			OutputStream out = connection.getOutputStream();
			
			// Wait 30 seconds for the client to start talking.
			MsgLoginResponse r = new MsgLoginResponse();
			MsgLogin login = null;
			try {
				// The timeout covers only the blocking read of the login. A client silent for
				// 30000 ms ends in the SocketTimeoutException branch below.
				connection.setSoTimeout(30000);
				// The whole login arrives as one string, and Gson maps its fields onto MsgLogin.
				String s = FileUtils.readLongUTF(in);
				login = gson.fromJson(s, MsgLogin.class);
				
				Organization org = SolarNetServer.getOrganizationByName(login.organization);
				// An unknown organization name gets a failure reply that quotes the name, a log
				// line, and a return; the finally block then closes the connection.
				if (org == null) {
					r.success = false;
					r.explanation = "No such organization as \"" + login.organization + "\"";
					FileUtils.writeLongUTF(out, gson.toJson(r));
					out.flush();
					Log.info(LOG_ID, "An attempt to log into the non-existent organization \"%s\" was made by \"%s\"", 
							login.organization, login.username);
					return;
				}

				UserAccount acct = org.authenticate(login.username, login.password);
				// authenticate returns null for bad credentials. Both bad-name and bad-password
				// cases send the same explanation.
				if (acct == null) {
					r.success = false;
					r.explanation = "Bad username or password";
					FileUtils.writeLongUTF(out, gson.toJson(r));
					out.flush();
					Log.info(LOG_ID, "Bad username or password for %s:%s", login.organization, login.username);
					return;
				}

				// We're officially connected now -- so clear the timeout.
				connection.clearSoTimeout();
				
				Log.info(LOG_ID, "    authenticated %s.%s", org.name, acct.username);
				
				// The login is recorded only after authentication succeeded, and before the
				// instance fields are set.
				LoginRecord record = new LoginRecord(acct, connection.getRemoteAddress());
				record.save();

				// These fields are set only on this success path. Everything after the inner try
				// in run dereferences account directly, relying on that.
				organization   = org;
				account        = acct;
				
				r.success        = true;
				r.account        = account.getAccountMessage();
				r.enterprise     = true;
				r.organizationID = org.id.toString();
				// Tells the client the highest secure-protocol version the server supports. Unit
				// channels opened later send the same value in their registration reply.
				r.protocolVersion = SecureProtocol.getMaxProtocolVersion();
				FileUtils.writeLongUTF(out, gson.toJson(r));
				out.flush();

			} catch (SSLException ex) {
				return; // connection close is handled in 'finally' below
			} catch (SocketTimeoutException ex) {
				Log.warn(LOG_ID, "Failed to authenticate %s", connection.getHostName());
				connection.close();
				return;
			} catch (Exception | Error ex) {
				try {
					r.success = false;
					r.explanation = "Internal Error: " + ex;
					FileUtils.writeLongUTF(out, gson.toJson(r));
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
			if(account.isSuperUser) {
				Log.info(LOG_ID, "%s: starting the debug log.", account.username);
			}
			// Must exist before the control channel delivers packets, because the handler's
			// logDebugInfo writes to it.
			debugLog = new SolarNetDebugLog(account, connection.getRemoteAddress());
			try {
				// The listener is attached and the channel started before carrierProtocol.connect.
				// The handler is therefore in place before any control packet can arrive.
				controlChannel = new CarrierControlProtocol(carrierProtocol, false);
				controlChannel.addListener(new MyControlPacketHandler());
				controlChannel.start();
				if(account.isSuperUser) {
					Log.info(LOG_ID, "%s: connecting the carrier protocol", account.username);
				}
				carrierProtocol.connect(connection, false);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
				
			// Added under the server list's own lock. The finally block removes this instance
			// under the same lock.
			synchronized (SolarNetServer.clientConnections) {
				SolarNetServer.clientConnections.add(this);
			}

			if(account.isSuperUser) {
				Log.info(LOG_ID, "%s: Checking the terms and conditions.", account.username);
			}

			// Send the terms-and-conditions to the client if the user has not agreed to the current version.
			TermsAndConditions terms = TermsAndConditions.getLatest(login.smartzone);
			if (terms != null && (login.smartzone? account.agreedToSmartzoneTermsOfServiceDate : account.agreedToTermsOfServiceDate) < terms.publicationDate) {
				sendTermsAndConditions(login.smartzone);
			}

			if(account.isSuperUser) {
				Log.info(LOG_ID, "%s: Sending the status message.", account.username);
			}

			// Tell the client what the latest status message is.
			sendStatusMessage(SolarNetStatusMessageCenter.getCurrentMessage());
			
			// Tell the client about any release notes it hasn't seen yet.
			ArrayList<ReleaseNotes> notes = ReleaseNotes.getReleaseNotes(account.lastSawCommandCenterReleaseNotes);
			if(notes.size() > 0) {
				sendReleaseNotes(notes);
			}

			try {
				if(account.isSuperUser) {
					Log.info(LOG_ID, "%s: doing into the run loop.", account.username);
				}

				// Blocks for the life of the session. When it returns, the protocol is
				// disconnected only if it still reports being connected.
				carrierProtocol.run();
				if(carrierProtocol.connected()) {
					carrierProtocol.disconnect();
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, loggingTag, ex);
			}
			
		} finally {
			try {
				// Closing first stops any further traffic before the shared list and the shims are
				// torn down. Each later step has its own try, so one failure does not skip the
				// rest.
				connection.close();
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, loggingTag, ex);
			}
			try {
				synchronized (SolarNetServer.clientConnections) {
					SolarNetServer.clientConnections.remove(this);
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, loggingTag, ex);
			}
			try {
				// Iterates a copy taken under the lock, so dispose runs outside the lock. The live
				// list is cleared afterward under the lock.
				for (ClientConnection c : getClientConnections()) {
					try {
						c.dispose();
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, loggingTag, ex);
					}
				}
				synchronized (clientConnections) {
					clientConnections.clear();
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, loggingTag, ex);
			}
			try {
				if (statelessMultiplexer != null)
					statelessMultiplexer.dispose();
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
			Log.info(LOG_ID, "ClientCarrierConnection.run: thread terminating.");
			// Decremented last, balancing the increment at the top of run on every path.
			connectedClientCount.decrementAndGet();
		}
	}

	/**
	 * Returns an empty string on success, or a human-readable reason on failure. On failure the
	 * current organization and account are left untouched. On success both are replaced, and the
	 * new account is pushed to every current shim. No login record is written and the debug log is
	 * not switched.
	 */
	public String reAuthenticate(String organizationName, String username, String password) {
		
		Organization org = SolarNetServer.getOrganizationByName(organizationName);
		if (org == null) {
			Log.info(LOG_ID, "An attempt to log into the non-existent organization \"%s\" was made by \"%s\"", organizationName, username);
			return "No such organization as \"" + organizationName + "\"";
		}

		UserAccount acct = org.authenticate(username, password);
		if (acct == null) {
			Log.info(LOG_ID, "Bad username or password for %s:%s", organizationName, username);
			return "Bad username or password";
		}

		organization   = org;
		account        = acct;
		
		// propagate the account change to all ClientConnections
		for (ClientConnection con : getClientConnections()) {
			con.setAccount(acct);
		}
		
		return "";
	}
	
	/**
	 * Callback the stateless multiplexer invokes for each unit the client asks for. An empty ID
	 * skips lookup and leaves the asset null. Accounts with canCreateOrganizations may reach any
	 * unit on the server. Other accounts need the unit permitted and look it up only within their
	 * own organization. A denied request returns null before anything is registered.
	 */
	private StatelessUnitMultiplexedSecureProtocol statelessUnitProtocolProvider(String unitID, StatelessUnitMultiplexerProtocol protocol) {
		Asset asset = null;
		if (!"".equals(unitID)) {
			if (account.canCreateOrganizations) {
				asset = SolarNetServer.getAsset(unitID);
			} else {
				if (account.isUnitPermitted(unitID)) {
					asset = organization.getAsset(unitID);
				} else {
					Log.error(LOG_ID, "%s client requested unit he does not have permission for (%s)", loggingTag, unitID);
					return null;
				}
			}
		}

		StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unitID != null ? unitID : "");
		// The unit protocol is registered with the multiplexer before it is connected and before
		// the shim is built around it.
		protocol.registerUnit(sp);

		if (organization == null)
			Log.error(LOG_ID, "in stateless provider, the organization is null!!!!!");

		if (account == null)
			Log.error(LOG_ID, "in stateless provider, the account is null!!!!!");

		ClientConnection c = new ClientConnection(sp, this, organization, account, asset);
		sp.connect(-1);
		c.initCarrierConnection();
		// Tracked in the shared list so the finally block in run disposes it and reAuthenticate
		// updates its account.
		synchronized (clientConnections) {
			clientConnections.add(c);
		}

		return sp;
	}

	/**
	 * Runs every control-packet callback for this connection, using the outer connection's
	 * organization, account and sendMessage.
	 */
	class MyControlPacketHandler extends CarrierControlPacketHandler {

		/**
		 * Lines accepted into the debug log over this connection's lifetime, capped at 2000.
		 */
		private int loggedLineCount = 0;

		@Override
		public void connectToUnit(CarrierConnectToUnit msg) {
			// This reserved unit ID asks for a multiplexer rather than a real unit. On a channel
			// clash the client gets a channel-in-use reply, and statelessMultiplexer keeps its
			// previous value. The success reply here carries no protocol version.
			if ("StatelessUnitMultiplexerProtocol".equals(msg.unitID)) {
				Log.info(LOG_ID, "DEBUG: Setting up stateless multiplexer program for client.");
				StatelessUnitMultiplexerProtocol p = 
						new StatelessUnitMultiplexerProtocol((unitID, protocol) -> statelessUnitProtocolProvider(unitID, protocol));
				if (carrierProtocol.registerChannel(p, msg.channelID)) {
					statelessMultiplexer = p;
					CarrierRegistrationSucceeded ret = new CarrierRegistrationSucceeded(msg);
					sendMessage(ret);
				} else {
					CarrierChannelInUse r = new CarrierChannelInUse();
					r.channel = msg.channelID;
					sendMessage(r);
				}
				Log.info(LOG_ID, "Finished setting up stateless unit multiplexer for client");
				return;
			}

			// If given a unit ID, make sure that unit really exists.
			Asset unit = null;
			// A null unit ID is allowed and yields a shim with no unit. A non-null ID is resolved
			// only within the connection's own organization, and an unknown one gets a
			// no-such-unit reply.
			if (msg.unitID != null) {
				unit = organization.getAsset(msg.unitID);
				if (unit == null) {
					CarrierNoSuchUnit r = new CarrierNoSuchUnit(msg);
					sendMessage(r);
					Log.warn(LOG_ID,
							"MyControlPacketHandler.connectToUnit: no such unit as \"" + msg.unitID + "\" (replied "
									+ msg + ")");
					return;
				}
			}

			// Create a ClientConnection to act as a shim between the
			// client and the unit itself (if it is online).
			ClientConnection c = new ClientConnection((Reconnector) null, ClientCarrierConnection.this, organization,
					account, unit);
			
			// Now register that shim with ourselves on the channel ID
			// that they are asking us to...
			if (carrierProtocol.registerChannel(c.getProtocol(), msg.channelID)) {
				// The client is told of success before the shim starts, and the shim is added to
				// the list only after it starts.
				CarrierRegistrationSucceeded ret = new CarrierRegistrationSucceeded(msg);
				ret.protocolVersion = SecureProtocol.getMaxProtocolVersion();
				sendMessage(ret);
				c.start();
				synchronized (clientConnections) {
					clientConnections.add(c);
				}

			} else {
				CarrierChannelInUse r = new CarrierChannelInUse();
				r.channel = msg.channelID;
				sendMessage(r);
			}
		}

		@Override
		public void logDebugInfo(MsgLogDebugInfo msg) {
			
			// Once the total passes 2000, later messages are dropped entirely. For example, with
			// 1990 lines logged, a 15-line message brings the total to 2005. It is stored with a
			// truncated marker, and the next message returns here.
			if (loggedLineCount > 2000) {
				return;
			}

			// Count the lines in the log info.
			int nl_count = 1;
			int pos = -1;
			while ((pos = msg.logMessage.indexOf('\n', pos + 1)) != -1) {
				nl_count++;
			}
			loggedLineCount += nl_count;

			if (loggedLineCount <= 2000) {
				debugLog.log(msg.logMessage);
			} else {
				// mark the log as truncated.
				debugLog.log(msg.logMessage + "\n[truncated]\n");
			}
		}

		@Override
		public void getDebugLogs(MsgGetDebugLogs msg) {
			// Only SolarTech super users can ask for logs.
			if ("SolarTech".equals(organization.name) && account.isSuperUser) {
				// A null logID asks for the list of logs in msg.window. Any other value is used as
				// an ObjectId, so a string that is not a valid ObjectId makes the constructor
				// throw.
				if (msg.logID == null) {
					// list all the debug logs.
					ArrayList<MsgDebugLog.LogDescription> list = new ArrayList<>();
					for (SolarNetDebugLog log : SolarNetDebugLog.getLogList(msg.window)) {
						list.add(log.toLogDescription());
					}

					MsgDebugLog r = new MsgDebugLog();
					r.list = list;
					sendMessage(r);

				} else {
					SolarNetDebugLog log = SolarNetServer.getMorphiaDS().get(SolarNetDebugLog.class, new ObjectId(msg.logID));
					if (log != null) {
						MsgDebugLog r = new MsgDebugLog();
						r.log = log.getLogsAsString();
						sendMessage(r);
					} else {
						Log.error(LOG_ID, "Request for non-existent log %s", msg.logID);
					}
				}
			}
		}

		@Override
		public void statusMessage(MsgSetStatusMessage msg) {
			if (account.isSuperUser) {
				// An expiration date of -1 sets the message; any other value clears it.
				if (msg.message.expirationDate == -1) {
					Log.info(LOG_ID, "Set status message to: %s", msg.message.message);
					SolarNetStatusMessageCenter.setCurrentStatus(msg.message.message);
				} else {
					Log.info(LOG_ID, "cleared the status message");
					SolarNetStatusMessageCenter.clearCurrentStatus();
				}
			} else {
				Log.warn(LOG_ID, "Attempt to set the status message by a non-super-user (%s)", account.username);
			}
		}

		@Override
		public void debug(MsgDebug msg) {
			// Each flag below is handled independently, so one message can trigger several
			// sections. Some sections additionally require a super user.
			if (!account.isSuperUser && !account.canCreateOrganizations) {
				Log.warn(LOG_ID, "%s attempted to issue a debug message without appropriate permissions.", account);
				return;
			}

			if (msg.dumpAllStacks) {
				// Overwrites the same fixed file each time it is asked.
				try (OutputStream out = new FileOutputStream("/tmp/solarnet_stacks.txt")) {
					FileUtils.writeAllStackTraces(out);
				} catch (IOException ex) {
					Log.error(LOG_ID, ex);
				}
			}

			if (msg.countActiveConnectingThreads) {
				Log.info(LOG_ID, "Active Message Board connectors: %d", MessageBoard.countRunningConnectors());
			}

			if (msg.regenerateInterchangeReports && account.isSuperUser) {
				SolarNetServer.regenerateInterchangeUnitReports();
			}

			if (msg.upgradeReport) {
				StringBuilder sb = new StringBuilder();

				ArrayList<MessageBoard> boards = new ArrayList<>();
				for (MessageBoard mb : SolarNetServer.messageboards.values()) {
					// Only active boards with at least three attempts to reach their target
					// version are reported.
					if (mb.isActive() && mb.unitInfo.targetSoftwareVersionAttempts >= 3) {
						boards.add(mb);
					}
				}

				// Boards not yet on their target version sort before those already on it. Ties are
				// broken by attempts, most first. For example, two boards off target with 5 and 7
				// attempts give 7 - 5 = 2, so the 7-attempt board comes first.
				Collections.sort(boards, new Comparator<MessageBoard>() {
					@Override
					public int compare(MessageBoard o1, MessageBoard o2) {
						int v = 0;
						if (o1.softwareVersion != null && o1.unitInfo.targetSoftwareVersion.equals(o1.softwareVersion)) {
							v++;
						}
						if (o2.softwareVersion != null && o2.unitInfo.targetSoftwareVersion.equals(o2.softwareVersion)) {
							v--;
						}

						if (v != 0) {
							return v;
						} else {
							return o2.unitInfo.targetSoftwareVersionAttempts - o1.unitInfo.targetSoftwareVersionAttempts;
						}
					}
				});

				for (MessageBoard mb : boards) {

					String id = mb.getSolarCommID();
					if (id != null) {
						sb.append(id);
						sb.append(", ");
					}
					sb.append(mb.getConnectionAddress());
					sb.append(": ");
					sb.append(mb.unitInfo.targetSoftwareVersionAttempts);
					sb.append(" attempts. (");
					sb.append(mb.softwareVersion);
					sb.append(" => ");
					sb.append(mb.unitInfo.targetSoftwareVersion);
					sb.append(")");
					sb.append('\n');
				}

				String result = sb.toString();
				if ("".equals(result)) {
					result = "There are no units with excessive upgrade attempts.";
				}
				try {
					MsgDebug m = new MsgDebug();
					m.upgradeReport = true;
					m.result = result;
					sendMessage(m);

				} catch (Exception | Error ex) {
					Log.warn(LOG_ID, ex);
				}
			}
			
			// These two settings are applied on every debug message, not behind a flag. A message
			// sent for another purpose also switches them to whatever values it carries.
			SolarTrakMonitor.debug = msg.debugSolarTrak;
			SolarNetServer.solarnetCollaborator.setDebug(msg.debugServerConnections);
			
			if (msg.checkForDuplicateSolarcomms) {
				
				// Gather up the SolarComms
				HashMap<String, ArrayList<MessageBoard>> seen = new HashMap<>();
				HashSet<String> duplicates = new HashSet<>(SolarNetServer.messageboards.size());
				for (MessageBoard b : new ArrayList<>(SolarNetServer.messageboards.values())) {
					if (b.isDeleted()) continue;
					String solarCommID = b.getSolarCommID();
					if (solarCommID == null || "".equals(solarCommID)) continue;
					
					if (seen.get(solarCommID) == null) {
						seen.put(solarCommID, new ArrayList<>());
					}
					seen.get(solarCommID).add(b);
					if (seen.get(solarCommID).size() > 1) {
						duplicates.add(solarCommID);
					}
				}
				
				// Send back the results, listing out the duplicates.
				StringBuilder sb = new StringBuilder();
				for (String id : duplicates) {
					sb.append(id).append(":\n");
					for (Asset m : seen.get(id)) {
						sb.append("    ").append(m.getLoggingID()).append("\n");
					}
				}
				if (duplicates.size() == 0) {
					sb.append("No SolarComm duplicates found.");
				}
				
				// set the result and send back the result to the client.
				msg.result = sb.toString();
				try {
					sendMessage(msg);
				} catch (Exception | Error ex) {
					Log.warn(LOG_ID, ex);
				}
			}
			
			if(msg.fetchDuplicateSolarcommsInSolarTechOrganization) {
				// Listing only the duplicates _within_ the
				// SolarTech organization that has
				// duplicates from another organization.

				// Gather up the SolarComms
				HashMap<String, ArrayList<MessageBoard>> seen = new HashMap<>();
				HashSet<String> duplicates = new HashSet<>(SolarNetServer.messageboards.size());
				for (MessageBoard b : new ArrayList<>(SolarNetServer.messageboards.values())) {
					if (b.isDeleted()) continue;
					String solarCommID = b.getSolarCommID();
					if (solarCommID == null || "".equals(solarCommID)) continue;
					
					if (seen.get(solarCommID) == null) {
						seen.put(solarCommID, new ArrayList<>());
					}
					seen.get(solarCommID).add(b);
					if (seen.get(solarCommID).size() > 1) {
						duplicates.add(solarCommID);
					}
				}

				// Now that we've got the dupes, see if we can find
				// those with a SolarTech organization _and_ a non-SolarTech.
				Organization solartech = SolarNetServer.getSolarTechOrganization();
				ArrayList<MessageBoard> solartech_dups = new ArrayList<>();
				for (String id : duplicates) {
					boolean outside_solartech = false;
					for (Asset m : seen.get(id)) {
						if (m.organization != null && m.organization != solartech) {
							outside_solartech = true;
							break;
						}
					}

					if(outside_solartech) {
						for(MessageBoard m : seen.get(id)) {
							if(m.organization == solartech) {
								if(!solartech_dups.contains(m)) {
									solartech_dups.add(m);
								}
							}
						}
					}
				}
				
				// set the result and send back the result to the client, separated by tabs.
				StringBuilder sb = new StringBuilder();
				if(solartech_dups.isEmpty() == false) {
					for(Asset m : solartech_dups) {
						// Each Mongo ID is followed by a tab, so the result ends with a tab. An
						// empty result is replaced by the bracketed none marker.
						sb.append(m.getMongoID()).append("\t");
					}
				} else {
					sb.append("[none]");
				}
				msg.result = sb.toString();
				try {
					sendMessage(msg);
				} catch (Exception | Error ex) {
					Log.warn(LOG_ID, ex);
				}
			}

			// When both an ID and a name are given, the name wins because it is resolved second. A
			// failed lookup returns from the whole debug method, skipping every later section.
			if(msg.debugOrganization) {
				Organization org = null;
				if(msg.organizationID != null) {
					org = SolarNetServer.getOrganizationById(msg.organizationID);
					if (org == null) {
						Log.error(LOG_ID, "Unable to get organization %s for debugging.", msg.organizationID);
						return;
					}
				}
				if(msg.organizationName != null) {
					org = SolarNetServer.getOrganizationByName(msg.organizationName);
					if(org == null) {
						Log.error(LOG_ID, "Unable to get organization %s.", msg.organizationName);
						return;
					}
				}
				if(org != null) {
					org.debug();
				}
			}

			if(msg.deleteFontFromDatabase && msg.targetDeleteFontMd5 != null && !msg.targetDeleteFontMd5.isEmpty()) {
				try {
					//Parse the list of bytes from the MD5 String
					String[] byteValues = msg.targetDeleteFontMd5.substring(1, msg.targetDeleteFontMd5.length() - 1).split(",");
					byte[] bytes = new byte[byteValues.length];
					for (int i=0, len=bytes.length; i<len; i++) {
					   bytes[i] = Byte.parseByte(byteValues[i].trim());     
					}
					
					msg.result = SolarNetServer.fontArchive.removeFont(bytes);
					sendMessage(msg);
				} catch (Exception | Error e) {
					Log.error(LOG_ID, e);
				}
			}
			
			if(msg.debugSmartZoneScenarios) {
				for(ScenarioMessageDBContainer scenario : ScenarioMessageDBContainer.getAllScenarios()) {
					// SCENARIO NODE LOGGING - NO IDS
					if(msg.scenarioID.isEmpty() && msg.organizationID.isEmpty()) {
						toggleDebugging(scenario,null,null,msg.smartzoneDebugOn);
					} else if(!msg.scenarioID.isEmpty()) {
						// SPECIFIC SCENARIO LOGGING
						toggleDebugging(scenario,msg.scenarioID,null,msg.smartzoneDebugOn);
					} else if (!msg.organizationID.isEmpty()){
						// ORGANIZATION LEVEL LOGGING
						toggleDebugging(scenario,null,msg.organizationID,msg.smartzoneDebugOn);
					}
				}
				
				// Both scenario debug states also set the same three log tags, to level 0 when on
				// and level 2 when off.
				if(msg.smartzoneDebugOn) {
					Log.setLogLevel(0, "SolarNet");
					Log.setLogLevel(0, "ScenarioNode");
					Log.setLogLevel(0, "ScenarioNodeRule");
				} else {
					Log.setLogLevel(2, "SolarNet");
					Log.setLogLevel(2, "ScenarioNode");
					Log.setLogLevel(2, "ScenarioNodeRule");
				}
			}
			
			// Called only when the flag is true, so this section can switch sensor debugging on
			// but never off.
			if(msg.setSmartzoneSensorDebug) {
				SmartZoneSensorCollector.setDebug(msg.setSmartzoneSensorDebug);
			}

			// An empty tag sets nothing and just returns the current non-default log levels. A
			// non-empty tag is set first and then reported.
			if (msg.setLogLevelTag != null) {
				if(msg.setLogLevelTag.length() > 0) {
					Log.setLogLevel(msg.setLogLevelValue, msg.setLogLevelTag);
				}

				MsgDebug m = new MsgDebug();
				m.currentNonDefaultLogLevels = Log.getLogLevelsByTag();
				sendMessage(m);
			}

			if(msg.getUnitTimes) {
				Organization org = null;
				if(msg.organizationID != null) {
					org = SolarNetServer.getOrganizationById(msg.organizationID);
					if (org == null) {
						Log.error(LOG_ID, "Unable to get organization %s.", msg.organizationID);
						return;
					}
				}
				
				if(msg.organizationName != null) {
					org = SolarNetServer.getOrganizationByName(msg.organizationName);
					if (org == null) {
						Log.error(LOG_ID, "Unable to get organization %s.", msg.organizationName);
						return;
					}
				}

				// Lists connected boards sorted by comm ID, each with the unit clock's offset from
				// the server clock as a sign and h:mm:ss. For example, a unit 3725 seconds ahead
				// gives 3725/3600 = 1, (3725 % 3600)/60 = 2 and 3725 % 60 = 5, which prints
				// "+1:02:05".
				if (org != null) {
					HashSet<MessageBoard> messageBoards = new HashSet<>(org.messageBoards.values());
					ArrayList<MessageBoard> boards = new ArrayList<>();
					for(MessageBoard board : messageBoards){
						if(board.isConnected()){
							boards.add(board);
						}
					}
					Collections.sort(boards, (first, second) -> first.getSolarCommID().compareTo(second.getSolarCommID()));
					StringBuilder sb = new StringBuilder();
					for (MessageBoard board : boards) {
						// The current time is read again for each board, so every offset is taken
						// at the moment that board is formatted.
						Instant now       = Instant.now();
						Instant boardTime = Instant.ofEpochMilli(board.getUnitTime());
						Duration duration = Duration.between(now, boardTime);
						long seconds = Math.abs(duration.getSeconds());
						String diff = String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
						
						String name = board.getName();
						if(name != null && !name.isEmpty()) {
							sb.append(name.trim());
							sb.append(", ");
						}
						String id = board.getSolarCommID();
						if(id != null && !id.isEmpty()) {
							sb.append(id);
							sb.append(", ");
						}
						sb.append(board.getConnectionAddress());
						sb.append(": ");
						if(duration.getSeconds() < 0)
							sb.append('-');
						else
							sb.append('+');
						sb.append(diff);
						sb.append(System.lineSeparator());						
					}
					String result = sb.toString();
					if ("".equals(result)) {
						result = "There are no units currently connected.";
					}
					try {
						msg.result = result;
						sendMessage(msg);
					}catch(Exception ex) {
						Log.warn(LOG_ID, ex);
					}
				}
			}

			if(msg.setVpnTransportDebug) {
				Log.info(LOG_ID, "Setting debug on vpn transports to %b", msg.vpnTransportDebug);
				VpnTransport.setDebugOnAllTransports(msg.vpnTransportDebug);
			}
		}
		
		/**
		 * Sets the debug flag on every action of every rule when the scenario matches by scenario
		 * ID, by organization ID, or unconditionally when both IDs are null. The scenario is saved
		 * only if at least one action was touched. A failure on one rule is logged and the loop
		 * continues.
		 */
		private void toggleDebugging(ScenarioMessageDBContainer scenario, String scenarioID, String organizationID, boolean smartzoneDebugOn) {
			boolean changed = false;
			for(MsgScenarioList.ScenarioRule rule : scenario.message.rules) {
				try {
					if(scenarioID != null) {
						if(scenario.message.scenarioID.equals(scenarioID)) {
							for(MsgScenarioList.ScenarioAction action : rule.actions) {
								changed = true;
								action.debug = smartzoneDebugOn;
							}
						}
					} else if (organizationID == null) {
						for(MsgScenarioList.ScenarioAction action : rule.actions) {
							changed = true;
							action.debug = smartzoneDebugOn;
						}
					} else {
						if(scenario.organizationID.equals(organizationID)) {
							for(MsgScenarioList.ScenarioAction action : rule.actions) {
								changed = true;
								action.debug = smartzoneDebugOn;
							}
						}
					}
				} catch (Exception e) {
					Log.error(LOG_ID, e);
				}
			}

			if(changed)
				SolarNetServer.getMorphiaDS().save(scenario);
		}

		@Override
		public void termsAndConditions(MsgSetTermsAndConditions msg) {
			// The branches are exclusive and checked in order: query, then replace, then agree. A
			// replacement from a non-super user is silently ignored.
			if(msg.query) {
				// If the client is just asking for the terms, return them, and whether this user agrees to them yet.
				sendTermsAndConditions(msg.smartzone);
			} else if(msg.terms != null) {
				// Replacing the terms affects every organization, so only super users may do it.
				if (account.isSuperUser) {
					Log.info(LOG_ID, "Set terms and conditions.");
					TermsAndConditions.setTerms(msg.terms, msg.smartzone);
				}
			} else if (msg.agree) {
				// If agree was set, then this user is accepting the terms and conditions.
				account.agreeToTermsOfService(msg);
			}
		}

		@Override
		public void revisionNotes(MsgRevisionNotes msg) {
			// The three checks are independent, so one message can set, acknowledge and query
			// together. Acknowledging runs before the query, so the query uses the new marker.
			if(msg.setNotes && account.isSuperUser) {
				ReleaseNotes.addReleaseNote(msg.version, msg.notes);
			} if(msg.acknowledgeNotes) {
				account.lastSawCommandCenterReleaseNotes = msg.lastSeenDate;
				account.save();
			} if(msg.query) {
				sendReleaseNotes(ReleaseNotes.getReleaseNotes(account.lastSawCommandCenterReleaseNotes));
			}
		}

		@Override
		public void badBatteryReport(MsgGetBadBatteryReport msg) {
			Log.info(LOG_ID, "Received a BadBatteryReport message " + (msg.isRequest() ? "request" : "response"));
			if(msg.isRequest()) {
				List<BadBatteryReportData> report = new ArrayList<>();
				// A super user of the distinguished organization requests reports with an empty ID
				// list. Everyone else requests reports for the Mongo IDs of their own
				// organization's units.
				if(SolarNetServer.getSolarTechOrganization().equals(organization) && account.isSuperUser) {
					Log.info(LOG_ID, "Requesting all unit BadBatteryReport for SolarTech user: " + account.username);
					report.addAll(BadBatteryRecord.getReports(new ArrayList<String>()));
				} else {
					Log.info(LOG_ID, "Requesting BadBatteryReport for: " + organization.name +  ":" + account.username);
					report.addAll(BadBatteryRecord.getReports(organization.getUnitList().stream().map(Asset::getMongoID).collect(Collectors.toList())));
				}
				MsgGetBadBatteryReport resp = new MsgGetBadBatteryReport();
				resp.addReport(report);
				sendMessage(resp);
			}
		}

		@Override
		public void getRemoteFile(MsgGetRemoteFile msg) {
			// Only requests are answered; responses are ignored. The URL must pass
			// isPermittedRemoteURL. HTTP redirects are not followed, so this request contacts only
			// the checked host. The whole body is buffered in memory in 4096-byte reads. Any
			// IOException, including a rejected URL, is returned to the client inside the reply.
			if(msg.isRequest()) {
				URL url = msg.getURL();
				if (url != null) {
					MsgGetRemoteFile resp = new MsgGetRemoteFile();
					resp.setURL(msg.getURL());
	
					try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
						if (!isPermittedRemoteURL(url)) {
							throw new IOException("Remote file URL not permitted: " + url);
						}
						URLConnection conn = url.openConnection();
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).setInstanceFollowRedirects(false);
						}
						try (InputStream is = conn.getInputStream()) {
							byte[] buffer = new byte[4096];
							int len;
							while ((len = is.read(buffer)) > 0) {
								bos.write(buffer, 0, len);
							}
						}
	
						resp.setData(bos.toByteArray());
	
					} catch (IOException ex) {
						Log.warn(LOG_ID, ex);
						resp.setException(ex);
						sendMessage(resp);
						return;
					}
	
					sendMessage(resp);
				}
			}
		}

		@Override
		public void postClientDetails(MsgClientDetails msg) {
			// Stores the client-reported details; nothing is sent back.
			ClientDetailRecord r = new ClientDetailRecord(msg);
			r.save();
		}

		@Override
		public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg) {
			Log.info(LOG_ID, "Received Released TRAFIX Software Versions " + (msg.isRequest() ? "request" : "response"));
			if(msg.isRequest()) {
				List<String> versions = SolarNetServer.getReleasedTRAFIXVersions();
				MsgGetReleasedTRAFIXVersions resp = new MsgGetReleasedTRAFIXVersions();
				resp.addVersions(versions);
				sendMessage(resp);
			}
		}

		@Override
		public void getSoftwareVersionReport(MsgSoftwareVersionReport msg) {
			// Restricted to super users of the distinguished organization. Other callers are only
			// logged.
			if(SolarNetServer.getSolarTechOrganization().equals(organization) && account.isSuperUser) {
				Log.info(LOG_ID, "Received Software Version Report " + (msg.isRequest() ? "request" : "response"));
				if(msg.isRequest()) {
					MsgSoftwareVersionReport resp = new MsgSoftwareVersionReport();
					
					List<SoftwareVersionReportData> report = new ArrayList<>();
					int[] parsedTargetVersion;
					try {
						// An unparseable or empty target version still gets a reply, with an empty
						// report.
						parsedTargetVersion = Utilities.parseVersion(msg.getTargetSoftwareVersion());
					} catch (Exception ex) {
						Log.warn(LOG_ID, ex);
						resp.addReport(report);
						sendMessage(resp);
						return;
					}
					if(parsedTargetVersion.length <= 0) {
						Log.warn(LOG_ID, "Could not parse target version");
						resp.addReport(report);
						sendMessage(resp);
						return;
					}
					int majorTargetVersion = parsedTargetVersion[0];
					
					// Add units with older software versions if they aren't currently running the target software
					for(Organization org : SolarNetServer.getOrganizations()) {
						Collection<MessageBoard> messageBoards = org.messageBoards.values(); // Units with message boards
						for(MessageBoard mb : messageBoards) {
							// Check that the unit is an active SolarTech unit with a known software version
							if(mb.unitInfo != null && mb.isActive() && mb.isSolartechUnit() && (mb.isConnected() || msg.includeDisconnectedUnits()) && mb.unitInfo.softwareVersion != null) {
									
								// Check if the actual software version is older than the target software version
								// Then check if the major version number is the same
								if(Utilities.compareVersions(msg.getTargetSoftwareVersion(), mb.unitInfo.softwareVersion) && !mb.unitInfo.softwareVersion.equalsIgnoreCase(msg.getTargetSoftwareVersion())){
									try {
										int[] parsedUnitVersion = Utilities.parseVersion(mb.unitInfo.softwareVersion);
										if(parsedUnitVersion.length > 0 && parsedUnitVersion[0] == majorTargetVersion) {
											report.add(new SoftwareVersionReportData(
													mb.unitInfo.solarcommID, 
													mb.unitInfo.name, 
													mb.unitInfo.address, 
													org.name, 
													mb.unitInfo.softwareVersion, 
													mb.unitInfo.messageBoardType));
										}
									} catch (Exception ex) {
										Log.warn(LOG_ID, ex);
									}
								}
							}
						}
						
					}
	
					resp.addReport(report);
					sendMessage(resp);
				}
			} else {
				Log.info(LOG_ID, "Received unauthorized software version report call from " + organization.name +  ":" + account.username);
			}
		}
	}

	/**
	 * Concatenates each note as the version, an underline, and the note text, trimmed at the end.
	 * lastSeenDate is the last note's date, or the account's existing marker when the list is
	 * empty. That lets the client acknowledge exactly what it was shown.
	 */
	private void sendReleaseNotes(ArrayList<ReleaseNotes> notes) {
		StringBuilder sb = new StringBuilder();
		for(ReleaseNotes n : notes) {
			sb.append(n.version);
			sb.append(":\n========\n");
			sb.append(n.notes);
			sb.append("\n\n");
		}
		MsgRevisionNotes r = new MsgRevisionNotes();
		if (notes.isEmpty()) {
			r.lastSeenDate = account.lastSawCommandCenterReleaseNotes;
		} else {
			r.lastSeenDate = notes.get(notes.size() - 1).date;
		}
		r.notes            = sb.toString().trim();
		try {
			sendMessage(r);
		}catch(Exception | Error ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	private static boolean isPermittedRemoteURL(URL url) throws IOException {
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			return false;
		}
		String host = url.getHost();
		if (host == null || host.isEmpty()) {
			return false;
		}
		for (InetAddress a : InetAddress.getAllByName(host)) {
			byte[] raw = a.getAddress();
			if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isSiteLocalAddress()
					|| a.isLinkLocalAddress() || a.isMulticastAddress()
					|| (raw.length == 16 && (raw[0] & 0xfe) == 0xfc)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fetches the latest terms again and expects one to exist. agreed is true only when
	 * publication precedes the account's agreement date. For example, publication 200 and
	 * agreement 300 gives true.
	 */
	private void sendTermsAndConditions(boolean smartzone) {
		MsgSetTermsAndConditions msg  = new MsgSetTermsAndConditions();
		msg.query                     = false;
		TermsAndConditions terms      = TermsAndConditions.getLatest(smartzone);
		msg.terms                     = terms.terms;
		msg.agreed                    = terms.publicationDate < (smartzone ? account.agreedToSmartzoneTermsOfServiceDate : account.agreedToTermsOfServiceDate);
		msg.termsPublicationDate      = terms.publicationDate;
		sendMessage(msg);
	}
	
	/**
	 * An IOException from the channel is printed and swallowed. Other exceptions propagate, which
	 * is why several callers wrap this call.
	 */
	private void sendMessage(CarrierControlPacket p) {
		try {
			controlChannel.send(p);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only the first tracked shim is used to notify the client. With no shims nothing happens. The
	 * notification runs outside the lock.
	 */
	public void unitChanged(Asset unit) {
		ClientConnection conn;
		synchronized(clientConnections) {
			if(clientConnections.isEmpty())
				return;
			conn = clientConnections.get(0);
		}
		
		conn.notifyClientOfUnitInfoChanging(unit);
	}

	/**
	 * Any exception while building or sending the message is logged rather than thrown to the
	 * caller.
	 */
	public void sendStatusMessage(StatusMessage message) {
		try {
			MsgSetStatusMessage msg = new MsgSetStatusMessage(message);
			sendMessage(msg);
		} catch (Exception ex) {
			Log.error(LOG_ID,  ex);
		}
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate it and call into shims
	 * without holding the lock.
	 */
	private ArrayList<ClientConnection> getClientConnections() {
		synchronized(clientConnections) {
			return new ArrayList<ClientConnection>(clientConnections);
		}
	}
}
