package com.seltanex.smartzone;

import com.google.gson.Gson;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.GsonFactory;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
    private static boolean debug = false;

    private String						currentOrganizationId;

    /**
     * All the units, keyed by friendly id. 
     */
    private HashMap<String, PowerUnit>		allUnitsByFriendlyId  = new HashMap<String, PowerUnit>();

	private Set<PowerUnit>				visibleUnits  = new HashSet<PowerUnit>();
	
	/**
	 * Map from traffic service sensor id to traffic service provider.
	 */
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();

    /**
     * Partner feed providers, keyed by partner feed instance id. 
     */
    private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>(); 

    /**
     * Map of sources by composite key: sensor id, reading type and lane.
     */
    private Map<String, SourceMapData> sourcesByCompositeId = new HashMap<>();
    
    private boolean haveJobsites; 
	ArrayList<Object>				selectedEntries = new ArrayList<Object>(64);

    /**
     * All the jobsites, keyed by jobsite id.
     */
    private final HashMap<String, MsgJobsiteList.JobsiteMsg> allJobsites = new HashMap<String, MsgJobsiteList.JobsiteMsg>();

    private final Object collectionProcessingLock = new Object();

    public JXMapKit mapKit;

    private boolean pageIsActiveTab = false;

    private JButton commitTrafficServiceChangesButton;

    private JButton commitPartnerFeedChangesButton;

    private SpeedHighlightManagementPanel speedHighlightManagementPanel;

	private MapMouseListener mouse_listener = new MapMouseListener();

	private ActiveTaskTracker taskTracker = new ActiveTaskTracker();

	public boolean selectionInProgress;
    
    /**
     * updates to jobsite definitions
     */
    public void jobsites(MsgJobsiteList msg)
    {
    	// The task id is handed on to processJobsites, which presumably uses it to track this
    	// pass.
    	long taskId =taskTracker.addTask(); 
        synchronized (allJobsites)
        {
            allJobsites.clear();
            for (MsgJobsiteList.JobsiteMsg s : msg.jobsites)
            {
                allJobsites.put(s.jobsiteID, s);
            }
        }
        
        // Visible jobsites are set up only after the table has been fully replaced.
        initializeVisibleJobsites();

        // The flag is set before processing so code run by processJobsites sees that jobsites have
        // arrived.
        haveJobsites = true;
        processJobsites(taskId);
        
    }


	public void sensorHistory(MsgSensorHistory msg)
    {
		// An empty history gives a null value, which clears the displayed reading rather than
		// leaving the old one.
		Integer value = msg.values.length > 0 ? (int)msg.values[0] : null;
		if (MsgItsDataSources.ItsSource.isTrafficServiceReadingType(msg.readingType))
		{
			TrafficServiceProvider tsp = trafficSensorComponentsById.get(msg.sensorID); 
			if (tsp != null)
			{
				// The timestamp is taken only when a value exists, so the provider gets either
				// both or neither.
				Long readingTimestamp = value != null ? msg.dates[0] : null;
                tsp.setNewReadingValue(readingTimestamp, value);
			}
		}
		else
		{
			// The key joins sensor id, reading type and lane with no separator. It must be built
			// the same way wherever sourcesByCompositeId is filled, or lookups miss.
			String compositeId = String.valueOf(msg.sensorID) + msg.readingType + msg.lane;
			SourceMapData smd = sourcesByCompositeId.get(compositeId);
			if (smd == null || smd.getMapComponentProvider() == null) return;
			
			// Map components are changed on the event thread. smd and value are effectively final,
			// so the lambda captures the values looked up now.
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
							((SpeedHighlightComponent) speedHighlightManagementPanel.getHighlightsByUnitId().get( smd.getHostUnit().solarnetID  )  ).calculateAggregateValue();
						}
					}
				}
			});
		
		}
    }


	

	public Map<String, PowerUnit> getSpeedLimitReferenceUnits()
	{
		// A TreeMap keeps the result sorted by unit id.
		Map<String, PowerUnit> result = new TreeMap<String, PowerUnit>();
		for (PowerUnit unit : visibleUnits)
		{
			if (unit instanceof PowerUnit.SpeedLimitReferenceProvider)
				result.put(unit.unitData.id, unit);
		}
		
		return result;
	}
	

	public void partnerFeedMessage(MsgPartnerFeed msg)
    {
    	// Save results are applied first, against the providers that exist before any instance
    	// rebuild further down.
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
			
			// Queued after every component addition, so processJobsites sees the complete rebuilt
			// set of providers.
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
    	if (!CommandCenter.trafficServiceUserInterfaceEnabled)
    		return;
		
		// A save result carrying updates or deletes returns early, so instances, service payloads
		// and provider maps in the same message are ignored.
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
				
				// Source data is requested again after a save so the map's sources match the saved
				// sensors.
				requestSourceUpdate();
				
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
						// The provider is registered before pending runners for this id are
						// checked, so those runners can find it.
						checkPendingTrafficServiceRunners(newTsc.getId());
					}
				});
			}
			
		}
		
		// This scans the container on the calling thread; components queued by an instance rebuild
		// in this same message are not there yet, so the response may not be matched.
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
    
    public void selectUnit(SmartZoneSensorMapComponent sensor)
    {
    	if(selectedEntries.contains(sensor) == false)
    	{
    		selectedEntries.add(sensor);
    	}
    	// While selectionInProgress is set, the button states are not refreshed on each change.
    	if(!selectionInProgress)setStateOfButtonsWhichRequireUnitsSelected();
    }
    public void selectUnit(PowerUnit unit)
    {
    	if (speedHighlightManagementPanel != null)
		{
			if(speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID) != null)
			{
			    ((SpeedHighlightComponent) speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID)  ).setSelected(true);
			}
		}
    	if(selectedEntries.contains(unit) == false)
    	{
    		selectedEntries.add(unit);
    	}
    	// CommandCenter.selectedUnits is rebuilt from selectedEntries, which also holds sensor map
    	// components; only PowerUnit entries are copied.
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
    public void unselectUnit(PowerUnit unit)
    {
    	if (speedHighlightManagementPanel != null)
		{
			if(speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID) != null)
			{
			    ((SpeedHighlightComponent) speedHighlightManagementPanel.getHighlightsByUnitId().get( unit.solarnetID)  ).setSelected(false);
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

    public void foundStreetForCluster(GeoClusters.GeoCluster gc, OpenStreetMapHelper.OsmRoad foundRoad)
    {
    	// The cluster is locked so the road, the completion flag and applyResult are seen and
    	// applied together.
    	synchronized (gc)
    	{
    		gc.foundRoad = foundRoad;
    		gc.streetMapLookupComplete = true;
    		gc.applyResult();
    	}
    }


    private boolean streetMatchingComplete = false;

	
	public void streetMatchingComplete()
	{
		streetMatchingComplete = true;
		repositionComponents();
	}
    
    
    
	public boolean isMouseCapturing ()
	{
		if(mouse_listener.getCaptureMode() > 0)
			return true;
		
		return false;
	}
	
	
	public void cancelMouseCapture ()
	{
		// Only capture mode 1 (polyline) is cancelled here; other modes are left running.
		if (mouse_listener.getCaptureMode() == 1)
			mouse_listener.cancelCapturePolyline(mouse_listener.polylineListener);
	}
	
	
	public void removeTrafficServiceComponent(TrafficServiceComponent tsc)
	{
		// The provider is removed from the id map first so later readings for this sensor are no
		// longer routed to it.
		TrafficServiceProvider tsp = trafficSensorComponentsById.remove(tsc.getId());
		
		if (tsp != null)
		{
			if (tsp.getSmartZoneMapComponent() != null)
			{
				mapKit.getMainMap().remove(tsp.getSmartZoneMapComponent());
			}
		}

		// A delete is sent to the server only when the component has a provider; either way the
		// component is removed from the panel below.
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
	
	
	public void setSelectedTrafficServiceComponent(TrafficServiceComponent tsc)
	{
		for (int i = 0; i < trafficServiceInstanceContainer.getComponentCount(); i++)
		{
			Component c = trafficServiceInstanceContainer.getComponent(i);
			if (!(c instanceof TrafficServiceComponent))
				continue;
			
			TrafficServiceComponent tsci = (TrafficServiceComponent) c;
			// Clicking the selected component toggles it off; clicking another one selects it and
			// deselects all others.
			tsci.setSelected(tsci == tsc && !tsc.isSelected());
		}
		trafficServiceInstanceContainer.revalidate();
		repaint();
	}


	public void trafficServiceSensorPositionChanged(AbstractMapComponent mapComponent)
	{
		SwingUtilities.invokeLater(()->
		{
			mapKit.getMainMap().add(mapComponent);
			repositionComponents();
		});
	}


	public void mouseCapturePolyline(int numPoints, PolylineListener polylineListener)
	{
		mouse_listener.capturePolyline(numPoints, polylineListener);
	}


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

    
    private void checkForOrgChange()
    {
    	// A null current id always counts as a change, so the first call loads that organization's
    	// speed highlight settings.
    	if (currentOrganizationId == null||  !currentOrganizationId.equals(CommandCenter.currentSolarNetOrganizationID))
    	{
    		Log.info("SmartZoneMapPage","\n\n\nORG CHANGE "+currentOrganizationId+" to "+CommandCenter.currentSolarNetOrganizationID+"   "+CommandCenter.currentSolarNetOrganizationName+"\n\n\n");
    		currentOrganizationId = CommandCenter.currentSolarNetOrganizationID;
    		//reset highlighter
    		processOrgChange(currentOrganizationId);
    	}
    }
    
    private void processOrgChange(String currentOrganizationId2)
    {
    	speedHighlightManagementPanel.organizationChange(currentOrganizationId2);
    	MsgSpeedHighlightData msg = null;
    	// Speed highlight settings are stored per organization, under a preference key ending in
    	// the organization id.
    	String speedHighlightPrefString = CommandCenter.preferences.get("SmartZone Map Highlight Speeds Data Message - " + currentOrganizationId2,null );
    	
    	if (speedHighlightPrefString != null)
    	{
    		 msg = (MsgSpeedHighlightData) new Gson().fromJson(speedHighlightPrefString, MsgSpeedHighlightData.class);
      	}
    	Log.info("SmartZoneMapPage", "speedtHighlightPrefString="+speedHighlightPrefString);
    	// The message is null when nothing is stored for this organization; it is passed on
    	// unchanged.
    	speedHighlightManagementPanel.handleSpeedHighlightDataMessage(msg);
	}

    public PowerUnit getUnitByFriendlyId (String id)
    {
    	return allUnitsByFriendlyId.get(id);
    }
    
    public SpeedHighlightManagementPanel getSpeedHighlightManagementPanel()
    {
    	return speedHighlightManagementPanel;
    }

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
     * The id map is emptied at once on the calling thread, but the component removal is queued on
     * the event thread. Components queued later by partnerFeedMessage run after this removal, so
     * they are not wiped out.
     */
    private void clearPartnerFeedInstances()
    {
		synchronized(partnerFeedComponentsById)
		{
			partnerFeedComponentsById.clear();
		}
    	
		SwingUtilities.invokeLater(()->
		{
	    	// The index advances only past components of other types; after a removal the next
	    	// component shifts into slot i, so i stays put. With [label, feed, feed] the loop
	    	// removes both feeds and leaves i at 1.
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
     * Same order as for partner feeds: the id map is cleared now and the old components are
     * removed on the event thread before the new ones queued by trafficServiceMessage are added.
     */
    private void clearTrafficServiceInstances()
    {
		synchronized(trafficSensorComponentsById)
		{
			trafficSensorComponentsById.clear();
		}
    	
		SwingUtilities.invokeLater(()->
		{
	    	// Same walk as for partner feeds: i moves forward only when a component is kept,
	    	// because each removal shifts the rest down one slot.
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
			GeoPosition newPosition = (GeoPosition) evt.getNewValue();
			// Repeated events for the same center are dropped so they do not keep pushing the
			// layout timer back.
			if (newPosition.equals(lastPosition))
				return;
			
			lastPosition = newPosition;
			if (layoutTimer == null)
			{
				// The timer is created once and reused; each new center restarts its 500 ms
				// countdown, so repositioning runs only after the map has been still for half a
				// second.
				layoutTimer = new Timer(500, new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent arg0)
					{
						// The timer does not repeat, so this stop is only a guard; repositioning
						// runs under collectionProcessingLock so it does not overlap with other
						// processing that holds the same lock.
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
	
	private JComponent trafficServiceInstanceContainer;
	private JComponent partnerFeedInstanceContainer;

	private static int MAX_UNITS_FOR_STREET_MAP_QUERY;

}
