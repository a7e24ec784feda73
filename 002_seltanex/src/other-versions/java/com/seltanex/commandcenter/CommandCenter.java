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

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
	private static final class ServerConnectionVariables
	{
		CarrierProtocol                     carrierProtocol;
		CarrierControlProtocol              carrierControlProtocol;
		StatelessUnitMultiplexerProtocol    statelessUnitMultiplexer;
		StatelessUnitMultiplexedSecureProtocol mainSolarnetConnection;
		SolarNetControlProtocol             solarnetControlProtocol;
		EmbededLibrarianProtocol            solarnetLibrarianProtocol;
	}

	public static class ServerCredential
	{
		public String organization;
		public String username;
		public String password;
	}
	private static final String  PREF_USE_CC_INHOUSE_RELEASES   = "Command Center Use Development Upgrades";
	public  static       String[] SOLARNET_SERVERS              = {
	        "server1.signhost.example",
            "server2.signhost.example"
    };
	public  static final String  VERSION 			            = "1.1.7-inhouse3";
	private static final File    CC_APP_ICON_FILE                    = new File( "solartech.png" );
	private static final File    SZ_APP_ICON_FILE                    = new File( "smartzone.png" );
	public  static       String  APP_NAME;
	public  static       String  CMS_NAME;
	private static final String  LOG_ID 			            = "CC3000";


	public static boolean SMARTZONE = false;

	/**
	 * This is detected once at class load and can still be forced true by --osx in main.
	 */
	public static boolean OSX = isOSX();

	final   Vector<InputComponents> messageComponents;
	final   String                  controlCenterGraphicsDirectory;
	boolean specialEffects;

	/**
	 * No unit is stated for this value, and main does not change it.
	 */
	public  static int connectionTimeout		= 120;

	private final CmsUnitsData unitsData;

	List<UnitData> openCmsUnits;

	//Our interface
	static JFrame frame;
	public  JFrame                             mainFrame;

	JTabbedPane                                mainTabs;
	JScrollPane                                mainScrollPane;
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
	JFileChooser uploadFileChooser;
	private JMenu cmsUnitMenu;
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
	private String lastLogTagUserRequested = "";

	JButton manageUnitsButton;
	JButton exitButton;

	JPanel unitsPanel;
	private String                                 commPort;
	private String                                 commSpeed;

	public final LocalDisplayFontManager localFontManager;

	/**
	 * These static lists are shared across the whole application rather than held per window.
	 */
	public static ArrayList<PowerUnit> newlyViewedUnits = new ArrayList<>();
	public static ArrayList<PowerUnit> selectedUnits = new ArrayList<>();

	private static CommandCenter controlCenter;

	// Hidden configuration options.  These are undocumented features which are available
	// if someone passes them as command-line arguments when starting Command Center.
	private static boolean noAutomaticLogin = false;
	private static boolean manualPassword   = false;
	private static boolean use_login_flag_values = false;

	private SolarNetLogDialog solarnetLogDialog;
	private static final String         applicationCodeLocation;
	public static       LocalDisplayFontManager displayFontManager;
	private int localBoardWidth 	= 48;
	private int localBoardHeight 	= 27;
	private String localModuleType 	= "V3/V4/V5";
	private String localSizeString 	= "3x8";

	final LibrarianProtocol localLibraries;

	private final DirectConnectionManager connectionManager;

	public static final String COMM_PORT_CFG_FILE 	= "comm_port.cfg";
	public static final String COMM_SPEED_CFG_FILE 	= "comm_speed.cfg";
	public static final String LOCAL_BOARD_CFG_FILE 	= "local_board.cfg";

	public static Preferences preferences;

	private static final int UPGRADE_TIMEOUT = 6000;

	protected static Preferences getPreferences() {
		return Preferences.userNodeForPackage( CommandCenter.class );
	}

	public WaitLock unitsLoadedLock = new WaitLock();

	public volatile ServerCredential                 serverCredential;
	public volatile EmbededLibrarianProtocol         solarnetLibrarianProtocol;
	public          JMenu                            solarnetMenu;
	protected       String                           lastForensicLogLimitUserRequested = "0";

	public volatile static CarrierProtocol solarnetCarrierProtocol;
	public volatile static CarrierControlProtocol carrierControlProtocol;
	private static boolean rememberLoginCredentials;
	HashMap<String, PowerUnit> assets = new HashMap<>();

	public static boolean requireSelectionToAct;
	private final ArrayDeque<ServerCredential>                credentialQueue             = new ArrayDeque<>( );
    private final ArrayDeque<AugmentedRunnable<MsgResponse>>  messageResponseQueue        = new ArrayDeque<>( );
	private JMenuItem                                         logoutMenuItem;
	private final ArrayDeque<Component>                       tabHistory                  = new ArrayDeque<>( );
	private JMenuItem                                         solarnetLogsMenuItem;
	private JMenuItem                                         solarnetLibraryBoardMenuItem;
	public static ExecutorService                            connectorThreadPool;
	public static ExecutorService                            ioThreadPool;
	private static String                                     loginOrganizationOverride;
	private static String                                     loginUsernameOverride;
	private static String                                     loginPasswordOverride;
	private LibraryDisplayPanelConfigDialog                   libraryDisplayPanelConfigurationDialog;
	public  MsgOrganizationSettings                          organizationSettings;
	private JMenuItem                                         solarnetStatusMessageMenuItem;
	private JMenuItem                                         solarnetClearStatusMessageMenuItem;
	protected static long                                     checkingForUpdateStartTime;
	private static final Object                               checkingForUpdateLock;

	private final ArrayList<Component> powerComponents = new ArrayList<>( );

	private final ArrayList<Component> powerAlternativeComponents = new ArrayList<>( );

	protected FindUnitDialog                                findUnitDialog;
	public    MsgSetNotifications.NotificationGroup.Notification[] globalNotifications = new MsgSetNotifications.NotificationGroup.Notification[ 0 ];
	private final HashMap<String, ServerConnectionVariables> solarnetConnectionVariables = new HashMap<>( );
	private SmartZoneSensorsPage                            sensorsPage;
	private final RateLimitPool                               connectionPool              = new RateLimitPool( 16, 60_000L, 16, 0L );
	private StatelessUnitMultiplexerProtocol                statelessUnitMultiplexer;

	public static SmartZoneDemoManager demoCreator;

	static final File f;

	private static final URL[][] TRAFIX_UPDATE_URLS;
	private static final URL[][] AGILITY_UPDATE_URLS;
	private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
	private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_UPDATE_URLS;
	private static final URL[] COMMAND_CENTER_INHOUSE_UPDATE_URLS;
	private static final URL[] SMARTZONE_UPDATE_URLS;

	public static void main( String[] args )
	{
		Log.info(LOG_ID, "Command Center Starting.");

		try
		{
			String java_version = System.getProperties().getProperty("java.version");
			// Versions without a dash are parsed numerically. A legacy string such as "1.7.0_80"
			// splits into 1 and 7 and triggers the alert. A modern one such as "11.0.2" starts
			// above 1, so the && short-circuits and parts[1] is never read. That also covers a
			// bare "9", which has only one part.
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
				// Versions with a dash, such as "17-ea", are judged by the leading number alone,
				// so 17 passes and "7-ea" would alert.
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

		// Stack dumping is enabled only by the presence of debug.txt in the working directory, not
		// by a flag.
		if(new File("debug.txt").exists())
		{
			// At JVM exit the hook writes every live thread's stack to a fixed file, with blank
			// lines between threads. This helps diagnose hangs on shutdown. A write failure is
			// logged and does not block exit.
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

		// This is read before the arguments are parsed, so no command-line flag can change which
		// preference node is used.
		preferences = SMARTZONE ? SmartZone.getPreferences() : getPreferences();

		try
		{
			Log.info(LOG_ID, "Command Center " + VERSION);
			Log.info(LOG_ID, "Starting. Arguments: " + Arrays.toString( args ));
			Log.info(LOG_ID, "JVM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
			// Environment logging is wrapped so that a failure to query the screen cannot abort
			// startup.
			Log.info(LOG_ID, "Screen Size: " + getMaximumWindowBounds());
		}
		catch (Exception|Error ex)
		{
			Log.error(LOG_ID, ex);
		}

		// When command_line.txt exists its contents are logged verbatim. When it is absent only a
		// note is logged, and both cases continue.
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

		// Flags are applied in order and later ones win. For example, "--login=..." followed by
		// "--temporary-login" ends with automatic login off again, while the reverse order leaves
		// it on.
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

			// A temporary login also stops credentials from being remembered, unlike plain
			// --no-auto-login.
			if ( "--temporary-login".equals(arg) )
			{
				noAutomaticLogin = true;
				rememberLoginCredentials = false;
			}

			if ( "--manual-password".equals( arg ) )
			{
				manualPassword   = true;
			}
			// 8 is the length of "--login=". The rest is expected as
			// organization:username:password separated by colons. Using these values turns
			// automatic login back on but never remembers them.
			if(arg.startsWith( "--login=" ))
			{
				String[] info = arg.substring(8).split(":");
				use_login_flag_values = true;
				noAutomaticLogin = false;
				rememberLoginCredentials = false;
				loginOrganizationOverride = info[0];
				loginUsernameOverride = info[1];
				loginPasswordOverride = info[2];
			}
			// 9 is the length of "--server=". A comma-separated list replaces the whole built-in
			// server list rather than adding to it.
			if(arg.startsWith("--server="))
			{
				SOLARNET_SERVERS = arg.substring(9).split(",");
			}
			// This forces the macOS key bindings even when the os.name check did not detect a Mac.
			if("--osx".equals(arg))
			{
				OSX = true;
			}
		}

		// These properties are set before any Swing component is created, since the toolkit reads
		// them when it first starts.
		System.setProperty("awt.useSystemAAFontSettings","on");
		System.setProperty("swing.aatext", "true");
		System.setProperty("java.awt.Window.locationByPlatform", "true");

		try
		{
			// Nimbus is used when it is installed. Otherwise the default look and feel stays, and
			// the break stops at the first match.
			for ( UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels() )
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel( info.getClassName() );
					break;
				}
			}
			// The macOS keystrokes are added to the input maps of the look and feel just selected,
			// so they must follow setLookAndFeel.
			if(OSX)
			{
				Log.info(LOG_ID, "Running with MacOS settings");
				addMacOSKeyStrokes ((InputMap) UIManager.get("TextField.focusInputMap"));
				addMacOSKeyStrokes ((InputMap) UIManager.get("TextPane.focusInputMap"));
				addMacOSKeyStrokes ((InputMap) UIManager.get("TextArea.focusInputMap"));
			}
		}
		catch ( Exception|Error ex ) { Log.error(LOG_ID, ex); }

		// The trust store is set up before the window is created and therefore before any server
		// connection is attempted.
		setupTrustStore();

		APP_NAME = "Command Center";
		CMS_NAME = "CMS";
		SequenceRendererThreadPool.setCapacity(-1);
		// slurpAnyway is used so that a missing language file does not fail startup. Translations
		// load first and the language is switched only when the file gave a non-empty value.
		// Otherwise the default language stays.
		final String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));
		TR.loadTranslations();
		if(!"".equals(language))
		{
			TR.setLanguage(language);
		}

		// This defaults to true when the preference has never been stored.
		requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);

		// The window is built on the event dispatch thread. main returns after scheduling it, and
		// all setup above completes first.
		SwingUtilities.invokeLater( () -> CommandCenter.createWindowFrame());
	}

	/**
	 * The OS name is lower-cased with a fixed English locale so the match does not depend on the
	 * user's locale. "generic" is the fallback when os.name is unset, and it matches neither name,
	 * so the result is false.
	 */
	private static boolean isOSX()
	{
		final String os = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
		Log.info(LOG_ID, "OS: " + os);
		return os.contains("mac") || os.contains("darwin");
	}

}
