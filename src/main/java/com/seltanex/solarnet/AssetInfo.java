package com.seltanex.solarnet;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.PrePersist;
import org.mongodb.morphia.query.Query;

/**
 * Abstract base class to define methods for all types of Asset info.
 */
public abstract class AssetInfo {

    public static final String LOG_ID = "AssetInfo";

    public String organizationID;

    public boolean active;

    /** This asset has been marked deleted. */
    public boolean deleted;

    public String name;

    /** An arbitrary user-entered description for this unit. */
    public String description;

    @Indexed
    public String address;

    /**
     * This indicates the type of address in the address String, SERIAL, COMMANDSTATION
     * etc...
     */
    public String connectionType;

    /** The password to use to log into the unit, if known */
    public String password;

    public ArrayList<String> possiblePasswords = new ArrayList<>();

    /**
     * Usually empty, but may contain a reference to an AssetData object in the
     * database which contains data that is very dynamic. This is stored separately
     * from this object because we would like this object to be easily accessed
     * directly by the front end, a static set of data about this entity. Do not
     * query database data regarding devices for the front-end in the main data
     * structure itself.
     */
    public ObjectId assetDataID;

    /**
     * Defines whether this unit has a fixed location. A mobile unit (like in a
     * truck) would not set this to true.
     */
    public boolean fixedLocation = false;

    /**
     * If this unit has a fixed location, and we cannot get one from the unit
     * itself, set the latitude and longitude here.
     */
    public GpsPosition locationOverride;

    @Indexed
    public String solarcommID;

    @Indexed
    public String factorySerialNumber;

    public String wan_state;

    /** The MEID of the unit's cellular modem, as last reported by the unit. */
    @Indexed
    public String meid;

    /** The cellular generation (3 for 3G, 4 for LTE, ...) of the unit's modem; 0 if unknown. */
    public int cellGeneration;

    /** The cellular carrier of the unit's modem; null if unknown. */
    public String cellCarrier;

    /**
     * This field is set automatically based on whether this connection supports
     * NTCIP or not.
     */
    public String ntcipTransportType;

    public String manufacturer;

    public String model;

    public String version;

    /**
     * If the sign type is one that would support NTCIP communication, this is set
     * automatically based on what we know at the time.
     */
    public String signType;

    /**
     * for mock units, a developer-provided hint as to what kind of unit we should
     * pretend to be.
     */
    public String mockUnitType;

    /* Date when unit was initially put in service */
    public long initializationDate = System.currentTimeMillis();

    /* Date of last service renewal */
    public long serviceRenewalDate = System.currentTimeMillis();

    /* Duration of service since renewal date */
    public long servicePeriod = 157680000000L; // five years in milliseconds


    @PrePersist
    public void prePersist() {
        // Service defaults are filled only for units with a non-empty SolarCOMM ID, before every
        // save.
        if(solarcommID != null && !"".equals(solarcommID)) {
            // SolarCOMM IDs need a date of initialization. If we do not have one, set one.
            if(initializationDate <= 0)
                initializationDate = System.currentTimeMillis();

            // SolarComm IDs need a service renewal date. If we do not have one, set one.
            if(serviceRenewalDate <= 0)
                serviceRenewalDate = initializationDate;

            // SolarCOMM IDs need a service period. If we do not have one, set one.
            if(servicePeriod <= 0)
                servicePeriod = 157680000000L; // five years in milliseconds
        }
        // Runs after the base defaults, so child classes see the filled-in dates.
        childPrePersist();
    }


    /** Override this.  Where we do our prePersist steps for child classes. */
    protected void childPrePersist() {}


    @PostLoad
    public void postLoad() {
        boolean dirty = false;

        // Runs before the base corrections, so a child cannot see the defaults filled in below.
        childPostLoad();

        if(solarcommID != null && !"".equals(solarcommID)) {
            // SolarCOMM IDs need a date of initialization. If we do not have one, set one.
            if(initializationDate <= 0) {
                initializationDate = System.currentTimeMillis();
                dirty = true;
            }

            // SolarComm IDs need a service renewal date. If we do not have one, set one.
            if(serviceRenewalDate <= 0) {
                serviceRenewalDate = initializationDate;
                dirty = true;
            }

            // SolarCOMM IDs need a service period. If we do not have one, set one.
            if(servicePeriod <= 0) {
                servicePeriod = 157680000000L; // five years in milliseconds
                dirty = true;
            }
        }

        // Replaces the literal organization name "SolarTech" with the id of that organization.
        if("SolarTech".equals(organizationID)) {
            Log.info("ASSET", "Correcting organization ID of %s", name);
            organizationID = SolarNetServer.getSolarTechOrganization().id.toString();
            dirty = true;
        }

        // Writes back only when something changed, so loading an object that needs no fix causes
        // no write.
        if(dirty) {
            Log.info("ASSET", "Correcting data on %s (%s)", name, solarcommID);
            save();
        }
    }


    protected void childPostLoad() {};


    /**
     * Some AssetInfo objects have data that is logically stored separately from the
     * AssetInfo object itself. This method checks for the existence of those data
     * structures and creates them and updates this object to point to them as
     * necessary.
     */
    public void ensureDependentDataStructures() {
        ensureAssetDataExists();
    }


    /**
     * Every AssetInfo object should have an AssetData hanging off of it. This
     * ensures it exists and creates a new one if necessary.
     */
    protected void ensureAssetDataExists() {
        try {
            // Creates the AssetData only once; the new id must exist before this object is saved
            // with the reference.
            if(assetDataID == null) {
                final AssetData assetData = new AssetData();
                assetData.save();
                assetDataID = assetData.id;
                save();
            }
        }
        catch(Exception | Error ex) {
            // Failures are only logged, so assetDataID may stay null and the next call tries
            // again.
            Log.error(LOG_ID, ex);
        }
    }


    /**
     * Find all message board DATA (not units) with the given organization id. Our
     * database contains MessageBoardInfo and SolarTrakInfo classes, but only
     * MessageBoardInfo has message boards to be shared. This method also returns
     * only message board data.
     * 
     * @param orgID the organization id to search for
     * @return list of message board assets with the given org id
     */
    public static List<MessageBoardInfo> getMbsForOrg(String orgID) {
        final Query<MessageBoardInfo> q = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("organizationID", orgID);
        return q.asList();
    }


    /**
     * Delete all message board DATA (not units) with the given organization id. Our
     * database contains MessageBoardInfo and SolarTrakInfo classes, but only
     * MessageBoardInfo has message boards to be shared. This method also deletes
     * only message board data.
     * 
     * @param orgID the organization id to search for
     */
    public static void deleteMbsForOrg(String orgID) {
        Query<MessageBoardInfo> q = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("organizationID", orgID);
        SolarNetServer.getMorphiaDS().delete(q);
    }


    public void save() {
        // Locks on this object so save and copyInto do not interleave on the same instance.
        synchronized(this) {
            Log.info(LOG_ID, "Saving %s (caller == %s)", this, Utilities.getCallerCodeLocation());
            SolarNetServer.getMorphiaDS().save(this);
        }
    }


    /**
     * Copy the properties of this object into an object that can be easily
     * shipped over a network connection and edited by DeviceManager.
     * 
     * @param d destination data object.
     */
    public void copyInto(UnitData d) {
        synchronized(this) {
            // The unit's name goes into the id field of the UnitData.
            d.id = name;
            d.description = description;
            d.active = active;
            d.deleted = deleted;
            d.connectionType = connectionType;

            d.connectionAddress = address;
            d.password = password;
            d.fixedLocation = fixedLocation;

            // -50000.0 marks an unknown location
            d.latitudeOverride = locationOverride != null ? locationOverride.lat : -50000.0;
            d.longitudeOverride = locationOverride != null ? locationOverride.lon : -50000.0;

            d.solarcommID = solarcommID;
            d.factorySerialNumber = factorySerialNumber;
            d.ntcipTransportType = ntcipTransportType;
            d.mockUnitType = mockUnitType;
            d.manufacturer = manufacturer;
            d.model = model;
            d.version = version;
            d.initializationDate = initializationDate;
            d.serviceRenewalDate = serviceRenewalDate;
            d.servicePeriod = servicePeriod;

            d.wan_state = wan_state;
        }
    }

}
