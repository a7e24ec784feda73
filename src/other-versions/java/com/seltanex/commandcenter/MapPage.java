/*
 * Shows every known power unit as a Swing component laid over a JXMapViewer map, and lets the user
 * select, filter and act on them from a sidebar. Units arrive through setUnits or addAsset into
 * the assets list, which getAssets copies under a lock. On each paint the overlay painter pins
 * each host-less unit's component to its pixel position. Shift-drag and control-drag on the map
 * build a selection or zoom rectangle that the painter draws and the release handler turns into a
 * selection or a recenter. Button states are recomputed from getSelectedUnits after selection
 * changes, and selection and newly viewed units are exchanged with other tabs through static lists
 * on CommandCenter, read in activeTab.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * Displays all units on a map.
 */
public class MapPage extends JPanel implements ActionListener, UnitManagerUI, ControlCenterTab {

    private static final long serialVersionUID = 1L;

    /**
     * Filter codes passed by the sidebar's unit-type buttons to filterUnits; any other value makes
     * filterUnits show all units.
     */
    private static final int UNIT_TYPE_ALL = 0;
    private static final int UNIT_TYPE_MB = 1;
    private static final int UNIT_TYPE_RST = 2;
    private static final int UNIT_TYPE_AB = 3;
    private static final int UNIT_TYPE_SLT = 4;

    private static final String LOG_ID = "MapPage";

    /**
     * Both pages are read from the command center once in the constructor, so they must already
     * exist there when this page is built.
     */
    PowerUnitMessageBoardPage messageBoardPage;
    PowerUnitArrowBoardPage arrowBoardPage;
    
    /* VisibleEntries are those on the map.*/
    ArrayList<PowerUnit> visibleEntries = new ArrayList<PowerUnit>(64);
    /* SelectedEntries are the units selected in blue */
    ArrayList<PowerUnit> selectedEntries = new ArrayList<PowerUnit>(64);
    /* Assets are all units*/
    private final ArrayList<PowerUnit> assets = new ArrayList<PowerUnit>(64);

    CommandCenter controlCenter;

    /**
     * Wraps the main map viewer, whose children are the unit map components placed under a null
     * layout.
     */
    JXMapKit mapKit;

    private JButton blankButton;
    private JButton imButton;
    private JToggleButton manageLibraryButton;
    private JButton notificationButton;
    
    /**
     * Shown in the MB tab of the sidebar; its manager UI is set back to this page whenever the tab
     * becomes active.
     */
    public MessageManagementDialog messageManager;

    /**
     * Adapts a unit to the JXMapViewer waypoint interface, giving the unit's geographic position
     * and its map component; it is the waypoint type the overlay painter is declared with.
     */
    public static class SwingWaypoint implements Waypoint {
        
        private final PowerUnit component;

        public SwingWaypoint(PowerUnit component) {
            this.component = component;
        }

        public JComponent getComponent() {
            return component.getMapComponent();
        }

        public GeoPosition getPosition() {
            return component.geoPosition;
        }

    }
    
    // Street and satellite tile sources
    DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
    /**
     * Kept as fields so the Map and Satellite toggles can switch between the two factories without
     * building new ones.
     */
    DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);

    private JButton clearOverrideButton;

    /**
     * Holds the MB, AB and RST control tabs; its visibility follows the Asset Controls toggle and
     * a stored preference.
     */
    private final JTabbedPane messageTabs;

    private final ArrowBoardPatternSelector patternSelector;
    private final RadarSpeedTrailerControlInterface rstControlInterface;

    /**
     * Set by activeTab and cleared by inactiveTab; passed to the radar trailer interface whenever
     * its units are pushed.
     */
    private boolean pageIsActiveTab = false;

    private JButton mapInBrowserButton;

    /**
     * Builds the map first, since the sidebar's zoom buttons and action queue viewer take mapKit.
     * The tabs and their control panels are created before
     * setStateOfButtonsWhichRequireUnitsSelected runs at the end, because that call enables or
     * disables buttons inside them.
     */
    public MapPage(CommandCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager) {
        super();
        this.controlCenter = cs;
        this.messageBoardPage = this.controlCenter.powerManagementPage;
        this.arrowBoardPage = this.controlCenter.powerArrowBoardPage;
        
        setLayout(new BorderLayout());
        createMap();

        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));
        
        messageTabs = new JTabbedPane();
        sidebar.add(messageTabs);
        
        messageTabs.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                                BorderFactory.createRaisedBevelBorder(),
                                BorderFactory.createLoweredBevelBorder()),
                                BorderFactory.createLineBorder(Color.BLACK, 2)));
        
        // The tab strip starts shown or hidden according to the same preference key that the Asset
        // Controls toggle writes.
        messageTabs.setVisible(CommandCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false));
        messageManager = new MessageManagementDialog(messageBoardPage, organizationLibrarian);
        messageManager.setManagerUI(this);
        messageTabs.add("MB", messageManager);
        patternSelector = new ArrowBoardPatternSelector(true);
        patternSelector.setUnitManagerUI(this);
        messageTabs.add("AB", patternSelector);
        rstControlInterface = new RadarSpeedTrailerControlInterface();
        rstControlInterface.setUI(this);
        messageTabs.add("RST", rstControlInterface);
    
        sidebar.add(createSideBar());

        add(sidebar, BorderLayout.LINE_END);

        setStateOfButtonsWhichRequireUnitsSelected();
    }

    /**
     * Creates the map kit with the street tiles, hides the mini map, credits, address field and
     * zoom buttons, and wires the mouse and key handlers. A null layout on the main map lets the
     * overlay painter place each unit component with setBounds.
     */
    private void createMap() {
        mapKit = new JXMapKit();

        add(mapKit, BorderLayout.CENTER);
        mapKit.setMiniMapVisible(false);
        mapKit.setDataProviderCreditShown(false);
        mapKit.setAddressLocationShown(false);
        mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
        mapKit.setTileFactory(mapTileFactory);

        mapKit.setZoomButtonsVisible(false);
        mapKit.setZoomSliderVisible(true);
        
        JXMapViewer map = mapKit.getMainMap();
        map.setLayout(null);
        map.setOverlayPainter(new MapOverlayPainter());
        
        MapMouseListener mouse_listener = new MapMouseListener();
        map.addMouseListener(mouse_listener);
        map.addMouseMotionListener(mouse_listener);
        map.addMouseWheelListener(mouse_listener);
        map.addKeyListener(new MapKeyListener());
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Each branch compares the event source by reference against the sidebar buttons; a source
        // that matches none does nothing.
        Object source = ev.getSource();

        if (source == blankButton) {
            PowerUnit[] units = getSelectedUnits();
            if (units.length == 0) {
                CommandCenter.alert(TR.get("You must select units to act upon."));
                return;
            } else {
                // Units are split by type: message boards get a blank sequence and arrow boards
                // get arrow pattern 12. A unit of neither type is dropped, and a type list left
                // empty queues nothing.
                ArrayList<PowerUnit> ab = new ArrayList<>();
                ArrayList<PowerUnit> mb = new ArrayList<>();
                for (PowerUnit u : getSelectedUnits()) {
                    if (u instanceof PowerUnitMessageBoard)
                        mb.add(u);
                    if (u instanceof PowerUnitArrowBoard)
                        ab.add(u);
                }
                if (mb.size() > 0)
                    messageBoardPage.queueDisplayAction(new BlankSequence(), mb.toArray(PowerUnit.NULL_ARRAY));
                if (ab.size() > 0)
                    arrowBoardPage.queueDisplayAction(12, ab.toArray(PowerUnit.NULL_ARRAY));
                return;
            }
        }
        if (source == imButton) {
            // getSelectedComms returns one entry per selected unit, so this is the same
            // empty-selection check the other buttons make.
            if (getSelectedComms().length == 0) {
                CommandCenter.alert(TR.get("You must select units to act upon."));
                return;
            }
            // Seed sequence for the composition frame: one stage holding an empty static message,
            // with the stage values 2000 and 0.
            SequenceBuffer s = new SequenceBuffer("Instant Message");
            s.addStage(new Message(new StaticString("")), 2000, 0);

            new MessageCompositionFrame(
                    messageBoardPage,
                    messageBoardPage.boardWidth,
                    messageBoardPage.boardHeight,
                    messageBoardPage.dataSourcesListModel,
                    CommandCenter.displayFontManager,
                    new SequenceRequester() {
                        @Override
                        public boolean handleRequestedSequence(Sequence s) {
                            // A null sequence means the frame was cancelled. Otherwise the
                            // sequence goes to the units selected when the user confirms, not
                            // those selected when the button was pressed, because getSelectedUnits
                            // is read inside the callback.
                            if (s == null) {
                                // cancelled
                                return true;
                            } else {
                                // run it
                                messageBoardPage.queueDisplayAction(s, getSelectedUnits());
                            }
                            return true;
                        }
                    }, s, messageBoardPage.env);
        }
        else if (source == manageLibraryButton) {
            // The toggle state is stored in preferences under the key read at startup, so the tab
            // strip keeps its shown or hidden state across runs; showing it also calls manage on
            // the message manager.
            if (manageLibraryButton.isSelected()) {
                CommandCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", true);
                messageTabs.setVisible(true);
                messageManager.manage();
            } else {
                CommandCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", false);
                messageTabs.setVisible(false);
            }
        } else if (source == clearOverrideButton) {
            PowerUnit[] units = getSelectedUnits();
            
            if (units.length == 0) {
                // This branch alerts through the page's own dialog, parented to this panel,
                // instead of CommandCenter.alert.
                alert(TR.get("You must select units to act upon."));
                return;
            }
            
            messageBoardPage.queueAction(new ClearOverrideMessageAction(units));
        } else if (source == mapInBrowserButton) {
            // Opens one browser query per selected unit. The position's old info text is split on
            // comma-space and its first two fields are formatted as latitude and longitude. A
            // failure for one unit, an Error included, is logged and alerted, and the loop goes on
            // with the next unit.
            for (PowerUnit unit : getSelectedUnits()) {
                try {
                    GpsPosition p = unit.position;
                    String[] data = p.toOldInfoVariableFormat().split(", ");
                    StringBuffer url = new StringBuffer();
        
                    url.append("http://maps.google.com/maps?q=");
                    url.append(Utilities.formatGpsReadingForGoogle(data[0], true)); // Latitude
                    url.append('+');
                    url.append(Utilities.formatGpsReadingForGoogle(data[1], false)); // Longitude
                    Desktop.getDesktop().browse(new URI(url.toString()));
                } catch (Exception | Error ex) {
                    Log.error(LOG_ID, ex);
                    CommandCenter.alert("Unable to map unit in browser: " + ex);
                }
            }
        } else if (source == notificationButton) {
            // The dialog is built before the selection check but shown only when at least one unit
            // is selected.
            NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
            PowerUnit[] selected_units = getSelectedUnits();
            if (selected_units.length > 0) {
                d.show(selected_units);
            } else {
                alert(TR.get("You must select units to manage their notifications"));
            }
        }
    }

    /**
     * Builds the vertical sidebar of action buttons, map type toggles, zoom controls, unit-type
     * filters and the action queue viewer. Blank, Instant Message, Clear Override, Map In Web
     * Browser and Notifications start disabled and are enabled by
     * setStateOfButtonsWhichRequireUnitsSelected once suitable units are selected.
     */
    private JComponent createSideBar() {
        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
        
        bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        AbstractButton current = blankButton = new JButton(TR.get("Blank Display Panel"));
        bar.add(current);
        current.addActionListener(this);
        current.setAlignmentX(0.5f);
        // The large maximum size lets BoxLayout stretch each button up to the sidebar width.
        current.setMaximumSize(new Dimension(1000, 100));
        current.setEnabled(false);

        current = imButton = new JButton(TR.get("Instant Message"));
        bar.add(current);
        current.addActionListener(this);
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        current.setEnabled(false);

        current = clearOverrideButton = new JButton(TR.get("Clear Override Message"));
        bar.add(current);
        current.addActionListener(this);
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        current.setEnabled(false);

        current = mapInBrowserButton = new JButton(TR.get("Map In Web Browser"));
        bar.add(current);
        current.addActionListener(this);
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        current.setEnabled(false);

        bar.add(Box.createVerticalStrut(16));
        
        current = manageLibraryButton = new JToggleButton(TR.get("Asset Controls"));
        bar.add(current);
        // Restores the toggle from the same preference the constructor used for the tab strip, so
        // the two start in step.
        current.setSelected(CommandCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false));
        current.addActionListener(this);
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        
        bar.add(Box.createVerticalStrut(16));

        current = notificationButton = new JButton(TR.get("Notifications"));
        bar.add(current);
        current.addActionListener(this);
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        current.setEnabled(false);

        bar.add(Box.createVerticalStrut(32));
        
        // The Map and Satellite toggles are grouped so only one is selected; Map starts selected
        // to match the street factory set in createMap.
        ButtonGroup mapTypeBG = new ButtonGroup();
        JToggleButton typeButton;
        
        bar.add(typeButton = new JToggleButton(TR.get("Map")));
        mapTypeBG.add(typeButton);
        typeButton.setAlignmentX(0.5f);
        typeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Center and zoom are read before the tile factory is swapped and written back
                // after it, so the view stays on the same place and zoom level.
                GeoPosition pos = mapKit.getCenterPosition();
                int zoom = mapKit.getMainMap().getZoom();
                mapKit.setTileFactory(mapTileFactory);
                mapKit.setCenterPosition(pos);
                mapKit.setZoom(zoom);
            }

        });
        typeButton.setSelected(true);
        typeButton.setMaximumSize(new Dimension(1000, 100));

        bar.add(typeButton = new JToggleButton(TR.get("Satellite")));
        mapTypeBG.add(typeButton);
        typeButton.setAlignmentX(0.5f);
        typeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                GeoPosition pos = mapKit.getCenterPosition();
                int zoom = mapKit.getMainMap().getZoom();
                mapKit.setTileFactory(satelliteTileFactory);
                mapKit.setCenterPosition(pos);
                mapKit.setZoom(zoom);
            }

        });
        typeButton.setMaximumSize(new Dimension(1000, 100));

        bar.add(Box.createVerticalStrut(32));
        
        bar.add(current = new JButton(TR.get("Zoom In")));
        current.addActionListener(mapKit.getZoomOutAction());
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        
        // Recenters on every asset, not only on the selected ones.
        bar.add(current = new JButton(TR.get("Recenter")));
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        current.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                recenterMap();
            }
        });

        bar.add(current = new JButton(TR.get("Zoom Out")));
        current.addActionListener(mapKit.getZoomInAction());
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        
        bar.add(Box.createVerticalStrut(32));
        
        // Filter toggles share one group, so one filter is active at a time; All Units starts
        // selected.
        ButtonGroup bg = new ButtonGroup();
        current = new JToggleButton(TR.get("All Units"));
        current.addActionListener(ev -> filterUnits(UNIT_TYPE_ALL));
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        bg.add(current);
        bar.add(current);
        current.setSelected(true);
        
        current = new JToggleButton(TR.get("Changeable Message Signs"));
        current.addActionListener(ev -> filterUnits(UNIT_TYPE_MB));
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        bg.add(current);
        bar.add(current);
        
        current = new JToggleButton(TR.get("Radar Speed Trailers"));
        current.addActionListener(ev -> filterUnits(UNIT_TYPE_RST));
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        bg.add(current);
        bar.add(current);

        current = new JToggleButton(TR.get("Speed Limit Trailers"));
        current.addActionListener(ev -> filterUnits(UNIT_TYPE_SLT));
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        bg.add(current);
        bar.add(current);
        
        current = new JToggleButton(TR.get("ArrowBoards"));
        current.addActionListener(ev -> filterUnits(UNIT_TYPE_AB));
        current.setAlignmentX(0.5f);
        current.setMaximumSize(new Dimension(1000, 100));
        bg.add(current);
        bar.add(current);
        
        bar.add(Box.createVerticalGlue());
        JLabel label = new JLabel(TR.get("Action Queue"));
        label.setAlignmentX(0.5f);
        bar.add(label);
        bar.add(new ActionQueueViewer(this, mapKit));
        
        return bar;
    }

    /**
     * Shows only the map components of the chosen unit type by toggling their visibility; other
     * units stay in the asset list. An unrecognized code falls through to the loop that shows
     * every unit. Hidden components are skipped by calculateBoundingBox, so recentering follows
     * the filter.
     */
    private void filterUnits(int unitType) {
        if (unitType == UNIT_TYPE_MB) {
            for (PowerUnit a : getAssets()) {
                a.getMapComponent().setVisible(a instanceof PowerUnitMessageBoard);
            }
            return;
        } else if (unitType == UNIT_TYPE_RST) {
            for (PowerUnit a : getAssets()) {
                a.getMapComponent().setVisible(a instanceof PowerUnitRadarSpeedTrailer);
            }
            return;
        } else if (unitType == UNIT_TYPE_SLT) {
            for (PowerUnit a : getAssets()) {
                a.getMapComponent().setVisible(a instanceof PowerUnitSpeedLimitTrailer);
            }
            return;
        } else if (unitType == UNIT_TYPE_AB) {
            for (PowerUnit a : getAssets()) {
                a.getMapComponent().setVisible(a instanceof PowerUnitArrowBoard);
            }
            return;
        }
        
        // Default to showing all units.
        for (PowerUnit a : getAssets()) {
            a.getMapComponent().setVisible(true);
        }
    }

    /**
     * Returns the communicators of the selected units.
     */
    public MessageBoardCommunicator[] getSelectedComms() {
        // The result is parallel to getSelectedUnits: index i holds the communicator of unit i,
        // and an empty selection gives an empty array.
        PowerUnit[] units = getSelectedUnits();
        MessageBoardCommunicator[] comms = new MessageBoardCommunicator[units.length];
        for (int i = 0; i < units.length; i++)
            comms[i] = units[i].communicator;
        return comms;
    }

    /**
     * With nothing selected and CommandCenter.requireSelectionToAct false, every asset whose world
     * pixel position falls inside the current viewport counts as selected; otherwise the explicit
     * selection is returned. Example: a viewport at (800, 300) sized 640x480 takes units whose
     * pixel lies within x 800..1440 and y 300..780.
     */
    @Override
    public PowerUnit[] getSelectedUnits() {
        ArrayList<PowerUnit> selection = new ArrayList<PowerUnit>();

        if (selectedEntries.size() == 0 && CommandCenter.requireSelectionToAct == false) {
            JXMapViewer map = mapKit.getMainMap();
            Rectangle rect = map.getViewportBounds();

            for (PowerUnit unit : getAssets()) {
                Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
                
                if (inRect(gp_pt, rect)) {
                    selection.add(unit);
                }
            }
            return selection.toArray(PowerUnit.NULL_ARRAY);
        } else {
            return selectedEntries.toArray(PowerUnit.NULL_ARRAY);
        }
    }

    /**
     * Both edges are inclusive and the point is truncated to int first, so a unit exactly on the
     * right or bottom edge still counts.
     */
    private static boolean inRect(Point2D point, Rectangle rect) {
        int x = (int)point.getX();
        int y = (int)point.getY();
        return rect.x <= x && x <= rect.x + rect.width
            &&
            rect.y <= y && y <= rect.y + rect.height;
    }

    /**
     * On the display, recenter around all signs.
     */
    public void recenterMap() {
        recenterMap(calculateBoundingBox(getAssets()));
    }

    /**
     * Centers on the middle of the box, where x and width hold latitude and y and height hold
     * longitude; a box at (40.0, -105.0) sized 1.0 by 1.0 gives the center (40.5, -104.5). The map
     * changes run later on the event thread. A box with no counted units leaves the map alone, one
     * unit only sets the zoom, and several units first get a base zoom and then calculateZoomFrom
     * fits all their positions.
     */
    void recenterMap(final BoundingBox box) {
        final double center_lat = box.x + ( box.width / 2.0);
        final double center_lon = box.y + ( box.height / 2.0);
        final GeoPosition pos = new GeoPosition(center_lat, center_lon);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (box.unitsAccountedFor > 0) {
                    mapKit.setCenterPosition(pos);

                    JXMapViewer main_map = mapKit.getMainMap();
                    
                    if (box.unitsAccountedFor > 1) {
                        // The base zoom is at least 3 and never below the tile factory's minimum
                        // level before calculateZoomFrom adjusts it.
                        main_map.setZoom(Math.max(3, mapKit.getMainMap().getTileFactory().getInfo().getMinimumZoomLevel()));
                        main_map.calculateZoomFrom(box.positionsSet);
                    } else {
                        main_map.setZoom(Math.max(3, main_map.getTileFactory().getInfo().getMinimumZoomLevel()));
                    }
                    
                    // After any recenter that moved the map, every asset is switched to pin mode;
                    // a failure on one unit is logged and the rest still run.
                    for (PowerUnit unit : getAssets()) {
                        try {
                            unit.setPinMode(true);
                        } catch (Exception | Error ex) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the known assets with a whole new list.
     */
    public void setUnits(ArrayList<PowerUnit> entries) {
        // Calls from other threads are reposted to the event thread, so the clearing and adding
        // below always run there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> { setUnits(entries); } );
            return;
        }
        
        Log.info(LOG_ID, "setUnits with " + getAssets().size() + " existing entries.");

        // Removes every child component of the main map, not only unit components, before
        // rebuilding.
        mapKit.getMainMap().removeAll();
        Log.info(LOG_ID, "finished removing the units");
        assets.clear();
        visibleEntries.clear();

        Log.info(LOG_ID, "about to add the new units");
        for (PowerUnit entry : entries) {
            // addAsset skips units already in the list and attaches each component to the map in a
            // later event.
            addAsset(entry);
        }
        Log.info(LOG_ID, "Done. Recentering the map.");

        // Recenters on the whole given list; calculateBoundingBox leaves out units without a
        // usable position.
        recenterMap(calculateBoundingBox(entries));
    }

    /**
     * Returns a copy taken under the assets lock, so callers can iterate while other threads add
     * or remove units.
     */
    public ArrayList<PowerUnit> getAssets() {
        synchronized(assets) {
            return new ArrayList<PowerUnit>(assets);
        }
    }

    /**
     * Adds the unit only if no equal unit is present. The map component is attached in a later
     * event-thread task, even when called on that thread, and only when the unit has a component
     * and no host. The unit is appended to visibleEntries in either case.
     */
    public void addAsset(PowerUnit unit) {
        synchronized(assets) {
            if (!assets.contains(unit)) {
                assets.add(unit);
                SwingUtilities.invokeLater(() -> {
                    JComponent map_component = unit.getMapComponent();
                    if (map_component != null && unit.getHost() == null) { // Only units without a host are added directly to the map.
                        mapKit.getMainMap().add(map_component);
                    }
                });
            }
        }
        
        synchronized(visibleEntries) {
            visibleEntries.add(unit);
        }
    }

    /**
     * Removes the first asset whose communicator is the same object as sc, detaching its map
     * component first, then returns. Calls from other threads are reposted to the event thread.
     */
    public void removeMessageBoard(MessageBoardCommunicator sc) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> { removeMessageBoard(sc); } );
            return;
        }
        
        for (PowerUnit unit : getAssets()) {
            if (unit.communicator == sc) {
                JComponent map_component = unit.getMapComponent();
                if (map_component != null) {
                    mapKit.getMainMap().remove(map_component);
                }
                synchronized(assets) {
                    assets.remove(unit);
                }
                visibleEntries.remove(unit);
                return;
            }
        }
    }

    /**
     * Empties the asset list at once under its lock; the map's children are removed directly on
     * the event thread or by a task posted there from any other thread.
     */
    public synchronized void clearAssets() {
        synchronized(assets) {
            assets.clear();
        }
        if (SwingUtilities.isEventDispatchThread()) {
            mapKit.getMainMap().removeAll();
        } else {
            SwingUtilities.invokeLater(mapKit.getMainMap()::removeAll);
        }
    }
    
    /**
     * Runs when the tab is shown. Units newly viewed elsewhere replace visibleEntries, the map
     * recenters on them, and the shared list is then set to null so it is consumed once. The
     * shared selection is copied in too: every asset's selected flag is cleared before the new
     * ones are set, and the map recenters on a non-empty selection.
     */
    @Override
    public void activeTab() {
        pageIsActiveTab = true;
        if ((CommandCenter.newlyViewedUnits != null && !CommandCenter.newlyViewedUnits.isEmpty())) {
            if (!visibleEntries.equals(CommandCenter.newlyViewedUnits)) {
                visibleEntries.clear();
                visibleEntries.addAll(CommandCenter.newlyViewedUnits);
                recenterMap(calculateBoundingBox(visibleEntries));
                CommandCenter.newlyViewedUnits = null;
            }
        }
        if (CommandCenter.selectedUnits != null) {
            if (!selectedEntries.equals(CommandCenter.selectedUnits)) {
                List<PowerUnit> selected = CommandCenter.selectedUnits;
                selectedEntries.clear();
                for (PowerUnit unit : getAssets()) {
                    unit.setSelected(false);
                }
                selectedEntries.addAll(selected);
                for (PowerUnit le : selected) {
                    le.setSelected(true);
                }
                if (!selected.isEmpty()) {
                    recenterMap(calculateBoundingBox(selected));
                }
                mapKit.getMainMap().repaint();
                setStateOfButtonsWhichRequireUnitsSelected();
            }
        }
        // Points the control panels back at this page each time it becomes active.
        messageManager.setManagerUI(this);
        rstControlInterface.setUI(this);
    }

    @Override
    public void inactiveTab() {
        pageIsActiveTab = false;
    }

    /**
     * Duplicates are ignored. A fresh copy of the selection is published to
     * CommandCenter.selectedUnits, where activeTab reads it. While selectionInProgress is true the
     * button refresh is skipped, so a bulk loop ends with a single refresh.
     */
    public void selectUnit(PowerUnit unit) {
        if (!selectedEntries.contains(unit)) {
            selectedEntries.add(unit);
        }
        CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedEntries);
        if (selectionInProgress == false) {
            setStateOfButtonsWhichRequireUnitsSelected();
        }
    }

    /**
     * Mirrors selectUnit: the unit is removed, a copy is published, and the refresh is skipped
     * during a bulk change.
     */
    public void unselectUnit(PowerUnit unit) {
        selectedEntries.remove(unit);
        CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedEntries);

        if (selectionInProgress == false)
            setStateOfButtonsWhichRequireUnitsSelected();
    }

    /**
     * Geographic bounds of a set of units and how many of them were counted.
     */
    private static final class BoundingBox {
        /**
         * x and width are in latitude degrees and y and height in longitude degrees, as filled by
         * calculateBoundingBox.
         */
        public double x;
        public double y;
        public double width;
        public double height;

        /**
         * Count of units that passed the filters; recenterMap uses it to choose between doing
         * nothing, zooming for one unit or fitting several.
         */
        int unitsAccountedFor = 0;
        /**
         * Distinct positions of the counted units, passed to calculateZoomFrom.
         */
        final HashSet<GeoPosition> positionsSet = new HashSet<>();

        @Override
        public String toString() {
            return "[" + width + "x" + height + "] @ (" + x + "," + y + ") (" + unitsAccountedFor + " units)";
        }
    };

    /**
     * Calculates a bounding box for the active, visible units with usable positions.
     */
    private BoundingBox calculateBoundingBox(List<PowerUnit> units) {
        // Takes the minimum and maximum latitude and longitude over units that have a position,
        // are active and have a visible map component. An empty list, or one where no unit passes,
        // returns a box of zero size and zero count. Example: units at (40.0, -105.0) and (41.0,
        // -104.0) give x 40.0, y -105.0, width 1.0 and height 1.0.
        BoundingBox box = new BoundingBox();
        if (units.size() == 0) return box;

        // Start values of 1000 and -1000 lie outside any valid latitude or longitude, so the first
        // counted unit replaces them.
        final double default_max = 1000;
        final double default_min = 1000;

        double min_x = default_min;
        double min_y = default_min;
        double max_x = default_max * -1;
        double max_y = default_max * -1;
        
        for (PowerUnit u : units) {
            if (u.position == null || !u.isActive() || !u.getMapComponent().isVisible()) continue;

            double x = u.position.lat;
            double y = u.position.lon;

            if (x < -400 || y < -400) {
                // Skip invalid, strongly negative positions.
                continue;
            } else if ( -0.001 < x && x < 0.001 && -0.001 < y && y < 0.001) {
            	// Positions this close to zero are treated as missing GPS info.
            	continue;
            }

            min_x = Math.min(x, min_x);
            max_x = Math.max(x, max_x);

            min_y = Math.min(y, min_y);
            max_y = Math.max(y, max_y);
            
            box.unitsAccountedFor++;
            // A set, so several units at the same spot add one position.
            box.positionsSet.add(new GeoPosition(x,y));
        }
        
        if (box.unitsAccountedFor == 0) return box;
        
        box.x = min_x;
        box.y = min_y;
        box.width = max_x - min_x;
        box.height = max_y - min_y;
        return box;
    }

    /**
     * Set by bulk selection loops so that selectUnit and unselectUnit hold back their button
     * refresh.
     */
    public boolean selectionInProgress;

    /**
     * Set while a shift-drag or control-drag is in progress, drawn by the overlay painter, and
     * cleared on release or on a press of another button.
     */
    private Rectangle selectionRectangle;
    private Rectangle zoomRectangle;

    /**
     * Runs on each map paint. It places each host-less unit's component so its bottom center sits
     * on the unit's pixel position: a unit at world pixel (1000, 500) with viewport origin (800,
     * 300) and a 40x20 component gets bounds at (180, 180). Components are revalidated only when
     * their size changed. Drag rectangles are drawn last, translucent fill first and outline over
     * it.
     */
    private final class MapOverlayPainter extends WaypointPainter<SwingWaypoint> {
        private final Color ZOOM_BACKGROUND = new Color(0x00, 0x80, 0x00, 0x20);
        private final Color ZOOM_COLOR = new Color(0x00, 0x80, 0x00, 0xC0);

        private final Color SELECTION_BACKGROUND = new Color(0x00, 0x00, 0xFF, 0x20);
        private final Color SELECTION_COLOR = new Color(0x00, 0x00, 0xFF, 0xC0);

        @Override
        protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
            int current_zoom = map.getZoom();
            Rectangle viewport = map.getViewportBounds();

            for (PowerUnit unit : getAssets()) {
                if (unit.getHost() != null) continue; // Only units without a host are positioned by the map page.
                
                Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, current_zoom);

                JComponent component = unit.getMapComponent();

                // convert to screen
                final Dimension size = component.getPreferredSize();
                final int component_width = size.width;
                final int component_height = size.height;
                int x = (int) gp_pt.getX() - viewport.x - (component_width / 2);
                int y = (int) gp_pt.getY() - viewport.y - component_height;

                Rectangle r = component.getBounds();
                component.setBounds(x,y,component_width,component_height);

                if (r.width != component_width || r.height != component_height) {
                    component.revalidate();
                }
            }
            if (selectionRectangle != null) {
                g.setColor(SELECTION_BACKGROUND);
                g.fillRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
                g.setColor(SELECTION_COLOR);
                g.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
            }

            if (zoomRectangle != null) {
                g.setColor(ZOOM_BACKGROUND);
                g.fillRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
                g.setColor(ZOOM_COLOR);
                g.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
            }
        }
    }

    /**
     * Takes a rectangle in map component coordinates and returns the assets whose pixel position,
     * shifted by the viewport origin into those coordinates, lies inside it; hidden units and
     * units with a host are included as well.
     */
    private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r) {
        JXMapViewer map = mapKit.getMainMap();
        Rectangle map_bounds = map.getViewportBounds();
        ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();
        for (PowerUnit unit : getAssets()) {
            Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
            Point pt = new Point((int) gp_pt.getX() - map_bounds.x, (int) gp_pt.getY() - map_bounds.y);
            if (r.contains(pt)) {
                entries.add(unit);
            }
        }
        return entries;
    }

    /**
     * Zooms from the keyboard on key release: '+' or '=' lowers the zoom value by one down to 1,
     * and '-' raises it by one up to 18.
     */
    private final class MapKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent ev) {
        }

        @Override
        public void keyReleased(KeyEvent ev) {
            char c = ev.getKeyChar();
            JXMapViewer map = mapKit.getMainMap();
            if ('+' == c || '=' == c) {
                if (map.getZoom() > 1) {
                    map.setZoom(map.getZoom()-1);
                }
            }
            if ('-' == c) {
                if (map.getZoom() < 18) {
                    map.setZoom(map.getZoom()+1);
                }
            }
        }

        @Override
        public void keyTyped(KeyEvent ev) {

        }
    }

    /**
     * A drag with shift makes a selection box and a drag with control makes a zoom box; both
     * disable panning while they last. A plain drag leaves startingPoint null, so the handlers
     * here ignore it.
     */
    private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {

        /**
         * Press point of the current shift or control drag, or null when no such drag is active.
         */
        Point startingPoint;

        @Override
        public void mousePressed(MouseEvent ev) {
            if (ev.getButton() == MouseEvent.BUTTON1) {
                if ((ev.getModifiers() & MouseEvent.SHIFT_MASK) != 0) {
                    startingPoint = ev.getPoint();
                    mapKit.getMainMap().setPanEnabled(false);
                    mapKit.getMainMap().repaint();
                } else if ((ev.getModifiers() & MouseEvent.CTRL_MASK) != 0) {
                    startingPoint = ev.getPoint();
                    mapKit.getMainMap().setPanEnabled(false);
                    mapKit.getMainMap().repaint();
                }
            } else {
                startingPoint = null;
                selectionRectangle = null;
                zoomRectangle = null;
            }
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
            // Only a drag started with shift or control on button 1 gets past this check; the
            // modifier held at release decides the action.
            if (startingPoint == null) return;

            int button = ev.getButton();
            int modifiers = ev.getModifiers();

            if (button == MouseEvent.BUTTON1) {
                Point end_point = ev.getPoint();

                // The rectangle spans from the press point to the release point in either
                // direction.
                Rectangle final_selection = new Rectangle(startingPoint);
                final_selection.add(end_point);

                if ((modifiers & MouseEvent.SHIFT_MASK) != 0) {
                    // Every unit under the box is marked selected in one bulk pass, with the
                    // button refresh done once below.
                    selectionInProgress = true;
                    for (PowerUnit unit : getUnitsInRectangle(final_selection)) {
                        unit.setSelected(true);
                    }
                    selectionInProgress = false;
                } else if ((modifiers & MouseEvent.CTRL_MASK) != 0) {
                    // Fits the view to the units inside the box, not to the box itself; a box with
                    // no counted units leaves the view unchanged.
                    recenterMap(calculateBoundingBox(getUnitsInRectangle(final_selection)));
                }

                startingPoint = null;
                selectionRectangle = null;
                zoomRectangle = null;
                // Panning is turned back on and the rectangles cleared even when neither modifier
                // is held at release.
                mapKit.getMainMap().setPanEnabled(true);
                mapKit.getMainMap().repaint();
                setStateOfButtonsWhichRequireUnitsSelected();
            }
        }

        @Override
        public void mouseDragged(MouseEvent ev) {
            if (startingPoint == null) return;


            // The rectangle for the painter is rebuilt from the press point on every drag event,
            // and the event is marked consumed.
            Rectangle current_selection = new Rectangle(startingPoint);
            current_selection.add(ev.getPoint());

            int modifiers = ev.getModifiers();

            if ((modifiers & MouseEvent.SHIFT_MASK) != 0) {
                selectionRectangle = current_selection;
                ev.consume();
            } else if ((modifiers & MouseEvent.CTRL_MASK) != 0) {
                zoomRectangle = current_selection;
                ev.consume();
            }
            mapKit.getMainMap().repaint();
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
            // One click clears the selected flag of every asset in one bulk pass; a double click
            // centers on the clicked point and lowers the zoom value by one.
            int click_count = ev.getClickCount();

            // deselect
            if (click_count == 1) {
                selectionInProgress = true;
                for (PowerUnit unit : getAssets()) {
                    unit.setSelected(false);
                }
                selectionInProgress = false;

                mapKit.getMainMap().repaint();
                setStateOfButtonsWhichRequireUnitsSelected();
            } else if (click_count == 2) {
                JXMapViewer map = mapKit.getMainMap();
                mapKit.setCenterPosition(pointToPosition(ev.getPoint()));
                map.setZoom(map.getZoom() - 1);
            }
        }

        @Override
        public void mouseEntered(MouseEvent ev) {
        }

        @Override
        public void mouseExited(MouseEvent ev) {
        }

        @Override
        public void mouseMoved(MouseEvent ev) {

        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent ev) {
            // Negative rotation moves the center halfway toward the cursor, then lowers the zoom
            // value down to 1; other rotation raises it up to 18 without moving the center.
            // Example: on a map of width 800 at x 0, a cursor at x 600 gives a new center x of
            // (600 + 0 + 400) / 2 = 500.
            int x = ev.getX();
            int y = ev.getY();

            JXMapViewer map = mapKit.getMainMap();
            int notches = ev.getWheelRotation();
            
            if (notches < 0) {
                if (map.getZoom() > 1) {
                    Rectangle bounds = map.getBounds();
                    Point new_center = new Point((x + bounds.x + (bounds.width / 2)) / 2, (y + bounds.y + (bounds.height / 2)) / 2);
                    mapKit.setCenterPosition(pointToPosition(new_center));
                    map.setZoom(map.getZoom() - 1);
                }
            } else {
                if (map.getZoom() < 18) {
                    map.setZoom(map.getZoom() + 1);
                }
            }
        }
    }


    /**
     * Converts a point in map component coordinates to a geographic position by adding the
     * viewport origin to reach world pixels; the point passed in is moved in place by translate.
     */
    private GeoPosition pointToPosition(Point point) {
        JXMapViewer map = mapKit.getMainMap();
        Rectangle bounds = map.getViewportBounds();
        point.translate(bounds.x, bounds.y);
        return map.getTileFactory().pixelToGeo(point, map.getZoom());
    }

    /**
     * Centers on the middle of a screen rectangle and fits the zoom to its two opposite corners,
     * starting from zoom 1.
     */
    private void centerOnRectangle(Rectangle rectangle) {
        GeoPosition center_point = pointToPosition(new Point(rectangle.x + (rectangle.width / 2), rectangle.y + (rectangle.height / 2)));
        HashSet<GeoPosition> set = new HashSet<GeoPosition>();
        set.add(pointToPosition(new Point(rectangle.x, rectangle.y)));
        set.add(pointToPosition(new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height)));

        mapKit.setCenterPosition(center_point);
        mapKit.getMainMap().setZoom(1);
        mapKit.getMainMap().calculateZoomFrom(set);
    }

    /**
     * Sends the sequence to the selected message boards only; selected units of other types are
     * dropped.
     */
    @Override
    public void queueDisplayAction(Sequence s) {
        ArrayList<PowerUnit> mb = new ArrayList<>();
        for (PowerUnit u : getSelectedUnits()) {
            if (u instanceof PowerUnitMessageBoard)
                mb.add(u);
        }
        messageBoardPage.queueDisplayAction(s, mb.toArray(PowerUnit.NULL_ARRAY));
    }

    /**
     * Sends the arrow pattern to the selected arrow boards only, through the arrow board page the
     * command center holds at call time.
     */
    @Override
    public void queueDisplayAction(int arrowPattern) {
        ArrayList<PowerUnit> mb = new ArrayList<>();
        for (PowerUnit u : getSelectedUnits()) {
            if (u instanceof PowerUnitArrowBoard)
                mb.add(u);
        }
        controlCenter.powerArrowBoardPage.queueDisplayAction(arrowPattern, mb.toArray(PowerUnit.NULL_ARRAY));
    }

    /**
     * Forwards to the shared execution unit instead of to one of the pages.
     */
    @Override
    public void queueAction(MessageBoardAction action) {
        CommandCenter.executionUnit.queueAction(action);
    }

    

    public void alert(String text) {
        JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
    }
    

    /**
     * @see UnitManagerUI#unitDataChanged()
     */
    public void unitDataChanged() {
        // Repaints the whole panel, map overlays included.
        repaint();
    }
    
    /**
     * Enables Clear Override when any selected message board has an override message other than
     * the empty string; a null override also counts, since equals returns false for it.
     */
    private void enableOverrideMessageClearIfAppropriate() {
        boolean overrideInUse = false;
        
        for (PowerUnit entry : getSelectedUnits()) {
            if (entry instanceof PowerUnitMessageBoard && !"".equals(((PowerUnitMessageBoard) entry).overrideMessage)) {
                overrideInUse = true;
                break;
            }
        }
        
        clearOverrideButton.setEnabled(overrideInUse);
    }
    
    /**
     * @see UnitManagerUI#unitTransientDataChanged()
     */
    public void unitTransientDataChanged() {
        // Only the override button is refreshed here, not the other button states.
        enableOverrideMessageClearIfAppropriate();
    }
    

    
    /**
     * Instant Message is hidden for accounts that cannot create messages; the message manager
     * adapts its own controls.
     */
    public void adaptToAccount(MsgUserAccount solarnetAccount) {
        messageManager.adaptToAccount(solarnetAccount);
        imButton.setVisible(solarnetAccount.canCreateMessages);
        mapKit.getMainMap().repaint();
    }
    
    /**
     * Buttons that require units of a certain type selected are enabled or disabled based on if the appropriate units are selected.
     */
    private void setStateOfButtonsWhichRequireUnitsSelected() {
        // Recomputes button states from the current selection, which with no explicit selection
        // may be every unit in the viewport.
        boolean mb_selected = false;
        boolean ab_selected = false;
        boolean rst_selected = false;
        
        PowerUnit[] selected_units = getSelectedUnits();
        
        // Lamp count passed to the pattern selector: 25 unless a selected arrow board reports 15,
        // in which case 15 wins. Example: boards with 25 and 15 lamps give 15; with no arrow
        // boards selected, 0 is passed instead.
        int lamp_count = 25;
        
        for (PowerUnit entry : selected_units) {
            if (entry instanceof PowerUnitMessageBoard) mb_selected = true;
            if (entry instanceof PowerUnitArrowBoard) {
            	ab_selected = true;
            	if (entry.unitData.lampCount == 15) lamp_count = 15;
            }
            if (entry instanceof PowerUnitRadarSpeedTrailer) rst_selected = true;
        }
        
        boolean any_selected = selected_units.length > 0;
        
        notificationButton.setEnabled(any_selected);
        blankButton.setEnabled(mb_selected || ab_selected);
        enableButtonsWhichRequireMessageBoardUnitsSelected(mb_selected);
        enableButtonsWhichRequireArrowBoardUnitsSelected(ab_selected ? lamp_count : 0);
        enableButtonsWhichRequireRstUnitsSelected(rst_selected);
        enableOverrideMessageClearIfAppropriate();
        mapInBrowserButton.setEnabled(any_selected);
        
        // When the tab strip is shown, it switches to the matching tab only if exactly one of the
        // three unit kinds is selected; a mixed selection leaves the current tab.
        if (messageTabs.isVisible()) {
            if (mb_selected && !ab_selected && !rst_selected) {
                messageTabs.setSelectedComponent(messageManager);
            }
            if (ab_selected && !mb_selected && !rst_selected) {
                messageTabs.setSelectedComponent(patternSelector);
            }
            if (rst_selected && !mb_selected && !ab_selected) {
                messageTabs.setSelectedComponent(rstControlInterface);
            }
        }
    }

    /**
     * Pushes the selected radar trailers, together with the page's active flag, to the trailer
     * control panel; when none is selected nothing is pushed.
     */
    private void enableButtonsWhichRequireRstUnitsSelected(boolean rst_selected) {
        if (rst_selected) {
            PowerUnit[] sel = getSelectedUnits();
            ArrayList<PowerUnitRadarSpeedTrailer> selected = new ArrayList<>();
            for (PowerUnit u : sel) {
                if (u instanceof PowerUnitRadarSpeedTrailer)
                    selected.add((PowerUnitRadarSpeedTrailer) u);
            }
            rstControlInterface.setUnits(selected.toArray(PowerUnitRadarSpeedTrailer.NULL_ARRAY), pageIsActiveTab);
        }
    }

    /**
     * All buttons that require at least one message board unit to be selected should be enabled when appropriate here.
     */
    private void enableButtonsWhichRequireMessageBoardUnitsSelected(boolean visible) {
        imButton.setEnabled(visible);
        messageManager.enableButtonsWhichRequireUnitsSelected(visible);
    }

    /**
     * All buttons that require at least one arrow board unit to be selected should be enabled when appropriate here.
     * @param lamp_count the number of lamps in the selected arrow board units, or 0 to disable buttons.
     */
    private void enableButtonsWhichRequireArrowBoardUnitsSelected(int lamp_count) {
        patternSelector.enableButtonsWhichDependUponSelection(lamp_count);
    }



}
