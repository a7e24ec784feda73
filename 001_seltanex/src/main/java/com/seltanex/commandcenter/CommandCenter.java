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

/**
 * This is the application's main window and entry point; main parses the flags into static state
 * and then builds the frame on the Swing thread.
 */
public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
    private static final String PREF_USE_CC_INHOUSE_RELEASES = "Command Center Use Development Upgrades";
	private static final String PREF_USE_CC_PRE_RELEASES = "Command Center Use Pre-Release Upgrades";

	public static String[] SOLARNET_SERVERS = { "server1.example", "server2.example" };
    
    
	public static final String VERSION = "1.2.0-inhouse1";

    final Vector<InputComponents> messageComponents;
    final String controlCenterGraphicsDirectory;
    boolean specialEffects;
	public static int connectionTimeout = 120;
	
	private final CmsUnitsData unitsData;
	List<UnitData> openCmsUnits; // the subset of units to be shown to the user

	private static final File CC_APP_ICON_FILE = new File("solartech.png");
	private static final File SZ_APP_ICON_FILE = new File("smartzone.png");

	public static String APP_NAME;
	public static String CMS_NAME;
	private static final String LOG_ID = "CC3000";
	public static boolean SMARTZONE = false;
	
	public static boolean OSX = isOSX();
	
	// main frame objects
    static JFrame frame;
	public JFrame mainFrame;
	JTabbedPane mainTabs;
	JScrollPane mainScrollPane;
	JTabbedPane topLevelTabs = null;
    public SignPanelManagementPage managementPane;
	public JobsitesPage jobsitesPage = null;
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
	
	private JMenu cmsUnitMenu;
	private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<JMenuItem>();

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
	
	
	private String lastLogTagUserRequested = "";

	JButton manageUnitsButton;
    JButton exitButton;
    JPanel unitsPanel;
    OrganizationSettingsDialog organizationSettingsDialog = null;

    Map<String,Integer> currentNonDefaultLogLevels = null;
    
    private String commPort;
    private String commSpeed;

    private static final ArrayList<Consumer<MsgItsDataSources>> itsDataSourceHandlers = new ArrayList<>();
    public final LocalDisplayFontManager localFontManager;

   // Units that have been newly queried.
    // Used to determine when to ask each power unit for its font list.
    public static ArrayList<PowerUnit> newlyViewedUnits = new ArrayList<PowerUnit>();
    /**
     * These two lists are static and shared by every part of the program, not one per window.
     */
    public static ArrayList<PowerUnit> selectedUnits = new ArrayList<PowerUnit>();
    static CommandCenter controlCenter; 
    private static boolean noAutomaticLogin = false;
    private static boolean manualPassword = false;
    private static boolean use_login_flag_values = false;
    private SolarNetLogDialog solarnetLogDialog;
    
    /**
     * Assigned in a static initializer, together with the other static finals declared without a
     * value.
     */
    private static final String applicationCodeLocation;

	public static LocalDisplayFontManager displayFontManager;
	
    private int localBoardWidth =48; // for local spanish board controls
    private int localBoardHeight =27; // for local spanish board controls
    private String localModuleType = "V3/V4/V5";
    private String localSizeString = "3x8";
    
    final LibrarianProtocol localLibraries;
    private final DirectConnectionManager connectionManager;

    public static final String COMM_PORT_CFG_FILE = "comm_port.cfg";
    public static final String COMM_SPEED_CFG_FILE = "comm_speed.cfg";
    public static final String LOCAL_BOARD_CFG_FILE = "local_board.cfg";
    public static Preferences preferences;
    
	
	/**
	 * Preferences are stored per user under this class's package node; main swaps in the SmartZone
	 * node when SMARTZONE is set.
	 */
	protected static Preferences getPreferences() {
		return Preferences.userNodeForPackage(CommandCenter.class);
	}

	public WaitLock unitsLoadedLock = new WaitLock();
	private WaitLock initialRequestLock = new WaitLock();
	public volatile ServerCredential serverCredential;
	
	public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public JMenu solarnetMenu;
	protected String lastForensicLogLimitUserRequested = "0";
	public static volatile CarrierProtocol solarnetCarrierProtocol;
	public static volatile CarrierControlProtocol carrierControlProtocol;
	
	private static boolean rememberLoginCredentials;
	HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();

	public OrganizationPerformanceReportDialog reportDialog;
	public UnitDisplayHistoryDialog displayDialog;
	
	public static boolean requireSelectionToAct;
	private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<>();
	private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
	private JMenuItem logoutMenuItem;
	private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();
	private JMenuItem solarnetLogsMenuItem;
	private JMenuItem solarnetLibraryBoardMenuItem;
	public static ExecutorService connectorThreadPool;
	public static ExecutorService ioThreadPool;

	private static String loginOrganizationOverride;
	private static String loginUsernameOverride;
	private static String loginPasswordOverride;
	private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;
	public MsgOrganizationSettings organizationSettings;
	private JMenuItem solarnetStatusMessageMenuItem;
	protected static long checkingForUpdateStartTime;
	private static final Object checkingForUpdateLock;
	private final ArrayList<Component> powerComponents = new ArrayList<>();
	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>();
	protected FindUnitDialog findUnitDialog;
	public MsgSetNotifications.NotificationGroup.Notification[] globalNotifications =
			new MsgSetNotifications.NotificationGroup.Notification[0];
	private JMenuItem solarnetClearStatusMessageMenuItem;
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>();
	private SmartZoneSensorsPage sensorsPage;
	/**
	 * Arguments are passed through to RateLimitPool as they stand: 16, 60000 ms, 16 and 0 ms.
	 */
	private final RateLimitPool connectionPool = new RateLimitPool(16, 60000L, 16, 0L);

	private static final int UPGRADE_TIMEOUT = 6000;

	private StatelessUnitMultiplexerProtocol statelessUnitMultiplexer;
	private JMenuItem menuItemDigiModems;
	public static SmartZoneDemoManager demoCreator;
	public static volatile MsgExecutionRecord mostRecentSmartZoneExecutionRecord;
	public static final boolean trafficServiceUserInterfaceEnabled;
	static final File f;
	
	/**
	 * This always returns true, so trafficServiceUserInterfaceEnabled is always on.
	 */
	private static boolean checkIfTrafficServiceUserInterfaceEnabled() {
		return true;
	}
	
	/**
	 * Holds the protocol objects for one server connection, so several servers can be kept apart
	 * in solarnetConnectionVariables.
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

	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}
	
	private PauseOnInactivity pauseOnInactivity;
	
	private static final URL[][] TRAFIX_UPDATE_URLS;

	private static final URL[][] AGILITY_UPDATE_URLS;
	
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;

	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	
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
	
	public static void main(String[] args) 
	{

		Log.info(LOG_ID, "Command Center Starting.");
		
		try
		{
			String java_version = System.getProperties().getProperty("java.version");
			if (java_version.indexOf('-') == -1)
			{
				String[] parts = java_version.split("\\.");
				System.out.println(java_version + " => " + Arrays.toString(parts));
				// Pre-Java-9 versions report as "1.x.y", so the major number is in parts[1]; for
				// "1.7.0_80" that is 1 and 7, which triggers the alert. Versions like "11.0.2"
				// give parts[0] = 11 and pass. A one-part version such as "17" throws on parts[1],
				// and the catch below only logs it.
				if (Integer.parseInt(parts[0]) <= 1 && Integer.parseInt(parts[1]) < 8)
				{
					alert("Your Java version appears to be lower than Java 8, "
							+ "which is required to run Command Center.");
				}
			}
			else
			{
				// A version with a dash, such as "9-ea" or "17-internal", carries its major number
				// before the first dash, so "9-ea" gives 9 and passes.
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
		
		if (new File("debug.txt").exists())
		{
			Log.info(LOG_ID, "debug.txt exists, adding shutdown hook");
			// Only when debug.txt is present in the working directory, every thread's stack is
			// dumped at JVM exit so a hung or stuck shutdown can be inspected afterwards.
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
		
		// SMARTZONE is still at its initial value here, since no argument sets it, so this picks
		// the Command Center preference node unless something sets SMARTZONE before main runs.
		preferences = SMARTZONE ? SmartZone.getPreferences() : getPreferences();
		
		try
		{
			Log.info(LOG_ID, "Command Center "+VERSION);
			// Hide login credentials passed on the command line
			String[] loggedArgs = args.clone();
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
			if(arg.startsWith("--login=")) {
				// The value after "--login=" must be organization:username:password. Fewer than
				// three fields throws ArrayIndexOutOfBoundsException and aborts main, and a
				// password containing ':' is cut at the first colon.
				String[] info = arg.substring(8).split(":");
				use_login_flag_values = true;
				// An explicit login wins over an earlier --no-auto-login or --temporary-login, and
				// its credentials are never remembered. Flags are applied in order, so a later
				// --no-auto-login turns automatic login off again.
				noAutomaticLogin = false;
				rememberLoginCredentials = false;
				loginOrganizationOverride = info[0];
				loginUsernameOverride = info[1];
				loginPasswordOverride = info[2];
			}
			
			if(arg.startsWith("--server=")) {
				// A comma list replaces the built-in server list entirely; "--server=a,b" gives
				// exactly {"a", "b"}.
				SOLARNET_SERVERS = arg.substring(9).split(",");
			}
			
			if("--osx".equals(arg))
			{
				// Forces the macOS settings even when os.name did not match in isOSX(); it has to
				// come before the look-and-feel block below, which reads OSX.
				OSX = true;
			}
		}
	
		// These system properties are set before the first Swing or AWT class is used, because the
		// toolkit reads them only once, when it starts up.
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
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
			
			// Extra tweaks for OSX
			if (OSX)
			{
				Log.info(LOG_ID, "Running with MacOS settings");
				// The macOS key strokes are added to the Nimbus input maps, so this must run after
				// setLookAndFeel; changing the look and feel later would replace these maps.
				addMacOSKeyStrokes((InputMap) UIManager.get("TextField.focusInputMap"));
				addMacOSKeyStrokes((InputMap) UIManager.get("TextPane.focusInputMap"));
				addMacOSKeyStrokes((InputMap) UIManager.get("TextArea.focusInputMap"));
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		setupTrustStore();
		
		APP_NAME = "Command Center";
		CMS_NAME = "CMS";

		SequenceRendererThreadPool.setCapacity(-1);
		
    	// slurpAnyway is used so a missing file does not stop startup; an empty result keeps the
    	// translation default language.
    	String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));
    	
    	// Load message translations and select the configured language, if any.
    	TR.loadTranslations();
    	if(!"".equals(language)) {
    		TR.setLanguage(language);
    	}
    	
    	// The setting defaults to true when it has never been stored.
    	requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);
    	
    	// All window building is handed to the event dispatch thread; everything above runs first
    	// on the main thread, so preferences, language and look and feel are already in place when
    	// the frame is created.
    	SwingUtilities.invokeLater(CommandCenter::createWindowFrame);
	}

	/**
	 * Any os.name that contains "mac" or "darwin", ignoring case, counts as macOS. When the
	 * property is missing, "generic" is used and the result is false. This runs during class
	 * initialization, before main's "--osx" flag can override it.
	 */
	private static boolean isOSX() {
		// Locale.ENGLISH keeps toLowerCase independent of the user's locale, so the "mac" match
		// does not depend on locale-specific case rules.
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

	

}
