package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.DirectConnectionManager;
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
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

// Manages one sign: connects to it, provides a UI for configuring the sign, and
// provides a preview of the sign's current message.
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	private TransparentLabel glassPane;		// UI - transparent glass pane
	private ControlProtocol controlProtocol;	// control protocol connection used for pitching packets to the unit
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private SourceProtocol sourceDaemon;
	private SourceProtocol oldSourceDaemon;
	private InfoProtocol infoDaemon;	// The info daemon talks directly to the software running on the sign/unit.
	private final ControlPacketHandler controlPacketHandler = new ControlHandler(); // handles incoming control packets from the control protocol
	private LocalDisplayFontManager fontManager;
	private String currentSequence = "";
	private Sequence currentMessage = null;
	private BufferJPanel boardDisplayPanel = null;	// UI - this panel handles the drawing of the current message
	private BufferJPanel previewPanel = null;	// UI - this panel handles the drawing of the selected message
	private SequenceRenderer sequenceRenderer = null;	// the sequence renderer object that renders the current message
	private SequenceRenderer previewRenderer = null;	// the sequence rendered object that renders the selected message
	private Map<String,Sequence> activeLibrarySequences;
	// These variables store components necessary to configure the user interface
	private DataSourcesListModel dataSourcesListModel;
	private JLabel defaultSequenceLabel;
	private TransparentLabel reconnectLabel;
	private JLabel connectionStatusLabel;

	// These variables are involved in maintaining the screen state of a sign once it has been setup.
	private Timer displayRefreshTimer;			// timer that refreshes the display every 5 seconds
	private volatile boolean allowMouseClicks = false;	// prevent any mouse input until it is ready for any
	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");
	public final UnitData unitData;
	private DirectConnectionManager connectionManager;
	private String connectionAddress;
	private final Object disconnectLock = new Object();
	private final Object inactivityLock = new Object();

	private int secondsToWaitBeforeReconnect = 0;
	private volatile boolean currentlyConnected = false;
	private volatile long linkQualitySequenceRequestTime = 0;


	public final String unitName;
	public int boardWidth;
	public int boardHeight;
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	public ControlCenter controlCenter;


	private final String commPort;
	private final String commSpeed;

	private long lastMouseAction = 0;
	private volatile boolean noRecentMouseActivity = false;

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

					boolean secure = true;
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

					// secure is recomputed only when the manager is created, so on later passes it
					// holds its default of true.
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
					// This wait ends only when running is cleared; a notify alone leads back to
					// the running check.
					while( running )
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
	}

}
