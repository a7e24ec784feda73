/*
 * Models one message-board unit. It keeps the unit's latest reported state and shows it in a list
 * row and on two kinds of map marker. The inner Manager is registered on the
 * MessageBoardCommunicator and receives the unit's reports. It writes the values into shared
 * fields such as batteryVoltage, statusColor and currentlyPlayingMessage, then pushes text and
 * colours to ListComponent and, through mapComponentSupport, to MapComponent or
 * SmartZoneMapComponent, using invokeLater because reports may arrive off the event thread. The
 * class also serves as the MediaFetcher and OperatingEnvironment for editors and preview
 * renderers: board size comes from signPanelDescriptions[0], fonts from fontManager, and library
 * access from the communicator. Construction registers Manager and queues the list row's build
 * onto the EDT; makeInitialRequests then asks a connected unit for its state, and the answers
 * return through the Manager callbacks.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitFeatures;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class PowerUnitMessageBoard extends PowerUnit implements MediaFetcher, OperatingEnvironment
{
	// **************************************************
	// Entry class
	private static class EntryRenderer extends JComponent implements ListCellRenderer<PowerUnitMessageBoard>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * entry, index and isSelected hold the arguments of the last getListCellRendererComponent
		 * call; paintComponent reads them, so the renderer draws the right row only when JList
		 * calls it right after configuring it for that cell.
		 */
		PowerUnit entry;
		int index;
		boolean isSelected;

		@Override
		public Component getListCellRendererComponent(JList<? extends PowerUnitMessageBoard> list, PowerUnitMessageBoard entry, int index, boolean isSelected, boolean cellHasFocus)
		{
			this.entry = entry;
			this.index = index;
			this.isSelected = isSelected;
			((PowerUnit) entry).containingList = list;
			// Returns the shared renderer rather than the unit's own component, so JList paints
			// through paintComponent below, which draws the unit's list component and then
			// overlays separators and tints on it.
			return this;
		}

		@Override
		public void paintComponent(Graphics g)
		{
			// The entry's ListComponent paints itself into the cell graphics first, and everything
			// after this is drawn on top of it.
			JComponent comp = entry.getListComponent();
			comp.paint(g);

			int height = comp.getHeight();
			int width = comp.getWidth();

			g.setColor(Color.GRAY);
			// Only the first row gets a top rule, and every row draws its bottom rule at height -
			// 1, so two adjacent rows share a single gray line between them.
			if (index == 0)
				g.drawLine(0, 0, width, 0);
			g.drawLine(0, height - 1, width, height - 1);

			// An active unit that is not connected gets a faint red wash (alpha 32) from x = 3. An
			// inactive unit gets a heavier gray wash (alpha 128) over the whole row, whatever its
			// connection state.
			if (entry.unitData.active)
			{
				if (!entry.unitConnectedToServer)
				{
					g.setColor(NOT_CONNECTED_COLOR);
					g.setColor(new Color(255, 64, 64, 32));
					g.fillRect(3, 0, width, height - 1);
				}
			}
			else
			{
				g.setColor(new Color(112, 112, 112, 128));
				g.fillRect(0, 0, width, height - 1);
			}

			// Selection is drawn last: 4 px blue bars at both edges and a translucent blue fill
			// between them, so it sits above the connection or inactive tint.
			if (isSelected)
			{
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4, 0, 4, height);
				g.setColor(new Color(64, 64, 255, 32));
				g.fillRect(3, 0, width - 8, height - 1);
			}

		}
  
		/**
		 * Minimum and preferred sizes come from the entry's list component. For this class that is
		 * ListComponent, whose preferred height follows listDisplayMode: 48, 72 or 400 px.
		 */
		@Override
		public Dimension getMinimumSize()
		{
			return entry.getListComponent().getMinimumSize();
		}

		@Override
		public Dimension getPreferredSize()
		{
			return entry.getListComponent().getPreferredSize();
		}

		/**
		 * Every bounds and size setter is mirrored onto the entry's list component. Its resize
		 * then triggers componentResized and layoutComponents, so its child labels are placed for
		 * the cell size before paintComponent asks it to paint.
		 */
		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			entry.getListComponent().setBounds(x, y, width, height);
			super.setBounds(x, y, width, height);
		}

		@Override
		public void setBounds(Rectangle r)
		{
			entry.getListComponent().setBounds(r);
			super.setBounds(r);
		}

		@Override
		public void setSize(Dimension d)
		{
			entry.getListComponent().setSize(d);
			super.setSize(d);
		}

		@Override
		public void setSize(int width, int height)
		{
			entry.getListComponent().setSize(width, height);
			super.setSize(width, height);
		}
	}

	/**
	 * Notification kinds this unit type offers. getSupportedNotifications returns this same set
	 * instance to every caller.
	 */
	private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<String>(Arrays.asList("Display Error", "LED Failure", "Failed Photocell", "Low Battery Voltage", "Short-range Radio Modem Not Functional", "Short Projected Runtime", "Message Changes", "Unit Moves", "Lost Communication with Unit", "NTCIP Status Changes"));

	private static final Color NOT_CONNECTED_COLOR = new Color(255, 48, 48);

	/**
	 * Initial value of projectedRuntime. Because it is negative, the map's setVoltageLabel skips
	 * the runtime text until projectedRuntime() reports a positive value.
	 */
	private static final double NO_PROJECTED_RUNTIME = -2290.0;
	
	/**
	 * Tag passed to every Log call in this file.
	 */
	static final String LOG_ID = "UNIT_MB";

	private static final String NO_GPS_FIX_TEXT = "No GPS Fix";

	ArrayList<Component> compactComponents = new ArrayList<>();
	ArrayList<Component> normalComponents = new ArrayList<>();
	ArrayList<Component> detailComponents = new ArrayList<>();

	/**
	 * Owning page, used for message previews, selection, opening unit management through
	 * controlCenter, library message choice and the shared specialEffects given to the regular map
	 * preview.
	 */
	private final PowerUnitMessageBoardPage page;
	/**
	 * One data-source model shared by the message composition, dynamic text and data-source
	 * chooser frames opened from this unit.
	 */
	private final DataSourcesListModel standardDataSourceModel = new SimulatedDataSourcesListModel();

	public String id;
	public String locationDescription;
	/**
	 * -1 until a battery or energy report arrives. The list label keeps its colour and the map
	 * text omits the voltage while the value is not positive.
	 */
	double batteryVoltage = -1;
	Sequence currentlyPlayingMessage = null;
	int signStatusCode = -1;	// the code provided in the operationStatus message.
	double[] batteryHistory = new double[0]; // no information at first
	int photocellReading;
	/**
	 * Default photocell limits, shown beside each reading until photocellLimits replaces them.
	 */
	int photocellMinimum = 1500;
	int photocellMaximum = 3750;
	/**
	 * Uptime and runtime hold the reported counts in seconds. Each *Time field holds the
	 * wall-clock millis when that count arrived, and the callbacks add elapsed whole seconds from
	 * that moment.
	 */
	long unitUptime, unitUptimeTime, unitRuntime, unitRuntimeTime;
	boolean isNtcipActive = false;
	boolean hasActiveDopplerRadar = false;
	public boolean isSmartZoneSensor = false;
	String statusText = "";
	Color statusColor = Color.BLACK; // just until it's set.
	double projectedRuntime = NO_PROJECTED_RUNTIME;
	String photocellText = "";
	String temperatureText = "";
	String runtimeText = "";
	/**
	 * Empty (width 0) until something sizes it, and isPointOverTitle treats a zero-width rectangle
	 * as never hit. reconnectBounds and isPointOverConnectLink follow the same rule.
	 */
	private final Rectangle titleBounds = new Rectangle();
	/**
	 * The list row object exists from construction, but its labels are built later on the EDT, so
	 * those fields are null until ensureGuiExists has run.
	 */
	private final ListComponent listComponent;
	private MapComponent mapComponent;
	private SmartZoneMapComponent smartZoneMapComponent;
	/**
	 * Lock guarding the lazy creation in getMapComponent and getSmartZoneMapComponent, so
	 * concurrent callers build at most one instance of each.
	 */
	private Object mapComponentLock = new Object();
	/**
	 * Only slot 0 is filled, by signDescription. The editor and image methods read the board width
	 * and height from slot 0, so they need that callback to have arrived first.
	 */
	public SignPanelDescription[] signPanelDescriptions = new SignPanelDescription[4];
	/**
	 * Set by the characterCells callback after a charcell board type is reported, and returned to
	 * renderers by getCharacterCells.
	 */
	public Rectangle [][] characterCells = null;
	public String overrideMessage;

	public Object onDiskList;
	/**
	 * Built from the communicator in the constructor and stays null if that throws. It is passed
	 * to the preview renderers and to the composition and dynamic-text editors.
	 */
	public DisplayFontManager fontManager;
	public int fontsToGet;
	public int fontsGotten;
	public boolean cachedFontListIsValid;
	public boolean cachedFontsAreValid;
	
	/**
	 * Set by the cell renderer to the JList that last painted this unit.
	 */
	public JList<PowerUnit> containingList = null;
	private final Rectangle reconnectBounds = new Rectangle();
	/**
	 * Frame delay reported by signDescription, passed to each preview renderer. It is 0 until that
	 * report arrives.
	 */
	private int signPanelDrawLatency;

	/**
	 * Last severity from statusDescription. A value of -2 gives the list row its purple background
	 * in ListComponent.paintComponent.
	 */
	private int statusCode;

	public static final PowerUnitMessageBoard[] NULL_ARRAY = new PowerUnitMessageBoard[0];

	public static final double NO_POSITION = -1000.0;

	/**
	 * Each call builds a new EntryRenderer; the renderer holds per-cell state between
	 * configuration and painting.
	 */
	public static EntryRenderer getCellRenderer()
	{
		return new EntryRenderer();
	}

	@Override
	public String toString()
	{
		// Returns the unit id, so default Swing text rendering and string conversion show the id.
		return id;
	}

	public boolean isPointOverTitle(int local_x, int local_y)
	{
		// The width test makes a rectangle that was never sized report no hit, even at (0,0).
		if (titleBounds.width > 0 && titleBounds.contains(local_x, local_y))
			return true;

		return false;
	}

	public boolean isPointOverConnectLink(int local_x, int local_y)
	{
		if (reconnectBounds.width > 0 && reconnectBounds.contains(local_x, local_y))
			return true;

		return false;
	}

	/**
	 * List-row view of the unit. It uses absolute positioning: the first line holds name, icons,
	 * status, message, runtime and voltages, and the second line (row2) holds description, sensor
	 * texts and sparklines. It also handles mouse events for selection, the not-connected dialog
	 * and double-click management.
	 */
	private class ListComponent extends JComponent implements MouseListener, ComponentListener
	{
		private static final long serialVersionUID = 1L;
		
		private JLabel nameLabel;
		private JLabel statusLabel;
		private JLabel messageLabel;

		public JLabel projectedRuntimeLabel;
		public JLabel voltageLabel;
		public JLabel voltageRangeLabel;

		private JLabel descriptionLabel;
		private JLabel softwareVersionLabel;
		public JLabel photocellLimitsLabel;
		public JLabel temperatureLabel;
		public JLabel uptimeLabel;
		public JLabel runtimeLabel;

		private JLabel batterySparklineIcon;
		private Sparkline batterySparkline;
		private ImageIcon batteryIcon;
		
		private Sparkline cellSparkline;
		private Sparkline gpsSparkline;

		private ImageIcon gpsIcon;
		private JLabel gpsSparklineIcon;

		// components shown only outside the compact display mode
		ArrayList<JComponent> row2 = new ArrayList<>();

		private ImageIcon cellGenerationIcon = null;
		private JLabel cellGenerationLabel = null;

		private ImageIcon cellIcon;
		private JLabel cellSparklineIcon;
		
		/**
		 * Tested and set under the listComponent lock in ensureGuiExists, so only the first caller
		 * goes on to createGUI.
		 */
		private boolean createdGui = false;
		
		/**
		 * Toggled by clicking the matching icon. setDisplayMode reapplies these flags when the row
		 * leaves compact mode, so each graph stays hidden until its icon is clicked.
		 */
		private boolean showCellSparkline = false;
		private boolean showGpsSparkline = false;
		private boolean showBatterySparkline = false;

		
		private ImageIcon radarIcon;
		private JLabel radarIconLabel;
		
		private ImageIcon isSmartZoneSensorIcon;
		private JLabel isSmartZoneSensorIconLabel;

		/**
		 * Set by statusDescription. When non-null, paintComponent draws a 5 px frame in this
		 * colour around the row.
		 */
		public Color highlightColor = null;
		
		private void ensureGuiExists()
		{
			// Being off the event thread is only logged; the method still goes on to build the
			// GUI.
			if (!SwingUtilities.isEventDispatchThread())
				Log.error(LOG_ID, "What?!? ensureGuiExists called from a thread besides the even dispatch thread!!!!! %s", Utilities.getCallerCodeLocation());
			synchronized(listComponent)
			{
				if (createdGui)
					return;
				createdGui = true;
			}
			
			createGUI();
		}
		private void createGUI()
		{
			setOpaque(true);
			setForeground(Color.white);
			setBackground(new Color(32, 32, 32));
			setBorder(javax.swing.BorderFactory.createLineBorder(Color.white));
			// Null layout: every child's position comes from setBounds in layoutComponents.
			setLayout(null);

			ATTHelperFuncs.setATTViewIfNeeded(unitData, this);

			// The row listens to its own presses and clicks for selection and management, and to
			// its own resizes to re-run layoutComponents.
			addMouseListener(this);

			addComponentListener(this);


			// upper labels on the upper line.
			nameLabel = new JLabel(unitData.id);
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);
			
			radarIcon = EasyIcon.getIcon("images/icon_radar.png");
			radarIconLabel = new JLabel(radarIcon);
			add(radarIconLabel);
			radarIconLabel.setToolTipText(TR.get("The message-board has a doppler-radar"));
			radarIconLabel.setVisible(false);
			
			isSmartZoneSensorIcon = EasyIcon.getIcon("images/icon_SmartZone_sensor.png");
			isSmartZoneSensorIconLabel = new JLabel(isSmartZoneSensorIcon);
			add(isSmartZoneSensorIconLabel);
			isSmartZoneSensorIconLabel.setToolTipText(TR.get("The message-board has been set as a SmartZone sensor"));
			isSmartZoneSensorIconLabel.setVisible(false);
			
			statusLabel = new JLabel("");
			add(statusLabel);
			statusLabel.setForeground(Color.WHITE);
			// The status label also reports to this row's mouseClicked, which opens the
			// not-connected dialog when the click source is statusLabel.
			statusLabel.addMouseListener(this);
			
			messageLabel = new JLabel("");
			add(messageLabel);
			messageLabel.setForeground(Color.white);
			// Hovering the message label shows the page's preview of this unit's current message,
			// leaving hides it, and a click shows it again.
			messageLabel.addMouseListener(new MouseListener()
			{

				@Override
				public void mouseExited(MouseEvent e)
				{
					page.hideMessagePreview();
				}

				@Override
				public void mouseEntered(MouseEvent e)
				{
					page.showMessagePreview(PowerUnitMessageBoard.this);
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
				}

				@Override
				public void mousePressed(MouseEvent e)
				{
				}

				@Override
				public void mouseClicked(MouseEvent e)
				{
					page.showMessagePreview(PowerUnitMessageBoard.this);
				}
				
			});
			
			projectedRuntimeLabel = new JLabel();
			add(projectedRuntimeLabel);
			projectedRuntimeLabel.setForeground(Color.white);
			projectedRuntimeLabel.setToolTipText(TR.get("The projected runtime, in days."));

			voltageLabel = new JLabel("");
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);
			voltageLabel.setToolTipText(TR.get("The current battery voltage reading."));
			
			voltageRangeLabel = new JLabel("");
			add(voltageRangeLabel);
			voltageRangeLabel.setForeground(Color.white);
			voltageRangeLabel.setToolTipText(TR.get("The minimum and maximum battery voltage readings over the last 24 hours."));


			// lower line
			descriptionLabel = new JLabel(unitData.description + ((unitData.meid != null && !unitData.meid.isEmpty()) ? " MEID " + unitData.meid : ""));
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.WHITE);
			// row2 collects every second-line component. They all start hidden, and setDisplayMode
			// shows them outside mode 0.
			row2.add(descriptionLabel);

			// The software version label exists only when App.hasThePower is set. Otherwise it
			// stays null, and both layoutComponents and the softwareVersion callback check the
			// same flag before using it.
			if (App.hasThePower)
			{
				softwareVersionLabel = new JLabel("");
				add(softwareVersionLabel);
				softwareVersionLabel.setForeground(Color.WHITE);
				row2.add(softwareVersionLabel);
			}
			else
				softwareVersionLabel = null;

			photocellLimitsLabel = new JLabel("");
			add(photocellLimitsLabel);
			photocellLimitsLabel.setForeground(Color.WHITE);
			row2.add(photocellLimitsLabel);

			temperatureLabel = new JLabel("");
			add(temperatureLabel);
			temperatureLabel.setForeground(Color.WHITE);
			row2.add(temperatureLabel);

			uptimeLabel = new JLabel("");
			add(uptimeLabel);
			uptimeLabel.setForeground(Color.WHITE);
			row2.add(uptimeLabel);

			runtimeLabel = new JLabel("");
			add(runtimeLabel);
			runtimeLabel.setForeground(Color.WHITE);
			row2.add(runtimeLabel);
			

			cellSparkline  = new Sparkline(0,20,8);
			add(cellSparkline);

			cellSparkline.setPreferredSize(new Dimension(8, 32));
			// Sparklines and their icons join row2 only for isSolarCommDevice units. For other
			// units they are hidden here, and setDisplayMode's row2 loop never reveals them.
			if(isSolarCommDevice())
				row2.add(cellSparkline);
			else
				cellSparkline.setVisible(false);

			cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
			cellSparklineIcon = new JLabel(cellIcon);
			add(cellSparklineIcon);
			if(isSolarCommDevice())
				row2.add(cellSparklineIcon);
			else
				cellSparklineIcon.setVisible(false);
			// One expression flips showCellSparkline and applies the new value as the sparkline's
			// visibility. The gps and battery icons below do the same with their own flags.
			cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter((source)->{ this.cellSparkline.setVisible(showCellSparkline = !showCellSparkline); }));
			cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));

			
			// A cellGeneration of 3, 4 or 5 picks the matching icon and tooltip. Any other
			// positive value leaves cellGenerationIcon null, so no label is added and layout skips
			// it.
			if(unitData.cellGeneration > 0)
			{
				if (unitData.cellGeneration == 3)
					cellGenerationIcon = EasyIcon.getIcon("images/icon_3g.png");
				if (unitData.cellGeneration == 4)
					cellGenerationIcon = EasyIcon.getIcon("images/icon_4g.png");
				if (unitData.cellGeneration == 5)
					cellGenerationIcon = EasyIcon.getIcon("images/icon_5g.png");
					
				if(cellGenerationIcon != null)
				{
					cellGenerationLabel = new JLabel(cellGenerationIcon);
					add(cellGenerationLabel);
					row2.add(cellGenerationLabel);
					if (unitData.cellGeneration == 3)
						cellGenerationLabel.setToolTipText(TR.get("The device has a 3G Cell Modem."));
					if (unitData.cellGeneration == 4)
						cellGenerationLabel.setToolTipText(TR.get("The device has a 4G Cell Modem."));
					if (unitData.cellGeneration == 5)
						cellGenerationLabel.setToolTipText(TR.get("The device has a 5G Cell Modem."));
				}
			}
				
			
			gpsSparkline  = new Sparkline(0,14,6);
			add(gpsSparkline);
			gpsSparkline.setPreferredSize(new Dimension(8, 32));
			if(isSolarCommDevice())
				row2.add(gpsSparkline);
			else
				gpsSparkline.setVisible(false);

			gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
			gpsSparklineIcon = new JLabel(gpsIcon);
			add(gpsSparklineIcon);
			if(isSolarCommDevice())
				row2.add(gpsSparklineIcon);
			else
				gpsSparklineIcon.setVisible(false);
			gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
			gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter((source)->{ this.gpsSparkline.setVisible(showGpsSparkline = !showGpsSparkline); }));

			batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
			batterySparklineIcon = new JLabel(batteryIcon);
			add(batterySparklineIcon);
			if(isSolarCommDevice())
				row2.add(batterySparklineIcon);
			else
				batterySparklineIcon.setVisible(false);
			batterySparkline  = new Sparkline(10.7,13.4,12.5);
			add(batterySparkline);
			batterySparkline.setPreferredSize(new Dimension(8, 32));
			if(isSolarCommDevice())
				row2.add(batterySparkline);
			else
				batterySparkline.setVisible(false);

			batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter((source)->{
				this.batterySparkline.setVisible(showBatterySparkline = !showBatterySparkline); 
			}));
			batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));



			// Starts in compact form. Sparklines in row2 are hidden here too, which matches their
			// false toggle flags.
			for (JComponent c : row2)
				c.setVisible(false);


		}


		@Override
		public void mousePressed(MouseEvent ev)
		{
			// A press inverts the current selection and passes it on with the event, so each press
			// toggles the row.
			setSelectedFromMouseEvent(this, !isSelected(), ev);
		}

		@Override
		public void mouseClicked(MouseEvent ev)
		{
			Object source = ev.getSource();
			int button = ev.getButton();
			int click_count = ev.getClickCount();

			// A left click on the status label of a disconnected unit opens
			// UnitNotConnectedDialog. A click on any other part of the row needs a left double
			// click to open unit management.
			if (source == statusLabel)
			{
				if(!unitConnectedToServer && button == MouseEvent.BUTTON1)
				{
					UnitNotConnectedDialog dialog =
						new UnitNotConnectedDialog(null, page);
					dialog.handle(CommandCenter.getSolarNetAccount(), PowerUnitMessageBoard.this);
				}
			}
			else
			{
				
				if(button == MouseEvent.BUTTON1 && click_count == 2)
				{
					// Management opens only when the server reports a connection to the unit;
					// otherwise an alert is shown.
					if (isServerConnectedToUnit())
						page.controlCenter.manageCmsUnit(unitData, true);
					else
						CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
				}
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
			return new Dimension(600,30);
		}

		@Override
		public Dimension getPreferredSize()
		{
			// listDisplayMode 0 gives 48 px, 2 gives 400 px and any other value 72 px, at a
			// preferred width of 800.
			switch(listDisplayMode)
			{
				case 0:
					return new Dimension(800,48);
				case 2:
					return new Dimension(800,400);
			}
			return new Dimension(800,72);
		}

		@Override
		public Dimension getMaximumSize()
		{
			// Same heights as getPreferredSize, with the width allowed to reach 5000 so the row
			// can stretch across the list.
			switch(listDisplayMode)
			{
				case 0:
					return new Dimension(5000,48);
				case 2:
					return new Dimension(5000,400);
			}
			return new Dimension(5000,72);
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
			// Resize events and Swing's doLayout both lead to the same layoutComponents.
			layoutComponents();
		}

		@Override
		public void componentShown(ComponentEvent event)
		{
		}

		@Override
		public void doLayout()
		{
			layoutComponents();
		}
		private void layoutComponents()
		{
			// Off the event thread, the layout is queued onto it and this call returns without
			// laying anything out.
			if(!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(()->layoutComponents());
				return;
			}
			// Builds the children first if needed, because a resize can arrive before the
			// ensureGuiExists task queued by the constructor has run.
			ensureGuiExists();	
			int x_pos;
			int width = getWidth();
			int height = getHeight();
			
			Insets i = getInsets();
			int h_padding = 10;
			int v_padding = 16;
			
			// The second line sits 16 + 30 = 46 px below the top inset.
			int second_line = v_padding + 30;
			
			int offset;

			// below 1200 px wide, horizontal offsets are scaled down proportionally
			boolean needAdjustment = false;
			double widthAdjustment = 0;
				
			if(width < 1200)
			{
				needAdjustment = true;
				// Example: at width 900 the factor is 0.75, so the status label offset 425 becomes
				// (int)(0.75 * 425) = 318.
				widthAdjustment = ((double) width) / 1200.0;	
			}

			Dimension d = nameLabel.getPreferredSize();
			nameLabel.setBounds(i.left + h_padding, i.top + v_padding, d.width, d.height);
			
			d = radarIconLabel.getPreferredSize();
			offset = 330;
			offset = needAdjustment ? (int)( widthAdjustment * offset) : offset;
			
			radarIconLabel.setBounds(i.left+h_padding+offset, i.top + v_padding, d.width, d.height);
			
			d = isSmartZoneSensorIconLabel.getPreferredSize();
			offset = 380;
			offset = needAdjustment ? (int)( widthAdjustment * offset) : offset;
			
			isSmartZoneSensorIconLabel.setBounds(i.left+h_padding+offset, i.top + v_padding, d.width, d.height);
			
			d = statusLabel.getPreferredSize();
			offset = 425;
			offset = needAdjustment ? (int)( widthAdjustment * offset) : offset;
			
			statusLabel.setBounds(i.left+h_padding+offset, i.top + v_padding, d.width, d.height);
			
			d = messageLabel.getPreferredSize();
			offset = 650;
			offset = needAdjustment ? (int)( widthAdjustment * offset) : offset;

			messageLabel.setBounds(i.left+h_padding+offset, i.top + v_padding, d.width, d.height);

			d = projectedRuntimeLabel.getPreferredSize();
			offset = 200;
			// The runtime offset shrinks with the square of the factor but never drops below 120.
			// Example: at width 900, 0.5625 * 200 = 112.5 truncates to 112, so 120 is used.
			offset = Math.max(120, (needAdjustment ? (int)( widthAdjustment*widthAdjustment * offset) : offset));
			
			// The runtime, voltage and voltage-range labels are right-anchored: x = width - right
			// inset - padding - label width - offset, with the range label flush at the right.
			projectedRuntimeLabel.setBounds(width - i.right - h_padding - d.width - offset, i.top + v_padding, d.width, d.height);

			
			d = voltageRangeLabel.getPreferredSize();
			voltageRangeLabel.setBounds(width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);


			d = voltageLabel.getPreferredSize();

			offset = 100;
			// The voltage offset scales linearly with a floor of 82. Example: at width 900, 0.75 *
			// 100 = 75, so 82 is used.
			offset = Math.max(82, (needAdjustment ? (int)( widthAdjustment * offset) : offset));
			voltageLabel.setBounds(width - i.right - h_padding - d.width - offset, i.top + v_padding, d.width, d.height);

			x_pos = i.left + h_padding;

			d = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(x_pos, i.top + second_line, d.width, d.height);

			if(App.hasThePower)
			{
				// Advances past the description label's width (just set from its preferred size),
				// plus half the version text length, plus 5. Example without scaling: width 200
				// and a 10-character version give 200 + 5 + 5 = 210.
				x_pos += (needAdjustment ? (int)( widthAdjustment * descriptionLabel.getWidth() + softwareVersionLabel.getText().length()/2 + 5.0) : (descriptionLabel.getWidth() + softwareVersionLabel.getText().length()/2 + 5));

				d = softwareVersionLabel.getPreferredSize();
				softwareVersionLabel.setBounds(x_pos, i.top + second_line, d.width, d.height);
			}

			// The remaining columns step 350, 225, 128 and 160 px, each scaled by the factor when
			// the row is under 1200 px wide.
			x_pos += needAdjustment ? (int)( widthAdjustment * 350.0) : 350;
			d = photocellLimitsLabel.getPreferredSize();
			photocellLimitsLabel.setBounds(x_pos, i.top + second_line, d.width, d.height);
			x_pos += needAdjustment ? (int)( widthAdjustment * 225.0) : 225;

			d = temperatureLabel.getPreferredSize();
			temperatureLabel.setBounds(x_pos, i.top + second_line, d.width, d.height);
			x_pos += needAdjustment ? (int)( widthAdjustment * 128.0) : 128;

			d = uptimeLabel.getPreferredSize();
			uptimeLabel.setBounds(x_pos, i.top + second_line, d.width, d.height);
			x_pos += needAdjustment ? (int)( widthAdjustment * 160.0) : 160;

			d = runtimeLabel.getPreferredSize();
			runtimeLabel.setBounds(x_pos, i.top + second_line, d.width, d.height);

			// sparklines and their icons are laid out from the right edge leftwards
			x_pos = width - 8;
			if( batterySparkline.isVisible() ) {
				d = batterySparkline.getPreferredSize();
				x_pos -= d.width;
				batterySparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
			}

			d = batterySparklineIcon.getPreferredSize();
			// Each icon always takes its own slot (icon width + 2). A visible sparkline shifts x
			// left by its width first, plus 16 more for gps and cell, so the graph appears to the
			// right of its icon.
			x_pos -= batteryIcon.getIconWidth()+2;
			batterySparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

			if( gpsSparkline.isVisible() ) {
				d = gpsSparkline.getPreferredSize();
				x_pos -= (d.width + 16);
				gpsSparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
			}

			d = gpsSparklineIcon.getPreferredSize();
			x_pos -= gpsIcon.getIconWidth()+2;
			gpsSparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
			
			if( cellSparkline.isVisible() ) {
				d = cellSparkline.getPreferredSize();
				x_pos -= (d.width + 16);
				cellSparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
			}

			d = cellSparklineIcon.getPreferredSize();
			x_pos -= cellIcon.getIconWidth()+2;
			cellSparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

			// The generation label is placed only when createGUI chose an icon for it; it sits
			// left of the cell icon.
			if(cellGenerationIcon != null)
			{
				d = cellGenerationLabel.getPreferredSize();
				x_pos -= d.width+2;
				cellGenerationLabel.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
			}

			repaint();
		}


		@Override
		public void paintComponent(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();

			// Background colour: purple for status code -2, dark gray when connected, dark red
			// otherwise.
			if(statusCode == -2)
				g.setColor(new Color(112, 21, 133));
			else if (unitConnectedToServer)
				g.setColor(new Color(32, 32, 32));
			else
				g.setColor(new Color(64, 32, 32));
			g.fillRect(0, 0, width, height);
			// Five nested 1 px rectangles form a 5 px highlight border.
			if (highlightColor != null) {
				g.setColor(highlightColor);
				for(int i=0; i < 5; i++) {
					g.drawRect(0+i, 0+i, width-2*i, height-2*i);
				}
			}

			// A selected row gets a translucent blue fill with 8 px solid blue bars on both sides,
			// drawn over the background and highlight.
			if (isSelected())
			{
				g.setColor(new Color(80, 80, 255, 80));
				g.fillRect(0, 0, width - 1, height - 1);
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 8, height);
				g.fillRect(width - 8, 0, 8, height);
			}
		}
	}

	/**
	 * Maps a severity to the status colour, stores it in statusColor (which the map pins paint
	 * with) and applies it to the list status label, so it needs the row built. Severity 0 is
	 * green with a GPS lock and a non-blank message, BLANK_PANEL_COLOR with a lock but no message,
	 * and ORANGE without a lock. Severity 1 is yellow with a lock, else ORANGE; 3 gives
	 * BLANK_PANEL_COLOR, 4 gives ORANGE, and anything else gives red. Example: 254 gives red.
	 */
	private Color setStatusColor(int severity)
	{
		Color c;
		switch (severity)
		{
		case 0:
			if (position != null && position.lockQuality > 0)
			{
				// _blank is the same title nowPlaying treats as a blank board.
				if(currentlyPlayingMessage != null &&
						!"_blank".equals(currentlyPlayingMessage.getTitle()))
					c = Color.green;
				else
					c = BLANK_PANEL_COLOR;
			}
			else 
				c = ORANGE;
			break;

		case 1:
			if (position != null && position.lockQuality > 0)
				c = Color.yellow;
			else
				c = ORANGE;
			break;

		case 3:
			c = BLANK_PANEL_COLOR;
			break;

		case 4:
			c = ORANGE;
			break;

		default:
			c = Color.red;
		}

		// A disconnected connectionStatus overrides the severity colour with red. After that,
		// severity -2 overrides everything with white.
		if(connectionStatus != null && !connectionStatus.connected)
			c = Color.red;

		if(severity == -2)
		{
			Log.info(LOG_ID, "Suspended/disconnected unit!");
			c = Color.WHITE;
		}

		statusColor = c;
		listComponent.statusLabel.setForeground(c);
		return c;
	}
	
	public Sequence getCurrentlyPlayingMessage()
	{
		return currentlyPlayingMessage;
	}
	
	public String[] getLibraryList(String libraryName)
	{
		return communicator.getLibraryList(libraryName);
	}
	
	/**
	 * Communicator listener added in the constructor. Each callback stores the reported value in
	 * the unit's fields and updates the list row and map labels, moving Swing work onto the event
	 * thread either by re-dispatching itself or with an invokeLater task.
	 */
	private final class Manager extends MessageBoardManager
	{
		
		public Manager(MessageBoardCommunicator comm)
		{
			super(comm, false);
		}

		@Override
		public void signDescription(int boardIndex, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor)
		{
			// Stored in slot 0 for every boardIndex, with the dimensions exactly as reported. Only
			// the preview and library manager receive the fallback size below.
			signPanelDescriptions[0] = new SignPanelDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
			// A width or height above 256 is logged and replaced by 48x27, the size the preview
			// panels are built with.
			if(boardWidth>256 || boardHeight > 256)
			{
				Log.error(LOG_ID, "%s board dimensions can't be right: %dx%d", getUnitName(), boardWidth, boardHeight);
				boardWidth = 48;
				boardHeight = 27;
			}
			// Copied into final locals for the lambda, which runs later on the event thread.
			final int w = boardWidth;
			final int h = boardHeight;
			SwingUtilities.invokeLater(() -> {
				mapComponentSupport.previewResizeBoard(w, h);
				mapComponentSupport.previewSetType(PowerUnitMessageBoard.this);
				signPanelDrawLatency = frameDelay;
				CommandCenter.getLibraryManager().setDimensions(id, "panel " + boardIndex, w, h);
				CommandCenter.getLibraryManager().setUnitDrawTime(id, frameDelay);
			});

		}

		@Override
		public void ntcipStatus(boolean ntcipActive)
		{
			// Stays true for units where isNtcipUnit holds, whatever the unit reports.
			isNtcipActive = ntcipActive || isNtcipUnit();
			setNTCIPStatusIcon(isNtcipActive);
		}

		@Override
		public void messageBoardType(String type)
		{
			// Only a charcell board needs a character cell request; the answer arrives through
			// characterCells. Any other type is ignored here.
			if("charcell".equals(type))
			{
				try
				{
					communicator.requestCharacterCells();
				}
				catch(Exception ex)
				{
					Log.error(LOG_ID, ex);
				}

			}

		}

		@Override
		public void characterCells(Rectangle[][] cells)
		{
			// The cells are stored first, then previewSetType is re-run with this unit as the
			// operating environment.
			characterCells = cells;
			SwingUtilities.invokeLater(() -> {
				mapComponentSupport.previewSetType(PowerUnitMessageBoard.this);
			});
		}

		@Override
		public void message(String libraryName, Sequence message)
		{
		}

		@Override
		public void connectionChanged(boolean connected)
		{
			try
			{
				// Every connection change triggers a fresh status request. Failures of any kind,
				// Errors included, are only logged.
				communicator.requestUnitStatus();
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}

			SwingUtilities.invokeLater(() -> {
				listComponent.statusLabel.repaint();
				PowerUnitMessageBoard.this.repaint();
			});
		}

		@Override
		public void nowPlaying(int boardNumber, Sequence message)
		{
			// Re-dispatches itself onto the event thread and returns, so every label and preview
			// change below runs there.
			if(!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(() -> nowPlaying(boardNumber, message));
				return;
			}
			
			currentlyPlayingMessage = message;
			PowerUnitMessageBoard.this.repaint();
			// message must be non-null. A _blank title shows [Blank] in white and hides the map
			// message label.
			if(message.getTitle().equals("_blank"))
			{
				mapComponentSupport.setMessageLabel("", Color.white, false);
				listComponent.messageLabel.setText("[Blank]");
				listComponent.messageLabel.setForeground(new Color(255,255,255));

			}
			else
			{
				String title = message.getTitle();
				mapComponentSupport.setMessageLabel(title, Color.white, true);
				listComponent.messageLabel.setForeground(new Color(64,112,255));
				// char 34 is a double quote. Titles of 40 characters or more are cut to 40 and get
				// ... inside the quotes; example: a 45-character title shows its first 40
				// characters then "...".
				if(title.length() < 40)
					listComponent.messageLabel.setText(""+((char)(34))+title+((char)(34)));
				else
					listComponent.messageLabel.setText(""+((char)(34))+title.substring(0,40<title.length()?40:title.length())+"..."+((char)(34)));
			}
			// Hands the sequence to the map components, whose managePreviewThreads switch their
			// renderers to it.
			mapComponentSupport.previewNowPlaying(message);
		}

		@Override
		public void batteryVoltage(double voltage)
		{
			batteryVoltage = voltage;
			setBatteryVoltageLabel();
		}
		
		/**
		 * The task reads batteryVoltage when it runs, so the latest value wins if several arrive
		 * first. Above 10 and below 12 is red, 12 up to 12.6 amber, 12.6 up to 14.6 green, and any
		 * other positive value white. A non-positive value keeps the old colour but is still
		 * printed, e.g. -1 shows as -1.0V.
		 */
		private void setBatteryVoltageLabel()
		{
			SwingUtilities.invokeLater(() -> {
					if(0 < batteryVoltage)
					{
						if(10.0 < batteryVoltage && batteryVoltage < 12.0)
							listComponent.voltageLabel.setForeground(RED);
						else if(12.0 <= batteryVoltage && batteryVoltage < 12.6)
							listComponent.voltageLabel.setForeground(AMBER);
						else if(12.6 <= batteryVoltage && batteryVoltage < 14.6)
							listComponent.voltageLabel.setForeground(GREEN);
						else
							listComponent.voltageLabel.setForeground(Color.WHITE);
					}
					listComponent.voltageLabel.setText(String.format("%.1fV", batteryVoltage));
					PowerUnitMessageBoard.this.repaint();
				}
			);
		}

		@Override
		public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage)
		{
			
			// Only the battery voltage from the energy report is used.
			PowerUnitMessageBoard.this.batteryVoltage = batteryVoltage;
			setBatteryVoltageLabel();
			PowerUnitMessageBoard.this.repaint();
		}
		
		@Override
		public void batteryInfo(MsgBatteryInfo msg)
		{
			
			PowerUnitMessageBoard.this.batteryVoltage = msg.currentVoltage;
			setBatteryVoltageLabel();
			// The min/max range label changes only when maxVoltage is positive; otherwise the
			// previous range text stays.
			if(msg.maxVoltage > 0)
			{
				SwingUtilities.invokeLater(() ->
					listComponent.voltageRangeLabel.setText(String.format("(%.1f - %.1f)", msg.minVoltage, msg.maxVoltage))
				);
			}
			
		}

		@Override
		public void operationStatus(int which, int status)
		{
			signStatusCode = status;
		}

		@Override
		public void statusDescription(String status, int severity, Color highlightColor)
		{
			// Re-dispatches onto the event thread, so the field writes and label updates below all
			// happen there.
			if(!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(() -> statusDescription(status, severity, highlightColor));
				return;
			}
			
			statusText = status;
			statusCode = severity;
			// The colour is computed from the raw severity before the text is wrapped in HTML
			// below.
			setStatusColor(severity);
			// A Not Connected status is underlined, matching the status label that opens the
			// not-connected dialog when clicked.
			if(statusText != null && statusText.startsWith("Not Connected"))
			{
				statusText = "<html><u>" + statusText + "</u></html>";
			}
			// lostPowerState is only set here, never cleared. unitConnectedToServer then appends
			// (Lost Power) and keeps the row background red.
			if(statusText != null && statusText.contains("Lost Power"))
			{
				lostPowerState = true;
			}
			
			
			// A status of NTCIP Control Active turns the NTCIP icon on when ntcipStatus has not
			// already done so.
			if("NTCIP Control Active".equals(statusText) && !isNtcipActive)
			{
				ntcipStatus(true);
			}
			
			mapComponentSupport.setStatusLabel(statusText, statusColor, true);
			listComponent.statusLabel.setText(statusText);
			listComponent.statusLabel.repaint();
			
			listComponent.highlightColor = highlightColor;
			listComponent.repaint();
			
			PowerUnitMessageBoard.this.repaint();
		}

		
		@Override
		public void projectedRuntime(double runtime)
		{
			// Re-dispatches onto the event thread before touching projectedRuntime and the labels.
			if (!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(() -> projectedRuntime(runtime));
				return;
			}
			
			projectedRuntime = runtime;
			
			// Over 90 days shows infinity in green, over 30 amber, above 0 red, and 0 or less N/A.
			// Example: 45.2 prints 45 in amber, and the map shows Estimated Runtime: 45 days.
			if (runtime > 90.0)
			{
				mapComponentSupport.setVoltageLabel(String.format("Estimated Runtime: Infinity"), Color.white, true);
				setLabelTo(listComponent.projectedRuntimeLabel, String.format("\u221e"), Color.GREEN, true);
			}	
			else if (runtime > 0.0)
			{
				mapComponentSupport.setVoltageLabel(String.format("Estimated Runtime: %1.0f days", runtime), Color.white, true);
				if (runtime > 30.0)
					setLabelTo(listComponent.projectedRuntimeLabel, String.format("%1.0f", runtime), AMBER, true);
				else
					setLabelTo(listComponent.projectedRuntimeLabel, String.format("%1.0f", runtime), RED, true);
			}				
			else
			{
				mapComponentSupport.setVoltageLabel(String.format("Estimated Runtime: N/A"), Color.white, true);
				setLabelTo(listComponent.projectedRuntimeLabel, String.format("N/A"), Color.white, true);
			}
			PowerUnitMessageBoard.this.repaint();
		}
		
		@Override
		public void batteryHistory(double[] history) 
		{
			// The array is kept by reference and read later on the event thread by the sparkline
			// and the colour check.
			batteryHistory = history;
			SwingUtilities.invokeLater(() -> {
				listComponent.batterySparkline.setData(history);
				int color = 0;
				
				// Only the newest 30 entries (fewer if the history is shorter) feed the colour
				// fraction. Example: with 90 entries, indexes 60 to 89 are copied.
				double[] history_for_color_coding = new double[Math.min(history.length, 30)];
				System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);
				double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12.35, 8);
				
				// Green needs more than two entries, the last two above 8 and a fraction over 0.94
				// from Utilities. Amber needs a fraction of at least 0.70. Anything else is red.
				if(history.length > 2 && history[history.length-1] > 8 && history[history.length-2] > 8 && history[history.length-2] > 8 && above>.94)
					color = 2;
				else if( above >= .70)
					color = 1;

				// Each tint is filtered from the original batteryIcon, so repeated reports never
				// stack colours.
				if(color == 2) {
					listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0,192,0)));
				}
				else if(color == 1) {
					listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 251,210,1)));
				}
				else {
					listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 192,0,0)));
				}
				PowerUnitMessageBoard.this.repaint();
				} );
		}

		@Override
		public void photocellReading(int reading)
		{
			SwingUtilities.invokeLater(() -> 
			{
				// The reading is written on the event thread inside the task, whereas
				// photocellLimits writes the limits immediately in the calling thread.
				photocellReading = reading;
				// With a positive maximum the text reads like 2100 (1500 - 3750) using the default
				// limits; otherwise only the reading is shown.
				if (photocellMaximum > 0)
					photocellText = photocellReading + " (" + photocellMinimum + " - " + photocellMaximum + ")";
				else
					photocellText = Integer.toString(photocellReading);
				listComponent.photocellLimitsLabel.setText(photocellText);
				PowerUnitMessageBoard.this.repaint();
			});
		}

		@Override
		public void photocellLimits(int lower, int higher)
		{
			photocellMinimum = lower;
			photocellMaximum = higher;
			SwingUtilities.invokeLater(() -> 
			{
				// Tests the callback's higher argument, which is the photocellMaximum just
				// assigned above.
				if (higher > 0)
					photocellText = photocellReading + " (" + photocellMinimum + " - " + photocellMaximum + ")";
				else
					photocellText = Integer.toString(photocellReading);
				listComponent.photocellLimitsLabel.setText(photocellText);
				PowerUnitMessageBoard.this.repaint();
			});
		}

		@Override
		public void temperature(double tempF)
		{
			Formatter formatter = new Formatter();
			// Example: 77F gives (77 - 32) * 5 / 9 = 25, shown as 77F / 25C.
			double tempC = (tempF - 32) * 5/9;
			temperatureText = formatter.format("%.0fF / %.0fC", tempF, tempC).toString();
			formatter.close();
			SwingUtilities.invokeLater(() -> 
			{
				PowerUnitMessageBoard.this.repaint();
				listComponent.temperatureLabel.setText(temperatureText);
			});
		}

		@Override
		public void uptime(long uptime)
		{
			unitUptime = uptime;
			unitUptimeTime = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			final long real_uptime = unitUptime + (now - unitUptimeTime)/1000;

			SwingUtilities.invokeLater(() -> 
			{
					// Example: 200000 s is 2 days, then 27200 s leaves 7 hours, then 200000 % 3600
					// = 2000 s gives 33 minutes, so the label reads 2 days 7:33 up.
					listComponent.uptimeLabel.setText(String.format("%d days %d:%02d up", real_uptime / (3600 * 24), real_uptime % (3600 * 24) / 3600, real_uptime % 3600 / 60));
					PowerUnitMessageBoard.this.repaint();
			});
		}

		@Override
		public void runtime(long runtime)
		{

			unitRuntime = runtime;
			unitRuntimeTime = System.currentTimeMillis();
			long now = System.currentTimeMillis();

			SwingUtilities.invokeLater(() -> 
			{
				// Whole hours with grouping. Example: 7200000 s shows 2,000 hours run.
				listComponent.runtimeLabel.setText(String.format("%,d hours run", (unitRuntime + (now - unitRuntimeTime)/1000)/3600));
				PowerUnitMessageBoard.this.repaint();
			});
		}

		@Override
		public void overrideMessage(int which, String title)
		{
			// The title is stored and announced through CommandCenter.unitTransientDataChanged,
			// then the unit repaints.
			overrideMessage = title;
			CommandCenter.unitTransientDataChanged();
			PowerUnitMessageBoard.this.repaint();
			
		}

		@Override
		public void antennaHistory(MsgAntennaHistory msg)
		{
			SwingUtilities.invokeLater(() -> 
			{
				// Without cell data the task stops before touching either the cell or the GPS
				// sparkline.
				if(msg.cell_strength == null)
					return;
				listComponent.cellSparkline.setData(msg.cell_strength);
				int color = 0;
				double above = Utilities.calculateFractionAboveThreshold(msg.cell_strength, 8);
				
				// Cell icon: green for more than two samples with the last two above 8 and a
				// Utilities fraction over 0.95, amber for a fraction over 0.6, else red. Tints are
				// filtered from the original cellIcon.
				if(msg.cell_strength.length > 2 && msg.cell_strength[msg.cell_strength.length-1] > 8 && msg.cell_strength[msg.cell_strength.length-2] > 8 && msg.cell_strength[msg.cell_strength.length-2]>8 && above>.95)
					color = 2;
				else if( above > 0.6)
					color = 1;

				if(color == 2) {
					listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0,192,0)));
				}
				else if(color == 1) {
					listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 251,210,1)));
				}
				else {
					listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 192,0,0)));
				}
				
				// GPS needs both arrays. gps_strength is indexed up to the satellite-count length,
				// so it must be at least that long.
				if(msg.gps_satellite_count == null || msg.gps_strength == null)
					return;
				
				int[] gps =new int[msg.gps_satellite_count.length];
				for(int i=0;i<msg.gps_satellite_count.length;i++) {
					// Each GPS score is satellites plus (strength - 30) / 10 in integer
					// arithmetic. Example: 7 satellites at strength 45 give 7 + 1 = 8.
					gps[i] = msg.gps_satellite_count[i]+(msg.gps_strength[i]-30)/10;
				}

				
				listComponent.gpsSparkline.setData(gps);

				color = 0;
				above = Utilities.calculateFractionAboveThreshold(gps, 6);
				
				// Same rule as the cell icon with threshold 6: green needs a fraction over 0.90,
				// amber over 0.5.
				if(gps.length > 2 && gps[gps.length-1] > 6 && gps[gps.length-2] > 6 && gps[gps.length-2]>6 && above>.90)
					color = 2;
				else if( above > 0.5)
					color = 1;

				if(color == 2) {
					listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0,192,0)));
				}
				else if(color == 1) {
					listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 251,210,1)));
				}
				else {
					listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 192,0,0)));
				}
				
				} );
		}

		@Override
		public void softwareVersion(String version)
		{
			// Ignored unless App.hasThePower is set and createGUI has built the label.
			if (App.hasThePower && listComponent.softwareVersionLabel != null)
			{
				listComponent.softwareVersionLabel.setText(version);
				listComponent.repaint();
			}
		}

		@Override
		public void dopplerRadar(MsgUnitFeatures msg) 
		{
			hasActiveDopplerRadar = msg.hasDopplerRadar;
			// The radar icon is only switched on here, so a later report without radar leaves it
			// visible.
			if(msg.hasDopplerRadar)
			{
				SwingUtilities.invokeLater(() -> 
				{
					listComponent.radarIconLabel.setVisible(true);
					listComponent.repaint();
				});
			}
		}

		@Override
		public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg) {
			// Unlike the radar icon, this icon follows every report in both directions.
			isSmartZoneSensor = msg.isSmartZoneSensor;
			SwingUtilities.invokeLater(() -> 
			{
				listComponent.isSmartZoneSensorIconLabel.setVisible(isSmartZoneSensor);
				listComponent.repaint();
			});
		}

		@Override
		public void sourceConfigurationCommand(
				EventsSourceConfigurationCommandPacket packet) 
		{
			Log.info(LOG_ID, "sourceConfigCommand(%s)", packet);
		}
	}


	@Override
	protected void positionInformationChanged()
	{
		mapComponentSupport.repaint();
	}
	
	/** Sets a list label's text, colour and visibility. */
	void setLabelTo(JLabel label, String text, Color color, boolean visible)
	{
		label.setText(text);
		label.setForeground(color);
		label.setVisible(visible);
	}

	/**
	 * Regular map marker for the unit. In pin mode it is a status-coloured circle with a tail; in
	 * detail mode it is a rounded box holding the id, a live message preview and status, message
	 * and voltage labels. Label setters cache their values, so values set before the children
	 * exist are applied when addDetailView builds them.
	 */
	public class MapComponent extends AbstractMapComponent
	{
		private static final long serialVersionUID = 1L;
		
		// Active/inactive state
		protected boolean active;

		// Pin view data
		protected JLabel pinIconLabel;

		// Detail view data
		protected JLabel idLabel;
		protected JLabel statusLabel;
		protected JLabel messageLabel;
		protected JLabel voltageLabel;
		protected BufferJPanel detailPreview;
		protected Box minimizeBar;

		// Rendering thread
		protected SequenceRenderer detailPreviewRenderingThread;

		// Copy of static screen component data when actions are for inactive screen sets.
		protected String statusLabelText = "-";
		protected String messageLabelText = "";
		protected Color messageLabelColor = Color.WHITE;
		protected Color statusLabelColor = Color.white;
		protected boolean messageLabelVisible = true;
		protected boolean statusLabelVisible = true;
		protected String voltageLabelText = "-";
		protected Color voltageLabelColor = Color.WHITE;
		protected boolean voltageLabelVisible = true;
		protected Sequence nowPlaying;
		protected Sequence pinNowPlaying;
		protected Sequence detailNowPlaying;
		
		// Map component location data
		protected int xArrow;
		protected int yArrow;
		protected int xOffset;
		protected int yOffset;
		
		protected MapComponentMouseHandler mouseHandler;
		
		public MapComponent()
		{
			// Child creation, pin mode and registration run as one task, now when already on the
			// EDT or later otherwise, so right after construction the component may still be
			// empty.
			Runnable r = () -> { createChildren(); setPinMode(true); registerComponentInstance(); };
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
		
		protected void registerComponentInstance()
		{
			mapComponentSupport.setMapComponent(this);
		}

		@Override
		public boolean isActive()
		{
			return PowerUnitMessageBoard.this.isActive();
		}

		@Override
		public void setSelected(boolean isSelected)
		{
			PowerUnitMessageBoard.this.setSelected(isSelected);
		}

		@Override
		public boolean isSelected()
		{
			return PowerUnitMessageBoard.this.isSelected();
		}

		@Override
		public void setPinMode(boolean isPinMode)
		{
			if (!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(() -> setPinMode(isPinMode));
				return;
			}
			
			// Attached units' map components switch to this pin's mode before this one does.
			for(PowerUnit attached : getAttachedUnits())
			{
				AbstractMapComponent mc = attached.getMapComponent();
				if(mc != null)
					mc.setPinMode(isPinMode);
			}
			pinMode = isPinMode;
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);
			// Every mode change re-evaluates whether the detail preview renderer should run.
			managePreviewThreads(null);
			revalidate();
			repaint();
		}

		@Override
		public void activate()
		{
			active = true;
			// Activation and deactivation also re-evaluate the preview, reusing the last known
			// sequence.
			managePreviewThreads(null);
		}

		@Override
		public void inactivate()
		{
			active = false;
			managePreviewThreads(null);
		}

		@Override
		public boolean isMouseCapturing()
		{	
			return false;
		}
		
		@Override
		public void previewNowPlaying(Sequence message)
		{
			managePreviewThreads(message);
		}
		
		/**
		 * The detail preview plays only while active, in detail mode and with a known sequence; a
		 * null argument keeps the last sequence. The renderer is checked out of
		 * SequenceRendererThreadPool the first time it is needed and kept until dispose returns
		 * it. When it is not needed it is only told to stop rendering.
		 */
		protected void managePreviewThreads(Sequence previewSequence)
		{
			if(previewSequence != null)
			{
				nowPlaying = previewSequence;
			}
		
			boolean shouldBePlaying = (
					active &&
					!pinMode &&
					(nowPlaying != null));
					
			// stop the preview if it shouldn't be playing
			if(!shouldBePlaying && detailPreviewRenderingThread != null && detailPreviewRenderingThread.getRender())
			{
				detailPreviewRenderingThread.setRender(false, true);
			}
					
			if(shouldBePlaying)
			{
				if(detailPreviewRenderingThread == null)
				{
					detailPreviewRenderingThread = SequenceRendererThreadPool.checkOutThread(detailPreview);
					// Renderer settings: the preview panel, this unit's fonts, the reported frame
					// delay, this unit as environment and the page's shared special effects.
					detailPreviewRenderingThread.setParameters(detailPreview, fontManager, 10, signPanelDrawLatency, PowerUnitMessageBoard.this, page.specialEffects);
					detailNowPlaying = nowPlaying;
					detailPreviewRenderingThread.setSequence(new NestedSequence(detailNowPlaying));
				}
				else if ( detailNowPlaying != nowPlaying )
				{
					// Compares by identity: a different Sequence object replaces the renderer's
					// sequence even if its content is equal.
					detailNowPlaying = nowPlaying;
					detailPreviewRenderingThread.setSequence(new NestedSequence(detailNowPlaying));
				}
				else
				{
					// render already exists, even though we want to reset it.
					detailPreviewRenderingThread.setRender(false, true);
					// Stopping and then flagging a start sequence restarts the same message from
					// its beginning.
					detailPreviewRenderingThread.setStartSequence(true);
				}
			}
		}
		
		protected void createChildren()
		{
			// Clicks on an inactive marker are dropped. A plain left double click opens unit
			// management, or alerts when the server has no connection to the unit. Shift or
			// control clicks and all other clicks go to the base handler.
			mouseHandler = new MapComponentMouseHandler(this)
			{
				@Override
				public void mouseClicked(MouseEvent ev)
				{
					boolean wasHandled = false;
					if (!isActive()) return;
					if (ev.isShiftDown() || ev.isControlDown())
					{					
					}
					else
					{
						int button = ev.getButton();
						int click_count = ev.getClickCount();
						if(button == MouseEvent.BUTTON1 && click_count == 2)
						{
							wasHandled = true;
							if (isServerConnectedToUnit())
								page.controlCenter.manageCmsUnit(unitData, true);
							else
								CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
						}
					}
					if (!wasHandled)
						super.mouseClicked(ev);
				}
			};
			
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
		
			pinContentPanel = new JPanel();
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			addPinView(pinContentPanel);
			add(pinContentPanel);

			detailContentPanel = new JPanel();
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}
		
		protected void addPinView(Container container)
		{
			// The pin shows the plain icon; addAttachedUnit swaps it for a camera variant.
			JLabel label = pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_pcms.png"));
			label.setAlignmentX(0.5F);
			container.add(label);
			pinComponent = label;
		}
		
		protected void addDetailView(Container container)
		{
			JLabel label;
			JPanel panel;
			
			minimizeBar = Box.createHorizontalBox();
			container.add(minimizeBar);
			minimizeBar.setAlignmentX(0.5F);
			minimizeBar.add(Box.createHorizontalGlue());
			
			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			button.setBackground(new Color(0, 0, 0, 0));
			button.setBorder(null);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					setPinMode(true);
				}
			});
			button.setCursor(Cursor.getDefaultCursor());

			detailComponent = Box.createHorizontalBox();
			container.add(detailComponent);

			panel = new JPanel();
			panel.setOpaque(false);
			panel.setAlignmentY(0F);
			panel.setBackground(new Color(0, 0, 0, 0));
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			detailComponent.add(panel);

			{
				label = idLabel = new JLabel(id);
				label.setForeground(Color.white);
				label.setAlignmentX(0.5F);
				panel.add(idLabel);
				
				// The preview starts at 48x27 cells; signDescription resizes it to the board's
				// reported size.
				detailPreview = new BufferJPanel(48, 27, 1, 0, 0);
				detailPreview.setAlignmentX(0.5F);
				panel.add(detailPreview);
				
				// These labels take the cached text, colour and visibility, so setter calls made
				// before this ran still take effect.
				label = statusLabel = new JLabel(statusLabelText);
				label.setForeground(statusLabelColor);
				label.setVisible(statusLabelVisible);
				label.setAlignmentX(0.5F);
				panel.add(statusLabel);

				label = messageLabel = new JLabel(messageLabelText);
				label.setForeground(messageLabelColor);
				label.setVisible(messageLabelVisible);
				label.setAlignmentX(0.5F);
				panel.add(label);

				label = voltageLabel = new JLabel(voltageLabelText);
				label.setForeground(voltageLabelColor);
				label.setVisible(voltageLabelVisible);
				label.setAlignmentX(0.5F);
				panel.add(label);
			}
		}
		
		@Override
		public Dimension getMinimumSize()
		{
			// Minimum equals preferred, so layouts cannot shrink the marker below its drawn shape.
			return getPreferredSize();
		}
		
		@Override
		public Dimension getPreferredSize() 
		{
			// An inactive unit collapses to TINY. Otherwise the box layout size gets extra room
			// for the tail: 11 px in pin mode and 20 px in detail mode, the same amounts
			// paintComponent subtracts.
			if (!isActive())
				return TINY;
			if (getComponentCount() > 0)
			{
				Dimension basic = super.getPreferredSize();
				return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
			}
			else
				return TINY;
		}
		
		@Override
		public void paint(Graphics graphics)
		{
			// An inactive marker paints nothing, children included.
			if (!isActive())
				return;
			super.paint(graphics);
		}

		@Override
		public void paintComponent(Graphics graphics)
		{
			Graphics2D g;
			Area area;
			int width;
			int height;
			
			g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
			width = getWidth();
			// The shape height excludes the tail strip that getPreferredSize added.
			height = getHeight() - (pinMode ? 11 : 20);
			
			if (pinMode)
			{
				// Pin shape: a circle plus a small triangular tail ending 11 px below it. The
				// circle is subtracted from the tail before the union so only the outer outline is
				// drawn.
				Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, width - 3, height);
				Polygon arrow = new Polygon();
				arrow.addPoint((width - 2) / 2 - 4 - 1, height - 2);
				arrow.addPoint((width - 2) / 2 + 4, height - 2);
				arrow.addPoint((width - 2) / 2 - 1, height + 11);
				Area circ_area = new Area(circle);
				Area arrow_area = new Area(arrow);
				arrow_area.subtract(circ_area);
				area = circ_area;
				area.add(arrow_area);
			}
			else
			{
				// Detail shape: a box with 10 px rounded corners and a 16 px wide tail pointing 20
				// px down.
				RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
				Polygon arrow = new Polygon();
				arrow.addPoint(width / 2 - 8, height);
				arrow.addPoint(width / 2 + 8, height);
				arrow.addPoint(width / 2, height + 20);
				area = new Area(rect);
				area.add(new Area(arrow));
			}
			
			// Paint Pin background.
			if(pinMode)
			{
				// An unselected pin is filled with the unit's statusColor, matching the list
				// status label, and falls back to UNSELECTED_BACKGROUND when that colour is null.
				g.setColor(isSelected() ? SELECTED_BACKGROUND : (PowerUnitMessageBoard.this.statusColor != null ? PowerUnitMessageBoard.this.statusColor : UNSELECTED_BACKGROUND));
			}
			else
			{
				g.setColor(isSelected() ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
			}
			g.fill(area);
			
			// Paint Pin border
			g.setColor(isSelected() ? SELECTED_COLOR : UNSELECTED_COLOR);
			g.draw(area);
			
		}
		
		//AbstractMapComponent Implementation
		@Override
		public JComponent asJComponent()
		{
			return this;
		}

		@Override
		public void addAttachedUnit(PowerUnit unit)
		{
			addAttachedComponents(unit, unit.getMapComponent(), false);
			// Only an attached camera unit changes the pin icon.
			if (unit instanceof PowerUnitCamera)
				pinIconLabel.setIcon(EasyIcon.getIcon("images/map_icon_pcms_with_camera.png"));
			revalidate();
		}

		@Override
		public void removeAttachedUnit(PowerUnit unit)
		{
			// Removing any attached unit resets the icon to the plain one.
			pinIconLabel.setIcon(EasyIcon.getIcon("images/map_icon_pcms.png"));
			removeAttachedComponents(unit);
		}

		@Override
		public void previewResizeBoard(int width, int height)
		{
			detailPreview.resizeBoard(width, height);
		}
		
		@Override
		public void previewSetType(OperatingEnvironment env)
		{
			detailPreview.setType(env);
		}
		
		@Override
		public void setStatusLabel(String string, Color color, boolean visible)
		{
			// The cached values are stored even when the label is not built yet, for addDetailView
			// to pick up later.
			statusLabelText = string;
			statusLabelColor = color;
			statusLabelVisible  = visible;
			
			if(statusLabel != null)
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
			statusLabelText = string;
			if(statusLabel != null) {
				statusLabel.setText(string);
				repaint();
			}
		}
		
		@Override
		public void setStatusLabelForegroundColor(Color color)
		{
			statusLabelColor = color;
			if(statusLabel != null) {
				statusLabel.setForeground(color);
				repaint();
			}
		}
		
		@Override
		public void setMessageLabel(String string, Color color, boolean visible)
		{
			messageLabelText = string;
			messageLabelColor = color;
			messageLabelVisible = visible;
			if(messageLabel != null)
			{
				messageLabel.setText(string);
				messageLabel.setForeground(color);
				messageLabel.setVisible(visible);
				repaint();
			}
		}
		
		@Override
		public void setMessageLabel(String string)
		{
			messageLabelText = string;
			if(messageLabel != null) {
				messageLabel.setText(string);
				repaint();
			}
		}

		@Override
		public void setVoltageLabel(String string, Color color, boolean visible)
		{
			voltageLabelText = string;
			voltageLabelColor = color;
			voltageLabelVisible = visible;
			if(voltageLabel != null)
			{
				voltageLabel.setText(string);
				voltageLabel.setForeground(color);
				voltageLabel.setVisible(visible);
				repaint();
			}
		}

		/**
		 * Builds an HTML line from the battery voltage (coloured by the 12 V and 11 V thresholds)
		 * and the projected runtime, joined with a comma when both exist. Example: 12.3 V and 40
		 * days give 12.3V, Estimated Runtime: 40 days. Unlike the other setters, this one writes
		 * voltageLabel directly, so the children must already exist.
		 */
		@Override
		public void setVoltageLabel()
		{
			String volts = "";
			String projection = "";

			if(0 < batteryVoltage)
			{
				String c = "#00FF00";
				if(batteryVoltage < 12.0)
					c = "#CC9900";
				if(batteryVoltage < 11.0)
					c = "CC0000";            
				volts = String.format("<font color=\"%s\">%1.1fV</font>", c, batteryVoltage);
			}

			if(0 < projectedRuntime)
			{
				if (projectedRuntime > 90.0)
				{
					projection = "Estimated Runtime: Infinity";
				}	
				else
				{
					projection = String.format("Estimated Runtime: %1.0f days", projectedRuntime);
				}
				if(!"".equals(volts))
				{
					projection = ", "+projection;
				}
			}	
			voltageLabel.setText("<html>"+volts+projection+"</html>");            

			repaint();
		}	

		@Override
		public void setIdLabel(String label)
		{
			idLabel.setText(label);
		}
		
		/**
		 * Stops the preview through inactivate, returns the renderer to the pool keyed by its
		 * panel, and clears the reference so a second dispose does not return it again.
		 */
		public void dispose()
		{
			inactivate();
			// Return preview rendering threads to pool.
			if(detailPreviewRenderingThread != null)
			{
				SequenceRendererThreadPool.returnThread(detailPreview);
				detailPreviewRenderingThread = null;
			}
		}
	}

	/**
	 * Marker for the SmartZone map page. The pin itself shows the id, its own live preview and a
	 * container for attached units' markers. Sizing and drawing go through SmartZoneMapDrawUtil
	 * around a movable arrow point. It runs two renderers, one per preview panel, and at most one
	 * of them plays at a time.
	 */
	public class SmartZoneMapComponent extends MapComponent
	{
		private static final long serialVersionUID = 1L;

		protected BufferJPanel pinPreview;
		protected SequenceRenderer pinPreviewRenderingThread;

		private JComponent pinSubComponent;
		
		public SmartZoneMapComponent()
		{
			super();
		}
		
		@Override
		protected void registerComponentInstance()
		{
			// The base constructor's queued task calls this override, so the instance is
			// registered in mapComponentSupport's SmartZone slot rather than the regular one.
			mapComponentSupport.setSmartZoneMapComponent(this);
		}
		
		@Override
		public boolean isMouseCapturing()
		{	
			return smartZoneMapPage.isMouseCapturing();
		}
		
		@Override
		protected void createChildren()
		{
			// The plain base handler is attached to the two content panels rather than to this
			// component, so there is no double-click management here.
			mouseHandler = new MapComponentMouseHandler(this);
			
			pinContentPanel = new JPanel();
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			pinContentPanel.addMouseListener(mouseHandler);
			pinContentPanel.addMouseMotionListener(mouseHandler);
			addPinView(pinContentPanel);
			add(pinContentPanel);

			detailContentPanel = new JPanel();
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			detailContentPanel.addMouseListener(mouseHandler);
			detailContentPanel.addMouseMotionListener(mouseHandler);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}
		
		@Override
		protected void addPinView(Container container)
		{
			JLabel label;
			
			pinComponent = Box.createVerticalBox();
			container.add(pinComponent);
			
			label = pinIconLabel = new JLabel(id);
			label.setForeground(Color.white);
			label.setAlignmentX(0.5F);
			label.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
			pinComponent.add(label);

			pinPreview = new BufferJPanel(48, 27, 2, 0, 0);
			pinPreview.setAlignmentX(0.5F);
			pinComponent.add(pinPreview);
			// if we add more data do that here.
			pinSubComponent = new JPanel();
			pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.PAGE_AXIS));
			pinSubComponent.setOpaque(false);
			pinComponent.add(pinSubComponent);
		}
		
		@Override
		public javax.swing.JComponent getSubComponentContainer()
		{
			// Attached units' markers are placed inside this panel under the pin preview.
			return pinSubComponent;
		}

		@Override
		public void setPinMode(boolean isPinMode)
		{
			if (!SwingUtilities.isEventDispatchThread())
			{
				SwingUtilities.invokeLater(() -> setPinMode(isPinMode));
				return;
			}
			
			for(PowerUnit attached : getAttachedUnits())
			{
				// Attached units follow through their SmartZone markers rather than their regular
				// ones.
				AbstractMapComponent mc = attached.getSmartZoneMapComponent();
				if(mc != null)
					mc.setPinMode(isPinMode);
			}
			pinMode = isPinMode;
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);
			managePreviewThreads(null);
			repaint();
		}

		@Override
		public void previewNowPlaying(Sequence message)
		{
			managePreviewThreads(message);
		}

		
		@Override
		protected void managePreviewThreads(Sequence previewSequence)
		{
			if(previewSequence != null)
			{
				nowPlaying = previewSequence;
			}
			
			// Both previews need an active marker and a known sequence. The pin preview plays only
			// in pin mode and the detail preview only outside it, so they never both play.
			boolean detailShouldPlay = active && !pinMode && nowPlaying != null;
			boolean pinShouldPlay = active && pinMode && nowPlaying != null;
			
			// stop whichever preview should not be playing
			if(!pinShouldPlay && pinPreviewRenderingThread != null && pinPreviewRenderingThread.getRender())
			{
				pinPreviewRenderingThread.setRender(false, true);
			}
			if(!detailShouldPlay && detailPreviewRenderingThread != null && detailPreviewRenderingThread.getRender())
			{
				detailPreviewRenderingThread.setRender(false, true);
			}

			if(detailShouldPlay)
			{
				if(detailPreviewRenderingThread == null)
				{
					detailPreviewRenderingThread = SequenceRendererThreadPool.checkOutThread(detailPreview);
					// Each renderer here gets a new SpecialEffects instance instead of the page's
					// shared one that the regular marker uses.
					detailPreviewRenderingThread.setParameters(detailPreview, fontManager, 10, signPanelDrawLatency, PowerUnitMessageBoard.this, new SpecialEffects());
					detailNowPlaying = nowPlaying;
					detailPreviewRenderingThread.setSequence(new NestedSequence(detailNowPlaying));
				}
				else if ( detailNowPlaying != nowPlaying )
				{
					detailNowPlaying = nowPlaying;
					detailPreviewRenderingThread.setSequence(new NestedSequence(detailNowPlaying));
				}
				else
				{
					// render already exists, even though we want to reset it.
					detailPreviewRenderingThread.setRender(false, true);
					detailPreviewRenderingThread.setStartSequence(true);
				}
			}
			if(pinShouldPlay)
			{
				if(pinPreviewRenderingThread == null)
				{
					pinPreviewRenderingThread = SequenceRendererThreadPool.checkOutThread(pinPreview);
					pinPreviewRenderingThread.setParameters(pinPreview, fontManager, 10, signPanelDrawLatency, PowerUnitMessageBoard.this, new SpecialEffects());
					pinNowPlaying = nowPlaying;
					pinPreviewRenderingThread.setSequence(new NestedSequence(pinNowPlaying));
				}
				else if ( pinNowPlaying != nowPlaying )
				{
					pinNowPlaying = nowPlaying;
					pinPreviewRenderingThread.setSequence(new NestedSequence(pinNowPlaying));
				}
				else
				{
					// render already exists, even though we want to reset it.
					pinPreviewRenderingThread.setRender(false, true);
					pinPreviewRenderingThread.setStartSequence(true);
				}
			}
		}
		
		@Override
		public Dimension getPreferredSize() 
		{
			if (!isActive())
				return TINY;
			
			if (getComponentCount() > 0)
			{
				// If both panels are visible the detail panel is used. The size then comes from
				// SmartZoneMapDrawUtil with the arrow point.
				JComponent content = null;
				if (pinContentPanel.isVisible())
					content = pinContentPanel;
				if (detailContentPanel.isVisible())
					content = detailContentPanel;
				
				return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
			}
			else
				return TINY;
		}
		
		@Override
		public void paintComponent(Graphics gr)
		{
			Graphics2D g = (Graphics2D)gr;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
			JComponent childComponent = null;
			if (pinContentPanel.isVisible())
				childComponent = pinContentPanel;
			if (detailContentPanel.isVisible())
				childComponent = detailContentPanel;
			if (childComponent == null)
				return; // Nothing to draw!
			
			// The draw utility returns where the content's origin ended up; it is stored as the
			// offset that getPositionOffset reports.
			Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, isSelected(), xArrow, yArrow, PowerUnitMessageBoard.this.statusColor);
			xOffset = effectiveZeroPoint.x;
			yOffset = effectiveZeroPoint.y;
		}
		
		//AbstractMapComponent Implementation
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
		public Point getPositionOffset() 
		{
			return new Point(xOffset, yOffset);
		}

		@Override
		public void setPositionOffset(int x, int y)
		{
			xOffset = x;
			yOffset = y;
		}

		@Override
		public Point getArrowPosition() 
		{
			return new Point(xArrow, yArrow);
		}
		
		@Override
		public void setArrowPosition(int x, int y)
		{
			xArrow = x;
			yArrow = y;
		}
		
		@Override
		public void setVisible(boolean visible)
		{
			super.setVisible(visible);
		}
		
		@Override
		public void dispose()
		{
			inactivate();
			// Return preview rendering threads to pool.
			if(detailPreviewRenderingThread != null)
			{
				SequenceRendererThreadPool.returnThread(detailPreview);
				detailPreviewRenderingThread = null;
			}
			if(pinPreviewRenderingThread != null)
			{
				SequenceRendererThreadPool.returnThread(pinPreview);
				pinPreviewRenderingThread = null;
			}
		}

		@Override
		public void savePositionHint()
		{
			// Records the current arrow point on the SmartZone page under this unit's solarnetID.
			smartZoneMapPage.addPowerUnitLocationHint(solarnetID, new Point(xArrow, yArrow));
		}
	}

	/**
	 * Runs on the event thread. true sets the NTCIP icon on the message label with the text on its
	 * leading side; false removes the icon. A null image from EasyIcon leaves the label unchanged.
	 */
	public void setNTCIPStatusIcon(final boolean active) {
		SwingUtilities.invokeLater(() -> {
				if(active) {
					ImageIcon img = EasyIcon.getIcon("images/status_ntcip_small.png");
					if(img != null) {
						listComponent.messageLabel.setIcon(img);
						listComponent.messageLabel.setHorizontalTextPosition(SwingConstants.LEADING);
					}
				}
				else listComponent.messageLabel.setIcon(null); 
				}
		);
	}

	@Override
	public AbstractMapComponent getMapComponent()
	{
		// Builds the marker once, under the lock, and only while a map page exists and the unit is
		// active and not deleted; otherwise it returns the current value, which may be null.
		// Building off the EDT is logged but still proceeds, since MapComponent defers its
		// children to the EDT.
		synchronized(mapComponentLock)
		{
			if ((mapPage != null) && isActive() && !isDeleted() && (mapComponent == null))
			{
				if (!SwingUtilities.isEventDispatchThread())
				{
					Exception e = new Exception("map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				mapComponent = new MapComponent();
			}
		}
		return mapComponent;
	}

	@Override
	public boolean hasSmartZoneMapComponent()
	{
		// True only with a SmartZone page and an active, undeleted unit; getSmartZoneMapComponent
		// uses this test to decide whether to build one.
		if((smartZoneMapPage != null) && isActive() && !isDeleted())
			return true;
		return false;
	}

	@Override
	public AbstractMapComponent getSmartZoneMapComponent()
	{
		synchronized(mapComponentLock)
		{
			if(hasSmartZoneMapComponent() && (smartZoneMapComponent == null))
			{
				if (!SwingUtilities.isEventDispatchThread())
				{
					Exception e = new Exception("SmartZone map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				smartZoneMapComponent = new SmartZoneMapComponent();
			}
		}
		return smartZoneMapComponent;
	}

	public PowerUnitMessageBoard(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitMessageBoardPage page, UnitData unit, MessageBoardCommunicator communicator)
	{
		super(mapPage, smartZoneMapPage, unit, communicator);
		this.page = page;
		this.id = unitData.id;
		this.locationDescription = unitData.description;
		// A failure to build the font manager is logged and leaves fontManager null for the
		// renderers and editors.
		try
		{
			fontManager = new RemoteFontManager(communicator);
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}

		// From this point the Manager callbacks write into this unit's fields and views.
		communicator.addListener(new Manager(communicator));

		listComponent = new ListComponent();
		
		// The GUI build is queued onto the EDT; layoutComponents also calls ensureGuiExists, so a
		// layout that runs before this task still finds the children.
		SwingUtilities.invokeLater(listComponent::ensureGuiExists);

	}

	@Override
	public void makeInitialRequests() throws IOException
	{
		super.makeInitialRequests();
		// Requests are sent only when the unit is connected to the server. Each answer comes back
		// through the matching Manager callback. The software version is asked for only when
		// App.hasThePower is set and isConnected() holds.
		if(unitConnectedToServer)
		{
			communicator.requestMessageBoardType();
			communicator.requestOverrideMessage(0);
			communicator.requestDisplayParameters();
			communicator.requestCurrentlyDisplayingMessage(0);
			communicator.requestPhotocellLevel();
			communicator.requestPhotocellLimits();
			communicator.requestTemperature();
			communicator.requestUptime();
			communicator.requestRuntime();
			communicator.requestNtcipStatus();
			communicator.requestDopplerRadarFeature();
			communicator.requestUnitIsSmartZoneSensor();
			if (App.hasThePower)
			{
				if (isConnected())
					communicator.requestSoftwareVersion();
			}
		}
	}

	/**
	 * Colours for the list voltage and runtime labels, chosen by the thresholds in
	 * setBatteryVoltageLabel and projectedRuntime.
	 */
	private static final Color AMBER = new Color(191,169,0);
	private static final Color GREEN = new Color(0,160,0);
	private static final Color RED = new Color(160,0,0);
	@Override
	public JComponent getListComponent()
	{
		return listComponent;
	}

	@Override
	public void setSelected(boolean s)
	{
		// Marshals onto the EDT, then repaints only when the selection actually changed.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> setSelected(s));
			return;
		}
		
		boolean wasSelected = isSelected();
		super.setSelected(s);
		if(wasSelected != s)
			repaint();
	}
	
	/**
	 * Mouse-driven selection skips this class's setSelected override: it updates the base state
	 * directly, tells the page the new state with the event's modifier keys, and repaints just the
	 * row.
	 */
	private void setSelectedFromMouseEvent(ListComponent comp, boolean s, MouseEvent ev)
	{
		super.setSelected(s);
		page.setSelected(this, isSelected(), ev.getModifiersEx());
		comp.repaint();
	}

	@Override
	public void setDisplayMode(int mode)
	{
		super.setDisplayMode(mode);
		// Mode 0 hides every second-line component. Other modes show them, then set each sparkline
		// back to its toggle flag, so graphs stay hidden until their icon is clicked.
		if(mode == 0)
		{
			for(JComponent c : listComponent.row2)
			{
				c.setVisible(false);
			}
		}
		else
		{
			for(JComponent c : listComponent.row2)
			{
				c.setVisible(true);
			}
			listComponent.gpsSparkline.setVisible(listComponent.showGpsSparkline);
			listComponent.batterySparkline.setVisible(listComponent.showBatterySparkline);
			listComponent.cellSparkline.setVisible(listComponent.showCellSparkline);
		}
	}
	
	// -------------------------------------
	// SignPanel Stuff
	// -------------------------------------
	public static final class SignPanelDescription
	{
		/**
		 * Holds one board's geometry and timing exactly as passed to signDescription.
		 */
		int index;
		int boardWidth;
		int boardHeight;
		int frameDelay;
		int bitsPerPixel;
		int bitsPerColor;
		
		public SignPanelDescription(int boardIndex, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor)
		{
			this.index = boardIndex;
			this.boardWidth = boardWidth;
			this.boardHeight = boardHeight;
			this.frameDelay = frameDelay;
			this.bitsPerPixel = bitsPerPixel;
			this.bitsPerColor = bitsPerColor;
		}

		public SignPanelDescription()
		{
		}
	}
	
	public SignPanelDescription getSignPanelDescription(int which)
	{
		// which must be 0 to 3, and only slot 0 is ever filled by signDescription, so other slots
		// return null.
		return signPanelDescriptions[which];
	}
	
	@Override
	public java.util.Set<String> getSupportedNotifications()
	{
		return SUPPORTED_NOTIFICATIONS;
	}

	/**
	 * Writes how long ago the unit was last heard into the message label. The time comes from
	 * lastTrafficTime, falling back to lostConnectionTime, and a + suffix marks a unit with no
	 * successful connection recorded. Example: 3.5 days gives 3 days, or 3+ days without a
	 * success. Between 7 and 14 days a successful unit shows 1 week, while one without a success
	 * falls through to 1+ weeks.
	 */
	private void putLastConnectionTimeInMessageField()
	{
		if (connectionStatus == null)
			return;
		
		// All three times at zero means no attempt was ever recorded.
		if(connectionStatus.lastConnectionAttemptTime == 0 && connectionStatus.lostConnectionTime == 0 && connectionStatus.lastTrafficTime == 0)
		{
			listComponent.messageLabel.setText("(never connected to unit)");
			return;
		}

		String text;
		String plus = (connectionStatus.lastSuccessfulConnectionTime > 0) ? "" : "+";
		long d = connectionStatus.lastTrafficTime;
		if ( d == 0 )
			d = connectionStatus.lostConnectionTime;
		
		if (d <= 0)
		{
			listComponent.messageLabel.setText("(Never connected to unit)");
			return;
		}
		
		long duration = System.currentTimeMillis() - d;
		// The products up to 14 days fit in int (14 days is 1,209,600,000 ms). The six-month and
		// month divisors use long because 15,552,000,000 would overflow.
		if(duration < 60*60*1000) // less than an hour
		{
			text = "less than an hour";
		}
		else if(duration < 24 * 60 * 60 * 1000) // less than a day
		{
			text = String.format("%d hours", duration / (3600 * 1000));
		}
		else if(duration < 2 * 24 * 60 * 60 * 1000) // less than two days
		{
			text = "1 day";
		}
		else if(duration < 7 * 24 * 60 * 60 * 1000) // less than a week
		{
			text = String.format("%d%s days", duration / (24 * 3600 * 1000), plus);
		}
		else if(duration < 14 * 24 * 60 * 60 * 1000 && connectionStatus.lastSuccessfulConnectionTime > 0) // less than two weeks
		{
			text = "1 week";
		}
		else if(duration < 6 * 30 * 24 * 60 * 60 * 1000L) // less than six months
		{
			text = String.format("%d%s weeks", duration / (7 * 24 * 3600 * 1000), plus);
		}
		else // more than six months
		{
			// Months are counted as 31 days. Example: 200 days is past the six-month bound and
			// gives 200 / 31 = 6 months.
			text = String.format("%d%s months", duration / (31 * 24 * 3600 * 1000L), plus);
		}

		listComponent.messageLabel.setText("(Last connected " + text + " ago)");
		listComponent.messageLabel.setForeground(Color.WHITE);
		listComponent.messageLabel.repaint();
		listComponent.repaint();

	}

	/**
	 * Runs on the event thread. On disconnect, the row and the map show a red underlined Not
	 * Connected, with Lost Power added when flagged, plus a hand cursor, a red background and the
	 * last-connection age. While the manager's communicator is connected, an active unit that
	 * connects requests its status and registers its librarian, media fetcher and environment with
	 * the library manager. A disconnect removes the unit there and forces red through severity
	 * 254.
	 */
	@Override
	public void unitConnectedToServer(boolean connected)
	{
		SwingUtilities.invokeLater(() -> {
			if (!connected)
			{
				String displayMessage = "Not Connected";
				if(lostPowerState)
				{
					displayMessage += " (Lost Power)";
				}

				listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>"
					 + displayMessage
					 + "</u></font></html>");
				listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				listComponent.setBackground(Color.RED);
				putLastConnectionTimeInMessageField();
				mapComponentSupport.setStatusLabel(displayMessage, Color.RED, true);
			}

			// Continues only with a non-null manager communicator that reports itself connected.
			if (!(manager.communicator == null || !manager.communicator.isConnected()))
			{
				if (unitData.active)
				{
					if (connected)
					{
						try
						{
							communicator.requestUnitStatus();
						}
						catch (IOException ex)
						{
							Log.error(LOG_ID, ex);
						}
						CommandCenter.getLibraryManager().setLibrarian(communicator.getLibrarian(), id);
						CommandCenter.getLibraryManager().setMediaFetcher(id, this);
						CommandCenter.getLibraryManager().setUnitOperatingEnvironment(id, this);
					}
					else
					{
						CommandCenter.getLibraryManager().removeUnit(id);
						setStatusColor(254);
					}
				}

				// The red background and cursor are cleared only on connect, and only when
				// lostPowerState is not set.
				if (connected && !lostPowerState)
				{
					listComponent.setBackground(null);
					listComponent.setCursor(Cursor.getDefaultCursor());
				}

				mapComponentSupport.repaint();
			}
		});
	}	
	
	@Override
	public void unitLostPower(double voltage, boolean lostPower)
	{
		SwingUtilities.invokeLater(() -> {

			// Voltage text longer than 6 characters is cut to 5. Example: 11.234567 becomes 11.23,
			// while 11.234 is kept whole.
			String voltageDisplay = Double.toString(voltage);
			if (voltageDisplay.length() > 6)
				voltageDisplay = voltageDisplay.substring(0, 5);
			 
			voltageDisplay = "Lost Power: " + voltageDisplay + "V";
			
			listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>"
				 + voltageDisplay
				 + "</u></font></html>");
			listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			listComponent.setBackground(Color.RED);
			mapComponentSupport.setStatusLabel(voltageDisplay, Color.RED, true);
			mapComponentSupport.repaint();

		});
	}

	// -----------------------------
	// Data Editing Stuff
	// -----------------------------
	@Override
	public void getNewSequence(String prompt, SequenceRequester r)
	{
		// Needs signPanelDescriptions[0] from signDescription for the board size. The frame is not
		// kept here; results go to r.
		new MessageCompositionFrame(this, signPanelDescriptions[0].boardWidth, signPanelDescriptions[0].boardHeight, standardDataSourceModel, fontManager, r, this);
	}
	
	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence sequence)
	{
		// An existing sequence is wrapped in a NestedSequence before editing; null is passed on as
		// null.
		new MessageCompositionFrame(this, signPanelDescriptions[0].boardWidth, signPanelDescriptions[0].boardHeight, standardDataSourceModel, fontManager, r,sequence == null ? null : new NestedSequence(sequence), this);
	}

	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler)
	{
		new AnnotationEditingDialog(CommandCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
	}

	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r)
	{
		new LineEffectsDialog(CommandCenter.frame, this).editLineEffects(defaults, r);
	}

	@Override
	public void getMultiString(String prompt, TextRequester r)
	{
	}

	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text)
	{
		// showInputDialog returns null on cancel, and that null is handed to the handler
		// unchanged.
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}

	@Override
	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps)
	{
		// Uses CommandCenter's shared font manager and only the board width.
		ScrollingTextDialog d = new ScrollingTextDialog(CommandCenter.frame, this, CommandCenter.displayFontManager, signPanelDescriptions[0].boardWidth, r, top, scroll, bottom, pps);
		d.show();
	}

	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds)
	{
		new DynamicTextEditorFrame(this, this, r, standardDataSourceModel, signPanelDescriptions[0].boardWidth, signPanelDescriptions[0].boardHeight, fontManager, ds);
	}

	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds)
	{
		new DataSourceChooserFrame(this, standardDataSourceModel, r, ds);
	}

	@Override
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r)
	{
		int result = JOptionPane.showOptionDialog(
			null,
			prompt,
			TR.get("Choose"),
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			new String[]{cancel, ok},
			null);
		// Buttons are ordered cancel then ok, so ok returns index 1, which equals NO_OPTION and
		// reports OK. Cancel (0) or closing the dialog (-1) reports cancel.
		if(result != JOptionPane.NO_OPTION)
			r.chosenCancel();
		else
			r.chosenOK();
	}

	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r)
	{
		page.messageManager.chooseMessage(prompt, r);
	}
	
	@Override
	public void getString(String prompt, TextRequester r, String text)
	{
		r.handleText(JOptionPane.showInputDialog(null, prompt, text));
	}

	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c)
    {   
    }

	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r)
	{   
	}
	
	@Override
	public void getImage(String prompt, ImageRequester r, Image image)
	{
		int type = 0;
		int boardWidth = signPanelDescriptions[0].boardWidth;
		int boardHeight = signPanelDescriptions[0].boardHeight;
		// Example: a 96x48 board is wider than 60, giving type 1; a 48x27 board gives type 0.
		if(boardWidth > 60 || boardHeight > 40) 
			type = 1;
		else if (boardWidth > 100 || boardHeight > 80)
			type = 2;
		if(image == null)
			new ImageEditingFrame(this, r, true, type, CommandCenter.displayFontManager, boardWidth, boardHeight, false);
		else
			new ImageEditingFrame(this, r, type, CommandCenter.displayFontManager, image);
	}

	@Override
	public void getLongString(String prompt, TextRequester r)
	{
	}

	@Override
	public void getTextAreaBlock(String prompt)
	{
	}

	@Override
	public void showText(String text)
	{
		CommandCenter.info(text);
	}

	@Override
	public void showTemporaryText(String text)
	{
		CommandCenter.info(text);
	}

	@Override
	public int initializeProgressDisplay(String label, int max)
	{
		// Returns progress id 0, and the progress methods below do nothing.
		return 0;
	}

	@Override
	public void displayProgress(int progress)
	{
	}

	@Override
	public void clearProgress(int progressID)
	{
	}

	@Override
	public void clearProgress()
	{
	}

	// -----------------------------
	// OperatingEnvironment Stuff
	// -----------------------------
	
	@Override
	public boolean useTooltips()
	{
		return false;
	}

	@Override
	public boolean framed()
	{
		return false;
	}

	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
	{
		CommandCenter.getPixelDisplaySizes(boardWidth, boardHeight, sizes, editing);
	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay)
	{
	}

	@Override
	public String getRemoteHostName()
	{
		return null;
	}

	@Override
	public DirectConnectionManager getConnectionManager()
	{
		return null;
	}

	@Override
	public boolean useLocalServer()
	{
		return false;
	}

	@Override
	public LocalSourceProvider getLocalSourceProvider()
	{
		return null;
	}

	@Override
	public boolean useSharedConnection()
	{
		return false;
	}

	@Override
	public void addListener(EventsPacketHandler h)
	{
	}

	@Override
	public void removeListener(EventsPacketHandler h)
	{
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument)
	{
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
	}

	@Override
	public String getConfiguration(String id)
	{
		try {
			// Reads a configuration variable through SolartechCommunicator. Any failure, including
			// a communicator of another type, is logged as a warning and yields an empty string.
			return ((SolartechCommunicator)communicator).getConfigurationVariable(id);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
			return "";
		}
	}

	@Override
	public boolean canDoLineEffects()
	{
		return false;
	}


	@Override
	public String getMessageBoardType()
	{
		return unitData.mbType;
	}

	@Override
	public Rectangle[][] getCharacterCells()
	{
		return characterCells;
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		return communicator.getLibrarian();
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
	}

	@Override
	public void dispose()
	{
		// After the base dispose, each marker that was built is disposed so its preview renderers
		// go back to the pool. A failure to remove the unit from the library manager is logged,
		// not thrown.
		super.dispose();
		if(mapComponent != null)
			mapComponent.dispose();
		if(smartZoneMapComponent != null)
			smartZoneMapComponent.dispose();
		try
		{
			CommandCenter.getLibraryManager().removeUnit(id);
		}
		catch(Exception ex)
		{
			Log.warn(LOG_ID, id, ex);
		}
	}

	@Override
	public boolean update(MsgCreateUnit msg)
	{
		boolean changed = super.update(msg);
		// The list row builds its labels on the event thread when first shown, from unitData,
		// which super.update has already refreshed; until then there is nothing to update.
		if (listComponent.nameLabel != null && listComponent.descriptionLabel != null)
		{
			listComponent.nameLabel.setText(msg.name);
			listComponent.descriptionLabel.setText(msg.description + ((msg.meid != null && !msg.meid.isEmpty()) ? " MEID " + msg.meid : ""));
			listComponent.nameLabel.repaint();
		}

		// The map markers' id label follows the new name too.
		mapComponentSupport.setIdLabel(msg.name);
		return changed;
	}
}
