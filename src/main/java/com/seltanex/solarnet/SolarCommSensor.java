/*
 * Represents one SolarComm traffic sensor as a run-time asset, backed by a SolarCommSensorInfo
 * record and a separately stored SolarTrakUnitData record. SolarTrak callbacks update position,
 * battery, statuses, engine hours and communication state; each persists its change, and several
 * also recompute unit status and notify listeners. Unit data is read through a time-stamped cache,
 * and saveUnitDataChange refreshes that cache after every edit. Static factories create, look up
 * or bulk-load sensors and register each one in the server's units, solarCommSensors and
 * unitsBySolarCommID maps and in an organization. getSmartzoneSensorDescription turns the sensor
 * type and the known lanes into a list of data sources.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

public class SolarCommSensor extends Asset
{
	/**
	 * Persistent record for one sensor; createUnit fills id with the serial number, and
	 * setCommStatus saves inCommunication only when it changes.
	 */
	public static class SolarCommSensorInfo extends AssetInfo
	{
		@Id public String id;
		public String sensorType;
		public String solartrakName;
		public String solartrakIconUrl;
		public String solartrakHistoryUrl;
		public boolean inCommunication;
	}
	
	/**
	 * Passed to the superclass as well; reloadFromDisk replaces both this field and assetInfo
	 * together.
	 */
	SolarCommSensorInfo info;
	
	// Unit Data Cache
	private volatile SolarTrakUnitData unitDataCache = null;
	/**
	 * System.nanoTime() of the last load or save of unitDataCache, passed to isDatabaseCacheValid
	 * to decide whether the cache may be reused.
	 */
	private volatile long unitDataCacheTime;
	
	// for calculating connectedness:
	private long lastCommunicationFromUnit = System.nanoTime() - 86_400_000_000_000l; // initialize to one day ago
	
	//-------------------------------------------------------------------------------------------------------------
	
	public SolarCommSensor( SolarCommSensorInfo unit_info )
	{
		super(unit_info);
		info = unit_info;
	}
	
	//-------------------------------------------------------------------------------------------------------------
	
	@Override
	public void solartrakPosition(GpsPosition position)
	{
		// The position is processed before traffic is recorded and status recalculated, so
		// calculateUnitStatus runs after the new position is in place.
		processGpsPosition(position,1);
		recordUnitTraffic();
		calculateUnitStatus();
	}

	@Override
	public void solartrakBattery(double battery)
	{
		// The persisted stamp uses wall-clock milliseconds, while the in-memory traffic stamp uses
		// System.nanoTime, which only suits measuring intervals within this process.
		saveAssetDataChange(d -> { d.batteryVoltage = battery ; d.batteryVoltageTime = System.currentTimeMillis(); });
		processInstantaneousBatteryReading(battery);
		sendToListeners( l -> l.batteryVoltage(battery) );
		evaluateConditions(false);
		
		recordUnitTraffic();
		calculateUnitStatus();
	}

	//-------------------------------------------------------------------------------------------------------------
	
	@Override
	public String getMongoID()
	{
		return info.id;
	}

	@Override
	public String getName()
	{
		return info.name;
	}

	@Override
	public void solartrakInCommunication(boolean b)
	{
		// The status is applied first, and only a true value stamps the traffic time, so
		// getSecondsSinceLastTrafficFromUnit keeps counting from the last report of being in
		// communication.
		setCommStatus(b);
		
		if ( b ) {
			this.lastCommunicationFromUnit = System.nanoTime();
		}
	}
	
	/**
	 * Writes to the database only when the flag actually flips, so repeated reports of the same
	 * state cost no save; the status recalculation and both notifications still run on every call.
	 */
	private void setCommStatus(boolean status) {
		if (info.inCommunication != status)
		{
			info.inCommunication = status;
			info.save();
		}
		calculateUnitStatus();
		notifyListenersOfConnectionStatus(status);
		notifyCollaboratorOfChange();
	}

	@Override
	protected String getSolartrakHistoryURL()
	{
		return info.solartrakHistoryUrl;
	}

	@Override
	protected String getIconURL()
	{
		return info.solartrakIconUrl;
	}
	
	@Override
	public String getConnectionAddress()
	{
		return info.address;
	}

	@Override
	public void solartrakStatus(ArrayList<String> solartrak_statuses)
	{
		saveUnitDataChange(d -> d.statuses = solartrak_statuses);
	}

	@Override
	public void solartrakEngineHours(double solartrak_engine_hours)
	{
		saveUnitDataChange(d -> d.engineHours = solartrak_engine_hours);
	}
	
	
	// SolarTrakUnitData and Statuses Stuff
	protected SolarTrakUnitData getUnitData()
	{
		// Reuses the cached record while it is non-null and still fresh; a null cache forces a new
		// query, so a missing record is looked up again on each call.
		if ( unitDataCache != null && isDatabaseCacheValid( unitDataCacheTime ) ) { return unitDataCache; }
		
		// The chained assignment caches the query result even when it is null, and the new time
		// stamp restarts the freshness window.
		SolarTrakUnitData ret = unitDataCache = SolarTrakUnitData.get( getMongoID() );
		unitDataCacheTime = System.nanoTime();
		
		if( ret == null )
		{
			// A missing record yields a fresh, unsaved object that is not cached; edits to it
			// persist only through saveUnitDataChange.
			// A new record belongs to this unit, so that the first save can be found again.
			SolarTrakUnitData fresh = new SolarTrakUnitData();
			fresh.unitID = getMongoID();
			return fresh;
		}
		return ret;
	}
	
	/**
	 * Edits the cached or freshly built record in place, makes it the cache, then saves it, so a
	 * record built for a missing entry becomes cached after its first save. Example: with no
	 * stored record, solartrakEngineHours(12.5) builds a fresh object carrying this unit's id,
	 * sets engineHours to 12.5, caches it and saves it.
	 */
	protected void saveUnitDataChange( Consumer<SolarTrakUnitData> action )
	{
		SolarTrakUnitData d = getUnitData();
		action.accept(d);
		unitDataCache = d;
		unitDataCacheTime = System.nanoTime();
		
		d.save();
	}
	
	/**
	 * Builds a reply from the current unit data with query set to false; when no record exists,
	 * the fresh object from getUnitData supplies whatever engine hours and statuses a new object
	 * holds.
	 */
	public MsgSolarTrakUnitData getUnitDataMsg()
	{
		MsgSolarTrakUnitData msg = new MsgSolarTrakUnitData();
		SolarTrakUnitData d = getUnitData();

		msg.id = getMongoID();
		msg.query = false;
		
		msg.engineHours = d.engineHours;
		
		msg.statuses = d.statuses;
		return msg;
	}
	//-------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isConnected()
	{
		return info.inCommunication;
	}

	@Override
	public boolean isActive()
	{
		return info.active;
	}

	@Override
	public boolean isDeleted()
	{
		return info.deleted;
	}

	@Override
	public void keepAlive()
	{
		// connectedness is tracked from the sensor's own traffic, so nothing to do here
	}
	
	//-------------------------------------------------------------------------------------------------------------

	@Override
	public int getAssetTypeID()
	{
		return 6;
	}

	//we don't really ever need to reload data from a solarcomm sensor, so reload is just reloading its info from Mongo
	@Override
	public void reloadPersistentData()
	{
		reloadFromDisk();
	}
	
	/**
	 * Reads the info record from the primary so a just-written change is seen rather than a
	 * lagging replica copy, then swaps it into both info and the superclass's assetInfo.
	 */
	private void reloadFromDisk()
	{
		Query<SolarCommSensorInfo> query = SolarNetServer.getMorphiaDS().find(SolarCommSensorInfo.class).filter("_id =", info.id);
		FindOptions options = new FindOptions();
		options.readPreference( ReadPreference.primary() );
		SolarCommSensorInfo loaded =  query.get(options);
		info = loaded;
		assetInfo = loaded;
	}
	
	@Override
	protected void verifyUnitLocation()
	{
		//we don't verify the location of solarcomm units, this is a noop
	}

	@Override
	public void setActive(boolean b)
	{
		// Saves and tells the collaborator, but unlike setCommStatus it neither recalculates
		// status nor notifies listeners.
		info.active = b;
		info.save();
		notifyCollaboratorOfChange();
	}

	
	@Override
	protected void evaluateConnectionStatus()
	{
		//There's no connection status check for solarcomm sensors.
	}

	@Override
	public boolean readyToAnswerQueries()
	{
		return true;
	}

	@Override
	public void waitUntilReadyToAnswerQueries()
	{
	}

	@Override
	public void start()
	{
		//starting SolarComm sensors is a noop
	}

	@Override
	public Runnable getKeepAliveRunnable()
	{
		return null;
	}

	@Override
	public void debug()
	{
		// nothing to debug here
	}
	

	@Override
	public void requestConfigurationVariable(String id) throws IOException {
	}
	//-------------------------------------------------------------------------------------------------------------

	public static Asset createUnit( InterchangeMessage msg)
	{
		// Picks the owning organization: the named Command Center organization when one is given
		// and found, otherwise the SolarTech organization, with an error logged when the given
		// name matches nothing.
		Organization org = null;
		if( msg.command_center_organization != null )
		{
			org = SolarNetServer.getOrganizationByName(msg.command_center_organization);
			if( org == null ) {
				Log.error("ASSET", "createUnit: Unable to find Command Center organization \"%s\". Putting it in SolarTech instead.", msg.command_center_organization);
				org = SolarNetServer.getSolarTechOrganization();
			}
		}
		else
		{
			// SolarTech org
			org = SolarNetServer.getSolarTechOrganization();
		}
		// The serial number serves as database id, SolarComm ID and part of the description, and
		// name and solartrakName both start as the SolarTrak name. Example: serial "A12" gives id
		// "A12" and description "Serial Number A12".
		SolarCommSensorInfo info = new SolarCommSensorInfo();
		info.id = msg.serial;
		info.name = msg.solartrak_name;
		info.sensorType = msg.traffic_sensor;
		info.solartrakName = msg.solartrak_name;
		info.description = "Serial Number " + msg.serial;
		info.address = msg.address;
		info.solarcommID = msg.serial;
		info.solartrakIconUrl = msg.solartrak_icon_url;
		info.solartrakHistoryUrl = msg.solartrak_history_url;
		info.organizationID = org.id.toString();
		info.initializationDate = System.currentTimeMillis();
		// The first service renewal date equals the creation time.
		info.serviceRenewalDate = info.initializationDate;
		info.active = true;
		info.deleted = false;
		// A new sensor starts as in communication, while lastCommunicationFromUnit still starts a
		// day back, so getSecondsSinceLastTrafficFromUnit reports about 86400 until traffic
		// arrives.
		info.inCommunication = true;
		// Saved before the sensor is registered, so the record is already in the database when any
		// map can hand the unit out.
		info.save();

		SolarCommSensor unit = new SolarCommSensor(info);
		
		// Registered under the same key in all three lookup maps, as findBySolarCommID and
		// loadUnits also do.
		SolarNetServer.units.put(info.id,unit);
		SolarNetServer.solarCommSensors.put(info.id, unit);
		SolarNetServer.unitsBySolarCommID.put(msg.serial, unit);
		
		org.addAsset(unit);
		unit.start();
		return unit;
	}

	//-------------------------------------------------------------------------------------------------------------

	/** Finds a sensor by SolarComm ID in the database and adds it to the run-time structures. */
	public static Asset findBySolarCommID(String solarCommID)
	{
		// Queries the primary so that a sensor saved moments ago is found.
		Query<SolarCommSensorInfo> query = SolarNetServer.getMorphiaDS().createQuery(SolarCommSensorInfo.class);
		query.useReadPreference( ReadPreference.primary() );
		query.filter("solarcommID =", solarCommID);
		SolarCommSensorInfo info = query.get();
		if ( info == null )
		{
			return null;
		}
		// Returns the run-time instance already registered under the record's id instead of
		// building a second object for the same sensor.
		SolarCommSensor existing = SolarNetServer.solarCommSensors.get(info.id);
		if ( existing != null )
		{
			return existing;
		}
		SolarCommSensor unit = new SolarCommSensor(info);
		SolarNetServer.units.put(info.id, unit);
		SolarNetServer.solarCommSensors.put(info.id, unit);
		SolarNetServer.unitsBySolarCommID.put(solarCommID, unit);
		// An organization id that matches no loaded organization falls back to SolarTech, as in
		// loadUnits.
		Organization org = SolarNetServer.organizations.get(info.organizationID);
		if ( org == null )
		{
			org = SolarNetServer.getSolarTechOrganization();
		}
		org.addAsset(unit);
		return unit;
	}

	//-------------------------------------------------------------------------------------------------------------

	public static void loadUnits()
	{
		// Looked up once before the loop and used for every sensor whose organization is not
		// loaded.
		Organization solartech = SolarNetServer.getSolarTechOrganization();

		Query<SolarCommSensorInfo> query = SolarNetServer.getMorphiaDS().find(SolarCommSensorInfo.class);
		FindOptions options = new FindOptions();
		options.readPreference( ReadPreference.primary() );
		// noCursorTimeout stops the server from closing the cursor while a long load is in
		// progress, and batches of 1024 records cut round trips.
		options.noCursorTimeout(true);
		options.batchSize(1024);
		for (SolarCommSensorInfo info : query.fetch( options ))
		{
			// Each record loads inside its own try, so an exception or error on one sensor is
			// logged and the rest still load.
			try
			{
				if ( info.name == null )
				{
					// The default name exists only in memory, since this method does not save it.
					// Example: id "X9" becomes "ST-X9".
					info.name = "ST-"+info.id;
				}
				Log.info("ASSET", "Loading %s (%s)", info.name, info.id);
				
				SolarCommSensor unit = new SolarCommSensor(info);
				
				SolarNetServer.units.put(info.id,unit);
				SolarNetServer.solarCommSensors.put(info.id,unit);
				
				// Records without a SolarComm ID can still be found by id, but not through
				// unitsBySolarCommID.
				if ( info.solarcommID != null )
				{
					SolarNetServer.unitsBySolarCommID.put(info.solarcommID, unit);
				}
				
				Organization org = SolarNetServer.organizations.get(info.organizationID);
				
				if ( org != null )
				{
					org.addAsset(unit);
				}
				else
				{
					solartech.addAsset(unit);
				}
			}
			catch (Exception | Error ex)
			{
				Log.error("ASSET", ex);
			}
		}
	}

	@Override
	protected String getSensorType() {
		return info.sensorType; 
	}
	
	/**
	 * Builds the sensor description together with the sources it offers, and the sensor type picks
	 * the source set. Types are compared with the literal on the left, so a null sensorType
	 * matches neither list and reaches the warning branch without a NullPointerException.
	 */
	public MsgItsDataSources.ItsSensor getSmartzoneSensorDescription() {
		MsgItsDataSources.ItsSensor ssr = new MsgItsDataSources.ItsSensor();
		ssr.id = getMongoID();
		ssr.name = getName();

		// types that we currently support: DR-500, DR-600, SI-3, SmartSensorHD, SmartSensorV, SpeedLanePro, RTMS-S, Autoscope G4
		if( "Houston Radar::DR-500".equals(this.info.sensorType) || "Houston Radar::DR-600".equals(this.info.sensorType) || "Decatur Electronics::SI-3".equals(this.info.sensorType) )
		{
			// support anonymous sources
			ssr.type = 0;
		}
		else if( "Wavetronix::SmartSensor HD".equals(this.info.sensorType) || "Wavetronix::SmartSensor V".equals(this.info.sensorType) || "Houston Radar::SpeedLanePro".equals(this.info.sensorType)
				|| "Image Sensing::RTMS Sx-300".equals(this.info.sensorType) || "Image Sensing::Autoscope G4".equals(this.info.sensorType) )
		{
			// side fire sensor w/lanes
			ssr.type = 1;
		}
		else
		{
			// hopefully never used
			Log.warn("ASSET", "We don't yet support sensor type " + this.info.sensorType + " on SolarComm.");
		}
		
		// Both coordinates become -2290 when there is no position or its lock quality is 0;
		// otherwise the current latitude and longitude are copied.
		GpsPosition p = getPosition();
		if( p == null || p.lockQuality == 0 )
		{
			ssr.longitude = -2290;
			ssr.latitude = -2290;
		}
		else
		{
			ssr.latitude = p.lat;
			ssr.longitude = p.lon;
		}
		
		// Sources are appended in a fixed order, and each copies the sensor's id, description and
		// coordinates.
		ssr.sourcesProvided = new ArrayList<MsgItsDataSources.ItsSource>();
		
		// Type 0 sensors yield exactly four sources, one per reading type, with no lane set.
		if( ssr.type == 0 )
		{
			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = 0;
			s.sensorType = ssr.type;
			s.description = ssr.description;
			s.name = ssr.name + " Average Speed";
			s.id = ssr.id;
			s.latitude = ssr.latitude;
			s.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s);

			s = new MsgItsDataSources.ItsSource();
			s.readingType = 6;
			s.sensorType = ssr.type;
			s.description = ssr.description;
			s.name = ssr.name + " Bottom Quartile Speed";
			s.id = ssr.id;
			s.latitude = ssr.latitude;
			s.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s);

			s = new MsgItsDataSources.ItsSource();
			s.readingType = 7;
			s.sensorType = ssr.type;
			s.description = ssr.description;
			s.name = ssr.name + " Top Quartile Speed";
			s.id = ssr.id;
			s.latitude = ssr.latitude;
			s.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s);
			
			s = new MsgItsDataSources.ItsSource();
			s.readingType = 8;
			s.sensorType = ssr.type;
			s.description = ssr.description;
			s.name = ssr.name + " Vehicle Count";
			s.id = ssr.id;
			s.latitude = ssr.latitude;
			s.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s);
		}

		// Type 1 sensors yield seven sources for each lane that getAvailableLanes reports, each
		// tagged with its lane; lanes 1 and 2 give 14 sources, and an empty lane list adds none.
		if( ssr.type == 1 )
		{
			// get list of available lanes
			
			for( int lane : TransientSidefireRadarReading.getAvailableLanes(this.info.id) )
			{
				MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
				s.readingType = 0;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Average Speed - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				// volume lane 
				s = new MsgItsDataSources.ItsSource();
				s.readingType = 9;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Volume - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				// vehicle gap lane 
				s = new MsgItsDataSources.ItsSource();
				s.readingType = 10;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Gap - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				// vehicle classification data - class 1
				s = new MsgItsDataSources.ItsSource();
				s.readingType = 11;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count (Class 1) - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				// vehicle classification data - class 2
				s = new MsgItsDataSources.ItsSource();
				s.readingType = 12;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count (Class 2) - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				// vehicle classification data - class 3
				s = new MsgItsDataSources.ItsSource();
				s.readingType = 13;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count (Class 3) - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				// vehicle classification data - class 4
				s = new MsgItsDataSources.ItsSource();
				s.readingType = 14;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count (Class 4) - Lane " + lane;
				s.lane = lane;
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				
			}
		}
		return ssr;
	}
	
	@Override
	protected int getSecondsSinceLastTrafficFromUnit() {
		// Elapsed nanoseconds divided by 10^9 and truncated, so 2.7 s gives 2; before any traffic,
		// the one-day-back start value makes this about 86400.
		return (int) ((System.nanoTime()-this.lastCommunicationFromUnit)/1000_000_000l);
	}

	@Override
	protected int getConnectednessRecordConnectionType() {
		return 4;
	}

	@Override
	protected boolean isUnitOnSolarnet() {
		return true;
	}
	
	
	//-------------------------------------------------------------------------------------------------------------

}
