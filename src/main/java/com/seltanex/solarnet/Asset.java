package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.carrier.UnitInfo;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.SignPanelDescription;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.net.UnknownHostException;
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
 * This is the superclass for all of the other asset classes in SolarNet.
 * An instance of this class represents pretty much all of the information SolarNet
 * has about an asset, including its connection state. The AssetInfo class acts as
 * a mostly boring wrapper for collecting together the non-"interesting" information
 * about the asset: the name, address, password, unit type, and other non-changing info
 * about the asset.
 *
 */
public abstract class Asset
{
	static final String LOG_ID = "ASSET";
	
	private static final int MAX_RECENT_GPS_POSITIONS = 128;
	
	public Organization organization;
	protected ArrayList<NotificationCondition> notificationConditions = new ArrayList<NotificationCondition>();
	private final HashSet<RemoteConnection> listeners = new HashSet<RemoteConnection>();   // Set of clients to which we send changed info; clients are added and removed as they register and unregister.
	public volatile boolean evaluatingConditions = false;
	Thread evaluatingThread;
	
	protected volatile boolean debug = false;
	
	/** Only subclasses should need direct access to this. */
	protected volatile AssetInfo assetInfo;
	
	protected UnitReportMessage unitReport;
	
	protected boolean digiRadioModemWorking = false;

	private static final long BAD_BATTERY_CHARGING_WINDOW = 14400000L;

	@Embedded
	protected final static class BatteryReading
	{
		public double voltage;
		public long   timestamp;
		
		public BatteryReading()
		{
		}
		
		public BatteryReading(double reading)
		{
			voltage = reading;
			timestamp = System.currentTimeMillis();
		}
	}
	

	public Asset(AssetInfo unit_info)
	{
		assetInfo = unit_info;
		
		assetInfo.ensureDependentDataStructures();
	}

	/** Asks the asset to send the battery history to any listening clients. */
	public void requestBatteryHistory()
	{
		sendToListeners(l -> l.batteryHistory(this.getBatteryHistory()));
	}
	
	public double[] getBatteryHistory()
	{
		// Looks back 90 days (7,776,000,000 ms). The readings are indexed by date order below, so
		// the first and last entries bound the result array.
		HistoricalBatteryVoltage[] history = HistoricalBatteryVoltage.getReadings(getMongoID(), System.currentTimeMillis() - 7776000000L /* 90 days */);
		
		if(debug)
			Log.info(LOG_ID, "%s: Found %d historical battery records", getLoggingID(), history.length);
		
		// With no records, an empty array goes to the listeners rather than null.
		if(history.length == 0)
		{
			if(debug)
				Log.info(LOG_ID, "%s: has no battery history", getLoggingID());
			return new double[0];
		}
		
		// The output has one slot per calendar day from the first reading's day to the last
		// reading's day, inclusive. Days with no reading stay 0.0.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(history[0].date.getTime());
		int startYear = c.get(Calendar.YEAR);
		int startDay  = c.get(Calendar.DAY_OF_YEAR);

		c.setTimeInMillis(history[history.length-1].date.getTime());
		
		int endDay  = c.get(Calendar.DAY_OF_YEAR);
		// When the range crosses a year end, the end day is pushed past the start year's length so
		// the subtraction stays positive. For example, start day 360 and end day 5 of a non-leap
		// start year gives 5 + 365 = 370, so count = 370 - 360 + 1 = 11.
		if(endDay < startDay)
		{
			// This is the Gregorian leap-year rule applied to the start year: divisible by 4 adds
			// a day, by 100 removes it, by 400 adds it back.
			int numYearDays = 365;
			if((startYear % 4) == 0)
				numYearDays++;
			if((startYear % 100) == 0)
				numYearDays--;
			if((startYear % 400) == 0)
				numYearDays++;
			
			endDay += numYearDays;
		}
		
		// The count is inclusive of both end days. This only holds while the span covers at most
		// one year boundary, which the 90-day window keeps true.
		int count = endDay - startDay + 1;
		if(debug)
			Log.info(LOG_ID, "%s:    count == %d", getLoggingID(), count);
		
		double[] ret = new double[count];
		
		int pos = 0;
		// The first iteration compares the first reading with itself, so it lands at slot 0 with a
		// gap of 0.
		HistoricalBatteryVoltage lastReading = history[0];
		for(HistoricalBatteryVoltage r : history)
		{
			c.setTimeInMillis(lastReading.date.getTime());
			int lastYear = c.get(Calendar.YEAR);
			int lastDay = c.get(Calendar.DAY_OF_YEAR);
			c.setTimeInMillis(r.date.getTime());
			int day = c.get(Calendar.DAY_OF_YEAR);
			// This is the same year-wrap handling as above, done per step. For example, the
			// previous reading on day 365 of a non-leap year and the next on day 2 becomes 367, a
			// gap of 2 slots.
			if(day < lastDay)
			{
				int numYearDays = 365;
				if((lastYear % 4) == 0)
					numYearDays++;
				if((lastYear % 100) == 0)
					numYearDays--;
				if((lastYear % 400) == 0)
					numYearDays++;
				
				day += numYearDays;
			}
			
			// The position advances by the calendar-day gap between consecutive readings. Two
			// readings on the same day share a slot, and the later one overwrites.
			pos += day - lastDay;
			
			if(debug)
				Log.info(LOG_ID, "%s:    date = %tc, pos == %d (d2 == %d, d1 == %d)", getLoggingID(), r.date.getTime(), pos, day, lastDay);
			
			ret[pos] = r.reading;
			
			lastReading = r;
		}
		
		
		if(debug)
			Log.info(LOG_ID, "%s: Returning %s", getLoggingID(), Arrays.toString(ret));
		return ret;
	}

	protected long getDateOfMostRecentUnloadedAverageBatteryVoltage()
	{
		return HistoricalBatteryVoltage.getDateOfMostRecentReport(getMongoID());
	}

	protected void processDailyAverageBatteryVoltage(long date, double voltage)
	{
		// Only the server that owns the organization writes daily battery history, so peers do not
		// store duplicate or conflicting records.
		if( !isMaster() )
			return;

		if(debug)
			Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage(%tc, %.2f", getLoggingID(), date, voltage);
		
		// There is at most one record per unit and date. An existing record for this date is
		// overwritten instead of adding a second one.
		HistoricalBatteryVoltage d = HistoricalBatteryVoltage.getReport(getMongoID(), date);
		
		if(d != null)
		{
			d.reading = voltage;
		}
		else
		{
			d = new HistoricalBatteryVoltage(getMongoID(), date, voltage);
		}
		
		d.save();
		
		// The runtime is computed after the save so that today's reading is part of the 30-day
		// window it reads.
		int projected_runtime = calculateProjectedRuntime();

		saveAssetDataChange(a -> a.projectedRuntime = projected_runtime);

		if(debug)
			Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage: Calculated the projected runtime as %d", getLoggingID(), projected_runtime);
		
		// The status is recalculated after the runtime update so that it sees the new asset data.
		calculateUnitStatus();

		// Below 11 V, or under 3 projected days, the unit is treated as in trouble and diagnostics
		// are requested. The 11.0 V figure matches the zero point of the runtime formula.
		if((voltage < 11.0) || (projected_runtime < 3))
		{
			Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage: with a voltage of %fV and a projected runtime of %d days, the unit is in trouble.", getLoggingID(), voltage, projected_runtime);
			Log.info(LOG_ID, "%s.processDailyAverageBatteryVoltage: called by %s", getLoggingID(), Utilities.getCallerCodeLocation());
			fetchDiagnostics();
		}
	}

	protected void processDailyAverageBatteryVoltage(double voltage)
	{
		if( !isMaster() )
			return;

		long now = System.currentTimeMillis();

		// Zero or less means there is no previous daily record, so the spacing check is skipped.
		long last_reading = HistoricalBatteryVoltage.getDateOfMostRecentReport(getMongoID());
		if(last_reading > 0) {
			// The 20–26 hour window only produces log errors. The reading is still processed
			// either way.
			if(now - last_reading < 1000*60*60*20 /* 20 hours */)
			{
				Log.error(LOG_ID, "%s: received daily average battery voltage less than 20 hours after the previous one.", getLoggingID());
				
			}
			else if(now - last_reading > 1000*60*60*26 /* 26 hours */)
			{
				Log.error(LOG_ID, "%s: received daily average battery voltage almost two days after the previous one.", getLoggingID());
			}
		}
		
		processDailyAverageBatteryVoltage(now, voltage);
	}


	protected void examineDailyBatteryHealth()
	{
		// This runs only for active assets owned by this server. SolarTrak units are excluded
		// below.
		if( !isActive() || !isMaster() )
			return;

		if(this instanceof SolarTrakUnit)
			return;
		
		// The last 16 hours of instantaneous readings are used (57,600,000 ms). The false argument
		// is passed through to getReadings as given.
		InstantaneousBatteryVoltage[] records = InstantaneousBatteryVoltage.getReadings(getMongoID(), System.currentTimeMillis() - 1000*60*60*16, false);
		
		InstantaneousBatteryVoltage min_reading = null;
		InstantaneousBatteryVoltage max_reading = null;
		
		// This scans for a low reading (9.0–12.2 V) followed by a high one (13.5–18.0 V). Until a
		// high reading is found, each new low reading replaces the previous one, so the latest low
		// before the rise is used.
		for(InstantaneousBatteryVoltage r : records)
		{
			if(max_reading == null)
			{
				if(r.reading > 9.0 && r.reading < 12.2)
					min_reading = r;
				else if(r.reading > 13.5 && r.reading < 18.0)
					max_reading = r;
			}
			
			// A high reading is accepted only if a low reading came before it by less than 4
			// hours. Otherwise both are cleared and the scan starts over from later readings.
			if(max_reading != null)
			{
				if(min_reading != null && max_reading.date - min_reading.date < 1000*60*60*4 /* 4 hours */)
				{
					break;
				}
				else
				{
					min_reading = max_reading = null;
					continue;
				}
			}
		}
		
		// A rise from under 12.2 V to over 13.5 V within 4 hours counts as the batteries charging
		// too fast. That is taken as a sign of bad batteries.
		if(max_reading != null && min_reading != null && max_reading.date - min_reading.date < 1000*60*60*4 /* 4 hours */)
		{
			Log.info(LOG_ID, "%s.examineDailyBatteryHealth: batteries are bad (went from %.2f to %.2f in %.2f hours)", getLoggingID(), min_reading.reading, max_reading.reading, (double)(max_reading.date - min_reading.date) / (1000*60*60));
		
			BadBatteryRecord last = BadBatteryRecord.getMostRecentReport(getMongoID());
			// A record is saved only when it is newer than the last one, so repeated daily checks
			// of the same event do not add duplicates.
			if(last == null || last.date < max_reading.date)
			{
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

	protected int calculateProjectedRuntime()
	{
		// This covers the last 30 days of daily averages (2,592,000,000 ms, computed in long to
		// avoid int overflow).
		HistoricalBatteryVoltage[] readings = HistoricalBatteryVoltage.getReadings(getMongoID(), System.currentTimeMillis() - 1000L*60*60*24*30 /* 30 days */);

		int start = 0;
		int lastChargingEvent = -1;
		// A jump of more than 2.0 V between consecutive days is treated as a charging event. The
		// last such jump wins, so the analysis starts at the most recent charge.
		for(int i = 0; i < readings.length-1; i++) {
			if(readings[i+1].reading - readings[i].reading > 2.0) {
				start = i;
				// This is the number of days since that charge, capped at 30. For example, with 20
				// readings and a jump between index 14 and 15, the value is min(30, 20 - 14) = 6.
				lastChargingEvent = Math.min(30, readings.length - i);
			}
		}
		
		// len is zero only when there are no readings at all, since start is always less than
		// readings.length otherwise.
		int len = readings.length - start;

		if(debug)
			Log.info(LOG_ID, "%s.calculateProjectedRuntime: start = %d, len = %d, readings.length = %d, lastChargingEvent = %d", getLoggingID(), start, len, readings.length, lastChargingEvent);


		if(len == 0) {
			AssetData ad = getAssetData();
			
			// A recent charge means the battery is assumed to be good for 30 days.
			if(lastChargingEvent >= 0)
				return 30;
			
			// Above 12.5 V the battery is treated as full, and 500 days stands in for "no
			// concern".
			if(ad.batteryVoltage > 12.5)
				return 500;
	
			// This is a linear map from 11.0 V (0 days) to 12.5 V (45 days). For example, 12.0 V
			// gives 45 * 1.0 / 1.5 = 30 days. Below 11 V it is clamped to 0.
			return (int)Math.max(0, ((45.0 * (ad.batteryVoltage - 11.0)) / 1.5));
		} else if(len == 1) {
			/* Go with last reading. */
			if(lastChargingEvent >= 0)
				return 30;
			
		    // With exactly one reading, start is 0, so readings[0] is that reading.
		    double v = readings[0].reading;
		
			if(v > 12.5)
				return 500;
	
			return (int)Math.max(0, ((45.0 * (v - 11.0)) / 1.5));
		} else {
			// The window from the last charge is split in half, and the two half averages give the
			// rate of decline per day.
			int midpoint = start + ((readings.length - start) / 2);

			double avg1 = calculateAverage(readings, start, midpoint - 1);
			double avg2 = calculateAverage(readings, midpoint, readings.length - 1);

			// The slope value returned will be negative unless there was some solar panel
			// glitch that caused AVG2 > AVG1. 
			
			double slope = (avg2 - avg1) / (len / 2.0);
			
			// A flat or rising trend is forced to a tiny negative slope. This avoids dividing by
			// zero or by a positive number; the result becomes a very large runtime, which
			// toUnitInfo caps at 50,000.
			if(slope >= 0)
				slope = -1e-6;
			
			double last_reading = readings[readings.length - 1].reading;

			// This is the days until the voltage reaches 11.0 V, scaled by 0.9 as a margin. For
			// example, avg1 = 12.4, avg2 = 12.1 and len = 10 give slope -0.3 / 5 = -0.06. A last
			// reading of 12.0 then gives 0.9 * -1.0 / -0.06 = 15 days.
			int projection = Math.max((int)(0.9 * (11.0 - last_reading) / slope), 0);

			// After a recent charge, the projection is blended with a fixed 10 days, weighted by
			// days since the charge (up to 10). For example, 4 days since a charge with a
			// projection of 15 gives ((10 - 4) * 10 + 4 * 15) / 10 = 12.
			if(lastChargingEvent > 0) {
				final int period = 10;
				
				int charging_period = Math.min(lastChargingEvent, period);

				projection = ((period - charging_period) * period + charging_period * projection) / period;
			}

			if(debug)
				Log.info(LOG_ID, "%s: Estimating projected runtime with (%f - %f) / %d, slope == %f (last_reading = %f, last_charging = %d) => %d", 
							getLoggingID(), avg2, avg1, len, slope, last_reading, lastChargingEvent, projection);

			return projection;
		}
	}


	/**
	 * The list must not be empty, since element 0 is read first. The first reading is counted once
	 * up front; the loop then skips it because its own time difference is 0.
	 */
	protected double calculateAverageReading(ArrayList<BatteryReading> recentBatteryReadings)
	{
		BatteryReading last_reading = recentBatteryReadings.get(0);
		double sum = last_reading.voltage;
		double reading_count = 1;
		for(BatteryReading r : recentBatteryReadings)
		{
			// Readings less than a minute after the last counted one are dropped, so bursts of
			// readings do not outweigh sparse ones.
			if(r.timestamp - last_reading.timestamp > 60000)
			{
				sum += r.voltage;
				last_reading = r;
				reading_count++;
			}
		}

		return sum / reading_count;
	}

	protected double calculateAverage(HistoricalBatteryVoltage[] readings, int start, int stop)
	{
		double sum = 0.0;
		for(int i = start; i <= stop; i++)
		{
			sum += readings[i].reading;
		}

		// The divisor is at least 1, so an empty range (stop < start) returns 0.0 instead of
		// dividing by zero.
		return sum / Math.max(1, (stop - start + 1));
	}

	
	protected void recordInstantaneousBatteryReading(double voltage)
	{
		InstantaneousBatteryVoltage i = new InstantaneousBatteryVoltage(getMongoID(), System.currentTimeMillis(), voltage);
		i.save();
	}


	protected void processInstantaneousBatteryReading(double voltage)
	{
		/* We only do this on the master.*/
		if( isSlave() )
			return;
		
		InstantaneousBatteryVoltage i = new InstantaneousBatteryVoltage(getMongoID(), System.currentTimeMillis(), voltage);
		i.save();
		
		long last_daily_date = HistoricalBatteryVoltage.getDateOfMostRecentReport(getMongoID());
		// Once more than 24 hours have passed since the last daily record, all instantaneous
		// readings since then are averaged into a new daily record. With no daily record yet, the
		// last date is 0, so the first reading triggers this right away.
		if(i.date - last_daily_date > 1000*60*60*24 /* Every 24 hours */)
		{
			InstantaneousBatteryVoltage[] readings = InstantaneousBatteryVoltage.getReadings(getMongoID(), last_daily_date, true);
			if(readings.length > 0)
			{
				double average = 0;
				for(InstantaneousBatteryVoltage v : readings)
				{
					average += v.reading;
				}
				
				average /= readings.length;
				
				processDailyAverageBatteryVoltage(average);
			}
			else
			{
				Log.error(LOG_ID, "When processing an instantaneous battery reading, it was time to create a daily average battery reading, but we were unable to get any instantaneous readings from the database.", getLoggingID());
			}
		}
	}

	/**
	 * This is meant for scheduled runs. It fetches data if needed and runs on the calling thread
	 * instead of submitting to the pool.
	 */
	public final Runnable notificationConditionsEvaluator = () -> evaluateConditions(true, false);
	
	/** 
	 * Asset data cache fields.
	 */
	private volatile long        assetDataCacheTime = (System.nanoTime() - 24*60*60*1000000000l /* one day, in nanoseconds */);
	private volatile AssetData   assetDataCache = null;

	private volatile long                   transientDataCacheTime = (System.nanoTime() - 24*60*60*1000000000l /* one day, in nanoseconds */);
	private volatile AssetTransientData     transientDataCache = null;

	private volatile long                   lastVerifiedRuntimeData = System.nanoTime() - 24*60*60*1000000000l /* one day, in nanoseconds */;

	private volatile long                   connectionTrackingDataTimestamp = System.nanoTime() - 24*60*60*1000000000l /* one day, in nanoseconds */;
	private volatile ConnectionTrackingData cachedConnectionTrackingData = null;

	protected long organizationSetTime = System.nanoTime();
	
	protected void processGpsPosition(GpsPosition position, int channel)
	{
		if(debug)
			Log.info(LOG_ID, "%s => %s [%s]", getLoggingID(), position, (channel==0) ? "onboard" : "solartrak" );
		long benchmark_times[] = new long[10];
		benchmark_times[0] = System.nanoTime();

		UnitPositionDatum d = new UnitPositionDatum(getMongoID(), System.currentTimeMillis(), position, channel );
		d.save();

		benchmark_times[1] = System.nanoTime();


		GpsPosition pos = null;

		if(debug)
			Log.info(LOG_ID, "%s.processGpsPosition: position is %s", getLoggingID(), (position.lockQuality > 0) ? "good" : "bad");
		// Most positions are stored above but not analysed further. Only every Nth one gets past
		// this check, depending on lock and drift.
		if(!shouldWeBotherProcessingOurPosition(position)) {
			return;
		}
		
		// A long-term estimate is built from up to 100 recent positions on channel 0 (onboard),
		// not from the single new fix.
		GpsPosition onboardPos = GpsPosition.estimatePositionFromLongTermData(UnitPositionDatum.getRecentPositions(getMongoID(), 0, 100));

		benchmark_times[2] = System.nanoTime();

		/* An onboard position is preferred, as long as it is valid and has a decent uncertainty. */
		if(onboardPos != null && onboardPos.lockQuality > 0 && onboardPos.uncertainty < 50000.0) {
			pos = onboardPos;

			if(debug)
				Log.info(LOG_ID, "%s.processGpsPosition: going with onboard location (%s)", getLoggingID(), onboardPos);
			benchmark_times[3] = System.nanoTime();
		} else {
			/* We don't have a good onboard position, so we need to look at the SolarTrak reported position to see if it's good */
			
			GpsPosition solartrakPos = GpsPosition.estimatePositionFromLongTermData(UnitPositionDatum.getRecentPositions(getMongoID(), 1, 100));

			benchmark_times[3] = System.nanoTime();
			
			// This is the preference order when the onboard estimate is poor: a missing SolarTrak
			// estimate means onboard, a missing onboard one means SolarTrak, otherwise a locked
			// SolarTrak estimate wins over an unlocked onboard one.
			if(solartrakPos == null) {
				/* We don't have a SolarTrak position either, so we go with the onboard one, even though it's not locked. */
				pos = onboardPos;
				
				if(debug)
					Log.info(LOG_ID, "%s.processGpsPosition: going with onboard location, even though it's not locked", getLoggingID());
			}
			else if(onboardPos == null) {
				/* We have no onboard position, so we go with whatever SolarTrak reports. */
				pos = solartrakPos;

				if(debug)
					Log.info(LOG_ID, "%s.processGpsPosition: going with solartrak location, as there is no onboard location", getLoggingID());
			}
			else if(solartrakPos.lockQuality > 0) {
				pos = solartrakPos;
			}
			else
			{
				pos = onboardPos;
			}
		}

		GpsPosition last_known_good = null;
		if(pos != null && pos.lockQuality > 0)
			last_known_good = pos;
		
		benchmark_times[4] = System.nanoTime();

		// The history is curated only when both the raw fix and the estimate are locked and the
		// estimate is tight (under 2000). pos can be null only when both estimates are null.
		if(position.lockQuality > 0 && pos != null && pos.lockQuality > 0 && pos.uncertainty < 2000) {
			curatePositionHistory(pos);
		}

		benchmark_times[5] = System.nanoTime();

		if(debug)
			Log.info(LOG_ID, "%s: from position %s, estimated position as %s", getLoggingID(), position, pos);

		final GpsPosition pos_final = pos;
		final GpsPosition last_good_position = last_known_good;
		saveAssetDataChange(data ->
		{
			data.currentPosition = pos_final;
			// The last known good position is only replaced by a locked one, so an unlocked
			// estimate never erases it.
			if(last_good_position != null && last_good_position.lockQuality > 0)
				data.lastKnownGoodPosition = last_good_position;
		});

		benchmark_times[6] = System.nanoTime();

		AssetData ad = getAssetData();

		// For fixed-location assets, position changes are stored but not broadcast, and they do
		// not trigger a status change or condition evaluation.
		if( !assetInfo.fixedLocation )
		{
			if(ad.currentPosition != null)
				for(RemoteConnection listener : getListeners(isMaster()))
				{
					listener.position(ad.currentPosition);
				}
	
			benchmark_times[7] = System.nanoTime();
	
			calculateUnitStatus();
	
			benchmark_times[8] = System.nanoTime();
			
			// Conditions are evaluated on the calling thread here (dispatchNewThread = true is not
			// used), with fetchDataIfNecessary false.
			evaluateConditions(false);
		}
		
		benchmark_times[benchmark_times.length - 1] = System.nanoTime();
		
		// A run longer than 1 second (1,000,000,000 ns) logs per-step timings.
		if(benchmark_times[benchmark_times.length - 1] - benchmark_times[0] > 1000000000)
			Log.info(LOG_ID, "%s.processGpsPosition took too long:\n%s", getLoggingID(), Utilities.formatBenchmarkTimings(benchmark_times));
	}
	
	private volatile int positionsReceivedSinceLastProcessed = 0;
	private boolean shouldWeBotherProcessingOurPosition(GpsPosition position)
	{
		AssetData ad = getAssetData();

		// The counter counts every call, including skipped ones, and is reset only when a position
		// is let through.
		positionsReceivedSinceLastProcessed++;
		
		if(ad.currentPosition != null) {

			int count = -1;

			// While unlocked fixes keep arriving for an unlocked stored position, only 1 in 100 is
			// processed.
			if(position.lockQuality == 0)
			{
				if(ad.currentPosition.lockQuality == 0)
				{
					if(positionsReceivedSinceLastProcessed < 100)
						return false;
				}
			}
			else if(ad.currentPosition.lockQuality > 0)
			{
				// A locked fix near a locked stored position is throttled more the closer it is:
				// under 5 processes 1 in 10, under 3 processes 1 in 20, under 1 processes 1 in 50.
				// Farther away, or a lock change, is processed at once.
				double distance = position.distance(ad.currentPosition);

				if(distance < 5.0)
					count = 10;
				if(distance < 3.0)
					count = 20;
				if(distance < 1.0)
					count = 50;
					
				if(count != -1) {
					if(positionsReceivedSinceLastProcessed < count)
						return false;
				}
			}
		}
		
		positionsReceivedSinceLastProcessed = 0;
		return true;
	}

	/**
	 * @return The position of the unit, if we have it, or null. The position is not
	 * necessarily a real fix: the lockQuality field reflects whether it comes from an
	 * override, a current lock, or the last known good position.
	 */
	public GpsPosition getPosition()
	{
		// An override always wins. Its lockQuality is 2 if the asset is marked fixed, and -1
		// otherwise.
		if(assetInfo.locationOverride != null)
		{
			GpsPosition p = new GpsPosition(assetInfo.locationOverride);
			p.lockQuality = assetInfo.fixedLocation ? 2 : -1;
			
			if(debug)
				Log.info(LOG_ID, "%s.getPosition: returning override position %s", getLoggingID(), p);
			
			return p;
		}
		
		AssetData ad = getAssetData();

		// An unlocked position, one with a latitude below -500 (an invalid marker), or exactly 0,0
		// is treated as no position at all.
		if( ad.currentPosition == null || ad.currentPosition.lockQuality <= 0 || ad.currentPosition.lat < -500  || (ad.currentPosition.lat == 0 && ad.currentPosition.lon == 0))
		{
			if(debug)
				Log.info(LOG_ID, "%s.getPosition: assetData.currentPosition == %s", getLoggingID(), ad.currentPosition);
			verifyUnitLocation();

			// The last good fix is returned as a copy with lockQuality 0, so callers can tell it
			// is not current. The stored copy keeps its real quality.
			if(ad.lastKnownGoodPosition != null)
			{
				if(debug)
					Log.info(LOG_ID, "%s.getPosition: returning lastKnownGoodPosition", getLoggingID());
				GpsPosition r = new GpsPosition(ad.lastKnownGoodPosition);
				r.lockQuality = 0;
				return r;
			}
		}

		if(debug)
			Log.info(LOG_ID, "%s.getPosition: returning assetInfo.assetData.currentPosition (%s)", getLoggingID(), ad.currentPosition);

		// Re-verify a missing position or one whose lock is more than four hours old.
		if(ad.currentPosition == null || System.currentTimeMillis() - ad.currentPosition.lockTime > 4*1000*60*60)
		{
			verifyUnitLocation();
		}

		return ad.currentPosition;
	}
	
	/**
	 * Asks the unit to determine its location; the result is expected to be
	 * reported through processGpsPosition().
	 */
	protected abstract void verifyUnitLocation();

	protected void curatePositionHistory(GpsPosition newPos)
	{
		try
		{
			if( !isMaster() )
				return;
			
			if(newPos.lockQuality <= 0) // we don't include invalid positions in our position history.
				return;
			
			// This reads the primary for the newest stored position, so it sees writes just made
			// by this server.
			Query<UnitPosition> query = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class).filter("unitID = ", getMongoID());
			query.useReadPreference(ReadPreference.primary());
			query.order("-initialTime");
			query.limit(1);
			UnitPosition latest = query.get();
			
			if(latest == null) {
				UnitPosition p = new UnitPosition(getMongoID(), System.currentTimeMillis(), newPos);
				// The W2 write concern waits for two members to acknowledge before returning.
				SolarNetServer.getMorphiaDS().save(p, WriteConcern.W2);
				return;
			}
			
			/* If this new position is outside of the confidence radius of the latest position, then create a new one. */
			if(newPos.distance(latest.position) > newPos.uncertainty + latest.position.uncertainty) {
				UnitPosition p = new UnitPosition(getMongoID(), System.currentTimeMillis(), newPos);
				SolarNetServer.getMorphiaDS().save(p, WriteConcern.W2);
				return;
			}
			
			/* If we've got a better position than the latest, use this one. */
			if(newPos.uncertainty < latest.position.uncertainty) {
				latest.position = newPos;
				SolarNetServer.getMorphiaDS().save(latest, WriteConcern.W2);
				return;
			}
			
			/* Maybe we got a better lock quality (locked, instead of just last valid) */
			if(( newPos.lockQuality > 0 || latest.position.lockQuality <= 0 )
				&& ( newPos.lockQuality <= 0 || latest.position.lockQuality > 0 ))
			{
				return; /* We've already got a lock to this confidence level. */
			}

			/* We've got a lock at the same confidence level, but with a better lock quality (locked vs. valid) create a new item. */
			{
				UnitPosition p = new UnitPosition(getMongoID(), System.currentTimeMillis(), newPos);
				SolarNetServer.getMorphiaDS().save(p, WriteConcern.W2);
				return;
			}
		}
		catch(Exception | Error ex)
		{
			error(ex);
		}
	}
	

	/**
	 * Works out the current status of the unit and, if it changed, records it and sends it to the listeners.
	 */
	protected void calculateUnitStatus()
	{
		AssetData d = getAssetData();
		
		String statusText = "Normal"; // This should never be used.
		int colorCode = 0;
		// Units with a cell generation of 3 get a highlight color.
		String highlight_color = null;
	
		// The checks below are in rising priority. Each later condition overrides the text and
		// color set before it, so inactive beats not connected, which beats no GPS fix, which
		// beats battery.
		double v = getBatteryVoltage(false);
	
		if(v > 12.0)
		{
			statusText = "Normal";
			colorCode = 0;
		}
		else
		{
			statusText = "Low Battery";
			colorCode = 1;
		}
		
		if(d.currentPosition == null || d.currentPosition.lockQuality <= 0)
		{
			statusText = TR.get("No GPS Fix");
			colorCode = 4;
		}

		if( !isConnected() ) {
			statusText = "Not Connected";
			if(d.lostPower)
				statusText += " (Lost Power)";
			colorCode = 2;
		}
		
		if( !isActive() )
		{
			statusText = TR.get("Not Active");
			colorCode = -1;
		}

		if(assetInfo.cellGeneration == 3) {
			highlight_color = "ff5c00";
		}				
	
		// recordStatus returning true is taken as "changed", and only then are listeners told.
		// This avoids sending repeated identical status messages.
		boolean b = UnitStatusRecord.recordStatus(getMongoID(), statusText, colorCode);
		if( b )
		{
			MsgUnitStatus msg = new MsgUnitStatus();
			msg.unitID = getMongoID();
			msg.status = statusText;
			msg.colorCode = colorCode;
			msg.highlightColor = highlight_color;
			sendToListeners(l -> l.unitStatus(msg));
		}
	
	}
	
	/**
	 * @return the current status for this asset, reported by calculateUnitStatus().
	 */
	public MsgUnitStatus getUnitStatus()
	{
		UnitStatusRecord s = UnitStatusRecord.getMostRecentRecord(getMongoID());
		
		MsgUnitStatus msg = new MsgUnitStatus();

		if(s != null)
		{
			msg.colorCode = s.severity;
			msg.status = s.status;
		}
		else
		{
			Log.info(LOG_ID, getLoggingID() + " couldn't get unit status ("+getMongoID()+")!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			msg.status = "Unable to Retrieve Status";
			msg.colorCode = 3;
		}
		
		// highlightColor is always null at this point, since the message was just built. The
		// orange highlight for cell generation 3 matches calculateUnitStatus.
		if(msg.highlightColor == null) {
			if(assetInfo.cellGeneration == 3)
				msg.highlightColor = "ff5c00";
		}

		return msg;
	}

	
	/**
	 * Sets the organization for this asset. If the organization changes, the asset
	 * is removed from the previous organization and its communications are reset.
	 * The notification conditions are reloaded in any case.
	 * 
	 * @param org
	 */
	public void setOrganization(Organization org)
	{
		if(debug)
			Log.info(LOG_ID, "%s.setOrganization(%s)", getLoggingID(), (org != null) ? org.name : "[null]");
		
		// The new organization is assigned before leaving the old one, so removeAsset sees the
		// asset already pointing elsewhere.
		Organization old_org = organization;
		
		organization = org;

		if(old_org != null && old_org != org)
		{
			try
			{
				old_org.removeAsset(this);
			}
			catch(Exception | Error ex)
			{
				error(ex);
			}
			
			try
			{
				resetCommunications();
			}
			catch(Exception | Error ex)
			{
				error(ex);
			}
		}
		
		/* Always reload the notification conditions on an org change, in case we're
		 * starting up or something.
		 */
		loadNotificationConditions();
		
		// During startup the interchange report is not written, to avoid database work before the
		// server is ready.
		if( !SolarNetServer.startingUp )
			updateInterchangeReport(false);
		
		// This uses nanoTime, so it is only meaningful for measuring elapsed time, not as a
		// wall-clock time.
		organizationSetTime = System.nanoTime();
	}

	protected void resetCommunications()
	{
	}
	
	public abstract void solartrakPosition(GpsPosition p);

	public abstract String getMongoID();

	public abstract int getAssetTypeID();

	public String getName()
	{
		return assetInfo.name;
	}

	public String getLoggingID()
	{
		StringBuilder sb = new StringBuilder();

		if( organization != null && organization.name != null )
			sb.append(organization.name + ".");

		if( assetInfo != null )
		{
			if( assetInfo.name != null )
				sb.append( assetInfo.name + "." );

			if( assetInfo.solarcommID != null )
				sb.append(assetInfo.solarcommID);
		}

		return sb.toString();
	}

	public void addNotification(NotificationCondition condition)
	{
		// A condition must be tied to an account, because removal matches on userAccountId.
		if(condition.userAccountId == null)
			throw new IllegalArgumentException("The notification condition's account may not be NULL");

		// contains() uses NotificationCondition.equals, so what counts as a duplicate is decided
		// there.
		if(notificationConditions.contains(condition) == false)
		{
			condition.assetID = this.getMongoID();
			
			SolarNetServer.getMorphiaDS().save(condition);
			notificationConditions.add(condition);

			notifyCollaboratorOfChange();
		}
		else
		{
			Log.info(LOG_ID, getLoggingID() + ": Unit " + getName() + ": we already have condition " + condition);
		}
	}

	public void removeNotification(NotificationCondition condition) {
		// Remove the matching notifications from the list of notifications for this asset.
		List<NotificationCondition> copy = getNotificationConditions();

		// Every condition with the same account, type and global flag is removed. This is not
		// limited to the exact instance passed in.
		copy.stream().filter(n -> n.userAccountId.equals(condition.userAccountId)) 
				     .filter(n -> n.notificationTypeID.equals(condition.notificationTypeID)) 
					 .filter(n -> n.global == condition.global)
					 .forEach( 
			n -> {
				Log.info(LOG_ID,"%s: removing notification %s from %s", getLoggingID(), n, n.userAccountId);
				boolean removed = notificationConditions.remove(n);
				if (removed) {
					SolarNetServer.getMorphiaDS().delete(n);
					notifyCollaboratorOfChange();
				}
			});

	}

	public void loadNotificationConditions()
	{
		// While the startup cache exists it is used instead of the database. An asset missing from
		// the cache keeps whatever conditions it already holds.
		Map<String, ArrayList<NotificationCondition>> cache = SolarNetServer.startupNotificationConditionCache;
		if(cache != null)
		{
			// we're still starting up, so the mongo server may not be ready yet.  Use
			// the cache instead!
			if(debug)
				Log.info(LOG_ID, "%s using notification cache!", getLoggingID());
			
			if(cache.containsKey(getMongoID()))
			{
				notificationConditions.clear();
				notificationConditions.addAll(cache.get(getMongoID()));
			}
			
			return;
		}
		
		if(debug)
			Log.info(LOG_ID, "%s.loadNotificationConditions()", getLoggingID());

		ArrayList<NotificationCondition> to_be_removed = new ArrayList<NotificationCondition>();

		Query<NotificationCondition> query = SolarNetServer.getMorphiaDS().find( NotificationCondition.class ).filter( "assetID =", getMongoID()); 
		query.useReadPreference(ReadPreference.primaryPreferred());

		// Clear and refill happen under the list's lock, so getNotificationConditions never copies
		// a half-loaded list.
		synchronized(notificationConditions)
		{
			notificationConditions.clear();

			for( NotificationCondition c : query.fetch())
				notificationConditions.add(c);

       		for( NotificationCondition c : to_be_removed)
       			SolarNetServer.getMorphiaDS().delete(c);
		}
	}

	/** @return an ArrayList of NotificationCondition objects associated with this asset */
	public ArrayList<NotificationCondition> getNotificationConditions()
	{
		ArrayList list;
		
		synchronized(notificationConditions)
		{
			list =  new ArrayList<NotificationCondition>(notificationConditions);
		}
		
		return list;
	}

	public void addListener( RemoteConnection client )
	{
		synchronized(listeners)
		{
			listeners.add(client);
		}
	}

	/**
	 * Unsubscribes the client so it no longer receives updates from this asset.
	 */
	public void removeListener( RemoteConnection client )
	{
		synchronized(listeners)
		{
			listeners.remove(client);
		}
	}

	
	protected ArrayList<RemoteConnection> getListeners()
	{
		return getListeners( isMaster() );
	}

	
	protected ArrayList<RemoteConnection> getListeners( boolean peers )
	{
		ArrayList<RemoteConnection> list;
		
		// when we aren't allowing peer connections (which aren't necessary to
		// include other than for updates and such), we have to filter them out.
		if( !peers )
		{
			list = new ArrayList<RemoteConnection>();
			synchronized(listeners)
			{
				for( RemoteConnection l : listeners )
				{
					if( ! (l instanceof PeerConnection) )
						list.add(l);
				}
			}
			
			return list;
		}
		
		synchronized(listeners)
		{
			list =  new ArrayList<RemoteConnection>(listeners);
		}

		return list;
	}
	
	public abstract void solartrakBattery(double solartrak_battery_voltage);


	/**
	 * Records whether the SolarTrak is in communication, along with the time of the report.
	 */
	public void solartrakInCommunication( boolean status )
	{
		saveConnectionTrackingChanges(l ->
		{
			l.solarcommConnectionStatus = status;
			l.solarcommConnectionStatusTime = System.currentTimeMillis();
		});
		
	}
	

	public abstract boolean isConnected();

	public final void evaluateConditions( boolean fetchDataIfNecessary )
	{
		evaluateConditions( fetchDataIfNecessary, true );
	}
	
	/** Evaluate all the conditions for this asset, either in a new thread or in the current one.*/
	private void evaluateConditions( boolean fetchDataIfNecessary, boolean dispatchNewThread )
	{
		if( !isActive() || !isMaster() )
			return;
		
		// This flag is a best-effort guard against overlapping runs. The check and the set inside
		// the evaluator are not atomic, so two callers close together may both start a run.
		if(evaluatingConditions) {
			return;
		}
		
		Runnable evaluator = () ->
		{
			evaluatingConditions = true;
			evaluatingThread = Thread.currentThread();

			try
			{
				// Only allow the server that is the true authority for this asset's organization to evaluate the asset's notifications.
				if ( organization != null && organization.weAreTheAuthoritativeServer) {
						for( NotificationCondition nc : getNotificationConditions() )
						{
							try
							{
								// When disconnected, only lost-communication conditions are
								// checked, and they are never asked to fetch data.
								if( isConnected() )
									nc.evaluate( this, fetchDataIfNecessary);
								else if( nc instanceof LostCommunicationCondition )
									nc.evaluate( this, false );
							}
							catch(Exception ex)
							{
								error(ex);
							}
						}
				}
			}
			catch(Exception ex)
			{
				warn(ex);
			}
			finally
			{

				// The flag is cleared in finally, so an exception cannot leave evaluation locked
				// out for good.
				evaluatingConditions = false;
			}
			
		};
		
		if(dispatchNewThread)
			SolarNetServer.notificationThreadPool.submit(evaluator);
		else
			evaluator.run();
	
	}
	
	public boolean isActive()
	{
		try
		{
			if(assetInfo == null || assetInfo.active == false)
				return false;

			return true;
		}
		catch(Exception ex)
		{
			Log.error(LOG_ID, getClass().getCanonicalName() + "." + getLoggingID() + ": ", ex);
			return false;
		}
	}
	
	public boolean isDeleted()
	{
		return assetInfo.deleted;
	}

	
	public double getBatteryVoltage(boolean fetchDataIfNecessary)
	{
		return getAssetData().batteryVoltage;
	}
	
	public void requestBatteryVoltage()
	{
		double v = getAssetData().batteryVoltage;
		sendToListeners(l -> l.batteryVoltage(v));
	}

	public InfoEmsCurrentDataPacket getEnergyData(boolean fetchDataIfNecessary)
	{
		AssetData d = getAssetData();
		return new InfoEmsCurrentDataPacket(d.batteryVoltage, d.ampsConsumed, d.solarVoltage, d.solarAmperage);
	}

	public void requestEnergyData()
	{
		AssetData d = getAssetData();

		sendToListeners(l -> l.energyData(d.batteryVoltage, d.ampsConsumed, d.solarVoltage, d.solarAmperage));
	}

	public double getProjectedRuntime(boolean fetchDataIfNecessary)
	{
		return getAssetData().projectedRuntime;
	}
	
	public void requestProjectedRuntime()
	{
		AssetData ad = getAssetData();
		
		if(ad != null)
		{
			int run = ad.projectedRuntime;
			sendToListeners(l -> l.projectedRuntime(run));
		}
	}
	
	public abstract void keepAlive();

	protected void verifyRuntimeData( boolean doubtful )
	{
		try
		{
			/* Only do the full re-check of the data at most once every two hours. */ 
			if( doubtful && System.nanoTime() - lastVerifiedRuntimeData > 1000000000l*60*60*2 /* 2 hours in nanoseconds */)
			{
				Log.info(LOG_ID, "%s: Doing full re-check of runtime data.", getLoggingID());
				reloadPersistentData();
			}

			// An organization that is missing, or whose id does not match the stored
			// organizationID, is reattached through addAsset on the correct one.
			if(organization == null || ( ! assetInfo.organizationID.equals(organization.id.toString()) ) )
			{
				Organization newOrg = SolarNetServer.getOrganizationById(assetInfo.organizationID);
				Log.info(LOG_ID, "%s: Correcting organization from %s to %s (%s)", getLoggingID(), organization, newOrg, assetInfo.organizationID);
				if(newOrg != null)
				{
					newOrg.addAsset(this);
				}
				else
				{
					Log.warn(LOG_ID, "%s: Unable to correct organization because we cannot find the organization with ID %s", getLoggingID(), assetInfo.organizationID);
					Organization.organizationIsMissing(assetInfo.organizationID);
				}
			}

			if( assetInfo.deleted == false && assetInfo.solarcommID != null && ! "".equals(assetInfo.solarcommID))
			{
				// Only live assets with a non-empty SolarComm ID are registered in the global
				// index, under that map's lock.
				synchronized(SolarNetServer.unitsBySolarCommID)
				{
					SolarNetServer.unitsBySolarCommID.put( assetInfo.solarcommID, this );
				}
			}
		}
		catch(Exception|Error ex)
		{
			warn(ex);
		}
		finally
		{
			// The timestamp is updated even on failure, so a failing reload is not retried on
			// every call.
			lastVerifiedRuntimeData = System.nanoTime();
		}
	}

	public boolean isSolarCommDevice()
	{
		if( assetInfo.solarcommID != null && ! "".equals(assetInfo.solarcommID) )
			return true;
		return false;
	}

	/**
	 * Re-reads the persistent data of the asset.
	 */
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

	public String getMockUnitType()
	{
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

	public void verifyConnection()
	{
	}

	protected ConnectionTrackingData getConnectionTrackingData()
	{
		// Both checks are needed: a null cache is refetched even when its timestamp is fresh.
		if(cachedConnectionTrackingData != null && isDatabaseCacheValid(connectionTrackingDataTimestamp))
			return cachedConnectionTrackingData;
			
		ConnectionTrackingData d = ConnectionTrackingData.getConnectionTrackingData(getMongoID(), isMaster());
		cachedConnectionTrackingData = d;
		connectionTrackingDataTimestamp = System.nanoTime();
		return d;
	}
	
	/**
	 * Applies the given changes to the connection tracking data, saving it if the
	 * lost connection time, last connection attempt time, no-connection reason or
	 * SolarComm connection status changed.
	 * 
	 * @param action a Consumer that makes the changes to the ConnectionTrackingData.
	 */
	public void saveConnectionTrackingChanges( Consumer<ConnectionTrackingData> action )
	{
		ConnectionTrackingData d = getConnectionTrackingData();

		// The four tracked fields are snapshotted so the database is written only when one of them
		// actually changes.
		long lostTime = d.lostConnectionTime;
		long attemptTime = d.lastConnectionAttemptTime;
		ConnectionProblem reason = d.noConnectionReason;
		boolean status = d.solarcommConnectionStatus;

		action.accept(d);

		if( lostTime != d.lostConnectionTime
				|| attemptTime != d.lastConnectionAttemptTime
				|| reason != d.noConnectionReason
				|| status != d.solarcommConnectionStatus )
		{
			d.save();
		}
		
		// The cache is refreshed even without a save, because the action may have changed
		// untracked fields in the shared object.
		cachedConnectionTrackingData = d;
		connectionTrackingDataTimestamp = System.nanoTime();
	}

	public long getLostConnectionTime()
	{
		ConnectionTrackingData d = getConnectionTrackingData();
		
		if(d != null)
			return d.lostConnectionTime;
		else
			return -1;
	}

	/** Returns the most recent connection attempt time, as a long timestamp value
	 * from System.currentTimeMillis(). */
	public long lastConnectionAttemptTime()
	{
		ConnectionTrackingData d = getConnectionTrackingData();
		if(d != null)
			return d.lastConnectionAttemptTime;
		else
			return 0;
	}

	public long getLastSuccessfulConnectionTime() {
		ConnectionTrackingData d = getConnectionTrackingData();
		if(d != null)
			return d.lastSuccessfulConnectionTime;
		else
			return 0;
	}

	private LostConnectionRecord cachedLostConnectionRecord = null;
	/**
	 * This starts one day in the past so the first lookup always goes to the database. A null
	 * record that is still in cache is returned as-is, without a new query.
	 */
	private long                 lostConnectionRecordTimestamp = System.nanoTime() - 24l*60*60*1000000000 /* one day, in nanoseconds */;
	
	/** Saves the given LostConnectionRecord in the database. */
	public void saveLostConnectionRecord(LostConnectionRecord record)
	{
		try {
			record.save();
			cachedLostConnectionRecord = record;
			lostConnectionRecordTimestamp = System.nanoTime();
		}
		catch(Exception | Error ex) {
			warn(ex);
		}
	}

	/** Removes the given LostConnectionRecord from the database. */
	public void deleteLostConnectionRecord(LostConnectionRecord record)
	{
		// The cache is cleared before the delete, so a failed delete still forces the next read to
		// go to the database.
		cachedLostConnectionRecord = null;
		
		record.delete();
	}
	
	/** Returns the current LostConnectionRecord for this unit, if it exists. */
	public LostConnectionRecord getLostConnectionRecord()
	{
		if(isDatabaseCacheValid(lostConnectionRecordTimestamp))
			return cachedLostConnectionRecord;

		LostConnectionRecord r = LostConnectionRecord.getRecord( getMongoID(), isMaster());

		cachedLostConnectionRecord = r;
		lostConnectionRecordTimestamp = System.nanoTime();
		return r;
	}
	
	
	public abstract void setActive( boolean active );

	
	protected void notifyListenersOfUnitChange()
	{
		if(debug)
			Log.info(LOG_ID, "%s: letting listeners know that the unit info changed.", getLoggingID());
		
		for(RemoteConnection l : getListeners( false ) )
			l.unitInfoChanged();
	}

	protected void notifyListenersOfConnectionStatus( boolean connected  )
	{
		for(RemoteConnection l : getListeners( isMaster() ) )
		{
			try
			{
				l.unitConnectionChanged( connected );
			}
			catch(Exception|Error ex)
			{
				error(ex);
			}
		}
	}

	protected void notifyCollaboratorOfChange()
	{
		if(this instanceof ArrowBoard)
			SolarNetServer.solarnetCollaborator.notifyPeersOfArrowboardChange(getMongoID());
		else
			SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
	}
	
	public int getOperationalStatus()
	{
		return 0;
	}

	/**
	 * Creates or modifies an asset of the type given in the msg object.
	 * <br><br>
	 * @return the Asset that is modified or created, or null for an unknown asset type.
	 */
	public static Asset createOrModify( MsgCreateUnit msg )
	{
		     // Type IDs 0, 2, 4, 6 and 7 map to asset classes. Any other ID returns null, and
		     // callers must handle that.
		     if( msg.assetType == 0 ) 	return MessageBoard .createOrModify( msg );
		else if( msg.assetType == 2 )	return ArrowBoard   .createOrModify( msg );
		else if( msg.assetType == 4 ) 	return Camera        .createOrModify( msg );
		else if( msg.assetType == 7 ) 	return ForeignSensor .createOrModify( msg );
		else if( msg.assetType == 6 )   return SolarCommSensor .createOrModify( msg );

		return null;
	}
	
	protected static boolean migrateData(AssetInfo unit_info)
	{
		boolean changed = false;

		return changed;
	}

	/**
	 * modify the object from the data in a message, modify the object as
	 * necessary.
	 * 
	 * @return true if the connection parameters have changed.
	 */
	protected boolean copyInChanges(MsgCreateUnit msg, boolean creation, boolean notifyCollaboratorBeforeOrganization, Runnable assetTypeSpecificWork)
	{
		// A field counts as changed only when both the old and the new value are non-null and they
		// differ. A null in either side is never a change.
		boolean connection_info_changed =
				      (assetInfo.address            != null && msg.connectionAddress != null && ! assetInfo.address.equals(msg.connectionAddress))
				   || (assetInfo.password           != null && msg.password          != null && ! assetInfo.password.equals(msg.password))
				   || (assetInfo.connectionType     != null && msg.connectionType    != null && ! assetInfo.connectionType.equals(msg.connectionType))
				   || (assetInfo.ntcipTransportType != null && msg.ntcipTransportType!= null && ! assetInfo.ntcipTransportType.equals(msg.ntcipTransportType))
				   || (assetInfo.manufacturer       != null && msg.manufacturer      != null && ! assetInfo.manufacturer.equals(msg.manufacturer))
				   || (assetInfo.model              != null && msg.model             != null && ! assetInfo.model.equals(msg.model))
				   || (assetInfo.version            != null && msg.version           != null && ! assetInfo.version.equals(msg.version));


		Organization old_org = organization;

		// Fields are copied under the assetInfo lock. A null message value keeps the stored one,
		// except for the fields assigned unconditionally below.
		synchronized(assetInfo)
		{
			assetInfo.active = msg.active;
			assetInfo.deleted = msg.deleted;

			if(msg.connectionType != null      ) assetInfo. connectionType = msg.connectionType;
			if(msg.connectionAddress != null   ) assetInfo. address        = msg.connectionAddress;
			if(msg.password != null            ) assetInfo. password       = msg.password;
			if(msg.name != null                ) assetInfo. name           = msg.name;
			if(msg.description != null         ) assetInfo. description    = msg.description;
			if(msg.ntcipTransportType != null  ) assetInfo. ntcipTransportType  = msg.ntcipTransportType;
			if(msg.mockUnitType != null        ) assetInfo. mockUnitType   = msg.mockUnitType;
			if(msg.manufacturer != null        ) assetInfo. manufacturer   = msg.manufacturer;
			if(msg.model != null               ) assetInfo. model          = msg.model;
			if(msg.version != null             ) assetInfo. version        = msg.version;

			// With no reassignment, the message's organization is adopted only if the stored one
			// is empty or unknown and the message's one exists.
			if(msg.reassignOrganization == null)
			{
				if(assetInfo.organizationID == null || "".equals(assetInfo.organizationID)
						|| ( ! SolarNetServer.organizations.containsKey(assetInfo.organizationID) ) )
				{
					Log.info(LOG_ID, "%s: We don't have an organization, so we're taking it from the message: %s", getLoggingID(), msg.organization);
					if(msg.organization != null && SolarNetServer.organizations.containsKey(msg.organization))
					{
						assetInfo.organizationID = msg.organization;
					}
				}
			}
			else
			{
				Log.info(LOG_ID, "%s: Reassigning organization to %s", getLoggingID(), msg.reassignOrganization);
				if(SolarNetServer.organizations.containsKey(msg.reassignOrganization))
					assetInfo.organizationID = msg.reassignOrganization;
			}
			
			assetInfo.fixedLocation = msg.fixedLocation;
			assetInfo.locationOverride = msg.locationOverride;
			
			if( msg.solarcommID != null  ) assetInfo.solarcommID = msg.solarcommID;
			if( msg.factorySerialNumber != null  ) assetInfo.factorySerialNumber = msg.factorySerialNumber;

			assetInfo.initializationDate = msg.initializationDate;
			assetInfo.serviceRenewalDate = msg.serviceRenewalDate;
			assetInfo.servicePeriod = msg.servicePeriod;
		}

		/* deal with the asset-type specific work first! */
		if(assetTypeSpecificWork != null)
		{
			assetTypeSpecificWork.run();
		}
		assetInfo.save();
		
		// The organization is switched temporarily so the collaborator sees the target
		// organization. It is put back afterwards, so the real move still goes through addAsset
		// below.
		if(notifyCollaboratorBeforeOrganization)
		{
			if(msg.reassignOrganization != null && SolarNetServer.organizations.containsKey(msg.reassignOrganization))
			{
				synchronized(SolarNetServer.organizations)
				{
					this.organization = SolarNetServer.organizations.get(msg.reassignOrganization);
				}
			}
			else if(this.organization == null && msg.organization != null && SolarNetServer.organizations.containsKey(msg.organization))
			{
				synchronized(SolarNetServer.organizations)
				{
					this.organization = SolarNetServer.organizations.get(msg.organization);
				}
			}
			else if(this.organization == null)
			{
				synchronized(SolarNetServer.organizations)
				{
					this.organization = SolarNetServer.organizations.get(assetInfo.organizationID);
				}
			}

			if(debug)
				Log.info(LOG_ID, "%s: Notifying the collaborator prior to the organization", getLoggingID());

			if(creation)
			{
				SolarNetServer.solarnetCollaborator.weCreatedAUnit(this);
			}
			else
			{
				SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
			}
			
			this.organization = old_org;
		}

		// A reassignment to an unknown organization is logged and then falls back to the stored
		// organizationID, which is kept when the requested id is unknown.
		if(msg.reassignOrganization != null && SolarNetServer.organizations.containsKey(msg.reassignOrganization))
		{
			Organization new_org;

			synchronized(SolarNetServer.organizations)
			{
				new_org = SolarNetServer.organizations.get(msg.reassignOrganization);
			}

			if(debug)
				Log.info(LOG_ID, "Reassigning %s into %s (runtime)", getLoggingID(), new_org.name);

			new_org.addAsset(this);
		}
		else
		{
			if(msg.reassignOrganization != null)
			{
				Log.error( LOG_ID, "%s: we were supposed to reassign the organization to %s, but that organization doesn't exist.", getLoggingID(), msg.reassignOrganization);
			}


			Organization org;

			synchronized(SolarNetServer.organizations)
			{
				org = SolarNetServer.organizations.get(assetInfo.organizationID);
			}

			if (org != null)
				org.addAsset(this);
		}


		if( ! notifyCollaboratorBeforeOrganization )
		{
			if(debug)
				Log.info(LOG_ID, "%s: Notifying the collaborator after the organization", getLoggingID());

			if(creation)
			{
				SolarNetServer.solarnetCollaborator.weCreatedAUnit(this);
			}
			else
			{
				SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
			}
		}

		updateInterchangeReport(false);

		return connection_info_changed;
	}

	
	/** Number of lamps on the asset; zero unless overridden. */
	public int getLampCount()
	{
		return 0;
	}

	
	public String getHostID()
	{
		return null;
	}
	
	
	protected boolean isMaster()
	{
		// An asset with no organization passes null to the collaborator, which decides the
		// outcome.
		return SolarNetServer.solarnetCollaborator.isOrganizationLocal(organization);
	}

	
	protected boolean isSlave()
	{
		return !SolarNetServer.solarnetCollaborator.isOrganizationLocal(organization);
	}

	
	/**
	 * @return true if the asset can be upgraded to a new version of software.
	 */
	public boolean canUpgrade()
	{
		return false;
	}

	
	public void checkUnitVersion() {}
	
	/** If the location is fixed, the unit is not expected to move around. */
	public boolean isLocationFixed()
	{
		return assetInfo.fixedLocation;
	}
	
	
	/** Special Unit Location that overrides the unit's reported location */
	public GpsPosition getLocationOverride()
	{
		return assetInfo.locationOverride;
	}
	
	
	public String getNoConnectionExplanation()
	{
		return "Unknown";
	}

	
	/**
	 * Called by our descendants to help determine if the asset really is connected or not.
	 */
	protected abstract void evaluateConnectionStatus();

	/** Indicates whether the unit is warmed up and able to answer queries. */
	public abstract boolean readyToAnswerQueries();

	/**
	 * Waits until the unit is ready to answer queries.
	 */
	@Deprecated
	public abstract void waitUntilReadyToAnswerQueries();

	/**
	 * Starts whatever features the Asset uses.
	 */
	public abstract void start();

	
	@SuppressWarnings("javadoc")
	public String getSolarCommID()
	{
		// Returns an empty string instead of null, so callers can compare without a null check.
		return (assetInfo != null && assetInfo.solarcommID != null) ? assetInfo.solarcommID : "";
	}

	
	@SuppressWarnings("javadoc")
	public String getFactorySerialNumber()
	{
		return assetInfo.factorySerialNumber;
	}
	
	/** Designed so that all calls to maintain the keep alive can be populated through a single timing loop thread. */
	public abstract Runnable getKeepAliveRunnable();
	
	/** Print information from different internal data structures regarding this unit. */
	public abstract void debug();
	
	/** Asks the asset to send the value of a specific property to any open
	 * clients.  Only units of the appropriate type will implement this method. 
	 * @throws IOException */
	public abstract void requestConfigurationVariable(String name) throws IOException;
	
	/**
	 * @param value
	 * @return true if we did something that will require verification later, or
	 *         false if nothing needed to be sent.
	 * @throws IOException
	 */
	public boolean setConfigurationVariable(String id, String value) throws IOException
	{
		return false;
	}
	
	/**
	 * Returns the asset's recent position history. 
	 * @param limit -- the maximum number of UnitPosition's to return. 
	 * @return the UnitPosition objects.
	 */
	public UnitPosition[] getPositionHistory(int limit)
	{
		return UnitPosition.getPositionHistory(getMongoID(), limit);
	}
	
	/** Sometimes users are removed from their accounts.  This will cause notifications from their account
	 * to keep accruing if they were last associated with this unit.  This method removes them
	 * if the user is no longer associated with the unit's organization or SolarTech
	 */
	public void reapGlobalNotifications() {
		HashMap<ObjectId,UserAccount> cache = new HashMap<ObjectId,UserAccount>(32); 
		
		Log.info(LOG_ID,"%s considering notifications for removal", getLoggingID());
		
		boolean notify = false;
		for(NotificationCondition c : getNotificationConditions()) {
			try {
				Log.info(LOG_ID,"%s considering notification %s", getLoggingID(), c);
				UserAccount acct = cache.get(c.userAccountId);
				if(acct == null) {
					acct = UserAccount.getAccount(c.userAccountId);
					cache.put(c.userAccountId, acct);
				}
				// Accounts are cached per id, so each account is looked up only once. A condition
				// is reaped when its account belongs to neither this asset's organization nor the
				// SolarTech organization.
				if(!organization.id.toString().equals(acct.organizationID) && !SolarNetServer.getSolarTechOrganization().id.toString().equals(acct.organizationID)) {
					Log.info( LOG_ID, "Reaping old global notification on %s: %s (%s)", getLoggingID(), c, acct );
					removeNotification(c);
					notify = true;
				}
			} catch (Exception | Error ex) {
				error(ex);
			}
		}
		
		if(notify) {
			ArrayList<String> ids = new ArrayList<String>();
			ids.add(getMongoID());
			SolarNetServer.solarnetCollaborator.changedNotifications(ids.toArray(new String[ids.size()]));
		}
	}
	
	/** Sets the asset's address and, if it changed, reloads the persistent data and updates the connection credentials.*/
	public void authoritativeAddress(String officialAddress) { 

		// officialAddress must be non-null, and nothing happens when it matches. The save comes
		// before the reload so the reload reads the new address.
		if(!officialAddress.equals(assetInfo.address)) {
			Log.info(LOG_ID, "%s: address has changed from %s to %s.", getLoggingID(), assetInfo.address, officialAddress);
		
			assetInfo.address = officialAddress;
			assetInfo.save();

			try
			{
				reloadPersistentData();
				credentialsChanged();
			} 
			catch (Exception | Error ex)
			{
				warn(ex);
			}
			
			try
			{
				SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
			}
			catch (Exception | Error ex)
			{
				warn(ex);
			}
		}
		
	}
	
	public void credentialsChanged() {
	}

	public long getInitializationDate()
	{
		return assetInfo.initializationDate;
	}

	public long getServiceRenewalDate()
	{
		return assetInfo.serviceRenewalDate;
	}

	public long getServicePeriod()
	{
		return assetInfo.servicePeriod;
	}
	
	/** This will replace all of the data in the unit report exposed via the interchange.
	 * The report contains the following information:
	 * 
	 * <table border="1"><tr><th>Name</th><th>Description</th></tr>
	 * <tr><td>solarnetID   </td><td>The SolarComm ID of this unit</td></tr>
	 * <tr><td>deleted      </td><td>If the unit has been deleted</td></tr>
	 * <tr><td>active       </td><td>If the unit is active.</td></tr>
	 * <tr><td>connectionAddress    </td><td>The connection address of the unit.</td></tr>
	 * <tr><td>initializationDate   </td><td>The initialization date, in seconds.</td></tr>
	 * <tr><td>serviceRenewalDate   </td><td>The service renewal date, in seconds.</td></tr>
	 * <tr><td>servicePeriod        </td><td>The service period, in seconds.</td></tr>
	 * <tr><td>unitName     </td><td>The name of the unit.</td></tr>
	 * <tr><td>organizationID   </td><td>The id of the organization who owns the unit.</td></tr>
	 * <tr><td>organizationName </td><td>The name of the organization that owns the unit.</td></tr>
	 * <tr><td>organizationComment </td><td>The comment of the organization that owns the unit.</td></tr>
	 * <tr><td>comment      </td><td>The description of the unit.</td></tr>
	 * 
	 * </table>
	 * 
	 * 
	 * @param generateIfNotMaster
	 */
	public void updateInterchangeReport(boolean generateIfNotMaster)
	{
		// The report is skipped for assets with no SolarComm ID. On a non-master it is only
		// written when the caller explicitly asks for it.
		if( (!generateIfNotMaster && !isMaster()) || assetInfo.solarcommID == null ||  "".equals(assetInfo.solarcommID))
			return;
		
		Log.debug( LOG_ID, "%s: Generating interchange report.", getLoggingID());
		
		if(unitReport == null)
			unitReport = new UnitReportMessage();
		
		unitReport.solarnetID = assetInfo.solarcommID;
		
		unitReport.deleted = assetInfo.deleted;
		unitReport.active = assetInfo.active;
		
		unitReport.connectionAddress = assetInfo.address;
		
		// Dates are stored in milliseconds but reported in seconds, so 86,400,000 ms becomes
		// 86,400.
		unitReport.initializationDate = assetInfo.initializationDate / 1000;
		unitReport.serviceRenewalDate = assetInfo.serviceRenewalDate / 1000;
		unitReport.servicePeriod = assetInfo.servicePeriod / 1000;

		unitReport.unitName = assetInfo.name;
		
		unitReport.organizationID = organization.id.toString();
		unitReport.organizationName = organization.name;
		unitReport.organizationComment = organization.comment;
		
		unitReport.comment = assetInfo.description;
		
		unitReport.save();
	}


	public void setSolarCommID(String id)
	{
		/* Don't do something silly like set this value to something that is equivalent to null. */
		if( id != null && ! id.equals(assetInfo.solarcommID) )
		{
			assetInfo.solarcommID = id;
			assetInfo.save();
		}
	}

	public void antennaData(double timestamp, int sats, int gps_strength, int wan_rssi)
	{
		AntennaData d = new AntennaData();

		d.unitID = getMongoID();
		// The unit reports seconds as a double. For example, 1.5 becomes 1500 ms, and fractions
		// below a millisecond are dropped.
		d.timestamp = (long)(timestamp * 1000);  
		d.gpsSatelliteCount = sats;
		d.gpsStrength = gps_strength;
		d.wanRSSI = wan_rssi;
		
		SolarNetServer.getMorphiaDS().save(d, WriteConcern.ACKNOWLEDGED);
		
		lastWanRSSI = wan_rssi;
	}


	protected volatile int lastWanRSSI=-1;

	public String getMessageBoardType(boolean fetchDataIfNecessary) {
		return "none";
	}
	

	public MsgCreateUnit getCreateMessage()
	{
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
		m.assetType = this.getAssetTypeID();
		m.lampCount = getLampCount(); 
		m.hostID = getHostID();
		m.fixedLocation = this.isLocationFixed();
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
		
		if(this.isActive())
		{
			m.connectionStatus = getConnectedMessage();
			
			if(this instanceof MessageBoard)
			{
				SignPanelDescription d = ((MessageBoard)this).getSignPanelDescription(0);
				m.boardWidth = d.boardWidth;
				m.boardHeight= d.boardHeight;
			}
		}
		
		m.initializationDate = getInitializationDate();
		m.serviceRenewalDate = getServiceRenewalDate();
		m.servicePeriod = getServicePeriod();
		
		m.wan_state = getWanState();
		m.icon_url = getIconURL();
		m.solartrakHistoryURL = getSolartrakHistoryURL();
		
		m.sensorType = getSensorType();
		m.hasDopplerRadarOverride = getDopplerOverride();

		m.meid = assetInfo.meid;
		m.cellGeneration = assetInfo.cellGeneration;
		m.cellCarrier = assetInfo.cellCarrier;
		
		return m;
	}
	
	protected boolean getDopplerOverride() {
		return false;
	}

	protected String getSensorType() {
		return null;
	}

	protected String getSolartrakHistoryURL() {
		return null;
	}

	protected String getIconURL()
	{
		return null;
	}

	private String getWanState()
	{
		return assetInfo.wan_state;
	}

	
	/** If a unit doesn't support a true "ping" request, it might never establish that it isn't connected.
	 * But that is only possible in special cases, so we return false by default. */
	public boolean getConnectionless() {
		return false;
	}
	
	public MsgUnitConnected getConnectedMessage()
	{
		MsgUnitConnected m = new MsgUnitConnected();
		m.connected = isConnected();
		m.query = false;
		
		AssetData ad = getAssetData();
		
		// A connected unit has its power back, so clear the lost power flag.
		if( m.connected && ad.lostPower)
		{
			saveAssetDataChange(a -> a.lostPower = false);
			sendToListeners(l -> l.lostPower(System.currentTimeMillis(), ad.batteryVoltage, false));
		}

		if( ! m.connected)
		{
			m.lostConnectionTime = getLostConnectionTime();
			m.lastConnectionAttemptTime = lastConnectionAttemptTime();
			m.lastSuccessfulConnectionTime = getLastSuccessfulConnectionTime();
			m.lastTrafficTime = getLastTrafficTime();
			m.explanation = getNoConnectionExplanation();
			
			LostConnectionRecord r = getLostConnectionRecord();
			if(r == null)
			{
				m.lostConnectionCode = 0;
			}
			else
			{
				m.lostConnectionCode = r.cause;
				m.lostConnectionExplanation = r.explanation;
			}
		}
		
		return m;
	}
	
	@Override
	public String toString()
	{
		return assetInfo.name;
	}
	

	/**
	 * This returns a record of the WAN bars and GPS satellites and GPS bars
	 * @return the antenna history, in hourly slots over the past week, plus the raw readings.
	 */
	public MsgAntennaHistory getAntennaHistory()
	{
		final long AH = 60*60*1000;
		final long TWO_HOURS = 2*AH;
		// The sieve width of 5 minutes lets a reading slightly more than a whole number of hours
		// old still fall into the nearer hour slot.
		final long SIEVE_WIDTH = 1000*60*5;
		final long WEEK = 24*AH*7;

		MsgAntennaHistory msg = new MsgAntennaHistory();

		long cutoff = System.currentTimeMillis();

		AntennaData[] data = AntennaData.getReadings( getMongoID(), WEEK);

		// No reading ever gives a null strength array. Old readings only, none in the last week,
		// give 168 zeroed hourly slots.
		if(data.length == 0)
		{
			AntennaData r = AntennaData.getMostRecentReading(getMongoID());
			if(r == null)
			{
				if(debug)
					Log.info(LOG_ID, "%s: We've got no antenna history for this unit at all, returning null history.", getLoggingID());
				msg.cell_strength = null;
				return msg;
			}
			else
			{
				if(debug)
					Log.info(LOG_ID, "%s: There is no recent antenna history, returning zeroed-out antenna history", getLoggingID() );
				msg.cell_strength = new int[(int)(WEEK / AH)];
				Arrays.fill(msg.cell_strength, 0);
				return msg;
			}

		}

		// If the newest reading is less than 2 hours old, slots are counted back from it instead
		// of from now, so the last slot is filled.
		if(cutoff - data[data.length -1].timestamp < TWO_HOURS)
			cutoff = data[data.length -1].timestamp;

		// See how far back the data goes with a 5 minute tolerance.
		int count = Math.max( 0, (int)((cutoff - data[0].timestamp + SIEVE_WIDTH) / AH ));

		msg.cell_strength = new int[count];
		msg.gps_strength = new int[count];
		msg.gps_satellite_count = new int[count];

		if(count > 0)
			for(AntennaData d : data)
			{
				try {
					int index = Math.max( 0, (int) ((cutoff - d.timestamp + SIEVE_WIDTH) / AH) );

					// Older readings have larger hour offsets; map them so the newest readings land in the last slots.
					index = count - Math.max(1, Math.min(index, count));

					msg.cell_strength[index] = d.wanRSSI;
					msg.gps_satellite_count[index] = d.gpsSatelliteCount;
					msg.gps_strength[index] = d.gpsStrength;
				}
				catch(Exception | Error ex)
				{
					warn(ex);
				}
			}

		// Include a copy of the raw readings in the message as well.
		try
		{
			MsgAntennaHistory.AntennaData[] msg_data = new MsgAntennaHistory.AntennaData[data.length];
			for(int i = 0; i < msg_data.length; i++)
			{
				msg_data[i] = new MsgAntennaHistory.AntennaData();

				msg_data[i].timestamp = data[i].timestamp;
				msg_data[i].wanRSSI = data[i].wanRSSI;
				msg_data[i].gpsSatelliteCount = data[i].gpsSatelliteCount;
				msg_data[i].gpsStrength = data[i].gpsStrength;
				
			}
			msg.data = msg_data;
		}
		catch(Exception | Error ex)
		{
			warn(ex);
		}
		
		return msg;
	}
	
	protected final void warn(Throwable ex) {
		Log.warn(LOG_ID, getLoggingID() + ": ", ex);
	}
	
	protected final void error(Throwable ex) {
		Log.error(LOG_ID, getLoggingID() + ": ", ex);
	}
	
	protected void info(String format, Object ... args) {
		Log.info(LOG_ID, getLoggingID() + ": " + format, args);
	}
	
	protected void debug(String format, Object ... args) {
		Log.debug(LOG_ID, getLoggingID() + ": " + format, args);
	}
	
	protected void trace(String format, Object ... args) {
		Log.trace(LOG_ID, getLoggingID() + ": " + format, args);
	}

	/** Called when the unit appears to be in trouble, allowing it to harvest some
	 * additional information from the unit in order to pinpoint the cause.
	 */
	protected void fetchDiagnostics() {
	}

	/**
	 * The cache time is in nanoTime units. The master trusts cached data for 10 minutes; other
	 * servers trust it for 200 ms, because the master may change it at any moment.
	 */
	protected boolean isDatabaseCacheValid(long cacheTime)
	{
		if(isMaster())
		{
			// If we're the master, then we are the end authority on persisted changes, so
			// we keep cached values for 10 minutes.
			if(System.nanoTime() - cacheTime < 10*60*1000000000l)
				return true;
			else
				return false;
		}
		else
		{
			// If we're not the master for this asset, cached values are only trusted for
			// 200 milliseconds, so they get updated pretty much all the time.
			if(System.nanoTime() - cacheTime < 200000000l)
				return true;
			else
				return false;
		}
	}

	public AssetData getAssetData()
	{
		if(assetDataCache != null && isDatabaseCacheValid(assetDataCacheTime))
		{
			return assetDataCache;
		}
		
		AssetData ret = AssetData.get(assetInfo.assetDataID);
		assetDataCache = ret;
		// A null result is cached too, and callers using fields of getAssetData() will fail on it.
		if(ret == null) {
			Log.error( LOG_ID, "%s.getAssetData: unable to get the AssetData object!", getLoggingID());
		}
		
		assetDataCacheTime = System.nanoTime();
		return ret;
	}

	/** Update the AssetData for this unit and save it. The action you provide should
	 * make changes to the values inside the given AssetData object.
	 * @param action a Consumer that will make some changes to the given AssetData object.
	 */
	public void saveAssetDataChange(Consumer<AssetData> action)
	{
		AssetData d = getAssetData();

		// The action works directly on the cached object, so other readers can see its changes
		// even before the save finishes.
		action.accept(d);
		
		assetDataCache = d;
		assetDataCacheTime = System.nanoTime();
		d.save();
	}
	
	/**
	 * Runs the given Consumer (typically a send method you want to run) on all of the
	 * currently registered listeners so that they receive updates about the unit.
	 */
	protected void sendToListeners(Consumer<RemoteConnection> action)
	{
		for( RemoteConnection listeningClient : getListeners( isMaster() ) )
		{
			try
			{
				action.accept(listeningClient);
			}
			catch(Exception ex)
			{
				warn(ex);
			}
		}
	}

	protected void recordTransientData(Consumer<AssetTransientData> action)
	{
		if(isSlave())
			return;
		
		AssetTransientData t = getTransientData();

		action.accept(t);
		t.save();
		// The timestamp is refreshed after the save. The status recalculation follows so that it
		// reflects the new data.
		transientDataCacheTime = System.nanoTime();
		calculateUnitStatus();
	}

	protected AssetTransientData getTransientData()
	{
		if(transientDataCache != null && isDatabaseCacheValid(transientDataCacheTime))
		{
			if(debug)
				Log.info(LOG_ID, "%s.getTransientData: going with cached copy (%d - %d)", getLoggingID(), System.nanoTime(), transientDataCacheTime);
			return transientDataCache;
		}

		if(debug)
			Log.info(LOG_ID, "%s.getTransientData: fetching from mongo (%d - %d)", getLoggingID(), System.nanoTime(), transientDataCacheTime);
		AssetTransientData ret = AssetTransientData.getData( getMongoID(), isMaster() );
		transientDataCache = ret;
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

	public void wanState(String wan_state)
	{
		if(wan_state == null || wan_state.equals(assetInfo.wan_state))
			return;
		
		Log.info(LOG_ID, "%s wan state changed to %s from %s", getLoggingID(), wan_state, assetInfo.wan_state);
		assetInfo.wan_state = wan_state;
		assetInfo.save();
		
		SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
		this.notifyListenersOfUnitChange();
	}

	public String getAssetType() {
		return "[Unknown]";
	}

	public void solartrakEngineHours(double solartrak_engine_hours)
	{
		
	}

	public void solartrakStatus(ArrayList<String> solartrak_statuses)
	{
	}

	// Used to display the last known time of an event associated with this unit.  A
	// ping, or used by rebooting units to establish that it has returned, the unit
	// type implements the meaning of its own traffic time.
	protected long getLastTrafficTime() {
		UnitTrafficData d = getUnitTraffic();
		return d.date;
	}

	// The following is all to minimize traffic db hits by caching
	private volatile UnitTrafficData trafficDataCache = null;
	private volatile long trafficDataCacheTime; 

	protected UnitTrafficData getUnitTraffic() {
		if(trafficDataCache != null && isDatabaseCacheValid(trafficDataCacheTime))
			return trafficDataCache;
		UnitTrafficData ret = UnitTrafficData.getTrafficData(getMongoID(), isMaster());
		if(ret == null) {
			ret = new UnitTrafficData();
			ret.id = this.getMongoID();
			ret.date = 0;
		}
		trafficDataCache = ret;
		trafficDataCacheTime = System.nanoTime();

		return ret;
	}

	protected void recordUnitTraffic() {
		long traffic_date = System.currentTimeMillis();
		UnitTrafficData d = getUnitTraffic();
		// Traffic is written at most once a minute, which limits database writes for chatty units.
		if(traffic_date - d.date < 1000*60) { return; }
		d.date = traffic_date;
		d.save();
		trafficDataCache = d;
		trafficDataCacheTime = System.nanoTime();
	}
	
	public volatile boolean directConnectionToUnit;
	public void setDirectConnection(boolean direct) {
		directConnectionToUnit=direct;
	}

	protected void curateLostConnectionRecord(boolean connected, ConnectionProblem reason, ConnectionTrackingData ctd)
	{
		if(isSlave())
		{
			return;
		}
		
		// The record is evaluated on the connection pool, so the caller does not wait for the
		// antenna and battery queries.
		SolarNetServer.connectionThreadPool.submit(() -> {
			
			try 
			{
				// Try to evaluate why a connection is lost...
				LostConnectionRecord rec = getLostConnectionRecord();
				
				if(connected)
				{
					if(rec != null)
						deleteLostConnectionRecord(rec);
				}
				else
				{
					if(rec == null)
					{
						// We don't have a LostConnectionRecord, so we create one.
						LostConnectionRecord r = new LostConnectionRecord();
						r.assetID = this.getMongoID();
						r.date = System.currentTimeMillis();
						
						// Was the battery below 11.9V within the last 8 hours?
						AssetData ad = getAssetData();
						// Operator precedence groups this as (low voltage AND recent) OR lost
						// power. Either one alone counts as running out of energy (cause 2).
						if(ad.batteryVoltage < 11.9 && System.currentTimeMillis() - ad.batteryVoltageTime < 8*60*60*1000 /* 8 hours */ || ad.lostPower)
						{
							r.cause = 2;
							r.explanation = String.format("Unit appears to have run out of energy. (Last battery voltage was %.1fV)", ad.batteryVoltage);
						}
						else 
						{
							// RSSI check!
							AntennaData[] ant_data = AntennaData.getReadings(getMongoID(), 24*60*60*1000);
							int bad_count = 0;
							for(AntennaData d : ant_data)
							{
								// Three or more readings with RSSI under 5 in the last 24 hours
								// are blamed on poor signal (cause 1). Otherwise the cause is
								// unknown (cause 0).
								if(d.wanRSSI < 5)
									bad_count++;
							}
							
							if(bad_count >= 3)
							{
								
							r.cause = 1;
							r.explanation = "Unit was experiencing poor cell signal prior to loss of connection.";
							}
							else
							{
								r.cause = 0;
								r.explanation = "It is not known why the unit is not connected.";
							}
						}
						
						// Save our freshly evaluated connection record.
						saveLostConnectionRecord(r);
					}
				}
			}
			catch(Exception | Error ex)
			{
				warn(ex);
			}
		});		
	}

	public void solartrakCompassBearing( double bearing, double fold )
	{
		try
		{
			AssetData ad = getAssetData();
			
			/* A folded mast gives false compass bearing readings, so those invalidate
			 * the stored compass reading. */
			
			if(Math.abs(fold) > 10.0) {
				if(ad.compassReading >= 0) {
					trace("solartrakCompassBearing: Compass is folded (%f), invalidating reading.", fold);
					saveAssetDataChange(a -> a.compassReading = -1);
				}
			} else {
				double diff = ad.compassReading - bearing;
				
				double abs_diff = (diff >= 0) ? diff : -diff;
				
				if(ad.compassReading < 0) {
					trace("solartrakCompassBearing: Got a valid compass reading (%f)", bearing);
					saveAssetDataChange(a -> a.compassReading = bearing);
				}
				else if(abs_diff > 10.0 && abs_diff < 350.0) {
					final double new_reading = bearing;
					trace("solartrakCompassBearing: updating from %f to %f", ad.compassReading, new_reading);
					saveAssetDataChange(a -> a.compassReading = new_reading);
				}
				else {
					trace("solartrakCompassBearing: Did not update (old: %f, new: %f)", ad.compassReading, bearing);
				}
			}
		}
		catch(Exception|Error ex)
		{
			error(ex);
		}
	}
	
	public double getCompassBearing() {
		AssetData ad = getAssetData();
		return ad.compassReading;
	}

	public void cellularHardwareInfo(String wan_carrier, int wan_gen)
	{
		boolean save = false;
		if(assetInfo.cellGeneration != wan_gen)
		{
			info("Setting cell generation to %d", wan_gen);
			assetInfo.cellGeneration = wan_gen;
			save = true;
		}
		
		// A null or blank carrier clears the stored one. Generation and carrier changes are saved
		// and sent to peers only once, together.
		if(wan_carrier == null || wan_carrier.trim().isEmpty())
		{
			if(assetInfo.cellCarrier != null)
			{
				info("Clearing cell carrier.");
				assetInfo.cellCarrier = null;
				save = true;
			}
		}
		else
		{
			if(!(wan_carrier.equals(assetInfo.cellCarrier)))
			{
				info("Setting cell carrier to %s", wan_carrier);
				assetInfo.cellCarrier = wan_carrier;
				save = true;
			}
		}
		
		if(save)
		{
			debug("Saving assetInfo and notifying peers.");
			assetInfo.save();
			notifyCollaboratorOfChange();
		}
	}
	
	public ConnectionManager getConnectionManager() throws UnknownHostException, IOException {
		// A "vpn:" prefix uses the organization's VPN, an address on the SolarTech VPN uses that
		// organization, and anything else is connected directly.
		if(assetInfo.address.startsWith("vpn:"))
			return new VpnConnectionManager(organization, assetInfo.address,0);
		else if(SolarNetVpn.isAddressOnSolarTechVpn(assetInfo.address))
			return new VpnConnectionManager( SolarNetServer.getSolarTechOrganization(), assetInfo.address, 0);
		else
			return new DirectConnectionManager(assetInfo.address, 0, null, true);
	}
	public void meid(String meid)
	{
		// A null or empty MEID never clears the stored one.
		if(meid == null || "".equals(meid))
		{
			return;
		}
		else if(meid.equals(assetInfo.meid))
			return;
		else
		{
			Log.info(LOG_ID, "%s updating MEID from %s to %s", getLoggingID(), assetInfo.meid, meid);
			assetInfo.meid = meid;
			assetInfo.save();
			SolarNetServer.solarnetCollaborator.weUpdatedAUnit(this);
		}
	}
	
	public String getMeid()
	{
		return assetInfo.meid;
	}

	public UnitInfo toUnitInfo(boolean fetchDataIfNecessary)
	{
		UnitInfo i = new UnitInfo();

		long[] bench = new long[17];
		bench[0] = System.nanoTime();

		i.unitID = this.getMongoID();
		i.active = isActive();
		i.deleted = isDeleted();
		i.connected = isConnected();
		i.name = getName();
		i.description = getDescription();
		i.assetType = this.getAssetTypeID();
		i.organizationName = organization.name;

		bench[1] = System.nanoTime();
			
		if(i.active)
		{
			GpsPosition pos = this.getPosition();
			if(pos != null)
			{
				i.latitude = pos.lat;
				i.longitude = pos.lon;
				i.positionValid = pos.lockQuality > 0;
			}
			
			i.address = getConnectionAddress();
			bench[2] = System.nanoTime();
			
			if(isConnected())
			{
				bench[3] = System.nanoTime();
				
				i.batteryVoltage = getBatteryVoltage(fetchDataIfNecessary);
	
				bench[4] = System.nanoTime();
				
				i.projectedRuntime = getProjectedRuntime(fetchDataIfNecessary);
				// The runtime is capped at 50,000 days, because a flat battery trend yields a huge
				// projection.
				if(i.projectedRuntime > 50000)
					i.projectedRuntime = 50000;
	
				bench[5] = System.nanoTime();
				
				i.tempF = -1000;
				
				if(this instanceof MessageBoard)
				{
					MessageBoard mb = (MessageBoard)this;
					Sequence m = mb.getCurrentlyPlaying(0, fetchDataIfNecessary);
					if(m != null)
						i.messageTitle = m.getTitle();
	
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
	
					i.signPanelDescription = mb.getSignPanelDescription( 0 );
	
					bench[12] = System.nanoTime();
	
					i.charCell = "charcell".equals(mb.getMessageBoardType(fetchDataIfNecessary));
	
					bench[13] = System.nanoTime();
	
					i.flashingBeaconsOn = mb.getFlashingBeaconsOn(fetchDataIfNecessary);
					
					bench[14] = System.nanoTime();
					
					i.isNtcipInControl = mb.isNtcipInControl(fetchDataIfNecessary);
					
					bench[15] = System.nanoTime();
				}
				else if(this instanceof ArrowBoard)
				{
					ArrowBoard ab = (ArrowBoard)this;
					// A negative pattern means unknown. Non-negative values are used directly as
					// indexes into PATTERN_NAMES.
					int pattern = ab.getPattern();
					if(pattern >= 0)
					{
						i.messageTitle = ArrowBoardPatterns.PATTERN_NAMES[pattern];
					}
					else
					{
						i.messageTitle = "[unknown]";
					}
	
					i.lampCount = ab.getLampCount();
				}
			}
		}

		bench[bench.length - 1] = System.nanoTime();

		// A call longer than 0.1 s (100,000,000 ns) logs its per-step timings.
		if(bench[bench.length - 1] - bench[0] > 100000000l) // 0.1 seconds. 
			Log.info(LOG_ID, "%s.toUnitInfo(%b): took too long\n%s", getLoggingID(), fetchDataIfNecessary, Utilities.formatBenchmarkTimings(bench));

		
		return i;
	}


	/* Saves a record of the connectedness, position, temperature, signal strength
	 * and related information of this unit at the given time.
	 */
	public void recordConnectednessInformation(long timestamp)
	{
		try {
			UnitConnectednessRecord r = new UnitConnectednessRecord();
			
			r.unitID = getMongoID();
			r.organizationID = organization.id.toString();
			r.time = timestamp;
			r.connected = isConnected();
			
			GpsPosition pos = getPosition();
			
			if(pos != null && pos.lockQuality > 0)
			{
				r.latitude = pos.lat;
				r.longitude = pos.lon;
			}
			else
			{
				// -2290 marks "no position", the same value getTemperature uses for "no reading".
				r.longitude = r.latitude = -2290;
			}
			
	
			r.temperature = getTemperature(false);
			r.signalStrength = lastWanRSSI;
			r.secondsSinceLastDataFromUnit = getSecondsSinceLastTrafficFromUnit();
			r.connectionType = getConnectednessRecordConnectionType();
			r.solarnet = isUnitOnSolarnet();
			
			r.save();
		}
		catch(Exception | Error ex)
		{
			error(ex);
		}
	}


	protected abstract boolean isUnitOnSolarnet();


	protected abstract int getSecondsSinceLastTrafficFromUnit();

	/**
	 * @return The connection type for the connectedness record, which is not necessarily the unit's type.
	 */
	protected abstract int getConnectednessRecordConnectionType();

	protected double getTemperature(boolean fetchDataIfNecessary)
	{
		return -2290;
	}
	
	
	public List<UnitConnectednessRecord> getConnectednessRecords(long startTime)
	{
		return UnitConnectednessRecord.getUnitConnectednessRecords(getMongoID(), startTime);
	}


	public List<UnitConnectednessRecord> getConnectednessRecordsWindow(long startTime, long endTime)
	{
		return UnitConnectednessRecord.getUnitConnectednessRecordsWindow(getMongoID(), startTime, endTime);
	}

	public String getDigiModemDebug() {
		try {
			try(ConnectionManager cm = getConnectionManager()) {
				// The data is read from port 4099 through the unit's connection manager. Both
				// resources are closed by try-with-resources.
				try(Connection c = cm.getConnection(4099)) {
					return FileUtils.slurp(c.getInputStream());
				}
			}
		} catch(Exception | Error ex) {
			error(ex);
			return "[error connecting to unit: " + ex + "]";
		}
	}

	public boolean getDigiRadioModemStatus(boolean fetchDataIfNecessary) {
		return digiRadioModemWorking;
	}
}
