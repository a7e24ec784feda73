package com.seltanex.controlcenter;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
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
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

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
		private boolean running;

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

	public ControlCenter controlCenter;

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
			ControlCenter center,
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
						Log.info(LOG_ID, "Communications error with " + ControlCenter.CMS_NAME + " unit " + unitData.id + ": " + ex.getMessage() + ".");
						Log.warn(LOG_ID, ex);

						userInputReceived = false;
						// A fresh lock per prompt. The loop below blocks this thread until
						// userInputReceived is true. Whatever handles the answer must set that
						// flag and notify on this lock, or this thread never resumes.
						final Object lock = new Object();
						commErrorAbortRetry(TR.get("Communications error with ") + ControlCenter.CMS_NAME + TR.get(" unit ") + unitData.id + ": " + ex.getMessage() + ".", lock);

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
	}
}
