/*
 * Shows one radar speed trailer unit in the control center as two views, a list row
 * (ListComponent) and a map marker (MapComponent), and keeps both in step with replies from the
 * unit. The inner Manager receives message board callbacks for battery voltage, projected runtime,
 * status, sequences, schedules, configuration variables and the current message. It writes them
 * into fields of the outer object and then updates the labels of both views. setStatusColor turns
 * the status code, GPS lock, power-down flag and connection state into one colour that both status
 * labels and the map pin use. makeInitialRequests asks the unit for the data that fills these
 * fields, and the answers come back through the Manager callbacks.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.EasyIcon;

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
 * Holds the two views and the Manager for one unit. position, geoPosition, unitData, mapPage,
 * communicator and the connection checks used here come from PowerUnit.
 */
public class PowerUnitRadarSpeedTrailer extends PowerUnit
{
	/**
	 * Tag passed to Log.warn when a schedule-list request made from schedule() fails.
	 */
	private static final String LOG_ID = "RST";
	/**
	 * Requested in makeInitialRequests and matched in configurationVariable; a non-empty reply
	 * replaces speedUnits.
	 */
	private static final String CONFIG_KEY_UNITS = "Radar Gun Units";
	/**
	 * Requested in makeInitialRequests; radarGunIsConfigurable becomes true only when the reply is
	 * exactly "YES".
	 */
	private static final String CONFIG_KEY_RADAR_CONFIGURABLE = "Radar Gun Is Configurable";
	
	/**
	 * A single static set returned by getSupportedNotifications, so every instance hands out the
	 * same object.
	 */
	private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<String>(Arrays.asList(
		"Short Projected Runtime",
		"Low Battery Voltage",
		"Unit Moves",
		"Lost Communication with Unit"
		)
	);
	
	
	/**
	 * Owning page; setSelected reports selection to it, and double clicks reach page.controlCenter
	 * to open unit management.
	 */
	PowerUnitRadarSpeedTrailerPage page;
	
	
	/**
	 * Sentinel below zero, so both projectedRuntime > 0 checks in setVoltageLabel skip the runtime
	 * text until projectedRuntime() stores a real value.
	 */
	private static final double NO_PROJECTED_RUNTIME = -2290.0D;
	/**
	 * Last status text from statusDescription, or "No GPS Fix" in its place; written to the status
	 * labels on reconnect and by nowPlaying when the display is not blank.
	 */
	String statusText = "";
	/**
	 * Written only by setStatusColor; paintComponent of the map marker derives the pin tint from
	 * it.
	 */
	Color statusColor = Color.BLACK;
	double projectedRuntime = NO_PROJECTED_RUNTIME;
	
	/**
	 * Read by the painting of both views; changed only through setSelected, which also notifies
	 * page and mapPage.
	 */
	private boolean selected;
	/**
	 * Written by both operationStatus (status) and statusDescription (severity), so whichever
	 * arrives last decides the colour setStatusColor picks.
	 */
	private int statusCode;
	
	ListComponent listComponent;
	MapComponent mapComponent;
	
	PowerUnitRadarSpeedTrailer.Manager manager;
	
	
	
	/**
	 * Map marker with two looks: pin mode shows only the icon inside a tinted circle with a small
	 * pointer, expanded mode shows id, status, speed limit and voltage in a rounded box. Below the
	 * body it reserves room for the pointer: 11 px in pin mode, 20 px expanded.
	 */
	public class MapComponent extends JComponent implements MouseListener
	{
	    public MapComponent()
	    {
	        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	        // createChildren runs before the waypoint is made and leaves the minimize bar and
	        // detail box hidden, which matches pinMode starting true without a call to setPinMode.
	        createChildren();
	        
	        setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            addMouseListener(this);
	        
	        // The waypoint wraps this component so the map places it at geoPosition; it learns the
	        // position only here and through setPosition.
	        waypoint = new MapPage.SwingWaypoint(this);
	        waypoint.setPosition(geoPosition);
	    }

        private static final long serialVersionUID = 1L;
        private final MapPage.SwingWaypoint waypoint;
        private JLabel pinIconLabel;
        private JLabel idLabel;
        private JLabel statusLabel;
        private JLabel messageLabel;
        private JLabel voltageLabel;
        private Box componentBox;
        /**
         * Starts true to match the visibility createChildren sets up; changed only by setPinMode.
         */
        boolean pinMode = true;
        private Box minimizeBar;

        
        /**
         * Call after geoPosition changes; the marker moves only when the waypoint is given the
         * position again.
         */
        public void setPosition()
        {
            waypoint.setPosition(geoPosition);
        }


        
        /**
         * Flips which children show and the z order on the map: index 0 puts an expanded marker in
         * front of others, pins go to index 1. revalidate is needed because getPreferredSize
         * depends on pinMode.
         */
        public void setPinMode(boolean pinMode)
        {
            this.pinMode = pinMode;
            pinIconLabel.setVisible(pinMode);
            minimizeBar.setVisible(!pinMode);
            componentBox.setVisible(!pinMode);
            // mapPage may be null, in which case only visibility changes and no z order is set.
            if(mapPage != null)
                mapPage.mapKit.getMainMap().setComponentZOrder(this, pinMode ? 1 : 0);
            revalidate();
        }

        
        /**
         * Builds the HTML for the expanded voltage line. Example: 11.5 V is below 12 but not below
         * 11, so it gets the middle colour and shows "11.5V"; a runtime of 3.4 adds ", Estimated
         * Runtime: 3 days", and anything above 90 shows Infinity.
         */
        void setVoltageLabel()
        {
            String volts = "";
            String projection = "";
            // batteryVoltage starts at -1, so no voltage text appears before the first reading.
            if(batteryVoltage > 0)
            {
                String c = "#00FF00";
                if(batteryVoltage < 12.0) c = "#CC9900";
                if(batteryVoltage < 11.0) c = "CC0000";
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
                // The comma goes in only when a voltage part was written; runtime alone appears
                // with no leading separator.
                if(!"".equals(volts)) projection = ", " + projection;
            }
            
            // With neither value known the label becomes an empty "<html></html>" and shows
            // nothing.
            voltageLabel.setText("<html>"+volts + projection+"</html>");
        }
        
        /**
         * Children are stacked on the page axis: pin icon, then the minimize bar, then
         * componentBox holding a column of id, status, speed limit badge and voltage.
         */
        private void createChildren()
        {
            Container mainPanel = this;
            
            JLabel label;
            JButton button;
            
            pinIconLabel = label = new JLabel(EasyIcon.getIcon("images/map_icon_rst.png"));
            label.setAlignmentX(0.5f);
            mainPanel.add(label);


	        minimizeBar = Box.createHorizontalBox();
	        mainPanel.add(minimizeBar);
	        minimizeBar.setAlignmentX(0.5f);
	        
	        minimizeBar.add(Box.createHorizontalGlue());

	        button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
	        minimizeBar.add(button);
	        // Transparent background so the minimize button sits on the painted shape without a
	        // grey square.
	        button.setBackground(new Color(0, 0, 0, 0));
	        button.setBorder(null);
	        button.setMargin(new Insets(0,0,0,0));
	        button.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					// Minimizing returns the marker to pin mode, which also drops it behind
					// expanded markers.
					setPinMode(true);
				}});
	        
	        // Hidden at start because the marker starts in pin mode.
	        minimizeBar.setVisible(false);




            
            componentBox = Box.createHorizontalBox();
            mainPanel.add(componentBox);
            componentBox.setVisible(false);
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            panel.setAlignmentY(Component.TOP_ALIGNMENT);
            panel.setBackground(new Color(0, 0, 0, 0));
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            componentBox.add(panel);
            
            // Reads the outer id, which the constructor sets before building this component.
            idLabel = label = new JLabel(id);
            panel.add(label);
	        label.setForeground(Color.WHITE);
            label.setAlignmentX(0.5f);
            
            statusLabel = label = new JLabel("-");
            panel.add(label);
            label.setAlignmentX(0.5f);
            
            // Speed limit badge; refreshSpeedLabel replaces the "???" placeholder once
            // scheduleList finds the normal schedule.
            messageLabel = label = new JLabel("???", SwingConstants.CENTER);
            panel.add(label);
            label.setForeground(Color.BLACK);
            label.setBackground(Color.WHITE);
            label.setOpaque(true);
            label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1), BorderFactory.createLineBorder(Color.BLACK, 2)), BorderFactory.createLineBorder(Color.WHITE, 2)));

	        // Caps the badge at the size of its placeholder text at creation, so BoxLayout does
	        // not stretch it across the panel width.
	        label.setMaximumSize(label.getPreferredSize());

            label.setAlignmentX(0.5f);
            
            voltageLabel = label = new JLabel("-");
            panel.add(label);
            label.setForeground(Color.WHITE);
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
            // When isActive is false this returns TINY and paint draws nothing, so an inactive
            // unit's marker takes little room and is invisible.
            if(!isActive()) return TINY;
            
            Dimension basic = super.getPreferredSize();
            // Adds the pointer strip (11 or 20 px) under the laid-out body; paintComponent
            // subtracts the same amounts, so the two must match.
            return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
        }
        
        @Override
        public void paint(Graphics graphics)
        {
            // Skipping super.paint also skips painting every child label.
            if(!isActive())return;
            super.paint(graphics);
        }
        
        @Override
        public void paintComponent(Graphics graphics)
        {
            Graphics2D g = (Graphics2D)graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            
            
            int width = getWidth();
            // Body height without the pointer strip; the pointer is drawn into the remaining
            // pixels.
            int height = getHeight() - (pinMode ? 11 : 20);
            
            Area area;
    		if(pinMode)
            {
                // Width - 3 keeps the circle's outline stroke inside the component bounds.
                Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, width - 3, height);
                
                Polygon arrow = new Polygon();
                // The triangle starts 2 px above the circle's bottom so the two shapes overlap and
                // merge into one outline. Example with width 40: corners at x 14 and 23, tip at x
                // 18 on height + 11, the bottom of the strip.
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
                RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
                
                Polygon arrow = new Polygon();
                // Expanded pointer: 16 px wide, centred, tip at height + 20, the last row of the
                // component.
                arrow.addPoint(width / 2 - 8, height);
                arrow.addPoint(width / 2 + 8, height);
                arrow.addPoint(width / 2, height + 20);
                
                area = new Area(rect);
                area.add(new Area(arrow));
            }
            // A selected pin uses SELECTED_BACKGROUND; otherwise statusColor is darkened to two
            // thirds at half alpha, e.g. GREEN (0,255,0) becomes (0,170,0,128). The expanded box
            // ignores the status colour.
            if(pinMode) g.setColor(selected ? SELECTED_BACKGROUND : (statusColor != null ?new Color(
            		statusColor.getRed()*2/3,
            		statusColor.getGreen()*2/3,
            		statusColor.getBlue()*2/3,
            		128) : UNSELECTED_BACKGROUND));
            else g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
            g.fill(area);
            // Outline is drawn after the fill so the border stays on top.
            g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            g.draw(area);
        }
        
        
        @Override
        public void mouseClicked(MouseEvent ev)
        {
            // Inactive markers ignore clicks, matching the fact that they are not painted.
            if(!isActive()) return;
            
            int button = ev.getButton();
            int click_count = ev.getClickCount();
            
            if(button == MouseEvent.BUTTON1)
            {
                // A single click expands a pin, and on an expanded marker it toggles selection.
                // Swing sends a count-1 click before the count-2 one, so a double click first does
                // the single-click action too.
                if(click_count == 1)
                {
                    if(pinMode)
                    {
                        setPinMode(false);
                    }
                    else
                    {
                        setSelected(!selected);
                    }
                }
                else if(click_count == 2)
                {
                    // Unit management opens only while the server reports a link to the unit;
                    // otherwise the user gets an alert.
                    if(isServerConnectedToUnit())
                    {
                        page.controlCenter.manageCmsUnit(unitData, true);
                    }
                    else
                    {
                        ControlCenter.alert(TR.get("The server is not currently connected to the unit."));
                    }
                }
            }
        }


        @Override
        public void mouseEntered(MouseEvent event){}


        @Override
        public void mouseExited(MouseEvent event){}


        @Override
        public void mousePressed(MouseEvent event){}

        @Override
        public void mouseReleased(MouseEvent event){}

        

	}
	
	/**
	 * One row of the unit list, laid out by hand. Height depends on listDisplayMode: mode 0 is 48
	 * px, mode 2 is 400 px preferred and 640 max, every other mode 72 px; width is at least 800.
	 */
	private class ListComponent extends JComponent implements ComponentListener, MouseListener
	{
	    public ListComponent()
	    {
	        addComponentListener(this);
	        addMouseListener(this);
	        
	        createGui();
	    }
	    

        private static final long serialVersionUID = 1L;
        private JLabel nameLabel;
        private JLabel patternLabel;
        private JLabel statusLabel;
        private JLabel descriptionLabel;
        private Sparkline sparkline;
        public JLabel intensityControlLabel;
        private JLabel speedLimitLabel;
        public JLabel projectedRuntimeLabel;
        public JLabel voltageLabel;
        
        
        private void createGui()
        {
            // Null layout, so positions come only from layoutComponents, which both doLayout and
            // componentResized call.
            setLayout(null);
            
            setOpaque(true);
            
            setForeground(Color.WHITE);
            setBackground(new Color(32, 32, 32));
            
            setBorder(BorderFactory.createLineBorder(Color.WHITE));


            nameLabel = new JLabel(unitData.id);
            add(nameLabel);
            nameLabel.setForeground(Color.WHITE);
            
            speedLimitLabel = new JLabel("<html><b>??</b></html>");
            add(speedLimitLabel);
            speedLimitLabel.setOpaque(true);
            speedLimitLabel.setForeground(Color.BLACK);
            speedLimitLabel.setBackground(Color.WHITE);
            speedLimitLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1), BorderFactory.createLineBorder(Color.BLACK, 2)), BorderFactory.createLineBorder(Color.WHITE, 2)));
            
            
            descriptionLabel = new JLabel(unitData.description);
            add(descriptionLabel);
            descriptionLabel.setForeground(Color.WHITE);
            // Description, intensity and sparkline start hidden; setDisplayMode shows them in
            // every mode other than 0.
            descriptionLabel.setVisible(false);
            
            intensityControlLabel = new JLabel();
            add(intensityControlLabel);
            intensityControlLabel.setForeground(Color.WHITE);
            intensityControlLabel.setVisible(false);
            
            
            statusLabel = new JLabel("");
            add(statusLabel);
            statusLabel.setForeground(Color.WHITE);
            // The row also listens on the status label, so a click on "Not Connected" arrives with
            // the label as source and can open the dialog.
            statusLabel.addMouseListener(this);

            patternLabel = new JLabel("");
            add(patternLabel);
            patternLabel.setForeground(Color.WHITE);
            
            
            projectedRuntimeLabel = new JLabel();
            add(projectedRuntimeLabel);
            projectedRuntimeLabel.setForeground(Color.WHITE);
            
            
            voltageLabel = new JLabel("");
            add(voltageLabel);
            voltageLabel.setForeground(Color.WHITE);
            
            sparkline = new Sparkline(10.7, 13.4);
            add(sparkline);
            sparkline.setPreferredSize(new Dimension(92, 32));
            // Filled by batteryHistory and hidden until setDisplayMode turns it on.
            sparkline.setVisible(false);
        }

        
        @Override
        public Dimension getMinimumSize()
        {
            // The minimum always equals the compact height, whatever the display mode.
            return new Dimension(800, 48);
        }
        
        @Override
        public Dimension getPreferredSize()
        {
            switch(listDisplayMode)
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
            switch(listDisplayMode)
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
        public void componentHidden(ComponentEvent event){}
        @Override
        public void componentMoved(ComponentEvent event){}
        @Override
        public void componentShown(ComponentEvent event){}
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
         * Places labels in fixed columns from the left inset plus 10 px: name at 0, status at 350,
         * pattern at 500, badge at 600. Runtime and voltage are right-aligned, with runtime ending
         * 100 px left of voltage's right edge; the second line sits at y 46, below the 48 px
         * compact row.
         */
        private void layoutComponents()
        {
            int width = getWidth();
            int height = getHeight();
            
            Insets i = getInsets();
            
            int h_padding = 10;
            int v_padding = 16;
            
            int second_line = 46;
            
            Dimension d = nameLabel.getPreferredSize();
            nameLabel.setBounds(i.left + h_padding, i.top + v_padding, d.width, d.height);
            
            d = descriptionLabel.getPreferredSize();
            descriptionLabel.setBounds(i.left + h_padding, i.top + second_line, d.width, d.height);
            
            d = statusLabel.getPreferredSize();
            statusLabel.setBounds(i.left + h_padding + 350, i.top + v_padding, d.width, d.height);
            
            d = intensityControlLabel.getPreferredSize();
            intensityControlLabel.setBounds(i.left + h_padding + 350, i.top + second_line, d.width, d.height);
            
            d = patternLabel.getPreferredSize();
            patternLabel.setBounds(i.left + h_padding + 500, i.top + v_padding, d.width, d.height);
            
            d = speedLimitLabel.getPreferredSize();
            // Centres the badge vertically. Example: height 72, 1 px border insets, badge 24 tall
            // gives y = 1 + (72 - 2 - 24) / 2 + 1 = 25.
            speedLimitLabel.setBounds(i.left + h_padding + 600, i.top + ((height - i.top - i.bottom - d.height) / 2) + 1, d.width, d.height);

            d = projectedRuntimeLabel.getPreferredSize();
            projectedRuntimeLabel.setBounds(width - 100 - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);
            
            d = voltageLabel.getPreferredSize();
            voltageLabel.setBounds(width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);
            
            d = sparkline.getPreferredSize();
            // The sparkline ends 8 px further in than the voltage label and starts 8 px above the
            // second line.
            sparkline.setBounds(width - i.right - h_padding - 8 - d.width, i.top + second_line - 8, d.width, d.height);
            
            
            
            // Repaint so the moved labels show at their new places at once.
            repaint();
        }
        
        @Override
        public void paintComponent(Graphics g)
        {
            int width = getWidth();
            int height = getHeight();
            
        
            // Dark grey when the unit is linked to the server, dark red tint when not; the
            // component's background colour is not used here.
            if(unitConnectedToServer)
            {
                g.setColor(new Color(32, 32, 32));
            }
            else
            {
                g.setColor(new Color(64, 32, 32));
            }
            
            g.fillRect(0, 0, width, height);
            
            // draw blue side rails if this unit is selected.
            if(selected)
            {
                g.setColor(new Color(48, 48, 255));
                g.fillRect(0, 0, 4, height);
                g.fillRect(width - 4, 0, 4, height);
                // Translucent blue wash between the rails, drawn over the base fill.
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
            
            // Clicks on the status label only matter while the unit is not connected; then a left
            // click opens UnitNotConnectedDialog for this unit.
            if(source == statusLabel)
            {
                if(unitConnectedToServer == false)
                {
                    if(button == MouseEvent.BUTTON1)
                    {
                        UnitNotConnectedDialog dialog = new UnitNotConnectedDialog(null, page);
                        
                        dialog.handle(ControlCenter.getSolarNetAccount(), PowerUnitRadarSpeedTrailer.this);
                    }
                }
            }
            else if(button == MouseEvent.BUTTON1)
            {
                // Double click anywhere else in the row opens unit management, with the same
                // connection check as the map marker.
                if(click_count == 2)
                {
                    if(isServerConnectedToUnit())
                    {
                        page.controlCenter.manageCmsUnit(unitData, true);
                    }
                    else
                    {
                        ControlCenter.alert(TR.get("The server is not currently connected to the unit."));
                    }
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent event){}
        @Override
        public void mouseExited(MouseEvent event){}
        @Override
        public void mousePressed(MouseEvent event){}


        /**
         * Selection toggles on release rather than click. Releases on the status label while not
         * connected are skipped, so opening the dialog does not also change selection.
         */
        @Override
        public void mouseReleased(MouseEvent ev)
        {
            Object source = ev.getSource();
            if(unitConnectedToServer || source != statusLabel)
            {
                setSelected(!selected);
                repaint();
            }
        }
	}

	
	/**
	 * Builds the Manager before both views, and both views read fields set here.
	 */
	public PowerUnitRadarSpeedTrailer(MapPage mapPage, PowerUnitRadarSpeedTrailerPage page, UnitData d, MessageBoardCommunicator comm)
	{
		super(mapPage, d, comm);
		this.page = page;
		// id has to be set before MapComponent is built, because its id label reads it.
		this.id = d.id;
		// The Manager registers itself as a listener on comm in its own constructor.
		manager = new PowerUnitRadarSpeedTrailer.Manager(comm, true);
        listComponent = new ListComponent();
        mapComponent = new MapComponent();
	}
	
	//***************************************************
	// GUI Access Methods
	//***************************************************
	
	
	@Override
	public JComponent getListComponent(){ return listComponent; }

	@Override
	public JComponent getMapComponent(){ return mapComponent; }
	
	
	//***************************************************
	// Setting Control Methods
	//***************************************************
	
	@Override
	public void unitConnectedToServer(boolean connected)
	{
	    // Connected: show the stored status text and the speed badge again. Not connected: show an
	    // underlined red "Not Connected" with a hand cursor and hide the badge.
	    if(connected)
	    {
	        listComponent.statusLabel.setText(statusText);
	        listComponent.setBackground(null);
	        listComponent.setCursor(Cursor.getDefaultCursor());
	        mapComponent.statusLabel.setText(statusText);
	        listComponent.speedLimitLabel.setVisible(true);
	    }
	    else
	    {
            listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>Not Connected</u></font></html>");
            listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setStatusColor();
	        listComponent.setBackground(Color.RED);
	        listComponent.speedLimitLabel.setVisible(false);
            mapComponent.statusLabel.setText("Not Connected");
	    }
        // Recomputes the colour after the text change; setStatusColor turns it red whenever
        // isConnected is false.
        setStatusColor();
	}


	@Override
	public void setPinMode(boolean b)
	{
		mapComponent.setPinMode(b);
	}
	
	/**
	 * Mode 0 shows the pattern label only. Every other mode shows description, intensity and
	 * sparkline instead, which need the taller row.
	 */
	public void setDisplayMode(int mode)
	{
	    super.setDisplayMode(mode);
	    if(mode == 0)
	    {
	        listComponent.patternLabel.setVisible(true);
            listComponent.descriptionLabel.setVisible(false);
            listComponent.intensityControlLabel.setVisible(false);
            listComponent.sparkline.setVisible(false);
	    }
	    else
	    {
            listComponent.patternLabel.setVisible(false);
            listComponent.descriptionLabel.setVisible(true);
            listComponent.intensityControlLabel.setVisible(true);
            listComponent.sparkline.setVisible(true);
	    }
	}

	/**
	 * Keeps the page's and the map's selection in step with this flag. It then repaints the row
	 * and the whole map, since marker painting reads selected.
	 */
	@Override
	public void setSelected(boolean s)
	{
		selected = s;
	    if(selected) page.selectUnit(this);
	    else page.unselectUnit(this);
	    listComponent.repaint();
	    if(selected) mapPage.selectUnit(this);
	    else mapPage.unselectUnit(this);
	    mapPage.mapKit.getMainMap().repaint();
	}




    @Override
    public Set<String> getSupportedNotifications()
    {
        return SUPPORTED_NOTIFICATIONS;
    }
	
	/**
	 * Receives the unit's message board callbacks and writes the results into the outer object's
	 * fields and both views.
	 */
	private class Manager extends MessageBoardManager
	{
	    public Manager(MessageBoardCommunicator comm, boolean invokeInSwing)
        {
            super(comm, true);
            comm.addListener(this);
        }

        @Override
	    public void batteryVoltage(double voltage)
        {
            batteryVoltage = voltage;
            setStatusColor();
            String volts = String.format("%1.1fV", voltage);
            setLabelTo(mapComponent.voltageLabel, volts, Color.WHITE, true);
            Color c = Color.GREEN;
            if(voltage < 12.0) c = Color.YELLOW;
            if(voltage < 11.0) c = Color.RED;
            
            listComponent.voltageLabel.setText(volts);
            listComponent.voltageLabel.setForeground(c);
            
            mapComponent.setVoltageLabel();
        }


        @Override
	    public void projectedRuntime(double runtime)
        {
        	// Stored as is for setVoltageLabel. The list shows ∞ above 90, a rounded number above
        	// 0 (45.6 shows "46"), and "N/A" for 0 or below.
        	projectedRuntime = runtime;
        	if(runtime > 90) listComponent.projectedRuntimeLabel.setText("\u221E");
        	else if(runtime > 0) listComponent.projectedRuntimeLabel.setText(String.format("%1.0f", runtime));
        	else listComponent.projectedRuntimeLabel.setText("N/A");
        	mapComponent.setVoltageLabel();
        }
        
	    public void batteryHistory(double[] history)
        {
            // The history array goes straight to the sparkline; no copy is kept in batteryHistory.
            listComponent.sparkline.setData(history);
        }


        @Override
	    public void operationStatus(int which, int status)
        {
            // Only status is kept; which board reported it is not used.
            statusCode = status;
            setStatusColor();
            repaint();
        }
        
        @Override
	    public void statusDescription(String status, int severity)
        {
            statusCode = severity;
            statusText = status;
            // With severity 0 or 1 and a known position without a GPS lock, only statusText
            // becomes "No GPS Fix". The labels below still show status as received until
            // nowPlaying or a reconnect writes statusText to them.
            if(severity <= 1 && position != null && position.lockQuality == 0) statusText = "No GPS Fix";
            setStatusColor();
            
            // While the display is blank, the power-down text takes priority over any status
            // description.
            if(poweredDown)
            {
                listComponent.statusLabel.setText("Radar & Display Off");
                mapComponent.statusLabel.setText("Radar & Display Off");
            }
            else
            {
                listComponent.statusLabel.setText(status);
                mapComponent.statusLabel.setText(status);
            }
            
            repaint();
        }
        
        /**
         * Answers to the four sequence requests in makeInitialRequests. The first stage's display
         * time is divided by 1000, so 1500 becomes 1.5.
         */
        public void message(String libraryName, Sequence message)
        {
            String title = message.getTitle();
            if("RST_normal".equals(title))
            {
            	refreshRate = message.getStages()[0].getDisplayTime() / 1000.0D;
            }
            else if("RST_flashing".equals(title))
            {
            	flashRate = message.getStages()[0].getDisplayTime() / 1000.0D;
            }
            else if("RST_max_flashing".equals(title))
            {
            }
            else if("RST_alternating".equals(title))
            {
            }
        }
        
        /**
         * Rebuilds the speed settings from every terminated-event schedule whose source is
         * "Radar". Blank is the default extreme mode, and later max-flashing or alternating
         * entries override it. All three speeds start at -1 so missing schedules are recognisable.
         */
        public void scheduleList(int which, SchedulerPacket[] schedules)
        {

            extremeAlternate = false;
        	extremeBlank = true;
        	extremeFlash = false;
        	
        	underSpeed = speedLimit = extremeSpeed = -1;
        	
        	for(SchedulerPacket p : schedules)
        	{
        		if(p instanceof SchedulerTerminatedEventPacket)
        		{
        			Schedule s = p.getSchedule();
        			if("Radar".equals(s.getSourceID()))
        			{
        				String t = s.getScheduledSequence();
        				if("RST_normal".equals(t))
        				{
        					underSpeed = s.getDataRangeMinimum();
        					speedLimit = s.getDataRangeMaximum();
        					// The badge update is queued with invokeLater and reads speedLimit
        					// when it runs, which is after the subtraction below; that step leaves
        					// speedLimit unchanged.
        					refreshSpeedLabel();
        				}
        				else if("RST_flashing".equals(t))
        				{
        					extremeSpeed = s.getDataRangeMaximum();
        				}
        				else if("RST_max_flashing".equals(t))
        				{
        	            	extremeAlternate = false;
        	            	extremeBlank = false;
        	            	extremeFlash = true;
        	            	
        				}
        				else if("RST_alternating".equals(t))
        				{
                        	extremeAlternate = true;
        	            	extremeBlank = false;
        	            	extremeFlash = false;
        	            	
        				}
        			}
        		}
        	}
        	
        	// Turns both bounds into offsets from the limit. Example: normal range 20 to 35 and
        	// flashing maximum 50 give speedLimit 35, underSpeed 15 and extremeSpeed 15; with no
        	// schedules found both offsets become 0.
        	underSpeed = speedLimit - underSpeed;
        	extremeSpeed = extremeSpeed - speedLimit;
        	
        }
        
        /**
         * A single schedule update only triggers a full list request for the same board when the
         * normal schedule's maximum differs from speedLimit. scheduleList then recomputes every
         * value.
         */
        public void schedule(int which, Schedule s)
        {
			if("Radar".equals(s.getSourceID()))
			{
				String t = s.getScheduledSequence();
				if("RST_normal".equals(t))
				{
					if(speedLimit != s.getDataRangeMaximum())
					{
						try
						{
							communicator.requestScheduleList(which);
						}
						catch(Exception ex)
						{
							// A failed request is logged and the old values stay.
							Log.warn(LOG_ID, communicator.loggingTag, ex);
						}
					}
				}
			}
        }
        
        private void refreshSpeedLabel()
        {
        	// Queued with invokeLater so the label changes happen on the Swing event thread
        	// whatever thread calls this.
        	SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run()
				{
		        	listComponent.speedLimitLabel.setText("<html><b>"+speedLimit+"</b></html>");
		        	mapComponent.messageLabel.setText("<html><b>"+speedLimit+"</b></html>");
		        	repaint();
				}});
        }
        
        @Override
        public void configurationVariable(String id, String value)
        {
            if(CONFIG_KEY_UNITS.equals(id))
            {
                // An empty reply keeps the previous units, "MPH" by default.
                if(!"".equals(value)) speedUnits = value;
            }
            if(CONFIG_KEY_RADAR_CONFIGURABLE.equals(id))
            {
                radarGunIsConfigurable = "YES".equals(value);
            }
        }

		@Override
		public void nowPlaying(int boardNumber, Sequence message)
		{
            // A sequence titled "_blank" counts as powered down; any other title clears the flag.
            poweredDown = "_blank".equals(message.getTitle());
            setStatusColor();
            // Status text changes only while connected, so "Not Connected" is not overwritten.
            if(isConnected())
            {
        		if(poweredDown)
                {
                	listComponent.statusLabel.setText("Radar & Display Off");
                	mapComponent.statusLabel.setText("Radar & Display Off");
                }
        		else
        		{
                	listComponent.statusLabel.setText(statusText);
                	mapComponent.statusLabel.setText(statusText);
        		}
            }
            repaint();
		}
	}
	
	
	/**
	 * Maps statusCode to a colour: 0 is green with a GPS lock, else orange; 1 is yellow with a
	 * lock, else orange; 254 is grey; any other code is red. Powered down then forces grey and not
	 * connected forces red. The result is stored for the map pin and applied to both status
	 * labels.
	 */
	private Color setStatusColor()
	{
		Color c;
	    switch(statusCode)
        {
            case 0:
            {
                // A null position counts as no lock, so a unit that has not reported a position
                // shows orange.
                if(position != null && position.lockQuality > 0) c = Color.GREEN;
                else c = PowerUnit.ORANGE;
                break;
            }
            case 1:
            {
                if(position != null && position.lockQuality > 0) c = Color.YELLOW;
                else c = PowerUnit.ORANGE;
                break;
            }
            case 254:
            {
                c = Color.GRAY;
                break;
            }
            default:
            {
                c = Color.RED;
                break;
            }
        }
        if(poweredDown) c = Color.GRAY;
        if(!isConnected()) c = new Color(0xff, 0, 0);
        statusColor = c;
        listComponent.statusLabel.setForeground(c);
        mapComponent.statusLabel.setForeground(c);
        return c;
	}
	
	/**
	 * Sets text and colour, then repaints the map marker; visible does not affect the label.
	 */
	void setLabelTo(JLabel label, String text, Color color, boolean visible) 
    {
		label.setText(text);
		label.setForeground(color);
		mapComponent.repaint();
    }

    
    /**
     * After the base requests, this asks for the four speed sequences (answers arrive in
     * message()) and board 0's schedule list (scheduleList). It then requests the two
     * configuration variables and the currently displayed message, which sets poweredDown through
     * nowPlaying. An IOException from any request stops the rest and reaches the caller.
     */
    @Override
    public void makeInitialRequests() throws IOException
    {
        super.makeInitialRequests();
        
        communicator.requestMessage("", "RST_normal");
        communicator.requestMessage("", "RST_flashing");
        communicator.requestMessage("", "RST_max_flashing");
        communicator.requestMessage("", "RST_alternating");
        communicator.requestScheduleList(0);
        communicator.requestConfigurationVariable(CONFIG_KEY_UNITS);
        communicator.requestConfigurationVariable(CONFIG_KEY_RADAR_CONFIGURABLE);
        communicator.requestCurrentlyDisplayingMessage(0);
    }

    
	
	
	/**
	 * -1 means no reading yet; setVoltageLabel only shows voltages above 0.
	 */
	double batteryVoltage = -1;
    int signStatusCode = -1;
    double[] batteryHistory = new double[0];
    int photocellReading;
    int photocellMinimum = 1500;
    int photocellMaximum = 3750;
    long unitUptime;
    long unitUptimeTime;
    long unitRuntime;
    long unitRuntimeTime;

	/**
	 * Seconds per stage, taken from the first stage of RST_normal and RST_flashing in message().
	 */
	public double refreshRate;
	public double flashRate;
	/**
	 * scheduleList leaves exactly one of these three true.
	 */
	public boolean extremeFlash;
	public boolean extremeAlternate;
	public boolean extremeBlank;
	/**
	 * After scheduleList, underSpeed and extremeSpeed are offsets from speedLimit, not absolute
	 * speeds.
	 */
	public int underSpeed;
	public int speedLimit;
	public int extremeSpeed;
	public boolean radarGunIsConfigurable = false;
	/**
	 * Replaced by a non-empty configuration reply.
	 */
	public String speedUnits = "MPH";
    /**
     * Shared empty array; being empty it cannot be changed through any reference.
     */
    public static final PowerUnitRadarSpeedTrailer[] NULL_ARRAY = new PowerUnitRadarSpeedTrailer[0];
	/**
	 * Set from the unit data in the constructor and shown by the map marker's id label.
	 */
	public String id;
	public String locationDescription;
	/**
	 * volatile because nowPlaying writes it while setStatusColor, statusDescription and nowPlaying
	 * itself read it.
	 */
	public volatile boolean poweredDown = false;
}
