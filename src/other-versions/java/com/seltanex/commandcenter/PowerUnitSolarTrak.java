/*
 * Displays one SolarTrak unit in two Swing views, a row in the unit list and a marker on the map,
 * and keeps both in step with data from a message-board communicator. The inner Manager registers
 * with the communicator and receives battery, antenna and unit-data messages. It writes the values
 * into shared outer fields and into the labels, sparklines and icons of both views. Selection,
 * connection state and status code live on the outer object and are read when either view paints,
 * so setSelected and setStatusColor refresh both views. The list row builds its children later on
 * the Swing event thread, and getMapComponent creates the map marker lazily, so the map view may
 * not exist yet when other methods run.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.RemoteIcons;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Container;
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
import java.util.Arrays;
import java.util.HashMap;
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
 * A PowerUnit for SolarTrak units.
 */
public class PowerUnitSolarTrak extends PowerUnit
{
    public static final String LOG_ID = "PowerUnitSolarTrak";
    public static final PowerUnitSolarTrak[] NULL_ARRAY = new PowerUnitSolarTrak[0];
    
    /**
     * Created lazily by getMapComponent while holding mapComponentLock; it stays null until then,
     * so code that can run earlier checks for null.
     */
    private MapComponent mapComponent;
    private final Object mapComponentLock = new Object();
    private final String id;
    /**
     * Number of days of runtime shown by setVoltageLabel; zero or less hides the estimate, and
     * anything above 90 is shown as Infinity.
     */
    public double projectedRuntime;
    private final PowerUnitSolarTrakPage page;
    private final ListComponent listComponent;
    /**
     * Receives communicator callbacks and also gives access to the communicator for outgoing
     * requests such as those in makeInitialRequests.
     */
    Manager manager;
    /**
     * Read by the paint code of both views; this class changes it only in setSelected.
     */
    public boolean selected = false;
    /**
     * Last color chosen by setStatusColor; a pinned, unselected map marker is filled with it.
     */
    public Color statusColor;
    /**
     * Input to setStatusColor: codes 0 and 1 give green or yellow when the position has a lock,
     * and other codes give red.
     */
    public int statusCode;
    public String statusText;
    /**
     * A negative value means not reported; solarTrakUnitData then blanks the engine-hours label.
     */
    public double engineHours = -1;
    /**
     * Raw status keys from the last unit-data message; null until the first one arrives.
     */
    public ArrayList<String> solartrakStatuses = null;
    
    /**
     * Static map, shared by all instances, from status keys to translated text; each constructor
     * puts the same three keys again, so it keeps three entries.
     */
    private static final HashMap<String,String> solartrakStatusMap = new HashMap<>();
    
    public PowerUnitSolarTrak(MapPage mapPage, PowerUnitSolarTrakPage page, UnitData d, MessageBoardCommunicator c)
    {
        super(mapPage, d, c);
        
        solartrakStatusMap.put("moving", TR.get("Asset is moving"));
        solartrakStatusMap.put("voltage", TR.get("Asset is below voltage limit"));
        solartrakStatusMap.put("geofence", TR.get("Asset is outside of all assigned geofences"));
        
        this.id = d.id;
        this.page = page;
        // The Manager adds itself as a communicator listener in its own constructor, so callbacks
        // can reach this unit from here on.
        this.manager = new PowerUnitSolarTrak.Manager(c, true);
        
        // Its children are built later on the event thread, so its label fields are null until
        // that queued task has run.
        this.listComponent = new ListComponent();
    }

    @Override
    public JComponent getListComponent()
    {
        return listComponent;
    }
    
    @Override
    public JComponent getMapComponent()
    {
        // The lock ensures that concurrent callers all get the same single instance instead of
        // each creating its own.
        synchronized (mapComponentLock) 
        {
            if (mapComponent == null)
            {
                mapComponent = new MapComponent();
            }
        }
        
        return mapComponent;
    }
    
    @Override
    public void unitConnectedToServer(boolean connected)
    {
        // Runs later on the event thread because it touches Swing components; the lambda captures
        // the connected flag for that later run.
        SwingUtilities.invokeLater(() ->
        {
            if ( connected ) { // Connected
                // Called for its side effect: it makes sure mapComponent exists, so the
                // mapComponent.statusLabel access below has an object.
                getMapComponent();
                listComponent.statusLabel.setText(statusText);
                listComponent.setBackground(null);
                listComponent.setCursor(Cursor.getDefaultCursor());
                mapComponent.statusLabel.setText(statusText);
            } else {
                listComponent.statusLabel.setText("<html><font color=\"#ff0000\">Not Connected</font></html>");
                setStatusColor();
                listComponent.setBackground(Color.RED);
                // The map view may never have been created while the unit was disconnected, so it
                // is checked before use.
                if ( mapComponent != null ) {
                    mapComponent.statusLabel.setText("Not Connected");
                }
            }
            // Recomputes the color after the labels change, so both status labels take the color
            // that matches the new connection state.
            setStatusColor();
        });
    }
    
    @Override
    public void setDisplayMode(int mode)
    {
        super.setDisplayMode(mode);
        // Mode 0 is the compact layout, which hides all icons and sparklines; in other modes a
        // sparkline shows only if the user opened it by clicking its icon.
        boolean compact = (mode == 0);
        listComponent.batterySparkline.setVisible(!compact && listComponent.showBatterySparkline);
        listComponent.batterySparklineIcon.setVisible(!compact);
        listComponent.gpsSparkline.setVisible(!compact && listComponent.showGpsSparkline);
        listComponent.gpsSparklineIcon.setVisible(!compact);
        listComponent.cellSparkline.setVisible(!compact && listComponent.showCellSparkline);
        listComponent.cellSparklineIcon.setVisible(!compact);
    }
    
    @Override
    public void setPinMode(boolean pinMode)
    {
        // Expects the map component to exist already; getMapComponent creates it.
        mapComponent.setPinMode(pinMode);
    }

    @Override
    public void setSelected(boolean s)
    {
        // Updates the page, the list row, the map page and the map in that order, so the page and
        // the map page hold the same selection as this flag.
        this.selected = s;
        if (selected)
            page.selectUnit(this);
        else
            page.unselectUnit(this);

        listComponent.repaint();
        
        if (selected)
            mapPage.selectUnit(this);
        else
            mapPage.unselectUnit(this);
        
        mapPage.mapKit.getMainMap().repaint();
    }
    
    @Override
    public void makeInitialRequests() throws IOException
    {
        super.makeInitialRequests();
        // Sent after the base requests; the reply reaches Manager.solarTrakUnitData.
        manager.communicator.requestSolarTrakUnitData();
    }
    
    @Override
    public Set<String> getSupportedNotifications()
    {
        // Returns null rather than an empty set, so callers must handle null.
        return null;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////// INNER CLASSES /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    private class Manager extends MessageBoardManager
    {
        /**
         * Registers itself on the communicator so that the handlers below receive that
         * communicator's messages.
         */
        public Manager(MessageBoardCommunicator c, boolean swing)
        {
            super(c, true);
            c.addListener(this);
        }

        @Override
        public void batteryVoltage(double voltage)
        {
            // Stored on the outer object first, because setStatusColor and setVoltageLabel read
            // the new value.
            PowerUnitSolarTrak.this.batteryVoltage = voltage;
            setStatusColor();
            String volts = String.format("%1.1fV", voltage);
            // Uses mapComponent without a null check, so it relies on the map view having been
            // created before voltage messages arrive.
            setLabelTo( mapComponent.voltageLabel, volts, Color.white, true );
            // Color of the list label: 12.0 V or more is green, below 12.0 is yellow and below
            // 11.0 is red; for example, 11.6 V gives yellow and 10.9 V gives red.
            Color c = Color.green;
            if ( voltage < 12.0 )
                c = Color.yellow;
            if ( voltage < 11.0 )
                c = Color.red;
            listComponent.voltageLabel.setText(volts);
            listComponent.voltageLabel.setForeground(c);
            
            // Rebuilds the map label as HTML with the runtime estimate, replacing the plain text
            // that setLabelTo wrote just above.
            mapComponent.setVoltageLabel();
        }

        @Override
        public void batteryHistory(double[] history)
        {
            System.out.println("batteryHistory(" + Arrays.toString(history) + ")");
            // The sparkline gets the full history; only the grading below is limited to recent
            // entries.
            listComponent.batterySparkline.setData(history);
            
            int color = 0;
            // Copies the newest 30 values from the end of the array; with 90 entries, indices 60
            // to 89 are copied, and with 10 entries all of them are copied.
            double[] history_for_color_coding = new double[Math.min(history.length, 30)]; // Only the most recent 30 entries
            System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);
            // Fraction of the recent window counted above threshold by the Utilities helper,
            // called with 12.0 and 8.0; the grade below is based on it.
            double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12.0, 8.0);
            // Grade 2 needs more than 0.94 above threshold, with the newest readings above 8;
            // otherwise 0.70 or more gives grade 1, and anything less gives grade 0. With 30
            // values, 29 above gives 0.967 and grade 2, and 22 above gives 0.733 and grade 1.
            if (   history.length > 2 // Make sure we have at least 3 data points
                && history[history.length-1] > 8 
                && history[history.length-2] > 8
                && history[history.length-2] > 8
                && above > 0.94)
            {
                color = 2;
            }
            else if (above >= 0.70)
                color = 1;
            
            // Each grade tints the battery icon through EasyIcon.filterImage with its own three
            // values, and the result replaces the label's icon.
            if (color == 2)
            {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0, 192, 0)));
            }
            else if (color == 1)
            {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 251, 210, 1)));
            }
            else
            {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 192, 0, 0)));
            }
        }

        @Override
        public void solarTrakUnitData(MsgSolarTrakUnitData msg)
        {
            // Both fields are stored before the labels change, so other readers see the same
            // values that the labels show.
            engineHours = msg.engineHours;
            solartrakStatuses = msg.statuses;
            // A negative value blanks the label; otherwise %,.1f rounds to one decimal with
            // grouping, so 1234.56 becomes 1,234.6 hrs in an English locale.
            if ( engineHours >= 0 )
            {
                listComponent.engineHoursLabel.setText(String.format("%,.1f hrs", engineHours));
            } else
            {
                listComponent.engineHoursLabel.setText("");
            }
            // Each key is replaced by its translated text when the map has it and is otherwise
            // shown as is, then the results are joined with a comma and a space. For example,
            // moving and fuel give "Asset is moving, fuel". statuses must not be null here, since
            // stream() is called on it.
            listComponent.statusLabel.setText(Utilities.join(", ", solartrakStatuses.stream().map(s -> {
                if (PowerUnitSolarTrak.solartrakStatusMap.containsKey(s))
                    return PowerUnitSolarTrak.solartrakStatusMap.get(s);
                else
                    return s;
            }).toArray()));
        }

        @Override
        public void antennaHistory(MsgAntennaHistory msg)
        {
            // Without cell data nothing is updated, not even GPS, because this return comes first.
            if (msg.cell_strength == null)
                return;
            listComponent.cellSparkline.setData(msg.cell_strength);
            
            int color = 0;
            // Cell grading follows the battery pattern with threshold 8 and cut-offs of 0.95 and
            // 0.60, but it counts the whole history instead of the newest 30 entries.
            double above = Utilities.calculateFractionAboveThreshold(msg.cell_strength, 8);
            if (   msg.cell_strength.length > 2 // Make sure we have at least 3 data points
                && msg.cell_strength[msg.cell_strength.length-1] > 8 
                && msg.cell_strength[msg.cell_strength.length-2] > 8
                && msg.cell_strength[msg.cell_strength.length-2] > 8
                && above > 0.95)
            {
                color = 2;
            }
            else if (above > 0.60)
                color = 1;
            
            if (color == 2)
            {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0, 192, 0)));
            }
            else if (color == 1)
            {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 251, 210, 1)));
            }
            else
            {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 192, 0, 0)));
            }
            // The GPS part is skipped if either series is missing; by then the cell icon has
            // already been updated.
            if (msg.gps_satellite_count == null || msg.gps_strength == null)
                return;
            // GPS quality: satellite count plus a bonus derived from signal strength.
            int[] gps = new int[msg.gps_satellite_count.length];
            for (int i=0; i<msg.gps_satellite_count.length; ++i)
                gps[i] = msg.gps_satellite_count[i] + ((msg.gps_strength[i] - 30) / 10);
            listComponent.gpsSparkline.setData(gps);
            
            color = 0;
            // Threshold 6 with cut-offs of 0.90 and 0.50, both strict: 9 of 10 values above 6
            // gives exactly 0.90, which is not above 0.90, so the result is at most grade 1.
            above = Utilities.calculateFractionAboveThreshold(gps, 6);
            if (   gps.length > 2 // Make sure we have at least 3 data points
                && gps[gps.length-1] > 6 
                && gps[gps.length-2] > 6
                && gps[gps.length-2] > 6
                && above > 0.90)
            {
                color = 2;
            }
            else if (above > 0.50)
                color = 1;
            
            if (color == 2)
            {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0, 192, 0)));
            }
            else if (color == 1)
            {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 251, 210, 1)));
            }
            else
            {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 192, 0, 0)));
            }
        }
    }
    
    /**
     * Derives a color from statusCode, the GPS lock of position and the connection, stores it in
     * statusColor, applies it to both status labels and returns it.
     */
    private Color setStatusColor()
    {
        Color c;
        switch (statusCode)
        {
            case 0:
                // Green for code 0 needs a position with a positive lockQuality; without one the
                // color is ORANGE.
                if (position != null && position.lockQuality > 0)
                {
                    c = Color.green;
                    break;
                }
                c = ORANGE;
                break;
            case 1:
                if (position != null && position.lockQuality > 0)
                {
                    c = Color.yellow;
                    break;
                }
                c = ORANGE;
                break;
            case 254:
                c = Color.GRAY;
            default:
                c = Color.red;
                break;
        }
        // A disconnected unit is shown in pure red, whatever color the status code gave.
        if (!isConnected())
            c = new Color(255, 0, 0);
        statusColor = c;
        listComponent.statusLabel.setForeground(c);
        // If the map view does not exist yet, only its label is skipped; the first call after it
        // is created colors it.
        if (mapComponent != null)
            mapComponent.statusLabel.setForeground(c);
        return c;
    }
    
    /**
     * Sets the text and foreground, then repaints the map view, so mapComponent must exist before
     * this is called; the visible argument is not read.
     */
    void setLabelTo(JLabel label, String text, Color color, boolean visible)
    {
        label.setText(text);
        label.setForeground(color);
        mapComponent.repaint();
    }
    
    /**
     * List row for the unit: a null-layout component that places labels on two lines and
     * sparklines with their icons at the right of the second line, and that reacts to clicks by
     * toggling selection or opening the history page.
     */
    private class ListComponent extends JComponent implements ComponentListener, MouseListener {
        
        private static final long serialVersionUID = 1L;
        private JLabel nameLabel;
        private JLabel statusLabel;
        private JLabel descriptionLabel;
        private ImageIcon cellIcon;
        private JLabel cellSparklineIcon;
        private Sparkline gpsSparkline;
        private ImageIcon gpsIcon;
        private JLabel gpsSparklineIcon;
        /**
         * Records whether the user opened each sparkline by clicking its icon; setDisplayMode
         * reads these flags, so compact mode can hide the sparklines without losing the choice.
         */
        private boolean showCellSparkline = false;
        private boolean showGpsSparkline;
        private Sparkline cellSparkline;
        public JLabel engineHoursLabel;
        private ImageIcon batteryIcon;
        private JLabel batterySparklineIcon;
        private Sparkline batterySparkline;
        private boolean showBatterySparkline = false;
        public JLabel voltageLabel;

        public ListComponent() {
            
            this.addComponentListener(this);
            this.addMouseListener(this);
            
            // Because the children are built later, callers can reach this object before its
            // labels exist; every method that touches them relies on this queued task having run
            // first.
            SwingUtilities.invokeLater(this::createGui);
        }
        
        private void createGui() {
            // With no layout manager, layoutComponents places every child by hand on each resize
            // and layout pass.
            setLayout(null);

            this.setOpaque(true);
            this.setForeground(Color.white);
            this.setBackground(new Color(32, 32, 32));
            this.setBorder(BorderFactory.createLineBorder(Color.white));

            // The name goes on the first line; the description, hidden here, goes on the second
            // line.
            nameLabel = new JLabel(unitData.id);
            this.add(nameLabel);
            nameLabel.setForeground(Color.WHITE);
            descriptionLabel = new JLabel(unitData.description);
            this.add(descriptionLabel);
            descriptionLabel.setForeground(Color.WHITE);
            descriptionLabel.setVisible(false);
            
            statusLabel = new JLabel("");
            this.add(statusLabel);
            statusLabel.setForeground(Color.WHITE);
            // The status label also gets the row's mouse listener, so mouseReleased can recognize
            // clicks on it by their source.
            statusLabel.addMouseListener(this);
            
            engineHoursLabel = new JLabel();
            this.add(engineHoursLabel);
            engineHoursLabel.setForeground(Color.white);

            cellSparkline = new Sparkline(0,20,8);
            this.add(cellSparkline);
            cellSparkline.setPreferredSize( new Dimension(8,32) );
            if (isSolarCommDevice())
                this.add(cellSparkline);
            cellSparkline.setVisible(false);
            
            cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
            cellSparklineIcon = new JLabel(cellIcon);
            this.add(cellSparklineIcon);
            if (isSolarCommDevice())
                this.add(cellSparklineIcon);
            cellSparklineIcon.setVisible(false);
            // One step flips the stored flag and applies it, so a later setDisplayMode restores
            // the same state.
            cellSparklineIcon.addMouseListener( new MouseActionButtonAdapter((ev)->{
                cellSparkline.setVisible( showCellSparkline = !showCellSparkline );
            }));
            cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));
            
            gpsSparkline = new Sparkline(0,14,6);
            this.add(gpsSparkline);
            gpsSparkline.setPreferredSize( new Dimension(8,32) );
            if (isSolarCommDevice())
                this.add(gpsSparkline);
            gpsSparkline.setVisible(false);
            
            gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
            gpsSparklineIcon = new JLabel(gpsIcon);
            this.add(gpsSparklineIcon);
            if (isSolarCommDevice())
                this.add(gpsSparklineIcon);
            gpsSparklineIcon.setVisible(false);
            gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
            gpsSparklineIcon.addMouseListener( new MouseActionButtonAdapter((ev)->{
                gpsSparkline.setVisible( showGpsSparkline = !showGpsSparkline );
            }));
            
            voltageLabel = new JLabel("");
            this.add(voltageLabel);
            voltageLabel.setForeground(Color.white);
            
            batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
            batterySparklineIcon = new JLabel(batteryIcon);
            this.add(batterySparklineIcon);
            if (isSolarCommDevice())
                this.add(batterySparklineIcon);
            batterySparklineIcon.setVisible(false);
            
            batterySparkline = new Sparkline(10.7,13.4,12.5);
            this.add(batterySparkline);
            batterySparkline.setPreferredSize( new Dimension(8,32));
            if (isSolarCommDevice())
                this.add(batterySparkline);
            batterySparkline.setVisible(false);
            batterySparklineIcon.addMouseListener( new MouseActionButtonAdapter((ev)->{
                batterySparkline.setVisible( showBatterySparkline = !showBatterySparkline );
            }));
            batterySparklineIcon.setToolTipText( TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));
        }

        @Override
        public Dimension getMinimumSize() {
            // Fixed at the compact height of 48 in every mode.
            return new Dimension(800, 48);
        }

        @Override
        public Dimension getPreferredSize() {
            // Mode 0 (compact) is 48 high, mode 2 is 400 high and any other mode is 72 high; the
            // width stays 800.
            switch (listDisplayMode)
            {
                default:
                    return new Dimension(800, 72);

                case 2:
                    return new Dimension(800,400);
                    
                case 0: // compact
                    return new Dimension(800, 48);
            }
        }

        @Override
        public Dimension getMaximumSize() {
            // The maximum height follows the mode like the preferred size, except that mode 2 may
            // grow to 640; the width may grow to 5000.
            switch (listDisplayMode)
            {
                default:
                    return new Dimension(5000, 72);

                case 2:
                    return new Dimension(5000,640);
                
                case 0: // compact
                    return new Dimension(5000, 48);
            }
        }

        @Override
        public void componentResized(ComponentEvent arg0) {
            layoutComponents();
        }
        
        @Override
        public void doLayout() {
            // Resize events and Swing layout passes both lead to the same manual placement.
            layoutComponents();
        }
        
        private void layoutComponents()
        {
            int width = getWidth();

            int height = getHeight();
            Insets i = getInsets();

            int h_padding = 10;
            int v_padding = 16;
            int second_line = 46; // The vertical location of the second line of data.
            
            int x_pos = 0;
            Dimension d = nameLabel.getPreferredSize();
            nameLabel.setBounds( i.left + h_padding, i.top + v_padding, d.width, d.height );
            d = descriptionLabel.getPreferredSize();
            descriptionLabel.setBounds( i.left + h_padding, i.top + second_line, d.width, d.height );
            d = statusLabel.getPreferredSize();
            // The status column starts 560 pixels from the left inset: 10 of padding plus 550.
            statusLabel.setBounds( i.left + h_padding + 550, i.top + v_padding,
                d.width, d.height );

            d = engineHoursLabel.getPreferredSize();
            // Right-aligned 100 pixels further left than the voltage label, which sits against the
            // right padding.
            engineHoursLabel.setBounds( width - 100 - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height );
            
            d = voltageLabel.getPreferredSize();
            voltageLabel.setBounds( width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height );
            
            // Second-line widgets are packed from right to left, starting 8 pixels inside the
            // right edge: battery, then GPS, then cell. A visible sparkline takes its own width
            // (plus a 16-pixel gap for GPS and cell) before its icon, and each icon takes its
            // width plus 2. For example, at width 800, with only the battery sparkline open,
            // 8-wide sparklines and 24-wide icons, the sparkline lands at 784 and the icons at
            // 758, 732 and 706.
            x_pos = width - 8;
            if (batterySparkline.isVisible())
            {
                d = batterySparkline.getPreferredSize();
                x_pos -= d.width;
                // Sparklines and icons sit 2 pixels above the second text line.
                batterySparkline.setBounds( x_pos, i.top + second_line - 2, d.width, d.height );
            }
            d = batterySparklineIcon.getPreferredSize();
            x_pos -= batteryIcon.getIconWidth() + 2;
            batterySparklineIcon.setBounds( x_pos, i.top + second_line - 2, d.width, d.height );
            
            if (gpsSparkline.isVisible())
            {
                d = gpsSparkline.getPreferredSize();
                x_pos -= d.width + 16;
                gpsSparkline.setBounds( x_pos, i.top + second_line - 2, d.width, d.height );
            }
            d = gpsSparklineIcon.getPreferredSize();
            x_pos -= gpsIcon.getIconWidth() + 2;
            gpsSparklineIcon.setBounds( x_pos, i.top + second_line - 2, d.width, d.height );
            
            if (cellSparkline.isVisible())
            {
                d = cellSparkline.getPreferredSize();
                x_pos -= d.width + 16;
                cellSparkline.setBounds( x_pos, i.top + second_line - 2, d.width, d.height );
            }
            d = cellSparklineIcon.getPreferredSize();
            x_pos -= cellIcon.getIconWidth() + 2;
            cellSparklineIcon.setBounds( x_pos, i.top + second_line - 2, d.width, d.height );

            repaint();
        }

        @Override
        public void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();
            
            // This reads the outer class's unitConnectedToServer field, not the method of the same
            // name; a disconnected unit gets a reddish background.
            if(PowerUnitSolarTrak.this.unitConnectedToServer)
                g.setColor( new Color(32,32,32));
            else
                g.setColor( new Color(64,32,32));
            g.fillRect(0, 0, width, height);

            // Selected rows get the side bars plus a blue overlay with alpha 32 out of 255, so the
            // dark background still shows through.
            if (selected) {
                // Blue line on left and right sides.
                g.setColor( new Color(48, 48, 255));
                g.fillRect(0, 0, 4, height);
                g.fillRect(width - 4, 0, 4, height);
                // Partially transparent fill.
                g.setColor( new Color(64, 64, 255, 32));
                g.fillRect(3, 0, width-8, height-1);
            }
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
            int button = ev.getButton();
            int click_count = ev.getClickCount();

            if (button == MouseEvent.BUTTON1) {
                if (click_count == 2) {
                    // Single clicks do nothing here; mouseReleased handles selection.
                    if (PowerUnitSolarTrak.this.unitData.solartrakHistoryUrl != null && !"".equals(PowerUnitSolarTrak.this.unitData.solartrakHistoryUrl))
                        openSolarTrakWebsitePage();
                }
            }
        }

        @Override
        public void componentHidden(ComponentEvent arg0) {}

        @Override
        public void componentMoved(ComponentEvent arg0) {}

        @Override
        public void componentShown(ComponentEvent arg0) {}

        @Override
        public void mouseEntered(MouseEvent arg0) {}

        @Override
        public void mouseExited(MouseEvent arg0) {}

        @Override
        public void mousePressed(MouseEvent arg0) {
        }
        
        @Override
        public void mouseReleased(MouseEvent ev) {
            Object source = ev.getSource();
            // While disconnected, releases on the status label leave the selection unchanged;
            // releases anywhere else, and any release while connected, toggle it.
            if ( PowerUnitSolarTrak.this.unitConnectedToServer || source != statusLabel ) {
                PowerUnitSolarTrak.this.setSelected( ! PowerUnitSolarTrak.this.selected );
                repaint();
            }
        }
    }

    /**
     * Map marker for the unit. In pin mode it shows only the unit icon on a colored bubble with a
     * short pointer; otherwise it is an expanded card with id, status and voltage plus a minimize
     * button. paintComponent draws the shape inside the size that getPreferredSize reserves,
     * including room for the pointer.
     */
    public class MapComponent extends JComponent implements MouseListener
    {

        private static final long serialVersionUID = 1L;
        /**
         * Waypoint created for this unit when the marker is built.
         */
        private final MapPage.SwingWaypoint waypoint;
        private JLabel pinIconLabel;
        private JLabel idLabel;
        private JLabel statusLabel;
        private JLabel messageLabel;
        private JLabel voltageLabel;
        private Box componentBox;
        /**
         * Starts as true, matching createChildren, which leaves the minimize bar and the detail
         * box hidden.
         */
        boolean pinMode = true;
        private Box minimizeBar;

        public MapComponent()
        {
            setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );

            // The children must exist before setPinMode or setVoltageLabel is used, since both
            // touch these components.
            createChildren();

            setBorder( BorderFactory.createEmptyBorder( 6, 8, 6, 8 ) );

            addMouseListener(this);

            waypoint = new MapPage.SwingWaypoint(PowerUnitSolarTrak.this);
        }
        
        public void setPinMode( boolean pinMode )
        {
            this.pinMode = pinMode;
            
            // Pin mode shows only the icon; the expanded card shows the minimize bar and the
            // details instead.
            pinIconLabel.setVisible( pinMode );
            minimizeBar.setVisible(!pinMode);
            componentBox.setVisible(!pinMode);
            
            if (mapPage != null)
                mapPage.mapKit.getMainMap().setComponentZOrder(this, pinMode ? 1 : 0);
            
            // Revalidation lets the map pick up the new preferred size after children were shown
            // or hidden.
            revalidate();
        }

        
        void setVoltageLabel()
        {
            // Builds HTML from the battery voltage and the runtime estimate, leaving out each part
            // whose value is zero or less; for example, 12.3 V shows in #00FF00 and 11.5 V in
            // #CC9900.
            String volts = "";
            String projection = "";
            if ( PowerUnitSolarTrak.this.batteryVoltage > 0.0 ) {
                String c = "#00FF00";
                if ( PowerUnitSolarTrak.this.batteryVoltage < 12.0 )
                    c = "#CC9900";
                if ( PowerUnitSolarTrak.this.batteryVoltage < 11.0 )
                    c = "CC0000";
                volts = String.format("<font color=\"%s\">%1.1fV</font>", c, PowerUnitSolarTrak.this.batteryVoltage);
            }
            if (PowerUnitSolarTrak.this.projectedRuntime > 0.0) {
                // Estimates over 90 days show as Infinity and others are rounded to whole days:
                // 12.3 V with 45.4 days gives "12.3V, Estimated Runtime: 45 days", with the comma
                // added only when there is a voltage part.
                if ( PowerUnitSolarTrak.this.projectedRuntime > 90.0 )
                    projection = "Estimated Runtime: Infinity";
                else
                    projection = String.format("Estimated Runtime: %1.0f days", PowerUnitSolarTrak.this.projectedRuntime);
                if ( ! "".equals(volts) )
                    projection = ", " + projection;
            }
            voltageLabel.setText("<html>" + volts + projection + "</html>");
        }
        
        private void createChildren()
        {
            Container mp = this;

            // RemoteIcons supplies the pin icon for the unit's icon_url.
            JLabel label = pinIconLabel = new JLabel(RemoteIcons.getIcon( PowerUnitSolarTrak.this.unitData.icon_url ));
            label.setAlignmentX(0.5f);
            mp.add(label);
            Box b;
            minimizeBar = b = Box.createHorizontalBox();
            mp.add(b);
            b.setAlignmentX(0.5f);
            b.add(Box.createHorizontalGlue());
            JButton button = new JButton( EasyIcon.getIcon("images/minimize_icon.png") );
            b.add(button);
            // A fully transparent background with no border and no margin leaves only the icon
            // visible on the card.
            button.setBackground( new Color(0,0,0,0) );
            button.setBorder(null);
            button.setMargin( new Insets(0, 0, 0, 0) );
            // The minimize button returns the marker to pin mode.
            button.addActionListener((ev)->setPinMode(true));
            b.setVisible(false);
            
            // The detail box holds a transparent vertical panel with the centered id, status and
            // voltage labels.
            Box i = componentBox = Box.createHorizontalBox();
            mp.add(i);
            i.setVisible(false);
            JPanel ip = new JPanel();
            ip.setOpaque(false);
            ip.setAlignmentY(0);
            ip.setBackground( new Color(0,0,0,0) );
            ip.setLayout( new BoxLayout( ip, BoxLayout.PAGE_AXIS ) );
            i.add(ip);
            
            label = idLabel = new JLabel( PowerUnitSolarTrak.this.id );
            ip.add(label);
            label.setForeground( Color.white );
            label.setAlignmentX(0.5f);
            
            // Shows a dash until an update sets the status text.
            label = statusLabel = new JLabel("-");
            ip.add(label);
            label.setAlignmentX(0.5f);
            
            label = voltageLabel = new JLabel("-");
            ip.add(label);
            label.setForeground( Color.white );
            label.setAlignmentX(0.5f);
        }

        @Override
        public Dimension getMinimumSize() 
        {
            // The minimum equals the preferred size, so the map layout never squeezes the marker.
            return getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize()
        {
            // An active marker adds room below its content for the pointer: 11 pixels in pin mode
            // and 20 when expanded. An inactive one takes the base class's TINY size and paints
            // nothing.
            if ( isActive() ) 
            {
                Dimension basic = super.getPreferredSize();

                return new Dimension(basic.width, basic.height + (pinMode?11:20));

            } else {
                return TINY;
            }
        }

        @Override
        public void paint(Graphics g)
        {
            if ( ! isActive() )
                return;

            super.paint(g);
        }

        @Override
        public void paintComponent( Graphics graphics )
        {
            Graphics2D g = (Graphics2D)graphics;

            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            int width = getWidth();
            // The body height excludes the strip for the pointer reserved in getPreferredSize.
            int height = getHeight() - (pinMode?11:20);

            Area area;
            if (pinMode)
            {
                // Pinned shape: an ellipse plus a small triangle whose tip reaches into the bottom
                // strip, merged into one area. For example, at width 40 and body height 30 the
                // triangle points are (14,28), (23,28) and (18,41).
                Ellipse2D.Double ellipse = new Ellipse2D.Double(0, 0, width - 3, height);

                Polygon p = new Polygon();
                p.addPoint((width - 2) / 2 - 4 - 1, height - 2);
                p.addPoint((width - 2) / 2 + 4, height - 2);
                p.addPoint((width - 2) / 2 - 1, height + 11);

                Area a1 = new Area(ellipse);
                Area a2 = new Area(p);
                a2.subtract(a1);
                a1.add(a2);
                
                area = a1;
            } else {
                // Expanded shape: a rounded rectangle with a 16-pixel-wide triangle under its
                // bottom edge that reaches 20 pixels down.
                RoundRectangle2D.Double ellipse = new RoundRectangle2D.Double( 0,0, width - 1,height, 10,10 );

                Polygon p = new Polygon();
                p.addPoint( width/2 - 8, height );
                p.addPoint( width/2 + 8, height );
                p.addPoint( width/2, height + 20);
                
                Area a1 = new Area(ellipse);
                Area a2 = new Area(p);
                a1.add(a2);
                
                area = a1;
            }
            
            if ( pinMode )
            {
                // A pinned, unselected marker shows its status color, or the plain unselected
                // background if no status color has been set; expanded cards ignore the status
                // color.
                g.setColor( selected ? SELECTED_BACKGROUND : ( statusColor != null ? statusColor : UNSELECTED_BACKGROUND ) );
            } else {
                g.setColor( selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND );
            }
            g.fill( area );

            // The outline is drawn over the fill in the selected or unselected color.
            g.setColor( selected ? SELECTED_COLOR : UNSELECTED_COLOR );
            g.draw( area );
        }

        @Override
        public void mouseClicked(MouseEvent ev)
        {
            // Inactive markers are not painted and ignore clicks as well.
            if ( ! isActive() )
                return;

            int button = ev.getButton();
            int click_count = ev.getClickCount();

            if (button == MouseEvent.BUTTON1)
            {
                // A double click first delivers an event with click count 1, so a pinned marker
                // expands before the page opens.
                if (click_count == 1)
                {
                    if ( pinMode )
                        setPinMode(false);
                    else
                        setSelected( ! selected );

                }
                else if ( click_count == 2 )
                {
                    // As in the list view, this opens the page only when a URL is set and is not
                    // empty. A malformed URL ends up in the catch block below.
                    if (PowerUnitSolarTrak.this.unitData.solartrakHistoryUrl != null && !"".equals(PowerUnitSolarTrak.this.unitData.solartrakHistoryUrl))
                        openSolarTrakWebsitePage();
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
    
    /**
     * Opens the unit's history URL in the default browser; a malformed URI or an I/O error is
     * logged under LOG_ID instead of thrown.
     */
    public void openSolarTrakWebsitePage()
    {
        try
        {
            Log.info(LOG_ID, "Going to %s", unitData.solartrakHistoryUrl);
            Desktop.getDesktop().browse(new URI(unitData.solartrakHistoryUrl));
        } 
        catch (IOException | URISyntaxException ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
}
