/*
 * Tracks one radar speed trailer unit and shows its state in a list row and on up to two map
 * markers. The inner Manager receives the unit's callbacks from its MessageBoardCommunicator and
 * writes them into shared fields: status code and text, battery voltage, projected runtime,
 * speed-limit schedule values and the powered-down flag. It then refreshes the widgets from those
 * fields. setStatusColor combines status code, GPS lock, power-down and connection into one color,
 * which both the list label and mapComponentSupport use. The map components are built lazily under
 * mapComponentLock and register themselves with mapComponentSupport. makeInitialRequests asks the
 * unit for the sequences, schedules, configuration and current display that the Manager callbacks
 * then consume.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.scheduler.Schedule;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Serves as a SpeedLimitReferenceProvider through getSpeedLimit, which reports the maximum of the
 * unit's "RST_normal" radar schedule.
 */
public class PowerUnitRadarSpeedTrailer extends PowerUnit implements PowerUnit.SpeedLimitReferenceProvider {

    /**
     * A shared zero-length array of this type.
     */
    public static final PowerUnitRadarSpeedTrailer[] NULL_ARRAY = new PowerUnitRadarSpeedTrailer[0];
    
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String LOG_ID = "RST";
    /**
     * Configuration keys requested in makeInitialRequests and matched by exact string in
     * Manager.configurationVariable.
     */
    private static final String CONFIG_KEY_UNITS = "Radar Gun Units";
    private static final String CONFIG_KEY_RADAR_CONFIGURABLE = "Radar Gun Is Configurable";

    /**
     * Notification kinds this unit type offers; getSupportedNotifications returns this same set
     * instance for every unit.
     */
    private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<>(Arrays.asList(
            "Short Projected Runtime",
            "Low Battery Voltage",
            "Unit Moves",
            "Lost Communication with Unit"));

    /**
     * Copied from UnitData.id in the constructor; the map detail card and the SmartZone pin show
     * it as text.
     */
    public String id; 
    public String locationDescription;
    
    /**
     * Told about selection changes in setSelected, and supplies the controlCenter that a double
     * click uses to open the unit.
     */
    PowerUnitRadarSpeedTrailerPage page;
    /**
     * Last status text from statusDescription; unitConnectedToServer and nowPlaying put it back on
     * the labels when the unit is connected and not blanked.
     */
    String statusText ="";
    /**
     * Negative sentinel: every reader tests projectedRuntime > 0, so this value leaves the map
     * runtime text empty until a real projection arrives.
     */
    private static final double NO_PROJECTED_RUNTIME = -2290.0;
    Color statusColor = Color.BLACK;
    double projectedRuntime = NO_PROJECTED_RUNTIME;
    /**
     * Written by both operationStatus and statusDescription; setStatusColor maps 0 to green, 1 to
     * yellow, 254 to gray and any other value to red.
     */
    private int statusCode; 

    /**
     * Created in the constructor; the Manager callbacks and the connection handlers all write into
     * its labels.
     */
    ListComponent listComponent;
    private MapComponent mapComponent;
    private SmartZoneMapComponent smartZoneMapComponent;
    /**
     * Guards the lazy creation of both map components, so concurrent getters build at most one of
     * each.
     */
    private Object mapComponentLock = new Object();
    /**
     * -1 means no reading yet; the map voltage text includes volts only when this is above zero.
     */
    double batteryVoltage = -1;
    int signStatusCode = -1;
    
    double[] batteryHistory = new double[0];
    
    int photocellReading;
    int photocellMinimum=1500;
    int photocellMaximum=3750;
    
    long unitUptime;
    long unitUptimeTime;
        
    long unitRuntime;
    long unitRuntimeTime;
        
    Manager manager;

    /**
     * Set from MsgUnitIsSmartZoneSensor; it controls whether the sensor icon shows in the list
     * row.
     */
    public boolean isSmartZoneSensor = false; 

    /**
     * In seconds: the first-stage display time of the "RST_normal" sequence divided by 1000.
     */
    public double refreshRate;
    public double flashRate;
    public boolean extremeAlternate;
    public boolean extremeBlank;
    public boolean extremeFlash;
    /**
     * After scheduleList runs, underSpeed and extremeSpeed hold offsets from speedLimit rather
     * than absolute speeds, and speedLimit is -1 when no normal radar schedule was found.
     */
    public int underSpeed;
    public int speedLimit;
    public int extremeSpeed;
    /**
     * True only when the configuration value is exactly "YES".
     */
    public boolean radarGunIsConfigurable = false;
    /**
     * Defaults to "MPH"; an empty configuration value leaves the current units in place.
     */
    public String speedUnits = "MPH";
    /**
     * True while the unit is displaying the sequence titled "_blank". It is written in nowPlaying
     * and read by setStatusColor and statusDescription, hence volatile.
     */
    public volatile boolean poweredDown=false;

    /**
     * Map components are not built here; getMapComponent and getSmartZoneMapComponent create them
     * on first use.
     */
    public PowerUnitRadarSpeedTrailer(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitRadarSpeedTrailerPage page, UnitData d, MessageBoardCommunicator comm) {
        super(mapPage, smartZoneMapPage, d, comm);

        this.page = page;
        this.id = d.id;
        
        // The Manager registers itself as a listener on comm inside its constructor, so from this
        // point it receives the unit's callbacks.
        manager = new Manager(comm, true);

        listComponent = new ListComponent();

    }
    
    /** Will return the speed limit of the sign */
    public int getSpeedLimit() {
        // Set by scheduleList from the data-range maximum of the "Radar" schedule running
        // "RST_normal".
        return speedLimit;
    }

    @Override
    public AbstractMapComponent getMapComponent() {
        // A component is created only when a map page exists, the unit is active and not deleted,
        // and none exists yet. Otherwise the current value is returned, which may be null.
        synchronized (mapComponentLock) {
            if (mapPage != null && isActive() && !isDeleted() && mapComponent==null) {
                if (!SwingUtilities.isEventDispatchThread()) {
                    // The exception is created only so its stack trace is logged; construction
                    // still goes ahead off the event thread, and MapComponent then defers building
                    // its children to the event thread.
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
        // Requires both a SmartZone map page and an active, undeleted unit;
        // getSmartZoneMapComponent uses the same test before it creates a component.
        if ( smartZoneMapPage != null && isActive() && !isDeleted()) {
            return true;
        }
        return false;
    }
    
    @Override
    public AbstractMapComponent getSmartZoneMapComponent() {
        synchronized (mapComponentLock) {
            // Same lazy, lock-guarded creation as getMapComponent, for the SmartZone marker.
            if (hasSmartZoneMapComponent() &&  smartZoneMapComponent==null) {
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
    public void unitConnectedToServer(boolean connected) {
        // All label and color changes run on the Swing event thread through invokeLater.
        SwingUtilities.invokeLater(() -> {
            // lostPowerState is set in statusDescription and never cleared in this class. Once a
            // "Lost Power" status has arrived, a reconnect still takes the red branch.
            if (connected && !lostPowerState) {
                listComponent.statusLabel.setText(statusText);
                listComponent.setBackground(null);
                listComponent.setCursor(Cursor.getDefaultCursor());
                mapComponentSupport.setStatusLabel(statusText);
                listComponent.speedLimitLabel.setVisible(true);
            } else {
                // When the unit lost power the text becomes "Not Connected(Lost Power)", with no
                // space between the parts.
                String displayMessage = "Not Connected";
                if (unitLostPower()) {
                    displayMessage += "(Lost Power)";
                }
                listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>" + displayMessage + "</u></font></html>");
                // The hand cursor marks the red label as clickable; ListComponent.mouseClicked
                // opens UnitNotConnectedDialog on a left click while the unit is not connected.
                listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                setStatusColor();
                listComponent.setBackground(Color.RED);
                listComponent.speedLimitLabel.setVisible(false);
                mapComponentSupport.setStatusLabel(displayMessage);
            }
            // setStatusColor also checks isConnected(), so running it at the end overrides the
            // color with red while the unit is disconnected.
            setStatusColor();
        });
    }
    
    @Override
    public void unitLostPower(double voltage, boolean lostPower) {
        SwingUtilities.invokeLater(() -> {
            // Strings longer than six characters are cut to five. For example, 11.234567 becomes
            // "11.23", while 12.5 stays "12.5", and the label then reads "Lost Power: 11.23V".
            String voltageDisplay = Double.toString(voltage);
            if(voltageDisplay.length()>6) voltageDisplay = voltageDisplay.substring(0,5);
            voltageDisplay = "Lost Power: "+voltageDisplay+"V";
            listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>" + voltageDisplay +  "</u></font></html>");
            listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setStatusColor();
            listComponent.setBackground(Color.RED);
            // The speed limit is hidden while power is lost, as it is in the not-connected state
            // of unitConnectedToServer.
            listComponent.speedLimitLabel.setVisible(false);
            mapComponentSupport.setStatusLabel(voltageDisplay);
        });
    }
    
    @Override
    public void setDisplayMode(int mode) {
        super.setDisplayMode(mode);
        // Mode 0 is the compact row: only the first line shows, and every second-line component is
        // hidden.
        if (mode == 0) {
            listComponent.patternLabel.setVisible(true);
            listComponent.intensityControlLabel.setVisible(false);
            for (JComponent c : listComponent.row2) {
                c.setVisible(false);
            }
            return;
        }

        // The loop makes every row2 member visible, sparklines included. The three calls below
        // then put each sparkline back to the user's click-toggled choice.
        for (JComponent c : listComponent.row2) {
            c.setVisible(true);
        }
        listComponent.gpsSparkline.setVisible(listComponent.showGpsSparkline);
        listComponent.batterySparkline.setVisible(listComponent.showBatterySparkline);
        listComponent.cellSparkline.setVisible(listComponent.showCellSparkline);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Keeps the page's record of selected units in step with this unit's selection flag.
        if (isSelected()) {
            page.selectUnit(this);
        } else {
            page.unselectUnit(this);
        }
        listComponent.repaint();
    }
    
    
    @Override
    public Set<String> getSupportedNotifications() {
        return SUPPORTED_NOTIFICATIONS;
    }

    /**
     * Derives the status color, in order of precedence. The status code and GPS lock give green,
     * yellow, orange, gray or red; power-down then forces gray; disconnection then forces red. For
     * example, code 0 with no GPS lock gives ORANGE, and the same unit disconnected gives red.
     */
    private Color setStatusColor() {
        Color c;
        switch (statusCode) {
            case 0:
                // A missing position or lockQuality 0 turns a green or yellow status into ORANGE.
                if(position!=null && position.lockQuality>0) {
                    c = Color.green;
                } else {
                    c = ORANGE;
                }                
                break;
            case 1:
                if(position!=null && position.lockQuality>0) {
                    c = Color.yellow;
                } else {
                    c = ORANGE;
                }                
                break;
            case 254: c = Color.GRAY; break;
            default: c = Color.red;
        }
        if (poweredDown) {
            // Grey
            c = Color.GRAY;
        }

        if (!isConnected()) {
            c = new Color(0xFF, 0x00, 0x00);
        }
        // Stored so the map components can fill their pin shapes with it when they paint.
        statusColor = c;
        listComponent.statusLabel.setForeground(c);
        mapComponentSupport.setStatusLabelForegroundColor(c);
        return c;
    }

    void setLabelTo(JLabel label, String text, Color color, boolean visible) {
        label.setText(text);
        label.setForeground(color);
    }

    /*
     * The following class allows structured updates of UI components from one place.  
     */

    private class Manager extends MessageBoardManager {

        /**
         * Adds itself as a listener on comm, which is why the outer constructor only has to create
         * it.
         */
        public Manager(MessageBoardCommunicator comm, boolean invokeInSwing) {
            super(comm, true);
            comm.addListener(this);
        }
        
        @Override
        public void batteryVoltage(double voltage) {
            // The field is set before any label work, because mapComponentSupport.setVoltageLabel
            // builds its text from batteryVoltage.
            batteryVoltage = voltage;
            setStatusColor();
            
            // One decimal with a V suffix. Colors: 12 V or more is green, from 11 up to 12 is
            // yellow, below 11 is red. For example, 11.6 gives "11.6V" in yellow.
            String volts = String.format("%1.1fV", voltage);
            Color c = Color.green;
            if(voltage<12) c = Color.yellow;
            if(voltage<11) c = Color.red;
            
            listComponent.voltageLabel.setText(volts);
            listComponent.voltageLabel.setForeground(c);
            mapComponentSupport.setVoltageLabel();
        }
        
        @Override
        public void projectedRuntime(double runtime) {
            // Above 90 shows an infinity sign. Between 0 and 90 shows the value rounded to a whole
            // number, so 42.6 gives "43". Zero or less shows "N/A". The map label gives the same
            // value in days.
            projectedRuntime = runtime;
            if(runtime>90) {
                listComponent.projectedRuntimeLabel.setText("\u221E");
            } else if ( runtime>0 ) {
                listComponent.projectedRuntimeLabel.setText(String.format("%1.0f",runtime));
            } else {
                listComponent.projectedRuntimeLabel.setText("N/A");
            }
            mapComponentSupport.setVoltageLabel();
        }
        
        @Override
        public void batteryHistory(double[] history) {
            // The sparkline gets the full history; only the color of the battery icon depends on
            // the tail examined below.
            listComponent.batterySparkline.setData(history);
            int color = 0;
            // Takes at most the last 30 samples. A 90-sample history copies indices 60 to 89; a
            // 10-sample history copies all 10 from index 0; an empty one copies nothing.
            double history_for_color_coding[] = new double[Math.min(history.length, 30)];
            System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);
            double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12.35, 8);
            // Green needs more than two samples, the last two above 8, and a returned fraction
            // above 0.94. Yellow needs a fraction of at least 0.7. Anything else is red; an empty
            // or two-sample history can reach at most yellow.
            if (history.length > 2 && history[history.length - 1] > 8 && history[history.length - 2] > 8 && history[history.length - 2] > 8 && above > 0.94) color = 2;
            else if (above >= 0.7) color = 1;

            if (color == 2) {
                // Each update builds a new ImageIcon from a filtered copy of the base battery
                // icon: green 0,192,0, amber 0xfb,0xd2,0x01, or red 192,0,0.
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0xfb, 0xd2, 0x01)));
            } else {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 192, 0, 0)));
            }
        }

        @Override
        public void antennaHistory(MsgAntennaHistory msg) {

            // Without cell-strength data the method stops before touching any icon, so the GPS
            // display is not updated either.
            if (msg.cell_strength == null) {
                return;
            }

            listComponent.cellSparkline.setData(msg.cell_strength);
            int color = 0;
            double above = Utilities.calculateFractionAboveThreshold(msg.cell_strength, 8);
            // Green needs more than two samples, the last two above 8, and a fraction above 0.95.
            // Yellow needs a fraction above 0.6; otherwise the cell icon is tinted red.
            if (msg.cell_strength.length > 2 && msg.cell_strength[msg.cell_strength.length - 1] > 8 && msg.cell_strength[msg.cell_strength.length - 2] > 8 && msg.cell_strength[msg.cell_strength.length - 2] > 8 && above > 0.95) color = 2;
            else if (above > .6) color = 1;

            if (color == 2) {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 0xfb, 0xd2, 0x01)));
            } else {
                listComponent.cellSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.cellIcon, 192, 0, 0)));
            }

            // GPS scoring needs both arrays. The loop below indexes gps_strength by the length of
            // gps_satellite_count, so the two must be at least equally long.
            if (msg.gps_satellite_count == null || msg.gps_strength == null) {
                return;
            }
            int gps[] = new int[msg.gps_satellite_count.length];
            for (int i = 0; i < msg.gps_satellite_count.length; i++) {
                // Score is satellites plus (strength - 30) / 10 in integer division, truncated
                // toward zero. For example, 7 satellites at strength 45 give 7 + 1 = 8, at
                // strength 25 give 7 + 0 = 7, and at strength 15 give 7 - 1 = 6.
                gps[i] = msg.gps_satellite_count[i] + (msg.gps_strength[i] - 30) / 10;
            }
            listComponent.gpsSparkline.setData(gps);

            color = 0;
            above = Utilities.calculateFractionAboveThreshold(gps, 6);
            // Green needs more than two scores, the last two above 6, and a fraction above 0.9.
            // Yellow needs a fraction above 0.5; otherwise the GPS icon is red.
            if (gps.length > 2 && gps[gps.length - 1] > 6 && gps[gps.length - 2] > 6 && gps[gps.length - 2] > 6 && above > 0.9) color = 2;
            else if (above > .5) color = 1;

            if (color == 2) {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 0xfb, 0xd2, 0x01)));
            } else {
                listComponent.gpsSparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.gpsIcon, 192, 0, 0)));
            }

        }

        @Override
        public void operationStatus(int which, int status) {
            // Overwrites the same statusCode that statusDescription sets from its severity, so the
            // most recent of the two callbacks decides the color.
            statusCode = status;
            setStatusColor();
            PowerUnitRadarSpeedTrailer.this.repaint();
        }

        @Override
        public void statusDescription(String status, int severity, Color highlightColor) {
            statusCode = severity;
            statusText = status;
            // Any status containing "Lost Power" latches lostPowerState, which makes later
            // reconnects keep the red not-connected display.
            if(status!=null && status.contains("Lost Power")) {
                lostPowerState=true;
            }
            // With severity 0 or 1 and a position whose lock quality is 0, statusText becomes "No
            // GPS Fix". The labels set below still show the status just received; statusText is
            // what nowPlaying and unitConnectedToServer show later.
            if(severity<=1 && position!=null && position.lockQuality==0) {
                statusText = "No GPS Fix";
            }
            setStatusColor();
            // While the display is blanked, the labels show the powered-down text instead of the
            // unit's status.
            if(poweredDown) {
                listComponent.statusLabel.setText("Radar & Display Off");
                mapComponentSupport.setStatusLabel("Radar & Display Off");                
            } else {
                listComponent.statusLabel.setText(status);
                mapComponentSupport.setStatusLabel(status);                
            }
            PowerUnitRadarSpeedTrailer.this.repaint();
        }

        @Override
        public void message(String libraryName, Sequence message) {
            String title = message.getTitle();
            // Only the two timing sequences store anything. The first stage's display time in
            // milliseconds becomes seconds, so 500 gives 0.5. The message needs at least one
            // stage.
            if ("RST_normal".equals(title)) {
                refreshRate = message.getStages()[0].getDisplayTime() / 1000.0;
            } else if ("RST_flashing".equals(title)) {
                flashRate = message.getStages()[0].getDisplayTime() / 1000.0;
            } else if ("RST_max_flashing".equals(title)) {

            } else if ("RST_alternating".equals(title)) {

            }
        }

        @Override
        public void scheduleList(int which, SchedulerPacket[] schedules) {
            // Reset first so that a list lacking a radar schedule leaves blank mode on and -1
            // values, rather than values from an earlier list.
            extremeAlternate = false;
            extremeBlank = true;
            extremeFlash = false;
            underSpeed = speedLimit = extremeSpeed = -1;
            for (SchedulerPacket p : schedules) {
                // Only SchedulerTerminatedEventPacket entries whose schedule source is "Radar"
                // count; all other packets are skipped.
                if (p instanceof SchedulerTerminatedEventPacket) {
                    Schedule s = p.getSchedule();
                    if ("Radar".equals(s.getSourceID())) {
                        String t = s.getScheduledSequence();
                        if ("RST_normal".equals(t)) {
                            underSpeed = s.getDataRangeMinimum();
                            speedLimit = s.getDataRangeMaximum();
                            // Posted to the event thread, so the label shows speedLimit as it
                            // stands when the runnable runs, after this loop has finished.
                            refreshSpeedLabel();
                        } else if ("RST_flashing".equals(t)) {
                            extremeSpeed = s.getDataRangeMaximum();
                        } else if ("RST_max_flashing".equals(t)) {
                            // The max-flashing and alternating modes exclude each other and blank
                            // mode; when both schedules are present, the one that comes later in
                            // the array wins.
                            extremeAlternate = false;
                            extremeBlank = false;
                            extremeFlash = true;
                        } else if ("RST_alternating".equals(t)) {
                            extremeAlternate = true;
                            extremeBlank = false;
                            extremeFlash = false;
                        }
                    }
                }
            }
            // Converts to offsets. For a normal range of 20 to 35 and a flashing maximum of 50:
            // underSpeed = 35 - 20 = 15, speedLimit = 35 and extremeSpeed = 50 - 35 = 15. With
            // neither schedule present, both come out as -1 - (-1) = 0.
            underSpeed = speedLimit - underSpeed;
            extremeSpeed = extremeSpeed - speedLimit;
        }

        @Override
        public void schedule(int which, Schedule s) {
            if ("Radar".equals(s.getSourceID())) {
                String t = s.getScheduledSequence();
                // A single changed schedule is not applied directly. If the normal radar maximum
                // differs from the stored speedLimit, the whole list is requested again so
                // scheduleList recomputes every derived value together.
                if ("RST_normal".equals(t) && speedLimit != s.getDataRangeMaximum()) {
                    try {
                        communicator.requestScheduleList(which);
                    } catch(Exception ex) {
                        // A failed request is only logged as a warning; the stored values stay as
                        // they were until a later update.
                        Log.warn(LOG_ID, communicator.loggingTag, ex);
                    }
                }
            }
        }

        private void refreshSpeedLabel() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Puts the same bold number on the list row and the map detail card, then
                    // repaints the unit.
                    listComponent.speedLimitLabel.setText("<html><b>" + speedLimit + "</b></html>");
                    mapComponentSupport.setMessageLabel("<html><b>" + speedLimit + "</b></html>");
                    PowerUnitRadarSpeedTrailer.this.repaint();
                }
            });
        }

        @Override
        public void configurationVariable(String id, String value) {
            if (CONFIG_KEY_UNITS.equals(id)) {
                // An empty value is ignored, keeping "MPH" or the units received earlier.
                if(!"".equals(value)) {
                    speedUnits=value;
                }
            }
            if (CONFIG_KEY_RADAR_CONFIGURABLE.equals(id)) {
                radarGunIsConfigurable = "YES".equals(value);
            }
        }

        @Override
        public void nowPlaying(int boardNumber, Sequence message) {
            // The title "_blank" means the display is off. Every other sequence clears
            // poweredDown, and setStatusColor then stops forcing gray.
            poweredDown = "_blank".equals(message.getTitle());
            setStatusColor();
            // Labels are rewritten only while connected, so the not-connected or lost-power text
            // set elsewhere stays in place.
            if (PowerUnitRadarSpeedTrailer.this.isConnected()) {
                if (poweredDown) {
                    listComponent.statusLabel.setText("Radar & Display Off");
                    mapComponentSupport.setStatusLabel("Radar & Display Off");                    
                } else {
                    listComponent.statusLabel.setText(statusText);
                    mapComponentSupport.setStatusLabel(statusText);                    
                }
            }
            PowerUnitRadarSpeedTrailer.this.repaint();
        }

        @Override
        public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg) {
            // The flag is set on the callback's thread; the icon visibility change is posted to
            // the event thread.
            isSmartZoneSensor = msg.isSmartZoneSensor;
            SwingUtilities.invokeLater(() -> {
                listComponent.isSmartZoneSensorIconLabel.setVisible(isSmartZoneSensor);
                listComponent.repaint();
            });
        }

    }

    /**
     * Builds the unit's row in the list with a null layout and fixed pixel positions. It also
     * listens to its own resize events and mouse events, and to clicks on its status label.
     */
    private class ListComponent extends JComponent implements ComponentListener, MouseListener {

        private static final long serialVersionUID = 1L;
        private JLabel nameLabel;
        public  JLabel projectedRuntimeLabel;
        private JLabel patternLabel;
        private JLabel statusLabel;
        private JLabel descriptionLabel;
        private JLabel speedLimitLabel;        
        /**
         * Second-line components; setDisplayMode shows them together in every mode except 0 and
         * hides them in mode 0.
         */
        ArrayList<JComponent> row2 = new ArrayList<JComponent>();
        public  JLabel intensityControlLabel;
        private JLabel batterySparklineIcon;
        private Sparkline batterySparkline;

        private ImageIcon batteryIcon;
        public  JLabel voltageLabel;
        
        private Sparkline cellSparkline;
        private Sparkline gpsSparkline;
        private ImageIcon gpsIcon;
        private JLabel gpsSparklineIcon;
        
        private ImageIcon cellIcon;
        private JLabel cellSparklineIcon;
        
        /**
         * Each flag is flipped by clicking its icon. setDisplayMode copies these flags back after
         * it has made all of row2 visible.
         */
        private boolean showCellSparkline = false;
        private boolean showGpsSparkline = false;         
        private boolean showBatterySparkline = false;
        
        private ImageIcon isSmartZoneSensorIcon;
        private JLabel isSmartZoneSensorIconLabel;       
        
        private ImageIcon cellGenerationIcon;
        private JLabel cellGenerationLabel;        
        
        public ListComponent() {
            this.addComponentListener(this);
            this.addMouseListener(this);

            createGui();
        }
        
        /**
         * Every row2 member ends hidden because of the loop at the end, until setDisplayMode is
         * called with a mode other than 0.
         */
        private void createGui() {
            setLayout(null);

            setOpaque(true);
            setForeground(Color.white);
            setBackground(new Color(0x20,0x20,0x20));
            setBorder(BorderFactory.createLineBorder(Color.white));
            ATTHelperFuncs.setATTViewIfNeeded(unitData, this);

            nameLabel = new JLabel(unitData.id);
            add(nameLabel);
            nameLabel.setForeground(Color.WHITE);

            isSmartZoneSensorIcon = EasyIcon.getIcon("images/icon_SmartZone_sensor.png");
            isSmartZoneSensorIconLabel = new JLabel(isSmartZoneSensorIcon);
            add(isSmartZoneSensorIconLabel);
            isSmartZoneSensorIconLabel.setToolTipText(TR.get("The message-board has been set as a SmartZone sensor"));
            isSmartZoneSensorIconLabel.setVisible(false);

            // Shows "??" until scheduleList finds a normal radar schedule and refreshSpeedLabel
            // replaces the text.
            speedLimitLabel = new JLabel("<html><b>??</b></html>");
            add(speedLimitLabel);
            speedLimitLabel.setOpaque(true);
            speedLimitLabel.setForeground(Color.BLACK);
            speedLimitLabel.setBackground(Color.white);
            speedLimitLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1), BorderFactory.createLineBorder(Color.BLACK, 2)), BorderFactory.createLineBorder(Color.white, 2)));

            intensityControlLabel = new JLabel();
            add(intensityControlLabel);
            intensityControlLabel.setForeground(Color.WHITE);
            intensityControlLabel.setVisible(false);
            row2.add(intensityControlLabel);

            statusLabel = new JLabel("");
            add(statusLabel);
            statusLabel.setForeground(Color.WHITE);
            // The row's own mouse listener is also attached here, and mouseClicked tells
            // status-label clicks apart by event source.
            statusLabel.addMouseListener(this);

            patternLabel = new JLabel("");
            add(patternLabel);
            patternLabel.setForeground(Color.white);

            projectedRuntimeLabel = new JLabel();
            add(projectedRuntimeLabel);
            projectedRuntimeLabel.setForeground(Color.white);
            row2.add(projectedRuntimeLabel);

            voltageLabel = new JLabel("");
            add(voltageLabel);
            voltageLabel.setForeground(Color.white);

            // " MEID " and the value are added only when meid is neither null nor empty; a
            // description "North lot" with meid "A1" gives "North lot MEID A1".
            descriptionLabel = new JLabel(unitData.description + ((unitData.meid != null && !unitData.meid.isEmpty()) ? " MEID " + unitData.meid : ""));
            add(descriptionLabel);
            descriptionLabel.setForeground(Color.WHITE);
            descriptionLabel.setVisible(false);
            row2.add(descriptionLabel);

            cellSparkline = new Sparkline(0, 20, 8);
            add(cellSparkline);
            cellSparkline.setPreferredSize(new Dimension(8, 32));
            // Sparklines and their icons join row2 only on solar comm devices. On other devices
            // they are hidden here and the icons never become visible, so the click toggles are
            // out of reach.
            if (isSolarCommDevice()) {
                row2.add(cellSparkline);
            } else {
                cellSparkline.setVisible(false);
            }

            cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
            cellSparklineIcon = new JLabel(cellIcon);
            add(cellSparklineIcon);
            if (isSolarCommDevice()) {
                row2.add(cellSparklineIcon);
            } else {
                cellSparklineIcon.setVisible(false);
            }

            cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter((e) -> {
                // Flips the flag and applies it in one step, so the stored choice and the
                // sparkline's visibility stay equal.
                cellSparkline.setVisible(showCellSparkline = !showCellSparkline);
            }));
            cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));
            
            // Only generations 3, 4 and 5 have an icon. Any other value leaves cellGenerationIcon
            // null, so no label is added and layoutComponents skips the slot.
            if(unitData.cellGeneration>0) {
                if(unitData.cellGeneration==3) {cellGenerationIcon = EasyIcon.getIcon("images/icon_3g.png");}
                if(unitData.cellGeneration==4) {cellGenerationIcon = EasyIcon.getIcon("images/icon_4g.png");}
                if(unitData.cellGeneration==5) {cellGenerationIcon = EasyIcon.getIcon("images/icon_5g.png");}
                if(cellGenerationIcon!=null) {
                    cellGenerationLabel = new JLabel(cellGenerationIcon);
                    add(cellGenerationLabel);
                    row2.add(cellGenerationLabel);
                    if(unitData.cellGeneration==3) {cellGenerationLabel.setToolTipText(TR.get("The device has a 3G Cell Modem."));}
                    if(unitData.cellGeneration==4) {cellGenerationLabel.setToolTipText(TR.get("The device has a 4G Cell Modem."));}
                    if(unitData.cellGeneration==5) {cellGenerationLabel.setToolTipText(TR.get("The device has a 5G Cell Modem."));}
                }
            }
            

            gpsSparkline = new Sparkline(0, 14, 6);
            add(gpsSparkline);
            gpsSparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) {
                row2.add(gpsSparkline);
            } else {
                gpsSparkline.setVisible(false);
            }

            gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
            gpsSparklineIcon = new JLabel(gpsIcon);
            add(gpsSparklineIcon);
            if (isSolarCommDevice()) {
                row2.add(gpsSparklineIcon);
            } else {
                gpsSparklineIcon.setVisible(false);
            }

            gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
            gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter((e) -> {
                gpsSparkline.setVisible(showGpsSparkline = !showGpsSparkline);
            }));

            batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
            batterySparklineIcon = new JLabel(batteryIcon);
            add(batterySparklineIcon);
            if (isSolarCommDevice()) {
                row2.add(batterySparklineIcon);
            } else {
                batterySparklineIcon.setVisible(false);
            }

            batterySparkline = new Sparkline(10.7, 13.4, 12.5);
            add(batterySparkline);
            batterySparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) {
                row2.add(batterySparkline);
            } else {
                batterySparkline.setVisible(false);
            }

            batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter((e) -> {
                batterySparkline.setVisible(showBatterySparkline = !showBatterySparkline);
            }));
            batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));

            // Hides the whole second line, including members that were just made visible or added
            // above.
            for (JComponent c : row2) {
                c.setVisible(false);
            }
        
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(800, 48);
        }

        @Override
        public Dimension getPreferredSize() {
            // Mode 0 is 48 pixels high, mode 2 is 400 preferred and 640 at most, and any other
            // mode is 72; the width is 800 preferred and up to 5000.
            switch (listDisplayMode) {
                case 0: return new Dimension(800, 48);
                case 2: return new Dimension(800, 400);
                default: return new Dimension(800, 72);
            }
        }

        @Override
        public Dimension getMaximumSize() {
            switch (listDisplayMode) {
                case 0: return new Dimension(5000, 48);
                case 2: return new Dimension(5000, 640);
                default: return new Dimension(5000, 72);
            }
        }

        @Override
        public void componentResized(ComponentEvent event) {
            layoutComponents();
        }

        @Override
        public void doLayout() {
            layoutComponents();
        }

        /**
         * Places first-line labels at fixed offsets from the left inset plus 10 pixels: name at 0,
         * sensor icon at 380, status at 425, pattern at 575 and speed limit at 675. Runtime and
         * voltage are anchored to the right edge, and second-line items go 46 pixels below the top
         * inset.
         */
        private void layoutComponents() {
            int width = getWidth();
            int height = getHeight();

            Insets i = getInsets();
            final int h_padding = 10;
            final int v_padding = 16;
            final int second_line = 46;

            Dimension d = nameLabel.getPreferredSize();
            nameLabel.setBounds(i.left + h_padding, i.top + v_padding, d.width, d.height);
            d = isSmartZoneSensorIconLabel.getPreferredSize();
            isSmartZoneSensorIconLabel.setBounds(i.left + h_padding + 380, i.top + v_padding, d.width, d.height);
            d = statusLabel.getPreferredSize();
            statusLabel.setBounds(i.left + h_padding + 425, i.top + v_padding, d.width, d.height);
            d = intensityControlLabel.getPreferredSize();
            intensityControlLabel.setBounds(i.left + h_padding + 425, i.top + second_line, d.width, d.height);
            d = patternLabel.getPreferredSize();
            patternLabel.setBounds(i.left + h_padding + 575, i.top + v_padding, d.width, d.height);                
            d = speedLimitLabel.getPreferredSize();
            // Centered vertically inside the insets, plus one pixel. With a height of 72, insets
            // of 1 and a 30-pixel label: 1 + (72 - 1 - 1 - 30) / 2 + 1 = 22.
            speedLimitLabel.setBounds(i.left + h_padding + 675, i.top + (height - i.top - i.bottom-d.height)/2 + 1, d.width, d.height);
            d = projectedRuntimeLabel.getPreferredSize();
            // Right-aligned at a point 100 pixels left of the voltage label's right edge, so the
            // runtime sits in its own column.
            projectedRuntimeLabel.setBounds((width - 100 - i.right - 10) - d.width, i.top + v_padding, d.width, d.height);
            d = voltageLabel.getPreferredSize();
            voltageLabel.setBounds(width - i.right - 10 - d.width, i.top + v_padding, d.width, d.height);

            d = descriptionLabel.getPreferredSize();
            descriptionLabel.setBounds(i.left + h_padding, i.top + second_line, d.width, d.height);
            // Items are packed right to left from 8 pixels inside the right edge. Each icon always
            // takes a slot, but a sparkline takes one only while visible, so toggling a sparkline
            // shifts everything to its left. For an 800-pixel row with an 8-pixel battery
            // sparkline and a 24-pixel icon, the sparkline starts at 784 and the icon at 758.
            int x_pos = width - 8;

            if (batterySparkline.isVisible()) {
                d = batterySparkline.getPreferredSize();
                x_pos -= d.width;
                batterySparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }

            d = batterySparklineIcon.getPreferredSize();
            x_pos -= batteryIcon.getIconWidth() + 2;
            batterySparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

            if (gpsSparkline.isVisible()) {
                d = gpsSparkline.getPreferredSize();
                // The GPS and cell sparklines each take an extra 16-pixel gap, which the battery
                // sparkline does not.
                x_pos -= d.width + 2 * 8;
                gpsSparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }
            d = gpsSparklineIcon.getPreferredSize();
            x_pos -= gpsIcon.getIconWidth() + 2;
            gpsSparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);

            if (cellSparkline.isVisible()) {
                d = cellSparkline.getPreferredSize();
                x_pos -= d.width + 2 * 8;
                cellSparkline.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            }
            d = cellSparklineIcon.getPreferredSize();
            x_pos -= cellIcon.getIconWidth() + 2;
            cellSparklineIcon.setBounds(x_pos, i.top + second_line - 2, d.width, d.height);
            
            // The generation badge exists only when createGui found an icon, so
            // cellGenerationLabel is non-null exactly when this test passes.
            if(cellGenerationIcon!=null) {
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

            // The dark gray fill turns reddish while the unit is not connected to the server.
            if (unitConnectedToServer) {
                g.setColor(new Color(0x20, 0x20, 0x20));
            } else {
                g.setColor(new Color(0x40, 0x20, 0x20));
            }
            g.fillRect(0, 0, width, height);

            // Selection draws 4-pixel blue bars at both edges and a translucent blue wash over the
            // rest of the row.
            if (isSelected()) {
                g.setColor(new Color(0x30, 0x30, 0xff));
                g.fillRect(0, 0, 4, height);
                g.fillRect(width - 4, 0, 4, height);
                g.setColor(new Color(0x40, 0x40, 0xff, 0x20));
                g.fillRect(3, 0, width - 8, height - 1);
            }
        }

        // MouseListener Methods //
        @Override
        public void mouseClicked(MouseEvent ev) {          
            Object source = ev.getSource();
            int button = ev.getButton();
            int click_count = ev.getClickCount();

            // Status-label clicks open the not-connected dialog on a left click while disconnected
            // and never trigger the double-click action. Double left clicks elsewhere open the
            // unit's management, or show an alert when the server has no connection to the unit.
            if (source == statusLabel) {
                if (!unitConnectedToServer && button == MouseEvent.BUTTON1) {
                    UnitNotConnectedDialog dialog = new UnitNotConnectedDialog(null, page);
                    dialog.handle(CommandCenter.getSolarNetAccount(), PowerUnitRadarSpeedTrailer.this);
                }
            } else if (button == MouseEvent.BUTTON1 && click_count == 2) {
                if (isServerConnectedToUnit()) {
                    page.controlCenter.manageCmsUnit(unitData, true);
                } else {
                    CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
                }
            } 
        }

        @Override
        public void mouseEntered(MouseEvent ev) {
        }

        @Override
        public void mouseExited(MouseEvent ev) {
        }

        @Override
        public void mousePressed(MouseEvent ev) {
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            Object source = ev.getSource();
            // Every release toggles selection, except on the status label while disconnected,
            // where the click opens the dialog instead. A double click releases twice, so it
            // toggles selection twice and ends where it began.
            if (unitConnectedToServer || source != statusLabel) {
                setSelected(!isSelected());
                repaint();
            }
        }

        // ComponentListener Methods //
        @Override
        public void componentHidden(ComponentEvent event) {
        }

        @Override
        public void componentMoved(ComponentEvent event) {
        }

        @Override
        public void componentShown(ComponentEvent event) {
        }

    }
    
    
    /**
     * Map marker with two views: a pin icon, and a detail card with id, status, speed limit and
     * voltage. Selection and activity are taken from the outer unit.
     */
    public class MapComponent extends AbstractMapComponent {

        private static final long serialVersionUID = 1L;
        
        protected JLabel pinIconLabel;

        private JLabel idLabel;
        private JLabel statusLabel;
        private JLabel messageLabel;
        private JLabel voltageLabel; 

        private Box minimizeBar;
    
        /**
         * Children are built immediately on the event thread, or deferred with invokeLater from
         * any other thread. Until then the labels are null and getPreferredSize returns TINY.
         */
        public MapComponent() {
            Runnable r = ()->{
                createChildren();      
                setPinMode(true);
                registerComponentInstance();
            };
            if(SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }
        
        /**
         * SmartZoneMapComponent overrides this so that each kind of component registers in its own
         * slot of mapComponentSupport.
         */
        protected void registerComponentInstance() {
            mapComponentSupport.setMapComponent(this);           
        }

        @Override
        public boolean isActive() {
            return PowerUnitRadarSpeedTrailer.this.isActive();
        }
        
        @Override
        public void setSelected(boolean isSelected) {
            PowerUnitRadarSpeedTrailer.this.setSelected(isSelected);
        }

        @Override
        public boolean isSelected() {
            return PowerUnitRadarSpeedTrailer.this.isSelected();
        }
        
        @Override
        public void setPinMode(boolean isPinMode) {
            // Switches between the pin panel and the detail panel, then applies the same mode to
            // the markers of every attached unit.
            pinMode = isPinMode;
            pinContentPanel.setVisible(pinMode);
            detailContentPanel.setVisible(!pinMode);
            // Set pin mode for all attached PowerUnits
            for ( PowerUnit attachedUnit : getAttachedUnits() ) {
                // Picks the component of the same kind as this one on each attached unit, so
                // SmartZone markers only drive SmartZone markers.
                AbstractMapComponent mc = (this instanceof SmartZoneMapComponent) ? attachedUnit.getSmartZoneMapComponent() : attachedUnit.getMapComponent();
                if ( mc != null) {
                    mc.setPinMode(isPinMode);
                }
            }
            repaint();
        }

        @Override
        public JComponent getVisibleContentPanel() {
            if(pinMode) {
                return pinContentPanel;
            } else {
                return detailContentPanel;
            }
        }
        
        @Override
        public boolean isMouseCapturing() {
            return false;
        }

        /**
         * A plain double click, without Shift or Ctrl, opens the unit's management or shows an
         * alert when the server is not connected to the unit. Every other click goes to the base
         * handler.
         */
        protected void createChildren() {
            MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this)
            {
                @Override
                public void mouseClicked(MouseEvent ev)
                {
                    boolean wasHandled=false;
                    
                    if(!ev.isShiftDown() && !ev.isControlDown()) {
                        int clickCount = ev.getClickCount();
                        ev.getButton();
                        
                        if ( clickCount == 2) {
                            wasHandled=true;
                            if ( isServerConnectedToUnit() ) {
                                page.controlCenter.manageCmsUnit(unitData, true);
                            } else {
                                CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
                            }
                        }
                    }
                    if ( ! wasHandled ) {    
                        super.mouseClicked(ev);
                    }
                }
            };
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);
            
            // Both panels are added; setPinMode decides which one is visible, and
            // getVisibleContentPanel returns that one.
            pinContentPanel = new JPanel();
            pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.Y_AXIS));
            pinContentPanel.setOpaque(false);
            pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            addPinView(pinContentPanel);
            add(pinContentPanel);

            detailContentPanel = new JPanel();
            detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
            detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.Y_AXIS));
            detailContentPanel.setOpaque(false);
            detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            addDetailView(detailContentPanel);
            add(detailContentPanel);

        }

        protected void addPinView(Container container) {
            JLabel label;

            label = pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_rst.png"));
            label.setAlignmentX(0.5f);
            container.add(label);

            // pinComponent is the icon label itself in this view; the SmartZone subclass uses a
            // box here instead.
            pinComponent = label;
        }

        protected void addDetailView(Container container) {
            JLabel label;
            JPanel   panel;
            JButton button;

            minimizeBar = Box.createHorizontalBox();
            container.add(minimizeBar);
            minimizeBar.setAlignmentX(0.5f);
            minimizeBar.add(Box.createHorizontalGlue());
            button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
            minimizeBar.add(button);
            button.setBackground(new Color(0, 0, 0, 0));
            button.setBorder(null);
            button.setMargin(new java.awt.Insets(0, 0, 0, 0));
            button.setCursor(Cursor.getDefaultCursor());
            // The minimize button on the detail card returns the marker, and its attached units,
            // to pin mode.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    setPinMode(true);
                }
            });

            detailComponent = Box.createHorizontalBox();
            container.add(detailComponent);

            panel = new JPanel();
            panel.setOpaque(false);
            panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
            panel.setBackground(new Color(0, 0, 0, 0));
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            detailComponent.add(panel);

            label = idLabel = new JLabel(id);
            panel.add(label);
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);

            label = statusLabel = new JLabel("-");
            panel.add(label);
            label.setAlignmentX(0.5f);

            label = messageLabel = new JLabel("???", JLabel.CENTER);
            panel.add(label);
            label.setForeground(Color.BLACK);
            label.setBackground(Color.white);
            label.setOpaque(true);
            label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 1), BorderFactory.createLineBorder(Color.BLACK, 2)), BorderFactory.createLineBorder(Color.white, 2)));
            // The maximum size is fixed to the preferred size of the "???" placeholder, so
            // BoxLayout does not stretch the label across the card.
            label.setMaximumSize(label.getPreferredSize());
            label.setAlignmentX(0.5f);

            label = voltageLabel = new JLabel("-");
            panel.add(label);
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize() {
            // Adds room below the content for the arrow: 11 pixels in pin mode and 20 in detail
            // mode, the same amounts paintComponent takes off the height. Inactive or
            // not-yet-built components report TINY.
            if(isActive() && getComponentCount()>0) {
                Dimension basic = super.getPreferredSize();
                return new Dimension(basic.width, basic.height+(pinMode?11:20));
            } else {
                return TINY;
            }
        }
        
        @Override
        public void paint(Graphics g) {
            // Inactive markers paint nothing, children included.
            if ( ! isActive() ) {
                return;
            }
            super.paint(g);
        }
        
        @Override
        public void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            // Body height excludes the arrow strip. For example, in pin mode with width 40 and
            // total height 51, the circle is 37 by 40 and the arrow points are (14, 38), (23, 38)
            // and (18, 51).
            int height = getHeight()- (pinMode?11:20);

            Area area;
            if(pinMode) {
                Ellipse2D.Double circle = new Ellipse2D.Double(0,0,width-3,height);
                Polygon arrow = new Polygon();
                arrow.addPoint((width-2)/2-4-1,height-2);
                arrow.addPoint((width-2)/2+4,height-2);
                arrow.addPoint((width-2)/2-1,height+11);
                
                Area circ_area = new Area(circle);
                Area arrow_area = new Area(arrow);
                arrow_area.subtract(circ_area);
                
                area = circ_area;
                area.add(arrow_area);
            } else {
                RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0,0,width-1,height,10,10);
                Polygon arrow = new Polygon();
                arrow.addPoint(width/2-8,height);
                arrow.addPoint(width/2+8,height);
                arrow.addPoint(width/2,height+20);
                
                area = new Area(rect);
                area.add(new Area(arrow));
            }

            if(pinMode) {
                // Pins are filled with the unit's status color, or the selection color when
                // selected. The detail card uses the fixed selected or unselected backgrounds.
                g.setColor(isSelected()?SELECTED_BACKGROUND:(statusColor!=null?statusColor:UNSELECTED_BACKGROUND));
            } else {
                g.setColor(isSelected()?SELECTED_BACKGROUND:UNSELECTED_BACKGROUND);
            }
            g.fill(area);
            g.setColor(isSelected()?SELECTED_COLOR:UNSELECTED_COLOR);
            g.draw(area);
        }
        
        @Override
        public void setStatusLabel(String string, Color color, boolean visible) {
            // The label setters do nothing until createChildren has created the labels, which can
            // be later than construction when children are built through invokeLater.
            if(statusLabel!=null) {
                statusLabel.setText(string);
                statusLabel.setForeground(color);
                statusLabel.setVisible(visible);
                repaint();
            }
        }

        @Override
        public void setStatusLabel(String string) {
            if(statusLabel!=null) {
                statusLabel.setText(string);
                repaint();
            }
        }

        @Override
        public void setStatusLabelForegroundColor(Color color) {
            if(statusLabel!=null) {
                statusLabel.setForeground(color);
                repaint();
            }
        }
        
        @Override
        public void setMessageLabel(String string, Color color, boolean visible) {
            if(messageLabel!=null) {
                messageLabel.setText(string);
                messageLabel.setForeground(color);
                messageLabel.setVisible(visible);
                repaint();
            }
        }        
        
        @Override
        public void setMessageLabel(String string) {
            if(messageLabel!=null) {
                messageLabel.setText(string);
                repaint();
            }
        } 

        @Override
        public void setVoltageLabel(String string, Color color, boolean visible) {
            if(voltageLabel!=null) {
                voltageLabel.setText(string);
                voltageLabel.setForeground(color);
                voltageLabel.setVisible(visible);
                repaint();
            }
        }
        
        @Override
        public void setVoltageLabel() {
            // Builds HTML from the shared fields. Volts are colored green, amber or red at the
            // same 12 V and 11 V thresholds as the list. For 11.4 V and a runtime of 100, the
            // result is "11.4V" in #CC9900 followed by ", Estimated Runtime: Infinity"; a runtime
            // of 12.3 gives "Estimated Runtime: 12 days".
            String volts = "";
            String projection = "";
            if(batteryVoltage>0) {
                String c = "#00FF00";
                if(batteryVoltage<12) c = "#CC9900";
                if(batteryVoltage<11) c = "#CC0000";
                volts = String.format("<font color=\"%s\">%1.1fV</font>",c,batteryVoltage);
            }
            if(projectedRuntime>0) {
                if(projectedRuntime>90) {
                    projection="Estimated Runtime: Infinity";
                } else {
                    projection=String.format("Estimated Runtime: %1.0f days",projectedRuntime);
                }
                // The comma separator is added only when a voltage part precedes the runtime text.
                if(!"".equals(volts)) {
                    projection = ", " + projection;
                }
            }
            voltageLabel.setText("<html>"+volts+projection+"</html>");
        }    

        @Override
        public void setIdLabel(String label) {
            idLabel.setText(label);
        }


    }//MapComponent
    
    
    /**
     * SmartZone map variant. It is drawn by SmartZoneMapDrawUtil around whichever panel is
     * visible, with an arrow pointing at (xArrow, yArrow), and it records where painting placed
     * its origin.
     */
    public class SmartZoneMapComponent extends MapComponent {

        private static final long serialVersionUID = 1L;

        private int xArrow;
        private int yArrow;

        private int xOffset;
        private int yOffset;
        
        /**
         * Has no initializer, so the value addPinView assigns while the super constructor runs is
         * not reset afterward.
         */
        private JComponent pinSubComponent;

        public SmartZoneMapComponent() {
            // The MapComponent constructor calls the overridden createChildren and
            // registerComponentInstance, which register this instance as the SmartZone component.
            super();
        }
        
        @Override
        protected void registerComponentInstance() {
            mapComponentSupport.setSmartZoneMapComponent(this);           
        }
        
        @Override
        public boolean isMouseCapturing() {
            return smartZoneMapPage.isMouseCapturing();
        }
        
        @Override
        protected void createChildren() {
            // The mouse handler goes on both content panels instead of the component itself, and
            // there is no double-click shortcut here.
            MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);

            pinContentPanel = new JPanel();
            pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.Y_AXIS));
            pinContentPanel.setOpaque(false);
            pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            pinContentPanel.addMouseListener(mouseHandler);
            pinContentPanel.addMouseMotionListener(mouseHandler);
            addPinView(pinContentPanel);
            add(pinContentPanel);

            detailContentPanel = new JPanel();
            detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.Y_AXIS));
            detailContentPanel.setOpaque(false);
            detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);
            detailContentPanel.addMouseListener(mouseHandler);
            detailContentPanel.addMouseMotionListener(mouseHandler);
            addDetailView(detailContentPanel);
            add(detailContentPanel);
        }

        @Override
        protected void addPinView(Container container) {
            JLabel label; 

            // The pin is a vertical box holding the unit id and a sub-container, which
            // getSubComponentContainer returns for other content to be placed inside.
            pinComponent = Box.createVerticalBox();
            container.add(pinComponent);

            label = pinIconLabel = new JLabel(id);
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
            label.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));
            pinComponent.add(label);

            pinSubComponent = new JPanel();
            pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.Y_AXIS));
            pinSubComponent.setOpaque(false);
            pinComponent.add(pinSubComponent);
        }

        @Override
        public JComponent getSubComponentContainer() {
            return pinSubComponent;        
        }

        @Override
        public Dimension getPreferredSize() {
            if (isActive() && getComponentCount() > 0) {
                JComponent content = null;
                if ( pinContentPanel.isVisible()) {
                    content = pinContentPanel;
                }
                // If both panels were visible the detail panel would win; the arrow position is
                // part of the size calculation.
                if ( detailContentPanel.isVisible()) {
                    content = detailContentPanel;
                }
                return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
            } else {
                return TINY;
            }
        }

        @Override
        public void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D)gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            JComponent childComponent = null;
            if ( pinContentPanel.isVisible()) {
                childComponent = pinContentPanel;
            }
            if ( detailContentPanel.isVisible()) {
                childComponent = detailContentPanel;
            }

            // The returned point is the origin used for this paint; it is stored so that
            // getPositionOffset reports it.
            Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, isSelected(), xArrow, yArrow, statusColor);
            xOffset = effectiveZeroPoint.x;
            yOffset = effectiveZeroPoint.y;
        }

        @Override
        public Point getPositionOffset() {
            return new Point(xOffset, yOffset);
        }

        @Override
        public void setPositionOffset(int x, int y) {
            xOffset = x;
            yOffset = y;
        }
        
        @Override
        public Point getArrowPosition() {
            return new Point(xArrow, yArrow);
        }

        @Override
        public void setArrowPosition(int x, int y) {
            xArrow = x;
            yArrow = y;
        }
        
        @Override
        public void savePositionHint() {
            // Records the arrow point on the SmartZone page, keyed by solarnetID.
            smartZoneMapPage.addPowerUnitLocationHint(solarnetID, new Point(xArrow, yArrow));
        }
    }
    
    @Override
    public void makeInitialRequests() throws IOException {
        super.makeInitialRequests();
        // The answers arrive in Manager.message, which stores the refresh and flash rates.
        communicator.requestMessage("", "RST_normal");
        communicator.requestMessage("", "RST_flashing");
        communicator.requestMessage("", "RST_max_flashing");
        communicator.requestMessage("", "RST_alternating");

        // Board 0's schedule list feeds Manager.scheduleList, which sets the speed limit and the
        // extreme-speed settings.
        communicator.requestScheduleList(0);
        
        communicator.requestConfigurationVariable(CONFIG_KEY_UNITS);
        communicator.requestConfigurationVariable(CONFIG_KEY_RADAR_CONFIGURABLE);
        
        // The currently displayed sequence reaches nowPlaying, which sets poweredDown. An
        // IOException from any request here propagates, and the requests after it are not sent.
        communicator.requestCurrentlyDisplayingMessage(0);
        
        communicator.requestDopplerRadarFeature();
        communicator.requestUnitIsSmartZoneSensor();
    }

}//PowerUnitRadarSpeedTrailer
