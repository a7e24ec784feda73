/*
 * Builds a Swing map tab that turns server messages about power units, ITS data sources, jobsites,
 * traffic-service sensors and partner-feed alerts into components placed on a JXMapViewer map. The
 * message handlers (setUnits, sources, jobsites, sensorHistory, trafficServiceMessage,
 * partnerFeedMessage) rebuild shared maps under collectionProcessingLock and then call
 * processJobsites. processJobsites always runs on the event dispatch thread, decides which units
 * and sensors are visible, and adds their components to the map. Once units, sensors and jobsites
 * have all arrived, a one-time street-map query groups labels into geographic clusters. When
 * street matching finishes, repositionComponents slides overlapping labels apart along their roads
 * and moves unmatched units into free quadtree cells. While the tab is active, two scheduled
 * executors poll camera data and sensor readings, and the overlay painter draws routes, jobsite
 * hulls, speed highlights and the mouse-driven rectangles and polylines.
 */
package com.seltanex.smartzone;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.MapTilerFactory;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnitArrowBoard;
import com.seltanex.commandcenter.PowerUnitCamera;
import com.seltanex.commandcenter.PowerUnitMessageBoard;
import com.seltanex.commandcenter.PowerUnitRadarSpeedTrailer;
import com.seltanex.commandcenter.PowerUnitSolarCommSensor;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.util.RunnableWithParameter;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import com.google.gson.Gson;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.GsonFactory;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import com.seltanex.gui.TR;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.net.URI;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import org.jxmapviewer.JXMapViewer;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import com.seltanex.commandcenter.PartnerFeedIncidentProvider;
import com.seltanex.graphutil.GrahamScan;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList.JobsiteMsg;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JOptionPane;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.UUID;


public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
	/**
	 * Set by streetMatchingComplete() or by GeoClusters when there are too many clusters to look
	 * up, and reset by clearMapData. While false, repositionComponents skips both the overlap
	 * adjustment loop and the placement of unmatched units, so labels keep their default or
	 * road-facing arrow positions.
	 */
	private boolean streetMatchingComplete = false;

	/**
	 * Sidebar panels whose children are the per-instance editor rows. The overlay painter, the
	 * commit buttons and service-response matching all walk these children, so a row must sit in
	 * its container to be drawn or saved.
	 */
	private JComponent trafficServiceInstanceContainer;
	private JComponent partnerFeedInstanceContainer;

	/**
	 * Labels seen by the overlap passes. makeLabelGroupsForClustersAndDetermineMoveDirection
	 * replaces this list outright, and placeRemainingUnits then appends labels for units that had
	 * no street match.
	 */
	private List<RenderedLabel> renderedLabels = new ArrayList<>();

	/**
	 * Clusters of nearby labels, built by streetMapQueries. Each cluster gets one street lookup,
	 * and the road it finds (foundRoad) decides which way its labels' arrows face in
	 * setInitialPositions.
	 */
	private GeoClusters geoClusters = new GeoClusters();

	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "SmartZoneMapPage";

	/**
	 * A closed pixel interval used to record where obstructing labels lie on one axis. The
	 * obstruction finders widen min and max in place after an Extent is already in a TreeSet.
	 */
	private class Extent implements Comparable<Extent>
	{
		double min;
		double max;
		
		public Extent(double min, double max)
		{
			this.min = min;
			this.max = max;
		}

		public double getMin()
		{
			return min;
		}

		public double getMax()
		{
			return max;
		}

		/**
		 * Orders by min first, then by max. For example, [2,5] against [2,8] gives -1, and [3,4]
		 * against [2,8] gives 1. Two extents with equal min and max compare as 0, so a TreeSet
		 * keeps only one of them. Because of this ordering, the set's first element has the lowest
		 * min, and the descending iterator starts at the highest min.
		 */
		@Override
		public int compareTo(Extent o)
		{
			if (min < o.min) return -1;
			if (min == o.min)
			{
				if (max < o.max) return -1;
				if (max>o.max) return 1;
				return 0;
			}
			return 1;
		}
	}

	/**
	 * When true, turns on dumps of the unit lists, cluster contents, label groups and serialized
	 * outgoing messages to the log and the console.
	 */
	private static boolean debug = false;
	
	/**
	 * How long after a sources message the sensor poller asks the server for the full source list
	 * again: 15 * 60 * 1000 = 900000 ms. The poller uses the same 900000 literal when it
	 * reschedules.
	 */
	private static final long FULL_SOURCE_RELOAD_TIME = 15 * 60 * 1000; // 15 minutes.
	
	/**
	 * The preference reads and writes further down use string literals equal to these keys.
	 * Renaming a constant here therefore does not change the key that is actually stored.
	 */
	private static final String JOBSITE_SELECTIONS_PREFERENCE_KEY = "SmartZone Map Selected Jobsites";
	private static final String HIGHLIGHT_JOBSITES_PREFERENCE_KEY = "SmartZone Map Highlight Jobsites";
	private static final String HIGHLIGHT_SPEEDS_PREFERENCE_KEY = "SmartZone Map Highlight Speeds";
	private static final String TRAFFIC_SERVICE_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Traffic Service Manager Toggle Button";
	private static final String PARTNER_FEED_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Partner Feed Manager Toggle Button";
	/**
	 * processOrgChange reads this key followed by " - " and the organization id, so each
	 * organization keeps its own saved speed-highlight data.
	 */
	public static final String HIGHLIGHT_SPEEDS_DATA_MSG_KEY = "SmartZone Map Highlight Speeds Data Message";
	private static final String SHOW_ALL_UNITS_PREFERENCE_KEY = "SmartZone Map Show All Units";
	
	/**
	 * The organization whose data is loaded. checkForOrgChange compares it with the command
	 * center's current id. Location hints and speed-highlight preferences are stored under keys
	 * that include it. It is null until the first units message and again after clearMapData.
	 */
	private String currentOrganizationId;

	/**
	 * Holds only top-level units (those without a host), indexed two ways. The solarnet id is used
	 * for host lookups, rectangle hit tests and unit location hints. The friendly id (unitData.id)
	 * is used when a jobsite lists a unit as one of its sensors.
	 */
	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<String, PowerUnit>();
	private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<String, PowerUnit>();

	/**
	 * The units shown right now. processJobsites rebuilds it on every pass, and the painter, the
	 * camera poller and the label passes all read it.
	 */
	private Set<PowerUnit> visibleUnits = new HashSet<PowerUnit>();
	/**
	 * Per-type maps keyed by unit name, the same names jobsite messages list.
	 * assignUnitsToJobsites resolves each jobsite entry through the matching map.
	 */
	private HashMap<String,PowerUnitMessageBoard> messageBoards = new HashMap<>();
	private HashMap<String,PowerUnitArrowBoard> arrowBoards = new HashMap<>();
	private HashMap<String,PowerUnitRadarSpeedTrailer> rsts = new HashMap<>();
	private HashMap<String,PowerUnitCamera> cameras = new HashMap<>();
	/**
	 * Cameras that have a host. They are never shown on their own; this map only keeps a jobsite
	 * camera name that refers to an attached camera from being logged as not found.
	 */
	private HashMap<String,PowerUnitCamera> attachedCameras = new HashMap<>();
	private HashMap<String,PowerUnitSolarCommSensor> solarCommSensors = new HashMap<>();
	/**
	 * Providers keyed by sensor id. The add and remove paths synchronize on the map object itself,
	 * and checkPendingTrafficServiceRunners reads it under that same monitor.
	 */
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
	/**
	 * Every data source, keyed by its id, reading type and lane joined as strings. For example, id
	 * 12, type 0 and lane 1 give the key "1201". sensorHistory builds the same key to route
	 * readings.
	 */
	private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<>();
	/**
	 * Sources grouped by the name of the sensor that provides them. Jobsite sensor lists are
	 * matched against these names.
	 */
	private Map<String, List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<>();
	/**
	 * Maps a sensor's solarnet id to its name. This lets a unit listed as a jobsite sensor be
	 * translated into the sensor whose sources it hosts.
	 */
	private Map<String, String> sensorsBySolarnetId = new HashMap<>();

	private List<SourceMapData> visibleSources = new ArrayList<SourceMapData>();
	/**
	 * visibleSensors holds the sensor views shown in this pass, keyed by sensor name.
	 * independentSensorViews caches those view objects across passes so readings attached with
	 * addReading survive; it is emptied only when a new sources message arrives.
	 */
	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
	private Map<String, SmartZoneSensorMapComponent> independentSensorViews = new HashMap<>();

	/**
	 * Each flag becomes true once its kind of data has arrived. All three must be true before
	 * processJobsites starts the street-map query, and clearMapData resets them to false.
	 */
	private boolean haveUnits;
	private boolean haveSensors;
	private boolean haveJobsites;
	/** Whether the street map query has been started. */
	private boolean streetMapQueryStarted = false;

	/**
	 * User-placed arrow positions keyed by name: unit hints in powerUnitHints and sensor or
	 * provider hints in sensorViewHints. They are saved per organization and applied after
	 * automatic placement, so they take precedence over it.
	 */
	private Map<String, Point> powerUnitHints = new HashMap<String, Point>();
	private Map<String, Point> sensorViewHints = new HashMap<>();

	/**
	 * Absolute time in milliseconds of the next full source reload. -1 means no reload is
	 * scheduled; the sensor poller acts only while the value is positive.
	 */
	private long fullSourceReloadTime = -1;

	/**
	 * A mixed list of PowerUnit and SmartZoneSensorMapComponent entries currently selected. The
	 * browser button is enabled only while it is non-empty.
	 */
	ArrayList<Object> selectedEntries = new ArrayList<Object>(64);

	/**
	 * allJobsites holds every jobsite from the last message. visibleJobsites holds the user's
	 * chosen subset, or all of them when nothing is chosen. jobsiteLocations collects the
	 * positions assigned to each jobsite id and is used to paint jobsite hulls.
	 */
	private final HashMap<String, MsgJobsiteList.JobsiteMsg> allJobsites = new HashMap<>();
	private final HashMap<String, MsgJobsiteList.JobsiteMsg> visibleJobsites = new HashMap<>();
	private final HashMap<String, Set<GeoPosition>> jobsiteLocations = new HashMap<>();
	
	/**
	 * One lock guards the unit, source and visibility collections. processJobsites, both pollers,
	 * the update timer and the viewport listener all take it, so slow work done inside it delays
	 * the others.
	 */
	private final Object collectionProcessingLock = new Object();

	CommandCenter controlCenter;

	public JXMapKit mapKit;

	/**
	 * Two tile factories, one for the street map and one for aerial imagery. The Map and Satellite
	 * buttons swap between them; they are created once and reused on every swap.
	 */
	DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);

	/**
	 * True between activeTab and inactiveTab. Components are activated, and camera polling
	 * restarted on a units update, only while it is true.
	 */
	private boolean pageIsActiveTab = false;

	private JButton mapInBrowserButton;
	private JButton selectJobsitesButton;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JButton clearLocationHintsButton;
	private JButton addTrafficServiceInstanceButton;
	private JButton commitTrafficServiceChangesButton;
	private JButton addPartnerFeedInstanceButton;
	private JButton commitPartnerFeedChangesButton;
	private JToggleButton highlightJobsitesToggleButton;
	private JToggleButton showAllUnitsToggleButton;
	private JToggleButton highlightSpeedsToggleButton;
	private JToggleButton trafficServiceManagerToggleButton;
	private JToggleButton partnerFeedManagerToggleButton;

	private JComponent trafficServiceManagementPane;
	private JComponent partnerFeedManagementPane;

	private SpeedHighlightManagementPanel speedHighlightManagementPanel;

	/**
	 * Fallback extent used when recenterMap finds no positions. The static block fills it with two
	 * corners, which puts its center at ((21.82+49.87)/2, (-127.47-61.51)/2) = (35.845, -94.49).
	 */
	private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	/**
	 * mouse_listener handles rectangle selection and zoom, double-click zoom, wheel zoom and
	 * polyline capture. currentMousePosition and newPointForPolyline carry mouse state over to the
	 * painter, which turns clicks into geo points while it paints.
	 */
	private MapMouseListener mouse_listener = new MapMouseListener();
	private Point currentMousePosition = null;
	private Point newPointForPolyline = null;

	/**
	 * createMap runs first because the panels and the sidebar refer to mapKit. The management
	 * panes are built before createSideBar because the sidebar's toggles set their visibility. At
	 * this point currentOrganizationId is still null, so readLocationHints reads the key ending in
	 * ":null".
	 */
	public SmartZoneMapPage(CommandCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager)
	{
		controlCenter = cs;
		setLayout(new BorderLayout());
		createMap();
		
		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));
		// When the traffic-service interface is disabled, an empty panel that is never added to
		// the layout is created instead. Loops over its children then simply find no rows.
		if (CommandCenter.trafficServiceUserInterfaceEnabled)
		{
			sidebar.add(trafficServiceManagementPane = createTrafficServicePanel());
		}
		else
		{
			trafficServiceInstanceContainer = new JPanel();
		}
		sidebar.add(partnerFeedManagementPane = createPartnerFeedPanel());
		sidebar.add(speedHighlightManagementPanel = new SpeedHighlightManagementPanel(this));
		sidebar.add(createSideBar());
		// "After" is BorderLayout.AFTER_LINE_ENDS, which puts the sidebar on the trailing edge
		// (the right side in left-to-right locales).
		add(sidebar, "After");

		readLocationHints();

		revalidate();
		repaint();

		// Nothing is selected yet, so this disables the browser button.
		setStateOfButtonsWhichRequireUnitsSelected();

		// Off the event dispatch thread this only queues a pass. With no data loaded yet, the pass
		// clears the map and finds nothing to show.
		processJobsites();
	}

	/**
	 * Returns a copy sorted by friendly id in a TreeMap. Callers get a stable order, and changing
	 * the copy does not touch the page's own map.
	 */
	public Map<String, PowerUnit> getAllUnitsByFriendlyId()
	{
		Map<String, PowerUnit> result = new TreeMap<>();
		result.putAll(allUnitsByFriendlyId);

		return result;
	}

	/**
	 * Registers the provider, queues a refresh on the event dispatch thread, then hands the new
	 * provider to any callbacks that were waiting for this sensor id.
	 */
	public void addTrafficServiceMapComponent(String sensorId, TrafficServiceProvider comp)
	{
		synchronized (trafficSensorComponentsById)
		{
			trafficSensorComponentsById.put(sensorId, comp);
		}

		refreshTrafficServiceMapComponents();

		checkPendingTrafficServiceRunners(sensorId);
	}

	/**
	 * Rebuilds visibility, re-places labels and repaints. It is queued onto the event dispatch
	 * thread because every step touches Swing components.
	 */
	public void refreshTrafficServiceMapComponents()
	{
		SwingUtilities.invokeLater(() ->
			{
				processJobsites();
				repositionComponents();
				mapKit.getMainMap().revalidate();
				mapKit.getMainMap().repaint();
			});
	}

	/**
	 * Dropping the pending callbacks means anything queued for this id is discarded rather than
	 * run against a later provider registered under the same id.
	 */
	public void removeTrafficServiceMapComponent(String sensorId)
	{
		synchronized (trafficSensorComponentsById)
		{
			trafficSensorComponentsById.remove(sensorId);
		}

		synchronized (pendingTrafficServiceRunners)
		{
			pendingTrafficServiceRunners.remove(sensorId);
		}

		// The provider's map component leaves the map when processJobsites removes all map
		// children and re-adds only the registered providers.
		SwingUtilities.invokeLater(SmartZoneMapPage.this::processJobsites);
	}

	public Map<String, SourceMapData> getSourcesByCompositeId()
	{
		return sourcesByCompositeId;
	}

	/**
	 * Callbacks waiting for a provider to appear, keyed by sensor id.
	 * checkPendingTrafficServiceRunners drains them. They are guarded by synchronizing on this
	 * map.
	 */
	private Map<String, List<RunnableWithParameter<TrafficServiceProvider>>> pendingTrafficServiceRunners = new HashMap<>();

	/**
	 * Queues the callback and then checks at once. If the provider is already registered, the
	 * callback is submitted immediately instead of waiting for the next registration.
	 */
	public void executeWithTrafficServiceProviderWhenAvailable(String sensorId, RunnableWithParameter<TrafficServiceProvider> runner)
	{
		List<RunnableWithParameter<TrafficServiceProvider>> runners = null;
		synchronized (pendingTrafficServiceRunners)
		{
			runners = pendingTrafficServiceRunners.get(sensorId);
			if (runners == null)
			{
				runners = new ArrayList<>();
				pendingTrafficServiceRunners.put(sensorId, runners);
			}
			runners.add(runner);
		}

		checkPendingTrafficServiceRunners(sensorId);
	}

	/**
	 * Reads the provider under one monitor and then removes the whole callback list under the
	 * other; the two locks are never held together. Removing the list before running anything
	 * means each callback is handed off exactly once. The callbacks run on
	 * CommandCenter.ioThreadPool, not on the event dispatch thread, with the provider set as their
	 * runtime parameter.
	 */
	private void checkPendingTrafficServiceRunners(String sensorId)
	{
		TrafficServiceProvider tsp = null;
		synchronized (trafficSensorComponentsById)
		{
			tsp = trafficSensorComponentsById.get(sensorId);
		}
		if (tsp != null)
		{
			List<RunnableWithParameter<TrafficServiceProvider>> runners = null;
			synchronized (pendingTrafficServiceRunners)
			{
				runners = pendingTrafficServiceRunners.remove(sensorId);
			}
			if (runners != null)
			{
				for (RunnableWithParameter<TrafficServiceProvider> runner : runners)
				{
					runner.setRuntimeParameter(tsp);
					CommandCenter.ioThreadPool.submit(runner);
				}
				// The list was already removed from the pending map, so clearing it only drops the
				// references it held.
				runners.clear();
			}
		}
	}

	/**
	 * Same refresh as the traffic-service version: rebuild visibility, re-place labels, repaint,
	 * all on the event dispatch thread.
	 */
	public void refreshPartnerFeedMapComponents()
	{
		SwingUtilities.invokeLater(() ->
			{
				processJobsites();
				repositionComponents();
				mapKit.getMainMap().revalidate();
				mapKit.getMainMap().repaint();
			});
	}

	/**
	 * Works as a toggle. The clicked row flips its own selection and every other row is
	 * deselected. For example, clicking a row that is already selected leaves no row selected.
	 */
	public void setSelectedPartnerFeedComponent(PartnerFeedComponent pfc)
	{
		for (int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); i++)
		{
			Component c = partnerFeedInstanceContainer.getComponent(i);
			if (c instanceof PartnerFeedComponent)
			{
				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
				pfci.setSelected(pfci == pfc && !pfc.isSelected());
			}
		}
		partnerFeedInstanceContainer.revalidate();
		repaint();
	}

	/**
	 * Takes the provider's component off the map and the row out of the sidebar. No message is
	 * sent to the server here, unlike removeTrafficServiceComponent.
	 */
	public void removePartnerFeedComponent(PartnerFeedComponent pfc)
	{
		PartnerFeedProvider pfp = partnerFeedComponentsById.remove(pfc.getId());
		if (pfp != null && pfp.getSmartZoneMapComponent() != null)
		{
			mapKit.getMainMap().remove(pfp.getSmartZoneMapComponent());
		}
		pfc.getPartnerFeedProvider();
		partnerFeedInstanceContainer.remove(pfc);
		partnerFeedInstanceContainer.revalidate();
		repaint();
	}

	/**
	 * Removes only the registry entry. The component leaves the map on the queued processJobsites
	 * pass, which re-adds only the providers that are still registered.
	 */
	public void removePartnerFeedMapComponent(String sensorId)
	{
		synchronized (partnerFeedComponentsById)
		{
			partnerFeedComponentsById.remove(sensorId);
		}

		SwingUtilities.invokeLater(SmartZoneMapPage.this::processJobsites);
	}

	public void addPartnerFeedMapComponent(String sensorId, PartnerFeedProvider comp)
	{
		synchronized (partnerFeedComponentsById)
		{
			partnerFeedComponentsById.put(sensorId, comp);
		}
		refreshPartnerFeedMapComponents();
	}

	/**
	 * Returns the map's live values view, so later adds and removes show through to the caller.
	 */
	public Collection<PartnerFeedProvider> getPartnerFeedInstances()
	{
		return partnerFeedComponentsById.values();
	}

	public Set<PowerUnit> getVisibleUnits()
	{
		return visibleUnits;
	}

	/**
	 * Convenience form that asks for a recenter but no forced reposition.
	 */
	public void scheduleMapUpdate(boolean forceRecenter)
	{
		scheduleMapUpdate(forceRecenter,false);
	}

	/**
	 * State for the debounced update. The two flags are only ever set to true by callers and are
	 * cleared together after the timer fires, so a request for a recenter is not lost when a later
	 * call passes false.
	 */
	Timer updateTimer = null;
	boolean forceRecenterForTimer;
	boolean forceRepositionForTimer;

	/**
	 * Coalesces update requests into one run 500 ms after the first of them. The timer is started
	 * only if it is not already running, so calls arriving inside the window merge into that
	 * pending run instead of pushing it back.
	 */
	public void scheduleMapUpdate(boolean forceRecenter, boolean forceReposition)
	{
		synchronized (collectionProcessingLock)
		{
			if (forceRecenter) forceRecenterForTimer = true;
			if (forceReposition) forceRepositionForTimer = true;
			if (updateTimer == null)
			{
				updateTimer = new Timer(500, new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent event)
						{
							// The Swing timer fires on the event dispatch thread. A recenter
							// request takes priority: it reprocesses visibility and refits the
							// view. Otherwise the components are repositioned only if that was
							// asked for, and the map is repainted.
							updateTimer.stop();
							synchronized (collectionProcessingLock)
							{
								if (forceRecenterForTimer)
								{
									processJobsites();
									recenterMap();
								}
								else
								{
									if (forceRepositionForTimer)
									{
										repositionComponents();
									}
									repaint();
								}
								forceRecenterForTimer=false;
								forceRepositionForTimer=false;
							}
						}
					});
				updateTimer.setRepeats(false);
			}
			if (!updateTimer.isRunning())
			{
				updateTimer.start();
			}
		}
	}

	/**
	 * Returns false when any visible unit or sensor sits at exactly latitude 0 and longitude 0,
	 * the value used here for "no position yet". Empty collections count as initialized. For
	 * example, three units with one still at (0,0) give false. This check holds back the
	 * street-map query until real positions are known.
	 */
	private boolean unitPositionsAreInitialized()
	{
		int unitCount = 0;
		int unitsWithPositions = 0;
		int sensorCount = 0;
		int sensorsWithPositions = 0;

		for (PowerUnit unit : visibleUnits)
		{
			unitCount++;
			if (unit.geoPosition.getLatitude() == 0.0 && unit.geoPosition.getLongitude() == 0.0)
			{
				continue;
			}
			unitsWithPositions++;
		}

		for (SmartZoneSensorMapComponent sensor : visibleSensors.values())
		{
			sensorCount++;
			if (sensor.getGeoPosition().getLatitude() == 0.0 && sensor.getGeoPosition().getLongitude() == 0.0)
			{
				continue;
			}
			sensorsWithPositions++;
		}

		boolean result = true;

		if (unitCount > 0 && unitsWithPositions < unitCount) result = false;
		if (sensorCount > 0 && sensorsWithPositions < sensorCount) result = false;

		return result;
	}

	/**
	 * Resets the page to an empty state under the lock. The have-flags and streetMapQueryStarted
	 * go back to false, so the street query runs again once fresh data arrives. allJobsites, the
	 * source maps and the location hints are kept.
	 */
	public void clearMapData()
	{
		Log.info("SmartZoneMapPage", "clearMapData");
		synchronized (collectionProcessingLock)
		{
			currentOrganizationId = null;

			haveUnits = false;
			haveSensors = false;
			haveJobsites = false;
			streetMapQueryStarted = false;

			renderedLabels.clear();
			geoClusters.clear();

			allUnitsBySolarnetId.clear();
			allUnitsByFriendlyId.clear();
			messageBoards.clear();
			arrowBoards.clear();
			rsts.clear();
			cameras.clear();
			attachedCameras.clear();
			solarCommSensors.clear();
			selectedEntries.clear();
			visibleJobsites.clear();
			visibleUnits.clear();
			visibleSensors.clear();
			visibleSources.clear();

			streetMatchingComplete = false;

			if (mapKit != null)
			{
				mapKit.getMainMap().removeAll();
			}

			// The speed-highlight panel and the traffic-service rows are cleared too. Row removal
			// is queued on the event dispatch thread by clearTrafficServiceInstances.
			speedHighlightManagementPanel.clear();

			clearTrafficServiceInstances();
		}
	}

	/**
	 * Registers a task id before doing any work, so processJobsites counts this update as still
	 * pending. checkForOrgChange runs before the lock is taken and may reload hints and
	 * speed-highlight preferences for a new organization.
	 */
	public void setUnits(Collection<PowerUnit> entries)
	{
		long taskId = taskTracker.addTask();
		checkForOrgChange();
		synchronized (collectionProcessingLock)
		{
			if (debug)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("units:");
				for (PowerUnit unit : entries)
				{
					sb.append("\n    " + unit.solarnetID + " [" + unit.getUnitName() + "] " + unit.geoPosition);
				}
				System.out.println("\n\n\n" + sb + "\n\n");
			}

			// The maps are cleared under the lock, but they are refilled by one event-dispatch
			// task per unit, after the lock has been released. When this method is called off the
			// event dispatch thread, processJobsites(taskId) is queued behind those tasks and
			// therefore sees the maps filled.
			allUnitsBySolarnetId.clear();
			allUnitsByFriendlyId.clear();
			messageBoards.clear();
			arrowBoards.clear();
			rsts.clear();
			cameras.clear();
			attachedCameras.clear();
			solarCommSensors.clear();
			selectedEntries.clear();

			for (PowerUnit entry : entries)
			{
				// A unit without a map component is dropped entirely. A camera with a host goes
				// only into attachedCameras. Every other unit with a host is skipped. A top-level
				// unit is indexed by both ids and by its concrete type.
				SwingUtilities.invokeLater(() ->
					{
						if (entry.hasSmartZoneMapComponent())
						{
							if (entry instanceof PowerUnitCamera && entry.getHost() != null)
							{
								attachedCameras.put(entry.getUnitName(), (PowerUnitCamera)entry);
							}

							if (entry.getHost() == null)
							{
								allUnitsBySolarnetId.put(entry.solarnetID, entry);
								allUnitsByFriendlyId.put(entry.unitData.id, entry);
								if (entry instanceof PowerUnitMessageBoard)
								{
									messageBoards.put(entry.getUnitName(), (PowerUnitMessageBoard)entry);
								}
								else if (entry instanceof PowerUnitArrowBoard)
								{
									arrowBoards.put(entry.getUnitName(), (PowerUnitArrowBoard)entry);
								}
								else if (entry instanceof PowerUnitRadarSpeedTrailer)
								{
									rsts.put(entry.getUnitName(), (PowerUnitRadarSpeedTrailer)entry);
								}
								else if (entry instanceof PowerUnitCamera)
								{
									cameras.put(entry.getUnitName(), (PowerUnitCamera)entry);
								}
								else if (entry instanceof PowerUnitSolarCommSensor)
								{
									solarCommSensors.put(entry.getUnitName(), (PowerUnitSolarCommSensor)entry);
								}
							}


						}
					});
			}
		}

		// Forwards the full list, attached units included, to the speed-highlight panel, outside
		// the lock.
		speedHighlightManagementPanel.handleUnitsMessage(entries);

		// startCameraPollingTimer replaces the executor and runs its first poll immediately, so
		// cameras in the new unit list get data without waiting a full minute.
		if (pageIsActiveTab)
		{
			startCameraPollingTimer();
		}

		haveUnits = true;
		processJobsites(taskId);
	}

	/**
	 * Counts message updates (units, sources, jobsites) that have not finished yet.
	 * processJobsites starts the street-map query only when fewer than two are outstanding, with
	 * the update it is finishing counted, so the query waits until a burst of messages has
	 * settled.
	 */
	private ActiveTaskTracker taskTracker = new ActiveTaskTracker();

	/**
	 * Ids are System.nanoTime values held in a HashSet. remaining() is the set's size, and
	 * removeTask drops an id once its processJobsites pass has completed.
	 */
	private class ActiveTaskTracker
	{
		HashSet<Long> currentTasks = new HashSet<>();

		public long addTask()
		{
			long taskId;
			synchronized (currentTasks)
			{
				taskId = System.nanoTime();
				currentTasks.add(taskId);
			}
			return taskId;
		}

		public int remaining()
		{
			int result = 0;
			synchronized (currentTasks)
			{
				result = currentTasks.size();
			}
			return result;
		}

		public void removeTask(Long taskId)
		{
			synchronized (currentTasks)
			{
				currentTasks.remove(taskId);
			}
		}
	}

	/**
	 * Rebuilds the three source maps. The first loop indexes every source; the second attaches
	 * each sensor's provided sources to that sensor. A source claimed by a second sensor keeps its
	 * first host and the conflict is logged. After the lock is released, the message goes to the
	 * highlight panel, haveSensors is set, visibility and positions are recomputed, and the next
	 * full reload is scheduled.
	 */
	public void sources(MsgItsDataSources msg)
	{
		long taskId = taskTracker.addTask();
		// These maps are cleared and rebuilt under collectionProcessingLock, so readers holding the
		// lock do not see them partly filled.
		synchronized (collectionProcessingLock)
		{
		sourcesByCompositeId.clear();
		sourcesProvidedBySensorName.clear();
		sensorsBySolarnetId.clear();

		// The cached sensor views refer to the previous SourceMapData objects, so they are
		// discarded and rebuilt from the new ones on the next pass.
		independentSensorViews.clear();

		if (msg.sources != null)
		{
			for (ItsSource s : msg.sources)
			{
				SourceMapData smd = new SourceMapData(s);
				// Sources that no sensor lists stay in this map with no host sensor.
				sourcesByCompositeId.put(String.valueOf(s.id) + s.readingType + s.lane, smd);
			}

			for (ItsSensor sensor : msg.sensors)
			{
				sensorsBySolarnetId.put(sensor.id, sensor.name);
				List<SourceMapData> sourcesProvided = sourcesProvidedBySensorName.get(sensor.name);
				if (sourcesProvided == null)
				{
					sourcesProvided = new ArrayList<>();
					sourcesProvidedBySensorName.put(sensor.name, sourcesProvided);
				}

				if (sensor.sourcesProvided != null)
				{
					for (ItsSource source : sensor.sourcesProvided)
					{
						String compositeId = String.valueOf(source.id) + source.readingType + source.lane;
						SourceMapData smd = sourcesByCompositeId.get(compositeId);
						if (smd != null)
						{
							if (smd.getHostSensor() != null)
							{
								Log.error(LOG_ID, "source " + compositeId + " provided by " + smd.getHostSensor().id + " and " + sensor.id);
							}
							else
							{
								sourcesProvided.add(smd);
								smd.setHostSensor(sensor);
								// A source with no displayable position of its own takes its
								// sensor's position when the sensor has one. This changes the
								// message's source object, so every later reader sees the sensor
								// position as the source's own.
								if (!SmartZoneMapDrawUtil.positionIsDisplayable(smd.getSource().latitude, smd.getSource().longitude) && SmartZoneMapDrawUtil.positionIsDisplayable(sensor.latitude, sensor.longitude))
								{
									smd.getSource().latitude = sensor.latitude;
									smd.getSource().longitude = sensor.longitude;
								}
							}
						}
					}
				}
			}
		}
		}

		speedHighlightManagementPanel.handleSourcesMessage(msg);

		haveSensors = true;
		processJobsites(taskId);
		repositionComponents();
		// The reload is due FULL_SOURCE_RELOAD_TIME from now. Only the sensor poller, which runs
		// while the tab is active, acts on it.
		fullSourceReloadTime = System.currentTimeMillis() + FULL_SOURCE_RELOAD_TIME;
	}

	public boolean selectionInProgress;
    
    /**
     * updates to jobsite definitions
     */
    public void jobsites(MsgJobsiteList msg)
    {
    	// Replaces allJobsites under its own monitor, re-applies the saved jobsite selection
    	// through initializeVisibleJobsites, sets haveJobsites, then reprocesses with this
    	// update's task id.
    	long taskId =taskTracker.addTask(); 
        synchronized (allJobsites)
        {
            allJobsites.clear();
            for (MsgJobsiteList.JobsiteMsg s : msg.jobsites)
            {
                allJobsites.put(s.jobsiteID, s);
            }
        }
        
        initializeVisibleJobsites();

        haveJobsites = true;
        processJobsites(taskId);
        
    }


	public void sensorHistory(MsgSensorHistory msg)
    {
		// Only the first value is used, cast to int so any fraction is dropped; a reply with no
		// values gives null, which clears the shown reading. Traffic-service reading types go to
		// the provider registered under the sensor id. All other types go to the source found by
		// the same id + readingType + lane key that sources() built.
		Integer value = msg.values.length > 0 ? (int)msg.values[0] : null;
		if (MsgItsDataSources.ItsSource.isTrafficServiceReadingType(msg.readingType))
		{
			TrafficServiceProvider tsp = trafficSensorComponentsById.get(msg.sensorID); 
			if (tsp != null)
			{
				// The timestamp is passed only when there is a value, so an empty reply clears
				// both the value and its time.
				Long readingTimestamp = value != null ? msg.dates[0] : null;
                tsp.setNewReadingValue(readingTimestamp, value);
			}
		}
		else
		{
			String compositeId = String.valueOf(msg.sensorID) + msg.readingType + msg.lane;
			SourceMapData smd = sourcesByCompositeId.get(compositeId);
			// Readings for unknown sources, or for sources not yet bound to a map component, are
			// dropped.
			if (smd == null || smd.getMapComponentProvider() == null) return;
			
			// The display update and any aggregate recalculation run on the event dispatch thread
			// because they repaint Swing components.
			SwingUtilities.invokeLater(()->
			{
				smd.getMapComponentProvider().setReadingValue(value);
				smd.getMapComponentProvider().refresh();
				
				// for reading type 0, recalculate the speed highlight aggregate of the host unit
				if (smd.getSource().readingType == 0)
				{
					if (speedHighlightManagementPanel != null )
					{
						if(speedHighlightManagementPanel.getHighlightsByUnitId().get( smd.getHostUnit().solarnetID) != null)
						{
							speedHighlightManagementPanel.getHighlightsByUnitId().get( smd.getHostUnit().solarnetID  ).calculateAggregateValue();
						}
					}
				}
			});
		
		}
    }


	

	/**
	 * Returns the visible units that implement SpeedLimitReferenceProvider, keyed and sorted by
	 * friendly id.
	 */
	public Map<String, PowerUnit> getSpeedLimitReferenceUnits()
	{
		Map<String, PowerUnit> result = new TreeMap<String, PowerUnit>();
		for (PowerUnit unit : visibleUnits)
		{
			if (unit instanceof PowerUnit.SpeedLimitReferenceProvider)
				result.put(unit.unitData.id, unit);
		}
		
		return result;
	}
	

	/**
	 * Handles two independent parts of a message. A result status with updates is a save
	 * acknowledgement: each matching provider receives its saved data. An instance list rebuilds
	 * every row. Because the removal of old rows and the creation of new rows are both queued on
	 * the event dispatch thread in this order, the old rows are gone before the new ones are
	 * added.
	 */
	public void partnerFeedMessage(MsgPartnerFeed msg)
    {
    	if (msg.resultStatus != null && msg.updates != null && msg.updates.length > 0)
    	{
    		for (PartnerFeedInstancePayload pfip : msg.updates)
    		{
    			PartnerFeedProvider pfp = partnerFeedComponentsById.get(pfip.id);
    			if (pfp != null)
    			{
    				pfp.setSavePointData(pfip);
    			}
    		}
    	}

    	if (msg.instances != null)
		{
    		// We fully rebuild the instance list each time we get an update.  This lets us
    		// not track who is a new instance and who was modified and just use one 
    		// message for both.
    		
    		clearPartnerFeedInstances();
			
			for (PartnerFeedInstancePayload pfip : msg.instances)
			{
				// Each row is built on the event dispatch thread, and its provider is registered
				// under the row's id only once the row exists.
				SwingUtilities.invokeLater(()->
				{
					PartnerFeedComponent pfc = new PartnerFeedComponent(this, pfip);
					partnerFeedInstanceContainer.add(pfc);
					partnerFeedInstanceContainer.revalidate();
					partnerFeedInstanceContainer.repaint();
					PartnerFeedProvider newPfp = pfc.getPartnerFeedProvider();
					if (newPfp != null)
					{
						partnerFeedComponentsById.put(pfc.getId(), newPfp);
					}
				});
			}
			
			// Queued after all the row tasks, so the visibility pass sees the new providers.
			SwingUtilities.invokeLater(() ->
			{
				processJobsites();
			});
		
			return;
		}
    }


	/**
     * Handles traffic service sensor updates, deletes, instances, service responses and provider lists.
     */
    public void trafficServiceMessage(MsgTrafficServiceSensor msg)
    {
    	// Messages are ignored entirely when the traffic-service interface is disabled.
    	if (!CommandCenter.trafficServiceUserInterfaceEnabled)
    		return;
		
		// A result status carrying updates is a save acknowledgement: providers get their saved
		// data, the server is asked for a fresh source list because sensor names and readings may
		// now differ, and the scenario page receives the new display names. A result status
		// carrying deletes only triggers the source refresh. Either case returns early, so the
		// rest of the message is not processed.
		if (msg.resultStatus != null)
		{
			if (msg.updates != null && msg.updates.length > 0)
			{
				for (TrafficServiceSensorPayload tssp : msg.updates)
				{
					TrafficServiceProvider tsp = trafficSensorComponentsById.get(tssp.id);
					if (tsp != null)
						tsp.setSavePointData(tssp);
				}
				
				requestSourceUpdate();
				
				// Each display name is the sensor name, a space, and the units text for its
				// reading type.
				Map<String, String> sensorNamesById = new HashMap<>();
				for (TrafficServiceSensorPayload tsp : msg.updates)
					sensorNamesById.put(tsp.id,  tsp.sensorName+" "+MsgItsDataSources.ItsSource.getUnits(tsp.readingType.intValue()));
				
				CommandCenter.getCommandCenter().scenarioPage.sensorNamesPossiblyChanged(sensorNamesById);
				return;
			}
			else if (msg.deletes != null && msg.deletes.length > 0)
			{
				requestSourceUpdate();
				
				return;
			}
		}

		// An instance list rebuilds every row. The old rows' removal is queued first, so it runs
		// before the new rows are added.
		if (msg.instances != null)
		{
    		// We fully rebuild the instance list each time we get an update.  This lets us
    		// not track who is a new instance and who was modified and just use one 
    		// message for both.
    		
    		clearTrafficServiceInstances();
			
			for (TrafficServiceSensorPayload tss : msg.instances)
			{
				SwingUtilities.invokeLater(()->
				{
					TrafficServiceComponent newTsc = new TrafficServiceComponent(this, tss);
					trafficServiceInstanceContainer.add(newTsc);
					trafficServiceInstanceContainer.revalidate();
					trafficServiceInstanceContainer.repaint();
					TrafficServiceProvider newTsp = newTsc.getTrafficServiceProvider();
					if (newTsp != null)
					{
						trafficSensorComponentsById.put(newTsc.getId(), newTsp);
						// Callbacks waiting for this sensor id fire as soon as the rebuilt row's
						// provider is registered.
						checkPendingTrafficServiceRunners(newTsc.getId());
					}
				});
			}
			
		}
		
		// A service payload goes to the row with the same id. Only rows already in the container
		// when this runs can match; a payload with no matching row is logged.
		if (msg.servicePayload != null)
		{
			TrafficServiceComponent tsc = null;
			for (int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++)
			{
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if (!(c instanceof TrafficServiceComponent))
					continue;
				
				TrafficServiceComponent tsci = (TrafficServiceComponent) c;
				if (tsci.getId().equals(msg.servicePayload.id))
				{
					tsc = tsci;
					break;
				}
			}
			
			if (tsc != null)
			{
				if (debug) Log.info("SmartZoneMapPage","got traffic service response");
				tsc.getTrafficServiceProvider().setServiceResponse(msg.servicePayload);
			}
			else
			{
				Log.error("SmartZoneMapPage","traffic service response could not be matched to a component");
			}
		}
		
		// The provider map is pushed to every row, so each row's provider choice lists the same
		// options.
		if (msg.providerMap != null)
		{
			for (int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++)
			{
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if (!(c instanceof TrafficServiceComponent))
					continue;
				
				TrafficServiceComponent tsci = (TrafficServiceComponent) c;
				tsci.setProviderList(msg.providerMap);
			}
		
			revalidate();
		}
    }
    
    
    /**
     * Activates the components of the visible units and starts both pollers. Both pollers run
     * their first pass immediately.
     */
    @Override
    public void activeTab ()
    {
    	pageIsActiveTab = true;
    	for (PowerUnit unit: visibleUnits)
    	{
    		if(unit.getSmartZoneMapComponent() != null)
    		{
    			unit.getSmartZoneMapComponent().activate();
    		}
    	}
        startCameraPollingTimer();
        startSensorPollingTimer();
    }

    /**
     * The reverse of activeTab. It also cancels any polyline capture in progress, so the capture's
     * listener is told the action was canceled rather than left waiting.
     */
    @Override
    public void inactiveTab ()
    {
    	pageIsActiveTab = false;
    	for (PowerUnit unit: visibleUnits)
    	{
    		if(unit.getSmartZoneMapComponent() != null)
    		{
    			unit.getSmartZoneMapComponent().inactivate();
    		}
    	}
        stopCameraPollingTimer();
        stopSensorPollingTimer();
        cancelMouseCapture();
    }
    
    /**
     * Adds the sensor view only once. While a rectangle selection is in progress, the button
     * update is held back and done once when the drag ends.
     */
    public void selectUnit(SmartZoneSensorMapComponent sensor)
    {
    	if(selectedEntries.contains(sensor) == false)
    	{
    		selectedEntries.add(sensor);
    	}
    	if(!selectionInProgress)setStateOfButtonsWhichRequireUnitsSelected();
    }
    /**
     * Also marks the unit's speed highlight as selected, and republishes a freshly built list of
     * the selected PowerUnits to CommandCenter.selectedUnits; sensor entries are left out of that
     * list.
     */
    public void selectUnit(PowerUnit unit)
    {
    	if (speedHighlightManagementPanel != null)
		{
			if(speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID) != null)
			{
			    speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID).setSelected(true);
			}
		}
    	if(selectedEntries.contains(unit) == false)
    	{
    		selectedEntries.add(unit);
    	}
    	ArrayList<PowerUnit> selectedUnits = new ArrayList<PowerUnit>();
    	for (Object e: selectedEntries)
    	{
    		if(e instanceof PowerUnit)selectedUnits.add((PowerUnit)e);
    	}
    	CommandCenter.selectedUnits = selectedUnits;
    	if(!selectionInProgress)setStateOfButtonsWhichRequireUnitsSelected();
    }

    public void unselectUnit(SmartZoneSensorMapComponent sensor)
    {
    	selectedEntries.remove(sensor);
    	if(!selectionInProgress)setStateOfButtonsWhichRequireUnitsSelected();
    }
    /**
     * Mirror of selectUnit(PowerUnit): clears the highlight's selection and republishes the
     * reduced unit list.
     */
    public void unselectUnit(PowerUnit unit)
    {
    	if (speedHighlightManagementPanel != null)
		{
			if(speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID) != null)
			{
			    speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID).setSelected(false);
			}
		}
    	selectedEntries.remove(unit);
    	ArrayList<PowerUnit> selectedUnits = new ArrayList<PowerUnit>();
    	for (Object e: selectedEntries)
    	{
    		if(e instanceof PowerUnit)selectedUnits.add((PowerUnit)e);
    	}
    	CommandCenter.selectedUnits = selectedUnits;
    	if(!selectionInProgress)setStateOfButtonsWhichRequireUnitsSelected();
    }

    /**
     * The street matcher calls this once per cluster. The result is written under the cluster's
     * own monitor so a concurrent reader sees foundRoad and the completion flag change together.
     */
    public void foundStreetForCluster(GeoClusters.GeoCluster gc, OpenStreetMapHelper.OsmRoad foundRoad)
    {
    	synchronized (gc)
    	{
    		gc.foundRoad = foundRoad;
    		gc.streetMapLookupComplete = true;
    		gc.applyResult();
    	}
    }

	
	/**
	 * Called once street matching has finished. It turns on the overlap passes and reruns
	 * positioning; repositionComponents moves itself onto the event dispatch thread if needed.
	 */
	public void streetMatchingComplete()
	{
		streetMatchingComplete = true;
		repositionComponents();
	}
    
    
    
	/**
	 * Any non-zero capture mode counts as capturing. Only mode 1, polyline capture, is ever set.
	 */
	public boolean isMouseCapturing ()
	{
		if(mouse_listener.getCaptureMode() > 0)
			return true;
		
		return false;
	}
	
	
	/**
	 * Passes the current listener, so the one-argument cancel always matches it and notifies it
	 * through actionCanceled.
	 */
	public void cancelMouseCapture ()
	{
		if (mouse_listener.getCaptureMode() == 1)
			mouse_listener.cancelCapturePolyline(mouse_listener.polylineListener);
	}
	
	
	/**
	 * Removes the provider's component from the map. If the row has a provider, a delete for its
	 * id is sent to the server; a row without a provider is removed only locally. A failed send is
	 * only logged, and the row is removed either way.
	 */
	public void removeTrafficServiceComponent(TrafficServiceComponent tsc)
	{
		TrafficServiceProvider tsp = trafficSensorComponentsById.remove(tsc.getId());
		
		if (tsp != null)
		{
			if (tsp.getSmartZoneMapComponent() != null)
			{
				mapKit.getMainMap().remove(tsp.getSmartZoneMapComponent());
			}
		}

		if (tsc.getTrafficServiceProvider() != null)
		{
			MsgTrafficServiceSensor sl = new MsgTrafficServiceSensor();
			sl.deletes = new String[] { tsc.getId() };
			if (debug)
			{
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP","\n\nSERIALIZE\n"+g.toJson(sl));
			}
			try
			{
				CommandCenter.sendControlMessage(sl);
			}
			catch (IOException e)
			{
				Log.error("SmartZoneMapPage","error saving", e);
			}
		}
		trafficServiceInstanceContainer.remove(tsc);
		trafficServiceInstanceContainer.revalidate();
		repaint();
	}
	
	
	/**
	 * Same toggle as setSelectedPartnerFeedComponent: the clicked row flips its selection and
	 * every other row is deselected.
	 */
	public void setSelectedTrafficServiceComponent(TrafficServiceComponent tsc)
	{
		for (int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++)
		{
			Component c = trafficServiceInstanceContainer.getComponent(i);
			if (!(c instanceof TrafficServiceComponent))
				continue;
			
			TrafficServiceComponent tsci = (TrafficServiceComponent) c;
			tsci.setSelected(tsci == tsc && !tsc.isSelected());
		}
		trafficServiceInstanceContainer.revalidate();
		repaint();
	}


	/**
	 * Container.add of a component that is already a child moves it to the end of the child list,
	 * so this is harmless when it is already on the map. Positions are then recomputed around the
	 * new location.
	 */
	public void trafficServiceSensorPositionChanged(AbstractMapComponent mapComponent)
	{
		SwingUtilities.invokeLater(()->
		{
			mapKit.getMainMap().add(mapComponent);
			repositionComponents();
		});
	}


	/**
	 * Begins capturing numPoints clicks. Any earlier capture's listener is told it was canceled,
	 * and the new listener receives the points once that many have been collected.
	 */
	public void mouseCapturePolyline(int numPoints, PolylineListener polylineListener)
	{
		mouse_listener.capturePolyline(numPoints, polylineListener);
	}


	/**
	 * Adds one row per payload directly to the container. Unlike the instance-message path, it
	 * registers no providers in trafficSensorComponentsById.
	 */
	public void setTrafficServiceSensors(List<TrafficServiceSensorPayload> sensorList)
	{
		for (TrafficServiceSensorPayload tss : sensorList)
		{
			TrafficServiceComponent tsc = new TrafficServiceComponent(this, tss);
			trafficServiceInstanceContainer.add(tsc);
		}
		revalidate();
		repaint();
	}

    
    /**
     * A change is detected when no organization is recorded yet or the global id differs. On a
     * change, the organization's speed-highlight data and location hints are loaded before the
     * units are processed.
     */
    private void checkForOrgChange()
    {
    	if (currentOrganizationId == null||  !currentOrganizationId.equals(CommandCenter.currentSolarNetOrganizationID))
    	{
    		Log.info("SmartZoneMapPage","\n\n\nORG CHANGE "+currentOrganizationId+" to "+CommandCenter.currentSolarNetOrganizationID+"   "+CommandCenter.currentSolarNetOrganizationName+"\n\n\n");
    		currentOrganizationId = CommandCenter.currentSolarNetOrganizationID;
    		//reset highlighter
    		processOrgChange(currentOrganizationId);
    		readLocationHints();
    	}
    }
    
    /**
     * Reads the saved highlight JSON for the organization. With nothing saved, a null message is
     * passed on so the panel starts empty.
     */
    private void processOrgChange(String currentOrganizationId2)
    {
    	speedHighlightManagementPanel.organizationChange(currentOrganizationId2);
    	MsgSpeedHighlightData msg = null;
    	String speedHighlightPrefString = CommandCenter.preferences.get("SmartZone Map Highlight Speeds Data Message - " + currentOrganizationId2,null );
    	
    	if (speedHighlightPrefString != null)
    	{
    		 msg = new Gson().fromJson(speedHighlightPrefString, MsgSpeedHighlightData.class);
      	}
    	Log.info("SmartZoneMapPage", "speedtHighlightPrefString="+speedHighlightPrefString);
    	speedHighlightManagementPanel.handleSpeedHighlightDataMessage(msg);
	}

    /**
     * Looks only at top-level units; units with a host are never stored in this map.
     */
    public PowerUnit getUnitByFriendlyId (String id)
    {
    	return allUnitsByFriendlyId.get(id);
    }
    
    public SpeedHighlightManagementPanel getSpeedHighlightManagementPanel()
    {
    	return speedHighlightManagementPanel;
    }

	/**
	 * Enables the commit button only if at least one row's provider reports unsaved changes. It
	 * runs on the event dispatch thread because it reads the container's children and changes
	 * button state.
	 */
	public void checkTrafficServiceUnsavedChanges()
	{
		// this is a bit hackish and lazy, definitely open for better ideas
		SwingUtilities.invokeLater(() -> {
			
			boolean changeStatus = false;
			for (int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++)
			{
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if (!(c instanceof TrafficServiceComponent))
					continue;
				
				TrafficServiceComponent tsci = (TrafficServiceComponent) c;
				if (tsci.getTrafficServiceProvider() != null && tsci.getTrafficServiceProvider().hasUnsavedChanges())
				{
					changeStatus = true;
					break;
				}
			}
			
			commitTrafficServiceChangesButton.setEnabled(changeStatus);
		});
    }
    
    
	/**
	 * Same check for the partner-feed rows and their commit button.
	 */
	public void checkPartnerFeedUnsavedChanges()
	{
		// this is a bit hackish and lazy, definitely open for better ideas
		SwingUtilities.invokeLater(() -> {
			
			boolean changeStatus = false;
			for (int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); i++)
			{
				Component c = partnerFeedInstanceContainer.getComponent(i);
				if (!(c instanceof PartnerFeedComponent))
					continue;
				
				PartnerFeedComponent pfci = (PartnerFeedComponent) c;
				if (pfci.getPartnerFeedProvider() != null && pfci.getPartnerFeedProvider().hasUnsavedChanges())
				{
					changeStatus = true;
					break;
				}
			}
			
			commitPartnerFeedChangesButton.setEnabled(changeStatus);
		});
    }
    
    
    /**
     * The registry is emptied at once, while the rows are removed later on the event dispatch
     * thread. The loop advances its index only past non-matching children, because removing a
     * child moves the next one into the same index.
     */
    private void clearPartnerFeedInstances()
    {
		synchronized(partnerFeedComponentsById)
		{
			partnerFeedComponentsById.clear();
		}
    	
		SwingUtilities.invokeLater(()->
		{
	    	for (int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); )
			{
				Component c = partnerFeedInstanceContainer.getComponent(i);
				if (!(c instanceof PartnerFeedComponent))
				{
					i++;
					continue;
				}
				
				PartnerFeedComponent pfci = (PartnerFeedComponent) c;
				partnerFeedInstanceContainer.remove(pfci);
			}
		});
    }
    
    
    /**
     * Same two-step clear for the traffic-service rows and registry.
     */
    private void clearTrafficServiceInstances()
    {
		synchronized(trafficSensorComponentsById)
		{
			trafficSensorComponentsById.clear();
		}
    	
		SwingUtilities.invokeLater(()->
		{
	    	for (int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); )
			{
				Component c = trafficServiceInstanceContainer.getComponent(i);
				if (!(c instanceof TrafficServiceComponent))
				{
					i++;
					continue;
				}
				
				TrafficServiceComponent tsci = (TrafficServiceComponent) c;
				trafficServiceInstanceContainer.remove(tsci);
			}
		});
    }

	/**
	 * Repositions the map components half a second after the map center stops changing.
	 */
	PropertyChangeListener mapViewportMoveListener = new PropertyChangeListener()
	{
		Timer layoutTimer = null;
		GeoPosition lastPosition = null;

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// The listener is registered for "centerPosition" changes. The first event always
			// passes because lastPosition starts null. Each further change restarts the 500 ms
			// timer, so a continuous drag produces a single reposition about half a second after
			// it stops.
			GeoPosition newPosition = (GeoPosition) evt.getNewValue();
			if (newPosition.equals(lastPosition))
				return;
			
			lastPosition = newPosition;
			if (layoutTimer == null)
			{
				layoutTimer = new Timer(500, new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent arg0)
					{
						layoutTimer.stop();
						synchronized (SmartZoneMapPage.this.collectionProcessingLock)
						{
							SmartZoneMapPage.this.repositionComponents();
						}
					}
				});
				layoutTimer.setRepeats(false);
			}
			if (!layoutTimer.isRunning())
				layoutTimer.start();
			else
				layoutTimer.restart();
		}
	};
	
	private static int MAX_UNITS_FOR_STREET_MAP_QUERY = 50;
	
	/**
	 * Class to listen and filter for key events on the map.
	 */
	private final class MapKeyListener implements KeyListener {
	
		@Override
		public void keyPressed(KeyEvent ev) {
			
			// Don't care.
			
		}
	
	
		/**
		 * In JXMapViewer a smaller zoom level is closer in, so '+' or '=' lowers the level and '-'
		 * raises it. The bounds 1 and 18 keep the level in range.
		 */
		@Override
		public void keyReleased(KeyEvent ev) {
	
			char c = ev.getKeyChar();
			JXMapViewer map = mapKit.getMainMap();
			
			if(('+' == c || '=' == c) && map.getZoom() > 1) map.setZoom(map.getZoom() - 1);
			if(('-' == c) && map.getZoom() < 18) map.setZoom(map.getZoom() + 1);
			
		}
	
	
		@Override
		public void keyTyped(KeyEvent ev) {
	
			// Don't care.
			
		}
		
	}
	
	/**
	 * Build the map.
	 */
	private void createMap() {
			
		// JXMapKit wraps the main map viewer; the map is placed in the center of this page's
		// BorderLayout.
		mapKit = new JXMapKit();
		add(mapKit, BorderLayout.CENTER);
		
		// Sets the default provider and then replaces its tiles with the street tile factory. The
		// mini map, credits, address and built-in zoom controls are hidden because the sidebar
		// provides its own.
		mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		mapKit.setTileFactory(mapTileFactory);
		mapKit.setMiniMapVisible(false);
		mapKit.setDataProviderCreditShown(false);
		mapKit.setAddressLocationShown(false);
		mapKit.setZoomButtonsVisible(false);
		mapKit.setZoomSliderVisible(false);
		
		JXMapViewer map = mapKit.getMainMap();
		// Any change of the map center starts the debounced reposition in mapViewportMoveListener.
		map.addPropertyChangeListener("centerPosition", mapViewportMoveListener);
		
		// Eliminate zooming with the mouse wheel.
		if(map.getMouseWheelListeners() != null) {
			
			// The viewer's own wheel listeners are removed so only MapMouseListener's wheel
			// handling applies; it recenters toward the cursor and repositions labels on every
			// zoom step.
			for(MouseWheelListener l : map.getMouseWheelListeners()) {
				
				map.removeMouseWheelListener(l);
				
			}
			
		}
		
		// A null layout keeps the bounds that the painter and recalculateBounds set on each map
		// child.
		map.setLayout(null);
		map.setOverlayPainter(new MapOverlayPainter());
			
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);

		map.addKeyListener(new MapKeyListener());
		
	}
	
	
	/**
	 * Dispatches on the component that fired the event. Each branch stores its toggle state in
	 * preferences before acting, so the choice is restored on the next start.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		
		Object source = ev.getSource();
		
		if(source == mapInBrowserButton) {
			
			// Sensor views have no GpsPosition of their own, so one is built from their geo
			// position with 0.1 as the third argument.
			List<GpsPosition> positions = new ArrayList<GpsPosition>();
			for (Object e  :selectedEntries) {
				if (e instanceof PowerUnit) {
					positions.add(((PowerUnit) e).position);
				}
				else if(e instanceof SmartZoneSensorMapComponent) {
					positions.add(new GpsPosition(((SmartZoneSensorMapComponent) e).getGeoPosition().getLatitude(), ((SmartZoneSensorMapComponent) e).getGeoPosition().getLongitude(),0.1));
				}
			}
			
			for(GpsPosition p : positions) {
				try {
					// The old info format is split on ", " and its first two fields are used as
					// latitude and longitude for a maps search URL. One browser page opens per
					// selected entry; a failure is alerted and the loop moves on to the next
					// entry.
					String[] data = p.toOldInfoVariableFormat().split(", ");
					StringBuffer url = new StringBuffer();
			        url.append("http://maps.google.com/maps?q=");
			        url.append(Utilities.formatGpsReadingForGoogle(data[0], true));
			        url.append('+');
			        url.append(Utilities.formatGpsReadingForGoogle(data[1], false));
			        Desktop.getDesktop().browse(new URI(url.toString()));
				} catch(Exception | Error ex) {
					Log.error("SmartZoneMapPage", ex);
					CommandCenter.alert("Unable to map unit in browser: " + ex);
				}
			}
			
		} else if(source == highlightJobsitesToggleButton) {

			// Only repaints are needed for the highlight itself, but processJobsites also
			// refreshes jobsiteLocations, which the hull painter reads.
			CommandCenter.preferences.putBoolean("SmartZone Map Highlight Jobsites", highlightJobsitesToggleButton.isSelected());

			processJobsites();
			revalidate();
			repaint();
			
		} else if(source == showAllUnitsToggleButton) {
		
			CommandCenter.preferences.putBoolean("SmartZone Map Show All Units", showAllUnitsToggleButton.isSelected());

			// Turning show-all off resets the street query and the clusters, so the next complete
			// pass queries streets again for the smaller set of units.
			if(showAllUnitsToggleButton.isSelected() == false) {
			
				streetMapQueryStarted = false;
				geoClusters.clear();
				
			}

			processJobsites();
			repositionComponents();
			revalidate();
			repaint();
			
		} else if(source == highlightSpeedsToggleButton) {
			
			// The state is written under the key with the organization id appended directly, with
			// no separator in between.
			CommandCenter.preferences.putBoolean("SmartZone Map Highlight Speeds"+ currentOrganizationId, highlightSpeedsToggleButton.isSelected());

			speedHighlightManagementPanel.setVisible(highlightSpeedsToggleButton.isSelected());
			
			revalidate();
			repaint();

		}else if(source == trafficServiceManagerToggleButton) {
			
			CommandCenter.preferences.putBoolean("SmartZone Map Traffic Service Manager Toggle Button", trafficServiceManagerToggleButton.isSelected());

			trafficServiceManagementPane.setVisible(trafficServiceManagerToggleButton.isSelected());
			
			revalidate();
			repaint();
			
		}else if(source == partnerFeedManagerToggleButton) {
			
			CommandCenter.preferences.putBoolean("SmartZone Map Partner Feed Manager Toggle Button", partnerFeedManagerToggleButton.isSelected());

			partnerFeedManagementPane.setVisible(partnerFeedManagerToggleButton.isSelected());
			
			revalidate();
			repaint();
			
		} else if(source == selectJobsitesButton) {

			// This handler runs on the event dispatch thread, so processJobsites runs at once and
			// recenterMap sees the updated visible units.
			selectJobsites();
			processJobsites();
			recenterMap();
			
		} else if(source == zoomInButton) {
			
			// Lowering the JXMapViewer zoom level moves closer in. Unlike the key and wheel
			// handlers, these buttons do not bound-check the level.
			int zoom = mapKit.getMainMap().getZoom();
			mapKit.setZoom(zoom - 1);
			
			repositionComponents();
			
		} else if(source == zoomOutButton) {

			int zoom = mapKit.getMainMap().getZoom();
			mapKit.setZoom(zoom + 1);
			
			repositionComponents();

		} else if(source == clearLocationHintsButton) {
			
			// Queued so it runs after the current event. Clearing both hint maps, saving, and
			// repositioning lets automatic placement take over again.
			SwingUtilities.invokeLater(() -> {
				
				powerUnitHints.clear();
				sensorViewHints.clear();
				saveLocationHints();
				repositionComponents();
				
			});
			
		}else if(source == addTrafficServiceInstanceButton) {
			
			SwingUtilities.invokeLater(() -> {
				
				// The new empty row becomes the only selected row, because the selection toggle
				// deselects every other row.
				TrafficServiceComponent trafficServiceComponent = new TrafficServiceComponent(this);
				
				trafficServiceInstanceContainer.add(trafficServiceComponent);
				this.setSelectedTrafficServiceComponent(trafficServiceComponent);
			
			});
			
		} else if(source == commitTrafficServiceChangesButton) {
			// Sends every row, changed or not, as updates in a single message. The acknowledgement
			// comes back through trafficServiceMessage with a result status. A send failure is
			// only logged.
			MsgTrafficServiceSensor sensorMessage = new MsgTrafficServiceSensor();
			List<TrafficServiceSensorPayload> updates = new ArrayList<>();
			
			for(Component c: trafficServiceInstanceContainer.getComponents()) {
				
				if(c instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsc = (TrafficServiceComponent) c;
					updates.add(tsc.toMessage());
				}
			}
			
			sensorMessage.updates = updates.toArray(new TrafficServiceSensorPayload[0]);
			
			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE\n"+g.toJson(sensorMessage));
			}
			try
			{
				CommandCenter.sendControlMessage(sensorMessage);
			} catch (IOException e)
			{
				Log.error("SmartZoneMapPage", "error saving", e);
			}	
			
			
		} else if(source == addPartnerFeedInstanceButton) {
			
			SwingUtilities.invokeLater(() -> {
				
				PartnerFeedComponent partnerFeedComponent = new PartnerFeedComponent(this);
				
				partnerFeedInstanceContainer.add(partnerFeedComponent);
				this.setSelectedPartnerFeedComponent(partnerFeedComponent);
			
			});
			
		} else if(source == commitPartnerFeedChangesButton) {
			
			// Same full-list commit for partner-feed rows; the acknowledgement comes back through
			// partnerFeedMessage.
			MsgPartnerFeed partnerMessage = new MsgPartnerFeed();
			List<PartnerFeedInstancePayload> updates = new ArrayList<>();
			
			for(Component c: partnerFeedInstanceContainer.getComponents()) {
				
				if(c instanceof PartnerFeedComponent) {
					
					PartnerFeedComponent pfc = (PartnerFeedComponent) c;
					updates.add(pfc.toMessage());
				}
			}
			
			partnerMessage.updates = updates.toArray(new PartnerFeedInstancePayload[0]);
			
			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE PartnerFeed\n"+g.toJson(partnerMessage));
			}
			try
			{
				CommandCenter.sendControlMessage(partnerMessage);
			} catch (IOException e)
			{
				Log.error("SmartZoneMapPage", "error saving", e);
			}	

		}
		
	}
	
	
	/**
	 * Creates the traffic service management panel.
	 * @return The new traffic service panel.
	 */
	private JComponent createTrafficServicePanel() {
		
		// The maximum sizes of 1000 x 50 let BoxLayout stretch each button to the column's width
		// while capping its height at 50 px.
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		final int maxWidth = 1000;
		final int maxHeight = 50;

		AbstractButton current;
		
		addTrafficServiceInstanceButton = new JButton(TR.get("Add Traffic Service Sensor"));
		bar.add(current = addTrafficServiceInstanceButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);

		
		commitTrafficServiceChangesButton = new JButton(TR.get("Commit Traffic Service Changes"));
		bar.add(current = commitTrafficServiceChangesButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);
	
		trafficServiceInstanceContainer = new JPanel();
		// Pads rows by 18 px on the right. The horizontal scrollbar is disabled so rows size to
		// the pane's width.
		trafficServiceInstanceContainer.setBorder(BorderFactory.createEmptyBorder(1,1,1,18));
		trafficServiceInstanceContainer.setLayout(new BoxLayout(trafficServiceInstanceContainer, BoxLayout.PAGE_AXIS));
		JScrollPane scrollPane = new JScrollPane(trafficServiceInstanceContainer);
		// A unit increment of 16 px replaces the default small scroll step.
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		//Speeds up vertical scrolling
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		bar.add(scrollPane);
	
		return bar;
		
	}

/**
 * Builds the partner-feed alert panel the same way as the traffic-service panel: two buttons and a
 * scrolling column of rows.
 */
private JComponent createPartnerFeedPanel() {
		
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		final int maxWidth = 1000;
		final int maxHeight = 50;

		AbstractButton current;
		
		addPartnerFeedInstanceButton = new JButton(TR.get("Add Partner Feed Alert"));
		bar.add(current = addPartnerFeedInstanceButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);

		
		commitPartnerFeedChangesButton = new JButton(TR.get("Commit Partner Feed Changes"));
		bar.add(current = commitPartnerFeedChangesButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);
	
		// The container that partnerFeedMessage, the painter and the commit button all walk for
		// PartnerFeedComponent rows.
		partnerFeedInstanceContainer = new JPanel();
		partnerFeedInstanceContainer.setBorder(BorderFactory.createEmptyBorder(1,1,1,18));
		partnerFeedInstanceContainer.setLayout(new BoxLayout(partnerFeedInstanceContainer, BoxLayout.PAGE_AXIS));
		JScrollPane scrollPane = new JScrollPane(partnerFeedInstanceContainer);
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		//Speeds up vertical scrolling
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		bar.add(scrollPane);
	
		return bar;
		
	}

	/**
	 * Build the side bar panel for the map.
	 * 
	 * @return The new side bar panel for all the map components.
	 */
	private JComponent createSideBar() {
		
		// Every button shares these caps so the column lines up. The toggles restore their state
		// from preferences as they are created.
		final int maxWidth = 1000;
		final int maxHeight = 50;

		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
	
		AbstractButton current;
		
		mapInBrowserButton = new JButton(TR.get("Map In Web Browser"));
		bar.add(current = mapInBrowserButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(false);
		
		bar.add(Box.createVerticalStrut(16));
		
		highlightSpeedsToggleButton = new JToggleButton(TR.get("Speed Highlights"));
		bar.add(current = highlightSpeedsToggleButton);
		// The second read replaces the first, so the effective state comes from the plain key,
		// defaulting to true. During construction currentOrganizationId is still null, so the
		// first key ends in "null".
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Speeds" + currentOrganizationId, true));
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Speeds", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
	
		if(CommandCenter.trafficServiceUserInterfaceEnabled) {
			
			trafficServiceManagerToggleButton = new JToggleButton(TR.get("Traffic Service\nManager"));
			bar.add(current = trafficServiceManagerToggleButton);
			current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Traffic Service Manager Toggle Button", false));
			// The traffic-service pane already exists at this point because the constructor builds
			// it before createSideBar, so its visibility can follow the restored toggle.
			trafficServiceManagementPane.setVisible(current.isSelected());
			current.addActionListener(this);
			current.setAlignmentX(Component.CENTER_ALIGNMENT);
			current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		}
		
		// The partner-feed manager toggle is always created, unlike the traffic-service one.
		partnerFeedManagerToggleButton = new JToggleButton(TR.get("Waze Alert\nManager"));
		bar.add(current = partnerFeedManagerToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Partner Feed Manager Toggle Button", false));
		partnerFeedManagementPane.setVisible(current.isSelected());
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		
		
	
		highlightJobsitesToggleButton = new JToggleButton(TR.get("Highlight Jobsites"));
		bar.add(current = highlightJobsitesToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Jobsites", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		selectJobsitesButton = new JButton(TR.get("Select Jobsites"));
		bar.add(current = selectJobsitesButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		showAllUnitsToggleButton = new JToggleButton(TR.get("Show All Units"));
		bar.add(current = showAllUnitsToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Show All Units", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		clearLocationHintsButton = new JButton(TR.get("Clear Location Hints"));
		bar.add(current = clearLocationHintsButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(Box.createVerticalStrut(32));
		
		// The ButtonGroup makes Map and Satellite mutually exclusive. Each handler saves the
		// center and zoom before swapping the tile factory and restores them afterwards, so the
		// view stays on the same place.
		ButtonGroup mapTypeBG = new ButtonGroup();
		
		JToggleButton mapTypeButton;
		
		bar.add(mapTypeButton = new JToggleButton(TR.get("Map")));
		mapTypeBG.add(mapTypeButton);
		mapTypeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		mapTypeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(mapTileFactory);
				mapKit.setCenterPosition(pos);
				mapKit.setZoom(zoom);
			}
		});
		// Street tiles are the starting factory, so Map starts pressed.
		mapTypeButton.setSelected(true);
		mapTypeButton.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(mapTypeButton = new JToggleButton(TR.get("Satellite")));
		mapTypeBG.add(mapTypeButton);
		mapTypeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		mapTypeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(satelliteTileFactory);
				mapKit.setCenterPosition(pos);
				mapKit.setZoom(zoom);
			}
		});
		mapTypeButton.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(Box.createVerticalStrut(32));
		
		zoomInButton = new JButton(TR.get("Zoom In"));
		bar.add(current = zoomInButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		// The recenter button has its own listener and calls recenterMap directly.
		bar.add(current = new JButton(TR.get("Recenter")));
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				recenterMap();
			}
		});
		
		zoomOutButton = new JButton(TR.get("Zoom Out"));
		bar.add(current = zoomOutButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(Box.createVerticalGlue());
		
		return bar;
	
	}
	

	/**
	 * Recenters the map on the visible units and the displayable visible sensors.
	 */
	private void recenterMap() {

		// The box starts from the visible units whose components are visible and whose positions
		// are displayable. Displayable sensor positions are then added, since sensors are not
		// power units.
		BoundingBox zoomBox = calculateBoundingBox(visibleUnits);
		
		if (visibleSensors.size() > 0)
			zoomBox.addLocations(visibleSensors.values().stream()
					.map(s->s.getGeoPosition())
					.filter(pos->SmartZoneMapDrawUtil.positionIsDisplayable(pos))
					.toArray(i->new GeoPosition[i]));
		
		recenterMap(zoomBox);

	}

	/**
	 * "x" holds latitude and "y" longitude. positionsSet keeps the distinct positions that
	 * calculateZoomFrom needs. centerX, width and the other getters unbox nulls when no point has
	 * been added, so callers check numPoints first, as recenterMap does.
	 */
	private static final class BoundingBox
	{
		private Double minx = null;
		private Double miny = null;

		private Double maxx = null;
		private Double maxy = null;

		private HashSet<GeoPosition> positionsSet = new HashSet<GeoPosition>();

		public int numPoints()
		{
			return positionsSet.size();
		}

		public double centerX()
		{
			return (minx+maxx)/2;
		}

		public double centerY()
		{
			return (miny+maxy)/2;
		}

		public double width()
		{
			return maxx-minx;
		}

		public double height()
		{
			return maxy-miny;
		}

		/**
		 * Skips positions that are not displayable and returns true if any bound moved. For
		 * example, adding (40, -100) and then (42, -98) gives latitudes 40 to 42 and longitudes
		 * -100 to -98, so the center is (41, -99) and width and height are both 2.
		 */
		public boolean addLocations(GeoPosition... geopoints)
		{
			boolean result = false;

			for(GeoPosition p: geopoints)
			{
				if(SmartZoneMapDrawUtil.positionIsDisplayable(p))
				{
					positionsSet.add(p);

					if(minx==null||p.getLatitude()<minx)
					{
						minx = p.getLatitude();
						result = true;
					}
					if(maxx==null||p.getLatitude()>maxx)
					{
						maxx = p.getLatitude();
						result = true;
					}
					if(miny==null||p.getLongitude()<miny)
					{
						miny = p.getLongitude();
						result = true;
					}
					if(maxy==null||p.getLongitude()>maxy)
					{
						maxy = p.getLongitude();
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		public String toString()
		{
			return "("+minx+","+miny+")->("+maxx+","+maxy+") ("+positionsSet.size()+" points)";
		}

	}

	/**
	 * An empty box falls back to the North America extent. The view change runs on the event
	 * dispatch thread. If the box has extent on both axes, the zoom is first reset to the larger
	 * of 3 and the tile factory's minimum level, and calculateZoomFrom then fits every stored
	 * position; a single point, or points on one line, just keeps that fixed level.
	 */
	private void recenterMap(BoundingBox box)
	{
		final BoundingBox effectiveBox;

		if(box.numPoints()<1)
		{
			effectiveBox = northAmericaDefaultZoom;
		}
		else
		{
			effectiveBox = box;
		}
		SwingUtilities.invokeLater(() -> {
			mapKit.setCenterPosition(new GeoPosition(effectiveBox.centerX(), effectiveBox.centerY()));

			// Set proper zoom level
			JXMapViewer main_map = mapKit.getMainMap();
			if ( effectiveBox.width() > 0.0 && effectiveBox.height() > 0.0) {
				main_map.setZoom(Math.max(3,mapKit.getMainMap().getTileFactory().getInfo().getMinimumZoomLevel()));
				main_map.calculateZoomFrom(effectiveBox.positionsSet);
			}else {
				main_map.setZoom(Math.max(3,main_map.getTileFactory().getInfo().getMinimumZoomLevel()));
			}

			// All components are switched into pin mode after every recenter.
			setPinModeAllComponents(true);
		});
	}

	/**
	 * Clears the shown value first, so a stale reading is not displayed while the query is out. It
	 * then asks for the last 30 minutes of this source's history (1800000 ms). The reply arrives
	 * in sensorHistory. Errors are only logged.
	 */
	private void requestSensorData(SourceMapData smd)
	{

		MsgItsDataSources.ItsSource source = smd.getSource();

		smd.getMapComponentProvider().setReadingValue(null);
		smd.getMapComponentProvider().refresh();

		try
		{
			MsgSensorHistory msg = new MsgSensorHistory();
			msg.query = true;
			msg.sensorID = source.id;
			msg.lane = source.lane;
			msg.readingType = source.readingType;

			msg.endDate = System.currentTimeMillis();
			msg.startDate = msg.endDate - 1800000; // 30 min

			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}

	/**
	 * Same query for a traffic-service provider. Lane -1 is sent because a provider has no lane,
	 * and the reply is routed by reading type to the provider's setNewReadingValue.
	 */
	private void requestTrafficSensorData(TrafficServiceProvider tsp)
	{
		tsp.setNewReadingValue(null, null);
		
		try
		{
			MsgSensorHistory msg = new MsgSensorHistory();
			msg.query = true;
			msg.sensorID = tsp.getSensorId();
			msg.lane = -1;
			msg.readingType = tsp.getReadingType();

			msg.endDate = System.currentTimeMillis();
			msg.startDate = msg.endDate - 1800000; // 30 min

			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}

	/**
	 * Asks the server for the full source list; the reply arrives in sources().
	 */
	private void requestSourceUpdate()
	{
		MsgItsDataSources request = new MsgItsDataSources();
		request.query = true;

		try
		{
			CommandCenter.sendControlMessage(request);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}
	
	/**
	 * A pass without a task id; it never retires a pending update.
	 */
	public void processJobsites()
	{
		processJobsites(null);
	}
	
	/**
	 * Decides what the map shows. The order is: strip and inactivate every known unit's component,
	 * clear all map children and visible sets, pick the visible units, add and activate their
	 * components, add sensor views and providers, maybe start the street-map query, refresh
	 * highlights, and retire the task id.
	 */
	public void processJobsites(Long taskId)
	{
		

		// Called from any thread, the pass re-posts itself onto the event dispatch thread and
		// returns. The caller therefore cannot rely on the results being ready when this call
		// returns.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> processJobsites(taskId));
			return;
		}

		synchronized( collectionProcessingLock )
		{
			// clear existing components
			for(PowerUnit unit : allUnitsBySolarnetId.values())
			{
				AbstractMapComponent mapComp = unit.getSmartZoneMapComponent();

				if(mapComp==null)
					continue;

				// Sub-component containers are emptied because assignUnitsToJobsites adds the
				// source readouts into them again on every pass. A component without such a
				// container throws UnsupportedOperationException, which is ignored.
				try
				{
					JComponent comp = mapComp.getSubComponentContainer();
					if(comp!=null) comp.removeAll();
				}
				catch(UnsupportedOperationException ex) {}

				mapComp.inactivate();
			}
			mapKit.getMainMap().removeAll();

			visibleUnits.clear();
			jobsiteLocations.clear();
			visibleSensors.clear();
			visibleSources.clear();

			// With show-all on, every unit with a displayable position is shown, and all jobsites
			// are still walked for sensors and hull locations. With it off, only the units and
			// sensors of the selected jobsites appear.
			if(showAllUnitsToggleButton.isSelected())
			{
				// Include all units that have a displayable position.
				for(PowerUnit u : allUnitsBySolarnetId.values())
				{
					if(SmartZoneMapDrawUtil.positionIsDisplayable(u.geoPosition))
					{
						visibleUnits.add(u);
					}
				}
				assignUnitsToJobsites(allJobsites.values());
			}
			else
			{
				assignUnitsToJobsites(visibleJobsites.values());
			}

			for(PowerUnit unit: visibleUnits)
			{
				AbstractMapComponent mapComp = unit.getSmartZoneMapComponent();

				if(mapComp==null) continue;

				mapKit.getMainMap().add(mapComp);

				// Cameras refresh immediately only while the tab is showing, both as top-level
				// units and as cameras attached to another unit.
				if ( pageIsActiveTab )
				{
					mapComp.activate();
					if (unit instanceof PowerUnitCamera) ((PowerUnitCamera)unit).refreshCameraData(mapComp);

					for(PowerUnit attachedUnit : unit.getAttachedUnits()) {
						if (attachedUnit instanceof PowerUnitCamera ) {
							AbstractMapComponent attachedMapComp = attachedUnit.getSmartZoneMapComponent();
							((PowerUnitCamera) attachedUnit).refreshCameraData(attachedMapComp);
						}
					}
				}

				mapComp.setVisible(true);

				// An arrow position of (0,0) means none was ever set. The default puts the arrow
				// 20 px below the bottom center of the content; for 80 x 30 content that is (40,
				// 50).
				final Point2D ap = mapComp.getArrowPosition();

				// if the arrow position was never explicitly specified
				if(ap.getX() == 0 && ap.getY() == 0)
				{
					final Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComp);
					final Dimension dim = contentComponent.getPreferredSize();
					mapComp.setArrowPosition(dim.width/2,dim.height+20);
				}
			}
			for(SmartZoneSensorMapComponent comp : visibleSensors.values())
			{
				if(comp.getSmartZoneMapComponent() != null)
				{
					final Point2D ap = comp.getSmartZoneMapComponent().getArrowPosition();
		
					// if the arrow position was never explicitly specified
					if(ap.getX() == 0 && ap.getY() == 0)
					{
						final Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(comp.getSmartZoneMapComponent());
						final Dimension dim = contentComponent.getPreferredSize();
						comp.getSmartZoneMapComponent().setArrowPosition(dim.width/2,dim.height+20);
					}
	
					mapKit.getMainMap().add(comp.getSmartZoneMapComponent());
				}
			}
			
			// Providers are added only when they report that their unit should be shown.
			for(Map.Entry<String, PartnerFeedProvider> feedEntry: partnerFeedComponentsById.entrySet()) {
				if (feedEntry.getValue().shouldShowUnit()) {
					mapKit.getMainMap().add(feedEntry.getValue().getSmartZoneMapComponent());
				}
			}
			
			for(Map.Entry<String, TrafficServiceProvider> trafficEntry: trafficSensorComponentsById.entrySet()) {
				if (trafficEntry.getValue().shouldShowUnit()) {
					mapKit.getMainMap().add(trafficEntry.getValue().getSmartZoneMapComponent());
				}
			}
			
			// if everything's loaded, check for street maps.
			if(!streetMapQueryStarted && haveUnits && haveSensors && haveJobsites && (visibleUnits.size()>0 || visibleSensors.size()>0) && unitPositionsAreInitialized())
			{
				// The street query starts once all data has arrived, something is visible, every
				// position is initialized, and at most this update is still pending. It is not
				// repeated until clearMapData or turning off show-all resets
				// streetMapQueryStarted.
				if(taskTracker.remaining() < 2)
				{
					streetMapQueries();
				}
			}
			
			// Runs on every pass, so highlights follow the new visibility.
			speedHighlightManagementPanel.processStreetMapHighlights();
			
			// The task id is retired only at the end, so the count checked above still includes
			// the update being finished.
			if(taskId != null)
			{
				taskTracker.removeTask(taskId);
			}
		}
	}

	// Adds the units and sensors of the given jobsites to the visible collections and collects
	// each jobsite's locations so the zoom box can be set.
	// Assumes lists are seperated in a way that prevents unit overlap, so there is no check for duplicate key entries.
	// CALL inside collectionProcessingLock 
	private void assignUnitsToJobsites(Collection<MsgJobsiteList.JobsiteMsg> jobsites)
	{
		// Every jobsite gets a fresh location set, even when none of its units resolve.
		for(MsgJobsiteList.JobsiteMsg js: jobsites)
		{
			Set<GeoPosition> locations = new HashSet<GeoPosition>();
			jobsiteLocations.put(js.jobsiteID, locations);


			for(String unitName:js.messageBoards)
			{
				PowerUnitMessageBoard mb = messageBoards.get(unitName);

				if(mb!=null)
				{
					visibleUnits.add(mb);
					locations.add(mb.geoPosition);
				}
				else
				{
					Log.error("SmartZoneMapPage", "Jobsite '"+js.jobsiteID+"' message board not found for '"+unitName+"'");
				}
			}

			// A camera name that matches an attached camera is accepted without a log line, but
			// that camera is not shown on its own.
			for(String unitName:js.cameras)
			{
				PowerUnitCamera cb = cameras.get(unitName);

				if(cb != null)
				{
					visibleUnits.add(cb);
					locations.add(cb.geoPosition);
				}
				else if ( attachedCameras.get(unitName) == null)
				{
					Log.error("SmartZoneMapPage", "Jobsite '"+js.jobsiteID+"' camera not found for '"+unitName+"'");
				}
			}


			for(String unitName:js.arrowBoards)
			{
				PowerUnitArrowBoard ab = arrowBoards.get(unitName);

				if(ab!=null)
				{
					visibleUnits.add(ab);
					locations.add(ab.geoPosition);
				}
				else
				{
					Log.error("SmartZoneMapPage", "Jobsite '"+js.jobsiteID+"' arrow board not found for '"+unitName+"'");
				}
			}


			for(String unitName:js.rsts)
			{
				PowerUnitRadarSpeedTrailer rst = rsts.get(unitName);

				if(rst!=null)
				{
					visibleUnits.add(rst);
					locations.add(rst.geoPosition);
				}
				else
				{
					Log.error("SmartZoneMapPage", "Jobsite '"+js.jobsiteID+"' radar speed trailer not found for '"+unitName+"'");
				}
			}
			// This loop runs once per jobsite. Each source whose id matches a visible unit's
			// solarnet id is bound to that unit: the reading name is the source name with the host
			// sensor's name removed (for example "Trailer 5 Speed" minus "Trailer 5" gives "
			// Speed"), its next read is due now, and its readout goes into the unit's
			// sub-component container.
			for(SourceMapData smd : sourcesByCompositeId.values()) {
				PowerUnit hostUnit = allUnitsBySolarnetId.get(smd.getSource().id);
				if (hostUnit!=null && visibleUnits.contains(hostUnit)) {
					String name = "";
					smd.setHostUnit(hostUnit);
					try {
						// With no host sensor the replace call throws, and after logging the
						// reading name stays empty.
						name = smd.getSource().name.replace(smd.getHostSensor().name, "");

					}
					catch(Exception e)
					{
						Log.error("SmartZoneMapPage", "error getting name", e);
						Log.error("SmartZoneMapPage", "source="+smd.getSource()+"  hostSensor="+smd.getHostSensor());
					}
					smd.getMapComponentProvider().setReadingName(name);
					smd.setNextReadTime(System.currentTimeMillis());

					try {
						JComponent container = null;
						if ( hostUnit.getSmartZoneMapComponent() != null ) {
							container = hostUnit.getSmartZoneMapComponent().getSubComponentContainer();
						}

						if(container!=null)
						{
							smd.getMapComponentProvider().addSubComponents(container);
						}
					}
					catch(UnsupportedOperationException e) { }
				}
			}

			// A jobsite sensor entry counts either as a sensor name directly, or as a unit
			// friendly id whose solarnet id maps to a sensor. The set collapses duplicates from
			// both routes.
			Set<String> includedSensors = new HashSet<String>();

			for(String sensorName: js.sensors)
			{
				if(sourcesProvidedBySensorName.get(sensorName)!=null)
				{
					includedSensors.add(sensorName);
				}
				PowerUnit unit = allUnitsByFriendlyId.get(sensorName);
				if(unit!=null && sensorsBySolarnetId.get(unit.solarnetID)!=null)
				{
					includedSensors.add(sensorsBySolarnetId.get(unit.solarnetID));
				}
			}


			// For each included sensor, sources that have a host unit make that unit visible and
			// add it to the jobsite's locations. Hostless sources with a displayable position are
			// gathered into one standalone view per sensor name. A name with no sources falls back
			// to showing the unit with that friendly id, if its position is displayable.
			for(String sensorName: includedSensors)
			{
				List<SourceMapData> sourcesProvided = sourcesProvidedBySensorName.get(sensorName);
				if(sourcesProvided!=null)
				{

					for(SourceMapData smd: sourcesProvided)
					{
						PowerUnit hostUnit = allUnitsBySolarnetId.get(smd.getSource().id);
						if(hostUnit!=null)
						{
							smd.setHostUnit(hostUnit);

							visibleUnits.add(hostUnit);
							locations.add(hostUnit.geoPosition);

							// Here the reading name removes the jobsite's sensor name rather than
							// the host sensor's name.
							String name = smd.getSource().name.replace(sensorName, "");
							smd.getMapComponentProvider().setReadingName(name);

							// A read is scheduled only if none is pending, so an existing
							// five-minute schedule is not reset on every pass.
							if(smd.getNextReadTime()==0)
							{
								smd.setNextReadTime(System.currentTimeMillis());
							}

							try {
								JComponent container = null;
								if ( hostUnit.getSmartZoneMapComponent() != null ) {
									container = hostUnit.getSmartZoneMapComponent().getSubComponentContainer();
								}

								if(container!=null)
								{
									smd.getMapComponentProvider().addSubComponents(container);
								}
							}
							catch(UnsupportedOperationException e) { }
						}
						else if ( SmartZoneMapDrawUtil.positionIsDisplayable(smd.getSource().latitude , smd.getSource().longitude) )
						{
							// The view's label starts as the host sensor's description. When that
							// description is non-empty, the label becomes the sensor name and the
							// reading name is stripped of it; when it is empty or null, the label
							// stays as it is.
							String label = smd.getHostSensor().description;
							if(label!=null && !"".equals(label))
							{
								String readingName = smd.getSource().name.replace(smd.getHostSensor().name, "");
								label = smd.getHostSensor().name;
								smd.getMapComponentProvider().setReadingName(readingName);
							}

							// Several sources of one sensor share a single view: the first creates
							// it and the rest are added as readings.
							SmartZoneSensorMapComponent sensorComponent = independentSensorViews.get(sensorName);

							if(sensorComponent==null)
							{
								sensorComponent = new SmartZoneSensorMapComponent(this, label, smd);
								independentSensorViews.put(sensorName, sensorComponent);
								// Only the source that creates the view contributes a location to
								// the jobsite.
								locations.add(new GeoPosition(smd.getSource().latitude,smd.getSource().longitude));
							}
							else
							{
								sensorComponent.addReading(smd);
							}

							visibleSensors.put(sensorName, sensorComponent);

							if(smd.getNextReadTime()==0)
							{
								smd.setNextReadTime(System.currentTimeMillis());
							}
						}

					}
				}
				else
				{
					PowerUnit entry = allUnitsByFriendlyId.get(sensorName);
					if(entry != null)
					{
						if(SmartZoneMapDrawUtil.positionIsDisplayable(entry.geoPosition))
						{
							locations.add(entry.geoPosition);
							visibleUnits.add(entry);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Camera polling state. A new single-thread executor is made on each start and shut down on
	 * stop. Start and stop are synchronized on the page so they cannot interleave.
	 */
	private ScheduledFuture<?> cameraRefreshTimer = null;
	private ScheduledExecutorService cameraRefreshExecutor = null;
	private synchronized void startCameraPollingTimer()
	{
		stopCameraPollingTimer();
		cameraRefreshExecutor = Executors.newScheduledThreadPool(1);
		// Polls every 60 seconds, with the first run immediately.
		cameraRefreshTimer = cameraRefreshExecutor.scheduleAtFixedRate(cameraPollingRunner, 0L, 60L, TimeUnit.SECONDS);
	}

	/**
	 * Runs on the executor thread while holding collectionProcessingLock. It refreshes top-level
	 * cameras, and also attached cameras that report themselves active.
	 */
	private Runnable cameraPollingRunner = () -> {
		synchronized( collectionProcessingLock )
		{
			for(PowerUnit unit : visibleUnits)
			{

				if(unit instanceof PowerUnitCamera) {
					PowerUnitCamera cameraUnit = (PowerUnitCamera) unit;
					if (cameraUnit.getHost() == null) {
						cameraUnit.refreshCameraData(cameraUnit.getSmartZoneMapComponent());
					}
				}

				if (unit.getAttachedUnits()!=null) {
					for(PowerUnit attachedUnit : unit.getAttachedUnits()) {
						if (attachedUnit instanceof PowerUnitCamera && attachedUnit.isActive() ) {
							PowerUnitCamera cameraUnit = (PowerUnitCamera) attachedUnit;
							cameraUnit.refreshCameraData(cameraUnit.getSmartZoneMapComponent());
						}
					}
				}

			}
		}
	};

	/**
	 * cancel(true) interrupts a poll in progress, and shutdownNow releases the thread. Both
	 * references are cleared so a later start builds fresh ones.
	 */
	private synchronized void stopCameraPollingTimer()
	{
		if(cameraRefreshTimer != null)
		{
			cameraRefreshTimer.cancel(true);
			cameraRefreshTimer = null;
		}
		if(cameraRefreshExecutor != null)
		{
			cameraRefreshExecutor.shutdownNow();
			cameraRefreshExecutor = null;
		}
	}

	private ScheduledFuture<?> sensorRefreshTimer = null;
	private ScheduledExecutorService sensorRefreshExecutor = null;
	/**
	 * Sensor polling uses the same pattern, but ticks once a second to check which reads are due.
	 */
	private synchronized void startSensorPollingTimer()
	{
		stopSensorPollingTimer();
		sensorRefreshExecutor = Executors.newScheduledThreadPool(1);
		sensorRefreshTimer = sensorRefreshExecutor.scheduleAtFixedRate(sensorPollingRunner, 0L, 1L, TimeUnit.SECONDS);
	}

	/**
	 * Each due source is rescheduled five minutes ahead (300000 ms) before its request goes out,
	 * so a failed request still waits the full interval. A nextReadTime of 0 means the source is
	 * never polled. Sources use <= while providers use <, and the full source reload is
	 * rescheduled 900000 ms ahead.
	 */
	private Runnable sensorPollingRunner = () -> {
		synchronized( collectionProcessingLock )
		{
			// request sensor data if needed
			for(SourceMapData smd : sourcesByCompositeId.values())
			{

				if(smd.getNextReadTime()>0 && smd.getNextReadTime() <= System.currentTimeMillis())
				{
					// send read request.
					smd.setNextReadTime(System.currentTimeMillis()+300000); // five minutes
					requestSensorData(smd);
				}
			}
			
			for(TrafficServiceProvider tsp : trafficSensorComponentsById.values())
			{
	
				if(tsp.getNextReadTime() > 0 && tsp.getNextReadTime() < System.currentTimeMillis())
				{
					// send read request.
					tsp.setNextReadTime(System.currentTimeMillis()+300000); // five minutes
					requestTrafficSensorData(tsp);
				}
			}
	
			if(fullSourceReloadTime>0 && fullSourceReloadTime <= System.currentTimeMillis())
			{
				fullSourceReloadTime = System.currentTimeMillis() + 900000; // fifteen minutes.
				requestSourceUpdate();
			}
		}
		
	};

	private synchronized void stopSensorPollingTimer()
	{
		if(sensorRefreshTimer != null)
		{
			sensorRefreshTimer.cancel(true);
			sensorRefreshTimer = null;
		}
		if(sensorRefreshExecutor != null)
		{
			sensorRefreshExecutor.shutdownNow();
			sensorRefreshExecutor = null;
		}
	}
	
	/**
	 * Rectangles in map panel pixels, set while dragging and cleared on release; the painter draws
	 * whichever is non-null.
	 */
	private Rectangle selectionRectangle;
	private Rectangle zoomRectangle;
	/**
	 * Stored with ":" and the organization id appended, so hints are kept per organization.
	 */
	private static String POSITION_HINT_PREFERENCE_KEY = "SmartZone Map Position Hints";
	
	/**
	 * Uses each unit's GPS position (u.position) rather than geoPosition. Units are skipped unless
	 * they have a position, a visible component, and a displayable location.
	 */
	private BoundingBox calculateBoundingBox(Iterable<PowerUnit> units)
	{
		final BoundingBox box = new BoundingBox();

		if(units != null)
		{
			for(PowerUnit u:units)
			{
				if(u.position !=null && u.getSmartZoneMapComponent()!=null && u.getSmartZoneMapComponent().isVisible() && SmartZoneMapDrawUtil.positionIsDisplayable(u.position))
				{
					box.addLocations(new GeoPosition(u.position.lat,u.position.lon));
				}
			}
			return box;
		}
		return box;
	}

	/**
	 * Runs on every map paint. It positions the Swing children by setting their bounds, draws
	 * routes with arrowheads, jobsite hulls, speed highlights, the drag rectangles, and the
	 * polyline being captured. It reads the shared collections without taking
	 * collectionProcessingLock.
	 */
	private final class MapOverlayPainter extends WaypointPainter<Waypoint> {

		/**
		 * Compile-time switches that stay false; the paint code below never reads them.
		 */
		private static final boolean DEBUG_SHOW_MATCHING_STREET 				= false;
		private static final boolean DEBUG_SHOW_LABEL_GROUP_POLYLINE 			= false;
		private static final boolean DEBUG_SHOW_QUADTREE 						= false;
		private static final boolean DEBUG_SHOW_NORMAL_FROM_HIGHLIGHT_TO_UNIT 	= false;

		/** Zoom rectangle colors. */
		private final Color ZOOM_BACKGROUND = new Color(0, 128, 0, 32);
		private final Color ZOOM_COLOR = new Color(0, 128, 0, 192);

		/** Selection rectangle colors. */
		private final Color SELECTION_BACKGROUND = new Color(0, 0, 255, 32);
		private final Color SELECTION_COLOR = new Color(0, 0, 255, 192);

		@Override
		protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {


			// figure out where in the viewport each of the points will be.
			int current_zoom = map.getZoom();
			Rectangle viewport = map.getViewportBounds();


			// draw the units and sensors.
			for(PowerUnit unit : visibleUnits) {

				AbstractMapComponent component = unit.getSmartZoneMapComponent();

				// Units with a host are skipped, since they are drawn inside their host's
				// component.
				if(component != null && unit.getHost() == null ) {

					// geoToPixel gives world pixels at this zoom; subtracting the viewport origin
					// gives panel coordinates. By default the component's bottom center sits on
					// the point. For example, at point (500, 300) a 80 x 40 component gets bounds
					// (460, 260, 80, 40). A position offset replaces that default.
					Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, current_zoom);

					Dimension size = component.getPreferredSize();
					int component_width = size.width; 
					int component_height = size.height;
					int x = (int)gp_pt.getX() - viewport.x;
					int y = (int)gp_pt.getY() - viewport.y;

					Point offset = component.getPositionOffset();
					if (offset != null) {
						x -= offset.x;
						y -= offset.y;
					} else {
						x -= component_width / 2;
						y -= component_height;
					}

					Rectangle r = component.getBounds();
					component.setBounds(x, y, component_width, component_height);

					// Repaints only when the size changed; a move alone is covered by the map's
					// own repaint.
					if (r.width != component_width || r.height != component_height)
						component.repaint();
				}
				
			}
			// Sensor views are placed the same way as units.
			for(SmartZoneSensorMapComponent sensor : visibleSensors.values()) {

				Point2D gp_pt = map.getTileFactory().geoToPixel(sensor.getGeoPosition(), current_zoom);

				JComponent component = sensor.getSmartZoneMapComponent();
				Dimension size = component.getPreferredSize();
				int component_width = size.width; 
				int component_height = size.height;
				int x = (int)gp_pt.getX() - viewport.x;
				int y = (int)gp_pt.getY() - viewport.y;

				Point offset = sensor.getSmartZoneMapComponent().getPositionOffset();
				if (offset != null) {
					x -= offset.x;
					y -= offset.y;
				} else {
					x -= component_width / 2;
					y -= component_height;
				}

				Rectangle r = component.getBounds();
				component.setBounds(x, y, component_width, component_height);

				if (r.width != component_width || r.height != component_height)
					component.repaint();
				
			}

			// draw traffic service stuff
			for(Component comp : trafficServiceInstanceContainer.getComponents()) {
				// Rows without a provider, or whose provider hides the polyline, skip the route
				// and draw only their unit.
				if(comp instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsc = (TrafficServiceComponent)comp;

					if(tsc.getTrafficServiceProvider() != null &&
							tsc.getTrafficServiceProvider().shouldShowPolyline()) {
						///
						/////////   draw the polyline of the route
						///
						boolean isFirst = true;
						// The route is one path, and lastPoint and thisPoint end up as the last
						// two points drawn.
						Path2D p2 = new Path2D.Double();
						Point2D lastPoint = null;
						Point2D thisPoint = null;
						for(GeoPosition gp : tsc.getRoutePolyLine()) {

							Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);
							p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
							// record it to draw the arrow
							lastPoint = thisPoint;
							thisPoint = p; // this will end up as the last one


							if(isFirst) {
								isFirst = false;
								p2.moveTo(p.getX(), p.getY());
							}
							else {
								p2.lineTo(p.getX(), p.getY());
							}
						}

						// draw the arrow at the last point.
						double dx = lastPoint.getX() - thisPoint.getX();
						// The arrowhead direction runs from the end point back toward the previous
						// point. If that point is closer than 12 px, earlier points are tried
						// until one is at least 12 px away or the start is reached. The head
						// length is then clamped to that distance.
						double dy = lastPoint.getY() - thisPoint.getY();
						double l  = Math.hypot(dx, dy);
						double w = 12; // length of arrowhead in pixels
						// after pixel conversion the ends of the polyline might be close to each other. if they are,
						// we steal the arrow head distance from the earlier points in the line. if we've gone down the
						// whole line without getting further away than `w` pixels, then we don't use the full `w` pixels of length.
						for(int i = tsc.getRoutePolyLine().size() - 3; i >= 0 && l < w; i--) {
							Point2D p = map.getTileFactory().geoToPixel(tsc.getRoutePolyLine().get(i), current_zoom);
							p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
							dx = p.getX() - thisPoint.getX();
							dy = p.getY() - thisPoint.getY();
							l  = Math.hypot(dx, dy);
						}

						// Example: a final segment of 30 px heading right gives dx = -30 and dy =
						// 0, so l = 30, w = 12 and a = 8.4. The wing points are at (x - 12, y +
						// 8.4) and (x - 12, y - 8.4), with x and y the end point.
						if(w > l) // use the most we can get, up to arrow length
							w = (int)l;

						double a = w * 0.7; // factor for arrowhead wingspan
						p2.moveTo(thisPoint.getX() + w * dx / l + a * dy / l, thisPoint.getY() + w * dy / l - a * dx / l);
						p2.lineTo(thisPoint.getX(), thisPoint.getY());
						p2.lineTo(thisPoint.getX() + w * dx / l - a * dy / l, thisPoint.getY() + w * dy / l + a * dx / l);

						g.setColor(tsc.getHighlightColor());
						BasicStroke s = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
						// The 4 px round-capped stroke is turned into an Area and both drawn and
						// filled, so the line renders solid.
						Area a2 = new Area(s.createStrokedShape(p2));

						//fill in the inside of the polyline
						g.draw(a2);
						g.fill(a2);
					} // endif provider exists

					/////// draw the unit
					if(tsc.getNominalPosition() != null) {
						// The row's unit is anchored at its nominal position, using the same
						// bottom-center or offset rule as the units.
						Point2D gp_pt = map.getTileFactory().geoToPixel(tsc.getNominalPosition(), current_zoom);

						JComponent component = tsc.getSmartZoneMapComponent();
						Dimension size = component.getPreferredSize();
						int component_width = size.width; 
						int component_height = size.height;
						int x = (int)gp_pt.getX() - viewport.x;
						int y = (int)gp_pt.getY() - viewport.y;

						Point offset = tsc.getSmartZoneMapComponent().getPositionOffset();
						if (offset != null) {
							x -= offset.x;
							y -= offset.y;
						} else {
							x -= component_width / 2;
							y -= component_height;
						}

						Rectangle r = component.getBounds();
						component.setBounds(x, y, component_width, component_height);

						if (r.width != component_width || r.height != component_height)
							component.repaint();					


					}
				}
			} // endfor traffic service provider display components

			
			///
			///////////    Partner feed displays
			///
			for(Component comp : partnerFeedInstanceContainer.getComponents()) {
				if(comp instanceof PartnerFeedComponent) {
					PartnerFeedComponent pfc = (PartnerFeedComponent)comp;
					// Partner-feed components are drawn when selected or when their provider says
					// to show them; their matched roads are drawn in blue with the same arrowhead
					// rule.
					if(pfc.getSmartZoneMapComponent() != null) {

						//draw the unit
						if((pfc.getPartnerFeedProvider().isSelected() ||
								pfc.getPartnerFeedProvider().shouldShowUnit()) && 
								pfc.getNominalPosition() != null) {
							Point2D gp_pt = map.getTileFactory().geoToPixel(pfc.getNominalPosition(), current_zoom);

							JComponent component = pfc.getSmartZoneMapComponent();
							Dimension size = component.getPreferredSize();
							int component_width = size.width; 
							int component_height = size.height;
							int x = (int)gp_pt.getX() - viewport.x;
							int y = (int)gp_pt.getY() - viewport.y;

							Point offset = pfc.getSmartZoneMapComponent().getPositionOffset();
							if (offset != null) {
								x -= offset.x;
								y -= offset.y;
							} else {
								x -= component_width / 2;
								y -= component_height;
							}

							Rectangle r = component.getBounds();
							component.setBounds(x, y, component_width, component_height);

							if (r.width != component_width || r.height != component_height)
								component.repaint();					


						}

						if(pfc.getPartnerFeedProvider().isSelected() ||
								pfc.getPartnerFeedProvider().shouldShowUnit()) {
							// draw the matching streets.
							Collection<OpenStreetMapHelper.PolylineMatchingResult> matchingRoads = ((PartnerFeedIncidentProvider.SmartZoneMapComponent)pfc.getSmartZoneMapComponent()).getMatchingRoads();
							// The component is cast to
							// PartnerFeedIncidentProvider.SmartZoneMapComponent to read its
							// matched roads. Results without a polyline are skipped.
							for(OpenStreetMapHelper.PolylineMatchingResult r : matchingRoads) {

								List<GeoPosition> geopoints = r.polyline;
								if(geopoints == null)
									continue;

								////// now create and draw the polygon 
								boolean isFirst = true;
								Path2D p2 = new Path2D.Double();
								Point2D lastPoint = null;
								Point2D thisPoint = null;
								for(GeoPosition gp : geopoints) {

									Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);


									p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
									// record it to draw the arrow
									lastPoint = thisPoint;
									thisPoint = p; // this will end up as the last one


									if(isFirst) {
										isFirst = false;
										p2.moveTo(p.getX(), p.getY());
									}
									else {
										p2.lineTo(p.getX(), p.getY());
									}
								}

								// draw the arrow at the last point.
								double dx = lastPoint.getX() - thisPoint.getX();
								double dy = lastPoint.getY() - thisPoint.getY();
								double l  = Math.hypot(dx, dy);
								double w = 12; // length of arrowhead in pixels
								// after pixel conversion the ends of the polyline might be close to each other. if they are,
								// we steal the arrow head distance from the earlier points in the line. if we've gone down the
								// whole line without getting further away than `w` pixels, then we don't use the full `w` pixels of length.
								for(int i = geopoints.size() - 3; i >= 0 && l < w; i--) {
									Point2D p = map.getTileFactory().geoToPixel(geopoints.get(i), current_zoom);
									p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
									dx = p.getX() - thisPoint.getX();
									dy = p.getY() - thisPoint.getY();
									l  = Math.hypot(dx, dy);
								}

								if(w > l) // use the most we can get, up to arrow length
									w = (int)l;

								double a = w * 0.7; // factor for arrowhead wingspan
								p2.moveTo(thisPoint.getX() + w * dx / l + a * dy / l, thisPoint.getY() + w * dy / l - a * dx / l);
								p2.lineTo(thisPoint.getX(), thisPoint.getY());
								p2.lineTo(thisPoint.getX() + w * dx / l - a * dy / l, thisPoint.getY() + w * dy / l + a * dx / l);

								g.setColor(Color.BLUE);
								BasicStroke s = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
								Area a2 = new Area(s.createStrokedShape(p2));

								//fill in the inside of the polyline
								g.draw(a2);
								g.fill(a2);
							}
						}
					} // endif we have a map component
				} // endif instanceof PartnerFeedComponent
			}

			
			
			// Jobsite hulls are painted after the rows, so they sit on top of the route lines.
			if(highlightJobsitesToggleButton.isSelected())
				paintJobsitesHighlighted(g, map);

			// Only highlights that are enabled, have a non-empty route and have a color are drawn.
			// The arrowhead is added only to the selected highlight, whose line is thinner (5 px
			// against 8 px for the others).
			if(speedHighlightManagementPanel.isMasterEnable()) {

				for(Map.Entry<String, SpeedHighlightComponent> e : speedHighlightManagementPanel.getHighlightsByUnitId().entrySet()) {
					SpeedHighlightComponent comp = e.getValue();
					if(comp.isEnableHighlight() && comp.getRoute() != null && comp.getRoute().size() > 0 && comp.getHighlightColor() != null) {

						///////////////
						////   Render the polyline -- aka the Route.
						///////////////
						boolean isFirst = true;

						Path2D p2 = new Path2D.Double();
						Point2D lastPoint = null;
						Point2D thisPoint = null;
						for(GeoPosition gp : comp.getRoute()) {

							Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);
							p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
							// record it to draw the arrow
							lastPoint = thisPoint;
							thisPoint = p; // this will end up as the last one


							if(isFirst) {
								isFirst = false;
								p2.moveTo(p.getX(), p.getY());
							}
							else {
								p2.lineTo(p.getX(), p.getY());
							}
						}

						if(comp.isSelected()) {
							// draw the arrow at the last point.
							double dx = lastPoint.getX() - thisPoint.getX();
							double dy = lastPoint.getY() - thisPoint.getY();
							double l  = Math.hypot(dx, dy);
							double w = 12; // length of arrowhead in pixels
							// after pixel conversion the ends of the polyline might be close to each other. if they are,
							// we steal the arrow head distance from the earlier points in the line. if we've gone down the
							// whole line without getting further away than `w` pixels, then we don't use the full `w` pixels of length.
							for(int i = comp.getRoute().size() - 3; i >= 0 && l < w; i--) {
								Point2D p = map.getTileFactory().geoToPixel(comp.getRoute().get(i), current_zoom);
								p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
								dx = p.getX() - thisPoint.getX();
								dy = p.getY() - thisPoint.getY();
								l  = Math.hypot(dx, dy);
							}

							if(w > l) // use the most we can get, up to arrow length
								w = (int)l;

							double a = w * 0.7; // factor for arrowhead wingspan
							p2.moveTo(thisPoint.getX() + w * dx / l + a * dy / l, thisPoint.getY() + w * dy / l - a * dx / l);
							p2.lineTo(thisPoint.getX(), thisPoint.getY());
							p2.lineTo(thisPoint.getX() + w * dx / l - a * dy / l, thisPoint.getY() + w * dy / l + a * dx / l);
						}

						g.setColor(comp.getHighlightColor());
						BasicStroke s = new BasicStroke(comp.isSelected() ? 5.0f : 8.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
						Area a = new Area(s.createStrokedShape(p2));

						//fill in the inside of the polyline
						g.draw(a);
						g.fill(a);
					}

				}

			}

			///////////////////////
			///////////// draw selection and zoom rectangles
			///////////////////////
			if(selectionRectangle != null) {
				// Translucent fill first, then an opaque border, so the map stays visible under
				// the rectangle.
				g.setColor(SELECTION_BACKGROUND);
				g.fillRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
				g.setColor(SELECTION_COLOR);
				g.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
			}

			if(zoomRectangle != null) {
				g.setColor(ZOOM_BACKGROUND);
				g.fillRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
				g.setColor(ZOOM_COLOR);
				g.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
			}




			////////// custom waypointing (capture mode 1: polyline capture)
			if(mouse_listener.getCaptureMode() == 1){


				// mouseClicked stores the click in panel coordinates. Adding the viewport origin
				// converts it to world pixels for pixelToGeo. The point is appended and cleared
				// here, so each click is consumed once. This can complete the capture and call the
				// listener while painting.
				if(newPointForPolyline != null) {
					newPointForPolyline.setLocation(newPointForPolyline.getX() + viewport.x,
							newPointForPolyline.getY() + viewport.y);
					GeoPosition p = mapKit.getMainMap().getTileFactory().pixelToGeo(newPointForPolyline, current_zoom);
					mouse_listener.addToPolyline(p);
					newPointForPolyline = null;
				}

				// A rubber-band segment runs from the last captured point to the mouse, with a
				// fixed arrowhead of length 12 and half-width 8.
				if(mouse_listener.getCurrentPolyline().size() > 0 && currentMousePosition != null) {
					////// now create and draw the polygon 
					boolean isFirst = true;
					Path2D p2 = new Path2D.Double();
					Point2D lastPoint = null;
					for(GeoPosition gp : mouse_listener.getCurrentPolyline()) {

						Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);
						p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
						// record it to draw the arrow
						lastPoint = p; // this will end up as the last one


						if(isFirst) {
							isFirst = false;
							p2.moveTo(p.getX(), p.getY());
						}
						else {
							p2.lineTo(p.getX(), p.getY());
						}
					}

					p2.lineTo(currentMousePosition.getX(), currentMousePosition.getY());

					double dx = lastPoint.getX() - currentMousePosition.getX();
					double dy = lastPoint.getY() - currentMousePosition.getY();
					double l  = Math.hypot(dx, dy);
					double w = 12; // length of arrowhead in pixels
					double a = 8 ; // factor for arrowhead wingspan
					p2.moveTo(currentMousePosition.getX() + w * dx / l + a * dy / l, currentMousePosition.getY() + w * dy / l - a * dx / l);
					p2.lineTo(currentMousePosition.getX(), currentMousePosition.getY());
					p2.lineTo(currentMousePosition.getX() + w * dx / l - a * dy / l, currentMousePosition.getY() + w * dy / l + a * dx / l);

					g.setColor(Color.black);
					BasicStroke s = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
					Area a2 = new Area(s.createStrokedShape(p2));
					g.draw(a2);
					g.fill(a2);
				}
			}

		}

	}

	/**
	 * For each visible jobsite, fills the convex hull of its assigned positions with translucent
	 * red and centers the title, white on a black box, at the average of the points. For example,
	 * points (0,0), (100,0) and (0,100) give the integer center (33, 33). The jobsite collections
	 * are read under collectionProcessingLock.
	 */
	private void paintJobsitesHighlighted(Graphics2D g, JXMapViewer map) {
		// figure out where in the viewport each of the points will be.
		int current_zoom = map.getZoom();
		Rectangle viewport = map.getViewportBounds();

		synchronized(collectionProcessingLock) {
			for(MsgJobsiteList.JobsiteMsg j : visibleJobsites.values()) {
				List<Point2D> unitPoints = new ArrayList<Point2D>();
				int xCenter = 0;
				int yCenter = 0;
				for(GeoPosition pos : jobsiteLocations.get(j.jobsiteID)) {
					Point2D gp_pt = map.getTileFactory().geoToPixel(pos, current_zoom);
					int x = (int)gp_pt.getX() - viewport.x;
					int y = (int)gp_pt.getY() - viewport.y;
					unitPoints.add(new Point2D.Double(x,y));
					xCenter += x;
					yCenter += y;
				}
				// A jobsite with no resolved positions is skipped.
				if(unitPoints.size() < 1) {
					// don't have a location yet
					continue;
				}

				xCenter /= unitPoints.size();
				yCenter /= unitPoints.size();
				Point2D[] unitPointsArray = new Point2D[unitPoints.size()];
				unitPointsArray = unitPoints.toArray(unitPointsArray);
				// The hull has at most as many points as its input, so the arrays fit; i counts
				// the hull points actually used.
				GrahamScan gs = new GrahamScan(unitPointsArray);
				int[] xpoints = new int[unitPoints.size()];
				int[] ypoints = new int[unitPoints.size()];
				int i = 0;
				for(Point2D p : gs.hull()) {
					xpoints[i] = (int)p.getX();
					ypoints[i] = (int)p.getY();
					i++;
				}
				Polygon p = new Polygon(xpoints, ypoints, i);
				g.setColor(new Color(1f, 0f, 0f, 0.5f));
				g.fillPolygon(p);


				// and draw the name in
				Rectangle2D labelRect = g.getFontMetrics().getStringBounds(j.title, g);
				// The label box is the text bounds plus 4 px of padding on each side.
				double width = labelRect.getWidth() + 8;
				double height = labelRect.getHeight() + 8;
				g.setColor(Color.BLACK);
				g.fillRect(xCenter - (int)width / 2, yCenter - (int)height / 2, (int)width, (int)height);
				g.setColor(Color.WHITE);
				g.drawString(j.title, xCenter - (int)labelRect.getWidth() / 2, yCenter + (int)labelRect.getHeight() / 2);
			}
		}
	}

    /*!
     * Returns a list of all power units whose position lies
     * inside a given rectangle
     */
    private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r)
    {
        // Tests every known top-level unit, not only the visible ones, by whether its projected
        // anchor point lies inside the panel-coordinate rectangle.
        final JXMapViewer map = mapKit.getMainMap();
        Rectangle map_bounds = map.getViewportBounds();
        
        ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();
        for (PowerUnit unit : allUnitsBySolarnetId.values()) {
            Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
            Point pt = new Point( (int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
            if (r.contains(pt)) { entries.add(unit); }
        }
        return entries;
    }

    /**
     * Tests only the visible sensor views.
     */
    private ArrayList<SmartZoneSensorMapComponent> getSensorsInRectangle(Rectangle r)
    {
        final JXMapViewer map = mapKit.getMainMap();
        Rectangle map_bounds = map.getViewportBounds();
        
        ArrayList<SmartZoneSensorMapComponent> entries = new ArrayList<>();
        for (SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
            Point2D gp_pt = map.getTileFactory().geoToPixel(sensor.getGeoPosition(), map.getZoom());
            Point pt = new Point( (int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
            if (r.contains(pt)) { entries.add(sensor); }
        }
        return entries;
    }

	/**
	 * Capture mode 0 means idle and 1 means polyline capture. capturePoints collects geo positions
	 * until captureSize is reached.
	 */
	private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener
	{
	    private static final int CAPTURE_MODE_POLYLINE = 1;
	    private int captureMode = 0;
	    private int captureSize = 0;
	    private List<GeoPosition> capturePoints = new ArrayList<GeoPosition>();
	    private PolylineListener polylineListener;
	    
	    public int getCaptureMode() { return captureMode; }
	    public int getCaptureSize() { return captureSize; }
	    
	    public void setPolylineListener(PolylineListener listener) { polylineListener = listener; }
	    public PolylineListener getPolylineListener() { return polylineListener; }
	    
	    /**
	     * Any listener from an earlier capture is told it was canceled before the new capture's
	     * state replaces it.
	     */
	    public void capturePolyline(int numPoints, PolylineListener callback) {
		if (polylineListener != null) {
		    polylineListener.actionCanceled();
		    polylineListener = null;
		}
		    
		captureMode = CAPTURE_MODE_POLYLINE;
		captureSize = numPoints;
		capturePoints.clear();
		this.polylineListener = callback;
	    }

	    /**
	     * Resets the capture without notifying anyone.
	     */
	    public void cancelCapturePolyline() {
		this.polylineListener = null;
		captureMode = 0;
		captureSize = 0;
		capturePoints.clear();
	    }

	    /**
	     * Notifies and resets only if the given listener is the current one, so a stale caller
	     * cannot cancel someone else's capture.
	     */
	    public void cancelCapturePolyline(PolylineListener listenerToCancel) {
		if (listenerToCancel != null && listenerToCancel == polylineListener) {
		    polylineListener.actionCanceled();
		    polylineListener = null;
		    cancelCapturePolyline();
		}
	    }
	    
	    public List<GeoPosition> getCurrentPolyline() { return capturePoints; }
	    /**
	     * When the count reaches captureSize, a fresh list is swapped in and the mode reset before
	     * the listener receives the completed list, so the listener owns that list. With numPoints
	     * = 2, the second click completes the capture.
	     */
	    public void addToPolyline(GeoPosition gp) {
		capturePoints.add(gp);
		if (capturePoints.size() >= captureSize) {
		    List<GeoPosition> p2 = capturePoints;
		    capturePoints = new ArrayList<GeoPosition>();
		    captureSize = 0;
		    captureMode = 0;
		    polylineListener.setPolyline(p2);
		    polylineListener = null;
		}
	    }
	    
	    /**
	     * Panel coordinates where a shift- or control-drag began; null when no rectangle drag is
	     * in progress.
	     */
	    Point startingPoint;

		/**
		 * Panning is turned off so the drag draws a rectangle instead of moving the map. A press
		 * with any other button abandons a drag in progress.
		 */
		@Override
		public void mousePressed(MouseEvent ev)
		{
			// left button with shift or control starts a rectangle
			if(ev.getButton() == MouseEvent.BUTTON1)
			{
				if(ev.isShiftDown())
				{
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}
				else if(ev.isControlDown())
				{
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}
			}
			// other buttons cancel any rectangle in progress
			else
			{
				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			}
		}

		/**
		 * Shift-release adds the units and sensors inside the rectangle to the selection, with
		 * button updates held back until the end. Control-release fits the view to the units
		 * inside; if none are inside, the North America extent is used. Both paths clear the
		 * rectangles and turn panning back on.
		 */
		@Override
		public void mouseReleased(MouseEvent ev)
		{
			if(startingPoint == null) return;

			int button = ev.getButton();
			if(button == MouseEvent.BUTTON1)
			{
				Point end_point = ev.getPoint();
				Rectangle final_selection = new Rectangle(startingPoint);
				final_selection.add(end_point);
			
				// shift-click selects units, adds to selection
				if(ev.isShiftDown())
				{
					selectionInProgress = true;
					selectAllComponentsInRectangle(final_selection);
					selectionInProgress = false;
				}
				// control-drag zooms to the units in the rectangle
				else if(ev.isControlDown())
				{
					BoundingBox bbox = calculateBoundingBox(getUnitsInRectangle(final_selection));
					recenterMap(bbox);
				}

				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			
				mapKit.getMainMap().setPanEnabled(true);
				mapKit.getMainMap().repaint();
				
				setStateOfButtonsWhichRequireUnitsSelected();
			}
		}

		/**
		 * The rectangle is drawn only while shift or control is still held. The event is consumed
		 * so the map does not act on the same drag.
		 */
		@Override
		public void mouseDragged(MouseEvent ev)
		{
			if(startingPoint == null) return;

			// rectangle of current selection on screen
			Rectangle current_selection = new Rectangle(startingPoint);
			current_selection.add(ev.getPoint());
			
			// shift-drag means select units, display selection rectangle
			if(ev.isShiftDown())
			{
				selectionRectangle = current_selection;
				ev.consume();
			}
			else if(ev.isControlDown())
			{
				zoomRectangle = current_selection;
				ev.consume();
			}

			mapKit.getMainMap().repaint();
		}

		/**
		 * In polyline capture a click only records a point. Otherwise a single click clears the
		 * selection, and a double click centers on the click and zooms one level closer; Swing
		 * delivers the single click first, so a double click clears the selection as well.
		 */
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			if (mouse_listener.getCaptureMode() == 1) {
			    newPointForPolyline = ev.getPoint();
			    repaint();
			    return;
			}

			// single click selects nothing, unselects all
			int click_count = ev.getClickCount();
			if(click_count == 1)
			{
				selectionInProgress = true;
				deselectAllComponents();
				selectionInProgress = false;

				mapKit.getMainMap().repaint();
				setStateOfButtonsWhichRequireUnitsSelected();
			}
			// double click means double zoom
			else if(click_count == 2)
			{
				JXMapViewer map = mapKit.getMainMap();
				mapKit.setCenterPosition(pointToPosition(ev.getPoint()));
				map.setZoom(map.getZoom() - 1);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{}

		@Override
		public void mouseExited(MouseEvent e)
		{}

		@Override
		public void mouseMoved(MouseEvent ev)
		{
			if (mouse_listener.getCaptureMode() == 1 && mouse_listener.getCurrentPolyline().size() > 0) {
			    currentMousePosition = ev.getPoint();
			    repaint();
			}
		}

		/**
		 * Wheel up zooms in; wheel down zooms out without moving the center. Levels stay between 1
		 * and 18, and labels are repositioned after each step.
		 */
		@Override
		public void mouseWheelMoved(MouseWheelEvent ev)
		{
		    int x = ev.getX();
		    int y = ev.getY();
		    JXMapViewer map = mapKit.getMainMap();
		    int notches = ev.getWheelRotation();
		    if (notches < 0) {
			if (map.getZoom() > 1) {
			    // Zoom in, moving the map center halfway toward the
			    // point under the cursor.
			    Rectangle bounds = map.getBounds();
			    // For an 800 x 600 map at (0,0) with the cursor at (200, 100), the new center is
			    // ((200+400)/2, (100+300)/2) = (300, 200).
			    Point new_center = new Point((x + bounds.x+(bounds.width/2))/2, (y + bounds.y+(bounds.height/2))/2);
			    mapKit.setCenterPosition(pointToPosition(new_center));
			    map.setZoom(map.getZoom() - 1);
			    repositionComponents();
			}
		    } else {
			if (map.getZoom() < 18) {
			    // Zoom out without re-centering.
			    map.setZoom(map.getZoom() + 1);
			    repositionComponents();
			}
		    }
		}	
	}

	/**
	 * Calls setSelected on each unit and sensor found inside the rectangle.
	 */
	private void selectAllComponentsInRectangle(Rectangle r)
	{
		for(PowerUnit unit : getUnitsInRectangle(r))
		    unit.setSelected(true);

		for(SmartZoneSensorMapComponent sensor : getSensorsInRectangle(r))
		    sensor.setSelected(true);
	}

	/**
	 * Clears the selection flag on every known unit and on every visible sensor view.
	 */
	private void deselectAllComponents()
	{
		for(PowerUnit unit : allUnitsBySolarnetId.values())
		    unit.setSelected(false);

		for(SmartZoneSensorMapComponent sensor : visibleSensors.values())
		    sensor.setSelected(false);
	}

	/**
	 * Applies pin mode to every known unit's component and every visible sensor's component.
	 */
	private void setPinModeAllComponents(boolean isPinMode) {
	    for(PowerUnit unit : allUnitsBySolarnetId.values()) {
		if (unit.getSmartZoneMapComponent() != null) {
		    unit.getSmartZoneMapComponent().setPinMode(isPinMode);
		}
	    }

	    for(SmartZoneSensorMapComponent sensor : visibleSensors.values())
		sensor.getSmartZoneMapComponent().setPinMode(isPinMode);
	    
	}

	/**
	 * Translates the given Point in place before converting, so the caller's point is changed.
	 */
	private GeoPosition pointToPosition( Point point)
	{
		final JXMapViewer map = mapKit.getMainMap();
		Rectangle bounds = map.getViewportBounds();
		point.translate(bounds.x, bounds.y);
		return map.getTileFactory().pixelToGeo(point, map.getZoom());
	}

	/**
	 * Centers the map on the rectangle's middle, then fits the zoom to its two corners, starting
	 * from zoom 1.
	 */
	private void centerOnRectangle(Rectangle rectangle)
	{
		GeoPosition center_point = pointToPosition(new Point(rectangle.x + rectangle.width/2, rectangle.y + rectangle.height/2));
		
		HashSet<GeoPosition> set = new HashSet<GeoPosition>();
		GeoPosition upper_left = pointToPosition(new Point(rectangle.x, rectangle.y));
		set.add(upper_left);
		GeoPosition bottom_right = pointToPosition(new Point(rectangle.x+rectangle.width, rectangle.y+rectangle.height));
		set.add(bottom_right);
		
		mapKit.setCenterPosition(center_point);
		mapKit.getMainMap().setZoom(1);
		mapKit.getMainMap().calculateZoomFrom(set);
	}

	/**
	 * Shows a modal error dialog on top of this page.
	 */
	public void alert(String text)
	{
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}
	
	public void unitDataChanged()
	{
		// update map elements
		repaint();
	}


	/**
	 * Only repaints the map; the account itself is not read.
	 */
	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		mapKit.getMainMap().repaint();
	}

	/**
	 * Enables the browser button only while something is selected.
	 */
	private void setStateOfButtonsWhichRequireUnitsSelected()
	{
		boolean unitsAreSelected = (selectedEntries.size() > 0);
		mapInBrowserButton.setEnabled(unitsAreSelected);
	}

	/**
	 * The dialog lists every jobsite title with the current visible set preselected. A null
	 * result, meaning the dialog was dismissed, leaves the selection unchanged.
	 */
	private void selectJobsites()
	{
		// Present a multi-select dialog listing all available jobsites
		ListSelectionDialog dialog = new ListSelectionDialog();
		String[] selections = dialog.getSelection("Select jobsites to view (Ctrl or Shift for multiple)", "Done",
			allJobsites.values()
				.stream()
                .map(j -> j.title)
                .toArray(i->new String[i]),
            visibleJobsites.values()
            	.stream()
            	.map(j -> j.title)
            	.collect( Collectors.toSet() ));

		if (selections != null)
			filterJobsites(Stream.of(selections).collect(Collectors.toList()));
	}

	/**
	 * Titles are resolved to jobsites through the first jobsite with a matching title, and unknown
	 * titles are dropped. An empty result shows every jobsite and removes the saved preference.
	 * Otherwise the valid titles are saved as a JSON string array, for example ["North","South"].
	 */
	private void filterJobsites(List<String> selections)
	{
		// Clear the old jobsite list
		visibleJobsites.clear();
	
		// Build a set of selected jobsites
		Set<String> validSelections = new HashSet<String>();
		for (String s : selections)
		{
			JobsiteMsg js = findJobsiteByTitle(s);
			if (js != null)
			{
				validSelections.add(js.title);
				visibleJobsites.put(js.jobsiteID, js);
			}
		}

		// Note that for some reason, no jobsite is like all jobsites, so we special-case it here.
		if (validSelections.isEmpty())
		{
			// nothing selected means show everything
			visibleJobsites.putAll(allJobsites);
			CommandCenter.preferences.remove("SmartZone Map Selected Jobsites");
		}
		else
		{
			// save the selected jobsites to preferences. 
			String jobsiteSelectionsPreferenceValue = new Gson().toJson(validSelections.toArray(new String[validSelections.size()]));
			CommandCenter.preferences.put("SmartZone Map Selected Jobsites", jobsiteSelectionsPreferenceValue);
		}
	}

	/**
	 * Restores the saved titles. A missing preference reads as "", which yields an empty list and
	 * so shows every jobsite.
	 */
	private void initializeVisibleJobsites()
	{
		visibleJobsites.clear();
		String preferenceString = CommandCenter.preferences.get("SmartZone Map Selected Jobsites", "");

		String[] selectionsFromPreferences = new String[0];
		if (!"".equals(preferenceString))
			selectionsFromPreferences = new Gson().fromJson(preferenceString, String[].class);
		filterJobsites(Arrays.asList(selectionsFromPreferences));
	}

	/**
	 * Returns the first jobsite with an equal title, or null. When titles repeat, later jobsites
	 * with the same title cannot be chosen.
	 */
	private JobsiteMsg findJobsiteByTitle(String title)
	{
		for (JobsiteMsg js : allJobsites.values())
			if (js.title.equals(title))
				return js;
		return null;
	}

    /**
     * The stored form of one hint: type "U" for a unit or "S" for a sensor view or provider, the
     * key name, and the arrow coordinates.
     */
    public class PositionHintJson
    {
	public String type;
	public String name;
	public int arrowX;
	public int arrowY;

	public PositionHintJson(String type, String name, int arrowX, int arrowY)
	{
	    this.type = type;
	    this.name = name;
	    this.arrowX = arrowX;
	    this.arrowY = arrowY;
	}
    }

    /**
     * Reads the current organization's hints. Types are matched ignoring case, and entries of any
     * other type are ignored.
     */
    private void readLocationHints()
	{
		powerUnitHints.clear();
		sensorViewHints.clear();
		
		String preferenceString = CommandCenter.preferences.get(POSITION_HINT_PREFERENCE_KEY+":"+currentOrganizationId, "");
		if (!"".equals(preferenceString)) {
			PositionHintJson[] jsonObject = new Gson().fromJson(preferenceString, PositionHintJson[].class);
			if (jsonObject != null) {
				for (PositionHintJson ph : jsonObject) {
					if ("U".equalsIgnoreCase(ph.type))
						powerUnitHints.put(ph.name, new Point(ph.arrowX, ph.arrowY));
					else if ("S".equalsIgnoreCase(ph.type))
						sensorViewHints.put(ph.name, new Point(ph.arrowX, ph.arrowY));
				}
			}
		}
	}

    /**
     * Overwrites the stored list for the current organization with both hint maps.
     */
    private void saveLocationHints()
    {
	List<PositionHintJson> hints = new ArrayList<>();

	for (Map.Entry<String, Point> e : powerUnitHints.entrySet())
			hints.add(new PositionHintJson("U", e.getKey(), e.getValue().x, e.getValue().y));
	for (Map.Entry<String, Point> e : sensorViewHints.entrySet())
			hints.add(new PositionHintJson("S", e.getKey(), e.getValue().x, e.getValue().y));

	CommandCenter.preferences.put(POSITION_HINT_PREFERENCE_KEY+":"+currentOrganizationId, new Gson().toJson(hints.toArray()));
    }
    
    /**
     * Sensor hints are keyed by name. When applied, the key is tried against visible sensor views,
     * then traffic-service provider ids, then partner-feed provider ids.
     */
    public void addSensorLocationHint(String name, Point arrowPosition) {
	sensorViewHints.put(name, arrowPosition);
	saveLocationHints();
	repositionComponents();
    }

    /**
     * When applied, the key is looked up in allUnitsBySolarnetId, so it must be a unit's solarnet
     * id.
     */
    public void addPowerUnitLocationHint(String name, Point arrowPosition) {
	powerUnitHints.put(name, arrowPosition);
	saveLocationHints();
	repositionComponents();
    }

    /*!
     * Recomputes the label positions; always runs on the event dispatch thread
     */
    private void repositionComponents()
    {
	// Re-posts itself onto the event dispatch thread when called elsewhere.
	if (!SwingUtilities.isEventDispatchThread()) {
	    SwingUtilities.invokeLater(this::repositionComponents);
	    return;
	}
	// The order matters. Initial positions come first (default arrows and road-facing arrows). The
	// overlap loop runs next, one label per call until it returns false. User hints then override
	// the automatic results. Unmatched units are placed last, into the space that remains.
	setInitialPositions();
	if (streetMatchingComplete) {
	    while (performOnePositionAdjustment()) {}
	}
	applyLocationHints();
	if (streetMatchingComplete) {
	    placeUnitsWithNoStreetMatch();
	}
    }

    /**
     * Wraps one of four kinds of map item so the overlap passes can treat them alike. Its bounds
     * are the visible content child's bounds offset by the map component's bounds, which gives the
     * drawn box in panel coordinates.
     */
    private class RenderedLabel
    {
	public PowerUnit unit;
	public SmartZoneSensorMapComponent sensor;
	public AbstractMapComponent mapComponent;
	public TrafficServiceProvider tsp;
	public PartnerFeedProvider pfp;
	public Component contentComponent;
	public int moveDir;
	public String description;

	/**
	 * Set for units placed by placeRemainingUnits; only these are moved into free space.
	 */
	public boolean unmatchedUnit;

	public RenderedLabel(PowerUnit unit)
	{
	    this.unit = unit;
	    this.mapComponent = unit.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = unit.getUnitName();
	}
	
	public RenderedLabel(SmartZoneSensorMapComponent sensor)
	{
	    this.sensor = sensor;
	    this.mapComponent = sensor.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = sensor.getName();
	}

	public RenderedLabel(TrafficServiceProvider tsp)
	{
	    this.tsp = tsp;
	    this.mapComponent = tsp.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = tsp.getSmartZoneMapComponent().getName();
	}
	
	public RenderedLabel(PartnerFeedProvider pfp)
	{
	    this.pfp = pfp;
	    this.mapComponent = pfp.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = pfp.getSmartZoneMapComponent().getName();
	}
	
	/**
	 * The first non-null wrapped item supplies the position.
	 */
	public GeoPosition getGeoPosition() {
	    if (unit != null) return unit.geoPosition;
	    else if (sensor != null) return sensor.getGeoPosition();
	    else if (tsp != null) return tsp.getNominalPosition();
	    else if (pfp != null) return pfp.getNominalPosition();
	    else throw new IllegalStateException("RenderedLabel "+description+" has no underlying unit");
	}

	/**
	 * For a component at (100, 50) whose content sits at (5, 10) with size 60 x 20, the result is
	 * (105, 60, 60, 20).
	 */
	public Rectangle getBounds() {
	    final Rectangle mcb = mapComponent.getBounds();
	    final Rectangle ccb = contentComponent.getBounds();
	    return new Rectangle((int)(mcb.getX() + ccb.getX()),
			  (int)(mcb.getY() + ccb.getY()),
			  (int)ccb.getWidth(), (int)ccb.getHeight());
	}

	/**
	 * The anchor point in panel pixels, computed fresh from the current zoom and viewport on every
	 * call.
	 */
	public Point2D getViewportPoint()
	{
	    Rectangle viewport = mapKit.getMainMap().getViewportBounds();
	    Point2D pixelPoint = mapKit.getMainMap().getTileFactory().geoToPixel(getGeoPosition(),
										 mapKit.getMainMap().getZoom());
	    return new Point2D.Double( pixelPoint.getX() - viewport.getX(),
		                       pixelPoint.getY() - viewport.getY());
	}
    }

	/**
	 * A sorted set of non-overlapping intervals. add widens the first overlapping extent, then
	 * sweeps the whole set merging neighbours that now overlap; intervals that only touch also
	 * merge.
	 */
	private class Extents {
		NavigableSet<Extent> extents;

		public Extents() {
			extents = new TreeSet<Extent>();
		}

		public NavigableSet<Extent> getNavigableSet() {
			return extents;
		}

		public void add(double min, double max) {
			add(new Extent(min,max));
		}

		/**
		 * Example: with {[0,10], [20,30]}, adding [8,22] widens the first to [0,22], and the sweep
		 * then merges [20,30], leaving [0,30]. An extent overlapping nothing is simply inserted.
		 */
		public void add(Extent extent) {
			if(extent.getMin() > extent.getMax())
				throw new IllegalArgumentException("extent min > max " + extent.getMin() + " --> " + extent.getMax());

			boolean foundOverlappingExtent = false;

			// Note:  This step just makes the extent we're adding cover
			// the one that is already in the set.  It doesn't actually
			// put the new extent into the set!
			for(Iterator<Extent> iter = extents.iterator(); iter.hasNext(); ) {
				Extent e = iter.next();
				if(extent.min <= e.max && extent.max >= e.min) {
					if(extent.min < e.min) {
						e.min = extent.min;
					}
					if(extent.max > e.max) {
						e.max = extent.max;
					}
					foundOverlappingExtent = true;
					break;
				}
			}
			
			if(foundOverlappingExtent) {
				/*
				 * Merge extents that now overlap into one.
				 */
				Iterator<Extent> iter = extents.iterator();
				Extent e1 = iter.next();
				while(iter.hasNext()) {
					Extent e2 = iter.next();
					if(e1.max >= e2.min) {
						if(e2.max > e1.max) {
							e1.max = e2.max;
						}
						iter.remove();
					} else {
						e1 = e2;
					}
				}
			} else {
				extents.add(extent);
			}
		}
	}

	private class LabelGroup {
		private Set<RenderedLabel>	labelSet = new HashSet<RenderedLabel>();
		private Rectangle			spanningRectangle = null;
		private int moveDir;
		
		/**
		 * The group starts as a copy of its first label's bounds and takes that label's move
		 * direction.
		 */
		public LabelGroup(RenderedLabel initialLabel) {
			labelSet.add(initialLabel);
			spanningRectangle = new Rectangle(initialLabel.getBounds()); // makes copy
			moveDir = initialLabel.moveDir;
		}

		/**
		 * With onlyMatchSameMovementDir set, labels moving in different directions never join. The
		 * spanning rectangle is a quick reject; a real overlap requires intersecting one member's
		 * bounds.
		 */
		public boolean hasOverlap(RenderedLabel rl, boolean onlyMatchSameMovementDir) {
			if(onlyMatchSameMovementDir)
				if(rl.moveDir != moveDir)
					return false;

			if(!rl.getBounds().intersects(spanningRectangle))
				return false;
			for(RenderedLabel rl2: labelSet) {
				if(rl2.getBounds().intersects(rl.getBounds())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The spanning rectangle grows to the union of all member bounds.
		 */
		public void add(RenderedLabel rl) {
			labelSet.add(rl);
			spanningRectangle = spanningRectangle.union(rl.getBounds());
		}

		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("(" + labelSet.size() + ")");
			labelSet.forEach(	rl -> result.append(" " + rl.description)	);
			result.append("   " + super.toString());
			return result.toString();
		}
	}

	/**
	 * Groups labels by position. A label joins the first cluster whose mean lies within 0.00003
	 * degrees, measured as a straight distance in latitude and longitude, which is about 3.3 m of
	 * latitude. Otherwise it starts a new cluster.
	 */
	public class GeoClusters {
		private double CLOSE_DISTANCE = 0.00003;
		/**
		 * With more clusters than this, street lookups are skipped and matching is marked complete
		 * immediately.
		 */
		private int MAX_LOOKUPS = 50;

		public class GeoCluster {
			/**
			 * A random id is used as the cluster's map key.
			 */
			public String id = UUID.randomUUID().toString();
			public GeoPosition nominalGeoPosition; 
			public List<RenderedLabel> labelList = new ArrayList<RenderedLabel>();
			public OpenStreetMapHelper.OsmRoad foundRoad;
			public boolean streetMapLookupStarted;
			public boolean streetMapLookupComplete;
			private double totalLatitude;
			private double totalLongitude;

			@Override
			public String toString() {
				String result = "";
				for(RenderedLabel rl : labelList) {
					if(rl.unit != null) {
						result += " " + rl.unit.getUnitName();
					}
					if(rl.sensor != null) {
						result += " " + rl.sensor.getName();
					}
				}
				return result;
			}

			/**
			 * Keeps running sums so the nominal position is the mean of the members. For example,
			 * labels at latitude 40.00000 and 40.00002 give 40.00001.
			 */
			public void addToCluster(RenderedLabel rl) {
				labelList.add(rl);
				totalLatitude += rl.getGeoPosition().getLatitude();
				totalLongitude += rl.getGeoPosition().getLongitude();
				nominalGeoPosition = new GeoPosition(
						totalLatitude / labelList.size(),
						totalLongitude / labelList.size());
			}

			public void applyResult() {
				
			}
		}
		private Map<String,GeoCluster> geoClusters = new HashMap<String,GeoCluster>();
		private Map<String,GeoCluster> geoClusterBySolarnetId = new HashMap<String,GeoCluster>();
		private Map<String,GeoCluster> geoClusterBySensorName = new HashMap<String,GeoCluster>();

		public GeoClusters() {
		}

		/**
		 * Empties the cluster map; the lookups by solarnet id and by sensor name keep their
		 * entries.
		 */
		public void clear() {
			geoClusters.clear();
		}

		public GeoCluster getClusterForUnit(String solarnetId) {
			return geoClusterBySolarnetId.get(solarnetId);
		}

		public GeoCluster getClusterForSensor(String sensorName) {
			return geoClusterBySensorName.get(sensorName);
		}

		public Set<Map.Entry<String, GeoCluster>> entrySet() {
			return geoClusters.entrySet();
		}

		public Collection<GeoCluster> values() {
			return geoClusters.values();
		}

		/*
		 * A rendered label is added to the geographic cluster it belongs in.
		 */
		public void add(RenderedLabel rl) {
			// The search stops at the first cluster within range, so a label between two clusters
			// joins whichever is iterated first.
			GeoCluster found = null;
			for(GeoCluster gc : geoClusters.values()) {
				if(Math.hypot(
						rl.getGeoPosition().getLatitude() - gc.nominalGeoPosition.getLatitude(),
						rl.getGeoPosition().getLongitude() - gc.nominalGeoPosition.getLongitude()) <= CLOSE_DISTANCE) // this isn't right for east/west.
				{
					found = gc;
					break;
				}
			}
			if(found != null) {
				// add to existing cluster
				found.addToCluster(rl);
			} else {
				// new cluster
				found = new GeoCluster();
				geoClusters.put(found.id, found);
				found.addToCluster(rl);
			}
			if(rl.unit != null) {
				geoClusterBySolarnetId.put(rl.unit.solarnetID,found);
			}
			if(rl.sensor != null) {
				geoClusterBySensorName.put(rl.sensor.getName(),found);
			}
		}

		/*
		 * Start the process to position the rendered labels near roads found by
		 * querying OpenStreetMap.
		 */
		public void startStreetMapLookup() {
			// Runs under the cluster map's monitor. Each cluster not yet started is marked started
			// and batched, and the batch goes to StreetMapMatcher with this page; results come
			// back through foundStreetForCluster and streetMatchingComplete. Clusters already
			// started are not queried again.
			synchronized(geoClusters) {
				if(geoClusters.values().size() > MAX_LOOKUPS) {
					streetMatchingComplete = true;
				} else {
					List<GeoCluster> lookups = new ArrayList<GeoCluster>();
					geoClusters.values().forEach(
						gc -> {
							if(!gc.streetMapLookupStarted) {
								gc.streetMapLookupStarted = true;
								lookups.add(gc);
							}
						}
					);
					new StreetMapMatcher(lookups,SmartZoneMapPage.this);
				}
			}
		}

		/**
		 * Empties each cluster's labels and sums but keeps the clusters, their ids, found roads
		 * and started flags. Until a label is added again, a cluster's nominal position stays at
		 * its old mean, so relabeling groups labels the same way as before.
		 */
		public void reset() {
			for(GeoCluster gc : geoClusters.values()) {
				gc.labelList.clear();
				gc.totalLatitude = 0;
				gc.totalLongitude = 0;
			}
		}
	}
	private List<LabelGroup> labelGroups = new ArrayList<LabelGroup>();

	/**
	 * Rebuilds the cluster memberships from the current visible units and sensors and starts
	 * lookups for new clusters. The flag is set first so processJobsites does not start this a
	 * second time.
	 */
	private void streetMapQueries() {
		/*
		 * Ask for street info and collect other info for each visible unit and sensor.
		 */
		streetMapQueryStarted = true;
		JXMapViewer mapViewer = mapKit.getMainMap();
		int mapZoom = mapViewer.getZoom();
		Rectangle viewport = mapViewer.getViewportBounds();
		renderedLabels.clear();
		geoClusters.reset();
		
		if(debug) {
			Log.info(SmartZoneMapPage.class.getSimpleName(),"zoom=" + mapZoom + "   viewport=" + viewport);
		}
		String mes = "visible units";
		// Only active units with displayable positions are clustered. Their bounds are
		// recalculated for the current zoom before the label is made.
		for(Iterator<PowerUnit> iter = visibleUnits.iterator(); iter.hasNext(); ) {
			PowerUnit unit = iter.next();
			if(!unit.isActive())
				continue;

			if(!SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition))
				continue;

			mes += "\nsnid=" + unit.solarnetID + "   name=" + unit.getUnitName() + "   class=" + unit.getClass().getName();
			Point2D viewportPoint = SmartZoneMapDrawUtil.geoToViewport(unit.geoPosition, mapKit.getMainMap());

			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(unit.getSmartZoneMapComponent());
			if(contentComponent == null) {
				Log.error(SmartZoneMapPage.class.getSimpleName(),"no content component on unit " + unit.solarnetID + "  " + unit.getUnitName() + "  " + unit.getHost());
			}
			SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, unit.getSmartZoneMapComponent(), contentComponent);

			Rectangle renderedLabelBounds = contentComponent.getBounds();
			Rectangle overallBounds = unit.getSmartZoneMapComponent().getBounds();
			renderedLabelBounds.x += overallBounds.x;
			renderedLabelBounds.y += overallBounds.y;

			RenderedLabel rl = new RenderedLabel(unit);
			geoClusters.add(rl);

		}

		mes += "\n\nvisible sensors";

		// Sensor views with displayable positions are clustered the same way as units.
		for(Map.Entry<String,SmartZoneSensorMapComponent> e : visibleSensors.entrySet()) {
			mes+= "\nname=" + e.getKey() + "  " + e.getValue();


			if(!SmartZoneMapDrawUtil.positionIsDisplayable(e.getValue().getGeoPosition()))
				continue;

			Point2D viewportPoint = SmartZoneMapDrawUtil.geoToViewport(e.getValue().getGeoPosition(), mapKit.getMainMap());
			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(e.getValue().getSmartZoneMapComponent());
			if(contentComponent == null) {
				Log.error(SmartZoneMapPage.class.getSimpleName(),"no content component on unit " + e.getKey());
			}
			SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, e.getValue().getSmartZoneMapComponent(), contentComponent);
			Rectangle renderedLabelBounds = contentComponent.getBounds();
			Rectangle overallBounds = e.getValue().getSmartZoneMapComponent().getBounds();
			renderedLabelBounds.x += overallBounds.x;
			renderedLabelBounds.y += overallBounds.y;

			RenderedLabel rl = new RenderedLabel(e.getValue());
			geoClusters.add(rl);

		}

		if(debug) {
			Log.info(SmartZoneMapPage.class.getSimpleName(),"\n\n" + mes + "\n");
		}

		geoClusters.startStreetMapLookup();
		
	}

	/**
	 * Gives every item its starting arrow. Units and sensor views get the default 20 px below
	 * their content. Providers face along their escape vector. Labels in clusters with a found
	 * road are turned to face away from that road.
	 */
	private void setInitialPositions() {
		for(PowerUnit unit : visibleUnits) {
			AbstractMapComponent mapcomp = unit.getSmartZoneMapComponent();
			if(mapcomp != null && SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition)) {
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
				Dimension dim = contentComponent.getPreferredSize();
				mapcomp.setArrowPosition(dim.width/2,dim.height + 20);
			}
		}
		for(SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
			AbstractMapComponent mapcomp = sensor.getSmartZoneMapComponent();
			if(mapcomp != null && SmartZoneMapDrawUtil.positionIsDisplayable(sensor.getGeoPosition())) {
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
				Dimension dim = contentComponent.getPreferredSize();
				mapcomp.setArrowPosition(dim.width/2,dim.height + 20);
			}
		}

		for(TrafficServiceProvider tsp : trafficSensorComponentsById.values()) {
			AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();
			Component contentComponent = null;
			if(mapcomp != null) {
				contentComponent = SmartZoneMapDrawUtil.findVisibleChild(tsp.getSmartZoneMapComponent());
			}
			// Providers need a visible content child, a displayable position and an escape vector.
			// The escape vector is added to the nominal position and projected, giving a screen
			// direction to push the label.
			if(contentComponent != null && SmartZoneMapDrawUtil.positionIsDisplayable(tsp.getNominalPosition()) && tsp.getEscapeVector() != null) {
				Rectangle viewport = mapKit.getMainMap().getViewportBounds();
				Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(tsp.getNominalPosition(), mapKit.getMainMap().getZoom());
				double x = gp_pt.getX() - viewport.x;
				double y = gp_pt.getY() - viewport.y;
				Point2D viewportPoint = new Point2D.Double(x,y);
				Dimension size = contentComponent.getPreferredSize();
				GeoPosition preferredEscapeGeo = new GeoPosition(tsp.getNominalPosition().getLatitude() + tsp.getEscapeVector().getLatitude(), tsp.getNominalPosition().getLongitude() + tsp.getEscapeVector().getLongitude());
				Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());
				preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);
				// Establish how much the vector from center of traffic icon to escape point goes out of bounds.  Then adjust it so that it will lie on the boundaries.
				double dxEscape = preferredEscapePoint.getX() - x;
				double dyEscape = preferredEscapePoint.getY() - y;
				double lengthEscape = Math.hypot(dxEscape, dyEscape);
				// The standoff is where the escape ray leaves the content box: half the width
				// scaled by length/|dx|, or half the height scaled by length/|dy|, whichever is
				// smaller. A zero component makes its term infinite, so the other one wins.
				double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
				double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
				if(standoffLength2 < standoffLength) {
					standoffLength = standoffLength2;
				}
				standoffLength += 20; // to account for size of arrow or push us away from center of traffic icon.
				double xcomp = (dxEscape / lengthEscape) * standoffLength;
				double ycomp = (dyEscape / lengthEscape) * standoffLength;
				// Example: content 100 x 40 escaping straight right (dx = 10, dy = 0) gives a
				// standoff of 50, plus 20 is 70. The arrow goes to (-20, 20), 20 px left of the
				// content, so the label sits to the right of the point.
				double xArrow = -xcomp + size.width/2; // flipped around center...
				double yArrow = -ycomp + size.height/2;
				mapcomp.setArrowPosition((int)xArrow,(int) yArrow);
			}
		}


		// Partner-feed providers are placed with the same escape-vector calculation.
		for(PartnerFeedProvider pfp : partnerFeedComponentsById.values()) {
			AbstractMapComponent mapcomp = pfp.getSmartZoneMapComponent();
			Component contentComponent = null;
			if(mapcomp != null) {
				contentComponent = SmartZoneMapDrawUtil.findVisibleChild(pfp.getSmartZoneMapComponent());
			}
			if(contentComponent != null && SmartZoneMapDrawUtil.positionIsDisplayable(pfp.getNominalPosition()) && pfp.getEscapeVector() != null) {
				Rectangle viewport = mapKit.getMainMap().getViewportBounds();
				Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(pfp.getNominalPosition(), mapKit.getMainMap().getZoom());
				double x = gp_pt.getX() - viewport.x;
				double y = gp_pt.getY() - viewport.y;
				Point2D viewportPoint = new Point2D.Double(x,y);
				Dimension size = contentComponent.getPreferredSize();
				GeoPosition preferredEscapeGeo = new GeoPosition(pfp.getNominalPosition().getLatitude() + pfp.getEscapeVector().getLatitude(), pfp.getNominalPosition().getLongitude() + pfp.getEscapeVector().getLongitude());
				Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());
				preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);
				// Establish how much the vector from center of the icon to escape point goes out of bounds.  Then adjust it so that it will lie on the boundaries.
				double dxEscape = preferredEscapePoint.getX() - x;
				double dyEscape = preferredEscapePoint.getY() - y;
				double lengthEscape = Math.hypot(dxEscape, dyEscape);
				double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
				double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
				if(standoffLength2 < standoffLength) {
					standoffLength = standoffLength2;
				}
				standoffLength += 20; // to account for size of arrow or push us away from center of the icon.
				double xcomp = (dxEscape / lengthEscape) * standoffLength;
				double ycomp = (dyEscape / lengthEscape) * standoffLength;
				double xArrow = -xcomp + size.width/2; // flipped around center...
				double yArrow = -ycomp + size.height/2;
				mapcomp.setArrowPosition((int)xArrow,(int) yArrow);
			}
		}

		// Clusters without a found road keep the defaults set above.
		for(GeoClusters.GeoCluster gc : geoClusters.values()) {
			OpenStreetMapHelper.OsmRoad road = gc.foundRoad;
			if(debug) {
				System.out.println("gc " + gc.id + "  sz=" + gc.labelList.size() + "  road=" + road);
				gc.labelList.forEach(rl -> System.out.println("   rl=" + rl.description));
				System.out.flush();
				
			}
			if(road == null)
				continue;
			for(RenderedLabel rl : gc.labelList) {
				AbstractMapComponent mapcomp = null;
				String name = null;
				if(rl.unit != null) {
					mapcomp = rl.unit.getSmartZoneMapComponent();
					name = rl.unit.getUnitName();
				}
				if(rl.sensor != null) {
					mapcomp = rl.sensor.getSmartZoneMapComponent();
					name = rl.sensor.getName();
				}

				if(mapcomp != null) {

					/* From the original geoposition of the label, find the point on the
					 * polyline closest to it: the normal point.
					 * --Determine the direction to get from the normal point to the label point.
					 * --Based on the size of the mapcomp and that direction, compute
					 *  a point on the edge of the bounding rectangle of the mapcomp in that
					 *  direction, and place the arrow there.
					 */

					GeoPosition normalPoint = OpenStreetMapHelper.normalPointOnPolyline(rl.getGeoPosition(), road.geoPoints);

					
					// The orientation runs from the nearest point on the road to the label's
					// position in degrees, with longitude as x and latitude as y, normalized to
					// unit length.
					double orientationDx = rl.getGeoPosition().getLongitude() - normalPoint.getLongitude();
					double orientationDy = rl.getGeoPosition().getLatitude() - normalPoint.getLatitude();
					double orientationLength = Math.hypot(orientationDx,orientationDy);
					
					orientationDx /= orientationLength;
					orientationDy /= orientationLength;

					Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);

					if(contentComponent == null) {
						Log.error(SmartZoneMapPage.class.getSimpleName(),"no content component on " + name);
						// With no content child, this returns from setInitialPositions entirely,
						// skipping the remaining labels, the repaint and the reset of
						// adjustmentInfo.
						return;
					}
					
					Dimension size = contentComponent.getPreferredSize();
					double limitx = size.width/2 + 20;
					double limity = size.height/2 + 20;

					// The direction is scaled to the corner radius of a box 20 px larger than half
					// the content on each side, then clipped to that box on whichever axis
					// overflows.
					double largestRadius = Math.hypot(limitx, limity);
					double xCenter = largestRadius * orientationDx;
					double yCenter = largestRadius * orientationDy;
					
					if(Math.abs(xCenter) > limitx) {
						double chopFactor = limitx / Math.abs(xCenter);
						xCenter *= chopFactor;
						yCenter *= chopFactor;
					} else if(Math.abs(yCenter) > limity) {
						double chopFactor = limity / Math.abs(yCenter);
						xCenter *= chopFactor;
						yCenter *= chopFactor;
					}
					
					// -1 times because the arrow points from center of the label back towards the center of the rl.
					// The orientation is from the center of renderedlabel to the road point.
					// so its the opposite of the arrow.
					double xArrow = -1 * xCenter + size.width/2;
					// The y term is not negated because screen y grows downward while latitude
					// grows upward. Example: a label due north of its road with 80 x 30 content
					// gives limits of 60 and 35; the y component is clipped to 35, and the arrow
					// lands at (40, 50), 20 px below the content, so the label sits above the
					// point.
					double yArrow = yCenter + size.height/2;

					// compute the screen location of rl relative to the map panel.
					Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(rl.getGeoPosition(), mapKit.getMainMap().getZoom());
					Rectangle viewport = mapKit.getMainMap().getViewportBounds();
					double x = gp_pt.getX() - viewport.x;
					double y = gp_pt.getY() - viewport.y;
					Point2D viewportPoint = new Point2D.Double(x,y);

					// After the arrow moves, recalculateBounds re-anchors the component so the
					// arrow still sits on the label's geo point.
					mapcomp.setArrowPosition((int)xArrow, (int)yArrow);
					SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
					contentComponent.repaint();
					mapcomp.repaint();
				}
			}
		}
		mapKit.getMainMap().repaint();
		// A fresh AdjustmentInfo makes the next overlap pass rebuild its label groups from these
		// new positions.
		adjustmentInfo = new AdjustmentInfo();

	}	

	/**
	 * State carried between calls of performOnePositionAdjustment. A null remainingLabelGroups
	 * means the groups are not built yet. The chain indexes track which end of the current group
	 * is processed next.
	 */
	private class AdjustmentInfo {
		List<LabelGroup> remainingLabelGroups;
		LabelGroup currentLabelGroup;
		List<RenderedLabel> labelsAsSpanningPolyline;
		boolean meetInTheMiddle = false;
		int polylineLowIndex;
		int polylineHighIndex;
		int polylineDirection;
		int polylineIndex;
		int slideDir;
		int moveDir;
	}

	/**
	 * Converts radians to degrees; π gives 180.
	 */
	public double degrees(double radians) {
		return radians * 360.0 / 2 / Math.PI;
	}

	private AdjustmentInfo adjustmentInfo = new AdjustmentInfo();
	
	/**
	 * SLIDE_GAP is the pixel gap kept when sliding labels along the chain; MOVE_GAP is the gap
	 * kept when pushing a label past an obstruction.
	 */
	static int SLIDE_GAP = 15;
	static int MOVE_GAP = 10;
	/**
	 * Move-direction codes: the axis and sign of the vector from a label's anchor point to its
	 * center.
	 */
	public static int MOVE_X_POS = 0;
	public static int MOVE_X_NEG = 1;
	public static int MOVE_Y_POS = 2;
	public static int MOVE_Y_NEG = 3;

	/**
	 * Quadtree work lists: qtCheckList holds rectangles still to test, and qtCleanList holds
	 * rectangles found free.
	 */
	List<Rectangle> qtCleanList = new ArrayList<>();
	List<Rectangle> qtCheckList = new ArrayList<>();
	
	
	/**
	 * Units not among renderedLabels had no street match, or were skipped as inactive or not
	 * displayable. Temporary labels for them are used as obstacles while the viewport is broken
	 * into free cells, and the units are then placed into those cells.
	 */
	private void placeUnitsWithNoStreetMatch()
	{
		if( debug )
			Log.info( "SmartZoneMapPage", "placing units without street match" );

		List<PowerUnit> unplacedUnits = new ArrayList<>();

		for( PowerUnit unit : visibleUnits )
		{
			boolean found = false;
			for( RenderedLabel rl : renderedLabels )
			{
				if( rl.unit == unit )
				{
					found = true;
					break;
				}
			}

			if( !found )
			{
				if( debug )
					Log.info( "SmartZoneMapPage", "checking unplaced unit " + unit.getUnitName() );
				unplacedUnits.add( unit );
			}
		}

		qtCheckList.clear();
		qtCleanList.clear();
		
		List<RenderedLabel> unplacedUnitRl = new ArrayList<>();
		
		unplacedUnits.forEach( unplacedUnit -> unplacedUnitRl.add( new RenderedLabel( unplacedUnit ) ) );
		quadTreeBreakdown( unplacedUnitRl );

		placeRemainingUnits( unplacedUnits );
	}

	
	/**
	 * Does one step of the overlap adjustment and returns true while work remains. The first call
	 * builds the label groups. Each group is ordered into a chain, a walking direction is chosen,
	 * and then each call pushes one label clear of the labels already passed.
	 */
	private boolean performOnePositionAdjustment()
	{
		if( debug )
			Log.info( "SmartZoneMapPage", "Adjust positions" );

		if( adjustmentInfo.remainingLabelGroups == null )
		{
			adjustmentInfo.remainingLabelGroups = new ArrayList<>();
			makeLabelGroupsForClustersAndDetermineMoveDirection();
			adjustmentInfo.remainingLabelGroups.addAll(labelGroups);
			adjustmentInfo.currentLabelGroup = null;
		}

		// Starting a new group: it is ordered into a chain by nearest neighbour, and groups with
		// fewer than two labels give an empty chain and are dropped.
		if( adjustmentInfo.currentLabelGroup == null )
		{
			if( adjustmentInfo.remainingLabelGroups.size() < 1 )
			{
				if( debug )
					Log.info( "SmartZoneMapPage", "done placing street map matches" );

				mapKit.getMainMap().repaint();

				return false;
			}

			adjustmentInfo.currentLabelGroup = adjustmentInfo.remainingLabelGroups.get( 0 );

			adjustmentInfo.labelsAsSpanningPolyline = orderLabelsAsPolyline( adjustmentInfo.currentLabelGroup );
			if( adjustmentInfo.labelsAsSpanningPolyline.size() <= 0 )
			{
				adjustmentInfo.remainingLabelGroups.remove( adjustmentInfo.currentLabelGroup );
				adjustmentInfo.currentLabelGroup = null;
				return true;
			}

			// The first label's move direction governs the whole group. slideDir gives which way,
			// across the move axis, the chain's last label lies relative to its first.
			adjustmentInfo.moveDir = adjustmentInfo.labelsAsSpanningPolyline.get( 0 ).moveDir;


			if(  adjustmentInfo.moveDir == MOVE_Y_NEG ||  adjustmentInfo.moveDir == MOVE_Y_POS )
			{
				adjustmentInfo.slideDir = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 )
						.getViewportPoint().getX() < adjustmentInfo.labelsAsSpanningPolyline.get( 0 ).getViewportPoint().getX() ? 1 : -1;
			}
			else
			{
				adjustmentInfo.slideDir = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 )
						.getViewportPoint().getY() < adjustmentInfo.labelsAsSpanningPolyline.get( 0 ).getViewportPoint().getY() ? 1 : -1;
			}

			adjustmentInfo.polylineIndex = 0;
			adjustmentInfo.polylineDirection = 0;
			adjustmentInfo.polylineLowIndex = 0;
			adjustmentInfo.polylineHighIndex = adjustmentInfo.labelsAsSpanningPolyline.size() - 1;

			// The chain is walked from its start by default. The direction flips when the chain
			// slants against the move by more than a 0.35 ratio of the cross-axis change to the
			// along-axis change.
			if(adjustmentInfo.polylineDirection == 0)
			{
				//check to see if first to last polyline has a lot of deviation across
				//it's major axis.
				RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get( 0 );
				RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 );

				double dx = last.getViewportPoint().getX() - first.getViewportPoint().getX();
				double dy = last.getViewportPoint().getY() - first.getViewportPoint().getY();


				if( adjustmentInfo.moveDir == MOVE_X_POS )
				{
					if( dy != 0 )
					{
						if( ( Math.abs( dx ) / Math.abs( dy ) ) > 0.35 )
						{
							if( dx < 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}
				else if( adjustmentInfo.moveDir == MOVE_X_NEG )
				{
					if( dy != 0 )
					{
						if( ( Math.abs( dx ) / Math.abs( dy ) ) > 0.35 )
						{
							if( dx > 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}
				else if( adjustmentInfo.moveDir == MOVE_Y_POS )
				{
					if( dx != 0 )
					{
						if( ( Math.abs( dy ) / Math.abs( dx ) ) > 0.35 )
						{
							if( dy < 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}
				else if( adjustmentInfo.moveDir == MOVE_Y_NEG )
				{
					if( dx != 0 )
					{
						if( ( Math.abs( dy ) / Math.abs( dx ) ) > 0.35 )
						{
							if( dy > 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}

			}


			// For horizontal moves, the nearest groups above and below are compared; gaps of 600
			// px or more count as no neighbour. The walk heads so that the chain's far end lies
			// toward the closer neighbour.
			if(adjustmentInfo.moveDir != MOVE_Y_POS &&  adjustmentInfo.moveDir != MOVE_Y_NEG)
			{
				int closeTop = closestTopObstruction( adjustmentInfo.currentLabelGroup, labelGroups );
				int closeBottom = closestBottomObstruction( adjustmentInfo.currentLabelGroup, labelGroups );

				if(closeTop >= 600)
					closeTop = Short.MAX_VALUE;

				if(closeBottom >= 600)
					closeBottom = Short.MAX_VALUE;


				RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get( 0 );
				RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 );

				double dy =  last.getViewportPoint().getY() - first.getViewportPoint().getY();

				int wantDir = 0;

				if( closeTop < closeBottom )
				{
					wantDir = -1;
				}

				if( closeBottom < closeTop )
				{
					wantDir = 1;
				}

				// With no preference and more than two labels, the walk alternates between the two
				// ends and meets in the middle.
				if(wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2 && adjustmentInfo.polylineDirection == 0 )
				{
					adjustmentInfo.meetInTheMiddle = true;
					adjustmentInfo.polylineDirection = 1;
				}

				if( wantDir != 0 )
				{
					adjustmentInfo.polylineDirection = ( wantDir == Math.signum( dy ) ) ? 1 : -1;
				}
			}
			else
			{


				int closeLeft = closestLeftObstruction( adjustmentInfo.currentLabelGroup, labelGroups );
				int closeRight = closestRightObstruction( adjustmentInfo.currentLabelGroup, labelGroups );

				if(closeLeft >= 600)
					closeLeft = Short.MAX_VALUE;

				if(closeRight >= 600)
					closeRight = Short.MAX_VALUE;


				RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get( 0 );
				RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 );

				double dx = last.getViewportPoint().getX() - first.getViewportPoint().getX();

				int wantDir = 0;

				if( closeLeft < closeRight )
				{
					wantDir = -1;
				}

				if( closeRight < closeLeft )
				{
					wantDir = 1;
				}

				if(wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2  && adjustmentInfo.polylineDirection == 0 )
				{
					adjustmentInfo.meetInTheMiddle = true;
					adjustmentInfo.polylineDirection = 1;
				}

				if( wantDir != 0 )
				{
					adjustmentInfo.polylineDirection = ( wantDir == Math.signum( dx ) ) ? 1 : -1;
				}

			}
			
			// If still undecided, the chain is walked from its start.
			if(adjustmentInfo.polylineDirection == 0) //failsafe coin toss
			{
				adjustmentInfo.polylineDirection = 1;
			}

		}

		// label ortho movement that points toward closest leading space
		if( adjustmentInfo.polylineDirection > 0 )
			adjustmentInfo.polylineIndex = adjustmentInfo.polylineLowIndex + 1;
		else
			adjustmentInfo.polylineIndex = adjustmentInfo.polylineHighIndex - 1;


		// The next label is one step inside the end being worked. Once the indexes cross, the
		// group is finished and removed.
		if( adjustmentInfo.polylineDirection > 0 && adjustmentInfo.polylineIndex > adjustmentInfo.polylineHighIndex
				|| adjustmentInfo.polylineDirection < 0 && adjustmentInfo.polylineIndex < adjustmentInfo.polylineLowIndex )
		{
			adjustmentInfo.remainingLabelGroups.remove( adjustmentInfo.currentLabelGroup );
			adjustmentInfo.currentLabelGroup = null;
			return true;
		}

		RenderedLabel myLabel = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.polylineIndex );

		NavigableSet<Extent> obstructions;
		// Obstructions are labels already passed in walking order that overlap this label on the
		// cross axis.
		if( adjustmentInfo.moveDir == MOVE_Y_NEG || adjustmentInfo.moveDir == MOVE_Y_POS )
		{
			obstructions = findVerticalObstructions( adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline );
		}
		else
		{
			obstructions = findHorizontalObstructions( adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline );
		}

		if( debug )
			System.out.println( "obstructing extents=" + obstructions.size() );

		if( obstructions.size() > 0 )
		{


			if( adjustmentInfo.moveDir == MOVE_Y_NEG || adjustmentInfo.moveDir == MOVE_Y_POS )
			{


				double arrowx = myLabel.mapComponent.getArrowPosition().getX();
				double arrowy = myLabel.mapComponent.getArrowPosition().getY();

				double move_y;
				// MOVE_Y_POS puts the label's top MOVE_GAP below the bottom of the extent with the
				// highest start; MOVE_Y_NEG puts its bottom MOVE_GAP above the top of the extent
				// with the lowest start. Example: extent [100,130] with the label's top at 110
				// gives move_y = 130 + 10 - 110 = 30.
				if( adjustmentInfo.moveDir == MOVE_Y_POS )
				{
					Extent e = obstructions.descendingIterator().next();
					move_y = e.max + MOVE_GAP - myLabel.getBounds().getY();
				}
				else
				{
					Extent e = obstructions.iterator().next();
					move_y = e.min - MOVE_GAP - myLabel.getBounds().getHeight() - myLabel.getBounds().getY();
				}

				// Moving the arrow up by move_y shifts the label down by the same amount, because
				// recalculateBounds keeps the arrow on the geo point.
				myLabel.mapComponent.setArrowPosition( (int) arrowx, (int) ( arrowy - move_y ) );
				SmartZoneMapDrawUtil.recalculateBounds( myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent );
				Rectangle bounds = myLabel.getBounds();
				bounds.y += move_y;

				int start;
				int end;
				int increment;
				
				// The labels already passed are then walked back from this label toward the chain
				// end they came from.
				if( adjustmentInfo.polylineDirection > 0 )
				{
					start = adjustmentInfo.polylineIndex - 1;
					end = -1;
					increment = -1;
				}
				else
				{
					start = adjustmentInfo.polylineIndex + 1;
					end = adjustmentInfo.labelsAsSpanningPolyline.size();
					increment = 1;
				}

				// Each passed label that crowds the moved label's center on the slide axis is slid
				// to keep SLIDE_GAP from that center, then becomes the reference for the next one.
				int slideDir = adjustmentInfo.polylineDirection > 0 ? adjustmentInfo.slideDir : -adjustmentInfo.slideDir;
				
				for( int i = start; i != end; i += increment )
				{
					RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get( i );

					if( slideDir < 0 )
					{
						if( rl.getBounds().getX() + rl.getBounds().getWidth() + SLIDE_GAP >= myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 )
						{
							double move_x = myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 - SLIDE_GAP - rl.getBounds().getWidth()
									- rl.getBounds().getX();
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) ( arrowx - move_x ), (int) arrowy );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.x += move_x;
						

							myLabel = rl;
						}

					}
					else if( slideDir > 0 )
					{
						if( rl.getBounds().getX() - SLIDE_GAP <= myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 )
						{
							double move_x = rl.getBounds().getX() - SLIDE_GAP - ( myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 );
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) ( arrowx + move_x ), (int) arrowy );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.x -= move_x;						
							myLabel = rl;
						}
					}
				}
			}

			else
			{

				// The horizontal case mirrors the vertical one: push along x past the extremal
				// obstruction, then slide the passed labels along y.
				double arrowx = myLabel.mapComponent.getArrowPosition().getX();
				double arrowy = myLabel.mapComponent.getArrowPosition().getY();

				double move_x;
				if( adjustmentInfo.moveDir == MOVE_X_POS )
				{
					Extent e = obstructions.descendingIterator().next();
					move_x = e.max + MOVE_GAP - myLabel.getBounds().getX();
				}
				else
				{
					Extent e = obstructions.iterator().next();
					move_x = e.min - MOVE_GAP - myLabel.getBounds().getWidth() - myLabel.getBounds().getX();
				}

				myLabel.mapComponent.setArrowPosition( (int) ( arrowx - move_x ), (int) arrowy );
				SmartZoneMapDrawUtil.recalculateBounds( myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent );

				Rectangle bounds = myLabel.getBounds();
				bounds.x += move_x;

				int start;
				int end;
				int increment;
				
				if( adjustmentInfo.polylineDirection > 0 )
				{
					start = adjustmentInfo.polylineIndex - 1;
					end = -1;
					increment = -1;
				}
				else
				{
					start = adjustmentInfo.polylineIndex + 1;
					end = adjustmentInfo.labelsAsSpanningPolyline.size();
					increment = 1;
				}

				int slideDir = adjustmentInfo.polylineDirection > 0 ? adjustmentInfo.slideDir : -adjustmentInfo.slideDir;
				
				for( int i = start; i != end; i += increment )
				{
					RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get( i );

					if( slideDir < 0 )
					{
						if( rl.getBounds().getY() + rl.getBounds().getHeight() + SLIDE_GAP >= myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 )
						{
							double move_y = myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 - SLIDE_GAP - rl.getBounds().getHeight()
									- rl.getBounds().getY();
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) arrowx, (int) ( arrowy - move_y ) );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.y += move_y;

							myLabel = rl;
						}

					}
					else if( slideDir > 0 )
					{
						if( rl.getBounds().getY() - SLIDE_GAP <= myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 )
						{
							double move_y = -( rl.getBounds().getY() - SLIDE_GAP - ( myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 ) );
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) arrowx, (int) ( arrowy - move_y ) );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.y -= move_y;

							myLabel = rl;
						}
					}
				}
			}

		}

		// Narrows the unprocessed range from the end just handled.
		if( adjustmentInfo.polylineDirection > 0 )
			adjustmentInfo.polylineLowIndex++;
		else
			adjustmentInfo.polylineHighIndex--;

		// In meet-in-the-middle mode the next call works from the other end.
		if(adjustmentInfo.meetInTheMiddle)
		{
			adjustmentInfo.polylineDirection = -adjustmentInfo.polylineDirection;
		}
		
		return true;
	}

	/**
	 * Considers groups that overlap vertically (edges inclusive) and whose left edge is not left
	 * of this group's left edge. The result is the smallest gap from this group's right edge to
	 * their left edge, negative when they overlap, or Short.MAX_VALUE (32767) when there is none.
	 * Example: this group spans x 100 to 200 and another starts at 250, giving 50.
	 */
	Integer closestRightObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
		int min_x = lg.spanningRectangle.x;
		int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.y > max_y )
				continue;

			if( compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y )
				continue;

			if( compGroup.spanningRectangle.x < min_x )
			{
				continue;
			}

			if( compGroup.spanningRectangle.x - max_x < result )
			{
				result = compGroup.spanningRectangle.x - max_x;
			}

		}

		return result;
	}

	/**
	 * Mirror image: groups whose left edge is not right of this group's left edge, measuring from
	 * their right edge to this group's left edge.
	 */
	Integer closestLeftObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
		int min_x = lg.spanningRectangle.x;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.y > max_y )
				continue;

			if( compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y )
				continue;

			if( compGroup.spanningRectangle.x > min_x )
				continue;

			if( min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width < result )
			{
				result = min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width;
			}

		}

		return result;
	}

	/**
	 * Groups that overlap horizontally and start no higher than this group; the gap runs from this
	 * group's bottom to their top.
	 */
	Integer closestBottomObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
		int min_x = lg.spanningRectangle.x;
		int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.x > max_x )
				continue;

			if( compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x )
				continue;

			if( compGroup.spanningRectangle.y < min_y )
				continue;

			if( compGroup.spanningRectangle.y - max_y < result )
			{
				result = compGroup.spanningRectangle.y - max_y;
			}

		}

		return result;
	}

	/**
	 * Groups that overlap horizontally and start no lower than this group; the gap runs from their
	 * bottom to this group's top.
	 */
	Integer closestTopObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int min_x = lg.spanningRectangle.x;
		int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.x > max_x )
				continue;

			if( compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x )
				continue;

			if( compGroup.spanningRectangle.y > min_y )
			{
				continue;
			}

			if( min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height < result )
			{
				result = min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height;
			}
		}
		return result;
	}

	/**
	 * Sets the fallback recenter extent from two corner points.
	 */
	static
	{
		northAmericaDefaultZoom.addLocations(
		new GeoPosition(21.82, -127.47),
		new GeoPosition(49.87, -61.51));
	}
	
	/**
	 * Collects the vertical extents of the labels that overlap the reference label horizontally,
	 * iterating in the given direction (1 or -1) up to the reference index. Overlapping extents
	 * are merged.
	 */
	NavigableSet<Extent> findVerticalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
	{
	  TreeSet<Extent> extents = new TreeSet<>();
		Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
		// Scans from the chain start on the walking side up to, but not including, the reference
		// label.
		int start = (dir > 0) ? 0 : labels.size() - 1;
		for (int i = start; i != referenceIndex; i += dir)
		{
			Rectangle bounds2 = labels.get(i).getBounds();
			if ((bounds2.getX() >= (referenceBounds.getX() + referenceBounds.getWidth())) ||
					(bounds2.getX() + bounds2.getWidth() <= referenceBounds.getX()))
			{
				// no x overlap
				continue;
				
			}
			double min = bounds2.getY();
			double max = min + bounds2.getHeight();
			// Each obstruction widens only the first extent it overlaps. Unlike Extents.add, no
			// sweep follows, so two widened extents can end up overlapping each other in the set.
			boolean foundOverlappingExtent = false;
			Iterator<Extent> iter = extents.iterator();
			while (iter.hasNext())
			{
				Extent e = iter.next();
				if ((min <= e.max) && (max >= e.min))
				{
					if (min < e.min)
					{
						e.min = min;
					}
					if (max > e.max)
					{
						e.max = max;
					}
					foundOverlappingExtent = true;
					break;
				}
			}
			if ( ! foundOverlappingExtent)
			{
				extents.add(new Extent(min, max));
			}
		}
		return extents;
	}

		/**
		 * The same scan with the axes swapped, using Extents so overlapping intervals are fully
		 * merged.
		 */
		NavigableSet<Extent> findHorizontalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
		{
		  Extents extents = new Extents();
			Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
			int start = (dir > 0) ? 0 : labels.size() - 1;
			for (int i = start; i != referenceIndex; i += dir)
			{
				Rectangle bounds2 = labels.get(i).getBounds();
				if ((bounds2.getY() >= (referenceBounds.getY() + referenceBounds.getHeight())) ||
						(bounds2.getY() + bounds2.getHeight() <= referenceBounds.getY()))
				{
					// no y overlap
					continue;
					
				}
				double min = bounds2.getX();
				double max = min + bounds2.getWidth();
				extents.add(min, max);
			}
			return extents.getNavigableSet();
		}


	/**
	 * Replaces renderedLabels and labelGroups with fresh lists. Only cluster labels with a found
	 * road are included, and units must also be active and displayable; providers are added when
	 * they should be shown. Each label's move direction follows the dominant axis of the vector
	 * from its anchor to its center, and a tie goes to the x axis.
	 */
	private void makeLabelGroupsForClustersAndDetermineMoveDirection() 
	{
		if (debug)
		  Log.info("SmartZoneMapPage", "Make Label Groups");
		renderedLabels = new ArrayList<>();
		labelGroups = new ArrayList<>();
		for (GeoClusters.GeoCluster gc : geoClusters.values())
		{
			OpenStreetMapHelper.OsmRoad road = gc.foundRoad;
			if (road == null)
				continue;
			for (RenderedLabel rl : gc.labelList)
			{
				AbstractMapComponent mapcomp = null;
				if ( rl.unit != null )
				{
				  if (!rl.unit.isActive() || !SmartZoneMapDrawUtil.positionIsDisplayable(rl.unit.geoPosition)) 
				  {
					continue;
				  }
				  mapcomp = rl.unit.getSmartZoneMapComponent(); // fix this with a base class
				  

				}
				if ( rl.sensor != null )
				{
				  if (!SmartZoneMapDrawUtil.positionIsDisplayable(rl.sensor.getGeoPosition())) 
				  {
					continue;
				  }
				  mapcomp = rl.sensor.getSmartZoneMapComponent(); // fix this with a base class
				}


					
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				Rectangle renderedLabelBounds = rl.getBounds();
				// recalculate move direction
				double xc = renderedLabelBounds.getX() + renderedLabelBounds.getWidth() / 2d;
				double yc = renderedLabelBounds.getY() + renderedLabelBounds.getHeight() / 2d;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				// Example: a center 30 px right of and 50 px below the anchor gives MOVE_Y_POS.
				if (Math.abs(yvec) > Math.abs(xvec))
				{
					if (yvec > 0)
						moveDir = MOVE_Y_POS;
					else
						moveDir = MOVE_Y_NEG;
				}
				else
				{
					if (xvec > 0)
						moveDir = MOVE_X_POS;
					else
						moveDir = MOVE_X_NEG;
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
			}
		}


		// add sensors
		for ( TrafficServiceProvider tsp : trafficSensorComponentsById.values() )
		{
				AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();

				// Traffic-service providers are added when shown, with their move direction
				// computed the same way.
				if ( !tsp.shouldShowUnit() ) continue;
				RenderedLabel rl = new RenderedLabel(tsp);
					
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild( mapcomp );
				SmartZoneMapDrawUtil.recalculateBounds( viewportPoint, mapcomp, contentComponent );
				Rectangle renderedLabelBounds = rl.getBounds();
				// recalculate move direction
				double xc = renderedLabelBounds.getX() + renderedLabelBounds.getWidth() / 2d;
				double yc = renderedLabelBounds.getY() + renderedLabelBounds.getHeight() / 2d;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if (Math.abs(yvec) > Math.abs(xvec))
				{
					if (yvec > 0)
						moveDir = MOVE_Y_POS;
					else
						moveDir = MOVE_Y_NEG;
				}
				else
				{
					if (xvec > 0)
						moveDir = MOVE_X_POS;
					else
						moveDir = MOVE_X_NEG;
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
			}

		// add partnerfeeds
		for ( PartnerFeedProvider pfp : partnerFeedComponentsById.values() )
		{
				AbstractMapComponent mapcomp = pfp.getSmartZoneMapComponent();

				// Partner-feed providers are handled the same way.
				if ( !pfp.shouldShowUnit() ) continue;
				RenderedLabel rl = new RenderedLabel(pfp);
					
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild( mapcomp );
				SmartZoneMapDrawUtil.recalculateBounds( viewportPoint, mapcomp, contentComponent );
				Rectangle renderedLabelBounds = rl.getBounds();
				// recalculate move direction
				double xc = renderedLabelBounds.getX() + renderedLabelBounds.getWidth() / 2d;
				double yc = renderedLabelBounds.getY() + renderedLabelBounds.getHeight() / 2d;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if (Math.abs(yvec) > Math.abs(xvec))
				{
					if (yvec > 0)
						moveDir = MOVE_Y_POS;
					else
						moveDir = MOVE_Y_NEG;
				}
				else
				{
					if (xvec > 0)
						moveDir = MOVE_X_POS;
					else
						moveDir = MOVE_X_NEG;
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
			}



		makeLabelGroups(true);
	}

	/**
	 * A single pass over renderedLabels. A label overlapping one group joins it; a label
	 * overlapping several groups merges them all into a new group; otherwise it starts its own
	 * group. For example, separate labels A and B form two groups, and a label C overlapping both
	 * yields a single group {C, A, B}.
	 */
	private void makeLabelGroups(boolean onlyMatchSameMovementDir)
	{
		labelGroups.clear();
		for (RenderedLabel rl: renderedLabels)
		{
		  ArrayList<LabelGroup> matchingGroups = new ArrayList<>();
			for (LabelGroup g : labelGroups)
			{
				if (g.hasOverlap(rl, onlyMatchSameMovementDir))
				{
					matchingGroups.add(g);
				}
			}
			if (matchingGroups.size() == 1)
			{
				matchingGroups.get(0).add(rl);
			}
			else if ((matchingGroups.size() > 1))
			{
				// merge all matching groups into a new group
				LabelGroup lg = new LabelGroup(rl);
				matchingGroups.forEach(lg2 -> { 
					lg2.labelSet.forEach(rl2 -> lg.add(rl2)); 
					labelGroups.remove(lg2); });
				labelGroups.add(lg);
			}
			else
			{
				labelGroups.add(new LabelGroup(rl));
			}
		}
		if (debug)
		{
			showLabelGroups();
		}
	}

	/**
	 * Logs every group's size and member names, for debugging.
	 */
	private void showLabelGroups()
	{
		StringBuffer mes = new StringBuffer("Label Groups:");
		for (LabelGroup lg : labelGroups)
		{
			mes.append("\n"+lg);
		}
		Log.info("SmartZoneMapPage", "\n\n\n" + mes +"\n");
	}

	/**
	 * Returns the anchor points of the group's labels in chain order.
	 */
	private List<Point2D> makeSpanningPolyline(LabelGroup lg)
	{
		// given a single label group, try to order it sequentially
		List<Point2D> points = new ArrayList<>();
		orderLabelsAsPolyline(lg).forEach(l ->points.add(l.getViewportPoint()));
		return points;
	}

	/**
	 * Greedy chain ordering. The closest pair seeds the chain, then the remaining label nearest to
	 * either end is attached there. Groups of zero or one label return an empty list.
	 */
	private List<RenderedLabel> orderLabelsAsPolyline(LabelGroup lg)
	{
	  List<RenderedLabel> labels = new ArrayList<>();
		if (lg.labelSet.size() < 2)
			return labels;
		final class Temp
		{
			public RenderedLabel rl1;
			public RenderedLabel rl2;
			public RenderedLabel rl3;
			public RenderedLabel rl4;
			/**
			 * Example: labels at x = 0, 10, 25 and 60 on one line seed the pair (0, 10), in either
			 * order depending on set iteration; 25 then joins at the 10 end and 60 after it.
			 */
			public double mindist = 100000000;
			public List<RenderedLabel> remainingItems = new ArrayList<>();
		};
		Temp temp = new Temp();
		
		// start with the closest pair of labels
		lg.labelSet.forEach(startCandidate -> lg.labelSet.forEach(endCandidate -> 
		{
			if (endCandidate != startCandidate)
			{
				double d = Math.hypot(
						endCandidate.getViewportPoint().getX() - startCandidate.getViewportPoint().getX(),
								endCandidate.getViewportPoint().getY() - startCandidate.getViewportPoint().getY());
				if (d < temp.mindist)
				{
					temp.mindist = d;
					temp.rl1 = startCandidate;
					temp.rl2 = endCandidate;
				}
			}
		}));
		labels.add(temp.rl1);
		labels.add(temp.rl2);
		lg.labelSet.forEach(rl -> 
		{
			if ((rl != temp.rl1) && (rl != temp.rl2))
				temp.remainingItems.add(rl);
		});

		// expand the poly line from either end until all points are exhausted
		while (temp.remainingItems.size() > 0)
		{
			temp.mindist = 100000000;
			
			temp.remainingItems.forEach(rl ->
			{
				double dist = Math.hypot(temp.rl1.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl1.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl1;
					temp.rl4 = rl;
				}
				dist = Math.hypot(temp.rl2.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl2.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl2;
					temp.rl4 = rl;
				}

			});
			if (temp.rl3 == temp.rl1)
			{
				labels.add(0, temp.rl4);
				temp.rl1 = temp.rl4;
			}
			else if (temp.rl3 == temp.rl2)
			{
				labels.add(temp.rl4);
				temp.rl2 = temp.rl4;
			}
			temp.remainingItems.remove(temp.rl4);
		}
		return labels;
	}

	/**
	 * Rectangles whose half-width would fall under 120 px are not split further. Free rectangles
	 * smaller than 30 px on either side are discarded.
	 */
	private static final int SMALLEST_WIDTH_TO_SPLIT = 120;
	public static final int MIN_FREE_SIZE_TO_ADD = 30;

	/**
	 * The viewport is moved to the origin so cells are in panel coordinates, then the checks
	 * repeat until no rectangles remain.
	 */
	private void quadTreeBreakdown(List<RenderedLabel> otherLabels)
	{
		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		viewport.x = 0;
		viewport.y = 0;

		splitRectangle(viewport);
		while (checkRectangle(otherLabels))
		{
		}
	}

	/**
	 * Adds the four quadrants. Below the size limit nothing is added, so a conflicting small cell
	 * is simply dropped. Example: a 1000 x 800 viewport splits to 500 x 400, then 250 x 200, then
	 * 125 x 100, and stops there because the next half-width, 62.5, is under 120.
	 */
	private void splitRectangle(Rectangle rect)
	{
		double w = rect.getWidth() / 2;
		double h = rect.getHeight() / 2;
		
		if (w < SMALLEST_WIDTH_TO_SPLIT)
			return;

		qtCheckList.add(new Rectangle((int)rect.getX(), (int)rect.getY(), (int)w, (int)h));
		qtCheckList.add(new Rectangle((int)(rect.getX() + w), (int)rect.getY(), (int)w, (int)h));
		qtCheckList.add(new Rectangle((int)rect.getX(), (int)(rect.getY() + h), (int)w, (int)h));
		qtCheckList.add(new Rectangle((int)(rect.getX() + w), (int)(rect.getY() + h), (int)w, (int)h));
	}

	/**
	 * Each rectangle is removed as it is tested. A rectangle touching any placed label's bounds or
	 * anchor, or containing an unplaced unit's anchor, is split, and the iterator restarts because
	 * splitRectangle changed the list. Clear rectangles go to the clean list. This returns false
	 * only once the check list is empty.
	 */
	private boolean checkRectangle(List<RenderedLabel> otherLabels)
	{
		if (qtCheckList.size() < 1)
			return false; // stop the while

		Iterator<Rectangle> iter = qtCheckList.iterator();
		while (iter.hasNext())
		{
			Rectangle r = iter.next();
			iter.remove();
			boolean foundConflict = false;
			for (RenderedLabel l : renderedLabels)
			{
				if (l.getBounds().intersects(r) || r.contains(l.getViewportPoint()))
				{
					foundConflict = true;
					splitRectangle(r);
					iter = qtCheckList.iterator();
					break;
				}
			}
			if ( ! foundConflict )
			{
				for ( RenderedLabel rl : otherLabels )
				{
					if ( r.contains(rl.getViewportPoint()) )
					{
						foundConflict = true;
						splitRectangle(r);
						iter = qtCheckList.iterator();
						break;
					}
				}
			}

				

			if (!foundConflict)
			{
				qtCleanList.add(r);
			}
		}
		return true;
	}

	/**
	 * Gives each unplaced unit a label at its default bounds and regroups every label regardless
	 * of direction. Only unmatched labels in groups of two or more (that is, overlapping
	 * something) and with their anchor inside the viewport are moved into the nearest free cell.
	 */
	private void placeRemainingUnits(List<PowerUnit> unplacedUnits)
	{
		for (PowerUnit u : unplacedUnits)
		{
			RenderedLabel rl = new RenderedLabel(u);
			rl.unmatchedUnit = true;
			SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), u.getSmartZoneMapComponent(), SmartZoneMapDrawUtil.findVisibleChild(u.getSmartZoneMapComponent()));
			renderedLabels.add(rl);
		}
		if (debug)
		{
			System.out.println("groups with unplaced labels");
			System.out.flush();
		}
		makeLabelGroups(false);
		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		viewport.x = 0;
		viewport.y = 0;
		for (LabelGroup lg : labelGroups)
		{
			if (lg.labelSet.size() < 2)
				continue;
			for (RenderedLabel rl : lg.labelSet)
			{
				if ( !rl.unmatchedUnit )
					continue;
				Point2D vp = SmartZoneMapDrawUtil.geoToViewport(rl.getGeoPosition(), mapKit.getMainMap());
				if (!viewport.contains(vp))
					continue;
				
				Rectangle r = findClosestFreeSpace(rl.getViewportPoint(), rl.getBounds());
				if (r != null)
					moveToFreeSpace(rl.getViewportPoint(), rl, r);
			}
		}
	}

	// Only adds free rectangles that are at least the minimum size in both dimensions.
	private void addToCleanList(double x, double y, double w, double h)
	{
		// Example: a leftover strip of 200 x 20 is dropped because 20 is under 30.
		if ((w < MIN_FREE_SIZE_TO_ADD) || (h < MIN_FREE_SIZE_TO_ADD))
			return;
		qtCleanList.add(new Rectangle((int)x, (int)y, (int)w, (int)h));
	}





	/** Move a rendered item to a free space that's closest to the given point and can contain the given rectangle */
	private void moveToFreeSpace(Point2D p, RenderedLabel rl, Rectangle dest) {
		// Each region case puts the label against the matching corner or edge of the destination,
		// as close to the anchor as fits. The destination is removed from the clean list and its
		// leftover strips are added back. A region with no case (such as 4) throws.
		int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), p.getY(), dest);
		double xnew = rl.getViewportPoint().getX();
		double ynew = rl.getViewportPoint().getY();
		switch(region) {
		case 0:
			xnew = dest.getX();
			ynew = dest.getY();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 1:
			ynew = dest.getY();
			qtCleanList.remove(dest);
			if (p.getX() - rl.getBounds().getWidth()/2 < dest.getX()) {
				xnew = dest.getX();
				addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else if (p.getX() + rl.getBounds().getWidth()/2 > dest.getX() + dest.getWidth()) {
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else {
				xnew = p.getX() - rl.getBounds().getWidth()/2;
				addToCleanList(dest.getX(), dest.getY(), xnew - dest.getX(), rl.getBounds().getHeight());
				addToCleanList(xnew+rl.getBounds().getWidth(), dest.getY(), dest.getX() + dest.getWidth() - (xnew+rl.getBounds().getWidth()), rl.getBounds().getHeight());
			}
			addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 2:
			xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
			ynew = dest.getY();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 3:
			xnew = dest.getX();
			qtCleanList.remove(dest);
			if (p.getY() - rl.getBounds().getHeight()/2 < dest.getY()) {
				ynew = dest.getY();
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else if (p.getY() + rl.getBounds().getHeight()/2 > dest.getY() + dest.getHeight()) {
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else {
				ynew = p.getY() - rl.getBounds().getHeight()/2;
				addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
				addToCleanList(dest.getX(), ynew+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - ynew - rl.getBounds().getHeight());
			}
			addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), dest.getHeight());
			break;
		case 5:
			xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
			qtCleanList.remove(dest);
			if (p.getY() - rl.getBounds().getHeight()/2 < dest.getY()) {
				ynew = dest.getY();
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else if (p.getY() + rl.getBounds().getHeight()/2 > dest.getY() + dest.getHeight()) {
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else {
				ynew = p.getY() - rl.getBounds().getHeight()/2;
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), ynew + rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - ynew - rl.getBounds().getHeight());
			}
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), dest.getHeight());
			break;
		case 6:
			xnew = dest.getX();
			ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 7:
			ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
			qtCleanList.remove(dest);
			if (p.getX() - rl.getBounds().getWidth()/2 < dest.getX()) {
				xnew = dest.getX();
				addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else if (p.getX() + rl.getBounds().getWidth()/2 > dest.getX() + dest.getWidth()) {
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else {
				xnew = p.getX() - rl.getBounds().getWidth()/2;
				addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), xnew - dest.getX(), rl.getBounds().getHeight());
				addToCleanList(xnew+rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getX() + dest.getWidth() - (xnew+rl.getBounds().getWidth()), rl.getBounds().getHeight());
			}
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 8:
			xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
			ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			break;
		default:
			Log.error("SmartZoneMapPage", "unexpected region " + region);
			throw new RuntimeException("unexpected region " + region);
		}

		// The arrow is the anchor minus the label's new top-left corner. Example: anchor (300,
		// 200) and a new corner at (350, 120) give the arrow (-50, 80).
		rl.mapComponent.setArrowPosition((int)(p.getX() - xnew), (int)(p.getY() - ynew));
		SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	}





	/** find the closest free space in the quadtree */
	private Rectangle findClosestFreeSpace(Point2D p, Rectangle r) {
		// Only cells at least as large as the label are considered. Distance is measured per
		// region to the nearest corner or edge. Cells closer than 20 px are skipped, and a region
		// with no case keeps 1000000000, which is above the starting 100000000 and so is never
		// chosen.
		double dist = 100000000;
		Rectangle result = null;
		for (Rectangle r2: qtCleanList) {
			if (r2.getWidth() < r.getWidth() || r2.getHeight() < r.getHeight()) continue;
			int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), r.getY(), r2);
			double d2 = 1000000000;
			switch(region) {
			case 0:
				d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() - p.getY());
				break;
			case 1:
				d2 = r2.getY() - p.getY();
				break;
			case 2:
				d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - r2.getY());
				break;
			case 3:
				d2 = r2.getX() - p.getX();
				break;
			case 5:
				d2 = p.getX() - (r2.getX() + r2.getWidth());
				break;
			case 6:
				d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() + r2.getHeight() - p.getY());
				break;
			case 7:
				d2 = p.getY() - (r2.getY() + r2.getHeight());
				break;
			case 8:
				d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - (r2.getY() + r2.getHeight()));
				break;
			}
			if (d2 < dist && d2 >= 20.0) {
				dist = d2;
				result = r2;
			}
		}
		return result;
	}




	/**
	 * Returns true if any other rendered label's bounds intersect this one's.
	 */
	private boolean hasOverlap(RenderedLabel rl) {
		for (RenderedLabel rl2: renderedLabels) {
			if (rl2 == rl) continue;
			if (rl2.getBounds().intersects(rl.getBounds())) return true;
		}
		return false;
	}





	/**
	 * Unit hints are looked up by solarnet id. Sensor hints try visible sensor views, then
	 * traffic-service providers, then partner-feed providers, and the first match wins. For
	 * providers the bounds are recalculated at once when a rendered label exists for them.
	 */
	private void applyLocationHints() {
		for (Map.Entry<String, Point> e: powerUnitHints.entrySet()) {
			PowerUnit unit = allUnitsBySolarnetId.get(e.getKey());

			if(debug) Log.info("SmartZoneMapPage", "unit hint " + e.getKey() + " " + (unit != null ? unit.getUnitName() : "null") + e.getValue());

			if (unit != null) {
				unit.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
			}
		}
		for (Map.Entry<String, Point> e: sensorViewHints.entrySet()) {
			SmartZoneSensorMapComponent sensor = visibleSensors.get(e.getKey());
			if(debug) Log.info("SmartZoneMapPage", "sensor hint " + e.getKey() + " " + (sensor != null ? sensor.getName() : "null") + e.getValue());
			boolean found = false;
			if (sensor != null) {
				found = true;
				sensor.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
			}
			if (!found) {
				TrafficServiceProvider tsp = trafficSensorComponentsById.get(e.getKey());
				if (tsp != null) {
					found = true;
					tsp.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
					RenderedLabel foundrl = null;
					for (RenderedLabel rl: renderedLabels) {
						if (rl.tsp == tsp) { foundrl = rl; break; }
					}
					if (foundrl != null) {
						System.out.println("\n\nfoundrl=" + foundrl + "\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), tsp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
			if (!found) {
				PartnerFeedProvider pfp = partnerFeedComponentsById.get(e.getKey());
				if (pfp != null) {
					found = true;
					pfp.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
					RenderedLabel foundrl = null;
					for (RenderedLabel rl: renderedLabels) {
						if (rl.pfp == pfp) { foundrl = rl; break; }
					}
					if (foundrl != null) {
						System.out.println("\n\nfoundrl=" + foundrl + "\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), pfp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
		}

	}




	/**
	 * Always reports no uncommitted changes to the tab container, whatever the state of the
	 * traffic-service and partner-feed rows.
	 */
	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}
}
