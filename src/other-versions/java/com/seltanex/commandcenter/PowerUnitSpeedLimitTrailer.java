/*
 * Models one speed limit trailer as a PowerUnit, shown both as a row in a list view and as a
 * marker on the map. An inner Manager registers with the communicator and receives callbacks for
 * voltage, runtime, status, configuration variables and the message now playing. Those callbacks
 * update fields the whole class shares: statusCode, statusText, poweredDown, the configured
 * speeds, the mode and the displayed speed. They then refresh the labels of both views.
 * setStatusColor turns the status code, GPS lock, power state and connection into one color.
 * makeInitialRequests asks for the eight SLT configuration variables, and their replies arrive in
 * Manager.configurationVariable.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A PowerUnitSpeedLimitTrailer is a stripped down version of a PowerUnit for the
 * Speed Limit Trailer.
 *
 */
public class PowerUnitSpeedLimitTrailer extends PowerUnit
{  
	/**
	 * The set of notifications supported by the Speed Limit Trailer.
	 */
	private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<>(Arrays.asList(
			"Short Projected Runtime", 
			"Low Battery Voltage", 
			"Unit Moves", 
			"Lost Communication with Unit"
			));

	/**
	 * The empty array.
	 */
	public static PowerUnitSpeedLimitTrailer[] NULL_ARRAY = new PowerUnitSpeedLimitTrailer[0];

	/**
	 * The unlocalized status text.
	 */
	String statusText = "";

	/**
	 * The color of the status message.
	 */
	Color statusColor = Color.BLACK;

	/**
	 * Marker value meaning that no projected runtime is known.
	 */
	private static final double NO_PROJECTED_RUNTIME = -2290.0;

	/**
	 * Whether this unit is selected.
	 */
	private boolean selected;
	
	/**
	 * The current status code.
	 */
	private int statusCode;
	
	/**
	 * The user-friendly battery runtime estimation.
	 */
	private double projectedRuntime = NO_PROJECTED_RUNTIME;

	/**
	 * Copied from the unit data at construction and used as the text of the map component's id
	 * label.
	 */
	private final String id;

	/**
	 * Set to true when the trailer is powered down.
	 */
	private boolean poweredDown;
	
	/**
	 * The page that hosts this object.
	 */
	PowerUnitSpeedLimitTrailerPage page;

	/**
	 * The Swing component used in the list view on the map page.
	 */
	ListComponent listComponent;
	
	/**
	 * The Swing component used in the colored boxes on the map.
	 */
	MapComponent mapComponent;

	/**
	 * The Solar Communicator interface for this trailer.
	 */
	PowerUnitSpeedLimitTrailer.Manager manager;
	
	/**
	 * Guards the lazy creation in getMapComponent, so concurrent first calls build only one
	 * MapComponent.
	 */
	private final Object mapComponentLock = new Object();
	
    /**
     * Filled from "SLT ..." configuration variable replies in Manager.configurationVariable; each
     * stays null, zero or false until its reply arrives.
     */
    public String currentMode;
	public int normalSpeed;
	public int workzoneSpeed;
	public int activeWorkzoneSpeed;
	public boolean flashNormal;
	public boolean flashBlank;
	public boolean flashWorkzone;
	public boolean flashActive;	
	
	/**
	 * Tag passed to Log.error when the speed in a playing message cannot be read.
	 */
	public String LOG_ID = "SpeedLimitTrailer";

	/**
	 * The main constructor for a PowerUnitSpeedLimitTrailer.
	 */
	public PowerUnitSpeedLimitTrailer(MapPage mapPage, PowerUnitSpeedLimitTrailerPage page, UnitData d, MessageBoardCommunicator comm)
	{
		super(mapPage, d, comm);
		
		id = d.id;
		this.page = page;

		// The Manager constructor registers itself as a listener on comm, so callbacks that touch
		// listComponent and mapComponent can follow from here on.
		manager = new PowerUnitSpeedLimitTrailer.Manager(comm, true);
		
		// ListComponent builds its labels later through invokeLater, so its label fields stay null
		// until that task runs on the Swing thread.
		listComponent = new ListComponent();
	}
	

	
	@Override
	public JComponent getListComponent()
	{
		return listComponent;
	}
	

	
	@Override
	public JComponent getMapComponent()
	{
		// Lazy creation under the lock; once built, the same MapComponent is returned on every
		// later call.
		synchronized (mapComponentLock)
		{
			if (mapComponent == null)
				mapComponent = new MapComponent();
		}
		
		return mapComponent;
	}
	

	
	@Override
	public void unitConnectedToServer(boolean connected)
	{
		// All label and color changes run on the Swing event thread, whatever thread reported the
		// connection change.
		SwingUtilities.invokeLater(() -> {
			if (connected)
			{
				// Called for its side effect: it makes sure mapComponent exists before the next
				// lines use it.
				getMapComponent();
				listComponent.statusLabel.setText(statusText);
				listComponent.setBackground(null);
				listComponent.setCursor(Cursor.getDefaultCursor());
				mapComponent.statusLabel.setText(statusText);	
				listComponent.speedLimitLabel.setVisible(true);
			} else {
				// Red underlined text marks the label as clickable; while disconnected, a left
				// click on it in ListComponent.mouseClicked opens the reconnect dialog.
				listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>Not Connected</u></font></html>");
				listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				setStatusColor();
				listComponent.setBackground(Color.RED);
				listComponent.speedLimitLabel.setVisible(false);
				// The disconnected branch does not create the map component, so it only updates
				// one that already exists.
				if( mapComponent != null ) mapComponent.statusLabel.setText("Not Connected");
			}
			// Runs after either branch; when the unit is not connected, setStatusColor ends up
			// with pure red.
			setStatusColor();
		});	

	}
	
	@Override
	public void setPinMode(boolean b)
	{
		// Uses mapComponent directly, so getMapComponent must already have created it.
		mapComponent.setPinMode(b);		
	}
	
	@Override
	public void setDisplayMode(int mode)
	{
		super.setDisplayMode(mode);
		// Mode 0 is the compact row: second-line items are hidden, matching the 48-pixel preferred
		// height in ListComponent.
		if (mode == 0)
		{
			listComponent.descriptionLabel.setVisible(false);
			listComponent.intensityControlLabel.setVisible(false);
			listComponent.sparkline.setVisible(false);
		} else {
			listComponent.descriptionLabel.setVisible(true);
			listComponent.intensityControlLabel.setVisible(true);
			listComponent.sparkline.setVisible(true);
		}
	}
	

	@Override
	public void setSelected(boolean s)
	{
		// Updates the host page's selection, then the map page's selection, and repaints both the
		// row and the main map so the highlight changes in each view.
		selected = s;

		if (selected)
			page.selectUnit(this);
		else
			page.unselectUnit(this);
		
		listComponent.repaint();
		
		if( selected )
		{
			mapPage.selectUnit(this);
		} else {
			mapPage.unselectUnit(this);
		}
		mapPage.mapKit.getMainMap().repaint();
	}



	@Override
	public Set<String> getSupportedNotifications()
	{
		// Returns the shared static set, so every caller gets the same instance.
		return SUPPORTED_NOTIFICATIONS;
	}
	
	@Override
  public void makeInitialRequests() throws IOException 
  {
	  // The inherited requests go first; each of the eight replies below arrives in
	  // Manager.configurationVariable, which stores it and refreshes the speed label.
	  super.makeInitialRequests();
	  
	  manager.communicator.requestConfigurationVariable("SLT Mode");
	  manager.communicator.requestConfigurationVariable("SLT Normal Speed");
	  manager.communicator.requestConfigurationVariable("SLT Workzone Speed");
	  manager.communicator.requestConfigurationVariable("SLT Active Workzone Speed");

	  manager.communicator.requestConfigurationVariable("SLT Flash Blank");
	  manager.communicator.requestConfigurationVariable("SLT Flash Normal");
	  manager.communicator.requestConfigurationVariable("SLT Flash Inactive");
	  manager.communicator.requestConfigurationVariable("SLT Flash Active");

  }
	
	/**
	 * Raw value of "SLT Mode"; null until that reply arrives.
	 */
	public String getSltMode()
	{
	  return currentMode;
	}

	
	/**
	 * One row of the list view. It uses absolute positioning: child bounds are set only in
	 * layoutComponents, which runs both on resize and on doLayout.
	 */
	private class ListComponent extends JComponent implements ComponentListener, MouseListener
	{
		private static final long serialVersionUID = 1L;

		private JLabel nameLabel;
		private JLabel statusLabel;
		private JLabel descriptionLabel;
		public  JLabel intensityControlLabel;
		public  JLabel projectedRuntimeLabel;
		public  JLabel voltageLabel;
		private Sparkline sparkline;

		private JLabel speedLimitLabel;

		public ListComponent()
		{
			addComponentListener(this);
			addMouseListener(this);
			
			// GUI creation is deferred to the Swing thread; the listeners are attached at once.
			SwingUtilities.invokeLater(this::createGui);
		}

		
		
		private void createGui()
		{
			// With no layout manager, children have no size until layoutComponents gives them
			// bounds.
			setLayout(null);
			setOpaque(true);
			setForeground(Color.white);
			setBackground(new Color(32,32,32));
			setBorder(BorderFactory.createLineBorder(Color.white));

			ATTHelperFuncs.setATTViewIfNeeded(unitData, this);

			nameLabel = new JLabel(unitData.id);
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);
			
			// Placeholder shown until refreshSpeedLabel writes a speed.
			speedLimitLabel = new JLabel("<html><b>??</b></html>");
			add(speedLimitLabel);
			speedLimitLabel.setOpaque(true);
			speedLimitLabel.setForeground(Color.BLACK);
			speedLimitLabel.setBackground(Color.white);
			speedLimitLabel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1), BorderFactory.createLineBorder(Color.BLACK, 2)), 
					BorderFactory.createLineBorder(Color.white, 2)));
			
			descriptionLabel = new JLabel(unitData.description);
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.WHITE);
			descriptionLabel.setVisible(false);
			
			intensityControlLabel = new JLabel();
			add(intensityControlLabel);
			intensityControlLabel.setForeground(Color.WHITE);
			intensityControlLabel.setVisible(false);
			
			statusLabel = new JLabel("");
			add(statusLabel);
			

			statusLabel.setForeground(Color.WHITE);
			statusLabel.addMouseListener(this);
			
			projectedRuntimeLabel = new JLabel();
			add(projectedRuntimeLabel);
			projectedRuntimeLabel.setForeground(Color.white);
			
			voltageLabel = new JLabel("");
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);

			// The low and high bounds passed here frame the history that Manager.batteryHistory
			// feeds in.
			sparkline = new Sparkline(10.7, 13.4);
			add(sparkline);
			sparkline.setPreferredSize(new Dimension(92,32));
			
			sparkline.setVisible(false);
			
		}
		

		
		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension(800, 48);
		}
		

	
		@Override
		public Dimension getPreferredSize()
		{
			// listDisplayMode is inherited. Mode 0 gives a 48-pixel row, mode 2 gives 400, and any
			// other mode gives 72.
			switch (listDisplayMode)
			{
				case 0:
					return new Dimension(800, 48);
					 
				case 2:
					return new Dimension(800, 400);
					
			}

			return new Dimension(800, 72);
		}
		

		
		@Override
		public Dimension getMaximumSize()
		{
			// Widths may stretch to 5000 while heights follow the same modes as the preferred
			// size, with 640 for mode 2.
			switch (listDisplayMode)
			{
				case 0:
					return new Dimension(5000, 48);
					 
				case 2:
					return new Dimension(5000, 640);
					
			}
			
			return new Dimension(5000, 72);
		}
		

		
		@Override
		public void componentResized(ComponentEvent arg0)
		{
			layoutComponents();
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
		public void doLayout()
		{
			layoutComponents();
		}
		

		
		private void layoutComponents()
		{
			// Example: with a one-pixel border on every side, the name sits at x=11, the third
			// column at 361 and the fourth at 611, and the second line starts 46 pixels below the
			// top inset.
			int width = getWidth();
			int height = getHeight();
			Insets i = getInsets();
			
			int h_padding = 10;
			int v_padding = 16;
			int second_line = 46;

			//---------------------------------------------------------------------------

			Dimension d = nameLabel.getPreferredSize();
			nameLabel.setBounds(i.left + h_padding, i.top + 16, d.width, d.height);

			d = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(i.left + h_padding, i.top + second_line, d.width, d.height);

			//---------------------------------------------------------------------------

			int third_column = i.left + h_padding + 350;
			d = statusLabel.getPreferredSize();
			statusLabel.setBounds(third_column, i.top + 16, d.width, d.height);
			
			d = intensityControlLabel.getPreferredSize();
			intensityControlLabel.setBounds(third_column, i.top + second_line, d.width, d.height);

			//---------------------------------------------------------------------------

			int fourth_column = i.left + h_padding + 350 + 250;
			
			d = speedLimitLabel.getPreferredSize();
			// Centres the speed label vertically in the inner area; with height 72, insets of 1
			// and a label height of 30, y = 1 + (72 - 2 - 30) / 2 + 1 = 22.
			speedLimitLabel.setBounds(fourth_column, i.top + (height - i.top - i.bottom - d.height)/2+1, d.width, d.height);

			//---------------------------------------------------------------------------

			d = projectedRuntimeLabel.getPreferredSize();
			// The runtime label is right-aligned 110 pixels in from the right inset. The voltage
			// label is right-aligned 10 pixels in, and the sparkline sits 8 further left and 8
			// above the second line.
			projectedRuntimeLabel.setBounds(width - 100 - i.right - 10 - d.width, i.top + v_padding, d.width, d.height);

			d = voltageLabel.getPreferredSize();
			voltageLabel.setBounds(width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

			d = sparkline.getPreferredSize();
			sparkline.setBounds(width - i.right - h_padding - 8 - d.width, i.top + second_line - 8, d.width, d.height);
			

			
			repaint();
		}
		

		
		@Override
		public void paintComponent(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();
	
	        // unitConnectedToServer is inherited; a disconnected row gets a dark red tint instead
	        // of dark grey.
	        if (unitConnectedToServer)
	        	g.setColor(new Color(32,32,32));
	        else
	        	g.setColor(new Color(64,32,32));
	        
			g.fillRect(0, 0, width, height );
			
			// A selected row gets a 4-pixel blue bar at each edge plus a translucent blue wash
			// between them.
			if (selected)
			{
				// Draw the blue border.
				
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4 , 0, 4, height);
				
				g.setColor(new Color(64, 64, 255, 32));
				g.fillRect(3, 0, width - 8, height - 1);
				

			}
		}
		

		
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			Object source = ev.getSource();
			int button = ev.getButton();
			int click_count = ev.getClickCount();

			// The same listener serves the row and its status label. A click on the label acts
			// only when the unit is disconnected and the left button is used; elsewhere a left
			// double-click opens unit management when the server reaches the unit.
			if (source == statusLabel)
			{
				// If the unit is not connected and the user clicked on the label to 
				// reconnect the server to the unit, try to reconnect it!
				if (unitConnectedToServer == false && button == MouseEvent.BUTTON1)
				{
					UnitNotConnectedDialog dialog = new UnitNotConnectedDialog(null, page);
					dialog.handle(CommandCenter.getSolarNetAccount(), PowerUnitSpeedLimitTrailer.this);
				}
			} else {
				if (button == MouseEvent.BUTTON1 && click_count == 2) 
				{						
					if (isServerConnectedToUnit())
						page.controlCenter.manageCmsUnit(unitData, true);
					else
						CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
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

			// If the unit is not connected, make sure we're not trying to reconnect the unit,
			// just ignore the click if that is the case.
			if (unitConnectedToServer == false && source == statusLabel)
			{
				return;
			}

			// This is a click on either the component itself or the status label
			
			setSelected(!selected);
			repaint();
		}
		
	}

	
	
	
	/**
	 * This component is a colored rectangle with a message on it that is used on the 
	 * Information view of the map page.
	 */
	public class MapComponent extends JComponent implements MouseListener
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Created after the children, with the enclosing trailer, so the map can place this
		 * component at the unit's position.
		 */
		private final MapPage.SwingWaypoint waypoint;

		private JLabel pinIconLabel;
		private JLabel idLabel;
		private JLabel statusLabel;
        private JLabel messageLabel;
		private JLabel voltageLabel;
		private Box componentBox;
		/**
		 * Starts in pin mode, which matches createChildren: the pin icon is visible and the
		 * minimize bar and label box are hidden.
		 */
		boolean pinMode = true;  
		private Box minimizeBar;
		
		
		
		public MapComponent()
		{
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			
			createChildren();
			
			setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			
			
			addMouseListener(this);

			waypoint = new MapPage.SwingWaypoint(PowerUnitSpeedLimitTrailer.this);
		}
		
		/**
		 * Pin mode shows only the icon; expanded mode shows the labels and the minimize button.
		 * Swing paints lower z-order indexes on top, so index 0 brings the expanded box to the
		 * front.
		 */
		public void setPinMode(boolean pinMode)
		{
			this.pinMode = pinMode;
			pinIconLabel.setVisible(pinMode);
			minimizeBar.setVisible(!pinMode);
			componentBox.setVisible(!pinMode);
			
			if (PowerUnitSpeedLimitTrailer.this.mapPage != null)
	            PowerUnitSpeedLimitTrailer.this.mapPage.mapKit.getMainMap().setComponentZOrder(this, pinMode? 1 : 0);
			
			revalidate();
		}

		
		/**
		 * Builds one HTML line. Example: 11.5 V is below 12 but not below 11, so it is coloured
		 * "#CC9900". A runtime of 120 days becomes "Infinity" and 5.4 days becomes "5 days",
		 * joined with ", ". Values of zero or less, including the marker, add nothing.
		 */
		void setVoltageLabel()
		{
			String volts = "";
			String projection = "";

			if (batteryVoltage > 0) {
				String c = "#00FF00";
				if (batteryVoltage<12) c = "#CC9900";
				if (batteryVoltage<11) c = "#CC0000";
				volts = String.format("<font color=\"%s\">%1.1fV</font>", c, batteryVoltage);
			}

			if (projectedRuntime > 0)
			{
				if (projectedRuntime > 90)
					projection = "Estimated Runtime: Infinity";
				else
					projection = String.format("Estimated Runtime: %1.0f days", projectedRuntime);
				if (!"".equals(volts)) projection = ", " + projection;
			}

			voltageLabel.setText("<html>"+volts+projection+"</html>");
		}
		
		private void createChildren()
		{
			Container mainPanel = this;

			JLabel label;
			pinIconLabel = label = new JLabel(EasyIcon.getIcon("images/map_icon_rst.png"));			
			label.setAlignmentX(0.5f);
			mainPanel.add(label);
			
			minimizeBar = Box.createHorizontalBox();
			mainPanel.add(minimizeBar);
			minimizeBar.setAlignmentX(0.5f);
			minimizeBar.add(Box.createHorizontalGlue());
			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			// A transparent background with no border or margin leaves only the icon visible.
			button.setBackground(new Color(0,0,0,0));
			button.setBorder(null);
			button.setMargin(new Insets(0,0,0,0));
			button.addActionListener(new ActionListener()
			{
				@Override  public void actionPerformed(ActionEvent arg0)
				{
					// The minimize button collapses the marker back to pin mode.
					setPinMode(true);
				}
			});
			minimizeBar.setVisible(false);
			
			componentBox = Box.createHorizontalBox();
			mainPanel.add(componentBox);
			componentBox.setVisible(false);
			
			JPanel panel;
			
			panel = new JPanel();
			panel.setOpaque(false);
			panel.setAlignmentY(Component.TOP_ALIGNMENT);
			panel.setBackground(new Color(0, 0, 0, 0));
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			componentBox.add(panel);

			label = idLabel = new JLabel(id);
			panel.add(label);
			label.setForeground(Color.white);
			label.setAlignmentX(0.5f);

			label = statusLabel = new JLabel("-");
			panel.add(label);
			label.setAlignmentX(0.5f);
			
			label = messageLabel = new JLabel("???", SwingConstants.CENTER);
			panel.add(label);
			label.setForeground(Color.BLACK);
			label.setBackground(Color.white);
			label.setOpaque(true);
			label.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1), BorderFactory.createLineBorder(Color.BLACK, 2)), 
					BorderFactory.createLineBorder(Color.white, 2)));
			// Caps the label at the size measured for "???" at creation, so BoxLayout does not
			// stretch it across the panel.
			label.setMaximumSize(label.getPreferredSize());
			label.setAlignmentX(0.5f);
			
			label = voltageLabel = new JLabel("-");
			panel.add(label);
			label.setForeground(Color.white);
			label.setAlignmentX(0.5f);
		}
		
		
		
		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
		

		
		@Override
		public Dimension getPreferredSize()
		{
			// isActive is inherited; an inactive marker reports TINY and paints nothing.
			if ( ! isActive())
			{
				return TINY;
			}
			
			Dimension basic = super.getPreferredSize();
			// Adds room below the body for the pointer: 11 pixels in pin mode, 20 expanded.
			// paintComponent subtracts the same amounts.
			return new Dimension(basic.width, basic.height + (pinMode? 11 : 20));
		}

		

		@Override
		public void paint(Graphics graphics)
		{
			if ( ! isActive())
				return;

			super.paint(graphics);
		}
		

		
		@Override
		public void paintComponent(Graphics graphics)
		{
			Graphics2D g = (Graphics2D) graphics;
	
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			int width = getWidth();
			int height = getHeight() - (pinMode? 11 : 20);

			double radius = 10;
			
			Area area = null; 
			
			if (pinMode)
			{
				// The circle is 3 pixels narrower than the component. The arrow is clipped by the
				// circle before the union, so the outline has no seam inside the circle, and its
				// tip reaches height + 11.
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

			} else {
				
				// Expanded shape: a rounded rectangle with a 16-pixel-wide triangle pointing 20
				// pixels down from the middle of its bottom edge.
				RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, radius, radius);
				
				Polygon arrow = new Polygon();
		
				arrow.addPoint(width/2 - 8, height);
				arrow.addPoint(width/2 + 8, height);
				arrow.addPoint(width/2, height + 20);
		
				area = new Area(rect);
				area.add(new Area(arrow));
			}
			
			if (pinMode)
			{

				// In pin mode the fill shows the status colour unless the marker is selected; the
				// expanded box always uses the plain background. These colour constants are
				// inherited.
				g.setColor(selected ? SELECTED_BACKGROUND : statusColor != null? statusColor : UNSELECTED_BACKGROUND);

			} else {

				g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
			}
			g.fill(area);
			
			g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);

			g.draw(area);
		}
		

		
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			if ( ! isActive())
				return;
			
			int button = ev.getButton();
			int click_count = ev.getClickCount();
			
			// Swing reports a double-click as a count of 1 followed by 2. The first click
			// therefore already expands a pinned marker, or toggles selection on an expanded one,
			// before the double-click opens management.
			if (button == MouseEvent.BUTTON1)
			{
				if (click_count == 1)
				{
					if (pinMode)
					{
						setPinMode(false);
					} else {
						setSelected(!selected);
					}
				} else if (click_count == 2) {
					if (isServerConnectedToUnit())
						page.controlCenter.manageCmsUnit(unitData, true);
					else
						CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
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
		public void mouseReleased(MouseEvent arg0)
		{
		}
		
		
	}

	

	private class Manager extends MessageBoardManager
	{
		/**
		 * Written in nowPlaying and read inside refreshSpeedLabel's Swing task, hence volatile. -1
		 * means the playing message gave no numeric speed.
		 */
		private volatile int displayingSpeed = -1;

		public Manager(MessageBoardCommunicator comm, boolean invokeInSwing)
		{
			// The communicator callbacks below reach this object only once it is added as a
			// listener.
			super(comm, true);

			comm.addListener(this);
		}
		

		
		@Override
		public void batteryVoltage(double voltage)
		{
			// Stored in the inherited field before setStatusColor runs. The list label turns
			// yellow below 12 V and red below 11 V; for example, 11.4 is yellow and 10.8 is red.
			batteryVoltage = voltage;
			setStatusColor();
			String volts = String.format("%1.1fV", voltage);
			// Whatever setLabelTo writes on the map label is replaced at the end of this method by
			// setVoltageLabel's HTML form.
			if (mapComponent != null) setLabelTo(mapComponent.voltageLabel, volts, Color.white, true);

			Color c = Color.green;
			if (voltage < 12) c = Color.yellow;
			if (voltage < 11) c = Color.red;

			listComponent.voltageLabel.setText(volts);
			listComponent.voltageLabel.setForeground(c);
			
			if (mapComponent != null) mapComponent.setVoltageLabel();
			

		}
		
		
		
		@Override
		public void projectedRuntime(double runtime)
		{
			projectedRuntime = runtime;

			// Example: 95.0 shows "∞", 12.6 shows "13", and zero or a negative value shows "N/A".
			if (runtime > 90F) // More than 90 days is shown as infinite.
				listComponent.projectedRuntimeLabel.setText("∞");
			else if (runtime > 0F)
				listComponent.projectedRuntimeLabel.setText(String.format("%1.0f", runtime));
			else
				listComponent.projectedRuntimeLabel.setText("N/A");
			
			if (mapComponent != null) mapComponent.setVoltageLabel();
		}
		
		

		
		@Override
		public void batteryHistory(double[] history)
		{

			// The history array goes straight to the sparkline.
			listComponent.sparkline.setData(history);
			
		}
		
		
		
		@Override
		public void operationStatus(int which, int status)
		{
			statusCode = status;
			setStatusColor();
			PowerUnitSpeedLimitTrailer.this.repaint();
		}

		@Override
		public void statusDescription(String status, int severity)
		{
		  // The severity becomes statusCode. setStatusColor maps 0 to green, 1 to yellow (orange
		  // for either without a GPS lock), 254 to gray and anything else to red.
		  statusCode = severity;
		  
		  statusText = status;
		  
		  // With severity 0 or 1, a known position and no GPS lock, the stored statusText reads
		  // "No GPS Fix". That stored text is what reconnection and nowPlaying later show.
		  if (statusCode <= 1 && position != null && position.lockQuality == 0) 
		    statusText = "No GPS Fix";
		      
		  setStatusColor();
		  
		  // poweredDown comes from the most recent nowPlaying call.
		  if (poweredDown)
		  {
		    listComponent.statusLabel.setText("Display Off");
		    if (mapComponent != null) mapComponent.statusLabel.setText("Display Off");
		  } else {
		    listComponent.statusLabel.setText(status);
		    if (mapComponent != null) mapComponent.statusLabel.setText(status);
		  }
		  PowerUnitSpeedLimitTrailer.this.repaint();
		}
		
			
		private void refreshSpeedLabel()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Priority: a speed parsed from the playing message, then the configured speed
					// for the current mode. Blank mode shows two non-breaking spaces, and an
					// unknown mode keeps "??". Example: displayingSpeed -1, mode "workzone" and
					// workzoneSpeed 45 give "45".
					String limit="??";
					if (displayingSpeed!=-1) {
						limit = Integer.toString(displayingSpeed);
					} else {
						if ("blank".equals(currentMode)) limit = "&nbsp; &nbsp;";
					  	else if ("normal".equals(currentMode)) limit = Integer.toString(normalSpeed);
					  	else if ("workzone".equals(currentMode)) limit = Integer.toString(workzoneSpeed); 
					  	else if ("active".equals(currentMode)) limit = Integer.toString(activeWorkzoneSpeed);
					}
					listComponent.speedLimitLabel.setText("<html><b>"+limit+"</b></html>");	
					if (mapComponent != null) mapComponent.messageLabel.setText("<html><b>"+limit+"</b></html>");
					
					PowerUnitSpeedLimitTrailer.this.repaint();
				}
			});
		}
		
		
		
		@Override
        public void configurationVariable(String id, String value)
     	{
     		// Speeds go through Utilities.readInt and the mode is stored as received. Only one of
     		// these four ids can match a given reply.
     		if ("SLT Normal Speed".equals(id))
     			normalSpeed = Utilities.readInt(value);
     		else if ("SLT Workzone Speed".equals(id))
     			workzoneSpeed = Utilities.readInt(value);
     		else if ("SLT Active Workzone Speed".equals(id))
     			activeWorkzoneSpeed = Utilities.readInt(value);
     		else if ("SLT Mode".equals(id))
     			currentMode = value;
     	
     		// A flash flag is true only for the exact value "on"; "SLT Flash Inactive" feeds
     		// flashWorkzone.
     		if ("SLT Flash Blank".equals(id))
     			flashBlank = "on".equals(value);
    		if ("SLT Flash Normal".equals(id))
     			flashNormal = "on".equals(value);
    		if ("SLT Flash Inactive".equals(id))
     			flashWorkzone = "on".equals(value);
    		if ("SLT Flash Active".equals(id))
     			flashActive = "on".equals(value);
    		
     		// Runs after every configuration reply, whichever id it carries.
     		refreshSpeedLabel();	

     	}

		@Override
		public void nowPlaying(int boardNumber, Sequence message)
		{
			// A sequence titled "_blank" marks the trailer as powered down.
			poweredDown = "_blank".equals(message.getTitle());
			setStatusColor();

		  	if (PowerUnitSpeedLimitTrailer.this.isConnected())
		  	{
				if (poweredDown)
				{
					listComponent.statusLabel.setText("Radar & Display Off");
					if (mapComponent != null) mapComponent.statusLabel.setText("Radar & Display Off");
				} else {
					
					// Reset before parsing, so a failed parse, a non-Message block or an empty
					// block array falls back to the mode's configured speed.
					displayingSpeed = -1; 
					
					try
					{
						Sequence block = message.getDataBlocks()[0];
						if (block instanceof Message)
							displayingSpeed = Integer.parseInt(((Message) block).getMessageText());
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, ex);
					}					

					listComponent.statusLabel.setText(statusText);
					if (mapComponent != null) mapComponent.statusLabel.setText(statusText);
					refreshSpeedLabel();
				}
		  	}
			
			PowerUnitSpeedLimitTrailer.this.repaint();
		}
	}

	
	
	/**
	 *  Returns the color that is currently used for the status text.
	 */
	private Color setStatusColor()
	{
		// Later checks override earlier ones: a powered-down trailer is gray and a disconnected
		// one is red regardless. Example: code 0, lock quality 2 and connected gives green; the
		// same while powered down gives gray.
		Color c;
		switch (statusCode)
		{
			case 0:	
				if (position != null && position.lockQuality > 0)
					c = Color.green;
				else
					c = ORANGE;

				break;

			case 1:
				if (position != null && position.lockQuality > 0)
					c = Color.yellow;
				else
					c = ORANGE;
					
				break;
				
			case 254:
		        c = Color.GRAY;
		        break;
		        
			default:
				c = Color.red;
		}
		
		if (poweredDown)
		  c = Color.GRAY;
		
		if ( ! isConnected())
		  c = new Color(255, 0, 0);
		
		// Stored so MapComponent can fill its pin with the current status colour.
		statusColor = c;
		
		listComponent.statusLabel.setForeground(c);
		
		if(mapComponent != null )
			mapComponent.statusLabel.setForeground(c);
		
		return c;
	}
	
	
	
	/**
	 * Sets the text and colour, then repaints the map component, so mapComponent must not be null;
	 * the only caller checks this first.
	 */
	void setLabelTo(JLabel label, String text, Color color, boolean visible)
	{
		label.setText(text);
		label.setForeground(color);
		
		mapComponent.repaint();
	}



  /**
   * These getters expose the configuration fields filled by Manager.configurationVariable; each
   * returns false or zero until its reply has arrived.
   */
  public boolean getFlashOnBlank()
  {
    return flashBlank;
  }



  public boolean getFlashOnNormal()
  {
    return flashNormal;
  }



  public boolean getFlashOnWorkzone()
  {
    return flashWorkzone;
  }



  public boolean getFlashOnActive()
  {
    return flashActive;
  }
  

  
  public int getNormalRoadSpeed()
  {
    return normalSpeed;
  }

  
  
  public int getInactiveWorkzoneSpeed()
  {
    return workzoneSpeed;
  }
  
  
  
  public int getActiveWorkzoneSpeed()
  {
    return activeWorkzoneSpeed;
  }

	
}
