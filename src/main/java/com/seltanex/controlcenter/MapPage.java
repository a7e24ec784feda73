/*
 * Shows power units on a slippy map and lets the operator select them and send commands from a
 * sidebar. MapPage keeps the placed units in assets and puts each unit's Swing component on the
 * map viewer. MapOverlayPainter moves those components to the units' pixel positions on every
 * paint. Mouse and key listeners handle rectangle selection, zoom rectangles, wheel zoom and
 * clicks. Selection changes lead to setStateOfButtonsWhichRequireUnitsSelected, which enables
 * buttons and updates the shared MB, AB and RST tab panels. Commands go to the message-board page,
 * the arrow-board page or the global execution unit.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.mapviewer.WaypointPainter;

/**
 * Map tab of the control center, and the UnitManagerUI that the message manager, pattern selector
 * and RST panel report back to.
 */
public class MapPage extends JPanel implements ActionListener, UnitManagerUI, ControlCenterTab {

    private static final long serialVersionUID = 1L;

    PowerUnitMessageBoardPage messageBoardPage;
    PowerUnitArrowBoardPage arrowBoardPage;

    /**
     * Units currently shown on the map. It is replaced wholesale when another page asks for a
     * different set of units in activeTab.
     */
    ArrayList<PowerUnit> visibleEntries = new ArrayList<PowerUnit>(64);
    /**
     * Units explicitly selected on this page. When it is empty, getSelectedUnits may fall back to
     * every unit visible in the viewport.
     */
    ArrayList<PowerUnit> selectedEntries = new ArrayList<PowerUnit>(64);

    /**
     * Map waypoint that carries a Swing component to stand for it.
     */
    public static class SwingWaypoint extends Waypoint {

        private final JComponent component;

        public SwingWaypoint(JComponent component) {

            this.component = component;
        }

        public JComponent getComponent() {
            return component;
        }

    }

    /**
     * Every unit whose component has been placed on the map. The overlay painter, hit tests and
     * recentering all walk this list.
     */
    private final ArrayList<PowerUnit> assets = new ArrayList<PowerUnit>(64);
    ControlCenter controlCenter;
    JXMapKit mapKit;
    private JButton blankButton;
    private JButton imButton;
    private JToggleButton manageLibraryButton;
    private JButton notificationButton;
    public MessageManagementDialog messageManager;

    /**
     * Street and aerial tile sources. The Map and Satellite toggles swap between them on the same
     * map kit.
     */
    MapBoxTileFactory mapTileFactory = new MapBoxTileFactory(MapBoxTileFactory.streetInfo);
    MapBoxTileFactory satelliteTileFactory = new MapBoxTileFactory(MapBoxTileFactory.aerialInfo);

    private JButton clearOverrideButton;
    private final JTabbedPane messageTabs;
    private final ArrowBoardPatternSelector patternSelector;
    private final RadarSpeedTrailerControlInterface rstControlInterface;

    /**
     * Set and cleared by activeTab and inactiveTab. It is passed to the RST panel when its units
     * are refreshed.
     */
    private boolean pageIsActiveTab = false;

    /**
     * Builds the map and sidebar, then sets the starting button state. The message-board and
     * arrow-board pages must already exist on the control center, because they are read here.
     */
    public MapPage(ControlCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager) {

        controlCenter = cs;
        messageBoardPage = controlCenter.powerManagementPage;
        arrowBoardPage = controlCenter.powerArrowBoardPage;
        setLayout(new BorderLayout());

        mapKit = new JXMapKit();
        add(mapKit, BorderLayout.CENTER);

        // Turns off the map kit's own extras; this page supplies its own zoom and navigation
        // controls.
        mapKit.setMiniMapVisible(false);
        mapKit.setDataProviderCreditShown(false);
        mapKit.setAddressLocationShown(false);
        mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
        mapKit.setTileFactory(mapTileFactory);

        mapKit.setZoomButtonsVisible(false);
        mapKit.setZoomSliderVisible(true);

        JXMapViewer map = mapKit.getMainMap();
        // With no layout manager, the bounds that MapOverlayPainter gives each unit component are
        // kept instead of being recomputed by a layout.
        map.setLayout(null);
        map.setOverlayPainter(new MapOverlayPainter());

        // Built-in click-to-recenter and wheel zoom are off, so MapMouseListener is the only
        // handler for clicks and wheel zoom.
        map.setRecenterOnClickEnabled(false);
        map.setZoomEnabled(false);

        MapMouseListener mouse_listener = new MapMouseListener();
        map.addMouseListener(mouse_listener);
        map.addMouseMotionListener(mouse_listener);
        map.addMouseWheelListener(mouse_listener);
        map.addKeyListener(new MapKeyListener());

        // Tabbed pane holding the message, arrow and RST control panels.
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));

        messageTabs = new JTabbedPane();
        sidebar.add( messageTabs );
        messageTabs.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createLoweredBevelBorder()),
            BorderFactory.createLineBorder(Color.BLACK, 2)));

        // The tabs start visible or hidden from the same preference that the Library toggle
        // writes.
        messageTabs.setVisible( ControlCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false) );

        // The message management panel is created once here and kept for the life of the page.
        messageManager = new MessageManagementDialog(controlCenter.powerManagementPage, organizationLibrarian);
        // Registers this page so the manager's commands are applied to this page's selection.
        messageManager.setManagerUI(this);
        messageTabs.add("MB",  messageManager);

        patternSelector = new ArrowBoardPatternSelector(true);
        patternSelector.setUnitManagerUI(this);
        messageTabs.add("AB",  patternSelector);

        rstControlInterface = new RadarSpeedTrailerControlInterface();
        rstControlInterface.setUI(this);
        messageTabs.add("RST", rstControlInterface);

        sidebar.add(createSideBar());
        add(sidebar, BorderLayout.LINE_END);

        // Runs after the sidebar exists, because it enables and disables the sidebar buttons.
        setStateOfButtonsWhichRequireUnitsSelected();
    }

    /**
     * Dispatches on the button that fired. Most commands act on getSelectedUnits, so with nothing
     * selected they may act on every unit inside the viewport.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {

        Object source = ev.getSource();

        if (source == blankButton) {
            PowerUnit[] units = getSelectedUnits();

            if (units.length == 0) {
                ControlCenter.alert(TR.get("You must select units to act upon."));
                return;
            }

            // Splits the selection by type. A unit that is neither a message board nor an arrow
            // board is left out of both lists.
            ArrayList<PowerUnit> ab = new ArrayList<PowerUnit>();
            ArrayList<PowerUnit> mb = new ArrayList<PowerUnit>();
            for ( PowerUnit u : getSelectedUnits() ) {
                // Message boards and arrow boards are blanked through their own pages.
                if ( u instanceof PowerUnitMessageBoard )
                    mb.add(u);
                if ( u instanceof PowerUnitArrowBoard )
                    ab.add(u);
            }

            if ( mb.size() > 0 ) {
                messageBoardPage.queueDisplayAction( 
                        new BlankSequence(),
                        mb.toArray(PowerUnit.NULL_ARRAY) );
            }

            if ( ab.size() > 0 ) {
                // Arrow boards are blanked by queueing arrow pattern 12 rather than a sequence.
                arrowBoardPage.queueDisplayAction( 
                        12,
                        ab.toArray(PowerUnit.NULL_ARRAY) );
            }
            return;
        }

        if (source == imButton) {
            if ( getSelectedComms().length == 0 ) {
                ControlCenter.alert(TR.get("You must select units to act upon."));
                return;
            }

            // Seeds the composer with a single stage holding an empty message, which the user then
            // edits.
            final SequenceBuffer s = new SequenceBuffer("Instant Message");
            s.addStage(new Message(new StaticString("")), 2000, 0);

            new MessageCompositionFrame(
                    messageBoardPage, 
                    messageBoardPage.boardWidth, 
                    messageBoardPage.boardHeight, 
                    messageBoardPage.dataSourcesListModel,
                    ControlCenter.displayFontManager, 
                    new SequenceRequester() {
                        @Override
                        public boolean handleRequestedSequence(Sequence s) {

                            if (s == null) return true;

                            // The selection is read when the composed sequence comes back, not
                            // when the button was pressed. Changing the selection while composing
                            // changes the targets. A null sequence means nothing was composed, so
                            // nothing is queued.
                            messageBoardPage.queueDisplayAction(s, getSelectedUnits());

                            return true;
                        }
                    }, 
                    s, 
                    messageBoardPage.env
                    );
            return;
        }

        if (source == manageLibraryButton) {

            // The toggle state is saved to preferences, so the Library tabs reappear with the same
            // visibility next time.
            if ( manageLibraryButton.isSelected() ) {
                ControlCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", true);
                messageTabs.setVisible(true);
                // Refreshes the message manager each time the library is shown.
                messageManager.manage();
            }
            else {
                ControlCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", false);
                messageTabs.setVisible(false);
            }
            return;
        }

        if ( source == clearOverrideButton ) {
            PowerUnit[] units = getSelectedUnits();

            if (units.length == 0) {
                alert(TR.get("You must select units to act upon."));
                return;
            }

            // The clear-override action is queued for every selected unit, whatever its type.
            messageBoardPage.queueAction(new ClearOverrideMessageAction(units));

            return;
        }

        if ( source == notificationButton ) {
            // The dialog is created before the selection check, but it is only shown when at least
            // one unit is selected.
            NotificationsDialog d = new NotificationsDialog(ControlCenter.frame, controlCenter);
            PowerUnit[] selected_units = getSelectedUnits();
            if ( selected_units.length > 0 )
                d.show(selected_units);
            else
                alert(TR.get("You must select units to manage their notifications"));
            return;
        }
    }

    /**
     * Builds the vertical button column and wires the command buttons to actionPerformed. Command
     * buttons start disabled until setStateOfButtonsWhichRequireUnitsSelected enables them for a
     * selection. The map/satellite toggles share a ButtonGroup, so only one is pressed at a time.
     */
    private JComponent createSideBar() {
        JButton button;
        AbstractButton b;
        ButtonGroup bg;
        JPanel bar = new JPanel();

        bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
        bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        bar.add(b = blankButton = new JButton(TR.get("Blank Display Panel")));
        b.addActionListener(this);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The large maximum size lets BoxLayout stretch each button to the column width.
        b.setMaximumSize(new Dimension(1000,100));
        b.setEnabled(false);

        bar.add(b = imButton = new JButton(TR.get("Instant Message")));
        b.addActionListener(this);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(1000,100));
        b.setEnabled(false);

        bar.add(b = clearOverrideButton = new JButton(TR.get("Clear Override Message")));
        b.addActionListener(this);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(1000,100));
        b.setEnabled(false);

        bar.add( Box.createVerticalStrut(16) );

        // The Library toggle needs no selection, so it stays enabled and starts in the saved
        // state.
        bar.add(b = manageLibraryButton = new JToggleButton(TR.get("Library")));
        b.setSelected( 
                ControlCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false) );
        b.addActionListener(this);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(1000,100));

        bar.add( Box.createVerticalStrut(16) );

        bar.add(b = notificationButton = new JButton(TR.get("Notifications")) );
        b.addActionListener(this);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(1000,100));
        b.setEnabled(false);

        bar.add( Box.createVerticalStrut(32) );

        bg = new ButtonGroup();
        bar.add(b = new JToggleButton(TR.get("Map")));
        bg.add(b);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        // Center and zoom are saved before the tile factory swap and restored
                        // after it, so switching the base layer keeps the same place and scale.
                        GeoPosition pos = mapKit.getCenterPosition();
                        int zoom = mapKit.getMainMap().getZoom();

                        mapKit.setTileFactory(mapTileFactory);
                        mapKit.setCenterPosition(pos);
                        mapKit.setZoom(zoom);
                    }
                });
        b.setSelected(true);
        b.setMaximumSize(new Dimension(1000,100));
        bar.add(b = new JToggleButton(TR.get("Satellite")));
        bg.add(b);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        GeoPosition pos = mapKit.getCenterPosition();
                        int zoom = mapKit.getMainMap().getZoom();

                        mapKit.setTileFactory(satelliteTileFactory);
                        mapKit.setCenterPosition(pos);
                        mapKit.setZoom(zoom);
                    }
                });
        b.setMaximumSize(new Dimension(1000,100));

        bar.add( Box.createVerticalStrut(32) );

        bar.add( b = button = new JButton(TR.get("Zoom In")) );
        button.addActionListener(mapKit.getZoomOutAction());
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));

        bar.add( b = button = new JButton(TR.get("Recenter")) );
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(1000,100));
        b.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            recenterMap();
                }
        });

        bar.add( b = button = new JButton(TR.get("Zoom Out")) );
        button.addActionListener(mapKit.getZoomInAction());
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000,100));

        bar.add( Box.createVerticalGlue() );

        JLabel label = new JLabel(TR.get("Action Queue"));
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        bar.add( label );
        // Queue viewer at the bottom of the column. It is given this page and the map kit.
        bar.add( new ActionQueueViewer(this, mapKit) );

        return bar;
    }

    /**
     * Returns the communicators of getSelectedUnits in the same order, one entry per unit.
     */
    public MessageBoardCommunicator[] getSelectedComms() {

        final PowerUnit[] units = getSelectedUnits();
        final MessageBoardCommunicator[] comms = new MessageBoardCommunicator[units.length];

        for (int i = 0; i < units.length; i++)
            comms[i] = units[i].communicator;

        return comms;
    }

    /**
     * Explicit selection wins. When none exists and ControlCenter.requireSelectionToAct is set,
     * the result is empty. Otherwise every asset whose pixel position falls inside the viewport
     * counts as selected. Example: with viewport (x=1000, y=500, 800x600), a unit at pixel (1400,
     * 900) is included, and one at (1801, 900) is not.
     */
    @Override
    public PowerUnit[] getSelectedUnits() {

        final ArrayList<PowerUnit> selection = new ArrayList<PowerUnit>();

        if (selectedEntries.size() == 0) {

            if (ControlCenter.requireSelectionToAct) {
                return selectedEntries.toArray(PowerUnit.NULL_ARRAY);
            }

            final JXMapViewer map = mapKit.getMainMap();
            final Rectangle rect = map.getViewportBounds();

            for (PowerUnit unit : assets) {

                // Projects the geo position to world pixels at the current zoom, the same space as
                // getViewportBounds.
                final Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());

                if (inRect(gp_pt, rect))
                    selection.add(unit);
            }

            return selection.toArray(PowerUnit.NULL_ARRAY);
        }

        return selectedEntries.toArray(PowerUnit.NULL_ARRAY);
    }

    /**
     * Inclusive on all four edges after truncating the point to ints. With rect (0,0,100,50), the
     * point (100.7, 50.2) becomes (100, 50) and is inside.
     */
    private static boolean inRect(Point2D point, Rectangle rect) {
        final int x = (int)point.getX();
        final int y = (int)point.getY();

        return (rect.x <= x && x <= rect.x + rect.width) && (rect.y <= y && y <= rect.y + rect.height);
    }

    public void recenterMap() {
        // Works on a copy of assets, so later changes to the list do not affect the computed box.
        recenterMap(calculateBoundingBox(new ArrayList<PowerUnit>(assets)));
    }

    /**
     * Treats box.x and box.y as latitude and longitude minimums. Example: a box at (40, -75) with
     * width 2 and height 4 centers on (41, -73). The map is only changed on the Swing thread, and
     * only when the box counts at least one unit.
     */
    void recenterMap(final BoundingBox box) {

        final double center_lat = box.x + box.width / 2.0;
        final double center_lon = box.y + box.height / 2.0;

        final GeoPosition pos = new GeoPosition(center_lat, center_lon);

        SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        if (box.unitsAccountedFor > 0) {
                            mapKit.setCenterPosition(pos);

                            // For several units, zoom is reset to 1 first, so calculateZoomFrom
                            // starts from the closest level and widens until every position fits.
                            // A single unit gets a fixed zoom of 3.
                            if (box.unitsAccountedFor > 1) {
                                mapKit.getMainMap().setZoom(1);
                                mapKit.getMainMap().calculateZoomFrom(box.positionsSet);
                            } else {
                                mapKit.setZoom(3);
                            }

                            // Put every unit back into pin mode.
                            for (PowerUnit unit : new ArrayList<PowerUnit>(assets)) {
                                unit.setPinMode(true);
                            }
                        }
                    }
                });
    }

    /**
     * Replaces the whole unit set. Old components come off the map before the lists are cleared,
     * so no stale component is left on the viewer. The view is then framed on the new entries.
     */
    public void setUnits(ArrayList<PowerUnit> entries) {

        for (PowerUnit a : assets)
            mapKit.getMainMap().remove(a.getMapComponent());

        assets.clear();
        visibleEntries.clear();

        for (PowerUnit entry : entries)
            addAsset(entry);

        recenterMap(calculateBoundingBox(entries));
    }

    /**
     * The contains check keeps assets and the map free of duplicates. visibleEntries gets the unit
     * on every call, even when it is already an asset.
     */
    public synchronized void addAsset(PowerUnit unit) {

        if ( !assets.contains(unit) ) {

            assets.add(unit);

            JComponent map_component = unit.getMapComponent();

            // Units with a host are not drawn on the map themselves.
            if ((map_component != null) && (unit.getHost() == null)) {
                // Only a unit without a host and with a non-null component gets a component placed
                // on the map.
                mapKit.getMainMap().add(map_component);
            }
        }

        visibleEntries.add(unit);
    }

    /**
     * Removes at most the first unit whose communicator is the same object as sc. Returning right
     * after the remove means the loop never continues over the modified list.
     */
    public synchronized void removeMessageBoard(MessageBoardCommunicator sc) {

        for (PowerUnit unit : assets) {
            if (unit.communicator == sc) {
                JComponent map_component = unit.getMapComponent();
                if (map_component != null)
                    mapKit.getMainMap().remove(map_component);
                assets.remove(unit);
                visibleEntries.remove(unit);
                return;
            }
        }
    }

    /**
     * Iterates over a copy so units can be removed from assets during the loop. visibleEntries and
     * the selection are left as they are.
     */
    public synchronized void clearAssets() {

        for (PowerUnit unit : new ArrayList<PowerUnit>(assets)) {
            JComponent map_component = unit.getMapComponent();
            if (map_component != null)
                mapKit.getMainMap().remove(map_component);

            assets.remove(unit);
        }
    }

    @Override
    public void activeTab() {

        pageIsActiveTab = true;

        // Handle requests from outside this class to view and/or select certain units.
        if ( ControlCenter.newlyViewedUnits != null ) {
            // If viewed units should be changed:
            if ( !ControlCenter.newlyViewedUnits.isEmpty() && !visibleEntries.equals(ControlCenter.newlyViewedUnits) ) {
                visibleEntries.clear();
                visibleEntries.addAll(ControlCenter.newlyViewedUnits);
                recenterMap( calculateBoundingBox(visibleEntries) );
                ControlCenter.newlyViewedUnits = null; // Request handled.
            }
        }

        if ( ControlCenter.selectedUnits != null ) {
            // If selected units should be changed:
            if ( !selectedEntries.equals(ControlCenter.selectedUnits) ) {
                List <PowerUnit> selected = ControlCenter.selectedUnits;
                selectedEntries.clear();
                for (PowerUnit unit : assets) {
                    unit.setSelected(false);
                }
                selectedEntries.addAll( selected );
                for (PowerUnit le : selected) {
                    le.setSelected(true);
                }

                // An empty selection request clears the selection but keeps the current view.
                if ( ! selected.isEmpty() ) {
                    recenterMap( calculateBoundingBox(selected) );
                }

                mapKit.getMainMap().repaint(); 
                setStateOfButtonsWhichRequireUnitsSelected();
            }
        }

        // Point the shared control panels back at this page.
        messageManager.setManagerUI(this);
        rstControlInterface.setUI(this);
    }

    @Override
    public void inactiveTab() {
        pageIsActiveTab = false;
    }

    /**
     * Adds without duplicates and publishes a copy of the selection to ControlCenter.selectedUnits
     * so other tabs can pick it up. While selectionInProgress is set, the button refresh is
     * skipped so a batch refreshes only once.
     */
    public void selectUnit(PowerUnit unit) {
        if (!selectedEntries.contains(unit)) {
            selectedEntries.add(unit);
        }
        ControlCenter.selectedUnits = new ArrayList<PowerUnit>(selectedEntries);

        if (!selectionInProgress)
            setStateOfButtonsWhichRequireUnitsSelected();
    }

    /**
     * Mirrors selectUnit: removes the unit, republishes the copy, and refreshes buttons unless a
     * batch is running.
     */
    public void unselectUnit(PowerUnit unit) {
        selectedEntries.remove(unit);
        ControlCenter.selectedUnits = new ArrayList<PowerUnit>(selectedEntries);

        if (!selectionInProgress)
            setStateOfButtonsWhichRequireUnitsSelected();
    }

    /**
     * Builds a lat/lon box around units that have a position and are active. The ±1000 starting
     * values are overwritten by the first accepted unit. Positions with lat or lon below -400, or
     * with both within 0.001 of zero, are skipped. Example: units at (40, -75) and (42, -71) give
     * x=40, y=-75, width 2, height 4 and unitsAccountedFor 2. With no accepted unit, the box stays
     * zero-sized and counts 0.
     */
    private BoundingBox calculateBoundingBox(List<PowerUnit> units) {

        final BoundingBox box = new BoundingBox();

        if (units.size() == 0) {
            return box;
        }

        double min_x = 1000.0;
        double min_y = 1000.0;
        double max_x = -1000.0;
        double max_y = -1000.0;

        for (PowerUnit u : units) {

            if (u.position != null && u.isActive()) {

                final double x = u.position.lat;
                final double y = u.position.lon;

                // must not allow for 0,0 coordinates
                if (x < -400.0 || y < -400.0 || ((-0.001 < x && x < 0.001) && (-0.001 < y && y < 0.001))) {
                    continue;
                }

                min_x = Math.min(x, min_x);
                max_x = Math.max(x, max_x);
                min_y = Math.min(y, min_y);
                max_y = Math.max(y, max_y);
                box.unitsAccountedFor++;
                box.positionsSet.add(new GeoPosition(x, y));
            }
        }

        if (box.unitsAccountedFor == 0) {
            return box;
        }

        box.x = min_x;
        box.y = min_y;
        box.width = max_x - min_x;
        box.height = max_y - min_y;

        return box;
    }

    /**
     * Lat/lon extent of a unit set, plus the count and set of positions that went into it.
     * recenterMap uses the count to choose between doing nothing, a fixed zoom and
     * calculateZoomFrom.
     */
    private static final class BoundingBox {
        public double x;
        public double y;
        public double width;
        public double height;
        int unitsAccountedFor = 0;
        /**
         * Distinct positions for calculateZoomFrom. Two units at the same spot add one entry, but
         * unitsAccountedFor still counts both.
         */
        final HashSet<GeoPosition> positionsSet = new HashSet<GeoPosition>();

        @Override
        public String toString() {
            return "[" + width + "x" + height + "] @ (" + x + "," + y + ") (" + unitsAccountedFor + " units)";
        }
    }

    /**
     * Runs on each map repaint. It places the unit components, then draws any selection or zoom
     * rectangle being dragged.
     */
    private final class MapOverlayPainter extends WaypointPainter<JXMapViewer> {

        private final Color ZOOM_BACKGROUND = new Color(0, 128, 0, 32);
        private final Color ZOOM_COLOR = new Color(0, 128, 0, 192);

        private final Color SELECTION_BACKGROUND = new Color(0, 0, 255, 32);
        private final Color SELECTION_COLOR = new Color(0, 0, 255, 192);

        @Override
        protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {

            final int current_zoom = map.getZoom();
            final Rectangle viewport = map.getViewportBounds();

            // Position each unit's map component so that its bottom center sits on the unit's location.
            for (PowerUnit unit : assets) {

                if (unit.getHost() != null)
                    continue;

                final Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, current_zoom);
                final JComponent component = unit.getMapComponent();
                final Dimension size = component.getPreferredSize();
                final int component_width = size.width;
                final int component_height = size.height;

                // World pixel minus the viewport origin gives component coordinates. Half the
                // width and the full height are subtracted to anchor the bottom center. Example:
                // pixel (5120, 3000), viewport origin (5000, 2900) and a 40x60 component give
                // bounds at (100, 40).
                final int x = (int)gp_pt.getX() - viewport.x - component_width / 2;
                final int y = (int)gp_pt.getY() - viewport.y - component_height;

                final Rectangle r = component.getBounds();
                component.setBounds(x, y, component_width, component_height);

                // Revalidates only when the size changed, so a pure move does not trigger a
                // relayout on every paint.
                if (!(r.width == component_width && r.height == component_height)) {
                    component.revalidate();
                }
            }

            // Draw the selection rect if we're making one.
            if ( selectionRectangle != null ) {
                g.setColor(SELECTION_BACKGROUND);
                g.fillRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width,
                           selectionRectangle.height);
                g.setColor(SELECTION_COLOR);
                g.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width,
                           selectionRectangle.height);
            }

            if ( zoomRectangle != null ) {
                g.setColor(ZOOM_BACKGROUND);
                g.fillRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width,
                           zoomRectangle.height);
                g.setColor(ZOOM_COLOR);
                g.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width,
                           zoomRectangle.height);
            }
        }
    }

    /**
     * Set while a batch of units is being selected or cleared, so selectUnit and unselectUnit
     * leave the single button refresh to the caller.
     */
    public boolean selectionInProgress;

    /**
     * Hit test in viewport coordinates. Each asset's world pixel is shifted by the viewport origin
     * and checked against r, which comes straight from mouse points.
     */
    private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r) {

        final JXMapViewer map = mapKit.getMainMap();
        final Rectangle map_bounds = map.getViewportBounds();
        final ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();

        for (PowerUnit unit : assets) {

            final Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
            final Point pt = new Point(((int)gp_pt.getX()) - map_bounds.x, ((int)gp_pt.getY()) - map_bounds.y);

            if (r.contains(pt))
                entries.add(unit);

        }

        return entries;
    }

    /**
     * Rectangles in viewport coordinates that are being dragged. They are set by mouseDragged,
     * drawn by the overlay painter and cleared on release or on a press with another button.
     */
    private Rectangle selectionRectangle;
    private Rectangle zoomRectangle;

    private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {

        /**
         * Drag anchor. It is non-null only while a Shift or Ctrl drag with button 1 is in
         * progress, and it gates mouseDragged and mouseReleased.
         */
        Point startingPoint;

        /************************* MOUSE LISTENER ***********************************/

        @Override
        public void mousePressed(MouseEvent ev) {

            // Panning is turned off while a rectangle is dragged, so the drag draws the rectangle
            // instead of moving the map. A plain button-1 press leaves startingPoint as it was.
            if (ev.getButton() == MouseEvent.BUTTON1) {
                if ((ev.getModifiers() & MouseEvent.SHIFT_MASK) != 0) {
                    // Selection rect start
                    startingPoint = ev.getPoint();
                    mapKit.getMainMap().setPanEnabled(false);
                    mapKit.getMainMap().repaint();
                } else if ((ev.getModifiers() & MouseEvent.CTRL_MASK) != 0) {
                    // Zoom rect start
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

            if (startingPoint == null)
                return; // No selection or zoom rect was started.

            final int button = ev.getButton();
            final int modifiers = ev.getModifiers();

            // The modifiers are read at release. If Shift or Ctrl is let go first, no selection or
            // zoom happens, but the drag state is still reset.
            if ( button == MouseEvent.BUTTON1 ) {
                final Point end_point = ev.getPoint();
                // Rectangle(Point) starts at zero size, and add grows it to cover both corners, so
                // dragging in any direction gives a positive width and height.
                final Rectangle final_selection = new Rectangle(startingPoint);
                final_selection.add(end_point);

                if ( (modifiers & MouseEvent.SHIFT_MASK) != 0 ) { // shift: selection rect complete
                    selectionInProgress = true;
                    // Adds the enclosed units to the selection without unselecting others.
                    for (PowerUnit unit : getUnitsInRectangle(final_selection))
                        unit.setSelected( true );
                    selectionInProgress = false;
                }
                else if ( ( modifiers & MouseEvent.CTRL_MASK ) != 0 ) {
                    // Zoom rect complete
                    recenterMap( calculateBoundingBox( getUnitsInRectangle( final_selection ) ) );
                }

                startingPoint = null;
                selectionRectangle = null;
                zoomRectangle = null;
                // Panning is turned back on and the buttons are refreshed once after the whole
                // batch.
                mapKit.getMainMap().setPanEnabled(true);
                mapKit.getMainMap().repaint();

                setStateOfButtonsWhichRequireUnitsSelected();
            }
        }

        @Override
        public void mouseDragged(MouseEvent ev) {

            if ( startingPoint == null ) return;

            final Rectangle current_selection = new Rectangle(startingPoint);
            current_selection.add( ev.getPoint() );
            final int modifiers = ev.getModifiers();

            if ( ( modifiers & MouseEvent.SHIFT_MASK ) != 0 ) { // shift: selection rect
                selectionRectangle = current_selection;
            }
            else if ( ( modifiers & MouseEvent.CTRL_MASK ) != 0 ) {
                // Zoom rect
                zoomRectangle   = current_selection;
            }

            mapKit.getMainMap().repaint();
        }

        @Override
        public void mouseClicked(MouseEvent ev) {

            final int click_count = ev.getClickCount();

            // A single click with any button clears every unit's selection.
            if ( click_count == 1 ) {
                // A single click clears the selection.
                selectionInProgress = true;
                for (PowerUnit unit : assets)
                    unit.setSelected( false );
                selectionInProgress = false;

                mapKit.getMainMap().repaint();
                setStateOfButtonsWhichRequireUnitsSelected();
            }

            else if ( click_count == 2 ) {
                // Double click: center on the clicked point and zoom in one step.
                final JXMapViewer map = mapKit.getMainMap();
                // The double-click point is converted to geo coordinates before the zoom changes,
                // so the point comes from the scale the user saw. A lower zoom value is a closer
                // view here. No lower bound is checked before decrementing.
                mapKit.setCenterPosition( pointToPosition( ev.getPoint() ) );
                map.setZoom( map.getZoom() - 1 );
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

            // Wheel up moves the center halfway toward the cursor and zooms one step closer, down
            // to zoom 1. Wheel down zooms out one step, up to 18, and keeps the center. Example:
            // bounds (0,0,800,600) and cursor (600,100) give a new center at (500,200).
            final int x = ev.getX();
            final int y = ev.getY();

            final JXMapViewer map = mapKit.getMainMap();
            final int notches = ev.getWheelRotation();

            if (notches < 0) {
                if (map.getZoom() > 1) { // if zooming in

                    Rectangle bounds = map.getBounds();
                    final Point new_center = new Point((x + bounds.x + bounds.width / 2) / 2, (y + bounds.y + bounds.height / 2) / 2);

                    mapKit.setCenterPosition( pointToPosition(new_center) );
                    map.setZoom(map.getZoom() - 1);
                }
            } else {
                if (map.getZoom() < 18) { // if zooming out
                    map.setZoom(map.getZoom() + 1);
                }
            }
        }
    }

    /**
     * Keyboard zoom within the same 1 to 18 range as the wheel. '+' or '=' zooms closer and '-'
     * zooms farther, acting on key release.
     */
    private final class MapKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent ev) {
        }

        @Override
        public void keyReleased(KeyEvent ev) {

            char c = ev.getKeyChar();

            final JXMapViewer map = mapKit.getMainMap();

            if ( '+' == c || '=' == c ) {
                if (map.getZoom() > 1) { // if zooming in
                    map.setZoom(map.getZoom() - 1);
                }
            }
            if ( '-' == c ) {
                if (map.getZoom() < 18) { // if zooming out
                    map.setZoom(map.getZoom() + 1);
                }
            }
        }

        @Override
        public void keyTyped(KeyEvent ev) {
        }
    }

    /**
     * Turns a viewport point into a geo position at the current zoom. The passed Point is
     * translated in place, so callers must not reuse it afterwards.
     */
    private GeoPosition pointToPosition(Point point) {
        final JXMapViewer map = mapKit.getMainMap();

        // Convert from viewport coordinates to world pixel coordinates.
        final Rectangle bounds = map.getViewportBounds();
        point.translate( bounds.x, bounds.y );

        return map.getTileFactory().pixelToGeo(point, map.getZoom());
    }

    /**
     * Centers on the middle of a viewport rectangle and zooms so its two opposite corners fit.
     * Zoom starts from 1 so calculateZoomFrom only widens.
     */
    private void centerOnRectangle(Rectangle rectangle) {
        // bounding box center
        final GeoPosition center_point = pointToPosition(new Point(rectangle.x + rectangle.width / 2, rectangle.y + rectangle.height / 2));

        final HashSet<GeoPosition> set = new HashSet<GeoPosition>();
        set.add(pointToPosition(new Point(rectangle.x, rectangle.y)));
        set.add(pointToPosition(new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height)));

        mapKit.setCenterPosition(center_point);
        mapKit.getMainMap().setZoom(1); // start at 1, be sure that everything fits
        mapKit.getMainMap().calculateZoomFrom(set);
    }

    // ******************************************************
    // * all things to implement for UnitManagerUI
    // ******************************************************

    @Override
    public void queueDisplayAction(Sequence s) {
        // Only message boards receive the sequence.
        ArrayList<PowerUnit> mb = new ArrayList<PowerUnit>();
        // Non-message-board units in the selection are left out.
        for ( PowerUnit u : getSelectedUnits() ) {
            if ( u instanceof PowerUnitMessageBoard )
                mb.add(u);
        }
        messageBoardPage.queueDisplayAction( 
                s,
                mb.toArray(PowerUnit.NULL_ARRAY) );
    }

    // ArrowBoard display command
    @Override
    public void queueDisplayAction(int arrowPattern) {
        ArrayList<PowerUnit> mb = new ArrayList<PowerUnit>();
        for ( PowerUnit u : getSelectedUnits() ) {
            if ( u instanceof PowerUnitMessageBoard )
                mb.add(u);
        }
        // The whole selection is passed to the arrow-board page; the message-board list built
        // above is not used for it.
        controlCenter.powerArrowBoardPage.queueDisplayAction(
                arrowPattern,
                getSelectedUnits() );
    }

    @Override
    public void queueAction(MessageBoardAction action) {
        // Goes straight to the global execution unit, not through one of the unit pages.
        ControlCenter.executionUnit.queueAction(action);
    }

    public void alert(String text) {
        JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Repaints the page so the unit components show the new data.
     */
    public void unitDataChanged() {
        repaint();
    }

    // Enables the clear override button only when a selected message board shows an override message.
    private void enableOverrideMessageClearIfAppropriate() {
        boolean overrideInUse = false;
        for ( PowerUnit entry : getSelectedUnits() ) {
            // Counts as in use when a selected message board's overrideMessage differs from the
            // empty string.
            if ( entry instanceof PowerUnitMessageBoard && ! "".equals(((PowerUnitMessageBoard)entry).overrideMessage) ) {
                overrideInUse = true;
                break;
            }
        }
        clearOverrideButton.setEnabled(overrideInUse);
    }

    public void unitTransientDataChanged() {
        // may enable and disable buttons
        enableOverrideMessageClearIfAppropriate();
    }

    /**
     * Hides the instant message button when the account cannot create messages. The message
     * manager adapts to the same account.
     */
    public void adaptToAccount(MsgUserAccount solarnetAccount) {
        messageManager.adaptToAccount(solarnetAccount);

        imButton.setVisible( solarnetAccount.canCreateMessages );
        mapKit.getMainMap().repaint();
    }

    // Checks the appropriate selections and enables/disables buttons upon that basis.
    private void setStateOfButtonsWhichRequireUnitsSelected() {
        boolean mb_selected  = false;
        boolean ab_selected  = false;
        boolean rst_selected = false;

        PowerUnit [] selected_units = getSelectedUnits();

        // The lamp count sent to the pattern selector starts at 25 and drops to 15 if any selected
        // arrow board reports 15 lamps. Example: boards with 25 and 15 lamps give 15. It becomes 0
        // when no arrow board is selected.
        int lamp_count = 25;
        for (PowerUnit entry : selected_units ) {
            if ( entry instanceof PowerUnitMessageBoard ) mb_selected = true;
            if ( entry instanceof PowerUnitArrowBoard ) {
                ab_selected = true;
                if (entry.unitData.lampCount == 15) lamp_count = 15;
            }
            if ( entry instanceof PowerUnitRadarSpeedTrailer ) rst_selected = true;
        }

        boolean any_selected = selected_units.length > 0;

        notificationButton.setEnabled( any_selected );

        blankButton.setEnabled(mb_selected || ab_selected);
        enableButtonsWhichRequireMessageBoardUnitsSelected( mb_selected );

        // If there are any ab_selected, we want lamp count
        enableButtonsWhichRequireArrowBoardUnitsSelected( ab_selected ? lamp_count : 0 );

        enableButtonsWhichRequireRstUnitsSelected( rst_selected );

        enableOverrideMessageClearIfAppropriate();

        // Select the appropriate tab if only units of its type are selected
        if ( messageTabs.isVisible() ) {
            // Switches to a tab only when every selected unit belongs to that tab's type. Mixed or
            // empty selections leave the current tab alone.
            if ( mb_selected && ! ab_selected && ! rst_selected )
                messageTabs.setSelectedComponent(messageManager);
            if ( ab_selected && ! mb_selected && ! rst_selected )
                messageTabs.setSelectedComponent(patternSelector);
            if ( rst_selected && ! mb_selected && ! ab_selected )
                messageTabs.setSelectedComponent(rstControlInterface);
        }

    }

    /**
     * Sends only the RST units of the selection to the RST panel, along with whether this page is
     * the active tab. When no RST unit is selected, the panel keeps its previous units.
     */
    private void enableButtonsWhichRequireRstUnitsSelected(boolean rst_selected) {
        if ( rst_selected ) {
            PowerUnit [] sel = getSelectedUnits();
            ArrayList <PowerUnitRadarSpeedTrailer> selected = new ArrayList <PowerUnitRadarSpeedTrailer>();
            for ( PowerUnit u : sel ) {
                if ( u instanceof PowerUnitRadarSpeedTrailer )
                    selected.add( (PowerUnitRadarSpeedTrailer) u );
            }
            rstControlInterface.setUnits( 
                    selected.toArray(PowerUnitRadarSpeedTrailer.NULL_ARRAY),
                    pageIsActiveTab );
        }
    }

    /**
     * Enables the instant message button and the message manager's selection-dependent buttons
     * together.
     */
    private void enableButtonsWhichRequireMessageBoardUnitsSelected(boolean b) {
        imButton.setEnabled(b);
        messageManager.enableButtonsWhichRequireUnitsSelected(b);
    }

    private void enableButtonsWhichRequireArrowBoardUnitsSelected(int lamp_count) {
        // A lamp count of 0 means no arrow board is selected.
        patternSelector.enableButtonsWhichDependUponSelection( lamp_count );
    }

}
