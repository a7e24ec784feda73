/*
 * Serves one web server link: newConnection builds a carrier protocol with a control channel on
 * top of it, and attaches an inner handler whose callbacks answer the control packets that arrive.
 * Every callback queues its work on the shared I/O thread pool, fills result fields on the same
 * packet it received, and sends that packet back through sendMessage. The requests cover logins
 * and password help, batched unit lists, unit control (beacons, reconnects, messages, arrow
 * patterns), peer channels to units, and mobile notification settings. Two private tables convert
 * notification condition names to numeric keys and back. newConnection must set the carrier and
 * control channel fields before any reply can go out; the handlers also share a map of reset
 * tokens and a list of active unit query IDs.
 */
package com.seltanex.solarnet;

import org.mindrot.jbcrypt.BCrypt;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.mongodb.morphia.query.Query;

/**
 * One instance belongs to one web server connection; the handler below is an inner class, so each
 * reply goes out on this instance's own control channel.
 */
public class WebServerConnection {


    private static final String LOG_ID = "WebServerConnection";

    /**
     * Set by newConnection; connectToUnit registers peer channels on it, so no channel can be
     * registered before newConnection runs.
     */
    private CarrierProtocol carrier;
    /**
     * Every reply goes out through this channel via sendMessage, so it must be set before any
     * handler sends.
     */
    private CarrierControlProtocol controlChannel;

    /** Set up the carrier protocol for a new web server
	connection. */
    public void newConnection(final Connection c) {
	Log.info(LOG_ID, "newConnection Enter");
	try {
	    // The carrier is created first because the control channel is built on it.
	    carrier = new CarrierProtocol();

	    controlChannel = new CarrierControlProtocol(carrier, true);
	    // The listener is attached and the control channel started before the carrier connects and
	    // starts. Without that order, packets that arrive early would find no handler.
	    controlChannel.addListener(new MyCarrierControlHander());
	    controlChannel.start();

	    carrier.connect(c, false);
	    carrier.start();
	} catch(Exception|Error e) {
	    Log.error(LOG_ID, "newConnection exception occurred.", e);
	}
	Log.trace(LOG_ID, "newConnection Exit");
    }


    /**
     * Each override only queues a task on SolarNetServer.ioThreadPool and returns at once, so the
     * thread that delivers packets never waits for lookups, database work or unit I/O. Replies may
     * therefore leave in a different order from the requests.
     */
    private class MyCarrierControlHander extends CarrierControlPacketHandler
    {
	@Override
	public void setFlashingBeacons( MsgSetFlashingBeacons msg )
	{
	    Log.trace(LOG_ID, "setFlashingBeacons");
	    SolarNetServer.ioThreadPool.execute(()->{

		Log.trace(LOG_ID, "setFlashingBeacons Enter");
		try
		{
		    // Check to see if there is a unit ID with the message. If not return an error.
		    if(msg.unitID == null)
		    {
			// A request with no unit ID is answered straight away with this status, and the board
			// is never touched.
			msg.status = "Set failed: No unit ID.";
			sendMessage(msg);
			return;
		    }

		    // Get the unit board from which the user wants to set the beacons.
		    final MessageBoard mb = SolarNetServer.messageboards.get(msg.unitID);

		    // this callback will evaluate if the request to set the flashing beacons was successful or not and update the carrier message accordingly.
		    final Runnable r = new Runnable() {

			// Runs as the completion callback of mb.setFlashingBeacons, so the status is only
			// known, and the reply only sent, after the board has acted.
			public void run() {
			    Log.trace(LOG_ID, "setFlashingBeacons state is %s", msg.state);

			    // Success needs the board's reported beacon state to match the request. For
			    // example, state "on" with the board reporting on gives "success", while "on" with
			    // the board reporting off, or any state other than "on" or "off", gives "Set
			    // failed.".
			    if((msg.state.equals("on") && mb.getFlashingBeaconsOn(true))||
					(msg.state.equals("off")&& !mb.getFlashingBeaconsOn(true)))
					{
						msg.status = "success";
						Log.info(LOG_ID, "Successfully set flashing beacons "+
						msg.state + " for " +msg.unitID);
					}
				    else
					{
						msg.status = "Set failed.";
						Log.info(LOG_ID, "Setting the flashing beacons failed for " +msg.unitID);
					}
				    // The one reply for a valid request comes from inside the callback, not from
				    // the queued task.
				    sendMessage(msg);
			    }
		    };
		    // Call to MessageBoard.setFlashingBeacons is asynchronous, so will have to wait for the runnable
		    mb.setFlashingBeacons(msg.state, r);
		} catch (Exception | Error e) {
		    Log.error(LOG_ID, "reconnectRequested exception occurred for " +msg.unitID, e);
		}
		Log.trace(LOG_ID, "setFlashingBeacons Exit");
	    });
	}

	@Override
	public void reconnectRequested( MsgReconnectRequested msg )
	{
	    Log.trace(LOG_ID, "reconnectRequested");
		SolarNetServer.ioThreadPool.execute(()->
		{
		    Log.trace(LOG_ID, "reconnectRequested" + msg.unitID + "Enter");
		    try
		    {
				// Check to see if there is a unit ID with the message. If not return an error.
				if(msg.unitID == null)
				{
				    msg.status = "Reconnection request failed. Cannot request reconnection without a unit ID.";
				    sendMessage(msg);
				    return;
				}
				// Get the unit board which the user wants to reconnect.
				final MessageBoard mb = SolarNetServer.messageboards.get(msg.unitID);
				// An already connected board gets an immediate answer, and no reconnect is
				// attempted.
				if(mb.isConnected())
				{
				    msg.status="The unit is already connected.";
				    sendMessage(msg);
				    return;
				}

				// this callback will evaluate if the reconnection request was successful or not and update the carrier message accordingly.
				final Runnable r = new Runnable() {

					@Override
					public void run() {
					    // Connection state is checked again inside the callback, after the
					    // attempt, because only then does it show the outcome.
					    if(mb.isConnected())
					    {
							msg.status = "success";
							Log.info(LOG_ID, "Successfully reconnected to " +msg.unitID+" after user request.");
					    }
					    else
					    {
								msg.status = "Reconnection request failed";

								// Adds a reason to the base status based on mb.noConnectionReason.
								// For example, BAD_PASSWORD yields "Reconnection request failed,
								// the unit rejected the password provided.", while UNKNOWN and
								// NONE both yield "... , please try again.".
								switch(mb.noConnectionReason)
						  	  {
		  	  	  	  case UNKNOWN:
		  	  	  	  case NONE:
	                msg.status = msg.status + ", please try again.";
	                break;
					      case ATTEMPT_IN_PROGRESS:
			                msg.status = msg.status + ", a reconnection attempt is already in progress.";
			                break;
					      case BAD_PASSWORD:
	                msg.status = msg.status + ", the unit rejected the password provided.";
			                break;
	                case BAD_TCPMUX_RESPONSE:
	                case NO_ROUTE_TO_HOST:
	                case SOCKET_TIMED_OUT:
	                case CONNECTION_REFUSED:
	                case SOCKET_EXCEPTION:
	                case IO_EXCEPTION:
	                case GENERAL_SECURITY_EXCEPTION:
	                case EXCEPTION:
	                	// The low-level network and security reasons share one text, which
	                	// includes the reason's toString in parentheses.
	                	msg.status = msg.status + ", connection issue: (" + mb.noConnectionReason.toString() + ")";
	                	break;
							  case PROTOCOL_ERROR:
						    msg.status = msg.status + ", connection interrupted by an unrecoverable protocol error.";
					    	break;
							  case CONNECTION_EXCEPTION:
					          msg.status = msg.status + ", an exception occured while attempting to connect.";
					      	break;
							  case CONNECTION_IMMEDIATELY_DROPPED:
					          msg.status = msg.status + ", the unit immediately dropped the connection.";
					        break;
							  case CONNECTION_DROPPED:
					          msg.status = msg.status + ", the unit dropped the connection during communication.";
					      	break;
							  case CONNECTION_TIMED_OUT:
						      msg.status = msg.status + ", the connection timed out.";
							    break;
				 			case CONNECTION_POOL_EMPTY:
		              msg.status = msg.status + ", the connection rate has exceeded the allowance. Please try again later.";
							  break;
							  default:
		              // Any reason value not listed above falls here, so new reason values still
		              // produce a reply.
		              msg.status = msg.status + ", the error was unidentified. Please try again.";
					        break;
							  }
								Log.info(LOG_ID, "The reconnection request failed for" + msg.unitID+" (" + mb.noConnectionReason.toString()+ ")");
					    }
					    sendMessage(msg);
					}};
						// The reply is sent only from the callback, after the reconnect attempt
						// finishes.
						mb.immediateReconnectRequested(r);
                	} catch (Exception|Error e) {
                		Log.error(LOG_ID, "reconnectRequested exception occurred for "+msg.unitID, e);
                	}
                	Log.trace(LOG_ID, "reconnectRequested Exit");
                });
		}



        // on authenticate, verify the organization and username/password.
	@Override
	public void authenticate( final MsgAuthenticate msg )
	{
	    Log.trace(LOG_ID, "authenticate");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
		Log.trace(LOG_ID, "authenticate Enter");

		try {
		    Log.info(LOG_ID, "Received authentication request: " + msg);

		    // Looks the organization up by the name the client supplied; a null result stops the
		    // request with "No Such Organization".
		    Organization org = SolarNetServer.getOrganizationByName(msg.orgName);

		    if(org == null) {
			msg.success = false;
			msg.reason = "No Such Organization";
			sendMessage(msg);
			Log.info(LOG_ID, "    bad auth: no such organization as %s", msg.orgName);
			return;
		    }

                    Log.info(LOG_ID, "    for organization %s got %s", msg.orgName, org.name);

		    // The organization checks the username and password and returns null on failure, which
		    // is answered with a single generic reason covering both.
		    UserAccount acct = org.authenticate(msg.username, msg.password);

		    if(acct == null) {
			msg.success = false;
			msg.reason = "Bad Username or Password";
			sendMessage(msg);
			Log.info(LOG_ID, "    bad auth: bad username or password.");
			return;
		    }

		    msg.success = true;
		    // On success the client receives the account's id as a string and uses it as userID in
		    // later requests, such as unitQuery and setMessage.
		    msg.userID = acct.id.toString();
		    sendMessage(msg);
		    Log.info(LOG_ID, "    good auth.");
		} catch(Exception|Error e) {
		    Log.error(LOG_ID, "authenticate exception occurred for " +msg.username, e);
		}
		Log.trace(LOG_ID, "authenticate Exit");
	    });
	}

	 //Token object for handling the password reset key; kept for every portal connection, since the reset is finished in a later request
		static final Map<Token, String> passwordResetTokens = new ConcurrentHashMap<Token,String>();

	 /**
	  * Pairs a reset key with an expiry time in epoch milliseconds. An expiration of -1 marks a
	  * key that has already been used. The map value holds "username::::organizationID".
	  */
	 public class Token{
		 public String hash;
		 public long expiration;
		 public Token(String hash, long exp){
			 this.hash = hash;
			 this.expiration = exp;
		 }
	 }
	@Override
	 public void loginHelper(final MsgLoginHelper msg) {
	    Log.trace(LOG_ID, "loginHelper");
		SolarNetServer.ioThreadPool.execute(() -> {
		    Log.trace(LOG_ID, "loginHelper Enter");
	      try {
	    	// Only used for the log line. Later flags overwrite earlier ones, so a packet with
	    	// both forgotUsername and resetPassword logs "reset password", while the branch chain
	    	// below still handles forgotUsername first.
	    	String type = "";
	    	if(msg.forgotUsername)
	    		type = "forgot username";
	    	if(msg.forgotPassword)
	    		type = "forgot password";
	    	if(msg.resetPassword)
	    		type = "reset password";

	        Log.info(LOG_ID, "Received login help request: " + type);

	        //Retrieve Username Request
	        if(msg.forgotUsername){
	          // Finds every account registered with this email, across all organizations.
	          List<UserAccount> accounts = UserAccount.getAccountsByEmail(msg.currentEmail);

	          if(accounts != null){
	            // Each name is added with a leading comma. For example, accounts u1 and u2 give
	            // currentUsername ",u1,u2", with their organization names in the same order in
	            // org.
	            String orglist = "";
	            String userlist = "";
	            for( UserAccount ua : accounts) {
	              orglist = orglist + "," + SolarNetServer.getOrganizationById(ua.organizationID).name;
	              userlist = userlist + "," + ua.username;
	            }
	            msg.org = orglist;
	            msg.currentUsername = userlist;
	          } else {
	            // If the lookup returned null, empty strings are sent back.
	            msg.org = "";
	            msg.currentUsername = "";
	          }

	          Log.info(LOG_ID, "Retrieved username for " + msg.currentEmail);
	          //Reset Password
	        }else if(msg.forgotPassword){
	          List<UserAccount> accounts = null;
	          // An empty email skips the lookup, so accounts stays null and no email is sent by
	          // either branch below.
	          if(!msg.currentEmail.isEmpty()){
	            accounts = UserAccount.getAccountsByEmail(msg.currentEmail);
	          }
	          //build an email with a link that is valid for 1 day or 24 hrs with a key
	          if(accounts != null && accounts.size() > 0){
	            try{
	              // One sender builds a single email that lists a reset link for every matching
	              // account.
	              EmailSender es = new EmailSender(true);
	              StringBuilder email_links = new StringBuilder();
	              //build a list of links for each account found by email
	              for( UserAccount ua : accounts) {
	                //generate random key
	                RandomString random = new RandomString(20);
	                // A fresh 20-character key is made per account. It expires 1000*60*60*24 =
	                // 86,400,000 ms (24 hours) after now.
	                String token = random.nextString();
	                //store the token for the user and the org in the map for the reset password case
	                passwordResetTokens.put(new Token(token, (System.currentTimeMillis() + (1000 * 60 * 60 * 24))), ua.username + "::::" + ua.organizationID);
	                //add the link to the email
	                email_links.append("To reset the password for " + ua.username + " in " + SolarNetServer.getOrganizationById(ua.organizationID).name + ", go to: https://m.portal.example/passwordreset/" + token + "\n");
	              }
	              // The body tells the user the links are valid for 24 hours, which matches the
	              // expiry stored with each token.
	              String body = "You recently requested to reset your Command Center password. The following account(s) were found for this email address: \n" + email_links.toString() + "The password reset link(s) are only valid for the next 24 hours.\n\nIf you didn't request a password reset please ignore this email or contact customer support if you have questions.\nThanks,\nThe Brightfield Team";
	              es.send("Command Center Password Reset", body, msg.currentEmail, true);
	              // emailSent becomes true only once send returns without throwing.
	              msg.emailSent = true;
	            }catch(Exception e){
	              // A failure while building or sending leaves emailSent unchanged, and the reply
	              // is still sent below.
	              Log.error(LOG_ID, "Couldn't send a password reset email!", e);
	            }
	          }else if(!msg.currentEmail.isEmpty()){
	            // An address with no accounts still gets an email, so the client sees emailSent
	            // true in that case as well.
	            EmailSender es = new EmailSender(true);
	            es.send("Command Center Password Reset", "An account could not be found for this email address. Please contact customer support.",msg.currentEmail, true);
	            msg.emailSent = true;
	          }
	          // Logged on every forgot-password path, including the empty-email case where nothing
	          // was sent.
	          Log.info(LOG_ID, "Sent a password reset email for " + msg.currentEmail);
	        //New Password
	        }else if(msg.resetPassword){
	          // found separates a key that does not exist from one that exists but is expired or
	          // used.
	          boolean found = false;
	          // Scans every stored token and compares the hash text; the loop breaks at the first
	          // match.
	          for(Token t : passwordResetTokens.keySet()){
	            if(t.hash.equals(msg.token)){ //found match for the hash key
	              found = true;
	              // Valid only while the current time is before the expiry. A used token carries
	              // -1, so it always fails this test and is reported by the next branch.
	              if(System.currentTimeMillis() < t.expiration) //check if the token expired
	              {
	                // Splits the stored value on "::::"; part 0 is the username and part 1 is the
	                // organization ID.
	                String username = passwordResetTokens.get(t).split("::::")[0];
	                String org = passwordResetTokens.get(t).split("::::")[1];
	                UserAccount ua = UserAccount.getAccount(org, username);
	                if(ua != null)
	                {
	                  // Stores a bcrypt hash of the new password with a newly generated salt,
	                  // never the plain text.
	                  ua.password = BCrypt.hashpw(msg.newPassword, BCrypt.gensalt());
	                  ua.save();
	                  Organization o = SolarNetServer.getOrganizationById(org);
	                  if(o != null)
	                  {
	                    // After saving, the organization and the collaborator are told about the
	                    // changed account.
	                    o.userModified(ua.id);
	                    SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(o, ua);
	                  }
	                  // newPassword is reused as the status field of the reply; it now holds a
	                  // result word, not the password.
	                  msg.newPassword = "success";
	                  //remove old key from map
	                  passwordResetTokens.remove(t);
	                  // Marking the token used and putting it back with expiration -1 means a
	                  // second use of the link returns "token used" rather than "token not found".
	                  t.expiration = -1; //token is no longer valid
	                  //re-insert token
	                  passwordResetTokens.put(t,username);
	                  Log.info(LOG_ID, "Updated the password for " + username + " in " + org);
	                }else{ //Can't find the account
	                  msg.newPassword = "account not found";
	                }
	              }else if(t.expiration == -1){  //link has already been used to reset a password and may not be reused.
	                msg.newPassword = "token used";
	              }else { //link has expired
	                msg.newPassword = "token expired";
	              }
	              // The first matching token settles the result, whichever branch ran.
	              break;
	            }
	          }
	          if(!found) //token not found
	          {
	            msg.newPassword = "token not found";
	          }
	        }else
	          Log.info(LOG_ID, "Unknown login help request.");
	        // Every branch, including an unknown request type, sends the packet back with whatever
	        // fields it set.
	        sendMessage(msg);
	      } catch(Exception|Error e) {
	        Log.error(LOG_ID, "loginHelper exception occurred for " + msg.currentEmail + " / " + msg.currentUsername, e);
	      }
	          Log.trace(LOG_ID, "loginHelper Exit");
	      });
	    }

	//To generate a secure string
	  public final class RandomString {

	    /**
	     * Generate a random string.
	     */
	    public String nextString() {
	      // Fills the same buffer on each call with characters drawn from symbols by SecureRandom.
	      // new String copies the buffer, so later calls do not change strings already returned.
	      for (int idx = 0; idx < buf.length; ++idx)
	        buf[idx] = symbols.charAt(random.nextInt(symbols.length()));
	      return new String(buf);
	    }

	    /**
	     * A 58-character alphabet; with a length of 20 this gives 58^20 possible keys.
	     */
	    private static final String symbols = "ABCDEFGJKLMNPRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" ;

	    private final Random random = new SecureRandom();

	    private final char[] buf;

	    /**
	     * A length below 1 is rejected, so nextString never returns an empty key.
	     */
	    public RandomString(int length) {
	      if (length < 1)
	        throw new IllegalArgumentException("length < 1: " + length);
	      buf = new char[length];
	    }
	  }

	  //Multiple queries can come in for the same unit, in this case keep tracking their IDs in order to either complete or abort the request
	  public volatile ArrayList<String> activeUnitQueries = new ArrayList<String>();

	/**
	 * Every access to activeUnitQueries locks the list itself; volatile covers only the field
	 * reference, not the list's contents. unitQuery's count phase adds IDs, cancelUnitQuery
	 * removes them, and the batch loops poll this method to stop early.
	 */
	private boolean isUnitQueryActive(String requestID) {
		synchronized(activeUnitQueries)
		{
			return activeUnitQueries.contains(requestID);
		}
	}

	@Override
	public void cancelUnitQuery( final MsgCancelUnitQuery msg ) {
	    // No reply is sent for a cancel; it only removes the ID.
	    SolarNetServer.ioThreadPool.execute(() ->
	    {
		Log.info(LOG_ID, "Client finished with queryID: "+msg.queryID);
		try{
			synchronized(activeUnitQueries)
			{
				// remove(Object) drops only the first copy of the ID. If the same requestID was
				// registered twice, it stays active after a single cancel, and removing an absent
				// ID does nothing.
				activeUnitQueries.remove(msg.queryID);
			}
		} catch(Exception e){
			Log.error(LOG_ID, "Couldn't remove queryID " + msg.queryID);
		}
		Log.info(LOG_ID, "exited queryID: "+msg.queryID);
	    });
	    }

	@Override
	public void getString(final MsgGetString msg) {
	    Log.trace(LOG_ID, "getString");
	    SolarNetServer.ioThreadPool.execute(() ->
	{
	    Log.trace(LOG_ID, "getString Enter");
		try
		{
		    String value = "";
		    // Key 0 is the only lookup supported; every other key gets an empty responseValue.
		    switch(msg.key)
		    {
		    	case 0:
		    		try
		    		{
		    			// Looks the unit up by its SolarComm ID. A missing unit or organization
		    			// throws, the inner catch handles it, and value stays "".
		    			Asset asset = SolarNetServer.unitsBySolarCommID.get(msg.queryValue);
		    			value = asset.organization.name;
		    			Log.info(LOG_ID, "The organization name is " + value);
		    		}catch(Exception e)
		    		{
		    			//Fail silently if no organization is found
		    			Log.info(LOG_ID, "No organization found for: " + msg.queryValue);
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
		Log.trace(LOG_ID, "getString Exit");
	    });
	}

	// on unit list request, verify the user id and send back the list of all the units
	// for the given user.
	@Override
	public void unitQuery( final MsgUnitQuery msg,final String requestID, final int batchStart, final int batchEnd )
	{
	    Log.trace(LOG_ID, "unitQuery");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
		Log.trace(LOG_ID, "unitQuery Enter");

		try
		{
			/* Are we dealing with a user sending a request for all of their units? */
			/* First find out what units the user sought in the message. */

			if(msg.userID == null && msg.unitID == null) {
				// Only logged. With both IDs null, neither branch below runs and no reply is sent.
				Log.error(LOG_ID, "Request from webserver for a unit list with neither the user nor the unit ID");
			}

			/* Get the user's units and shove their info back into the message and send it back */
			if(msg.userID != null)
			{
				// An unknown user gets the packet back with no units filled in.
				UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
				if(acct == null) {
					Log.error(LOG_ID, "Request for non-existent user with ID %s", msg.userID);
					sendMessage(msg);
					return;
				}

				/* refresh the user's units and shove their info back into the message and send it back */
				final ArrayList<Asset> units = acct.getUnits(true);

				// if no batch start and end indexes are provided,
				// register the query and just report the number of units
				if (batchStart==0&&batchEnd==0)
				{
					// A start and end of 0 marks the counting request. It registers requestID so
					// later batch requests for that ID run until cancelled, and it returns only
					// numUnits.
					synchronized(activeUnitQueries)
					{
						activeUnitQueries.add(requestID);
					}
					msg.numUnits=units.size();
					sendMessage(msg);
					return;
				}
				else
				{
				    // In a batch request, a user with no units gets no reply, only a warning.
				    if (units.isEmpty())
				    {
					Log.warn(LOG_ID, "%s.%s has no units.", acct.organization.name, acct.username);
					return;
				    }

				    // subList covers the range batchStart up to, but not including, batchEnd. For
				    // example, 0 and 10 select the first ten units. An out-of-range pair throws,
				    // and the outer catch logs it.
				    final List<Asset> unitBatch = units.subList(batchStart, batchEnd);

					int error_count = 0;

					// First pass: asks each active, connected unit for fresh readings. Each
					// request has its own try, so one failure adds to error_count without skipping
					// the rest.
					for (Asset unit : unitBatch)
					{
						Log.trace(LOG_ID, "unitQuery REQUEST_LOOP %s", unit.getSolarCommID());
						// Checked before each unit, so a cancel stops the loop at the next unit
						// rather than in the middle of one.
						if(!isUnitQueryActive(requestID))
						{
							Log.info(LOG_ID,"Stopped making requests for "+requestID + " because it is no longer active.");
							break;
						}
					    if (unit.isActive() && unit.isConnected())
					    {
					    	long start = System.nanoTime();

					    	try
					    	{
								Log.trace(LOG_ID, "unit.requestBatteryVoltag");
								unit.requestBatteryVoltage();
							} catch (Exception | Error e) {
								error_count++;
								Log.error(LOG_ID, "Couldn't request the battery voltage for " +unit.getName(), e);
							}
					    	try
					    	{
								Log.trace(LOG_ID, "unit.requestProjectedRuntime");
					    	    unit.requestProjectedRuntime();
					    	} catch (Exception | Error e) {
					    		error_count++;
					    		Log.error(LOG_ID, "Couldn't request the projected runtime for " +unit.getName(), e);
					    	}
						    // Only message boards get the display-related requests below.
						    if(unit instanceof MessageBoard)
						    {
						    	MessageBoard mb = (MessageBoard)unit;
							    try
							    {
									Log.trace(LOG_ID, "unit.requestCurrentlyPlaying");
							    	mb.requestCurrentlyPlaying(0);
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID, "Couldn't request the currently playing message for " +unit.getName(), e);
								}
							    try
							    {
									Log.trace(LOG_ID, "unit.requestOverrideMessage");
								    mb.requestOverrideMessage(0);
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID, "Couldn't request the override message for " +unit.getName(), e);
								}
							    try
							    {
									Log.trace(LOG_ID, "unit.requestUptime");
								    mb.requestUptime();
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID, "Couldn't request the uptime for " +unit.getName(), e);
								}
							    try
							    {
									Log.trace(LOG_ID, "unit.requestRuntime");
								    mb.requestRuntime();
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID, "Couldn't request the runtime for " +unit.getName(), e);
								}
							    try
							    {
									Log.trace(LOG_ID, "unit.requestTemperature");
								    mb.requestTemperature();
								} catch (Exception | Error e) {
									error_count++;
									Log.error(LOG_ID, "Couldn't request the temperature for " +unit.getName(), e);
								}
						    }

					    	long finish = System.nanoTime();

					    	// 100,000,000 ns is 100 ms. A unit over that is logged in ms; for
					    	// example, 250,000,000 ns prints 250ms.
					    	if((finish - start) > 100000000L) {
				    			Log.info(LOG_ID, "Doing pre-requests for unit %s took %dms", unit.getLoggingID(), (finish - start) / 1000000L);
						    }
					    }
					}

					if(error_count != 0) {
					    Log.info(LOG_ID, "%s.%s had " + error_count + " request errors.", acct.organization.name, acct.username);
					}

					Log.trace(LOG_ID, "Iterate over the units getting that data");
					//now that everything is loaded into appropriate fields
					ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();

					// Second pass: builds a UnitInfo for each active unit. Unlike the first pass,
					// it does not require the unit to be connected.
					for(Asset unit : unitBatch)
					{
						//check to see if the request was cancelled
						if(!isUnitQueryActive(requestID))
						{
							Log.info(LOG_ID,"Stopped making requests for "+requestID + " because it is no longer active.");
							break;
						}
					   	long start = System.nanoTime();

					    if(unit.isActive()) {
							list.add(unit.toUnitInfo(false));
					    }

					    long finish = System.nanoTime();

					    if((finish - start) > 100000000L) {
						Log.info(LOG_ID, "Processing unit %s took %dms", unit.getLoggingID(),(finish - start) / 1000000L);
					    }
					}

					// If the query was cancelled partway, the units gathered so far are still
					// sent.
					msg.units = list;

					Log.trace(LOG_ID, "Send the message ");
					sendMessage(msg);
				}
			}

		    // This branch runs whenever unitID is set. If userID was also set and the batch path
		    // finished, a second reply with one unit follows the first.
		    if(msg.unitID != null) {
			Asset asset = null;
			// IDs starting with "MB" or "AB" are looked up in unitsBySolarCommID; all others are
			// looked up in units.
			if(!msg.unitID.startsWith("MB") && !msg.unitID.startsWith("AB"))
			     asset = SolarNetServer.units.get(msg.unitID);
			else
			     asset = SolarNetServer.unitsBySolarCommID.get(msg.unitID);

			if(asset != null) {
			    ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();

			    list.add(asset.toUnitInfo(true));

			    msg.units = list;
			    sendMessage(msg);
			} else {
			    Log.warn(LOG_ID, "Couldn't find an asset given unitID " + msg.unitID);
			    ArrayList<UnitInfo> list = new ArrayList<UnitInfo>();
				// An unknown unit is answered with a list holding a single null entry, not an
				// empty list.
				list.add(null);
				msg.units = list;
			    sendMessage(msg);
			}
		    }
		} catch(Exception|Error e) {
		    Log.error(LOG_ID, "unitQuery exception occurred for user " + msg.userID + ", unit " + msg.unitID + ": ", e);
		}
	    });
	}

	// on connect to unit, connect to the requested unit and start the peer protocol.
	@Override
	public void connectToUnit( final CarrierConnectToUnit msg )
	{
	    Log.trace(LOG_ID, "connectToUnit");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
		Log.trace(LOG_ID, "connectToUnit Enter");

		try
		{
		    Asset unit = null;

		    // A null unitID leaves unit null, so it gets the same no-such-unit reply as an unknown
		    // ID.
		    if(msg.unitID != null) {
					unit = SolarNetServer.units.get(msg.unitID);
		    }

		    if(unit == null) {
			CarrierNoSuchUnit r = new CarrierNoSuchUnit();
			sendMessage(r);
			Log.warn(LOG_ID, "connectToUnit: no such unit as \"" + msg.unitID + "\"");
			return;
		    }

		    // Builds a peer connection for the unit, but it only starts after its protocol gets a
		    // channel on this carrier.
		    RemoteConnection c = new PeerConnection(null, unit.organization, unit);
		    Log.info(LOG_ID, "Initialized peer connect for web server to unit " + unit.getName() + " on channel " + msg.channelID);

		    // registerChannel returns false when the channel ID is already taken, and the client
		    // is then sent CarrierChannelInUse with that channel.
		    if(carrier.registerChannel(c.getProtocol(), msg.channelID)) {
			Log.info(LOG_ID, "Connected web server to unit " + unit.getName() + " on channel " + msg.channelID);

			// The success reply goes out before c.start(), so the client learns about the
			// registration before the peer protocol begins.
			sendMessage(new CarrierRegistrationSucceeded(msg));

			c.start();
		    } else {
			CarrierChannelInUse r = new CarrierChannelInUse();
			r.channel = msg.channelID;
			sendMessage(r);
		    }
		} catch(Exception|Error e) {
		    Log.error(LOG_ID, "connectToUnit exception occurred for " +msg.unitID, e);
		}
		Log.trace(LOG_ID, "connectToUnit Exit");
	    });
	}

	@Override
	public void queryLibrary( final MsgQueryLibrary msg )
	{
	    Log.trace(LOG_ID, "queryLibrary");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
			Log.trace(LOG_ID, "queryLibrary Enter");
			try
			{
				Asset unit = null;

				// A missing unit ID gets an empty list back.
				if(msg.unitID == null) {
					msg.query = false;
					msg.list = new ArrayList<String>();
					sendMessage(msg);
					System.out.println("No unit ID!");
					return;
				}

				// The user is looked up in the unit's organization, so the library returned
				// belongs to that organization's user account.
				unit = SolarNetServer.units.get(msg.unitID);
				Organization org = unit.organization;
				UserAccount acct = org.findUserById(msg.userID);

				msg.list = new ArrayList<String>();

				// Copies the entries of the user's library message list into a new list on the
				// packet.
				for(String m : acct.library.getMessageList()) {
					msg.list.add(m);
				}

				msg.query = false;
				sendMessage(msg);
			} catch(Exception|Error e) {
			Log.error(LOG_ID, "queryLibrary exception occurred for " +msg.unitID, e);
			}
			Log.trace(LOG_ID, "queryLibrary Exit");
		});
	}

	@Override
	public void getMessage( final MsgGetMessage msg )
	{
	    Log.trace(LOG_ID, "getMessage");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
			Log.trace(LOG_ID, "getMessage Enter");

			try
			{
					MessageBoard unit = null;
					if(msg.unitID == null)
					{
						msg.query = false;
						msg.message = null;
						sendMessage(msg);
						System.out.println("No unit ID!");
						return;
					}

					unit = SolarNetServer.messageboards.get(msg.unitID);

					// unitLibrary chooses the source: true reads from the board itself, false
					// reads from the user's library.
					if (msg.unitLibrary)
					{
						try
						{
							// NTCIP boards first try the message playing now. Titles are compared
							// with newlines removed, so a title of "LANE\nCLOSED" matches a
							// messageID of "LANECLOSED".
							if(unit.isNtcipUnit()) {
								Sequence m = unit.getCurrentlyPlaying(0,false);

								if (m.getTitle().replaceAll("\n", "").equals(msg.messageID))
								{
									msg.message = m;
								}
								else
								{
									// Otherwise the message is fetched by ID. A null result leaves
									// msg.message as it arrived, and only a warning is logged.
									m = unit.getMessage( null,msg.messageID);
									if(m!=null)
									{
										msg.message = m;
									}
									else
									{
										Log.warn(LOG_ID,"%s Unable to fetch message \"%s\"",unit.getLoggingID(),msg.messageID);
									}
								}
							}
							else {
								// Other boards wrap the fetched message in a NestedSequence.
								msg.message = new NestedSequence(unit.getMessage(null, msg.messageID));
							}

							msg.query = false;
							sendMessage(msg);
						} catch(IOException ex) {
							Log.error(LOG_ID, ex);
							msg.query = false;
							msg.message = null;
							sendMessage(msg);
						}
					}
					else
					{
						Organization org = unit.organization;
						UserAccount acct = org.findUserById(msg.userID);

						SolarNetLibrary lib = acct.library;
						// Library lookups are also wrapped in a NestedSequence before the reply.
						msg.message = new NestedSequence(lib.findMessage(msg.messageID));
						msg.query = false;
						sendMessage(msg);
					}
			} catch(Exception|Error e) {
				Log.error(LOG_ID, "getMessage exception occurred for " +msg.unitID, e);
			}
			Log.trace(LOG_ID, "getMessage Exit");
		});
	}

	@Override
	public void setMessage( final MsgSetMessage msg )
	{
	    Log.trace(LOG_ID, "setMessage");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
			Log.trace(LOG_ID, "setMessage Enter");
			try
			{
					// A null message is rejected unless override is set, so a null message can
					// still be passed on as an override.
					if(msg.message == null && !msg.override) {
					msg.query = false;
					msg.message = null;
					sendMessage(msg);
					return;
					}

					Asset unit = null;

					if(msg.unitID == null) {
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
						// Saving to the library has its own try, so a failure there is logged and
						// the message is still set on the unit.
						if(msg.insertIntoUserLibrary && msg.message != null) {
							SolarNetLog.log(org, acct, unit, "message", "Inserting message \"%s\" into organization library.", msg.message.getTitle());
							acct.library.putMessage(new NestedSequence(msg.message));
						}
					} catch(Exception ex) {
						Log.error(LOG_ID, ex);
					}

					try {
						// override sets the override message; otherwise the default message is
						// set. Both cast the unit to MessageBoard.
						if(msg.override) {
							SolarNetLog.log(org, acct, unit, "message", "Set override message to %s", msg.message != null ? msg.message.getTitle() : "[none]");
							((MessageBoard) unit).setOverrideMessage(0,msg.message);
						} else {
							SolarNetLog.log(org, acct, unit, "message", "Set default message to %s", msg.message.getTitle());
							((MessageBoard) unit).setDefaultMessage(0,msg.message,false);
						}
						msg.query = false;
						sendMessage(msg);
						return;
					} catch(IOException ex) {
							// An IOException whose text starts with "Message not activated." is
							// sent back to the client as a Message with that text. Any other
							// IOException gets a null message.
							if(ex.getMessage().startsWith("Message not activated.")) {
								msg.query = false;
								msg.message = new Message(new StaticString(ex.getMessage()));
								sendMessage(msg);
								return;
							} else {
								Log.error(LOG_ID, ex);

								msg.query = false;
								msg.message = null;
								sendMessage(msg);
							}
					}
			} catch(Exception|Error e) {
				Log.error(LOG_ID, "setMessage exception occurred for " +msg.unitID, e);
			}
			Log.trace(LOG_ID, "setMessage Exit");
		});
	}

	@Override
	public void setPattern( final MsgSetPattern msg )
	{
	    Log.trace(LOG_ID, "setPattern");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
			Log.trace(LOG_ID, "setPattern Enter");

			try
			{
					Asset unit = null;

					if(msg.unitID == null) {
					msg.query = false;
					msg.pattern = 0;
					sendMessage(msg);
					Log.info(LOG_ID, "No unit ID!");
					return;
					}

					unit = SolarNetServer.units.get(msg.unitID);

					Organization org = unit.organization;
					UserAccount acct = org.findUserById(msg.userID);

					// The arrow board returns null on success or an error text, and that text is
					// passed back as the result.
					String result = ((ArrowBoard) unit).setPattern(msg.pattern);
					if(result == null) {
						// The pattern number is used directly as an index into PATTERN_NAMES for
						// the log entry.
						SolarNetLog.log(org, acct, unit, "message", "Set pattern to %s", ArrowBoardPatterns.PATTERN_NAMES[msg.pattern]);
						msg.result = "success";
					} else {
						msg.result = result;
					}

					msg.query = false;
					sendMessage(msg);
				} catch(Exception|Error e) {
					Log.error(LOG_ID, "setPattern exception occurred for " +msg.unitID, e);
				}
				Log.trace(LOG_ID, "setPattern Exit");
		    });
	}

	@Override
	public void getNotifications(MsgGetMobileNotifications msg) {
	    Log.trace(LOG_ID, "getNotifications");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
			Log.trace(LOG_ID, "getNotifications Enter");

			try {
				UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
				Organization acct_org = acct.organization;
				// The reply carries the user's notification keys joined by "::", as built by
				// getNotificationsForUser.
				msg.notifications = getNotificationsForUser(acct, acct_org, msg.clientMobileID);
				sendMessage(msg);
			} catch(Exception|Error e) {
				Log.error(LOG_ID, "setPattern exception occurred for " +msg.userID, e);
			}
			Log.trace(LOG_ID, "getNotifications Exit");
		    });

	}

	@Override
	public void setNotifications(final MsgSetMobileNotifications msg) {
		Log.trace(LOG_ID, "setNotifications");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
		Log.trace(LOG_ID, "setNotifications Enter");

		try {
			UserAccount acct = SolarNetServer.findUserAccount(msg.userID);
			try {
				ArrayList<Asset> units = acct.getUnits(true);
		        // addNotifications holds numeric keys separated by "::". For example, "4::14" adds
		        // "M Low Battery Voltage" and "Low Battery Voltage" to each active unit of the
		        // user.
		        if(!msg.addNotifications.isEmpty()){
		        	String [] addTypes = msg.addNotifications.split("::");
		        	for(int i=0;i<addTypes.length; i++ ) {
		        		int notification_type = Integer.parseInt(addTypes[i]);
					for(int j = 0; j<units.size(); j++){
					    if(units.get(j).assetInfo.active)
					    {
						NotificationCondition nd = NotificationCondition.getCondition(acct, getNotificationConditionValue(notification_type), null, null, null, false, msg.clientMobileID);
						// Adding locks the unit's notificationConditions collection.
						synchronized(units.get(j).notificationConditions)
						{
						    units.get(j).addNotification(nd);
						}
					    }
					}
		        	}
		        }
		        // Removal runs over all of the user's units, active or not, unlike adding.
		        if(!msg.delNotifications.isEmpty()){
					String [] delTypes = msg.delNotifications.split("::");
					for(int i=0;i<delTypes.length; i++ ) {
		        		int notification_type = Integer.parseInt(delTypes[i]);
		        		for(int j = 0; j < units.size(); j++){
							// Builds a condition from the same arguments as adding, then passes it
							// to removeNotification for each unit.
							NotificationCondition nd = NotificationCondition.getCondition(acct, getNotificationConditionValue(notification_type), null, null, null, false, msg.clientMobileID);
							synchronized(units.get(j).notificationConditions)
							{
							    units.get(j).removeNotification(nd);
							}
							}
					}
		        }
		        // Set only when every key parsed and every add and remove returned. A non-numeric
		        // key throws partway through, any earlier changes stay applied, and the exception
		        // text goes into result.
		        msg.result = "success";
			}catch(Exception e) {
				msg.result = "Failed to update notfication preferences: " +e.getMessage();
			}
			// A reply is sent whether the update succeeded or failed.
			sendMessage(msg);
		}catch(Exception|Error e) {
				Log.error(LOG_ID, "setNotifications exception occurred for " +msg.userID, e);
			}
		Log.trace(LOG_ID, "setNotifications Exit");
	    });
	}

	@Override
	public void validateKey(MsgValidateApiKey msg) {
		Log.trace(LOG_ID, "validateKey Enter");
	    SolarNetServer.ioThreadPool.execute( ()->
	    {
			Log.trace(LOG_ID, "validateKey Enter");

			try {
				// Checks the key against every organization and stops at the first that accepts
				// it.
				for(Organization org : SolarNetServer.organizations.values()) {
					boolean validApiKey = org.validateApiKey(msg.key);

					if(validApiKey) {
						msg.validKey = true;
						msg.orgName = org.name;
						// The user ID is taken from the account named after the organization with
						// its spaces removed plus "-apiUser". For example, "North Yard" looks up
						// "NorthYard-apiUser".
						msg.userId = org.findUserByUsername( org.name.replaceAll(" ", "") + "-apiUser" ).id.toString();
						Log.info(LOG_ID, "valid key. userId is " +msg.userId);
						break;
					}
				}
				// Sent even when no organization matched, with validKey left as it arrived.
				sendMessage(msg);
			} catch(Exception|Error e) {
				Log.error(LOG_ID, "validateKey exception occurred for " +msg.userId, e);
			}
			Log.trace(LOG_ID, "validateKey Exit");
		});

	}
    }

    /**
     * Returns the user's notification keys as text, each followed by "::". For example, keys 4 and
     * 14 give "4::14::", in whatever order the HashSet yields them, and no matches give "".
     */
    private String getNotificationsForUser(UserAccount acct, Organization org, String clientMobileID){
    	Log.trace(LOG_ID, "getNotificationsForUser Enter");
        HashSet<Integer> unique_notification_IDs = new HashSet<Integer>();

    	StringBuilder list = new StringBuilder();

        Query<NotificationCondition> user_notifications;
        // An empty or "0" client ID queries conditions stored with an empty clientMobileId; any
        // other value queries that exact ID.
        if(clientMobileID.isEmpty() || clientMobileID.equals("0"))
        	user_notifications =  SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("userAccountId", acct.id).filter("clientMobileId","");
        else
        	user_notifications =  SolarNetServer.getMorphiaDS().createQuery(NotificationCondition.class).filter("userAccountId", acct.id).filter("clientMobileId",clientMobileID);

        // Conditions with the same name on many units collapse to one key in the set. Names not in
        // the table map to 0 and are skipped.
        for(NotificationCondition n: user_notifications){
            int notificationID = getNotificationConditionKey(n.getNotification().condition);
            if(notificationID != 0){
                unique_notification_IDs.add(notificationID);
            }
        }
        for(int i: unique_notification_IDs){
            list.append(i);
            list.append("::");
        }
        Log.trace(LOG_ID, "getNotificationsForUser Exit");
		return list.toString();
	}

    /**
     * Must stay the exact inverse of getNotificationConditionValue so keys round-trip between
     * setNotifications and getNotifications. No name maps to key 3, and 0 means unknown.
     */
    private int getNotificationConditionKey(String condition) {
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
     * Unknown keys, including 3 and 0, return "". setNotifications passes that straight to
     * NotificationCondition.getCondition.
     */
    private String getNotificationConditionValue(int key) {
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
	 * Send failures are logged here and not rethrown, so a handler never learns that its reply was
	 * lost.
	 */
	private void sendMessage( CarrierControlPacket msg )
	{
	    try {
			controlChannel.send(msg);
	    } catch(Exception ex) {
			Log.error(LOG_ID, ex);
	    }
    }

}
