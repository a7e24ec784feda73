/*
 * Shows one arrow-board unit in two Swing views, a row on a list page and a marker on a map page,
 * and keeps both up to date from the unit's reports. An inner Manager listens on the
 * MessageBoardCommunicator and turns battery, runtime, status, pattern, intensity and antenna
 * reports into label text, colors, sparkline data and tinted icons held by ListComponent and
 * MapComponent. Outer fields such as pattern, statusCode, statusColor, statusText and selected are
 * written by those callbacks or by the pages and read when the components paint. Both components
 * build their child widgets in tasks queued on the Swing event thread, so anything touching their
 * labels assumes those tasks have run. Selection, list display mode and map pin mode come in from
 * the pages and decide which children are visible.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Container;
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
import javax.swing.SwingUtilities;

public final class PowerUnitArrowBoard extends PowerUnit {
    /**
     * Page that hosts the list row; setSelected tells it when this unit is selected or unselected.
     */
    private final PowerUnitArrowBoardPage listPage;


    // for battery label
    private static final Color AMBER = new Color(0xbf,0xa9,0x00);
    private static final Color GREEN = new Color(0x00,0xa0,0x00);
    private static final Color RED = new Color(0xa0,0x00,0x00);
    
    /**
     * Tag passed to Log.error when the initial requests throw.
     */
    private static final String LOG_ID = "AB_UNIT";
    
    /**
     * Indexed by the pattern number from Manager.pattern, so a reported pattern must be -1 or a
     * valid index into this array.
     */
    static public final String[] PATTERN_NAMES = ArrowBoardPatterns.PATTERN_NAMES;
    
    /**
     * Returned as is by getSupportedNotifications, so every caller gets this same set instance.
     */
    private final static Set<String>SUPPORTED_NOTIFICATIONS = new HashSet<String>(Arrays.asList(new String[] {
        "Short Projected Runtime",
        "Low Battery Voltage",
        "Message Changes",
        "Unit Moves",
        "Lost Communication with Unit",
    }));
    

    private final ListComponent listComponent;
    private final MapComponent mapComponent;
    /**
     * Created before the two components; its constructor registers it with the communicator at
     * once.
     */
    private final Manager manager;
    /**
     * Stays -1 until the first pattern report; -1 makes the list show its placeholder text instead
     * of a pattern name.
     */
    public int pattern = -1;
    /**
     * Null until the first status description; while null, the pinned map marker uses
     * UNSELECTED_BACKGROUND.
     */
    private Color statusColor;
    /**
     * Set from operationStatus; the value -2 paints the list row purple.
     */
    private int statusCode;
    private boolean selected;
    /**
     * Kept so unitConnectedToServer can put the last status back into both status labels after a
     * reconnect.
     */
    public String statusText = "";

    /**
     * Runtime from the last projectedRuntime report, in days as the map label shows it.
     */
    public double projectedRuntime;
    
    public PowerUnitArrowBoard(MapPage mapPage, PowerUnitArrowBoardPage listPage, UnitData d, MessageBoardCommunicator comm) {
        super(mapPage, d, comm);
        this.listPage = listPage;
        manager = new Manager(comm, true);
        listComponent = new ListComponent();
        mapComponent = new MapComponent();
    }
    
    /**
     * Runs the superclass requests first, then asks for operating status at index 0, the arrow
     * pattern and the intensity mode; an exception is logged and the requests after it are not
     * sent.
     */
    @Override
    public void makeInitialRequests() {
        try {
            super.makeInitialRequests();
            communicator.requestOperatingStatus(0);
            communicator.requestArrowPattern();
            communicator.requestArrowBoardIntensityControl();
        } catch (Exception ex) {
            Log.error(LOG_ID, ex);
        }
    }
    
    @Override
    public JComponent getListComponent() {
        return listComponent;
    }
    
    @Override
    public JComponent getMapComponent() {
        return mapComponent;
    }
    
    @Override
    public void setPinMode(boolean b) {
        mapComponent.setPinMode(b);
    }
    
    /**
     * Keeps both pages in step: the list page and the map page each get a select or unselect call,
     * and both views are repainted so the highlight changes everywhere at once.
     */
    @Override
    public void setSelected(boolean s) {
        selected = s;
        if (selected) {
            listPage.selectUnit(this);
        } else {
            listPage.unselectUnit(this);
        }
        listComponent.repaint();
        
        if (selected) {
            mapPage.selectUnit(this);
        } else {
            mapPage.unselectUnit(this);
        }
        // The whole main map is repainted because the marker's fill and outline colors depend on
        // selected.
        mapPage.mapKit.getMainMap().repaint();
    }
    
    /**
     * Receives the unit's reports and updates the list and map components.
     */
    private class Manager extends MessageBoardManager {
        /**
         * Registers itself on the communicator, so report callbacks can start as soon as this
         * constructor returns.
         */
        public Manager(MessageBoardCommunicator comm, boolean invokeInSwing) {
            super(comm, true);
            comm.addListener(this);
        }

        /* @see com.seltanex.commandcenter.MessageBoardManager#batteryVoltage(double) */
        @Override
        public void batteryVoltage(double voltage) {

            // One decimal place, e.g. 12.34 becomes "12.3V". The list color is green from 12 V up,
            // yellow below 12 and red below 11, so 11.5 V is yellow.
            String volts = String.format("%1.1fV", voltage);
            // The map label only becomes visible while the marker is expanded, as setLabelTo
            // checks pin mode.
            setLabelTo(mapComponent.voltageLabel, volts, Color.white, true);
            Color c = Color.green;
            if (voltage < 12) c = Color.yellow;
            if (voltage < 11) c = Color.red;
            listComponent.voltageLabel.setText(volts);
            listComponent.voltageLabel.setForeground(c);
        }

        /* @see com.seltanex.commandcenter.MessageBoardManager#projectedRuntime(double) */
        @Override
        public void projectedRuntime(double runtime) {
            projectedRuntime = runtime;
            // Over 90 shows as infinity; e.g. 45.6 shows "46" in the list and "Estimated Runtime:
            // 46 days" on the map; zero or negative shows N/A. The map text reuses the map voltage
            // label, so the later of a voltage or runtime report decides what it shows.
            if (runtime > 90) {
                listComponent.projectedRuntimeLabel.setText("\u221e");
                setLabelTo(mapComponent.voltageLabel, String.format("Estimated Runtime: Infinity"), Color.white, true);
            } else if (runtime > 0 ) {
                listComponent.projectedRuntimeLabel.setText(String.format("%1.0f", runtime));
                setLabelTo(mapComponent.voltageLabel, String.format("Estimated Runtime: %1.0f days", runtime), Color.white, true);
            } else {
                listComponent.projectedRuntimeLabel.setText("N/A");
                setLabelTo(mapComponent.voltageLabel, String.format("Estimated Runtime: N/A"), Color.white, true);
            }

        }
        

        /* @see com.seltanex.commandcenter.MessageBoardManager#batteryHistory(double[]) */
        @Override
        public void batteryHistory(double[] history) {
            // The whole history goes to the sparkline, but only the newest readings decide the
            // icon color.
            listComponent.batterySparkline.setData(history);
            
            int color = 0;
            // Takes at most the last 30 readings; e.g. 50 readings copy entries 20 to 49, and 10
            // readings copy all ten.
            double[] history_for_color_coding = new double[Math.min(history.length, 30)];
            System.arraycopy(history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length);
            
            // Fraction of the recent readings above 12.35, as computed by Utilities with the extra
            // 8.0 argument.
            double above = Utilities.calculateFractionAboveThreshold(history_for_color_coding, 12.35, 8.0);
            // Green needs more than two readings, the newest ones above 8 and over 94% of recent
            // readings above the threshold; amber needs at least 70%; anything less is red.
            if (history.length > 2 && history[history.length-1] > 8 && history[history.length-2] > 8 && history[history.length-2] > 8 && above > 0.94) {
                color = 2;
            } else if (above >= 0.7) {
                color = 1;
            }

            if (color == 2) {
                // The battery icon is tinted by filterImage with an RGB triple: green here, amber
                // and red in the other branches.
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 0, 192, 0)));
            } else if (color == 1) {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 251, 210, 1)));
            } else {
                listComponent.batterySparklineIcon.setIcon(new ImageIcon(EasyIcon.filterImage(listComponent.batteryIcon, 192, 0, 0)));
            }
        }

        /* @see com.seltanex.commandcenter.MessageBoardManager#operationStatus(int, int) */
        @Override
        public void operationStatus(int which, int status) {
            // Only the status value is kept; which is not used here.
            statusCode = status;
            repaint();
        }

        /* @see com.seltanex.commandcenter.MessageBoardManager#statusDescription(java.lang.String, int) */
        @Override
        public void statusDescription(String status, int severity) {
            // statusText is set at once on the calling thread, while the color and label changes
            // wait for the Swing thread.
            statusText = status;
            SwingUtilities.invokeLater(() -> {
                setStatusColor(severity);

                listComponent.statusLabel.setText(status);
                mapComponent.statusLabel.setText(status);
                repaint();
            });
        }

        /* @see com.seltanex.commandcenter.MessageBoardManager#pattern(int) */
        @Override
        public void pattern(int p) {
        	// All of the pattern update runs on the Swing thread, so pattern is written there too.
        	SwingUtilities.invokeLater(() -> {
                pattern = p;
                mapComponent.preview.setPattern(pattern);
                listComponent.patternPreview.setPattern(pattern);
                // -1 means no pattern is known; any other value is looked up in PATTERN_NAMES.
                if (pattern != -1) {
                    listComponent.patternLabel.setText(PATTERN_NAMES[pattern]);
                } else {
                    listComponent.patternLabel.setText("Unkown");
                }
                listComponent.patternLabel.repaint();
                listComponent.repaint();
        	});
        }

        @Override
        public void arrowBoardIntensityControl(int i) {
            // 0 means photosensor control, 1 to 10 a manual level shown with its number, e.g.
            // "Manual Intensity (7)"; every other value is shown as unknown in orange.
            if (i == 0) {
                // automatic, photosensor
                listComponent.intensityControlLabel.setText(TR.get("Automatic Intensity"));
                listComponent.intensityControlLabel.setForeground(Color.WHITE);
            } else if ((i > 0) && (i <= 10)) {
                listComponent.intensityControlLabel.setText(TR.get("Manual Intensity")+" ("+i+")");
                listComponent.intensityControlLabel.setForeground(Color.YELLOW);
            } else {
                // unknown
                listComponent.intensityControlLabel.setText(TR.get("[Unknown]"));
                listComponent.intensityControlLabel.setForeground(Color.ORANGE);
            }
        }

        /**
         * Set this unit's battery voltage and update label.
         * @param batteryVoltage Battery voltage in volts.
         */
        @Override
        public void energyData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage) {
            // Only the battery voltage is used; consumption and solar values are ignored here.
            PowerUnitArrowBoard.this.batteryVoltage = batteryVoltage;
            setBatteryVoltageLabel();
            repaint();
        }
        
        @Override
        public void batteryInfo(MsgBatteryInfo msg) {
            // Same voltage path as energyData, plus the min/max range when present.
            PowerUnitArrowBoard.this.batteryVoltage = msg.currentVoltage;
            setBatteryVoltageLabel();

            // Only show the min/max range when a maximum voltage was reported
            if (msg.maxVoltage > 0) {
                SwingUtilities.invokeLater(() -> {
                    // e.g. min 11.84 and max 13.91 show "(11.8 - 13.9)".
                    listComponent.voltageRangeLabel.setText(String.format("(%.1f - %.1f)", msg.minVoltage, msg.maxVoltage));
                });
            }
        }
        
        /**
         * Colors by band: above 10 and below 12 red, 12 up to 12.6 amber, 12.6 up to 14.6 green,
         * anything else above 0 white. E.g. 12.3 V is amber, 9.8 V and 15 V are white.
         */
        private void setBatteryVoltageLabel() {
            // Choose color based on current voltage
            if( batteryVoltage > 0 ) {
                if (10.0 < batteryVoltage && batteryVoltage < 12.0) {
                    listComponent.voltageLabel.setForeground(RED);
                } else if (12.0 <= batteryVoltage && batteryVoltage < 12.6) {
                    listComponent.voltageLabel.setForeground(AMBER);
                } else if (12.6 <= batteryVoltage && batteryVoltage < 14.6) {
                    listComponent.voltageLabel.setForeground(GREEN);
                } else{
                    listComponent.voltageLabel.setForeground(Color.WHITE);
                }
            }
            // A voltage of 0 or below keeps the previous color
            listComponent.voltageLabel.setText(String.format("%.1fV", batteryVoltage));
            repaint();
        }
        
        @Override
        public void antennaHistory(MsgAntennaHistory msg) {
          // Without cell data nothing is updated, including the GPS sparkline further down.
          if( msg.cell_strength==null )
          return;

          listComponent.cellSparkline.setData(msg.cell_strength);

          int color = 0;
          // Cell strength uses threshold 8: green needs over two samples, the newest above 8 and
          // over 95% above; amber needs over 60%.
          double above = Utilities.calculateFractionAboveThreshold(msg.cell_strength, 8);
          if (msg.cell_strength.length > 2 && msg.cell_strength[msg.cell_strength.length-1] > 8 && msg.cell_strength[msg.cell_strength.length-2] > 8 && msg.cell_strength[msg.cell_strength.length-2] > 8 && above > 0.95) {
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

          // GPS needs both arrays; the loop below reads gps_strength at every index of
          // gps_satellite_count, so it must be at least as long.
          if( msg.gps_satellite_count==null ||
              msg.gps_strength==null )
          return;

          // Each sample is satellite count plus (strength - 30) / 10 in integer division; e.g. 7
          // satellites at strength 45 give 7 + 1 = 8, and strength 25 gives 7 + 0 because Java
          // truncates toward zero.
          int[] gps = new int[msg.gps_satellite_count.length];
          for( int i=0; i < msg.gps_satellite_count.length; ++i ) {
          gps[i] = msg.gps_satellite_count[i] + (msg.gps_strength[i]-30)/10; 
          }
          listComponent.gpsSparkline.setData(gps);
          color = 0;
          // GPS uses threshold 6: green needs over 90% above it plus the newest samples above 6;
          // amber needs over 50%.
          above = Utilities.calculateFractionAboveThreshold(gps, 6);
          if (gps.length > 2 && gps[gps.length-1] > 6 && gps[gps.length-2] > 6 && gps[gps.length-2] > 6 && above > 0.9) {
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
     * The unit's row on the list page: children are placed by hand in layoutComponents, and a
     * mouse release toggles selection.
     */
    private class ListComponent extends JComponent implements ComponentListener, MouseListener {
        private static final long serialVersionUID = 1L;
        private JLabel nameLabel;
        private JLabel patternLabel;
        private JLabel statusLabel;
        public JLabel voltageLabel;
        private ArrowBoardPanel patternPreview;
        private JLabel descriptionLabel;
        public    JLabel projectedRuntimeLabel;
        public    JLabel voltageRangeLabel;
        public    JLabel intensityControlLabel;
        /**
         * Items shown only when the display mode is not 0; filled in createGui and switched by
         * setDisplayMode.
         */
        ArrayList<JComponent> row2 = new ArrayList<JComponent>();
        private JLabel batterySparklineIcon;
        private Sparkline batterySparkline;
        private ImageIcon batteryIcon;
        private Sparkline cellSparkline;
        private Sparkline gpsSparkline;
        private ImageIcon gpsIcon;
        private JLabel gpsSparklineIcon;
        private ImageIcon cellIcon;
        private JLabel cellSparklineIcon;
        /**
         * Toggled by clicks on the matching icons and reapplied by setDisplayMode, so a sparkline
         * keeps its open or closed state across mode changes.
         */
        private boolean showCellSparkline = false;
        private boolean showGpsSparkline = false;
        private boolean showBatterySparkline = false;
        /**
         * Guards createGui, which may be reached from both the queued task and layoutComponents
         * and must add its children only once.
         */
        private boolean createdGui = false;

        public ListComponent(){
            addComponentListener(this);
            addMouseListener(this);
            // create the subcomponents on the Swing thread as soon as possible
            SwingUtilities.invokeLater(this::ensureGuiExists);
        }

        private void ensureGuiExists() {
            if(createdGui) {
                return;
            }
            createdGui = true;
            createGui();
        }
        
        private void createGui() {
            // No layout manager; layoutComponents sets every child's bounds.
            setLayout(null);

            setOpaque(true);
            setForeground(Color.white);
            setBackground(new Color(0x10, 0x10, 0x10));
            setBorder(BorderFactory.createLineBorder(Color.white));
            
            ATTHelperFuncs.setATTViewIfNeeded(unitData, this);

            nameLabel = new JLabel(unitData.id);
            add(nameLabel);
            nameLabel.setForeground(Color.WHITE);

            descriptionLabel = new JLabel(unitData.description);
            add(descriptionLabel);
            descriptionLabel.setForeground(Color.WHITE);
            // Created hidden; nothing below makes it visible again.
            descriptionLabel.setVisible(false);
            

            statusLabel = new JLabel("");
            add(statusLabel);
            statusLabel.setForeground(Color.WHITE);
            
            patternLabel = new JLabel("");
            add(patternLabel);
            patternLabel.setForeground(Color.white);
            
            
            patternPreview = new ArrowBoardPanel(true);
            add(patternPreview);
            // Hidden until setDisplayMode switches to a mode other than 0.
            patternPreview.setVisible(false);
            
            projectedRuntimeLabel = new JLabel();
            add(projectedRuntimeLabel);
            projectedRuntimeLabel.setForeground(Color.white);
            
            
            voltageLabel = new JLabel("");
            add(voltageLabel);
            voltageLabel.setForeground(Color.white);

            voltageRangeLabel = new JLabel("");
            add(voltageRangeLabel);
            voltageRangeLabel.setForeground(Color.white);
            voltageRangeLabel.setToolTipText(TR.get("The minimum and maximum battery voltage readings over the last 24 hours."));
            
            intensityControlLabel = new JLabel();
            add(intensityControlLabel);
            intensityControlLabel.setForeground(Color.WHITE);
            intensityControlLabel.setVisible(false);
            row2.add(intensityControlLabel);
            
            cellSparkline = new Sparkline(0.0, 20.0, 8.0);
            add(cellSparkline);
            cellSparkline.setPreferredSize(new Dimension(8, 32));
            // Sparklines and their icons join row2 only for solar comm devices; for other units
            // they are hidden and never added, so setDisplayMode never shows the icons.
            if(isSolarCommDevice()) {
                row2.add(cellSparkline);
            } else {
                cellSparkline.setVisible(false);
            }

            cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
            cellSparklineIcon = new JLabel(cellIcon);
            add(cellSparklineIcon);
            if(isSolarCommDevice()) {
                row2.add(cellSparklineIcon);
            } else {
                cellSparklineIcon.setVisible(false);
            }
            cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter(a -> {
                // The assignment flips the flag and the new value sets visibility in one step.
                cellSparkline.setVisible(showCellSparkline = !showCellSparkline);
            }));
            cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));

            gpsSparkline = new Sparkline(0.0, 14.0, 6.0);
            add(gpsSparkline);
            gpsSparkline.setPreferredSize(new Dimension(8, 32));
            if(isSolarCommDevice()) {
                row2.add(gpsSparkline);
            } else {
                gpsSparkline.setVisible(false);
            }

            gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
            gpsSparklineIcon = new JLabel(gpsIcon);
            add(gpsSparklineIcon);
            if(isSolarCommDevice()) {
                row2.add(gpsSparklineIcon);
            } else {
                gpsSparklineIcon.setVisible(false);
            }
            gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
            gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter(a -> {
                gpsSparkline.setVisible(showGpsSparkline = !showGpsSparkline);
            }));

            batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
            batterySparklineIcon = new JLabel(batteryIcon);
            add(batterySparklineIcon);
            if(isSolarCommDevice()) {
                row2.add(batterySparklineIcon);
            } else {
                batterySparklineIcon.setVisible(false);
            }
            
            batterySparkline = new Sparkline(10.7, 13.4, 12.5);
            add(batterySparkline);
            batterySparkline.setPreferredSize(new Dimension(8, 32));
            if(isSolarCommDevice()) {
                row2.add(batterySparkline);
            } else {
                batterySparkline.setVisible(false);
            }
            // Clicking the battery icon opens or closes the battery sparkline, like the cell and
            // GPS icons.
            batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter(a -> {
                batterySparkline.setVisible(showBatterySparkline = !showBatterySparkline);
            }));
            batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));
            
         // Make them all hidden until we're in two-row mode
            for(JComponent c : row2) {
                c.setVisible(false);
            }
        }
        
        @Override
        public Dimension getMinimumSize() {
            return new Dimension(100,48);
        }
        
        @Override
        public Dimension getPreferredSize(){
            // 0 is the single line mode, 2 the big mode
            switch(listDisplayMode) {
            case 0:
                return new Dimension(100,48);
            case 2:
                return new Dimension(100,400);
            default:
                return new Dimension(100,72);
            }
        }
        
        @Override
        public Dimension getMaximumSize(){
            // The 5000 width lets the row stretch across its container; heights follow the
            // preferred ones except that mode 2 may grow to 640.
            switch(listDisplayMode) {
            case 0:
                return new Dimension(5000,48);
            case 2:
                return new Dimension(5000,640);
            default:                
                return new Dimension(5000,72);
            }
        }

        /* @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent) */
        @Override
        public void componentResized(ComponentEvent arg0) {
            layoutComponents();
        }
        
        @Override
        public void doLayout() {
            layoutComponents();
        }
        
        private void layoutComponents() {
            // Layout can run before the queued createGui task, so the children are built here if
            // needed.
            ensureGuiExists();
            int width = getWidth();
            int height = getHeight();
            
            Insets i = getInsets();
            Dimension d;
            
            int h_padding = 10;
            int v_padding = 16;
            int second_line = v_padding + 30;
            
            // Below 1200 px the left-side offsets scale with the width; e.g. at 900 px the factor
            // is 0.75, putting status at 262 and pattern at 450 instead of 350 and 600.
            boolean needAdjustment = width < 1200;
            double widthAdjustment = width / 1200.0;
            
            // Always put the name label at the upper left corner.
            d = nameLabel.getPreferredSize();
            nameLabel.setBounds(i.left+h_padding, i.top+v_padding, d.width, d.height);
            
            d = descriptionLabel.getPreferredSize();
            descriptionLabel.setBounds(i.left+h_padding, i.top+second_line, d.width, d.height);
            
            d = statusLabel.getPreferredSize();
            int offset = (needAdjustment)? (int)(widthAdjustment * 350) : 350;
            statusLabel.setBounds(i.left+h_padding+offset, i.top+v_padding, d.width, d.height);
            
            d = intensityControlLabel.getPreferredSize();
            intensityControlLabel.setBounds(i.left+h_padding+offset, i.top+second_line, d.width, d.height);
            
            d = patternLabel.getPreferredSize();
            offset = (needAdjustment)? (int)(widthAdjustment * 600) : 600;
            patternLabel.setBounds(i.left+h_padding+offset, i.top+v_padding, d.width, d.height);
            
            d = patternPreview.getPreferredSize();

            // Centers the preview vertically; e.g. height 72, 1 px insets and a 40 px preview give
            // (72 - 2 - 40) / 2 + 1 = 16, so y is 17.
            patternPreview.setBounds(i.left+h_padding+offset, i.top + ( ( (height - i.top - i.bottom - d.height) / 2 ) +1 ), d.width, d.height);
            
            d = projectedRuntimeLabel.getPreferredSize();
            // Scaled by the square of the factor with a floor of 120; at 900 px, 0.5625 * 200 =
            // 112, so 120 is used.
            offset = Math.max(120, ((needAdjustment)? (int)(widthAdjustment * widthAdjustment * 200) : 200));
            projectedRuntimeLabel.setBounds(width-i.right-h_padding-d.width-offset, i.top+v_padding, d.width, d.height);
            
            d = voltageRangeLabel.getPreferredSize();
            voltageRangeLabel.setBounds(width-i.right-h_padding-d.width, i.top+v_padding, d.width, d.height);
            
            d = voltageLabel.getPreferredSize();
            // Floor of 82; at 900 px, 0.75 * 100 = 75, so 82 is used.
            offset = Math.max(82, ((needAdjustment)? (int)(widthAdjustment * 100) : 100));
			voltageLabel.setBounds(width-i.right-h_padding-d.width-offset, i.top+v_padding, d.width, d.height);
			
            
            // Second-row items are packed right to left from 8 px inside the right edge: a hidden
            // sparkline takes no space, but each icon always keeps its slot.
            int x_pos = width - 8;
            if(batterySparkline.isVisible()) {
                d = batterySparkline.getPreferredSize();
                x_pos -= d.width; 
                batterySparkline.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            }
            
            d = batterySparklineIcon.getPreferredSize();
            x_pos -= batteryIcon.getIconWidth()+2;
            batterySparklineIcon.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            
            if(gpsSparkline.isVisible()) {
                d = gpsSparkline.getPreferredSize();
                // Visible sparklines after the first get an extra 16 px gap.
                x_pos -= d.width + 2*8;
                gpsSparkline.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            }
            
            d = gpsSparklineIcon.getPreferredSize();
            x_pos -= gpsIcon.getIconWidth()+2;
            gpsSparklineIcon.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            
            if(cellSparkline.isVisible()) {
                d = cellSparkline.getPreferredSize();
                x_pos -= d.width + 2*8;
                cellSparkline.setBounds(x_pos, i.top+ second_line-2, d.width, d.height);
            }
            
            d = cellSparklineIcon.getPreferredSize();
            x_pos -= cellIcon.getIconWidth()+2;
            cellSparklineIcon.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            
            repaint();
            
        }
        
        /* @see javax.swing.JComponent#paintComponent(java.awt.Graphics) */
        @Override
        public void paintComponent(Graphics g) {
            int width = getWidth();
            int height = getHeight();

            // Background priority: status -2 purple, then connected dark gray, else dark red.
            if (statusCode == -2) {
                g.setColor(new Color(0x70,0x15,0x85));
            } else if (unitConnectedToServer){
                g.setColor(new Color(0x20,0x20,0x20));
            } else {   
                g.setColor(new Color(0x40,0x20,0x20));
            }
            g.fillRect(0, 0, width, height);
            
          // highlight the selection on top
            if (selected) {
                g.setColor(new Color(0x50, 0x50, 0xff, 0x50));
                // The translucent fill plus two 8 px side bars mark the row as selected.
                g.fillRect(0, 0, width-1, height-1);
                g.setColor(new Color(0x30, 0x30, 0xff));
                int edge = 8;
                g.fillRect(0, 0, edge, height);
                g.fillRect(width-edge, 0, edge, height);
            }
        }

        /* @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent) */
        @Override
        public void componentHidden(ComponentEvent arg0) {
            
        }

        /* @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent) */
        @Override
        public void componentMoved(ComponentEvent arg0) {
            
        }

        /* @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent) */
        @Override
        public void componentShown(ComponentEvent arg0) {
            
        }

        /* @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent) */
        @Override
        public void mouseClicked(MouseEvent ev) {
            
        }

        /* @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent) */
        @Override
        public void mouseEntered(MouseEvent arg0) {

            
        }

        /* @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent) */
        @Override
        public void mouseExited(MouseEvent arg0) {
            
        }

        /* @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent) */
        @Override
        public void mousePressed(MouseEvent arg0) {
            
        }

        /* @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent) */
        @Override
        public void mouseReleased(MouseEvent arg0) {
            // Goes through the outer setSelected, so both pages and the map hear about the change.
            setSelected(!selected);
            repaint();
        }
    }

    /**
     * The unit's marker on the map: pinned it shows only an icon inside a circle; expanded it
     * shows id, pattern preview, status and voltage in a rounded box with a pointer.
     */
    private class MapComponent extends JComponent implements MouseListener {
    
        private static final long serialVersionUID = 1L;
    
        /**
         * Read by setLabelTo, so map labels stay hidden while pinned.
         */
        private boolean pinMode = true;
    
        private JLabel pinIconLabel;

        private Box minimizeBar;

        private JLabel idLabel;

        private JLabel statusLabel;

        private JLabel voltageLabel;

        private ArrowBoardPanel preview;

        /**
         * Build the map marker's children on the Swing thread.
         */
        public MapComponent() {
            // All setup runs later on the Swing thread; setPinMode uses the children made here, so
            // it must not run before this task.
            SwingUtilities.invokeLater(() -> {
                setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
                createChildren();
                setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
                
    
                addMouseListener(this);
    
                setPinMode(true);
            });
        }
    
        /**
         * Swaps the icon for the expanded widgets and back, and stops the preview drawing while
         * pinned.
         */
        public void setPinMode(boolean b) {
            pinMode = b;
        
            pinIconLabel.setVisible(pinMode);
            minimizeBar.setVisible(!pinMode);
        
            preview.setVisible(!pinMode);
            preview.setDraw(!pinMode);
            idLabel.setVisible(!pinMode);
            statusLabel.setVisible(!pinMode);
            voltageLabel.setVisible(!pinMode);
        
     // keep currently displayed ab labels near the top.
            if (mapPage != null && mapPage.mapKit.getMainMap().isAncestorOf(this)) {
                mapPage.mapKit.getMainMap().setComponentZOrder(this, pinMode ? 1 : 0);
            }
        
            revalidate();
        }
    
        private void createChildren() {
            // Children are added straight to the marker and stacked by the BoxLayout set in the
            // constructor.
            Container panel = this;
        
            JLabel label;
            JButton button;
        
            label = pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_arrow_board.png"));
            label.setAlignmentX(0.5f);
            panel.add(label);
        
            minimizeBar = Box.createHorizontalBox();
            panel.add(minimizeBar);
            minimizeBar.setAlignmentX(0.5f);
        
            minimizeBar.add(Box.createHorizontalGlue());
        
            button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
            minimizeBar.add(button);
            button.setBackground(new Color(0, 0, 0, 0));
            button.setBorder(null);
            button.setMargin(new Insets(0, 0, 0, 0));
        
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // The minimize button returns the marker to pin mode.
                    setPinMode(true);
                }
            });
        
            label = idLabel = new JLabel(unitData.id);
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
            panel.add(idLabel);
        
            preview = new ArrowBoardPanel(unitData.lampCount > 20,0);
            preview.setDraw(false);
            preview.setAlignmentX(0.5f);
            panel.add(preview);
    
            label = statusLabel = new JLabel("-");
            label.setAlignmentX(0.5f);
            panel.add(label);
    
            label = voltageLabel = new JLabel("-");
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
            panel.add(voltageLabel);
        
            panel.add(Box.createVerticalGlue());
        }
    
        @Override
        public Dimension getMinimumSize() {
            // isActive comes from PowerUnit; an inactive marker takes the TINY size, paints
            // nothing and ignores clicks.
            if (!isActive()) {
                return TINY;
            }
            return getPreferredSize();
        }
    
        @Override
        public Dimension getPreferredSize() {
            if (!isActive()) {
                return TINY;
            }
            Dimension basic = super.getPreferredSize();
            // Extra height leaves room for the pointer below the body: 11 px pinned, 20 px
            // expanded, matching paintComponent.
            return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
        }
    
        @Override
        public void paint(Graphics graphics) {
            if (!isActive()) {
                return;
            }
            super.paint(graphics);
        }
    
        @Override
        public void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
            int width = getWidth();
            // Body height without the pointer strip, so the pointer can be drawn beneath it.
            int height = getHeight() - (pinMode ? 11 : 20);

        
            Area area;
            if (pinMode) {
                // Pinned shape: a circle with a small triangle below; subtracting the circle
                // leaves only the triangle's lower part before the two are joined.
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
                // Expanded shape: a rounded rectangle with 10 px corners and a 16 px wide, 20 px
                // tall pointer at the bottom center.
                RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
            
                Polygon arrow = new Polygon();
                arrow.addPoint(width / 2 - 8, height);
                arrow.addPoint(width / 2 + 8, height);
                arrow.addPoint(width / 2, height + 20);
            
                area = new Area(rect);
                area.add(new Area(arrow));
            }
        
            if (pinMode) {
                // Only the pinned marker takes the status color; the expanded box always uses the
                // standard backgrounds.
                g.setColor(selected ? SELECTED_BACKGROUND : (statusColor != null ? statusColor : UNSELECTED_BACKGROUND));
            } else {
                g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
            }
            g.fill(area);
        
            g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            g.draw(area);
        }
    
        @Override
        public void mouseClicked(MouseEvent ev) {
        
        }
    
        @Override
        public void mouseEntered(MouseEvent arg0) {
        
        }
    
        @Override
        public void mouseExited(MouseEvent arg0) {
        
        }
    
        @Override
        public void mousePressed(MouseEvent arg0) {
        
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            if (!isActive()) {
                return;
            }
        
            int button = ev.getButton();
        
            // Left click on a pinned marker expands it; on an expanded one it toggles selection.
            // Other buttons do nothing.
            if (button == MouseEvent.BUTTON1) {
                if (pinMode) {
                    setPinMode(false);
                } else {
                    setSelected(!selected);
                }
            }
        }
    
    }

    /**
     * Severities 0 to 4 pick green, amber, red, the blank panel color and orange; any other value
     * gives red, and a disconnected unit is always red. Called on the Swing thread from
     * statusDescription.
     */
    private Color setStatusColor(int severity) {
        Color c;
        switch (severity) {
            case 0: c = Color.green; break;
            case 1: c = AMBER; break;
            case 2: c = Color.RED; break;
            case 3: c = PowerUnit.BLANK_PANEL_COLOR; break;
            case 4: c = ORANGE; break;
            case 254: 
                {
                    Color color = Color.RED;
                }
            default:  
                c = Color.red; 
                break;
        }
        
        if (!isConnected()) {
            c = Color.red;
        }
        
        // Stored for the pinned map marker's fill as well as applied to both status labels.
        statusColor = c;
    
        listComponent.statusLabel.setForeground(c);
        mapComponent.statusLabel.setForeground(c);
    
        return c;
    }

    /**
     * Sets a JLabel's text and color. Also sets the visibility.
     * @param label The label to set.
     * @param text The text to set the label to.
     * @param color The Color to set the label to.
     * @param visible True to set visible, false if not.
     */
    void setLabelTo(JLabel label, String text, Color color, boolean visible) {
        label.setText(text);
        label.setForeground(color);
        // Visible only if asked and the marker is expanded; while pinned the label stays hidden
        // until setPinMode shows it.
        label.setVisible(!mapComponent.pinMode && visible);
        // The marker repaints because its labels sit inside its own painted shape.
        mapComponent.repaint();
    }

    /* @see com.seltanex.commandcenter.PowerUnit#toString() */
    @Override
    public String toString() {
        return unitData.id;
    }

    @Override
    public void setDisplayMode(int mode) {
        // The superclass stores the mode; the switch below is what changes the row's widgets.
        super.setDisplayMode(mode);

        // 0 is the single line mode
        if(mode == 0) {
            // Mode 0 shows the pattern name instead of the preview and hides every second-row
            // item.
            listComponent.patternLabel.setVisible(true);
            listComponent.patternPreview.setVisible(false);
            listComponent.patternPreview.setDraw(false);

            for(JComponent c : listComponent.row2) {
                c.setVisible(false);
            }
        } else {
            // Other modes show the drawn preview in place of the name.
            listComponent.patternLabel.setVisible(false);
            listComponent.patternPreview.setVisible(true);
            listComponent.patternPreview.setDraw(true);
            
         // show the components in row 2; the sparklines follow their own toggles.
            for(JComponent c : listComponent.row2) {
                c.setVisible(true);
            }
            
            // After row2 is shown, each sparkline is reset to its own toggle so closed sparklines
            // stay closed.
            listComponent.gpsSparkline.setVisible(listComponent.showGpsSparkline);
            listComponent.batterySparkline.setVisible(listComponent.showBatterySparkline);
            listComponent.cellSparkline.setVisible(listComponent.showCellSparkline);
        }
    }

    /**
     * Update the unitData and the visible labels in the unit
     */
    @Override
    public boolean update(MsgCreateUnit msg) {
        // Labels are updated before the superclass updates the stored unit data.
        this.listComponent.nameLabel.setText(msg.name);
        this.listComponent.descriptionLabel.setText(msg.description);
        this.mapComponent.idLabel.setText(msg.name);

        return super.update(msg);
    }
    
    @Override
    public void positionInformationChanged() {
        repaint();
    }

    /* (non-Javadoc)
     * @see com.seltanex.commandcenter.PowerUnit#getSupportedNotifications()
     */
    @Override
    public Set<String> getSupportedNotifications() {
        return SUPPORTED_NOTIFICATIONS;
    }

    @Override
    public void unitConnectedToServer( boolean connected ) {
        // Runs on the Swing thread. On connect the saved statusText comes back; on disconnect both
        // labels say "Not Connected" and the pattern label shows the time since the last
        // connection.
        SwingUtilities.invokeLater(() -> {
            if( connected ) {

                listComponent.statusLabel.setText(statusText);
                listComponent.setBackground( null ); 
                mapComponent.statusLabel.setText(statusText);
            } else {

                listComponent.statusLabel.setText("Not Connected");
                listComponent.setBackground( new Color(0xFF,0,0) ); 
                mapComponent.statusLabel.setText("Not Connected");
                putLastConnectionTimeInMessageField();

            }
            listComponent.repaint();
        });
    }

    /**
     * Writes elapsed time since last contact into the list's pattern label, using the last traffic
     * time or, when that is 0, the lost-connection time.
     */
    private void putLastConnectionTimeInMessageField() {
        if(connectionStatus == null) return;
        // All three times at 0 means the unit was never reached.
        if(connectionStatus.lastConnectionAttemptTime == 0 && connectionStatus.lostConnectionTime == 0 && connectionStatus.lastTrafficTime == 0 ) {
            
            listComponent.patternLabel.setText("(never connected to unit)");
            return;
        }
        
        // A "+" follows day, week and month counts when no successful connection time is recorded.
        String plus = connectionStatus.lastSuccessfulConnectionTime > 0 ? "" : "+"; 

        long d = connectionStatus.lastTrafficTime;
        if( d==0 ) d = connectionStatus.lostConnectionTime;
        if( d<=0 ) {
            listComponent.patternLabel.setText("(Never connected to unit)");
            return;
        }
        String text;
        // Buckets: under 1 hour, whole hours under 24 hours, "1 day" under 2 days, whole days
        // under 7 days, "1 week" under 14 days only after a successful connection, whole weeks
        // under 180 days, then months of 31 days. E.g. 10 days gives "1 week" after a success,
        // otherwise "1+ weeks"; 200 days gives "6 months".
        long duration = System.currentTimeMillis() - d;
        if( duration < 3600*1000 ){
            text = "less than an hour";
        }
        else if( duration < 24 * 3600*1000 ){
            text = String.format("%d hours", duration/(3600*1000));
        } else if( duration < 2 * 24 * 3600*1000 ){
            text = "1 day";
        } else if( duration < 7 * 24 * 3600*1000 ){
            text = String.format("%d%s days", duration/(24 * 3600*1000), plus);
   	      } else if( duration < 2 * 7 * 24 * 3600*1000 && connectionStatus.lastSuccessfulConnectionTime > 0){
            text = "1 week";
        } else if( duration < 180L * 24 * 3600*1000 ){
            text = String.format("%d%s weeks", duration/(24 * 3600*1000 * 7), plus);
        } else{
            text = String.format("%d%s months", duration/(24 * 3600*1000L * 31), plus);
        }
                    
        listComponent.patternLabel.setText("(Last connected " + text + " ago)");
        listComponent.patternLabel.setForeground(Color.WHITE);
        listComponent.patternLabel.repaint();
        listComponent.repaint();
    }
    
}
