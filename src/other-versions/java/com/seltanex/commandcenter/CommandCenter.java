/*
 * The class is the desktop client's single controller: it starts the process, logs in to a pool of
 * remote servers, builds the Swing window and routes server replies into the unit pages. main
 * checks the JVM, reads command-line flags, installs a TLS default context and posts
 * createWindowFrame to the event thread. createWindowFrame builds the instance and its menus, then
 * a background thread runs initializeNetworkData, which waits for the update check started by the
 * constructor, logs in through connectToSolarNet and finally shows the frame. Replies reach two
 * inner handler classes that fill the shared assets map and the pages. The static controlCenter
 * field exposes the one instance to the many static helpers.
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
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.Utilities;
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
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.prefs.Preferences;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.MappedActionQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.util.Collections;
import javax.swing.KeyStroke;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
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
import com.seltanex.solarnet.SolarNetStatusMessageCenter;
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
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import javax.swing.AbstractAction;
import javax.swing.JLayeredPane;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.info.InformationDaemon;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.solarnet.ThreadpoolThreadFactory;
import com.seltanex.util.ComboBoxDataString;
import java.io.FileReader;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Objects;
import java.util.concurrent.Executors;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.util.BadBatteryReportData;
import java.awt.FlowLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Only one instance is made, by createWindowFrame, and it is stored in controlCenter. It orders
 * UnitData by id ignoring case, answers OperatingEnvironment queries mostly with fixed values,
 * listens for main-tab selection changes and reconnects when the whole server connection closes.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	/**
	 * Holds the full protocol stack for one server connection: the carrier, its control channel,
	 * the unit multiplexer and the secure connection with its control and librarian protocols.
	 * connectToSolarNet and addConnectionToSolarnetServer store one per host in
	 * solarnetConnectionVariables, and switchOrganization copies a stored set back into the live
	 * fields.
	 */
	private static final class ServerConnectionVariables
	{
		CarrierProtocol                     carrierProtocol;
		CarrierControlProtocol              carrierControlProtocol;
		StatelessUnitMultiplexerProtocol    statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol             solarnetControlProtocol;
		EmbededLibrarianProtocol            solarnetLibrarianProtocol;
	}

	/**
	 * Mutable login triple. The constructor fills it from preferences, a successful login writes
	 * the accepted values back, and a temporary login replaces the whole object while
	 * credentialQueue keeps the previous ones.
	 */
	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}
	/**
	 * Preference key for the development-release choice. The menu item and getUpgradeURLs read and
	 * write the same key text inline.
	 */
	private static final String  PREF_USE_CC_INHOUSE_RELEASES   = "Command Center Use Development Upgrades";
	/**
	 * Default server pool. A --server= flag replaces it with a comma-separated list.
	 * connectToSolarNet shuffles a copy, and switchOrganization matches entries against the
	 * preferred-server reply by prefix.
	 */
	public  static       String[] SOLARNET_SERVERS              = {
	        "server1.signhost.example",
            "server2.signhost.example"
    };
	/**
	 * Logged at startup. The same text is written inline where the login, client details,
	 * release-notes editor and About box send or show the client version.
	 */
	public  static final String  VERSION 			            = "1.1.7-inhouse3";
	/**
	 * Both icon files are looked up relative to the working directory. createWindowFrame picks one
	 * by SMARTZONE and skips the icon when the file is absent.
	 */
	private static final File    CC_APP_ICON_FILE                    = new File( "solartech.png" );
	private static final File    SZ_APP_ICON_FILE                    = new File( "smartzone.png" );
	/**
	 * APP_NAME and CMS_NAME are assigned in main before any window exists. They are used in window
	 * titles, dialogs and the unit menu label.
	 */
	public  static       String  APP_NAME;
	public  static       String  CMS_NAME;
	/**
	 * Log tag used by main and isOSX; the rest of the class passes the same text as a literal.
	 */
	private static final String  LOG_ID 			            = "CC3000";


	/**
	 * Selects the alternate mode. It switches the preference node, the update URL list, the outer
	 * tab set built in createGUIComponentsIfNecessary, and the mode string reported in client
	 * details.
	 */
	public static boolean SMARTZONE = false;

	/**
	 * Evaluated during class loading, so the OS name is logged before main runs. The --osx flag
	 * can force it true afterwards.
	 */
	public static boolean OSX = isOSX();

	/**
	 * Input rows read by createSequenceBuffer, one sequence stage per row.
	 */
	final   Vector<InputComponents> messageComponents;
	/**
	 * Fixed graphics directory assigned by the constructor.
	 */
	final   String                  controlCenterGraphicsDirectory;
	boolean specialEffects;

	/**
	 * Connection timeout in seconds. The constructor overwrites it with the "Connection Timeout"
	 * preference, whose default of 2 * 60 equals this initial value.
	 */
	public  static int connectionTimeout		= 120;

	/**
	 * Returned by the static getUnitsData, which dereferences controlCenter.
	 */
	private final CmsUnitsData unitsData;

	/**
	 * Unit data of units that currently have a management tab. manageCmsUnit looks entries up with
	 * indexOf, so UnitData.equals decides whether a second tab is opened, and removeUnit drops the
	 * entry when the tab closes.
	 */
	List<UnitData> openCmsUnits;

	//Our interface
	static JFrame frame;
	/**
	 * Null until showGUI runs. alert uses it as the dialog parent, so alerts raised earlier are
	 * parented to null.
	 */
	public  JFrame                             mainFrame;

	JTabbedPane                                mainTabs;
	JScrollPane                                mainScrollPane;
	/**
	 * Null until createGUIComponentsIfNecessary runs; that method uses the null test to build its
	 * components only once.
	 */
	JComponent mainPane = null;
	public SignPanelManagementPage managementPane;
	private JobsitesPage jobsitesPage = null;
	private ScenarioPage scenarioPage = null;
	public MapPage mapPage;
	public PowerUnitMessageBoardPage powerManagementPage;
	public PowerUnitRadarSpeedTrailerPage rstManagementPage;
	public PowerUnitSpeedLimitTrailerPage sltManagementPage;
	public PowerUnitSolarTrakPage solartrakManagementPage;
	public PowerUnitArrowBoardPage powerArrowBoardPage;
	public PowerUnitCameraPage powerCameraPage;
	public PowerUnitSolarCommSensorPage solarCommTrafficSensorPage;
	public AccountManagementPage accountsPage;
	public OrganizationManagementPage organizationsPage;
	MessageManagementPage libraryManager;
	/**
	 * Created on first use by the Upload a File item and then kept, so the chooser reopens in the
	 * last directory used.
	 */
	JFileChooser uploadFileChooser;
	private JMenu cmsUnitMenu;
	/**
	 * Unit-menu items that enableCmsUnitMenu enables or disables together. Items added only to the
	 * menu are not affected by that call.
	 */
	private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<>();
	public JMenuItem intensityCurveMenuItem;
	public JMenuItem menuItemNtcip;
	public JMenuItem menuItemRadar;
	public JMenuItem menuItemModuleTest;
	public JMenuItem menuItemNtcipOn;
	public JMenuItem menuItemNtcipOff;
	public JMenuItem menuItemNtcipDisabled;
	public JMenuItem menuItemRadarKph;
	public JMenuItem menuItemRadarMph;
	public JMenuItem menuItemModuleType;
	public JMenuItem menuItemPowerConservation;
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
	public JMenuItem tmpSmartzoneMenuItem;
	public JMenuItem menuItemFailsafeBehavior;
	public JMenuItem menuItemFailsafeOff;
	public JMenuItem menuItemFailsafeIndicateFailure;
    public JCheckBoxMenuItem menuItemUseBackgroundImages;
	/**
	 * Default text for the Fetch Debug Log prompt; it is overwritten with whatever the prompt
	 * returns.
	 */
	private String lastLogTagUserRequested = "";

	JButton manageUnitsButton;
	JButton exitButton;

	JPanel unitsPanel;
	private String                                 commPort;
	private String                                 commSpeed;

	/**
	 * Font source built from "allFonts.txt". libraryDescription copies a font from it to disk when
	 * the server asks for a font whose md5 matches, which avoids a network request.
	 */
	public final LocalDisplayFontManager localFontManager;

	/**
	 * Shared static lists of units. Being static, they are shared by all code that reads or
	 * changes them.
	 */
	public static ArrayList<PowerUnit> newlyViewedUnits = new ArrayList<>();
	public static ArrayList<PowerUnit> selectedUnits = new ArrayList<>();

	/**
	 * The one instance. Static helpers dereference it without null checks, so they may run only
	 * after createWindowFrame has assigned it.
	 */
	private static CommandCenter controlCenter;

	// Hidden configuration options.  These are undocumented features which are available
	// if someone passes them as command-line arguments when starting Command Center.
	private static boolean noAutomaticLogin = false;
	/**
	 * Set by --manual-password. When true, the constructor never loads the stored password, so
	 * connectToSolarNet prompts for it.
	 */
	private static boolean manualPassword   = false;
	/**
	 * Set by --login=. It lets the constructor apply the command-line credentials even when the
	 * Remember preference is off.
	 */
	private static boolean use_login_flag_values = false;

	private SolarNetLogDialog solarnetLogDialog;
	/**
	 * Directory that holds the running jar, or the classes directory itself. The static block
	 * computes it and upgradeCommandCenter downloads new jars into it.
	 */
	private static final String         applicationCodeLocation;
	/**
	 * Font manager for the account library. It is null unless local_fonts/fontList.txt exists at
	 * startup, and libraryDescription replaces it once all fonts are on disk.
	 */
	public static       LocalDisplayFontManager displayFontManager;
	/**
	 * Defaults used when local_board.cfg is missing. They equal 8 × 6 and 3 × 9, the V3/V4/V5
	 * factors of adjustLocalDimensions applied to the counts in the default size string.
	 */
	private int localBoardWidth 	= 48;
	private int localBoardHeight 	= 27;
	private String localModuleType 	= "V3/V4/V5";
	private String localSizeString 	= "3x8";

	/**
	 * Non-null only when the constructor finds a legacy on-disk library that has not been imported
	 * and the user has not declined the import. showGUI offers the import, and getLibrarian
	 * returns this value.
	 */
	final LibrarianProtocol localLibraries;

	/**
	 * Connection manager pointed at localhost with port 0. It is returned by getConnectionManager
	 * for the OperatingEnvironment interface.
	 */
	private final DirectConnectionManager connectionManager;

	/**
	 * Names of configuration files in the working directory. The constructor reads the board file
	 * using the same text as a literal.
	 */
	public static final String COMM_PORT_CFG_FILE 	= "comm_port.cfg";
	public static final String COMM_SPEED_CFG_FILE 	= "comm_speed.cfg";
	public static final String LOCAL_BOARD_CFG_FILE 	= "local_board.cfg";

	/**
	 * The static block sets this to this package's user node. main may replace it with the
	 * alternate node when SMARTZONE is set.
	 */
	public static Preferences preferences;

	/**
	 * Six seconds, the same value that waitUntilWeveCheckedForUpdate uses as a literal for its
	 * wait on the update check.
	 */
	private static final int UPGRADE_TIMEOUT = 6000;

	/**
	 * Returns the per-user preference node for this package. The same node is used on every run,
	 * so stored credentials and chooser directories persist between runs.
	 */
	protected static Preferences getPreferences() {
		return Preferences.userNodeForPackage( CommandCenter.class );
	}

	/**
	 * connectToSolarNet replaces this with a fresh lock before asking for units. unitList finishes
	 * it the first time a unit list arrives, which releases the startup wait.
	 */
	public WaitLock unitsLoadedLock = new WaitLock();

	/**
	 * Volatile because the login thread, the event thread and response handlers replace or read
	 * it. A temporary login swaps in a new object rather than editing this one.
	 */
	public volatile ServerCredential                 serverCredential;
	public volatile EmbededLibrarianProtocol         solarnetLibrarianProtocol;
	public          JMenu                            solarnetMenu;
	/**
	 * Default text for the Fetch Forensic Log prompt. The string "0" maps to no limit through
	 * fetchForensicLog(0).
	 */
	protected       String                           lastForensicLogLimitUserRequested = "0";

	/**
	 * Static and volatile so that static helpers and handler threads see the protocols of the
	 * current server. switchOrganization swaps both when it moves to another server.
	 */
	public volatile static CarrierProtocol solarnetCarrierProtocol;
	public volatile static CarrierControlProtocol carrierControlProtocol;
	/**
	 * Units keyed by their server id. unitList replaces the whole map, createUnit adds to it, and
	 * the static accessors return it directly.
	 */
	HashMap<String, PowerUnit> assets = new HashMap<>();

	/**
	 * Read once in main from a preference that defaults to true.
	 */
	public static boolean requireSelectionToAct;
	/**
	 * Stack of earlier credentials: push adds at the front and pollFirst takes from the front.
	 * Example: logged in as A, a temporary login as B stores [A], a login as C stores [B, A]; the
	 * first log-out returns to B, the second to A and hides the item.
	 */
	private final ArrayDeque<ServerCredential>                credentialQueue             = new ArrayDeque<>( );
    /**
     * Response handlers in send order. Each MsgResponse runs the oldest waiting handler, so a
     * handler must be added just before its request is sent, and only for requests that are
     * answered with a MsgResponse.
     */
    private final ArrayDeque<AugmentedRunnable<MsgResponse>>  messageResponseQueue        = new ArrayDeque<>( );
	private JMenuItem                                         logoutMenuItem;
	/**
	 * Selected tabs, most recent first. stateChanged pushes on every selection and removeTab pops
	 * to find the tab to return to.
	 */
	private final ArrayDeque<Component>                       tabHistory                  = new ArrayDeque<>( );
	private JMenuItem                                         solarnetLogsMenuItem;
	private JMenuItem                                         solarnetLibraryBoardMenuItem;
	/**
	 * The three overrides come from --login=organization:username:password and are applied only
	 * inside the constructor's auto-login branch.
	 */
	private static String                                     loginOrganizationOverride;
	private static String                                     loginUsernameOverride;
	private static String                                     loginPasswordOverride;
	private LibraryDisplayPanelConfigDialog                   libraryDisplayPanelConfigurationDialog;
	/**
	 * Last settings the server sent. It stays null until a reply arrives, which
	 * makeInitialRequests asks for only when the account can create accounts; the settings dialog
	 * is filled from it.
	 */
	public  MsgOrganizationSettings                          organizationSettings;
	private JMenuItem                                         solarnetStatusMessageMenuItem;
	private JMenuItem                                         solarnetClearStatusMessageMenuItem;

	/**
	 * adaptToNewAccount shows these only to accounts that can create organizations, or when
	 * App.hasThePower is set. powerAlternativeComponents gets the opposite visibility.
	 */
	private final ArrayList<Component> powerComponents = new ArrayList<>( );

	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>( );

	protected FindUnitDialog                                findUnitDialog;
	/**
	 * Starts as an empty array. setNotifications replaces it when a notification group has no unit
	 * ids or an empty id.
	 */
	public    MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[ 0 ];
	/**
	 * Protocol stacks keyed by the host string used to connect, so switchOrganization can reuse a
	 * live connection instead of logging in again.
	 */
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>( );
	private SmartZoneSensorsPage                            sensorsPage;
	/**
	 * Bounds how many passes the login loop may make. Each pass calls consumeAttempt, and the
	 * server-reordering step gives one back with addTries(1).
	 */
	private final RateLimitPool                               connectionPool              = new RateLimitPool( 16, 60_000L, 16, 0L );
	/**
	 * Current unit multiplexer. createNewUnit builds each unit's communicator on it.
	 */
	private StatelessUnitMultiplexerProtocol                statelessUnitMultiplexer;

	/**
	 * Set by the demo-management menu item. smartZoneDemo ignores replies while it is null.
	 */
	public static SmartZoneDemoManager demoCreator;


	/**
	 * Update URL tables filled once by the static block. Each outer index is a major version minus
	 * one, and a table stays empty when any URL in its group fails to parse.
	 */
	private static final URL[][] TRAFIX_UPDATE_URLS;
	private static final URL[][] AGILITY_UPDATE_URLS;
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;
	private static final URL[] SMARTZONE_UPDATE_URLS;

	/**
	 * Entry point. It does all setup that must precede the window: version check, optional stack
	 * dump hook, logging, flags, look and feel, trust store, language; then it hands over to the
	 * event thread.
	 */
	public static void main( String[] args )
	{
		Log.info(LOG_ID, "Command Center Starting.");

		try
		{
			// Old-style version strings start with "1.", so "1.7.0_80" splits into 1, 7 and 0_80;
			// 1 ≤ 1 and 7 < 8 raise the alert. "11.0.2" starts with 11 and passes. Any parse
			// failure is only logged and startup continues.
			String java_version = System.getProperties().getProperty("java.version");
			if(java_version.indexOf('-') == -1)
			{
				final String[] parts = java_version.split("\\.");
				System.out.println(java_version + " => " + Arrays.toString(parts));
				if( Integer.parseInt(parts[0]) <= 1
				 && Integer.parseInt(parts[1]) < 8 )
				{
					alert("Your Java version appears to be lower than Java 8, which is required to run Command Center.");
				}
			}
			else
			{
				// Strings with a dash are judged by the text before the first dash, so "9-ea"
				// gives 9 and passes.
				final String[] parts = java_version.split("-");
				if(Integer.parseInt(parts[0]) < 8)
				{
					alert("Your Java version appears to be lower than Java 8, which is required to run Command Center.");
				}
			}
		}
		catch (Exception|Error ex)
		{
			Log.warn(LOG_ID, "Unable to parse " + System.getProperties().getProperty("java.version"));
			ex.printStackTrace();
		}

		// When debug.txt exists in the working directory, a shutdown hook writes every thread's
		// stack to a fixed temporary file as the process exits, with blank lines between stacks.
		if(new File("debug.txt").exists())
		{
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				@Override
				public void run()
				{
					try(OutputStream out = new FileOutputStream("/tmp/command_center_stacks.txt"))
					{
						for(StackTraceElement[] s : Thread.getAllStackTraces().values())
						{
							out.write(Utilities.formatStackTrace(s).getBytes());
							out.write("\n\n\n\n".getBytes());
						}
					}
					catch(IOException ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
			});
		}

		// Chosen here because the static block has already set the package node; in SMARTZONE mode
		// this replaces it before the flag handling and the constructor read any values.
		preferences = SMARTZONE ? SmartZone.getPreferences() : getPreferences();

		try
		{
			Log.info(LOG_ID, "Command Center " + VERSION);
			Log.info(LOG_ID, "Starting. Arguments: " + Arrays.toString( args ));
			Log.info(LOG_ID, "JVM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
			Log.info(LOG_ID, "Screen Size: " + getMaximumWindowBounds());
		}
		catch (Exception|Error ex)
		{
			Log.error(LOG_ID, ex);
		}

		// The upgrade path writes command_line.txt, so logging its text records which command line
		// the launcher was given.
		final File command_line_file = new File("command_line.txt");
		if(command_line_file.exists())
		{
			try
			{
				Log.info(LOG_ID, "Contents of command_line.txt: %s", FileUtils.slurp(command_line_file));
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		else
		{
			Log.info(LOG_ID,"Started without a command_line.txt");
		}

		// Flags are handled in order and later ones win. Example: "--login=a:b:c
		// --temporary-login" leaves noAutomaticLogin true, because the second flag sets it again
		// after --login= cleared it.
		for ( String arg : args )
		{
			if ( "--i-have-the-power".equals(arg) )
			{
				App.hasThePower = true;
			}
			if ( "--no-auto-login".equals( arg ) )
			{
				noAutomaticLogin = true;
			}

			// Keeps the login for this run only: the auto-login branch is skipped and nothing is
			// written to preferences.
			if ( "--temporary-login".equals(arg) )
			{
				noAutomaticLogin = true;
				rememberLoginCredentials = false;
			}

			if ( "--manual-password".equals( arg ) )
			{
				manualPassword   = true;
			}
			if(arg.startsWith( "--login=" ))
			{
				// The value is split on colons into organization, username and password in that
				// order. Fewer than three parts makes the array index throw out of main.
				String[] info = arg.substring(8).split(":");
				use_login_flag_values = true;
				noAutomaticLogin = false;
				rememberLoginCredentials = false;
				loginOrganizationOverride = info[0];
				loginUsernameOverride = info[1];
				loginPasswordOverride = info[2];
			}
			// Replaces the whole server pool; the value after "--server=" is split on commas.
			if(arg.startsWith("--server="))
			{
				SOLARNET_SERVERS = arg.substring(9).split(",");
			}
			if("--osx".equals(arg))
			{
				OSX = true;
			}
		}

		// These properties must be set before the first Swing component is made, or they have no
		// effect on it.
		System.setProperty("awt.useSystemAAFontSettings","on");
		System.setProperty("swing.aatext", "true");
		System.setProperty("java.awt.Window.locationByPlatform", "true");

		try
		{
			// Uses the Nimbus look and feel when it is installed and otherwise keeps the default.
			// Failures are only logged.
			for ( UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels() )
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel( info.getClassName() );
					break;
				}
			}
			// On macOS the text components also receive Command-key clipboard bindings, added to
			// the shared input maps from UIManager.
			if(OSX)
			{
				Log.info(LOG_ID, "Running with MacOS settings");
				addMacOSKeyStrokes ((InputMap) UIManager.get("TextField.focusInputMap"));
				addMacOSKeyStrokes ((InputMap) UIManager.get("TextPane.focusInputMap"));
				addMacOSKeyStrokes ((InputMap) UIManager.get("TextArea.focusInputMap"));
			}
		}
		catch ( Exception|Error ex ) { Log.error(LOG_ID, ex); }

		// Must run before any network use. It replaces the default TLS context and ends the
		// process if the key store cannot be loaded.
		setupTrustStore();

		APP_NAME = "Command Center";
		CMS_NAME = "CMS";
		SequenceRendererThreadPool.setCapacity(-1);
		// slurpAnyway reads the file written by setInterfaceLanguage. Empty text means the default
		// language is kept.
		final String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));
		TR.loadTranslations();
		if(!"".equals(language))
		{
			TR.setLanguage(language);
		}

		requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);

		// All window work runs on the event thread. main returns here, and createWindowFrame
		// continues the startup there.
		SwingUtilities.invokeLater( () -> CommandCenter.createWindowFrame());
	}

	/**
	 * Matches "mac" or "darwin" in the lower-cased os.name, read with a root locale so case
	 * folding does not depend on the user's language.
	 */
	private static boolean isOSX()
	{
		final String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		Log.info(LOG_ID, "OS: " + os);
		return os.contains("mac") || os.contains("darwin");
	}

	

	

	


	
	


	
	
	
	


	

	

	/**
	 * Guards checkingForUpdateStartTime. The update thread and endLoginDelayForUpdate call
	 * notifyAll on it, and waitUntilWeveCheckedForUpdate waits on it.
	 */
	private static final Object checkingForUpdateLock = new Object();
	
	

	/**
	 * Live secure connection and control protocol for the current server. connectToSolarNet
	 * creates them and switchOrganization may swap them.
	 */
	public volatile StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
	public volatile SolarNetControlProtocol solarnetControlProtocol;
	/**
	 * Account returned at login or by a temporary login. Permission flags on it drive menu and tab
	 * visibility in adaptToNewAccount.
	 */
	public MsgUserAccount solarnetAccount;

	// The most recently used solarnet server.
	private String currentServer;

	/**
	 * Set from the login response and updated by switchOrganization. createUnit ignores units
	 * whose organization does not equal this value.
	 */
	public static String currentSolarNetOrganizationID;
	public static String currentSolarNetOrganizationName;

	/**
	 * Builds a trust manager that first asks the platform's default trust store and, only when
	 * that rejects a server chain, asks a key store bundled with the application. Client chains
	 * are checked against the default only. Any failure ends the process with status -1.
	 */
	private static void setupTrustStore()
	{
		Log.info("CC3000", "Setting up the trust store.");
		try
		{
			// Passing a null key store makes the factory use the platform's default trust store.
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
			if( myKeyStream == null)
			{
				myKeyStream = new FileInputStream("solarnet_public_keys.jks");
			}
		    KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    try
		    {
		        // A null password loads the store without checking its integrity. The finally
		        // block closes the stream whether or not loading succeeds.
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
		    // The anonymous class needs final copies of the two managers. Accepted issuers come
		    // from the default store only.
		    X509TrustManager customTrustManager = new X509TrustManager()
			{
				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return finalDefaultTrustManager.getAcceptedIssuers();
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					// A rejection from the default store is retried against the bundled store, so
					// either store can vouch for a server; only the second exception reaches the
					// caller.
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
					finalDefaultTrustManager.checkClientTrusted(chain, authType);
				}
			};

		    // Setting this as the platform default makes later code that asks for the default TLS
		    // context or socket factory use the combined trust manager.
		    SSLContext sslContext = SSLContext.getInstance( "TLS" );
		    sslContext.init( null, new TrustManager[]{customTrustManager}, null);
		    SSLContext.setDefault(sslContext);
		}
		catch( Exception | Error ex)
		{
			Log.error("CC3000", ex);
			System.exit(-1);
		}
	}

	/**
	 * Runs on the event thread inside createWindowFrame. It starts the update check, loads fonts
	 * and local board settings, opens a legacy library when one is present and prepares the login
	 * credentials; it does not touch the network for login.
	 */
	public CommandCenter() throws IOException
	{
		// The connection timeout comes from a preference and defaults to 2 * 60 seconds.
		connectionTimeout = preferences.getInt("Connection Timeout", 2 * 60);

		messageComponents = new Vector<InputComponents>();
		openCmsUnits = new Vector<UnitData>();
		controlCenterGraphicsDirectory = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";

		// Port 0 on localhost; the manager is kept only to answer getConnectionManager.
		connectionManager = new DirectConnectionManager("localhost", 0, null, false);

		// check for updates
		Log.info("CC3000", "Checking for updates to Command Center.");
		// The start time is set under the lock before the thread starts, so initializeNetworkData
		// sees a running check even if it reaches its wait first.
		synchronized (checkingForUpdateLock)
		{
			checkingForUpdateStartTime = System.currentTimeMillis();
		}
		new Thread()
		{
			public void run()
			{
				// A file named no_auto_upgrade in the working directory turns off the automatic
				// check for this run.
				if (!(new File("no_auto_upgrade")).exists())
				{
					// When an upgrade downloads successfully this call exits the process.
					// Otherwise the start time is cleared and the waiting login thread is woken.
					checkForApplicationUpdates(false);
					synchronized (checkingForUpdateLock)
					{
						checkingForUpdateStartTime = -1;
						checkingForUpdateLock.notifyAll();
					}
				}
				else
				{
					// Clearing the start time is enough for the waiter, because its loop stops
					// once the value is -1.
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
		
		// The disk font manager is used only when this list file exists; otherwise
		// displayFontManager stays null until libraryDescription builds it.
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
			// The file holds four lines: module type, size text, width and height. Example:
			// "V3HD/V4HD", "2x4", "4", "2" gives 4 × 8 = 32 by 2 × 10 = 20 pixels. A missing file
			// or fewer lines keeps the defaults.
			String[] lines = readLines("local_board.cfg");
			if (lines.length >= 4)
			{
				try
				{
					localModuleType = lines[0].trim();
					localSizeString = lines[1].trim();
					// If a number fails to parse, the module type and size text already read stay
					// changed while the width and height keep their defaults.
					localBoardWidth = Integer.parseInt(lines[2].trim());
					localBoardHeight = Integer.parseInt(lines[3].trim());

					// Called exactly once on the values just read; each call multiplies again.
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
			// The "Don't ask again" choice in showGUI sets this preference, and it keeps the
			// legacy library closed from then on.
			if (!preferences.getBoolean("Don't import cc3000 local library", false))
			{
				// Serves the old on-disk library from the working directory and starts at once, so
				// showGUI can list it if the user agrees to import.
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

		// Created once; getUnitsData returns it.
		unitsData = new CmsUnitsData();

		// Organization and username always come from preferences. The password is filled only in
		// the auto-login branch below, and otherwise stays null, which connectToSolarNet treats as
		// missing and prompts for.
		serverCredential = new ServerCredential();
		serverCredential.organization = preferences.get("SolarNet Organization", "");
		serverCredential.username = preferences.get("SolarNet Username", "");
		
		boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
		Log.info("CC3000", "Remember SolarNet Login=%b", auto_connect);
		// The stored password is used when remembering is on or --login= was given, unless
		// --manual-password or a no-auto-login flag is in force.
		if ((auto_connect || use_login_flag_values) && !manualPassword && !noAutomaticLogin)
		{
			serverCredential.password = preferences.get("SolarNet Password", "");
			if( !"".equals( serverCredential.password))
			{
				Log.info("CC3000", "Going with stored password.");
			}
			// Prints only whether a password is present, never its text.
			System.out.println("password: " + ("".equals(serverCredential.password) ? "(none)" : "(set)"));
			
			// The command-line values are applied after the stored ones, so they take precedence,
			// but only inside this branch.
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

	/**
	 * Runs off the event thread and blocks until logged in or out of attempts. It builds one
	 * protocol stack, tries each shuffled host per pass, prompts for missing credentials, moves
	 * the organization's preferred server to the front once, and on success stores the stack,
	 * loads units and waits briefly for positions. It exits the process when it gives up.
	 */
	private void connectToSolarNet() throws IOException
	{
		//////////////////////////////////////////////////////////////////////////////////
		// create connection manager and log into the servers
		//////////////////////////////////////////////////////////////////////////////////

		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		// The status dialog is shown on the event thread while this thread goes on connecting.
		SwingUtilities.invokeLater(dialog::showStatus);

		boolean havent_connected_yet = true;
		String organization = CommandCenter.this.serverCredential.organization;
		String username = CommandCenter.this.serverCredential.username;
		String password = CommandCenter.this.serverCredential.password;

		// randomize the list of servers to load balance the login server
		Random random = new Random();
		// Random shuffle: each server is placed in a randomly chosen empty slot, drawing again
		// until an empty one is found. With two servers, either order comes out with equal chance.
		// The loop ends because there are exactly as many slots as servers.
		String[] hosts = new String[SOLARNET_SERVERS.length];
		for(String server: SOLARNET_SERVERS)
		{
			int i;
			while( hosts[i=random.nextInt( hosts.length )] != null);
			hosts[i] = server;
		}

		// The stack is built once and reused by every attempt in this call. The control protocol
		// rides on the carrier, and the multiplexed secure connection carries the control and
		// librarian protocols.
		solarnetCarrierProtocol = new CarrierProtocol(this);
		carrierControlProtocol = new CarrierControlProtocol(solarnetCarrierProtocol, false);
		carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

		statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();
		mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");
		// The secure connection must know its control and librarian protocols before it is
		// registered with the multiplexer after login.
		solarnetControlProtocol = new SolarNetControlProtocol(mainSolarnetConnection, 4);
		solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
		mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);
		solarnetLibrarianProtocol = new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
		mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

		boolean havent_rearranged_the_servers = true;
		
		// Counts host attempts across all passes; the dialog shows it.
		int try_count = 0;
		// Set only from the login dialog, so a remembered password is never stored again unless
		// the user ticks the box.
		boolean rememberLogin = false;

		// Loop until we are connected or the connection attempts run out.
		connectionLoop:
		while (havent_connected_yet && connectionPool.consumeAttempt())
		{
			// A set, so each exception class appears once in the failure message however many
			// hosts raised it.
			HashSet<String> connection_errors = new HashSet<String>();

			for (String host: hosts)
			{
				try
				{
					try_count++;

					System.out.println("=================================================================\n"
							+ "Connection attempt:");

					// Any missing field brings up the login dialog. Cancelling exits the process,
					// so a loop through this point always leaves with complete credentials.
					if ("".equals(organization) || "".equals(username) || password == null || "".equals(password) )
					{
						// Prompt the user
						final WaitLock lock = new WaitLock();
						// The dialog must be built on the event thread, while this thread waits on
						// the lock until the dialog closes and then reads its fields.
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

						// Organization and username are saved when remembering is allowed for this
						// run and either auto-login is enabled or the user ticked remember.
						if(rememberLoginCredentials && (!noAutomaticLogin || rememberLogin))
						{
							preferences.put("SolarNet Organization", organization);
							preferences.put("SolarNet Username", username);
						}
					}

					// Determine the preferred server the first time through the loop.
					if (havent_rearranged_the_servers)
					{
						// Runs once per call. Example: hosts [server2, server1] and reply
						// "server1" swap to [server1, server2] and restart the pass with the
						// attempt refunded. When no server answers, the reply is hosts[0] itself,
						// so nothing moves.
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
							// Restarting the outer loop also resets connection_errors and begins
							// again with the new first host.
							continue connectionLoop;
						}
					}

					System.out.println("username: " + username);
					Log.info("CC3000", "attempting connection to " + host);
					// try_count is cumulative, so the dialog shows the total number of tries.
					dialog.setLabel(String.format("Contacting Servers (attempt %d)", try_count));
					dialog.setProgress(0);

					// A new manager per host and attempt; a connection failure throws IOException
					// and moves on to the next host.
					DirectConnectionManager cm = new DirectConnectionManager(host, 5, null, false);
					cm.connect(null);
					ConnectionManagerConnection c = cm.getConnection(2006);

					dialog.setProgress(1);
					// Authentication runs over the raw streams before the carrier protocol takes
					// over the connection.
					MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(organization, username,
							password, "1.1.7-inhouse3", SMARTZONE, c.getInputStream(), c.getOutputStream());

					// A rejected login clears the password and blocks auto-login, so the restarted
					// pass prompts again. Each rejection costs one attempt from connectionPool.
					if (!loginResponse.success)
					{
						// Login rejected; clear the password so the user is prompted again.
						noAutomaticLogin = true;
						password = "";
						rememberLogin = false;
						alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);
						continue connectionLoop;
					}

					this.solarnetAccount = loginResponse.account;

					// The "SolarTech" organization gets the extended privileges.
					if ("SolarTech".equals(organization))
					{
						App.hasThePower = true;
					}

					// Order matters: the carrier binds the connection and starts, then gets its
					// control channel, then the control protocol starts so it can register
					// channels.
					solarnetCarrierProtocol.connect(c, true);
					solarnetCarrierProtocol.start();
					solarnetCarrierProtocol.setControlChannel(carrierControlProtocol);
					carrierControlProtocol.start();

					// A failed registration is only logged and the login continues.
					if (carrierControlProtocol.registerChannel(statelessUnitMultiplexer))
					{
						Log.info("CC3000", "Registered the Stateless Unit Multiplexer protocol.");
					}
					else
					{
						Log.error("CC3000", "Unable to register ");
					}

					Log.info("CC3000", "Registering the stateless unit mulitplexed secure protocol");

					// The multiplexer must know the protocol version from the login response
					// before the secure connection registers and connects.
					statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
					statelessUnitMultiplexer.registerUnit(mainSolarnetConnection);
					mainSolarnetConnection.connect();

					// Kept per host so switchOrganization can return to this server without
					// logging in again.
					ServerConnectionVariables scv = new ServerConnectionVariables();
					scv.carrierProtocol = solarnetCarrierProtocol;
					scv.carrierControlProtocol = carrierControlProtocol;
					scv.statelessUnitMultiplexer = statelessUnitMultiplexer;
					scv.mainSolarnetConnection = mainSolarnetConnection;
					scv.solarnetControlProtocol = solarnetControlProtocol;
					scv.solarnetLibrarianProtocol = solarnetLibrarianProtocol;

					solarnetConnectionVariables.put(host, scv);

					// Credentials are written to the shared field only after the server accepted
					// them.
					this.serverCredential.organization = organization;
					this.serverCredential.username = username;
					this.serverCredential.password = password;

					currentSolarNetOrganizationID = loginResponse.organizationID;
					currentSolarNetOrganizationName = organization;

					// From here log output is also sent over the control protocol.
					Log.setRemoteLog(carrierControlProtocol);

					// The password reaches preferences only when remembering is allowed for this
					// run and the user asked for it in the login dialog.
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
					
					// The GUI components are posted to the event thread before showGUI is posted
					// later, so showGUI finds mainPane built. makeInitialRequests only sends a
					// message and can run here.
					SwingUtilities.invokeLater(this::createGUIComponentsIfNecessary);
					makeInitialRequests();
					break;
				}
				catch (IOException ex)
				{
					// Connection failures are recorded by class name and the next host is tried.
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

			// Every host failed in this pass. The user sees the distinct error classes and, after
			// a one-second pause, another pass starts if connectionPool allows.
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
				continue;
			}
			// Reached only after a successful host, ending the outer loop.
			break;
		}

		// Reached when connectionPool refuses another attempt. The process exits with status 0.
		if (havent_connected_yet)
		{
			Log.error("CC3000", "Unable to connect. Giving up");
			alert("Unable to connect to SolarNet server pool. Please try again later, and if the problem persists, contact Example Corp customer support.");
			System.exit(0);
		}

		dialog.setProgress(2);

		// A fresh lock, so a unit list from an earlier connection cannot count as loaded.
		this.unitsLoadedLock = new WaitLock();

		Log.info("CC3000", "Fetching unit info.");
		// adaptToNewAccount runs on the event thread and requests the unit list. unitList then
		// finishes the lock.
		SwingUtilities.invokeLater(this::adaptToNewAccount);
		// Waits at most 15 seconds, then continues whether or not units arrived.
		unitsLoadedLock.waitUntilFinished(15000);
		
		Log.info("CC3000", "All units are loaded.");

		// Handle AT&T notification
		ATTHelperFuncs.displayNotificationIfNeeded(carrierControlProtocol, assets, (protocol, url) ->
		{
			try
			{
				// Fetches the text at the given location through the control protocol and shows it
				// when it is not empty.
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
		// More than half of the active units must report a position. Example: 7 active gives 7 / 2
		// = 3, so 4 positions end the wait early. With no active units the count never exceeds 0
		// and the loop runs its full second.
		target_count /= 2;

		Log.info("CC3000", "Waiting for unit positions.");
		// Busy-waits on the clock for at most one second, recounting positions on every pass.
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






    






    /** Asks a SolarNet organizational server where a given organization is
     *  located.
     *  @return The first line of the reply from the first server that answered, or the first server if none answered.
     */
    private String queryOrganizationServer(String organization, String[] organizationServers)
    {
        // Sends the organization name plus a newline to port 2013 of each server in turn, with a
        // 10-second connect timeout, and returns the first trimmed reply line. Callers match the
        // reply against host names with startsWith.
        for(String organizationServer : organizationServers)
        {
            try (Socket s = new Socket())
            {

                InetSocketAddress server = new InetSocketAddress(organizationServer, 2013);
                Log.info("CC3000", "Querying %s", organizationServer);
                s.connect(server, 10000);
                OutputStream out = s.getOutputStream();
                out.write((organization + "\n").getBytes()); // TODO: make sure this uses UTF-8 everywhere.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String response = in.readLine().trim();
                return response;
            }
            catch(IllegalArgumentException | SecurityException | IOException ex){
                Log.error("CC3000", ex);
            }
        }

        // Returned when no server answered, which callers treat as "keep the first server".
        return organizationServers[0];
    }

    /* queries the server for the organization settings */
    private void makeInitialRequests() {
        try
        {
          // Only accounts that can create accounts ask for organization settings. The reply is
          // stored by the organizationSettings handler.
          if ( solarnetAccount != null )
            if(solarnetAccount.canCreateAccounts) {
              MsgOrganizationSettings msg = new MsgOrganizationSettings();
              msg.query = true;
              solarnetControlProtocol.sendMessage(msg);
            }
        }
        catch(Exception ex)
        {
            Log.error("CC3000", ex);
        }
    }

    private void setSolarNetMenuBasedOnAccount()
    {
        try
        {
            // Called at the end of createMenuBar, which startup runs before login, so
            // solarnetAccount is still null there and nothing changes; adaptToNewAccount sets the
            // item's visibility later.
            if ( solarnetAccount != null )
              organizationSettingsMenuItem.setEnabled(solarnetAccount.canCreateAccounts);
        }
        catch(Exception | Error ex)
        {
            Log.error("CC3000", ex);
        }
    }

    // The SolarNet Control protocol handler.
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        // Hands received logs to the log dialog.
        public void logs(MsgLogs msg)
        {
            // The log dialog is created by the Logs menu item, which is also what requests these
            // logs.
            solarnetLogDialog.setLogs(msg);
        }

        /**
         * Groups are applied in order, so a later group overwrites an earlier one for the same
         * target. A group with no unit ids, or any empty or null id inside it, sets
         * globalNotifications; other ids set the matching unit's list, and unknown ids are logged.
         */
        public void setNotifications(MsgSetNotifications msg)
        {
            for(MsgSetNotifications.NotificationGroup group : msg.notifications)
            {
                if(group.unitIDs == null || group.unitIDs.length == 0)
                {
                    Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                    globalNotifications = group.addNotifications;
                }
                else
                {
                    for(String unit_id : group.unitIDs)
                    {
                        if(unit_id == null || "".equals(unit_id))
                        {
                            Log.info("CC3000", "Got global notifications: %s", Arrays.toString(group.addNotifications));
                            globalNotifications = group.addNotifications;
                        }
                        else
                        {
                            PowerUnit unit = assets.get(unit_id);

                            if(unit != null)
                            {
                                unit.notifications = group.addNotifications;
                            }
                            else
                            {
                                Log.warn("CC3000", "Received notification for non-existent Unit Entry %s", unit_id);
                            }
                        }
                    }
                }
            }
        }

        /**
         * No local action; updateOrganizations asks for a fresh organization list after sending.
         */
        public void createOrganization(MsgCreateOrganization msg)
        {
        }

        /**
         * Checks the flags in the order delete, reset, create, status and handles only the first
         * set. Delete and create also refresh the organization list, since they change it.
         */
        @Override
        public void smartZoneDemo(MsgSmartZoneDemo msg)
        {
            if(demoCreator != null)
            {
                if(msg.delete)
                {
                    demoCreator.demoDeleted(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                }
                else if(msg.reset)
                {
                    demoCreator.demoReset(msg.orgID, msg.result);
                }
                else if(msg.create)
                {
                    demoCreator.demoCreated(msg.orgName, msg.orgID, msg.result);
                    requestSolarnetOrganizations();
                }
                else if(msg.status)
                {
                    demoCreator.demoStatus(msg.orgName, msg.orgID, msg.result);
                }
            }
        }

        /**
         * Runs the oldest waiting handler. The queue lock is held only while polling, and the
         * handler runs outside it. With no handler waiting, the response is only logged.
         */
        public void handlePacket(MsgResponse msg) {
            Log.info("CC3000", "Got response from server: " + msg.success + ", \"" + msg.reason + "\"");
            AugmentedRunnable<MsgResponse> r;

            synchronized(messageResponseQueue) {
                r = messageResponseQueue.pollFirst();
            }

            if(r != null) r.run(msg);

        }

        public void createAccount(MsgCreateAccount msg)
        {
        }

        /**
         * Adds or updates one unit pushed by the server. New units go into assets and onto the
         * pages of their type, active ones onto the map. Changed units refresh those pages. Every
         * unit accepted here, new or old, is handed to the connector pool and then asked to
         * acquire its host runtime.
         */
        public void createUnit(MsgCreateUnit msg) {
            Log.info("CC3000", "createUnit(" + msg + ")");

            // Units of other organizations are dropped, which matters after switchOrganization
            // changes the current id.
            if(!msg.organization.equals(currentSolarNetOrganizationID))
            {
                Log.info("CC3000", "Got a createUnit message for a unit which is not in our organization!");
                return;
            }

            try
            {
                // changed stays false for new units, since they are added rather than refreshed.
                PowerUnit unit = assets.get(msg.id);
                boolean changed = false;

                if(unit == null)
                {
                    unit = createNewUnit(msg);
                }
                else
                {
                    changed = unit.update(msg);
                }

                // createNewUnit returns null for unrecognised asset types.
                if(unit == null) {
                    Log.warn("CC3000", "Unable to create unit for message %s", msg);
                    return;
                }

                // Only units that are not yet in the map get page entries, so the first message
                // adds a unit and later ones refresh it.
                if(!assets.containsKey(msg.id)) {
                    assets.put(msg.id, unit);

                    // Inactive units are kept in assets but are not drawn on the map.
                    if(unit.unitData.active) {
                        mapPage.addAsset(unit);
                    }
                    
                    // These type tests are independent ifs, so a unit is added to every page whose
                    // type it matches.
                    if (unit instanceof PowerUnitMessageBoard) {

                        powerManagementPage.addNewUnitToInterface((PowerUnitMessageBoard)unit);
                    }

                    if (unit instanceof PowerUnitRadarSpeedTrailer) {
                        
                        rstManagementPage.addUnitToInterface((PowerUnitRadarSpeedTrailer)unit);
                    }

                    if (unit instanceof PowerUnitSpeedLimitTrailer) {
                        
                        sltManagementPage.addUnitToInterface((PowerUnitSpeedLimitTrailer)unit);
                    }

                    if(unit instanceof PowerUnitArrowBoard) {
                        
                        powerArrowBoardPage.addUnitToInterface((PowerUnitArrowBoard) unit);
                    }

                    if (unit instanceof PowerUnitCamera) {
                        
                        powerCameraPage.addUnitToInterface((PowerUnitCamera)unit);
                    }

                    if(unit instanceof PowerUnitSolarCommSensor) {
                        
                        solarCommTrafficSensorPage.addUnitToInterface((PowerUnitSolarCommSensor) unit);
                    }
                }
                else if(changed)
                {
                    // Existing units need only a page refresh, because the pages already hold the
                    // same PowerUnit object that update changed.
                    if(unit instanceof PowerUnitMessageBoard)
                        powerManagementPage.unitDataChanged();
                    if(unit instanceof PowerUnitRadarSpeedTrailer)
                        rstManagementPage.unitDataChanged();
                    if(unit instanceof PowerUnitSpeedLimitTrailer)
                        sltManagementPage.unitDataChanged();
                    if(unit instanceof PowerUnitArrowBoard)
                        powerArrowBoardPage.unitDataChanged();
                    if (unit instanceof PowerUnitCamera) 
                        powerCameraPage.unitDataChanged();
                    if(unit instanceof PowerUnitSolarCommSensor)
                        solarCommTrafficSensorPage.unitDataChanged();
                        
                    if(unit.unitData.active) {
                        mapPage.addAsset(unit);
                    }
                }

                // The connector is submitted for every accepted unit here, active or not, unlike
                // unitList which submits only active ones.
                connectorThreadPool.execute(unit.connector);
                unit.acquireHostRuntime();
            }
            catch(Exception ex)
            {
                Log.error("CC3000", ex);
            }
        }

        /**
         * Reuses the map entry when the id is known, updating it in place; otherwise builds a new
         * unit. It does not add to assets; unitList does that with its new map.
         */
        private PowerUnit possiblyNewUnit(MsgCreateUnit msg) throws IOException {
            PowerUnit unit = assets.get(msg.id);

            if(unit == null) {
                unit = createNewUnit(msg);
            } else {
                unit.update(msg);
            }

            return unit;
        }

        /**
         * Picks the PowerUnit class from the asset type and copies the current login credentials
         * into the unit data. Types 0, 2, 3, 4 and 6 are handled; any other type is logged and
         * gives null.
         */
        private PowerUnit createNewUnit(MsgCreateUnit msg) throws IOException {
            UnitData ud = msg.toUnitData();

            // A null id becomes empty text so later lookups and comparisons on the id do not meet
            // null.
            if(ud.id == null)
            {
                ud.id = "";
            }

            // Each unit carries the login it was created under, so a later temporary login does
            // not change units that already exist.
            ud.solarnetOrganization = serverCredential.organization;
            ud.solarnetPassword = serverCredential.password;
            ud.solarnetUsername = serverCredential.username;


            // The communicator is bound to the current multiplexer, so units created after a
            // server switch use the new connection.
            MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(statelessUnitMultiplexer, ud);

            PowerUnit unit = null;

            // asset types: 0 message board, 2 arrow board, 3 SolarTrak, 4 camera, 6 SolarComm sensor
            if(msg.assetType == 0) {
                
                // For type 0 an explicit board type wins: "speedtrailer" and "radartrailer" pick
                // trailer classes and anything else a message board.
                if(!"".equals(msg.messageBoardType)) {
                    if("speedtrailer".equals(msg.messageBoardType)) {
                        unit = new PowerUnitSpeedLimitTrailer(mapPage, sltManagementPage, ud, comm);
                    }
                    else if("radartrailer".equals(msg.messageBoardType)) {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, rstManagementPage, ud, comm);
                    }
                    else {
                        unit = new PowerUnitMessageBoard(mapPage, powerManagementPage, ud, comm);
                    }
                } else {
                    // Without a board type, a non-ntcip board smaller than 25 in both directions
                    // is treated as a radar trailer. Example: 16 × 12 gives a radar trailer; 48 ×
                    // 27, or any ntcip unit, gives a message board.
                    if(!"ntcip".equals(msg.connectionType) && msg.boardWidth > 0 && msg.boardWidth < 25 && msg.boardHeight > 0 && msg.boardHeight < 25) {
                        unit = new PowerUnitRadarSpeedTrailer(mapPage, rstManagementPage, ud, comm);
                        Log.info("CC3000", "unit %s has dimensions %dx%d", msg.name, msg.boardWidth, msg.boardHeight);
                    } else {
                        unit = new PowerUnitMessageBoard(mapPage, powerManagementPage, ud, comm);
                    }
                }
            }
            else if(msg.assetType == 2) {
                unit = new PowerUnitArrowBoard(mapPage, powerArrowBoardPage, ud, comm);
            }
            else if(msg.assetType == 4) {
                unit = new PowerUnitCamera(mapPage, powerCameraPage, ud, comm);
            }
            else if(msg.assetType == 3) {
                unit = new PowerUnitSolarTrak(mapPage, solartrakManagementPage, ud, comm);
            }
            else if(msg.assetType == 6) {
                unit = new PowerUnitSolarCommSensor(mapPage, solarCommTrafficSensorPage, ud, comm);
            }
            else {
                Log.warn("CC3000", "createNewUnit: Unrecognized asset type! (%d)", msg.assetType);
            }

            // Applies the status sent with the message so the unit starts in the server's known
            // state.
            if(unit != null && msg.connectionStatus != null)
            {
                unit.manager.connectionStatus(msg.connectionStatus);
            }

            return unit;
        }

        /**
         * Replaces the whole unit set. Known units are reused and updated, each unit is sorted
         * into one typed list, the new map replaces assets, each page gets its list, and the
         * startup lock is released. Stage times go to the log.
         */
        public void unitList(MsgUnitList msg) {
            Log.info("CC3000", "Got unit list (%d units).", msg.units.length);

            // Only these four pages are cleared first; every page is then given its complete new
            // list.
            mapPage.clearAssets();
            powerManagementPage.clearAssets();
            powerArrowBoardPage.clearAssets();
            solarCommTrafficSensorPage.clearAssets();

            // Thirteen timestamps, one before and after each stage, passed to
            // formatBenchmarkTimings for the log.
            long[] benchmarks = new long[13];

            benchmarks[0] = System.nanoTime();

            HashMap<String, PowerUnit> new_units = new HashMap<>();
            ArrayList<PowerUnit> unit_list = new ArrayList<>();
            ArrayList<PowerUnitMessageBoard> message_boards = new ArrayList<>();
            ArrayList<PowerUnitRadarSpeedTrailer> rsts = new ArrayList<>();
            ArrayList<PowerUnitSpeedLimitTrailer> slts = new ArrayList<>();
            ArrayList<PowerUnitArrowBoard> arrow_boards = new ArrayList<>();
            ArrayList<PowerUnitCamera> cameras = new ArrayList<>();
            ArrayList<PowerUnitSolarTrak> solartraks = new ArrayList<>();
            ArrayList<PowerUnitSolarCommSensor> sc_traffic_sensors = new ArrayList<>();

            benchmarks[1] = System.nanoTime();

            // A failure on one unit is logged and skipped, so one bad entry does not stop the rest
            // of the list.
            for(MsgCreateUnit u : msg.units)
            {
                try
                {
                    PowerUnit unit = possiblyNewUnit(u);

                    if(unit == null) {
                        Log.error("CC3000", "Unable to create PowerUnit for unit " + u);
                    } else {
                        new_units.put(u.id, unit);
                        unit_list.add(unit);

                        // An else-if chain, so each unit lands in the first matching list only.
                        if(unit instanceof PowerUnitMessageBoard) {
                            message_boards.add((PowerUnitMessageBoard) unit);
                        } else if(unit instanceof PowerUnitSpeedLimitTrailer) {
                            slts.add((PowerUnitSpeedLimitTrailer) unit);
                        } else if(unit instanceof PowerUnitRadarSpeedTrailer) {
                            rsts.add((PowerUnitRadarSpeedTrailer) unit);
                        } else if(unit instanceof PowerUnitArrowBoard) {
                            arrow_boards.add((PowerUnitArrowBoard) unit);
                        } else if (unit instanceof PowerUnitCamera) {
                            cameras.add((PowerUnitCamera) unit);
                        } else if(unit instanceof PowerUnitSolarTrak) {
                            solartraks.add((PowerUnitSolarTrak) unit);
                        } else if(unit instanceof PowerUnitSolarCommSensor) {
                            Log.info("CC3000", "Found a traffic sensor!");
                            sc_traffic_sensors.add((PowerUnitSolarCommSensor) unit);
                        }
                        // Only active units are connected here.
                        if(u.active) {
                            connectorThreadPool.execute(unit.connector);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.error("CC3000", ex);
                }
            }

            benchmarks[2] = System.nanoTime();

            // The map is swapped only after the loop, because possiblyNewUnit looks up the old map
            // to reuse existing objects.
            assets = new_units;

            // Host runtimes are acquired after the swap so each unit runs with the new map in
            // place.
            for(PowerUnit u : unit_list)
            {
                u.acquireHostRuntime();
            }

            benchmarks[3] = System.nanoTime();

            mapPage.setUnits(unit_list);

            benchmarks[4] = System.nanoTime();

            powerManagementPage.setUnits(message_boards);

            benchmarks[5] = System.nanoTime();

            rstManagementPage.setUnits(rsts);

            benchmarks[6] = System.nanoTime();

            sltManagementPage.setUnits(slts);

            benchmarks[7] = System.nanoTime();

            powerArrowBoardPage.setUnits(arrow_boards);

            benchmarks[8] = System.nanoTime();

            powerCameraPage.setUnits(cameras);

            benchmarks[9] = System.nanoTime();

            solartrakManagementPage.setUnits(solartraks);

            benchmarks[10] = System.nanoTime();

            solarCommTrafficSensorPage.setUnits(sc_traffic_sensors);

            benchmarks[11] = System.nanoTime();

            // The startup lock is finished at most once; later unit lists skip this.
            if(!unitsLoadedLock.isFinished())
            {
                unitsLoadedLock.finish();
            }

            benchmarks[12] = System.nanoTime();

            Log.info("CC3000", "unitList:\n%s", Utilities.formatBenchmarkTimings(benchmarks));
        }

        /**
         * Ignored until the accounts page exists, which adaptToNewAccount creates only for
         * accounts that can create accounts.
         */
        public void userList(MsgUserList msg) {
            Log.info("CC3000", "Received the user list: %s", msg);
            if(accountsPage != null) {
                accountsPage.userList(msg);
            }
        }

        /**
         * Delete and current-unit or organization replies need no local action here.
         */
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
	    if (organizationsPage != null) {
		organizationsPage.organizationsList(msg);
	    }
	}

	/**
	 * Two kinds of reply share this message. A font-family answer goes to the panel dialog. A
	 * board description sets the board size and makes sure every listed font is on disk before
	 * rebuilding the font manager and configuring the library page.
	 */
	@Override
	public void libraryDescription(MsgLibraryDescription msg) {
	    if (msg.availableFontFamilies) {
		if (libraryDisplayPanelConfigurationDialog != null) {
		    libraryDisplayPanelConfigurationDialog.setFontFamilies(msg.fontFamilies, msg.fontFamily);
		}
	    } else {
		// All fonts are stored under local_fonts, and fontList.txt marks the set as complete.
		File fontDir = new File("local_fonts");
		File fontListFile = new File(fontDir+File.separator+"fontList.txt");
		
		// The size is written to the singleton's fields before the font check, so it applies even
		// when the reply lists no fonts.
		controlCenter.localBoardWidth = msg.width;
		controlCenter.localBoardHeight = msg.height;
		controlCenter.powerManagementPage.boardWidth = msg.width;
		controlCenter.powerManagementPage.boardHeight = msg.height;
		
		Log.info("CC3000", "libraryDescription: fonts == " + msg.fonts);
		if (msg.fonts == null || msg.fonts.size() == 0) {
		    return;
		}
		
		// Fonts count as present only when the list file exists and the disk manager knows every
		// listed name.
		boolean have_all_fonts = fontListFile.exists();
		if (displayFontManager != null) {
		    for (FontDescriptionBlock desc : msg.fonts) {
			DisplayFont font = displayFontManager.getFont(desc.fontName);
			if (font == null) {
			    have_all_fonts = false;
			    break;
			}
		    }
		} else {
		    have_all_fonts = false;
		}
		
		// When everything is already there, the list is rewritten to match the reply and the
		// manager is rebuilt from disk before the library page is rewired.
		if (have_all_fonts) {
		    writeFontList(msg.fonts);
		    Log.info("CC3000", "We have all of the fonts for the account library, going with the font manager from disk.");
		    displayFontManager = new LocalDisplayFontManager(fontDir.getPath());
		    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
		    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
		    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
		    libraryManager.setLocalDimensions(msg.width, msg.height);
		    libraryManager.setOperatingEnvironment(CommandCenter.this);
		    libraryManager.setFontManager(displayFontManager);
		    if(powerManagementPage != null) {
			libraryManager.setLocalMediaFetcher(powerManagementPage);
		    }
		} else {
		    Log.info("CC3000", "We're missing some fonts for the account library, getting them.");
		    
		    // Fetching fonts can take minutes, so it runs on its own thread and leaves the handler
		    // free.
		    new Thread() {
			@Override
			public void run() {
			    ArrayList<WaitLock> locks = new ArrayList<WaitLock>();
			    
			    for(FontDescriptionBlock desc:msg.fonts) {
				DisplayFont font = displayFontManager != null ?
				    displayFontManager.getFont(desc.fontName) : null;

				// A font is needed when it is missing or its md5 differs from the one in the
				// reply. The bundled manager is tried first and used only when its md5 matches.
				if(!(font != null && Arrays.equals(desc.md5, font.md5)) ) {
				    font = localFontManager.getFont(desc.fontName);
				    if(font != null && Arrays.equals(desc.md5, font.md5)) {
					writeLocalFont(font);   
				    } else {
					try {
					    // One lock per requested font; the reply callback finishes it.
					    final WaitLock lock = new WaitLock();
					    locks.add(lock);
					    AugmentedRunnable<DisplayFont> r = new AugmentedRunnable<DisplayFont>() {

						@Override
						public void run(DisplayFont o) {
						    if(o != null) {
							Log.info("CC3000", "Received font %s", o.name);
							writeLocalFont(o);
						    } else {
							Log.warn("CC3000", "Received a null display font object");
						    }
						    lock.finish(true);
						}
					    };
					    // The callback is keyed by the md5 text and added before the request is
					    // sent, so the font handler can find it when the reply arrives.
					    fontQueue.add(Utilities.arrayToString(desc.md5), r);
					    MsgFont req = new MsgFont();
					    req.request = true;
					    req.md5 = desc.md5;
					    solarnetControlProtocol.sendMessage(req);
					} catch(Exception ex) {
					    Log.error("CC3000", ex);
					}
				    }
				}
			    }
			    
			    // Waits up to 60 seconds for each lock in turn. With three fonts that never
			    // arrive, that adds up to 180 seconds.
			    for(WaitLock lock:locks) {
				lock.waitUntilFinished(60000L);
			    }
			    
			    // The bundled dynamic-layout list is copied into local_fonts alongside the fonts.
			    InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
			    if(in != null) {
				try {
				    FileUtils.writeFile(fontDir+File.separator+"dynamic_layout_fonts.txt", in);
				    in.close();
				} catch(Exception ex) {
				    Log.error("CC3000", ex);
				}
			    } else {
				Log.error("CC3000", "Unable to read distributed dynamic layout list.");
				alert(TR.get("Unable to store font information: unable to read dynamic layout list."));
			    }
			    
			    // After the wait the list file is written and the manager rebuilt, even if some
			    // requested fonts never arrived.
			    Log.info("CC3000", "Got all of the account library fonts from the server, loading up the font manager.");
			    writeFontList(msg.fonts);
			    displayFontManager = new LocalDisplayFontManager("local_fonts");
			    controlCenter.powerManagementPage.messageManager.setDisplayParameters(msg.width, msg.height);
			    controlCenter.mapPage.messageManager.setDisplayParameters(msg.width, msg.height);
			    libraryManager.setLocalLibrarian(solarnetLibrarianProtocol);
			    libraryManager.setLocalDimensions(msg.width, msg.height);
			    libraryManager.setOperatingEnvironment(CommandCenter.this);
			    libraryManager.setFontManager(displayFontManager);
			}
		    }.start();
		}
	    }
	}
	
	@Override
	public void organizationSettings(MsgOrganizationSettings msg) {
	    organizationSettings = msg;
	}
	
	/**
	 * Writes one font file name per line in reply order, deleting any old list first. Failures are
	 * only logged.
	 */
	private void writeFontList(ArrayList<FontDescriptionBlock> fonts) {
	    try {
		File list_file = new File("local_fonts"+File.separator+"fontList.txt");
		StringBuilder sb = new StringBuilder();
		for(FontDescriptionBlock desc:fonts) {
		    sb.append(LocalDisplayFontManager.translateFontNameToFilename(desc.fontName));
		    sb.append("\n");
		}

		String contents = sb.toString();
		if(list_file.exists()) {
		    list_file.delete();
		}
		FileUtils.writeFile(list_file, contents);
	    } catch (Exception ex) {
		Log.error("CC3000", ex);
	    }
	}

	/**
	 * Creates local_fonts when it is missing and writes the font under its translated file name.
	 * Errors are logged, and the stream is closed in finally.
	 */
	private void writeLocalFont(DisplayFont o) {
	    File dir = new File("local_fonts");
	    if(!dir.exists()) {
		dir.mkdir();
	    }
	    FileOutputStream out = null;
	    try {
		String filename = LocalDisplayFontManager.translateFontNameToFilename(o.name);
		out = new FileOutputStream("local_fonts" + File.separator + filename);
		o.write(out);
		out.flush();
	    } catch (Exception ex) {
		Log.error("CC3000", ex);
	    } finally {
		try {
		    if (out != null) {
			out.close();
		    }
		} catch (Exception ex) {
		    Log.error("CC3000", ex);
		}
	    }
	}

	/**
	 * Callbacks keyed by font md5 text; libraryDescription adds them and font runs them.
	 */
	MappedActionQueue<DisplayFont> fontQueue = new MappedActionQueue<DisplayFont>();
	/**
	 * Runs every callback queued under this md5 with the received font, which may be null.
	 */
	@Override
	public void font(MsgFont msg) {
	    fontQueue.runQueue(Utilities.arrayToString(msg.md5), msg.font);
	}

	/**
	 * The dialog field is created with the instance, so it is never null here.
	 */
	@Override
	public void positionHistory(MsgPositionHistory msg) {
	    System.out.println("Got the position history "+msg);
	    unitPositionHistoryDialog.unitHistory(msg);
	}

	@Override
	public void findUnit(MsgFindUnit msg) {
	    if (findUnitDialog != null) {
		findUnitDialog.results(msg);
	    }
	}

	@Override
	public void scenarioList(MsgScenarioList msg) {
	    scenarioPage.scenarios(msg);
	}

	/**
	 * Data sources go to all three pages, which exist only in SMARTZONE mode.
	 */
	@Override
	public void itsDataSources(MsgItsDataSources msg) {
	    scenarioPage.sources(msg);
	    sensorsPage.sources(msg);
	    jobsitesPage.sources(msg);
	}

	@Override
	public void executionRecord(MsgExecutionRecord msg) {
	    if (scenarioPage != null) {
		scenarioPage.executionRecords(msg);
	    }
	}

	@Override
	public void jobsiteList(MsgJobsiteList msg) {
	    jobsitesPage.jobsites(msg);
	    scenarioPage.jobsites(msg);
	    // The jobsites page also gets the unit map, so units can act as sources.
	    jobsitesPage.sources(assets);
	}

	@Override
	public void sensorHistory(MsgSensorHistory msg) {
	    if (sensorsPage != null) {
		sensorsPage.sensorHistory(msg);
	    }
	}

	@Override
	public void connectednessHistory(MsgConnectednessHistory msg) {
	    Log.info("CC3000", "Got the connectedness history packet.");
	    processConnectednessHistory( msg );
	}

	@Override
	public void sensorRecords(MsgSensorRecords msg) {
	    if (sensorsPage != null) {
		sensorsPage.sensorRecords(msg);
	    }
	}
    }

    private final UnitPositionHistoryDialog unitPositionHistoryDialog = new UnitPositionHistoryDialog();

    public static final String getBackgroundImage() {
	return preferences.get("Background Image", SolartechVsAgile.solartech ? "images/solartech_logo_full.jpg" : "images/agile_displays_logo_full.jpg");
    }
    
    
    


    /**
     * Writes a CSV summary to a fixed temporary file. The columns are Date, Connected, Not
     * Connected, 14 "C RSSI" and 14 "S RSSI" columns for even indices 0 to 26, and 128 temperature
     * columns labelled -40 to 87.
     */
    public void processConnectednessHistory(MsgConnectednessHistory msg) {
	try {
	    try (PrintStream out = new PrintStream(new File("/tmp/report.csv"))) {
		out.printf("Date,Connected,Not Connected" );
		for( int i = 0; i < 28; i += 2 )
		{
		    out.printf( ",C RSSI %d", i );
		}
		for( int i = 0; i < 28; i += 2 )
		{
		    out.printf( ",S RSSI %d", i );
		}
		for (int i = -40; i < 88; i ++) {
		    out.printf( ",%dC", i );
		}
		out.print( "\n" );
		
		// Reverses the message's own list in place before writing, so the rows come out in the
		// opposite order to how they were received.
		Collections.reverse( msg.summaryReports );
		for (MsgConnectednessHistory.OverallReport sum: msg.summaryReports) {
		    out.printf( "%tc,%d,%d", sum.time, sum.connected, sum.notConnected );
		    // Only even indices of the signal arrays are written, matching the step-2 header
		    // columns.
		    for( int i = 0; i < sum.connectionlessSignalStrengthsConnected.length; i += 2 )
		    {
			if( sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i] > 0 )
			{
			// Each cell is the connected share in whole percent, 100·c/(c+u). Example: 3 connected
			// and 1 not gives 75%. An empty cell means both counts were zero.
			out.printf( ",%d%%", 100*sum.connectionlessSignalStrengthsConnected[i]/(sum.connectionlessSignalStrengthsConnected[i]+sum.connectionlessSignalStrengthsUnconnected[i]) );
			}
			else
			{
			    out.printf( "," );
			}
		    }
		    for( int i = 0; i < sum.secureProtocolSignalStrengthsConnected.length; i += 2 )
		    {
			if( sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i] > 0 )
			{
			    out.printf( ",%d%%",  100*sum.secureProtocolSignalStrengthsConnected[i]/(sum.secureProtocolSignalStrengthsConnected[i]+sum.secureProtocolSignalStrengthsUnconnected[i]) );
			}
			else
			{
			    out.printf( "," );
			}
		    }
		    // Temperature cells are written in array order under the labels starting at -40.
		    for (int i = 0; i < sum.connectedByTemperature.length; i ++) {
			if (sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i] != 0) {
			    out.printf(",%d%%", 100*sum.connectedByTemperature[i]/(sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i]) );
			} else {
			    out.printf(",");
			}
		    }
		    out.print( "\n" );
		}   
	    }
	} catch (Exception | Error ex) {
	    // Any failure, including a file that cannot be written, is logged and shown to the user.
	    Log.error( "CC3000", ex );
	    alert( "Unable to write the connectedness report ("+ex+")" );
	}
    }

    /**
     * Adds the Mac OS command-key clipboard shortcuts to an input map.
     * 
     * @param im the input map to extend
     */
    private static void addMacOSKeyStrokes( InputMap im )
    {
	// The Command-key strokes are mapped to the same action names that the Control bindings
	// already use in these maps.
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.META_DOWN_MASK ), "copy-to-clipboard" );
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.META_DOWN_MASK ), "paste-from-clipboard" );
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.META_DOWN_MASK ), "cut-to-clipboard" );
	im.put( KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.META_DOWN_MASK ), "select-all" );
    }

    /**
     * Turns module counts into pixel counts using per-module factors; the landscape types swap the
     * portrait factors. Example: "V6 19mm (landscape)" with 2 × 1 modules gives 64 × 24. An
     * unknown type leaves the counts unchanged. Each call multiplies again, so it must run only
     * once.
     */
    public void adjustLocalDimensions()
    {
	if ("V3/V4/V5".equals(localModuleType)) {
	    localBoardWidth *= 6;
	    localBoardHeight *= 9;
	} else if ("V3HD/V4HD".equals(localModuleType)) {
	    localBoardWidth *= 8;
	    localBoardHeight *= 10;
	} else if ("V6 38mm (portrait)".equals(localModuleType)) {
	    localBoardWidth *= 12;
	    localBoardHeight *= 16;
	} else if ("V6 38mm (landscape)".equals(localModuleType)) {
	    localBoardWidth *= 16;
	    localBoardHeight *= 12;
	} else if ("V6 19mm (portrait)".equals(localModuleType)) {
	    localBoardWidth *= 24;
	    localBoardHeight *= 32;
	} else if ("V6 19mm (landscape)".equals(localModuleType)) {
	    localBoardWidth *= 32;
	    localBoardHeight *= 24;
	} else {
	    System.out.println( "Unable to recognize module type string \""+localModuleType+"\"" );
	}
    }





	





	

	// when this file exists, the frame is spread across the second screen

	private static boolean tryUpgradeOverTCP;


	private JTabbedPane smartzoneTabs;

	/**
	 * Runs on the event thread. It creates the instance and its menu bar, then starts
	 * initializeNetworkData on a new thread, because login waits for dialogs that need this thread
	 * to be free.
	 */
	public static void createWindowFrame() {
		frame = new JFrame(APP_NAME);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ev) {
			}
		});

		CommandCenter app;
		try {
			controlCenter = app = new CommandCenter();
		} catch (IOException ex) {
			// An IOException with that exact message gets only a short dialog; every other failure
			// is also logged. Both paths exit with status 1.
			if ("Incorrect password!".equals(ex.getMessage())) {
				JOptionPane.showMessageDialog(
						null,
						TR.get("Incorrect password!"),
						TR.get("Incorrect password!"),
						JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(
						null,
						TR.get("Unable to start ") + APP_NAME + ": " + ex,
						TR.get("Error Starting ") + APP_NAME,
						JOptionPane.ERROR_MESSAGE);
				Log.error("CC3000", ex);
			}
			System.exit(1);
			return;
		}
		
		// The icon is optional; a read error only logs a warning.
		File app_icon_file = SMARTZONE ? SZ_APP_ICON_FILE : CC_APP_ICON_FILE;
		if (app_icon_file.exists()) {
			try {
				frame.setIconImage(ImageIO.read(app_icon_file));
			} catch (Exception ex) {
				Log.warn("CC3000", "Failed to set Application Icon", ex);
			}
		}
		
		// Menus are built before login, so items that depend on the account are adjusted later by
		// adaptToNewAccount.
		frame.setJMenuBar(app.createMenuBar());

		// connectToSolarNet blocks on locks that the event thread must release through the login
		// dialog, so it cannot run on this thread.
		new Thread(() -> initializeNetworkData(app)).start();
	}

	/**
	 * Fixed order: wait for the update check, log in, try the TCP upgrade when the HTTP one
	 * failed, report client details, and post showGUI. Any throwable becomes an alert, and the
	 * window then never appears.
	 */
	public static void initializeNetworkData(CommandCenter app) {
		try {
			Log.info("CC3000", "Checking for update.");
			// Waits at most about six seconds, so an update can start before the login screen
			// appears.
			app.waitUntilWeveCheckedForUpdate();
			
			Log.info("CC3000", "Connecting to SolarNet.");
			app.connectToSolarNet();
			
			// Set when the HTTP update check or download failed.
			if (tryUpgradeOverTCP) {
				Log.info("CC3000", "Attempting to upgrade over TCP");
				new Thread(new UpgradeManager(), "TCP Upgrade Manager").start();
			}
				
			// A failure to send the details only logs a warning.
			MsgClientDetails clientDetails = new MsgClientDetails();
			clientDetails.load();
			clientDetails.setCommandCenterMode(SMARTZONE ? "SmartZone" : "Command Center");
			clientDetails.setCommandCenterVersion("1.1.7-inhouse3");
			clientDetails.setUser(app.serverCredential.username);
			clientDetails.setUserOrganization(app.serverCredential.organization);
			try {
				carrierControlProtocol.send(clientDetails);
			} catch (IOException ex) {
				Log.warn("CC3000", "Failed to send client details", ex);
			}
			
			Log.info("CC3000", "Showing the main frame.");
			
			SwingUtilities.invokeLater(() -> showGUI(app));

		} catch (Exception | Error ex) {
			alert(TR.get("Unable to launch Command Center: ") + ex);
		}
	}

	/**
	 * Runs on the event thread. mainPane is already built, because its creation was posted during
	 * login, earlier than this call. It starts the message board page, then makes the frame
	 * visible and offers the legacy library import.
	 */
	public static void showGUI(CommandCenter app) {
		Component contents = app.mainPane;

		frame.getContentPane().add(contents, "Center");

		// The message board page is configured with board size and librarian before start.
		app.powerManagementPage.setOperatingEnvironment(app);
		app.powerManagementPage.setLocalDimensions(app.localBoardWidth, app.localBoardHeight);
		app.powerManagementPage.setLocalLibrary(app.solarnetLibrarianProtocol);
		app.powerManagementPage.start();

		// mainFrame is set only here, so alerts before this point have no parent window.
		app.mainFrame = frame;
		
		SwingUtilities.invokeLater(() -> {
			frame.setSize(getFrameSize(true));
			// A file named no_maximize keeps the computed size instead of maximizing.
			if (!new File("no_maximize").exists()) {
				frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
			}
			frame.setVisible(true);
			
			Log.info("CC3000", "Activating map tab.");
			// The map tab is activated by hand, since showing the frame does not fire a tab
			// change.
			app.mapPage.activeTab();

			if (app.localLibraries != null) {
				String options[] = {TR.get("Import Library"), TR.get("Don't Import Library"), TR.get("Don't ask again")};
				int choice = JOptionPane.showOptionDialog(
						frame,
						"A legacy library from Control Center 3000 or an old Command Center has been found. Would you like to import it?",
						TR.get("Import Library"), JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						options, options[0]);
				
				// Option 0 imports, option 1 or closing the dialog skips for now, and option 2
				// stores the preference that stops future prompts.
				if (choice == 1 || choice == JOptionPane.CLOSED_OPTION) {
					// do nothing
				} else if (choice == 2) {
					preferences.putBoolean("Don't import cc3000 local library", true);
				} else {
					importLocalLibrary(app.localLibraries);
				}
			}
			Log.info("CC3000", "Done initializing.");
		});
	}
	
	/**
	 * Waits while the first check runs, a start time is set and less than 6000 ms have passed
	 * since it. Example: 2000 ms after the start it waits at most 4000 ms more; notifyAll ends the
	 * wait earlier.
	 */
	private void waitUntilWeveCheckedForUpdate() {
		synchronized (checkingForUpdateLock) {
			long now;
			while (initialCheckForUpdateInProgress && checkingForUpdateStartTime != -1L &&
					checkingForUpdateStartTime + 6000L > (now = System.currentTimeMillis())) {
				try {
					checkingForUpdateLock.wait(checkingForUpdateStartTime + 6000L - now);
				} catch (Exception | Error ex) {
					Log.error("CC3000", ex);
				}
			}
		}
	}

	/**
	 * Imports the user's chosen legacy libraries into the server library. A shared counter tracks
	 * outstanding replies: it rises by the number of chosen libraries, each item list replaces its
	 * library with its item count, and each inserted item lowers it. Reaching zero writes the
	 * marker file and reports completion.
	 */
	private static void importLocalLibrary(LibrarianProtocol librarian) {
		// A one-element array so the anonymous class can change the count; it also serves as the
		// lock.
		final int todo_count[] = { 0 };

		librarian.addListener(new LibrarianPacketHandler() {
			// Kept so the dialog callback can remove this very listener when the user cancels.
			LibrarianPacketHandler handler = this;

			@Override
			public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
				try {
					Sequence item = p.getItem();
					String library = p.getLibraryName();
					Log.info("CC3000", "importing %s:%s from legacy on-disk library.", library, item.getTitle());
					// Each item is sent to the server librarian of the singleton.
					controlCenter.solarnetLibrarianProtocol.sendItem(item);
				} catch (IOException ex) {
					Log.error("CC3000", ex);
					CommandCenter.alert("Unable to import message \"" + p.getItem().getTitle() + "\"");
				} finally {
					// Example: libraries A with 2 items and B with 1 item. The selection sets the
					// count to 2, list A makes it 3, list B keeps it at 3, and three inserts bring
					// it to 0.
					synchronized (todo_count) {
						todo_count[0]--;
						if (todo_count[0] == 0) {
							Log.info("CC3000", "Legacy on-disk library import complete.");
							try {
								// The marker file stops the constructor from offering this library
								// again.
								FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
							} catch (Exception ex) {
								Log.error("CC3000", ex);
							}
							CommandCenter.info("Import complete.");
						}
					}
				}
			}

			@Override
			public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
				final String library_name = p.getLibraryName();

				try {
					String items[] = p.getItems();
					synchronized (todo_count) {
						todo_count[0]--;
						todo_count[0] += items.length;
					}
					for (String i : items)
						librarian.requestLibraryItem(library_name, i);
				} catch (Exception ex) {
					Log.error("CC3000", ex);
					CommandCenter.alert("Error while importing library \"" + library_name + "\": " + ex.toString());
				}
			}

			@Override
			public void libraryListPacket(LibrarianLibraryListPacket p) {
				// The selection dialog must run on the event thread; librarian replies arrive
				// elsewhere.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ListSelectionDialog d = new ListSelectionDialog();
						String[] libraries_to_import = d.getSelection("Please select which of the libraries you would like to import.", "Import",
								p.getLibraries());
						// Cancel returns null, and the listener is removed so later packets are
						// ignored.
						if (libraries_to_import != null) {
							synchronized (todo_count) {
								todo_count[0] += libraries_to_import.length;
							}
							for (String l : libraries_to_import)
								try {
									librarian.requestLibraryItemList(l);
								} catch (Exception ex) {
									Log.error("CC3000", ex);
									CommandCenter.alert("Unable to import library \"" + l + "\": " + ex);
								}
						} else
							librarian.removeListener(handler);
					}
				});
			}
		});

		try {
			librarian.requestLibraryList();
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}

	/**
	 * With proscriptive true, or no usable current frame, it returns min(width − 1, 1900) by
	 * min(height − 32, 1060). Example: bounds 1920 × 1040 give 1900 × 1008. Otherwise it returns
	 * the frame's current size when at least 100 tall.
	 */
	public static Dimension getFrameSize(boolean proscriptive) {
		Rectangle scr = getMaximumWindowBounds();
		Dimension d = null;
		if (!proscriptive && frame != null)
			d = frame.getSize();
		if (proscriptive || d == null || d.height < 100) {
			d = new Dimension(Math.min(scr.width - 1, 1900), Math.min(scr.height - 32, 1060));
		}

		try {
			// When file f exists, the frame is placed over the second screen; any failure, such as
			// there being no second screen, is ignored.
			if(f.exists()) {
				int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().width;
				int y = 0;
				int width = x*2;
				int height = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().height;
				frame.setBounds(x, y, width, height);
			}
		} catch(Exception ex) {
			; // Just go back to maximizing to a single screen
		}

		return d;
	}

	/**
	 * Orders unit data by id ignoring case.
	 */
	@Override
	public int compare(UnitData o1, UnitData o2) {
		return o1.id.compareToIgnoreCase(o2.id);
	}

	/**
	 * Records the selection and switches the unit menu on only for unit panes. It activates the
	 * new tab before telling the previous one it is inactive.
	 */
	@Override
	public void stateChanged(ChangeEvent ev) {
		Component comp = mainTabs.getSelectedComponent();
		if(comp == null) return;
		
		// Read before the push, so it is the tab selected before this change.
		Component last_tab = tabHistory.peek();

		tabHistory.push(comp);

		if (comp instanceof CmsUnitManagementPane) {
			cmsUnitMenu.setEnabled(true);
		} else {
			cmsUnitMenu.setEnabled(false);
		}

		if (comp instanceof ControlCenterTab) {
			((ControlCenterTab) comp).activeTab();
		}
		if (last_tab instanceof ControlCenterTab) {
			((ControlCenterTab) last_tab).inactiveTab();
		}
	}

	/**
	 * Same handling for the outer tab set in SMARTZONE mode; both tab sets share tabHistory.
	 */
	public void smartzoneTabChanged(ChangeEvent ev) {
		Component comp = smartzoneTabs.getSelectedComponent();
		if(comp == null) return;
		
		Component last_tab = tabHistory.peek();

		tabHistory.push(comp);

		if (comp instanceof CmsUnitManagementPane) {
			cmsUnitMenu.setEnabled(true);
		} else {
			cmsUnitMenu.setEnabled(false);
		}

		if (comp instanceof ControlCenterTab) {
			((ControlCenterTab) comp).activeTab();
		}
		if (last_tab instanceof ControlCenterTab) {
			((ControlCenterTab) last_tab).inactiveTab();
		}
	}

	/**
	 * Posted to the event thread, so callers on any thread may use it. The same holds for the
	 * three methods below.
	 */
	public void enableCmsUnitMenu(boolean enable) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (JMenuItem i : cmsMenuItems)
					i.setEnabled(enable);
			}
		});
	}

	public void disableIntensityCurveMenuItem() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				intensityCurveMenuItem.setEnabled(false);
			}
		});
	}
	
	public void enableNtcipMenu(boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menuItemNtcip.setEnabled(enabled);
			}
		});
	}

	public void enableRadarMenu(boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menuItemRadar.setEnabled(enabled);
			}
		});
	}

	/**
	 * Returns null unless the selected main tab is a unit pane.
	 */
	public CmsUnitManagementPane getCurrentPane() {
		Component current = mainTabs.getSelectedComponent();
		if (current instanceof CmsUnitManagementPane)
			return (CmsUnitManagementPane) current;
		return null;
	}
	
	
	/* Components */
	
	/** Main tabs holding the connected units */
	/** Page for managing organizations */  
	/** File chooser for uploading a file to a unit. */
	
	/* Menu Bar */
	
	/** Menu of operations on the unit in the selected tab */
	
	
		public JMenuBar createMenuBar()
		{
			// Builds the Application, Organization, unit and Help menus. Items whose visibility
			// depends on the account are stored in fields for adaptToNewAccount. Most unit items
			// cast the selected tab to a unit pane, and stateChanged enables the unit menu only
			// while such a pane is selected.
			JMenuBar menuBar = new JMenuBar();
			
			JMenu menu = new JMenu(TR.get("Application"));
			menu.getAccessibleContext().setAccessibleDescription("Save and Load Messages.");
			menuBar.add(menu);
				JMenu submenu = new JMenu(TR.get("Log-In"));
				menu.add(submenu);
					JMenuItem menuItem = new JMenuItem(TR.get("Log In as Temporary User"));
					menuItem.setToolTipText(TR.get("Allows one to log-in as a different user in the current organization."));
					submenu.add(menuItem);
					// Temporary login: asks for credentials and sends an authenticate message. The
					// response handler swaps credentials and account only if the server accepts.
					menuItem.addActionListener(ev -> {
						SolarNetLoginDialog d = new SolarNetLoginDialog();
						d.getLogin(serverCredential.organization, serverCredential.username, serverCredential.password, false);
						if (!d.canceled)
						{
							final String org = d.getOrganization();
							final String user = d.getUsername();
							final String pass = d.getPassword();
							AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>()
								{
									public void run(MsgResponse response)
									{
										if (response.success)
										{
											// The current credential is stacked before the switch
											// so Log Out can return to it.
											credentialQueue.push(serverCredential);
											final ServerCredential credential = new ServerCredential();
											credential.organization = org;
											credential.username = user;
											credential.password = pass;
											serverCredential = credential;
											solarnetAccount = response.account;
											logoutMenuItem.setVisible(true);
											adaptToNewAccount();
										}
										else
											alert(TR.get("Unable to log in:")+" "+response.reason);
									}
								};
							final MsgAuthenticate msg = new MsgAuthenticate();
							msg.organization = org;
							msg.username = user;
							msg.password = pass;
							try
							{
								// The handler is queued before the request is sent so it is
								// waiting when the reply arrives.
								messageResponseQueue.add(r);
								solarnetControlProtocol.sendMessage(msg);
							}
							catch (IOException ex)
							{
								Log.error("CC3000", ex);
								alert(TR.get("Error sending log-in request"));
							}
						}
					});
					menuItem = logoutMenuItem = new JMenuItem(TR.get("Log Out Temporary User"));
					menuItem.setToolTipText(TR.get("Switches back to the user / organization prior to a user / organization switch."));
					submenu.add(menuItem);
					// Hidden until a temporary login succeeds.
					menuItem.setVisible(false);
					menuItem.addActionListener(ev -> {
						// Returns to the most recent earlier credential and hides the item once
						// none remain.
						final ServerCredential cred = credentialQueue.pollFirst();
						logoutMenuItem.setVisible(!credentialQueue.isEmpty());
						if (cred!=null)
						{
							final String org = cred.organization;
							final String user = cred.username;
							final String pass = cred.password;
							AugmentedRunnable<MsgResponse> r = new AugmentedRunnable<MsgResponse>()
							{
								public void run(MsgResponse response)
								{
									if (response.success)
									{
										serverCredential = cred;
										solarnetAccount = response.account;
										logoutMenuItem.setVisible(!credentialQueue.isEmpty());
										adaptToNewAccount();
									}
									else
										alert(TR.get("Unable to log in:")+" "+response.reason);
								}
							};
							final MsgAuthenticate msg = new MsgAuthenticate();
							msg.organization = org;
							msg.username = user;
							msg.password = pass;
							try
							{
								messageResponseQueue.add(r);
								solarnetControlProtocol.sendMessage(msg);
							}
							catch (IOException ex)
							{
								Log.error("CC3000", ex);
								alert(TR.get("Error sending log-in request"));
							}
						}
					});
					submenu.add(new JSeparator());
					menuItem = new JMenuItem(TR.get("Reset Log-In Credentials"));
					submenu.add(menuItem);
					// Only clears stored values; the current session keeps its login and the
					// change shows at the next start.
					menuItem.addActionListener(ev -> {
						if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to forget your login credentials?"), TR.get("Forget Login Credentials"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							return;
						
						preferences.remove("SolarNet Organization");
						preferences.remove("SolarNet Username");
						preferences.remove("SolarNet Password");
						preferences.putBoolean("Remember SolarNet Login", false);
					});
				menu.add(new JSeparator());
				// Each language choice writes the language file; it takes effect at the next
				// start.
				menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the language used in the application interface."));
				menu.add(submenu);
					ButtonGroup buttonGroup = new ButtonGroup();
					menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("english");
					});
					menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("spanish");
					});
					menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("french");
					});
					menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("portuguese");
					});
					menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("dutch");
					});
					menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						setInterfaceLanguage("german");
					});
				menu.add(new JSeparator());
				
				menuItem = new JMenuItem(TR.get("Terms and Conditions"));
				menu.add(menuItem);
				// Asks the server for the terms; the reply opens the agreement dialog in
				// termsAndConditions.
				menuItem.addActionListener(e -> {
					try {
						MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
						msg.query = true;
						msg.smartzone = SMARTZONE;
						carrierControlProtocol.send(msg);
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				});
				menuItem = new JMenuItem(TR.get("Release Notes"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						MsgRevisionNotes msg = new MsgRevisionNotes();
						msg.query = true;
						carrierControlProtocol.send(msg);
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Check for updates"));
				menu.add(menuItem);
				// Runs on its own thread because the check does network work and may download.
				// notifyIfNone true also reports "up to date" and failures.
				menuItem.addActionListener(ev -> {
					// Check in a background thread.
					new Thread()
					{
						public void run()
						{
							checkForApplicationUpdates(true);
						}
					}.start();
				});
				
				// Stored for getUpgradeURLs, which then picks the development list.
				menuItem = developmentReleasesMenuItem = new JCheckBoxMenuItem(TR.get("Use Development Releases"));
				menuItem.setSelected(preferences.getBoolean("Command Center Use Development Upgrades", false));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					System.out.println("Setting to " + developmentReleasesMenuItem.isSelected());
					preferences.putBoolean("Command Center Use Development Upgrades", developmentReleasesMenuItem.isSelected());
				});
				
				// Writes a marker file and asks for a restart.
				menuItem = tmpSmartzoneMenuItem = new JMenuItem("Enable SmartZone");
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						FileUtils.writeFile(new File("smartzone_dev.go"), "Go SmartZone!");
						info("Configured Command Center to be SmartZone. Please restart Command Center.");
					}
					catch (Exception e1) {
						Log.error("CC3000", e1);
						alert("Unable to write SmartZone file: " + e1);
					}
				});
				
				menu.add(new JSeparator());
				menuItem = new JMenuItem(TR.get("Exit"));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					System.exit(0);
				});
				
			menu = solarnetMenu = new JMenu(" "+TR.get("Organization"));
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Manage settings on the SolarNet server."));
			menuBar.add(menu);
			
				menuItem = organizationSettingsMenuItem = new JMenuItem(TR.get("Organization Settings..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					final OrganizationSettingsDialog d = new OrganizationSettingsDialog(frame);
					// Pre-fills the dialog with the last settings received, which may be null.
					d.currentSettings(organizationSettings);
					final MsgOrganizationSettings result = d.show();
					if (result!=null)
					{
						try
						{
							Log.info("CC3000", "Changing organization settings to %s", result);
							solarnetControlProtocol.sendMessage(result);
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
						}
					}
				});
				menuItem = new JMenuItem(TR.get("My Account..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					// The dialog works in seconds while the account stores milliseconds; the
					// dialog's result is copied back in milliseconds.
					MySolarnetAccountDialog d = new MySolarnetAccountDialog(frame, solarnetAccount.fullName, solarnetAccount.email, solarnetAccount.notificationWindowMillis/1000);
					MsgUserAccount modification = d.getSomething(null);
					if (modification!=null)
					{
						solarnetAccount.fullName = modification.fullName;
						solarnetAccount.email = modification.email;
						solarnetAccount.password = modification.password;
						solarnetAccount.notificationWindowMillis = modification.notificationWindowMillis;
						try
						{
							// Account changes are sent as a create-account message, the same
							// message updateUsers uses.
							solarnetControlProtocol.sendMessage(new MsgCreateAccount(solarnetAccount));
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
						}
					}
				});
				
				menuItem = solarnetLogsMenuItem = new JMenuItem(TR.get("Logs..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						if (solarnetLogDialog==null)
							solarnetLogDialog = new SolarNetLogDialog(mainFrame);
						solarnetLogDialog.viewLogs(controlCenter);
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
					}
				});
				
				menuItem = solarnetLibraryBoardMenuItem = new JMenuItem(TR.get("Library Display Panel..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						if (libraryDisplayPanelConfigurationDialog==null)
							libraryDisplayPanelConfigurationDialog = new LibraryDisplayPanelConfigDialog(frame);
						// Asks for font families first; the reply is passed to this dialog by
						// libraryDescription.
						MsgLibraryDescription msg = new MsgLibraryDescription();
						msg.query = true;
						msg.availableFontFamilies = true;
						solarnetControlProtocol.sendMessage(msg);
						libraryDisplayPanelConfigurationDialog.show(this);
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
					}
				});
				
				menu.add(new JSeparator());
				
				menuItem = new JMenuItem(TR.get("Export Units to Text..."));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					Log.info("CC3000", "Starting CSV export wizard");
					try {
						OrganizationExportDataDialog.show(frame, serverCredential.organization, getAssets().values());
					} catch (Exception ex) {
						Log.error("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Bad Battery Report"));
				menu.add(menuItem);
				menuItem.addActionListener(listener -> {
					Log.info("CC3000", "Making a request for the bad battery report");
					// The reply arrives in badBatteryReport.
					MsgGetBadBatteryReport msg = new MsgGetBadBatteryReport();
					msg.isRequest(true);
					try {
						carrierControlProtocol.send(msg);
					}
					catch (IOException ex) {
						Log.warn("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Software Version Report"));
				// Power components are visible only to organization creators or with
				// App.hasThePower. The reply starts the version-report exchange in
				// getReleasedTRAFIXSoftwareVersions.
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					MsgGetReleasedTRAFIXVersions msg = new MsgGetReleasedTRAFIXVersions();
					msg.isRequest(true);
					try {
						carrierControlProtocol.send(msg);
					}
					catch (IOException ex) {
						Log.error("CC3000", ex);
					}
				});
				
				menuItem = new JMenuItem(TR.get("Organization Unit Time Report"));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					try {
						MsgDebug msg = new MsgDebug();
						// The reply returns through debug with getUnitTimes set and is shown as a
						// text report.
						msg.getUnitTimes = true;
						msg.organizationID = currentSolarNetOrganizationID;
						msg.organizationName = currentSolarNetOrganizationName;
						carrierControlProtocol.send(msg);
					}
					catch (Exception ex) {
						Log.warn("CC3000", ex);
					}
				});

				// Only offered when ctl_devel.txt exists in the working directory. It asks for a
				// one-hour summary across all units, written out by processConnectednessHistory.
				if (new File("ctl_devel.txt").exists()) {
					menuItem = new JMenuItem(TR.get("Unit Connectedness Report"));
					menu.add(menuItem);
					menuItem.addActionListener(ev -> {
						Log.info("CC3000", "Requesting the connectedness report");
						MsgConnectednessHistory msg = new MsgConnectednessHistory();
						msg.query = true;
						msg.window = 60*60*1000;
						msg.summaryOnly = true;
						msg.unit = null;
						msg.organization = null;
						try {
							solarnetControlProtocol.sendMessage(msg);
						}
						catch (Exception | Error ex) {
							warn(ex);
						}
					});
				}
				
				menu.add(new JSeparator());
				
				menuItem = solarnetStatusMessageMenuItem = new JMenuItem(TR.get("Set Command Center Status Message"));
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					// Pre-filled with the current message, if any.
					LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Status Message"), (statusMessage!=null)?statusMessage.message:"", TR.get("Set Status"), TR.get("Cancel"), true, true);
					if (d.queryUser())
					{
						MsgSetStatusMessage msg = new MsgSetStatusMessage(new SolarNetStatusMessageCenter.StatusMessage());
						// A new message stamped with the current time; it carries no expiration.
						msg.message.creationDate = System.currentTimeMillis();
						msg.message.message = d.getText();
						try
						{
							carrierControlProtocol.send(msg);
						}
						catch (Exception ex)
						{
							Log.error("CC3000", ex);
							alert(TR.get("Unable to set status message."));
						}
					}
					else
						System.out.println("Cancel!");
				});
				menuItem = solarnetClearStatusMessageMenuItem = new JMenuItem(TR.get("Clear Command Center Status Message"));
				menu.add(menuItem);
				// Clears by sending the current message back with its expiration set to now.
				menuItem.addActionListener(e -> {
					try
					{
						MsgSetStatusMessage msg = new MsgSetStatusMessage(statusMessage);
						msg.message.expirationDate = System.currentTimeMillis();
						carrierControlProtocol.send(msg);
						info("Cleared the current status message");
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
						alert(TR.get("Unable to clear status message"));
					}
				});
				
				menuItem = solarnetTermsOfServiceMenuItem = new JMenuItem(TR.get("Set Command Center Terms of Service"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms of Service"), "", TR.get("Set Terms"), TR.get("Cancel"), false, true);
					if (d.queryUser())
					{
						final MsgSetTermsAndConditions msg = new MsgSetTermsAndConditions();
						msg.query = false;
						msg.terms = d.getText();
						msg.smartzone = SMARTZONE;
						try
						{
							carrierControlProtocol.send(msg);
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
							alert("Unable to set Terms of Service: "+ex);
						}
					}
				});
				
				menuItem = commandCenterReleaseNotesMenuItem = new JMenuItem(TR.get("Enter Release Notes"));
				menu.add(menuItem);
				menuItem.addActionListener(e -> {
					// The editor starts with the version line and a newline. The first line
					// becomes the version and the rest the notes.
					final LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Editing Release Notes"), "1.1.7-inhouse3\n", TR.get("Commit"), TR.get("Cancel"), true, true);
					d.setCaretAtEnd();
					if (d.queryUser())
					{
						String s = d.getText();
						final int n = s.indexOf('\n');
						final String version = s.substring(0, n);
						final String notes = s.substring(n+1);
						final MsgRevisionNotes msg = new MsgRevisionNotes();
						msg.setNotes = true;
						msg.version = version;
						msg.notes = notes;
						try
						{
							carrierControlProtocol.send(msg);
						}
						catch (Exception ex)
						{
							Log.warn("CC3000", ex);
							alert("Unable to set Release Notes: "+ex);
						}
					}
				});
				
				if (SMARTZONE) {

					menuItem = new JMenuItem(("Manage SmartZone Demos"));
					menu.add(menuItem);
					menuItem.addActionListener((e) -> { try {
					
							// Collect the list of organizations if we can.
						MsgOrganizationList.Organization[] organizations = null;
						// Only organization creators with an organizations page can manage demos;
						// the manager gets the current organization list.
						if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
							organizations = controlCenter.organizationsPage.getOrganizationList();

							// show demo creator
							demoCreator = new SmartZoneDemoManager(frame, organizations);
						} else {
							alert("Please log in with organization creation permissons to manage SmartZone demos.");
						}
					} catch(Exception | Error ex ) { Log.warn("CC3000", ex);}
					});

					
				}
				
				JSeparator jSeparator;
			
				jSeparator = new JSeparator();
				powerComponents.add(jSeparator);
				menu.add(jSeparator);
				
				menuItem = new JMenuItem(TR.get("Find Unit..."));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					// Created once and reused; results arrive in findUnit.
					if (findUnitDialog==null)
						findUnitDialog = new FindUnitDialog(this);
					findUnitDialog.show();
				});
				menuItem = new JMenuItem(TR.get("Debug Logs..."));
				powerComponents.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(ev -> {
					try
					{
						MsgGetDebugLogs msg = new MsgGetDebugLogs();
						// One day in milliseconds: 24 × 60 × 60 × 1000.
						msg.window = 24*60*60*1000L;
						carrierControlProtocol.send(msg);
					}
					catch (Exception ex)
					{
						Log.error("CC3000", ex);
					}
				});
				
				// Each item sends a debug message with one flag set; text replies come back
				// through debug.
				submenu = new JMenu(TR.get("Send Debug Command"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
				menu.add(submenu);
				powerComponents.add(submenu);
					menuItem = new JMenuItem(TR.get("Dump All Stacks"));
					submenu.add(menuItem);
					menuItem.addActionListener(ev -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.dumpAllStacks = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Count MessageBoard Active Connectors"));
					submenu.add(menuItem);
					menuItem.addActionListener(ev -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.countActiveConnectingThreads = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					
					menuItem = new JCheckBoxMenuItem(TR.get("Debug SolarTrak Monitor"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.debugSolarTrak = ((JCheckBoxMenuItem)e.getSource()).isSelected();
							carrierControlProtocol.send(msg);
						}
						catch (Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					menuItem = new JCheckBoxMenuItem(TR.get("Debug Inter-server Communication"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.debugServerConnections = ((JCheckBoxMenuItem)e.getSource()).isSelected();
							carrierControlProtocol.send(msg);
						}
						catch (Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					menuItem = new JCheckBoxMenuItem("Debug an organization");
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.debugOrganization = true;
							msg.organizationName = JOptionPane.showInputDialog("What is the name of the organization?");
							carrierControlProtocol.send(msg);
						}
						catch (Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Regenerate Interchange Unit Reports"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.regenerateInterchangeReports = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Request Upgrade failure report"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.upgradeReport = true;
							carrierControlProtocol.send(msg);
						}
						catch (IOException ex)
						{
							Log.error("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Find Duplicate SolarComm units"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.checkForDuplicateSolarcomms = true;
							carrierControlProtocol.send(msg);
						}
						catch(Exception | Error ex)
						{
							Log.warn("CC3000", ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Elimate Duplicates in SolarTech organization"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try
						{
							MsgDebug msg = new MsgDebug();
							msg.fetchDuplicateSolarcommsInSolarTechOrganization = true;
							carrierControlProtocol.send(msg);
						}
						catch(Exception | Error ex)
						{
							Log.warn("CC3000", ex);
							alert("Unable to eliminate duplicates: "+ex);
						}
					});
					menuItem = new JMenuItem(TR.get("Delete Font from Database Using md5 String"));
					submenu.add(menuItem);
					menuItem.addActionListener(e -> {
						try {
							MsgDebug msg = new MsgDebug();
							msg.deleteFontFromDatabase = true;
							// The md5 is typed in the bracketed form shown in the prompt.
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
							// Blank input means all organizations or all scenarios.
							msg.organizationID = JOptionPane.showInputDialog("Enter the OrganizationID to debug (leave blank for all organizations)");
							msg.scenarioID = JOptionPane.showInputDialog("Enter the ScenarioID to debug (leave blank for all scenarios)");
							Object[] options = { "Turn On", "Turn Off" };
							int selection = JOptionPane.showOptionDialog(frame, "Turn Debugging on or off for these scenarios?", "Debug On or Off?", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
							if(selection == 0) {
								msg.smartzoneDebugOn = true;
							}
							else {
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
				menuItem.addActionListener(ev -> {
					try
					{
						// Restores units from JSON backup files. Each file is parsed, mapped onto
						// a create-unit message and sent on its own, so one bad file does not stop
						// the rest.
						final JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("Unit Info Backups"), "json"));
						chooser.setCurrentDirectory(new File(preferences.get("Unit Info Backup Directory", ".")));
						chooser.setMultiSelectionEnabled(true);
						int ret = chooser.showOpenDialog(frame);
						if (ret==JFileChooser.APPROVE_OPTION)
						{
							// The folder is remembered for the next restore.
							preferences.put("Unit Info Backup Directory", chooser.getCurrentDirectory().getAbsolutePath());
							for (File file : chooser.getSelectedFiles())
							{
								String json = "";
								try
								{
									Log.info("CC3000", "processing %s", file);
									json = FileUtils.slurp(file).trim();
									
									// Strip the MongoDB ObjectId(...) and NumberLong(...) wrappers and replace NaN
									// so that the backup parses as plain JSON.
									json = json.replaceAll("ObjectId\\((.*?)\\)", "$1");
									// The patterns are non-greedy, so NumberLong(5) becomes 5 and
									// the match ends at the first closing parenthesis. NaN is
									// replaced anywhere in the text, inside strings too.
									json = json.replaceAll("NumberLong\\((.*?)\\)", "$1");
									json = json.replaceAll("NaN", "-1");
									
									final Gson gson = new Gson();
									// Gson maps the cleaned JSON onto BackupUnitInfo fields by
									// name.
									final BackupUnitInfo b = gson.fromJson(json, BackupUnitInfo.class);
									final MsgCreateUnit m = new MsgCreateUnit();
									m.id = b._id;
									// Every restored unit is sent as asset type 0.
									m.assetType = 0;
									m.solarTrakSerialNumber = b.solarcommID;
									m.organization = b.organizationID;
									// Also sets reassignOrganization to the backed-up
									// organization.
									m.reassignOrganization = m.organization;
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
									solarnetControlProtocol.sendMessage(m);
								}
								catch (Exception|Error ex)
								{
									Log.error("CC3000", ex);
									Log.error("CC3000", "processing:\n%s\n", json);
									alert("Error encountered: "+ex);
								}
							}
						}
					}
					catch (Exception|Error ex)
					{
						Log.error("CC3000", ex);
					}
				});
			// Disabled until stateChanged sees a unit pane selected.
			menu = cmsUnitMenu = new JMenu(" "+CMS_NAME+" "+TR.get("Unit"));
			cmsUnitMenu.setEnabled(false);
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Save and Load Messages."));
			menuBar.add(menu);
			
				menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							// The cast assumes a unit pane is selected, which holds while this
							// menu is enabled.
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							QuickPicksDialog d = new QuickPicksDialog(frame);
							d.showDialog(cmsPane);
						}
					});
			
				menuItem = new JMenuItem(TR.get("Set Date/Time..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
							d.show();
						}
					});
				
				menuItem = menuItemPhotocell = new JMenuItem(TR.get("Set Photocell Limits..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
							d.show();
						}
					});
				
				// A null curve means the dialog was cancelled. Otherwise both the curve and the
				// photocell limits are sent.
				menuItem = intensityCurveMenuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							IntensityCurveDialog d = new IntensityCurveDialog(frame);
							int[] curve = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);
							if (curve != null) {
								cms.setIntensityCurve(d.getPresetName(), curve);
								cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
								
								alert(TR.get("The new intensity curve and photocell limits have been set."));
							}
						}
					});
				
				// Not in cmsMenuItems, so enableCmsUnitMenu leaves it alone.
				menuItem = menuItemPhotocellOverride = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
							cmsPane.launchPhotocellOverrideDialog();
						}
					});
			
				menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							DebrisClearingDialog d = new DebrisClearingDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItem = menuItemBatteryOffset = new JMenuItem(TR.get("Battery Voltage Offset..."));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
							BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
							// null means cancelled; the offset text is sent as a configuration
							// variable.
							String offset = d.getOffset(cmsPane);
							if (offset!=null)
								cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
						}
					});
				
				menuItem = new JMenuItem(TR.get("Temperature Offset..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane= (CmsUnitManagementPane) mainTabs.getSelectedComponent();
							TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
							String offset = d.getOffset(cmsPane);
							if (offset!=null)
								cmsPane.sendConfigurationVariable("Temperature Offset", offset);
						}
					});
				
				menuItem = menuItemModuleTest = new JMenuItem(TR.get("Test Sign Panel..."));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							ModuleTestDialog d = new ModuleTestDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Sign Panel Management..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItem = menuItemPowerConservation = new JMenuItem(TR.get("Power Conservation..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							PowerConservationDialog d = new PowerConservationDialog(frame);
							d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
						}
					});
				
				menuItemModuleType = submenu = new JMenu(TR.get("LED Display Module Type"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
				cmsMenuItems.add(submenu);
					buttonGroup = new ButtonGroup();
					
					// Each radio item sends its module type text to the selected unit.
					menuItem = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.setModuleType("V3");
							}
						});
					menuItem = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V4");
						}
					});
					menuItem = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V5");
						}
					});
					menuItem = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V3 HD");
						}
					});
					menuItem = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V4 HD");
						}
					});
					menuItem = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V6 19mm");
						}
					});
					menuItem = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.setModuleType("V6 38mm");
						}
					});
					
				// On, Message Triggered and Off send "on", "auto" and "off".
				menuItemFlashingBeacons = submenu = new JMenu(TR.get("Signal Lamps"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the flashing signal lamps (optional hardware)"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.setFlashingBeaconsControl("on");
							}
						});
					menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Message Triggered"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.setFlashingBeaconsControl("auto");
							}
						});
					menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.setFlashingBeaconsControl("off");
							}
						});
			
				menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the Font Set used by the unit."));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					
					// Which font sets are offered depends on SolartechVsAgile.agility; each item
					// sends its set name to the unit.
					if (SolartechVsAgile.agility) {
						menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("agile");
							}
						});
					} else {
						menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("english");
							}
						});
						menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("us_road_safety_power_miser");
							}
						});
						menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("threeline");
							}
						});
						menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("international");
							}
						});
						menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("canadian");
							}
						});
						menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("frenchcanadian");
							}
						});
						menuItem = menuItemFontMTQ = new JRadioButtonMenuItem(TR.get("MTQ"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("mtq");
							}
						});
						menuItem = menuItemFontQuebec = new JRadioButtonMenuItem(TR.get("Quebec Road Safety"));
						submenu.add(menuItem);
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								cmsPane.sendFontList("quebec");
							}
						});
					}
	 
				JMenuItem ethernetConfiguration = new JMenuItem(TR.get("View Network Configuration"));
				menu.add(ethernetConfiguration);
				ethernetConfiguration.addActionListener(event -> {
					CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
					if(cms != null) {
						// The network file is fetched from the unit and shown in a text dialog
						// when it arrives.
						cms.fetchFile("/etc/network.conf", packet -> {
							String packetData = new String(packet.getData(), StandardCharsets.UTF_8);
							StringBuilder sb = new StringBuilder();
							if(!packetData.trim().equals("")) {
								sb.append(packetData);
							}
							/* In DHCP mode, also show the address that the unit is currently using. */
							if(packetData.contains("IPV4_MODE=dhcp")) {
								// In DHCP mode the address the unit is using now is appended, when
								// the unit reports one.
								String dhcpAssignedAddress = cms.waitForConfigVariable("Ethernet IP Address");
								if(dhcpAssignedAddress != null && !dhcpAssignedAddress.trim().equals("")) {
									sb.append(System.lineSeparator());
									sb.append(System.lineSeparator());
									sb.append("DHCP_IPV4_ADDRESS=").append(dhcpAssignedAddress);
								}
							}
							new TextDialog("Network Configuration", sb.toString());
						});
					}
				});

				// All three NTCIP choices ask for confirmation first. Answering No only calls
				// activeTab on the pane again.
				menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					JMenu subsubmenu = new JMenu(TR.get("Enabled"));
					subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
					submenu.add(subsubmenu);
						// A second group replaces the first, so Central, Local and Disabled all
						// share this one.
						buttonGroup = new ButtonGroup();
						menuItemNtcipOn = menuItem = new JRadioButtonMenuItem(TR.get("Central"));
						buttonGroup.add(menuItem);
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
								{
									cmsPane.activeTab();
								}
								else
								{
									// Central and Local first make sure an administrator community
									// string is set. When it is empty, the user must supply one,
									// and cancelling sends nothing.
									cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
									String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
									if ("".equals(communityString)) {
										NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
										String password = d.getPassword();
										if(password != null) {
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
						menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
								{
									cmsPane.activeTab();
								}
								else
								{
									cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
									String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
									if ("".equals(communityString)) {
										NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
										String password = d.getPassword();
										if(password != null) {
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
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								cmsPane.activeTab();
							}
							else
							{
								cmsPane.setNtcipControl("disabled");
							}
						}
					});
					submenu.add(menuItem);
				// Value mapping: On sends "on", Automatic sends "true", Disabled sends "off".
				menuItemAdaptiveBlanking = submenu = new JMenu(TR.get("Blanking Between Pages"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Adaptive Blanking"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItemAdaptiveBlankingForce = menuItem = new JRadioButtonMenuItem(TR.get("On"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Power Saving Mode", "on");
					});

					menuItemAdaptiveBlankingOn = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
					});
					
					menuItemAdaptiveBlankingOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
					});
					
				// Sign Panel Off sends "off" and Indicate Failure sends "on".
				menuItemFailsafeBehavior = submenu = new JMenu(TR.get("Fail-Safe Behavior"));
				submenu.setToolTipText(TR.get("Select Fail-Safe behaviors"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					
					menuItemFailsafeOff = menuItem = new JRadioButtonMenuItem(TR.get("Sign Panel Off"));
					menuItem.setToolTipText(TR.get("Fail-Safe condition powers down the sign panel"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Failsafe Behavior", "off");
					});

					menuItemFailsafeIndicateFailure = menuItem = new JRadioButtonMenuItem(TR.get("Indicate Failure"));
					menuItem.setToolTipText(TR.get("Fail-Safe condition displays small squares on each module to indicate failure"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("Failsafe Behavior", "on");
					});

				menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					// Values sent are "always", "optimal" and "off".
					menuItemIPFDAlways = menuItem = new JRadioButtonMenuItem(TR.get("On"));
					menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
					});
					
					menuItemIPFDOptimal = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
					menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
					});
					
					menuItemIPFDOff = menuItem = new JRadioButtonMenuItem(TR.get("Off"));
					menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
					});
					
					
				submenu = new JMenu(TR.get("Pixel Failure Detection Filtering"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the filtering on pixel failure detection reports from the display modules."));
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					
					// Filtered, Test Mode and Raw send "on", "test" and "off".
					menuItemPfdFilterOn = menuItem = new JRadioButtonMenuItem(TR.get("Filtered"));
					menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are filtered"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "on");
					});
					
					menuItemPfdFilterTest = menuItem = new JRadioButtonMenuItem(TR.get("Test Mode"));
					menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are not filtered until the next reboot."));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "test");
					});
					
					menuItemPfdFilterRaw = menuItem = new JRadioButtonMenuItem(TR.get("Raw"));
					menuItem.setToolTipText(TR.get("Pixel Failure reports from the modules are unfiltered and reflect transient noise"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(ev -> {
						((CmsUnitManagementPane)mainTabs.getSelectedComponent()).sendConfigurationVariable("PFD Filter", "off");
					});
				
				
				menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItemScrollingEnabledOn = menuItem = new JRadioButtonMenuItem(TR.get("Enabled"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							// The liability warning appears only when SolartechVsAgile.solartech
							// is set. Declining selects Disabled without sending anything.
							if (SolartechVsAgile.solartech) {
								LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"),
																						TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, "
																									 + "not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) "
																									 + "and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries "
																									 + "and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability "
																									 + "whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling "
																									 + "text. Enable scrolling anyway?"),
																						TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
								if (d.queryUser())
									cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
								else
									menuItemScrollingEnabledOff.setSelected(true);
							}
							else {
								cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
							}
						}
					});
					menuItemScrollingEnabledOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							cmsPane.sendConfigurationVariable("Scrolling Enabled", "false");
						}
					});
				// Each unit change asks for confirmation; No only calls activeTab again.
				menuItemRadar = submenu = new JMenu(TR.get("Set Radar Units"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the units used by the Radar Gun (MPH/KPH)"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					buttonGroup = new ButtonGroup();
					menuItemRadarMph = menuItem = new JRadioButtonMenuItem(TR.get("MPH"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								cmsPane.activeTab();
							}
							else
							{
								cmsPane.setRadarUnits("MPH");
							}
						}
					});
					menuItemRadarKph = menuItem = new JRadioButtonMenuItem(TR.get("KPH"));
					submenu.add(menuItem);
					buttonGroup.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								cmsPane.activeTab();
							}
							else
							{
								cmsPane.setRadarUnits("KPH");
							}
						}
					});
				submenu = new JMenu(TR.get("System Reset"));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					// Each reset asks for confirmation and returns without sending when the answer
					// is No.
					menuItem = new JMenuItem(TR.get("Run-Time Counter"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetRuntimeCounter();
							}
						}
					});
					submenu.add(menuItem);
					
					menuItem = new JMenuItem(TR.get("Sign Type"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetSignType();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Message Library"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetMessageLibrary();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Schedules"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.resetSchedulesAndEvents();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.restoreFactorySettings();
							}
						}
					});
					submenu.add(menuItem);
					menuItem = new JMenuItem(TR.get("Master Reset")); 
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.masterReset();
							}
						}
					});
					submenu.add(menuItem);
					submenu.addSeparator();
					menuItem = new JMenuItem(TR.get("Reprogram Display Modules")); 
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
							{
								return;
							}
							else
							{
								cmsPane.reprogramDisplayModules();
							}
						}
					});
					submenu.add(menuItem);
				
				menu.addSeparator();
				
				submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Retrieve radar statistics stored on the unit."));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					
					menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							Log.info("CC3000", "Radar Reading Statistics: asking user for filename.");
							
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), "csv"));
							Calendar c = Calendar.getInstance();
							// %2d pads with a space, so month 3 and day 5 appear as " 3" and " 5".
							chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
							int ret = chooser.showSaveDialog(frame);
							if (ret==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
							else
								Log.info("CC3000", "Radar Reading Statistics: user canceled the save dialog.");
						}
					});
					menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), "csv"));
							Calendar c = Calendar.getInstance();
							chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
							int ret = chooser.showSaveDialog(frame);
							if (ret==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
						}
					});
					menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), "csv"));
							Calendar c = Calendar.getInstance();
							chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
							int ret = chooser.showSaveDialog(frame);
							if (ret==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
						}
					});
					menuItem = new JMenuItem(TR.get("All"));
					submenu.add(menuItem);
					cmsMenuItems.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cmsPane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							JFileChooser chooser = new JFileChooser();
							// The All choice asks for a directory and saves every radar data set
							// there.
							chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
							if (chooser.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION)
								cmsPane.retrieveRadarAll(chooser.getSelectedFile());
						}
					});
				
				menu.addSeparator();
				
				menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
								String password = d.getPassword();
								if (password!=null)
								{
									try {
										// The passphrase is sent as its UTF-8 bytes.
										byte[] secret = password.getBytes("UTF-8");
										CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
										p.setCommSecret(secret);
									}
									catch (UnsupportedEncodingException ex) {
										alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
									}
								}
							}
						});
						
				menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
							String username = d.getUsername();
							String password = d.getPassword();
							// A null username means the dialog was cancelled.
							if (username!=null)
							{
								CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								p.setWebPassword(username, password);
							}
						}
					});
				
				menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
							String password = d.getPassword();
							if (password!=null)
							{
								CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								p.setNtcipCommunityString(password);
							}
						}
					});
				menuItem = menuItemDialASign = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
				menu.add(menuItem);
				cmsMenuItems.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane p = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							// The board number is requested before the dialog opens so the value
							// can arrive while it is shown.
							p.requestConfigurationVariable("Message Board Number");
							new DialASignDialog(frame).manage(p);
						}
					});
				jSeparator = new JSeparator();
				powerComponents.add(jSeparator);
				menu.add(jSeparator);
				// Belongs to both lists: shown by account power and enabled by unit selection.
				submenu = new JMenu(TR.get("I have the power!!!"));
				powerComponents.add(submenu);
				submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
				cmsMenuItems.add(submenu);
				menu.add(submenu);
					menuItem = new JMenuItem(TR.get("Get a Standard Configuration Variable..."), KeyEvent.VK_S);
					submenu.add(menuItem);
					menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// Offers standard names and remembers the last choice. The
									// callback is queued under the name before the request so the
									// reply finds it.
									final Object selected = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), TR.get("Config Variable"), JOptionPane.PLAIN_MESSAGE, null, new String[] { "Flashing Beacons", "CPLD Version", "GPS Debug", "GPS Read Count", "Reboot Reason", "System Load Average", "Free System Memory", "Free Memory", } , preferences.get("Last Standard Config Variable User Requested", ""));
									final String setting = (selected!=null) ? selected.toString() : null;
									if (setting!=null)
									{
										preferences.put("Last Standard Config Variable User Requested", setting);
										cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>()
											{
												public void run(String value)
												{
													System.out.println(setting+": "+value);
													info(setting+": "+value);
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
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), preferences.get("Last Manual Config Variable User Requested", ""));
									if (setting!=null)
									{
										preferences.put("Last Manual Config Variable User Requested", setting);
										cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>()
											{
												public void run(String value)
												{
													System.out.println(setting+": "+value);
													info(setting+": "+value);
												}
											});
										cms.requestConfigurationVariable(setting);
									}
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// "Foo::bar" sends Foo with the value bar.
									String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)"));
									if (setting!=null)
									{
										String[] nv = setting.split("::");
										cms.sendConfigurationVariable(nv[0], nv[1]);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Send a Command..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String command = JOptionPane.showInputDialog(frame, TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"), preferences.get("Last Manual Command User Sent", ""));
									if (command!=null)
									{
										preferences.put("Last Manual Command User Sent", command);
										try
										{
											// Without the five-colon separator, the whole text is
											// the command and the parameter is empty.
											if (command.indexOf(":::::")==-1)
											{
												cms.sendCommand(command, "");
											}
											else
											{
												String[] nv = command.split(":::::");
												cms.sendCommand(nv[0], nv[1]);
											}
										}
										catch (IOException ex)
										{
											Log.error("CC3000", ex);
										}
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
								}
							}
						});
					
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Fetch a File..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"), preferences.get("Default File Download File", ""));
									if (filename!=null)
									{
										preferences.put("Default File Download File", filename);
										cms.fetchFile(filename);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Upload a File..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									if (uploadFileChooser==null)
									{
										uploadFileChooser = new JFileChooser();
										uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
										uploadFileChooser.setMultiSelectionEnabled(false);
									}
									int ret = uploadFileChooser.showOpenDialog(frame);
									if (ret==JFileChooser.APPROVE_OPTION)
									{
										File f = uploadFileChooser.getSelectedFile();
										// The default target path is the root plus the local file
										// name.
										String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to upload"), "/"+f.getName());
										if (filename!=null)
										{
											cms.putFile(filename, f);
										}
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to upload a file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Set a file executable..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
									if (filename!=null)
									{
										cms.setFileExecutable(filename);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Delete a File..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
									if (filename!=null)
									{
										cms.deleteFile(filename);
									}
								}
								else
								{
									JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to delete file."));
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Get a file MD5..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified filename to md5:"));
									if (filename!=null)
									{
										cms.getFileMD5(filename);
									}
								}
							}
						});
	
					menuItem = new JMenuItem(TR.get("Get a directory listing..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
									if (filename!=null)
									{
										cms.getDirectoryList(filename);
									}
								}
							}
								});
					
					menuItem = new JMenuItem(TR.get("Get a file size..."));
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
									if (filename!=null)
									{
										cms.getFileSize(filename);
									}
								}
							}
								});
					
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Upgrade to Inhouse Release"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									// Differs from the later Check for Updates item only in the
									// second flag.
									cms.checkForUpgrade(true, true);
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									JFileChooser chooser = new JFileChooser();
									chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), "stu"));
									// Accepts .stu files and remembers the folder.
									chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
									int ret = chooser.showOpenDialog(frame);
									if (ret==JFileChooser.APPROVE_OPTION)
									{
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
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String setting = JOptionPane.showInputDialog(frame, TR.get("Which log tags do you want to filter:"), lastLogTagUserRequested);
									lastLogTagUserRequested = setting;
									if (setting!=null)
									{
										// The tags are given as comma-separated text.
										cms.fetchDebugLog(0, setting.split(","), Log.LEVEL_ANY);
									}
								}
							}
						});
					menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									String limit = JOptionPane.showInputDialog(frame, TR.get("Enter a limit on the number of logs to retrieve:"), lastForensicLogLimitUserRequested);
									lastForensicLogLimitUserRequested = limit;
									if (limit!=null)
									{
										// Empty input means 0.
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
					
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								final CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									try
									{
										cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable<InfoFileManagementPacket>()
												{
													public void run(InfoFileManagementPacket packet)
													{
														InfoFileManagementPacket p = packet;
														byte[] data = p.getData();
														
														// Module size is board size divided by modules per
														// row or row count. Example: 48 wide with 8 per row
														// gives 6.
														final PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth, cms.boardHeight, cms.boardWidth/cms.modulesPerRow, cms.boardHeight/cms.rowCount, data);
														if (!v.isEmpty)
															v.show(cms);
													}
												});
									}
									catch (Exception ex)
									{
										Log.warn("CC3000", ex);
									}
								}
							}
						});
					submenu.addSeparator();
					
					menuItem = new JMenuItem(TR.get("Clear Debug Log"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									try
									{
										cms.clearDebugLog();
									}
									catch (Exception ex)
									{
										Log.warn("CC3000", ex);
									}
								}
							}
						});
					
					menuItem = new JMenuItem(TR.get("Clear Local Unit Data Cache"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
	
					menuItem.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent ev)
							{
								CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
								if (cms!=null)
								{
									cms.clearLocalCache();
								}
							}
						});
					menuItem = new JMenuItem(TR.get("Clear Password From Unit"));
					cmsMenuItems.add(menuItem);
					submenu.add(menuItem);
					menuItem.addActionListener(event -> {
						CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						if (cms!=null)
						{
							cms.removeUnitPassword(solarnetAccount);
						}						
					});
			menu.addSeparator();
			menuItem = new JMenuItem(TR.get("Check for Updates"));
			cmsMenuItems.add(menuItem);
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						if (cms!=null)
						{
							cms.checkForUpgrade(true, false);
						}
					}
				});
			if (SolartechVsAgile.solartech) {
				menu.addSeparator();
				
				menuItem = new JMenuItem(TR.get("Provision Unit..."));
				cmsMenuItems.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (cms!=null)
							{
								cms.launchProvisionDialog();
							}
						}
					});
				
				menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
				cmsMenuItems.add(menuItem);
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (cms!=null)
							{
								JFileChooser chooser = new JFileChooser();
								chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), "kbd"));
								chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
								int ret = chooser.showOpenDialog(frame);
								if (ret==JFileChooser.APPROVE_OPTION)
								{
									preferences.put("Keyboard Add-On Directory", chooser.getCurrentDirectory().getAbsolutePath());
									cms.installKeyboard(chooser.getSelectedFile());
								}
							}
						}
					});
			}
			menu.addSeparator();
			
			// Closes the selected unit's tab after disconnecting it.
			menuItem = new JMenuItem(TR.get("Disconnect & Close"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						CmsUnitManagementPane pane = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
						pane.disconnect();
						pane.close();
					}
				});
			
			menu.addSeparator();
			menuItem = new JMenuItem(TR.get("Reboot Unit"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
						if (ret == JOptionPane.YES_OPTION)
						{
							CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
							if (cms!=null)
							{
								cms.rebootUnit();
							}
							else
							{
								JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to reboot it."));
							}
						}
					}
				});
		
			// Fill rest of menu bar with glue
			menuBar.add(Box.createHorizontalGlue());
			menu = new JMenu(TR.get("Help"));
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
			menuBar.add(menu);
			
			menuItem = new JMenuItem(TR.get("Command Center Tutorial"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try {
							// Open the default web browser to the Command Center tutorial
						Desktop.getDesktop().browse(new URI("http://vendor.example/command-center/Command_Center_Tutorial.html"));
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Full Command Center User's Manual"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try {
							// Open the default web browser to the Command Center manual
						Desktop.getDesktop().browse(new URI("http://vendor.example/wp-content/uploads/Command-Center-Manual.pdf"));
					}
					catch (Exception | Error ex) {
						Log.warn("CC3000", ex);
					}
				}
			});
				
			menu.add(new JSeparator());
			
			menuItem = new JMenuItem(TR.get("About..."));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Shows the version, the Java version and the live thread count.
					JOptionPane.showMessageDialog(mainFrame, new StringBuilder()
																							.append("<html>")
																							.append(APP_NAME)
																							.append(TR.get(" version "))
																							.append("1.1.7-inhouse3")
																							.append("<br>(Java version ")
																							.append(System.getProperty("java.version"))
																							.append(")<br>")
																							.append(Thread.activeCount())
																							.append(" active threads.</html>")
																							.toString(), TR.get("About ") + APP_NAME, JOptionPane.INFORMATION_MESSAGE);
				}
			});
			
			JButton eb = new JButton(TR.get("Exit"));
			eb.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					System.exit(0);
				}
			});
			// The account is null at this point in startup; adaptToNewAccount sets the item later.
			setSolarNetMenuBasedOnAccount();
			return menuBar;
		}









	
	

	// Previously selected tabs, most recent first

	private void warn(Throwable ex)
	{
		Log.warn("CC3000",ex);
	}

	/**
	 * Writes the language file that main reads at the next start.
	 */
	public void setInterfaceLanguage(String language)
	{
		try
		{
			FileUtils.writeFile("interface_language.cfg", language);
			alert(TR.get("You must restart the application in order for this change to take effect",language));
		} catch(Exception ex) {
			alert(TR.get("Unable to set the application language:",language)+" "+ex);
		}
	}

	/**
	 * Runs on the event thread, once. It builds all pages and the main tab set, wraps it as the
	 * Assets tab in SMARTZONE mode, and adds the tabs in a fixed order.
	 */
	public void createGUIComponentsIfNecessary()
	{
		if (mainPane != null) return;

		mainTabs = new JTabbedPane();
		
		mainTabs.addChangeListener(this);
		
		for(int i=0;i<10;i++)
		{
			// Alt+1 to Alt+9 select tabs 0 to 8 and Alt+0 selects tab 9. TabChangeAction ignores
			// indexes past the last tab.
			mainTabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt "+i),"Tab "+i);
			mainTabs.getActionMap().put("Tab "+i,new TabChangeAction(i>0?i-1:9));
		}

		libraryManager = new MessageManagementPage(this);
	
		powerManagementPage = new PowerUnitMessageBoardPage(this, solarnetLibrarianProtocol);

		rstManagementPage = new PowerUnitRadarSpeedTrailerPage(this);

		sltManagementPage = new PowerUnitSpeedLimitTrailerPage(this, false, solarnetLibrarianProtocol);
		
		powerArrowBoardPage = new PowerUnitArrowBoardPage(this);

		powerCameraPage = new PowerUnitCameraPage(this);

		solartrakManagementPage = new PowerUnitSolarTrakPage(controlCenter, false, localLibraries);
		
		solarCommTrafficSensorPage = new PowerUnitSolarCommSensorPage(this);

		mapPage = new MapPage(this, solarnetLibrarianProtocol, displayFontManager);

		if (SMARTZONE)
		{
			smartzoneTabs = new JTabbedPane();
			smartzoneTabs.addChangeListener(this::smartzoneTabChanged);
			scenarioPage = new ScenarioPage(solarnetLibrarianProtocol, this);
			smartzoneTabs.addTab(TR.get("Scenarios"), scenarioPage );
			sensorsPage = new SmartZoneSensorsPage();
			smartzoneTabs.addTab(TR.get("Sensors"), sensorsPage);
			jobsitesPage = new JobsitesPage();
			smartzoneTabs.addTab(TR.get("Jobsites"), jobsitesPage);
			// In SMARTZONE mode the unit tabs sit inside an outer tab set under "Assets".
			smartzoneTabs.addTab(TR.get("Assets"), mainTabs);
			mainPane = smartzoneTabs;
		}
		else
		{
			mainPane = mainTabs;
		}
		
		// Tab order fixes the Alt-digit shortcuts: Map is Alt+1, CMS Units is Alt+2, and so on.
		mainTabs.add(TR.get("Map"), mapPage);
		// The map is put in the history first, so the first tab change has a previous tab to
		// deactivate.
		tabHistory.push(mapPage);
		mainTabs.add(TR.get("CMS Units"), powerManagementPage);
		if(rstManagementPage != null)
			mainTabs.add(TR.get("RST"), rstManagementPage);
		if(sltManagementPage != null)
			mainTabs.add(TR.get("SLT"), sltManagementPage);
		mainTabs.add(TR.get("Arrow Boards"), powerArrowBoardPage);
		mainTabs.add(TR.get("Cameras"), powerCameraPage);
		if(solartrakManagementPage != null)
			mainTabs.add(TR.get("SolarTrak"), solartrakManagementPage);
		mainTabs.add(TR.get("SolarComm Traffic Sensors"), solarCommTrafficSensorPage);
	}

	private class TabChangeAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		final int target;

		public TabChangeAction(int tab)
		{
			target=tab;
		} // end constructor

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			if (target<mainTabs.getTabCount())
			{
				mainTabs.setSelectedIndex(target);
			}
		} // end method actionPerformed
	} // end class TabChangeAction

	/**
	 * Opens or shows the management tab for a unit, only for accounts that may configure units.
	 * New tabs use the NTCIP pane for ntcip connections and carry a closeable label.
	 */
	@Override
	public synchronized void manageCmsUnit(UnitData cmsData, boolean switchTo)
	{
		if (!controlCenter.solarnetAccount.canConfigureUnit)
			return;
		
		// -1 means no tab is open yet; equals on UnitData decides this.
		int index = openCmsUnits.indexOf(cmsData);

		if (index == -1)
		{
			boolean disconnect = false;

			String id = cmsData.id;

			JLayeredPane pane;
			if ("ntcip".equals(cmsData.connectionType))
				mainTabs.addTab(id, pane = new CmsNtcipUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			else
				mainTabs.addTab(id, pane = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));

			try
			{
				mainTabs.setTabComponentAt(mainTabs.indexOfTab(id),new CloseableTabLabel(mainTabs, pane));
			} catch (Exception ex)
			{
				Log.error("CC3000",ex);
			} // end catch()
	
			openCmsUnits.add(cmsData);

			if (switchTo)
			{
				cmsUnitMenu.setEnabled(true);

				mainTabs.setSelectedIndex(mainTabs.getTabCount() - 1);
				((ControlCenterTab)pane).activeTab();
			}
		}
		else if (switchTo)
		{
			// The unit already has a tab, so that tab is selected instead of a new one being
			// added.
			mainTabs.setSelectedComponent(findTabComponent(cmsData).getComponent());
		}
	}

	public synchronized static void stopManagingCmsUnit(UnitData cmsData)
	{
		CmsUnitManager manager = controlCenter.findTabComponent(cmsData);
		if (manager != null)
		{
			manager.close();
		}
	}

	/**
	 * Scans the main tabs for a manager whose unit data equals the argument; returns null when
	 * none is open.
	 */
	private CmsUnitManager findTabComponent(UnitData cmsData)
	{
		for (Component comp : mainTabs.getComponents())
		{
			if (comp instanceof CmsUnitManager
				&& cmsData.equals(((CmsUnitManager) comp).getUnitData()))
			{
				return (CmsUnitManager) comp;
			}
		}

		return null;
	}

	/**
	 * The tab is removed first so the previous tab is reselected, then the unit is disconnected
	 * and unregistered everywhere it was listed.
	 */
	public void removeUnit(CmsUnitManager manager)
	{
		removeTab(manager.getComponent());
		manager.disconnect();
		manager.finish();

		openCmsUnits.remove(manager.getUnitData());
		
		SequenceChooser.unsetLibrarian(manager.getUnitData().id);
		SequenceChooser.unsetMediaFetcher(manager.getUnitData().id);

		if (libraryManager != null)
		{
			libraryManager.removeUnit(manager.getUnitData().id);
		}
	}

	/**
	 * Removes a tab. When it is selected, the tab to select next is the most recent earlier entry
	 * still present in mainTabs.
	 */
	private void removeTab(Component tab)
	{
		tabHistory.pop();
		if (mainTabs.getSelectedComponent()==tab)
		{
			Component comp = tabHistory.peek();
			// Entries for tabs that are already gone are popped until one still present is found.
			while( (comp!=null) && (mainTabs.indexOfComponent(comp)==-1) && (! tabHistory.isEmpty()) )
			{
				tabHistory.pop();
				comp = tabHistory.peek();
			}
			if ( (comp!=null) && (mainTabs.indexOfComponent(comp)!=-1) ) mainTabs.setSelectedComponent(comp);
		}
		mainTabs.remove(tab);
	}
	
	/**
	 * Cached map lines for major versions 1 to 3 at indexes 0 to 2, with the time each was last
	 * fetched for If-Modified-Since.
	 */
	private final String[][] upgrade_map_content = { new String[0] , new String[0] , new String[0] };
	private final long[] upgrade_map_fetch_date = { 0L, 0L, 0L };

	private static long cc3000_update_info_fetch_date;
	private static String latestCC3000Version;
	private static String latestCC3000UpdateURL;
	private static UpgradeInfo lastUpgradeInfo;
	

	/**
	 * Tries the URLs for the version and brand in order. A 200 reply replaces the cache, a 304
	 * keeps it, and errors move on to the next URL. It returns the cache, an empty array if never
	 * fetched. majorVersion must be 1 to 3.
	 */
	public final String[] fetchUpgradeMap(int majorVersion, boolean fetchInhouseMap)
	{
		URL[] urls;
		if (SolartechVsAgile.solartech)
		{
			if(fetchInhouseMap)
			{
				urls = TRAFIX_INHOUSE_UPDATE_URLS[majorVersion-1];
			}
			else
			{
				urls = TRAFIX_UPDATE_URLS[majorVersion-1];
			}
		}
		else
		{
			if(fetchInhouseMap)
			{
				urls = AGILITY_INHOUSE_UPDATE_URLS[majorVersion-1];
			}
			else
			{
				urls = AGILITY_UPDATE_URLS[majorVersion-1];
			}
		}


		for (URL url : urls)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// After the first fetch, a conditional request lets the server answer 304.
				if ( upgrade_map_fetch_date[majorVersion-1]>0 ) conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion-1]);
				conn.connect();
				final int response = conn.getResponseCode();
				if ( response == 200 )
				{
					final Object content = conn.getContent();
					if ( content instanceof InputStream )
					{
						upgrade_map_content[majorVersion-1] = FileUtils.slurp((InputStream) content).split("\n");
						upgrade_map_fetch_date[majorVersion-1] = System.currentTimeMillis();
						break;
					} // end if
				} else if ( response == 304 ) {
					break;
				} // end if
				conn.disconnect();
			} catch (UnknownHostException ex) {
				//We probably couldn't find the server but that's okay, we're just going to use the old one.
			} catch (FileNotFoundException ex) {
				Log.error("CC3000",ex);
			} catch (IOException ex) {
				Log.error("CC3000",ex);
			} // end catch()
		} // end for()

		return upgrade_map_content[majorVersion-1];
	}


	private static final class UpgradeInfo
	{
		public String version;
		public String url;
		public String[] jarURLs;
		public String commandLineAugment;
	} // end class UpgradeInfo
	
	/**
	 * The reply is "version<TAB>url". It returns the latest values known, both null if nothing has
	 * been fetched yet.
	 */
	public static final UpgradeInfo fetchCC3000UpgradeMap()
	{
		URL[] urls = SolartechVsAgile.solartech ? CC_3000_UPDATE_URLS : AGILITY_3000_UPDATE_URLS;


		for (URL url : urls)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if ( cc3000_update_info_fetch_date>0 ) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				final int response = conn.getResponseCode();
				if ( response == 200 )
				{
					final Object content = conn.getContent();
					if ( content instanceof InputStream )
					{
						String[] parts = FileUtils.slurp((InputStream) content).split("\t");
						latestCC3000Version = parts[0].trim();
						latestCC3000UpdateURL = parts[1].trim();
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						break;
					}
				}
				else if ( response == 304 )
				{
					break;
				}
				conn.disconnect();
			}
			catch (UnknownHostException ex)
			{
				//We probably couldn't find the server but that's okay, we're just going to use the old one.
			}
			catch (FileNotFoundException ex)
			{
				Log.error("CC3000",ex);
			}
			catch (IOException ex)
			{
				Log.error("CC3000",ex);
			}
		}

		UpgradeInfo info = new UpgradeInfo();
		info.version = latestCC3000Version;
		info.url = latestCC3000UpdateURL;
		return info;
	}

	
	private final static UpgradeInfo fetchCommandCenterUpgradeMap()
	{
		URL[] urls = getUpgradeURLs();

		for (URL url : urls)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if ( cc3000_update_info_fetch_date>0 ) conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				final int response = conn.getResponseCode();
				if ( response == 200 )
				{
					final Object content = conn.getContent();
					if ( content instanceof InputStream )
					{
						String[] lines = FileUtils.slurp((InputStream) content).split("\n");
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						UpgradeInfo info = new UpgradeInfo();
						String[] parts = lines[0].split("\t");
						info.version = parts[0];
						info.url = parts[1];
						// Missing second or third lines give an empty jar list and empty text.
						info.jarURLs = (lines.length>1) ? lines[1].split("\t") : new String[0];
						info.commandLineAugment = (lines.length>2) ? lines[2] : "";
						lastUpgradeInfo = info;
						return info;
					}
				}
				else if ( response == 304 )
				{
					return lastUpgradeInfo;
				}
				conn.disconnect();
			}
			catch (UnknownHostException ex)
			{
				// Server not reachable; try the next URL.
			}
			catch (FileNotFoundException ex)
			{
				Log.error("CC3000",ex);
			}
			catch (IOException ex)
			{
				Log.error("CC3000",ex);
			}
		}

		return null;
	}

	/**
	 * SMARTZONE mode wins; otherwise App.hasThePower or the development preference selects the
	 * development list.
	 */
	static URL[] getUpgradeURLs() {
		URL[] urls = new URL[0];

		if(SMARTZONE) {
			urls = SMARTZONE_UPDATE_URLS;
		} else if(App.hasThePower || preferences.getBoolean("Command Center Use Development Upgrades", false)) {
			urls = COMMAND_CENTER_INHOUSE_UPDATE_URLS;
		} else {
			urls = COMMAND_CENTER_UPDATE_URLS;
		}
		return urls;
	}

	/**
	 * Fetches update info and upgrades when the advertised version is newer. Automatic checks stay
	 * quiet on errors and honour a per-version never-ask preference; a manual check reports every
	 * outcome. A successful upgrade exits the process.
	 */
	private static void checkForApplicationUpdates(boolean notifyIfNone)
	{
		try
		{

			UpgradeInfo uinfo = fetchCommandCenterUpgradeMap();
			if ( uinfo == null )
			{
				if ( notifyIfNone )
				{
					alert(TR.get("Unable to retrieve upgrade information."));
				}
				return;
			}
			String newVersion = uinfo.version;

			if ( ! ( newVersion==null || "".equals(newVersion) ) )
			{
				// When the comparison returns true, the running version counts as current.
				if(Utilities.compareVersions("1.1.7-inhouse3", newVersion))
				{
					if ( notifyIfNone ) info(APP_NAME+" "+TR.get("is up to date."));
					return;
				}
			}
			else
			{
				if ( notifyIfNone ) alert(TR.get("Fetched upgrade information, but it appears to be corrupt. Please try again later."));
				return;
			}

			// The never-ask preference skips only automatic checks.
			if (
					( !notifyIfNone )
					&& preferences.getBoolean("neverask.cc3000::::"+newVersion,false)
				)
			{
				return;
			}

			delayLoginForUpdate();

			upgradeCommandCenter(uinfo);
		}
		catch (InterruptedIOException ex) {}
		catch (Exception ex)
		{
			Log.error("CC3000",ex);
			// An exception here makes initializeNetworkData try the TCP upgrade after login.
			tryUpgradeOverTCP = true;
		} // end catch()


		finally
		{
			// The finally block always ends the first-check state. It wakes the waiter only once
			// the singleton exists.
			initialCheckForUpdateInProgress = false;

			if (controlCenter != null)
			{
				endLoginDelayForUpdate();
			} // end if()
		} // end finally
	} // end method checkForApplicationUpdates


	private static void delayLoginForUpdate()
	{
		synchronized (checkingForUpdateLock)
		{
			// Sets the start time to 60 × 60 × 1000 under the lock.
			checkingForUpdateStartTime = 60 * 60 * 1000; // one hour in milliseconds
		} // end synchronized()
	} // end method delayLoginForUpdate

	private static void endLoginDelayForUpdate()
	{
		synchronized (checkingForUpdateLock)
		{
			// Clearing the start time and calling notifyAll ends waitUntilWeveCheckedForUpdate.
			checkingForUpdateStartTime = -1;
			checkingForUpdateLock.notifyAll();
		} // end synchronized()
	} // endMethod endLoginDelayForUpdate



	/**
	 * Filled on first use by getConfiguration.
	 */
	HashMap<String,String> defaultConfigForMessageRendering;
	
	
	public SolarNetDebugLogViewer debugLogViewer;

	public SolarNetStatusMessageCenter.StatusMessage statusMessage;






	
	/**
	 * Cleared by --temporary-login and --login=, so nothing is saved to preferences.
	 */
	private static boolean rememberLoginCredentials = true;

	/**
	 * Sixteen threads per processor; 4 processors give 64.
	 */
	public static ExecutorService connectorThreadPool = Executors.newFixedThreadPool(
    		16 * Runtime.getRuntime().availableProcessors(),
    		new ThreadpoolThreadFactory("ConnectorPool"));

	/**
	 * Half the processors rounded up: 4 give 2 and 1 gives 1.
	 */
	public static ExecutorService ioThreadPool = Executors.newFixedThreadPool(
    		(1 + Runtime.getRuntime().availableProcessors()) / 2,
    		new ThreadpoolThreadFactory("IOPool"));

	
	/**
	 * -1 means no update check is running.
	 */
	protected static long checkingForUpdateStartTime = -1;

 	static final File f = new File("/home/builder/conditional_test_file.txt");
	
	/**
	 * Runs during class loading. It finds the code location, sets preferences and fills the update
	 * URL tables.
	 */
	static
	{
		String code_dir = ".";
		
		try {
			// For a classes directory the directory itself is used; for a jar, its parent folder.
			// On failure "." is kept.
			File codeFile = new File(new URI(CommandCenter.class.getProtectionDomain().getCodeSource().getLocation().toString()));
			if ( codeFile.isDirectory() ) {
				code_dir = codeFile.getPath();
			} else {
				code_dir = codeFile.getParent();
			}
		} catch ( Exception ex ) {
			Log.error("CC3000", ex);
		}

		applicationCodeLocation = code_dir;

		preferences = getPreferences();

		// Any malformed URL leaves the affected lists empty.
		URL[][] trafixUrls = new URL[0][];
		URL[][] agilityUrls = new URL[0][];
		URL[][] trafixInhouseUrls = new URL[0][];
		URL[][] agilityInhouseUrls = new URL[0][];
		try {
			trafixUrls = 
				new URL[][] {
				{	
					new URL("http://update.signvendor.example/auto_update/trafix-map-1.2.txt"),
					new URL("http://www.signvendor.example/auto_update/trafix-map-1.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/trafix-map-2.2.txt"),
					new URL("http://www.signvendor.example/auto_update/trafix-map-2.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/trafix-map-3.2.txt"),
				},
			};

			agilityUrls = 
				new URL[][] {
				{	
					new URL("http://update.signvendor.example/auto_update/agility-map-1.2.txt"),
					new URL("http://www.signvendor.example/auto_update/agility-map-1.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/agility-map-2.2.txt"),
					new URL("http://www.signvendor.example/auto_update/agility-map-2.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/auto_update/agility-map-3.2.txt"),
				},
			};
			
			trafixInhouseUrls = 
				new URL[][] {
				{	
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt"),
				},
			};
			
			agilityInhouseUrls = 
				new URL[][] {
				{	
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt"),
				},
				{	
					new URL("http://update.signvendor.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt"),
				},
			};
		} catch ( Exception ex ) {
			Log.error("CC3000", ex);
		}

		TRAFIX_UPDATE_URLS = trafixUrls;
		AGILITY_UPDATE_URLS = agilityUrls;
		TRAFIX_INHOUSE_UPDATE_URLS = trafixInhouseUrls;
		AGILITY_INHOUSE_UPDATE_URLS = agilityInhouseUrls;

		URL[] cc3000Urls = new URL[0];
		URL[] agility3000Urls = new URL[0];
		URL[] commandCenterUrls = new URL[0];
		URL[] commandCenterInhouseUrls = new URL[0];
		URL[] smartzoneUrls = new URL[0];
		try {
			cc3000Urls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/cc3000.txt"),
					new URL("http://www.signvendor.example/auto_update/cc3000.txt"),
				};

			agility3000Urls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/agility3000.txt"),
					new URL("http://www.signvendor.example/auto_update/agility3000.txt"),
				};
			
			commandCenterUrls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/command_center.txt"),
					new URL("http://update.signmirror.example/auto_update/command_center.txt"),
					new URL("http://www.signvendor.example/auto_update/command_center.txt"),
				};
			
			commandCenterInhouseUrls = 
				new URL[] {	
					new URL("http://update.signvendor.example/devel_auto_update/command_center.txt"),
					new URL("http://update.signmirror.example/devel_auto_update/command_center.txt"),
					new URL("http://www.signvendor.example/devel_auto_update/command_center.txt"),
				};
			
			smartzoneUrls = 
				new URL[] {	
					new URL("http://update.signvendor.example/auto_update/smartzone.txt"),
					new URL("http://www.signvendor.example/auto_update/smartzone.txt"),
				};
		} catch ( Exception ex ) {
			Log.error("CC3000", ex);
		}

		CC_3000_UPDATE_URLS = cc3000Urls;
		AGILITY_3000_UPDATE_URLS = agility3000Urls;
		COMMAND_CENTER_UPDATE_URLS = commandCenterUrls;
		COMMAND_CENTER_INHOUSE_UPDATE_URLS = commandCenterInhouseUrls;
		SMARTZONE_UPDATE_URLS = smartzoneUrls;
	}

	
	
	/**
	 * Stays true until the first call of checkForApplicationUpdates returns; the wait loop stops
	 * when it is false.
	 */
	private static volatile boolean initialCheckForUpdateInProgress = true;
	
	/**
	 * Downloads the new main jar, plus any listed jars not yet present, into the code directory.
	 * If every download succeeds it writes the new command line and exits with status 1; otherwise
	 * it flags the TCP upgrade.
	 */
	static private void upgradeCommandCenter( UpgradeInfo uinfo ) throws IOException
	{
		Log.info("CC3000", "Attempting to upgrade from %s to %s", "1.1.7-inhouse3", uinfo.version);
		ArrayList<String[]> for_download = new ArrayList<String[]>();
		
		String newVersion = uinfo.version;
		// Example: advertised version N gives CommandCenter-N.jar.
		String new_cc_jar = "CommandCenter-" + newVersion + ".jar";
		String new_cc_file = applicationCodeLocation + File.separator + new_cc_jar;

		for_download.add(new String[] {uinfo.url, new_cc_file});
		
		for ( String url : uinfo.jarURLs )
		{
			String filename = Utilities.extractFilenameFromURL(url);
			String dest_name = applicationCodeLocation + File.separator + filename;
			
			// Extra jars already on disk are skipped.
			if ( !(new File(dest_name)).exists() )
			{
				for_download.add(new String[] {url, dest_name});
			}
		}
		
		boolean errors = false;
		
		for (String[] info : for_download) {
			try {
				URL url = new URL(info[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				int length = connection.getContentLength();
				
				OutputStream out = new FileOutputStream(info[1]);
				
				// The progress dialog appears only if the download lasts longer than 150 ms.
				ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update " + com.seltanex.util.Utilities.extractFilenameFromURL(info[0]), (InputStream) connection.getContent());

				ProgressMonitor monitor = in.getProgressMonitor();
				monitor.setMinimum(1);
				monitor.setMaximum(length);
				monitor.setMillisToDecideToPopup(150); //The popup dialog won't show unless the duration passes this amount

				byte[] buffer = new byte[0x10000];

				int bytes_read;
				// Reads exactly the advertised content length; an early end of stream throws.
				for ( int count = 0; count < length; count += bytes_read )
				{
					bytes_read = in.read(buffer);
					if ( bytes_read < 0 ) {
						throw new IOException(TR.get("the connection closed before the download was complete."));
					}

					out.write(buffer, 0, bytes_read);
				}

				in.close();
				out.flush();
				out.close();
				
			} catch (Exception ex) {
				Log.error("CC3000", ex);
				// One failed file marks the whole upgrade as failed but the other downloads
				// continue.
				errors = true;
			}
		}
		
		if ( !errors ) {
			// Example: with augment "-Xmx1g" the line is "-Xmx1g -jar CommandCenter-N.jar".
			String cl = uinfo.commandLineAugment + " -jar " + new_cc_jar;
			try {
				FileUtils.writeFile(new File("command_line.txt"), cl);
				Log.info("CC3000", "Wrote the command line \"%s\".", cl);
			} catch ( Exception e ) {
				Log.error("Full upgrade downloaded, the new command_line.txt could not be written.", e);
			}
			if (SMARTZONE) {
				info(TR.get("Downloaded new version of SmartZone. Restarting to use new version."));
			}
			else {
				info(TR.get("Downloaded new version of Command Center. Restarting to use new version."));
			}
			Log.info("CC3000", "Upgrade finished. Restarting to launch new version.");
			System.exit(1);
		} else {
			Log.error("CC3000", "Unable to download the upgrade over HTTP.");
			
			tryUpgradeOverTCP = true;
		}
	}
	
	/**
	 * Returns every line of the file in order; a missing file throws IOException to the caller.
	 */
	private String[] readLines( String filename ) throws IOException
	{
		ArrayList<String> lines = new ArrayList<String>();
		
		try ( BufferedReader reader = new BufferedReader(new FileReader(filename)); ) {
			String s;
			while ( (s = reader.readLine()) != null ) {
				lines.add(s);
			}
			
			return lines.toArray(new String[lines.size()]);
		}
	}


	/**
	 * One stage per input row. Seconds text becomes milliseconds, so "2.5" gives 2500; unparsable
	 * text keeps 2000.
	 */
	public SequenceBuffer createSequenceBuffer() {
		SequenceBuffer seq = new SequenceBuffer();
		for (InputComponents cmp : messageComponents) {
			int displayTime = 2000;
			try {
				displayTime = (int) Math.round(1000.0d
						* Double.parseDouble(cmp.messageGroup.secondsInput.getText()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String text = cmp.messageGroup.textInput.getText();
			seq.addStage(new Message(new StaticString(text), text, displayTime),
					displayTime, ((ComboBoxDataString) cmp.specialEffectsInput
							.getSelectedItem()).choice);
		}
		return seq;
	}

	@Deprecated
	public void enableSpecialEffects() {
		specialEffects = true;
	}
	
	@Deprecated
	public void disableSpecialEffects() {
		specialEffects = false;
	}
	
	/**
	 * Defaults are built on first call. An unknown id gives empty text.
	 */
	@Override
	public String getConfiguration(String id) {
		if (defaultConfigForMessageRendering == null) {
			defaultConfigForMessageRendering = new HashMap<String, String>();
			InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
		}
		String val = defaultConfigForMessageRendering.get(id);
		return (val != null) ? val : "";
	}
	
	/**
	 * Shows a modal error on the calling thread and returns only when dismissed, so background
	 * callers such as the login loop pause until then.
	 */
	public static void alert(String text) {
		if (controlCenter != null) {
			JOptionPane.showMessageDialog(controlCenter.mainFrame, text,
					TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(null, text, TR.get("Error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Queued on the event thread, so it returns at once.
	 */
	public static void info(String text) {
		SwingUtilities.invokeLater(new AlertPopup(TR.get("Alert"), text, JOptionPane.INFORMATION_MESSAGE));
	}
	
	/**
	 * Blocks while the remote file is fetched, then shows its trimmed UTF-8 text if it is not
	 * empty.
	 */
	public static void info( CarrierControlProtocol protocol,  String url ) throws MalformedURLException {
		UpgradeManager.SynchronizedRemoteFileRequest fileRequest = new UpgradeManager.SynchronizedRemoteFileRequest(protocol, url);
		byte[] infoBytes = fileRequest.getResponse();

		if ( Objects.nonNull(infoBytes) && infoBytes.length > 0 ) {
			String infoMessage = new String(infoBytes, StandardCharsets.UTF_8).trim();
			if ( !infoMessage.isEmpty() ) {
				info(infoMessage);
			}
		}
	}

	/**
	 * Shows one popup at a time: while one is open, others that run are dropped, not queued.
	 */
	static class AlertPopup implements Runnable
	{
		private static volatile boolean alertInProgress = false;
		private static final Object ALERT_LOCK = new Object();
		
		final String titleText;
		final String text;
		final int type;

		
		public AlertPopup(String text) {
			titleText = TR.get("Error");
			this.text = wrapTextIfAppropriate(text);
			this.type = JOptionPane.ERROR_MESSAGE;
		}

		public AlertPopup(String titleText, String text, int type) {
			this.titleText = titleText;
			this.text = wrapTextIfAppropriate(text);
			this.type = type;
		}
		
		/**
		 * Text already starting with an html tag is kept as is. Text with bold, italic or link
		 * tags is wrapped, so "Click <b>here</b>" becomes "<html>Click <b>here</b></html>".
		 */
		private final static String wrapTextIfAppropriate( String t ) {
			if ( t.startsWith("<html>") || t.startsWith("<HTML>") || t.startsWith("<Html>") ) {
				return t;
			} else if ( (t.indexOf("<i>") != -1) || (t.indexOf("<I>") != -1) || (t.indexOf("<b>") != -1) || (t.indexOf("<B>") != -1) || (t.indexOf("<a href=") != -1) || (t.indexOf("<A HREF=") != -1) ) {
				return "<html>" + t + "</html>";
			} else {
				return t;
			}
		}
		
		@Override
		public void run() {
			boolean ours = false;
			
			synchronized (ALERT_LOCK) {
				if ( !alertInProgress ) {
					ours = true;
					alertInProgress = true;
				}
			}
			
			if ( ours ) {
				// Text longer than 60 characters, text with several lines, or HTML goes into a
				// scrolling 800 × 200 pane; activated links open in the browser.
				if ((text.length() > 60 || text.indexOf('\n') != -1) || text.startsWith("<html>")  )
				{
					final JTextPane t = new JTextPane();
					if ( text.startsWith("<html>") ) {
						t.setContentType("text/html");
					} else {
						t.setContentType("text/plain");
					}
					t.setText(text);
					t.setEditable(false);

					Document doc = t.getDocument();
					if ( doc instanceof HTMLDocument ) {
						((HTMLDocument)doc).getStyleSheet().addRule("body { font-size: 16pt; line-height: 150%; }");
					}

					t.addHyperlinkListener(
							e -> {
								if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
									try {
										Desktop.getDesktop().browse(e.getURL().toURI());
									} catch (IOException | URISyntaxException ex) {
										Log.error("CC3000", ex);
									}
								}
							});

					JScrollPane s = new JScrollPane(t);
					s.setPreferredSize(new Dimension(800, 200));
					
					JOptionPane.showMessageDialog(null, s, titleText, type);
				} else {
					JOptionPane.showMessageDialog(null, text, titleText, type);
				}
			}
			
			// Released in every case, so the next popup can show.
			synchronized (ALERT_LOCK) {
				alertInProgress = false;
			}
		}
	}

	/**
	 * The OperatingEnvironment answers from here are fixed: no local server or source provider,
	 * localhost as host, a shared connection, a full-matrix board, line effects allowed and no
	 * character cells.
	 */
	@Override
	public boolean useLocalServer()
	{
		return false;
	}
	
	@Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		return null;
	}
	
	@Override
	public String getRemoteHostName()
	{
		return "localhost";
	}
	
	@Override
	public DirectConnectionManager getConnectionManager()
	{
		return this.connectionManager;
	}
	
	@Override
	public boolean canDoLineEffects()
	{
		return true;
	}

	@Override
	public String getMessageBoardType() {
		return "fullmatrix";
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		Rectangle[][] result = null;
		return result;
	}

	
	@Override
	public boolean useSharedConnection()
	{
		return true;
	}
	
	
	/**
	 * Event listeners and data-source subscriptions are accepted and ignored.
	 */
	@Override
	public void addListener(EventsPacketHandler h)
	{
	}
	
	@Override
	public void removeListener(EventsPacketHandler h)
	{
	}

	@Override
	public void subscribeToDataSource(java.lang.String[] sourceID, java.lang.String[] argument) {
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
	}

	
	public static ExecutionThreadPool executionUnit = new ExecutionThreadPool();


	
	/**
	 * The reply reaches the accounts page through userList.
	 */
	public void requestSolarnetAccounts() {
		try {
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		} catch (Exception ex) {
			Log.error("CC3000", ex);
		}
	}
	
	/**
	 * Three queries; the replies go to itsDataSources, scenarioList and jobsiteList.
	 */
	public void requestSmartzoneData() {
		try {
			MsgItsDataSources msg;

			msg = new MsgItsDataSources();
			msg.query = true;
			solarnetControlProtocol.sendMessage(msg);

			MsgScenarioList msg2 = new MsgScenarioList();
			msg2.query = true;
			solarnetControlProtocol.sendMessage(msg2);
			
			MsgJobsiteList msg3 = new MsgJobsiteList();
			msg3.query = true;
			solarnetControlProtocol.sendMessage(msg3);
		} catch (Exception | Error ex) {
			Log.error("CC3000", ex);
		}
	}
	
	
	/** Display smartzone info? */
	

	
	
		

	
	
	
	

	
	
	public void updateUsers(HashSet<MsgUserAccount> changed) {
		// Sends each changed account, then asks for the user list so the page shows the server's
		// state.
		try {
			for(MsgUserAccount msgUserAccount : changed)
			{
				Log.info("CC3000","updating user "+msgUserAccount.username +" => "+msgUserAccount);
			
				MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
				
				Log.info("CC3000","Sending %s",msg);
				solarnetControlProtocol.sendMessage(msg);
			}
			
			MsgGetUserList msg = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public void requestSolarnetOrganizations() {
		try {
			MsgGetOrganizationList msg = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public void updateOrganizations(HashSet<MsgOrganizationList.Organization> changed) {
		try {
			// One message object is refilled for each organization before each send; the list is
			// requested afterwards.
			MsgCreateOrganization msg = new MsgCreateOrganization();
			for(MsgOrganizationList.Organization o : changed) {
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
			
			MsgGetOrganizationList getList = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(getList);
		} catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	/**
	 * Looks up the id by name on the organizations page and alerts when the name is unknown.
	 */
	public static void switchToOrganization(String name) {
		final String org_id = controlCenter.organizationsPage.getOrganizationId(name);
		if(org_id == null) {
			alert(TR.get("Unable to find organization") + " " + name);
			return;
		}
		controlCenter.switchOrganization(org_id, name);
	}
	
	/**
	 * Disposes current units, moves to the organization's preferred server when it can connect
	 * there, then asks that server for units, users, library items and settings. The current id
	 * and name are set last.
	 */
	public void switchOrganization(String id, String organizationName) {
		Log.info("CC3000","switchOrganization(%s, %s)", id, organizationName);
		try {
			for(PowerUnit a : assets.values()) {
				a.dispose();
			}
			// Uses the unshuffled pool, so with no reply the first listed server is preferred.
			final String preferred_server_name = queryOrganizationServer(organizationName, SOLARNET_SERVERS);
			String preferred_server = null;
			// When several servers match the prefix, the last match wins.
			for(String s : SOLARNET_SERVERS) {
				if( s.startsWith(preferred_server_name) )
					preferred_server = s;
			}
			if( preferred_server != null ) {
				// Connects when there is no stored stack or its carrier has dropped.
				if( !solarnetConnectionVariables.containsKey(preferred_server) || !solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() ) {
					addConnectionToSolarnetServer(preferred_server);
				}
				// Swaps to the new server only if the connection now exists; otherwise the old
				// protocols stay in use.
				if( solarnetConnectionVariables.containsKey(preferred_server) && solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() ) {
					Log.info("CC3000","switchOrganization: changing the carrier and carrier control protocol");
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
			
			MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
			msg.organization = id;
			solarnetControlProtocol.sendMessage(msg);
			
			MsgGetUnitList getList = new MsgGetUnitList();
			solarnetControlProtocol.sendMessage(getList);
			
			MsgGetUserList getAccounts = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(getAccounts);
			
			solarnetLibrarianProtocol.requestItemList();
			
			makeInitialRequests();
			if( SMARTZONE ) requestSmartzoneData();
			
			// Only organization creators see the organization name in the title.
			if(solarnetAccount.canCreateOrganizations)
				frame.setTitle("Command Center [" + organizationName + "]");

			currentSolarNetOrganizationID = id;
			currentSolarNetOrganizationName = organizationName;
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	/**
	 * Opens a second server connection with the current credentials and builds a full stack for
	 * it. Login is checked before the stack is built. On any failure nothing is stored and the
	 * dialog is closed.
	 */
	private void addConnectionToSolarnetServer(String preferred_server) {
		Log.info("CC3000","switchOrganization: initializing connection to %s (%b, %b)", preferred_server, solarnetConnectionVariables.containsKey(preferred_server), solarnetConnectionVariables.containsKey(preferred_server) ? solarnetConnectionVariables.get(preferred_server).carrierProtocol.connected() : false);
		ConnectingToServerDialog dialog = new ConnectingToServerDialog();
		try {
			dialog.showStatus();
			dialog.setLabel("Contecting To Direct Server");
			dialog.setProgress(0);
			{
				DirectConnectionManager cm = new DirectConnectionManager(preferred_server, 5, null, false);
				cm.connect(null);
				ConnectionManagerConnection c = cm.getConnection(2006);

				dialog.setProgress(1);

				ServerConnectionVariables s = new ServerConnectionVariables();
				//Now connect to the carrier protocols
				CarrierProtocol sncp = new CarrierProtocol(this);
				s.carrierProtocol = sncp;
				s.carrierControlProtocol = new CarrierControlProtocol(sncp, false);
				s.carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());

				MsgLoginResponse loginResponse = sncp.authenticate(serverCredential.organization, serverCredential.username, serverCredential.password, "1.1.7-inhouse3", SMARTZONE,
						c.getInputStream(), c.getOutputStream());

				if(loginResponse.success)
				{
					sncp.connect(c, true);
					sncp.start();

					sncp.setControlChannel(s.carrierControlProtocol);

					s.carrierControlProtocol.start();
					s.statelessUnitMultiplexer = new StatelessUnitMultiplexerProtocol();

					s.mainSolarnetConnection = new StatelessUnitMultiplexedSecureProtocol("");

					s.solarnetControlProtocol = new SolarNetControlProtocol(s.mainSolarnetConnection, 4);
					s.solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
					s.mainSolarnetConnection.setSolarNetControlProtocol(s.solarnetControlProtocol);

					s.solarnetLibrarianProtocol = new EmbededLibrarianProtocol(s.mainSolarnetConnection, 5);
					s.mainSolarnetConnection.setSolarNetLibrarianProtocol(s.solarnetLibrarianProtocol);

					if(s.carrierControlProtocol.registerChannel(s.statelessUnitMultiplexer))
						Log.info("CC3000","Registered the Stateless Unit Multiplexer protocol.");
					else
						Log.error("CC3000","Unable to register ");

					Log.info("CC3000","Registering the stateless unit mulitplexed secure protocol");

					s.statelessUnitMultiplexer.setSecureProtocolVersion(loginResponse.protocolVersion);
					s.statelessUnitMultiplexer.registerUnit(s.mainSolarnetConnection);

					s.mainSolarnetConnection.connect();
					
					solarnetConnectionVariables.put(preferred_server, s);					
				}
				else
				{
					Log.info("CC3000","solarnetCarrierProtocols: Login failed! (%s)",loginResponse.explanation);
				}
			}
		} catch(Exception | Error ex) {
			Log.error("CC3000", ex);
			return;
		} finally {
			dialog.setProgress(3);
		}
	}	
	
	/**
	 * Sends the edited unit data as a create-unit message, the same message type used for new
	 * units.
	 */
	public void updateUnit(UnitData ud)
	{
		try {
			Log.info("CC3000","Updating unit to %s, %s", ud.solarcommID, ud.factorySerialNumber);
			
			MsgCreateUnit msg = new MsgCreateUnit(currentSolarNetOrganizationID != serverCredential.organization ? currentSolarNetOrganizationID : null, ud);
				
			Log.info("CC3000","    with message %s",msg);
			
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	public void setNotifications(MsgSetNotifications msg)
	{
		try { solarnetControlProtocol.sendMessage(msg); }
		catch(Exception ex) { Log.error("CC3000",ex); }
	}

	/**
	 * Runs on the event thread. It adapts the pages, adds or removes the accounts and
	 * organizations tabs by permission, requests data on the IO pool, sets menu visibility from
	 * the account flags and updates the title.
	 */
	private void adaptToNewAccount() {
		try {
			Log.info("CC3000","adaptToNewAccount: %s / %s", serverCredential.organization, serverCredential.username);
			
			if( mapPage == null ) System.out.println("Map Page is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			mapPage			                   .adaptToAccount(solarnetAccount);
			powerManagementPage                .adaptToAccount(solarnetAccount);
			powerArrowBoardPage                .adaptToAccount(solarnetAccount);
			sltManagementPage                  .adaptToAccount(solarnetAccount);
			rstManagementPage                  .adaptToAccount(solarnetAccount);
			solarCommTrafficSensorPage         .adaptToAccount(solarnetAccount);
			
			if( solarnetAccount.canCreateAccounts ) {
				if( accountsPage == null ) accountsPage = new AccountManagementPage(this);
				if( mainTabs.indexOfTab(TR.get("Accounts"))==-1 ) mainTabs.add(TR.get("Accounts"), accountsPage);
			    // Network sends go to the IO pool so the event thread is not blocked.
			    ioThreadPool.submit(this::requestSolarnetAccounts);
			}
			else if( accountsPage != null && mainTabs.indexOfTab(TR.get("Accounts"))!=-1)
				mainTabs.remove(accountsPage);
			
			if( solarnetAccount.canCreateOrganizations ) {
				if( organizationsPage == null ) organizationsPage = new OrganizationManagementPage(this);
				if( mainTabs.indexOfTab(TR.get("Organizations"))==-1 ) mainTabs.add(TR.get("Organizations"), organizationsPage);
				ioThreadPool.submit(this::requestSolarnetOrganizations);
			}
			else if( mainTabs.indexOfTab(TR.get("Organizations"))!=-1 ) {
				mainTabs.remove(organizationsPage);
			}
			
			// The unit list reply is what unitList uses to release the startup lock.
			ioThreadPool.submit( () -> {
				try {
					MsgGetUnitList getList = new MsgGetUnitList();
					solarnetControlProtocol.sendMessage(getList);
					
					MsgGetNotifications getNotifications = new MsgGetNotifications();
					solarnetControlProtocol.sendMessage(getNotifications);
					
					MsgLibraryDescription getLibraryDescription = new MsgLibraryDescription();
					getLibraryDescription.query = true;
					solarnetControlProtocol.sendMessage(getLibraryDescription);

					solarnetLibrarianProtocol.requestItemList();
				} catch(Exception ex1) {
					Log.error("CC3000",ex1);
					alert("Error communicating with server: " + ex1);
				}
			});
			
			// Settings and library items need create-accounts permission, logs need
			// configure-unit, status, terms and release notes need super user, and development
			// releases need create-organizations.
			organizationSettingsMenuItem.setVisible(solarnetAccount.canCreateAccounts);
            solarnetLogsMenuItem.setVisible(solarnetAccount.canConfigureUnit);
            solarnetLibraryBoardMenuItem.setVisible(solarnetAccount.canCreateAccounts);
			solarnetStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			solarnetClearStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
			solarnetTermsOfServiceMenuItem.setVisible(solarnetAccount.isSuperUser);
			commandCenterReleaseNotesMenuItem.setVisible(solarnetAccount.isSuperUser);
			developmentReleasesMenuItem.setVisible(solarnetAccount.canCreateOrganizations);
			// The temporary item is shown only for organization names with either of two fixed
			// prefixes.
			tmpSmartzoneMenuItem.setVisible(serverCredential.organization.startsWith("SolarTech") || serverCredential.organization.startsWith("Solar Technology"));
			Log.info("CC3000","Setting smartzone menu item to %b because organization is %s", tmpSmartzoneMenuItem.isVisible(), serverCredential.organization);

			// Applies the power rule to every registered component.
			for(Component c : powerComponents)
				c.setVisible(solarnetAccount.canCreateOrganizations || App.hasThePower);
			for(Component c : powerAlternativeComponents)
				c.setVisible(!solarnetAccount.canCreateOrganizations && !App.hasThePower);
			
			powerArrowBoardPage.patternChangesEnabled(solarnetAccount.canChangeArrowboardPatterns);

			if( SMARTZONE ) ioThreadPool.submit(this::requestSmartzoneData);
			
			frame.setTitle("Command Center [" + serverCredential.organization + ":" + serverCredential.username + "]");
		}
		catch(Exception ex) { Log.error("CC3000",ex); }
	}
	
	/**
	 * These accessors dereference controlCenter and return its live objects directly.
	 */
	public static CmsUnitsData getUnitsData()
	{
		return controlCenter.unitsData;
	}
	
	public static Map<String,PowerUnit> getAssets()
	{
		return controlCenter.assets;
	}
	
    public static PowerUnit getAsset(String id) {
        return controlCenter.assets.get(id);
    }
	
	/**
	 * Returns a new array of the units' data.
	 */
	public static UnitData[] getAssetsAsUnitData()
	{
		ArrayList<UnitData> list = new ArrayList<UnitData>();
		for(PowerUnit asset : controlCenter.assets.values())
			list.add(asset.unitData);
		
		return list.toArray(UnitData.NULL_ARRAY);
	}
	
	public static AccountManagementPage getAccountPage()
	{
		return controlCenter.accountsPage;
	}

	/**
	 * Sends a new active type-0 unit named by its id. The queued handler only reports failures.
	 */
	public static void createNewUnit(UnitData unit) {
		controlCenter.enqueueResponseHandler( r -> {
			if( !r.success ) alert("Unable to create unit: " + r.reason);
		});
		MsgCreateUnit cu = new MsgCreateUnit(null, unit);
		cu.assetType = 0;
		cu.name = unit.id;
		cu.connectionType = unit.connectionType;
		cu.connectionAddress = unit.connectionAddress;
		cu.password = unit.password;
		cu.description = unit.description;
		cu.active = true;
		try {
			controlCenter.solarnetControlProtocol.sendMessage(cu);
		} catch (IOException ex) {
			Log.warn("CC3000", ex);
		}
	}

    /** If true, use SMARTZONE mode. */





    


    
    


    class MyCarrierControlPacketHandler extends CarrierControlPacketHandler
    {
        /**
         * The viewer is created when the first log reply arrives.
         */
        @Override
        public void debugLog(MsgDebugLog msg)
        {
            if (debugLogViewer == null)
                debugLogViewer = new SolarNetDebugLogViewer(CommandCenter.this);
            debugLogViewer.handleLogs(msg);
        }

        /**
         * Stored for the status-message menu items. It is shown when it has text and no
         * expiration, or one in the future.
         */
        @Override
        public void statusMessage(MsgSetStatusMessage msg) {
            statusMessage = msg.message;
            if (statusMessage != null) {
                long expirationDate = statusMessage.expirationDate;
                String message_text = statusMessage.message;
                if ((expirationDate <= 0 || expirationDate > System.currentTimeMillis()) && (message_text != null && !"".equals(message_text)))
                    info(message_text);
            }
        }

        /**
         * Replies with empty text are ignored; otherwise the request flag picks how the text is
         * shown. Unflagged replies are shown as the upgrade-failure report.
         */
        @Override
        public void debug(MsgDebug msg)
        {
            if (msg.result != null && !"".equals(msg.result))
            {
                if (msg.checkForDuplicateSolarcomms)
                {
                    TextDialog td = new TextDialog("Duplicate Unit Reports", msg.result);
                }
                else if (msg.fetchDuplicateSolarcommsInSolarTechOrganization)
                {
                    String[] ids = msg.result.trim().split("\t");
                    // OK_OPTION and YES_OPTION share the value 0, so Yes confirms.
                    if (JOptionPane.showConfirmDialog(frame, "Eliminate "+ids.length+" duplicates from SolarTech?") == JOptionPane.OK_OPTION)
                    {
                        for (String id : ids)
                        {
                            PowerUnit a = assets.get(id);
                            if (a != null)
                            {
                                // Each duplicate is made inactive and deleted, its connection
                                // details cleared and its id marked, then sent with updateUnit.
                                UnitData ud = new UnitData(a.unitData);
                                ud.active = false;
                                ud.deleted = true;
                                ud.solarnetOrganization = null;
                                ud.connectionAddress = null;
                                ud.connectionType = null;
                                ud.useConnectionlessProtocol = false;
                                ud.password = null;
                                ud.solarcommID = "[deleted duplicate of "+ud.solarcommID+"]";
                                controlCenter.updateUnit(ud);
                                Log.info("CC3000", "Deleted %s", id);
                            }
                            else
                                Log.error("CC3000", "Don't have a unit with ID %s", id);
                        }
                    }
                }
                else if (msg.deleteFontFromDatabase)
                {
                    if (msg.result == null || msg.result.isEmpty())
                    {
                        alert("Font with md5 "+msg.targetDeleteFontMd5+" couldn't be removed.");
                    }
                    else
                    {
                        info("Removed font "+msg.result+", with md5 "+msg.targetDeleteFontMd5+", from the database.");
                    }
                }
                else if (msg.getUnitTimes)
                {
                    TextDialog td = new TextDialog("Organization Unit Time Report", msg.result);
                }
                else
                {
                    TextDialog td = new TextDialog("Failed Upgrade Report", msg.result);
                }
            }
        }

        /**
         * Agreeing sends the message back with agree set and the terms removed; refusing exits the
         * process.
         */
        @Override
        public void termsAndConditions(MsgSetTermsAndConditions msg)
        {
            LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms and Conditions"), msg.terms, TR.get("I Agree"), TR.get("I Refuse"), false, false);
            if (d.queryUser())
            {
                msg.agree = true;
                msg.query = false;
                msg.terms = null;
                msg.smartzone = CommandCenter.SMARTZONE;
                
                try
                {
                    carrierControlProtocol.send(msg);
                }
                catch (Exception | Error ex)
                {
                    Log.warn("CC3000", ex);
                    alert("Unable to record agreement on the server: "+ex);
                }
            }
            else
            {
                alert("We are sorry that you cannot agree to the terms and conditions of using Command Center.");
                System.exit(0);
            }
        }

        @Override
        public void revisionNotes(MsgRevisionNotes msg)
        {
            LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Release Notes"), msg.notes, TR.get("Acknowledge"), TR.get("Review Later"), false, true);
            // Review Later sends nothing.
            if (d.queryUser())
            {
                msg.query = false;
                msg.acknowledgeNotes = true;
                msg.notes = null;
                try
                {
                    carrierControlProtocol.send(msg);
                }
                catch (Exception | Error ex)
                {
                    Log.warn("CC3000", ex);
                    alert("Unable to record review on the server: "+ex);
                }
            }
        }
        
        @Override
        public void badBatteryReport(MsgGetBadBatteryReport msg)
        {
            // A message still marked as a request is sent out; a response with a report opens the
            // dialog, and an empty response alerts.
            if(msg.isRequest())
            {
                try
                {
                    carrierControlProtocol.send(msg);                    
                }
                catch (IOException ex)
                {
                    Log.warn("CC3000", ex);
                    alert("Unable to request Bad Battery Report");
                }
            }
            else if (msg.isResponse() && msg.hasReport())
            {
                List<BadBatteryReportData> report = msg.getReport();
                if(report != null)
                {
                    new BadBatteryReportDialog(frame, currentSolarNetOrganizationName, report).setVisible(true);
                }
            }
            else if (msg.isResponse())
            {
                Log.info("CC3000", "Received an empty BadBatteryRecord Report Response");
                alert("Received an empty Bad Battery Report");
            }
        }
        
        @Override
        public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg)
        {
            Log.info("CC3000", "Received list of software versions");
            
            if(msg.isResponse() && msg.hasVersions())
            {
                JPanel panel = new JPanel(new FlowLayout());
                
                JComboBox<String> comboBox = new JComboBox<>(msg.getVersions().toArray(new String[0]));
                // Defaults to the last version in the list.
                comboBox.setSelectedIndex(msg.getVersions().size()-1);
                panel.add(new JLabel("Find units whose software version is before:"));
                panel.add(comboBox);
                
                int retVal = JOptionPane.showConfirmDialog(null, panel, SoftwareVersionReportDialog.REPORT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

                if(retVal == JOptionPane.OK_OPTION)
                {
                    String selectedTargetSoftwareVersion = (String) comboBox.getSelectedItem();
                    
                    if (selectedTargetSoftwareVersion != null && !selectedTargetSoftwareVersion.isEmpty())
                    {
                        MsgSoftwareVersionReport req = new MsgSoftwareVersionReport();
                        req.setTargetSoftwareVersion(selectedTargetSoftwareVersion);
                        
                        try
                        {
                            carrierControlProtocol.send(req);                    
                        }
                        catch (IOException ex)
                        {
                            Log.warn("CC3000", ex);
                            alert("Unable to request Software Version Report");
                        }
                    }
                }
            }
        }
        
        @Override
        public void getSoftwareVersionReport(MsgSoftwareVersionReport msg)
        {
            if (msg.isResponse() && msg.hasReport())
            {
                new SoftwareVersionReportDialog(frame, msg.getReport()).setVisible(true);
            }
            else if (msg.isResponse())
            {
                Log.info("CC3000", "Received an empty Software Version Report Response");
                alert("Received an empty Software Version Report");
            }
        }
    }           

    /**
     * Only a null protocol means the whole connection closed. Units are told, and a new thread
     * reconnects after one second through connectToSolarNet, which builds a new stack.
     */
    @Override
	public void connectionClosed(SecureProtocol p)
	{
		if (p == null)
		{
			Log.info("CC3000", "Connection closed!!!!!");
			
			for(PowerUnit u: assets.values())
			{
				u.connectionClosed();
			}
			
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					Utilities.sleep(1000);
					try
					{
						connectToSolarNet();
					}
					catch(Exception | Error e)
					{
						Log.error("CC3000", e);
					}
				}
			}).start();
		}
	}


    public static void unitTransientDataChanged()
	{
		if (controlCenter.mapPage != null) controlCenter.mapPage.unitTransientDataChanged();
		if (controlCenter.powerManagementPage != null) controlCenter.powerManagementPage.unitTransientDataChanged();
	}

    /**
     * Sends the family with query false and width -1.
     */
    public void setLibraryFontFamily(String fontFamily)
    {
        try
        {
            System.out.println("Setting the font family to "+fontFamily);
            MsgLibraryDescription msg = new MsgLibraryDescription();
            msg.query = false;
            msg.width = -1;
            msg.fontFamily = fontFamily;
            solarnetControlProtocol.sendMessage(msg);
        }
        catch (Exception ex)
        {
            Log.error("CC3000", ex);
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
     * Fills sizes[0..2] from the board size using nested thresholds. When not editing, height
     * limits scale by (frame height − 400) / 600. Example: at a 1000-tall frame a 48 × 27 board
     * gives 4, 2, 2; at 700 tall it gives 2, 1, 1. sizes needs three slots.
     */
    public static void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
    {
        Dimension d = controlCenter.mainFrame.getSize();
        double heightFactor = ((double)d.height-400) / 600.0;
        
        if(!editing)
        {
            if (boardWidth<=200 && boardHeight<=130*heightFactor)
            {
                if (boardWidth<=120 && boardHeight<=90*heightFactor)
                {
                    if (boardWidth<=90 && boardHeight<=70*heightFactor)
                    {
                        if (boardWidth<=80 && boardHeight<=40*heightFactor)
                        {
                            if (boardWidth<=64 && boardHeight<=32*heightFactor)
                            {
                                sizes[0] = 4;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            }
                            else
                            {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        }
                        else
                        {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    }
                    else 
                    {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 0;
                    }
                }
                else
                {
                    sizes[0] = 1;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            }
            else // major size
            {
                sizes[0] = 1;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        }
        else
        {
            // Editing uses the fixed limits without the height factor.
            if (boardWidth<=200 && boardHeight<=130)
            {
                if (boardWidth<=120 && boardHeight<=90)
                {
                    if (boardWidth<=90 && boardHeight<=70)
                    {
                        if (boardWidth<=80 && boardHeight<=40)
                        {
                            if (boardWidth<=64 && boardHeight<=32)
                            {
                                sizes[0] = 5;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            }
                            else
                            {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        }
                        else
                        {
                            sizes[0] = 3;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    }
                    else 
                    {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                    }
                }
                else
                {
                    sizes[0] = 2;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            }
            else // major size
            {
                sizes[0] = 2;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        }
    }

	public static void debugUnit(PowerUnit entry)
	{
		try
		{
			MsgDebugUnit msg = new MsgDebugUnit();
			msg.unitID = entry.solarnetID;
			controlCenter.solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception | Error o)
		{
			Log.error("CC3000", o);
		}

	}

    public static void handleConnectionlessProtocol(PowerUnit entry)
    {
        try
        {
            MsgConnectionlessProtocol msg = new MsgConnectionlessProtocol();
            msg.unitID = entry.solarnetID;
            msg.networkID = "solarnet";
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        }
        catch(Exception | Error o)
        {
            Log.error("CC3000", o);
        }
    }

    public static void showUnitPositionHistoryDialog()
    {
        controlCenter.unitPositionHistoryDialog.show();
    }

    public static String getCurrentServer()
    {
        return controlCenter.currentServer;
    }
    /**
     * Components registered here take effect at the next adaptToNewAccount.
     */
    public static void addPowerComponent(Component c)
    {
        controlCenter.powerComponents.add(c);
    }

    public static void addPowerAlternativeComponent(Component c)
    {
        controlCenter.powerAlternativeComponents.add(c);
    }

	public static MsgUserAccount getSolarNetAccount()
	{
		return controlCenter.solarnetAccount;
	}

	/**
	 * Returns the legacy library, which may be null.
	 */
	@Override
	public LibrarianProtocol getLibrarian()
	{
		return localLibraries;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
		// Do nothing.
	}

	/**
	 * Must be called before sending the request whose MsgResponse it handles.
	 */
	public void enqueueResponseHandler(AugmentedRunnable<MsgResponse> r)
	{
		messageResponseQueue.add(r);
	}

    public static void setCurrentTab(int i)
    {
        controlCenter.mainTabs.setSelectedIndex(i);
    }

    public static void setMessageBoardQuickFilterText(String text)
    {
    	controlCenter.powerManagementPage.searchField.setText(text);
    }


    public static void setRSTQuickFilterText(String text)
    {
        controlCenter.rstManagementPage.searchField.setText(text);
    }

    public static void setSLTQuickFilterText(String text)
    {
        controlCenter.sltManagementPage.searchField.setText(text);
    }

	public static void sendControlMessage(SolarNetControlMessage message) throws IOException
	{
		controlCenter.solarnetControlProtocol.sendMessage(message);
	}

	public static InputStream getResourceAsStream(String resourceName)
	{
		return controlCenter.getClass().getClassLoader().getResourceAsStream(resourceName);
	}

    /**
     * In a headless environment the platform throws HeadlessException, which ends up in the
     * fallback.
     */
    public static Rectangle getMaximumWindowBounds()
    {
        try
        {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        catch(Exception | Error e)
        {
            Log.error("CC3000", e);
            // Return something as a fallback.
            return new Rectangle(0, 0, 1920, 1080);
        }
    }


}
