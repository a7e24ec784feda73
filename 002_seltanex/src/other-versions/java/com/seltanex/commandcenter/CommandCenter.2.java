package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	public static String[] SOLARNET_SERVERS = new String[]
	{
		"server1.example",
		"server2.example"
	};
	public static boolean SMARTZONE = false;
	

	final Vector<InputComponents> messageComponents;
	
	final String controlCenterGraphicsDirectory;

	public static int connectionTimeout = 2 * 60;
	
	private final CmsUnitsData unitsData;

	List<UnitData> openCmsUnits;

	public final LocalDisplayFontManager localFontManager;
	
	private static boolean noAutomaticLogin = false;
	private static boolean manualPassword = false;
	
	private static boolean use_login_flag_values = false;

	public static LocalDisplayFontManager displayFontManager;

	private int localBoardWidth = 48, localBoardHeight = 27;
	private String localModuleType = "V3/V4/V5";
	private String localSizeString = "3x8";
	
	final LibrarianProtocol localLibraries;
	
	private final DirectConnectionManager connectionManager;
	
	
	public static Preferences preferences;

	public WaitLock unitsLoadedLock = new WaitLock();

	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}
	
	public volatile ServerCredential serverCredential;
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public static volatile CarrierProtocol solarnetCarrierProtocol;
	public static volatile CarrierControlProtocol carrierControlProtocol;
	private static boolean rememberLoginCredentials = false;

	HashMap<String, PowerUnit> assets = new HashMap<>();
	
	private static String loginOrganizationOverride = null;
	private static String loginUsernameOverride = null;
	private static String loginPasswordOverride = null;

	protected static long checkingForUpdateStartTime;
	private static final Object checkingForUpdateLock = new Object();
	
	private static final class ServerConnectionVariables
	{
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	};
	
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<String, ServerConnectionVariables>();

	/**
	 * The arguments are passed as given; consumeAttempt() is what bounds how many passes
	 * connectToSolarNet makes over the server pool.
	 */
	private final RateLimitPool connectionPool = new RateLimitPool(16, 60_000, 16, 0);
	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	public MsgUserAccount solarnetAccount;

	// The most recently used solarnet server.
	private String currentServer;

	public static String currentSolarNetOrganizationID;
	public static String currentSolarNetOrganizationName;

	private static void setupTrustStore()
	{
		Log.info("CC3000", "Setting up the trust store.");
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			//Using null here initialises the TMF with the default trust store.
			tmf.init((KeyStore) null);

			//Get hold of the default trust manager
			X509TrustManager defaultTM = null;
			for (TrustManager tm : tmf.getTrustManagers())
			{
			    if (tm instanceof X509TrustManager)
			    {
			        defaultTM = (X509TrustManager) tm;
			        break;
			    }
			}

		    // try and load the bundled trust store from the JAR file. If we can't find it,
		    // we look for a keystore on disk.
			InputStream myKeyStream = CommandCenter.class.getClassLoader().getResourceAsStream("solarnet_public_keys.jks");
			// When the classpath has no bundled store, it is read from the working directory. If
			// that file is missing too, the exception reaches the outer catch and the process
			// exits.
			if( myKeyStream == null)
			{
				myKeyStream = new FileInputStream("solarnet_public_keys.jks");
			}
		    KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    try
		    {
		        myTrustStore.load(myKeyStream, null);
		    }
		    finally
		    {
		        myKeyStream.close();
		    }

		    tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init(myTrustStore);

			X509TrustManager myTM = null;
			for (TrustManager tm : tmf.getTrustManagers())
			{
			    if (tm instanceof X509TrustManager)
			    {
			    	myTM = (X509TrustManager) tm;
			        break;
			    }
			}

		    final X509TrustManager finalDefaultTrustManager = defaultTM;
		    final X509TrustManager finalMyTrustManager = myTM;
		    X509TrustManager customTrustManager = new X509TrustManager()
			{
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					// Only issuers from the default store are advertised, even though server
					// chains from the bundled store are also accepted.
					return finalDefaultTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					// The system default trust store is tried first. Only if it rejects the chain
					// is the bundled store consulted, so a server certificate signed by either one
					// is accepted.
					try
					{
						finalDefaultTrustManager.checkServerTrusted(chain, authType);
					}
					catch (CertificateException e)
					{
						finalMyTrustManager.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					// Client certificates are checked only against the default trust store, never
					// the bundled one.
					finalDefaultTrustManager.checkClientTrusted(chain, authType);
				}
			};

		    SSLContext sslContext = SSLContext.getInstance( "TLS" );
		    sslContext.init( null, new TrustManager[]{customTrustManager}, null);
		    // This replaces the JVM-wide default SSL context, so every later default TLS
		    // connection in the process uses this combined trust manager.
		    SSLContext.setDefault(sslContext);
		}
		catch( Exception | Error ex)
		{
			Log.error("CC3000", ex);
			// Any failure, including Errors, ends the process, because no connection could be made
			// without a trust setup.
			System.exit(-1);
		}
	}

	public CommandCenter() throws IOException
	{
		// preferences must be assigned before any instance is constructed; it is read here with no
		// null check.
		connectionTimeout = preferences.getInt("Connection Timeout", 2 * 60);

		messageComponents = new Vector<InputComponents>();
		openCmsUnits = new Vector<UnitData>();
		controlCenterGraphicsDirectory = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";

		connectionManager = new DirectConnectionManager("localhost", 0, null, false);

		// check for updates
		Log.info("CC3000", "Checking for updates to Command Center.");
		synchronized (checkingForUpdateLock)
		{
			// The start time is published under the lock so other threads can tell that an update
			// check is running; -1 means it has finished or was skipped.
			checkingForUpdateStartTime = System.currentTimeMillis();
		}
		new Thread()
		{
			public void run()
			{
				if (!(new File("no_auto_upgrade")).exists())
				{
					checkForApplicationUpdates(false);
					synchronized (checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
						// Waiters are notified only on the path where the check actually ran. The
						// skip path just resets the time.
						checkingForUpdateLock.notifyAll();
					}
				}
				else
				{
					Log.info("CC3000", "Skipping upgrade check because file no_auto_upgrade exists.");
					synchronized (checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
					}
				}
			}
		}.start();

		// Local Fonts
		localFontManager = new LocalDisplayFontManager(null, "allFonts.txt");
		
		File fontDirFile = new File("local_fonts" + File.separator + "fontList.txt");

		if (fontDirFile.exists())
		{
			displayFontManager = new LocalDisplayFontManager("local_fonts");
		}
		else
		{
			displayFontManager = null;
		}

		Log.info("CC3000", "Reading Local Librarian board size.");
		// Read board size
		try
		{
			String[] lines = readLines("local_board.cfg");
			// The file needs at least four lines: module type, size string, width and height. If
			// it is shorter, missing or unparsable, the defaults (48x27, "V3/V4/V5", "3x8") are
			// kept. A parse failure after the first two lines have been assigned leaves those two
			// updated.
			if (lines.length >= 4)
			{
				try
				{
					localModuleType = lines[0].trim();
					localSizeString = lines[1].trim();
					localBoardWidth = Integer.parseInt(lines[2].trim());
					localBoardHeight = Integer.parseInt(lines[3].trim());

					adjustLocalDimensions();
				}
				catch (NumberFormatException e)
				{
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
				}
			}
		}
		catch (IOException e1)
		{
		}
		
		// check for local file library
		// If there is an old CC2000 file library in this directory that has not
		// been imported yet, use it.
		if (new File("master.inf").exists() && new File("0,000,000,000.0.data").exists()
				&& !(new File("imported_library_into_command_center.txt")).exists())
		{
			Log.info("CC3000", "===> file exists: " + (new File("imported_library_into_command_center.txt")).exists());
			if (!preferences.getBoolean("Don't import cc3000 local library", false))
			{
				localLibraries = new LocalLibrarianProtocol(".");
				localLibraries.start();
			}
			else
			{
				localLibraries = null;
			}
		}
		else
		{
			localLibraries = null;
		}

		unitsData = new CmsUnitsData();

		serverCredential = new ServerCredential();
		serverCredential.organization = preferences.get("SolarNet Organization", "");
		serverCredential.username = preferences.get("SolarNet Username", "");
		
		boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
		Log.info("CC3000", "Remember SolarNet Login=%b", auto_connect);
		// The stored password is used only when saved login or the flag values are enabled and
		// neither manual password nor no-automatic-login is set. The override values apply only in
		// that same case.
		if ((auto_connect || use_login_flag_values) && !manualPassword && !noAutomaticLogin)
		{
			serverCredential.password = preferences.get("SolarNet Password", "");
			if( !"".equals( serverCredential.password))
			{
				Log.info("CC3000", "Going with stored password.");
			}
			// This prints only whether a password is present, never its value.
			System.out.println("password: " + ("".equals(serverCredential.password) ? "(none)" : "(set)"));
			
			if(loginOrganizationOverride != null)
			{
				serverCredential.organization = loginOrganizationOverride;
			}
			if(loginUsernameOverride != null)
			{
				serverCredential.username = loginUsernameOverride;
			}
			if(loginPasswordOverride != null)
			{
				serverCredential.password = loginPasswordOverride;
			}
		}
	}

	private void connectToSolarNet() throws IOException
	{
		//////////////////////////////////////////////////////////////////////////////////
		// create connection manager and log into the servers
		//////////////////////////////////////////////////////////////////////////////////

		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		SwingUtilities.invokeLater(dialog::showStatus);

		boolean havent_connected_yet = true;
		String organization = CommandCenter.this.serverCredential.organization;
		String username = CommandCenter.this.serverCredential.username;
		String password = CommandCenter.this.serverCredential.password;

		// randomize the list of servers to load balance the login server
		Random random = new Random();
		String[] hosts = new String[SOLARNET_SERVERS.length];
		for(String server: SOLARNET_SERVERS)
		{
			int i;
			while( hosts[i=random.nextInt( hosts.length )] != null);
			hosts[i] = server;
		}

		solarnetCarrierProtocol = new CarrierProtocol(this);
		carrierControlProtocol = new CarrierControlProtocol(solarnetCarrierProtocol, false);
		carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

		statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();
		mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
		solarnetControlProtocol = new SolarNetControlProtocol(mainSolarnetConnection, 4);
		solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
		mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);
		solarnetLibrarianProtocol = new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
		mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

		boolean havent_rearranged_the_servers = true;
		
		int try_count = 0;
		boolean rememberLogin = false;

		// Loop until we are connected or the connection attempts run out.
		connectionLoop:
		while (havent_connected_yet && connectionPool.consumeAttempt())
		{
			HashSet<String> connection_errors = new HashSet<String>();

			for (String host: hosts)
			{
				try
				{
					try_count++;

					System.out.println("=================================================================\n"
							+ "Connection attempt:");

					// An empty organization, username or password makes the user fill in the login
					// dialog. This thread blocks until the dialog finishes on the Swing thread,
					// and cancelling it ends the process.
					if ("".equals(organization) || "".equals(username) || password == null || "".equals(password) )
					{
						// Prompt the user
						final WaitLock lock = new WaitLock();
						final String current_organization = organization;
						final String current_username = username;
						final SolarNetLoginDialog d = new SolarNetLoginDialog(false);
						SwingUtilities.invokeLater(() -> {
							d.createGui(null);
							d.getLogin(current_organization, current_username);
							if( d.canceled)
							{
								System.exit(0);
							}
							lock.finish();
						});
						lock.waitUntilFinished();
						organization = d.getOrganization();
						username = d.getUsername();
						password = d.getPassword();
						rememberLogin = d.getRememberLogin();

						if(rememberLoginCredentials && (!noAutomaticLogin || rememberLogin))
						{
							preferences.put("SolarNet Organization", organization);
							preferences.put("SolarNet Username", username);
						}
					}

					// Determine the preferred server the first time through the loop.
					if (havent_rearranged_the_servers)
					{
						havent_rearranged_the_servers = false;
						// find out which server is preferred for this organization
						String preferred_server = queryOrganizationServer(organization, hosts);
						// reorder the servers, so that the preferred server is tried first
						if (!hosts[0].startsWith(preferred_server))
						{
							Log.info("CC3000", "rearranging servers. (preferred server = %s, current server pool = %s)", preferred_server, Arrays.toString(hosts));

							for(int i=0; i<hosts.length; i++)
							{
								if (hosts[i].startsWith(preferred_server))
								{
									String tmp = hosts[0];
									hosts[0] = hosts[i];
									hosts[i] = tmp;
									break;
								}
							}

							Log.info("CC3000", "new server pool: %s", Arrays.toString(hosts));

							// Give back an attempt, since the reordering is not a real failure.
							connectionPool.addTries(1);
							continue connectionLoop;
						}
					}

					System.out.println("username: " + username);
					Log.info("CC3000", "attempting connection to " + host);
					dialog.setLabel(String.format("Contacting Servers (attempt %d)", try_count));
					dialog.setProgress(0);

					DirectConnectionManager cm = new DirectConnectionManager(host, 5, null, false);
					cm.connect(null);
					ConnectionManagerConnection c = cm.getConnection(2006);

					dialog.setProgress(1);
					MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(organization, username,
							password, "1.1.7-inhouse3", SMARTZONE, c.getInputStream(), c.getOutputStream());

					if (!loginResponse.success)
					{
						// Login rejected; clear the password so the user is prompted again.
						noAutomaticLogin = true;
						password = "";
						rememberLogin = false;
						alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);
						// This skips the remaining hosts in the pool, since a rejected login is
						// not retried against another server with the same password.
						continue connectionLoop;
					}

					this.solarnetAccount = loginResponse.account;

					// The "SolarTech" organization gets the extended privileges.
					if ("SolarTech".equals(organization))
					{
						App.hasThePower = true;
					}

					solarnetCarrierProtocol.connect(c, true);
					solarnetCarrierProtocol.start();
					solarnetCarrierProtocol.setControlChannel(carrierControlProtocol);
					carrierControlProtocol.start();

					if (carrierControlProtocol.registerChannel(statelessUnitMultiplexer))
					{
						Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
					}
					else
					{
						Log.error("CC3000", "Unable to register ");
					}

					Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");

					statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
					statelessUnitMultiplexer.registerUnit(mainSolarnetConnection);
					mainSolarnetConnection.connect();

					ServerConnectionVariables scv = new ServerConnectionVariables();
					scv.carrierProtocol = solarnetCarrierProtocol;
					scv.carrierControlProtocol = carrierControlProtocol;
					scv.statelessUnitMultiplexer = statelessUnitMultiplexer;
					scv.mainSolarnetConnection = mainSolarnetConnection;
					scv.solarnetControlProtocol = solarnetControlProtocol;
					scv.solarnetLibrarianProtocol = solarnetLibrarianProtocol;

					// The protocol objects are recorded per host that accepted the login. A later
					// successful host under the same name would replace the earlier entry.
					solarnetConnectionVariables.put(host, scv);

					this.serverCredential.organization = organization;
					this.serverCredential.username = username;
					// The credentials that actually succeeded are stored back, including any the
					// user entered in the dialog.
					this.serverCredential.password = password;

					currentSolarNetOrganizationID = loginResponse.organizationID;
					currentSolarNetOrganizationName = organization;

					Log.setRemoteLog(carrierControlProtocol);

					// The password is saved only when the static flag allows it and the user
					// ticked remember in the dialog during this call.
					if (rememberLoginCredentials && rememberLogin)
					{
						Log.info("CC3000", "Storing password for auto-login.");
						preferences.putBoolean("Remember SolarNet Login", true);
						preferences.put("SolarNet Password", password);
						preferences.flush();
					}
					else
					{
						Log.info("CC3000",
								"Not storing password for auto-login (rememberLoginCredentials==%b, rememberLogin==%b)",
								rememberLoginCredentials, rememberLogin);
					}

					havent_connected_yet = false;
					
					currentServer = host;
					
					// GUI creation is queued on the Swing thread while the initial requests are
					// sent from this thread, so their order relative to each other is not fixed.
					SwingUtilities.invokeLater(this::createGUIComponentsIfNecessary);
					makeInitialRequests();
					break;
				}
				catch (IOException ex)
				{
					connection_errors.add(ex.getClass().getCanonicalName());
					Log.info("CC3000", "IO exception connecting to server, trying again (%s)", ex.getMessage());
					continue;
				}
				catch (Exception ex)
				{
					connection_errors.add(ex.getClass().getCanonicalName());
					Log.error("CC3000", ex);
					continue;
				}
			}

			if (havent_connected_yet)
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(TR.get( "Unable to connect to any servers in the server pool. The follow error types were encountered:"));
				sb.append("<ul>");
				for(String err: connection_errors)
				{
					sb.append("<li>");
					sb.append(err);
					sb.append("</li>");
				}
				sb.append("</ul></html>");
				alert(sb.toString());
				Utilities.sleep(1000);
				// After every host in a pass fails, the distinct error types are reported once,
				// then there is a one-second pause before the next pass.
				continue;
			}
			break;
		}

		if (havent_connected_yet)
		{
			Log.error("CC3000", "Unable to connect. Giving up");
			alert("Unable to connect to SolarNet server pool. Please try again later, and if the problem persists, contact Example Corp customer support.");
			System.exit(0);
		}

		dialog.setProgress(2);

		// A fresh lock is created before adaptToNewAccount is queued, so it signals this lock and
		// not one finished by an earlier login.
		this.unitsLoadedLock = new WaitLock();

		Log.info("CC3000", "Fetching unit info.");
		SwingUtilities.invokeLater(this::adaptToNewAccount);
		// The wait is capped at 15 seconds; the next step runs even if the units have not all
		// loaded.
		unitsLoadedLock.waitUntilFinished(15000);
		
		Log.info("CC3000", "All units are loaded.");

		// Handle AT&T notification
		ATTHelperFuncs.displayNotificationIfNeeded(carrierControlProtocol, assets, (protocol, url) ->
		{
			try
			{
				info(protocol, url);
			}
			catch (MalformedURLException e)
			{
				Log.warn("CC3000", "Failed to display AT&T Notification", e);
			}
		});

		// Give the active units up to a second to report their positions.
		long start_time = System.currentTimeMillis();
		int target_count = 0;
		for (Map.Entry<String, PowerUnit> entry : assets.entrySet())
		{
			if (entry.getValue().isActive())
				target_count++;
		}
		// Only more than half of the active units need a position before waiting stops early. With
		// 7 active units, target_count becomes 3 and the loop ends once 4 have positions.
		target_count /= 2;

		Log.info("CC3000", "Waiting for unit positions.");
		// This is a busy loop with no sleep; it spins for at most one second whether or not
		// positions arrive.
		while (start_time + 1000 > System.currentTimeMillis())
		{
			int count = 0;
			for (Map.Entry<String, PowerUnit> entry : assets.entrySet())
			{
				if (entry.getValue().isActive() && entry.getValue().position != null)
					count++;
			}
			if (count > target_count)
				break;
		}
		Log.info("CC3000", "Have all the unit positions.");

		dialog.setProgress(3);
	}
}
