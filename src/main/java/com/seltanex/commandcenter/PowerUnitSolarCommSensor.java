/*
 * Models one radar sensor unit reached through a cellular modem in the command center. The unit
 * appears as a row in the unit list, as a pin on the plain map and as a pin on the zone map, and
 * it has a dialog that opens a live link to the sensor. The Manager listener receives status,
 * battery, runtime and antenna-history reports and writes them into shared fields such as
 * statusCode, statusText, batteryVoltage and projectedRuntime, then updates the list row and,
 * through mapComponentSupport, the map labels. setStatusColor turns the status code, the age of
 * the GPS lock and the connection state into one color, and the list label and both pins use it.
 * Double-clicking the row calls manageSensor, which connects and logs in on a background thread
 * and then asks for the proxy state; the replies come back through MySolarnetControlPacketHandler
 * into the dialog's proxyMessage.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class PowerUnitSolarCommSensor extends PowerUnit
{
	/**
	 * Tag passed to every Log call in this class, so its messages can be filtered together.
	 */
	private static final String LOG_ID = "SC_SENSOR";
	/**
	 * Battery voltage colors used by Manager.setBatteryVoltageLabel: RED from above 10 V up to 12
	 * V, AMBER from 12 V up to 12.6 V, and GREEN from 12.6 V up to 14.6 V.
	 */
	private static final Color AMBER=new Color(191,169,0);
	private static final Color GREEN=new Color(0,176,0);
	private static final Color RED=new Color(160,0,0);
	
	/**
	 * Shared zero-length array, for use as a typed empty result or as the argument to toArray.
	 */
	public static final PowerUnitSolarCommSensor[] NULL_ARRAY = new PowerUnitSolarCommSensor[0];

	/**
	 * Notification names returned by getSupportedNotifications; the set is built once and shared
	 * by every instance, so callers must treat it as read-only.
	 */
	private static final Set<String> SUPPORTED_NOTIFICATIONS=new HashSet<String>(Arrays.asList("Low Battery Voltage", "Unit Moves"));
	
	/**
	 * Row shown on the list page; it is built in the constructor, and its child widgets are made
	 * later on the event thread by ensureGuiExists.
	 */
	private final ListComponent listComponent;
	/**
	 * Pins created lazily by getMapComponent and getSmartZoneMapComponent; mapComponentLock guards
	 * both, so at most one of each is ever built.
	 */
	private MapComponent mapComponent;
	private SmartZoneMapComponent smartZoneMapComponent;
	private Object mapComponentLock = new Object();

	/**
	 * Copied from unitData.id in the constructor; the zone-map pin shows it under the icon.
	 */
	public String id;
	public String locationDescription;
	UnitData unitData;
	PowerUnitSolarCommSensor.Manager manager;
	
	/**
	 * List page that is told about every selection change made through this unit.
	 */
	private final PowerUnitSolarCommSensorPage listPage;

	/**
	 * Last color chosen by setStatusColor; both pins read it when they paint, so their fill
	 * follows the current status.
	 */
	Color statusColor=Color.GREEN;
	
	/**
	 * Severity set by operationStatus or statusDescription; setStatusColor gives codes 0 and 1
	 * their own colors and any other value red, and the list row paints a separate background for
	 * -2.
	 */
	int statusCode;
	/**
	 * Latest text from statusDescription, written back by unitConnectedToServer when the unit is
	 * connected and not in lost-power state.
	 */
	public String statusText;

	/**
	 * Runtime estimate in days; values above 90 are shown as infinity and values of zero or less
	 * as N/A.
	 */
	public double projectedRuntime;

	/**
	 * The open dialog, or null; manageSensor creates it, and its dispose override sets it back to
	 * null, so the next open rebuilds the dialog and connects again.
	 */
	SensorManagementDialog sensorMgmtDialog;
	private static final int DEBUG_PORT=4097;
	private DirectConnectionManager connectionManager;
	private SecureProtocol secureProtocol;
	private SolarNetControlProtocol solarnetControlProtocol;
	/**
	 * Passed to the connection manager as its disconnect listener, and notified by connectedToUnit
	 * when the unit answers.
	 */
	private final Object disconnectLock=new Object();
	/**
	 * Recreated on every connect; makeSolarNetConnection waits on it and connectedToUnit finishes
	 * it.
	 */
	public WaitLock connectionStatusLock;
	private InfoProtocol infoDaemon;
	

	/**
	 * Builds the Manager, which registers itself on comm, and then the list row; the row's child
	 * widgets are created later on the event thread through ensureGuiExists.
	 */
	public PowerUnitSolarCommSensor( MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitSolarCommSensorPage page, UnitData ud, MessageBoardCommunicator comm )
	{
		super(mapPage, smartZoneMapPage, ud, comm);
		this.smartZoneMapPage = smartZoneMapPage;
		listPage = page;
		manager = new Manager(comm, true);
		unitData = ud;
		id = unitData.id;
		listComponent = new ListComponent();
		// Queued because Swing widgets are built on the event thread; ensureGuiExists ignores
		// repeat calls, so a layout pass that reaches it first does not lead to a second build.
		SwingUtilities.invokeLater(listComponent::ensureGuiExists);
	}

	@Override
	public JComponent getListComponent()
	{
		return listComponent;
	}

	@Override
	public AbstractMapComponent getMapComponent()
	{
		// The lock makes the null check and the construction one step, so two callers cannot build
		// two pins.
		synchronized(mapComponentLock)
		{
			// A pin is created only while a map page exists and the unit is active and not
			// deleted; otherwise the method returns whatever was built earlier, which may be null.
			// A call off the event thread is logged with a stack trace but still goes ahead.
			if(mapPage!=null && isActive() && !isDeleted() && mapComponent==null)
			{
				if(!SwingUtilities.isEventDispatchThread())
				{
					Exception e = new Exception("map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				mapComponent=new MapComponent();
			}
		}
		return mapComponent;
	}

	@Override
	public boolean hasSmartZoneMapComponent()
	{
		// Returns true only when a zone map page exists and the unit is active and not deleted;
		// getSmartZoneMapComponent applies the same test before it creates its pin.
		if(smartZoneMapPage!=null && isActive() && !isDeleted())
		{
			return true;
		}
		return false;
	}

	@Override
	public AbstractMapComponent getSmartZoneMapComponent()
	{
		synchronized(mapComponentLock)
		{
			// Same lazy creation as getMapComponent, but for the zone-map pin.
			if(hasSmartZoneMapComponent() && smartZoneMapComponent==null)
			{
				if(!SwingUtilities.isEventDispatchThread())
				{
					Exception e = new Exception("SmartZone map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				smartZoneMapComponent=new SmartZoneMapComponent();
			}
		}
		return smartZoneMapComponent;
	}

	@Override
	public void unitConnectedToServer(boolean connected)
	{
		// Runs on the event thread because the labels are Swing widgets. When the unit is
		// connected but lostPowerState is set, the else branch still runs: it writes "Not
		// Connected" and adds "(Lost Power)" when unitLostPower() reports it.
		SwingUtilities.invokeLater(()->{
		if(connected && !lostPowerState)
		{
			listComponent.statusLabel.setText(statusText);
			mapComponentSupport.setStatusLabel(statusText);
		}
		else
		{
			String displayMessage = "Not Connected";
			// No space is inserted, so the text reads "Not Connected(Lost Power)".
			if(unitLostPower())
				displayMessage += "(Lost Power)";
			listComponent.statusLabel.setText(displayMessage);
			mapComponentSupport.setStatusLabel(displayMessage);
		}
		// Recolors afterwards, because setStatusColor forces red whenever isConnected() is false.
		setStatusColor();
		});
	}
	

	@Override
	public void unitLostPower(double voltage, boolean lostPower)
	{		
		SwingUtilities.invokeLater(()->{
		// Example: 11.2345678 becomes "11.2345678", which has 10 characters, more than 6, so it is
		// cut to "11.23" and shown as "Lost Power: 11.23V". "12.345" has exactly 6 characters and
		// is kept whole.
		String voltageDisplay = Double.toString(voltage);
		if(voltageDisplay.length() > 6)
			voltageDisplay = voltageDisplay.substring(0,5);
		voltageDisplay = "Lost Power: "+voltageDisplay+"V";
		listComponent.statusLabel.setText(voltageDisplay);
		mapComponentSupport.setStatusLabel(voltageDisplay);
		setStatusColor();
		});
	}

	@Override
	public void setSelected(boolean s)
	{
		// The base class stores the flag; the list page is then told, so its own selection set
		// matches, and the row repaints its highlight.
		super.setSelected(s);
		if (isSelected())
			listPage.selectUnit(this);
		else
			listPage.unselectUnit(this);
		listComponent.repaint();
	}
	
	/**
	 * Mouse-driven variant: passes the event's extended modifier flags to the list page's
	 * setSelected instead of calling selectUnit or unselectUnit, then repaints the row that was
	 * clicked.
	 */
	private void setSelectedFromMouseEvent(ListComponent comp, boolean s, MouseEvent ev)
	{
		super.setSelected(s);
		listPage.setSelected(this, isSelected(), ev.getModifiersEx());
		comp.repaint();
	}

	@Override
	public void setDisplayMode(int mode)
	{
		super.setDisplayMode(mode);
		// Mode 0 is the compact one-line row, so every second-row widget is hidden;
		// getPreferredSize also gives that mode only 48 pixels of height.
		if (mode == 0)
		{
			for (JComponent c : listComponent.row2)
			{
				c.setVisible(false);
			}
		}
		else
		{
			for (JComponent c : listComponent.row2)
			{
				c.setVisible(true);
			}
			
			// Showing all of row2 would also reveal sparklines the user never opened, so each
			// sparkline is reset to its own click toggle.
			listComponent.gpsSparkline.setVisible(listComponent.showGpsSparkline);
			listComponent.batterySparkline.setVisible(listComponent.showBatterySparkline);
			listComponent.cellSparkline.setVisible(listComponent.showCellSparkline);
		}
	}

	@Override
	public Set<String> getSupportedNotifications()
	{
		return SUPPORTED_NOTIFICATIONS;
	}

	/**
	 * Picks the status color, stores it in statusColor and applies it to the list label and the
	 * map labels. Code 0 is green only if the last GPS lock is less than 24 hours (86,400,000 ms)
	 * old, and ORANGE otherwise; code 1 is yellow; any other code, 254 included, is red.
	 */
	private Color setStatusColor()
	{
		Color c;
		switch (statusCode)
		{
		case 0 : 
			// Example: a lock 25 hours old plus 24 hours is still earlier than now, so a code-0
			// unit shows ORANGE; a null position also gives ORANGE.
			if (position != null && position.lockTime+86400000L > System.currentTimeMillis())
				{
					c = Color.green;
				} 
			else
			{
				c = ORANGE;
			}
			break;

		case 1:
			c = Color.yellow;
			break;

		 case 254:
			Color color = Color.GRAY;

		default:
			c = Color.red;
			break;
		}

		// Applied last, so a lost connection overrides every code.
		if (!isConnected())
		{
			c = Color.red;
		}
		statusColor = c;
		listComponent.statusLabel.setForeground(c);
		mapComponentSupport.setStatusLabelForegroundColor(c);
		return c;
	}

	@Override
	public void makeInitialRequests() throws IOException
	{
		super.makeInitialRequests();
	}
	
	public void manageSensor()
	{
		// The existing dialog is reused. Only the first open builds the dialog and connects to
		// SolarNet, on a thread of its own as the request below, so the event thread does not
		// wait for the connection, the login and the unit.
		boolean connect=sensorMgmtDialog==null;
		// When the dialog already exists it is only shown again; the state request below is still
		// sent, so the buttons reflect the current proxy state.
		if(sensorMgmtDialog!= null)
		{
			sensorMgmtDialog.setVisible(true);
		}
		else
		{
			sensorMgmtDialog=new SensorManagementDialog(this);
			// DISPOSE_ON_CLOSE sends a window close through the dispose override, which tears down
			// the link and clears sensorMgmtDialog.
			sensorMgmtDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			sensorMgmtDialog.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					if(sensorMgmtDialog != null)
					{
						sensorMgmtDialog.dispose();
					}
				}
			});
		}
		// The connect step can block for up to 10 seconds while waiting for the unit. The
		// connectionStateRequest reply comes back as "connected" or "not connected" in
		// proxyMessage, which enables the matching button.
		new Thread(()->
		{
			if(connect)
			{
				makeSolarNetConnection();
			}
			MsgRadarSensorProxy msg=new MsgRadarSensorProxy();
			msg.connectionStateRequest = true;
			try
	 		{
				solarnetControlProtocol.sendMessage(msg);
			}
			catch (IOException e1)
			{
				// A failed send leaves both buttons disabled, as createGui set them; only this
				// status text tells the user.
				sensorMgmtDialog.updateStatus("Couldn't get the proxy connection state. Please try again.");
			}
		}).start();
	}
	
	/**
	 * Builds the protocol stack once: the secure protocol carries the control protocol and the
	 * embedded info protocol, each with a handler from this class, and its run loop starts on a
	 * new thread. Later calls do nothing, because secureProtocol is already set.
	 */
	private void setupSecureProtocols()
	{
		// Set up the protocols, if we haven't already.
		if(secureProtocol==null)
		{
			
			secureProtocol=new SecureProtocol(connectionManager, false, true);

			SolarNetControlProtocol sncp=new SolarNetControlProtocol(secureProtocol, 4);
			secureProtocol.setSolarNetControlProtocol(sncp);
			solarnetControlProtocol=sncp;
			solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
			
			EmbededInfoProtocol eip=new EmbededInfoProtocol(secureProtocol, 1);
			secureProtocol.setInfoProtocol(eip);
			infoDaemon=eip;
			infoDaemon.addListener(new MyInfoPacketHandler());
			
			new Thread()
			{
				public void run() // Thread
				{
					secureProtocol.run();
				}
			}.start();
		}
	}

    /**
     * Non-modal dialog with one of two layouts, chosen by substrings of unitData.sensorType. The
     * proxy layout lets a local configuration program reach the sensor through localhost; the
     * dr600 layout streams the sensor's live output into a scrolling text area. Both layouts use
     * the same setupProxy and tearDownProxy requests and receive the replies in proxyMessage.
     */
    public class SensorManagementDialog extends JDialog
    {
		private static final long serialVersionUID = 1L;
		JPanel panel;
	    PowerUnitSolarCommSensor sensor;
	    JTextArea infoLabel;
	    JTextArea statusLabel;
		JTextArea debugArea;
		JScrollPane debugScroll;
	    SmartzoneGuiConstants.JButtonPositiveAction b1;
	    SmartzoneGuiConstants.JButtonNegativeAction b2;
		SmartzoneGuiConstants.JButtonPositiveAction debugButton;
		/**
		 * Set to true once the local proxy socket is listening, and back to false on teardown or
		 * on a failed send.
		 */
		boolean read;
		/**
		 * Decides where status text and data packets go: the debug text area when true, the status
		 * label and the local socket when false.
		 */
		boolean dr600 = false;
		/**
		 * Auto-scroll flag for the debug area: while true the view stays on the newest text;
		 * dragging the scroll bar turns it off, and reaching the bottom turns it back on.
		 */
		boolean updatePosition = true;
	
	    public SensorManagementDialog( PowerUnitSolarCommSensor sensor )
	    {
	        // Owned by the main frame and non-modal, so the rest of the command center stays
	        // usable while it is open.
	        super(CommandCenter.frame, false);
	        
	        this.sensor = sensor;
	        createGui(   );
	    }
	    
	    void createGui(   )
	    {
	    	panel=new JPanel();
	    	panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
	        panel.setMinimumSize( new Dimension( 610, 610 ) );
	        panel.setPreferredSize( new Dimension( 610, 610 ) );
	    	
	    	// Before the dialog is packed the panel has no size yet, so the zero check falls back
	    	// to the 610 by 610 preferred size; that width then caps the text areas.
	    	Dimension dialogDim = panel.getSize();
	    	if(dialogDim.getWidth() == 0 || dialogDim.getHeight() == 0)
	    	{
	    		dialogDim = panel.getPreferredSize();
	    	}

	        setContentPane(panel);
	        
	        setTitle("SolarComm Sensor Management");
	        
	
			JPanel line=new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			Border emptyBorder=BorderFactory.createEmptyBorder(5, 5, 5, 5);
			// lineBorder draws a rounded 2-pixel outline inside the 5-pixel padding; the header
			// line gets only the padding.
			Border lineBorder=BorderFactory.createCompoundBorder(emptyBorder, BorderFactory.createLineBorder(SmartzoneGuiConstants.sunshine,2,true));
			line.setBorder(emptyBorder);

	        panel.add(line);

	        JLabel l1=new JLabel("SolarComm serial: " + unitData.id);
	        line.add(l1);
	        // Any "::" in the type string is shown as a space.
	        JLabel l2=new JLabel("Sensor type: " + unitData.sensorType.replace("::"," "));
	        line.add(l2);
	        line.add(Box.createHorizontalGlue());
	        
			infoLabel=new JTextArea();
			infoLabel.setText("For changes to this SolarComm modem and its attached sensor, please visit the SolarTrak website.");
			infoLabel.setForeground(SmartzoneGuiConstants.vermillion);
			infoLabel.setBackground(SmartzoneGuiConstants.clean);
			infoLabel.setLineWrap(true);
			infoLabel.setWrapStyleWord(true);
			infoLabel.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
			infoLabel.setBorder(lineBorder);
			infoLabel.setPreferredSize(new Dimension(600,100));
			infoLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(),100));
	        panel.add(infoLabel);
	        
	        if(unitData.sensorType != null)
	        {
		        // Proxy layout: a status area, a help text and buttons to set up or remove the
		        // connection. Both buttons start disabled until the state reply requested by
		        // manageSensor enables one of them.
		        if(unitData.sensorType.contains("Wavetronix") || unitData.sensorType.contains("SpeedLane"))
		        {
		        	dr600 = false;
		        	statusLabel=new JTextArea();
		    		statusLabel.setText(" ");
		    		statusLabel.setForeground(SmartzoneGuiConstants.vermillion);
		    		statusLabel.setBackground(SmartzoneGuiConstants.clean);
		    		statusLabel.setLineWrap(true);
		    		statusLabel.setWrapStyleWord(true);
		    		statusLabel.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		    		statusLabel.setPreferredSize(new Dimension(600,100));
		    		statusLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(),100));
		    		statusLabel.setBorder(lineBorder);
		    		
		    		panel.add(statusLabel);
		    		panel.add(Box.createVerticalStrut(2));
		    		panel.add(Box.createVerticalGlue());
		    		
		    		// Goes through updateStatus, which only writes once statusLabel exists; it was
		    		// created just above.
		    		updateStatus("Checking for an active proxy connection to this sensor...");
		    		JTextArea info = new JTextArea();
		    		info.setEditable(false);
		    		info.setLineWrap(true);
		    		info.setWrapStyleWord(true);
		    		info.setText("This can be used to set up a connection to your Wavetronix sidefire radar sensor so that you can configure it as required in Smart Sensor Manager software."
		    		+ " When making the connection in Wavetronix software, use the cloud connection type and choose \"localhost\" as the IP address and 10001 as the port."
		    		+ " To obtain a copy of the latest version of Smart Sensor Manager, visit their website at: https://www.wavetronix.com/products/en/3."
		    		+ " The download link is toward the bottom of the page, under \"Software\""
		    		+ " For issues connecting to your radar sensor, please contact SolarTech customer service."
		    		+ " For questions or issues related to configuring the sensor in Smart Sensor Manager, please contact Signal Control Products.");
		    		info.setPreferredSize(new Dimension(600,200));
		    		info.setBorder(lineBorder);
		    		panel.add(info);
		    		panel.add(Box.createVerticalStrut(2));
		    		panel.add(Box.createVerticalGlue());
		    		
		    		JPanel buttonsLine=new JPanel();
		            buttonsLine.setLayout(new BoxLayout(buttonsLine, BoxLayout.LINE_AXIS));
		    		buttonsLine.setBorder(emptyBorder);
		            panel.add(buttonsLine);
		    		
		            b1=new SmartzoneGuiConstants.JButtonPositiveAction("Set up a new proxy connection", SmartzoneGuiConstants.buttonMedium);
		    		// Asks the modem to open its side of the proxy; the local socket opens only
		    		// after the "setup" reply arrives.
		    		b1.addActionListener(e->setupProxy(10002));
		    		buttonsLine.add(b1);
		    		b1.setEnabled(false);
		    		
		            panel.add(Box.createVerticalGlue());
		            
		            b2=new SmartzoneGuiConstants.JButtonNegativeAction("Remove existing proxy connection", SmartzoneGuiConstants.buttonMedium);
		    		b2.addActionListener(e->tearDownProxy());
		    		buttonsLine.add(b2);
		    		b2.setEnabled(false);
		            
		            buttonsLine.add(Box.createHorizontalGlue());
		        }
		        else if(unitData.sensorType.contains("DR-600"))
		        {
		        	JPanel buttonsLine=new JPanel();
		            buttonsLine.setLayout(new BoxLayout(buttonsLine, BoxLayout.LINE_AXIS));
		    		buttonsLine.setBorder(emptyBorder);
		            panel.add(buttonsLine);
		            
		            // In dr600 mode incoming data goes to the text area instead of to a local
		            // socket.
		            dr600 = true;
		            
		    		b1=new SmartzoneGuiConstants.JButtonPositiveAction("View Live Radar Data", SmartzoneGuiConstants.buttonMedium);
		    		// setupDebug sends the startup request with DEBUG_PORT and enables the text
		    		// area and the disconnect button without waiting for a reply.
		    		b1.addActionListener(e->setupDebug());
		    		buttonsLine.add(b1);
		            b1.setEnabled(false);
	
		    		b2=new SmartzoneGuiConstants.JButtonNegativeAction("Disconnect", SmartzoneGuiConstants.buttonMedium);
		    		b2.addActionListener(e->tearDownDebug());
		    		buttonsLine.add(b2);
		    		b2.setEnabled(false);
		            
		    		buttonsLine.add(Box.createHorizontalGlue());
		    		
		    		debugArea=new JTextArea();
		    		debugArea.setText("");
		    		debugArea.setForeground(SmartzoneGuiConstants.vermillion);
		    		debugArea.setBackground(SmartzoneGuiConstants.clean);
		    		debugArea.setLineWrap(true);
		    		debugArea.setWrapStyleWord(true);
		    		debugArea.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		    		debugArea.setSize(dialogDim);
		    		// Stays disabled until setupDebug runs, and is disabled again by
		    		// tearDownDebug.
		    		debugArea.setEnabled(false);
		    		debugScroll = new JScrollPane(debugArea);
		    		debugScroll.setPreferredSize(dialogDim);
		    		debugScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		    		debugScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		    		// Each wheel or arrow step scrolls 64 pixels.
		    		debugScroll.getVerticalScrollBar().setUnitIncrement(64);
		    		debugScroll.setBorder(lineBorder);
		        	
		    		// Keeps the auto-scroll flag in step with what the user does with the scroll
		    		// bar.
		    		debugScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() 
		            {
		    			@Override
		    			public void adjustmentValueChanged(AdjustmentEvent e)
		    			{
		    				JScrollBar sbr = (JScrollBar)e.getAdjustable();
		    				int extent = sbr.getModel().getExtent();

		    	            // A drag in progress means the user is reading older lines, so
		    	            // following the newest text stops.
		    	            if(sbr.getValueIsAdjusting() && updatePosition)
		    	            {
		    	            	updatePosition = false;
		    	            }
		    	            // Example: with a maximum of 1000 and an extent of 200, a value of 800
		    	            // means the bottom is in view, so following resumes.
		    	            if(sbr.getValue() + extent == sbr.getMaximum() && !updatePosition)
		    	            {
		    	            	updatePosition = true;
		    	            }
		    			}
		            });
		            
		            panel.add(debugScroll);
		    		
		        }
	        }
	                
			// Hiding the dialog disposes it, so the link is torn down whether the dialog is hidden
			// or closed.
			this.addComponentListener(new ComponentListener()
			{
				@Override
				public void componentHidden(ComponentEvent event)
				{
					if(sensorMgmtDialog != null)
					{
						sensorMgmtDialog.dispose();
					}
				}

				@Override
				public void componentMoved(ComponentEvent event)
				{
				}

				@Override
				public void componentResized(ComponentEvent event)
				{
					// Caps the text areas at the new panel width and, while following the newest
					// text, moves the debug view back to the bottom.
					Dimension dialogDim = panel.getSize();
					if(infoLabel != null)
						infoLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(),100));
					if(statusLabel != null)
						statusLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(),100));
					if(debugScroll != null && updatePosition)
					{
						JScrollBar sbr = debugScroll.getVerticalScrollBar();
						sbr.setValue(sbr.getMaximum());
					}
				}

				@Override
				public void componentShown(ComponentEvent event)
				{
				}

			});
			
	        setMinimumSize( new Dimension( 610, 610 ) );
	        setPreferredSize( new Dimension( 610, 610 ) );
	        setVisible(true);
	        pack();
	    }
	    
	    /**
	     * Does nothing unless statusLabel exists, and only the proxy layout creates it. Revalidate
	     * and repaint make the wrapped text lay out again at once.
	     */
	    public void updateStatus(String status)
	    {
	    	if(statusLabel != null)
	    	{
	    		if(dr600)
	    		{
	    			debugArea.setText("STATUS: "+status);
	    		}
	    		else
	    		{
	    			statusLabel.setText("STATUS: "+status);
	    		}
				panel.revalidate();
				panel.repaint();
	    	}
	    }
	
	    /**
	     * Tears down the sensor link before the window goes: it sends the teardown that matches
	     * the layout, then disconnects the connection manager. Any failure is logged, so the
	     * window still closes. Clearing sensorMgmtDialog makes the next manageSensor build a fresh
	     * dialog and connect again.
	     */
	    public void dispose()
	    {
	    	try
	    	{
	    		if(connectionManager != null)
	    		{
			        if(dr600)
			        {
			        	tearDownDebug();
			        }
			        else
			        {
			        	tearDownProxy();
			        }
	    			connectionManager.disconnect();
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		Log.error(LOG_ID, e);
	    	}
	        super.dispose();
	        sensorMgmtDialog=null;
	    }
	    
	    /**
	     * One Proxy per dialog; start and close can be called on it many times.
	     */
	    private final Proxy proxy=new Proxy();
	    
		/**
		 * Dispatches each proxy message by its kind. Data packets go to the debug area in dr600
		 * mode and out through the local socket otherwise; other messages carry a result text that
		 * drives the status line and the buttons. A result not listed here changes nothing.
		 */
		public void proxyMessage(MsgRadarSensorProxy msg)
		{
			if(msg.isDataPacket)
			{
				if(dr600)
				{
					if (msg.data!= null && msg.data.length > 0)
					{
						// The bytes are decoded with the platform default charset.
						String dataAsString = new String(msg.data);
						debugArea.append(dataAsString);
						if(updatePosition)
						{
							JScrollBar sbr = debugScroll.getVerticalScrollBar();
							sbr.setValue(sbr.getMaximum());
						}
					}
	    		}
				else
				{
					// Forwarded to the local client; if no client has connected yet, Proxy logs
					// the bytes and drops them.
					proxy.sendDataToClient(msg.data);
				}
				
			}
			else if(msg.result.equals("setup"))
			{
				// The modem side is ready, so the local listening socket is opened on a thread of
				// its own.
				updateStatus("Opening the proxy socket");
				proxy.start();
			}
			else if(msg.result.equals("setup failed"))
			{
				if(dr600)
				{
					byte[] bytes = "\nConnection to the Radar was not successful.\n\n".getBytes();
					String dataAsString = new String(bytes);
					debugArea.append(dataAsString);
					if(updatePosition)
					{
						JScrollBar sbr = debugScroll.getVerticalScrollBar();
						sbr.setValue(sbr.getMaximum());
					}
				}
				else
				{
					updateStatus("Couldn't reach the modem port for configuration. Please try again.");
				}
				// Enables set-up and disables remove, so the user can try again.
				enableButtons(true,false);
			}
			else if(msg.result.equals("closed"))
			{
				// The modem has closed its side, so the local socket is closed to match.
				enableButtons(true,false);
				proxy.close();
			}
			else if(msg.result.equals("failed to close"))
			{
				Log.warn(LOG_ID, "Couldn't close the proxy port on the modem");
			}
			else if(msg.result.equals("send failed"))
			{
				read = false;
				updateStatus("Failed to send the message to the modem. Please set the proxy connection up again.");
				enableButtons(true,false);
			}
			else if(msg.result.equals("sent"))
			{
			}
			else if(msg.result.equals("connected"))
			{
				// The modem side is already up, so only removal is offered.
				updateStatus("The proxy is currently connected. You may proceed with radar sensor configuration");
				enableButtons(false,true);
				
			}
			else if(msg.result.equals("not connected"))
			{
				updateStatus("No proxy connection currently exists for this sensor. Proceed to set up a new proxy connection.");
				enableButtons(true,false);
			}
		}
		
		/**
		 * b1 is the set-up or view button and b2 the remove or disconnect button in both layouts;
		 * both exist only after one of the two sensor-type branches in createGui has run.
		 */
		private void enableButtons(boolean setup, boolean remove)
		{
			b1.setEnabled(setup);
			b2.setEnabled(remove);
		}
		
		/**
		 * Unlike the proxy layout, which waits for the reply, this switches the buttons as soon as
		 * the request has been sent.
		 */
		public void setupDebug()
		{
			setupProxy(DEBUG_PORT);
			debugArea.setEnabled(true);
			enableButtons(false,true);
		}
		
		public void tearDownDebug()
		{
			tearDownProxy();
			debugArea.setEnabled(false);
		}
		
		/**
		 * Asks the modem to start a proxy on the given port. Success arrives later as a "setup"
		 * result; a send error is reported at once through updateStatus.
		 */
		private void setupProxy(int port)
		{
			MsgRadarSensorProxy msg=new MsgRadarSensorProxy();
			msg.isStartup = true;
			msg.port = port;
			updateStatus("Making a connection to the radar, please wait.");
			try
			{
				solarnetControlProtocol.sendMessage(msg);
			}
			catch (IOException e)
			{
				updateStatus("Couldn't open the proxy port : "+ e.getMessage() +". Please try again.");
			}
		}

		/**
		 * Sends the teardown request and then closes the local proxy whether or not the send
		 * worked, so closing the local socket never depends on the modem's reply.
		 */
		private void tearDownProxy()
		{
			read = false;
			MsgRadarSensorProxy msg=new MsgRadarSensorProxy();
			msg.isTeardown = true;
			try
			{
				solarnetControlProtocol.sendMessage(msg);
			}
			catch (IOException e)
			{
				updateStatus("Couldn't close the proxy port : "+ e.getMessage() +". Please try again.");
			}
			proxy.close();
		}
		
		/**
		 * Local end of the proxy. It listens on the loopback address at port 10001, accepts one
		 * client and forwards that client's bytes to the modem as data packets, while
		 * sendDataToClient writes the modem's bytes back. The fields are volatile because the loop
		 * thread, the message handler and close can run on different threads.
		 */
		class Proxy 
		{
			private volatile Thread thread=null;
			private volatile InputStream in;
			private volatile OutputStream out;
			private volatile boolean active=false;
			private volatile ServerSocket listener;
			private static final boolean debug=true;
			
			public void start()
			{
				Log.info(LOG_ID,"proxy: start()");
				thread=new Thread(this::proxyLoop);
				thread.start();
			}
			
			private void proxyLoop()
			{
				Log.info(LOG_ID,"proxy: proxyLoop()");
				
				// Bound only to the loopback address, so only programs on this machine can
				// connect; up to 50 connections may queue, but only the first is accepted. The
				// try-with-resources block closes the socket at the end, which frees the port for
				// the next start.
				try (ServerSocket serverSocket=new ServerSocket(10001, 50, InetAddress.getLoopbackAddress())) 
				{
					// Published so that close() can shut the listener and wake a thread blocked in
					// accept.
					listener=serverSocket;
					active=true;
					// Status and button changes are posted to the event thread, because this code
					// runs on the loop thread.
					SwingUtilities.invokeLater(()->{
						updateStatus("The proxy socket has been set up. You may proceed with radar sensor configuration.");
						read = true;
						b1.setEnabled(false);
						b2.setEnabled(true);
					});
					Log.info(LOG_ID,("Waiting for the local client to connect."));
					try (Socket socket = serverSocket.accept())
					{
						in=socket.getInputStream();
						out=socket.getOutputStream();

						Log.info(LOG_ID,"Received connection from the local radar program.");

						// Each read fills at most 4096 bytes; each chunk is copied into an array
						// of exactly bytes_read length, because the buffer is reused by the next
						// read. Example: a 10-byte request becomes one 10-byte data packet.
						byte[] buffer = new byte[4096];
						int bytes_read;
						// The loop ends when the client closes (read returns -1) or when close()
						// clears active; closing the streams also makes a blocked read fail, which
						// lands in the catch below.
						while(active && (bytes_read = in.read(buffer)) != -1)
						{
							byte[] data = new byte[bytes_read];
							System.arraycopy(buffer, 0, data, 0, bytes_read);
							
							Log.info(LOG_ID, "proxy sending %d bytes to the radar.", bytes_read);
							MsgRadarSensorProxy msg=new MsgRadarSensorProxy();
							msg.isDataPacket=true;
							msg.data=data;
							solarnetControlProtocol.sendMessage(msg);
						}
					}
					finally
					{
						// Cleared so that sendDataToClient stops writing once the client is gone.
						in=null;
						out=null;
					}
				}
				catch(Exception|Error ex)
				{
					Log.error(LOG_ID,ex);
					SwingUtilities.invokeLater(()->updateStatus("Couldn't open the proxy port : "+ ex.getMessage() +". Please try again."));
				}
				finally
				{
					// Cleared in every case, so a later close() finds no listener left to shut.
					listener=null;
					thread=null;
				}
			}
			
			/**
			 * Writes the modem's bytes to the local client. Null data is logged and ignored; data
			 * that arrives before a client connects, or after it has left, is logged and dropped.
			 * Write errors are logged, not thrown, so the message handler keeps running.
			 */
			public void sendDataToClient(byte[] data)
			{
				if(data==null)
				{
					Log.error(LOG_ID, "sendDataToClient: data is null!");
					return;
				}
				if(out!=null)
				{
					try
					{
						Log.info(LOG_ID, "Sending %d bytes to the client.", data.length);
						out.write(data);
					}
					catch(Exception|Error ex)
					{
						Log.error(LOG_ID,ex);
					}
				}
				else
					Log.info(LOG_ID, "Received %d bytes for the client, but we don't have the client yet.", data.length);
			}
			
			/**
			 * Clears active, then closes the client streams and the listener; each close is
			 * skipped when its field is null, so calling close with nothing open only logs.
			 */
			public void close()
			{
				Log.info(LOG_ID,"proxy: close()");
				active=false;
				
				try
				{
					if(in!=null)
						in.close();
					if( out!=null )
						out.close();
					// Read once into a local, because the loop thread may set listener to null at
					// any moment.
					ServerSocket s=listener;
					if(s!=null)
						s.close();
				}
				catch(Exception|Error ex)
				{
					Log.error(LOG_ID,ex);
				}
			}
		}
    }
	
	/**
	 * Receives control-protocol messages for the dialog's connection.
	 */
	private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
	{
		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			// Stores the connection result, wakes any thread waiting on disconnectLock and
			// finishes connectionStatusLock, which ends makeSolarNetConnection's wait of up to 10
			// seconds. makeSolarNetConnection must have created connectionStatusLock first.
			synchronized(disconnectLock)
			{
				connectionStatus = msg;
				disconnectLock.notifyAll();
				connectionStatusLock.finish();
			}
		}
		
		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg)
		{
			// Messages that arrive after the dialog is disposed are dropped.
			if(sensorMgmtDialog != null)
			{
				sensorMgmtDialog.proxyMessage(msg);
			}
		}
	}
	
	private class MyInfoPacketHandler extends InfoPacketHandler
	{
		@Override
		public void configurationPacket(InfoConfigurationPacket packet)
		{
			if("Location".equals(PowerUnitSolarCommSensor.this.id))
			{
			}
		}
	}
	
	/**
	 * Connects the dialog's link and blocks the calling thread: it sets up the protocols once,
	 * replaces any earlier connection manager with a new one, logs in with the unit's stored
	 * organization and credentials, switches organization when needed, asks for the unit, then
	 * waits up to 10,000 ms for connectedToUnit. Any exception is logged as a warning and the
	 * method returns.
	 */
	private void makeSolarNetConnection()
	{
		try
		{
			setupSecureProtocols();

			// Made fresh before the unit request is sent, so the reply cannot finish an older
			// lock.
			connectionStatusLock=new WaitLock();

			// Any earlier manager is disconnected first, so only one connection is live.
			if(connectionManager!=null)
			{
				connectionManager.disconnect();
			}
			// Create our new connection manager to the unit.
			connectionManager=new DirectConnectionManager(CommandCenter.getCurrentServer(), 5, null, true);
			connectionManager.addDisconnectListener(disconnectLock);
			connectionManager.start();
			connectionManager.connect(this);
			ConnectionManagerConnection c=connectionManager.getConnection(2001);
			SolarNetLogin.connect(secureProtocol, c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, "");
			// And set the current organization, if we aren't already looking there.
			if(!unitData.solarnetOrganization.equals(CommandCenter.currentSolarNetOrganizationID))
			{
				// The message carries the command center's current organization, not the unit's
				// own organization.
				MsgSetCurrentOrganization msg=new MsgSetCurrentOrganization();
				msg.organization=CommandCenter.currentSolarNetOrganizationID;
				solarnetControlProtocol.sendMessage(msg);
			}
			// Ask for the unit that we want to connect to.
			MsgSetCurrentUnit scu=new MsgSetCurrentUnit();
			scu.unitID=unitData.solarnetID;
			scu.passthrough = false;
			solarnetControlProtocol.sendMessage(scu);

			// Wait for the unit to connect.
			connectionStatusLock.waitUntilFinished(10000L);
		}
		catch(Exception ex)
		{
			Log.warn(LOG_ID,ex);
		}
	}
	
	/**
	 * List row laid out with absolute positions. Row one holds id, status, type, runtime, voltage
	 * and voltage range. Row two holds the description and, for modem devices, clickable icons
	 * with optional history sparklines. The row listens to its own mouse and resize events: a
	 * press toggles selection and a double click opens the management dialog.
	 */
	private class ListComponent extends JComponent implements MouseListener, ComponentListener
	{
		private static final long serialVersionUID=1L;

		private JLabel nameLabel;
		private JLabel statusLabel;
		private JLabel typeLabel;
		public JLabel voltageLabel;
		public JLabel voltageRangeLabel;
		public JLabel projectedRuntimeLabel;
		private JLabel descriptionLabel;
		private JLabel batterySparklineIcon;
		private Sparkline batterySparkline;
		private ImageIcon batteryIcon;
		private Sparkline cellSparkline;
		private Sparkline gpsSparkline;
		private ImageIcon gpsIcon;
		private JLabel gpsSparklineIcon;
		/**
		 * Second-row widgets, hidden or shown together by setDisplayMode; only widgets added here
		 * follow the display mode.
		 */
		ArrayList<JComponent> row2 = new ArrayList<JComponent>();
		private ImageIcon cellIcon;
		private JLabel  cellSparklineIcon;
		/**
		 * Click toggles for the sparklines; setDisplayMode applies them again whenever row two is
		 * shown.
		 */
		private boolean showCellSparkline = false;
		private boolean showGpsSparkline = false;
		private boolean showBatterySparkline = false;
		/**
		 * Claimed once under the row's monitor, so createGUI runs only once even when the
		 * constructor's queued call and a layout pass both reach ensureGuiExists.
		 */
		private boolean createdGui = false;
		private ImageIcon cellGenerationIcon;
		private JLabel cellGenerationLabel;
		
		private void ensureGuiExists()
		{
			// Logs the caller's location when called off the event thread, but carries on anyway.
			if(!SwingUtilities.isEventDispatchThread())
				Log.error(LOG_ID,"What?!? ensureGuiExists called from a thread besides the even dispatch thread!!!!! %s",Utilities.getCallerCodeLocation());
			
			// The row itself is the monitor; createGUI runs outside the lock once the flag has
			// been claimed.
			synchronized(PowerUnitSolarCommSensor.this.listComponent)
			{
				if(createdGui)
					return;
				createdGui=true;
			}
			
			createGUI();
		}

		private void createGUI()
		{
			setOpaque(true);
			setForeground(Color.white);
			setBackground(new Color(32, 32, 32));
			setBorder(BorderFactory.createLineBorder(Color.white));
			// Null layout: layoutComponents places every child, and it runs on resize and from
			// doLayout.
			setLayout(null);

			addMouseListener(this);
			addComponentListener(this);

			// Row 1
			nameLabel = new JLabel(unitData.id);
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);

			statusLabel = new JLabel("");
			add(statusLabel);
			statusLabel.setForeground(Color.WHITE);
			// The status label gets the row's listener as well, so a press or double click on the
			// label acts like one on the row.
			statusLabel.addMouseListener(this);

			typeLabel = new JLabel(unitData.sensorType);
			add(typeLabel);
			typeLabel.setForeground(Color.WHITE);
			
			voltageLabel = new JLabel("");
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);
			voltageLabel.setToolTipText(TR.get("The current battery voltage reading."));
			
			voltageRangeLabel = new JLabel("");
			add(voltageRangeLabel);
			voltageRangeLabel.setForeground(Color.white);
			voltageRangeLabel.setToolTipText(TR.get("The minimum and maximum battery voltage readings over the last 24 hours."));
			
			projectedRuntimeLabel = new JLabel("");
			add(projectedRuntimeLabel);
			projectedRuntimeLabel.setForeground(Color.white);

			// Row 2
			descriptionLabel = new JLabel(unitData.description + (unitData.meid == null || unitData.meid.isEmpty() ? "" : " MEID " + unitData.meid));
			// " MEID " and the value are appended to the description only when meid is present and
			// not empty.
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.WHITE);
			row2.add(descriptionLabel);
			

			cellSparkline=new Sparkline(0,20,8);
			add(cellSparkline);
			cellSparkline.setPreferredSize(new Dimension(8,32));
			
			// The cell sparkline joins row2 only for modem devices; otherwise it stays hidden and
			// outside the display-mode toggle. The GPS and battery widgets below follow the same
			// rule.
			if (isSolarCommDevice())
			{
				row2.add(cellSparkline);
			}
			else
			{
				cellSparkline.setVisible(false);
			}

			cellIcon=EasyIcon.getIcon("images/icon_cell_signal.png");
			cellSparklineIcon=new JLabel(cellIcon);
			add(cellSparklineIcon);
			
			if (isSolarCommDevice())
			{
				row2.add(cellSparklineIcon);
			}
			else
			{
				cellSparklineIcon.setVisible(false);
			}
			
			// A click flips the stored toggle and the sparkline's visibility in one step;
			// layoutComponents reserves space only for visible sparklines.
			cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter(event->{
				cellSparkline.setVisible(showCellSparkline = !showCellSparkline);
			}));
			cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));

			// Only generations 3, 4 and 5 have an icon; any other positive value leaves
			// cellGenerationIcon null, and no badge label is added.
			if (unitData.cellGeneration > 0)
			{
				if (unitData.cellGeneration == 3)
					cellGenerationIcon = EasyIcon.getIcon("images/icon_3g.png");
				if (unitData.cellGeneration == 4)
					cellGenerationIcon = EasyIcon.getIcon("images/icon_4g.png");
				if (unitData.cellGeneration == 5)
					cellGenerationIcon = EasyIcon.getIcon("images/icon_5g.png");
	
				if (cellGenerationIcon != null)
				{
					cellGenerationLabel = new JLabel(cellGenerationIcon);
					add(cellGenerationLabel);
					row2.add(cellGenerationLabel);
	
					if (unitData.cellGeneration == 3) cellGenerationLabel.setToolTipText(TR.get("The device has a 3G Cell Modem."));
					if (unitData.cellGeneration == 4) cellGenerationLabel.setToolTipText(TR.get("The device has a 4G Cell Modem."));
					if (unitData.cellGeneration == 5) cellGenerationLabel.setToolTipText(TR.get("The device has a 5G Cell Modem."));
				}
			}

			gpsSparkline=new Sparkline(0,14,6);
			add(gpsSparkline);
			gpsSparkline.setPreferredSize(new Dimension(8,32));

			if (isSolarCommDevice())
			{
				row2.add(gpsSparkline);
			}
			else
			{
				gpsSparkline.setVisible(false);
			}
			
			gpsIcon=EasyIcon.getIcon("images/icon_gps3.png");
			gpsSparklineIcon=new JLabel(gpsIcon);
			add(gpsSparklineIcon);
			
			if (isSolarCommDevice())
			{
				row2.add(gpsSparklineIcon);
			}
			else
			{
				gpsSparklineIcon.setVisible(false);
			}

			gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
			gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter(event->{
				gpsSparkline.setVisible(showGpsSparkline = !showGpsSparkline);
			}));

			batteryIcon=EasyIcon.getIcon("images/icon_battery.png");
			batterySparklineIcon=new JLabel(batteryIcon);
			add(batterySparklineIcon);
			
			if (isSolarCommDevice())
			{
				row2.add(batterySparklineIcon);
			}
			else
			{
				batterySparklineIcon.setVisible(false);
			}

			batterySparkline=new Sparkline(10.7,13.4,12.5);
			add(batterySparkline);
			batterySparkline.setPreferredSize(new Dimension(8,32));
			
			if (isSolarCommDevice())
			{
				row2.add(batterySparkline);
			}
			else
			{
				batterySparkline.setVisible(false);
			}
			
			batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter(event->{
				batterySparkline.setVisible(showBatterySparkline = !showBatterySparkline);
			}));
			batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));
			
			// Everything in row2 starts hidden; setDisplayMode shows it for any mode other than 0.
			for (JComponent c : row2)
			{
				c.setVisible(false);
			}
		}
		
		@Override
		public void mousePressed(MouseEvent ev)
		{
			// Each press toggles the selection, so pressing a selected row unselects it.
			setSelectedFromMouseEvent(this, !isSelected(), ev);
		}
		
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			// A double click opens the management dialog or shows it again; the two presses before
			// it have toggled the selection twice, leaving it as it was.
			if(ev.getClickCount()==2)
			{
				manageSensor();
			}
		}
	
		@Override
		public void mouseEntered(MouseEvent ev)
		{
		}
	
		@Override
		public void mouseExited(MouseEvent ev)
		{
		}
	
		@Override
		public void mouseReleased(MouseEvent ev)
		{
		}
		
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(600, 30);
		}
	
		@Override
		public Dimension getPreferredSize()
		{
			// Height follows the display mode: 48 for mode 0, 400 for mode 2 and 72 otherwise.
			// getMaximumSize uses the same heights, so the row keeps that height while its width
			// may grow to 5000.
			switch(listDisplayMode)
			{
				case 0:
					return new Dimension(800,48);
				case 2:
					return new Dimension(800,400);
				default:
					return new Dimension(800,72);
			}
		}
	
		@Override
		public Dimension getMaximumSize()
		{
			switch(listDisplayMode)
			{
				case 0:
					return new Dimension(5000,48);
				case 2:
					return new Dimension(5000,400);
				default:
					return new Dimension(5000,72);
			}
		}
		
		@Override
		public void componentHidden(ComponentEvent event)
		{
		}
	
		@Override
		public void componentMoved(ComponentEvent event)
		{
		}
	
		@Override
		public void componentResized(ComponentEvent event)
		{
			layoutComponents();
		}
	
		@Override
		public void componentShown(ComponentEvent event)
		{
		}

		
		/**
		 * Swing's own layout pass also goes to layoutComponents, since the row has no layout
		 * manager.
		 */
		@Override
		public void doLayout()
		{
			layoutComponents();
		}

		
		/**
		 * Places every child by hand. Row one starts 16 pixels down: the name sits at the left
		 * padding, status and type at offsets 375 and 650 (scaled by width/1200 when the row is
		 * narrower than 1200), and runtime, voltage and voltage range are measured back from the
		 * right edge. Row two, 30 pixels lower, puts the description on the left and lays out
		 * icons and visible sparklines from right to left.
		 */
		private void layoutComponents()
		{
			// Posted back to the event thread, because it changes Swing bounds.
			if(!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(this::layoutComponents);
				return;
			}

			// Makes sure the labels exist before their sizes are read.
			ensureGuiExists();
	
			int width=getWidth();
			getHeight();
			Insets i=getInsets();
	
			final int h_padding=10;
			final int v_padding=16;
			final int second_line=v_padding+30;
			
			// Example at width 800: the factor is 0.667, so status sits 250 pixels and type 433
			// pixels past the left padding. Runtime's offset, 200 times the squared factor, is 88
			// and is raised to the floor of 120; voltage's 66 is raised to 82.
			boolean needAdjustment =width < 1200;
			double widthAdjustment = ((double)width)/1200.0;
			
			Dimension d;
			d = nameLabel.getPreferredSize();
			nameLabel.setBounds(i.left+h_padding,i.top+v_padding,d.width,d.height);
			
			d = statusLabel.getPreferredSize();
			int offset = (needAdjustment ? (int)((widthAdjustment)*((double)375)): 375);
			statusLabel.setBounds(i.left+h_padding+offset,i.top+v_padding,d.width,d.height);
			
			d = typeLabel.getPreferredSize();
			offset = (needAdjustment ? (int)((widthAdjustment)*((double)650)): 650);
			typeLabel.setBounds(i.left+h_padding+offset,i.top+v_padding,d.width,d.height);
	
			d = projectedRuntimeLabel.getPreferredSize();
			offset = (Math.max(120, (needAdjustment ? (int)((widthAdjustment*widthAdjustment)*(double)200) : 200)));
			// Right-aligned: the runtime text ends offset pixels left of the right padding, so
			// longer text grows to the left.
			projectedRuntimeLabel.setBounds(width-i.right-h_padding-d.width-offset,i.top+v_padding,d.width,d.height);
			
			d = voltageRangeLabel.getPreferredSize();
			// The voltage range sits flush with the right padding; voltage and runtime are offset
			// to the left of it.
			voltageRangeLabel.setBounds(width-i.right-h_padding-d.width, i.top+v_padding, d.width, d.height);
			
			d = voltageLabel.getPreferredSize();
			offset = Math.max(82, (needAdjustment ? (int)((widthAdjustment)*(double)100) : 100));
			voltageLabel.setBounds(width-i.right-h_padding-d.width-offset,i.top+v_padding,d.width,d.height);
			
			//second line
			int x_pos = i.left+h_padding;
			d = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(x_pos,i.top+second_line,d.width,d.height);

			// Row two fills leftward from width-8; each step subtracts the width of what it places
			// plus a gap.
			x_pos = width-8;
			// Example: with the battery sparkline shown and 8 pixels wide, it starts at width-16,
			// and the battery icon then starts iconWidth+2 further left; a hidden sparkline takes
			// no space.
			if (batterySparkline.isVisible())
			{
				d = batterySparkline.getPreferredSize();
				x_pos -= d.width;
				batterySparkline.setBounds(x_pos,i.top+second_line-2,d.width,d.height);
			}
			d = batterySparklineIcon.getPreferredSize();
			// The step uses the icon's own width, while the bounds use the label's preferred
			// width.
			x_pos = x_pos-batteryIcon.getIconWidth()-2;
			batterySparklineIcon.setBounds(x_pos,i.top+second_line-2,d.width,d.height);


			if (gpsSparkline.isVisible())
			{
				d = gpsSparkline.getPreferredSize();
				// The GPS and cell sparklines keep a 16-pixel gap from the icon to their right.
				x_pos = x_pos-d.width-16;
				gpsSparkline.setBounds(x_pos,i.top+second_line-2,d.width,d.height);
			}
			d = gpsSparklineIcon.getPreferredSize();
			x_pos = x_pos-gpsIcon.getIconWidth()-2;
			gpsSparklineIcon.setBounds(x_pos,i.top+second_line-2,d.width,d.height);
			
			if (cellSparkline.isVisible())
			{
				d = cellSparkline.getPreferredSize();
				x_pos = x_pos-d.width-16;
				cellSparkline.setBounds(x_pos,i.top+second_line-2,d.width,d.height);
			}
			d = cellSparklineIcon.getPreferredSize();
			x_pos = x_pos-cellIcon.getIconWidth()-2;
			cellSparklineIcon.setBounds(x_pos,i.top+second_line-2,d.width,d.height);
			
			// The badge exists only for generations 3, 4 and 5; this check stops
			// cellGenerationLabel from being read while it is null.
			if (cellGenerationIcon != null)
			{
				d = cellGenerationLabel.getPreferredSize();
				x_pos = x_pos-d.width-2;
				cellGenerationLabel.setBounds(x_pos,i.top+second_line-2,d.width,d.height);
			}
	
			repaint();
		}
	
		@Override
		public void paintComponent(Graphics g)
		{
			int width  = getWidth();
			int height = getHeight();
			
			// The background shows state: a purple tone for status code -2, dark gray while the
			// unit is connected to the server, and dark red otherwise.
			if(statusCode == -2)
			{
				g.setColor(new Color(112,21,133));
			}
			else if(unitConnectedToServer)
			{
				g.setColor(new Color(32,32,32));
			}
			else
			{
				g.setColor(new Color(64,32,32));
			}
	
			g.fillRect(0,0,width,height);

			// Selection adds a translucent blue wash and solid 8-pixel bars at both edges.
			if (isSelected())
			{
				g.setColor(new Color(80,80,255,80));
				g.fillRect(0,0,width-1,height-1);
				g.setColor(new Color(48,48,255));
				g.fillRect(0,0,8,height);
				g.fillRect(width-8,0,8,height);
				
			}
		}
	}

	/**
	 * Pin on the plain map with two views: a small icon (pin mode) and a detail panel with id,
	 * status and voltage. setPinMode switches between them and passes the choice on to attached
	 * units. The pin draws itself as a rounded box with a downward arrow beneath it.
	 */
	public class MapComponent extends AbstractMapComponent
	{
		private static final long serialVersionUID = 1L;

		protected JLabel pinIconLabel;

		private Box minimizeBar;
		private JLabel idLabel;
		private JLabel statusLabel;
		private JLabel voltageLabel;
		public int xArrow;
		public int yArrow;
		public int effectivex0;
		public int effectivey0;
		private JLabel largeIcon;

		public MapComponent()
		{
			// The children are built on the event thread; off that thread the build is queued, so
			// the component stays empty until the queue runs, and getPreferredSize returns TINY
			// while it has no children.
			Runnable r=()->{
				createChildren();
				setPinMode(true);
				// Registration comes last, so mapComponentSupport only receives a component whose
				// labels already exist.
				registerComponentInstance();
			};
			if(SwingUtilities.isEventDispatchThread())
			{
				r.run();
			}
			else
			{
				SwingUtilities.invokeLater(r);
			}
		}

		/**
		 * SmartZoneMapComponent overrides this to register in the zone-map slot instead.
		 */
		protected void registerComponentInstance()
		{
			mapComponentSupport.setMapComponent(this);
		}

		@Override
		public void setSelected(boolean isSelected)
		{
			PowerUnitSolarCommSensor.this.setSelected(isSelected);
		}

		@Override
		public boolean isSelected()
		{
			return PowerUnitSolarCommSensor.this.isSelected();
		}

		@Override
		public boolean isActive()
		{
			return PowerUnitSolarCommSensor.this.isActive();
		}

		@Override
		public boolean isMouseCapturing()
		{
			return false;
		}

		@Override
		public void setPinMode(boolean isPinMode)
		{
			pinMode=isPinMode;
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);
			
			for(PowerUnit attachedUnit : getAttachedUnits())
			{
				// A zone-map pin updates the attached units' zone-map pins, and a plain pin
				// updates their plain pins, so the two maps switch independently.
				AbstractMapComponent mc=(this instanceof SmartZoneMapComponent)?attachedUnit.getSmartZoneMapComponent():attachedUnit.getMapComponent();
				if(mc!=null)
				{
					mc.setPinMode(isPinMode);
				}
			}
			
			repaint();
		}

		/**
		 * Builds both views stacked vertically; only one is visible at a time. Here the mouse
		 * handler sits on the whole pin, while the zone-map subclass attaches it to each content
		 * panel.
		 */
		protected void createChildren()
		{
			MapComponentMouseHandler mouseHandler=new MapComponentMouseHandler(this);

			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);

			pinContentPanel=new JPanel();
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6,8,6,8));
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			addPinView(pinContentPanel);
			add(pinContentPanel);

			detailContentPanel=new JPanel();
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6,8,6,8));
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}

		private void addPinView(Container container)
		{
			JLabel label;

			label=pinIconLabel=new JLabel(EasyIcon.getIcon("images/icon_radar.png"));
			label.setAlignmentX(0.5f);
			container.add(label);

			// pinComponent is the base class's handle on the pin view; here it is the icon label
			// itself.
			pinComponent=label;
		}

		protected void addDetailView(Container container)
		{
			JLabel label;
			JButton button;

			minimizeBar=Box.createHorizontalBox();
			container.add(minimizeBar);
			minimizeBar.setAlignmentX(0.5f);

			minimizeBar.add(Box.createHorizontalGlue());

			button=new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			// A fully transparent background and no border make the button show only its icon.
			button.setBackground(new Color(0,0,0,0));
			button.setBorder(null);
			button.setMargin(new Insets(0,0,0,0));
			button.setCursor(Cursor.getDefaultCursor());
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					// Minimizing returns the pin to pin mode.
					setPinMode(true);
				}
			});
			button.setCursor(Cursor.getDefaultCursor());

			detailComponent=Box.createHorizontalBox();
			container.add(detailComponent);

			JPanel panel=new JPanel();
			panel.setOpaque(false);
			panel.setAlignmentY(0.0f);
			panel.setBackground(new Color(0,0,0,0));
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			detailComponent.add(panel);

			label=largeIcon=new JLabel(EasyIcon.getIcon("images/icon_radar.png"));
			label.setAlignmentX(0.5f);
			panel.add(label);

			label=idLabel=new JLabel("SolarComm serial: "+unitData.id + " [sensor: " + unitData.sensorType + "]");
			label.setForeground(Color.white);
			label.setAlignmentX(0.5f);
			panel.add(label);

			label=statusLabel=new JLabel("-");
			label.setAlignmentX(0.5f);
			panel.add(label);
			
			label=voltageLabel=new JLabel("-");
			label.setForeground(Color.white);
			label.setAlignmentX(0.5f);
			panel.add(label);

			panel.add(Box.createVerticalGlue());


		}

		@Override
		public void addAttachedUnit(PowerUnit unit)
		{
			addAttachedComponents(unit, unit.getMapComponent(), false);
		}

		@Override
		public void removeAttachedUnit(PowerUnit unit)
		{
			removeAttachedComponents(unit);
		}

		@Override
		public Dimension getPreferredSize()
		{
			// Returns TINY while the unit is inactive or before the children exist.
			if(!isActive() || getComponentCount()<=0)
			{
				return TINY;
			}
			Dimension basic=super.getPreferredSize();
			// The extra 11 or 20 pixels leave room for the arrow that paintComponent draws below
			// the box; these numbers must stay in step with arrowHeight there.
			return new Dimension(basic.width, basic.height+(pinMode?11:20));
		}

		@Override
		public void paint(Graphics graphics)
		{
			// An inactive pin draws nothing, its children included.
			if(!isActive())
			{
				return;
			}
			super.paint(graphics);
		}

		@Override
		public void paintComponent(Graphics gr)
		{
			Graphics2D g=(Graphics2D) gr;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int arrowWidth=pinMode?9:16;
			int arrowHeight=pinMode?11:20;

			int width=getWidth();
			// The box gets the height left after the arrow is reserved; the arrow's tip touches
			// the bottom edge.
			int height=getHeight()-arrowHeight;

			RoundRectangle2D.Double rect=new RoundRectangle2D.Double(0, 0, width-1, height, 10, 10);
			Area area=new Area(rect);
			Polygon arrow=new Polygon();
			arrow.addPoint(width/2-arrowWidth/2, height);
			arrow.addPoint(width/2+arrowWidth/2, height);
			arrow.addPoint(width/2, height+arrowHeight);
			area.add(new Area(arrow));

			if( pinMode )
			{
				// In pin mode an unselected pin is filled with the status color scaled to two
				// thirds at alpha 192. Example: Color.GREEN (0,255,0) becomes (0,170,0,192).
				g.setColor(isSelected()?SELECTED_BACKGROUND:(statusColor!=null?new Color(2*statusColor.getRed()/3,2*statusColor.getGreen()/3,2*statusColor.getBlue()/3,192):PowerUnit.UNSELECTED_BACKGROUND));
			}
			else
			{
				g.setColor(isSelected()?SELECTED_BACKGROUND:PowerUnit.UNSELECTED_BACKGROUND);
			}
			g.fill(area);
			g.setColor(isSelected()?SELECTED_COLOR:PowerUnit.UNSELECTED_COLOR);
			g.draw(area);
		}

		/**
		 * The null checks cover calls that arrive before the detail view has been built.
		 */
		@Override
		public void setStatusLabel(String string, Color color, boolean visible)
		{
			if(statusLabel!=null)
			{
				statusLabel.setText(string);
				statusLabel.setForeground(color);
				statusLabel.setVisible(visible);
				repaint();
			}
		}

		@Override
		public void setStatusLabel(String string)
		{
			if(statusLabel!=null)
			{
				statusLabel.setText(string);
				repaint();
			}
		}

		@Override
		public void setStatusLabelForegroundColor(Color color)
		{
			if(statusLabel!=null)
			{
				statusLabel.setForeground(color);
				repaint();
			}
		}
		
		@Override
		public void setVoltageLabel(String string, Color color, boolean visible)
		{
			if(voltageLabel!=null)
			{
				voltageLabel.setText(string);
				voltageLabel.setForeground(color);
				voltageLabel.setVisible(visible);
				repaint();
			}
		}

		/**
		 * Builds one HTML line from batteryVoltage and projectedRuntime. The voltage appears only
		 * when above 0, in one color at 12 V and up and in other colors below 12 V and below 11 V.
		 * The runtime appears only when above 0, and as Infinity above 90 days. Example: 12.34 V
		 * and 45.6 days give "12.3V, Estimated Runtime: 46 days".
		 */
		@Override
		public void setVoltageLabel()
		{
			String volts="";
			String projection="";
			if (batteryVoltage > 0.0)
			{
				String c="#00FF00";
				if (batteryVoltage < 12.0)
					c = "#CC9900";
				if (batteryVoltage < 11.0)
					c = "CC0000";
				volts = String.format("<font color=\"%s\">%1.1fV</font>", c, batteryVoltage);
			}
			if (projectedRuntime > 0.0)
			{
				if (projectedRuntime > 90.0)
				{
					projection = "Estimated Runtime: Infinity";
				}
				else
				{
					projection=String.format("Estimated Runtime: %1.0f days",projectedRuntime);
				}
				// The comma separator appears only when a voltage comes before the runtime.
				if (!"".equals(volts))
					projection = ", "+projection;
			}
			voltageLabel.setText("<html>"+volts+projection+"</html>");
			repaint();
		}

		@Override
		public void setIdLabel(String label)
		{
			idLabel.setText(label);
		}
	}
	
	/**
	 * Zone-map pin. Its pin view adds the unit id and a container for the pins of attached units,
	 * and SmartZoneMapDrawUtil computes its size and painting from a movable arrow point. It
	 * inherits MapComponent's constructor, which calls the overridden createChildren and
	 * registerComponentInstance. Mouse capturing follows the zone map page.
	 */
	public class SmartZoneMapComponent extends MapComponent
	{
		private static final long serialVersionUID = 1L;

		private JComponent pinSubComponent;
		
		@Override
		public boolean isMouseCapturing()
		{
			return smartZoneMapPage.isMouseCapturing();
		}

		protected void registerComponentInstance()
		{
			mapComponentSupport.setSmartZoneMapComponent(this);
		}

		@Override
		protected void createChildren()
		{
			MapComponentMouseHandler mouseHandler=new MapComponentMouseHandler(this);

			pinContentPanel=new JPanel();
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			pinContentPanel.addMouseListener(mouseHandler);
			pinContentPanel.addMouseMotionListener(mouseHandler);
			addPinView(pinContentPanel);
			add(pinContentPanel);

			detailContentPanel=new JPanel();
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6,8,6,8));
			detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			detailContentPanel.addMouseListener(mouseHandler);
			detailContentPanel.addMouseMotionListener(mouseHandler);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}

		/**
		 * Private, so it does not override MapComponent's addPinView; the overriding
		 * createChildren calls this version.
		 */
		private void addPinView(Container container)
		{
			JLabel label;

			pinComponent=Box.createVerticalBox();
			container.add(pinComponent);

			label=pinIconLabel=new JLabel(EasyIcon.getIcon("images/icon_radar.png"));
			label.setAlignmentX(0.5f);
			pinComponent.add(label);

			label=new JLabel(id);
			label.setAlignmentX(0.5f);
			label.setForeground(Color.WHITE);
			pinComponent.add(label);

			pinSubComponent=new JPanel();
			pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.PAGE_AXIS));
			pinSubComponent.setOpaque(false);
			pinComponent.add(pinSubComponent);
		}

		/**
		 * Attached units' pins are placed inside this panel, beneath the id.
		 */
		@Override
		public JComponent getSubComponentContainer()
		{
			return pinSubComponent;
		}

		/**
		 * Uses the attached unit's zone-map pin, matching what setPinMode does.
		 */
		@Override
		public void addAttachedUnit(PowerUnit unit)
		{
			addAttachedComponents(unit, unit.getSmartZoneMapComponent(), true);
		}

		@Override
		public void removeAttachedUnit(PowerUnit unit)
		{
			removeAttachedComponents(unit);
		}

		@Override
		public Dimension getPreferredSize()
		{
			if(!isActive() || getComponentCount()<=0)
			{
				return TINY;
			}
			JComponent content=null;
			if( pinContentPanel.isVisible() )
				content=pinContentPanel;
			if( detailContentPanel.isVisible() )
				content=detailContentPanel;
			// The size comes from the visible view and the arrow position; if both views were
			// visible the detail view would win, since it is checked second.
			return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
		}

		@Override
		public void paintComponent(Graphics gr)
		{
			Graphics2D g=(Graphics2D) gr;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			JComponent childComponent=null;
			
			if(pinContentPanel.isVisible())
				childComponent=pinContentPanel;

			if(detailContentPanel.isVisible())
				childComponent=detailContentPanel;
			
			// The drawing utility returns where the box's origin ended up; it is stored so
			// getPositionOffset reports the placement from the last paint.
			Point effectiveZeroPoint=SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, isSelected(),
					xArrow, yArrow, statusColor);
			effectivex0=effectiveZeroPoint.x;
			effectivey0=effectiveZeroPoint.y;
		}

		@Override
		public Point getPositionOffset()
		{
			return new Point(effectivex0,effectivey0);
		}

		@Override
		public void setPositionOffset(int x, int y)
		{
			effectivex0=x;
			effectivey0=y;
		}

		@Override
		public Point getArrowPosition()
		{
			return new Point(xArrow, yArrow);
		}

		@Override
		public void setArrowPosition(int x, int y)
		{
			xArrow=x;
			yArrow=y;
		}

		@Override
		public void savePositionHint()
		{
			// Stores the arrow point under the unit's solarnetID, so the page can keep this
			// placement.
			smartZoneMapPage.addPowerUnitLocationHint(solarnetID, new Point(xArrow, yArrow));
		}
	}

	/**
	 * Message-board listener that turns unit reports into field and widget updates for this unit.
	 */
	private class Manager extends MessageBoardManager
	{
		public Manager(MessageBoardCommunicator comm, boolean invokeInSwing)
		{
			super(comm,true);
			// Registered right away, so reports can arrive as soon as the constructor returns.
			comm.addListener(this);
		}
		
		@Override
		public void batteryInfo(final MsgBatteryInfo msg)
		{
			// The range label is set only when maxVoltage is above 0; example: a minimum of 11.84
			// and a maximum of 13.27 show "(11.8 - 13.3)".
			batteryVoltage=msg.currentVoltage;
			setBatteryVoltageLabel();
			if (msg.maxVoltage > 0.0)
			{
				SwingUtilities.invokeLater(()->listComponent.voltageRangeLabel.setText(String.format("(%.1f - %.1f)", msg.minVoltage, msg.maxVoltage)));
			}
		}
		
		/**
		 * A voltage of 0 or less shows N/A. Otherwise the color depends on the range: 12.0 is
		 * amber, 12.6 is green, and 14.6 or more, or 10.0 or less, is white.
		 */
		private void setBatteryVoltageLabel()
		{
			if (batteryVoltage > 0.0)
			{
				if(10.0<batteryVoltage && batteryVoltage<12.0)
					listComponent.voltageLabel.setForeground(RED);
				else if(12.0<=batteryVoltage && batteryVoltage < 12.6)
					listComponent.voltageLabel.setForeground(AMBER);
				else if(12.6<=batteryVoltage && batteryVoltage < 14.6)
					listComponent.voltageLabel.setForeground(GREEN);
				else
					listComponent.voltageLabel.setForeground(Color.WHITE);
				
				listComponent.voltageLabel.setText(String.format("%.1fV", batteryVoltage));
			}
			else
			{
				listComponent.voltageLabel.setText("N/A");
				listComponent.voltageLabel.setForeground(Color.WHITE);
			}
			repaint();
		}

		
		@Override
		public void batteryVoltage(double voltage)
		{
			// Recolors first; the new voltage plays no part in setStatusColor.
			setStatusColor();
			batteryVoltage=voltage;
			setBatteryVoltageLabel();
		}

		@Override
		public void projectedRuntime(double runtime)
		{
			projectedRuntime=runtime;
			if (runtime > 90.0)
			{
				listComponent.projectedRuntimeLabel.setText("\u221E");
				mapComponentSupport.setVoltageLabel(String.format("Estimated Runtime: Infinity"),Color.white, true);
			}
			else if (runtime > 0.0)
			{
				listComponent.projectedRuntimeLabel.setText(String.format("%1.0f",runtime));
				mapComponentSupport.setVoltageLabel(String.format("Estimated Runtime: %1.0f days",runtime),Color.white, true);
			}
			else
			{
				listComponent.projectedRuntimeLabel.setText("N/A");
				mapComponentSupport.setVoltageLabel(String.format("Estimated Runtime: N/A"),Color.white, true);
			}
		}

		/**
		 * Draws the full history in the sparkline, but colors the battery icon from the newest
		 * part only.
		 */
		@Override
		public void batteryHistory(double[] history)
		{
			listComponent.batterySparkline.setData(history);
			int color = 0;
			// Only the newest 30 values decide the color. Example: with 90 values, indices 60 to
			// 89 are copied; with 10 values, all 10 are copied.
			double[] history_for_color_coding = new double[Math.min(history.length, 30)];
			System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);
			double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12.35, 8.0);
			// Green needs more than two values, the newest readings above 8.0 and a fraction above
			// 0.94 from the utility; amber needs a fraction of at least 0.70; anything else is
			// red.
			if(history.length > 2 && history[history.length-1] > 8.0 && history[history.length-2] > 8.0 && history[(history.length-2)] > 8.0 && above > .94)
				color = 2;
			else if(above >= .70)
				color = 1;
			
			if(color == 2)
			{
				// The tint is always applied to the unchanged batteryIcon field, not to the icon
				// shown last, so repeated updates do not stack tints.
				listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0, 192, 0)));
			}
			else if(color == 1)
			{
				listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0xFB, 0xD2, 0x01)));
			}
			else
			{
				listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0xC0, 0x00, 0x00)));
			}
		}
		
		@Override
		public void operationStatus(final int which, final int status)
		{
				// Stores the code, then recolors so that the labels and the pins pick it up.
				PowerUnitSolarCommSensor.this.statusCode = status;
				setStatusColor();
				repaint();
		}
		
		@Override
		public void statusDescription(String status, int severity, Color highlightColor)
		{
			// The severity replaces statusCode, so the same color rules apply. A status containing
			// "Lost Power" sets lostPowerState; no code here clears it, and while it is set
			// unitConnectedToServer keeps showing the not-connected text.
			statusCode = severity;
			statusText = status;
			if(status != null && status.contains("Lost Power"))
				lostPowerState = true;
			setStatusColor();
			PowerUnitSolarCommSensor.this.listComponent.statusLabel.setText(status);
			mapComponentSupport.setStatusLabel(status);
			repaint();
		}
		
		/**
		 * Recolors because code 0 depends on the age of the last GPS lock.
		 */
		@Override
		public void position(GpsPosition position)
		{
			setStatusColor();
			repaint();
		}

		/**
		 * Without cell data nothing changes; without GPS data only the cell icon is updated.
		 */
		@Override
		public void antennaHistory(MsgAntennaHistory msg)
		{
			if (msg.cell_strength == null)
				return;
			
			listComponent.cellSparkline.setData(msg.cell_strength);
			int color = 0;
			// Cell icon: green needs more than two samples, the newest above 8 and a fraction
			// above 0.95; amber needs a fraction above 0.60.
			double above = Utilities.calculateFractionAboveThreshold(msg.cell_strength, 8);
			if(msg.cell_strength.length > 2 && msg.cell_strength[msg.cell_strength.length-1] > 8 && msg.cell_strength[(msg.cell_strength.length-2)] > 8 && msg.cell_strength[(msg.cell_strength.length-2)] > 8 && above > .95)
				color = 2;
			else if(above > .60)
				color = 1;
			
			if(color == 2)
			{
				listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0, 192, 0)));
			}
			else if(color == 1)
			{
				listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0xFB, 0xD2, 0x01)));
			}
			else
			{
				listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0xC0, 0x00, 0x00)));
			}
			
			if (msg.gps_satellite_count == null || msg.gps_strength == null)
				return;
			
			// gps_strength must have at least as many entries as gps_satellite_count.
			int[] gps = new int[msg.gps_satellite_count.length];
			for (int i=0; i<msg.gps_satellite_count.length; i++)
			{
				// Score = satellites + (strength - 30) / 10 in integer math. Example: 7 satellites
				// at strength 45 give 7 + 1 = 8; at strength 25, (-5)/10 truncates to 0, giving 7.
				gps[i] = msg.gps_satellite_count[i] + (msg.gps_strength[i] - 30)/10;
			}
			listComponent.gpsSparkline.setData(gps);
			color = 0;
			// GPS icon: green needs more than two scores, the newest above 6 and a fraction above
			// 0.9; amber needs a fraction above 0.50.
			above = Utilities.calculateFractionAboveThreshold(gps, 6);
			if(gps.length > 2 && gps[gps.length-1] > 6 && gps[(gps.length-2)] > 6 && gps[(gps.length-2)] > 6 && above > .9)
				color = 2;
			else if(above > .50)
				color = 1;
			
			if(color == 2)
			{
				listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0, 192, 0)));
			}
			else if(color == 1)
			{
				listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0xFB, 0xD2, 0x01)));
			}
			else
			{
				listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0xC0, 0x00, 0x00)));
			}
		}
	}
}
