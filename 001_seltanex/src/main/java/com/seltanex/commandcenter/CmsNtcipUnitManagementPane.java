package com.seltanex.commandcenter;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.WaitLock;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class CmsNtcipUnitManagementPane
	extends JLayeredPane
	implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager
{
	public LibrarianProtocol librarian;
	private SequenceRenderer previewRenderer = null;
	private final RemoteFontManager fontManager;
	public MsgUnitConnected connectionStatus;	// used the first time we attempt to connect to this sign

	// Panels
	
	JTable messagesTable;
	private JTable graphicsTable;
	JLabel timeMessagesUpdated;
	JLabel timeGraphicsUpdated;
	private final CommandCenter controlCenter;
	protected UnitData unitData;
	private final String commPort;
	private final String commSpeed;
	private final boolean useDisconnectTimer;
	public final String unitName;
	PowerUnit unit;
	
	private static final long serialVersionUID = 1L;
	
	private TransparentLabel glassPane;
	private TransparentLabel reconnectLabel;
	
	// GUI components
	
	private JPanel rootPane;
	private JPanel leftPane;
	private JPanel leftTopPane;
	private JPanel leftBottomPane;
	@SuppressWarnings("unused")
	private JPanel rightPane;
	private JPanel statusPane;
	private JPanel messagePane;
	private JPanel infoPane;
	private JPanel controlPane;

	private BufferJPanel boardDisplayPanel;
	private BufferJPanel previewPanel;
	@SuppressWarnings("unused")
	private JPanel mousePane;
	
	
	@SuppressWarnings("unused")
	private JLabel statusLabel;
	private JLabel nowPlayingLabel;	
	private JLabel lastUpdatedLabel;	
	private JLabel unitTimeLabel;
	private JLabel uptimeLabel;
	@SuppressWarnings("unused")
	private JLabel batteryVoltageLabel;
	@SuppressWarnings("unused")
	private JLabel temperatureLabel;
	@SuppressWarnings("unused")
	private JLabel brightnessLabel;
	private JLabel gpsLocationLabel;

	@SuppressWarnings("unused")
	private JLabel manufacturerLabel;
	private JLabel modelLabel;
	private JLabel versionLabel;
	private JLabel signTypeLabel;
	private JLabel resolutionLabel;
	private JLabel signAccessLabel;

	@SuppressWarnings("unused")
	JPanel statusBox1;
	private Box statusBottom;
	private Box lastUpdatedBox;
	private Box nowPreviewingBox;
	private JLabel nowPreviewingLabel;
	private JPanel messageButtonsBox;
	private JTabbedPane messageCenterTables;
	@SuppressWarnings("unused")
	private Box emptyBox;
	private JPanel statusInfo;
	private JPanel graphicsButtonsBox;
	private Box previewBox;
	private Box displayBox;
	@SuppressWarnings("unused")
	private JPanel staticInfo;

	private boolean allowMouseClicks;
	private JProgressBar progressBar;
	private int progressID = 0;
	private JLabel connectionStatusLabel;
	private volatile boolean currentlyConnected = false;
	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");
	
	// ----------------- Connection Management -----------------
	private DirectConnectionManager connectionManager;
	private WaitLock connectionStatusLock;
	private final Object disconnectLock = new Object();
	private SecureProtocol secureProtocol;
	private SolarNetControlProtocol solarnetControlProtocol;
	
	private boolean debugConnection;	 
 	
	private String LOG_ID;
 	private ControlProtocol controlProtocol;
 	
 	// ----------------- End Connection Management -----------------
 	
 	private int hardwareFrameDelay;
 	
 	private final boolean usingApplicationFontManager = false;
 	public int boardWidth;
 	public int boardHeight;
 	public final SpecialEffects specialEffects = new SpecialEffects();
	private SourceProtocol sourceDaemon;
	private SolartechCommunicator communicator;
	MyMessageBoardManager manager;
	private DataSourcesListModel dataSourcesListModel;

	public CmsNtcipUnitManagementPane(
		CommandCenter	controlCenter,
		UnitData unitData,
		String commPort,
		String commSpeed,
		boolean disconnectTimer)
	{
		this.controlCenter = controlCenter;
		this.unitData = unitData;
		this.commPort = commPort;
		this.commSpeed = commSpeed;
		// The disconnect timer is turned off whenever App.hasThePower is set, whatever the caller
		// passed.
		this.useDisconnectTimer = disconnectTimer && !App.hasThePower;
		this.unitName = unitData.id;

		createGuiComponents();
		
		this.fontManager = new RemoteFontManager();
		{
			// These values are put after createGuiComponents has already run, so anything that
			// reads them during GUI setup sees an empty map.
			defaultConfigurationValues.put("MULTI Page On Time", "30");
			defaultConfigurationValues.put("MULTI Page Off Time", "0");
			defaultConfigurationValues.put("MULTI Font", "1");
			defaultConfigurationValues.put("MULTI Justification Line", "3");
			defaultConfigurationValues.put("MULTI Justification Page", "3");
		}
		try {
			// connect if no connection status has been received yet
			if(connectionStatus == null)
			{
				makeSolarNetConnection();
				// A null status means no status arrived within the wait in makeSolarNetConnection;
				// the constructor then swallows the exception, leaving the glass pane up and
				// currentlyConnected false.
				if(connectionStatus == null || !connectionStatus.connected)
				{
					throw new UnitNotConnectedException(TR.get("Unit is not connected to the server."));
				}
			}
	
			this.makeInitialRequests();
	
			this.updateInfoTimeStampLabel();
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							glassPane.setVisible(false);
						}
					});
			
			currentlyConnected = true;
			
	        SwingUtilities.invokeLater(new Runnable() { public void run() { activeTab(); clearProgress(); } });
		} catch (IOException e) {
			currentlyConnected = false;
            e.printStackTrace();
		} catch (UnitNotConnectedException e) {
		}
		
		// This runs on every path, so librarian may still be null when the connection or the
		// initial requests failed.
		SequenceChooser.setLibrarian(librarian, unitName);
		SequenceChooser.setMediaFetcher(unitName,this);
	}

	private void makeSolarNetConnection()
	{
		try {
			setupSecureProtocols();
			connectionStatusLock = new WaitLock();

			if(debugConnection) Log.info(LOG_ID,"CmsUnitManagementPane.ConnectionClass.run: about to connect to the secure protocol");

			// Any earlier manager is disconnected first so a reconnect does not leave two live
			// connections to the server.
			if(connectionManager != null)
			{
				connectionManager.disconnect();
			}

			connectionManager = new DirectConnectionManager(CommandCenter.getCurrentServer(), 5, null, true);
			connectionManager.addDisconnectListener(disconnectLock);
			connectionManager.start();
			connectionManager.connect(CmsNtcipUnitManagementPane.this);

			ConnectionManagerConnection c = connectionManager.getConnection(2001);

			SolarNetLogin.connect(secureProtocol, c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, null);

			// Only a differing organization needs the switch message; login already lands in the
			// unit's own organization.
			if(!unitData.solarnetOrganization.equals(CommandCenter.currentSolarNetOrganizationID))
			{
				MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();

				msg.organization = CommandCenter.currentSolarNetOrganizationID;

				solarnetControlProtocol.sendMessage(msg);
			}

			MsgSetCurrentUnit scu = new MsgSetCurrentUnit();
			scu.unitID = unitData.solarnetID;
			// With passthrough false the server handles the unit session rather than forwarding
			// raw traffic.
			scu.passthrough = false;
			solarnetControlProtocol.sendMessage(scu);
			
	        communicator = new SolartechCommunicator(secureProtocol, unitData);
	        manager = new MyMessageBoardManager(communicator,true);
	        communicator.addListener(manager);
	        fontManager.setCommunicator(communicator);

			// Blocks for at most 10 seconds (10 * 1000 ms) waiting for the connection status; on
			// timeout connectionStatus stays as it was.
			connectionStatusLock.waitUntilFinished(10*1000L);
		} catch(Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	private void makeInitialRequests()
			throws IOException
	{
		showConnectingStatus("Requesting initial information...");
		// The 13 steps match the twelve configuration variables plus the time request requested
		// below.
		initializeProgressDisplay(PROGRESS_INITIATING, 13);
		communicator.requestConfigurationVariable("Manufacturer");
		communicator.requestConfigurationVariable("Model");
		communicator.requestConfigurationVariable("Version");
		communicator.requestConfigurationVariable("Sign Type");
		communicator.requestConfigurationVariable("Sign Access");
		communicator.requestConfigurationVariable("Uptime");
		communicator.requestConfigurationVariable("Battery Voltage");
		communicator.requestConfigurationVariable("Temperature");
		communicator.requestConfigurationVariable("Location");
		communicator.requestConfigurationVariable("Power Source");
		communicator.requestConfigurationVariable("Raw Photocell Reading");
		communicator.requestConfigurationVariable("Current Photocell Limits");
		communicator.requestCurrentTime();
		communicator.requestCurrentlyDisplayingMessage(0);
		
		// cached library lists are only requested if they were updated within the last 60 hours
		try{
			long time = Long.parseLong(communicator.getConfigurationVariable("NTCIP Library Cache Update Time"));
			// 216000000 ms is 60 hours (60 * 3600 * 1000), so a cache stamped 61 hours ago is
			// skipped and only a stamp newer than that triggers a list request.
			if(time+216000000L > System.currentTimeMillis()){
				communicator.requestLibraryList("NTCIP Cached");
				timeMessagesUpdated.setText("Library list last updated: "+new Date(time));
			}
			
			long time2 = Long.parseLong(communicator.getConfigurationVariable("NTCIP Library Graphics Cache Update Time"));
			if(time2+216000000L > System.currentTimeMillis()){
				communicator.requestLibraryList("NTCIP Graphics Cached");
				timeGraphicsUpdated.setText("Graphics Library list last updated: "+new Date(time2));
			}
		}catch (Exception e) {
		}
		
	 	dataSourcesListModel = new RealDataSourcesListModel(sourceDaemon);
	}

	
	private final ControlPacketHandler controlPacketHandler = new ControlHandler();
 	
 	private class ControlHandler
 		extends ControlPacketHandler
 	{
 	}

	public HashMap<String,String> configurationVariables = new HashMap<String,String>();

	private final HashMap<String,String> defaultConfigurationValues = new HashMap<String,String>();
	
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();
	
	private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

	int[] prefs;
	
	/**
	 * Receives messages from the unit and writes them into the messages or graphics table row
	 * whose slot matches, refreshing the preview when that row is selected.
	 */
	private class MyMessageBoardManager extends MessageBoardManager
	{
		public MyMessageBoardManager(MessageBoardCommunicator comm, boolean invokeInSwing)
		{
			super(comm, invokeInSwing);
		}

		@Override
		public void message(String libraryName, Sequence message){
			
			try{
				String title = message.getTitle();
				// Slot 0 means the title matched none of the known forms, and the message is then
				// ignored.
				int updated_slot = 0;
				if(title.startsWith("NTCIP Library-"))
					updated_slot = Integer.parseInt(title.substring(title.lastIndexOf('-')+1, title.length()));
				else if(title.equals("Instant Message"))
					updated_slot = 1;
				else if(libraryName != null && libraryName.equals("NTCIP-Graphic-")){
					// Graphic titles are "::::"-separated with the slot first, e.g.
					// "7::::a::::b::::c" gives slot 7; the fields after it fill columns 1 to 3
					// below.
					String slot = title.split("::::")[0];
					updated_slot = Integer.parseInt(slot);
				}
	
				if(updated_slot != 0){
					if(title.startsWith("NTCIP Library-")){
						synchronized (messagesTable) {
							rows:
							for(int i=0; i<messagesTable.getModel().getRowCount(); i++){
								for(int j=0; j<messagesTable.getModel().getColumnCount(); j++){
									String s = messagesTable.getModel().getValueAt(i, j).toString();
									// A cell counts as the slot only if it is purely numeric, so
									// text cells are skipped; the first matching row wins and the
									// loop stops there.
									if(!message.getTitle().equals("_blank") && s.matches("-?\\d+(\\.\\d+)?") && Integer.parseInt(s) == updated_slot){
										// Columns 1 to 3 receive the message text, the source
										// label and a count of 1; column 0 keeps the row's slot
										// name.
										messagesTable.getModel().setValueAt(message.getMessageText(), i, 1);
										messagesTable.getModel().setValueAt("ST Library", i, 2);
										messagesTable.getModel().setValueAt("1", i, 3);
										break rows;
									}
								}
							}
						}
						
						// The preview changes only when the selected row's slot, taken from the
						// digits after its last dash, equals the updated slot.
						if(messagesTable.getSelectedRow() != -1){
							int selected_row = messagesTable.getSelectedRow();
							String row_string = messagesTable.getValueAt(selected_row, 0).toString();
							int selected_slot = Integer.parseInt(row_string.substring(row_string.lastIndexOf('-')+1, row_string.length()));
							if(selected_slot == updated_slot){
								previewRenderer.setSequence(new NestedSequence(message));
							}
						}
					}
					else if(libraryName != null && libraryName.startsWith("NTCIP-Graphic-")){
						synchronized (graphicsTable) {
							rows:
							for(int i=0; i<graphicsTable.getModel().getRowCount(); i++){
								for(int j=0; j<graphicsTable.getModel().getColumnCount(); j++){
									String s = graphicsTable.getModel().getValueAt(i, j).toString();
									if(!message.getTitle().equals("_blank") && s.matches("-?\\d+(\\.\\d+)?") && Integer.parseInt(s) == updated_slot){
										break rows;
									}
								}
							}
						}
						
						if(graphicsTable.getSelectedRow() != -1){
							int selected_row = graphicsTable.getSelectedRow();
							String[] parts = message.getTitle().split("::::");
							// This writes to the selected row, not the row found above, and needs
							// at least four "::::" parts or it throws.
							graphicsTable.getModel().setValueAt(parts[1], selected_row, 1);
							graphicsTable.getModel().setValueAt(parts[2], selected_row, 2);
							graphicsTable.getModel().setValueAt(parts[3], selected_row, 3);
							
							String row_string = graphicsTable.getValueAt(selected_row, 0).toString();
							int selected_slot = Integer.parseInt(row_string.substring(row_string.lastIndexOf('-')+1, row_string.length()));
							if(selected_slot == updated_slot){
								previewRenderer.setSequence(new NestedSequence(message));
							}	
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Progress is cleared after every message, including ones that failed or were
				// ignored.
				clearProgress();
			}
		}
	}

}
