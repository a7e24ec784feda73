package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.PowerUnitArrowBoard;
import com.seltanex.commandcenter.PowerUnitCamera;
import com.seltanex.commandcenter.PowerUnitMessageBoard;
import com.seltanex.commandcenter.PowerUnitRadarSpeedTrailer;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * Map tab that shows power units, ITS sensor sources, partner feeds and traffic sensors for the
 * jobsites the user can see. Shared collections are read and rebuilt under
 * collectionProcessingLock, because the polling timers read them off the Swing thread.
 */
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<String, PowerUnit>();
	private HashMap<String, PowerUnit> allUnitsByFriendlyId = new HashMap<String, PowerUnit>();

	private java.util.Set<PowerUnit> visibleUnits = new HashSet<PowerUnit>();

	private HashMap<String, PowerUnitMessageBoard> messageBoards = new HashMap<String, PowerUnitMessageBoard>();
	private HashMap<String, PowerUnitArrowBoard> arrowBoards = new HashMap<String, PowerUnitArrowBoard>();
	private HashMap<String, PowerUnitRadarSpeedTrailer> rsts = new HashMap<String, PowerUnitRadarSpeedTrailer>();
	private HashMap<String, PowerUnitCamera> cameras = new HashMap<String, PowerUnitCamera>();
	private HashMap<String, PowerUnitCamera> attachedCameras = new HashMap<String, PowerUnitCamera>();

	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<String, TrafficServiceProvider>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<String, PartnerFeedProvider>();

	private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<String, SourceMapData>();
	private Map<String, List<SourceMapData>> sourcesProvidedBySensorName = new HashMap<String, List<SourceMapData>>();
	private Map<String, String> sensorsBySolarnetId = new HashMap<String, String>();

	private List<SourceMapData> visibleSources = new ArrayList<SourceMapData>();

	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<String, SmartZoneSensorMapComponent>();
	
	private Map<String, SmartZoneSensorMapComponent> independentSensorViews = new HashMap<String, SmartZoneSensorMapComponent>();
	
	private boolean haveUnits;
	private boolean haveSensors;

	private boolean haveJobsites;

	private boolean streetMapQueryStarted = false;

	private long fullSourceReloadTime = -1;


	private final HashMap<String, MsgJobsiteList.JobsiteMsg> allJobsites = new HashMap<String,MsgJobsiteList.JobsiteMsg>(); // All jobsites known to Control Center 
	private final HashMap<String, MsgJobsiteList.JobsiteMsg> visibleJobsites = new HashMap<String,MsgJobsiteList.JobsiteMsg>(); // Jobsites that this user's group should see.
	private final HashMap<String, Set<GeoPosition>> jobsiteLocations = new HashMap<String, Set<GeoPosition>>();
	private final Object collectionProcessingLock = new Object();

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
			// The bounds stay null until a displayable point is added, so the center, width and
			// height methods throw a NullPointerException on an empty box. Check numPoints()
			// first.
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
		 * Widens the box to take in every displayable point and ignores the rest. Returns true
		 * only when some bound moved. For example, adding (40,-90) and then (42,-88) gives x
		 * 40..42 and y -90..-88, so the center is (41,-89).
		 */
		public boolean addLocations(GeoPosition... geopoints)
		{
			boolean result = false;

			for(GeoPosition p: geopoints)
			{
				if(SmartZoneMapDrawUtil.positionIsDisplayable(p))
				{
					positionsSet.add(p);

					// Latitude goes into the x bounds and longitude into the y bounds, so
					// centerX() is a latitude and centerY() a longitude, matching the
					// GeoPosition(lat, lon) built in recenterMap.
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

	private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	/**
	 * An empty box falls back to northAmericaDefaultZoom. The map is changed later on the Swing
	 * thread, and the box is captured as effectiveBox so the lambda sees a fixed reference.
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
			// A single point, or points on one line, give zero width or height, and there is
			// nothing to fit the zoom to. In that case only the floor zoom is applied. The floor
			// is level 3, or the tile factory minimum if that is higher.
			if ( effectiveBox.width() > 0.0 && effectiveBox.height() > 0.0) {
				// The zoom is reset to the floor before calculateZoomFrom, so the fit starts from
				// a known level rather than the current one.
				main_map.setZoom(Math.max(3,mapKit.getMainMap().getTileFactory().getInfo().getMinimumZoomLevel()));
				main_map.calculateZoomFrom(effectiveBox.positionsSet);
			}else {
				main_map.setZoom(Math.max(3,main_map.getTileFactory().getInfo().getMinimumZoomLevel()));
			}

			setPinModeAllComponents(true);
		});
	}

	private void requestSensorData(SourceMapData smd)
	{

		MsgItsDataSources.ItsSource source = smd.getSource();

		// Clears the shown reading before the query goes out, so a stale value is not shown while
		// the reply is pending. A failed send is logged and not retried here. The poller has
		// already pushed the next read time forward.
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
			// The query asks for the last 1,800,000 ms, which is 30 minutes of history ending now.
			msg.startDate = msg.endDate - 1800000; // 30 min

			CommandCenter.sendControlMessage(msg);
		} catch (Exception | Error ex)
		{
			Log.error("SmartZoneMapPage", ex);
		}
	}

	private void requestTrafficSensorData(TrafficServiceProvider tsp)
	{
		tsp.setNewReadingValue(null, null);
		
		try
		{
			MsgSensorHistory msg = new MsgSensorHistory();
			msg.query = true;
			msg.sensorID = tsp.getSensorId();
			// Lane -1 is sent for traffic service sensors, which have no lane of their own.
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
	
	public void processJobsites()
	{
		processJobsites(null);
	}
	
	/**
	 * Rebuilds everything placed on the map from the current collections. Calls made off the Swing
	 * thread are re-posted to it, because the work adds and removes Swing components. taskId, when
	 * given, is removed from taskTracker only after the rebuild finishes.
	 */
	public void processJobsites(Long taskId)
	{
		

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

			// With "show all" selected, every unit with a displayable position is shown, whatever
			// its jobsite. Jobsites are still walked so that sensors and locations get assigned.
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

				// Components are activated and camera data fetched only while this tab is showing.
				// Inactive tabs keep the components inactive, which the cleanup loop above set.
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
				if(taskTracker.remaining() < 2)
				{
					streetMapQueries();
				}
			}
			
			speedHighlightManagementPanel.processStreetMapHighlights();
			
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
			// This loop runs over every source once per jobsite. It binds sources whose host unit
			// is already visible, and resets their next read time to now so they are polled on the
			// next tick.
			for(SourceMapData smd : sourcesByCompositeId.values()) {
				PowerUnit hostUnit = allUnitsBySolarnetId.get(smd.getSource().id);
				if (hostUnit!=null && visibleUnits.contains(hostUnit)) {
					String name = "";
					smd.setHostUnit(hostUnit);
					try {
						// The reading label is the source name with the host sensor name removed.
						// If the host sensor is missing, the error is logged and the label stays
						// empty.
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

			Set<String> includedSensors = new HashSet<String>();

			// A jobsite sensor entry may name a sensor directly, or it may name a unit's friendly
			// id that maps to a sensor through its solarnet id. Both routes feed the same set, so
			// each sensor is handled once.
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

							String name = smd.getSource().name.replace(sensorName, "");
							smd.getMapComponentProvider().setReadingName(name);

							// A next read time of 0 means polling has not been scheduled yet. An
							// existing schedule is left alone, so rebuilds do not cause extra
							// queries.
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
							String label = smd.getHostSensor().description;
							if(label!=null && !"".equals(label))
							{
								String readingName = smd.getSource().name.replace(smd.getHostSensor().name, "");
								label = smd.getHostSensor().name;
								smd.getMapComponentProvider().setReadingName(readingName);
							}

							SmartZoneSensorMapComponent sensorComponent = independentSensorViews.get(sensorName);

							if(sensorComponent==null)
							{
								sensorComponent = new SmartZoneSensorMapComponent(this, label, smd);
								independentSensorViews.put(sensorName, sensorComponent);
								// The location is added only when the component is first created.
								// A sensor that is reused from the cache adds no point to this
								// jobsite's location set.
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
					// A name with no sources that matches a unit's friendly id is shown as a plain
					// unit, if its position can be displayed.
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
	
	private ScheduledFuture<?> cameraRefreshTimer = null;
	/**
	 * Each start stops the previous timer first, so only one polling schedule runs at a time. The
	 * first run is immediate, then one every 60 seconds.
	 */
	private synchronized void startCameraPollingTimer()
	{
		stopCameraPollingTimer();
		cameraRefreshTimer = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(cameraPollingRunner, 0L, 60L, TimeUnit.SECONDS);
	}

	private Runnable cameraPollingRunner = () -> {
		synchronized( collectionProcessingLock )
		{
			for(PowerUnit unit : visibleUnits)
			{

				if(unit instanceof PowerUnitCamera) {
					PowerUnitCamera cameraUnit = (PowerUnitCamera) unit;
					// Cameras hosted on another unit are skipped here. They are refreshed through
					// their host's attached-unit list, and only while active.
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

	private synchronized void stopCameraPollingTimer()
	{
		if(cameraRefreshTimer != null)
		{
			cameraRefreshTimer.cancel(true);
			cameraRefreshTimer = null;
		}
	}

	private ScheduledFuture<?> sensorRefreshTimer = null;
	private synchronized void startSensorPollingTimer()
	{
		stopSensorPollingTimer();
		// Ticks every second. Each source is queried when its read time is due, and the read time
		// is then pushed 300,000 ms, five minutes, ahead. A read time of 0 or less means never.
		sensorRefreshTimer = Executors.newScheduledThreadPool(1).scheduleAtFixedRate(sensorPollingRunner, 0L, 1L, TimeUnit.SECONDS);
	}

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
	
			// A fullSourceReloadTime of -1 turns the reload off. Once it is set to a positive
			// time, the full source list is re-requested every 900,000 ms, which is 15 minutes.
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
	}

	public JXMapKit mapKit;
	
	private boolean pageIsActiveTab = false;

	private JToggleButton showAllUnitsToggleButton;

	private SpeedHighlightManagementPanel speedHighlightManagementPanel;
	
	private Rectangle selectionRectangle;
	private Rectangle zoomRectangle;
	public boolean selectionInProgress;
	
	private static String POSITION_HINT_PREFERENCE_KEY;

	private ActiveTaskTracker taskTracker = new ActiveTaskTracker();
	
	/**
	 * Only units with a position, a visible map component and a displayable location count toward
	 * the box. A null iterable gives an empty box, which recenterMap replaces with the default
	 * view.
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

}
