/*
 * Runs the desktop client's main window and its session with a pool of servers. main checks the
 * Java version, reads command-line flags and saved preferences, installs a combined trust manager
 * and then schedules createWindowFrame on the Swing thread. createWindowFrame builds the single
 * CommandCenter instance and its menu bar, then starts initializeNetworkData on a new thread; that
 * thread waits for the startup update check, logs in through connectToSolarNet and finally has
 * showGUI place the tab tree in the frame. Server messages arrive through the two inner packet
 * handler classes, which build PowerUnit objects into the shared assets map and pass them to one
 * page per unit type. The static controlCenter field holds that instance, and the static helpers
 * reach everything through it, so none of them may run before createWindowFrame has set it.
 */
package com.seltanex.commandcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZone;
import com.seltanex.smartzone.SmartZoneDemoManager;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.WaitLock;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.Utilities;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Random;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.Benchmarks;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUnitPerformanceHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.RunnableWithParameter;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.util.CsvExporter;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.Collections;
import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import com.google.gson.Gson;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TextDialog;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAuthenticate;
import com.seltanex.solarnet.SolarNetStatusMessageCenter.StatusMessage;
import com.seltanex.util.ExtensionFilter;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import com.seltanex.gui.CloseableTabLabel;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.UnZip;
import java.io.FileReader;
import java.io.InterruptedIOException;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import com.seltanex.info.InformationDaemon;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Objects;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.BadBatteryReportData;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;


/**
 * Also serves as a Comparator over UnitData ids, as the ChangeListener for both tab panes, as the
 * rendering OperatingEnvironment (most of those methods near the end return fixed answers) and as
 * the DisconnectListener that starts a reconnect when the server connection drops.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
    /**
     * Preference keys for the two upgrade-channel checkboxes. The menu code, getUpgradeURLs and
     * getJreUpgradeURLs spell out the same key strings literally instead of using these constants,
     * so renaming a key means changing every occurrence of the text.
     */
    private static final String PREF_USE_CC_INHOUSE_RELEASES = "Command Center Use Development Upgrades";
	private static final String PREF_USE_CC_PRE_RELEASES = "Command Center Use Pre-Release Upgrades";

	/**
	 * Host names tried at login. A --server= argument replaces the whole list with its
	 * comma-separated value before the constructor runs. connectToSolarNet works on a shuffled
	 * copy, while switchOrganization matches these entries by prefix against the name a server
	 * returns.
	 */
	public static String[] SOLARNET_SERVERS = { "server1.example", "server2.example" };
    
    
	/**
	 * Logged at startup. connectToSolarNet, the client details, the About box, the release-notes
	 * editor and the update check each use the same text written as a literal, so changing the
	 * version means changing every one of those strings as well.
	 */
	public static final String VERSION = "1.2.0-inhouse1";

    /**
     * Read by createSequenceBuffer, which turns each entry into one stage of a SequenceBuffer in
     * list order.
     */
    final Vector<InputComponents> messageComponents;
    
    /* The directory used for graphics. */
    final String controlCenterGraphicsDirectory = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";
    boolean specialEffects;
	/**
	 * Overwritten in the constructor from the "Connection Timeout" preference, which falls back to
	 * the same 120 when unset.
	 */
	public static int connectionTimeout = 120;
	
	/**
	 * Created once in the constructor and handed out through the static getUnitsData.
	 */
	private final CmsUnitsData unitsData;
	/**
	 * UnitData entries that currently have a management tab. manageCmsUnit uses indexOf to decide
	 * whether a tab must be created and removeUnit takes the entry out again, so UnitData.equals
	 * decides what counts as the same unit.
	 */
	List<UnitData> openCmsUnits; // the subset of units to be shown to the user

	/**
	 * Paths relative to the working directory; createWindowFrame picks one by the SMARTZONE flag
	 * and leaves the default icon when the file does not exist.
	 */
	private static final File CC_APP_ICON_FILE = new File("solartech.png");
	private static final File SZ_APP_ICON_FILE = new File("smartzone.png");

	/**
	 * Both names are assigned in main just before the window is scheduled, so code that runs
	 * earlier sees null here.
	 */
	public static String APP_NAME;
	public static String CMS_NAME;
	private static final String LOG_ID = "CC3000";
	/**
	 * Chooses the preferences node in main, the window icon, the update URL lists and, in
	 * createGUIComponentsIfNecessary, the outer tab pane with its extra tabs. It is also sent to
	 * the server at login.
	 */
	public static boolean SMARTZONE = false;

	/**
	 * Code shared with the older CC3000 client asks whether it runs inside the Command Center,
	 * which reaches units through the SolarNet server; here it always does.
	 */
	public static final boolean COMMAND_CENTER = true;
	
	/**
	 * Worked out from os.name during class loading; the --osx flag can force it on afterwards, and
	 * main reads it only after the flags are parsed to add the Meta-key bindings.
	 */
	public static boolean OSX = isOSX();
	
	// main frame objects
    static JFrame frame;
	/**
	 * The same frame as the static frame field, but assigned only in showGUI; until then alert has
	 * no parent frame to centre on.
	 */
	public JFrame mainFrame;
	JTabbedPane mainTabs;
	JScrollPane mainScrollPane;
	/**
	 * Null until createGUIComponentsIfNecessary runs, and both that method and findActiveTab use
	 * the null to tell whether the GUI exists yet. It is mainTabs itself, or in SMARTZONE mode an
	 * outer pane that holds mainTabs as its Assets tab.
	 */
	JTabbedPane topLevelTabs = null;
    /**
     * The unit-type pages below are built in createGUIComponentsIfNecessary. The unit handlers
     * call them without null checks, which relies on connectToSolarNet queuing that method on the
     * Swing thread before adaptToNewAccount, which asks for the unit list, is queued.
     */
    public SignPanelManagementPage managementPane;
	public JobsitesPage jobsitesPage = null;
	public JobsiteManagementPage jobsiteManagementPage = null;
	public ScenarioPage scenarioPage = null;
	public MapPage mapPage;  
	public SmartZoneMapPage smartZoneMapPage;
	public PowerUnitMessageBoardPage powerManagementPage; // this is the power management page itself.
	public PowerUnitRadarSpeedTrailerPage rstManagementPage; // this is the power management page itself.
	public PowerUnitSpeedLimitTrailerPage sltManagementPage; // this is the power management page itself.
	public PowerUnitSolarTrakPage solartrakManagementPage;
    public PowerUnitForeignSensorsPage foreignSensorsManagementPage;
	public PowerUnitArrowBoardPage powerArrowBoardPage; // this is the power management page itself.
	public PowerUnitCameraPage powerCameraPage;
	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
	public AccountManagementPage accountsPage;
	public OrganizationManagementPage organizationsPage;
	MessageManagementPage libraryManager; 			// This is the library management page
	JFileChooser uploadFileChooser;
	
	/**
	 * Enabled by stateChanged only while a CmsUnitManagementPane is the innermost selected tab,
	 * because nearly every action inside it casts the selected tab of mainTabs to that type.
	 */
	private JMenu cmsUnitMenu;
	/**
	 * Items switched on and off together by enableCmsUnitMenu; several entries of the unit menu
	 * are not in this list and keep their own state.
	 */
	private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<JMenuItem>();

	/**
	 * Public so that unit panes can enable, disable or select these entries to match the unit they
	 * manage; every one is assigned while createMenuBar runs and is null before that.
	 */
	public JMenuItem intensityCurveMenuItem;
	public JMenuItem menuItemNtcip;
	public JMenuItem menuItemRadar;
	public JMenuItem menuItemModuleTest;
	
	/**
	 * Radio entries grouped per submenu by a ButtonGroup, so selecting one from code deselects the
	 * others in the same group without firing their actions.
	 */
	public JMenuItem menuItemNtcipOn;
	public JMenuItem menuItemNtcipOff;
	public JMenuItem menuItemNtcipDisabled;
	public JMenuItem menuItemRadarKph;
	public JMenuItem menuItemRadarMph;

	public JMenuItem menuItemModuleType;
	public JMenuItem menuItemPowerConservation;
	public JMenuItem menuItemDisplayHistory;
	public JMenuItem menuItemV3;
	public JMenuItem menuItemV4;
	public JMenuItem menuItemV5;
	public JMenuItem menuItemV3HD;
	public JMenuItem menuItemV4HD;
	public JMenuItem menuItemV6_19;
	public JMenuItem menuItemV6_38;
	
	public JMenuItem menuItemFontSet;
	public JMenuItem menuSignPanelManagement;
	public JMenuItem menuItemFontUS;
	public JMenuItem menuItemFontUSPowerMiser;
	public JMenuItem menuItemFont3Line;
	public JMenuItem menuItemFontAgile;
	public JMenuItem menuItemFontInternational;
	public JMenuItem menuItemFontMTO;
	public JMenuItem menuItemFontCanadian;
	public JMenuItem menuItemFontMTQ;
	public JMenuItem menuItemFontQuebec;

	public JMenuItem menuItemInterfaceLanguage;
	public JMenuItem menuItemDialASign;
	public JMenuItem menuItemPhotocell;
	public JMenuItem menuItemBatteryOffset;
	public JMenuItem menuItemPhotocellOverride;
	public JMenuItem menuItemFlashingBeacons;
	public JMenuItem menuItemFlashingBeaconsOn;
	public JMenuItem menuItemFlashingBeaconsAuto;
	public JMenuItem menuItemFlashingBeaconsOff;
	public JMenuItem menuItemIncrementalPixelFailureDetection;
	public JMenuItem menuItemIPFDAlways;
	public JMenuItem menuItemIPFDOptimal;
	public JMenuItem menuItemIPFDOff;

	public JMenuItem menuItemLanguageEnglish;
	public JMenuItem menuItemLanguageSpanish;
	public JMenuItem menuItemLanguageFrench;
	public JMenuItem menuItemLanguageGerman;
	public JMenuItem menuItemLanguageDutch;
	public JMenuItem menuItemLanguagePortuguese;
	public JMenuItem menuItemAdaptiveBlanking;
	public JMenuItem menuItemAdaptiveBlankingOn;
	public JMenuItem menuItemAdaptiveBlankingForce;
	public JMenuItem menuItemAdaptiveBlankingOff;

	public JMenuItem menuItemScrollingEnabled;
	public JMenuItem menuItemScrollingEnabledOn;
	public JMenuItem menuItemScrollingEnabledOff;

	public JMenuItem organizationSettingsMenuItem;
	public JMenuItem commandCenterReleaseNotesMenuItem;

	public JMenuItem menuItemPfdFilterOn;
	public JMenuItem menuItemPfdFilterTest;
	public JMenuItem menuItemPfdFilterRaw;
	
	public JMenuItem menuItemChooseBackgroundImage;
	public JMenuItem solarnetTermsOfServiceMenuItem;
	
	public JMenuItem developmentReleasesMenuItem;
	public JMenuItem developmentPreReleasesMenuItem;
	
	public JMenuItem tmpSmartzoneMenuItem;
	
	public JMenuItem menuItemFailsafeBehavior;
	public JMenuItem menuItemFailsafeOff;
	public JMenuItem menuItemFailsafeIndicateFailure;
	public JCheckBoxMenuItem menuItemUseBackgroundImages;
	
	
	/**
	 * The last tag filter typed in Fetch Debug Log, offered as the default text next time; a
	 * cancelled prompt stores null.
	 */
	private String lastLogTagUserRequested = "";

	JButton manageUnitsButton;
    JButton exitButton;
    JPanel unitsPanel;
    /**
     * Holds the settings dialog only while its Show call is running, so trafficServiceSensorList
     * can route replies there; the menu action sets it back to null once show returns.
     */
    OrganizationSettingsDialog organizationSettingsDialog = null;

    Map<String,Integer> currentNonDefaultLogLevels = null;
    
    /**
     * Handed unchanged to every management pane that manageCmsUnit creates.
     */
    private String commPort;
    private String commSpeed;

    /**
     * One-shot callbacks for the next data-sources message. itsDataSources copies and clears the
     * list under its lock before running the copies, so each handler runs once, and a handler
     * added while others run waits for the following message.
     */
    private static final ArrayList<Consumer<MsgItsDataSources>> itsDataSourceHandlers = new ArrayList<>();
    /**
     * Built from allFonts.txt in the constructor. libraryDescription looks here for a font with
     * the wanted md5 before asking the server for it.
     */
    public final LocalDisplayFontManager localFontManager;

   // Units that have been newly queried.
    // Used to determine when to ask each power unit for its font list.
    public static ArrayList<PowerUnit> newlyViewedUnits = new ArrayList<PowerUnit>();
    public static ArrayList<PowerUnit> selectedUnits = new ArrayList<PowerUnit>();
    /**
     * The single application object, set in createWindowFrame. Every static helper in the class
     * goes through it, so none may be called before that assignment.
     */
    static CommandCenter controlCenter; 
    /**
     * These three flags are set from the command line in main and read by the constructor and
     * connectToSolarNet to choose between stored, command-line and prompted credentials.
     */
    private static boolean noAutomaticLogin = false;
    private static boolean manualPassword = false;
    private static boolean use_login_flag_values = false;
    private SolarNetLogDialog solarnetLogDialog;
    
    /**
     * Directory holding the running jar or class folder, set in a static block further down;
     * upgrades are downloaded next to it.
     */
    private static final String applicationCodeLocation;

	/**
	 * Non-null only when local_fonts/fontList.txt exists at start or after libraryDescription has
	 * rebuilt the cache; a new manager replaces it each time instead of the old one being updated.
	 */
	public static LocalDisplayFontManager displayFontManager;
	
    /**
     * Read from local_board.cfg as module counts and turned into pixels by adjustLocalDimensions;
     * libraryDescription later overwrites both with the pixel size the server reports.
     */
    private int localBoardWidth =48; // for local spanish board controls
    private int localBoardHeight =27; // for local spanish board controls
    /**
     * Has to match one of the strings tested in adjustLocalDimensions exactly, otherwise the size
     * stays in module counts.
     */
    private String localModuleType = "V3/V4/V5";
    private String localSizeString = "3x8";
    
    /**
     * A LocalLibrarianProtocol over the working directory when an older local library is found and
     * has not been imported or declined; otherwise null. showGUI offers the import only when it is
     * non-null, and getLibrarian returns it.
     */
    final LibrarianProtocol localLibraries;
    /**
     * Manager for localhost returned by getConnectionManager; the server connections each create
     * their own manager in connectToSolarNet and addConnectionToSolarnetServer.
     */
    private final DirectConnectionManager connectionManager;

    public static final String COMM_PORT_CFG_FILE = "comm_port.cfg";
    public static final String COMM_SPEED_CFG_FILE = "comm_speed.cfg";
    public static final String LOCAL_BOARD_CFG_FILE = "local_board.cfg";

    /**
     * Set to this class's package node during class loading; main replaces it with
     * SmartZone.getPreferences() when SMARTZONE is true, before the constructor reads any setting.
     */
    public static Preferences preferences = getPreferences();
    
	
	protected static Preferences getPreferences() {
		return Preferences.userNodeForPackage(CommandCenter.class);
	}

	/**
	 * Replaced in connectToSolarNet before adaptToNewAccount is queued and finished by unitList,
	 * which lets the login thread wait up to 15 seconds for the first unit list.
	 */
	public WaitLock unitsLoadedLock = new WaitLock();
	/**
	 * Finished either by makeInitialRequests when no settings query is needed or by
	 * organizationSettings when the reply arrives; connectToSolarNet creates a new one per login
	 * and waits on it for at most 15 seconds.
	 */
	private WaitLock initialRequestLock = new WaitLock();
	/**
	 * Credentials of the account currently in use. Volatile because the login thread writes it and
	 * menu actions on the Swing thread read it; a temporary login replaces the object and pushes
	 * the old one onto credentialQueue.
	 */
	public volatile ServerCredential serverCredential;
	
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public JMenu solarnetMenu;
	protected String lastForensicLogLimitUserRequested = "0";
	/**
	 * Static and volatile because switchOrganization swaps them to another server's stack while
	 * handlers and menu actions keep sending through whichever protocol is current.
	 */
	public static volatile CarrierProtocol solarnetCarrierProtocol;
	public static volatile CarrierControlProtocol carrierControlProtocol;
    /**
     * Cleared by --temporary-login and --login=, after which connectToSolarNet writes no
     * organization, username or password to preferences.
     */
    private static boolean rememberLoginCredentials = true;
	/**
	 * Units keyed by server id. unitList replaces the whole map with a newly built one, while
	 * createUnit adds to the map that is current; getAssets hands out the live map.
	 */
	HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();

	/**
	 * The two report dialogs are assigned when opened from the menus; the packet handler forwards
	 * report replies only while they are non-null.
	 */
	public OrganizationPerformanceReportDialog reportDialog;
	public UnitDisplayHistoryDialog displayDialog;
	
	/**
	 * Loaded in main from a preference that defaults to true.
	 */
	public static boolean requireSelectionToAct;
	/**
	 * Credentials that temporary logins replaced. push adds at the front and Log Out polls the
	 * front, so logouts undo logins in reverse order: log in as B then C, and the first logout
	 * returns to B, the second to the original account.
	 */
	private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<>();
	/**
	 * Handlers for MsgResponse replies, matched to requests purely by order: handlePacket runs the
	 * oldest. A request sent without a queued handler, or a handler queued without a request,
	 * shifts every later match by one.
	 */
	private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
	private JMenuItem logoutMenuItem;
	/**
	 * Innermost selected tabs, newest first. stateChanged pushes on every selection change, and
	 * removeTab walks back through it to find the most recent tab that still exists.
	 */
	private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();
	private JMenuItem solarnetLogsMenuItem;
	private JMenuItem solarnetLibraryBoardMenuItem;

    /**
     * Sixteen threads per processor run each unit's connector task; with 4 processors that is 64
     * threads.
     */
    public static ExecutorService connectorThreadPool = Executors.newFixedThreadPool(16 * Runtime.getRuntime().availableProcessors(), new ThreadpoolThreadFactory("ConnectorPool"));
    /**
     * Threads for server requests sent off the Swing thread: (processors + 1) / 2, so 1 processor
     * gives 1 thread, 4 give 2 and 5 give 3.
     */
    public static ExecutorService ioThreadPool = Executors.newFixedThreadPool((Runtime.getRuntime().availableProcessors() + 1) / 2, new ThreadpoolThreadFactory("IOPool"));

	/**
	 * Filled from --login=organization:username:password; the constructor lets each non-null value
	 * replace the stored one.
	 */
	private static String loginOrganizationOverride;
	private static String loginUsernameOverride;
	private static String loginPasswordOverride;
	private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;
	/**
	 * Latest settings reply, handed to the settings dialog. It stays null unless the account can
	 * create accounts, because only then does makeInitialRequests query it.
	 */
	public MsgOrganizationSettings organizationSettings;
	private JMenuItem solarnetStatusMessageMenuItem;

    ///
    /// Used to delay the login while an update is being checked for
    /// and downloaded.
    ///
    protected static long checkingForUpdateStartTime = -1;
    /**
     * Guards checkingForUpdateStartTime. The update thread notifies it after clearing the start
     * time, which wakes waitUntilWeveCheckedForUpdate early.
     */
    private static final Object checkingForUpdateLock = new Object();
	/**
	 * Entries shown only to accounts that can create organizations or when App.hasThePower is set;
	 * adaptToNewAccount sets their visibility, and the alternative list receives the opposite
	 * setting.
	 */
	private final ArrayList<Component> powerComponents = new ArrayList<>();
	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>();
	protected FindUnitDialog findUnitDialog;
	/**
	 * Latest notifications that apply to every unit, replaced whole by setNotifications; it starts
	 * as an empty array rather than null.
	 */
	public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications =
			new MsgSetNotifications.NotificationGroup.Notification[0];
	private JMenuItem solarnetClearStatusMessageMenuItem;
	/**
	 * Protocol stacks keyed by the host they connect to. connectToSolarNet stores the login stack
	 * here, and switchOrganization reuses an entry while its carrier stays connected, otherwise
	 * building a new one through addConnectionToSolarnetServer.
	 */
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>();
	private SmartZoneSensorsPage sensorsPage;
	/**
	 * Limits the login rounds in connectToSolarNet: each round consumes one attempt, and
	 * rearranging the servers adds one back so the restart costs nothing.
	 */
	private final RateLimitPool connectionPool = new RateLimitPool(16, 60000L, 16, 0L);

	/**
	 * Milliseconds the login waits for the startup update check, counted from
	 * checkingForUpdateStartTime.
	 */
	private static final int UPGRADE_TIMEOUT = 6000;

	/**
	 * Used by createNewUnit to obtain each unit's communicator, so a unit talks through the
	 * multiplexer that is current when it is created.
	 */
	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
	private JMenuItem menuItemDigiModems;
	public static SmartZoneDemoManager demoCreator;

    ////
    //// The most recent message execution record sent to SmartZone.
    ////
    public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord = null;

    public static final boolean trafficServiceUserInterfaceEnabled = checkIfTrafficServiceUserInterfaceEnabled();

    /**
     * Marker file checked by getFrameSize; while it exists the frame's bounds are set from the
     * second screen device.
     */
    static final File f = new File("/home/devuser/conditional_test_file.txt");
	
	private static boolean checkIfTrafficServiceUserInterfaceEnabled() {
		return true;
	}
	
	/**
	 * One server's complete protocol stack, kept together so switchOrganization can move all six
	 * protocol fields to another server in one step.
	 */
	private static final class ServerConnectionVariables
	{
		CarrierProtocol carrierProtocol;
		CarrierControlProtocol carrierControlProtocol;
		StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol solarnetControlProtocol;
		EmbededLibrarianProtocol solarnetLibrarianProtocol;
	}

	/**
	 * Plain holder. Fields may be empty strings when nothing was saved, and connectToSolarNet
	 * treats an empty organization, username or password, or a null password, as a reason to
	 * prompt.
	 */
	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}
	
	private PauseOnInactivity pauseOnInactivity;
	
	/**
	 * These tables are indexed by major version minus one in fetchUpgradeMap; each inner array
	 * lists mirrors tried in order until one answers.
	 */
	private static final URL[][] TRAFIX_UPDATE_URLS;

	private static final URL[][] AGILITY_UPDATE_URLS;
	
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;

	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	
	/**
	 * Flat mirror lists for the single-file update checks; getUpgradeURLs and getJreUpgradeURLs
	 * choose among the channel variants.
	 */
	private static final URL[] CC_3000_UPDATE_URLS;

	private static final URL[] AGILITY_3000_UPDATE_URLS;
	
	private static final URL[] COMMAND_CENTER_UPDATE_URLS;

	private static final URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;

	private static final URL[] COMMAND_CENTER_PRERELEASE_UPDATE_URLS;

	private static final URL[] SMARTZONE_UPDATE_URLS;

	private static final URL[] SMARTZONE_INHOUSE_UPDATE_URLS;
	
	private static final URL[] JRE_UPDATE_URLS;
	
	private static final URL[] JRE_INHOUSE_UPDATE_URLS;
	
	private static final URL[] JRE_PRERELEASE_UPDATE_URLS;
	
	/**
	 * Everything here runs before the window exists: Java version check, logging of the
	 * environment, flag parsing, look and feel, TLS trust and interface language. The window and
	 * the application object are then created on the Swing thread by createWindowFrame.
	 */
	public static void main(String[] args) 
	{

		Log.info(LOG_ID, "Command Center Starting.");
		
		try
		{
			// Two version styles are handled. Without a hyphen, "1.7.0_80" splits into 1 and 7 and
			// triggers the warning while "11.0.2" passes because its first part exceeds 1. With a
			// hyphen, "9-ea" compares 9 against 8 and passes.
			String java_version = System.getProperties().getProperty("java.version");
			if (java_version.indexOf('-') == -1)
			{
				String[] parts = java_version.split("\\.");
				System.out.println(java_version + " => " + Arrays.toString(parts));
				if (Integer.parseInt(parts[0]) <= 1 && Integer.parseInt(parts[1]) < 8)
				{
					alert("Your Java version appears to be lower than Java 8, "
							+ "which is required to run Command Center.");
				}
			}
			else
			{
				String[] parts = java_version.split("-");
				if (Integer.parseInt(parts[0]) < 8)
				{
					alert("Your Java version appears to be lower than Java 8, "
							+ "which is required to run Command Center.");
				}
			}
		}
		catch (Exception | Error ex)
		{
			Log.warn(LOG_ID, "Unable to parse " + System.getProperties().getProperty("java.version"));
			ex.printStackTrace();
		}
		
		// With debug.txt in the working directory, a shutdown hook writes the stack of every
		// thread to a file under /tmp as the JVM exits.
		if (new File("debug.txt").exists())
		{
			Log.info(LOG_ID, "debug.txt exists, adding shutdown hook");
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						System.out.println("Writing stack traces.");
						try(OutputStream out = new FileOutputStream("/tmp/command_center_stacks.txt")) {
							FileUtils.writeAllStackTraces(out);
						}
					} catch(IOException ex) {
						Log.error(LOG_ID, ex);
					}
				}
			});
		}
		
		// Must happen before the constructor reads any setting; the static initialiser already
		// chose the package node, so this only changes anything when SMARTZONE is true.
		preferences = SMARTZONE ? SmartZone.getPreferences() : getPreferences();
		
		try
		{
			Log.info(LOG_ID, "Command Center "+VERSION);
			// Hide login credentials passed on the command line
			String[] loggedArgs = args.clone();
			// Only the logged copy is masked; the real args array still carries the credentials
			// for the flag loop below.
			for (int i = 0; i < loggedArgs.length; i++) {
				if (loggedArgs[i] != null && loggedArgs[i].startsWith("--login=")) {
					loggedArgs[i] = "--login=<hidden>";
				}
			}
			Log.info(LOG_ID, "Starting. Arguments: "+Arrays.toString(loggedArgs));
			Log.info(LOG_ID, "JVM: "+System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
			Log.info(LOG_ID, "Java Version: "+System.getProperty("java.version"));
			Log.info(LOG_ID, "Java Specification Version: "+System.getProperty("java.specification.version"));
			Log.info(LOG_ID, "OS: "+System.getProperty("os.name"));
			Log.info(LOG_ID, "Screen Size: " + getMaximumWindowBounds());
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		File command_line_file = new File("command_line.txt");
		if (command_line_file.exists())
		{
			try {
				Log.info(LOG_ID, "Contents of command_line.txt: %s", FileUtils.slurp(command_line_file));
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
		else
		{
			Log.info(LOG_ID, "Started without a command_line.txt");
		}
		
		// Flags take effect in command-line order, so "--login=..." after "--no-auto-login" turns
		// automatic login back on, while the reverse order leaves it off. --i-have-the-power sets
		// App.hasThePower for the session.
		for(String arg : args) {
			if("--i-have-the-power".equals(arg)) {
				App.hasThePower = true;
			}
			if("--no-auto-login".equals(arg)) {
				noAutomaticLogin = true;
			}
			if("--temporary-login".equals(arg)) {
				noAutomaticLogin = true;
				rememberLoginCredentials = false;
			}
			if("--manual-password".equals(arg)) {
				manualPassword = true;
			}
			// Expects organization:username:password. With fewer than three parts the array index
			// throws out of main, and a password that contains ':' keeps only the text before it.
			if(arg.startsWith("--login=")) {
				String[] info = arg.substring(8).split(":");
				use_login_flag_values = true;
				noAutomaticLogin = false;
				rememberLoginCredentials = false;
				loginOrganizationOverride = info[0];
				loginUsernameOverride = info[1];
				loginPasswordOverride = info[2];
			}
			
			// Replaces the default pool; each entry is used as a host name and matched by prefix
			// in switchOrganization.
			if(arg.startsWith("--server=")) {
				SOLARNET_SERVERS = arg.substring(9).split(",");
			}
			
			if("--osx".equals(arg))
			{
				OSX = true;
			}
		}
	
		// These system properties only affect Swing components created afterwards, which is why
		// they are set before the look and feel and the window.
		System.setProperty("awt.useSystemAAFontSettings","on");
		System.setProperty("swing.aatext", "true");
		System.setProperty("java.awt.Window.locationByPlatform", "true");
		
		try
		{
			// Use the Nimbus look and feel if it is installed
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					// Nimbus is the JDK's own cross-platform look and feel; when it is not
					// installed the default stays in place.
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
			
			// Extra tweaks for OSX
			if (OSX)
			{
				Log.info(LOG_ID, "Running with MacOS settings");
				// Adds Command-key copy, paste, cut and select-all to the shared key maps of the
				// three text component types, so every field created afterwards has them.
				addMacOSKeyStrokes((InputMap) UIManager.get("TextField.focusInputMap"));
				addMacOSKeyStrokes((InputMap) UIManager.get("TextPane.focusInputMap"));
				addMacOSKeyStrokes((InputMap) UIManager.get("TextArea.focusInputMap"));
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		// Must come before any TLS connection, because it replaces the default SSLContext that the
		// HTTPS update checks use.
		setupTrustStore();
		
		APP_NAME = "Command Center";
		CMS_NAME = "CMS";

		SequenceRendererThreadPool.setCapacity(-1);
		
    	// An empty result leaves the default language of TR in place; otherwise the file's whole
    	// content is passed as the language name.
    	String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));
    	
    	// Load message translations and select the configured language, if any.
    	TR.loadTranslations();
    	if(!"".equals(language)) {
    		TR.setLanguage(language);
    	}
    	
    	// Read once at startup; later changes to the preference take effect at the next start.
    	requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);
    	
    	// main returns right after this; the rest of startup happens on the Swing thread and then
    	// on the network thread it starts.
    	SwingUtilities.invokeLater(CommandCenter::createWindowFrame);
	}

	/**
	 * Case-insensitive test for "mac" or "darwin" in os.name. It runs during class loading because
	 * OSX is initialised from it, so it logs before main begins.
	 */
	private static boolean isOSX() {
		String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		
		Log.info(LOG_ID, "OS: " + os);
		if ((os.contains("mac")) || (os.contains("darwin")))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Secure channel that carries both the control and the library protocols; replaced on every
     * login and by switchOrganization.
     */
    public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;

    public volatile SolarNetControlProtocol solarnetControlProtocol;
    /**
     * Permissions and profile of the logged-in account, set at login and by temporary logins; much
     * of the interface reads its flags to show or hide features.
     */
    public MsgUserAccount solarnetAccount;
    private String currentServer;
    /**
     * Id of the organization whose units are shown; createUnit drops any unit whose organization
     * differs from it.
     */
    public static String currentSolarNetOrganizationID;
    public static String currentSolarNetOrganizationName;

    /** 
     * Configure the TrustManager to trust connections to servers 
     * who have the ssl certs in the keystore included in our jar file.
     */
    private static void setupTrustStore() 
    {
        // Runs once from main before any HTTPS connection.
        Log.info("CC3000", "Setting up the trust store.");
        try { 
            // get the default trust manager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); 
            // A null KeyStore makes the factory load the JRE's default trusted certificates.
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
            // Looks on the classpath first and falls back to a file of the same name in the
            // working directory; if neither exists the FileInputStream throws, and the catch at
            // the end stops the process.
            if( myKeyStream == null )
                myKeyStream = new FileInputStream("solarnet_public_keys.jks");
            KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try
            { 
                // A null password loads the certificates without checking the store's integrity,
                // which is all a store of public certificates needs.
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

            // Final copies so the anonymous trust manager below can capture them.
            final X509TrustManager finalDefaultTrustManager = defaultTM;
            final X509TrustManager finalMyTrustManager = myTM;

            // wrap it all up in a custom trust manager that uses both the default trust store and our own.
            X509TrustManager customTrustManager = new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() 
                {
                    // Only the default store's issuers are reported, not those of the bundled
                    // store.
                    return finalDefaultTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
                {
                    // A chain is accepted when either store accepts it: the default store is asked
                    // first and the bundled one only when that rejects the chain. If both reject
                    // it, the bundled store's exception is the one thrown.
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
                	// Client certificates are checked against the default store only.
                	finalDefaultTrustManager.checkClientTrusted(chain, authType);
                }
            };

            // Create an SSLContext that uses our custom trust manager.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and random source take the JSSE defaults; setDefault makes every
            // later user of SSLContext.getDefault, including HTTPS URL connections, trust both
            // stores.
            sslContext.init(null, new TrustManager[] {customTrustManager}, null);
            SSLContext.setDefault(sslContext);
        }
        catch (Exception | Error ex) {
            Log.error("CC3000", ex);
            // Any failure in this method ends the process with status -1, so startup cannot go on
            // without the bundled store.
            System.exit(-1);
        }
    }

    /**
     * Reads settings and local files, starts the background update check and prepares credentials.
     * It makes no server connection; connectToSolarNet does that later on the network thread.
     */
    public CommandCenter() throws IOException
    {
        connectionTimeout = preferences.getInt("Connection Timeout",  120);

        // Created before the update thread starts so nothing else constructed here runs before the
        // fields it relies on.
        messageComponents = new Vector<>();
        
        openCmsUnits = new Vector<>();
        
        connectionManager = new DirectConnectionManager("localhost",0,null,false);

        Log.info("CC3000", "Checking for updates to Command Center.");

        // The start time is stamped before the update thread is started, so
        // waitUntilWeveCheckedForUpdate, called later from the network thread, always sees a check
        // that is running or already finished.
        synchronized (checkingForUpdateLock)
        {
            checkingForUpdateStartTime = System.currentTimeMillis();
        }

        new Thread()
            {
                @Override
                public void run()
                {
                    // With no_auto_upgrade present the check is skipped and the start time cleared
                    // without notifyAll; a waiter that is already blocked then wakes when its
                    // timed wait runs out.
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

        // local_fonts/fontList.txt marks a font cache written by libraryDescription; without it
        // displayFontManager stays null until the server's library description arrives.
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
            // Four lines: module type, size label, and width and height in modules. For example
            // "V3/V4/V5", "3x8", 8 and 3 become 48 by 27 pixels after adjustLocalDimensions. A
            // missing file or bad number keeps the defaults, and a bad height after a good width
            // leaves the width unscaled.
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
        
        // An older local library is recognised by master.inf plus a data file of fixed name; the
        // marker file imported_library_into_command_center.txt or the "Don't import" preference
        // suppresses the offer.
        if((new File("master.inf").exists() && (new File("0,000,000,000.0.data")).exists()) &&
        		!(new File("imported_library_into_command_center.txt")).exists()) 
        {
            Log.info("CC3000", "===> file exists: " + (new File("imported_library_into_command_center.txt")).exists());
            if (!preferences.getBoolean("Don't import cc3000 local library", false)) 
            {
                // Started here so it can answer the library list request that showGUI may send if
                // the user accepts the import.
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

       	// Organization and username always come from preferences; the password is filled only
       	// under the condition below, otherwise it stays null and connectToSolarNet prompts.
       	serverCredential = new ServerCredential();
       	// pull saved default creds from prefs
       	serverCredential.organization = preferences.get("SolarNet Organization", "");
       	serverCredential.username = preferences.get("SolarNet Username", "");

    	// Remember SolarNet Login becomes true only after a successful login where the user ticked
    	// remember, and Reset Log-In Credentials sets it back to false.
    	boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
    	Log.info("CC3000", "Remember SolarNet Login=%b", auto_connect);

        // Stored or command-line credentials are used only when remembering is on or --login= was
        // given, and neither --manual-password nor --no-auto-login is in effect.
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

    /**
     * Blocks its caller until logged in, or ends the process. It builds one protocol stack
     * (carrier, carrier control, multiplexer, secure channel, control and librarian protocols),
     * tries hosts until authentication succeeds, starts the stack, waits for the initial requests,
     * and finally waits for the first unit list and unit positions. connectionClosed calls it
     * again after a disconnect.
     */
    private void connectToSolarNet() throws IOException 
    {
        ConnectingToServerDialog dialog = new ConnectingToServerDialog();
        // The dialog appears on the Swing thread while this method keeps working on the calling
        // thread.
        SwingUtilities.invokeLater( dialog::showStatus );

        boolean havent_connected_yet = true;
        
        String organization = serverCredential.organization;
        String username = serverCredential.username;
        String password = serverCredential.password;

        // place the servers into random slots
        Random random = new Random();
        // Random permutation of SOLARNET_SERVERS: each server draws random slots until it finds an
        // empty one. With two servers the list comes out either in order or reversed, each case
        // equally likely.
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
            // The protocol objects are created once per call and reused across every host tried;
            // only the connection handed to authenticate and connect differs between attempts.
            solarnetCarrierProtocol = new CarrierProtocol(this);
            carrierControlProtocol = new CarrierControlProtocol(solarnetCarrierProtocol,false);
            carrierControlProtocol.addListener( new MyCarrierControlPacketHandler());
            
            statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

            mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
            
            // The control and librarian protocols are both bound to mainSolarnetConnection and
            // registered with it, so that channel can deliver incoming packets to each of them.
            solarnetControlProtocol = new SolarNetControlProtocol(mainSolarnetConnection, 4);
            solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
            mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);

            solarnetLibrarianProtocol  = new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
            mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

            // havent_rearranged_the_servers makes the organization-server query happen once per
            // call, and try_count numbers attempts across all rounds for the dialog label.
            boolean havent_rearranged_the_servers = true;
            int try_count = 0;
            boolean rememberLogin = false;
            
            // Each round walks the host list; continue retry starts a new round and consumes
            // another attempt from connectionPool. The loop ends once connected or when the pool
            // refuses an attempt.
            retry:
            while( havent_connected_yet && connectionPool.consumeAttempt() )
            {
            	// Distinct exception class names from this round, listed to the user if no host
            	// succeeded.
            	HashSet<String> connection_errors = new HashSet<>();

            	for( String host : hosts )
                {
                	try 
                	{ 
                        try_count++;

                		System.out.println("=================================================================\nConnection attempt:");

                		// Prompts when any credential is empty or the password is null. The dialog
                		// is built and shown on the Swing thread while this thread waits on the
                		// lock, and cancelling it ends the process.
                		if("".equals(organization) || "".equals(username) || password == null || "".equals(password))
                		{
                        	WaitLock lock = new WaitLock();
                			// Effectively final copies for use inside the lambda.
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

                		// Before the first attempt, asks the servers which host serves this
                		// organization and swaps that host to the front. For example hosts [b, a]
                		// with preferred "a" become [a, b]; the round restarts with one attempt
                		// added back, so the swap costs none.
                		if( havent_rearranged_the_servers )
                		{
                			havent_rearranged_the_servers = false;
                			// When no server answers the query this returns hosts[0], which always
                			// matches its own prefix, so no rearranging happens.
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

                		// Only the username reaches standard output; the password is not printed.
                		System.out.println("username: " + username);

                		Log.info("CC3000", "attempting connection to " + host);

                        dialog.setLabel(String.format("Contacting Servers (attempt %d)",try_count));
                        dialog.setProgress(0);

                		// A fresh connection manager per attempt, so a failed host leaves nothing
                		// behind for the next one.
                		DirectConnectionManager cm = new DirectConnectionManager(host, 5, null, false);
                		cm.connect(null);
                        ConnectionManagerConnection c = cm.getConnection(2006);
                        dialog.setProgress(1);
                        
                        // Authentication runs on the raw streams before the carrier protocol takes
                        // over the connection; the version text and the SMARTZONE flag tell the
                        // server which client is logging in.
                        MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(organization, username, password, "1.2.0-inhouse1", SMARTZONE, c.getInputStream(), c.getOutputStream());
                        // A rejected login clears the password and turns off automatic login, so
                        // the next round prompts again. alert shows a modal dialog from this
                        // thread and blocks until it is dismissed.
                        if( !loginResponse.success )
                        {
                            noAutomaticLogin = true;
                            password = "";
                            rememberLogin = false;
                            alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);

                            continue retry;
                        }
                        
                        // Permissions from the login reply decide which menus, tabs and actions
                        // adaptToNewAccount enables.
                        solarnetAccount = loginResponse.account;
                        // Logging into the organization named here turns on App.hasThePower for
                        // the rest of the session.
                        if( "SolarTech".equals(organization) ) // If the org name is 'SolarTech' grant admin privileges.
                        	App.hasThePower = true;
                        
                        // Order matters: the carrier is connected and started before the control
                        // channel is attached and started, the multiplexer is registered on the
                        // control channel, and only then is the secure connection registered with
                        // the multiplexer and connected.
                        solarnetCarrierProtocol.connect(c, true);
                        solarnetCarrierProtocol.start();
                        solarnetCarrierProtocol.setControlChannel(carrierControlProtocol);
                        carrierControlProtocol.start();
                        
                        // A failed registration is only logged; the login continues.
                        if( carrierControlProtocol.registerChannel(statelessUnitMultiplexer) )
                        {
                            Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
                        }
                        else
                        {
                            Log.error("CC3000", "Unable to register " );

                        }
                        
                        Log.info("CC3000","Registering the stateless unit mulitplexed secure protocol");

                        
                        // The multiplexer uses the secure protocol version the server reported in
                        // the login reply.
                        statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);

                        statelessUnitMultiplexer.registerUnit(mainSolarnetConnection);

                        mainSolarnetConnection.connect();
                        
                        {
                            // Recorded under this host so switchOrganization can reuse the stack
                            // instead of reconnecting when an organization lives on the same
                            // server.
                            ServerConnectionVariables scv = new ServerConnectionVariables();
                            scv.carrierProtocol = solarnetCarrierProtocol;
                            scv.carrierControlProtocol = carrierControlProtocol;
                            scv.statelessUnitMultiplexer = statelessUnitMultiplexer;
                            scv.mainSolarnetConnection = mainSolarnetConnection;
                            scv.solarnetControlProtocol = solarnetControlProtocol;
                            scv.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
                            solarnetConnectionVariables.put(host, scv);
                        }

                        // Stored only now that the login succeeded, so a reconnect reuses the
                        // values that worked.
                        serverCredential.organization = organization;
                        serverCredential.username = username;
                        serverCredential.password = password;
                        
                        // These two statics decide which createUnit messages are accepted and
                        // label later reports and requests.
                        currentSolarNetOrganizationID = loginResponse.organizationID;
                        currentSolarNetOrganizationName = organization;
                        
                        // From here on log output is also sent through the carrier control
                        // protocol.
                        Log.setRemoteLog(carrierControlProtocol);

                    	// save the current credentials
                    	if( rememberLoginCredentials && rememberLogin )
                    	{
                    		// The password and the auto-login flag are stored only after a
                    		// successful login, and only when the user ticked remember and
                    		// remembering is allowed; flush writes them out at once.
                    		Log.info("CC3000", "Storing password for auto-login.");
                    		preferences.putBoolean("Remember SolarNet Login", true);
                    		preferences.put("SolarNet Password", password);
                    		preferences.flush();
                    	}
                    	else
                    	{
                    		Log.info("CC3000", "Not storing password for auto-login (rememberLoginCredentials==%b, rememberLogin==%b)",rememberLoginCredentials,rememberLogin);
                    	}
                    	// Clearing the flag ends the retry loop as well as this host loop after
                    	// the break below.
                    	havent_connected_yet = false;
                    	currentServer = host;
                    	
                    	// A fresh lock per login, since a reconnect runs this method again and the
                    	// previous lock is already finished.
                    	initialRequestLock = new WaitLock();

                    	// start making initial requests.
                    	Log.info("CC3000", "Making initial request");
                    	makeInitialRequests();
                    	// Waits at most 15 seconds; if the settings reply is slower, the GUI is
                    	// built without organizationSettings.
                    	initialRequestLock.waitUntilFinished(15000);
                    	Log.info("CC3000", "Initial request received");

                    	// Builds the pages on the Swing thread; on a reconnect the method returns
                    	// at once because topLevelTabs already exists.
                    	SwingUtilities.invokeLater( this::createGUIComponentsIfNecessary );
                    	break;
                	}
                	catch (IOException ex)
                	{
                        // An IOException counts as an ordinary connection failure and the next
                        // host is tried; other exceptions are also recorded but logged with their
                        // stack.
                        connection_errors.add(ex.getClass().getCanonicalName());
                        Log.info("CC3000", "IO exception connecting to server, trying again (%s)",ex.getMessage());
                	}
                	catch (Exception ex)
                	{
                        connection_errors.add(ex.getClass().getCanonicalName());
                	    Log.error("CC3000", ex);
                	}
                }
            	// After a round without success the user sees the distinct error types, then a
            	// one-second pause comes before the next round.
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
            // Reached only when connectionPool has refused further attempts; the process ends with
            // status 0.
            if( havent_connected_yet )
            {
            	Log.error("CC3000", "Unable to connect. Giving up");
                alert( "Unable to connect to SolarNet server pool. Please try again later, and if the problem persists, contact SolarTech customer support." );
                System.exit( 0 );
            }

            dialog.setProgress(2);

            // Finished by unitList once the unit list that adaptToNewAccount requests has been
            // processed; the wait below gives up after 15 seconds.
            unitsLoadedLock = new WaitLock();
            
            Log.info("CC3000", "Fetching unit info.");
            SwingUtilities.invokeLater( this::adaptToNewAccount );
            unitsLoadedLock.waitUntilFinished(15000);
            Log.info("CC3000", "All units are loaded.");
            
            long start_time = System.currentTimeMillis();
            int target_count = 0;
            // Counts active units; inactive ones are not waited for.
            for( PowerUnit entry : assets.values() )
            {
            	if( entry.isActive() )
            		target_count++;
            }
            // Integer halving: with 9 active units the target is 4, so the wait below ends as soon
            // as 5 have positions.
            target_count = target_count / 2;
            Log.info("CC3000", "Waiting for unit positions.");
            // Busy-waits for at most one second, rechecking positions without sleeping.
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
    
    /**
     * Receives control-protocol messages. One instance is attached to each protocol stack, and all
     * of them write to the same outer fields and pages, so replies from any connected server
     * update the same view.
     */
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void logs(MsgLogs msg) {
            // Fills the log dialog that the Logs menu action creates before asking for logs.
            solarnetLogDialog.setLogs(msg);
        }

        /**
         * Stores notifications for this command center,
         * notifications may be cleared, changed, etc., but 
         * we only keep the latest.
         */        
        @Override
        public void setNotifications(MsgSetNotifications msg) {
            // Each group either replaces the global list, when it names no units or when one of
            // its ids is null or empty, or replaces the list on each named unit. A later group for
            // the same target overwrites an earlier one, and ids of units not loaded are only
            // logged.
            for (MsgSetNotifications.NotificationGroup group : msg.notifications) {
                if (group.unitIDs == null || group.unitIDs.length == 0) { // if no units indicated, message applies to all
                    Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                    globalNotifications = group.addNotifications;
                } else {
                    for (String unit_id : group.unitIDs) { // step through all units in the group
                        if (unit_id == null || "".equals(unit_id)) { // an empty unit id is treated as global
                            Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                            globalNotifications = group.addNotifications; // applies to all units, not just this one
                            continue;
                        }

                        final PowerUnit unit = assets.get(unit_id);
                        if(unit != null){
                            unit.notifications = group.addNotifications;                            
                        }
                        else{
                            Log.warn("CC3000", "Received notification for non-existent Unit Entry %s", unit_id);
                        }
                    }
                }
            }
        }

        @Override
        public void createOrganization(MsgCreateOrganization msg) {
        }
        
        @Override
        public void smartZoneDemo(MsgSmartZoneDemo msg) {
            // Handled only while a demo manager exists. The flags are tested in the order delete,
            // reset, create, status, so only the first one set acts; delete and create also
            // refresh the organization list.
            if(demoCreator != null) {
                if(msg.delete){
                    demoCreator.demoDeleted(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                }
                else if(msg.reset) demoCreator.demoReset(msg.orgID, msg.result);
                else if(msg.create) {
                    demoCreator.demoCreated(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                }
                else if(msg.status) demoCreator.demoStatus(msg.orgName, msg.orgID, msg.result);
            }
        }

        @Override
        public void handlePacket(MsgResponse msg) {
            Log.info("CC3000", "Got response from server: " + msg.success + ", \"" + msg.reason + '\"');
            final AugmentedRunnable<MsgResponse> r;
            synchronized (messageResponseQueue) {
                r = messageResponseQueue.pollFirst();
            }
            if (r != null) {
                r.run(msg);
            }
        }

        @Override
        public void createAccount(MsgCreateAccount msg) {
        }

        /**
         * Receives unit information from the server; the real
         * work of creating PowerUnits is done in a separate method.
         */
        @Override
        public void createUnit(MsgCreateUnit msg) {
            Log.info("CC3000", "createUnit(" + msg + ")");
                
            // Ignore units that are not in this organization.
            if (!msg.organization.equals(currentSolarNetOrganizationID)) {
                Log.info("CC3000", "Got a createUnit message for a unit which is not in our organization!");
                return;
            }
            
            try {
                // An existing unit is updated in place and changed tells whether anything
                // differed; a unit not yet in the map is built by createNewUnit.
                PowerUnit unit = assets.get(msg.id);
                boolean changed = false;
                if (unit == null) {
                    unit = createNewUnit(msg);
                } else {
                    changed = unit.update(msg);
                }
                
                if (unit == null) {
                    Log.warn("CC3000", "Unable to create unit for message %s", msg);
                    return;
                }

                // A unit new to the map goes onto the map page when active and onto the page of
                // each type it is an instance of; a changed existing unit only makes those pages
                // refresh.
                if (!assets.containsKey(msg.id)) {
                    assets.put(msg.id, unit);
                    if (unit.unitData.active)
                        mapPage.addAsset(unit);
                    if (unit instanceof PowerUnitMessageBoard) {
                        powerManagementPage.addNewUnitToInterface((PowerUnitMessageBoard)unit);
                    }
                    if (unit instanceof PowerUnitRadarSpeedTrailer) {
                        rstManagementPage.addUnitToInterface((PowerUnitRadarSpeedTrailer)unit);
                    }
                    if (unit instanceof PowerUnitSpeedLimitTrailer) {
                        sltManagementPage.addUnitToInterface((PowerUnitSpeedLimitTrailer)unit);
                    }
                    if (unit instanceof PowerUnitArrowBoard) {
                        powerArrowBoardPage.addUnitToInterface((PowerUnitArrowBoard)unit);
                    }
                    if (unit instanceof PowerUnitCamera) {
                        powerCameraPage.addUnitToInterface((PowerUnitCamera)unit);
                    }
                    if(unit instanceof PowerUnitSolarCommSensor) {
                        solarCommTrafficSensorPage.addUnitToInterface((PowerUnitSolarCommSensor)unit);
                    }
                    if(unit instanceof PowerUnitForeignSensor) {
                        foreignSensorsManagementPage.addUnitToInterface((PowerUnitForeignSensor)unit);
                    }
                } else if (changed){
                    if (unit instanceof PowerUnitMessageBoard) {
                        powerManagementPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitRadarSpeedTrailer) {
                        rstManagementPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitSpeedLimitTrailer) {
                        sltManagementPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitArrowBoard) {
                        powerArrowBoardPage.unitDataChanged();
                    }
                    if (unit instanceof PowerUnitCamera) {
                        powerCameraPage.unitDataChanged();
                    }
                    if(unit instanceof PowerUnitSolarCommSensor) {
                        solarCommTrafficSensorPage.unitDataChanged();
                    }
                    if(unit instanceof PowerUnitForeignSensor) {
                        foreignSensorsManagementPage.unitDataChanged();
                    }
                    if (unit.unitData.active)
                        mapPage.addAsset(unit);
                }

                // The connector task is queued on every createUnit message, for new and existing
                // units alike, before the unit acquires its host runtime.
                connectorThreadPool.execute(unit.connector);

                unit.acquireHostRuntime();
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        }

        /**
         * Gets the PowerUnit associated with MsgCreateUnit from assets map then
         * calls createNewUnit if not in assets.
         */
        private PowerUnit possiblyNewUnit(final MsgCreateUnit msg) throws IOException {
            // Unlike createUnit, this ignores whether anything changed and never touches the
            // pages, because unitList rebuilds every page afterwards.
            PowerUnit unit = assets.get(msg.id);
            if (unit == null) {
                unit = createNewUnit(msg);
            } else {
                /*
                 * Update the state of the pre-existing unit.
                 */
                unit.update(msg);
            }
            return unit;
        }
        
        /**
         * Creates the new PowerUnit object for the message's asset type,
         * wired to the map pages and the management page of that type.
         */
        private PowerUnit createNewUnit(MsgCreateUnit msg) throws IOException {
            // A null id becomes an empty string, and the current login credentials are copied into
            // the UnitData before the communicator is obtained for it.
            UnitData ud = msg.toUnitData();
            if(ud.id == null)
                ud.id = "";

            ud.solarnetOrganization = serverCredential.organization;
            ud.solarnetPassword = serverCredential.password;
            ud.solarnetUsername = serverCredential.username;

            MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(
                    statelessUnitMultiplexer, ud);

            // Asset type 0 is split by messageBoardType: "speedtrailer" gives a speed limit
            // trailer, "radartrailer" or "rst-v" a radar trailer, anything else, including a null
            // type, a message board. With an empty type, an ntcip connection or any side outside
            // 1..24 gives a message board and otherwise a radar trailer, so 24x24 becomes a radar
            // trailer and 25x10 a message board.
            PowerUnit unit = null;
            if (msg.assetType == 0) {
                if(!"".equals(msg.messageBoardType)) {
                    if("speedtrailer".equals(msg.messageBoardType)) {
                        unit = new PowerUnitSpeedLimitTrailer(mapPage, smartZoneMapPage, sltManagementPage, ud, comm);
                    }
                    else if("radartrailer".equals(msg.messageBoardType) || "rst-v".equals(msg.messageBoardType)) { 
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, smartZoneMapPage, rstManagementPage, ud, comm);
                    } else { 
                        unit = new PowerUnitMessageBoard(mapPage, smartZoneMapPage, powerManagementPage, ud, comm);
                    } 
                } else { // no board type given; guess from the board size
                    if("ntcip".equals(msg.connectionType) || msg.boardWidth > 24 || msg.boardWidth < 1 || msg.boardHeight > 24 || msg.boardHeight < 1) {
                        unit = new PowerUnitMessageBoard(mapPage, smartZoneMapPage, powerManagementPage, ud, comm);
                    } else {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, smartZoneMapPage, rstManagementPage, ud, comm);
                        Log.info("CC3000", "unit %s has dimensions %dx%d", msg.name, msg.boardWidth, msg.boardHeight);
                    }
                }
            }
            else if (msg.assetType == 2) {
                // Types 2, 3, 4, 6 and 7 each map to one class; any other type is logged and null
                // is returned.
                unit = new PowerUnitArrowBoard(mapPage, smartZoneMapPage, powerArrowBoardPage, ud, comm);
            }
            else if (msg.assetType == 4) {
                unit = new PowerUnitCamera(mapPage, smartZoneMapPage, powerCameraPage, ud, comm);
            }
            else if (msg.assetType == 3) {
                unit = new PowerUnitSolarTrak(mapPage, smartZoneMapPage, solartrakManagementPage, ud, comm);
            }
            else if (msg.assetType == 7) { 
                unit = new PowerUnitForeignSensor(mapPage, smartZoneMapPage, foreignSensorsManagementPage, ud, comm);
            }
            else if (msg.assetType == 6) {
                unit = new PowerUnitSolarCommSensor(mapPage, smartZoneMapPage, solarCommTrafficSensorPage, ud, comm);
            }
            else {Log.warn("CC3000", "createNewUnit: Unrecognized asset type! (%d)", msg.assetType); }

            // The server's initial connection status, when present, is passed to the new unit's
            // manager.
            if (unit != null && msg.connectionStatus != null) {
                unit.manager.connectionStatus(msg.connectionStatus);
            }
            return unit;
        }

        @Override
        public void unitList(MsgUnitList msg) {

            // Replaces the whole unit set: builds or updates every listed unit, swaps in a new
            // assets map, then gives each page its typed list and releases the login thread.
            Log.info("CC3000", "Got unit list (%d units).", msg.units.length);

            // Only these four pages are cleared up front; the others are reset by their setUnits
            // calls below.
            mapPage.clearAssets();
            powerManagementPage.clearAssets();
            powerArrowBoardPage.clearAssets();
            solarCommTrafficSensorPage.clearAssets();
            
            final Benchmarks benchmarks = new Benchmarks();
            final HashMap < String, PowerUnit > new_units = new HashMap < String, PowerUnit > ();
            final ArrayList < PowerUnit > unit_list = new ArrayList < PowerUnit > ();
            final ArrayList < PowerUnitMessageBoard > message_boards = new ArrayList < PowerUnitMessageBoard > ();
            final ArrayList < PowerUnitRadarSpeedTrailer > rsts = new ArrayList < PowerUnitRadarSpeedTrailer > ();
            final ArrayList < PowerUnitSpeedLimitTrailer > slts = new ArrayList < PowerUnitSpeedLimitTrailer > ();
            final ArrayList < PowerUnitArrowBoard > arrow_boards = new ArrayList < PowerUnitArrowBoard > ();
            final ArrayList < PowerUnitCamera > cameras = new ArrayList < PowerUnitCamera > ();
            final ArrayList < PowerUnitSolarTrak > solartraks = new ArrayList < PowerUnitSolarTrak > ();
            final ArrayList < PowerUnitForeignSensor > foreignSensors = new ArrayList < PowerUnitForeignSensor > ();
            final ArrayList < PowerUnitSolarCommSensor > sc_traffic_sensors = new ArrayList < PowerUnitSolarCommSensor > ();
            
            benchmarks.mark("create lists");
            
            // A unit that fails to build is logged and skipped without stopping the rest of the
            // list.
            for (MsgCreateUnit u: msg.units) {
                try {
                    PowerUnit unit = possiblyNewUnit(u);
                    if (unit == null) {
                        Log.error("CC3000", "Unable to create PowerUnit for unit " + u);
                        continue; //skip
                    }

                    new_units.put(u.id, unit);
                    unit_list.add(unit);

                    // Tested in this order and only the first matching type is used, so each unit
                    // lands in exactly one typed list.
                    if (unit instanceof PowerUnitMessageBoard) {
                       message_boards.add((PowerUnitMessageBoard) unit); 
                    } else if (unit instanceof PowerUnitSpeedLimitTrailer) {
                       slts.add((PowerUnitSpeedLimitTrailer) unit);
                    } else if (unit instanceof PowerUnitRadarSpeedTrailer) {
                       rsts.add((PowerUnitRadarSpeedTrailer) unit);
                    } else if (unit instanceof PowerUnitArrowBoard) {
                       arrow_boards.add((PowerUnitArrowBoard) unit);
                    } else if (unit instanceof PowerUnitCamera) {
                       cameras.add((PowerUnitCamera) unit);
                    } else if (unit instanceof PowerUnitSolarTrak) {
                        solartraks.add((PowerUnitSolarTrak) unit);
                    } else if (unit instanceof PowerUnitForeignSensor) {
                       foreignSensors.add((PowerUnitForeignSensor) unit);
                    } else if (unit instanceof PowerUnitSolarCommSensor) {
                        Log.info("CC3000", "Found a traffic sensor!");
                        sc_traffic_sensors.add((PowerUnitSolarCommSensor) unit);
                    }

                    // Connectors are started only for active units here, whereas createUnit starts
                    // them for every unit.
                    if(u.active) {
                        connectorThreadPool.execute(unit.connector);
                    }
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            }

            benchmarks.mark("populate units");
            
            // Replaced in one step after every unit has been built; units missing from the message
            // are simply absent from the new map.
            assets = new_units;
            
            // Host runtimes are acquired after the swap, for every listed unit, active or not.
            for(PowerUnit u: unit_list) {
                u.acquireHostRuntime();
            }

            benchmarks.mark("acquire hosts");
            
            mapPage.setUnits( unit_list );

            benchmarks.mark("mapPage");
            
            powerManagementPage.setUnits( message_boards );

            benchmarks.mark("powerManagementPage");
            
            rstManagementPage.setUnits( rsts );

            benchmarks.mark("rstManagementPage");
            
            sltManagementPage.setUnits( slts );
            
            benchmarks.mark("sltManagementPage");
            
            powerArrowBoardPage.setUnits( arrow_boards );
            
            benchmarks.mark("powerArrowBoardPage");
            
            powerCameraPage.setUnits( cameras );
            
            benchmarks.mark("powerCameraPage");
            
            solartrakManagementPage.setUnits( solartraks );  
            
            benchmarks.mark("solartrakManagementPage");
            
            foreignSensorsManagementPage.setUnits( foreignSensors );
            
            benchmarks.mark("foreignSensorsManagementPage");
            
            solarCommTrafficSensorPage.setUnits( sc_traffic_sensors );

            benchmarks.mark("solarCommTrafficSensorPage");
            
            
            // smartZoneMapPage exists only when SMARTZONE is set.
            if (SMARTZONE)
            {
                smartZoneMapPage.setUnits(unit_list);
                
                benchmarks.mark("smartZoneMapPage");
            }

            // Finishing the lock lets connectToSolarNet continue; later unit lists find it already
            // finished.
            if ( !unitsLoadedLock.isFinished() )
                unitsLoadedLock.finish();
            
            benchmarks.mark("unitsLoadedLock");
            
            // Logs how long each marked step took.
            Log.info( "CC3000", "unitList:\n%s", benchmarks.format() );
        }
        @Override
		public void userList(MsgUserList msg)
        {
            Log.info("CC3000", "Received the user list: %s", msg);
            // Forwarded only once the accounts page exists, which adaptToNewAccount creates for
            // accounts that can create accounts.
            if (accountsPage != null)
                accountsPage.userList(msg);
        }
        
		@Override
		public void deleteUser(MsgDeleteUserAccount msg) {
		}

		@Override
		public void deleteUnit(MsgDeleteUnit msg) {
		}
		@Override
		public void setCurrentUnit(MsgSetCurrentUnit msg) {
		}
		@Override
		public void setCurrentOrganization(MsgSetCurrentOrganization msg) {
		}
		@Override
		public void organizationList(MsgOrganizationList msg) {
			// Forwarded only while the organizations page exists.
			if (organizationsPage != null)
			    organizationsPage.organizationsList(msg);
		}

		@Override
		public void libraryDescription(MsgLibraryDescription msg) {
		    // Two kinds of reply arrive here. A font-family reply only updates the open
		    // configuration dialog; a full description sets the board size and then either reuses
		    // the font cache on disk or fetches the missing fonts on a new thread and rebuilds the
		    // font manager.
		    Log.info("CC3000", "libraryDescription(%s)", msg);
		    
		    if (msg.availableFontFamilies) {
		        if (libraryDisplayPanelConfigurationDialog != null) {
		            libraryDisplayPanelConfigurationDialog.setFontFamilies(msg.fontFamilies, msg.fontFamily);
		        }
		        return;
		    }
		    
		    {
		        File fontDir = new File("local_fonts");
	            File fontListFile = new File(fontDir+File.separator+"fontList.txt");
                // The server's size, in pixels, replaces the values on this object and on the
                // message board page before any font work.
                controlCenter.localBoardWidth = msg.width;
                controlCenter.localBoardHeight = msg.height;
                controlCenter.powerManagementPage.boardWidth = msg.width;
                controlCenter.powerManagementPage.boardHeight = msg.height;
                
                Log.info("CC3000","libraryDescription: fonts == " + msg.fonts);
    		    // With no fonts listed the new size is kept, but the font manager and the library
    		    // manager are left as they were.
    		    if (msg.fonts == null ||
    		        msg.fonts.size() == 0) {
    		        return;
    		    }
    		    // All fonts count as present only if the cache list file exists and every listed
    		    // name resolves in displayFontManager; a null manager counts as missing.
    		    boolean have_all_fonts = fontListFile.exists();
    		    if (displayFontManager != null) {
        		    for (FontDescriptionBlock desc : msg.fonts) {
        		        String fontName = desc.fontName;
    
        		        DisplayFont font = displayFontManager.getFont(fontName);
        		        if (font == null) {
        		            have_all_fonts = false;
        		            break;
        		        }    		        
        		    }
    		    } else {
    		        have_all_fonts = false;
    		    }
    
    		    if (have_all_fonts) {
                    // Rewrites the list file and loads a fresh manager from disk, then points both
                    // message managers and the library manager at the new size and fonts.
                    writeFontList(msg.fonts);
    		        Log.info("CC3000", "We have all of the fonts for the account library, going with the font manager from disk.");
                    displayFontManager = new LocalDisplayFontManager(fontDir.getPath());
                    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
                    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
                    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
                    libraryManager.setLocalDimensions(msg.width, msg.height);
                    libraryManager.setOperatingEnvironment(CommandCenter.this);
                    libraryManager.setFontManager(displayFontManager);
    		        // The media fetcher is set only on this path, not after fetching.
    		        if (powerManagementPage != null)
    		            libraryManager.setLocalMediaFetcher(powerManagementPage);
    		        return;
    		    } else {
    		        Log.info("CC3000", "We're missing some fonts for the account library, getting them.");
    		    }
	                // Runs on its own thread because it blocks while the server sends each missing
	                // font.
	                new Thread() {
	                    @Override
                        public void run()
	                    {
	                		ArrayList<WaitLock>locks = new ArrayList<WaitLock>();
	                		
	                		for (FontDescriptionBlock desc : msg.fonts) {
	                			DisplayFont font = null;
	                			if (displayFontManager != null)
	                				font = displayFontManager.getFont(desc.fontName);
	
	                			// A font is fetched only when absent or when its md5 differs from
	                			// the listed one; a matching copy in localFontManager is written
	                			// to disk instead of asking the server.
	                			if (font == null || !Arrays.equals(desc.md5, font.md5)) {
	                				// This isn't in the display font manager, check the local font manager and write it out.
	                				font = localFontManager.getFont(desc.fontName);
	                				if (font != null && Arrays.equals(desc.md5, font.md5)) {
	                					// Yes, use the locally cached version. Write it out, then skip through
	                					// to the next one:
	                					writeLocalFont(font);
	                					continue;
	                				}
	                				
	                		        // This is a no go. Get it from the server.
	                		        try {
	                					// One lock per request. The callback registered in
	                					// fontQueue under the md5 text writes the font and
	                					// finishes the lock when font() delivers the reply.
	                					WaitLock lock = new WaitLock();
	                					locks.add(lock);
	                		            AugmentedRunnable<DisplayFont> r = new AugmentedRunnable<DisplayFont>() {
	                		                @Override
	                                        public void run(DisplayFont o) {
	                		                    if (o != null) {
	                		                        Log.info("CC3000", "Received font %s", o.name);
	                		                        writeLocalFont(o);
	                		                    } else {
	                		                        Log.warn("CC3000", "Received a null display font object");
	                		                    }	                		                    
	                		                    lock.finish(true);
	                		                }
	                		            };
	                		            // The callback is queued before the request goes out, so
	                		            // even a fast reply finds it.
	                		            fontQueue.add(Utilities.arrayToString(desc.md5), r);
	                
	                		            MsgFont req = new MsgFont();
	                		            req.request = true;
	                		            req.md5 = desc.md5;
	                		            solarnetControlProtocol.sendMessage(req);
	                		            
	                
	                		        } catch (Exception ex) {
	                		            Log.error("CC3000", ex);
	                		        }
	                			}
	                		}
	                        
	                        // Each lock is waited on in turn for up to 60 seconds, so a font that
	                        // never arrives delays the rebuild by a full minute.
	                        for (WaitLock lock : locks) {
	                        	lock.waitUntilFinished(60000L);
	                        }
	
    	                    // Copies the bundled dynamic layout list into local_fonts; if it is
    	                    // missing the user is told, but the rebuild continues.
    	                    InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
    	                    if (in != null) {
                                try {
        	                        FileUtils.writeFile(fontDir+File.separator+"dynamic_layout_fonts.txt", in);
        	                        in.close();
                                } catch (Exception ex) {
                                    Log.error("CC3000", ex);
                                }    	                        
    	                    } else {
    	                        Log.error("CC3000", "Unable to read distributed dynamic layout list.");
    	                        alert(TR.get("Unable to store font information: unable to read dynamic layout list."));
    	                    }
    	                    
    	                    Log.info("CC3000", "Got all of the account library fonts from the server, loading up the font manager.");
                            // The list is written from the message's font names, not from what
                            // actually arrived.
                            writeFontList(msg.fonts);
    	                    displayFontManager = new LocalDisplayFontManager("local_fonts");
    	                    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
    	                    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
    	                    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
    	                    libraryManager.setLocalDimensions(msg.width, msg.height);
    	                    libraryManager.setOperatingEnvironment(CommandCenter.this);
    	                    libraryManager.setFontManager(displayFontManager);
    	                    return;

	                    }   
	                }.start();
		    }
		}

		@Override
		public void organizationSettings(MsgOrganizationSettings msg) {
		    // Stores the reply and releases the login thread waiting in connectToSolarNet.
		    organizationSettings = msg;
		    initialRequestLock.finish();
		}

		/**
		 * One translated file name per line, replacing any existing list; errors are only logged.
		 */
		private void writeFontList(ArrayList<FontDescriptionBlock> fonts) {
		    try {
                File list_file = new File("local_fonts"+File.separator+"fontList.txt");
                StringBuilder sb = new StringBuilder();
                for (FontDescriptionBlock desc : fonts) {
                    sb.append(LocalDisplayFontManager.translateFontNameToFilename(desc.fontName));
                    sb.append("\n");
                }
                String contents = sb.toString();
                if (list_file.exists()) {
                    list_file.delete();
                }
                FileUtils.writeFile(list_file, contents);
            } catch (Exception ex) {
                Log.error("CC3000", ex);
            }
        }

        /**
         * Creates local_fonts when needed and writes the font under its translated file name,
         * overwriting a file of the same name.
         */
        private void writeLocalFont(DisplayFont o) {
		    File dir = new File("local_fonts");
		    if (!dir.exists())
		        dir.mkdir();
		    FileOutputStream out = null;
		    try {
		        String filename = LocalDisplayFontManager.translateFontNameToFilename(o.name);
		        out = new FileOutputStream("local_fonts"+File.separator+filename);
		        o.write(out);
		        out.flush();
		    } catch (Exception ex) {
		        Log.error("CC3000", ex);
		    } finally {
		        try {
		            if (out != null) out.close();
		        } catch (Exception ex) {
		            Log.error("CC3000", ex);
		        }
		    }
        }

        /**
         * Callbacks waiting for a font, keyed by its md5 as text; font() runs those queued under
         * the reply's md5 with the received font.
         */
        MappedActionQueue<DisplayFont> fontQueue = new MappedActionQueue<>();
		@Override
		public void font(MsgFont msg) {
			fontQueue.runQueue(Utilities.arrayToString(msg.md5), msg.font);
		}

		@Override
		public void positionHistory(MsgPositionHistory msg) {
		    System.out.println("Got the position history " + msg);
		    // Shows the history in the dialog opened through showUnitPositionHistoryDialog.
		    unitPositionHistoryDialog.unitHistory(msg);
		}

		@Override
		public void findUnit(MsgFindUnit msg) {
			if (findUnitDialog != null)
			    findUnitDialog.results(msg);
		}

		@Override
		public void scenarioList(MsgScenarioList msg) {
			// Scenario and snapshot replies go straight to scenarioPage, which exists only in
			// SMARTZONE mode.
			scenarioPage.scenarios(msg);
		}

		@Override
		public void scenarioSnapshot(MsgScenarioSnapshot msg) {
			scenarioPage.snapshots(msg);
		}

		@Override
		public void itsDataSources(MsgItsDataSources msg) {
            // For traffic-service sources without a built-in icon, the map page is asked to run a
            // callback once that source's provider is available; the callback stores the
            // provider's icon on the source under the source's lock.
            if (msg.sources != null
                && smartZoneMapPage != null) {
                for (MsgItsDataSources.ItsSource src : msg.sources) {
                    if (SmartZoneIcons.getSourceIcon(src.readingType) == null &&
                        MsgItsDataSources.ItsSource.isTrafficServiceReadingType(src.readingType)) {
                        // run reads the provider that setRuntimeParameter stored, so it depends on
                        // that being called first.
                        smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(src.id, new RunnableWithParameter<TrafficServiceProvider>() {
                            private TrafficServiceProvider tsp;
                            private MsgItsDataSources.ItsSource mySource = src;

                            @Override
                            public void run() {
                                synchronized (mySource) {
                                    mySource.iconSuppliedByCallback = tsp.getIcon();
                                }
                            }

                            @Override
                            public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
                                tsp = runtimeParam;
                            }

                        });
                    }
                }
            }
            
            // Every page that exists gets the same message object after the icon callbacks are
            // registered.
            if (scenarioPage != null) scenarioPage.sources(msg);
            if (sensorsPage != null) sensorsPage.sources(msg);
            if (jobsitesPage != null) jobsitesPage.sources(msg);
            if (smartZoneMapPage != null) smartZoneMapPage.sources(msg);

            ArrayList<Consumer<MsgItsDataSources>> handlers = null;
            // Copy and clear under the lock, then run the copies outside it, so handlers may add
            // new handlers without deadlock.
            synchronized(itsDataSourceHandlers) {
                handlers = new ArrayList<> (itsDataSourceHandlers);
                itsDataSourceHandlers.clear();
            }

            for (Consumer<MsgItsDataSources> h : handlers) {
                try {
                    h.accept(msg);
                } catch (Exception | Error ex) {
                    warn(ex);
                }
            }
			
		}

		@Override
		public void executionRecord(MsgExecutionRecord msg) {
			// Stored whether or not a scenario page exists to show it.
			mostRecentSmartZoneExecutionRecord = msg;
			if (scenarioPage != null) scenarioPage.executionRecords(msg);
		}

		@Override
		public void jobsiteList(MsgJobsiteList msg) {
			// Jobsites go to both SMARTZONE pages, the jobsite page also gets the current units,
			// and the map page is refreshed with all units before the jobsites are drawn.
			jobsitesPage.jobsites(msg);
			scenarioPage.jobsites(msg);
			jobsitesPage.sources(assets);
			if (smartZoneMapPage != null) {
			    smartZoneMapPage.setUnits(assets.values());
			    smartZoneMapPage.jobsites(msg);
			}
		}

		@Override
		public void sensorHistory(MsgSensorHistory msg) {
		    // Routes by the span between endDate and startDate: under 60*60*1000 goes to the map
		    // page, anything longer to the sensors page, so two values 1,800,000 apart go to the
		    // map.
		    if (msg.endDate - msg.startDate < 60*60*1000) {
		        if (smartZoneMapPage != null)
		            smartZoneMapPage.sensorHistory(msg);
		    } else {
		        if (sensorsPage != null)
		            sensorsPage.sensorHistory(msg);
		    }
		}

		@Override
		public void sensorArchive(MsgSensorArchive msg) {
		    // Archives go only to the sensors page.
		    if (sensorsPage != null)
		        sensorsPage.sensorArchive(msg);
		}

		@Override
		public void connectednessHistory(MsgConnectednessHistory msg) {
		    Log.info("CC3000","Got the connectedness history packet.");
		    // Writes the report file through processConnectednessHistory.
		    processConnectednessHistory(msg);
		}

		@Override
		public void sensorRecords(MsgSensorRecords msg) {
			if (sensorsPage != null) sensorsPage.sensorRecords(msg);
		}

        @Override
        public void trafficServiceSensorList(MsgTrafficServiceSensor msg) {
            // The same reply goes to every receiver that currently exists: map page, sensors page
            // and an open settings dialog.
            if (smartZoneMapPage != null)
                smartZoneMapPage.trafficServiceMessage(msg);
            if (sensorsPage != null)
                sensorsPage.trafficServiceMessage(msg);
            if (organizationSettingsDialog != null)
                organizationSettingsDialog.trafficServiceSensorResponse(msg);
        }

		@Override
		public void performanceHistory(MsgUnitPerformanceHistory msg) {
		    // Only replies flagged as report queries reach the report dialog.
		    if (reportDialog != null && msg.reportQuery)
		        reportDialog.unitPerformance(msg);
		}
		@Override
		public void displayRecords(MsgUnitDisplayRecord msg) {
		    // The display history dialog takes only replies that are not report queries, the
		    // opposite test of performanceHistory.
		    if (displayDialog != null && !msg.reportQuery)
		        displayDialog.displayRecords(msg);
		}
		@Override
		public void reportConnectedness(MsgReportConnectedness msg) {
		    if (reportDialog != null)
		        reportDialog.processConnectednessReport(msg);
		}
        @Override
        public void reportDisplayHistory(MsgReportDisplayHistory msg) {
            if (reportDialog != null)
                reportDialog.processDisplayReport(msg);
        }
        @Override
        public void reportSensorPerformance(MsgReportSensorPerformance msg) {
            if (reportDialog != null)
                reportDialog.processSensorPerformanceReport(msg);
        }
        @Override
        public void connectionProtocolStats(MsgConnectionProtocolStats msg)
        {
            Log.info("CC3000", "Protocol Statistics Report Recieved");

            // Asks where to save, starting in the folder stored for the bad battery report, and
            // writes the CSV only when the dialog returns 1.
            CsvExporter exporter = new CsvExporter();
            ExportDataDialog exportDialog = new ExportDataDialog(frame, exporter, "Statistics Report Complete!", preferences.get("Bad Battery Report Save Path", "."));
            
            int retVal = exportDialog.getValue();
            
            if (retVal == 1) {
                File file = exportDialog.getFile();
                processProtocolConnectedness(msg, file, exporter);
            }
        }

        @Override
        public void partnerFeed(MsgPartnerFeed msg) {
            if (smartZoneMapPage != null) {
                smartZoneMapPage.partnerFeedMessage(msg);
            }
        }
    }
    
    /**
     * Sends the organization name and a newline to each server on port 2013 in turn, with a
     * 10-second connect timeout, and returns the first trimmed reply line. A failing server moves
     * on to the next; if all fail, the first server name is returned.
     */
    private String queryOrganizationServer(final String organization, final String[] servers) {
        for(final String server : servers) {
            try(final Socket sock = new Socket()) {
                final InetSocketAddress addr = new InetSocketAddress(server, 2013);
                Log.info("CC3000", "Querying %s", server);
                sock.connect(addr, 10_000);
                final OutputStream out = sock.getOutputStream();
                out.write((organization+"\n").getBytes());
                final BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                return in.readLine().trim();
            } catch(IllegalArgumentException | SecurityException | IOException ex) {
                Log.error("CC3000", ex);
            }
        }
        // Falling back to the first entry means callers that compare by prefix keep their current
        // order.
        return servers[0];
    }

    /**
     * Queries the organization settings when the account can create accounts;
     * otherwise marks the initial requests as finished.
     */
    private void makeInitialRequests() {
        // The lock is finished here only when no query goes out; otherwise organizationSettings
        // finishes it. If sending throws, the lock stays open and connectToSolarNet waits the full
        // 15 seconds.
        try {
            if (solarnetAccount != null && solarnetAccount.canCreateAccounts) {
                MsgOrganizationSettings msg = new MsgOrganizationSettings();
                msg.query = true;
                solarnetControlProtocol.sendMessage(msg);
            } else {
                initialRequestLock.finish();
            }
        } catch (Exception ex) {
            Log.error("CC3000", ex);
        }
    }

    private void setSolarNetMenuBasedOnAccount() {
        // Called from createMenuBar, which runs before login, so solarnetAccount is null there and
        // nothing changes; adaptToNewAccount sets the visibility later.
        try {
            if (solarnetAccount != null)
                organizationSettingsMenuItem.setEnabled(solarnetAccount.canCreateAccounts);
        } catch (Exception | Error ex) {
            Log.error("CC3000", ex);
        }
    }

    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();
    /**
     * Falls back to one of two bundled images chosen by SolartechVsAgile.solartech when no
     * preference is stored.
     */
    public static final String getBackgroundImage() { return preferences.get("Background Image", SolartechVsAgile.solartech?"images/solartech_logo_full.jpg":"images/agile_displays_logo_full.jpg"); }
    /**
     * Set when an HTTP update fails; initializeNetworkData then starts an UpgradeManager over the
     * server connection after login.
     */
    private static boolean tryUpgradeOverTCP = false;
    /**
     * Cleared in the finally of checkForApplicationUpdates; once false,
     * waitUntilWeveCheckedForUpdate stops waiting.
     */
    private static volatile boolean initialCheckForUpdateInProgress = true;

    
    public void processConnectednessHistory(MsgConnectednessHistory msg)
    {
        // Writes to a fixed path, replacing the file each time; try-with-resources closes it even
        // when a row throws.
        try (PrintStream out = new PrintStream(new File("/tmp/report.csv")))
        {
            // Header: date, connected and not connected, then two groups of signal strength
            // columns for even values 0 to 26, then one column per temperature.
            out.printf("Date,Connected,Not Connected");

            for (int i = 0; i < 28; i+=2)
                out.printf(",C RSSI %d", i);

            for (int i = 0; i < 28; i+=2)
                out.printf(",S RSSI %d", i);

            // One column per value from -40 up to 87, 128 columns in all.
            for (int i = -40; i < 88; i++)
                out.printf(",%dC", i);

            out.print("\n");

            // Reverses the message's own list in place before writing.
            Collections.reverse(msg.summaryReports);

            for (MsgConnectednessHistory.OverallReport sum : msg.summaryReports)
            {
                // %tc prints the full date and time of the summary.
                out.printf("%tc,%d,%d", sum.time, sum.connected, sum.notConnected);
                for (int i = 0; i < sum.connectionlessSignalStrengthsConnected.length; i+=2)
                {
                    if (sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i] > 0)
                    {
                        // Integer percentage of connected samples, e.g. 3 connected and 1
                        // unconnected give 300 / 4 = 75%; a bucket with no samples gets an empty
                        // cell.
                        out.printf(",%d%%", 100 * sum.connectionlessSignalStrengthsConnected[i] / (sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }

                // Same calculation for the secure protocol buckets, again only at even indexes.
                for (int i = 0; i < sum.secureProtocolSignalStrengthsConnected.length; i+=2)
                {
                    if (sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i] > 0)
                    {
                        out.printf(",%d%%", 100 * sum.secureProtocolSignalStrengthsConnected[i] / (sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }
                for (int i = 0; i < sum.connectedByTemperature.length; i++)
                {
                    // Temperature buckets use every index, not every other one.
                    if (sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i] == 0)
                        out.printf(",");
                    else
                        out.printf(",%d%%", 100 * sum.connectedByTemperature[i] / (sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i]));
                }                    
                out.print("\n");
            }
        }
        catch (Exception | Error ex)
        {
            // The user is told when the report cannot be written, with the exception text.
            Log.error("CC3000", ex);
            alert("Unable to write the connectedness report (" + ex + ")" );
        }
    }

    public void processProtocolConnectedness(MsgConnectionProtocolStats msg, File csvFile, CsvExporter exporter)
    {
        try {
            // Returns without exporting when either report map is missing.
            if (msg.secureReports == null || msg.connectionlessReports == null){return;}
            // A fixed 100-row table: the header plus at most 14 secure and 14 connectionless rows,
            // so at most 29 rows are filled and the rest stay null.
            String[][] csvData = new String[100][4];
            
            csvData[0][0] = "Conn Type";
            csvData[0][1] = "Signal Strength";
            csvData[0][2] = "Average Daily Connection";
            csvData[0][3] = "Sample Size";

            int column = 1;
            for (int i = 0; i < 27; i++) {
                // Only even signal strengths from 0 to 26 that have a report produce a row; secure
                // rows come first, then connectionless rows.
                if (msg.secureReports.containsKey(i) && i % 2 == 0) {
                    MsgConnectionProtocolStats.ConnectionStatsReportSimple conReport = msg.secureReports.get(i);
                    csvData[column][0] = "Secure";
                    csvData[column][1] = Integer.toString(i) + " ";
                    // E.g. a percentage of 87.456 is written as "87.46%".
                    csvData[column][2] = String.format("%.2f", conReport.connectionPercentage) + "%";
                    csvData[column][3] = Integer.toString(conReport.totalReads);
                    column++;
                }
            }

            for (int i = 0; i < 27; i++) {
                if (msg.connectionlessReports.containsKey(i) && i % 2 == 0) {
                    MsgConnectionProtocolStats.ConnectionStatsReportSimple conReport = msg.connectionlessReports.get(i);
                    csvData[column][0] = "Connectionless";
                    csvData[column][1] = Integer.toString(i) + " ";
                    csvData[column][2] = String.format("%.2f", conReport.connectionPercentage) + "%";
                    csvData[column][3] = Integer.toString(conReport.totalReads);
                    column++;
                }
            }

            // The exporter writes the whole table, null rows included.
            exporter.export(csvFile, csvData);
        } catch (Exception | Error e) {
        Log.error("CC3000", "Error processing protocol connectedness stastics ", e);
        }
    }

    /**
     * Converts module counts to pixels by the module type's pixels per module: "V3HD/V4HD"
     * multiplies by 8 across and 10 down, so 6x2 modules become 48x20. Unknown types leave the
     * values unchanged, and calling it twice multiplies twice.
     */
    public void adjustLocalDimensions()
    {
        if ("V3/V4/V5".equals(localModuleType))
        {
            localBoardWidth *= 6;
            localBoardHeight *= 9;
        }
        else if ("V3HD/V4HD".equals(localModuleType))
        {
            localBoardWidth *= 8;
            localBoardHeight *= 10;
        }
        else if ("V6 38mm (portrait)".equals(localModuleType))
        {
            // Portrait and landscape variants swap the two factors.
            localBoardWidth *= 12;
            localBoardHeight *= 16;
        }
        else if ("V6 38mm (landscape)".equals(localModuleType))
        {
            localBoardWidth *= 16;
            localBoardHeight *= 12;   
        }
        else if ("V6 19mm (portrait)".equals(localModuleType))
        {
            localBoardWidth *= 24;
            localBoardHeight *= 32;
        }
        else if ("V6 19mm (landscape)".equals(localModuleType))
        {
            localBoardWidth *= 32;
            localBoardHeight *= 24;
        }
        else
        {
            System.out.println("Unable to recognize module type string \"" + localModuleType + "\""); 
        }
    }

    private static void addMacOSKeyStrokes(InputMap im)
    {
        // Meta is the Command key, and the action names are the standard text actions of Swing's
        // key maps.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), "select-all");
    }

    /**
     * Runs on the Swing thread: creates the frame (not yet visible), the application object and
     * the menu bar, then starts initializeNetworkData on a new thread.
     */
    public static void createWindowFrame()
    {
        frame = new JFrame(APP_NAME);
        // Closing goes through handleClosing so that uncommitted changes can stop the exit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        frame.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent ev)
            {

            }
        });

        ToolTipManager.sharedInstance().setDismissDelay(120000); /* 2 minutes! */

        CommandCenter app;
        try
        {
            // controlCenter is set before the menu bar is built, because menu code and the static
            // helpers read it.
            controlCenter = app = new CommandCenter();
        }
        catch (IOException ex)
        {
            // A constructor IOException shows a dialog and ends the process with status 1; this
            // exact message gets its own short dialog.
            if ("Incorrect password!".equals(ex.getMessage()))
            {
                JOptionPane.showMessageDialog(null, TR.get("Incorrect password!"), TR.get("Incorrect password!"), JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                JOptionPane.showMessageDialog(null, TR.get("Unable to start ") + APP_NAME + ": " + ex, TR.get("Error Starting ") + APP_NAME, JOptionPane.ERROR_MESSAGE);
                Log.error("CC3000", ex);
            }
            System.exit(1);
            return;
        }


        // The icon is read only when the file exists, and a read failure only logs.
        File app_icon_file = SMARTZONE? SZ_APP_ICON_FILE: CC_APP_ICON_FILE;
        if (app_icon_file.exists())
        {
            try
            {
                frame.setIconImage(ImageIO.read(app_icon_file));
            }
            catch (Exception ex)
            {
                Log.warn("CC3000", "Failed to set Application Icon", ex);
            }
        }

        // The menu bar is in place before the network thread starts, since adaptToNewAccount later
        // changes its items.
        frame.setJMenuBar(app.createMenuBar());

        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Uses the static instance, which was set above before this listener could fire.
                controlCenter.handleClosing();
            }
        });

        // Network work leaves the Swing thread so that the login loop may block.
        new Thread(() -> initializeNetworkData(app)).start();
    }

    /**
     * Order: wait for the update check, log in, optionally start a TCP upgrade, report client
     * details, then show the GUI on the Swing thread. Any exception or error appears in an alert
     * and the frame is then not shown.
     */
    public static void initializeNetworkData(CommandCenter app)
    {
        try
        {
            Log.info("CC3000", "Checking for update.");
            // check for updates (and wait until we find out the answer)
            app.waitUntilWeveCheckedForUpdate();

            // Connect to SolarNet
            Log.info("CC3000", "Connecting to SolarNet.");
            // Blocks until logged in; it ends the process itself when no server can be reached.
            app.connectToSolarNet();
            
            
            // Now that we are connected to the Carrier server, attempt to upgrade over the TCP connection if so configured.
            if (tryUpgradeOverTCP) {
                Log.info("CC3000", "Attempting to upgrade over TCP");
                new Thread(new UpgradeManager(), "TCP Upgrade Manager").start();
            }
            
            // Loaded details are tagged with mode, version and the logged-in user before being
            // sent; a send failure only logs.
            MsgClientDetails clientDetails = new MsgClientDetails();
            clientDetails.load();
            clientDetails.setCommandCenterMode(SMARTZONE?"SmartZone":"Command Center");
            clientDetails.setCommandCenterVersion("1.2.0-inhouse1");
            clientDetails.setUser(app.serverCredential.username);
            clientDetails.setUserOrganization(app.serverCredential.organization);
            
            try
            {
                carrierControlProtocol.send(clientDetails);
            }
            catch (IOException ex)
            {
                Log.warn("CC3000", "Failed to send client details", ex);
            }
            
            Log.info("CC3000", "Showing the main frame.");
            // show the actual frame!
            SwingUtilities.invokeLater(() -> showGUI(app));

        }
        catch (Exception | Error ex)
        {
            alert(TR.get("Unable to launch Command Center: ") + ex);
        }
    }
    
    

    public static void showGUI(CommandCenter app)
    {
        // The top-level pane was built in createGUIComponentsIfNecessary during login.
        Component contents = app.topLevelTabs;
        frame.getContentPane().add(contents, BorderLayout.CENTER);
        // The message board page is given its environment and the server library before it starts.
        app.powerManagementPage.setOperatingEnvironment(app);
        app.powerManagementPage.setLocalLibrary(app.solarnetLibrarianProtocol);
        app.powerManagementPage.start();

        // Until this point alerts had no parent frame.
        app.mainFrame = frame;;

        SwingUtilities.invokeLater( () ->
        {
            // Sets a size first so the frame has sensible bounds if it is later restored from
            // maximized.
            frame.setSize(getFrameSize(true));

            // Maximize the window unless the no_maximize flag file exists:
            if (!new File("no_maximize").exists())
            {
                frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
            }
            frame.setVisible(true);

            // The map page gets its activation call only when it is the selected tab at start,
            // since stateChanged has not fired for it.
            if (app.findActiveTab() == app.mapPage)
            {
                Log.info("CC3000", "Activating map tab.");
                app.mapPage.activeTab();
            }

            if (app.localLibraries != null)
            {
                String[] options = {TR.get("Import Library"), TR.get("Don't Import Library"), TR.get("Don't ask again") };

                int choice = JOptionPane.showOptionDialog(frame,
                        "A legacy library from Control Center 3000 or an old Command Center has been found. Would you like to import it?",
                        TR.get("Import Library"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]
                    );
                // Choice 0 imports, 2 stores a preference so the constructor never offers it
                // again, and 1 or a closed dialog (-1) does nothing this time.
                if ((choice == 1) || (choice == -1))
                {
                    // no.
                }
                else if(choice == 2)
                {
                    preferences.putBoolean("Don't import cc3000 local library", true);
                }
                else
                {
                    importLocalLibrary(app.localLibraries);
                }
            }
            Log.info("CC3000", "Done initializing.");
        });
    }

    /**
     * Waits while the startup check runs and less than UPGRADE_TIMEOUT has passed since
     * checkingForUpdateStartTime. Started at time T, a call at T+2000 waits at most 4000 ms; each
     * wake rechecks the condition, so spurious wakeups do no harm.
     */
    private void waitUntilWeveCheckedForUpdate()
    {
        synchronized(checkingForUpdateLock)
        {
            long now;
            while(initialCheckForUpdateInProgress && checkingForUpdateStartTime != -1 &&
                    (checkingForUpdateStartTime+UPGRADE_TIMEOUT > (now = System.currentTimeMillis())))
            {
                try
                {
                    // Waits only for the remaining time, recomputed each pass.
                    checkingForUpdateLock.wait(checkingForUpdateStartTime + UPGRADE_TIMEOUT - now);
                }
                catch (Exception | Error ex)
                {
                    Log.error("CC3000", ex);
                }
            }
        }
    }

    private static void importLocalLibrary(LibrarianProtocol librarian)
    {

        // A one-element array that the listener can change in place.
        final int[] todo_count = new int[1];

        // The listener is added before the request so the first reply is handled; the import then
        // proceeds as replies arrive.
        librarian.addListener(new LegacyLibraryImportHandler(todo_count, librarian));
        try
        {
            librarian.requestLibraryList();
        }
        catch(Exception ex)
        {
            Log.error("CC3000", ex);
        }
    }

    /**
     * With proscriptive true, returns at most 1900x1060 fitted to the usable screen minus 1 pixel
     * of width and 32 of height, so a 1366x728 area gives 1365x696. Otherwise it returns the
     * frame's current size unless that is under 100 pixels tall.
     */
    public static Dimension getFrameSize(boolean proscriptive)
    {
        Rectangle scr = getMaximumWindowBounds();
        Dimension d = null;
        if (!proscriptive || frame != null)
        {
            d = frame.getSize();
        }

        if (proscriptive || d == null || d.height < 100)
        {
            d = new Dimension(Math.min(scr.width-1, 1900), Math.min(scr.height-32, 1060));
        }
        
        try
        {
            // When the marker file exists, the frame's bounds start at the width of screen device
            // 1 and span twice that width; any failure, such as a single screen, is ignored.
            if(f.exists())
            {
                int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().width;
                int y = 0;
                int width = x*2;
                int height = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().height;
                frame.setBounds(x, y, width, height);
            }
        }
        catch(Exception e) {}
        
        return d;
    }

    @Override
    public int compare(UnitData o1, UnitData o2)
    {
        // Orders units by id ignoring case, so "a1" and "A1" compare equal; a null id throws.
        return (o1.id.compareToIgnoreCase(o2.id));
    }

    public Component findActiveTab()
    {
        // Returns null before the GUI exists.
        return topLevelTabs == null ? null : traverseTabs(topLevelTabs);
    }

    /**
     * Starting from the top-level tabs, while the selected component is itself a tab pane,
     * traverse further down the tree.
     * Returns the selected component that is not a tab pane.
     */
    private Component traverseTabs(Component startingComp)
    {
        Component comp = null;
        
        // The walk always begins at topLevelTabs and descends while the selection is itself a tab
        // pane, e.g. outer pane, then the Assets tab (mainTabs), then the map page.
        for (JTabbedPane pane = topLevelTabs; pane != null && (comp = pane.getSelectedComponent()) instanceof JTabbedPane; )
        {
            pane = (JTabbedPane)comp;
        }
        return comp;
    }

    @Override
    public void stateChanged(ChangeEvent ev)
    {
        // Both tab panes report here, so a change in either yields the innermost selection.
        Component comp = traverseTabs((Component)ev.getSource());
        if (comp == null)
            return;
        // The previous entry is read before pushing so it can be told it is no longer active.
        Component lastTab = tabHistory.peek();
        tabHistory.push(comp);

        // enable the CMS menu only for CMS unit panes.
        if( comp instanceof CmsUnitManagementPane )
        {
            // Unit menu actions cast the selected tab to CmsUnitManagementPane, so the menu is
            // usable only while one is selected.
            cmsUnitMenu.setEnabled(true);
        }
        else
        {
            cmsUnitMenu.setEnabled(false);
        }

        // The old tab is deactivated before the new one is activated; selecting the same tab again
        // runs both on it.
        if(lastTab instanceof ControlCenterTab)
            ((ControlCenterTab)lastTab).inactiveTab();
        if(comp instanceof ControlCenterTab )
            ((ControlCenterTab)comp).activeTab();
    }

    public void enableCmsUnitMenu(final boolean enable)
    {
        // Queued on the Swing thread so unit code on other threads may call it; the same holds for
        // the three methods below.
        SwingUtilities.invokeLater(new Runnable()
        {            
            public void run()
            {
                for( JMenuItem i : cmsMenuItems )
                {
                    i.setEnabled(enable);
                }
            }
        });
    }

    public void disableIntensityCurveMenuItem()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
           @Override
            public void run()
            {
                intensityCurveMenuItem.setEnabled(false);
            } 
        });
    }


    public void enableNtcipMenu(boolean enabled)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                menuItemNtcip.setEnabled(enabled);
            }
        });
    }

    public void enableRadarMenu(boolean enabled)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                menuItemRadar.setEnabled(enabled);
            }
        });
    }

    
    // Returns the selected CMS unit pane, or null if another tab is selected.
    public CmsUnitManagementPane getCurrentPane()
    {
        // Reads mainTabs only, so in SMARTZONE mode it still works while the Assets tab is buried
        // in the outer pane.
        Component current = mainTabs.getSelectedComponent();
        if(current instanceof CmsUnitManagementPane)
        {
            return ((CmsUnitManagementPane)current);
        }

        return null;
    }
    
    /**
     * Builds the Application, Organization, unit and Help menus. Many items are stored in fields
     * that adaptToNewAccount shows or hides after login, so this must run before that method.
     */
    public JMenuBar createMenuBar()
    {
        JMenuItem menuItem;
        JMenu menu, submenu;
        // Create the menu bar.
        JMenuBar menuBar = new JMenuBar();
        
        
        /****************************************************
         * The Application Menu
         ****************************************************/
        {
            // Build the Application menu.
            menu = new JMenu(TR.get("Application"));
            // The description text is a leftover label of this menu; only assistive tools see it.
            menu.getAccessibleContext().setAccessibleDescription(
                    "Save and Load Messages.");
            menuBar.add(menu);
                        
            submenu = new JMenu(TR.get("Log-In"));
            menu.add(submenu);
            
            menuItem = new JMenuItem(TR.get("Log In as Temporary User"));
            menuItem.setToolTipText(TR.get("Allows one to log-in as a different user in the current organization."));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // Sends an authenticate request over the current connection. On success the
                // current credential is pushed onto credentialQueue and replaced, the account is
                // switched, Log Out becomes visible and the views adapt to the new account.
                SolarNetLoginDialog d = new SolarNetLoginDialog();

                d.getLogin(serverCredential.organization, serverCredential.username, serverCredential.password, false);
                if (!d.canceled) {
                    String org = d.getOrganization();
                    String user = d.getUsername();
                    String pass = d.getPassword();

                    AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>() {
                        public void run(MsgResponse o) {
                            if (o.success) {
                                credentialQueue.push(serverCredential);
                                final ServerCredential credential = new ServerCredential();
                                credential.organization = org;
                                credential.username = user;
                                credential.password = pass;
                                serverCredential = credential;
                                solarnetAccount = o.account;
                                logoutMenuItem.setVisible(true);
                                adaptToNewAccount();
                            } else {
                                alert(new StringBuilder(TR.get("Unable to log in:")).append(" ").append(o.reason).toString());
                            }
                        }
                    };

                    MsgAuthenticate msg = new MsgAuthenticate();
                    msg.organization = org;
                    msg.username = user;
                    msg.password = pass;

                    try {
                        // The handler is queued before sending because replies are matched to
                        // requests by order.
                        messageResponseQueue.add(r);
                        solarnetControlProtocol.sendMessage(msg);
                    } catch (IOException ex) {
                        Log.error("CC3000", ex);
                        alert(TR.get("Error sending log-in request"));
                    }
                }
            });

            menuItem = logoutMenuItem = new JMenuItem(TR.get("Log Out Temporary User"));
            menuItem.setToolTipText(TR.get("Switches back to the user / organization prior to a user / organization switch."));
            submenu.add(menuItem);
            menuItem.setVisible(false);
            menuItem.addActionListener((ActionEvent ev) -> {
                // Takes the most recent saved credential and re-authenticates with it; the item
                // stays visible while older credentials remain. With nothing saved the click does
                // nothing.
                ServerCredential cred = credentialQueue.pollFirst();
                logoutMenuItem.setVisible(!credentialQueue.isEmpty());
                if (cred != null) {
                    String org = cred.organization;
                    String user = cred.username;
                    String pass = cred.password;

                    AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>() {
                        public void run(MsgResponse o) {
                            if (o.success) {
                                // The restored credential object becomes current again, so its
                                // original organization and username apply.
                                serverCredential = cred;
                                solarnetAccount = o.account;
                                logoutMenuItem.setVisible(!credentialQueue.isEmpty());
                                adaptToNewAccount();
                            } else {
                                alert(new StringBuilder(TR.get("Unable to log in:")).append(" ").append(o.reason).toString());
                            }
                        }
                    };

                    MsgAuthenticate msg = new MsgAuthenticate();
                    msg.organization = org;
                    msg.username = user;
                    msg.password = pass;

                    try {
                        messageResponseQueue.add(r);
                        solarnetControlProtocol.sendMessage(msg);
                    } catch (IOException ex) {
                        Log.error("CC3000", ex);
                        alert(TR.get("Error sending log-in request"));
                    }
                }
            });
            
            submenu.add(new JSeparator());
            
            menuItem = new JMenuItem(TR.get("Reset Log-In Credentials"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // Anything other than No, including closing the dialog, forgets the saved login.
                if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to forget your login credentials?"), TR.get("Forget Login Credentials"), JOptionPane.YES_NO_OPTION)!=JOptionPane.NO_OPTION) {
                    preferences.remove("SolarNet Organization");
                    preferences.remove("SolarNet Username");
                    preferences.remove("SolarNet Password");
                    preferences.putBoolean("Remember SolarNet Login", false);
                }
            });
            menu.add(new JSeparator());
        }
        
        /****************************************************
         * Set Language
         ****************************************************/
        {
            
            menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Set the language used in the application interface."));
            menu.add(submenu);
            
            
            // Choosing a language only records it in interface_language.cfg; it takes effect at
            // the next start, and no item is preselected here.
            ButtonGroup buttonGroup = new ButtonGroup();

            menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("english") );

            menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("spanish") );

            menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("french") );

            menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("portuguese") );

            menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("dutch") );

            menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(ev -> setInterfaceLanguage("german") );
            
            menu.add(new JSeparator());
        }
        
        /****************************************************
         * Terms and Conditions
         ****************************************************/
        {
            menuItem = new JMenuItem(TR.get("Terms and Conditions"));
            menu.add(menuItem);
            menuItem.addActionListener((java.awt.event.ActionEvent e) -> {
                try {
                    // A query; the server answers through termsAndConditions in the carrier
                    // handler, which shows the terms for agreement.
                    MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
                    msg.query = true;
                    msg.smartzone = SMARTZONE;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
        }
        
        /****************************************************
         * Release Notes
         ****************************************************/
        {
            menuItem = new JMenuItem(TR.get("Release Notes"));
            menu.add(menuItem);
            menuItem.addActionListener((java.awt.event.ActionEvent e) -> {
                try {
                    // The notes come back through revisionNotes, which shows them.
                    MsgRevisionNotes msg = new MsgRevisionNotes();
                    msg.query = true;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
        }
        
        /****************************************************
         * Check for Updates
         ****************************************************/
        {
            menuItem = new JMenuItem(TR.get("Check for updates"));
            menu.add(menuItem);
            // Runs the check off the Swing thread with notifyIfNone set, so the user hears back
            // even when nothing needs installing.
            menuItem.addActionListener((ActionEvent ev) -> new Thread() {
                @Override
                public void run()
                {
                    checkForApplicationUpdates(true);
                }
            }.start() );
            
            
            developmentPreReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Pre-Releases"));
            // Initial ticks come from preferences; visibility is set in adaptToNewAccount.
            developmentPreReleasesMenuItem.setSelected(preferences.getBoolean("Command Center Use Pre-Release Upgrades", false));

            menu.add(developmentPreReleasesMenuItem);
            // The two channel checkboxes exclude each other: ticking one clears the other and its
            // preference. Pre-release lists are used only while App.hasThePower is set, see
            // getUpgradeURLs.
            developmentPreReleasesMenuItem.addActionListener(e -> {
                System.out.println("Setting PREF_USE_CC_PRE_RELEASES to " + developmentPreReleasesMenuItem.isSelected());
                preferences.putBoolean("Command Center Use Pre-Release Upgrades", developmentPreReleasesMenuItem.isSelected());
                if(developmentPreReleasesMenuItem.isSelected()) {
                    developmentReleasesMenuItem.setSelected(false);
                    preferences.putBoolean("Command Center Use Development Upgrades", false);
                }
            });
            
            developmentReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Releases"));
            developmentReleasesMenuItem.setSelected(preferences.getBoolean("Command Center Use Development Upgrades", false));
                       
            menu.add(developmentReleasesMenuItem);
            developmentReleasesMenuItem.addActionListener(e -> {
                System.out.println("Setting PREF_USE_CC_INHOUSE_RELEASES to " + developmentReleasesMenuItem.isSelected());
                preferences.putBoolean("Command Center Use Development Upgrades", developmentReleasesMenuItem.isSelected());
                if(developmentReleasesMenuItem.isSelected()) {
                    developmentPreReleasesMenuItem.setSelected(false);
                    preferences.putBoolean("Command Center Use Pre-Release Upgrades", false);
                }
            });

            // Writes the smartzone_dev.go marker file and asks the user to restart;
            // adaptToNewAccount shows this item only for certain organization names.
            tmpSmartzoneMenuItem = new JMenuItem("Enable SmartZone");
            menu.add(tmpSmartzoneMenuItem);
            tmpSmartzoneMenuItem.addActionListener(e -> {
                try {
                    FileUtils.writeFile(new File("smartzone_dev.go"), "Go SmartZone!");
                    info("Configured Command Center to be SmartZone. Please restart Command Center.");
                } catch (Exception e1) {
                    Log.error("CC3000", e1);
                    alert("Unable to write SmartZone file: " + e1);
                }
            });
        }
        
        /****************************************************
         * Exit
         ****************************************************/
        {
            menu.add(new JSeparator());

            menuItem = new JMenuItem(TR.get("Exit"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // The same path as closing the window, so uncommitted changes still block the
                // exit.
                handleClosing();
            });
        }
        
        
        /****************************************************
         * The SolarNet menu
         ****************************************************/
        {
            // Build the Organization menu
            menu = solarnetMenu = new JMenu(new StringBuilder(" ").append(TR.get("Organization")).toString());
            menu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Manage settings on the SolarNet server."));
            menuBar.add(menu);
        

            menuItem = organizationSettingsMenuItem = new JMenuItem(TR.get("Organization Settings..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // The field refers to the dialog only during show, so traffic service replies
                // reach it; it is cleared once show returns.
                organizationSettingsDialog = new OrganizationSettingsDialog(frame);
                organizationSettingsDialog.currentSettings(organizationSettings );
                organizationSettingsDialog.show();
                organizationSettingsDialog = null;
            } );
            
            menuItem = new JMenuItem(TR.get("My Account..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // The notification window is passed in seconds (millis / 1000). Changes are copied
                // onto the live account object and sent as a MsgCreateAccount.
                MySolarnetAccountDialog d = new MySolarnetAccountDialog(frame, solarnetAccount.fullName, solarnetAccount.email, solarnetAccount.notificationWindowMillis/1000);
                MsgUserAccount modification = d.getSomething(null);
                if (modification != null) {
                    solarnetAccount.fullName = modification.fullName;
                    solarnetAccount.email = modification.email;
                    solarnetAccount.password = modification.password;
                    solarnetAccount.notificationWindowMillis = modification.notificationWindowMillis;
                    try {
                        solarnetControlProtocol.sendMessage(new MsgCreateAccount(solarnetAccount));
                    } catch (Exception ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            });
            
            menuItem = solarnetLogsMenuItem = new JMenuItem(TR.get("Logs..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                try {
                    // The log dialog is created once and reused.
                    if (solarnetLogDialog == null) solarnetLogDialog = new SolarNetLogDialog(mainFrame);
                    solarnetLogDialog.viewLogs(controlCenter);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menuItem = solarnetLibraryBoardMenuItem = new JMenuItem(TR.get("Library Display Panel..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                try {
                    if (libraryDisplayPanelConfigurationDialog == null) libraryDisplayPanelConfigurationDialog = new LibraryDisplayPanelConfigDialog(frame);
                    // Asks for the available font families; libraryDescription fills the dialog
                    // with them while it is shown.
                    MsgLibraryDescription msg = new MsgLibraryDescription();
                    msg.query = true;
                    msg.availableFontFamilies = true;
                    solarnetControlProtocol.sendMessage(msg);
                    libraryDisplayPanelConfigurationDialog.show(this);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menu.add(new JSeparator());

            menuItem = new JMenuItem(TR.get("Export Units to Text..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                Log.info("CC3000", "Starting CSV export wizard");

                try {
                    // Exports the units of the current assets map.
                    OrganizationExportDataDialog.show(frame, serverCredential.organization, getAssets().values());
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Bad Battery Report"));
            menu.add(menuItem);
            menuItem.addActionListener(listener -> {
                Log.info("CC3000", "Making a request for the bad battery report");
                MsgGetBadBatteryReport msg = new MsgGetBadBatteryReport();
                // A request; the reply comes back to badBatteryReport in the carrier handler.
                msg.isRequest(true);
                try {
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Software Version Report"));
            // Listed in powerComponents, so only privileged accounts see it.
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(e -> {
                MsgGetReleasedTRAFIXVersions msg = new MsgGetReleasedTRAFIXVersions();
                msg.isRequest(true);
                try {
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            });
                        
            menuItem = new JMenuItem(TR.get("Organization Unit Time Report"));
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    // The organization fields identify whose unit times to report; the text reply
                    // opens in a dialog from debug.
                    MsgDebug msg = new MsgDebug();
                    msg.getUnitTimes = true;
                    msg.organizationID = currentSolarNetOrganizationID;
                    msg.organizationName = currentSolarNetOrganizationName;
                    carrierControlProtocol.send(msg);
                } catch (Exception ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            // The connectedness report item exists only when ctl_devel.txt is present at menu
            // creation.
            File devFile = new File("ctl_devel.txt");
            if (devFile.exists()) {
                menuItem = new JMenuItem(TR.get("Unit Connectedness Report"));
                menu.add(menuItem);
                menuItem.addActionListener((ActionEvent ev) -> {
                    Log.info("CC3000", "Requesting the connectedness report");

                    MsgConnectednessHistory msg = new MsgConnectednessHistory();
                    msg.query = true;
                    // One hour: 60*60*1000 = 3,600,000 ms, summaries only, for no particular unit
                    // or organization.
                    msg.window = 60*60*1000L;
                    msg.summaryOnly = true;
                    msg.unit = null;
                    msg.organization = null;

                    try {
                        solarnetControlProtocol.sendMessage(msg);
                    } catch (Exception | Error ex) {
                        warn(ex);
                    }
                });
                
            }

            menu.add(new JSeparator());

            menuItem = solarnetStatusMessageMenuItem = new JMenuItem(TR.get("Set Command Center Status Message"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // Prefills with the current status text when one exists; a new StatusMessage is
                // stamped with the current time.
                final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Status Message"), (statusMessage != null) ? statusMessage.message : "", TR.get("Set Status"), TR.get("Cancel"), true, true);
                if (d.queryUser()) {
                    final MsgSetStatusMessage msg = new MsgSetStatusMessage(new StatusMessage());
                    msg.message.creationDate = System.currentTimeMillis();
                    msg.message.message = d.getText();
                    try {
                        carrierControlProtocol.send(msg);
                    } catch (Exception ex) {
                        Log.error("CC3000", ex);
                        alert(TR.get("Unable to set status message."));
                    }
                } else {
                    System.out.println("Cancel!");
                }
            });

            menuItem = solarnetClearStatusMessageMenuItem = new JMenuItem(TR.get("Clear Command Center Status Message"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                try {
                    // Clears by resending the current message with its expiration set to now; with
                    // no current message this throws, and the user sees an error.
                    MsgSetStatusMessage msg = new MsgSetStatusMessage(statusMessage);
                    msg.message.expirationDate = System.currentTimeMillis();
                    carrierControlProtocol.send(msg);
                    info("Cleared the current status message");
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                    alert(TR.get("Unable to clear status message"));
                }
            });

            menuItem = solarnetTermsOfServiceMenuItem = new JMenuItem(TR.get("Set Command Center Terms of Service"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                // Terms start empty rather than prefilled.
                final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms of Service"), "", TR.get("Set Terms"), TR.get("Cancel"), false, true);
                if (d.queryUser()) {
                    final MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
                    msg.query = false;
                    msg.terms = d.getText();
                    msg.smartzone = SMARTZONE;
                    try {
                        carrierControlProtocol.send(msg);
                    } catch (Exception ex) {
                        Log.warn("CC3000", ex);
                        alert("Unable to set Terms of Service: " + ex);
                    }
                }
            });

            menuItem = commandCenterReleaseNotesMenuItem = new JMenuItem(TR.get("Enter Release Notes"));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                final LargeOptionDialog d = new LargeOptionDialog(frame,
                        TR.get("Editing Release Notes"), "1.2.0-inhouse1\n",
                        TR.get("Commit"), TR.get("Cancel"), true, true);
                // The dialog text begins with the version line; its first line is sent as the
                // version and the rest as notes. Text without any newline makes substring throw
                // out of the action.
                d.setCaretAtEnd();
                if (d.queryUser()) {
                    String s = d.getText();
                    int n = s.indexOf('\n');
                    String version = s.substring(0, n);
                    String notes = s.substring(n+1);
                    final MsgRevisionNotes msg = new MsgRevisionNotes();
                    msg.setNotes = true;
                    msg.version = version;
                    msg.notes = notes;
                    try {
                        carrierControlProtocol.send(msg);
                    } catch (Exception ex) {
                        Log.warn("CC3000", ex);
                        alert("Unable to set Release Notes: " + ex);
                    }
                }
            });

            if (SMARTZONE) {
                menuItem = new JMenuItem("Manage SmartZone Demos");
                menu.add(menuItem);
                menuItem.addActionListener(e -> {
                    try {
                        MsgOrganizationList.Organization organizations[] = null;
                        // Needs both organization-creation rights and a loaded organizations page.
                        if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
                            organizations = controlCenter.organizationsPage.getOrganizationList();
                            
                            demoCreator = new SmartZoneDemoManager(frame, organizations);
                        } else {
                            alert("Please log in with organization creation permissons to manage SmartZone demos.");
                        }
                    } catch (Exception | Error ex) {
                        Log.warn("CC3000", ex);
                    }
                });
                
                if(App.hasThePower) {
                    menuItem = new JMenuItem("Performance Report");
                    powerComponents.add(menuItem);
                    menu.add(menuItem);
                    menuItem.addActionListener((ActionEvent ev) -> {
                        Log.info("CC3000", "Starting Performance Report");
                        try {
                            // The report dialog is kept in reportDialog so report replies can
                            // reach it.
                            reportDialog = new OrganizationPerformanceReportDialog(this, frame, getAssets().values());
                        } catch (Exception ex) {
                            Log.error("CC3000", ex);
                        }
                    } );
                }
                
                if(App.hasThePower) {
                    menuItem = new JMenuItem("Protocol Connection Report");
                    powerComponents.add(menuItem);
                    menu.add(menuItem);
                    menuItem.addActionListener((ActionEvent ev) -> {
                        Log.info("CC3000", "Starting Protocol Report Here");
                        try {
                            // One week: 24*60*60*1000*7 = 604,800,000 ms.
                            long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
                            MsgConnectionProtocolStats msg = new MsgConnectionProtocolStats();
                            msg.query = true;
                            msg.window = MILLISECONDS_PER_DAY * 7;
                            msg.internalReport = true;
                            msg.debug = true;
                            try {
                                solarnetControlProtocol.sendMessage(msg);
                            } catch (Exception | Error ex) {
                                Log.error("CC3000", "Failed to request connection protocol stats", ex);
                            }
                        } catch (Exception ex) {
                            Log.error("CC3000", ex);
                        }
                        
                    } );
                }

            }

            // The separator is hidden with the privileged items that follow it.
            JSeparator jSeparator = new JSeparator();
            powerComponents.add(jSeparator);
            menu.add(jSeparator);
            
            menuItem = new JMenuItem(TR.get("Find Unit..."));
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                // One dialog is created and reused; findUnit replies go to it.
                if (findUnitDialog == null) findUnitDialog = new FindUnitDialog(this);
                findUnitDialog.show();
            } );

            menuItem = new JMenuItem(TR.get("Debug Logs..."));
            powerComponents.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                try {
                    MsgGetDebugLogs msg = new MsgGetDebugLogs();
                    // One day: 1000*60*60*24 = 86,400,000 ms of debug logs.
                    msg.window = 1000L*60*60*24;
                    carrierControlProtocol.send(msg);
                } catch (Exception ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            // The whole debug submenu is hidden for unprivileged accounts because it is in
            // powerComponents.
            submenu = new JMenu(TR.get("Send Debug Command"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get(""));
            menu.add(submenu);
            powerComponents.add(submenu);
            
            menuItem = new JMenuItem(TR.get("Dump All Stacks"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.dumpAllStacks = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            } );
            
            menuItem = new JMenuItem(TR.get("Count MessageBoard Active Connectors"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.countActiveConnectingThreads = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            } );
            
            menuItem = new JCheckBoxMenuItem(TR.get("Debug SolarTrak Monitor"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    // The checkbox state is sent, so unticking turns the debugging off again.
                    msg.debugSolarTrak = ((JCheckBoxMenuItem) e.getSource()).isSelected();
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JCheckBoxMenuItem(TR.get("Debug Inter-server Communication"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.debugServerConnections = ((JCheckBoxMenuItem) e.getSource()).isSelected();
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JCheckBoxMenuItem("Debug an organization");
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.debugOrganization = true;
                    // A cancelled prompt sends a null organization name.
                    msg.organizationName = JOptionPane.showInputDialog("What is the name of the organization?");
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            
            submenu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Set Log Levels"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    LogLevelControlDialog dialog = new LogLevelControlDialog(frame, currentNonDefaultLogLevels, carrierControlProtocol);
                    dialog.show();
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            submenu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Regenerate Interchange Unit Reports"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.regenerateInterchangeReports = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            // request upgrade failure report
            menuItem = new JMenuItem(TR.get("Request Upgrade failure report"));
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent e) -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.upgradeReport = true;
                    carrierControlProtocol.send(msg);
                } catch (IOException ex) {
                    Log.error("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Find Duplicate SolarComm units"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.checkForDuplicateSolarcomms = true;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Elimate Duplicates in SolarTech organization"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.fetchDuplicateSolarcommsInSolarTechOrganization = true;
                    carrierControlProtocol.send(msg);
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                    alert("Unable to eliminate duplicates: " + ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Delete Font from Database Using md5 String"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.deleteFontFromDatabase = true;
                    // The typed text is sent as-is; the reply reports through debug whether a font
                    // was removed.
                    msg.targetDeleteFontMd5 = JOptionPane.showInputDialog("What is the md5 string of the font to remove? Use the format [##, ##, ##, ##]");
                    carrierControlProtocol.send(msg); 
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                    alert("Unable to purge font: " + ex);
                }
            });
            
            menuItem = new JMenuItem(TR.get("Debug SmartZone Scenarios"));
            submenu.add(menuItem);
            menuItem.addActionListener(e -> {
                try {
                    MsgDebug msg = new MsgDebug();
                    msg.debugSmartZoneScenarios = true;
                    msg.organizationID = JOptionPane.showInputDialog("Enter the OrganizationID to debug (leave blank for all organizations)");
                    msg.scenarioID = JOptionPane.showInputDialog("Enter the ScenarioID to debug (leave blank for all scenarios)");
                    
                    // Option 0 turns debugging on; any other answer, including closing the dialog,
                    // turns it off.
                    Object[] options = { "Turn On","Turn Off"};
                    int selection = JOptionPane.showOptionDialog(frame,
                            "Turn Debugging on or off for these scenarios?",
                            "Debug On or Off?",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            null, options, options[0]);

                    if (selection==0) {
                        msg.smartzoneDebugOn = true;
                    } else {
                        msg.smartzoneDebugOn = false;
                    }
                    
                    carrierControlProtocol.send(msg); 
                } catch (Exception | Error ex) {
                    Log.warn("CC3000", ex);
                    alert("Unable to purge font: " + ex);
                }
            });

            menu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Reload unit From On-Disk Backup"));
            powerComponents.add(menuItem);
            menu.add(menuItem);
            // For each chosen JSON file, strips database wrappers so Gson can parse it, then sends
            // a MsgCreateUnit built from the fields with asset type 0. Each file fails on its own,
            // with an alert.
            menuItem.addActionListener((ActionEvent ev) -> {
                try {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("Unit Info Backups"), new String[]{"json"}));
                    chooser.setCurrentDirectory(new File(preferences.get("Unit Info Backup Directory", ".")));
                    chooser.setMultiSelectionEnabled(true);
                    int ret = chooser.showOpenDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        // Remembers the folder for the next time.
                        preferences.put("Unit Info Backup Directory", chooser.getCurrentDirectory().getAbsolutePath());
                        for (File file:chooser.getSelectedFiles()) {
                            String json = "";
                            try {
                                Log.info("CC3000", "processing %s", file);

                                // cleanup file
                                json = FileUtils.slurp(file).trim();
                                // ObjectId("x") becomes "x" and NumberLong(5) becomes 5, the lazy
                                // match stopping at the first ')'; NaN becomes -1 anywhere,
                                // including inside string values.
                                json = json.replaceAll("ObjectId\\((.*?)\\)", "$1");
                                json = json.replaceAll("NumberLong\\((.*?)\\)", "$1");
                                json = json.replaceAll("NaN", "-1");
                                
                                Gson gson = new Gson();
                                BackupUnitInfo b = gson.fromJson(json, BackupUnitInfo.class);
                                MsgCreateUnit m = new MsgCreateUnit();
                                // The same organization is used as both owner and reassignment
                                // target.
                                m.id = b._id;
                                m.assetType = 0;
                                m.solarTrakSerialNumber = b.solarcommID;
                                m.organization = b.organizationID;
                                m.reassignOrganization = b.organizationID;
                                m.name = b.name;
                                m.connectionType = b.connectionType;
                                m.connectionAddress = b.address;
                                m.password = b.password;
                                m.description = b.description;
                                m.active = b.active;
                                m.deleted = b.deleted;
                                m.fixedLocation = b.fixedLocation;
                                m.solarcommID = b.solarcommID;
                                m.factorySerialNumber = b.factorySerialNumber;
                                m.locationOverride = b.locationOverride;
                                m.ntcipTransportType = b.ntcipTransportType;
                                m.mockUnitType = b.mockUnitType;
                                m.manufacturer = b.manufacturer;
                                m.model = b.model;
                                m.version = b.version;
                                m.initializationDate = b.initializationDate;
                                m.serviceRenewalDate = b.serviceRenewalDate;
                                m.servicePeriod = b.servicePeriod;
                                m.messageBoardType = b.messageBoardType;
                                Log.info("CC3000", "Restoring unit with message %s", m);
                                // Each restored unit is sent without waiting for a reply.
                                solarnetControlProtocol.sendMessage(m);
                            } catch (Exception | Error ex) {
                                Log.error("CC3000", ex);
                                Log.error("CC3000", "processing:\n%s\n", json);
                                alert("Error encountered: " + ex);
                            }
                        }
                    }
                } catch (Exception | Error ex) {
                    Log.error("CC3000", ex);
                }
            });
        }
        
        /****************************************************
         *	Control Management Software Unit Online Menu
         ****************************************************/
        {
            // Build the control Management Software unit menu.
            menu = cmsUnitMenu = new JMenu(new StringBuilder(" ").append(CMS_NAME).append(" ").append(TR.get("Unit")).toString());
            cmsUnitMenu.setEnabled(false);  // initially the unit menu is disabled

            menu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Save and Load Messages."));
            menuBar.add(menu);
        
            menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // The cast assumes a unit pane is selected, which the disabled menu ensures.
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                QuickPicksDialog d = new QuickPicksDialog(frame);
                d.showDialog(cmsPane);

            });

            
        
            menuItem = new JMenuItem(TR.get("Set Date/Time..."));
            menu.add(menuItem);
            
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
                d.show();
            });

            
            menuItem = menuItemPhotocell = new JMenuItem(TR.get("Set Photocell Limits..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
                d.show();
            });
        
            menuItem = intensityCurveMenuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                IntensityCurveDialog d = new IntensityCurveDialog(frame);
                // A null curve means the dialog was cancelled and nothing is changed.
                int curve[] = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);

                if (curve!=null) {
                    cms.setIntensityCurve(d.getPresetName(), curve);
                    cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
                    // Both the curve and the photocell limits chosen in the dialog are sent.
                    alert(TR.get("The new intensity curve and photocell limits have been set."));
                }
            });
            
            menuItem = menuItemPhotocellOverride = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                // The pane shows its own override dialog.
                cmsPane.launchPhotocellOverrideDialog();
            });


            menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                DebrisClearingDialog d = new DebrisClearingDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });

            
            menuItem = menuItemBatteryOffset = new JMenuItem(TR.get("Battery Voltage Offset..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
                // A null offset means cancel; the value is sent as a configuration variable.
                String offset = d.getOffset(cmsPane);
                
                if (offset!=null) {
                    cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
                }
            });

            
            menuItem = new JMenuItem(TR.get("Temperature Offset..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
                String offset = d.getOffset(cmsPane);
                
                if (offset!=null) {
                    cmsPane.sendConfigurationVariable("Temperature Offset", offset);
                }
            });

            menuItem = menuItemModuleTest = new JMenuItem(TR.get("Test Sign Panel..."));
            menu.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                ModuleTestDialog d = new ModuleTestDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });
        
            menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Sign Panel Management..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });
        

            menuItem = menuItemPowerConservation = new JMenuItem(TR.get("Power Conservation..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                PowerConservationDialog d = new PowerConservationDialog(frame);
                d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
            });
            
            menuItem = menuItemDisplayHistory = new JMenuItem(TR.get("Display History"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                // The display history dialog is kept so displayRecords replies reach it.
                displayDialog = new UnitDisplayHistoryDialog((CmsUnitManagementPane)mainTabs.getSelectedComponent(), this);
            });
        

            menuItem = menuItemDigiModems = new JMenuItem(TR.get("Digi Radio Modems..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                ((CmsUnitManagementPane)mainTabs.getSelectedComponent()).showDigiModemDialog();
            });
        

            // Module type items send the given name to the selected pane.
            menuItemModuleType = submenu = new JMenu(TR.get("LED Display Module Type"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get(""));
            cmsMenuItems.add(submenu);

            ButtonGroup buttonGroup = new ButtonGroup();
        
            menuItem = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    cmsPane.setModuleType("V3");
                }
            
            });
            
            menuItem = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V4");
                }
            });
            
            menuItem = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V5");
                }
            });

            menuItem = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V3 HD");
                }
            });

            menuItem = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V4 HD");
                }
            });

            menuItem = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V6 19mm");
                }
            
            });
            menuItem = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setModuleType("V6 38mm");
                }
            
            });

            // Lamp items send "on", "auto" or "off".
            menuItemFlashingBeacons = submenu = new JMenu(TR.get("Signal Lamps"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the flashing signal lamps (optional hardware)"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);

            buttonGroup = new ButtonGroup();

            menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setFlashingBeaconsControl("on");
                }
            });
        
            menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Message Triggered"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setFlashingBeaconsControl("auto");
                }
            });
        
            menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    cmsPane.setFlashingBeaconsControl("off");
                }
            });
                        
            menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Set the Font Set used by the unit."));
            cmsMenuItems.add(submenu);
            menu.add(submenu);

            buttonGroup = new ButtonGroup();
        
            // Which font sets are offered depends on SolartechVsAgile.agility; each item sends its
            // set name to the unit.
            if (SolartechVsAgile.agility) {
                menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("agile");
                    }
                });
            }
            else {
            
                menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("english");
                    }
                });

                menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("us_road_safety_power_miser");
                    }
                });


                menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("threeline");
                    }
                });
            
                menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("international");
                    }
                });

                menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("canadian");
                    }
                });
            
                menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("frenchcanadian");
                    }
                });

                menuItem = menuItemFontMTQ = new JRadioButtonMenuItem(TR.get("MTQ"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("mtq");
                    }
                });

                menuItem = menuItemFontQuebec = new JRadioButtonMenuItem(TR.get("Quebec Road Safety"));
                submenu.add(menuItem);
                buttonGroup.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        cmsPane.sendFontList("quebec");
                    }
                });
            
            }
            
            // Not in cmsMenuItems, so enableCmsUnitMenu does not affect it.
            JMenuItem ethernetConfiguration = new JMenuItem(TR.get("View Network Configuration"));
            menu.add(ethernetConfiguration);
            ethernetConfiguration.addActionListener( event -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if(cms!=null) {
                    // Asked before the file, so that the unit's answer is in when the file arrives
                    // (this handler runs on the thread that takes in the unit's answers).
                    cms.requestConfigurationVariable("Ethernet IP Address");
                    cms.fetchFile("/etc/network.conf", packet -> {
                        String packetData = new String(packet.getData(), StandardCharsets.UTF_8);
                        StringBuilder sb = new StringBuilder();
                        if(!packetData.trim().equals("")) {
                            sb.append(packetData);
                        }
                        // When the file shows DHCP mode, the address the unit reported is appended
                        // as DHCP_IPV4_ADDRESS; a blank or missing value is left out.
                        if(packetData.contains("IPV4_MODE=dhcp")) {
                            String dhcpAssignedAddress = cms.waitForConfigVariable("Ethernet IP Address");
                            if (dhcpAssignedAddress!=null && !dhcpAssignedAddress.trim().equals("")) {
                                sb.append(System.lineSeparator());
                                sb.append(System.lineSeparator());
                                sb.append("DHCP_IPV4_ADDRESS=").append(dhcpAssignedAddress);
                            }
                        }
                        // The dialog is built for its side effect of showing the text.
                        new TextDialog("Network Configuration", sb.toString()); 
                    });
                    
                }
            });
            
            // NTCIP controls
            menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);

            buttonGroup = new ButtonGroup();

            // Central and Local sit in this nested menu, Disabled directly in the NTCIP menu, but
            // all three share one ButtonGroup.
            JMenu subsubmenu = new JMenu(TR.get("Enabled"));
            subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
            submenu.add(subsubmenu);

            buttonGroup = new ButtonGroup();

            menuItemNtcipOn = menuItem = new JRadioButtonMenuItem(TR.get("Central"));
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
                        String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
                        if ("".equals(communityString)) {
                            NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                            String password = d.getPassword();
                            if (password!=null) {
                                cmsPane.setNtcipCommunityString(password);
                                cmsPane.setNtcipControl("on");
                            }
                        }
                        else {
                            cmsPane.setNtcipControl("on");
                        }
                    }
                }
            });
            subsubmenu.add(menuItem);
        
            menuItemNtcipOff = menuItem = new JRadioButtonMenuItem(TR.get("Local"));
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
                        String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
                        if ("".equals(communityString)) {
                            NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                            String password = d.getPassword();
                            if (password!=null) {
                                cmsPane.setNtcipCommunityString(password);
                                cmsPane.setNtcipControl("off");
                            }
                        }
                        else {
                            cmsPane.setNtcipControl("off");
                        }
                    }
                }
            });
        
            subsubmenu.add(menuItem);
        
            menuItemNtcipDisabled = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.setNtcipControl("disabled");
                    }
                }
            });
        
            submenu.add(menuItem);
        
            menuItemAdaptiveBlanking = submenu = new JMenu(TR.get("Blanking Between Pages"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Adaptive Blanking"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            buttonGroup = new ButtonGroup();
        
            // Labels and values differ: "On" sends "on", "Automatic" sends "true" and "Disabled"
            // sends "off".
            menuItemAdaptiveBlankingForce = menuItem = new JRadioButtonMenuItem(TR.get("On"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Power Saving Mode", "on");
            } );
        
            menuItemAdaptiveBlankingOn = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
            } );
        
            menuItemAdaptiveBlankingOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
            } );
        
            
            menuItemFailsafeBehavior = submenu = new JMenu(TR.get("Fail-Safe Behavior"));
            submenu.setToolTipText(TR.get("Select Fail-Safe behaviors"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            buttonGroup = new ButtonGroup();

            // "Sign Panel Off" sends "off" and "Indicate Failure" sends "on".
            menuItemFailsafeOff = menuItem = new JRadioButtonMenuItem(TR.get("Sign Panel Off"));
            menuItem.setToolTipText(TR.get("Fail-Safe condition powers down the sign panel"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Failsafe Behavior", "off");
            } );
        
            menuItemFailsafeIndicateFailure = menuItem = new JRadioButtonMenuItem(TR.get("Indicate Failure"));
            menuItem.setToolTipText(TR.get("Fail-Safe condition displays small squares on each module to indicate failure"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Failsafe Behavior", "on");
            } );
        
        
            
            
            menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
            menu.add(submenu);

            buttonGroup = new ButtonGroup();

            // Values sent are "always", "optimal" and "off".
            menuItemIPFDAlways = menuItem = new JRadioButtonMenuItem(TR.get("On"));
            menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
            } );

            menuItemIPFDOptimal = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
            menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
            } );

            menuItemIPFDOff = menuItem = new JRadioButtonMenuItem(TR.get("Off"));
            menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
            } );

            submenu = new JMenu(TR.get("Pixel Failure Detection Filtering"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the filtering on pixel failure detection reports from the display modules."));
            menu.add(submenu);

            buttonGroup = new ButtonGroup();

            // Values sent are "on", "test" and "off".
            menuItemPfdFilterOn = menuItem = new JRadioButtonMenuItem(TR.get("Filtered"));
            menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are filtered"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("PFD Filter", "on");
            } );

            menuItemPfdFilterTest = menuItem = new JRadioButtonMenuItem(TR.get("Test Mode"));
            menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are not filtered until the next reboot."));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("PFD Filter", "test");
            } );

            menuItemPfdFilterRaw = menuItem = new JRadioButtonMenuItem(TR.get("Raw"));
            menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are unfiltered and reflect transient noise"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( (ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                cmsPane.sendConfigurationVariable("PFD Filter", "off");
            } );

            menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
            menu.add(submenu);
        
            buttonGroup = new ButtonGroup();
        
            menuItemScrollingEnabledOn = menuItem = new JRadioButtonMenuItem(TR.get("Enabled"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    // With SolartechVsAgile.solartech set, the warning must be accepted first;
                    // declining reselects Disabled without sending anything.
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if (SolartechVsAgile.solartech) {
                        final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"), TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling text. Enable scrolling anyway?"), TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
                        if (d.queryUser())
                            cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
                        else
                            menuItemScrollingEnabledOff.setSelected(true);
                    } else {	
                        cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
                    }
                }
            
            });
        
            menuItemScrollingEnabledOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                 CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                 cmsPane.sendConfigurationVariable("Scrolling Enabled", "false");
                }
            });
        
            menuItemRadar = submenu = new JMenu(TR.get("Set Radar Units"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the units used by the Radar Gun (MPH/KPH)"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            buttonGroup = new ButtonGroup();
    
            menuItemRadarMph = menuItem = new JRadioButtonMenuItem(TR.get("MPH"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    // Answering No calls activeTab on the pane instead of sending the change.
                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.setRadarUnits("MPH");
                    }
                }
            });
        
            menuItemRadarKph = menuItem = new JRadioButtonMenuItem(TR.get("KPH"));
            submenu.add(menuItem);
            buttonGroup.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    if ( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {
                        cmsPane.activeTab();
                    } else {
                        cmsPane.setRadarUnits("KPH");
                    }
                }
            });
        
            menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Auxiliary Port Sensor"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener((ActionEvent ev) -> {
                CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                AuxiliaryPortSensorDialog d = new AuxiliaryPortSensorDialog(frame);
                cmsPane.auxSensorDialog = d;
                d.show(cmsPane);
            });

        
            submenu = new JMenu(TR.get("System Reset"));
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            // Each reset asks first; only an explicit No cancels, so closing the dialog proceeds
            // with the reset.
            menuItem = new JMenuItem(TR.get("Run-Time Counter"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetRuntimeCounter();
                }
            });
            submenu.add(menuItem);
        
            menuItem = new JMenuItem(TR.get("Sign Type"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetSignType();
                }
            });
            submenu.add(menuItem);
        
        
            menuItem = new JMenuItem(TR.get("Message Library"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetMessageLibrary();
                }
            });
            submenu.add(menuItem);
        
            menuItem = new JMenuItem(TR.get("Schedules"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.resetSchedulesAndEvents();
                }
            });
            submenu.add(menuItem);

            menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.restoreFactorySettings();
                }
            });
            submenu.add(menuItem);

            menuItem = new JMenuItem(TR.get("Master Reset"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.masterReset();
                }
            });
            submenu.add(menuItem);

            submenu.addSeparator();
    
            // Same confirmation rule as the resets above.
            menuItem = new JMenuItem(TR.get("Reprogram Display Modules"));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    if( JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                
                    cmsPane.reprogramDisplayModules();
                }
            });
            submenu.add(menuItem);
        
            menu.addSeparator();
            
            submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
            submenu.getAccessibleContext().setAccessibleDescription(
                    TR.get("Retrieve radar statistics stored on the unit."));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    Log.info("CC3000", "Radar Reading Statistics: asking user for filename.");
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{"csv"}));
                    Calendar c = Calendar.getInstance();
                    // %2d pads with spaces, not zeros, so month 3 and day 5 appear as " 3" and "
                    // 5" in the suggested name.
                    chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH))));
                    int ret = chooser.showSaveDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
                    } else {
                        Log.info("CC3000", "Radar Reading Statistics: user canceled the save dialog.");
                    }
                }
            });

            menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{"csv"}));
                    Calendar c = Calendar.getInstance();
                    chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH))));
                    int ret = chooser.showSaveDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
                    }

                }
            
            });

            menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        JFileChooser chooser = new JFileChooser();
                    chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]{"csv"}));
                    Calendar c = Calendar.getInstance();
                    chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DAY_OF_MONTH))));
                    int ret = chooser.showSaveDialog(frame);
                    if (ret==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("All"));
            submenu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                    JFileChooser chooser = new JFileChooser();
                    // Chooses a folder; retrieveRadarAll writes into it.
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (chooser.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION) {
                        cmsPane.retrieveRadarAll(chooser.getSelectedFile());
                    }
                }
            });
        
            menu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
                    String password = d.getPassword();
                
                    if (password!=null) {
                        try {
                            // The passphrase is sent as its UTF-8 bytes.
                            byte[] secret = password.getBytes("UTF-8");
                            CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                            p.setCommSecret(secret);
                        } catch (UnsupportedEncodingException ex) {
                            alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
                        }
                    }
                }
            });


            menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
                    String username = d.getUsername();
                    String password = d.getPassword();

                    // A null username means cancel; the password may still be null when a username
                    // was given.
                    if(username!=null) {
                        CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                        p.setWebPassword(username, password);
                    }
                }
            });
        
        
            menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
                    String password = d.getPassword();

                    if (password!=null) {
                        CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                        p.setNtcipCommunityString(password);
                    }
                }
            });
        
            menuItem = new JMenuItem(TR.get("Manage Local TRAFIX Passwords"));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());

                    // Versions earlier than 3.2.12 are refused; otherwise the current user list is
                    // read with requestConfigurationVariable and waitForConfigVariable and handed
                    // to modifyTrafixUsers.
                    if (p.softwareVersionEarlierThan("3.2.12")) {
                        JOptionPane.showMessageDialog(frame, TR.get("Not supported on versions 3.2.12 and older"), 
                                TR.get("Not supported"), 
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    p.requestConfigurationVariable("Trafix Users");
                    String userString = p.waitForConfigVariable("Trafix Users");

                    p.modifyTrafixUsers(userString);
                }
            
            });
        
        
            menuItem = menuItemDialASign = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
            menu.add(menuItem);
            cmsMenuItems.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane p = ((CmsUnitManagementPane)mainTabs.getSelectedComponent());
                    // The board number is requested before the dialog opens so the reply can
                    // arrive while it shows.
                    p.requestConfigurationVariable("Message Board Number");

                    new DialASignDialog(frame).manage(p);
                }
            
            });

            
            JSeparator separator = new JSeparator();
            powerComponents.add(separator);
            menu.add(separator);
            
            // In powerComponents, so adaptToNewAccount hides this development menu unless the
            // account can create organizations or App.hasThePower is set.
            submenu = new JMenu(TR.get("I have the power!!!"));
            powerComponents.add(submenu);
            
            submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
            cmsMenuItems.add(submenu);
            menu.add(submenu);
        
            menuItem = new JMenuItem(TR.get("Get a Standard Configuration Variable..."), KeyEvent.VK_S);
            submenu.add(menuItem);
            // Alt+S opens this prompt; Alt+C opens the free-form variant below.
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        // Offers a fixed list of variable names and remembers the last choice.
                        final String setting = (String) JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), 
                                TR.get("Config Variable"), 
                                JOptionPane.PLAIN_MESSAGE, null, 
                                new String[]{"Flashing Beacons", "CPLD Version", "GPS Debug", "GPS Read Count", "Reboot Reason", "System Load Average", "Free System Memory", "Free Memory" }, 
                                preferences.get("Last Standard Config Variable User Requested",""));
                        
                        if (setting!=null) {
                            preferences.put("Last Standard Config Variable User Requested",setting);
                        
                            // The callback is queued under the variable name before the request,
                            // so the reply is shown as soon as it arrives.
                            cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>() {
                                @Override
                                public void run(String arg)
                                {
                                    System.out.println(setting + ": " + arg);
                                    info(setting + ": " + arg);
                                }
                            });
                        
                            cms.requestConfigurationVariable(setting);
                        }
                    }
                }
            
            });
        
        
            menuItem = new JMenuItem(TR.get("Get a Configuration Variable..."), KeyEvent.VK_C);
            submenu.add(menuItem);
            menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), preferences.get("Last Manual Config Variable User Requested",""));
                        if (setting!=null) {
                            preferences.put("Last Manual Config Variable User Requested",setting);
                        
                            cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>() {
                                @Override
                                public void run(String arg)
                                {
                                    System.out.println(setting + ": " + arg);
                                    info(setting + ": " + arg);
                                }
                            });
                        
                            cms.requestConfigurationVariable(setting);
                        }
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)"));
                        if (setting!=null) {
                            // NAME::VALUE splits on every "::"; text without the separator throws
                            // when nv[1] is read.
                            String nv[] = setting.split("::");
                            cms.sendConfigurationVariable(nv[0], nv[1]);
                        }
                    } 
                    else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("Send a Command..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String command = JOptionPane.showInputDialog(frame, TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"), preferences.get("Last Manual Command User Sent",""));
                        if (command!=null) {
                            preferences.put("Last Manual Command User Sent",command);
                            try {
                                // Without ":::::" the whole text is the command with an empty
                                // parameter.
                                if (command.indexOf(":::::")==-1)
                                    cms.sendCommand(command, "");
                                else {
                                    String nv[] = command.split(":::::");
                                    cms.sendCommand(nv[0], nv[1]);
                                }
                            } catch (IOException ex) {
                                Log.error("CC3000", ex);
                            }
                        }
                    } 
                    else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
                    }
                }
            
            });
            submenu.addSeparator();
        
        
            menuItem = new JMenuItem(TR.get("Fetch a File..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"), preferences.get("Default File Download File", ""));
                        if (filename!=null) {
                            preferences.put("Default File Download File",filename);
                            cms.fetchFile(filename);
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
                    }
                }

            });


            menuItem = new JMenuItem(TR.get("Upload a File..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        // The chooser is created once and keeps its last folder between uploads.
                        if (uploadFileChooser==null) {
                            uploadFileChooser = new JFileChooser();
                            uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                            uploadFileChooser.setMultiSelectionEnabled(false);
                        }
               
                        int ret = uploadFileChooser.showOpenDialog(frame);
                        if (ret==JFileChooser.APPROVE_OPTION) {
                            File f = uploadFileChooser.getSelectedFile();
                            // Suggests the chosen file's name at the root as the target path.
                            final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to upload"), "/"+f.getName());
                            if (filename!=null) {
                                cms.putFile(filename, f);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to upload a file."));
                    }
                }

            });

        
            menuItem = new JMenuItem(TR.get("Set a file executable..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
                        if (filename!=null) {
                            cms.setFileExecutable(filename);
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
                    }
                }
            
            });
            menuItem = new JMenuItem(TR.get("Delete a File..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
                        if (filename!=null) {
                            cms.deleteFile(filename);
                        }
                    } else {
                        JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to delete file."));
                    }
                }
            
            });

        
            menuItem = new JMenuItem(TR.get("Get a file MD5..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified filename to md5:"));
                        if (filename!=null) {
                            cms.getFileMD5(filename);
                        }
                    } 
                }
            
            });
            menuItem = new JMenuItem(TR.get("Get a directory listing..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
                        if (filename!=null) {
                            cms.getDirectoryList(filename);
                        }
                    } 
                }
            
            });
            menuItem = new JMenuItem(TR.get("Create a directory..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory name:"));
                        if (filename!=null) {
                            cms.createDirectory(filename);
                        }
                    } 
                }
            
            });

            menuItem = new JMenuItem(TR.get("Get a file size..."));
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
                        if (filename!=null) {
                            cms.getFileSize(filename);
                        }
                    } 
                }
            
            });
        
            submenu.addSeparator();
            // Both upgrade items call checkForUpgrade; this one passes true for the second
            // argument as well.
            menuItem = new JMenuItem(TR.get("Upgrade to Inhouse Release"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener((ActionEvent arg0) -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms!=null)
                    cms.checkForUpgrade(true, true);
            });
        
            menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        JFileChooser chooser = new JFileChooser();
                        chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[]{"stu"}));
                        chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
                        int ret = chooser.showOpenDialog(frame);
                        if (ret==JFileChooser.APPROVE_OPTION) {
                            // Remembers the folder for the next upgrade.
                            preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
                            cms.upgrade(chooser.getSelectedFile());
                        }
                    }
                }
            });
        
            submenu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Fetch Debug Log"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String setting = JOptionPane.showInputDialog(frame, TR.get("Which log tags do you want to filter:"), lastLogTagUserRequested);
                        lastLogTagUserRequested = setting;
                        if (setting!=null) {
                            // Tags are comma separated, so "a,b" asks for two tags.
                            cms.fetchDebugLog(0L, setting.split(","), -1);
                        }
                    }
                }
            
            });
        
            menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        final String limit = JOptionPane.showInputDialog(frame, TR.get("Enter a limit on the number of logs to retrieve:"), lastForensicLogLimitUserRequested);
                        lastForensicLogLimitUserRequested = limit;
                        if (limit!=null) {
                            // An empty limit means 0; non-numeric text throws
                            // NumberFormatException out of the action.
                            if (limit.length()>0)
                                cms.fetchForensicLog(Integer.parseInt(limit));
                            else
                                cms.fetchForensicLog(0);
                        }
                    }
                }
            
            });

            menuItem = new JMenuItem(TR.get("Fetch PFD Report"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    
                    if (cms!=null) {
                        try {
                            cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable<InfoFileManagementPacket>() {
                                @Override
                                public void run(InfoFileManagementPacket arg)
                                {
                                    InfoFileManagementPacket p = arg;
                                    byte[] data = p.getData();

                                    // Module size is board size divided by modules per row and by
                                    // row count, so a 48x27 board with 8 per row and 3 rows gives
                                    // 6x9 modules.
                                    final PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth,cms.boardHeight, cms.boardWidth/cms.modulesPerRow, cms.boardHeight/cms.rowCount, data);
                                    if(!(v.isEmpty))
                                    {
                                        v.show(cms);
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            Log.warn("CC3000", ex);
                        }
                    }
                }
            
            });

            submenu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Clear Debug Log"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        try {
                            cms.clearDebugLog();
                        } catch (Exception ex) {
                            Log.warn("CC3000", ex);
                        }
                    }
                }
            });

            menuItem = new JMenuItem(TR.get("Clear Local Unit Data Cache"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        cms.clearLocalCache();
                    }
                }
            });

            menuItem = new JMenuItem(TR.get("Clear Password From Unit"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(event -> {
                CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                if (cms!=null) {
                    // Passes the logged-in account to the pane.
                    cms.removeUnitPassword(solarnetAccount);
                }
            });

            submenu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Compass Data Request"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cms.testCompassReading();
                }
            });
            
            menuItem = new JMenuItem(TR.get("Compass Calibration Request"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    cms.testCompassCalibration();
                }
            });
            
            menuItem = new JMenuItem(TR.get("Compass Install Calibrate"));
            cmsMenuItems.add(menuItem);
            submenu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    final int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure you want to remotely calibrate the unit? It must be pointing north. This will overwrite important existing calibration data."), TR.get("Confirm"), JOptionPane.YES_NO_OPTION);
                    
                    // Yes:0  No: 1
                    if(ret == JOptionPane.YES_OPTION) {
                        cms.testCompassInstall();
                    }
                }
            });
                        
            
            menu.addSeparator();
        
            menuItem = new JMenuItem(TR.get("Check for Updates"));
            cmsMenuItems.add(menuItem);
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                    if (cms!=null) {
                        // The regular update check passes false for the second argument.
                        cms.checkForUpgrade(true, false);
                    }
                }
            });
        
        
            // Provisioning and add-on keyboards are offered only when SolartechVsAgile.solartech
            // is set.
            if (SolartechVsAgile.solartech) {
        
                menu.addSeparator();
    
                menuItem = new JMenuItem(TR.get("Provision Unit..."));
                cmsMenuItems.add(menuItem);
                menu.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                
                        if (cms!=null) {
                            cms.launchProvisionDialog();
                        }
                    }
                });

                menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
                cmsMenuItems.add(menuItem);
                menu.add(menuItem);
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev)
                    {
                        CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();

                        if (cms!=null) {
                            JFileChooser chooser = new JFileChooser();
                            chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), new String[]{"kbd"}));
                            chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
                            int ret = chooser.showOpenDialog(frame);
                            if (ret==JFileChooser.APPROVE_OPTION) {
                                preferences.put("Keyboard Add-On Directory", chooser.getCurrentDirectory().getAbsolutePath());
                                // Remembers the folder for the next keyboard file.
                                cms.installKeyboard(chooser.getSelectedFile());
                            }
                        }
                    }
                });

            }
            
            
            
            menu.addSeparator();
            
            menuItem = new JMenuItem(TR.get("Disconnect & Close"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    CmsUnitManagementPane pane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
                    // Disconnects before closing the pane.
                    pane.disconnect();
                    pane.close();
                }
            });

            menu.addSeparator();

            menuItem = new JMenuItem(TR.get("Reboot Unit"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    // Only Yes reboots; the pane's presence is checked after confirming.
                    int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
                    if (ret==JOptionPane.YES_OPTION) {
                        CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
            
                        if (cms!=null) {
                            cms.rebootUnit();
                        } else {
                            JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to reboot it."));
                        }
                    }
            
                }
            });
        }
        
        // Horizontal glue pushes the Help menu to the right edge of the bar.
        menuBar.add(Box.createHorizontalGlue());

        /****************************************************
         * The Help menu.
         ****************************************************/
        {
            menu = new JMenu(TR.get("Help"));
            menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
            menuBar.add(menu);
        
            menuItem = new JMenuItem(TR.get("Command Center Tutorial"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Opens the page in the default browser; failures are only logged.
                    try {
                        // display the tutorial
                        Desktop.getDesktop().browse(new URI("http://vendor.example/command-center/Command_Center_Tutorial.html"));
                    } catch (Exception | Error ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            });
            

            menuItem = new JMenuItem(TR.get("Full Command Center User's Manual"));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // display the manual
                        Desktop.getDesktop().browse(new URI("http://vendor.example/wp-content/uploads/Command-Center-Manual.pdf"));
                    } catch (Exception | Error ex) {
                        Log.warn("CC3000", ex);
                    }
                }
            });
            

            menu.add(new JSeparator());
        
            menuItem = new JMenuItem(TR.get("About..."));
            menu.add(menuItem);
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev)
                {
                    // Reports version, Java version and the current number of active threads.
                    JOptionPane.showMessageDialog(mainFrame, new StringBuilder(
                            "<html>")
                            .append(APP_NAME).append(TR.get(" version "))
                            .append("1.2.0-inhouse1").append("<br>(Java version ")
                            .append(System.getProperty("java.version"))
                            .append(")<br>")
                            .append(Thread.activeCount()).append(" active threads.")
                            .append("</html>").toString(),
                            new StringBuilder(TR.get("About ")).append(APP_NAME).toString(),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
        

        JButton eb = new JButton(TR.get("Exit"));
        eb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              System.exit(0);
            }      
          });


        // Has no effect at this point because no account is logged in yet.
        setSolarNetMenuBasedOnAccount();
        
        return menuBar;
    }
	
	/**
	 * Logs through the shared log tag.
	 */
	private void warn(Throwable ex) {
	        Log.warn("CC3000",ex);
	}

	/**
	 * Saves the choice for the next start and tells the user; a write failure is reported instead.
	 */
	public void setInterfaceLanguage(String language) {
		
		try {
			FileUtils.writeFile("interface_language.cfg", language);
			alert(TR.get("You must restart the application in order for this change to take effect", language));
		} catch (Exception ex) {
			alert(TR.get("Unable to set the application language:", language) + " " + ex);
		}
	}

	private JTabbedPane smartzoneTabs;

	/**
	 * Selects tab target of mainTabs when it exists; a shortcut for a missing tab does nothing.
	 */
	private class TabChangeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		final int target;

		public TabChangeAction(int t) {
			target = t;
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			if(target < mainTabs.getTabCount()) {
				mainTabs.setSelectedIndex(target);
			}
		}
		
	}

	/**
	 * Builds every page once; a second call returns at once because topLevelTabs is set. In
	 * SMARTZONE mode mainTabs becomes the Assets tab of an outer pane with scenario, sensor,
	 * jobsite and map tabs.
	 */
	public void createGUIComponentsIfNecessary() {
		if(topLevelTabs != null) {
			return;
		}
		
		mainTabs = new JTabbedPane();
		// Registered so stateChanged sees every tab change inside the unit pages.
		mainTabs.addChangeListener(this);
		
		// alt+1 .. alt+9 select the first nine tabs, alt+0 the tenth
		for(int i = 0; i < 10; i++) {
			mainTabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt " + i), "Tab " + i);
			// Alt+1 maps to index 0 and so on, while Alt+0 maps to index 9.
			mainTabs.getActionMap().put("Tab " + i, new TabChangeAction(i > 0 ? i - 1 : 9));
		}
		libraryManager = new MessageManagementPage(this);
		// Pages receive the librarian current at build time; after an organization switch they
		// keep this reference unless changed elsewhere.
		powerManagementPage = new PowerUnitMessageBoardPage(this, solarnetLibrarianProtocol);
        rstManagementPage = new PowerUnitRadarSpeedTrailerPage(this);
        sltManagementPage = new PowerUnitSpeedLimitTrailerPage(this, false, solarnetLibrarianProtocol);
        powerArrowBoardPage = new PowerUnitArrowBoardPage(this);
		powerCameraPage = new PowerUnitCameraPage(this);
		solartrakManagementPage = new PowerUnitSolarTrakPage(controlCenter, false, localLibraries);
		foreignSensorsManagementPage = new PowerUnitForeignSensorsPage(controlCenter, false, localLibraries);
		solarCommTrafficSensorPage = new PowerUnitSolarCommSensorPage(this);
		mapPage = new MapPage(this, solarnetLibrarianProtocol, displayFontManager);
		
		
		if(SMARTZONE){
		    smartzoneTabs = new JTabbedPane();
		    // The outer pane reports to stateChanged as well.
		    smartzoneTabs.addChangeListener(this);
		    scenarioPage = new ScenarioPage(solarnetLibrarianProtocol, this);
		    smartzoneTabs.addTab(TR.get("Scenarios"), scenarioPage);
			sensorsPage = new SmartZoneSensorsPage();
			smartzoneTabs.addTab(TR.get("Sensors"), sensorsPage);
		    jobsitesPage = new JobsitesPage();
		    smartzoneTabs.addTab(TR.get("Jobsites"), jobsitesPage);
		    // mainTabs is nested inside the outer pane here, so getCurrentPane still works on it.
		    smartzoneTabs.addTab(TR.get("Assets"), mainTabs);
		    smartZoneMapPage = new SmartZoneMapPage(this, solarnetLibrarianProtocol, displayFontManager);
		    smartzoneTabs.add(TR.get("Map"), smartZoneMapPage);
			topLevelTabs = smartzoneTabs;
		} else {
			topLevelTabs = mainTabs;
		}
		
		
		// Tab order here decides which Alt shortcut reaches which page.
		mainTabs.add(TR.get("Map"), mapPage);
        mainTabs.add(TR.get("CMS Units"), powerManagementPage);
        if(rstManagementPage != null)
        mainTabs.add(TR.get("RST"), rstManagementPage);
        if(sltManagementPage != null)
        mainTabs.add(TR.get("SLT"), sltManagementPage);
        mainTabs.add(TR.get("Arrow Boards"), powerArrowBoardPage);
		mainTabs.add(TR.get("Cameras"), powerCameraPage);
		if(solartrakManagementPage != null)
		mainTabs.add(TR.get("SolarTrak"), solartrakManagementPage);
		if(foreignSensorsManagementPage != null)
		mainTabs.add(TR.get("Foreign Sensors"), foreignSensorsManagementPage);
		mainTabs.add(TR.get("SolarComm Traffic Sensors"), solarCommTrafficSensorPage);
		
		// Created last, once every page exists.
		pauseOnInactivity = new PauseOnInactivity(this);
	}
	
	synchronized public void manageCmsUnit(UnitData cmsData, boolean switchTo) {
		// Accounts without canConfigureUnit get nothing.
		if(!controlCenter.solarnetAccount.canConfigureUnit) return;
		
		// Compares with UnitData.equals; an existing tab is only brought forward when switchTo is
		// set.
		int index = openCmsUnits.indexOf(cmsData);
		if (index == -1) {
			boolean disconnect = false;
			String id = cmsData.id;
			
			JLayeredPane p;
			// NTCIP units get their own pane subclass; every other connection type gets the
			// standard pane.
			if ("ntcip".equals(cmsData.connectionType)) {
				mainTabs.addTab(id, p = new CmsNtcipUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			} else {
				mainTabs.addTab(id, p = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			}
			
			try {
				// The closable label is fitted to the tab found by its title; failures are only
				// logged.
				mainTabs.setTabComponentAt(mainTabs.indexOfTab(id), new CloseableTabLabel(mainTabs, p));
			} catch(Exception ex) {
				Log.error("CC3000",ex);
			}

			openCmsUnits.add(cmsData);
			if (switchTo) {
				cmsUnitMenu.setEnabled(true);
				// Selects the new last tab and activates it directly, since the menu state is set
				// here too.
				mainTabs.setSelectedIndex(mainTabs.getTabCount() -1);
				((ControlCenterTab)p).activeTab();
			}
		} else {
			if (switchTo) {
				// Brings an already open unit's tab to the front.
				mainTabs.setSelectedComponent(findTabComponent(cmsData).getComponent());
			}
		}
	}

	/**
	 * Closes the tab that shows the unit; does nothing when no tab does.
	 */
	public static synchronized void stopManagingCmsUnit(UnitData cmsData) {
		// find the tab managing the unit and close it
		CmsUnitManager p = controlCenter.findTabComponent(cmsData);
		if (p != null) {
			p.close();
		}
	}

	private CmsUnitManager findTabComponent(UnitData cmsData) {
		for (Component comp : mainTabs.getComponents()) {
			// Matches tabs by UnitData.equals against the data each manager holds.
			if (comp instanceof CmsUnitManager && cmsData.equals(((CmsUnitManager)comp).getUnitData())) {
				return (CmsUnitManager)comp;
			}
		}
		return null;
	}


	public void removeUnit(CmsUnitManager p) {
		// Removes the tab first, then disconnects and finishes the pane, and finally drops the
		// unit from the open list and the library helpers.
		removeTab(p.getComponent());
		p.disconnect();
		p.finish();
		openCmsUnits.remove(p.getUnitData());
		
		SequenceChooser.unsetLibrarian(p.getUnitData().id);
		SequenceChooser.unsetMediaFetcher(p.getUnitData().id);

		if(libraryManager != null) {
			libraryManager.removeUnit(p.getUnitData().id);
		}
	}

	/**
	 * Pops the newest history entry, then, if the closing tab is selected, walks back to the most
	 * recent tab still in mainTabs and selects it before removal. With history [C, B, A] and
	 * selected C closing, B is reselected, or A if B is already gone.
	 */
	private void removeTab(Component p) {
		tabHistory.pop();
		if(mainTabs.getSelectedComponent() == p) {
			Component c = tabHistory.peek();
			while(c != null && mainTabs.indexOfComponent(c) == -1 && !tabHistory.isEmpty()) {
				tabHistory.pop();
				c = tabHistory.peek();
			}
			if(c != null && mainTabs.indexOfComponent(c) != -1) {
				mainTabs.setSelectedComponent(c);
			}
		}
		mainTabs.remove(p);
	}

	/**
	 * Cached map lines and fetch times per major version 1 to 3, indexed by major version minus
	 * one.
	 */
	private final String[][] upgrade_map_content = new String[][] {new String[0], new String[0], new String[0]};
	private final long[] upgrade_map_fetch_date = new long[3];

    private static long cc3000_update_info_fetch_date = 0;
    private static String latestCC3000Version = "";
    private static String latestCC3000UpdateURL = "";
    private static UpgradeInfo lastUpgradeInfo = null;

	/**
	 * Tries each mirror for the major version; after one success, later calls send
	 * If-Modified-Since and a 304 keeps the cached lines. Returns the cached lines, empty when no
	 * mirror ever answered; majorVersion must be 1, 2 or 3.
	 */
	public final String[] fetchUpgradeMap(int majorVersion, boolean fetchInhouseMap) {
		URL[] urls;
		if(SolartechVsAgile.solartech) {
			if(fetchInhouseMap) {
				urls = TRAFIX_INHOUSE_UPDATE_URLS[majorVersion - 1];
			} else {
				urls = TRAFIX_UPDATE_URLS[majorVersion - 1];
			}
		} else {
			if(fetchInhouseMap) {
				urls = AGILITY_INHOUSE_UPDATE_URLS[majorVersion - 1];
			} else {
				urls = AGILITY_UPDATE_URLS[majorVersion - 1];
			}
		}
		for(URL url : urls) {
			// try to get the data
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				// The conditional header is sent only after a successful fetch.
				if(upgrade_map_fetch_date[majorVersion - 1] > 0) conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion - 1]);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						// The body is split on newlines into map lines.
						upgrade_map_content[majorVersion - 1] = FileUtils.slurp((InputStream)content).split("\n");
						upgrade_map_fetch_date[majorVersion - 1] = System.currentTimeMillis();
						break;
					}
				} else if(response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				conn.disconnect();
			} catch(UnknownHostException ex) {
			} catch(FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch(IOException ex) {
				Log.error("CC3000",ex);
			}
		}
		return upgrade_map_content[majorVersion - 1];
	}

	/**
	 * Parsed form of the application update file; jreUrl stays null unless addJreUpgradeInfo finds
	 * a match.
	 */
	private static final class UpgradeInfo {
		public String version;
		public String url;
		public String[] jarURLs;
		public String commandLineAugment;
		public String jreUrl;
		public int javaSpecificationVersion;
	}

	// accepts both the "1.x" and the plain "x" forms of java.specification.version
	private static int getCurrentJavaSpecificationVersion() {
		int returnVal = 0;

		String versionProperty = System.getProperty("java.specification.version");
		if ((versionProperty != null) && (versionProperty.length() > 0)) {
			try {
				String[] parts = versionProperty.split("\\.");
				// "1.8" gives 8 and "11" gives 11; unparseable text gives 0.
				if (parts.length > 1) {
					returnVal = Integer.parseInt(parts[1]);
				} else {
					returnVal = Integer.parseInt(parts[0]);
				}
			} catch (NumberFormatException x) {
				Log.error("CC3000","cannot parse java.specification.version");
			}
		}

		return returnVal;
	}

	/**
	 * Reads a tab-separated version and URL from the first mirror that answers, caching both in
	 * statics. A 304 or no answer returns the cached values, empty at first.
	 */
	public static final UpgradeInfo fetchCC3000UpgradeMap() {
		URL[] urls;
		urls = (SolartechVsAgile.solartech) ? CC_3000_UPDATE_URLS : AGILITY_3000_UPDATE_URLS;

		for(URL url : urls) {
			// try to get the data
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(cc3000_update_info_fetch_date > 0) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						String[] parts = FileUtils.slurp((InputStream)content).split("\t");
						latestCC3000Version = parts[0].trim();
						latestCC3000UpdateURL = parts[1].trim();
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						break;
					}
				} else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				conn.disconnect();
			} catch(UnknownHostException ex) {
			} catch(FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch(IOException ex) {
				Log.error("CC3000",ex);
			}
		}
		UpgradeInfo info = new UpgradeInfo();
		info.version = latestCC3000Version;
		info.url = latestCC3000UpdateURL;

		return info;
	}

	private static final UpgradeInfo fetchCommandCenterUpgradeMap() {
		for(URL url : getUpgradeURLs()) {
			// try to get the data
			try {
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(cc3000_update_info_fetch_date > 0) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						String[] lines = FileUtils.slurp((InputStream)content).split("\n");
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						UpgradeInfo info = new UpgradeInfo();
						int versionIndex = 0;
						if (lines.length > 3) {
							versionIndex = 3;
						}
						int jarsIndex = versionIndex + 1;
						int commandLineIndex = versionIndex + 2;
						String[] parts = lines[versionIndex].split("\t");
						info.version = parts[0];
						info.url = parts[1];
						if (parts.length > 2) {
							// A spec of "1.8" gives 8 and "11" gives 11; when set, the matching
							// JRE download is looked up.
							String[] specStrings = parts[2].split("\\.");
							if (specStrings.length > 1) {
								info.javaSpecificationVersion = Integer.parseInt(specStrings[1]);
							} else {
								info.javaSpecificationVersion = Integer.parseInt(specStrings[0]);
							}
							addJreUpgradeInfo(info);
						}
						info.jarURLs = (lines.length > jarsIndex) ? lines[jarsIndex].split("\t") : new String[0];
						info.commandLineAugment = (lines.length > commandLineIndex) ? lines[commandLineIndex] : "";
						lastUpgradeInfo = info;
						return info;
					}
				} else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// A 304 returns the info from the last fetch in this run, null if there was
					// none.
					return lastUpgradeInfo;
				}
				conn.disconnect();
			} catch(UnknownHostException ex) {
			} catch(FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch(IOException ex) {
				Log.error("CC3000",ex);
			}
		}
		// Null when no mirror answered with content.
		return null;
	}

	/**
	 * Reads tab-separated lines of spec, OS fragment and URL; a line whose OS fragment occurs in
	 * os.name and whose spec equals the required one sets jreUrl. Every mirror is read, so a later
	 * match overrides an earlier one.
	 */
	private static final void addJreUpgradeInfo(UpgradeInfo info) {
		if (info.javaSpecificationVersion > 0) {
			String os = System.getProperty("os.name");
			for(URL url : getJreUpgradeURLs()) {
				// try to get the data
				try {
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					int response = conn.getResponseCode();
					if(response == HttpURLConnection.HTTP_OK) {
						Object content = conn.getContent();
						if(content instanceof InputStream) {
							String[] lines = FileUtils.slurp((InputStream)content).split("\n");
							for (String line : lines) {
								String[] fields = line.split("\t");
								if (fields.length == 3) {
									String lineJre = fields[0];
									String lineOS = fields[1];
									String lineJreUrl = fields[2];
									if (os.contains(lineOS)) {
										int specVersion = Integer.parseInt(lineJre);
										if (specVersion == info.javaSpecificationVersion) {
											info.jreUrl = lineJreUrl;
										}
									}
								}
							}
						}
					} else {
						Log.error("CC3000","Failed to get %s", url);
					}
					conn.disconnect();
				} catch(UnknownHostException ex) {
				} catch (NumberFormatException ex) {
					Log.error("CC3000",ex);
				} catch(FileNotFoundException ex) {
					Log.error("CC3000",ex);
				} catch(IOException ex) {
					Log.error("CC3000",ex);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * SMARTZONE uses its in-house list for App.hasThePower or the development preference.
	 * Otherwise pre-release needs both App.hasThePower and its preference, and App.hasThePower
	 * alone already selects the in-house list.
	 */
	static URL[] getUpgradeURLs() {
		URL[] urls = new URL[0];
		if(SMARTZONE) {
			if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
				urls = SMARTZONE_INHOUSE_UPDATE_URLS;
			} else urls = SMARTZONE_UPDATE_URLS;
		} else {
			if(App.hasThePower && preferences.getBoolean("Command Center Use Pre-Release Upgrades", false)) {
				urls = COMMAND_CENTER_PRERELEASE_UPDATE_URLS;
			} else if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
				urls = COMMAND_CENTER_INHOUSE_UPDATE_URLS;
			} else urls = COMMAND_CENTER_UPDATE_URLS;
		}
		return urls;
	}

	/**
	 * Same channel rules for the JRE lists, without the SMARTZONE split.
	 */
	static URL[] getJreUpgradeURLs() {
		URL[] urls = new URL[0];
		if(App.hasThePower && preferences.getBoolean("Command Center Use Pre-Release Upgrades", false)) {
			urls = JRE_PRERELEASE_UPDATE_URLS;
		} else if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
			urls = JRE_INHOUSE_UPDATE_URLS;
		} else {
			urls = JRE_UPDATE_URLS;
		}
		return urls;
	}

	HashMap<String, String> defaultConfigForMessageRendering;
	public SolarNetDebugLogViewer debugLogViewer;
    public StatusMessage statusMessage;
    static {
        // Directory of the jar, or the class folder itself when running unpacked; on any failure
        // it stays ".", the working directory.
        String code_dir = ".";
        try {
            File codeFile = new File(new URI(CommandCenter.class.getProtectionDomain().getCodeSource().getLocation().toString()));
            if (codeFile.isDirectory())
                code_dir = codeFile.getPath();
            else
                code_dir = codeFile.getParent();
        } catch (Exception ex) {
            Log.error("CC3000", ex);
        }
        applicationCodeLocation = code_dir;
    }
    static {

	    // Tables assigned inside the try keep their values if a later URL throws, while the rest
	    // stay empty; the finals are set after the try so they always get a value.
	    URL[][] trafixUrls = new URL[][] {};
	    URL[][] agilityUrls = new URL[][] {};
	    URL[][] trafixInhouseUrls = new URL[][] {};
	    URL[][] agilityInhouseUrls = new URL[][] {};

	    try {
		trafixUrls = new URL[][] { {
			     new URL("http://update.signupdates.example/auto_update/trafix-map-1.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/trafix-map-1.2.txt")
                    },
            {
			     new URL("http://update.signupdates.example/auto_update/trafix-map-2.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/trafix-map-2.2.txt")
			},
		    {
			     new URL("http://update.signupdates.example/auto_update/trafix-map-3.2.txt")
			}
		};
		agilityUrls = new URL[][] {
		    {
			     new URL("http://update.signupdates.example/auto_update/agility-map-1.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/agility-map-1.2.txt")
			},
		    {
			     new URL("http://update.signupdates.example/auto_update/agility-map-2.2.txt"),
			     new URL("http://www.signupdates.example/auto_update/agility-map-2.2.txt")
			},
		    {
			     new URL("http://update.signupdates.example/auto_update/agility-map-3.2.txt")
			}
		};
		trafixInhouseUrls = new URL[][] {
		    // no first generation Trafix in-house updates
		{
		},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt")
			},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt")
			}
		};
		agilityInhouseUrls = new URL[][] {
		    // no first generation Agility in-house updates
		{
		},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt")
			},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt")
			},
		{
			     new URL("http://update.signupdates.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt")
			}
		};
	} catch (Exception ex) {
	    Log.error("CC3000", ex);
	}

	TRAFIX_UPDATE_URLS = trafixUrls;
	AGILITY_UPDATE_URLS = agilityUrls;
	TRAFIX_INHOUSE_UPDATE_URLS = trafixInhouseUrls;
	AGILITY_INHOUSE_UPDATE_URLS = agilityInhouseUrls;
    }
    static {
	    // Same pattern for the single-list channels.
	    URL[] cc3000Urls = new URL[] {};
	    URL[] agility3000Urls = new URL[] {};
	    URL[] commandCenterUrls = new URL[] {};
	    URL[] commandCenterInhouseUrls = new URL[] {};
	    URL[] smartzoneUrls = new URL[] {};
	    URL[] smartzoneInhouseUrls = new URL[] {};
	    URL[] commandCenterPrereleaseUrls = new URL[] {};
	    URL[] jreUrls = new URL[] {};
	    URL[] jreInhouseUrls = new URL[] {};
	    URL[] jrePrereleaseUrls = new URL[] {};

	    try {
		cc3000Urls = new URL[] {
			    new URL("https://update.signupdates.example/auto_update/cc3000.txt"),
			    new URL("https://www.signupdates.example/auto_update/cc3000.txt")
			};
		agility3000Urls = new URL[] {
			    new URL("https://update.signupdates.example/auto_update/agility3000.txt"),
			    new URL("https://www.signupdates.example/auto_update/agility3000.txt")
			};
		commandCenterUrls = new URL[] { 
			    new URL("https://update.signupdates.example/auto_update/command_center.txt"),
			    new URL("https://update.mirrorhosts.example/auto_update/command_center.txt"),
			    new URL("https://www.signupdates.example/auto_update/command_center.txt")
			};
		commandCenterInhouseUrls = new URL[] { 
			    new URL("https://update.signupdates.example/devel_auto_update/command_center.txt"),
			    new URL("https://update.mirrorhosts.example/devel_auto_update/command_center.txt"),
			    new URL("https://www.signupdates.example/devel_auto_update/command_center.txt")
			};
		smartzoneUrls = new URL[] { 
			    new URL("https://update.signupdates.example/auto_update/smartzone.txt"),
			    new URL("https://www.signupdates.example/auto_update/smartzone.txt")
			};
		smartzoneInhouseUrls = new URL[] { 
			    new URL("https://update.signupdates.example/devel_auto_update/smartzone.txt"), 
			    new URL("https://update.mirrorhosts.example/devel_auto_update/smartzone.txt"),
			    new URL("https://www.signupdates.example/devel_auto_update/smartzone.txt")
			};
		commandCenterPrereleaseUrls = new URL[] {
			    new URL("https://update.signupdates.example/devel_auto_update/command_center-pre.txt"),
			    new URL("https://update.mirrorhosts.example/devel_auto_update/command_center-pre.txt")
			};
		jreUrls = new URL[] {
			    new URL("https://update.signupdates.example/auto_update/jre.txt"),
			    new URL("https://www.signupdates.example/auto_update/jre.txt")
			};
		jreInhouseUrls = new URL[] {
			    new URL("https://update.signupdates.example/devel_auto_update/jre.txt"), 
			    new URL("https://update.mirrorhosts.example/devel_auto_update/jre.txt"), 
			    new URL("https://www.signupdates.example/devel_auto_update/jre.txt")
			};
		jrePrereleaseUrls = new URL[] {
			    new URL("https://update.signupdates.example/devel_auto_update/jre-pre.txt"), 
			    new URL("https://update.mirrorhosts.example/devel_auto_update/jre-pre.txt"),
			    new URL("https://www.signupdates.example/devel_auto_update/jre-pre.txt")
			};
	} catch (Exception ex) {
	    Log.error("CC3000", ex);
	}

	CC_3000_UPDATE_URLS = cc3000Urls;
	AGILITY_3000_UPDATE_URLS = agility3000Urls;
	COMMAND_CENTER_UPDATE_URLS = commandCenterUrls;
	COMMAND_CENTER_INHOUSE_UPDATE_URLS = commandCenterInhouseUrls;
	COMMAND_CENTER_PRERELEASE_UPDATE_URLS = commandCenterPrereleaseUrls;
	SMARTZONE_UPDATE_URLS = smartzoneUrls;
	SMARTZONE_INHOUSE_UPDATE_URLS = smartzoneInhouseUrls;
	JRE_UPDATE_URLS = jreUrls;
	JRE_INHOUSE_UPDATE_URLS = jreInhouseUrls;
	JRE_PRERELEASE_UPDATE_URLS = jrePrereleaseUrls;
    }

    /**
     * Stops when there is no info, it is corrupt, the running version is current, a newer Java is
     * needed but not downloadable, or an automatic check meets a muted version; otherwise it
     * delays the login and upgrades, which exits on success. notifyIfNone decides whether each
     * stop is reported.
     */
    private static void checkForApplicationUpdates(boolean notifyIfNone) {
	try {

	    UpgradeInfo uinfo = fetchCommandCenterUpgradeMap();
	    if(uinfo==null) {
		if(notifyIfNone)
		    alert(TR.get("Unable to retrieve upgrade information."));
		return;
	    }

	    String newVersion = uinfo.version;
	    if(newVersion == null || "".equals(newVersion)) {
		if(notifyIfNone)
		    alert(TR.get("Fetched upgrade information, but it appears to be corrupt. Please try again later."));
		return;
	    }

	    // When compareVersions returns true the running version is treated as current.
	    if (Utilities.compareVersions("1.2.0-inhouse1", newVersion)) {
		if (notifyIfNone)
		    info((APP_NAME + " " + TR.get("is up to date.")));
		return;
	    }

	    // A newer Java with no JRE download available blocks the upgrade.
	    if (uinfo.javaSpecificationVersion > 0 && uinfo.javaSpecificationVersion > getCurrentJavaSpecificationVersion()
		    && (uinfo.jreUrl == null || uinfo.jreUrl.length() <= 0)) {
		if (notifyIfNone)
		    info(APP_NAME + TR.get(" upgrade to version ") + newVersion + TR.get(" requires") + " Java " + uinfo.javaSpecificationVersion);
		return;
	    }

	    // On an automatic check, skip versions the user asked never to be
	    // asked about again.
	    if (!notifyIfNone && preferences.getBoolean("neverask.cc3000::::" + newVersion, false)) {
		return;
	    }

	    // made it to the point where we're going to upgrade
	    delayLoginForUpdate();
	    // Does not return after a full download, because upgradeCommandCenter exits the process.
	    upgradeCommandCenter(uinfo);
	} catch (InterruptedIOException e) {
	} catch (Exception ex) {
	    Log.error("CC3000", ex);
	    // Any failure in the check makes the login thread try the upgrade over the server
	    // connection.
	    tryUpgradeOverTCP = true;
	} finally {
	    // The flag is cleared whatever happened; the login delay is lifted only once the
	    // application object exists.
	    initialCheckForUpdateInProgress = false;
	    if(controlCenter != null) {
		endLoginDelayForUpdate();
	    }
	}
    }

    private static void delayLoginForUpdate() {
	synchronized(checkingForUpdateLock) {
	    checkingForUpdateStartTime = 3600000;  // an hour
	}
    }
    /**
     * Clears the start time and wakes the login thread.
     */
    private static void endLoginDelayForUpdate() {
	synchronized(checkingForUpdateLock) {
	    checkingForUpdateStartTime = -1;
	    checkingForUpdateLock.notifyAll();
	}
    }


    /**
     * Downloads the new jar, a JRE zip when needed, and extra jars not already present into the
     * application directory, each through a progress monitor. If all succeed it unpacks the JRE,
     * writes the launcher files, tells the user and exits; any failure sets tryUpgradeOverTCP
     * instead.
     */
    private static void upgradeCommandCenter(UpgradeInfo uinfo) throws IOException {
	Log.info("CC3000", "Attempting to upgrade from %s to %s", "1.2.0-inhouse1", uinfo.version);

	// Build the list of files to download; extra jars that already
	// exist are left out.
	boolean updateJre = false;
	if (uinfo.javaSpecificationVersion > 0 && uinfo.javaSpecificationVersion > getCurrentJavaSpecificationVersion()
		&& uinfo.jreUrl != null && uinfo.jreUrl.length() > 0) {
	    updateJre = true;
	}

	ArrayList<String[]> for_download = new ArrayList<String[]>();
	String newVersion = uinfo.version;
	// Version 1.3.0 downloads to CommandCenter-1.3.0.jar next to the running code.
	String new_cc_jar = "CommandCenter-" + newVersion + ".jar";
	String new_cc_file = applicationCodeLocation + File.separator + new_cc_jar;
	for_download.add(new String[] { uinfo.url, new_cc_file });
	String new_jre_zip =null;
	if (updateJre) {
	    new_jre_zip = applicationCodeLocation + File.separator + "jre_update.zip";
	    for_download.add(new String[] { uinfo.jreUrl, new_jre_zip });
	}
	for (String url : uinfo.jarURLs) {
	    String filename = Utilities.extractFilenameFromURL(url);
	    String dest_name = applicationCodeLocation + File.separator + filename;
	    // An extra jar already present is not downloaded again.
	    if (!new File(dest_name).exists()) {
		for_download.add(new String[] { url, dest_name });
	    }
	}

	boolean errors = false;
	for (String[] info : for_download) {

	    try {
		Log.info("CC3000", "Downloading %s to %s", info[0], info[1]);

		URL url = new URL(info[0]);
		URLConnection connection = url.openConnection();
		connection.connect();
		int contentLength = connection.getContentLength();

		OutputStream out = new FileOutputStream(info[1]);

		// The monitor belongs to the static frame and pops up after 150 ms.
		ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update " + Utilities.extractFilenameFromURL(info[0]), (InputStream) connection.getContent());
		ProgressMonitor monitor = in.getProgressMonitor();
		monitor.setMinimum(1);
		monitor.setMaximum(contentLength);
		monitor.setMillisToDecideToPopup(150); // make the popup appear
						       // sooner rather than
						       // later...

		byte buffer[] = new byte[65536];

		int count = 0;
		// With a known length reads exactly that many bytes and treats an early end as an error;
		// with length -1 reads until end of stream.
		while (contentLength < 0 || count < contentLength) {
		    int bytes_read = in.read(buffer);
		    if (bytes_read < 0 && contentLength < 0)
			break;
		    if (bytes_read < 0)
			throw new IOException(TR.get("the connection closed before the download was complete."));

		    out.write(buffer, 0, bytes_read);

		    count += bytes_read;
		}

		in.close();
		out.flush();
		out.close();
	    } catch (Exception ex) {
		Log.error("CC3000", ex);
		// One failed file marks the whole upgrade failed, but the remaining files are still
		// downloaded.
		errors = true;
	    }
	}

	// If the set of files we wanted were downloaded properly, we can
	// unpack the new JRE into its new home and write the new command line
	// file.
	if (!errors && updateJre) {
	    // %ts formats the time as seconds since the epoch, so each JRE lands in a new
	    // jre_<seconds> directory.
	    String timePostFix = String.format("%ts", System.currentTimeMillis());
	    String new_jre_path = applicationCodeLocation + File.separator + "jre_" + timePostFix;
	    try {
		Log.info("CC3000", "Unzipping %s to %s", new_jre_zip, new_jre_path);
		UnZip.unzip(new_jre_zip, new_jre_path);
	    } catch (IOException ex) {
		Log.error("CC3000", ex);
		errors = true;
	    }

	    // Points javaw_location.txt at bin/javaw.exe inside the new JRE.
	    if (!errors)
		FileUtils.writeFile(new File("javaw_location.txt"), new_jre_path + File.separator + "bin" + File.separator + "javaw.exe");
	}

	if (!errors) {
	    // Augment text, then -jar and the new jar name: "-Xmx1g" gives "-Xmx1g -jar
	    // CommandCenter-1.3.0.jar".
	    String cl = uinfo.commandLineAugment + " -jar " + new_cc_jar;
	    try {
		FileUtils.writeFile(new File("command_line.txt"), cl);
		Log.info("CC3000", "Wrote the command line \"%s\".", cl);
	    } catch (Exception e) {
		Log.error("Full upgrade downloaded, the new command_line.txt could not be written.", e);
	    }

	    if (SMARTZONE) 
		info(TR.get("Downloaded new version of SmartZone. Restarting to use new version."));
	    else
		info(TR.get("Downloaded new version of Command Center. Restarting to use new version."));
	    Log.info("CC3000", "Upgrade finished. Restarting to launch new version.");
	    // Exits with status 1 after informing the user.
	    System.exit(1);
	} else {
	    Log.error("CC3000", "Unable to download the upgrade over HTTP.");
	    // The login thread then tries the upgrade over TCP.
	    tryUpgradeOverTCP = true;
	}
    }

    private String[] readLines(String filename) throws IOException {
	ArrayList<String> lineList = new ArrayList<String>();
	// A missing file throws FileNotFoundException to the caller.
	try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
	    String line;
	    while ((line = reader.readLine()) != null) {
		lineList.add(line);
	    }
	}
	String lines[] = lineList.toArray(new String[lineList.size()]);
	return lines;
    }

    /**
     * One stage per input component in order; the seconds text becomes rounded milliseconds, so
     * "2.5" gives 2500, and unparseable text keeps 2000.
     */
    public SequenceBuffer createSequenceBuffer() {
        SequenceBuffer seq = new SequenceBuffer();
        for (InputComponents cmp : messageComponents) {
            int displayTime = 2000;
            try { displayTime = (int) Math.round(1000 * Double.parseDouble(cmp.messageGroup.secondsInput.getText())); } catch (Exception e) {e.printStackTrace();}
            String text = cmp.messageGroup.textInput.getText();
            seq.addStage(new Message(new StaticString(text), text, displayTime), displayTime, ((ComboBoxDataString) cmp.specialEffectsInput.getSelectedItem()).choice);
        }
        return seq;
    }
    
    @Deprecated
    public void enableSpecialEffects() { specialEffects = true; }
    @Deprecated
    public void disableSpecialEffects() { specialEffects = false; }

    /**
     * Fixed answers for rendering: no local server or source provider, a full-matrix board, line
     * effects allowed and a shared connection; event listeners and data-source subscriptions are
     * ignored.
     */
    @Override
    public boolean useLocalServer() { return false; }

    @Override
    public LocalSourceProvider getLocalSourceProvider() { return null; }

    @Override
    public String getRemoteHostName() { return "localhost"; }

    @Override
    public DirectConnectionManager getConnectionManager() { return connectionManager; }

    @Override
    public boolean canDoLineEffects() { return true; }

    @Override
    public String getMessageBoardType() { return "fullmatrix"; }

    @Override
    public Rectangle[][] getCharacterCells() { return null; }

    @Override
    public boolean useSharedConnection() { return true; }
    
    @Override
    public void addListener(EventsPacketHandler h){}

    @Override
    public void removeListener(EventsPacketHandler h) {}

    @Override
    public void subscribeToDataSource(String[] sourceID, String[] argument) {}

    @Override
    public void unsubscribeToDataSource(String sourceID, String argument) {}

    public static ExecutionThreadPool executionUnit = new ExecutionThreadPool();

    /**
     * Given each new server's librarian when addConnectionToSolarnetServer builds a stack; the
     * list is kept, so an adapter runs for every later server too.
     */
    private static final ArrayList<Consumer<LibrarianProtocol>> orgLibrarianAdapters
      = new ArrayList<Consumer<LibrarianProtocol>>();

	@Override
	public String getConfiguration(String id)
	{
		// Defaults are filled on the first call from InformationDaemon; unknown ids give an empty
		// string.
		if (defaultConfigForMessageRendering == null)
		{
			defaultConfigForMessageRendering = new HashMap<String, String>();
			InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
		}
		String val = defaultConfigForMessageRendering.get(id);
		return (val != null) ? val : "";
	}

	public static void alert(String text)
	{
		// Shows a modal error dialog on the calling thread, parented to the main frame once it is
		// set; it does not move to the Swing thread.
		if (controlCenter != null)
		{
			JOptionPane.showMessageDialog(controlCenter.mainFrame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void info(String text)
	{
		// Queues the popup on the Swing thread and returns at once.
		SwingUtilities.invokeLater(new AlertPopup(TR.get("Alert"), text, JOptionPane.INFORMATION_MESSAGE));
	}
	
	public static void info(CarrierControlProtocol protocol, String url) throws MalformedURLException
	{
		// Fetches the text at url over the carrier connection and shows it when non-empty after
		// trimming.
		final UpgradeManager.SynchronizedRemoteFileRequest fileRequest = new UpgradeManager.SynchronizedRemoteFileRequest(protocol, url);
		byte[] infoBytes = fileRequest.getResponse();
		if (Objects.nonNull(infoBytes) && infoBytes.length > 0)
		{
			String infoMessage = new String(infoBytes, StandardCharsets.UTF_8).trim();
			if (!infoMessage.isEmpty())
				info(infoMessage);
		}
	}
	
	/**
	 * Shows at most one popup at a time: a popup that runs while another is open is dropped, not
	 * queued.
	 */
	static class AlertPopup implements Runnable
	{
		private static volatile boolean alertInProgress = false;
		private static final Object ALERT_LOCK = new Object();
		final String titleText;
		final String text;
		final int type;

		public AlertPopup(String text)
		{
			this.titleText = TR.get("Error");
			this.text = wrapTextIfAppropriate(text);
			this.type = JOptionPane.ERROR_MESSAGE;
		}

		public AlertPopup(String titleText, String text, int type)
		{
			this.titleText = titleText;
			this.text = wrapTextIfAppropriate(text);
			this.type = type;
		}

		private static final String wrapTextIfAppropriate(String t)
		{
			// Wraps in <html> only when the text is not already html and contains italic, bold or
			// link tags, so "a <b>b</b>" becomes "<html>a <b>b</b></html>".
			if (!t.startsWith("<html>") && !t.startsWith("<HTML>") && !t.startsWith("<Html>")) // only append if text doesn't already have it
			{
				if (t.indexOf("<i>") != -1 || t.indexOf("<I>") != -1 ||
					t.indexOf("<b>") != -1 || t.indexOf("<B>") != -1 ||
					t.indexOf("<a href=") != -1 || t.indexOf("<A HREF=") != -1) // only append if contains non-plain-text html
				{
					return new StringBuilder("<html>").append(t).append("</html>").toString();
				}
			}
			return t;
		}

		@Override
		public void run()
		{
			// The flag is claimed under the lock so only one popup proceeds.
			boolean ours = false;
			synchronized (ALERT_LOCK)
			{
				if (!alertInProgress)
				{
					ours = true;
					alertInProgress = true;
				}
			}
			if (ours)
			{
				// Text over 60 characters, with a newline, or in html goes into a read-only
				// scrolling text pane of 800x200 with working links; short text uses a plain
				// dialog.
				if (text.length() > 60 || text.indexOf('\n') != -1 || text.startsWith("<html>"))
				{
					JTextPane t = new JTextPane();
					if (text.startsWith("<html>"))
					{
						t.setContentType("text/html");
					}
					else
					{
						t.setContentType("text/plain");
					}
					t.setText(text);
					t.setEditable(false);
					Document doc = t.getDocument();
					if (doc instanceof HTMLDocument)
					{
						((HTMLDocument) doc).getStyleSheet().addRule("body { font-size: 16pt; line-height: 150%; }");
					}
					// Activated links open in the default browser.
					t.addHyperlinkListener(e -> {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						{
							try
							{
								Desktop.getDesktop().browse(e.getURL().toURI());
							}
							catch (IOException | URISyntaxException ex)
							{
								Log.error("CC3000", ex);
							}
						}
					});

					JScrollPane s = new JScrollPane(t);
					s.setPreferredSize(new Dimension(800, 200));
					JOptionPane.showMessageDialog(null, s, titleText, type);
				}
				else
				{
					JOptionPane.showMessageDialog(null, text, titleText, type);
				}
			}
			synchronized (ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
	}
	
	/**
	 * The reply goes to userList and on to the accounts page.
	 */
	public void requestSolarnetAccounts()
	{
		try
		{
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	/**
	 * Each page is cleared only when it exists, so this is safe to call outside SMARTZONE mode.
	 */
	public void clearSmartzoneData()
	{
		if (scenarioPage != null) scenarioPage.clearScenarios();
		if (sensorsPage != null) sensorsPage.clearSources();
		if (jobsitesPage != null) jobsitesPage.clearJobsites();
		if (smartZoneMapPage != null) smartZoneMapPage.clearMapData();
	}

	/**
	 * Called by a JobsiteStructureBuilder once its round of replies is in or timed out. The
	 * jobsite management page, if there is one, shows the tree; a round that found no root
	 * organization leaves the page empty.
	 */
	public void setJobsiteStructure(JobsiteStructureBuilder builder)
	{
		if (jobsiteManagementPage == null)
			return;
		if (builder.getRoot() != null)
			jobsiteManagementPage.setJobsiteStructure(builder.getRoot());
		else
			SwingUtilities.invokeLater(jobsiteManagementPage::clearJobsites);
	}

	/**
	 * Sends five queries in order; replies come back through the data-source, scenario, jobsite,
	 * traffic sensor and partner feed handlers. The first failure stops the rest.
	 */
	public void requestSmartzoneData()
	{
		try
		{
			MsgItsDataSources msg1 = new MsgItsDataSources();
			msg1.query = true;
			solarnetControlProtocol.sendMessage(msg1);

			MsgScenarioList msg2 = new MsgScenarioList();
			msg2.query = true;
			solarnetControlProtocol.sendMessage(msg2);

			MsgJobsiteList msg3 = new MsgJobsiteList();
			msg3.query = true;
			solarnetControlProtocol.sendMessage(msg3);
			
			MsgTrafficServiceSensor msg4 = new MsgTrafficServiceSensor();
			msg4.fetchInstances = true;
			solarnetControlProtocol.sendMessage(msg4);
			
			MsgPartnerFeed msg5 = new MsgPartnerFeed();
			msg5.fetchInstances = true;
			solarnetControlProtocol.sendMessage(msg5);
			
		}
		catch (Exception | Error ex)
		{
			Log.error("CC3000", ex);
		}
	}

	/**
	 * Sends one account message per changed user, then asks for the full list so the accounts page
	 * refreshes from the server.
	 */
	public void updateUsers(HashSet<MsgUserAccount> changed)
	{
		try
		{
			for (MsgUserAccount msgUserAccount : changed)
			{
				Log.info("CC3000", "updating user "+msgUserAccount.username+" => "+msgUserAccount);
				MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
				Log.info("CC3000", "Sending %s", msg);
				solarnetControlProtocol.sendMessage(msg);
			}
			
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void requestSolarnetOrganizations()
	{
		try
		{
			MsgGetOrganizationList msg = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void updateOrganizations(HashSet<MsgOrganizationList.Organization> changed)
	{
		try
		{
			// one message is sent for each changed organization
			MsgCreateOrganization msg = new MsgCreateOrganization();
			// One message object is refilled and sent for each organization, then the list is
			// requested again.
			for (MsgOrganizationList.Organization o : changed)
			{
				msg.id = o.id;
				msg.name = o.name;
				msg.comment = o.comment;
				msg.enabled = o.enabled;
				msg.enterprise = o.enterprise;
				msg.ntcip = o.ntcip;
				msg.smartzoneEnabled = o.smartzone;
				msg.masterOrganizationId = o.masterOrgId;
				msg.smartzonePlan = o.smartzonePlan;
				solarnetControlProtocol.sendMessage(msg);
			}
			
			MsgGetOrganizationList msg2 = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg2);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}

	/**
	 * Looks up the id on the organizations page and runs the switch on a new thread, since it may
	 * open a new server connection.
	 */
	public static void switchToOrganization(String orgName)
	{
		String org_id = controlCenter.organizationsPage.getOrganizationId(orgName);
		
		// An unknown name only alerts.
		if (org_id == null)
		{
			alert(TR.get("Unable to find organization") + " " + orgName);
			return;
		}
		
		new Thread(() -> {
			controlCenter.switchOrganization(org_id, orgName);
		}, "SwitchOrganization").start();

	}
	/**
	 * Disposes every unit, clears SMARTZONE data, and moves every protocol field to the stack of
	 * the organization's server, connecting first if needed. Then it announces the organization
	 * and re-requests units, notifications, users, library items, settings and SMARTZONE data;
	 * with no matching server or a failed connection, the current server is used.
	 */
	public void switchOrganization(String id, String organizationName) 
	{
		Log.info("CC3000", "switchOrganization(%s, %s)", id, organizationName);
		try
		{
			for (PowerUnit a : assets.values())
			{
				a.dispose();
			}

			if (SMARTZONE)
				clearSmartzoneData();

			String preferred_server_name = queryOrganizationServer(organizationName, SOLARNET_SERVERS);
			String preferred_server = null;
			// Of the pool entries starting with the returned name, the last one wins.
			for (String s : SOLARNET_SERVERS)
				if (s.startsWith(preferred_server_name))
					preferred_server = s;

			if (preferred_server != null)
			{
				// A stack is reused only while its carrier is still connected.
				if (!solarnetConnectionVariables.containsKey(preferred_server) || !solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected())
					addConnectionToSolarnetServer(preferred_server);

				// Switch to new protocols and start polling for the selected org.
				if (solarnetConnectionVariables.containsKey(preferred_server) && solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected())
				{
					Log.info("CC3000", "switchOrganization: changing the carrier and carrier control protocol");

					ServerConnectionVariables s = solarnetConnectionVariables.get(preferred_server);
					solarnetCarrierProtocol = s.carrierProtocol;
					carrierControlProtocol = s.carrierControlProtocol;
					statelessUnitMultiplexer = s.statelessUnitMultiplexer;
					mainSolarnetConnection = s.mainSolarnetConnection;
					solarnetControlProtocol = s.solarnetControlProtocol;
					solarnetLibrarianProtocol = s.solarnetLibrarianProtocol;

					currentServer = preferred_server;
				}
			}
			
			// Sent on whichever control protocol is current after the swap.
			MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
			msg.organization = id;
			solarnetControlProtocol.sendMessage(msg);

			// be sure to also update the set of units when we switch
			// organizations.
			MsgGetUnitList getList = new MsgGetUnitList();
			solarnetControlProtocol.sendMessage(getList);
			
			MsgGetNotifications getNotifications = new MsgGetNotifications();
			solarnetControlProtocol.sendMessage(getNotifications);

			MsgGetUserList getAccounts = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(getAccounts);

			Log.info("CC3000", "switchOrganization: making library request");
			// The library item list is requested on the new stack's librarian.
			solarnetLibrarianProtocol.requestItemList();

			makeInitialRequests();

			if (SMARTZONE)
				requestSmartzoneData();
			
			// Only accounts that can create organizations get the organization name in the title.
			if (solarnetAccount.canCreateOrganizations)
			{
				SwingUtilities.invokeLater(() -> frame.setTitle("Command Center ["+organizationName+"]"));
			}
			
			// Set last, so createUnit replies that arrive early for the new organization are still
			// dropped until here.
			currentSolarNetOrganizationID = id;
			currentSolarNetOrganizationName = organizationName;
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}

	/**
	 * Same setup order as connectToSolarNet but with the saved credentials and no prompt. A failed
	 * login returns without storing anything, leaving switchOrganization on the current server; a
	 * successful stack is passed to every registered librarian adapter.
	 */
	private void addConnectionToSolarnetServer(String preferred_server)
	{
		Log.info("CC3000", "switchOrganization: initializing connection to %s (%b, %b)", preferred_server, solarnetConnectionVariables.containsKey(preferred_server),
		                solarnetConnectionVariables.containsKey(preferred_server) ? solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() : false);

		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		try
		{
			dialog.showStatus();
			dialog.setLabel("Contecting To Direct Server");
			dialog.setProgress(0);

			DirectConnectionManager cm = new DirectConnectionManager(preferred_server, 5, null, false);
			cm.connect(null);
			ConnectionManagerConnection c = cm.getConnection(2006);

			dialog.setProgress(1);

			ServerConnectionVariables s = new ServerConnectionVariables();

			// Set up the protocols for the connection.
			CarrierProtocol sncp = new CarrierProtocol(this);
			s.carrierProtocol = sncp;
			s.carrierControlProtocol = new CarrierControlProtocol(sncp, false);
			// Each stack has its own handler instances, all writing into this object.
			s.carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

			// Authenticates on the raw streams before the carrier takes over, as at first login.
			MsgLoginResponse loginResponse = sncp.authenticate(serverCredential.organization, serverCredential.username, serverCredential.password, "1.2.0-inhouse1", SMARTZONE, c.getInputStream(), c.getOutputStream());
			if (loginResponse.success)
			{
				// Login successful.
				sncp.connect(c, true);
				sncp.start();

				sncp.setControlChannel(s.carrierControlProtocol);
				s.carrierControlProtocol.start();

				// The unit multiplexer protocol lets us have multiple logical
				// units connected over one physical connection.
				s.statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

				// Set up the rest of the protocols for unit
				// management and so forth.
				s.mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
				s.solarnetControlProtocol = new SolarNetControlProtocol(s.mainSolarnetConnection, 4);
				s.solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
				s.mainSolarnetConnection.setSolarNetControlProtocol(s.solarnetControlProtocol);
				s.solarnetLibrarianProtocol = new EmbededLibrarianProtocol(s.mainSolarnetConnection,5);
				s.mainSolarnetConnection.setSolarNetLibrarianProtocol(s.solarnetLibrarianProtocol);

				// A failed registration is only logged.
				if (s.carrierControlProtocol.registerChannel(s.statelessUnitMultiplexer))
				{
					Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
				}
				else
				{
					Log.error("CC3000", "Unable to register ");
				}

				Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");
				s.statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
				s.statelessUnitMultiplexer.registerUnit(s.mainSolarnetConnection);

				// Initiate protocol
				s.mainSolarnetConnection.connect();

				// Stored only after every protocol is connected.
				solarnetConnectionVariables.put(preferred_server, s);
				
				// Adapters are called under the list's lock.
				synchronized (orgLibrarianAdapters)
				{
					for (Consumer<LibrarianProtocol> l : orgLibrarianAdapters)
						l.accept(s.solarnetLibrarianProtocol);
				}
			}
			else
			{
				Log.info("CC3000", "solarnetCarrierProtocols: Login failed! (%s)", loginResponse.explanation);
				return;
			}
		}
		catch (Exception | Error ex)
		{
			Log.error("CC3000", ex);
			
		}
		finally
		{
			// The dialog ends on its final step however the method ends.
			dialog.setProgress(3);
		}
	}

	public void updateUnit(UnitData ud)
	{
		try
		{
			// Sends the unit's data as a MsgCreateUnit; failures are only logged.
			Log.info("CC3000", "Updating unit to %s, %s", ud.solarcommID, ud.factorySerialNumber);
			MsgCreateUnit msg = new MsgCreateUnit(currentSolarNetOrganizationID != serverCredential.organization ? currentSolarNetOrganizationID : null, ud);
			Log.info("CC3000", "    with message %s", msg);
	
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	public void setNotifications(MsgSetNotifications msg)
	{
		try
		{
			// Sends the notification change as-is; failures are only logged.
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000", ex);
		}
	}
	
	/**
	 * Runs on the Swing thread after a login or temporary login. It tells each page about the
	 * account, adds or removes the Accounts and Organizations tabs by permission, sends the unit,
	 * notification and library requests on ioThreadPool, sets menu visibility by permission and
	 * retitles the frame.
	 */
	private void adaptToNewAccount()
	{
		try
		{
			Log.info("CC3000","adaptToNewAccount: %s / %s",serverCredential.organization,serverCredential.username);
		
			if(mapPage==null)
				System.out.println("Map Page is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			mapPage.adaptToAccount(solarnetAccount);
			powerManagementPage.adaptToAccount(solarnetAccount);
			powerArrowBoardPage.adaptToAccount(solarnetAccount);
			sltManagementPage.adaptToAccount(solarnetAccount);
			rstManagementPage.adaptToAccount(solarnetAccount);
			solarCommTrafficSensorPage.adaptToAccount(solarnetAccount);
			foreignSensorsManagementPage.adaptToAccount(solarnetAccount);


			// The accounts page is created once and kept; only its tab is added or removed.
			if(solarnetAccount.canCreateAccounts)
			{
	            if (accountsPage == null)
	            	accountsPage = new AccountManagementPage(this);
	            if (topLevelTabs.indexOfTab(TR.get("Accounts")) == -1)
				{
					topLevelTabs.add(TR.get("Accounts"),accountsPage);
				}

	            // Requests go through ioThreadPool so the Swing thread never waits on the network.
	            ioThreadPool.submit(this::requestSolarnetAccounts);
			}
			else if(accountsPage != null && topLevelTabs.indexOfTab(TR.get("Accounts")) != -1)
			{
				topLevelTabs.remove(accountsPage);
			}
			
			// The organizations page is created once and kept; only its tab is added or removed.
			if(solarnetAccount.canCreateOrganizations)
			{
	            if (organizationsPage == null)
	            	organizationsPage = new OrganizationManagementPage(this);
	            if (topLevelTabs.indexOfTab(TR.get("Organizations")) == -1)
				{
					topLevelTabs.add(TR.get("Organizations"),organizationsPage);
				}

	            ioThreadPool.submit(this::requestSolarnetOrganizations);
			}
			else if(topLevelTabs.indexOfTab(TR.get("Organizations")) != -1)
			{
				topLevelTabs.remove(organizationsPage);
			}
			
			Log.info("CC3000","adaptToNewAccount:");
			// Unit list, notifications, library description and the item lists go out in this
			// order on one pool thread.
			ioThreadPool.submit(() -> {
	    		try
	    		{
	    			Log.info("CC3000","adaptToNewAccount: requesting unit list");
		            MsgGetUnitList getList = new MsgGetUnitList();
		    	    solarnetControlProtocol.sendMessage(getList);

		    	    
		    	    solarnetControlProtocol.sendMessage(new MsgGetNotifications());
		    	    
		    	    // get the library of text and images
		    	    Log.info("CC3000","adaptToNewAccount: fetching library information.");

		    	    MsgLibraryDescription getLibraryDescription = new MsgLibraryDescription();
		    	    getLibraryDescription.query = true;
		    	    solarnetControlProtocol.sendMessage(getLibraryDescription);

		    	    solarnetLibrarianProtocol.requestItemList();
		    	    // Also asks for the items of the "Reference" library.
		    	    solarnetLibrarianProtocol.requestLibraryItemList("Reference");
	    		}
	    		catch(Exception ex)
	    		{
	    			Log.error("CC3000",ex);
	    			
	    			alert("Error communicating with server: "+ex);
	    		}
	        });
			
			// Settings and the library display item follow the account-creation right.
			organizationSettingsMenuItem.setVisible(solarnetAccount.canCreateAccounts);

			solarnetLogsMenuItem.setVisible(solarnetAccount.canConfigureUnit);

			solarnetLibraryBoardMenuItem.setVisible(solarnetAccount.canCreateAccounts);

			// Status, terms and release-note entries are for super users only.
			solarnetStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			solarnetClearStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			solarnetTermsOfServiceMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			commandCenterReleaseNotesMenuItem.setVisible(solarnetAccount.isSuperUser);
			
			// Pre-release needs App.hasThePower, while development releases follow organization
			// creation rights.
			developmentPreReleasesMenuItem.setVisible(App.hasThePower);
			
			developmentReleasesMenuItem.setVisible(solarnetAccount.canCreateOrganizations);
			
			// The enable item is shown only for organizations whose names begin with one of the
			// two prefixes checked here.
			tmpSmartzoneMenuItem.setVisible(serverCredential.organization.startsWith("SolarTech") || serverCredential.organization.startsWith("Solar Technology"));
			Log.info("CC3000","Setting smartzone menu item to %b because organization is %s",tmpSmartzoneMenuItem.isVisible(),serverCredential.organization);
			
			for(Component c : powerComponents)
			{
				// Privileged items are shown for organization creators or App.hasThePower, and the
				// alternatives exactly in the opposite case.
				c.setVisible(solarnetAccount.canCreateOrganizations||App.hasThePower);
			}
			
			for(Component c : powerAlternativeComponents)
			{
				c.setVisible(!solarnetAccount.canCreateOrganizations&&!App.hasThePower);
			}
			
			// Arrow board pattern changes follow their own account flag.
			powerArrowBoardPage.patternChangesEnabled(solarnetAccount.canChangeArrowboardPatterns);
			
			if(SMARTZONE)
				ioThreadPool.submit(this::requestSmartzoneData);
			
			// The title shows organization and username of the current credential.
			frame.setTitle("Command Center ["+serverCredential.organization+":"+serverCredential.username+"]");
		}
		catch(Exception ex)
		{
			Log.error("CC3000",ex);
		}
	}
	
	public static CmsUnitsData getUnitsData()
	{
		return controlCenter.unitsData;
	}
	
	/**
	 * Returns the live map; unitList may later replace it, so a caller that keeps the old map sees
	 * stale units.
	 */
	public static Map<String, PowerUnit> getAssets()
	{
		return controlCenter.assets;
	}
	
	public static SmartZoneMapPage getSmartZoneMapPage()
	{
		return controlCenter.smartZoneMapPage;
	}
	
	public static PowerUnit getAsset(String id)
	{
		return controlCenter.assets.get(id);
	}
	
	/**
	 * Collects each unit's data into a fresh array, in the map's iteration order.
	 */
	public static UnitData[] getAssetsAsUnitData()
	{
		ArrayList<UnitData> list = new ArrayList<UnitData>();
		for(PowerUnit asset : controlCenter.assets.values())
		{
			list.add(asset.unitData);
		}
		
		return list.toArray(UnitData.NULL_ARRAY);
	}
	
	public static AccountManagementPage getAccountPage()
	{
		return controlCenter.accountsPage;
	}

	/**
	 * Ask SolarNet to create a new unit from the given unit data.
	 * @param unit the data of the unit to create.
	 */
	public static void createNewUnit(UnitData unit)
	{
		controlCenter.enqueueResponseHandler((response) -> {
			if(!response.success)
			{
				alert("Unable to create unit: "+response.reason);
			}
		});

		MsgCreateUnit cu = new MsgCreateUnit(null,unit);
		
		// A negative asset type falls back to 0.
		if(unit.assetType >= 0)
		{
			cu.assetType = unit.assetType;
		}
		else
		{
			cu.assetType = 0;
		}
		
		cu.name = unit.id;
		cu.connectionType = unit.connectionType;
		cu.connectionAddress = unit.connectionAddress;
		cu.password = unit.password;
		
		// foreign sensor units carry their external service settings
		if(cu.assetType == 7)
		{
			cu.foreignSensorUsername = unit.foreignSensorUsername;
			cu.foreignSensorClientId = unit.foreignSensorClientId;
			cu.foreignSensorClientSecret = unit.foreignSensorClientSecret;
			cu.foreignSensorId = unit.foreignSensorId;
			cu.foreignSensorApi = unit.foreignSensorApi;
			cu.foreignSensorWebPageUrl = unit.foreignSensorWebPageUrl;
		}
		cu.description = unit.description;
		cu.active = true;
        try
		{
			// A send failure only logs; the queued handler then waits for the next unrelated
			// reply.
			controlCenter.solarnetControlProtocol.sendMessage(cu);			
		}
		catch(IOException ex)
		{
			Log.warn("CC3000",ex);
		}
	}
	
	/**
	 * Receives carrier control messages: debug logs, status messages, debug replies, terms,
	 * release notes and reports.
	 */
	class MyCarrierControlPacketHandler extends CarrierControlPacketHandler
	{
		@Override
		public void debugLog(MsgDebugLog msg)
		{
			if( debugLogViewer == null )
			{
				// The viewer is created on first use and reused.
				debugLogViewer = new SolarNetDebugLogViewer(CommandCenter.this);
			}
			debugLogViewer.handleLogs(msg);
		}

		@Override
		public void statusMessage(MsgSetStatusMessage msg)
		{
			// Keep the current status message.
			statusMessage = msg.message;
		
			if( statusMessage != null )
			{
				// Let the user know the status/annoucement message on SolarNet
				long expirationDate = statusMessage.expirationDate;
				String message_text = statusMessage.message;

				// Prevent old statuses from showing up
				// expirationDate <= 0 means indefinite message
				if( (expirationDate <= 0 || expirationDate > System.currentTimeMillis()) && message_text != null && !"".equals(message_text) )
				{
					info(message_text);
				}
			}
		}

		@Override
		public void debug(MsgDebug msg)
		{
			// Replies with an empty result are ignored. The flags echoed back pick the action, and
			// a reply with none of the checked flags set is shown as a failed upgrade report.
			if( msg.result != null && !"".equals(msg.result) )
			{
				if( msg.checkForDuplicateSolarcomms )
				{
					@SuppressWarnings("unused") // For the effect of making the dialog.
					TextDialog dialog = new TextDialog("Duplicate Unit Reports", msg.result);
				}
				else if( msg.fetchDuplicateSolarcommsInSolarTechOrganization )
				{
					// Duplicates arrive as tab-separated unit ids; each known one is marked
					// inactive and deleted, stripped of its connection data, and its solarcomm id
					// is rewritten, so X becomes "[deleted duplicate of X]".
					String[] ids = msg.result.trim().split("\t");
					int query = JOptionPane.showConfirmDialog(frame, "Eliminate "+ids.length+" duplicates from SolarTech?");

					// OK_OPTION and YES_OPTION share the same value, so Yes confirms.
					if( query == JOptionPane.OK_OPTION )
					{
						for(String id : ids)
						{
							PowerUnit asset = assets.get(id);
							
							if( asset != null )
							{
								UnitData ud = new UnitData(asset.unitData);

								ud.active = false;
								ud.deleted = true;
								ud.solarnetOrganization = null;
								ud.connectionAddress = null;
								ud.connectionType = null;
								ud.useConnectionlessProtocol = false;
								ud.password = null;
								ud.solarcommID = "[deleted duplicate of "+ud.solarcommID+"]";

								// Each change is sent as a separate update; ids not in the current
								// map are only logged.
								controlCenter.updateUnit(ud);
								
								Log.info("CC3000","Deleted %s",id);
							}
							else
							{
								Log.error("CC3000","Don't have a unit with ID %s",id);
							}
						}
					}
				}
				else if (msg.deleteFontFromDatabase)
				{
					if (msg.result != null && !msg.result.isEmpty())
					{
						info("Removed font " + msg.result + ", with md5 " + msg.targetDeleteFontMd5 + ", from the database.");
					}
					else
					{
						alert("Font with md5 " + msg.targetDeleteFontMd5 + " couldn't be removed.");
					}
				}
				else if( msg.getUnitTimes )
				{
					@SuppressWarnings("unused") // For the effect of making the dialog.
					TextDialog dialog = new TextDialog("Organization Unit Time Report", msg.result);
				}
				else
				{
					@SuppressWarnings("unused") // For the effect of making the dialog.
					TextDialog dialog = new TextDialog("Failed Upgrade Report", msg.result);
				}
			}
		}

		@Override
		public void termsAndConditions(MsgSetTermsAndConditions msg)
		{
			LargeOptionDialog d = new LargeOptionDialog( frame, 
							TR.get("Terms and Conditions"), 
							msg.terms, 
							TR.get("I Agree"),
							TR.get("I Refuse"),
							false, 
							false );

			// Agreeing sends the message back with agree set and the terms text removed.
			if( d.queryUser()==true )
			{
				msg.agree = true;
				msg.query = false;
				msg.terms = null;
				msg.smartzone = SMARTZONE;
				try
				{
					CommandCenter.carrierControlProtocol.send(msg);
				}
				catch(Exception | Error ex)
				{
					Log.warn("CC3000",ex);

					alert("Unable to record agreement on the server: "+ex);
				}
			}
			else
			{
				// Refusing shows a notice and ends the process.
				alert("We are sorry that you cannot agree to the terms and conditions of using Command Center.");
				System.exit(0);
			}
		}

		@Override
		public void revisionNotes(MsgRevisionNotes msg)
		{
			LargeOptionDialog d = new LargeOptionDialog( frame, 
							TR.get("Release Notes"), 
							msg.notes, 
							TR.get("Acknowledge"),
							TR.get("Review Later"),
							false, 
							true );

			// Acknowledge sends back acknowledgeNotes; Review Later sends nothing.
			if( d.queryUser()==true )
			{
				msg.query = false;
				msg.acknowledgeNotes = true;
				msg.notes = null;
				try
				{
					CommandCenter.carrierControlProtocol.send(msg);
				}
				catch(Exception | Error ex)
				{
					Log.warn("CC3000",ex);

					alert("Unable to record review on the server: "+ex);
				}
			}
		}

		@Override
		public void badBatteryReport(MsgGetBadBatteryReport msg)
		{
			// A request echoed here is forwarded to the server; a response with a report opens the
			// report dialog, and an empty response alerts.
			if( msg.isRequest() )
			{
				try
				{
					carrierControlProtocol.send(msg);
				}
				catch ( IOException ex )
				{
					Log.warn("CC3000", ex);
					alert("Unable to request Bad Battery Report");
				}
			}
			else if ( msg.isResponse() && msg.hasReport() )
			{
				List<BadBatteryReportData> report = msg.getReport();

				if ( report != null )
				{
					new BadBatteryReportDialog( frame, currentSolarNetOrganizationName, report ).setVisible(true);
				}
			}
			else if ( msg.isResponse() )
			{
				Log.info("CC3000", "Received an empty BadBatteryRecord Report Response");
				alert("Received an empty Bad Battery Report");
			}
		}

		@Override
		public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg)
		{
			Log.info("CC3000", "Received list of software versions");

			if( msg.isResponse() && msg.hasVersions() )
			{
				JPanel panel = new JPanel(new BorderLayout());

				// The newest version, last in the list, is preselected; OK sends a request for
				// units whose software predates the chosen version.
				JComboBox<String> comboBox = new JComboBox<>(msg.getVersions().toArray(new String[0]));

				// Select the last version by default
				comboBox.setSelectedIndex(msg.getVersions().size() - 1);

				JCheckBox checkBox = new JCheckBox("Include Disconnected Units");
				checkBox.setSelected(false);

				panel.add(new JLabel("Find units whose software version is before:"), "Before");
				panel.add(comboBox, "Center");
				panel.add(checkBox, "Last");

				int retVal = JOptionPane.showConfirmDialog(null, panel, SoftwareVersionReportDialog.REPORT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

				if( retVal == JOptionPane.OK_OPTION )
				{
					String selectedTargetSoftwareVersion = (String) comboBox.getSelectedItem();

					// An empty choice sends nothing.
					if( selectedTargetSoftwareVersion == null || selectedTargetSoftwareVersion.isEmpty() )
						return;

					MsgSoftwareVersionReport req = new MsgSoftwareVersionReport();
					req.setTargetSoftwareVersion(selectedTargetSoftwareVersion);
					req.setIncludeDisconnectedUnits(checkBox.isSelected());

					try
					{
						carrierControlProtocol.send(req);
					}
					catch( IOException ex )
					{
						Log.warn("CC3000", ex);
						alert("Unable to request Software Version Report");
					}
				}
			}
		}

		@Override
		public void getSoftwareVersionReport(MsgSoftwareVersionReport msg)
		{
			if( msg.isResponse() && msg.hasReport() )
			{
				// A response with a report opens the report dialog; an empty response alerts.
				new SoftwareVersionReportDialog(frame, msg.getReport()).setVisible(true);
			}
			else if( msg.isResponse() )
			{
				Log.info("CC3000", "Received an empty Software Version Report Response");
				alert("Received an empty Software Version Report");
			}
		}
	}
	
	@Override
	public void connectionClosed(SecureProtocol protocol)
	{
		// A null protocol means the server connection closed: every unit is told, and after one
		// second a new thread runs connectToSolarNet again. Closings of other protocols are
		// ignored.
		if(protocol==null)
		{
			Log.info("CC3000","Connection closed!!!!!");
			
			for(PowerUnit unit : assets.values())
			{
				unit.connectionClosed();
			}
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Utilities.sleep(1000);
					try
					{
						connectToSolarNet();
					}
					catch(Exception | Error ex)
					{
						Log.error("CC3000",ex);
					}
				}
				
			}).start();
			return;
		}
		
	}
	
	public static void unitTransientDataChanged()
	{
		// Each page refreshes only when it exists.
		if(controlCenter.mapPage!=null)
			controlCenter.mapPage.unitTransientDataChanged();
		
		if(controlCenter.powerManagementPage!=null)
			controlCenter.powerManagementPage.unitTransientDataChanged();
	}
	
	public void setLibraryFontFamily(String fontFamily)
	{
		// Change/set the default font to use when generating messages sent to units.
		try
		{
			System.out.println("Setting the font family to "+fontFamily);
			// A non-query description with width -1 carries the font family to set.
			MsgLibraryDescription msg = new MsgLibraryDescription();
			msg.query = false;
			msg.width = -1;
			msg.fontFamily = fontFamily;
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (Exception ex)
		{
			Log.error("CC3000",ex);
		}
	}

	public static OperatingEnvironment getOperatingEnvironment()
	{
		return controlCenter;
	}
	
	public static MessageManagementPage getLibraryManager()
	{
		return controlCenter.libraryManager;
	}

    /**
     * Chooses the sizes used to draw the pixels of a board in the graphical
     * representation, depending on the board's size in pixels. Larger boards
     * get smaller values.
     *
     * @param boardWidth The width of the sign in pixels
     * @param boardHeight The height of the sign in pixels
     * @param sizes An array with at least 3 elements where the three sizes
     * are written
     * @param editing True to use the fixed limits for editing; otherwise the
     * height limits scale with the height of the main frame
     */
    public static void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
        // Needs mainFrame, so it works only after showGUI.
        Dimension d = controlCenter.mainFrame.getSize();
        // Scale factor for the height limits, taken from the main frame's height
        double heightFactor = (d.height - 400) / 600.0;
        // Editing uses fixed limits: 48x27 passes every tier and gets 5,2,2, while 96x48 fails the
        // 90-wide tier and gets 2,1,1.
        if (editing) {
            if (boardWidth <= 200 && boardHeight <= 130) {
                if (boardWidth <= 120 && boardHeight <= 90) {
                    if (boardWidth <= 90 && boardHeight <= 70) {
                        if (boardWidth <= 80 && boardHeight <= 40) {
                            if (boardWidth <= 64 && boardHeight <= 32) {
                                sizes[0] = 5;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            } else {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 3;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    } else {
                        sizes[0] = 2;
                        sizes[1] = 1;
                        sizes[2] = 1;
                    }
                } else {
                    sizes[0] = 2;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            } else {
                sizes[0] = 2;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        } else {
            // Viewing scales only the height limits: at factor 1.0 a 48x27 board gets 4,2,2, but
            // at 0.5 it fails the 40 * 0.5 = 20 limit and gets 2,1,1.
            if (boardWidth <= 200 && !(boardHeight > (130 * heightFactor))) {
                if (boardWidth <= 120 && !(boardHeight > (90 * heightFactor))) {
                    if (boardWidth <= 90 && !(boardHeight > (70 * heightFactor))) {
                        if (boardWidth <= 80 && !(boardHeight > (40 * heightFactor))) {
                            if (boardWidth <= 64 && !(boardHeight > (32 * heightFactor))) {
                                sizes[0] = 4;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            } else {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    } else {
                        sizes[0] = 2;
                        sizes[1] = 1;
                        sizes[2] = 0;
                    }
                } else {
                    sizes[0] = 1;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            } else {
                sizes[0] = 1;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        }
    }
    
    /**
     * Asks SolarNet to debug the unit.
     */
    public static void debugUnit(PowerUnit entry) {
        try {
            // Sends the unit's server id; failures are only logged.
            MsgDebugUnit msg = new MsgDebugUnit();
            msg.unitID = entry.solarnetID;
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        } catch ( Exception | Error ex ) {
            Log.error("CC3000", ex);
        }
    }
    
    /**
     * Sends a connectionless protocol request for the unit on the solarnet network.
     */
    public static void handleConnectionlessProtocol(PowerUnit entry) {
        try {
            // Always names "solarnet" as the network.
            MsgConnectionlessProtocol msg = new MsgConnectionlessProtocol();
            msg.unitID = entry.solarnetID;
            msg.networkID = "solarnet";
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        } catch( Exception | Error ex ) {
            Log.error("CC3000", ex);
        }
    }

    public static void showUnitPositionHistoryDialog() {
        controlCenter.unitPositionHistoryDialog.show();
    }
    public static String getCurrentServer() { return controlCenter.currentServer; }

    public static void addPowerComponent(Component c) {
        controlCenter.powerComponents.add(c);
    }

    public static void addPowerAlternativeComponent(Component c) {
        controlCenter.powerAlternativeComponents.add(c);
    }

    public static MsgUserAccount getSolarNetAccount() {
        return controlCenter.solarnetAccount;
    }

    @Override
    public LibrarianProtocol getLibrarian() {
        return this.localLibraries;
    }

    @Override
    public void doneWithLibrarian(LibrarianProtocol lp) {
    }
    
    /**
     * Queues a handler for the next unmatched MsgResponse; callers send their request after
     * queuing.
     */
    public void enqueueResponseHandler( AugmentedRunnable<MsgResponse> r ) {
        messageResponseQueue.add(r);
    }

    /** Sets the current tab that is being viewed to the provided index
        @param i The index of the tab to set to current */
    public static void setCurrentTab(int i) {
        // Indexes into mainTabs, not the outer SMARTZONE pane.
        controlCenter.mainTabs.setSelectedIndex( i );
    }
    
    public static void setMessageBoardQuickFilterText( String text ) {
        controlCenter.powerManagementPage.searchField.setText(text);
    }
    
    public static void setRSTQuickFilterText( String text ) {
        controlCenter.rstManagementPage.searchField.setText(text);
    }
    
    public static void setSLTQuickFilterText( String text ) {
        controlCenter.sltManagementPage.searchField.setText(text);
    }
    
    /**
     * Sends with no response handler, so it suits messages whose replies arrive through the named
     * handlers rather than MsgResponse.
     */
    public static void sendControlMessage( SolarNetControlMessage message ) throws IOException {
        controlCenter.solarnetControlProtocol.sendMessage(message);
    }

    /**
     * Sends a request whose MsgResponse goes to responseHandler. The handler is queued before the
     * message is sent (responses are matched to requests by order); if sending fails it is taken
     * out of the queue again, the failure is logged and the user is told.
     */
    public static void sendControlMessage( SolarNetControlMessage message, AugmentedRunnable<MsgResponse> responseHandler ) {
        synchronized (controlCenter.messageResponseQueue) {
            controlCenter.messageResponseQueue.add(responseHandler);
        }
        try {
            controlCenter.solarnetControlProtocol.sendMessage(message);
        } catch (IOException ex) {
            synchronized (controlCenter.messageResponseQueue) {
                // Removes the last occurrence, which is the one just added even if the same
                // handler was queued before.
                controlCenter.messageResponseQueue.removeLastOccurrence(responseHandler);
            }
            Log.error("CC3000", ex);
            alert(TR.get("Unable to send the request to the server: ") + ex.getMessage());
        }
    }
    
    public static InputStream getResourceAsStream( String resourceName ) {
        return controlCenter.getClass().getClassLoader().getResourceAsStream(resourceName);
    }
    
    /**
     * Falls back to 1920x1080 when no screen is available, such as in a headless JVM.
     */
    public static Rectangle getMaximumWindowBounds() {
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } catch ( Exception | Error ex ) {
            Log.error("CC3000", ex);
            return new Rectangle( 0, 0, 1920, 1080 );
        }
    }
    
    public EmbededLibrarianProtocol getSolarnetLibrarian() {
        return solarnetLibrarianProtocol;
    }
    
    public static CommandCenter getCommandCenter() {
        return controlCenter;
    }
    
    /**
     * Runs once, on the next data-sources message.
     */
    public static void addItsDataSourceHandler( Consumer<MsgItsDataSources> h ) {
        synchronized (itsDataSourceHandlers) {
            itsDataSourceHandlers.add(h);
        }
    }
    
    /**
     * Runs for every server stack built after registration.
     */
    public static void addSolarNetOrgLibraryAdapter(Consumer<LibrarianProtocol> handler) {
        synchronized(orgLibrarianAdapters) {
            orgLibrarianAdapters.add(handler);
        }
    }
    
    public static LibrarianProtocol getSolarnetLibrarianProtocol() {
        return getCommandCenter().solarnetLibrarianProtocol;
    }
    
    /**
     * Finds the first top-level tab with uncommitted changes, selects and activates it and refuses
     * to exit; otherwise disposes the frame and exits with 0. Tabs nested inside another tab pane
     * are not asked.
     */
    private void handleClosing() {
        boolean anyUncommitted = false;
        for(int i=0; i<topLevelTabs.getTabCount(); i++) {
            Component tabComponent = topLevelTabs.getComponentAt(i);
            if(tabComponent instanceof ControlCenterTab) {
                anyUncommitted |= ((ControlCenterTab)tabComponent).hasUncommittedChanges();
                if(anyUncommitted) {
                    topLevelTabs.setSelectedIndex(i);
                    ((ControlCenterTab)tabComponent).activeTab();
                    break;
                }
            }
        }
        if(anyUncommitted) {
            JOptionPane.showMessageDialog(frame, "Commit or discard changes before exiting");
        } else {
            frame.dispose();
            System.exit(0);
        }
    }

    /**
     * Throws any Throwable without declaring it: the unchecked cast to T is erased, so the checked
     * exception passes the compiler; the return type lets callers write throw rethrow$(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
