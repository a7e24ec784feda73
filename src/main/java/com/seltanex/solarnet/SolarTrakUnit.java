/*
 * Represents a SolarTrak unit as an Asset backed by a persisted SolarTrakUnitInfo record, plus a
 * separately stored SolarTrakUnitData record read through a short-lived cache. Units are built in
 * one of three ways: from an interchange message (createUnit), from the whole info collection at
 * startup (loadUnits), or on demand from the database by SolarComm ID (findBySolarCommID). Each
 * way registers the unit in SolarNetServer's units, solarTrakUnits and unitsBySolarCommID maps and
 * attaches it to its organization, falling back to the SolarTech organization. Incoming position,
 * battery, status, engine-hour and communication callbacks persist the new values and then
 * recompute the unit's status.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

public class SolarTrakUnit extends Asset {
	private static final String LOG_ID = "SolarTrakUnit";

    /**
     * This is the same object handed to the superclass, so the parent's assetInfo and this field
     * must point at one record; reloadFromDisk replaces both together.
     */
    SolarTrakUnitInfo unitInfo;
    /**
     * The cached unit data and its fetch time are volatile because callbacks and readers may run
     * on different threads; the time is a System.nanoTime value checked by isDatabaseCacheValid.
     */
    private volatile SolarTrakUnitData unitDataCache = null;
    private volatile long unitDataCacheTime;
    /**
     * 24 × 3600 × 10^9 ns is 86,400,000,000,000 ns, so getSecondsSinceLastTrafficFromUnit reports
     * 86,400 seconds until the first in-communication callback; the long literals keep the product
     * from overflowing int.
     */
    private long lastCommunicationFromUnit = (System.nanoTime() - (24l * 3600l * 1000l * 1000l * 1000l)); // initialize to a long enough ago time.

    /*
     * Basic Interface:
     */
    
    public SolarTrakUnit(SolarTrakUnitInfo unit_info) {
		super(unit_info);
		unitInfo = unit_info;
	}

    public SolarTrakUnitInfo getSolarTrakUnitUnfo() {
        return unitInfo;
    }
    
    /**
     * Builds, saves and registers a brand-new unit whose id and solarcommID are both the message
     * serial, with initialization and service renewal dates equal and the unit marked active and
     * in communication.
     */
    public static SolarTrakUnit createUnit(InterchangeMessage msg) {
        Organization org = SolarNetServer.getOrganizationByName(msg.command_center_organization);
        
        if(org == null) {
            Log.error(LOG_ID, "createUnit: Unable to find Command Center organization \"%s\". Putting it in SolarTech instead.",
                msg.command_center_organization);
            org = SolarNetServer.getSolarTechOrganization();
        }
        
        SolarTrakUnitInfo info = new SolarTrakUnitInfo();
        info.id = msg.serial;
        info.name = msg.solartrak_name;
        info.solartrakName = msg.solartrak_name;
        info.description = "Serial Number " + msg.serial;
        info.address = msg.address;
        info.solarcommID = msg.serial;
        info.solartrakIconUrl = msg.solartrak_icon_url;
        info.solartrakHistoryUrl = msg.solartrak_history_url;
        info.organizationID = org.id.toString();
        info.initializationDate = System.currentTimeMillis();
        info.serviceRenewalDate = info.initializationDate;
        info.active = true;
        info.deleted = false;
        info.inCommunication = true;
        // The record is saved before the unit is constructed and registered, so a failing save
        // leaves nothing in the runtime maps.
        info.save();
        SolarTrakUnit unit = new SolarTrakUnit(info);
        SolarNetServer.units.put(info.id, unit);
        SolarNetServer.solarTrakUnits.put(info.id, unit);
        SolarNetServer.unitsBySolarCommID.put(msg.serial, unit);
        org.addAsset(unit);
        
        unit.start();
        
        return unit;
    }
    
    /**
     * Loads every stored unit from the primary with no cursor timeout, fetching 1024 records per
     * batch; a record that throws is logged and skipped so the rest still load.
     */
    public static void loadUnits() {
		Organization solartech = SolarNetServer.getSolarTechOrganization();
		
		Query<SolarTrakUnitInfo> query = SolarNetServer.getMorphiaDS().find(SolarTrakUnitInfo.class);
		FindOptions options = new FindOptions();
		
		options.readPreference(ReadPreference.primary());
		options.noCursorTimeout(true);
		options.batchSize(1024);
		
		for(SolarTrakUnitInfo info : query.fetch(options)) {
		    try {
                // A missing name is derived from the id, e.g. id "1234" becomes "ST-1234".
                if(info.name == null) info.name = "ST-"+info.id;
                
                Log.info(LOG_ID, "Loading %s (%s)", info.name, info.id);
                
                SolarTrakUnit unit = new SolarTrakUnit(info);
                SolarNetServer.units.put(info.id, unit);
                SolarNetServer.solarTrakUnits.put(info.id, unit);
                
                // Only units with a SolarComm ID can be found through unitsBySolarCommID.
                if(info.solarcommID != null) SolarNetServer.unitsBySolarCommID.put(info.solarcommID, unit);
                
                // An unknown or absent organization ID places the unit under the SolarTech
                // organization.
                Organization org = SolarNetServer.organizations.get(info.organizationID);
                
                if(org != null) org.addAsset(unit);
                else solartech.addAsset(unit);
		    }
		    catch(Exception | Error ex) {
		        Log.error(LOG_ID, ex);
		    }
		}
	}

    @Override
    public void solartrakPosition(GpsPosition position) {
        // The position is processed first so that the traffic record and status recalculation see
        // it.
        processGpsPosition(position, 1);
        recordUnitTraffic();
        calculateUnitStatus();
    }

    @Override
    public void solartrakBattery(double battery) {
        // The voltage is stored with a wall-clock timestamp; listeners, conditions and status are
        // updated only after the save.
        saveAssetDataChange(d -> {
            d.batteryVoltage = battery;
            
            d.batteryVoltageTime = System.currentTimeMillis();
        });
        processInstantaneousBatteryReading(battery);
        sendToListeners(l -> l.batteryVoltage(battery));
        evaluateConditions(false);
        recordUnitTraffic();
        calculateUnitStatus();
    }
    
    @Override
    public String getMongoID() {
        return unitInfo.id;
    }

    @Override
    public String getName() {
        return unitInfo.name;
    }
    
    @Override
    public void solartrakInCommunication(boolean b) {
        setCommStatus(b);
        // Only a true report refreshes the traffic time; a false report leaves it unchanged, so
        // the seconds since last traffic keep growing.
        if(b) {
            lastCommunicationFromUnit = System.nanoTime();
        }
    }
    
    /** This method does all the actions that should happen when the CommStatus should be set. It's not just
     * a boring setter.
     */
    private void setCommStatus(boolean status) {
        // The record is written only when the flag actually changes, but the status recalculation
        // and both notifications run on every call.
        if (unitInfo.inCommunication != status) {
            unitInfo.inCommunication = status;
            unitInfo.save();
        }
        calculateUnitStatus();
        notifyListenersOfConnectionStatus(status);
        notifyCollaboratorOfChange();
    }
    
	@Override
	protected String getSolartrakHistoryURL() {
		return unitInfo.solartrakHistoryUrl;
	}

	@Override
	protected String getIconURL() {
		return unitInfo.solartrakIconUrl;
	}
	
    @Override
    public void solartrakStatus(ArrayList<String> solartrak_statuses) {
        // The list reference from the caller is stored as-is.
        saveUnitDataChange(d -> d.statuses = solartrak_statuses);
	}    

	@Override
	public void solartrakEngineHours(double solartrak_engine_hours) {
	    saveUnitDataChange(d -> d.engineHours = solartrak_engine_hours);
	}
    
    /**
     * Returns the cached record while isDatabaseCacheValid accepts its age, otherwise refetches.
     * When no record exists the cache is left null and an unsaved record carrying this unit's ID
     * is returned, so the next read queries the database again unless saveUnitDataChange has
     * stored it.
     */
    protected SolarTrakUnitData getUnitData() {
        if (unitDataCache != null && isDatabaseCacheValid(unitDataCacheTime)) {
            return unitDataCache;
        }
        
        SolarTrakUnitData ret = unitDataCache = SolarTrakUnitData.get(getMongoID());
        unitDataCacheTime = System.nanoTime();
        if (ret == null) {
            // A new record belongs to this unit, so that the first save can be found again.
            SolarTrakUnitData fresh = new SolarTrakUnitData();
            fresh.unitID = getMongoID();
            return fresh;
        }
        return ret;
    }
    
    /**
     * Applies the change, makes the changed object the cache with a fresh timestamp, then saves
     * it; this is how a record newly made by getUnitData is kept for later reads.
     */
    protected void saveUnitDataChange(Consumer<SolarTrakUnitData> action) {
        SolarTrakUnitData d = getUnitData();
        action.accept(d);
        unitDataCache = d;
        unitDataCacheTime = System.nanoTime();
        d.save();
    } 
    
    public MsgSolarTrakUnitData getUnitDataMsg() {
        MsgSolarTrakUnitData msg = new MsgSolarTrakUnitData();
        // For a unit with no stored data, engineHours and statuses come from a fresh record's
        // defaults.
        SolarTrakUnitData d = getUnitData();
        
        msg.id = getMongoID();
        msg.query = false;
        msg.engineHours = d.engineHours;
        msg.statuses = d.statuses;
        
        return msg;
    }

    /* From Asset Abstract Class */
    
    @Override
    public boolean isConnected() {
        return unitInfo.inCommunication;
    }

    @Override
    public boolean isActive() {
        return unitInfo.active;
    }

    @Override
    public boolean isDeleted() {
        return unitInfo.deleted;
    }

    @Override
    public void keepAlive() {}

    @Override
    public int getAssetTypeID() {
        return 3;
    }
    
    @Override
    public void reloadPersistentData() {
        reloadFromDisk();
    }
    
    private void reloadFromDisk() {
        // Reads from the primary so a change just written elsewhere is seen; if no record matches,
        // both info fields are set to null.
        Query<SolarTrakUnitInfo> query = SolarNetServer.getMorphiaDS().find(SolarTrakUnitInfo.class).filter("_id =", unitInfo.id);
        query.useReadPreference(ReadPreference.primary());
        SolarTrakUnitInfo info = query.get();
        unitInfo = info;
        assetInfo = info; // We have to set both parent and child Info fields, since we do a shallow copy.
    }
    
    @Override
    public String getConnectionType() {
        return "N/A";
    }

    @Override
    public String getConnectionAddress() {
        return unitInfo.address;
    }

    @Override
    public String getConnectionPassword() {
        return "";
    }
    
    @Override
    public String getDescription() {
        return unitInfo.description;
    }    
    
    @Override
    public void setActive(boolean b) {
        // SolarTrak units are always active.
    }

    @Override
    protected void evaluateConnectionStatus() {
        // SolarTrak units are handled differently.        
    }

    @Override
    public boolean readyToAnswerQueries() {
        return true;
    }

    @Override
    public void waitUntilReadyToAnswerQueries() {}

    @Override
    public void start() {}

    @Override
    public Runnable getKeepAliveRunnable() {return null;}
    
    @Override
    public void debug() {
        // Sets the debug flag from Asset and dumps the unit's URLs and communication flag.
        debug = true;
        Log.info(LOG_ID, "%s.debug: turned debugging on.", getLoggingID());
        
        Log.info(LOG_ID, "%s: icon == %s, url == %s, inCommunication == %b",
            getLoggingID(), unitInfo.solartrakIconUrl, unitInfo.solartrakHistoryUrl,
            unitInfo.inCommunication);
    }

    @Override
    public void requestConfigurationVariable(String id) throws IOException {
        // There is no configuration to request from an external SolarTrak Unit.
    }

    @Override
    protected void verifyUnitLocation() {
    }
    

    /**
     * First scans messageboards under its lock; a match is cached in unitsBySolarCommID and
     * returned even though it is not a SolarTrakUnit. Otherwise the database is queried on the
     * primary and null is returned when no record matches. solarCommID must be non-null whenever
     * messageboards is non-empty, since equals is called on it.
     */
    public static Asset findBySolarCommID(String solarCommID) {
        synchronized(SolarNetServer.messageboards) {
            for(Asset m : SolarNetServer.messageboards.values()) {
                if(solarCommID.equals(m.getSolarCommID())) {
                    Log.info(LOG_ID, "%s: findBySolarCommID(%s): found it in SolarNetServer.messageboards, putting it into unitsBySolarCommID.",
                        m.getLoggingID(), solarCommID);
                    synchronized(SolarNetServer.unitsBySolarCommID) { SolarNetServer.unitsBySolarCommID.put(solarCommID, m); }
                    return m;
                }
            }
        }

        Query<SolarTrakUnitInfo> query = SolarNetServer.getMorphiaDS().createQuery(SolarTrakUnitInfo.class);
        query.useReadPreference(ReadPreference.primary());
        query.filter("solarcommID =", solarCommID);
        SolarTrakUnitInfo info = query.get();
        if(info == null) return null;
        
        Log.info(LOG_ID, "Found SolarTrakUnit %s in the database even though it wasn't in our run-time data structures. Adding it to runtime.", info.id);
        
        // A database hit is registered exactly as loadUnits does, so later lookups find it in the
        // maps.
        SolarTrakUnit unit = new SolarTrakUnit(info);
        SolarNetServer.units.put(info.id, unit);
        SolarNetServer.solarTrakUnits.put(info.id, unit);
        SolarNetServer.unitsBySolarCommID.put(info.solarcommID, unit);
        
        Organization org = SolarNetServer.getOrganizationById(info.organizationID);
        
        if(org != null) org.addAsset(unit);
        else SolarNetServer.getSolarTechOrganization().addAsset(unit);
        unit.start(); //  run-time initialization.
        
        return unit;
    }

    
    /**
     * Copies the icon and history URLs from the message when they differ and saves only if either
     * changed. A null URL in the message throws inside the try and is only logged; if the icon URL
     * was already updated, that change stays in memory but is not saved.
     */
    public void verifyInfo(InterchangeMessage message) {
        try {
            boolean changed = false;
            if(!message.solartrak_icon_url.equals(unitInfo.solartrakIconUrl)) {
                unitInfo.solartrakIconUrl = message.solartrak_icon_url;
                changed = true;
            }

            if(!message.solartrak_history_url.equals(unitInfo.solartrakHistoryUrl)) {
                unitInfo.solartrakHistoryUrl = message.solartrak_history_url;
                changed = true;
            }

            if(changed) unitInfo.save();
        }
        catch(Exception | Error ex) {
          Log.error(LOG_ID, ex);
        }
    }

    @Override
    public void addNotification(NotificationCondition condition) {
    }

    @Override
    protected int getSecondsSinceLastTrafficFromUnit() {
        long nanos_since_last_traffic = System.nanoTime() - lastCommunicationFromUnit;
        // Integer division truncates, e.g. 90,500,000,000 ns since the last traffic gives 90
        // seconds.
        return (int) (nanos_since_last_traffic / (1000 * 1000 * 1000));            
    }

    @Override
    protected int getConnectednessRecordConnectionType() {
        return 4;
    }
    
    @Override
    protected boolean isUnitOnSolarnet() {
        // Every SolarTrak unit is essentially embedded in SolarNet. 
        return true;
    }
}
