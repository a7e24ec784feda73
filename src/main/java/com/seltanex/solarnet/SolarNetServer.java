/*
 * Starts and runs the server process. main parses flags, builds the TLS socket factories and reads
 * an optional canonical hostname. initServer then connects to two MongoDB databases, loads
 * configuration and organizations, and loads message boards, arrow boards, SolarTrak units,
 * foreign sensors, SolarComm sensors and cameras into static concurrent maps. It then starts
 * background loops and opens the network listeners. Those maps are the shared state that the
 * lookup helpers read, and that unitModified, organizationCreated and organizationUpdated keep in
 * step with peers. Several loops check the dormant flag and the collaborator's leavingServerPool
 * flag before doing work, and a typical loop wraps each pass in a try/catch that logs and carries
 * on, so one failed pass does not end the thread.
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
import com.seltanex.its.DBTrafficServiceRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.its.ItsSensorArchives;
import com.seltanex.its.ScenarioNode;
import com.seltanex.its.ScenarioNodeRoot;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.Reconnector;
import com.seltanex.partnerfeed.server.WazeHttpServer;
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.radarsensors.ModemCommunicator;
import com.seltanex.solarnet.radarsensors.SierraWirelessCommunicator;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.ThreadpoolThreadFactory;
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

public class SolarNetServer {
	public static final String SOFTWARE_VERSION = "SOLARNET-0.0.2";
	public static final String LOG_ID = "SolarNet";
	
  /**
   * Pairs a text key with a count for ThreadAnalyzer's report. Ordering is by count, then by key,
   * so after sort and reverse the largest count comes first and equal counts appear in reverse
   * alphabetical order. toString renders count 12 with key "Foo.bar" as "[12] Foo.bar".
   */
  private static final class ThreadAnalysisProperty implements Comparable<ThreadAnalysisProperty> {
    int count;
    String location;
    
    public ThreadAnalysisProperty(String l, int c) {
      count = c;
      location = l;
    }
    
    @Override
    public int compareTo(ThreadAnalysisProperty o) {
      int diff = count - o.count;
      if(diff != 0) { return diff; }
      return location.compareTo(o.location);
    }
    
    @Override
    public String toString() {
      return String.format("[%d] %s", count, location);
    }
  }
	
  /**
   * Readiness marker. initServer deletes it first thing, so a copy left by an earlier run cannot
   * signal readiness, and writes "ready" into it only after every listener has opened.
   * deleteOnExit removes it again when the JVM exits normally.
   */
  private static final File RUNNING_FILE = new File("/tmp/solarnet_running");
	
	//===========================================================================================
	// Database connection variables
	//===========================================================================================
	private static volatile MongoClient mongo = null;
	/**
	 * These fields are volatile because the two Mongo monitor threads swap in a new client,
	 * database and datastore on reconnect while other threads keep reading them. The main set
	 * points at database "SolarNet"+suffix and the SmartZone set at "SmartZone"+suffix.
	 */
	private static volatile MongoClient smartzoneMongo = null;
	private static volatile MongoDatabase mongoDB = null;
	private static volatile MongoDatabase smartzoneMongoDB = null;
	private static volatile Morphia morphia = null;
	/**
	 * What getMorphiaDS returns. makeDatabaseConnection replaces it on each successful reconnect
	 * and sets SOLARNET_MAX_WRITE_CONCERN as its default write concern.
	 */
	private static volatile Datastore morphiaDS = null;
	private static volatile Morphia smartzoneMorphia = null;
	private static volatile Datastore smartzoneMorphiaDS = null;
	
	public static SolarNetNotifier notifier;
	public static SolarNetMobileNotifier mobileNotifier;
	public static BlueTOADRequester blueTOADRequester;
	public static SmatsAPIRequester smatsAPIRequester;
	public static WazeHttpServer wazeHttpServer;
	public static SmartZoneDemoRadarSimulator smartZoneDemoRadarSim;
	public static SmartZoneSensorRecordKeeper smartZoneSensorRecordKeeper;
	public static TrafficServiceClientManager trafficServiceClientManager;
	/**
	 * Built once by setupTrustStore from the server key store and trust store. The two factories
	 * derived from it below are what the DirectConnectionManager in initServer uses for its TLS
	 * sockets.
	 */
	private static SSLContext solartechSSLContext;
	public static SSLSocketFactory solartechSSLSocketFactory;
	public static SSLServerSocketFactory solartechSSLServerSocketFactory;
	
	//===========================================================================================
	// Our hashtables of units and organizations.
	//===========================================================================================
	static ConcurrentHashMap<String, Asset> units = new ConcurrentHashMap<>(32768);
	/**
	 * Secondary index over the same Asset objects as units, keyed by SolarComm ID.
	 * getAssetBySolarCommID falls back to per-type database searches when an ID is missing here.
	 */
	static ConcurrentHashMap<String, Asset> unitsBySolarCommID = new ConcurrentHashMap<>(32768);
	/**
	 * Although concurrent, this map is read under synchronized(messageboards) by getMessageBoard
	 * and getMessageBoards. The units map is likewise locked by getUnits, getUnitCount and
	 * monitorUnitsConnected.
	 */
	static ConcurrentHashMap<String, MessageBoard> messageboards = new ConcurrentHashMap<>(16384);
	public static ConcurrentHashMap<String, ArrowBoard> arrowboards = new ConcurrentHashMap<>(16384);
	public static ConcurrentHashMap<String, SolarTrakUnit> solarTrakUnits = new ConcurrentHashMap<>(16384);
	public static ConcurrentHashMap<String, ForeignSensor> foreignSensors = new ConcurrentHashMap<>(16384);
	public static ConcurrentHashMap<String, SolarCommSensor> solarCommSensors = new ConcurrentHashMap<>(16384);
	public static ConcurrentHashMap<String, Camera> cameras = new ConcurrentHashMap<>(8192);
	/**
	 * Keyed by the organization's ObjectId as a string. Each insertion shown here also puts the
	 * same object into organizationsByName under its standardized name, and organizationUpdated
	 * re-keys that second map on a rename, so the two maps act as two views of one set.
	 */
	public static ConcurrentHashMap<String, Organization> organizations = new ConcurrentHashMap<>(8192);
	static SolarNetConfig config;
	
	public static ConcurrentHashMap<String, Organization> organizationsByName = new ConcurrentHashMap<>(8192);
	/**
	 * Starts true and stays so until wakeUp is called. While it is true, the condition evaluator
	 * and keep-alive loops skip their work; goDormant sets it back and drops peer connections.
	 */
	public static volatile boolean dormant = true;

	public static SolarNetCollaborator solarnetCollaborator;
	
	/**
	 * Cleared by the --inactive flag before initServer runs. When false, startup loads no units,
	 * font archive or SolarTrak monitor, and starts none of the notifier, SmartZone, billing,
	 * archiving, upgrader or XML-server services. The database connections, organizations, peer
	 * and client listeners, monitors and reapers still run.
	 */
	public static boolean activeServer = true;
	
	// Threads for the threadpool objects
	// This is the threadpool for connections to units (used by Asset objects)
	public static final ExecutorService connectionThreadPool = Executors.newFixedThreadPool(4096, new ThreadpoolThreadFactory("ConnectionPool"));
	
	// For threads related to reading and writing to the network.
	public static final ExecutorService ioThreadPool = Executors.newFixedThreadPool(1024, new ThreadpoolThreadFactory("IOPool"));
	
	// Used by organizations.
	public static final ExecutorService organizationThreadPool = Executors.newFixedThreadPool(48, new ThreadpoolThreadFactory("OrganizationPool"));
	
	// Used for evaluating notification conditions.
	public static final ExecutorService notificationThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("NotificationPool"));
	
	// Debug Log threadpool
	public static final ExecutorService debugLogThreadPool = Executors.newFixedThreadPool(8, new ThreadpoolThreadFactory("DebugLogPool"));
	
	// Upgrade threadpool
	public static final ExecutorService upgradeThreadPool = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("UpgradePool"));
	
	// Keep alive threadpool
	public static final ExecutorService keepAliveThreadPool = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("KeepAlivePool"));
	
	// Collaborator threadpool
	public static final ExecutorService collaboratorThreadPool = Executors.newFixedThreadPool(64, new ThreadpoolThreadFactory("CollaboratorPool"));
	
	// SolarTrak monitor threadpool
	public static final ExecutorService solarTrakMonitorThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("STMonitorPool"));
	
	// The smartzone threadpool is used to execute smartzone scenarios.
	public static final ExecutorService smartzoneThreadPool = Executors.newFixedThreadPool(128, new ThreadpoolThreadFactory("SmartZonePool"));
	
	// Webserver threadpool is used by our connection to the webserver
	public static final ExecutorService webserverThreadPool = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("WebserverPool"));
	
	// Webserver download threadpool
	public static final ExecutorService webDownloadThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("WebDownloadThreadPool"));
	
	/**
	 * Optional server lists for the two Mongo clients. Each non-empty line holds one address,
	 * either a plain host accepted by ServerAddress or "host::::port"; for example
	 * "dbhost::::27018" becomes host dbhost on port 27018.
	 */
	private static final File MONGO_SERVER_LIST_FILE = new File("mongo_servers.txt");
	private static final File MONGO_SMARTZONE_SERVER_LIST_FILE = new File("mongo_smartzone_servers.txt");
	
	//===========================================================================================
	// Other objects we use
	//===========================================================================================
	public static FontArchive fontArchive; // abstract canonical source for fonts
	private static SolarTrakMonitor solartrakMonitor;
	public static SolarNetLibrary referenceLibrary;

	static private SolarNetUpgrader upgrader;

	public static ArrayList<ClientCarrierConnection> clientConnections = new ArrayList<>();
	/**
	 * Clients that receive SmartZone execution records. smartzoneExecutionCompleted copies this
	 * list while holding its monitor, so the actual sends run outside the lock.
	 */
	public static ArrayList<RemoteConnection> executionRecordsMonitoringClients = new ArrayList<>();
	/**
	 * System.nanoTime stamp of the last dormant-to-awake transition. wakeUp resets it together
	 * with queriedAssignments, and only on that transition.
	 */
	public static long wakeUpTime = System.nanoTime();
	public static boolean queriedAssignments = false;
	private static DirectConnectionManager connectionManager;
	private static String databaseSuffix;
	private static SmartZoneSensorCollector smartZoneSensorCollector;
	
	/**
	 * nanoTime stamps used only for the elapsed-time lines in the diagnostic report.
	 * serverAnswerQueriesStartTime is set only after the listeners open and systemd has been
	 * notified.
	 */
	private static long serverStartTime;
	private static long serverAnswerQueriesStartTime;
	
	private static PeriodicMemoryMonitor periodicMemoryMonitor;
	
	/**
	 * Latest Mongo round-trip timings in nanoseconds, written every ten seconds by the two monitor
	 * threads. The main query benchmark also gates globalNotificationsReaperLoop, which reaps only
	 * when the last read took at most 1,000,000 ns, that is 1 ms.
	 */
	private static volatile long mongoQueryMonitorExecutionBenchmark = 0;
	private static volatile long mongoSmartzoneQueryMonitorExecutionBenchmark = 0;
	private static volatile long mongoWriteMonitorExecutionBenchmark = 0;
	private static volatile long mongoSmartzoneWriteMonitorExecutionBenchmark = 0;
	
	/**
	 * Written every five seconds by monitorUnitsConnected. The counts nest: connected units are
	 * counted only among active ones, and active units only among master ones, so connected <=
	 * active <= master.
	 */
	private static volatile int unitCountActive = 0;
	private static volatile int unitCountMaster = 0;
	private static volatile int unitCountConnected = 0;
	
	// Notification conditions by asset ID; only populated while the units are being loaded at startup.
	public static volatile ConcurrentHashMap<String, ArrayList<NotificationCondition>> startupNotificationConditionCache = null;
	
	private static BillingManager billingManager;
	private static ItsSensorArchives itsSensorArchives;

	/**
	 * Write concern acknowledged by two replica-set members with journaling. Both Mongo clients
	 * and both datastores use it as their default; the SmartZone monitor's heartbeat save
	 * overrides it with W1.
	 */
	public static final WriteConcern SOLARNET_MAX_WRITE_CONCERN = WriteConcern.W2.withJournal(true);

  private static OrganizationXMLServer xmlServer;
  
  /**
   * Cleared once all six asset kinds have been loaded, before the root account is created and
   * before any service thread or listener starts.
   */
  public static volatile boolean startingUp = true;
  
  /**
   * If present, its first line becomes the static hostname field in main. An empty line or a read
   * error leaves hostname null.
   */
  private static final File CANONICAL_HOSTNAME_FILE = new File("canonical_hostname.txt");
  
// ==================================================================================================================== //
// ================================================ SolarNetServer Startup ============================================ //
// ==================================================================================================================== //


	private static void initServer(String dbSuffix, String rootPW) {
		// Recorded before anything else, so the diagnostic "Time since start" also covers database
		// connection and unit loading.
		serverStartTime = System.nanoTime();
		
		databaseSuffix = dbSuffix;
		
		Log.info(LOG_ID, "SolarNet initializing");
		
		try {
			// Removing the marker first means the file can only read "ready" after this run
			// reaches its listeners.
			if(RUNNING_FILE.exists()) {
				RUNNING_FILE.delete();
			}
		} catch(Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
		
		try {
			
			//===========================================================================================
			// Do we need to initialize our database?
			//===========================================================================================
			
			makeDatabaseConnection();
			// Both connection methods log their own failures and swallow them. If the main
			// connection failed, morphiaDS is still null, a later datastore call throws, and the
			// outer catch logs it and ends initialization with no services started.
			makeSmartZoneDatabaseConnection();
			UniqueUnitIDGenerator.ensureDatabaseIsReady();

			//===========================================================================================
			// Ensure that our configurations exist.
			//===========================================================================================
			config = getMorphiaDS().get(SolarNetConfig.class, "config");
			
			// On a first start against an empty database the "config" document does not exist yet
			// and is created. A config without a reference library gets a new one named
			// "Reference", saved before referenceLibrary is published.
			if(config == null) {
				config = SolarNetConfig.createConfig(getMorphiaDS());
			}
			
			if(config.referenceLibrary == null) {
				config.referenceLibrary = SolarNetLibrary.getNewLibrary("Reference");
				getMorphiaDS().save(config);
			}

			referenceLibrary = config.referenceLibrary;
			
			//===========================================================================================
			// Initialize our SolarNetCollaborator object.
			//===========================================================================================
			solarnetCollaborator = new SolarNetCollaborator();

			//===========================================================================================
			// Ensure the font archive exists (only on the base set though)
			//===========================================================================================
			if(activeServer) {
				// Inactive servers skip this block, so fontArchive stays null there.
				fontArchive = getMorphiaDS().get(FontArchive.class, "mainArchive");
				if(fontArchive == null) {
					fontArchive = FontArchive.createFontArchive(getMorphiaDS());
				}
				fontArchive.initialize();
			}
			
			//===========================================================================================
			// Create our organization hashes.
			//===========================================================================================
			Log.info(LOG_ID, "Loading organizations.");
			
			boolean orgs_not_loaded = true;
			// Retries once a second with no limit, so startup blocks here until the organization
			// load succeeds. Later steps, such as the root-account creation below, look
			// organizations up in the maps this load fills.
			while(orgs_not_loaded) {
				try {
					Organization.loadOrganizations();
					orgs_not_loaded = false;
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, ex);
					Utilities.sleep(1000);
				}
			}
			
			//===========================================================================================
			// Launch our SolarTrakCopier object.
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Launching the SolarTrak monitor");
				// The monitor is created and its copier launched here, before the units load. Its
				// own start() is deferred until after the service threads further down.
				solartrakMonitor = new SolarTrakMonitor();
				solartrakMonitor.launchCopier();
			}
			
			// Loaded before any loadUnits call and set back to null once the cameras are loaded,
			// so the cache exists only while the unit loaders run. Code that reads it at any other
			// time sees null.
			loadNotificationConditionCache();
			
			//===========================================================================================
			// Load our units.
			//===========================================================================================
			
			Log.info(LOG_ID, "Loading message boards.");
			// Each asset kind is loaded in its own step, and each step is skipped on an inactive
			// server, which then holds no units in memory.
			if(activeServer) {
				MessageBoard.loadUnits();
			}
			
			Log.info(LOG_ID, "Loading arrow boards.");
			if(activeServer) {
				ArrowBoard.loadUnits();
			}
			
			Log.info(LOG_ID, "Loading in the SolarTrak units.");
			if(activeServer) {
				SolarTrakUnit.loadUnits();
			}
			
			//===========================================================================================
			// Load our foreign sensor units.
			//===========================================================================================
			Log.info(LOG_ID, "Loading in the Foreign sensors units.");
			if(activeServer) {
				ForeignSensor.loadUnits();
			}
			
			//===========================================================================================
			// Load our SolarComm sensor units.
			//===========================================================================================
			Log.info(LOG_ID, "Loading in the SolarCommSensor units.");
			if(activeServer) {
				SolarCommSensor.loadUnits();
			}
			
			//===========================================================================================
			// Load our camera units.
			//===========================================================================================
			Log.info(LOG_ID, "Loading cameras.");
			if(activeServer) {
				Camera.loadUnits();
			}
			
			clearNotificationConditionCache();
			
			// Okay, we're actually done with startup at the moment.
			startingUp = false;

			// Create the root account if we're starting in high level init mode.
			if(rootPW != null) {
			    // Runs only with --init. createOrganization returns an existing organization with
			    // the same standardized name rather than making a second one, so rerunning with
			    // --init reuses the root organization and passes a new root account to addUser.
			    Log.info(LOG_ID, "Creating the root account.");
				MsgCreateOrganization msg = new MsgCreateOrganization();
				msg.name = "SolarTech";
				msg.enabled = true;
				msg.comment = "";
				msg.enterprise = true;
				Organization org1 = createOrganization(msg);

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
				org1.addUser(na);
			}
			
			//===========================================================================================
			// Initialize the connection manager.
			//===========================================================================================
			int base_port = 2001;
			// Port plan derived from base_port: 2001 for clients, 2006 for client carriers, 2011
			// for peer servers, 2012 for organization lookup, 2013 for diagnostics and 2014 for
			// the webserver. The XML server uses 9199 separately.
			DirectConnectionManager cm;
			try {
				// If the manager cannot be built, connectionManager becomes null and each listen
				// call below throws. Those exceptions are caught and logged, so startup continues
				// without listeners; because the client listeners share one try, the upgrader, XML
				// server and readiness steps are skipped as well.
				cm = new DirectConnectionManager("127.0.0.1", solartechSSLSocketFactory, solartechSSLServerSocketFactory, false);
			} catch (IOException ex) {
				Log.error(LOG_ID, ex);
				cm = null;
			}
			connectionManager = cm;
			
			// Start the solarnet listener, in case there are other servers in the pool and they want to connect.
			try{
				// Opened ahead of joinSolarNet, whereas the client-facing listeners further down
				// open only after every service thread has started.
				connectionManager.listen((c) -> solarnetCollaborator.newConnection(c), base_port + 10, false, null);
			} catch (Exception ex) {
	      Log.error(LOG_ID, ex);
			}

			solarnetCollaborator.joinSolarNet();
			
			// The sensor collector runs only on an active server, and not when
			// /etc/run_in_dev_mode exists (see inDevelopment).
			if(activeServer && !inDevelopment()) {
				smartZoneSensorCollector = new SmartZoneSensorCollector();
				smartZoneSensorCollector.start();
			}
			
	        //===========================================================================================
			// Start our notifier thread.
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting notifier thread.");
				notifier = new SolarNetNotifier();
				notifier.start();
			}
			
		        //===========================================================================================
			// Start our mobile notifier thread.
			//===========================================================================================
			if(activeServer) {
			    Log.info(LOG_ID, "Starting mobile notifier thread.");
			    mobileNotifier = new SolarNetMobileNotifier();
			    mobileNotifier.start();
			}
			
			//===========================================================================================
			// Start our condition evaluation thread.
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the condition evaluator.");
				new Thread((Runnable)SolarNetServer::evaluateConditions, "evaluateConditions").start();
			}
			
			//===========================================================================================
			// Start the thread which does keep alive hits.
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the keep-alive thread.");
				new Thread((Runnable)SolarNetServer::runKeepAlives, "runKeepAlives").start();
			}
			
			//===========================================================================================
			// Start the SmartZone thread
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the SmartZone thread.");
				new Thread((Runnable)SolarNetServer::runSmartZone, "SmartZone").start();
			}
			
			//===========================================================================================
			// Start the BlueTOAD API fetcher
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting BlueTOAD processing thread.");
				blueTOADRequester = new BlueTOADRequester();
				blueTOADRequester.start();
			}
			
			//===========================================================================================
			// Start the SMATS API fetcher
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting SMATS processing thread.");
				// Unlike the requester just above, this one gets no start() call here. The fetch
				// helper further down calls doFetch on it directly.
				smatsAPIRequester = new SmatsAPIRequester();
			}
			
			//===========================================================================================
			// Start the Waze Partner Feed HTTP server.
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting Waze Partner Feed HTTP server thread.");
				wazeHttpServer = new WazeHttpServer();
			}
			
			//===========================================================================================
			// Start the SmartZone Demo Radar Simulator
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting SmartZone Demo Radar simulator thread.");
				smartZoneDemoRadarSim = new SmartZoneDemoRadarSimulator();
				smartZoneDemoRadarSim.start();
			}
			//===========================================================================================
			// Start the SmartZone Sensor execution record keeper
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the SmartZone sensor record keeping thread");
				smartZoneSensorRecordKeeper = new SmartZoneSensorRecordKeeper();
			}
			//===========================================================================================
			// Start the Battery Health Monitor
			//===========================================================================================
			if(activeServer) {
				// This thread gets no name here; runBatteryHealthMonitor renames itself once it
				// starts.
				new Thread((Runnable)SolarNetServer::runBatteryHealthMonitor).start();
			}
			//===========================================================================================
			// Start the Traffic serivices client manager
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the Traffic service client manager");
				trafficServiceClientManager = new TrafficServiceClientManager();
			}
			
			//===========================================================================================
			// Start the global notifications reaper and the memory monitor
			//===========================================================================================
			new Thread(SolarNetServer::globalNotificationsReaperLoop).start();
			
			// Runs on every server, active or not. The instance is kept so
			// handleDiagnosticConnection can read its thread count and free heap; both read 0
			// until the first pass, twenty minutes after start.
			new Thread(periodicMemoryMonitor = new PeriodicMemoryMonitor(), "Memory Manager").start();
			
			//===========================================================================================
			// Start the solartrak monitor
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the SolarTrak Monitor.");
				// Second half of the SolarTrak monitor startup that began before the unit loads.
				solartrakMonitor.start();
			}
			
			//===========================================================================================
			// Start the Status Message Center
			//===========================================================================================
			Log.info(LOG_ID, "Initializing the message center.");
			SolarNetStatusMessageCenter.intialize();
			
			//===========================================================================================
			// Start the Billing Manager
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the Billing Manager.");
				billingManager = new BillingManager();
				billingManager.start();
			}
			
			//===========================================================================================
			// Start the ITS Sensor archiving thread
			//===========================================================================================
			if(activeServer) {
				Log.info(LOG_ID, "Starting the ITS sensor archiver.");
				itsSensorArchives = new ItsSensorArchives();
				itsSensorArchives.start();
			}
			
			//===========================================================================================
			// Start the debug reaper thread
			//===========================================================================================
			Log.info(LOG_ID, "Loading the debug reaper.");
			// Reaping also runs on inactive servers.
			new Thread((Runnable)SolarNetServer::oldDataReaperLoop, "Old Data Reaper").start();
			
			//===========================================================================================
			// Start the Thread Analysis thread.
			//===========================================================================================
			new Thread(new ThreadAnalyzer(), "Thread Analyzer").start();
			
			//===========================================================================================
			// Start the Thread debugger thread.
			//===========================================================================================
			Log.info(LOG_ID, "Starting the thread debugger.");
			new Thread(new ThreadDebugDumper()).start();
			
			//===========================================================================================
			// Start the Mongo connection monitor thread.
			//===========================================================================================
			Log.info(LOG_ID, "Starting the mongo monitor.");
			// Each Mongo monitor measures round-trip time and also rebuilds its connection when a
			// MongoException surfaces, so it is what recovers a dropped database.
			new Thread((Runnable)SolarNetServer::monitorMongoConnection, "Mongo Monitor").start();
			
			//===========================================================================================
			// Start the smartzone Mongo connection monitor thread.
			//===========================================================================================
			Log.info(LOG_ID, "Starting the smartzone mongo monitor.");
			new Thread((Runnable)SolarNetServer::monitorSmartzoneMongoConnection, "Smartzone Mongo Monitor").start();
			
			//===========================================================================================
			// Start the Unit Connection Monitor
			//===========================================================================================
			Log.info(LOG_ID, "Starting connections monitor");
			new Thread((Runnable)SolarNetServer::monitorUnitsConnected, "Units Connected Monitor").start();
			
			//===========================================================================================
			// Start the Unit Connectedness data collection thread.
			//===========================================================================================
			Log.info(LOG_ID, "Starting the unit connectedness recording thread");
			new Thread((Runnable)SolarNetServer::unitConnectednessLoop, "Unit Connectedness Loop").start();
			
			try{
				// Client-facing listeners open last, after every service above has started. They
				// share one try with the upgrader, the XML server and the readiness steps, so a
				// failed listen skips all of those.
				connectionManager.listen((c)-> newClientConnection(connectionManager,c), base_port, true, null);
				connectionManager.listen((c)-> newClientCarrierConnection(connectionManager,c), base_port + 5, true, null);
				connectionManager.listen((c)-> handleOrganizationServerRequest(c), base_port + 12, false, null);
				connectionManager.listen((c)-> handleDiagnosticConnection(c), base_port + 13, false, null);
				connectionManager.listen((c)-> solarnetCollaborator.newWebserverConnection(c), base_port + 14, false, null);
				
				Log.info(LOG_ID, "Listening for incoming connections.");
				
				//===========================================================================================
				// Start the upgrader
				//===========================================================================================
				if(activeServer) {
				    upgrader = new SolarNetUpgrader();
				    upgrader.start();
				    Log.info(LOG_ID, "Started up the upgrader.");
				}
				
				//===========================================================================================
				// Start the ORG XML Server
				//===========================================================================================
				if(activeServer) {
		      xmlServer = new OrganizationXMLServer(9199);
		      (new Thread(xmlServer)).start();
		      Log.info(LOG_ID, "Started listening for ORG XML requests on port 9199");
				}
				
				//===========================================================================================
				// Tell systemd to set our state to "READY"
				//===========================================================================================
				
				try {
					// The marker file and systemd-notify are reached only after all five listeners
					// above have opened without throwing.
					FileUtils.writeFile(RUNNING_FILE, "ready");
					RUNNING_FILE.deleteOnExit();
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
				
				// Runtime.exec starts the notify process without waiting for it or reading its
				// output.
				Runtime.getRuntime().exec("/bin/systemd-notify --ready");
				Log.info(LOG_ID, "Told systemd we're ready.");

        // Left at 0 when any earlier step in this try throws.
        serverAnswerQueriesStartTime = System.nanoTime();
        
			} catch(Exception ex) {
			  Log.error(LOG_ID, ex);
			}
		} catch (UnknownHostException ex) {
		  Log.error(LOG_ID, ex);
		} catch (MongoException ex) {
		  Log.error(LOG_ID, ex);
		} catch (Exception | Error ex) {
		  // Anything else thrown during startup, including Errors, lands here. Initialization
		  // stops at that point, the method still returns normally, and the "finished" line below
		  // is logged either way.
		  Log.error(LOG_ID+"in the init!", ex);
		}
		
    Log.info(LOG_ID, "finished initializing, now running normally.");
	}
	
	/**
	 * Groups every NotificationCondition in the main database by assetID into
	 * startupNotificationConditionCache, reading from the primary in batches of 4096. Conditions
	 * with a null assetID are left out. If the read fails partway, the map keeps what was read so
	 * far rather than being reset.
	 */
	private static void loadNotificationConditionCache() {
		try{
			startupNotificationConditionCache = new ConcurrentHashMap<>(65536);
			Query<NotificationCondition> query = getMorphiaDS().find(NotificationCondition.class);
			FindOptions findopts = new FindOptions();
			findopts.readPreference(ReadPreference.primary());
			findopts.batchSize(4096);
			
			for(NotificationCondition c: query.fetch(findopts)) {
				String id = c.assetID;
				if(id != null) {
					if(startupNotificationConditionCache.containsKey(id) == false) {
						startupNotificationConditionCache.put(id, new ArrayList<NotificationCondition>());
					}
					
					startupNotificationConditionCache.get(id).add(c);
				}
			}
		} catch(Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Dropping the reference lets the cached conditions be garbage-collected once no unit loader
	 * is using them.
	 */
	private static void clearNotificationConditionCache() {
		startupNotificationConditionCache = null;
	}
	
	/**
	 * Builds a new client, database and Morphia datastore for "SolarNet"+databaseSuffix and
	 * publishes them in the static fields, closing the previous client only afterwards. initServer
	 * calls it once, and monitorMongoConnection calls it again after a MongoException. Failures
	 * are logged rather than rethrown, so a caller cannot tell success from failure.
	 */
	private static void makeDatabaseConnection() throws UnknownHostException {
		MongoClient old_mongo = mongo;
		try {
			Log.info(LOG_ID, "Making the connection to Mongo");
			
      // Limits the driver's own java.util.logging output to warnings and above. The logger is
      // shared, so this also applies to the SmartZone client.
      Logger mongoLogger = Logger.getLogger( "org.mongodb.driver" );
      mongoLogger.setLevel(Level.WARNING);
			
			// For example, --devel gives "SolarNetDev" and no flag gives "SolarNet".
			String db_name = "SolarNet"+databaseSuffix;
			ArrayList<ServerAddress> server_addresses = new ArrayList<>();
			
			if(MONGO_SERVER_LIST_FILE.exists()) {
				Log.info(LOG_ID, "Getting server list from %s", MONGO_SERVER_LIST_FILE);
				
				try {
					for(String line: FileUtils.slurpAsLines(MONGO_SERVER_LIST_FILE)) {
						if(!line.isEmpty()) {
							Log.info(LOG_ID, "Adding server %s", line);
							
							if(line.contains("::::")) {
							  String[] parts = line.split("::::");
							  server_addresses.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
							} else {
						      server_addresses.add(new ServerAddress(line));
							}
						}
					}
				} catch(Exception | Error ex) {
					// A bad line, such as one with a non-numeric port, ends the parse; addresses
					// read before it are kept.
					Log.error(LOG_ID, ex);
				}
				
				// With no usable address, the client falls back to localhost on the driver's
				// default port.
				if(server_addresses.isEmpty()) {
					Log.error(LOG_ID, "The list file was empty! Going with localhost as a backup.");
					server_addresses.add(new ServerAddress("localhost"));
				}
			} else {
				Log.info(LOG_ID, "No server list file found, going with localhost.");
				server_addresses.add(new ServerAddress("localhost"));
			}
			
			MongoClientOptions.Builder builder = MongoClientOptions.builder();
			// The connect timeout is 3 minutes and server selection waits up to 5 minutes. A
			// negative maxWaitTime lets a thread wait for a pooled connection without limit.
			builder.connectTimeout(180000);
			builder.serverSelectionTimeout(300000);
			builder.maxWaitTime(-1);
			// Allows up to 128 pooled connections per server, and 128 x 4096 = 524,288 threads may
			// queue for a connection before the driver rejects further waiters.
			builder.connectionsPerHost(128);
			builder.threadsAllowedToBlockForConnectionMultiplier(4096);
			builder.writeConcern(SOLARNET_MAX_WRITE_CONCERN);
			builder.readPreference(ReadPreference.primary());
			MongoClientOptions options = builder.build();
			// Authenticates as user "solarnet" against the target database. The password file's
			// content is trimmed, so a trailing newline in it is harmless.
			MongoCredential credential = MongoCredential.createCredential("solarnet", db_name, FileUtils.slurp("solarnet_mongo_password.txt").trim().toCharArray());
			mongo = new MongoClient(server_addresses, credential, options);
			
			
			// The loop repeats only when getDatabase throws, pausing 5 seconds each time. The
			// first success breaks out once the datastore has been set up.
			while(true) {
				try {
					mongoDB = mongo.getDatabase(db_name);
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, "error connection to mongo: ", ex);
					Utilities.sleep(5000);
					continue;
				}

				// Creates a fresh Morphia for each connection. All entity classes are mapped
				// before createDatastore so that ensureCaps and ensureIndexes see their
				// annotations; a class stored in the main database has to be mapped here too.
				morphia = new Morphia();
				try {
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
				    morphia.map(ForeignSensorInfo.class);
				    morphia.map(ClientDetailRecord.class);
				    morphia.map(SmartZoneCustomerPlan.class);
				    morphia.map(UnitConnectednessRecord.class);
				    morphia.map(OrganizationAPIKey.class);
				    morphia.map(DBNotificationMessages.class);
				    // createDatastore binds the mapped classes to this client. ensureCaps then
				    // creates capped collections for entities that declare a cap.
				    morphiaDS = morphia.createDatastore(mongo, db_name);
				    morphiaDS.ensureCaps();
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
				
				try {
					Log.info(LOG_ID, "Ensuring the Solarnet Mongo indexes.");
					// The true argument builds indexes in the background, so existing collections
					// stay usable while the indexes are created.
					morphiaDS.ensureIndexes(true);
					Log.info(LOG_ID, "Finished ensuring the Solarnet Mongo indexes.");
				} catch (Exception|Error e) {
					Log.error(LOG_ID, "There was a problem ensuring the Solarnet Mongo Indexes", e);
				}
				
				// Saves that pass no write concern of their own go out with W2 plus journal.
				morphiaDS.setDefaultWriteConcern(SOLARNET_MAX_WRITE_CONCERN);
				
				try {
					// The old client is closed only after the new datastore has been published.
					// Callers that fetch getMorphiaDS afresh move to the new client, while one
					// that kept the old datastore is left on the closed client.
					if(old_mongo != null) {
						Log.info(LOG_ID, "Disposing of old mongo connection.");
						old_mongo.close();
					}
				} catch (Exception|Error ex) {
					Log.error(LOG_ID, ex);
				}
				break;
			}
		} catch (Exception|Error ex) {
			Log.error(LOG_ID, ex);
		}
	 }
	
	/**
	 * Follows the same sequence as makeDatabaseConnection for the "SmartZone"+databaseSuffix
	 * database. It differs in user "smartzone", 64 connections per host (64 x 2048 = 131,072
	 * queued threads) and its own entity list. Here an exception from closing the old client is
	 * not caught locally and falls to the outer catch.
	 */
	private static void makeSmartZoneDatabaseConnection() throws UnknownHostException {
	    MongoClient old_mongo = smartzoneMongo;
		try {
			Log.info(LOG_ID, "Making the connection to Smartzone Mongo");
			
            Logger mongoLogger = Logger.getLogger( "org.mongodb.driver" );
            mongoLogger.setLevel(Level.WARNING);

			String db_name = "SmartZone"+databaseSuffix;

            ArrayList<ServerAddress> server_addresses = new ArrayList<>();
            
            if(MONGO_SMARTZONE_SERVER_LIST_FILE.exists()) {
                Log.info(LOG_ID, "Getting server list from %s", MONGO_SMARTZONE_SERVER_LIST_FILE);
                
                try {
                    for(String line: FileUtils.slurpAsLines(MONGO_SMARTZONE_SERVER_LIST_FILE)) {
                        if(!line.isEmpty()) {
                            Log.info(LOG_ID, "Adding server %s", line);
                            
                            if(line.contains("::::")) {
                              String[] parts = line.split("::::");
                              server_addresses.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
                            } else {
                              server_addresses.add(new ServerAddress(line));
                            }
                        }
                    }
                } catch(Exception | Error ex) {
                    Log.error(LOG_ID, ex);
                }
                
                // An empty list file falls back to localhost:27027, while a missing file falls
                // back to localhost on the driver's default port 27017.
                if(server_addresses.isEmpty()) {
                    Log.error(LOG_ID, "The list file was empty! Going with localhost:27027 as a backup.");
                    server_addresses.add(new ServerAddress("localhost", 27027));
                }
            } else {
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
    		MongoCredential credential = MongoCredential.createCredential("smartzone", db_name, FileUtils.slurp("smartzone_mongo_password.txt").trim().toCharArray());
            smartzoneMongo = new MongoClient(server_addresses, credential, options);
			
			
			while(true) {
				try {
					smartzoneMongoDB = smartzoneMongo.getDatabase(db_name);
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, "error connection to smartzone mongo: ", ex);
					Utilities.sleep(5000);
					continue;
				}

				smartzoneMorphia = new Morphia();
				try {
				    // Mapped classes for the SmartZone database. Several of them (the transient
				    // readings, customer plans, client details and scenario containers) are mapped
				    // in both datastores.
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
				    smartzoneMorphia.map(TrafficServiceSensorPayloadDBContainer.class);
				    smartzoneMorphia.map(TrafficServiceConfigurationDBContainer.class);
				    smartzoneMorphia.map(TransientTrafficAwareRouteServiceReading.class);
				    smartzoneMorphia.map(DBTrafficServiceRecord.class);
				    smartzoneMorphia.map(PartnerFeedInstanceDBContainer.class);
				    smartzoneMorphia.map(PartnerFeedExecutionRecordDBContainer.class);
				    smartzoneMorphia.map(PartnerFeedLiveStatusDBContainer.class);
				    smartzoneMorphia.map(PartnerFeedHistoryDBContainer.class);
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
				
				try {
				    // Datastore creation has its own try here, separate from the mappings, so a
				    // failed mapping still leaves a datastore to create.
				    smartzoneMorphiaDS = smartzoneMorphia.createDatastore(smartzoneMongo, db_name);
				    smartzoneMorphiaDS.ensureCaps();
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
				
				try {
				    Log.info(LOG_ID, "Ensuring Smartzone Mongo indexes.");
				    smartzoneMorphiaDS.ensureIndexes(true);
				    Log.info(LOG_ID, "Smartzone Mong indexes have been ensured.");
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, "There was an error when ensuring the Smartzone Mongo indexes: ", ex);
				}
				
				smartzoneMorphiaDS.setDefaultWriteConcern(SOLARNET_MAX_WRITE_CONCERN);
				
				if(old_mongo != null) {
					Log.info(LOG_ID, "Disposing of old smartzone mongo connection.");
					old_mongo.close();
				}
				break;
			}
		} catch (Exception|Error ex) {
			Log.error(LOG_ID, ex);
		}
	 }
	
	/**
	 * Runs twelve cleanup tasks in a fixed order, each in its own try, with a 10 second pause
	 * after each. One pass therefore spends 12 x 10 s = 120 s pausing and then sleeps 8 hours
	 * (28,800,000 ms), so passes start about 8 hours 2 minutes apart, plus the tasks' own run
	 * time.
	 */
	public static void oldDataReaperLoop() {
		long time_between_reaps = 8l * 60l * 60l * 1000l;	// Every eight hours
		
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
		
		while(true) {
			try {
				// Run each reaper in turn, pausing between them.
				for(Runnable reaper : reapers) {
					try {
						reaper.run();
					} catch(Exception | Error ex) {
						Log.error(LOG_ID, ex);
					}
					Utilities.sleep(10000);
				}
			} catch (Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
			
			Utilities.sleep(time_between_reaps);
		}
	}
	
	//===========================================================================================
	// Functions for incoming connections
	//===========================================================================================
	protected static void handleOrganizationServerRequest(ConnectionManagerConnection c) {
		// Answers a one-line lookup. The client sends an organization name, and the reply is one
		// line holding the hostname of the server that should handle it, or "[error]". A known
		// organization with an assigned server gets that server; an unknown organization, or one
		// with no assignment, gets a random pool server; with no pool server at all the reply is
		// "[error]". The connection is closed in every case.
		Log.info(LOG_ID, "Got an organization server connection from %s", c.getRemoteAddress());
		try {
			// If no line arrives within 30 seconds, readLine throws SocketTimeoutException, the
			// client gets no reply, and only a warning is logged.
			c.setSoTimeout(30000);	// 30 second deal.
			
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
			OutputStream out = c.getOutputStream();
			
			// A client that closes without sending a line makes readLine return null, so trim
			// throws; the general catch logs it.
			String org_name = in.readLine().trim();
			Organization org = getOrganizationByName(org_name);
			
			if(org == null) {
				ServerPoolServer s = solarnetCollaborator.getRandomServer();
				if(s != null) {
					// getBytes uses the platform default charset, and each reply ends with a bare
					// newline.
					out.write((s.hostname+"\n").getBytes());
				} else {
					out.write(("[error]\n").getBytes());
				}
			} else {
				ServerPoolServer s = org.assignedServer;
				if(s != null) {
					out.write((s.hostname+"\n").getBytes());
				} else {
					s = solarnetCollaborator.getRandomServer();
					if(s != null) {
						out.write((s.hostname+"\n").getBytes());
					} else {
						out.write(("[error]\n").getBytes());
					}
				}
			}
			
			out.flush();
		} catch (SocketTimeoutException ex) {
			Log.warn(LOG_ID, "No input received from %s", c.getRemoteAddress());
		} catch (Exception|Error ex) {
			Log.error(LOG_ID, ex);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Memory watchdog that runs on its own thread. Its two volatile fields hold the last pass's
	 * results, which handleDiagnosticConnection reads.
	 */
	private static class PeriodicMemoryMonitor implements Runnable {
		private static final String LOG_ID = "MEMORY";
		
		private volatile int activeThreadCount = 0;
		private volatile long freeMemoryInHeap = 0;
		
		@Override
		public void run() {
			// At 20 minute intervals force a GC; then, if we have less than 200 megs
			// of unallocated memory and less than 1/8 of our currently allocated
			// memory free, log and mail a warning.
			while(true) {
				Utilities.sleep(1200000);
				System.gc();
				
				long max = Runtime.getRuntime().maxMemory();
				long total = Runtime.getRuntime().totalMemory();
				freeMemoryInHeap = Runtime.getRuntime().freeMemory();
				activeThreadCount = Thread.activeCount();
				
				Log.info(LOG_ID, "After forced garbage collection, free memory is %.2fG (%d threads)", freeMemoryInHeap / 1073741824.0, activeThreadCount);
				// Worked case: a max of 8 GiB and a total of 7.9 GiB leave about 100 MiB
				// unallocated, under the 209,715,200-byte (200 MiB) limit. If free heap is then
				// 0.5 GiB, below 7.9/8 = about 0.99 GiB, both tests hold and the warning is
				// mailed. Either test alone does not trigger it.
				if(max - total < 200 * 1024 * 1024 && freeMemoryInHeap < total / 8) {
					Log.error(LOG_ID, "Our free memory has dropped to "+(freeMemoryInHeap >> 10)+"k");
					Properties props = new Properties();
					// Mail goes through an SMTP server on localhost port 25, and a send failure is
					// only logged. The shifts convert bytes to KiB (>> 10) and MiB (>> 20).
					props.put("mail.smtp.host", "localhost");
					props.put("mail.smtp.port", "25");
					
					Session session = Session.getInstance(props);
					Message message = new MimeMessage(session);
					try{
						message.setFrom(new InternetAddress("notifications@mailer.example"));
						message.setRecipient(Message.RecipientType.TO, new InternetAddress("ops-alerts@mailer.example"));
						message.setSubject("Low Memory Warning");
						message.setText(solarnetCollaborator.myHostname+" has but a mere "+(freeMemoryInHeap >> 10)+"k of free memory, out of "+(total >> 20)+"M, immediately after garbage collection.");
						Transport.send(message);
					} catch(Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
		}
	}
	
	//===========================================================================================
	// Functions for incoming client carrier connections (apps)
	//===========================================================================================
	private static void newClientCarrierConnection(DirectConnectionManager connectionManager, ConnectionManagerConnection c) {
		// Each accepted carrier connection gets its own ClientCarrierConnection, started at once
		// on the listener's callback.
		Log.info(LOG_ID, "Got new client carrier connection from %s", c.getRemoteAddress());
		ClientCarrierConnection ccc = new ClientCarrierConnection(connectionManager, c);
		ccc.start();
	}
		
	//===========================================================================================
	// Functions for incoming client connections (apps)
	//===========================================================================================
	private static void newClientConnection(Reconnector cm, ConnectionManagerConnection c) {
		// Same pattern as carrier connections, with the connection manager passed in as the
		// Reconnector.
		Log.info(LOG_ID, "Got new client connection from %s", c.getRemoteAddress());
		RemoteConnection cc = new ClientConnection(cm, c);
		cc.start();
	}
	
	
	//===========================================================================================
	// Trigger Condition Evaluation for Asset without connecting
	//===========================================================================================
	private static void evaluateConditions() {
		// Every 60 seconds, while awake and not leaving the pool, queues a condition evaluation
		// for each active asset. It iterates over a copy of units, so assets added or removed
		// mid-pass do not disturb the loop. Assets whose evaluatingConditions flag is still set
		// are skipped this pass. An interrupt during the sleep is logged and starts the next pass
		// early.
		while(true) {
			try {
				Thread.sleep(60000);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
			
			// If we're dormant, or we're trying to leave the serverpool gracefully, we don't evaluate conditions.
			if(dormant == false && solarnetCollaborator.leavingServerPool == false) {
				try {
					for(Asset a: new ArrayList<>(units.values())) {
						if(a.isActive() && a.evaluatingConditions == false) {
							// The asset's own notificationConditionsEvaluator object is what runs
							// on the 16-thread notification pool.
							notificationThreadPool.execute(a.notificationConditionsEvaluator);
						}
					}
				} catch(Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}
	
	/**
	 * Every 60 seconds, while awake and not leaving the pool, submits each unit's keep-alive task
	 * to the 32-thread keep-alive pool. A null from getKeepAliveRunnable means that unit has
	 * nothing to send this round. Each unit has its own try, so one failing unit does not stop the
	 * rest of the pass.
	 */
	private static void runKeepAlives() {
		while(true) {
			try {
				Thread.sleep(60000);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
			
			// If we're dormant, or we're trying to leave the serverpool gracefully, we don't run keep-alives.
			if(dormant == false && solarnetCollaborator.leavingServerPool == false) {
				try {
					for(Asset a: new ArrayList<>(units.values())) {
						try {
								
								Runnable r = a.getKeepAliveRunnable();
								if(r != null) {
									keepAliveThreadPool.submit(r);
								}
						} catch(Exception ex) {
							Log.error(LOG_ID, ex);
						}
					}
				} catch(Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}
	
	public static void doBlueToadFetch() {
		blueTOADRequester.doFetch();
	}
	
	public static void doSmatsApiFetch() {
		smatsAPIRequester.doFetch();
	}
	
	/**
	 * Stops and forgets the communicator that runSmartZone started for this sensor, while holding
	 * the sensor_runtimes lock. Once the entry is gone, the next runSmartZone pass starts a new
	 * communicator if the sensor still qualifies. A null sensor is ignored, and a sensor with no
	 * entry only logs a warning.
	 */
	public static void stopExternalSensorCollection(SmartzoneSensor s) {
		try {
			if(s != null) {
				synchronized(sensor_runtimes) {
					if(sensor_runtimes.containsKey(s)) {
						Log.info(LOG_ID, "Shutting down the sensor communicator for "+s.id);
						sensor_runtimes.get(s).rsProtocol.stop();
						sensor_runtimes.remove(s);
					} else {
						Log.warn(LOG_ID, "We couldn't shut down data collection for "+s.id);
					}
				}
			}
		} catch(Exception e) {
			Log.error(LOG_ID, "Exception when attempting to shut down the data collector for "+s, e);
		}
	}
	
	public static boolean smartZoneDebug = false;
	
	/**
	 * Communicators started by runSmartZone, keyed by sensor object. The presence of a key is what
	 * stops runSmartZone from starting a second communicator, and containsKey relies on
	 * SmartzoneSensor's equals and hashCode.
	 */
	static HashMap<SmartzoneSensor, ModemCommunicator> sensor_runtimes = new HashMap<>();
	
	/**
	 * Set by main from canonical_hostname.txt; stays null when the file is missing, empty or
	 * unreadable.
	 */
	public static String hostname = null;
	
	/**
	 * Replaces a stored demo radar unit that has no lane data. First, every stored demo unit with
	 * the same sensorID is removed and its ID recorded in demo_units_deleted. Then a fixed lane
	 * preset is picked by the first matching substring of the sensor's name, and a new unit of
	 * radar type 0 with those lanes is saved. If no preset matches, or the sensor is not found,
	 * the old unit is removed and nothing replaces it.
	 */
	public static void convertOldRadarSim(SmartZoneDemoRadarUnit unit) {
		try {
			// This local list shadows the static units map of assets.
			List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnits();
			for(SmartZoneDemoRadarUnit u : units) {
				if(u != null && u.sensorID != null && unit != null && unit.sensorID != null) {
					if(unit.sensorID.equals(u.sensorID)) {
						demo_units_deleted.add(u.sensorID);
						SmartZoneDemoRadarUnit.removeUnits(u.sensorID);
					}
				}
			}
			
			ArrayList<TransientSidefireRadarReading.Lane> lanes = new ArrayList<>();
			SmartzoneSensor sensor = SmartzoneSensor.getSensor(unit.sensorID);
			if(sensor != null) {
				String name = sensor.sensor.name;
				// Checks run in this order and the first hit wins. For example, a name such as
				// "SRS Demo 25" contains "SRS Demo 2" and gets the three-lane preset.
				if(name.contains("SRS Demo 2")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 27, 25, 60, 40.0, 3000.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(3, 29, 24, 60, 40.0, 2000.0, 8, 40, 12, 0));
				} else if(name.contains("SRS Demo 5")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
				} else if(name.contains("SRS Demo 10")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(3, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(4, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
				} else if(name.contains("SRS Demo 16")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
				} else if(name.contains("SRS Demo 19")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
				} else if(name.contains("Wavetronix sidefire")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
				} else if(name.contains("Houston Radar sidefire")) {
					lanes.add(new TransientSidefireRadarReading.Lane(1, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
					lanes.add(new TransientSidefireRadarReading.Lane(2, 25, 23, 60, 40.0, 2500.0, 8, 40, 12, 0));
				}
			} else {
				Log.warn(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG Couldn't find a sensor to identify this sensor name! "+unit.sensorID);
			}
			
			if(lanes.isEmpty() == false) {
				SmartZoneDemoRadarUnit new_unit = new SmartZoneDemoRadarUnit(0, unit.sensorID, lanes);
				new_demo_units++;
				new_unit.save();
			}
		} catch(Exception e) {
			Log.error(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG problem converting old unit: "+unit.sensorID, e);
		}
	}
	
	/**
	 * Tallies for the summary that runSmartZoneTransitionOperations prints once the conversion
	 * finishes.
	 */
	private static HashSet<String> demo_units_deleted = new HashSet<>();
	private static int new_demo_units = 0;
	
	/**
	 * Marked finished at the end of runSmartZoneTransitionOperations, inside a block synchronized
	 * on the lock itself.
	 */
	static WaitLock transition_lock = new WaitLock();
	
	/**
	 * One-time fix-ups run at the start of the SmartZone thread. The first pass sets each source
	 * lane of type-0 sensors to -1 and saves a sensor only if something changed. The second pass
	 * converts type-0 demo radar units that have no lanes. Each pass has its own try, so a failure
	 * in the first still lets the second run before the lock is finished.
	 */
	private static void runSmartZoneTransitionOperations() {
		System.out.println("Running Transitional SmartZone Operations.");
		try {
			int sensors_updated = 0;
			for(SmartzoneSensor s : SmartzoneSensor.getSensors(0)) {
				boolean should_save = false;
				if(s.sensor != null) {
					for(MsgItsDataSources.ItsSource source : s.sensor.sourcesProvided) {
						if(source.lane != -1) {
							should_save = true;
							source.lane = -1; 
						}
					}
				}
				
				if(s.source != null && s.source.lane != -1) {
					s.source.lane = -1;
					should_save = true;
				}
				
				if(should_save) {
					sensors_updated++;
					s.save();
				}
			}
			System.out.println("Updated "+sensors_updated+" doppler sensors with correct default lane.");
		} catch(Exception e) {
			Log.error(LOG_ID, "runSmartZoneTransitionOperations encountered an error.", e);
		}
		
		try {
			List<SmartZoneDemoRadarUnit> demo_units = SmartZoneDemoRadarUnit.getRadarSimUnits();
			for(SmartZoneDemoRadarUnit demo_unit : demo_units) {
				if(demo_unit.radarType == 0 && demo_unit.lanes == null) {
					convertOldRadarSim(demo_unit);
				}
			}
			System.out.println("Deleted "+demo_units_deleted.size()+" old demo units, and saved "+new_demo_units+" new units.");
		} catch(Exception e) {
			Log.error(LOG_ID, "runSmartZoneTransitionOperations encountered an error.", e);
		}
		
		System.out.println("Completed Transitional SmartZone Operations.");
		
		synchronized(transition_lock) {
			transition_lock.finish();
		}
	}
	
	private static void runSmartZone() {
		// Runs to completion before the loop starts, so the conversion is done before sensors are
		// scanned.
		runSmartZoneTransitionOperations();
		
		Log.info(LOG_ID, "SmartZone Thread starting.");
		
		// Each iteration has two halves separated by a 60 second sleep. First, sensors are
		// reconciled with running communicators and message boards; then each active scenario of
		// an organization this server handles is built and handed to the SmartZone pool.
		while(true) {
			try{
				// Once per minute we check on the situation with our sensors.
				
				try {
					// Handles type-0 sensors (logged as Doppler radar). With both port and IP set,
					// and an IP not starting with "10.1", a modem communicator with fixed vendor
					// and model strings is started once and remembered in sensor_runtimes. With
					// the port or IP missing, the message board whose ID matches the sensor is
					// flagged as a SmartZone sensor instead. A type-0 sensor with a port and an IP
					// starting with "10.1" gets neither.
					for(SmartzoneSensor s : SmartzoneSensor.getSensors(0)) {
						try {
							if(s.sensor != null) {
								if(s.sensor.port != null && s.sensor.ipAddress != null) {
									if(!sensor_runtimes.containsKey(s) && !s.sensor.ipAddress.startsWith("10.1")) {
									    // The port is parsed here. A non-numeric port throws, and
									    // the per-sensor catch logs it before moving on to the
									    // next sensor.
									    SierraWirelessCommunicator swc = new SierraWirelessCommunicator("Sierra Wireless", "", s.sensor.ipAddress, Integer.parseInt(s.sensor.port), "Houston Radar", "DR500");
									    swc.start();
									    sensor_runtimes.put(s, swc);
									}
								} else {
									MessageBoard mb = getMessageBoard(s.sensor.id);
									if(mb != null && mb.isSmartZoneSensor() == false) {
										Log.info(LOG_ID, "Setting up unit %s as a smartzone sensor", mb.getLoggingID());
										mb.setSmartZoneSensor(true);
									}
								}
							}
						} catch (Exception|Error ex) {
							Log.error(LOG_ID, "Error with Doppler Radar "+s, ex);
						}
					}
					
					for(SmartzoneSensor s : SmartzoneSensor.getSensors(1)) {
						try {
							if(s.sensor != null) {
								if(s.sensor.port != null && !s.sensor.ipAddress.startsWith("10.1")) {
									if(!sensor_runtimes.containsKey(s)) {
									    SierraWirelessCommunicator swc = new SierraWirelessCommunicator("Sierra Wireless", "", s.sensor.ipAddress, Integer.parseInt(s.sensor.port), "Wavetronix", "HD");
									    swc.start();
									    sensor_runtimes.put(s, swc);
									}
								} else {
									MessageBoard mb = getMessageBoard(s.sensor.id);
									if(mb != null && mb.isSmartZoneSensor() == false) {
										Log.info(LOG_ID, "Setting up unit %s as a smartzone sensor", mb.getLoggingID());
										mb.setSmartZoneSensor(true);
									}
								}
							}
						} catch (Exception|Error ex) {
							Log.error(LOG_ID, "Error with Side-Fire Radar "+s, ex);
						}
					}
					
					// Type-3 sensors only flag their message board. This loop has no per-sensor
					// try, so an exception here skips the remaining type-3 sensors for this pass
					// and jumps to the catch below.
					for(SmartzoneSensor s: SmartzoneSensor.getSensors(3)) {
						MessageBoard mb = getMessageBoard(s.sensor.id);
						if(mb != null) {
							if(mb.isSmartZoneSensor()==false) {
								Log.info(LOG_ID, "Setting up unit %s as a smartzone sensor", mb.getLoggingID());
								mb.setSmartZoneSensor(true);
							}
						} else {
							Log.error(LOG_ID, "We have a sensor with ID %s but no such messageboard.", s.sensor.id);
						}
					}
				} catch (Exception|Error ex) {
					Log.error(LOG_ID, ex);
				}
				
				Log.debug(LOG_ID, "The runtime has "+sensor_runtimes.size()+" sensors.");
				
				// The first scenario pass therefore starts one minute after the transition
				// operations finish.
				Utilities.sleep(60*1000);
				
				try {
					Log.info(LOG_ID, "Going through a SmartZone main loop.");
				    long start = System.nanoTime();
				    ScenarioMessageDBContainer[] scenarios = ScenarioMessageDBContainer.getAllScenarios();
					for(ScenarioMessageDBContainer scenario : scenarios) {
						try {
							if(scenario.message.active) {
								Organization org = getOrganizationById(scenario.organizationID);
								
								// Scenarios of organizations handled by another server in the pool
								// are skipped here.
								if(solarnetCollaborator.isOrganizationLocal(org)) {
									Log.debug(LOG_ID, "Evaluating scenario %s (%s)", scenario, org.name);
									
									// The node tree is built on this thread; only its execute call
									// runs on the pool, and the same pool is passed in to execute.
									ScenarioNodeRoot node = ScenarioNode.getNodes(org, scenario.message);
									
									smartzoneThreadPool.submit( () -> {node.execute(smartzoneThreadPool);});
								}
							} else {
								Log.debug(LOG_ID, "Ignoring inactive scenario %s", scenario);
							}
						} catch (Exception|Error ex) {
							Log.error(LOG_ID, "Problem with SmartZone scenario "+(scenario!=null?scenario:"[null]")+": ", ex);
						}
					}
					long finish = System.nanoTime();
					// The measured time covers fetching and submitting scenarios, not their
					// execution, which runs asynchronously on the pool.
					Log.info(LOG_ID, "SmartZone processing took %.3fms", (double)(finish-start)/1000000.0);
			    } catch (Exception|Error ex) {
			    	Log.error(LOG_ID, ex);
			    }
			} catch(Exception|Error ex) {
				Log.error(LOG_ID, "Problem in the SmartZone thread: ", ex);
			}
		}
	}
	
	/**
	 * After a 10 minute delay, sleeps until the next 08:00 or 20:00 local time and then runs the
	 * daily battery check on each non-SolarTrak unit. At 07:15 the target is 08:00 the same day;
	 * at 13:00 it is 20:00; at 21:30 (hour 20 or later) it is 08:00 the next day. Minutes and
	 * seconds are zeroed, but milliseconds are kept from the current time.
	 */
	private static void runBatteryHealthMonitor() {
		Utilities.sleep(10*60*1000);	// Wait 10 minutes before starting.
		Log.info(LOG_ID, "Battery Health Checker thread starting.");
		long now;
		Thread.currentThread().setName("BatteryHealthMonitor");
		Calendar cal = Calendar.getInstance();
		
	    while(true) {
	    	try{
				now = System.currentTimeMillis();
				cal.setTimeInMillis(now);
				
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				if(hour < 8) {
					cal.set(Calendar.HOUR_OF_DAY, 8);
				} else if(hour < 20) {
					cal.set(Calendar.HOUR_OF_DAY, 20);
				} else {
					cal.add(Calendar.DATE, 1);
					cal.set(Calendar.HOUR_OF_DAY, 8);
				}
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				long wait_time = cal.getTimeInMillis() - now;
				Utilities.sleep(wait_time);
				
				// getUnits returns a copy, and each unit has its own try, so one failure does not
				// skip the rest.
				for(Asset a: getUnits()) {
					if(a instanceof SolarTrakUnit) {
						continue;
					}
					
					try {
						a.examineDailyBatteryHealth();
					} catch (Exception|Error ex) {
						Log.error(LOG_ID, "Error processing "+a.getLoggingID()+": ", ex);
					}
				}
	    	} catch (Exception|Error ex) {
	    		Log.error(LOG_ID, "Problem in the BatteryHealthChecker thread: ", ex);
	    	}
	    }
	}
	
	/**
	 * Idempotent. The log lines print on every call, but peer connections are killed and the
	 * collaborator informed only on the awake-to-dormant transition.
	 */
	public static void goDormant() {
		Log.info(LOG_ID, "Going dormant.");
		System.out.println("!!!!!!!!!!!!!!!!!!!!!! Going Dormant.");
		if(!dormant) {
			dormant = true;
			
			SolarNetCollaborator.killSolarNetConnections();
			solarnetCollaborator.goDormant();
		}
	}
	
	public static void wakeUp() {
		Log.info(LOG_ID, "Waking up from being dormant.");
		System.out.println("!!!!!!!!!!!!!!!!!!!!!! Waking up from dormancy.");
		
		// wakeUpTime and queriedAssignments are reset only when actually leaving dormancy; a
		// repeat call just leaves dormant false.
		if(dormant) {
			wakeUpTime = System.nanoTime();
			queriedAssignments = false;
		}
		dormant = false;
	}
	
	/**
	 * Applies a peer's change notice to the in-memory asset. When the notice names a different
	 * organization than the unit's current one, or the unit has none, the unit is handed to the
	 * new organization's addAsset. If that organization is not in the map, the unit stays where it
	 * was and an error is logged. In either case the unit then reloads its persistent data. An
	 * unknown unit ID only logs an error.
	 */
	public static void unitModified(String unitID, MsgUnitChanged msg) {
		Log.debug(LOG_ID, "unitModified(%s, %s)", unitID, msg);
		
		Asset unit = units.get(unitID);
		if(unit != null) {
			Log.debug(LOG_ID, "    %s => %s", unitID, (unit.organization+"."+unit));
			if(unit.organization == null || msg.orgID.equals(unit.organization.id.toString()) == false) {
				Organization org;
				synchronized(organizations) {
					org = organizations.get(msg.orgID);
				}
				if(org != null) {
					Log.info(LOG_ID, "%s has moved to organization %s", unit.getLoggingID(), org.name);
					Organization old_org = unit.organization;
					org.addAsset(unit);
					Log.info(LOG_ID, "Moved unit %s in runtime data structures from %s to %s", unit.getName(), old_org != null ? old_org.name : "[null]", org.name);
				} else {
					Log.error(LOG_ID, "Unit %s.%s moved to non-existant organization (ID %s)", unit.organization != null ? unit.organization.name : "[null]", unit.getName(), msg.orgID);
				}
			}
			unit.reloadPersistentData();
		} else {
			Log.error(LOG_ID, "Got a modification notice for a unit which does not appear to exist: %s => %s", unitID, msg);
		}
	}
	
	/**
	 * Asset type codes handled here are 0 for a message board, 2 for an arrow board and 4 for a
	 * camera. Any other code, including 1 and 3, is only logged as unrecognized.
	 */
	public static void unitCreated(Organization organization, String unitID, int assetType) {
		try {
			if(assetType == 0) {
				MessageBoard.newUnit(organization, unitID);
			} else if(assetType == 2) {
				ArrowBoard.loadUnitFromDatabase(organization, unitID);
			} else if(assetType == 4) {
				Camera.loadUnit(organization, unitID);
			} else {
				Log.error(LOG_ID, "Unrecognized asset type in unitCreated()");
			}
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Returns the existing organization, without notifying peers, when its standardized name is
	 * already known. Otherwise the new organization is added to both maps and then announced
	 * through the collaborator.
	 */
	public static Organization createOrganization(MsgCreateOrganization msg) {
		String name = msg.name;
		
		if(organizationsByName.containsKey(Organization.standardizeName(name))) {
			return organizationsByName.get(Organization.standardizeName(name));
		}
		
		Organization org = Organization.getNewOrganization(msg);
		synchronized(organizations) {
			organizations.put(org.id.toString(), org);
		}
		synchronized(organizationsByName) {
			organizationsByName.put(org.getStandardizedName(), org);
		}
		
		solarnetCollaborator.weCreatedAnOrganization(org);
		
		return org;
    }
	
	/**
	 * Reads the new organization from the primary, so the peer's fresh write is visible, adds it
	 * to both maps, and only then calls init.
	 */
	public static void organizationCreated(ObjectId orgID) {
		Log.info(LOG_ID, "A peer created a new organization with ID %s", orgID.toString());
		Query<Organization> query = getMorphiaDS().find(Organization.class, "_id =", orgID);
		query.useReadPreference(ReadPreference.primary());
		query.disableCursorTimeout();
		Organization org = query.get();
		organizations.put(org.id.toString(), org);
		organizationsByName.put(org.getStandardizedName(), org);
		
		org.init();
	}
	
	/**
	 * The ID key never changes, so only organizationsByName needs re-keying. That happens only
	 * when the refreshed standardized name differs from the one captured before the refresh.
	 */
	public static void organizationUpdated(ObjectId id) {
		Organization org = organizations.get(id.toString());
		String old_name = org.getStandardizedName();
		Log.info(LOG_ID, "Peer updated organization %s", org.name);
		
		org.refreshFromDatabase();
		if(!org.getStandardizedName().equals(old_name)) {
			// Name changed
			synchronized(organizationsByName) {
				organizationsByName.remove(old_name);
				organizationsByName.put(org.getStandardizedName(), org);
			}
		}
	}
	
	/**
	 * Parses flags into a map holding "db" (the database suffix) and optionally "rootPW". The
	 * default suffix is empty, giving "SolarNet"; --devel gives "Dev" and --test gives "Test", and
	 * the later flag wins, so "--devel --test" yields "Test". --init consumes the next argument as
	 * the root password and exits with status 1 if none follows. --inactive is applied directly to
	 * activeServer, and other arguments are ignored.
	 */
	private static HashMap<String, String> processArgs(final String[] arguments) {
		HashMap<String, String> args = new HashMap<>(arguments.length);
		args.put("db", "");
		
		for(int i = 0; i < arguments.length; i++) {
			String arg = arguments[i];
			
			if("--devel".equals(arg)) {
				args.put("db", "Dev");
			} else if("--test".equals(arg)) {
				args.put("db", "Test");
			} else if("--init".equals(arg)) {
				if(i >= arguments.length - 1) {
					System.out.println("Init must be followed by the password to use for the root account.");
					System.exit(1);
				}
				args.put("rootPW", arguments[i+1]);
				i++;
			} else if("--inactive".equals(arg)) {
			   activeServer = false;
			} else if("".equals(arg)) {
			}
		}
		
		return args;
	}
	
	public static void main(final String[] arguments) {
		
		// The trust store has to be set up before initServer, because the connection manager and
		// its listeners use the socket factories it creates. setupTrustStore exits the process if
		// it fails.
		HashMap<String, String> args = processArgs(arguments);
		
		System.out.println("================================================================================================================================");
		
		Log.info(LOG_ID, "Setting up the trust store.");
		
		setupTrustStore();
		
		if(CANONICAL_HOSTNAME_FILE.exists()) {
			try {
				hostname = FileUtils.slurpFirstLine(CANONICAL_HOSTNAME_FILE);
			} catch (Exception ex) {
				hostname = null;
			}
			if("".equals(hostname)) {
				hostname = null;
			}
			Log.info(LOG_ID, "Using canonical hostname \"%s\"", hostname);
		}
		
		initServer(args.get("db"), args.get("rootPW"));
	}

	
	/**
	 * Tries three lookups in turn: organizationsByName, then a scan of organizations comparing
	 * standardized names, then a database query on normalizedName from the primary. A database hit
	 * is re-checked against the map, since another thread may have inserted the organization
	 * meanwhile; otherwise it is added to both maps and initialized. Returns null when all three
	 * miss. A hit from the scan is returned without being added to organizationsByName.
	 */
	public static Organization getOrganizationByName(String organization) {
		String org_name = Organization.standardizeName(organization);
		
		Organization org = organizationsByName.get(org_name);
		
		if(org == null) {
			Log.warn(LOG_ID, "Unable to find organization \"%s\"", organization);
			
			for(Organization o : organizations.values()) {
				if(org_name.equals(o.getStandardizedName())) {
					return o;
				}
			}
			
			Query<Organization> query = getMorphiaDS().createQuery(Organization.class);
			query.useReadPreference(ReadPreference.primary());
			query.filter("normalizedName =", org_name);
			org = query.get();
			if(org != null) {
				Log.warn(LOG_ID, "We don't have an organization in runtime datastructures, but found it in the database!");
				if(organizationsByName.containsKey(org_name)) {
					Log.info(LOG_ID, "Actually found it in the runtime datastructures now!");
					org = organizationsByName.get(org_name);
				} else {
					Log.warn(LOG_ID, "Inserting the database organization object into runtime.");
					organizations.put(org.id.toString(), org);
					organizationsByName.put(org.getStandardizedName(), org);
					
					org.init();
				}
			}
		}
		
		return org;
	}
	
	public static Organization getOrganizationById(String id) {
		return organizations.get(id);
	}
	
	public static Organization[] getOrganizations() {
		return organizations.values().toArray(Organization.NULL_ARRAY);
	}

	public static Organization getSolarTechOrganization() {
		return organizationsByName.get("solartech");
	}

	public static Asset getAsset(String id) {
		return units.get(id);
	}

	/**
	 * Falls back to database searches when the ID is not indexed, trying message boards, arrow
	 * boards, SolarTrak units and SolarComm sensors in that order. Cameras and foreign sensors are
	 * not searched. Returns null when all four miss.
	 */
	public static Asset getAssetBySolarCommID(String solarCommID) {
		Asset a = unitsBySolarCommID.get(solarCommID);
		if(a != null) {
			return a;
		} else {
			Log.info(LOG_ID, "Couldn't find %s in unitsBySolarCommID, trying the unit-specific ways which will search the database.", solarCommID);
			a = MessageBoard.findBySolarCommID(solarCommID);
			if(a == null) {
				a = ArrowBoard.findBySolarCommID(solarCommID);
			}
			if(a == null) {
				a = SolarTrakUnit.findBySolarCommID(solarCommID);
			}
			if(a == null) {
				a = SolarCommSensor.findBySolarCommID(solarCommID);
			}
			if(a != null) {
				Log.info(LOG_ID, "Found %s in the database, even though it wasn't in the runtime structures!", a);
			}
		}
		
		return a;
	}

	public static MessageBoard getMessageBoard(String id) {
		synchronized (messageboards) {
			return messageboards.get(id);
		}
	}

	/**
	 * Returns a copy taken under the map's lock, so callers can iterate it freely.
	 */
	public static List<MessageBoard> getMessageBoards() {
		synchronized (messageboards) {
			return new ArrayList<>(messageboards.values());
		}
	}
	
	public static ArrowBoard getArrowBoard(String id) {
		synchronized (arrowboards) {
			return arrowboards.get(id);
		}
	}

	/**
	 * Looks up the target firmware version for a hardware revision in the "info" UpdateInfo
	 * document. When the document is missing or has no entry at that index, the version is built
	 * from the revision, so revision 3 gives "TRAFIX-3.0.0".
	 */
	public static String getTargetTRAFFIXVersion(int hardwareRevision) {
		UpdateInfo info = getMorphiaDS().get(UpdateInfo.class, "info");
		if(info != null && hardwareRevision < info.traffix.length) {
			return info.traffix[hardwareRevision];
		}

		return "TRAFIX-" + hardwareRevision + ".0.0";
	}

	/**
	 * An upgrade counts when it carries the TRAFIX tag, is marked critical, and compareVersions
	 * returns false for the unit's current version but true for the target. A single such upgrade
	 * makes the result true. Every upgrade is checked, so the release-date order does not affect
	 * the result.
	 */
	public static boolean isUpgradeCritical(String targetVersion, String softwareVersion) {
		Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag" , "TRAFIX");
	        query.useReadPreference(ReadPreference.primary());
		query.order("releaseDate");
			
		boolean critical = false;
		for(Upgrade u : query.fetch()) {
			if(!Utilities.compareVersions(softwareVersion, u.version) && Utilities.compareVersions(targetVersion, u.version) && u.critical) { 
				critical = true; 
			}
		}
		return critical;
	}
	
	/**
	 * Same test as isUpgradeCritical, using the important flag instead of critical.
	 */
	public static boolean isUpgradeImportant(String targetVersion, String softwareVersion) {
		Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag" , "TRAFIX");
	        query.useReadPreference(ReadPreference.primary());
		query.order("releaseDate");
			
		boolean important = false;
		for(Upgrade u : query.fetch()) {
			if(!Utilities.compareVersions(softwareVersion, u.version) && Utilities.compareVersions(targetVersion, u.version) && u.important) {
				important = true;
			}
		}
		return important;
	}
	
	/**
	 * Unlike the two checks above, this read may go to the nearest replica-set member. Versions
	 * not starting with "TRAFIX", or containing "inhouse" or "-c", are left out; the rest keep
	 * their release-date order.
	 */
	public static List<String> getReleasedTRAFIXVersions() {
		Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag", "TRAFIX");
		query.useReadPreference(ReadPreference.nearest());
		query.order("releaseDate");

		List<String> versions = new ArrayList<>();
		for(Upgrade upgrade : query.fetch()) {
			if(upgrade.version.startsWith("TRAFIX") && !upgrade.version.contains("inhouse") && !upgrade.version.contains("-c")) {
				versions.add(upgrade.version);
			}
		}

		return versions;
	}

	/**
	 * Loads a prepared upgrade image from upgrades/upgrade_<from>_to_<to>.stu; for example,
	 * versions A and B map to upgrades/upgrade_A_to_B.stu. Returns null when the file is missing
	 * or cannot be read.
	 */
	public static byte[] getUpgrade(String fromVersion, String toVersion) {
            File f = new File("upgrades/upgrade_" + fromVersion + "_to_" + toVersion + ".stu");
		if(f.exists()) {
			try {
				return FileUtils.slurpData(f);
			} catch(Exception ex) {
				Log.warn(LOG_ID, ex);
			}
		}
		return null;
	}
	
	/**
	 * Every hour, writes a zip holding one entry, stacks.txt, with each thread's stack trace. The
	 * file name comes from the day of month and hour: a dump taken on the 7th at 14:xx goes to
	 * /var/log/solarnet/7-14.txt, which is a zip despite the .txt name, and is overwritten when
	 * that day and hour come round again.
	 */
	private static final class ThreadDebugDumper implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    Calendar cal = Calendar.getInstance();
                    String filename = String.format("/var/log/solarnet/%d-%02d.txt", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                    
                    try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filename))) {
                        ZipEntry entry = new ZipEntry("stacks.txt");
                        entry.setMethod(ZipOutputStream.DEFLATED);
                        out.putNextEntry(entry);
                        
                        FileUtils.writeAllStackTraces(out);
                    }
                } catch (Exception | Error ex) {
                    Log.error(LOG_ID, ex);
                }
                
                Utilities.sleep(1000l*60l*60l);
            }
        }
        
    }
	
    /**
     * Every 10 minutes, groups live threads by location and by name and logs the most common of
     * each. A location is the top frame plus the first deeper frame from a class whose name
     * contains "com.seltanex", or plus the second frame when none does. A one-frame stack uses
     * just that frame, and an empty stack counts as "none".
     */
    private static final class ThreadAnalyzer implements Runnable {
        
        @Override
        public void run() {
            while(true) {
                Utilities.sleep(1000*60*10);
                
                try {
                    Map<String, Integer> locations = new HashMap<>();
                    
                    Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
                    
                    for(StackTraceElement[] point : traces.values()) {
                        String l;
                        if(point.length > 1) {
                            l = point[0].getClassName()+"."+point[0].getMethodName()+" from ";
                            
                            boolean found = false;
                            // Starting at 1 skips the top frame, which is already part of the key.
                            for(int i = 1; i < point.length; i++) {
                                if(point[i].getClassName().contains("com.seltanex")) {
                                    l += point[i].getClassName()+"."+point[i].getMethodName();
                                    found = true;
                                    break;
                                }
                            }
                            
                            if(found == false) {
                                l += point[1].getClassName()+"."+point[1].getMethodName();
                            }
                        } else if(point.length > 0) {
                            l = point[0].getClassName()+"."+point[0].getMethodName();
                        } else {
                            l = "none";
                        }
                        
                        if(!locations.containsKey(l)) {
                            locations.put(l, 0);
                        }
                        
                        locations.put(l, locations.get(l) + 1);
                    }
                    
                    ArrayList<ThreadAnalysisProperty> locs = new ArrayList<>();
                    for(String l : locations.keySet()) {
                        locs.add(new ThreadAnalysisProperty(l, locations.get(l)));
                    }
                    
                    // Sorting ascending and then reversing puts the highest counts first; equal
                    // counts then appear in reverse alphabetical order.
                    Collections.sort(locs);
                    Collections.reverse(locs);
                    
                    Log.info(LOG_ID, "Top four thread locations:\n%s\n%s\n%s\n%s", locs.get(0), locs.get(1), locs.get(2), locs.get(3));
                    
                    Map<String, Integer> names = new HashMap<>();
                    for(Thread t : traces.keySet()) {
                        String name = t.getName();
                        
                        if(!names.containsKey(name)) {
                            names.put(name, 0);
                        }
                        
                        names.put(name, names.get(name) + 1);
                    }
                    
                    ArrayList<ThreadAnalysisProperty> n = new ArrayList<>();
                    for(String l : names.keySet()) {
                        n.add(new ThreadAnalysisProperty(l, names.get(l)));
                    }
                    
                    Collections.sort(n);
                    Collections.reverse(n);
                    
                    Log.info(LOG_ID, "Top eight thread names:\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s", n.get(0), n.get(1), n.get(2), n.get(3), n.get(4), n.get(5), n.get(6), n.get(7));
                    
                } catch(Exception | Error ex) {
                    Log.error(LOG_ID, ex);
                }
            }
        }
    }

	/**
	 * Writes a plain-text status report and closes the connection; nothing is read from the
	 * client. Elapsed times are nanoTime differences. The thread count and heap figures come from
	 * the memory monitor's last pass, and the Mongo timings are the main-database monitor's,
	 * converted from nanoseconds to milliseconds.
	 */
	private static void handleDiagnosticConnection(ConnectionManagerConnection c) {
		try{
			PrintWriter out = new PrintWriter(c.getOutputStream());
			
			long now = System.nanoTime();
			
			out.println("SolarNetServer");
			out.printf("Time since start: %s\n", Utilities.formatElapsedTime(now - serverStartTime));
			out.printf("Time answering queries: %s\n", Utilities.formatElapsedTime(now - serverAnswerQueriesStartTime));
			out.printf("Thread Count: %d\n", periodicMemoryMonitor.activeThreadCount);
			out.printf("Available Heap: %.2fG\n", periodicMemoryMonitor.freeMemoryInHeap / 1073741824.0);
			out.printf("Active MB Connectors: %d\n", MessageBoard.countRunningConnectors());
			out.printf("Mongo Query Time: %.2fms\n", mongoQueryMonitorExecutionBenchmark / 1000000.0);
			out.printf("Mongo Save Time: %.2fms\n", mongoWriteMonitorExecutionBenchmark / 1000000.0);
			out.printf("Leader: %s\n", solarnetCollaborator.leader != null ? solarnetCollaborator.leader.hostname : "[null]");
			out.printf("Assigned Units: %d\n", unitCountMaster);
			out.printf("Active Assigned Units: %d\n", unitCountActive);
			out.printf("Connected Assigned Units: %d\n", unitCountConnected);
			out.printf("Active Server: %b\n", activeServer);
			out.printf("ClientCarrierConnections: %d\n", ClientCarrierConnection.getConnectedClientCount());

			out.flush();
		} finally {
			c.close();
		}
	}
	
	/**
	 * All interchange unit reports are deleted first and then rebuilt unit by unit, so readers see
	 * a partly rebuilt set until the loop ends.
	 */
	public static void regenerateInterchangeUnitReports() {
		Log.info(LOG_ID, "Regenerating interchange reports");
		SolarTrakMonitor.interchangeMorphiaDS.delete(SolarTrakMonitor.interchangeMorphiaDS.createQuery(UnitReportMessage.class));
		
		for(Asset a : units.values()) {
			a.updateInterchangeReport(true);
		}
		Log.info(LOG_ID, "    finished regenerating interchange reports.");
	}
	
	/**
	 * Stops the XML server and closes the connection manager on which initServer opened its port
	 * listeners.
	 */
	public static void stopAcceptingConnections() {
      xmlServer.stop();
      connectionManager.close();
	}
	
	public static Mongo getMongo() {
		return mongo;
	}
	
	public static MongoDatabase getMongoDB() {
		return mongoDB;
	}
	
	/**
	 * Returns whichever datastore is current. Reconnects replace it and close the old client, so a
	 * caller that holds on to the returned object across a reconnect is left on a closed client.
	 */
	public static Datastore getMorphiaDS() {
		return morphiaDS;
	}
	
	public static Datastore getSmartzoneMorphiaDS() {
		return smartzoneMorphiaDS;
	}
	
	/**
	 * Every 10 seconds, upserts a heartbeat document keyed by this host's name and reads it back
	 * from the primary. A MongoException from either call triggers makeDatabaseConnection. The
	 * write benchmark runs from before the save to the start of the read, so it includes building
	 * the query; the read benchmark covers the get call alone.
	 */
	public static void monitorMongoConnection() {
		final String LOG_ID = "MongoMonitor";
		
		while(true) {
			try {
				try{
					MongoConnectionMonitor m = new MongoConnectionMonitor();
					m.id = solarnetCollaborator.myHostname;
					m.timestamp = System.currentTimeMillis();
					
					long save_time = System.nanoTime();
					// Saving with an existing id replaces that document, so there is one heartbeat
					// document per host rather than a growing collection.
					getMorphiaDS().save(m);
					long query_compilation_time = System.nanoTime();
					Query<MongoConnectionMonitor> query = getMorphiaDS().createQuery(MongoConnectionMonitor.class);
					query.useReadPreference(ReadPreference.primary());
					query.filter("_id =", m.id);
					
					long query_start_time = System.nanoTime();
					m = query.get();
					long query_finish_time = System.nanoTime();
					
					Log.info(LOG_ID, "Save took %1.3fms Query took %1.3fms (%1.3fms, %1.3fms)", (query_finish_time-query_start_time)/1000000.0, (query_finish_time-query_compilation_time)/1000000.0,(query_start_time-query_compilation_time)/1000000.0,(query_finish_time-query_start_time)/1000000.0);
					
					mongoWriteMonitorExecutionBenchmark = query_start_time - save_time;
					mongoQueryMonitorExecutionBenchmark = query_finish_time - query_start_time;
				} catch(MongoException ex) {
					Log.info(LOG_ID, "Encountered a mongo error.");
					Log.error(LOG_ID, ex);
					Log.info(LOG_ID, "Reinitializing mongo.");
					makeDatabaseConnection();
				}
			} catch (MongoException ex) {
				Log.error(LOG_ID, "Encountered a mongo exception while trying to recover mongo: ", ex);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, "Encountered a non-mongo error in the mongo monitoring thread: ", ex);
			}
			Utilities.sleep(10000);
		}
	}
	
	/**
	 * Same heartbeat against the SmartZone database, but saved with W1 instead of the default W2
	 * plus journal. A MongoException here rebuilds the SmartZone connection.
	 */
	public static void monitorSmartzoneMongoConnection() {
		final String LOG_ID = "SmartzoneMongoMonitor";
		while(true) {
			try {
				try{
					MongoConnectionMonitor m = new MongoConnectionMonitor();
					m.id = solarnetCollaborator.myHostname;
					m.timestamp = System.currentTimeMillis();
					
					long save_time = System.nanoTime();
					InsertOptions iopts = new InsertOptions();
					iopts.writeConcern(WriteConcern.W1);
					getSmartzoneMorphiaDS().save(m, iopts);
					long query_compilation_time = System.nanoTime();
					Query<MongoConnectionMonitor> query = getSmartzoneMorphiaDS().createQuery(MongoConnectionMonitor.class);
					FindOptions findopts = new FindOptions();
					findopts.readPreference(ReadPreference.primary());
					query.filter("_id =", m.id);
					
					long query_start_time = System.nanoTime();
					m = query.get(findopts);
					long query_finish_time = System.nanoTime();
					
					Log.info(LOG_ID, "Save took %1.3fms Query took %1.3fms (%1.3fms, %1.3fms)", (query_finish_time-query_start_time)/1000000.0, (query_finish_time-query_compilation_time)/1000000.0,(query_start_time-query_compilation_time)/1000000.0,(query_finish_time-query_start_time)/1000000.0);
					mongoSmartzoneWriteMonitorExecutionBenchmark = query_start_time - save_time;
					mongoSmartzoneQueryMonitorExecutionBenchmark = query_finish_time - query_start_time;
				} catch(MongoException ex) {
					Log.info(LOG_ID, "Encountered a mongo error.");
					Log.error(LOG_ID, ex);
					Log.info(LOG_ID, "Reinitializing mongo.");
					makeSmartZoneDatabaseConnection();
				}
			} catch (MongoException ex) {
				Log.error(LOG_ID, "Encountered a mongo exception while trying to recover smartzone mongo: ", ex);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, "Encountered a non-mongo error in the smartzone mongo monitoring thread: ", ex);
			}
			Utilities.sleep(10000);
		}
	}
	
	/**
	 * Heartbeat document used by both monitors; noClassnameStored keeps the class name out of the
	 * stored document. The id is the collaborator's hostname, so each server owns one document per
	 * database.
	 */
	@Entity(noClassnameStored=true)
	public static final class MongoConnectionMonitor {
		@Id String id;
		long timestamp;
	}
	
	/**
	 * The inner loop has no exit of its own. Every five seconds it counts units from a copy of the
	 * map taken under the map's lock, and the outer loop restarts it only after an exception. With
	 * 10 master units, of which 8 are active and 6 of those connected, the fields become 10, 8 and
	 * 6.
	 */
	private static void monitorUnitsConnected() {
		final String LOG_ID = "UnitsConnectedMonitor";
		while(true) {
			try {
				
				for(Utilities.sleep(5000);;Utilities.sleep(5000)) {
					ArrayList<Asset> assets;
					synchronized (units) {
						assets = new ArrayList<>(units.values());
					}
					
					int active = 0;
					int master = 0;
					int connected = 0;
					
					for(Asset a : assets) {
						if(a.isMaster()) {
							master++;
							if(a.isActive()) {
								active++;
								if(a.isConnected()) {
									connected++;
								}
							}
						}
					}
					
					unitCountMaster = master;
					unitCountActive = active;
					unitCountConnected = connected;
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	/**
	 * Converts the hex string with new ObjectId, which throws IllegalArgumentException for a
	 * malformed ID.
	 */
	public static UserAccount findUserAccount(String accountID) {
		return findUserAccount(new ObjectId(accountID));
	}
	
	/**
	 * Attaches the in-memory organization to the loaded account. An account whose organizationID
	 * is unknown is still returned, without an organization, and null is returned when no account
	 * exists.
	 */
	public static UserAccount findUserAccount(ObjectId accountID) {
		UserAccount acct = UserAccount.getAccount(accountID);
		if(acct != null) {
			Organization org = organizations.get(acct.organizationID);
			if(org != null) {
				acct.setOrganization(org);
			} else {
				Log.error(LOG_ID, "The user account %s has an organizationID (%s) which does not correspond to an organization.", acct, acct.organizationID);
			}
		}
		
		return acct;
	}
	
	
	
	/**
	 * Prefers an active unit with the address, searching in three passes. With smartzoneOnly set,
	 * an active message board or SolarComm sensor is tried first. The second pass accepts any
	 * active unit, and the last pass accepts any unit, with a warning. Returns null only when no
	 * unit has the address. A unit's address matches by its host part (without ":port"); if
	 * assetInfo.address is null for a unit, that unit never matches.
	 */
	public static Asset getUnitByAddress(String address, boolean smartzoneOnly) {
		for(Asset a : units.values()) {
			if(a.isActive() && address.equals(hostOf(a.assetInfo.address))) {
				if(smartzoneOnly) {
					if(a instanceof MessageBoard || a instanceof SolarCommSensor) {
					    return a;
					}
				} else {
					return a;
				}
			}
		}
		
		// Without smartzoneOnly, the first pass has already accepted any active unit, so this pass
		// can only find something new when the filter was on.
		if(smartzoneOnly) {
			for(Asset a : units.values()) {
				if(a.isActive() && address.equals(hostOf(a.assetInfo.address))) {
					return a;
				}
			}
		}
		
		for(Asset a : units.values()) {
			if(address.equals(hostOf(a.assetInfo.address))) {
				Log.warn(LOG_ID, "Request for unit with address %s return an inactive or non-smartzone unit (%s)", address, a);
				return a;
			}
		}
		
		Log.warn(LOG_ID, "Request for unit with address %s, but we don't have a unit with that address.", address);
		return null;
	}
	
	/** The host part of a unit's connection address ("host" or "host:port"), as SolartechCommunicator splits it. */
	private static String hostOf(String address) {
		if(address == null)
			return null;
		if(address.startsWith("vpn:"))
			address = address.substring(4);
		int colon = address.lastIndexOf(':');
		if(colon > 0)
			address = address.substring(0, colon);
		return address;
	}
	
	/**
	 * Looks units up in the database by exact stored address, not by host part: active message
	 * boards first (from the nearest member), then active SolarComm sensors. With several matches,
	 * the first result is used. The asset comes from the units map, so the result can be null when
	 * the matching asset is not loaded on this server, and it is null when nothing matches.
	 */
	public static Asset findUnitByAddress(String host) {
		Asset ret = null;
		Query<MessageBoardInfo> query = getMorphiaDS().createQuery(MessageBoardInfo.class);
		query.filter("address =", host);
		query.filter("active =", true);
		query.useReadPreference(ReadPreference.nearest());
		List<MessageBoardInfo> results = query.asList();
		
		if(results.size() == 1) {
			return units.get(results.get(0).id.toString());
		} else if (results.size() > 1) {
			ret = units.get(results.get(0).id.toString());
			Log.info(LOG_ID, "There are %d MessageBoard units matching address %s, going with %s", results.size(), host, ret.getLoggingID());
			return ret;
		} else {
			Query<SolarCommSensor.SolarCommSensorInfo> query2 = getMorphiaDS().find(SolarCommSensor.SolarCommSensorInfo.class);
			query2.filter("address =", host);
			query2.filter("active =", true);
			List<SolarCommSensor.SolarCommSensorInfo> results2 = query2.asList();
			if(results2.size() == 1) {
				return units.get(results2.get(0).id.toString());
			} else if (results2.size() > 1) {
				ret = units.get(results2.get(0).id.toString());
				Log.info(LOG_ID, "There are %d SolarComm units matching address %s, going with %s", results2.size(), host, ret.getLoggingID());
				return ret;
			}
		}
		
		Log.error(LOG_ID, "There is no unit with address %s", host);
		return ret;
	}
	
	public static int getUnitCount() {
		int size;
		synchronized(units) {
			size = units.size();
		}
		return size;
	}
	
	/**
	 * A copy taken under the map's lock, as with getMessageBoards.
	 */
	public static ArrayList<Asset> getUnits() {
		synchronized(units) {
			return new ArrayList<>(units.values());
		}
	}
	
	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}
	
	/**
	 * Once a day, around 02:37 local time on the following day, asks each unit to reap its global
	 * notifications. Seconds and milliseconds are kept from the current time, so an iteration
	 * starting at 14:05:12 sleeps until 02:37:12. The run is skipped when the last main-database
	 * query took over 1 ms (1,000,000 ns), and the loop waits for the next day.
	 */
	public static void globalNotificationsReaperLoop() {
		while(true) {
			try {
				Calendar c = Calendar.getInstance();
				c.get(Calendar.HOUR_OF_DAY);
				
				// Tomorrow at 2:37.
				c.add(Calendar.DATE, 1);
				c.set(Calendar.HOUR_OF_DAY, 2);
				c.set(Calendar.MINUTE, 37);
				Utilities.sleep(c.getTimeInMillis() - System.currentTimeMillis());
				if(mongoQueryMonitorExecutionBenchmark <= 1000000) {
					Log.info(LOG_ID, "Reaping all units global notifications");
					// Each unit has its own try, so one failure is logged and the rest are still
					// reaped.
					for(Asset unit : units.values()) {
						try {
							unit.reapGlobalNotifications();
						} catch(Exception|Error ex) {
							Log.error(LOG_ID, "error reaping notifications on "+unit.getLoggingID()+": ", ex);
						}
					}
					Log.info(LOG_ID, "Global notifications reaping completed.");
				}
			} catch (Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	/**
	 * Builds the TLS context from solarnet_server_keystore.jks, which holds the server's identity,
	 * and truststore.ts, which holds trusted peers. The password files are read without trimming,
	 * so each must contain exactly the password with no trailing newline. Any failure ends the
	 * process with status -1, because the listeners depend on the socket factories built here.
	 */
	private static void setupTrustStore() {
		try{
			// First load the server key store for the key manager
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			
			try(FileInputStream is = new FileInputStream("solarnet_server_keystore.jks")) {
				ks.load(is, FileUtils.slurp("solarnet_server_keystore.password").toCharArray());
			}
			
			kmf.init(ks, FileUtils.slurp("solarnet_server_keystore.password").toCharArray());
			KeyManager[] key_managers = kmf.getKeyManagers();

			// Do the same for the trust manager
			KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try(FileInputStream myKeyStream = new FileInputStream("truststore.ts")) {
				myTrustStore.load(myKeyStream, FileUtils.slurp("truststore.password").toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(myTrustStore);
			// Create the JVM trust context
			solartechSSLContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use the platform's default source.
			solartechSSLContext.init(key_managers, tmf.getTrustManagers(), null);
			
			solartechSSLSocketFactory = solartechSSLContext.getSocketFactory();
			solartechSSLServerSocketFactory = solartechSSLContext.getServerSocketFactory();
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
			System.exit(-1);
		}
	}
	
	/**
	 * Development mode is signalled only by the existence of /etc/run_in_dev_mode.
	 */
	public static final boolean inDevelopment() {
		try{
			File f = new File("/etc/run_in_dev_mode");
			return f.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Every five minutes, records connectedness for active master message boards, arrow boards and
	 * SolarComm sensors. The target is the next multiple of five minutes: at 10:07:42 the minute
	 * is 7, 5 - 7 % 5 = 3 is added and the seconds zeroed, giving 10:10:00; at 10:10:30 a full 5
	 * is added, giving 10:15:00. Milliseconds are kept from the current time.
	 */
	private static void unitConnectednessLoop() {
		while(true) {
			try {
				Calendar c = Calendar.getInstance();
				int min = c.get(Calendar.MINUTE);
				
				// Normalize to zero seconds.
				c.set(Calendar.SECOND, 0);
				
				// Normalize to every 5 minutes.
				c.add(Calendar.MINUTE, 5 - min % 5);
				
				long next_time = c.getTimeInMillis();
				
				Utilities.sleep(next_time - System.currentTimeMillis());
				
				// Now that we're at a "round" time, we save off some data.
				Log.info(LOG_ID, "Saving unit connectedness information.");
				// The recorded timestamp is the planned time, not the moment the sleep actually
				// ended, so records line up on the five-minute marks.
				Long now = next_time;
				for(Asset a : getUnits()) {
					if(a instanceof MessageBoard || a instanceof ArrowBoard || a instanceof SolarCommSensor) {
						if(a.isActive() && a.isMaster()) {
							a.recordConnectednessInformation(now);
						}
					}
				}
				Log.info(LOG_ID, "Completed saving unit connectedness information.");
			} catch (Exception|Error ex) {
				Log.error("UnitConnectedness", ex);
				// A one-second pause after an error keeps a failing pass from spinning.
				Utilities.sleep(1000);
			}
		}
	}
	
	public static ItsSensorArchives getSensorArchiver() {
		return itsSensorArchives;
	}

	/**
	 * Fills in display names on a finished execution record and forwards it to each monitoring
	 * client. The scenario title is looked up by organization and scenario ID, with a placeholder
	 * when it is missing, and each error gets its source's name or "[unknown]". Clients are copied
	 * under the list's lock and sent to outside it, with one try per client, so one failed send
	 * does not stop the others.
	 */
	public static void smartzoneExecutionCompleted(ExecutionRecord execRec) {
	    try {
	    	MsgScenarioList.ScenarioMsg scenario = ScenarioMessageDBContainer.getScenario(execRec.organizationID, execRec.scenarioID);
	    	if(scenario != null) {
	    		execRec.scenarioName = ScenarioMessageDBContainer.getScenario(execRec.organizationID, execRec.scenarioID).title;
	    	} else {
	    		execRec.scenarioName = " ---- SCENARIO-NAME NOT FOUND ---- ";
	    	}
	    	for(ExecutionRecord.ExecutionError arError : execRec.errors) {
	    	    try {
	    	        SmartzoneSensor sensor = SmartzoneSensor.getSensor(arError.sourceID);
	    	        if(sensor!=null && sensor.source != null) {
	    	            arError.sourceName = sensor.source.name;
	    	        } else {
	    	            arError.sourceName = "[unknown]";
	    	        }
	    	    } catch(Exception|Error ex) {
	    	        Log.error(LOG_ID, ex);
	    	    }
	    	}
	    	
	    	ArrayList<RemoteConnection> connections;
	    	
	    	synchronized(executionRecordsMonitoringClients) {
	    	    connections = new ArrayList<>(executionRecordsMonitoringClients);
	    	}
	    	
	    	for(RemoteConnection rc : connections) {
	    	    try {
	    	        rc.sendSmartZoneExecutionRecord(execRec);
	    	    } catch (Exception|Error ex) {
	    	        Log.error(LOG_ID, ex);
	    	    }
	    	}
	    } catch(Exception|Error ex) {
	        Log.error(LOG_ID, ex);
	    }
	}
}
