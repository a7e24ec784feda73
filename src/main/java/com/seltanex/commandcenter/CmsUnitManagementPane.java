package com.seltanex.commandcenter;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolartechCommunicator;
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
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.DoubleMappedActionQueue;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.util.WaitLock;
import java.awt.Cursor;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URI;
import com.seltanex.formats.Message;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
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
import java.io.InputStream;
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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.Utilities;
import java.awt.Rectangle;
import java.util.List;
import java.util.Set;
import com.seltanex.util.ProgressListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JTextArea;
import com.seltanex.util.FileUtils;
import com.seltanex.util.RadarConstants;
import java.util.Arrays;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.render.DisplayFontManager;
import java.net.URL;
import java.net.URLConnection;
import com.seltanex.formats.STUPackage;
import java.util.Random;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.SfmString;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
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
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import java.util.Iterator;
import java.util.TimeZone;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.util.GpsPosition;
import com.seltanex.info.InformationDaemon;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import java.awt.Container;
import java.io.UnsupportedEncodingException;
import javax.swing.JFrame;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.TextRequester;


@SuppressWarnings("serial")
public class CmsUnitManagementPane
		extends JLayeredPane
		implements ActionListener, EventsPacketHandler, MediaFetcher,
				OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient,
				CmsUnitManager {
	/**
	 * Both flags are volatile because the connection thread reads them while they are set
	 * elsewhere. userInputReceived gates the wait at the error prompt, and userWantsToAbort is
	 * read once that wait ends.
	 */
	private volatile boolean userWantsToAbort = false;
	private volatile boolean userInputReceived = false;

	private class ControlHandler extends ControlPacketHandler {}

	/**
	 * Runs queued Runnables one at a time, in the order they were enqueued, on its own thread.
	 * Tasks run outside the monitor, so enqueue is never blocked by a long task.
	 */
	private final class Runner extends Thread {
		private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
		private boolean running = true;

		@Override
		public void run() {
			while (running) {
				synchronized (this) {
					// Waits in a loop so that a spurious or early wake-up does not pop from an
					// empty queue.
					while (running && queue.size() == 0) {
						try {
							wait();
						} catch (Exception ex) {
							warn(ex);
						}
					}
				}
				// Checked again after waking, so tasks still queued when stopRunning is called are
				// never run.
				if (running)
					queue.removeFirst().run();
			}
		}

		public void enqueue(Runnable r) {
			synchronized(this) {
				queue.add(r);
				// There is a single consumer thread, so notify is enough to wake it.
				notify();
			}
		}

		public void stopRunning() {
			synchronized(this) {
				running = false;
				// notifyAll wakes the runner even if it is idle in wait, so it can see running is
				// false and exit.
				notifyAll();
			}
		}
	}

	private static final String LOG_ID = "CMS";
	private static final String QP_LIBRARY = "QuickPicks";
	protected static final String BATTERY_SOURCE_ID = "BatteryVoltage";

	private JPanel rootPane, mousePane, scrollPanel;
	private TransparentLabel glassPane;
	private ControlProtocol controlProtocol;
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private SourceProtocol sourceDaemon, oldSourceDaemon;
	private InfoProtocol infoDaemon;
	private SolarNetControlProtocol solarnetControlProtocol;
	private final ControlPacketHandler controlPacketHandler = new ControlHandler();
	private final RemoteFontManager fontManager;

	private JComponent displayPanelContainer;

	private JList<String> activeLibraryList;
	private DefaultListModel<String> activeLibraryListModel;
	private String currentSequence = "";
	private Sequence currentMessage = null;
	private BufferJPanel boardDisplayPanel = null;
	private BufferJPanel previewPanel = null;
	private SequenceRenderer sequenceRenderer = null, previewRenderer = null;
	private Map<String,Sequence> activeLibrarySequences;
	private final ArrayList<String> quickPicks = new ArrayList<String>();

	private MonthCalendar scheduleCalendar;
	private final LinkedList<MonthCalendar>
			laterMonthCalendars = new LinkedList<MonthCalendar>(),
			earlierMonthCalendars = new LinkedList<MonthCalendar>();
	private final Vector<Schedule>
			timeBasedSchedules = new Vector<Schedule>(),
			dataBasedSchedules = new Vector<Schedule>();

	private JPanel calendarPanel;
	private CardLayout calendarLayout;

	private JLabel calendarHeading;

	private DataSourcesListModel dataSourcesListModel;

	private ScheduleEditorFrame
			timeBasedScheduleEditor,
			dataBasedScheduleEditor;

	private JLabel
			statusLabel,
			voltageLabel,
			photoLabel,
			photoLimitLabel,
			timeLabel,
			softwareVersionLabel,
			uptimeLabel,
			currentRuntimeLabel,
			lifetimeRuntimeLabel,
			sizeLabel,
			fpsLabel,
			nowPlayingLabel,
			defaultSequenceLabel,
			runtimeLabel,
			temperatureLabel,
			refreshedLabel,
			compassLabel,
			gpsLabel;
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

	private volatile int signStatusCode = 0;
	private volatile boolean allowMouseClicks = false;

	private volatile String progressLabel = null;
	private volatile int
			progressMax = -1,
			progressValue = -1;
	private int dataFetchSkipCount = -1;

	private boolean
			gpsLabelCanClick = false,
			runtimeLabelCanClick = false,
			canUpgradeFPGA = false;

	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();
	private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();
	private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();
	public MappedActionQueue<String> perpetualConfigurationVariableQueue =
			new MappedActionQueue<String>(false);
	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles =
			new MappedActionQueue<InfoFileManagementPacket>();
	public MappedActionQueue<String> commandResultsQueue =
			new MappedActionQueue<String>();
	public ArrayList<Runnable> fetchRadarQueue = new ArrayList<Runnable>();
	public MappedActionQueue<byte[]> expectingMD5s = new MappedActionQueue<byte[]>();
	public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<Long>();

	private final Runner runner = new Runner();
	boolean settingRadarConfig = false;

	private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

	SolartechCommunicator communicator;
	public final UnitData unitData;
	private DirectConnectionManager connectionManager;
	public MsgUnitConnected connectionStatus;
	private final ConnectionClass connectionToServer;
	private String connectionAddress;
	private final Object disconnectLock = new Object(), inactivityLock = new Object();
	private volatile boolean currentlyConnected = false;
	private volatile long linkQualitySequenceRequestTime = 0;

	public final String unitName;

	//
	// Unit properties.
	//

	public String softwareVersion = "", provisionName = "";
	private String provisionType = null;
	private String provisionVersion = null;
	public int boardWidth, boardHeight;
	private int hardwareFrameDelay;
	private String defaultSequence = "";
	private String overrideMessage = "";
	private int photocellMin = -1, photocellMax = -1;
	private volatile String activeLibraryName = null;

	public String intensityCurveName = "Solar Powered";
	/**
	 * Sixteen brightness steps in ascending order, from 11 up to 860.
	 */
	public int[] intensityCurve = {
			11, 15, 16, 19,
			25, 38, 61, 95,
			140, 194, 256, 328,
			411, 515, 656, 860 };

	public boolean haveNtcip = false;

	public String ntcipControl = "";
	public boolean ntcipEnabled = false;
	public boolean ntcipOn = false;
	public boolean ntcipActive = false;
	public boolean radarIsConfigurable = false;
	public String radarUnits = "";

	public String moduleType;

	//
	// Board properties
	//

	public int rowCount = 3;
	public int modulesPerRow = 8;

	public HashMap<String,String> configurationVariables = new HashMap<String,String>();
	private final HashMap<String,String> defaultConfigurationValues = new HashMap<String,String>();

	public final SpecialEffects specialEffects = new SpecialEffects();

	private String unitSerialNumber = "";
	private String unitSecret = "";

	private int photocellReading = -1;

	private volatile InfoEmsCurrentDataPacket currentEmsData = null;

	public volatile boolean emsDataAvailable = false;

	//
	// Other variables
	//

	private volatile boolean sendingFontListToUnit = false;

	//
	// Reset variables
	//

	private boolean
			resetInProgress = false;
	private int
			resetProgress = 0;
	private volatile boolean
			resetSchedules = false,
			resetMessageLibrary = false,
			resetQuickPicks = false;

	//
	// Data source variables
	//

	private final HashMap<String, Integer> dataSourceSubscriptions, dataSourceSubscriptionIDs;

	public CommandCenter controlCenter;

	private final String commPort, commSpeed;

	private final boolean useDisconnectTimer;

	private long lastMouseAction = 0;
	private volatile boolean noRecentMouseActivity = false;

	//
	// Radar configuration variables
	//

	private final byte[][] radarFileData = new byte[4][];
	private File radarSaveFile = null;
	private String[] fetchedRadarFiles = null;

	//
	// Upgrade variables
	//

	private volatile int upgradeInfoProgress = 0;

	//
	// Other stuff
	//

	private final String[] MONTHS = {
			TR.get("January"),
			TR.get("February"),
			TR.get("March"),
			TR.get("April"),
			TR.get("May"),
			TR.get("June"),
			TR.get("July"),
			TR.get("August"),
			TR.get("September"),
			TR.get("October"),
			TR.get("November"),
			TR.get("December")
	};

	/**
	 * 15 * 60 * 1000 = 900000 ms, which is fifteen minutes.
	 */
	private final long inactivityTime = 15 * 60 * 1000;
	private int serverReconnectionCount = 0;

	public CmsUnitManagementPane(
			CommandCenter center,
			UnitData unitData,
			String commPort,
			String commSpeed,
			boolean disconnect) {
		this.dataSourceSubscriptions = new HashMap<String, Integer>();
		this.dataSourceSubscriptionIDs = new HashMap<String, Integer>();
		this.controlCenter = center;
		this.unitData = unitData;
		this.commPort = commPort;
		this.commSpeed = commSpeed;
		// The disconnect timer is used only when the caller asks for it and App.hasThePower is
		// false.
		this.useDisconnectTimer = ( disconnect && !App.hasThePower );
		this.unitName = unitData.id;
		Log.info(LOG_ID, "opened a new CmsUnitManagementPane for %s", unitName);

		fontManager = new RemoteFontManager();

		// The runner is started before the connection thread so that it exists by the time the
		// connection thread needs it.
		runner.start();

		connectionToServer = new ConnectionClass();
		connectionToServer.start();
	}

	/**
	 * Owns the whole connection lifecycle for this unit. It connects, sends the initial requests,
	 * waits for the link to drop, resets the pane, and then loops to reconnect.
	 */
	private class ConnectionClass extends Thread {
		private volatile boolean running = true;
		private final ConnectionTimer connectionTimer = new ConnectionTimer();
		final boolean debugConnection = false;
		private int requestedReconnectionCount = 0;

		@Override
		public void run() {
			boolean firstTime = true;
			connectionTimer.start();
			// GUI components are built on this thread, before the first connection attempt.
			createGuiComponents();
			while (running) {
				synchronized(disconnectLock) {
					// A status that exists but reports not connected means the server knows the
					// unit is offline. In that case the thread waits for a notification on
					// disconnectLock instead of polling.
					while (connectionStatus != null && !connectionStatus.connected) {
						try {
							disconnectLock.wait();
						} catch (Exception ex) {
							Log.error(LOG_ID, ex);
						}
					}
				}
				Log.info(LOG_ID, "Making the connection loop.");
				try {
					allowMouseClicks = false;
					settingRadarConfig = false;
					// A null status means no session to the server exists, so a fresh one must be
					// made. A non-null, connected status skips straight to the initial requests.
					if (connectionStatus == null) {
						Log.info("COMM", "About to try to make the connection.");
						// The count goes up before every attempt. Once it passes 8, that is after
						// the ninth attempt, the pane disconnects instead of trying again.
						if(serverReconnectionCount > 8) {
							Log.info(LOG_ID, "Server reconnection count is %d, aborting connection loop.", serverReconnectionCount);
							disconnect();
							continue;
						}
						serverReconnectionCount++;
						makeSolarNetConnection();
						// This exception is caught below and ignored, so a unit that is offline
						// simply drops to the disconnect wait.
						if (connectionStatus == null
								|| !connectionStatus.connected) {
							throw new UnitNotConnectedException(TR.get("Unit is not connected to the server."));
						}

					}
					makeInitialRequests();
					connectionTimer.stopTimer();
					// The timer and the SequenceChooser registration are set up only on the first
					// successful pass. Later reconnects reuse the same timer. It fires every 5000
					// ms, starting 1000 ms after start.
					if (firstTime) {
						lastMouseAction = System.currentTimeMillis();
						SequenceChooser.setLibrarian(librarian, unitName);
						SequenceChooser.setMediaFetcher(unitName, CmsUnitManagementPane.this);
						displayRefreshTimer = new Timer(5000, CmsUnitManagementPane.this);
						displayRefreshTimer.setInitialDelay(1000);
					}
					lastMouseAction = System.currentTimeMillis();
					Log.info("COMM", "Set up the refresh timer.");
					updateInfoTimeStampLabel();
					firstTime = false;
					SwingUtilities.invokeLater(
							new Runnable() {
								@Override
								public void run() {
									glassPane.setVisible(false);
								}
							});
					// -1 restarts the fetch-skip counting for the new session.
					dataFetchSkipCount = -1;
					displayRefreshTimer.start();
					// This is set only after the timer has started and the initial requests have
					// succeeded.
					currentlyConnected = true;
					SwingUtilities.invokeLater(
							new Runnable() {
								@Override
								public void run() {
									activeTab();
								}
							});
					Log.info("COMM", "Activated the tab");
				} catch (IOException ex) {
					Log.error("COMM", ex);
					connectionManager.disconnect();
					currentlyConnected = false;
					// Only the first connection attempt prompts the user. Failures on later
					// reconnects are only logged.
					if (firstTime) {
						Log.info(LOG_ID, "Communications error with " + CommandCenter.CMS_NAME + " unit " + unitData.id + ": " + ex.getMessage() + ".");
						Log.warn(LOG_ID, ex);

						userInputReceived = false;
						// A fresh lock per prompt. The loop below blocks this thread until
						// userInputReceived is true. Whatever handles the answer must set that
						// flag and notify on this lock, or this thread never resumes.
						final Object lock = new Object();
						commErrorAbortRetry(TR.get("Communications error with ") + CommandCenter.CMS_NAME + TR.get(" unit ") + unitData.id + ": " + ex.getMessage() + ".", lock);

						synchronized(lock) {
							while(!userInputReceived) {
								try {
									lock.wait();
								} catch(InterruptedException ignored) {
								}
							}
						}

						// If the user aborts, the pane stays disconnected and the reconnect label
						// invites a click to connect.
						if(userWantsToAbort) {
							noRecentMouseActivity = true;
							reconnectLabel.setText(TR.get("Not Connected. (Press here to connect.)"));
						}
					}
				} catch(UnitNotConnectedException ex) {
					// continue looking for a connection
				} catch(Exception | Error ex) {
					Log.warn(LOG_ID, ex);
				}
				Log.info("COMM", "Waiting on the disconnect link.");
				synchronized(disconnectLock) {
					// Blocks while the server link, the unit session and the direct connection are
					// all up. Any disconnect must notify disconnectLock, or this thread will not
					// notice it.
					while (running
							&& connectionStatus != null
							&& connectionStatus.connected
							&& connectionManager.connected) {
						try {
							disconnectLock.wait();
						} catch (InterruptedException ex) {}
					}

				}
				currentlyConnected = false;
				// If the direct connection is still up, only the unit's link to the server was
				// lost. In that case the server is asked to reconnect, at most 10 times in total
				// across reconnects. Otherwise the status is cleared so the next pass builds a new
				// server connection.
				if(connectionManager.connected) {
					showConnectingStatus(TR.get(
							"The server has lost the connection to the unit. " +
									"Awaiting reconnection."));
					if(requestedReconnectionCount < 10) {
						MsgRequestReconnect r = new MsgRequestReconnect();
						try {
							requestedReconnectionCount++;
							solarnetControlProtocol.sendMessage(r);
						} catch (Exception ex) {
							Log.warn(LOG_ID, ex);
						}
					}
				} else {
					// Clearing the status sends the next loop into makeSolarNetConnection instead
					// of the wait at the top.
					connectionStatus = null;
				}
				// The overlay is reshown and the busy state cleared on the event thread, because
				// Swing components must not be touched from here.
				SwingUtilities.invokeLater(
						new Runnable() {
							@Override
							public void run() {
								glassPane.setVisible(true);
								clearProgress();
								setGuiBusy(false);
							}
						});
				try {
					Log.info(LOG_ID, "%s Connection down, resetting in preparation for reconnect.", unitName);
					// -1 marks that no link-quality request is pending for the old session.
					linkQualitySequenceRequestTime = -1;
					// State from the lost session is dropped so that the values from the reconnect
					// start from empty.
					configurationVariables.clear();
					currentSequence = "";
					currentMessage = null;
					if (displayRefreshTimer != null) {
						displayRefreshTimer.stop();
					}
					if (sequenceRenderer != null) {
						Sequence s1 = sequenceRenderer.getSequence();
						// A blank sequence is installed before the old one is disposed, so the
						// renderer never holds a disposed sequence.
						sequenceRenderer.setSequence(new BlankSequence());
						sequenceRenderer.setRender(false);
						if (s1 != null) {
							s1.dispose();
						}
					}
					if (previewRenderer != null) {
						Sequence s1 = previewRenderer.getSequence();
						previewRenderer.setRender(false);
						if (s1 != null) {
							s1.dispose();
						}
					}
					// The unit menu is shared, so it is disabled only when this pane is the one
					// currently shown.
					if (controlCenter.getCurrentPane() == CmsUnitManagementPane.this) {
						controlCenter.enableCmsUnitMenu(false);
					}
					if (boardDisplayPanel != null) {
						boardDisplayPanel.clearBoard();
					}
					if (previewPanel != null) {
						previewPanel.clearBoard();
					}
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
				try {
					// This short pause keeps the loop from spinning when reconnection fails
					// immediately.
					Thread.sleep(500);
				} catch (InterruptedException ex) {}
			}
		}
		private void makeInitialRequests() throws IOException {
			showConnectingStatus("Requesting initial information...");

			// The 13 is the number of steps the progress display counts for the initial load.
			initializeProgressDisplay(PROGRESS_INITIATING, 13);

			// Starts a fresh map, so sequences from an earlier connection are not kept.
			activeLibrarySequences = new HashMap<String, Sequence>();

			displayDriver.everythingWorkingPerfectly();
			displayDriver.queryCapabilities();
			Log.info("COMM", "Requested the initial capabilities.");

			infoDaemon.getPhotocellLimits();
			infoDaemon.requestConfiguration("Software Version");
			infoDaemon.requestConfiguration("Uptime");
			infoDaemon.requestConfiguration("Current Runtime");
			infoDaemon.requestConfiguration("Lifetime Runtime");
			infoDaemon.requestConfiguration("Web Interface Username");
			infoDaemon.requestConfiguration("Web Interface Password");
			infoDaemon.requestConfiguration("Intensity Curve Name");
			infoDaemon.requestConfiguration("Intensity Curve");
			// Frames per second is requested only in the agile build, so the request list changes
			// with that flag.
			if (SolartechVsAgile.agility)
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
			infoDaemon.requestConfiguration("Character Cells");
			infoDaemon.requestConfiguration("Can Upgrade FPGA");
			infoDaemon.requestConfiguration("EMS Data Available");
			infoDaemon.requestConfiguration("Display Intensity Override");
			infoDaemon.requestConfiguration("Scrolling Enabled");
			infoDaemon.requestConfiguration("Pixel Failure Data Available");
			infoDaemon.requestConfiguration("Modules Can Do Pixel Failure Detection");
			infoDaemon.requestConfiguration("Incremental Pixel Failure Detection Mode");
			// Asks for change notifications after the one-time reads, so later changes to these
			// variables are pushed without polling.
			infoDaemon.requestConfigurationNotification(true);

			Log.info("COMM", "requested the config variables.");
			infoDaemon.getTime();

			fontManager.prefetchFonts();

			librarian.queryActiveLibrary();
			librarian.requestItemList();
			librarian.requestLibraryItemList("QuickPicks");

			scheduler.requestScheduleList();

			// v1 of the dlrp didn't have the default sequence.
			if (scheduler.getProtocolVersion() >= 2) {
				scheduler.requestDefaultSequence();
				scheduler.requestOverrideSequence();
			}
			else {
				defaultSequenceLabel.setText(TR.get("Default Message: unavailable."));
			}

			dataSourcesListModel = new RealDataSourcesListModel(sourceDaemon);

			// Outgoing packets are turned on only after all initial requests have been queued.
			if (secureProtocol != null) {
				secureProtocol.enablePacketSending(true);
			}

			// Sleep for a bit and then send a sequence request to gauge the link quality.
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException e1) {}
			try {
				// The time is taken just before the request so the round trip to the "_blank"
				// reply can be measured from it.
				linkQualitySequenceRequestTime = System.currentTimeMillis();
				librarian.requestItem("_blank");
			}
			catch (IOException ex) {
				connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
			};
		}

		/**
		 * Order matters: the protocols and the WaitLock must exist before the connection can
		 * deliver a connection status reply, and login has to finish before the organization and
		 * unit are chosen. Any failure is only logged, so the caller has to check isConnected
		 * afterwards.
		 */
		private void makeSolarNetConnection() {
			try {
				setupSecureProtocols();

				connectionStatusLock = new WaitLock();

				// Drops an earlier manager so that only one connection to the server is ever open.
				if (connectionManager != null)
					connectionManager.disconnect();
				connectionManager = new DirectConnectionManager(CommandCenter.getCurrentServer(), 5, null, true);
				connectionManager.addDisconnectListener(disconnectLock);
				connectionManager.start();
				connectionManager.connect(CmsUnitManagementPane.this);

				connectionTimer.startTimer();

				// Channel 2001 of the connection is the one handed to the SolarNet login.
				ConnectionManagerConnection c = connectionManager.getConnection(2001);

				SolarNetLogin.connect(secureProtocol, c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, softwareVersion);

				// The organization is switched only when the unit belongs to a different one than
				// the control center's current organization.
				if (!unitData.solarnetOrganization.equals(CommandCenter.currentSolarNetOrganizationID)) {
					MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
					msg.organization = CommandCenter.currentSolarNetOrganizationID;
					solarnetControlProtocol.sendMessage(msg);
				}

				MsgSetCurrentUnit scu = new MsgSetCurrentUnit();
				scu.unitID = unitData.solarnetID;
				// The unit is selected without passthrough.
				scu.passthrough = false;
				solarnetControlProtocol.sendMessage(scu);
				communicator = new SolartechCommunicator(secureProtocol, unitData);
				fontManager.setCommunicator(communicator);

				// Blocks for at most ten seconds. If it times out, it returns without the status
				// being set.
				connectionStatusLock.waitUntilFinished(10000);
			}
			catch (Exception ex) {
				Log.warn("CMS", ex);
			}
		}

		/**
		 * Builds the protocol stack once per pane. On later calls it reuses the existing
		 * SecureProtocol, whose listeners are already attached. The number given to each protocol
		 * is its channel on the secure link: 0 control, 1 info, 2 librarian, 3 sources, 4 SolarNet
		 * control, 16 display driver and 32 scheduler.
		 */
		private void setupSecureProtocols() {
			if (secureProtocol == null) {
				// The connectionManager passed here is the one that exists at this point; on the
				// first connection it is still null.
				secureProtocol = new SecureProtocol(connectionManager, false, true);

				ControlProtocol cp = new ControlProtocol(secureProtocol, 0);
				secureProtocol.setControlProtocol(cp);
				controlProtocol = cp;
				cp.addListener(controlPacketHandler);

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

				SolarNetControlProtocol sncp = new SolarNetControlProtocol(secureProtocol, 4);
				secureProtocol.setSolarNetControlProtocol(sncp);
				solarnetControlProtocol = sncp;
				sncp.addListener(new MySolarnetControlPacketHandler());

				// The read loop of the secure protocol runs on its own thread, so this connecting
				// thread is not blocked.
				new Thread() {
					public void run() {
						secureProtocol.run();
					}
				}.start();
			}
		}
	}

	@Override
	public void close() {
		controlCenter.removeUnit(this);
	}

	// Switches the wait cursor and the click gate together on the Swing event thread, so this may
	// be called from network threads. Clicks stay blocked from a busy call until the matching
	// non-busy call has run.
	public void setGuiBusy(boolean busy) {
		Runnable setBusy = new Runnable() {
			public void run() {
				if (busy) {
					mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					allowMouseClicks = false;
				}
				else {
					mousePane.setCursor(Cursor.getDefaultCursor());
					allowMouseClicks = true;
				}
			}
		};

		SwingUtilities.invokeLater(setBusy);
	}

	public WaitLock connectionStatusLock;

	public boolean isConnected() {
		return currentlyConnected;
	}


	@Override
	public void activeTab() {
		setCmsMenuState();
	}


	@Override
	public void inactiveTab() {
	}


	// Rebuilds the unit menu only when this pane is the one currently shown, so a background tab
	// receiving updates never changes the menus of the visible unit. While disconnected the whole
	// unit menu is disabled and nothing else is touched, because the protocol objects may still be
	// null.
	private void setCmsMenuState() {
		if (controlCenter.getCurrentPane() == this) {
			controlCenter.enableCmsUnitMenu(currentlyConnected);
			if (!currentlyConnected)
				return;

			controlCenter.menuItemBatteryOffset.setEnabled(!emsDataAvailable);

			if (softwareVersionEarlierThan("1.9.3")) {
				controlCenter.disableIntensityCurveMenuItem();
			}

			// Module testing needs display driver protocol version 2 or higher.
			if (displayDriver.getProtocolVersion() < 2) {
				controlCenter.menuItemModuleTest.setEnabled(false);
			}
			else
				controlCenter.menuItemModuleTest.setEnabled(true);

			setAdaptiveBlankingMenu();
			setModuleTypeMenu();
			setNtcipMenu();
			setRadarMenu();
			setFontSetMenuFromFontList();
			setFlashingBeaconsMenu();

			if ("modem".equals(unitData.connectionType))
				controlCenter.menuItemDialASign.setEnabled(false);

			controlCenter.menuItemPhotocellOverride.setEnabled(softwareVersionLaterThan("2.2.1"));
			// Scrolling is offered only on software later than 2.2.2 and when the module type is
			// known and is none of V3, V4 or V5. An empty moduleType counts as unknown; a null
			// moduleType passes these checks.
			controlCenter.menuItemScrollingEnabled.setEnabled(softwareVersionLaterThan("2.2.2") && !"".equals(moduleType) && !"V3".equals(moduleType) && !"V4".equals(moduleType) && !"V5".equals(moduleType));
			setIncrementalPixelFailureDetectionMenu();
		}
	}

	// The pixel failure detection menu is enabled only when the unit reports "Modules Can Do Pixel
	// Failure Detection" as exactly "true"; a missing value disables it. Any mode other than
	// "always" or "off", including null, selects Optimal.
	private void setIncrementalPixelFailureDetectionMenu() {
		if ("true".equals(configurationVariables.get("Modules Can Do Pixel Failure Detection"))) {
			controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(true);
			
			String mode = configurationVariables.get("Incremental Pixel Failure Detection Mode");
			
			if ("always".equals(mode)) controlCenter.menuItemIPFDAlways.setSelected(true);
			else if ("off".equals(mode)) controlCenter.menuItemIPFDOff.setSelected(true);
			else controlCenter.menuItemIPFDOptimal.setSelected(true); // The default - if anything else is set.
		}
		else controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(false);
	}

	// Maps the unit's "Power Saving Mode" string to the adaptive blanking radio items: "true"
	// selects On, "on" selects Force, and any other value, including null when the variable has
	// not arrived yet, selects Off.
	private void setAdaptiveBlankingMenu() {
		String psm = configurationVariables.get("Power Saving Mode");

		if ("true".equals(psm)) controlCenter.menuItemAdaptiveBlankingOn.setSelected(true);
		else if ("on".equals(psm)) controlCenter.menuItemAdaptiveBlankingForce.setSelected(true);
		else controlCenter.menuItemAdaptiveBlankingOff.setSelected(true); // The default - if anything else is set.
	}

	/**
	 * Records the unit connection status reported by SolarNet and wakes up anyone waiting for it.
	 */
	private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
		@Override
		public void connectedToUnit(MsgUnitConnected msg) {
			// The status is stored, waiters on disconnectLock are woken and connectionStatusLock
			// is released under one lock, so a thread woken here always sees the new status.
			synchronized (disconnectLock) {
				connectionStatus = msg;
				disconnectLock.notifyAll();
				// Releases makeSolarNetConnection, which waits up to ten seconds for this reply.
				connectionStatusLock.finish();
			}
		}
	}


private void setModuleTypeMenu()
{
    // An empty module type only disables the menu. Any value that matches none of the cases leaves
    // the previous radio selection in place.
    if("".equals(moduleType))
    {
        // disable module type menu
        controlCenter.menuItemModuleType.setEnabled(false);
    }

    if("V3".equals(moduleType))
    {
        controlCenter.menuItemV3.setSelected(true);
    }
    if("V4".equals(moduleType))
    {
        controlCenter.menuItemV4.setSelected(true);
    }
    if("V5".equals(moduleType))
    {
        controlCenter.menuItemV5.setSelected(true);
    }
    if("V3 HD".equals(moduleType))
    {
        controlCenter.menuItemV3HD.setSelected(true);
    }
    if("V4 HD".equals(moduleType))
    {
        controlCenter.menuItemV4HD.setSelected(true);
    }
    if("V6 19mm".equals(moduleType))
    {
        controlCenter.menuItemV6_19.setSelected(true);
    }
    if("V6 38mm".equals(moduleType))
    {
        controlCenter.menuItemV6_38.setSelected(true);
    }
}

private void setNtcipMenu()
{
    controlCenter.enableNtcipMenu(haveNtcip);
    // The Disabled selection wins over ntcipOn whenever NTCIP is not enabled.
    if(ntcipEnabled)
    {
        if(ntcipOn)
        {
            controlCenter.menuItemNtcipOn.setSelected(true);
        }
        else
        {
            controlCenter.menuItemNtcipOff.setSelected(true);
        }
    }
    else
    {
        controlCenter.menuItemNtcipDisabled.setSelected(true);
    }
}

private void setRadarMenu()
{
    controlCenter.enableRadarMenu(radarIsConfigurable);
    // Any value other than exactly "KPH", including null or empty, selects MPH.
    if("KPH".equals(radarUnits))
    {
        controlCenter.menuItemRadarKph.setSelected(true);
    }
    else
    {
        controlCenter.menuItemRadarMph.setSelected(true);
    }
}

private void setFlashingBeaconsMenu()
{
    String fb=configurationVariables.get("Flashing Beacons Control");

    // A missing variable or any unknown value selects Off.
    if("on".equals(fb))
    {
        controlCenter.menuItemFlashingBeaconsOn.setSelected(true);
    }
    else if("auto".equals(fb))
    {
        controlCenter.menuItemFlashingBeaconsAuto.setSelected(true);
    }
    else
    {
        controlCenter.menuItemFlashingBeaconsOff.setSelected(true);
    }
}

@Override
public void showConnectingStatus(String info)
{
    reconnectLabel.setText(info);
}

@Override
public void disconnect()
{
    // Setting this makes every forwarding handler drop events, and the next click on the pane
    // starts a reconnect.
    noRecentMouseActivity=true;

    if(displayRefreshTimer!=null)
    {
        displayRefreshTimer.stop();
    }

    connectionToServer.connectionTimer.stopTimer();

    // The text tells the user to click. That click arrives in mouseClicked, which reconnects
    // because noRecentMouseActivity is now true.
    reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));//$NON-NLS-1$
    if(connectionManager!=null)
    {
        connectionManager.disconnect();
    }
}


@Override
public void finish()
{
    runner.stopRunning();
}


public void temporarilyDisconnect()
{
    noRecentMouseActivity=true;

    if(displayRefreshTimer!=null)
    {
        displayRefreshTimer.stop();
    }

    connectionToServer.connectionTimer.stopTimer();

    reconnectLabel.setText(TR.get("Disconnected due to inactivity. Click here to reconnect."));//$NON-NLS-1$
    // Unlike disconnect(), this assumes connectionManager has already been set.
    connectionManager.disconnect();
}


public void notifyOfMouseMovement()
{
    // This only stamps the time. The idle check that reads it is outside this class.
    lastMouseAction=System.currentTimeMillis();
}


@Override
public void mouseMoved(MouseEvent ev)
{
    // Events are forwarded only while clicks are allowed and the pane has not gone idle. The same
    // two checks guard every forwarding handler.
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}

    
@Override
public void mouseDragged(MouseEvent ev)
{
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}


@Override
public void mousePressed(MouseEvent ev)
{
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}

    
@Override
public void mouseReleased(MouseEvent ev)
{
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}


@Override
public void mouseEntered(MouseEvent ev)
{
    Object source=ev.getSource();
    
    // The GPS and runtime labels only switch the hand cursor. Their enter and exit events are not
    // forwarded, so the target tracking in redispatchEvent does not see them.
    if(source==gpsLabel)
    {
        if(allowMouseClicks)
        {
            if(gpsLabelCanClick)
            {
                mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }
    
    else if(source==runtimeLabel)
    {
        if(allowMouseClicks)
        {
            if(runtimeLabelCanClick)
            {
                mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }
    
    else
    {
        if(allowMouseClicks)
        {
            if(!noRecentMouseActivity)
            {
                redispatchEvent(ev);
            }
        }
    }
}


@Override
public void mouseExited(MouseEvent ev)
{
    Object source=ev.getSource();
    
    if(source==gpsLabel)
    {
        if(allowMouseClicks)
        {
            if(gpsLabelCanClick)
            {
                // A null cursor makes mousePane inherit its parent's cursor again.
                mousePane.setCursor(null);
            }
        }
    }
    
    else if(source==runtimeLabel)
    {
        if(allowMouseClicks)
        {
            if(runtimeLabelCanClick)
            {
                mousePane.setCursor(null);
            }
        }
    }
    
    else
    {
        if(allowMouseClicks)
        {
            if(!noRecentMouseActivity)
            {
                redispatchEvent(ev);
            }
        }
    }
}


@Override
public void mouseClicked(MouseEvent ev)
{
    Object source=ev.getSource();
    
    if(source==gpsLabel)
    {
        if(gpsLabelCanClick)
        {
            try
            {
                String gpsData=configurationVariables.get("GPS Data");
                
                // GPS Data must be a pair separated by a comma, such as "lat, lon". Null, empty,
                // "No Fix" and "N/A" are skipped without any message.
                if(gpsData!=null && !"".equals(gpsData) && !"No Fix".equals(gpsData) && !"N/A".equals(gpsData) && gpsData.indexOf(',')!=-1)
                {
                    // The split is on comma plus space. A value like "40.1,-111.6" passes the
                    // indexOf check but gives a single element and shows the bad-data message.
                    String[] data=gpsData.split(", ");
                    
                    if(data.length>=2)
                    {
                        StringBuffer url=new StringBuffer();
                        
                        url.append("http://maps.google.com/maps?q=");
                        url.append(formatGpsReadingForGoogle(data[0],true));
                        url.append('+');
                        url.append(formatGpsReadingForGoogle(data[1],false));

                        Desktop.getDesktop().browse(new URI(url.toString()));
                    }
                    else
                    {
                        showText(TR.get("Unable to map location: bad data.")+" (\""+gpsData+"\")");
                    }
                }
            }
            catch (Exception ex)
            {
                showText(TR.get("Unable to launch web browser:")+" "+ex);
            }
        }
    }
    
    else if(source==runtimeLabel)
    {
        // The dialog is created on first use and reused after that. Data arrives through
        // fetchEmsLog, which does not depend on gpsLabelCanClick.
        if(historicalPowerGraphDialog==null)
        {
            historicalPowerGraphDialog=new HistoricalPowerGraphDialog(CommandCenter.frame);
        }
        fetchEmsLog();
    }
    
    else
    {
        // While the pane is idle, any click outside the two labels only starts reconnection and is
        // not forwarded. Both flags are reset on the event thread under inactivityLock, and
        // notifyAll wakes whatever is waiting for the state to change.
        if(noRecentMouseActivity)
        {
            // Resetting lastMouseAction first means the inactivity check does not disconnect again
            // right away.
            lastMouseAction=System.currentTimeMillis();
            
            serverReconnectionCount=0;
            
            reconnectLabel.setText(TR.get("     Reconnecting...     "));//$NON-NLS-1$
            SwingUtilities.invokeLater
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(inactivityLock)
                        {
                            // allowMouseClicks goes back to false here, so clicks stay blocked
                            // until the waiting side turns them on again once it is connected.
                            allowMouseClicks=false;
                            noRecentMouseActivity=false;
                            inactivityLock.notifyAll();
                        }
                    }
                }
            );
        }
        else if(allowMouseClicks)
        {
            redispatchEvent(ev);
        }
    }
}


private Component lastRedispatchedComponent=null;


// Forwards a glass pane mouse event to the deepest component beneath it, and sends
// exit/enter events when the target component changes.
private void redispatchEvent(MouseEvent ev)
{
    // Every forwarded event counts as activity and pushes back the idle disconnect.
    lastMouseAction=System.currentTimeMillis();    

    Point glassPanePoint=ev.getPoint();
    Point containerPoint=SwingUtilities.convertPoint(glassPane,glassPanePoint,rootPane);   

    // A point above or left of rootPane finds no component, and lastRedispatchedComponent stays as
    // it was, so no exit event is sent for it.
    if(containerPoint.y>=0 && containerPoint.x>=0)
    {
        Component component=SwingUtilities.getDeepestComponentAt(rootPane,containerPoint.x,containerPoint.y);

        Point componentPoint=null;

        if(component!=null)
        {
            componentPoint=SwingUtilities.convertPoint(glassPane,glassPanePoint,component);
            // The event is rebuilt with the target as its source and its coordinates in the
            // target's frame. Dispatching the original glass pane event would hit the wrong
            // component at the wrong point.
            component.dispatchEvent(new MouseEvent(component,ev.getID(),ev.getWhen(),ev.getModifiers(),componentPoint.x,componentPoint.y,ev.getClickCount(),ev.isPopupTrigger()));
        }

        // On a target change the exit goes to the old component and the enter to the new one. The
        // enter event reuses componentPoint, which is relative to the old component when there was
        // one, so the new component sees the old coordinates.
        if(lastRedispatchedComponent!=component)
        {
            if(lastRedispatchedComponent!=null)
            {
                componentPoint=SwingUtilities.convertPoint(glassPane,glassPanePoint,lastRedispatchedComponent);
                lastRedispatchedComponent.dispatchEvent(new MouseEvent(lastRedispatchedComponent,MouseEvent.MOUSE_EXITED,ev.getWhen(),ev.getModifiers(),componentPoint.x,componentPoint.y,ev.getClickCount(),ev.isPopupTrigger()));
            }

            if(component!=null)
            {
                component.dispatchEvent(new MouseEvent(component,MouseEvent.MOUSE_ENTERED,ev.getWhen(),ev.getModifiers(),componentPoint.x,componentPoint.y,ev.getClickCount(),ev.isPopupTrigger()));
            }
        }
        lastRedispatchedComponent=component;
    }
}

    ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<SchedulerInformationPacket>();

	
    private final void createGuiComponents() {
	// On NTCIP connections, scheduling, import/export, radar, instant message and library editing
	// controls are disabled. Only viewing, default selection, blanking, deletion and status
	// refresh stay usable.
	boolean ntcip = "ntcip".equals(unitData.connectionType);
	
	// The same label serves as both the glass pane and the reconnect notice. It sits on layer 1,
	// above the root pane on layer 0 and below the mouse pane added on layer 2.
	glassPane = reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
	add(glassPane, new Integer(1));

	rootPane = new JPanel();
	add(rootPane, new Integer(0));
	rootPane.setLayout(new BoxLayout(rootPane, BoxLayout.PAGE_AXIS));
	rootPane.setOpaque(true);
	


	// Create the board display panel
	displayPanelContainer = new JPanel();
	displayPanelContainer.setOpaque(false);
	displayPanelContainer.setLayout(new BoxLayout(displayPanelContainer, BoxLayout.LINE_AXIS));
	rootPane.add(displayPanelContainer);

	displayPanelContainer.add(Box.createHorizontalGlue());

	boardDisplayPanel = new BufferJPanel(12, 9);
	boardDisplayPanel.setLedColor(255,204,0);
	boardDisplayPanel.setType(unitData.mbType);
	boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(
	    BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
					       BorderFactory.createLoweredBevelBorder()),
	    BorderFactory.createLineBorder(Color.BLACK,2)));
	
	displayPanelContainer.add(boardDisplayPanel);
	displayPanelContainer.add(Box.createHorizontalGlue());

	previewPanel = new BufferJPanel(12, 9);
	previewPanel.setLedColor(0x66,0xbb,0xff);
	previewPanel.setType(unitData.mbType);
	displayPanelContainer.add(previewPanel);
	previewPanel.setBorder(BorderFactory.createCompoundBorder(
	    BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
					       BorderFactory.createLoweredBevelBorder()),
	    BorderFactory.createLineBorder(Color.BLACK,2)));
	displayPanelContainer.add(Box.createHorizontalGlue());


	JPanel bodyPanel = new JPanel();
	bodyPanel.setOpaque(false);
	bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.LINE_AXIS));
	rootPane.add(bodyPanel);

	JPanel leftColumn = new JPanel();
	leftColumn.setOpaque(false);
	leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.PAGE_AXIS));
	
	bodyPanel.add(leftColumn);

	JPanel schedulePanel = new JPanel();
	schedulePanel.setOpaque(false);
	schedulePanel.setAlignmentX(LEFT_ALIGNMENT);
	schedulePanel.setAlignmentY(TOP_ALIGNMENT);

	leftColumn.add(schedulePanel);
	schedulePanel.setBorder(BorderFactory.createTitledBorder(CommandCenter.CMS_NAME + TR.get(" Schedule")));
	schedulePanel.setLayout(new BoxLayout(schedulePanel, BoxLayout.PAGE_AXIS));

	scheduleCalendar = new MonthCalendar(this, System.currentTimeMillis(), fontManager, scheduler, dataSourcesListModel);
	scheduleCalendar.setEnabled(!ntcip);

	// Calendar header panel with arrows.
	JPanel headerPanel = new JPanel();
	headerPanel.setOpaque(false);
	schedulePanel.add(headerPanel);
	headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.LINE_AXIS));

	JButton button = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
	button.setMargin(new Insets(1,1,1,1));
	headerPanel.add(button);

	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // The arrows page the card layout of month calendars. Each card is keyed by its
		    // heading, as added below.
		    goToPreviousCalendar();
		}
	    });
	button.setEnabled(!ntcip);


	headerPanel.add(Box.createHorizontalGlue());
	calendarHeading = new JLabel(scheduleCalendar.getHeading());
	headerPanel.add(calendarHeading);
	headerPanel.add(Box.createHorizontalGlue());

	button = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
	button.setMargin(new Insets(1,1,1,1));
	headerPanel.add(button);

	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    goToNextCalendar();
		}
	    });
	button.setEnabled(!ntcip);


	calendarLayout = new CardLayout();
	calendarPanel = new JPanel(calendarLayout);
	schedulePanel.add(calendarPanel);
	calendarPanel.setMaximumSize(scheduleCalendar.getMaximumSize());
	calendarPanel.setAlignmentX(0.5f);
	// The card name is the calendar heading, so other cards must use their own headings to be
	// found again.
	calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
	scheduleCalendar.setAlignmentX(0.5f);

	// The calendar is not filled in here. The update is queued until a scheduler information
	// packet arrives, because the schedules are not known yet.
	schedulerInformationPacketQueue.add(new Runnable() {public void run() { setScheduleCalendar(); }});

	JPanel sbp = new JPanel();
	sbp.setOpaque(false);
	schedulePanel.add(sbp);
	sbp.setLayout(new BoxLayout(sbp, BoxLayout.LINE_AXIS));

	// "edit button"
	button = new JButton(TR.get("Schedules"));
	sbp.add(button);

	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    if(timeBasedScheduleEditor == null) {
			// 1: time-based schedules
			timeBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Schedules"), new TreeSet<Schedule>(timeBasedSchedules), 1);
			
			librarian.addListener(timeBasedScheduleEditor.editor.librarianPacketHandler);
			scheduler.addListener(timeBasedScheduleEditor.editor.schedulerPacketHandler);
		    }
			
		    // This runs on every click, not only when the editor is first created.
		    setEventScheduleEditor();
		    timeBasedScheduleEditor.frame.setVisible(true);
		}
	    });
	button.setEnabled(!ntcip);
	sbp.add(Box.createHorizontalGlue());
	
	// import button
	button = new JButton(TR.get("Import"));
	sbp.add(button);
	button.setEnabled(!ntcip);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JFileChooser fileChooser = new JFileChooser();
		    fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"), "stb"));
		    fileChooser.setSelectedFile(new File("schedules.stb"));
		    fileChooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Schedule Bundle Directory",".")));
		    int ret = fileChooser.showOpenDialog(CommandCenter.frame);
		    if(ret == JFileChooser.APPROVE_OPTION) {
			try {
			    File file = fileChooser.getSelectedFile();

			    if(!file.exists()) {
				alert(TR.get("Unable to load file: no such file."));
				return;
			    }

			    String ext = ExtensionFilter.getExtension(file);
			    // check for the correct extension
			    if(!"stb".equals(ext)) {
				alert(TR.get("You can only import schedules from .stb files."));
				return;
			    }

			    // The stream is closed only after the bundle has parsed. A parse exception skips
			    // the close and falls through to the alert below.
			    final InputStream in = new BufferedInputStream(new FileInputStream(file));
			    final ScheduleBundle bundle = new ScheduleBundle(in);
			    in.close();
			    final Vector<Schedule> schedules = bundle.getSchedules();
			    // Check for conflicts between the new schedules and the existing ones
			    boolean conflict = false;
			    // Scanning stops at the first conflict found against either the time-based or the
			    // data-based list.
			    for(Schedule s : schedules) {
				for(Schedule cs : timeBasedSchedules) {
				    if(s.conflicts(cs)) {
					conflict = true;
					break;
				    }
				}
				if(conflict) {
				    break;
				} else {
				    for(Schedule cs : dataBasedSchedules) {
					if(s.conflicts(cs)) {
					    // The low battery warning schedule is exempt, so importing a bundle never
					    // forces the clear-or-merge choice just because that warning exists on the
					    // unit.
					    if("BatteryVoltage".equals(cs.getSourceID()) && "Low Battery Warning".equals(cs.getScheduledSequence())) {
						// The low battery warning schedule does not count as a conflict.
					    } else {
						conflict=true;
						break;
					    }
					}
				    }
				    if(conflict) {
					break;
				    }
				}
			    }


			    if(conflict) {
				// pop up choosers
				presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"),
					      new ChoiceRequester() {
						  public void chosenOK() {
						      // import non-conflicting schedules only.
						      try {
							  importSchedules(schedules);
						      } catch(IOException ex) {
							  alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
						      }
						  }

						  public void chosenCancel() {
						      // delete existing schedules before importing.
						      try {
							  // Each schedule is cancelled on the unit before the local lists are
							  // cleared. If a cancel throws, the remaining schedules are left in
							  // place and the exception is only logged, but the import is still
							  // attempted.
							  for(Schedule s : timeBasedSchedules) {
							      scheduler.cancelSchedule(s);
							  }
							  timeBasedSchedules.clear();
							  for(Schedule s : dataBasedSchedules) {
							      scheduler.cancelSchedule(s);
							  }
							  dataBasedSchedules.clear();
						      } catch(IOException ex) {warn(ex);}
						      
						      try {
							  importSchedules(schedules);
						      } catch(IOException ex) {
							  alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
						      }
						  }
					      });
			    } else {
				// no conflicts, just import all.
				importSchedules(schedules);
			    }
			} catch(IOException ex) {
			    warn(ex);
			    alert(TR.get("Unable to load messages from file: ") + ex);
			}
		    }
		}
	    });

	sbp.add(Box.createRigidArea(new Dimension(16,1)));

	// export button
	button = new JButton(TR.get("Export"));
	sbp.add(button);
	button.setEnabled(!ntcip);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JFileChooser fileChooser = new JFileChooser();
		    fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"), "stb"));
		    fileChooser.setSelectedFile(new File("schedules.stb"));
		    fileChooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Schedule Bundle Directory",".")));
		    int ret = fileChooser.showSaveDialog(CommandCenter.frame);
		    if(ret == JFileChooser.APPROVE_OPTION) {
			// The chosen directory is remembered only on export. Import reads this preference but
			// never updates it.
			CommandCenter.preferences.put("Schedule Bundle Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
			File f = fileChooser.getSelectedFile();
			String ext = ExtensionFilter.getExtension(f);
			// A missing or different extension gets ".stb" appended. For example, "plan.txt"
			// becomes "plan.txt.stb".
			if(!"stb".equals(ext))
			    f = new File(f.getPath() + ".stb");
			try {
			    OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			    ScheduleBundle bundle = new ScheduleBundle();
			    // Time-based and data-based schedules go into one bundle, which is the same single
			    // list that import later reads back.
			    for(Schedule s : timeBasedSchedules) {
				bundle.add(s);
			    }
			    for(Schedule s : dataBasedSchedules) {
				bundle.add(s);
			    }
			    bundle.write(out, -1);
			    out.close();
			} catch(IOException ex) {
			    warn(ex);
			    alert(TR.get("Unable to export schedules:") + " " + ex);
			}
		    }

		}
	    });

	sbp.add(Box.createRigidArea(new Dimension(16,1)));
	sbp.add(Box.createHorizontalGlue());

	// "event button"
	button = new JButton(TR.get("Events"));
	sbp.add(button);
	button.setEnabled(!ntcip);
	button.setAlignmentX(0.5f);
	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    if(dataBasedScheduleEditor == null) {
			// 2: data-based schedules
			dataBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Data-based Events"), new TreeSet<Schedule>(dataBasedSchedules), 2);
			
			librarian.addListener(dataBasedScheduleEditor.editor.librarianPacketHandler);
			scheduler.addListener(dataBasedScheduleEditor.editor.schedulerPacketHandler);
		    }
			
		    setEventScheduleEditor();
		    dataBasedScheduleEditor.frame.setVisible(true);
		}
	    });



	JPanel unitPanel = new JPanel();
	unitPanel.setOpaque(false);
	unitPanel.setAlignmentX(LEFT_ALIGNMENT);
	leftColumn.add(unitPanel);
	unitPanel.setBorder(BorderFactory.createTitledBorder(CommandCenter.CMS_NAME + " Information"));
	unitPanel.setLayout(new BoxLayout(unitPanel, BoxLayout.PAGE_AXIS));


	JPanel msp =  new JPanel();
	msp.setOpaque(false);
	unitPanel.add(msp);
	msp.setLayout(new BoxLayout(msp, BoxLayout.LINE_AXIS));
	msp.setAlignmentX(LEFT_ALIGNMENT);

	JPanel labelPanel = new JPanel();
	labelPanel.setOpaque(false);
	msp.add(labelPanel);
	labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));
	labelPanel.setAlignmentX(LEFT_ALIGNMENT);

	JPanel statusPanel = new JPanel();
	statusPanel.setOpaque(false);
	statusPanel.setAlignmentX(LEFT_ALIGNMENT);
	
	labelPanel.add(statusPanel);
	labelPanel.add(statusPanel);
	statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));

	statusPanel.add(statusLabel = new JLabel(TR.get("Sign Status: fetching.")));
	statusPanel.add(new JLabel("    "));
	// This button starts hidden and stays so until an override message is reported.
	clearOverrideButton = new JButton("Clear Override Message"); // not a TR string
	statusPanel.add(clearOverrideButton);
	clearOverrideButton.setVisible(false);
	clearOverrideButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // Passing true here is the same flag the Default and Blank buttons use when the user
		    // acts directly.
		    clearOverrideMessage(true);
		}
	    });

	JPanel displayingPanel = new JPanel();
	displayingPanel.setOpaque(false);
	displayingPanel.setAlignmentX(LEFT_ALIGNMENT);
	labelPanel.add(displayingPanel);
	displayingPanel.setLayout(new BoxLayout(displayingPanel, BoxLayout.LINE_AXIS));

	displayingPanel.add(nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching.")));
	displayingPanel.add(Box.createHorizontalGlue());

	JPanel defaultMessagePanel = new JPanel();
	defaultMessagePanel.setOpaque(false);
	defaultMessagePanel.setAlignmentX(LEFT_ALIGNMENT);
	labelPanel.add(defaultMessagePanel);
	defaultMessagePanel.setLayout(new BoxLayout(defaultMessagePanel, BoxLayout.LINE_AXIS));

	defaultMessagePanel.add(defaultSequenceLabel = new JLabel(TR.get("Default Message: fetching.")));
	defaultMessagePanel.add(Box.createHorizontalGlue());

	JPanel refreshPanel = new JPanel();
	refreshPanel.setOpaque(false);
	refreshPanel.setAlignmentX(LEFT_ALIGNMENT);
	labelPanel.add(refreshPanel);
	refreshPanel.setLayout(new BoxLayout(refreshPanel, BoxLayout.LINE_AXIS));

	refreshPanel.add(refreshedLabel = new JLabel(TR.get("Last Updated: ")));
	refreshPanel.add(Box.createHorizontalGlue());


	JPanel utilButtonPanel = new JPanel();
	utilButtonPanel.setOpaque(false);
	msp.add(utilButtonPanel);
	utilButtonPanel.setLayout(new GridLayout(0,2));

	JButton blank = new JButton(TR.get("Blank the Sign Panel"));
	utilButtonPanel.add(blank);
	blank.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    setDefaultMessageAsAppropriate("_blank", true);
		    try {
			displayDriver.everythingWorkingPerfectly();
			// This restarts the refresh timer with a one-second initial delay, so the board view
			// is re-read soon after blanking instead of waiting a full period.
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		    } catch(IOException ex) {
			alert("Unable to check display status.");
		    }
		}
	    });

	button = new JButton(TR.get("Get Radar Statistics (.csv)"));
	button.setEnabled(!ntcip);
	utilButtonPanel.add(button);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    JFileChooser chooser = new JFileChooser();
		    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    if(chooser.showSaveDialog(CommandCenter.frame) == JFileChooser.APPROVE_OPTION) {
			retrieveRadarAll(chooser.getSelectedFile());
		    }
		}
	    });

	JButton dhd = new JButton(TR.get("Download HR Radar Data (.dat)"));
	dhd.setToolTipText("Raw data for import into Stats Analyzer");
	dhd.setEnabled(!ntcip);
	utilButtonPanel.add(dhd);
	dhd.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    // The bar advances by one here. Further steps are expected to come from incoming radar
		    // packets.
		    initializeProgressDisplay(TR.get("Collecting Radar Data"), 104);
		    try {
			Log.info("CMS", "RADAR DEBUG: button pressed in the individual unit pane.");
			infoDaemon.requestRadarBinaryData(false);
			displayProgress(++progressValue);
		    } catch(IOException e) {
			alert(TR.get("Unable to download the radar data: ") + e);
			clearProgress();
		    }
		}
	    });

	final JButton im = new JButton(TR.get("Instant Message"));
	im.setEnabled(!ntcip);
	utilButtonPanel.add(im);
	im.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    String title = "ntcip".equals(unitData.connectionType) ? "_display" : "Instant Message";
		    SequenceBuffer s = new SequenceBuffer(title);    
		    // The new instant message starts as a single stage holding an empty static string.
		    s.addStage(new Message(new StaticString("")), 2000, 0);
		    new MessageCompositionFrame
			(CmsUnitManagementPane.this,
			 boardWidth,
			 boardHeight,
			 dataSourcesListModel,
			 fontManager,
			 new SequenceRequesterHandler(),
			 s,
			 CmsUnitManagementPane.this);
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			initializeProgressDisplay(TR.get("Sending Instant Message"), 5);
			displayProgress(++progressValue);
			// return true only if the send was executed correctly.
			try {
			    // The post-insert action is registered under the title before the item is sent.
			    // This ensures it is already queued when the librarian's insertion reply for that
			    // title arrives, and it then makes the message active.
			    insertionActions.add(sequence.getTitle(), new SetDisplayRunnable());
			    librarian.sendItem(sequence);
			} catch(IOException e) {
			    alert(TR.get("Unable to insert Instant Message into ") + CommandCenter.CMS_NAME + TR.get(" library: ") + e);
			    warn(e);
			    return false;
			}
			return true;
		    }

		    class SetDisplayRunnable implements Runnable {
			public void run() {
			    try {
				setDefaultMessageAsAppropriate(TR.get("Instant Message"), false);
				displayDriver.everythingWorkingPerfectly();
			    } catch(IOException e) {
				warn(e);
				alert(TR.get("Unable to set message as active message: ") + e);
			    }
			}
		    }
		}
	    });

	JButton refreshButton = new JButton(TR.get("Update System Status"));
	utilButtonPanel.add(refreshButton);
	refreshButton.addActionListener(e-> refreshCmsInformation());

	JButton disconnect = new JButton(TR.get("Disconnect & Close"));
	utilButtonPanel.add(disconnect);
	disconnect.addActionListener(e-> close());
	// The button grid is pinned to its minimum size so the BoxLayout row does not stretch it.
	utilButtonPanel.setPreferredSize(utilButtonPanel.getMinimumSize());
	utilButtonPanel.setMaximumSize(utilButtonPanel.getMinimumSize());
	scrollPanel = new JPanel();
	scrollPanel.setOpaque(false);
	scrollPanel.setLayout(new BoxLayout(scrollPanel,BoxLayout.PAGE_AXIS));
	JScrollPane usp = new JScrollPane(scrollPanel);
	usp.setBorder(BorderFactory.createLoweredBevelBorder());
	// The scroll pane forwards motion events to this pane as well as the top mouse layer.
	usp.addMouseMotionListener(this);
	usp.setAlignmentX(LEFT_ALIGNMENT);
	unitPanel.add(usp);

	scrollPanel.add(timeLabel = new JLabel(TR.get("Unit Time: fetching.")));
	if (SolartechVsAgile.solartech) {
	    scrollPanel.add(voltageLabel = new JLabel(TR.get("Battery Voltage: fetching.")));
	} else {
	    scrollPanel.add(voltageLabel = new JLabel(TR.get("Power Supply Voltage: fetching.")));
	}
	scrollPanel.add(runtimeLabel = new JLabel(TR.get("Estimated Runtime: fetching.")));
	// Clicks on the runtime and GPS labels reach this pane's mouse handlers.
	runtimeLabel.addMouseListener(this);
	scrollPanel.add(photoLabel = new JLabel(TR.get("Photocell Reading: fetching.")));
	scrollPanel.add(photoLimitLabel = new JLabel(TR.get("Photocell Limits: fetching.")));
	scrollPanel.add(temperatureLabel = new JLabel(TR.get("Temperature: fetching.")));
	scrollPanel.add(uptimeLabel = new JLabel(TR.get("Up-Time: fetching.")));
	scrollPanel.add(currentRuntimeLabel = new JLabel(TR.get("Current Run-Time: fetching.")));
	scrollPanel.add(lifetimeRuntimeLabel = new JLabel(TR.get("Lifetime Run-Time: fetching.")));
	// The refresh rate label exists only in the agility build. Elsewhere fpsLabel stays null.
	if(SolartechVsAgile.agility) {
	    scrollPanel.add(fpsLabel = new JLabel(TR.get("Refresh Rate: fetching.")));
	}
	scrollPanel.add(sizeLabel = new JLabel(TR.get("Resolution: fetching.")));
	scrollPanel.add(gpsLabel = new JLabel(TR.get("GPS Location: fetching.")));
	scrollPanel.add(compassLabel = new JLabel(TR.get("Sign Panel Heading: fetching.")));
	scrollPanel.add(softwareVersionLabel = new JLabel(TR.get("Software Version: fetching.")));
	gpsLabel.addMouseListener(this);

	labelPanel.add(Box.createHorizontalGlue());

	JPanel libraryPanel = new JPanel();
	libraryPanel.setOpaque(false);
	bodyPanel.add(libraryPanel);
	libraryPanel.setBorder(BorderFactory.createTitledBorder(CommandCenter.CMS_NAME + " Library"));
	libraryPanel.setLayout(new BoxLayout(libraryPanel,BoxLayout.PAGE_AXIS));
	JPanel toolbar = new JPanel();
	toolbar.setOpaque(false);
	libraryPanel.add(toolbar);
	toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
	
	
	button = new JButton(TR.get("Default"), EasyIcon.getIcon("/images/button_make_default_sequence.png"));
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    try {
			Object selectedValue = activeLibraryList.getSelectedValue();
			if (selectedValue!=null) {
			    setDefaultMessageAsAppropriate(selectedValue.toString(), true);
			}
			else {
			    alert(TR.get("You must select a message before it can be made the default message."));
			}
		    }
		    catch (Exception ex) {
			alert(TR.get("Cannot set the default message: ") + ex.toString());
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Make the selected message the default message"));
	
	button = new JButton(TR.get("New"), EasyIcon.getIcon("images/button_add_new_sequence.png"));
	if ("ntcip".equals(unitData.connectionType))
	    button.setEnabled(false);
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			if(sequence instanceof SequenceBuffer) {
			    String seqTitle = sequence.getTitle();
			    String newName = seqTitle;
			    // The prompt repeats while the title clashes with an existing library entry.
			    // Entering the same name again keeps it and overwrites; any other input is checked
			    // again.
			    while(activeLibraryListModel.contains(newName)) {
				String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message")+" \""+newName+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:")
													, newName);
				if(input == null) {
				    return false;
				} else if(newName.equals(input)) {
				    break;
				} else {
				    newName = input;
				}
			    }
			    ((SequenceBuffer)sequence).setTitle(newName);
			}
			
			try {
			    // Four progress steps are allotted, but only one is advanced here. The rest are
			    // left to the replies that follow the send.
			    initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 4);
			    setGuiBusy(true);
			    librarian.sendItem(sequence);
			    displayProgress(++progressValue);
			    displayDriver.everythingWorkingPerfectly();
			}
			catch (IOException e) {
			    warn(e);
			    alert(TR.get("Unable to insert message into ")+CommandCenter.CMS_NAME+TR.get(" library: ") + e.toString());
			    return false;
			}
			return true;
		    }
		}
		
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Put a new message in the library"));
	
	button = new JButton(TR.get("New Default"), EasyIcon.getIcon("images/button_add_new_default_sequence.png"));
	if ("ntcip".equals(unitData.connectionType))
	    button.setEnabled(false);
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    new MessageCompositionFrame
			(CmsUnitManagementPane.this,
			 boardWidth,
			 boardHeight,
			 dataSourcesListModel,
			 fontManager,
			 new SequenceRequesterHandler(),
			 CmsUnitManagementPane.this);
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			if(sequence instanceof SequenceBuffer) {
			    String seqTitle = sequence.getTitle();
			    String newName = seqTitle;
			    while(activeLibraryListModel.contains(newName)) {
				String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message")+" \""+newName+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"), newName);
				if(input == null) {
				    return false;
				} else if(newName.equals(input)) {
				    break;
				} else {
				    newName = input;
				}
			    }
			    ((SequenceBuffer)sequence).setTitle(newName);
			}

			initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 5);
			displayProgress(++progressValue);

			// return true only if the send was executed correctly.
			try {
			    // The action is queued before sending, for the same reason. When the unit confirms
			    // insertion of this title, that title becomes the default message.
			    insertionActions.add(sequence.getTitle(), new SetDisplayRunnable(sequence.getTitle()));
			    librarian.sendItem(sequence);
			    displayDriver.everythingWorkingPerfectly();
			}
			catch (IOException e) {
			    warn(e);
			    alert(TR.get("Unable to insert message into ")+CommandCenter.CMS_NAME+TR.get(" library: ") + e);
			    return false;
			}
			return true;
		    }

		    class SetDisplayRunnable implements Runnable {
			String title;

			public SetDisplayRunnable(String title) {
			    this.title = title;
			}

			public void run() {
			    try {
				setDefaultMessageAsAppropriate(title, false);
				displayDriver.everythingWorkingPerfectly();
			    } catch(IOException e) {
				warn(e);
				alert(TR.get("Unable to set message as active message: ") + e);
			    }
			}
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Put a new message in the library and make it the default"));
	
	button = new JButton(TR.get("Edit"), EasyIcon.getIcon("images/button_edit.png"));
	if ("ntcip".equals(unitData.connectionType))
	    button.setEnabled(false);
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    try {
			Object selectedValue = activeLibraryList.getSelectedValue();
			if (selectedValue!=null) {
			    String title = selectedValue.toString();
			    
			    initializeProgressDisplay("Fetching \"" + title + "\"", 2);

			    // The editor is queued under the title before the request goes out, so the reply
			    // for that title finds it. It runs when the item is inserted into the local
			    // sequence map.
			    itemInsertionQueue.add(title, new SequenceEditor(title));
			    librarian.requestItem(title);
			    displayProgress(++progressValue);
			}
			else {
			    alert(TR.get("You must select a message before you can edit it."));
			}
		    }
		    catch (Exception ex) { warn(ex); alert(TR.get("Cannot edit message: ")+ex); }
		}
		
		class SequenceEditor implements Runnable {
		    String seqTitle;
		    
		    public SequenceEditor(String title) {
			seqTitle = title;
		    }
		    
		    @SuppressWarnings("deprecation")
			public void run() {
			displayProgress(++progressValue);
			// This runs only after the requested sequence has arrived, so the map lookup is
			// expected to find the fetched sequence.
			getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(seqTitle), activeLibrarySequences.get(seqTitle));
		    } // end of run
		}
		
		class SequenceRequesterHandler implements SequenceRequester {
		    String seqTitle;
		    
		    public SequenceRequesterHandler(String title) {
			seqTitle = title;
		    }
		    
		    public boolean handleRequestedSequence(Sequence sequence) {
			if(sequence == null) {
			    return true;
			}
			String title = sequence.getTitle();
			
			// Non-buffer sequences cannot be retitled, so they are sent under their current title
			// without a check.
			if(seqTitle.equals(title) || (!(sequence instanceof SequenceBuffer))) {
			    // no problem, good.
			} else {
			    String newName = title;
			    // When editing, keeping the message's own original title is never treated as a
			    // clash, because only a rename onto another existing title prompts.
			    while(!seqTitle.equals(newName) && activeLibraryListModel.contains(newName)) {
				String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message")+" \""+newName+"\" "+TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:")
													, newName);
				if(input == null) {
				    return false;
				} else if(newName.equals(input)) {
				    break;
				} else {
				    newName = input;
				}
			    }
			    ((SequenceBuffer)sequence).setTitle(newName);
			}
			
			try {
			    initializeProgressDisplay("Sending \"" + title + "\"", 3);
			    librarian.sendItem(sequence);
			    displayProgress(++progressValue);
			    displayDriver.everythingWorkingPerfectly();
			    displayProgress(++progressValue);
			}
			catch (IOException e) {
			    warn(e);
			    alert(TR.get("Unable to insert message into ")+CommandCenter.CMS_NAME+TR.get(" library: ") + e.toString());
			    clearProgress();
			    return false;
			}
			return true;
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Edit the selected message."));
	
	button = new JButton(TR.get("Delete"), EasyIcon.getIcon("images/button_delete.png"));
	button.setVerticalTextPosition(AbstractButton.BOTTOM);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    Object selectedValue = activeLibraryList.getSelectedValue();
		    if(selectedValue == null) {
			alert(TR.get("You must select a message in order to delete it."));
			return;
		    }
		    String title = selectedValue.toString();

		    // Refuse to delete the default message.
		    if(defaultSequence.equals(selectedValue)) {
			alert(TR.get("You may not delete the default message."));
			return;
		    }

		    // Refuse to delete a message in the Quick Picks list.
		    if(quickPicks.contains(selectedValue)) {
			alert(TR.get("The message you want to delete is in the Quick Picks library. Please remove it from Quick Picks before deleting it."));
			return;
		    }


		    // Check to see if the message is in any schedule.
		    // If it is, refuse to delete it until the schedule is removed.
		    boolean inASchedule = false;
		    // Both lists are scanned fully. Any schedule that names this title blocks the
		    // deletion.
		    for(Schedule s : timeBasedSchedules) {
			if(title.equals(s.getScheduledSequence()))
			    inASchedule = true;
		    }
		    for(Schedule s : dataBasedSchedules) {
			if(title.equals(s.getScheduledSequence()))
			    inASchedule = true;
		    }
		    if(inASchedule) {
			alert(TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message."));
			return;
		    }

		    // Are you SURE you want to do it?
		    if(JOptionPane.showOptionDialog(CmsUnitManagementPane.this,
						    TR.get("Are you sure that you want to delete the selected message?"),
						    TR.get("Choose"), JOptionPane.YES_NO_OPTION, 
						    JOptionPane.QUESTION_MESSAGE, null, 
						    new String[]{TR.get("Cancel"), TR.get("Delete")}, null) != JOptionPane.NO_OPTION) {
			return;
		    }

		    try {
			setGuiBusy(true);
			initializeProgressDisplay(TR.get("Deleting") + " \"" + title + "\"", 2);
			displayProgress(++progressValue);
			// Preview rendering is stopped and the board cleared before the delete request. This
			// keeps the preview from drawing a message that is being removed.
			previewRenderer.setRender(false);
			previewPanel.clearBoard();
		
			librarian.deleteItem(title);
		    }
		    catch (IOException ex) {
			// A failed delete clears the busy state and progress set above and tells the user.
			warn(ex);
			clearProgress();
			alert(TR.get("Unable to delete message") + " \"" + title + "\": " + ex);
		    }
		}
	    });
	toolbar.add(button);
	button.setToolTipText(TR.get("Delete the selected message."));
	
	activeLibraryListModel = new DefaultListModel<String>();
	
	activeLibraryList = new JList<String>(activeLibraryListModel);
	activeLibraryList.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    if (!e.getValueIsAdjusting()) {
			try {
			    Object item = activeLibraryList.getSelectedValue();
			    // Selection changes made while the list is being rebuilt are ignored, so a reset
			    // does not trigger a fetch for each entry.
			    if (item!=null && !resetInProgress) {
				setGuiBusy(true);
				String title = item.toString();
				// A value of -1 means no operation is tracking progress. If one already is, such
				// as an edit fetch, this fetch adds a step to that bar instead of starting a new
				// one.
				if(progressMax == -1) {
				    initializeProgressDisplay(TR.get("Fetching ") + title, 2);
				}
				librarian.requestItem(title);
				displayProgress(++progressValue);
			    }
			}
			catch (IOException ex) {
			    alert(TR.get("Error fetching message: ") + ex);
			    clearProgress();
			    warn(ex);
			}
		    }
		}
	    });
	// Single selection matches the handlers above, which act only on getSelectedValue.
	activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	JScrollPane sp = new JScrollPane(activeLibraryList);
	libraryPanel.add(sp);

	JPanel statusBar = new JPanel();
	rootPane.add(statusBar);
	statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

	progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
	statusBar.add(progressBar);
	progressBar.setAlignmentY(0);
	progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
	progressBar.setBorderPainted(true);
	progressBar.setIndeterminate(false);
	progressBar.setStringPainted(false);

	encryptedStatusLabel = new JLabel(EasyIcon.getIcon("images/icon_locked.png"));
	encryptedStatusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
	encryptedStatusLabel.setAlignmentY(0);
	encryptedStatusLabel.setVisible(false);
	statusBar.add(encryptedStatusLabel);

	// This text is shown until the connection is measured. It is not passed through TR.
	connectionStatusLabel = new JLabel("Benchmarking...");
	statusBar.add(connectionStatusLabel);
	connectionStatusLabel.setAlignmentY(0);
	connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(2,4,2,4)));


	// Transparent top layer that receives the mouse events.
	mousePane = new JPanel();
	// Layer 2 places this above both the root pane and the glass pane.
	add(mousePane, new Integer(2));
	mousePane.setLayout(new BoxLayout(mousePane, BoxLayout.PAGE_AXIS));
	// The background is fully transparent, with alpha 0, and the panel is non-opaque. This lets
	// the top layer catch mouse events without hiding the layers beneath it.
	mousePane.setBackground(new Color(0,255,0,0));
	mousePane.setOpaque(false);
	mousePane.addMouseMotionListener(this);
	mousePane.addMouseListener(this);

    }
	
	private void importSchedules(List<Schedule> schedules) throws IOException {
		// Progress runs from 1 to schedules.size(), one step per schedule, whether or not that
		// schedule was sent.
		int pid = initializeProgressDisplay(TR.get("Importing Schedules..."), schedules.size());
		int i = 1;
		for (Schedule s : schedules) {
			boolean conflicts = false;

			// A schedule that conflicts with any existing time-based or data-based schedule is
			// skipped without any notice. Only schedules with no conflict are sent to the
			// scheduler.
			for (Schedule cs : timeBasedSchedules) {
				if (s.conflicts(cs)) {
					conflicts = true;
					break;
				}
			}
			if (!conflicts)
				for (Schedule cs : dataBasedSchedules) {
					if (s.conflicts(cs)) {
						conflicts = true;
						break;
					}
				}
			if (!conflicts)
				scheduler.send(s);
			displayProgress(i++);
		}
		clearProgress(pid);
	}

	public void warnIfScheduleIsActive()
	{
		Schedule active = null;
		// isActive is given epoch seconds, not milliseconds.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < timeBasedSchedules.size(); i++) {
			Schedule s = timeBasedSchedules.get(i);

			// Data-driven schedules are ignored. If several time-based schedules are active, the
			// last one in the list is the one reported.
			if (!s.isDataDriven() && s.isActive(now)) {
				active = s;
			} else {
				Log.info("CMS", "\tschedule does not conflict: " + s);
			}
		}

		if (active != null) {
			Log.info("CMS", "Drat!");
			alert(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ")
					+ active + ")");

		}
	}

	public void doLayout() {
		Rectangle r = getBounds();
		// The children are laid out in this pane's own coordinates, so y is reset to 0. The x
		// value is left as getBounds returned it.
		r.y = 0;

		if (rootPane != null)
			rootPane.setBounds(r);

		if (glassPane != null)
			glassPane.setBounds(r);

		if (mousePane != null)
			mousePane.setBounds(r);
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

	public void subscribeToDataSource(String[] sourceID, String[] argument) {
		ArrayList<Integer>	subscribeTo		= new ArrayList<>();
		for (int i = 0; i < sourceID.length; i++) {
			// The subscription key is the source ID and the argument joined by "::::". The
			// unsubscribe code builds the same key, so both places have to keep that format.
			String		key	= sourceID[i] + "::::" + argument[i];

			// Only pairs that have no count yet are sent to the source daemon. A pair that is
			// already subscribed is left out of this request; its count is raised below.
			if (!dataSourceSubscriptions.containsKey(key)) {
				subscribeTo.add(i);
			}
		}

		String[]	sources		= new String[subscribeTo.size()];
		String[]	args		= new String[subscribeTo.size()];
		int[]		ids			= new int[subscribeTo.size()];
		for (int i = 0; i < subscribeTo.size(); i++) {
			sources[i]	= sourceID[subscribeTo.get(i)];
			args[i]		= argument[subscribeTo.get(i)];
		}

		try {
			// The ids array is passed along with the request, but it is never copied into
			// dataSourceSubscriptionIDs here.
			sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);
			// Counts are raised only after subscribeData returns. If it throws, the map is left
			// unchanged and the user gets an alert.
			synchronized (dataSourceSubscriptions) {
				for (int i = 0; i < sourceID.length; i++) {
					String		key	= sourceID[i] + "::::" + argument[i];

					if (dataSourceSubscriptions.containsKey(key)) {
						dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
					} else {
						dataSourceSubscriptions.put(key, 1);
					}
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to get the needed data sources:") + " " + ex);
		}
	}

	public void unsubscribeToDataSource(String sourceID, String argument) {
		String	key	= sourceID + "::::" + argument;
		synchronized (dataSourceSubscriptions) {
			if (!dataSourceSubscriptions.containsKey(key))
				return;	// we were never trying to subscribe to this anyway
		}
		try {
			synchronized (dataSourceSubscriptions) {
				int	count	= dataSourceSubscriptions.get(key);
				// A count of 1 or less cancels and removes the key completely, so a later
				// subscribe will ask the daemon again.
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
			alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
		}
	}

	public String getConfiguration(String id) {
		String	val	= configurationVariables.get(id);
		if (val != null)
			return val;

		final String[]		value	= {null};
		final WaitLock	lock	= new WaitLock();
		requestConfigurationVariable(id, new AugmentedRunnable<String>() {
			@Override public void run(String o) {
				// Synchronizing on the one-element array lets the callback thread publish its
				// result to the thread that is waiting on the lock.
				synchronized (value) {
					value[0] = o.toString();
					lock.finish(true);
				}
			}
		});
		// The caller blocks for up to 20000 ms. If nothing arrives in that time, it falls back to
		// the default value and then to "".
		lock.waitUntilFinished(20000);
		if (value[0] != null) {
			return value[0];
		}
		val = defaultConfigurationValues.get(id);
		return (val != null) ? val : "";
	}

	public void setFlashingBeaconsOn(boolean on) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons", (on) ? "on" : "off");
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}

	public void setFlashingBeaconsControl(String state) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons Control", state);
			if ("on".equals(state))
				infoDaemon.sendConfiguration("Flashing Beacons", "on");
			if ("off".equals(state))
				infoDaemon.sendConfiguration("Flashing Beacons", "off");
			if ("auto".equals(state)) {
				boolean on = false;
				// In "auto" mode the beacons follow the current message: they are turned on only
				// when it carries a FlashingBeaconsAnnotation. This needs currentMessage to be
				// non-null.
				for (Annotation a : currentMessage.getAnnotations())
					if (a instanceof FlashingBeaconsAnnotation)
						on = true;
				infoDaemon.sendConfiguration("Flashing Beacons", (on) ? "on" : "off");
			}
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}

	public void setEventScheduleEditor() {
		if (dataBasedScheduleEditor != null) {
			SwingUtilities.invokeLater(eventEditorSetter);
		}
	}

	EventEditorSetter eventEditorSetter = new EventEditorSetter();

	class EventEditorSetter implements Runnable {
		public void run() {
			Set<Schedule>	s;
			synchronized (dataBasedSchedules) {
				// The schedules are copied under the list's lock, so the editor receives a sorted
				// snapshot and does not hold the lock while the Swing thread updates it.
				s = new TreeSet<Schedule>(dataBasedSchedules);
			}
			dataBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public void setTimeBasedScheduleEditor() {
		if (timeBasedScheduleEditor != null) {
			SwingUtilities.invokeLater(timeBasedEditorSetter);
		}
	}

	TimeBasedEditorSetter timeBasedEditorSetter = new TimeBasedEditorSetter();

	class TimeBasedEditorSetter implements Runnable {
		public void run() {
			Set<Schedule>	s;
			synchronized (timeBasedSchedules) {
				s = new TreeSet<Schedule>(timeBasedSchedules);
			}
			timeBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public boolean softwareVersionLaterThan(String version) {
		try {
			// An empty softwareVersion counts as "not later". If the comparison fails, the version
			// is taken to be newer.
			return !"".equals(softwareVersion) && Utilities.compareVersions(softwareVersion, version);
		} catch (Exception ex) {
			return true;    // if there's an error assume it's newer
		}
	}

	public boolean softwareVersionEarlierThan(String version) {
		try {
			// An empty version on either side counts as "earlier".
			return "".equals(version) || "".equals(softwareVersion) || Utilities.compareVersions(version, softwareVersion);
		} catch (Exception ex) {
			return false;
		}
	}

	public void setScheduleCalendar() {
		SwingUtilities.invokeLater(scheduleSetter);
	}

	ScheduleSetter scheduleSetter = new ScheduleSetter();

	class ScheduleSetter implements Runnable {
		public void run() {
			int		dayCount	= scheduleCalendar.getDayCount();
			long	startDate	= scheduleCalendar.getFirstDate();
			long	lastDate	= scheduleCalendar.getLastDate();
			byte[]	days		= new byte[dayCount];

			// The array is filled with one TreeSet per day, so a schedule that touches several
			// periods of the same day appears in that day's set only once.
			Set<Schedule>[]	scheduleLoads	= new TreeSet[dayCount];
			for (int i = 0; i < dayCount; i++) {
				scheduleLoads[i] = new TreeSet<Schedule>();
			}
			long	d		= startDate;
			// each day is split into eight three-hour periods, one bit per period
			SingletonSchedule period = new SingletonSchedule(0, d, d + 3600 * 3 - 2, "");
			for (int p = 0; p < 8 * dayCount; p++) {
				for (Schedule s : timeBasedSchedules) {
					// The window is clamped to lastDate so the final period of the month never
					// reaches past the calendar's range. For p = 9 the window starts at startDate
					// + 27000, which is day 1, bit 1.
					period.setDates(d + p * 3600 * 3, Math.min(d + p * 3600 * 3 + 3600 * 3 - 2, lastDate));
					if (s.conflictsNoPriority(period)) {
						scheduleLoads[p / 8].add(s);
						// Bit p % 8 of days[p / 8] marks three-hour period p % 8 of that day, so a
						// byte of 0x01 means only the midnight-to-3am period has a schedule.
						days[p / 8] |= (1 << (p % 8));
					}
				}
			}
			scheduleCalendar.setDays(days);
			scheduleCalendar.setSchedules(scheduleLoads);
			scheduleCalendar.repaint();
		}
	}

	public void goToNextCalendar() {
		MonthCalendar current = scheduleCalendar;
		// Calendars that were already visited are reused from the history stacks. A new
		// MonthCalendar is built and added to the card panel only when no later one is cached.
		if (laterMonthCalendars.size() > 0) {
			scheduleCalendar = laterMonthCalendars.removeLast();
		} else {
			int	year	= scheduleCalendar.getYear();
			int month	= scheduleCalendar.getMonth();
			// The month is zero-based: from month 11 the year advances by (11 + 1) / 12 = 1 and
			// the month wraps to 0. From month 5 the year stays put and the month becomes 6.
			scheduleCalendar = new MonthCalendar(this, year + (month + 1) / 12, (month+1) % 12, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);
			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		setScheduleCalendar();
		calendarHeading.setText(scheduleCalendar.getHeading());
		// The calendar being left is pushed onto the opposite stack, so stepping back returns to
		// the same instance instead of building a new card.
		earlierMonthCalendars.add(current);
	}

	public void goToPreviousCalendar() {
		MonthCalendar current = scheduleCalendar;
		if (earlierMonthCalendars.size() > 0) {
			scheduleCalendar = earlierMonthCalendars.removeLast();
		} else {
			int	year	= scheduleCalendar.getYear();
			int month	= scheduleCalendar.getMonth();
			// For month 0 the year changes by (0 - 12) / 12 = -1 and the month becomes 11. For any
			// month 1 to 11, (month - 12) / 12 truncates to 0, so the year is unchanged.
			scheduleCalendar = new MonthCalendar(this, year + (month - 12) / 12, (month-1 < 0) ? 11 : month-1, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);
			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		setScheduleCalendar();
		calendarHeading.setText(scheduleCalendar.getHeading());
		laterMonthCalendars.add(current);
	}

	public void commErrorAbortRetry(String error, Object lock) {
		// The flag is cleared before the popup is queued, so a waiting caller does not see the
		// answer from an earlier dialog.
		userInputReceived = false;
		SwingUtilities.invokeLater(new AbortPopup(error, lock));
	}

	class AbortPopup implements Runnable {
		String		text;
		Object		lock;

		public AbortPopup(String t, Object l) {
			text = t;
			lock = l;
		}

		public void run() {
			int	ret	= JOptionPane.showOptionDialog(null,
					text, "Communications Error", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null,
					new String[] {TR.get("Abort"), TR.get("Retry")},
					TR.get("Retry"));
			// Option 0 is "Abort" and option 1 is "Retry". Closing the dialog returns -1, which
			// counts as Retry.
			userWantsToAbort = (ret == 0);
			// Both flags are set before notifyAll, so a thread woken on the lock finds the user's
			// answer already in place.
			userInputReceived = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	public void setDefaultMessage(String messageTitle, boolean initiateProgress) {
		try
		{
			if (initiateProgress) {
				initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);
			}
			scheduler.setDefaultSequence(messageTitle);
			// Progress is advanced from the shared progressValue field even when initiateProgress
			// is false, so it continues whatever display is already running.
			displayProgress(++progressValue);
			displayDriver.everythingWorkingPerfectly();

			// Ask the cms what its message is now
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		} catch (IOException ex) {
			alert(TR.get("Cannot set the default message:") + " " + ex);
		}
	}

	public void setOverrideMessage(String messageTitle, boolean initiateProgress) {
		try {
			if (initiateProgress) {
				initializeProgressDisplay(TR.get("Setting Override Message to") + " \"" + messageTitle + "\"", 2);
			}
			scheduler.setOverrideSequence(messageTitle);
			displayProgress(++progressValue);
			displayDriver.everythingWorkingPerfectly();

			// Ask the cms what its message is now
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		} catch (IOException ex) {
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}

	public void clearOverrideMessage(boolean initiateProgress) {
		try {
			if (initiateProgress) {
				initializeProgressDisplay(TR.get("Clearing the Override Message"), 2);
			}
			scheduler.setOverrideSequence("");
			displayProgress(++progressValue);
			displayDriver.everythingWorkingPerfectly();

			// Ask the cms what its message is now
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		} catch (IOException ex) {
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}

	public void fetchFile(String filename, AugmentedRunnable<InfoFileManagementPacket> handler) {
		// The handler is registered before the request is sent, so a reply that comes back quickly
		// still finds it.
		downloadedFiles.add(filename, handler);
		try {
			infoDaemon.getFile(filename);
		} catch (Exception ex) {
			warn(ex);
			alert(TR.get("Unable to fetch") + " " + filename + ": " + ex);
		}
	}

	public void fetchFile(final String full_filename) {
		// save the file once it arrives
		downloadedFiles.add(full_filename, new AugmentedRunnable<InfoFileManagementPacket>() {
			@Override public void run(InfoFileManagementPacket arg) {
				InfoFileManagementPacket p = arg;

				// write the file to disk
				// where to write the file?
				int si = full_filename.lastIndexOf('/');
				String file_name = full_filename.substring(si + 1);
				File destination = null;
				// On Linux the file is written to /tmp without asking. On other systems the user
				// picks the location, and cancelling the dialog writes nothing.
				if (System.getProperty("os.name").equals("Linux")) {
					destination = new File("/tmp/" + file_name);
				} else {
					JFileChooser file_chooser = new JFileChooser();
					file_chooser.setSelectedFile(new File(file_name));
					file_chooser.setCurrentDirectory(new File(
							CommandCenter.preferences.get("I Have The Power Save Directory", ".")));
					int ret = file_chooser.showSaveDialog(CommandCenter.frame);
					if (ret == JFileChooser.APPROVE_OPTION) {
						// The chosen directory is remembered and offered again the next time a
						// file is saved.
						CommandCenter.preferences.put("I Have The Power Save Directory",
								file_chooser.getCurrentDirectory().getAbsolutePath());
						destination = file_chooser.getSelectedFile();
					}
				}
				if (destination == null)
					return;
				try {
					p.writeFile(destination);
					Log.info("CMS", "Wrote " + full_filename + " to "
							+ destination.getAbsolutePath());
				} catch (Exception ex) {
					alert(TR.get("Unable to write") + " " + destination.getAbsolutePath() + ": " + ex);
				}
			}
		});

		// tell the infodaemon to get the file
		try {
			infoDaemon.getFile(full_filename);
		} catch (Exception ex) {
			warn(ex);
			alert(TR.get("Unable to fetch") + " " + full_filename + ": " + ex);
		}
	}
    
    /* Low-level File Manipulation Functions */
    
    public void putFile(final String destName, final File f) {
        Log.info("CMS", "putFile(%s, %s)", destName, f.getAbsolutePath());
        new Thread() {
            
            @Override
            public void run() {
		        // Progress total is the file length plus 20, so the bar does not reach full when
		        // the last byte is sent; the int cast limits this to files under about 2 GB.
		        final long count = f.length();
		        int pid = initializeProgressDisplay(TR.get("Uploading") + " " + destName, (int)count + 20);
		        Log.info("CMS", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		        Log.info("CMS", "uploading...");
		        try {
		            // Data is streamed through a 256 KiB buffer; progress is only shown once some
		            // bytes are done, so a zero report does not reset the bar.
		            infoDaemon.putFile(destName, f, new byte[256*1024], new ProgressListener() {
			            @Override
			            public void progress(int done, int total) {
			                if (done > 0)
			                    displayProgress(done);
			                System.out.print("\r" + done + " of " + total);
		                }
		            });
		            // The executable bit is mirrored on the unit only when the local file is
		            // executable; it is never cleared.
		            if (f.canExecute())
		                infoDaemon.setFilePermissions(destName, true);
		            // An MD5 is requested after the upload so the reply can be compared against
		            // the local file.
		            infoDaemon.requestMD5(destName);
		        } catch (Exception ex) {
		            Log.info("CMS", "");
		            Log.warn("CMS", ex);
		        } finally {
		            // The progress display is cleared whether or not the upload failed.
		            clearProgress(pid);
		            Log.info("CMS", ""); //throw an extra new line at the end.
		        }
		    }
		}.start();
    }
    
    public void setFileExecutable(String name) {
        try {
            infoDaemon.setFilePermissions(name, true);
        } catch (Exception ex) {
            warn(ex);
            alert(TR.get("Unable to set file executable:") + " " + ex);
        }
    }
    
    
    public void deleteFile(String filename) {
        if (JOptionPane.showConfirmDialog(null, TR.get("Are you sure that you want to delete " + filename), TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                infoDaemon.deleteFile(filename);
            } catch (IOException ex) {
                warn(ex);
            }
        }
    }
  
    public void getFileMD5(String filename){
        try {
            infoDaemon.requestMD5(filename);
        } catch (Exception ex){
            Log.error("CMS", ex);
        }
    }

    public void getFileSize(String filename) {
        try {
            infoDaemon.requestFileSize(filename);
        } catch (Exception ex) {
            Log.error("CMS", ex);
        }
    }
    
    public void getDirectoryList(String directoryName) {
        try {
            infoDaemon.requestDirectoryListing(directoryName);
        } catch (Exception ex) {
            warn(ex);
        }
    }
    
    public void testDelete() {
         try {
            infoDaemon.deleteFile("/tmp/python_debug.old.txt");
        } catch (Exception ex) {
            warn(ex);
        }
    }
    
    /* End Low-level File Manipulation Functions */
    
    /* Essential Box Functions */
    
    /**
     * Use this function to reboot the unit, using the most appropriate method.
     */
    public void rebootUnit() {
        // A unit reached through the secure protocol is given a 180 second post-reboot delay;
        // otherwise 310 seconds.
        if (secureProtocol != null) {
            rebootUnit(180);
        } else {
            rebootUnit(310);
        }
    }
    
    /**
     * Use this function to reboot the unit, using the most appropriate method.
     * Sends a reboot command when connected, otherwise falls back to an emergency reboot.
     */
    public void rebootUnit(int postDelay) {
        // A normal reboot needs a live connection; when disconnected the emergency path is the
        // only option.
        if (currentlyConnected) {
            normalReboot(postDelay);
        } else {
            emergencyReboot();
        }
    }

    /**
     * Do not call this method directly.  Call rebootUnit() instead.
     */
    public void normalReboot(int postDelay) {
        if (infoDaemon == null) {
            JOptionPane.showMessageDialog(this, TR.get("Unable to reboot the machine because we are not connected to it."));
            return;
        }        
        try {
            // The reboot is sent first; if it fails with IOException the refresh timer keeps
            // running and the GUI stays usable.
            infoDaemon.rebootMachine();
            displayRefreshTimer.stop();
            Utilities.sleep(100);
            clearProgress();
            if (displayRefreshTimer != null)
            	displayRefreshTimer.stop();
            info(TR.get("Sent Reboot command to unit."));
            // The GUI is marked busy so no commands are sent while the unit restarts.
            setGuiBusy(true);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, TR.get("Unable to reboot unit: ") + ex);
        }
    }

    /* End Essential Box Functions */
    
    /* Configuration Functions */
    
    public void setIntensityCurve(String name, int[] curve) {
        StringBuffer c = new StringBuffer();
        // The curve is sent as a comma-separated list, e.g. {10,50,255} becomes "10,50,255"; an
        // empty array sends an empty string.
        for(int i=0; i < curve.length; i++) {
            c.append(curve[i]);
            if (i != curve.length -1)
                c.append(',');
        }
        try {
            // The name is sent before the curve values; if the first send fails the second is
            // skipped.
            infoDaemon.sendConfiguration("Intensity Curve Name", name);
            infoDaemon.sendConfiguration("Intensity Curve", c.toString());
        } catch (IOException ex) {
            alert(TR.get("Unable to set unit's intensity curve: ") + ex);
        }
    }
    
    public void info(String text) {
        SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
    }
   
    public void alert(String text) {
        SwingUtilities.invokeLater(new AlertPopup(text));
    }
    
    // Only one alert dialog is shown at a time; alerts arriving while one is open are dropped.
    private static volatile boolean alertInProgress = false;
    private final static Object ALERT_LOCK = new Object();
    class AlertPopup implements Runnable {
        
        final String text;
        final int type;
        
        public AlertPopup(String text) {
            this.text = text;
            this.type = JOptionPane.ERROR_MESSAGE;
        }
        
        public AlertPopup(String text, int type) {
            this.text = text;
            this.type = type;
        }
        
        @Override
        public void run() {
            // The flag is claimed under the lock so only one popup shows at a time; alerts
            // arriving while a dialog is open are discarded, not queued.
            boolean ours = false;
            synchronized(ALERT_LOCK) {
                if (!alertInProgress) {
                    ours = true;
                    alertInProgress = true;
                }
            }
            if (ours) {
                // Texts longer than 60 characters go in a wrapping, scrollable 400x100 area so the
                // dialog stays a usable size.
                if (text.length() > 60) {
                    JTextArea a = new JTextArea(text);
                    a.setEditable(false);
                    a.setLineWrap(true);
                    a.setWrapStyleWord(true);
                    JScrollPane s = new JScrollPane(a);
                    s.setPreferredSize(new Dimension(400, 100));
                    JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
                } else {
                    JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
                }
            }
            // The flag is cleared even by a popup that did not claim it, so a dropped alert can
            // release the flag while another dialog is still open.
            synchronized(ALERT_LOCK) {
                alertInProgress = false;
            }
        }
    } // we want to have infrequent but fast refreshes of certain data.  Let's have the display fetch only every 15th refresh.
    
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == displayRefreshTimer) {
            long now = System.currentTimeMillis();
            // After 15 minutes (900000 ms) with no mouse action the pane disconnects, but only
            // when the disconnect timer is enabled and mouse clicks are currently allowed.
            if (useDisconnectTimer && allowMouseClicks && now > lastMouseAction + 15*60*1000) {
                noRecentMouseActivity = true;
                synchronized (inactivityLock) {
                    // Threads waiting on inactivityLock are woken so they see
                    // noRecentMouseActivity before the connection is dropped.
                    inactivityLock.notifyAll();
                }
                temporarilyDisconnect();
            } else {
                // Without the disconnect timer the activity stamp is kept current, so inactivity
                // never accumulates if the timer is later consulted.
                if (!useDisconnectTimer)
                    lastMouseAction = now;
                // Network work is queued on the runner rather than done on the Swing timer thread,
                // so a slow unit does not block the GUI.
                runner.enqueue(new Runnable() {
                    public void run() {
                        // Pre-2 protocol units are polled for time, link quality, runtimes and
                        // sequence on every refresh path here; version 2 and later only get the
                        // health check, every 15th tick, since their other data is fetched by
                        // refreshCmsInformation.
                        if (infoDaemon.getProtocolVersion() < 2) { // backwards compat mode
                            Log.info("CMS", "Refreshing the display information.");
                            try {
                                // dataFetchSkipCount starts at -1, so the first tick wraps it to 0
                                // and fetches at once; later ticks fetch only when it cycles back
                                // to 0, i.e. ticks 1, 16, 31 and so on.
                                if ((dataFetchSkipCount = (dataFetchSkipCount + 1) % 15 ) == 0) {
                                    displayDriver.everythingWorkingPerfectly();
                                    infoDaemon.getTime();
                                    // A request is sent only when the time field holds -1; any
                                    // other value means a probe is already timed and pending.
                                    if (linkQualitySequenceRequestTime == -1) {
                                        try {
                                            linkQualitySequenceRequestTime = System.currentTimeMillis();
                                            librarian.requestItem("_blank");
                                        } catch (IOException ex) {
                                            connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
                                        }
                                    }
                                    if (infoDaemon.getProtocolVersion() > 0) {
                                        infoDaemon.requestConfiguration("Uptime");
                                        infoDaemon.requestConfiguration("Current Runtime");
                                        infoDaemon.requestConfiguration("Lifetime Runtime");
                                    }
                                }
                                if (displayDriver.getProtocolVersion() < 1)
                                    displayDriver.querySequence();
                            } catch (IOException ex) {
                                displayRefreshTimer.stop();
                                // Resetting to -1 makes the next tick fetch immediately if the
                                // timer is restarted, instead of waiting out the rest of a 15-tick
                                // cycle.
                                dataFetchSkipCount = -1;
                            }
                        } else { // if we're using a more modern version of the protocol.
                            if ((dataFetchSkipCount = (dataFetchSkipCount + 1) % 15) == 0) {
                                try {
                                    displayDriver.everythingWorkingPerfectly();
                                } catch (IOException ex) {
                                    displayRefreshTimer.stop();
                                    dataFetchSkipCount = -1;
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * This function can return true even if there are no schedules on the unit with the exception of the base schedule.
     * This is a somewhat conservative estimate.
     */
    public boolean unitUsesNonStandardSchedules() {
        // Any time-based schedule, or more than one data-based schedule (the base one), counts as
        // non-standard.
        return timeBasedSchedules.size() > 0 
                || dataBasedSchedules.size() > 1;
    }
    
    /**
     * Checks to see if a warning dialog needs to be shown before changing the default 
     * message: If so, asks about setting an override schedule for that message;
     * otherwise sets the default message directly.
     */
    public void setDefaultMessageAsAppropriate(String messageTitle, boolean initiateProgress) {
        // A null title is rejected up front rather than being sent to the scheduler.
        if (messageTitle == null)
            throw new IllegalArgumentException("messageTitle may not be null.");
        if (unitUsesNonStandardSchedules()) {
            askToSetOverrideSchedule(messageTitle, initiateProgress);
        } else {
            try {
                if (initiateProgress)
                    initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);
                scheduler.setDefaultSequence(messageTitle);
                displayProgress(++progressValue);
            } catch (IOException ex) {
                showText(TR.get("Unable to set default message:") + " " + ex);
            }
        }
    }
    
    private void setFontSetMenuFromFontList() {
        // Nothing is changed until the font manager is ready, so a later call must repeat this
        // once fonts arrive.
        if (!fontManager.isReady())
            return;
        Log.info("CMS", "setFontSetMenuFromFontList: Ready!");
        controlCenter.menuItemFontSet.setEnabled(true);
        
        // Checks run in order and the first match wins, so the US pair is tested before the
        // 7px-only three-line set that shares a font.
        if(fontManager.inCurrentFontSet("11pxRoadSafety") && fontManager.inCurrentFontSet("7pxRoadSafety-bold"))
            controlCenter.menuItemFontUS.setSelected(true);
        else if(fontManager.inCurrentFontSet("11pxRoadSafety_Power_Miser") && fontManager.inCurrentFontSet("7pxRoadSafety-bold"))
            controlCenter.menuItemFontUSPowerMiser.setSelected(true);
        else if(fontManager.inCurrentFontSet("7pxRoadSafety-normal"))
            controlCenter.menuItemFont3Line.setSelected(true);
        else if (fontManager.inCurrentFontSet("8pxCanadian_French-condensed"))
            controlCenter.menuItemFontCanadian.setSelected(true);
        else if (fontManager.inCurrentFontSet("Canadian_French_MTO"))
            controlCenter.menuItemFontMTO.setSelected(true);
        else if(fontManager.inCurrentFontSet("7x5-Quebec-Road-Safety-condensed"))
            controlCenter.menuItemFontQuebec.setSelected(true);
        else if(fontManager.inCurrentFontSet("7x5-Quebec-Road-Safety"))
            controlCenter.menuItemFontMTQ.setSelected(true);
        else if (fontManager.inCurrentFontSet("13pxInternational"))
            controlCenter.menuItemFontInternational.setSelected(true);
        else {
            controlCenter.menuItemFontUS.setSelected(false);
            controlCenter.menuItemFontMTO.setSelected(false);
            controlCenter.menuItemFontInternational.setSelected(false);
        }
    }
    
    /**
     * Load the last known photocell limits from the CMS
     * @throws java.io.IOException
     */
    public void requestPhotocellLimits() throws IOException {
        infoDaemon.getPhotocellLimits();
    }
    
    public int[] getPhotocellLimits() {
        return new int[] {photocellMin, photocellMax};
    }
    
    public void setPhotocellLimits(int min, int max) {
        try {
            infoDaemon.setPhotocellLimits(min, max);
        } catch (IOException ex) {
            alert(TR.get("Unable to set unit's photocell limits: ") + ex);
        }
    }
    
    public void setTime(long time, String timezone) throws IOException {
        infoDaemon.setTime(time, timezone);
        // need to reboot the screen for the changes you made to show up.
        rebootUnit();
        alert(TR.get("The unit has been rebooted so that the new time will take effect."));
    }
    
    public boolean requestTime() {
        try {
            infoDaemon.getTime();
            return true;
        } catch (IOException ex) {
            alert(TR.get("Unable to fetch time: ") + ex);
            return false;
        }
    }

    public void addTimeListener(ObjectNotifiable l) {
        timeListeners.add(l);
    }
    
    public void removeTimeListener(ObjectNotifiable l) {
        timeListeners.remove(l);
    }
    
    public void setCommSecret(byte[] data) {
        try {
            infoDaemon.setSecret(data);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the password: ") + ex);
        }
    }
    
    public void setWebPassword(String username, String password) {
        // An empty password means web access is being disabled; the unit is then rebooted so the
        // web server stops.
        boolean disabling = "".equals(password);
        try {
            infoDaemon.sendConfiguration("Web Interface Username", username);
            infoDaemon.sendConfiguration("Web Interface Password", password);
            if (disabling) {
                alert(TR.get("You have chosen to disable web requests. The unit will now be rebooted so that the web server stops consuming resources."));
                rebootUnit();
            }
        } catch (IOException ex) {
            alert(TR.get("Unable to set the web password: ") + ex);
        }
    }
    
    public void setNtcipCommunityString(String communityString) {
        try {
            infoDaemon.sendConfiguration("NTCIP Administrator Community String", communityString);
        } catch (Exception ex) {
            alert(TR.get("Unable to set NTCIP/UTMC password:") + " " + ex);
        }
    }
    public void setRadarUnits(String units) {
        // An unchanged value is not resent; a null argument throws here.
        if (units.equals(radarUnits))
            return;
        try {
            // The flag is set before sending so the configuration reply can be recognised as the
            // answer to this change.
            settingRadarConfig = true;
            infoDaemon.sendConfiguration("Radar Gun Units", units);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the NTCIP status: ") + ex);
        }
    }
    
    public void refreshCmsInformation() {
        try {
            displayDriver.everythingWorkingPerfectly();
            if (infoDaemon.getProtocolVersion() >= 1) {
                infoDaemon.requestConfiguration("Uptime");
                infoDaemon.requestConfiguration("Current Runtime");
                infoDaemon.requestConfiguration("Lifetime Runtime");
                if (infoDaemon.getProtocolVersion() >= 2) {
                    if (SolartechVsAgile.agility) {
                        infoDaemon.requestConfiguration("Frames Per Second");
                    }
                    // Projected runtime replaces the five fixed battery-life estimates; those are
                    // requested only when the stored value is the empty string. A missing key is
                    // not empty, so it also requests projected runtime.
                    if (!"".equals(configurationVariables.get("Projected Runtime"))) {
                        infoDaemon.requestConfiguration("Projected Runtime");
                    } else {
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
                        infoDaemon.requestEmsCurrentData();
                    if ("1.0.52".indexOf("inhouse") != -1) {}
                }
                updateInfoTimeStampLabel();
            }
            // Time and link quality are requested for every protocol version, after the
            // version-specific configuration requests.
            infoDaemon.getTime();
            try {
                // The request time is stored before asking for the blank item so the reply's round
                // trip can be measured as link quality.
                linkQualitySequenceRequestTime = System.currentTimeMillis();
                librarian.requestItem("_blank");
            } catch (IOException ex) {
                connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
            }
            // Units whose display driver protocol is below 1 are polled for the current sequence
            // explicitly.
            if (displayDriver.getProtocolVersion() < 1)
                displayDriver.querySequence();
        } catch (Exception ex) {
            alert(TR.get("Unable to refresh unit information: ") + ex);
        }
    }

    public void updateInfoTimeStampLabel() {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        Date d = Calendar.getInstance().getTime();
        refreshedLabel.setText(TR.get("Last Updated: ") + df.format(d));
    }
    
    private void setSoftwareVersionLabel() {
        if("".equals(provisionName))
            softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion);
        else {
            softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion + " " + provisionName);
        }
    }

	private static final Color AMBER = new Color(191, 169, 0);
	private static final Color GREEN = new Color(0, 160, 0);
	private static final Color RED = new Color(160, 0, 0);

	private static final byte[] NULL_BYTE_ARRAY = new byte[0];

	public void setBatteryVoltageLabel() {
		String color = null;
		String conservation = null;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append( SolartechVsAgile.solartech ? TR.get( "Battery Voltage:" ) : TR.get( "Power Supply Voltage:" ) );
		sb.append(' ');
		if ( currentEmsData != null ) {
			double voltage = currentEmsData.batteryVolts;
			double ba = currentEmsData.loadAmps;
			double sv = currentEmsData.solarVolts;
			double sa = currentEmsData.solarAmps;
			// Positive means the panel supplies more power than the battery draws. For example,
			// 15V*2A - 12.5V*1A gives +17.5W.
			double net_energy = sv * sa - voltage * ba;
			// The battery thresholds are green at 12.4V and above, and amber from 12.0V up to
			// 12.4V. Red and amber also add the power-conservation hint.
			if ( voltage >= 12.4 ) {
				color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue()); 
			}	else if ( voltage >= 12.0 )	{
				color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
			} else {
				color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
			}
			sb.append("<b style=\"color: #");
				sb.append(color);
				sb.append("\">");
				sb.append(String.format("%.2fV", voltage));
				sb.append("</b> ");
			if ( conservation != null ) {
				sb.append(conservation);
				sb.append(" ");
			}
			color = null;
			// Solar and net-energy colours are applied only above this photocell reading.
			// Otherwise those values show uncoloured.
			if ( photocellReading > 2000 ) {
				if ( sv > 14.4 ) {
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				} else if (sv > 8.0) {
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				} else {
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
				}
			}
			sb.append( TR.get( "Solar Voltage:" ) );
			sb.append(' ');
			if ( color != null ) {
				sb.append("<b style=\"color: #");
					sb.append(color);
					sb.append(";\">");
			}
			sb.append( String.format( "%.2fV", sv ) );
			if ( color != null ) {
				sb.append("</b>");
			}
			sb.append(' ');
			color = null;
			if ( photocellReading > 2000 ) {
				double[] range;
				// Daytime charging limits (below)
				if ( voltage >= 13.0 ) {
					range = new double[]{ -5.0, 3.0 };
				} else if ( voltage >= 12.8 ) {
					range = new double[]{ -8.0, 6.0 };
				} else if ( voltage >= 12.5 ) {
					range = new double[]{ -16.0, 16.0 };
				} else {
					range = new double[]{ -30.0, 30.0 };
				}
				if ( net_energy >= range[1] ) { // Above the upper limit, energy charge is green
					color = String.format( "%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue() );
				} else if ( net_energy >= range[0] ) { // Between limits, energy charge is amber
					color = String.format( "%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue() );
				} else { // Below low limit
					color = String.format( "%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue() );
				}
			}
			sb.append( TR.get( "Net Energy Generation:" ) );
			sb.append(' ');
			if ( color != null ) {
				sb.append("<b style=\"color: #");
					sb.append(color);
					sb.append(";\">");
			}
			sb.append( String.format( "%+.2fW", net_energy ) );
			if ( color != null )
				sb.append("</b>");
			sb.append(' ');
		} else {
			// With no EMS data, the configuration value is shown instead, cut to 5 characters. If
			// it is missing or unparsable, color stays null and the style prints "#null".
			String value = configurationVariables.get("Battery Voltage");
			color = null;
			try {
				double voltage = Double.parseDouble(value);
				if ( voltage >= 12.4 ) {
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue()); 
				}	else if ( voltage >= 12.0 )	{
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
				} else {
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
				}
			} catch ( Exception ex ) {
				warn(ex);
			}
			sb.append("<b style=\"color: #");
			sb.append(color);
			sb.append("\">");
			sb.append(value.length() > 5? value.substring(0, 5): value);
			sb.append("</b> ");
			if ( conservation != null ) {
				sb.append(conservation);
				sb.append(" ");
			}
		}
		String source = configurationVariables.get("Power Source");
		// An empty source adds nothing. A null source prints "(null)".
		String sourceText = "".equals(source) ? "" : " (" + source + ")";
		sb.append(sourceText);
		sb.append("</html>");
		this.voltageLabel.setText(sb.toString());
	}

	public void setNtcipControl(String control) {
		// Sending the current value again is skipped. Disabling NTCIP also reboots the unit, even
		// when the configuration send failed.
		if(control.equals(this.ntcipControl)) {
			return;
		}
		try {
			this.infoDaemon.sendConfiguration("NTCIP Interface Control", control);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the NTCIP status: " ) + ex);
		}
		
		if ("disabled".equals(control)) {
			rebootUnit();
		}
	}
	
	private InputStream getResourceAsStream(String resourceName) {
		ClassLoader classLoader = getClass().getClassLoader();
		return classLoader.getResourceAsStream(resourceName);
	}
	
	public void sendFontList(String which) {
		String list = FileUtils.slurp(getResourceAsStream("fonts/" + which + "_fontList.txt"));
		if(list == null || "".equals(list)) {
			alert( TR.get( "Unable to find font list to send." ) );
			return;
		}
		// During a reset, progress is counted on the reset's own counter and the reset's display
		// is kept. Otherwise a 2-step display is started for this send.
		if ( !this.resetInProgress )
			this.initializeProgressDisplay("Sending font list...", 2);
		// The flag is set before sending and is not cleared here, even on failure.
		this.sendingFontListToUnit = true;
		try {
			this.infoDaemon.sendFontList(list);
			if ( this.resetInProgress )
				this.displayProgress(++this.resetProgress);	
			else 
				this.displayProgress(++progressValue);
		} catch ( Exception ex ) {
			if ( !this.resetInProgress )
				this.clearProgress();
			alert( TR.get( "Unable to send font list: " ) + ex );
		}
	}

	public void setSolarPanelPosition(int orientation) {
		try {
			this.infoDaemon.setSolarPanelOrientation(orientation);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the solar panel position: " ) + ex );
		}
	}
	
	public int getRowCount() {
		return this.rowCount;
	}

	public int getModulesPerRow() {
		return this.modulesPerRow;
	}
	
	public void setModuleType(String type) {
		if(type.equals(this.moduleType)) {
			return;
		}
		try {
			this.infoDaemon.sendConfiguration("Module Type", type);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the module type: " ) + ex );
		}
	}

	public void setTestMode(boolean on) {
		// Remote module testing needs display driver protocol version 2 or higher.
		if(this.displayDriver.getProtocolVersion() < 2) {
			alert( TR.get( "The unit is not running software which supports remote module testing." ) );
			return;
		}
		try {
			this.displayDriver.setTestMode(on);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the test mode:" ) + " " + ex );
		}
	}

	public void setTestMode(int mode) {
		// Units at or beyond 2.1.1 take a single command with the mode number. Older units only
		// support on/off, so -1 maps to off and any other value maps to on.
		if(Utilities.compareVersions(this.softwareVersion, "2.1.1")) {
			try {
				this.sendCommand("Set Sign Panel Test Mode", Integer.toString(mode));
			} catch(IOException ex) {
				alert( TR.get( "Unable to set the test mode:" ) + " " + ex );
			}
		} else {
			setTestMode(mode != -1);
		}
	}

	public void testModule(int row, int column, int pattern) {
		if(this.displayDriver.getProtocolVersion() < 2) {
			alert( TR.get( "The unit is not running software which supports remote module testing." ) );
			return;
		}
		try {
			this.displayDriver.testModule(row, column, pattern);
		} catch(IOException ex) {
			alert( TR.get( "Unable to test the module: " ) + ex );
		}
	}
	
	public void testSignPanel(int pattern) {
		if(Utilities.compareVersions(this.softwareVersion, "2.1.1")) {
			try {
				this.sendCommand("Test Sign Panel", Integer.toString(pattern));
			} catch(IOException ex) {
				alert( TR.get( "Unable to send the sign test command:" ) + " " + ex );
			}
		} else {
			// Older software: test each module one at a time
			int rc = this.getRowCount();
			int mpr = this.getModulesPerRow();
			for(int j = 0; j < rc; j++) {
				for(int k = 0; k < mpr; k++) {
					this.testModule(j, k, pattern);
					// There is a 15ms pause between per-module tests on older software. The
					// default 3x8 layout takes about 360ms.
					try { Thread.sleep(15); } catch(InterruptedException e) { }
				}
			}
		}
	}
	
	public void requestConfigurationVariable(String id, AugmentedRunnable<String> r) {
		try {
			// The callback is queued before the request is sent. If the send fails the callback
			// stays queued.
			configurationVariableQueue.add(id, r);
			infoDaemon.requestConfiguration(id);
		} catch (IOException ex) {
			Log.warn("CMS", ex );
			alert( TR.get( "Unable to get " ) + id + ": " + ex );
		}
	}
	
	public void requestConfigurationVariable(String id) {
		try {
			this.infoDaemon.requestConfiguration(id);
		} catch(IOException ex) {
			alert( TR.get( "Unable to get " ) +  id + ": " + ex );
		}
	}

	public void sendConfigurationVariable(String id, String value) {
		try {
			this.infoDaemon.sendConfiguration(id, value);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set " ) +  id + " " + TR.get( "to" ) + " " + value + ": " + ex );
		}
	}
	
	private int commandID = 0;
	public int sendCommand(String command, String params) throws IOException {
		// IDs wrap within 24 bits. After 0xFFFFFF the next ID is 0, then 1 again.
		int id = commandID = (commandID + 1) & 0xFFFFFF;
		this.infoDaemon.sendCommand(command, id, params);
		return id;
	}

	/** The auxiliary port sensor dialog while it is open for this unit (set by the CMS Unit menu). */
	public AuxiliaryPortSensorDialog auxSensorDialog;

	/**
	 * Sends a unit command and shows its result to the user when the unit answers. The unit
	 * answers "success"/"Success" (any case) when it worked, otherwise a failure text.
	 */
	private void sendCommandAndReport(final String command, String params, final String successText) {
		try {
			int id = sendCommand(command, params);
			commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>() {
				public void run(String result) {
					if (result != null && result.toLowerCase().startsWith("success"))
						info(successText);
					else
						alert(command + ": " + result);
				}
			});
		} catch (IOException ex) {
			alert(TR.get("Unable to send the command ") + command + ": " + ex);
		}
	}

	/**
	 * True when a provision is installed on the unit, i.e. it reports a non-empty
	 * "Provisioning Type" (the pane asks for it when it connects).
	 *
	 * @param waitIfUnknown when the unit has not answered yet: wait for its answer (true) or
	 *            report false at once
	 */
	public boolean hasProvision(boolean waitIfUnknown) {
		String type = configurationVariables.get("Provisioning Type");
		if (type == null && waitIfUnknown) {
			requestConfigurationVariable("Provisioning Type");
			type = waitForConfigVariable("Provisioning Type");
		}
		return type != null && !type.trim().isEmpty();
	}

	/** Makes the unit log every line of its radar sensor (configuration variable "Debug Radar"). */
	public void startRadarDebug() {
		sendConfigurationVariable("Debug Radar", "1");
	}

	/** Ends the radar sensor logging started by {@link #startRadarDebug()}. */
	public void stopRadarDebug() {
		sendConfigurationVariable("Debug Radar", "0");
	}

	/** Creates a directory on the unit. */
	public void createDirectory(String dirname) {
		try {
			infoDaemon.createDirectory(dirname);
		} catch (IOException ex) {
			warn(ex);
			alert(TR.get("Unable to create the directory ") + dirname + ": " + ex);
		}
	}

	/** Asks the unit for its compass axis data (unit command "Compass Axis Data"). */
	public void testCompassReading() {
		sendCommandAndReport("Compass Axis Data", "", TR.get("The unit has read its compass data."));
	}

	/** Asks the unit for its compass calibration data (unit command "Compass Calibration"). */
	public void testCompassCalibration() {
		sendCommandAndReport("Compass Calibration", "", TR.get("The unit has read its compass calibration."));
	}

	/** Calibrates the unit's compass in place; the unit must point north. */
	public void testCompassInstall() {
		sendCommandAndReport("Compass Install Calibrate", "", TR.get("The compass has been calibrated."));
	}

	/**
	 * "Clear Password From Unit": sets an empty administrator password on the unit, so its
	 * console no longer asks for one. Only super users may do this.
	 */
	public void removeUnitPassword(MsgUserAccount account) {
		if (account == null || !account.isSuperUser) {
			alert(TR.get("Only super users can clear the password of a unit."));
			return;
		}
		if (JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get("Clear the administrator password of ") + unitData.id + "?",
				TR.get("Clear Password"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		sendCommandAndReport("Set Administrator Password", "", TR.get("The unit's password has been cleared."));
	}

	/**
	 * Shows the unit's Trafix console accounts (the "Trafix Users" configuration variable:
	 * "name:role,role::::" per account) and lets the user add or remove one. The unit identifies
	 * an account by name, password and role, so removal asks for all three.
	 */
	public void modifyTrafixUsers(String userString) {
		StringBuilder list = new StringBuilder();
		if (userString != null) {
			for (String account : userString.split("::::")) {
				if (!account.trim().isEmpty())
					list.append(account.trim()).append('\n');
			}
		}
		if (list.length() == 0)
			list.append(TR.get("(no accounts)")).append('\n');

		Object[] options = { TR.get("Add User"), TR.get("Remove User"), TR.get("Cancel") };
		int choice = JOptionPane.showOptionDialog(CommandCenter.frame, TR.get("Trafix users on ") + unitData.id + ":\n\n" + list,
				TR.get("Trafix Users"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2]);
		if (choice != 0 && choice != 1)
			return;

		JTextField nameInput = new JTextField(16);
		JPasswordField passwordInput = new JPasswordField(16);
		JComboBox<String> roleInput = new JComboBox<String>(new String[] { "quickpicks", "user", "supervisor", "admin" });
		roleInput.setSelectedItem("user");
		Object[] fields = { TR.get("Username:"), nameInput, TR.get("Password:"), passwordInput, TR.get("Role:"), roleInput };
		if (JOptionPane.showConfirmDialog(CommandCenter.frame, fields, (String) options[choice], JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;

		String name = nameInput.getText().trim();
		String password = new String(passwordInput.getPassword());
		if (name.isEmpty() || name.contains("::::") || password.contains("::::")) {
			alert(TR.get("Please enter a valid username and password."));
			return;
		}
		String params = name + "::::" + password + "::::" + roleInput.getSelectedItem();
		if (choice == 0)
			sendCommandAndReport("Set Trafix User", params, TR.get("The user has been saved."));
		else
			sendCommandAndReport("Remove Trafix User", params, TR.get("The user has been removed."));
	}

	/**
	 * Shows and sets the ids of the remote Digi radio modems whose digital outputs the unit
	 * drives (configuration variable "Remote Digi Modem IDs"); an empty value turns them off.
	 */
	public void showDigiModemDialog() {
		new Thread(() -> {
			requestConfigurationVariable("Remote Digi Modem IDs");
			final String current = waitForConfigVariable("Remote Digi Modem IDs");
			SwingUtilities.invokeLater(() -> {
				String ids = (String) JOptionPane.showInputDialog(CommandCenter.frame,
						TR.get("Remote Digi radio modem IDs (empty to disable):"), TR.get("Digi Radio Modems"),
						JOptionPane.PLAIN_MESSAGE, null, null, current == null ? "" : current.trim());
				if (ids != null)
					sendConfigurationVariable("Remote Digi Modem IDs", ids.trim());
			});
		}, "DigiModemDialog").start();
	}
	
	
	public void retrieveRadarStatistics(File f, boolean reportErrorsToUser ) {
		// A ".csv" extension is appended when it is missing, so "stats" becomes "stats.csv".
		if ( !"csv".equals(ExtensionFilter.getExtension(f)) ) {
			f = new File(f.getPath() + ".csv");
		}
		radarSaveFile = f;

		initializeProgressDisplay(TR.get("Retrieving radar statistics..."), 4);
		
		Log.info("CMS", "%s fetching radar statistics to %s", unitName, radarSaveFile);
		
		// Statistics uses two logs and leaves the remaining two slots empty.
		fetchRadarFiles( new String[] { "/var/radar/log_0.csv", "/var/radar/log_1.csv" },
				"\"Year\",\"Month\",\"Day\",\"Time\",\"# of Readings\",\"Mean\",\"Median\",\"Mode\",\"Standard Deviation\",\"Lowest Reading\",\"Highest Reading\"\r\n",
				reportErrorsToUser );
	}
	
	public void retrieveRadarHistogram(File f, boolean reportErrorsToUser ) {
		if ( !"csv".equals(ExtensionFilter.getExtension(f)) ) {
			f = new File(f.getPath() + ".csv");
		}
		radarSaveFile = f;

		initializeProgressDisplay(TR.get("Retrieving radar histogram..."), 8);
		// Both mph and kph files are fetched. The header chosen follows the unit's configured
		// radar units.
		fetchRadarFiles( new String[] { 
				"/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv",
				"/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv" }, RadarConstants.HISTOGRAM_HEADER_STRING[ "KPH".equals(radarUnits) ? 1 : 0 ], reportErrorsToUser );
	}

	public void retrieveRadarHRAnalyzer(File f, boolean reportErrorsToUser) {
		if ( !"csv".equals(ExtensionFilter.getExtension(f)) ) {
			f = new File(f.getPath() + ".csv");
		}
		radarSaveFile = f;

		initializeProgressDisplay(TR.get("Retrieving HR Analyzer data..."), 8);
		fetchRadarFiles( new String[] { 
				"/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv",
				"/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv" }, RadarConstants.HR_ANALYZER_HEADER_STRING[ "KPH".equals(radarUnits) ? 1 : 0 ], reportErrorsToUser );
	}

	/**
	 * Fetches up to radarFileData.length (4) files. Each file gets its own download callback, and
	 * the CSV is written only once every slot is non-null. Passing more than 4 paths would
	 * overflow radarFileData. Progress advances once per request and once per arrival, so 2 files
	 * take 4 steps and 4 files take 8, matching the totals the callers pass.
	 */
	private void fetchRadarFiles( final String[] files, final String header, boolean reportErrorsToUser ) {
		Log.info("CMS", "%s.fetchRadarFiles(%s, %s, %b)", unitName, Arrays.toString(files), header, reportErrorsToUser );
		fetchedRadarFiles = files;
		for ( int i = 0; i < files.length; ++i ) {
			radarFileData[ i ] = null;
		}
		// Slots without a file to fetch count as already received
		for ( int i = files.length; i < radarFileData.length; ++i ) {
			radarFileData[ i ] = NULL_BYTE_ARRAY;
		}
		try {
			for ( int i = 0; i < files.length; ++i ) {
				final String file = files[ i ];
				final int index = i;
				// The callback is registered under the file path before getFile is called, so a
				// reply that arrives quickly still finds its handler.
				downloadedFiles.add(file, p -> {
					try {
						Log.info("CMS", "%s.fetchRadarFiles: Got file %s", unitName, p.getFile() );
						// Callbacks for different files may run on other threads. The write and
						// the completeness scan lock the same array so that each one sees the
						// others' stores.
						synchronized( radarFileData ) {
							radarFileData[ index ] = p.getData();
						}
						Log.info("CMS", "%s.fetchRadarFiles: stored the data", unitName, p.getFile() );
						displayProgress( ++progressValue );
						// See if they're all here
						synchronized( radarFileData ) {
							for ( int j = 0; j < radarFileData.length; ++j ) {
								if ( radarFileData[ j ] == null ) {
									Log.info("CMS", "radarFileData[%d] == null", j);
									return;
								}
							}
						}
						Log.info("CMS", "%s.fetchRadarFiles: we've got everything, writing the statistics", unitName, p.getFile() );
						// Reached only after every slot is filled.
						writeRadarStatistics( header, reportErrorsToUser );
					} catch ( Exception | Error ex1 ) {
						Log.error("CMS", unitName + ": ", ex1);
					}
				});
				infoDaemon.getFile(file);
				displayProgress( ++progressValue );
			}
		} catch ( Exception ex ) {
			// On a request failure the fetched list is cleared and progress is reset. Downloads
			// already registered in downloadedFiles stay queued.
			fetchedRadarFiles = null;
			Log.error("CMS", unitName + ": ", ex);
			clearProgress();
			if ( reportErrorsToUser ) {
				alert(TR.get("Unable to request the radar log files: ") + ex);
			}
		}
	}

	/**
	 * Saves three radar reports one after another. Each finished write pops the next step off
	 * fetchRadarQueue, so the steps run in this order: statistics, histogram, HR analyzer data,
	 * then the clear prompt. The queue is appended before each fetch starts, so the next step is
	 * already waiting when the write finishes.
	 */
	public void retrieveRadarAll(final File base) {
		Calendar c = Calendar.getInstance();
		
		// Month and day are space-padded, not zero-padded, by %2d. For example, 7 March gives
		// "2024- 3- 7".
		final File f1 = new File(base + File.separator + String.format("%s Radar Statistics %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));

		fetchRadarQueue.add(new Runnable() {
			@Override
			public void run() {
				File f = new File(base + File.separator + new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));

				fetchRadarQueue.add(new Runnable() {

					@Override
					public void run() {
						File f = new File(base + File.separator + new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));

						fetchRadarQueue.add(new Runnable() {
							@Override
							public void run() {
								// This final step clears a fixed list of controller paths. It does
								// not clear fetchedRadarFiles, which the no-argument
								// clearRadarStatistics uses.
								if (JOptionPane.showConfirmDialog(CommandCenter.frame, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
									clearRadarStatistics(new String [] {"/var/radar/log_0.csv",
																		"/var/radar/log_1.csv",
																		"/var/radar/histogram_mph_0.csv",
																		"/var/radar/histogram_mph_1.csv",
																		"/var/radar/histogram_kph_0.csv",
																		"/var/radar/histogram_kph_1.csv",
																		"/var/radar/hr_analyzer_mph_0.csv",
																		"/var/radar/hr_analyzer_mph_1.csv",
																		"/var/radar/hr_analyzer_kph_0.csv",
																		"/var/radar/hr_analyzer_kph_1.csv"});
								}
							}
						});

						retrieveRadarHRAnalyzer(f, false);
					}});

				retrieveRadarHistogram(f, false);
			}
		});

		// Only this first fetch reports errors to the user. The queued follow-ups pass false, so
		// when one of them has no data it quietly moves on to the next queued step.
		retrieveRadarStatistics(f1, true);
	}
	
	private void writeRadarStatistics(final String header, final boolean reportErrorsToUser) {
		Log.info("CMS", "%s.writeRadarStatistics(%s, %b)", unitName, header, reportErrorsToUser);

		final long [] times = new long [4];
		boolean noContent = true;

		for (byte [] data : radarFileData) {
			// Entries shorter than 10 bytes are treated as missing. Both this check and the one
			// below must use the same threshold, or a short entry could be picked as a pair but
			// skipped when dates are read.
			if (data != null && data.length >= 10) {
				noContent = false;
			}
		}

		if (noContent) {
			if (reportErrorsToUser) {
				info(TR.get("There was no radar data to save."));
			} else if (!fetchRadarQueue.isEmpty()) {
				fetchRadarQueue.remove(0).run();
			}
			Log.info("CMS", "%s.writeRadarStatistics: the radar data was empty, aborting write.", unitName);
			return;
		}
		
		for (int i = 0; i < radarFileData.length; i++) {
			if (radarFileData[i] != null && radarFileData[i].length >= 10) {
				int pos = 0;
				for (int j = 0; j < radarFileData[i].length && radarFileData[i][j] != '\n'; j++, pos++);  // Read until the first newline in the data.
				String line = new String(radarFileData[i], 0, pos);
				int y = 0, m = 0, d = 0;
				try {
					String tokens[] = line.split(",");
					y = Integer.parseInt(tokens[0]);
					m = Integer.parseInt(tokens[1]);
					d = Integer.parseInt(tokens[2]);
				} catch (Exception ex) {
					warn(ex);
				}
				// A date of 2024,3,7 packs to 20240307. If any field fails to parse, the fields
				// read before the failure are kept and the rest stay zero, so a bad header row
				// sorts as older than a good one.
				times[i] = (y * 10000) + (m * 100) + d;  // Pack the date as yyyymmdd so that times compare in date order.
			}
		}
		
		int which_set = 0;
		long most_recent = 0;
		for (int i = 0; i < times.length; i++) {
			if (most_recent < times[i]) {
				most_recent = times[i];
				// Indexes 0/1 and 2/3 form pairs, so clearing the low bit picks the first index of
				// the pair that holds the newest date. Only a strictly later date replaces the
				// current choice, so when dates tie the earlier pair wins.
				which_set = i & ~1;
			}
		}

		// The combined buffer is only allocated when both members of the pair are present.
		// Otherwise radarData is replaced just below by whichever single member exists.
		byte [] radarData = (radarFileData[which_set] == null || radarFileData[which_set + 1] == null) ? null
				: new byte [radarFileData[which_set].length + radarFileData[which_set + 1].length];

		// If only one file of the pair was downloaded, use it as it is.
		if (radarFileData[which_set + 0] == null) {
			radarData = radarFileData[which_set + 1];
		} else if (radarFileData[which_set + 1] == null) {
			radarData = radarFileData[which_set + 0];
		}
		// Otherwise, the order depends on which times are larger.
		else if (times[which_set + 1] > times[which_set + 0]) {
			System.arraycopy(radarFileData[which_set + 0], 0, radarData, 0, radarFileData[which_set + 0].length);
			System.arraycopy(radarFileData[which_set + 1], 0, radarData, radarFileData[which_set + 0].length, radarFileData[which_set + 1].length);
		} else
		{
			System.arraycopy(radarFileData[which_set + 1], 0, radarData, 0, radarFileData[which_set + 1].length);
			System.arraycopy(radarFileData[which_set + 0], 0, radarData, radarFileData[which_set + 1].length, radarFileData[which_set + 0].length);
		}

		try {
			FileOutputStream dout = new FileOutputStream(radarSaveFile, false);

			dout.write(header.getBytes());
			dout.write(radarData);
			dout.close();
			Log.info("CMS", "%s.writeRadarStatistics: finished writing the statistics", unitName);

			// When the queue is empty, this was a standalone save, so the user is asked here
			// whether to clear the statistics. Otherwise the chain continues, and the prompt comes
			// from its last queued step.
			if (fetchRadarQueue.isEmpty()) {
				if (JOptionPane.showConfirmDialog(CmsUnitManagementPane.this, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					Log.info("CMS", "%s.writeRadarStatistics: user asked us to clear the radar statistics", unitName);
					clearRadarStatistics();
				}
			} else {
				fetchRadarQueue.remove(0).run();
			}

		} catch (Exception | Error ex) {
			Log.error("CMS", unitName + ": ", ex);
			if (reportErrorsToUser) {
				alert(TR.get("Unable to write the radar data: ") + ex);
			}
		}
		Log.info("CMS", "writeRadarStatistics finished.");
	}

	public void clearRadarStatistics() {
		Log.info("CMS", "%s.cearRadarStatistics()", unitName);
		clearRadarStatistics(fetchedRadarFiles);
	}

	/**
	 * Deletes each remote file and shows one progress step per file. An exception stops the loop,
	 * leaving the remaining files in place, and the progress display is not cleared.
	 */
	public void clearRadarStatistics(String [] files) {
		int p = 0;
		try {
			initializeProgressDisplay(TR.get("Clearing radar statistics..."), files.length);
			for (String file : files) {
				infoDaemon.deleteFile(file);
				p++;
				displayProgress(p);
			}
			sleeep(1000);
			clearProgress();
			
			info(TR.get("The unit's radar statistics have been cleared."));
		} catch (Exception ex) {
			warn(ex);
		}
	}

	/**
	 * The character cells of a character-cell board, as the unit reports them in its
	 * "Character Cells" configuration variable (requested on connecting); null for a full
	 * matrix board or while not known.
	 */
	@Override
	public Rectangle[][] getCharacterCells() {
		String cells = configurationVariables.get("Character Cells");
		if (cells == null || cells.trim().isEmpty())
			return null;
		try {
			return Utilities.parseRectangles(cells);
		} catch (Exception ex) {
			warn(ex);
			return null;
		}
	}

	public int boardWidth() {
		return boardWidth;
	}

	public int boardHeight() {
		return boardHeight;
	}

	public DisplayFontManager getFontManager() {
		return fontManager;
	}

	public void addListener(LibrarianPacketHandler handler) {
		librarian.addListener(handler);
	}

	public void removeListener(LibrarianPacketHandler handler) {
		librarian.removeListener(handler);
	}

	public void checkForUpgrade(boolean notifyIfNone, boolean checkForInhouseUpdate) {
		if (softwareVersionEarlierThan("1.9.17")) {
			if (notifyIfNone) {
				info(TR.get("Online software updates are not supported on this version of control software."));
			}
			return;
		}

		// display a progress "bar"
		final int pid = initializeProgressDisplay(TR.get("Checking update information..."), 2);

		displayProgress(1);

		new Thread() {
			@Override
			public void run() {
				int major = 1;
				try {
					// Takes the first run of digits as the major version; for example, "v2.3.1"
					// gives 2. If the version has no digits, the text is returned unchanged,
					// parseInt fails, and major stays at 1.
					major = Integer.parseInt(softwareVersion.replaceAll("^[^\\d]*(\\d+).*", "$1"));
				} catch (Exception ex) {
					Log.error("CMS", ex);
				}

				String[] lines = controlCenter.fetchUpgradeMap(major, checkForInhouseUpdate);

				displayProgress(2);

				try {
					sleep(500L);
				} catch (Exception ex) {
				}

				clearProgress(pid);

				// The map must hold at least the latest version and the generic URL. The progress
				// display has already been cleared by this point.
				if (lines.length < 2) {
					if (notifyIfNone) {
						alert(TR.get("Unable to parse update information."));
					}
					return;
				}

				// the first line of the response is the latest available version
				// base on the provided filter
				final String new_software_version = lines[0].trim();
				// the second line is a generic download URL for the update
				final String generic_url          = lines[1].trim();

				// parse out the remaining entries.
				String [] new_lines = new String [lines.length - 2];
				System.arraycopy(lines, 2, new_lines, 0, lines.length - 2);
				lines = new_lines;
					
				if (new_software_version.equals(softwareVersion)) {
					if (notifyIfNone) {
						info(unitName + " " + TR.get("is up to date."));
					}
					clearProgress();
					return;
				}

				// go through the URLs to see if there is one for this version.
				String update_url = null;
				boolean has_fpga = false; // this is set if the upgrade is for an fpga-based video board
				for (String line : lines) {
					// Each remaining line has the form version TAB url, with an optional third
					// column. A line without a tab makes tokens[1] throw, which ends this thread.
					String tokens[] = line.trim().split("\t");
					String version = tokens[0];
					String url     = tokens[1];
					boolean fpga   = tokens.length > 2 && "fpga".equals(tokens[2]); // the third column of the file contains either
					                                                                  // "fpga" or the empty string, basically.

					if (version.equals(softwareVersion)) {
						update_url = url;
						has_fpga   = fpga;
						break;
					} else if (version.indexOf('*') != -1) {
						int pos = version.indexOf('*');
						// check if all the characters up to the asterisk match.
						// If they do, then we found a match for this version!
						if (softwareVersion.length() > pos && version.substring(0, pos).equals(softwareVersion.substring(0, pos))) {
							update_url = url;
							has_fpga   = fpga;
							break;
						}
					}
				}

				// if there was no URL, an in-house build checks again against
				// the in-house update information.
				if (update_url == null) {
					// Repeats the whole check with the in-house flag set. Because the flag is now
					// true, this can recurse at most once.
					if (App.hasThePower && softwareVersion.indexOf("-inhouse") != -1 && checkForInhouseUpdate == false) {
						checkForUpgrade(notifyIfNone, true);
						return;
					}
					if (notifyIfNone) {
						info(TR.get("There is no update for") + " " + softwareVersion);
					}
					clearProgress();
					return;
				}

				// Don't bother the user again about this if they've said never for current updates.
				if (notifyIfNone || !CommandCenter.preferences.getBoolean("neverask." + unitName +  "::::" + new_software_version, false)) {

					if (!has_fpga || canUpgradeFPGA) {
						String[] options = new String []{TR.get("Update unit"), TR.get("Don't update unit"), TR.get("Don't ask again")};

						int choice = JOptionPane.showOptionDialog(
										null,
										TR.get("Update to version") + " " + new_software_version + " " + TR.get("was found."),
										TR.get("Apply Update"),
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE,
										null,
										options,
										options[0]);

						if (choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION) {
							return;
						} else if (choice == JOptionPane.CANCEL_OPTION) {
							CommandCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
							return;
						}
					} else { // (has_fpga && !canUpgradeFPGA)
						String[] options = new String []{TR.get("Download update"), TR.get("Ask me later"), TR.get("Don't ask again")};

						int choice = JOptionPane.showOptionDialog(
										null,
										TR.get("There is an update to version") + " " + new_software_version + TR.get(", but it cannot be applied to this unit remotely. Would you like to download it?"),
										TR.get("Download Update"),
										JOptionPane.YES_NO_CANCEL_OPTION,
										JOptionPane.QUESTION_MESSAGE,
										null,
										options,
										options[0]);

						if (choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION) {
							return;
						} else if (choice == JOptionPane.CANCEL_OPTION) {
							CommandCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
							return;
						} else if (choice == JOptionPane.YES_OPTION) {
							JFileChooser chooser = new JFileChooser();

							chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String [] {"stu"}));
							chooser.setSelectedFile(new File("upgrade.stu"));
							chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Manual Upgrade Save Directory", ".")));

							int ret = chooser.showSaveDialog(CmsUnitManagementPane.this);

							if (ret == JFileChooser.APPROVE_OPTION) {
								CommandCenter.preferences.put("Manual Upgrade Save Directory", chooser.getCurrentDirectory().getAbsolutePath());

								new Thread() {
									@Override
									public void run() {
										try {
											downloadURL(new URL(generic_url), chooser.getSelectedFile());
											info("Saved upgrade.");
										} catch (Exception ex) {
											Log.warn("UPGRADE", ex);
											alert(TR.get("Unable to download upgrade:") + " " + ex);
										}
									}
								}.start();
							}
							return;

						}
					}
				} else {
					return;
				}

				fetchUpdate(update_url);
			}
		}.start();
	}

	public final void downloadURL(URL url, File destination) throws IOException {
		OutputStream out = null;
		InputStream in = null;

		// The progress range is 1003: steps 1 and 2 cover connecting, 1000 steps cover the body,
		// and the final value marks completion.
		initializeProgressDisplay(TR.get("Downloading..."), 1003);

		try {
			URLConnection connection = url.openConnection();

			displayProgress(1);
			connection.connect();

			displayProgress(2);

			int length = connection.getContentLength();
	
			out = new FileOutputStream(destination);
			in  = (InputStream) connection.getContent();
	
			byte [] buffer = new byte[32768];
			int count = 0, bytes_read;
	
			// The loop relies on the Content-Length. If the length is unknown (-1) or zero,
			// nothing is read and an empty file is written.
			while (count < length) {
				bytes_read = in.read(buffer);
	
				if (bytes_read < 0) {
					throw new IOException(TR.get("the connection closed before the download was complete."));
				}
	
				out.write(buffer, 0, bytes_read);
				count += bytes_read;
				// Multiplying by 1000L first keeps the math in long. For example, 5,000 of 20,000
				// bytes gives 2 + 250.
				displayProgress(2 + (int) (1000L * count / length));
			}
			out.flush();
			displayProgress(1003);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				warn(ex);
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				warn(ex);
			}

			clearProgress();
		}
	}

	private void testConnectionSpeed(final File upgrade_file) {
		final long transmitSize = upgrade_file.length(); // Size of the upgrade that will be sent.

		// decide how big the "test.data" file should be: it grows with the size of the
		// upgrade file, but is capped at 128.
		final int kcount = Math.min(128, (int) (transmitSize >> 14));

		// If we're running as the command center or the upgrade file is too small
		// to be worth a speed test, just send the upgrade file now.
		if (CommandCenter.COMMAND_CENTER || kcount < 8) {
			sendUpgrade(upgrade_file);
			return;
		}

		boolean need_to_test_speed = true;

		while (need_to_test_speed) {
			try {
				final File testFile = getTestFile(kcount);
				final long count = testFile.length();
	
				final int pid = initializeProgressDisplay(TR.get("Testing connection speed"), (int) count + 20);
	
				final long start_time = System.currentTimeMillis();
	
				infoDaemon.putFile("/tmp/test.data", testFile, new byte[256 * 1024], new ProgressListener() {
					@Override
					public void progress(int done, int total) {
						if (done > 0) {
							displayProgress(done);
						}
					}
				});
	
				// Timing stops when the unit reports the file size for the test path. The callback
				// is registered before the size is requested, so the reply cannot arrive before
				// it.
				expectingFileSize.add("/tmp/test.data", new Runnable() {
					@Override
					public void run() {
						long finish_time = System.currentTimeMillis();
	
						displayProgress((int) count + 20);
						
						try {
							Thread.sleep(500); // Give the user a moment to see the progress bar actually finish the job.
						} catch (Exception ex) {
							warn(ex);
						}
	
						clearProgress(pid);
	
						// Bytes per second, assuming the test file is kcount KiB. For example, 64
						// KiB in 2,000 ms gives 32,768 B/s.
						double bps = 1000.0 * kcount * 1024 / (finish_time - start_time);
	
						// An upgrade of 3,276,800 bytes at that rate takes 100 s, so it is sent
						// without asking.
						int estimated_time = (int) (transmitSize / bps);
						
						// if it will take less than 5 minutes, just send it.
						if (estimated_time < 5 * 60) {
							sendUpgrade(upgrade_file);
						} else {
							String estimate = "";
							if (estimated_time >= 3600) {
								estimate = estimated_time / 3600 + " hours, ";
							}
	
							if (estimated_time >= 60) {
								estimate = estimate + estimated_time / 60 % 60 + " minutes, ";
							}
	
							estimate = estimate + estimated_time % 60 + " seconds.";
	
							String[] options = new String[] { TR.get("Proceed with update"), TR.get("Abort") };
	
							int choice = JOptionPane.showOptionDialog(null, TR.get("Estimated upload time:") + " " + estimate, TR.get("Estimated Upload Time"),
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	
							if (choice == JOptionPane.YES_OPTION) {
								sendUpgrade(upgrade_file);
							}
						}
					}
				});
	
				infoDaemon.requestFileSize("/tmp/test.data");
	
				displayProgress((int) count + 10);
	
				// The return happens right after the asynchronous steps are started. The result is
				// handled in the callback above, not in this loop.
				return;
			} catch (Exception ex) {
				warn(ex);

				String[] options = new String[] { TR.get("Proceed with update anyway"), TR.get("Try speed test again"), TR.get("Don't update the unit") };

				int choice = JOptionPane.showOptionDialog(null, TR.get("Unable to test connection speed."), TR.get("Error"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);

				if (choice == JOptionPane.YES_OPTION) {
					sendUpgrade(upgrade_file);
					return;
				} else if (choice == JOptionPane.CANCEL_OPTION) {
					return;
				}
				// Any other choice runs the speed test again.
			}
		}
	}
	
	/* Upgrade Process */
	private void fetchUpdate(String update_url)
	{
		try
		{
			int pid = initializeProgressDisplay(TR.get("Downloading update..."), 1000);
			
			URL url = new URL(update_url);
			
			File temp_file = File.createTempFile("update", ".stu");
			temp_file.deleteOnExit();
			
			URLConnection connection = url.openConnection();
			connection.connect();
			
			int length = connection.getContentLength();
			
			OutputStream out = new FileOutputStream(temp_file);
			InputStream in = (InputStream)(connection.getContent());
			
			try
			{
				byte[] buffer = new byte[16384];

				int count = 0;

				// The loop stops once the advertised content length has been read, not at end of
				// stream; an early end of stream is raised as an error so a truncated file is
				// never passed on.
				while (count < length)
				{
					int bytes_read = in.read(buffer);
					if (bytes_read < 0)
						throw new IOException(TR.get("the connection closed before the download was complete."));

					out.write(buffer, 0, bytes_read);
					count += bytes_read;
				
					// Progress is scaled to 0..1000 to match the display range; the long
					// arithmetic keeps count * 1000 from overflowing int. For example, 5,000,000
					// of 10,000,000 bytes gives 500. A content length of -1 (unknown) skips the
					// loop entirely and leaves an empty file.
					int progress = (int)((1000l * (long)count) / (long)length);
					if (progress > 0)
						displayProgress(progress);
				}
			
				out.flush();
			}
			finally
			{
				in.close();
				out.close();
			}

			try
			{
				// The short pause lets the completed bar stay visible before it is cleared.
				Thread.sleep(500);
			}
			catch (Exception e)
			{
			}
			
			clearProgress(pid);

			testConnectionSpeed(temp_file);
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to download update:") + " " + ex);
		}
	}
	
	/**
	 * Checks battery reserve, then gathers serial, secret and free disk space from the unit. The
	 * package is verified only when the free disk space value arrives, and a verified package goes
	 * on to testConnectionSpeed.
	 */
	public void upgrade(File upgradeFile)
	{
		STUPackage pkg = new STUPackage(upgradeFile);
		
		try {
			String projected_runtime = configurationVariables.get("Projected Runtime");
			if ( "Insufficient Information".equals(projected_runtime) ) 
			{
				// We don't have a projected run-time, warn the user.
				alert(TR.get("There is insufficient information on the unit to determine whether there is sufficient battery life to guarantee upgrade success. Please proceed with caution."));
			}
			else
			{
				// All non-digits are stripped, so "2 days" becomes "2". Text without digits leaves
				// an empty string, which makes parseInt throw NumberFormatException; that skips
				// the battery check, so the empty-string test in the next condition never decides
				// anything. A null runtime throws NullPointerException, which is only logged
				// through warn, and the upgrade still continues.
				String parseable_text = projected_runtime.replaceAll("[^\\d]+", "");
				int runtime = Integer.parseInt(parseable_text);
				// Below 3 the user must confirm explicitly; any answer but Yes aborts the upgrade
				// before anything is requested from the unit.
				if (!"".equals(parseable_text) && runtime < 3)
				{
					if (JOptionPane.showConfirmDialog(null, 
							TR.get("There is insufficient battery reserve to guarantee that the update can be safely applied. Unit should be serviced and batteries should be recharged as soon as possible. Are you sure you want to proceed?"), 
							TR.get("Insufficient Battery Reserve for Upgrade"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
						return;
				}
			}
		} catch (NumberFormatException e1) {
			/* no numeric runtime: proceed without the battery check */
		} catch (Exception ex) {
			warn(ex);
		}
		
		// The handler is registered before the request is sent so the reply cannot arrive
		// unhandled. The serial and secret files are requested before free disk space, so
		// verification is assumed to see them already stored; this relies on the unit answering in
		// request order.
		configurationVariableQueue.add("Free Disk Space", new AugmentedRunnable<String>() {
			@Override
			public void run(String arg) {
				// The handler removes itself first so it runs only once per upgrade attempt.
				configurationVariableQueue.remove("Free Disk Space", this);
				try
				{
					final Long free_disk_space = Long.parseLong(arg);
					
					final int pid = initializeProgressDisplay(TR.get("Checking Upgrade Integrity"), 1000);
					
					pkg.setProgressListener(new ProgressListener() {
						public void progress(int done, int total) {
							if (done > 0)
								displayProgress((int)((1000l * done) / total));
						}
					});
					
					// Verification reads the whole package, so it runs off the callback thread to
					// keep the interface responsive.
					new Thread() {
						public void run() {
							try {
								String error = pkg.verify(softwareVersion, unitSerialNumber, unitSecret, free_disk_space);
								if (error == null)
									testConnectionSpeed(upgradeFile);
								else 
								{
									alert(TR.get("Incorrect or damaged upgrade:") + " " + error);
									clearProgress(pid);
								}
							}
							catch (Exception ex)
							{
								alert(TR.get("Unable to send upgrade:") + " " + ex);
								clearProgress();
							}
						}
					}.start();
				}
				catch (Exception ex)
				{
					alert(TR.get("Unable to send upgrade:") + " " + ex);
					clearProgress();
				}
			}
		});
		// The six steps are two file requests, two file replies, the configuration request, and
		// one extra count.
		initializeProgressDisplay(TR.get("Fetching Information Required For Upgrade..."), 6);
		try 
		{
			// The counter is shared between this thread and the reply handlers, which is why it is
			// volatile; ++ on it is still not atomic.
			upgradeInfoProgress = 0;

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
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to fetch information required for system upgrade:") + " " + ex);
			Log.warn("CMS", "Unable to fetch information required for system upgrade: ", ex);
			clearProgress();
		}
	}
	
	private void sendUpgrade(File upgrade)
	{
		try
		{
			// Two files are sent:
			// A: the upgrade file itself, "upgrade.stu"
			// B: the upgrade "go" file, "upgrade.go", that triggers the upgrade on the unit.
			
			int sendProgress = (int)upgrade.length();
			// The total is the file length plus 2: one step for the pause after upload and one for
			// the go file. A file over 2 GB would overflow the int cast.
			final int pid1 = initializeProgressDisplay(TR.get("Sending Upgrade..."), sendProgress + 2);
			infoDaemon.putFile("/upgrade.stu", upgrade, new byte[262144], new ProgressListener() {
				public void progress(int done, int total) {
					displayProgress(done);
				}
			});
			
			try
			{
				// The pause gives the unit time to finish writing upgrade.stu before the go file
				// triggers the upgrade.
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				warn(ex);
			}
			
			displayProgress(sendProgress + 1);
			// The go file is sent second because its arrival starts the upgrade on the unit, so
			// the package must already be complete.
			infoDaemon.putFile("/upgrade.go", new byte[] { 'G', 'o', '!' });
			displayProgress(sendProgress + 2);
			clearProgress(pid1);
		
			final int pid2 = initializeProgressDisplay(TR.get("Confirming upgrade was written properly..."), 20);
			
			// The size replies mark steps 3 and 4. The go reply then counts up to 20 at one step
			// per second before rebooting.
			expectingFileSize.add("/upgrade.stu", new Runnable() { public void run() { displayProgress(3); } });
			expectingFileSize.add("/upgrade.go", new Runnable() {
				public void run() { 
					displayProgress(4); 
					for (int i=5; i<=20; i++) 
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception ex)
						{
							Log.error("CMS", ex);
						}
						displayProgress(i); 
					}
					
					try
					{
						Thread.sleep(600);
					}
					catch (Exception ex)
					{
						Log.error("CMS", ex);
					}
					
					clearProgress(pid2);
					
					// A secure connection reboots after 600; otherwise after 900.
					if(secureProtocol != null)
						rebootUnit(600);
					else
						rebootUnit(900);
				}
			});
			infoDaemon.requestFileSize("/upgrade.stu");
			displayProgress(1);
			infoDaemon.requestFileSize("/upgrade.go");
			displayProgress(2);
		}
		catch (Exception ex)
		{
			warn(ex);
			alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
			clearProgress();
		}
	}
	
	/* Generate a temporary file containing k kilobytes of random data */
	private File getTestFile(int kCount) throws IOException {
		byte[] chunk = new byte[1024];
		Random rand = new Random();
		File file = File.createTempFile("cc3000-test-", ".data");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		for (int i = 0; i < kCount; i++) {
			rand.nextBytes(chunk);
			out.write(chunk);
		}
		out.close();
		
		return file;
	}



	/**
	 * The counter is never reset, so a second install in the same session starts beyond the 200
	 * extra steps reserved for it.
	 */
	private int keyboard_install_fake_progress_count = 1;
	
	public void installKeyboard(File keyboardFile)
	{
		try
		{
			String name = "/tmp/" + keyboardFile.getName();
			long count = keyboardFile.length();
			final int pid = initializeProgressDisplay(TR.get("Installing Add-On Keyboard..."), (int)count + 200);
			
			// Once the upload completes, the timer advances the bar past the file size while
			// waiting for the unit's command result.
			final Timer timer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					displayProgress((int)count + keyboard_install_fake_progress_count++);
				}
			});
			
			infoDaemon.putFile(name, keyboardFile, new byte[256 * 1024], new ProgressListener() {
				public void progress(int done, int total) {
					if (done > 0)
						displayProgress(done);
					if (done >= total)
						timer.start();
				}
			});
			
			// The result handler is keyed by the command id and is added only after sendCommand
			// returns, so it depends on the reply arriving later than that.
			int id = sendCommand("Install Add-On Keyboard", name);
			
			commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>() {
				public void run(String o) {
					timer.stop();
					clearProgress(pid);
					if ("Success!".equals(o)) {
						info(TR.get("The Keyboard has been installed."));
					} else {
						alert(TR.get("There was an error installing the keyboard:") + " " + o);
					}
				}
			});
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to install add-on keyboard:") + " " + ex);
		}
	}
	
	/* Debug Log */
	public final void fetchDebugLog(long startDate, String[] filterTags, int filterLevel)
	{	
		try
		{
			StringBuilder params = new StringBuilder();
			
			params.append(startDate);
			params.append("::::");
			for(String tag : filterTags)
			{
				params.append(tag);
				params.append(',');
			}
			// This drops the trailing comma. With an empty tag array it removes the last digit of
			// startDate instead. The parameter format is start::::tags::::level.
			params.deleteCharAt(params.length() - 1);
			params.append("::::");
			params.append(filterLevel);
			
			sendCommand("Send Logs", params.toString());
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to fetch the debug log:") + " " + ex);
		}
	}
	
	public void clearDebugLog()
	{
		try
		{
			sendCommand("Clear Debug Logs", "");
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to clear debug log:") + " " + ex);
		}
	}
	
	/* Forensic Logs */
	public final void fetchForensicLog(int limit)
	{
		try
		{
			// A limit of zero or less sends an empty argument.
			sendCommand("Send Forensic Logs", (limit > 0) ? Integer.toString(limit) : "");
		}
		catch (Exception ex)
		{
			Log.warn("CMS", ex);
			
			alert(TR.get("Unable to fetch the forensic log:") + " " + ex);
		}
	}
	
	/* EMS Logs */

	public final void fetchEmsLog() {
		try {
			Log.info("CMS","Requesting 672 entries");
			// 672 entries are requested.
			infoDaemon.requestEmsDataLog(true, true, true, true, 672, 1);
			historicalPowerGraphDialog.show(this);
		} catch (Exception ex) {
			warn(ex);

			alert(TR.get("Unable to fetch the Power Log") + " " + ex);
		}
	}



	/**
	 * This does the same work as the download loop in fetchUpdate, but returns the temporary file
	 * to the caller. A negative content length yields an empty file.
	 */
	private final File fetchFile(String progressLabel, URL url) throws IOException
	{
		int pid = initializeProgressDisplay(progressLabel, 1000);
		
		File temp_file = File.createTempFile("cc3000-download", null);
		temp_file.deleteOnExit();
		
		URLConnection connection = url.openConnection();
		connection.connect();
		
		int length = connection.getContentLength();
		
		OutputStream out = new FileOutputStream(temp_file);
		InputStream in = (InputStream)(connection.getContent());
		
		try
		{
			byte[] buffer = new byte[16384];

			int count = 0;

			while (count < length)
			{
				int bytes_read = in.read(buffer);
				if (bytes_read < 0)
					throw new IOException(TR.get("the connection closed before the download was complete."));

				out.write(buffer, 0, bytes_read);
				count += bytes_read;
			
				int progress = (int)((1000l * (long)count) / (long)length);
				if (progress > 0)
					displayProgress(progress);
			}
		
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}

		try
		{
			Thread.sleep(500);
		}
		catch (Exception e)
		{
		}
		
		clearProgress(pid);
		
		return temp_file;
	}
	
	private void uploadFile(File file, String filename, String label)
	{
		try
		{
			int sendProgress = (int)file.length();
			final int pid1 = initializeProgressDisplay(label, sendProgress);
			infoDaemon.putFile(filename, file, new byte[262144], new ProgressListener() {
				public void progress(int done, int total) {
					displayProgress(done);
				}
			});
			
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				warn(ex);
			}
			
			clearProgress(pid1);
		}
		catch (Exception ex)
		{
			warn(ex);
			alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
			clearProgress();
		}
	}
	
	/**
	 * Asks for confirmation, then downloads the chosen provision, uploads it to the
	 * unit and follows the provisioning result.
	 */
	public void launchProvisionDialog()
	{
		// Only the first option, index 0 (erase and provision), continues. Cancel is the default,
		// and closing the dialog returns -1.
		if(JOptionPane.showOptionDialog(
				CommandCenter.frame,
				TR.get("WARNING:  All user data and settings will be lost!"),
				TR.get("Are you sure you want to Provision your unit?"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				provisionWarnings,
				provisionWarnings[1])  != 0)
			return;
		
		final ProvisionDialog.Provision p = new ProvisionDialog(CommandCenter.frame).show(this, 
				configurationVariables.get("Provisioning Type"), 
				configurationVariables.get("Provisioning Version"));
		if (p == null)
			return;
		
		// download and upload in sequence on a background thread
		new Thread() {
			public void run() {
				try {
					File f = fetchFile(TR.get("Downloading Provision..."), p.url);
					uploadFile(f, "/var/lib/provision_attempt.stp",  TR.get("Uploading Provision..."));

					// now tell the unit to provision.
					
					final Runnable r = new Runnable() { 
						public void run() {
							
							String message = configurationVariables.get("Provisioning Status");
							String result = configurationVariables.get("Provisioning Result");
							// Both variables are cleared before this handler is registered, so
							// empty values are ignored until the unit reports real ones.
							if ( result == null || "".equals(result) ) // It may initially be empty; wait for a later update with data
							{
								return;
							}
							else if ( "INPROGRESS".equals(result) )
							{
								// Still working, just display the status message.
								initializeProgressDisplay(message, 1); // progress bar won't move, just provide the message					
							}
							else // they are all done, one way or another.
							{
								clearProgress();
								// The same runnable is registered under both keys, so it must be
								// removed from both or it keeps firing.
								perpetualConfigurationVariableQueue.remove("Provisioning Status", this);
								perpetualConfigurationVariableQueue.remove("Provisioning Result", this);
								
								if ("SUCCESS".equals(result))
								{
									info(TR.get("The unit has been provisioned successfully."));
								}
								else if ("REBOOT".equals(result))
								{
									info(TR.get("The unit has been provisioned successfully, and will now be rebooted to complete the process."));
									CmsUnitManagementPane.this.rebootUnit();
								}
								else if ("RESET".equals(result))
								{
									info(TR.get("The unit has been provisioned successfully, and a factory reset will now be performed to complete the process."));
									CmsUnitManagementPane.this.masterReset();
								}
								else if ("FAILURE".equals(result))
								{
									alert(TR.get("Provisioning of unit failed:") + " " + message);
								}
							}
						}
					};
					
					// clear the variables so no stale setting is picked up
					infoDaemon.sendConfiguration("Provisioning Status", "");
					infoDaemon.sendConfiguration("Provisioning Result", "");
					perpetualConfigurationVariableQueue.add("Provisioning Status", r);
					perpetualConfigurationVariableQueue.add("Provisioning Result", r);
					
					// lastly send the path of the uploaded provision file
					infoDaemon.sendConfiguration("Provisioning File", "/var/lib/provision_attempt.stp");
					Log.info("CMS", "Uploaded provision and sent config variables, now waiting for the response from the unit.\n");
					info(TR.get("The unit is now being provisioned.  This process may take up to 10 minutes.  Please be patient and wait until the process has completed which will be indicated by a change to the Software Version (indicating the provision applied) in the System Status Section."));
				}
				catch (IOException ex)
				{
					alert(TR.get("Unable to provision unit:") + " " + ex);
				}
			}
		}.start();
	}

	/**
	 * Options of the warning shown before provisioning: proceed or cancel.
	 */
	static final String[] provisionWarnings = {TR.get("Provision Unit and Erase all data"), TR.get("Do not Provision")};

	public void launchPhotocellOverrideDialog()
	{
		if (photocellOverrideDialog == null)
		{
			photocellOverrideDialog = new PhotocellOverrideDialog(CommandCenter.frame);
		}
		
		photocellOverrideDialog.show(this);
	}

	PhotocellOverrideDialog photocellOverrideDialog = null;

	/**
	 * These are the step counts of each reset's progress display.
	 */
	private final static int RESET_COUNT_RUNTIME = 2;
	private final static int RESET_COUNT_SIGN_TYPE = 2;
	private final static int RESET_COUNT_LIBRARY_OVERHEAD = 9;
	private final static int RESET_COUNT_SCHEDULE_OVERHEAD = 5;
	private final static int RESET_COUNT_SETTINGS = 10;

	public void resetRuntimeCounter(){
		resetInProgress=true;
		initializeProgressDisplay(TR.get("Resetting the run-time counter..."), RESET_COUNT_RUNTIME);
		clearRuntimeCounter();
	} 
	
	public void resetSignType(){
		resetInProgress=true;
		initializeProgressDisplay(TR.get("Resetting the sign type..."), RESET_COUNT_SIGN_TYPE);
		clearSignType();
	}


	/**
	 * This resets the following:
	 *  - Message Library
	 *  - Quick Picks
	 *  - All Schedules and Events
	 *  - Default Message
	 *  - Nested Message
	 * Things this will not reset are:
	 *  - Configuration Variables (other than message library related ones)
	 *  - Sign Type
	 *  - Font List
	 */
	public void resetMessageLibrary() {
		resetInProgress = true;
		
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		int libraryCount = activeLibraryListModel.size();
		
		// Expected progress steps for clearing the schedules and the message library and reinserting the defaults.
		initializeProgressDisplay(
				TR.get("Reseting Message Library and Schedules..."),
				2*schedulerCount + 5 + 2*libraryCount + 2*quickPicks.size() + 9
			);
		
		clearSchedules();
		
		clearMessageLibrary();
	}
	
	
	/**
	 * This resets the following:
	 *  - All Schedules and Events
	 *  - Default Message
	 *  - Nested Message
	 */
	public void resetSchedulesAndEvents() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		initializeProgressDisplay(
				TR.get("Reseting schedules..."),
				2*schedulerCount + 5
			);
		clearSchedules();
	}
	
	
	/**
	 * This resets the following:
	 *  - Configuration Variables (these include offsets and others that need to be set)
	 *  - Font List
	 *  - Photocell Limits
	 *  - Sign Type
	 *  - Communications Secret
	 *  - Current Runtime
	 */
	public void restoreFactorySettings() {
		resetInProgress = true;
		initializeProgressDisplay (TR.get("Restoring Factory Settings..."), 14);
		clearSettings();
		clearSignType();
		clearRuntimeCounter();
	}

	
	public void masterReset() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		int libraryCount = activeLibraryListModel.size();

		// Expected progress steps for clearing the schedules and the message library and reinserting the defaults,
		// plus the steps for the settings, the sign type and the runtime counter.
		initializeProgressDisplay(
			TR.get("Master Reset..."),
			2*schedulerCount + 5 + 2*libraryCount + 2*quickPicks.size() + 9 + 10 + 2 + 2);

		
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
			alert(TR.get("Unable to clear the stored sign type: ") + ex);
			resetSchedules = false;
			clearProgress();
		}
	}
	

	
	private void clearMessageLibrary() {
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
	

	
	
	
	private void clearSchedules() {
		resetSchedules = true;
		
		try {
			scheduler.setOverrideSequence("");
			displayProgress(++resetProgress);
			scheduler.requestScheduleList();
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to find schedules to reset them."));
			resetSchedules = false;
			clearProgress();
		}
	}
	
	

	private void clearSettings() {
		try {
			infoDaemon.sendCommand("Reset Configuration Variables", 1, "");
			configurationVariables.clear();
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			displayProgress(++resetProgress);
			alert(TR.get("Unable to reset the configuration variables: ") + ex);
		}

		try {
			infoDaemon.sendConfiguration("Battery Voltage Offset", "0.3");
		} catch (IOException ex) {
			alert(TR.get("Unable to set the battery voltage offset:") + " " + ex);
		}
		displayProgress(++resetProgress);
		
		try {
			infoDaemon.sendConfiguration("Temperature Offset", "0");
		} catch (IOException ex) {
			alert(TR.get("Unable to set the temperature offset:") + " " + ex);
		}
		displayProgress(++resetProgress);
		
		try {
			infoDaemon.setPhotocellLimits(1500, 3750);
		} catch (IOException ex) {
			alert(TR.get("Unable to set photocell limits: ") + ex);
		}
		displayProgress(++resetProgress);
		
		// Upload the correct font list.
		if (SolartechVsAgile.solartech) {
			sendFontList("english");
		} else {
			sendFontList("agile");
		}
		
		try {
			infoDaemon.setSecret(new byte[0]);
		} catch (IOException ex) {
			alert(TR.get("Unable to set communications secret: ") + ex);
		}
		displayProgress(++resetProgress);
	}
	

	public void insertDefaultSchedules() {
		// for now, we're only inserting a low battery event for Solartech units as this is hardcoded to a battery voltage
		// for Solartech.
		try {
			if (SolartechVsAgile.solartech) {
				// Low battery warning event.
	        	Schedule s = new EventSchedule(1, "BatteryVoltage", 0, 0x6D, 2000, "Low Battery Warning");
	        	scheduler.send(s);
			}
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to insert the default schedules: ") + ex);
		}
	}
	
	private void insertDefaultMessages() {
		// insert the standard default message
		try {
			scheduler.setDefaultSequence("_blank");
		} catch (IOException ex) {
			alert(TR.get("Unable to reinitialize default message: ") + ex);
		}
		displayProgress(++resetProgress);

		// insert the low battery warning message
		if (SolartechVsAgile.solartech) {
			SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
			buf.addStage(new Message(new SfmString(3, "\u0003\nCAUTION\n\n"), "", 2000),2000, 0);
			buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);

			try {
				librarian.sendItem(buf);
			} catch (IOException ex) {
				alert(TR.get("Unable to load loaw battery warning message: ") + ex);
			}
		}
		displayProgress(++resetProgress);
		
		// insert the pixel test pattern
		try {
			librarian.sendItem(PixelTestPattern.get(boardWidth, boardHeight));
		} catch (IOException ex) {
			alert(TR.get("Unable to load pixel test pattern: ") + ex);
		}

		displayProgress(++resetProgress);
	}

	private final Object configWaitLock = new Object();
	public String waitForConfigVariable(String id) {
		int tries = 0;

		synchronized(configWaitLock) {
			while (tries<30 && !this.configurationVariables.containsKey(id)) {
				try {
					configWaitLock.wait(1000);
				} catch (Exception ex) {
					warn(ex);
				}
				tries++;
			}
			
			if (this.configurationVariables.containsKey(id)) return this.configurationVariables.get(id);
			else return "";
		}

	}

	
	
	
	
	
	// ///
	// Handles the packets coming from the display driver.
	// ///
	class MyPacketHandler extends PacketHandler {
		@Override
		public void sequencePacket(SequencePacket packet) {
			try {
				Sequence oldMessage = currentMessage;
				Sequence sequence = currentMessage = new NestedSequence(packet.getSequence());
				String seq = sequence.getTitle();
				Log.info("CMS", "%s: board is displaying: %s", unitData.id, seq);
				nowPlayingLabel.setText(TR.get("Now Displaying: ") + seq);
				
				// Don't update the sequence renderer until we have an actual status.
				if ( (signStatusCode != 0 && signStatusCode != 2 && signStatusCode != 0xFE) || sequenceRenderer == null) {
					
					if (sequenceRenderer == null) {
						Log.warn("CMS", "%s.sequencePacket: got the sequence but we don't have a sequenceRenderer. sign status code == %d", unitData.id, signStatusCode);
					} else {
						Log.info("CMS", "%s.sequencePacket: got the sequence but the sign status code is wrong for display. sign status code == %d", unitData.id, signStatusCode);
					}
				} else if ( !sequence.equals(oldMessage) ) {
					currentSequence = seq;
					
					Sequence s = sequenceRenderer.getSequence();
					if (!sequence.equals(s)) {
						// Stop rendering before swapping in the new sequence.
						sequenceRenderer.setRender(false);

						if (s != null) {
							s.dispose();
						}
						Log.info("CMS", "%s: should now be displaying: %s", unitData.id, sequence);
						sequenceRenderer.setSequence(new NestedSequence(sequence));
						sequenceRenderer.reloadSequence(new NestedSequence(sequence));
					}
					else {
						Log.info("CMS", "%s: not doing anything to the renderer since we're already displaying it.", unitData.id);
						sequenceRenderer.setRender(true);
					}
				} else {
					Log.info("CMS", "%s: Turning render on.", unitData.id);
					sequenceRenderer.setRender(true);
				}
				setSignStatusLabel();
				}
			catch (Exception e) {
				alert(TR.get("Unable to retrieve message ") + packet
				        .getSequenceName() + ": " + e.toString());
			}

		}


		@Override
		public void capabilitiesPacket(CapabilitiesPacket packet) {
			int drawTime = hardwareFrameDelay = packet.frameDelay;
			
			int sizes[] = new int[3];
			
			getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);
			
			boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
			if (sequenceRenderer == null) {
				sequenceRenderer = new SequenceRenderer(boardDisplayPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
				sequenceRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
				sequenceRenderer.start();
			}
			sequenceRenderer.setMinimumDrawDelay(drawTime);
			Log.info("CMS", "%s: Processed the capabilities packet and set up the sequence renderer.", unitData.id);
			                       
			previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
			if (previewRenderer == null) {
				previewRenderer = new SequenceRenderer(previewPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
				previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
				previewRenderer.start();
			}
			previewRenderer.setMinimumDrawDelay(drawTime);
			
			SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
			}

		final class CapabilitiesPacketRunnable implements Runnable {
		
			final CapabilitiesPacket packet;
			public CapabilitiesPacketRunnable(CapabilitiesPacket packet) {
				this.packet = packet;
			}
			
			@Override
			public void run() {
				if (progressLabel == PROGRESS_INITIATING) {
					displayProgress(++progressValue);
				}
				boardWidth = packet.boardWidth;
				boardHeight = packet.boardHeight;
				int drawTime = hardwareFrameDelay = packet.frameDelay;
				
				sizeLabel.setText(TR.get("Resolution: " + packet.boardWidth + "x" + packet.boardHeight));
				SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
				if (controlCenter.libraryManager != null) controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
				scheduleCalendar.setBoardSize(boardWidth, boardHeight);
				if (controlCenter.libraryManager != null) controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);

				// Ask what's being displayed so the info can come into play.
				try {
					displayDriver.querySequence();
				}
				catch (IOException e) {
					alert(TR.get("Unable to get currently displaying sequence: ") + e
							.toString());
				}
			}
		}
		
		@Override
		public void displayIntensityPacket(DisplayIntensityPacket packet) {
			Log.warn("CMS", "we got a display intensity packet.");
		}
		
		@Override
		public void signStatusPacket(SignStatusPacket packet) {
			if (progressLabel == PROGRESS_INITIATING) {
				displayProgress(++progressValue);
			}
			signStatusCode = packet.code();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setSignStatusLabel();
				}
			});
		}

		@Override
		public void pixelFailureReportPacket(PixelFailureReportPacket packet) {
			PixelFailureReportPacket.Report[] reports = packet.reports;

			int module_height = boardHeight / rowCount;
			int module_width = boardWidth / modulesPerRow;

			boardDisplayPanel.setModuleDimensions(module_width, module_height);
			boardDisplayPanel.setFailedPixels(reports);

			int bad_pixel_count = reports.length;
			if (bad_pixel_count > 0) {
				int[] modules = new int[rowCount * modulesPerRow];
				Arrays.fill(modules, 0);
				for (PixelFailureReportPacket.Report r : reports) {
					int row = r.y / module_height;
					int column = r.x / module_width;
					modules[row * modulesPerRow + column]++;
				}
				int bad_module_count = 0;
				for (int m : modules)
					if (m > 0) bad_module_count++;
				signStatusPixelFailureText = " (" + bad_pixel_count + " " + TR.get("Failed Pixels on") + " " + bad_module_count + " " + TR.get("Modules") + ")";
			}
			else {
				signStatusPixelFailureText = "";
			}

			setSignStatusLabel();
		}
	}
    
    private void setSignStatusLabel()
	{
		String abl = configurationVariables.get("Adaptive Blanking Level");

		// status code 0 is normal, 1 is an LED module failure, 2 is failed LEDs
		if (signStatusCode != 0 && signStatusCode != 2)
		{
			if (signStatusCode == 1)
			{
				statusLabel.setText(TR.get("Sign Status: non-operational: LED Module Failure") + signStatusFlashingBeaconText + signStatusPixelFailureText);
				statusLabel.setForeground(RED);
				sequenceRenderer.setRender(false);
				boardDisplayPanel.clearBoard();
				currentSequence = "";
			}
			else
			{
				statusLabel.setText(TR.get("Sign Status: Unknown Error") + signStatusFlashingBeaconText + signStatusPixelFailureText);
				statusLabel.setForeground(RED);
				sequenceRenderer.setRender(false);
				boardDisplayPanel.clearBoard();
				currentSequence = "";
			}
		}
		else if (ntcipActive)
		{
			statusLabel.setText(TR.get("Sign Status: NTCIP Control Active") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false); // don't allow overrides if NTCIP is active
		}
		else if (!"".equals(overrideMessage))
		{
			statusLabel.setText(TR.get("Sign Status: Override Message in Use") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(true);
		}
		else if ("_blank".equals(currentSequence))
		{
			statusLabel.setText(TR.get("Sign Status: Sign Panel Blanked") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false);
		}
		else if (abl != null && !"".equals(abl) && !"-1".equals(abl))
		{
			statusLabel.setText(TR.get("Sign Status: Adaptive Blanking Active") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false);
		}
		else if (signStatusCode == 2) 
		{
			statusLabel.setText(TR.get("Sign Status: Failed LED(s)") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false);
		}
		else
		{
			statusLabel.setText(TR.get("Sign Status: Normal") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(GREEN);
			clearOverrideButton.setVisible(false);
		}
	}
    public boolean haveNewGpsData = false;
    
    /** Handles schedule packets received from the sign. */
    private class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
        public void setProtocolHandler(SchedulerProtocol protocol) {}

        private void addSchedule(Schedule s)
        {
            // Each schedule goes into exactly one list, chosen by whether it is data driven.
            // Cancellation uses the same test to decide which list to remove it from.
            if (s.isDataDriven())
                dataBasedSchedules.add(s);
            else
                timeBasedSchedules.add(s);
        }
        
        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }
        
        public void recurrentPacket(SchedulerRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        /**
         * Event schedules refresh the event editor instead of the calendar; the time-based editor
         * is refreshed in both cases.
         */
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
            addSchedule(p.getSchedule());
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }

        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            addSchedule(p.getSchedule());
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }

        public void cancellationPacket(SchedulerCancellationPacket p)
        {
            Schedule s = p.getCanceledSchedule();
            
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
            
            // Cancellations count toward reset progress only while a reset is running.
            if (resetInProgress) displayProgress(++resetProgress);
        }

        public void informationPacket(SchedulerInformationPacket p)
        {
            SchedulerPacket[] packets = p.getSchedulerPackets();
            
            // During a reset the information packet is used only as the list of schedules to
            // cancel. The local schedule lists are not refreshed and the queued actions are not
            // run, and the defaults are inserted once every cancellation has been sent.
            if (resetSchedules)
            {
                displayProgress(++resetProgress);
                
                for (int i = 0; i < packets.length; ++i)
                {
                    try
                    {
                        // A failed cancellation is reported but does not stop the loop, and
                        // progress still advances by one per schedule so the count stays
                        // consistent.
                        scheduler.cancelSchedule(packets[i].getSchedule());
                    }
                    catch (IOException ex)
                    {
                        alert(TR.get("Unable to delete schedule: ") + ex);
                    }
                    
                    displayProgress(++resetProgress);
                }
                
                insertDefaultSchedules();
                
                resetSchedules = false;
                return;
            }
            
            displayProgress(++progressValue);

            // An information packet carries the full schedule set, so both lists are emptied
            // before being rebuilt; appending instead would duplicate every schedule.
            timeBasedSchedules.clear();
            dataBasedSchedules.clear();

            for (int i = 0; i < packets.length; ++i)
            {
                Schedule s = packets[i].getSchedule();
                addSchedule(s);
            }

            // Queued actions run only after both lists are rebuilt, so they see the sign's
            // complete schedule set.
            schedulerInformationPacketQueue.runQueue();
        }
        
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
            alert(TR.get("Schedule not created: ") + p.getReason());
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }
        
        public void sequencePacket(SchedulerSequencePacket p)
        {
            // During a reset this packet does not advance initial-load progress; it only updates
            // the default sequence.
            if (!resetInProgress) displayProgress(++progressValue);
            defaultSequence = p.getSequenceTitle();
            defaultSequenceLabel.setText(TR.get("Default Message: ") + p.getSequenceTitle());
        }
        
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
            // Progress is counted against the reset while one is in progress, otherwise against
            // the initial load.
            if (resetInProgress) displayProgress(++resetProgress);
            else                 displayProgress(++progressValue);
			
			overrideMessage = p.getSequenceTitle();
            Log.info("CMS", "overrideSequencePacket: override message == " + overrideMessage);
            
			// The status label is recomputed because a non-empty override title changes which
			// status is shown.
			setSignStatusLabel();
		}
    }

    /** Handles librarian packets carrying sequence information from the sign. */
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
        /**
         * This is synchronized because activeLibrarySequences is written here off the event
         * thread. The Swing updates are posted to the event thread, while the per-title queued
         * actions run at once on this thread.
         */
        public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            Sequence seq = p.getItem();

            String seqTitle = seq.getTitle();
            activeLibrarySequences.put(seqTitle,seq);

            SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
            SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));
            
            itemInsertionQueue.runQueue(seqTitle);
        }

        /** Runnable for when an active library sequence is received from the sign */
        class ItemInsertionRunnable implements Runnable
        {
            Sequence seq;
            String   seqTitle;
            
            public ItemInsertionRunnable(Sequence seq)
            {
                this.seq   = seq;
                seqTitle = seq.getTitle();
            }
            
            public void run()
            {
                // Check to see if this is the sequence for the selected item in
                // the sequence list.  If it is, change the preview to reflect it.
                if (seqTitle.equals(activeLibraryList.getSelectedValue()))
                {
                    Sequence old = previewRenderer.getSequence();
                    if (!seq.equals(old))
                    {
                        previewRenderer.setRender(false);
                        if (old != null) old.dispose();
                        previewRenderer.setSequence(new NestedSequence(seq));
                    }

                    if (!resetInProgress) displayProgress(++progressValue);
                }
                
                if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1)
                {
                    long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
                    // Link quality maps the round-trip delay of the "_blank" request onto a 1..10
                    // scale: 10500 minus the delay, in whole seconds, clamped. A 500 ms reply
                    // gives (10500-500)/1000 = 10, a 4.2 s reply gives 6, and anything over about
                    // 9.5 s gives 1.
                    long quality = Math.max(1, Math.min(10, (10500 - delay)/1000));
                    
                    connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
                    // Resetting to -1 means only the first "_blank" reply after a request is
                    // timed; later insertions of the same title leave the label alone.
                    linkQualitySequenceRequestTime = -1;
                    
                    // This is a reference comparison, so it matches only while progressLabel still
                    // holds this exact constant instance, not an equal string built elsewhere.
                    if (progressLabel == PROGRESS_INITIATING) displayProgress(++progressValue);
                }
                
                // If the new sequence is the actively displayed one, repaint it.
                if (seqTitle.equals(sequenceRenderer.getSequence().getTitle()) && !seq.equals(sequenceRenderer.getSequence()))
                {
                    sequenceRenderer.reloadSequence(new NestedSequence(seq));
                }
            }
        }
        
        public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
        {
            String library = p.getLibraryName();
            Sequence sequence = p.getItem();
            
            // Actions waiting on this library and title are always posted, whether or not the
            // library is the active one.
            SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence)); // queue up additional actions
            
            if (library.equals(activeLibraryName))
            {
                SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
            }
            
            // Quick pick titles are added only once, in the order they first arrive.
            if ("QuickPicks".equals(library) && !quickPicks.contains(sequence.getTitle()))
            {
                quickPicks.add(sequence.getTitle());
            }
        }
        
        public void itemRequestPacket(LibrarianItemRequestPacket p) {}

        public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}
        
        public void itemListRequestPacket(LibrarianItemListRequestPacket p) {}

        public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {}

        public void itemListPacket(LibrarianItemListPacket p)
        {
            // During a library reset the item list is used only as the list of items to delete,
            // and the visible list is not updated. Progress advances only on successful deletes,
            // and a failure is reported without stopping the loop.
            if (resetMessageLibrary)
            {
                displayProgress(++resetProgress);
                
                String[] items = p.getItems();
                
                for (int i = 0; i < items.length; ++i)
                {
                    try
                    {
                        librarian.deleteItem(items[i]);
                        displayProgress(++resetProgress);
                    }
                    catch (Exception ex)
                    {
                        alert(TR.get("Unable to delete message") + " \"" + items[i] + "\": " + ex);
                    }
                }
                
                // The default messages are inserted after every delete has been issued, and the
                // flag is cleared only after that, so another list packet arriving meanwhile would
                // also be treated as part of the reset.
                insertDefaultMessages();
                
                resetMessageLibrary = false;
                return;
            }
            
            displayProgress(++progressValue);
            
            // We add this to the listing from within the event thread so that the visual 
            // remains consistent and can safely sync with other visual events.
            SwingUtilities.invokeLater(new ItemListRunnable(p));
        }
        
        final class ItemListRunnable implements Runnable
        {
            private final LibrarianItemListPacket p;
            
            public ItemListRunnable(LibrarianItemListPacket p)
            {
                this.p =  p;
            }

            /**
             * This rebuilds the whole list on the event thread, so a second list packet replaces
             * the earlier contents rather than adding to them.
             */
            public void run()
            {
                String[] sequences = p.getItems();

                activeLibraryListModel.clear();
                // Sorting happens in place on the packet's own array, case-insensitively, so the
                // list order does not depend on the order the sign sends items in.
                activeLibraryListModel.ensureCapacity(sequences.length + 2);

                Arrays.sort(sequences, String.CASE_INSENSITIVE_ORDER);
                
                for (int i = 0; i < sequences.length; ++i)
                {
                    activeLibraryListModel.addElement(sequences[i]);
                }
                
                revalidate();
            }
        }
        @Override
        public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
        {
            String libraryName = p.getLibraryName();
            String[] items = p.getItems();
            
            // Quick picks are kept in a separate in-memory list whatever library is shown, so they
            // are handled before any active-library check.
            if ("QuickPicks".equals(libraryName))
            {
                // The contains check keeps quickPicks free of duplicates when the same list
                // arrives more than once.
                for (String item : items)
                    if (!quickPicks.contains(item))
                        quickPicks.add(item);
                
                // When resetting, every quick pick just received is deleted from the unit; each
                // delete request adds one progress step, and each acknowledgement adds another in
                // deletionAcknowledgementPacket.
                if (resetQuickPicks)
                {
                    displayProgress(++resetProgress);
                    
                    for (String item : items)
                    {
                        try
                        {
                            librarian.deleteLibraryItem("QuickPicks", item);
                            displayProgress(++resetProgress);
                        }
                        catch (IOException ex)
                        {
                            // A failed delete is reported and the loop goes on with the remaining
                            // items, so one failure does not stop the reset.
                            alert(TR.get("Unable to delete message")+" \""+item+"\": "+ex);
                        }
                    }
                }
            }
        }
        
        /**
         * Runs on the Swing event thread because it changes activeLibraryListModel and
         * activeLibraryList.
         */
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
                // "_blank" is never shown in the list.
                if ("_blank".equals(title))
                    return;

                int index;
                // Finds the first entry that sorts after the title, ignoring case, so inserting
                // there keeps the list in case-insensitive order.
                for (index = 0; index < activeLibraryListModel.size(); index++)
                {
                    if (title.compareToIgnoreCase((activeLibraryListModel.getElementAt(index)).toString()) < 0)
                    {
                        break;
                    }
                }
    
                // Only the entry just before the insertion point can equal the title, so checking
                // it alone stops a duplicate being added when the item is acknowledged twice.
                if (index > 0)
                {
                    if (title.compareToIgnoreCase((activeLibraryListModel.getElementAt(index-1)).toString()) != 0)
                    {
                        activeLibraryListModel.add(index, title);
                    }
                }
                else
                {
                    activeLibraryListModel.add(index, title);
                }

                // setSelectedValue with true also scrolls the list so the new item is visible.
                if (selectAfterInsert)
                    activeLibraryList.setSelectedValue(title, true);
            }
        }

        @Override
        public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
            String libraryName = p.getLibraryName();
            String title = p.getTitle();

            // During a reset every acknowledgement counts toward resetProgress, whichever library
            // it belongs to.
            if (resetInProgress)
                displayProgress(++resetProgress);
            
            // add to the current library list if it is the same that was displayed and inserted to
            if (libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName))
            {
                // Outside a reset the ordinary progress counter is used, so the two counters never
                // both advance for one packet.
                if (!resetInProgress)
                    displayProgress(++progressValue);
                
                SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));

                // Queued actions for this title replace the default item request; the item is only
                // fetched when nothing is waiting on it.
                if (insertionActions.hasActions())
                    insertionActions.runQueue(title);
                else
                    try { librarian.requestItem(title); } catch (IOException ex) { warn(ex); }
            }
            
            // always add it to the quickpick if it is one
            if ("QuickPicks".equals(libraryName) && !quickPicks.contains(title))
                quickPicks.add(title);
        }
        
        @Override
        public void errorPacket(LibrarianErrorPacket p)
        {
            alert(TR.get("Error accessing the unit's library: ")+p.getError());
            Log.info("CMS", "Librarian Protocol Error: " + p.getError());
            clearProgress();
        }
        
        @Override
        public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
        {
            final String libraryName = p.getLibrary();
            final String title = p.getTitle();
            
            if (resetInProgress)
                displayProgress(++resetProgress);
            
            if ("QuickPicks".equals(libraryName))
                quickPicks.remove(title);

            // Like insertions, a null or empty library name counts as the active library.
            if (libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName))
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activeLibraryListModel.removeElement(title);
                        // Progress advances only after the element is removed on the event thread.
                        if (!resetInProgress)
                            displayProgress(++progressValue);
                    }
                });
            }
        }
        
        @Override
        public void itemDeletionPacket(LibrarianItemDeletionPacket p)
        {
            final String item = p.getItemName();

            // The item is removed from the shown list without checking which library it came from.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    activeLibraryListModel.removeElement(item);
                }
            });
        }
        
        @Override
        public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
        {
            String libraryName = p.getLibraryName();
            String title = p.getItemName();

            if ("QuickPicks".equals(libraryName))
                quickPicks.remove(title);
        }
        
        @Override
        public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
        {
        	String al = p.getLibraryName();

        	// The item list is reloaded only when a known active library changes; the first
        	// packet, while activeLibraryName is still null, just records the name.
        	if (activeLibraryName != null && !activeLibraryName.equals(al))
        	{
        		try { librarian.requestItemList(); }
        		catch (IOException ex) { alert(TR.get("Unable to fetch library list:")+" "+ex); }
            }
            
            activeLibraryName = al;
       }

        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
        	Log.info("CMS", "Darn! No such sequence: "+p.getLibraryName()+": "+p.getSequenceName());
        }
    }
    
    @Override
    public void eventPacket(EventsEventPacket p)
    {
        // All label updates happen on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                String source = p.getSourceID();
                int value = p.getEventValue();
                
                // Voltage arrives in tenths of a volt, so 124 is shown as 12.4V.
                if ("BatteryVoltage".equals(source))
                {
                   // If the configuration already supplies "Battery Voltage", live readings are
                   // not shown and the subscription is cancelled instead.
                   if (!configurationVariables.containsKey("Battery Voltage"))
                   {
                	   if(SolartechVsAgile.solartech) 
                               voltageLabel.setText(TR.get("Battery Voltage: ")+value/10.0+"V");
                	   else voltageLabel.setText(TR.get("Power Supply Voltage:")+" "+value/10.0+"V");
                               // Identity comparison is intended: progress advances only while the
                               // label is the exact PROGRESS_INITIATING string.
                               if(progressLabel == PROGRESS_INITIATING)
                                   displayProgress(++progressValue);
                   }
                   else
                   {
                        // unsubscribe
                        try { sourceDaemon.cancelSubscription(p.getSubscriptionID()); } catch(IOException ex) { alert(TR.get("Unable to cancel battery voltage subscription:")+" "+ex); }
                   }
                }
                else if ("PhotoCell".equals(source))
                {
                    String rfr = configurationVariables.get("Raw Photocell Reading");

                    // A non-empty "Raw Photocell Reading" configuration value suppresses the live
                    // reading.
                    if (rfr == null || "".equals(rfr))
                    {
                        photoLabel.setText(TR.get("Photocell Reading: ")+value);
                        if(progressLabel == PROGRESS_INITIATING)
                            displayProgress(++progressValue);
                    }
                                    
                }
            }
        });
    }

    @Override
    public void sourceUnavailablePacket(EventsSourceUnavailablePacket p)
    {
        Log.info("CMS", "Oh No!!!! Source \""+p.getSourceID()+"\" is unavailable!");
        
        // Subscriptions are keyed as sourceID + "::::" + argument; this removes only the entry
        // whose argument was empty.
        String key = p.getSourceID()+"::::";

        dataSourceSubscriptionIDs.remove(key);
    }
        
    @Override
    public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p)
    {
        // For example source "PhotoCell" with argument "x" is stored under "PhotoCell::::x".
        String key = p.getSourceID()+"::::"+p.getArgument();
        
        dataSourceSubscriptionIDs.put(key, p.getSubscriptionID());
    }
    
    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p)
    {
        Log.info("CMS", "Cancellation for "+p.getSubscriptionID());
    }

    @Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { }
    @Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) { }
    public void filterPacket(EventsFilterPacket p) { }
    @Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }
    @Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }
    @Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }
    public void filterCancellationPacket(EventsFilterCancellationPacket p) { Log.info("CMS", "Bah!"); }
    @Override public void argumentPacket(EventsArgumentPacket p) { }
    @Override public void dataRequestPacket(EventsDataRequestPacket p) { }
    @Override public void textDataPacket(EventsTextDataPacket p) { }
    @Override public void graphicsDataPacket(EventsGraphicsDataPacket p) { }
    @Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }
    @Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }
    @Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }
    @Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
    @Override public void subscriptionPacket(EventsFilterPacket p) {}
    @Override public void descriptionPacket(EventsEventDescriptionPacket p) {}
    @Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { Log.info("CMS", "boo!"); }


    public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {}
    public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {}

    @Override public void connectionClosed() {}
    @Override public void connectionOpened() {}
    
    private class MyInfoPacketHandler extends InfoPacketHandler
    {
        @Override
        public void setTimePacket(InfoSetTimePacket p)
        {
            String timezone = p.getTimeZone();
            // The packet carries seconds; Calendar needs milliseconds.
            long time = p.getTime() * 1000L;
            
            // Listeners are notified before the label is updated and receive the raw packet.
            Iterator<ObjectNotifiable> i = timeListeners.iterator();
            
            while (i.hasNext())
            {
                i.next().notify(p);
            }

            // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad zone name still
            // produces a time.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            
            c.setTimeInMillis(time);

            // HOUR is 0 to 11, so 0 is shown as 12; for example 00:05 shows as "12:05 AM (00:05)".
            int hr = c.get(Calendar.HOUR);
            int hr24 = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Minutes below 10 get a leading zero, so 7 becomes "07".
            String mins = (minute > 9 ? "" : "0")+minute;
            boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, which matches the MONTHS array index.
            String month = MONTHS[c.get(Calendar.MONTH)];
            int year = c.get(Calendar.YEAR);

            timeLabel.setText(TR.get("Unit Time: ")+(hr > 0 ? hr : 12)+":"+mins+" "+(am ? "AM" : "PM")+" ("+(hr24 < 10 ? "0" : "")+hr24+":"+mins+") "+month+" "+day+", "+year+"("+timezone+")");
        }
        
        @Override
        public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
        {
            Log.info("CMS", "Got photocell limits packet (%d - %d)", p.getMin(), p.getMax());

            String cpl = configurationVariables.get("Current Photocell Limits");

            // A non-empty "Current Photocell Limits" configuration value takes precedence, and the
            // reported limits are then ignored.
            if (cpl == null || "".equals(cpl))
            {
                photocellMin = p.getMin();
                photocellMax = p.getMax();
                photoLimitLabel.setText(TR.get("Photocell Limits: ") + photocellMin + " - " + photocellMax);
            }

            // The reset counter advances even when the limits themselves are not applied.
            if (resetInProgress)
                displayProgress(++resetProgress);            
        }

		@Override
		public void configurationPacket(InfoConfigurationPacket p) {
			String id = p.getID();
			String value = p.getValue();
			configurationVariables.put(id, value);

			// Wakes one thread waiting on configWaitLock after each packet, whatever its ID; the
			// waiter must recheck configurationVariables itself. The map is updated first so the
			// woken thread sees the new value.
			synchronized (configWaitLock) {
				configWaitLock.notify();
			}

			if ("Software Version".equals(id)) {
				// The change test compares the untrimmed value against the stored trimmed version,
				// so a value with surrounding whitespace counts as changed every time it arrives.
				boolean changed = !value.equals(softwareVersion);
				softwareVersion = value.trim();

				setSoftwareVersionLabel();
				setCmsMenuState();
				if (changed) {
					// The upgrade check runs on its own thread so this packet handler is not held
					// up; it starts only when the version differs from the previous one.
					new Thread() {
						public void run() {

							checkForUpgrade(false, App.hasThePower
									&& softwareVersion.indexOf("-inhouse") != -1);
						}
					}.start();
				}
			}

			if ("Uptime".equals(id)) {
				uptimeLabel.setText(TR.get("Up-Time: ") + value);
			}
			if ("Current Runtime".equals(id)) {
				currentRuntimeLabel.setText(TR.get("Current Run-Time: ") + value + " " + TR.get("hours"));
				if (resetInProgress) {
					displayProgress(++resetProgress);
				}
			}
			if ("Lifetime Runtime".equals(id)) {
				lifetimeRuntimeLabel.setText(TR.get("Lifetime Run-Time: ") + value + " " + TR.get("hours"));
			}
			if ("Frames Per Second".equals(id) && fpsLabel != null) {
				if (value.length() > 4) value = value.substring(0, 4);
				fpsLabel.setText(TR.get("Refresh Rate: ") + value + " " + TR.get("fps"));
			}
			if ("Raw Photocell Reading".equals(id) && !"".equals(value)) {
				try {
					photocellReading = Integer.parseInt(value);
				} catch (Exception ex) {
					warn(ex);
				}
				photoLabel.setText(TR.get("Photocell Reading: ") + value);

				// Once raw readings arrive, the non-raw photocell subscription is cancelled and
				// its ID dropped; if cancelling throws, the ID stays in the map and a later raw
				// reading tries again.
				Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
				if (sid != null) {
					try {
						sourceDaemon.cancelSubscription(sid);

						dataSourceSubscriptionIDs.remove("PhotoCell::::");
					} catch (Exception ex) {
						alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
					}
				}

				// PROGRESS_INITIATING is compared by reference, so this fires only while
				// progressLabel holds that exact constant; an equal string from elsewhere will not
				// match.
				if (progressLabel == PROGRESS_INITIATING) {
					displayProgress(++progressValue);
				}
			}
			if ("Intensity Curve".equals(id)) {
				try {
					int n1 = 0;
					int n2 = 0;
					// A fresh array is assigned before parsing, so a malformed curve leaves
					// intensityCurve partly filled with zeros rather than keeping the previous
					// curve. The value must hold exactly 16 comma-separated integers, for example
					// "11,15,...,860"; extra fields make the last parse fail.
					intensityCurve = new int[16];
					for (int i = 0; i < 15; ++i) {
						n2 = value.indexOf(',', n1);
						intensityCurve[i] = Integer.parseInt(value.substring(n1, n2));
						n1 = n2 + 1;
					}
					intensityCurve[15] = Integer.parseInt(value.substring(n1));

				} catch (Exception ex) {
				}
			}
			if ("Intensity Curve Name".equals(id)) {
				intensityCurveName = value;
			}
			if ("Radar Gun Is Configurable".equals(id)) {
				radarIsConfigurable = "YES".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setRadarMenu();
					}
				});
			}
			if ("Radar Gun Units".equals(id)) {
				radarUnits = value;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setRadarMenu();
						setCmsMenuState();
					}
				});
				// A radar units report that arrives while a radar change is pending triggers a
				// reboot; the flag is cleared first so only one reboot follows per change.
				if (settingRadarConfig) {
					settingRadarConfig = false;
					alert(TR.get("Rebooting the unit to put the new radar gun setting into effect."));
					rebootUnit();
				}
			}
			if ("NTCIP Interface Control".equals(id)) {
				haveNtcip = true;
				ntcipControl = value;
				ntcipEnabled = !"disabled".equals(value);
				ntcipOn = "on".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setNtcipMenu();
					}
				});
			}
			if ("NTCIP Interface Status".equals(id)) {
				ntcipActive = "active".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setSignStatusLabel();
					}
				});
			}
			if ("Module Type".equals(id)) {
				moduleType = value;
				setModuleTypeMenu();
				setCmsMenuState();
			}
			if ("Module Row Count".equals(id)) {
				try {
					rowCount = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if ("Modules Per Row".equals(id)) {
				try {
					modulesPerRow = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if ("Battery Voltage".equals(id)) {
				setBatteryVoltageLabel();
			}
			if ("Power Source".equals(id)) {
				setBatteryVoltageLabel();
			}
			if ("Temperature".equals(id)) {
				String f = value;
				if (f.indexOf('.') != -1) f = f.substring(0, f.indexOf('.'));
				f += "F";
				String c = "";
				try {
					// Fahrenheit to Celsius, cut at the decimal point rather than rounded: 77.9
					// gives "77F / 25C", and 30 gives (30-32)*5/9 = -1.11..., shown as "-1C". If
					// the value does not parse, only the Fahrenheit part is shown.
					double tc = (Double.parseDouble(value) - 32) * 5 / 9;
					c = Double.toString(tc);
					if (c.indexOf('.') != -1) c = c.substring(0, c.indexOf('.'));
					c = " / " + c + "C";
				} catch (Exception ex) {
				}
				temperatureLabel.setText(TR.get("Temperature: ") + f + c);
			}
			// The literal never contains "inhouse", so photocell history is never logged here.
			if ("1.0.52".indexOf("inhouse") != -1 && id.equals("Photocell History")) {
				Log.info("CMS", id + ": " + value);
			}
			if ("Projected Runtime".equals(id)) {
				// An empty projected runtime makes the handler ask for the per-period battery life
				// values instead; each reply arrives with an ID starting "Battery Life " and
				// refreshes the label below.
				if (!"".equals(value)) {
					setBatteryLifeLabel();
				} else {
					try {
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					} catch (Exception ex) {
						alert(TR.get("Unable to fetch projected runtime information."));
					}
				}
			}
			if (id.startsWith("Battery Life ")) {
				setBatteryLifeLabel();
			}
			if ("Power Saving Mode".equals(id)) {
				setAdaptiveBlankingMenu();
			}
			if ("Adaptive Blanking Level".equals(id) && !"".equals(value)) {
				try {
					specialEffects.powerSaveLevel = Integer.parseInt(value);
				} catch (Exception ex) {
					alert(TR
							.get("Unable to read Adaptive Blanking level. The preview/display may not accurately represent what is being displayed on the unit.")
							+ "(" + ex + ")");
				}
			}
			if ("Adaptive Blanking Engaged".equals(id)) {
			}

			if ("Location".equals(id) && !"".equals(value)) {
				haveNewGpsData = true;

				GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);

				gpsLabelCanClick = true; 

				// A position counts as a fix only with positive lock quality and uncertainty under
				// 5000. Otherwise a latitude below -500 means no position at all, so the label is
				// not clickable; any other latitude is shown as last known position.
				if (pos.lockQuality > 0 && pos.uncertainty < 5000) {
					gpsLabel.setText("<html>" +
							TR.get("GPS Location:") +
							" " +
							String.format("%1.5f, %1.5f",
									pos.lat,
									pos.lon) +
							" (<b color=\"#0f0\"><u>" +
							"map it" +
							"</u></b>" +
							")" +
							"</html>");
				} else {
					if (pos.lat < -500) {
						gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
						gpsLabelCanClick = false; 
					} else {
						gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " +
								TR.get("No Fix, Last Known Position:") + pos.lat + ", " + pos.lon +
								" (<b color=\"#0f0\"><u>" +
								"map it" +
								"</u></b>" +
								")</html>");
					}
				}
			}
			if ("GPS Data".equals(id)) {
				// Once a parsed Location has been seen, the older GPS Data text is ignored for
				// good. This return also skips everything after it, including the progress step
				// and both queues.
				if (haveNewGpsData == true) return;

				String reading = "[exception while fetching reading]";
				try {

					reading = value;
					String gps = value;

					if (gps == null || "".equals(gps)) {
						gpsLabel.setText(TR.get("GPS Location:") + " " + "N/A");
						gpsLabelCanClick = false; 
					} else if ("No Fix".equals(gps)) {
						gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
						gpsLabelCanClick = false; 
					} else {
						// Expects "lat, lon"; a value without the ", " separator throws on data[1]
						// and is shown as No Fix.
						String[] data = gps.split(", ");
						String latitude = formatGpsReading(data[0], true);
						String longitude = formatGpsReading(data[1], false);

						gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + latitude + " " + longitude +
								" (<b color=\"#0f0\"><u>" +
								"map it" +
								"</u></b>" +
								")</html>");
						gpsLabelCanClick = true; 
					}
				} catch (Exception ex) {
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					Log.info("CMS", "Error processing gps line \"" + reading + "\"");
					gpsLabelCanClick = false; 
				}
			}
			if ("Compass Reading".equals(id)) {
				String reading = "[exception while fetching reading]";
				try {
					reading = value;
					String compass = value;
					if (compass == null || "".equals(compass))
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("N/A"));
					else {
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + compass);
					}
				} catch (Exception ex) {
					compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("No Heading"));
					Log.info("CMS", "Error processing compass line \"" + reading + "\"");
				}
			}
			if ("Current Photocell Limits".equals(id) && !"".equals(value)) {
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + value);
				try {
					// Limits arrive as "min - max", for example "20 - 900"; if parsing fails,
					// whichever bound was set before stays.
					String[] items = value.split(" - ");
					photocellMin = Integer.parseInt(items[0]);
					photocellMax = Integer.parseInt(items[1]);
				} catch (Exception ex) {
					Log.error("CMS", ex);
				}
			}

			if (
					"Free Memory".equals(id) ||
							"Free System Memory".equals(id) ||
							"Process Status".equals(id) ||
							"Thread Count".equals(id)) {
				Log.info("CMS", id + ": " + value);
			}
			if ("Memory Usage By Program".equals(id)) {
				Log.info("CMS", id + ":\n" + value);
			}

			// Looked up only; the results are not used.
			TR.get("Serial Modem Type:");
			TR.get("Signal Strength:");
			TR.get("Signal Quality:");

			// An empty free disk space report is replaced with 419430400 bytes (400 MiB) in the
			// map, so later readers never see it empty.
			if ("Free Disk Space".equals(id) && "".equals(value)) {
				value = "419430400";
				configurationVariables.put("Free Disk Space", value);
			}

			if ("Flashing Beacons".equals(id)) {
				setFlashingBeaconsMenu();

				signStatusFlashingBeaconText = "on".equals(value)
						? " (" + TR.get("Signal Lamps are FLASHING") + ")" : "";
				setSignStatusLabel();
			}

			if ("Provisioning Type".equals(id)) {
				provisionType = value;
				// The provision name is type followed by version, for example "X" and "2" give
				// "X2"; the two may arrive in either order. A version arriving alone leaves the
				// name unchanged until the type is known.
				if (provisionVersion != null) provisionName = provisionType + provisionVersion;
				else provisionName = provisionType;
				setSoftwareVersionLabel();
			}
			if ("Provisioning Version".equals(id)) {
				provisionVersion = value;
				if (provisionType != null) provisionName = provisionType + provisionVersion;
				setSoftwareVersionLabel();
			}

			if ("Battery Voltage Offset".equals(id) && resetInProgress) {
				displayProgress(++resetProgress);
			}

			if ("Temperature Offset".equals(id) && resetInProgress) {
				displayProgress(++resetProgress);
			}

			if ("Can Upgrade FPGA".equals(id)) {
				canUpgradeFPGA = "yes".equals(value);
			}

			if ("EMS Data Available".equals(id) && "true".equals(value)) {
				emsDataAvailable = true;
				runtimeGraphLink = "(<b color=\"#0f0\"><u>" +
						TR.get("DETAILED ENERGY MANAGEMENT DATA") +
						"</u></b>)";

				runtimeLabelCanClick = true;
				setBatteryLifeLabel();
				// EMS data makes the runtime label a clickable link to detailed energy data, and
				// the battery offset menu item is disabled on the event thread.
				try {
					infoDaemon.requestEmsCurrentData();
				} catch (Exception ex) {
					Log.warn("CMS", ex);
				}

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						controlCenter.menuItemBatteryOffset.setEnabled(false);
					}
				});
			}

			// These menu items are changed directly on the packet thread, unlike the radar and
			// NTCIP menus, which go through invokeLater.
			if ("Scrolling Enabled".equals(id)) {
				if ("true".equals(value)) {
					controlCenter.menuItemScrollingEnabledOn.setSelected(true);
				} else {
					controlCenter.menuItemScrollingEnabledOff.setSelected(true);
				}
			}

			if ("Pixel Failure Data Available".equals(id)) {
				if ("true".equals(value)) {
					try {
						displayDriver.requestPixelFailureReport(false);
					} catch (Exception ex) {
						Log.error("DISPLAY", ex);
						alert(TR.get("Unable to retrieve pixel failure data:") + " ");
					}
				} else {
					boardDisplayPanel.setFailedPixels(null);
				}
			}

			if ("Incremental Pixel Failure Detection Mode".equals(id)) {
				setIncrementalPixelFailureDetectionMenu();
			}

			if ("HR Radar Progress".equals(id)) {
				// A radar progress of 10 jumps to one below the maximum; any other value advances
				// by one. A non-numeric value throws out of the handler before the queues run.
				if (Integer.parseInt(value) == 10){
					displayProgress(progressMax - 1);
				}else{
					displayProgress(++progressValue);
				}
			}

			// Every configuration packet advances the initial-information progress, not only the
			// photocell one; a raw photocell reading therefore advances it twice, once above and
			// once here.
			if (progressLabel == PROGRESS_INITIATING) {
				displayProgress(++progressValue);
			}

			// Waiting actions for this ID run after every field above is updated; the one-shot
			// queue goes first, then the perpetual one.
			configurationVariableQueue.runQueue(id,value);

			perpetualConfigurationVariableQueue.runQueue(id,value);
		}

        /**
         * Builds the runtime label text. The unit's "Projected Runtime" is used when it is
         * present. Otherwise the label is built from the battery-life estimates, where "NA" counts
         * the same as missing.
         */
        private void setBatteryLifeLabel() {
            StringBuffer b = new StringBuffer();
            String e = configurationVariables.get("Projected Runtime");
            if (e == null || "".equals(e)) {

                e = configurationVariables.get("Battery Life 3days");
                if (e == null || "NA".equals(e)) {
                    b.append(TR.get("Insufficient Data"));
                } else {
                    b.append(e).append(" ").append(TR.get("(3 days of data)"));
                }
                // After the 3-day figure, this appends the longest available window among 28, 21,
                // 14 and 7 days. Each fallback runs only while e is still missing or "NA", so at
                // most one of them is added.
                e = configurationVariables.get("Battery Life 28days");
                if (e != null && !"NA".equals(e)) {
                    b.append('/').append(e).append(" ").append(TR.get("(28 days of data)"));
                }
                if (e == null || "NA".equals(e)) {
                    e = configurationVariables.get("Battery Life 21days");
                    if (e != null && !"NA".equals(e)) {
                        b.append('/').append(e).append(" ").append(TR.get("(21 days of data)"));
                    }
                }
                if (e == null || "NA".equals(e)) {
                    e = configurationVariables.get("Battery Life 14days");
                    if (e != null && !"NA".equals(e)) {
                        b.append('/').append(e).append(" ").append(TR.get("(14 days of data)"));
                    }
                }
                if (e == null || "NA".equals(e)) {
                    e = configurationVariables.get("Battery Life 7days");
                    if (e != null && !"NA".equals(e)) {
                        b.append('/').append(e).append(" ").append(TR.get("(7 days of data)"));
                    }
                }
                if (runtimeGraphLink == null) {
                    runtimeLabel.setText(TR.get("Estimated Runtime: ") + b);
                } else {
                    runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + b + "  " + runtimeGraphLink + "</html>");
                }
            } else {
                // "Infinity" is replaced before the numeric check, so it is displayed as the
                // symbol and not parsed.
                e = e.replaceAll("Infinity", "∞");
                // If this is a pure numerical value, and is over 3 months, make it infinite.
                if (e.matches("\\d*\\.\\d*")) {
                    try {
                        if (Double.parseDouble(e) > 90) {
                            e = "∞";
                        }
                    } catch (Error | Exception ex) {
                        Log.error("CMS",ex);
                    }
                }
                if (runtimeGraphLink == null) {
                    runtimeLabel.setText(TR.get("Estimated Runtime: ") + e);
                } else {
                    runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + e + "  " + runtimeGraphLink + "</html>");
                }
            }

        }

        @Override
        public void fileManagementPacket(InfoFileManagementPacket p) {
            Log.info("CMS", "fileManagementPacket(%s)", p);
            int action = p.getAction();
            String file = p.getFile();
            if (action == 1) {
                try {
                    downloadedFiles.runQueue(file, p);
                } catch (Exception ex) {
                    warn(ex);
                }
            } else if (action == 2) {
                Log.info("CMS", "dir listing for %s: %s", file, new String(p.getData()));
            } else if (action == 7) {
                if (expectingFileSize.contains(file)) {
                    expectingFileSize.runQueue(file, new Long(p.getDataAsLong()));
                } else {
                    Log.info("CMS", "size of " + file + " is " + p.getDataAsLong());
                }
            } else if (action == 9) {
                if (expectingMD5s.contains(file)) {
                    Log.info("CMS", "Running queue for MD5 of " + file);
                    expectingMD5s.runQueue(file, p.getData());
                } else {
                    // Formats the MD5 bytes as lower-case hex with two digits per byte. For
                    // example, the byte 0x0A becomes "0a", not "a".
                    StringBuilder sb = new StringBuilder();
                    byte[] data = p.getData();
                    for (int i = 0; i < data.length; i++) {
                        int val = data[i] & 0xFF;
                        if (val < 16) {
                            sb.append("0");
                        }
                        sb.append(Integer.toHexString(val));
                    }
                    Log.info("CMS", "MD5: for " + file + " is %s", sb.toString());
                }
            }
        }

        @Override
        public void setSecretPacket(InfoSetSecretPacket p) {
            byte[] secret = p.getSecret();
            String oldPassword = unitData.password;
            String newPassword;
            try {
                newPassword = new String(secret, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                newPassword = new String(secret);
            }
            unitData.password = newPassword;
            if (connectionManager != null) {
                connectionManager.setCommSecret(secret);
            }
            // Each reply that belongs to a reset sequence advances the shared resetProgress
            // counter by one step.
            if (resetInProgress) {
                displayProgress(++resetProgress);
            }
            if (!newPassword.equals(oldPassword)) {
                // The change is not saved or announced when the old password was empty and the new
                // one is the placeholder secret.
                if (!("DEFAULT_COMM_SECRET_PLACEHOLDER".equals(newPassword) && "".equals(oldPassword))) {
                    CommandCenter.getUnitsData().setCmsUnit(unitData);
                    // Units at protocol version 8 or later need no further step. Older units get
                    // the secret pushed to every open protocol connection, and are then rebooted
                    // so that it takes effect.
                    if (infoDaemon.getProtocolVersion() >= 8) {
                        info(TR.get("The communications password has been successfully changed."));
                    } else {
                        if (displayDriver != null) {
                            displayDriver.setCommSecret(secret);
                        }
                        if (librarian != null) {
                            librarian.setCommSecret(secret);
                        }
                        if (scheduler != null) {
                            scheduler.setCommSecret(secret);
                        }
                        if (sourceDaemon != null) {
                            sourceDaemon.setCommSecret(secret);
                        }
                        if (oldSourceDaemon != null) {
                            oldSourceDaemon.setCommSecret(secret);
                        }
                        if (infoDaemon != null) {
                            infoDaemon.setCommSecret(secret);
                        }
                        rebootUnit();
                        alert(TR.get("You have changed the communications password to this unit. This unit has been rebooted to put the new password into effect. The new password has been stored in the unit data, so you do not need to change it manually through the Manage Units interface."));
                    }
                }
            }
        }

        @Override
        public void commandPacket(InfoCommandPacket p) {
            p.getCommand();
            int id = p.getId();
            String parameter = p.getParameter();
            if (resetInProgress && id == 1) {
                displayProgress(++resetProgress);
            }
            commandResultsQueue.runQueue(Integer.toString(id), parameter);
        }

        @Override
        public void fontListPacket(InfoFontListPacket p) {
            // A font list reply is only acted on while a send started here is outstanding. The
            // flag is cleared, so a second reply is ignored.
            if (!sendingFontListToUnit) {
            } else {
                if (resetInProgress) {
                    displayProgress(++resetProgress);
                } else {
                    displayProgress(++progressValue);
                }
                sendingFontListToUnit = false;

                // The reboot advice is skipped during a reset, which handles the reboot itself.
                if (!resetInProgress) {
                    alert(TR.get("The font set has been set. You should now reboot the unit so that it will use the new font set."));
                }
            }
        }

        @Override
        public void fontsDescriptionPacket(InfoFontsDescriptionPacket p) {
            new Thread(() -> {
                while (!fontManager.isReady()) {
                    Utilities.sleep(500);
                }
                SwingUtilities.invokeLater(() -> setFontSetMenuFromFontList());
            }).start();
        }

        @Override
        public void debugLogPacket(InfoDebugLogPacket packet) {
            try {
                File f = File.createTempFile("TRAFIX_log_", ".txt");
                packet.writeLog(f);
                String text = FileUtils.slurp(f);
                displayLongText(f, text);
            } catch (Exception ex) {
                warn(ex);
                alert(TR.get("Unable to save the logs to disk:") + " " + ex);
            }
        }

        @Override
        public final void radarBinaryPacket(InfoRadarBinaryPacket packet) {
            // Runs on the event thread because it opens a file chooser.
            SwingUtilities.invokeLater(() -> {
                try {
                    // Empty or missing data means the download failed. The unit's configured error
                    // text is shown, with a generic message used when that text is empty.
                    if (packet.getRadarData() == null || packet.getRadarData().length <= 0) {
                        String error = InformationDaemon.getConfiguration("HR Download Error Info");
                        if (error.isEmpty()) {
                            error = "A general protocol error occurred when attempting to download the HR data.";
                        }
                        info(error);
                        return;
                    }
                    Calendar c = Calendar.getInstance();
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setFileFilter(new ExtensionFilter(TR.get("Houston Radar Stats Data"), "dat"));
                    // %2d pads with spaces, not zeros. For example, March 5 gives "2024- 3- 5".
                    String file_info = String.format("%s HR Radar Data %4d-%2d-%2d",
                            unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
                    fileChooser.setSelectedFile(new File(file_info + " radar_data.dat"));
                    fileChooser.setCurrentDirectory(new File(CommandCenter.preferences.get("HR Radar Save Directory", ".")));

                    int ret = fileChooser.showSaveDialog(CommandCenter.frame);

                    if (ret == JFileChooser.APPROVE_OPTION) {
                        CommandCenter.preferences.put("HR Radar Save Directory",
                                fileChooser.getCurrentDirectory().getAbsolutePath());
                        File f = fileChooser.getSelectedFile();
                        String ext = ExtensionFilter.getExtension(f);
                        // Adds the .dat extension when the user left it off. A name with another
                        // extension keeps it and also gets ".dat" appended.
                        if (!"dat".equals(ext)) {
                            f = new File(f.getPath() + ".dat");
                        }
                        packet.writeLog(f);
                        displayProgress(++progressValue);
                    }

                } catch (Exception ex) {
                    warn(ex);
                    alert(TR.get("Unable to save the radar binary data:") + " " + ex);
                } finally {
                    clearProgress();
                }
            });  // end invokeLater
        }

        /**
         * Shows the log text in its own window. The log file has already been written, so the Save
         * button only logs the path.
         */
        private void displayLongText(File f, String text) {
            JFrame d = new JFrame("Log for " + unitName);
            Container c = d.getContentPane();
            c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
            JTextArea a = new JTextArea(text);
            a.setLineWrap(true);
            a.setWrapStyleWord(true);
            JScrollPane sp = new JScrollPane(a);
            c.add(sp);
            sp.setPreferredSize(new Dimension(10000, 10000));
            sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            Container p = Box.createHorizontalBox();
            c.add(p);
            p.add(Box.createHorizontalGlue());
            JButton button = new JButton(TR.get("Save"));
            p.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    Log.info("CMS", "CmsUnitManagementPane.MyInfoPacketHandler.debugLogPacket: wrote the log to " + f);
                }
            });
            p.add(Box.createHorizontalStrut(32));
            button = new JButton(TR.get("Close"));
            p.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    d.setVisible(false);
                }
            });
            d.pack();
            d.setSize(800, 1000);
            d.setVisible(true);
        }

        @Override
        public void emsDataLogPacket(InfoEmsDataLogPacket p) {
            double[] bv = p.getBatteryVolts();
            double[] bw = p.getBatteryWatts();
            double[] sv = p.getSolarVolts();
            double[] sw = p.getSolarWatts();
            for (int i = 0; i < bv.length; i++) {
                if (bv[i] < 0) {
                    bv[i] = 0;
                }
            }
            for (int i = 0; i < bw.length; i++) {
                if (bw[i] < 0) {
                    bw[i] = 0;
                }
            }
            for (int i = 0; i < sv.length; i++) {
                if (sv[i] < 0) {
                    sv[i] = 0;
                }
            }
            for (int i = 0; i < sw.length; i++) {
                if (sw[i] < 0) {
                    sw[i] = 0;
                }
            }
            if (historicalPowerGraphDialog != null) {
                historicalPowerGraphDialog.setBatteryVolts(bv);
                historicalPowerGraphDialog.setBatteryWatts(bw);
                historicalPowerGraphDialog.setSolarVolts(sv);
                historicalPowerGraphDialog.setSolarWatts(sw);
                // Net watts are solar minus battery for each sample. The solar array must be at
                // least as long as the battery array.
                double[] nw = new double[bw.length];
                for (int i = 0; i < bw.length; i++) {
                    nw[i] = sw[i] - bw[i];
                }
                historicalPowerGraphDialog.setNetWatts(nw);
            }
        }

        @Override
        public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p) {
            // The stored packet is volatile, so a label update on another thread sees the latest
            // reading.
            currentEmsData = p;
            setBatteryVoltageLabel();
        }
    }

    /**
     * Formats a raw GPS reading by turning its sign into a hemisphere letter and putting a decimal
     * point six digits from the end. For example, "+45123456" becomes "N45123456" and then
     * "N45.123456". A reading with no sign is treated as north or east. The reading must not be
     * empty, or substring(0, 1) throws.
     */
    private String formatGpsReading(String r, boolean lat) {
        String first = r.substring(0, 1);
        if (lat) {
            if (first.equals("-")) {
                r = r.replace("-", "S");
            } else if (first.equals("+")) {
                r = r.replace("+", "N");
            } else {
                r = "N" + r;
            }
        } else // longitude
         if (first.equals("-")) {
                r = r.replace("-", "W");
            } else if (first.equals("+")) {
                r = r.replace("+", "E");
            } else {
                r = "E" + r;
            }
        // The point goes six characters before the end, so the letter prefix must be followed by
        // at least six digits.
        int dp = r.length() - 6;
        return r.substring(0, dp) + "." + r.substring(dp);
    }

    /**
     * Same conversion as formatGpsReading, but the sign is dropped and a lower-case hemisphere
     * letter is added at the end. For example, "-122123456" becomes "122123456w" and then
     * "122.123456w".
     */
    private String formatGpsReadingForGoogle(String r, boolean lat) {
        String first = r.substring(0, 1);
        if (lat) {
            if (first.equals("-")) {
                r = r.substring(1) + "s";
            } else if (first.equals("+")) {
                r = r.substring(1) + "n";
            } else {
                r = r + "n";
            }
        } else // longitude
         if (first.equals("-")) {
                r = r.substring(1) + "w";
            } else if (first.equals("+")) {
                r = r.substring(1) + "e";
            } else {
                r = r + "e";
            }
        // The point goes seven from the end because the trailing letter takes one place after the
        // six decimal digits.
        int dp = r.length() - 7;
        return r.substring(0, dp) + "." + r.substring(dp);
    }
  
    //
    // MediaFetcher stuff.
    //

    

    public void getScrollingText(final ScrollingTextRequester r,
				 String topText, String scrollText, String bottomText,
				 int defaultPixelsPerSecond) {
	ScrollingTextDialog d = new ScrollingTextDialog(CommandCenter.frame, this, fontManager, boardWidth,
						r, topText, scrollText, bottomText, defaultPixelsPerSecond);
	d.show();
    }

    public void manageSchedules(final int boardType, final Set<Schedule> schedules, 
				Calendar earliestTime) {
	ScheduleEditorFrame f = 
	    new ScheduleEditorFrame(this, "", schedules, boardType);
	scheduler.addListener(f.editor.schedulerPacketHandler);
    }

    public void getSchedule(final int boardType, 
			    Schedule previousSchedule,
			    Calendar earliestTime,
			    final ScheduleRequester r) {
        librarian.addListener(new ScheduleCreationDialog(this, boardType, previousSchedule, earliestTime, 
                r, boardWidth, boardHeight, fontManager, dataSourcesListModel, 
    		timeBasedSchedules, dataBasedSchedules, this).librarianPacketHandler);
    }

    public void getPixelDisplaySizes(int maxWidth, int maxHeight, int[] sizes, 
				     boolean singleOnly)
    {
	Dimension d;
	double heightFactor;
        
        d = controlCenter.mainFrame.getSize();
        // Scales the height thresholds in the non-single case to the main frame height. A
        // 1000-pixel frame gives a factor of 1.0. Frames shorter than 400 pixels give a negative
        // factor, so only the final else branch can match.
        heightFactor = ((double)(d.height - 400))/600.0d;
	
	// Writes three values into sizes, so the caller must pass an array of at least length 3.
	// Smaller boards get larger values. Each nested test narrows both width and height limits.
	if (singleOnly) {
	    if (maxWidth <= 200 && maxHeight <= 130)
	    {
		if (maxWidth <= 120 && maxHeight <= 90)
		{		
		    if (maxWidth <= 90 && maxHeight <= 70)
		    {
			if (maxWidth <= 80 && maxHeight <= 40)
			{
			    if (maxWidth <= 64 && maxHeight <= 32) {
				sizes[0] = 5;
				sizes[1] = 2;
				sizes[2] = 2;
			    } else {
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
	    else {
		sizes[0] = 2;
		sizes[1] = 0;
		sizes[2] = 0;
	    }
	} else {
	    // Same tiers as the single case, with heights scaled by heightFactor. The smallest tier
	    // gives 4 here instead of 5.
	    if (maxWidth <= 200 && maxHeight <= (130*heightFactor))
	    {
		if (maxWidth <= 120 && maxHeight <= (90*heightFactor))
		{		
		    if (maxWidth <= 90 && maxHeight <= (70*heightFactor))
		    {
			if (maxWidth <= 80 && maxHeight <= (40*heightFactor))
			{
			    if (maxWidth <= 64 && maxHeight <= (32*heightFactor)) {
				sizes[0] = 4;
				sizes[1] = 2;
				sizes[2] = 2;
			    } else {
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
	    else {
		sizes[0] = 1;
		sizes[1] = 0;
		sizes[2] = 0;
	    }
	}
    }

    public void getNewSequence(String prompt, SequenceRequester r) {
	new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel,
				    fontManager, r, this);
    }

    public void getSequence(String prompt, SequenceRequester r, Sequence s) {
	// A null sequence is passed as null instead of being wrapped in a NestedSequence.
	new MessageCompositionFrame(this, boardWidth, boardHeight,
				    dataSourcesListModel, fontManager, r, s==null?null:new NestedSequence(s), this);
    }

    public void getLibrarySequence(String prompt, SequenceRequester r) {
	SequenceChooser.chooseMessage(r, boardWidth, boardHeight, hardwareFrameDelay);
    }

    public void getString(String prompt, TextRequester r, String defaultText) {
	r.handleText(JOptionPane.showInputDialog(null, prompt, defaultText));
    }
    
    public void getString(final JComponent parent, String prompt, TextRequester r, String defaultText) {
        r.handleText(JOptionPane.showInputDialog(parent, prompt, defaultText));
    }

    public void getStaticString(String prompt, TextRequester r) {
    }
    
    public void getMultiString(String prompt, TextRequester r) {
    }

    public void getSpecialEffects(Annotation[] messageAnnotations,
				  Annotation[] pageAnnotations,
				  LineEffects lineEffects,
				  AnnotationRequester r,
                                  LineEffectsRequester ler)
    {
	// Line effects are passed only when the librarian protocol version is 9 or higher, matching
	// canDoLineEffects. Older units get null.
	new AnnotationEditingDialog(CommandCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, librarian.getProtocolVersion()>=9?lineEffects:null, r, ler);
    }

    public void getLineEffects(LineEffects lineEffects, LineEffectsRequester ler) {
	new LineEffectsDialog(CommandCenter.frame, this).editLineEffects(lineEffects, ler);
    }

    public void getImage(String prompt, ImageRequester r, Image defaultImage) {
	int sizeLimit = 0;
	
	// Any board wider than 60 or taller than 40 takes the first branch, so the else-if is reached
	// only when both tests have already failed.
	if (boardWidth > 60 || boardHeight > 40)
	    sizeLimit = 1;
	else if (boardWidth > 100 || boardHeight > 80)
	    sizeLimit = 2;

	if (defaultImage == null) 
	    new ImageEditingFrame(this, r, true, sizeLimit,
				  fontManager, boardWidth, boardHeight,false);
	else
	    new ImageEditingFrame(this, r, sizeLimit, fontManager, defaultImage);
    }

    public void getDynamicString(String prompt, TextRequester r, String defaultText) {
	new DynamicTextEditorFrame(this, this, r,
				   dataSourcesListModel,
				   boardWidth, boardHeight,
				   fontManager, defaultText);
    }
    
    public void chooseDataSource(String prompt, DataSourceRequester r, DataSource defaultValue) {
	    new DataSourceChooserFrame(this, dataSourcesListModel, r, defaultValue);
    }

    public void getLongString(String title, TextRequester r) {
    }

    public void getTextAreaBlock(String title) {
    }

    public boolean useTooltips() {
	return true;
    }

    //
    // OperatingEnvironment stuff
    //

    public boolean framed() {
        return true;
    }

    public void showText(String text) {
        alert(text);
    }

    /**
     * The options are ordered cancel, then OK. The option dialog returns the index of the button
     * pressed, so YES_OPTION (index 0) means the cancel button was chosen.
     */
    public void presentChoice(String prompt, String okButton, String cancelButton, ChoiceRequester r) {
        // The first option (index 0) is the cancel button; closing the dialog chooses neither.
        int choice = JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {cancelButton, okButton}, null);
        if (choice == JOptionPane.YES_OPTION)
            r.chosenCancel();
        else if (choice == JOptionPane.NO_OPTION)
            r.chosenOK();
    }
    
    public void showTemporaryText(String s)
    {
        Log.info("CMS", "FIXME: implement CmsUnitManagementPane.showTemporaryText()");
    }

    private int progressID = 0;
    
    private volatile int progressDisplayValue;
    private volatile int currentProgressMax;
    
    public int initializeProgressDisplay(final String label, final int max) {
	progressLabel = label;
	progressValue = 0;
	progressMax = max;

	setGuiBusy(true);
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    progressBar.setString(label);
		    progressBar.setStringPainted(true);
		    progressBar.setMinimum(0);
		    progressBar.setMaximum(max);
		    progressBar.setValue(0);
		    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
		    // A maximum of 1 is shown as an indeterminate bar, because a single step gives no
		    // useful fill.
		    progressBar.setIndeterminate(max == 1);
		}
	    });
	
	// Wraps the ID at 28 bits, so it stays non-negative and never equals the -1 that
	// clearProgress(int) and clearProgressOnDisplay use to mean "no ID". For example, 0xFFFFFFF +
	// 1 wraps to 0.
	progressID = (progressID + 1) & 0xFFFFFFF;
	return progressID;
    }

    private volatile int clearProgressOnDisplay = -1;
    
    private final Runnable progressRunnable = new Runnable() {
	    public void run() {
            // Skips drawing when a new progress display with a different maximum has started since
            // displayProgress queued this update, so a stale value is not drawn on the new bar.
            if (currentProgressMax == progressMax) {
		progressBar.setValue(progressDisplayValue);
		progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
            }
		// Clearing runs here, after the final value has been painted, so the filled bar shows
		// before it is reset. The flag is reset to -1 before clearProgress runs, so the clear
		// happens only once.
		if (clearProgressOnDisplay != -1) {
		    int id = clearProgressOnDisplay;
		    clearProgressOnDisplay = -1;
		    clearProgress(id);
		}
	    }
	};
    
    public void displayProgress(int pos) {
    if (progressMax == -1) {
	/* No progress display is active. */
	return;
    }
    if (pos == 0) {
        Log.warn("CMS", "Displaying progress " + pos + " of " + progressMax);
    }

	// A position at or past the maximum marks this display for clearing. The current ID is
	// recorded so a clear meant for an older display cannot reset a newer one.
	if (pos >= progressMax) {
	    /* If the progress bar is moved to the maximum, clear it once
	       it has been drawn. */
	    clearProgressOnDisplay = progressID;
	}

        // The display is only updated if the maximum has not changed in the meantime.
        currentProgressMax = progressMax;

        // The progress bar is drawn at this value before it is cleared.
        progressDisplayValue = pos;
        SwingUtilities.invokeLater(progressRunnable);
    }

    public void clearProgress() {
	clearProgress(-1);
    }
    
    /**
     * An id of -1 clears whatever display is active. Any other id clears only if it matches the
     * latest ID returned by initializeProgressDisplay.
     */
    public void clearProgress(int id) {
	if (id != -1 && id != progressID) 
	    /* This is an old progress request that already finished. */
	    return;

	progressBar.setIndeterminate(false);
	setGuiBusy(false);
	// Setting progressMax back to -1 makes later displayProgress calls return early until the next
	// initializeProgressDisplay.
	progressLabel = null;
	progressMax = -1;
	progressValue = -1;
	/* Sleep for a tiny bit to give the UI thread a chance to
	   actually draw the progress bar filled out. */
	try {
	    Thread.sleep(100);
	} catch (InterruptedException e) { }
	progressBar.setValue(0);
	progressBar.setStringPainted(false);	
	progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
	resetInProgress = false;
	resetProgress = 0;
    }

    public void askToSetOverrideSchedule(String messageTitle,
                                         boolean initiateProgress) {
        OverrideMessageDialog d = 
            new OverrideMessageDialog(CommandCenter.frame, messageTitle);
        d.go(this, messageTitle, initiateProgress);
    }    

    public void emergencyReboot() {
		Log.info("CMS", "emergency reboot!");
        try {
	        {
	            // Opens a separate connection for the reboot instead of using the pane's
	            // connectionManager, so it can work when the normal session is not connected.
	            String h = unitData.connectionAddress;
	            int connType = 0;
                
	            // Connection types: 0 is the default, 1 is "tcp/mux", 2 is "modem". For a modem,
	            // the address takes the form port@speed:address.
	            if ("tcp/mux".equals(unitData.connectionType))
	            {
	                connType = 1;
	            }
                
	            if ("modem".equals(unitData.connectionType))
	            {
	                connType = 2;
	                h=(commPort+"@"+commSpeed+":"+h);
	            }
                
	            String password = unitData.password;
	            // Default secret, used when the unit has no password.
	    		byte[] comm_secret = {'c','h','a','n','g','e','m','e'};
	            // A null or empty password leaves the default secret in place. If UTF-8 encoding
	            // fails, the default is also kept.
	            if (password != null && !"".equals(password)) {
	            	try {
		            	comm_secret = password.getBytes("UTF-8");
	            	} catch (UnsupportedEncodingException e) {
	            	}
	            }
	            DirectConnectionManager cm = new DirectConnectionManager(h, connType, comm_secret, true);
	            cm.addDisconnectListener(disconnectLock);
	            cm.start();
	            cm.connect(this);
	    	    // Channel 40001 carries the info protocol used to send the reboot command.
	    	    ConnectionManagerConnection c = cm.getConnection(40001);
	            InfoProtocol id = new InfoProtocol(cm, comm_secret, false, true, false);
	            id.connect(c);
	            id.addListener(new MyInfoPacketHandler());
	            id.start();
	            id.rebootMachine();
	            // Disconnects right after sending the reboot. Any exception in these steps is
	            // reported to the user and logged instead of being thrown to the caller.
	            cm.disconnect();
	            
	            // Now inform the user.
	            info(TR.get("The reboot command has been sent to the unit."));
	        }
        } catch (Exception ex) {
        	alert(TR.get("Unable to perform emergency reboot of")+" "+unitName+": "+ex);
        	warn(ex);
        }
    }


    private final void sleeep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            warn(ex);
        }
    }
    
    //
    // Utility methods.
    //
    
    private final void warn(Throwable ex) {
		Log.warn("CMS", unitName + ": ", ex);
    }

    //
    // Inner-classes
    //

    /**
     * Disconnects if a connection is not established within
     * CommandCenter.connectionTimeout seconds of startTimer().
     */
    private class ConnectionTimer extends Thread {
        private volatile long timeout;
        private volatile boolean dontTime = true;
        private volatile boolean running = true;

        public void shutDown() {
            running = false;
            synchronized (this) {
                notify();
            }
        }

        public void startTimer() {
            // connectionTimeout is in seconds. For example, 30 gives a deadline 30000 ms from now.
            timeout = System.currentTimeMillis() + CommandCenter.connectionTimeout * 1000;
            dontTime = false;
            synchronized (this) {
                notify();
            }
        }

        public void stopTimer() {
            dontTime = true;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Waits while the timer is idle, then waits until the deadline, a stop, or shutdown. If
         * dontTime is still false after that wait, the deadline passed without stopTimer being
         * called, so it disconnects. Each loop ends idle again.
         */
        public void run() {
            while (running) {
                synchronized (this) {
                    while (running && dontTime) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!running)
                    continue;
                synchronized (this) {
                    while (running && !dontTime && System.currentTimeMillis() < timeout) {
                        try {
                            // The timeout is recomputed before each wait, so spurious wakeups only
                            // shorten the remaining wait. The loop condition ensures the argument
                            // is positive.
                            wait(timeout - System.currentTimeMillis());
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!dontTime) {
                    Log.info("CMS", "ConnectionTimer: connection took too long, disconnecting.");
                    connectionManager.disconnect();
                    alert(TR.get("The connection took too long to establish. Disconnecting."));
                }
                dontTime = true;
            }
        }
    }

    public boolean canDoLineEffects() {
	return librarian.getProtocolVersion()>=9;
    }

    public LibrarianProtocol getLibrarian() {
        return librarian;
    }

    public void doneWithLibrarian(LibrarianProtocol librarian)
    {
    }

    public Component getComponent() {
        return this;
    }

    public UnitData getUnitData() {
        return unitData;
    }

    public String getMessageBoardType() {
    	return unitData.mbType;
    }

    public void reprogramDisplayModules() {
        ModuleReprogrammingDialog d = new ModuleReprogrammingDialog(CommandCenter.frame);
        d.show(this);
    }

    public void clearLocalCache() {
        unitData.clearCache();
    }
}
