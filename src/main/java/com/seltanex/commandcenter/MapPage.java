/*
 * Shows power units as pins on a slippy map inside a Swing panel, with a sidebar for filtering
 * units, selecting them and sending display actions to them. Units enter through setUnits or
 * addAsset into a locked asset list; each unit's map component is added to the map viewer on the
 * event thread and is moved into place by the overlay painter on every repaint. Selection comes
 * from shift-drags, clicks and the shared CommandCenter.selectedUnits list. When nothing is
 * selected and CommandCenter.requireSelectionToAct is off, the units inside the current viewport
 * count as the selection. Button states are recomputed from that selection, and while the page is
 * the active tab a background task refreshes camera units every 30 seconds.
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;

public class MapPage extends JPanel implements ActionListener, UnitManagerUI, ControlCenterTab
{

    /** A unit as a waypoint of the map: its position and its map component. */
    public static class SwingWaypoint implements Waypoint {
        
        /**
         * The wrapped unit; both accessors read it on each call, so the waypoint follows later
         * changes to the unit's position or component.
         */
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

	private static final long serialVersionUID = 1L;
	private static final int UNIT_INIT_COUNT = 64;
	
	private static final String LOG_ID = "MapPage";
	
	PowerUnitMessageBoardPage messageBoardPage;
	PowerUnitArrowBoardPage arrowBoardPage;
	
	/**
	 * Held by the camera polling task for the whole of each refresh pass.
	 */
	private final Object collectionProcessingLock = new Object();
	/**
	 * Units shown in the current view; activeTab replaces it from CommandCenter.newlyViewedUnits,
	 * and addAsset appends to it even when the unit is already in assets.
	 */
	ArrayList<PowerUnit> visibleEntries = new ArrayList<PowerUnit>(UNIT_INIT_COUNT);
	/**
	 * Explicitly selected units in selection order; selectUnit and unselectUnit copy it to
	 * CommandCenter.selectedUnits after each change.
	 */
	ArrayList<PowerUnit> selectedEntries = new ArrayList<PowerUnit>(UNIT_INIT_COUNT);
	/**
	 * Every unit known to the page; all access goes through synchronized blocks on the list
	 * itself, and readers use the copy from getAssets.
	 */
	private final ArrayList<PowerUnit> assets = new ArrayList<PowerUnit>(UNIT_INIT_COUNT);
	
	CommandCenter controlCenter;
	
	JXMapKit mapKit;
	
	private JButton blankButton;
	private JButton imButton;
	private JToggleButton manageLibraryButton;
	private JButton notificationButton;
	public MessageManagementDialog messageManager;
	
	/**
	 * Street and aerial tile factories are both built up front so the Map/Satellite toggles only
	 * swap between them.
	 */
	DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);
	private JButton clearOverrideButton;
	private final JTabbedPane messageTabs;
	
	private final ArrowBoardPatternSelector patternSelector;
	private final RadarSpeedTrailerControlInterface rstControlInterface;
	
    protected JTextField searchField;
    /**
     * Placeholder shown in grey in the search field while it is empty; getFilterText maps it back
     * to an empty filter.
     */
    protected final String filterInstructions = TR.get("Search Units...");
    protected ArrayList<String> searchUnitTypes;
    protected MapPageSearchFilters unitFilters;
    /**
     * Marks a type token in the search text, such as ":Camera".
     */
    private final String FILTER_TYPE_KEY = ":";
    /**
     * Set by activeTab and cleared by inactiveTab; passed to the radar trailer control when its
     * units change.
     */
    private boolean pageIsActiveTab = false;
    
    private JButton mapInBrowserButton;
    
    // ten minutes
    private static final int TEN_MINUTES = 1000 * 60 * 10;

	/**
	 * The map must exist before the sidebar, because createSideBar wires mapKit's zoom actions and
	 * gives mapKit to the ActionQueueViewer.
	 */
	public MapPage(CommandCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager) {
		this.controlCenter = cs;
		this.messageBoardPage = controlCenter.powerManagementPage;
		this.arrowBoardPage = controlCenter.powerArrowBoardPage;
		this.unitFilters = MapPageSearchFilters.getPageSearchFiltersInstance();
		setLayout(new BorderLayout());
		

		createMap();
		
		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));

		messageTabs = new JTabbedPane();
		sidebar.add(messageTabs);
		messageTabs.setBorder(
									BorderFactory.createCompoundBorder( 
											BorderFactory.createCompoundBorder(
													BorderFactory.createRaisedBevelBorder(),
													BorderFactory.createLoweredBevelBorder()
													),
											BorderFactory.createLineBorder(Color.BLACK, 2)));
		
		// The tab panel's visibility is restored from the same preference key that the "Asset
		// Controls" toggle writes.
		messageTabs.setVisible( CommandCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false));

		messageManager = new MessageManagementDialog(messageBoardPage, organizationLibrarian);
		// Each control registers this page as its UI so that its actions reach the current
		// selection.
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
		
		// Runs last because it touches the sidebar buttons and all three tab controls, which exist
		// only from this point.
		setStateOfButtonsWhichRequireUnitsSelected();
	}
	
	/**
	 * Builds the map viewer and attaches the overlay painter and the mouse and key handlers that
	 * do selection and zooming.
	 */
	private void createMap()
	{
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
		
		// A null layout keeps the bounds that MapOverlayPainter sets on each unit component; a
		// layout manager would move them again.
		map.setLayout(null);
		map.setOverlayPainter(new MapOverlayPainter());
		
		// One listener object handles presses, drags and the wheel, because a drag shares the
		// starting point recorded on press.
		MapMouseListener mouse_listener = new MapMouseListener();
		
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);
		
		map.addKeyListener(new MapKeyListener());
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if(source == blankButton) {
			PowerUnit[] units = getSelectedUnits();

			if(units.length == 0)
			{
				CommandCenter.alert(TR.get("You must select units to act upon."));
				return;
			}
			
			ArrayList<PowerUnit> ab = new ArrayList<PowerUnit>();
			ArrayList<PowerUnit> mb = new ArrayList<PowerUnit>();
			
			// A unit is sorted by its class; a unit of both classes would be sent both blank
			// actions.
			for(PowerUnit u : getSelectedUnits())
			{
				if(u instanceof PowerUnitMessageBoard)
					mb.add(u);
				if(u instanceof PowerUnitArrowBoard)
					ab.add(u);
			}
			if(mb.size() > 0)
				messageBoardPage.queueDisplayAction(new BlankSequence(), mb.toArray(PowerUnit.NULL_ARRAY));
			if(ab.size() > 0)
				arrowBoardPage.queueDisplayAction(12, ab.toArray(PowerUnit.NULL_ARRAY));
		}
		
		else if(source == imButton) {
			// getSelectedComms has one entry per selected unit, so this checks the same selection
			// that the other buttons check.
			if(getSelectedComms().length == 0)
			{
				CommandCenter.alert(TR.get("You must select units to act upon."));
				return;
			}

			SequenceBuffer s = new SequenceBuffer("Instant Message");
			// A single stage holding an empty message is the starting content that the composition
			// frame opens with.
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
							// A null sequence means the user cancelled, so nothing is queued.
							if(s == null)
								return true; // Canceled
							
							// The selection is read again when the message is submitted, so units
							// selected while the frame was open receive it.
							messageBoardPage.queueDisplayAction(s, getSelectedUnits());
							return true;
						}
					},
					s,
					messageBoardPage.env 
				);
		}
		else if(source == manageLibraryButton) {
			if(manageLibraryButton.isSelected())
			{	
				// The toggle state is saved so the tab panel reopens in the same state on the next
				// start.
				CommandCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", true);
				messageTabs.setVisible(true);
				messageManager.manage();
			}
			else
			{
				CommandCenter.preferences.putBoolean("Command Center Show Org Librarian on Map Page", false);
				messageTabs.setVisible(false);
			}
		}
		else if(source == clearOverrideButton) {
			PowerUnit[] units = getSelectedUnits();

			if(units.length == 0)
			{
				alert(TR.get("You must select units to act upon."));
				return;
			}
			
			messageBoardPage.queueAction(new ClearOverrideMessageAction(units));
		}
		else if(source == mapInBrowserButton) {
			// Each selected unit opens its own browser page; a failure for one unit is logged and
			// shown, and the loop goes on to the next.
			for(PowerUnit unit : getSelectedUnits())
			{
				try {
					GpsPosition p = unit.position;
					// Splits the position text on ", "; the first two parts are passed as latitude
					// and longitude to the Google formatter.
					String[] data = p.toOldInfoVariableFormat().split(", ");
					
					StringBuffer url = new StringBuffer();
					url.append("http://maps.google.com/maps?q=");
					url.append(Utilities.formatGpsReadingForGoogle(data[0], true));
					url.append('+');
					url.append(Utilities.formatGpsReadingForGoogle(data[1], false));
					Desktop.getDesktop().browse(new URI(url.toString()));
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
					CommandCenter.alert("Unable to map unit in browser: " + ex);
				}
			}
		}
		else if(source == notificationButton) {
			NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
			PowerUnit[] selected_units = getSelectedUnits();
			// The dialog is built before the check, but it is shown only when at least one unit is
			// selected.
			if(selected_units.length > 0)
				d.show(selected_units);
			else
				alert(TR.get("You must select units to manage their notifications"));
		}
	}
	
	/**
	 * Builds the right-hand column from top to bottom: search field, unit actions, options, map
	 * type, zoom, unit type filters, then the action queue at the bottom.
	 */
	private JComponent createSideBar() {
		JPanel bar = new JPanel();
		
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		// Resets the parsed type list so that a rebuilt sidebar starts with no type filter.
		if(searchUnitTypes == null)
			searchUnitTypes = new ArrayList<String>();
		else
			searchUnitTypes.clear();
		
		searchField = new JTextField(15);
        searchField.setToolTipText(TR.get("<html>"
		        		+ "Enter as many space-separated '" + FILTER_TYPE_KEY + "' immediately followed by <br>"
		        		+ "a valid type/property to filter-by as needed, <br>"
		        		+ "and then actual value to search for can be added."
        				+ "<br><br>"
		        		+ "Valid types are:"
		        		+ "<ul>"
		        		+ "<li>':" + "MessageBoard" + "'</li>"
		        		+ "<li>:" + "RadarSpeedTrailer" + "</li>"
		        		+ "<li>:" + "SpeedLimitTrailer" + "</li>"
		        		+ "<li>:" + "ArrowBoard" + "</li>"
		        		+ "<li>:" + "Camera" + "</li>"
		        		+ "</ul>"
        				+ "<br>"
        				+ "A sample full seach value is: "
        					+ "'" + FILTER_TYPE_KEY + ":MessageBoard " + FILTER_TYPE_KEY + ":Camera " + "SN-MB-000028'."
        		+ "</html>"));

        // The field starts out showing the placeholder, in grey, until it gains focus.
        searchField.setText(filterInstructions);
        searchField.setMaximumSize( new Dimension( 1000, 100 ));
        bar.add(searchField);
        searchField.addActionListener(this);
        
        searchField.setForeground(Color.gray);
        searchField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent arg0) {
				// An empty field gets the placeholder back when focus leaves it, so the hint
				// reappears.
				if("".equals(searchField.getText())) {
					searchField.setText(filterInstructions);
					searchField.setForeground(Color.gray);
				}
			}
			
			@Override
			public void focusGained(FocusEvent arg0) {
				// Only the placeholder is cleared on focus; text the user typed is kept.
				if(filterInstructions.equals(searchField.getText())) {
					searchField.setText("");
				}
				
				searchField.setForeground(Color.black);
			}
		});
        
        // Every edit refilters at once, including text set by code such as the type toggle buttons
        // and the placeholder, which getFilterText turns into an empty filter.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
			
			public void removeUpdate(DocumentEvent documentEvent) {
				filterUnits(getFilterText());
			}

			public void insertUpdate(DocumentEvent documentEvent) {
				filterUnits(getFilterText());
			}

			public void changedUpdate(DocumentEvent documentEvent) {
				filterUnits(getFilterText());
			}
		});
        
        searchField.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent keyEvent) {}
			
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				int keyCode = keyEvent.getKeyCode();
				String keyText = KeyEvent.getKeyText(keyCode);
				// Escape restores the placeholder, which through the document listener shows all
				// units again, then moves focus away so the field stays grey.
				if(keyText.equalsIgnoreCase("Escape") && MapPage.this.searchField.hasFocus()) {
					MapPage.this.searchField.setText(MapPage.this.filterInstructions);
					MapPage.this.searchField.transferFocus();
				}
			}
			
			@Override
			public void keyPressed(KeyEvent keyEvent) {}
		});
        
		bar.add(Box.createVerticalStrut(16));

		// Message panel buttons
		AbstractButton btn;
		bar.add(btn = blankButton = new JButton(TR.get("Blank Display Panel")));
		btn.addActionListener(this);
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		// Starts disabled; setStateOfButtonsWhichRequireUnitsSelected enables it once a fitting
		// unit is selected.
		btn.setEnabled(false);
		
		bar.add(btn = imButton = new JButton(TR.get("Instant Message")));
		btn.addActionListener(this);
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		btn.setEnabled(false);
		
		bar.add(btn = clearOverrideButton = new JButton(TR.get("Clear Override Message")));
		btn.addActionListener(this);
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		btn.setEnabled(false);
		
		bar.add(btn = mapInBrowserButton = new JButton(TR.get("Map In Web Browser")));
		btn.addActionListener(this);
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		btn.setEnabled(false);
		
		bar.add(Box.createVerticalStrut(16));
		
		// Option buttons
		bar.add(btn = manageLibraryButton = new JToggleButton(TR.get("Asset Controls")));
		// The toggle starts from the same preference that controls the tab panel's visibility.
		btn.setSelected(CommandCenter.preferences.getBoolean("Command Center Show Org Librarian on Map Page", false));
		btn.addActionListener(this);
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));

		bar.add(Box.createVerticalStrut(16));
		
		bar.add(btn = notificationButton = new JButton(TR.get("Notifications")));
		btn.addActionListener(this);
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		btn.setEnabled(false);

		bar.add(Box.createVerticalStrut(32));
		
		ButtonGroup mapTypeBG = new ButtonGroup();
		JToggleButton typeButton;
		bar.add(typeButton = new JToggleButton(TR.get("Map")));
		mapTypeBG.add(typeButton);
		typeButton.setAlignmentX(0.5f);
		typeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Center and zoom are read before the tile factory is swapped and applied again
				// afterwards, so the view stays in place across the change.
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(mapTileFactory);
				mapKit.setCenterPosition(pos);
				mapKit.setZoom(zoom);
			}
		});
		typeButton.setSelected(true);
		typeButton.setMaximumSize( new Dimension( 1000, 100 ));
		
		bar.add(typeButton = new JToggleButton(TR.get("Satellite")));
		mapTypeBG.add(typeButton);
		typeButton.setAlignmentX(0.5f);
		typeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(satelliteTileFactory);
				mapKit.setCenterPosition(pos);
				mapKit.setZoom(zoom);
			}
		});
		typeButton.setMaximumSize( new Dimension( 1000, 100 ));
		
		bar.add(Box.createVerticalStrut(32));
		
		// Map buttons
		bar.add(btn = new JButton(TR.get("Zoom In")));
		btn.addActionListener(mapKit.getZoomOutAction());
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		
		bar.add(btn = new JButton(TR.get("Recenter")));
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		// Recenters on every asset's bounding box, not only on the selected ones.
		btn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent arg0) { recenterMap(); } } );
		
		bar.add(btn = new JButton(TR.get("Zoom Out")));
		btn.addActionListener(mapKit.getZoomInAction());
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		
		bar.add(Box.createVerticalStrut(32));
		
		ButtonGroup bg = new ButtonGroup();
		btn = new JToggleButton(TR.get("All Units"));
		// Showing the placeholder clears the filter through the document listener, and moving
		// focus keeps the placeholder from being erased by a focus gain.
		btn.addActionListener(ev -> {
			searchField.setText(filterInstructions);
			searchField.transferFocus(); 
		});
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		bg.add(btn);
		bar.add(btn);
		btn.setSelected(true);
		
		btn = new JToggleButton(TR.get("Changeable Message Signs"));
		// Writes a type token into the search field; the document listener then filters the map
		// down to that type.
		btn.addActionListener(ev -> { searchField.setText(":MessageBoard"); });
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		bg.add(btn);
		bar.add(btn);
		
		btn = new JToggleButton(TR.get("Radar Speed Trailers"));
		btn.addActionListener(ev -> { searchField.setText(":RadarSpeedTrailer"); });
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		bg.add(btn);
		bar.add(btn);
		
		btn = new JToggleButton(TR.get("Speed Limit Trailers"));
		btn.addActionListener(ev -> { searchField.setText(":SpeedLimitTrailer"); });
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		bg.add(btn);
		bar.add(btn);
		
		btn = new JToggleButton(TR.get("ArrowBoards"));
		btn.addActionListener(ev -> { searchField.setText(":ArrowBoard"); });
		btn.setAlignmentX(0.5f);
		btn.setMaximumSize( new Dimension( 1000, 100 ));
		bg.add(btn);
		bar.add(btn);
		
		// Push the action queue viewer to the bottom of the screen
		bar.add(Box.createVerticalGlue());
		
		JLabel label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(0.5f);
		bar.add(label);
		
		bar.add(new ActionQueueViewer(this, mapKit));
		
		return bar;
	}
	
	/**
	 * getFilterText
	 * Returns the search field text, or an empty string while the instructions are shown
	 */
	protected String getFilterText() {
		// The placeholder counts as an empty filter, so placeholder text never hides units.
		String text = searchField.getText();
		if(filterInstructions.equals(text))
			return "";
		
		return text;
	}
	
	/**
	 * parseUnitTypes
	 * Strips filter string of types information
	 * 
	 * @param filter
	 * @return
	 */
	protected String parseUnitTypes(String filter) {
		// Cleared on each call, because the list holds only the types of the text being parsed;
		// filterUnits reads it right afterwards.
		if(searchUnitTypes == null)
			searchUnitTypes = new ArrayList<String>();
		else
			searchUnitTypes.clear();
		
		String filterString = filter.trim();
		
		// Each pass removes one ':'-prefixed token, starting at the first ':' and ending at the
		// first space after it, and maps it through typeConverter. The loop ends
		// once no ':' is left. Every literal
		// occurrence of the token is stripped. An unknown type yields a null entry in searchUnitTypes.
		int typeIndicatorIndex = filterString.indexOf(FILTER_TYPE_KEY);
		while(typeIndicatorIndex != -1) {
			int spaceIndex = filterString.indexOf(" ", typeIndicatorIndex);
			if(spaceIndex == -1)
				spaceIndex = filterString.length();
			
			// A space before the ':' (for example "abc :Camera") is not considered, since the
			// space is searched for from the ':' onward.
			String typeName = filterString.substring(typeIndicatorIndex, spaceIndex);
			if(!typeName.equals("")) {
				searchUnitTypes.add(unitFilters.typeConverter.get(typeName.toLowerCase().trim()));
				// For ":MessageBoard SN-MB-0" the token ":MessageBoard" is removed, so the
				// returned text is "SN-MB-0".
				filterString = filterString.replace(typeName, "").trim();
			}
			
			typeIndicatorIndex = filterString.indexOf(FILTER_TYPE_KEY);
		}
		
		return filterString;
	}
	
	/**
	 * filterUnitsBySearchValueAndType
	 * Filters units given certain matching criteria
	 * 
	 * @param filterString
	 * @param case_sensitive
	 * @param entry
	 */
	private void filterUnitsBySearchValueAndType(String filterString, boolean case_sensitive, PowerUnit entry) {
		if(searchUnitTypes.size() > 0) {
			boolean typeMatched = false;
			Iterator iterator = searchUnitTypes.iterator();
			
			while (iterator.hasNext()) {
				String type = (String) iterator.next();
				try {
					// A type with no predicate, including a null entry from an unknown token,
					// makes get return null; the NullPointerException that follows is caught, and
					// that type is skipped.
					if(unitFilters.searchFilters.get(type).apply(entry) != null && unitFilters.searchFilters.get(type).apply(entry)) {
						typeMatched = true;
					}
				} catch(NullPointerException e) {
					continue;
				}
			}
			
			if(typeMatched) {
				filterUnitsBySearchValue(filterString, case_sensitive, entry);
			}
		}
	}
	
	/**
	 * filterUnitsBySearchValue
	 * Filters units based on search string value
	 * 
	 * @param filterString
	 * @param case_sensitive
	 * @param entry
	 */
	private void filterUnitsBySearchValue(String filterString, boolean case_sensitive, PowerUnit entry) {
		AbstractMapComponent mc = entry.getMapComponent();
		if(mc == null)
			return;
			
		if("".equals(filterString)) {
			mc.setVisible(true);
			return;
		}
		
		if(case_sensitive) {
			if(unitMatchesFilter(entry, filterString))
				mc.setVisible(true);
			else
				mc.setVisible(false);
		} else {
			if(unitMatchesFilter(entry, filterString))
				mc.setVisible(true);
			else
				mc.setVisible(false);
		}
	}
	
	/**
	 * unitMatchesFilter
	 * Returns whether any data attributes within a unit match the filter string
	 * If any instances will return true
	 * 
	 * @param entry
	 * @param filter
	 * @return
	 */
	private boolean unitMatchesFilter(PowerUnit entry, String filter) {
		// The match uses indexOf, so it is a substring test that respects case; id is read without
		// a null check, while the other three fields are skipped when null.
		UnitData d = entry.unitData;
		
		if(d.id.indexOf(filter) != -1 
				|| (d.description != null && d.description.indexOf(filter) != -1)
				|| (d.solarcommID != null && d.solarcommID.indexOf(filter) != -1)
				|| (d.factorySerialNumber != null && d.factorySerialNumber.indexOf(filter) != -1))
			return true;
		
		return false;
	}
	
	/**
	 * filterUnits
	 * Sets filter for units
	 * To bound search to certain type of unit, filter prefixed with certain string key
	 * 
	 * @param filter
	 */
	protected void filterUnits(String filter) {
		// parseUnitTypes also fills searchUnitTypes, which decides which branch runs below.
		String filterString = parseUnitTypes(filter);
		// True when the remaining text holds any uppercase letter; for example "sn-mb" gives false
		// and "SN-mb" gives true.
		boolean case_sensitive = !filterString.equals(filterString.toLowerCase());
		
		if(searchUnitTypes.size() > 0) {
			// With a type filter every component is hidden first, so units of other types stay
			// hidden.
			for (PowerUnit entry : getAssets()) {
				if(entry.getMapComponent() != null)
					entry.getMapComponent().setVisible(false);
				
				filterUnitsBySearchValueAndType(filterString, case_sensitive, entry);
			}
		} else {
			for (PowerUnit entry : getAssets()) {
				filterUnitsBySearchValue(filterString, case_sensitive, entry);
			}
		}
	}
	
	/**
	 * Returns the communicators of getSelectedUnits in the same order and of the same length.
	 */
	public MessageBoardCommunicator[] getSelectedComms()
	{
		PowerUnit[] units = getSelectedUnits();
		MessageBoardCommunicator[] comms = new MessageBoardCommunicator[units.length];
		
		for(int i = 0; i < units.length; i++)
			comms[i] = units[i].communicator;
		
		return comms;
	}
	
	public PowerUnit[] getSelectedUnits()
	{
		ArrayList<PowerUnit> selection = new ArrayList<PowerUnit>();
		
		// An explicit selection wins; when there is none, requireSelectionToAct makes the result
		// empty instead of falling back to the viewport.
		if(selectedEntries.size() != 0 || CommandCenter.requireSelectionToAct)
			return (selectedEntries.toArray(PowerUnit.NULL_ARRAY));
		
		JXMapViewer map = mapKit.getMainMap();
		
		// The viewport bounds are in world pixel coordinates, the same space geoToPixel returns,
		// so no translation is needed here.
		Rectangle rect = map.getViewportBounds();
		
		for(PowerUnit unit : getAssets())
		{
			Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
			if(inRect(gp_pt, rect))
				selection.add(unit);
		}
		
		return (selection.toArray(PowerUnit.NULL_ARRAY));
	}
	
	/**
	 * Casts the point to int and tests it with inclusive edges, so a unit exactly on the viewport
	 * border counts as inside.
	 */
	private static boolean inRect(Point2D point, Rectangle rect)
	{
		int x = (int)point.getX();
		int y = (int)point.getY();
		
		if(rect.x <= x && x <= rect.x+rect.width
				&& rect.y <= y && y <= rect.y+rect.height)
			return true;
		else
			return false;
	}
	
	public void recenterMap()
	{
		recenterMap(calculateBoundingBox(getAssets()));
	}
	
	/**
	 * The box's x and width are latitude and its y and height are longitude; for units at
	 * latitudes 40 and 42 and longitudes -105 and -104 the center is (41, -104.5).
	 */
	void recenterMap(final BoundingBox box)
	{
		double center_lat = box.x + box.width/2.0;
		double center_lon = box.y + box.height/2.0;
		final GeoPosition pos = new GeoPosition(center_lat, center_lon);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				// An empty box, with no unit that has a usable position, leaves the view as it is.
				if(box.unitsAccountedFor > 0)
				{
					mapKit.setCenterPosition(pos);
					JXMapViewer main_map = mapKit.getMainMap();
					if(box.unitsAccountedFor > 1)
					{
						// With several units the zoom is first reset to a close level, at least 3,
						// and calculateZoomFrom then fits the view to all collected positions.
						main_map.setZoom(Math.max(3,mapKit.getMainMap().getTileFactory().getInfo().getMinimumZoomLevel()));
						main_map.calculateZoomFrom(box.positionsSet);
					}
					else
					{
						// A single unit gets the close zoom level alone, since there is no spread
						// of positions to fit.
						main_map.setZoom(Math.max(3, main_map.getTileFactory().getInfo().getMinimumZoomLevel()));
					}
					
					for(PowerUnit unit : getAssets())
					{
						AbstractMapComponent mc = unit.getMapComponent();
						// After recentering, every unit component is put into pin mode.
						if(mc != null)
							mc.setPinMode(true);
					}
				}
			}
		});
	}
	
	public void setUnits(final ArrayList<PowerUnit> entries)
	{
		// Moves the work to the event thread, because it changes the map viewer's children.
		if(!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(()->{ setUnits(entries); });
		else
		{
			Log.info(LOG_ID, "setUnits with " + getAssets().size() + " existing entries and " + entries.size() + " new entries");
			
			// Old components are inactivated before they are removed, so each one leaves the map
			// inactive.
			for(PowerUnit existingUnit : assets)
			{
				if(existingUnit.getMapComponent() != null)
					existingUnit.getMapComponent().inactivate();
			}
			
			mapKit.getMainMap().removeAll();
			Log.info(LOG_ID, "finished removing the units");
			assets.clear();
			visibleEntries.clear();
			Log.info(LOG_ID, "about to add the new units");
			// addAsset adds each component to the map later on the event thread, after this method
			// has returned.
			for(PowerUnit entry : entries)
				addAsset(entry);
			
			Log.info(LOG_ID, "Done. Recentering the map.");
			
			// The box is built from the new list, but it skips components that are not yet
			// visible.
			recenterMap(calculateBoundingBox(entries));
		}
	}
	
	public ArrayList<PowerUnit> getAssets() {
		synchronized (assets) {
			// Returns a copy taken under the lock, so callers iterate without holding it while
			// other threads add or remove units.
			return(new ArrayList<PowerUnit>(assets));
		}
	}
	
	public void addAsset(PowerUnit unit)
	{
		synchronized (assets) {
			// A unit already present is not added again, and no second component add is scheduled
			// for it.
			if(!assets.contains(unit))
			{	
				assets.add(unit);
			
				// schedule pin adding to happen asynchronously later
				SwingUtilities.invokeLater( () -> {
					AbstractMapComponent map_component = unit.getMapComponent();
					// Units with a host are kept out of the map's components; MapOverlayPainter
					// skips them too.
					if(map_component != null
							&& unit.getHost() == null)
					{
						mapKit.getMainMap().add(map_component);
						map_component.activate();
					}
				});
			}
		}
		
		synchronized (visibleEntries) {
			visibleEntries.add(unit);
		}
	}
	
	/**
	 * Removes only the first unit whose communicator is this same object, compared by reference,
	 * and does nothing when none matches.
	 */
	public void removeMessageBoard(final MessageBoardCommunicator sc) {
		if(!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(()->{ removeMessageBoard(sc); });
		else
		{	
			for(PowerUnit unit : getAssets())
			{
				if(unit.communicator == sc)
				{
					JComponent map_component = unit.getMapComponent();
					if(map_component != null)
						mapKit.getMainMap().remove(map_component);
					
					synchronized (assets) {
						assets.remove(unit);
					}
					
					visibleEntries.remove(unit);
					
					return;
				}
			}
		}
	}
	
	/**
	 * Synchronized on the page as well as on the list; the viewer's children are removed on the
	 * event thread.
	 */
	public synchronized void clearAssets()
	{
		synchronized (assets) {
			assets.clear();
		}
			
		if(SwingUtilities.isEventDispatchThread())
			mapKit.getMainMap().removeAll();
		else
			SwingUtilities.invokeLater(mapKit.getMainMap()::removeAll);
	}

	@Override
	public void activeTab() {
		pageIsActiveTab = true;
		// A copy, because the network threads add units while this runs on the event thread.
		for(PowerUnit unit : getAssets())
		{
			AbstractMapComponent mc = unit.getMapComponent();
			if(mc != null)
				mc.activate();
		}
		
		// A nonempty list from CommandCenter.newlyViewedUnits replaces the visible units and
		// recenters on them once; setting it to null afterwards keeps the next activation from
		// repeating this.
		if(CommandCenter.newlyViewedUnits != null
				&& !CommandCenter.newlyViewedUnits.isEmpty()
				&& !visibleEntries.equals(CommandCenter.newlyViewedUnits))
		{
			visibleEntries.clear();
			visibleEntries.addAll(CommandCenter.newlyViewedUnits);
			recenterMap(calculateBoundingBox(visibleEntries));
			CommandCenter.newlyViewedUnits = null;
		}
			
		// The selection is rebuilt from the shared list: every asset is unselected first, then the
		// listed units are selected, so selection flags and selectedEntries agree.
		if(CommandCenter.selectedUnits != null
				&& !selectedEntries.equals(CommandCenter.selectedUnits))
		{
			List<PowerUnit> selected = CommandCenter.selectedUnits;
			
			selectedEntries.clear();
			for(PowerUnit unit : getAssets())
				unit.setSelected(false);
			selectedEntries.addAll(selected);
			
			for(PowerUnit le : selected)
				le.setSelected(true);
			
			if(!selected.isEmpty())
				recenterMap(calculateBoundingBox(selected));
			
			mapKit.getMainMap().repaint();
			setStateOfButtonsWhichRequireUnitsSelected();
		}
		
		// The message manager and the radar control may have been given another page's UI while
		// this page was hidden, so they are pointed back here.
		messageManager.setManagerUI(this);
		rstControlInterface.setUI(this);
		startPollingTimer();
	}

	@Override
	public void inactiveTab() {
		pageIsActiveTab = false;
		for(PowerUnit unit : getAssets())
		{
			AbstractMapComponent mc = unit.getMapComponent();
			if(mc != null)
				mc.inactivate();
		}
		stopPollingTimer();
	}
	
	private ScheduledFuture<?> refreshTimer = null;
	private ScheduledExecutorService refreshExecutor = null;

	private Rectangle selectionRectangle;

	private Rectangle zoomRectangle;

	public boolean selectionInProgress;
	
	/**
	 * Stops any earlier timer first, so calling activeTab repeatedly leaves only one executor
	 * running; the first refresh runs at once, then every 30 seconds.
	 */
	private synchronized void startPollingTimer()
	{
		stopPollingTimer();
		refreshExecutor = Executors.newScheduledThreadPool(1);
		refreshTimer = refreshExecutor.scheduleAtFixedRate(
				() -> {
					synchronized (collectionProcessingLock) {
						for(PowerUnit u : getAssets()) {
							// Only camera units are refreshed, each with its own map component.
							if(u instanceof PowerUnitCamera)
								((PowerUnitCamera)u).refreshCameraData(u.getMapComponent());
						}
					}
				}, 
			0, 30, TimeUnit.SECONDS);
	}
	
	/**
	 * cancel(true) may interrupt a refresh that is running, and shutdownNow ends the single worker
	 * thread.
	 */
	private synchronized void stopPollingTimer() {
		if(refreshTimer != null)
		{
			refreshTimer.cancel(true);
			refreshTimer = null;
		}
		if(refreshExecutor != null)
		{
			refreshExecutor.shutdownNow();
			refreshExecutor = null;
		}
	}
	
	/**
	 * A unit is added at most once; while selectionInProgress is set, button states are not
	 * recomputed here, and the mouse handlers recompute them once after their bulk changes.
	 */
	public void selectUnit(PowerUnit unit)
	{
		if(!selectedEntries.contains(unit))
			selectedEntries.add(unit);
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedEntries);
		if(!selectionInProgress)
			setStateOfButtonsWhichRequireUnitsSelected();
	}
	
	public void unselectUnit(PowerUnit unit)
	{
		selectedEntries.remove(unit);
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedEntries);
		if(!selectionInProgress)
			setStateOfButtonsWhichRequireUnitsSelected();
	}
	
	/**
	 * Returns a box whose unitsAccountedFor is 0 when the list is empty or no unit has a usable
	 * position; recenterMap then leaves the view unchanged.
	 */
	private BoundingBox calculateBoundingBox(List<PowerUnit> units)
	{
		BoundingBox box = new BoundingBox();
		
		if(units.size() == 0)
			return box;
		
		// The starting bounds lie outside any valid latitude or longitude, so the first accepted
		// unit replaces all four of them.
		double max_x = -1000, max_y = -1000, min_x = 1000, min_y = 1000;
		
		for(PowerUnit u : units)
		{
			// Units with no position, no map component or a hidden component are left out, so
			// units hidden by the search filter do not affect centering.
			if(u.position == null
					|| u.getMapComponent() == null
					|| !u.getMapComponent().isVisible())
				continue;
			
			double x = u.position.lat;
			double y = u.position.lon;
			// Coordinates below -400 are left out, and so is any point within 0.001 degrees of
			// (0,0) on both axes, for example (0.0005, -0.0002).
			if(x < -400 || y < -400
					|| (-.001 < x && x < .001
							&& -.001 < y && y < .001) ) // skip invalid positions and positions at (0,0)
				continue;
			min_x = Math.min(x, min_x);
			max_x = Math.max(x, max_x);
			min_y = Math.min(y, min_y);
			max_y = Math.max(y, max_y);
			
			box.unitsAccountedFor++;
			box.positionsSet.add(new GeoPosition(x, y));
		}
		
		if(box.unitsAccountedFor == 0)
			return box;
		
		box.x = min_x;
		box.y = min_y;
		box.width = max_x - min_x;
		box.height = max_y - min_y;
		return box;
	}
	
	private static final class BoundingBox
	{
		public double x;
		public double y;
		public double width;
		public double height;
		
		int unitsAccountedFor = 0;
		/**
		 * Holds the accepted positions for calculateZoomFrom; a set, so units at identical
		 * positions appear once.
		 */
		final HashSet<GeoPosition> positionsSet = new HashSet<GeoPosition>();
		
		@Override
		public String toString()
		{
			return("[" + width + "x" + height + "] @ (" + x + "," + y+ ") (" + unitsAccountedFor + " units)");
		}
	}
	
	private final class MapOverlayPainter extends WaypointPainter
	{
		/**
		 * Translucent green fill with a nearly opaque outline for the ctrl-drag zoom box;
		 * selection uses the same alphas in blue.
		 */
		private final Color ZOOM_BACKGROUND = new Color(0x00, 0x80, 0x00, 0x20);
		private final Color ZOOM_COLOR = new Color(0x00, 0x80, 0x00, 0xC0);
		
		private final Color SELECTION_BACKGROUND = new Color(0x00, 0x00, 0xFF, 0x20);
		private final Color SELECTION_COLOR = new Color(0x00, 0x00, 0xFF, 0xC0);

		/**
		 * Places every unit component on each repaint, then draws any rectangle being dragged on
		 * top of the map.
		 */
		protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height)
		{
			int zoom = map.getZoom();
			Rectangle viewport = map.getViewportBounds();
			for(PowerUnit unit : getAssets())
			{
				JComponent component = unit.getMapComponent();
				if(component == null
						|| unit.getHost() != null)
					continue;
				
				Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, zoom);
				
				Dimension size = component.getPreferredSize();

				int component_width = size.width;
				int component_height =  size.height;

				// The component's bottom center sits on the unit's pixel: for pixel (1200, 800),
				// viewport origin (1000, 600) and size 40x50, the bounds start at (180, 150).
				int x = ((int)gp_pt.getX() - viewport.x) - component_width/2;
				int y = ((int)gp_pt.getY() - viewport.y) - component_height;

				Rectangle r = component.getBounds();
				component.setBounds(x, y, component_width, component_height);
				// Revalidates only when the size changed, so a plain move on each repaint does not
				// trigger a new layout.
				if(r.width != component_width
						|| r.height != component_height)
					component.revalidate();
			}
			
			if(selectionRectangle != null)
			{
				g.setColor(SELECTION_BACKGROUND);
				g.fillRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
				g.setColor(SELECTION_COLOR);
				g.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
			}
			
			if(zoomRectangle != null)
			{
				g.setColor(ZOOM_BACKGROUND);
				g.fillRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
				g.setColor(ZOOM_COLOR);
				g.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
			}
		}
	}

	/**
	 * The rectangle comes from mouse events in component coordinates, so each unit's world pixel
	 * is shifted by the viewport origin before the test.
	 */
	private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r)
	{
		JXMapViewer map = mapKit.getMainMap();
		
		Rectangle map_bounds = map.getViewportBounds();
		
		ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();
		for(PowerUnit unit : getAssets())
		{
			Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
			Point pt = new Point((int)gp_pt.getX()-map_bounds.x, (int)gp_pt.getY()-map_bounds.y);
			if(r.contains(pt))
				entries.add(unit);
		}
		
		return entries;
	}
	
	private final class MapKeyListener implements KeyListener
	{
		@Override
		public void keyPressed(KeyEvent ev) {}

		@Override
		public void keyReleased(KeyEvent ev)
		{
			char c = ev.getKeyChar();
			JXMapViewer map = mapKit.getMainMap();
			// Lower zoom values are treated as closer here: '+' or '=' steps down to 1, and '-'
			// steps up to 18.
			if(('+' == c || '=' == c)
				&& map.getZoom() > 1)
			{
					map.setZoom(map.getZoom()-1);
			}
			if('-' == c
				&& map.getZoom() < 18)
			{
				map.setZoom(map.getZoom()+1);
			}
		}

		@Override
		public void keyTyped(KeyEvent ev) {}
	}
	
	private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener
	{

	    /**
	     * Set on a shift- or ctrl-press with the left button and cleared on release; drags and
	     * releases do nothing while it is null.
	     */
	    Point startingPoint;

		@Override
		public void mousePressed(MouseEvent ev)
		{
			if(ev.getButton() == MouseEvent.BUTTON1)
			{
				// Shift starts a selection box and ctrl starts a zoom box; panning is turned off
				// so that the drag draws the box instead of moving the map.
				if((ev.getModifiers() & InputEvent.SHIFT_MASK) != 0)
				{
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}
				else if((ev.getModifiers() & InputEvent.CTRL_MASK) != 0)
				{
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();

				}
			}
			else
			{
				// Any other button cancels a drag in progress and clears both boxes.
				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev)
		{
			if(startingPoint == null)
				return;
			
			int button = ev.getButton();
			int modifiers = ev.getModifiers();
			
			if(button == MouseEvent.BUTTON1)
			{
				Point end_point = ev.getPoint();
				// A zero-size rectangle at the start point grown to the end point covers both,
				// whatever the drag direction.
				final Rectangle final_selection = new Rectangle(startingPoint);
				final_selection.add(end_point);
				
				if((modifiers & InputEvent.SHIFT_MASK) != 0)
				{
					// Marks a bulk change while every unit inside the box is selected; a
					// shift-drag adds to the selection and never removes from it.
					selectionInProgress = true;
					
					for(PowerUnit unit : getUnitsInRectangle(final_selection))
						unit.setSelected(true);

					selectionInProgress = false;
				}
				else if((modifiers & InputEvent.CTRL_MASK) != 0)
				{
					// A ctrl-drag recenters on the units inside the box, not on the box itself; a
					// box with no units leaves the view unchanged.
					recenterMap(calculateBoundingBox(getUnitsInRectangle(final_selection)));
				}
				
				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			
				mapKit.getMainMap().setPanEnabled(true);
				mapKit.getMainMap().repaint();
				
				setStateOfButtonsWhichRequireUnitsSelected();
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev)
		{
			if(startingPoint == null)
				return;
			
			Rectangle current_selection = new Rectangle(startingPoint);
			current_selection.add(ev.getPoint());
			
			int modifiers = ev.getModifiers(); 
			// Which box is drawn follows the modifiers at each drag event, so releasing shift or
			// ctrl midway changes or stops the box.
			if((modifiers & InputEvent.SHIFT_MASK) != 0)
			{
				selectionRectangle = current_selection;
				ev.consume();
			}
			else if((modifiers & InputEvent.CTRL_MASK) != 0)
			{
				zoomRectangle = current_selection;
				ev.consume();
			}

			mapKit.getMainMap().repaint();
		}



		@Override
		public void mouseClicked(MouseEvent ev)
		{
			int click_count = ev.getClickCount();
			// A single click clears every unit's selection; the flag keeps the button states from
			// being recomputed once per unit.
			if(click_count == 1)
			{
				selectionInProgress = true;

				for(PowerUnit unit : getAssets())
					unit.setSelected(false);

				selectionInProgress = false;
				
				mapKit.getMainMap().repaint();
				
				setStateOfButtonsWhichRequireUnitsSelected();
			}
			else if(click_count == 2)
			{
				JXMapViewer map = mapKit.getMainMap();
				
				// A double click centers on the clicked point and zooms one step closer.
				mapKit.setCenterPosition(pointToPosition(ev.getPoint()));
				map.setZoom(map.getZoom()-1);
			}
		}

		@Override
		public void mouseEntered(MouseEvent ev) {}


		@Override
		public void mouseExited(MouseEvent ev) {}

		@Override
		public void mouseMoved(MouseEvent ev) {}

		@Override
		public void mouseWheelMoved(MouseWheelEvent ev)
		{
			int x = ev.getX();
			int y = ev.getY();
			JXMapViewer map = mapKit.getMainMap();
			
			int notches = ev.getWheelRotation();
			// Scrolling up zooms in toward a point halfway between the cursor and the map center:
			// with bounds (0,0,800,600) and the cursor at (600,100), the new center is (500,200).
			if(notches < 0)
			{
				if(map.getZoom() > 1)
				{
					Rectangle bounds = map.getBounds();
					Point new_center = new Point((x + bounds.x + bounds.width/2)/2,(y + bounds.y + bounds.height/2)/2);
										
					mapKit.setCenterPosition(pointToPosition(new_center));
					map.setZoom(map.getZoom()-1);
				}
			}
			else
			{
				// Scrolling down zooms out one step, up to 18, without moving the center.
				if(map.getZoom() < 18)
				{
					map.setZoom(map.getZoom()+1);
				}
			}
		}
	}
	
	/**
	 * Converts a point in map-component coordinates to a geographic position at the current zoom;
	 * it translates the given Point in place, so callers pass a new one.
	 */
	private GeoPosition pointToPosition(Point point)
	{
		JXMapViewer map = mapKit.getMainMap();
		
		Rectangle bounds = map.getViewportBounds();
		point.translate(bounds.x, bounds.y);
		return map.getTileFactory().pixelToGeo(point, map.getZoom());
	}
	
	/**
	 * Centers on the rectangle's middle, then resets the zoom to 1 so that calculateZoomFrom
	 * starts from that fixed level with the two opposite corners.
	 */
	private void centerOnRectangle(Rectangle rectangle)
	{
		GeoPosition center_point = pointToPosition(new Point(rectangle.x+rectangle.width/2,rectangle.y+rectangle.height/2));
		
		HashSet<GeoPosition> set = new HashSet<GeoPosition>();
		set.add(pointToPosition(new Point(rectangle.x, rectangle.y)));
		set.add(pointToPosition(new Point(rectangle.x+rectangle.width,rectangle.y+rectangle.height)));
		
		mapKit.setCenterPosition(center_point);
		mapKit.getMainMap().setZoom(1);
		mapKit.getMainMap().calculateZoomFrom(set);
	}
	
	/**
	 * Only the message boards among the selected units receive the sequence; other unit types are
	 * dropped.
	 */
	public void queueDisplayAction(Sequence s)
	{
		ArrayList<PowerUnit> mb = new ArrayList<PowerUnit>();
		
		for(PowerUnit u : getSelectedUnits())
		{
			if(u instanceof PowerUnitMessageBoard)
				mb.add(u);
		}
		
		messageBoardPage.queueDisplayAction(s, mb.toArray(PowerUnit.NULL_ARRAY));
	}
	
	public void queueDisplayAction(int arrowPattern)
	{
		ArrayList<PowerUnit> mb = new ArrayList<PowerUnit>();
		
		for(PowerUnit u : getSelectedUnits())
		{
			if(u instanceof PowerUnitMessageBoard)
				mb.add(u);
		}
		
		// The whole current selection is passed to the arrow board page together with the pattern
		// number.
		controlCenter.powerArrowBoardPage.queueDisplayAction(arrowPattern, getSelectedUnits());
	}

	@Override
	public void queueAction(MessageBoardAction action) {
		// Ignores this page and hands the action to the shared CommandCenter execution unit.
		CommandCenter.executionUnit.queueAction(action);
	}
	
	public void alert(String text)
	{
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}

	public void unitDataChanged() {
		repaint();
	}
	
	/**
	 * Enables the clear button when any selected message board has an override message other than
	 * the empty string; a null override counts as in use, since "".equals(null) is false.
	 */
	private void enableOverrideMessageClearIfAppropriate()
	{
		boolean overrideInUse = false;
		for(PowerUnit entry : getSelectedUnits())
		{
			if(entry instanceof PowerUnitMessageBoard
					&& ! "".equals(((PowerUnitMessageBoard)entry).overrideMessage))
			{
				overrideInUse = true;
				break;
			}
		}
		
		clearOverrideButton.setEnabled(overrideInUse);
	}

	public void unitTransientDataChanged() {
		enableOverrideMessageClearIfAppropriate();
	}

	
	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		messageManager.adaptToAccount(solarnetAccount);
		
		// Accounts that cannot create messages do not see the instant message button at all.
		imButton.setVisible(solarnetAccount.canCreateMessages);

		mapKit.getMainMap().repaint();		
	}

	/**
	 * Recomputes every selection-dependent control from getSelectedUnits, so with no explicit
	 * selection the units in the viewport count.
	 */
	private void setStateOfButtonsWhichRequireUnitsSelected()
	{
		boolean mb_selected = false, ab_selected = false, rst_selected = false;
		
		PowerUnit[] selected_units = getSelectedUnits();
		
		// Starts at 25 and drops to 15 if any selected arrow board reports 15; selecting boards
		// with 25 and 15 gives 15.
		int lamp_count = 25;
		
		for(PowerUnit entry : selected_units)
		{
		    if(entry instanceof PowerUnitMessageBoard)
		    	mb_selected = true;
		    
		    if(entry instanceof PowerUnitArrowBoard)
		    {
		    	ab_selected = true;
		    	
		    	if(((PowerUnitArrowBoard)entry).unitData.lampCount == 15)
		    		lamp_count = 15;
		    }
		    
		    if(entry instanceof PowerUnitRadarSpeedTrailer)
		    {
		    	rst_selected = true;
		    }
		}
		
		final boolean any_selected = selected_units.length > 0;
		notificationButton.setEnabled(any_selected);
		
		blankButton.setEnabled(mb_selected || ab_selected);
		enableButtonsWhichRequireMessageBoardUnitsSelected(mb_selected);
		// Passes 0 when no arrow board is selected, and the lamp count otherwise.
		enableButtonsWhichRequireArrowBoardUnitsSelected(ab_selected ? lamp_count : 0);
		enableButtonsWhichRequireRstUnitsSelected(rst_selected);
		enableOverrideMessageClearIfAppropriate();
		mapInBrowserButton.setEnabled(any_selected);
		
		
		// The visible tab switches only when exactly one kind of unit is selected; a mixed
		// selection keeps the current tab.
		if(messageTabs.isVisible())
		{
			if(mb_selected && !ab_selected && !rst_selected)
				messageTabs.setSelectedComponent(messageManager);
			
			if(ab_selected && !mb_selected && !rst_selected)
				messageTabs.setSelectedComponent(patternSelector);
			
			if(rst_selected && !mb_selected && !ab_selected)
				messageTabs.setSelectedComponent(rstControlInterface);
		}
	}
	
	/**
	 * Sends the selected radar trailers to the control only when at least one is selected;
	 * otherwise the control keeps its previous units.
	 */
	private void enableButtonsWhichRequireRstUnitsSelected(boolean rst_selected) {
		if(rst_selected)
		{
			PowerUnit[] sel = getSelectedUnits();
			ArrayList<PowerUnitRadarSpeedTrailer> selected = new ArrayList<PowerUnitRadarSpeedTrailer>();
			for(PowerUnit u : sel)
			{
				if(u instanceof PowerUnitRadarSpeedTrailer)
					selected.add((PowerUnitRadarSpeedTrailer)u);
			}
			rstControlInterface.setUnits(selected.toArray(PowerUnitRadarSpeedTrailer.NULL_ARRAY), pageIsActiveTab);
		}
	}

	private void enableButtonsWhichRequireMessageBoardUnitsSelected(boolean b) {
		imButton.setEnabled(b);				
		messageManager.enableButtonsWhichRequireUnitsSelected(b);
	}

	private void enableButtonsWhichRequireArrowBoardUnitsSelected(int lamp_count) {
		// The pattern selector receives the lamp count directly; 0 stands for no arrow board
		// selected.
		patternSelector.enableButtonsWhichDependUponSelection(lamp_count);
	}
}
