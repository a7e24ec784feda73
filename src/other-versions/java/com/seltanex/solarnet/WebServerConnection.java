/*
 * Serves one web server link: it binds a control channel to a carrier protocol over the incoming
 * connection and answers each control request the channel hands to the inner handler. The handlers
 * look up units, organizations and accounts on SolarNetServer, act on them, fill in fields of the
 * same request object and send it back through sendMessage, so replies reuse the request's type.
 * Slow unit operations (beacons, reconnects) reply later from a callback Runnable. Unit list
 * queries are split into a count call and batch calls tied together by a request ID held in
 * activeUnitQueries. Notification preferences travel as "::"-joined numeric codes translated by
 * the two switch methods at the end.
 */
package com.seltanex.solarnet;

import com.seltanex.bcrypt.BCrypt;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.carrier.CarrierChannelInUse;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierNoSuchUnit;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.carrier.MsgAuthenticate;
import com.seltanex.protocols.carrier.MsgCancelUnitQuery;
import com.seltanex.protocols.carrier.MsgGetMessage;
import com.seltanex.protocols.carrier.MsgGetMobileNotifications;
import com.seltanex.protocols.carrier.MsgGetString;
import com.seltanex.protocols.carrier.MsgLoginHelper;
import com.seltanex.protocols.carrier.MsgQueryLibrary;
import com.seltanex.protocols.carrier.MsgReconnectRequested;
import com.seltanex.protocols.carrier.MsgSetFlashingBeacons;
import com.seltanex.protocols.carrier.MsgSetMessage;
import com.seltanex.protocols.carrier.MsgSetMobileNotifications;
import com.seltanex.protocols.carrier.MsgSetPattern;
import com.seltanex.protocols.carrier.MsgUnitQuery;
import com.seltanex.protocols.carrier.MsgValidateApiKey;
import com.seltanex.protocols.carrier.UnitInfo;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.EmailSender;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.mongodb.morphia.query.Query;

public class WebServerConnection {
	private static final String LOG_ID = "WebServerConnection";

	/**
	 * Set by newConnection; connectToUnit registers unit channels on it.
	 */
	private CarrierProtocol carrier;
	/**
	 * Control channel that every reply goes through via sendMessage; it is null until
	 * newConnection runs.
	 */
	private CarrierControlProtocol controlChannel;

	public WebServerConnection() {
	}

	/**
	 * Order matters: the control channel is built on the carrier and gets its listener before it
	 * starts, and only then is the carrier connected to the socket and started, so no request
	 * arrives before a handler exists. Each call replaces both fields, so the instance serves the
	 * latest connection. Failures are logged and not rethrown, leaving the connection unserved.
	 */
	public void newConnection(Connection c) {
		Log.info(LOG_ID, "Web server connected in.");

		try {
			carrier = new CarrierProtocol(); // This carrier protocol is for the control channel to bind to.
			controlChannel = new CarrierControlProtocol(carrier, true); // This is the control channel.
			controlChannel.addListener(new MyCarrierControlHander()); // And this is the control channel handler.
			controlChannel.start();
			
			carrier.connect(c, false);

			carrier.start(); 
		} catch (Exception | Error e) {
			Log.error(LOG_ID, "newConnection exception occurred.", e);
		}

	}

	/**
	 * One instance is created per newConnection, so the password reset tokens and active query IDs
	 * it holds belong to that connection's handler.
	 */
	private class MyCarrierControlHander extends CarrierControlPacketHandler {

		/**
		 * Replies at once when unitID is missing, otherwise defers the reply to the callback
		 * passed to setFlashingBeacons. The callback reads the beacon state back and reports
		 * "success" only if it matches the request, so a state other than "on" or "off" always
		 * ends as "Set failed.".
		 */
		@Override
		public void setFlashingBeacons(MsgSetFlashingBeacons msg) {
			try {
				if (msg.unitID == null) {
					msg.status = "Set failed: No unit ID.";
					sendMessage(msg);
					return;
				}
				
				MessageBoard mb = SolarNetServer.messageboards.get(msg.unitID);

				// Construct the runnable to update the status of the set request and send the reformed message back
				// once this operation has completed
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// For example, state "on" with getFlashingBeaconsOn(true) returning true
						// sets status "success"; if it returns false the status is "Set failed.".
						if((msg.state.equals("on") && mb.getFlashingBeaconsOn(true)) 
						  || (msg.state.equals("off") && !mb.getFlashingBeaconsOn(true))){
							msg.status = "success";
							Log.info(LOG_ID, "Successfully set flashing beacons "+msg.state+" for "+msg.unitID);
						} else {
							msg.status = "Set failed.";
							Log.info(LOG_ID, "Setting the flashing beacons failed for "+msg.unitID);
						}
						sendMessage(msg);
					}
				};

				// Set the flashing beacons
				mb.setFlashingBeacons(msg.state,r);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "reconnectRequested exception occurred for "+msg.unitID, e);
			}
		}

		/**
		 * Refuses at once without a unit ID or when the board is already connected; otherwise asks
		 * the board for an immediate reconnect and replies from the callback once the attempt
		 * finishes.
		 */
		@Override
		public void reconnectRequested(MsgReconnectRequested msg) {
			try {
				if(msg.unitID == null){
					msg.status = "Reconnection request failed. Cannot request reconnection without a unit ID.";
					sendMessage(msg);
					return;
				}
				
				// Retrieve message board
				MessageBoard mb = SolarNetServer.messageboards.get(msg.unitID);

				if(mb.isConnected()){
					msg.status = "The unit is already connected.";
					sendMessage(msg);
					return;
				}

				// Construct the runnable to update the status of the reconnection request and send the reformed message back
				// once this operation has completed
				Runnable r = new Runnable() {
					public void run() {
						// Connection is checked again inside the callback because the result is
						// only known after the attempt ends.
						if(mb.isConnected()){
							msg.status = "success";
							Log.info(LOG_ID, "Successfully reconnected to "+msg.unitID+" after user request.");
						}else{
							msg.status = "Reconnection request failed";
							// Maps the board's recorded failure reason to a suffix, e.g.
							// CONNECTION_TIMED_OUT yields "Reconnection request failed, the
							// connection timed out."; low-level socket and security reasons append
							// the enum name instead.
							switch(mb.noConnectionReason){
								case IO_EXCEPTION:
								case SOCKET_EXCEPTION:
								case CONNECTION_REFUSED:
								case NO_ROUTE_TO_HOST:
								case SOCKET_TIMED_OUT:
								case EXCEPTION:
								case GENERAL_SECURITY_EXCEPTION:
									msg.status += ", connection issue: ("+mb.noConnectionReason.toString()+")";	
									break;
								case CONNECTION_EXCEPTION:
									msg.status += ", an exception occured while attempting to connect.";
									break;
								case CONNECTION_IMMEDIATELY_DROPPED:
									msg.status += ", the unit immediately dropped the connection.";
									break;
								case CONNECTION_DROPPED:
									msg.status += ", the unit dropped the connection during communication.";
									break;
								case CONNECTION_TIMED_OUT:
									msg.status += ", the connection timed out.";
									break;
								case CONNECTION_POOL_EMPTY:
									msg.status += ", the connection rate has exceeded the allowance. Please try again later.";
									break;
								case BAD_PASSWORD:
									msg.status += ", the unit rejected the password provided.";
									break;
								case ATTEMPT_IN_PROGRESS:
									msg.status += ", a reconnection attempt is already in progress.";
									break;
								case BAD_TCPMUX_RESPONSE:
									msg.status += ", connection issue: ("+mb.noConnectionReason+")";
									break;
								case PROTOCOL_ERROR:
									msg.status += ", connection interrupted by an unrecoverable protocol error.";
									break;
								case NONE:
								case UNKNOWN:
									msg.status += ", please try again.";
									break;
								default:
									msg.status += ", the error was unidentified. Please try again.";
									break;	
							}
							Log.info(LOG_ID, "The reconnection request failed for"+msg.unitID+" ("+mb.noConnectionReason.toString()+")");
						}
						sendMessage(msg);
					}
				};

				// Set the reconnect request
				mb.immediateReconnectRequested(r);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "reconnectRequested exception occurred for "+msg.unitID, e);
			}


		}

		/**
		 * Two steps, each with its own failure reason: the organization is resolved by name, then
		 * the account is checked with the password inside that organization. Only success fills
		 * userID with the account id.
		 */
		@Override
		public void authenticate(MsgAuthenticate msg) {
			try {
				Log.info(LOG_ID, "Received authentication request: " + msg);

				Organization org = SolarNetServer.getOrganizationByName(msg.orgName);
				if(org == null) {
					msg.success = false;
					msg.reason = "No Such Organization";
					sendMessage(msg);
					Log.info(LOG_ID, "    bad auth: no such organization as %s", msg.orgName);
					return;
				}
				Log.info(LOG_ID, "    for organization %s got %s",msg.orgName,org.name);


				UserAccount acct = org.authenticate(msg.username, msg.password);

				if(acct == null) {
					msg.success = false;
					msg.reason = "Bad Username or Password";
					sendMessage(msg);
					Log.info(LOG_ID, "    bad auth: bad username or password.");
					return;
				}

				msg.success = true;
				msg.userID = acct.id.toString();
				sendMessage(msg);
				Log.info(LOG_ID, "    good auth.");
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "authenticate exception occurred for "+msg.username, e);
			}
		}
		
		//For password reset
		HashMap<Token, String> passwordResetTokens = new HashMap<>();
		
		/**
		 * Key of passwordResetTokens; expiration is an epoch time in milliseconds, and -1 marks a
		 * token that was already used.
		 */
		public class Token {
			public String hash;
			public long expiration;
			public Token(String hash, long exp) {
				this.hash = hash;
				this.expiration = exp;
			}
		}

		/**
		 * Exactly one branch runs, chosen in the order forgotUsername, forgotPassword,
		 * resetPassword, and the reply is sent after whichever branch ran, including the unknown
		 * case.
		 */
		@Override
		public void loginHelper(MsgLoginHelper msg) {
			try {
				// Used only for the log line; when several flags are set, the last matching
				// assignment wins.
				String type = "";
				if (msg.forgotUsername)
					type = "forgot username";
				if (msg.forgotPassword)
					type = "forgot password";
				if (msg.resetPassword)
					type = "reset password";

				Log.info(LOG_ID, "Received login help request: " + type);

				// Builds comma-prefixed lists in account order, e.g. two accounts give org
				// ",OrgA,OrgB" and currentUsername ",u1,u2"; no accounts (null or empty list) give
				// empty strings.
				if (msg.forgotUsername) {
					List<UserAccount> accounts = UserAccount.getAccountsByEmail(msg.currentEmail);
					if (accounts != null) {
						String orglist = "";
						String userlist = "";
						for(UserAccount ua : accounts) {
							orglist += ("," + SolarNetServer.getOrganizationById(ua.organizationID).name);
							userlist += ("," + ua.username);
						}
						msg.org = orglist;
						msg.currentUsername = userlist;
					} else {
						msg.org = "";
						msg.currentUsername = "";
					}
					Log.info(LOG_ID, "Retrieved username for " + msg.currentEmail);
				} else if (msg.forgotPassword) {
					// An empty email skips the lookup, so no mail is sent and emailSent stays as
					// received.
					List<UserAccount> accounts = null;					
					if (!msg.currentEmail.isEmpty()) {
						accounts = UserAccount.getAccountsByEmail(msg.currentEmail);
					}
					if(accounts != null && accounts.size() > 0) {
						try {
							EmailSender es = new EmailSender(true);
							
							StringBuilder email_links = new StringBuilder();
							for(UserAccount ua : accounts) {
								
								// Each account gets its own 20-character token; 86400000 ms is 24
								// hours from now, matching the validity stated in the email, and
								// the stored value is "username::::organizationID" for later
								// splitting.
								RandomString random = new RandomString(20);
								String token = random.nextString();
								passwordResetTokens.put(new Token(token, System.currentTimeMillis()+86400000), ua.username + "::::" + ua.organizationID);
								email_links.append("To reset the password for " + ua.username + " in " + SolarNetServer.getOrganizationById(ua.organizationID).name + ", go to: https://m.commandcenter.example/passwordreset/" + token + "\n");
							}
	
							String body = "You recently requested to reset your Command Center password. The following account(s) were found for this email address: \n"
									+ email_links.toString() 
									+ "The password reset link(s) are only valid for the next 24 hours.\n\nIf you didn't request a password reset please ignore this email or contact customer support if you have questions.\n"
									+ "Thanks,\n"
									+ "The Support Team";
							// One email carries the links for every account found; a send failure
							// is logged and leaves emailSent unchanged, though the reply is still
							// sent.
							es.send("Command Center Password Reset", body, msg.currentEmail, true);
							msg.emailSent = true;
						} catch (Exception e) {
							Log.error(LOG_ID, "Couldn't send a password reset email!", e);
						}
					} else if (!msg.currentEmail.isEmpty()){
						EmailSender es = new EmailSender(true);
						es.send("Command Center Password Reset", "An account could not be found for this email address. Please contact customer support.",msg.currentEmail,true);
						msg.emailSent = true;
					}
					Log.info(LOG_ID, "Sent a password reset email for " + msg.currentEmail);
				} else if (msg.resetPassword) {
					boolean found = false;
					// Scans every stored token for the matching string; only the first match is
					// handled, and the loop breaks right after, which also stops iteration after
					// the map was changed.
					for (Token t : passwordResetTokens.keySet()) {
						if (t.hash.equals(msg.token)) {
							found = true;
							// A used token has expiration -1, which never exceeds the current
							// time, so it falls through to the "token used" branch instead of this
							// one.
							if (System.currentTimeMillis() < t.expiration) {

								String username = passwordResetTokens.get(t).split("::::")[0];
								String org = passwordResetTokens.get(t).split("::::")[1];
								UserAccount ua = UserAccount.getAccount(org, username);
								if (ua != null) {
									// The new password is stored as a BCrypt hash with a fresh
									// salt.
									ua.password = BCrypt.hashpw(msg.newPassword, BCrypt.gensalt());
									ua.save();
									msg.newPassword = "success";
									// The token is put back with expiration -1 and only the
									// username as its value, so it stays findable and a second use
									// reports "token used".
									passwordResetTokens.remove(t);
									t.expiration = -1;
									passwordResetTokens.put(t,username);
									Log.info(LOG_ID, "Updated the password for " + username + " in " + org);
								} else {
									msg.newPassword = "account not found";
								}
							} else if (t.expiration == -1) {
								msg.newPassword = "token used";
							} else {
								msg.newPassword = "token expired";
							}				
							break;
						}
					}
					if (!found) {
						msg.newPassword = "token not found";
					}
				} else {
					Log.info(LOG_ID, "Unknown login help request.");
				}

				sendMessage(msg);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "loginHelper exception occurred for " + msg.currentEmail + " / " + msg.currentUsername, e);
			}
		}
		
		/**
		 * Builds strings from the symbols alphabet using SecureRandom; the buffer is reused, and
		 * each call copies it into a new String.
		 */
		public final class RandomString {
			/**
			 * Generate a random string.
			 */
			public String nextString() {
				for (int idx = 0; idx < buf.length; ++idx)
					buf[idx] = symbols.charAt(random.nextInt(symbols.length()));
				return new String(buf);
			}

			private static final String symbols = "ABCDEFGJKLMNPRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

			private final Random random = new SecureRandom();

			private final char[] buf;

			/**
			 * The length fixes the buffer size for every later nextString call; values below 1 are
			 * rejected.
			 */
			public RandomString(int length){
				if (length < 1)
					throw new IllegalArgumentException("length < 1: " + length);
				buf = new char[length];
			}
		}
		
		/**
		 * Request IDs of unit queries still wanted by the web server; unitQuery adds an ID on the
		 * count call and checks it before each unit, and cancelUnitQuery removes it.
		 */
		public volatile ArrayList<String> activeUnitQueries = new ArrayList<String>();

		//TODO: Accomplish reliable and timely removal of queryID (ALSO. there seems to be a leak if the webserver
		//does not cancel the querID for some reason)
		
		@Override public void cancelUnitQuery (MsgCancelUnitQuery msg) {
			Log.info(LOG_ID,"Client finished with queryID: "+msg.queryID);
			try {
				// Removes the first occurrence of the ID under the list's lock; an ID that is not
				// present leaves the list unchanged.
				synchronized (activeUnitQueries) {
					activeUnitQueries.remove(msg.queryID);
				}
			} catch (Exception e) {
				Log.error(LOG_ID,"Couldn't remove queryID "+msg.queryID);
			}
			
			Log.info(LOG_ID,"exited queryID: "+msg.queryID);
		}
		
		/**
		 * Only key 0 is defined: it looks the query value up by SolarComm ID and returns that
		 * unit's organization name. Any failure there, and every other key, reply with an empty
		 * string.
		 */
		@Override public void getString (MsgGetString msg) {
			try {
				String value = "";
				switch (msg.key) {
				case 0:
					try {
						value = SolarNetServer.unitsBySolarCommID.get(msg.queryValue).organization.name;
						Log.info(LOG_ID,"The organization name is "+value);
					} catch (Exception e) {
						Log.info(LOG_ID,"No organization found for: "+msg.queryValue);
					}
					break;
				default:
					value = "";
					break;
				}
				msg.responseValue = value;
				sendMessage(msg);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, e);
			}
		}

		/**
		 * Two independent blocks: a userID request lists that account's units in batches, and a
		 * unitID request returns one unit. If both IDs are set, both run and two replies are sent;
		 * if neither is set, only an error is logged and nothing is sent.
		 */
		@Override public void unitQuery (MsgUnitQuery msg, String requestID, int batchStart, int batchEnd) {
			try {
				if(msg.userID == null && msg.unitID == null){
					Log.error(LOG_ID, "Request from webserver for a unit list with neither the user nor the unit ID");
				}
				
				// Extract a particular account's units by their user ID
				if(msg.userID != null){
					
					// Attempt to find a user account matching the provided user ID
					UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
					// An unknown user gets the request echoed back without units.
					if(acct == null) {
						Log.error(LOG_ID, "Request for non-existent user with ID %s", msg.userID);
						sendMessage(msg);
						return;
					}
					
					// Retrieve this account's units
					ArrayList<Asset> units = acct.getUnits(true);
					// A 0/0 batch is the count call: it registers the request ID and replies with
					// numUnits only, so later batch calls can proceed.
					if(batchStart == 0 && batchEnd == 0){
						activeUnitQueries.add(requestID);
						msg.numUnits = units.size();
						sendMessage(msg);
						return;
					}
					// An account with no units gets no reply to a batch call.
					if(units.isEmpty()){
						Log.warn (LOG_ID,"%s.%s has no units.",acct.organization.name,acct.username);
						return;
					}
					ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
					
					// The end index is exclusive, e.g. batchStart 10 and batchEnd 20 covers units
					// 10 to 19; out-of-range bounds throw and are caught below with no reply.
					List<Asset> unitBatch = units.subList(batchStart,batchEnd);
					
					// "Pre-Requests" send requests to the units (battery voltage, uptime, etc.)
					int error_count = 0;
					// First pass asks each active, connected unit for fresh readings; each request
					// has its own try so one failure doesn't skip the rest, and failures are only
					// counted and logged.
					for(Asset unit : unitBatch){
						// Checked before each unit so a cancel from the web server stops the work
						// part way through the batch.
						if(!activeUnitQueries.contains(requestID)){
							Log.info(LOG_ID,"Stopped making requests for "+requestID+" because it is no longer active.");
							break;
						}
						long start,finish;
						
						if(unit.isActive() && unit.isConnected()){
							start = System.nanoTime();
							try {
								unit.requestBatteryVoltage();
							} catch (Exception | Error e) {
								error_count++;
								Log.error(LOG_ID,"Couldn't request the battery voltage for "+unit.getName(),e);
							}
							try {
								unit.requestProjectedRuntime();
							} catch (Exception | Error e) {
								error_count++;
								Log.error(LOG_ID,"Couldn't request the projected runtime for "+unit.getName(),e);
							}
						        
							if(unit instanceof MessageBoard) {
								MessageBoard mb = (MessageBoard) unit;								
								try {
									mb.requestCurrentlyPlaying(0);
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID,"Couldn't request the currently playing message for "+unit.getName(),e);
								}
								try {
									mb.requestOverrideMessage(0);
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID,"Couldn't request the override message for "+unit.getName(),e);
								}
								try {
									mb.requestUptime();
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID,"Couldn't request the uptime for "+unit.getName(),e);
								}
								try {
									mb.requestRuntime();
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID,"Couldn't request the runtime for "+unit.getName(),e);
								}
								try {
									mb.requestTemperature();
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID,"Couldn't request the temperature for "+unit.getName(),e);
								}
							}
						
							finish = System.nanoTime();
							// 100000000 ns is 100 ms; only slower units are logged, with the time
							// converted to ms.
							if(finish-start > 100000000){
								Log.info(LOG_ID,"Doing pre-requests for unit %s took %dms",unit.getLoggingID(),(finish-start)/1000000);
							}
						}
					}
					if(error_count != 0)
						Log.info(LOG_ID,"%s.%s had "+error_count+" request errors.",acct.organization.name,acct.username);
						
					
					// "msg" already holds the "userID" for this account, so add the unit info
					for(Asset unit : unitBatch){
						// Second pass builds the reply list, again stopping on cancel; inactive
						// units are left out, so the list can be shorter than the batch.
						if(!activeUnitQueries.contains(requestID)){
							Log.info(LOG_ID,"Stopped making requests for "+requestID+" because it is no longer active.");
							break;
						}
						long start,finish;
						start = System.nanoTime();
						
						if(unit.isActive()) {
							list.add(unit.toUnitInfo(false));
						}
						
						finish = System.nanoTime();
						if(finish-start > 100000000){
							Log.info(LOG_ID,"Processing unit %s took %dms",unit.getLoggingID(),(finish-start)/1000000);
						}

					}
					// Wrap up the list of units into the message and send it back to the web server
					msg.units = list;
					sendMessage(msg);
				}
				

				
				//TODO: Split this up into a separate function or RPC.
				
				// Extract a particular unit by their unit ID
				if(msg.unitID != null){
					Asset a = null;
					// IDs starting with "MB" or "AB" are looked up by SolarComm ID, all others in
					// the general units map.
					if(msg.unitID.startsWith("MB") || msg.unitID.startsWith("AB")){
						a = SolarNetServer.unitsBySolarCommID.get(msg.unitID);
					} else {
						a = SolarNetServer.units.get(msg.unitID);
					}
					if(a != null){
						ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
						list.add(a.toUnitInfo(true));
						msg.units = list;
						sendMessage(msg);
					} else {
						Log.warn(LOG_ID,"Couldn't find an asset given unitID "+msg.unitID);
						// An unknown unit is answered with a one-element list holding null, not an
						// empty list.
						ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
						list.add(null);
						msg.units = list;
						sendMessage(msg);
					}
				}				
			} catch(Exception | Error e) {
				Log.error(LOG_ID, "unitQuery exception occurred for user "+msg.userID+", unit "+msg.unitID+": ", e);
			}
		}

		/**
		 * A missing or unknown unit gets CarrierNoSuchUnit. Otherwise a peer connection to the
		 * unit is created and its protocol registered on the requested carrier channel.
		 */
		@Override public void connectToUnit (CarrierConnectToUnit msg) {
			try {
				Asset unit = null;
				if(msg.unitID != null){
					unit = SolarNetServer.units.get(msg.unitID);
				}
				if(unit == null){
					CarrierNoSuchUnit r = new CarrierNoSuchUnit ();
					sendMessage(r);
					Log.warn(LOG_ID, "connectToUnit: no such unit as \""+msg.unitID+"\"");
					return;
				}

				RemoteConnection c = new PeerConnection(null,unit.organization,unit);

				Log.info(LOG_ID, "Initialized peer connect for web server to unit "+unit.getName()+" on channel "+msg.channelID);
				if(carrier.registerChannel(c.getProtocol(),msg.channelID)) {
					Log.info(LOG_ID, "Connected web server to unit "+unit.getName()+" on channel "+msg.channelID);
					// The success reply goes out before the peer connection starts; if the channel
					// is taken, CarrierChannelInUse names it and the connection is never started.
					sendMessage(new CarrierRegistrationSucceeded (msg));
					c.start();
				} else {
					CarrierChannelInUse r = new CarrierChannelInUse ();
					r.channel = msg.channelID;
					sendMessage(r);
				}
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "connectToUnit exception occurred for "+msg.unitID, e);
			}
		}

		/**
		 * Returns the message titles in the requesting user's library, found through the unit's
		 * organization; the unit only serves to reach that organization.
		 */
		@Override public void queryLibrary (MsgQueryLibrary msg) {
			try {
				Asset unit = null;
				if(msg.unitID == null){
					msg.query = false;
					msg.list = new ArrayList<String>();
					sendMessage(msg);
					System.out.println("No unit ID!");
					return;
				}
				unit = SolarNetServer.units.get(msg.unitID);

				Organization org = unit.organization;
				UserAccount acct = org.findUserById(msg.userID);
				
				msg.list = new ArrayList<String>();
				// Copies the names into a new list for the reply rather than sending the library's
				// own list.
				for(String m : acct.library.getMessageList()){
					msg.list.add(m);
				}
				msg.query = false;
				sendMessage(msg);

			} catch (Exception | Error e) {
				Log.error(LOG_ID, "queryLibrary exception occurred for "+msg.unitID, e);
			}
		}

		/**
		 * Looks a message up either on the unit itself (unitLibrary) or in the requesting user's
		 * library, replying with it wrapped as needed.
		 */
		@Override public void getMessage (MsgGetMessage msg) {
			try {
				MessageBoard unit = null;
				if(msg.unitID == null){
					msg.query = false;
					msg.message = null;
					sendMessage(msg);
					System.out.println("No unit ID!");
					return;
				}
				unit = SolarNetServer.messageboards.get(msg.unitID);


				if(msg.unitLibrary){
					try {
						// For NTCIP units the currently playing message is compared with the
						// requested ID after its newlines are removed; only on a mismatch is the
						// unit asked for the stored message, and a null result leaves msg.message
						// as received.
						if (unit.isNtcipUnit()) {
							//We can only retrieve the currently active message if we are dealing with a NTCIP unit.
							Sequence m = unit.getCurrentlyPlaying(0, false);
							if(m.getTitle().replaceAll("\n", "").equals(msg.messageID)) {
								msg.message= m;
							} else {
								//If we are at this point, we are asking for a message that's not currently playing.
								//We can either ignore it or hope the unit still is storing that message in its message
								//cache, which in our experience is not very reliable.
								m = unit.getMessage(null, msg.messageID);
								if(m != null)
									msg.message= m;
								else
									Log.warn(LOG_ID, "%s Unable to fetch message \"%s\"", unit.getLoggingID(), msg.messageID);
								
							}
						} else {
							msg.message = new NestedSequence(unit.getMessage(null, msg.messageID));
						}
						
						msg.query = false;
						sendMessage(msg);
					} catch (IOException ex) {
						Log.error(LOG_ID, ex);

					} 
				} else {
					Organization org = unit.organization;
					UserAccount acct = org.findUserById(msg.userID);
					SolarNetLibrary lib = acct.library;
					
					msg.message = new NestedSequence(lib.findMessage(msg.messageID));
					msg.query = false;
					sendMessage(msg);
				}

			} catch (Exception | Error e) {
				Log.error(LOG_ID, "getMessage exception occurred for "+msg.unitID, e);
			}
		}

		/**
		 * A null message is allowed only with override set; otherwise the request is echoed back
		 * with a null message. The optional library insert runs first and its failure does not
		 * stop the set.
		 */
		@Override public void setMessage (MsgSetMessage msg) {
			try {
				if(msg.message==null && msg.override==false){
					msg.query = false;
					msg.message = null;
					sendMessage(msg);
					return;
				}

				Asset unit = null;
				if(msg.unitID == null){
					msg.query = false;
					msg.message = null;
					sendMessage(msg);
					Log.info(LOG_ID, "No unit ID!");
					return;
				}
				unit = SolarNetServer.units.get(msg.unitID);

				Organization org = unit.organization;
				UserAccount acct = org.findUserById(msg.userID);

				try {
					if(msg.insertIntoUserLibrary && msg.message != null){
						SolarNetLog.log(org, acct, unit, "message", "Inserting message \"%s\" into organization library.", msg.message.getTitle());
						acct.library.putMessage(new NestedSequence(msg.message));
					}
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);

				}
				try {
					// Override mode logs "[none]" for a null message and passes it on as it is;
					// default mode needs a non-null message.
					if(msg.override){
						SolarNetLog.log(org, acct, unit, "message", "Set override message to %s", msg.message!=null ? msg.message.getTitle() : "[none]");
						((MessageBoard)unit).setOverrideMessage(0, msg.message);
					} else {
						SolarNetLog.log(org, acct, unit, "message", "Set default message to %s", msg.message.getTitle());
						((MessageBoard)unit).setDefaultMessage(0, msg.message, false);
					}
					msg.query = false;
					sendMessage(msg);
				} catch (IOException ex) {

					// An IOException whose text starts with "Message not activated." is returned
					// as a message holding that text; any other I/O failure replies with a null
					// message.
					if (ex.getMessage().startsWith("Message not activated.")) {
						msg.query = false;
						msg.message = new Message(new StaticString(ex.getMessage()));
						sendMessage(msg);
					} else {

						Log.error(LOG_ID, ex);
						msg.query = false;
						msg.message = null;
						sendMessage(msg);
					}
				}

			} catch (Exception | Error e) {
				Log.error(LOG_ID, "setMessage exception occurred for "+msg.unitID, e);
			}
		}

		/**
		 * Casts the unit to ArrowBoard; a null result from setPattern means success and is logged
		 * with the pattern's name, while any other string is passed back as the result.
		 */
		@Override public void setPattern (MsgSetPattern msg) {
			try {
				Asset unit = null;
				if(msg.unitID == null){
					msg.query = false;
					msg.pattern = 0;
					sendMessage(msg);
					Log.info(LOG_ID, "No unit ID!");
					return;
				}
				unit = SolarNetServer.units.get(msg.unitID);

				Organization org = unit.organization;
				UserAccount acct = org.findUserById(msg.userID);

				String result = ((ArrowBoard)unit).setPattern(msg.pattern);
				if(result == null){
					SolarNetLog.log(org, acct, unit, "message", "Set pattern to %s", ArrowBoardPatterns.PATTERN_NAMES[msg.pattern]);
					msg.result = "success";
				} else {
					msg.result = result;
				}
				msg.query = false;
				sendMessage(msg);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "setPattern exception occurred for "+msg.unitID, e);
			}
		}

		/**
		 * Replies with the "::"-joined notification codes stored for the user and mobile client.
		 */
		@Override public void getNotifications (MsgGetMobileNotifications msg) {
			try {
				UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
				Organization acct_org = acct.organization;
				msg.notifications = getNotificationsForUser(acct, acct_org, msg.clientMobileID);
				sendMessage(msg);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "setPattern exception occurred for "+msg.userID, e);
			}
		}

		/**
		 * Both lists are "::"-joined codes; String.split drops trailing empties, so "14::15::"
		 * yields codes 14 and 15. A code that fails to parse, or any other error, ends in a
		 * failure result carrying the exception text, with changes already made left in place.
		 */
		@Override public void setNotifications (MsgSetMobileNotifications msg) {
			try {
				UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
				try {
					ArrayList<Asset> units;
					units = acct.getUnits(true);

					if(!msg.addNotifications.isEmpty()) {
						String notifications[] = msg.addNotifications.split("::");
						for(int i = 0; i<notifications.length; i++) {
							int notification_type = Integer.parseInt(notifications[i]);
							for(int j=0; j<units.size(); j++) {
								// Additions go only to units whose asset info is active, while
								// removals below apply to every unit of the account.
								if(units.get(j).assetInfo.active) {
									NotificationCondition nd = NotificationCondition.getCondition(acct,getNotificationConditionValue(notification_type),null,null,null,false, msg.clientMobileID);
									synchronized(units.get(j).notificationConditions) {
										units.get(j).addNotification(nd);
									}
								}
							}
						}
					}
					if(!msg.delNotifications.isEmpty()) {
						String notifications[] = msg.delNotifications.split("::");
						for(int i = 0; i<notifications.length; i++) {
							int notification_type = Integer.parseInt(notifications[i]);
							for(int j=0; j<units.size(); j++){
								NotificationCondition nd = NotificationCondition.getCondition(acct,getNotificationConditionValue(notification_type),null,null,null,false, msg.clientMobileID);
								synchronized(units.get(j).notificationConditions) {
									units.get(j).removeNotification(nd);
								}
							}
						}
					}
					msg.result = "success";
				} catch (Exception e) {
					msg.result = "Failed to update notfication preferences: "+e.getMessage();
				}
				sendMessage(msg);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "setNotifications exception occurred for "+msg.userID, e);
			}
		}

		/**
		 * Stops at the first organization accepting the key and reports that organization's API
		 * user, named from the organization name without spaces plus "-apiUser", e.g. "North
		 * Region" gives "NorthRegion-apiUser". With no match, validKey and the other fields stay
		 * as received.
		 */
		@Override public void validateKey (MsgValidateApiKey msg) {
			try {
				for(Organization org : SolarNetServer.organizations.values()) {
					if(org.validateApiKey(msg.key)){
						msg.validKey = true;
						msg.orgName = org.name;
						UserAccount user = org.findUserByUsername(org.name.replaceAll(" ", "") + "-apiUser");
						msg.userId = user.id.toString();
						Log.info(LOG_ID,"valid key. userId is "+msg.userId);
						break;
					}
				}
				sendMessage(msg);
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "validateKey exception occurred for "+msg.userId, e);
			}
		}

	}

	/**
	 * clientMobileID must be non-null; an empty ID or "0" selects conditions stored with an empty
	 * client ID.
	 */
	private String getNotificationsForUser (UserAccount acct, Organization org, String clientMobileID) {
		/*
		 Get all unique notifications present in db for a particular phone client; use phone client id as a key to determine which phone to send it to
		 syntax: notificationID1::notificationID2::...
		 If no client mobile ID is given, the notifications stored without a client mobile ID are used.
		 */
		HashSet<Integer> unique_notification_IDs = new HashSet<>(); //allows only unique ids
		StringBuilder list = new StringBuilder();
		Query<NotificationCondition> user_notifications = null;
		if(clientMobileID.isEmpty() || clientMobileID.equals("0")) {
			user_notifications = SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("userAccountId", acct.id).filter("clientMobileId", "");
		} else {
			user_notifications = SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("userAccountId", acct.id).filter("clientMobileId", clientMobileID);
		}


		// Codes are collected in a set so each condition type appears once; names with no code map
		// to 0 and are skipped.
		for (NotificationCondition n : user_notifications){
			int notificationID = getNotificationConditionKey(n.getNotification().condition);
			if(notificationID != 0) { //catches extraneous conditions that no longer exist (or go by a different name)
				unique_notification_IDs.add((Integer)notificationID);
			}
		}

		//STORE NOTIFICATIONS INTO A STRING LIST
		for(int i : unique_notification_IDs) {
			// Every code is followed by "::", e.g. codes 14 and 16 give "14::16::" or "16::14::",
			// since the set has no fixed order.
			list.append(i);
			list.append("::");
		}

		return list.toString();
	}

	/**
	 * Maps a condition name to its numeric code for the mobile client, returning 0 for unknown
	 * names; it must stay the inverse of getNotificationConditionValue, e.g. "Low Battery Voltage"
	 * gives 14 and 14 gives it back.
	 */
	private int getNotificationConditionKey(String condition){

		switch(condition) {
		case "M Display Error":
			return 1;
		case "M Failed Photocell":
			return 2;
		case "M Low Battery Voltage":
			return 4;
		case "M Short Projected Runtime":
			return 5;
		case "M Message Changes":
			return 6;
		case "M Unit Moves":
			return 7;
		case "M Lost Communication with Unit":
			return 8;
		case "M Regained Communication with Unit":
			return 9;
		case "M Power Interrupted":
			return 10;
		case "Display Error":
			return 11;
		case "LED Failure":
			return 12;
		case "Failed Photocell":
			return 13;
		case "Low Battery Voltage":
			return 14;
		case "Short Projected Runtime":
			return 15;
		case "Message Changes":
			return 16;
		case "Unit Moves":
			return 17;
		case "Lost Communication with Unit":
			return 18;
		case "NTCIP Status Changes":
			return 19;
		default:
			return 0;
		}
	}

	/**
	 * Inverse of getNotificationConditionKey; unknown codes, including 0 and 3, give an empty
	 * string.
	 */
	private String getNotificationConditionValue (int key) {

		switch(key) {
		case 1:
			return "M Display Error";
		case 2:
			return "M Failed Photocell";
		case 4:
			return "M Low Battery Voltage";
		case 5:
			return "M Short Projected Runtime";
		case 6:
			return "M Message Changes";
		case 7:
			return "M Unit Moves";
		case 8:
			return "M Lost Communication with Unit";
		case 9:
			return "M Regained Communication with Unit";
		case 10:
			return "M Power Interrupted";
		case 11:
			return "Display Error";
		case 12:
			return "LED Failure";
		case 13:
			return "Failed Photocell";
		case 14:
			return "Low Battery Voltage";
		case 15:
			return "Short Projected Runtime";
		case 16:
			return "Message Changes";
		case 17:
			return "Unit Moves";
		case 18:
			return "Lost Communication with Unit";
		case 19:
			return "NTCIP Status Changes";
		default:
			return "";
		}
	}

	/**
	 * Send failures are only logged, so handlers never see whether a reply reached the web server.
	 */
	private void sendMessage(CarrierControlPacket msg) {
		try {
			controlChannel.send(msg);
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}
}
