/*
 * Starts and runs the server process. main parses the flags, builds the TLS socket factories and
 * reads the canonical hostname, then hands off to initServer. initServer connects two MongoDB
 * databases through Morphia, loads the configuration, the organizations and the message board,
 * arrow board, camera and sensor units into static maps, starts the background loops, and opens
 * the TCP listeners. Those static maps are the shared in-memory state that listeners, the peer
 * collaborator and the periodic loops read and update. Each loop sleeps between passes and catches
 * its errors so its thread keeps running. The condition and keep-alive loops also skip work while
 * the server is dormant or leaving the pool.
 */
package com.seltanex.solarnet;

import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoDatabase;
import com.seltanex.formats.ScrollingText;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBExecutionRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.ScenarioNode;
import com.seltanex.its.ScenarioNodeRoot;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.smartzone.radarsensors.ModemCommunicator;
import com.seltanex.smartzone.radarsensors.SierraWirelessCommunicator;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.UnicodeKerningMap;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.InsertOptions;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

public class SolarNetServer
{
    public static final String    SOFTWARE_VERSION               = "SOLARNET-0.0.2";
    private static final String   LOG_ID                         = "SolarNet";
    
    /**
     * Marker file that holds "ready" while the server answers queries. initServer deletes it first
     * and writes it only after every listener is open. deleteOnExit removes it again when the JVM
     * ends normally.
     */
    private static final File   RUNNING_FILE = new File("/tmp/solarnet_running");
    
    /**
     * Two independent MongoDB clients, one for the main database and one for the sensor database,
     * each with its own Morphia mapper and datastore. The fields are volatile because the mongo
     * monitor threads replace them through makeDatabaseConnection and
     * makeSmartZoneDatabaseConnection while other threads read them through the getters.
     */
    private static volatile MongoClient mongo = null;
    private static volatile MongoClient smartzoneMongo = null;
    private static volatile MongoDatabase mongoDB = null;
    private static volatile MongoDatabase smartzoneMongoDB = null;
    private static volatile Morphia morphia = null;
    private static volatile Datastore morphiaDS = null;
    private static volatile Morphia smartzoneMorphia = null;
    private static volatile Datastore smartzoneMorphiaDS = null;
    
    public static SolarNetNotifier notifier;
    public static SolarNetMobileNotifier mobileNotifier;
    public static BlueTOADRequester blueTOADRequester;
    public static SmartZoneDemoRadarSimulator smartZoneDemoRadarSim;
    public static SmartZoneSensorRecordKeeper smartZoneSensorRecordKeeper;
    
    /**
     * Built once by setupTrustStore from the server keystore and the truststore. The socket
     * factories are handed to the DirectConnectionManager in initServer, so main has to call
     * setupTrustStore before initServer.
     */
    private static SSLContext solartechSSLContext;
    public static SSLSocketFactory solartechSSLSocketFactory;
    public static SSLServerSocketFactory solartechSSLServerSocketFactory;
    
    /**
     * Every loaded unit, keyed by unit ID. The loops below copy values() into a new ArrayList and
     * iterate the copy, so units added or removed during a pass don't affect that pass.
     */
    static ConcurrentHashMap<String, Asset> units = new ConcurrentHashMap<>();  // indexed by unit ID
    /**
     * A second index of the same assets, keyed by their comm ID. getAssetBySolarCommID falls back
     * to per-type database lookups when this map has no entry.
     */
    static ConcurrentHashMap<String, Asset> unitsBySolarCommID = new ConcurrentHashMap<>();

    static ConcurrentHashMap<String, MessageBoard>   messageboards = new ConcurrentHashMap<>();    
    public static ConcurrentHashMap<String, ArrowBoard> arrowboards = new ConcurrentHashMap<>();
    
    public static ConcurrentHashMap<String, SolarTrakUnit> solarTrakUnits = new ConcurrentHashMap<>();
    
    public static ConcurrentHashMap<String, SolarCommSensor> solarCommSensors = new ConcurrentHashMap<>();
    
    
    public static ConcurrentHashMap<String, Camera> cameras = new ConcurrentHashMap<>();

    /**
     * Plain HashMap keyed by the organization ObjectId as a string. Most reads and writes in this
     * class wrap it in synchronized(organizations).
     */
    public static HashMap<String, Organization> organizations = new HashMap<>();

    /**
     * The single configuration document, stored under the id "config". initServer loads it, or
     * creates it on a fresh database.
     */
    static SolarNetConfig config;
    
    /**
     * The same Organization objects, keyed by Organization.standardizeName of their name.
     * createOrganization and getOrganizationByName look organizations up here, and
     * organizationUpdated re-keys an entry when a rename changes the standardized form.
     */
    public static HashMap<String, Organization> organizationsByName = new HashMap<>();

    
    /**
     * Starts true, so condition evaluation and keep-alives do nothing until wakeUp clears it.
     * goDormant sets it back to true and drops peer connections.
     */
    public static volatile boolean dormant = true;
    
    public static SolarNetCollaborator solarnetCollaborator;
    
    /**
     * Cleared by --inactive. When it is false, initServer skips the font archive, every unit load,
     * the monitor and the unit-facing worker threads. It still connects both databases, loads
     * organizations, joins the pool and opens the listeners.
     */
    public static boolean activeServer = true;
    
    /**
     * Each pool is made by Executors.newFixedThreadPool. It holds exactly the stated number of
     * threads and an unbounded queue, so tasks submitted beyond that count wait in line rather
     * than being rejected.
     */
    public final static ExecutorService connectionThreadPool
        = Executors.newFixedThreadPool(1024, new ThreadpoolThreadFactory("ConnectionPool"));
    public final static ExecutorService ioThreadPool
        = Executors.newFixedThreadPool(512, new ThreadpoolThreadFactory("IOPool"));
    public final static ExecutorService organizationThreadPool
        = Executors.newFixedThreadPool(48, new ThreadpoolThreadFactory("OrganizationPool"));
    public final static ExecutorService notificationThreadPool
        = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("NotificationPool"));
    
    public final static ExecutorService debugLogThreadPool
        = Executors.newFixedThreadPool(8, new ThreadpoolThreadFactory("DebugLogPool"));
    
    public final static ExecutorService upgradeThreadPool
        = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("UpgradePool"));
    
    public final static ExecutorService keepAliveThreadPool
        = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("KeepAlivePool"));
    
    public final static ExecutorService collaboratorThreadPool
        = Executors.newFixedThreadPool(64, new ThreadpoolThreadFactory("CollaboratorPool"));
    
    public final static ExecutorService solarTrakMonitorThreadPool
        = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("STMonitorPool"));
    
    public final static ExecutorService smartzoneThreadPool
        = Executors.newFixedThreadPool(128, new ThreadpoolThreadFactory("SmartZonePool"));

    public final static ExecutorService webserverThreadPool
        = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("WebserverPool"));
    
    /**
     * Optional lists of database hosts, one per line, either a plain host or host::::port. Blank
     * lines are ignored.
     */
    private static final File   MONGO_SERVER_LIST_FILE = new File("mongo_servers.txt");
    private static final File   MONGO_SMARTZONE_SERVER_LIST_FILE = new File("mongo_smartzone_servers.txt");
    

    /**
     * Loaded only on an active server. On an inactive server it stays null.
     */
    public static FontArchive fontArchive;
        
    private static SolarTrakMonitor solartrakMonitor;
    
    public static SolarNetLibrary referenceLibrary;

    private static SolarNetUpgrader upgrader;

    public static ArrayList<ClientCarrierConnection> clientConnections = new ArrayList<>();

    /**
     * nanoTime of the last change from dormant to awake. It is first set at class load and only
     * moves forward in wakeUp.
     */
    public static long wakeUpTime = System.nanoTime();
    
    /**
     * Reset whenever the server wakes up from being dormant.
     */
    public static boolean queriedAssignments = false;


    /**
     * Owns every listening socket opened in initServer. stopAcceptingConnections closes it.
     */
    private static DirectConnectionManager connectionManager;
    /**
     * Appended to both database names. It is empty by default, "Dev" with --devel and "Test" with
     * --test.
     */
    private static String databaseSuffix;

    private static SmartZoneSensorCollector smartZoneSensorCollector;

    /**
     * Both are nanoTime stamps, used only to print elapsed times on the diagnostics port. The
     * second is set once the ready notification has been sent.
     */
    private static long serverStartTime;
    private static long serverAnswerQueriesStartTime;

    /**
     * Kept so handleDiagnosticConnection can read the thread count and free heap it records.
     */
    private static PeriodicMemoryMonitor periodicMemoryMonitor;

    /**
     * The latest probe timings in nanoseconds, written by the two mongo monitor threads. The main
     * query figure is printed on the diagnostics port. It also gates the nightly notifications
     * reaper, which skips a night when the figure is above one millisecond.
     */
    private static volatile long mongoQueryMonitorExecutionBenchmark = 0L;
    private static volatile long mongoSmartzoneQueryMonitorExecutionBenchmark = 0L;
    private static volatile long mongoWriteMonitorExecutionBenchmark = 0L;
    private static volatile long mongoSmartzoneWriteMonitorExecutionBenchmark = 0L;

    /**
     * Counts refreshed every five seconds by monitorUnitsConnected. They nest: connected units are
     * counted among active units, and active units among master units.
     */
    private static volatile int unitCountActive = 0;
    private static volatile int unitCountMaster = 0;
    private static volatile int unitCountConnected = 0;

    /**
     * NotificationCondition lists grouped by asset ID. The map exists only between
     * loadNotificationConditionCache and clearNotificationConditionCache inside initServer and is
     * null at every other time, so any reader must handle null.
     */
    public static volatile ConcurrentHashMap<String, ArrayList<NotificationCondition>> startupNotificationConditionCache = null;

    private static BillingManager billingManager;
    
    /**
     * Writes wait for acknowledgement from two replica set members and for the journal. Both
     * clients use this as their default, and each datastore has it set again after creation.
     */
    public final static WriteConcern SOLARNET_MAX_WRITE_CONCERN = WriteConcern.W2.withJournal(true);
    
    /**
     * If present, its first line overrides the hostname. main reads it before initServer runs.
     */
    private final static File   CANONICAL_HOSTNAME_FILE = new File("canonical_hostname.txt");
    
    /**
     * Runs the start-up sequence once on the main thread. dbSuffix selects the database names.
     * rootPW, when not null, creates the root organization and a superuser account with that
     * password. Exceptions and errors from anywhere in the sequence are caught and logged at the
     * bottom rather than ending the JVM. A failure part way through therefore leaves only the
     * steps before it running, and the closing log line is written either way.
     */
    private static void initServer(String dbSuffix, String rootPW)
    {
        serverStartTime = System.nanoTime();

        databaseSuffix = dbSuffix;

        Log.info(LOG_ID, "SolarNet initializing");
        
        try
        {
            // Clear the running marker until we're ready.
            if (RUNNING_FILE.exists()) RUNNING_FILE.delete();
        }
        catch (Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
        }
        
        try
        {
            // Both databases are connected before anything below reads config, identifiers,
            // organizations or units. Each connect method logs and swallows its own errors instead
            // of throwing.
            makeDatabaseConnection();
            makeSmartZoneDatabaseConnection();
            
            // Make sure the identifier datastructures are ready.
            UniqueUnitIDGenerator.ensureDatabaseIsReady();
            
            
            // On a fresh database the config document is created here. A config without a
            // reference library gets a new one, which is saved back immediately so later starts
            // reuse it.
            config = getMorphiaDS().get(SolarNetConfig.class, "config");
            if (config == null)
            {
                //need to create it
                config = SolarNetConfig.createConfig(getMorphiaDS());
            }
            
            if (config.referenceLibrary == null)
            {
                config.referenceLibrary = SolarNetLibrary.getNewLibrary("Reference");
                getMorphiaDS().save(config);
            }
            referenceLibrary = config.referenceLibrary;

            // Created before the organization and unit loads. createOrganization, the listeners
            // and several loops below call through solarnetCollaborator.
            solarnetCollaborator = new SolarNetCollaborator();

            if (activeServer)
            {
                // The font archive is stored under the id "mainArchive". It is created when absent
                // and then initialized.
                fontArchive = getMorphiaDS().get(FontArchive.class, "mainArchive");
                if (fontArchive == null)
                fontArchive = FontArchive.createFontArchive(getMorphiaDS());

                fontArchive.initialize();
            }    

            Log.info(LOG_ID, "Loading organizations.");
            // loadOrganizations is retried once a second for as long as it keeps throwing.
            // Start-up stays blocked here, so no units are loaded until the organizations are in
            // memory.
            boolean orgs_not_loaded = true;
            while (orgs_not_loaded)
            {
                try
                {
                    Organization.loadOrganizations();
                    orgs_not_loaded = false;
                }
                catch (Exception | java.lang.Error ex)
                {
                    // Keep retrying until the organizations load.
                    Log.error(LOG_ID, ex);
                    Utilities.sleep(1000);
                }
            }

            if (activeServer)
            {
                Log.info(LOG_ID, "Launching the SolarTrak monitor");
                // Only the copier is launched now. The monitor's own start comes much later, after
                // every unit type has loaded and the other threads are running.
                solartrakMonitor = new SolarTrakMonitor();
                solartrakMonitor.launchCopier();
            }

            // The cache is filled just before the unit types load and dropped right after them, so
            // startupNotificationConditionCache is non-null only during that window.
            loadNotificationConditionCache();

            Log.info(LOG_ID, "Loading message boards.");
            if (activeServer)
            {
                // The unit types load in a fixed order: message boards, arrow boards, cameras,
                // SolarTrakUnit, then SolarCommSensor. Each load runs only on an active server.
                MessageBoard.loadUnits();
            }
            
            Log.info(LOG_ID, "Loading arrow boards.");
            if (activeServer)
            {
                ArrowBoard.loadUnits();
            }
            
            Log.info(LOG_ID, "Loading cameras.");
            if (activeServer)
            {
                Camera.loadUnits();
            }
            
            Log.info(LOG_ID, "Loading in the SolarTrak units.");
            if (activeServer)
            {
                SolarTrakUnit.loadUnits();
            }

            Log.info(LOG_ID, "Loading in the SolarCommSensor units.");
            if (activeServer)
            {
                SolarCommSensor.loadUnits();
            }

            clearNotificationConditionCache();
                        
            // With --init, the root organization and a superuser named root are created.
            // createOrganization returns the existing organization when one with the same
            // standardized name is already known. Running --init again therefore adds the user to
            // that organization rather than creating a second one.
            if (rootPW != null)
            {
                Log.info(LOG_ID, "Creating the root account.");
                
                MsgCreateOrganization msg = new MsgCreateOrganization();
                
                msg.name = "SolarTech";
                msg.enabled = true;
                msg.comment = "";
                msg.enterprise = true;
                
                Organization org = createOrganization(msg);
                
                MsgCreateAccount na = new MsgCreateAccount();
                na.enabled = true;
                na.deleted = false;
                na.username = "root";
                na.password = rootPW;
                na.fullName = "Super User";
                na.email = "";
                na.canCreateMessages = true;
                na.canScheduleMessages = true;
                na.canConfigureUnit = true;
                na.canCreateAccounts = true;
                na.canCreateOrganizations = true;


                na.isSuperUser = true;
                na.notificationWindowMillis = 0;
            na.smartzoneUser = true;

                org.addUser(na);
            }
            
            // Every listener port is an offset from this base: clients 2001, carrier clients 2006,
            // peer servers 2011, organization lookup 2013, diagnostics 2014, webserver 2015.
            int base_port = 2001;

            
            // The manager uses the TLS factories built by setupTrustStore. If construction throws
            // IOException, the error is logged and connectionManager is left null.
            DirectConnectionManager cm;
            try {
                cm = new DirectConnectionManager("127.0.0.1", solartechSSLSocketFactory,
                        solartechSSLServerSocketFactory, false);
            } catch (IOException e) {
                Log.error(LOG_ID, e);
                cm = null;
            }
            connectionManager = cm;



            // The peer listener opens before joinSolarNet is called. It runs on non-daemon
            // threads, unlike the client and carrier listeners opened later.
            try
            {
// Handle incoming connections from our peer servers.
                connectionManager.listen((c) -> solarnetCollaborator.newConnection(c),
                        base_port + 10, /* daemon = */ false, null);
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }            

// Join the server pool.

            solarnetCollaborator.joinSolarNet();
            
            if (activeServer && !inDevelopment())
            {
// Start the smartzone collector only if we are not in development.
                smartZoneSensorCollector = new SmartZoneSensorCollector();
                smartZoneSensorCollector.start();
            }
            
            // Start the notification sender.
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting notifier thread.");
                    notifier = new SolarNetNotifier();
                    notifier.start();
            }
            
            // Start the mobile notification sender.
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting mobile notifier thread.");
                    mobileNotifier = new SolarNetMobileNotifier();
                    mobileNotifier.start();
            }
            
            // Start the condition evaluator.
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting the condition evaluator.");
                    // Each loop below runs on its own plain thread rather than in one of the
                    // pools. Only the pools it submits work to are shared.
                    new Thread(SolarNetServer::evaluateConditions, "evaluateConditions").start();
            }
            
            // Start the keep-alive checker
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting the keep-alive thread.");
                    new Thread(SolarNetServer::runKeepAlives, "runKeepAlives").start();
            }
            
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting the SmartZone thread.");
                    new Thread(SolarNetServer::runSmartZone, "SmartZone").start();
            }
            
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting BlueTOAD processing thread.");
                    blueTOADRequester = new BlueTOADRequester();
                    blueTOADRequester.start();
            }
            
            // Start the demo radar simulator
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting SmartZone Demo Radar simulator thread.");
                    smartZoneDemoRadarSim = new SmartZoneDemoRadarSimulator();
                    smartZoneDemoRadarSim.start();
            }
            
// Start the record keeping thread.
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting the SmartZone sensor record keeping thread");
                    smartZoneSensorRecordKeeper = new SmartZoneSensorRecordKeeper();
                    smartZoneSensorRecordKeeper.start();
            }
            
// Start the battery health checker
			if (activeServer)
			{
				// This thread starts unnamed. runBatteryHealthMonitor renames itself once its
				// initial ten-minute wait is over.
				new Thread(SolarNetServer::runBatteryHealthMonitor).start();
			}

            // Start the global notifications reaper.
            new Thread(SolarNetServer::globalNotificationsReaperLoop).start();


            // Start the memory monitor.
            new Thread(periodicMemoryMonitor = new PeriodicMemoryMonitor(), "Memory Manager").start();

            // Now that everything is initialized, start monitoring the solartrak units.
            if (activeServer)
            {
                    Log.info(LOG_ID, "Starting the SolarTrak Monitor.");
                    // The monitor's main thread starts only here, after every unit type is loaded
                    // and the notifier, condition, keep-alive and sensor threads are running.
                    solartrakMonitor.start();
            }
            
            Log.info(LOG_ID, "Initializing the message center.");
            // The message center is initialized on every server, active or not.
            SolarNetStatusMessageCenter.intialize();

            if (activeServer)
            {
                // Start the Billing Manager thread.
                    Log.info(LOG_ID, "Starting the Billing Manager.");
                billingManager = new BillingManager();
                billingManager.start();
            }

            // Start the old data reaper thread.
            Log.info(LOG_ID, "Loading the debug reaper.");
            // The reaper starts on every server, including inactive ones. Its first pass begins
            // immediately.
            new Thread(SolarNetServer::oldDataReaperLoop, "Old Data Reaper").start();
            
            // The analyzer logs the busiest stack locations and thread names every ten minutes.
            // The dumper zips all stack traces every hour.
            new Thread(new ThreadAnalyzer(), "Thread Analyzer").start();
            
            Log.info(LOG_ID, "Starting the thread debugger.");
            new Thread(new ThreadDebugDumper()).start();


            Log.info(LOG_ID, "Starting the mongo monitor.");
            // One monitor per database. Each can rebuild its client through the matching connect
            // method while the rest of the server keeps running.
            new Thread(SolarNetServer::monitorMongoConnection, "Mongo Monitor").start();
            
            
        Log.info(LOG_ID, "Starting the smartzone mongo monitor.");
        new Thread(SolarNetServer::monitorSmartzoneMongoConnection, "Smartzone Mongo Monitor").start();
            
            Log.info(LOG_ID, "Starting connections monitor");
            // Keeps the unit counters fresh for the diagnostics port, refreshing them every five
            // seconds.
            new Thread(SolarNetServer::monitorUnitsConnected, "Units Connected Monitor").start();

            Log.info(LOG_ID, "Starting the unit connectedness recording thread");
            // Records connectedness on five-minute boundaries, aligned to the wall clock.
            new Thread(SolarNetServer::unitConnectednessLoop, "Unit Connectedness Loop").start();


            
            // Client-facing listeners open only now, after units are loaded and the loops are
            // running. Client and carrier listeners use daemon threads. The organization lookup,
            // diagnostics and webserver listeners do not.
            try
            {
//start listening on the TCP ports

                connectionManager.listen((c) -> newClientConnection(connectionManager, c), base_port, /* daemon = */ true, null);
                connectionManager.listen((c) -> newClientCarrierConnection(connectionManager, c), base_port + 5, /* daemon = */ true, null);
                connectionManager.listen((c) -> handleOrganizationServerRequest(c), base_port + 12, /* daemon = */ false, null);
                connectionManager.listen((c) -> handleDiagnosticConnection(c), base_port + 13, /* daemon = */ false, null);
                connectionManager.listen((c) -> solarnetCollaborator.newWebserverConnection(c), base_port + 14, /* daemon = */ false, null);


                Log.info(LOG_ID, "Listening for incoming connections.");

                if (activeServer)
                {
                    upgrader = new SolarNetUpgrader();
                    upgrader.start();
                    Log.info(LOG_ID, "Started up the upgrader.");
                }

                // Mark that we're ready to handle queries.
                try
                {
                    // Reached only when every listen call has returned without throwing. If any of
                    // them throws, the catch below skips the marker, the systemd readiness notice
                    // and the ready timestamp.
                    FileUtils.writeFile(RUNNING_FILE, "ready");
                    RUNNING_FILE.deleteOnExit();
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, ex);
                }
                
                // And tell systemd we're ready.
                Runtime.getRuntime().exec("/bin/systemd-notify --ready");
                Log.info(LOG_ID, "Told systemd we're ready.");
                // If this line is never reached, serverAnswerQueriesStartTime keeps its initial
                // value of 0.
                serverAnswerQueriesStartTime = System.nanoTime();
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        catch (UnknownHostException ex)
        {
            Log.error(LOG_ID, ex);
        }
        catch (MongoException ex)
        {
            Log.error(LOG_ID, ex);
        }
        catch (Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID+"in the init!", ex);
        }
        // Logged on every path out of the method, including after a caught failure.
        Log.info(LOG_ID, "finished initializing, now running normally.");
    }



    /**
     * Reads every NotificationCondition from the primary in batches of 4096 and groups them by
     * assetID into a fresh map presized for 65536 entries. For example, conditions for assets A, A
     * and B give {A: [c1, c2], B: [c3]}. Conditions with a null assetID are left out. On an error
     * the partly filled map stays published and the error is logged.
     */
    @SuppressWarnings("unchecked")
    private static void loadNotificationConditionCache()
    {
        try
        {
            startupNotificationConditionCache = new ConcurrentHashMap<>(65536);
            
            Query<NotificationCondition> query = getMorphiaDS().find(NotificationCondition.class);
            FindOptions findopts = new FindOptions();
            findopts.readPreference(ReadPreference.primary());
            findopts.batchSize(4 * 1024);
            
            for (NotificationCondition c : query.fetch(findopts))
            {
                String id = c.assetID;
                if (id != null)
                {
                    if (!startupNotificationConditionCache.containsKey(id))
                    {
                        startupNotificationConditionCache.put(id, new ArrayList<>());
                    }
                    startupNotificationConditionCache.get(id).add(c);
                }
            }
        }
        catch (Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
	
    /**
     * Drops the only reference so the cached conditions can be garbage collected. From here on any
     * reader sees null.
     */
    private static void clearNotificationConditionCache()
    {
        startupNotificationConditionCache = null;
    }

    /**
     * Builds a new client and datastore for the main database, publishes them in the static
     * fields, then closes the previous client. It runs once at start and again from
     * monitorMongoConnection after a MongoException. Every exception and error inside is caught
     * and logged, so callers never see a failure from this method.
     */
    private static void makeDatabaseConnection() throws UnknownHostException
    {
        // The old client is kept so it is closed only after the new client and datastore have been
        // assigned. Threads still using the old client keep working until then.
        MongoClient old_mongo = mongo;
        
        try
        {
            Log.info(LOG_ID, "Making the connection to Mongo");

            // Raises the JDK logger for the MongoDB driver to WARNING, so only warnings and worse
            // from the driver reach the log.
            Logger mongoLogger = Logger.getLogger( "org.mongodb.driver" );
            mongoLogger.setLevel(Level.WARNING);

            // With --test, for example, the suffix "Test" is appended to the base name. The
            // credential below is checked against this same database.
            String db_name = "SolarNet"+databaseSuffix;
            
            ArrayList<ServerAddress> server_addresses = new ArrayList<>();
            
            // Each non-empty line becomes one address. "db1::::27018" gives host db1 and port
            // 27018. A plain line such as "db1" is parsed by ServerAddress itself, which accepts
            // host[:port] and otherwise uses the default port. If a line throws while parsing,
            // reading stops there and the addresses already collected are kept.
            if (MONGO_SERVER_LIST_FILE.exists())
            {
                Log.info(LOG_ID, "Getting server list from %s", MONGO_SERVER_LIST_FILE);
                
                try
                {
                    for (String line : FileUtils.slurpAsLines(MONGO_SERVER_LIST_FILE))
                    {
                        if (!line.isEmpty())
                        {
                            Log.info(LOG_ID, "Adding server %s", line);
                            if (line.contains("::::"))
                            {
                                String[] parts = line.split("::::");
                                server_addresses.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
                            }
                            else
                            {
                                server_addresses.add(new ServerAddress(line));
                            }
                        }
                    }
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, ex);
                }
                // A list file that yields no addresses falls back to localhost on the default
                // port, the same as a missing file.
                if (server_addresses.isEmpty())
                {
                    Log.error(LOG_ID, "The list file was empty! Going with localhost as a backup.");
                    server_addresses.add(new ServerAddress("localhost"));
                }
            }
            else
            {
                Log.info(LOG_ID, "No server list file found, going with localhost.");
                server_addresses.add(new ServerAddress("localhost"));
            }
            
            // A connect attempt may take 180 s and server selection 300 s. A maxWaitTime of -1
            // lets a thread wait without limit for a pooled connection. With 64 connections per
            // host and a multiplier of 2048, up to 64 × 2048 = 131072 threads may be waiting
            // before the driver refuses more.
            MongoClientOptions.Builder builder = MongoClientOptions.builder();
            builder.connectTimeout(180000);
            builder.serverSelectionTimeout(300000);
            builder.maxWaitTime(-1);
            builder.connectionsPerHost(64);
            builder.threadsAllowedToBlockForConnectionMultiplier(2048);
            builder.writeConcern(SOLARNET_MAX_WRITE_CONCERN);
            builder.readPreference(ReadPreference.primary());
            MongoClientOptions options = builder.build();


            // The password file is trimmed, so a trailing newline in it does not become part of
            // the password.
            final MongoCredential credential =
                MongoCredential.createCredential("solarnet", db_name,
                        FileUtils.slurp("solarnet_mongo_password.txt").trim().toCharArray());

            mongo = new MongoClient(server_addresses, credential, options);

            // getDatabase is retried every five seconds with no limit. A persistent failure here
            // holds the calling thread, which at start-up is initServer.
            while (true)
            {
                try
                {
                    mongoDB = mongo.getDatabase(db_name);
                    break;
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, "error connection to mongo: ", ex);
                    Utilities.sleep(5000);
                }
            }
            
            // Every class persisted in the main database is mapped before createDatastore, so the
            // ensureCaps and ensureIndexes calls below see their annotations. A new entity stored
            // in this database needs a map call here.
            morphia = new Morphia();
            
            try
            {
                morphia.map(MessageBoardInfo.class);
                morphia.map(SolarNetLibrary.class);
                morphia.map(Organization.class);
                morphia.map(UserAccount.class);
                morphia.map(SolarNetConfig.class);
                morphia.map(ScrollingText.class);
                morphia.map(StaticString.class);
                morphia.map(GrayscalePictureElement.class);
                morphia.map(PictureElement.class);
                morphia.map(LogEntry.class);
                morphia.map(SolarNetCollaborator.ServerState.class);
                morphia.map(FontArchive.class);
                morphia.map(DisplayFont.class);
                morphia.map(UnicodeKerningMap.class);
                morphia.map(DisplayFontCharacter.class);
                morphia.map(SolarNetDebugLog.class);
                morphia.map(GpsPosition.class);
                morphia.map(InterchangeMessage.class);
                morphia.map(UpdateInfo.class);
                morphia.map(UniqueUnitIDGenerator.class);
                morphia.map(NtcipBoardDefaultInfo.class);
                morphia.map(TermsAndConditions.class);
                morphia.map(UnitPosition.class);
                morphia.map(ReleaseNotes.class);
                morphia.map(SensorLogData.class);
                morphia.map(HistoricalBatteryVoltage.class);
                morphia.map(UnitPositionDatum.class);
                morphia.map(AntennaData.class);
                morphia.map(SolarNetDebugLogLine.class);
                morphia.map(ConnectionTrackingData.class);
                morphia.map(AssetData.class);
                morphia.map(InstantaneousBatteryVoltage.class);
                morphia.map(UnitMessageDisplayRecord.class);
                morphia.map(UnitMessageCacheRecord.class);
                morphia.map(UnitLibrarianInformation.class);
                morphia.map(UnitLibraryMessageList.class);
                morphia.map(UnitStatusRecord.class);
                
                morphia.map(AssetTransientData.class);
                morphia.map(ServerLongTermStorage.Data.class);
                
                morphia.map(ScenarioMessageDBContainer.class);
                morphia.map(SolarNetCollaborator.LeaderRecord.class);
                
                morphia.map(RecoveryRebootEvent.class);
                morphia.map(TransientDopplerRadarReading.class);
                morphia.map(TransientSidefireRadarReading.class);
                morphia.map(TransientTravelTimeReading.class);
                morphia.map(LoginRecord.class);
                
                morphia.map(NotificationCondition.class);
                morphia.map(BadBatteryRecord.class);
                morphia.map(LostConnectionRecord.class);
                
                morphia.map(SolarTrakUnitInfo.class);
                morphia.map(ClientDetailRecord.class);

                morphia.map(SmartZoneCustomerPlan.class);

                morphia.map(UnitConnectednessRecord.class);

                // ensureCaps creates any capped collections declared by the mapped entities. It
                // shares the try with the mapping, so a mapping failure skips datastore creation.
                morphiaDS = morphia.createDatastore(mongo, db_name);
                morphiaDS.ensureCaps();
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }
            try
            {
                Log.info(LOG_ID, "Ensuring the Solarnet Mongo indexes.");
                // Passing true asks Morphia to build the indexes in the background. A failure is
                // logged without the exception and start-up continues.
                morphiaDS.ensureIndexes(true);
                Log.info(LOG_ID, "Finished ensuring the Solarnet Mongo indexes.");
            }
            catch (Exception | java.lang.Error e)
            {
                Log.error(LOG_ID, "There was a problem ensuring the Solarnet Mongo Indexes");
            }
            
            // Set on the datastore as well as on the client options, so Morphia saves through this
            // datastore also wait for two journaled acknowledgements.
            morphiaDS.setDefaultWriteConcern(SOLARNET_MAX_WRITE_CONCERN);
            
            try
            {
                // Closing comes last, after mongo, mongoDB, morphia and morphiaDS all point at the
                // new objects.
                if(old_mongo != null)
                {
                    Log.info(LOG_ID, "Disposing of old mongo connection.");
                    
                    old_mongo.close();
                }
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        catch (Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    /**
     * Does the same steps as makeDatabaseConnection for the sensor database, with its own list
     * file, user, password file, mapped classes and static fields. It differs in two ways. A list
     * file that yields no address falls back to localhost port 27027, while a missing file falls
     * back to localhost on the default port. Datastore creation also has its own try, so a mapping
     * error does not skip it.
     */
    private static void makeSmartZoneDatabaseConnection() throws UnknownHostException
    {
        MongoClient old_mongo = smartzoneMongo;
        
        try
        {
            Log.info(LOG_ID, "Making the connection to Smartzone Mongo");

            Logger mongoLogger = Logger.getLogger( "org.mongodb.driver" );
            mongoLogger.setLevel(Level.WARNING);

            String db_name = "SmartZone"+databaseSuffix;
            
            ArrayList<ServerAddress> server_addresses = new ArrayList<>();
            
            if (MONGO_SMARTZONE_SERVER_LIST_FILE.exists())
            {
                Log.info(LOG_ID, "Getting server list from %s", MONGO_SMARTZONE_SERVER_LIST_FILE);
                
                try
                {
                    for (String line : FileUtils.slurpAsLines(MONGO_SMARTZONE_SERVER_LIST_FILE))
                    {
                        if (!line.isEmpty())
                        {
                            Log.info(LOG_ID, "Adding server %s", line);
                            if (line.contains("::::"))
                            {
                                String[] parts = line.split("::::");
                                server_addresses.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
                            }
                            else
                            {
                                server_addresses.add(new ServerAddress(line));
                            }
                        }
                    }
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, ex);
                }
                if (server_addresses.isEmpty())
                {
                    Log.error(LOG_ID, "The list file was empty! Going with localhost:27027 as a backup.");
                    server_addresses.add(new ServerAddress("localhost", 27027));
                }
            }
            else
            {
                Log.info(LOG_ID, "No smartzone server list file found, going with localhost.");
                server_addresses.add(new ServerAddress("localhost"));
            }
            
            MongoClientOptions.Builder builder = MongoClientOptions.builder();
            builder.connectTimeout(180000);
            builder.serverSelectionTimeout(300000);
            builder.maxWaitTime(-1);
            builder.connectionsPerHost(64);
            builder.threadsAllowedToBlockForConnectionMultiplier(2048);
            builder.writeConcern(SOLARNET_MAX_WRITE_CONCERN);
            builder.readPreference(ReadPreference.primary());
            MongoClientOptions options = builder.build();


            final MongoCredential credential =
                MongoCredential.createCredential("smartzone", db_name,
                        FileUtils.slurp("smartzone_mongo_password.txt").trim().toCharArray());

            smartzoneMongo = new MongoClient(server_addresses, credential, options);
            
            while (true)
            {
                try
                {
                    smartzoneMongoDB = smartzoneMongo.getDatabase(db_name);
                    break;
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, "error connection to smartzone mongo: ", ex);
                    Utilities.sleep(5000);
                }
            }
            
            // Some classes, such as the scenario container, the transient readings, client details
            // and customer plans, are mapped in both databases. Each Morphia instance keeps its
            // own mapping, and the datastore used decides where a document goes.
            smartzoneMorphia = new Morphia();
            
            try
            {
                smartzoneMorphia.map(DBDopplerRadarRecord.class);
                smartzoneMorphia.map(DBExecutionRecord.class);
                smartzoneMorphia.map(DBSidefireRadarRecord.class);
                smartzoneMorphia.map(DBTravelTimeRecord.class);
                smartzoneMorphia.map(JobsiteMessageDBContainer.class);
                smartzoneMorphia.map(ScenarioMessageDBContainer.class);
                smartzoneMorphia.map(TransientDopplerRadarReading.class);
                smartzoneMorphia.map(TransientSidefireRadarReading.class);
                smartzoneMorphia.map(TransientTravelTimeReading.class);
                smartzoneMorphia.map(SmartZoneDemoRadarUnit.class);
                smartzoneMorphia.map(SmartzoneSensor.class);
                smartzoneMorphia.map(ClientDetailRecord.class);
                smartzoneMorphia.map(SmartZoneCustomerPlan.class);
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }
            try
            {
                smartzoneMorphiaDS = smartzoneMorphia.createDatastore(smartzoneMongo, db_name);
                smartzoneMorphiaDS.ensureCaps();
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }
            try
            {
                Log.info(LOG_ID, "Ensuring Smartzone Mongo indexes.");
                smartzoneMorphiaDS.ensureIndexes(true);
                Log.info(LOG_ID, "Smartzone Mong indexes have been ensured.");
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, "There was an error when ensuring the Smartzone Mongo indexes: ", ex);
            }
            
            // Uses the same two-member journaled write concern as the main database.
            smartzoneMorphiaDS.setDefaultWriteConcern(SOLARNET_MAX_WRITE_CONCERN);
            
            try
            {
                if(old_mongo != null)
                {
                    Log.info(LOG_ID, "Disposing of old smartzone mongo connection.");
                    
                    old_mongo.close();
                }
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        catch (Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    /**
     * Runs twelve reapers in order, sleeping ten seconds after each one, then sleeps eight hours.
     * One cycle is therefore about two minutes of spacing plus eight hours. A reaper that throws
     * is logged and the next one still runs. The first cycle starts as soon as the thread does.
     */
    public static void oldDataReaperLoop()
    {
        ArrayList<Runnable> reapers = new ArrayList<>();
        reapers.add(SolarNetDebugLog::reapOldLogs);
        reapers.add(SolarNetDebugLogLine::reapOldLogLines);
        reapers.add(AntennaData::reapOldData);
        reapers.add(InstantaneousBatteryVoltage::reapOldData);
        reapers.add(UnitPositionDatum::reapOldPositions);
        reapers.add(TransientDopplerRadarReading::reapOldData);
        reapers.add(TransientSidefireRadarReading::reapOldData);
        reapers.add(TransientTravelTimeReading::reapOldData);
        reapers.add(UnitConnectednessRecord::reapOldData);
        
        reapers.add(DBDopplerRadarRecord::reapOldData);
        reapers.add(DBSidefireRadarRecord::reapOldData);
        reapers.add(DBTravelTimeRecord::reapOldData);
        while (true)
        {
            try
            {
                for (Runnable reaper : reapers)
                {
                    try
                    {
                        reaper.run();
                    }
                    catch (Exception | java.lang.Error ex)
                    {
                        Log.error(LOG_ID, ex);
                    }

                    Utilities.sleep(10 * 1000);
                }
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }

            Utilities.sleep(8 * 60 * 60 * 1000L);
        }
    }
    
    /**
     * Answers a one-line lookup. The client sends an organization name and receives one line: the
     * hostname of the server that should handle it, or "[error]". A known organization with an
     * assigned server gets that server. An unknown name, or an organization with no assignment,
     * gets a random pool server. The name goes through getOrganizationByName, which may fetch and
     * register an organization from the database. The connection is closed in every case.
     */
    protected static void handleOrganizationServerRequest(ConnectionManagerConnection c)
    {
        Log.info(LOG_ID, "Got an organization server connection from %s", c.getRemoteAddress());
        
        try
        {
            // The client has thirty seconds to send its line. A timeout is logged as a warning
            // rather than an error.
            c.setSoTimeout(30000);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            OutputStream out = c.getOutputStream();
            
            String org_name = in.readLine().trim();
            Organization org = getOrganizationByName(org_name);
            if (org == null)
            {
                ServerPoolServer s = solarnetCollaborator.getRandomServer();
                if (s != null)
                {
                    // getBytes with no argument encodes with the platform default charset. The
                    // hostname is sent followed by a single newline.
                    out.write((s.hostname + "\n").getBytes());
                }
                else
                {
                    out.write("[error]\n".getBytes());
                }
            }
            else
            {
                ServerPoolServer s = org.assignedServer;
                if (s != null)
                {
                    out.write((s.hostname + "\n").getBytes());
                }
                else
                {
                    // No assigned server, so pick a random one.
                    s = solarnetCollaborator.getRandomServer();
                    if (s != null)
                    {
                        out.write((s.hostname + "\n").getBytes());
                    }
                    else
                    {
                        out.write("[error]\n".getBytes());
                    }
                }
            }
            
            out.flush();
        }
        catch (SocketTimeoutException ex)
        {
            Log.warn(LOG_ID, "No input received from %s", c.getRemoteAddress());
        }
        catch (Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
        }
        finally
        {
            c.close();
        }
    }
    
    
    /**
     * Every twenty minutes it forces a garbage collection, records free heap and thread count for
     * the diagnostics port, and mails a warning through the SMTP relay on localhost port 25 when
     * memory is tight. Both recorded values read 0 until the first pass has finished.
     */
    private static class PeriodicMemoryMonitor implements Runnable
    {
        private static final String LOG_ID = "MEMORY";
        /**
         * volatile because handleDiagnosticConnection reads these from a listener thread while
         * this thread writes them.
         */
        private volatile int activeThreadCount = 0;
		private volatile long freeMemoryInHeap = 0;
        
        @Override
        public void run()
        {
            while (true)
            {
                // The sleep comes first, so no measurement is made until twenty minutes after
                // start.
                Utilities.sleep(1200000);
                
				System.gc();
                long max = Runtime.getRuntime().maxMemory();
				long total = Runtime.getRuntime().totalMemory();
                freeMemoryInHeap = Runtime.getRuntime().freeMemory();

                activeThreadCount = Thread.activeCount();
                Log.info(LOG_ID, "After forced garbage collection, free memory is %.2fG (%d threads)", ((double) freeMemoryInHeap / (1024.0 * 1024.0 * 1024.0)), activeThreadCount);

				// An alert needs both conditions: the heap can grow by less than 200 MiB, and less
				// than one eighth of the current heap is free. For example, with max 8 GiB and
				// total 7.9 GiB the headroom is about 100 MiB. Free memory of 0.5 GiB is then
				// below 7.9 / 8 ≈ 0.99 GiB, so a mail is sent.
				if (max - total < 200 * 1024 * 1024 && freeMemoryInHeap < total / 8)
                {
                    // Shifting right by 10 turns bytes into KiB. The message body below shifts
                    // total by 20 to give MiB.
                    Log.error(LOG_ID, "Our free memory has dropped to "+(freeMemoryInHeap >> 10)+"k");
                    
                    Properties props = new Properties();
                    props.put("mail.smtp.host", "localhost");
                    props.put("mail.smtp.port", "25");
                    // The mail is sent again on every pass where the condition holds. A send
                    // failure is logged and the loop continues.
                    Session session = Session.getInstance(props);
                    Message message = new MimeMessage(session);
                    try
                    {
                        message.setFrom(new InternetAddress("notifications@mail.example"));
                        message.setRecipient(Message.RecipientType.TO, new InternetAddress("oncall@mail.example"));
                        message.setSubject("Low Memory Warning");
                        message.setText(solarnetCollaborator.myHostname + " has but a mere " + (freeMemoryInHeap >> 10) + "k of free memory, "
                                + "out of " + (total >> 20) + "M, immediately after garbage collection.");
                        Transport.send(message);
                    }
                    catch (Exception ex)
                    {
                        Log.error(LOG_ID, ex);
                    }
                }
            }
        }
    }
    
    /**
     * Called when a client is trying to communicate using the client-carrier
     * protocol.
     * @param connectionManager The global connection manager that handles incoming
     * connections.
     * @param c The actual connection.
     */
    private static void newClientCarrierConnection(DirectConnectionManager connectionManager, ConnectionManagerConnection c)
    {
        Log.info(LOG_ID, "Got new client carrier connection from %s", c.getRemoteAddress());
        
        // Each accepted carrier connection gets its own ClientCarrierConnection, which is started
        // right away. The listener callback returns without waiting for it.
        ClientCarrierConnection ccc = new ClientCarrierConnection(connectionManager, c);
        ccc.start();
    }
    

    /**
     * Called when a new client connection is established.
     *
     * @param cm The global connection manager that handles incoming
     * connections.
     * @param c The actual connection.
     */
    private static void newClientConnection(Reconnector cm, ConnectionManagerConnection c)
    {
        Log.info(LOG_ID, "Got new client connection from %s", c.getRemoteAddress());

        // The manager is passed in as a Reconnector along with the accepted connection. The
        // ClientConnection is started and the callback returns.
        RemoteConnection cc = new ClientConnection(cm, c);
        cc.start();
    }


    /**
     * Once a minute, queues the notification-condition evaluator of each active unit on
     * notificationThreadPool. The evaluator object is a field of the asset, so the same Runnable
     * is submitted on every pass. Units whose evaluatingConditions flag is set are not queued on
     * that pass.
     */
    private static void evaluateConditions()
    {
        while (true)
        {
            try
            {
                // An interrupt only cuts this sleep short. It is logged, and the pass runs at
                // once.
                Thread.sleep(1 * 60 * 1000);
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }            
            // Checked after the sleep, so a server that goes dormant stops queuing work within a
            // minute. Waking up resumes it on the next pass.
            if (dormant || solarnetCollaborator.leavingServerPool) continue;
            try
            {
                // Evaluate the notification conditions of each active unit.
                ArrayList<Asset> assets = new ArrayList<>(units.values());
                for (Asset a : assets)
                {
                    if (a.isActive() && !a.evaluatingConditions) {
                        notificationThreadPool.execute(a.notificationConditionsEvaluator);
                    }
                }
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }

        }
    }

    /**
     * Once a minute, submits each unit's keep-alive Runnable to keepAliveThreadPool. A null
     * Runnable means the unit has no keep-alive. Per-unit exceptions are caught separately, so one
     * unit failing does not stop the rest of the pass.
     */
    private static void runKeepAlives()
    {
        while (true)
        {
            try
            {
                Thread.sleep(1 * 60 * 1000);
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }
            if (dormant || solarnetCollaborator.leavingServerPool) continue;
            
            try
            {
                // Run the keep-alive of each unit that has one.
                ArrayList<Asset> assets = new ArrayList<>(units.values());
                for (Asset a : assets)
                {
                    try
                    {
                        Runnable r = a.getKeepAliveRunnable();
                        if (r != null) keepAliveThreadPool.submit(r);
                    }
                    catch (Exception ex)
                    {
                        Log.error(LOG_ID, ex);
                    }
                }
            }
            catch (Exception ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
    }

    

    /**
     * Delegates to the requester started in initServer. That field is assigned only on an active
     * server.
     */
    public static void doBlueToadFetch()
    {
        blueTOADRequester.doFetch();
    }

    /**
     * Stops and forgets the modem communicator that runSmartZone started for this sensor. A null
     * sensor returns at once, and a sensor with no running communicator only logs a warning.
     * Removing the entry lets the next runSmartZone pass start a new communicator if the sensor is
     * still listed.
     */
    public static void stopExternalSensorCollection(SmartzoneSensor s)
    {
        try
        {
            if (s == null)
                return;

            synchronized (sensor_runtimes)
            {
                if (sensor_runtimes.containsKey(s))
                {
                    Log.info(LOG_ID, "Shutting down the sensor communicator for "+s.id);
                    sensor_runtimes.get(s).rsProtocol.stop();
                    sensor_runtimes.remove(s);
                }
                else
                {
                    Log.warn(LOG_ID, "We couldn't shut down data collection for "+s.id);
                }
            }
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, "Exception when attempting to shut down the data collector for "+s, e);
        }
    }

    public static boolean smartZoneDebug = false;
    /**
     * Running communicators keyed by sensor. runSmartZone fills it and
     * stopExternalSensorCollection empties it. HashMap lookups here rely on the equals and
     * hashCode of SmartzoneSensor.
     */
    static HashMap<SmartzoneSensor, ModemCommunicator> sensor_runtimes = new HashMap<>();
    /**
     * The canonical hostname from the hostname file. It is null when the file is absent, empty or
     * unreadable.
     */
    public static String hostname = null;
    
    /**
     * Replace an old-style demo radar unit with a new one that carries a
     * list of lanes, chosen by the name of the sensor it belongs to.
     * 
     * @param unit The old demo unit.
     */
    public static void convertOldRadarSim(SmartZoneDemoRadarUnit unit)
    {
        // Every existing demo unit with the same sensor ID is removed first. Its ID is recorded in
        // demo_units_deleted, a set, so a repeated ID counts once. The removal happens before the
        // lane choice, so an unknown sensor, or a name that matches none of the substrings, leaves
        // that sensor with no demo unit at all.
        try
        {
            
            // Remove the existing demo units for this sensor.
            List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnits();
            for (SmartZoneDemoRadarUnit u : units)
            {
                // Units or arguments without a sensor ID are skipped rather than compared.
                if (u == null || u.sensorID == null || unit == null || unit.sensorID == null)
                    continue;

                if (unit.sensorID.equals(u.sensorID))
                {
                    demo_units_deleted.add(u.sensorID);
                    SmartZoneDemoRadarUnit.removeUnits(u.sensorID);
                }
            }
            
            
            ArrayList<TransientSidefireRadarReading.Lane> lanes = new ArrayList<>();
            
            SmartzoneSensor sensor = SmartzoneSensor.getSensor(unit.sensorID);
            if(sensor != null)
            {
                // The substring checks run top to bottom and only the first match adds lanes. A
                // name containing two of the substrings therefore gets the layout of the earlier
                // one.
                String name = sensor.sensor.name;
                
                // The lane layout depends on the sensor name.
                if (name.contains("SRS Demo 2")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 27, 25, 60, 40d, 3000d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(3, 29, 24, 60, 40d, 2000d, 8, 40, 12, 0));
                }
                else if (name.contains("SRS Demo 5")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                }
                else if (name.contains("SRS Demo 10")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(3, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(4, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                }
                else if (name.contains("SRS Demo 16")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                }
                else if (name.contains("SRS Demo 19")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                }
                else if (name.contains("Wavetronix sidefire")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                } 
                else if (name.contains("Houston Radar sidefire")) {
                    lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                    lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40d, 2500d, 8, 40, 12, 0));
                }
                
                if (!lanes.isEmpty())
                {
                    // new_demo_units counts saved replacements for the summary line in
                    // runSmartZoneTransitionOperations.
                    SmartZoneDemoRadarUnit new_unit = new SmartZoneDemoRadarUnit(
                            0,
                            unit.sensorID,
                            lanes);
                    
                    // Count and save the new demo unit
                    new_demo_units++;
                    new_unit.save();
                }
            }
            else
                Log.warn(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG Couldn't find a sensor to identify this sensor name! "+unit.sensorID);
            
        } catch (Exception e) {
            Log.error(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG problem converting old unit: "+unit.sensorID, e);
        }
    }
    
    /**
     * Summary counters written only by the transition pass, which runs once at the start of
     * runSmartZone.
     */
    private static HashSet<String> demo_units_deleted = new HashSet<>();
    private static int new_demo_units = 0;
    /**
     * Marked finished when runSmartZoneTransitionOperations ends.
     */
    static WaitLock transition_lock = new WaitLock();
    /**
     * Runs once, at the start of runSmartZone, before any communicator is started. The first pass
     * sets lane to -1 on every provided source of each type 0 sensor and on the sensor's own
     * source. It saves only sensors where a value changed, so sensors already at -1 are not
     * rewritten. The second pass sends demo units with radarType 0 and no lane list through
     * convertOldRadarSim. Each pass catches its own exceptions, so a failure in either still
     * reaches transition_lock.finish().
     */
    private static void runSmartZoneTransitionOperations()
    {
        System.out.println("Running Transitional SmartZone Operations.");
        
        // Reset the lane of every source of the type 0 sensors to -1
        try
        {
            int sensors_updated = 0;
            for (SmartzoneSensor s : SmartzoneSensor.getSensors(0))
            {
                boolean should_save = false;
                
                if (s.sensor != null)
                {
                    for (MsgItsDataSources.ItsSource source : s.sensor.sourcesProvided)
                    {
                        if (source.lane != -1)
                        {
                            should_save = true;
                            source.lane = -1;
                        }
                    }
                }
                
                if (  (s.source != null)
                    && (s.source.lane != -1))
                {
                    s.source.lane = -1;
                    should_save = true;
                }
                
                if (should_save)
                {
                    sensors_updated++;
                    s.save();
                }
            }
            System.out.println("Updated "+sensors_updated+" doppler sensors with correct default lane.");
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, "runSmartZoneTransitionOperations encountered an error.", e);
        }
        
        try
        {
            List<SmartZoneDemoRadarUnit> demo_units = SmartZoneDemoRadarUnit.getRadarSimUnits();
            for (SmartZoneDemoRadarUnit demo_unit : demo_units)
            {
                if ((demo_unit.radarType == 0)
                        && (demo_unit.lanes == null))
                {
                    // Old-style demo unit without lanes; convert it.
                    convertOldRadarSim(demo_unit);
                }
            }
            
            System.out.println("Deleted "+demo_units_deleted.size()+" old demo units, and saved "+new_demo_units+" new units.");
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, "runSmartZoneTransitionOperations encountered an error.", e);
        }
        System.out.println("Completed Transitional SmartZone Operations.");
        
        // Finishing the lock inside a block synchronized on it keeps this call under the same
        // monitor as other code that locks transition_lock.
        synchronized (transition_lock)
        {
            transition_lock.finish();
        }
    }
    
    /**
     * Long-running loop for roadside sensors and scenarios. Each pass starts a modem communicator
     * for each type 0 or type 1 sensor that has an address and port and none running yet. It flags
     * the message board behind each remaining sensor as a sensor unit, waits one minute, then
     * hands each active scenario of a local organization to smartzoneThreadPool. The outer loop
     * restarts the pass after any error that escapes the inner handlers.
     */
    @SuppressWarnings("empty-statement")
    private static void runSmartZone()
    {
        runSmartZoneTransitionOperations();
        
        Log.info(LOG_ID, "SmartZone Thread starting.");

        // Outer loop is to keep the thread running even if exception happens.
        while (true)
        {
            try
            {
                while (true)
                {

                    // Run through all of our sensors and make sure there is a modem communicator going for each remote one.
                    try
                    {
                        for ( SmartzoneSensor s : SmartzoneSensor.getSensors(0))
                        {
                            try
                            {
                                if (s.sensor != null)
                                {
                                    if (s.sensor.port != null && s.sensor.ipAddress != null)
                                    {
                                        // A type 0 communicator needs port and address set, no
                                        // entry in sensor_runtimes, and an address not starting
                                        // with "10.1". A type 0 sensor with both set but such an
                                        // address matches neither this test nor the else branch
                                        // below, so nothing is done for it. A non-numeric port
                                        // makes parseInt throw, which the per-sensor catch logs.
                                        if (! sensor_runtimes.containsKey(s) && ! s.sensor.ipAddress.startsWith("10.1"))
                                        {
                                            SierraWirelessCommunicator swc = new SierraWirelessCommunicator("Sierra Wireless", "", s.sensor.ipAddress, Integer.parseInt(s.sensor.port), "Houston Radar", "DR500");
                                            swc.start();
                                            sensor_runtimes.put(s, swc);
                                        }
                                    }
                                    else
                                    {
                                        // Is this sensor attached to a messageboard?
                                        MessageBoard mb = getMessageBoard(s.sensor.id);
                                        
                                        if (mb != null)
                                        {
                                            if (!mb.isSmartZoneSensor())
                                            {
                                                Log.info(LOG_ID, "Setting up unit %s as a smartzone sensor", mb.getLoggingID());
                                                mb.setSmartZoneSensor(true);
                                            }
                                        }
                                        else
                                        {
                                            Log.error(LOG_ID, "We have a sensor with ID %s but no such messageboard.", s.sensor.id);
                                        }
                                    }
                                }
                            }
                            catch (Exception | java.lang.Error ex)
                            {
                                Log.error(LOG_ID, "Error with Doppler Radar "+s, ex);
                            }
                        }
                        
                        for ( SmartzoneSensor s : SmartzoneSensor.getSensors(1))
                        {
                            try
                            {
                                if (s.sensor != null)
                                {
                                    // Type 1 uses the opposite layout. A missing port or an
                                    // address starting with "10.1" means the sensor sits on a
                                    // message board. Any other sensor gets a communicator if none
                                    // is running.
                                    if (s.sensor.port == null || s.sensor.ipAddress.startsWith("10.1"))
                                    {
                                        // Is this sensor attached to a messageboard?
                                        MessageBoard mb = getMessageBoard(s.sensor.id);
                                        
                                        if (mb != null)
                                        {
                                            if (!mb.isSmartZoneSensor())
                                            {
                                                Log.info(LOG_ID, "Setting up unit %s as a smartzone sensor", mb.getLoggingID());
                                                mb.setSmartZoneSensor(true);
                                            }
                                        }
                                        else
                                        {
                                            Log.error(LOG_ID, "We have a sensor with ID %s but no such messageboard.", s.sensor.id);
                                        }                                    
                                    }
                                    else if (! sensor_runtimes.containsKey(s))
                                    {
                                        SierraWirelessCommunicator swc = new SierraWirelessCommunicator("Sierra Wireless", "", s.sensor.ipAddress, Integer.parseInt(s.sensor.port), "Wavetronix", "HD");
                                        swc.start();
                                        sensor_runtimes.put(s, swc);
                                    }
                                }
                            }
                            catch (Exception | java.lang.Error ex)
                            {
                                Log.error(LOG_ID, "Error with Side-Fire Radar "+s, ex);
                            }
                        }
                        
                        // Mark the message boards behind the type 3 sensors as smartzone sensors.
                        for (SmartzoneSensor s : SmartzoneSensor.getSensors(3))
                        {
                            // Type 3 sensors always sit on a message board. Each pass only flags
                            // the board once, when isSmartZoneSensor is still false.
                            MessageBoard mb = getMessageBoard(s.sensor.id);

                            if (mb != null)
                            {
                                if (!mb.isSmartZoneSensor())
                                {
                                    Log.info(LOG_ID, "Setting up unit %s as a smartzone sensor", mb.getLoggingID());
                                    mb.setSmartZoneSensor(true);
                                }
                            }
                            else
                            {
                                Log.error(LOG_ID, "We have a sensor with ID %s but no such messageboard.", s.sensor.id);
                            }                                    
                        }
                    }
                    catch (Exception | java.lang.Error ex)
                    {
                        Log.error(LOG_ID, ex);
                    }

                    if (smartZoneDebug)
                        Log.info(LOG_ID, "The runtime has "+sensor_runtimes.size()+" sensors.");

                    // Every minute, think about kicking off any scenarios.
                    Utilities.sleep(1 * 60 * 1000);

                    // Run through all active scenarios and execute them.
                    try
                    {
                        Log.info(LOG_ID, "Going through a SmartZone main loop.");
                        
                        long start  = System.nanoTime();

                        // All scenarios are read on every pass. Inactive ones are only logged when
                        // smartZoneDebug is set.
                        ScenarioMessageDBContainer[] scenarios = ScenarioMessageDBContainer.getAllScenarios();
                        for (ScenarioMessageDBContainer scenario : scenarios)
                        {
                            try
                            {
                                if (scenario.message.active)
                                {
                                    // Only run scenarios of organizations local to this server.
                                    Organization org = getOrganizationById(scenario.organizationID);
                                    // Scenarios of organizations handled by another pool server
                                    // are skipped, so each scenario runs on one server only.
                                    if (!solarnetCollaborator.isOrganizationLocal(org))
                                    {
                                        continue;
                                    }

                                    if (smartZoneDebug)
                                    {
                                        Log.info(LOG_ID, "Evaluating scenario %s (%s)", scenario, org.name);
                                    }

                                    // The node tree is built on this thread. Execution happens on
                                    // smartzoneThreadPool, and the tree is given the same pool for
                                    // its own work.
                                    ScenarioNodeRoot node = ScenarioNode.getNodes(org, scenario.message);
                                    smartzoneThreadPool.submit(() ->
                                    {
                                        node.execute(smartzoneThreadPool);
                                    });
                                }
                                else
                                {
                                    if (smartZoneDebug)
                                    {
                                        Log.info(LOG_ID, "Ignoring inactive scenario %s", scenario);
                                    }
                                }
                            }
                            catch (Exception | java.lang.Error ex)
                            {
                                Log.error(LOG_ID, "Problem with SmartZone scenario "+(scenario != null ? scenario : "[null]")+": ", ex);
                            }
                        }
                        
                        long finish = System.nanoTime();

                        // Because execution is submitted to the pool, this figure covers reading,
                        // building and submitting the scenarios, not running them.
                        Log.info(LOG_ID, "SmartZone processing took %.3fms", (finish - start) / 1000000.0);
                    }
                    catch (Exception | java.lang.Error ex)
                    {
                        Log.error(LOG_ID, ex);
                    }

                }

            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, "Problem in the SmartZone thread: ", ex);
            }

        }
    }




    /**
     * Waits ten minutes after start, then checks battery health twice a day, at the next 08:00 or
     * 20:00 local time. At 14:30 the target is 20:00 the same day, so it sleeps about 5.5 hours.
     * At 21:10 the target rolls over to 08:00 the next day. Each check calls
     * examineDailyBatteryHealth on a snapshot of every unit except SolarTrakUnit instances, and
     * each unit's failure is logged separately.
     */
    private static void runBatteryHealthMonitor()
    {
		Utilities.sleep(10 * 60 * 1000);

		Log.info(LOG_ID, "Battery Health Checker thread starting.");
    	Thread.currentThread().setName("BatteryHealthMonitor");

        // One Calendar is reused. setTimeInMillis resets it to the current time at the start of
        // every pass, before the target hour is set.
        Calendar cal = Calendar.getInstance();

        // Outer loop is to keep the thread running even if exception happens.
        while (true)
        {
            try
            {
                while (true)
                {
                    long now = System.currentTimeMillis();
					cal.setTimeInMillis(now);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					if (hour < 8)
					{
						cal.set(Calendar.HOUR_OF_DAY, 8);
					}
					else if (hour < 20)
					{
						cal.set(Calendar.HOUR_OF_DAY, 20);
					}
					else
					{
						cal.add(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.HOUR_OF_DAY, 8);
					}
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);

                    Utilities.sleep(cal.getTimeInMillis() - now);

                    for (Asset a : getUnits())
					{
						// SolarTrak units are skipped.
	                    if (a instanceof SolarTrakUnit) continue;
	                    try
	                    {
	                        a.examineDailyBatteryHealth();
	                    }
	                    catch (Exception | Error ex)
	                    {
	                        Log.error(LOG_ID, "Error processing "+a.getLoggingID()+": ", ex);
	                    }
					}
                }
            }
            catch (Exception | Error ex)
            {
                Log.error(LOG_ID, "Problem in the BatteryHealthChecker thread: ", ex);
            }
        }
    }


    /**
     * Put this server into dormant mode.
     */
    public static void goDormant()
    {
        // The call is logged every time, but the state change happens only on an awake server.
        // dormant is set first, so the condition and keep-alive loops stop at their next check.
        // Then peer connections are killed and the collaborator is told.
        Log.info(LOG_ID, "Going dormant.");
        System.out.println("!!!!!!!!!!!!!!!!!!!!!! Going Dormant.");
        if (!dormant)
        {
            dormant = true;
            SolarNetCollaborator.killSolarNetConnections();
            solarnetCollaborator.goDormant();
        }
    }


    /**
     * Wake this server up from dormant mode.
     */
    public static void wakeUp()
    {
        // wakeUpTime and queriedAssignments are reset only on a real change from dormant. Calling
        // wakeUp while already awake leaves them unchanged.
        Log.info(LOG_ID, "Waking up from being dormant.");
        System.out.println("!!!!!!!!!!!!!!!!!!!!!! Waking up from dormancy.");
        if (dormant)
        {
            wakeUpTime = System.nanoTime();
            queriedAssignments = false;
        }
        dormant = false;
    }


    /**
     * Called when a unit has been modified.
     *
     * @param unitID The unit ID of the unit that was changed.
     * @param msg The message indicating the changes.
     */
    public static void unitModified(String unitID, MsgUnitChanged msg)
    {
        // Acts only on units already in memory. When the message names a different organization
        // from the unit's current one, compared as ID strings, or the unit has no organization,
        // the unit is moved with addAsset on the new organization. An unknown organization ID is
        // logged and the unit stays where it is. The persistent data is reloaded for every known
        // unit, whether or not it moved.
        if (solarnetCollaborator.debug) Log.info(LOG_ID, "unitModified(%s, %s)", unitID, msg);

        Asset unit = units.get(unitID);
        if (unit != null)
        {
            if (solarnetCollaborator.debug) Log.info(LOG_ID, "    %s => %s", unitID, unit.organization + "." + unit);
            
            if (unit.organization == null || !msg.orgID.equals(unit.organization.id.toString()))
            {
                
//Organization has changed

                Organization org;
                synchronized(organizations)
                {
                    org = organizations.get(msg.orgID);
                }
                if (org != null)
                {
                    Log.info(LOG_ID, "%s has moved to organization %s", unit.getLoggingID(), org.name);
                    Organization old_org = unit.organization;
                    org.addAsset(unit);
                    Log.info(LOG_ID, "Moved unit %s in runtime data structures from %s to %s", unit.getName(), (old_org != null ? old_org.name : "[null]"), org.name);
                }
                else
                {
                    Log.error(LOG_ID, "Unit %s.%s moved to non-existant organization (ID %s)", (unit.organization != null ? unit.organization.name : "[null]"), unit.getName(), msg.orgID);
                }

            }

            // Reload the unit's persistent data.
            unit.reloadPersistentData();
        }
        else
        {
            Log.error(LOG_ID, "Got a modification notice for a unit which does not appear to exist: %s => %s", unitID, msg);
        }
    }


    /**
     * Called when a unit has been added to an organization.
     */
    public static void unitCreated(Organization organization, String unitID, int assetType)
    {
        // Handles asset type codes 0 (message board), 2 (arrow board) and 4 (camera). Any other
        // code only logs an error. Message boards are built with newUnit, while arrow boards and
        // cameras are read from the database.
        try
        {
            if (assetType == 0)
            {
                MessageBoard.newUnit(organization, unitID);
            }
            else if (assetType == 2)
            {
                ArrowBoard.loadUnitFromDatabase(organization, unitID);
            }
            else if (assetType == 4)
            {
                Camera.loadUnit(organization, unitID);
            }
            else
                Log.error(LOG_ID, "Unrecognized asset type in unitCreated()");
        }
        catch (Exception ex)
        {
            Log.error(LOG_ID, ex);
        }
    }


    /**
     * Called when a new organization is to be created.
     *
     * @param msg The message containing the new organization's name.
     * @return The newly created organization.
     */
    public static Organization createOrganization(MsgCreateOrganization msg)
    {
        // Returns the existing organization when its standardized name is already known, so a
        // duplicate create yields the same object. Otherwise the organization is made from the
        // message, entered in both maps, and only then announced to peers.
        String name = msg.name;

        if (organizationsByName.containsKey(Organization.standardizeName(name)))
        {
            return organizationsByName.get(Organization.standardizeName(name));
        }

        // Create the organization from the message.
        Organization org = Organization.getNewOrganization(msg);

        // Add the org to the in-memory data structures.
        synchronized (organizations)
        {
            organizations.put(org.id.toString(), org);
        }
        synchronized(organizationsByName)
        {
            organizationsByName.put(org.getStandardizedName(), org);
        }

        // Notify our peers that we have created a new organization.
        solarnetCollaborator.weCreatedAnOrganization(org);

        return org;
    }


    /**
     * Called when another server in the pool has created an organization
     * @param orgID The ObjectID of the new organization.
     */
    public static void organizationCreated(ObjectId orgID)
    {
        // Reads the new organization from the primary, so a write the peer has just made is
        // visible. It is registered under both keys, and init is called after registration.
        Log.info(LOG_ID, "A peer created a new organization with ID %s", orgID.toString());

        Query<Organization> query = getMorphiaDS().find(Organization.class, "_id =", orgID);
        query.useReadPreference(ReadPreference.primary());
        query.disableCursorTimeout();
        Organization org = query.get();

        synchronized(organizations)
        {
            organizations.put(org.id.toString(), org);
        }
        synchronized(organizationsByName)
        {
            organizationsByName.put(org.getStandardizedName(), org);
        }
        org.init();
    }


    /**
     *  Called when a peer has updated an organization.
     */
    public static void organizationUpdated(ObjectId id)
    {
        // Copies the changed fields into the Organization already in memory instead of replacing
        // it, so assets and accounts holding that object see the new values. The standardized name
        // is captured before copying, and the name map is re-keyed only if it changed, e.g. old
        // key "abc" removed and "abd" added.
        Query<Organization> query = getMorphiaDS().find(Organization.class, "_id =", id);
        query.useReadPreference(ReadPreference.primary());
        query.disableCursorTimeout();
        Organization tmp = query.get();

        Organization org;
        synchronized (organizations)
        {
            org = organizations.get(id.toString());
        }
        String old_name = org.getStandardizedName();

        
        Log.info(LOG_ID, "Peer updated organization %s", org.name);

        // Copy the updated fields into the runtime copy.
        org.name = tmp.name;
        org.comment = tmp.comment;
        org.enabled = tmp.enabled;
        org.vpnGatewayHost = tmp.vpnGatewayHost;
        org.vpnGatewayHost2 = tmp.vpnGatewayHost2;
        org.vpnGatewayKey = tmp.vpnGatewayKey;
        org.vpnGatewayPort = tmp.vpnGatewayPort;
        org.vpnGatewayPort2 = tmp.vpnGatewayPort2;
        org.vpnGatewayTimeout = tmp.vpnGatewayTimeout;
        org.apiKey = tmp.apiKey;
        org.apiKeyValid = tmp.apiKeyValid;
        org.apiUserId = tmp.apiUserId;
        org.setMasterOrganization(tmp.masterOrganization);

        if (!org.getStandardizedName().equals(old_name))
        {
            synchronized(organizationsByName)
            {
                organizationsByName.remove(old_name);
                organizationsByName.put(org.getStandardizedName(), org);
            }
        }
    }


    /**
     * Later flags overwrite earlier ones. "--devel --test" gives db "Test", and "--test --init pw"
     * gives db "Test" with rootPW "pw". Unknown arguments are ignored. --inactive sets
     * activeServer directly rather than adding a map entry.
     */
    private static HashMap<String, String> processArgs(String[] arguments)
    {
        HashMap<String, String> args = new HashMap<>(arguments.length);
        args.put("db", "");

        for (int i = 0; i < arguments.length; i++)
        {
            String arg = arguments[i];

            if ("--devel".equals(arg))
            {
                args.put("db", "Dev");
            }
            else if ("--test".equals(arg))
            {
                args.put("db", "Test");
            }
            else if ("--init".equals(arg))
            {
                // --init as the last argument has no password after it, so the process prints a
                // message and exits with status 1.
                if (i >= (arguments.length - 1))
                {
                    System.out.println("Init must be followed by the password to use for the root account.");
                    System.exit(1);
                }

                args.put("rootPW", arguments[i + 1]);
                i++;
            }
            else if ("--inactive".equals(arg))
            {
                activeServer = false;
            }
            else if ("".equals(arg))
            {
                // Do nothing
            }
        }

        return args;
    }


    /**
     * The order is fixed: parse flags, build the TLS factories that the connection manager needs,
     * read the hostname override, then run initServer on this thread.
     */
    public static void main(String[] arguments)
    {
        HashMap<String, String> args = processArgs(arguments);

        System.out.println("================================================================================================================================");

        Log.info(LOG_ID, "Setting up the trust store.");
        setupTrustStore();

        // Only the first line of the file is used. An unreadable file or an empty first line
        // leaves hostname null.
        if (CANONICAL_HOSTNAME_FILE.exists())
        {
            try
            {
                hostname = FileUtils.slurpFirstLine(CANONICAL_HOSTNAME_FILE);
            }
            catch (Exception ex)
            {
                hostname = null;
            }

            if ("".equals(hostname)) hostname = null;
            Log.info(LOG_ID, "Using canonical hostname \"%s\"", hostname);
        }

        initServer(args.get("db"), args.get("rootPW"));
    }


    /**
     * Looks up in three steps: the name map, a scan of the ID map by standardized name, then a
     * primary read of the database by normalizedName. A database hit is checked against the name
     * map again under its lock. If another thread registered it meanwhile, that copy is returned;
     * otherwise the database copy is registered in both maps and initialized. An organization
     * found nowhere returns null after a warning.
     */
    public static Organization getOrganizationByName(String organization)
    {
        String org_name = Organization.standardizeName(organization);
        
        Organization org;
        synchronized(organizationsByName)
        {
            org = organizationsByName.get(org_name);
        }
        if (org == null)
        {
            Log.warn(LOG_ID, "Unable to find organization \"%s\"", organization);
            // The scan finds organizations present in the ID map but missing from the name map.
            for (Organization o : organizations.values())
            {
                if (org_name.equals(o.getStandardizedName()))
                {
                    return o;
                }
            }

            //snag it from the database if we can/need to
            Query<Organization> query = getMorphiaDS().createQuery(Organization.class);
            // Reads from the primary, so an organization just created by a peer is found.
            query.useReadPreference(ReadPreference.primary());
            query.filter("normalizedName =", org_name);
            Organization o = query.get();
            if (o != null)
            {
                Log.warn(LOG_ID, "We don't have an organization in runtime datastructures, but found it in the database!");
                synchronized(organizationsByName)
                {
                    if (organizationsByName.containsKey(org_name))
                    {
                        Log.info(LOG_ID, "Actually found it in the runtime datastructures now!");
                        return organizationsByName.get(org_name);
                    }
                    else
                    {
                        Log.warn(LOG_ID, "Inserting the database organization object into runtime.");
                        org = o;
                        organizations.put(org.id.toString(), org);
                        organizationsByName.put(org.getStandardizedName(), org);
                        org.init();
                        return org;
                    }
                }
            }

        }
        return org;
    }

    /**
     * Keyed by the ObjectId string, exactly as stored by createOrganization, organizationCreated
     * and getOrganizationByName. It returns null when absent.
     */
    public static Organization getOrganizationById(String id)
    {
        Organization o;
        synchronized (organizations)
        {
            o = organizations.get(id);
        }
        return o;
    }

    public static Organization[] getOrganizations()
    {
        Organization[] our_organizations;
        synchronized (organizations)
        {
            // Returns a copy, so callers can iterate it without holding the lock.
            our_organizations = organizations.values().toArray(Organization.NULL_ARRAY);
        }
        return our_organizations;
    }

    
    /**
     * Return the SolarTech organization
     */
    public static Organization getSolarTechOrganization() 
    {
        // Unlike getOrganizationByName, this takes no lock, logs no warning and has no database
        // fallback. It returns null if that name is not registered.
        return organizationsByName.get("solartech"); // looked up by its standardized name
    }

    /**
     * Return the Asset with given ID.
     */
    public static Asset getAsset(String id)
    {
        Asset a;
        synchronized (units)
        {
            // Returns null for an ID not loaded on this server.
            a = units.get(id);
        }
        return a;
    }
    
    
    /**
     * Return the Asset with given SolarCommID.
     * If it isn't in the runtime structures, the message boards, arrow boards
     * and SolarTrak units are searched in turn.
     */
    public static Asset getAssetBySolarCommID(String solarCommID) 
    {
        // Checks the in-memory index first. On a miss it asks message boards, arrow boards and
        // SolarTrakUnit in that order, and the first non-null answer wins. It returns null when
        // none of them knows the ID.
        Asset a = unitsBySolarCommID.get(solarCommID);
        if(a!=null) {
                return a;
        }
        
        Log.info(LOG_ID, "Couldn't find %s in unitsBySolarCommID, trying the unit-specific ways which will search the database.", solarCommID);
        
        a = MessageBoard.findBySolarCommID(solarCommID);
        if(a==null) {
                a = ArrowBoard.findBySolarCommID(solarCommID);
        }
        if(a==null) {
                a = SolarTrakUnit.findBySolarCommID(solarCommID);
        }
        if (a != null)
            Log.info(LOG_ID, "Found %s in the database, even though it wasn't in the runtime structures!", a);
        
        return a;
    }
    


    /**
     * Return the MessageBoard with the given ID.
     */
    public static MessageBoard getMessageBoard(String id)
    {
        MessageBoard board;
        synchronized (messageboards)
        {
            board = messageboards.get(id);
        }
        return board;
    }


    /**
     * Get a list of all the message boards.
     * @return The units.
     */
    public static List<MessageBoard> getMessageBoards()
    {
        ArrayList<MessageBoard> list;
        synchronized(messageboards)
        {
            // The copy lets callers iterate while boards are added or removed.
            list = new ArrayList<>(messageboards.values());
        }
        return list;
    }


    /**
     * Return the ArrowBoard with the given ID.
     */
    public static ArrowBoard getArrowBoard(String id)
    {
        ArrowBoard board;
        synchronized (arrowboards)
        {
            board = arrowboards.get(id);
        }
        return board;
    }


    /**
     * Return the desired upgrade for the specified hardware revision.
     *
     * @param hardwareRevision
     * @return The target version.
     */
    public static String getTargetTRAFFIXVersion(int hardwareRevision)
    {
        // Entry i of the stored version table is the target for hardware revision i. For example,
        // a table of three entries serves revisions 0 to 2, and revision 5 falls back to the fixed
        // prefix followed by "-5.0.0". The revision must not be negative, because only the upper
        // bound is checked.
        UpdateInfo info = getMorphiaDS().get(UpdateInfo.class, "info");
        if (hardwareRevision < info.traffix.length)
        {
            return info.traffix[hardwareRevision];
        }

        // Fall back to a version derived from the hardware revision.
        return "TRAFIX-" + hardwareRevision + ".0.0";
    }
    

    /**
     * Returns true if any critical updates will be applied in this update.
     */
    public static boolean isUpgradeCritical(String targetVersion, String softwareVersion)
    {
        // Scans every release with the firmware tag in release-date order. A release counts when
        // Utilities.compareVersions returns false against the current version and true against the
        // target. The result is true if any counted release is marked critical. The loop does not
        // stop at the first one.
        Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag", "TRAFIX");
        query.useReadPreference(ReadPreference.primary());
        query.order("releaseDate");
        boolean critical = false;
        for (Upgrade u : query.fetch())
        {
            if (   !Utilities.compareVersions(softwareVersion, u.version)
                && Utilities.compareVersions(targetVersion, u.version)   )
            {
                if (u.critical)
                    critical = true;
            }
        }
        return critical;
    }

    /**
     * Returns true if any important updates will be applied in this update.
     */
    public static boolean isUpgradeImportant(String targetVersion, String softwareVersion)
    {
        // Uses the same selection as isUpgradeCritical but tests the important flag.
        Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag", "TRAFIX");
        query.useReadPreference(ReadPreference.primary());
        query.order("releaseDate");
        boolean important = false;
        for (Upgrade u : query.fetch())
        {
            if (   !Utilities.compareVersions(softwareVersion, u.version)
                && Utilities.compareVersions(targetVersion, u.version)   )
            {
                if (u.important)
                    important = true;
            }
        }
        return important;
    }

    /**
     * Returns the names of the released TRAFIX versions, ordered by release date.
     */
    public static List<String> getReleasedTRAFIXVersions()
    {
        Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag", "TRAFIX");
        // Reads with the nearest read preference, so a release saved moments ago may not be listed
        // yet.
        query.useReadPreference(ReadPreference.nearest());
        query.order("releaseDate");
        List<String> versions = new ArrayList<>();
        for (Upgrade upgrade : query.fetch())
        {
            // Skip in-house and "-c" versions.
            if( upgrade.version.startsWith("TRAFIX") 
                    && !upgrade.version.contains("inhouse")
                    && !upgrade.version.contains("-c"))
            {
                versions.add(upgrade.version);
            }
                
        }
        return versions;
    }

    public static byte[] getUpgrade(String fromVersion, String toVersion)
    {
        // For versions A and B the file is upgrades/upgrade_A_to_B.stu, relative to the working
        // directory. Null is returned when the file is missing or cannot be read.
        File f = new File("upgrades/upgrade_"+fromVersion+"_to_"+toVersion+".stu");
        if (f.exists())
        {
            try
            {
                return FileUtils.slurpData(f);
            }
            catch(Exception ex)
            {
                Log.warn(LOG_ID, ex);
            }
        }
        
        return null;
    }
    
    
    
    
    /**
     * One count per stack location or thread name. The natural order is ascending by count, then
     * by text.
     */
    private final static class ThreadAnalysisProperty implements Comparable<ThreadAnalysisProperty>
    {
        int count;
        String location;

        public ThreadAnalysisProperty(String l, int c)
        {
            count = c;
            location = l;
        }

        @Override
        public int compareTo(ThreadAnalysisProperty o)
        {
            // A larger count sorts later. For [3] x and [3] y the count difference is 0, so "x"
            // comes first by string order.
            int diff = count - o.count;
            if (diff != 0) return diff;
            return location.compareTo(o.location);
        }
        
        @Override
        public String toString()
        {
            return String.format("[%d] %s", count, location);
        }
    }

    
    /**
     * Every hour, writes all stack traces into a zip whose name is the day of month and hour. On
     * the 7th at 09h the name is 7-09.txt. The same name comes round again a month later and is
     * overwritten, so at most 31 × 24 files exist at once.
     */
    private final static class ThreadDebugDumper implements Runnable
    {
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    Calendar cal = Calendar.getInstance();
                    String filename = String.format("/var/log/solarnet/%d-%02d.txt", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filename)))
                    {
                        ZipEntry entry = new ZipEntry("stacks.txt");
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        FileUtils.writeAllStackTraces(out);
                    }
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, ex);
                }
                
                Utilities.sleep(60 * 60 * 1000);
            }
        }
    }

    
    /**
     * Every ten minutes, groups all live threads by where they are and by name, then logs the four
     * most common locations and the eight most common names.
     */
    private final static class ThreadAnalyzer implements Runnable
    {

        @Override
        public void run()
        {
            while (true)
            {
                Utilities.sleep(10 * 60 * 1000);
                try
                {
                    Map<String, Integer> locations = new HashMap<>();
                    Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
                    for (StackTraceElement[] trace : traces.values())
                    {
                        String l;
                        // A location is the top frame plus the first deeper frame from the
                        // application's own package, e.g. "Object.wait from Foo.run". If no such
                        // frame exists, the second frame is used instead. A one-frame stack is
                        // just its top frame, and an empty stack is "none".
                        if (trace.length > 1)
                        {
                            l = trace[0].getClassName() + "." + trace[0].getMethodName() + " from ";
                            boolean found = false;
                            for (int i = 1; i < trace.length; i++)
                            {
                                if (trace[i].getClassName().contains("com.seltanex"))
                                {
                                    l += trace[i].getClassName() + "." + trace[i].getMethodName();
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) l += trace[1].getClassName() + "." + trace[1].getMethodName();
                        }
                        else if (trace.length > 0)
                            l = trace[0].getClassName() + "." + trace[0].getMethodName();
                        else
                            l = "none";

                        if (!locations.containsKey(l)) locations.put(l, 0);
                        locations.put(l, locations.get(l) + 1);
                    }

                    ArrayList<ThreadAnalysisProperty> locs = new ArrayList<>();
                    for (String l : locations.keySet())
                    {
                        locs.add(new ThreadAnalysisProperty(l, locations.get(l)));
                    }
                   
                    // Sorting ascending and then reversing puts the highest counts first. Equal
                    // counts end up in reverse text order.
                    Collections.sort(locs);
                    Collections.reverse(locs);
                    
                    Log.info(LOG_ID, "Top four thread locations:\n%s\n%s\n%s\n%s", locs.get(0), locs.get(1), locs.get(2), locs.get(3));
                    
                    Map<String, Integer> names = new HashMap<>();
                    for (Thread t : traces.keySet())
                    {
                        String name = t.getName();
                        if (!names.containsKey(name)) names.put(name, 0);
                        names.put(name, names.get(name) + 1);
                    }
                    ArrayList<ThreadAnalysisProperty> n = new ArrayList<>();
                    for (String l : names.keySet())
                    {
                        n.add(new ThreadAnalysisProperty(l, names.get(l)));
                    }

                    Collections.sort(n);
                    Collections.reverse(n);
                    
                    Log.info(LOG_ID, "Top eight thread names:\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s", n.get(0), n.get(1), n.get(2), n.get(3), n.get(4), n.get(5), n.get(6), n.get(7));
                
                }
                catch (Exception | java.lang.Error ex)
                {
                    Log.error(LOG_ID, ex);
                }
            }
        }
        
    }

    
    /**
     * Handle a connection on the diagnostics port by writing out the
     * server statistics.
     *
     * @param c The connection.
     */
    private static void handleDiagnosticConnection(ConnectionManagerConnection c)
    {
        // Writes one plain-text report and closes the connection, which the finally does whatever
        // happens. Thread count and free heap come from the memory monitor, so they are 0 until
        // its first twenty-minute pass. The unit counts come from monitorUnitsConnected.
        try
        {
            PrintWriter out = new PrintWriter(c.getOutputStream());

            long now = System.nanoTime();
            
            out.println("SolarNetServer");
            out.printf("Time since start: %s\n", Utilities.formatElapsedTime(now - serverStartTime));
            out.printf("Time answering queries: %s\n", Utilities.formatElapsedTime(now - serverAnswerQueriesStartTime));
            out.printf("Thread Count: %d\n", periodicMemoryMonitor.activeThreadCount);
            out.printf("Available Heap: %.2fG\n", periodicMemoryMonitor.freeMemoryInHeap / (1024.0 * 1024 * 1024));
            out.printf("Active MB Connectors: %d\n", MessageBoard.countRunningConnectors());
            out.printf("Mongo Query Time: %.2fms\n", mongoQueryMonitorExecutionBenchmark / 1000000.0);
            out.printf("Mongo Save Time: %.2fms\n", mongoWriteMonitorExecutionBenchmark / 1000000.0);
            out.printf("Leader: %s\n", (solarnetCollaborator.leader != null ? solarnetCollaborator.leader.hostname : "[null]"));
            out.printf("Assigned Units: %d\n", unitCountMaster);
            out.printf("Active Assigned Units: %d\n", unitCountActive);
            out.printf("Connected Assigned Units: %d\n", unitCountConnected);
            out.printf("Active Server: %b\n", activeServer);
            
            
            out.flush();
        }
        finally
        {
            c.close();
        }
    }

    
    /**
     * Delete all the interchange unit reports and regenerate them for every unit.
     */
    public static void regenerateInterchangeUnitReports()
    {
        // Deletes every unit report in the interchange datastore, then asks each loaded unit to
        // write its report again. Until a unit's update runs, its report is missing.
        Log.info(LOG_ID, "Regenerating interchange reports");
        SolarTrakMonitor.interchangeMorphiaDS.delete(SolarTrakMonitor.interchangeMorphiaDS.createQuery(UnitReportMessage.class));
        for (Asset a : units.values())
        {
            a.updateInterchangeReport(true);
        }
        Log.info(LOG_ID, "    finished regenerating interchange reports.");
    }


    public static void stopAcceptingConnections()
    {
        // Closes the manager that owns every listener opened in initServer.
        connectionManager.close();
    }


    /**
     * The clients and datastores are replaced on reconnect, and the old client is then closed.
     * Callers should fetch these each time rather than keep the returned object.
     */
    public static Mongo getMongo()
    {
        return mongo;
    }


    public static MongoDatabase getMongoDB()
    {
        return mongoDB;
    }


    public static Datastore getMorphiaDS()
    {
        return morphiaDS;
    }
    
    
    public static Datastore getSmartzoneMorphiaDS()
    {
        return smartzoneMorphiaDS;
    }


    /**
     * Every ten seconds, save and read back a document with our hostname to
     * measure mongo's responsiveness, reconnecting on mongo errors.
     */
    public static void monitorMongoConnection()
    {
        // Every ten seconds, saves a document keyed by this server's hostname with the current
        // time, then reads it back from the primary. A MongoException rebuilds the client with
        // makeDatabaseConnection. Any other error is logged, and the loop waits ten seconds before
        // the next probe.
        String LOG_ID = "MongoMonitor";

        while (true)
        {
            try
            {
                try
                {
                    MongoConnectionMonitor m = new MongoConnectionMonitor();
                    m.id = solarnetCollaborator.myHostname;
                    m.timestamp = System.currentTimeMillis();

                    long save_time = System.nanoTime();
                    // Saving with the same id each time replaces the document, so each server owns
                    // exactly one probe document.
                    getMorphiaDS().save(m);
                    long query_compilation_time = System.nanoTime();

                    Query<MongoConnectionMonitor> query = getMorphiaDS().createQuery(MongoConnectionMonitor.class);
                    query.useReadPreference(ReadPreference.primary());
                    query.filter("_id =", m.id);

                    long query_start_time = System.nanoTime();

                    m = query.get();

                    long query_finish_time  = System.nanoTime();

                    Log.info(LOG_ID, "Save took %1.3fms Query took %1.3fms (%1.3fms, %1.3fms)",
                        (query_finish_time - query_start_time) / 1000000.0,
                        (query_finish_time - query_compilation_time) / 1000000.0,
                        (query_start_time - query_compilation_time) / 1000000.0,
                        (query_finish_time - query_start_time) / 1000000.0);

                    // The write figure runs from just before the save to just before the read, so
                    // it also includes building the query. The read figure covers only the get
                    // call.
                    mongoWriteMonitorExecutionBenchmark = query_start_time - save_time;
                    mongoQueryMonitorExecutionBenchmark = query_finish_time - query_start_time;
                }
                catch (MongoException ex)
                {
                    Log.info(LOG_ID, "Encountered a mongo error.");
                    Log.error(LOG_ID, ex);
                    Log.info(LOG_ID, "Reinitializing mongo.");
                    makeDatabaseConnection();
                }
            }
            catch (MongoException ex)
            {
                Log.error("MongoMonitor", "Encountered a mongo exception while trying to recover mongo: ", ex);
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error("MongoMonitor", "Encountered a non-mongo error in the mongo monitoring thread: ", ex);
            }
            Utilities.sleep(10 * 1000);
        }
    }
    
    
    /**
     * Does the same probe against the sensor database, using makeSmartZoneDatabaseConnection to
     * recover.
     */
    public static void monitorSmartzoneMongoConnection()
    {
        String LOG_ID = "SmartzoneMongoMonitor";

        while (true)
        {
            try
            {
                try
                {
                    MongoConnectionMonitor m = new MongoConnectionMonitor();
                    m.id = solarnetCollaborator.myHostname;
                    m.timestamp = System.currentTimeMillis();

                    long save_time = System.nanoTime();
                    
                    final InsertOptions iopts = new InsertOptions();
                    // The probe save asks only for a W1 acknowledgement, so it does not wait for
                    // the datastore's two-member journaled default.
                    iopts.writeConcern(WriteConcern.W1);

                    getSmartzoneMorphiaDS().save(m, iopts);
                    long query_compilation_time = System.nanoTime();

                    Query<MongoConnectionMonitor> query = getSmartzoneMorphiaDS().createQuery(MongoConnectionMonitor.class);
                    FindOptions findopts = new FindOptions();
                    findopts.readPreference(ReadPreference.primary());
                    query.filter("_id =", m.id);

                    long query_start_time = System.nanoTime();

                    m = query.get(findopts);

                    long query_finish_time  = System.nanoTime();

                    Log.info(LOG_ID, "Save took %1.3fms Query took %1.3fms (%1.3fms, %1.3fms)",
                        (query_finish_time - query_start_time) / 1000000.0,
                        (query_finish_time - query_compilation_time) / 1000000.0,
                        (query_start_time - query_compilation_time) / 1000000.0,
                        (query_finish_time - query_start_time) / 1000000.0);

                    mongoSmartzoneWriteMonitorExecutionBenchmark = query_start_time - save_time;
                    mongoSmartzoneQueryMonitorExecutionBenchmark = query_finish_time - query_start_time;
                }
                catch (MongoException ex)
                {
                    Log.info(LOG_ID, "Encountered a mongo error.");
                    Log.error(LOG_ID, ex);
                    Log.info(LOG_ID, "Reinitializing mongo.");
                    makeSmartZoneDatabaseConnection();
                }
            }
            catch (MongoException ex)
            {
                Log.error(LOG_ID, "Encountered a mongo exception while trying to recover smartzone mongo: ", ex);
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, "Encountered a non-mongo error in the smartzone mongo monitoring thread: ", ex);
            }
            Utilities.sleep(10 * 1000);
        }
    }
    
    /**
     * noClassnameStored keeps Morphia from writing a class name field into the probe documents.
     * The id is the server hostname.
     */
    @Entity(noClassnameStored = true)
    public static final class MongoConnectionMonitor
    {
        @Id String id;
        long timestamp;
    }
    
    /**
     * Every five seconds, counts master units, then the active ones among them, then the connected
     * ones among those. For example, 10 masters with 7 active and 5 of those connected give 10, 7
     * and 5. Active or connected units that are not masters are not counted at all.
     */
    private static void monitorUnitsConnected()
    {
        String LOG_ID = "UnitsConnectedMonitor";
        while (true)
        {
            try
            {
                Utilities.sleep(5 * 1000);
                
                ArrayList<Asset> assets;
                synchronized (units)
                {
                    assets = new ArrayList<>(units.values());
                }
                
                int active = 0;
                int master = 0;
                int connected = 0;
                
                for (Asset a : assets)
                {
                    if (a.isMaster())
                    {
                        master++;
                        
                        if (a.isActive())
                        {
                            active++;
                            
                            if (a.isConnected())
                            {
                                connected++;
                            }
                        }
                    }
                }
                
                // The three volatile writes are separate, so a reader may briefly see counts from
                // two different passes.
                unitCountMaster = master;
                unitCountActive = active;
                unitCountConnected = connected;
            }
            catch (Exception | java.lang.Error ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
    }


    
    public static UserAccount findUserAccount(String accountID)
    {
        // new ObjectId throws IllegalArgumentException when the string is not a valid hex
        // ObjectId.
        return findUserAccount(new ObjectId(accountID));
    }
    public static UserAccount findUserAccount(ObjectId accountID)
    {
        // Returns null when no such account exists. Otherwise the in-memory Organization is
        // attached to the account. If the organization is unknown, the account is still returned,
        // without one, and an error is logged.
        UserAccount acct = UserAccount.getAccount(accountID);
        
        if (acct == null)
        {
            // The account ID did not correspond to a valid user account.
            return null;
        }
        
        Organization org = organizations.get(acct.organizationID);
        if (org != null)
        {
            acct.setOrganization(org);
        }
        else
        {
            Log.error(LOG_ID, "The user account %s has an organizationID (%s) which does not correspond to an organization.",
                    acct, acct.organizationID);
        }
        
        return acct;
    }


    /**
     * Return the unit corresponding to a given IP address.
     * @param host The address.
     * @return The unit or null if no unit has that address.
     */
    public static Asset findUnitByAddress(String host)
    {
        // Looks for active message boards with this address first, then active SolarComm sensors.
        // With several matches it takes the first result and logs the count. The returned asset
        // comes from the in-memory map, so a unit present in the database but not loaded here
        // yields null. No match in either collection returns null.
        Asset ret = null;

        Query<MessageBoardInfo> query = getMorphiaDS().createQuery(MessageBoardInfo.class);
        query.filter("address =", host);
        query.filter("active =", true);
        query.useReadPreference(ReadPreference.nearest());

        List<MessageBoardInfo> results = query.asList();
        if (results.size() == 1)
        {
            return units.get(results.get(0).id.toString());
        }
        else if (results.size() > 1)
        {
            ret = units.get(results.get(0).id.toString());
            Log.info(LOG_ID, "There are %d MessageBoard units matching address %s, going with %s",
                    results.size(), host, ret.getLoggingID());
            return ret;
        }

        Query<SolarCommSensor.SolarCommSensorInfo> query2 = getMorphiaDS().find(SolarCommSensor.SolarCommSensorInfo.class);
        query2.filter("address =", host);
        query2.filter("active =", true);

        List<SolarCommSensor.SolarCommSensorInfo> results2 = query2.asList();
        if (results2.size() == 1)
        {
            return units.get(results2.get(0).id.toString());
        }
        else if (results2.size() > 1)
        {
            ret = units.get(results2.get(0).id.toString());
            Log.info(LOG_ID, "There are %d SolarComm units matching address %s, going with %s",
                    results2.size(), host, ret.getLoggingID());
            return ret;
        }

        Log.error(LOG_ID, "There is no unit with address %s", host);
        return ret;
    }


    public static int getUnitCount()
    {
        synchronized (units)
        {
            return units.size();
        }
    }
    
    
    public static ArrayList<Asset> getUnits()
    {
        ArrayList<Asset> list;
        synchronized(units)
        {
            // Returns a copy, so the battery and connectedness loops can iterate it safely while
            // units change.
            list = new ArrayList<>(units.values());
        }
        return list;
    }


    public static ConnectionManager getConnectionManager()
    {
        return connectionManager;
    }


    /**
     * Once a night, at 02:37 of the following day, clears global notifications on every unit. The
     * target is always tomorrow, so starting at 01:00 waits until 02:37 the next day, not the same
     * night. When the last measured query time is over one millisecond the night is skipped, and
     * the loop waits until the night after.
     */
    public static void globalNotificationsReaperLoop()
    {
		while (true)
		{
			try
			{
				Calendar c = Calendar.getInstance();
				c.get(Calendar.HOUR_OF_DAY);

				// Run the next day at 2:37 am.
				c.add(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 2);
				c.set(Calendar.MINUTE, 37);
				// The sleep is computed from the current time, and seconds are not zeroed, so the
				// run starts at 02:37 plus whatever seconds the clock showed.
				Utilities.sleep(c.getTimeInMillis() - System.currentTimeMillis());

                // Skip this round if mongo queries are slow.
                if (mongoQueryMonitorExecutionBenchmark > (1 * 1000 * 1000))
                {
                    continue;
                }
				
				// Clear global notifications on all units.
				Log.info(LOG_ID, "Reaping all units global notifications");
				for (Asset unit : units.values())
				{
					try
					{
						unit.reapGlobalNotifications();
					}
					catch (Exception | java.lang.Error ex)
					{
						Log.error(LOG_ID, "error reaping notifications on "+unit.getLoggingID()+": ", ex);
					}
				}
				Log.info(LOG_ID, "Global notifications reaping completed.");
			}
			catch (Exception | java.lang.Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
    }


    /**
     * Loads the server key pair and the truststore from files in the working directory and builds
     * one TLS context. Both socket factories used by the connection manager come from that
     * context. Any failure ends the process with status -1, because nothing can listen without
     * these factories.
     */
    private static void setupTrustStore()
    {
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream is = new FileInputStream("solarnet_server_keystore.jks"))
            {
                ks.load(is, FileUtils.slurp("solarnet_server_keystore.password").toCharArray());
            }
            kmf.init(ks, FileUtils.slurp("solarnet_server_keystore.password").toCharArray());

            KeyManager[] key_managers = kmf.getKeyManagers();

            KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream myKeyStream = new FileInputStream("truststore.ts"))
            {
                myTrustStore.load(myKeyStream, FileUtils.slurp("truststore.password").toCharArray());
            }


            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(myTrustStore);

            solartechSSLContext = SSLContext.getInstance("TLS");
            solartechSSLContext.init(key_managers, tmf.getTrustManagers(), null);

            solartechSSLSocketFactory = solartechSSLContext.getSocketFactory();
            solartechSSLServerSocketFactory = solartechSSLContext.getServerSocketFactory();


        }
        catch(Exception | java.lang.Error ex)
        {
            Log.error(LOG_ID, ex);
            System.exit(-1);
        }
    }


    /**
     * Checks a marker file on every call. initServer uses it to skip the sensor collector on
     * development machines.
     */
    public final static boolean inDevelopment()
    {
        try
        {
            File f = new File("/etc/run_in_dev_mode");
            return f.exists();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Records connectedness on five-minute boundaries. At 12:12 it adds 5 − 2 = 3 minutes and
     * zeroes the seconds, giving 12:15:00. At exactly 12:15 it adds 5 and waits for 12:20. Each
     * record uses that boundary time, not the wake time. Only active master message boards, arrow
     * boards and SolarComm sensors are recorded.
     */
    private static void unitConnectednessLoop()
    {
        while (true)
        {
            try
            {
                Calendar c = Calendar.getInstance();
                int min = c.get(Calendar.MINUTE);
                c.set(Calendar.SECOND, 0);
                c.add(Calendar.MINUTE, 5 - (min % 5));
                long next_time = c.getTimeInMillis();
                Utilities.sleep(next_time - System.currentTimeMillis());
                Log.info(LOG_ID, "Saving unit connectedness information.");
                Long now = (long)next_time;
                for (Asset a : getUnits())
                {
                    // Only active master message boards, arrow boards and SolarComm sensors are recorded.
                    if (   ((a instanceof MessageBoard)
                            || (a instanceof ArrowBoard)
                            || (a instanceof SolarCommSensor))
                         && a.isActive()
                         && a.isMaster())
                    {
                        a.recordConnectednessInformation(now);
                    }
                }
                Log.info(LOG_ID, "Completed saving unit connectedness information.");
			}
            catch (Exception | java.lang.Error ex)
			{
				Log.error("UnitConnectedness", ex);
				// After an error the loop pauses one second before working out the next boundary
				// again.
				Utilities.sleep(1000); // Prevent rapid failure from spamming the log at least.
			}
		}
	}

}
