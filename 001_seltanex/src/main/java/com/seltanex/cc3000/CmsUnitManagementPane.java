package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	private static final String LOG_ID = "CMS";
    private static final String QP_LIBRARY = "QuickPicks";

    // UI objects
    private JPanel rootPane;
    private JPanel mousePane;
    private JPanel scrollPanel;
    
    private TransparentLabel glassPane;
    
    // Protocol Handlers
    private ControlProtocol controlProtocol;
    private DisplayDriverProtocol displayDriver;
    private SecureProtocol secureProtocol;
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private SourceProtocol sourceDaemon;
    private SourceProtocol oldSourceDaemon;
    private InfoProtocol infoDaemon;
    private SolarNetControlProtocol solarnetControlProtocol;
    
    // Incoming handlers
    private class ControlHandler extends  ControlPacketHandler
    {

    }

    // Worker thread that runs queued tasks one after another.
    private final class Runner extends Thread
    {
        private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
        private boolean running;

        @Override
        public void run()
        {
            while (running)
            {
                synchronized (this)
                {
                    // The loop re-checks both conditions after every wake-up. A spurious wake-up,
                    // or a notify with nothing queued, just goes back to waiting.
                    while (running && queue.size() == 0)
                    {
                        try
                        {
                            wait();
                        }
                        catch (Exception ex)
                        {
                            // An interrupt is printed and ignored; only stopRunning ends the wait
                            // loop.
                            ex.printStackTrace();
                        }
                    }
                }
                // Re-checked after the lock is released, so a stop that arrives while waiting does
                // not run another task.
                if (running)
                {
                    // The task runs outside the lock, so enqueue can add more work while it
                    // executes. Tasks run strictly in the order they were queued.
                    queue.removeFirst().run();
                }
            }
        }

        public void enqueue(Runnable r)
        {
            synchronized (this)
            {
                queue.add(r);
                // A single waiter is enough because only this thread waits on the monitor.
                notify();
            }
        }

        public void stopRunning()
        {
            synchronized (this)
            {
                running = false;
                // Wakes the waiting loop so it sees running == false and leaves. Tasks still
                // queued are not run.
                notifyAll();
            }
        }
    }

    private final ControlPacketHandler controlPacketHandler = new ControlHandler();

    private LocalDisplayFontManager fontManager;

	private JComponent displayPanelContainer;
	
	private JList activeLibraryList;
	private DefaultListModel activeLibraryListModel;

    private String currentSequence = "";
    private Sequence currentMessage = null;
    private BufferJPanel boardDisplayPanel = null;
    private BufferJPanel previewPanel = null;
    private SequenceRenderer sequenceRenderer = null;
    private SequenceRenderer previewRenderer = null;
	
    private Map<String, Sequence> activeLibrarySequences;

    private final ArrayList<String> quickPicks = new ArrayList<String>();
    private MonthCalendar scheduleCalendar; // the primary monthly calendar (today)
    private final LinkedList<MonthCalendar> laterMonthCalendars = new LinkedList<MonthCalendar>(); // all subsequent months (+1, +2, and so on)
    private final LinkedList<MonthCalendar> earlierMonthCalendars = new LinkedList<MonthCalendar>(); // all previous months (-1, -2, -3, etc)
    private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
    private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

    private JPanel calendarPanel;
    private CardLayout calendarLayout;
    private JLabel calendarHeading;

    private DataSourcesListModel dataSourcesListModel;
    
	private ScheduleEditorFrame timeBasedScheduleEditor;
	private ScheduleEditorFrame dataBasedScheduleEditor;

    private JLabel statusLabel;
    private JLabel voltageLabel;
    private JLabel photoLabel;
    private JLabel photoLimitLabel;
    private JLabel timeLabel;
    private JLabel softwareVersionLabel;
    private JLabel uptimeLabel;
    private JLabel currentRuntimeLabel;
    private JLabel lifetimeRuntimeLabel;
    private JLabel sizeLabel;
    private JLabel fpsLabel;
    private JLabel nowPlayingLabel;
    private JLabel defaultSequenceLabel;
    private JLabel runtimeLabel;
    private JLabel temperatureLabel;
    private JLabel refreshedLabel;
    private JLabel compassLabel;
    private JLabel gpsLabel;
    
    private TransparentLabel reconnectLabel;
    
    private JProgressBar progressBar;
    private JLabel connectionStatusLabel;
    private JLabel encryptedStatusLabel;

    private JButton clearOverrideButton;	
    
    private String signStatusFlashingBeaconText = "";
    private String signStatusPixelFailureText = "";
    private String runtimeGraphLink = null;
    private HistoricalPowerGraphDialog historicalPowerGraphDialog;
	private Timer displayRefreshTimer;
    /**
     * Volatile because it is written and read from different threads, the connection and worker
     * threads and the UI.
     */
    private volatile int signStatusCode = 0;
    
    private volatile boolean allowMouseClicks = false;
    private volatile String progressLabel = null;
    /**
     * -1 means no progress range has been set yet.
     */
    private volatile int progressMax = -1;
    private volatile int progressValue = -1;
    private boolean gpsLabelCanClick = false;
    private boolean runtimeLabelCanClick = false;
    private boolean canUpgradeFPGA = false;
    
    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

    private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();

    private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();

    private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();

    public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();

    public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<String>(false);


    public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<InfoFileManagementPacket>();

    public MappedActionQueue<String> commandResultsQueue = new MappedActionQueue<String>();

    public ArrayList<Runnable> fetchRadarQueue = new ArrayList<Runnable>();

    // Expected MD5 digests of files, keyed by name.
    public MappedActionQueue<byte[]> expectingMD5s = new MappedActionQueue<byte[]>();

    // Expected sizes of files, keyed by name.
    public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<Long>();

    private final Runner runner = new Runner();

    // Time listeners
    private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

    MessageBoardCommunicator communicator;

    // Unit data (used to track a board's properties/settings)
    public final UnitData unitData;

    // Network communication objects.
    private DirectConnectionManager connectionManager;
    private final ConnectionClass connectionToServer;
    private String connectionAddress;
    
    /**
     * Dedicated monitors keep disconnect and inactivity handling from sharing a lock with each
     * other or with this component.
     */
    private final Object disconnectLock = new Object();
    private final Object inactivityLock = new Object();
    
    private int secondsToWaitBeforeReconnect = 0;
    
    private volatile boolean currentlyConnected = false;

    private volatile long linkQualitySequenceRequestTime = 0;

    // message board name, same as unitData.id
    public final String unitName;
    
    public String softwareVersion = "";
    public String provisionName  = "";

    private String provisionType = null;
    private String provisionVersion = null; 

    public int boardWidth;
    public int boardHeight;
    private int hardwareFrameDelay;

    private String defaultSequence = "";
    private String overrideMessage = "";

    /**
     * -1 means no photocell limit has been received yet.
     */
    private int photocellMin = -1;
    private int photocellMax = -1;
    
    private volatile String activeLibraryName = null;

    public String intensityCurveName = "Solar Powered";
    /**
     * Sixteen steps in rising order, from 11 up to 860; the curve name above labels this default.
     */
    public int intensityCurve[] = new int[] {11, 15, 16, 19, 25, 38, 61, 95, 140, 194, 256, 328, 411, 515, 656, 860};
    public boolean haveNtcip = false;
    public String ntcipControl = "";
    public boolean ntcipEnabled = false;
    public boolean ntcipOn = false;
    public boolean ntcipActive = false;

    public boolean radarIsConfigurable = false;
    public String radarUnits = "";
    
    public String moduleType;
    public int rowCount = 3;
    public int modulesPerRow = 8;

    // Current settings from all Configuration Variables
    public HashMap<String, String> configurationVariables = new HashMap<String, String>();

    private final HashMap<String, String> defaultConfigurationValues = new HashMap<String, String>(); // default configuration key/value pairs

    public final SpecialEffects specialEffects = new SpecialEffects();

    private String unitSerialNumber = "";
    private String unitSecret = "";

    /**
     * -1 means no photocell reading has been received yet.
     */
    private int photocellReading = -1;

    private volatile InfoEmsCurrentDataPacket currentEmsData = null;
    
    HistoricalEmsDataCache historicalEmsDataCache;
    
    public volatile boolean emsDataAvailable = false;
    
    // This section is the font cache information
    
    private boolean cachedFontListIsValid = false;
    private boolean cachedFontsAreValid = false;
    /**
     * These two counters track font download progress across threads, hence volatile.
     */
    private volatile int fontsToGet = 0;
    private volatile int fontsGotten = 0;

    private byte fontCacheDigest[] = null;

    private boolean usingApplicationFontManager = false;

    private volatile boolean sendingFontListToUnit = false;
    
    private boolean resetInProgress = false;
    private int resetProgress = 0;
    private volatile boolean resetSchedules = false;
    private volatile boolean resetMessageLibrary = false;
    private volatile boolean resetQuickPicks = false;
    
	private final HashMap<String, Integer> dataSourceSubscriptions = new HashMap<String, Integer>();
	private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();

    public ControlCenter controlCenter;

    private final String commPort;
    private final String commSpeed;
    
    private final boolean useDisconnectTimer;
    private long lastMouseAction = 0;
    private volatile boolean noRecentMouseActivity = false;
    /**
     * Four slots, one byte array each; each stays null until it is filled.
     */
    private final byte[] radarFileData[] = new byte[4][];
    private File radarSaveFile = null;
    private String[] fetchedRadarFiles = null;
    private volatile int upgradeInfoProgress = 0;
    
	// This section contains constants for use in this class.

    private final String[] MONTHS = { TR.get("January"), TR.get("February"), TR.get("March"), 
		TR.get("April"), TR.get("May"), TR.get("June"), TR.get("July"),
		TR.get("August"), TR.get("September"), TR.get("October"), TR.get("November"), 
		TR.get("December") };


    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private final long inactivityTime = 15 * 60 * 1000;

	@SuppressWarnings("LeakingThisInConstructor")
    public CmsUnitManagementPane(ControlCenter center, final UnitData unitData, String commPort, String commSpeed, boolean disconnect)
    {
		this.controlCenter = center;
        this.unitData = unitData;
		this.commPort = commPort;
		this.commSpeed = commSpeed;
		// The disconnect timer is used only when the caller asks for it and App.hasThePower is
		// false; either condition alone turns it off.
		useDisconnectTimer = disconnect && (!App.hasThePower); // no timer for power users, here!
		this.unitName = unitData.id;
		
		Log.info(LOG_ID, "opened a new CmsUnitManagementPane for %s", unitName);
		
		canUpgradeFPGA = unitData.properties.get("Can Upgrade FPGA", false);

		// Seeds "Scrolling Enabled" from the unit's stored properties. When none is stored, the
		// default is "false" if SolartechVsAgile.solartech is set and "true" otherwise.
		configurationVariables.put("Scrolling Enabled", unitData.properties.get("Scrolling Enabled", SolartechVsAgile.solartech ? "false" : "true"));

		// Set up cache of font information
		String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;

		File fontDirFile = new File(fontDir);

		if (fontDirFile.exists())
		{
			try
			{

				// Reads the local font cache only when its list file is present; otherwise it
				// starts from a default manager.
				if (new File(fontDir + "fontList.txt").exists())
				{	
					// An exception thrown here skips to the catch, which sets fontManager to null
					// so the fallback below runs.
					fontManager = new LocalDisplayFontManager(fontDir);	// read the CMS font cache locally - N.B. This can throw an exception in the constructor.
				}
				else
				{
					fontManager = new LocalDisplayFontManager();
				}

				// On a load error, removing fonts.md5 makes the cache look stale, so it gets
				// rebuilt; the pane meanwhile switches to the application font manager.
				if (fontManager.errorOccurredWhileLoading)
				{
					// delete the MD5 file so the font cache gets rebuilt
					File f = new File(unitData.unitDataDirectory + "fonts.md5");
					f.delete();

					fontDirFile.mkdirs();

					usingApplicationFontManager = true;
					fontManager = new LocalDisplayFontManager();
				}
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
				// Null here is the signal that the fallback block below acts on.
				fontManager = null;
			}
		}

		// The font cache could not be used, so copy the dynamic_layout_fonts.txt
		// file to the fonts directory and use the default font manager.
		if (fontManager == null)
		{
			try
			{
				fontDirFile.mkdirs();
				InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
				// A missing resource is only logged; the default font manager is still installed
				// below.
				if (in != null)
				{
					try
					{
						FileUtils.writeFile(fontDir + "dynamic_layout_fonts.txt", in);
						// The stream is closed only after a successful write; on an IOException it
						// is left open.
						in.close();
					} 
					catch (IOException ex)
					{
						Log.error(LOG_ID, ex);
					}
				}
				else
				{
					Log.error(LOG_ID, "Unable to get the dynamic layout fonts information.");
				}
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
			
			usingApplicationFontManager = true;
			fontManager = new LocalDisplayFontManager();
		}

		try
		{
			// If loading fails, the failure is only logged and historicalEmsDataCache stays null.
			historicalEmsDataCache = new HistoricalEmsDataCache(new File(unitData.unitDataDirectory + File.separator + "ems_data_cache.dat"));
		}
		catch(Exception ex) {
			Log.error(LOG_ID, ex);
		}
		
        // Start all of the required threads.
        runner.start();
	
		// The connection thread is created and started last, after every other field set in this
		// constructor has its value.
		connectionToServer = new ConnectionClass();
		connectionToServer.start();
    }
    
 	private class ConnectionClass extends Thread
 	{
 		private volatile boolean running = true;
 		private final ConnectionTimer connectionTimer;
 		final boolean debugConnection = false;
 		byte [] comm_secret;
 		
 		private ConnectionClass()
 		{
 			// The timer is created with the thread, so it exists before start() is called.
 			connectionTimer = new ConnectionTimer();
		}		
    }
}
