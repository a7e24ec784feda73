/*
 * Runs the desktop application that manages message sign units. main reads startup settings, may
 * hand off to a newer jar that was already downloaded, and then calls createAndShowGUI, which
 * builds one ControlCenter, its menu bar and a tabbed window. The constructor starts a background
 * update check that createAndShowGUI waits on, and loads fonts, the simulated board size, the
 * local message libraries and the password-protected unit list. Each opened unit gets a
 * CmsUnitManagementPane tab, and the unit menu's actions cast the selected tab to that pane.
 * Static fields such as controlCenter, frame and preferences are shared by the static helpers, so
 * those helpers need createAndShowGUI to have run first.
 */
package com.seltanex.cc3000;

import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.SolarNetLogDialog;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.CloseableTabLabel;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.StatusMessage;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance plays several roles. As a Comparator it sorts units by id for auto-opening. As a
 * ChangeListener it follows tab selection. As an OperatingEnvironment it answers message-rendering
 * queries with fixed local answers. As a DisconnectListener it hears about closed secure
 * connections.
 */
public final class ControlCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
  /**
   * main and checkForApplicationUpdates compare fetched version strings against this value. Any
   * value containing "-inhouse" skips the background update check and the launch of a newer stored
   * jar.
   */
  public static final String VERSION = "2.7.7";
  /**
   * main sets APP_NAME and CMS_NAME from the brand flag before the GUI is built, so they are null
   * until main has run. Dialog titles, menu labels and the unit tab label all read them.
   */
  public static String APP_NAME;
  public static String CMS_NAME;

  private static final String LOG_ID = "CC3000";
  
  /** True if we're running in central .command Center mode. False if we're
   *  running only a local instance of the CC2000. */
  public static boolean COMMAND_CENTER = false;
  
  /** True if the enterprise-centric UI should be shown. False if the basic
   *  UI should be shown. */
  public static boolean ENTERPRISE_UI = false;

  public static boolean BASIC_UI = true;

  /**
   * createSequenceBuffer reads this vector, and each entry becomes one stage, in vector order.
   */
  final Vector<InputComponents> messageComponents;
  final String controlCenterGraphicsDirectory;

  /**
   * Only the two deprecated methods near the end of the class change this flag.
   */
  boolean specialEffects;

  /**
   * Holds a value in seconds. The constructor reloads it from the "Connection Timeout" preference,
   * with 120 as the default. The Application menu item writes both this field and the preference.
   */
  public static int connectionTimeout = 120;

  /** The models describing CMS lists and CMS units. */
  private final CmsUnitsData unitsData;

  /** This is the connections to the CMS units open only to send info to the units. This list is for bookkeeping. */
  List<UnitData> openCmsUnits = new Vector<>();

  /** The control panel root window. */
  static JFrame frame;

  /** The panel that holds the user interface, a copy of frame. */
  public JFrame mainFrame;

  /** The tabs that hold the CMS manager and message manager. */
  JTabbedPane mainTabs;

  /** The scroller for the main panel. Because we maybe want the user to see smaller windows. */
  JScrollPane mainScrollPane;

  /** The panel that holds the user interface. */
  JComponent mainPane = null;

  public SignPanelManagementPage managementPane;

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
  
  public JMenuItem menuItemChooseBackgroundImage;
  
  public JCheckBoxMenuItem menuItemUseBackgroundImages;
  
  /** The last tag name that the user filtered logs by. */
  private String lastLogTagUserRequested = "";

  /**
   * Returns the path stored by the background image chooser, or, when none is stored, a bundled
   * logo path that depends on the brand flag. The "Use Application Default" item removes the
   * stored path so that the default applies again.
   */
  public static final String getBackgroundImage() { return preferences.get("Background Image", SolartechVsAgile.solartech ? "images/solartech_logo_full.jpg" : "images/agile_displays_logo_full.jpg"); }

  JButton manageUnitsButton;

  JButton exitButton;

  JPanel unitsPanel;

  private String commPort;

  private String commSpeed;

  public WiFiPasswordProvider unitPasswordProvider;

  public final DisplayFontManager localFontManager;

  /**
   * Set once in createAndShowGUI, before the menus or tabs exist. getUnitsData, getLibraryManager,
   * getLocalBoardWidth and the other static accessors dereference it, so they throw
   * NullPointerException if they are called before then.
   */
  static ControlCenter controlCenter;

  private static boolean noAutomaticLogin = false;

  private static boolean manualPassword = false;

  private SolarNetLogDialog solarnetLogDialog;

  /**
   * The directory where the application's code lives. Both upgrade methods save downloaded jars
   * here.
   */
  private static final String applicationCodeLocation;

  public static DisplayFontManager displayFontManager;

  /**
   * After the constructor or adjustLocalDimensions runs, this field holds pixels, not modules. The
   * default 48 by 27 equals 8 modules times 6 pixels by 3 rows times 9 pixels, which is a 3x8
   * board of V3/V4/V5 modules.
   */
  private int localBoardWidth = 48; // default to something

  private int localBoardHeight = 27; // default to something

  private String localModuleType = "V3/V4/V5";

  private String localSizeString = "3x8";

  /**
   * Chosen and started in the constructor. getLibrarian returns it, and createAndShowGUI hands it
   * to the Messages page.
   */
  final LibrarianProtocol localLibraries;

  private final DirectConnectionManager connectionManager;

  /**
   * Finds the directory holding the application's code. When the code source is a jar, the jar's
   * parent directory is used. When it is a classes directory, that directory is used. If resolving
   * the location fails, the error is logged and "." is kept.
   */
  static
  {
    String   code_dir = ".";
    try
    {
      File f = new File(new URI(ControlCenter.class.getProtectionDomain().getCodeSource().getLocation().toString()));
      if (f.isDirectory()) code_dir = f.getPath();
      else code_dir = f.getParent();
    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
    applicationCodeLocation = code_dir;
  }
  
  /** The name of the file to store the comm port name in. */
  public static final String COMM_PORT_CFG_FILE = "comm_port.cfg";

  /** The name of the file to store the comm port speed. */
  public static final String COMM_SPEED_CFG_FILE = "comm_speed.cfg";

  /** The name of the file that stores local board size info. */
  public static final String LOCAL_BOARD_CFG_FILE = "local_board.cfg";

  /**
   * A per-user preferences node keyed by this package. It stores the connection timeout, the
   * background image settings, the newest downloaded version and its jar, the per-version "never
   * ask" flags and the last values typed into several dialogs.
   */
  public static final Preferences preferences = Preferences.userNodeForPackage(ControlCenter.class);

  /**
   * The longest time startup waits for the initial update check before building the tabs.
   */
  private static final int UPGRADE_TIMEOUT = 6000; // milliseconds

  public WaitLock unitsLoadedLock = new WaitLock();

  public static class ServerCredential
  {
    public String organization;
    public String username;
    public String password;
  }

  /**
   * adaptToNewAccount reads the organization and username from this credential for the window
   * title.
   */
  public ServerCredential serverCredential;
  
  public EmbededLibrarianProtocol solarnetLibrarianProtocol;

  public JMenu solarnetMenu;

  protected String lastForensicLogLimitUserRequested = "0";

  /** The connection to SolarNet. */
  public static CarrierProtocol solarnetCarrierProtocol;

  public static CarrierControlProtocol carrierControlProtocol;

  private static boolean rememberLoginCredentials = true;
  
  public static boolean requireSelectionToAct;

  private final ArrayDeque<ServerCredential> credentialQueue = new ArrayDeque<>();
  private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();
  private JMenuItem logoutMenuItem;
  /**
   * stateChanged pushes the selected tab onto the head of this deque on every selection change, so
   * the same tab can appear several times. removeTab walks it to choose which tab to show after a
   * close.
   */
  private final ArrayDeque<Component> tabHistory = new ArrayDeque<>(); // tabs in MRU order

  private JMenuItem solarnetLogsMenuItem;
  
  private JMenuItem solarnetLibraryBoardMenuItem;
  
  /** A bunch of threads to use for communicating with the supporting
   *  servers. */
  public static ExecutorService commThreadPool = Executors.newFixedThreadPool(64);

  /** A way to store the credentials of the SolarNet site to use on start. */
  private static String loginOrganizationOverride;
  private static String loginUsernameOverride;
  private static String loginPasswordOverride;

  private LibraryDisplayPanelConfigDialog libraryDisplayPanelConfigurationDialog;

  public MsgOrganizationSettings organizationSettings;

  private JMenuItem solarnetStatusMessageMenuItem;
  
  private JMenuItem solarnetClearStatusMessageMenuItem;

  /**
   * Holds -1 when no update check is running. Otherwise it holds a start time in milliseconds, and
   * waitUntilWeveCheckedForUpdate adds UPGRADE_TIMEOUT to it to get its deadline. Every read and
   * write happens under checkingForUpdateLock, and notifyAll on that lock wakes the waiting
   * thread.
   */
  protected static long checkingForUpdateStartTime = -1;
  private static final Object checkingForUpdateLock = new Object();
  
  /**
   * In the two-dimensional tables, the outer index is the unit's major version minus one, so
   * version 2 uses slot 1. Each inner array lists mirror URLs that are tried in order until one
   * answers.
   */
  private static final URL[][] TRAFIX_UPDATE_URLS;
  private static final URL[][] AGILITY_UPDATE_URLS;

  private static final URL[][] TRAFIX_INHOUSE_UPDATE_URLS;
  private static final URL[][] AGILITY_INHOUSE_UPDATE_URLS;
  
  private static final URL[] CC_3000_UPDATE_URLS;
  private static final URL[] AGILITY_3000_UPDATE_URLS;
  
  /**
   * Each try block assigns its tables only after every URL in it has been built. If any literal
   * throws, the error is logged and the tables of that block stay empty arrays.
   */
  static
  {
    URL[][]  trafix_update_urls = new URL[][] {};
    URL[][]  agility_update_urls = new URL[][] {};
    URL[][]  trafix_inhouse_update_urls = new URL[][] {};
    URL[][]  agility_inhouse_update_urls = new URL[][] {};
    try
    {
      trafix_update_urls = new URL[][] {
        { new URL("http://update.vendor.example/auto_update/trafix-map-1.2.txt"),
          new URL("http://www.vendor.example/auto_update/trafix-map-1.2.txt"),
        },
        { new URL("http://update.vendor.example/auto_update/trafix-map-2.2.txt"),
          new URL("http://www.vendor.example/auto_update/trafix-map-2.2.txt")
        },
        { new URL("http://update.vendor.example/auto_update/trafix-map-3.2.txt"),
        }
      };
      agility_update_urls = new URL[][] {
        { new URL("http://update.vendor.example/auto_update/agility-map-1.2.txt"),
          new URL("http://www.vendor.example/auto_update/agility-map-1.2.txt")
        },
        { new URL("http://update.vendor.example/auto_update/agility-map-2.2.txt"),
          new URL("http://www.vendor.example/auto_update/agility-map-2.2.txt")
        },
        { new URL("http://update.vendor.example/auto_update/agility-map-3.2.txt")
        }
      };
      // Slot 0 of both in-house tables is empty. For major version 1 in-house, fetchUpgradeMap
      // therefore tries no URL and returns whatever map it already holds for that slot.
      trafix_inhouse_update_urls = new URL[][] {
        {},
        { new URL("http://update.vendor.example/devel_auto_update/trafix2/trafix-map-2-dev.2.txt") },
        { new URL("http://update.vendor.example/devel_auto_update/trafix3/trafix-map-3-dev.2.txt")}
      };

      agility_inhouse_update_urls = new URL[][] {
        {},
        { new URL("http://update.vendor.example/devel_auto_update/trafix2/agility-map-2-dev.2.txt")},
        { new URL("http://update.vendor.example/devel_auto_update/trafix3/agility-map-3-dev.2.txt")},
      };

    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
    TRAFIX_UPDATE_URLS = trafix_update_urls;
    AGILITY_UPDATE_URLS = agility_update_urls;
    TRAFIX_INHOUSE_UPDATE_URLS = trafix_inhouse_update_urls;
    AGILITY_INHOUSE_UPDATE_URLS = agility_inhouse_update_urls;

    URL[]   cc3000_update_urls = new URL[] { };
    URL[]   agility3000_update_urls = new URL[] { };

    URL[]   command_center_update_urls = new URL[] { };
    URL[]   command_center_devel_update_urls = new URL[] { };
    try
    {
      cc3000_update_urls = new URL[] {
        new URL("http://update.vendor.example/auto_update/cc3000.txt"),
        new URL("http://www.vendor.example/auto_update/cc3000.txt")
      };
      agility3000_update_urls = new URL[] {
        new URL("http://update.vendor.example/auto_update/agility3000.txt"),
        new URL("http://www.vendor.example/auto_update/agility3000.txt")
      };

      command_center_update_urls = new URL[] {
        new URL("http://update.vendor.example/auto_update/command_center.txt"),
        new URL("http://update.mirror.example/auto_update/command_center.txt"),
        new URL("http://www.vendor.example/auto_update/command_center.txt")
      };
      command_center_devel_update_urls = new URL[] {
        new URL("http://update.vendor.example/devel_auto_update/command_center.txt"),
        new URL("http://update.mirror.example/devel_auto_update/command_center.txt"),
        new URL("http://www.vendor.example/devel_auto_update/command_center.txt")
      };
    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
    // Only these two flat lists are kept in static fields. fetchCC3000UpgradeMap picks one of them
    // by brand, and fetchApplicationUpgradeMap always uses the first.
    CC_3000_UPDATE_URLS = cc3000_update_urls;
    AGILITY_3000_UPDATE_URLS = agility3000_update_urls;
  }
  
  /**
   * The startup sequence is: log the environment, apply the command-line flags, hand off to a
   * newer stored jar if one applies, set the Swing properties and look and feel, choose the brand
   * names, load translations, and build the GUI.
   */
  public static void main(String[] args)
  {
    Log.info("CC3000", "CC3000 " + VERSION);
    Log.info("CC3000", "Starting. Arguments: "+Arrays.toString(args));
    Log.info("CC3000", "JVM: " + System.getProperty("java.vm.name") + " "  + System.getProperty("java.vm.version"));
    // upgradeCommandCenter writes command_line.txt before it exits. Logging the file's contents
    // here records which command line started this run.
    final File command_line_file = new File("command_line.txt");
    if(command_line_file.exists())
    {
      try
      {
        Log.info("CC3000", "Contents of command_line.txt: %s", FileUtils.slurp(command_line_file));
      }
      catch (Exception ex)
      {
        Log.error("CC3000", ex);
      }
    }
    else
    {
      Log.info("CC3000", "Started without a command_line.txt");
    }
    // Each flag is checked on its own, so the arguments may come in any order and unknown
    // arguments are ignored.
    for (String arg: args)
    {
      if ("--control-center".equals(arg))
        COMMAND_CENTER = false;
      if ("--manual-password".equals(arg))
        manualPassword = true;
    }
    // If a newer version has already been downloaded, launch it instead.
    try
    {
      // The preference keys carry a brand prefix, so each brand tracks its own newest version and
      // jar.
      String preference_version_id = SolartechVsAgile.solartech ? "Newest CC3000 " : "Newest A3000 ";
      String newest_version = preferences.get(preference_version_id+"Version", VERSION);
      // Startup continues with the running version when any of these holds: no newest version is
      // stored, compareVersions reports this version as current, an override file exists in the
      // working directory, or this is an in-house build.
      if(newest_version.equals("") || Utilities.compareVersions(VERSION, newest_version) || (new File("cc3000_version_override.txt").exists()) || (VERSION.indexOf("-inhouse") != -1))
      {
        // Then we're either up to date, or overriden. let's launch.
      }
      else
      {
        Log.info(LOG_ID, "Running version " + VERSION + " but " + newest_version + " is the latest.");
        // upgradeCC3000 stores this path after a successful download. An empty or missing path
        // falls through, and the current version starts normally.
        final String jar = preferences.get(preference_version_id+".jar", "");
        if (!"".equals(jar) && new File(jar).exists())
        {
          Process p = null;
          // On Windows the jar is started with javaw, which opens no console window. On other
          // systems plain java is used.
          if (System.getProperty("os.name").startsWith("Windows"))
          {
            p = Runtime.getRuntime().exec(new String[]
              {
                "javaw",
                "-jar", jar
              });
          }
          else
          {
            p = Runtime.getRuntime().exec(new String[]
              {
                "java",
                "-jar", jar
              });
          }
          // This process exits only after the new process was started, so a failed exec leaves the
          // current version running.
          if (p != null)
            System.exit(0);
        }
      }
    }
    catch (Exception | Error ex)
    {
      Log.error(LOG_ID, ex);
    }
    // These properties and the look and feel are set before any Swing component exists. Components
    // created earlier would not pick them up.
    System.setProperty("awt.useSystemAAFontSettings","on");
    System.setProperty("swing.aatext", "true");
    System.setProperty("java.awt.Window.locationByPlatform", "true");
    try
    {
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
    // When COMMAND_CENTER is set, TLS connections use the named keystore file as their trust
    // store.
    if (COMMAND_CENTER)
      System.setProperty("javax.net.ssl.trustStore", "solarnet_public_keys.jks");

    if (SolartechVsAgile.solartech)
    {
      APP_NAME = "Control Center 3000";
      CMS_NAME = "CMS";
    }
    else
    {
      APP_NAME = "Agility 3000";
      CMS_NAME = "EMC";
    }

    SequenceRendererThreadPool.setCapacity(-1);
    
    // slurpAnyway gives an empty string here when no language file is present. In that case the
    // translation system keeps its default language.
    final String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));
    TR.loadTranslations();
    if(!"".equals(language))
    {
      TR.setLanguage(language);
    }

    // The default is true when the preference has never been stored.
    requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);
    
    createAndShowGUI();
  }
  
  /**
   * Loads the local configuration, fonts and libraries, and starts a
   * background check for application updates.
   * @throws IOException 
   */
  public ControlCenter() throws IOException
  {
    // Loads the saved timeout first, so any connection opened later in startup uses it.
    connectionTimeout = preferences.getInt("Connection Timeout", 120);
    
    messageComponents = new Vector<>();
    controlCenterGraphicsDirectory = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";
    // A connection manager for localhost that getConnectionManager returns to the rendering code.
    connectionManager = new DirectConnectionManager("localhost", 0, null, false);
    
    // Check for updates in the background before anything else.
    synchronized(checkingForUpdateLock)
    {
      checkingForUpdateStartTime = System.currentTimeMillis();
    }
    
    new Thread()
    {
      @Override
      public void run()
      {
        // For a normal build the thread runs the full check, then clears the start time and wakes
        // the waiter. An in-house build only clears the start time without notifyAll, so a thread
        // that is already waiting resumes when its timed wait of at most UPGRADE_TIMEOUT runs out.
        if (VERSION.indexOf("-inhouse") == -1)
        {
          checkForApplicationUpdates(false);
          synchronized(checkingForUpdateLock)
          {
            checkingForUpdateStartTime = -1;
            checkingForUpdateLock.notifyAll();
          }
        }
        else
        {
          synchronized(checkingForUpdateLock)
          {
            checkingForUpdateStartTime = -1;
          }
        }
      }
    }.start();
    
    // localFontManager always reads allFonts.txt. The static displayFontManager switches to the
    // local_fonts directory only when that directory contains a fontList.txt, and otherwise shares
    // the same manager.
    localFontManager = new LocalDisplayFontManager(null, "allFonts.txt");

    File  fontListFile = new File("local_fonts"+File.separator+"fontList.txt");
    if(fontListFile.exists())
    {
      displayFontManager = new LocalDisplayFontManager("local_fonts");
    }
    else
    {
      displayFontManager = localFontManager;
    }

    // Read the saved size of the local board
    try
    {
      // The file written by the simulated-sign dialog has four lines: module type, size label,
      // modules per row and row count. With fewer lines, or when the file is missing (the
      // IOException below), the pixel defaults stay. A number that fails to parse skips
      // adjustLocalDimensions, but the module type and size label read before it are kept.
      final String[] lines = readLines(LOCAL_BOARD_CFG_FILE);
      if(lines.length >= 4)
      {
        try
        {
          localModuleType = lines[0].trim();
          localSizeString = lines[1].trim();
          localBoardWidth = Integer.parseInt(lines[2].trim());
          localBoardHeight = Integer.parseInt(lines[3].trim());
          adjustLocalDimensions();
        }
        catch (NumberFormatException ex)
        {}
        catch (ArrayIndexOutOfBoundsException ex)
        {}
      }
    }
    catch(IOException ex)
    {
    }
    
    // An existing library in the working directory (both marker files present) is used in place.
    // Otherwise a "libraries" directory is created and used, and "." is the fallback only if that
    // directory could not be created.
    if((new File("master.inf")).exists() && (new File("0,000,000,000.0.data")).exists())
    {
      localLibraries = new LocalLibrarianProtocol(".");
    }
    else
    {
      final File libraries_dir = new File("libraries");
      if(!libraries_dir.exists())
        libraries_dir.mkdir();
      if(libraries_dir.exists())
      {
        localLibraries = new LocalLibrarianProtocol("libraries");
      }
      else
      {
        localLibraries = new LocalLibrarianProtocol(".");
      }
    }
    localLibraries.start();
    
    String password = "";
    
    // The password dialog appears only when the unit data on disk needs one. Cancelling, which
    // returns null, ends the application before any window is shown.
    if(CmsUnitsData.needPassword("."))
    {
      password = new ControlCenterEnterPasswordDialog(null).getPassword();
      if(password == null)
        System.exit(0);
    }
    
    // createAndShowGUI handles a failure here. An IOException with the message "Incorrect
    // password!" gets its own dialog, and any other message gets a generic startup error.
    unitsData = new CmsUnitsData(".", password);
  }
  
  /**
   * Converts localBoardWidth and localBoardHeight from module counts to pixels by multiplying by
   * the pixels per module of the module type. Because it multiplies in place, the fields must hold
   * module counts when it is called, and each load of counts needs exactly one call. An
   * unrecognized type leaves the counts unscaled.
   */
  public void adjustLocalDimensions()
  {
    if("V3/V4/V5".equals(localModuleType))
    {
      // Each V3/V4/V5 module is 6 by 9 pixels, so 8 modules per row and 3 rows give 48 by 27.
      localBoardWidth *= 6;
      localBoardHeight *= 9;
    }
    else if("V3HD/V4HD".equals(localModuleType))
    {
      localBoardWidth *= 8;
      localBoardHeight *= 10;
    }
    else if("V6 38mm (portrait)".equals(localModuleType))
    {
      // The portrait and landscape variants swap their factors, so 2 by 2 V6 38mm modules give 24
      // by 32 in portrait and 32 by 24 in landscape.
      localBoardWidth *= 12;
      localBoardHeight *= 16;
    }
    else if("V6 38mm (landscape)".equals(localModuleType))
    {
      localBoardWidth *= 16;
      localBoardHeight *= 12;
    }
    else if("V6 19mm (portrait)".equals(localModuleType))
    {
      localBoardWidth *= 24;
      localBoardHeight *= 32;
    }
    else if("V6 19mm (landscape)".equals(localModuleType))
    {
      localBoardWidth *= 32;
      localBoardHeight *= 24;
    }
    else
    {
      System.out.println("Unable to recognize module type string \"" + localModuleType + "\"");
    }
  }

  /**
   * Create the main window with its menu bar and tabs, then open the units
   * that are set to open automatically.
   */
  public static void createAndShowGUI()
  {
    //Create and set up the window and panel.
    frame = new JFrame(APP_NAME);
    // Closing the window ends the whole process.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.addComponentListener(new ComponentAdapter()
    {
      @Override public void componentResized(ComponentEvent ev)
      {
      }
    });

    //Build the new panel.
    ControlCenter app;
    try
    {
      // The static controlCenter is assigned here, before the menu bar or tabs exist. alert and
      // the static accessors read it.
      controlCenter = app = new ControlCenter();
    }
    catch(IOException ex)
    {
      if ("Incorrect password!".equals(ex.getMessage()))
      {
        JOptionPane.showMessageDialog(null, TR.get("Incorrect password!"), TR.get("Incorrect password!"), JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        JOptionPane.showMessageDialog(null, TR.get("Unable to start ") + APP_NAME + ": " + ex, TR.get("Error Starting ") + APP_NAME, JOptionPane.ERROR_MESSAGE);
        Log.error(LOG_ID, ex);
      }
      // Startup cannot continue without the unit data, so every constructor failure ends the
      // process with status 1.
      System.exit(1);
      return;
    }
    // The menu bar is built before the wait, so it exists even if the update dialog appears during
    // the wait.
    frame.setJMenuBar(app.createMenuBar());
    
    // Blocks until the background update check finishes or UPGRADE_TIMEOUT passes, so that an
    // upgrade offer comes before any unit is opened.
    app.waitUntilWeveCheckedForUpdate();
    
    // libraryManager and managementPane exist only after this call. The setup lines below depend
    // on that order.
    app.createGUIComponentsIfNecessary();
    final Component contents = app.mainPane;
    frame.getContentPane().add(contents, BorderLayout.CENTER);
    
    app.libraryManager.setLocalLibrarian(app.localLibraries);
    app.libraryManager.setLocalDimensions(app.localBoardWidth, app.localBoardHeight);
    app.libraryManager.setOperatingEnvironment(app);
    app.libraryManager.setFontManager(displayFontManager);
    System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@ setFontManager(" + displayFontManager +")");
    
    app.mainFrame = frame;

    //Display the window.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override public void run()
      {
        frame.setSize(getFrameSize(true));
        frame.setVisible(true);
      }
    });
    
    app.unitPasswordProvider = new WiFiPasswordProvider(frame, preferences);
    
    // Units are sorted by compare, which is a case-insensitive id order, so their tabs open in
    // that order. manageCmsUnit ignores a unit that is already open.
    final UnitData[] units = ControlCenter.getUnitsData().getCmsUnits();
    Arrays.sort(units, app);
    for(int i = 0; i < units.length; i++)
    {
      if(units[i].autoOpen)
        app.manageCmsUnit(units[i], true);
    }
    
  }
  
  /**
   * Wait for the initial update check to finish or time out.
   */
  private void waitUntilWeveCheckedForUpdate()
  {
    // The loop keeps waiting only while three things hold: the initial check is still marked in
    // progress, a start time is set, and the deadline (start time plus UPGRADE_TIMEOUT) has not
    // passed. The loop condition is re-checked after every wake-up. If the start time is 1000 and
    // it is now 4000, the thread waits up to 3000 ms.
    synchronized(checkingForUpdateLock)
    {
      long now;
      while (initialCheckForUpdateInProgress
        && checkingForUpdateStartTime != -1
        && checkingForUpdateStartTime + UPGRADE_TIMEOUT > (now = System.currentTimeMillis()))
      {
        try
        {
          checkingForUpdateLock.wait((checkingForUpdateStartTime + UPGRADE_TIMEOUT) - now);
        }
        catch(Exception | Error ex)
        {
          Log.error(LOG_ID, ex);
        }
      }
    }
  }
  
  /**
   * Registers a LegacyLibraryImportHandler and asks the librarian for its library list. The
   * one-element array is a mutable counter that the handler shares. A failure to send the request
   * is only logged.
   */
  private static void importLocalLibrary(final LibrarianProtocol librarian)
  {
    final int[] todo_count = new int[1];
    
    librarian.addListener(new LegacyLibraryImportHandler(todo_count, librarian));
    try
    {
      librarian.requestLibraryList();
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }
  
  /**
   * Get the size for the main frame. If this is a new frame, take a stab at
   * something not-too-large; otherwise use the existing frame size.
   * 
   * @param is_new_frame
   *          True if we're creating or un-hiding this frame.
   * @return
   *          The size.
   */
  public static Dimension getFrameSize(boolean is_new_frame)
  { // These shouldn't be hard-coded, should they?
    // The usable screen area, excluding task bars, sets the upper limit of the default size.
    final Rectangle scr = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    
    Dimension d = null;
    
    if (!is_new_frame && frame != null)
      d = frame.getSize();
    
    // A new frame, an unknown size or one shorter than 100 pixels gets a default size. On a 1920
    // by 1040 usable area this is min(1919, 2000) by min(1008, 1100), which is 1919 by 1008.
    if(is_new_frame || d == null || d.height < 100)
    {
      d = new Dimension(Math.min(scr.width - 1, 2000), Math.min(scr.height - 32, 1100));
    }
    return d;
  }

  /**
   * Compare our CMS units by id, using case-insensitive String comparison. This
   * is used to sort the list presented to the user so they can more easily 
   * find it.
   */
  @Override
  public int compare(UnitData o1, UnitData o2)
  {
    // Orders units by id alphabetically, ignoring case, so "b2" and "B1" sort as B1, b2. A null id
    // throws NullPointerException.
    return o1.id.compareToIgnoreCase(o2.id);
  }

  /**
   * This is just a way manage tab selection changes. 
   */
  @Override
  public void stateChanged(ChangeEvent ev)
  {
    // Every non-null selection is pushed onto tabHistory. The old head is read first so the
    // previously active unit pane can be told it is inactive.
    Component comp = mainTabs.getSelectedComponent();
    if(comp == null)
      return;
    final Component lastTab = tabHistory.peek();
    tabHistory.push(comp);

    // If the active tab is a CMS unit pane, enable the menu for actions for that pane.
    if(comp instanceof CmsUnitManagementPane)
    {
      CmsUnitManagementPane p = (CmsUnitManagementPane) comp;
      p.activeTab();
      
      cmsUnitMenu.setEnabled(true);
    }
    else
    {
      cmsUnitMenu.setEnabled(false);
    }

    // If the previous tab was a CMS unit pane, tell it it's inactive.
    if(lastTab instanceof CmsUnitManagementPane)
    {
      CmsUnitManagementPane p = (CmsUnitManagementPane) lastTab;
      p.inactiveTab();
    }
  }

  /**
   * Enable or disable the CMS unit menu items that are affected when a 
   * particular unit is active.
   * 
   * @param enable
   *          True if the menu items should be enabled.
   */
  public void enableCmsUnitMenu(final boolean enable)
  {
    // Items are changed on the event thread, so unit panes may call this from connection threads.
    // Only items registered in cmsMenuItems are affected.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override public void run()
      {
        for(JMenuItem i: cmsMenuItems)
        {
          i.setEnabled(enable);
        }
      }
    });
  }

  /**
   * Disable the Intensity Curve menu item.
   */
  public void disableIntensityCurveMenuItem()
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override public void run()
      {
        intensityCurveMenuItem.setEnabled(false);
      }
    });
  }

  /**
   * Enable the NTCIP menu if appropriate for the connected device.
   * @param enabled
   *          True if the currently selected device supports NTCIP
   *          actions.
   */
  public void enableNtcipMenu(final boolean enabled)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override public void run()
      {
        menuItemNtcip.setEnabled(enabled);
      }
    });
  }

  /**
   * Enable the Radar menu if appropriate for the connected device.
   * @param enabled
   *          True if the currently selected device enabled
   *          radar actions.
   */
  public void enableRadarMenu(final boolean enabled)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        menuItemRadar.setEnabled(enabled);
      }
    });
  }

  /**
   * Get the active tab component, cast for convenience.
   * 
   * @return The active tab cast as a CmsUnitManagementPane, or null if the
   *         active tab is not a CmsUnitManagement pane.
   */
  public CmsUnitManagementPane getCurrentPane()
  {
    // Returns null for the Units and Messages pages and when no tab is selected.
    Component current = mainTabs.getSelectedComponent();
    if(current instanceof CmsUnitManagementPane)
    {
      return (CmsUnitManagementPane) current;
    }
    return null;
  }

  /**
   * Create this application's menu bar.
   * 
   * @return The menu bar constructed.
   */
  public JMenuBar createMenuBar()
  {
    // Builds three menus: the application menu, the unit menu (disabled until a unit tab is
    // selected) and a Help menu pushed to the right by glue. Items that need a connected unit are
    // also collected in cmsMenuItems for enableCmsUnitMenu.
    JMenuBar menuBar = new JMenuBar();

    // TODO Clean up the menu building repetition with some utilities. Also, build in xml.
    JMenu menu = new JMenu(COMMAND_CENTER ? TR.get("Application") : APP_NAME);
    menu.getAccessibleContext().setAccessibleDescription("Save and Load Messages.");
    menuBar.add(menu);

    // Password, serial modem, simulated sign, font set and timeout settings appear only when not
    // in command center mode.
    if(!COMMAND_CENTER)
    {
      JMenuItem menuItem = new JMenuItem(TR.get("Set Password for ")+APP_NAME);
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          ControlCenterPasswordDialog d = new ControlCenterPasswordDialog(mainFrame);
          String password = d.getPassword();
          if(password != null)
          {
            // A null password means the dialog was cancelled, and the stored password is left
            // unchanged.
            getUnitsData().setPassword(password);
          }
        }
      });

      // I would like this to be a real form in the preferences window,
      // not this thing.
      menuItem = new JMenuItem(TR.get("Set Serial Modem Port..."));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // The chosen port and speed are kept in fields. manageCmsUnit passes them to each pane
          // it creates afterwards, so already open panes keep the values they were given.
          CommPortDialog d = new CommPortDialog(mainFrame, commPort, commSpeed);
          commPort = d.getCommPort();
          commSpeed = d.getCommSpeed();

          // Persist the choice in a file
          try
          {
            writeFile(COMM_PORT_CFG_FILE, commPort);
            writeFile(COMM_SPEED_CFG_FILE, commSpeed);
          }
          catch(IOException ex)
          {
            alert("Unable to save configuration: " + ex);
          }
        }
      });

      menu.add(new JSeparator());

      menuItem = new JMenuItem(TR.get("Configure simulated sign for local messages"));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          LocalBoardConfigurationDialog d = new LocalBoardConfigurationDialog(mainFrame, localModuleType, localSizeString);
          if(d.show())
          {
            try
            {
              // The four lines written here match what the constructor reads at startup. Each
              // assignment inside println updates the field as it is written, so the fields hold
              // module counts until adjustLocalDimensions runs below.
              final PrintWriter out = new PrintWriter(new FileWriter(LOCAL_BOARD_CFG_FILE));
              out.println(localModuleType = d.getModuleType());
              out.println(localSizeString = d.getSizeString());
              out.println(Integer.toString(localBoardWidth = d.getModulesPerRow()));
              out.println(Integer.toString(localBoardHeight = d.getRows()));
              out.close();
            }
            catch(IOException ex)
            {
              alert(TR.get("Unable to save simulated sign configuration: ") + ex);
            }
            // Converts the new module counts to pixels before the chooser and the Messages page
            // receive them. This runs even if writing the file failed.
            adjustLocalDimensions();
            SequenceChooser.setLocalDimensions(localBoardWidth, localBoardHeight);
            libraryManager.setLocalDimensions(localBoardWidth, localBoardHeight);
          }
        }
      });

      menuItem = new JMenuItem(TR.get("Choose Local Font-Set"));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // The font set is saved both as a preference and in cms_local_font_set.txt. The dialog
          // says a restart is needed before it takes effect.
          final String fs = new FontSetDialog(mainFrame).getFontSet(preferences.get("Cms Local Font Set", ""));

          if(fs != null)
          {
            try
            {
              preferences.put("Cms Local Font Set", fs);
              writeFile("cms_local_font_set.txt", fs);
              JOptionPane.showMessageDialog(mainFrame, TR.get("You must now restart") + " " + APP_NAME + " " + TR.get("for this change to take effect."));
            }
            catch(FileNotFoundException ex)
            {

              JOptionPane.showMessageDialog(mainFrame, TR.get("Unable to save font set preference:") + " " + ex);
            }
            catch(IOException ex)
            {

              JOptionPane.showMessageDialog(mainFrame, TR.get("Unable to save font set preference:") + " " + ex);
            }
          }
        }
      });
      
      menuItem = new JMenuItem(TR.get("Set Connection Timeout..."));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // The choices are seconds as strings, with "120" preselected. A cancelled dialog returns
          // null, and nothing changes.
          Object choice = JOptionPane.showInputDialog(mainFrame, TR.get("Choose a connection timeout (in seconds):"), TR.get("Connection Timeout"), JOptionPane.QUESTION_MESSAGE, null, new String[]{"30","60","90","120","180","300","600","900","1800","3600"}, "120");
          
          if(choice != null)
          {
            try
            {
              connectionTimeout = Integer.parseInt(choice.toString());
              preferences.putInt("Connection Timeout", connectionTimeout);
            }
            catch (Exception ex)
            {
              alert(TR.get("Unable to set connection timeout:") + " " + ex);
            }
          }
        }
      });
    }

    menu.add(new JSeparator());

    {
      JMenu submenu;
      // The six language items share one ButtonGroup, so only one can be selected. Each writes a
      // language name to the configuration file through setInterfaceLanguage.
      menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
      submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the language used in the application interface."));
      menu.add(submenu);
      final ButtonGroup buttonGroup = new ButtonGroup();

      JMenuItem menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
      submenu.add(menuItem);
      buttonGroup.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          setInterfaceLanguage("english");
        }

      });

      menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
      submenu.add(menuItem);
      buttonGroup.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          setInterfaceLanguage("spanish");
        }
      });

      menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
      submenu.add(menuItem);
      buttonGroup.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          setInterfaceLanguage("french");
        }
      });

      menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
      submenu.add(menuItem);
      buttonGroup.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          setInterfaceLanguage("portuguese");
        }
      });

      menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
      submenu.add(menuItem);
      buttonGroup.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          setInterfaceLanguage("dutch");
        }
      });

      menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
      submenu.add(menuItem);
      buttonGroup.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          setInterfaceLanguage("german");
        }
      });
    }

    menu.add(new JSeparator());

    // The background image settings appear only when the enterprise UI is off.
    if(!ENTERPRISE_UI)
    {
      final JMenuItem menuItem = menuItemUseBackgroundImages = new JCheckBoxMenuItem(TR.get("Use Background Images"), preferences.getBoolean("Use Background Images", true));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // The checkbox state is stored first and then applied to the units page at once.
          final boolean use = menuItemUseBackgroundImages.getState();
          preferences.putBoolean("Use Background Images", use);
          managementPane.useBackgroundImage(use);
        }

      });

      final JMenu submenu = new JMenu(TR.get("Background Image"));
      menu.add(submenu);

      final JMenuItem submenuItem = menuItemChooseBackgroundImage = new JMenuItem(TR.get("Choose Background Image..."));
      submenu.add(submenuItem);
      submenuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          final JFileChooser chooser = new JFileChooser();
          chooser.setFileFilter(new ExtensionFilter(TR.get("Images"), new String[] { "png", "jpg", "jpeg", "bmp" }));

          final int ret = chooser.showOpenDialog(frame);
          if(ret == JFileChooser.APPROVE_OPTION)
          {
            final File f = chooser.getSelectedFile();

            try
            {
              preferences.putBoolean("Use Background Images", true);
              // The canonical path is stored so that getBackgroundImage returns it on later runs.
              // Choosing an image also turns background images back on.
              preferences.put( "Background Image", f.getCanonicalPath() );
              managementPane.setImage(f.getCanonicalPath());
            }
            catch(final IOException ex)
            {
              Log.warn(LOG_ID, ex);
              alert(TR.get("Error opening file:") + " " + ex);
            }
          }
        }
      });

      final JMenuItem submenu2 = new JMenuItem(TR.get("Use Application Default"));
      submenu.add(submenu2);
      submenu2.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // Removing the key makes getBackgroundImage fall back to the brand's bundled logo.
          preferences.remove("Background Image");
          preferences.putBoolean("Use Background Images", true);

          try
          {
            managementPane.setImage(SolartechVsAgile.solartech ? "images/solartech_logo_full.jpg" : "images/agile_displays_logo_full.jpg");
          }
          catch(final IOException ex)
          {
            Log.warn(LOG_ID, ex);
            alert(TR.get("Error opening image:") + " " + ex);
          }
        }
      });

      menu.add(new JSeparator());
    }

    {
      JMenuItem menuItem = new JMenuItem(TR.get("Check for updates"));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // The manual check runs on its own thread, so the download and dialogs do not block the
          // event thread. Passing true reports the outcome even when no update is found.
          new Thread()
          {
            public void run()
            {
              checkForApplicationUpdates(true);
            }
          }.start();
        }
      });

      menu.add(new JSeparator());

      menuItem = new JMenuItem(TR.get("Exit"));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          System.exit(0);
        }
      });
    }

    // The unit menu starts disabled. stateChanged and manageCmsUnit enable it only while a unit
    // tab is selected.
    menu = cmsUnitMenu = new JMenu(" "+CMS_NAME+" " + TR.get("Unit"));
    cmsUnitMenu.setEnabled(false);
    menu.getAccessibleContext().setAccessibleDescription(TR.get("Save and Load Messages."));
    menuBar.add(menu);

    {
      JMenuItem menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // This action and those below cast the selected tab without checking it. They rely on
          // the unit menu being enabled only while a unit pane is selected.
          CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          QuickPicksDialog d = new QuickPicksDialog(frame);
          d.showDialog(cmsPane);
        }
      });

      menuItem = new JMenuItem(TR.get("Set Date/Time..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane) mainTabs.getSelectedComponent());
          d.show();
        }
      });
      
      menuItemPhotocell = menuItem = new JMenuItem(TR.get("Set Photocell Limits..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane) mainTabs.getSelectedComponent());
          d.show();
        }
      });
      
      intensityCurveMenuItem = menuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          IntensityCurveDialog d = new IntensityCurveDialog(frame);
          // The dialog starts from the pane's current curve name and values. A null curve means
          // cancel, and then nothing is sent.
          int[] curve = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);
          if(curve != null)
          {
            cms.setIntensityCurve(d.getPresetName(), curve);
            cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
            alert(TR.get("The new intensity curve and photocell limits have been set."));
          }
        }
      });
      
      // This item is not added to cmsMenuItems, so enableCmsUnitMenu does not change it.
      menuItemPhotocellOverride = menuItem = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ev)
        {
          final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          cmsPane.launchPhotocellOverrideDialog();
        }
      });
      
      menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          DebrisClearingDialog d = new DebrisClearingDialog(frame);
          d.show((CmsUnitManagementPane) mainTabs.getSelectedComponent());
        }
      });
      
      menuItemBatteryOffset = menuItem = new JMenuItem(TR.get("Battery Voltage Offset..."));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
          String offset = d.getOffset(cmsPane);
          if(offset != null)
          {
            // A null offset means the dialog was cancelled. Otherwise the text is sent unchanged
            // as the "Battery Voltage Offset" configuration variable.
            cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
          }
        }
      });
      
      menuItem = new JMenuItem(TR.get("Temperature Offset..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
          String offset = d.getOffset(cmsPane);
          if(offset != null)
          {
            cmsPane.sendConfigurationVariable("Temperature Offset", offset);
          }
        }
      });
      
      
      menuItemModuleTest = menuItem = new JMenuItem(TR.get("Test Sign Panel..."));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          ModuleTestDialog d = new ModuleTestDialog(frame);
          d.show((CmsUnitManagementPane) mainTabs.getSelectedComponent());
        }
      });

      menuSignPanelManagement = menuItem = new JMenuItem(TR.get("Sign Panel Management..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
          d.show((CmsUnitManagementPane) mainTabs.getSelectedComponent());
        }
      });

      menuItemPowerConservation = menuItem = new JMenuItem(TR.get("Power Conservation..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          PowerConservationDialog d = new PowerConservationDialog(frame);
          d.show((CmsUnitManagementPane) mainTabs.getSelectedComponent());
        }

      });

      {
        JMenu m;
        // This submenu is registered in cmsMenuItems for enabling, but it is not added to the unit
        // menu here. Its seven radio items share one group, and each sends its module type string
        // to the pane.
        menuItemModuleType = m = new JMenu(TR.get("LED Display Module Type"));
        m.getAccessibleContext().setAccessibleDescription(TR.get(""));
        cmsMenuItems.add(m);
        final ButtonGroup buttonGroup = new ButtonGroup();

        JMenuItem rb = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V3");
          }
        });
        rb = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V4");
          }
        });
        rb = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V5");
          }
        });
        rb = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V3 HD");
          }
        });
        rb = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V4 HD");
          }
        });
        rb = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V6 19mm");
          }
        });
        rb = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
        m.add(rb);
        buttonGroup.add(rb);
        rb.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setModuleType("V6 38mm");
          }
        });
      }
      
      {
        JMenu submenu;
        // The three lamp modes share one ButtonGroup and send "on", "auto" or "off" to the pane.
        menuItemFlashingBeacons = submenu = new JMenu(TR.get("Signal Lamps"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the flashing signal lamps (optional hardware)"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        
        final ButtonGroup buttonGroup = new ButtonGroup();

        menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setFlashingBeaconsControl("on");
          }
        });
        
        menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Automatic"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setFlashingBeaconsControl("auto");
          }
        });

        menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.setFlashingBeaconsControl("off");
          }
        });

      }
      {
        JMenu submenu;
        menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the Font Set used by the unit."));
        cmsMenuItems.add(submenu);
        menu.add(submenu);

        final ButtonGroup buttonGroup = new ButtonGroup();

        // The Agile brand offers a single font set. The other brand offers eight, and each sends
        // its own font-list identifier, such as "threeline" or "mtq", to the pane.
        if(SolartechVsAgile.agility)
        {
          menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("agile");
            }
          });
        } 
        else
        {
          menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("english");
            }
          });
          menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("us_road_safety_power_miser");
            }
          });

          menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("threeline");
            }
          });
          menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("international");
            }
          });

          menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("canadian");
            }
          });
          menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("frenchcanadian");
            }
          });
          menuItem = menuItemFontMTQ = new JRadioButtonMenuItem(TR.get("MTQ"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("mtq");
            }
          });
          menuItem = menuItemFontQuebec = new JRadioButtonMenuItem(TR.get("Quebec Road Safety"));
          submenu.add(menuItem);
          buttonGroup.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              cmsPane.sendFontList("quebec");
            }
          });
        }
      }
      
      {
        JMenu submenu;
        menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);

        ButtonGroup buttonGroup = new ButtonGroup();
        // The Central and Local items sit in the Enabled submenu, and Disabled sits directly in
        // the NTCIP submenu. All three join the same ButtonGroup created just below.
        JMenu subsubmenu = new JMenu(TR.get("Enabled"));
        subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
        submenu.add(subsubmenu);
        buttonGroup = new ButtonGroup();
        menuItem = menuItemNtcipOn = new JRadioButtonMenuItem(TR.get("Central"));
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            // On "No" the pane's activeTab is run again, and no NTCIP change is sent.
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              cmsPane.activeTab();
              return;
            }
            // Refresh the community string so that we have a current answer.
            cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
            String community_string = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
            // An empty community string means none is set. The user must supply one before NTCIP
            // is switched to central, and cancelling that dialog sends nothing.
            if("".equals(community_string))
            {
              // No community string is set, so ask the user for one.
              NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
              String password = d.getPassword();
              if(password != null)
              {
                cmsPane.setNtcipCommunityString(password);
                cmsPane.setNtcipControl("on");
              }
            }
            else
            {
              cmsPane.setNtcipControl("on");
            }
          }
        });
        subsubmenu.add(menuItem);
        
        menuItem = menuItemNtcipOff = new JRadioButtonMenuItem(TR.get("Local"));
        
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              cmsPane.activeTab();
              return;
            }
            // Refresh the community string so that we have a current answer.
            cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
            String community_string = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
            if("".equals(community_string))
            {
              // No community string is set, so ask the user for one.
              NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
              String password = d.getPassword();
              if(password != null)
              {
                cmsPane.setNtcipCommunityString(password);
                cmsPane.setNtcipControl("off");
              }
            }
            else
            {
              cmsPane.setNtcipControl("off");
            }
          }
        });
        subsubmenu.add(menuItem);

        menuItem = menuItemNtcipDisabled = new JRadioButtonMenuItem(TR.get("Disabled"));
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              cmsPane.activeTab();
              return;
            }
            // Disabling does not need a community string, so after confirmation it is sent
            // directly.
            cmsPane.setNtcipControl("disabled");
          }
        });
        submenu.add(menuItem);
      }

      {
        JMenu submenu;
        menuItemAdaptiveBlanking = submenu = new JMenu(TR.get("Blanking Between Pages"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Adaptive Blanking"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        final ButtonGroup buttonGroup = new ButtonGroup();
        
        // The three labels map to different "Power Saving Mode" values: "On" sends "on",
        // "Automatic" sends "true" and "Disabled" sends "off".
        menuItem = menuItemAdaptiveBlankingForce = new JRadioButtonMenuItem(TR.get("On"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Power Saving Mode", "on");
          }
        });

        menuItem = menuItemAdaptiveBlankingOn = new JRadioButtonMenuItem(TR.get("Automatic"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
          }
        });
        
        menuItem = menuItemAdaptiveBlankingOff = new JRadioButtonMenuItem(TR.get("Disabled"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
          }

        });
      }

      {
        JMenu submenu;
        menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
        menu.add(submenu);
        final ButtonGroup buttonGroup = new ButtonGroup();
        
        // The values sent are "always", "optimal" and "off". This submenu is not registered in
        // cmsMenuItems.
        menuItem = menuItemIPFDAlways = new JRadioButtonMenuItem(TR.get("On"));
        menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");
          }
        });
        menuItem = menuItemIPFDOptimal = new JRadioButtonMenuItem(TR.get("Automatic"));
        menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
          }
        });
        menuItem = menuItemIPFDOff = new JRadioButtonMenuItem(TR.get("Off"));
        menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
          }
        });
      }
      
      {
        JMenu submenu;
        menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
        menu.add(submenu);
        final ButtonGroup buttonGroup = new ButtonGroup();
        
        menuItem = menuItemScrollingEnabledOn = new JRadioButtonMenuItem(TR.get("Enabled"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            final LargeOptionDialog d;
            // Only the solartech brand shows the liability warning before enabling scrolling. The
            // other brand enables scrolling immediately.
            if(SolartechVsAgile.solartech)
            {
              d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"), 
                TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling text. Enable scrolling anyway?"), // TODO Somebody must translate this, too. 
                TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
              if(d.queryUser())
              {
                cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
              }
              else
              {
                // The ButtonGroup has already moved the selection to Enabled. Selecting Off again
                // keeps the menu consistent with what was sent, which is nothing.
                menuItemScrollingEnabledOff.setSelected(true);
              }
            }
            else
            {
              cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
            }
          }
        });
        
        menuItem = menuItemScrollingEnabledOff = new JRadioButtonMenuItem(TR.get("Disabled"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            cmsPane.sendConfigurationVariable("Scrolling Enabled", "false");
          }

        });
      }
      
      {
        JMenu submenu;
        menuItemRadar = submenu = new JMenu(TR.get("Set Radar Units"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the units used by the Radar Gun (MPH/KPH)"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);
        
        final ButtonGroup buttonGroup = new ButtonGroup();

        menuItem = menuItemRadarMph = new JRadioButtonMenuItem(TR.get("MPH"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            // The confirmation title is "Confirm Reset" for both radar units. On "No" the pane's
            // activeTab is run again and nothing is sent.
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              cmsPane.activeTab();
              return;
            }
            cmsPane.setRadarUnits("MPH");
          }
        });
        menuItem = menuItemRadarKph = new JRadioButtonMenuItem(TR.get("KPH"));
        submenu.add(menuItem);
        buttonGroup.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              cmsPane.activeTab();
              return;
            }
            cmsPane.setRadarUnits("KPH");
          }
        });
      }
      {
        JMenu submenu;
        // Each reset action below asks for confirmation and does nothing on "No". Only the
        // confirmed action calls the matching pane method.
        submenu = new JMenu(TR.get("System Reset"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
        cmsMenuItems.add(submenu);
        menu.add(submenu);

        menuItem = new JMenuItem(TR.get("Run-Time Counter"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.resetRuntimeCounter();
          }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Sign Type"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.resetSignType();
          }
        });
        submenu.add(menuItem);
        
        menuItem = new JMenuItem(TR.get("Message Library"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.resetMessageLibrary();
          }
        });
        submenu.add(menuItem);
        
        menuItem = new JMenuItem(TR.get("Schedules"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.resetSchedulesAndEvents();
          }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.restoreFactorySettings();
          }
        });
        submenu.add(menuItem);

        menuItem = new JMenuItem(TR.get("Master Reset"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.masterReset();
          }
        });
        submenu.add(menuItem);
        
        submenu.addSeparator();
        
        menuItem = new JMenuItem(TR.get("Reprogram Display Modules"));
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reprogram the modules?"), TR.get("Confirm Reprogram"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            {
              return;
            }
            cmsPane.reprogramDisplayModules();
          }
        });
        submenu.add(menuItem);
      }

      menu.addSeparator();

      {
        JMenu submenu;
        submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Retrieve radar statistics stored on the unit."));
        cmsMenuItems.add(submenu);
        menu.add(submenu);

        menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            final JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]
              { "csv" }));
            final Calendar c = Calendar.getInstance();
            // The %2d fields pad with spaces, not zeros, so month 3 and day 5 appear as " 3" and "
            // 5" in the suggested file name.
            chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
            final int ret = chooser.showSaveDialog(frame);
            if(ret == JFileChooser.APPROVE_OPTION)
            {
              cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
            }
          }
        });

        menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            final JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]
              { "csv" }));
            final Calendar c = Calendar.getInstance();
            chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
            final int ret = chooser.showSaveDialog(frame);
            if(ret == JFileChooser.APPROVE_OPTION)
            {
              cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
            }
          }
        });

        menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            final JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[]
              { "csv" }));
            final Calendar c = Calendar.getInstance();
            chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
            final int ret = chooser.showSaveDialog(frame);
            if(ret == JFileChooser.APPROVE_OPTION)
            {
              cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
            }
          }
        });

        menuItem = new JMenuItem(TR.get("All"));
        submenu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            final JFileChooser chooser = new JFileChooser();
            // The "All" export asks for a directory, not a file, and the pane writes its files
            // into that directory.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if(chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
            {
              cmsPane.retrieveRadarAll(chooser.getSelectedFile());
            }
          }
        });
      }

      menu.addSeparator();

      {
        menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
            String password = d.getPassword();
            if(password != null)
            {
              try
              {
                // The passphrase is sent to the pane as UTF-8 bytes. UnsupportedEncodingException
                // is the checked exception that getBytes declares.
                byte[] secret = password.getBytes("UTF-8");
                CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
                p.setCommSecret(secret);
              }
              catch(UnsupportedEncodingException ex)
              {
                alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
              }
            }
          }
        });
      }

      {
        menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
            String username = d.getUsername();
            String password = d.getPassword();
            // Only a null username counts as cancel. The password is passed as the dialog returns
            // it.
            if(username != null)
            {
              CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              p.setWebPassword(username, password);
            }
          }
        });
      }
      
      {
        menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
        menu.add(menuItem);
        cmsMenuItems.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
            String password = d.getPassword();
            if(password != null)
            {
              CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              p.setNtcipCommunityString(password);
            }
          }
        });
      }

      menuItemDialASign = menuItem = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
      menu.add(menuItem);
      cmsMenuItems.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          final CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          // The board number is requested before the dialog opens, so the dialog can show it once
          // the unit answers.
          p.requestConfigurationVariable("Message Board Number");
          new DialASignDialog(frame).manage(p);
        }
      });

      // The development submenu below is built only when App.hasThePower is set.
      if(App.hasThePower)
        // If you really have the power!!
      {
        menu.addSeparator();

        JMenu submenu = new JMenu(TR.get("I have the power!!!"));
        submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
        cmsMenuItems.add(submenu);
        menu.add(submenu);

        {
          menuItem = new JMenuItem(TR.get("Get a Standard Configuration Variable..."), KeyEvent.VK_S);
          submenu.add(menuItem);
          menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK));
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                // The list offers common variable names and preselects the last one used. A
                // cancelled dialog returns null.
                final Object choice = JOptionPane.showInputDialog(
                    frame,
                    TR.get("Please input the name of the configuration variable."), TR.get("Config Variable"), JOptionPane.PLAIN_MESSAGE, null, new String[]
                    {
                        "CPLD Version", "GPS Debug", "GPS Read Count", "Reboot Reason", "System Load Average",
                        "Free System Memory", "Free Memory"
                    }, preferences.get("Last Standard Config Variable User Requested", ""));
                final String setting = choice != null ? choice.toString() : null;
                if(setting != null)
                {
                  preferences.put("Last Standard Config Variable User Requested", setting);
                  // The callback is queued under the variable name before the request is sent. The
                  // answer therefore finds it, and the value is printed and shown in an info
                  // popup.
                  cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>()
                  {
                    @Override public void run(String arg)
                    {
                      System.out.println(setting + ": " + arg);
                      info(setting+": "+arg);
                    }
                  });
                  cms.requestConfigurationVariable(setting);
                }
              }
            }
          });
        }
    
        {
          menuItem = new JMenuItem(TR.get("Get a Configuration Variable..."), KeyEvent.VK_C);
          submenu.add(menuItem);
          menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), preferences.get("Last Manual Config Variable User Requested", ""));
                if(setting != null)
                {
                  preferences.put("Last Manual Config Variable User Requested", setting);
                  cms.configurationVariableQueue.add(setting, new AugmentedRunnable<String>()
                  {
                    @Override public void run(String arg)
                    {
                      System.out.println(setting + ": " + arg);
                      info(setting+": "+arg);
                    }
                  });
                  cms.requestConfigurationVariable(setting);
                }
              }
            }
          });
        }
    
        {
          menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)"));
                if(setting != null)
                {
                  // The input is split on "::", with the name before it and the value after it.
                  // For "Reboot Reason::none" this gives "Reboot Reason" and "none".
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
        }
    
    
        
        {
          menuItem = new JMenuItem(TR.get("Send a Command..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String command = JOptionPane.showInputDialog(frame, TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"), preferences.get("Last Manual Command User Sent", ""));
                if(command != null)
                {
                  preferences.put("Last Manual Command User Sent", command);
                  try
                  {
                    // Without ":::::" the whole input is the command name with an empty parameter.
                    // With it, "X:::::Y" sends command X with parameter Y.
                    if(command.indexOf(":::::") == -1)
                    {
                      cms.sendCommand(command, "");
                    }
                    else
                    {
                      String[] nv = command.split(":::::");
                      cms.sendCommand(nv[0], nv[1]);
                    }
                  }
                  catch(IOException ex)
                  {
                    Log.error(LOG_ID, ex);
                  }
                }
              }
              else
              {
                JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
              }
            }
          });
        }
        submenu.addSeparator();
        
        {
          menuItem = new JMenuItem(TR.get("Fetch a File..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"), preferences.get("Default File Download File", ""));
                if(filename != null)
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
        }
        {
          menuItem = new JMenuItem(TR.get("Upload a File..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                // The chooser is created once and reused, so later uploads start in the last
                // directory used.
                if(uploadFileChooser == null)
                {
                  uploadFileChooser = new JFileChooser();
                  uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                  uploadFileChooser.setMultiSelectionEnabled(false);
                }
                int ret = uploadFileChooser.showOpenDialog(frame);
                if(ret == JFileChooser.APPROVE_OPTION)
                {
                  File f = uploadFileChooser.getSelectedFile();
                  
                  // The suggested remote path is the local file name at the root, so "a.txt"
                  // becomes "/a.txt".
                  final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to upload"), "/"+f.getName());
                  if(filename != null)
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
        }
        
        {
          menuItem = new JMenuItem(TR.get("Set a file executable..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
                if(filename != null)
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
        }
        
        {
          menuItem = new JMenuItem(TR.get("Delete a File..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a full filename to retrieve"));
                if(filename != null)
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
        }
    
        
        {
          menuItem = new JMenuItem(TR.get("Get a file MD5..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified filename to md5:"));
                if(filename != null)
                {
                  cms.getFileMD5(filename);
                }
              }
            }
          });
        }
        
        {
          menuItem = new JMenuItem(TR.get("Get a directory listing..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
                if(filename != null)
                {
                  cms.getDirectoryList(filename);
                }
              }
            }
          });
        }
        
        {
          menuItem = new JMenuItem(TR.get("Get a file size..."));
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String filename = JOptionPane.showInputDialog(frame, TR.get("Please input a fully qualified directory to list:"));
                if(filename != null)
                {
                  cms.getFileSize(filename);
                }
              }
            }
          });
        }
        
        submenu.addSeparator();
        {
          menuItem = new JMenuItem(TR.get("Upgrade to Inhouse Release"));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                // The first flag is true in both the in-house and normal checks. The second flag
                // is true here and false in the unit menu's "Check for Updates".
                cms.checkForUpgrade(true, true);
              }
            }
          });
        }
        
        {
          menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
                chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
                final int ret = chooser.showOpenDialog(frame);
                if(ret == JFileChooser.APPROVE_OPTION)
                {
                  // The chosen directory is remembered and becomes the starting directory next
                  // time.
                  preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
                  cms.upgrade(chooser.getSelectedFile());
                }
              }
            }
          });
        }
    
    
        {
          menuItem = new JMenuItem(TR.get("Fetch Debug Log"));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final  CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String setting = JOptionPane.showInputDialog(frame, TR.get("Which log tags do you want to filter:"), lastLogTagUserRequested);
                // The last answer is stored even when it is null. A cancelled dialog therefore
                // shows an empty default next time.
                lastLogTagUserRequested = setting;
                if(setting != null)
                {
                  // The tags are split on commas, so "A,B" requests tags A and B.
                  cms.fetchDebugLog(0, setting.split(","), -1);
                }
              }
            }
          });
        }
        {
          menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                final String limit = JOptionPane.showInputDialog(frame, TR.get("Enter a limit on the number of logs to retrieve:"), lastForensicLogLimitUserRequested);
                lastForensicLogLimitUserRequested = limit;
                if(limit != null)
                {
                  // An empty limit is sent as 0. Any other text goes through Integer.parseInt,
                  // which throws on text that is not a number.
                  if(limit.length() > 0)
                    cms.fetchForensicLog(Integer.parseInt(limit));
                  else
                    cms.fetchForensicLog(0);
                }
              }
            }
          });
        }
        
        {
          menuItem = new JMenuItem(TR.get("Fetch PFD Report"));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                try
                {
                  // Fetches the pixel failure history file from the unit and opens a visualizer
                  // when the data arrives. Errors from starting the fetch are only logged.
                  cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable<InfoFileManagementPacket>()
                  { 
                    public void run(InfoFileManagementPacket arg)
                    {
                      InfoFileManagementPacket p = arg;
                      byte[] data = p.getData();
                      // Module size in pixels is the board size divided by the module counts. A 48
                      // pixel wide board with 8 modules per row gives 6.
                      PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth, cms.boardHeight, cms.boardWidth/cms.modulesPerRow, cms.boardHeight/cms.rowCount, data);
                      v.show(cms);
                    }
                  });
                }
                catch(Exception ex)
                {
                  Log.warn(LOG_ID, ex);
                }
              }
            }
          });
        }
        
        submenu.addSeparator();
        
        {
          menuItem = new JMenuItem(TR.get("Clear Debug Log"));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if(cms != null)
              {
                try
                {
                  cms.clearDebugLog();
                }
                catch(Exception ex)
                {
                  Log.warn(LOG_ID, ex);
                }
              }
            }
          });
        }
        {
          menuItem = new JMenuItem(TR.get("Clear Local Unit Data Cache"));
          cmsMenuItems.add(menuItem);
          submenu.add(menuItem);
          menuItem.addActionListener(new ActionListener()
          {
            @Override public void actionPerformed(ActionEvent ev)
            {
              final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
              if( cms != null )
              {
                cms.clearLocalCache();
              }
            }
          });
        }
      }

      menu.addSeparator();

      menuItem = new JMenuItem(TR.get("Check for Updates"));
      cmsMenuItems.add(menuItem);
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          if(cms != null)
          {
            cms.checkForUpgrade(true, false);
          }
        }
      });
      
      if(SolartechVsAgile.solartech)
      {
        menu.addSeparator();
  
        menuItem = new JMenuItem(TR.get("Provision Unit..."));
        cmsMenuItems.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(cms != null)
              cms.launchProvisionDialog();
          }
        });
        
        menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
        cmsMenuItems.add(menuItem);
        menu.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
          @Override public void actionPerformed(ActionEvent ev)
          {
            final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(cms != null)
            {
              final JFileChooser chooser = new JFileChooser();
              chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), new String[] { "kbd" }));
              chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
              final int ret = chooser.showOpenDialog(frame);
              if(ret == JFileChooser.APPROVE_OPTION)
              {
                preferences.put("Keyboard Add-On Directory", chooser.getCurrentDirectory().getAbsolutePath());
                cms.installKeyboard(chooser.getSelectedFile());
              }
            }
          }
        });
      }

      menu.addSeparator();

      // The connection is closed before the pane is closed. Neither this item nor "Reboot Unit" is
      // in cmsMenuItems.
      menuItem = new JMenuItem(TR.get("Disconnect & Close"));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          final CmsUnitManagementPane pane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
          pane.disconnect();
          pane.close();
        }
      });

      menu.addSeparator();

      menuItem = new JMenuItem(TR.get("Reboot Unit"));
      menu.add(menuItem);
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // Asks for confirmation first. The null check that follows reports when no unit tab is
          // active.
          final int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
          if(ret == JOptionPane.YES_OPTION)
          {
            final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
            if(cms != null)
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
    }

    menuBar.add(Box.createHorizontalGlue());

    menu = new JMenu(TR.get("Help"));
    menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
    menuBar.add(menu);

    {
      JMenuItem menuItem = new JMenuItem(TR.get("About..."));
      menuItem.addActionListener(new ActionListener()
      {
        @Override public void actionPerformed(ActionEvent ev)
        {
          // Shows the application name, VERSION, the Java version and the current number of active
          // threads.
          JOptionPane.showMessageDialog(mainFrame, "<html>" + APP_NAME + TR.get(" version ") + VERSION + "<br>(Java version " + System.getProperty("java.version") + ")<br>" + Thread.activeCount() + " active threads." + "</html>", TR.get("About ") + APP_NAME, JOptionPane.INFORMATION_MESSAGE);
        }
      });
      menu.add(menuItem);
    }

    final JButton eb = new JButton(TR.get("Exit"));
    eb.addActionListener(new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        System.exit(0);
      }
    });

    return menuBar;
  }

  /**
   * Writes the language name to the file that main reads at startup, so the change applies only
   * after a restart. The dialogs are translated into the chosen language.
   */
  public void setInterfaceLanguage(String language)
  {
    try
    {
      FileUtils.writeFile("interface_language.cfg", language);
      alert(TR.get("You must restart the application in order for this change to take effect", language));
    }
    catch(final Exception ex)
    {
      alert(TR.get("Unable to set the application language:", language) + " " + ex);
    }
  }
  
  /**
   * Create the main tabs (unit management and messages) if they don't
   * exist yet.
   */
  public void createGUIComponentsIfNecessary()
  {
    // Builds the tabs only once. A second call returns at once.
    if(mainPane != null)
      return;
    
    // Key action that selects a fixed tab index, and does nothing when that index has no tab.
    class TabChangeAction extends AbstractAction
    {
      private static final long serialVersionUID = 1L;

      final int target;
      public TabChangeAction(int targetIndex)
      {
        target = targetIndex;
      }
      
      @Override public void actionPerformed(ActionEvent ev)
      {
        if(target < mainTabs.getTabCount())
        {
          mainTabs.setSelectedIndex(target);
        }
      }
    };

    mainPane = mainTabs = new JTabbedPane();
    mainPane.setPreferredSize(new Dimension(790, 580));
    mainTabs.addChangeListener(this);
    // Binds alt+1 to alt+9 to tab indexes 0 to 8, and alt+0 to index 9. The bindings work while
    // the tab pane's window is focused.
    for(int i = 0; i < 10; i++)
    {
      mainTabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt "+i), "Tab "+i);
      mainTabs.getActionMap().put("Tab "+i, new TabChangeAction(i > 0 ? i-1 : 9));
    }
    
    System.out.println("Basic UI!");
    try
    {
      // If the units page cannot be built, the error is logged and shown, and startup continues
      // with the Messages tab. managementPane then stays null.
      mainTabs.add(CMS_NAME+" "+TR.get("Units"), managementPane = new SignPanelManagementPage(this));
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
      alert(TR.get("Unable to load unit management pane:") + " " + ex);
    }
    
    mainTabs.add(TR.get("Messages"), libraryManager = new MessageManagementPage(this));
    libraryManager.setOperatingEnvironment(this);
  }

  /**
   * Opens a tab for a unit, or selects its existing tab. Units count as the same when
   * openCmsUnits.indexOf finds an equal entry. The whole body is synchronized on this instance, so
   * two calls cannot add the same unit twice.
   */
  @Override public void manageCmsUnit(UnitData cmsData, final boolean switchTo)
  {
    synchronized(this)
    {
      int index = openCmsUnits.indexOf(cmsData);
      if(index == -1)
      {
        final String addr = cmsData.connectionAddress;
        // The disconnect flag goes to the pane constructor. It is false in command center mode or
        // when the address starts with 10., 127., 192.168. or 172.29.; every other address gives
        // true.
        boolean disconnect = true;
        if(COMMAND_CENTER)
        {
          disconnect = false;
        }
        else
        {
          if(addr.regionMatches(0, "10.", 0, 3))
            disconnect = false;
          if(addr.regionMatches(0, "127.", 0, 4))
            disconnect = false;
          if(addr.regionMatches(0, "192.168.", 0, 8))
            disconnect = false;
          if(addr.regionMatches(0, "172.29.", 0, 7))
            disconnect = false;
        }

        final String id = cmsData.id;
        // The unit's stored properties are loaded before the pane is built from them.
        cmsData.loadProperties();
        final CmsUnitManagementPane p;
        mainTabs.addTab(id, p = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
        try
        {
          // The tab label is replaced with a closable one. A failure is logged, and the plain
          // title stays.
          mainTabs.setTabComponentAt(mainTabs.indexOfTab(id), new CloseableTabLabel(mainTabs, p));
        }
        catch(Exception ex)
        {
          Log.error(LOG_ID, ex);
        }

        openCmsUnits.add(cmsData);
        // When the unit is switched to, the unit menu is enabled and the new last tab is selected.
        // activeTab is then called on the pane as well.
        if(switchTo)
        {
          cmsUnitMenu.setEnabled(true);
          mainTabs.setSelectedIndex(mainTabs.getTabCount() - 1);
          p.activeTab();
        }
      }
      else
      {
        if(switchTo)
        {
          // An already open unit is only selected, and no second tab is created.
          mainTabs.setSelectedComponent(findTabComponent(cmsData));
        }
      }
    }
  }

  /**
   * Synchronized on the class, not on the instance that manageCmsUnit locks. It closes the unit's
   * tab if one is found and does nothing otherwise.
   */
  public static synchronized void stopManagingCmsUnit(UnitData cmsData)
  {
    final CmsUnitManagementPane p = controlCenter.findTabComponent(cmsData);
    if(p != null)
      p.close();
  }

  /**
   * Scans the tab components in order and returns the first unit pane whose unitData equals the
   * given unit, or null.
   */
  private CmsUnitManagementPane findTabComponent(UnitData cmsData)
  {
    for(final Component comp: mainTabs.getComponents())
    {
      if(comp instanceof CmsUnitManagementPane && cmsData.equals(((CmsUnitManagementPane) comp).unitData))
      {
        return (CmsUnitManagementPane) comp;
      }
    }
    return null;
  }

  /**
   * Remove the given unit's tab, disconnect it and stop managing it.
   *
   * @param p     The finished pane to remove.
   */
  public void removeUnit(CmsUnitManagementPane p)
  {
    // The tab is removed before the connection is closed. Removing the unit from openCmsUnits lets
    // a later manageCmsUnit open it again. The SequenceChooser and the Messages page are then told
    // to drop this unit's name.
    removeTab(p);
    p.disconnect();
    p.finish();
    openCmsUnits.remove(p.unitData);
    
    // Remove this pane from all overlay calculations
    SequenceChooser.unsetLibrarian(p.unitName);
    SequenceChooser.unsetMediaFetcher(p.unitName);
    
    if(libraryManager != null)
      libraryManager.removeUnit(p.unitName);
  }

  private void removeTab(final Component p)
  {
    // Discards the head of the history first. When the closing tab is the selected one, the loop
    // then skips history entries whose tabs no longer exist and selects the first that does. For
    // example, with history C, B, A where B was closed earlier, closing C selects A.
    tabHistory.pop();
    if(mainTabs.getSelectedComponent() == p)
    {
      Component c = tabHistory.peek();
      while(c != null && mainTabs.indexOfComponent(c) == -1 && !tabHistory.isEmpty())
      {
        tabHistory.pop();
        c = tabHistory.peek();
      }
      if(c != null && mainTabs.indexOfComponent(c) != -1)
      {
        mainTabs.setSelectedComponent(c);
      }
    }
    mainTabs.remove(p);
  }

  /**
   * Holds the last downloaded upgrade map for each major version, one slot per version. Each slot
   * starts as an empty array.
   */
  private final String[][] upgrade_map_content =
    {
      new String[0], new String[0], new String[0]
    };

  
  /**
   * The time of the last successful download for each major version. Zero means never downloaded,
   * and then no If-Modified-Since header is sent.
   */
  private final long[] upgrade_map_fetch_date = new long[3];
  
  /**
   * The application update state is static and shared by the two update fetchers, which both read
   * and write the fetch time.
   */
  private static long cc3000_update_info_fetch_date = 0;
  private static String latestCC3000Version = "";
  private static String latestCC3000UpdateURL = "";
  private static UpgradeInfo lastUpgradeInfo = null;
  /**
   * Cleared when checkForApplicationUpdates finishes in any way, which ends the startup wait. It
   * is volatile because the update thread writes it and the waiting thread reads it.
   */
  private static volatile boolean initialCheckForUpdateInProgress = true;

  public SecureProtocol mainSolarnetConnection;

  public SolarNetControlProtocol solarnetControlProtocol;

  public MsgUserAccount solarnetAccount;

  public SolarNetDebugLogViewer debugLogViewer;

  public StatusMessage statusMessage;

  public static String currentSolarNetOrganizationID;

  /**
   * Returns the upgrade map lines for a unit major version, which must be 1 to 3 to index the
   * tables. The brand and the in-house flag choose the table. Mirrors are tried in order: a 200
   * response replaces the cached map, and a 304 keeps it. If every mirror fails, the previous map
   * is returned.
   */
  public final String[] fetchUpgradeMap(int majorVersion, boolean inhouse)
  {
    URL[] candidates;
    if (SolartechVsAgile.solartech)
    {
      if (inhouse)
        candidates = TRAFIX_INHOUSE_UPDATE_URLS[majorVersion-1];
      else
        candidates = TRAFIX_UPDATE_URLS[majorVersion-1];
    }
    else
    {
      if (inhouse)
        candidates = AGILITY_INHOUSE_UPDATE_URLS[majorVersion-1];
      else
        candidates = AGILITY_UPDATE_URLS[majorVersion-1];
    }
    
    for(final URL url: candidates)
    {
      try
      {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // After one successful download, later requests ask only for changes since then, and the
        // server may answer 304 Not Modified.
        if(upgrade_map_fetch_date[majorVersion-1] > 0)
          conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion-1]);
        conn.connect();
        int response = conn.getResponseCode();
        if(response == HttpURLConnection.HTTP_OK)
        {
          Object content = conn.getContent();
          if(content instanceof InputStream)
          {
            // The response body is split into lines, and the map's fetch time is updated only when
            // a body was actually read.
            upgrade_map_content[majorVersion-1] = FileUtils.slurp((InputStream) content).split("\n");
            upgrade_map_fetch_date[majorVersion-1] = System.currentTimeMillis();
            break;
          }
        }
        else if(response == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
          // Should have the same contents as parsed.
          break;
        }
        conn.disconnect();
      }
      catch(UnknownHostException ex)
      {
        // Continue trying.
      }
      catch(FileNotFoundException ex)
      {
        // It is like getting a 404 response.
        Log.error(LOG_ID, ex);
      }
      catch(IOException ex)
      {
        Log.error(LOG_ID, ex);
      }
    }
    return upgrade_map_content[majorVersion - 1];
  }

  /**
   * Holds the parsed application update file: the version, the download URL of the main jar, any
   * extra jar URLs and extra text for the launch command line.
   */
  private static final class UpgradeInfo
  {
    public String version;
    public String url;
    public String[] jarURLs;
    public String commandLineAugment;
  }
  
  /**
   * Fetches a single line "version<TAB>url" from the brand's application update list, trying each
   * mirror in order. It always returns an UpgradeInfo built from the static latest values. After a
   * 304 or a complete failure, those are the values from the previous fetch, which start as empty
   * strings.
   */
  public static final UpgradeInfo fetchCC3000UpgradeMap()
  {
    final URL[] candidates = SolartechVsAgile.solartech ? CC_3000_UPDATE_URLS : AGILITY_3000_UPDATE_URLS;
    for(final URL url: candidates)
    {
      try
      {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if(cc3000_update_info_fetch_date > 0)
          conn.setIfModifiedSince(cc3000_update_info_fetch_date);
        conn.connect();
        int response = conn.getResponseCode();
        if(response == HttpURLConnection.HTTP_OK)
        {
          Object content = conn.getContent();
          if(content instanceof InputStream)
          {
            // The text is split on tabs, so "2.7.8<TAB>url" gives the version "2.7.8" and the URL.
            // A body without a tab throws ArrayIndexOutOfBoundsException when parts[1] is read.
            String[] parts = FileUtils.slurp((InputStream) content).split("\t");
            latestCC3000Version = parts[0].trim();
            latestCC3000UpdateURL = parts[1].trim();
            cc3000_update_info_fetch_date = System.currentTimeMillis();
            break;
          }
        }
        else if(response == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
          break;
        }
        conn.disconnect();
      }
      catch(UnknownHostException ex)
      {
        // Continue trying.
      }
      catch(FileNotFoundException ex)
      {
        // It is like getting a 404 response.
        Log.error(LOG_ID, ex);
      }
      catch(IOException ex)
      {
        Log.error(LOG_ID, ex);
      }
    }
    UpgradeInfo info = new UpgradeInfo();
    info.version = latestCC3000Version;
    info.url = latestCC3000UpdateURL;
    return info;
  }

  /**
   * Reads the application update file from the fixed list. Line one holds the version and URL
   * separated by a tab, an optional line two holds extra jar URLs separated by tabs, and an
   * optional line three holds command-line text. A 304 returns the info saved from the previous
   * full read. It returns null when every mirror fails.
   */
  private static final UpgradeInfo fetchApplicationUpgradeMap()
  {
    final URL[] candidates = CC_3000_UPDATE_URLS;

    for(final URL url: candidates)
    {
      try
      {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if(cc3000_update_info_fetch_date > 0)
          conn.setIfModifiedSince(cc3000_update_info_fetch_date);
        conn.connect();
        final int response = conn.getResponseCode();
        if(response == HttpURLConnection.HTTP_OK)
        {
          Object content = conn.getContent();
          if(content instanceof InputStream)
          {
            String[] lines = FileUtils.slurp((InputStream) content).split("\n");
            cc3000_update_info_fetch_date = System.currentTimeMillis();
            UpgradeInfo info = new UpgradeInfo();
            String[] parts = lines[0].split("\t");
            info.version = parts[0];
            info.url = parts[1];
            // Missing optional lines give an empty jar list and an empty augment string, so
            // callers never see null for these fields.
            info.jarURLs = lines.length > 1 ? lines[1].split("\t") : new String[] {};
            info.commandLineAugment = lines.length > 2 ? lines[2] : "";
            lastUpgradeInfo = info;
            return info;
          }
        }
        else if(response == HttpURLConnection.HTTP_NOT_MODIFIED)
        {
          return lastUpgradeInfo;
        }
        conn.disconnect();
      }
      catch(UnknownHostException ex)
      {
        // Continue trying.
      }
      catch(FileNotFoundException ex)
      {
        // It is like getting a 404 response.
        Log.error(LOG_ID, ex);
      }
      catch(IOException ex)
      {
        Log.error(LOG_ID, ex);
      }
    }
    return null;
  }

  /**
   * Compares the fetched version with VERSION and offers to upgrade. notifyIfNone is true for the
   * manual menu check: it reports failures and "up to date", and it ignores the per-version "don't
   * ask again" flag. The finally block always ends the startup wait, whatever the outcome.
   */
  private static void checkForApplicationUpdates(boolean notifyIfNone)
  {
    try
    {
      final UpgradeInfo uinfo = fetchApplicationUpgradeMap();
      if(uinfo == null) // then we couldn't get the upgrade info
      {
        if(notifyIfNone)
        {
          alert(TR.get("Unable to retrieve upgrade information."));
        }
        return;
      }
      final String newVersion = uinfo.version;
      final String update_url = uinfo.url;

      // Check and upgrade.
      if(newVersion != null && !"".equals(newVersion))
      {
        if(Utilities.compareVersions(VERSION, newVersion))
        {
          if(notifyIfNone)
          {
            info(APP_NAME + " " + TR.get("is up to date."));
          }
          return;
        }
        // A startup check stays silent for a version the user chose never to be asked about again.
        // The flag's preference key includes the version, so a newer version asks again.
        if(!notifyIfNone && preferences.getBoolean("neverask.cc3000::::"+newVersion, false))
        {
          return;
        }
        // Marks a check as still running while the user decides, until endLoginDelayForUpdate in
        // the finally block.
        delayLoginForUpdate();
        final String[] options =
          {
              TR.get("Upgrade"), TR.get("Don't upgrade"), TR.get("Don't ask again")
          };
        int choice =
          JOptionPane.showOptionDialog(frame,
            (SolartechVsAgile.solartech ? TR.get("Update to") + " " + APP_NAME + " " + TR.get("version") : TR
              .get("Update to Agility 3000 version"))
              + " " + newVersion + " " + TR.get("was found."),
            TR.get("Apply Update"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);

        // The options map to the dialog's answer codes by position: Upgrade is YES, "Don't
        // upgrade" is NO and "Don't ask again" is CANCEL. Closing the dialog counts as "Don't
        // upgrade".
        if(choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION)
        {
          return;
        }

        if(choice == JOptionPane.CANCEL_OPTION)
        {
          preferences.putBoolean("neverask.cc3000::::"+newVersion, true);
          return;
        }

        // Downloads the new jar and records it, so main launches it on the next start.
        upgradeCC3000(newVersion, update_url);
      }
      else
      {
        if(notifyIfNone)
          alert(TR.get("Fetched upgrade information, but it appears to be corrupt. Please try again later."));
      }
    }
    catch (InterruptedIOException ex)
    {
      // Interrupted; nothing to report.
    }
    catch(final Exception ex)
    {
      Log.error(LOG_ID, ex);
      alert(TR.get("Unable to retrieve upgrade:") + " " + ex);
    }
    finally
    {
      // Also runs when the fetch fails or the user declines, so createAndShowGUI never waits on a
      // finished check. The wake-up is sent only once the instance exists.
      initialCheckForUpdateInProgress = false;
      if(controlCenter != null)
        endLoginDelayForUpdate();
    }
  }

  /**
   * Stores a value other than -1 under the lock, so the check counts as still running until
   * endLoginDelayForUpdate resets it.
   */
  private static void delayLoginForUpdate()
  {
    synchronized(checkingForUpdateLock)
    {
      checkingForUpdateStartTime = 3600000; // TODO get the real time out for upgrade.
    }
  }
  
  /**
   * Resets the start time to -1 and wakes every thread waiting in waitUntilWeveCheckedForUpdate.
   */
  private static void endLoginDelayForUpdate()
  {
    synchronized(checkingForUpdateLock)
    {
      checkingForUpdateStartTime = -1;
      checkingForUpdateLock.notifyAll();
    }
  }

  /**
   * Downloads the main jar, named after the new version, together with every extra jar that is not
   * already present in the code directory. If all downloads succeed, it writes the new launch
   * command to command_line.txt and exits with status 1. If any download fails, it only reports
   * the error.
   */
  private static void upgradeCommandCenter(final UpgradeInfo uinfo) throws IOException
  {
    Log.info(LOG_ID, "Attempting to upgrade from %s to %s", VERSION, uinfo.version);
    ArrayList<String[]> for_download = new ArrayList<String[]>();
    final String newVersion = uinfo.version;
    final String new_cc_jar = "CommandCenter-"+newVersion+".jar";
    final String new_cc_file = applicationCodeLocation + File.separator + new_cc_jar;
    for_download.add(new String[]
      {
        uinfo.url, new_cc_file
      });
    for(final String url: uinfo.jarURLs)
    {
      final String filename = Utilities.extractFilenameFromURL(url);
      final String dest_name = applicationCodeLocation + File.separator + filename;
      // An extra jar whose file name already exists is skipped, so repeated upgrades fetch only
      // new libraries.
      if(new File(dest_name).exists())
        continue;
      for_download.add(new String[]
        {
          url, dest_name
        });
    }

    boolean errors = false;

    for(final String[] download: for_download)
    {
      try
      {
        final URL url = new URL(download[0]);
        final URLConnection connection = url.openConnection();
        connection.connect();
        final int fileLength = connection.getContentLength();
        final OutputStream out = new FileOutputStream(download[1]);
        final ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update " + Utilities.extractFilenameFromURL(download[0]), (InputStream) connection.getContent());

        final ProgressMonitor monitor = in.getProgressMonitor();
        monitor.setMinimum(1);
        // The progress bar runs from 1 to the declared length and pops up only when the download
        // is slow. An unknown length is -1.
        monitor.setMaximum(fileLength);
        monitor.setMillisToDecideToPopup(150);

        final byte[] buffer = new byte[65536];
        int count = 0;
        int bytes_read;
        // With an unknown length (-1), data is read until end of stream. With a known length, the
        // loop stops at that count, and an early end of stream throws, which marks the download as
        // failed.
        while(fileLength < 0 || count < fileLength)
        {
          bytes_read = in.read(buffer);
          if(bytes_read < 0)
          {
            if(fileLength < 0)
              break;
            throw new IOException(TR.get("the connection closed before the download was complete."));
          }
          out.write(buffer, 0, bytes_read);

          count += bytes_read;
        }
        in.close();
        out.flush();
        out.close();
      }
      catch(Exception ex)
      {
        Log.error(LOG_ID, ex);
        errors = true;
      }
    }
    
    if(!errors)
    {
      // The command line is the extra text from the update file plus "-jar", the new jar's file
      // name and "--command-center".
      String cl = uinfo.commandLineAugment + " -jar " + new_cc_jar + " --command-center";
      FileUtils.writeFile(new File("command_line.txt"), cl);
      Log.info(LOG_ID, "Wrote the command line \"%s\".", cl);
      info(TR.get("Downloaded new version of Command Center. Restarting to use new version."));
      Log.info(LOG_ID, "Upgrade finished. Restarting to launch new version.");
      System.exit(1);
    } else {
      Log.error(LOG_ID, "Unable to download the upgrade.");
      alert(TR.get("Unable to download full upgrade."));
    }
  }

  // Downloads the given version and records it as the newest one to launch.
  public static void upgradeCC3000(String newVersion, String update_url)
      throws MalformedURLException, IOException, FileNotFoundException
  {
    final URL url = new URL(update_url);
    final File temp_file =
      SolartechVsAgile.solartech ? new File(applicationCodeLocation + File.separator + "ControlCenter3000-" + newVersion + ".jar") : new File(applicationCodeLocation + File.separator + "Agility3000-"
        + newVersion + ".jar");

    final URLConnection connection = url.openConnection();
    connection.connect();
    final int fileLength = connection.getContentLength();
    final OutputStream out = new FileOutputStream(temp_file);
    final ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update", (InputStream) connection.getContent());
    
    try
    {

      final ProgressMonitor monitor = in.getProgressMonitor();
      monitor.setMinimum(1);
      monitor.setMaximum(fileLength);
      monitor.setMillisToDecideToPopup(200);

      final byte[] buffer = new byte[16384];
      int count = 0;
      int bytes_read;
      // This loop follows the same rule as in upgradeCommandCenter: it reads to end of stream when
      // the length is unknown and throws if the stream ends early when the length is known. The
      // finally block closes both streams either way.
      while(fileLength < 0 || count < fileLength)
      {
        bytes_read = in.read(buffer);
        if(bytes_read < 0)
        {
          if(fileLength < 0)
            break;
          throw new IOException(TR.get("the connection closed before the download was complete."));
        }
        out.write(buffer, 0, bytes_read);

        count += bytes_read;
      }
    }
    finally
    {
      in.close();
      out.flush();
      out.close();
    }

    // These keys are the ones main reads, so the next start launches this jar as long as the file
    // still exists.
    final String preference_version_id = SolartechVsAgile.solartech ? "Newest CC3000 " : "Newest A3000 ";
    preferences.put(preference_version_id + "Version", newVersion);
    preferences.put(preference_version_id + ".jar", temp_file.getCanonicalPath());
    info(TR.get("Saved the new version of") + " " + APP_NAME + "\n" + TR.get("Please restart") + " " + APP_NAME);
  }

  /**
   * Replaces the whole file with the text encoded in the platform's default charset.
   */
  private void writeFile(final String filename, final String data) throws FileNotFoundException, IOException
  {
    FileOutputStream s = new FileOutputStream(filename);
    s.write(data.getBytes());
    s.close();
  }

  /**
   * Returns every line of the file without line endings. A missing file throws
   * FileNotFoundException, which is an IOException.
   */
  private String[] readLines(String filename) throws IOException
  {
    final ArrayList<String> l = new ArrayList<String>();

    final BufferedReader r = new BufferedReader(new FileReader(filename));
    String s;
    while((s = r.readLine()) != null)
    {
      l.add(s);
    }
    r.close();
    return l.toArray(new String[l.size()]);
  }

  /**
   * Builds one stage per entry in messageComponents, using the text, a display time and the chosen
   * special effect. The seconds field is converted to milliseconds and rounded, so "1.5" gives
   * 1500. Text that cannot be parsed leaves the 2000 ms default.
   */
  public SequenceBuffer createSequenceBuffer()
  {
    final SequenceBuffer seq = new SequenceBuffer();
    for(InputComponents cmp: messageComponents)
    {
      int displayTime = 2000;
      try
      {
        displayTime = (int) Math.round(1000.0 * Double.parseDouble(cmp.messageGroup.secondsInput.getText()));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      final String text = cmp.messageGroup.textInput.getText();
      seq.addStage(
        new Message(new StaticString(text),
        text,
        displayTime), displayTime,
        ((ComboBoxDataString) cmp.specialEffectsInput.getSelectedItem()).choice);
    }

    return seq;
  }

  /** might as well clean and uniform up, in case I move this */
  @Deprecated
  public void enableSpecialEffects()
  {
    specialEffects = true;
  }

  /** might as well clean and uniform up, in case I move this */
  @Deprecated
  public void disableSpecialEffects()
  {
    specialEffects = false;
  }

  /**
   * The OperatingEnvironment methods below give fixed local answers: no local server or source
   * provider, the host is localhost, and line effects and shared connections are allowed.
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
    return connectionManager;
  }

  @Override
  public boolean canDoLineEffects()
  {
    return true;
  }

  @Override
  public boolean useSharedConnection()
  {
    return true;
  }

  /**
   * This environment has no event or data-source feed, so subscribing and unsubscribing do
   * nothing.
   */
  @Override
  public void addListener(EventsPacketHandler h)
  {
    // Nothing to do.
  }

  @Override
  public void removeListener(EventsPacketHandler h)
  {
    // Nothing to do.
  }

  @Override
  public void subscribeToDataSource(String[] sourceID, String[] argument)
  {
    // Nothing to do.
  }

  @Override
  public void unsubscribeToDataSource(String sourceID, String argument)
  {
    // Nothing to do.
  }

  HashMap<String, String> defaultConfigForMessageRendering;

  /**
   * Fills a map with the rendering defaults on the first call and reuses it afterwards. An unknown
   * id returns an empty string, never null.
   */
  @Override
  public String getConfiguration(String id)
  {
    if(defaultConfigForMessageRendering == null)
    {
      defaultConfigForMessageRendering = new HashMap<String,String>();
      InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
    }
    String val = defaultConfigForMessageRendering.get(id);
    return (val != null ? val : "");
  }

  /**
   * Shows a modal error dialog on the calling thread, placed over the main window once the
   * instance exists. Unlike info, it does not queue the dialog to the event thread.
   */
  public static void alert(final String text)
  {
    if(controlCenter != null)
    {
      JOptionPane.showMessageDialog(controlCenter.mainFrame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
    }
    else
    {
      JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Queues the popup on the event thread, so it may be called from any thread.
   */
  public static void info(final String text)
  {
    SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
  }

  /**
   * Shows at most one popup at a time. A popup whose run starts while another is open is dropped,
   * not queued. The dialog title is always the translated "Error", even for information messages.
   */
  static class AlertPopup implements Runnable
  {
    private static volatile boolean alertInProgress = false;
    private static final Object ALERT_LOCK = new Object();
    
    final String text;
    final int type;

    public AlertPopup(final String text)
    {
      this.text = text;
      this.type = JOptionPane.ERROR_MESSAGE;
    }

    public AlertPopup(final String text, final int type)
    {
      this.text = text;
      this.type = type;
    }

    @Override
    public void run()
    {
      boolean ours = false;
      synchronized(ALERT_LOCK)
      {
        if(!alertInProgress)
        {
          ours = true;
          alertInProgress = true;
        }
      }
      if(ours)
      {
        // Text longer than 60 characters, or text with a line break, is shown in a scrolling
        // wrapped text area 800 by 200 pixels in size.
        if(text.length() > 60 || (text.indexOf('\n') != -1))
        {
          JTextArea a = new JTextArea(text);
          a.setEditable(false);
          a.setLineWrap(true);
          a.setWrapStyleWord(true);
          JScrollPane s = new JScrollPane(a);
          s.setPreferredSize(new Dimension(800, 200));
          JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
        }
        else
        {
          JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
        }
      }
      // The flag is cleared after the modal dialog closes. A dropped popup also clears it.
      synchronized(ALERT_LOCK)
      {
        alertInProgress = false;
      }
    }
  }

  /**
   * Asks the SolarNet control connection for the user list. Any failure, including a connection
   * that is not yet set, is logged and ignored.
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
      Log.error(LOG_ID, ex);
    }
  }

  /**
   * Sends one account message for each changed account, then asks for the user list again, so the
   * view reflects what the server stored. The first failure stops the remaining sends.
   */
  public void updateUsers(final HashSet<MsgUserAccount> changed)
  {
    try
    {
      for(final MsgUserAccount msgUserAccount: changed)
      {
        System.out.println("updating user " + msgUserAccount.username + " => " + msgUserAccount);
        MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
        solarnetControlProtocol.sendMessage(msg);
      }

      {
        MsgGetUserList msg = new MsgGetUserList();
        solarnetControlProtocol.sendMessage(msg);
      }
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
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
      Log.error(LOG_ID, ex);
    }
  }

  public void updateOrganizations(final HashSet<MsgOrganizationList.Organization> changed)
  {
    try
    {
      // One message object is reused: its fields are overwritten for each organization and sent
      // before the next one is copied in. After all of them, the organization list is requested
      // again.
      MsgCreateOrganization msg = new MsgCreateOrganization();
      for(final MsgOrganizationList.Organization o: changed)
      {
        msg.id = o.id;
        msg.name = o.name;
        msg.comment = o.comment;
        msg.enabled = o.enabled;
        msg.enterprise = o.enterprise;
        solarnetControlProtocol.sendMessage(msg);
      }

      {
        MsgGetOrganizationList msg2 = new MsgGetOrganizationList();
        solarnetControlProtocol.sendMessage(msg2);
      }
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }

  public void setNotifications(final MsgSetNotifications msg)
  {
    try
    {
      solarnetControlProtocol.sendMessage(msg);
    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }

  /**
   * Requests the unit list, the notifications, the library description and the library item list,
   * then shows the menu items the account's permissions allow. The connection, the account, the
   * credential and these menu items must all be set beforehand. Otherwise the exception is logged,
   * and the remaining steps are skipped.
   */
  private void adaptToNewAccount()
  {
    System.out.println("Adapting to new account!");
    // Get the lists of units, notifications and library items,
    // and show the menu items this account may use.
    
    try
    {
      {
        MsgGetUnitList msg = new MsgGetUnitList();
        solarnetControlProtocol.sendMessage(msg);
      }
  
      {
        MsgGetNotifications msg = new MsgGetNotifications();
        solarnetControlProtocol.sendMessage(msg);
      }

      {
        MsgLibraryDescription msg = new MsgLibraryDescription();
        msg.query = true;
        solarnetControlProtocol.sendMessage(msg);
      }

      solarnetLibrarianProtocol.requestItemList();

      organizationSettingsMenuItem.setVisible(solarnetAccount.canCreateAccounts);
      
      solarnetLogsMenuItem.setVisible(solarnetAccount.canConfigureUnit);
      
      solarnetLibraryBoardMenuItem.setVisible(solarnetAccount.canCreateAccounts); // TODO create the permissions for this.
      
      solarnetStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
      
      solarnetClearStatusMessageMenuItem.setVisible(solarnetAccount.isSuperUser);
      
      frame.setTitle("Command Center [" + serverCredential.organization + ":" + serverCredential.username + "]");
    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }

  public static CmsUnitsData getUnitsData()
  {
    return controlCenter.unitsData;
  }

  /**
   * Handles messages from the carrier control connection. Debug logs go to a viewer that is
   * created on first use, and status messages are stored and shown.
   */
  class MyCarrierControlPacketHandler  extends CarrierControlPacketHandler
  {
    @Override
    public void debugLog(final MsgDebugLog msg)
    {
      if(debugLogViewer == null)
      {
        debugLogViewer = new SolarNetDebugLogViewer(ControlCenter.this);
      }
      debugLogViewer.handleLogs(msg);
    }

    @Override
    public void statusMessage(final MsgSetStatusMessage msg)
    {
      statusMessage = msg.message;

      // If necessary, display a new status message to the user
      if (statusMessage != null) {
          final long expirationDate = statusMessage.expirationDate;
          final String message_text = statusMessage.message;
          // An expiration of zero or less means the message never expires. A message that has
          // expired, or has empty text, is stored but not shown.
          if (expirationDate <= 0 || expirationDate > System.currentTimeMillis())
          {
              if ((message_text != null) && !"".equals(message_text))
              {
                  ControlCenter.info(message_text);
              }
          }
      }
    }
  };
  
  /**
   * Only a null protocol is logged. Other closed connections are ignored here.
   */
  @Override
  public void connectionClosed(SecureProtocol p)
  {
    if(p == null)
    {
      Log.info(LOG_ID, "Connection closed!!!!!");
    }
  }

  public static void unitTransientDataChanged()
  {
  }

  /**
   * Sends a library description with query set to false and width set to -1, carrying only the new
   * font family. Failures are logged.
   */
  public void setLibraryFontFamily(String fontFamily)
  {
    try
    {
      System.out.println("Setting the font family to " + fontFamily);
      MsgLibraryDescription msg = new MsgLibraryDescription();
      msg.query = false;
      msg.width = -1;
      msg.fontFamily = fontFamily;
      solarnetControlProtocol.sendMessage(msg);
    }
    catch (Exception ex)
    {
      Log.error(LOG_ID, ex);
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
   * Fills sizes[0..2] with three display sizes chosen by board size. In editing mode only the
   * pixel size matters. Otherwise the height limits scale by (frame height - 400) / 600, so a
   * frame 1000 pixels high gives a factor of 1.0. A frame under 400 pixels high gives a negative
   * factor, which makes every height test true and yields 1, 0, 0.
   */
  public static void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
  {
    Dimension d = controlCenter.mainFrame.getSize();
    double heightFactor = ((d.height-400)) / 600.0;
    
    // Account for the fact that we add lines of the same height for editing
    if(editing)
    {
      if(boardWidth <= 200 && boardHeight <= 130)
      {
        if(boardWidth <= 120 && boardHeight <= 90)
        {
          if(boardWidth <= 90 && boardHeight <= 70)
          {
            if(boardWidth <= 80 && boardHeight <= 40)
            {
              // In editing mode the tiers run from small to large boards. A 48 by 27 board falls
              // in the innermost tier and gets 5, 2, 2.
              if(boardWidth <= 64 && boardHeight <= 32)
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
      else
      {
        sizes[0] = 2;
        sizes[1] = 0;
        sizes[2] = 0;
      }
    }
    else
    {
      // The tests run from the largest board down. With a factor of 1.0, a 96 by 27 board fails
      // the first two tests and matches width over 90, giving 2, 1, 0.
      if(boardWidth > 200 || (boardHeight > 130*heightFactor))
      {
        sizes[0] = 1;
        sizes[1] = 0;
        sizes[2] = 0;
      }
      else if(boardWidth > 120 || (boardHeight > 90*heightFactor))
      {
        sizes[0] = 1;
        sizes[1] = 1;
        sizes[2] = 0;
      }
      else if(boardWidth > 90 || (boardHeight > 70*heightFactor))
      {
        sizes[0] = 2;
        sizes[1] = 1;
        sizes[2] = 0;
      }
      else if(boardWidth > 80 || (boardHeight > 40*heightFactor))
      {
        sizes[0] = 2;
        sizes[1] = 1;
        sizes[2] = 1;
      }
      else if(boardWidth > 64 || (boardHeight > 32*heightFactor))
      {
        sizes[0] = 3;
        sizes[1] = 2;
        sizes[2] = 1;
      }
      else
      {
        sizes[0] = 4;
        sizes[1] = 2;
        sizes[2] = 2;
      }
    }
  }
  
  @Override
  public LibrarianProtocol getLibrarian()
  {
    return localLibraries;
  }

  @Override public void doneWithLibrarian(LibrarianProtocol lp) {}

  @Override
  public String getMessageBoardType()
  {
    return "fullmatrix";
  }

  /**
   * Asks SolarNet to debug the unit with the entry's SolarNet id. Exceptions and Errors are both
   * logged, never thrown.
   */
  public static void debugUnit(PowerUnit entry)
  {
    try
    {
      MsgDebugUnit msg = new MsgDebugUnit();
      msg.unitID = entry.solarnetID;
      controlCenter.solarnetControlProtocol.sendMessage(msg);
    }
    catch(Exception | Error ex)
    {
      Log.error(LOG_ID, ex);
    }
  }

  @Override
  public Rectangle[][] getCharacterCells()
  {
    return null;
  }

  /**
   * Returns the simulated board width in pixels after adjustLocalDimensions. Like the height
   * getter below, it needs the instance to exist.
   */
  public static int getLocalBoardWidth()
  {
    return controlCenter.localBoardWidth;
  }

  public static int getLocalBoardHeight()
  {
    return controlCenter.localBoardHeight;
  }
  
}
