package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.WaitLock;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings({"serial"})
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

	private JPanel mousePane;

	private ControlProtocol controlProtocol;
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private SourceProtocol sourceDaemon;
	private InfoProtocol infoDaemon;
	private SolarNetControlProtocol solarnetControlProtocol;

	private final ControlPacketHandler controlPacketHandler = new ControlHandler();

	private final RemoteFontManager fontManager;

	private Map<String, Sequence> activeLibrarySequences;

	private DataSourcesListModel dataSourcesListModel;

	private JLabel defaultSequenceLabel;

	private JLabel connectionStatusLabel;

	private volatile boolean allowMouseClicks = false;

	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	SolartechCommunicator communicator;

	public final UnitData unitData;

	private DirectConnectionManager connectionManager;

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

	private final Object disconnectLock = new Object();
		
	private volatile boolean currentlyConnected = false;

	private volatile long linkQualitySequenceRequestTime = 0;

	public String softwareVersion = "";

	public String moduleType;

	public HashMap<String, String> configurationVariables = new HashMap<String, String>();

	public volatile boolean emsDataAvailable = false;

	public ControlCenter controlCenter;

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

	// Background thread that opens the SolarNet link to the unit and then asks for the unit's
	// initial state.
	private class ConnectionClass extends Thread {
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


		private final ConnectionTimer connectionTimer = new ConnectionTimer();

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
				connectionManager = new DirectConnectionManager(ControlCenter.getCurrentServer(), 5, null, true);
				connectionManager.addDisconnectListener(disconnectLock);
				connectionManager.start();
				connectionManager.connect(CmsUnitManagementPane.this);

				connectionTimer.startTimer();

				// Channel 2001 of the connection is the one handed to the SolarNet login.
				ConnectionManagerConnection c = connectionManager.getConnection(2001);

				SolarNetLogin.connect(secureProtocol, c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, softwareVersion);

				// The organization is switched only when the unit belongs to a different one than
				// the control center's current organization.
				if (!unitData.solarnetOrganization.equals(ControlCenter.currentSolarNetOrganizationID)) {
					MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
					msg.organization = ControlCenter.currentSolarNetOrganizationID;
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

}
