package com.seltanex.cc3000;

import com.seltanex.commandcenter.AnnotationEditingDialog;
import com.seltanex.commandcenter.App;
import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.commandcenter.DataSourceChooserFrame;
import com.seltanex.commandcenter.DynamicTextEditorFrame;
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
import com.seltanex.formats.BlankSequence;
import com.seltanex.net.Connection;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import java.io.UnsupportedEncodingException;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URI;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.SequenceRequester;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.TreeSet;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.Utilities;
import java.awt.Rectangle;
import java.util.List;
import java.util.Set;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JTextArea;
import com.seltanex.util.RadarConstants;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.render.DisplayFontManager;
import java.net.URL;
import java.net.URLConnection;
import com.seltanex.formats.STUPackage;
import java.util.Random;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.scheduler.EventSchedule;
import java.util.Arrays;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import java.util.Iterator;
import java.util.TimeZone;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.util.GpsPosition;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import java.awt.Container;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.JFrame;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.TextRequester;

// Manages one sign: connects to it, provides a UI for configuring the sign, and
// provides a preview of the sign's current message.
/**
 * Handles events, librarian and info packets for one unit and shows voltage, photocell and unit
 * time, with a progress count advanced as the first readings come in.
 */
@SuppressWarnings("serial")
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
        private boolean running = true;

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
    







	private volatile boolean userWantsToAbort = false;
	private volatile boolean userInputReceived = false;

	private int dataFetchSkipCount = -1;

	boolean settingRadarConfig = false;

	/**
	 * Thread that owns the unit's connection lifecycle: connect, request initial state, wait on
	 * disconnectLock, reset the UI, pause 500 ms and loop again while running stays true.
	 */
	private class ConnectionClass extends Thread {

		private volatile boolean running = true;
		private final ConnectionTimer connectionTimer = new ConnectionTimer();
		byte[] comm_secret;

		@Override
		public void run()
		{
			boolean firstTime = true;
			connectionTimer.start();

			createGuiComponents();

			while(running)
			{
				Log.info("CMS", "Making the connection loop.");
				try
				{
					// When it is not connected to a unit, it doesn't allow any mouse clicks.
					allowMouseClicks = false;
					// Clear any radar configuration that was in progress.
					settingRadarConfig = false;

					boolean secure = !"inet".equals(unitData.connectionType) && !"tcp/mux".equals(unitData.connectionType) && !"modem".equals(unitData.connectionType);
					// The connection manager is built only once and then reused on every pass, so
					// unit type, address and secret changes take effect only when it is null.
					if( connectionManager == null )
					{
						String address = unitData.connectionAddress;
						// An unrecognised connection type keeps connType 0 with secure left true.
						int connType = 0;
						// These checks are independent ifs, so the last matching type wins; each
						// type string matches at most one of them.
						if( "secure/modem".equals(unitData.connectionType) )
						{
							connType = 2;
							secure = true;
						}
						if( "inet".equals(unitData.connectionType) )
						{
							connType = 0;
							secure = false;
						}
						if( "tcp/mux".equals(unitData.connectionType) )
						{
							connType = 1;
							secure = false;
						}
						if( "modem".equals(unitData.connectionType) )
						{
							connType = 2;
							secure = false;
							secondsToWaitBeforeReconnect = 10;
							// Modem address form is port@speed:address, for example
							// COM1@9600:5551234.
							address=commPort+"@"+commSpeed+":"+address;
						}

						String password = unitData.password;

						// A null or empty password falls back to a fixed built-in secret.
						if( password == null || "".equals(password) )
						{
							comm_secret = new byte[] { 0x43,0x48,0x41,0x4E,0x47,0x45,0x5F,0x4D,0x45 };
						}
						else
						{
							try {
								// UTF-8 is a charset every JVM must support, so this catch does
								// not run in practice.
								comm_secret = password.getBytes("UTF-8");
							} catch (UnsupportedEncodingException ex) { }
						}

						connectionManager = new DirectConnectionManager(address, connType, comm_secret, true);
						connectionManager.addDisconnectListener(disconnectLock);

						connectionManager.start();
					}

					// Blocks while the user has been idle or chose to abort; another thread must
					// clear the flag and notify inactivityLock. An interrupt only re-checks the
					// flag.
					while (noRecentMouseActivity)
					{
						synchronized(inactivityLock)
						{
							try
							{
								inactivityLock.wait();
							}
							catch(InterruptedException e)
							{
								continue;
							}
						}
					}

					setGuiBusy(true);

					// Countdown before connecting. Above 60 it shows minutes and seconds, for
					// example 125 becomes 2 minutes and 5 seconds; exactly 60 shows as 60 seconds.
					for( int i = secondsToWaitBeforeReconnect; i>0; i--)
					{
						if( i>60 )
							reconnectLabel.setText(TR.get("Preparing connection. Will connect in ")+(i/60)+" "+TR.get("minutes and")+" "+(i%60)+" "+TR.get("seconds..."));
						else
							reconnectLabel.setText(TR.get("Preparing connection. Will connect in ")+i+" "+TR.get("seconds..."));

						try
						{
							sleep(1000);
						}
						catch(InterruptedException ex)
						{
							// Incrementing i repeats the interrupted second, so an interrupt never
							// shortens the wait.
							i++;
							System.out.println("CmsUnitManagementPane.ConnectionClass.run: we were interrupted.");
						}
					}

					reconnectLabel.setText(TR.get("Connecting..."));

					// The first attempt uses the initial delay (0, or 10 for modem); later
					// attempts use the manager's value.
					secondsToWaitBeforeReconnect = connectionManager.getSecondsToWaitBetweenConnects();

					// connect to the device
					connectionManager.connect(CmsUnitManagementPane.this);

					connectionTimer.startTimer();

					// secure follows the unit's connection type on every pass.
					if( secure )
					{
						String username = "root";
						String password = "CHANGE_ME";

						if (unitData.password != null && !"".equals(unitData.password))
							password = unitData.password;

						Connection c =  connectionManager.getConnection(1);

						// Protocol objects are built and wired once on fixed channel numbers;
						// later reconnects only repeat secureProtocol.connect on the new
						// connection.
						if( secureProtocol == null )
						{
							// new secure way
							secureProtocol = new SecureProtocol(connectionManager, false, true);
							ControlProtocol cp = new ControlProtocol(secureProtocol, 0);
							secureProtocol.setControlProtocol(cp);
							controlProtocol = cp;
							controlProtocol.addListener(controlPacketHandler);

							EmbededInfoProtocol eip = new EmbededInfoProtocol(secureProtocol, 1);
							secureProtocol.setInfoProtocol(eip);
							infoDaemon = eip;
							infoDaemon.addListener(new MyInfoPacketHandler());

							EmbededLibrarianProtocol elp = new EmbededLibrarianProtocol(secureProtocol, 2);
							secureProtocol.setLibrarianProtocol(elp);
							librarian = elp;
							librarian.addListener(new MyLibrarianPacketHandler());

							EmbededSourceProtocol esp = new EmbededSourceProtocol(secureProtocol, 3);
							secureProtocol.setSourceProtocol(esp);
							sourceDaemon = esp;
							sourceDaemon.addListener(CmsUnitManagementPane.this);

							EmbededDisplayDriverProtocol eddp = new EmbededDisplayDriverProtocol(secureProtocol, 16);
							secureProtocol.setDisplayDriverProtocol(eddp, 0);
							displayDriver = eddp;
							displayDriver.addListener(new MyPacketHandler());

							EmbededSchedulerProtocol esdlrp = new EmbededSchedulerProtocol(secureProtocol, 32, new MySchedulerPacketHandler());
							secureProtocol.setSchedulerProtocol(esdlrp, 0);
							scheduler = esdlrp;

							// The secure protocol runs its loop on its own thread, started only
							// when it is first created.
							new Thread(secureProtocol::run).start();
						}

						secureProtocol.connect(c, username, password, null);
					}
					else // non-secure
					{
						// Non-secure mode opens a separate connection number per protocol.
						// Existing protocol objects are reconnected rather than rebuilt, so
						// listeners registered at creation are kept.
						Connection c = connectionManager.getConnection(50401);
						if( displayDriver == null )
						{
							displayDriver = new DisplayDriverProtocol(connectionManager, comm_secret, c, false, true, new MyPacketHandler());
							displayDriver.start();
						}
						else
							displayDriver.reconnect(c);

						c = connectionManager.getConnection(40401);
						if( librarian == null )
						{
							librarian = new LibrarianProtocol(connectionManager, comm_secret, false, true, false, new MyLibrarianPacketHandler());
							librarian.connect(c);
							librarian.start();
						}
						else
							librarian.reconnect(c);

						c = connectionManager.getConnection(40701);
						if( scheduler == null )
						{
							scheduler = new SchedulerProtocol(connectionManager, comm_secret, false, true, false, new MySchedulerPacketHandler());
							scheduler.connect(c);
							scheduler.start();
						}
						else
							scheduler.reconnect(c);

						c = connectionManager.getConnection(30101);
						if (sourceDaemon == null)
						{
							sourceDaemon = new SourceProtocol(connectionManager, comm_secret, false, true, false);
							sourceDaemon.connect(c);
							sourceDaemon.start();
							sourceDaemon.addListener(CmsUnitManagementPane.this);
						}
						else
							sourceDaemon.reconnect(c);

						// The old sources port is used only when the unit reports source protocol
						// version 0 or below.
						if (sourceDaemon.getProtocolVersion()<1)     // If the unit does not support the new sources port, use the old one for backward compatibility.
						{
							c = connectionManager.getConnection(30301);
							if (oldSourceDaemon == null)
							{
								oldSourceDaemon = new SourceProtocol(connectionManager, comm_secret, false, true, false);
								oldSourceDaemon.connect(c);
								oldSourceDaemon.addListener(CmsUnitManagementPane.this);
								oldSourceDaemon.start();
							}
							else
								oldSourceDaemon.reconnect(c);
						}

						c = connectionManager.getConnection(40001);
						if( infoDaemon == null )
						{
							infoDaemon = new InfoProtocol(connectionManager, comm_secret, false, true, false);
							infoDaemon.connect(c);
							infoDaemon.addListener(new MyInfoPacketHandler());

							infoDaemon.start();
						}
						else
						{
							infoDaemon.reconnect(c);
						}
					}

					// The font manager is replaced only for info protocol versions below 2;
					// otherwise it keeps whatever value it already had.
					if (infoDaemon.getProtocolVersion()<2)    // If the unit is old, use the old font manager.
					{
						if ("International".equals(unitData.fontset) )
							fontManager = new LocalDisplayFontManager(null, "international_fontList.txt");
						else
							fontManager = new LocalDisplayFontManager();
					}

					showConnectingStatus("Requesting initial information...");

					// 14 is the number of progress steps shown while the initial information
					// arrives.
					initializeProgressDisplay(PROGRESS_INITIATING, 14);	// Prepare the progress bar, initiating.
					// A new map for each connection, so sequences from an earlier session are not
					// kept.
					activeLibrarySequences = new HashMap<String, Sequence>();

					// --------------------------------------------------------------------------------------------
					displayDriver.queryCapabilities();
					displayDriver.everythingWorkingPerfectly();
					Log.info("COMM", "Requested the initial capabilities.");

					// --------------------------------------------------------------------------------------------
					// From the Librarian Protocol: request the active library and the item lists.
					librarian.queryActiveLibrary();
					librarian.requestItemList();
					librarian.requestLibraryItemList("QuickPicks");

					infoDaemon.getPhotocellLimits();

					// Request the config variables.
					infoDaemon.requestConfiguration("Software Version");
					infoDaemon.requestConfiguration("Uptime");
					infoDaemon.requestConfiguration("Current Runtime");
					infoDaemon.requestConfiguration("Lifetime Runtime");
					infoDaemon.requestConfiguration("Web Interface Username");
					infoDaemon.requestConfiguration("Web Interface Password");
					infoDaemon.requestConfiguration("Intensity Curve Name");
					infoDaemon.requestConfiguration("Intensity Curve");
					infoDaemon.requestFontsDigest();
					// Frames Per Second is requested only when SolartechVsAgile.agility is set.
					if( SolartechVsAgile.agility )
						infoDaemon.requestConfiguration("Frames Per Second");
					infoDaemon.requestConfiguration("Projected Runtime");
					infoDaemon.requestConfiguration("Battery Voltage");
					infoDaemon.requestConfiguration("Temperature");
					infoDaemon.requestConfiguration("Radar Gun Is Configurable");
					infoDaemon.requestConfiguration("Radar Gun Units");
					infoDaemon.requestConfiguration("NTCIP Interface Control");
					infoDaemon.requestConfiguration("NTCIP Interface Status");
					infoDaemon.requestConfiguration("Module Row Count");
					infoDaemon.requestConfiguration("Modules Per Row");
					infoDaemon.requestConfiguration("Module Type");
					infoDaemon.requestConfiguration("Raw Photocell Reading");
					infoDaemon.requestConfiguration("GPS Data");
					infoDaemon.requestConfiguration("Location");
					infoDaemon.requestConfiguration("Compass Reading");
					infoDaemon.requestConfiguration("Power Saving Mode");
					infoDaemon.requestConfiguration("Adaptive Blanking Level");
					infoDaemon.requestConfiguration("Current Photocell Limits");
					infoDaemon.requestConfiguration("Flashing Beacons");
					infoDaemon.requestConfiguration("Flashing Beacons Control");
					infoDaemon.requestConfiguration("Power Source");
					infoDaemon.requestConfiguration("Provisioning Type");
					infoDaemon.requestConfiguration("Provisioning Version");
					infoDaemon.requestConfiguration("Can Upgrade FPGA");
					infoDaemon.requestConfiguration("EMS Data Available");
					infoDaemon.requestConfiguration("Display Intensity Override");
					infoDaemon.requestConfiguration("Scrolling Enabled");
					infoDaemon.requestConfiguration("Pixel Failure Data Available");
					infoDaemon.requestConfiguration("Modules Can Do Pixel Failure Detection");
					infoDaemon.requestConfiguration("Incremental Pixel Failure Detection Mode");

					// After the one-off requests, the unit is asked to push later configuration
					// changes.
					infoDaemon.requestConfigurationNotification(true);

					Log.info("COMM", "requested the config variables.");

					// Request the unit's time.
					infoDaemon.getTime();

					// Request the schedule list.
					scheduler.requestScheduleList();

					// Default and override sequences are requested only from scheduler protocol
					// version 2 or later.
					if(scheduler.getProtocolVersion()>=2)
					{
						scheduler.requestDefaultSequence();
						scheduler.requestOverrideSequence();
					}
					else  // Older scheduler protocols can't report the default message.
						defaultSequenceLabel.setText(TR.get("Default Message: unavailable."));

					dataSourcesListModel = new RealDataSourcesListModel(sourceDaemon);

					// Enable packet sending if we are in secure land
					if (secureProtocol != null)
						secureProtocol.enablePacketSending(true);

					// Short pause before measuring the link quality.
					try
					{
						Thread.sleep(500);
					}
					catch(InterruptedException ex){}

					// Time the request for a small, simple sequence as a measure of link quality.
					try
					{
						// The time is stored before the request so the reply handler can measure
						// the round trip; -1 marks it unknown while disconnected.
						linkQualitySequenceRequestTime = System.currentTimeMillis();
						librarian.requestItem("_blank");
					}
					catch (IOException ex)
					{
						connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
					}




					connectionTimer.stopTimer();

					// do the following stuff only the first time at the start of the loop.
					if( firstTime )
					{
						lastMouseAction = System.currentTimeMillis();

						SequenceChooser.setLibrarian(librarian, unitName);
						SequenceChooser.setMediaFetcher(unitName, CmsUnitManagementPane.this);

						controlCenter.libraryManager.setLibrarian( librarian , unitName );
						controlCenter.libraryManager.setMediaFetcher( unitName, CmsUnitManagementPane.this );  // this allows the library manager to fetch media from the unit.
						controlCenter.libraryManager.setDimensions(unitName, "panel 0", boardWidth, boardHeight);  // this allows the library manager to be notified of the boards dimensions.
						controlCenter.libraryManager.setUnitFontManager( unitName,  fontManager);
						controlCenter.libraryManager.setUnitOperatingEnvironment( unitName, CmsUnitManagementPane.this );

						// Refreshes every 5000 ms, with the first tick 1000 ms after start.
						displayRefreshTimer = new Timer(5000, (ActionListener)CmsUnitManagementPane.this);
						displayRefreshTimer.setInitialDelay(1000);

					}

					lastMouseAction = System.currentTimeMillis();


					Log.info("COMM", "Set up the refresh timer.");

					updateInfoTimeStampLabel();
					firstTime = false;

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							glassPane.setVisible(false);
						}
					});

					// Resets the fetch skip counter for the new session.
					dataFetchSkipCount = -1;

					displayRefreshTimer.start();

					// Set only after the timer starts, so other threads see connected only once
					// the session is fully set up.
					currentlyConnected = true;

					// make sure the tab gets activated once connected.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							activeTab();
						}
					});
					Log.info("COMM", "Activated the tab");


				}
				catch (IOException ex)
				{
					Log.error("COMM",ex);
					connectionManager.disconnect();

					currentlyConnected = false;

					if(firstTime)
					{
						Log.info("CMS", new StringBuilder("Communications error with ").append(ControlCenter.CMS_NAME).append(" unit ").append(unitData.id).append(": ").append(ex.getMessage()).append(".").toString());
						Log.warn("CMS", ex);

						userInputReceived = false;

						// Local lock handed to the dialog; the dialog must set userInputReceived
						// and notify this lock or this thread waits forever.
						Object lock = new Object();
						commErrorAbortRetry(new StringBuilder(TR.get("Communications error with ")).append(ControlCenter.CMS_NAME).append(TR.get(" unit ")).append(unitData.id).append(": ").append(ex.getMessage()).append(".").toString(), lock);

						synchronized(lock)
						{
							while(!userInputReceived)
							{
								try
								{
									lock.wait();
								}
								catch(InterruptedException e)
								{
									continue;
								}
							}
						}

						if(userWantsToAbort)
						{
							// Choosing abort sets the idle flag, so the next pass blocks in the
							// inactivity wait until the user clicks to connect.
							noRecentMouseActivity = true;
							reconnectLabel.setText(TR.get("Not Connected. (Press here to connect.)"));
						}
					}
				}
				catch(Exception ex)
				{
					Log.warn( "CMS", ex);
				}

				Log.info("COMM", "Waiting on the disconnect link." );

				synchronized(disconnectLock)
				{
					// A connected session waits here until the disconnect listener notifies this
					// lock; after a failed pass it goes straight on to reset and reconnect.
					if( running && currentlyConnected )
					{
						try
						{
							disconnectLock.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
				}

				currentlyConnected = false;

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						glassPane.setVisible(true);
						clearProgress();
						setGuiBusy(false);
					}
				});
				try
				{
					Log.info("CMS", "Connection down, resetting in preparation for reconnect.");

					// Mark the link quality as unknown while disconnected.
					linkQualitySequenceRequestTime = -1;

					// Clears the state from the lost session so stale values are not shown after
					// reconnecting.
					configurationVariables.clear();
					currentSequence = "";
					currentMessage = null;

					if( displayRefreshTimer != null )
						displayRefreshTimer.stop();


					if(sequenceRenderer != null)
					{
						// stop rendering and dispose the current sequence.
						Sequence s = sequenceRenderer.getSequence();
						// A blank sequence is swapped in before the old one is disposed, so the
						// renderer never holds a disposed sequence.
						sequenceRenderer.setSequence( new BlankSequence() );
						sequenceRenderer.setRender(false);
						if(s != null)
							s.dispose();
					}

					if(previewRenderer != null)
					{
						Sequence s = previewRenderer.getSequence();
						previewRenderer.setRender(false);
						if(s != null)
							s.dispose();
					}

					// if the tab is active, disable the unit menu
					if( controlCenter.getCurrentPane() == CmsUnitManagementPane.this )
					{
						controlCenter.enableCmsUnitMenu(false);
					}

					if( boardDisplayPanel != null )
						boardDisplayPanel.clearBoard();

					if( previewPanel != null )
						previewPanel.clearBoard();

				}
				catch(Exception ex)
				{
					Log.error("CMS",ex);
				}

				try {
					// Short pause before the next connection pass.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}

		private void setupSecureProtocols()
		{
			// Protocols are built once per pane; later calls reuse the existing SecureProtocol and
			// its listeners.
			if (secureProtocol == null)
			{
				secureProtocol = new SecureProtocol(connectionManager, false, true);

				// ControlProtocol.
				ControlProtocol cp = new ControlProtocol(secureProtocol, 0);
				secureProtocol.setControlProtocol(cp);
				controlProtocol = cp;
				cp.addListener(controlPacketHandler);

				// InfoProtocol.
				EmbededInfoProtocol eip = new EmbededInfoProtocol(secureProtocol, 1);
				secureProtocol.setInfoProtocol(eip);
				infoDaemon = eip;
				infoDaemon.addListener(new MyInfoPacketHandler());

				// LibrarianProtocol.
				EmbededLibrarianProtocol elp = new EmbededLibrarianProtocol(secureProtocol, 2);
				secureProtocol.setLibrarianProtocol(elp);
				librarian = elp;
				librarian.addListener(new MyLibrarianPacketHandler());

				// SourceProtocol.
				EmbededSourceProtocol esp = new EmbededSourceProtocol(secureProtocol, 3);
				secureProtocol.setSourceProtocol(esp);
				sourceDaemon = esp;
				sourceDaemon.addListener(CmsUnitManagementPane.this);

				// DisplayDriverProtocol.
				EmbededDisplayDriverProtocol eddp = new EmbededDisplayDriverProtocol(secureProtocol, 0x10);
				secureProtocol.setDisplayDriverProtocol(eddp, 0);
				displayDriver = eddp;
				displayDriver.addListener(new MyPacketHandler());
				
				// SchedulerProtocol
				EmbededSchedulerProtocol esdlrp = new EmbededSchedulerProtocol(secureProtocol, 0x20, new MySchedulerPacketHandler());
				secureProtocol.setSchedulerProtocol(esdlrp, 0);
				scheduler = esdlrp;

				// secureProtocol.run() is given its own thread so that the calling thread returns
				// after setup.
				new Thread()
				{
					public void run()
					{
						secureProtocol.run();
					}
				}.start();
			}
		}
	}
	
	@Override
	public void close()
	{
		controlCenter.removeUnit(this);
	}

	/**
	 * Cursor and click gating change on the event thread; busy shows a wait cursor and blocks all
	 * forwarded input.
	 */
	public void setGuiBusy(final boolean busy)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (busy)
				{
					mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					allowMouseClicks = false;
				}
				else
				{
					mousePane.setCursor(Cursor.getDefaultCursor());
					allowMouseClicks = true;
				}
			}
		});
	}
	
	public boolean isConnected()
	{
		return currentlyConnected;
	}
	
	@Override
	public void activeTab()
	{
		setCmsMenuState();
	}
	
	private void setCmsMenuState()
	{
		// Menus are shared by all tabs, so only the pane currently shown updates them.
		if ( controlCenter.getCurrentPane() == this )
		{
			controlCenter.enableCmsUnitMenu(currentlyConnected);

			// When disconnected the CMS menu is disabled and the per-unit items below are left as
			// they were.
			if (!currentlyConnected)
				return;
			
			// No battery offset for units that report EMS data.
			controlCenter.menuItemBatteryOffset.setEnabled(!emsDataAvailable);
			
			// Units with software older than 1.9.3 can't change the intensity curve.
			if (softwareVersionEarlierThan("1.9.3"))
			{
				controlCenter.disableIntensityCurveMenuItem();
			}
			
			// Module testing needs display driver protocol v2 or later.
			if ( displayDriver.getProtocolVersion() < 2 )
			{
				controlCenter.menuItemModuleTest.setEnabled(false);
			}
			else
			{
				controlCenter.menuItemModuleTest.setEnabled(true);
			}
			setAdaptiveBlankingMenu();
			
			setModuleTypeMenu();

			setNtcipMenu();

			setRadarMenu();

			setFontSetMenuFromFontList();
			
			setFlashingBeaconsMenu();

			// Only disabled for modem connections; nothing here re-enables it for other connection
			// types.
			if ("modem".equals(unitData.connectionType))
				controlCenter.menuItemDialASign.setEnabled(false);
			
			controlCenter.menuItemPhotocellOverride.setEnabled(softwareVersionLaterThan("2.2.1"));
			
			// Scrolling needs software after 2.2.2 and a known module type other than V3, V4 and
			// V5.
			controlCenter.menuItemScrollingEnabled.setEnabled(softwareVersionLaterThan("2.2.2") && (!"".equals(this.moduleType) && !"V3".equals(this.moduleType) && !"V4".equals(this.moduleType) && !"V5".equals(this.moduleType)));
			
			setIncrementalPixelFailureDetectionMenu();
		}
	}

	@Override
	public void inactiveTab()
	{
	}

	private void setIncrementalPixelFailureDetectionMenu()
	{
		// The IPFD mode is read only when the modules report support; an unset or unknown mode
		// selects Optimal.
		if ( "true".equals(configurationVariables.get("Modules Can Do Pixel Failure Detection")) )
		{
			controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(true);
			String mode = configurationVariables.get("Incremental Pixel Failure Detection Mode");
			if ( "always".equals(mode) )
				controlCenter.menuItemIPFDAlways.setSelected(true);
			else if ( "off".equals(mode) )
				controlCenter.menuItemIPFDOff.setSelected(true);
			else
				controlCenter.menuItemIPFDOptimal.setSelected(true);
		}
		else
		{
			controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(false);
		}
	}
	
	private void setAdaptiveBlankingMenu()
	{
		String psm = configurationVariables.get("Power Saving Mode");
		// "true" maps to On and "on" maps to Force; anything else, including a missing value,
		// selects Off.
		if ( "true".equals(psm)  )
			controlCenter.menuItemAdaptiveBlankingOn.setSelected(true);
		else if ( "on".equals(psm) )
			controlCenter.menuItemAdaptiveBlankingForce.setSelected(true);
		else
			controlCenter.menuItemAdaptiveBlankingOff.setSelected(true);
	}

	private void setModuleTypeMenu()
	{
		// An empty type disables the menu; a null or unmatched type leaves every radio item
		// unchanged.
		if ( "".equals(moduleType) )
			controlCenter.menuItemModuleType.setEnabled(false);

		if ( "V3".equals(moduleType) )
			controlCenter.menuItemV3.setSelected(true);
		if ( "V4".equals(moduleType) )
			controlCenter.menuItemV4.setSelected(true);
		if ( "V5".equals(moduleType) )
			controlCenter.menuItemV5.setSelected(true);
		if ( "V3 HD".equals(moduleType) )
			controlCenter.menuItemV3HD.setSelected(true);
		if ( "V4 HD".equals(moduleType) )
			controlCenter.menuItemV4HD.setSelected(true);
		if ( "V6 19mm".equals(moduleType) )
			controlCenter.menuItemV6_19.setSelected(true);
		if ( "V6 38mm".equals(moduleType) )
			controlCenter.menuItemV6_38.setSelected(true);
	}

	private void setNtcipMenu()
	{
		controlCenter.enableNtcipMenu(haveNtcip);

		if ( ntcipEnabled )
		{
			if ( ntcipOn )
				controlCenter.menuItemNtcipOn.setSelected(true);
			else
				controlCenter.menuItemNtcipOff.setSelected(true);
		}
		else
		{
			controlCenter.menuItemNtcipDisabled.setSelected(true);
		}
	}

	private void setRadarMenu()
	{
		controlCenter.enableRadarMenu(radarIsConfigurable);

		// Any value other than "KPH", including empty, selects miles per hour.
		if ( "KPH".equals(radarUnits) )
			controlCenter.menuItemRadarKph.setSelected(true);
		else
			controlCenter.menuItemRadarMph.setSelected(true);
	}
	
	private void setFlashingBeaconsMenu()
	{
		final String fb = configurationVariables.get("Flashing Beacons Control");
		
		// A missing or unrecognised value selects Off.
		if ( "on".equals(fb) )
			controlCenter.menuItemFlashingBeaconsOn.setSelected(true);
		else if ( "auto".equals(fb) )
			controlCenter.menuItemFlashingBeaconsAuto.setSelected(true);
		else
			controlCenter.menuItemFlashingBeaconsOff.setSelected(true);
	}
	
	@Override
	public void showConnectingStatus(String info)
	{
		reconnectLabel.setText(info);
	}

	@Override
	public void disconnect()
	{
		// Setting the idle flag first makes the next click take the reconnect path rather than
		// forward to the unit display.
		noRecentMouseActivity = true;
		if (displayRefreshTimer != null)
			displayRefreshTimer.stop();
		connectionToServer.connectionTimer.stopTimer();
		reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));
		if ( connectionManager != null )
			connectionManager.disconnect();
	}

	@Override
	public void finish()
	{
		runner.stopRunning();
	}

	public void temporarilyDisconnect()
	{
		noRecentMouseActivity = true;
		if (displayRefreshTimer != null)
			displayRefreshTimer.stop();
		connectionToServer.connectionTimer.stopTimer();
		reconnectLabel.setText(TR.get("Disconnected due to inactivity. Click here to reconnect."));
		// Unlike disconnect, this calls connectionManager without a null check, so it expects a
		// connection to have been made.
		connectionManager.disconnect();
	}


	public void notifyOfMouseMovement()
	{
		lastMouseAction = System.currentTimeMillis();
	}

	@Override
	public void mouseMoved(MouseEvent ev)
	{
		// Events are forwarded only while the GUI is not busy and the pane has not been marked
		// idle; otherwise they stop at the glass pane.
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mouseDragged(MouseEvent ev)
	{
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mouseEntered(MouseEvent ev)
	{
		Object source = ev.getSource();

		// The GPS and runtime labels get a hand cursor instead of redispatch, and only when clicks
		// are allowed and the label is marked clickable.
		if (source == gpsLabel)
		{
			if (allowMouseClicks && gpsLabelCanClick)
			{
				mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		else if (source == runtimeLabel)
		{
			if (allowMouseClicks && runtimeLabelCanClick)
			{
				mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		else
		{
			if (allowMouseClicks && !noRecentMouseActivity)
				redispatchEvent(ev);
		}
	}

	@Override
	public void mouseExited(MouseEvent ev)
	{
		Object source = ev.getSource();

		if (source == gpsLabel)
		{
			if (allowMouseClicks && gpsLabelCanClick)
			{
				mousePane.setCursor(null);
			}
		}
		else if (source == runtimeLabel)
		{
			if (allowMouseClicks && runtimeLabelCanClick)
			{
				mousePane.setCursor(null);
			}
		}
		else
		{
			if (allowMouseClicks && !noRecentMouseActivity)
				redispatchEvent(ev);
		}
	}

	@Override
	public void mouseClicked(MouseEvent ev)
	{
		Object source = ev.getSource();
		if (source == gpsLabel)
		{
			if (gpsLabelCanClick)
			{
				try
				{
					String gpsData = configurationVariables.get("GPS Data");

					// Readings with no comma are rejected here; after splitting on ", " fewer than
					// two parts means the separator lacked a space, which is reported as bad data.
					if (gpsData == null || "".equals(gpsData) || "No Fix".equals(gpsData) || "N/A".equals(gpsData) || gpsData.indexOf(',') == -1)
						return;

					String[] data = gpsData.split(", ");

					if (data.length >= 2)
					{
						StringBuffer url = new StringBuffer();
						url.append("http://maps.google.com/maps?q=");
						// The first field is formatted as latitude (flag true) and the second as
						// longitude, joined with '+' in the query.
						url.append(formatGpsReadingForGoogle(data[0], true));
						url.append('+');
						url.append(formatGpsReadingForGoogle(data[1], false));
						Desktop.getDesktop().browse(new URI(url.toString()));
					}
					else
					{
						showText(TR.get("Unable to map location: bad data.") + " (\"" + gpsData + "\")");
					}
				}
				catch (Exception ex)
				{
					// Any failure building the URI or launching the desktop browser is shown as
					// text rather than propagated to the event thread.
					showText(TR.get("Unable to launch web browser:") + " " + ex);
				}
			}
			return;
		}
		if (source == runtimeLabel)
		{
			// The dialog is created once on first click and reused; the log fetch runs on every
			// click.
			if (historicalPowerGraphDialog == null)
				historicalPowerGraphDialog = new HistoricalPowerGraphDialog(ControlCenter.frame);
			fetchEmsLog();
			return;
		}

		// A click while the pane is marked inactive only wakes the reconnect: it is not forwarded.
		// The flags are cleared on the event thread under inactivityLock and notifyAll releases
		// any thread waiting on that lock.
		if (noRecentMouseActivity)
		{
			// Refreshing the timestamp here keeps the idle time from counting the period spent
			// disconnected.
			lastMouseAction = System.currentTimeMillis();
			reconnectLabel.setText(TR.get("     Reconnecting...     "));
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					synchronized (inactivityLock)
					{
						// Clicks stay blocked after waking until setGuiBusy(false) runs, so
						// nothing reaches the unit display before the connection is back.
						allowMouseClicks = false;
						noRecentMouseActivity = false;
						inactivityLock.notifyAll();
					}
				}
			});
		}
		else if (allowMouseClicks)
			redispatchEvent(ev);
	}
	
	
	private Component lastRedispatchedComponent = null;

	private void redispatchEvent(MouseEvent ev)
	{
		lastMouseAction = System.currentTimeMillis();

		Point glassPanePoint = ev.getPoint();
		Point containerPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, rootPane);

		if (containerPoint.y < 0 || containerPoint.x < 0)
			return; // Ignore events above or left of the root pane.
		Component component = SwingUtilities.getDeepestComponentAt(rootPane, containerPoint.x, containerPoint.y);

		Point componentPoint = null;

		if (component != null)
		{
			componentPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, component);
			// A fresh event is built with the target as source and the point translated into its
			// coordinates; forwarding the original would give the target glass pane coordinates.
			component.dispatchEvent(new MouseEvent(component, ev.getID(), ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev
					.isPopupTrigger()));
		}

		// When the component under the mouse changes, send exit and enter events.
		if (lastRedispatchedComponent != component)
		{

			if (lastRedispatchedComponent != null)
			{
				componentPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, lastRedispatchedComponent);
				// The previous component gets an exit converted to its own coordinates, then the
				// new one gets an enter, so hover state follows the pointer across components even
				// though real events only reach the glass pane.
				lastRedispatchedComponent.dispatchEvent(new MouseEvent(lastRedispatchedComponent, MouseEvent.MOUSE_EXITED, ev.getWhen(), ev.getModifiers(), componentPoint.x,
						componentPoint.y, ev.getClickCount(), ev.isPopupTrigger()));
			}

			if (component != null)
			{
				componentPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, component);
				component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_ENTERED, ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev
						.isPopupTrigger()));
			}
		}

		// Updated even when no component was found, so leaving the root pane area produces one
		// exit and re-entering later produces a fresh enter.
		lastRedispatchedComponent = component;
	}





	// The container for the preview and command sign panels.

	// The list of sequences in the library


	
	
	


	// Labels that get dynamically updated as needed.




	// Values that control what the progress bar displays.
	



	ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<SchedulerInformationPacket>();

	private final void createGuiComponents() {

		reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
		glassPane = reconnectLabel;
        // The layers are ordered 0 for the main content, 1 for the "Connecting..." overlay, and 2
        // for the transparent mouse pane above both.
        add(glassPane, new Integer(1));

		rootPane = new JPanel();

        add(rootPane, new Integer(0));

		rootPane.setLayout(new BoxLayout( rootPane, BoxLayout.PAGE_AXIS ));
		rootPane.setOpaque( true );

		
		// PREVIEW PANEL(s)

		{
			displayPanelContainer = new JPanel();
			displayPanelContainer.setOpaque( false );
			displayPanelContainer.setLayout( new BoxLayout( displayPanelContainer, BoxLayout.LINE_AXIS ) );
			rootPane.add( displayPanelContainer );

			displayPanelContainer.add( Box.createHorizontalGlue() );

			// Both panels are made with the same 12 by 9 arguments. The live board uses amber LEDs
			// and the preview uses blue, so they are easy to tell apart.
			boardDisplayPanel = new BufferJPanel( 12, 9 );
		    boardDisplayPanel.setLedColor(255,204,0);
		    boardDisplayPanel.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createLoweredBevelBorder()),
					                                                           BorderFactory.createLineBorder(Color.BLACK,2)) );
			displayPanelContainer.add( boardDisplayPanel );

			displayPanelContainer.add( Box.createHorizontalGlue() );
	                                             
		    previewPanel = new BufferJPanel( 12, 9 );
		    previewPanel.setLedColor(0x66,0xBB,0xFF);
			displayPanelContainer.add( previewPanel );
			previewPanel.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createLoweredBevelBorder()),
		                                                                  BorderFactory.createLineBorder(Color.BLACK,2)) );

			displayPanelContainer.add( Box.createHorizontalGlue() );
		}

		JPanel bodyPanel = new JPanel(); // Holds calendar and options pane
		bodyPanel.setOpaque( false );
		bodyPanel.setLayout( new BoxLayout( bodyPanel, BoxLayout.LINE_AXIS ) );
		rootPane.add( bodyPanel );

		JPanel leftColumn = new JPanel();
		leftColumn.setOpaque( false );
		leftColumn.setLayout( new BoxLayout( leftColumn, BoxLayout.PAGE_AXIS ) );
		bodyPanel.add( leftColumn );
		// SCHEDULE CALENDAR PANEL
		{
			JPanel schedulePanel = new JPanel();
			schedulePanel.setOpaque( false );
			schedulePanel.setAlignmentX( Component.LEFT_ALIGNMENT );
			schedulePanel.setAlignmentY( Component.TOP_ALIGNMENT );
			leftColumn.add( schedulePanel );
			schedulePanel.setBorder(BorderFactory.createTitledBorder( ControlCenter.CMS_NAME + TR.get(" Schedule")));
			schedulePanel.setLayout( new BoxLayout( schedulePanel, BoxLayout.PAGE_AXIS ) );
	
			// fontManager, scheduler and dataSourcesListModel are read at this point, so they must
			// be set before this method runs. Otherwise the calendar holds their values as they
			// were at construction.
			scheduleCalendar = new MonthCalendar( this, System.currentTimeMillis(), fontManager, scheduler, dataSourcesListModel );
	
	
			{
				JPanel headerPanel = new JPanel();
				headerPanel.setOpaque( false );
				schedulePanel.add( headerPanel );
				headerPanel.setLayout( new BoxLayout( headerPanel, BoxLayout.LINE_AXIS ) );
	
				JButton button = new JButton( EasyIcon.getIcon( "images/left_arrow.png" ) );
				button.setMargin( new Insets(1,1,1,1) );
				headerPanel.add(button);
				button.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent ev ) {
						goToPreviousCalendar();
					}
				});
				headerPanel.add(Box.createHorizontalGlue());
	
				calendarHeading = new JLabel( scheduleCalendar.getHeading() );
				headerPanel.add( calendarHeading );
	
				headerPanel.add(Box.createHorizontalGlue());
	
				button = new JButton( EasyIcon.getIcon( "images/right_arrow.png" ) );
				button.setMargin( new Insets(1,1,1,1) );
				headerPanel.add(button);
				button.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent ev ) {
						goToNextCalendar();
					}
				});
			}
	
			calendarLayout = new CardLayout();
			calendarPanel = new JPanel( calendarLayout );
			schedulePanel.add( calendarPanel );
			calendarPanel.setMaximumSize( scheduleCalendar.getMaximumSize() );
			calendarPanel.setAlignmentX( 0.5f );
			calendarPanel.add( scheduleCalendar, scheduleCalendar.getHeading() );
			scheduleCalendar.setAlignmentX( 0.5f );
			
			// This is queued to run on a scheduler information packet, so the calendar is rebuilt
			// from the unit's data rather than only the local clock.
			schedulerInformationPacketQueue.add( new Runnable(){public void run(){ setScheduleCalendar(); }});
			
			
			JPanel sbp = new JPanel();
			sbp.setOpaque( false );
			schedulePanel.add(sbp);
			sbp.setLayout( new BoxLayout(sbp, BoxLayout.LINE_AXIS));
			
			JButton button = new JButton(TR.get("Schedules"));
			sbp.add( button );
			button.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ev )
			{
				// The editor is created once, on the first click, and reused after that. Its
				// librarian and scheduler listeners are registered only at that time.
				if (timeBasedScheduleEditor == null) {
					timeBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Schedules"), new TreeSet<Schedule>(timeBasedSchedules), 1);
					librarian.addListener(timeBasedScheduleEditor.editor.librarianPacketHandler);
					scheduler.addListener(timeBasedScheduleEditor.editor.schedulerPacketHandler);
				}
				setEventScheduleEditor();
				timeBasedScheduleEditor.frame.setVisible(true);
			}});
			 
			sbp.add(Box.createHorizontalGlue());
			
			button = new JButton(TR.get("Import"));
			sbp.add(button);
			button.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					try
					{
						JFileChooser fileChooser = new JFileChooser();
						fileChooser.setFileFilter( new ExtensionFilter( TR.get("SolarTech Schedule Bundles"), "stb" ) );
						fileChooser.setSelectedFile( new File( "schedules.stb" ) );
						fileChooser.setCurrentDirectory( new File(ControlCenter.preferences.get( "Schedule Bundle Directory", "." )) );
	
						int ret = fileChooser.showOpenDialog(ControlCenter.frame);
						if( ret == JFileChooser.APPROVE_OPTION )
						{
							File file = fileChooser.getSelectedFile();
							if( !file.exists() )
							{
								alert( TR.get("Unable to load file: no such file.") );
								return;
							}
							String ext = ExtensionFilter.getExtension( file );
							if( !"stb".equals(ext) )
							{
								alert( TR.get("You can only import schedules from .stb files.") );
								return;
							}
			
							InputStream in = new BufferedInputStream(new FileInputStream(file));
							ScheduleBundle bundle = new ScheduleBundle(in);
							// If the bundle fails to parse, the exception skips this close and
							// goes to the outer handler, so the stream is left open.
							in.close();
							final Vector<Schedule> schedules = bundle.getSchedules();
							
							// A single conflict between any imported schedule and any existing
							// time-based or data-based schedule is enough to ask the user how to
							// handle it. Both loops stop at the first one found.
							boolean conflict = false;
							for(Schedule s: schedules)
							{
								for(Schedule cs: timeBasedSchedules)
								{
									if(s.conflicts(cs))
									{
										conflict = true;
										break;
									}
								}
								if(conflict)
									break;
								
								for(Schedule cs: dataBasedSchedules)
								{
									if(s.conflicts(cs))
									{
										// The low battery warning event does not count as a conflict.
										if("BatteryVoltage".equals(cs.getSourceID()) && "Low Battery Warning".equals(cs.getScheduledSequence()))
											continue;

										conflict = true;
										break;
									}
								}
								if(conflict)
									break;
							}
							
							if(conflict)
							{
								// OK imports the bundle into the existing schedules. Cancel first
								// cancels and clears every existing schedule on the unit, then
								// imports.
								presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"), new ChoiceRequester(){
									@Override
									public void chosenOK()
									{
										try
										{
											importSchedules(schedules);
										}
										catch( IOException ex )
										{
											alert( TR.get("Unable to send the schedules to the unit:")+" "+ex );
										}
									}
	
									@Override
									public void chosenCancel()
									{
										try
										{
											// If cancelling fails partway, the exception is only
											// printed and the import below still runs. In that
											// case the local lists may not have been cleared.
											for(Schedule s: timeBasedSchedules)
												scheduler.cancelSchedule(s);
											timeBasedSchedules.clear();

											for(Schedule s: dataBasedSchedules)
												scheduler.cancelSchedule(s);
											dataBasedSchedules.clear();
										}
										catch( IOException ex )
										{
											ex.printStackTrace();
										}
										
										try
										{
											importSchedules(schedules);
										}
										catch( IOException ex )
										{
											alert( TR.get("Unable to send the schedules to the unit:")+" "+ex );
										}
									}
								});
							}
							else
							{
								importSchedules(schedules);
							}
						}
					}
					catch( IOException ex )
					{
						ex.printStackTrace();
						alert( TR.get("Unable to load messages from file: ")+ex );
					}
				}
			} );
			
			sbp.add(Box.createRigidArea( new Dimension(16,1) ));
			button = new JButton(TR.get("Export"));
			sbp.add(button);
			button.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileFilter( new ExtensionFilter( TR.get("SolarTech Schedule Bundles"), "stb" ) );
					fileChooser.setSelectedFile( new File( "schedules.stb" ) );
					fileChooser.setCurrentDirectory( new File(ControlCenter.preferences.get( "Schedule Bundle Directory", "." )) );
	
					int ret = fileChooser.showSaveDialog(ControlCenter.frame);
					if( ret == JFileChooser.APPROVE_OPTION )
					{
						ControlCenter.preferences.put( "Schedule Bundle Directory",
						                               fileChooser.getCurrentDirectory().getAbsolutePath() );
						File f = fileChooser.getSelectedFile();
	
						String ext = ExtensionFilter.getExtension( f );
						// A selected file without the .stb extension has it added, so "foo" is
						// saved as "foo.stb".
						if( !"stb".equals(ext) )
							f = new File( f.getPath() + ".stb" );
						try
						{
							OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
	
							ScheduleBundle bundle = new ScheduleBundle();
							for(Schedule s: timeBasedSchedules)
								bundle.add(s);
							for(Schedule s: dataBasedSchedules)
								bundle.add(s);
							// Time-based schedules are written first, then data-based schedules,
							// into one bundle.
							bundle.write(out, -1);
							out.close();
						}
						catch( IOException ex )
						{
							ex.printStackTrace();
							alert( TR.get("Unable to export schedules:")+" "+ex );
						}
					}
				}
			} );
			
			sbp.add(Box.createRigidArea( new Dimension(16,1) ));
			 
			sbp.add(Box.createHorizontalGlue());
			 
			button = new JButton(TR.get("Events"));
			sbp.add(button);
			button.setAlignmentX(0.5f);
			button.addActionListener( new ActionListener(){
				public void actionPerformed( ActionEvent ev )
				{
					if (dataBasedScheduleEditor == null) {
						dataBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Data-based Events"), new TreeSet<Schedule>(dataBasedSchedules), 2);
						librarian.addListener(dataBasedScheduleEditor.editor.librarianPacketHandler);
						scheduler.addListener(dataBasedScheduleEditor.editor.schedulerPacketHandler);
					}
					setEventScheduleEditor();
					dataBasedScheduleEditor.frame.setVisible(true);
				}
			});
		}

		// UNIT MANAGEMENT CONTROL PANEL
		{
			JPanel unitPanel = new JPanel();
			unitPanel.setOpaque( false );
			unitPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
			leftColumn.add( unitPanel );
			unitPanel.setBorder(BorderFactory.createTitledBorder( ControlCenter.CMS_NAME + " Information"));
			unitPanel.setLayout( new BoxLayout( unitPanel, BoxLayout.PAGE_AXIS ) );

			JPanel labelPanel;
			{
				JPanel msp = new JPanel();
				msp.setOpaque( false );
				unitPanel.add( msp );
				msp.setLayout( new BoxLayout( msp, BoxLayout.LINE_AXIS ) );
				msp.setAlignmentX( Component.LEFT_ALIGNMENT );

				{
					labelPanel = new JPanel();
					labelPanel.setOpaque( false );
					msp.add( labelPanel );
					labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.PAGE_AXIS ) );
					labelPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
					
					
					{
						JPanel statusPanel = new JPanel();
						statusPanel.setOpaque( false );
						statusPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( statusPanel );

						// statusPanel is added twice to the same parent. Swing removes a component
						// from its old parent before adding it again, so it ends up in the panel
						// only once.
						labelPanel.add( statusPanel );
						statusPanel.setLayout( new BoxLayout(statusPanel, BoxLayout.LINE_AXIS) );
						statusPanel.add( statusLabel = new JLabel(TR.get("Sign Status: fetching.")) );
						statusPanel.add( new JLabel("    ") );
						
						clearOverrideButton = new JButton("Clear Override Message");
						statusPanel.add( clearOverrideButton );
						clearOverrideButton.setVisible(false);
                        clearOverrideButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ev ){
                        	clearOverrideMessage(true);
						}});
					}

					{
						JPanel displayingPanel = new JPanel();
						displayingPanel.setOpaque( false );
						displayingPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( displayingPanel );
						displayingPanel.setLayout( new BoxLayout(displayingPanel, BoxLayout.LINE_AXIS) );
						displayingPanel.add( nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching.")) );
						displayingPanel.add( Box.createHorizontalGlue() );
					}
					
					{
						JPanel defaultMessagePanel = new JPanel();
						defaultMessagePanel.setOpaque( false );
						defaultMessagePanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( defaultMessagePanel );
						defaultMessagePanel.setLayout( new BoxLayout(defaultMessagePanel, BoxLayout.LINE_AXIS) );
						defaultMessagePanel.add( defaultSequenceLabel = new JLabel( TR.get("Default Message: fetching.") ) );
						defaultMessagePanel.add( Box.createHorizontalGlue() );
					}

					{
						JPanel refreshPanel = new JPanel();
						refreshPanel.setOpaque( false );
						refreshPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
						
						labelPanel.add( refreshPanel );
						refreshPanel.setLayout( new BoxLayout(refreshPanel, BoxLayout.LINE_AXIS) );
						refreshPanel.add( refreshedLabel = new JLabel(TR.get("Last Updated: ")) );
						refreshPanel.add( Box.createHorizontalGlue() );
					}

					
				} // end label panel

				{
					JPanel utilButtonPanel = new JPanel();
					utilButtonPanel.setOpaque( false );
					msp.add( utilButtonPanel );
					utilButtonPanel.setLayout( new GridLayout(0, 2) );
					
					
					JButton blank = new JButton(TR.get("Blank the Sign Panel"));
					utilButtonPanel.add(blank);
					blank.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							setDefaultMessageAsAppropriate("_blank", true);
							try
							{
								// Re-check the display status after blanking.
								displayDriver.everythingWorkingPerfectly();
								// The status refresh is moved forward to 1 second after blanking,
								// so the result of the check appears soon after.
								displayRefreshTimer.setInitialDelay(1000);
								displayRefreshTimer.restart();
							}
							catch( IOException ex )
							{
								alert( "Unable to check display status.");
							}
						}
					});
					
					JButton rs = new JButton(TR.get("Get Radar Statistics"));
					utilButtonPanel.add( rs );
					rs.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
							JFileChooser chooser = new JFileChooser();
							chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
							if (chooser.showSaveDialog(ControlCenter.frame) == JFileChooser.APPROVE_OPTION) {
								retrieveRadarAll(chooser.getSelectedFile());
							}
						}
					});

					JButton im = new JButton(TR.get("Instant Message"));
					utilButtonPanel.add( im );
					im.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ev)
						{
						   new MessageCompositionFrame( CmsUnitManagementPane.this,
													                  boardWidth,
													                  boardHeight,
													                  dataSourcesListModel,
														            fontManager,
														            new SequenceRequesterHandler(),
														            new SequenceBuffer("Instant Message"),
														            CmsUnitManagementPane.this);
						}

						class SequenceRequesterHandler implements SequenceRequester {
							@Override
							public boolean handleRequestedSequence( Sequence s ) {
								if ( s == null ) return true;

								// Total progress is 5 steps. The first is counted right away, and
								// the rest are counted as the send and the unit's replies come in.
								initializeProgressDisplay(TR.get("Sending Instant Message"), 5);
								displayProgress(++progressValue);

								try {
									// The action is queued before sendItem so that the insertion
									// notice for this title finds it waiting.
									insertionActions.add(s.getTitle(), new SetDisplayRunnable());
									librarian.sendItem(s);
									return true;
								}
								catch( IOException e ) {
									alert( TR.get("Unable to insert Instant Message into ")+ControlCenter.CMS_NAME+TR.get(" library: ")+e );
									e.printStackTrace();
									return false;
								}
							}

							class SetDisplayRunnable implements Runnable {
								@Override
								public void run() {
									try {
										setDefaultMessageAsAppropriate(TR.get("Instant Message"), false);
										displayDriver.everythingWorkingPerfectly();
									} catch(IOException e) {
										alert( TR.get("Unable to set message as active message: ")+e );
										e.printStackTrace();
									}
								}
							}
						}
				   });

					// This empty cell keeps the two-column grid aligned, so the later buttons fall
					// in the intended columns.
					utilButtonPanel.add( new Box(BoxLayout.Y_AXIS) ); // dummy to balance the grid
					
					JButton refreshButton = new JButton(TR.get("Update System Status"));
					utilButtonPanel.add(refreshButton);
					refreshButton.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent ev ){ 
						refreshCmsInformation();
					}});

					
					JButton disconnect = new JButton(TR.get("Disconnect & Close"));
					utilButtonPanel.add(disconnect);
					disconnect.addActionListener( new ActionListener(){ @Override
					public void actionPerformed( ActionEvent ev ) {
						close();
					}} );
					
					
					// Fixing the size of the grid at its minimum keeps the BoxLayout row from
					// stretching these buttons.
					utilButtonPanel.setPreferredSize( utilButtonPanel.getMinimumSize() );
					utilButtonPanel.setMaximumSize( utilButtonPanel.getMinimumSize() );
				} // end util button panel
			} // end mgmtPanel



			scrollPanel = new JPanel();
			scrollPanel.setOpaque( false );
			scrollPanel.setLayout( new BoxLayout(scrollPanel, BoxLayout.PAGE_AXIS) );
			JScrollPane usp = new JScrollPane( scrollPanel );
			usp.setBorder( BorderFactory.createLoweredBevelBorder() );
			usp.addMouseMotionListener( this );
			usp.setAlignmentX( Component.LEFT_ALIGNMENT );
			unitPanel.add( usp );

			scrollPanel.add( timeLabel = new JLabel(TR.get("Unit Time: fetching.")) );
			// The voltage label's text depends on the SolartechVsAgile flags. fpsLabel is only
			// created when the agility flag is set, and stays null otherwise.
			if (SolartechVsAgile.solartech)
				scrollPanel.add( voltageLabel = new JLabel(TR.get("Battery Voltage: fetching.")) );
			else
				scrollPanel.add( voltageLabel = new JLabel(TR.get("Power Supply Voltage: fetching.")) );
			scrollPanel.add( runtimeLabel = new JLabel(TR.get("Estimated Runtime: fetching.")) );
			runtimeLabel.addMouseListener(this);
			scrollPanel.add( photoLabel = new JLabel(TR.get("Photocell Reading: fetching.")) );
			scrollPanel.add( photoLimitLabel = new JLabel(TR.get("Photocell Limits: fetching.")) );
			scrollPanel.add( temperatureLabel = new JLabel(TR.get("Temperature: fetching.")) );
			
			scrollPanel.add( uptimeLabel = new JLabel(TR.get("Up-Time: fetching.")) );
			scrollPanel.add( currentRuntimeLabel = new JLabel(TR.get("Current Run-Time: fetching.")) );
			scrollPanel.add( lifetimeRuntimeLabel = new JLabel(TR.get("Lifetime Run-Time: fetching.")) );
			
			if (SolartechVsAgile.agility)
				scrollPanel.add( fpsLabel = new JLabel(TR.get("Refresh Rate: fetching.")) );
			
			scrollPanel.add( sizeLabel = new JLabel(TR.get("Resolution: fetching.")) );
			scrollPanel.add( gpsLabel = new JLabel(TR.get("GPS Location: fetching.")) );
			scrollPanel.add( compassLabel = new JLabel(TR.get("Sign Panel Heading: fetching.")) );

			scrollPanel.add( softwareVersionLabel = new JLabel(TR.get("Software Version: fetching.")) );

			gpsLabel.addMouseListener(this);

			labelPanel.add( Box.createHorizontalGlue() );
		} // end system pane

		// SEQUENCE LIBRARY PANEL
		{
			JPanel libraryPanel = new JPanel();
			libraryPanel.setOpaque( false );
			bodyPanel.add( libraryPanel );
			libraryPanel.setBorder(BorderFactory.createTitledBorder( ControlCenter.CMS_NAME + " Library"));
			libraryPanel.setLayout( new BoxLayout( libraryPanel, BoxLayout.PAGE_AXIS ) );

			// add buttons for library
			{
				JPanel toolbar = new JPanel();
				toolbar.setOpaque( false );
				libraryPanel.add( toolbar );
				toolbar.setLayout( new BoxLayout( toolbar, BoxLayout.LINE_AXIS ) );

				JButton button = new JButton( TR.get("Default"),
				                              EasyIcon.getIcon( "/images/button_make_default_sequence.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) {
					try {
                        Object selectedValue = activeLibraryList.getSelectedValue();
                        if ( selectedValue != null ) {
                            setDefaultMessageAsAppropriate(selectedValue.toString(),true);
                        }
                        else {
	                       alert(TR.get("You must select a message before it can be made the default message."));
                        }
                    } 
                    catch (Exception ex) {
	                   alert(TR.get("Cannot set the default message: ") + ex.toString());
                    }
                }});
				toolbar.add( button );
				button.setToolTipText(TR.get("Make the selected message the default message"));

				button = new JButton( TR.get("New"),
				                      EasyIcon.getIcon( "images/button_add_new_sequence.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) { 
					getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler() );
				}
				class SequenceRequesterHandler implements SequenceRequester {
					@Override
					public boolean handleRequestedSequence( Sequence s ) {
						if ( s == null ) return true;
						if ( s instanceof SequenceBuffer ) {
							final String seqTitle = s.getTitle();
							String newName = seqTitle;

							// Check for title name conflicts.
							while(activeLibraryListModel.contains(newName)) {
								String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this,
								                                           TR.get("The message") + " \"" + newName + "\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
																				   newName);
								// Pressing OK on the unchanged title means the user chose to
								// overwrite. Any other answer is checked again against the
								// library, so the loop ends on an unused title, a confirmed
								// overwrite, or a cancelled prompt, which stops the send.
								if(input == null)
									return false;
								if(newName.equals(input))
									break; // User chose to overwrite.
								newName = input;
							}
							// set the title in case its changed
							((SequenceBuffer)s).setTitle(newName);
						}
						try {
							// Total is 4 steps. The first is counted after sendItem returns, and
							// the rest after that.
							initializeProgressDisplay("Sending \""+s.getTitle()+"\"", 4);
							setGuiBusy(true);
							librarian.sendItem(s);
							displayProgress(++progressValue);

							displayDriver.everythingWorkingPerfectly();
							return true;
						}
						catch( IOException e ) {
							alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME + TR.get(" library: ")+e.toString());
							e.printStackTrace();
							return false;
						}
					}
				}});
				toolbar.add( button );
				button.setToolTipText( TR.get("Put a new message in the library") );

				button = new JButton( TR.get("New Default"), EasyIcon.getIcon( "images/button_add_new_default_sequence.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) {
					new MessageCompositionFrame( CmsUnitManagementPane.this,
													              boardWidth, boardHeight,
													              dataSourcesListModel,
												                 fontManager,
												                 new SequenceRequesterHandler(),
												                 CmsUnitManagementPane.this );
				}
				class SequenceRequesterHandler implements SequenceRequester {
					@Override
					public boolean handleRequestedSequence( Sequence s ) {
						if ( s == null ) return true;
						if ( s instanceof SequenceBuffer ) {
							String seqTitle = s.getTitle();
							String newName = seqTitle;

							// Check for title name conflicts.
							while(activeLibraryListModel.contains(newName)) {
								String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this,
								                                           TR.get("The message") + " \"" + newName + "\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
																				   newName);
								// This works the same way as the New button: an unchanged answer
								// overwrites, and a new answer is checked again for conflicts.
								if(input == null)
									return false;
								if(newName.equals(input))
									break; // User chose to overwrite.
								newName = input;
							}
							// set the title in case its changed
							((SequenceBuffer)s).setTitle(newName);
						}
						initializeProgressDisplay("Sending \""+s.getTitle()+"\"", 5);
						displayProgress(++progressValue);
						try {
							// The set-as-default action is registered under the title before the
							// item is sent. This way it is already queued when the library reports
							// that the title was inserted.
							insertionActions.add(s.getTitle(), new SetDisplayRunnable(s.getTitle()));
							librarian.sendItem(s);
							displayDriver.everythingWorkingPerfectly();
							return true;
						}
						catch( IOException e ) {
							alert( TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME+TR.get(" library: ")+e );
							e.printStackTrace();
							return false;
						}
					}

					class SetDisplayRunnable implements Runnable {
						String title;

						public SetDisplayRunnable(String title) {
							this.title = title;
						}

						@Override
						public void run() {
							try {
								setDefaultMessageAsAppropriate(title, false);
								displayDriver.everythingWorkingPerfectly();
							} catch(IOException e) {
								alert( TR.get("Unable to set message as active message: ")+e );
								e.printStackTrace();
							}
						}
					}
				}});
				toolbar.add( button );
				button.setToolTipText(TR.get("Put a new message in the library and make it the default"));

				button = new JButton( TR.get("Edit"),
				                      EasyIcon.getIcon( "images/button_edit.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent e ) {
					try {
                        Object selectedValue = activeLibraryList.getSelectedValue();
                        if ( selectedValue != null ) {
                            String title = selectedValue.toString();
						      initializeProgressDisplay( "Fetching \""+title+"\"", 2);
						      // The editor is queued under the title before the request goes out.
						      // When the item arrives, the editor opens with the cached copy from
						      // activeLibrarySequences.
						      itemInsertionQueue.add(title, new SequenceEditor(title) );
	                       librarian.requestItem(title);
	                       displayProgress(++progressValue);
                        }
                        else {
                            alert(TR.get("You must select a message before you can edit it."));
                        }
                    } catch (IOException ex) {
	                   alert(TR.get("Cannot edit message: ") + ex);
                    }

				}
				class SequenceEditor implements Runnable {
					String seqTitle;
					public SequenceEditor(String title) {
						seqTitle = title;
					}
					@Override
					public void run() {
						// This is the second of the two progress steps set up when the fetch
						// began.
						displayProgress(++progressValue);
						getSequence(TR.get("Edit Message"),
							           new SequenceRequesterHandler(seqTitle),
							           activeLibrarySequences.get(seqTitle));
					}
				}
				class SequenceRequesterHandler implements SequenceRequester {
					String seqTitle;
					public SequenceRequesterHandler(String title) {
						seqTitle = title;
					}
					@Override
					public boolean handleRequestedSequence( Sequence s ) {
						if ( s == null ) return true;
						String title = s.getTitle();
						if ( !seqTitle.equals(title) ) {
							if ( s instanceof SequenceBuffer ) {
								String newName = title;

								// When the new title equals the original title, the edit saves
								// over the message being edited, so it is not treated as a name
								// conflict. Only a rename onto another existing title asks the
								// user.
								while(!seqTitle.equals(newName) && activeLibraryListModel.contains(newName)) {
									String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this,
									                                           TR.get("The message") + " \"" + newName + "\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),
																					   newName);
									// Pressing OK without changing the suggested title breaks out
									// and keeps that title, which overwrites the existing message.
									// If the dialog is cancelled, the send stops.
									if(input == null)
										return false;
									if(newName.equals(input))
										break; // User chose to overwrite.
									else
										newName = input;
								}
								// set the title in case its changed
								((SequenceBuffer)s).setTitle(newName);
							}
						}
						try {
							// Total is 3 steps: one after the send, one after the status check,
							// and one left for the reply. On failure the progress bar is cleared.
							initializeProgressDisplay("Sending \""+title+"\"", 3);
							librarian.sendItem(s);
							displayProgress(++progressValue);
							displayDriver.everythingWorkingPerfectly();
							displayProgress(++progressValue);
							return true;
						}
						catch( IOException e ) {
							alert(TR.get("Unable to insert message into ")+ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString() );
							clearProgress();
							e.printStackTrace();
							return false;
						}
					}
				}});
				toolbar.add( button );
				button.setToolTipText(TR.get("Edit the selected message."));

				button = new JButton( TR.get("Delete"),
				                      EasyIcon.getIcon( "images/button_delete.png" ) );
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
				button.addActionListener(new ActionListener(){ public void actionPerformed( ActionEvent ev )
				{
					Object selectedValue = activeLibraryList.getSelectedValue();
					if (selectedValue == null) {
						alert(TR.get("You must select a message in order to delete it."));
						return;
					}
					final String title = selectedValue.toString();
					// The default message is protected from deletion. The check compares with the
					// selected list value, which is the same object whose toString gives the
					// title.
					if (defaultSequence.equals(selectedValue)) {
						alert(TR.get("You may not delete the default message."));
						return;
					}
					// A message listed in Quick Picks cannot be deleted until it is removed from
					// there first.
					if (quickPicks.contains(selectedValue)) {
						alert(TR.get("The message you want to delete is in the Quick Picks library. Please remove it from Quick Picks before deleting it."));
						return;
					}

					// Both schedule lists are searched because a message can be used by a
					// time-based schedule or by a data-based event.
					boolean inASchedule = false;
					for(Schedule s: timeBasedSchedules)
						if(title.equals(s.getScheduledSequence()))
							inASchedule = true;
					for(Schedule s: dataBasedSchedules)
						if(title.equals(s.getScheduledSequence()))
							inASchedule = true;

					if (inASchedule) {
						alert(TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message."));
						return;
					}
					int result = JOptionPane.showOptionDialog(CmsUnitManagementPane.this,
					                                          TR.get("Are you sure that you want to delete the selected message?"),
					                                          TR.get("Choose"), JOptionPane.YES_NO_OPTION,
					                                          JOptionPane.QUESTION_MESSAGE, null,
					                                          new String[] { TR.get("Cancel"), TR.get("Delete") }, null);
					
					// Option 0 is "Cancel", the first entry in the options array. Closing the
					// dialog returns -1, which also cancels; only option 1 deletes.
					if ( result!=1 ) return; // cancel

					try
					{
						setGuiBusy(true);
						initializeProgressDisplay(TR.get("Deleting")+" \""+title+"\"", 2);
						displayProgress(++progressValue);
						// Rendering stops and the preview is cleared before the delete request, so
						// the preview does not keep drawing a message that is being removed.
						previewRenderer.setRender( false );
						previewPanel.clearBoard();
						librarian.deleteItem( title );
					}
					catch( IOException ex )
					{
						ex.printStackTrace();
						clearProgress();
						alert(TR.get("Unable to delete message") +" \""+title+"\": "+ex);
					}
				}});
				toolbar.add( button );
				button.setToolTipText(TR.get("Delete the selected message."));
			} // end library toolbar

			activeLibraryListModel = new DefaultListModel<>();
			
			activeLibraryList = new JList<String>(activeLibraryListModel);
			activeLibraryList.addListSelectionListener(
				new ListSelectionListener(){ public void valueChanged(ListSelectionEvent e){
					if ( !e.getValueIsAdjusting() ) {
						try {
							Object item = activeLibraryList.getSelectedValue();
							if ( item != null ) {
								// A reset changes the list contents and selection, and this check
								// stops those changes from each sending a library fetch to the
								// unit.
								if(resetInProgress)
									return; // Ignore selection changes made during a reset
								setGuiBusy(true);
								String title = item.toString();
								// A fetch started elsewhere, such as by the Edit button, may
								// already have set up the progress display. In that case this step
								// only advances the existing count instead of restarting it.
								if( progressMax == -1 )
									initializeProgressDisplay(TR.get("Fetching ")+title, 2);
								librarian.requestItem(title);
								displayProgress(++progressValue);
							}
						} 
						catch (IOException ex) {
							alert(TR.get("Error fetching message: ")+ex);
							clearProgress();
							ex.printStackTrace();
						}
					}
				}});
				activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				JScrollPane sp = new JScrollPane( activeLibraryList );
				libraryPanel.add(sp);
		} // end library panel


		// STATUS BAR
		{
			JPanel statusBar = new JPanel();
			rootPane.add( statusBar );
			statusBar.setLayout( new BoxLayout( statusBar, BoxLayout.LINE_AXIS ) );

			progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
			statusBar.add( progressBar );
			progressBar.setAlignmentY(Component.TOP_ALIGNMENT);
			progressBar.setBorder( BorderFactory.createLoweredBevelBorder() );
			progressBar.setBorderPainted( true );
			progressBar.setIndeterminate( false );
			progressBar.setStringPainted( false );

			encryptedStatusLabel = new JLabel( EasyIcon.getIcon( "images/icon_locked.png" ) );
			encryptedStatusLabel.setBorder( BorderFactory.createLoweredBevelBorder() );
			encryptedStatusLabel.setAlignmentY( Component.TOP_ALIGNMENT );
			encryptedStatusLabel.setVisible(false);
			statusBar.add( encryptedStatusLabel );

			connectionStatusLabel = new JLabel("Benchmarking...");
			statusBar.add( connectionStatusLabel );
			connectionStatusLabel.setAlignmentY(Component.TOP_ALIGNMENT);
			connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createLoweredBevelBorder(), 
			                                                                    BorderFactory.createEmptyBorder(2,4,2,4) ) );
		}

		// Invisible pane on the top layer that receives mouse events.
		{
			mousePane = new JPanel();
			add( mousePane, new Integer(2) );
			mousePane.setLayout( new BoxLayout(mousePane, BoxLayout.PAGE_AXIS) );
			// The pane takes mouse events over the whole area while letting the layers below show
			// through, because its background alpha is 0 and it is not opaque.
			mousePane.setBackground( new Color( 0, 255, 0, 0 ) ); // fully transparent
			mousePane.setOpaque( false ); // just making sure.
			mousePane.addMouseMotionListener(this);
			mousePane.addMouseListener(this);
		}
	}





	
	
	



	

	
	/**
	 * Sends each imported schedule only if it conflicts with no existing time-based or data-based
	 * schedule. Conflicting ones are skipped silently, but progress still advances for every
	 * entry.
	 */
	private void importSchedules(List<Schedule> schedules) throws java.io.IOException {
		int pid = initializeProgressDisplay(TR.get("Importing Schedules..."), schedules.size());
		int i = 1;
		
		for (Schedule s : schedules) {
			boolean conflicts = false;
			
			for (Schedule cs : timeBasedSchedules) {
				if (s.conflicts(cs)) {
					conflicts = true;
					break;
				}
			}

			if (!conflicts) {
				for (Schedule cs : dataBasedSchedules) {
					if (s.conflicts(cs)) {
						conflicts = true;
						break;
					}
				}
			}

			if (!conflicts) {
				scheduler.send(s);
			}

			displayProgress(i++);
		}
		
		clearProgress(pid);
	}

	/**
	 * Only non-data-driven time-based schedules count. If several are active, the last one in the
	 * list is named in the warning.
	 */
	public void warnIfScheduleIsActive() {
		Schedule active = null;
		// Warn user about potential obscured default messsage.
		long now = System.currentTimeMillis()/1000;
		
		for (int i=0; i<timeBasedSchedules.size(); i++) {
			Schedule s = timeBasedSchedules.get(i);
			if (!s.isDataDriven() && s.isActive(now)) {
				active = s;
			} else {
				System.out.println("\tschedule does not conflict: " + s);
			}
		}
		if (active != null) {
			System.out.println("Drat!");
			alert(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ") + active + ")");
		}
	}
	
	@Override
	public void doLayout()
	{
		// Children are placed at y = 0 because getBounds is in parent coordinates while the
		// children use this pane's own.
		Rectangle r = getBounds();
		r.y = 0;
		
		if(rootPane != null)
		{
			rootPane.setBounds(r);
		}
		if(glassPane != null) 
		{
			glassPane.setBounds(r);
		}
		if(mousePane != null)
		{
			mousePane.setBounds(r);
		}
	}
	
	@Override
	public boolean useLocalServer() {
		return false;
	}
	@Override
	public LocalSourceProvider getLocalSourceProvider() {
		return null;
	}
	@Override
	public String getRemoteHostName() {
		return connectionAddress;
	}
	@Override
	public DirectConnectionManager getConnectionManager() {
		return connectionManager;
	}
	@Override
	public boolean useSharedConnection() {
		return true;
	}

	@Override
	public void addListener(EventsPacketHandler h) {
		sourceDaemon.addListener(h);
	}

	@Override
	public void removeListener(EventsPacketHandler h) {
		sourceDaemon.removeListener(h);
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {
		ArrayList<Integer> subscribeTo = new ArrayList<Integer>();

		for (int i = 0; i < sourceID.length; i++) {
			String key = sourceID[i] + "::::" + argument[i];
			
			if (!dataSourceSubscriptions.containsKey(key)) subscribeTo.add(i);
		}
		
		String[] sources = new String[subscribeTo.size()];
		String[] args = new String[subscribeTo.size()];
		int[] ids = new int[subscribeTo.size()];
		
		for (int i = 0; i < subscribeTo.size(); i ++) {
			sources[i] = sourceID[subscribeTo.get(i)];
			args[i] = argument[subscribeTo.get(i)];
		}
		
		try {
			sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);

			synchronized (dataSourceSubscriptions) {
				for (int i = 0; i < sourceID.length; i ++) {
					String key = sourceID[i] + "::::" + argument[i];

					if (dataSourceSubscriptions.containsKey(key)) {
						dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
					} else {
						dataSourceSubscriptions.put(key, 1);
					}
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to get the needed data sources:") + " "+ex);
		}
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
		String key = sourceID + "::::" + argument;
		
		synchronized (dataSourceSubscriptions) {
			if (!dataSourceSubscriptions.containsKey(key)) return;
		}
		
		try {
			synchronized (dataSourceSubscriptions) {
				int count = dataSourceSubscriptions.get(key);

				if (count <= 1) {
					// No ID when the unit never confirmed the subscription: nothing to cancel there.
					Integer id = dataSourceSubscriptionIDs.get(key);
					if (id != null) sourceDaemon.cancelSubscription(id);
					dataSourceSubscriptions.remove(key);
				} else {
					dataSourceSubscriptions.put(key, count - 1);
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to unsubscribe from")+ " " + sourceID + ": " + ex);
		}
	}

	@Override
	public String getConfiguration(String id) {
		String val = configurationVariables.get(id);

		if (val != null)
			return val;

		// A one-element array lets the anonymous callback hand its result back to this thread. The
		// array also serves as the monitor for wait and notify.
		final String value[] = new String[1];

		requestConfigurationVariable(id, new AugmentedRunnable<String>() {

			@Override
			public void run(String o) {
				synchronized (value) {
					value[0] = o.toString();
					value.notify();
				}
			}
		});

		// wait up to three times ten seconds for the reply
		synchronized (value) {
			for (int i = 0; value[0] == null && i < 3; i++) {
				try {
					value.wait(10000);
				} catch (Exception e) { }
			}
		}

		if (value[0] != null)
			return value[0];

		// If no reply arrives, the locally known default is used. If there is none, the empty
		// string is returned, so callers never receive null.
		val = defaultConfigurationValues.get(id);

		return (val != null) ? val : "";
	}
	
	public void setFlashingBeaconsOn(boolean on) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}

	/**
	 * "on" and "off" force the beacons. "auto" turns them on only if the current message carries a
	 * FlashingBeaconsAnnotation. Any other state is sent as the control value without changing the
	 * beacons.
	 */
	public void setFlashingBeaconsControl(String state) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons Control", state);
			
			if ("on".equals(state)) {
				infoDaemon.sendConfiguration("Flashing Beacons", "on");
			}
			if ("off".equals(state)) {
				infoDaemon.sendConfiguration("Flashing Beacons", "off");
			}
			if ("auto".equals(state)) {
				boolean on = false;
				
				// This needs currentMessage to be set. A null there is caught below and reported
				// as an alert.
				for (Annotation a : currentMessage.getAnnotations()) {
					if (a instanceof FlashingBeaconsAnnotation) {
						on = true;
					}
				}
				
				infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
			}
			
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}
	
	
	public void setEventScheduleEditor() {
		if (dataBasedScheduleEditor != null) SwingUtilities.invokeLater(eventEditorSetter);
	}

	EventEditorSetter eventEditorSetter = new EventEditorSetter();
	
	/**
	 * Copies the schedule list under its lock into a sorted set, so the editor never iterates the
	 * shared Vector while another thread changes it.
	 */
	class EventEditorSetter implements Runnable {
		public void run() {
			java.util.Set<Schedule> s;
			
			synchronized (dataBasedSchedules) {
				s = new TreeSet<Schedule>(dataBasedSchedules);
			}
			
			dataBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public void setTimeBasedScheduleEditor() {
		if (timeBasedScheduleEditor != null) SwingUtilities.invokeLater(timeBasedEditorSetter);
	}
	
	TimeBasedEditorSetter timeBasedEditorSetter = new TimeBasedEditorSetter();
	
	class TimeBasedEditorSetter implements Runnable {
		public void run() {
			java.util.Set<Schedule> s;
			
			synchronized (timeBasedSchedules) {
				s = new TreeSet<Schedule>(timeBasedSchedules);
			}

			timeBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public boolean softwareVersionLaterThan(String version) {
		// With an unknown version this never reports "later", while softwareVersionEarlierThan
		// reports "earlier". That way an unknown unit is treated as the oldest.
		if ("".equals(softwareVersion)) return false;
		
		
		if (Utilities.compareVersions(softwareVersion, version)) {
			return true;
		}
		
		return false;
	}
	
	public boolean softwareVersionEarlierThan(String version) {
		if (("".equals(version)) || ("".equals(softwareVersion))) return true;
		
		if (Utilities.compareVersions(version, softwareVersion)) {
			return true;
		}
		
		return false;
	}
	
	public void setScheduleCalendar() {
		SwingUtilities.invokeLater(scheduleSetter);
	}
	
	ScheduleSetter scheduleSetter = new ScheduleSetter();
	
	/**
	 * Runs on the Swing thread (see setScheduleCalendar). It rebuilds the per-day occupancy
	 * bitmask and the per-day schedule sets for the calendar currently shown.
	 */
	class ScheduleSetter implements Runnable {
		public void run() {
			int dayCount = scheduleCalendar.getDayCount();
			long startDate = scheduleCalendar.getFirstDate();
			long lastDate = scheduleCalendar.getLastDate();
			
			byte days[] = new byte[dayCount];
			// Java cannot create generic arrays directly, so a raw Set array is cast. Each slot
			// gets its own TreeSet below.
			Set<Schedule> scheduleLoads[] = (Set<Schedule>[]) new Set[dayCount];
			
			for (int i = 0; i < dayCount; i++) {
				scheduleLoads[i] = new TreeSet<Schedule>();
			}

			long d = startDate;
			
			// The probe period spans one 3-hour block minus 2 seconds, so adjacent blocks never
			// share an endpoint and a schedule touching a boundary is not counted in both.
			SingletonSchedule period = new SingletonSchedule(0, d, d + 3*3600 - 2, "");
			
			// Check the time based schedules in 3 hour blocks
			for (int p = 0; p < 8*dayCount; p++) {
				for (Schedule s : timeBasedSchedules) {
					// The block end is clamped to the calendar's last date so the final block
					// never probes past the shown month.
					period.setDates(d + p * 3 * 3600, Math.min(d + p * 3 * 3600 + 3*3600-2, lastDate));
					// Priority is ignored here because the calendar shows every schedule that
					// occupies a block, not only the one that would win.
					if (s.conflictsNoPriority(period)) {
						scheduleLoads[p / 8].add(s);
						days[p / 8] |= 1<< (p%8);
					}
				}
			}
			
			scheduleCalendar.setDays(days);
			scheduleCalendar.setSchedules(scheduleLoads);
			scheduleCalendar.repaint();
		}
	}
	
	/**
	 * Calendars already built for later months are reused from the stack. Otherwise a new one is
	 * created and registered with the card layout under its heading. Month rolls over at 12, for
	 * example month 11 of year Y gives month 0 of year Y + 1.
	 */
	public void goToNextCalendar() {
		MonthCalendar current = scheduleCalendar;
		
		if (laterMonthCalendars.size() > 0) {
			scheduleCalendar = laterMonthCalendars.removeLast();
		} else {
			int year = scheduleCalendar.getYear();
			int month = scheduleCalendar.getMonth();
			
			scheduleCalendar = new MonthCalendar(this, year + (month + 1) / 12, (month + 1) % 12, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);

			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		
		setScheduleCalendar();
		
		calendarHeading.setText(scheduleCalendar.getHeading());

		// The month being left goes on the opposite stack, so going back returns to the same
		// instance.
		earlierMonthCalendars.add(current);
	}

	public void goToPreviousCalendar() {
		MonthCalendar current = scheduleCalendar;
		
		if (earlierMonthCalendars.size() > 0) {
			scheduleCalendar = earlierMonthCalendars.removeLast();
		} else {
			int year = scheduleCalendar.getYear();
			int month = scheduleCalendar.getMonth();
			
			scheduleCalendar = new MonthCalendar(this, year + (month - 12) / 12, month - 1 < 0 ? 11 : month - 1, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);

			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		
		setScheduleCalendar();
		
		calendarHeading.setText(scheduleCalendar.getHeading());

		laterMonthCalendars.add(current);
	}

	public void commErrorAbortRetry(String error, Object lock) {
		// Cleared before the popup is queued, so a waiter cannot see the answer from an earlier
		// prompt.
		userInputReceived = false;

		SwingUtilities.invokeLater(new AbortPopup(error, lock));
	}
	
	
	/**
	 * Shows the Abort/Retry dialog on the Swing thread. It then wakes every thread waiting on the
	 * given lock. Both flags are set before notifyAll, so a woken waiter reads the final answer.
	 */
	class AbortPopup implements Runnable {
		String text;
		Object lock;
		
		public AbortPopup(String text, Object lock) {
			this.text = text;
			this.lock = lock;
		}
		public void run() {
			int ret = JOptionPane.showOptionDialog(null, text, "Communications Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[] {TR.get("Abort"), TR.get("Retry")}, TR.get("Retry"));

			// Option index 0 is "Abort". Closing the dialog returns -1, which counts as Retry.
			userWantsToAbort = (ret == 0);
			
			userInputReceived = true;
			
			synchronized (lock)
			{
				lock.notifyAll();
			}
		}
	}

	/**
	 * The progress total is 2. This step advances the shared progressValue once, and a later
	 * refresh is expected to finish it.
	 */
	public void setDefaultMessage(String messageTitle, boolean initiateProgress) {
		try
		{
			if (initiateProgress)
				initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);
			
			scheduler.setDefaultSequence(messageTitle);
			displayProgress(++progressValue);
			
			displayDriver.everythingWorkingPerfectly();			
			
			// The display is refreshed about a second later, giving the unit time to switch
			// messages.
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		}
		catch(IOException ex)
		{
			alert(TR.get("Cannot set the default message:") + " " + ex);
		}
	}

	public void setOverrideMessage(String messageTitle, boolean initiateProgress) {
		try
		{
			if (initiateProgress)
				initializeProgressDisplay(TR.get("Setting Override Message to") + " \"" + messageTitle + "\"", 2);

			scheduler.setOverrideSequence(messageTitle);
			displayProgress(++progressValue);
			
			displayDriver.everythingWorkingPerfectly();			
			
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		}
		catch(IOException ex)
		{
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}

	public void clearOverrideMessage(boolean initiateProgress) {
		try
		{
			if (initiateProgress)
				initializeProgressDisplay(TR.get("Clearing the Override Message"), 2);

			// An empty title is how the scheduler clears the override.
			scheduler.setOverrideSequence(""); // this clears it.
			displayProgress(++progressValue);
			
			displayDriver.everythingWorkingPerfectly();			
			
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		}
		catch(IOException ex)
		{
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}


	/**
	 * Initiates a download from the remote server of the named file. Arriving
	 * files will be processed using the passed-in handler.
	 * 
	 * @param filename
	 *            the name of the sought-after file
	 */
	public void fetchFile(String filename, AugmentedRunnable<InfoFileManagementPacket> handler) {
		// The handler is registered before the request is sent, so a reply that arrives quickly
		// still finds its handler.
		downloadedFiles.add(filename, handler);
		
		try {
			infoDaemon.getFile(filename);
		} catch (Exception ex) {
			ex.printStackTrace();

			alert(TR.get("Unable to fetch") + " " + filename + ": " + ex);
		}
	}

	/**
	 * Initiates a download from the remote server of the named file. The
	 * contents of the file will be written to the local file system.
	 * 
	 * @param full_filename
	 *            the name of the sought-after file
	 */
	public void fetchFile(final String full_filename) {
		downloadedFiles.add(full_filename, new AugmentedRunnable<InfoFileManagementPacket>() {
			public void run(InfoFileManagementPacket arg) {
				final InfoFileManagementPacket p = arg;
				
				// Only the part after the last '/' is used as the local name. A name with no '/'
				// gives index -1 and keeps the whole string.
				int si = full_filename.lastIndexOf('/');
				String file_name = full_filename.substring(si + 1);

				File destination = null;
				
				// On Linux the file goes straight to /tmp without asking. Elsewhere the user picks
				// a location, and the chosen directory is remembered for next time.
				if (System.getProperty("os.name").equals("Linux")) {
					destination = new File("/tmp/" + file_name);
				} else {
					final JFileChooser fileChooser = new JFileChooser();

					fileChooser.setSelectedFile(new File(file_name));
					fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("I Have The Power Save Directory", ".")));

					int ret = fileChooser.showSaveDialog(ControlCenter.frame);

					if (ret == JFileChooser.APPROVE_OPTION) {
						ControlCenter.preferences.put("I Have The Power Save Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
						destination = fileChooser.getSelectedFile();
					}
				}

				// the user cancelled the save dialog
				if (destination == null) return;
				
				try {
					p.writeFile(destination);
					System.out.println("Wrote " + full_filename + " to " + destination.getAbsolutePath());
				} catch (Exception ex) {
					alert(TR.get("Unable to write") + " " + destination.getAbsolutePath() + ": " + ex);
				}
			}
		});
		
		try {
			infoDaemon.getFile(full_filename);
		} catch (Exception ex) {
			ex.printStackTrace();

			alert(TR.get("Unable to fetch") + " " + full_filename + ": " + ex);
		}
	}


	/**
	 * Uploads a specified local file to the CMS unit, storing it under the specified
	 * filename.
	 */
	public void putFile(final String destName,final File f) {
		Log.info("CMS", "putFile(%s, %s)", destName, f.getAbsolutePath());

		// The upload runs on its own thread so the Swing thread is not blocked during the
		// transfer.
		new Thread() {
			@Override
			public void run() {
				long count = f.length();

				// The progress total is the file size plus 20. The progress bar therefore stays
				// short of full until clearProgress runs. The cast to int overflows for files over
				// 2 GB.
				int pid = initializeProgressDisplay(TR.get("Uploading") + " " + destName, (int) count + 20);
				
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				System.out.println("uploading...");

				try {
					infoDaemon.putFile(destName, f, new byte[256*1024], new ProgressListener() {
						public void progress(int done, int total) {
							if (done > 0) displayProgress(done);
							System.out.print("\r"+ done + " of " + total);
						}
					});

					// Make file executable
					if (f.canExecute()) {
						infoDaemon.setFilePermissions(destName, true);
					}

					// An MD5 is requested after the upload so the stored copy can be checked.
					infoDaemon.requestMD5(destName);
				} catch (Exception ex) {
					System.out.println("");
					Log.warn("CMS", ex);
					return;
				} finally {
					clearProgress(pid);
					System.out.println("");
				}
			}
		}.start();
	}






	
	
	
	
	
	


	




	public void setFileExecutable(String name)
	{
		try
		{
			infoDaemon.setFilePermissions(name, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			alert(TR.get("Unable to set file executable:") + " " + ex);
		}
	}

	public void deleteFile(String filename)
	{
		if (JOptionPane.showConfirmDialog(null, TR.get("Are you sure that you want to delete " + filename), TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			try
			{
				infoDaemon.deleteFile(filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void getFileMD5(String filename)
	{
		try
		{
			infoDaemon.requestMD5(filename);
		}
		catch (Exception ex)
		{
			Log.error("CMS", ex);
		}
	}

	public void getFileSize(String filename)
	{
		try
		{
			infoDaemon.requestFileSize(filename);
		}
		catch (Exception ex)
		{
			Log.error("CMS", ex);
		}
	}

	public void getDirectoryList(String directoryName)
	{
		try
		{
			infoDaemon.requestDirectoryListing(directoryName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void testDelete()
	{
		try
		{
			infoDaemon.deleteFile("/tmp/python_debug.old.txt");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// The post-reboot delay is 180 seconds with a secure protocol and 310 seconds without it.
	public void rebootUnit()
	{
		if (secureProtocol != null)
			rebootUnit(3*60);
		else
			rebootUnit(5*60+10);
	}

	public void rebootUnit(int postDelay)
	{
		// Without a live connection the reboot goes through emergencyReboot, and the delay is
		// ignored.
		if (currentlyConnected)
			normalReboot(postDelay);
		else
			emergencyReboot();
	}
	
	public void normalReboot(int postDelay)
	{
		if (infoDaemon == null)
		{
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot the machine because we are not connected to it."));
			return;
		}

		try
		{
			// The refresh timer is stopped after the reboot command so polling does not fail
			// against a unit that is going down, and the GUI stays busy until it comes back.
			infoDaemon.rebootMachine();
			displayRefreshTimer.stop();
			Utilities.sleep(100);
			clearProgress();
			if (displayRefreshTimer != null)
			{
				displayRefreshTimer.stop();
			}
			info(TR.get("Sent Reboot command to unit."));
			setGuiBusy(true);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot unit: ") + ex);
		}
	}

	public void setIntensityCurve(String name, int[] curve)
	{
		// Send the curve as a comma-separated list of values.
		StringBuffer c = new StringBuffer();
		// Values are joined with commas and no trailing comma, e.g. {10, 50, 100} becomes
		// "10,50,100"; an empty curve sends an empty string.
		for (int i = 0; i < curve.length; i++)
		{
			c.append(curve[i]);
			if (i != curve.length - 1)
				c.append(',');
		}

		try
		{
			// The curve name is sent before the values.
			infoDaemon.sendConfiguration("Intensity Curve Name", name);
			infoDaemon.sendConfiguration("Intensity Curve", c.toString());
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set unit's intensity curve: ") + ex);
		}
	}


	/*
	 * INFORMATION POPUPS
	 * 		info(text)
	 * 		alert(text)
	 */
	
	public void info(final String text)
	{
		SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
	}
	
	public void alert(String text)
	{
		SwingUtilities.invokeLater(new AlertPopup(text));
	}

	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();

	class AlertPopup implements Runnable
	{
		final String text;
		final int type;

		public AlertPopup(String text)
		{
			this.text = text;
			// Type 0 is JOptionPane.ERROR_MESSAGE.
			type = 0;
		}

		public AlertPopup(String text, int type)
		{
			this.text = text;
			this.type = type;
		}

		public void run()
		{
			// Only one alert dialog is shown at a time; an alert raised while another is open is
			// dropped, not queued.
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
				// Texts over 60 characters go in a wrapped, scrolling 400x100 area so a long
				// exception message cannot make the dialog wider than the screen.
				if (text.length() > 60)
				{
					JTextArea a = new JTextArea(text);
					a.setEditable(false);
					a.setLineWrap(true);
					a.setWrapStyleWord(true);
					JScrollPane s = new JScrollPane(a);
					s.setPreferredSize(new Dimension(400, 100));
					JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
				}
				else
				{
					JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
				}
			}

			// The flag is cleared even when this popup showed nothing; both paths run on the Swing
			// thread, where the modal dialog blocks, so no other popup runs between the check and
			// the clear.
			synchronized (ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
	}

	
	/*
	 * DATA POLLING
	 * 		actionPerformed(ev) [comes from Swing]
	 */

	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == displayRefreshTimer)
		{
			// The display refresh timer has gone off. We need to refresh the display.
			long now = System.currentTimeMillis();

			// Deal with gui inactivity.
			if (useDisconnectTimer && allowMouseClicks && now > lastMouseAction + 15 * 60 * 1000)
			{
				// The refresh timer doubles as the inactivity watchdog: after 15 minutes (900000
				// ms) without a recorded mouse action, waiters on inactivityLock are woken and the
				// connection is dropped instead of polling.
				noRecentMouseActivity = true;
				synchronized (inactivityLock)
				{
					inactivityLock.notifyAll();
				}
				temporarilyDisconnect();
			}
			else
			{
				// Without the disconnect timer the idle clock is pushed forward on every tick, so
				// the inactivity branch can never fire.
				if (!useDisconnectTimer)
					lastMouseAction = now;
				
				// Network requests run on the Runner rather than the Swing thread, so a slow or
				// blocked link does not freeze the GUI.
				runner.enqueue(
					new Runnable()
					{
						public void run()
						{
							if (infoDaemon.getProtocolVersion() < 2)
							{
								try
								{
									// The counter starts at -1, so the first tick yields 0 and
									// checks in at once; after that every 15th tick does, e.g.
									// ticks 1, 16, 31.
									dataFetchSkipCount = (dataFetchSkipCount + 1) % 15;
									if (dataFetchSkipCount == 0)
									{
										displayDriver.everythingWorkingPerfectly();
										infoDaemon.getTime();
										
										// A value of -1 marks that a link quality probe is wanted;
										// the request time is stored before asking for "_blank" so
										// the reply can be timed against it.
										if (linkQualitySequenceRequestTime == -1)
										{
											try
											{
												linkQualitySequenceRequestTime = System.currentTimeMillis();
												librarian.requestItem("_blank");
											}
											catch (IOException ex)
											{
												connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
											}
										}
										
										// Fetch other missing bits.
										if (infoDaemon.getProtocolVersion() > 0)
										{
											infoDaemon.requestConfiguration("Uptime");
											infoDaemon.requestConfiguration("Current Runtime");
											infoDaemon.requestConfiguration("Lifetime Runtime");
										}
									}
									// Display drivers below protocol version 1 are polled for
									// their sequence on every tick rather than every 15th.
									if (displayDriver.getProtocolVersion() < 1)
										displayDriver.querySequence();
								}
								catch (IOException ex)
								{
									// On a send failure polling stops and the counter goes back to
									// -1, so a restarted timer checks in on its first tick.
									displayRefreshTimer.stop();
									dataFetchSkipCount = -1;
								}
							}
							else
							{
								// Check in with the display on every 15th tick.
								dataFetchSkipCount = (dataFetchSkipCount + 1) % 15;
								if (dataFetchSkipCount == 0)
								{
									try
									{
										displayDriver.everythingWorkingPerfectly();
									}
									catch (IOException ex)
									{
										displayRefreshTimer.stop();
										dataFetchSkipCount = -1;
									}
								}
							}
						}
					}
				);
			}
		}
	}

	public boolean unitUsesNonStandardSchedules()
	{
		// The unit counts as non-standard when it has any time-based schedule or more than one
		// data-based schedule; a single data-based schedule is the normal case.
		if (timeBasedSchedules.size() > 0 || dataBasedSchedules.size() > 1)
			return true;
		else
			return false;
	}

	public void setDefaultMessageAsAppropriate(String messageTitle, boolean initiateProgress)
	{
		if (messageTitle == null)
			throw new IllegalArgumentException("messageTitle may not be null.");
		
		// With non-standard schedules the user is asked about an override schedule rather than
		// having the default sequence replaced outright.
		if (unitUsesNonStandardSchedules())
			askToSetOverrideSchedule(messageTitle, initiateProgress);
		else
		{
			try
			{
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);

				scheduler.setDefaultSequence(messageTitle);
				
				
				// progressValue is pre-incremented for each step of the 2-step progress display
				// started above.
				displayProgress(++progressValue);
			}
			catch (IOException ex)
			{
				showText(TR.get("Unable to set default message:") + " " + ex);
			}
		}
	}

	public void loadFontManagerFromOnDiskCache()
	{
		String fontDir = unitData.unitFontDirectory;

		// The font digest is written to fonts.md5 only when present; without it the cache is
		// reported as not finalized, but loading still continues.
		if (fontCacheDigest != null)
		{
			try
			{
				FileUtils.writeFile(new File(unitData.unitDataDirectory + "fonts.md5"), fontCacheDigest);
			}
			catch (Exception ex)
			{
				alert(TR.get("Unable to finalize the font cache: ") + ex);
			}
		}
		else
		{
			alert(TR.get("Unable to finalize the font cache: no digest present."));
		}

		// The bundled dynamic layout font list is copied into the unit's font directory before the
		// font manager is built, so the manager can find it.
		InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
		if (in != null)
		{
			try
			{
				FileUtils.writeFile(fontDir + "dynamic_layout_fonts.txt", in);
				in.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		// Both renderers are moved to the new font manager so that previews and the live display
		// use the same fonts.
		fontManager = new LocalDisplayFontManager(fontDir);

		if (sequenceRenderer != null)
			sequenceRenderer.setFontManager(fontManager);

		if (previewRenderer != null)
			previewRenderer.setFontManager(fontManager);

		setFontSetMenuFromFontList();
	}

	private void setFontSetMenuFromFontList()
	{
		String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;
		
		String fonts;
		try
		{
			// A missing or unreadable font list counts as empty, so no font set matches.
			fonts = FileUtils.slurp(fontDir + "fontList.txt");
		}
		catch (IOException ex)
		{
			fonts = "";
		}
		
		
		// Font sets can only be chosen on info protocol version 2 or later; on older units the
		// menu item is disabled and no selection is made.
		if (infoDaemon.getProtocolVersion() < 2)
		{
			controlCenter.menuItemFontSet.setEnabled(false);
			return;
		}
		else
			controlCenter.menuItemFontSet.setEnabled(true);

			if (SolartechVsAgile.solartech)
			{
			// The checks run in order and the first match wins, so the wider US set is tested
			// before the Power Miser set, and the Power Miser set needs the bold 7px font to be
			// absent.
			if (fonts.indexOf("11pxRoadSafety.cfi") >= 0 && fonts.indexOf("7pxRoadSafety-bold.cfi") >= 0)
			{
				controlCenter.menuItemFontUS.setSelected(true);
			}
			else if (fonts.indexOf("11pxRoadSafety_Power_Miser.cfi") >= 0 && fonts.indexOf("7pxRoadSafety-bold.cfi") == -1)
			{
				controlCenter.menuItemFontUSPowerMiser.setSelected(true);
			}
			else if (fonts.indexOf("7pxRoadSafety-normal.cfi") >= 0)
			{
				controlCenter.menuItemFont3Line.setSelected(true);
			}
			else if (fonts.indexOf("8pxCanadian_French-condensed") >= 0)
			{
				controlCenter.menuItemFontCanadian.setSelected(true);
			}
			else if (fonts.indexOf("Canadian_French_MTO.cfi") >= 0)
			{
				controlCenter.menuItemFontMTO.setSelected(true);
			}
			else if (fonts.indexOf("7x5-Quebec-Road-Safety-condensed.cfi") >= 0)
			{
				controlCenter.menuItemFontQuebec.setSelected(true);
			}
			else if (fonts.indexOf("7x5-Quebec-Road-Safety.cfi") >= 0)
			{
				controlCenter.menuItemFontMTQ.setSelected(true);
			}
			else if (fonts.indexOf("13pxInternational.cfi") >= 0)
			{
				controlCenter.menuItemFontInternational.setSelected(true);
			}
			else
			{
				// When no known font set matches, only these three items are cleared; the other
				// font items keep their state.
				controlCenter.menuItemFontUS.setSelected(false);
				controlCenter.menuItemFontMTO.setSelected(false);
				controlCenter.menuItemFontInternational.setSelected(false);
			}
		}
	}

	/*
	 * GETTERS AND SETTERS
	 */

	public void requestPhotocellLimits() throws IOException
	{
		infoDaemon.getPhotocellLimits();
	}

	public int[] getPhotocellLimits()
	{
		// Both limits stay -1 until the unit reports them.
		return new int[] { photocellMin, photocellMax };
	}

	public void setPhotocellLimits(int min, int max)
	{
		try
		{
			infoDaemon.setPhotocellLimits(min, max);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set unit's photocell limits: ") + ex);
		}
	}

	public void setTime(long time, String timezone) throws IOException
	{
		infoDaemon.setTime(time, timezone);
		// Setting the time always reboots the unit so that the new time takes effect.
		rebootUnit();
		alert(TR.get("The unit has been rebooted so that the new time will take effect."));
	}

	public boolean requestTime()
	{
		try
		{
			infoDaemon.getTime();
			return true;
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to fetch time: ") + ex);
			return false;
		}
	}

	public void addTimeListener(ObjectNotifiable l)
	{
		timeListeners.add(l);
	}

	public void removeTimeListener(ObjectNotifiable l)
	{
		timeListeners.remove(l);
	}

	public void setCommSecret(byte[] data)
	{
		try
		{
			infoDaemon.setSecret(data);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set the password: ") + ex);
		}
	}

	public void setWebPassword(String user, String pass)
	{
		// An empty password disables the web interface, and the unit is rebooted so that the web
		// server stops.
		boolean disabling = "".equals(pass);
		try
		{
			infoDaemon.sendConfiguration("Web Interface Username", user);
			infoDaemon.sendConfiguration("Web Interface Password", pass);
			
			if (disabling)
			{
				alert(TR.get("You have chosen to disable web requests. The unit will now be rebooted so that the web server stops consuming resources."));
				rebootUnit();
			}
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set the web password: ") + ex);
		}
	}
	
	public void setNtcipCommunityString(String string)
	{
		try
		{
			infoDaemon.sendConfiguration("NTCIP Administrator Community String", string);
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to set NTCIP/UTMC password:") + " " + ex);
		}
	}

	public void setRadarUnits(String units)
	{
		// If the units are unchanged nothing is sent; settingRadarConfig marks that a change is
		// pending.
		if (units.equals(radarUnits))
		{
			return;
		}
		else
		{
			try
			{
				settingRadarConfig = true;
				infoDaemon.sendConfiguration("Radar Gun Units", units);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to set the NTCIP status: ") + ex);
			}
		}
	}
	
	public void refreshCmsInformation()
	{
		try
		{
			displayDriver.everythingWorkingPerfectly();
			
			if (infoDaemon.getProtocolVersion() >= 1)
			{
				infoDaemon.requestConfiguration("Uptime");
				infoDaemon.requestConfiguration("Current Runtime");
				infoDaemon.requestConfiguration("Lifetime Runtime");
				
				if (infoDaemon.getProtocolVersion() >= 2)
				{
					if (SolartechVsAgile.agility)
						infoDaemon.requestConfiguration("Frames Per Second");
					
					// Units that report "Projected Runtime" are asked for that value; otherwise
					// the fixed 3 to 28 day battery life estimates are requested.
					if (!"".equals(configurationVariables.get("Projected Runtime")))
					{
						infoDaemon.requestConfiguration("Projected Runtime");
					}
					else
					{
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					}
					
					infoDaemon.requestConfiguration("Battery Voltage");
					infoDaemon.requestConfiguration("Temperature");
					infoDaemon.requestConfiguration("NTCIP Interface Status");
					infoDaemon.requestConfiguration("Radar Gun Is Configurable");
					infoDaemon.requestConfiguration("Raw Photocell Reading");
					infoDaemon.requestConfiguration("Location");
					infoDaemon.requestConfiguration("GPS Data");
					infoDaemon.requestConfiguration("Compass Reading");
					infoDaemon.requestConfiguration("Adaptive Blanking Level");
					infoDaemon.requestConfiguration("Current Photocell Limits");
					infoDaemon.requestConfiguration("Power Source");
					infoDaemon.requestConfiguration("Flashing Beacons");
	
					if (emsDataAvailable)
					{
						// Only the EMS log entries the cache lacks are requested, and only when at
						// least one is missing.
						int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
						if (out_of_date_count > 0)
							infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
						infoDaemon.requestEmsCurrentData();
					}
					"2.7.7".indexOf("inhouse");
				}
				
				updateInfoTimeStampLabel();
			}
			
			infoDaemon.getTime();
			
			try
			{
				// The request time is stored before the "_blank" request so that the reply can be
				// used to measure link quality.
				linkQualitySequenceRequestTime = System.currentTimeMillis();
				librarian.requestItem("_blank");
			}
			catch (IOException ex)
			{
				connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
			}
			
			if (displayDriver.getProtocolVersion() < 1)
				displayDriver.querySequence();
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to refresh unit information: ") + ex);
		}
	}
	
	public void updateInfoTimeStampLabel()
	{
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		Date d = Calendar.getInstance().getTime();
		refreshedLabel.setText(TR.get("Last Updated: ") + df.format(d));
	}
	
	private void setSoftwareVersionLabel()
	{
		// The provision name is appended only when the unit reported one.
		if ("".equals(provisionName))
			softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion);
		else
			softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion + " " + provisionName);
	}
	// GUI Components
	
	// Current value for the progress display
	
	
	private static final Color AMBER = new Color(0xbfa900);
	private static final Color GREEN = new Color(0x00a000);
	private static final Color RED = new Color(0xa00000);
	
	/**
	 * Updates the battery voltage status label.
	 */
	public void setBatteryVoltageLabel()
	{
		String color = null;
		String conservation = null;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append(SolartechVsAgile.solartech ? TR.get("Battery Voltage:") : TR.get("Power Supply Voltage:"));
		sb.append(" ");
		if(currentEmsData != null)
		{
			double voltage = currentEmsData.batteryVolts;
			double ba = currentEmsData.loadAmps;
			double sv = currentEmsData.solarVolts;
			double sa = currentEmsData.solarAmps;
			// Net energy is solar input power minus load power, in watts. For example, 14.0V at 3A
			// in and 12.5V at 2A out gives 42 - 25 = +17W.
			double net_energy = sv*sa - voltage*ba;
			if(voltage >= 12.4)
				color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
			else if(voltage >= 12.0)
			{
				color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
			}
			else
			{
				color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
			}
			sb.append("<b style=\"color: #");
			sb.append(color);
			sb.append("\">");
			sb.append(String.format("%.2fV", voltage));
			sb.append("</b> ");
			if(conservation != null)
			{
				sb.append(conservation);
				sb.append(" ");
			}
			color = null;
			// The solar voltage is coloured only when the photocell reading is above 2000. At or
			// below that, a low panel voltage is expected, so the value is shown without a colour.
			if(photocellReading > 2000)
			{
				if(sv > 14.4)
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				else if(sv > 8)
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				else
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
			}
			sb.append(TR.get("Solar Voltage:")); sb.append(" ");
			if(color != null)
			{
				sb.append("<b style=\"color: #"); sb.append(color); sb.append(";\">");
			}
			sb.append(String.format("%.2fV", sv));
			if(color != null)
			{
				sb.append("</b>");
			}
			sb.append(" ");
			color = null;
			if(photocellReading > 2000)
			{
				double[] rng;
				// The net-energy band widens as the battery voltage falls. At 13.0V or above, +3W
				// or more is green and below -5W is red. Below 12.5V the limits are ±30W, so the
				// display tolerates larger swings when the battery is low.
				if(voltage >= 13.0)
					rng = new double[]{-5, 3};
				else if(voltage >= 12.8)
					rng = new double[]{-8, 6};
				else if(voltage >= 12.5)
					rng = new double[]{-16, 16};
				else
					rng = new double[]{-30, 30};
				if(net_energy >= rng[1])
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				else if(net_energy >= rng[0])
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				else
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
			}
			sb.append(TR.get("Net Energy Generation:")); sb.append(" ");
			if(color != null)
			{
				sb.append("<b style=\"color: #"); sb.append(color); sb.append(";\">");
			}
			sb.append(String.format("%+.2fW", net_energy));
			if(color != null)
			{
				sb.append("</b>");
			}
			sb.append(" ");
		}
		else
		{
			// Without live EMS data, the voltage comes from the configuration variables. If
			// "Battery Voltage" is absent, value is null and the length call below throws. If it
			// is not numeric, color stays null and the literal text "null" ends up in the style.
			String value = configurationVariables.get("Battery Voltage");
			color = null;
			try
			{
				double voltage = Double.parseDouble(value);
				if(voltage >= 12.4)
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				else if(voltage >= 12.0)
				{
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
				}
				else
				{
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
				}
			}
			catch(Exception ex) { ex.printStackTrace(); }
			sb.append("<b style=\"color: #"); sb.append(color); sb.append("\">");
			// The raw string is cut to 5 characters for display, so "12.4567" shows as "12.45".
			sb.append(value.length() > 5 ? value.substring(0, 5) : value);
			sb.append("</b> ");
			if(conservation != null)
			{
				sb.append(conservation);
				sb.append(" ");
			}
		}
		String source = configurationVariables.get("Power Source");
		// Only an empty string suppresses the suffix. A missing "Power Source" entry shows as "
		// (null)".
		String sourceText = "".equals(source) ? "" : " ("+source+")";
		sb.append(sourceText);
		sb.append("</html>");
		voltageLabel.setText(sb.toString());
	}	// End of the setBatteryVoltageLabel() Function
	
	/**
	 * Sets the NTCIP status for the unit.  If NTCIP is switched off, the
	 * unit will be rebooted.  Setting the param to the exisiting setting
	 * will result in no action being taken.
	 * 
	 * @param control the new value for the NTCIP control status.
	 */
	public void setNtcipControl(String control)
	{
		// Resending the current value is skipped. Without this check, sending "disabled" again
		// would reboot the unit again.
		if ( control.equals(ntcipControl) )
			return;
		
		try {
			infoDaemon.sendConfiguration("NTCIP Interface Control", control);
		} catch ( IOException ex ) {
			alert(TR.get("Unable to set the NTCIP status: ") + ex);
		}		
		
		// Disabling NTCIP requires a restart.
		if ( "disabled".equals(control) )
			rebootUnit();
	}
	
	
	/**
	 * Returns the input stream of the given file in the resources directory.
	 */
	private InputStream getResourceAsStream(String resourceName) {
	    return getClass().getClassLoader().getResourceAsStream(resourceName);
	}

	
	/**
	 * Sends the font list file for the specified fonts.
	 * 
	 * @param which the prefix of the font list resource
	 */
	public void sendFontList(String which)
	{
		String list = FileUtils.slurp(getResourceAsStream("fonts/"+which+"_fontList.txt"));
		
		if ( null == list || "".equals(list) )
		{
			alert(TR.get("Unable to find font list to send."));
			return;
		}
		
		// During a reset, the reset's own progress counter keeps running and no new progress
		// dialog is opened. Otherwise this send gets its own two-step progress display.
		if (!resetInProgress)
			initializeProgressDisplay("Sending font list...", 2);
		sendingFontListToUnit = true;
		
		try {
			infoDaemon.sendFontList(list);
			
			if (resetInProgress)
				displayProgress(++resetProgress);
			else
				displayProgress(++progressValue);
		} catch ( Exception ex ) {
			if (!resetInProgress)
				clearProgress();
			alert(TR.get("Unable to send font list: ")+ex);
		}	
	}	// End of the sendFontList Function
	
	/**
	 * Sets the solar panel's position.
	 * @param orientation the new orientation
	 */
	public void setSolarPanelPosition(int orientation)
	{
		try {
			infoDaemon.setSolarPanelOrientation(orientation);
		} catch ( IOException ex ) {
			alert(TR.get("Unable to set the solar panel position: ")+ex);
		}
		
	}
	
	public int getRowCount()
	{
		return this.rowCount;
	}
	
	public int getModulesPerRow()
	{
		return this.modulesPerRow;
	}
	
	
	/**
	 * Instructs the driver to set the module type on the unit.
	 * 
	 * @param type the new module type
	 */
	public void setModuleType(String type)
	{
		if ( type.equals(moduleType) )
			return;
		
		try {
			infoDaemon.sendConfiguration("Module Type", type);
		} catch ( IOException ex ) {
			alert(TR.get("Unable to set the module type: ")+ex);
		}
	}
	
	/**
	 * Turns test mode on or off, if supported
	 */
	public void setTestMode(boolean on)
	{
		if (displayDriver.getProtocolVersion() < 2)
		{
			alert(TR.get("The unit is not running software which supports remote module testing."));
		}
		else
		{
			try
			{
				displayDriver.setTestMode(on);
			}
			catch (IOException ex)
			{
				alert(new StringBuilder().append(TR.get("Unable to set the test mode:")).append(" ").append(ex).toString());
			}
		}
	}
	
	public void setTestMode(int mode)
	{
		// Software at version 2.1.1 or later takes a numeric test mode as a command. Older units
		// support only on/off through the display driver, and -1 means off.
		if (Utilities.compareVersions(softwareVersion, "2.1.1"))
		{
			try
			{
				sendCommand("Set Sign Panel Test Mode", Integer.toString(mode));
			}
			catch (IOException ex)
			{
				alert(new StringBuilder().append(TR.get("Unable to set the test mode:")).append(" ").append(ex).toString());
			}
		}
		else
			setTestMode(mode != -1);
	}
	
	/**
	 * Instructs the driver to test a sign module.
	 * 
	 * @param row the row of the module
	 * @param column the column of the module
	 * @param pattern the test pattern
	 */
	public void testModule(int row, int column, int pattern)
	{
		if (displayDriver.getProtocolVersion() < 2)
		{
			alert(TR.get("The unit is not running software which supports remote module testing."));
		}
		else
		{
			try
			{
				displayDriver.testModule(row, column, pattern);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to test the module: ")+ex);
			}
		}
	}
	
	/**
	 * Instructs the driver to test all modules with the given pattern.
	 * 
	 * @param pattern the test pattern
	 */
	public void testSignPanel(int pattern)
	{
		// Older software has no whole-panel test command, so each module is tested in turn. The 15
		// ms pause between modules spaces out the requests. For 3 rows of 8 modules, that adds
		// about 360 ms.
		if (!Utilities.compareVersions(softwareVersion, "2.1.1"))
		{
			// Older software: test each module one at a time
			int rc = this.getRowCount();
			int mpr = this.getModulesPerRow();
			for(int j = 0; j < rc; j++)
				for(int i = 0; i < mpr; i++)
				{
					testModule(j, i, pattern);
					try
					{
						Thread.sleep(15);
					}
					catch (InterruptedException ex)
					{}
				}
		}
		else
		{
			try
			{
				sendCommand("Test Sign Panel", Integer.toString(pattern));
			}
			catch (IOException ex)
			{
				alert(new StringBuilder().append(TR.get("Unable to send the sign test command:")).append(" ").append(ex).toString());
			}
		}
	}
	
	/**
	 * The unit's name.
	 */
	
	public void requestConfigurationVariable(String id, AugmentedRunnable<String> r)
	{
		try
		{
			// The callback is queued before the request is sent, so it is already in place when
			// the reply arrives.
			configurationVariableQueue.add(id, r);
			infoDaemon.requestConfiguration(id);
		}
		catch (IOException ex)
		{
			alert(new StringBuilder().append(TR.get("Unable to get ")).append(id).append(": ").append(ex).toString());
		}
	}
	public void requestConfigurationVariable(String id)
	{
		try
		{
			infoDaemon.requestConfiguration(id);
		}
		catch (IOException ex)
		{
			alert(new StringBuilder().append(TR.get("Unable to get ")).append(id).append(": ").append(ex).toString());
		}
	}
	public void sendConfigurationVariable(String id, String value)
	{
		try
		{
			infoDaemon.sendConfiguration(id, value);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set ")+id+" "+TR.get("to")+" "+value+": "+ex);
		}
	}
	private int commandID = 0;
	public int sendCommand(String command, String params) throws IOException
	{
		// The ID wraps to 0 after 0xFFFFFF, so it always fits in 24 bits. The "+" binds before
		// "&", so the increment happens first. For example, 0xFFFFFF becomes 0x1000000, which is
		// masked to 0.
		int id = commandID = commandID + 1 & 0xFFFFFF;
		infoDaemon.sendCommand(command, id, params);
		return id;
	}
	
	/**
	 * Actions waiting for files downloaded from the unit, keyed by file name.
	 */
	
	/**
	 * Retrieves the radar log files and saves them in a single, combined CSV file.
	 * @param f the file to write the readings to.
	 */
	public void retrieveRadarStatistics(File f, boolean reportErrorsToUser)
	{
		// A ".csv" extension is added when the chosen file lacks one. The same rule appears in the
		// two methods below.
		if (!"csv".equals(ExtensionFilter.getExtension(f)))
			f = new File(f.getPath()+".csv");
		// radarSaveFile is shared by all three retrievals. Starting a new one before the previous
		// one finishes changes where the earlier data is written.
		radarSaveFile = f;
		initializeProgressDisplay(TR.get("Retrieving radar statistics..."), 4);
		fetchRadarFiles(new String[] {"/var/radar/log_0.csv", "/var/radar/log_1.csv"}, "\"Year\",\"Month\",\"Day\",\"Time\",\"# of Readings\",\"Mean\",\"Median\",\"Mode\",\"Standard Deviation\",\"Lowest Reading\",\"Highest Reading\"\r\n", reportErrorsToUser);
	}	// End of the retrieveRadarStatistics() Function
	
	/**
	 * Retrieves the radar histogram files and saves them in a single, combined CSV file.
	 * @param f the file to write the histogram to.
	 */
	public void retrieveRadarHistogram(File f, boolean reportErrorsToUser)
	{
		if (!"csv".equals(ExtensionFilter.getExtension(f)))
			f = new File(f.getPath()+".csv");
		radarSaveFile = f;
		initializeProgressDisplay(TR.get("Retrieving radar histogram..."), 8);
		// The header row matches the unit's radar units. Index 1 is used for "KPH" and index 0 for
		// anything else.
		fetchRadarFiles(new String[] {"/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv", "/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv"}, RadarConstants.HISTOGRAM_HEADER_STRING["KPH".equals(radarUnits) ? 1:0], reportErrorsToUser);
	}	// End of the retrieveRadarHistogram() Function
	
	/**
	 * Retrieves the radar HR Analyzer files and saves them in a single, combined CSV file.
	 * @param f the file to write the data to.
	 */
	public void retrieveRadarHRAnalyzer(File f, boolean reportErrorsToUser)
	{
		if (!"csv".equals(ExtensionFilter.getExtension(f)))
			f = new File(f.getPath()+".csv");
		radarSaveFile = f;
		initializeProgressDisplay(TR.get("Retrieving HR Analyzer data..."), 8);
		fetchRadarFiles(new String[] {"/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv", "/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv"}, RadarConstants.HR_ANALYZER_HEADER_STRING["KPH".equals(radarUnits) ? 1:0], reportErrorsToUser);
	}	// End of the retrieveRadarHRAnalyzer() Function
	
	/**
	 * Handles fetching a list of files and writing the result into a specified file.
	 */
	private void fetchRadarFiles(String[] files, final String header, final boolean reportErrorsToUser)
	{
		fetchedRadarFiles = files;
		for(int i = 0; i < files.length; i++)
			radarFileData[i] = null;
		// Unused slots are marked as already received
		for(int i = files.length; i < radarFileData.length; i++)
			radarFileData[i] = NULL_BYTE_ARRAY;
		try
		{
			for(int i = 0; i < files.length; i++)
			{
				final int index = i;
				downloadedFiles.add(files[i], new AugmentedRunnable<InfoFileManagementPacket>() {
					@Override
					public void run(InfoFileManagementPacket p)
					{
						Log.info("CMS", "Got file %s", p.getFile());
						radarFileData[index] = p.getData();
						// The progress bar advances once when each file is requested and once when
						// it arrives. That is why the maximum is twice the file count: 4 for two
						// statistics files, 8 for four histogram or HR Analyzer files.
						displayProgress(++progressValue);
						// Each file's callback runs this check, and only the callback that fills
						// the last null slot goes on to write the combined file. The files can
						// arrive in any order.
						for(byte[] data : radarFileData)
						{
							if(data == null)
								return;
						}
						writeRadarStatistics(header, reportErrorsToUser);
					}
				});
				infoDaemon.getFile(files[i]);
				displayProgress(++progressValue);
			}
		}
		catch (Exception ex)
		{
			// Once a request fails, the files already registered in downloadedFiles keep their
			// callbacks. Clearing fetchedRadarFiles and the progress bar stops this run from
			// looking active.
			fetchedRadarFiles = null;
			clearProgress();
			if (reportErrorsToUser)
				alert(new StringBuilder().append(TR.get("Unable to request the radar log files: ")).append(ex).toString());
		}
	}	// End of the fetchRadarFiles() Function
	
	/**
	 * The three exports run one after another. Each Runnable queues the next step before starting
	 * its own retrieval, and the last step asks whether to clear all ten radar files. Only the
	 * first retrieval reports errors to the user. The file names take today's date, with month and
	 * day padded with spaces rather than zeros, so June 5 becomes " 6- 5".
	 */
	public void retrieveRadarAll(final File base)
	{
		Calendar c = Calendar.getInstance();
		File f1 = new File(base + File.separator + String.format("%s Radar Statistics %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)));
		// Each step is added to fetchRadarQueue before its retrieval starts, so the step is
		// waiting when the previous write completes.
		fetchRadarQueue.add(new Runnable() {
			@Override
			public void run()
			{
				File f2 = new File(base + File.separator + new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
				fetchRadarQueue.add(new Runnable() {
					@Override
					public void run()
					{
						File f3 = new File(base + File.separator + new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
						fetchRadarQueue.add(new Runnable() {
							@Override
							public void run()
							{
								if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ControlCenter.frame,
										TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"),
										TR.get("Confirm Radar Statistics Clear"),
										JOptionPane.YES_NO_OPTION))
									clearRadarStatistics(new String[] {"/var/radar/log_0.csv", "/var/radar/log_1.csv", "/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv", "/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv", "/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv", "/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv"});
							}
						});
						retrieveRadarHRAnalyzer(f3, false);
					}
				});
				retrieveRadarHistogram(f2, false);
			}
		});
		retrieveRadarStatistics(f1, true);
	}	// End of the retrieveRadarAll() Function
		
	/**
	 * This shared empty array marks a radar slot with no file to wait for. It is distinct from
	 * null, which means the file is still outstanding.
	 */
	private final static byte[] NULL_BYTE_ARRAY = new byte[0];



	
	
	
	


	
	/**
	 * Write the most recent set of fetched radar files to the save file. Once done, 
	 * delete the fetched files from the CMS if the user so desires.
	 * 
	 * @param header text written before the radar data.
	 * @param reportErrorsToUser whether problems are shown to the user.
	 */
	private void writeRadarStatistics(String header, boolean reportErrorsToUser){
		long [] times = new long[4];
		boolean noContent = true;
		
		for( byte[] data : radarFileData ) {
			if( data != null && data.length >= 10 )
				noContent = false;
		}
		
		if( noContent ){
			if( reportErrorsToUser ) {
				info(TR.get("There was no radar data to save."));
			} else {
				if( !fetchRadarQueue.isEmpty() ) {
					fetchRadarQueue.remove(0).run();
				}
			}
			return;
		}
		
		for (int i = 0; i < radarFileData.length; i++) {
			if (radarFileData[i]==null || radarFileData[i].length < 10) continue;
			int pos=0;
			for (int j=0;j<radarFileData[i].length; j++) {
				if (radarFileData[i][j]=='\n') {
					break;
				}
				pos++;
			}
			String f1 = new String(radarFileData[i], 0, pos);
			int y = 0, m = 0, d = 0;
			try {
				String[] bits = f1.split(",");
				y = Integer.parseInt(bits[0]);
				m = Integer.parseInt(bits[1]);
				d = Integer.parseInt(bits[2]);
			} catch (Exception badFileException) {
				badFileException.printStackTrace();
			}
			times[i] = 10000*y + 100*m + d;
		}
		
		int which_set = 0;
		long most_recent = 0;
		for( int i = 0; i < times.length; i++ ) {
			if( most_recent < times[i] ) {
				most_recent = times[i];
				which_set = i & 0xfffffffe;
			}
		}
		
		byte [] radarData = new byte[ (radarFileData[which_set] == null ? 0 : radarFileData[which_set].length) + (radarFileData[which_set+1] == null ? 0 : radarFileData[which_set+1].length)];

		if( radarFileData[which_set+0] == null ) {

			radarData = radarFileData[which_set+1];

		} else if( radarFileData[which_set+1] == null ) {

			radarData = radarFileData[which_set+0];

		} else {
		
			if( times[which_set+1] > times[which_set+0] ) {
				System.arraycopy(radarFileData[which_set+0], 0, radarData, 0, radarFileData[which_set+0].length);
				System.arraycopy(radarFileData[which_set+1], 0, radarData, radarFileData[which_set+0].length, radarFileData[which_set+1].length);
			} else {
				System.arraycopy(radarFileData[which_set+1], 0, radarData, 0, radarFileData[which_set+1].length);
				System.arraycopy(radarFileData[which_set+0], 0, radarData, radarFileData[which_set+1].length, radarFileData[which_set+0].length);
			}
		}
		
		try{
			FileOutputStream dout = new FileOutputStream(radarSaveFile, false);
			dout.write(header.getBytes());
			dout.write(radarData);
			dout.close();

			// The radar data has been written to disk. If allowable, actually delete the files from the CMS.
			// Or just move on to the next unit if we're downloading a lot of cabinets.

			if( fetchRadarQueue.isEmpty() ){
				if( JOptionPane.showConfirmDialog(this, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), 
						  			   TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					clearRadarStatistics();
				}
			} else {
				fetchRadarQueue.remove(0).run();
			}
		} catch(Exception ex){
			if( reportErrorsToUser )
				alert(TR.get("Unable to write the radar data: ") + ex);
		}
	}
	
	
	public void clearRadarStatistics(){
		clearRadarStatistics( fetchedRadarFiles );
	}
	
	public void clearRadarStatistics( String [] files ){
		try{
			int p = 0;
			initializeProgressDisplay(TR.get("Clearing radar statistics..."), files.length);
			for( String file : files ){
				infoDaemon.deleteFile(file);
				displayProgress(++p);
			}
			
			sleeep(1000);
			clearProgress();
			info(TR.get("The unit's radar statistics have been cleared."));

		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public int boardWidth() {	return boardWidth; }
	public int boardHeight() {	return boardHeight; }
	public DisplayFontManager getFontManager() {	return fontManager; }

	public void addListener(LibrarianPacketHandler h) {	librarian.addListener(h); }
	public void removeListener(LibrarianPacketHandler h) { librarian.removeListener(h); }
	
	/**
	 * Check for a control system software upgrade.
	 * 
	 * @param notifyIfNone If true, we should pop up a message to the user if there
	 * 					   isn't an upgrade.
	 * @param checkForInhouseUpdate Flag controlling if we will check the in-house update
	 * 								server or the released update server.
	 */
	
	public void checkForUpgrade(final boolean notifyIfNone, final boolean checkForInhouseUpdate){
		if( !Utilities.compareVersions(softwareVersion, "1.9.17") ){
			if( notifyIfNone ){
				info(TR.get("Online software updates are not supported on this version of control software."));
			}
			
			return;
		}
		
		final int pid = initializeProgressDisplay(TR.get("Checking update information..."), 2);
		displayProgress(1);
		
		new Thread(){
			public void run(){
				int major = 1;
				
				try{
					major = Integer.parseInt(softwareVersion.replaceAll("^[^\\d]*(\\d+).*", "$1"));
				} catch(Exception ex){
					Log.error("CMS", ex);
				}
				
				String [] lines = controlCenter.fetchUpgradeMap(major, checkForInhouseUpdate);
				
				displayProgress(2);
				try {Thread.sleep(500);} catch (Exception ex) {}
				clearProgress(pid);

				if( lines.length < 2 ){
					if( notifyIfNone ){
						alert(TR.get("Unable to parse update information."));
					}
					
					return;
				}
				
				final String new_software_version = lines[0].trim();
				final String generic_url = lines[1].trim();
				String [] new_lines = new String[lines.length - 2];
				System.arraycopy(lines, 2, new_lines, 0, lines.length - 2);
				lines = new_lines;
				
				if( new_software_version.equals(softwareVersion) ){
					if( notifyIfNone )
						info(unitName + " " + TR.get("is up to date."));

					clearProgress();
					return;
				}

				boolean has_fpga = false;
				String update_url = null;
				
				for( String line : lines ){
					String [] parts = line.trim().split("\t");
					String version = parts[0];
					String url = parts[1];
					boolean fpga = "fpga".equals(parts[2]);		
					
					if( version.equals(softwareVersion) ){
						update_url = url;
						has_fpga = fpga;
						break;
					}
					
					if( version.indexOf('*') != -1 ){
						int pos = version.indexOf('*');
						
						if( softwareVersion.length() > pos && version.substring(0, pos).equals(softwareVersion.substring(0, pos))){
							update_url = url;
							has_fpga = fpga;
							break;
						}
					}
				}
				
				if( update_url == null ){
					if( App.hasThePower && softwareVersion.indexOf("-inhouse") != -1 && !checkForInhouseUpdate ){
						// We're an in-house software version, so check the inhouse updates, too.
						checkForUpgrade(notifyIfNone, true);
						return;
					}
					
					if( notifyIfNone ){
						info(TR.get("There is no update for") + " " + softwareVersion);
					}
					
					clearProgress();
					return;
				}
				
				if(!notifyIfNone && ControlCenter.preferences.getBoolean("neverask." + unitName + "::::" + new_software_version, false) ){
					return;
				}

				if (has_fpga && !canUpgradeFPGA) {
					// alert an upgrade is available, but this unit has an FPGA and can't be upgraded
					// here
					Object[] options = { TR.get("Download update"), TR.get("Ask me later"), TR.get("Don't ask again") };
					int choice = JOptionPane.showOptionDialog(
												null,
												TR.get("There is an update to version") + " " + new_software_version + TR.get(", but it cannot be applied to this unit remotely. Would you like to download it?"), 
												TR.get("Download Update"),
												JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
												options, options[0]);
					if (choice == 1 || choice == JOptionPane.CLOSED_OPTION)
						return;
					else if (choice == 0) {
						JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
						chooser.setSelectedFile(new File("upgrade.stu"));
						chooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Manual Upgrade Save Directory", ".")));
						int ret = chooser.showSaveDialog(CmsUnitManagementPane.this);
						if (ret == JFileChooser.APPROVE_OPTION) {
							ControlCenter.preferences.put("Manual Upgrade Save Directory", chooser.getCurrentDirectory().getAbsolutePath());
							new Thread() {
								public void run() {
									try {
										downloadURL(new URL(generic_url), chooser.getSelectedFile());
										info("Saved upgrade.");
									} catch (Exception ex) {
										Log.warn("UPGRADE", ex);
										alert((TR.get("Unable to download upgrade:")) + " " + ex);
									}
								};
							}.start();
						}
						return;
					} else if (choice == 2) {
						ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
						return;
					}
				}

				Object[] options = { TR.get("Update unit"), TR.get("Don't update unit"), TR.get("Don't ask again") };
				int choice = JOptionPane.showOptionDialog(
										null,
										TR.get("Update to version") + " " + new_software_version + " " + TR.get("was found."), 
										TR.get("Apply Update"),
										JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
										options, options[0]);
				if (choice == 1 || choice == JOptionPane.CLOSED_OPTION)
					return;
				
				if (choice == 2) {
					ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
					return;
				}
				
				fetchUpdate(update_url);
			}
		} .start();
	}
	
	public final void downloadURL(URL url, File destination) throws IOException {
		OutputStream out = null;
		InputStream in = null;
		initializeProgressDisplay(TR.get("Downloading..."), 1003);

		try {

			URLConnection connection = url.openConnection();
			displayProgress(1);
			connection.connect();
			displayProgress(2);
			int length = connection.getContentLength();

			out = new FileOutputStream(destination);
			in = (InputStream) connection.getContent();

			byte[] buffer = new byte[32768];
			int count = 0;
			while (count < length) {
				int bytes_read = in.read(buffer);
				if (bytes_read < 0)
					throw new IOException(TR.get("the connection closed before the download was complete."));
				out.write(buffer, 0, bytes_read);
				count += bytes_read;
				displayProgress(2 + (int) ((count * 1000L) / length));
			}
			out.flush();
			displayProgress(1003);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			clearProgress();
		}

	}

	/**
	 * Test the connection speed to the cabinet and, if the upload is going to
	 * take a while, ask before sending the upgrade.
	 * 
	 * @param upgrade_file was saved to disk already.
	 */
	private void testConnectionSpeed(final File upgrade_file){
		final long transmitSize = upgrade_file.length();
		final int kcount = Math.min(128, (int)(transmitSize >> 14));
		
		final Object supressWarning = new Object();

		if( ControlCenter.COMMAND_CENTER || kcount < 8 ){
			sendUpgrade(upgrade_file);
			return;
		}
		
		boolean need_to_test_speed = true;
		
		while( need_to_test_speed ) {
			
			try{
				final File testFile = getTestFile(kcount);
				final long count = testFile.length();

				final int pid = initializeProgressDisplay(TR.get("Testing connection speed"), (int)count + 20);
				
				final long start_time = System.currentTimeMillis();
				
				infoDaemon.putFile("/tmp/test.data", testFile, new byte[0x40000], new ProgressListener(){
					@Override
					public void progress(int done, int total){
						if( done > 0 ) {
							displayProgress(done);
						}
					}
				});
				
				expectingFileSize.add("/tmp/test.data", new Runnable(){
					public void run(){
						final long finish_time = System.currentTimeMillis();
						
						displayProgress((int)count + 20);

						try{Thread.sleep(500);} catch(Exception ex){ex.printStackTrace();}
						
						clearProgress(pid);
						
						// Now we know roughly how fast the receiving end is.
						
						double bps = ((kcount * 1000.0 * 1024.0) / (finish_time - start_time));
						int estimated_time = (int)(transmitSize / bps);
						
						if( estimated_time >= 300 ) {
							// This is still going to take a while.
							
							String estimate = "";
							if( estimated_time >= 3600 ) {
								estimate = (estimated_time / 3600) + " hours, ";
							}
							if( estimated_time >= 60 ) {
								estimate += ((estimated_time / 60) % 60) + " minutes, ";
							}
							estimate += (estimated_time % 60) + " seconds.";
							Object[] options = { TR.get("Proceed with update"), TR.get("Abort") };
							int choice = JOptionPane.showOptionDialog(
													null,
													TR.get("Estimated upload time:") + " " + estimate, 
													TR.get("Estimated Upload Time"),
													JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
													options, options[0]);
							if (choice == 0)
								sendUpgrade(upgrade_file);
						} else {
							sendUpgrade(upgrade_file);
						}
					}
				});
				
				infoDaemon.requestFileSize("/tmp/test.data");
				displayProgress((int)count + 10);
				
				break;
			} catch(Exception ex){
				ex.printStackTrace();
				Object[] options = { TR.get("Proceed with update anyway"), TR.get("Try speed test again"), TR.get("Don't update the unit") };
				int choice = JOptionPane.showOptionDialog(null, TR.get("Unable to test connection speed."), TR.get("Error"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
				if (choice == 0) {
					sendUpgrade(upgrade_file);
					break;
				} else if (choice == 2)
					break;
				// else we loop and try the speed test again.
			}
		}
	}
	
	private void fetchUpdate(String update_url){
		try{
			final int pid = initializeProgressDisplay(TR.get("Downloading update..."), 1000);
			
			// Download the upgrade file.
			
			URL url = new URL(update_url);
			File temp_file = File.createTempFile("update", ".stu");
			temp_file.deleteOnExit();
			URLConnection connection = url.openConnection();
			connection.connect();
			int length = connection.getContentLength();
			OutputStream out = new FileOutputStream(temp_file);
			InputStream in = (InputStream)connection.getContent();
			
			try{
				byte [] buffer = new byte[0x4000];
				int count = 0;
				while( count < length ) {
					int bytes_read = in.read(buffer);
					if( bytes_read < 0 ) {
						throw new IOException(TR.get("the connection closed before the download was complete."));
					}
					out.write(buffer, 0, bytes_read);
					count += bytes_read;
					
					int progress = (int)((count * 1000L) / length);
					
					if( progress > 0 ) {
						displayProgress(progress);
					}
				}
				out.flush();
			} finally{
				in.close();
				out.close();
			}

			try{Thread.sleep(500);} catch(Exception ex){}
			
			clearProgress(pid);
			
			// Measure the connection speed before sending the upgrade.
			
			testConnectionSpeed(temp_file);

		} catch(Exception ex){
			alert((TR.get("Unable to download update:")) + " " + ex);
		}
	}

    
    
    

    
    

    
    
    
    public void upgrade(File upgradeFile) {
        STUPackage pkg = new STUPackage(upgradeFile);
        
        try {
            // "Projected Runtime" may carry units or punctuation, so every run of non-digits is
            // stripped before parsing; "4 hours" becomes 4. If the variable is missing, get
            // returns null and replaceAll throws a NullPointerException, which the general catch
            // logs, and the upgrade goes on without the battery check.
            int runtime = Integer.parseInt(configurationVariables.get("Projected Runtime").replaceAll("[^\\d]+", "")); // replace any non digit character with nothing
            
            // The upgrade is refused when the parsed runtime is below 3, in whatever unit the unit
            // reports. A value that strips down to an empty string fails to parse and skips this
            // check.
            if (runtime < 3) {
                alert(TR.get("There is insufficient battery reserve to guarantee that the update can be safely applied. Unit should be serviced and batteries should be recharged as soon as possible."));
                return;
            }
        } catch (NumberFormatException nfe) {
            // The runtime is not a number; skip the battery check.
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        

        // This handler is registered before the "Free Disk Space" request is sent further down, so
        // the reply cannot come back before anyone is listening for it. It removes itself on its
        // first call, so a later report of the same variable does not start a second verification.
        configurationVariableQueue.add("Free Disk Space", new AugmentedRunnable<String>() {
            public void run(String arg) {
                configurationVariableQueue.remove("Free Disk Space", this);
                
                try {
                    // The serial number and secret are expected to have arrived by now, because
                    // their file requests were sent before the disk-space request. If they have
                    // not, verify sees the empty strings the fields start with.
                    Long free_disk_space = Long.parseLong(arg);
                    
                    // Progress is shown on a 0 to 1000 scale, so verification of any package size
                    // maps onto the same bar.
                    final int pid = initializeProgressDisplay(TR.get("Checking Upgrade Integrity"), 1000);

                    pkg.setProgressListener(new ProgressListener() {
                        public void progress(int done, int total) {
                            // For example, done=250 and total=1000 gives 250 on the 0 to 1000 bar.
                            // Computing in long keeps 1000*done from overflowing an int on large
                            // packages. Reports with done of 0 are skipped so the bar does not
                            // reset.
                            if(done > 0)
                                displayProgress((int)(1000L*done/total));
                        }
                    });

                    // Verification runs on its own thread so the reply-handling thread that called
                    // this handler is not blocked.
                    new Thread() {
                        public void run() {
                            try {
                                String error = pkg.verify(softwareVersion, unitSerialNumber, unitSecret, free_disk_space);
                                
                                if(error == null) {
                                    // The next step goes through a connection-speed test with the
                                    // verified file rather than straight to sendUpgrade.
                                    testConnectionSpeed(upgradeFile);
                                } else {
                                    alert(TR.get("Incorrect or damaged upgrade:") + " " + error);
                                    clearProgress(pid);
                                }
                            } catch (Exception ex) {
                                alert(TR.get("Unable to send upgrade:") + " " + ex);
                                clearProgress();
                            }
                        }                        
                    }.start();
                } catch (Exception ex) {
                    alert(TR.get("Unable to send upgrade:") + " " + ex);
                    clearProgress();
                }
                
            }
        });
        
        // The 6 steps are three local ticks after each request is sent plus up to three ticks as
        // replies arrive. Only the serial and secret replies tick here, so the bar can stop at 5
        // of 6.
        initializeProgressDisplay(TR.get("Fetching Information Required For Upgrade..."), 6);
        
        try {
            // This counter is shared by the request thread and the reply callbacks, which is why
            // the field is volatile. It is reset so that a repeated upgrade starts from zero.
            upgradeInfoProgress = 0;

            // Each file handler is registered before its getFile request so the download cannot
            // arrive unhandled.
            downloadedFiles.add("/etc/solartech/serial", new AugmentedRunnable<InfoFileManagementPacket>() {
                public void run(InfoFileManagementPacket arg) {
                    unitSerialNumber = new String(arg.getData());
                    displayProgress(++upgradeInfoProgress);
                }
            });
            infoDaemon.getFile("/etc/solartech/serial");
            displayProgress(++upgradeInfoProgress);

            downloadedFiles.add("/etc/solartech/secret", new AugmentedRunnable<InfoFileManagementPacket>() {
                public void run(InfoFileManagementPacket arg) {
                    unitSecret = new String(arg.getData());
                    displayProgress(++upgradeInfoProgress);
                }
            });
            infoDaemon.getFile("/etc/solartech/secret");
            displayProgress(++upgradeInfoProgress);
            
            infoDaemon.requestConfiguration("Free Disk Space");
            displayProgress(++upgradeInfoProgress);
        } catch (Exception ex) {
            alert(TR.get("Unable to fetch information required for system upgrade:") + " " + ex);
            clearProgress();
        }
    }
    
    private void sendUpgrade(File upgrade) {

        try {   
            // The file length becomes the progress maximum. Casting to int overflows for files of
            // 2 GiB or more.
            final int sendProgress = (int)upgrade.length();
            // Two extra steps on top of the byte count cover writing the trigger file and then
            // finishing.
            final int pid = initializeProgressDisplay(TR.get("Sending Upgrade..."), sendProgress + 2);

            // The package is written under its fixed name before the trigger file. That order,
            // together with the pause below, means the package is already in place when the
            // trigger appears.
            infoDaemon.putFile("/upgrade.stu", upgrade, new byte[1 << 18], new ProgressListener() {
                public void progress(int done, int total) {
                    displayProgress(done);
                }
            });

            try {
                // short pause before triggering the upgrade
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            displayProgress(sendProgress + 1);
            // This is the fixed three-byte body of the trigger file. The upgrade starts when this
            // file is written, not when the package is.
            infoDaemon.putFile("/upgrade.go", new byte[]{71,111,33});
            displayProgress(sendProgress + 2);

            clearProgress(pid);

            final int pid2 = initializeProgressDisplay(TR.get("Confirming upgrade was written properly..."), 20);

            // Both MD5 handlers are registered before either requestMD5 call goes out, so neither
            // reply can arrive unhandled. Ticks 1 and 2 come from the requests and 3 and 4 from
            // the replies, out of the 20 steps of the new bar.
            expectingMD5s.add("/upgrade.stu", new Runnable() {
                public void run() {
                    displayProgress(3);
                }
            });

            expectingMD5s.add("/upgrade.go", new Runnable() {
                public void run() {
                    displayProgress(4);
                    // This fills steps 5 to 20 over about 16 seconds while the unit applies the
                    // upgrade, and then the unit is rebooted. This loop sleeps on the thread that
                    // delivers the MD5 reply.
                    for (int i = 5; i <= 20; ++i) {
                        try {
                            Thread.sleep(1000);
                        } catch(Exception ex) {
                            Log.error("CMS", ex);
                        }
                        displayProgress(i);
                    }
                    try {
                        Thread.sleep(600);
                    } catch(Exception ex) {
                        Log.error("CMS", ex);
                    }
                    clearProgress(pid2);
                    // The reboot argument is 600 when a secure protocol is in use and 900
                    // otherwise.
                    if(secureProtocol != null)
                        rebootUnit(600);
                    else
                        rebootUnit(900);
                }
            });

            infoDaemon.requestMD5("/upgrade.stu");

            displayProgress(1);
            infoDaemon.requestMD5("/upgrade.go");
            displayProgress(2);

        } catch (Exception ex) {
            ex.printStackTrace();
            alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
            clearProgress();
        }
    }

    
    
    /**
     * This builds a file of kCount KiB of random bytes, which cannot be compressed. The file is
     * deleted when the JVM exits.
     */
    private File getTestFile(int kCount) throws IOException {
        byte[] chunk = new byte[1024];
        Random rand = new Random();

        File file = File.createTempFile("cc3000-test-",".data");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);

        for (int i = 0; i<kCount; ++i) {
            rand.nextBytes(chunk);
            out.write(chunk);
        }

        out.close();
        
        return file;
        
    }
    
    
    /**
     * This counter is never reset, so a second keyboard install continues from where the last one
     * stopped and can go past the bar's 200 spare steps.
     */
    private int keyboard_install_fake_progress_count = 1;
    public void installKeyboard(File keyboardFile) {

        try {
            final String name = "/tmp/"+keyboardFile.getName();
            final long count = keyboardFile.length();

            // The 200 steps past the file size are filled by the timer while the unit installs the
            // keyboard, at one step every 100 ms, which is about 20 seconds.
            final int pid = initializeProgressDisplay(TR.get("Installing Add-On Keyboard..."), (int)count + 200);
            
            final Timer timer = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    displayProgress( (int)count + (keyboard_install_fake_progress_count++) );
                }
            });

            infoDaemon.putFile(name, keyboardFile, new byte[1 << 18], new ProgressListener() {
                public void progress(int done, int total) {
                    if(done > 0)
                        displayProgress(done);
                    // Simulated progress starts only once the whole file has been sent.
                    if(done >= total)
                        timer.start();
                }
            });

            // The command is sent after putFile, so the install command refers to a file that has
            // already been written. The result handler is added only after sending, keyed by the
            // returned command id.
            final int id = sendCommand("Install Add-On Keyboard",name);
            
            commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>() {
                public void run(String o) {
                    timer.stop();
                    clearProgress(pid);
                    // Only the exact reply "Success!" counts as success. Any other text, including
                    // null, is shown as an error.
                    if("Success!".equals(o))
                        info(TR.get("The Keyboard has been installed."));
                    else
                        alert(TR.get("There was an error installing the keyboard:") +" "+ o);
                }
            });
        } catch (Exception ex) {
            alert(TR.get("Unable to install add-on keyboard:") + " " + ex);
        }
    }

    public final void fetchDebugLog(long startDate, String[] filterTags, int filterLevel) {

        try {
            StringBuilder params = new StringBuilder();
            
            // The parameter layout is startDate, then "::::", then the tags joined by commas, then
            // "::::", then the level. For example, 1000 with tags A and B and level 2 gives
            // "1000::::A,B::::2". A tag that contains a comma or "::::" would break this layout.
            params.append(startDate);
            params.append("::::");
            for(String tag : filterTags) {
                params.append(tag);
                params.append(',');
            }
            // drop the trailing comma
            if (filterTags.length > 0)
                params.deleteCharAt(params.length() - 1);
            params.append("::::");
            params.append(filterLevel);

            sendCommand("Send Logs", params.toString());

        } catch (IOException ex) {
            alert(TR.get("Unable to fetch the debug log:") + " " + ex);
        }
    }

    public void clearDebugLog() {
        try {
            sendCommand("Clear Debug Logs", "");
        } catch (IOException ex) {
            alert(TR.get("Unable to clear debug log:") + " " + ex);
        }
    }

    public final void fetchForensicLog(int limit) {
        try {
            // A limit of zero or less sends an empty argument.
            sendCommand("Send Forensic Logs", (limit > 0) ? Integer.toString(limit) : "");
        } catch (Exception ex) {
            Log.warn("CMS", ex);
            alert(TR.get("Unable to fetch the forensic log:") + " " + ex);
        }
    }

    public final void fetchEmsLog() {
        try {
            // Only entries the cache reports as out of date are requested, so re-opening the
            // dialog does not download the whole log again.
            historicalEmsDataCache.setData(this, historicalPowerGraphDialog);
            int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
            
            if (out_of_date_count > 0) {
                System.out.println("Requesting "+out_of_date_count+" entries");
                infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
            }
            
            historicalPowerGraphDialog.show(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            alert(TR.get("Unable to fetch the Power Log") + " " + ex);
        }
    }


    // downloads the URL into a temporary file, showing progress
    private final File fetchFile(String progressLabel, URL url) throws IOException {
        final int pid = initializeProgressDisplay(progressLabel, 1000);

        File temp_file = File.createTempFile("cc3000-download", null);
        temp_file.deleteOnExit();

        URLConnection connection = url.openConnection();
        connection.connect();

        // getContentLength returns -1 when the length is unknown. In that case the loop never runs
        // and an empty file is returned. The same happens for a length of 0.
        int length = connection.getContentLength();
        
        OutputStream out = new FileOutputStream(temp_file);
        InputStream in = (InputStream)connection.getContent();

        try {
            byte[] buffer = new byte[1 << 14];
            int count = 0;

            while (count < length) {
                int bytes_read = in.read(buffer);

                if (bytes_read < 0)
                    throw new IOException(TR.get("the connection closed before the download was complete."));

                out.write(buffer, 0, bytes_read);
                count += bytes_read;

                // For example, 4096 bytes read of 16384 gives 250 on the 0 to 1000 bar. The long
                // arithmetic avoids overflowing an int.
                int progress = (int)(1000L*count/length);
                
                if (progress > 0)
                    displayProgress(progress);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }

        // This pause keeps the full bar visible briefly before it is cleared.
        try { Thread.sleep(500); } catch (Exception ex) { }
        clearProgress(pid);
        
        return temp_file;
    }

    private void uploadFile(File file, String filename, String label){

        try {
            final int sendProgress = (int)file.length();
            final int pid = initializeProgressDisplay(label, sendProgress);

            infoDaemon.putFile(filename, file, new byte[1 << 18], new ProgressListener() {
                public void progress(int done, int total) {
                    displayProgress(done);
                }
            });

            try {
                // short pause before clearing the progress display
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            clearProgress(pid);

        } catch (Exception ex) {
            ex.printStackTrace();
            alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
            clearProgress();
        }
    }

    static final String[] provisionWarnings = new String[] 
    { 
         TR.get("Provision Unit and Erase all data")
        ,TR.get("Do not Provision")
    };

    public void launchProvisionDialog() {
       
        // The default button is "Do not Provision". Only the first option, index 0, which equals
        // OK_OPTION, goes ahead.
        if (JOptionPane.OK_OPTION != 
            JOptionPane.showOptionDialog(ControlCenter.frame
                                        ,TR.get("WARNING:  All user data and settings will be lost!")
                                        ,TR.get("Are you sure you want to Provision your unit?")
                                        ,JOptionPane.YES_NO_OPTION
                                        ,JOptionPane.WARNING_MESSAGE
                                        ,null
                                        ,provisionWarnings
                                        ,provisionWarnings[1]))
            return;

        final ProvisionDialog.Provision p = new ProvisionDialog(ControlCenter.frame).show(this, configurationVariables.get("Provisioning Type"), configurationVariables.get("Provisioning Version"));

        if (null == p)
            return;

        new Thread() {
            public void run(){
                try {
                    // fetch the file
                    File f = fetchFile(TR.get("Downloading Provision..."), p.url);

                    // upload it
                    uploadFile(f, "/var/lib/provision_attempt.stp", TR.get("Uploading Provision..."));

                    // This handler waits until both status variables are set. An empty or null
                    // result means the unit has not answered yet. INPROGRESS re-shows the status
                    // message, and any final result removes the handler from both queues so it
                    // stops running.
                    final Runnable r = new Runnable () {
                        public void run () {
                            String message = configurationVariables.get("Provisioning Status");
                            String result  = configurationVariables.get("Provisioning Result" );

                            if (result == null || "".equals(result)) {
                                return;
                            } 
                            
                            if ("INPROGRESS".equals(result)) {
                                // initializeProgressDisplay is called again on every INPROGRESS
                                // update, each time with the latest message.
                                initializeProgressDisplay(message, 1);
                            } else {
                                clearProgress();

                                perpetualConfigurationVariableQueue.remove("Provisioning Status", this );
                                perpetualConfigurationVariableQueue.remove("Provisioning Result", this);

                                if ("SUCCESS".equals(result)) {
                                    info(TR.get("The unit has been provisioned successfully."));
                                } else if ("REBOOT".equals(result)) {
                                    info(TR.get("The unit has been provisioned successfully, and will now be rebooted to complete the process."));
                                    rebootUnit();
                                } else if ("RESET".equals(result)) {
                                    info(TR.get("The unit has been provisioned successfully, and a factory reset will now be performed to complete the process."));
                                    masterReset();
                                } else if ("FAILURE".equals(result)) {
                                    alert(TR.get("Provisioning of unit failed:") + " " + message);
                                }

                                return;
                            }
                        }
                    };

                    // clear the status variables before waiting for them to be set
                    infoDaemon.sendConfiguration("Provisioning Status", "");
                    infoDaemon.sendConfiguration("Provisioning Result", "");
                    
                    perpetualConfigurationVariableQueue.add("Provisioning Status", r);
                    perpetualConfigurationVariableQueue.add("Provisioning Result", r);
                                  
                    infoDaemon.sendConfiguration("Provisioning File", "/var/lib/provision_attempt.stp");
                    Log.info("CMS", "Uploaded provision and sent config variables, now waiting for the response from the unit.\n");
                    info(TR.get("The unit is now being provisioned.  This process may take up to 10 minutes.  Please be patient and wait until the process has completed which will be indicated by a change to the Software Version (indicating the provision applied) in the System Status Section."));

                } catch (IOException ex) {
                    alert(TR.get("Unable to provision unit:") + " " + ex);
                }
            }
        }.start();
    }


    public void launchPhotocellOverrideDialog () {
        if (null == this.photocellOverrideDialog) {
            this.photocellOverrideDialog = new PhotocellOverrideDialog(ControlCenter.frame);
        }

        photocellOverrideDialog.show(this);
    }

    PhotocellOverrideDialog photocellOverrideDialog = null;

    private static final int RESET_COUNT_RUNTIME         = 2;
    private static final int RESET_COUNT_SIGN_TYPE       = 2;
    private static final int RESET_COUNT_LIBRARY_OVERHEAD = 9;
    private static final int RESET_COUNT_SCHEDULE_OVERHEAD = 5;
    private static final int RESET_COUNT_SETTINGS = 10;

    
    public void resetRuntimeCounter() {
        resetInProgress = true;
        initializeProgressDisplay(TR.get("Resetting the run-time counter..."),RESET_COUNT_RUNTIME);
        clearRuntimeCounter();
    }
    public void resetSignType() {
        resetInProgress = true;
        initializeProgressDisplay(TR.get("Resetting the sign type..."),RESET_COUNT_SIGN_TYPE);
        clearSignType();
    }
    public void resetMessageLibrary() {
        resetInProgress = true;
        // Each schedule and each library item or quick pick takes two progress steps, plus fixed
        // overhead for the requests themselves. With 3 schedules, 10 library items and 2 quick
        // picks, the total is 6+5+20+4+9 = 44.
        int scheduleCount = timeBasedSchedules.size() + dataBasedSchedules.size();
        int libraryCount = activeLibraryListModel.size();
        initializeProgressDisplay(TR.get("Reseting Message Library and Schedules..."),
                                            2*scheduleCount + RESET_COUNT_SCHEDULE_OVERHEAD +
                                            2*libraryCount + 2*quickPicks.size() + RESET_COUNT_LIBRARY_OVERHEAD);
        clearSchedules();
        clearMessageLibrary();
    }
    public void resetSchedulesAndEvents() {
        resetInProgress = true;
        int count = timeBasedSchedules.size() + dataBasedSchedules.size();
        initializeProgressDisplay(TR.get("Reseting schedules..."),
                                            2*count + RESET_COUNT_SCHEDULE_OVERHEAD);
        clearSchedules();
    }

    public void restoreFactorySettings() {
        resetInProgress = true;
        initializeProgressDisplay(TR.get("Restoring Factory Settings..."),
                                                                RESET_COUNT_RUNTIME + RESET_COUNT_SIGN_TYPE + RESET_COUNT_SETTINGS);
        clearSettings();
        clearSignType();
        clearRuntimeCounter();
    }

    /**
     * The progress total adds up the counts of every clear step called below. All of the clear
     * methods advance the one shared resetProgress counter.
     */
    public void masterReset() {
        resetInProgress = true;
        int scheduleCount = timeBasedSchedules.size() + dataBasedSchedules.size();
        int libraryCount = activeLibraryListModel.size();

        initializeProgressDisplay(TR.get("Master Reset..."),
                                                2*scheduleCount + RESET_COUNT_SCHEDULE_OVERHEAD +
                                                2*libraryCount + 2*quickPicks.size() + RESET_COUNT_LIBRARY_OVERHEAD +
                                                RESET_COUNT_SETTINGS + RESET_COUNT_RUNTIME + RESET_COUNT_SIGN_TYPE );

        clearMessageLibrary();
        clearSchedules();
        clearSettings();
        clearSignType();
        clearRuntimeCounter();
    }

    private void clearRuntimeCounter() {
        try {
            infoDaemon.sendConfiguration("Current Runtime", "0");
            displayProgress(++resetProgress);
        } catch (IOException ex) {
            // On failure, clearing stops and the bar is cleared. Later steps of a combined reset
            // still run and report their own errors.
            alert(TR.get("Unable to clear the stored sign type: ") + ex);
            resetSchedules = false;
            clearProgress();
        }
    }
    private void clearSignType() {
        try {
            infoDaemon.sendCommand("Forget Sign Parameters", 1, "");
            displayProgress(++resetProgress);
        } catch (IOException ex) {
            // if we can't clear the sign type, just tell the user and be done with it.
            alert(TR.get("Unable to clear the stored sign type: ") + ex);
            resetSchedules = false;
            clearProgress();
        }
    }
    private void clearMessageLibrary() {
        // These flags are set before the list requests go out, so the list replies are handled as
        // part of a reset rather than as ordinary listings. They are volatile because those
        // replies arrive on another thread.
        resetMessageLibrary = true;
        resetQuickPicks = true;
        try {
            librarian.requestItemList();
            displayProgress(++resetProgress);
            librarian.requestLibraryItemList("QuickPicks");
            displayProgress(++resetProgress);
        } catch (IOException ex) {
            alert(TR.get("Unable to find library items to reset them."));
            resetMessageLibrary = false;
            resetQuickPicks = false;
            clearProgress();
        }
    }

    
    
    
    
    
    
    
    

    
    
    
     
    
    
    
    /** 
     * Clears the override sequence and requests the schedule list so that the
     * schedules can be reset once the list arrives.
     */
    private void clearSchedules()
    {
        resetSchedules = true;

        try
        {
            scheduler.setOverrideSequence("");
            displayProgress(++resetProgress);
            
            scheduler.requestScheduleList();
            displayProgress(++resetProgress);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to find schedules to reset them."));
            resetSchedules = false;
            clearProgress();
        }
    }
    
    
    /**
     * Erases any saved configuration variables and then sets a few selected
     * ones, the photocell limits, the font list and the communications secret
     * back to default values through the sign's info daemon.
     */
    private void clearSettings()
    {
        try
        {
            infoDaemon.sendCommand("Reset Configuration Variables",1,"");
            configurationVariables.clear();
            displayProgress(++resetProgress);
        }
        catch (IOException ex)
        {
            displayProgress(++resetProgress);
            alert(TR.get("Unable to reset the configuration variables: ")+ex);
        }
        
        try
        {
            infoDaemon.sendConfiguration("Battery Voltage Offset", "0.3");
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set the battery voltage offset:")+" "+ex);
        }
        displayProgress(++resetProgress);

        try
        {
            infoDaemon.sendConfiguration("Temperature Offset", "0");
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set the temperature offset:")+" "+ex);
        }
        displayProgress(++resetProgress);

        try
        {
            infoDaemon.setPhotocellLimits(1500, 3750);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set photocell limits: ")+ex);
        }
        displayProgress(++resetProgress);

        if ( SolartechVsAgile.solartech )
        {
            sendFontList("english");
        }
        else
        {
            sendFontList("agile");
        }
        
        try
        {
            infoDaemon.setSecret(new byte[0]);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set communications secret: ")+ex);
        }
        displayProgress(++resetProgress);
    }
    
    
    /**
     * Default schedules used when the sign is reset: on solartech signs a
     * battery voltage event schedule that shows the low battery warning.
     */
    public void insertDefaultSchedules()
    {
        try 
        {
            if ( SolartechVsAgile.solartech )
            {
                Schedule s = new EventSchedule(1, "BatteryVoltage", 0,
                    109, 2000, "Low Battery Warning");
            
                scheduler.send(s);
            }
            displayProgress(++resetProgress);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to insert the default schedules: ")+ex);
        }
    }
    
    /**
     * Set the default sequence to blank, then build the low-battery warning
     * sequence (solartech only) and upload it ( {@link #librarian librarian}
     * .sendItem(seq) ), followed by the pixel test pattern.
     */
    private void insertDefaultMessages()
    {
        try 
        {
            scheduler.setDefaultSequence("_blank");
        }
        catch (IOException ex) 
        {
            alert(TR.get("Unable to reinitialize default message: ")+ex);
        }
        displayProgress(++resetProgress);
        
        if ( SolartechVsAgile.solartech )
        {
            SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
            buf.addStage(new Message(new SfmString(3, "\u0003\nCAUTION\n\n"), "", 2000), 2000, 0);
            buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);
            try 
            {
                librarian.sendItem(buf);
            }
            catch (IOException ex) 
            {
                alert(TR.get("Unable to load loaw battery warning message: ")+ex);
            }
        }
        displayProgress(++resetProgress);
        
        try 
        {
            librarian.sendItem(PixelTestPattern.get(boardWidth, boardHeight));
        }
        catch (IOException ex) 
        {
            alert(TR.get("Unable to load pixel test pattern: ")+ex);
        }
        displayProgress(++resetProgress);
    }

    
    /**
     * Used for pausing this program while an unknown config variable is
     * requested from the sign.
     */
    public String waitForConfigVariable( String id )
    {
        int tries = 0;
        
        synchronized ( configWaitLock )
        {
            while ( tries < 30 && configurationVariables.containsKey(id) == false )
            {
                try 
                {
                    configWaitLock.wait(1000);
                } 
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
                
                tries++;
            }
            
            if ( configurationVariables.containsKey(id) )
            {
                return configurationVariables.get(id);
            }
            else
            {
                return "";
            }
        }
    }
    
    private final Object configWaitLock = new Object();
    

    /**
     * Catch a few packets through this packet handler object so we can:
     * <ol>
     * <li>Work out the current sequence playing on the sign via the sequence packet
     * <li>Work out what the sign's display capabilities are (resolution, frame delay) via the capabilities packet
     * <li>Put together the sign status information from: A) the sign's error code and B) the pixel failure report
     * </ol>
     */
    class MyPacketHandler extends PacketHandler
    {
        @Override
        public void sequencePacket(SequencePacket packet)
        {
            try
            {
                Sequence oldMessage = currentMessage;
                Sequence sequence = currentMessage = new NestedSequence(packet.getSequence());
                String seq = sequence.getTitle();

                Log.info("CMS","board is displaying: %s",seq);

                nowPlayingLabel.setText(TR.get("Now Displaying: ") + seq);

                if ((signStatusCode != 0 && signStatusCode != 254) || sequenceRenderer == null)
                {
                    Log.warn("CMS","CmsUnitManagementPane.sequencePacket: " +
                        "got the sequence but we don't have a sequenceRenderer. " +
                        "sign status code == " + signStatusCode);
                }
                else if ( sequence.equals(oldMessage) == false )
                {
                    currentSequence = seq;

                    Sequence s = sequenceRenderer.getSequence();

                    if ( sequence.equals(s) == false )
                    {
                        sequenceRenderer.setRender(false);
                        
                        if ( s != null )
                        {
                            s.dispose();
                        }
                        
                        Log.info("CMS",("should now be displaying: " + sequence));

                        sequenceRenderer.setSequence(new NestedSequence(sequence));
                        sequenceRenderer.reloadSequence(new NestedSequence(sequence));
                    }
                    else
                    {
                        Log.info("CMS",("not doing anything to the renderer since we're already displaying it."));
                        sequenceRenderer.setRender(true);
                    }
                }
                else
                {
                    Log.info("CMS",("Turning render on."));
                    sequenceRenderer.setRender(true);
                }

                if ( displayDriver.getProtocolVersion() < 1)
                {
                    displayDriver.everythingWorkingPerfectly();
                }
                else
                {
                    refreshCmsInformation();
                }

                setSignStatusLabel();
            }
            catch (IOException e)
            {
                alert(TR.get("Unable to retrieve message ")+packet.getSequenceName()+": "+e.toString());
            }
        }

        @Override
        public void capabilitiesPacket(CapabilitiesPacket packet)
        {
            int drawTime = hardwareFrameDelay = packet.frameDelay;
            int[] sizes = new int[3];
            getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);
            boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);

            if (sequenceRenderer == null)
            {
                sequenceRenderer = new SequenceRenderer("BoarDisplayPanelRenderer", boardDisplayPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
                sequenceRenderer.setSequence(new BlankSequence( packet.boardWidth,packet.boardHeight));
                sequenceRenderer.start();
            }
            
            sequenceRenderer.setMinimumDrawDelay(drawTime);
            Log.info("CMS","Processed the capabilities packet and set up the sequence renderer.");
            
            previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
            if (previewRenderer == null)
            {
                previewRenderer = new SequenceRenderer("BoardPreviewRenderer", previewPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
                previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                previewRenderer.start();
            }

            previewRenderer.setMinimumDrawDelay(drawTime);
            
            SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
        }
        
        final class CapabilitiesPacketRunnable implements Runnable
        {
            final CapabilitiesPacket packet;
            
            public CapabilitiesPacketRunnable(CapabilitiesPacket packet)
            {
                this.packet = packet;
            }
            
            @Override
            public void run()
            {
                if (progressLabel == PROGRESS_INITIATING)
                {
                    displayProgress(++progressValue);
                }

                boardWidth = packet.boardWidth;
                boardHeight = packet.boardHeight;
                int drawTime = hardwareFrameDelay = packet.frameDelay;
                
                sizeLabel.setText(TR.get("Resolution: "+packet.boardWidth+"x"+packet.boardHeight));

                SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                
                if (controlCenter.libraryManager != null)
                {
                    controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                }
                
                scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                
                if (controlCenter.libraryManager != null)
                {
                    controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);
                }

                try
                {
                    displayDriver.querySequence();
                }
                catch (IOException e)
                {
                    alert(TR.get("Unable to get currently displaying sequence: ")+e.toString());
                }
            }
        }

        @Override
        public void displayIntensityPacket(DisplayIntensityPacket packet)
        {
            Log.warn("CMS","we got a display intensity packet.");
        }
        
       @Override
       public void signStatusPacket(SignStatusPacket packet)
       {
           if (progressLabel == PROGRESS_INITIATING)
           {
               displayProgress(++progressValue);
           }

           signStatusCode = packet.code();
           SwingUtilities.invokeLater(new Runnable()
           {
               @Override
               public void run()
               {
                   setSignStatusLabel();
               }
           });
       }

        @Override
        public void pixelFailureReportPacket(PixelFailureReportPacket packet)
        {
            PixelFailureReportPacket.Report[] reports = packet.reports;

            int module_height = boardHeight / rowCount;
            int module_width = boardWidth / modulesPerRow;
            
            boardDisplayPanel.setModuleDimensions(module_width, module_height);
            boardDisplayPanel.setFailedPixels(reports);

            int bad_pixel_count = reports.length;
            
            if (bad_pixel_count > 0)
            {
                int[] modules = new int[rowCount * modulesPerRow];
                Arrays.fill(modules, 0);
                for(PixelFailureReportPacket.Report r : reports)
                {
                    int row = r.y / module_height;
                    int column = r.x / module_width;
                    
                    modules[row*modulesPerRow+column]++;
                }
                int bad_module_count = 0;
                for(int m:modules)
                {
                    if (m > 0)
                    {
                        bad_module_count++;
                    }
                }

                signStatusPixelFailureText = " (" + bad_pixel_count + " " + TR.get("Failed Pixels on") + " " + bad_module_count + " " + TR.get("Modules") + ")";
            }
            else
            {
                signStatusPixelFailureText = "";
            }
            setSignStatusLabel();
        }
    } // End of class MyPacketHandler
    
    private void setSignStatusLabel()
    {
        String abl = configurationVariables.get("Adaptive Blanking Level");
        
        if (signStatusCode == 0)
        {
            if ( ntcipActive )
            {
                statusLabel.setText(TR.get("Sign Status: NTCIP Control Active")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(false);
            }
            else if ( "".equals(overrideMessage) == false)
            {
                statusLabel.setText(TR.get("Sign Status: Override Message in Use")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(true);
            }
            else if ( "_blank".equals(currentSequence) )
            {
                statusLabel.setText(TR.get("Sign Status: Sign Panel Blanked")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(false);
            }
            else if ( abl != null
                    && !"".equals(abl)
                    && !"-1".equals(abl) )
            {
                statusLabel.setText(TR.get("Sign Status: Adaptive Blanking Active")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(false);
            }
            else
            {
                statusLabel.setText(TR.get("Sign Status: Normal")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(GREEN);
                clearOverrideButton.setVisible(false);
            }
        }
        else if (signStatusCode == 0x01)
        {
            statusLabel.setText(TR.get("Sign Status: non-operational: LED Module Failure")+signStatusFlashingBeaconText+signStatusPixelFailureText);
            statusLabel.setForeground(RED);
            sequenceRenderer.setRender(false);
            boardDisplayPanel.clearBoard();
            currentSequence = "";
        }
        else
        {
            statusLabel.setText(TR.get("Sign Status: Unknown Error")+signStatusFlashingBeaconText+signStatusPixelFailureText);
            statusLabel.setForeground(RED);
            sequenceRenderer.setRender(false);
            boardDisplayPanel.clearBoard();
            currentSequence = "";
        }
    }
    
    
   
    public boolean haveNewGpsData = false;

    

    
    
    
    
    
    // Actions to run when library items change, so our copies of the objects stay in sync.
    
    
        
    
    // Reset to default stuff
    

    private class MySchedulerPacketHandler extends com.seltanex.protocols.scheduler.SchedulerPacketHandler
    {
        @Override
        public void setProtocolHandler(SchedulerProtocol protocol)
        {
        }
        
        /**
         * Each schedule goes into exactly one list, decided by isDataDriven; cancellationPacket
         * uses the same test to choose the list it removes from.
         */
        private void addSchedule(Schedule s)
        {
            if (s.isDataDriven())
            {
                dataBasedSchedules.add(s);
            }
            else
            {
                timeBasedSchedules.add(s);
            }
        }
        
        @Override
        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());

            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());

            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void recurrentPacket(SchedulerRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        @Override
        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
            addSchedule(p.getSchedule());

            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            addSchedule(p.getSchedule());

            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void cancellationPacket(SchedulerCancellationPacket p)
        {
            Schedule s = p.getCanceledSchedule();
            // Removal relies on Schedule equality, since the canceled schedule is a different
            // object from the one that was stored.
            if (s.isDataDriven())
            {
                dataBasedSchedules.remove(s);
                setEventScheduleEditor();
            }
            else
            {
                timeBasedSchedules.remove(s);
                setTimeBasedScheduleEditor();
                setScheduleCalendar();
            }
            
            // During a reset each cancellation acknowledgement advances the reset bar instead of
            // the initial-load bar.
            if (resetInProgress)
            {   
                // Just cross the cancellations off the progress bar list
                displayProgress(++resetProgress);
            }
        }


        @Override
        public void informationPacket(SchedulerInformationPacket p)
        {
            SchedulerPacket[] packets = p.getSchedulerPackets();
            
            if (resetSchedules)
            {   
            	displayProgress(++resetProgress); // increment progress bar
            	
                for (int i=0; i < packets.length; i++)
                {
                	try
                	{
                		// Cancellation failures are reported one by one and the loop goes on, so
                		// one bad schedule does not stop the rest from being cancelled.
                		scheduler.cancelSchedule(packets[i].getSchedule());
                	}
                	catch (IOException ex)
                	{
                		alert(TR.get("Unable to delete schedule: ") + ex);
                	}
                	
                	displayProgress(++resetProgress); // increment progress bar
                }

                // Schedule all the default schedules and set the resetSchedules flag back to false
                insertDefaultSchedules();
                // The flag is cleared only after the defaults are queued, so an information packet
                // arriving in between is still handled as part of the reset.
                resetSchedules = false;
                return;
            }   
            
            displayProgress(++progressValue);
            
            // An information packet holds the full schedule set, so both lists are rebuilt from
            // scratch; appending would duplicate schedules that were already known.
            timeBasedSchedules.clear();
            dataBasedSchedules.clear();
            
            for (int i=0; i < packets.length; i++)
            {
                Schedule s = packets[i].getSchedule();
                addSchedule(s);
            }
            
            // Actions waiting for the first schedule listing run only after both lists are filled.
            schedulerInformationPacketQueue.runQueue();
            
        }


        @Override
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
            alert(TR.get("Schedule not created: ")+p.getReason());
            
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void sequencePacket(SchedulerSequencePacket p)
        {
        	// Don't do the progress display if we're in RESET!
        	if (!resetInProgress) displayProgress(++progressValue);
            
            defaultSequence = p.getSequenceTitle();
            
            defaultSequenceLabel.setText(TR.get("Default Message: ") + p.getSequenceTitle());
        }


        @Override
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
        {
            if (resetInProgress) displayProgress(++resetProgress);
         	else displayProgress(++progressValue);

            overrideMessage = p.getSequenceTitle();
            Log.info("CMS", "overrideSequencePacket: override message == " + overrideMessage);
            setSignStatusLabel();
        }

    }
  
  
    

    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		@Override
		@SuppressWarnings("synthetic-access")
		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			Sequence seq = p.getItem();
            String seqTitle = seq.getTitle();
			// The map is updated on the protocol thread before the Swing work is queued, so code
			// that looks a title up in it sees the new sequence even before the list refreshes.
			activeLibrarySequences.put(seqTitle, seq);

	        SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
			// false keeps an insertion pushed from the unit from moving the user's selection;
			// acknowledgements of the user's own inserts use the one-argument form, which selects.
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));

			// run the actions waiting for this item
			itemInsertionQueue.runQueue(seqTitle);
		}

		class ItemInsertionRunnable implements Runnable {
		       Sequence seq;
		       String seqTitle;
		       
		       public ItemInsertionRunnable(Sequence seq) {
		           this.seq = seq;
		           this.seqTitle = seq.getTitle();
		       }
	            
			@Override
			public void run() {
	            if (seqTitle.equals(activeLibraryList.getSelectedValue()))
	            {   
	                // update the preview renderer
	                Sequence old = previewRenderer.getSequence();
	                
	                // The preview is only replaced when the content differs. The old sequence is
	                // disposed after rendering stops, so the renderer never draws a disposed
	                // sequence.
	                if (!seq.equals(old))   // if sequence has changed, reset preview
	                {
                        previewRenderer.setRender(false);
	                    if (old != null) old.dispose();
                        previewRenderer.setSequence(new NestedSequence(seq));
	                }
                    
                    // see if we're updating the progress bar
			        if (!resetInProgress) displayProgress(++progressValue);
	            }

	            // The round trip time of the "_blank" request gives the link quality shown as text.
	            if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1) {
	            	long delay = System.currentTimeMillis()-linkQualitySequenceRequestTime;
	            	// Link quality maps round-trip delay onto 1..10: (10500-delay)/1000 in whole
	            	// seconds, so 500 ms gives 10, 3500 ms gives 7, and 9600 ms or more gives 1.
	            	// Negative results from long delays are clamped up to 1.
	            	long quality = Math.max(1, Math.min(10, (10500-delay)/1000));
                    connectionStatusLabel.setText(" " + TR.get("Link Quality: ")+quality+" ");
	            	// Setting -1 marks the measurement as used, so later "_blank" insertions don't
	            	// overwrite the label with a delay measured from a stale start time.
	            	linkQualitySequenceRequestTime = -1;
	            	// This is a reference comparison, not equals: only the exact constant string
	            	// counts, so the initial-load step is bumped once, while that label is
	            	// showing.
	            	if (progressLabel == PROGRESS_INITIATING) {
	            		displayProgress(++progressValue);
	            	}
	            }
	            
	            // The live renderer is reloaded only when the title matches but the content
	            // changed, so receiving an identical copy does not restart playback.
	            if (seqTitle.equals(sequenceRenderer.getSequence().getTitle())
	            		&& !seq.equals(sequenceRenderer.getSequence()))
	            {
	            	sequenceRenderer.reloadSequence(new NestedSequence(seq));
	            }
			}
		}
		
		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			String library = p.getLibraryName();
			Sequence sequence = p.getItem();
			
			// Item actions are keyed by library and title and receive the new sequence on the
			// Swing thread, which keeps waiting holders' copies current.
			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));
			
			if (library.equals(activeLibraryName)) {
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
			}
			
 			if ("QuickPicks".equals(library)) {
 				if (!quickPicks.contains(sequence.getTitle()))
 					quickPicks.add(sequence.getTitle());
 			}
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p)
		{
			//ignore this
		}
		
		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			//ignore this
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p)
		{
			//ignore this
		}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			//ignore this
		}
		
		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// During a reset the item listing is used to delete every message, then the defaults
			// are inserted. Each deletion is tried separately, and a failure raises an alert but
			// does not end the loop.
			if (resetMessageLibrary)
			{	
				displayProgress(++resetProgress); // increment progress bar
			       
				String[] items = p.getItems();
		        for (int i=0; i<items.length; i++)
		        {
		        	try
		        	{
			        	librarian.deleteItem(items[i]);
			        	displayProgress(++resetProgress);
		        	}
		        	catch (Exception ex)
		        	{
		        		alert(TR.get("Unable to delete message") +" \""+items[i]+"\": "+ex);
		        	}
		        } 		        
		        
				insertDefaultMessages();           

				// Cleared after the defaults are inserted, so the list refresh below is skipped
				// for this packet; the acknowledgement packets that follow rebuild the list.
				resetMessageLibrary = false;
				return;
			}	
 
			// increment progress meter
			displayProgress(++progressValue);
			
			SwingUtilities.invokeLater(new ItemListRunnable(p));
		}

		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;

			public ItemListRunnable(LibrarianItemListPacket p)
            {
		        this.p = p;
		    }

			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
			{
				String[] sequences = p.getItems();
				activeLibraryListModel.clear();
				// Two extra slots leave room for acknowledgements that insert titles before the
				// next full listing.
				activeLibraryListModel.ensureCapacity(sequences.length+2);

				// The array is sorted in place with the same case-insensitive order that
				// InsertionAcknowledgementRunnable uses for its insertion point.
				Arrays.sort(sequences,String.CASE_INSENSITIVE_ORDER);
				
				for(int i=0; i< sequences.length; i++)
				{
					activeLibraryListModel.addElement(sequences[i]);
				}
				
                CmsUnitManagementPane.this.revalidate();
			}
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			String libraryName = p.getLibraryName();
			String[] items = p.getItems();
			
			// QuickPicks entries are merged without duplicates, and only when the packet names
			// that library; listings for other libraries are ignored here.
			if ("QuickPicks".equals(libraryName)) {
				for (String item:items) {
					if (!quickPicks.contains(item)) quickPicks.add(item);
				}
				
				// Reset only deletes the QuickPicks entries; nothing is reinserted here, and
				// resetQuickPicks is not cleared in this handler.
				if (resetQuickPicks)
				{
					displayProgress(++resetProgress); // increment progress bar
					
					for (String item:items)
					{
						try
						{
							librarian.deleteLibraryItem("QuickPicks", item);
							displayProgress(++resetProgress);
						}
						catch (IOException ex)
						{
							alert(TR.get("Unable to delete message") +" \""+item+"\": "+ex);
						}
					}
				}
				
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
		    String libraryName = p.getLibraryName();
		    String title = p.getTitle();

		    // increment progress bar for reset
		    if (resetInProgress) 
		    {
		        displayProgress(++resetProgress); 
		    }

		    // A null or empty library name stands for the active library, the same as an explicit
		    // match.
		    if (libraryName==null
		            || "".equals(libraryName)
		            || libraryName.equals(activeLibraryName))
		    {
		        if (! resetInProgress) {
		            displayProgress(++progressValue);
		        }
		        
		        SwingUtilities.invokeLater(
		                new InsertionAcknowledgementRunnable(title));
		        
		        // If there are actions waiting to be run for this sequence then
		        // we launch them. If there aren't any, then we request the item.
		        if (insertionActions.hasActions()) {
		            insertionActions.runQueue(title);
		        }
		        else {
		            try {
		            	librarian.requestItem(title);
		            } catch (IOException ex) {
		                ex.printStackTrace();
		            }
		        }
		    }
		    if ("QuickPicks".equals(libraryName)) {
 				if (!quickPicks.contains(title)) quickPicks.add(title);
		    }
		}

		final class InsertionAcknowledgementRunnable implements Runnable
		{
			String title;
			boolean selectAfterInsert;

			public InsertionAcknowledgementRunnable(String title)
            {
		        this.title = title;
                this.selectAfterInsert = true;
		    }
			
			public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert)
            {
		        this.title = title;
                this.selectAfterInsert = selectAfterInsert;
		    }

			@Override
			public void run()
			{
				// The "_blank" sequence is only used to measure link quality and is never shown in
				// the library list.
				if ("_blank".equals(title)) return;
				
				int index = 0;
				
				// The list is kept in case-insensitive order, matching the sort in
				// ItemListRunnable. The scan stops at the first element that sorts after the
				// title, so index is the insertion point after any equal entries.
				while((index<activeLibraryListModel.size())
				      &&(title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index).toString()) >= 0))
				{
					index++;
				}
				
				if (index > 0)
				{
					// Entries that differ only in case count as duplicates, so a title already
					// present in any casing is not added again.
					if (title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index-1).toString()) != 0)
					{
						activeLibraryListModel.add(index,title);
					}
				}
				else
				{
					activeLibraryListModel.add(index,title);
				}
				
	            if (selectAfterInsert) activeLibraryList.setSelectedValue(title, true);
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			alert(TR.get("Error accessing the unit's library: ")+p.getError());
			System.out.println("Librarian Protocol Error: "+p.getError());
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			final String libraryName = p.getLibrary();
			final String title = p.getTitle();
			
			// increment progress bar for reset
			if (resetInProgress) displayProgress(++resetProgress);
			
			if ("QuickPicks".equals(libraryName)) {
 				// QuickPicks removal happens before the active-library check, so it applies even
 				// when QuickPicks is not the active library.
 				quickPicks.remove(title);
		    }
			
			// As with insertions, a null or empty library name counts as the active library.
			if ((libraryName==null)
			     ||("".equals(libraryName))
			     ||(libraryName.equals(activeLibraryName)))
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						activeLibraryListModel.removeElement(title);
				        if (!resetInProgress) displayProgress(++progressValue);
					}
				});
			}
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{			
			final String item = p.getItemName();
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					activeLibraryListModel.removeElement(item);
				}
			});
		}
		
		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			String libraryName = p.getLibraryName();
			final String title = p.getItemName();

			if ("QuickPicks".equals(libraryName)) {
 				quickPicks.remove(title);
		    }
		}

		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
			String al = p.getLibraryName();

			// A null previous name means this is the first report, so no reload is requested; the
			// item list is fetched again only when the active library actually changes.
			if (activeLibraryName != null && !activeLibraryName.equals(al)) { 
				try {
					librarian.requestItemList();
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:")+" "+ex);
				}
			}

			// Recorded after the comparison so the check above always sees the previous name.
			activeLibraryName = al;
		}

		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			System.out.println("Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
		}
	}

	public void eventPacket(final EventsEventPacket p) {
		// Packets may arrive off the Swing thread; label updates and the progress counter are
		// confined to the event dispatch thread.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String source = p.getSourceID();
				int value = p.getEventValue();

				if ("BatteryVoltage".equals(source)) {
					// When a "Battery Voltage" configuration variable exists, the label is left
					// alone and the live subscription is cancelled, so no further voltage events
					// arrive for it.
					if (!configurationVariables.containsKey("Battery Voltage")) {
						// The event value is in tenths of a volt: 126 is shown as 12.6V.
						if(SolartechVsAgile.solartech)
							voltageLabel.setText(TR.get("Battery Voltage: ") + (value / 10.0) + "V");
						else
							voltageLabel.setText(TR.get("Power Supply Voltage:") + " " + (value / 10.0) + "V");
						// Reference comparison is deliberate: only the exact PROGRESS_INITIATING
						// string counts, so progress advances only during the initial load and not
						// under any other progress label.
						if (progressLabel == PROGRESS_INITIATING) {
							displayProgress(++progressValue);
						}
					} else {
						try {
							sourceDaemon.cancelSubscription(p.getSubscriptionID()); 
						} catch (IOException ex) {
							alert(TR.get("Unable to cancel battery voltage subscription:")+" "+ex);
						}
					}
				} else if ("PhotoCell".equals(source)) {
					// An absent or empty "Raw Photocell Reading" variable lets the live reading
					// through; any non-empty value keeps the label unchanged without cancelling
					// the subscription.
					String rfr = configurationVariables.get("Raw Photocell Reading");
					if (rfr == null || "".equals(rfr)) {
						photoLabel.setText(TR.get("Photocell Reading: ") + value);
						if (progressLabel == PROGRESS_INITIATING) {
							displayProgress(++progressValue);
						}
					}
				}
			}
		});
	}

	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
		System.out.println("Oh No!!!! Source \"" + p.getSourceID() + "\" is unavailable!");
		// The key ends in the "::::" separator with an empty argument, so only a subscription made
		// without an argument is dropped; entries for the same source with a non-empty argument
		// stay in the map.
		String key = p.getSourceID() + "::::";
		dataSourceSubscriptionIDs.remove(key);
	}

	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		// Same key shape as the field comment describes: source, "::::", argument. A repeat
		// success for the same pair replaces the stored ID.
		String key = p.getSourceID() + "::::" + p.getArgument();
		dataSourceSubscriptionIDs.put(key, p.getSubscriptionID());
	}
	
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
		System.out.println("Cancellation for "+p.getSubscriptionID());
	}

	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { }

	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) { }

	public void filterPacket(EventsFilterPacket p) { }

	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }

	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }

	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }

	public void filterCancellationPacket(EventsFilterCancellationPacket p) {
		System.out.println("Bah!");
	}

	public void argumentPacket(EventsArgumentPacket p) { }

	public void dataRequestPacket(EventsDataRequestPacket p) { }

	public void textDataPacket(EventsTextDataPacket p) { }

	public void graphicsDataPacket(EventsGraphicsDataPacket p) { }

	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }

	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }

	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }

	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) { }

	public void subscriptionPacket(EventsFilterPacket p) { }

	public void descriptionPacket(EventsEventDescriptionPacket p) { }

	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {
		System.out.println("boo!");
	}

	public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) { }

	public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) { }

	public void connectionClosed() { }

	public void connectionOpened() { }

	private class MyInfoPacketHandler extends InfoPacketHandler {
		public void setTimePacket(InfoSetTimePacket p) {
			String timezone = p.getTimeZone();
			// The packet carries seconds; Calendar wants milliseconds, so 1700000000 becomes
			// 1700000000000.
			long time = 1000l * p.getTime(); 
			// Notify all listeners that we received a set time packet.
			Iterator<ObjectNotifiable> i = timeListeners.iterator();
			// Listeners get the raw packet before the label is rebuilt. Because the list is a
			// Vector iterated directly, adding or removing a listener during this loop throws
			// ConcurrentModificationException.
			while(i.hasNext()) {
				i.next().notify(p);
			}

			// An unknown zone ID makes TimeZone fall back to GMT, while the label still shows the
			// ID as sent.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			c.setTimeInMillis(time);
			int hr = c.get(Calendar.HOUR);
			int hr24 = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// Pads minutes to two digits: 7 becomes "07".
			String mins = new StringBuilder(minute > 9 ? "" : "0").append(minute).toString();
			boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
			int day = c.get(Calendar.DAY_OF_MONTH);
			String month = MONTHS[c.get(Calendar.MONTH)];
			int year = c.get(Calendar.YEAR);
			// Calendar.HOUR runs 0-11, so 0 is shown as 12; e.g. 00:05 reads "12:05 AM (00:05)"
			// and 13:05 reads "1:05 PM (13:05)".
			timeLabel.setText(TR.get("Unit Time: ") + (hr > 0 ? hr : 12) + ":" + mins + " " + (am ? "AM" : "PM") + " (" + (hr24 < 10 ? "0" : "") + hr24 + ":" + mins + ") " + month + " " + day + ", " + year + "(" + timezone + ")");
		}
		
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
			Log.info("CMS", "Got photocell limits packet (%d - %d)", p.getMin(), p.getMax());
			String cpl = configurationVariables.get("Current Photocell Limits");
			// The received limits are only stored and shown when no "Current Photocell Limits"
			// variable is set; otherwise photocellMin and photocellMax keep their previous values,
			// which start at -1.
			if (cpl == null || "".equals(cpl)) {
				photocellMin = p.getMin();
				photocellMax = p.getMax();
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + photocellMin + " - "+photocellMax);
			}
			// Runs whether or not the limits were applied, so each limits packet advances reset
			// progress once while a reset is running.
			if (resetInProgress)
				displayProgress(++resetProgress);
		}

		@Override
		// Handle a InfoConfigurationPacket by processing specific variables that we are
		// interested in.
		public void configurationPacket(InfoConfigurationPacket p)
		{
			String id = p.getID();
			String value = p.getValue();

			/* Store the value and wake up anyone waiting for a configuration variable. */
			configurationVariables.put(id, value);
			// The value is stored before the notify, so a thread woken here finds it in
			// configurationVariables. notify wakes only one waiter on configWaitLock.
			synchronized (configWaitLock)
			{
				configWaitLock.notify();
			}

			/* Software Version. Save it and update the version label and the menus. */
			if ("Software Version".equals(id))
			{
				// If the software version changed, check for an upgrade.
				boolean changed = !value.equals(softwareVersion);
				// The version is stored trimmed. The label, the menus and the saved unit
				// properties all use this trimmed form.
				softwareVersion = value.trim();
				setSoftwareVersionLabel();
				setCmsMenuState();
				try
				{
					unitData.properties.put("Software Version", softwareVersion);
				}
				catch (IOException ex)
				{
					Log.error("CMS", ex);
				}
				
				if (changed)
				{
					// The upgrade check runs on its own thread so that this packet handler is not
					// held up while it works.
					new Thread()
					{
						@Override
						public void run()
						{
							checkForUpgrade(false, false);
						}				
					}.start();
				}
			}

			/* Uptime is shown in its label. */
			if ("Uptime".equals(id))
			{
				uptimeLabel.setText(TR.get("Up-Time: ") + value);
			}
			if ("Current Runtime".equals(id))
			{
				currentRuntimeLabel.setText(TR.get("Current Run-Time: ") + value + " " + TR.get("hours"));
				// During a reset, the Current Runtime, Battery Voltage Offset and Temperature
				// Offset variables each advance the reset progress by one.
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			if ("Lifetime Runtime".equals(id))
			{
				lifetimeRuntimeLabel.setText(TR.get("Lifetime Run-Time: ") + value + " " + TR.get("hours"));
			}
			if ("Frames Per Second".equals(id) && fpsLabel != null)
			{
				// The rate is cut to four characters, for example "29.971" becomes "29.9".
				if (value.length() > 4)
					value = value.substring(0, 4);
				fpsLabel.setText(TR.get("Refresh Rate: ") + value + " " + TR.get("fps"));
			}
			
			/* Photocell reading. Display it in its label. */
			if ("Raw Photocell Reading".equals(id) && !"".equals(value))
			{
				try
				{
					photocellReading = Integer.parseInt(value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				photoLabel.setText(TR.get("Photocell Reading: ") + value);
				// Cancel the subscription to the photocell data source, if there is one.
				Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
				// The entry is removed only after the cancel succeeds. If the cancel fails, the id
				// stays mapped and a later reading tries again.
				if (sid != null)
				{
					try
					{
						sourceDaemon.cancelSubscription(sid);
						dataSourceSubscriptionIDs.remove("PhotoCell::::");
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
					}
				}
				
				// This is a reference comparison, so it holds only while progressLabel is the
				// PROGRESS_INITIATING object itself. An equal string built elsewhere would not
				// match.
				if (progressLabel == PROGRESS_INITIATING)
					displayProgress(++progressValue);
			}
			
			/* Intensity Curve and name. The curve is a comma-separated list of 16 values. */
			if ("Intensity Curve".equals(id))
			{
				try
				{
					// The curve must be exactly 16 comma-separated integers, for example
					// "11,15,...,860". The first 15 are read up to each comma and the last one
					// runs to the end of the string.
					int n1 = 0;
					int n2 = 0;
					// The old curve is replaced before parsing starts. If the value is short or
					// not numeric, the entries after the failure stay 0.
					intensityCurve = new int[16];
					for (int i = 0; i < 15; i++)
					{
						n2 = value.indexOf(',', n1);
						intensityCurve[i] = Integer.parseInt( value.substring(n1, n2) );
						n1 = n2 + 1;
					}
					intensityCurve[15] = Integer.parseInt( value.substring(n1) );
				}
				catch (Exception e)
				{
					// A malformed curve is ignored; entries not parsed stay zero.
				}
			}
			if ("Intensity Curve Name".equals(id))
			{
				intensityCurveName = value;
			}
			
			/* Radar has two settings. One to determine whether the user can select the radar. */
			if("Radar Gun Is Configurable".equals(id))
			{
				// Only the exact text "YES" makes the radar configurable; any other value clears
				// it.
				radarIsConfigurable = "YES".equals(value);
				// The menu update is queued onto the Swing event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setRadarMenu();
					}
				});
			}
			/* Then this setting forms what the radar units are for the selected module. */ 
			if ("Radar Gun Units".equals(id))
			{
				radarUnits = value;
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setRadarMenu();
						setCmsMenuState();
					}
				});
				// If we've just set the radar gun type, then we'll have to reboot.
				if (settingRadarConfig)
				{
					// The flag is cleared before rebooting, so a later Radar Gun Units report does
					// not reboot the unit again.
					settingRadarConfig = false;
					alert(TR.get("Rebooting the unit to put the new radar gun setting into effect."));
					rebootUnit();
				}
			}

			/* Save out the enabled status, the on/off state, and the NTCIP control used. */
			if ("NTCIP Interface Control".equals(id))
			{
				haveNtcip = true;
				ntcipControl = value;
				// Any value other than "disabled" counts as enabled. Only "on" counts as on, so a
				// value such as "off" is enabled but not on.
				ntcipEnabled = !("disabled".equals(value));
				ntcipOn = ("on".equals(value));

				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setNtcipMenu();
					}
				});
			}
			/* NTCIP status: active or not. */
			if ("NTCIP Interface Status".equals(id))
			{
				ntcipActive = ("active".equals(value));
				SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							setSignStatusLabel();
						}
					});
			}
			
			/* Module type and layout. */
			if("Module Type".equals(id))
			{
				moduleType = value;
				setModuleTypeMenu();
				setCmsMenuState();
			}
			if("Module Row Count".equals(id))
			{
				try
				{
					// If parsing fails, the previous row count stays in place.
					rowCount = Integer.parseInt(value);
				}
				catch(NumberFormatException ex)
				{
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if("Modules Per Row".equals(id))
			{
				try
				{
					modulesPerRow = Integer.parseInt(value);
				}
				catch(NumberFormatException ex)
				{
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			/* Battery voltage, formatted nicely in its label. */
			if ("Battery Voltage".equals(id))
			{
				setBatteryVoltageLabel();
			}
			/* Power source, same deal. */
			if ("Power Source".equals(id))
			{
				setBatteryVoltageLabel();
			}
			/* Temperature, shipped out in Fahrenheit; display it as well as the Celsius
			   equivalent in its label. */
			if ("Temperature".equals(id))
			{
				// Truncate the decimal places of the Farenheit temperature.
				String f = value;
				// The Fahrenheit text is cut at the decimal point, not rounded, for example "71.9"
				// becomes "71F".
				if (f.indexOf('.') != -1)
					f = f.substring(0, f.indexOf('.'));
				f = f + "F";
				
				// Truncate the decimal places of the Celsius temperature.
				String c = "";
				try
				{
					// The conversion is C = (F - 32) * 5 / 9. For example, 212 gives 100.0, which
					// is shown as "100C", and 33.8 gives 1.0, shown as "1C". The Celsius part is
					// also cut, not rounded. If the value does not parse, c stays empty and only
					// the Fahrenheit part is shown.
					double tc = (Double.parseDouble(value) - 32) * 5 / 9;
					c = Double.toString(tc);
					if (c.indexOf('.') != -1)
						c = c.substring(0, c.indexOf('.'));
					c = " / " + c  + "C";
				}
				catch (Exception ex)
				{
				}

				temperatureLabel.setText(TR.get("Temperature: ") + f + c);
			}
			if(("2.7.7".indexOf("inhouse") != -1)&&(id.equals("Photocell History"))){
		 		System.out.println(id + ": " + value);
			}
			if ("Projected Runtime".equals(id))
			{
				// Show the projected runtimes.
				if(!"".equals(value)){
					// An empty projection makes five Battery Life requests. Their replies reach
					// the Battery Life branch below and update the label there.
					setBatteryLifeLabel();
				}
				else{//request several other estimates
					try
					{
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to fetch projected runtime information."));
					}
				}				
			}
			if (id.startsWith("Battery Life "))
			{
				// Show the projected runtimes.
				setBatteryLifeLabel();
			}
			if ("Power Saving Mode".equals(id))
			{
				setAdaptiveBlankingMenu();
			}
			if ("Adaptive Blanking Level".equals(id) && !"".equals(value))
			{
				try
				{
					specialEffects.powerSaveLevel = Integer.parseInt(value);
				}
				catch (Exception ex)
				{
					alert(TR.get("Unable to read Adaptive Blanking level. The preview/display may not accurately represent what is being displayed on the unit.") + "(" + ex + ")");
				}
			}
			if("Location".equals(id) && !"".equals(value))
			{
				haveNewGpsData = true;
				GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);
				gpsLabelCanClick = true;
				// A position is shown as current only when it has a lock and an uncertainty under
				// 5000.
				if(pos.lockQuality > 0 && pos.uncertainty < 5000)
				{
					gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + String.format("%1.5f, %1.5f", pos.lat, pos.lon) + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
				}
				else if(pos.lat < -500) // A position without any fix has a far negative latitude
				{
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					gpsLabelCanClick = false;
				}
				else
					gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + TR.get("No Fix, Last Known Position:")+ pos.lat + ", " + pos.lon + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
			}
			if ("GPS Data".equals(id))
			{
				// Once a Location variable has been seen, GPS Data is ignored. This return also
				// skips every step below it, including the progress update and both action queues,
				// for this packet.
				if(haveNewGpsData)
					return;
				String reading = "[exception while fetching reading]";
				try
				{
					String gps = reading = value;
					if (gps != null && !"".equals(gps))
					{
						if("No Fix".equals(gps))
						{
							gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
							gpsLabelCanClick = false;
						}
						else
						{
							// The value is expected as "latitude, longitude". If there is no
							// second part, the index fails and the catch shows No Fix.
							String[] data = gps.split(", ");
							
							String latitude  = formatGpsReading(data[0], true);
							String longitude = formatGpsReading(data[1], false);
							
							gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + latitude + " " + longitude + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
							
							gpsLabelCanClick = true;
						}
					}
					else
					{
						gpsLabel.setText(TR.get("GPS Location:") + " " + "N/A");
						
						gpsLabelCanClick = false;
					}
				}
				catch (Exception ex)
				{
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					System.out.println("Error processing gps line \"" + reading + "\"");
					gpsLabelCanClick = false;
				}
			}
			if ("Compass Reading".equals(id))
			{
				String reading = "[exception while fetching reading]";
				try
				{
					String compass = reading = value;
					if (compass != null && !"".equals(compass))
					{
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + compass);
					}
					else
					{
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("N/A"));
					}
				}
				catch (Exception ex)
				{
					compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("No Heading"));
					System.out.println("Error processing compass line \"" + reading + "\"");
				}
			}
			/* Photocell limits, shown in their label and saved as minimum and maximum. */
			if ("Current Photocell Limits".equals(id) && !"".equals(value))
			{
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + value);
				try
				{
					// The limits are expected as "min - max", for example "20 - 900". If parsing
					// fails, the old min and max are kept, but the label already shows the new
					// text.
					String[] items = value.split(" - ");
					photocellMin = Integer.parseInt(items[0]);
					photocellMax = Integer.parseInt(items[1]);
				}
				catch (Exception ex)
				{
					Log.error("CMS", ex);
				}
			}
			if ("Free Memory".equals(id) || "Free System Memory".equals(id) || "Process Status".equals(id) || "Thread Count".equals(id))
			{
				System.out.println(id + ": " + value);
			}
			if("Memory Usage By Program".equals(id))
			{
				System.out.println(id + ":\n" + value);
			}
			// Looked up for their translations only.
			TR.get("Serial Modem Type:");
			TR.get("Signal Strength:");
			TR.get("Signal Quality:");
			/* If the free disk space is empty, assume 400 MB. */
			if ("Free Disk Space".equals(id) && "".equals(value))
			{
				// The value 419430400 is 400 * 1024 * 1024 bytes. The map is updated here as well,
				// so both configurationVariables and the queued actions below see the substituted
				// value.
				value = "419430400";
				configurationVariables.put("Free Disk Space", value);
			}
			
			if("Flashing Beacons".equals(id))
			{
				setFlashingBeaconsMenu();
				
				// Only "on" shows the flashing note; any other value clears it.
				signStatusFlashingBeaconText = "on".equals(value) ? (" (" + TR.get("Signal Lamps are FLASHING") + ")") : "";
				setSignStatusLabel();
			}
			
			/* Now we will parse out the provisioning profile type and version. */
			if("Provisioning Type".equals(id))
			{
				provisionType = value;
				// provisionName joins type and version directly, for example "ABC" and "2" give
				// "ABC2". If the version arrives first, the name stays as it was until the type
				// arrives.
				if(provisionVersion != null)
				{
					provisionName = provisionType + provisionVersion;
				}
				else
				{
					provisionName = provisionType;
				}
				setSoftwareVersionLabel();
			}
			if("Provisioning Version".equals(id))
			{
				provisionVersion = value;
				if(provisionType != null)
				{
					provisionName = provisionType + provisionVersion;
				}
				setSoftwareVersionLabel();
			}
			
			// The battery voltage and temperature offsets count toward the reset progress.
			if ("Battery Voltage Offset".equals(id))
			{
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			if ("Temperature Offset".equals(id))
			{
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			
			if ("Can Upgrade FPGA".equals(id))
			{
				// Only lowercase "yes" enables FPGA upgrades.
				canUpgradeFPGA = "yes".equals(value);
				try
				{
					unitData.properties.put("Can Upgrade FPGA", canUpgradeFPGA);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			
			if ("EMS Data Available".equals(id) && "true".equals(value))
			{
				emsDataAvailable = true;
				runtimeGraphLink = "(<b color=\"#0f0\"><u>" + TR.get("DETAILED ENERGY MANAGEMENT DATA") + "</u></b>)";
				runtimeLabelCanClick = true;
				setBatteryLifeLabel();
				
				// One log request is made that covers all the out-of-date entries in the cache.
				// None is made when the count is 0.
				int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
				if (out_of_date_count > 0)
				{
					try
					{
						infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
					}
					catch (Exception ex)
					{
						Log.warn("CMS", ex);
					}
				}
				
				// Grab whatever's current, too.
				try
				{
					infoDaemon.requestEmsCurrentData();
				}
				catch (Exception ex)
				{
					Log.warn("CMS", ex);
				}
				
				// Once EMS data is available, the battery offset menu item is disabled on the
				// Swing event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						controlCenter.menuItemBatteryOffset.setEnabled(false);
					}
				});
				
			}
			
			if ("Scrolling Enabled".equals(id))
			{
				if ("true".equals(value))
				{
					controlCenter.menuItemScrollingEnabledOn.setSelected(true);
				}
				else
				{
					controlCenter.menuItemScrollingEnabledOff.setSelected(true);
				}
				
				try
				{
					unitData.properties.put(id, value);
				}
				catch (Exception ex)
				{
					Log.error("CMS", ex);
				}
			}
			
			if ("Pixel Failure Data Available".equals(id))
			{
				if ("true".equals(value))
				{
					try
					{
						displayDriver.requestPixelFailureReport(false);
					}
					catch (Exception ex)
					{
						Log.error("DISPLAY", ex);
						alert(TR.get("Unable to retrieve pixel failure data:") + " ");
					}
				}
				else
				{
					// When no failure data is available, the failed pixels are cleared from the
					// board display.
					boardDisplayPanel.setFailedPixels(null);
				}
			}
			
			if ("Incremental Pixel Failure Detection Mode".equals(id))
			{
				setIncrementalPixelFailureDetectionMenu();
			}
			
			// Every variable that reaches this point advances the initial-information progress by
			// one, so a Raw Photocell Reading advances it twice.
			if (progressLabel == PROGRESS_INITIATING)
				displayProgress(++progressValue);
			
			// The queued actions run last, so they see every field and label already updated for
			// this variable. The one-shot queue runs before the perpetual one.
			configurationVariableQueue.runQueue(id, value);
			perpetualConfigurationVariableQueue.runQueue(id, value);
		}

		private void setBatteryLifeLabel()
		{
			StringBuffer runtimeText = new StringBuffer();

			String value = configurationVariables.get("Projected Runtime");

			// A non-empty "Projected Runtime" replaces the whole battery-life summary. "Infinity"
			// is shown as ∞.
			if(value != null && !"".equals(value))
			{
				value = value.replaceAll("Infinity", "\u221e");

				if(runtimeGraphLink == null)
					runtimeLabel.setText(TR.get("Estimated Runtime: ")+value);
				else
					runtimeLabel.setText("<html>"+TR.get("Estimated Runtime: ")+value+"  "+runtimeGraphLink+"</html>");

				return;
			}

			value = configurationVariables.get("Battery Life 3days");
			if(value != null && !"NA".equals(value))
				runtimeText.append(value).append(" ").append(TR.get("(3 days of data)"));
			else
				runtimeText.append(TR.get("Insufficient Data"));

			// After the 3-day figure, at most one longer window is appended: the first of 28, 21,
			// 14 or 7 days that is present and not "NA". For example, with 28 days "NA" and 21
			// days "40h", the text is "…/40h (21 days of data)".
			value = configurationVariables.get("Battery Life 28days");
			if(value != null && !"NA".equals(value))
				runtimeText.append('/').append(value).append(" ").append(TR.get("(28 days of data)"));
			if(value == null || "NA".equals(value))
			{
				value = configurationVariables.get("Battery Life 21days");
				if(value != null && !"NA".equals(value))
					runtimeText.append('/').append(value).append(" ").append(TR.get("(21 days of data)"));
			}
			if(value == null || "NA".equals(value))
			{
				value = configurationVariables.get("Battery Life 14days");
				if(value != null && !"NA".equals(value))
					runtimeText.append('/').append(value).append(" ").append(TR.get("(14 days of data)"));
			}
			if(value == null || "NA".equals(value))
			{
				value = configurationVariables.get("Battery Life 7days");
				if(value != null && !"NA".equals(value))
					runtimeText.append('/').append(value).append(" ").append(TR.get("(7 days of data)"));
			}
			if(runtimeGraphLink == null)
				runtimeLabel.setText(TR.get("Estimated Runtime: ")+runtimeText);
			else
				runtimeLabel.setText("<html>"+TR.get("Estimated Runtime: ")+runtimeText+"  "+runtimeGraphLink+"</html>");
		}

		@Override
		public void fileManagementPacket(InfoFileManagementPacket packet)
		{
			int action = packet.getAction();
			String file = packet.getFile();

			// Action codes handled: 1 is a downloaded file, 2 is a directory listing, 7 is a file
			// size and 9 is an MD5. Sizes and MD5s go to waiting queues when a queue exists for
			// that file, otherwise they are printed.
			if(action == 1)
			{
				try
				{
					downloadedFiles.runQueue(file,packet);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if(action == 2)
			{
				System.out.println("dir listing for "+file+":");
				System.out.println(new String(packet.getData()));
			}
			else if(action == 7)
			{
				if(expectingFileSize.contains(file))
				{
					expectingFileSize.runQueue(file, new Long(packet.getDataAsLong()));
				}
				else
					System.out.println("size of "+file+" is "+packet.getDataAsLong());
			}
			else if(action == 9)
			{
				if(expectingMD5s.contains(file))
				{
					System.out.println("Running queue for MD5 of "+file);
					expectingMD5s.runQueue(file, packet.getData());
				}
				else
				{
					System.out.print("MD5: for "+file+" is ");
					byte [] data = packet.getData();
					for(int i = 0; i < data.length; i++)
					{
						// Each byte is printed as two lowercase hex digits. For example, 0x0a
						// prints "0a".
						int val = data[i]&0xff;
						if(val < 0x10)
							System.out.print("0");
						System.out.print(Integer.toHexString(val));
					}
					System.out.println("");
				}
			}
		}
		@Override
		public void setSecretPacket(InfoSetSecretPacket packet)
		{
			byte [] secret=packet.getSecret();
			String oldPassword=unitData.password;
			String newPassword;

			try
			{
				// The secret bytes are decoded as UTF-8. If that charset were missing, the
				// platform default would be used instead.
				newPassword = new String(secret, "UTF-8");
			}
			catch ( UnsupportedEncodingException ex )
			{
				newPassword = new String(secret);
			}
			unitData.password=newPassword;

			// The connection manager gets the new secret before any further traffic. Without this,
			// later packets would still be signed with the old secret.
			if(connectionManager != null)
				connectionManager.setCommSecret(secret);

			// notify the update progress display if reset all is in progress.
			if(resetInProgress)
			{
				displayProgress(++resetProgress);
			}

			// Storing and announcing happen only when the password really changed. Moving from an
			// empty old password to the default value counts as no change. Any other move to the
			// default, or any other new value, is stored and announced.
			if(!newPassword.equals(oldPassword) && (!"<default-comm-password>".equals(newPassword) || !"".equals(oldPassword)))
			{
				ControlCenter.getUnitsData().setCmsUnit(unitData);

				// From protocol version 8 on, the unit reports success and is not rebooted. Older
				// units get the secret pushed to every open protocol and are then rebooted so the
				// new secret takes effect.
				if(infoDaemon.getProtocolVersion() >= 8)
				{
					info(TR.get("The communications password has been successfully changed."));
				}
				else
				{
					if(displayDriver != null)
						displayDriver.setCommSecret(secret);
					if(librarian != null)
						librarian.setCommSecret(secret);
					if(scheduler != null)
						scheduler.setCommSecret(secret);
					if(sourceDaemon != null)
						sourceDaemon.setCommSecret(secret);
					if(oldSourceDaemon != null)
						oldSourceDaemon.setCommSecret(secret);
					if(infoDaemon != null)
						infoDaemon.setCommSecret(secret);

					// reboot the unit so that it uses the new password
					rebootUnit();

					alert(TR.get("You have changed the communications password to this unit. This unit has been rebooted to put the new password into effect. The new password has been stored in the unit data, so you do not need to change it manually through the Manage Units interface."));
				}
			}
		}

		@Override
		public void commandPacket(InfoCommandPacket packet)
		{
			packet.getCommand();
			int id = packet.getId();
			String parameter = packet.getParameter();

			// notify progress display to update if resetAll is running
			if(resetInProgress && id == 1)
			{
				displayProgress(++resetProgress);
			}

			// Results are keyed by the command id as a decimal string.
			commandResultsQueue.runQueue(Integer.toString(id), parameter);
		}

		@Override
		public void fontsDigestPacket(InfoFontsDigestPacket packet)
		{
			File unitDataDir = new File(unitData.unitDataDirectory);
			if(!unitDataDir.exists())
				unitDataDir.mkdirs();
			File lastMD5File = new File(unitData.unitDataDirectory+"fonts.md5");
			byte [] lastMD5 = FileUtils.slurpDataAnyway(lastMD5File);
			byte [] newMD5 = packet.getMD5();
			// The cached fonts are reused only when three things hold: the digest matches the one
			// stored in fonts.md5, the unit software is later than 1.9.10, and ntcip_fonts.txt is
			// present. If any of these fails, the list and both descriptions are requested again.
			if(Arrays.equals(newMD5, lastMD5) && softwareVersionLaterThan("1.9.10") && new File(unitData.unitFontDirectory+"ntcip_fonts.txt").exists())
			{
				setFontSetMenuFromFontList();
				return;
			}

			// Both cache flags are cleared here. The on-disk font manager loads only after
			// fontListPacket and the description/font path have each set their flag back to true.
			fontCacheDigest = newMD5;
			cachedFontListIsValid = false;
			cachedFontsAreValid = false;

			try
			{
				infoDaemon.requestFontList();
				infoDaemon.requestFontsDescription(false);
				infoDaemon.requestFontsDescription(true);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to request font information: ")+ex);
			}
		}

		@Override
		public void fontListPacket(InfoFontListPacket packet)
		{
			// A font list that arrives while the list is being sent to the unit is that send's
			// acknowledgement. It only moves progress forward and is not cached.
			if(sendingFontListToUnit)
			{
				if(resetInProgress)
				{
					displayProgress(++resetProgress);
				}
				else
				{
					displayProgress(++progressValue);
				}

				sendingFontListToUnit = false;

				if(!resetInProgress)
					alert(TR.get("The font set has been set. You should now reboot the unit so that it will use the new font set."));
				return;
			}
			String list = packet.getText();
			File onDiskFile = new File(unitData.unitDataDirectory+"fonts"+File.separator+"fontList.txt");
			String onDiskList = FileUtils.slurpAnyway(onDiskFile);
			// If the list on disk already matches, no write happens. Either way the list flag
			// becomes true, unless the write fails.
			if(onDiskList.equals(list))
				cachedFontListIsValid = true;
			else
			{
				try
				{
					FileUtils.writeFile(onDiskFile, list);
					cachedFontListIsValid = true;
				}
				catch (Exception ex)
				{
					alert(TR.get("Unable to store font list information: ")+ex);
				}
			}
			if( cachedFontsAreValid && cachedFontListIsValid )
				loadFontManagerFromOnDiskCache();
		}

		@Override
		public void fontsDescriptionPacket(InfoFontsDescriptionPacket packet)
		{
			FontDescriptionBlock [] descriptions = packet.getDescriptions();
			String fontDir = unitData.unitDataDirectory+"fonts"+File.separator;
			ArrayList<FontDescriptionBlock> ntcip_fonts = new ArrayList<FontDescriptionBlock>();
			ArrayList<String> dontHave = new ArrayList<String>();
			for(FontDescriptionBlock desc: descriptions)
			{
				try
				{
					String fontName= desc.fontName;
					DisplayFont font = fontManager.getFont(fontName);
					boolean notLocalized = false;
					// The application-wide font manager is consulted when this unit's manager
					// lacks the font or when it is in use anyway. Fonts found there are marked
					// notLocalized so they get copied into the unit's font directory.
					if( font == null || usingApplicationFontManager )
					{
						font = controlCenter.localFontManager.getFont(fontName);
						notLocalized = true;
					}
					// Only fonts with a positive NTCIP number go into ntcip_fonts.txt.
					if(desc.ntcipNumber > 0)
						ntcip_fonts.add(desc);

					if(font != null)
					{
						// From protocol version 2 on, a font whose MD5 differs from the unit's, or
						// which is missing locally, is queued for download. Older protocols never
						// download fonts.
						if((infoDaemon.getProtocolVersion() >= 2) && !Arrays.equals(desc.md5, font.md5))
						{
							dontHave.add(fontName);
						}
						else if(notLocalized)
						{	
							String filename = LocalDisplayFontManager.translateFontNameToFilename(fontName);
							InputStream in = this.getClass().getClassLoader().getResourceAsStream("fonts/"+filename);
							if(in != null)
							{
								FileUtils.writeFile(fontDir + filename, in);
								in.close();
							}
							else
								alert(TR.get("Unable to store font information for unit: unable to read the font."));
						}
					}
					else if (infoDaemon.getProtocolVersion() >= 2)
						dontHave.add(fontName);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					alert(TR.get("Unable to load in unit's font")+
							" \""+desc.fontName+"\": "+ex);
				}
			}

			// The NTCIP fonts are written in ascending NTCIP number order. Entries with equal
			// numbers keep their input order, because the sort is stable.
			Collections.sort(ntcip_fonts, new Comparator<FontDescriptionBlock>() {
				@Override
				public int compare(FontDescriptionBlock o1, FontDescriptionBlock o2)
				{
					if (o1.ntcipNumber < o2.ntcipNumber)
					{
						return -1;
					}
					else if (o1.ntcipNumber == o2.ntcipNumber)
					{
						return 0;
					}
					else
					{
						return 1;
					}
				}

				@Override
				public boolean equals(Object o)
				{
					if (o == this)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			});
			File onDiskFile = new File(unitData.unitDataDirectory+"fonts"+File.separator+"ntcip_fonts.txt");
			FileOutputStream fout = null;
			PrintWriter out = null;
			try
			{
				fout = new FileOutputStream(onDiskFile);
				out = new PrintWriter(new BufferedOutputStream(fout, 65536), false);
				for (FontDescriptionBlock desc : ntcip_fonts)
				{
					out.printf("%d\t%s\t%s.cfi\n", desc.ntcipNumber, desc.fontName, desc.fontName);
				}

			} catch (Exception ex)
			{
				Log.error("FONTS", ex);
				alert(TR.get("Unable to load NTCIP font list:") + " " + ex);
			}
			finally
			{
				if(out != null)
				{
					try
					{
						out.flush();
						// The data is flushed and then synced, so the list is on the device before
						// the stream closes.
						fout.getFD().sync();
						out.close();
					}
					catch(Exception ex)
					{
						Log.error("FONTS", ex);
					}
				}
			}

			// When nothing needs downloading, the fonts count as in sync right away. The manager
			// then loads if the list has also been validated.
			if(dontHave.size() == 0)
			{
				// all fonts are in sync with the unit
				cachedFontsAreValid = true;
				if( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
				return;
			}
			
			// fontsToGet and fontsGotten are counted in fontPacket. A request that fails still
			// increments fontsGotten, so the completion check can still reach fontsToGet.
			fontsToGet = dontHave.size();
			fontsGotten = 0;
			initializeProgressDisplay("Fetching new fonts...", fontsToGet);
			for(String name: dontHave)
			{
				try
				{
					infoDaemon.requestFont(name);
				}
				catch (Exception ex)
				{
					displayProgress(++fontsGotten);
					alert(TR.get("Unable to request the font ")+
							"\""+name+"\": "+ex);
				}
			}
		}

		@Override
		public void fontPacket(InfoFontPacket packet)
		{
			String name = packet.getName();
			// Names that contain any path separator are rejected, so the write stays inside
			// unitFontDirectory.
			if(name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf(File.separatorChar) != -1)
			{
				alert(TR.get("The font name \"" + name + "\" is not valid!"));
				return;
			}

			try
			{
				packet.writeData(new File(unitData.unitFontDirectory+name+".cfi"));
			}
			catch (IOException ex)
			{
				alert(TR.get("Error writing the font to disk: " + ex));
			}

			// Progress still advances when the write fails. Completion is reached by an exact
			// match with fontsToGet, so one packet too many or too few leaves cachedFontsAreValid
			// unset.
			displayProgress(++fontsGotten);
			if(fontsGotten == fontsToGet)
			{
				cachedFontsAreValid = true;
				if( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
			}
		}

		@Override
		public void debugLogPacket(InfoDebugLogPacket packet)
		{
			try
			{
				// The log is written to a new temp file each time. That file is then read back for
				// display.
				File f = File.createTempFile("TRAFIX_log_",".txt");
				packet.writeLog( f );
				String text = FileUtils.slurp(f);
				displayLongText(f, text);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				alert(TR.get("Unable to save the logs to disk:") + " " + ex);
			}
		}

		private void displayLongText(File f, String text)
		{
			JFrame frame = new JFrame("Log for "+unitName);
			Container content = frame.getContentPane();
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			JTextArea textArea = new JTextArea(text);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			JScrollPane scrollPane = new JScrollPane(textArea);
			content.add(scrollPane);
			// The oversized preferred size lets the scroll pane fill the frame. The frame is then
			// fixed at 800x1000.
			scrollPane.setPreferredSize(new Dimension(10000,10000));
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			Container buttonRow = Box.createHorizontalBox();
			content.add(buttonRow);
			buttonRow.add(Box.createHorizontalGlue());
			JButton button = new JButton(TR.get("Save"));
			buttonRow.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// Save only reports the temp file's path, because the log is already on disk.
					System.out.println("CmsUnitManagementPane.MyInfoPacketHandler.debugLogPacket: wrote the log to "+f);
				}
			});
			buttonRow.add(Box.createHorizontalStrut(32));
			button = new JButton(TR.get("Close"));
			buttonRow.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev) { frame.setVisible(false); }
			});
			frame.pack();
			frame.setSize(800, 1000);
			frame.setVisible(true);
		}

		// Stores logged EMS data in the history cache and keeps the current
		// EMS readings up to date.
		@Override
		public void emsDataLogPacket(InfoEmsDataLogPacket p) {
			double[] bv = p.getBatteryVolts();
			double[] bw = p.getBatteryWatts();
			double[] sv = p.getSolarVolts();
			double[] sw = p.getSolarWatts();

			// Negative values are replaced with 0.
			for (int i = 0; i < bv.length; i++) {
				if (bv[i] < 0.0)
					bv[i] = 0.0;
			}
			for (int i = 0; i < bw.length; i++) {
				if (bw[i] < 0.0)
					bw[i] = 0.0;
			}
			for (int i = 0; i < sv.length; i++) {
				if (sv[i] < 0.0)
					sv[i] = 0.0;
			}
			for (int i = 0; i < sw.length; i++) {
				if (sw[i] < 0.0)
					sw[i] = 0.0;
			}

			try {
				historicalEmsDataCache.addData(bv, bw, sv, sw);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (historicalPowerGraphDialog != null)
				historicalEmsDataCache.setData(
						CmsUnitManagementPane.this,
						historicalPowerGraphDialog);
		}

		public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p) {
			currentEmsData = p;
			setBatteryVoltageLabel();
		}

	}

	private String formatGpsReading(String r, boolean lat) {
		// An empty reading throws here; callers must pass at least one character.
		String first = r.substring(0, 1);
		if (lat) {
			if (first.equals("-")) {
				// Replaces every '-' in the string, not only the leading one; a reading is
				// expected to hold a sign only at the front.
				r = r.replace("-", "S");
			} else if (first.equals("+")) {
				r = r.replace("+", "N");
			} else
				r = "N" + r;
		} else {
			if (first.equals("-")) {
				r = r.replace("-", "W");
			} else if (first.equals("+")) {
				r = r.replace("+", "E");
			} else
				r = "E" + r;
		}
		// The raw reading carries six implied decimal places; the point is inserted before the
		// last six characters. Example: "+40123456" becomes "N40.123456". Input shorter than six
		// characters after the sign swap throws.
		int dp = r.length() - 6;
		return r.substring(0, dp) + "." + r.substring(dp);
	}

	private String formatGpsReadingForGoogle(String r, boolean lat) {
		String first = r.substring(0, 1);
		if (lat) {
			if (first.equals("-")) {
				r = r.substring(1) + "s";
			} else if (first.equals("+")) {
				r = r.substring(1) + "n";
			} else
				r = r + "n";
		} else {
			if (first.equals("-")) {
				r = r.substring(1) + "w";
			} else if (first.equals("+")) {
				r = r.substring(1) + "e";
			} else
				r = r + "e";
		}
		// The hemisphere letter is now the last character, so the point goes before the last seven
		// characters (six digits plus the letter). Example: "-74123456" becomes "74.123456w".
		int dp = r.length() - 7;
		return r.substring(0, dp) + "." + r.substring(dp);
	}

	@Override
	public void getScrollingText(ScrollingTextRequester r, String top,
			String scroll, String bottom, int pps) {
		ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame,
				this, fontManager, boardWidth, r, top, scroll, bottom, pps);
		d.show();
	}

	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules,
			Calendar c) {
		ScheduleEditorFrame f = new ScheduleEditorFrame(this, "", schedules,
				interfaceType);
		scheduler.addListener(f.editor.schedulerPacketHandler);
	}

	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c,
			ScheduleRequester r) {
		ScheduleCreationDialog d = new ScheduleCreationDialog(this, interfaceType, schedule, c, r, boardWidth, boardHeight, fontManager, dataSourcesListModel, timeBasedSchedules, dataBasedSchedules, this);
		librarian.addListener(d.librarianPacketHandler);
	}

	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		Dimension d = controlCenter.mainFrame.getSize();
		// Scales the non-editing height limits to the window: a 1000-pixel-high frame gives a
		// factor of 1.0, a 700-pixel frame 0.5. Frames at or below 400 pixels give a factor of
		// zero or less, so only the smallest sizes are chosen.
		double heightFactor = (d.height - 400) / 600.0;

		// Each nested test narrows the board size; smaller boards get larger values in sizes. The
		// array must hold at least three entries.
		if (editing) {
			if (boardWidth <= 200 && boardHeight <= 130) {
				if (boardWidth <= 120 && boardHeight <= 90) {
					if (boardWidth <= 90 && boardHeight <= 70) {
						if (boardWidth <= 80 && boardHeight <= 40) {
							if (boardWidth <= 64 && boardHeight <= 32) {
								sizes[0] = 5;
								sizes[1] = 2;
								sizes[2] = 2;
							}
							else {
								sizes[0] = 3;
								sizes[1] = 2;
								sizes[2] = 1;
							}
						}
						else {
							sizes[0] = 3;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else {
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 1;
					}
				}
				else {
					sizes[0] = 2;
					sizes[1] = 1;
					sizes[2] = 0;
				}
			}
			else {
				sizes[0] = 2;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
		else {
			// Unlike the editing branch, the height limits here shrink or grow with the window
			// height, while the width limits stay fixed.
			if (boardWidth <= 200 && !(boardHeight > 130.0 * heightFactor)) {
				if (boardWidth <= 120 && !(boardHeight > 90.0 * heightFactor)) {
					if (boardWidth <= 90 && !(boardHeight > 70.0 * heightFactor)) {
						if (boardWidth <= 80 && !(boardHeight > 40.0 * heightFactor)) {
							if (boardWidth <= 64 && !(boardHeight > 32.0 * heightFactor)) {
								sizes[0] = 4;
								sizes[1] = 2;
								sizes[2] = 2;
							}
							else {
								sizes[0] = 3;
								sizes[1] = 2;
								sizes[2] = 1;
							}
						}
						else {
							sizes[0] = 2;
							sizes[1] = 1;
							sizes[2] = 1;
						}
					}
					else {
						sizes[0] = 2;
						sizes[1] = 1;
						sizes[2] = 0;
					}
				}
				else {
					sizes[0] = 1;
					sizes[1] = 1;
					sizes[2] = 0;
				}
			}
			else {
				sizes[0] = 1;
				sizes[1] = 0;
				sizes[2] = 0;
			}
		}
	}

	@Override
	public void getNewSequence(String prompt, SequenceRequester r) {
		new MessageCompositionFrame(this,
				boardWidth, boardHeight, dataSourcesListModel, fontManager, r, this);
	}

	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence s) {
		new MessageCompositionFrame(this, boardWidth, boardHeight,
				dataSourcesListModel, fontManager, r, s == null ? null
						: new NestedSequence(s), this);
	}

	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r) {
		SequenceChooser.chooseMessage(r, boardWidth, boardHeight,
				hardwareFrameDelay);
	}

	@Override
	public void getString(String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(null, prompt, text));
	}

	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}

	public void getStaticString(String prompt, TextRequester r) {
	}

	@Override
	public void getMultiString(String prompt, TextRequester r) {
	}

	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler) {
		new AnnotationEditingDialog(ControlCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations,
				librarian.getProtocolVersion() >= 9 ? lineEffects : null, r, ler);
	}

	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		new LineEffectsDialog(ControlCenter.frame, this).editLineEffects(defaults, r);
	}

	@Override
	public void getImage(String prompt, ImageRequester r, Image i) {
		int type = 0;
		// Type stays 0 for boards up to 60x40 and is 1 for anything larger. The inner test can
		// never be true inside this branch, so type 2 is never chosen here.
		if (boardWidth <= 60 && boardHeight <= 40) {
			if (boardWidth > 100 || boardHeight > 80) type = 2;
		}
		else type = 1;
		if (i == null)
			new ImageEditingFrame(this, r, true, type, fontManager, boardWidth, boardHeight, false);
		else
			new ImageEditingFrame(this, r, type, fontManager, i);
	}

	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds) {
		new DynamicTextEditorFrame(this, this, r, dataSourcesListModel,
				boardWidth, boardHeight, fontManager, ds);
	}

	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r,
			DataSource ds) {
		new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
	}

	@Override
	public void getLongString(String prompt, TextRequester r) {
	}

	@Override
	public void getTextAreaBlock(String prompt) {
	}

	@Override
	public boolean useTooltips() {
		return true;
	}

	@Override
	public boolean framed() {
		return true;
	}

	@Override
	public void showText(String text) {
		alert(text);
	}

	@Override
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
		// Cancel is placed first, so it maps to YES_OPTION; closing the dialog returns neither
		// option and chooses neither.
		int choice = JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				new String[] { cancel, ok }, null);
		if (choice == JOptionPane.YES_OPTION) {
			r.chosenCancel();
		} else if (choice == JOptionPane.NO_OPTION) {
			r.chosenOK();
		}
	}

	@Override
	public void showTemporaryText(String text) {
		System.out.println("FIXME: implement CmsUnitManagementPane.showTemporaryText()");
	}

	private int progressID = 0;
	private volatile int progressDisplayValue;
	private volatile int currentProgressMax;

	@Override
	public int initializeProgressDisplay(final String label, final int max) {
		progressLabel = label;
		progressValue = 0;
		progressMax = max;

		setGuiBusy(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				progressBar.setString(label);
				progressBar.setStringPainted(true);
				progressBar.setMinimum(0);
				progressBar.setMaximum(max);
				progressBar.setValue(0);
				progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
				// A maximum of 1 is shown as an indeterminate bar rather than a real fraction.
				progressBar.setIndeterminate(max == 1);
			}
		});

		// The mask keeps the id positive and wraps it before it can overflow, so it never reaches
		// -1, which clearProgress treats as "clear any".
		progressID = (progressID + 1) & 0x0FFFFFFF;

		return progressID;
	}

	private volatile int clearProgressOnDisplay = -1;

	/**
	 * Runs on the event thread. The value is only drawn if no new progress display with a
	 * different maximum has started since displayProgress queued it.
	 */
	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			if (currentProgressMax == progressMax) {
				progressBar.setValue(progressDisplayValue);
				progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
			}
			// Clearing is deferred to here so that the final value is painted first; the id keeps
			// a stale completion from clearing a newer progress display.
			if (clearProgressOnDisplay != -1) {
				int id = clearProgressOnDisplay;
				clearProgressOnDisplay = -1;
				clearProgress(id);
			}
		}
	};

	@Override
	public void displayProgress(final int progress) {
		if (progressMax == -1) return; // ignore calls made before the progress display is initialized
		if (progress == 0)
			Log.warn("CMS", "Displaying progress "+progress+" of "+progressMax);
		// Reaching the maximum schedules the display to be cleared after the last value is shown.
		if (progress >= progressMax) clearProgressOnDisplay = progressID;
		currentProgressMax = progressMax;
		progressDisplayValue = progress;
		SwingUtilities.invokeLater(progressRunnable);
	}

	@Override
	public void clearProgress() {
		clearProgress(-1);
	}

	@Override
	public void clearProgress(int id) {
		// An id of -1 clears unconditionally; otherwise only the display that handed out this id
		// is cleared.
		if (id == -1 || id == progressID) {
			progressBar.setIndeterminate(false);
			setGuiBusy(false);
			progressLabel = null;
			progressMax = -1;
			progressValue = -1;

			try {
				// Sleeps on the calling thread, which is the event thread when reached through
				// progressRunnable, so the full bar stays visible briefly before it is reset.
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}

			progressBar.setValue(0);
			progressBar.setStringPainted(false);
			progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

			resetInProgress = false;
			resetProgress = 0;
		}
	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle,
			boolean initiateProgress) {
		OverrideMessageDialog d = new OverrideMessageDialog(
				ControlCenter.frame, sequenceTitle);
		d.go(this, sequenceTitle, initiateProgress);
	}

	public void emergencyReboot() {

		System.out.println("emergency reboot!");

		try {

			String address = unitData.connectionAddress;
			int connType = 0;
			if ("tcp/mux".equals(unitData.connectionType)) {
				connType = 1;
			}
			if ("modem".equals(unitData.connectionType)) {
				connType = 2;
				// Modem connections encode port and speed into the address as port@speed:address.
				address = commPort + "@" + commSpeed + ":" + address;
			}

			String password = unitData.password;
			byte[] comm_secret = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l',
					'd', 'e', 'r' };

			// An empty or missing password falls back to the built-in secret.
			if (password != null && !"".equals(password)) {
				try {
					comm_secret = password.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					// no-op: we just keep the fallback comm_secret.
				}
			}

			DirectConnectionManager cm = new DirectConnectionManager (address, connType, comm_secret, true);

			// The connection is opened with its own manager, separate from the pane's normal
			// connection, so a reboot can be sent even when that connection is unusable.
			cm.addDisconnectListener(disconnectLock);
			cm.start();
			cm.connect(this);
			// Port 40001 is the channel the info protocol is connected over.
			ConnectionManagerConnection c = cm.getConnection(40001);
			InfoProtocol id = new InfoProtocol(cm, comm_secret, false, true, false);
			id.connect(c);
			id.addListener(new MyInfoPacketHandler());
			id.start();
			// The manager is disconnected right after the command is sent; success here only means
			// the command went out, not that the unit rebooted.
			id.rebootMachine();
			cm.disconnect();
			info(TR.get("The reboot command has been sent to the unit."));

		} catch (Exception ex) {
			alert (TR.get("Unable to perform emergency reboot of") + " " + unitName + ": " + ex);
			ex.printStackTrace();
		}
	}

	private final void sleeep(long ms) {
		try { Thread.sleep(ms); }
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Watchdog thread: once started, it disconnects the pane's connection if stopTimer is not
	 * called within ControlCenter.connectionTimeout seconds.
	 */
	private class ConnectionTimer extends Thread {
		private volatile long timeout;
		private volatile boolean dontTime = true;
		private volatile boolean running = true;

		public void shutDown() {
			running = false;

			synchronized (this) {
				this.notify();
			}
		}

		public void startTimer() {
			// The timeout is absolute wall-clock time; dontTime is cleared only after the deadline
			// is set, so the waiting loop never sees an old deadline.
			timeout = System.currentTimeMillis() + ControlCenter.connectionTimeout * 1000;
			dontTime = false;
			synchronized (this) {
				this.notify();
			}
		}

		public void stopTimer() {
			dontTime = true;
			synchronized (this) {
				this.notify();
			}
		}

		public void run() {
			while (running) {
				synchronized (this) {
					while (running && dontTime) {
						try {
							wait();
						} catch (InterruptedException ex) {
						}
					}
				}

				if (!running) break;

				synchronized (this) {
					// Loops to absorb spurious wakeups; a notify from stopTimer or shutDown ends
					// the wait early.
					while (running && !dontTime && System.currentTimeMillis() < timeout) {
						try {
							wait(timeout - System.currentTimeMillis());
						} catch (InterruptedException ex) {
						}
					}
				}

				// Still timing after the deadline means stopTimer was never called, so the
				// connection is dropped.
				if (!dontTime) {
					Log.info("CMS", "ConnectionTimer: connection took too long, disconnecting.");
					connectionManager.disconnect();
					alert(TR.get("The connection took too long to establish. Disconnecting."));
				}

				dontTime = true;
			}
		}
	}

	@Override
	public boolean canDoLineEffects() {
		if (librarian.getProtocolVersion() >= 9)
			return true;

		return false;
	}

	// Pops open the module re-programming dialog.
	public void reprogramDisplayModules() {

		ModuleReprogrammingDialog d = new ModuleReprogrammingDialog(
				ControlCenter.frame);
		d.show(this);

	}

	public void clearLocalCache() {
		unitData.clearCache();
	}

	@Override
	public LibrarianProtocol getLibrarian() {
		return librarian;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
	}

	@Override
	public String getMessageBoardType() {
		return "fullmatrix";
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public com.seltanex.commandcenter.UnitData getUnitData() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Rectangle[][] getCharacterCells() {
		return null;
	}

	@Override
	public void sourceConfigurationCommand(
			EventsSourceConfigurationCommandPacket p) {
	}

	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}
}

// vim: ts=4 sw=4
