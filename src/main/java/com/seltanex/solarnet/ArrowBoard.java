/*
 * Represents one arrow board unit, backed by a persisted ArrowBoardInfo record (stored with
 * Morphia in MongoDB) plus the asset and transient data kept by the Asset base class. Commands to
 * the unit (set pattern, set intensity, connection check) each open a VPN connection to port
 * 0xff00, write a command byte and an optional argument byte, and read a single reply byte.
 * Reports from the unit arrive through the solartrak callbacks, which update stored and transient
 * data, push the new values to listeners and collaborators, and then recompute the displayed unit
 * status. The static methods load or create units and register them in the SolarNetServer maps and
 * in an organization. The info record, lastNotifiedPattern and lastCommunicationFromUnit are
 * shared by the command paths, the callbacks and the background connection check.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public final class ArrowBoard extends Asset {
    private static final String LOG_ID = "ARROWBOARD";
    
    /**
     * Replaced as a whole by reloadFromDisk; volatile so other threads read the new reference
     * rather than a stale one.
     */
    volatile ArrowBoardInfo info;

    /**
     * Last pattern sent to listeners, with -1 meaning none yet. solartrakData and reloadFromDisk
     * compare against it so that they log or notify only when the pattern differs.
     */
    private int lastNotifiedPattern = -1;

    /**
     * System.nanoTime() values are only meaningful as differences. The long literals keep 86400 ×
     * 1e9 = 8.64e13 ns from overflowing int arithmetic, so a new object reports 86400 seconds
     * since last traffic.
     */
    private long lastCommunicationFromUnit = System.nanoTime() - (86400l * 1_000_000_000l); // Start as if the unit was last heard from a day ago.

    /**
     * Seeding lastNotifiedPattern from the transient pattern means a first report repeating that
     * pattern is not logged as a change.
     */
    public ArrowBoard(ArrowBoardInfo info) {
        super(info);
        this.info = info;
        lastNotifiedPattern = getTransientData().pattern;
    }

    /**
     * Returns the cached transient pattern without contacting the unit.
     */
    public int getPattern() {
        if(debug) Log.info(LOG_ID, "%s.getPattern()", getLoggingID());
        return getTransientData().pattern;
    }

    /**
     * Returns null on success and a user-facing error text otherwise. The range check throws
     * before the try block, so a pattern outside 0..15 reaches the caller as an
     * IllegalArgumentException instead of being turned into a message.
     */
    public String setPattern(int pattern) {
        if(pattern < 0 || pattern > 15) throw new IllegalArgumentException("Bad Arrow Pattern (" + pattern + ")");
        if(debug) Log.info(LOG_ID, "%s.setPattern(%d)", getLoggingID(), pattern);
        // Try-with-resources calls close() on the connection manager on every exit path, including
        // each catch below.
        try (VpnConnectionManager cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), info.address, 0)) {
            Connection c = cm.getConnection(0xff00);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            if(debug) Log.info(LOG_ID, "made connection to port 0xff00");
            byte[] output = new byte[2];
            // For example, pattern 5 is sent as the two bytes {0x80, 0x05}; the cast cannot lose
            // bits because the pattern is at most 15.
            output[0] = (byte) 0x80;
            output[1] = (byte) pattern;
            out.write(output);
            out.flush();
            // Blocks until one reply byte arrives. It returns -1 if the stream ends, and that
            // value then falls through to the unrecognized-value branch below.
            int ret = in.read();
            if(debug) Log.info(LOG_ID, "%s: after command, return value was %d", getLoggingID(), ret);			
            if(ret == -1) {
                Log.warn(LOG_ID, "Remote connection to " + info.name + " was closed before we got a response to the change pattern command.");
            }
            // Any reply that gets this far, including -1 and failure codes, counts as traffic and
            // resets the seconds-since-traffic clock.
            recordUnitTraffic();
            lastCommunicationFromUnit = System.nanoTime();
            if(ret == 1) {
                // success, everything OK.
                solartrakData(pattern, info.intensity, info.powerStatus);
                return null;
            } else if(ret == 2) {
                Log.warn(LOG_ID, info.name + " reported failure trying to set the arrow pattern to " + pattern);
            } else {
                Log.warn(LOG_ID, info.name + " responded with an unrecognized return value (0x" + Integer.toHexString(ret) + ")");
            }
            return "Command not accepted.";
        } catch(NoRouteToHostException nrtex) {
            Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, nrtex);
            // Only these network errors mark the unit out of communication. Other exceptions leave
            // the comm status as it is and return the exception message, or the exception itself
            // as text when it has no message.
            setCommStatus(false);
            return "Unit appears to be turned off or is out of cell coverage.";
        } catch(SocketTimeoutException stex) {
            Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, stex);
            setCommStatus(false);
            return "Unit appears to be out of cell coverage.";
        } catch(ConnectException ce) {
            Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, ce);
            setCommStatus(false);
            return "Unit appears to be out of cell coverage.";
        } catch(Exception ex) {
            Log.warn(LOG_ID, "Got an error while trying to set arrow pattern %d to host %s: %s", pattern, info.address, ex);
            Log.warn(LOG_ID, ex);
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    /**
     * The record is saved and collaborators notified only when the flag actually changes, so
     * repeated failures do not rewrite the database. Status recalculation and listener
     * notification run on every call, so listeners receive false again on each further timeout.
     */
    private void setCommStatus(boolean b) {
        if(debug) Log.info(LOG_ID, "%s.setCommStatus(%b)", getLoggingID(), b);
        if(info.inCommunication != b) {
            info.inCommunication = b;
            info.save();
            notifyCollaboratorOfChange(); // should probably be a more dramatic change to force sending INFO rather than CHANGE.
        }
        calculateUnitStatus();
        notifyListenersOfConnectionStatus(b);
    }

    /**
     * Uses the same exchange as setPattern with command byte 0x81 and accepts intensity 0..10. It
     * returns true only for reply 1. Any exception returns false without changing comm status. The
     * stored intensity changes only when a later solartrakData report carries it, and
     * lastCommunicationFromUnit is not touched here.
     */
    public boolean setIntensity(int intensity) {
        if(intensity < 0 || intensity > 10) throw new IllegalArgumentException("Bad Arrow Board Intensity (" + intensity + ")");
        if(debug) Log.info(LOG_ID, "setIntensity(%d)", intensity);
        try (VpnConnectionManager cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), info.address, 0)) {
            Connection c = cm.getConnection(0xff00);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            if(debug) Log.info(LOG_ID, "made connection to port 0xff00");
            byte[] output = new byte[2];
            output[0] = (byte) 0x81;
            output[1] = (byte) intensity;
            out.write(output);
            out.flush();
            int ret = in.read();
            if(debug) Log.info(LOG_ID, "%s: after command, return value was %d", getLoggingID(), ret);			
            if(ret == -1) {
                Log.warn(LOG_ID, "%s: Remote connection was closed before we got a response to the change intensity command.", getLoggingID());
            }
            recordUnitTraffic();
            if(ret == 1) {
                // success, everything OK.
                return true;
            } else if(ret == 2) {
                Log.warn(LOG_ID, getLoggingID() + " reported failure trying to set the intensity to " + intensity);
            } else {
                Log.warn(LOG_ID, getLoggingID() + " responded with an unrecognized return value (0x" + Integer.toHexString(ret) + ")");
            }
            return false;
        } catch(Exception ex) {
            Log.warn(LOG_ID, ex);
            return false;
        }
    }

    // from solartrak
    @Override
    public void solartrakPosition(GpsPosition gpsPosition)
    {
        // Status is recalculated after the position is processed because calculateUnitStatus reads
        // the current position's lock quality for its No GPS Fix check.
        processGpsPosition(gpsPosition, 1);

        recordUnitTraffic();
        calculateUnitStatus();
    }

    // from solartrak
    @Override
    public void solartrakBattery(double battery)
    {
        // The voltage and its timestamp are stored before conditions and status are evaluated, so
        // both steps run after the new reading is in place.
        saveAssetDataChange( d -> {
            d.batteryVoltage = battery;
            d.batteryVoltageTime = System.currentTimeMillis();
        });
        processInstantaneousBatteryReading(battery);

        sendToListeners(l -> {
            l.batteryVoltage(battery);
        });
        evaluateConditions(false);
        recordUnitTraffic(); // record receiving a message from the unit.
        calculateUnitStatus();
    }

    public void solartrakEmsData(double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage)
    {
        // Asset data is written only when isMaster() is true; every later step in this method runs
        // on each instance either way.
        if(isMaster()) saveAssetDataChange( data -> {
            data.batteryVoltage = batteryVoltage;
            data.ampsConsumed = ampsConsumed;
            data.solarVoltage = solarVoltage;
            data.solarAmperage = solarAmperage;
            data.batteryVoltageTime = System.currentTimeMillis();
        });
        recordInstantaneousBatteryReading(batteryVoltage);
        calculateUnitStatus(); // determine if battery is low.
        evaluateConditions(false); // may have gotten a low battery condition, check to see.
        sendToListeners(l -> {
            l.energyData(batteryVoltage, ampsConsumed, solarVoltage, solarAmperage);
        });
        recordUnitTraffic(); // record receiving a message from the unit.
        calculateUnitStatus(); // might catch a low battery condition or hang this in Comm Error until we hear otherwise.
        if(this.debug) {
            AssetData ad = getAssetData();
            Log.info(LOG_ID, "%s: consumption: %1.1fV %1.2fA solar: %1.1fV %1.2fA",
                    getLoggingID(), ad.batteryVoltage, ad.ampsConsumed, ad.solarVoltage, ad.solarAmperage);
        }
        // Resets the clock behind getSecondsSinceLastTrafficFromUnit to zero for this report.
        lastCommunicationFromUnit = System.nanoTime();
    }

    // from solartrak
    @Override
    public void solartrakInCommunication(boolean b)
    {
        if(debug) Log.info(LOG_ID, "%s.solartrakInCommunication(%b)", getLoggingID(), b);
        setCommStatus(b);
        // Only a true report refreshes the timestamp. Going out of communication keeps the old
        // time, so the seconds since traffic keep growing.
        if(b) lastCommunicationFromUnit = System.nanoTime();
    }

    // from solartrak
    public void solartrakData(int pattern, int intensity, int powerStatus) {
        if(debug) Log.info(LOG_ID, "%s: pattern is now %s", getLoggingID(), ArrowBoardPatterns.PATTERN_NAMES[pattern]);

        // if not already connected, record that the connection is active.
        if(!isConnected()) setCommStatus(true);

        // For example, a first report of pattern 3 with lastNotifiedPattern at -1 logs a change
        // from PATTERN_NAMES[0] to PATTERN_NAMES[3], because -1 falls back to index 0 for the old
        // name.
        if(pattern != lastNotifiedPattern) {
            // record the pattern change
            try {
                if(pattern >= 0 ) {
                    SolarNetLog.log(this,  "message", "Changed pattern from %s to %s",
                            ArrowBoardPatterns.PATTERN_NAMES[(lastNotifiedPattern != -1) ? lastNotifiedPattern : 0], ArrowBoardPatterns.PATTERN_NAMES[pattern]);
                } else {
                    Log.error(LOG_ID, "%s: pattern is %d", getLoggingID(), pattern);
                }
            } catch (Error | Exception e) {
                Log.error(LOG_ID, e);
            }
        }

        // record configuration changes.
        boolean changed = false;
        // The record is saved only when intensity or power status differs, which avoids a database
        // write on every report.
        if(info.intensity != intensity || info.powerStatus != powerStatus) {
            info.intensity = intensity;
            info.powerStatus = powerStatus;
            info.save();
            changed = true;
        }
        // pattern change.
        if(pattern != getTransientData().pattern) {
            // The pattern is kept in transient data rather than in ArrowBoardInfo, so it is not
            // part of the saved document.
            recordTransientData(d -> {
                d.pattern = pattern;
            });
            changed = true;
        }
        
        // Listeners get the full status on every report, even when nothing changed.
        // lastNotifiedPattern is assigned inside the callback, so it is updated as sendToListeners
        // runs it.
        sendToListeners(l -> {
            // send the new status out to listeners.
            l.operationalStatus(0, calculateOperationalStatus(pattern, powerStatus));
            l.arrowboardPattern(pattern);
            l.intensityControl(intensity);
            lastNotifiedPattern = pattern;
        });
        // if anything changed, notify the other Collaborators.
        if(changed) notifyCollaboratorOfChange();
        recordUnitTraffic();
        calculateUnitStatus();
        lastCommunicationFromUnit = System.nanoTime();
    }

    /**
     * Calculates the Operational Status of the arrowboard based on the power status.
     * @param pattern - the current pattern (not used).
     * @param powerStatus - the power status reported by the unit.
     * @return 5 when the power status is below 2, otherwise 0.
     */
    private int calculateOperationalStatus(int pattern, int powerStatus) {
        if(powerStatus < 2) return 5;
        return 0;
    }

    // from solartrak
    public void solartrakConfig(int lampCount) {
        // Unlike solartrakData, this saves and notifies on every call without comparing to the old
        // value.
        info.lampCount = lampCount;
        info.save();
        notifyCollaboratorOfChange();
        calculateUnitStatus();
    }

    // used to reload data from database if some was manually changed.
    public void reloadFromDisk() {
        try {
            Query<ArrowBoardInfo> query = SolarNetServer.getMorphiaDS().find(ArrowBoardInfo.class).filter("_id =", info.id);
            // Primary read preference makes MongoDB answer from the primary, so a recent manual
            // edit is not missed on a lagging secondary.
            query.useReadPreference(ReadPreference.primary());
            ArrowBoardInfo fresh = query.get();
            // The pattern check uses transient data, not the reloaded record, since the pattern is
            // not stored in ArrowBoardInfo.
            AssetTransientData d = getTransientData();
            if(d.pattern != lastNotifiedPattern) {
                for(RemoteConnection listener: getListeners(false)) {
                    listener.arrowboardPattern(d.pattern);
                }
                lastNotifiedPattern = d.pattern;
            }
            // These comparisons must run before info is replaced below, or the old values would be
            // lost and no change could be detected. If no document matches, get() yields null, the
            // field access throws, and the catch logs it with info left unchanged.
            if(info.powerStatus != fresh.powerStatus) {
                for(RemoteConnection listener: getListeners(false)) {
                    listener.operationalStatus(0, calculateOperationalStatus(d.pattern, fresh.powerStatus));
                }
            }
            if(info.inCommunication != fresh.inCommunication) {
                for(RemoteConnection listener: getListeners(false)) {
                    listener.unitConnectionChanged(fresh.inCommunication);
                }
            }
            info = fresh;
            // The base class field is pointed at the same fresh record so both views stay in step.
            assetInfo = fresh;

        } catch (Exception ex) {
            Log.warn(LOG_ID, ex);
        }
    }

    // ----------------------------------------
    // Persistent Data
    @Entity
    public static class ArrowBoardInfo extends AssetInfo {
        /**
         * Document id; also the key under which the unit is stored in SolarNetServer.units and
         * arrowboards.
         */
        @Id
        public String id;
        public int lampCount;
        public boolean inCommunication; // whether or not we're currently talking to this unit.
        public int intensity; // last configured intensity of the unit.
        /**
         * A value below 2 makes calculateOperationalStatus report 5; anything else reports 0.
         */
        public int powerStatus;

        @Override
        public void save()
        {
            // Morphia's save inserts or replaces the whole document by its id, so every field is
            // written, not only changed ones.
            SolarNetServer.getMorphiaDS().save(this);
        }
    }

    @Override
    public String getMongoID() {
        return info.id;
    }

    /**
     * Reflects the persisted flag, which changes in this class through setCommStatus or a reload.
     */
    @Override
    public boolean isConnected() {
        return info.inCommunication;
    }

    /**
     * Returns the stored projected runtime, calculating and saving it when none is stored.
     */
    @Override
    public double getProjectedRuntime(boolean fetchDataIfNecessary) {
        // A stored value above zero is treated as cached. Zero or a negative value triggers a
        // calculation that is stored before it is returned. fetchDataIfNecessary is not used.
        AssetData d = getAssetData();
        if(d.projectedRuntime > 0) return d.projectedRuntime;

        int pr = calculateProjectedRuntime();
        saveAssetDataChange(ad -> d.projectedRuntime = pr);
        return pr;
    }

    @Override
    public void keepAlive() {
        verifyRuntimeData(false);
    }

    @Override
    public Runnable getKeepAliveRunnable() {
        // A method reference bound to this instance, so the runnable always keeps this unit alive.
        return this::keepAlive;
    }

    // ----------------------------------------
    // Static Methods
    public static void loadUnits() {
        Organization solartech = SolarNetServer.getSolarTechOrganization();
        Query<ArrowBoardInfo> query = SolarNetServer.getMorphiaDS().find(ArrowBoardInfo.class);
        // Disabling the cursor timeout keeps the server cursor open through a long load, and the
        // batch size of 1024 limits round trips.
        query.disableCursorTimeout();
        query.batchSize(1024);
        for (ArrowBoardInfo info : query.fetch()) {
            try {
                // For example, a record with id 1234 and no name is loaded as SN-1234.
                if(info.name == null) info.name = "SN-" + info.id;
                ArrowBoard ab = new ArrowBoard(info);
                SolarNetServer.units.put(info.id, ab);
                SolarNetServer.arrowboards.put(info.id, ab);
                // Only records with a solarcommID can be found by that id at runtime.
                if(info.solarcommID != null) {
                    SolarNetServer.unitsBySolarCommID.put(info.solarcommID, ab);
                }
                // Units whose organization is unknown are attached to the organization from
                // getSolarTechOrganization instead of being dropped.
                Organization org = SolarNetServer.organizations.get(info.organizationID);
                if(org != null) {
                    org.addAsset(ab);
                } else {
                    solartech.addAsset(ab);
                }
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }
    }

    public static Asset createOrModify(MsgCreateUnit msg) {
        boolean insertIntoRuntimeStructures=false;
        boolean creation = false;
        ArrowBoard ab;

        // A null or empty id means create; any other id must name an arrowboard already in memory,
        // or null is returned.
        if(msg.id == null || "".equals(msg.id)) {
            creation = true;
            insertIntoRuntimeStructures = true;
            // Creating a new ArrowBoard
            ArrowBoardInfo info = new ArrowBoardInfo();
            if(msg.solarTrakSerialNumber != null) {
                info.id = msg.solarTrakSerialNumber;
            } else {
                // For example, millis 255 and thread id 1 give "ff" + "1" followed by the
                // hostname. The hostname separates servers, and the time plus thread id separate
                // calls on one host.
                info.id = Long.toHexString(System.currentTimeMillis()) + Long.toHexString(Thread.currentThread().getId()) + SolarNetServer.solarnetCollaborator.myHostname;
            }
            ab = new ArrowBoard(info);
        } else {
            ab = SolarNetServer.arrowboards.get(msg.id);
            if(ab == null) {
                Log.warn(LOG_ID, "Got a createOrModify for a non-existent arrowboard (%s)", msg.id);
                return null;
            }
        }
        // Copies the message fields in before registration, so the maps and collaborators see a
        // populated unit.
        ab.copyInChanges(msg, creation, false, null);
        // A new unit is put only into units and arrowboards and announced as created. An existing
        // one triggers a change notification instead.
        if(insertIntoRuntimeStructures) {
            SolarNetServer.units.put(ab.info.id, ab);
            SolarNetServer.arrowboards.put(ab.info.id, ab);
            SolarNetServer.solarnetCollaborator.weCreatedAUnit(ab);
        } else {
            ab.notifyCollaboratorOfChange();
        }

        return ab;
    }

    /**
     * Handles the case when a unit associated with a local ID has been created, but does not yet have a database entry in SolarNet.
     * @param msg message from the unit.
     * @return the created arrowboard.
     */
    public static ArrowBoard createUnit(InterchangeMessage msg) {
        // create a new ArrowBoardInfo.
        ArrowBoardInfo info = new ArrowBoardInfo();
        info.id = msg.serial;
        info.name = "SN-"+msg.serial;
        info.description = "Serial Number " + msg.serial;
        info.address = msg.address;
        info.connectionType = "SolarNet";
        info.active = true;
        info.deleted = false;
        info.solarcommID = msg.serial;
        Organization org = SolarNetServer.getSolarTechOrganization();
        info.organizationID = org.id.toString();
        info.initializationDate = System.currentTimeMillis();
        // The service renewal date starts equal to the initialization date.
        info.serviceRenewalDate = info.initializationDate;
        info.save();
        ArrowBoard ab = new ArrowBoard(info);
        SolarNetServer.units.put(info.id, ab);
        SolarNetServer.arrowboards.put(info.id, ab);
        SolarNetServer.unitsBySolarCommID.put(info.solarcommID, ab);
        org.addAsset(ab);
        SolarNetServer.solarnetCollaborator.weCreatedAUnit(ab);

        try {
            ArrayList<Asset> list = new ArrayList<Asset>();
            list.add(ab);
            for(UserAccount acct: SolarNetServer.getSolarTechOrganization().getUserAccounts()) {
                acct.applyGlobalNotifications(list);
            }
        } catch (Exception | Error ex) {
            Log.warn(LOG_ID, ex);
        }
        return ab;
    }

    public static void loadUnitFromDatabase(Organization organization, String unitID) {
        ArrowBoardInfo info = SolarNetServer.getMorphiaDS().get(ArrowBoardInfo.class, unitID);
        ArrowBoard ab = new ArrowBoard(info);
        // put it in the right places
        synchronized(SolarNetServer.units) {
            SolarNetServer.units.put(info.id, ab);
        }
        synchronized(SolarNetServer.arrowboards) {
            SolarNetServer.arrowboards.put(info.id, ab);
        }
        organization.addAsset(ab);
    }

    public static Asset findBySolarCommID(String solarCommID) {
        Query<ArrowBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(ArrowBoardInfo.class);
        // Reads from the primary so a unit written moments ago is found.
        query.useReadPreference(ReadPreference.primary());
        query.filter("solarcommID =", solarCommID);
        ArrowBoardInfo info = query.get();
        if(info == null) return null;
        // Every successful lookup builds a new ArrowBoard and replaces any map entries under the
        // same keys.
        ArrowBoard ab = new ArrowBoard(info);
        if(ab != null) {
            // have to insert this one into the runtime structures.
            Log.info(LOG_ID, "ArrowBoard.findBySolarCommID: Found Unit %s in the database, inserting it into runtime structures.", ab);
            // The units lock is held while the other two maps are locked, so the lock order here
            // is units first, then arrowboards or unitsBySolarCommID.
            synchronized(SolarNetServer.units) {
                SolarNetServer.units.put(info.id.toString(), ab);
                synchronized(SolarNetServer.arrowboards) {
                    SolarNetServer.arrowboards.put(info.id.toString(), ab);
                }
                synchronized(SolarNetServer.unitsBySolarCommID) {
                    SolarNetServer.unitsBySolarCommID.put(solarCommID, ab);
                }
            }
            // A missing organization is only logged; the unit is still registered in the maps and
            // returned.
            Organization org = SolarNetServer.organizations.get(info.organizationID);
            if(org != null) {
                org.addAsset(ab);
            } else {
                Log.info(LOG_ID, "Unable to find organization ID! (%s)", info.organizationID);
            }
        }
        return ab;
    }


    // GENERIC GETTERS AND SETTERS
    @Override
    public int getAssetTypeID() {
        return 2;
    }

    @Override
    public void reloadPersistentData()
    {
        reloadFromDisk();
    }

    @Override
    public void setActive(boolean b)
    {
        // Saves and notifies without recalculating the unit status.
        info.active = b;
        info.save();
        notifyCollaboratorOfChange();
    }

    public int getIntensity() {
        return info.intensity;
    }

    @Override
    public int getLampCount() {
        return info.lampCount;
    }

    @Override
    protected void evaluateConnectionStatus() {
        // nothing to see here, arrowboard implements its connection status in other ways.
    }

    @Override
    public boolean readyToAnswerQueries() {
        return true; // arrowboards are always ready to answer queries.
    }

    @Override
    public void waitUntilReadyToAnswerQueries() {
        // nothing needed here.
    }

    @Override
    public void start() {
        // nothing needed here.
    }

    @Override
    public void debug() {
        Log.info(LOG_ID, "%s: Engaging debug.", getLoggingID());
        // No method in this class sets debug back to false.
        this.debug = true;
    }

    @Override
    public void requestConfigurationVariable(String id) throws IOException {
        // arrowboards do not have configuration variables
    }

    @Override
    public String getMessageBoardType(boolean fetchDataIfNecessary) {
        return "arrowboard";
    }
    
    @Override
    public String toString() {
        return "AB(" + info.id + " => " + info.name + ")";
    }
    
    @Override
    protected void verifyUnitLocation() {
        // not implemented for arrowboards
    }

    /**
     * Calculates the status of the unit for dispaly on the Active units screen
     * possible values:
     *    Normal
     *    Off
     *    Low Battery
     *    No GPS Fix
     *    Pattern Unknown
     *    Not Active
     *    Not Connected
     */
    @Override
    protected void calculateUnitStatus() {
        // The checks run in order and each later match overrides earlier ones, giving precedence
        // Not Active, Not Connected, Pattern Unknown, No GPS Fix, Off, then the battery level. For
        // example, 11.8 V with pattern 12, a GPS lock quality of 1, connected and active ends as
        // Off with color 3.
        AssetData d = getAssetData();
        AssetTransientData t = getTransientData();

        String statusText = "Normal";
        int colorCode = 0;

        // in OK battery levels:
        double v = getBatteryVoltage(false);
        // The test is strict, so exactly 12.0 V counts as Low Battery.
        if(v > 12.0) {
            statusText = "Normal";
            colorCode = 0;
        } else {
            statusText = "Low Battery";
            colorCode = 1;
        }

        // pattern turned off.
        if(t.pattern == 12) {
            statusText = "Off";
            colorCode = 3;
        }

        // no gps fix.
        if(d.currentPosition == null || d.currentPosition.lockQuality <= 0) {
            statusText = TR.get("No GPS Fix");
            colorCode = 4;
        }

        // statuses which will override previous ones:

        // Pattern Unknown.
        if(t.pattern == -1) {
            statusText = TR.get("Pattern Unknown");
            colorCode = 2;
        }

        // Not connected.
        if(! isConnected()) {
            statusText = "Not Connected";
            colorCode = 2;
        }

        // Not Active.
        if(!isActive()) {
            statusText = TR.get("Not Active");
            colorCode = -1;
        }

        // the status of this unit changed.
        if(UnitStatusRecord.recordStatus(getMongoID(), statusText, colorCode)) {
            MsgUnitStatus msg = new MsgUnitStatus();
            msg.unitID = getMongoID();
            msg.status = statusText;
            msg.colorCode = colorCode;
            sendToListeners( l -> l.unitStatus(msg));
        }
    }

    /**
     * 5*60*1000 = 300000 ms, so traffic 299 seconds old only refreshes the status. A unit already
     * marked not connected is never probed here; in this class it returns to connected only
     * through solartrakData or solartrakInCommunication.
     */
    @Override
    public void verifyConnection()
    {
        // If the unit is believed connected but hasn't sent traffic for five minutes,
        // check the connection in the background; otherwise just refresh the status.
        if (isConnected() && System.currentTimeMillis() - getLastTrafficTime() > 5*60*1000L)
            SolarNetServer.connectionThreadPool.execute(connectionVerifier);
        else
            calculateUnitStatus();
    }

    /**
     * One shared instance is handed to the pool on each check. It sends the single byte 0x83.
     * Reply 1 records traffic. Any other reply, including -1, only recalculates status and leaves
     * comm status as it is. Every exception marks the unit out of communication, unlike
     * setPattern, where the generic exception does not.
     */
    private final Runnable connectionVerifier = new Runnable() {
        @Override
        public void run() {
            if(debug) Log.info(LOG_ID, "%s.connectionVerifier: verifying the connection", getLoggingID());
            try (VpnConnectionManager cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), info.address, 0)) {
                Connection c = cm.getConnection(0xff00);
                InputStream in = c.getInputStream();
                OutputStream out = c.getOutputStream();
                if(debug) Log.info(LOG_ID, "made connection to port 0xff00");
                byte[] output = new byte[1];
                output[0] = (byte) 0x83;
                out.write(output);
                out.flush();
                int ret = in.read();
                if(debug) Log.info(LOG_ID, "%s.connectionVerifier: after command, return value was %d", getLoggingID(), ret);			
                if(ret == -1) {
                    Log.warn(LOG_ID, "%s: Remote connection was closed before we got a response to the change pattern command.", getLoggingID());
                }
                if(ret == 1) {
                    // success, everything OK.
                    recordUnitTraffic();
                } else {
                    Log.warn(LOG_ID, "%s.connectionVerifier: unit reported it is not an arrowboard! (%d)", getLoggingID(), ret);
                    calculateUnitStatus();
                }
            } catch(NoRouteToHostException nrtex) {
                if(debug) info("No route to host.");
                setCommStatus(false);
            } catch(SocketTimeoutException stex) {
                if(debug) info("Socket timed out.");
                setCommStatus(false);
            } catch(ConnectException ce) {
                if(debug) info("Connection exception. (%s)", ce.toString());
                setCommStatus(false);
            } catch(Exception ex) {
                if(debug) info("Exception. (%s)", ex.toString());
                setCommStatus(false);
                Log.warn(LOG_ID, ex);
            }
        }
    };

    /**
     * Returns the name for this type of unit in string form.
     */
    @Override
    public String getAssetType()
    {
        return "ArrowBoard";
    }

    @Override
    protected int getSecondsSinceLastTrafficFromUnit() {
        // The nanosecond difference is divided down to whole seconds and cast to int; for example,
        // 90.5e9 ns gives 90.
        return (int) ((System.nanoTime() - lastCommunicationFromUnit) / 1_000_000_000l);
    }

    @Override
    protected int getConnectednessRecordConnectionType() {
        return 3; // VPN
    }

    @Override
    protected boolean isUnitOnSolarnet() {
        return true; // arrowboards are always treated as being on SolarNet.
    }
}
