/*
 * Builds a non-modal dialog that, depending on the unit's sensor-type string, either relays a
 * local TCP client's traffic to a remote sensor through control-protocol messages (proxy mode) or
 * streams live radar text into a scrolling text area (debug mode). Showing the dialog starts a
 * background thread that opens a DirectConnectionManager, stacks the protocol objects on a
 * SecureProtocol, logs in, selects the organization and unit, and then asks for the current proxy
 * state. Every MsgRadarSensorProxy reply comes back through the control-protocol handler into
 * proxyMessage, which updates the status text and buttons and starts or closes the inner Proxy.
 * Proxy listens on loopback port 10001, accepts one client, forwards what that client sends, and
 * writes incoming data packets back to it. The connection fields, the read and updatePosition
 * flags, and proxy.active are shared between the Swing thread, the connection thread and the proxy
 * thread.
 */
package com.seltanex.commandcenter;

import static com.seltanex.gui.SmartzoneGuiConstants.buttonMedium;
import static com.seltanex.gui.SmartzoneGuiConstants.clean;
import static com.seltanex.gui.SmartzoneGuiConstants.sunshine;
import static com.seltanex.gui.SmartzoneGuiConstants.vermillion;

import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonPositiveAction;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolarNetLogin;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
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
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.WaitLock;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class SmartzoneSensorManagementDialog extends JDialog implements NetworkConnectClient
{
	private static final long serialVersionUID = 1L;
	/**
	 * Sent as msg.port by the first debug-mode button; DOPPLER_DEBUG_PORT is sent by the second.
	 */
	private static final int PD300_DEBUG_PORT = 4097;
	private static final int DOPPLER_DEBUG_PORT = 4098;
	
	private static final String LOG_ID = "SensorManagementDialog";

	JPanel panel;
	PowerUnit sensor;
	JTextArea infoLabel;
	JTextArea statusLabel;
	JTextArea debugArea;
	JScrollPane debugScroll;
	JButtonPositiveAction b1, b3;
	JButtonNegativeAction b2;
	JButtonPositiveAction debugButton;
	/**
	 * Set true once the local proxy socket is listening, and set false on teardown or when a send
	 * to the modem fails.
	 */
	boolean read;
	/**
	 * Selects debug mode; updateStatus, proxyMessage and dispose branch on it.
	 */
	boolean dr600;

	// Keeps the debug view scrolled to the end until the user drags the scrollbar away
	boolean updatePosition = true;
	
	/**
	 * One Proxy is reused across setups; each start() launches a fresh thread and a fresh server
	 * socket.
	 */
	private final Proxy proxy = new Proxy();
	private final UnitData unitData;

	private DirectConnectionManager connectionManager;
	private SecureProtocol secureProtocol;
	private SolarNetControlProtocol solarnetControlProtocol;
	/**
	 * Registered with the connection manager as its disconnect listener and notified when the
	 * unit's connection status arrives.
	 */
	private final Object disconnectLock = new Object();
	
	/** 
	 * Finished once the server reports the connection status of the unit.
	 */
	public WaitLock connectionStatusLock;
	private InfoProtocol infoDaemon;
	/**
	 * Last unit-connection status received from the server; it is stored here.
	 */
	private MsgUnitConnected connectionStatus;
	/**
	 * Set true by dispose() and reset to false each time the dialog goes from hidden to visible.
	 */
	private boolean disposed = false;

	/**
	 * Builds the GUI at once; when the sensor type is known, createGui ends with setVisible(true),
	 * which also starts the background connection.
	 */
	public SmartzoneSensorManagementDialog(PowerUnit sensor, UnitData unitData)
	{
		super(CommandCenter.frame, false);
		this.sensor = sensor;
		this.unitData = unitData;
		createGui();
	}

	void createGui()
	{
		this.panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		panel.setMinimumSize(new Dimension(610, 610));
		panel.setPreferredSize(new Dimension(610, 610));
		
		// Before layout the panel reports 0x0, so the preferred 610x610 is used as the width for
		// the maximum sizes below.
		Dimension dialogDim = panel.getSize();
		
		if( dialogDim.getWidth() == 0 || dialogDim.getHeight() == 0 ) {
			dialogDim = panel.getPreferredSize();
		}
		
		setContentPane(panel);
		setTitle("SolarComm Sensor Management");

		// Top line
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		// A 5-pixel empty margin outside a 2-pixel rounded line, shared by the text boxes.
		Border lineBorder = BorderFactory.createCompoundBorder(emptyBorder, BorderFactory.createLineBorder(sunshine, 2, true));
		
		line.setBorder(emptyBorder);
		panel.add(line);
		JLabel l1 = new JLabel("SolarComm serial: " + unitData.solarcommID);
		line.add(l1);
		line.add(Box.createHorizontalStrut(24));
		// "::" becomes a space, so "Vendor::Model" shows as "Vendor Model"; a null type shows
		// "[unknown]".
		JLabel l2 = new JLabel(
						"Sensor type: "
						+ ((unitData.sensorType != null)
										? unitData.sensorType.replace("::", " ")
										: "[unknown]"));
		line.add(l2);
		line.add(Box.createHorizontalGlue());
		infoLabel = new JTextArea();
		infoLabel.setText("For changes to this SolarComm modem and its attached sensor, please visit the SolarTrak website.");
		infoLabel.setForeground(vermillion);
		infoLabel.setBackground(clean);
		infoLabel.setLineWrap(true);
		infoLabel.setWrapStyleWord(true);
		infoLabel.setFont(new Font("SansSerif", Font.BOLD, buttonMedium));
		infoLabel.setBorder(lineBorder);
		infoLabel.setPreferredSize(new Dimension(600, 100));
		// The 100-pixel height cap stops BoxLayout from stretching the box vertically; the width
		// is reapplied in componentResized.
		infoLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(), 100));
		
		panel.add(infoLabel);

		// Two sensor-type substrings select proxy mode and a third selects debug mode; any other
		// type gets neither set of controls.
		if (unitData.sensorType != null)
		{
			if (unitData.sensorType.contains("Wavetronix") || unitData.sensorType.contains("SpeedLane")) {
				dr600 = false;
				
			statusLabel = new JTextArea();
			statusLabel.setText(" ");
			statusLabel.setForeground(vermillion);
			statusLabel.setBackground(clean);
			statusLabel.setLineWrap(true);
			statusLabel.setWrapStyleWord(true);
			statusLabel.setFont(new Font("SansSerif", Font.BOLD, buttonMedium));
			statusLabel.setPreferredSize(new Dimension(600, 100));
			statusLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(), 100));
			statusLabel.setBorder(lineBorder);
			
			panel.add(statusLabel);
			panel.add(Box.createVerticalStrut(2));
			panel.add(Box.createVerticalGlue());
			
			// dr600 is false here, so this text lands in statusLabel; the buttons stay disabled
			// until the state reply arrives.
			updateStatus("Checking for an active proxy connection to this sensor...");
				
				// Informational message 
			JTextArea info = new JTextArea();
			info.setEditable(false);
			info.setLineWrap(true);
			info.setWrapStyleWord(true);
			info.setText("This can be used to set up a connection to your Wavetronix sidefire "
									+ "radar sensor so that you can configure it as required in "
									+ "Smart Sensor Manager software. When making the connection "
									+ "in Wavetronix software, use the cloud connection type and choose "
									+ "\"localhost\" as the IP address and 10001 as the port. "
									+ "To obtain a copy of the latest version of Smart Sensor Manager, "
									+ "visit their website at: https://www.wavetronix.com/products/en/3. "
									+ "The download link is toward the bottom of the page, under \"Software\" "
									+ "For issues connecting to your radar sensor, "
									+ "please contact SolarTech customer service. "
									+ "For questions or issues related to configuring the sensor in Smart Sensor Manager, "
									+ "please contact Signal Control Products.");
			info.setPreferredSize(new Dimension(600, 200));
			info.setBorder(lineBorder);
			panel.add(info);
			panel.add(Box.createVerticalStrut(2));
			panel.add(Box.createVerticalGlue());

							// Buttons
							
			JPanel buttonsLine = new JPanel();
			buttonsLine.setLayout(new BoxLayout(buttonsLine, BoxLayout.LINE_AXIS));
			buttonsLine.setBorder(emptyBorder);
			panel.add(buttonsLine);

								// Set up proxy button 

			b1 = new JButtonPositiveAction("Set up a new proxy connection", buttonMedium);
			// Sends a startup message carrying 10002 as msg.port; the local client still connects
			// to the loopback server on 10001.
			b1.addActionListener(e -> setupProxy(10002));
			buttonsLine.add(b1);
			b1.setEnabled(false);
			panel.add(Box.createVerticalGlue());
			
								// Remove proxy button

			b2 = new JButtonNegativeAction("Remove existing proxy connection", buttonMedium);
			// Enabled only after a "connected" reply or once the proxy socket is up
			// (enableButtons(false, true)).
			b2.addActionListener(e -> tearDownProxy());
			buttonsLine.add(b2);
			b2.setEnabled(false);
			buttonsLine.add(Box.createHorizontalGlue());
		} else if (unitData.sensorType.contains("DR-600")) {
			JPanel buttonsLine = new JPanel();
			buttonsLine.setLayout(new BoxLayout(buttonsLine, BoxLayout.LINE_AXIS));
			buttonsLine.setBorder(emptyBorder);
			panel.add(buttonsLine);
								
			// The debug branch never creates statusLabel.
			this.dr600 = true;
			
								// Debug view button
 
			b1 = new JButtonPositiveAction("View Live Radar Data (PD300/Old DR600)", buttonMedium);
			// Each debug button passes its own port to setupDebug; both are re-enabled together
			// through enableButtons.
			b1.addActionListener(e -> setupDebug(PD300_DEBUG_PORT));
			buttonsLine.add(b1);
			b1.setEnabled(false);

								// Debug view button Doppler/New DR600
			b3 = new JButtonPositiveAction("View Live Radar Data (New DR600)", buttonMedium);
			b3.addActionListener(e -> setupDebug(DOPPLER_DEBUG_PORT));
			buttonsLine.add(b3);
			b3.setEnabled(false);	
			
								// Close connection to debug button

			b2 = new JButtonNegativeAction("Disconnect", buttonMedium);
			// Disconnect sends the teardown message and disables the debug area again.
			b2.addActionListener(e -> tearDownDebug());
			buttonsLine.add(b2);
			b2.setEnabled(false);
			buttonsLine.add(Box.createHorizontalGlue());
			
								// Debug data box
								
			debugArea = new JTextArea();
			debugArea.setText("");
			debugArea.setForeground(vermillion);
			debugArea.setBackground(clean);
			debugArea.setLineWrap(true);
			debugArea.setWrapStyleWord(true);
			debugArea.setFont(new Font("SansSerif", Font.BOLD, buttonMedium));
			debugArea.setSize(dialogDim);
			// Stays disabled until setupDebug enables it.
			debugArea.setEnabled(false);
			
								// Debug text box scrolly panel
								
			debugScroll = new JScrollPane(debugArea);
			debugScroll.setPreferredSize(dialogDim);
			debugScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			debugScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			debugScroll.getVerticalScrollBar().setUnitIncrement(64);
			
			debugScroll.setBorder(lineBorder);
			// Auto-scroll on or off: a user drag turns updatePosition off, and reaching the bottom
			// turns it back on.
			debugScroll.getVerticalScrollBar().addAdjustmentListener( new AdjustmentListener() {
				@Override
				public void adjustmentValueChanged(AdjustmentEvent e)
				{
					JScrollBar sbr = (JScrollBar) e.getAdjustable();
					int extent = sbr.getModel().getExtent();
					
					// getValueIsAdjusting is true only while the thumb is being dragged, so
					// appended text alone never stops auto-scroll.
					if( sbr.getValueIsAdjusting() && updatePosition ) {
						updatePosition = false;
					}
					
					// The bottom is reached when value + extent equals maximum, e.g. value 800,
					// extent 200, maximum 1000; auto-scroll then resumes.
					if( sbr.getValue() + extent == sbr.getMaximum() && ! updatePosition ) {
						updatePosition = true;
					}
				}
			});
			
			panel.add(debugScroll);
			
			
		}
		// Hiding the dialog disposes it, which tears down the proxy or debug session and drops the
		// connection; resizing reapplies the width caps.
		addComponentListener( new ComponentListener() {
				// Any hide, including closing the window, goes through dispose().
				@Override
				public void componentHidden(ComponentEvent arg0)
				{  SmartzoneSensorManagementDialog.this.dispose();  }
				@Override
				public void componentMoved(ComponentEvent arg0) {}
				@Override
				public void componentResized(ComponentEvent arg0) {
					// After layout the panel size is real, so the text boxes can track the dialog
					// width.
					Dimension dialogDim = SmartzoneSensorManagementDialog.this.panel.getSize();
					if( SmartzoneSensorManagementDialog.this.infoLabel != null ) {
						// manually set max size for wrap solution
						SmartzoneSensorManagementDialog.this.infoLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(), 100));
					}
					if( statusLabel != null ) {
						// manually set max size for wrap solution to fill panel
						statusLabel.setMaximumSize(new Dimension((int)dialogDim.getWidth(), 100));
					}
					if( debugScroll != null ) {
						// Keep the scrollbar at the end of the text when the dialog is resized
						if( updatePosition ) {
							// Setting the maximum is clamped by the scroll model to maximum minus
							// extent, which shows the last line.
							JScrollBar sbr = debugScroll.getVerticalScrollBar();
							sbr.setValue( sbr.getMaximum() );
						}
					}
				}
				@Override
				public void componentShown(ComponentEvent arg0) {}
		});
	        
		setMinimumSize(new Dimension(610, 610));
		
		setPreferredSize(new Dimension(800, 610));

        // This call starts the connection thread through the override below; pack() then sizes the
        // window to the preferred 800x610.
        setVisible(true);
        
        pack();
		}
	}

	
	/**
	 * Starts a connection only on a hidden-to-visible transition, so repeated setVisible(true)
	 * calls do not open extra connections.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		Log.info(LOG_ID, "setVisible(%b)", visible);
		if (visible && !isVisible())
		{
			// Runs the connection work on its own thread so the blocking login and the up-to-10000
			// wait do not stall the caller.
			new Thread(this::makeSolarNetConnection).start();
			disposed = false;
		}
		super.setVisible(visible);
	}
	
	/**
	 * Only acts once statusLabel exists; the dr600 flag then picks the text box. Each call
	 * replaces the previous text, prefixed with "STATUS: ".
	 */
	public void updateStatus(String status)
	{
		if( statusLabel != null) {
			if( dr600 ) {
				debugArea.setText("STATUS: " + status);
			} else {
				statusLabel.setText("STATUS: " + status);
			}
			panel.revalidate();
			panel.repaint();
		}
	}
	
	/**
	 * Sends the teardown that matches the mode before disconnecting, so the modem side is told to
	 * close while the link is still up.
	 */
	@Override
	public void dispose()
	{
		try
		{
			disposed = true;
			if (connectionManager != null) {
				if( dr600 ) {
					tearDownDebug();
				} else {
					tearDownProxy();
				}
				connectionManager.disconnect();
			}
			if (secureProtocol != null) secureProtocol.dispose();
		}
		catch (Exception e)
		{
			Log.error(LOG_ID, e);
		}
		// Exceptions above are logged and swallowed, so the window is always released.
		super.dispose();
	}
	
	/**
	 * Runs on the protocol thread, not the Swing thread. Data packets are handled first; other
	 * replies are told apart by the text in msg.result, and "sent" is ignored.
	 */
	public void proxyMessage(MsgRadarSensorProxy msg) 
	{
		// In debug mode the bytes are shown as text; in proxy mode they are passed unchanged to
		// the local client.
		if( msg.isDataPacket ) {
			if( dr600 ) {
				if( msg.data != null  &&  msg.data.length > 0) {
					// Decoded with the platform default charset.
					String dataAsString = new String(msg.data);
					debugArea.append(dataAsString);
					if(updatePosition) {
						JScrollBar sbr = debugScroll.getVerticalScrollBar();
						sbr.setValue( sbr.getMaximum() );
					}
				}
			} else {
				// If no client has connected yet, Proxy logs the byte count and drops the data.
				proxy.sendDataToClient(msg.data);
			}
		} else if( msg.result.equals("setup") ) {
			updateStatus("Opening the proxy socket");
			proxy.start();
		} else if( msg.result.equals("setup failed") ) {
			if( dr600 ) {
				byte [] bytes = "\nConnection to the Radar was not successful.\n\n".getBytes();
				String dataAsString = new String(bytes);
				debugArea.append(dataAsString);
				if(updatePosition) {
					JScrollBar sbr = debugScroll.getVerticalScrollBar();
					sbr.setValue( sbr.getMaximum() );
				}
			} else {
				updateStatus("Couldn't reach the modem port for configuration. Please try again.");
			}
			// After a failed setup the setup buttons come back and Disconnect is disabled.
			enableButtons(true, false);
		} else if( msg.result.equals("closed") ) {
			// The modem confirmed the close, so the local sockets are released as well.
			enableButtons(true, false);
			proxy.close();
		} else if( msg.result.equals("failed to close") ) {
			Log.warn(LOG_ID, "Couldn't close the proxy port on the modem");
		} else if( msg.result.equals("send failed") ) {
			// A failed send leaves the proxy sockets open; the user must set the proxy up again.
			read = false;
			updateStatus("Failed to send the message to the modem. Please set the proxy connection up again.");
			enableButtons(true, false);
		} else if( msg.result.equals("sent") ) {
		} else if( msg.result.equals("connected") ) {
			// A reply to requestCurrentStatus: an existing proxy enables only removal, and no
			// proxy enables only setup.
			updateStatus("The proxy is currently connected. You may proceed with radar sensor configuration");
			enableButtons(false, true);
		} else if( msg.result.equals("not connected") ) {
			updateStatus("No proxy connection currently exists for this sensor. Proceed to set up a new proxy connection.");
			enableButtons(true, false);
		}	
	}
	
	/**
	 * b1 and b3 follow setup and b2 follows remove; the null checks are needed because b3 exists
	 * only in debug mode and no buttons exist for unmatched sensor types.
	 */
	private void enableButtons(boolean setup, boolean remove) {
		if( b1 != null ) {
			b1.setEnabled(setup);
		}

		if( b3 != null ) {
			b3.setEnabled(setup);
		}
		
		
		if( b2 != null ) {
			b2.setEnabled(remove);
		}
	}
	
	/**
	 * Creates each protocol with its own number, registers it on secureProtocol and attaches a
	 * handler. Only the control-protocol handler acts on messages; the others are empty or inherit
	 * their base behavior.
	 */
	private void setupSecureProtocols()
	{
		secureProtocol = new SecureProtocol(connectionManager, false, true);

		// solarnetControlProtocol must be set before any send; setupProxy, tearDownProxy,
		// requestCurrentStatus and the proxy loop all use it.
		SolarNetControlProtocol sncp = new SolarNetControlProtocol(secureProtocol, 4);
		secureProtocol.setSolarNetControlProtocol(sncp);
		this.solarnetControlProtocol = sncp;
		
		sncp.addListener(new MySolarnetControlPacketHandler());

		EmbededInfoProtocol eip = new EmbededInfoProtocol(secureProtocol, 1);
		secureProtocol.setInfoProtocol(eip);
		this.infoDaemon = eip;

		infoDaemon.addListener(new MyInfoPacketHandler());

		EmbededLibrarianProtocol elp = new EmbededLibrarianProtocol(secureProtocol, 2);
		secureProtocol.setLibrarianProtocol(elp);
		elp.addListener(new MyLibrarianPacketHandler());
		
		EmbededSourceProtocol srcp = new EmbededSourceProtocol(secureProtocol, 3);
		secureProtocol.setSourceProtocol(srcp);
		srcp.addListener(new MyEventsPacketHandler());

		ControlProtocol cp = new ControlProtocol(secureProtocol, 0);
		secureProtocol.setControlProtocol(cp);
		cp.addListener(new MyControlPacketHandler());

		EmbededDisplayDriverProtocol edp = new EmbededDisplayDriverProtocol(secureProtocol, 16);
		secureProtocol.setDisplayDriverProtocol(edp, 0);
		
		// An anonymous handler that overrides nothing, so scheduler traffic gets the base class
		// behavior.
		EmbededSchedulerProtocol esp = new EmbededSchedulerProtocol(secureProtocol, 32, new SchedulerPacketHandler() {});
		secureProtocol.setSchedulerProtocol(esp, 0);

		// secureProtocol.run() occupies its own thread, leaving makeSolarNetConnection free to log
		// in and send.
		new Thread()
		{
			@Override
			public void run()
			{
				secureProtocol.run();
			}
		}.start();
	}

	/**
	 * Bridges control-protocol callbacks to the dialog: unit-connection status releases the
	 * waiting connection thread, and proxy messages go to proxyMessage.
	 */
	private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
	{
		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			// The status is stored and waiters are woken under the same lock, so a thread waiting
			// on disconnectLock sees the new value.
			synchronized (disconnectLock)
			{
				connectionStatus = msg;
				disconnectLock.notifyAll();
				// Ends the bounded wait in makeSolarNetConnection early; the lock exists by now
				// because it is created before the connection starts.
				connectionStatusLock.finish();
			}
		}

		/**
		 * Called on the protocol thread, so proxyMessage touches Swing components off the event
		 * dispatch thread.
		 */
		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg)
		{
			proxyMessage( msg );
		}
	}

	/**
	 * Every callback has an empty body, so events-protocol traffic is accepted and dropped.
	 */
	private class MyEventsPacketHandler implements EventsPacketHandler
	{
		@Override
		public void textSourceInformationPacket(EventsTextSourceInformationPacket p)
		{}

		@Override
		public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p)
		{}

		@Override
		public void descriptionPacket(EventsEventDescriptionPacket p)
		{}

		@Override
		public void subscriptionPacket(EventsFilterPacket p)
		{}

		@Override
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket p)
		{}

		@Override
		public void subscriptionCancellationPacket(EventsFilterCancellationPacket p)
		{}

		@Override
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p)
		{}

		@Override
		public void eventPacket(EventsEventPacket p)
		{}

		@Override
		public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p)
		{}

		@Override
		public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p)
		{}

		@Override
		public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p)
		{}

		@Override
		public void argumentPacket(EventsArgumentPacket p)
		{}

		@Override
		public void dataRequestPacket(EventsDataRequestPacket p)
		{}

		@Override
		public void textDataPacket(EventsTextDataPacket p)
		{}

		@Override
		public void graphicsDataPacket(EventsGraphicsDataPacket p)
		{}

		@Override
		public void sourceUnavailablePacket(EventsSourceUnavailablePacket p)
		{}

		@Override
		public void connectionOpened()
		{}

		@Override
		public void notificationPacket(EventsEventSourceNotificationRequestPacket p)
		{}

		@Override
		public void notificationPacket(EventsDataSourceNotificationRequestPacket p)
		{}

		@Override
		public void connectionClosed()
		{}

		@Override
		public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p)
		{}

		@Override
		public void invalidArgumentPacket(EventsInvalidArgumentPacket p)
		{}

		@Override
		public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket)
		{}	
	}

	/**
	 * Inherits every base ControlPacketHandler behavior unchanged.
	 */
	private class MyControlPacketHandler extends ControlPacketHandler
	{}

	/**
	 * Inherits every base LibrarianPacketHandler behavior unchanged.
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{}

	private class MyInfoPacketHandler extends InfoPacketHandler
	{		
		@Override
		public void configurationPacket(InfoConfigurationPacket p)
		{
			String id = p.getID();

			if ("Location".equals(id))
			{
			}
		}
	}

	/**
	 * Order matters: the new lock, then the manager, the protocols, the listener, start and
	 * connect; only after that come login, organization and unit selection, the status wait and
	 * the state request.
	 */
	private void makeSolarNetConnection()
	{
		Log.info(LOG_ID, "makeSolarnetConnection()");
		try
		{
			// Created first so connectedToUnit always finds a lock, even if the status arrives
			// quickly.
			connectionStatusLock = new WaitLock();
			// A manager left from an earlier show is disconnected before it is replaced.
			if (connectionManager != null)
			{
				connectionManager.disconnect();
			}

			connectionManager = new DirectConnectionManager(CommandCenter.getCurrentServer(), 5, null, true);
			Log.info(LOG_ID, "Created the connection manager.");
			// The protocols and handlers must exist before start() and connect() so that no
			// incoming packet arrives without a receiver.
			setupSecureProtocols();
			connectionManager.addDisconnectListener(disconnectLock);
			connectionManager.start();
			connectionManager.connect(this);
			
		    ConnectionManagerConnection c = connectionManager.getConnection(2001);
		    Log.info(LOG_ID, "About to call connect.\n");
		    // Logs in with the unit's stored organization and credentials over the connection
		    // obtained for 2001.
		    SolarNetLogin.connect(secureProtocol,c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, "");

		    // After logging in under the unit's organization, the session is switched to the
		    // organization currently selected in the command center when the two differ.
		    if (!unitData.solarnetOrganization.equals(CommandCenter.currentSolarNetOrganizationID))
		    {
		    	MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();

		    	msg.organization = CommandCenter.currentSolarNetOrganizationID;

		    	solarnetControlProtocol.sendMessage(msg);
		    }

		    MsgSetCurrentUnit scu = new MsgSetCurrentUnit();
		    scu.unitID = unitData.solarnetID;

		    scu.passthrough = false;

		    // passthrough false selects the unit without raw passthrough; proxy traffic goes
		    // through MsgRadarSensorProxy messages.
		    solarnetControlProtocol.sendMessage(scu);

		    // FIXME - not using the result at the moment, so ignoring the result.
		    connectionStatusLock.waitUntilFinished(10000);
		    
		    // Reached after the wait returns; its reply ("connected" or "not connected") decides
		    // which buttons are enabled.
		    requestCurrentStatus();
		    
		}
		catch (Exception ex)
		{
			// Any failure in setup, login or sending is only logged here.
			Log.warn(LOG_ID, ex);
		}
	}

	/**
	 * Asks the modem whether a proxy already exists; a send failure is reported in the status text
	 * instead of being thrown.
	 */
	public void requestCurrentStatus()
	{
		var msg = new MsgRadarSensorProxy();
		msg.connectionStateRequest = true;
		try
		{
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (IOException e1)
		{
			updateStatus("Couldn't get the proxy connection state. Please try again.");
			Log.error(LOG_ID, "Error while requesting proxy state: ", e1);
		}
	}
	
	/**
	 * Enables the debug area and Disconnect as soon as the request is sent, without waiting for a
	 * reply; a "setup failed" reply switches the buttons back.
	 */
	public void setupDebug(int debugPort)
	{
		setupProxy(debugPort);
		debugArea.setEnabled(true);
		enableButtons(false, true);
	}
	
	/**
	 * Clears read, sends the teardown if the proxy is active and closes it locally, then disables
	 * the debug area.
	 */
	public void tearDownDebug()
	{
		tearDownProxy();
		debugArea.setEnabled(false);
	}
	
	/**
	 * Only sends the startup request; the local server opens later, when the "setup" reply reaches
	 * proxyMessage.
	 */
	private void setupProxy(int debuggingPort)
	{    
		var msg = new MsgRadarSensorProxy();
		msg.isStartup = true;
		msg.port = debuggingPort;
		updateStatus("Making a connection to the radar, please wait.");
		try
		{
			solarnetControlProtocol.sendMessage(msg);
		}
		catch (IOException e)
		{
			updateStatus("Couldn't open the proxy port : "+e.getMessage()+". Please try again.");
		}		
	}

	/**
	 * Safe to call more than once: after close() sets active to false, later calls skip the
	 * network message and only re-close local resources.
	 */
	private void tearDownProxy()
	{
		read = false;
		
		// The modem is told to close only while the local proxy is active.
		if( proxy.active ) {
			var msg = new MsgRadarSensorProxy();
			msg.isTeardown = true;

			try
			{
				solarnetControlProtocol.sendMessage(msg);
			}
			catch (IOException e)
			{
				updateStatus("Couldn't close the proxy port : "+e.getMessage()+". Please try again.");
			}		
		}
		// Always runs, so local sockets are released even if the teardown message could not be
		// sent.
		proxy.close();
	}
	

	/**
	 * Proxy.
	 * 
	 * Local proxy server. A radar configuration program on this computer connects
	 * to it, and the data it sends is relayed to the modem over SolarNet; data coming
	 * back from the modem is written to that program.
	 */
	class Proxy
	{
		/**
		 * These are volatile because the proxy thread writes them while the protocol and Swing
		 * threads read them.
		 */
		private volatile Thread thread = null;
		private volatile InputStream in;
		private volatile OutputStream out;
		private volatile boolean active = false;
		private static final boolean debug = false;
		/**
		 * Kept as a field so close() on another thread can close it and unblock accept().
		 */
		private ServerSocket serverSocket = null;
		
		/**
		 * Each call starts a new proxyLoop thread; nothing here stops a second start while one is
		 * still running.
		 */
		public void start()
		{
			
			thread = new Thread(this::proxyLoop);
			thread.start();
		}

		/**
		 * Serves one client per start: bind, mark active, accept, and relay until end of stream,
		 * inactivity or a socket error; then both sockets close and the thread ends.
		 */
		private void proxyLoop()
		{
			// Binds 10001 on the loopback address only, with a backlog of 50; the resource block
			// closes the server socket on every exit path.
			try (ServerSocket ss = serverSocket = new ServerSocket(10001, 50, InetAddress.getLoopbackAddress()))
			{
				serverSocket.setReuseAddress(true);
				// active is set only after a successful bind, which is when tearDownProxy starts
				// sending a teardown message.
				active = true;
				SwingUtilities.invokeLater(() -> {
					updateStatus("The proxy socket has been set up. You may proceed with radar sensor configuration.");
					read = true;
					enableButtons(false, true);
				});
				Log.info(LOG_ID, "Waiting for the local client to connect.");
				
				try (Socket socket = serverSocket.accept())
				{
					in = socket.getInputStream();
					out = socket.getOutputStream();
					Log.info(LOG_ID, "Received connection from the local radar program.");

					// A single 4096-byte buffer is reused for every read, so each chunk is copied
					// into an array of exactly the length read (37 bytes read gives a 37-byte
					// packet).
					byte[] buffer = new byte[4096];
					int bytes_read;
					
					// active is checked before each read, so close() ends the loop after the
					// current send; a read of -1 means the client closed.
					while (active && ((bytes_read = in.read(buffer)) != -1) )
					{
						byte data[] = new byte[bytes_read];
						System.arraycopy(buffer, 0, data, 0, bytes_read);
						
						var msg = new MsgRadarSensorProxy();
						msg.isDataPacket = true;
						msg.data = data;
						
						// A send failure that is not a SocketException falls through to the outer
						// catch and is logged with a status message.
						solarnetControlProtocol.sendMessage(msg);
					}
				}
				catch (SocketException ex)
				{
					// This typically means the proxy client disconnected.
					// The status update is handed to the event dispatch thread.
					SwingUtilities.invokeLater(() -> SmartzoneSensorManagementDialog.this.updateStatus("Proxy client has disconnected."));
					// Runs on the proxy thread; if active is still true, this also tells the modem
					// to close its side.
					SmartzoneSensorManagementDialog.this.tearDownProxy();
				}
				finally
				{
					in = null;
					// After these are cleared, sendDataToClient logs and drops data instead of
					// writing to a closed socket.
					out = null;
				}
				
			}
			catch (Exception |Error ex)
			{
				// Also catches bind failures, such as port 10001 already being in use, and reports
				// them through the status text.
				Log.error(LOG_ID, ex);
				SwingUtilities.invokeLater(() -> updateStatus("Couldn't open the proxy port : "+ex.getMessage()+". Please try again."));
				return;
			} 
			finally
			{
				// Cleared on every exit path.
				thread = null;
			}

			
		}

		/**
		 * Send data from the solar comm to the client (program running on our computer)
		 */
		public void sendDataToClient(byte[] data)
		{
			// Runs on the protocol thread; write failures are logged and not passed on.
			if (data == null)
			{
				Log.error(LOG_ID, "sendDataToClient: data is null!");
				return;
			}
			if (out != null)
			{
				try
				{
					out.write(data);
				}
				catch (Exception|Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
			else
			{
				Log.info(LOG_ID, "Received %d bytes for the client, but we don't have the client yet.", data.length);
			}
		}

		/**
		 * Each stream is closed in its own try, so a failure on one still lets the other and the
		 * server socket close; closing the server socket makes a pending accept() throw.
		 */
		public void close()
		{
			active = false;
			try
			{
				if (in != null)
				{
					try
					{
						in.close();
					} catch (Exception |Error ex)
					{
						Log.error(LOG_ID, "error closing in: ", ex);
					}
				}
				
				if (out != null)
				{
					try
					{
						out.close();
					} catch (Exception |Error ex)
					{
						Log.error(LOG_ID, "error closing out: ", ex);
					}
				}
				
				// Closing an already closed server socket has no effect.
				if (serverSocket != null)
					serverSocket.close();
			}
			catch (Exception|Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	/**
	 * Connection progress text from the connection manager is ignored.
	 */
	@Override
	public void showConnectingStatus(String info) {

	}

	/**
	 * Reports whether dispose() has run since the dialog was last shown.
	 */
	public boolean disposed() {
		return disposed;
	}
}
