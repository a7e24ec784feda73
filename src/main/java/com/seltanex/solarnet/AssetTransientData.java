/*
 * Holds the fast-changing state of one sign unit, such as battery, runtime, temperature, photocell
 * and panel status, keyed directly by the unit ID string. getData reads it from the primary or the
 * nearest replica. When nothing is stored, getData returns a fresh object with defaults and the
 * given id, so callers never see null. save writes the whole object back. Negative defaults such
 * as -1 and -500 mark values not yet reported.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.util.Arrays;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

// fields here are stored under short names to use fewer bytes per document.
@Entity(noClassnameStored = true)
public class AssetTransientData {

    /**
     * The unit ID itself is the document _id, so getData looks it up without a separate index.
     */
    @Id
    public String id;

    @Property("b")
    public double batteryVoltage = -1.0;

    @Property("f")
    public boolean flashingBeaconsAreFlashing = false;

    @Property("p")
    public int failedPixelCount = 0;

    @Property("l")
    public long lifetimeRuntime = -1L;

    @Property("r")
    public long runtime = -1L;

    /**
     * Unlike the other time fields, this defaults to 0 rather than -1.
     */
    @Property("rt")
    public long runtimeTime;

    @Property("u")
    public long uptime = -1L;

    @Property("ut")
    public long uptimeTime = -1L;

    /**
     * -500 is below any real temperature and marks "no reading yet".
     */
    @Property("t")
    public double temperatureFahrenheit = -500.0;

    @Property("pl")
    public int photocellLimitsLower = -1;

    @Property("ph")
    public int photocellLimitsUpper = -1;

    @Property("c")
    public int photocell = -1;

    // OPERATION -- 0 = ok, 1 = problem, 2 = failed
    // BOARDS -- 0 = ok, 1 = board has error, 2 = board(s) is missing, 3 = comms
    // error
    @Property("s")
    public int[] signPanelStatus = new int[4];

    // text of current override message.
    @Property("o")
    public String[] overrideMessage = new String[4];

    /**
     * Four slots, matching signPanelStatus and overrideMessage.
     */
    @Property("y")
    public String[] nowPlaying = new String[4];

    @Property("pt")
    public int pattern = -1;

    @Property("a")
    public int adaptiveBlankingLevel = -1;

    @Property("n")
    public boolean ntcipActive = false;


    /**
     * W1 waits for acknowledgement from one member only, so the write returns sooner than a W2
     * save.
     */
    public void save() {
        SolarNetServer.getMorphiaDS().save(this, WriteConcern.W1);
    }


    /**
     * With primary set to true, the read sees the latest write. With false, nearest may return a
     * lagging replica copy.
     */
    public static AssetTransientData getData(String unitID, boolean primary) {
        final Query<AssetTransientData> query = SolarNetServer.getMorphiaDS().createQuery(AssetTransientData.class);
        query.useReadPreference(primary ? ReadPreference.primary() : ReadPreference.nearest());
        query.filter("_id =", unitID);
        AssetTransientData ret = query.get();
        // The default object is not stored; it only reaches the database if the caller later calls
        // save.
        if(ret == null) {
            ret = new AssetTransientData();
            ret.id = unitID;
        }
        return ret;
    }


    /**
     * id is not compared, so two units with identical readings are equal. Arrays are compared
     * element by element. Doubles use ==, so a NaN field never matches.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof AssetTransientData)) return false;
        final AssetTransientData atd = (AssetTransientData)o;
        return batteryVoltage == atd.batteryVoltage 
            && flashingBeaconsAreFlashing == atd.flashingBeaconsAreFlashing
            && failedPixelCount == atd.failedPixelCount 
            && lifetimeRuntime == atd.lifetimeRuntime 
            && runtime == atd.runtime
            && runtimeTime == atd.runtimeTime
            && uptime == atd.uptime
            && uptimeTime == atd.uptimeTime
            && temperatureFahrenheit == atd.temperatureFahrenheit
            && photocellLimitsLower == atd.photocellLimitsLower
            && photocellLimitsUpper == atd.photocellLimitsUpper
            && photocell == atd.photocell
            && Arrays.equals(signPanelStatus, atd.signPanelStatus)
            && Arrays.equals(overrideMessage, atd.overrideMessage)
            && Arrays.equals(nowPlaying, atd.nowPlaying)
            && pattern == atd.pattern
            && adaptiveBlankingLevel == atd.adaptiveBlankingLevel
            && ntcipActive == atd.ntcipActive;
    }
}
