/*
 * Shows one sensor-equipped power unit as a row in the unit list and as a pin on the map, and runs
 * a dialog that relays a local TCP port to the sensor through the unit's control connection. The
 * Manager listener takes battery, status and position updates from the MessageBoardCommunicator
 * and writes them into labels on both views; setStatusColor turns statusCode and the last GPS fix
 * into one colour that both views share. Selection state lives in one field that both views read,
 * and setSelected pushes it to the list page and the map page. A double-click on either view calls
 * manageSensor, which opens the dialog and, on first use, builds the secure protocol stack and
 * logs in. Proxy replies then reach the dialog through MySolarnetControlPacketHandler.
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
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class PowerUnitSolarCommSensor extends PowerUnit
{
    private static final String LOG_ID = "SC_SENSOR";
    /**
     * Built in the constructor, but its child labels only exist after ensureGuiExists has run on
     * the event thread.
     */
    private final ListComponent listComponent;
    public static final PowerUnitSolarCommSensor[] NULL_ARRAY = new PowerUnitSolarCommSensor[0];

    /**
     * Copied from unitData.id at construction; MyInfoPacketHandler compares it with "Location".
     */
    public String id;
    public String locationDescription;

    UnitData unitData;
    Manager manager;
    private final PowerUnitSolarCommSensorPage listPage;
    MapComponent mapComponent;

	/**
	 * One flag shared by the list row and the map pin, so toggling it in one view changes how the
	 * other view paints.
	 */
	public boolean selected = false;
    /**
     * Written only by setStatusColor; the pin's fill in paintComponent is derived from it.
     */
    Color statusColor = Color.GREEN;
    /**
     * Set by both operationStatus and statusDescription, so the last message of either kind
     * decides the colour; -2 also switches the list row to a purple background.
     */
    int statusCode;
    public String statusText;

    /**
     * Null while no dialog is open; manageSensor creates it, SensorManagementDialog.dispose clears
     * it, and radarSensorProxy forwards replies only while it is set.
     */
    SensorManagementDialog sensorMgmtDialog;
    
    /**
     * Both views are created here, but the list row's labels are built later on the event thread.
     * Until then, anything that touches listComponent.statusLabel or voltageLabel can hit null
     * fields.
     */
    public PowerUnitSolarCommSensor(MapPage mapPage, PowerUnitSolarCommSensorPage page, UnitData ud, MessageBoardCommunicator comm)
    {
        super(mapPage, ud, comm);
        listPage = page;
        manager = new Manager(comm, true);
        this.unitData = ud;
        id = unitData.id;
        listComponent = new ListComponent();
        mapComponent = new MapComponent();
        // Deferred because Swing components must be built on the event dispatch thread;
        // layoutComponents may build the GUI first, and ensureGuiExists makes the second call a
        // no-op.
        SwingUtilities.invokeLater(() -> listComponent.ensureGuiExists());
    }
    
    @Override public JComponent getListComponent()
    {
        return listComponent;
    }
    
	@Override public JComponent getMapComponent()
    {
        return mapComponent;
    }
    
    /**
     * The list row is laid out with absolute bounds: a first row of name, status and voltage
     * labels, and a second row of the description plus sparkline icons aligned to the right edge.
     */
    private class ListComponent extends JComponent implements MouseListener, ComponentListener
    {
        private static final long serialVersionUID = 1L;
        private JLabel nameLabel;
        private JLabel statusLabel;
        public JLabel voltageLabel;
        public JLabel voltageRangeLabel;
        private JLabel descriptionLabel;
        private JLabel batterySparklineIcon;
        private Sparkline batterySparkline;
        private ImageIcon batteryIcon;
        private Sparkline cellSparkline;
        private Sparkline gpsSparkline;
        private ImageIcon gpsIcon;
        private JLabel gpsSparklineIcon;
        /**
         * Components of the second row; all of them are hidden at the end of createGUI, and the
         * sparkline parts are added only when isSolarCommDevice() is true.
         */
        ArrayList<JComponent> row2 = new ArrayList<>();
        private ImageIcon cellIcon;
        private JLabel cellSparklineIcon;
        /**
         * Each flag mirrors whether its sparkline is shown; the icon click handlers flip the flag
         * and apply it to the sparkline in one expression.
         */
        private boolean showCellSparkline = false;
        private boolean showGpsSparkline = false;
        private boolean showBatterySparkline = false;
        private boolean createdGui = false;
        
        /**
         * Guarantees createGUI runs at most once, whether the first caller is the invokeLater from
         * the constructor or layoutComponents. A call off the event thread is only logged and
         * still goes ahead.
         */
        private void ensureGuiExists()
        {
            if ( !SwingUtilities.isEventDispatchThread() )
            {
                Log.error(LOG_ID, "What?!? ensureGuiExists called from a thread besides the even dispatch thread!!!!! %s",
                          Utilities.getCallerCodeLocation());
            }
            
            // The check and the set happen together under the lock, so two callers cannot both see
            // createdGui false.
            synchronized (listComponent)
            {
                if (createdGui) return;
                createdGui = true;
            }
            
            createGUI();
        }
        
        /**
         * Builds every child of the row in the order that layoutComponents later positions them.
         * Components of a unit that is not a SolarComm device are added to the row but hidden
         * right away and kept out of row2.
         */
        private void createGUI()
        {
            setOpaque(true);
            setForeground(Color.white);
            setBackground(new Color(32, 32, 32));
            setBorder(BorderFactory.createLineBorder(Color.white));
            // A null layout means children are placed only by layoutComponents, through doLayout
            // and componentResized.
            setLayout(null);
            addMouseListener(this);
            addComponentListener(this);
            nameLabel = new JLabel("SolarComm serial: " + unitData.id + " [sensor: " + unitData.sensorType + "]");
            add(nameLabel);
            nameLabel.setForeground(Color.WHITE);

            statusLabel = new JLabel("");
            add(statusLabel);
            statusLabel.setForeground(Color.WHITE);
            statusLabel.addMouseListener(this);

            voltageLabel = new JLabel("");
            add(voltageLabel);
            voltageLabel.setForeground(Color.white);
            voltageLabel.setToolTipText(TR.get("The current battery voltage reading."));

            voltageRangeLabel = new JLabel("");
            add(voltageRangeLabel);
            voltageRangeLabel.setForeground(Color.white);
            voltageRangeLabel.setToolTipText(TR.get("The minimum and maximum battery voltage readings over the last 24 hours."));

            descriptionLabel = new JLabel(unitData.description );
            add(descriptionLabel);
            descriptionLabel.setForeground(Color.WHITE);

            row2.add(descriptionLabel);

            // Cell Modem Signal Sparkline
            cellSparkline = new Sparkline(0.0, 20.0, 8.0);
            add(cellSparkline);
            cellSparkline.setPreferredSize(new Dimension(8, 32));
            // For a unit that is not a SolarComm device, the sparkline is still added as a child
            // but stays hidden and out of row2.
            if (isSolarCommDevice()) row2.add(cellSparkline); // only SolarComm devices will have sparklines.
            else cellSparkline.setVisible(false);

            cellIcon = EasyIcon.getIcon("images/icon_cell_signal.png");
            cellSparklineIcon = new JLabel(cellIcon);
            add(cellSparklineIcon);
            if (isSolarCommDevice()) row2.add(cellSparklineIcon); // only SolarComm devices will have sparklines.
            else cellSparklineIcon.setVisible(false);
            // A click on the icon toggles the sparkline. layoutComponents reserves room for a
            // sparkline only while it is visible, so the icons to its left move when it appears.
            cellSparklineIcon.addMouseListener(new MouseActionButtonAdapter(e->cellSparkline.setVisible(showCellSparkline = !showCellSparkline)));
            cellSparklineIcon.setToolTipText(TR.get("The cell modem signal quality history, once per hour for the last 7 days. Click to view."));
            
            gpsSparkline = new Sparkline(0.0, 14.0, 6.0);
            add(gpsSparkline);
            gpsSparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) row2.add(gpsSparkline);
            else gpsSparkline.setVisible(false);

            gpsIcon = EasyIcon.getIcon("images/icon_gps3.png");
            gpsSparklineIcon = new JLabel(gpsIcon);
            add(gpsSparklineIcon);
            if (isSolarCommDevice()) row2.add(gpsSparklineIcon);
            else gpsSparklineIcon.setVisible(false);
            gpsSparklineIcon.setToolTipText(TR.get("The GPS signal quality history, once per hour for the last 7 days. Click to view."));
            gpsSparklineIcon.addMouseListener(new MouseActionButtonAdapter(e->gpsSparkline.setVisible(showGpsSparkline = !showGpsSparkline)));
            
            // Battery Voltage Sparkline
            batteryIcon = EasyIcon.getIcon("images/icon_battery.png");
            batterySparklineIcon = new JLabel(batteryIcon);
            add(batterySparklineIcon);
            if (isSolarCommDevice()) row2.add(batterySparklineIcon);
            else batterySparklineIcon.setVisible(false);
            
            batterySparkline = new Sparkline(10.7, 13.4, 12.5);
            add(batterySparkline);
            batterySparkline.setPreferredSize(new Dimension(8, 32));
            if (isSolarCommDevice()) row2.add(batterySparkline);
            else batterySparkline.setVisible(false);
            batterySparklineIcon.addMouseListener(new MouseActionButtonAdapter(e->batterySparkline.setVisible(showBatterySparkline = !showBatterySparkline)));
            batterySparklineIcon.setToolTipText(TR.get("The daily average battery voltage history, for the last 90 days. Click to view."));

            // Everything in the second row starts hidden, including the description, whatever
            // isSolarCommDevice() returned.
            for (JComponent c : row2) c.setVisible(false);

        }
        
        /**
         * Each press flips the shared selected flag and passes the keyboard modifiers to listPage,
         * which decides how the other selected rows react.
         */
        @Override public void mousePressed(MouseEvent ev)
        {
            selected = !selected;
            listPage.setSelected(PowerUnitSolarCommSensor.this, selected, ev.getModifiersEx());
            repaint();
        }
        
        /**
         * Two clicks open the management dialog; the presses that make up the double-click still
         * reach mousePressed as well.
         */
        @Override public void mouseClicked(MouseEvent ev)
        {
            if (ev.getClickCount() == 2)
            {
                manageSensor();
            }
        }
        @Override public void mouseEntered(MouseEvent ev) {}
        @Override public void mouseExited(MouseEvent ev)
        {}
        @Override public void mouseReleased(MouseEvent ev)
        {}
        @Override public Dimension getMinimumSize()
        {
            return new Dimension(600, 30);
        }

        /**
         * The row height follows the inherited listDisplayMode: 0 gives 48, 2 gives 400, and any
         * other value gives 72. getMaximumSize keeps the same heights, so BoxLayout-style parents
         * stretch the row only in width.
         */
        public Dimension getPreferredSize() {
            switch (listDisplayMode) {
                case 0: return new Dimension(800, 48);
                case 2: return new Dimension(800, 400);
                default: return new Dimension(800, 72);
            }
        }
        public Dimension getMaximumSize() {
            switch (listDisplayMode) {
                case 0: return new Dimension(5000, 48);
                case 2: return new Dimension(5000, 400);
                default: return new Dimension(5000, 72);
            }
        }
        
        @Override public void componentResized(ComponentEvent e)
        {
            layoutComponents();
        }

        @Override
        public void doLayout()
        {
            layoutComponents();
        }
        
        /**
         * Places every child from the current size. The first row scales its fixed offsets when
         * the row is narrower than 1200. The second row is built from right to left, starting 8
         * pixels from the right edge.
         */
        private void layoutComponents()
        {
            // Layout must run on the event thread, so a call from any other thread re-posts itself
            // there and returns.
            if (!SwingUtilities.isEventDispatchThread())
            {
                SwingUtilities.invokeLater(this::layoutComponents);
                return;
            }
            
            // Makes sure the labels exist before their preferred sizes are read; otherwise the
            // first layout could dereference null fields.
            ensureGuiExists();
            
            int width = getWidth();
            int height = getHeight();
            
            Insets i = getInsets();
            
            int h_padding = 10;
            int v_padding = 16;
            int second_line = 46;
            
            // Below 1200 pixels the offsets shrink in proportion: at a width of 600 the factor is
            // 0.5, so the status label sits 275 pixels right of the name start instead of 550.
            boolean needAdjustment = width < 1200;
            double widthAdjustment = width / 1200.0;
            
                Dimension d = nameLabel.getPreferredSize();
            nameLabel.setBounds(i.left+h_padding, i.top+v_padding, d.width, d.height);
            
            d = statusLabel.getPreferredSize();
            int offset = needAdjustment ? (int) (widthAdjustment * 550) : 550;
            statusLabel.setBounds((i.left + h_padding) + offset, i.top+v_padding, d.width, d.height);
            
            d = voltageRangeLabel.getPreferredSize();
            voltageRangeLabel.setBounds(width - i.right - h_padding - d.width, i.top+v_padding, d.width, d.height);
            
            d = voltageLabel.getPreferredSize();
            // The gap between the voltage label and the range label never drops below 82. At a
            // width of 600 the scaled value would be 50, so 82 is used; at 1200 or more it is 100.
            offset = Math.max(82, needAdjustment ? (int) (widthAdjustment * 100) : 100);
            voltageLabel.setBounds((width - i.right - h_padding - d.width) - offset, i.top+v_padding, d.width, d.height);

            // SECOND ROW
            int x_pos = i.left+h_padding;
            
            d = descriptionLabel.getPreferredSize();
            descriptionLabel.setBounds(x_pos, i.top+second_line, d.width, d.height);
            
            // From here on, x_pos only decreases. Each visible sparkline takes its own width, plus
            // a 16-pixel gap for the GPS and cell sparklines, and each icon takes its icon width
            // plus 2.
            x_pos = width - 8;

            if (batterySparkline.isVisible())
            {
                d = batterySparkline.getPreferredSize();
                x_pos -= d.width;
                batterySparkline.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            }

            d = batterySparklineIcon.getPreferredSize();
            // Icons are always given space even while hidden, so their positions do not depend on
            // whether the icons themselves are visible.
            x_pos -= batteryIcon.getIconWidth() + 2;
            batterySparklineIcon.setBounds(x_pos, i.top+second_line-2, d.width, d.height);

            if (gpsSparkline.isVisible())
            {
                d = gpsSparkline.getPreferredSize();
                // A hidden GPS sparkline takes no space, so the GPS icon then sits directly left
                // of the battery icon.
                x_pos -= d.width + 16;
                gpsSparkline.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            }

            d = gpsSparklineIcon.getPreferredSize();
            x_pos -= gpsIcon.getIconWidth() + 2;
            gpsSparklineIcon.setBounds(x_pos, i.top+second_line-2, d.width, d.height);

            if (cellSparkline.isVisible())
            {
                d = cellSparkline.getPreferredSize();
                x_pos -= d.width + 16;
                cellSparkline.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            }
            
            d = cellSparklineIcon.getPreferredSize();
            x_pos -= cellIcon.getIconWidth() + 2;
            cellSparklineIcon.setBounds(x_pos, i.top+second_line-2, d.width, d.height);
            
            repaint();
        }
        
        /**
         * Paints only the background; the labels are child components painted on top. The fill
         * colour comes from statusCode and the inherited unitConnectedToServer flag.
         */
        @Override public void paintComponent(Graphics g)
        {
            int width = getWidth();
            int height = getHeight();
            
            // A status code of -2 takes priority over the connection state for the background.
            if (statusCode == -2)
            {
                g.setColor(new Color(112, 21, 133));
            }
            else if (unitConnectedToServer)
            {
                g.setColor(new Color(32, 32, 32));
            }
            else
            {
                g.setColor(new Color(64, 32, 32));
            }
            g.fillRect(0, 0, width, height);
            
            // A selected row gets a translucent blue wash and an opaque 8-pixel bar at each side
            // edge.
            if (selected)
            {
                g.setColor(new Color(80, 80, 255, 80));
                g.fillRect(0,0,width-1,height-1);
                g.setColor(new Color(48,48,255));
                g.fillRect(0,0,8,height);
                g.fillRect(width-8,0,8,height);
            }
        }
        
        @Override public void componentHidden(ComponentEvent e)
        {}
        
        @Override public void componentMoved(ComponentEvent e)
        {}
        
        @Override public void componentShown(ComponentEvent e)
        {}
    }
    
    /**
     * The map marker has two modes: pin mode shows only an icon, and the expanded mode shows the
     * id, status and voltage labels with a minimize button. A click on the pin expands it, and a
     * click on the expanded card toggles selection.
     */
    private class MapComponent extends JComponent implements MouseListener
    {
        private static final long serialVersionUID = 1L;
        private boolean pinMode = true;
        private JLabel pinIconLabel;
        private Box minimizeBar;
        private JLabel idLabel;
        private JLabel statusLabel;
        private JLabel voltageLabel;
        private JLabel largeIcon;
        public MapComponent()
        {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            createChildren();
            setBorder(BorderFactory.createEmptyBorder(6,8,6,8));
            addMouseListener(this);
            setPinMode(true);
        }
        
        /**
         * Switches which children are visible, then revalidates so getPreferredSize, which depends
         * on pinMode, is asked again.
         */
        public void setPinMode(boolean b)
        {
            pinMode = b;
            pinIconLabel.setVisible(pinMode);
            minimizeBar.setVisible(!pinMode);
            idLabel.setVisible(!pinMode);
            statusLabel.setVisible(!pinMode);
            voltageLabel.setVisible(!pinMode);
            largeIcon.setVisible(!pinMode);
            revalidate();
        }
        
        /**
         * Children are stacked top to bottom by the BoxLayout. Each is centred with alignment 0.5,
         * and the vertical glue at the end takes up any spare height.
         */
        private void createChildren()
        {
            Container panel = this;
            JLabel label;
            JButton button;
            
            pinIconLabel = label = new JLabel(EasyIcon.getIcon("images/icon_radar.png"));
            label.setAlignmentX(0.5f);
            panel.add(label);
            
            // The minimize bar holds glue and then a borderless button, which pushes the button to
            // the right edge; pressing it goes back to pin mode.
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
                @Override public void actionPerformed(ActionEvent arg0)
                {
                    setPinMode(true);
                }
            });
            
            largeIcon = label = new JLabel(EasyIcon.getIcon("images/icon_radar.png"));
            label.setAlignmentX(0.5f);
            panel.add(label);

            idLabel = label = new JLabel("SolarComm serial: " + unitData.id + " [sensor: " + unitData.sensorType + "]");
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
            panel.add(label);
            
            statusLabel = label = new JLabel("-");
            label.setAlignmentX(0.5f);
            panel.add(label);
            
            voltageLabel = label = new JLabel("-");
            label.setForeground(Color.white);
            label.setAlignmentX(0.5f);
            panel.add(label);
            
            panel.add(Box.createVerticalGlue());
        }
        
        
        @Override
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }
        
        /**
         * An inactive unit collapses to TINY, and paint draws nothing for it. An active one adds
         * room below its children for the pointer triangle drawn by paintComponent: 11 pixels in
         * pin mode and 20 when expanded.
         */
        @Override public Dimension getPreferredSize()
        {
            if (!isActive())
            {
                return TINY;
            }
            else
            {
                Dimension basic = super.getPreferredSize();
                // The extra height here must match the amount paintComponent subtracts when it
                // places the rounded rectangle.
                return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
            }
        }
        
        /**
         * Skips children too, so an inactive marker shows nothing at all.
         */
        @Override public void paint(Graphics graphics)
        {
            if (!isActive())
            {
                return;
            }
            super.paint(graphics);
        }
        
        @Override public void paintComponent(Graphics gr)
        {
            Graphics2D g = (Graphics2D) gr;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            int width = getWidth();
            // The rounded body ends above the bottom margin that getPreferredSize added, leaving
            // that strip for the pointer.
            int height = getHeight()-(pinMode?11:20);
            
            // Draw a rounded rect.
            RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
            Area area = new Area(rect);
            Polygon arrow = new Polygon();
            // A triangle 16 pixels wide at the bottom centre of the body, with its tip 20 pixels
            // lower, merged with the rectangle into one area so fill and outline cover both
            // shapes.
            arrow.addPoint(width/2 - 8, height);
            arrow.addPoint(width/2 + 8, height);
            arrow.addPoint(width/2, height + 20);
            area.add(new Area(arrow));
            
            if (pinMode)
            {
                // In pin mode the fill is the status colour at two-thirds brightness and alpha
                // 192; green (0,255,0) becomes (0,170,0,192). Selection overrides it, and a null
                // statusColor falls back to the unselected background.
                g.setColor(selected ? SELECTED_BACKGROUND : statusColor != null ? new Color(2*statusColor.getRed()/3,
                        2*statusColor.getGreen()/3,
                        2*statusColor.getBlue()/3, 192)
                : UNSELECTED_BACKGROUND);
            }
            else
            {
                g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
            }
            g.fill(area);
            g.setColor(selected ? SELECTED_COLOR : statusColor != null ? statusColor : UNSELECTED_COLOR);
            
            g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            g.draw(area);
        }
        
        @Override public void mouseClicked(MouseEvent ev)
        {
            int clickCount = ev.getClickCount();
            if (clickCount == 2)
            {
                manageSensor();
            }
        }
        
        @Override public void mouseEntered(MouseEvent ev)
        {}
        
        @Override public void mouseExited(MouseEvent ev)
        {}
        
        @Override public void mousePressed(MouseEvent ev)
        {}
        
        /**
         * Only the left button acts, and only on an active marker. The first release on a pin
         * expands it; later releases toggle selection through setSelected, which also updates the
         * list page.
         */
        @Override public void mouseReleased(MouseEvent ev)
        {
            if (!isActive())
            {
                return;
            }
            
            int button = ev.getButton();
            if (button == MouseEvent.BUTTON1)
            {
                if (pinMode)
                {
                    setPinMode(false);
                }
                else
                {
                    setSelected(!selected);
                }
            }
        }
    }
    
    /**
     * One shared set is returned to every caller of getSupportedNotifications.
     */
    private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<String>(Arrays.asList("Low Battery Voltage", "Unit Moves"));
    
    @Override public Set<String> getSupportedNotifications()
    {
        return SUPPORTED_NOTIFICATIONS;
    }

    /**
     * Receives unit telemetry from the communicator it registers with and copies each value into
     * both views, recomputing the status colour on every update.
     */
    private class Manager extends MessageBoardManager
    {
        
        public Manager(MessageBoardCommunicator comm, boolean invokeInSwing)
        {
            // The second argument is always true here, whatever the invokeInSwing parameter says.
            super(comm, true);
            comm.addListener(this);
        }
        
        @Override
        public void batteryVoltage(double voltage)
        {
            setStatusColor();

            // A reading of 1.0 or less is shown as "N/A". Above that, the list colour steps down:
            // 12.6 is green, 11.5 yellow and 10.8 red. The map label always stays white.
            if (voltage > 1.0)
            {
                String volts = String.format("%1.1fV", voltage);
                setLabelTo(mapComponent.voltageLabel, volts, Color.white, true);

                Color c = Color.green;
                if (voltage < 12.0) c = Color.yellow;
                if (voltage < 11.0) c = Color.red;
                
                listComponent.voltageLabel.setText(volts);
                listComponent.voltageLabel.setForeground(c);
            }
            else
            {
                setLabelTo(mapComponent.voltageLabel, "N/A", Color.white, true);
                listComponent.voltageLabel.setText("N/A");
                listComponent.voltageLabel.setForeground(Color.WHITE);
            }
            
        }
        
        @Override
        public void batteryHistory(double[] history)
        {
            // The sparkline is built inside createGUI, so this relies on the list GUI already
            // existing.
            listComponent.batterySparkline.setData(history);
        }

        @Override
        public void operationStatus(int which, int status)
        {
            // Both arguments of the operation status arrive, but only status is kept.
            statusCode = status;
            setStatusColor();
            repaint();
        }
        
        @Override
        public void statusDescription(String status, int severity)
        {
            // The severity becomes the same statusCode that operationStatus writes. The text is
            // also kept in statusText so unitConnectedToServer can put it back after a reconnect.
            statusCode = severity;
            statusText = status;
            setStatusColor();
            listComponent.statusLabel.setText(status);
            mapComponent.statusLabel.setText(status);
            repaint();
        }
        
        @Override
        public void position(GpsPosition position)
        {
            // The position itself is not stored here; the call only recomputes the colour, which
            // reads the inherited position field for the 24-hour GPS check.
            setStatusColor();
            repaint();
        }
    }
    
    /**
     * A non-modal dialog that shows the unit's serial and sensor type. For sensor types that
     * contain the vendor name checked below, it also offers buttons to open and close a local TCP
     * proxy to the sensor. Replies from the modem arrive through proxyMessage, which enables and
     * disables the buttons.
     */
    public class SensorManagementDialog extends JDialog
    {
        private static final long serialVersionUID = 1L;
        JPanel panel;
        PowerUnitSolarCommSensor sensor;
        JTextArea infoLabel;
        JTextArea statusLabel;
        SmartzoneGuiConstants.JButtonPositiveAction b1;
        SmartzoneGuiConstants.JButtonNegativeAction b2;
        ServerSocket serverSocket;
        /**
         * Keeps the reader thread forwarding socket bytes. tearDownProxy and a "send failed" reply
         * clear it, and a cleared flag also silences the IOException raised when the server socket
         * is closed.
         */
        boolean read;
        
        public SensorManagementDialog(PowerUnitSolarCommSensor sensor)
        {
            // Owned by the main frame, with modal set to false, so the rest of the application
            // stays usable while it is open.
            super(CommandCenter.frame, false);
            this.sensor = sensor;
            createGui();
        }
        
        void createGui()
        {
            panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT));
            panel.setMinimumSize(new Dimension(610,610));
            panel.setPreferredSize(new Dimension(610,610));
            this.setContentPane(panel);
            this.setTitle("SolarComm Sensor Management");
            JLabel l1 = new JLabel("SolarComm serial: "+ unitData.id);
            panel.add(l1);
            panel.add(Box.createVerticalGlue());
            JLabel l2 = new JLabel("Sensor type: "+ unitData.sensorType.replace("::", " "));
            panel.add(l2);
            panel.add(Box.createVerticalGlue());
            
            
            
            infoLabel = new JTextArea();
            
            infoLabel.setText("For changes to this SolarComm modem and its attached sensor, please visit the SolarTrak website.");
            
            infoLabel.setForeground(SmartzoneGuiConstants.vermillion);
            infoLabel.setBackground(SmartzoneGuiConstants.clean);
            infoLabel.setLineWrap(true);
            infoLabel.setWrapStyleWord(true);
            infoLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
            infoLabel.setPreferredSize(new Dimension(600,100));
            panel.add(infoLabel);
            panel.add(Box.createVerticalStrut(2));
            panel.add(Box.createVerticalGlue());

            // Only this branch creates statusLabel and the two buttons; updateStatus,
            // proxyMessage, setupProxy and tearDownProxy all write to them, so they rely on this
            // branch having run.
            if (unitData.sensorType != null && unitData.sensorType.contains("Wavetronix"))
            {
                statusLabel = new JTextArea();

                statusLabel.setText(" ");
                statusLabel.setForeground(SmartzoneGuiConstants.vermillion);
                statusLabel.setBackground(SmartzoneGuiConstants.clean);
                statusLabel.setLineWrap(true);
                statusLabel.setWrapStyleWord(true);
                statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
                statusLabel.setPreferredSize(new Dimension(600,100));
                panel.add(statusLabel);
                panel.add(Box.createVerticalStrut(2));
                panel.add(Box.createVerticalGlue());
                updateStatus("Checking for an active proxy connection to this sensor...");
                
                JTextArea info = new JTextArea();
                
                info.setEditable(false);
                info.setLineWrap(true);
                info.setWrapStyleWord(true);
                info.setText("This can be used to set up a connection to your Wavetronix sidefire radar sensor so that you can configure it as required in Smart Sensor Manager software. When making the connection in Wavetronix software, use the cloud connection type and choose \"localhost\" as the IP address and 10001 as the port. To obtain a copy of the latest version of Smart Sensor Manager, visit their website at: https://www.wavetronix.com/products/en/3. The download link is toward the bottom of the page, under \"Software\" For issues connecting to your radar sensor, please contact SolarTech customer service. For questions or issues related to configuring the sensor in Smart Sensor Manager, please contact Signal Control Products.");
                info.setPreferredSize(new Dimension(600,200));
                panel.add(info);
                panel.add(Box.createVerticalStrut(2));
                panel.add(Box.createVerticalGlue());
                
                b1 = new SmartzoneGuiConstants.JButtonPositiveAction("Set up a new proxy connection",SmartzoneGuiConstants.buttonMedium);
                b1.addActionListener(e -> setupProxy());
                panel.add(b1);
                // Both buttons start disabled; the "connected" or "not connected" reply to the
                // state request sent by manageSensor decides which one becomes usable.
                b1.setEnabled(false);
                panel.add(Box.createVerticalGlue());
                
                b2 = new SmartzoneGuiConstants.JButtonNegativeAction("Remove existing proxy connection",SmartzoneGuiConstants.buttonMedium);
                b2.addActionListener(e -> tearDownProxy());
                panel.add(b2);
                b2.setEnabled(false);
                panel.add(Box.createVerticalGlue());
            }
            panel.add(Box.createVerticalGlue());
            panel.add(Box.createHorizontalStrut(5));
            this.setMinimumSize(new Dimension(610, 610));
            this.setPreferredSize(new Dimension(610, 610));
            setVisible(true);
        }
        
        /**
         * Prefixes the text and revalidates the panel so the wrapped text area is laid out again
         * for the new content.
         */
        public void updateStatus(String status)
        {
            statusLabel.setText("STATUS: " + status);
            panel.revalidate();
            panel.repaint();
        }
        
        /**
         * Closing the dialog first tears down any proxy and drops the direct connection, so the
         * next manageSensor call starts from a fresh dialog and a fresh login. Errors are logged
         * so the window still closes.
         */
        @Override
        public void dispose()
        {
            try
            {
                if (connectionManager != null)
                {
                    tearDownProxy();
                    connectionManager.disconnect();
                }
            }
            catch (Exception e)
            {
                Log.error(LOG_ID,e);
            }
            super.dispose();
            // Cleared after super.dispose, so the windowClosed listener installed by manageSensor
            // finds null and does not call dispose a second time.
            sensorMgmtDialog = null;
        }
        
        /**
         * Handles each result string the modem sends back; unknown results are ignored. "setup"
         * opens the local listening socket, and the other results mainly update the status text
         * and choose which of the two buttons is enabled.
         */
        public void proxyMessage(MsgRadarSensorProxy msg)
        {
            if (msg.result.equals("setup"))
            {
                updateStatus("Opening the proxy socket");
                // The listening socket blocks in accept, so the work runs on its own executor
                // thread instead of the thread that delivered the message.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    try
                    {
                        if (serverSocket == null)
                        {
                            // Binds only to the loopback address on port 10001, the port the
                            // on-screen instructions tell the user to enter. A socket left from an
                            // earlier setup is reused.
                            serverSocket = new ServerSocket(10001, 50, InetAddress.getLoopbackAddress());
                        }
                        updateStatus("The proxy socket has been set up. You may proceed with radar sensor configuration.");
                        read = true;
                        b1.setEnabled(false);
                        b2.setEnabled(true);
                        
                        // Waits for one local client. Once it connects, this task ends, so another
                        // client needs another "setup" reply.
                        Socket socket = serverSocket.accept();
                        final InputStream serverIn = socket.getInputStream();
                        
                        // A separate thread copies bytes from the local client to the modem until
                        // read is cleared or the client closes the stream, at which point read
                        // returns -1.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    int bytes_read, buffer_size = 1024;
                                    byte[] buffer = new byte[buffer_size], data;
                                    while (read && (bytes_read = serverIn.read(buffer)) != -1)
                                    {
                                        // Each message carries exactly the bytes received: a read
                                        // that returns 300 bytes sends a 300-byte data packet, not
                                        // the whole 1024-byte buffer.
                                        data = new byte[bytes_read];
                                        System.arraycopy(buffer, 0, data, 0, bytes_read);
                                        MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
                                        msg.isDataPacket = true;
                                        msg.data = data;
                                        solarnetControlProtocol.sendMessage(msg);
                                    }
                                }
                                catch (IOException e)
                                {
                                    Log.error(LOG_ID, e);
                                }
                            }
                        }.start();
                    }
                    catch (IOException e)
                    {
                        // When tearDownProxy closes the socket, accept throws with read already
                        // false, so that expected case is neither logged nor shown. Any other
                        // failure clears serverSocket so the next setup binds again.
                        if (read)
                        {
                            Log.error(LOG_ID, e);
                            updateStatus("Couldn't open the proxy port : " + e.getMessage() + ". Please try again.");
                            serverSocket = null;
                        }
                    }
                });
            }
            else if (msg.result.equals("setup failed"))
            {
                updateStatus("Couldn't reach the modem port for configuration. Please try again.");
                b1.setEnabled(true);
                b2.setEnabled(false);
            }
            else if (msg.result.equals("closed"))
            {
                b1.setEnabled(true);
                b2.setEnabled(false);
            }
            else if (msg.result.equals("failed to close"))
            {
                Log.warn(LOG_ID, "Couldn't close the proxy port on the modem");
            }
            else if (msg.result.equals("send failed"))
            {
                // Stops the forwarding loop after its next read, because the modem side of the
                // proxy can no longer be used.
                read = false;
                updateStatus("Failed to send the message to the modem. Please set the proxy connection up again.");
                b1.setEnabled(true);
                b2.setEnabled(false);
            }
            else if (msg.result.equals("sent"))
            {
                
            }
            else if (msg.result.equals("connected"))
            {
                updateStatus("The proxy is currently connected. You may proceed with radar sensor configuration");
                b1.setEnabled(false);
                b2.setEnabled(true);
            }
            else if (msg.result.equals("not connected"))
            {
                updateStatus("No proxy connection currently exists for this sensor. Proceed to set up a new proxy connection.");
                b1.setEnabled(true);
                b2.setEnabled(false);
            }
        }
        
        /**
         * Only asks the modem to open its side. The local socket is opened later, when the "setup"
         * reply comes back through proxyMessage.
         */
        private void setupProxy()
        {
            MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
            msg.isStartup = true;
            updateStatus("Making a connection to the radar, please wait.");
            try
            {
                solarnetControlProtocol.sendMessage(msg);
            }
            catch (IOException e)
            {
                updateStatus("Couldn't open the proxy port : " + e.getMessage() + ". Please try again.");
            }
        }
        
        /**
         * Clears read first so the forwarding thread stops and the coming socket close is treated
         * as expected. It then asks the modem to close its side and closes the local listening
         * socket on a separate thread.
         */
        private void tearDownProxy()
        {
            read = false;
            MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
            msg.isTeardown = true;
            try
            {
                solarnetControlProtocol.sendMessage(msg);
            }
            catch (IOException e)
            {
                updateStatus("Couldn't close the proxy port : " + e.getMessage() + ". Please try again.");
            }
            
            // Closing the server socket makes a pending accept in proxyMessage throw, which ends
            // that task; serverSocket is cleared so the next setup binds a new one.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                if (serverSocket != null && !serverSocket.isClosed())
                {
                    try
                    {
                        serverSocket.close();
                        updateStatus("The proxy socket is now closed.");
                        serverSocket = null;
                    }
                    catch (IOException e1)
                    {
                        Log.error(LOG_ID, e1);
                        updateStatus("Couldn't close the proxy port : " + e1.getMessage());
                    }
                }
            });
        }
        
    }
    
    /**
     * Handed to the connection manager as its disconnect listener and notified by connectedToUnit,
     * so code waiting on it wakes up when a unit-connected message arrives.
     */
    private final Object disconnectLock = new Object();
    public WaitLock connectionStatusLock;
    private InfoProtocol infoDaemon;
    
    /**
     * Receives control messages from the protocol stack built in setupSecureProtocols.
     */
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        @Override
        public void connectedToUnit(MsgUnitConnected msg)
        {
            // Stores the reply in the inherited connectionStatus and releases the
            // makeSolarNetConnection thread that is blocked on connectionStatusLock.
            synchronized (disconnectLock)
            {
                connectionStatus = msg;
                disconnectLock.notifyAll();
                connectionStatusLock.finish();
            }
        }
        
        /**
         * Proxy replies that arrive while no dialog is open are dropped.
         */
        @Override public void radarSensorProxy(MsgRadarSensorProxy msg)
        {
            if (sensorMgmtDialog != null)
            {
                sensorMgmtDialog.proxyMessage(msg);
            }
        }
    }
    
    private class MyInfoPacketHandler extends InfoPacketHandler
    {
        @Override public void configurationPacket(InfoConfigurationPacket p)
        {
            if ("Location".equals(id))
            {
            }
        }
    }
    
    // Protocols for connecting the InfoDaemon to the unit
    private DirectConnectionManager connectionManager;
    private SecureProtocol secureProtocol;
    private SolarNetControlProtocol solarnetControlProtocol;
    
    /**
     * Builds the secure protocol once, with a control protocol and an embedded info protocol
     * registered on it, and then runs it on its own thread. Later calls find secureProtocol set
     * and do nothing, so the same stack is kept across reconnects.
     */
    private void setupSecureProtocols()
    {
        if (secureProtocol == null)
        {
            secureProtocol = new SecureProtocol(connectionManager, false, true);
            
            final SolarNetControlProtocol sncp = new SolarNetControlProtocol(secureProtocol, 4);
            secureProtocol.setSolarNetControlProtocol(sncp);
            solarnetControlProtocol = sncp;
            sncp.addListener(new MySolarnetControlPacketHandler());
            
            final EmbededInfoProtocol eip = new EmbededInfoProtocol(secureProtocol, 1);
            secureProtocol.setInfoProtocol(eip);
            infoDaemon = eip;
            infoDaemon.addListener(new MyInfoPacketHandler());
            
            // run is handed to a new thread here, so this method returns without waiting on the
            // protocol.
            new Thread()
            {
                @Override
                public void run()
                {
                    secureProtocol.run();
                }
            }.start();
            
        }
    }
    
    /**
     * Connects and selects this unit in a fixed order. A fresh WaitLock comes first, then any old
     * manager is disconnected and a new one connected, then the login runs, then the organization
     * switch if needed, and finally the unit selection. The method then waits for connectedToUnit
     * to finish the lock.
     */
    private void makeSolarNetConnection()
    {
        try
        {
            setupSecureProtocols();
            
            // Created before any message is sent, so a quick connectedToUnit reply finishes this
            // lock and not an old one.
            connectionStatusLock = new WaitLock();
            
            // An earlier direct connection is closed before it is replaced, so only one stays open
            // at a time.
            if (connectionManager != null)
            {
                connectionManager.disconnect();
            }
            
            connectionManager = new DirectConnectionManager(CommandCenter.getCurrentServer(), 5, null, true);
            connectionManager.addDisconnectListener(disconnectLock);
            connectionManager.start();
            
            connectionManager.connect(this);
            
            // Login runs over connection 2001 of the new manager, on the shared secureProtocol.
            ConnectionManagerConnection c = connectionManager.getConnection(2001);
            SolarNetLogin.connect(secureProtocol, c, unitData.solarnetOrganization, unitData.solarnetUsername, unitData.solarnetPassword, "");
            
            // Switch to the currently selected organization if the unit belongs to a different one.
            if (!unitData.solarnetOrganization.equals(CommandCenter.currentSolarNetOrganizationID))
            {
                MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
                msg.organization = CommandCenter.currentSolarNetOrganizationID;
                
                solarnetControlProtocol.sendMessage(msg);
            }
            
            // Select our unit.
            MsgSetCurrentUnit scu = new MsgSetCurrentUnit();
            scu.unitID = unitData.solarnetID;
            scu.passthrough = false;
            solarnetControlProtocol.sendMessage(scu);
            // Blocks this background thread until connectedToUnit finishes the lock, with a limit
            // of 10000 passed to the wait.
            connectionStatusLock.waitUntilFinished(10000);
            
        }
        catch (Exception ex)
        {
            // Any failure is only logged, so manageSensor goes on to send its state request
            // anyway.
            Log.warn(LOG_ID, ex);
        }
    }
    
    /**
     * Double-click handler for both the list row and the map pin. The first call builds the dialog
     * and opens the SolarNet connection; later calls re-show the existing dialog. Every call then
     * asks the modem for the current proxy state, and the reply arrives later through
     * proxyMessage. The connection and the request run on a thread of their own, so the event
     * thread does not wait for the connection, the login and the unit.
     */
    public void manageSensor()
    {
        // Captured before the dialog is created, so only the call that builds the dialog also
        // makes the connection.
        boolean connect = sensorMgmtDialog == null;
        if (sensorMgmtDialog != null)
        {
            sensorMgmtDialog.setVisible(true);
        }
        else
        {
            sensorMgmtDialog = new SensorManagementDialog(this);
            // With dispose-on-close, closing the window runs the overridden dispose, which tears
            // down the proxy and clears sensorMgmtDialog.
            sensorMgmtDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            sensorMgmtDialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent e)
                {
                    if (sensorMgmtDialog != null)
                    {
                        sensorMgmtDialog.dispose();
                    }
                }
            });
        }
        
        new Thread(() ->
        {
            if (connect)
            {
                makeSolarNetConnection();
            }
            MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
            msg.connectionStateRequest = true;
            try
            {
                solarnetControlProtocol.sendMessage(msg);
            }
            catch (IOException e1)
            {
                // If sending fails, the dialog shows this text and its buttons stay as they are.
                sensorMgmtDialog.updateStatus("Couldn't get the proxy connection state. Please try again.");
            }
        }).start();
    }
    
    /**
     * Map labels are shown only when the marker is expanded and the caller asks for it; in pin
     * mode the text is still stored for later.
     */
    void setLabelTo(JLabel label, String text, Color color, boolean visible)
    {
        label.setText(text);
        label.setForeground(color);
        label.setVisible(!mapComponent.pinMode && visible);
        mapComponent.repaint();
    }

    /**
     * Puts the last status text back when the unit reconnects and shows "Not Connected" when it
     * drops, then recomputes the colour.
     */
    @Override
    public void unitConnectedToServer(boolean connected)
    {
        try
        {
            if (connected)
            {
                listComponent.statusLabel.setText(statusText);
                mapComponent.statusLabel.setText(statusText);
            }
            else
            {
                listComponent.statusLabel.setText("Not Connected");
                mapComponent.statusLabel.setText("Not Connected");
            }
            setStatusColor();
        }
        catch (Exception e)
        {
            // The list labels are built later on the event thread, so a call that comes before
            // that fails on null fields and is only logged.
            Log.error(LOG_ID, "GUI probably doesn't exist yet..", e);
        }
    }
    
    /**
     * Picks one colour for both status labels and the pin. Status 1 is yellow. Status 0 is green
     * when the last GPS fix is under 24 hours old and orange otherwise. Every other code is red,
     * and a lost connection forces red in all cases.
     */
    private Color setStatusColor()
    {
        Color c;
        switch (statusCode)
        {
            case 1:
                c=  Color.yellow;
            break;
            case 0:
                if (position != null)
                {
                    // 86,400,000 milliseconds is 24 hours: a fix from 3 hours ago gives green,
                    // while one from 30 hours ago, or no position at all, gives orange.
                    if (position.lockTime + 86400000 > System.currentTimeMillis())
                        c = Color.green;
                    else
                        c = ORANGE;
                }
                else
                {
                    c = ORANGE;
                }
            break;
            case 254:
                Color d = Color.GRAY;
            // 254 reaches this default as well, so it also ends up red.
            default:
                c = Color.red;
            break;
        }
        // Applied last, so a disconnected unit shows red whatever its status code.
        if (!isConnected())
        {
            c = Color.red;
        }
        statusColor = c;
        listComponent.statusLabel.setForeground(c);
        mapComponent.statusLabel.setForeground(c);
        return c;
    }
    
    /**
     * The map component may not exist yet during construction, so the call is skipped while it is
     * null.
     */
    @Override
    public void setPinMode(boolean b)
    {
        if (mapComponent != null)
        {
            mapComponent.setPinMode(b);
        }
    }

    /**
     * Keeps the list page, the list row and the map page in step with one selection flag. Both
     * views read that flag when they paint, so each is repainted after the change.
     */
    @Override
    public void setSelected(boolean s)
    {
        selected = s;

        if (selected)
        {
            listPage.selectUnit(this);
        }
        else
        {
            listPage.unselectUnit(this);
        }
        listComponent.repaint();
        
        if (selected)
        {
            mapPage.selectUnit(this);
        }
        else
        {
            mapPage.unselectUnit(this);
        }
        
        // The pin's look depends on selected, so the map is repainted for the new colours to show.
        mapPage.mapKit.getMainMap().repaint();
    }

}
