package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTrafficServiceRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.SmartzoneSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.mongodb.morphia.query.MorphiaIterator;

public class SmartZoneSensorRecordKeeper
{
	private static final String LOG_ID = "SmartZoneSensorRecordKeeper";
	/**
	 * Read and written only while holding this object's lock.
	 */
	private boolean threadIsRunning;
	
	private Thread recordKeeperThread = new Thread() {
		
		public void run() 
		{
			Log.info(LOG_ID,"The record keeper thread is running...");
			
			boolean firstTime = true;
			
			while(true){
					// The first pass runs right after start, without waiting for a quarter hour.
					if(firstTime){
						firstTime = false;
					} else {
						Date date = new Date();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						int unroundedMinutes = calendar.get(Calendar.MINUTE);
						int mod = unroundedMinutes % 15;
						
						//Sleep until three minutes past the next quarter hour.
						int minutes_to_add = (15 - mod) + 3;
						
						calendar.add(Calendar.MINUTE, minutes_to_add);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						
						try {
							long duration = calendar.getTimeInMillis() - System.currentTimeMillis();
							// An interrupt ends the sleep early, and the summary then runs at
							// once.
							Thread.sleep(duration);
						} catch (InterruptedException e) {	}
					}
					
					recordKeeper();
			
			}
		}
	};
	
	public void tellThreadItShouldBeRunning()
	{
		synchronized(this){
			if(!threadIsRunning)
			{
				// A Thread can be started only once. The flag makes later calls interrupt the
				// sleeping thread instead, forcing an immediate run.
				recordKeeperThread.start();
				threadIsRunning = true;
			}
			else
				recordKeeperThread.interrupt();
		}
	}
	
	public void recordKeeper(){
		Log.info(LOG_ID,"Running the periodic summary record keeper...");
		
		//Summarize the transient readings of each sensor type in turn.
			
		processRecords(dopplerAdapter);
		// Each call catches its own exceptions, so a failure for one sensor type does not stop the
		// others from being summarized.
		processRecords(sideFireAdapter);
		processRecords(bluetoothAdapter);
		processRecords(trafficServiceAdapter);
		
		Log.info(LOG_ID,"Finished running the periodic summary record keeper...");
	}

	/*
	 * Readings that fall into a window which started less than this long ago may still be in the process of being written,
	 * so such a window is left for a later run.
	 */
	private final static long TIME_ALLOWANCE_FOR_WRITES_IN_PROGRESS = 120000;
	
	public void processRecords(RecordAdapter adapter){
		try
		{
			// The set is per adapter call, so a source shared by several sensors of one type is
			// summarized once per run. A source is marked before the organization check, so only
			// the first sensor seen for it decides whether it is summarized.
			HashSet<String> visitedSensorIdSet = new HashSet<String>();
			
			for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(adapter.getSensorTypeValue())){
				//Don't summarize sensors that don't have a source set.
					
				if(sensor.source == null){
					continue;
				} else {
					if(visitedSensorIdSet.contains(sensor.source.id)) //Skip sources that have already been summarized in this run.
						continue;
					else
						visitedSensorIdSet.add(sensor.source.id);
				}
				
				//Only summarize sensors of local organizations.
				Organization organization = SolarNetServer.getOrganizationById(sensor.organizationID);
				if(!SolarNetServer.solarnetCollaborator.isOrganizationLocal(organization)){
					continue;
				}

				//Determine the time up to which readings are summarized.
				//If the current window started less than TIME_ALLOWANCE_FOR_WRITES_IN_PROGRESS ago, stop at the start of the previous window instead.
				long endTimeForReadings = 0;
				{	
					long time_now = System.currentTimeMillis();
					Calendar[] calculated_window = calculateCalendarWindowForTime(time_now);
					long start_calendar = calculated_window[0].getTimeInMillis();
					long time_since_start_calendar = time_now - start_calendar;
					
					// Example: at 10:31:00 the current window started at 10:30, which is 60 s ago
					// and under 120 s. The cutoff moves back to 10:15, so readings from 10:15 on
					// wait for the next run.
					if(time_since_start_calendar < TIME_ALLOWANCE_FOR_WRITES_IN_PROGRESS)
						moveToPreviousWindow(calculated_window);
					
					// Readings at or after this instant are not summarized in this run. It is
					// always a quarter-hour boundary.
					endTimeForReadings = calculated_window[0].getTimeInMillis();
				}
				
				//Iterate through the readings starting with the most recent record that's been summarized, until we reach endTimeForReadings,
				//and summarize each fifteen minute window.
				//Variables that keep track between iteration of the loop
				long latestReadingTimeStamp = 0;
				Calendar[] cs = null; //Set in first iteration, used in subsequent iterations.
				
				// Summaries are stamped with their window's end, so this is where the transient
				// iterator starts. Whether a reading exactly on that instant is read again depends
				// on the adapter's query.
				long latestRecordTimestamp = adapter.getMostRecentTimestamp(sensor.source.id);
				
				//If the timestamp for the latest signature record is zero, default to 1 so that the methods in the adapter don't balk at our zero.
				if(latestRecordTimestamp < 1)
					latestRecordTimestamp = 1;
				
				// A raw list is used because each adapter fills it with its own record type, and
				// its saveSummaryRecord casts it back.
				MorphiaIterator<? extends ItsSensorReading,? extends ItsSensorReading > morphiaIterator = adapter.getTransientIteratorOldestToNewest(sensor.source.id,latestRecordTimestamp);
				
				List saveSummaryInWindowPlz = null;
				for (ItsSensorReading latestTransientReading : morphiaIterator) {
					// Only back-to-back duplicates are dropped, which relies on the iterator's
					// oldest-to-newest order. Because latestReadingTimeStamp starts at 0, a first
					// reading with date 0 is skipped too.
					if(latestTransientReading.date == latestReadingTimeStamp) //Skip consecutive readings with the same timestamp.
						continue;
					
					latestReadingTimeStamp = latestTransientReading.date;
					// A new window starts either on the first reading or when a reading reaches
					// the current window's end. The list for the finished window is saved first,
					// stamped with that window's end time (cs[1]), and only then is cs replaced.
					// Reversing these steps would stamp the summary with the new window's end.
					if(cs == null || latestReadingTimeStamp >= cs[1].getTimeInMillis()){ //Do the summarization whenever cs has not yet been set (this only happens the first time through) or when the newly read reading falls in a new time window.
						if(saveSummaryInWindowPlz != null && !saveSummaryInWindowPlz.isEmpty()){
							adapter.saveSummaryRecord(sensor.source.id,cs[1].getTimeInMillis(),saveSummaryInWindowPlz);
							saveSummaryInWindowPlz.clear();
						}
						cs = calculateCalendarWindowForTime(latestReadingTimeStamp);
					}
					// This check comes after the window switch, so a reading at or past the cutoff
					// still flushes the window before it. The reading itself is never added. Its
					// window is left for a later run, which picks it up from the newest stored
					// summary timestamp.
					if(latestReadingTimeStamp >= endTimeForReadings)
						break;
					
					ItsSensorRecord summaryRecord = adapter.makeRecordFromReading(latestTransientReading);
					
					if(saveSummaryInWindowPlz == null)
						saveSummaryInWindowPlz = new ArrayList<ItsSensorRecord>();
					saveSummaryInWindowPlz.add(summaryRecord);
				}
				
				//Insert a final record for the last window summarized for the current sensor.
				if(saveSummaryInWindowPlz != null && !saveSummaryInWindowPlz.isEmpty())
					adapter.saveSummaryRecord(sensor.source.id,cs[1].getTimeInMillis(),saveSummaryInWindowPlz);
			}
		} catch(Exception e) {
			// An exception ends the run for the rest of this adapter's sensors. Windows not yet
			// saved are retried on the next run, from the newest stored summary.
			Log.error(LOG_ID, "exception rolling up fifteen minute reading summaries", e);
		}
	}
	
	private interface RecordAdapter
	{
		public int getSensorTypeValue();
		public long getMostRecentTimestamp(String sourceID); 
		/*
		 * Returned iterator returns transient data from the sensor specified in the sourceId, starting at startTimestamp,
		 * oldest first.
		 */
		public MorphiaIterator<? extends ItsSensorReading,? extends ItsSensorReading > getTransientIteratorOldestToNewest(String sourceID, long startTimestamp);
		public ItsSensorRecord makeRecordFromReading(ItsSensorReading transientReading);
		public void saveSummaryRecord(String sourceID, long ending_timestamp, List<? extends ItsSensorRecord> signatureData);
	}
	
	private RecordAdapter dopplerAdapter = new RecordAdapter(){
		public int getSensorTypeValue() {
			// The value passed to SmartzoneSensor.getSensors to choose which sensors this adapter
			// summarizes.
			return 0;
		}

		public long getMostRecentTimestamp(String sourceID){
			return DBDopplerRadarRecord.getMostRecentTimestamp(sourceID);
		}
		
		@Override
		public MorphiaIterator<? extends ItsSensorReading, ? extends ItsSensorReading> getTransientIteratorOldestToNewest(
				String sourceID, long startTimestamp) {
			return TransientDopplerRadarReading.getTransientIteratorOldestToNewest(sourceID, startTimestamp);
		}
		
		@Override
		public ItsSensorRecord makeRecordFromReading(ItsSensorReading genericReading) {
			ItsSensorRecord.PeriodicDopplerRadarRecord periodicRecord = new ItsSensorRecord.PeriodicDopplerRadarRecord();
			TransientDopplerRadarReading reading = (TransientDopplerRadarReading) genericReading;
			//What should be done about the stand_dev and sample count fields?
			{
				periodicRecord.a_avg = reading.average;
				periodicRecord.a_ct = reading.count; 
				periodicRecord.a_bq = reading.bottomQuartile;
				periodicRecord.a_tq = reading.topQuartile;
			}
			return periodicRecord;
		}
		
		// This unchecked cast holds only because makeRecordFromReading in this adapter builds
		// every list entry.
		private List<ItsSensorRecord.PeriodicDopplerRadarRecord> castData(List<? extends ItsSensorRecord> genericData) 
		{
			return (List<ItsSensorRecord.PeriodicDopplerRadarRecord>) genericData;
		}
		
		@Override
		public void saveSummaryRecord(String sourceID, long ending_timestamp, List<? extends ItsSensorRecord> signatureData) {
			ItsSensorRecord.PeriodicDopplerRadarRecord record =  new ItsSensorRecord.PeriodicDopplerRadarRecord();
			
			//First sum up the readings
			for (ItsSensorRecord.PeriodicDopplerRadarRecord samp : castData(signatureData) ) {
				record.a_avg += samp.a_avg;
				record.a_bq += samp.a_bq;
				record.a_ct += samp.a_ct;
				record.a_tq += samp.a_tq;
			}
			
			//Now divide by the number to get the average
			record.a_avg = record.a_avg/ signatureData.size();
			record.a_bq  = record.a_bq / signatureData.size();
			record.a_tq  = record.a_tq / signatureData.size();
			record.a_ct  = record.a_ct / signatureData.size();
			
			//Now go through the samples again and subtract the average, then sum that squared difference.
			//You cannot combine this loop with the above loop because you cannot know the 'correct' units
			//around each piece of data until you've looped to get the average.
			for (ItsSensorRecord.PeriodicDopplerRadarRecord samp : castData(signatureData) ) {
				record.sd_avg += Math.pow((samp.a_avg - record.a_avg),2);
				record.sd_bq  += Math.pow((samp.a_bq - record.a_bq),2);
				record.sd_ct  += Math.pow((samp.a_ct - record.a_ct),2);
				record.sd_tq  += Math.pow((samp.a_tq - record.a_tq),2);
			}
			
			//Now divide sum of squared differences by number and take the square root and store
			record.sd_avg = Math.round(Math.sqrt((record.sd_avg)/signatureData.size())*100.0)/100.0;
			record.sd_bq  = Math.round(Math.sqrt((record.sd_bq )/signatureData.size())*100.0)/100.0;
			record.sd_ct  = Math.round(Math.sqrt((record.sd_ct )/signatureData.size())*100.0)/100.0;
			record.sd_tq  = Math.round(Math.sqrt((record.sd_tq )/signatureData.size())*100.0)/100.0;
			
			record.timestamp = ending_timestamp;
			record.n = signatureData.size(); 
			
			// Retention is 1825 days, which is 365 × 5.
			DBDopplerRadarRecord.storeRecord(ending_timestamp, sourceID, record, 1825); //Keep for 5 years (365*5)
		}
	};
	
	private RecordAdapter sideFireAdapter = new RecordAdapter(){
		public int getSensorTypeValue() {
			return 1;
		}

		public long getMostRecentTimestamp(String sourceID){
			return DBSidefireRadarRecord.getMostRecentTimestamp(sourceID);
		}
		
		@Override
		public MorphiaIterator<? extends ItsSensorReading, ? extends ItsSensorReading> getTransientIteratorOldestToNewest(
				String sourceID, long startTimestamp) {
			return TransientSidefireRadarReading.getTransientIteratorOldestToNewest(sourceID, startTimestamp);
		}
		
		@Override
		public ItsSensorRecord makeRecordFromReading(ItsSensorReading genericReading) {
			ItsSensorRecord.PeriodicSidefireRadarRecord periodicRecord = new ItsSensorRecord.PeriodicSidefireRadarRecord();
			TransientSidefireRadarReading reading = (TransientSidefireRadarReading) genericReading;
			//What should be done about the stand_dev and sample count fields?
			{
				for (TransientSidefireRadarReading.Lane l : reading.lanes) {
					ItsSensorRecord.PeriodicSidefireRadarRecord.Lane periodicLane = new ItsSensorRecord.PeriodicSidefireRadarRecord.Lane();
					
					periodicLane.a_85 = l.speed_85;
					periodicLane.a_avg = l.speed_avg;
					periodicLane.a_c1 = l.c1count;
					periodicLane.a_c2 = l.c2count;
					periodicLane.a_c3 = l.c3count;
					periodicLane.a_c4 = l.c4count;
					periodicLane.a_gap = l.gap;
					periodicLane.a_occ = l.occupancy;
					periodicLane.a_vol = l.volume;
					periodicLane.lane_num = l.num;
					
					periodicRecord.lanes.add(periodicLane);
				}
			}
			return periodicRecord;
		}
		
		private List<ItsSensorRecord.PeriodicSidefireRadarRecord> castData(List<? extends ItsSensorRecord> genericData) 
		{
			return (List<ItsSensorRecord.PeriodicSidefireRadarRecord>) genericData;
		}
		
		@Override
		public void saveSummaryRecord(final String sourceID, final long ending_timestamp, List<? extends ItsSensorRecord> samples) {
			// Lanes are merged across samples by lane_num. Example: samples with lanes 1 and 2 and
			// then lane 1 alone produce two summary lanes.
			Map<Integer,ItsSensorRecord.PeriodicSidefireRadarRecord.Lane> tempRecordLaneMap = new HashMap<Integer,ItsSensorRecord.PeriodicSidefireRadarRecord.Lane>();
			Map<Integer,Integer> laneSampleCounts = new HashMap<Integer,Integer>(); // samples that hold each lane
			
			//First sum up the readings
			for (ItsSensorRecord.PeriodicSidefireRadarRecord samp : castData(samples) ) {
				for (ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l : samp.lanes){
					ItsSensorRecord.PeriodicSidefireRadarRecord.Lane temp_lane = tempRecordLaneMap.get(l.lane_num);
					if(temp_lane == null){
						temp_lane = new ItsSensorRecord.PeriodicSidefireRadarRecord.Lane();
						temp_lane.lane_num = l.lane_num;
						tempRecordLaneMap.put(l.lane_num, temp_lane);
					}
					
					laneSampleCounts.merge(l.lane_num, 1, Integer::sum);
					temp_lane.a_avg += l.a_avg;
					temp_lane.a_85 += l.a_85;
					temp_lane.a_c1 += l.a_c1;
					temp_lane.a_c2 += l.a_c2;
					temp_lane.a_c3 += l.a_c3;
					temp_lane.a_c4 += l.a_c4;
					temp_lane.a_gap += l.a_gap;
					temp_lane.a_occ += l.a_occ;
					temp_lane.a_vol += l.a_vol;
				}
			}
			
			//Now divide by the number of samples that hold the lane to get the average
			for (ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l : tempRecordLaneMap.values()) {
				int count = laneSampleCounts.get(l.lane_num);
				l.a_avg = l.a_avg/ count;
				l.a_85 = l.a_85 /count;
				l.a_c1 = l.a_c1 /count;
				l.a_c2 = l.a_c2 /count;
				l.a_c3 = l.a_c3 /count;
				l.a_c4 = l.a_c4 /count;
				l.a_gap = l.a_gap / count; 
				l.a_occ = l.a_occ / count;
				l.a_vol = l.a_vol / count;
			}
			
			//Now go through the samples again and subtract the average, then sum that squared difference.
			//You cannot combine this loop with the above loop because you cannot know the 'correct' units
			//around each piece of data until you've looped to get the average.
			for (ItsSensorRecord.PeriodicSidefireRadarRecord samp : castData(samples)) {
				for (ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l : samp.lanes){
					// Never null, because the first pass created a map entry for every lane_num in
					// these same samples.
					ItsSensorRecord.PeriodicSidefireRadarRecord.Lane temp_lane = tempRecordLaneMap.get(l.lane_num);
					temp_lane.sd_avg += Math.pow((l.a_avg - temp_lane.a_avg),2);
					temp_lane.sd_85 += Math.pow((l.a_85 - temp_lane.a_85),2);
					temp_lane.sd_c1 += Math.pow((l.a_c1 - temp_lane.a_c1),2);
					temp_lane.sd_c2 += Math.pow((l.a_c2 - temp_lane.a_c2),2);
					temp_lane.sd_c3 += Math.pow((l.a_c3 - temp_lane.a_c3),2);
					temp_lane.sd_c4 += Math.pow((l.a_c4 - temp_lane.a_c4),2);
					temp_lane.sd_gap += Math.pow((l.a_gap - temp_lane.a_gap),2);
					temp_lane.sd_occ += Math.pow((l.a_occ - temp_lane.a_occ),2);
					temp_lane.sd_vol += Math.pow((l.a_vol - temp_lane.a_vol),2);
				}
			}
			
			//Now divide sum of squared differences by number and take the square root and store
			for (ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l : tempRecordLaneMap.values()) {
				// This lookup returns l itself, since l comes from the same map.
				ItsSensorRecord.PeriodicSidefireRadarRecord.Lane temp_lane = tempRecordLaneMap.get(l.lane_num);
				int count = laneSampleCounts.get(l.lane_num);
				temp_lane.sd_avg = Math.round(Math.sqrt((temp_lane.sd_avg)/count)*100.0)/100.0;
				temp_lane.sd_85  = Math.round(Math.sqrt((temp_lane.sd_85 )/count)*100.0)/100.0;
				temp_lane.sd_c1  = Math.round(Math.sqrt((temp_lane.sd_c1 )/count)*100.0)/100.0;
				temp_lane.sd_c2  = Math.round(Math.sqrt((temp_lane.sd_c2 )/count)*100.0)/100.0;
				temp_lane.sd_c3  = Math.round(Math.sqrt((temp_lane.sd_c3 )/count)*100.0)/100.0;
				temp_lane.sd_c4  = Math.round(Math.sqrt((temp_lane.sd_c4 )/count)*100.0)/100.0;
				temp_lane.sd_gap = Math.round(Math.sqrt((temp_lane.sd_gap)/count)*100.0)/100.0;
				temp_lane.sd_occ = Math.round(Math.sqrt((temp_lane.sd_occ)/count)*100.0)/100.0;
				temp_lane.sd_vol = Math.round(Math.sqrt((temp_lane.sd_vol)/count)*100.0)/100.0;
			}
			
			ItsSensorRecord.PeriodicSidefireRadarRecord record =  new ItsSensorRecord.PeriodicSidefireRadarRecord();
			record.lanes.addAll(tempRecordLaneMap.values());
			// n counts samples, not lanes.
			record.n = samples.size();
			record.timestamp = ending_timestamp;
			
			DBSidefireRadarRecord.storeRecord(ending_timestamp, sourceID, record, 1825); //Keep for 5 years (365*5)
		}
	};
	
	private RecordAdapter bluetoothAdapter = new RecordAdapter(){
		public int getSensorTypeValue() {
			return 2;
		}

		public long getMostRecentTimestamp(String sourceID){
			return DBTravelTimeRecord.getMostRecentTimestamp(sourceID);
		}
		
		@Override
		public MorphiaIterator<? extends ItsSensorReading, ? extends ItsSensorReading> getTransientIteratorOldestToNewest(
				String sourceID, long startTimestamp) {
			return TransientTravelTimeReading.getTransientIteratorOldestToNewest(sourceID, startTimestamp);
		}
		
		@Override
		public ItsSensorRecord makeRecordFromReading(ItsSensorReading genericReading) {
			ItsSensorRecord.PeriodicTravelTimeRecord periodicRecord = new ItsSensorRecord.PeriodicTravelTimeRecord();
			TransientTravelTimeReading reading = (TransientTravelTimeReading) genericReading;
			//What should be done about the stand_dev and sample count fields?
			{
				periodicRecord.a_avg = reading.speedKPH;
				periodicRecord.a_t = reading.travelTime; 
			}
			return periodicRecord;
		}
		
		private List<ItsSensorRecord.PeriodicTravelTimeRecord> castData(List<? extends ItsSensorRecord> genericData) 
		{
			return (List<ItsSensorRecord.PeriodicTravelTimeRecord>) genericData;
		}
		
		@Override 
		public void saveSummaryRecord(String sourceID, long ending_timestamp, List<? extends ItsSensorRecord> signatureData) {
			ItsSensorRecord.PeriodicTravelTimeRecord record =  new ItsSensorRecord.PeriodicTravelTimeRecord();
			// The fields default to -1, so start the sums at 0 (else the sd sum can go negative: NaN).
			record.a_avg = 0; record.a_t = 0; record.sd_avg = 0; record.sd_t = 0;
			
			//First sum up the readings
			for (ItsSensorRecord.PeriodicTravelTimeRecord samp : castData(signatureData) ) {
				record.a_avg += samp.a_avg;
				record.a_t += samp.a_t;
			}
			
			//Now divide by the number to get the average
			record.a_avg = record.a_avg/signatureData.size();
			// The double cast makes this a fractional division whatever the type of a_t.
			record.a_t = (record.a_t)/(double)signatureData.size();
			
			//Now go through the samples again and subtract the average, then sum that squared difference.
			//You cannot combine this loop with the above loop because you cannot know the 'correct' units
			//around each piece of data until you've looped to get the average.
			for (ItsSensorRecord.PeriodicTravelTimeRecord samp : castData(signatureData) ) {
				record.sd_avg += Math.pow((samp.a_avg - record.a_avg),2);
				record.sd_t += Math.pow((samp.a_t - record.a_t),2);
			}
			
			//Now divide sum of squared differences by number and take the square root and store
			record.sd_avg = Math.round(Math.sqrt(record.sd_avg/signatureData.size())*100.0)/100.0;
			record.sd_t = Math.round(Math.sqrt(record.sd_t/signatureData.size())*100.0)/100.0;
			
			record.timestamp = ending_timestamp;
			record.n = signatureData.size(); 
			
			DBTravelTimeRecord.storeRecord(ending_timestamp, sourceID, record, 1825); //Keep for 5 years (365*5)
		}
	};
	
	private RecordAdapter trafficServiceAdapter = new RecordAdapter() {
		
		@Override
		public int getSensorTypeValue() {
			// The type value 3 is not handled by any adapter in this class.
			return 4;
		}
		
		@Override
		public long getMostRecentTimestamp(String sourceID) {
			return DBTrafficServiceRecord.getMostRecentTimestamp(sourceID);
		}
		
		@Override
		public MorphiaIterator<? extends ItsSensorReading, ? extends ItsSensorReading> getTransientIteratorOldestToNewest(
				String sourceID, long startTimestamp) {
			return TransientTrafficAwareRouteServiceReading.getTransientIteratorOldestToNewest(sourceID, startTimestamp);
		}
		
		@Override
		public ItsSensorRecord makeRecordFromReading(ItsSensorReading genericReading) {
			ItsSensorRecord.PeriodicTrafficServiceRecord record = new ItsSensorRecord.PeriodicTrafficServiceRecord();
			TransientTrafficAwareRouteServiceReading reading = (TransientTrafficAwareRouteServiceReading)genericReading;
			
			record.a_averageSpeed = reading.averageSpeed;
			record.a_trafficTime = reading.travelTime;
			record.a_distance = reading.distance;
			record.a_baseSpeed = reading.baseAverageSpeed;
			record.a_baseTime = reading.baseTravelTime;
			
			return record;
		}
		
		private List<ItsSensorRecord.PeriodicTrafficServiceRecord> castData(List<? extends ItsSensorRecord> genericData){
			return (List<ItsSensorRecord.PeriodicTrafficServiceRecord>)genericData;
		}
		
		@Override
		public void saveSummaryRecord(String sourceID, long endingTimeStamp, List<? extends ItsSensorRecord> signatureData) {
			ItsSensorRecord.PeriodicTrafficServiceRecord record = new ItsSensorRecord.PeriodicTrafficServiceRecord();
			
			//Sum up the readings.
			for(ItsSensorRecord.PeriodicTrafficServiceRecord samp : castData(signatureData)){
				record.a_averageSpeed += samp.a_averageSpeed;
				record.a_baseSpeed += samp.a_baseSpeed;
				record.a_baseTime += samp.a_baseTime;
				record.a_distance += samp.a_distance;
				record.a_trafficTime += samp.a_trafficTime;
			}
			
			//Divide by the number to get the average
			record.a_averageSpeed /= (double)signatureData.size();
			record.a_baseSpeed /= (double)signatureData.size();
			record.a_baseTime /= (double)signatureData.size();
			record.a_distance /= (double)signatureData.size();
			record.a_trafficTime /= (double)signatureData.size();
			
			//Now subtract the average from each data point and sum the squared differences to calculate the standard deviation.
			for(ItsSensorRecord.PeriodicTrafficServiceRecord samp : castData(signatureData)){
				record.sd_averageSpeed += Math.pow((samp.a_averageSpeed - record.a_averageSpeed), 2);
				record.sd_baseSpeed += Math.pow((samp.a_baseSpeed - record.a_baseSpeed), 2);
				record.sd_baseTime += Math.pow((samp.a_baseTime - record.a_baseTime), 2);
				record.sd_distance += Math.pow((samp.a_distance - record.a_distance), 2);
				record.sd_trafficTime += Math.pow((samp.a_trafficTime - record.a_trafficTime), 2);
			}
			
			//Now divide sum of the squared differences by number and take the square root to store them. 
			record.sd_averageSpeed = Math.round(Math.sqrt(record.sd_averageSpeed/signatureData.size())*100.0)/100.0;
			record.sd_baseSpeed = Math.round(Math.sqrt(record.sd_baseSpeed/signatureData.size())*100.0)/100.0;
			record.sd_baseTime = Math.round(Math.sqrt(record.sd_baseTime/signatureData.size())*100.0)/100.0;
			record.sd_distance = Math.round(Math.sqrt(record.sd_distance/signatureData.size())*100.0)/100.0;
			record.sd_trafficTime = Math.round(Math.sqrt(record.sd_trafficTime/signatureData.size())*100.0)/100.0;
			
			record.timestamp = endingTimeStamp;
			record.n = signatureData.size();
			
			DBTrafficServiceRecord.storeRecord(endingTimeStamp, sourceID, record, 1825); //Keep for 5 years (365*5)
		}
	};
	
	/**
	 * 
	 * @param time in milliseconds
	 * @return A calendar array where index 0 is the start of the quarter hour that time falls in, and index 1 is 15 minutes later.
	 */
	private static Calendar[] calculateCalendarWindowForTime(long time)
	{
		Calendar[] cs = new Calendar[]{Calendar.getInstance(),Calendar.getInstance()};
		cs[0].setTimeInMillis(time);
		cs[0].set(Calendar.MILLISECOND, 0);
		cs[0].set(Calendar.SECOND, 0);
		// Minutes are floored to the quarter hour, for example 37 becomes 30. Seconds and
		// milliseconds are already cleared, so cs[0] is exact.
		cs[0].set(Calendar.MINUTE,   (cs[0].get(Calendar.MINUTE)/15)*15);

		cs[1].setTimeInMillis(cs[0].getTimeInMillis());
		// The end is exclusive: a reading exactly at cs[1] belongs to the next window.
		cs[1].add(Calendar.MINUTE, 15);
		
		return cs;
	}
	
	/**
	 * 
	 * @param t in milliseconds
	 * @return t, but offset to be the value of the closest quarter hour.
	 */
	private static long snapToClosestQuarterHour(long t){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(t);
		
		int passedMinute = cal.get(Calendar.MINUTE);
		
		int closestQuarterHourIncrement = 0;
				
		// Example: minute 52 moves back 7 to 45, and minute 53 moves forward 7 to the next hour.
		// Minutes 8 to 22 go to 15, and 23 to 32 go to 30.
		if(passedMinute > 52)
			closestQuarterHourIncrement = 60 - passedMinute;
		else if (passedMinute < 8)
			closestQuarterHourIncrement = - passedMinute;
		else if (passedMinute < 23)
			closestQuarterHourIncrement = 15 - passedMinute;
		else if (passedMinute < 33)
			closestQuarterHourIncrement = 30 - passedMinute;
		else 
			closestQuarterHourIncrement = 45 - passedMinute;
		
		// Seconds and milliseconds are left unchanged, so the result is on the quarter-hour minute
		// but not on an exact boundary.
		cal.add(Calendar.MINUTE, closestQuarterHourIncrement);
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Shifts both calendars in place, so the caller's array is changed.
	 */
	private static void moveToPreviousWindow(Calendar[] cs){
		cs[0].add(Calendar.MINUTE, -15);
		cs[1].add(Calendar.MINUTE, -15);
	}
}
