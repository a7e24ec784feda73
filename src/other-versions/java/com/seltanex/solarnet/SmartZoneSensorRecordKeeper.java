/*
 * Runs a background loop that wakes at each quarter-hour boundary and condenses the last fifteen
 * minutes of transient readings into one stored summary record per sensor source, for doppler
 * radar, sidefire radar and travel-time sensors. start launches the thread, and recordKeeper
 * computes one window and passes it to the three store methods in turn. Each store method loads
 * its sensor list and every reading in the window once. Then, for each distinct source owned by a
 * local organization, it picks out that source's readings. It computes truncated integer means and
 * population standard deviations rounded to two decimals, and writes a record stamped with the
 * window's end time.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.SmartzoneSensor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class SmartZoneSensorRecordKeeper
{
    private final boolean debug = true;
    
    private static final String LOG_ID = "SmartZoneSensorRecordKeeper";
    
    /**
     * Returns as soon as the thread is started. Each call starts another endless loop, and each
     * loop writes its own records at every boundary.
     */
    public void start()
    {
        new Thread() {
            public void run() 
            {
                // The loop has no exit. Each pass sleeps until the next quarter hour before
                // running a summary, so the first summary comes at the first boundary after start,
                // not at start.
                while (true)
                {
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    // Rounds up to the next multiple of 15 minutes. At 10:07:42 the minute is 7,
                    // mod is 7, and 8 minutes are added, so after zeroing the seconds the target
                    // is 10:15:00. At 10:15:xx mod is 0 and 15 are added, so the target is
                    // 10:30:00 and never the current boundary.
                    int unrounded_minutes = calendar.get(Calendar.MINUTE);
                    int mod = unrounded_minutes % 15;
                    int minutes_to_add = 15 - mod;

                    // Calendar.add carries into the hour and day, so 23:52 plus 8 minutes becomes
                    // 00:00 of the next day.
                    calendar.add(Calendar.MINUTE, minutes_to_add);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    try
                    {
                        // Can be slightly off if the clock moves between reading the Calendar and
                        // this call. A negative value is clamped to zero, since Thread.sleep
                        // rejects it.
                        long duration = calendar.getTimeInMillis() - System.currentTimeMillis();
                        Thread.sleep(Math.max(0, duration));
                    }
                    catch (InterruptedException e) { }

                    // Any exception that escapes a pass is logged here, and the loop goes on to
                    // the next boundary. The store methods already catch per sensor, so this
                    // mostly sees failures from the sensor or reading queries.
                    try
                    {
                        recordKeeper();
                    }
                    catch (Exception e)
                    {
                        Log.error(LOG_ID, "periodic summary failed", e);
                    }
                }
            }
        }.start();
    }
    
    public void recordKeeper()
    {
        Log.info(LOG_ID, "Running the periodic summary record keeper...");
        
        // The window is the 900000 ms before the moment the pass begins. Since the thread wakes at
        // a boundary, it roughly covers the quarter hour just ended.
        long stopDate = System.currentTimeMillis();
        long startDate = stopDate - (15 * 60 * 1000);
        
        // All three calls get the same stopDate, so the doppler, sidefire and travel-time records
        // from one pass share one timestamp.
        storeDopplerRecords(startDate, stopDate);
        storeSidefireRecords(startDate, stopDate);
        storeBluetoothRecords(startDate, stopDate);
        
        Log.info(LOG_ID, "Finished running the periodic summary record keeper...");
    }
    
    public void storeDopplerRecords(long startDate, long stopDate)
    {
        // sensor type 0: doppler radar
        SmartzoneSensor [] sensors = SmartzoneSensor.getSensors(0);
        // Holds the source ids already handled in this pass, so when several sensors point at one
        // source, only the first produces a record. An id is added before the organization check,
        // so if the first sensor's organization is not local, later sensors on that source are
        // skipped too.
        HashSet <String> stored_ids = new HashSet <String> (sensors.length);

        // Every doppler reading in the window is fetched once, and each source then scans this
        // whole array for its own entries.
        TransientDopplerRadarReading[] query = TransientDopplerRadarReading.getRange(startDate, stopDate);

        for (SmartzoneSensor sensor: SmartzoneSensor.getSensors(0))
        {
            // The try wraps one sensor, so an exception is logged with that sensor's toString and
            // the next sensor is still processed.
            try
            {
                if (sensor.source != null && !stored_ids.contains(sensor.source.id))
                {
                    stored_ids.add(sensor.source.id);

                    Organization org = SolarNetServer.getOrganizationById(sensor.organizationID);

                    // Sources whose organization is not local are passed over without any log
                    // line.
                    if (SolarNetServer.solarnetCollaborator.isOrganizationLocal(org))
                    {
                        ArrayList <TransientDopplerRadarReading> readings = new ArrayList <TransientDopplerRadarReading> ();


                        for (TransientDopplerRadarReading r: query)
                        {

                            // A reading with a null unitID matches no source and is never
                            // summarized.
                            if (r.unitID != null && r.unitID.equals(sensor.source.id))
                            {
                                readings.add(r);
                            }
                        }

                        // A record is written only when at least one reading matched, which also
                        // keeps n above zero for the divisions below.
                        if (readings.size() > 0)
                        {
                            int n = readings.size();

                            Log.info(LOG_ID, "Going to summarize %d readings for %s", n, sensor.source.name);

                            ItsSensorRecord.PeriodicDopplerRadarRecord record = new ItsSensorRecord.PeriodicDopplerRadarRecord();

                            // n is the number of readings that went into this record.
                            record.n = n;

                            // The sums are ints and the means use integer division, so they
                            // truncate. Averages of 50, 51, 52 and 52 sum to 205, and 205 / 4
                            // stores 51.
                            int a_avg = 0;
                            int a_bq  = 0;
                            int a_tq  = 0;
                            int a_ct  = 0;

                            for (TransientDopplerRadarReading reading: readings)
                            {
                                a_avg += reading.average;
                                a_bq  += reading.bottomQuartile;
                                a_tq  += reading.topQuartile;
                                a_ct  += reading.count;
                            }

                            record.a_avg = a_avg / n;
                            record.a_bq  = a_bq  / n;
                            record.a_tq  = a_tq  / n;
                            record.a_ct  = a_ct  / n;

                            // In that example the deviations from 51 are -1, 0, 1 and 1, and their
                            // squares sum to 3. Then 3 / 4 is 0.75, its square root is 0.866, and
                            // rounding to hundredths stores 0.87.
                            double sd_avg = 0;
                            double sd_bq  = 0;
                            double sd_tq  = 0;
                            double sd_ct  = 0;

                            for (TransientDopplerRadarReading reading: readings)
                            {
                                // a_avg still holds the sum here, so a_avg / n is the truncated
                                // mean. The squared terms are summed as doubles.
                                sd_avg += Math.pow(reading.average        - a_avg / n, 2);
                                sd_bq  += Math.pow(reading.bottomQuartile - a_bq  / n, 2);
                                sd_tq  += Math.pow(reading.topQuartile    - a_tq  / n, 2);
                                sd_ct  += Math.pow(reading.count          - a_ct  / n, 2);
                            }

                            // sd_avg / n is floating-point division before sqrt. The result is the
                            // population standard deviation rounded to 2 decimals: a sum of 10
                            // over n = 4 gives sqrt(2.5) = 1.58.
                            record.sd_avg = Math.round(Math.sqrt(sd_avg / n) * 100) / 100.0;
                            record.sd_bq  = Math.round(Math.sqrt(sd_bq  / n) * 100) / 100.0;
                            record.sd_tq  = Math.round(Math.sqrt(sd_tq  / n) * 100) / 100.0;
                            record.sd_ct  = Math.round(Math.sqrt(sd_ct  / n) * 100) / 100.0;

                            // The record is keyed by the window end and the source id rather than
                            // the sensor's own id. All three store methods pass the same 5 * 365
                            // value as the last argument.
                            DBDopplerRadarRecord.storeRecord(stopDate, sensor.source.id, record, 5 * 365);
                        }
                        else
                        {
                            Log.info(LOG_ID, "no readings to summarize for %s", sensor.source.name);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(LOG_ID, sensor.toString(), e);
            }
        }
    }
    
    /**
     * Follows the doppler flow, but each sidefire reading carries a list of lanes. The record
     * holds one summary per lane instead of one set of figures for the whole sensor.
     */
    public void storeSidefireRecords(long startDate, long stopDate)
    {
        // sensor type 1: sidefire radar
        SmartzoneSensor [] sensors = SmartzoneSensor.getSensors(1);
        HashSet <String> stored_ids = new HashSet <String> (sensors.length);

        TransientSidefireRadarReading [] query = TransientSidefireRadarReading.getRange(startDate, stopDate);

        for (SmartzoneSensor sensor: SmartzoneSensor.getSensors(1))
        {
            try
            {
                if (sensor.source != null && !stored_ids.contains(sensor.source.id))
                {
                    stored_ids.add(sensor.source.id);

                    Organization org = SolarNetServer.getOrganizationById(sensor.organizationID);

                    if (SolarNetServer.solarnetCollaborator.isOrganizationLocal(org))
                    {
                        ArrayList <TransientSidefireRadarReading> readings = new ArrayList <TransientSidefireRadarReading> ();
        
        
                        for (TransientSidefireRadarReading r: query)
                        {
            
                            if (r.unitID != null && r.unitID.equals(sensor.source.id))
                            {
                                readings.add(r);
                            }
                        }
        
                        if (readings.size() > 0)
                        {
                            int n = readings.size();
        
                            Log.info(LOG_ID, "Going to summarize %d readings for %s", n, sensor.source.name);
        
                            // Gathers every lane number found in any of this source's readings, so
                            // a lane missing from some readings still gets a summary. Numbers
                            // repeated across readings collapse to one entry.
                            HashSet <Integer> lane_numbers = new HashSet <Integer> ();
                            
                            for (TransientSidefireRadarReading reading: readings)
                            {
                                for (TransientSidefireRadarReading.Lane lane: reading.lanes)
                                {
                                    lane_numbers.add(lane.num);
                                }
                            }
                            
                            ItsSensorRecord.PeriodicSidefireRadarRecord record = new ItsSensorRecord.PeriodicSidefireRadarRecord();
        
                            // record.n counts readings for the whole source. The per-lane counts
                            // are used only as divisors and are not stored.
                            record.n = n;
        
                            ArrayList <ItsSensorRecord.PeriodicSidefireRadarRecord.Lane> lanes = new ArrayList <ItsSensorRecord.PeriodicSidefireRadarRecord.Lane> ();
        
                            // HashSet iteration order is unspecified, so the lane records are not
                            // necessarily in lane-number order.
                            for (int lane_num: lane_numbers)
                            {
                                ItsSensorRecord.PeriodicSidefireRadarRecord.Lane lane_record = new ItsSensorRecord.PeriodicSidefireRadarRecord.Lane();
                                
                                int a_avg = 0;
                                int a_85  = 0;
                                int a_vol = 0;
                                int a_occ = 0;
                                int a_gap = 0;
                                
                                int a_c1  = 0;
                                int a_c2  = 0;
                                int a_c3  = 0;
                                int a_c4  = 0;
                                // a_n counts the matching lane entries. It ends at least 1,
                                // because every number in lane_numbers came from an existing
                                // entry.
                                int a_n   = 0;
        
                                for (TransientSidefireRadarReading reading: readings)
                                {
                                    for (TransientSidefireRadarReading.Lane lane: reading.lanes)
                                    {
                                        if (lane.num == lane_num)
                                        {
                                            // If lane 2 appears in three of four readings with
                                            // volumes 10, 12 and 15, a_n ends at 3 and the stored
                                            // mean volume is 37 / 3 = 12.
                                            a_n++;
                                            a_avg += lane.speed_avg;
                                            a_85  += lane.speed_85;
                                            a_vol += lane.volume;
                                            a_occ += lane.occupancy;
                                            a_gap += lane.gap;
                                            a_c1  += lane.c1count;
                                            a_c2  += lane.c2count;
                                            a_c3  += lane.c3count;
                                            a_c4  += lane.c4count;
                                        }
                                    }
                                }
        
                                lane_record.lane_num = lane_num;
                                
                                // Divides by the number of readings that contain this lane, so a
                                // lane present in only some readings keeps its true mean.
                                lane_record.a_avg = a_avg / a_n;
                                lane_record.a_85  = a_85  / a_n;
                                lane_record.a_vol = a_vol  / a_n;
                                lane_record.a_occ = a_occ  / a_n;
                                lane_record.a_gap = a_gap  / a_n;
                                
                                lane_record.a_c1  = a_c1   / a_n;
                                lane_record.a_c2  = a_c2   / a_n;
                                lane_record.a_c3  = a_c3   / a_n;
                                lane_record.a_c4  = a_c4   / a_n;
        
                                double sd_avg = 0;
                                double sd_85  = 0;
                                double sd_vol = 0;
                                double sd_occ = 0;
                                double sd_gap = 0;
                                
                                double sd_c1  = 0;
                                double sd_c2  = 0;
                                double sd_c3  = 0;
                                double sd_c4  = 0;
        
                                for (TransientSidefireRadarReading reading: readings)
                                {
                                    for (TransientSidefireRadarReading.Lane lane: reading.lanes)
                                    {
                                        if (lane.num == lane_num)
                                        {
                                            // The same per-lane mean as above; the squared
                                            // terms are summed as doubles.
                                            sd_avg += Math.pow(lane.speed_avg - a_avg / a_n, 2);
                                            sd_85  += Math.pow(lane.speed_85  - a_85  / a_n, 2);
                                            sd_vol += Math.pow(lane.volume    - a_vol / a_n, 2);
                                            sd_occ += Math.pow(lane.occupancy - a_occ / a_n, 2);
                                            sd_gap += Math.pow(lane.gap       - a_gap / a_n, 2);
                                            sd_c1  += Math.pow(lane.c1count   - a_c1  / a_n, 2);
                                            sd_c2  += Math.pow(lane.c2count   - a_c2  / a_n, 2);
                                            sd_c3  += Math.pow(lane.c3count   - a_c3  / a_n, 2);
                                            sd_c4  += Math.pow(lane.c4count   - a_c4  / a_n, 2);                            
                                        }
                                    }
                                }
        
                                // Rounded as in the doppler record: population deviation over the
                                // a_n entries, kept to two decimals.
                                lane_record.sd_avg = Math.round(Math.sqrt(sd_avg / a_n) * 100) / 100.0;
                                lane_record.sd_85  = Math.round(Math.sqrt(sd_85  / a_n) * 100) / 100.0;
                                lane_record.sd_vol = Math.round(Math.sqrt(sd_vol / a_n) * 100) / 100.0;
                                lane_record.sd_occ = Math.round(Math.sqrt(sd_occ / a_n) * 100) / 100.0;
                                lane_record.sd_gap = Math.round(Math.sqrt(sd_gap / a_n) * 100) / 100.0;
                                lane_record.sd_c1  = Math.round(Math.sqrt(sd_c1  / a_n) * 100) / 100.0;
                                lane_record.sd_c2  = Math.round(Math.sqrt(sd_c2  / a_n) * 100) / 100.0;
                                lane_record.sd_c3  = Math.round(Math.sqrt(sd_c3  / a_n) * 100) / 100.0;
                                lane_record.sd_c4  = Math.round(Math.sqrt(sd_c4  / a_n) * 100) / 100.0;
                                
                                lanes.add(lane_record);
                            }
        
                            // The lane list is attached only after every lane in lane_numbers has
                            // its summary.
                            record.lanes = lanes;
        
                            // Stored like the doppler record, under the window end and the source
                            // id.
                            DBSidefireRadarRecord.storeRecord(stopDate, sensor.source.id, record, 5 * 365);
                        }
                        else
                        {
                            Log.info(LOG_ID, "no readings to summarize for %s", sensor.source.name);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(LOG_ID, sensor.toString(), e);
            }
        }
    }

    /**
     * Follows the same per-source flow, but readings are matched by a pair id instead of a unit
     * id. The record holds speed and travel-time figures.
     */
    public void storeBluetoothRecords(long startDate, long stopDate)
    {
        // sensor type 2: bluetooth travel time
        SmartzoneSensor [] sensors = SmartzoneSensor.getSensors(2);
        HashSet <String> stored_ids = new HashSet <String> (sensors.length);

        TransientTravelTimeReading [] query = TransientTravelTimeReading.getRange(startDate, stopDate);

        for (SmartzoneSensor sensor: SmartzoneSensor.getSensors(2))
        {
            try
            {
                if (sensor.source != null && !stored_ids.contains(sensor.source.id))
                {
                    stored_ids.add(sensor.source.id);

                    Organization org = SolarNetServer.getOrganizationById(sensor.organizationID);

                    if (SolarNetServer.solarnetCollaborator.isOrganizationLocal(org))
                    {
                        ArrayList <TransientTravelTimeReading> readings = new ArrayList <TransientTravelTimeReading> ();

                        for (TransientTravelTimeReading r: query)
                        {
                            // The id depends only on the sensor, so it has the same value on every
                            // iteration. With the "BlueTOAD-FTE-" prefix and more than 18
                            // characters, it is cut to its first 18: "BlueTOAD-FTE-12345-A"
                            // matches readings whose pairID is "BlueTOAD-FTE-12345". Any other id
                            // must equal the pairID exactly.
                            String pairID = sensor.source.id;
                            if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18)
                            {
                                pairID = pairID.substring(0, 18);
                            }
                            
                            if (r.pairID.equals(pairID))
                            {
                                readings.add(r);
                            }
                        }

                        if (readings.size() > 0)
                        {
                            int n = readings.size();
        
                            Log.info(LOG_ID, "Going to summarize %d readings for %s", n, sensor.source.name);
        
                            ItsSensorRecord.PeriodicTravelTimeRecord record = new ItsSensorRecord.PeriodicTravelTimeRecord();
        
                            record.n = n;
        
                            int a_avg = 0;
                            int a_t   = 0;
        
                            for (TransientTravelTimeReading reading: readings)
                            {
        
                                a_avg += reading.speedKPH;
                                a_t   += reading.travelTime;
        
                            }
                            
                            // Truncating integer means, as in the doppler record, of speedKPH and
                            // travelTime.
                            record.a_avg = a_avg / n;
                            record.a_t   = a_t   / n;
        
                            int sd_avg = 0;
                            int sd_t   = 0;
        
                            for (TransientTravelTimeReading reading: readings)
                            {
                                sd_avg += Math.pow(reading.speedKPH   - a_avg / n, 2);
                                sd_t   += Math.pow(reading.travelTime - a_t   / n, 2);
                            }
                            
                            record.sd_avg = Math.round(Math.sqrt(sd_avg / n) * 100) / 100.0;
                            record.sd_t   = Math.round(Math.sqrt(sd_t   / n) * 100) / 100.0;
        
                            // Stored under the full source id, not the shortened pair id used for
                            // matching.
                            DBTravelTimeRecord.storeRecord(stopDate, sensor.source.id, record, 5 * 365);
                        }
                        else
                        {
                            Log.info(LOG_ID, "no readings to summarize for %s", sensor.source.name);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(LOG_ID, sensor.toString(), e);
            }
        }
    }
}
