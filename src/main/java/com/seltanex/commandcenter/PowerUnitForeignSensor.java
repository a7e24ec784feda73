/*
 * Presents one foreign-sensor power unit in two views: a row in a list page (ListComponent) and a
 * pin or detail balloon on a map (MapComponent). The inner Manager listens on the message board
 * communicator. It writes incoming voltage, battery info, battery history and sensor data into
 * shared fields and into the labels of both views. Connection and lost-power callbacks queue their
 * label updates on the Swing event thread. Selection lives in the public selected field and is
 * mirrored to the list page and the map page. Double-clicking either view opens the unit's web
 * page when a URL is set.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgForeignSensorData;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A power unit that represents a foreign sensor.
 **/

public class PowerUnitForeignSensor extends PowerUnit
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	public static final String LOG_ID = "PowerUnitForeignSensor";
	private final boolean debug = false;
	/**
	 * Colors used only by batteryInfo for its voltage bands.
	 */
	private static final Color AMBER = new Color(191, 169, 0);
	private static final Color GREEN = new Color(0, 160, 0);
	private static final Color RED = new Color(160, 0, 0);

	public static final PowerUnitForeignSensor[] NULL_ARRAY = new PowerUnitForeignSensor[0];

	/**
	 * Created lazily by getMapComponent; other methods read it without the lock, so they check it
	 * for null or request it first.
	 */
	private MapComponent mapComponent;
	private final Object mapComponentLock = new Object();
	/**
	 * Copied from unitData.id and shown as the title in the map detail panel.
	 */
	private final String id;

	/**
	 * Read by setVoltageLabel as a number of days; values above 90 are shown as Infinity and
	 * values of zero or below are omitted.
	 */
	public double projectedRuntime;
	private final PowerUnitForeignSensorsPage page;
	private final ListComponent listComponent;

	/**
	 * Receives message board callbacks for this unit and pushes the values into the shared fields
	 * and both views.
	 */
	private class Manager extends MessageBoardManager
	{
		
		public Manager(MessageBoardCommunicator comm, boolean invokeInSwing)
		{
			super(comm, true);
			
			// Registering here makes the communicator's messages reach the overrides below.
			comm.addListener(this);
		}
		
		@Override
		public void batteryVoltage(double voltage)
		{
			batteryVoltage = voltage;
			setStatusColor();
			
			String volts = String.format("%1.1fV", voltage);
			// mapComponent is created lazily by getMapComponent, so it is requested here before
			// this call and setVoltageLabel below use it.
			getMapComponent();
			setLabelTo(mapComponent.voltageLabel, volts, Color.white, true);

			// Bands are green at 12 V or more, yellow below 12 and red below 11; for example 11.5
			// passes the first test and fails the second, so it stays yellow.
			Color c = Color.green;

			if (voltage < 12.0)
			{
				c = Color.yellow;
			}

			if (voltage < 11.0)
			{
				c = Color.red;
			}

			listComponent.voltageLabel.setText(volts);
			listComponent.voltageLabel.setForeground(c);
			// Rebuilds the map label from batteryVoltage and projectedRuntime, which replaces the
			// plain text set just above.
			mapComponent.setVoltageLabel();
			repaint();
		}

		@Override
		public void batteryInfo(MsgBatteryInfo msg)
		{
			batteryVoltage = msg.currentVoltage;
			// Zero or negative readings leave the previous color in place; only the text below
			// changes.
			if (batteryVoltage > 0)
			{
				// Bands: above 10 and below 12 is red, 12 up to 12.6 is amber, 12.6 up to 14.6 is
				// green, and anything else is white; for example 12.3 gives amber, while 9.5 and
				// 15.0 both give white.
				if (10 < batteryVoltage && batteryVoltage < 12) {
					listComponent.voltageLabel.setForeground(RED);
				} else if (12 <= batteryVoltage && batteryVoltage < 12.6) {
					listComponent.voltageLabel.setForeground(AMBER);
				} else if (12.6 <= batteryVoltage && batteryVoltage < 14.6) {
					listComponent.voltageLabel.setForeground(GREEN);
				} else {
					listComponent.voltageLabel.setForeground(Color.WHITE);
				}
			}

			// Written for every reading, so a reading of 0 shows "0.0V".
			listComponent.voltageLabel.setText(String.format("%.1fV", batteryVoltage));
			repaint();
		}
		
		@Override
		public void batteryHistory(double[] history)
		{
			// The sparkline gets the full history; only the color coding below looks at a window.
			listComponent.batterySparkline.setData(history);
			
			int color = 0; // 0 for red, 1 for yellow, 2 for green
			double[] history_for_color_coding = new double[Math.min(history.length, 30)]; // Only the last 30 entries are evaluated. 
			// Copies the tail of the history; with 90 entries the window is indices 60 to 89, and
			// with 20 entries it is the whole array.
			System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);
			double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12.0, 8.0);
			// The green test is checked first. For example, a fraction of 0.9 with the last two
			// entries above 8 fails the 0.94 limit and falls through to yellow, because 0.9 is at
			// least 0.7.
			if (history.length > 2 &&                // There are at least three entries.
				history[history.length -1] > 8.0 &&  // The last two entries are above 8 volts.
				history[history.length -2] > 8.0 &&
				above > 0.94)                        //  And more than 94% of the evaluated entries are above the threshold.
			{
				color = 2;
			} else
			if (above >= 0.7)              //  Or, at least 70% are above the threshold.
			{
				color = 1;
			}

			// The icon shown beside the battery sparkline is a filtered copy of batteryIcon,
			// tinted green, yellow or red by the chosen code.
			if (color == 2) {
				listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0, 0xC0, 0)));
			} else if (color == 1) {
				listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0xFB, 0xD2, 1)));
			} else {
				listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0xC0, 0, 0)));
			}

			repaint();
		}

		@Override
		public void foreignSensorUnitData(MsgForeignSensorData msg)
		{
			engineHours = msg.hours;
			foreignSensorStatuses = msg.statuses;
			// A negative value means no engine hours, so the label is cleared; otherwise 1234.56
			// is shown as "1,234.6 hrs".
			if (engineHours >= 0) {
				listComponent.engineHoursLabel.setText(String.format("%,.1f hrs", engineHours));
			} else {
				listComponent.engineHoursLabel.setText("");
			}
			// Each status code is replaced by its text from foreignSensorStatusMap, codes not in
			// the map are shown as they are, and the results are joined with ", ".
			listComponent.statusLabel.setText(Utilities.join(", ", foreignSensorStatuses.stream().map(s -> foreignSensorStatusMap.containsKey(s) ? foreignSensorStatusMap.get(s) : s).toArray()));
		}
	}

	/**
	 * Built in the constructor; makeInitialRequests sends its request through this manager's
	 * communicator.
	 */
	Manager manager;

	/**
	 * Read by both paint methods and flipped by setSelected.
	 */
	public boolean selected = false;

	/**
	 * Set only by setStatusColor; used as the pin fill on the map when the unit is not selected.
	 */
	public Color statusColor;
	/**
	 * Mapped to a color in setStatusColor: 0, 1 and 254 each have their own case, and every other
	 * value is red.
	 */
	public int statusCode;
	public String statusText;
	/**
	 * -1 marks that no sensor data has arrived yet.
	 */
	public double engineHours = -1;
	public ArrayList<String> foreignSensorStatuses = null;
	
	/**
	 * Static and shared by all instances; each constructor puts the same three keys, so later puts
	 * only overwrite them.
	 */
	private static final HashMap<String, String> foreignSensorStatusMap = new HashMap<String, String>();

	public PowerUnitForeignSensor(MapPage mapPage, SmartZoneMapPage smartZoneMapPage,
															PowerUnitForeignSensorsPage page, UnitData unitData,
															MessageBoardCommunicator communicator)
	{
		super(mapPage, smartZoneMapPage, unitData, communicator);
		
		foreignSensorStatusMap.put("moving", TR.get("Asset is moving"));
		foreignSensorStatusMap.put("voltage", TR.get("Asset is below voltage limit"));
		foreignSensorStatusMap.put("geofence", TR.get("Asset is outside of all assigned geofences"));

		id = unitData.id;
		this.page = page;

		// The manager registers itself as a listener while it is being constructed, so it receives
		// messages from then on.
		this.manager = new Manager(communicator, true);
		// The list row's child labels are built later on the event thread, so they are null until
		// that runs.
		this.listComponent = new ListComponent();
	}
	
	@Override
	public JComponent getListComponent()
	{
		return listComponent;
	}
	
	@Override
	public AbstractMapComponent getMapComponent()
	{
		// The lock ensures that callers on different threads create only one MapComponent.
		synchronized (mapComponentLock)
		{
			if (mapComponent == null)
			{
				// Construction off the event thread is logged as an error, but it still goes
				// ahead.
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
	public void unitConnectedToServer(boolean connected)
	{
		// Swing components are touched here, so the work is queued on the event thread.
		SwingUtilities.invokeLater(() ->
		{
			AbstractMapComponent mc = getMapComponent();

			// The normal status text is shown only when the unit is connected and not in the
			// lost-power state; otherwise a red message is shown.
			if (connected && !lostPowerState)
			{
				listComponent.statusLabel.setText(statusText);
				listComponent.setBackground(null);
				listComponent.setCursor(Cursor.getDefaultCursor());

				if (mc != null) mc.setStatusLabel(statusText);
			}
			else
			{
				String displayMessage = "Not Connected";

				if (unitLostPower())
				{
					// Produces "Not Connected(Lost Power)" with no space between the parts.
					displayMessage += "(Lost Power)";
				}

				listComponent.statusLabel.setText("<html><font color=\"#ff0000\">" + displayMessage
																						+ "</font></html>");

				listComponent.setBackground(Color.RED);

				if (mc != null) mc.setStatusLabel(displayMessage);
			}

			// Runs after the labels are set; setStatusColor forces red whenever the unit is not
			// connected.
			setStatusColor();
		});
	}
	
	@Override
	public void unitLostPower(double voltage, boolean lostPower)
	{
		SwingUtilities.invokeLater(() ->
		{
			AbstractMapComponent mc = getMapComponent();

			String voltageDisplay = Double.toString(voltage);

			// Long decimal strings are cut to five characters; for example "12.345678" becomes
			// "12.34", while "12.5" is kept whole.
			if(voltageDisplay.length() > 6)
			{
				voltageDisplay = voltageDisplay.substring(0,5);
			}
			
			voltageDisplay = "Lost Power: " + voltageDisplay + "V"; 

			listComponent.statusLabel.setText(
																				"<html><font color=\"#ff0000\">" + voltageDisplay + "</font></html>");

			listComponent.setBackground(Color.RED);

			if (mc != null) mc.setStatusLabel(voltageDisplay);

			setStatusColor();
		});
	}

	@Override
	public void setDisplayMode(int mode)
	{
		super.setDisplayMode(mode);
		
		// Mode 0 hides all icons and sparklines. Other modes show the icons, and show each
		// sparkline only if its icon was toggled on.
		boolean compact = mode == 0;
		
		listComponent.batterySparkline.setVisible(! compact && listComponent.showBatterySparkline);
		listComponent.batterySparklineIcon.setVisible(! compact);
		listComponent.gpsSparkline.setVisible(! compact && listComponent.showGpsSparkline);
		listComponent.gpsSparklineIcon.setVisible(! compact);
		listComponent.cellSparkline.setVisible(! compact && listComponent.showCellSparkline);
		listComponent.cellSparklineIcon.setVisible(! compact);
	}

	@Override
	public void setSelected(boolean s)
	{
		// The field is updated first so the page, the map page and the repaints all see the new
		// state.
		selected = s;
		if(selected)
		{
			page.selectUnit(this);
		}
		else
		{
			page.unselectUnit(this);
		}
		listComponent.repaint();
		
		// Set the selected state in the map page too.
		if (selected) mapPage.selectUnit(this);
		else  mapPage.unselectUnit(this);
		// Repaints the map so the pin fill switches between the selected and status colors.
		mapPage.mapKit.getMainMap().repaint();
	}

	@Override
	public void makeInitialRequests() throws IOException
	{
		super.makeInitialRequests();
		// Asks for foreign sensor data after the inherited requests; the answer arrives in
		// Manager.foreignSensorUnitData.
		manager.communicator.requestForeignSensorUnitData();
	}

	@Override
	public Set<String> getSupportedNotifications()
	{
		// A new empty set on each call, so this unit offers no notification types.
		return new HashSet<>();
	}

	/**
	 * Maps statusCode to a color, stores it in statusColor, applies it to both status labels and
	 * returns it. Codes 0 and 1 need a GPS fix with lockQuality above 0; without one they fall
	 * back to ORANGE. For example, code 0 with lockQuality 0 gives ORANGE.
	 */
	private Color setStatusColor()
	{
		Color c;

		switch (statusCode)
		{
			case 1:
				if (position != null && position.lockQuality > 0) c = Color.yellow;
				else c = ORANGE;
				break;
			case 0:
				if (position != null && position.lockQuality > 0) c = Color.green;
				else c = ORANGE;
				break;
			case 254:
				c = Color.GRAY;
				break;
			default:
				c = Color.red;
				break;
		}

		// Being disconnected overrides every status code with pure red.
		if (!isConnected()) c = new Color(0xFF, 0, 0);

		statusColor = c;
		listComponent.statusLabel.setForeground(c);
		// The map view may not have been created yet.
		if (mapComponent != null) mapComponent.statusLabel.setForeground(c);
		return c;
	}
		
	/**
	 * Requires mapComponent to exist, because it repaints the map view; batteryVoltage requests it
	 * before calling this.
	 */
	void setLabelTo(JLabel label, String text, Color color, boolean visible)
	{
		label.setText(text);
		label.setForeground(color);
		mapComponent.repaint();
	}
	
	/**
	 * The map view holds two panels, a pin with an icon and a detail panel with id, status and
	 * voltage; pinMode decides which one is visible.
	 */
	public class MapComponent extends AbstractMapComponent
	{
		private static final long serialVersionUID = 1L;
		private JLabel statusLabel;
		private JLabel voltageLabel;
		private Box componentBox;
		private Box minimizeBar;

		/**
		 * A plain double left click opens the web page; shifted or control clicks and all other
		 * clicks go to the inherited handler.
		 */
		protected MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this)
		{
			@Override public void mouseClicked(MouseEvent ev)
			{
				boolean wasHandled = false;

				// An inactive view ignores clicks entirely, including the inherited handling.
				if (!MapComponent.this.isActive()) return;

				if (!ev.isShiftDown() && !ev.isControlDown())
				{
					int button = ev.getButton();
					int click_count = ev.getClickCount();

					if (button == MouseEvent.BUTTON1 && click_count == 2)
					{
						wasHandled = true;
						openForeignSensorWebsitePage();
					}
				}

				if (!wasHandled) super.mouseClicked(ev);
			}
		};

		public MapComponent()
		{
			// Builds the children, starts in pin mode and registers this instance with
			// mapComponentSupport.
			Runnable r = () ->
			{
				createChildren();
				setPinMode(true);

				registerComponentInstance();
			};

			// Runs at once on the event thread and is queued otherwise, so the labels can still be
			// null right after construction.
			if (SwingUtilities.isEventDispatchThread()) r.run();
			else SwingUtilities.invokeLater(r);
		}
		
		protected void registerComponentInstance() { mapComponentSupport.setMapComponent(this); }

		@Override public void setPinMode(boolean pinMode)
		{
			// Always queued, even on the event thread, so the panel swap happens after the current
			// event finishes.
			SwingUtilities.invokeLater(() ->
			{
				this.pinMode = pinMode;
				pinContentPanel.setVisible(pinMode);
				detailContentPanel.setVisible(!pinMode);
				repaint();
			});
		}
		
		@Override
		public void setVoltageLabel()
		{
			// Builds an HTML label; for example a reading of 11.8 with a runtime of 30 gives
			// "<html><font color="#CC9900">11.8V</font>, Estimated Runtime: 30 days</html>".
			String volts = "", projection = "";

			if(batteryVoltage > 0)
			{
				String c = "#00FF00";
				if(batteryVoltage < 12.0)
				{
					c = "#CC9900";
				}
			
				if(batteryVoltage < 11.0)
				{
					c = "CC0000";
				}

				volts = String.format("<font color=\"%s\">%1.1fV</font>", c, batteryVoltage);
			}
			
			if(projectedRuntime > 0)
			{
				if(projectedRuntime > 90)
				{
					projection = "Estimated Runtime: Infinity";
				}
				else
				{
					projection = String.format("Estimated Runtime: %1.0f days", projectedRuntime);
				}

				// The comma separator is added only when a voltage part exists.
				if(!"".equals(volts))
				{
					projection = ", " + projection;
				}
			}
			voltageLabel.setText("<html>" + volts + projection + "</html>");
		}

		private void createChildren()
		{
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		 	// The mouse handler goes on the whole view, so both panels respond to clicks.
		 	addMouseListener(mouseHandler);

			pinContentPanel = new JPanel();
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);

			JLabel label = new JLabel(EasyIcon.getIcon("images/icon_foreign_sensor.png"));
			label.setAlignmentX(0.5f);

			pinContentPanel.add(label);

			add(pinContentPanel);

			detailContentPanel = new JPanel();
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);

			// Horizontal glue pushes the minimize button to the right edge; clicking it returns
			// the view to pin mode.
			minimizeBar = Box.createHorizontalBox();
			detailContentPanel.add(minimizeBar);

			minimizeBar.setAlignmentX(0.5f);
			minimizeBar.add(Box.createHorizontalGlue());

			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));

			minimizeBar.add(button);

			// A transparent background and no border let the custom-painted balloon show through
			// behind the button.
			button.setBackground(new Color(0, 0, 0, 0));
			button.setBorder(null);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setCursor(Cursor.getDefaultCursor());

			button.addActionListener(ev -> setPinMode(true));

			componentBox = Box.createHorizontalBox();

			detailContentPanel.add(componentBox);
			{
 				// A vertical stack of the unit id, the status label and the voltage label, each
 				// centered.
 				JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setAlignmentY(0.0f);
				panel.setBackground(new Color(0, 0, 0, 0));
				panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

				componentBox.add(panel);

			 	label = new JLabel(id);

			 	panel.add(label);

			 	label.setForeground(Color.white);

			 	label.setAlignmentX(0.5f);

			 	label = statusLabel = new JLabel("-");

			 	panel.add(label);

			 	label.setAlignmentX(0.5f);

			 	label = voltageLabel = new JLabel("-");

			 	panel.add(label);

			 	label.setForeground(Color.white);
			 	label.setAlignmentX(0.5f);
			}

			add(detailContentPanel);
		}

		/**
		 * Minimum size equals preferred size, so a layout cannot shrink the balloon.
		 */
		@Override public Dimension getMinimumSize() { return getPreferredSize(); }

		@Override public Dimension getPreferredSize()
		{
			// Adds 11 px in pin mode or 20 px in detail mode to leave room for the arrow that
			// paintComponent draws below the shape; an inactive or empty view returns TINY.
			if (isActive() && getComponentCount() > 0)
			{
				Dimension basic = super.getPreferredSize();

				return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
			}
			else
			{
				return TINY;
			}
		}

		@Override public void paint(Graphics graphics)
		{
			// An inactive view paints nothing, including its children.
			if (!isActive()) return;

			super.paint(graphics);
		}

		@Override public void paintComponent(Graphics graphics)
		{
			Graphics2D g = (Graphics2D) graphics;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// The shape height excludes the arrow space added in getPreferredSize.
			int width = getWidth(), height = getHeight() - (pinMode ? 11 : 20);

			Area area;

			if (pinMode)
			{
				// The pin is a circle plus a downward triangle; for a width of 40, the triangle's
				// top corners are at x 14 and 23 and its tip is at x 18, 11 px below the circle.
				Ellipse2D.Double circle = new Ellipse2D.Double(0.0, 0.0, width - 3, height);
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
				// The detail shape is a rectangle with 10 px rounded corners and a centered
				// triangle 16 px wide whose tip is 20 px below it.
				RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0.0, 0.0, width - 1, height, 10.0, 10.0);

				Polygon arrow = new Polygon();

				arrow.addPoint(width / 2 - 8, height);
				arrow.addPoint(width / 2 + 8, height);
				arrow.addPoint(width / 2, height + 20);

				area = new Area(rect);
				area.add(new Area(arrow));
			}

			if (pinMode)
			{
				// In pin mode an unselected unit is filled with its status color, falling back to
				// UNSELECTED_BACKGROUND while statusColor is still null.
				g.setColor(selected ? SELECTED_BACKGROUND : statusColor != null ? statusColor :
																																	UNSELECTED_BACKGROUND);
			}
			else
			{
				g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
			}

			g.fill(area);
			// The outline color depends only on selection.
			g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
			g.draw(area);
		}

		/**
		 * These delegate to the outer unit, so the map and the list share one selection and one
		 * active state.
		 */
		@Override public boolean isActive() { return PowerUnitForeignSensor.this.isActive(); }

		@Override public void setSelected(boolean isSelected) { PowerUnitForeignSensor.this.setSelected(isSelected); }

		@Override public boolean isSelected() { return PowerUnitForeignSensor.this.isSelected(); }

		@Override public boolean isMouseCapturing() { return false; }

		@Override public void setStatusLabel(String string)
		{
			// Null until createChildren has run on the event thread.
			if (statusLabel != null)
			{
				statusLabel.setText(string);
				repaint();
			}
		}
	}
	
	/**
	 * Opens unitData.foreignSensorWebPageUrl in the desktop browser; a null URL does nothing, and
	 * I/O and URI errors are only logged.
	 */
	public void openForeignSensorWebsitePage()
	{
		try
		{
			if (unitData.foreignSensorWebPageUrl != null) {
				Log.info(LOG_ID, "Going to %s", unitData.foreignSensorWebPageUrl);
				Desktop.getDesktop().browse(new URI(unitData.foreignSensorWebPageUrl));
			}
		}
		catch (IOException | URISyntaxException ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * The list row uses no layout manager; layoutComponents places every child by hand whenever
	 * the row is resized or laid out.
	 */
	private class ListComponent extends JComponent implements ComponentListener, MouseListener
	{
		private static final long serialVersionUID = 1L;
		public JLabel engineHoursLabel;
		public JLabel voltageLabel;
		private JLabel nameLabel;
		private JLabel statusLabel;
		private JLabel descriptionLabel;
		private ImageIcon cellIcon;
		private JLabel cellSparklineIcon;
		private Sparkline gpsSparkline;
		private ImageIcon gpsIcon;
		private JLabel gpsSparklineIcon;
		private boolean showCellSparkline;
		private boolean showGpsSparkline;
		private Sparkline cellSparkline;
		private ImageIcon batteryIcon;
		private JLabel batterySparklineIcon;
		private Sparkline batterySparkline;
		private boolean showBatterySparkline;
		
		public ListComponent()
		{
			addComponentListener(this);
			addMouseListener(this);
			SwingUtilities.invokeLater(this::createGui);
		}
		
		private void createGui()
		{
			// A null layout is the reason layoutComponents must position each child itself.
			setLayout(null);
			setOpaque(true);
			
			setForeground(Color.white);
			setBackground(new Color(32, 32, 32));
		
			setBorder(BorderFactory.createLineBorder(Color.white));
			
			nameLabel = new JLabel(unitData.id);
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);
			
			descriptionLabel = new JLabel(unitData.description);
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.WHITE);
			
			statusLabel = new JLabel("");
			add(statusLabel);
			statusLabel.setForeground(Color.WHITE);
			// The status label forwards its mouse events to this row too, and mouseReleased tells
			// them apart by source.
			statusLabel.addMouseListener(this);
			
			engineHoursLabel = new JLabel();
			add(engineHoursLabel);
			engineHoursLabel.setForeground(Color.white);
			
			cellSparkline = new Sparkline(0, 20, 8);
			cellSparkline.setPreferredSize(new Dimension(8, 32));
			
			// The sparklines and their icons are created in every case, but they are added only
			// when the unit is a solar comm device or a foreign sensor.
			if(PowerUnitForeignSensor.this.isSolarCommDevice() || PowerUnitForeignSensor.this.isForeignSensor())
			{
			add(cellSparkline);
			}
			
			// Starts hidden; setDisplayMode decides visibility from then on.
			cellSparkline.setVisible(false);
			
			cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
			cellSparklineIcon = new JLabel(cellIcon);
			
			if(PowerUnitForeignSensor.this.isSolarCommDevice() || PowerUnitForeignSensor.this.isForeignSensor())
			{
			add(cellSparklineIcon);
			}
			
			cellSparklineIcon.setVisible(false);
			cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter(ev ->
			{
				// Flips the remembered flag and applies it at once; setDisplayMode reads the same
				// flag when the mode changes.
				cellSparkline.setVisible(showCellSparkline = ! showCellSparkline);
			}));
			
			cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));
			gpsSparkline = new Sparkline(0, 14, 6);
			gpsSparkline.setPreferredSize(new Dimension(8, 32));
			if(PowerUnitForeignSensor.this.isSolarCommDevice() || PowerUnitForeignSensor.this.isForeignSensor())
			{
			add(gpsSparkline);
			}
			
			gpsSparkline.setVisible(false);
			
			gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
			gpsSparklineIcon = new JLabel(gpsIcon);
			if(PowerUnitForeignSensor.this.isSolarCommDevice() || PowerUnitForeignSensor.this.isForeignSensor())
			{
			add(gpsSparklineIcon);
			}
			gpsSparklineIcon.setVisible(false);
			gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
			gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter(ev ->
			{
				gpsSparkline.setVisible(showGpsSparkline = ! showGpsSparkline);
			}));
			
			voltageLabel = new JLabel("");
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);
			
			batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
			batterySparklineIcon = new JLabel(batteryIcon);
			if(PowerUnitForeignSensor.this.isSolarCommDevice() || PowerUnitForeignSensor.this.isForeignSensor())
			add(batterySparklineIcon);
			batterySparklineIcon.setVisible(false);
			batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter(ev ->
			{
				batterySparkline.setVisible(showBatterySparkline = ! showBatterySparkline);
			}));
			batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));
			
			batterySparkline = new Sparkline(10.7, 13.4, 12.5);
			batterySparkline.setPreferredSize(new Dimension(8, 32));
			if(PowerUnitForeignSensor.this.isSolarCommDevice() || PowerUnitForeignSensor.this.isForeignSensor())
			add(batterySparkline);
			batterySparkline.setVisible(false);
		}
		
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(800, 48);
		}
		
		@Override
		public Dimension getPreferredSize()
		{
			// listDisplayMode 0 gives a 48 px row, 2 gives 400 px and any other value gives 72 px;
			// the maximum width of 5000 lets the row stretch.
			switch (listDisplayMode)
			{
				case 0:
					return new Dimension(800, 48);
				case 2:
					return new Dimension(800, 400);
				default:
					return new Dimension(800, 72);
			}
		}
		
		@Override
		public Dimension getMaximumSize()
		{
			switch (listDisplayMode)
			{
				case 0:
					return new Dimension(5000, 48);
				case 2:
					return new Dimension(5000, 640);
				default:
					return new Dimension(5000, 72);
			}
		}
		
		@Override
		public void componentResized(ComponentEvent event)
		{
			layoutComponents();
		}
		
		@Override
		public void doLayout()
		{
			layoutComponents();
		}
		
		/**
		 * The first line sits 16 px below the top inset, holding the name at the left, the status
		 * 560 px in from the left edge, and then engine hours and voltage at the right. The second
		 * line sits 46 px down, with the description at the left and the icons and sparklines
		 * packed from the right.
		 */
		private void layoutComponents()
		{
			int width = getWidth();
			int height = getHeight();
			Insets insets = getInsets();

			int h_padding = 10, v_padding = 16;
			int second_line = 46;
			int x_pos = 0;

			// first line left edge
			Dimension size = nameLabel.getPreferredSize();
			nameLabel.setBounds(insets.left + h_padding, 
			                       insets.top + v_padding, 
			                       size.width, 
			                       size.height);

			size = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(insets.left + h_padding, 
			                               insets.top + second_line, 
			                               size.width, 
			                               size.height);

			size = statusLabel.getPreferredSize();
			statusLabel.setBounds(insets.left + h_padding +550,
			                         insets.top + v_padding, 
			                         size.width, 
			                         size.height);

			// right edge
			size = engineHoursLabel.getPreferredSize();
			// Engine hours end 110 px from the right inset, which leaves 100 px for the voltage
			// label.
			engineHoursLabel.setBounds(width - 100 - insets.right - h_padding - size.width, 
			                         insets.top + v_padding, 
			                         size.width, 
			                         size.height);

			size = voltageLabel.getPreferredSize();
			voltageLabel.setBounds(width - insets.right  - h_padding - size.width, 
			                         insets.top + v_padding, 
			                         size.width, 
			                         size.height);

			// icons & sparklines
			x_pos = width - 8;

			if (batterySparkline.isVisible())
			{
				size = batterySparkline.getPreferredSize();
				x_pos -= size.width;

				batterySparkline.setBounds(x_pos, insets.top + second_line - 2,
								size.width, size.height);
			}

			size = batterySparklineIcon.getPreferredSize();
			x_pos -= batteryIcon.getIconWidth()+ 2;
			batterySparklineIcon.setBounds(x_pos, insets.top + second_line - 2,
							size.width, size.height);

			if (gpsSparkline.isVisible())
			{
				size = gpsSparkline.getPreferredSize();
				x_pos -= size.width + 16;
				gpsSparkline.setBounds(x_pos, insets.top + second_line - 2,
								size.width, size.height);
			}

			size = gpsSparklineIcon.getPreferredSize();
			x_pos -= gpsIcon.getIconWidth()+ 2;
			gpsSparklineIcon.setBounds(x_pos, insets.top + second_line - 2,
							size.width, size.height);

			if (cellSparkline.isVisible())
			{
				size = cellSparkline.getPreferredSize();
				x_pos -= size.width + 16;
				cellSparkline.setBounds(x_pos, insets.top + second_line - 2,
								size.width, size.height);
			}

			size = cellSparklineIcon.getPreferredSize();
			x_pos -= cellIcon.getIconWidth() + 2;
			cellSparklineIcon.setBounds(x_pos, insets.top + second_line - 2,
							size.width, size.height);

			repaint();
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();
			
			// A disconnected unit gets a dark red row instead of dark gray.
			if(unitConnectedToServer == true)
			{
				g.setColor(new Color(32, 32, 32));
			}
			else
			{
				g.setColor(new Color(64, 32, 32));
			}
			g.fillRect(0, 0, width, height);
			
			// A selected row gets 4 px blue bars on both edges and a translucent blue wash over
			// the rest.
			if(selected)
			{
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4, 0, 4, height);
				g.setColor(new Color(64, 64, 255, 32));
				g.fillRect(3, 0, width - 8, height - 1);
			}
		}
		
		@Override
		public void componentHidden(ComponentEvent arg0)
		{
			
		}
		
		@Override
		public void componentMoved(ComponentEvent arg0)
		{
			
		}
		
		@Override
		public void componentShown(ComponentEvent arg0)
		{
			
		}
		
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			int button = ev.getButton();
			int click_count = ev.getClickCount();
			
			// Only a double left click with a non-empty URL opens the page.
			if (button == MouseEvent.BUTTON1 && click_count == 2)
			{
				if(unitData.foreignSensorWebPageUrl != null && ! "".equals(unitData.foreignSensorWebPageUrl))
				{
					openForeignSensorWebsitePage();
				}
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent arg0)
		{
			
		}
		
		@Override
		public void mouseExited(MouseEvent arg0)
		{
			
		}
		
		@Override
		public void mousePressed(MouseEvent arg0)
		{
			
		}
		
		@Override
		public void mouseReleased(MouseEvent ev)
		{
			Object source = ev.getSource();
			
			// Releasing the mouse toggles selection, except on the status label while the unit is
			// disconnected.
			if(unitConnectedToServer || source != statusLabel)
			{
				setSelected(! selected);
				repaint();
			}
		}
	}
}
