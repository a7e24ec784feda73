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
import com.seltanex.net.MemoryMessageCache;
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
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.GpsPosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.solarnet.ListConverter;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.table.DefaultTableModel;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.util.ActionFailedException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.SequencePacket;
import java.awt.Cursor;
import java.text.DateFormat;
import java.util.ArrayList;
import com.seltanex.formats.MultiString;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.Utilities;
import java.awt.Desktop;
import java.net.URI;
import java.util.Map;
import javax.swing.JOptionPane;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.LineEffects;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.TextRequester;
import java.awt.Rectangle;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JTextArea;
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
import java.awt.Component;
import java.util.ListIterator;
import java.util.TreeSet;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;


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
	        communicator.setMessageCache(new MemoryMessageCache());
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
		communicator.requestConfigurationVariable("NTCIP Library Cache Update Time");
		communicator.requestCurrentTime();
		communicator.requestCurrentlyDisplayingMessage(0);
		fontManager.prefetchFonts();
		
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

	/** The message that Edit asked for before it arrived; it opens for editing when it does. */
	private String messageToEdit;
	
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

						if(title.equals(messageToEdit)){
							messageToEdit = null;
							getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(title), message);
						}
					}
					else if(libraryName != null && libraryName.startsWith("NTCIP-Graphic-")){
						int matched_row = -1;
						synchronized (graphicsTable) {
							rows:
							for(int i=0; i<graphicsTable.getModel().getRowCount(); i++){
								for(int j=0; j<graphicsTable.getModel().getColumnCount(); j++){
									String s = graphicsTable.getModel().getValueAt(i, j).toString();
									if(!message.getTitle().equals("_blank") && s.matches("-?\\d+(\\.\\d+)?") && Integer.parseInt(s) == updated_slot){
										matched_row = i;
										break rows;
									}
								}
							}
						}
						
						if(matched_row != -1){
							String[] parts = message.getTitle().split("::::");
							// This writes to the row found above, and needs
							// at least four "::::" parts or it throws.
							graphicsTable.getModel().setValueAt(parts[1], matched_row, 1);
							graphicsTable.getModel().setValueAt(parts[2], matched_row, 2);
							graphicsTable.getModel().setValueAt(parts[3], matched_row, 3);
						}
						
						if(graphicsTable.getSelectedRow() != -1){
							int selected_row = graphicsTable.getSelectedRow();
							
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

    private class MySchedulerPacketHandler extends SchedulerPacketHandler {
        // Nothing to do.
    }
    
    private InfoProtocol infoDaemon;
    
    private class MyInfoPacketHandler extends InfoPacketHandler {
        @Override
        public void setTimePacket(InfoSetTimePacket p) {
            String timezone = p.getTimeZone();
            // The packet carries seconds; Calendar wants milliseconds, so 1700 becomes 1,700,000.
            long time = p.getTime()*1000L;
            
            // Listeners get the raw packet before the label is built, so they see the time even if
            // label formatting throws.
            Iterator<ObjectNotifiable> i = timeListeners.iterator();
            while (i.hasNext())
                i.next().notify(p);
            
            // An unknown zone ID makes TimeZone fall back to GMT rather than fail.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            c.setTimeInMillis(time);
            // HOUR is 0 at noon and midnight; the label shows 12 in that case, so 0 becomes "12:05
            // PM".
            int hr = c.get(Calendar.HOUR);
            int hr24 = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Pads single-digit minutes, so 7 becomes "07"; the same string is reused in the
            // 24-hour part.
            String mins = ""+(((minute>9) ? "" : "0")) + minute;
            boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
            int day = c.get(Calendar.DAY_OF_MONTH);
            String month = MONTHS[c.get(Calendar.MONTH)];
            int year = c.get(Calendar.YEAR);
            // The 24-hour part is zero-padded too, so 9 becomes "(09:05)".
            unitTimeLabel.setText(TR.get("" + ((hr>0) ? hr : 12) + ":" + mins + " " + (am ? "AM" : "PM") + " (" + (hr24 < 10 ? "0" : "") + hr24 + ":" + mins + ") " + month + " " + day + ", " + year + "("+timezone+")"));
        }
        
        @Override
        public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
            // Limits from this packet are applied only while no "Current Photocell Limits" value
            // is stored; once one is set, later limit packets are ignored.
            String cpl = configurationVariables.get("Current Photocell Limits");
            if (cpl == null || "".equals(cpl)) {
                photocellMin = p.getMin();
                photocellMax = p.getMax();
                String s = CmsNtcipUnitManagementPane.this.brightnessLabel.getText();
                String value = ("[" + photocellMin + " - " + photocellMax + "]");
                if (!s.equals("fetching")) {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(s + " " + value));
                } else {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(s + " " + value));
                }
                
                // Storing the bracketed text here is what blocks later limit packets from
                // overwriting it.
                configurationVariables.put("Current Photocell Limits", value);
            }
        }
        
        @Override
        public void configurationPacket(InfoConfigurationPacket p) {
            String id = p.getID();
            String value = p.getValue();
            
            // Every variable is recorded before any label update, so a waiter woken below can
            // already read it.
            configurationVariables.put(id, value);
            
            // Wakes one thread waiting for any configuration value, not a specific ID.
            synchronized (configWaitLock) {
                configWaitLock.notify();
            }
            
            if ("Manufacturer".equals(id))
                manufacturerLabel.setText(TR.get(value));
            if ("Model".equals(id))
                modelLabel.setText(TR.get(value));
            if ("Version".equals(id))
                versionLabel.setText(TR.get(value));
            if("Sign Type".equals(id))
                signTypeLabel.setText(TR.get(value));
            if("Sign Access".equals(id))
                signAccessLabel.setText(TR.get(value));
            if ("Uptime".equals(id))
                uptimeLabel.setText(TR.get(value));
            if ("Battery Voltage".equals(id))
                setBatteryVoltageLabel();
            if ("Power Source".equals(id))
                setBatteryVoltageLabel();
            if ("Temperature".equals(id)) {
                // An "N/A" reading is shown as-is with no unit conversion.
                if (!value.equalsIgnoreCase("N/A")) {
                    String f = value;
                    // Fahrenheit is cut at the decimal point, not rounded, so "71.9" shows "71F".
                    if (f.indexOf('.') != -1)
                        f = f.substring(0, f.indexOf('.'));
                    f += "F";
                    String c = "";
                    try {
                        // Celsius is also truncated: 71.9F gives 22.166..., shown as "22C". If the
                        // value does not parse, only the Fahrenheit part is shown.
                        double tc = (Double.parseDouble(value) - 32 ) * 5 / 9;
                        c = Double.toString(tc);
                        if (c.indexOf('.') != -1)
                            c = c.substring(0, c.indexOf('.'));
                        c = " / " + c + "C";
                    } catch (Exception ex) {
                    }
                    temperatureLabel.setText(f+c);
                } else
                    CmsNtcipUnitManagementPane.this.temperatureLabel.setText(value);
            }
            // An empty Location is ignored, so the last shown position stays.
            if ("Location".equals(id) && !"".equals(value)) {
                haveNewGpsData = true;
                GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);
                CmsNtcipUnitManagementPane.this.gpsLabelCanClick = true;
                // A fix counts only with positive lock quality and uncertainty under 5000;
                // otherwise a latitude below -500 means no position at all, and anything else is
                // shown as a last known position.
                if (pos.lockQuality > 0 && pos.uncertainty < 5000) {
                    CmsNtcipUnitManagementPane.this.gpsLocationLabel.setText("<html>" + String.format("%1.5f, %1.5f", pos.lat, pos.lon) + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
                } else if (pos.lat < -500) {
                    CmsNtcipUnitManagementPane.this.gpsLocationLabel.setText(TR.get("No Fix"));
                    CmsNtcipUnitManagementPane.this.gpsLabelCanClick = false;
                } else {
                    CmsNtcipUnitManagementPane.this.gpsLocationLabel.setText("<html>" + TR.get("No Fix, Last Known Position:") + pos.lat + ", " + pos.lon + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
                }
            }
            if ("Raw Photocell Reading".equals(id) && !"".equals(value)) {
                try {
                    // A bad reading is logged and photocellReading keeps its old value, but the
                    // label still shows the raw text.
                    photocellReading = Integer.parseInt(value);
                } catch (Exception ex) {
                    warn(ex);
                }
                // The range is appended only when both limits have been received; -1 marks a limit
                // not yet known.
                if (photocellMin != -1 && photocellMax != -1) {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(value + " [" + photocellMin + " - " + photocellMax + "]"));
                } else {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(value));
                }
                // Once raw readings arrive, the non-raw photocell subscription is cancelled and
                // its ID dropped, so it is cancelled at most once.
                Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
                if (sid != null) {
                    try {
                        CmsNtcipUnitManagementPane.this.sourceDaemon.cancelSubscription(sid);
                        dataSourceSubscriptionIDs.remove("PhotoCell::::");
                    } catch (Exception ex) {
                        alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
                    }
                }
                
                // Reference comparison is intended: progress only advances while the initial-load
                // label object is active.
                if (progressLabel == PROGRESS_INITIATING)
                    displayProgress(++progressValue);
            }
            
            // One-shot waiters run first, then the queue that keeps its actions across runs.
            configurationVariableQueue.runQueue(id, value);
            perpetualConfigurationVariableQueue.runQueue(id, value);
        }
    }
    
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void connectedToUnit(MsgUnitConnected msg) {
            // Status is set under the lock before waking waiters, so they never see the old value.
            synchronized (disconnectLock) {
                connectionStatus = msg;
                disconnectLock.notifyAll();
                connectionStatusLock.finish();
            }
        }
        
        @Override
        public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg) {
            // prefs is set before the notify, so the thread in messageSettings reads the new slots
            // after waking.
            prefs = msg.getSlots();
            synchronized (prefsWaitLock) {
                prefsWaitLock.notify();
            }
            
        }
    }
    
    /**
     * Index matches Calendar.MONTH, which is 0 for January.
     */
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
    private volatile String progressLabel = null;
    private volatile int progressValue = -1;
    private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();
    
    private final Object configWaitLock = new Object();
    private final Object prefsWaitLock = new Object();
    
    private void loadMessages() {
         // Load messages...
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    communicator.requestLibraryList("Working");
                } catch (IOException ex) {
                    alert(TR.get("Error loading messages. Please try again. " + ex));
                    Log.error(LOG_ID, ex);
                    clearProgress();
                }
            }
        });
    }
    
    /**
     * With check set, asks the unit for its slot preferences and waits up to 10 seconds; on
     * timeout the dialog opens with whatever prefs already holds, possibly null.
     */
    private boolean messageSettings(boolean check) {
        try {
            if (check) {
                MsgUserMessageSlotPrefs msg = new MsgUserMessageSlotPrefs(true);
                solarnetControlProtocol.sendMessage(msg);
                synchronized (prefsWaitLock) {
                    // The reply can arrive before this wait starts, in which case the full 10
                    // seconds pass.
                    prefsWaitLock.wait(10000);
                }
            }
            
            displayProgress(++progressValue);
            
            MessageSettingsDialog dialog = new MessageSettingsDialog(prefs);
            int[] userSlotPrefsModified = dialog.getUpdatedList();
            // Preferences are sent and messages reloaded only when the dialog returns a list that
            // differs from the current one.
            if (userSlotPrefsModified != null && !Arrays.equals(prefs, userSlotPrefsModified)) {
                MsgUserMessageSlotPrefs msg = new MsgUserMessageSlotPrefs(false);
                msg.setSlots(userSlotPrefsModified);
                solarnetControlProtocol.sendMessage(msg);
                
                initializeProgressDisplay(TR.get("Reloading library messages based on new preferences..."), 1);
                
                loadMessages();
            }
            
            return true;
        } catch (Exception e) {
            alert("Message slot preferences couldn't be modified. The default message settings will be used. " + e);
            e.printStackTrace();
            clearProgress();
            return false;
        }
    }
    
    /**
     * -1 means not yet received; the brightness label checks for it.
     */
    private int photocellMin = -1;
    private int photocellMax = -1;
    private int photocellReading = -1;
    public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<String>(false);
    public boolean haveNewGpsData = false;
    private boolean gpsLabelCanClick = false;
    
    private DisplayDriverProtocol displayDriver;

    private SchedulerProtocol scheduler;
    EmbededLibrarianProtocol lp2;
    
    /**
     * Builds the protocol stack only once; later calls do nothing while secureProtocol is set.
     */
    private void setupSecureProtocols() {
        if (secureProtocol == null) {
            secureProtocol = new SecureProtocol(connectionManager, false, true);
            if (debugConnection)
                Log.info(LOG_ID, "CmsUnitManagementPane.ConnectionClass.run: created the protocol");
        
            // Each sub-protocol is built with its own channel number on the shared secure protocol
            // and registered with it before the reader thread starts, so no incoming packet finds
            // its handler missing.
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
            
            lp2 = CommandCenter.getCommandCenter().getSolarnetLibrarian();
            lp2.addListener(new MyOrganizationLibrarianPacketHandler());
            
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

            // secureProtocol.run() runs on its own thread, so the handlers above are called off
            // the Swing thread.
            new Thread() {
                @Override
                public void run() {
                    secureProtocol.run();
                }
            }.start();
        }
    }
    
    private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();
    private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
    private volatile String activeLibraryName = null;
    
    private final MappedActionQueue<String>  insertionActions = new MappedActionQueue<String>();
    private volatile boolean resetMessageLibrary = false;
    
    
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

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
                // A "_blank" item is never looked up or selected.
                if ("_blank".equals(title)) {
                    return;
                }

                int index = -1;
                // Column 1 holds the title; the first matching row wins.
                for (int i = 0; i < messagesTable.getRowCount(); i++) {
                    if (title.equals(messagesTable.getValueAt(i, 1))) {
                        index = i;
                        break;
                    }
                }
                
                if (selectAfterInsert)
                    if (index != -1)
                        messagesTable.setRowSelectionInterval(index, index);
            }

        }

        @Override
        public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p) {
            Sequence seq = p.getItem();
            String title = seq.getTitle();
            Log.info(LOG_ID, "Got a library item insertion packet for sequence: " + seq);

            // Both runnables go to the Swing queue in order, so the lookup runs after the row has
            // been inserted.
            SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
            SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title, false));

            // Waiters on this title run at once on the protocol thread, possibly before the Swing
            // updates above have run.
            itemInsertionQueue.runQueue(title);
        }

		class ItemInsertionRunnable implements Runnable
		{
			Sequence seq;
			String seqTitle;
			public ItemInsertionRunnable(Sequence seq)
			{
				this.seq = seq;
				seqTitle = seq.getTitle();
			}

			@Override
			public void run()
			{
				String s = seq.getTitle();
				if (s != null && !s.equals("_blank") && !s.equals("Instant Message") && s.startsWith("NTCIP Library-"))
				{
					// The slot number follows the last '-' of the title.
					int slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
					// Holds the table's monitor so that other code locking the same table cannot
					// interleave with these model edits.
					synchronized (messagesTable)
					{
						rows:
						for (int row = 0; row < messagesTable.getModel().getRowCount(); row++)
						{
							for (int col = 0; col < messagesTable.getModel().getColumnCount(); col++)
							{
								String value = messagesTable.getModel().getValueAt(row, col).toString();
								// The regex also accepts decimals such as "3.5", but
								// Integer.parseInt then throws on them. Only whole-number cells
								// can match a slot.
								if (!seqTitle.equals("_blank") && value.matches("-?\\d+(\\.\\d+)?") && Integer.parseInt(value) == slot)
								{
									messagesTable.getModel().setValueAt(seq.getMessageText(), row, 1);
									messagesTable.getModel().setValueAt("ST Library", row, 2);
									messagesTable.getModel().setValueAt("1", row, 3);
									if (messagesTable.getSelectedRow() == row)
									{
										previewRenderer.setSequence(new NestedSequence(seq));
									}
									displayProgress(++progressValue);
									// Only the first cell matching the slot is updated, and the
									// scan then stops for all rows.
									break rows;
								}
							}
						}
					}
				}
				
				// A "_blank" reply measures how long the link took to answer.
				if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1)
				{
					long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
					// Maps the round-trip delay in milliseconds to a score clamped to 1..10. For
					// example, 2000 ms gives (10500-2000)/1000 = 8, anything over 9500 ms gives 1,
					// and anything under 500 ms gives 10.
					long quality = Math.max(1, Math.min(10, (10500 - delay) / 1000));
					connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
					// Setting -1 means a later "_blank" reply is ignored until a new request time
					// is stored, so each request is measured once.
					linkQualitySequenceRequestTime = -1;
					// This is a reference comparison, so progress advances only while the label
					// holds this exact constant.
					if (progressLabel == PROGRESS_INITIATING)
					{
						displayProgress(++progressValue);
					}
				}
			}
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			String library = p.getLibraryName();
			Sequence sequence = p.getItem();
			// The queued action is keyed by library and title, so handlers registered for this
			// item run on the Swing thread.
			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));

			
			// An insertion into the active library also triggers the acknowledgement handling, but
			// without changing the selection.
			if(library.equals(activeLibraryName))
			{
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
			}
		}
		
		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
		}
		
		final class LibraryItemListRunnable implements Runnable
		{
			private final LibrarianLibraryItemListPacket p;
			public LibraryItemListRunnable(LibrarianLibraryItemListPacket p)
			{
				super();
				this.p = p;
			}
			@Override
			public void run()
			{
				if(p.getLibraryName().equals("Graphics"))
				{
					if (graphicsTable!= null)
					{
						DefaultTableModel model = (DefaultTableModel) graphicsTable.getModel();
				        
						try {
							model.setRowCount(0);
						}
						catch(Exception e) {
							Log.error(LOG_ID, e);
						}
						
						
						// This sorts the list returned by the converter. The next line reads
						// p.getItems() again, so the loop only sees sorted order if that list
						// writes through to the packet's array.
						Collections.sort(ListConverter.ConvertString.fixedToList(p.getItems()), MultiStringComparator);
						
						Object [] o = p.getItems();
				
						
						for(int i = 0; i < o.length; ++i)
						{
							try {
								String seqName = o[i].toString();
								
								// Graphics entries use a four-colon separator, while message
								// entries use three. Entries without it are skipped, and entries
								// with fewer than four fields throw and are only printed.
								if(seqName.contains("::::")) {
									String [] temp = seqName.split("::::");
									model.addRow(new Object[] {temp[0], temp[1], temp[2], temp[3]});
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						
						long cacheUpdateTime = 0;
						
				        try {
				        	cacheUpdateTime = Long.parseLong(communicator.getConfigurationVariable("NTCIP Graphics Library Cache Update Time"));
				        } catch (NumberFormatException | IOException e) {
				        	Log.error(LOG_ID, e);
				        }
						
				        // Zero means the variable was missing or unreadable, so the current time
				        // is shown instead.
				        if(cacheUpdateTime == 0)
				        	cacheUpdateTime = System.currentTimeMillis();
						
						timeGraphicsUpdated.setText("Graphics list last updated: " + new Date(cacheUpdateTime));						
						
						
						clearProgress();
					}
					adjustColumnWidthsToBestFit(graphicsTable);
				}
			}
		}


		public void itemListPacket(LibrarianItemListPacket p)
		{
			// During a reset, this list packet is consumed to delete every item from "Working" and
			// reinsert the defaults instead of refreshing the table. The flag is cleared only
			// after the defaults are queued.
			if (resetMessageLibrary)
			{
                displayProgress(++resetProgress);
                
                Object [] o = p.getItems();

                for(int i = 0; i < o.length; i++)
                {
                    try {
                       // A failed delete alerts the user and continues with the rest, so the
                       // progress count advances only for successful deletes.
                       communicator.deleteMessage("Working", o[i].toString());

                       displayProgress(++resetProgress);     
                    
                    } catch (Exception ex) {
                        alert(TR.get("Unable to delete message") + " \"" + o[i] + "\": " + ex);
                    }
                }
                
                insertDefaultMessages();
                
                resetMessageLibrary = false;
                
				return;
			}
			else {
				// This runs on the packet thread before the table rebuild is queued for the Swing
				// thread.
				displayProgress(++progressValue);
				SwingUtilities.invokeLater(new ItemListRunnable(p));
			}

		}
		
		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;
			public ItemListRunnable(LibrarianItemListPacket p)
			{
				super();
				this.p = p;
			}

			@Override
			public void run()
			{
				if (messagesTable != null)
				{
					DefaultTableModel model = (DefaultTableModel) messagesTable.getModel();
			        
					try {
						model.setRowCount(0);
					}
					catch(Exception e) {
						Log.error(LOG_ID, e);
					}
					
					Collections.sort(ListConverter.ConvertString.fixedToList(p.getItems()), MultiStringComparator);
					
					Object [] o = p.getItems();
			
					
					for(int i = 0; i < o.length; ++i)
					{
						if(o[i].toString().contains(":::")) {
							String [] temp = o[i].toString().split(":::");
							// Blank message text is shown as "(empty)", the same marker a deletion
							// writes into column 1.
							if(temp[1].isEmpty())
								temp[1] = "(empty)";
							model.addRow(new Object[] {temp[0], temp[1], temp[2], temp[3]});
						}
					}	
					
					long cacheUpdateTime = 0;
					
			        try {
			        	cacheUpdateTime = Long.parseLong(communicator.getConfigurationVariable("NTCIP Library Cache Update Time"));
			        } catch (NumberFormatException | IOException e) {
			        	Log.error(LOG_ID, e);
			        }
					
			        if(cacheUpdateTime == 0)
			        	cacheUpdateTime = System.currentTimeMillis();
					
					timeMessagesUpdated.setText("Library list last updated: " + new Date(cacheUpdateTime));						
					
					clearProgress();
				}
				adjustColumnWidthsToBestFit(messagesTable);
			}
		}
        

		

		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			String libraryName = p.getLibraryName();
			String title = p.getTitle();
			// A null or empty library name is treated as the active library. Queued insertion
			// actions for the title run on this packet thread, not the Swing thread.
			if (libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName))
			{
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
				if (insertionActions.hasActions())
				{
					insertionActions.runQueue(title);
				}
			}
		}


		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			alert(TR.get("Error accessing the unit's library: ") + p.getError());
			clearProgress();
		}

		
		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			// This touches Swing components off the event thread and assumes a row is still
			// selected. getSelectedRow() returns -1 when nothing is selected.
			displayProgress(++progressValue);
			previewRenderer.setRender(false);
			previewPanel.clearBoard();
			
			messagesTable.getModel().setValueAt("(empty)", messagesTable.getSelectedRow(), 1);
			messagesTable.getModel().setValueAt("", messagesTable.getSelectedRow(), 2);
			messagesTable.getModel().setValueAt("1", messagesTable.getSelectedRow(), 3);
			
			String slot = messagesTable.getValueAt(messagesTable.getSelectedRow(), 0).toString();
			
			// The replacing flag is reset only inside this branch, so once it is set it stays true
			// here.
			if(!replacing) {
				info("The message in slot " + slot + " has been removed from the sign.");
				replacing = false;
			}
		}

		
		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{
			p.getItemName();
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
				}
			});
		}

		
		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
		{
			String al = p.getLibraryName();
			// The list is re-requested only when the active library changes after one is already
			// known. The first packet only records the name.
			if (activeLibraryName != null && !activeLibraryName.equals(al))
			{
				try {
					timeMessagesUpdated.setText("Library list last updated: (updating, please wait)");
					timeGraphicsUpdated.setText("Library list last updated: (updating, please wait)");
					communicator.requestLibraryList("Working");
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:") + " " + ex);
				}
			}
			// This is stored even when the request above fails, so later insertions compare
			// against the new name.
			activeLibraryName = al;
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			Log.info(LOG_ID, "Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
		}
    }
	
	public boolean replacing = false;
	
	private volatile long linkQualitySequenceRequestTime = 0;
	
	private int resetProgress = 0;
	
    public static Comparator<String> MultiStringComparator = new Comparator<String>() {
        public int compare(String s, String s2) {
        	s = s.replace("NTCIP Library-", "");
        	s2 = s2.replace("NTCIP Library-", "");

        	// Orders entries by the text before the first ":::" once the "NTCIP Library-" prefix
        	// is removed. The comparison is lexical, so "10" sorts before "9". An entry without
        	// ":::" makes indexOf return -1 and substring throws.
        	return s.substring(0, s.indexOf(":::")).compareTo(s2.substring(0, s2.indexOf(":::")));
        }
    };
	
	SequenceRenderer graphicPreviewRenderer = null;
    
    int drawTime;
    int[] sizes;
    
    private volatile int progressMax   = -1;
    private JPanel graphicsPanel;
        
    /// The GraphicsSelectionDialog class is a user interface element that allows the user to select an item and preview an item fetched from a local library (typically the organization library).
    class GraphicsSelectionDialog implements ActionListener
    {
        JDialog        dialog;
        boolean        yes;
        JButton        yesButton, noButton;
        String         selectedGraphicName;
        private String text;
        
        JTable orgGraphicsTable;
        
        
        public GraphicsSelectionDialog(Frame owner, String title, String grphcTitle[], String yesOption, String noOption, boolean yesIsDefault, boolean editable)
        {
            dialog = new JDialog(owner, title, true);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            
            //Setup table
            Object[] grphcColNames  = {"Graphic Name"};
            Object[][] grphcTableData = new Object[grphcTitle.length][];
            
            for(int i = 0; i<grphcTitle.length; i++)
            {
                Object[] imageRow = new Object[1];
                imageRow[0] = grphcTitle[i];
                grphcTableData[i] = imageRow;
            }
            
            DefaultTableModel model = new DefaultTableModel(grphcTableData, grphcColNames);
            orgGraphicsTable = new JTable(model);
            orgGraphicsTable.setRowMargin(2);
          
            orgGraphicsTable.setShowHorizontalLines(false);
            orgGraphicsTable.setShowVerticalLines(false);

            
            orgGraphicsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

                public void valueChanged(ListSelectionEvent e) {
                    if(!e.getValueIsAdjusting()){
                        try{
                            //Retrieve object for selected row/col
                            Object item = orgGraphicsTable.getValueAt(orgGraphicsTable.getSelectedRow(), 0);
                            if(item.toString().equals("(empty)")){
                                graphicPreviewRenderer.setSequence(new BlankSequence());
                                return;
                            }
                            else if(item != null && !item.toString().isEmpty())
                            {
                                setGuiBusy(true);
                                String name = orgGraphicsTable.getValueAt(orgGraphicsTable.getSelectedRow(), 0).toString();
                                if(progressMax == -1) initializeProgressDisplay(TR.get("Fetching ") + name, 1);
                                lp2.requestLibraryItem("", name); //Requests the underlying sequence for previewing
                                revalidate();
                            }
                        }
                        catch(IOException ex){
                            alert(TR.get("Error fetching message: ") + ex);
                            warn(ex);
                        } finally{
                            clearProgress();
                        }
                    }
                }
            });
            
            JPanel graphicsPanel = new JPanel();
            graphicsPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = gbc.BOTH;
            gbc.anchor = gbc.NORTH;
            gbc.insets = new Insets(15, 15, 15, 15);
            gbc.gridy = 1;
            gbc.weightx = 1.0d;
            gbc.weighty = 0.8d;
            
            JScrollPane sp = new JScrollPane(orgGraphicsTable);
            sp.setPreferredSize(new Dimension(10000, 10000));
    
            graphicsPanel.add(sp, gbc);
            contentPane.add(graphicsPanel);
            
            //Sets up preview pane:
            Box previewBox =  Box.createHorizontalBox();
            previewBox.setOpaque(false);
            BufferJPanel previewPanel = new BufferJPanel(12, 9);
            
            previewPanel.setLedColor(0x66, 0xbb, 0xff);
            previewPanel.setType(CmsNtcipUnitManagementPane.this);
            
            previewPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()),
                            BorderFactory.createLineBorder(Color.BLACK, 2))
            );
                       
            gbc = new GridBagConstraints();
            gbc.gridy = 2;
            gbc.weightx = 1.0d;
            gbc.weighty = 0.65d;
            previewBox.add(previewPanel);
            contentPane.add(previewBox, gbc);
            
            previewPanel.resizeBoard(boardWidth, boardHeight, sizes[0], sizes[1], sizes[2]);

            // Create a preview renderer for this dialog's panel, ending any earlier one
            if (graphicPreviewRenderer != null)
            {
                graphicPreviewRenderer.finish();
            }
            graphicPreviewRenderer = new SequenceRenderer("CmsNtcipUnitPaneGraphicPreviewRenderer", previewPanel, fontManager, drawTime, CmsNtcipUnitManagementPane.this, specialEffects, false);
            graphicPreviewRenderer.setSequence(new BlankSequence(boardWidth, boardHeight));
            graphicPreviewRenderer.start();
            graphicPreviewRenderer.setMinimumDrawDelay(drawTime);
            
            // Adds the Cancel and Select buttons:
            Container c = Box.createHorizontalBox();
            contentPane.add(c);
            c.add(Box.createHorizontalGlue());
            noButton = new JButton(noOption);
            (noButton).addActionListener(this);
            c.add(noButton);
            c.add(Box.createHorizontalStrut(10));
            
            ((yesButton) = new JButton(yesOption)).addActionListener(this);
            c.add(yesButton);
            
            JRootPane rootPane = dialog.getRootPane();
            rootPane.setDefaultButton( yesIsDefault ? yesButton : noButton );
            dialog.pack();
            dialog.setSize(700,300);
        }
        
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            Object source = ev.getSource();
            if(source == yesButton){
                String name = orgGraphicsTable.getValueAt(orgGraphicsTable.getSelectedRow(), 0).toString();
                selectedGraphicName = name;
                yes = true;
                dialog.dispose();
            }
            
            if(source == noButton)
            {
                yes = false;
                dialog.dispose();
            }
        }

        public String getSelectedGraphic(){
            return selectedGraphicName;
        }
        
        public boolean queryUser()
        {
            dialog.setVisible(true);
            return yes;
        }
    }
    
    boolean uploading = false;
    private class MyOrganizationLibrarianPacketHandler extends LibrarianPacketHandler
    {
        
        @Override
        public synchronized void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
        {
            Sequence seq = p.getItem();
            Log.info(LOG_ID, "Got a library item insertion packet for sequence: " + seq);
            SwingUtilities.invokeLater(new LibraryItemInsertionRunnable(seq));
        }
        
        class LibraryItemInsertionRunnable implements Runnable
        {
            // The sequence that we got from the library.
            Sequence seq;
            // The title of that sequence:
            String seqTitle;
            
            public LibraryItemInsertionRunnable(Sequence seq)
            {
                this.seq = seq;
                seqTitle = seq.getTitle();
            }
            
            @Override
            public void run()
            {
               
                if(uploading){
                    uploading = false;                
                          
                    
                    Image orgImage;
                    Object o = getImageFromSequence(seq);
                                     
                    if(o != null && o instanceof Image)
                    {
                        //Get image details/properties:
                        orgImage = (Image) o;
                       
                        //Gather necessary parameters to build an SFM Message:
                        int row = graphicsTable.getSelectedRow();
                        String slot = graphicsTable.getValueAt(row, 0).toString();
                        String number = graphicsTable.getValueAt(row, 1).toString();
                        
                        //Prompts user for graphic name to save:
                        String name = "";
                        String resolution = orgImage.getHeight() + "x" + orgImage.getWidth();
                        LargeOptionDialog dialog = new LargeOptionDialog(CommandCenter.frame, "Enter the graphic name", "", TR.get("Save"), TR.get("Cancel"), true, true);
                       
                        try
                        {
                            if (!dialog.queryUser())
                            {
                                return;
                            } else   name = dialog.getText().trim();  //Trim any extraneous spaces;
                        }
                        catch (Exception e)
                        { 
                            Log.error(LOG_ID, e);
                            alert("There was an error with the graphic name you entered. Please try again.");
                            return;
                        }
                                   
                            
                        //Format image title appropriately:
                        String title = slot + "::::" + number + "::::" + name +"::::" + resolution;
                        
                        //Create final variables to be used in runnable
                        final String numberValue = number + "";
                        final String nameValue = name + "";
                        final String resValue = resolution + "";
                    
                        //Send SFM message to sign:
                        initializeProgressDisplay("Sending \""+name+"\"", 1);
                        final Sequence seq = new Message(orgImage, title, 1000);
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    communicator.putMessage("NTCIP-Graphic-", seq);
                                    displayProgress(++progressValue);
                                    info("The message has been updated in the sign's library.");
                                    graphicsTable.getModel().setValueAt(numberValue, row, 1);
                                    graphicsTable.getModel().setValueAt(nameValue, row, 2);
                                    graphicsTable.getModel().setValueAt(resValue, row, 3);
                                    previewRenderer.setSequence(new NestedSequence(seq));
                                }
                                catch (IOException | ActionFailedException e)
                                {
                                    warn(e);
                                    alert(TR.get("Unable to insert message into ") + CommandCenter.CMS_NAME + TR.get(" library: ") + e.toString());
                                    return;
                                }
                                finally
                                {
                                    clearProgress();
                                }
                            }
                        });
                    }
                    
                    displayProgress(++progressValue);
                    revalidate();    //Refreshes the table display so the user can see updated content.                    
                    
                }
                // If not uploading, preview the fetched graphic.
                else
                {
                    try
                    {
                        
                        Object o = getImageFromSequence(seq);
                        if (o != null && o instanceof Image)
                        {
                            graphicPreviewRenderer.setSequence(new NestedSequence(seq));
                        } else {
                            alert("The selected item does not contain a graphic available for previewing.");
                        }
                     
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                    finally
                    {
                        clearProgress();
                    }
                }
            }
        }
        
        
        @Override
        public void itemListPacket(LibrarianItemListPacket p)
        {
            SwingUtilities.invokeLater(new LibrarianItemListRunnable(p));
        }
        
        final class LibrarianItemListRunnable implements Runnable
        {
            private final LibrarianItemListPacket p;

            public LibrarianItemListRunnable(LibrarianItemListPacket packet)
            {
                this.p = packet;
            }
            
            public void run()
            {
                
                int selectedRow = graphicsTable.getSelectedRow();
                if(selectedRow != -1)
                {
                    GraphicsSelectionDialog gsDialog = new GraphicsSelectionDialog(CommandCenter.frame, "Select a Graphic from the Organization Library to Upload", p.getItems(), "Select", "Cancel", true, false);
                    if(gsDialog.queryUser()) {
                        String selectedGraphic = gsDialog.getSelectedGraphic();
                        try
                        {
                            uploading = true;
                            lp2.requestLibraryItem("", selectedGraphic);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } else {
                    alert(TR.get("Please select the row in the library that contains the slot number where you'd like to store this new graphic, and try again."));
                        clearProgress();
                }
            }

            
        }
        
        
        @Override
        public void errorPacket(LibrarianErrorPacket p)
        {
            alert(TR.get("Error accessing the organization library: ") + p.getError());
            clearProgress();
        }

        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
            Log.info(LOG_ID, "Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
        }

    } // MyOrganizationLibrarianPacketHandler

    public Object getImageFromSequence(Sequence s)
    {        
        //If the sequence is a message, then:
        if(s instanceof Message)
        {
            //Keep digging: 
            Message m = (Message) s;
            MessageData md = m.getData(); 
            if(md instanceof Image)
            {
                return md;
            } else
                return null;   
        }
        
        //Otherwise keep searching through data blocks for a message
        for(Sequence s2 : s.getDataBlocks())
        {
            Object r = getImageFromSequence(s2);
            if(r!=null){
                return r;
            }
        }
        
        return null;
    }
    
    private int locateRow(String title)
    {   
        return -1;
    }
    
    
    private void insertDefaultMessages()
    {
        // Default message:
        try
        {
            communicator.setDefaultMessage(0, new BlankSequence());
        }
        catch (IOException | ActionFailedException ex)
        {
            alert(TR.get("Unable to reinitialize default message: ") + ex);
        }
        displayProgress(++resetProgress);
        
        // Low battery warning message:
        if (SolartechVsAgile.solartech)
        {
            SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
            buf.addStage(new Message(new SfmString(3, new String("\u0003\nCAUTION\n\n")), "", 2000), 2000, 0);
            buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);
            try
            {
                communicator.putMessage("", buf);
            }
            catch (IOException | ActionFailedException ex)
            {
                alert(TR.get("Unable to load low battery warning message: ") + ex);
            }
        }
        displayProgress(++resetProgress);
        
        // Pixel test pattern message:
        try
        {
            communicator.putMessage("", PixelTestPattern.get(boardWidth, boardHeight));
        }
        catch (IOException | ActionFailedException ex)
        {
            alert(TR.get("Unable to load pixel test pattern: ") + ex);
        }
        displayProgress(++resetProgress);
    }    
    
    private static final Color AMBER = new Color(0xbf, 0xa9, 0x00);
    private static final Color GREEN = new Color(0x00, 0xa0, 0x00);
    private static final Color RED   = new Color(0xa0, 0x00, 0x00);

    // This method shows the current battery voltage and power source.
    //
    public void setBatteryVoltageLabel() {
        String color = null;
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        String batteryVoltageString = configurationVariables.get("Battery Voltage");
        try {
        // This throws NullPointerException if "Battery Voltage" was never reported. The catch
        // below hands that, and any unparseable number, to warn, and the label keeps its old text.
        if (batteryVoltageString.equals("N/A")) {
            sb.append("Unavailable");
        } else {
            double voltage = Double.parseDouble(batteryVoltageString);
            // Thresholds: 12.4 V and up is green, 12.0 to 12.4 V is amber, and below 12.0 V is
            // red.
            if (voltage >= 12.4) {
                // The color is written as six hex digits for the HTML style; GREEN becomes
                // "00a000".
                color = String.format("%02x%02x%02x", 
                                      GREEN.getRed(), 
                                      GREEN.getGreen(), 
                                      GREEN.getBlue());
            } else {         
                if (voltage >= 12) {
                    color = String.format("%02x%02x%02x", 
                                          AMBER.getRed(), 
                                          AMBER.getGreen(), 
                                          AMBER.getBlue());     
                } else {      
                    color = String.format("%02x%02x%02x", 
                                          RED.getRed(), 
                                          RED.getGreen(), 
                                          RED.getBlue());
                }
            }
            sb.append("<b style=\"color: #");
            sb.append(color);
            sb.append("\">");
            // The shown reading is cut to 5 characters, for example "12.6789" is shown as "12.67".
            sb.append(batteryVoltageString.length() > 5 ? batteryVoltageString.substring(0,5) : batteryVoltageString);
            sb.append("</b> ");
        }
        String source = configurationVariables.get("Power Source");
        // An empty source adds nothing. A missing (null) source is not equal to "", so it shows as
        // " (null)".
        String sourceText = ("".equals(source) ? "" : " (" + source + ")");
        sb.append(sourceText);
        sb.append("</html>");
        batteryVoltageLabel.setText(sb.toString());
        } catch (Exception ex) {
            warn(ex);
        }
    }

    /** Renders the board. */
    private SequenceRenderer sequenceRenderer = null;

    class MyPacketHandler extends PacketHandler {
        @Override
        public void sequencePacket(SequencePacket packet) {
            // The nested wrapper is what gets rendered; the label text comes from the raw packet
            // sequence.
            Sequence seq = new NestedSequence(packet.getSequence());
            nowPlayingLabel.setText(TR.get("Now Displaying: " + packet.getSequence().getMessageText()));
            // Sequence packets that arrive before the first capabilities packet only update the
            // label, because no renderer exists yet.
            if (sequenceRenderer != null) {
                sequenceRenderer.setSequence(seq);
                sequenceRenderer.reloadSequence(seq);
                sequenceRenderer.setRender(true);
            
                // Measured from the request time stored by update(), when one is pending.
                // (10500 - delay)/1000 is clamped to 1..10; a delay of 0 ms gives 10, 3200 ms
                // gives 7, and 9600 ms or more gives 1.
                if (linkQualitySequenceRequestTime > 0) {
                    long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
                    long quality = Math.max(1, Math.min(10, (10500 - delay)/1000));
                    connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
                }
            }
        }

        @Override
        public void capabilitiesPacket(CapabilitiesPacket packet) {
            // This is a local drawTime that shadows the field of the same name; the field is left
            // unchanged here. hardwareFrameDelay gets the packet's frame delay as a side effect.
            int drawTime = hardwareFrameDelay = packet.frameDelay;

            // sizes is rebuilt on every capabilities packet and filled by getPixelDisplaySizes;
            // indexes 0 to 2 are passed to both panels, so both get the same pixel geometry.
            sizes = new int[3];
            getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);

            boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
            // Each renderer is created and started only once, on the first capabilities packet.
            // Later packets only resize the panel and update the minimum draw delay.
            if (sequenceRenderer == null) {
                sequenceRenderer = new SequenceRenderer("CmsNtcipUnitBoardRenderer", boardDisplayPanel, fontManager, drawTime,
                        CmsNtcipUnitManagementPane.this, specialEffects, false);
                sequenceRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                sequenceRenderer.start();
            }
            sequenceRenderer.setMinimumDrawDelay(drawTime);

            previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
            if (previewRenderer == null) {
                previewRenderer = new SequenceRenderer("CmsNtcipUnitPreviewRenderer", previewPanel, fontManager, drawTime, CmsNtcipUnitManagementPane.this, specialEffects, false);
                previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                previewRenderer.start();
            }
            previewRenderer.setMinimumDrawDelay(drawTime);

            // Label, dimension and library updates touch Swing widgets, so they are queued onto
            // the event dispatch thread. The renderers above are set up on the calling thread.
            SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
        }
    
        // Applies the received capabilities on the GUI thread
        //
        final class CapabilitiesPacketRunnable implements Runnable {
            
            final CapabilitiesPacket packet;
            
            public CapabilitiesPacketRunnable(CapabilitiesPacket packet) {
                this.packet = packet;
            }
            
            @Override
            public void run() {
                // This is an identity comparison with the PROGRESS_INITIATING instance. It only
                // matches if initializeProgressDisplay was passed that same string object.
                if (progressLabel == PROGRESS_INITIATING) {
                    displayProgress(++progressValue);
                }
                boardWidth = packet.boardWidth;
                boardHeight = packet.boardHeight;
                
                int drawTime = hardwareFrameDelay = packet.frameDelay;
                
                resolutionLabel.setText(TR.get(packet.boardWidth + "x" + packet.boardHeight));
                SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                // The library manager may be null, so both of its calls are guarded.
                // SequenceChooser is static and is always updated.
                if (controlCenter.libraryManager != null) controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                
                if (controlCenter.libraryManager != null) {
                    controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);
                }
                
                try {
                    // This runs only after dimensions are known, so the reply's sequence packet is
                    // rendered on a board that is already sized.
                    communicator.requestCurrentlyDisplayingMessage(0);
                } catch (IOException e) {
                    alert(TR.get("Unable to get currently displaying sequence: ") + e.toString());
                }
            }
        }
    }

    public void updateInfoTimeStampLabel() {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        Date d = Calendar.getInstance().getTime();
        lastUpdatedLabel.setText(TR.get("Last Updated: ") + df.format(d));
    }

    JPanel messagesPanel;

    MediaFetcher mediaFetcher;

    private volatile int progressDisplayValue;
    private volatile int currentProgressMax;

    @Override
    public int initializeProgressDisplay(String label, final int max) {
        this.progressLabel = label;
        this.progressValue = 0;
        this.progressMax = max;

        // Busy state is queued to the event dispatch thread. Clicks stay allowed until that
        // runnable runs.
        setGuiBusy(true);

        SwingUtilities.invokeLater(new Runnable() {
           @Override
            public void run() {
                progressBar.setString(label);
                progressBar.setStringPainted(true);
                progressBar.setMinimum(0);
                progressBar.setMaximum(max);
                progressBar.setValue(0);
                // paintImmediately forces the reset bar to show before further queued work.
                progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                // A maximum of 1 shows an indeterminate bar instead of a 0-to-1 fill.
                progressBar.setIndeterminate(max == 1);
            }
        });

        // return the current ID;
        return progressID = (progressID + 1) & 0xFFFFFFF;
    }

    /**
     * Changes the GUI so that the user knows it is busy doing something, or
     * widgets are live again.
     */
    public void setGuiBusy(final boolean busy) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(busy) {
                    mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    allowMouseClicks = false;
                } else {
                    mousePane.setCursor(Cursor.getDefaultCursor());
                    allowMouseClicks = true;
                }
            }
        });
    }

    /**
     * Convenience method to show connection status at the UI.
     * @param info The message describing the status.
     */
    @Override
    public void showConnectingStatus(String info){
        reconnectLabel.setText(info);
    }

	/**
	 * Builds the whole tab: a root grid of status, information, control and message panes, a
	 * status bar along the bottom, and two overlay layers above it. It creates new components each
	 * time, so calling it twice would add a second set.
	 */
	private final void createGuiComponents()
	{
		// glassPane and reconnectLabel point to the same label, so text set through one shows
		// through the other.
		glassPane = reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
		// Layer 1 puts the connecting label above the root pane at the default layer (0), so it
		// covers the whole tab until something hides it.
		add(glassPane, new Integer(1));
		
		rootPane = new JPanel();
		add( rootPane, JLayeredPane.DEFAULT_LAYER );
		rootPane.setLayout(new GridBagLayout());
		rootPane.setOpaque(true);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,5,5,5);
		
		statusPane = new JPanel();
		statusPane.setLayout(new GridBagLayout());
		statusPane.setOpaque(true);
		statusPane.setBorder(BorderFactory.createTitledBorder("Status"));

		// Put status pane in first row, column 0.
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = .5;
		gbc.weighty = .5;
		// The status pane spans columns 0 and 1, over both the info and control panes in row 1.
		gbc.gridwidth = 2;
		rootPane.add(statusPane, gbc);
		
		infoPane = new JPanel();
		infoPane.setOpaque(false);
		infoPane.setLayout(new GridBagLayout());
		infoPane.setBorder(BorderFactory.createTitledBorder("Information"));

		// Put info pane in second row, column 0.
		gbc.gridy = 1;
		gbc.weightx = .35;
		gbc.weighty = .5;
		// gridwidth is reset to 1 here because the shared constraints object still holds the 2 set
		// for the status pane.
		gbc.gridwidth = 1;
		rootPane.add(infoPane, gbc);
		
		controlPane = new JPanel();
		controlPane.setOpaque(false);
		controlPane.setLayout(new GridBagLayout());
		controlPane.setBorder(BorderFactory.createTitledBorder("Control"));

		// Put control pane in second row, column 1.
		gbc.gridx = 1;
		gbc.weightx = .15;
		rootPane.add(controlPane, gbc);
	
		messagePane = new JPanel();
		messagePane.setOpaque(false);
		messagePane.setLayout(new GridBagLayout());
		messagePane.setBorder(BorderFactory.createTitledBorder("Message Center"));

		// Put message pane in the third column, spanning both rows.
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = .5;
		gbc.weighty = 1.0;
		gbc.gridheight = 2;
		rootPane.add(messagePane, gbc);
		
		
		
		// Fill the status pane.
	
		gbc = new GridBagConstraints();

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5,5,5,5);
		JLabel l;
		
		// Now playing panel.
		statusBox1 = new JPanel();
		statusBox1.setLayout(new GridBagLayout());
		statusBox1.setOpaque(false);
		statusBox1.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
		JButton button = new JButton(TR.get("Update"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				update();
			}
			
		});
		
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = .5;
		gbc.weighty = 1;
		statusBox1.add(nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching")), gbc);
		gbc.gridx = 1;
		gbc.weightx = .1;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		statusBox1.add(button, gbc);
		
		// statusPane has its own grid, so row 0 and column 0 here are unrelated to the values just
		// used inside statusBox1.
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.weighty = .05;
		statusPane.add(statusBox1, gbc);
		
		// Last updated label.
		
		lastUpdatedLabel = new JLabel(TR.get("Last Updated: fetching"));
		
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		statusPane.add(lastUpdatedLabel, gbc);

		// Fill the display.
		
		displayBox = Box.createHorizontalBox();
		
		// Both board panels are built with the same 12 by 9 arguments; only the LED colour
		// differs, amber here for the live board and light blue for the preview.
		boardDisplayPanel = new BufferJPanel(12, 9);		
		boardDisplayPanel.setLedColor(0xff, 0xcc, 0x00);
		boardDisplayPanel.setType(this);
		boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(
								BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()),
						BorderFactory.createLineBorder( Color.BLACK, 2 )
					));
		
		displayBox.add(boardDisplayPanel);
		
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 2;
		gbc.weightx = 1;
		gbc.weighty = .3;
		statusPane.add(displayBox, gbc);
		
		// Fill the status info panel.
		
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
		// This EAST anchor replaces the NORTHWEST set above it, so the caption labels sit flush
		// right against the divider.
		gbc.anchor = GridBagConstraints.EAST;
		
		l = new JLabel("Unit Time ");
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
		
		// Vertical line
		Box b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
		b.add(new JLabel(" "));
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		// The divider spans all six caption rows, so rows 0 to 5 must stay in step with the
		// captions and values around it.
		gbc.gridheight = 6;
		statusInfo.add(b, gbc);
		
		// Reset to a single row before adding values, since the divider left gridheight at 6.
		gbc.gridheight = 1;
		gbc.gridx = 2;
		statusInfo.add(unitTimeLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 1;
		statusInfo.add(uptimeLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 2;
		statusInfo.add(batteryVoltageLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 3;
		statusInfo.add(temperatureLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 4;
		statusInfo.add(brightnessLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 5;
		statusInfo.add(gpsLocationLabel = new JLabel(TR.get("fetching")), gbc);
		
		button = new JButton(TR.get("Map It"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				mapIt();
			}
			
		});		
		
		// The Map It button sits in column 3 of the GPS row, because gridy is still 5 from the
		// value label.
		gbc.gridx = 3;
		statusInfo.add(button, gbc);
		
		// Column 0 and row 3 of statusPane, below the now-playing box, the last-updated label and
		// the display box.
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.weightx = 1.0;
		gbc.weighty = .5;
		statusPane.add(statusInfo, gbc);

		// Fill the static info panel.
		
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
		// As in the status info grid, this EAST anchor replaces the NORTHWEST anchor for the
		// caption column.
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
		
		// Vertical line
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
		staticInfo.add(manufacturerLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 1;
		staticInfo.add(modelLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 2;
		staticInfo.add(versionLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 3;
		staticInfo.add(signTypeLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 4;
		staticInfo.add(resolutionLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 5;
		staticInfo.add(signAccessLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		// Row 2 is the only row used in infoPane, so GridBagLayout places the static info panel as
		// if it were the first row.
		infoPane.add(staticInfo, gbc);
		
		
		// Fill the control pane.
		
		button = new JButton(TR.get("Message Settings"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				initializeProgressDisplay(TR.get("Collecting current message settings"), 1);
				// Deferring the work lets the event thread return first, so the progress display
				// set up just before can be painted before messageSettings runs.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run()
					{
						messageSettings(true);
					}
					
				});
			}
			
		});
		
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.gridy = 0;
		gbc.gridx = 0;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("Edit NTCIP Defaults"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// The progress maximum is the number of entries in default_object_info, so
				// editNtcipDefaults is expected to advance one step per default object; an empty
				// list gives a maximum of zero.
				initializeProgressDisplay(TR.get("Collecting current default values"), default_object_info.size());
				// Same deferral as for message settings: the progress display gets a chance to
				// paint before editNtcipDefaults runs on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
				
					@Override
					public void run()
					{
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
			public void actionPerformed(ActionEvent ev)
			{
				viewConnectionLog();
			}
			
		});
		// The button is added but stays disabled, so its listener cannot fire from a click.
		button.setEnabled(false);
		gbc.gridy = 2;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("Reset Controller"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// This deferral has no progress display set up before it; resetController still
				// runs later on the event thread, after this handler returns.
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run()
					{
						resetController();
					}

				});
			}
		});
		
		gbc.gridy = 3;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("Disconnect & Close"));
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				disconnectAndClose();
			}
		});
		
		gbc.gridy = 4;
		controlPane.add(button, gbc);
		
		// Fill the message pane.
		
		gbc = new GridBagConstraints();

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5,5,5,5);
		
		// Now previewing panel.
		nowPreviewingBox = Box.createHorizontalBox();
		nowPreviewingBox.setOpaque(false);
		nowPreviewingBox.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));

		nowPreviewingBox.add(nowPreviewingLabel = new JLabel(TR.get("Now Previewing: ")));

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = .05;
		messagePane.add(nowPreviewingBox, gbc);
		
		// Fill the preview box.
		
		previewBox = Box.createHorizontalBox();
		previewBox.setOpaque(false);

		previewPanel = new BufferJPanel(12, 9);
		
		previewPanel.setLedColor(0x66, 0xbb, 0xff);
		previewPanel.setType(this);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(
								BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()),
						BorderFactory.createLineBorder( Color.BLACK, 2 )
					));

		// Add the preview panel to the box.
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = .15;
		previewBox.add(previewPanel);
		
		// Add the preview box to the second row.
		
		messagePane.add(previewBox, gbc);
		
		// Fill the message table.
		
		messageCenterTables = new JTabbedPane();

		gbc.gridy = 2;
		gbc.weightx = 1.0;
		gbc.weighty = .8;
		messagePane.add(messageCenterTables, gbc);
		
		// Each tab panel gets its GridBagLayout before its setup method fills it.
		messagesPanel = new JPanel();
		messagesPanel.setLayout(new GridBagLayout());
		setupMessageTable(messagesPanel);
		messageCenterTables.addTab("Messages", messagesPanel);
		
		graphicsPanel = new JPanel();
		graphicsPanel.setLayout(new GridBagLayout());
		setupGraphicsTable(graphicsPanel);
		messageCenterTables.addTab("Graphics", graphicsPanel);
		
		
		// Status bar.

		JPanel statusBar = new JPanel();
		gbc = new GridBagConstraints();

		// The status bar spans all three columns of row 2, under every pane above it.
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.SOUTHWEST;

		gbc.gridy = 2;
		gbc.gridx = 0;
		rootPane.add(statusBar, gbc);

		statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

		// Progress bar.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		statusBar.add(progressBar);
		progressBar.setAlignmentY(JProgressBar.TOP_ALIGNMENT);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setStringPainted(false);
		
		// Connection status label.
		connectionStatusLabel = new JLabel("Benchmarking...");
		statusBar.add(connectionStatusLabel);
		connectionStatusLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		
		JPanel mp = mousePane = new JPanel();
		// Layer 2 sits above both the root pane and the connecting label, so this pane is the
		// topmost child of the layered pane.
		add(mp, new Integer(2));
		mp.setVisible(true);
		mp.setLayout(new BoxLayout(mp, BoxLayout.PAGE_AXIS));
		// The colour has zero alpha and the pane is not opaque, so the layer paints nothing and
		// the panes below stay visible.
		mp.setBackground(new Color(0,255,0,0));
		mp.setOpaque(false);
	}

	/**
	 * Static and shared by every instance of this pane; its size sets the progress maximum for the
	 * defaults editor.
	 */
	static final ArrayList<NtcipDefaultObject> default_object_info;

	/**
	 * Builds the graphics tab: a row of actions, a table with Slot, Graphic Number, Graphic Name
	 * and Resolution columns, and a row at the bottom with the update-time label and the
	 * library-load button. The rows start empty and are filled from replies from the unit.
	 */
	private void setupGraphicsTable(final JPanel graphicsPanel) {
		graphicsButtonsBox = new JPanel();
		graphicsButtonsBox.setLayout(new GridBagLayout());
		graphicsButtonsBox.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.2;

		final JButton addButton = new JButton(TR.get("Add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The dialog is opened in a later event-queue task, so the progress display
				// started here can paint before addGraphic begins its work.
				initializeProgressDisplay(
					TR.get("Loading the graphic creation dialog, please wait..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						addGraphic();
					}
				});
			}
		});
		graphicsButtonsBox.add(addButton, gbc);

		final JButton editButton = new JButton(TR.get("Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						editGraphic();
					}
				});
			}
		});
		gbc.gridx = 1;
		graphicsButtonsBox.add(editButton, gbc);

		final JButton deleteButton = new JButton(TR.get("Delete"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						deleteGraphic();
					}
				});
			}
		});
		gbc.gridx = 2;
		graphicsButtonsBox.add(deleteButton, gbc);

		final JButton uploadButton = new JButton(TR.get("Upload a Graphic from Organization Library"));
		uploadButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ev){
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run(){
						uploadGraphic();
					}
				});
			}
		});
		gbc.gridx = 3;
		graphicsButtonsBox.add(uploadButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		graphicsPanel.add(graphicsButtonsBox, gbc);

		Object grphcColNames[] = {"Slot", "Graphic Number", "Graphic Name", "Resolution"};

		// Create empty data
		Object grphcTableData[][] = {};
		// Create a new table instance
		DefaultTableModel model = new DefaultTableModel(grphcTableData, grphcColNames);
		graphicsTable = new JTable(model);
		graphicsTable.setRowMargin(2);
		graphicsTable.setShowHorizontalLines(false);
		graphicsTable.setShowVerticalLines(false);

		graphicsTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener(){
				@Override
				public void valueChanged(ListSelectionEvent e){
					if (!e.getValueIsAdjusting()) {
						try {
							if(graphicsTable.getSelectedRow() == -1) {
								return;
							}

							Object item = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 1);

							// Column 1 (graphic number) marks an unused slot with the literal
							// "(empty)"; such a row only blanks the preview and sends no request
							// to the unit. The null check below runs after toString(), so a null
							// cell here would throw first.
							if(item.toString().equals("(empty)")) {
								previewRenderer.setSequence(new BlankSequence());
								return;
							}

							if(item == null || item.toString().isEmpty()) {
								return;
							}

							setGuiBusy(true);

							String slot     = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 0).toString();
							String number   = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 1).toString();
							String name     = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 2).toString();
							String resolution = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 3).toString();

							// The four visible columns are joined with "::::" into the title
							// passed to requestMessage. For example, slot 3, number 12, name
							// Arrow, resolution 48x96 gives "3::::12::::Arrow::::48x96". The
							// separator and the column order must match whatever the reply
							// handling splits on.
							String title = slot + "::::" + number + "::::" + name + "::::" + resolution;

							// Can't afford to reset this progressbar if it's
							// already going
							if(progressMax == -1) {
								initializeProgressDisplay(TR.get("Fetching ") + title, 1);
							}

							communicator.requestMessage("NTCIP-Graphic-", title);
							revalidate();

						} catch (IOException ex) {
							alert(TR.get("Error fetching message: ") + ex);
							warn(ex);
						} finally {
							// Runs on success, on IOException and on the early returns inside the
							// try. Every exit from a real selection therefore clears the progress
							// display, including a fetch that was only sent and has not yet been
							// answered.
							clearProgress();
						}
					}
				}
			});

		gbc = new GridBagConstraints();
		gbc.fill                = GridBagConstraints.BOTH;
		gbc.anchor              = GridBagConstraints.NORTH;
		gbc.insets              = new Insets(15, 15, 15, 15);
		gbc.gridy               = 1;
		gbc.weightx             = 1.0;
		gbc.weighty             = 0.8;

		JScrollPane sp = new JScrollPane(graphicsTable);
		// This oversized preferred size, combined with weighty 0.8, makes the scroll pane take up
		// all the space the panel has left.
		sp.setPreferredSize(new Dimension(10000, 10000));
		graphicsPanel.add(sp, gbc);

		JPanel bottomButtonsBox = new JPanel();
		bottomButtonsBox.setLayout(new GridBagLayout());
		bottomButtonsBox.setOpaque(false);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;

		timeGraphicsUpdated = new JLabel();

		bottomButtonsBox.add(timeGraphicsUpdated, gbc);

		JButton loadGraphicsButton = new JButton(TR.get("Load Graphics From Sign Library"));
		loadGraphicsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				initializeProgressDisplay(
					TR.get("Checking for user graphic preferences..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Replaces the preferences caption set at the button press. The library
						// list is requested asynchronously, and its result is handled elsewhere.
						initializeProgressDisplay(
							TR.get("Fetching graphics from the sign library..."), 1);
						try{
							librarian.requestLibraryItemList("Graphics");
						}catch(IOException e){
							e.printStackTrace();
						}

					}
				});
			}
		});
		gbc.gridx = 1;
		bottomButtonsBox.add(loadGraphicsButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.PAGE_START;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridx   = 0;
		gbc.gridy   = 2;
		graphicsPanel.add(bottomButtonsBox, gbc);

		graphicsPanel.revalidate();
		graphicsPanel.repaint();
	}

	/**
	 * Builds the messages tab in the same layout as the graphics tab. Its table has Number,
	 * Message Text, Owner and Run Priority columns, with auto-resize turned off so that wide text
	 * scrolls sideways instead of squeezing the columns.
	 */
	private void setupMessageTable(final JPanel messagesPanel) {
		messageButtonsBox = new JPanel();
		messageButtonsBox.setLayout(new GridBagLayout());
		messageButtonsBox.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;

		final JButton addButton = new JButton(TR.get("Add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				initializeProgressDisplay(
					TR.get("Loading the message creation dialog, please wait..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						addMessage();
					}
				});
			}
		});
		messageButtonsBox.add(addButton, gbc);

		final JButton editButton = new JButton(TR.get("Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						editMessage();
					}
				});
			}
		});
		gbc.gridx = 1;
		messageButtonsBox.add(editButton, gbc);

		final JButton deleteButton = new JButton(TR.get("Delete"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						deleteMessage();
					}
				});
			}
		});
		gbc.gridx = 2;
		messageButtonsBox.add(deleteButton, gbc);

		final JButton activateButton = new JButton(TR.get("Activate"));
		activateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						activateMessage();
					}
				});
			}
		});
		gbc.gridx = 3;
		messageButtonsBox.add(activateButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.PAGE_START;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		messagesPanel.add(messageButtonsBox, gbc);

		Object msgColNames[] = {"Number", "Message Text", "Owner", "Run Priority"};

		// Create empty data
		Object msgTableData[][] = {};
		// Create a new table instance
		DefaultTableModel model = new DefaultTableModel(msgTableData, msgColNames);
		messagesTable = new JTable(model);
		messagesTable.setRowMargin(2);
		messagesTable.setShowHorizontalLines(false);
		messagesTable.setShowVerticalLines(false);
		messagesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		messagesTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e){
					if (!e.getValueIsAdjusting()) {
						// Reads of the selected row and its cells are done while holding the
						// table's monitor. Any code that rebuilds the message rows should lock
						// messagesTable too, so the row index stays valid between getSelectedRow
						// and getValueAt.
						synchronized(messagesTable) {
							if(messagesTable.getSelectedRow() != -1) {
								Object item = messagesTable.getValueAt(
									messagesTable.getSelectedRow(), 1);

								// As in the graphics table, "(empty)" in the text column marks an
								// unused slot and only blanks the preview.
								if(item.toString().equals("(empty)")) {
									previewRenderer.setSequence(new BlankSequence());
									return;
								}

								if(item == null || item.toString().isEmpty()) {
									return;
								}

								setGuiBusy(true);

								String title = item.toString();
								initializeProgressDisplay(TR.get("Fetching ") + title, 1);

								// The message is requested by its number from column 0, prefixed
								// with "NTCIP Library-3-". The text in column 1 is used only for
								// the progress caption.
								communicator.getMessage("Working", "NTCIP Library-3-" +
									messagesTable.getValueAt(messagesTable.getSelectedRow(), 0));
							}
						}
					}
				}
			});

		gbc = new GridBagConstraints();
		gbc.fill                = GridBagConstraints.BOTH;
		gbc.anchor              = GridBagConstraints.NORTH;
		gbc.insets              = new Insets(15, 15, 15, 15);
		gbc.gridy               = 1;
		gbc.weightx             = 1.0;
		gbc.weighty             = 0.8;

		JScrollPane sp = new JScrollPane(messagesTable);
		sp.setPreferredSize(new Dimension(10000, 10000));
		messagesPanel.add(sp, gbc);

		JPanel bottomButtonsBox = new JPanel();
		bottomButtonsBox.setLayout(new GridBagLayout());
		bottomButtonsBox.setOpaque(false);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;

		timeMessagesUpdated = new JLabel();
		bottomButtonsBox.add(timeMessagesUpdated, gbc);

		JButton loadMessagesButton = new JButton(TR.get("Load Messages From Sign Library"));
		loadMessagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				initializeProgressDisplay(
					TR.get("Checking for user message preferences..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						boolean messages_loaded = false;
						try {
							// Asks the unit for its stored message slot preferences. The reply is
							// expected to fill prefs and notify prefsWaitLock, ending the wait
							// early.
							MsgUserMessageSlotPrefs msg = new MsgUserMessageSlotPrefs(true);
							solarnetControlProtocol.sendMessage(msg);
							synchronized (prefsWaitLock) {
								// Waits at most 5000 ms. A timeout is not an error: the code
								// carries on with whatever prefs holds, and a null or empty array
								// leads to the no-preferences dialog.
								prefsWaitLock.wait(5000);
							}

							// Advances the count set up by initializeProgressDisplay(..., 1) at
							// the button press. The pre-increment takes the -1 "idle" value to 0
							// if no display was active.
							displayProgress(++progressValue);

							if(prefs == null || prefs.length == 0) {
								RadioSelectionDialog dialog = new RadioSelectionDialog();
								String choice = dialog.getSelection("No Message Slot Preferences Found For This Unit. If you'd like, you can modify which slots we'll look for messages in on the sign. This can reduce the amount of time it takes messages to load into your library list and make it easier to see relevant messages.", "Select", new String[]{"Select message slots", "Use the Defaults"});
								// A null choice, meaning the dialog was closed, skips the switch.
								// messages_loaded stays false, so the default load still runs.
								if(choice != null) switch(choice) {
									case "Select message slots":
										// messageSettings(false) takes over loading, so
										// messages_loaded is set to skip loadMessages below. This
										// avoids fetching the messages twice.
										messageSettings(false);
										messages_loaded = true;
										break;
									// This case falls into default on purpose. Any answer other
									// than choosing slots uses the default slots, up to 100.
									case "Use the Defaults":
									default:
										info("All message slots up to a maximum of 100 will be used. This can be changed at any time in Message Settings.");
								}
							}

						} catch(Exception e) {
							info("Message slot preferences couldn't be retrieved. Using the default message slots.");
						}

						// Reached after every outcome except an explicit slot selection, so one
						// press of the button always ends with the messages being loaded.
						if(!messages_loaded) {
							initializeProgressDisplay(
								TR.get("Fetching messages from the sign library..."), 1);
							loadMessages();
						}
					}
				});
			}
		});
		gbc.gridx = 1;
		bottomButtonsBox.add(loadMessagesButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.PAGE_START;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridx   = 0;
		gbc.gridy   = 2;
		messagesPanel.add(bottomButtonsBox, gbc);

		messagesPanel.revalidate();
		messagesPanel.repaint();
	}

	/**
	 * Asks the second librarian for its list of items. The result arrives asynchronously, and an
	 * IOException is only printed.
	 */
	protected void uploadGraphic() {
		try{
			lp2.requestItemList();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	protected void deleteGraphic() {
	}

	protected void editGraphic() {
	}

	HashMap<NtcipDefaultObject, String> map_defaults = new HashMap<>();

	public static final class NtcipDefaultObject {
		String parameter;
		String description;
		String default_value;
		String[] accepted_values;

		public NtcipDefaultObject(String parameter, String description,
				String default_value, String[] accepted_values) {
			this.parameter = parameter;
			this.description = description;
			this.default_value = default_value;
			this.accepted_values = accepted_values;
		}
	}

	protected void addGraphic() {
		if (graphicsTable.getSelectedRow() != -1) {
			ImageRequester r = new ImageRequester() {

				@Override
				public void handleImage(Image image) {
					if (image != null) {
						final int row = graphicsTable.getSelectedRow();
						String slot = graphicsTable.getValueAt(row, 0)
								.toString();
						String number = "";
						String name = "";
						final String resolution = image.getHeight() + "x"
								+ image.getWidth();
						LargeOptionDialog dialog = new LargeOptionDialog(
								CommandCenter.frame,
								"Enter the graphic number", "",
								TR.get("Save"), TR.get("Cancel"), true, true);
						try {
							if (dialog.queryUser()) {
								number = dialog.getText().trim();
							} else {
								return;
							}
						} catch (Exception e) {
							Log.error(LOG_ID, e);
							alert("There was an error with the graphic number you entered. Please try again.");
							return;
						}
						dialog = new LargeOptionDialog(CommandCenter.frame,
								"Enter the graphic name", "", TR.get("Save"),
								TR.get("Cancel"), true, true);
						try {
							if (dialog.queryUser()) {
								name = dialog.getText().trim();
							} else {
								return;
							}
						}

						catch (Exception e) {
							Log.error(LOG_ID, e);
							alert("There was an error with the graphic name you entered. Please try again.");
							return;
						}
						// The slot, number, name and resolution travel together in the message
						// title, separated by "::::". The resolution is written height first, then
						// width.
						final String title = slot + "::::" + number + "::::"
								+ name + "::::" + resolution;
						final String numberValue = number + "";
						final String nameValue = name;
						final String resValue = resolution;
						initializeProgressDisplay(
								"Sending \""
										+ name + "\"", 1);
						// The image is wrapped as a single-frame message so putMessage can carry
						// it; 1000 is passed as the display time.
						final Sequence seq = new Message(image, title, 1000);
						// The send runs later on the event thread so the progress display set up
						// above can appear first; row is captured now, so a later change of
						// selection does not move the table update.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									communicator.putMessage("NTCIP-Graphic-",
											seq);
									// The progress is advanced only after a successful send; on
									// failure the finally block still clears it.
									displayProgress(++progressValue);
									CmsNtcipUnitManagementPane.this
											.info("The message has been updated in the sign's library.");
									graphicsTable.getModel().setValueAt(
											numberValue, row, 1);
									graphicsTable.getModel().setValueAt(
											nameValue, row, 2);
									graphicsTable.getModel().setValueAt(
											resValue, row, 3);
									previewRenderer.setSequence(new NestedSequence(seq));
									
								} catch (IOException | ActionFailedException e) {
									CmsNtcipUnitManagementPane.this.warn(e);
									CmsNtcipUnitManagementPane.this
											.alert(TR.get("Unable to insert message into ")
													+ CommandCenter.CMS_NAME
													+ TR.get(" library: ")
													+ e.toString());
									return;
								} finally {
									CmsNtcipUnitManagementPane.this
											.clearProgress();
								}
							}
						});
					}
				}
			};

			getImage(TR.get("Create Graphic"), r, null);
			displayProgress(++progressValue);
			revalidate();
		} else {
			alert(TR.get("Please select the row in the library that contains the slot number"
					+ " where you'd like to store this new graphic."));
			clearProgress();
		}
	}

	protected void addMessage() {

		if (messagesTable.getSelectedRow() != -1) {
			getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());

			displayProgress(++progressValue);
			revalidate();
		} else {
			alert(TR.get("Please select the row in the library that contains the slot number where you'd like to store this new message."));
			clearProgress();
		}

	}

	class SequenceRequesterHandler implements SequenceRequester {

		String seqTitle;

		public SequenceRequesterHandler(String title) {
			seqTitle = title;
		}

		public SequenceRequesterHandler() {
		}

		@Override
		public boolean handleRequestedSequence(final Sequence sequence) {
			if (sequence != null) {
				CmsNtcipUnitManagementPane.this
						.initializeProgressDisplay(
								"Sending \"" + sequence.getTitle()
										+ "\"", 1);
				// the title is the library slot of the selected row
				final String title = "NTCIP Library-3-"
						+ messagesTable
								.getValueAt(messagesTable.getSelectedRow(),
										0)
								.toString();
				if(sequence instanceof SequenceBuffer) ((SequenceBuffer)sequence).setTitle(title);
	
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							communicator.putMessage("Working", sequence);
							displayProgress(++progressValue);
							info("The message has been updated in the sign's library.");
						} catch (IOException | ActionFailedException e) {
							warn(e);
							alert(TR.get("Unable to insert message into ")
									+ CommandCenter.CMS_NAME
									+ TR.get(" library: ") + e.toString());
							return;
						} finally {
							clearProgress();

						}
					}
				});
			}
			return true;
		}
	}

	protected void editMessage() {
		if (messagesTable.getSelectedRow() != -1) {
			Object selectedValue = messagesTable.getValueAt(
					messagesTable.getSelectedRow(), 1);

			// Column 1 holds the message text, or "(empty)" for an unused slot. Editing an empty
			// slot becomes creating a new message there.
			if (selectedValue.equals("(empty)")) {
				addMessage();
				return;
			}

			// The slot is parsed as an integer, so a non-numeric slot cell throws
			// NumberFormatException before any request is made.
			final String title = "NTCIP Library-3-"
					+ Integer.parseInt(messagesTable
							.getValueAt(messagesTable.getSelectedRow(), 0)
							.toString());

			initializeProgressDisplay("Fetching \"" + title
					+ "\"", 1);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {

						// A null reply means the message is being fetched; it opens when it arrives
						// (MyMessageBoardManager.message).
						Sequence m = communicator.getMessage("Working", title);

						if (m != null) {
							displayProgress(++progressValue);

							getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(title), m);
						} else {
							messageToEdit = title;
						}
					} catch (Exception ex) {
						alert(TR.get("Cannot edit message: ") + ex);
						return;
					} finally {
						clearProgress();
					}
				}
			});
		} else {
			alert(TR.get("You must select a message before you can edit it."));
		}

	}

	protected void deleteMessage() {
		if (messagesTable.getSelectedRow() != -1) {
			Object selectedValue = messagesTable.getValueAt(
					messagesTable.getSelectedRow(), 1);
			String title = selectedValue.toString();
			if (title.equals("(empty)")) {
				alert("No message exists in this slot.");
				return;
			}

			final String slot = messagesTable
					.getValueAt(messagesTable.getSelectedRow(), 0).toString();

			int selected = JOptionPane
					.showOptionDialog(
							this,
							TR.get("Are you sure that you want to delete the selected message from the sign?"),
							TR.get("Choose"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new String[] {
									TR.get("Cancel"), TR.get("Delete") }, null);

			// option 0 is "Cancel"; closing the window (-1) cancels too
			if (selected != 1)
				return;

			initializeProgressDisplay(
					TR.get("Deleting") + " \""
							+ title + "\"", 2);
			displayProgress(++progressValue);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// Progress is cleared only when the delete fails; after a successful
						// delete the display is left as is.
						communicator.deleteMessage("Working",
								"NTCIP Library-3-" + slot);

					} catch (IOException ex) {
						warn(ex);
						alert("The sign would not allow the message to be removed. "
								+ ex);
						clearProgress();
					}
				}
			});

		} else {
			alert(TR.get("You must select a message in order to delete it."));
		}
	}

	protected void activateMessage() {
		try {
			if (messagesTable.getSelectedRow() != -1) {
				final Object selectedValue = messagesTable.getValueAt(
						messagesTable.getSelectedRow(), 1);

				final String slot = "NTCIP Library-3-"
						+ messagesTable
								.getValueAt(messagesTable.getSelectedRow(), 0)
								.toString();

				if (selectedValue.toString().equals("(empty)")) {
					int selected = JOptionPane
							.showOptionDialog(
									this,
									TR.get("No message stored in this slot. Activate blank message?"),
									TR.get("Choose"),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									new String[] { TR.get("Cancel"),
											TR.get("Yes") }, null);

					// option 0 is "Cancel"; closing the window (-1) cancels too
					if (selected != 1)
						return;
					initializeProgressDisplay(
							TR.get("Blanking the sign panel"), 2);
					displayProgress(++progressValue);
					// Blanking runs directly on the calling thread, unlike the non-empty branch,
					// which defers its request.
					communicator.setDefaultMessage(0, new BlankSequence());
				} else {
					initializeProgressDisplay(TR.get("Activating the message ")
							+ " \"" + selectedValue.toString() + "\"", 2);
					displayProgress(++progressValue);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							// The activated message is rebuilt from the column 1 text and titled
							// with the library slot name.
							Message message = new Message(new MultiString(
									selectedValue.toString()), slot, 1);
							try {
								communicator.setDefaultMessage(0, message);
							} catch (Exception e) {
								alert(TR.get("Unable to set the message as default on the unit: ")
										+ e.toString());
							}
						}
					});
				}

				// The finally block below clears the progress right after this step, before the
				// deferred activation has run.
				displayProgress(++progressValue);
			} else {
				alert(TR.get("Please select a message to activate first."));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			alert(TR.get("Message activation not successful: ")
					+ ex.toString());
		} finally {
			clearProgress();
		}
	}

	protected void disconnectAndClose() {
		close();
	}

	protected void resetController() {
		if (infoDaemon == null) {
			JOptionPane
					.showMessageDialog(this,
							TR.get("Unable to reboot the machine because we are not connected to it."));
			return;
		}

		try {
			infoDaemon.rebootMachine();
			// A short pause after sending the reboot command; the GUI is then marked busy because
			// the unit is going down.
			Utilities.sleep(100);

			clearProgress();
			info(TR.get("Sent Reboot command to unit."));
			setGuiBusy(true);

		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this,
					TR.get("Unable to reboot unit: ") + ex);

		}

	}

	protected void viewConnectionLog() {

	}

	protected void editNtcipDefaults() {
		try {

			// Only parameters the unit reports a value for enter map_defaults. Entries from
			// earlier calls stay in the map even if the unit no longer reports them.
			for (NtcipDefaultObject ndo : default_object_info) {
				String value = communicator.getConfigurationVariable(ndo.parameter);
				if (value != null) {
					map_defaults.put(ndo, value);
					displayProgress(++progressValue);
				}
			}
			clearProgress();

			ArrayList<String> list = new ArrayList<>();
			for (Map.Entry<NtcipDefaultObject, String> entry : map_defaults.entrySet()) {
				list.add(entry.getKey().parameter + ": " + entry.getValue());
			}
			// HashMap order is arbitrary, so the list is sorted to give a stable order in the
			// dialog.
			Collections.sort(list);

			RadioSelectionDialog dialog = new RadioSelectionDialog();
			String choice = dialog.getSelection("Select a default value to edit.", "Select", ListConverter.ConvertString.listToFixed(list));
			if (choice != null) {
				for (Map.Entry<NtcipDefaultObject, String> entry : map_defaults.entrySet()) {
					// The chosen entry has the form "parameter: value", so the text before the
					// first ':' must equal the parameter name; a parameter containing ':' would
					// never match.
					if (entry.getKey().parameter.equals(choice.substring(0, choice.indexOf(":")))) {
						String[] list2 = entry.getKey().accepted_values;

						if (list2 != null && !list2.equals("null")) {
							String new_value = "";
							if (list2[0].startsWith("INPUT")) {
								// The range is encoded in the first accepted value as
								// "INPUT...::::begin-end". The bounds are read between "::::" and
								// the first '-', so a negative lower bound cannot be expressed.
								// Example: "INPUT::::1-10" gives 1 and 10 and an array of 10
								// values.
								int begin_index = Integer.parseInt(list2[0].substring(list2[0].indexOf("::::") + 4, list2[0].indexOf("-")));
								int end_index = Integer.parseInt(list2[0].substring(list2[0].indexOf("-") + 1, list2[0].length()));

								// If end is below begin the array length is zero or negative; a
								// negative length throws NegativeArraySizeException.
								int[] acceptable_values = new int[end_index - begin_index + 1]; //fills in all the values of the range
								for (int i = begin_index; i <= end_index; i++) {
									acceptable_values[i - begin_index] = i;
								}
								RangeEntryDialog re_dialog = new RangeEntryDialog();
								String user_entry = re_dialog.getEntry("Enter a numerical value between " + begin_index + " and " + end_index, "Save", acceptable_values);
								if (!(user_entry == null)) {
									new_value = user_entry;
								}

							} else {
								if (list2[0].startsWith("RETRIEVE")) {
									String font_info = communicator.getConfigurationVariable("Font Info");
									if (font_info.contains("~")) {
										// Font info from the unit is a '~'-separated list; each
										// item is expected as "value::::friendly name", the same
										// layout as the static accepted values.
										list2 = font_info.split("~");
									} else {
										// With a single entry only slot 0 is replaced, so any
										// further static entries stay in the list and are still
										// offered below.
										list2[0] = font_info; // only one value returned, store in string[] appropriately without tilde delimiters
									}
								}

								// parse the strings now in list2 to split out friendly names
								final String[] friendly_names = new String[list2.length];
								for (int i = 0; i < friendly_names.length; i++) {
									// Items without "::::" have indexOf return -1, so the whole
									// string (from index 3) minus its first three characters
									// becomes the friendly name.
									friendly_names[i] = list2[i].substring(list2[i].indexOf("::::") + 4, list2[i].length());
								}
								DropDownSelectionDialog dd_dialog = new DropDownSelectionDialog();
								String match = dd_dialog.getSelection("Select the new default value.", "Save", friendly_names);
								for (String s : list2) {
									// Reverse lookup from the friendly name back to the stored
									// value; if several items share a name the last one wins. A
									// null match leaves new_value empty and nothing is sent.
									if (s.substring(s.indexOf("::::") + 4, s.length()).equals(match)) {
										new_value = s.substring(0, s.indexOf("::::"));
									}

								}
							}
							if (!new_value.isEmpty()) {
								String result;
								String friendly_choice_name = choice.substring(0, choice.indexOf(":"));
								initializeProgressDisplay("Updating the default value for " + friendly_choice_name, 1);
								try {
									// The change request travels as a configuration-variable read
									// whose name packs the command, the full "parameter: value"
									// choice and the new value, separated by "::::". The unit
									// answers "success", "failure" or other text.
									result = communicator.getConfigurationVariable("NTCIP-default-change::::" + choice + "::::" + new_value);
									displayProgress(++progressValue);
								} catch (Exception e) {
									result = e.getMessage();
									clearProgress();
								}
								// If the exception carried no message, result is null and this
								// comparison throws.
								if (result.equals("success")) {
									info("Successfully updated " + friendly_choice_name + " to " + new_value);
								} else {
									if (result.equals("failure")) {
										alert("The sign was not able to update the default value.");
									} else {
										alert("The sign was not able to update the default value. " + result);
									}
								}
							}
						} else {
							alert("Error populating the available default values.");
						}
					}
				}
			}
		} catch (IOException e) {
			alert(TR.get("Unable to retrieve NTCIP default values: ") + e);
			clearProgress();
		}
	}

	protected void mapIt() {
		try {
			String gpsData = "";

			// gpsData is always empty here, so this method returns at once and never opens a map.
			if (gpsData == null || "".equals(gpsData) || "No Fix".equals(gpsData) || "N/A".equals(gpsData) || gpsData.indexOf(',') == -1)
				return;

			// A reading is expected as "latitude, longitude" separated by a comma and a space.
			String[] data = gpsData.split(", ");

			if (data.length < 2) {
				showText(TR.get("Unable to map location: bad data.") + " (\""
						+ gpsData + "\")");
				return;
			}

			StringBuffer url = new StringBuffer();

			url.append("http://maps.google.com/maps?q=");
			url.append(formatGpsReadingForGoogle(data[0], true)); // LAT
			url.append('+');
			url.append(formatGpsReadingForGoogle(data[1], false)); // LON

			Desktop.getDesktop().browse(new URI(url.toString()));
		} catch (Exception ex) {
			showText(TR.get("Unable to launch web browser:") + " " + ex);
		}

	}

	/**
	 * Turns a signed GPS reading into a hemisphere-suffixed value and inserts
	 * a decimal point before the last six digits.
	 * 
	 * @param r the reading.
	 * @param lat true for a latitude, false for a longitude.
	 */
	private String formatGpsReadingForGoogle(String r, boolean lat) {
		// An empty reading throws here, since substring(0, 1) needs at least one character.
		String first = r.substring(0, 1);
		// Latitude maps '-' to "s" and anything else to "n"; longitude maps '-' to "w" and
		// anything else to "e". A leading '+' or '-' is stripped, an unsigned reading keeps all
		// its digits.
		r = (lat) ? (first.equals("-")) ? r.substring(1) + "s" : (first
				.equals("+")) ? r.substring(1) + "n" : r + "n" : (first
				.equals("-")) ? r.substring(1) + "w" : (first.equals("+")) ? r
				.substring(1) + "e" : r + "e";

		// The hemisphere letter is already appended, so the decimal point goes before the last six
		// digits plus that letter. Example: "-3012345678" becomes "3012345678s", dp is 4, giving
		// "3012.345678s". Readings of six or fewer digits make dp negative and substring throws.
		int dp = r.length() - 7;

		return r.substring(0, dp) + "." + r.substring(dp);

	}
    
    /**
     * Asks the unit for the status variables and the current message. Replies arrive
     * asynchronously, so this method only sends the requests.
     */
    private void update()
    {
        try
        {            
            communicator.requestConfigurationVariable("Uptime");
            communicator.requestConfigurationVariable("Battery Voltage");
            communicator.requestConfigurationVariable("Temperature");
            communicator.requestConfigurationVariable("Location");
            communicator.requestConfigurationVariable("Raw Photocell Reading");
            communicator.requestConfigurationVariable("Current Photocell Limits");
            communicator.requestConfigurationVariable("Power Source");

            communicator.requestCurrentlyDisplayingMessage(0);

            updateInfoTimeStampLabel();
            infoDaemon.getTime();
            // Stamped right before the blank-message request so any elapsed time is measured from
            // the moment of sending.
            linkQualitySequenceRequestTime = System.currentTimeMillis();
            communicator.requestMessage("","_blank");

        }
        catch (IOException ex)
        {
            connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
        }
        catch (Exception ex)
        {
            alert(TR.get("Unable to refresh unit information: ") + ex);
        }
    }

    public void doLayout()
    {
        Rectangle r = getBounds();
        // Children are placed at y = 0 so they fill this pane from its own top edge, whatever this
        // pane's offset in its parent.
        r.y = 0;
        if (rootPane != null) rootPane.setBounds(r);
        if (glassPane != null) glassPane.setBounds(r);
        if (mousePane != null) mousePane.setBounds(r);
    }
    
    /***************
     * MediaFetcher methods
     */
    
    public void getNewSequence(String prompt, final SequenceRequester r)
    {
        new MessageCompositionFrame(this, boardWidth, boardHeight,dataSourcesListModel,fontManager,r,this);
    }

    /**
     * Edits the message text of an NTCIP library slot and hands the result back as a
     * NestedSequence. Memory type is fixed at 3. The slot comes from the selected table row, or is
     * 1 when no row is selected.
     */
    public void getSequence(String prompt, SequenceRequester r, Sequence sequence)
    {
    	int memType = 3;
		int slot = 1;       			
    	if(messagesTable.getSelectedRow() != -1){
    		// The slot is the selected row's first column parsed as an integer. This runs outside
    		// the try, so a non-numeric cell throws out of the method.
    		slot = Integer.parseInt(messagesTable.getModel().getValueAt(messagesTable.getSelectedRow(), 0).toString());
    	}
    	String message_text = null;
    	// If several blocks hold a MultiString message, the last one found wins. Without any, the
    	// sequence's own message text is used.
    	for(Sequence b : sequence.getDataBlocks()){
    		if(b instanceof Message && ((Message)b).getData() instanceof MultiString) 
    			message_text = ((Message)b).getData().toString();
    	}
    	if(message_text == null){
    		message_text = sequence.getMessageText();
    	}
		LargeOptionDialog dialog = new LargeOptionDialog(CommandCenter.frame, prompt, message_text, TR.get("Save Changes"), TR.get("Cancel"), true, true);
        try
        {
            if (dialog.queryUser())
            {
            	 // The title encodes memory type and slot, e.g. slot 5 gives "NTCIP Library-3-5".
            	 String title = "NTCIP Library-" + memType + "-" + slot;
            	NestedSequence seq = new NestedSequence(new Message(new MultiString(dialog.getText().trim())));
    			seq.setTitle(title);
                // Called only when the user saves. Cancelling returns without calling the
                // requester.
                r.handleRequestedSequence(seq);
            }
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, e);
        }
        finally
        {
            // Runs on save, cancel and error alike, so the progress bar never stays busy after
            // this dialog.
            clearProgress();
        }
    }
        
    public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler)
    {
        // Line effects are offered only when the librarian speaks protocol version 9 or later.
        // Otherwise null is passed.
        new AnnotationEditingDialog(CommandCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, (librarian.getProtocolVersion() >= 9 ? lineEffects : null), r, ler);
    }
    
    public void getLineEffects(LineEffects defaults, LineEffectsRequester r)
    {
        new LineEffectsDialog(CommandCenter.frame, this).editLineEffects(defaults, r);
    }

    public void getLibrarySequence(String prompt, SequenceRequester r)
    {
        SequenceChooser.chooseMessage(r, boardWidth, boardHeight, hardwareFrameDelay);
    }
    
    public void getString(String prompt, TextRequester r, String text)
    {
        r.handleText(JOptionPane.showInputDialog(null, prompt, text));
    }
    
    public void getMultiString(String prompt, TextRequester r)
    {

    }

    public void getString(javax.swing.JComponent parent, String prompt, TextRequester r, String text)
    {
        r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
    }

    public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps)
    {
        ScrollingTextDialog d = new ScrollingTextDialog(CommandCenter.frame, this, fontManager, boardWidth, r, top, scroll, bottom, pps);
        d.show();
    }
    
    public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c)
    {
    	
    }
    
    public void getSchedule(int interfaceType, Schedule s, Calendar c, ScheduleRequester r)
    {
    }

    public void getImage(String prompt, ImageRequester r, Image image)
    {
    	int type = 0;
    	
    	if (boardWidth <= 60 && boardHeight <= 40)
    	{
    	    if (boardWidth > 100 || boardHeight > 80) type = 2;
    	}
        else type = 1;
    	
        if (image == null)
            new ImageEditingFrame(this, r, true, type, fontManager, boardWidth, boardHeight, false);
        else
            new ImageEditingFrame(this, r, type, fontManager, image);
    }

    public void getDynamicString(String prompt, TextRequester r, String ds)
    {
        new DynamicTextEditorFrame(this, this, r, dataSourcesListModel, boardWidth, boardHeight, fontManager, ds);
    }

    public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds)
    {
        new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
    }

    public void getLongString(String prompt, TextRequester r)
    {

    }

    public void getTextAreaBlock(String prompt)
    {

    }

    public void showText(String text) 
	{ 
		alert(text); 
	}
    
    public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r)
    {
 		// Buttons are ordered cancel, ok, so index 1 is ok. Every other return value,
 		// including -1 from closing the window, goes to chosenCancel.
 		if (JOptionPane.showOptionDialog(null,prompt,TR.get("Choose"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[] { cancel, ok },null) != 1)
        {
            r.chosenCancel();
        }
        else
        {
            r.chosenOK();
        }
    }

    public void showTemporaryText(String text)
    {
		
    }
    
    private volatile int clearProgressOnDisplay = -1;
    
    /**
     * Runs on the event thread. It applies the value stored by displayProgress, and it performs
     * any clear that displayProgress deferred.
     */
    private final Runnable progressRunnable = new Runnable()
        {
            public void run()
            {
            	// Paints only if progressMax has not changed since displayProgress ran. A queued
            	// update from an earlier operation is dropped instead of painted onto a new one.
            	if (currentProgressMax == progressMax)
                {
                    progressBar.setValue(progressDisplayValue);
                    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                }
                // The clear happens here, after the final value is painted, so the full bar is
                // shown before reset. The field is copied and reset first, so the clear runs once
                // per request.
                if (clearProgressOnDisplay != -1)
                {
                    int id = clearProgressOnDisplay;
                    clearProgressOnDisplay = -1;
                    clearProgress(id);
                }
            }
        };
    
    /**
     * Stores the value and hands painting to the event thread. Values at or above progressMax also
     * schedule a clear of the current progress ID.
     */
    public void displayProgress(int progress)
    {
    	// A progressMax of -1 means no progress is active, and the call is ignored.
    	if (progressMax == -1) return;

    	if (progress == 0)
    		Log.warn(LOG_ID, "Displaying progress " + progress + " of " + progressMax);
    	
    	if (progress >= progressMax) clearProgressOnDisplay = progressID;
     	currentProgressMax = progressMax;
    	progressDisplayValue = progress;

    	SwingUtilities.invokeLater(progressRunnable);
    }

    /**
     * An id of -1 clears unconditionally. Any other id clears only if it still matches progressID,
     * so a late clear from a finished operation leaves a newer one alone.
     */
    public void clearProgress(int id)
    {
        if (id == -1 || id == progressID) {
            progressBar.setIndeterminate(false);
            setGuiBusy(false);

            progressLabel = null;
            progressMax = -1;
            progressValue = -1;

            // Pauses 100 ms between marking progress inactive and resetting the bar, so the last
            // painted value stays visible briefly.
            try {Thread.sleep(100);} catch (InterruptedException e) {}

            progressBar.setValue(0);
            progressBar.setString("");
            progressBar.setStringPainted(false);

            // Painted immediately, since this may run on the event thread, where a queued repaint
            // would wait.
            progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

            resetProgress = 0;
	    }
	}
        
        public void clearProgress()
        {
            clearProgress(-1);
        }
        
        public boolean useTooltips() {
            return true;
        }
        
        public boolean framed() {
            return true;
        }
        
        /**
         * Fills sizes[0..2] with pixel scales from the board dimensions. Smaller boards get larger
         * values. The caller must pass an array of at least three elements.
         */
        public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
            Dimension d = controlCenter.mainFrame.getSize();
            // Scales the height limits to the main frame height. A 1000 px frame gives
            // (1000-400)/600 = 1.0. A 700 px frame gives 0.5, halving every height threshold.
            // Below 400 px the factor is negative, every height test fails, and the smallest sizes
            // apply.
            double heightFactor = (d.height - 400)/(double)600;
            
            // Editing uses fixed thresholds that ignore the frame height. Display mode below
            // scales them.
            if (editing) {
                if (boardWidth <= 200 && boardHeight <= 130) {
                    if (boardWidth <= 120 && boardHeight <= 90) {
                        if (boardWidth <= 90 && boardHeight <= 70) {
                            if (boardWidth <= 80 && boardHeight <= 40) {
                                if (boardWidth <= 64 && boardHeight <= 32) {
                                    sizes[0] = 5;
                                    sizes[1] = 2;
                                    sizes[2] = 2;
                                } else {
                                    sizes[0] = 3;
                                    sizes[1] = 2;
                                    sizes[2] = 1;
                                }
                            } else {
                                sizes[0] = 3;
                                sizes[1] = 1;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    } else {
                        sizes[0] = 2;
                        sizes[1] = 1;
                        sizes[2] = 0;
                    }
                } else {
                    sizes[0] = 2;
                    sizes[1] = 0;
                    sizes[2] = 0;
                }
            } else {
                if (boardWidth <= 200 && boardHeight <= 130*heightFactor) {
                    if (boardWidth <= 120 && boardHeight <= 90*heightFactor) {
                        if (boardWidth <= 90 && boardHeight <= 70*heightFactor) {
                            if (boardWidth <= 80 && boardHeight <= 40*heightFactor) {
                                if (boardWidth <= 64 && boardHeight <= 32*heightFactor) {
                                    sizes[0] = 4;
                                    sizes[1] = 2;
                                    sizes[2] = 2;
                                } else {
                                    sizes[0] = 3;
                                    sizes[1] = 2;
                                    sizes[2] = 1;
                                }
                            } else {
                                sizes[0] = 2;
                                sizes[1] = 1;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 0;
                        }
                    } else {
                        sizes[0] = 1;
                        sizes[1] = 1;
                        sizes[2] = 0;
                    }
                } else {
                    sizes[0] = 1;
                    sizes[1] = 0;
                    sizes[2] = 0;
                }
            }
        }
        
        public void askToSetOverrideSchedule(String sequenceTitle, final boolean initateProgressDisplay)
        {
        }
        
	public void activeTab()
	{
	}
	
	public void inactiveTab()
	{
	}
        
        /**
         * Static, so the one-alert rule holds across every pane in the process, not just this
         * instance.
         */
        private static volatile boolean alertInProgress = false;
        private static final Object ALERT_LOCK = new Object();
        
        /**
         * Shows one modal message dialog. While a dialog from any AlertPopup is open, further
         * alerts are dropped, not queued.
         */
        class AlertPopup implements Runnable
        {
            final String text;
            final int type;
            
            public AlertPopup(String text)
            {
                this.text = text;
                type = JOptionPane.ERROR_MESSAGE;
            }
            
            public AlertPopup(String text, int type)
            {
                this.text = text;
                this.type = type;
            }
            
            public void run()
            {
                // Claims the single alert slot under the lock. Only the claimant shows a dialog.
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
                    // Text over 60 characters goes in a read-only, word-wrapped scroll area of 400
                    // x 100, so the dialog cannot grow past the screen.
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
                // The modal dialog blocks until dismissed, so the slot is freed only after the
                // user closes it.
                synchronized (ALERT_LOCK)
                {
                    alertInProgress = false;
                }

            }
        }
        
        /**
         * Posted to the event thread so it can be called from network threads.
         */
        public void alert(String text)
        {
            SwingUtilities.invokeLater(new AlertPopup(text));
        }

        public void info(String text)
        {
            SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
        }
        
        /******************
	 * NetworkConnectClient Methods
	 */
	
	private String connectionAddress;
	
	public String getRemoteHostName() { return connectionAddress; }
	
	public DirectConnectionManager getConnectionManager() { return connectionManager; }
	
	
	/***********************
	 * OperatingEnvironment Methods
	 */
	
	public boolean useLocalServer() { return false; }
	
	public LocalSourceProvider getLocalSourceProvider() { return null; }
        
        public boolean useSharedConnection() { return true; }

        public void addListener(EventsPacketHandler h)
        {
            sourceDaemon.addListener(h);
        }
        
        public void removeListener(EventsPacketHandler h)
        {
            sourceDaemon.removeListener(h);
        }
        
        private final HashMap<String,Integer> dataSourceSubscriptions = new HashMap<String,Integer>();
        
        public void subscribeToDataSource(String[] sourceID, String[] argument)
        {
            ArrayList<Integer> subscribeTo = new ArrayList<Integer>();
            
            for (int i = 0; i < sourceID.length; i++) {
                String key = sourceID[i] + "::::" + argument[i];
                if (!dataSourceSubscriptions.containsKey(key)) {
                    subscribeTo.add(i);
                }
            }
            String[] sources = new String[subscribeTo.size()];
            String[] args = new String[subscribeTo.size()];
            int[] ids = new int[subscribeTo.size()];
            for (int i = 0; i < subscribeTo.size(); i++) {
                sources[i] = sourceID[subscribeTo.get(i)];
                args[i] = argument[subscribeTo.get(i)];
            }
            
            try
            {
                sourceDaemon.subscribeData(0, 
                        boardWidth, 
                        boardHeight, 
                        1, 
                        1, 
                        sources.length, 
                        sources, 
                        args, 
                        ids);
                
                synchronized (dataSourceSubscriptions)
                {
                    // Every user is counted, also those of keys subscribed already.
                    for (int i = 0; i < sourceID.length; i++)
                    {
                        String key = sourceID[i] + "::::" + argument[i];
                        if (dataSourceSubscriptions.containsKey(key))
                            dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
                        else
                            dataSourceSubscriptions.put(key, 1);
                    }
                }
            }
            catch (IOException ex)
            {
                alert(TR.get("Unable to get the needed data sources:") + " " + ex);
            }
        }

        /**
         * An unknown key returns silently. A known key decrements its count; the subscription is
         * cancelled and the entry removed when the count reaches one or less.
         */
        public void unsubscribeToDataSource(String sourceID, String argument)
        {
            String key = sourceID + "::::" + argument;
            synchronized (dataSourceSubscriptions)
            {
                if (!dataSourceSubscriptions.containsKey(key))
                {
                    return;
                }
            }
            try
            {
                synchronized (dataSourceSubscriptions)
                {
                    int count = dataSourceSubscriptions.get(key);
                    if (count <= 1) {
                        // No ID when the unit never confirmed the subscription: nothing to cancel there.
                        Integer id = dataSourceSubscriptionIDs.get(key);
                        if (id != null) sourceDaemon.cancelSubscription(id);
                        dataSourceSubscriptions.remove(key);
                    }
                    else
                        dataSourceSubscriptions.put(key, count - 1);
                }
            }
            catch (IOException ex)
            {
                alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
            }
        }
        
	/**
	 * Order of lookup: cached value, then a live request waiting up to 5 seconds, then the local
	 * default, then "". The caller gets a String in every case.
	 */
	public String getConfiguration(String id)
	{
		String val = configurationVariables.get(id);
                
		if (val != null) {
                    return val;
                }
                
                // A one-element array lets the callback hand its result back to this frame.
                final String[] value = new String[1];
                final WaitLock lock = new WaitLock();
                
                requestConfigurationVariable(id, new AugmentedRunnable<String>()
                {
                    public void run(String o)
                    {
                        synchronized(value)
                        {
                            value[0] = o.toString();
                            lock.finish(true);
                        }
                    }
                });
                // Returns after at most 5 seconds even with no reply. value[0] then stays null and
                // the defaults are used.
                lock.waitUntilFinished(5000);
                
                if (value[0]
				!= null) return value[0];
		
		val = defaultConfigurationValues.get(id);
		return val != null ? val : "";
	}

        /**
         * Queues the callback under the variable name, then sends the request. On a send failure
         * the callback stays queued and an alert is shown.
         */
        public void requestConfigurationVariable(String id, AugmentedRunnable<String> r)
        {
            try
            {
                // Queued before sending, so a reply that arrives at once still finds its callback.
                configurationVariableQueue.add(id, r);
                communicator.requestConfigurationVariable(id);
            }
            catch (IOException ex)
            {
                Log.warn(LOG_ID, ex);
                alert(TR.get("Unable to get ") + id + ": " + ex);
            }
        }

	public void requestConfigurationVariable(String id)
	{
		try
		{
			communicator.requestConfigurationVariable(id);
		}
		catch (IOException ex)
		{
			// The failure is only shown to the user, so a caller waiting in waitForConfigVariable
			// for this id will time out.
			alert(TR.get("Unable to get ") + id + ": " + ex);
		}
	}

	@Override
	public boolean canDoLineEffects()
	{
		// Line effects need librarian protocol version 9 or later. This throws a
		// NullPointerException if librarian has not been set.
		if (librarian.getProtocolVersion() >= 9) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		return librarian;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{

	}

	@Override
	public String getMessageBoardType(){
		return unitData.mbType;
	}


	private final void warn(Throwable t)
	{
		Log.warn(LOG_ID, unitName+": ", t);
	}

	@Override
	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}

	@Override
	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}

	@Override
	public void descriptionPacket(EventsEventDescriptionPacket p) {}

	@Override
	public void subscriptionPacket(EventsFilterPacket p) {}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}

	@Override
	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}

	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}

	@Override
	public void eventPacket(EventsEventPacket p) {}

	@Override
	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}

	@Override
	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}

	@Override
	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}

	@Override
	public void argumentPacket(EventsArgumentPacket p) {}

	@Override
	public void dataRequestPacket(EventsDataRequestPacket p) {}

	@Override
	public void textDataPacket(EventsTextDataPacket p) {}

	@Override
	public void graphicsDataPacket(EventsGraphicsDataPacket p) {}

	@Override
	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

	@Override
	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}

	@Override
	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}

	@Override
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		dataSourceSubscriptionIDs.put(p.getSourceID()+"::::"+p.getArgument(), p.getSubscriptionID());
	}

	@Override
	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}

	@Override
	public void connectionOpened() {}

	@Override
	public void connectionClosed() {}

	@Override
	public void close()
	{
		controlCenter.removeUnit(this);
	}


	@Override
	public void disconnect() {
		reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));
		// The label is updated even when no connection manager exists, so the pane always reads as
		// disconnected after this call.
		if (connectionManager != null){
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
	public Component getComponent()
	{
		return this;
	}
	static
	{
		// The entries are listed in display order; each default_value is one of the values in its
		// accepted list.
		default_object_info = new ArrayList<>();
		default_object_info.add(new NtcipDefaultObject("Default Background Color", "Indicates the color of the background shown on the sign.", "0", new String[]{"0::::Black", "1::::Red", "2::::Yellow", "3::::Green", "4::::Cyan", "5::::Blue", "6::::Magenta", "7::::White", "8::::Orange", "9::::Amber"}));
		default_object_info.add(new NtcipDefaultObject("Default Foreground Color", "Indicates the color of the foreground (the actual text) shown on the sign.", "9", new String[]{"0::::Black", "1::::Red", "2::::Yellow", "3::::Green", "4::::Cyan", "5::::Blue", "6::::Magenta", "7::::White", "8::::Orange", "9::::Amber"}));
		default_object_info.add(new NtcipDefaultObject("Default Flash On Time", "Indicates the default flash on time, in tenths of a second, for flashing text. If the time is set to zero (0), the default is NO FLASHing but the text remains visible.", "5", new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Flash Off Time", "Indicates the default flash off time, in tenths of a second, for flashing text. If the time is set to zero (0), the default is NO FLASHing but the text remains visible.", "5", new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Font", " Indicates the default font number for a message.", "1", new String[]{"RETRIEVE"}));
		default_object_info.add(new NtcipDefaultObject("Default Line Justification", "Indicates the default line justification for a message.", "3", new String[]{"2::::Left", "3::::Center", "4::::Right", "5::::Full"}));
		default_object_info.add(new NtcipDefaultObject("Default Page Justification", "Indicates the default page justification for a message.", "3", new String[]{"2::::Top", "3::::Middle", "4::::Bottom"}));
		default_object_info.add(new NtcipDefaultObject("Default Page On Time", " Indicates the default page on time, in tenths (1/10) of a second. If the message is only one page, this value is ignored, and the page is continuously displayed.", "30", new String[]{"INPUT::::0-255"}));
		default_object_info.add(new NtcipDefaultObject("Default Page Off Time", " Indicates the default page off time, in tenths (1/10) of a second. If the message is only one page, this value is ignored, and the page is continuously displayed.", "0", new String[]{"INPUT::::0-255"}));
	}

	public String waitForConfigVariable(String id)
	{
		int tries = 0;
		synchronized (configWaitLock)
		{
			// Waits at most 30 one-second rounds, about 30 seconds, for the variable to appear.
			// Whoever fills configurationVariables has to notify configWaitLock on it to end the
			// wait early; without that, each round runs its full second.
			while (tries < 30 && !configurationVariables.containsKey(id))
			{
				try
				{
					configWaitLock.wait(1000);
				}
				catch (Exception ex)
				{
					// An interrupt is only printed and still uses up a try, so the loop keeps
					// waiting and does not give up early.
					ex.printStackTrace();
				}
				tries++;
			}

			// A timeout returns "" rather than null, so callers cannot tell a missing variable
			// apart from one whose value is empty.
			if (configurationVariables.containsKey(id))
			{
				return configurationVariables.get(id);
			}
			else
			{
				return "";
			}
		}
	}

	private void adjustColumnWidthsToBestFit(JTable table){
		for (int column = 0; column < table.getColumnCount(); column++)
		{
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			// The column's minimum width is the starting point, so a column never fits narrower
			// than its current minimum.
			int preferredWidth = tableColumn.getMinWidth();
			int maxWidth = tableColumn.getMaxWidth();

			for (int row = 0; row < table.getRowCount(); row++)
			{
				TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
				Component c = table.prepareRenderer(cellRenderer, row, column);
				// The intercell spacing is added so that cell text is not clipped against the grid
				// line.
				int width = c.getPreferredSize().width + table.getIntercellSpacing().width;
				preferredWidth = Math.max(preferredWidth, width);

				// We've exceeded the maximum width, no need to check other rows

				if (preferredWidth >= maxWidth)
				{
					preferredWidth = maxWidth;
					break;
				}
			}
			// This resets the minimum to 100 after measuring, so the next fit starts from 100
			// whatever the minimum was before.
			tableColumn.setMinWidth(100);
			tableColumn.setPreferredWidth(preferredWidth);
		}
	}

	private ArrayList<Integer> getSlotList(int[] array){

		// A raw ArrayList is used, so the generic type is not checked here; an empty array gives
		// an empty list.
		ArrayList<Integer> list = new ArrayList();

		for (int i = 0; i < array.length; i++){
			list.add(array[i]);
		}
		return list;
	}

	private String getSlotString(int[] slots){

		// The TreeSet sorts the slots and drops duplicates, which the range formatter depends on;
		// {5,1,2,2} becomes {1,2,5} and prints "1-2, 5".
		TreeSet<Integer> set = new TreeSet(getSlotList(slots));
		return getSlotString(set);
	}

	// Formats the sorted slot numbers as a compact list of ranges, e.g. "1-3, 5"
	private String getSlotString(TreeSet<Integer> set){

		ArrayList<Integer> list = new ArrayList(set);

		StringBuilder sb = new StringBuilder();
		boolean insideRange = false;
		ListIterator<Integer> itr = list.listIterator();
		int prev = -1;
		while (itr.hasNext()) {
			int curr = itr.next();
			// The builder is empty only before the first number, so this branch runs just once per
			// call.
			if (sb.toString().isEmpty()) {
				sb.append(curr);
			} else if (prev == curr - 1) {
				// we're inside a sequence
				if (!insideRange) {
					insideRange = true;
					sb.append('-');
				}
			} else {
				// we're leaving a sequence
				if (insideRange) {
					sb.append(prev);
					sb.append(", ");
					sb.append(curr);
					insideRange = false;
				} else {
					sb.append(", ");
					sb.append(curr);
				}
			}
			// A run that reaches the last element has no later break to close it, so its end
			// number is written here.
			if (!itr.hasNext() && list.size() > 1 && insideRange) {
				sb.append(curr);
			}
			prev = curr;
		}
		return sb.toString();
	}

    /**
     * Modal dialog for editing the set of message slots queried for this sign's library list.
     * Edits go into proposedList and are only handed back through getUpdatedList when the user
     * presses Update Message Settings.
     */
    private class MessageSettingsDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JLabel currentSlots;

        private JLabel proposedSlots;

        private final ArrayList<JRadioButton> options = new ArrayList<>();

        boolean canceled = true;

        private JButton okButton;

        private String current;

        /**
         * A TreeSet keeps the proposed slots unique and in ascending order, so adding a slot twice
         * has no effect and the returned array is always sorted.
         */
        private TreeSet<Integer> proposedList = new TreeSet<>();

        JTextField individual;
        JTextField range_min;
        JTextField range_max;

        /**
         * A null currentSlots array starts the dialog with an empty proposal and an empty current
         * string. Otherwise every stored slot seeds proposedList, so later edits start from what
         * is already stored.
         */
        public MessageSettingsDialog(int[] currentSlots) {
            super((Frame) null, true);
            if(currentSlots != null) {
                current = getSlotString(currentSlots);
                for(int i = 0; i < currentSlots.length; i++) {
                    proposedList.add(currentSlots[i]);
                }
            }
            else {
                current = "";
            }
            createGUI();
        }

        private void createGUI() {
            JPanel c = new JPanel();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridheight = 1;
            gbc.gridwidth = 1;
            gbc.fill=GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(15, 15, 15, 15);
            c.setLayout(new GridBagLayout());
            setContentPane(c);

            JPanel info = new JPanel();
            info.setPreferredSize(new Dimension(600, 600));
            info.setLayout(new GridBagLayout());
            info.setBorder(BorderFactory.createTitledBorder("Set Your Message Center Library Slot Preferences"));
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc.gridheight = 1;
            gbc2.gridwidth = 1;
            gbc2.gridy = 0;
            gbc2.gridx = 0;
            gbc2.anchor = GridBagConstraints.LINE_START;

            info.add(new JLabel("Modify Message slots to query for the library list by adding or removing either a range or an individual slot."), gbc2);
            gbc2.gridy = 1;
            info.add(new JLabel("View the current slots to confirm your selections and press Update Message Settings when you are finished. "), gbc2);
            gbc2.gridy = 2;
            info.add(new JLabel("Note that these preferences only control what displays in your Command Center library for this sign."), gbc2);
            gbc2.gridy = 3;
            info.add(new JLabel("Some slot preferences may be overridden by the capabilities or local settings on the sign."), gbc2);
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.weighty = 0.3;
            c.add(info, gbc);

            JPanel current_slots = new JPanel();
            current_slots.setLayout(new GridBagLayout());
            current_slots.setBorder(BorderFactory.createTitledBorder("Current Stored Message Slot Preferences"));

            currentSlots = new JLabel();
            // Both an empty string and the literal text "null" are treated as "nothing stored", so
            // the placeholder message is shown instead.
            if(current != null && !(current.isEmpty()) && !(current.equals("null"))) {
                currentSlots.setText(current);
            }
            else {
                currentSlots.setText("No current message slot preferences stored.");
            }

            current_slots.add(currentSlots);
            gbc.gridy = 1;
            gbc.weightx = 1;
            gbc.weighty = 0.2;
            c.add(current_slots, gbc);

            JPanel selections = new JPanel();
            selections.setLayout(new GridBagLayout());
            selections.setBorder(BorderFactory.createTitledBorder("Enter Message Slots to Add or Remove from Your Preferences"));

            ButtonGroup group = new ButtonGroup();
            Box b1 = Box.createHorizontalBox();
            JRadioButton button1 = new JRadioButton("Enter Range");
            range_min = new JTextField();
            range_min.setColumns(5);
            b1.add(button1);
            // Both range fields drive the same radio button. Typing in either field selects "Enter
            // Range", and deleting text from either one deselects it.
            addChangeListener(range_min, "min", button1);
            JLabel l = new JLabel(" - ");
            range_max = new JTextField();
            range_max.setColumns(5);
            addChangeListener(range_max, "max", button1);
            b1.add(range_min);
            b1.add(l);
            b1.add(range_max);
            b1.add(new JLabel("  "));
            JButton addButton = new JButton("Add");
            b1.add(addButton);
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    addSlots(range_min, range_max);
                }
            });
            b1.add(new JLabel("  "));
            JButton removeButton = new JButton("Remove");
            b1.add(removeButton);
            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    removeSlots(range_min, range_max);
                }
            });
            // GridBagLayout places components by gridy rather than by the order they are added.
            // The selections panel is added later at row 5, so it still appears between the
            // current and proposed panels.
            gbc.gridy = 3;
            selections.add(b1,gbc);

            Box mid = Box.createHorizontalBox();
            mid.add(new JLabel(" "));
            gbc.gridy = 4;
            selections.add(mid, gbc);

            Box b2 = Box.createHorizontalBox();
            JRadioButton button2 = new JRadioButton("Enter Individual Slot");
            individual = new JTextField();
            individual.setColumns(5);
            b2.add(button2);
            addChangeListener(individual, "individual", button2);
            b2.add(individual);
            b2.add(new JLabel("  "));
            JButton addButton2 = new JButton("Add");
            b2.add(addButton2);
            addButton2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    addSlots(individual, null);
                }
            });
            b2.add(new JLabel("  "));
            JButton removeButton2 = new JButton("Remove");
            b2.add(removeButton2);
            removeButton2.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    removeSlots(individual, null);
                }
            });
            gbc2.gridy = 5;
            selections.add(b2,gbc);

            group.add(button1);
            group.add(button2);

            JPanel proposed_slots = new JPanel();
            proposed_slots.setLayout(new GridBagLayout());
            proposed_slots.setBorder(BorderFactory.createTitledBorder("Proposed Message Slot Preference Changes (Update Message Settings to Save"));

            proposedSlots = new JLabel();
            if(current != null && !(current.isEmpty()) && !(current.equals("null"))) {
                proposedSlots.setText(current);
            }
            else {
                proposedSlots.setText(" ");
            }
            proposed_slots.add(proposedSlots);
            proposed_slots.add(Box.createHorizontalGlue());
            gbc.gridy = 6;
            gbc.weightx = 1;
            gbc.weighty = 0.1;
            c.add(proposed_slots, gbc);

            JButton clearButton = new JButton("Clear Slot Preferences and Restore Defaults");
            gbc.gridy = 7;
            c.add(clearButton, gbc);
            clearButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent event) {
                    clearSlots();
                }
            });
            // Added after the proposed panel and the clear button, but row 5 puts it above them on
            // screen.
            gbc.gridy = 5;
            gbc.weightx = 1;
            gbc.weighty = 0.1;
            c.add(selections,gbc);

            JPanel actions = new JPanel();
            gbc2 = new GridBagConstraints();
            gbc2.weightx = 1;
            actions.setLayout(new GridBagLayout());
            JButton cancel_button = new JButton("Cancel");
            cancel_button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });
            actions.add(cancel_button,gbc2);

            actions.add(Box.createHorizontalGlue());
            okButton = new JButton("Update Message Settings");
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
            actions.add(okButton,gbc2);
            gbc.gridy = 8;
            gbc.weightx = 1;
            gbc.weighty = 0.1;
            c.add(actions, gbc);
        }

        /**
         * Adds one slot, or an inclusive range when t2 is given. For example, 3 and 6 add 3, 4, 5
         * and 6. If min is greater than max, nothing is added. Any parse failure shows an alert
         * and leaves proposedList unchanged, because the set is only touched after every value has
         * been parsed.
         */
        private void addSlots(JTextField t1, JTextField t2) {
            try {
                ArrayList<Integer> toAdd = new ArrayList<Integer>();
                if(t2 != null) {
                    int min = Integer.parseInt(t1.getText());
                    int max = Integer.parseInt(t2.getText());
                    for(int i = min; i <= max; i++) {
                        toAdd.add(i);
                    }
                }
                else {
                    toAdd.add(Integer.parseInt(t1.getText()));
                }
                // Slots already in the set are silently kept once.
                proposedList.addAll(toAdd);
                proposedSlots.setText(getSlotString(proposedList));
            }
            catch(Exception e) {
                alert("Please check your entries and try again.");
            }
        }

        /**
         * Mirrors addSlots. The inclusive range min..max, or the single slot, is removed from the
         * proposal. Slots that are not present are ignored, and bad input alerts without changing
         * anything.
         */
        private void removeSlots(JTextField t1, JTextField t2) {
            try {
                ArrayList<Integer> toRemove = new ArrayList<Integer>();
                if(t2 != null) {
                    int min = Integer.parseInt(t1.getText());
                    int max = Integer.parseInt(t2.getText());
                    for(int i = min; i <= max; i++) {
                        toRemove.add(i);
                    }
                }
                else {
                    toRemove.add(Integer.parseInt(t1.getText()));
                }
                proposedList.removeAll(toRemove);
                proposedSlots.setText(getSlotString(proposedList));
            }
            catch(Exception e) {
                alert("Please check your entries and try again.");
            }
        }

        /**
         * Replaces the proposal with an empty set. If the user saves now, getUpdatedList returns
         * an empty array, which the text below presents as restoring the sign's default slot
         * settings.
         */
        private void clearSlots() {
            proposedList = new TreeSet<Integer>();
            proposedSlots.setText("(If saved, the default slot settings will be restored for this sign.");
            okButton.setEnabled(true);
        }

        /**
         * Shows the dialog and blocks until it is disposed, because the dialog is modal. Returns
         * null on Cancel or when the window is closed, since canceled is reset to true before
         * showing. On Update, it returns the proposed slots in ascending order.
         */
        public int[] getUpdatedList() {
            canceled = true;
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else {
                // The array is sized from the set, and iteration follows TreeSet order, so slots
                // are filled lowest first. For example, the set {2, 7, 9} becomes [2, 7, 9].
                int[] slots = new int[proposedList.size()];
                Iterator<Integer> itr = proposedList.iterator();
                int i = 0;
                while(itr.hasNext()) {
                    slots[i] = itr.next();
                    i++;
                }
                return slots;
            }
        }
    }

    /**
     * Keeps a radio button in step with a text field. Inserting or changing text selects the
     * button, and removing text deselects it.
     */
    private void addChangeListener(JTextField field, String which, JRadioButton button) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                act(true);
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                act(false);
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                act(true);
            }

            private void act(boolean select) {
                // The selection change is deferred to the event queue rather than made inside the
                // document notification itself.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        button.setSelected(select);
                    }
                });
            }
        });
    }

    /**
     * Modal dialog that offers a list of strings as radio buttons and returns the one chosen. OK
     * stays disabled until some option is selected.
     */
    private class RadioSelectionDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JTextArea info;

        private Box optionPane;

        private final ArrayList<JRadioButton> options = new ArrayList<>();

        boolean canceled = true;

        private JButton okButton;

        public RadioSelectionDialog() {
            super((Frame) null, true);
            createGUI();
        }

        private void createGUI() {
            Box c = Box.createVerticalBox();
            c.setPreferredSize(new Dimension(400,400));
            setContentPane(c);

            info = new JTextArea();
            info.setEditable(false);
            info.setWrapStyleWord(true);
            info.setLineWrap(true);
            add(info);

            optionPane = Box.createVerticalBox();
            JScrollPane sp = new JScrollPane(optionPane);
            c.add(sp);

            Box bar = Box.createHorizontalBox();
            c.add(bar);

            AbstractButton button = new JButton("Cancel");
            bar.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });

            bar.add(Box.createHorizontalGlue());
            button = okButton = new JButton("OK");
            bar.add(button);
            button.setEnabled(false);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
        }

        /**
         * OK is enabled only while at least one option in options is selected.
         */
        private void enableOkButtonIfAppropriate() {
            boolean enabled = false;
            for(JRadioButton b : options) {
                if(b.isSelected()) {
                    enabled = true;
                }
            }
            okButton.setEnabled(enabled);
        }

        /**
         * Shows the dialog and blocks until it closes. A null instructions value hides the text
         * area, and a null okName labels the button "OK". Returns null on Cancel; otherwise
         * returns the text of the first selected option in options.
         */
        public String getSelection(String instructions, String okName, String[] choices) {
            canceled = true;
            if(instructions != null) {
                info.setText(instructions);
            }
            else {
                info.setVisible(false);
            }
            if(okName == null) {
                okButton.setText("OK");
            }
            else {
                okButton.setText(okName);
            }

            // Only the visible panel is cleared here; the options list is not.
            optionPane.removeAll();
            for(String choice : choices) {
                JRadioButton box = new JRadioButton(choice);
                options.add(box);
                optionPane.add(box);
                box.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        enableOkButtonIfAppropriate();
                    }
                });
            }
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else {
                //figure out which is selected, return the string
                for(JRadioButton b : options) {
                    if(b.isSelected()) {
                        return b.getText();
                    }
                }
                return null;
            }
        }
	}

	/**
	 * Modal dialog that offers the choices in a combo box and returns the selected string.
	 */
	private class DropDownSelectionDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JTextArea info;

        private Box optionPane;

        JComboBox<String> combobox;

        boolean canceled = true;

        private JButton okButton;

        public DropDownSelectionDialog() {
            super((Frame) null, true);
            createGUI();
        }

        private void createGUI() {
            combobox = new JComboBox<String>();
            combobox.setAlignmentX(CENTER_ALIGNMENT);
            Box c = Box.createVerticalBox();
            c.setPreferredSize(new Dimension(400,400));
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
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });

            bar.add(Box.createHorizontalGlue());
            button = okButton = new JButton("OK");
            bar.add(button);
            button.setEnabled(false);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
        }

        /**
         * OK depends only on whether the combo box currently has a selected item.
         */
        private void enableOkButtonIfAppropriate() {
            okButton.setEnabled((combobox.getSelectedItem() != null));
        }

        /**
         * Same contract as RadioSelectionDialog.getSelection. Returns null on Cancel or when no
         * item is selected; otherwise returns the selected item's text.
         */
        public String getSelection(String instructions, String okName, String[] choices) {
            canceled = true;
            if(instructions != null) {
                info.setText(instructions);
            }
            else {
                info.setVisible(false);
            }
            if(okName == null) {
                okButton.setText("OK");
            }
            else {
                okButton.setText(okName);
            }

            optionPane.removeAll();
            combobox.setModel(new DefaultComboBoxModel<String>(choices));
            optionPane.add(combobox);
            combobox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    enableOkButtonIfAppropriate();
                }
            });
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else{
                if(combobox.getSelectedItem() != null){
                    return combobox.getSelectedItem().toString();
                }
                else{
                    return null;
                }
            }
        }
    }

    /**
     * Modal dialog for free-text entry of a number. The value is returned only if it equals one of
     * the values in acceptable_range.
     */
    private class RangeEntryDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JTextArea info;

        private Box optionPane;

        JTextArea entry;

        boolean canceled = true;

        private JButton okButton;

        public RangeEntryDialog() {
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
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = true;
                    dispose();
                }
            });

            bar.add(Box.createHorizontalGlue());
            button = okButton = new JButton("OK");
            bar.add(button);
            button.setEnabled(false);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    canceled = false;
                    dispose();
                }
            });
        }

        /**
         * OK is enabled whenever the entry text is non-empty, whether or not it is numeric.
         */
        private void enableOkButtonIfAppropriate() {
            okButton.setEnabled((!entry.getText().isEmpty()));
        }

        /**
         * Blocks until the dialog closes. Returns null on Cancel, on empty text, on a number not
         * in acceptable_range, or on non-numeric text (which also shows an alert). Otherwise it
         * returns the entered text unchanged.
         */
        public String getEntry(String instructions, String okName, int[] acceptable_range) {
            canceled = true;
            if(instructions != null) {
                info.setText(instructions);
            }
            else {
                info.setVisible(false);
            }
            if(okName == null) {
                okButton.setText("OK");
            }
            else {
                okButton.setText(okName);
            }

            optionPane.removeAll();
            // A fresh text area is created on each call, so the caret listener below is always
            // attached to the area that is read afterwards.
            entry = new JTextArea();
            optionPane.add(entry);
            entry.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e)
                {
                    enableOkButtonIfAppropriate();
                }
            });
            pack();
            setLocationRelativeTo(null);
            setVisible(true);
            if(canceled) {
                return null;
            }
            else {
                if(!(entry.getText().isEmpty())) {
                    try {
                        // binarySearch requires a sorted array. Sorting happens in place, so the
                        // caller's array is reordered. For example, acceptable_range {5, 1, 3}
                        // becomes {1, 3, 5}; an entry of "3" is then returned, while "4" returns
                        // null.
                        Arrays.sort(acceptable_range);
                        // a negative result means the value is not in the acceptable range
                        if(Arrays.binarySearch(acceptable_range, Integer.parseInt(entry.getText())) < 0) {
                            return null;
                        }
                        else {
                            return entry.getText();
                        }
                    }
                    catch(NumberFormatException e) {
                        alert("Please enter a numerical value within the acceptable range.");
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
        }
    }

    @Override
    public Rectangle[][] getCharacterCells() {
        return null;
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
        //do nothing
        return;
    }

    @Override
    public boolean hasUncommittedChanges() {
        return false;
    }
}
