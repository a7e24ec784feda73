/*
 * Shows one SolarTrak power unit in three places: a row on a list page, a marker on the regular
 * map and a marker on the SmartZone map. The inner Manager receives messages from the message
 * board communicator and updates the row's labels, sparklines and tinted icons. It also pushes the
 * voltage text to the map markers through mapComponentSupport. Connection and power-loss callbacks
 * post status text and colors to the Swing event thread. setStatusColor merges statusCode, GPS
 * lock quality and connection state into statusColor, which both the row label and the pin marker
 * use. Map markers are built lazily under a shared lock the first time they are asked for, and a
 * double click on the row or on a marker opens the unit's history URL in the desktop browser.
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
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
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
import java.awt.Point;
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
 * One unit's UI state; the list row is built eagerly in the constructor, while the two map markers
 * appear only when their getters are called.
 */
public class PowerUnitSolarTrak extends PowerUnit {
    public static final String LOG_ID = "PowerUnitSolarTrak";

    public static final PowerUnitSolarTrak[] NULL_ARRAY = new PowerUnitSolarTrak[0];

    private final String id;

    /**
     * Read in days by MapComponent.setVoltageLabel: values above 90 print as Infinity, and zero or
     * below leave the runtime text out.
     */
    public double projectedRuntime;

    /** The page on which this unit is found. */
    private final PowerUnitSolarTrakPage page;

    /** The list component that represents this unit. */
    private final ListComponent listComponent;

    /** The map component for this unit. */
    private MapComponent mapComponent;

    /** The SmartZone map component for this unit. */
    private SmartZoneMapComponent smartZoneMapComponent;

    /** The object for synchronizing map/SmartZone map component creation. */
    private Object mapComponentLock = new Object();

    Manager manager;

    /**
     * -1 means not yet reported; the row's hours label stays blank until solarTrakUnitData stores
     * a non-negative value.
     */
    public double engineHours = -1;
    public ArrayList<String> solartrakStatuses = null;

    /**
     * Static, so it is shared by every unit; each constructor re-puts the same three keys,
     * overwriting the earlier translated values.
     */
    private static final HashMap<String, String> solartrakStatusMap = new HashMap<String, String>();

    public PowerUnitSolarTrak(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitSolarTrakPage page, UnitData unitData, MessageBoardCommunicator comm) {
        super(mapPage, smartZoneMapPage, unitData, comm);

        solartrakStatusMap.put("moving", TR.get("Asset is moving"));
        solartrakStatusMap.put("voltage", TR.get("Asset is below voltage limit"));
        solartrakStatusMap.put("geofence", TR.get("Asset is outside of all assigned geofences"));

        id = unitData.id;
        
        this.page = page;
        
        // The Manager registers itself with comm in its own constructor, so the callbacks below
        // start receiving messages from this point on.
        manager = new Manager(comm, true);

        // ListComponent only wires listeners here; its labels are created later on the event
        // thread, so its label fields stay null until then.
        listComponent = new ListComponent();
    }

    @Override
    public AbstractMapComponent getMapComponent() {
        // A marker is made once, and only while a map page exists and the unit is active and not
        // deleted; otherwise this returns the earlier instance, which may be null.
        synchronized (mapComponentLock) {
            if (mapPage != null && isActive() && !isDeleted() && mapComponent == null) {
                // Construction off the event thread is logged with a stack trace but still goes
                // ahead; the MapComponent constructor then defers its child building through
                // invokeLater.
                if (!SwingUtilities.isEventDispatchThread()) {
                    Exception e = new Exception("map component constructor not in EDT");
                    Log.error(LOG_ID, e);
                }
                mapComponent = new MapComponent();
            }
        }
        return mapComponent;
    }
    
    @Override
    public boolean hasSmartZoneMapComponent() {
        // The same three conditions that allow a SmartZone marker to be created;
        // getSmartZoneMapComponent relies on this check.
        if (smartZoneMapPage != null && isActive() && !isDeleted()) {
            return true;
        }
        return false;
    }
    
    @Override
    public AbstractMapComponent getSmartZoneMapComponent() {
        synchronized (mapComponentLock) {
            // Lazy creation like getMapComponent, under the same lock, but tested through
            // hasSmartZoneMapComponent.
            if (hasSmartZoneMapComponent() && smartZoneMapComponent == null) {
                if (!SwingUtilities.isEventDispatchThread()) {
                    Exception e = new Exception("SmartZone map component constructor not in EDT");
                    Log.error(LOG_ID, e);
                }
                smartZoneMapComponent = new SmartZoneMapComponent();
            }
        }
        return smartZoneMapComponent;
    }

    @Override
    public JComponent getListComponent() {
        return listComponent;
    }

    @Override
    public void unitConnectedToServer(boolean isConnected) {
        // Every label change is posted to the event thread. When connected and not in the
        // lost-power state, statusText, the default background and the cursor are restored.
        // Otherwise the row turns red and shows Not Connected, with (Lost Power) appended when
        // unitLostPower() reports it.
        SwingUtilities.invokeLater(() -> {
            if (isConnected && !lostPowerState) {
                listComponent.statusLabel.setText(statusText); 
                listComponent.setBackground(null);
                listComponent.setCursor(Cursor.getDefaultCursor());
                mapComponentSupport.setStatusLabel(statusText);
            } else {
                String displayMessage = "Not Connected";
                if (unitLostPower()) {
                    displayMessage += "(Lost Power)";
                }
                listComponent.statusLabel.setText("<html><font color=\"#ff0000\">" + displayMessage + "</font></html>");
                setStatusColor();
                listComponent.setBackground(Color.RED);
                mapComponentSupport.setStatusLabel(displayMessage);
            }
            // Runs after either branch so the label color matches the new state; when
            // disconnected, setStatusColor forces red.
            setStatusColor();
        });
    }

    @Override
    public void unitLostPower(double voltage, boolean lostPowerState) {
        SwingUtilities.invokeLater(() -> {
            // Cuts long voltage strings to five characters. For example, 11.2345678 has length 10,
            // becomes 11.23 and shows as Lost Power: 11.23V. Values such as 12.5 or 11.234 have
            // six characters or fewer and are kept whole.
            String voltageDisplay = Double.toString(voltage);
            if (voltageDisplay.length() > 6) {
                voltageDisplay = voltageDisplay.substring(0, 5);
            }
            voltageDisplay = "Lost Power: " + voltageDisplay + "V";
            
            listComponent.statusLabel.setText("<html><font color=\"#ff0000\">" + voltageDisplay + "</font></html>");
            listComponent.setBackground(Color.RED);
            mapComponentSupport.setStatusLabel(voltageDisplay);
            setStatusColor();
        });
    }

    @Override
    public void setDisplayMode(int listDisplayMode) {
        super.setDisplayMode(listDisplayMode);

        // Mode 0 is compact. A sparkline shows only outside compact mode and only if the user has
        // toggled it on by clicking its icon, while the icons show whenever the mode is not
        // compact.
        boolean compactMode = listDisplayMode == 0;

        listComponent.batterySparkline.setVisible(!compactMode && listComponent.showBatterySparkline);
        listComponent.batterySparklineIcon.setVisible(!compactMode);
        listComponent.gpsSparkline.setVisible(!compactMode && listComponent.showGpsSparkline);
        listComponent.gpsSparklineIcon.setVisible(!compactMode);
        listComponent.cellSparkline.setVisible(!compactMode && listComponent.showCellSparkline);
        listComponent.cellSparklineIcon.setVisible(!compactMode);
        // The label exists only for cell generations 3, 4 and 5; for any other value it stays
        // null.
        if (listComponent.cellGenerationLabel != null) {
            listComponent.cellGenerationLabel.setVisible(!compactMode);
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);

        // Reads the state back from isSelected() after super has stored it, then tells the page so
        // its selection set stays in step.
        if (isSelected()) {
            page.selectUnit(this);
        } else {
            page.unselectUnit(this);
        }

        listComponent.repaint();
    }

    @Override
    public void makeInitialRequests() throws IOException {
        super.makeInitialRequests();
        // After the base requests, asks for the SolarTrak unit data; the reply is handled by
        // Manager.solarTrakUnitData.
        manager.communicator.requestSolarTrakUnitData();
    }

    @Override
    public Set<String> getSupportedNotifications() {
        return null;
    }

    /**
     * Picks a color from statusCode and GPS lock. Code 0 is green with a lock (lockQuality above
     * 0) and orange without one, and code 1 is yellow or orange the same way. For example, code 1
     * with lockQuality 0 gives ORANGE. The result is stored in statusColor, which fills the pin
     * marker, and applied to both status labels.
     */
    private Color setStatusColor() {
        // update GUI colors to match status
        Color c;
        switch (statusCode) {
            case 0:
                if (position != null && position.lockQuality > 0) {
                    c = Color.green;
                } else {
                    c = ORANGE;
                }
                break;
            case 1:
                if (position != null && position.lockQuality > 0) {
                    c = Color.yellow;
                } else {
                    c = ORANGE;
                }
                break;
        case 254:
            Color color = Color.GRAY;
        default:
            c = Color.red;
            break;
        }
        // A lost connection overrides whatever the switch chose.
        if (!isConnected()) {
            c = new Color(0xFF, 0x0, 0x0);
        }
        
        statusColor = c;
        
        listComponent.statusLabel.setForeground(c);
        mapComponentSupport.setStatusLabelForegroundColor(c);

        return c;
    }

    public int statusCode;
    public String statusText;

    public Color statusColor;

    private class Manager extends MessageBoardManager {
        public Manager(MessageBoardCommunicator comm, boolean invokeInSwing) {
            super(comm, true);
            // Registers as a listener, which is what makes the communicator call the overridden
            // methods below.
            comm.addListener(this);
        }

        @Override
        public void batteryVoltage(double voltage) {
            // Stored in the inherited field so that mapComponentSupport.setVoltageLabel can
            // rebuild the marker's text from it.
            batteryVoltage = voltage;

            setStatusColor();

            String volts = String.format("%1.1fV", voltage);

            // Uses the raw value, not the rounded text: 12 and above is green, 11 up to 12 is
            // yellow, below 11 is red. For example, 11.96 prints as 12.0V but is still yellow.
            Color c = Color.green;
            if (voltage < 12) {
                c = Color.yellow;
            }
            if (voltage < 11) {
                c = Color.red;
            }

            listComponent.voltageLabel.setText(volts);
            listComponent.voltageLabel.setForeground(c);
            mapComponentSupport.setVoltageLabel();
        }

        @Override
        public void batteryHistory(double[] history) {
            // The sparkline gets the full history, but the tint is computed from at most the last
            // 30 values.
            listComponent.batterySparkline.setData(history);

            int color = 0;

            double history_for_color_coding[] = new double[Math.min(history.length, 30)];
            // Copies the tail of the history. With 90 values it copies indices 60 to 89 into slots
            // 0 to 29; with 10 values it copies all of them.
            System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);

            double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12, 8);
            // Green needs more than two points, the last values above 8 and a fraction above 0.94.
            // Yellow needs a fraction of at least 0.7, and anything else is red.
            if (history.length > 2 && history[history.length - 1] > 8 && history[history.length - 2] > 8 && history[history.length - 2] > 8 && above > 0.94) {
                color = 2;
            } else if (above >= 0.7) {
                color = 1;
            }

            if (color == 2) {
                // The same battery image is recolored by EasyIcon.filterImage with an RGB triple:
                // green, amber or red.
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 251, 210, 1)));
            } else {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 192, 0, 0)));
            }
        }
        
        @Override
        public void solarTrakUnitData(MsgSolarTrakUnitData msg) {
            // Both values are kept on the unit as public fields, and the list row is updated from
            // them.
            engineHours = msg.engineHours;
            solartrakStatuses = msg.statuses;

            // update the engine hours display
            if (engineHours >= 0) {
                // Grouped by the default locale with one decimal; for example, 12345.67 shows as
                // 12,345.7 hrs.
                listComponent.engineHoursLabel.setText(String.format("%,.1f hrs", engineHours));
            } else {
                listComponent.engineHoursLabel.setText("");
            }
            
            // Known status codes are replaced by their translated text and unknown ones pass
            // through unchanged, all joined with a comma. For example, moving and foo give Asset
            // is moving, foo. This replaces any text that the connection callbacks put in the same
            // label.
            listComponent.statusLabel.setText(Utilities.join(", ", solartrakStatuses.stream().map(status -> solartrakStatusMap.containsKey(status) ? solartrakStatusMap.get(status) : status).toArray()));
        }

        @Override
        public void antennaHistory(MsgAntennaHistory msg) {
            // Without cell data the method returns early, so the GPS sparkline is not updated
            // either.
            if (msg.cell_strength == null) {
                return;
            }

            listComponent.cellSparkline.setData(msg.cell_strength);

            int color = 0;

            double above = Utilities.calculateFractionAboveThreshold(msg.cell_strength, 8);
            // Same scheme as the battery tint, with threshold 8: green needs the fraction above
            // 0.95, and yellow needs it strictly above 0.6.
            if (msg.cell_strength.length > 2 && msg.cell_strength[msg.cell_strength.length - 1] > 8 && msg.cell_strength[msg.cell_strength.length - 2] > 8 && msg.cell_strength[msg.cell_strength.length - 2] > 8 && above > 0.95) {
                color = 2;
            } else if (above > 0.6) {
                color = 1;
            }

            if (color == 2) {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 251, 210, 1)));
            } else {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 192, 0, 0)));
            }

            // GPS needs both arrays; gps_strength must be at least as long as gps_satellite_count.
            if (msg.gps_satellite_count == null || msg.gps_strength == null) {
                return;
            }

            int gps_history[] = new int[msg.gps_satellite_count.length];
            for (int i = 0; i < msg.gps_satellite_count.length; i++) {
                // Integer division folds signal strength into the satellite count. With 7
                // satellites: strength 45 adds 15/10 = 1 for 8; strength 25 adds -5/10 = 0 for 7;
                // strength 15 adds -15/10 = -1 for 6.
                gps_history[i] = msg.gps_satellite_count[i] + ((msg.gps_strength[i] - 30) / 10);
            }

            listComponent.gpsSparkline.setData(gps_history);

            color = 0;

            above = Utilities.calculateFractionAboveThreshold(gps_history, 6);
            // Threshold 6: green needs the fraction above 0.9 and the last values above 6, yellow
            // needs it above 0.5, and anything else is red.
            if (gps_history.length > 2 && gps_history[gps_history.length - 1] > 6 && gps_history[gps_history.length - 2] > 6 && gps_history[gps_history.length - 2] > 6 && above > 0.9) {
                color = 2;
            } else if (above > 0.5) {
                color = 1;
            }

            if (color == 2) {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 251, 210, 1)));
            } else {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 192, 0, 0)));
            }
        }
    }

    /**
     * The list row: a null layout placed by hand in layoutComponents, a custom background, a left
     * click to select and a double click to open the history page.
     */
    private class ListComponent extends JComponent implements ComponentListener, MouseListener {
        private static final long serialVersionUID = 1L;
        
        /** The label that displays the name of the power unit. */
        private JLabel nameLabel;

        /** The label that displays the status of the power unit. */
        private JLabel statusLabel;

        /** The label that displays the extended description of the power unit. */
        private JLabel descriptionLabel;

        public JLabel engineHoursLabel;

        private ImageIcon cellIcon;

        private JLabel cellSparklineIcon;

        private Sparkline gpsSparkline;

        private ImageIcon gpsIcon;

        private JLabel gpsSparklineIcon;

        /**
         * These flags remember the user's click toggles so that setDisplayMode can restore each
         * sparkline after leaving compact mode; all three start false.
         */
        private boolean showCellSparkline = false;

        private boolean showGpsSparkline;

        private Sparkline cellSparkline;

        /** The label to show the battery voltage. */
        public JLabel voltageLabel;

        private ImageIcon batteryIcon;

        private JLabel batterySparklineIcon;

        private Sparkline batterySparkline;

        private boolean showBatterySparkline = false;

        private ImageIcon cellGenerationIcon;

        private JLabel cellGenerationLabel;

        public ListComponent() {
            addComponentListener(this);

            addMouseListener(this);

            // Runs after the constructor returns, so the outer constructor finishes before any
            // label exists.
            SwingUtilities.invokeLater(this::createGui);
        }

        private void createGui() {
            setLayout(null);

            setOpaque(true);
            setForeground(Color.white);
            setBackground(new Color(32, 32, 32));
            setBorder(BorderFactory.createLineBorder(Color.white));

            nameLabel = new JLabel(unitData.id);
            add(nameLabel);
            nameLabel.setForeground(Color.WHITE);

            // The MEID is added only when it is present and non-empty; the label starts hidden.
            descriptionLabel = new JLabel(unitData.description + ((unitData.meid != null && !unitData.meid.isEmpty()) ? " MEID " + unitData.meid : ""));
            add(descriptionLabel);
            descriptionLabel.setForeground(Color.WHITE);
            descriptionLabel.setVisible(false);

            statusLabel = new JLabel("");
            add(statusLabel);
            statusLabel.setForeground(Color.WHITE);
            // With this listener on the label too, a release over the label reaches mouseReleased
            // with the label as its source.
            statusLabel.addMouseListener(this);

            engineHoursLabel = new JLabel();
            add(engineHoursLabel);
            engineHoursLabel.setForeground(Color.white);

            cellSparkline = new Sparkline(0.0, 20.0, 8.0);
            add(cellSparkline);
            cellSparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) {
                add(cellSparkline);
            }
            cellSparkline.setVisible(false);

            cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
            cellSparklineIcon = new JLabel(cellIcon);
            add(cellSparklineIcon);
            if (isSolarCommDevice()) {
                add(cellSparklineIcon);
            }
            cellSparklineIcon.setVisible(false);
            // The assignment evaluates to the new flag, so one expression both flips
            // showCellSparkline and applies it; setVisible revalidates, so layoutComponents runs
            // again and makes room.
            cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter(ev -> cellSparkline.setVisible(showCellSparkline = !showCellSparkline)));
            cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));

            // Only generations 3, 4 and 5 get an icon and a label. Zero, negative or other values
            // leave cellGenerationIcon null, and layoutComponents and setDisplayMode test for
            // that.
            if (unitData.cellGeneration > 0) {
                if (unitData.cellGeneration == 3) {// 3G
                    cellGenerationIcon = EasyIcon.getIcon("images/icon_3g.png");
                }
                if (unitData.cellGeneration == 4) {// 4G
                    cellGenerationIcon = EasyIcon.getIcon("images/icon_4g.png");
                }
                if (unitData.cellGeneration == 5) {// 5G
                    cellGenerationIcon = EasyIcon.getIcon("images/icon_5g.png");
                }
                if (cellGenerationIcon != null) {
                    cellGenerationLabel = new JLabel(cellGenerationIcon);
                    add(cellGenerationLabel);
                    if (unitData.cellGeneration == 3) { // 3G
                        cellGenerationLabel.setToolTipText(TR.get("The device has a 3G Cell Modem."));
                    }
                    if (unitData.cellGeneration == 4) { // 4G
                        cellGenerationLabel.setToolTipText(TR.get("The device has a 4G Cell Modem."));
                    }
                    if (unitData.cellGeneration == 5) { // 5G
                        cellGenerationLabel.setToolTipText(TR.get("The device has a 5G Cell Modem."));
                    }
                }
            }

            gpsSparkline = new Sparkline(0.0, 14.0, 6.0);
            add(gpsSparkline);
            gpsSparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) {
                add(gpsSparkline);
            }
            gpsSparkline.setVisible(false);

            gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
            gpsSparklineIcon = new JLabel(gpsIcon);
            add(gpsSparklineIcon);
            if (isSolarCommDevice()) {
                add(gpsSparklineIcon);
            }
            gpsSparklineIcon.setVisible(false);
            gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
            gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter(ev -> gpsSparkline.setVisible(showGpsSparkline = !showGpsSparkline)));

            voltageLabel = new JLabel("");
            add(voltageLabel);
            voltageLabel.setForeground(Color.white);

            batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
            batterySparklineIcon = new JLabel(batteryIcon);
            add(batterySparklineIcon);
            if (isSolarCommDevice()) { 
                add(batterySparklineIcon);
            }
            batterySparklineIcon.setVisible(false);

            // Unlike the two signal sparklines, this one has a fixed voltage span instead of a
            // zero-based one.
            batterySparkline = new Sparkline(10.7, 13.4, 12.5);
            add(batterySparkline);
            batterySparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) {
                add(batterySparkline);
            }
            batterySparkline.setVisible(false);
            batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter(ev -> batterySparkline.setVisible(showBatterySparkline = !showBatterySparkline)));
            batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));
        }

        @Override
        public Dimension getMinimumSize() {
            // Width stays at least 800; the height follows the compact mode's 48.
            return new Dimension(800, 48);
        }

        @Override
        public Dimension getPreferredSize() {
            // listDisplayMode comes from the base class: 0 is compact at 48 px, 2 is tall at 400
            // px, and any other value is 72 px.
            switch (listDisplayMode) {
                case 0:
                    return new Dimension(800, 48);
                case 2:
                    return new Dimension(800, 400);
                default:
                    return new Dimension(800, 72);
            }
        }

        @Override
        public Dimension getMaximumSize() {
            // Rows may stretch wide up to 5000 px, but their height is capped per mode.
            switch (listDisplayMode) {
                case 0:
                    return new Dimension(5000, 48);
                case 2:
                    return new Dimension(5000, 640);
                default:
                    return new Dimension(5000, 72);
            }
        }

        @Override
        public void componentHidden(ComponentEvent event) {
        }

        @Override
        public void componentMoved(ComponentEvent event) {
        }

        @Override
        public void componentResized(ComponentEvent event) {
            layoutComponents();
        }

        @Override
        public void componentShown(ComponentEvent event) {
        }

        @Override
        public void doLayout() {
            layoutComponents();
        }

        /**
         * Called on resize and from doLayout, so every revalidate, for example after a sparkline
         * toggle, repositions the children.
         */
        private void layoutComponents() {
            int width = getWidth();
            int height = getHeight();
            Insets i = getInsets();
            
            int h_padding = 10;
            int v_padding = 16;
            
            // The second row starts 16 + 10 + 20 = 46 px below the top inset.
            int second_line = v_padding + h_padding + 20;

            int x_pos = 0;

            Dimension d;

            d = nameLabel.getPreferredSize();
            nameLabel.setBounds(i.left + h_padding, i.top + v_padding, d.width, d.height);

            d = descriptionLabel.getPreferredSize();
            descriptionLabel.setBounds(i.left + h_padding, i.top + second_line, d.width, d.height);

            d = statusLabel.getPreferredSize();
            // Status text starts 550 px right of the name column, regardless of how long the name
            // is.
            statusLabel.setBounds(i.left + h_padding + 550, i.top + v_padding, d.width, d.height);
            
            d = engineHoursLabel.getPreferredSize();
            // Right-aligned, but 100 px further left than the voltage label. With width 800, a 1
            // px border inset and a 60 px label, x = 800 - 100 - 1 - 10 - 60 = 629.
            engineHoursLabel.setBounds(width - 100 - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

            d = voltageLabel.getPreferredSize();
            voltageLabel.setBounds(width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

            // Second-row items are packed right to left from 8 px before the edge. Each sparkline
            // takes room only while visible, but its icon's slot is always reserved. For example,
            // with an 8 px sparkline and a 24 px icon, the sparkline sits at 784 and the icon at
            // 758.
            x_pos = width - 8;
            if (batterySparkline.isVisible()) {
                d = batterySparkline.getPreferredSize();
                x_pos -= d.width;
                batterySparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }

            d = batterySparklineIcon.getPreferredSize();
            x_pos -= (batteryIcon.getIconWidth() + 2);
            batterySparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

            if (gpsSparkline.isVisible()) {
                d = gpsSparkline.getPreferredSize();
                // The extra 16 px separates this sparkline from the group to its right.
                x_pos -= d.width + 16;
                gpsSparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }

            d = gpsSparklineIcon.getPreferredSize();
            x_pos -= gpsIcon.getIconWidth() + 2;
            gpsSparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

            if (cellSparkline.isVisible()) {
                d = cellSparkline.getPreferredSize();
                x_pos -= d.width + 16;
                cellSparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }

            d = cellSparklineIcon.getPreferredSize();
            x_pos -= cellIcon.getIconWidth() + 2;
            cellSparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

            // Placed last, leftmost, and only when the generation icon was loaded.
            if (cellGenerationIcon != null) {
                d = cellGenerationLabel.getPreferredSize();
                x_pos -= d.width + 2;
                cellGenerationLabel.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }

            repaint();
        }

        @Override
        public void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();

            // Uses the inherited connection flag: dark gray when connected and a red tint when
            // not.
            if (unitConnectedToServer) {
                g.setColor(new Color(32, 32, 32));
            } else {
                g.setColor(new Color(64, 32, 32));
            }
            g.fillRect(0, 0, width, height);

            // Selection draws a 4 px blue bar at each edge and a translucent blue wash over the
            // row.
            if (isSelected()) {
                g.setColor(new Color(48, 48, 255));
                g.fillRect(0, 0, 4, height);
                g.fillRect(width - 4, 0, 4, height);

                g.setColor(new Color(64, 64, 255, 32));
                g.fillRect(3, 0, width - 8, height - 1);
            }
        }

        // MouseListener methods    
        
        @Override
        public void mouseClicked(MouseEvent ev) {
            int button = ev.getButton();
            int click_count = ev.getClickCount();

            // A double left click opens the page only when a non-empty history URL is set.
            if (button == MouseEvent.BUTTON1 && click_count == 2 && unitData.solartrakHistoryUrl != null && !"".equals(unitData.solartrakHistoryUrl)) {
                openSolarTrakWebsitePage();
            }
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        @Override
        public void mousePressed(MouseEvent event) {
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            Object source = ev.getSource();
            // Every release toggles selection, except a release on the status label while the unit
            // is disconnected. A double click releases twice, so the selection ends where it
            // began.
            if (unitConnectedToServer || (source != statusLabel)) {
                setSelected(!isSelected());
                repaint();
            }
        }
    }

    /**
     * A map marker with two modes: pin, an icon in a circle with a point, and detail, a rounded
     * box holding the id, status and voltage with a pointer below.
     */
    public class MapComponent extends AbstractMapComponent {
        private static final long serialVersionUID = 1L;
        
        /** The label that displays the name of the power unit. */
        protected JLabel idLabel;

        /** The label that displays the status of the power unit. */
        protected JLabel statusLabel;

        /**
         * The label that displays various status messages about the unit. 
         */
        protected JLabel messageLabel;

        /** The label to show the battery voltage. */
        protected JLabel voltageLabel;

        /** The icon for the unit when it is unselected. */
        protected JLabel pinIconLabel;

        /** Panel on the top that will contain the min bar */
        protected Box minimizeBar;

        /**
         * Handles the marker's clicks; inactive units ignore them entirely.
         */
        protected MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this) {
            @Override
            public void mouseClicked(MouseEvent ev) {
                boolean wasHandled = false;

                if (!MapComponent.this.isActive()) {
                    return;
                }

                if (!ev.isShiftDown() && !ev.isControlDown()) {
                    int button = ev.getButton();
                    int click_count = ev.getClickCount();

                    // A plain double left click is consumed even when no URL is set, so the base
                    // handler never gets it; shift or control clicks and all other clicks go to
                    // super.
                    if (button == MouseEvent.BUTTON1 && click_count == 2) {
                        wasHandled = true;
                        if (unitData.solartrakHistoryUrl != null && !"".equals(unitData.solartrakHistoryUrl)) {
                            openSolarTrakWebsitePage();
                        }
                    }
                }

                if (!wasHandled) {
                    super.mouseClicked(ev);
                }
            }
        };

        public MapComponent() {
            // Children are built on the event thread, now if already there or later otherwise.
            // setPinMode posts one more task, so the pin view becomes visible a step after the
            // children exist.
            Runnable r = () -> {
                createChildren();
                setPinMode(true);
                registerComponentInstance();
            };

            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }

        protected void registerComponentInstance() {
            // Lets mapComponentSupport route label updates to this instance; SmartZoneMapComponent
            // overrides it to register itself in the SmartZone slot instead.
            mapComponentSupport.setMapComponent(this);
        }

        @Override
        public void setSelected(boolean isSelected) {
            // Selection state lives on the outer unit, so the list row and the marker always
            // agree.
            PowerUnitSolarTrak.this.setSelected(isSelected);
        }

        @Override
        public boolean isSelected() {
            return PowerUnitSolarTrak.this.isSelected();
        }

        @Override
        public boolean isActive() {
            return PowerUnitSolarTrak.this.isActive();
        }

        /**
         * {@inheritDoc}
         * <p>This component doesn't currently support mouse capturing, so this
         * always returns {@code false}.
         *
         */
        @Override
        public boolean isMouseCapturing() {
            return false;
        }

        @Override
        public void setPinMode(boolean pinMode) {
            // Posted to the event thread. Only one of the two panels is visible at a time, and the
            // mode is copied to each attached unit's map marker so that a group expands or
            // collapses together.
            SwingUtilities.invokeLater(() -> {
                this.pinMode = pinMode;

                pinContentPanel.setVisible(this.pinMode);
                detailContentPanel.setVisible(!this.pinMode);

                for (PowerUnit attachedUnit : PowerUnitSolarTrak.this.getAttachedUnits()) {
                    AbstractMapComponent mc = attachedUnit.getMapComponent();
                    if (mc != null) {
                        mc.setPinMode(pinMode);
                    }
                }

                repaint();
            });
        }

        protected void createChildren() {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            // Here the handler sits on the marker itself; the SmartZone variant puts it on the two
            // panels instead.
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);

            pinContentPanel = new JPanel();
            pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
            pinContentPanel.setOpaque(false);
            pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            addPinView(pinContentPanel);
            add(pinContentPanel);

            detailContentPanel = new JPanel();
            detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
            detailContentPanel.setOpaque(false);
            detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            addDetailView(detailContentPanel);
            add(detailContentPanel);
        }

        protected void addPinView(Container container) {
            // The icon is fetched by URL through RemoteIcons; the label is also kept as
            // pinComponent for the base class.
            JLabel label = pinIconLabel = new JLabel(RemoteIcons.getIcon(unitData.icon_url));

            label.setAlignmentX(0.5f);

            container.add(label);

            pinComponent = label;
        }

        protected void addDetailView(Container container) {
            JPanel vBox;
            JLabel label;

            minimizeBar = Box.createHorizontalBox();
            container.add(minimizeBar);
            minimizeBar.setAlignmentX(0.5f);

            minimizeBar.add(Box.createHorizontalGlue());
            JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
            minimizeBar.add(button);
            button.setBackground(new Color(0, 0, 0, 0));
            button.setBorder(null);
            button.setMargin(new Insets(0,0,0,0));
            button.setCursor(Cursor.getDefaultCursor());
            // The minimize button is the detail view's only way back to pin mode.
            button.addActionListener((ev) -> {
                setPinMode(true);
            });

            detailComponent = Box.createHorizontalBox();
            container.add(detailComponent);

            vBox = new JPanel();
            vBox.setOpaque(false);
            vBox.setAlignmentY(JComponent.TOP_ALIGNMENT);
            vBox.setBackground(new Color(0, 0, 0, 0));
            vBox.setLayout(new BoxLayout(vBox, BoxLayout.PAGE_AXIS));
            detailComponent.add(vBox);

            label = idLabel = new JLabel(id);
            vBox.add(label);
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);

            // No foreground is set here; its color comes from setStatusLabelForegroundColor, which
            // setStatusColor calls.
            label = statusLabel = new JLabel("-");
            vBox.add(label);
            label.setAlignmentX(0.5f);

            label = voltageLabel = new JLabel("-");
            vBox.add(label);
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
        
        @Override
        public Dimension getPreferredSize() {
            // Adds room below the content for the pointer: 11 px in pin mode and 20 px in detail
            // mode, matching paintComponent. It returns TINY while inactive or before children
            // exist.
            if (isActive() && getComponentCount() > 0) {
                Dimension basic = super.getPreferredSize();
                return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));

            } else {
                return TINY;
            }
        }

        @Override
        public void paint(Graphics graphics) {
            if (!isActive()) {
                return;
            }

            super.paint(graphics);
        }

        @Override
        public void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Area area;

            int width = getWidth();
            // The body height excludes the pointer. For example, with width 40 and height 51 in
            // pin mode, the body is 40 px and the circle is 37 x 40. The arrow base runs from x 14
            // to 23 at y 38, and its tip is at (18, 51).
            int height = getHeight() - (pinMode ? 11 : 20);

            if (pinMode) {
                Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, width - 3, height);
                Polygon arrow = new Polygon();
                arrow.addPoint(((width - 2) / 2) - 4 - 1, height - 2);
                arrow.addPoint(((width - 2) / 2) + 4, height - 2);
                arrow.addPoint(((width - 2) / 2) - 1, height + 11);

                Area circ_area = new Area(circle);
                Area arrow_area = new Area(arrow);

                arrow_area.subtract(circ_area);

                area = circ_area;
                area.add(arrow_area);
            } else {
                // The detail box has 10 px rounded corners and a 16 px-wide pointer whose tip is
                // 20 px below the box.
                RoundRectangle2D.Double roundRect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
                Polygon arrow = new Polygon();
                arrow.addPoint((width / 2) - 8, height);
                arrow.addPoint((width / 2) + 8, height);
                arrow.addPoint(width / 2, height + 20);

                area = new Area(roundRect);
                area.add(new Area(arrow));
            }

            if (pinMode) {
                // Only the pin is filled with the status color, falling back to the unselected
                // background while statusColor is null; selection overrides both modes.
                g.setColor(isSelected() ? SELECTED_BACKGROUND : statusColor != null ? statusColor : UNSELECTED_BACKGROUND);
            } else {
                g.setColor(isSelected() ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
            }
            g.fill(area);

            g.setColor(isSelected() ? SELECTED_COLOR : UNSELECTED_COLOR);
            g.draw(area);
        }

        @Override
        public void addAttachedUnit(PowerUnit unit) {
            // Passes the attached unit's regular map marker with false; the SmartZone variant
            // passes its SmartZone marker with true.
            addAttachedComponents(unit, unit.getMapComponent(), false);
        }

        @Override
        public void removeAttachedUnit(PowerUnit unit) {
            removeAttachedComponents(unit);
        }

        @Override
        public void setStatusLabel(String status, Color color, boolean visible) {
            // The label setters are null-guarded so that calls arriving before createChildren has
            // run on the event thread are ignored.
            if (statusLabel != null) {
                statusLabel.setText(status);
                statusLabel.setForeground(color);
                statusLabel.setVisible(visible);
                repaint();
            }
        }

        @Override
        public void setStatusLabel(String status) {
            if (statusLabel != null) {
                statusLabel.setText(status);
                repaint();
            }
        }

        @Override
        public void setStatusLabelForegroundColor(Color color) {
            if (statusLabel != null) {
                statusLabel.setForeground(color);
                repaint();
            }
        }

        @Override
        public void setMessageLabel(String message, Color color, boolean visible) {
            if (messageLabel != null) {
                messageLabel.setText(message);
                messageLabel.setForeground(color);
                messageLabel.setVisible(visible);
                repaint();
            }
        }

        @Override
        public void setMessageLabel(String message) {
            if (messageLabel != null) {
                messageLabel.setText(message);
                repaint();
            }
        }

        @Override
        public void setVoltageLabel(String voltage, Color color, boolean visible) {
            if (voltageLabel != null) {
                voltageLabel.setText(voltage);
                voltageLabel.setForeground(color);
                voltageLabel.setVisible(visible);
                repaint();
            }
        }

        /**
         * Builds the voltage label from the battery voltage and the projected runtime.
         */
        @Override
        public void setVoltageLabel() {
            // Builds HTML from the stored values. For example, 11.5 V with 30.4 days gives an
            // amber 11.5V followed by , Estimated Runtime: 30 days. A voltage of 0 or below omits
            // the volts and the leading comma. Unlike the other setters it reads voltageLabel
            // without a null check, so createChildren must have run first.
            String volts = "";
            String projection = "";

            if (batteryVoltage > 0) {
                String c = "#00FF00";
                if (batteryVoltage < 12) {
                    c = "#CC9900";
                }
                if (batteryVoltage < 11) {
                    c = "#CC0000";
                }

                volts = String.format("<font color=\"%s\">%1.1fV</font>", c, batteryVoltage);
            }

            if (projectedRuntime > 0) {
                if (projectedRuntime > 90) {
                    projection = "Estimated Runtime: Infinity";
                } else {
                    projection = String.format("Estimated Runtime: %1.0f days", projectedRuntime);
                }

                if (!"".equals(volts)) {
                    projection = ", " + projection;
                }
            }

            voltageLabel.setText("<html>" + volts + projection + "</html>");
        }

        @Override
        public void setIdLabel(String id) {
            idLabel.setText(id);
        }
    }

    /**
     * A SmartZone map marker that reuses MapComponent's labels but delegates sizing and shape
     * drawing to SmartZoneMapDrawUtil, using an adjustable arrow position.
     */
    public class SmartZoneMapComponent extends MapComponent {

        private static final long serialVersionUID = 1L;

        protected int xArrow;
        protected int yArrow;

        protected int xOffset;
        protected int yOffset;

        public SmartZoneMapComponent() {
            // The MapComponent constructor calls the overridden createChildren, addPinView,
            // setPinMode and registerComponentInstance, so this variant's versions run during
            // super().
            super();
        }

        @Override
        protected void registerComponentInstance() {
            mapComponentSupport.setSmartZoneMapComponent(this);
        }

        @Override
        public boolean isMouseCapturing() {
            // Mouse capture is decided by the SmartZone page, not by the marker.
            return smartZoneMapPage.isMouseCapturing();
        }

        @Override
        protected void createChildren() {
            pinContentPanel = new JPanel();
            pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
            pinContentPanel.setOpaque(false);
            pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            // The handlers go on each panel, so clicks on the content reach mouseHandler.
            pinContentPanel.addMouseListener(mouseHandler);
            pinContentPanel.addMouseMotionListener(mouseHandler);
            addPinView(pinContentPanel);
            add(pinContentPanel);

            detailContentPanel = new JPanel();
            detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
            detailContentPanel.setOpaque(false);
            detailContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            detailContentPanel.addMouseListener(mouseHandler);
            detailContentPanel.addMouseMotionListener(mouseHandler);
            addDetailView(detailContentPanel);
            add(detailContentPanel);
        }

        @Override
        protected void addPinView(Container container) {
            JLabel label;
            Box box = Box.createVerticalBox();
            // The pin component is a vertical box wrapping the icon, not the icon label itself.
            pinComponent = box;
            container.add(box);

            label = pinIconLabel = new JLabel(RemoteIcons.getIcon(unitData.icon_url));
            label.setAlignmentX(0.5f);
            box.add(label);
        }

        @Override
        public void setPinMode(boolean pinMode) {
            SwingUtilities.invokeLater(() -> {
                this.pinMode = pinMode;

                pinContentPanel.setVisible(this.pinMode);
                detailContentPanel.setVisible(!this.pinMode);

                for (PowerUnit attachedUnit : PowerUnitSolarTrak.this.getAttachedUnits()) {
                    // Propagates to attached units' SmartZone markers, not their regular map
                    // markers.
                    AbstractMapComponent mc = attachedUnit.getSmartZoneMapComponent();
                    if (mc != null) {
                        mc.setPinMode(pinMode);
                    }
                }

                repaint();
            });
        }

        @Override
        public void addAttachedUnit(PowerUnit unit) {
            addAttachedComponents(unit, unit.getSmartZoneMapComponent(), true);
        }

        @Override
        public void removeAttachedUnit(PowerUnit unit) {
            removeAttachedComponents(unit);
        }

        @Override
        public Dimension getPreferredSize() {

            if (isActive() && getComponentCount() > 0) {
                JComponent content = null;
                // When both panels are visible the detail panel wins, both here and in
                // paintComponent.
                if(pinContentPanel.isVisible()){
                    content = pinContentPanel;
                }
                if(detailContentPanel.isVisible()){
                    content = detailContentPanel;
                }

                return SmartZoneMapDrawUtil.calculatePreferredSize(content,xArrow,yArrow);
            } else {
                return TINY;
            }
        }

        @Override
        public void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            JComponent childComponent = null;
            if(pinContentPanel.isVisible()){
                childComponent = pinContentPanel;
            }
            if(detailContentPanel.isVisible()){
                childComponent = detailContentPanel;
            }
            // The drawing utility returns where the shape's origin landed; it is stored as the
            // position offset. getPositionOffset therefore reports the last paint, or a value set
            // through setPositionOffset until the next paint.
            Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this,childComponent, pinMode, isSelected(), xArrow, yArrow, statusColor);
            xOffset = effectiveZeroPoint.x;
            yOffset = effectiveZeroPoint.y;
        }

        @Override
        public Point getPositionOffset() {
            return new Point(xOffset,yOffset);
        }
        @Override
        public void setPositionOffset(int x, int y) {
            xOffset = x;
            yOffset = y;
        }
        @Override
        public Point getArrowPosition() {
            return new Point(xArrow,yArrow);
        }
        @Override
        public void setArrowPosition(int x, int y) {
            xArrow = x;
            yArrow = y;
        }

        @Override
        public void savePositionHint() {
            // Records the current arrow position with the page, keyed by solarnetID.
            smartZoneMapPage.addPowerUnitLocationHint(solarnetID, new Point(xArrow,yArrow));
        }
    }

    /**
     * Called by both the list row and the marker on a double click; malformed URIs and browse I/O
     * errors are logged, not rethrown.
     */
    public void openSolarTrakWebsitePage() {
        try {
            Log.info(LOG_ID, "Going to %s", unitData.solartrakHistoryUrl);
            Desktop.getDesktop().browse(new URI(unitData.solartrakHistoryUrl));
        } catch (IOException | URISyntaxException ex) {
            Log.error(LOG_ID, ex);
        }
    }
}
