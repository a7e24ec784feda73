/*
 * Serves one client socket on its own thread. run reads a JSON login under a 30-second timeout and
 * answers with a JSON MsgLoginResponse; on success it starts a carrier control channel whose
 * handler answers control packets. It then registers this object in
 * SolarNetServer.clientConnections, pushes pending terms, the status message and unseen release
 * notes, and blocks in carrierProtocol.run until the carrier ends. Units are reached through
 * ClientConnection objects: one per registered carrier channel or, in multiplex mode, one per unit
 * requested through statelessUnitProtocolProvider. The organization and account set at login, or
 * replaced by reAuthenticate, gate what each handler permits, and run's finally block disposes
 * every ClientConnection and the multiplexer.
 */
package com.seltanex.solarnet;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.its.ScenarioNodeRoot;
import com.seltanex.its.ScenarioNodeRule;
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
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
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
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.bson.types.ObjectId;

/**
 * Represents the root connection from a client, which is subsequently
 * multiplexed by the carrier protocol.
 */
public class ClientCarrierConnection extends Thread
	{
	private static final String LOG_ID = "ClientCarrier";
	
	private final ConnectionManagerConnection connection;
	private final CarrierProtocol carrierProtocol;
	private final Gson gson;

	/**
	 * Written by run at login and by reAuthenticate, and read by the control handler and the
	 * multiplexer callback; volatile so those writes are visible wherever the handlers run. Both
	 * stay null until a login succeeds.
	 */
	private volatile Organization organization;
	private volatile UserAccount account;

	/**
	 * Created in run just before the carrier connects; sendMessage writes every control reply
	 * through it, so no reply can go out before run reaches that point.
	 */
	private CarrierControlProtocol controlChannel;
	/**
	 * Every ClientConnection opened on this carrier, added by connectToUnit and
	 * statelessUnitProtocolProvider; reAuthenticate pushes new accounts into them, unitChanged
	 * uses the first, and run's finally disposes and clears them.
	 */
	public ArrayList<ClientConnection> clientConnections = new ArrayList<ClientConnection>();
	/**
	 * Receives client log text from logDebugInfo; built after login because it records the account
	 * and remote address.
	 */
	private SolarNetDebugLog debugLog;

	/**
	 * Set only after connectToUnit registers a multiplexer channel, otherwise null; run's finally
	 * disposes it when present.
	 */
	private volatile StatelessUnitMultiplexerProtocol statelessMultiplexer = null;
	
	/**
	 * Remote address text, fixed at construction, used to tag cleanup and permission log entries.
	 */
	private final String loggingTag;
	
	/**
	 * Only prepares the carrier protocol, logging tags and thread name from the remote address; no
	 * socket I/O happens until the thread runs.
	 */
	public ClientCarrierConnection(Reconnector reconnector, ConnectionManagerConnection connection)
		{
		this.connection = connection;
		carrierProtocol = new CarrierProtocol();
		carrierProtocol.setLoggingTag("Client " + connection.getRemoteAddress());
		loggingTag = connection.getRemoteAddress().toString();
		super.setName("ClientCarrierConnection-" + connection.getRemoteAddress());
		this.gson = new Gson();
		}


	/**
	 * Replaces only the organization, leaving account and the open ClientConnections untouched,
	 * unlike reAuthenticate.
	 */
	public void setOrganization(Organization o)
		{
		this.organization = o;
		}
	
	
	/**
	 * Every path, including the early returns after a failed login, ends in the finally block, so
	 * the socket is closed and this object removed from the server list even if it was never
	 * added.
	 */
	public void run()
		{
		try
			{
			// Authenticate the connection.
				
			InputStream in = connection.getInputStream();
			OutputStream out = connection.getOutputStream();
			
			MsgLoginResponse r = new MsgLoginResponse();
			MsgLogin login = null;
			
			try
				{
				// The timeout bounds only the login exchange; a silent client raises
				// SocketTimeoutException, handled below, and it is cleared once the credentials
				// check out.
				connection.setSoTimeout(30000);
				
				// The login arrives as one long UTF string of JSON, which Gson maps onto MsgLogin.
				String s = FileUtils.readLongUTF(in);
	
				login = gson.fromJson(s, MsgLogin.class);
				
				Organization loginOrg = SolarNetServer.getOrganizationByName(login.organization);
				// An unknown organization gets a failure response with the reason, and run
				// returns, leaving cleanup to finally.
				if (loginOrg == null)
					{
					r.success = false;
					r.explanation = "No such organization as \"" + login.organization + "\"";
					
					FileUtils.writeLongUTF(out, gson.toJson(r));
					out.flush();
					
					Log.info(LOG_ID, "An attempt to log into the non-existent organization \"%s\" was made by \"%s\"", login.organization, login.username);
					return;
					}
					
					// authenticate returns null for a wrong username or password, and both cases
					// give the client the same explanation.
					UserAccount acct = loginOrg.authenticate(login.username, login.password);
					if (acct == null)
						{
						r.success = false;
						r.explanation = "Bad username or password";
						
						FileUtils.writeLongUTF(out, gson.toJson(r));
						out.flush();
						
						Log.info(LOG_ID, "Bad username or password for %s:%s", login.organization, login.username);
						return;
						}
					
					connection.clearSoTimeout();
					
					Log.info(LOG_ID, "    authenticated %s.%s", loginOrg.name, acct.username);
					
					// Each successful login is saved as a LoginRecord before the response is
					// written.
					LoginRecord record = new LoginRecord(acct, connection.getRemoteAddress());
					record.save();
	
					// Set before the control channel exists, so every handler invoked later finds
					// a non-null organization and account.
					this.organization = loginOrg;
					this.account = acct;
					
					r.success = true;
					r.account = acct.getAccountMessage();
					r.enterprise = true;
					r.organizationID = loginOrg.id.toString();
					// Advertises the highest SecureProtocol version, the same value later sent
					// with each unit channel registration.
					r.protocolVersion = SecureProtocol.getMaxProtocolVersion();
					FileUtils.writeLongUTF(out, gson.toJson(r));
					out.flush();
				}
			catch(SSLException ex)
				{
				// A TLS failure returns at once without writing a response; finally still closes
				// the connection.
				return;
				}
			catch (SocketTimeoutException ex)
				{
				Log.warn(LOG_ID, "Failed to authenticate %s", connection.getHostName());
				connection.close();
				return;
				}
			catch(Exception | Error ex)
				{
				try
					{
					// Any other failure, including an Error, is reported to the client as an
					// internal error; if that write also fails, the trace is printed and run
					// returns.
					r.success = false;
					r.explanation = "Internal Error: " + ex;
					
					FileUtils.writeLongUTF(out, gson.toJson(r));
					out.flush();
					return;
					}
				catch(Exception impossible)
					{
					impossible.printStackTrace();
					return;
					}
				}
				
			// Start-up the services
			
			if (this.account.isSuperUser) Log.info(LOG_ID, "%s: starting the debug log.", account.username);
			debugLog = new SolarNetDebugLog(account, connection.getRemoteAddress());
			
			try
				{
				// The control channel and its handler are set up first and the carrier connected
				// last; a failure here is only logged, and run still goes on to the run loop.
				controlChannel = new CarrierControlProtocol(carrierProtocol, false);
				controlChannel.addListener(new MyControlPacketHandler());
				controlChannel.start();
				
				if (this.account.isSuperUser) Log.info(LOG_ID, "%s: connecting the carrier protocol", this.account.username);
				carrierProtocol.connect(connection, false);
				}
			catch(Exception ex)
				{
				Log.error(LOG_ID, ex);
				}
			
			// Guarded by the list's own monitor, the same lock the finally block takes to remove
			// this entry.
			synchronized (SolarNetServer.clientConnections)
				{
				SolarNetServer.clientConnections.add(this);
				}
			
			
			// Broadcast any required messages to the client.
			
			if (this.account.isSuperUser) Log.info(LOG_ID, "%s: Checking the terms and conditions.", account.username);
			// Terms are sent only when the account's agreement date for the matching kind is
			// strictly before the latest publication date: agreed at 100 with publication at 150
			// sends them, while agreed at 150 does not.
			TermsAndConditions terms = TermsAndConditions.getLatest(login.smartzone);
			if (terms != null && (login.smartzone ? account.agreedToSmartzoneTermsOfServiceDate : account.agreedToTermsOfServiceDate) < terms.publicationDate)
				sendTermsAndConditions(login.smartzone);
			
			if (this.account.isSuperUser) Log.info(LOG_ID, "%s: Sending the status message.", account.username);
			sendStatusMessage(SolarNetStatusMessageCenter.getCurrentMessage());
	
			// An empty result sends nothing at login, whereas an explicit query in revisionNotes
			// replies even when the list is empty.
			ArrayList<ReleaseNotes> notes = ReleaseNotes.getReleaseNotes(account.lastSawCommandCenterReleaseNotes);
			if (notes.size() > 0)
				sendReleaseNotes(notes);
			
	
			try
				{
				if (this.account.isSuperUser) Log.info(LOG_ID, "%s: doing into the run loop.", account.username);
				// Blocks here for the life of the connection; if the carrier is still connected
				// when this returns, it is disconnected explicitly.
				carrierProtocol.run();
				
				if (carrierProtocol.connected())
					{
					carrierProtocol.disconnect();
					}
				}
			catch(Exception | Error ex)
				{
				Log.error(LOG_ID, ex);
				}
			
			}
		finally
			{
			// Clean up!
			
			try
				{
				connection.close();
				}
			catch(Exception | Error ex)
				{
				Log.error(LOG_ID, loggingTag, ex);
				}
			
			try
				{
				synchronized (SolarNetServer.clientConnections)
					{
					SolarNetServer.clientConnections.remove(this);
					}
				}
			catch(Exception | Error ex)
				{
				Log.error(LOG_ID, loggingTag, ex);
				}
			
			try
				{
				for (ClientConnection c: clientConnections)
					{
					// Errors are logged per connection so the remaining connections are still
					// disposed.
					try { c.dispose(); }
					catch(Exception | Error ex) { Log.error(LOG_ID, loggingTag, ex); }
					}
				clientConnections.clear();
				}
			catch(Exception | Error ex)
				{
				Log.error(LOG_ID, loggingTag, ex);
				}
			
			try
				{
				if (statelessMultiplexer != null)
					statelessMultiplexer.dispose();
				}
			catch(Exception | Error ex)
				{
				Log.error(LOG_ID, ex);
				}
			
			Log.info(LOG_ID, "ClientCarrierConnection.run: thread terminating.");
			}
		}
	
	/**
	 * Checks new credentials the way run does but reports through the return value: the error
	 * text, or the empty string on success. Only on success are organization and account replaced,
	 * and only the new account is passed to each open ClientConnection.
	 */
	public String reAuthenticate(String organizationName, String username, String password)
		{
		Organization org = SolarNetServer.getOrganizationByName(organizationName);
		if (org == null)
			{
			Log.info(LOG_ID, "An attempt to log into the non-existent organization \"%s\" was made by \"%s\"", organizationName, username);
			return "No such organization as \"" + organizationName + "\"";
			}
			
		UserAccount acct = org.authenticate(username, password);
		if (acct == null)
			{
			Log.info(LOG_ID, "Bad username or password for %s:%s", organizationName, username);
			return "Bad username or password";
			}
			
		organization = org;
		account = acct;
		for (ClientConnection con: clientConnections)
			{
			con.setAccount(acct);
			}
		
		return "";
		}
	
	
	/**
	 * Called by the multiplexer for each unit the client asks for. An empty unitID gives a
	 * connection with no asset. Accounts with canCreateOrganizations may reach any asset on the
	 * server; others only units isUnitPermitted allows, looked up in their own organization.
	 * Returning null refuses the unit.
	 */
	private StatelessUnitMultiplexedSecureProtocol statelessUnitProtocolProvider(String unitID, StatelessUnitMultiplexerProtocol protocol)
		{
		
		Asset asset = null;
		if (!"".equals(unitID))
			{
			if(this.account.canCreateOrganizations)
				{
				asset = SolarNetServer.getAsset(unitID);
				}
			else
				{
				if (!account.isUnitPermitted(unitID))
					{
					Log.error(LOG_ID, "%s client requested unit he does not have permission for (%s)",loggingTag, unitID);
					return null;
					}
				else
					asset = this.organization.getAsset(unitID);
				}
			}
		
		// The new protocol is registered with the multiplexer before the ClientConnection is built
		// on it, then connected with -1 and initialized, and kept in clientConnections so cleanup
		// disposes it.
		StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unitID != null ? unitID : "");
		protocol.registerUnit(sp);
		
		if (organization == null)
			Log.error(LOG_ID, "in stateless provider, the organization is null!!!!!");
		if (account == null)
			Log.error(LOG_ID, "in stateless provider, the account is null!!!!!");
		
		ClientConnection c = new ClientConnection(sp, this, organization, account, asset);
		
		sp.connect(-1);
		c.initCarrierConnection();
                                
		clientConnections.add(c);
		
		return sp;
		}
	
	/**
	 * Callbacks for packets on the carrier's control channel; each reads the outer organization
	 * and account fields and replies through the outer sendMessage.
	 */
	class MyControlPacketHandler extends CarrierControlPacketHandler
		{
		public void connectToUnit(CarrierConnectToUnit msg)
			{
			// "StatelessUnitMultiplexerProtocol" is a code word that clients can use to
			// tell ClientCarrierConnection that instead of wanting a connection to a
			// single unit, the client wants to connect multiple units over a single TCP/IP
			// socket---"StatelessUnitMultiplexerProtocol" is the magic value of the unitID
			// field that turns on "multiplex mode".
			
			if ("StatelessUnitMultiplexerProtocol".equals(msg.unitID))
				{
				Log.info(LOG_ID, "DEBUG: Setting up stateless multiplexer program for client.");
				
				StatelessUnitMultiplexerProtocol p = new StatelessUnitMultiplexerProtocol(	(
																								(unitID, unitProtocol)
																									-> 	statelessUnitProtocolProvider(unitID, unitProtocol)
	
																							)
						);
				
				// On success the multiplexer is kept for later disposal and the channel confirmed;
				// if the channel ID is taken, the client gets CarrierChannelInUse and the new
				// multiplexer is dropped.
				if(carrierProtocol.registerChannel(p, msg.channelID))
					{
					statelessMultiplexer = p;
					
					CarrierRegistrationSucceeded ret = new CarrierRegistrationSucceeded(msg);
					sendMessage(ret);
					}
				else
					{
					CarrierChannelInUse r = new CarrierChannelInUse();
					r.channel = msg.channelID;
					sendMessage(r);
					}
				
				Log.info(LOG_ID, "Finished setting up stateless unit multiplexer for client");
				
				return;
				}
			// "StatelessUnitMultiplexerProtocol" hijacks this call---if it's used,
			// we don't go any further.
			
			Asset unit = null;
			// A null unitID is allowed and gives a ClientConnection with no unit. A non-null ID
			// must name an asset in the client's own organization, with no canCreateOrganizations
			// bypass as in multiplex mode; otherwise the client gets CarrierNoSuchUnit.
			if (msg.unitID != null)
				{
				unit = organization.getAsset(msg.unitID);
				if (unit == null)
					{
					CarrierNoSuchUnit r = new CarrierNoSuchUnit(msg);
					sendMessage(r);
					Log.warn(LOG_ID, "MyControlPacketHandler.connectToUnit: no such unit as \"" + msg.unitID + "\" (replied " + msg +")");
					return;
					}
				}
			
			ClientConnection c = new ClientConnection((Reconnector)null, ClientCarrierConnection.this, organization, account, unit);
			// The connection thread is started and tracked only after the channel registers; when
			// the channel is in use, the unstarted ClientConnection is discarded.
			if(carrierProtocol.registerChannel(c.getProtocol(), msg.channelID))
				{
				CarrierRegistrationSucceeded ret = new CarrierRegistrationSucceeded(msg);
				ret.protocolVersion = SecureProtocol.getMaxProtocolVersion();
				sendMessage(ret);
				c.start();
				clientConnections.add(c);
				}
			else
				{
				CarrierChannelInUse r = new CarrierChannelInUse();
				r.channel = msg.channelID;
				sendMessage(r);
				}
			}
		
		
		/**
		 * Lines accepted from this client across all logDebugInfo calls, used to cap uploads.
		 */
		private int loggedLineCount = 0;
		
		
		public void logDebugInfo(MsgLogDebugInfo msg)
			{
			if (loggedLineCount > 2000) // if they have a really verbose log, don't upload anymore!
				{
				return;
				}
			
			// A message with k newlines counts as k + 1 lines, so a trailing newline adds one.
			int nl_count = 1;
			
			int pos = -1;
			while((pos = msg.logMessage.indexOf('\n', pos + 1)) != -1)
				{
				++nl_count;
				}
			
			loggedLineCount += nl_count;
			
			// Example: at 1990 lines, a 15-line message brings the count to 2005; it is still
			// logged but marked truncated, and the check at the top drops every later message.
			if (loggedLineCount <= 2000)
				{
				debugLog.log(msg.logMessage);
				}
			else
				{
				debugLog.log(msg.logMessage + "\n[truncated]\n");
				}
			}
		
		
		/**
		 * Answers only a super user in the organization with the literal name; anyone else gets no
		 * reply. A null logID lists logs for msg.window. Otherwise the ID is parsed as a BSON
		 * ObjectId, which throws on malformed text, and a missing log is only logged on the
		 * server.
		 */
		public void getDebugLogs(MsgGetDebugLogs msg)
			{
			if ("SolarTech".equals(organization.name) && account.isSuperUser)
				{
				if (msg.logID == null)
					{
					ArrayList<MsgDebugLog.LogDescription> list = new ArrayList<MsgDebugLog.LogDescription>();
					for(SolarNetDebugLog log: SolarNetDebugLog.getLogList(msg.window))
						list.add(log.toLogDescription());
					
					MsgDebugLog r = new MsgDebugLog();
					r.list = list;
					sendMessage(r);
					}
				else
					{
					SolarNetDebugLog log = SolarNetServer.getMorphiaDS().get(SolarNetDebugLog.class, new ObjectId(msg.logID));
					if (log != null)
						{
						MsgDebugLog r = new MsgDebugLog();
						r.log = log.getLogsAsString();
						sendMessage(r);
						}
					else
						{
						Log.error(LOG_ID, "Request for non-existent log %s", msg.logID);
						}
					}
				}
			}
		
		
		/**
		 * An expirationDate of -1 sets the text as the current status, and any other value clears
		 * it; non-super users are only logged.
		 */
		public void statusMessage(MsgSetStatusMessage msg)
			{
			if (account.isSuperUser)
				{
				if (msg.message.expirationDate == -1)
					{
					Log.info(LOG_ID, "Set status message to: %s", msg.message.message);
					SolarNetStatusMessageCenter.setCurrentStatus(msg.message.message);
					}
				else
					{
					Log.info(LOG_ID, "cleared the status message");
					SolarNetStatusMessageCenter.clearCurrentStatus();
					}
				}
			else
				{
				Log.warn(LOG_ID, "Attempt to set the status message by a non-super-user (%s)", account.username);
				}
			}
		
		
		/**
		 * Handles each MsgDebug flag in turn, several replying with a MsgDebug result. A failed
		 * organization lookup under debugOrganization or getUnitTimes returns from the whole
		 * method, skipping every later section.
		 */
		public void debug(MsgDebug msg)
			{
			if (!account.isSuperUser && !account.canCreateOrganizations)
				{
				Log.warn(LOG_ID, "%s attempted to issue a debug message without appropriate permissions.", account);
				return;
				}
						
			if (msg.dumpAllStacks)
				{
				// Writes every thread's stack to a fixed server path, replacing any earlier dump.
				try (OutputStream out = new FileOutputStream("/tmp/solarnet_stacks.txt"))
					{
					FileUtils.writeAllStackTraces(out);
					}
				catch (IOException ex)
					{
					Log.error(LOG_ID, ex);
					}
				}
			
			if (msg.countActiveConnectingThreads)
				{
				Log.info(LOG_ID, "Active Message Board connectors: %d", com.seltanex.solarnet.MessageBoard.countRunningConnectors());
				}
			
			// Needs super user even though canCreateOrganizations alone passes the check at the
			// top.
			if(msg.regenerateInterchangeReports && account.isSuperUser)
				{
				SolarNetServer.regenerateInterchangeUnitReports();
				}
			
			// Reports active boards with at least three attempts at their target software version.
			if (msg.upgradeReport)
				{
				StringBuilder sb = new StringBuilder();
				ArrayList<MessageBoard> boards = new ArrayList<>();
				for (MessageBoard mb: SolarNetServer.messageboards.values())
					{
					if(mb.isActive() && mb.unitInfo.targetSoftwareVersionAttempts >= 3)
						{
						boards.add(mb);
						}
					}
				// Boards already on their target sort after those that are not, and ties put more
				// attempts first: board A with 5 attempts, not on target, precedes board B with 7
				// attempts, on target, because compare(A, B) gives 0 - 1 = -1.
				Collections.sort(boards, new Comparator<MessageBoard>()
					{
					@Override
					public int compare(MessageBoard o1, MessageBoard o2)
						{
						int v = 0;
						if (o1.softwareVersion != null && o1.unitInfo.targetSoftwareVersion.equals(o1.softwareVersion))
							v += 1;
						if (o2.softwareVersion != null && o2.unitInfo.targetSoftwareVersion.equals(o2.softwareVersion))
							v -= 1;
						if (v != 0)
							return v;
						
						// Otherwise, return the one with the most attempts first.
						return o2.unitInfo.targetSoftwareVersionAttempts - o1.unitInfo.targetSoftwareVersionAttempts;
						}
					});
				for (MessageBoard mb: boards)
					{
					String id = mb.getSolarCommID();
					if (id != null)
						{
						sb.append(id);
						sb.append(", ");
						}
					// One line per board: optional SolarComm ID, address, attempt count, then
					// current and target versions.
					sb.append("" + mb.getConnectionAddress() + ": " + mb.unitInfo.targetSoftwareVersionAttempts + " attempts. (" + mb.softwareVersion + " => " + mb.unitInfo.targetSoftwareVersion + ")\n");
					}
				
				String result = sb.toString();
				if ("".equals(result))
					result = "There are no units with excessive upgrade attempts.";
					
				try
					{
					MsgDebug m = new MsgDebug();
					m.upgradeReport = true;
					m.result = result;
					sendMessage(m);
					}
				catch(Exception | Error ex)
					{
					Log.warn(LOG_ID, ex);
					}
				}
			
			// Copied from every debug message whatever its other flags.
			com.seltanex.solarnet.SolarTrakMonitor.debug = msg.debugSolarTrak;
			com.seltanex.solarnet.SolarNetServer.solarnetCollaborator.setDebug(msg.debugServerConnections);
			
			if (msg.checkForDuplicateSolarcomms)
				{
				// Groups non-deleted boards by non-empty SolarComm ID over a snapshot of the map's
				// values; each ID shared by two or more boards is reported with every board's
				// logging ID.
				HashMap<String, ArrayList<MessageBoard>> seen = new HashMap<>();
				HashSet<String> duplicates = new HashSet<String>(SolarNetServer.messageboards.size());
								
				for (MessageBoard b: new ArrayList<>(SolarNetServer.messageboards.values()))
					{
					if(b.isDeleted())
						continue;
					
					String solarCommID = b.getSolarCommID();
					if (solarCommID != null && !"".equals(solarCommID))
						{
						if (seen.get(solarCommID) == null)
							seen.put(solarCommID, new ArrayList<MessageBoard>());
						seen.get(solarCommID).add(b);
						if (seen.get(solarCommID).size() > 1)
							{
							duplicates.add(solarCommID);
							}
						}
					}
				
				StringBuilder sb = new StringBuilder();
				for (String id: duplicates)
					{
					sb.append(id).append(":\n");
					for(Asset m: seen.get(id))
						{
						sb.append("    ").append(m.getLoggingID()).append("\n");
						}
					}
				
				if (duplicates.size() == 0)
					sb.append("No SolarComm duplicates found.");
				
				msg.result = sb.toString();
				try
					{
					sendMessage(msg);
					}
				catch(Exception | Error ex)
					{
					Log.warn(LOG_ID, ex);
					}
				}
			
			
			if (msg.fetchDuplicateSolarcommsInSolarTechOrganization)
				{
				// Same grouping as above, then keeps only ID groups containing a board owned by
				// some other non-null organization, and returns the boards in those groups that
				// belong to the getSolarTechOrganization organization, as tab-separated Mongo IDs
				// or [none].
				HashMap<String, ArrayList<MessageBoard>> seen = new HashMap<>();
				HashSet<String> duplicates = new HashSet<String>(SolarNetServer.messageboards.size());
								
				for (MessageBoard b: new ArrayList<>(SolarNetServer.messageboards.values()))
					{
					if(b.isDeleted())
						continue;
					
					String solarCommID = b.getSolarCommID();
					if (solarCommID != null && !"".equals(solarCommID))
						{
						if (seen.get(solarCommID) == null)
							seen.put(solarCommID, new ArrayList<MessageBoard>());
						seen.get(solarCommID).add(b);
						if (seen.get(solarCommID).size() > 1)
							{
							duplicates.add(solarCommID);
							}
						}
					}
				Organization solartech = SolarNetServer.getSolarTechOrganization();
				ArrayList<MessageBoard> solartech_dups = new ArrayList<>();
				for(String id: duplicates)
					{
					boolean outside_solartech = false;
					for(Asset m: seen.get(id))
						{
						if (m.organization != null && m.organization != solartech)
							{
							outside_solartech = true;
							break;
							}
						}
					if (outside_solartech)
						{
						for(MessageBoard m: seen.get(id))
							{
							if(m.organization == solartech && !solartech_dups.contains(m))
								solartech_dups.add(m);
							}
						}
					}
				
				StringBuilder sb = new StringBuilder();
				if (solartech_dups.isEmpty())
					{
					sb.append("[none]");
					}
				else
					{
					for(Asset m: solartech_dups)
						{
						sb.append(m.getMongoID()).append("\t");
						}
					}
				msg.result = sb.toString();
				try
					{
					sendMessage(msg);
					}
				catch(Exception | Error ex)
					{
					Log.warn(LOG_ID, ex);
					}
				}
			
			
			if (msg.debugOrganization)
				{
				// When both an ID and a name are given, the name lookup wins.
				Organization org = null;
				if (msg.organizationID != null)
					{
					org = SolarNetServer.getOrganizationById(msg.organizationID);
					if (org == null)
						{
						Log.error(LOG_ID, "Unable to get organization %s for debugging.", msg.organizationID);
						return;
						}
					}
				
				if (msg.organizationName != null)
					{
					org = SolarNetServer.getOrganizationByName(msg.organizationName);
					if (org == null)
						{
						Log.error(LOG_ID, "Unable to get organization %s.", msg.organizationName);
						return;
						}
					}
				
				if (org != null)
					{
					org.debug();
					}
				}
			
			if (msg.deleteFontFromDatabase)
				{
				if (msg.targetDeleteFontMd5 != null && !msg.targetDeleteFontMd5.isEmpty())
					{
					try
						{
						// Expects the digest as bracketed, comma-separated signed bytes: [12, -5,
						// 0] loses its first and last characters, splits into three parts and
						// parses 12, -5 and 0. Any parse failure is logged, and no reply is sent.
						String[] byteValues = msg.targetDeleteFontMd5.substring(1, msg.targetDeleteFontMd5.length() - 1).split(",");
						byte[] bytes = new byte[byteValues.length];
						for (int i = 0, len = bytes.length; i < len; i++)
							{
							bytes[i] = Byte.parseByte(byteValues[i].trim());
							}

						msg.result = SolarNetServer.fontArchive.removeFont(bytes);
						sendMessage(msg);
						}
					catch (Exception | Error e)
						{
						Log.error(LOG_ID, e);
						}
					}
				}
			
			if (msg.debugSmartZoneScenarios)
				{
				ScenarioMessageDBContainer[] scenarios = ScenarioMessageDBContainer.getAllScenarios();
				for(ScenarioMessageDBContainer scenario: scenarios)
					{
					// A non-empty scenarioID selects that scenario, else a non-empty
					// organizationID selects that organization's scenarios, else all; the global
					// SmartZone debug flags below are set in every case.
					if (!msg.scenarioID.isEmpty())
						{
						toggleDebugging(scenario, msg.scenarioID, null, msg.smartzoneDebugOn);
						}
					else if (!msg.organizationID.isEmpty())
						{
						toggleDebugging(scenario, null, msg.organizationID, msg.smartzoneDebugOn);
						}
					else
						{
						toggleDebugging(scenario, null, null, msg.smartzoneDebugOn);
						}
					}
				
				SolarNetServer.smartZoneDebug = msg.smartzoneDebugOn;
				ScenarioNodeRoot.debug = msg.smartzoneDebugOn;
				ScenarioNodeRule.debug = msg.smartzoneDebugOn;
				}
			
			if (msg.getUnitTimes)
				{
				Organization org = null;
				if (msg.organizationID != null)
					{
					org = SolarNetServer.getOrganizationById(msg.organizationID);
					if (org == null)
						{
						Log.error(LOG_ID, "Unable to get organization %s.", msg.organizationID);
						return;
						}
					}
				
				if (msg.organizationName != null)
					{
					org = SolarNetServer.getOrganizationByName(msg.organizationName);
					if (org == null)
						{
						Log.error(LOG_ID, "Unable to get organization %s.", msg.organizationName);
						return;
						}
					}
				
				if (org != null)
					{
					HashSet<MessageBoard> messageBoards = new HashSet<MessageBoard>(org.messageBoards.values());
					ArrayList<MessageBoard> boards = new ArrayList<>();
					for(MessageBoard board: messageBoards)
						{
						if (board.isConnected())
							{
							boards.add(board);
							}
						}
					
					// Lists only connected boards, sorted by SolarComm ID with null IDs last.
					Collections.sort(boards, Comparator.comparing(MessageBoard::getSolarCommID, Comparator.nullsLast(Comparator.<String>naturalOrder())));
					
					StringBuilder sb = new StringBuilder();
					for(MessageBoard board: boards)
						{
						Instant now = Instant.now();
						Instant boardTime = Instant.ofEpochMilli(board.getUnitTime());
						// The offset is unit time minus now: a unit 3725 seconds behind prints
						// -1:02:05, and hours do not wrap at 24.
						Duration duration = Duration.between(now, boardTime);
						long seconds = Math.abs(duration.getSeconds());
						String diff = String.format("%d:%02d:%02d", seconds / 3600, ((seconds % 3600) / 60), (seconds % 60));
						
						String name = board.getName();
						if (name != null && !name.isEmpty())
							{
							sb.append(name.trim()).append(", ");
							}
						String id = board.getSolarCommID();
						if (id != null && !id.isEmpty())
							{
							sb.append(id).append(", ");
							}
						sb.append("" + board.getConnectionAddress() + ": ");
						if (duration.getSeconds() < 0)
							{
							sb.append('-');
							}
						else
							{
							sb.append('+');
							}
						sb.append(diff).append(System.lineSeparator());
						}
					String result = sb.toString();
					if ("".equals(result))
						result = "There are no units currently connected.";
						
					try
						{
						msg.result = result;
						sendMessage(msg);
						}
					catch(Exception ex)
						{
						Log.warn(LOG_ID, ex);
						}
					}
				}
			}
		
		/**
		 * Sets debug on every action of every rule when the scenario matches the filter, then
		 * saves the scenario once if any action was touched, so a scenario whose rules have no
		 * actions is not saved. An exception on one rule is logged, and the next rule is still
		 * processed.
		 */
		private void toggleDebugging(ScenarioMessageDBContainer scenario, String scenarioID, String organizationID, boolean smartzoneDebugOn)
			{
			boolean changed = false;
			for(MsgScenarioList.ScenarioRule rule: scenario.message.rules)
				{
				try
					{
					if (scenarioID != null)
						{
						if (scenario.message.scenarioID.equals(scenarioID))
							{
							for(MsgScenarioList.ScenarioAction action: rule.actions)
								{
								changed = true;
								action.debug = smartzoneDebugOn;
								}
							}
						}
					else if (organizationID != null)
						{
						if (scenario.organizationID.equals(organizationID))
							{
							for(MsgScenarioList.ScenarioAction action: rule.actions)
								{
								changed = true;
								action.debug = smartzoneDebugOn;
								}
							}
						}
					else
						{
						for(MsgScenarioList.ScenarioAction action: rule.actions)
							{
							changed = true;
							action.debug = smartzoneDebugOn;
							}
						}
					}
				catch (Exception e)
					{
					Log.error(LOG_ID, e);
					}
				}
			
			if (changed)
				{
				SolarNetServer.getMorphiaDS().save(scenario);
				}
			}
		
		
		/**
		 * Only one branch runs: query sends the latest terms; otherwise non-null terms are stored,
		 * but only for a super user; otherwise agree records acceptance on the account.
		 */
		public void termsAndConditions(MsgSetTermsAndConditions msg)
			{
			if (msg.query)
				{
				sendTermsAndConditions(msg.smartzone);
				}
			else if (msg.terms != null)
				{
				if (account.isSuperUser)
					{
					Log.info(LOG_ID, "Set terms and conditions.");
					TermsAndConditions.setTerms(msg.terms, msg.smartzone);
					}
				}
			else if (msg.agree)
				{
				account.agreeToTermsOfService(msg);
				}
			}
		
		
		/**
		 * The three flags are independent and run in this order, so acknowledging and querying in
		 * one message returns only notes after the newly saved date.
		 */
		public void revisionNotes(MsgRevisionNotes msg)
			{
			if (msg.setNotes && account.isSuperUser)
				{
				ReleaseNotes.addReleaseNote(msg.version, msg.notes);
				}
			
			if (msg.acknowledgeNotes)
				{
				account.lastSawCommandCenterReleaseNotes = msg.lastSeenDate;
				account.save();
				}
			
			if (msg.query)
				{
				sendReleaseNotes(ReleaseNotes.getReleaseNotes(account.lastSawCommandCenterReleaseNotes));
				}
			}
		
		
		/**
		 * Only requests are answered. A super user of the getSolarTechOrganization organization
		 * passes an empty ID list, logged as all units; anyone else passes the Mongo IDs of their
		 * organization's units.
		 */
		public void badBatteryReport(MsgGetBadBatteryReport msg)
			{
			Log.info(LOG_ID, "Received a BadBatteryReport message " + (msg.isRequest()? "request" : "response"));
			// Client initiated request
			if(msg.isRequest())
				{
				List<BadBatteryReportData> report = new ArrayList<>();
				if(SolarNetServer.getSolarTechOrganization().equals(organization) && account.isSuperUser)
					{
					Log.info(LOG_ID, "Requesting all unit BadBatteryReport for SolarTech user: " + account.username);
					report.addAll(BadBatteryRecord.getReports(new ArrayList<>()));
					}
				else
					{
					Log.info(LOG_ID, "Requesting BadBatteryReport for: " + organization.name + ":" + account.username);
					report.addAll(BadBatteryRecord.getReports(organization.getUnitList().stream().map(Asset::getMongoID).collect(Collectors.toList())));
					}
				MsgGetBadBatteryReport resp = new MsgGetBadBatteryReport();
				resp.addReport(report);
				sendMessage(resp);
				}
			}
		
		
		/**
		 * Fetches a client-named URL on the server and returns its bytes or the exception. A URL
		 * failing isPublicURL gets an "Address not permitted" IOException before any connection is
		 * opened, and a null URL gets no reply.
		 */
		public void getRemoteFile(MsgGetRemoteFile msg)
			{
			if(msg.isRequest())
				{
				URL url = msg.getURL();
				if (url != null && !isPublicURL(url))
					{
					Log.warn(LOG_ID, "Remote file request for a non-permitted address: %s", url);
					MsgGetRemoteFile resp = new MsgGetRemoteFile();
					resp.setURL(url);
					resp.setException(new IOException("Address not permitted"));
					sendMessage(resp);
					return;
					}
				if (url != null)
					{
					MsgGetRemoteFile resp = new MsgGetRemoteFile();
					resp.setURL(msg.getURL());
					try(ByteArrayOutputStream bos = new ByteArrayOutputStream())
						{
						URLConnection conn = url.openConnection();
						// HTTP redirects are not followed, so only the host that isPublicURL
						// checked is contacted.
						if (conn instanceof HttpURLConnection)
							((HttpURLConnection)conn).setInstanceFollowRedirects(false);
						try(InputStream is = conn.getInputStream())
							{
							byte[] buffer = new byte[4096];
							int len;
							// The whole body is buffered in memory and sent as a single reply.
							while((len = is.read(buffer)) > 0)
								bos.write(buffer, 0, len);
							}
						catch(IOException ex)
							{
							Log.warn(LOG_ID, ex);
							resp.setException(ex);
							sendMessage(resp);
							return;
							}
						resp.setData(bos.toByteArray());
						}
					catch(IOException ex)
						{
						Log.warn(LOG_ID, ex);
						resp.setException(ex);
						sendMessage(resp);
						return;
						}
					sendMessage(resp);
					}
				}
			}
		
		
		public void postClientDetails(MsgClientDetails msg)
			{
			// Stores the client-reported details; nothing is sent back.
			new ClientDetailRecord(msg).save();
			}
		
		
		public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg)
			{
			Log.info(LOG_ID, "Received Released TRAFIX Software Versions " + (msg.isRequest()? "request" : "response"));
			// Client initiated request
			if(msg.isRequest())
				{
				List<String> versions = SolarNetServer.getReleasedTRAFIXVersions();
				MsgGetReleasedTRAFIXVersions resp = new MsgGetReleasedTRAFIXVersions();
				resp.addVersions(versions);
				sendMessage(resp);
				}
			}
		
		
		public void getSoftwareVersionReport(MsgSoftwareVersionReport msg)
			{
			// Only a super user of the getSolarTechOrganization organization gets a reply. Each
			// unit with known version info is listed when Utilities.compareVersions(target,
			// version) is true and the version differs from the target, ignoring case.
			if (SolarNetServer.getSolarTechOrganization().equals(organization) && account.isSuperUser)
				{
				Log.info(LOG_ID, "Received Software Version Report " + (msg.isRequest()? "request" : "response"));
				// Client initiated request
				if(msg.isRequest())
					{
					List<SoftwareVersionReportData> report = new ArrayList<>();
					Organization[] organizations =  SolarNetServer.getOrganizations();
					for (Organization org : organizations)
						{
						Collection<MessageBoard> messageBoards =  org.messageBoards.values();
						for (MessageBoard mb : messageBoards)
							{
							if(mb.unitInfo != null && mb.unitInfo.softwareVersion != null)
								{
								if (Utilities.compareVersions(msg.getTargetSoftwareVersion(), mb.unitInfo.softwareVersion))
									{
									if (!mb.unitInfo.softwareVersion.equalsIgnoreCase(msg.getTargetSoftwareVersion()))
										{
										report.add(new SoftwareVersionReportData(mb.unitInfo.solarcommID, mb.unitInfo.name, mb.unitInfo.address, org.name, mb.unitInfo.softwareVersion, mb.unitInfo.messageBoardType));
										}
									}
								}
							}
						}
					MsgSoftwareVersionReport resp = new MsgSoftwareVersionReport();
					resp.addReport(report);
					sendMessage(resp);
					}
				}
			else
				{
				Log.info(LOG_ID, "Received unauthorized software version report call from " + organization.name + ":" + account.username);
				}
			}
		}
	
	/**
	 * Joins each note as version, a rule line and text, then trims the whole. lastSeenDate is the
	 * date of the last note in the list, or the account's current value when the list is empty.
	 */
	private void sendReleaseNotes(ArrayList<ReleaseNotes> notes)
		{
		StringBuilder sb = new StringBuilder();
			
		for(ReleaseNotes n: notes)
			{
			sb.append(n.version).append(":\n========\n").append(n.notes).append("\n\n");
			}
		
		MsgRevisionNotes r = new MsgRevisionNotes();
		if (notes.isEmpty())
			r.lastSeenDate = account.lastSawCommandCenterReleaseNotes;
		else
			r.lastSeenDate = notes.get(notes.size() - 1).date;
		r.notes = sb.toString().trim();
		
		try
			{
			sendMessage(r);
			}
		catch(Exception | Error ex)
			{
			Log.warn(LOG_ID, ex);
			}
		}

	private boolean isPublicURL(URL url)
		{
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			return false;
		try
			{
			for (InetAddress a: InetAddress.getAllByName(url.getHost()))
				{
				if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress() || a.isMulticastAddress())
					return false;
				}
			return true;
			}
		catch (UnknownHostException ex)
			{
			return false;
			}
		}

	/**
	 * getLatest must return terms here; run checks for null before calling. agreed is true only if
	 * the account agreed strictly after publication, so equal dates count as not agreed.
	 */
	private void sendTermsAndConditions(boolean smartzone)
		{
		MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
		msg.query = false;
		
		TermsAndConditions terms = TermsAndConditions.getLatest(smartzone);
		msg.terms = terms.terms;
		msg.agreed = terms.publicationDate < (smartzone ? account.agreedToSmartzoneTermsOfServiceDate : account.agreedToTermsOfServiceDate);
		msg.termsPublicationDate = terms.publicationDate;
		sendMessage(msg);
		}

	/**
	 * An IOException is printed and swallowed, so callers never learn that a reply was lost; other
	 * exceptions propagate, which is why some callers wrap this call.
	 */
	private void sendMessage(CarrierControlPacket p)
		{
		try
			{
			controlChannel.send(p);
			}
		catch (IOException ex)
			{
			ex.printStackTrace();
			}
		}
    
	// Tell the client about this unit's change.
	public void unitChanged(Asset unit)
		{
		// Does nothing when no unit connection is open; otherwise only the first ClientConnection
		// forwards the change.
		if(clientConnections.isEmpty())
			return;
		
		// you just need one connection to the organization to safely get unit information.
		ClientConnection conn = clientConnections.get(0);
		conn.notifyClientOfUnitInfoChanging(unit);
		}
	
	public void sendStatusMessage(SolarNetStatusMessageCenter.StatusMessage message)
		{
		// Failures building or sending the message are logged rather than thrown.
		try
			{
			MsgSetStatusMessage msg = new MsgSetStatusMessage(message);
			sendMessage(msg);
			}
		catch(Exception ex)
			{
			Log.error(LOG_ID, ex);
			}
		}
	}
