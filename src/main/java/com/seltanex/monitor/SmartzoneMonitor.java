package com.seltanex.monitor;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecordsMonitoring;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.RateLimitPool;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * This class should be deployed on the cloud-computer.  It automatically logs into the SolarNet server,
 * retrieves all the Execution Records and monitors them in real time.  If any of the monitoring thresholds are met
 * a notification email will be sent to a list of email addresses (specified by the user).  All data pertaining to the
 * Execution Records is stored in the ExecutionRecordMonitorErrorTracker objects.
 */

public class SmartzoneMonitor {
	private static final String LOG_ID = "SMARTZONE_MONITOR_APP";

	private final String SOLARTECH_ORG 						= "SolarTech";
	private final String EMAILS_FILE 						= "src/com/seltanex/monitor/email_addresses_for_monitoring_notification.txt";
	private final String EXCLUDED_ORGS_FILE					= "src/com/seltanex/monitor/excluded_organizations.txt";
	private final int	CLIENT_CONNECTION_PORT 				= 2001;
	private final Object disconnectLock = new Object();

	final private RateLimitPool	connectionPool	= new RateLimitPool( 16, 60 * 1000, 16, 0 );

	public static final String VERSION = "1.1.18-inhouse1";

	public static final int ADD = 1;
	public static final int SUBTRACT = -1;
	public static final int RESET = 0;
	private static boolean		use_login_flag_values  = false;
	private static String		loginOrganizationOverride;
	private static String		loginUsernameOverride;
	private static String		loginPasswordOverride;
	public static String SOLARNET_SERVERS[] 		= { "solarnet1.sthosts.net", "solarnet2.sthosts.net"};
	public final String solarnetServer;

	private static final long TIMEOUT_NANOS = 5*60*1000000000L;

	private final MySolarnetControlPacketHandler packetHandler;

	// This is modified by multiple threads and must be atomic.  
	private AtomicLong lastMessageNanoTime = new AtomicLong();

	private DirectConnectionManager connectionManager;
	private SecureProtocol secureProtocol;
	private SolarNetControlProtocol solarnetControlProtocol;
	private ArrayList<MsgUserAccount> usersToAlert 									= new ArrayList<MsgUserAccount>();
	private static ArrayList<String> excludedOrganizations 							= new ArrayList<String>();
	public MsgUserAccount solarnetAccount; //keep track of our own account
	public HashMap<String, ExecutionRecordMonitorErrorTracker> exErrorTrackers;
	public static ServersDataMonitor serversDataMonitor;
	public volatile CommandCenter.ServerCredential serverCredential; //keep track of the server credentials
	private static SmartzoneMonitorStatisticsCollector 	statisticsCollector 		= new SmartzoneMonitorStatisticsCollector();
	private static SmartzoneMonitorDailyReport 			dailyReport 				= new SmartzoneMonitorDailyReport();

	/**
	 * The entry point for the Execution Record Monitor, when this class is ran it handles all exceptions
	 * and runs continuously until it has been stopped.
	 * 
	 * @param args The command line arguments to be taken into consideration when running the program
	 */
	public static void main(String[] args) {
		Log.info(LOG_ID, "Execution Record Monitor Starting");

		//Check for login credentials and server names.
		for (final String arg : args) {
			if (arg.startsWith("--login=")) {
				// The value after "--login=" is split on ':' into organization, username and
				// password; fewer than three parts throws ArrayIndexOutOfBoundsException, so a
				// password containing ':' is cut at the first colon.
				final String[] info = arg.substring(8).split(":");
				use_login_flag_values = true;
				loginOrganizationOverride = info[0];
				loginUsernameOverride = info[1];
				loginPasswordOverride = info[2];
			}
			if (arg.startsWith("--server=")) {
				// Replaces the whole server list, so "--server=a,b" runs two monitors; the list
				// must be set before the monitors are created below.
				SOLARNET_SERVERS = arg.substring(9).split(",");
			}
		}

		// The trust store must be installed before any monitor connects, because it replaces the
		// process-wide default SSL context that later connections pick up.
		setupTrustStore();

		// Create the monitors.
		Vector<SmartzoneMonitor> erms = new Vector<>();
		for (String server : SOLARNET_SERVERS) {
			erms.add(new SmartzoneMonitor(server));
		}

		serversDataMonitor = ServersDataMonitor.getInstance(SmartzoneMonitor.RESET);

		// Each pass connects any monitor that is not connected, then runs the reset checks even
		// when the connection attempt failed; an exception from one server is logged and the loop
		// moves on to the next.
		do {
			try {
				//Connect each monitor that isn't connected yet.
				for (SmartzoneMonitor erm : erms) {
					try {
						if (!erm.isConnected()) {
							erm.connectToSolarNet();
						}

						erm.checkConditionsNeedReset();

					} catch (IOException e) {
						// Report the exception, in case it's a problem that needs to be fixed.
						Log.error(LOG_ID, "IO exception connecting to server, trying again (%s)", e.getMessage());
					}
					catch (Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}

				dailyReport.poll(statisticsCollector);
			}
			finally {
				//Wait a full minute before trying again.
				try {
					// The sleep sits in finally so that even an unchecked error in a pass still
					// waits a minute before the loop spins again.
					Thread.sleep(60000);
				}
				catch (InterruptedException ex) {
					//Don't care.
				}
			}
		}
		while (true);
	}

	/**
	 * The constructor responsible for assigning the solarnetServer name and initializing the ExecutionRecordMonitorErrorTracker map.
	 */
	public SmartzoneMonitor(String solarnetServer) {
		this.solarnetServer = solarnetServer;
		// Starting the clock at construction means a fresh monitor is not treated as timed out,
		// but isConnected still returns false until secureProtocol exists.
		this.lastMessageNanoTime.set( System.nanoTime() );
		this.packetHandler = new MySolarnetControlPacketHandler();

		serverCredential = new CommandCenter.ServerCredential();

		exErrorTrackers = new HashMap<>();

		//Adjust login credentials if the users provided them explicitly.
		if (loginOrganizationOverride != null) {
			serverCredential.organization = loginOrganizationOverride;
		}
		if (loginUsernameOverride != null) {
			serverCredential.username = loginUsernameOverride;
		}
		if (loginPasswordOverride != null) {
			serverCredential.password = loginPasswordOverride;
		}

		//Load the organizations that are excluded from monitoring from the text file.
		populateExcludedOrganizations();
	}

	public boolean isConnected() {

		if (this.secureProtocol == null) {
			return false;
		}

		long now = System.nanoTime();
		// A monitor counts as connected only while a message arrived within TIMEOUT_NANOS (5
		// minutes); after that main reconnects it. The subtraction works even if nanoTime wraps.
		if (( now - this.lastMessageNanoTime.get() ) < TIMEOUT_NANOS) {
			return true;
		} else {
			return false;
		}
	}

	private void gotMessage() {
		this.lastMessageNanoTime.set( System.nanoTime() );
	}

	/**
	 * Used to set up the trust store for SSL certificates.  The default trust store is tried first, then the
	 * certificates from the solarnet_public_keys.jks file, so that our own certificate is recognized.
	 */
	static public void setupTrustStore() {
		Log.info(LOG_ID, "Setting up the trust store");
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init((KeyStore) null);

			X509TrustManager defaultTM = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					defaultTM = (X509TrustManager) tm;
					break;
				}
			}

			InputStream myKeyStream = SmartzoneMonitor.class.getClassLoader().getResourceAsStream("solarnet_public_keys.jks");
			if (myKeyStream == null) {
				// Looks on the classpath first and falls back to the working directory; a missing
				// file throws FileNotFoundException and the process exits below.
				myKeyStream = new FileInputStream("solarnet_public_keys.jks");
			}

			KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				myTrustStore.load(myKeyStream, null);
			}
			finally {
				myKeyStream.close();
			}

			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(myTrustStore);

			X509TrustManager myTM = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					myTM = (X509TrustManager) tm;
					break;
				}
			}

			final X509TrustManager finalDefaultTrustManager = defaultTM;
			final X509TrustManager finalMyTrustManager = myTM;

			X509TrustManager customTrustManager = new X509TrustManager() {
				@Override
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return finalDefaultTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// A server chain is accepted if either the default trust manager or the one
					// loaded from solarnet_public_keys.jks accepts it; only the second failure is
					// thrown.
					try {
						finalDefaultTrustManager.checkServerTrusted(chain, authType);
					}
					catch (CertificateException e) {
						finalMyTrustManager.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					finalDefaultTrustManager.checkClientTrusted(chain, authType);
				}

			};

			SSLContext sslContext = SSLContext.getInstance("TLS");

			sslContext.init(null, new TrustManager[] { customTrustManager }, null);
			SSLContext.setDefault(sslContext);
		}
		catch (Exception|Error ex) {
			Log.error(LOG_ID, ex);
			// Without the custom trust store no server can be trusted, so any failure ends the
			// process.
			System.exit(-1);
		}
	}

	/**
	 * Connects and logs in to the Solar Net server, retrying while the connection pool allows attempts.
	 * On a successful login this also makes the initial requests to Solar Net.
	 * 
	 * @throws IOException An input-output exception that will be thrown in case issues at the data stream level arise.
	 */
	public void connectToSolarNet() throws IOException {

		boolean havent_connected_yet = true;
		String organization = "SolarTech";
		String username = "";
		String password = "";

		new Random();

		if (use_login_flag_values) {
			organization = this.serverCredential.organization;
			username = this.serverCredential.username;
			password = this.serverCredential.password;
		}

		// Each attempt uses up one slot of the rate-limit pool; once the pool is exhausted this
		// returns without connecting and main tries again on its next pass.
		while (havent_connected_yet && connectionPool.consumeAttempt()) {
			try {
				Log.info(LOG_ID, "Attempting connection to " + solarnetServer);

				// The manager of an earlier attempt still holds its socket (a failed login never
				// hands it to the secure protocol), so it is disposed before it is replaced.
				if (connectionManager != null) {
					connectionManager.dispose();
				}
				connectionManager = new DirectConnectionManager(solarnetServer, 5, null, false);
				connectionManager.addDisconnectListener( disconnectLock );
				connectionManager.start();
				connectionManager.connect(null);
				// The clock is reset before login so that isConnected does not report a timeout
				// while the handshake is still running.
				this.lastMessageNanoTime.set( System.nanoTime() );

				setupSecureProtocols();

				ConnectionManagerConnection connection = connectionManager.getConnection(CLIENT_CONNECTION_PORT);
				MsgLoginResponse loginResponse = SolarNetLogin.connect(
						secureProtocol,
						connection,
						organization,
						username,
						password,
						VERSION );

				if (!loginResponse.success) {
					// Clearing the password means later attempts in this call log in with an empty
					// password unless the credentials came from --login, whose values are read
					// again only at the start of each call.
					password = "";	// only clear password on failed try.
					// Display error message if login was unsuccessful.

					alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);
				} else {
					// Otherwise, remember the account and the credentials that worked.
					solarnetAccount = loginResponse.account;
					// Credentials given by --login are kept as they were given; otherwise the ones
					// that worked are stored.
					if (!use_login_flag_values) {
						this.serverCredential.organization = organization;
						this.serverCredential.username = username;
						this.serverCredential.password = password;
					}
					havent_connected_yet = false;

					Log.info(LOG_ID, "Making initial request");
					// This is sent only after a successful login, since the server needs an
					// authenticated session before monitoring starts.
					makeInitialRequests();
				}
			}
			catch (IOException ex) {
				// Report the exception, in case it's a problem that needs to be fixed.
				Log.info(LOG_ID, "connectToSolarNet - IO exception connecting to server, trying again (%s)", ex.getMessage());
			}
			catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	/**
	 * This function is responsible for checking the reset conditions for all of the existing error trackers.
	 */
	public void checkConditionsNeedReset() {

		//Check through all of the Execution Record error trackers
		synchronized (exErrorTrackers) {

			for (String key : exErrorTrackers.keySet()) {

				ExecutionRecordMonitorErrorTracker erErrorTracker = exErrorTrackers.get(key);

				//Check the reset conditions against the last timestamp of this tracker.
				erErrorTracker.checkConditionsNeedReset(erErrorTracker.lastTimestamp);

			}
		}
	}

	private void setupSecureProtocols() {

		// Any earlier protocol is disposed first so that a reconnect does not leave a second
		// reader thread on the old connection.
		if (this.secureProtocol != null) {
			this.secureProtocol.dispose();
			this.secureProtocol = null;
		}

		if (this.secureProtocol == null) {
			this.secureProtocol = new SecureProtocol(connectionManager,false,true);
			SolarNetControlProtocol sncp = new SolarNetControlProtocol(this.secureProtocol, 4);
			this.secureProtocol.setSolarNetControlProtocol(sncp);
			this.solarnetControlProtocol = sncp;
			sncp.addListener(this.packetHandler);

			// Start up thread to read server messages.
			new Thread() {
				@Override
				public void run() {
					secureProtocol.run();
				}
			}.start();


		}
	}

	/*
	 * Sends MsgExecutionRecordsMonitoring into SolarNet which is the message that starts the monitoring session
	 * on the Cloud Computer's end.
	 */
	private void makeInitialRequests() {
		// Load the users that we want to send the email notifications to from the emails file.
		populateUserList();

		// Tell the server that the execution record monitor has started
		MsgExecutionRecordsMonitoring msgEx = new MsgExecutionRecordsMonitoring();
		this.sendControlMessage(msgEx);
	}

	/**
	 * This function is responsible for sending a solarnet control message through the secure protocol.  If there is an issue
	 * either with the input data, or at the level of the socket, this won't send the control message and will instead catch the exception
	 * and log an error.
	 * 
	 * @param message The message to be sent through the secure protocol, most commonly the MsgExecutionRecordsMonitoring message.
	 */
	public void sendControlMessage(SolarNetControlMessage message) {
		try {
			this.solarnetControlProtocol.sendMessage(message);
		} catch (IOException ex) {
			Log.error(LOG_ID, "There was an IOException error while trying to send the initial MsgExecutionRecordsMonitoring message.", ex);
		} catch (Exception e) {
			Log.error(LOG_ID, "There was an error while tryingt o send the initial MsgExecutionRecordsMonitoring message.", e);
		}
	}

	/**
	 * This function is responsible for popping up an error message dialog.
	 * 
	 * @param text The string to be displayed to the user.
	 */
	public void alert(String text) {
		JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * This function is responsible for displaying the information style popup to the user in the Execution Record Monitor.
	 * 
	 * @param text The string to be displayed to the user.
	 */
	public void info(String text) {
		SwingUtilities.invokeLater(new AlertPopup(TR.get("Alert"), text, JOptionPane.INFORMATION_MESSAGE));
	}

	/**
	 * This function is responsible for incrementing, decrementing, or resetting an error occurrences counter.  This is helpful
	 * for scenarios that involve standards errors, where we want to keep track of a specific error in case it occurs x number of times
	 * in a specified period.
	 * 
	 * @param erScenarioId This is the scenario ID of the Execution Record that we want to be updating the counter for.
	 * @param operation The operation that we want to perform on the counter.  Can be reset to zero(0), increment by one(1), or decrement by one(-1).
	 */
	public void updateExecutionRecordCounter(String erScenarioId, int operation) {

		// The caller must hold the exErrorTrackers lock. Every tracker of the scenario is changed,
		// whatever its source or error; operations other than ADD and SUBTRACT reset the counter
		// to 0.
		for (String key : exErrorTrackers.keySet()) {

			ExecutionRecordMonitorErrorTracker erErrorTracker = exErrorTrackers.get(key);

			if (erErrorTracker != null && erScenarioId.equals(erErrorTracker.scenarioID) ) {
				//Change the number of entries
				switch (operation) {
				case ADD:
					erErrorTracker.erCounter++;
					break;
				case SUBTRACT:
					erErrorTracker.erCounter--;
					break;
				default:
					erErrorTracker.erCounter = 0;
					break;
				}

			}
		}
	}
	/**
	 * This function is responsible for populating the user list to send emails to in case the error trackers need to be sending notifications/warnings about any errors.
	 * Each line of the emails file holds the username, full name and email address, separated by commas.
	 */
	public void populateUserList(){
		try {

			File emailsFile = new File(EMAILS_FILE);

			Scanner emailsReader = new Scanner(emailsFile);

			// Scanner never returns null here; a missing file throws FileNotFoundException and the
			// user lists are left as they were.
			if (emailsReader != null) {
				this.usersToAlert.clear();
				int userId = 0;
				while(emailsReader.hasNextLine()) {
					String data = emailsReader.nextLine().trim();

					String info[] = data.split(",");

					// Skip blank or incomplete lines.
					if (info.length < 3) {
						continue;
					}

					MsgUserAccount user = new MsgUserAccount();

					user.id = String.valueOf(userId);
					user.username = info[0].trim();
					user.fullName = info[1].trim();
					user.email = info[2].trim();
					user.enabled = true;
					user.deleted = false;
					user.canCreateOrganizations = true;
					user.isSuperUser = true;

					if (user != null) {
						this.usersToAlert.add(user);
					}

					userId++;
				}

				//populate users to all error trackers
				for (ExecutionRecordMonitorErrorTracker errorTrackers: exErrorTrackers.values()) {
					errorTrackers.populateUsers(usersToAlert);
				}

				if (serversDataMonitor != null) {
					serversDataMonitor.populateUsers(usersToAlert);
				}

				dailyReport.populateUsers(usersToAlert);
			}

			emailsReader.close();	
		} catch (FileNotFoundException fnfe) {

			Log.error(LOG_ID, fnfe);

		}
	}

	public static SmartzoneMonitorStatisticsCollector getStatisticsCollector(){
		return statisticsCollector;
	}

	/**
	 * This function is used to populate the organizations that should be excluded from further examination when looking through all of the organizations.
	 */
	public void populateExcludedOrganizations() {
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(EXCLUDED_ORGS_FILE);
			bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();

			while (line != null) {
				// The list is static and is appended to by every monitor's constructor, so with
				// two servers each name appears twice; this does not change contains().
				excludedOrganizations.add(line);
				line = bufferedReader.readLine();
			}
		} catch (FileNotFoundException e1) {
			Log.error(LOG_ID, e1);
		} catch (IOException e2) {
			Log.error(LOG_ID, e2);
		}
	}

	public static boolean isOrganizationExcluded(String organizationName) {
		// Any organization whose name ends in "SmartZone Demo" is excluded even when the file does
		// not list it; a null name throws NullPointerException.
		if (excludedOrganizations.contains(organizationName) || organizationName.endsWith("SmartZone Demo")) {
			return true;
		}
		return false;
	}

	/**
	 * This class is responsible for extracting the needed information from the packets sent by the SolarNet server
	 * and passing it on to the error trackers.  It also records when data last arrived from the server.
	 */
	private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {

		/**
		 * Logs response messages from the Solar Net Server.
		 * @param msg The response message to be logged.
		 */
		public void handlePacket(MsgResponse msg) {
			Log.info(LOG_ID, "Got response from server: " + msg.success + ", \"" + msg.reason + "\"");
		}

		//This method is triggered every time the program receives an Execution Record from the server.
		public void executionRecord(MsgExecutionRecord msg) {

			// Handle the case where the server has sent us an execution record.
			gotMessage();

			//Get important info out of the message instead of passing the message into the Execution Record Error Tracker.
			String erScenarioId = msg.executionRecord.scenarioID;
			String erScenarioName = msg.executionRecord.scenarioName;
			String organizationID = msg.executionRecord.organizationID;
			String organizationName = msg.executionRecord.organizationName;
			long erTimestamp = msg.executionRecord.timestamp;

			statisticsCollector.countExecutionRecord(msg);

			// Records which error keys were already counted in this record, so a repeated error
			// and source pair adds only one occurrence.
			Set<String> uniqueErKeys = new HashSet<>();

			synchronized (exErrorTrackers) {

				//Increment the counter of any corresponding standards scenarios by 1.
				updateExecutionRecordCounter(erScenarioId, ADD);

				// The scenario fields above are read before this null check, so a record that is
				// null has already thrown by this point.
				if (msg.executionRecord != null  && msg.executionRecord.errors != null) {
					String erKey;
					if (msg.executionRecord.errors.size() > 0) {

						for (ExecutionRecord.ExecutionError exr: msg.executionRecord.errors) {

							if (exr.error == null) {
								continue;
							}

							// Trackers are keyed by scenario, source and error, for example
							// "s1-src7-E5", so the same error from two sources is tracked
							// separately.
							erKey = erScenarioId + "-" + exr.sourceID + "-" + exr.error;

							// Add the error to the hashmap if it didn't exist already.
							if (!exErrorTrackers.containsKey(erKey)) {

								ExecutionRecordMonitorErrorTracker tempTracker = new ExecutionRecordMonitorErrorTracker(exr, erTimestamp, erScenarioId, erScenarioName, organizationID, organizationName);
								if (usersToAlert != null && usersToAlert.size() > 0) {
									tempTracker.populateUsers(usersToAlert);
								}

								exErrorTrackers.put(erKey, tempTracker);
							}

							ExecutionRecordMonitorErrorTracker erErrorTracker = exErrorTrackers.get(erKey);

							if (erErrorTracker != null) {

								// We need this to make sure that we only increase the number of occurrences within the erErrorTracker object once.
								// WE NEVER WANT TO INCREASE THE OCCURENCES TWICE FOR THE SAME ERROR-SOURCE COMBO.
								if (!uniqueErKeys.contains(erKey)) {
									erErrorTracker.checkWarningConditions(erTimestamp);
									uniqueErKeys.add(erKey);
								}
							}
						}
					}
				}

				// Check every tracker of this scenario whose last timestamp differs from this record's, including records that came in without errors.
				for (String key : exErrorTrackers.keySet()) {

					ExecutionRecordMonitorErrorTracker erErrorTracker = exErrorTrackers.get(key);

					if (erErrorTracker != null && erErrorTracker.scenarioID.equals(erScenarioId)) {
						// The reset check is skipped for trackers whose last timestamp already
						// equals this record's, which are usually the ones just updated by this
						// record.
						if (erErrorTracker.lastTimestamp != erTimestamp) {
							//Check to see if any ExecutionRecordMonitorErrorTrackers need to be reset.
							erErrorTracker.checkConditionsNeedReset(erTimestamp);
						}
					}
				}
			}
		}
	}

	/**
	 * This class helps us when we need to display an error or information popup to the screen.
	 */
	static class AlertPopup implements Runnable {
		/**
		 * This is to keep track of whether an AlertPopup is already being displayed or not.
		 * There can only be one AlertPopup visible on the screen at one moment.
		 */
		private static volatile boolean alertInProgress = false;

		/**
		 * The lock guarding alertInProgress.
		 */
		private static final Object ALERT_LOCK = new Object();

		/**
		 * The text to display in the title of the AlertPopup
		 */
		final String titleText;

		/**
		 * The actual text to display in the window.
		 */
		final String text;

		/**
		 * The JOptionPane message type of the AlertPopup.
		 */
		final int type;

		/**
		 * The constructor for a basic error AlertPopup, e.g. new AlertPopup("Hello World!");
		 * @param text The main text to be inserted into the pop-up window.
		 */
		public AlertPopup(String text)
		{
			this.titleText = TR.get("Error");
			this.text = wrapTextIfAppropriate(text);
			this.type = JOptionPane.ERROR_MESSAGE;
		}

		/**
		 * The constructor for a custom AlertPopup, e.g. new AlertPopup(*titleText*, *text*, *type*);
		 * @param titleText The text for the title bar of the pop-up window.
		 * @param text The main text to be inserted into the pop-up window.
		 * @param type The type of AlertPopup.
		 */
		public AlertPopup(String titleText, String text, int type)
		{
			this.titleText = titleText;
			this.text = wrapTextIfAppropriate(text);
			this.type = type;
		}

		private static final String wrapTextIfAppropriate(String t)
		{
			// Only the exact case spellings listed are recognized as HTML; text already starting
			// with <html> is returned unchanged.
			if (t.startsWith("<html>") || t.startsWith("<HTML>") || t.startsWith("<Html>")) {
				// No need to wrap this.
				return t;
			}
			else if (t.indexOf("<i>") != -1 || t.indexOf("<I>") != -1 || t.indexOf("<b>") != -1 || t.indexOf("<B>") != -1 || t.indexOf("<a href=") != -1 || t.indexOf("<A HREF=") != -1) {
				// This looks like HTML. Wrap it.
				return "<html>" + t + "</html>";
			}

			return t;
		}

		@Override
		public void run()
		{
			boolean ours = false;

			// A test-and-set under the lock makes sure only one popup shows at a time; a request
			// that arrives while another is showing is dropped, not queued.
			synchronized(ALERT_LOCK)
			{
				if (alertInProgress == false) {
					ours = true;
					alertInProgress = true;
				}
			}


			if (ours) {
				// Text longer than 60 characters, with several lines, or in HTML, goes in a
				// scrollable 800x200 text pane so the dialog stays a usable size.
				if (text.length() > 60 || text.indexOf('\n') != -1 || text.startsWith("<html>")) {
					// If it's a longer line of text, a multi-line message, or
					// if it's HTML, use the long-text viewer.
					JTextPane t = new JTextPane();

					if (text.startsWith("<html>")) {
						t.setContentType("text/html");
					}
					else {
						t.setContentType("text/plain");
					}

					t.setText(text);
					t.setEditable(false);

					Document doc = t.getDocument();

					if (doc instanceof HTMLDocument) {
						// For HTML documents, set up stylesheet rules for adding line spacing.
						((HTMLDocument)doc).getStyleSheet().addRule("body { font-size: 16pt; line-height: 150%; }");
					}

					t.addHyperlinkListener(e -> {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
							try {
								// Open link in default browser.
								Desktop.getDesktop().browse(e.getURL().toURI());
							}
							catch (IOException|URISyntaxException ex) {
								Log.error(LOG_ID, ex);
							}
						}
					});

					JScrollPane s = new JScrollPane(t);
					s.setPreferredSize(new Dimension(800, 200));

					JOptionPane.showMessageDialog(null, s, titleText, type);
				}
				else {
					JOptionPane.showMessageDialog(null, text, titleText, type);
				}
			}

			// The flag is always released after the dialog closes, so the next alert can be shown.
			synchronized(ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
	}


}
