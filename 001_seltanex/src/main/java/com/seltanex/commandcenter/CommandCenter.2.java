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
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
    public static String[] SOLARNET_SERVERS = { "node1.example", "node2.example" };
    public static boolean SMARTZONE = false;
 
    final Vector<InputComponents> messageComponents;
    
    /* The directory used for graphics. */
    final String controlCenterGraphicsDirectory = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";
    
    public static int connectionTimeout = 120;
    
    private final CmsUnitsData unitsData;

    List<UnitData> openCmsUnits;
    
    public final LocalDisplayFontManager localFontManager;
    
    private static boolean noAutomaticLogin = false;
    private static boolean manualPassword = false;
    
    private static boolean use_login_flag_values = false;
    
   	public static LocalDisplayFontManager displayFontManager;

    private int localBoardWidth = 48;
    private int localBoardHeight = 27;
    private String localModuleType = "V3/V4/V5";
    private String localSizeString = "3x8";
    
    final LibrarianProtocol localLibraries;
    
    private final DirectConnectionManager connectionManager;
    
    public static Preferences preferences;

    public WaitLock unitsLoadedLock = new WaitLock();
    private WaitLock initialRequestLock = new WaitLock();
    public volatile ServerCredential serverCredential;
    public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
    public volatile static CarrierProtocol solarnetCarrierProtocol;
    public volatile static CarrierControlProtocol carrierControlProtocol;
    private static boolean rememberLoginCredentials;
    HashMap<String, PowerUnit> assets = new HashMap<>();

    private static String loginOrganizationOverride;
    private static String loginUsernameOverride;
    private static String loginPasswordOverride;

    protected static long checkingForUpdateStartTime; // start time of the running update check, or -1 when done
    private static final Object checkingForUpdateLock;
    
    private final HashMap<String,ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>();
    
    private final RateLimitPool connectionPool = new RateLimitPool( 16, 60000L, 16, 0L );

    private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;

    public static class ServerCredential
    {
        public String organization;
        public String username;
        public String password;
    }

    public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

    public volatile SolarNetControlProtocol solarnetControlProtocol;
    public MsgUserAccount solarnetAccount;
    private String currentServer;
    public static String currentSolarNetOrganizationID;
    public static String currentSolarNetOrganizationName;

    /** 
     * Configure the TrustManager to trust connections to servers 
     * who have the ssl certs in the keystore included in our jar file.
     */
    private static void setupTrustStore() 
    {
        Log.info("CC3000", "Setting up the trust store.");
        try { 
            // get the default trust manager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); 
            tmf.init((KeyStore)null); 

            X509TrustManager defaultTM = null;
            for (TrustManager tm: tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTM = (X509TrustManager)tm;
                    break;
                }
            }

            // get the supplemental trust manager
            InputStream myKeyStream = CommandCenter.class.getClassLoader().getResourceAsStream("solarnet_public_keys.jks");
            if( myKeyStream == null )
                myKeyStream = new FileInputStream("solarnet_public_keys.jks");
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
            for (TrustManager tm: tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    myTM = (X509TrustManager)tm;
                    break;
                }
            }

            final X509TrustManager finalDefaultTrustManager = defaultTM;
            final X509TrustManager finalMyTrustManager = myTM;

            // wrap it all up in a custom trust manager that uses both the default trust store and our own.
            X509TrustManager customTrustManager = new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() 
                {
                    return finalDefaultTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
                {
                    try
                    {
                        finalDefaultTrustManager.checkServerTrusted(chain, authType);
                    }
                    catch( CertificateException e )
                    {
                    	finalMyTrustManager.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
                {
                	finalDefaultTrustManager.checkClientTrusted(chain, authType);
                }
            };

            // Create an SSLContext that uses our custom trust manager.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {customTrustManager}, null);
            SSLContext.setDefault(sslContext);
        }
        catch (Exception | Error ex) {
            Log.error("CC3000", ex);
            System.exit(-1);
        }
    }

    public CommandCenter() throws IOException
    {
        connectionTimeout = preferences.getInt("Connection Timeout",  120);

        messageComponents = new Vector<>();
        
        openCmsUnits = new Vector<>();
        
        connectionManager = new DirectConnectionManager("localhost",0,null,false);

        Log.info("CC3000", "Checking for updates to Command Center.");

        synchronized (checkingForUpdateLock)
        {
            checkingForUpdateStartTime = System.currentTimeMillis();
        }

        new Thread()
            {
                @Override
                public void run()
                {
                    if( !new File("no_auto_upgrade").exists() )
                    {
                        checkForApplicationUpdates(false);
                        synchronized (checkingForUpdateLock)
                        {
                            checkingForUpdateStartTime = -1;
                            checkingForUpdateLock.notifyAll();
                        }
                    }
                    else
                    {
                        Log.info( "CC3000", "Skipping upgrade check because file no_auto_upgrade exists." );
                        synchronized (checkingForUpdateLock)
                        {
                            checkingForUpdateStartTime = -1;
                        }
                    }
                }
            }.start();
    	
        localFontManager = new LocalDisplayFontManager(null,"allFonts.txt");

        File fontDirFile = new File( "local_fonts" + File.separator + "fontList.txt" );
       	if( fontDirFile.exists() )
       	{
       		displayFontManager = new LocalDisplayFontManager( "local_fonts" );
       	}
       	else
       	{
       		displayFontManager = null;
       	}

    	
        Log.info("CC3000", "Reading Local Librarian board size.");
        try 
        {
            String[] lines = readLines("local_board.cfg");
            if (lines.length >= 4) {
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
        catch (IOException e) 
        {
        }
        
        if((new File("master.inf").exists() && (new File("0,000,000,000.0.data")).exists()) &&
        		!(new File("imported_library_into_command_center.txt")).exists()) 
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
       	// pull saved default creds from prefs
       	serverCredential.organization = preferences.get("SolarNet Organization", "");
       	serverCredential.username = preferences.get("SolarNet Username", "");

    	boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
    	Log.info("CC3000", "Remember SolarNet Login=%b", auto_connect);

        if ((auto_connect || use_login_flag_values) && !manualPassword && !noAutomaticLogin)
        {
        	serverCredential.password = preferences.get("SolarNet Password", "");
            if( !"".equals(serverCredential.password) )
            	Log.info("CC3000", "Going with stored password.");
            
            /* Override anything in the properties. */
            if( loginOrganizationOverride != null )
            	serverCredential.organization = loginOrganizationOverride;
            
            if( loginUsernameOverride != null )
            	serverCredential.username = loginUsernameOverride;
            
            if( loginPasswordOverride!= null )
            	serverCredential.password = loginPasswordOverride;
        }
    }

    private static final class ServerConnectionVariables
    {
        CarrierProtocol carrierProtocol;
        CarrierControlProtocol carrierControlProtocol;
        StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
        StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
        SolarNetControlProtocol solarnetControlProtocol;
        EmbededLibrarianProtocol solarnetLibrarianProtocol;
    }

    private void connectToSolarNet() throws IOException 
    {
        ConnectingToServerDialog dialog = new ConnectingToServerDialog();
        SwingUtilities.invokeLater( dialog::showStatus );

        boolean havent_connected_yet = true;
        
        String organization = serverCredential.organization;
        String username = serverCredential.username;
        String password = serverCredential.password;

        // place the servers into random slots
        Random random = new Random();
        String[] hosts = new String[SOLARNET_SERVERS.length];
        for( String server : SOLARNET_SERVERS )
        {
            int slot;
            do {
                slot = random.nextInt(hosts.length);
            } while( hosts[slot] != null );
            hosts[slot] = server;
        }

        { 
            solarnetCarrierProtocol = new CarrierProtocol(this);
            carrierControlProtocol = new CarrierControlProtocol(solarnetCarrierProtocol,false);
            carrierControlProtocol.addListener( new MyCarrierControlPacketHandler());
            
            statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

            mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
            
            solarnetControlProtocol = new SolarNetControlProtocol(mainSolarnetConnection, 4);
            solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
            mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);

            solarnetLibrarianProtocol  = new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
            mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

            boolean havent_rearranged_the_servers = true;
            int try_count = 0;
            boolean rememberLogin = false;
            
            retry:
            while( havent_connected_yet && connectionPool.consumeAttempt() )
            {
            	HashSet<String> connection_errors = new HashSet<>();

            	for( String host : hosts )
                {
                	try 
                	{ 
                        try_count++;

                		System.out.println("=================================================================\nConnection attempt:");

                		if("".equals(organization) || "".equals(username) || password == null || "".equals(password))
                		{
                        	WaitLock lock = new WaitLock();
                			String current_organization = organization;
                			String current_username = username;
                			SolarNetLoginDialog d = new SolarNetLoginDialog( false );
                			SwingUtilities.invokeLater( () -> {
                					d.createGui( null );
                					d.getLogin(current_organization, current_username);
                					if( d.canceled )
                					{
                						System.exit(0);
                					}
                					lock.finish();
                				} );
                			lock.waitUntilFinished();
                			organization = d.getOrganization();
                			username = d.getUsername();
                			password = d.getPassword();
                			rememberLogin = d.getRememberLogin();
                			// save the entered organization and username
                			if( rememberLoginCredentials && (!noAutomaticLogin || rememberLogin) )
                			{
                				preferences.put("SolarNet Organization", organization);
                				preferences.put("SolarNet Username", username);
                			}

                		}

                		if( havent_rearranged_the_servers )
                		{
                			havent_rearranged_the_servers = false;
                			String preferred_server = queryOrganizationServer(organization,hosts);
                			// rearrange hosts array.
                			if( !hosts[0].startsWith( preferred_server ) )
                			{
                				Log.info("CC3000", "rearranging servers. (preferred server = %s, current server pool = %s)",preferred_server,Arrays.toString(hosts));
                				for( int j = 0; j < hosts.length; j++ )
                				{
                					if( hosts[j].startsWith(preferred_server))
                					{
                						// swap the current first server with the preferred server.
                						String tmp = hosts[0];
                						hosts[0] = hosts[j];
                						hosts[j] = tmp;
                						break;
                					}
                				}
                				// allow one more attempt with the new server order.
                				Log.info("CC3000", "new server pool: %s",Arrays.toString(hosts));
                				connectionPool.addTries(1.0);
                				continue retry;
                			}
                		} 

                		System.out.println("username: " + username);

                		Log.info("CC3000", "attempting connection to " + host);

                        dialog.setLabel(String.format("Contacting Servers (attempt %d)",try_count));
                        dialog.setProgress(0);

                		DirectConnectionManager cm = new DirectConnectionManager(host, 5, null, false);
                		cm.connect(null);
                        ConnectionManagerConnection c = cm.getConnection(2006);
                        dialog.setProgress(1);
                        
                        MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(organization, username, password, "1.2.0-inhouse1", SMARTZONE, c.getInputStream(), c.getOutputStream());
                        if( !loginResponse.success )
                        {
                            noAutomaticLogin = true;
                            password = "";
                            rememberLogin = false;
                            alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);

                            continue retry;
                        }
                        
                        solarnetAccount = loginResponse.account;
                        if( "SolarTech".equals(organization) ) // If the org name is 'SolarTech' grant admin privileges.
                        	App.hasThePower = true;
                        
                        solarnetCarrierProtocol.connect(c, true);
                        solarnetCarrierProtocol.start();
                        solarnetCarrierProtocol.setControlChannel(carrierControlProtocol);
                        carrierControlProtocol.start();
                        
                        if( carrierControlProtocol.registerChannel(statelessUnitMultiplexer) )
                        {
                            Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
                        }
                        else
                        {
                            Log.error("CC3000", "Unable to register " );

                        }
                        
                        Log.info("CC3000","Registering the stateless unit mulitplexed secure protocol");

                        
                        statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);

                        statelessUnitMultiplexer.registerUnit(mainSolarnetConnection);

                        mainSolarnetConnection.connect();
                        
                        {
                            ServerConnectionVariables scv = new ServerConnectionVariables();
                            scv.carrierProtocol = solarnetCarrierProtocol;
                            scv.carrierControlProtocol = carrierControlProtocol;
                            scv.statelessUnitMultiplexer = statelessUnitMultiplexer;
                            scv.mainSolarnetConnection = mainSolarnetConnection;
                            scv.solarnetControlProtocol = solarnetControlProtocol;
                            scv.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
                            solarnetConnectionVariables.put(host, scv);
                        }

                        serverCredential.organization = organization;
                        serverCredential.username = username;
                        serverCredential.password = password;
                        
                        currentSolarNetOrganizationID = loginResponse.organizationID;
                        currentSolarNetOrganizationName = organization;
                        
                        Log.setRemoteLog(carrierControlProtocol);

                    	// save the current credentials
                    	if( rememberLoginCredentials && rememberLogin )
                    	{
                    		Log.info("CC3000", "Storing password for auto-login.");
                    		preferences.putBoolean("Remember SolarNet Login", true);
                    		preferences.put("SolarNet Password", password);
                    		preferences.flush();
                    	}
                    	else
                    	{
                    		Log.info("CC3000", "Not storing password for auto-login (rememberLoginCredentials==%b, rememberLogin==%b)",rememberLoginCredentials,rememberLogin);
                    	}
                    	havent_connected_yet = false;
                    	currentServer = host;
                    	
                    	initialRequestLock = new WaitLock();

                    	// start making initial requests.
                    	Log.info("CC3000", "Making initial request");
                    	makeInitialRequests();
                    	initialRequestLock.waitUntilFinished(15000);
                    	Log.info("CC3000", "Initial request received");

                    	SwingUtilities.invokeLater( this::createGUIComponentsIfNecessary );
                    	break;
                	}
                	catch (IOException ex)
                	{
                        connection_errors.add(ex.getClass().getCanonicalName());
                        Log.info("CC3000", "IO exception connecting to server, trying again (%s)",ex.getMessage());
                	}
                	catch (Exception ex)
                	{
                        connection_errors.add(ex.getClass().getCanonicalName());
                	    Log.error("CC3000", ex);
                	}
                }
            	if( havent_connected_yet )
            	{
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>");
                    sb.append(TR.get("Unable to connect to any servers in the server pool. The follow error types were encountered:"));
                    sb.append("<ul>");
                    for( String err : connection_errors )
                    {
                        sb.append("<li>");
                        sb.append(err);
                        sb.append("</li>");
                    }
                    sb.append("</ul></html>");
	                alert( sb.toString() );
	                Utilities.sleep(1000);
            	}
            }
            if( havent_connected_yet )
            {
            	Log.error("CC3000", "Unable to connect. Giving up");
                alert( "Unable to connect to SolarNet server pool. Please try again later, and if the problem persists, contact SolarTech customer support." );
                System.exit( 0 );
            }

            dialog.setProgress(2);

            unitsLoadedLock = new WaitLock();
            
            Log.info("CC3000", "Fetching unit info.");
            SwingUtilities.invokeLater( this::adaptToNewAccount );
            unitsLoadedLock.waitUntilFinished(15000);
            Log.info("CC3000", "All units are loaded.");
            
            long start_time = System.currentTimeMillis();
            int target_count = 0;
            for( PowerUnit entry : assets.values() )
            {
            	if( entry.isActive() )
            		target_count++;
            }
            target_count = target_count / 2;
            Log.info("CC3000", "Waiting for unit positions.");
            while( start_time + 1000 > System.currentTimeMillis() )
            {
            	int count = 0;
            	for( PowerUnit entry : assets.values() )
            	{
            		if( entry.isActive() && entry.position != null )
            			count++;
            	}
            	if( count > target_count )
            		break;
            }

            Log.info("CC3000", "Have all the unit positions.");
            dialog.setProgress(3);
        }
    }
}
