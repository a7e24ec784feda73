/*
 * Persists per-asset rolling data: recent GPS fixes with a position estimate, a daily
 * battery-voltage history, and a projected runtime derived from it. processGpsPosition and
 * processDailyAverageBatteryVoltage each update the state and then save the whole record. The
 * transient asset and loggingTag are not stored, so they must be set after loading; the battery
 * path calls asset.notifyCollaboratorOfChange() and needs asset to be non-null.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

@Entity
public class RecentAssetData {
	private static final String LOG_ID = "RECENT_DATA";
	
    /**
     * Upper bound on retained fixes; past it, the oldest fix is dropped.
     */
    private static final int MAX_RECENT_GPS_POSITIONS = 128;
    
    @Transient
    public String loggingTag;
    
    @Transient
    Asset asset;

    @Id
    public ObjectId id; // This will match the ID of a particular Asset
    
    public GpsPosition currentUnitPosition; // The latest GPS position <b>estimate</b>
    
    public GpsPosition currentSolarTrakPosition; // The latest GPS position collected from the SolarTrak unit
    
    public ArrayList<GpsPosition> recentGpsPositions = new ArrayList<>();
    
    public ArrayList<Double> batteryHistory = new ArrayList<>(180); // 180 is roughly 6 months' worth of days
    
    public long lastBatteryHistoryDate = -1; // the last battery data processed by processDailyAverageBatteryVoltage()
    
    public ArrayList<BatteryReading> recentBatteryReadings = new ArrayList<>();
    
    public int projectedRuntime = -1;

	/**
	 * Saves to the main datastore; the id matches the asset, so each save replaces the earlier
	 * record.
	 */
	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

	@Embedded
	protected static final class BatteryReading {
		public double voltage;
		public long timestamp;
		
		public BatteryReading() {}
		
		/**
		 * Stamped with the time of construction, not the time of the reading.
		 */
		public BatteryReading(double voltage) {
			this.voltage = voltage;
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	protected void processDailyAverageBatteryVoltage(double voltage) {
		long now = System.currentTimeMillis();
		// some sanity checking for the frequency of the average data
		if(lastBatteryHistoryDate > 0) {
			// 20 h is 72,000,000 ms and 26 h is 93,600,000 ms, both within int range; either case
			// only logs, and the voltage is still recorded.
			if(now - lastBatteryHistoryDate < 20 * 3600 * 1000) {
				Log.error(LOG_ID, loggingTag + ": received daily average battery voltage less than 20 hours after the previous one.");
			}
			else if(now - lastBatteryHistoryDate > 26 * 3600 * 1000) {
				Log.error(LOG_ID, loggingTag + ": received daily average battery voltage almost two days after the previous one.");
			}
		}
		batteryHistory.add(voltage);
		lastBatteryHistoryDate = now;
		// Keeps at most the newest 180 daily values.
		if(batteryHistory.size() > 180)
			batteryHistory.remove(0);
		
		// The voltage was appended just above, so history holds at least one value here and the
		// empty-history branch is not reached from this call.
		projectedRuntime = calculateProjectedRuntime(voltage);
		save();
		
		Log.info(LOG_ID, "Calculated the projected runtime as %d", projectedRuntime);
		
		asset.notifyCollaboratorOfChange();
	}
	
	/**
	 * With one value v, the result is 500 above 12.5 V, else 45 * (v - 11) / 1.5 floored at 0, for
	 * example 11.75 gives 22. With two or more values, the newest up to 14 are split into halves
	 * and their averages compared; for 14 values, halves of 7 averaging 12.4 and 12.3 give slope
	 * -0.1/7, and with last reading 12.3 the result is 0.9 * -1.3 / -0.0142857, which is 81.
	 */
	protected int calculateProjectedRuntime(double currentBatteryVoltage) {
		if(batteryHistory.size() == 0) {
			if(currentBatteryVoltage > 12.5)
				return 500;
			else
				return (int)Math.max(0, 45.0 * (currentBatteryVoltage - 11.0) / 1.5);
		} else if(batteryHistory.size() == 1) {
			double v = batteryHistory.get(0);
			if(v > 12.5)
				return 500;
			else
				return (int)Math.max(0, 45.0 * (v - 11.0) / 1.5);
		}
		// For two values, offset is 0 and midpoint is 1, so each half is a single value and slope
		// is their difference; with an odd count, the second half gets the extra value.
		int len = Math.min(14, batteryHistory.size());
		int offset = Math.max(0, batteryHistory.size() - 14);
		int midpoint = offset + (batteryHistory.size() - offset) / 2;
		double avg1 = calculateAverage(batteryHistory, offset, midpoint - 1);
		double avg2 = calculateAverage(batteryHistory, midpoint, batteryHistory.size() - 1);
		// This slope is volts dropped per day
		double slope = (avg2 - avg1) / ((double)len / 2);
		// A flat or rising trend becomes a tiny negative slope, so a last reading above 11 V
		// yields a very large runtime, for example 12.0 V gives 900000.
		if(slope >= 0)
			slope = -0.000001;
		double last_reading = batteryHistory.get(batteryHistory.size() - 1);
		Log.info(LOG_ID, "%s: Estimating projected runtime with (%f - %f) / %d, slope == %f (last_reading = %f) => %f", loggingTag, avg2, avg1, len, slope, last_reading, 0.9 * (11.0 - last_reading) / slope);
		return (int)(0.9 * (11.0 - last_reading) / slope); 
	}
	
	protected double calculateAverage(ArrayList<Double> list, int start, int stop) {
		double sum = 0;
		for(int i = start; i <= stop; ++i)
			sum += list.get(i);
		// The divisor is at least 1, so an empty range (stop < start) returns 0 instead of
		// dividing by zero.
		return sum / (Math.max(1, stop - start + 1));
	}

	/**
	 * Each call saves the record, whether or not the fix was used.
	 */
	protected void processGpsPosition(GpsPosition position) {
		// Only fixes with positive lock quality feed the estimate. Otherwise the existing
		// estimate, if any, is marked unlocked.
		if(position.lockQuality > 0) {
			recentGpsPositions.add(position);
			if(recentGpsPositions.size() > MAX_RECENT_GPS_POSITIONS)
				recentGpsPositions.remove(0);
			
			// The estimate is recomputed from all retained fixes, not just the new one.
			currentUnitPosition = GpsPosition.estimatePositionFromLongTermData(
					recentGpsPositions.toArray(GpsPosition.NULL_ARRAY));
		} else if(currentUnitPosition != null) {
			// Changes the existing estimate object in place; the position itself is kept.
			currentUnitPosition.lockQuality = 0;
		}
		
		save();
	}
}
