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

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
	private boolean streetMatchingComplete = false;

	private JComponent trafficServiceInstanceContainer;
	private JComponent partnerFeedInstanceContainer;

	private List<RenderedLabel> renderedLabels = new ArrayList<>();

	private GeoClusters geoClusters = new GeoClusters();

	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "SmartZoneMapPage";

	/**
	 * Orders extents by min, then by max; equal mins and maxes compare as 0.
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

		@Override
		public int compareTo(Extent o)
		{
			// NaN values compare as greater than everything, since every comparison with them is
			// false.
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

	private static boolean debug = false;
	
	private static final long FULL_SOURCE_RELOAD_TIME = 15 * 60 * 1000; // 15 minutes.
	
	private static final String JOBSITE_SELECTIONS_PREFERENCE_KEY = "SmartZone Map Selected Jobsites";
	private static final String HIGHLIGHT_JOBSITES_PREFERENCE_KEY = "SmartZone Map Highlight Jobsites";
	private static final String HIGHLIGHT_SPEEDS_PREFERENCE_KEY = "SmartZone Map Highlight Speeds";
	private static final String TRAFFIC_SERVICE_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Traffic Service Manager Toggle Button";
	private static final String PARTNER_FEED_MANAGER_TOGGLE_PREFERENCE_KEY = "SmartZone Map Partner Feed Manager Toggle Button";
	public static final String HIGHLIGHT_SPEEDS_DATA_MSG_KEY = "SmartZone Map Highlight Speeds Data Message";
	private static final String SHOW_ALL_UNITS_PREFERENCE_KEY = "SmartZone Map Show All Units";
	
	private String currentOrganizationId;

	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<String, PowerUnit>();
	private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<String, PowerUnit>();

	private Set<PowerUnit> visibleUnits = new HashSet<PowerUnit>();
	private HashMap<String,PowerUnitMessageBoard> messageBoards = new HashMap<>();
	private HashMap<String,PowerUnitArrowBoard> arrowBoards = new HashMap<>();
	private HashMap<String,PowerUnitRadarSpeedTrailer> rsts = new HashMap<>();
	private HashMap<String,PowerUnitCamera> cameras = new HashMap<>();
	private HashMap<String,PowerUnitCamera> attachedCameras = new HashMap<>();
	private HashMap<String,PowerUnitSolarCommSensor> solarCommSensors = new HashMap<>();
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
	private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<>();
	private Map<String, List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<>();
	private Map<String, String> sensorsBySolarnetId = new HashMap<>();

	private List<SourceMapData> visibleSources = new ArrayList<SourceMapData>();
	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();
	private Map<String, SmartZoneSensorMapComponent> independentSensorViews = new HashMap<>();

	private boolean haveUnits;
	private boolean haveSensors;
	private boolean haveJobsites;
	private boolean streetMapQueryStarted;

	private Map<String, Point> powerUnitHints = new HashMap<String, Point>();
	private Map<String, Point> sensorViewHints = new HashMap<>();

	private long fullSourceReloadTime = -1;

	ArrayList<Object> selectedEntries = new ArrayList<Object>(64);

	private final HashMap<String, MsgJobsiteList.JobsiteMsg> allJobsites = new HashMap<>();
	private final HashMap<String, MsgJobsiteList.JobsiteMsg> visibleJobsites = new HashMap<>();
	private final HashMap<String, Set<GeoPosition>> jobsiteLocations = new HashMap<>();
	
	private final Object collectionProcessingLock = new Object();

	CommandCenter controlCenter;

	public JXMapKit mapKit;

	DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);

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

	private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	private MapMouseListener mouse_listener = new MapMouseListener();
	private Point currentMousePosition = null;
	private Point newPointForPolyline = null;

	public SmartZoneMapPage(CommandCenter cs, LibrarianProtocol organizationLibrarian, LocalDisplayFontManager fontManager)
	{
		controlCenter = cs;
		setLayout(new BorderLayout());
		createMap();
		
		JPanel sidebar = new JPanel();
		sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.LINE_AXIS));
		if (CommandCenter.trafficServiceUserInterfaceEnabled)
		{
			sidebar.add(trafficServiceManagementPane = createTrafficServicePanel());
		}
		else
		{
			// Created even when the traffic UI is off, so later code that uses this container
			// still has a panel to work with.
			trafficServiceInstanceContainer = new JPanel();
		}
		sidebar.add(partnerFeedManagementPane = createPartnerFeedPanel());
		sidebar.add(speedHighlightManagementPanel = new SpeedHighlightManagementPanel(this));
		sidebar.add(createSideBar());
		add(sidebar, "After");

		readLocationHints();

		revalidate();
		repaint();

		// Button states are set only after the sidebar that holds the buttons has been built.
		setStateOfButtonsWhichRequireUnitsSelected();

		processJobsites();
	}

	public Map<String, PowerUnit> getAllUnitsByFriendlyId()
	{
		// Returns a sorted copy keyed by friendly id, so callers can change it without touching
		// the page's own map.
		Map<String, PowerUnit> result = new TreeMap<>();
		result.putAll(allUnitsByFriendlyId);

		return result;
	}

	public void addTrafficServiceMapComponent(String sensorId, TrafficServiceProvider comp)
	{
		synchronized (trafficSensorComponentsById)
		{
			trafficSensorComponentsById.put(sensorId, comp);
		}

		refreshTrafficServiceMapComponents();

		// Flushes runners that were queued before this provider existed.
		checkPendingTrafficServiceRunners(sensorId);
	}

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

		// Jobsite processing touches Swing components, so it is queued to the event thread.
		SwingUtilities.invokeLater(SmartZoneMapPage.this::processJobsites);
	}

	public Map<String, SourceMapData> getSourcesByCompositeId()
	{
		return sourcesByCompositeId;
	}

	private Map<String, List<RunnableWithParameter<TrafficServiceProvider>>> pendingTrafficServiceRunners = new HashMap<>();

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

		// Checked right after queueing, so a runner added after its provider is already registered
		// runs at once instead of waiting for a later add.
		checkPendingTrafficServiceRunners(sensorId);
	}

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
				// Removing the list under the lock hands it to exactly one caller, so each pending
				// runner is submitted once even when several threads check the same sensor at the
				// same time.
				runners = pendingTrafficServiceRunners.remove(sensorId);
			}
			if (runners != null)
			{
				for (RunnableWithParameter<TrafficServiceProvider> runner : runners)
				{
					runner.setRuntimeParameter(tsp);
					// Runners run on the shared I/O pool, not on the caller's thread, so they may
					// still be running after this method returns.
					CommandCenter.ioThreadPool.submit(runner);
				}
				runners.clear();
			}
		}
	}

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

	public void setSelectedPartnerFeedComponent(PartnerFeedComponent pfc)
	{
		for (int i = 0; i < partnerFeedInstanceContainer.getComponentCount(); i++)
		{
			Component c = partnerFeedInstanceContainer.getComponent(i);
			if (c instanceof PartnerFeedComponent)
			{
				PartnerFeedComponent pfci = (PartnerFeedComponent)c;
				// Acts as a toggle: clicking the selected component deselects it, and every other
				// component is always deselected.
				pfci.setSelected(pfci == pfc && !pfc.isSelected());
			}
		}
		partnerFeedInstanceContainer.revalidate();
		repaint();
	}

	public void removePartnerFeedComponent(PartnerFeedComponent pfc)
	{
		// Removing the provider also takes its map component off the main map, when one exists.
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

	public Collection<PartnerFeedProvider> getPartnerFeedInstances()
	{
		return partnerFeedComponentsById.values();
	}

	public Set<PowerUnit> getVisibleUnits()
	{
		return visibleUnits;
	}

	public void scheduleMapUpdate(boolean forceRecenter)
	{
		scheduleMapUpdate(forceRecenter,false);
	}

	Timer updateTimer = null;
	boolean forceRecenterForTimer;
	boolean forceRepositionForTimer;

	public void scheduleMapUpdate(boolean forceRecenter, boolean forceReposition)
	{
		synchronized (collectionProcessingLock)
		{
			// Flags are only ever set here and cleared by the timer, so a recenter or reposition
			// request made while the timer is pending is never lost.
			if (forceRecenter) forceRecenterForTimer = true;
			if (forceReposition) forceRepositionForTimer = true;
			if (updateTimer == null)
			{
				// One shared non-repeating timer coalesces bursts of update requests: calls within
				// the 500 ms window only raise the flags, and the first firing handles them all.
				updateTimer = new Timer(500, new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent event)
						{
							updateTimer.stop();
							synchronized (collectionProcessingLock)
							{
								// A recenter also reprocesses jobsites, and then the reposition
								// flag is ignored; the recenter branch is assumed to cover it.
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
								// Both flags are cleared under the same lock that sets them, so a
								// request made during this firing waits for the next timer start.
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

	private boolean unitPositionsAreInitialized()
	{
		int unitCount = 0;
		int unitsWithPositions = 0;
		int sensorCount = 0;
		int sensorsWithPositions = 0;

		for (PowerUnit unit : visibleUnits)
		{
			unitCount++;
			// A position of exactly 0.0, 0.0 counts as not yet known. With nothing visible the
			// result is true.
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

		// Every visible unit and sensor must have a position; a single unplaced one makes the
		// result false.
		if (unitCount > 0 && unitsWithPositions < unitCount) result = false;
		if (sensorCount > 0 && sensorsWithPositions < sensorCount) result = false;

		return result;
	}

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

			// The highlight panel and traffic instances are cleared inside the lock, so a
			// concurrent setUnits cannot fill them again partway through.
			speedHighlightManagementPanel.clear();

			clearTrafficServiceInstances();
		}
	}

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
				SwingUtilities.invokeLater(() ->
					{
						// Runs later on the Swing thread, after the lock below is released, so the
						// maps cleared above stay empty until the queued tasks run, and readers in
						// between see no units.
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

		// Runs outside the lock and is given the full entry list, including units that the queued
		// tasks will skip.
		speedHighlightManagementPanel.handleUnitsMessage(entries);

		if (pageIsActiveTab)
		{
			startCameraPollingTimer();
		}

		// Marks units as received even before the queued Swing tasks have filled the maps.
		haveUnits = true;
		processJobsites(taskId);
	}

	private ActiveTaskTracker taskTracker = new ActiveTaskTracker();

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

	public void sources(MsgItsDataSources msg)
	{
		long taskId = taskTracker.addTask();
		// These maps are cleared and rebuilt without collectionProcessingLock, so readers during a
		// rebuild can see them partly filled.
		sourcesByCompositeId.clear();
		sourcesProvidedBySensorName.clear();
		sensorsBySolarnetId.clear();

		independentSensorViews.clear();

		if (msg.sources != null)
		{
			for (ItsSource s : msg.sources)
			{
				SourceMapData smd = new SourceMapData(s);
				// The composite key joins id, reading type and lane with no separator, for example
				// id 12, type "speed", lane 3 gives "12speed3"; the sensor loop below must build
				// keys the same way to find these entries.
				sourcesByCompositeId.put(String.valueOf(s.id) + s.readingType + s.lane, smd);
			}

			// Sensors are read only when sources is non-null, and sensors must then be non-null
			// too.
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
							// A source claimed by a second sensor stays with the first and is only
							// logged.
							if (smd.getHostSensor() != null)
							{
								Log.error(LOG_ID, "source " + compositeId + " provided by " + smd.getHostSensor().id + " and " + sensor.id);
							}
							else
							{
								sourcesProvided.add(smd);
								smd.setHostSensor(sensor);
								// A source with no displayable position takes its host sensor's
								// position, but only when the sensor's own position is
								// displayable.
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

		speedHighlightManagementPanel.handleSourcesMessage(msg);

		haveSensors = true;
		processJobsites(taskId);
		repositionComponents();
		// Sets the earliest time, 15 minutes from now, for the next full reload of sources.
		fullSourceReloadTime = System.currentTimeMillis() + FULL_SOURCE_RELOAD_TIME;
	}

}
