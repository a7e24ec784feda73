/*
 * Builds the management tab for one sign reached through a server. It lays out status,
 * information, control and message-center panels, logs in over a secure protocol, and fills the
 * panels from packets the unit sends back. The constructor builds the GUI, connects through
 * makeSolarNetConnection and sends the initial requests. Replies arrive through the inner handler
 * classes (info, librarian, display driver, server control), which update the shared
 * configurationVariables cache, table rows, labels and renderers, some directly and some by
 * posting work to the Swing event thread. One progress bar serves every operation, and an
 * advancing progress ID keeps a stale completion from clearing a newer display. Data-source
 * subscriptions are counted per source and argument key, and small modal dialogs drive editing of
 * the sign's NTCIP default values.
 */
package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.events.EmbededSourceProtocol;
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
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * It is a JLayeredPane so the connecting overlay and a transparent mouse pane can sit above the
 * panels. It also implements the tab, media-fetching, network-client, operating-environment,
 * events-handler and unit-manager interfaces, so other components can call back into it for
 * dialogs, configuration values and data sources.
 */
public class CmsNtcipUnitManagementPane extends javax.swing.JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager {

	private final ControlCenter controlCenter;

	protected UnitData unitData;

	private final String commPort;
	private final String commSpeed;

	/**
	 * Forced to false when App.hasThePower is set, whatever the caller passed.
	 */
	private final boolean useDisconnectTimer;
	// The connected sign's name.
	// THIS VALUE SHOULD NEVER CHANGE!!!
	public final String unitName;

	PowerUnit unit;

	private static final long serialVersionUID = 1L;

	/**
	 * Both overlay fields end up pointing at the same label, created in createGuiComponents, so
	 * text set through either one shows on the overlay.
	 */
	private TransparentLabel glassPane;
	private TransparentLabel reconnectLabel;

	private JPanel rootPane;

	private JPanel leftPane;
	private JPanel leftTopPane;
	private JPanel leftBottomPane;
	private JPanel rightPane;

	private JPanel statusPane;
	private JPanel messagePane;
	private JPanel infoPane;
	private JPanel controlPane;

	/**
	 * Mirror of what the board is showing, driven by sequenceRenderer; previewPanel is driven by
	 * previewRenderer for the message selected in the tables.
	 */
	private BufferJPanel boardDisplayPanel;
	private BufferJPanel previewPanel;

	private JPanel mousePane;

	private JLabel statusLabel;

	private JLabel nowPlayingLabel;
	private JLabel lastUpdatedLabel;
	private JLabel unitTimeLabel;
	private JLabel uptimeLabel;
	private JLabel batteryVoltageLabel;
	private JLabel temperatureLabel;
	private JLabel brightnessLabel;
	private JLabel gpsLocationLabel;
	private JLabel manufacturerLabel;
	private JLabel modelLabel;
	private JLabel versionLabel;
	private JLabel signTypeLabel;
	private JLabel resolutionLabel;
	private JLabel signAccessLabel;

	JPanel statusBox1;
	private Box statusBottom;
	private Box lastUpdatedBox;
	private Box nowPreviewingBox;
	private JLabel nowPreviewingLabel;
	private JPanel messageButtonsBox;
	private JTabbedPane messageCenterTables;
	private Box emptyBox;

	private JPanel statusInfo;

	private JPanel graphicsButtonsBox;
	private Box previewBox;
	private Box displayBox;
	private JPanel staticInfo;

	/**
	 * Toggled by setGuiBusy together with the wait cursor.
	 */
	private boolean allowMouseClicks;

	private JProgressBar progressBar;
	/**
	 * Identifies the current progress display. Each initializeProgressDisplay call advances it,
	 * and clearProgress(id) acts only while the ID still matches.
	 */
	private int progressID = 0;

	private JLabel connectionStatusLabel;

	/**
	 * Set true only after the initial requests have been sent without an IOException.
	 */
	private volatile boolean currentlyConnected = false;
	private NtcipCommunicator comm;
	private DirectConnectionManager connectionManager;
	/**
	 * Recreated on each connection attempt and finished by connectedToUnit, which ends the bounded
	 * wait in makeSolarNetConnection once the server reports the unit's status.
	 */
	private WaitLock connectionStatusLock;
	/**
	 * Registered as the connection manager's disconnect listener. connectedToUnit writes
	 * connectionStatus while holding it and then wakes every thread waiting on it.
	 */
	private final Object disconnectLock = new Object();
	private SecureProtocol secureProtocol;
	private SolarNetControlProtocol solarnetControlProtocol;

	/**
	 * When true, the connection steps are written to the log.
	 */
	private boolean debugConnection;

	private String LOG_ID;

	private ControlProtocol controlProtocol;

	/**
	 * Frame delay from the last capabilities packet; getLibrarySequence passes it to the sequence
	 * chooser.
	 */
	private int hardwareFrameDelay;

	private final boolean usingApplicationFontManager = false;

	/**
	 * Both dimensions stay 0 until the first capabilities packet has been handled on the event
	 * thread, so dialogs opened before then receive a zero-sized board.
	 */
	public int boardWidth;
	public int boardHeight;

	public final SpecialEffects specialEffects = new SpecialEffects();

	/**
	 * Events/source protocol created in setupSecureProtocols. Listener registration and
	 * data-source subscriptions go through it.
	 */
	private SourceProtocol sourceDaemon;

	/**
	 * Communicator for every library, message and configuration request. It is created in
	 * makeSolarNetConnection after the login.
	 */
	private SolartechCommunicator sc;

	MyMessageBoardManager mbm;

	/**
	 * Created at the end of makeInitialRequests and handed to the composition, dynamic text and
	 * data-source chooser windows.
	 */
	private DataSourcesListModel dataSourcesListModel;

	/**
	 * The whole connection sequence runs on the constructing thread, so the constructor returns
	 * only after connecting and sending the initial requests has finished or failed. On failure
	 * the pane stays in place with its Connecting overlay visible.
	 */
	public CmsNtcipUnitManagementPane(ControlCenter controlCenter, UnitData data, String port, String speed, boolean disconnectTimer) {
		this.controlCenter = controlCenter;
		this.unitData = data;
		this.commPort = port;
		this.commSpeed = speed;
		this.useDisconnectTimer = disconnectTimer && !App.hasThePower;
		this.unitName = data.id;

		Log.info("CMS", "opened a new CmsNtcipUnitManagementPane for %s", unitName);

		// The GUI must exist first, because the connection and request code below writes to
		// labels, the progress bar and the overlay.
		createGuiComponents();

		fontManager = new RemoteFontManager();

		// Fallbacks that getConfiguration returns when the unit gives no answer for these keys.
		// The values are kept as strings, in the same form the unit would send them.
		defaultConfigurationValues.put("MULTI Page On Time", "30"); // 3 seconds
		defaultConfigurationValues.put("MULTI Page Off Time", "0");
		defaultConfigurationValues.put("MULTI Font", "1");
		defaultConfigurationValues.put("MULTI Justification Line", "3"); // center
		defaultConfigurationValues.put("MULTI Justification Page", "3"); // center

		try {
			// connectionStatus is filled by MySolarnetControlPacketHandler.connectedToUnit. A null
			// status after the attempt, or one that reports not connected, ends setup by throwing
			// UnitNotConnectedException, which is caught below and leaves the overlay showing.
			if (connectionStatus == null) {
				Log.info("COMM", "About to try to make the connection.");

				makeSolarNetConnection();

				if (connectionStatus == null || connectionStatus.connected == false) {
					throw new UnitNotConnectedException(TR.get("Unit is not connected to the server."));
				}
			}

			// Reached only with a connected unit. An IOException here skips hiding the overlay and
			// leaves currentlyConnected false.
			makeInitialRequests();

			updateInfoTimeStampLabel();

			// Hiding the overlay reveals the panels. This, the tab activation and the progress
			// reset are all posted to the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					glassPane.setVisible(false);
				}
			});

			currentlyConnected = true;

			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					activeTab();
					clearProgress();
				}
			});
		}
		catch (IOException e) {
			// The overlay stays up and the pane remains in its connecting state.
			currentlyConnected = false;
			e.printStackTrace();

		}
		catch (UnitNotConnectedException e1) {
		}

		// Registered whether or not the connection succeeded, so the sequence chooser can reach
		// this unit's librarian and media fetcher by unitName.
		SequenceChooser.setLibrarian(librarian, unitName);
		SequenceChooser.setMediaFetcher(unitName, this);
	}

	/**
	 * Logs into the unit through the current server in a fixed order. It builds the protocols,
	 * replaces any old connection manager, starts and connects the new one, and logs in over the
	 * connection it returns. It then switches the organization if needed, selects the unit, builds
	 * the communicator, and waits for the server's status reply.
	 */
	private void makeSolarNetConnection() {
		try {
			// Builds the protocol stack on the first call only; later calls reuse the existing
			// protocols and their handlers.
			setupSecureProtocols();

			// make unit connection
			connectionStatusLock = new WaitLock();
			if (debugConnection) {
				Log.info(LOG_ID, "CmsUnitManagementPane.ConnectionClass.run: about to connect to the secure protocol");
			}
			// Any previous manager is disconnected before it is replaced, so each pane keeps one
			// connection.
			if (connectionManager != null) {
				connectionManager.disconnect();
			}
			connectionManager = new DirectConnectionManager(ControlCenter.getCurrentServer(), 5, null, true);

			connectionManager.addDisconnectListener(disconnectLock);
			connectionManager.start();
			connectionManager.connect(this);
			ConnectionManagerConnection c = connectionManager.getConnection(2001);
			SolarNetLogin.connect(secureProtocol, c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, null);

			// The organization switch is sent only when the unit belongs to a different
			// organization from the one currently chosen in the control center.
			if (!unitData.solarnetOrganization.equals(ControlCenter.currentSolarNetOrganizationID)) {
				MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
				msg.organization = ControlCenter.currentSolarNetOrganizationID;
				solarnetControlProtocol.sendMessage(msg);
			}

			// connectedToUnit finishes the lock waited on below when the server's MsgUnitConnected
			// reply arrives.
			MsgSetCurrentUnit scu = new MsgSetCurrentUnit();
			scu.unitID = unitData.solarnetID;
			scu.passthrough = false;
			solarnetControlProtocol.sendMessage(scu);

			// this is where we set up the communicator.
			sc = new SolartechCommunicator(secureProtocol, unitData);
			this.mbm = new MyMessageBoardManager(comm, true);
			sc.addListener(mbm);
			fontManager.setCommunicator(sc);

			// The wait is bounded by 10000L. If no status arrives, connectionStatus stays null and
			// the constructor treats the unit as not connected.
			connectionStatusLock.waitUntilFinished(10000L);
		}
		catch (Exception ex) {
			// A failure at any step is only logged; the caller checks connectionStatus to learn
			// whether the connection succeeded.
			Log.warn(LOG_ID, ex);
		}
	}

	/* 1. get uptime 2. get battery voltage 3. get temperature 4. get GPS
	 * location 5. get brightness */
	private void makeInitialRequests() throws IOException {
		// Each request is only sent here. The answers come back later through MyInfoPacketHandler
		// and the other handlers, and some of them advance the 13-step progress display labelled
		// PROGRESS_INITIATING as they arrive.
		showConnectingStatus("Requesting initial information...");

		// PROGRESS INDICATOR
		initializeProgressDisplay(PROGRESS_INITIATING, 13);

		// Pull down some basic info about the sign.
		sc.requestConfigurationVariable("Manufacturer");
		sc.requestConfigurationVariable("Model");
		sc.requestConfigurationVariable("Version");
		sc.requestConfigurationVariable("Sign Type");
		sc.requestConfigurationVariable("Sign Access");
		sc.requestConfigurationVariable("Uptime");
		sc.requestConfigurationVariable("Battery Voltage");
		sc.requestConfigurationVariable("Temperature");
		sc.requestConfigurationVariable("Location");
		sc.requestConfigurationVariable("Power Source");

		// We will be monitoring the brightness.
		sc.requestConfigurationVariable("Raw Photocell Reading");
		sc.requestConfigurationVariable("Current Photocell Limits");

		// Request unit time and current message.
		sc.requestCurrentTime();
		sc.requestCurrentlyDisplayingMessage(0);

		try {
			// The cache stamp is read in milliseconds. A missing or non-numeric value throws, and
			// the empty catch below then skips the cached list. Example: a stamp from two days ago
			// falls inside the window, so the cached library list is requested and its time is
			// shown.
			long time = Long.parseLong(sc.getConfigurationVariable("NTCIP Library Cache Update Time"));
			// 216000000 milliseconds is 60 hours
			if (time + 216000000L > System.currentTimeMillis()) {
				sc.requestLibraryList("NTCIP Cached");
				timeMessagesUpdated.setText("Library list last updated: " + new Date(time));
			}
		}
		catch (Exception ex) {
		}

		// Built after the protocol stack so it wraps the live source daemon.
		dataSourcesListModel = new RealDataSourcesListModel(sourceDaemon);
	}

	// Handler for communication with the board.
	private final ControlPacketHandler controlPacketHandler = new ControlHandler();

	// Class to handle communication with the board.
	private class ControlHandler extends ControlPacketHandler {

	}

	/**
	 * Last value received for each configuration variable ID. It is filled by configurationPacket
	 * and read by getConfiguration and setBatteryVoltageLabel.
	 */
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();

	/**
	 * Values that getConfiguration falls back to when the unit does not answer in time.
	 */
	private final HashMap<String, String> defaultConfigurationValues = new HashMap<String, String>();

	/**
	 * Callbacks keyed by variable ID; configurationPacket runs them with each received value.
	 */
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();

	/**
	 * Notified once per configuration packet. A waiting thread learns that some variable arrived,
	 * not which one.
	 */
	private final Object configWaitLock = new Object();

	/**
	 * Each listener is handed every time packet before the unit time label is rewritten.
	 */
	private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

	// Class to handle communication with the board.
	private class MyMessageBoardManager extends MessageBoardManager {

		public MyMessageBoardManager(MessageBoardCommunicator comm, boolean invokeInSwing) {
			super(comm, invokeInSwing);
		}

		/**
		 * Messages delivered through this manager are ignored. What the board shows comes from the
		 * display-driver handler, and library contents come from the librarian handler.
		 */
		public void message(String libraryName, Sequence message) {}
	}

	// Class to handle information packets from the board.
	private class MyInfoPacketHandler extends InfoPacketHandler {

		/**
		 * The packet time is in seconds and is scaled to milliseconds for Calendar. The Calendar
		 * is set to the unit's own time zone, so the label shows the unit's local time rather than
		 * the viewer's.
		 */
		public void setTimePacket(InfoSetTimePacket p) {
			String timezone = p.getTimeZone();
			long time = p.getTime() * 1000L;

			Iterator<ObjectNotifiable> i = timeListeners.iterator();
			while (i.hasNext()) {
				i.next().notify(p);
			}

			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			c.setTimeInMillis(time);

			// Calendar.HOUR is 0 for both midnight and noon, so 0 is shown as 12. Example: 13:05
			// gives HOUR 1 and HOUR_OF_DAY 13, so the label reads 1:05 PM (13:05). 00:07 reads
			// 12:07 AM (00:07).
			int hr = c.get(Calendar.HOUR);
			int hr24 = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			String mins = (minute > 9 ? "" : "0") + minute;
			boolean am = (c.get(Calendar.AM_PM) == 0);
			int day = c.get(Calendar.DAY_OF_MONTH);
			String month = MONTHS[c.get(Calendar.MONTH)];
			int year = c.get(Calendar.YEAR);

			unitTimeLabel.setText(TR.get((hr > 0 ? hr : 12) + ":" + mins + " " + (am ? "AM" : "PM") + " (" + (hr24 < 10 ? "0" : "") + hr24 + ":" + mins + ") " + month + " " + day + ", "
					+ year + "(" + timezone + ")"));

		}

		/**
		 * Limits are taken from this packet only while no Current Photocell Limits value is
		 * cached. Storing the bracketed range below therefore makes later limit packets leave the
		 * label alone. Example: min 10, max 900 and a label reading 512 give 512 [10 - 900].
		 */
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
			Log.info(LOG_ID, "Got photocell limits packet (%d - %d)", p.getMin(), p.getMax());

			String cpl = configurationVariables.get("Current Photocell Limits");
			if ((cpl == null) || ("".equals(cpl))) {
				photocellMin = p.getMin();
				photocellMax = p.getMax();
				String s = brightnessLabel.getText();
				String value = "[" + photocellMin + " - " + photocellMax + "]";

				if (!s.equals("fetching")) {
					brightnessLabel.setText(TR.get(s + " " + value));
				}
				else {
					brightnessLabel.setText(TR.get(s + " " + value));
				}
				configurationVariables.put("Current Photocell Limits", value);
			}
		}

		/**
		 * Every configuration reply passes through here. The value is cached first, so waiters and
		 * callbacks see it. Then the label that matches the ID is updated, and finally the queued
		 * callbacks for the ID are run.
		 */
		public void configurationPacket(InfoConfigurationPacket p) {
			String id = p.getID();
			String value = p.getValue();
			configurationVariables.put(id, value);

			// notify wakes at most one thread waiting on configWaitLock.
			synchronized (configWaitLock) {
				configWaitLock.notify();
			}

			if ("Manufacturer".equals(id)) {
				manufacturerLabel.setText(TR.get(value));
			}
			if ("Model".equals(id)) {
				modelLabel.setText(TR.get(value));
			}
			if ("Version".equals(id)) {
				versionLabel.setText(TR.get(value));
			}
			if ("Sign Type".equals(id)) {
				signTypeLabel.setText(TR.get(value));
			}
			if ("Sign Access".equals(id)) {
				signAccessLabel.setText(TR.get(value));
			}
			if ("Uptime".equals(id)) {
				uptimeLabel.setText(TR.get(value));
			}
			// Battery Voltage and Power Source both redraw the same label, because it shows the
			// voltage and the source together.
			if ("Battery Voltage".equals(id)) {
				setBatteryVoltageLabel();
			}
			if ("Power Source".equals(id)) {
				setBatteryVoltageLabel();
			}
			// Temperature arrives in Fahrenheit and is shown truncated, not rounded, in both
			// scales. Example: 72.6 gives 72F, and (72.6 - 32) * 5 / 9 = 22.55..., so the label
			// reads 72F / 22C. A value that does not parse still gets the F suffix but no Celsius
			// part.
			if ("Temperature".equals(id)) {
				if (!value.equalsIgnoreCase("N/A")) {
					String f = value;

					if (f.indexOf('.') != -1) {
						f = f.substring(0, f.indexOf('.'));
					}

					f = f + "F";

					String c = "";
					try {
						double tc = (Double.parseDouble(value) - 32) * 5 / 9;
						c = Double.toString(tc);

						if (c.indexOf('.') != -1) {
							c = c.substring(0, c.indexOf('.'));
						}

						c = " / " + c + "C";
					}
					catch (Exception e) {
					}

					temperatureLabel.setText(f + c);

				}
				else {
					temperatureLabel.setText(value);
				}
			}
			// An empty Location leaves the GPS label unchanged. A usable fix needs lockQuality
			// above 0 and uncertainty under 5000; the coordinates are then shown to five decimals
			// with a map link.
			if ("Location".equals(id) && !"".equals(value)) {

				haveNewGpsData = true;
				GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);
				gpsLabelCanClick = true;
				// Use the parsed position to decide whether to offer the 'map it' link.
				if((pos.lockQuality > 0) && (pos.uncertainty < 5000)){
					gpsLocationLabel.setText("<html>" + String.format("%1.5f, %1.5f", pos.lat, pos.lon) + " (<b color=\"#0f0\"><u>map it</u></b>)" + "</html>");
				}
				else {
					// A latitude below -500 shows No Fix and makes the label not clickable. Any
					// other position without a usable fix is shown as the last known position.
					if (pos.lat < -500) {
						gpsLocationLabel.setText(TR.get("No Fix"));
						gpsLabelCanClick = false;
					}
					else {
						gpsLocationLabel.setText("<html>" + TR.get("No Fix, Last Known Position:") + "" + pos.lat + ", " + pos.lon + " (<b color=\"#0f0\"><u>map it</u></b>)" + "</html>");
					}
				}
			}
			// An unparsable reading is logged and photocellReading keeps its previous value, but
			// the label still shows the raw text.
			if ("Raw Photocell Reading".equals(id) && !"".equals(value)) {
				try {
					photocellReading = Integer.parseInt(value);
				}
				catch (Exception ex) {
					warn(ex);
				}
				// Both limits stay at -1 until a limits packet has been handled. Example: reading
				// 512 with limits 10 and 900 shows 512 [10 - 900].
				if ((photocellMin != -1) && (photocellMax != -1)) {
					brightnessLabel.setText(TR.get(value + " [" + photocellMin + " - " + photocellMax + "]"));
				}
				else {
					brightnessLabel.setText(TR.get(value));
				}
				// A raw reading cancels any subscription recorded under the PhotoCell key with an
				// empty argument. Its ID is removed only if the cancel call does not throw.
				Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");

				if (sid != null) {
					try {
						sourceDaemon.cancelSubscription(sid);
						dataSourceSubscriptionIDs.remove("PhotoCell::::");
					}
					catch (Exception ex) {
						alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
					}
				}

				// progressLabel is compared by reference. This works because
				// initializeProgressDisplay was handed this exact constant.
				if (progressLabel == PROGRESS_INITIATING) {
					displayProgress(++progressValue);
				}
			}

			// Run after the cache update, so callbacks that read configurationVariables already
			// see the new value.
			configurationVariableQueue.runQueue(id, value);
			perpetualConfigurationVariableQueue.runQueue(id, value);
		}
	}

	// Incoming brightness reading and list of current limits used for
	// determining the brightness percentage.
	private int photocellMin = -1;
	private int photocellMax = -1;
	private int photocellReading = -1;
	/**
	 * A second callback queue, run for every configuration packet just after
	 * configurationVariableQueue and built with false unlike that one.
	 */
	public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<String>(false);
	// If there is new GPS data and it is being requested by a data source.
	public boolean haveNewGpsData = false;
	// if the GPS label is clickable or not
	private boolean gpsLabelCanClick = false;

	// Other protocols used.
	private DisplayDriverProtocol displayDriver;
	private SchedulerProtocol scheduler;
	/**
	 * Assigned once in setupSecureProtocols. getLibrarian, canDoLineEffects and getSpecialEffects
	 * read it, so they must not run before that.
	 */
	public LibrarianProtocol librarian;

	// Set up the protocol to talk to the unit.
	private void setupSecureProtocols() {
		// The null check makes this run once per pane, and later reconnects reuse the same
		// protocols. Each sub-protocol is built with its own number, registered with the secure
		// protocol and given its handler, and the pane itself listens to the source protocol.
		if (secureProtocol == null) {
			secureProtocol = new SecureProtocol(connectionManager, false, true);
			if (debugConnection) {
				Log.info(LOG_ID, "CmsUnitManagementPane.ConnectionClass.run: created the protocol");
			}

			// Run the communication handlers.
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
			sourceDaemon.addListener(this);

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

			// The secure protocol's run loop gets a thread of its own, so it does not block the
			// thread that builds the pane.
			new Thread() {

				public void run() {
					secureProtocol.run();
				}
			}.start();
		}
	}

	/**
	 * Callbacks keyed by sequence title, run when an item insertion packet arrives.
	 */
	private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();
	/**
	 * Callbacks keyed by library name and sequence title, run on the event thread for library item
	 * insertions.
	 */
	private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();

	// Class to handle communication with the library on the board.
	private volatile String activeLibraryName = null;

	/**
	 * Callbacks run by title on an insertion acknowledgement. When none are queued, the
	 * acknowledged message is requested instead.
	 */
	private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();

	/**
	 * When true, the next item list is handled as a reset: every listed item is deleted and the
	 * default messages are loaded again.
	 */
	private volatile boolean resetMessageLibrary = false;

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

		/**
		 * The row update and an acknowledgement that leaves the selection alone are posted to the
		 * event thread in that order. The title queue runs at once on the calling thread.
		 */
		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			// what happens when you insert a new message
			Sequence seq = p.getItem();
			String seqTitle = seq.getTitle();
			Log.info(LOG_ID, "Got a library item insertion packet for sequence: " + seq);
			SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));
			itemInsertionQueue.runQueue(seqTitle);
		}

		/**
		 * Copies one inserted sequence into the selected table row and the preview. It also
		 * completes the link quality probe and reloads the live display when the shown sequence
		 * changed.
		 */
		class ItemInsertionRunnable implements Runnable {

			Sequence seq;
			String seqTitle;

			public ItemInsertionRunnable(Sequence seq) {
				this.seq = seq;
				seqTitle = seq.getTitle();
			}

			public void run() {
				if (messagesTable.getSelectedRow() != -1) {
					// The _blank sequence is the link quality probe sent by update, so it never
					// overwrites a row. Any other sequence fills the selected row with owner ST
					// Library and priority 255, and is previewed.
					if (!seqTitle.equals("_blank")) {
						messagesTable.getModel().setValueAt(seq.toString(), messagesTable.getSelectedRow(), 1);
						messagesTable.getModel().setValueAt("ST Library", messagesTable.getSelectedRow(), 2);
						messagesTable.getModel().setValueAt("255", messagesTable.getSelectedRow(), 3);
						previewRenderer.setSequence(new NestedSequence(seq));
						
						displayProgress(++progressValue);
					}
				}

				// if link quality sequence
				if (("_blank".equals(seqTitle)) && (linkQualitySequenceRequestTime != -1)) {
					// Quality drops one step per second of round trip and is clamped to 1..10.
					// Example: 2300 ms gives (10500 - 2300) / 1000 = 8, 500 ms gives 10, and 12000
					// ms gives 1. Setting the start time to -1 makes later _blank replies skip the
					// measurement.
					long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
					long quality = Math.max(1, Math.min(10, (10500 - delay) / 1000));
					connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
					linkQualitySequenceRequestTime = -1;

					if (progressLabel == PROGRESS_INITIATING) {
						displayProgress(++progressValue);
					}
				}

				// reload if the currently displayed sequence changed
				if (seqTitle.equals(sequenceRenderer.getSequence().getTitle()) && !seq.equals(sequenceRenderer.getSequence())) {
					// Reloads only when the title matches the live display's sequence and the
					// content differs, so an unchanged copy does not restart it.
					sequenceRenderer.reloadSequence(new NestedSequence(seq));
				}
			}
		}

		/**
		 * Runs any actions waiting on this library and title on the event thread. An
		 * acknowledgement is posted only when the item went into the active library.
		 */
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			String library = p.getLibraryName();
			Sequence sequence = p.getItem();

			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));
			// This is where we handle the acknowledgement for inserting an
			// item into a library
			if (library.equals(activeLibraryName)) {
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
			}
		}

		/**
		 * In reset mode the list drives a deletion of every item, and each deletion is counted
		 * into resetProgress. A failed deletion is reported and the loop continues. Otherwise the
		 * list fills the messages table on the event thread.
		 */
		public void itemListPacket(LibrarianItemListPacket p) {
			if (resetMessageLibrary) {
				displayProgress(++resetProgress);

				Object[] items = p.getItems();
				for (int i = 0; i < items.length; ++i) {
					try {
						sc.deleteMessage("", items[i].toString());
						displayProgress(++resetProgress);
					}
					catch (Exception ex) {
						alert(TR.get("Unable to delete message") + " \"" + items[i] + "\": " + ex);
					}
				}

				// Defaults are loaded again only after every deletion has been sent, and the reset
				// flag is cleared only then.
				insertDefaultMessages();
				resetMessageLibrary = false;
			}
			else {
				displayProgress(++progressValue);
				SwingUtilities.invokeLater(new ItemListRunnable(p));
			}
		}

		final class ItemListRunnable implements Runnable {

			private final LibrarianItemListPacket p;

			public ItemListRunnable(LibrarianItemListPacket p) {
				this.p = p;
			}

			@Override
			public void run() {
				if( messagesTable != null) {

					// The table is emptied first, so a list replaces the rows rather than adding
					// to them.
					DefaultTableModel model = (DefaultTableModel) messagesTable.getModel();
					
					try {
						model.setRowCount(0);
						messagesTable.revalidate();
					} catch(Exception e) {
						Log.error(LOG_ID,e);
					}

					Collections.sort(ListConverter.ConvertString.fixedToList(p.getItems()), MultiStringComparator);
					Object[] sequences = p.getItems();

					for( int i = 0; i < sequences.length; i++) {
						// Each item needs at least four parts separated by :::, or the indexing
						// below throws. Example: NTCIP-LIBRARY:3:::HELLO:::ST Library:::255
						// becomes the row 3, HELLO, ST Library, 255. An empty text part is shown
						// as (empty).
						String[] parts = sequences[i].toString().split(":::");

						Object[] o = new Object[4];

						o[0] = parts[0].replace("NTCIP-LIBRARY:","");

						if( parts[1].isEmpty())
							parts[1] = "(empty)";

						o[1] = parts[1];
						o[2] = parts[2];
						o[3] = parts[3];

						model.addRow(o);
					}

					// The time shown is the unit's cache stamp. When that stamp cannot be read or
					// is 0, the current local time is used.
					long time = 0;

					try {
						time = Long.parseLong(sc.getConfigurationVariable("NTCIP Library Cache Update Time"));
					} catch (NumberFormatException|IOException e) {
						Log.error(LOG_ID,e);
					}

					if( time == 0) {
						time = System.currentTimeMillis();
					}

					timeMessagesUpdated.setText("Library list last updated: "+new Date(time));
					clearProgress();
				}

				// Column widths are refitted to the new rows after each list.
				adjustColumnWidthsToBestFit(messagesTable);
			}
		}

		/**
		 * Acknowledgements for another library are ignored; a null or empty library name counts as
		 * the active one.
		 */
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			String libraryName = p.getLibraryName();
			String title = p.getTitle();

			if ((libraryName == null) || ("".equals(libraryName)) || libraryName.equals(activeLibraryName)) {
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));

				// Queued insertion actions take precedence. Only when none are waiting is the
				// acknowledged message requested again from the unit.
				if (insertionActions.hasActions()) {
					insertionActions.runQueue(title);
				}
				else {

					try {
						sc.requestMessage("", title);
					}
					catch (IOException ex) {
						warn(ex);
					}
				}
			}
		}

		/**
		 * Selects the table row whose text matches an acknowledged title. The one-argument
		 * constructor selects it; the two-argument form lets a caller turn selection off.
		 */
		final class InsertionAcknowledgementRunnable implements Runnable {

			String title;
			boolean selectAfterInsert;

			public InsertionAcknowledgementRunnable(String title) {
				this.title = title;
				selectAfterInsert = true;
			}

			public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert) {
				this.title = title;
				this.selectAfterInsert = selectAfterInsert;
			}

			@Override
			public void run() {

				if ("_blank".equals(title)) {
					return;
				}
				int index = -1;
				
				// If title is NTCIP id, extract the message part
				if(title.contains("::::")) {
					// NTCIP titles carry the slot before the separator and the text after it.
					// Example: NTCIP-4::::HELLO becomes HELLO, which is then matched against
					// column 1.
					title = title.substring(title.indexOf("::::")+4, title.length());
				}
				
				// Only the first row with equal text is found, so with duplicate texts the earlier
				// slot is selected.
				for (int i = 0; i < messagesTable.getRowCount(); i++) {
					if( title.equals(messagesTable.getValueAt(i, 1))) {
						index = i;
						break;
					}
				}

				if ((selectAfterInsert) && (index != -1)) {
					messagesTable.setRowSelectionInterval(index, index);
				}
			}
		}

		public void errorPacket(LibrarianErrorPacket p) {
			alert(TR.get("Error accessing the unit's library: ") + p.getError());
			Log.info(LOG_ID, "Librarian Protocol Error: " + p.getError());
			clearProgress();
		}

		/**
		 * The deleted message is taken to be the one in the selected row. That row is reset to
		 * (empty), no owner and priority 1, and the preview is cleared.
		 */
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			displayProgress(++progressValue);

			previewRenderer.setRender(false);
			previewPanel.clearBoard();

			messagesTable.getModel().setValueAt("(empty)", messagesTable.getSelectedRow(), 1);
			messagesTable.getModel().setValueAt("", messagesTable.getSelectedRow(), 2);
			messagesTable.getModel().setValueAt("1", messagesTable.getSelectedRow(), 3);
			String slot = messagesTable.getValueAt(messagesTable.getSelectedRow(), 0).toString();
			info("The message in slot " + slot + " has been removed from the sign.");
		}

		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			p.getItemName();
			
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
				}
			});
		}

		/**
		 * The first packet only records the library name. A later packet that names a different
		 * library triggers a fresh library list request.
		 */
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
			String al = p.getLibraryName();

			if ((activeLibraryName != null) && (!activeLibraryName.equals(al))) {
				try {
					timeMessagesUpdated.setText("Library list last updated: (updating, please wait)");
					sc.requestLibraryList("");
				}
				catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:") + " " + ex);
				}
			}

			activeLibraryName = al;
		}

		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			Log.info(LOG_ID, "Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
		}
	}

	// Row lookup by title is not supported; always returns -1.
	private int locateRow(String title) {
		return -1;
	}

	/**
	 * Loads the defaults after a library reset in three steps: a blank default message, the low
	 * battery warning (only when SolartechVsAgile.solartech is set), and a pixel test pattern
	 * sized to the current board. Each step is counted into resetProgress whether it succeeded or
	 * not.
	 */
	private void insertDefaultMessages() {
		try {
			sc.setDefaultMessage(0, new BlankSequence());
		}
		catch (IOException | ActionFailedException ex) {
			alert(TR.get("Unable to reinitialize default message: ") + ex);
		}
		displayProgress(++resetProgress);

		if (SolartechVsAgile.solartech) {
			try {
				SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
				buf.addStage(new Message(new SfmString(3, "\3\nCAUTION\n\n"), "", 2000), 2000, 0);
				buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);

				sc.putMessage("", buf);
			}
			catch (IOException | ActionFailedException ex) {
				alert(TR.get("Unable to load low battery warning message: ") + ex);
			}
		}

		displayProgress(++resetProgress);

		try { //Even if there's a pixel pattern already, do this.
			sc.putMessage("", PixelTestPattern.get(boardWidth, boardHeight));
		}
		catch (IOException | ActionFailedException ex) {
			alert(TR.get("Unable to load pixel test pattern: ") + ex);
		}

		displayProgress(++resetProgress);
	}

	// Handler for communication with the messaging scheduler on the board.
	private class MySchedulerPacketHandler extends SchedulerPacketHandler {}

	// Colors to use for indicating battery state.
	private static final Color AMBER = new Color(0xbf, 0xa9, 0x00);
	private static final Color GREEN = new Color(0x00, 0xa0, 0x00);
	private static final Color RED = new Color(0xa0, 0x00, 0x00);

	// Set the battery voltage label.
	public void setBatteryVoltageLabel() {
		// Set the value color according to the voltage value.
		String color = null;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		// Reads the cached voltage. A missing or non-numeric value makes parseDouble throw; the
		// catch only logs it, and the label keeps its previous text.
		String value = configurationVariables.get("Battery Voltage");

		try {
			double voltage = Double.parseDouble(value);
			// 12.4 V and above is green, 12.0 up to 12.4 is amber, and anything lower is red.
			// Example: 12.2 gives amber, written from its components as bfa900.
			if (voltage >= 12.4) {
				color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
			}
			else if (voltage >= 12.0) {
				color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
			}
			else {
				color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
			}

			sb.append("<b style=\"color: #");
			sb.append(color);
			sb.append("\">");
			// The raw text is cut to five characters, so 12.3456 shows as 12.34.
			sb.append((value.length() > 5) ? value.substring(0, 5) : value);
			sb.append("</b> ");

			// Also add the power source to the string if it is known.
			String source = configurationVariables.get("Power Source");
			// An empty Power Source string adds nothing; any other value is appended in
			// parentheses after the voltage.
			String sourceText = ("".equals(source)) ? "" : (" (" + source + ")");
			sb.append(sourceText);
			sb.append("</html>");

			batteryVoltageLabel.setText(sb.toString());
		}
		catch (Exception ex) {
			warn(ex);
		}
	}

	// Code for rendering sequences on the display panel.
	private SequenceRenderer sequenceRenderer = null;
	private SequenceRenderer previewRenderer = null;
	/**
	 * Start time of the pending _blank link quality probe. It is 0 before any probe and -1 after a
	 * reply has been measured.
	 */
	private volatile long linkQualitySequenceRequestTime = 0;

	// Font manager for translating font IDs to fonts.
	private final RemoteFontManager fontManager;

	// Communicator to talk to the unit's information daemon.
	private InfoProtocol infoDaemon;

	// Connection status reported by the server.
	public MsgUnitConnected connectionStatus;

	// Class to handle packets returned by the board.
	class MyPacketHandler extends PacketHandler {

		// Incoming sequence playing status packet tells us what is currently
		// being played.
		public void sequencePacket(SequencePacket packet) {
			// The wrapped sequence is both set and reloaded, so the local mirror restarts with
			// exactly what the board reports and starts rendering.
			Sequence seq = new NestedSequence(packet.getSequence());
			Log.info(LOG_ID, "%s: board is displaying: %s", unitData.id, seq);

			nowPlayingLabel.setText(TR.get("Now Displaying: " + packet.getSequence().toString()));
			sequenceRenderer.setSequence(seq);
			sequenceRenderer.reloadSequence(seq);
			sequenceRenderer.setRender(true);

			// The same 1 to 10 scale as the blank-sequence probe, measured from the pending
			// request time, when there is one.
			if (linkQualitySequenceRequestTime > 0) {
				long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
				long quality = Math.max(1, Math.min(10, (10500 - delay) / 1000));
				connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
			}
		}

		// Capabilities packet tells us the details of what the board can
		// handle/do.
		public void capabilitiesPacket(CapabilitiesPacket packet) {
			// The frame delay becomes both the hardware delay used by getLibrarySequence and the
			// minimum draw delay of both renderers.
			int drawTime = hardwareFrameDelay = packet.frameDelay;

			// This is used for the main display on the Message Center
			int[] sizes = new int[3];
			// Sizes are computed once for the live display and reused for the preview. editing is
			// false, so the frame height factor applies.
			getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);
			boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);

			if (sequenceRenderer == null) { // one-time setup for when we
				// first hear capabilities...
				sequenceRenderer = new SequenceRenderer(boardDisplayPanel, fontManager, drawTime, CmsNtcipUnitManagementPane.this, specialEffects, false);
				sequenceRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
				sequenceRenderer.start();
			}
			// Applied on every capabilities packet, including ones that arrive after the renderers
			// exist.
			sequenceRenderer.setMinimumDrawDelay(drawTime);
			Log.info(LOG_ID, "%s: Processed the capabilities packet and set up the sequence renderer.", unitData.id);

			// get sizes for the preview panel...
			previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);

			if (previewRenderer == null) { // one-time setup for when we
				// first hear capabilities...
				previewRenderer = new SequenceRenderer(previewPanel, fontManager, drawTime, CmsNtcipUnitManagementPane.this, specialEffects, false);
				previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
				previewRenderer.start();
			}
			previewRenderer.setMinimumDrawDelay(drawTime);

			// The size fields, labels and dependent components are updated on the event thread.
			// The panels and renderers above have already been resized by then.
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
				// boardWidth and boardHeight are set only here, so anything that reads them before
				// the first capabilities packet is handled sees 0.
				boardWidth = packet.boardWidth;
				boardHeight = packet.boardHeight;

				int drawTime = hardwareFrameDelay = packet.frameDelay;

				resolutionLabel.setText(TR.get(packet.boardWidth + "x" + packet.boardHeight));

				SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);

				if (controlCenter.libraryManager != null) {
					controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
				}

				if (controlCenter.libraryManager != null) {
					controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);
				}

				// Asks again for the currently displaying message once the board size is known.
				try {
					sc.requestCurrentlyDisplayingMessage(0);
				}
				catch (IOException e) {
					alert(TR.get("Unable to get currently displaying sequence: ") + e.toString());
				}

			}

		}
	}

	// Handler for SOLARNET control packets.
	private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {

		/**
		 * Stores the server's status and releases both kinds of waiter: threads blocked on
		 * disconnectLock and the bounded wait in makeSolarNetConnection.
		 */
		public void connectedToUnit(MsgUnitConnected msg) {
			synchronized (disconnectLock) {
				connectionStatus = msg;
				disconnectLock.notifyAll();
				connectionStatusLock.finish();
			}
		}
	}

	/**
	 * Stamps the viewer's local time of the last refresh request, not the unit's time.
	 */
	public void updateInfoTimeStampLabel() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		Date d = Calendar.getInstance().getTime();
		lastUpdatedLabel.setText(TR.get("Last Updated: ") + df.format(d));
	}

	/**
	 * Translated month names indexed by Calendar.MONTH, which counts from 0 for January.
	 */
	private final String[] MONTHS = { TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), TR.get("May"), TR.get("June"), TR.get("July"), TR.get("August"),
			TR.get("September"), TR.get("October"), TR.get("November"), TR.get("December") };

	/**
	 * Formats the unit's time the same way as setTimePacket, but reads it through the NTCIP
	 * communicator and prefixes Unit Time.
	 */
	private void setUnitTime() throws IOException {
		// The first time zone ID returned for the communicator's value is used.
		String timezone = TimeZone.getAvailableIDs(comm.getStdTimeZone())[0];
		long time = comm.getGlobalTime() * 1000L;

		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		c.setTimeInMillis(time);

		int hr = c.get(Calendar.HOUR);
		int hr24 = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		String mins = (minute > 9 ? "" : "0") + minute;
		boolean am = (c.get(Calendar.AM_PM) == 0);
		int day = c.get(Calendar.DAY_OF_MONTH);
		String month = MONTHS[c.get(Calendar.MONTH)];
		int year = c.get(Calendar.YEAR);

		unitTimeLabel.setText(TR.get("Unit Time: ") + (hr > 0 ? hr : 12) + ":" + mins + " " + (am ? "AM" : "PM") + " (" + (hr24 < 10 ? "0" : "") + hr24 + ":" + mins + ") " + month
				+ " " + day + ", " + year + "(" + timezone + ")");

	}

	/**
	 * Label of the initial-information progress run. Handlers compare progressLabel to this object
	 * by reference.
	 */
	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	/**
	 * Shared state of the single progress display. progressMax is -1 while none is active, and
	 * callers advance progressValue before passing it to displayProgress.
	 */
	private volatile String progressLabel = null;
	private volatile int progressMax = -1;
	private volatile int progressValue = -1;

	JPanel messagesPanel;
	JTable messagesTable;
	private JPanel graphicsPanel;
	private JTable graphicsTable;
	JLabel timeMessagesUpdated;

	/**
	 * Starts a new progress display, replacing any earlier one, and returns its ID. The GUI stays
	 * busy until the display is cleared. The fields are set at once, and the bar itself is set up
	 * on the event thread. A max of 1 shows an indeterminate bar; a max of 13 shows steps 0 to 13.
	 */
	@Override
	public int initializeProgressDisplay(final String label, int max) {
		progressLabel = label;
		progressValue = 0;
		progressMax = (max);
		setGuiBusy(true);

		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				progressBar.setString(label);
				progressBar.setStringPainted(true);
				progressBar.setMinimum(0);
				progressBar.setMaximum(max);
				progressBar.setValue(0);
				// repaint, in case of rapid increases
				progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
				progressBar.setIndeterminate(max == 1);

			}

		});

		// The ID wraps within 28 bits, so after 0x0FFFFFFF the next ID is 0.
		progressID = (progressID + 1) & 0xFFFFFFF;
		return progressID;

	}

	/**
	 * Runs on the event thread. A busy GUI shows the wait cursor on the top mouse pane and sets
	 * allowMouseClicks false.
	 */
	public void setGuiBusy(final boolean busy) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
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
		});
	}

	/**
	 * reconnectLabel is the same component as glassPane, so this changes the overlay's text.
	 */
	public void showConnectingStatus(String statusText) {
		reconnectLabel.setText(statusText);
	}

	/**
	 * Builds three layers that doLayout sizes alike: the Connecting overlay on layer 1, the panels
	 * on the default layer 0, and a transparent mouse pane on layer 2 above both. In the panel
	 * grid, Status sits over Information and Control on the left, the Message Center spans both
	 * rows on the right, and a status bar runs underneath.
	 */
	private final void createGuiComponents() {
		reconnectLabel = this.glassPane = new TransparentLabel(TR.get("Connecting..."));
		add(glassPane, new Integer(1));

		rootPane = new JPanel();
		add(rootPane, new Integer(JLayeredPane.DEFAULT_LAYER));
		rootPane.setLayout(new GridBagLayout());
		rootPane.setOpaque(true);

		// This constraints object is reused for the next several panes, so each add inherits every
		// field that was not reset before it.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);

		// Status Pane
		statusPane = new JPanel();
		statusPane.setLayout(new GridBagLayout());
		statusPane.setOpaque(true);
		statusPane.setBorder(BorderFactory.createTitledBorder("Status"));
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 0.5;
		gbc.weighty = 0.5;
		gbc.gridwidth = 2;
		rootPane.add(statusPane, gbc);

		// Info Pane
		infoPane = new JPanel();
		infoPane.setOpaque(false);
		infoPane.setLayout(new GridBagLayout());
		infoPane.setBorder(BorderFactory.createTitledBorder("Information"));
		gbc.gridy = 1;
		gbc.weightx = 0.35;
		gbc.weighty = 0.5;
		gbc.gridwidth = 1;
		rootPane.add(infoPane, gbc);

		// Control Pane
		controlPane = new JPanel();
		controlPane.setOpaque(false);
		controlPane.setLayout(new GridBagLayout());
		controlPane.setBorder(BorderFactory.createTitledBorder("Control"));
		gbc.gridx = 1;
		gbc.weightx = 0.15;
		rootPane.add(controlPane, gbc);

		// Message Center
		messagePane = new JPanel();
		messagePane.setOpaque(false);
		messagePane.setLayout(new GridBagLayout());
		messagePane.setBorder(BorderFactory.createTitledBorder("Message Center"));
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = 0.5;
		gbc.weighty = 1;
		gbc.gridheight = 2;
		rootPane.add(messagePane, gbc);

		// Status
		gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);

		statusBox1 = new JPanel();
		statusBox1.setLayout(new GridBagLayout());
		statusBox1.setOpaque(false);
		statusBox1.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));

		// Update re-requests the changing status values and runs the link quality probe.
		JButton button = new JButton(TR.get("Update"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				update();
			}
		});

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 0.5;
		gbc.weighty = 1;
		statusBox1.add((nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching"))), gbc);
		gbc.gridx = 1;
		gbc.weightx = 0.1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		statusBox1.add(button, gbc);

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.weighty = 0.05;
		statusPane.add(statusBox1, gbc);

		lastUpdatedLabel = new JLabel(TR.get("Last Updated: fetching"));
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		statusPane.add(lastUpdatedLabel, gbc);

		displayBox = Box.createHorizontalBox();
		// The live display uses a custom amber LED color. The preview below uses blue, so the two
		// can be told apart.
		boardDisplayPanel = new BufferJPanel(12, 9);
		boardDisplayPanel.setLedColor(255, 204, 0); // custom amber
		boardDisplayPanel.setType(unitData.mbType);
		boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()),
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		displayBox.add(boardDisplayPanel);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 2;
		gbc.weightx = 1;
		gbc.weighty = 0.3;
		statusPane.add(displayBox, gbc);

		statusInfo = new JPanel();
		statusInfo.setLayout(new GridBagLayout());
		statusInfo.setOpaque(true);

		gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(5, 5, 5, 5);

		gbc.anchor = GridBagConstraints.EAST;
		JLabel l = new JLabel("Unit Time ");
		statusInfo.add(l, gbc);
		gbc.gridy = 1;
		l = new JLabel("Up Time ");
		statusInfo.add(l, gbc);
		gbc.gridy = 2;
		l = new JLabel("Battery Voltage ");
		statusInfo.add(l, gbc);
		gbc.gridy = 3;
		l = new JLabel("Temperature ");
		statusInfo.add(l, gbc);
		gbc.gridy = 4;
		l = new JLabel("Brightness ");
		statusInfo.add(l, gbc);
		gbc.gridy = 5;
		l = new JLabel("GPS Location ");
		statusInfo.add(l, gbc);
		// A one-pixel left border spanning all six rows separates the field names from their
		// values; the static information panel below repeats this.
		Box b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
		b.add(new JLabel(" "));
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 6;
		statusInfo.add(b, gbc);
		gbc.gridheight = 1;
		gbc.gridx = 2;
		statusInfo.add((unitTimeLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 1;
		statusInfo.add((uptimeLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 2;
		statusInfo.add((batteryVoltageLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 3;
		statusInfo.add((temperatureLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 4;
		statusInfo.add((brightnessLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 5;
		statusInfo.add((gpsLocationLabel = new JLabel(TR.get("fetching"))), gbc);
		button = new JButton(TR.get("Map It"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				mapIt();

			}
		});

		gbc.gridx = 3;
		statusInfo.add(button, gbc);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.weightx = 1;
		gbc.weighty = 0.5;
		statusPane.add(statusInfo, gbc);

		staticInfo = new JPanel();
		staticInfo.setLayout(new GridBagLayout());
		staticInfo.setOpaque(true);

		gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(5, 5, 5, 5);

		gbc.anchor = GridBagConstraints.EAST;
		l = new JLabel("Manufacturer ");
		staticInfo.add(l, gbc);
		gbc.gridy = 1;
		l = new JLabel("Model ");
		staticInfo.add(l, gbc);
		gbc.gridy = 2;
		l = new JLabel("Version ");
		staticInfo.add(l, gbc);
		gbc.gridy = 3;
		l = new JLabel("Sign Type ");
		staticInfo.add(l, gbc);
		gbc.gridy = 4;
		l = new JLabel("Resolution ");
		staticInfo.add(l, gbc);
		gbc.gridy = 5;
		l = new JLabel("Sign Access ");
		staticInfo.add(l, gbc);
		b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
		b.add(new JLabel(" "));
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 6;
		gbc.weighty = 1;
		gbc.weightx = 1;
		staticInfo.add(b, gbc);
		gbc.gridheight = 1;
		gbc.gridx = 2;
		staticInfo.add((manufacturerLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 1;
		staticInfo.add((modelLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 2;
		staticInfo.add((versionLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 3;
		staticInfo.add((signTypeLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 4;
		staticInfo.add((resolutionLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridy = 5;
		staticInfo.add((signAccessLabel = new JLabel(TR.get("fetching"))), gbc);
		gbc.gridx = 0;
		gbc.gridy = 2;
		infoPane.add(staticInfo, gbc);

		//
		// CONTROL
		//
		button = new JButton(TR.get("Message Settings"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						setPreferences();
					}
				});
			}
		});
		button.setEnabled(false);

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.gridy = 0;
		gbc.gridx = 0;
		controlPane.add(button, gbc);

		button = new JButton(TR.get("Edit NTCIP Defaults"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent ev) {
				// The maximum is the number of default parameters (nine), matching one step per
				// value that editNtcipDefaults fetches.
				initializeProgressDisplay(TR.get("Collecting current default values"), default_object_info.size());

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						editNtcipDefaults();
					}
				});
			}
		});
		gbc.gridy = 1;
		controlPane.add(button, gbc);


		button = new JButton(TR.get("View Connection Log"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				viewConnectionLog();
			}
		});
		button.setEnabled(false);
		gbc.gridy += 1;
		controlPane.add(button, gbc);
		button = new JButton(TR.get("Reset Controller"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						resetController();
					}
				});
			}
		});
		gbc.gridy += 1;
		controlPane.add(button, gbc);
		button = new JButton(TR.get("Disconnect & Close"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				disconnectAndClose();
			}
		});
		gbc.gridy += 1;
		controlPane.add(button, gbc);

		//
		// Message Center
		//
		gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);

		nowPreviewingBox = Box.createHorizontalBox();
		nowPreviewingBox.setOpaque(false);
		nowPreviewingBox.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
		nowPreviewingBox.add((nowPreviewingLabel = new JLabel(TR.get("Now Previewing: "))));
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.05;
		messagePane.add(nowPreviewingBox, gbc);
		previewBox = Box.createHorizontalBox();
		previewBox.setOpaque(false);

		previewPanel = new BufferJPanel(12, 9);
		previewPanel.setLedColor(102, 187, 255);
		previewPanel.setType(unitData.mbType);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()),
				BorderFactory.createLineBorder(Color.BLACK, 2)));

		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 0.15;

		previewBox.add(previewPanel);
		messagePane.add(previewBox, gbc);
		// The Messages and Graphics tabs share the preview panel above them.
		messageCenterTables = new JTabbedPane();
		gbc.gridy = 2;
		gbc.weightx = 1;
		gbc.weighty = 0.8;
		messagePane.add(messageCenterTables, gbc);

		messagesPanel = new JPanel();
		messagesPanel.setLayout(new GridBagLayout());
		setupMessageTable(messagesPanel);
		messageCenterTables.addTab("Messages",messagesPanel);

		graphicsPanel = new JPanel();
		graphicsPanel.setLayout(new GridBagLayout());
		setupGraphicsTable(graphicsPanel);
		messageCenterTables.addTab("Graphics", graphicsPanel);

		JPanel statusBar = new JPanel();
		gbc = new GridBagConstraints();
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.gridy = 2;
		gbc.gridx = 0;
		rootPane.add(statusBar, gbc);
		statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		statusBar.add(progressBar);
		progressBar.setAlignmentY(0.0f);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setStringPainted(false);

		// Replaced by the link quality text once an update has measured a round trip.
		statusBar.add((connectionStatusLabel = new JLabel("Benchmarking...")));
		connectionStatusLabel.setAlignmentY(0.0f);
		connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(2, 4, 2, 4)));

		// The top layer is fully transparent; setGuiBusy switches its cursor.
		JPanel mp = (mousePane = new JPanel());
		add(mp, new Integer(2));
		mousePane.setVisible(true);
		mp.setLayout(new BoxLayout(mp, BoxLayout.PAGE_AXIS));
		mp.setBackground(new Color(0, 255, 0, 0));
		mp.setOpaque(false);
	}

	//
	// NTCIP Graphics List Code
	//
	private void setupGraphicsTable(JPanel graphicsPanel) {
		// Builds the Graphics tab: a row of action buttons over a four-column table. Selecting a
		// row fetches that number from the NTCIP Graphics library.
		graphicsButtonsBox = new JPanel();
		graphicsButtonsBox.setLayout(new GridBagLayout());
		graphicsButtonsBox.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(15, 15, 15, 15);

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.2;
		JButton button = new JButton(TR.get("Add"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						addGraphic();
					}

				});
			}
		});
		button.setEnabled(false); // Functionality not created yet.
		graphicsButtonsBox.add(button, gbc);
		
		button = new JButton(TR.get("Edit"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						editGraphic();
					}
				});
			}
		});
		button.setEnabled(false); // Functionality not created yet.
		gbc.gridx = 1;
		graphicsButtonsBox.add(button, gbc);
		
		button = new JButton(TR.get("Delete"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						deleteGraphic();
					}
				});
			}
		});
		button.setEnabled(false); // Functionality not created yet.
		gbc.gridx = 2;
		graphicsButtonsBox.add(button, gbc);
		
		button = new JButton(TR.get("Activate"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						activateGraphic();
					}
				});
			}
		});
		button.setEnabled(false); // Functionality not created yet.
		gbc.gridx = 3;
		graphicsButtonsBox.add(button, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		graphicsPanel.add(graphicsButtonsBox,gbc);
		
		Object[] grphcColNames = {"Number", "Graphic Name", "Resolution", "Type"};
		Object[][] grphcTableData = new Object[0][];
		DefaultTableModel model = new DefaultTableModel(grphcTableData, grphcColNames);
		graphicsTable = new JTable(model);
		graphicsTable.setRowMargin(2);
		graphicsTable.setShowHorizontalLines(false);
		graphicsTable.setShowVerticalLines(false);
		
		graphicsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if( e.getValueIsAdjusting() == true) return; //Selection is still changing, wait until it stops changing.
				
				try {
					Object item = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 1);
					if( !item.toString().equals("(empty)")) {
						if( item != null && !item.toString().isEmpty()) {
							setGuiBusy(true);
							String title = item.toString();
							// A fetch starts its own one-step progress display only when none is
							// running, so it does not replace another operation's bar.
							if( progressMax == -1) {
								initializeProgressDisplay(TR.get("Fetching ") + title, 1);
							}

							// The graphic is requested by its number in column 0.
							sc.requestMessage("NTCIP Graphics",graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 0)+"");
							displayProgress(++progressValue);
							revalidate();
						}
					} else {
						previewRenderer.setSequence(new BlankSequence());
					}
				} catch(IOException ex) {
					alert(TR.get("Error fetching message: ") + ex);
					clearProgress();
					warn(ex);
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(15, 15, 15, 15);
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.8;
		JScrollPane sp = new JScrollPane(graphicsTable);
		sp.setPreferredSize(new Dimension(10000, 10000));
		graphicsPanel.add(sp, gbc);

		graphicsPanel.revalidate();
		graphicsPanel.repaint();
	}
	
	//
	// Message Table List Code
	//
	
	private void setupMessageTable(JPanel messagesPanel) {
		// Builds the Messages tab: Add, Edit, Delete and Activate buttons, a four-column table
		// filled by ItemListRunnable, and a bottom row with the library timestamp and a reload
		// button. Each button posts its action to the event thread.
		messageButtonsBox = new JPanel();
		messageButtonsBox.setLayout(new GridBagLayout());
		messageButtonsBox.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(15, 15, 15, 15);

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;
		JButton button = new JButton(TR.get("Add"));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run() {
						addMessage();
					}
				});
			}
		});
		messageButtonsBox.add(button, gbc);
		button = new JButton(TR.get("Edit"));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run() {
						editMessage();
					}
				});
			}
		});
		gbc.gridx = 1;
		messageButtonsBox.add(button, gbc);
		button = new JButton(TR.get("Delete"));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run() {
						deleteMessage();
					}
				});
			}
		});
		gbc.gridx = 2;
		messageButtonsBox.add(button, gbc);
		button = new JButton(TR.get("Activate"));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run() {
						activateMessage();
					}
				});
			}
		});
		gbc.gridx = 3;
		messageButtonsBox.add(button, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		messagesPanel.add(messageButtonsBox,gbc);

		Object[] msgColNames = {"Number", "Message Text", "Owner", "Run Priority"};
		Object[][] msgTableData = new Object[0][];
		DefaultTableModel model = new DefaultTableModel(msgTableData, msgColNames);
		messagesTable = new JTable(model);
		messagesTable.setRowMargin(2);
		messagesTable.setShowHorizontalLines(false);
		messagesTable.setShowVerticalLines(false);
		// Auto resize is off, so adjustColumnWidthsToBestFit controls the widths and the table
		// scrolls sideways when they exceed the view.
		messagesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		messagesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if( e.getValueIsAdjusting() == true) return; //Selection is still changing, wait until it stops changing.
				
				try {
					// Selecting a row fetches that slot's message from the sign for the preview;
					// an (empty) slot clears the preview instead.
					Object item = messagesTable.getValueAt(messagesTable.getSelectedRow(), 1);
					if( !item.toString().equals("(empty)")) {
						if( item != null && !item.toString().isEmpty()) {
							setGuiBusy(true);
							String title = item.toString();
							// With a maximum of 1, the displayProgress call just after the request
							// completes the display. The bar therefore clears once the request is
							// sent, not when the reply arrives.
							initializeProgressDisplay(TR.get("Fetching ") + title, 1);
							// Messages are requested by NTCIP-LIBRARY: followed by the slot number
							// from column 0. Example: slot 7 is requested as NTCIP-LIBRARY:7.
							sc.requestMessage("","NTCIP-LIBRARY:"+messagesTable.getValueAt(messagesTable.getSelectedRow(), 0));
							displayProgress(++progressValue);
							revalidate();
						}
					} else {
						previewRenderer.setSequence(new BlankSequence());
					}
				} catch( IOException ex) {
					alert(TR.get("Error fetching message: ") + ex);
					clearProgress();
				}
			}
		});
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(15, 15, 15, 15);
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.8;
		JScrollPane sp = new JScrollPane(messagesTable);
		sp.setPreferredSize(new Dimension(10000, 10000));

		messagesPanel.add(sp, gbc);

		JPanel bottomButtonsBox = new JPanel();
		bottomButtonsBox.setLayout(new GridBagLayout());
		bottomButtonsBox.setOpaque(false);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;
		// Set to the time of the loaded list by ItemListRunnable, makeInitialRequests and
		// activeLibraryPacket.
		timeMessagesUpdated = new JLabel();
		bottomButtonsBox.add(timeMessagesUpdated,gbc);
		button = new JButton(TR.get("Load Messages From Sign Library"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev)  {
				// A successful request does not clear the display here; ItemListRunnable clears it
				// after filling the table.
				initializeProgressDisplay(TR.get("Fetching Library Messages From the Sign"), 1);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() {
						try {
							sc.requestLibraryList("");
						} catch( IOException e) {
							alert(TR.get("Error loading messages. Please try again. " + e));
							Log.error(LOG_ID, e);
							clearProgress();
						}
					}
				});
			}
		});
		gbc.gridx = 1;
		bottomButtonsBox.add(button,gbc);
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 2;
		messagesPanel.add(bottomButtonsBox, gbc);

		messagesPanel.revalidate();
		messagesPanel.repaint();
	}
	
	protected void activateGraphic() {
	}

	protected void deleteGraphic() {
	}

	protected void editGraphic() {
	}

	protected void addGraphic() {
		if (graphicsTable.getSelectedRow() != -1) {
			revalidate();
		} else {
			alert(TR.get("Please select the row in the library that contains the slot number where you'd like to store this new graphic."));
		}
	}

	/**
	 * A selected row is required, because the new message is stored in that row's slot. The
	 * composition frame hands its result to SequenceRequesterHandler.
	 */
	protected void addMessage() {
		if( messagesTable.getSelectedRow() != -1) {
			getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());
			revalidate();
		} else {
			alert(TR.get("Please select the row in the library that contains the slot number where you'd like to store this new message."));
		}
	}
	
	/**
	 * Receives a sequence from the composition frame or the edit dialog and stores it on the sign
	 * in the selected slot. seqTitle holds the title being replaced when editing and stays null
	 * when adding.
	 */
	class SequenceRequesterHandler implements SequenceRequester
	{
		String seqTitle;
		
		public SequenceRequesterHandler(String title) {
			seqTitle = title;
		}
		
		public SequenceRequesterHandler() {
			//Used for add message.
		}
		
		/**
		 * Returns true when the work is done or there was nothing to store, and false after a
		 * failed send.
		 */
		@Override
		public boolean handleRequestedSequence(Sequence sequence) {
			if( sequence == null)
				return true;
			
			if( sequence instanceof SequenceBuffer) {
				String seqTitle = sequence.getTitle();
				
				// For buffers, the user is asked until the title is unique, or enters the same
				// title again to confirm overwriting it.
				while(titleExists(seqTitle)) {
					String input = JOptionPane.showInputDialog(CmsNtcipUnitManagementPane.this, TR.get("The message") + " \"" + seqTitle + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),seqTitle);
					
					if( seqTitle.equals(input))
						break;
					
					seqTitle = input;
				}
				
				((SequenceBuffer) sequence).setTitle(seqTitle);
			}
			
			try {
				initializeProgressDisplay("Sending \""+sequence.getTitle()+"\"", 2);
				displayProgress(++progressValue);

				// Store the text inside the message for retrieval later.
				String title = "NTCIP-" + messagesTable.getValueAt(messagesTable.getSelectedRow(), 0).toString() + "::::" + sequence.getMessageText();
				
				// The stored title encodes the slot and the message text. Example: slot 5 with
				// text SLOW DOWN becomes NTCIP-5::::SLOW DOWN.
				if( sequence instanceof SequenceBuffer) 
					((SequenceBuffer) sequence).setTitle(title);
				
				sc.putMessage("",sequence);
				displayProgress(++progressValue);
				
				// Once the new message is stored, the one under the handler's original title is
				// deleted. A failure there is only logged, because the new message is already in
				// place.
				try {
					sc.deleteMessage("", seqTitle);
				} catch( Exception e) {
					Log.error(LOG_ID,e);
				}
				
				info("The message has been updated on the sign.");
				return true;
			} catch (IOException | ActionFailedException e) {
				clearProgress();
				warn(e);
				alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString());
			}
			return false;
		}
		
		/**
		 * Checks the text column of every row, so equal text in two different slots counts as a
		 * clash.
		 */
		private boolean titleExists(String name) {
			int rowCount = messagesTable.getRowCount();
			
			for(int i = 0; i < rowCount; i++) {
				String title = messagesTable.getValueAt(i,1).toString();
				if( title.equals(name))
					return true;
			}
			
			return false;
		}
	}
	
	protected void editMessage() {
		// An (empty) slot falls through to addMessage. Otherwise the message is fetched by its
		// text and opened in the edit dialog through getSequence, under a two-step progress
		// display.
		if( messagesTable.getSelectedRow() != -1) {
			try {
				Object selectedValue = messagesTable.getValueAt(messagesTable.getSelectedRow(),1);
				if( !selectedValue.equals("(empty)")){
					String slot = "NTCIP-"+Integer.parseInt(messagesTable.getValueAt(messagesTable.getSelectedRow(),0).toString());
					String title = selectedValue.toString();
					initializeProgressDisplay("Fetching \""+title+"\"",2);
					displayProgress(++progressValue);

					new Thread(() -> {
						Sequence m = sc.getMessage("", title);
						if (m != null) {
							displayProgress(++progressValue);
							getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(title), m);
						}
					}).run();
				} else {
					addMessage();
				}
			} catch (Exception ex) {
				alert(TR.get("Cannot edit message: ") + ex);
			}
		}
		else {
			alert(TR.get("You must select a message before you can edit it."));
		}
	}

	protected void deleteMessage() {
		if( messagesTable.getSelectedRow() != -1) {
			Object selectedValue = messagesTable.getValueAt(messagesTable.getSelectedRow(),1);
			String title = selectedValue.toString();
			
			// An (empty) slot is refused before asking for confirmation.
			if (title.equals("(empty)")) {
				alert("No message exists in this slot.");
				return;
			}
			String slot = messagesTable.getValueAt(messagesTable.getSelectedRow(),0).toString();
			
			// The options are listed Cancel then Delete, so Delete is index 1, which JOptionPane
			// reports as NO_OPTION. Any other result, including closing the dialog, returns
			// without deleting.
			if (JOptionPane.showOptionDialog(this, TR.get("Are you sure that you want to delete the selected message from the sign?"),
					TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new String[] { TR.get("Cancel"), TR.get("Delete") }, null) != JOptionPane.NO_OPTION) {
				return;
			}
			try {
				initializeProgressDisplay(TR.get("Deleting") + " \"" + title + "\"", 2);
				displayProgress(++progressValue);
				// The deletion is addressed by slot number; the table row is reset when
				// deletionAcknowledgementPacket arrives.
				sc.deleteMessage("Message Center", slot);
			}
			catch (IOException ex) {
				warn(ex);
				alert("The sign would not allow the message to be removed. " + ex);
				clearProgress();
			}
		} else {
			alert(TR.get("You must select a message in order to delete it."));
		}
	}

	/**
	 * Activation stores, as the unit's default message 0, a one-message sequence that refers to
	 * the slot. Example: slot 3 gives both the MULTI text and the title NTCIP-3. Any failure is
	 * reported and the progress is cleared.
	 */
	protected void activateMessage() {
		try {
			if( messagesTable.getSelectedRow() != -1) {
				Object selectedValue = messagesTable.getValueAt(messagesTable.getSelectedRow(),1);
				String slot = "NTCIP-"+messagesTable.getValueAt(messagesTable.getSelectedRow(),0).toString();
				initializeProgressDisplay(TR.get("Activating the message ") + " \"" + selectedValue.toString() + "\"", 2);
				displayProgress(++progressValue);
				NestedSequence ns = new NestedSequence(new Message(new com.seltanex.formats.MultiString(slot)));
				ns.setTitle(slot);
				sc.setDefaultMessage(0, ns);
				displayProgress(++progressValue);
			}
			else {
				alert(TR.get("Please select a message to activate first."));
			}
		} catch( Exception ex) {
			alert(TR.get("Message activation not successful: ") + ex.toString());
			clearProgress();
		}
	}

	// Disconnect and close button.
	protected void disconnectAndClose() {
		close();
	}

	// Reboot button.
	protected void resetController() {
		// Without the info protocol there is no channel to send the reboot on.
		if (infoDaemon == null) {
			JOptionPane.showMessageDialog(CmsNtcipUnitManagementPane.this, TR.get("Unable to reboot the machine because we are not connected to it."));
			return;
		}

		try {
			infoDaemon.rebootMachine();
			Utilities.sleep(100);

			clearProgress();
			info(TR.get("Sent Reboot command to unit."));
			// The GUI is left busy after the reboot command and stays so until some later progress
			// display is cleared.
			setGuiBusy(true);
		}
		catch (IOException ex) {
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot unit: ") + ex);
		}
	}

	/**
	 * View connection log button; not implemented.
	 */
	protected void viewConnectionLog() {
	}

	/**
	 * Fetches the current value of each NTCIP default and lets the user pick one. It then asks for
	 * a new value in a dialog chosen from that parameter's accepted values, and sends the change
	 * as a specially formed configuration request. The fetches are blocking communicator calls,
	 * each advancing the progress started by the button.
	 */
	protected void editNtcipDefaults() {
		try {
			for( NtcipDefaultObject ndo: default_object_info) {
				String value = sc.getConfigurationVariable(ndo.parameter);
				// A parameter for which the unit returns null is left out of the list.
				if( value != null) {
					map_defaults.put(ndo, value);
					displayProgress(++progressValue);
				}
			}

			clearProgress();

			// Entries read as parameter: value and are sorted so the radio list appears in name
			// order.
			ArrayList<String> list = new ArrayList<String>();

			for (Map.Entry<NtcipDefaultObject, String> entry : map_defaults.entrySet()) {
				list.add(entry.getKey().parameter+": "+entry.getValue());
			}
			
			Collections.sort(list);

			RadioSelectionDialog dialog = new RadioSelectionDialog();
			
			String choice = dialog.getSelection("Select a default value to edit.", "Select", ListConverter.ConvertString.listToFixed(list));
			
			if( choice != null) { //null is the same as cancel.
				for (Map.Entry<NtcipDefaultObject,String> entry : map_defaults.entrySet()) {
					// The chosen line is matched back to its parameter by the text before its
					// first colon.
					if( entry.getKey().parameter.equals(choice.substring(0,choice.indexOf(":")))) {
						
						//Accepted values determine what dialog to present to the user.
						
						String[] list2 = entry.getKey().accepted_values;
						if( list2 == null || list2.equals("null")) {
							alert("Error populating the available default values.");
							continue;
						}
						
						String new_value = "";
						
						// Accepted values come in three shapes: INPUT::::low-high asks for a
						// number, RETRIEVE loads the font list from the unit, and code::::name
						// pairs give a drop-down of names.
						if( list2[0].startsWith("INPUT")) {
							// Example: INPUT::::0-255 gives a begin index of 0 and an end index of
							// 255.
							int begin_index = Integer.parseInt(list2[0].substring(list2[0].indexOf("::::")+4,list2[0].indexOf("-")));
							int end_index = Integer.parseInt(list2[0].substring(list2[0].indexOf("-")+1,list2[0].length()));
							
							int[] acceptable_values = new int[end_index-begin_index+1];
							
							for( int i = begin_index; i <= end_index; i++) {
								acceptable_values[i] = begin_index+i;
							}
							
							RangeEntryDialog re_dialog = new RangeEntryDialog();
							String user_entry = re_dialog.getEntry("Enter a numerical value between " + begin_index + " and " + end_index, "Save", acceptable_values);
							
							if( user_entry != null) {
								new_value = user_entry;
							}
							
						} else { //This is where we determine what kind of selection menu to present to the user.
							
							//if the list is actually supposed to be a font list select it
							if( list2[0].startsWith("RETRIEVE")) {
								// Font Info holds code::::name entries separated by ~. A single
								// entry replaces the RETRIEVE placeholder in place.
								String font_info = sc.getConfigurationVariable("Font Info"); //entries are N::::Name, separated by ~
								
								if( font_info.contains("~")) {
									list2 = font_info.split("~");
								} else {
									list2[0] = font_info;
								}
							}
							
							//Parse list2 and store in friendly_names
							String[] friendly_names = new String[list2.length];
							
							// Only the part after :::: is shown. Example: 3::::Center shows
							// Center.
							for( int i = 0; i < friendly_names.length; ++i) {
								friendly_names[i] = list2[i].substring(list2[i].indexOf("::::")+4, list2[i].length());
							}
							
							DropDownSelectionDialog dd_dialog = new DropDownSelectionDialog();
							
							String match = dd_dialog.getSelection("Select the new default value.", "Save", friendly_names);
							
							//Search the friendly output for what the user selected, then take the matching value.
							for( String s: list2) {
								// The selected name is mapped back to its code; if several entries
								// share a name, the last one wins. With no selection new_value
								// stays empty and nothing is sent.
								if( s.substring(s.indexOf("::::")+4,s.length()).equals(match)) {
									new_value = s.substring(0,s.indexOf("::::"));
								}
							}
						}
						
						// Nothing is sent when the dialog was cancelled or the entry was rejected.
						if( !new_value.isEmpty()) {
							String friendly_choice_name = choice.substring(0,choice.indexOf(":")); 
							
							//this will display a progress bar to the user so they are aware something is happening.
							initializeProgressDisplay("Updating the default value for " + friendly_choice_name,1);
							
							String result;
							
							try {
								// The change travels as a configuration request whose ID carries
								// the whole chosen line and the new value. Example: choosing
								// Default Font: 1 and entering 2 requests
								// NTCIP-default-change::::Default Font: 1::::2. A failed call
								// stores the exception message in result.
								result = sc.getConfigurationVariable("NTCIP-default-change::::"+choice+"::::"+new_value);
								displayProgress(++progressValue);
							} catch( Exception e) {
								result = e.getMessage();
								clearProgress();
							}
							
							// The unit answers success or failure; any other text is shown to the
							// user as the reason.
							if( result.equals("success")) {
								info("Successfully updated " + friendly_choice_name + " to " + new_value);
							}
							else if( result.equals("failure")) {
								alert("The sign was not able to update the default value.");
							} else {
								alert("The sign was not able to update the default value. "+result);
							}
						}
					}
				}
			}

		} catch( IOException e) {
			alert(TR.get("Unable to retrieve NTCIP default values: ") + e);
			clearProgress();
		}
	}

	public NtcipCommunicator.UserMessagePreferences setPreferences() {
		ArrayList<Integer> slots = new ArrayList<Integer>();

		// Preferences cover message slots 1 through 10.
		Collections.addAll(slots,new Integer[] {1,2,3,4,5,6,7,8,9,10});

		NtcipCommunicator.UserMessagePreferences preferences = new NtcipCommunicator.UserMessagePreferences(slots, null, 0);

		return preferences;
	}

	protected void mapIt() {
		try {
			String gpsData = "";

			// make sure we have valid data!
			if ((gpsData == null) || ("".equals(gpsData)) || ("No Fix".equals(gpsData)) || ("N/A".equals(gpsData)) || (gpsData.indexOf(',') == -1)) {
				return;
			}

			String[] data = gpsData.split(", ");

			// more validation
			if (data.length < 2) {
				showText(TR.get("Unable to map location: bad data.") + " (\"" + gpsData + "\")");
				return;
			}

			StringBuffer url = new StringBuffer();

			url.append("http://maps.google.com/maps?q=");

			url.append(formatGpsReadingForGoogle(data[0], true));
			url.append('+');

			url.append(formatGpsReadingForGoogle(data[1], false));

			Desktop.getDesktop().browse(new URI(url.toString()));

		}
		catch (Exception ex) {
			showText(TR.get("Unable to launch web browser:") + " " + ex);
		}
	}

	/**
	 * Turns a signed fixed-point reading into a string with a hemisphere letter, then inserts a
	 * decimal point seven characters from the end, counting that letter. Example: latitude
	 * -1234567890 becomes 1234567890s and then 1234.567890s. Unsigned readings get n or e, and a
	 * result shorter than seven characters makes substring throw.
	 */
	private String formatGpsReadingForGoogle(String r, boolean lat) {
		String first = r.substring(0, 1);

		// look at compass and figure GPS
		if (lat) {
			if (first.equals("-")) {
				r = r.substring(1) + "s"; // south
			}
			else if (first.equals("+")) {
				r = r.substring(1) + "n"; // north
			}
			else {
				r = r + "n";
			}
		}
		else {
			if (first.equals("-")) {
				r = r.substring(1) + "w"; // west
			}
			else if (first.equals("+")) {
				r = r.substring(1) + "e"; // east
			}
			else {
				r = r + "e";
			}
		}

		int dp = r.length() - 7;
		return r.substring(0, dp) + "." + r.substring(dp);
	}

	/**
	 * Re-requests only the values that change over time; replies update the labels through
	 * MyInfoPacketHandler.
	 */
	private void update() {

		try {
			sc.requestConfigurationVariable("Uptime");
			sc.requestConfigurationVariable("Battery Voltage");
			sc.requestConfigurationVariable("Temperature");
			sc.requestConfigurationVariable("Location");
			sc.requestConfigurationVariable("Raw Photocell Reading");
			sc.requestConfigurationVariable("Current Photocell Limits");
			sc.requestConfigurationVariable("Power Source");

			// refresh message on screen stuff
			sc.requestCurrentlyDisplayingMessage(0);

			updateInfoTimeStampLabel();

			infoDaemon.getTime();
			// request the blank sequence to measure link quality
			linkQualitySequenceRequestTime = System.currentTimeMillis();
			// The probe's start time is recorded before the request is sent, so the reply handler
			// measures the full round trip.
			sc.requestMessage("", "_blank");
		}
		catch (IOException ex) {
			// An IOException from any of these requests marks the link as failed; other errors are
			// shown in an alert.
			connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
		}
		catch (Exception ex) {
			alert(TR.get("Unable to refresh unit information: ") + ex);
		}
	}

	// Layout management.
	public void doLayout() {

		// All three layers get the pane's full size. y is set to 0 so they start at the pane's top
		// edge.
		Rectangle r = getBounds();
		r.y = 0;

		if (rootPane != null) {
			rootPane.setBounds(r);
		}

		if (glassPane != null) {
			glassPane.setBounds(r);
		}

		if (mousePane != null) {
			mousePane.setBounds(r);
		}
	}

	// Opens the message composition window.
	public void getNewSequence(final String prompt, final SequenceRequester r)
	{
		new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, fontManager, r, this);
	}

	// Presents a text dialog for editing the MULTI text of an existing message.
	public void getSequence(final String prompt, final SequenceRequester requester, Sequence sequence) {
		// The slot defaults to 1 when no row is selected. Otherwise column 0 is parsed after
		// removing any NTCIP-LIBRARY text.
		int slot = 1;
		
		if( messagesTable.getSelectedRow() != -1) {
			slot = Integer.parseInt(messagesTable.getValueAt(messagesTable.getSelectedRow(),0).toString().replace("NTCIP-LIBRARY",""));
		}
		
		String message_text = null;
		// The dialog shows the MULTI text of the last Message block that holds a MultiString. A
		// sequence without one falls back to its message text.
		for (Sequence b : sequence.getDataBlocks()) {
			if (b instanceof Message) {
				if (((Message) b).getData() instanceof MultiString)
					message_text = ((Message) b).getData().toString();
			}
		}

		if( message_text == null) {
			message_text = sequence.getMessageText();
		}

		LargeOptionDialog dialog = new LargeOptionDialog(ControlCenter.frame, prompt, message_text, TR.get("Save Changes"), TR.get("Cancel"), true, true);

		try {
			if (dialog.queryUser()) {
				// The edited text is wrapped in a new one-message sequence titled
				// NTCIP-<slot>::::<text> and handed to the requester to store. Example: slot 2 and
				// text CAUTION give NTCIP-2::::CAUTION.
				String newText = "NTCIP-"+slot+"::::"+dialog.getText();
				
				NestedSequence seq = new NestedSequence(new Message(new MultiString(dialog.getText())));
				seq.setTitle(newText);
				requester.handleRequestedSequence(seq);
			}
		}
		catch(Exception e) {
			Log.error(LOG_ID,e);
		} finally {
			// The progress started by editMessage is cleared whether the user saved, cancelled or
			// an error occurred.
			clearProgress();
		}
	}

	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler) {
		// Line effects are offered only when the librarian's protocol version is 9 or later;
		// otherwise null is passed.
		new AnnotationEditingDialog(ControlCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, (librarian.getProtocolVersion() >= 9) ? lineEffects : null, r, ler);
	}

	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		new LineEffectsDialog(ControlCenter.frame, this).editLineEffects(defaults, r);
	}

	public void getLibrarySequence(String prompt, SequenceRequester r) {
		// The chooser uses the board size and the hardware frame delay learned from the
		// capabilities packet.
		SequenceChooser.chooseMessage(r, boardWidth, boardHeight, hardwareFrameDelay);
	}

	public void getString(String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(null, prompt, text));
	}

	public void getMultiString(String prompt, TextRequester r)

	{
	}

	public void getString(JComponent parent, String prompt, TextRequester r, String text) {

		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}

	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps) {
		ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame, this, fontManager, boardWidth, r, top, scroll, bottom, pps);
		d.show();
	}

	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {
	}

	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {}

	public void getImage(String prompt, ImageRequester r, Image image) {

		// Boards wider than 60 or taller than 40 use editor type 1, and smaller ones keep 0. A
		// null image opens a blank image at board size; otherwise the given image is edited.
		int type = 0;

		if ((boardWidth <= 60) && (boardHeight <= 40)) {
			if ((boardWidth > 100) || (boardHeight > 80)) {
				type = 2;
			}
		}
		else {
			type = 1;
		}

		if (image == null) {
			new ImageEditingFrame(this, r, true, type, fontManager, boardWidth, boardHeight, false);
		}
		else {
			new ImageEditingFrame(this, r, type, fontManager, image);
		}
	}

	public void getDynamicString(String prompt, TextRequester r, String ds) {
		new DynamicTextEditorFrame(this, r, dataSourcesListModel, boardWidth, boardHeight, fontManager, ds);
	}

	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds) {
		new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
	}

	public void getLongString(String prompt, TextRequester r) {

	}

	public void getTextAreaBlock(String prompt) {

	}

	public void showText(String text) {
		alert(text);
	}

	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
		// The buttons are listed cancel then ok, so ok is index 1, reported as NO_OPTION. Every
		// other result, including closing the dialog, counts as cancel.
		if (JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] { cancel, ok }, null)
				!= JOptionPane.NO_OPTION) {
			r.chosenCancel();
		}
		else {
			r.chosenOK();
		}
	}

	public void showTemporaryText(String text) {

	}

	/**
	 * ID of a display to clear after its next paint, or -1. displayProgress sets it when the
	 * maximum is reached.
	 */
	private volatile int clearProgressOnDisplay = -1;

	/**
	 * Snapshot of progressMax and of the value passed to displayProgress, read later on the event
	 * thread by progressRunnable.
	 */
	private volatile int currentProgressMax;
	private volatile int progressDisplayValue;

	/**
	 * Paints the snapshot only while progressMax is still the maximum it was taken for. A late
	 * paint therefore cannot move a bar that has since been cleared or restarted with another
	 * maximum. Any pending clear is then carried out.
	 */
	private final Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (currentProgressMax == progressMax) {
				progressBar.setValue(progressDisplayValue);
				progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
			}

			if (clearProgressOnDisplay != -1) {
				int id = clearProgressOnDisplay;
				clearProgressOnDisplay = -1;
				clearProgress(id);
			}
		}
	};

	/**
	 * Does nothing when no display is active, and reaching the maximum schedules a clear for the
	 * current ID. Example: a display started with max 2 gets ID 7; displayProgress(1) paints 1 of
	 * 2, and displayProgress(2) paints 2 and then clears display 7. If a newer display has taken a
	 * new ID by then, that clear is skipped.
	 */
	public void displayProgress(int progress) {

		if (progressMax == -1) {
			return;
		}

		if (progress >= progressMax) {
			clearProgressOnDisplay = progressID;
		}

		if (progress == 0) {
			Log.warn(LOG_ID, "Displaying progress " + progress + " of " + progressMax);

		}
		this.currentProgressMax = progressMax;
		this.progressDisplayValue = progress;

		SwingUtilities.invokeLater(this.progressRunnable);
	}

	/**
	 * Step counter for a library reset and the default reload; it returns to 0 whenever a progress
	 * display is cleared.
	 */
	private int resetProgress = 0;

	/**
	 * Clears only for -1 or the current ID, so a completion left over from an earlier display
	 * cannot end a newer one. It resets the fields, releases the busy cursor, sleeps 100 ms on the
	 * calling thread, then blanks the bar.
	 */
	@Override
	public void clearProgress(int id) {
		if ((id == -1) || (id == progressID)) {
			progressBar.setIndeterminate(false);
			setGuiBusy(false);
			progressLabel = null;
			progressMax = -1;
			progressValue = -1;
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException ex) {
			}
			progressBar.setValue(0);
			progressBar.setString("");
			progressBar.setStringPainted(false);
			progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

			resetProgress = 0;

		}
	}

	/**
	 * Clears unconditionally, whatever the current ID is.
	 */
	public void clearProgress() {
		clearProgress(-1);
	}

	public boolean useTooltips() {
		return true;
	}

	public boolean framed() {
		return true;
	}

	// Pick pixel display sizes for the board dimensions.
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		// scale sized to screen resolution
		java.awt.Dimension d = controlCenter.mainFrame.getSize();

		// Scales the height limits to the main frame's height: 1000 pixels gives a factor of 1.0
		// and 700 gives 0.5. A frame 400 pixels tall or less gives 0 or below, which sends every
		// board to the smallest sizes.
		double heightFactor = (d.height - 400.0) / 600.0;

		// Editing ignores the frame height and uses fixed limits. Example: a 64 by 32 board gives
		// 5, 2, 2, while a 96 by 48 board fails the 90-wide test and gives 2, 1, 1.
		if (editing) {

			if ((boardWidth <= 200) && (boardHeight <= 130)) {
				if ((boardWidth <= 120) && (boardHeight <= 90)) {
					if ((boardWidth <= 90) && (boardHeight <= 70)) {
						if ((boardWidth <= 80) && (boardHeight <= 40)) {
							if ((boardWidth <= 64) && (boardHeight <= 32)) {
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

			return;
		}

		// Each tighter width and height limit the board fits yields larger values. Example: with
		// factor 1.0, a 96 by 48 board passes the 200/130 and 120/90 tests, fails the 90-wide
		// test, and gets 2, 1, 1.
		if ((boardWidth <= 200) && (boardHeight <= 130 * heightFactor)) {
			if ((boardWidth <= 120) && (boardHeight <= 90 * heightFactor)) {
				if ((boardWidth <= 90) && (boardHeight <= 70 * heightFactor)) {
					if ((boardWidth <= 80) && (boardHeight <= 40 * heightFactor)) {
						if ((boardWidth <= 64) && (boardHeight <= 32 * heightFactor)) {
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

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay) {

	}

	@Override
	public void activeTab() {
	}

	@Override
	public void inactiveTab() {
	}

	/**
	 * The flag is static, so it is shared by every pane. While an alert from any pane is showing,
	 * further alerts that run are dropped rather than queued.
	 */
	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();
	private String connectionAddress;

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

		public void run() {

			boolean ours = false;

			synchronized (ALERT_LOCK) {
				if (!alertInProgress) {
					ours = true;
					alertInProgress = true;
				}
			}

			if (ours) {

				// Texts longer than 60 characters go into a wrapped, read-only 400 by 100 scroll
				// area; shorter ones are shown directly. The dialog is titled Error for both the
				// alert and the info type.
				if (text.length() > 60) {
					JTextArea a = new JTextArea(text);
					a.setEditable(false);
					a.setLineWrap(true);
					a.setWrapStyleWord(true);
					JScrollPane s = new JScrollPane(a);
					s.setPreferredSize(new Dimension(400, 100));
					JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
				}
				else {
					JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
				}
			}

			synchronized (ALERT_LOCK) {
				alertInProgress = false;
			}

		}
	}

	/**
	 * Posted to the event thread, so packet handlers can call it from any thread. info below
	 * differs only in the message type.
	 */
	public void alert(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text));
	}

	public void info(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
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
	public boolean useLocalServer() {
		return false;
	}

	@Override
	public LocalSourceProvider getLocalSourceProvider() {
		return null;
	}

	@Override
	public boolean useSharedConnection() {
		return true;
	}

	/**
	 * Listeners go straight to the source daemon, which is null until setupSecureProtocols has
	 * run.
	 */
	@Override
	public void addListener(EventsPacketHandler h) {
		sourceDaemon.addListener(h);
	}

	@Override
	public void removeListener(EventsPacketHandler h) {
		sourceDaemon.removeListener(h);
	}

	/**
	 * Number of current users for each source::::argument key. A source stays subscribed on the
	 * unit only while its count is positive.
	 */
	private final HashMap<String, Integer> dataSourceSubscriptions = new HashMap<String, Integer>();
	/**
	 * Unit subscription IDs for each key, recorded from subscriptionSuccessPacket and used to
	 * cancel.
	 */
	private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {
		// pick out sources we haven't subscribed to
		ArrayList<Integer> subscribeTo = new ArrayList<Integer>();

		// sourceID and argument are parallel arrays. Only keys with no current users are sent to
		// the unit, but every key's count goes up once the send succeeds. Example: with A counted
		// once, a call for A and B sends only B, leaving A at 2 and B at 1. A failed send changes
		// no count.
		for (int i = 0; i < sourceID.length; ++i) {
			String key = sourceID[i] + "::::" + argument[i];
			if (!dataSourceSubscriptions.containsKey(key)) {
				subscribeTo.add(i);
			}
		}

		String[] sources = new String[subscribeTo.size()];
		String[] args = new String[subscribeTo.size()];
		int[] ids = new int[subscribeTo.size()]; // ignored

		for (int i = 0; i < subscribeTo.size(); ++i) {
			sources[i] = sourceID[subscribeTo.get(i)];
			args[i] = argument[subscribeTo.get(i)];
		}

		try {
			sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);

			synchronized (dataSourceSubscriptions) {
				// Every user is counted, also those of keys subscribed already.
				for (int i = 0; i < sourceID.length; ++i) {
					String key = sourceID[i] + "::::" + argument[i];

					if (dataSourceSubscriptions.containsKey(key)) {
						dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
					}
					else {
						dataSourceSubscriptions.put(key, 1);
					}
				}
			}
		}
		catch (IOException ex) {
			alert(TR.get("Unable to get the needed data sources:") + " " + ex);
		}
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {

		// Unknown keys are ignored. The last user cancels the unit subscription, if an ID was
		// recorded, and removes the key; earlier users only lower the count. Example: a count of 2
		// becomes 1 with nothing sent, while a count of 1 sends the cancel.
		String key = sourceID + "::::" + argument;

		synchronized (dataSourceSubscriptions) {
			if (!dataSourceSubscriptions.containsKey(key)) {
				return;
			}
		}

		try {
			synchronized (dataSourceSubscriptions) {
				int count = dataSourceSubscriptions.get(key);
				if (count <= 1) {
					// No ID when the unit never confirmed the subscription: nothing to cancel there.
					Integer id = dataSourceSubscriptionIDs.get(key);
					if (id != null) sourceDaemon.cancelSubscription(id);
					dataSourceSubscriptions.remove(key);
				}
				else {
					dataSourceSubscriptions.put(key, count - 1);
				}
			}
		}
		catch (IOException ex) {
			alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
		}
	}

	@Override
	public String getConfiguration(String id) {
		// Looks in three places in order: the cache, a live request bounded by
		// waitUntilFinished(5000), then defaultConfigurationValues. An empty string means none of
		// them had the value. Example: MULTI Font with nothing cached and no reply yields 1 from
		// the defaults.
		String val = configurationVariables.get(id);

		if (val != null) {
			return val;
		}

		final String value[] = { null };
		final WaitLock lock = new WaitLock();

		// The callback fills value[0] and finishes the lock, which releases the wait below once
		// the reply arrives.
		requestConfigurationVariable(id, new AugmentedRunnable<String>() {

			@Override
			public void run(String o) {
				synchronized (value) {
					value[0] = o.toString();
					lock.finish(true);
				}
			}
		});

		lock.waitUntilFinished(5000);

		if (value[0] == null) {
		}
		else {
			return value[0];
		}

		val = defaultConfigurationValues.get(id);

		if (val != null) {
			return val;
		}

		return "";
	}

	public void requestConfigurationVariable(String id, AugmentedRunnable<String> r) {
		// The callback is queued before the request is sent, so a fast reply cannot arrive before
		// the callback is registered. On an IOException the callback stays queued and the failure
		// is shown.
		try {
			configurationVariableQueue.add(id, r);
			sc.requestConfigurationVariable(id);
		}
		catch (IOException ex) {
			Log.warn(LOG_ID, ex);
			alert(TR.get("Unable to get ") + id + ": " + ex);
		}
	}

	public void requestConfigurationVariable(String id) {
		// Sends without a callback; the reply still updates the cache and labels through
		// configurationPacket.
		try {
			sc.requestConfigurationVariable(id);
		}
		catch (IOException ex) {
			alert(TR.get("Unable to get ") + id + ": " + ex);
		}
	}

	// OperatingEnvironment "interface"
	@Override
	public boolean canDoLineEffects() {
		// Uses the same version-9 limit as getSpecialEffects, and needs librarian to be set
		// already.
		return librarian.getProtocolVersion() >= 9;
	}

	@Override
	public LibrarianProtocol getLibrarian() {
		return librarian;
	}

	public void doneWithLibrarian(LibrarianProtocol librarian) {
	}

	@Override
	public String getMessageBoardType() {
		return unitData.mbType;
	}

	private final void warn(Throwable t) {
		// Prefixes the unit name so log lines from several open panes can be told apart.
		Log.warn(LOG_ID, unitName + ": ", t);
	}

	// ------------- EVENTS / SOURCE DAEMON INTERFACE

	@Override
	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {
	}

	@Override
	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {
	}

	@Override
	public void descriptionPacket(EventsEventDescriptionPacket p) {
	}

	@Override
	public void subscriptionPacket(EventsFilterPacket p) {
	}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
	}

	@Override
	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {
	}

	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
	}

	@Override
	public void eventPacket(EventsEventPacket p) {
	}

	@Override
	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {
	}

	@Override
	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {
	}

	@Override
	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {
	}

	@Override
	public void argumentPacket(EventsArgumentPacket p) {
	}

	@Override
	public void dataRequestPacket(EventsDataRequestPacket p) {
	}

	@Override
	public void textDataPacket(EventsTextDataPacket p) {
	}

	@Override
	public void graphicsDataPacket(EventsGraphicsDataPacket p) {
	}

	@Override
	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
	}

	@Override
	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
	}

	@Override
	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
	}

	@Override
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		// Records the unit's ID under the source::::argument key, the same format the subscription
		// counts use, so unsubscribeToDataSource can cancel it.
		dataSourceSubscriptionIDs.put(p.getSourceID() + "::::" + p.getArgument(), p.getSubscriptionID());
	}

	@Override
	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {
	}

	@Override
	public void connectionOpened() {
	}

	@Override
	public void connectionClosed() {
	}

	/**
	 * Orders library entries by the text before the first ::: once NTCIP- is removed, compared as
	 * strings, so 10 sorts before 2. Every string must contain :::, otherwise substring throws.
	 */
	public static Comparator<String> MultiStringComparator = new Comparator<String>() {
		@Override
		public int compare(String s, String s2) {
			s = s.replace("NTCIP-","");
			s2 = s2.replace("NTCIP-","");
			return s.substring(0,s.indexOf(":::")).compareTo(s2.substring(0,s2.indexOf(":::")));
		}
	};

	@Override
	public void close() {
		controlCenter.removeUnit(this);
	}

	@Override
	public void disconnect() {
		// Only the overlay's text changes here; whether the overlay is visible is left as it is.
		reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));

		if (connectionManager != null) {
			connectionManager.disconnect();
		}
	}

	@Override
	public UnitData getUnitData() {
		return unitData;
	}

	@Override
	public void finish() {
	}

	@Override
	public Component getComponent() {
		return this;
	}

	/**
	 * Last fetched value per default parameter, filled by editNtcipDefaults and kept between
	 * calls. The keys are the shared objects from default_object_info, so identity-based hashing
	 * finds the same entry each time.
	 */
	HashMap<NtcipDefaultObject,String> map_defaults = new HashMap<NtcipDefaultObject,String>();
	
	/**
	 * One editable NTCIP default: the parameter name the unit knows, help text, the factory value,
	 * and the accepted values in one of the three shapes that editNtcipDefaults reads.
	 */
	public static final class NtcipDefaultObject {
		String parameter;
		String description;
		String default_value;
		String[] accepted_values;
		
		public NtcipDefaultObject( String parameter, String description, String default_value, String[] accepted_values) {
			this.parameter = parameter;
			this.description = description;
			this.default_value = default_value;
			this.accepted_values = accepted_values;
		}
	}
	
	/**
	 * Holds the nine entries added in the static block below. The Edit NTCIP Defaults button uses
	 * its size as the progress maximum.
	 */
	static final ArrayList<NtcipDefaultObject> default_object_info = new ArrayList<NtcipDefaultObject>();
	
	static {
		default_object_info.add(new NtcipDefaultObject("Default Background Color","Indicates the color of the background shown on the sign.","0",new String[]{"0::::Black","1::::Red","2::::Yellow","3::::Green","4::::Cyan","5::::Blue","6::::Magenta","7::::White","8::::Orange","9::::Amber"}));
		default_object_info.add(new NtcipDefaultObject("Default Foreground Color","Indicates the color of the foreground (the actual text) shown on the sign.","9",new String[]{"0::::Black","1::::Red","2::::Yellow","3::::Green","4::::Cyan","5::::Blue","6::::Magenta","7::::White","8::::Orange","9::::Amber"}));
		// Flash and page times are entered as numbers from 0 to 255.
		default_object_info.add(new NtcipDefaultObject("Default Flash On Time","Indicates the default flash on time, in tenths of a second, for flashing text. If the time is set to zero (0), the default is NO FLASHing but the text remains visible.","5",new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Flash Off Time","Indicates the default flash off time, in tenths of a second, for flashing text. If the time is set to zero (0), the default is NO FLASHing but the text remains visible.","5",new String[]{"INPUT::::0-255"}));
		// RETRIEVE marks a list that editNtcipDefaults loads from the unit's Font Info variable.
		default_object_info.add(new NtcipDefaultObject("Default Font"," Indicates the default font number for a message.","1",new String[]{"RETRIEVE"})); //This will require processing.
		default_object_info.add(new NtcipDefaultObject("Default Line Justification", "Indicates the default line justification for a message.","3",new String[]{"2::::Left","3::::Center","4::::Right","5::::Full"}));
		default_object_info.add(new NtcipDefaultObject("Default Page Justification", "Indicates the default page justification for a message.","3",new String[]{"2::::Top","3::::Middle","4::::Bottom"}));
		default_object_info.add(new NtcipDefaultObject("Default Page On Time"," Indicates the default page on time, in tenths (1/10) of a second. If the message is only one page, this value is ignored, and the page is continuously displayed.","30",new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Page Off Time"," Indicates the default page off time, in tenths (1/10) of a second. If the message is only one page, this value is ignored, and the page is continuously displayed.","0",new String[]{"INPUT::::0-255"}));
	}

	/**
	 * Modal dialog with a combo box. getSelection blocks in setVisible until OK or Cancel disposes
	 * it, and returns null on cancel or when nothing is selected.
	 */
	private class DropDownSelectionDialog extends JDialog
	{

		private static final long serialVersionUID = 1L;

		private JTextArea info;
		private Box optionPane;

		JComboBox<String> combobox;

		/**
		 * Starts true so that closing the window counts as cancel; only OK clears it, and
		 * getSelection sets it to true again on each call.
		 */
		boolean canceled = true;
		private JButton okButton;

		public DropDownSelectionDialog()
		{

			super((Frame) null, true);

			createGUI();
		}

		private void createGUI() {
			combobox = new JComboBox<String>();
			combobox.setAlignmentX(Component.CENTER_ALIGNMENT);

			Box c = Box.createVerticalBox();
			setContentPane(c);

			info = new JTextArea();
			info.setEditable(false);
			info.setWrapStyleWord(true);
			add(info);

			optionPane = Box.createVerticalBox();
			JScrollPane sp = new JScrollPane(optionPane);
			c.add(sp);

			Box bar = Box.createHorizontalBox();
			c.add(bar);

			AbstractButton button = new JButton("Cancel");
			bar.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					canceled = true;
					dispose();
				}
			});

			bar.add(Box.createHorizontalGlue());

			button = okButton = new JButton("OK");
			bar.add(button);
			// OK starts disabled; the combo box's action listener enables it once an item is
			// selected.
			button.setEnabled(false);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					canceled = false;
					dispose();
				}
			});
		}

		private void enableOkButtonIfAppropriate() {
			okButton.setEnabled((combobox.getSelectedItem() != null));
		}

		public String getSelection(String instructions, String okName, String[] choices) {
			canceled = true;

			if (instructions != null)
				info.setText(instructions);
			else
				info.setVisible(false);

			if (okName == null) {
				okButton.setText("OK");
			}
			else {
				okButton.setText(okName);
			}

			optionPane.removeAll();

			combobox.setModel(new DefaultComboBoxModel<String>(choices));
			optionPane.add(combobox);



			combobox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					enableOkButtonIfAppropriate();
				}
			});


			pack();

			setLocationRelativeTo(null);

			setVisible(true);

			if (canceled) {
				return null;
			}

			//Return the single item that we are selecting
			if( combobox.getSelectedItem() != null)
				return combobox.getSelectedItem().toString();

			return null;
		}
	}

	/**
	 * Dialog for picking one of several choices with radio buttons.
	 */
	private class RadioSelectionDialog extends JDialog
	{


		private static final long serialVersionUID = 1L;

		private JTextArea info;
		private Box optionPane;
		private final ArrayList<JRadioButton> options = new ArrayList<JRadioButton>();

		boolean canceled = true;
		private JButton okButton;

		public RadioSelectionDialog()
		{

			super((Frame) null, true);

			createGUI();
		}

		private void createGUI()
		{
			Box c = Box.createVerticalBox();
			setContentPane(c);

			info = new JTextArea();
			info.setEditable(false);
			info.setWrapStyleWord(true);
			add(info);

			optionPane = Box.createVerticalBox();
			JScrollPane sp = new JScrollPane(optionPane);
			sp.setPreferredSize(new Dimension(340, 480));
			c.add(sp);

			Box bar = Box.createHorizontalBox();
			c.add(bar);

			AbstractButton button = new JButton("Cancel");
			bar.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					canceled = true;
					dispose();
				}
			});

			bar.add(Box.createHorizontalGlue());

			button = okButton = new JButton("OK");
			bar.add(button);
			button.setEnabled(false);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					canceled = false;
					dispose();
				}
			});
		}

		private void enableOkButtonIfAppropriate()
		{
			boolean enabled = false;
			for (JRadioButton b : options)
				if (b.isSelected()) enabled = true;
			okButton.setEnabled(enabled);
		}

		/**
		 * Works like the drop-down dialog, but with one radio button per choice. OK is enabled
		 * once any button is selected, and the text of the first selected button in list order is
		 * returned.
		 */
		public String getSelection(String instructions, String okName, String[] choices)
		{
			canceled = true;

			if (instructions != null)
				info.setText(instructions);
			else
				info.setVisible(false);

			if (okName == null) {
				okButton.setText("OK");
			}
			else {
				okButton.setText(okName);
			}

			optionPane.removeAll();
			for (String choice : choices) {
				final JRadioButton box = new JRadioButton(choice);

				options.add(box);
				optionPane.add(box);

				box.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent arg0)
					{
						enableOkButtonIfAppropriate();
					}
				});
			}


			pack();

			setLocationRelativeTo(null);

			setVisible(true);

			if (canceled) {
				return null;
			}

			for (JRadioButton box : options) {
				if (box.isSelected()) return box.getText();
			}
			return null;
		}
	}

	/**
	 * Modal dialog with a text field for a number. getEntry returns the text only when it parses
	 * as an int found in acceptable_range. It returns null on cancel, on empty text, or on a value
	 * outside the range, and non-numeric text also raises an alert.
	 */
	private class RangeEntryDialog extends JDialog
	{

		private static final long serialVersionUID = 1L;

		private JTextArea info;
		private Box optionPane;

		JTextArea entry;

		boolean canceled = true;
		private JButton okButton;

		public RangeEntryDialog()
		{

			super((Frame) null, true);

			createGUI();
		}

		private void createGUI() {
			Box c = Box.createVerticalBox();
			setContentPane(c);

			info = new JTextArea();
			info.setEditable(false);
			info.setWrapStyleWord(true);
			add(info);

			optionPane = Box.createVerticalBox();
			JScrollPane sp = new JScrollPane(optionPane);
			c.add(sp);

			Box bar = Box.createHorizontalBox();
			c.add(bar);

			AbstractButton button = new JButton("Cancel");
			bar.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					canceled = true;
					dispose();
				}
			});

			bar.add(Box.createHorizontalGlue());

			button = okButton = new JButton("OK");
			bar.add(button);
			button.setEnabled(false);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					canceled = false;
					dispose();
				}
			});
		}

		private void enableOkButtonIfAppropriate() {
			okButton.setEnabled((!entry.getText().isEmpty()));
		}

		public String getEntry(String instructions, String okName, int[] acceptable_range) {
			canceled = true;

			if (instructions != null)
				info.setText(instructions);
			else
				info.setVisible(false);

			if (okName == null) {
				okButton.setText("OK");
			}
			else {
				okButton.setText(okName);
			}

			optionPane.removeAll();

			entry = new JTextArea();
			optionPane.add(entry);

			// The caret listener enables OK whenever the field holds any text.
			entry.addCaretListener(new CaretListener()
			{
				public void caretUpdate(CaretEvent e) {
					enableOkButtonIfAppropriate();
				}
			});


			pack();

			setLocationRelativeTo(null);

			setVisible(true);

			if (canceled) {
				return null;
			}

			if( !entry.getText().isEmpty()) {
				try {
					Arrays.sort(acceptable_range); //Sort for fast numerical lookup using binarySearch.
					// binarySearch needs the sorted array; a negative result means the value is
					// absent.
					if( Arrays.binarySearch(acceptable_range,Integer.parseInt(entry.getText())) < 0){
						System.out.println("We didn't find it.");
						return null;
					} else {
						return entry.getText();
					}
				} catch( NumberFormatException e) {
					alert("Please enter a numerical value within the acceptable range.");
					return null;
				}
			}

			return null;
		}
	}


	//Sets the width of the columns to their preferred widths.
	private void adjustColumnWidthsToBestFit(JTable table)
	{
		// For each column, takes the widest rendered cell plus the intercell spacing, starting
		// from the column's minimum and capped at its maximum. Example: cells rendering at 80 and
		// 140 pixels with a spacing of 1 give a preferred width of 141.
		for (int column = 0; column < table.getColumnCount(); column++)
		{
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			// Starts from the current minimum, which is 100 after the first fit, so later fits
			// never go below it.
			int preferredWidth = tableColumn.getMinWidth();
			int maxWidth = tableColumn.getMaxWidth();

			for (int row = 0; row < table.getRowCount(); row++)
			{
				TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
				Component c = table.prepareRenderer(cellRenderer, row, column);
				int width = c.getPreferredSize().width + table.getIntercellSpacing().width;
				preferredWidth = Math.max(preferredWidth, width);

				//  We've exceeded the maximum width, no need to check other rows

				if (preferredWidth >= maxWidth)
				{
					preferredWidth = maxWidth;
					break;
				}
			}

			// Fixed minimum width that keeps the current strings visible.
			tableColumn.setMinWidth(100);
			tableColumn.setPreferredWidth( preferredWidth );
		}
	}
}
