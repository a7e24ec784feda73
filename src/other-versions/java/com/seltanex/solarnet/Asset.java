/*
 * Holds the shared server-side logic for a remotely monitored field unit: battery voltage history
 * and runtime projection, GPS position selection and history, unit status, notification
 * conditions, listener fan-out and connection tracking. Subclasses supply identity, connection
 * state, keep-alive and location checks. Readings enter through methods such as
 * processInstantaneousBatteryReading and processGpsPosition, which store records, update
 * AssetData, then recompute status and notify listeners. Daily battery averaging, position
 * curation, condition evaluation and lost-connection curation run only on the server where
 * isMaster() holds. Database-backed objects are cached per asset for a lifetime set by
 * isDatabaseCacheValid.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.UnitInfo;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.query.Query;

/**
 * Subclasses must implement getMongoID, because the database lookups and records in this class are
 * keyed by it.
 */
public abstract class Asset {
	/**
	 * Tag passed with each log line this class writes.
	 */
	static final String LOG_ID = "ASSET"; //$NON-NLS-1$


    private static final int MAX_RECENT_GPS_POSITIONS = 128;

    /**
     * Current organization. isMaster reads it, and updateInterchangeReport, getCreateMessage,
     * toUnitInfo and recordConnectednessInformation read its id or name directly, so they need it
     * non-null.
     */
    public Organization organization;
    /**
     * In-memory copy of this asset's conditions. loadNotificationConditions and
     * getNotificationConditions lock on the list itself, and callers that iterate should use the
     * copy from getNotificationConditions.
     */
    protected ArrayList<NotificationCondition> notificationConditions = new ArrayList<NotificationCondition>();
    /**
     * Connections to be told about changes. Every access is synchronized on the set, and senders
     * work on a snapshot from getListeners, so a listener can be removed while a send is in
     * progress.
     */
    private final HashSet<RemoteConnection> listeners = new HashSet<RemoteConnection>();

    /**
     * Set while an evaluator runnable is running and cleared in its finally block.
     * evaluateConditions starts nothing new while it is true.
     */
    public volatile boolean evaluatingConditions = false;
    Thread evaluatingThread;

    /**
     * Turns on the verbose Log.info tracing guarded throughout this class.
     */
    protected volatile boolean debug = false;

    /**
     * Persistent configuration record. It is volatile so a replaced instance is seen by all
     * threads, and copyInChanges locks on it while copying a message in.
     */
    protected volatile AssetInfo assetInfo;
    
    /**
     * Created lazily by updateInterchangeReport and reused for every later report.
     */
    protected UnitReportMessage unitReport;

    /**
     * Longest rise time, in milliseconds, from a low reading to a high one that
     * examineDailyBatteryHealth still flags: 1000*60*60*4 = 14,400,000 ms.
     */
    private static final long BAD_BATTERY_CHARGING_WINDOW = 1000 * 60 * 60 * 4; // four hours

    
    /**
     * Embedded voltage sample with the wall-clock time it was taken. calculateAverageReading uses
     * the timestamp to keep counted samples more than a minute apart.
     */
    @Embedded
    static protected final class BatteryReading {
        public double voltage;
        public long timestamp;
        
        /**
         * Empty no-argument constructor, which object mappers such as Morphia need to rebuild the
         * embedded value.
         */
        public BatteryReading() {
            
        }
        /**
         * Stamps the reading with System.currentTimeMillis() at construction.
         */
        public BatteryReading(double newVoltage) {
            voltage = newVoltage;
            timestamp = System.currentTimeMillis();
        }
    }
   
    /**
     * The caller's AssetInfo becomes the live record, and ensureDependentDataStructures runs
     * immediately so later code sees it prepared.
     */
    public Asset(AssetInfo unit_info) {
        assetInfo = unit_info;
        assetInfo.ensureDependentDataStructures();
    }
    
    /**
     * Sends the result of getBatteryHistory to each listener. A listener that throws is logged by
     * sendToListeners, and the rest still receive the result.
     */
    public void requestBatteryHistory() {
    	sendToListeners(l -> l.batteryHistory(getBatteryHistory()));
    }
    
    /**
     * Builds one slot per calendar day from the first to the last stored daily average within the
     * last 90 days (1000*60*60*24*30*3 ms). Each reading is placed at its day offset from the
     * first one, and days without a reading stay 0.0. The first and last entries set the span and
     * positions only grow, so the history is taken as ordered oldest first.
     */
    public double[] getBatteryHistory() {
    	// Get raw historical data.
    	HistoricalBatteryVoltage[] history = HistoricalBatteryVoltage.getReadings(getMongoID(), System.currentTimeMillis() - (1000L*60L*60L*24L*30L*3L));
    	
    	if (debug) Log.info(LOG_ID, "%s: Found %d historical battery records", getLoggingID(), history.length); //$NON-NLS-1$
    	
    	if (history.length == 0) {
    		if (debug) Log.info(LOG_ID, "%s: has no battery history", getLoggingID()); //$NON-NLS-1$
    		return new double[0]; // no history
    	}
    	
    	// One Calendar is reused for every date conversion below. It uses the JVM's default time
    	// zone, so day boundaries follow that zone.
    	Calendar c = Calendar.getInstance();
    	
    	c.setTimeInMillis(history[0].date.getTime());
    	int y1 = c.get(Calendar.YEAR);
    	int d1 = c.get(Calendar.DAY_OF_YEAR);
    	
    	// Day of year of the newest reading. When it is smaller than the first one, the span
    	// crossed into a new year and the length of the first reading's year is added. Example:
    	// first on day 360 of a non-leap year and last on day 5 gives d2 = 370.
    	c.setTimeInMillis(history[history.length-1].date.getTime());
    	int d2 = c.get(Calendar.DAY_OF_YEAR);
    	if(d2 < d1) {
    		d2 += (y1%4 == 0 && (y1% 100 != 0 || y1%400 == 0)) ? 366 : 365;
    	}
    	
    	// Inclusive day count. With d1 = 360 and d2 = 370 the array has 11 slots: index 0 holds
    	// day 360 and index 10 holds day 370.
    	final int count = d2 - d1 + 1;
    	
    	if (debug) Log.info(LOG_ID, "%s:    count == %d", getLoggingID(), count); //$NON-NLS-1$
    	double ret[] = new double[count];
    	
    	// pos is the running offset from the first day. Each step adds the day gap between
    	// consecutive readings, so the first reading lands at 0.
    	int pos = 0;
    	HistoricalBatteryVoltage lastReading = history[0];
    	
    	for (HistoricalBatteryVoltage r : history) {
    		c.setTimeInMillis(lastReading.date.getTime());
        	int y11 = c.get(Calendar.YEAR);
        	int d11 = c.get(Calendar.DAY_OF_YEAR);
        	
        	c.setTimeInMillis(r.date.getTime());
        	int d21 = c.get(Calendar.DAY_OF_YEAR);
        	
        	// Same year-wrap adjustment as above, using the year of the earlier reading of the
        	// pair.
        	if (d21 < d11) {
        		d21 += (y11%4 == 0 && (y11% 100 != 0 || y11%400 == 0)) ? 366 : 365;
        	}
        	
        	pos += d21 - d11;
        	if (debug) Log.info(LOG_ID, "%s:    date = %tc, pos == %d (d2 == %d, d1 == %d)", getLoggingID(), r.date.getTime(), pos, d21, d11); //$NON-NLS-1$
        	// Two readings on the same calendar day map to the same slot, and the later one
        	// overwrites the earlier one.
        	ret[pos] = r.reading;
        	
        	
        	lastReading = r;
    	}
    	
    	if (debug) Log.info(LOG_ID, "%s: Returning %s", getLoggingID(), Arrays.toString(ret)); //$NON-NLS-1$
    	
    	return ret;
    }
    
    /**
     * Millisecond date of the newest daily average stored for this asset.
     */
    protected long getDateOfMostRecentUnloadedAverageBatteryVoltage() {
        return HistoricalBatteryVoltage.getDateOfMostRecentReport(getMongoID());
    }
    
    
    /**
     * Upserts the daily average for the given date, recomputes projected runtime from the updated
     * history, stores it in AssetData and refreshes the unit status. Non-master servers return at
     * once.
     */
    protected void processDailyAverageBatteryVoltage(long date, double voltage) {
        if (!isMaster()) {
            return;
        }

        if (debug) Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage(%tc, %.2f", getLoggingID(), date, voltage); //$NON-NLS-1$

        // An existing record for the same date is updated in place, so a repeated daily value
        // replaces the reading instead of adding a second one.
        HistoricalBatteryVoltage d = HistoricalBatteryVoltage.getReport(getMongoID(), date);
        if (d != null) {
            d.reading = voltage;
        } else {
            d = new HistoricalBatteryVoltage(getMongoID(), date, voltage);
        }
        // The save must come before calculateProjectedRuntime, which reads the history back from
        // the database and has to see this reading.
        d.save();
        
        int projected_runtime = calculateProjectedRuntime();
        saveAssetDataChange(a -> a.projectedRuntime = projected_runtime);
        
        if (debug) Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage: Calculated the projected runtime as %d", getLoggingID(), projected_runtime); //$NON-NLS-1$
        calculateUnitStatus();
        
        // Either threshold triggers fetchDiagnostics. For example, 11.4 V with a projection of 2
        // days qualifies through the runtime test alone. The base fetchDiagnostics does nothing,
        // and subclasses may override it.
        if (voltage < 11.0 || projected_runtime < 3) {
            Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage: with a voltage of %fV and a projected runtime of %d days, the unit is in trouble.", getLoggingID(), voltage, projected_runtime); //$NON-NLS-1$
            Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage: called by %s", getLoggingID(), Utilities.getCallerCodeLocation()); //$NON-NLS-1$
            fetchDiagnostics();
        }
    }

    /**
     * Timestamps the daily average with the current time. Averages that arrive under 20 or over 26
     * hours after the previous one are only logged, never rejected, and the value is stored either
     * way. A last-report date of 0 or less skips the spacing check.
     */
    protected void processDailyAverageBatteryVoltage(double voltage) {
        
        if (!isMaster()) {
            return;
        }

        final long now = System.currentTimeMillis();
        
        long last_reading = HistoricalBatteryVoltage.getDateOfMostRecentReport(getMongoID());
        
        
        
        if (last_reading > 0) {
            if (now - last_reading < (1000L * 60 * 60 * 20)) { /* 20 hours */
                Log.error(LOG_ID, "%s: received daily average battery voltage less than 20 hours after the previous one.", getLoggingID()); //$NON-NLS-1$
            } else if (now - last_reading > (1000L * 60 * 60 * 26)) { /* 26 hours */
                Log.error(LOG_ID, "%s: received daily average battery voltage almost two days after the previous one.", getLoggingID()); //$NON-NLS-1$
            }
        }
        
        processDailyAverageBatteryVoltage(now,voltage);
    }

    /**
     * Looks for a charge that rose too fast, which the code records as bad batteries. Within the
     * last 16 hours of instantaneous readings it pairs a low reading (above 9.0 V and below 12.2
     * V) with a following high one (above 13.5 V and below 18.0 V) and flags the pair when the
     * rise took under four hours. Only active, master, non-SolarTrakUnit assets are checked.
     */
    protected void examineDailyBatteryHealth() {
    	if (isActive() && isMaster() && !(this instanceof SolarTrakUnit)) {
    		// 16 hours is 1000*60*60*16 = 57,600,000 ms, which still fits in an int. The readings
    		// are walked in the order the query returns them.
    		InstantaneousBatteryVoltage[] records = InstantaneousBatteryVoltage.getReadings(getMongoID(), System.currentTimeMillis() - (1000*60*60*16), false);
    		
    		InstantaneousBatteryVoltage min_reading = null;
    		InstantaneousBatteryVoltage max_reading = null;
    		
    		for (InstantaneousBatteryVoltage r : records) {
    			// A completed pair inside the window ends the scan. A completed pair that is too
    			// slow, or a high reading seen before any low one, is discarded so the search
    			// restarts with the current reading.
    			if (max_reading != null && min_reading != null && max_reading.date - min_reading.date < BAD_BATTERY_CHARGING_WINDOW) {
    				break;
    			} else if (max_reading != null) {
    				min_reading = null;
    				max_reading = null;
    			}
    			
    			// While no high reading is held, each new low reading replaces the previous one,
    			// so the low end is the latest low before the rise. Example: 11.8 V at 01:00, 11.6
    			// V at 02:00 and 14.1 V at 04:30 pair 11.6 with 14.1, a 2.5-hour rise that gets
    			// flagged.
    			if (max_reading == null) {
    				if (r.reading > 9.0 && r.reading < 12.2) {
    					min_reading = r;
    				} else if (r.reading > 13.5 && r.reading < 18.0) {
    					max_reading = r;
    				}
    			}
    		}
    		
    		// The break test is repeated here because the last record may complete a pair, and
    		// then the loop ends without reaching the check at its top.
    		if (max_reading != null && min_reading != null && max_reading.date - min_reading.date < BAD_BATTERY_CHARGING_WINDOW) {
    			Log.info(LOG_ID, "%s.examineDailyBatteryHealth: batteries are bad (went from %.2f to %.2f in %.2f hours)", getLoggingID(), min_reading.reading, max_reading.reading, ((double)(max_reading.date - min_reading.date)) / ((double)(1000*60*60))); //$NON-NLS-1$
    			
    			BadBatteryRecord last = BadBatteryRecord.getMostRecentReport(getMongoID());
    			// A record is written only for a rise newer than the last stored one. Daily runs
    			// over overlapping 16-hour windows therefore do not store the same event twice.
    			if (last == null || last.date < max_reading.date) {
    				BadBatteryRecord record = new BadBatteryRecord();
    				record.unitID = getMongoID();
    				record.date = max_reading.date;
    				record.riseTime = max_reading.date - min_reading.date;
    				record.minVolts = min_reading.reading;
    				record.maxVolts = max_reading.reading;
    				
    				record.save();
    			}
    		}
    		
    	}
    }

    
    //TODO Change calculateProjectedRuntime() to take a specific number of data points
    //TODO Need to think about how to adjust the number of datapoints to account for the number of days outside of the 11-12.5 volts
    //TODO consider using AssetData for last 2 battery values to evaluate what data points to use
    
    
    protected int calculateProjectedRuntime() {
        // Estimates the days of runtime left from the last 30 days of daily averages. The readings
        // from the one just before the most recent jump of more than 2.0 V to the end are split
        // into halves. The difference between the half averages gives a per-day slope, which is
        // extrapolated down to 11 V, and a recent charge pulls the result toward 10 days. With
        // fewer than two readings it maps voltage linearly from 11 V (0 days) to 12.5 V (45 days)
        // and returns 500 above 12.5 V.
        final HistoricalBatteryVoltage[] readings = HistoricalBatteryVoltage.getReadings(getMongoID(),System.currentTimeMillis() - 1000l * 60l * 60l * 24l * 30l);
        
        int start = 0;
        int lastChargingEvent = -1;
        
        // Scans every consecutive pair, and later jumps overwrite earlier ones. start ends at the
        // reading just before the last rise over 2.0 V, and lastChargingEvent counts the readings
        // from there to the end, capped at 30. Example: 20 readings with the last jump between
        // indexes 14 and 15 give start 14 and lastChargingEvent 6.
        for (int i = 0; i < readings.length - 1; i++) {
            if (readings[i+1].reading - readings[i].reading > 2.0) {
                start = i;
                lastChargingEvent = Math.min(30, readings.length  - i);
            }
        }
        
        // start is at most readings.length - 2, so len is 0 only when there are no readings and 1
        // only for a single reading.
        final int len = (readings.length - start);

        if (debug) Log.info(LOG_ID, "%s.calculateProjectedRuntime: start = %d, len = %d, readings.length = %d, lastChargingEvent = %d", getLoggingID(), start, len, readings.length, lastChargingEvent); //$NON-NLS-1$

        // With no history the current AssetData voltage is used. For example, 12.2 V gives 45 *
        // 1.2 / 1.5 = 36 days, and anything at or below 11 V gives 0.
        if (len == 0) {
            final AssetData ad = getAssetData();
            if (lastChargingEvent >= 0) {
                return 30;
            } else if (ad.batteryVoltage > 12.5) {
                return 500;
            } else {
                return (int) Math.max(0,45.0 * (ad.batteryVoltage - 11.0) / (1.5));
            }
        } else if (len == 1) {
            if (lastChargingEvent >= 0) {
                return 30;    
            } else {
                // Same linear mapping, applied to the only stored reading.
                double v = readings[0].reading;
            
                if (v > 12.5) {
                    return 500;
                } else {
                    return (int) Math.max(0,45.0 * (v - 11.0) / (1.5));
                }
            }
        } else {
            // The midpoint splits the range into two halves. With start 0 and 10 readings it is 5,
            // so indexes 0-4 and 5-9 are averaged.
            int midpoint = start + (readings.length - start) / 2;
            
            
            final double avg1 = calculateAverage(readings, start, midpoint-1);
            final double avg2 = calculateAverage(readings, midpoint, readings.length - 1);
    
            // Dividing by half the length turns the difference between half averages into volts
            // per reading, taken as volts per day. Example: avg1 12.4 V, avg2 12.2 V and len 10
            // give -0.2 / 5 = -0.04.
            double slope = (avg2 - avg1) / (len / 2.0);
    
            // For the calculation, we want to use the slope of discharging so we will use only negative slopes.
            if (slope >= 0) {
                // Flat or rising data is forced to a tiny negative slope. The division below then
                // stays defined and gives a very large positive projection when the last reading
                // is above 11 V.
                slope = -0.000001;
            }
            final double last_reading = readings[readings.length-1].reading;
            // Projects the days left until 11 V, scaled by 0.9 and floored at 0. Continuing the
            // example, a last reading of 12.1 V gives 0.9 * -1.1 / -0.04 = 24.75, which truncates
            // to 24.
            int projection = Math.max((int) (0.9 * (11 - last_reading) / (slope)), 0);
            
            // When a charge was seen, the projection is weighted against 10 days by the number of
            // readings that followed it, up to 10. Example: lastChargingEvent 4 with projection 24
            // gives ((10 - 4) * 10 + 4 * 24) / 10 = 156 / 10 = 15 in integer division.
            if (lastChargingEvent > 0) {
                final int period = 10;
                final int charging_period = Math.min(lastChargingEvent, period);
                projection = ((period - charging_period) * period + charging_period * projection) / period; 
            }
    
            if (debug) Log.info(LOG_ID, "%s: Estimating projected runtime with (%f - %f) / %d, slope == %f (last_reading = %f, last_charging = %d) => %d", getLoggingID(), avg2, avg1, len, slope, last_reading, lastChargingEvent, projection); //$NON-NLS-1$
    
            return projection;
        }
    }
    
    /**
     * Averages the list while thinning it. The first reading always counts, and a later one counts
     * only if it is more than 60,000 ms after the last counted reading. In its first pass the loop
     * meets the first reading again with a gap of 0, so it is not counted twice. The list must be
     * non-empty because get(0) is read first. Example: readings at 0, 30, 70 and 100 s count only
     * those at 0 and 70 s.
     */
    protected double calculateAverageReading(ArrayList<BatteryReading> recentBatteryReadings) {
        BatteryReading last_reading = recentBatteryReadings.get(0);
        double sum = last_reading.voltage;
        double reading_count = 1.0;
        
        for (BatteryReading r : recentBatteryReadings) {
            // Only count readings taken more than a minute after the last counted one.
            if (r.timestamp - last_reading.timestamp > 60000l) {
                sum += r.voltage;
                last_reading = r;
                reading_count++;
            }
        }
        
        return (sum / reading_count); //TODO Question what value should we round to
    }
    
    /**
     * Mean of readings[start..stop], both ends inclusive. The divisor is at least 1, so an empty
     * range (stop < start) returns 0.0 instead of dividing by zero.
     */
    protected double calculateAverage(HistoricalBatteryVoltage[] readings, int start, int stop) {
        double sum = 0.0;
        for (int i = start; i <= stop; ++i) sum += readings[i].reading;
        return sum / Math.max(1, stop - start + 1);
    }
    
    /**
     * Stores the reading without a role check and without the daily-average follow-up that
     * processInstantaneousBatteryReading performs.
     */
    protected void recordInstantaneousBatteryReading(double voltage) {
        InstantaneousBatteryVoltage i = new InstantaneousBatteryVoltage(getMongoID(), System.currentTimeMillis(), voltage);
    	i.save();
    }
    
    /**
     * Stores the reading. Once more than 24 hours have passed since the newest daily average, it
     * averages the instantaneous readings collected since that date and passes the result to
     * processDailyAverageBatteryVoltage. Example: readings of 12.4, 12.6 and 12.5 V produce a
     * daily value of 12.5 V. When isSlave() is true nothing is stored.
     */
    protected void processInstantaneousBatteryReading(double voltage) {
    	if (isSlave()) {
            return;
        }

        InstantaneousBatteryVoltage i = new InstantaneousBatteryVoltage(getMongoID(), System.currentTimeMillis(), voltage);
        i.save();
        
        long last_daily_date = HistoricalBatteryVoltage.getDateOfMostRecentReport(getMongoID());
        
        // i.date is the time of the reading just stored, so the gap runs from this reading back to
        // the last daily average.
        if (i.date - last_daily_date > 1000l*60*60*24) {
            InstantaneousBatteryVoltage[] readings = InstantaneousBatteryVoltage.getReadings(getMongoID(), last_daily_date, true);
            
            if (readings.length > 0) {
                double average = 0.0;
                
                for (InstantaneousBatteryVoltage v : readings) {
                    average += v.reading;
                }
                
                average /= (double) readings.length;
                
                processDailyAverageBatteryVoltage(average);
                
            } else {
                Log.error(LOG_ID, "When processing an instantaneous battery reading, it was time to create a daily average battery reading, but we were unable to get any instantaneous readings from the database.", getLoggingID()); //$NON-NLS-1$
            }
        }
    }
    
    /* Track the rate of incoming GPS position datums by milestone, so that we don't bother
     * going to the database to process the most recent. When the position has changed very
     * little, we make processing the most recent position less frequent. */


    public final Runnable notificationConditionsEvaluator = () -> evaluateConditions(true,false); 

    private volatile long assetDataCacheTime = System.nanoTime() - 1000l * 1000l * 1000l * 60l * 60l * 24l; // Start out by caching the time one full day ago to ensure that the first lookup intentionally schedules a cache expiration.
    private volatile AssetData assetDataCache = null;

    private volatile long transientDataCacheTime = System.nanoTime() - 1000l * 1000l * 1000l * 60l * 60l * 24l;
    private volatile AssetTransientData transientDataCache = null;
    
    /**
     * Starting a day in the past makes the first doubtful verifyRuntimeData call reload persistent
     * data, because its 2-hour interval has already passed.
     */
    private volatile long lastVerifiedRuntimeData = System.nanoTime() - 1000l * 1000l * 1000l * 60l * 60l * 24l;
    
    private volatile long connectionTrackingDataTimestamp = System.nanoTime() - 1000l * 1000l * 1000l * 60l * 60l * 24l;
    private volatile ConnectionTrackingData cachedConnectionTrackingData = null;
    
    /**
     * May hold null when no record exists. getLostConnectionRecord checks only the timestamp, so a
     * cached null also counts as a hit.
     */
    private LostConnectionRecord cachedLostConnectionRecord = null;
    private long lostConnectionRecordTimestamp = System.nanoTime() - 1000l * 1000l * 1000l * 60l * 60l * 24l;
    
    /**
     * Counts positions since the last fully processed one. shouldWeBotherProcessingOurPosition
     * increments it and resets it to 0 when it lets a position through.
     */
    private volatile int positionsReceivedSinceLastProcessed = 0;
    
    private volatile UnitTrafficData trafficDataCache = null;
    private volatile long trafficDataCacheTime;
    
    public volatile boolean directConnectionToUnit = false;
    
    /**
     * nanoTime of the last setOrganization call, also stamped at construction.
     */
    protected long organizationSetTime = System.nanoTime();
    
    /**
     * Latest WAN RSSI from antennaData, -1 until the first report arrives.
     * recordConnectednessInformation copies it.
     */
    protected volatile int lastWanRSSI = -1;
    
    /**
     * Stores every incoming fix. When the throttle allows, it picks a best estimate from up to 100
     * recent onboard (channel 0) positions, or from channel 1 positions when there is no good
     * onboard one. The choice becomes AssetData.currentPosition, and a good new fix also extends
     * the curated position history. For units without a fixed location, listeners then get the
     * position, the status is recomputed and condition evaluation is queued.
     */
    protected void processGpsPosition(GpsPosition position, int channel) {
    	if(debug) Log.info(LOG_ID, "%s => %s [%s]", getLoggingID(), position, (channel==0)?"onboard":"solartrak"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // Ten timestamps: slots 0-8 mark stages and slot 9 marks the end. A stage that a branch
        // skips leaves 0 in its slot.
        final long[] benchmark_times = new long[10];
        
        benchmark_times[0] = System.nanoTime();
        
        // always log the position
        final UnitPositionDatum d = new UnitPositionDatum(getMongoID(), System.currentTimeMillis(), position, channel);
        // Saved before the throttle check, so the raw log keeps every fix even when the rest of
        // the processing is skipped.
        d.save();
        benchmark_times[1] = System.nanoTime();
        
        if (debug) Log.info(LOG_ID, "%s.processGpsPosition: position is %s", getLoggingID(), (position.lockQuality > 0) ? "good" : "bad"); //$NON-NLS-1$ //$NON-NLS-2$

        if (!shouldWeBotherProcessingOurPosition(position)) {
            return;
        }

        
        // I went back and forth for a while about where to implement position methods. Ultimately I decided to
        // implement all the logic reusably in GpsPosition, and implement the glue logic for bulk-fetching the data
        // and communicating with the rest of the asset here in processGpsPosition().  In this way, the glue logic
        // should be all centralized here. I foresee this method as having the potential to change a lot.
        
        // Objects to contain most accurate position round coordinates and its source described below
        final GpsPosition pos;

        // Get our most recent position sample
        GpsPosition pos1 = GpsPosition.estimatePositionFromLongTermData(UnitPositionDatum.getRecentPositions(getMongoID(),0,100));
        benchmark_times[2] = System.nanoTime();
        
    	// Use the onboard position if it is locked and reasonably certain.
        if ( pos1 == null || pos1.lockQuality <= 0 || pos1.uncertainty >= 50000) {
        	// If no onboard position, default to the position from the SolarTrak sensor.
        	final GpsPosition pos2 = GpsPosition.estimatePositionFromLongTermData(UnitPositionDatum.getRecentPositions(getMongoID(),1,100));
        	// Channel 1 supplies the fallback estimate. A locked channel 1 estimate wins over a
        	// weak onboard one, while an unlocked one loses to any non-null onboard estimate.
        	benchmark_times[3] = System.nanoTime();
        	
        	// When both estimates are missing, pos ends up null here.
        	if (pos2 == null) {
        		// Well, I guess we have to take whatever pos1 is.  It's null, or not locked.
                // TODO If position is null, use the most recent position known from the GPS.  In
                // the event of no locked position, we want to use this instead so that we can
                // display where the unit last checked in from.
        		pos = pos1;
        		if (debug) Log.info(LOG_ID, "%s.processGpsPosition: going with onboard location, even though it's not locked", getLoggingID()); //$NON-NLS-1$
        	} else {
        		if (pos1 == null) {
        			pos = pos2;
                    if (debug) Log.info(LOG_ID, "%s.processGpsPosition: going with solartrak location, as there is no onboard location", getLoggingID()); //$NON-NLS-1$
        		} else {
            		// If the solartrak position is locked, use it; otherwise use the onboard position.
            		pos = pos2.lockQuality > 0 ? pos2 : pos1;
        		}
        	}
        } else {
        	pos = pos1; // There is a good onboard position so use it.
        	if (debug) Log.info(LOG_ID, "%s.processGpsPosition: going with onboard location (%s)", getLoggingID(), pos1); //$NON-NLS-1$
        	benchmark_times[3] = System.nanoTime();
        }

        // last_known_good starts as the chosen estimate. It is replaced by the raw fix only when
        // both are locked and the estimate's uncertainty is under 2000.
        GpsPosition last_known_good = null;
        
        if (pos != null) {
            last_known_good = pos;
        }
        benchmark_times[4] = System.nanoTime();
        
        // Only a locked raw fix with a locked, tight estimate reaches curatePositionHistory, and
        // it is the estimate, not the raw fix, that gets curated.
        if (position.lockQuality > 0) {
            if (pos.lockQuality > 0) {
                if (pos.uncertainty < 2000) {
                    curatePositionHistory(pos);

                    last_known_good = position;
                }
            }
        }
        benchmark_times[5] = System.nanoTime();
        if (debug) Log.info(LOG_ID, "%s: from position %s, estimated position as %s", getLoggingID(), position, pos); //$NON-NLS-1$
        
        final GpsPosition last_good_position = last_known_good; // last_known_good won't be fixed or changed after this point.
        // A single saveAssetDataChange updates both fields and refreshes the cache, so the
        // getAssetData call below normally reads the new position without a database round trip.
        saveAssetDataChange(assetData -> {
        	// Set the most recent best position.
        	assetData.currentPosition = pos;
        	
        	// Used when location cannot be determined from locked gps position reports.
        	if (last_good_position != null) {
        		assetData.lastKnownGoodPosition = last_good_position;
        	}
        });
        benchmark_times[6] = System.nanoTime();
        
        final AssetData ad = getAssetData();
        
        // Fixed location units must have a user-defined asset position so we will not update them based on GPS.
        if (!assetInfo.fixedLocation) {
            
            if (ad.currentPosition != null) {
                // Peer connections are included only when this server is master.
                for(RemoteConnection listener : getListeners(isMaster())) {
                    listener.position(ad.currentPosition);
                }
            }
            benchmark_times[7] = System.nanoTime();

            calculateUnitStatus();
            benchmark_times[8] = System.nanoTime();
            
            // Passes fetchDataIfNecessary = false through the public overload, so evaluation is
            // queued on the notification thread pool instead of running here.
            evaluateConditions(false);
        }
        
        benchmark_times[benchmark_times.length - 1] = System.nanoTime();
        
        // The benchmark is logged only when the whole call took over one second (1,000,000,000
        // ns).
        if (benchmark_times[benchmark_times.length - 1] - benchmark_times[0] > 1000000000L) {
            Log.info(LOG_ID, "%s.processGpsPosition took too long:\n%s", getLoggingID(), Utilities.formatBenchmarkTimings(benchmark_times)); //$NON-NLS-1$
        }
    }

    /**
     * Throttles full processing by counting arrivals. When both the new and the current fix have
     * lockQuality 0, only every 100th arrival passes. When both are locked, a closer fix waits
     * longer: 10 arrivals under 5.0, 20 under 3.0 and 50 under 1.0, in distance() units, while 5.0
     * or more passes at once. Any other mix of lock states, or no current position, passes
     * immediately.
     */
    private boolean shouldWeBotherProcessingOurPosition(GpsPosition position) {
        AssetData ad = getAssetData();

        positionsReceivedSinceLastProcessed++;
        
        if (ad.currentPosition != null) {
            if (position.lockQuality == 0) {
                if (ad.currentPosition.lockQuality == 0) {
                    if (positionsReceivedSinceLastProcessed < 100) {
                        return false;
                    }
                }
            } else {
                if (ad.currentPosition.lockQuality > 0) {
                    double distance = position.distance(ad.currentPosition);
                    
                    int count = -1;
                    
                    if (distance < 5.0) {
                        count = 10;
                    }
                    
                    if (distance < 3.0) {
                        count = 20;
                    }
                    
                    if (distance < 1.0) {
                        count = 50;
                    }
                    
                    // Example: a fix 2.0 away sets count to 20, so positions are skipped until the
                    // counter reaches 20. The counter includes skipped fixes.
                    if (count != -1 && positionsReceivedSinceLastProcessed < count) {
                        return false;
                    }
                }
            }
        }
        // The reset happens only when a position passes, so skipped arrivals add up toward the
        // next threshold.
        positionsReceivedSinceLastProcessed = 0;
        return true;
    }

    /*
     * This gets the units most accurate and up to date location from  the database
     */
    public GpsPosition getPosition() 
    {
    	// If there is a locationOverride set then just return it.
    	if (assetInfo.locationOverride != null) {
    		// lockQuality is 2 for fixed-location units and -1 otherwise, so callers that test
    		// lockQuality > 0 treat only fixed overrides as locked.
    		GpsPosition p = new GpsPosition(assetInfo.locationOverride);
    		p.lockQuality = assetInfo.fixedLocation ? 2 : -1;
    		if (debug) Log.info(LOG_ID, "%s.getPosition: returning override position %s", getLoggingID(), p); //$NON-NLS-1$
    		return p;
    	}
    	
    	final AssetData ad = getAssetData();
    	
    	// If we do not have a usable locked position, ask for the unit's location to be verified.
    	if (ad.currentPosition == null || ad.currentPosition.lockQuality <= 0 || ad.currentPosition.lat < -500.0 || (ad.currentPosition.lat == 0.0 && ad.currentPosition.lon == 0.0)) {
    		// A latitude below -500, or a position of exactly 0,0, is treated like a missing fix.
    		// In all these cases verification is requested.
    		if (debug) Log.info(LOG_ID, "%s.getPosition: assetData.currentPosition == %s", getLoggingID(), ad.currentPosition); //$NON-NLS-1$
    		verifyUnitLocation();
    		
    		// Fall back to the last known good position, marked as unlocked.
    		if (ad.lastKnownGoodPosition != null) {
    			if (debug) Log.info(LOG_ID, "%s.getPosition: returning lastKnownGoodPosition", getLoggingID()); //$NON-NLS-1$

    			// The fallback is returned with lockQuality 0, which callers read as not locked.
    			GpsPosition r = new GpsPosition(ad.lastKnownGoodPosition);
    			r.lockQuality = 0;
            
    			return r;
    		}
    	}
    	if (debug) Log.info(LOG_ID, "%s.getPosition: returning assetInfo.assetData.currentPosition (%s)", getLoggingID(), ad.currentPosition); //$NON-NLS-1$
    	
    	/*
               Asset data will not know when it is stale. This check is just a catch-all to
               make sure we check devices periodically for locations.
    	*/
    	if (ad.currentPosition == null || System.currentTimeMillis() - ad.currentPosition.lockTime > (1000*60*60*4)) {
    		// Stale means more than 1000*60*60*4 = 14,400,000 ms since lockTime. Verification can
    		// run a second time in the same call when the block above did not return.
    		verifyUnitLocation();
    	}
    	
    	// May be null when no position was ever stored and there is no last known good one.
    	return ad.currentPosition;
    }

    
    /*
    *  Verify unit location.
    *
    *  getPosition() calls it when the stored location is missing, not locked, or stale.
    */
    protected abstract void verifyUnitLocation();


	/**
	 * Keeps the UnitPosition history compact by comparing the new fix with the newest stored
	 * record and then leaving it alone, refining it in place or adding a new record. Every save
	 * asks for WriteConcern.W2, an acknowledgement from two replica members. Any Exception or
	 * Error is logged instead of thrown. Only the master writes, and only locked fixes are
	 * considered.
	 */
	protected void curatePositionHistory(GpsPosition newPos) { try {

            if (!isMaster()) {
                return;
            }

            if (newPos.lockQuality <= 0) {
                return;
            }
            
            // Reads the latest record from the primary so that a record written just before is
            // seen.
            Query<UnitPosition> query = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class).filter("unitID = ", getMongoID()); //$NON-NLS-1$
            query.useReadPreference(ReadPreference.primary());
            query.order("-initialTime"); //$NON-NLS-1$
            query.limit(1);
            UnitPosition latest = query.get();
            
            if (latest == null) {
                // No earlier position, so store this new one and move on with our lives.
                UnitPosition p = new UnitPosition(getMongoID(), System.currentTimeMillis(), newPos);
                SolarNetServer.getMorphiaDS().save(p, WriteConcern.W2);
                return;
            }
            
            // Example: a new uncertainty of 30 and a stored one of 40 give a limit of 70. Fixes
            // 100 apart start a new record, while fixes 50 apart count as the same place.
            if (newPos.distance(latest.position) > newPos.uncertainty + latest.position.uncertainty) {
                // New position is far enough away that its uncertainty ellipse does not include our latest recorded position, so create a new position record and leave the old one as it stands.
                UnitPosition p = new UnitPosition(getMongoID(), System.currentTimeMillis(), newPos);
                SolarNetServer.getMorphiaDS().save(p, WriteConcern.W2);
                return;
            }
               
            if (newPos.uncertainty < latest.position.uncertainty) {
                // This new position is a more accurate estimate of our most recently recorded position, so update it instead of adding anything to the database.
                latest.position = newPos;
                
                SolarNetServer.getMorphiaDS().save(latest, WriteConcern.W2);
                return;
            }
            
            // Unlocked fixes returned earlier, so this condition holds whenever the stored
            // position is locked. Only an unlocked stored position goes on to the save below.
            if ((newPos.lockQuality > 0 || latest.position.lockQuality <= 0) && (newPos.lockQuality <= 0 || latest.position.lockQuality > 0)) {
                // The lock qualities are equal, so let's just leave it well enough alone.
                // Note:  figure out a way to recognize when a new position is close enough to a recent estimate to dismiss the new one
                //        and just keep the old one, but far enough from it that a track would stand out when drawn on a map.
                return;
            }
            
            // At this point, we are reasonably sure that the locks are different, and the new position is less accurate than our current estimate,
            // therefore it must have a lower lock quality and should be recorded regardless.
            UnitPosition p = new UnitPosition(getMongoID(), System.currentTimeMillis(), newPos);
            SolarNetServer.getMorphiaDS().save(p, WriteConcern.W2);
        } catch ( Exception | Error ex  ) {
            error(ex);
        }
    }
    
    protected void calculateUnitStatus() {
        // Resulting codes: 0 Normal, 1 Low Battery (12.0 V or less), 4 No GPS Fix, 2 Not
        // Connected, -1 Not Active. Because a later check wins, an inactive unit reports -1
        // whatever its battery or GPS state.
        AssetData d = getAssetData();
        
        /* Each later check overrides the earlier ones, so the status ends up reflecting
         * the most significant condition. */
        String statusText = "Normal"; //$NON-NLS-1$
        int colorCode = 0;
        
        double v = getBatteryVoltage(false);
    	if (v > 12.0) {
    		statusText = "Normal"; //$NON-NLS-1$
    		colorCode = 0;
    	} else {
    		statusText = "Low Battery"; //$NON-NLS-1$
    		colorCode = 1;
    	}
    	
    	if (d.currentPosition == null || d.currentPosition.lockQuality <= 0) {
    		statusText = TR.get("No GPS Fix"); //$NON-NLS-1$
    		colorCode = 4;
    	}
    	
        if(!isConnected()) 
        {
            statusText = "Not Connected"; //$NON-NLS-1$
            colorCode = 2;
        }
        
        if(!isActive()) 
        {
            statusText = TR.get("Not Active"); //$NON-NLS-1$
            colorCode = -1;
        }

        // Listeners hear about the status only when recordStatus returns true. Otherwise nothing
        // is sent.
        if (UnitStatusRecord.recordStatus(getMongoID(), statusText, colorCode)) {
        	MsgUnitStatus msg = new MsgUnitStatus();
        	msg.unitID = getMongoID();
        	msg.status = statusText;
        	msg.colorCode = colorCode;
        	
        	sendToListeners(l -> l.unitStatus(msg));
        }
    }


    /**
     * Reads the last stored status instead of recomputing it. With no record, the message carries
     * code 3 and a fixed text.
     */
    public MsgUnitStatus getUnitStatus() {

        UnitStatusRecord s = UnitStatusRecord.getMostRecentRecord(getMongoID());
        
        MsgUnitStatus msg = new MsgUnitStatus();

        if (s != null) {
        	msg.colorCode = s.severity;
        	msg.status = s.status;
        } else {
        	Log.info(LOG_ID,getLoggingID()+" couldn't get unit status ("+getMongoID()+")!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            msg.status = "Unable to Retrieve Status"; //$NON-NLS-1$
            msg.colorCode = 3;
        }
        
        return msg;
    }


	/**
	 * Swaps the organization first. It then detaches the asset from the old organization and
	 * resets communications only when the organization actually changed, catching each step
	 * separately so a failure in one does not skip the other. Conditions are reloaded and the
	 * interchange report rewritten. That report reads the new organization when this server is
	 * master and the asset has a solarcomm ID.
	 */
	public void setOrganization(Organization newOrganization) { 
            if (debug) Log.info(LOG_ID, "%s.setOrganization(%s)", getLoggingID(), (newOrganization != null) ? newOrganization.name : "[null]"); //$NON-NLS-1$ //$NON-NLS-2$
		Organization old_org = organization;
		organization = newOrganization;
		// Remove this asset from the organization it was previously assigned to.
		if (old_org != null && old_org != newOrganization) {
                try { old_org.removeAsset(this); } catch ( Exception | Error ex  ) { error(ex); }
                try { resetCommunications(); } catch ( Exception | Error ex  ) { error(ex); }
		}
            
		loadNotificationConditions();
		this.updateInterchangeReport(false);
		
		organizationSetTime = System.nanoTime();
	}
    
    protected void resetCommunications() {
        // does nothing.
    }

    public abstract void solartrakPosition(GpsPosition position);

    
    public abstract String getMongoID();

    
    public abstract int getAssetTypeID();

    public String getName() {
        return assetInfo.name;
    }
    
    /**
     * Builds a log prefix from whichever parts are present: organization name and asset name, each
     * followed by a dot, then the solarcomm ID. For example, East, Board7 and 123 give
     * East.Board7.123.
     */
    public String getLoggingID() {
    	StringBuilder sb = new StringBuilder();
    	if(organization != null && organization.name != null) sb.append(organization.name+"."); //$NON-NLS-1$
    	if(assetInfo != null) 
    	{
    		if(assetInfo.name != null) 
    			sb.append(assetInfo.name+"."); //$NON-NLS-1$
    		if(assetInfo.solarcommID != null)
    			sb.append(assetInfo.solarcommID);
    	}
    	
    	return sb.toString();
    }

    /**
     * Rejects a condition with no account. Otherwise, unless contains() finds an equal one (in
     * which case it is only logged), the condition is saved with this asset's ID, added to the
     * list and reported to the collaborator.
     */
    public void addNotification(NotificationCondition condition) {
        if (condition.userAccountId == null) {
            throw (new IllegalArgumentException("The notification condition's account may not be NULL")); //$NON-NLS-1$
        }

        if (!notificationConditions.contains(condition)) {
            condition.assetID = getMongoID();
            SolarNetServer.getMorphiaDS().save(condition);
            notificationConditions.add(condition);
            notifyCollaboratorOfChange();
        } else {
            Log.info(LOG_ID, getLoggingID() + ": Unit " + getName() + ": we already have condition " + condition); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }


    /**
     * Removes every held condition whose account, type and global flag match the argument, which
     * need not be the same object. Each match is deleted from the database only if it was still in
     * the live list, and each deletion notifies the collaborator. The stream runs over a copy, so
     * removing from the live list does not disturb it.
     */
    public void removeNotification(NotificationCondition condition) { 
    	List<NotificationCondition> copy = this.getNotificationConditions();
    	copy
    		.stream()
    		.filter(n -> n.userAccountId.equals(condition.userAccountId))
    		.filter(n -> n.notificationTypeID.equals(condition.notificationTypeID))
    		.filter(n -> n.global == condition.global)
    		.forEach(n -> {
			Log.info(LOG_ID, "%s: removing notification %s from %s", getLoggingID(), n, n.userAccountId); //$NON-NLS-1$
			boolean removed = notificationConditions.remove(n);
			if (removed) {
				SolarNetServer.getMorphiaDS().delete(n);
				notifyCollaboratorOfChange();
			}
		});
    	
    }

    /**
     * Fills the list from the startup cache when one exists, otherwise from the database. When the
     * cache exists but has no entry for this asset, the current list is left as it is.
     */
    public void loadNotificationConditions() { 
    	
    	Map<String, ArrayList<NotificationCondition>> cache = SolarNetServer.startupNotificationConditionCache;
    	if (cache != null) {
    		if (debug) Log.info(LOG_ID, "%s using notification cache!", getLoggingID()); //$NON-NLS-1$
    		if (cache.containsKey(getMongoID())) {
    			notificationConditions.clear();
    			notificationConditions.addAll(cache.get(getMongoID()));
    		}
    	} else {
    		if (debug) Log.info(LOG_ID, "%s.loadNotificationConditions()", getLoggingID()); //$NON-NLS-1$
    		ArrayList<NotificationCondition> to_be_removed = new ArrayList<NotificationCondition>();
    		
        	Query<NotificationCondition> query = SolarNetServer.getMorphiaDS().find(NotificationCondition.class).filter("assetID =", getMongoID()); //$NON-NLS-1$
                // primaryPreferred reads from the primary when it is available and falls back to a
                // secondary otherwise.
                query.useReadPreference(ReadPreference.primaryPreferred());
        	// The clear and refill happen under the list lock, so getNotificationConditions never
        	// copies a half-filled list.
        	synchronized(notificationConditions) {
    	    	notificationConditions.clear();
    	        for (NotificationCondition c : query.fetch()) {
    	        	notificationConditions.add(c);
    	        }
    	        
    	        for (NotificationCondition c : to_be_removed) {
    	        	SolarNetServer.getMorphiaDS().delete(c);
    	        }
        	}
    	}
    }
    
    public ArrayList<NotificationCondition> getNotificationConditions() {
    	// Copy under the lock so callers can iterate while other threads modify the list.
    	ArrayList<NotificationCondition> list;
    	synchronized(notificationConditions) {
    		list = new ArrayList<NotificationCondition>(notificationConditions);
    	}
		return list;
	}

	/*****************************************************************************************
     *
     *  Packet listeners
     *
     *****************************************************************************************/
    
    public void addListener(RemoteConnection client) 
    {
    	synchronized(listeners)
    	{
    		listeners.add(client);
    	}
    }
    
    
    public void removeListener(RemoteConnection client)
    {
    	synchronized(listeners)
    	{
    		listeners.remove(client);
    	}
    }
    
    
    /**
     * Masters include peer servers in the copy, while other servers send only to direct clients.
     */
    protected ArrayList<RemoteConnection> getListeners() { 
        return getListeners(isMaster());
    }
    
    /**
     * With peers true every listener is returned; with false, PeerConnection instances are dropped
     * and only direct clients remain. The copy is made under the lock, so callers may iterate it
     * freely.
     */
    protected ArrayList<RemoteConnection> getListeners(boolean peers) {
        ArrayList<RemoteConnection> list;
        if (peers) {
            synchronized(listeners)
            {
                list = new ArrayList<RemoteConnection>(listeners);
            }
        } else {
            list = new ArrayList<RemoteConnection>();
            synchronized(listeners)
            {
                for (RemoteConnection l : listeners) {
                    if (l instanceof PeerConnection) {
                        continue;
                    }
                    list.add(l);
                }
            }
        }
        return list;
    }
    

	public abstract void solartrakBattery(double voltage);


	/**
	 * Records the flag and its time through saveConnectionTrackingChanges. That method saves only
	 * when the flag itself differs, so repeating the same status updates the cached time only.
	 */
	public void solartrakInCommunication(boolean connected) {
            saveConnectionTrackingChanges(l -> {
                l.solarcommConnectionStatus = connected;
                l.solarcommConnectionStatusTime = System.currentTimeMillis();
            });
	}

	
    public abstract boolean isConnected();
    
    /**
     * Public entry point, which always dispatches to the notification thread pool.
     */
    public final void evaluateConditions(boolean fetchDataIfNecessary) {
    	evaluateConditions(fetchDataIfNecessary, true);
    }
    
    
    /**
     * Runs only for active assets on the master, and only when no evaluation is marked as running.
     * The evaluator also needs an organization that marks this server as authoritative. Connected
     * units evaluate every condition, while disconnected ones evaluate only
     * LostCommunicationCondition instances, with fetching off. A condition that throws is logged
     * and the others still run, and the running flag is cleared in finally.
     */
    private void evaluateConditions(boolean fetchDataIfNecessary, boolean dispatchNewThread) {
        if (!isActive()) {
            return;
        }

        if (!isMaster()) {
            return;
        }
        
    	if (!evaluatingConditions) {
            
            final Runnable evaluator = () -> {
                // The flag is set inside the runnable, so it marks a running evaluation, not a
                // queued one.
                evaluatingConditions = true;
                evaluatingThread = Thread.currentThread();
                try {
                    if (organization == null) return;
                    
                    // Only the authoritative server evaluates notifications.
                    if (!organization.weAreTheAuthoritativeServer) {
                        return;
                    }
                    
                    for (NotificationCondition nc : getNotificationConditions()) {
                        try {
                            if (isConnected()) {
                                nc.evaluate(this, fetchDataIfNecessary);
                            } else if (nc instanceof LostCommunicationCondition) {
                                // Tell the LostCommunicationCondition that the unit is disconnected.
                                nc.evaluate(this, false);
                            }
                        } catch ( Exception ex  ) {
                            error( ex);
                        }
                    }
                } catch ( Exception ex  ) {
                    warn( ex);
                } finally {
                    evaluatingConditions = false;
                }
            };
            
            if (dispatchNewThread) {
                SolarNetServer.notificationThreadPool.submit(evaluator);
            } else {
                evaluator.run();
            }
    	}
    }
    
    
    /**
     * The try guards the read of the record. Any exception is logged and the asset is reported as
     * inactive.
     */
    public boolean isActive() {
        try {
        	return assetInfo != null && assetInfo.active;
        } catch (Exception ex){ 
            Log.error(LOG_ID, getClass().getCanonicalName()+"."+getLoggingID()+": ",ex);
        }
        return false;
    }
    
    public boolean isDeleted() {
    	return assetInfo.deleted;
    }
    
    
    // TODO create server variation of this packet
    public double getBatteryVoltage(boolean fetchDataIfNecessary) 
    {
    	// Reads the cached AssetData, and the argument is not used.
    	return getAssetData().batteryVoltage;
    }
    
    
    // TODO this needs to be removed once the client is fully transitioned to calling getUnitInfo
    public void requestBatteryVoltage() 
    {
    	// The voltage is read once, so every listener gets the same value.
    	final double v = getAssetData().batteryVoltage;
    	sendToListeners(l -> l.batteryVoltage(v));
    }
    
    
    public InfoEmsCurrentDataPacket getEnergyData(boolean fetchDataIfNecessary) {
        AssetData d = getAssetData();
        return new InfoEmsCurrentDataPacket(d.batteryVoltage,  d.ampsConsumed,  d.solarVoltage,  d.solarAmperage);
    }

    
    // TODO this needs to be removed once the client is fully transitioned to calling getUnitInfo
    public void requestEnergyData()
    {
    	AssetData d = getAssetData();
    	sendToListeners(l -> l.energyData(d.batteryVoltage,  d.ampsConsumed,  d.solarVoltage,  d.solarAmperage));
    }

    
    // TODO create server variation of this packet
    public double getProjectedRuntime(boolean fetchDataIfNecessary) 
    {
    	return getAssetData().projectedRuntime;
    }
    
    
    // TODO this needs to be removed once the client is fully transitioned to calling getUnitInfo
    public void requestProjectedRuntime() 
    {
    	// A null AssetData sends nothing.
    	final AssetData ad = getAssetData();
    	if (ad != null) {
	    	final int run = ad.projectedRuntime;
	    	sendToListeners(l -> l.projectedRuntime(run));
    	}
    }
    
    
    public abstract void keepAlive();

    
    /**
     * Brings in-memory state back in line with the database. When the caller has doubts, it
     * reloads persistent data at most every 2 hours (7,200,000,000,000 ns). It re-attaches the
     * asset to the organization named in assetInfo when the held one is missing or different. It
     * registers the asset in unitsBySolarCommID when the asset has a non-empty solarcomm ID and is
     * not deleted. Failures are logged as warnings, and the finally block stamps the time, so even
     * a failed check postpones the next reload.
     */
    protected void verifyRuntimeData(boolean doubtful) {
        try {
            /* every 2 hours, ensure that all of the parameters in the database actually
             * match what is in memory. */
            if (doubtful && (System.nanoTime() - lastVerifiedRuntimeData) > 1000l * 1000l * 1000l * 60l * 60l * 2l) {
                Log.info(LOG_ID, "%s: Doing full re-check of runtime data.", getLoggingID()); //$NON-NLS-1$
                reloadPersistentData();
            }

            //TODO: We aught to check periodically that the asset is in the SolarTrak
            // monitor database and that its address and other connection data is
            // correctly set.
            
            if (this.organization == null || !this.assetInfo.organizationID.equals(this.organization.id.toString())) {
                // When no organization has that ID, the asset is left as it is and
                // organizationIsMissing is given the ID.
                Organization org1 = SolarNetServer.getOrganizationById(assetInfo.organizationID );
                Log.info(LOG_ID, "%s: Correcting organization from %s to %s (%s)", getLoggingID(), this.organization, org1, assetInfo.organizationID);
                if (org1 != null) {
                    org1.addAsset(this);
                } else {
                    Log.warn(LOG_ID, "%s: Unable to correct organization because we cannot find the organization with ID %s", getLoggingID(), assetInfo.organizationID); 			
                    Organization.organizationIsMissing(assetInfo.organizationID);
                }
            }
            
            if (!assetInfo.deleted) {
                if (assetInfo.solarcommID != null && !"".equals(assetInfo.solarcommID)) { //$NON-NLS-1$
                    synchronized (SolarNetServer.unitsBySolarCommID) {
                        SolarNetServer.unitsBySolarCommID.put(assetInfo.solarcommID, this);
                    }
                }
            }
                
        } catch ( Exception | Error ex) {
            warn(ex);
        } finally {
            lastVerifiedRuntimeData = System.nanoTime();
        }
    }
    
    
    public boolean isSolarCommDevice() {
    	return (assetInfo.solarcommID != null && !"".equals(assetInfo.solarcommID)); //$NON-NLS-1$
    }
   
    
    public abstract void reloadPersistentData();
    

    public String getConnectionType()
    {
        return assetInfo.connectionType;
    }
    

    public String getConnectionAddress()
    {
        return assetInfo.address;
    }
    

    public String getConnectionPassword()
    {
        return assetInfo.password;
    }
    
    
    public String getDescription() 
    {
    	return assetInfo.description;
    }
    

    public String getNtcipTransportType()
    {
    	return assetInfo.ntcipTransportType;
    }

    
    public String getMockUnitType() {
        return assetInfo.mockUnitType;
    }

    public String getNtcipManufacturer()
    {
    	return assetInfo.manufacturer;
    }
    

    public String getNtcipModel()
    {
    	return assetInfo.model;
    }


    public String getNtcipVersion()
    {
    	return assetInfo.version;
    }

    
    public void verifyConnection() {
        // does nothing.
    }

    /**
     * Returns the cached tracking data while it is within the isDatabaseCacheValid limit.
     * Otherwise it reloads the data, passing whether this server is master.
     */
    protected ConnectionTrackingData getConnectionTrackingData() {
        if (cachedConnectionTrackingData != null && isDatabaseCacheValid(connectionTrackingDataTimestamp)) {
           return cachedConnectionTrackingData; 
        }
        ConnectionTrackingData d = ConnectionTrackingData.getConnectionTrackingData(getMongoID(), isMaster());
        cachedConnectionTrackingData = d;
        connectionTrackingDataTimestamp = System.nanoTime();
        return d;
    }

    /**
     * Applies the change to the cached object, then saves only if the lost-connection time, last
     * attempt time, reason or solarcomm status changed. The reason is compared by reference. The
     * cache timestamp is refreshed either way.
     */
    public void saveConnectionTrackingChanges(Consumer<ConnectionTrackingData> action) {
        ConnectionTrackingData d = getConnectionTrackingData();
        long t = d.lostConnectionTime;
        long a = d.lastConnectionAttemptTime;
        ConnectionProblem p = d.noConnectionReason;
        boolean s = d.solarcommConnectionStatus;
        
        action.accept(d);
        
        if (t != d.lostConnectionTime || a != d.lastConnectionAttemptTime || p != d.noConnectionReason || s != d.solarcommConnectionStatus) {
            d.save();
        }
        
        cachedConnectionTrackingData = d;
        connectionTrackingDataTimestamp = System.nanoTime();
    }
    
    /**
     * -1 when no tracking data could be loaded.
     */
    public long getLostConnectionTime() {
        ConnectionTrackingData d = getConnectionTrackingData();
        if (d != null) {
            return d.lostConnectionTime;
        } else {
            return -1;
        }
    }

	public long lastConnectionAttemptTime() {
            ConnectionTrackingData d = getConnectionTrackingData();
            if (d != null) {
                return d.lastConnectionAttemptTime;
            } else {
                return 0;
            }
        }

	public long getLastSuccessfulConnectionTime() {
            ConnectionTrackingData d = getConnectionTrackingData();
            if (d != null) {
                return d.lastSuccessfulConnectionTime;
            } else {
                return 0;
            }
        }
	
        /**
         * The cache is updated only after a successful save. A failed save is logged and the old
         * cache stays.
         */
        public void saveLostConnectionRecord(LostConnectionRecord record) {
            try {
                record.save();
                cachedLostConnectionRecord = record;
                lostConnectionRecordTimestamp = System.nanoTime();
            } catch ( Exception | Error ex  ) {
                warn( ex);
            }
        }

	/**
	 * Clears the cache before deleting but keeps its timestamp. Until that timestamp expires,
	 * getLostConnectionRecord returns null without asking the database.
	 */
	public void deleteLostConnectionRecord(LostConnectionRecord record) {
            cachedLostConnectionRecord = null;
            record.delete();
        }
	
        public LostConnectionRecord getLostConnectionRecord() {
            if (isDatabaseCacheValid(lostConnectionRecordTimestamp)) {
                return cachedLostConnectionRecord;
            } else {
                LostConnectionRecord r = LostConnectionRecord.getRecord(getMongoID(), isMaster()); 
                cachedLostConnectionRecord = r;
                lostConnectionRecordTimestamp = System.nanoTime();
                
                return r;
            }
	}
        
	public abstract void setActive(boolean active);
	
        /**
         * Goes to direct clients only, whatever the server role.
         */
        protected void notifyListenersOfUnitChange() {
            if (debug) Log.info(LOG_ID, "%s: letting listeners know that the unit info changed.", getLoggingID()); //$NON-NLS-1$
            for (RemoteConnection l : getListeners(false)) {
                l.unitInfoChanged();
            }
        }
        
	/**
	 * Each listener is called in its own try, so one failure does not stop the rest.
	 */
	protected void notifyListenersOfConnectionStatus(boolean connected) {
		for (RemoteConnection l : getListeners(isMaster())) {
		    try {
		        l.unitConnectionChanged(connected);
		    } catch ( Exception | Error ex  ) {
		        error( ex);
		    }
		}
	}
	

	/**
	 * Arrow boards use a dedicated peer notification by ID, and every other type sends the whole
	 * asset.
	 */
	protected void notifyCollaboratorOfChange() {
	    if (this instanceof ArrowBoard) {
	        SolarNetServer.solarnetCollaborator.notifyPeersOfArrowboardChange(getMongoID());
	    } else {
	        SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
	    }
	}
	

	public int getOperationalStatus() {
		return 0;
	}


	/**
	 * Dispatches on assetType: 0 message board, 2 arrow board, 4 camera. Any other value returns
	 * null.
	 */
	public static Asset createOrModify(MsgCreateUnit msg) {
	    if (msg.assetType == 0) {
	        return MessageBoard.createOrModify(msg);
	    } else if (msg.assetType == 2) {
	        return ArrowBoard.createOrModify(msg);
	        
	    } else if (msg.assetType == 4) { 
	    	return Camera.createOrModify(msg);
	    }
	    
	    return null;
	} 
	
    protected static boolean migrateData(AssetInfo unit_info) {
        boolean changed = false;
        return changed;
    }


	/**
	 * Copies a create or modify message into assetInfo, saves it, places the asset in an
	 * organization, informs the collaborator and returns whether connection settings changed. Null
	 * message fields keep existing values, but active, deleted, fixedLocation, locationOverride
	 * and the three service fields are always overwritten. assetTypeSpecificWork runs after the
	 * copy and before the save, so its changes are saved too.
	 */
	protected boolean copyInChanges(MsgCreateUnit msg, boolean creation, boolean notifyCollaboratorBeforeOrganization, Runnable assetTypeSpecificWork) {
        // Computed before anything is overwritten. A field counts only when both the old and the
        // new value are non-null and differ, so filling a value where none existed reports no
        // change.
        boolean connection_info_changed = 
            (assetInfo.address != null && msg.connectionAddress != null && !assetInfo.address.equals(msg.connectionAddress)) || 
            (assetInfo.password != null && msg.password != null && !assetInfo.password.equals(msg.password)) ||
            (assetInfo.connectionType != null && msg.connectionType != null && !assetInfo.connectionType.equals(msg.connectionType)) ||
            (assetInfo.ntcipTransportType != null && msg.ntcipTransportType != null && !assetInfo.ntcipTransportType.equals(msg.ntcipTransportType)) ||
            (assetInfo.manufacturer != null && msg.manufacturer != null && !assetInfo.manufacturer.equals(msg.manufacturer)) ||
            (assetInfo.model != null && msg.model != null && !assetInfo.model.equals(msg.model)) ||
            (assetInfo.version != null && msg.version != null && !assetInfo.version.equals(msg.version)) ;

        final Organization old_org = organization;

        // Holding the assetInfo lock keeps other code that synchronizes on it from seeing a partly
        // copied record.
        synchronized (assetInfo) {
            assetInfo.active = msg.active;
            assetInfo.deleted = msg.deleted;
            if (msg.connectionType != null) assetInfo.connectionType = msg.connectionType;
            if (msg.connectionAddress != null) assetInfo.address = msg.connectionAddress;
            if (msg.password != null) assetInfo.password = msg.password;
            if (msg.name != null) assetInfo.name = msg.name;
            if (msg.description != null) assetInfo.description = msg.description;
            if (msg.ntcipTransportType != null) assetInfo.ntcipTransportType = msg.ntcipTransportType;
            if (msg.mockUnitType != null) assetInfo.mockUnitType = msg.mockUnitType;
            if (msg.manufacturer != null) assetInfo.manufacturer = msg.manufacturer;
            if (msg.model != null) assetInfo.model = msg.model;
            if (msg.version != null) assetInfo.version = msg.version;
            
            /*
             * Without reassignOrganization, the organization from the message is only taken when the asset has no
             * valid organization of its own. With reassignOrganization, the asset is moved to that organization.
             */
            if(msg.reassignOrganization == null) {
	            // Only take the message's organization if ours is missing or unknown and the message's one exists.
	            if(assetInfo.organizationID == null || "".equals(assetInfo.organizationID) || !SolarNetServer.organizations.containsKey(assetInfo.organizationID)) { //$NON-NLS-1$
	                Log.info(LOG_ID, "%s: We don't have an organization, so we're taking it from the message: %s", getLoggingID(), msg.organization); //$NON-NLS-1$
		            if ((msg.organization != null) && SolarNetServer.organizations.containsKey(msg.organization)){
		                 assetInfo.organizationID = msg.organization;
		            }
	            }
            } else {
            	Log.info(LOG_ID, "%s: Reassigning organization to %s", getLoggingID(), msg.reassignOrganization); //$NON-NLS-1$
            	if (SolarNetServer.organizations.containsKey(msg.reassignOrganization)) {
            		assetInfo.organizationID = msg.reassignOrganization;
            	}
            }
            
            assetInfo.fixedLocation = msg.fixedLocation;
            assetInfo.locationOverride = msg.locationOverride;
            if (msg.solarcommID != null) assetInfo.solarcommID = msg.solarcommID; 
            if (msg.factorySerialNumber != null) assetInfo.factorySerialNumber = msg.factorySerialNumber;
            assetInfo.initializationDate = msg.initializationDate;
            assetInfo.serviceRenewalDate = msg.serviceRenewalDate;			
            assetInfo.servicePeriod = msg.servicePeriod;
        }
        
        if (assetTypeSpecificWork != null) {
            assetTypeSpecificWork.run();
        }

        assetInfo.save();

        // In this mode organization is set temporarily for the collaborator call: to the
        // reassigned organization if it is known, else to the message's organization if the asset
        // has none, else to the one named by assetInfo. old_org is restored right after.
        if (notifyCollaboratorBeforeOrganization) {
            if (msg.reassignOrganization != null && SolarNetServer.organizations.containsKey(msg.reassignOrganization)) {
                synchronized (SolarNetServer.organizations) {
                    organization = SolarNetServer.organizations.get(msg.reassignOrganization);
                }
            } else if (organization == null && msg.organization != null && SolarNetServer.organizations.containsKey(msg.organization)) {
                synchronized (SolarNetServer.organizations) {
                    organization = SolarNetServer.organizations.get(msg.organization);
                }
            } else if (organization == null) {
                synchronized (SolarNetServer.organizations) {
                    organization = SolarNetServer.organizations.get(assetInfo.organizationID);
                }
            }
            
            if (debug) Log.info(LOG_ID, "%s: Notifying the collaborator prior to the organization", getLoggingID()); //$NON-NLS-1$

            if (creation) {
                SolarNetServer.solarnetCollaborator.weCreatedAUnit(this);
            } else {
                SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
            }
            
            organization = old_org;
        }

        // A reassignment to an unknown organization is logged, and the asset falls back to the
        // organization ID already stored in assetInfo. That ID is kept when the requested one is
        // unknown.
        if (msg.reassignOrganization != null && SolarNetServer.organizations.containsKey(msg.reassignOrganization)) {
            Organization new_org;
            
            synchronized (SolarNetServer.organizations) {
                new_org = SolarNetServer.organizations.get(msg.reassignOrganization);
            }

            if (debug) Log.info(LOG_ID, "Reassigning %s into %s (runtime)", getLoggingID(), new_org.name); //$NON-NLS-1$
            new_org.addAsset(this);    
        } else {
            if (msg.reassignOrganization != null) {
                Log.error(LOG_ID, "%s: we were supposed to reassign the organization to %s, but that organization doesn't exist.", getLoggingID(), msg.reassignOrganization); //$NON-NLS-1$
            }
            Organization org;

            synchronized (SolarNetServer.organizations) {
                org = SolarNetServer.organizations.get(assetInfo.organizationID);
            }
            if (org != null) {
                org.addAsset(this);
            }

        }
        
        // In the other mode the collaborator is told only after the asset has joined its
        // organization.
        if (!notifyCollaboratorBeforeOrganization) {
            if (debug) Log.info(LOG_ID, "%s: Notifying the collaborator after the organization", getLoggingID()); //$NON-NLS-1$
            if (creation) {
                SolarNetServer.solarnetCollaborator.weCreatedAUnit(this);
            } else {
                SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
            }
        }
        
        this.updateInterchangeReport(false);
        
        return connection_info_changed;
    }


	public int getLampCount() {
	    return 0;
	}
	

    public String getHostID() { 
        return null;
    }
    
    
    /**
     * Master when the collaborator reports the current organization as local. isSlave is its exact
     * negation, so exactly one of the two holds.
     */
    protected boolean isMaster() {
        return SolarNetServer.solarnetCollaborator.isOrganizationLocal(organization);
    }
    
    
    protected boolean isSlave() {
        return !SolarNetServer.solarnetCollaborator.isOrganizationLocal(organization);
    }


	public void checkUnitVersion() {
	    // Does nothing by default.
	}


	public boolean isLocationFixed() {
		return assetInfo.fixedLocation;
	}
	

	public GpsPosition getLocationOverride() {
		return assetInfo.locationOverride;
	}


	public String getNoConnectionExplanation() {
		return "Unknown"; //$NON-NLS-1$
	}

    protected abstract void evaluateConnectionStatus();


    public abstract boolean readyToAnswerQueries();

    
    @Deprecated
    public abstract void waitUntilReadyToAnswerQueries();


    public abstract void start();


    public String getSolarCommID() {
        return assetInfo != null && assetInfo.solarcommID != null ? assetInfo.solarcommID : ""; //$NON-NLS-1$
    }
    
    
    public String getFactorySerialNumber() {
    	return assetInfo.factorySerialNumber;
    }


    public abstract Runnable getKeepAliveRunnable();


    public abstract void debug();


    public abstract void requestConfigurationVariable(String id) throws IOException;

	
    public boolean setConfigurationVariable(String id, String value) throws IOException 
    {
        return false;
    }
    
    public UnitPosition[] getPositionHistory(int limit) {
        return UnitPosition.getPositionHistory(getMongoID(), limit);
    }
    
    
    /**
     * Removes conditions held for accounts outside this asset's organization, unless the account
     * belongs to the server-wide organization that SolarNetServer supplies. Accounts are looked up
     * once per ID in each run through a local map. Failures are logged per condition. When
     * anything was removed, the collaborator gets this asset's ID once.
     */
    public void reapGlobalNotifications() {
    	HashMap<ObjectId, UserAccount> cache = new HashMap<ObjectId, UserAccount>(32);
    	
    	Log.info(LOG_ID, "%s considering notifications for removal", getLoggingID()); //$NON-NLS-1$
    	
    	boolean notify = false;
    	
    	for (NotificationCondition c : getNotificationConditions()) {
    		try {
    			Log.info(LOG_ID, "%s considering notification %s", getLoggingID(), c); //$NON-NLS-1$
    			UserAccount acct = cache.get(c.userAccountId);
    			if (acct == null) {
    				acct  = UserAccount.getAccount(c.userAccountId);
    				cache.put(c.userAccountId, acct);
    			}
    			
    			if (!organization.id.toString().equals(acct.organizationID) && !SolarNetServer.getSolarTechOrganization().id.toString().equals(acct.organizationID)) {
    				Log.info(LOG_ID, "Reaping old global notification on %s: %s (%s)", getLoggingID(), c, acct); //$NON-NLS-1$
    				removeNotification(c);
    				notify = true;
    			}
                        } catch ( Exception | Error ex ) {
                            error( ex);
                        }
    	}
    	
    	if (notify) {
    		ArrayList<String> ids = new ArrayList<String>();
    		ids.add(getMongoID());
    		
    		SolarNetServer.solarnetCollaborator.changedNotifications(ids.toArray(new String[ids.size()]));
    	}
    }


	/**
	 * Does nothing when the address matches. Otherwise it saves the new address, reloads data,
	 * signals credentialsChanged and then tells the collaborator. The reload and notify steps are
	 * caught separately, so either can fail without undoing the saved address.
	 */
	public void authoritativeAddress(String officialAddress) {
		if (!officialAddress.equals(assetInfo.address)) {
			Log.info(LOG_ID, "%s: address has changed from %s to %s.", getLoggingID(), assetInfo.address, officialAddress); //$NON-NLS-1$
			
			assetInfo.address = officialAddress;
			
			this.assetInfo.save();
			
			try { reloadPersistentData(); credentialsChanged(); } catch ( Exception | Error ex  ) { warn( ex); }
			
			try {  SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this); } catch ( Exception | Error ex  ) { warn( ex); }
		}
	}


	public void credentialsChanged() {
		// do nothing.
	}
	

	public long getInitializationDate() { 
		return assetInfo.initializationDate;
	}
	
	
	public long getServiceRenewalDate() {
		return assetInfo.serviceRenewalDate;
	}
	
	
	public long getServicePeriod() {
		return assetInfo.servicePeriod;
	}

	
	/**
	 * Writes this asset's record to the interchange database, on the master or when forced, and
	 * only for assets with a non-empty solarcomm ID. Millisecond fields become seconds by integer
	 * division by 1000, so 90,061,500 ms becomes 90,061 s. A deleted asset's ID gets the DELETED:
	 * prefix. organization must be non-null here.
	 */
	public void updateInterchangeReport(boolean generateIfNotMaster) {
	    if (!(generateIfNotMaster || isMaster())) {
                return;
            }
	    
    	if (assetInfo.solarcommID == null || "".equals(assetInfo.solarcommID)) {
            return;
        }
    	
        if (unitReport == null) {
            unitReport = new UnitReportMessage();
        }
        
        unitReport.solarnetID = assetInfo.deleted ? "DELETED:" + assetInfo.solarcommID : assetInfo.solarcommID; //$NON-NLS-1$
        unitReport.deleted = assetInfo.deleted;
        unitReport.active = assetInfo.active;
        unitReport.connectionAddress = assetInfo.address;
        unitReport.initializationDate = assetInfo.initializationDate / 1000l;
        unitReport.serviceRenewalDate = assetInfo.serviceRenewalDate / 1000l;
        unitReport.servicePeriod = assetInfo.servicePeriod / 1000l;
        unitReport.unitName = assetInfo.name;
        unitReport.organizationID = organization.id.toString();
        unitReport.organizationName = organization.name;
        unitReport.comment = assetInfo.description;
        SolarTrakMonitor.interchangeMorphiaDS.save(unitReport);
    }


	/**
	 * Saves only when the new ID is non-null and different from the current one.
	 */
	public void setSolarCommID(String id) {
		if (id != null && !id.equals(assetInfo.solarcommID)) {
			assetInfo.solarcommID = id;
			assetInfo.save();
		}
	}

	
	/**
	 * The unit reports its time in seconds as a double. Multiplying by 1000 and truncating gives
	 * milliseconds, so 12.3456 s becomes 12,345 ms. The RSSI is also kept in lastWanRSSI.
	 */
	public void antennaData(double timestamp, int sats, int gps_strength, int wan_rssi) {
    	AntennaData d = new AntennaData();
    	d.unitID = this.getMongoID();
    	d.timestamp = (long) (timestamp * 1000);
    	d.gpsSatelliteCount = sats;
    	d.gpsStrength = gps_strength;
    	d.wanRSSI = wan_rssi;
    	
    	SolarNetServer.getMorphiaDS().save(d, WriteConcern.ACKNOWLEDGED);
    	
    	lastWanRSSI = wan_rssi;
	}


	public String getMessageBoardType(boolean fetchDataIfNecessary) {
	    return "none"; //$NON-NLS-1$
	}


	/**
	 * Builds the full description sent to clients and peers. The connection status, and for
	 * message boards the panel 0 dimensions, are filled only for active assets. organization must
	 * be non-null.
	 */
	public MsgCreateUnit getCreateMessage() {
		MsgCreateUnit m = new MsgCreateUnit();
		
        m.id = getMongoID();
        m.name = getName();
        m.description = getDescription();
        m.organization = organization.id.toString();
        m.connectionType = getConnectionType();
        m.connectionAddress = getConnectionAddress();
        m.currentlyConnected = isConnected();
        m.password = getConnectionPassword();
        m.active = isActive();
        m.deleted = isDeleted();
        m.assetType = getAssetTypeID();
        m.lampCount = getLampCount();
        m.hostID = getHostID();
        m.fixedLocation = isLocationFixed();
        m.locationOverride = getLocationOverride();
        m.solarcommID = getSolarCommID();
        m.factorySerialNumber = getFactorySerialNumber();
        m.ntcipTransportType = getNtcipTransportType();
        m.mockUnitType = getMockUnitType();
        m.manufacturer = getNtcipManufacturer();
        m.model = getNtcipModel();
        m.version = getNtcipVersion();
        m.messageBoardType = getMessageBoardType(true);
        m.connectionless = getConnectionless();
        
    	if (isActive()) {
	    	m.connectionStatus = getConnectedMessage(); 
    		if (this instanceof MessageBoard) {
    			SignPanelDescription d = ((MessageBoard)this).getSignPanelDescription(0);
    			m.boardWidth = d.boardWidth;
    			m.boardHeight = d.boardHeight;
    		}
    	}
        
        m.initializationDate = getInitializationDate();
        m.serviceRenewalDate = getServiceRenewalDate();
        m.servicePeriod = getServicePeriod();
        m.wan_state = getWanState();
        m.icon_url = getIconURL();
        m.solartrakHistoryURL = getSolartrakHistoryURL();
        m.sensorType = getSensorType();
        
	    return m;
	}


	protected String getSensorType() {
	    return null;
	}

	
	protected String getSolartrakHistoryURL() {
        return null;
    }


	protected String getIconURL() {
        return null;
    }


    private String getWanState() {
	    return assetInfo.wan_state;
    }

    
    public boolean getConnectionless() {
        return false;
    }

    /**
     * Connected units get only the flag. Disconnected ones also get times, explanations and the
     * lost-connection record's cause, with code 0 when there is no record.
     */
    public MsgUnitConnected getConnectedMessage() {
		MsgUnitConnected m = new MsgUnitConnected();
		
		m.connected = isConnected();
		m.query = false;
		
		if (!m.connected) {
	    	m.lostConnectionTime = getLostConnectionTime();
		    m.lastConnectionAttemptTime = lastConnectionAttemptTime();
		    m.lastSuccessfulConnectionTime = getLastSuccessfulConnectionTime();
		    m.lastTrafficTime = getLastTrafficTime();
		    
		    m.explanation = getNoConnectionExplanation();
		    
	    	LostConnectionRecord r = getLostConnectionRecord();
	    	if (r == null) {
	            m.lostConnectionCode = 0;
	    	} else {
	    		m.lostConnectionCode = r.cause;
	    	    m.lostConnectionExplanation = r.explanation;
	    	}
	    }

		return m;
	}


	@Override
	public String toString() {
		return assetInfo.name;
	}
    

	/**
	 * Turns up to a week of antenna readings into hourly series ending at cutoff, with index 0
	 * oldest and the last index newest, and also returns the raw readings. With nothing in the
	 * week, it returns 168 zeroed cell-strength hours (7 x 24) if the unit ever reported, or a
	 * null series if it never did. The GPS series stay null in both cases.
	 */
	public MsgAntennaHistory getAntennaHistory() {
		MsgAntennaHistory msg = new MsgAntennaHistory();
		
		long cutoff = System.currentTimeMillis();
		
		AntennaData[] data = AntennaData.getReadings(getMongoID(), 1000l * 60l * 60l * 24l * 7l);
		
		if (data.length == 0) {
			// There were no recent antenna readings: if the unit has ever reported antenna data, fill
			// the readings with zeroes; otherwise the baseball bar needs to be empty.
			
			AntennaData r = AntennaData.getMostRecentReading(getMongoID());
			
			// if we've absolutely never gotten antenna readings, we need the baseball bar to be empty.
			if (r == null) {
				if (debug) Log.info(LOG_ID, "%s: We've got no antenna history for this unit at all, returning null history.", getLoggingID()); //$NON-NLS-1$
				msg.cell_strength = null;
				return msg;
			}
			
			if (debug) Log.info(LOG_ID, "%s: There is no recent antenna history, returning zeroed-out antenna history", getLoggingID()); //$NON-NLS-1$
			
			msg.cell_strength = new int[168];
			Arrays.fill(msg.cell_strength, 0);
			return msg;
		}
		
		// Special case if the most recent reading was within the past two hours.
		if (cutoff - data[data.length-1].timestamp < (1000l * 60l * 60l * 2l )) {
			// A newest reading under 2 hours old becomes the end of the series, so the series
			// stops at the last data instead of trailing empty hours. The code treats the last
			// element as the newest.
			cutoff = data[data.length-1].timestamp;
		}
		
		// Hours covered, rounded down after adding 5 minutes of slack. A first reading 10 h 57 min
		// before cutoff gives (657 + 5) / 60 = 11 slots.
		final int count = Math.max(0, (int)((cutoff - data[0].timestamp + (1000l * 60l * 5l)) / ((1000l * 60l * 60l))));
		
		msg.cell_strength = new int[count];
		msg.gps_strength = new int[count];
		msg.gps_satellite_count = new int[count];
		
		// Precondition: counts are already set to 0
		if (count > 0) {
		for (AntennaData d : data) {
                    try {
                        // Each reading goes to the slot for its age in whole hours, with the same
                        // slack, clamped to 1..count and counted back from the end. With count 11,
                        // a reading 30 minutes old gives 0 hours, clamped to 1, so slot 10. The
                        // oldest reading, 10 h 57 min old, gives 11, so slot 0. Readings that
                        // share a slot overwrite each other in array order.
                        int i = Math.max(0, (int)((cutoff - d.timestamp + (1000l * 60l * 5l)) / (1000l * 60l * 60l)));
			i = count - Math.max(1, Math.min(i, count));
			
			msg.cell_strength[i] = d.wanRSSI;
			msg.gps_satellite_count[i] = d.gpsSatelliteCount;
			msg.gps_strength[i] = d.gpsStrength;
                    } catch ( Exception | Error ex  ) {
                        warn( ex);
                    }
		}
		}

                try {
                    // The raw readings are copied too, so clients get exact timestamps as well as
                    // the hourly buckets.
                    MsgAntennaHistory.AntennaData[] msg_data = new MsgAntennaHistory.AntennaData[data.length];
                    for (int i= 0; i < msg_data.length; ++i) {
                        msg_data[i] = new MsgAntennaHistory.AntennaData();
                        msg_data[i].timestamp = data[i].timestamp;
                        msg_data[i].wanRSSI = data[i].wanRSSI;
                        msg_data[i].gpsSatelliteCount = data[i].gpsSatelliteCount;
                        msg_data[i].gpsStrength = data[i].gpsStrength;
                    }
                    msg.data = msg_data;
                } catch ( Exception | Error ex  ) {
                    warn( ex);
                }
		
		return msg;
	}


	protected final void warn(Throwable ex) {
            Log.warn(LOG_ID, getLoggingID()+": ", ex);
        }

	protected final void error(Throwable ex) {
            Log.error(LOG_ID, getLoggingID()+": ", ex);
        }

	protected void fetchDiagnostics() {
            // do nothing.
        }

        /**
         * The cache lifetime depends on role: 10 minutes (600,000,000,000 ns) on the master and
         * 200 ms (200,000,000 ns) elsewhere.
         */
        protected boolean isDatabaseCacheValid(long cacheTime) {
            if (isMaster()) {
                return (System.nanoTime() - cacheTime) < (1000L * 1000L * 1000L * 60L * 10L);
            } else {
                return (System.nanoTime() - cacheTime) < (1000L * 1000L * 200L);
            }
        }

    /**
     * A failed lookup leaves a null cache with a fresh timestamp, and the null check on the next
     * call forces another read.
     */
    public AssetData getAssetData() {
        if ((assetDataCache != null) && isDatabaseCacheValid(assetDataCacheTime)) {
            return assetDataCache;
        }

        AssetData ret = assetDataCache = AssetData.get(assetInfo.assetDataID); 
        
        if (ret == null) {
            Log.error(LOG_ID, "%s.getAssetData: unable to get the AssetData object!", getLoggingID());
        }
        
        assetDataCacheTime = System.nanoTime();
        
        return ret;
    }

    /**
     * Mutates the current, possibly cached, object, stamps it fresh and saves it. The save comes
     * last, so the cache already holds the new values if the save throws.
     */
    public void saveAssetDataChange(Consumer<AssetData> action) {
        AssetData d = getAssetData();
        action.accept(d);
        assetDataCache = d;
        assetDataCacheTime = System.nanoTime();
        d.save();
    }

    /**
     * Listener exceptions are logged as warnings and do not stop delivery to the other listeners.
     */
    protected void sendToListeners(Consumer<RemoteConnection> action) {
        for (RemoteConnection l : getListeners(isMaster())) {
            try {
        		action.accept(l);
            } catch (Exception ex) {
				warn(ex);
            }
        }
    }
    
    /**
     * The object changed here is the one held in transientDataCache, so refreshing only the
     * timestamp keeps the cache current. The status is recomputed afterward.
     */
    protected void recordTransientData(Consumer<AssetTransientData> action) {
    	if (isSlave()) return; // Only the server computing the data should save the data.
    	AssetTransientData t = getTransientData();
    	action.accept(t);
    	t.save();
    	transientDataCacheTime = System.nanoTime();
    	calculateUnitStatus();
    }

    protected AssetTransientData getTransientData() {
        if ((transientDataCache != null) && isDatabaseCacheValid(transientDataCacheTime)) {
        	if (debug) Log.info(LOG_ID, "%s.getTransientData: going with cached copy (%d - %d)", getLoggingID(), System.nanoTime(), transientDataCacheTime); //$NON-NLS-1$
            return transientDataCache;
        }
        
        if (debug) Log.info(LOG_ID, "%s.getTransientData: fetching from mongo (%d - %d)", getLoggingID(), System.nanoTime(), transientDataCacheTime); //$NON-NLS-1$
        AssetTransientData ret = transientDataCache = AssetTransientData.getData(getMongoID(), isMaster());
    	transientDataCacheTime = System.nanoTime();
        return ret;
    }
	
	
    public void verifyStatus() {
		calculateUnitStatus();
	}


	public void setAddress(String address) {
		Log.info(LOG_ID, "%s: setting address to %s (from %s)", getLoggingID(), address, assetInfo.address);
		assetInfo.address = address;
		assetInfo.save();
	}

	/**
	 * Ignores null and unchanged values. A change is saved, sent to the collaborator and announced
	 * to direct clients.
	 */
	public void wanState(String wan_state) {
    	if (wan_state != null && !wan_state.equals(assetInfo.wan_state)) {
            Log.info(LOG_ID, "%s wan state changed to %s from %s", getLoggingID(), wan_state, assetInfo.wan_state);
            assetInfo.wan_state = wan_state;
            assetInfo.save();
            SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
            notifyListenersOfUnitChange();
    	}
    }



	public String getAssetType() {
		return "[Unknown]";
	}


	/**
	 * 0 when no traffic has ever been recorded, from the default built in getUnitTraffic.
	 */
	protected long getLastTrafficTime() {
		UnitTrafficData d = getUnitTraffic();
		return d.date;
	}



	/**
	 * A missing record is replaced by an unsaved default with date 0, which is cached like a real
	 * record.
	 */
	protected UnitTrafficData getUnitTraffic() {
		if ((trafficDataCache != null) && isDatabaseCacheValid(trafficDataCacheTime)) {
            return trafficDataCache;
        }
        
        UnitTrafficData ret = UnitTrafficData.getTrafficData(getMongoID(), isMaster()); 
        
        if (ret == null) {
        	ret = new UnitTrafficData();
        	ret.id = getMongoID();
        	ret.date = 0;
        }
        
        trafficDataCache = ret;
    	trafficDataCacheTime = System.nanoTime();
        
        return ret;
	}

	
	/**
	 * Writes at most once per minute. A call 45 seconds after the stored date returns without
	 * saving.
	 */
	protected void recordUnitTraffic() {
		long traffic_date = System.currentTimeMillis();
		UnitTrafficData d = getUnitTraffic();
		
		if (traffic_date - d.date < (1000l*60l)) {
			// Make sure we don't write to the database more than once per minute, to avoid putting too much strain on the database.
			return;
		}

		d.date = traffic_date;
		d.save();
		
		trafficDataCache = d;
    	trafficDataCacheTime = System.nanoTime();
    	
	}


	public void setDirectConnection(boolean direct) {
		directConnectionToUnit = direct;
	}


    /**
     * Runs on the connection thread pool, and only where isSlave() is false. On connect it deletes
     * any open record. On disconnect it creates one only if none exists and picks a cause: 2 when
     * the battery was under 11.9 V within the last 8 hours, else 1 when at least 3 antenna
     * readings from the last day had a WAN RSSI under 5, else 0.
     */
    protected void curateLostConnectionRecord(boolean connected, ConnectionProblem reason, ConnectionTrackingData ctd) {
    	if (isSlave()) return; // Let the master drive the curation.
    	
    	SolarNetServer.connectionThreadPool.submit(() -> {
	    	try {
    	    	LostConnectionRecord rec = Asset.this.getLostConnectionRecord();
    	    	
    	    	if (connected) {
    	    		if (rec != null) {
    	    			Asset.this.deleteLostConnectionRecord(rec);
    	    		}
    	    	} else {
    	    		if (rec != null) {
    	    			// our state of disconnectedness has not changed.
    	    			return;
    	    		}
    	    			
    	    		LostConnectionRecord r = new LostConnectionRecord();
    	    		r.assetID = Asset.this.getMongoID();
    	    		r.date = System.currentTimeMillis();
    	    		
    	    		AssetData ad = Asset.this.getAssetData();
    	    		// Example: 11.7 V read 3 hours ago gives cause 2, while 11.7 V read 9 hours
    	    		// ago falls through to the antenna test.
    	    		if (ad.batteryVoltage < 11.9 && (System.currentTimeMillis() - ad.batteryVoltageTime) < (1000l*60*60*8)) {
    	    			r.cause = 2;
    	    			r.explanation = String.format("Unit appears to have run out of energy. (Last battery voltage was %.1fV)", ad.batteryVoltage); //$NON-NLS-1$
    	    		} else {
                		
    					AntennaData[] ant_data = AntennaData.getReadings(Asset.this.getMongoID(), 1000l*60*60*24);
    					
    					int bad_count = 0;
    					for (AntennaData d : ant_data) {
    						if (d.wanRSSI < 5) {
    							++bad_count;
    						}
    					}
    					
    					if (bad_count >= 3) {
    						r.cause = 1;
    						r.explanation = "Unit was experiencing poor cell signal prior to loss of connection."; //$NON-NLS-1$
    					} else {
    						r.cause = 0;
    						r.explanation = "It is not known why the unit is not connected."; //$NON-NLS-1$
    					}
    	    		}
    	    		
    	    		Asset.this.saveLostConnectionRecord(r);
    	    	}
            } catch ( Exception | Error ex  ) {
                warn( ex);
            }
        });
	}

    public void solartrakStatus(ArrayList<String> solartrak_statuses) {
        // do nothing.
    }


    public void solartrakEngineHours(double solartrak_engine_hours) {
        // do nothing.
    }
    

    /**
     * Collects the unit's summary for clients. Inactive assets get only identity fields. Active
     * ones add position and address, and connected ones add battery, runtime and type-specific
     * data for message boards and arrow boards. Stage timings go into 17 slots and are logged when
     * the call exceeds 100 ms (100,000,000 ns). organization must be non-null.
     */
    public UnitInfo toUnitInfo(boolean fetchDataIfNecessary) {
        UnitInfo i = new UnitInfo();
        final long[] bench = new long[17];

        bench[0] = System.nanoTime();
        
        i.unitID = getMongoID();
        i.active = isActive();
        i.deleted = isDeleted();
        i.connected = isConnected();
        
        i.name = getName();
        i.description = getDescription();
        i.assetType = getAssetTypeID();
        i.organizationName = organization.name;
        
        bench[1] = System.nanoTime();
        
        if (i.active) {
            final GpsPosition pos = getPosition();
        	if (pos != null) {
	        	i.latitude = pos.lat;
	        	i.longitude = pos.lon;
	        	i.positionValid = (pos.lockQuality > 0);
        	}
        	
        	i.address = getConnectionAddress();
        
            bench[2] = System.nanoTime();
            
        	if (isConnected()) {
                bench[3] = System.nanoTime();
        		i.batteryVoltage = getBatteryVoltage(fetchDataIfNecessary);

                bench[4] = System.nanoTime();
        		
        		i.projectedRuntime = getProjectedRuntime(fetchDataIfNecessary);
        		if (i.projectedRuntime > 50000.0) {
        			i.projectedRuntime = 50000.0; // Cap the projected runtime so the slider stays usable.
        		}

                bench[5] = System.nanoTime();
        		
        		// -1000.0 marks the temperature as unavailable, and only message boards replace
        		// it.
        		i.tempF = -1000.0;
        		
        		if (this instanceof MessageBoard) {
        			MessageBoard mb = (MessageBoard) this;
    
        			
        			Sequence m = mb.getCurrentlyPlaying(0, fetchDataIfNecessary);
                	if (m != null) {
                		i.messageTitle = m.getTitle();
                	}
    
                    bench[6] = System.nanoTime();
                	
                	i.uptime = mb.getUptime(fetchDataIfNecessary);

                    bench[7] = System.nanoTime();
                    
                	i.currentTime = mb.getUnitTime();

                    bench[8] = System.nanoTime();
                	
                	i.runtime = mb.getRuntime(fetchDataIfNecessary);
                    
                    bench[9] = System.nanoTime();
                    
                	i.overrideMessageTitle = mb.getOverrideMessage(0, fetchDataIfNecessary);

                    bench[10] = System.nanoTime();
                	
                	i.tempF = mb.getTemperature(fetchDataIfNecessary);

                    bench[11] = System.nanoTime();
        			i.signPanelDescription = mb.getSignPanelDescription(0);

                    bench[12] = System.nanoTime();
        			i.charCell = "charcell".equals(mb.getMessageBoardType(fetchDataIfNecessary)); //$NON-NLS-1$
        			
                    bench[13] = System.nanoTime();
                	
                	i.flashingBeaconsOn = mb.getFlashingBeaconsOn(fetchDataIfNecessary);

                    bench[14] = System.nanoTime();
                	
                	i.isNtcipInControl = mb.isNtcipInControl(fetchDataIfNecessary);

                    bench[15] = System.nanoTime();
        			
        		} else if (this instanceof ArrowBoard) {
        			ArrowBoard ab = (ArrowBoard) this;
        			
        			int pattern = ab.getPattern();
        			// A negative pattern is shown as unknown, and a non-negative one indexes
        			// PATTERN_NAMES directly.
        			if (pattern >= 0) {
        				i.messageTitle = ArrowBoardPatterns.PATTERN_NAMES[pattern];
        			} else {
        				i.messageTitle = "[unknown]";
        			}

        			i.lampCount = ab.getLampCount();
        		}
        	}
        }
        
        bench[bench.length-1] = System.nanoTime();
        
        if (bench[bench.length-1] - bench[0] > 100000000L) {
            Log.info(LOG_ID, "%s.toUnitInfo(%b): took too long\n%s", getLoggingID(), fetchDataIfNecessary, Utilities.formatBenchmarkTimings(bench)); //$NON-NLS-1$
        }
        
		return i;
	}
	
    
    protected void info(String format, Object... args) {
    	Log.info(LOG_ID, getLoggingID() + ": " + format, args);
    }

    
    /**
     * Saves a snapshot of connectivity, position, temperature and signal for this moment, logging
     * failures instead of throwing. Without a locked position both coordinates are -2290.0, the
     * same value getTemperature returns by default.
     */
    public void recordConnectednessInformation(long timestamp) {
        try {
            UnitConnectednessRecord r = new UnitConnectednessRecord();
            r.unitID = this.getMongoID();
            r.organizationID = organization.id.toString();
            r.time = timestamp;
            r.connected = this.isConnected();
            
            GpsPosition pos = this.getPosition();
            if (pos != null && pos.lockQuality > 0) {
	            r.latitude = pos.lat;
	            r.longitude = pos.lon;
            } else {
            	r.latitude = r.longitude = -2290.0;
            }
            r.temperature = this.getTemperature(false);
            r.signalStrength = lastWanRSSI;
            r.secondsSinceLastDataFromUnit = getSecondsSinceLastTrafficFromUnit();
            r.connectionType = getConnectednessRecordConnectionType();
            r.solarnet = isUnitOnSolarnet();
            
            r.save();
        } catch ( Exception | Error ex  ) {
            error( ex);
        }
    }


    protected abstract boolean isUnitOnSolarnet();


    protected abstract int getSecondsSinceLastTrafficFromUnit();


    protected abstract int getConnectednessRecordConnectionType();


    /**
     * Default for assets without a temperature reading, which recordConnectednessInformation
     * stores as is.
     */
    protected double getTemperature(boolean fetchDataIfNecessary) {
        return -2290.0;
    }
    
    public List<UnitConnectednessRecord> getConnectednessRecords(long startTime) {
        return UnitConnectednessRecord.getUnitConnectednessRecords(this.getMongoID(), startTime);
    }
    
}
