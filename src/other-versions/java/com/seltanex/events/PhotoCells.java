package com.seltanex.events;

import com.seltanex.controlconsole.Backlight;
import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.info.UnitPhotocellDatum;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.util.SchedulerProcess;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.Calendar;

/*******************************************************************************
 * Implements a Photocell DataSource.
 * Provides access to the onboard photocells.
 ******************************************************************************/
public class PhotoCells extends DataSource implements Runnable {

    public static final String SOURCE_ID = "PhotoCell";
    
    /**
     * The prefix used when reporting information to the log.
     */
    private static final String LOG_ID = "PHOTOCELL";

    /**
     * This is the EVENT_INFO_PACKET we send to the source daemon.
     * It handles only one data type for the moment.
     * Provides a stable number giving the ambient light outside the sign.
     */
    private final EventsEventDescriptionPacket EVENT_INFO_PACKET =
    new EventsEventDescriptionPacket(SOURCE_ID, "The raw photocell reading.", this);

    /**
     * This is the event packet we send to the sourcedaemon via the run() method.
     * (Prefab packets avoid the packet creation routines, saving us the large allocation.)
     */
    private final EventsEventPacket eventPacket =
        new EventsEventPacket(SOURCE_ID, -1, 0, 0, 120000);

    /**
     * The current reading from the photocells.
     */
    private final int[] cellData;

    /**
     * This holds the threads collecting photocell data.
     */
    private final DataCollecter[] cellCollecters;

    /**
     * Operating limits used to map the ambient reading onto display intensity; 1500..3775 gives
     * readingRange 2275 until setOperatingLimits changes them.
     */
    private int   maxReading = 3775;
    private int   minReading = 1500;
    /**
     * User limits come from the info protocol and are the baseline that automatic limit adjustment
     * widens from.
     */
    private int   userMaxReading = 3775;
    private int   userMinReading = 1500;
    private int   readingRange = maxReading - minReading;

    /**
     * A value of zero or more replaces the computed intensity on every display driver; any
     * negative value means use the photocells.
     */
    public volatile int displayIntensityOverride = -1;

    /**
     * The info protocol we get the photocell limits from.
     */
    private InfoProtocol infoProtocol = null;

    /**
     * The most recent set of raw readings we took.
     */
    private final int[] lastRawReadings;
    /**
     * Maximum of the latest raw readings across all cells, before the correction factor is
     * applied.
     */
    public volatile int lastRawReading = -1;
    
    /**
     * Stays false until the scheduler first calls run(); until then each collector drives the
     * display intensity itself.
     */
    private volatile boolean mainThreadRunning = false;

    /**
     * A factor we apply to correct the raw readings.
     */
    public volatile double correctionFactor = 1.0;

    /**
     * Whether we are choosing our limits automatically.
     */
    public volatile boolean automaticLimits = !"true".equals(InformationDaemon.getConfiguration("Photocell Limits Override")); 

    /**
     * The global automatic desired ambient light level observed by the sign.
     */
    public static volatile int ambientLightLevel = 3775;

    /**
     * Handles listening for any info packets.
     */
    public MyInfoPacketHandler infoPacketHandler = new MyInfoPacketHandler();
    
    /**
     * One slot per hour for a week (168 = 7 * 24); -1 marks an hour never recorded.
     */
    private volatile int    [] historicalData          = new int[168];
    private volatile int      historicalIndex        = 0;
    private volatile int      lastHistoryHour        = -1;
    private  final Calendar   historyCalendar        = Calendar.getInstance();
    private          long     nextRecordingTime      = 0;
    
    private final PhotocellEvent minEvent = new PhotocellEvent(8, -1);
    private final PhotocellEvent maxEvent = new PhotocellEvent(userMaxReading, -1);

    private final Object averageLock = new Object();
    private long totalLightLevelReadings = 0;
    private int lightLevelReadingCount = 0;
    private int lastReportedAmbientLightLevel;
    
    /**
     * Starts one collector thread per cell straight away, so readings accumulate before start() is
     * called. A cell whose collector fails to construct stays null and its cellData stays 0.
     */
    public PhotoCells(SourceDaemon2 sourceDaemon, int num_cells) {
        super(sourceDaemon);

        cellData = new int[num_cells];
        cellCollecters = new DataCollecter[num_cells];
        lastRawReadings = new int[num_cells];

        for (int i=0; i<num_cells; i++) {
            cellData[i] = 0;
            try {
                cellCollecters[i] = new DataCollecter(i);
                cellCollecters[i].start();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        for(int i=0; i < historicalData.length; i++) {
            historicalData[i] = -1;
        }
        
        // An empty setting keeps the factor at 1.0; an unparsable one is logged and also leaves
        // 1.0.
        String cf = InformationDaemon.getConfiguration("Photocell Offset");
        if (!"".equals(cf)) {
            try {
                correctionFactor = Double.parseDouble(cf);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Start the PhotoCell DataSource: connect to the source daemon and the
     * info protocol, then schedule run() periodically.
     */
    @Override
    public void start() {
        makeSourceDaemonConnection();
        makeConnections();
        // run() is scheduled every 3000 ms, while collectors sample every 2000 ms.
        SchedulerProcess schedulerProcess = new SchedulerProcess(3000, 0, true, this, "Photocell Data Source");
        DisplayController.processScheduler.addProcess(schedulerProcess);
    }

    /**
     * Returns the mean of readings since the last call, capped at 4096, and resets the
     * accumulators, so two callers would split the samples. With no samples the divisor is 1 and
     * the result is 0.
     */
    public int getAverageLightLevel() {
        synchronized (averageLock) {
            int result = Math.min(4096, (int)(totalLightLevelReadings / Math.max(1, lightLevelReadingCount)));
            totalLightLevelReadings = 0;
            lightLevelReadingCount = 0;
            return result;
        }
    }
    
    /**
     * Take the averaged readings from the DataCollecters, set the display
     * intensity and report the light level. Called periodically by the scheduler.
     */
    @Override
    public void run() {
        mainThreadRunning = true;

        try {
            // With two or more cells only the first two are compared here; getAmbientLightLevel
            // below considers every cell and clamps to the limits.
            ambientLightLevel = cellData.length > 1 ? Math.max(cellData[0], cellData[1]) : cellData[0]; 
            int intensity = getAmbientLightLevel();
            int displayIntensity;
            synchronized (this) {
                // Linear map of minReading..maxReading onto 0..255, e.g. 2637 with limits
                // 1500..3775 gives 255*1137/2275 = 127. Clamping keeps out-of-range readings
                // inside 0..255.
                displayIntensity = Math.min(255, Math.max(0, (255 * (intensity - minReading)) / readingRange));
            }
            
            if (displayIntensityOverride < 0) {
                for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                    driver.setDisplayIntensity(displayIntensity);
                }
            }
            else {
                for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                    driver.setDisplayIntensity(displayIntensityOverride);
                }
            }

            eventPacket.setEventValue( intensity );
            eventPacket.setTimeStamp( System.currentTimeMillis() );
            sendData(eventPacket);
            
            // Sends the level together with its change since the previous report; the first report
            // compares against 0.
            UnitDataTransmissionScheduler.queueDataForSending(new UnitPhotocellDatum(ambientLightLevel, Math.abs(ambientLightLevel - lastReportedAmbientLightLevel)));
            lastReportedAmbientLightLevel = ambientLightLevel;
            
            if(nextRecordingTime <= System.currentTimeMillis()) {
                try {
                    historyCalendar.setTimeInMillis(System.currentTimeMillis());
                    // Records only during minute 0 of an hour and once per hour; the 59-minute
                    // delay skips the checks until just before the next top of the hour. HOUR is
                    // the 12-hour field, so 1 AM and 1 PM share a value.
                    if(historyCalendar.get(Calendar.MINUTE) == 0 && historyCalendar.get(Calendar.HOUR) != lastHistoryHour)
                    {
                        //at the top of an hour and a new hour.
                        nextRecordingTime = System.currentTimeMillis() + 3540000;   //set recording time to 59 minutes from now
                        historicalData[historicalIndex++] = ambientLightLevel;
                        historicalIndex = historicalIndex % historicalData.length;
                        lastHistoryHour = historyCalendar.get(Calendar.HOUR);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Accumulates for getAverageLightLevel, which drains these totals under the same lock.
            synchronized (averageLock) {
                totalLightLevelReadings += ambientLightLevel;
                lightLevelReadingCount += 1;
            }

            adjustLimits(ambientLightLevel);
            // Backlight follows the level in 256-step bands, held to 2..10; e.g. 1500 >> 8 = 5.
            Backlight.setBacklightLevel(Math.max(Math.min(ambientLightLevel>>8, 10),2));
            
        }
        catch (Exception e) {
            Log.warn(LOG_ID, "PhotoCells.run: ignoring the following exception:", e);
        }
    }

    /**
     * 48 hourly means, two days, kept as a ring; slots not yet filled read 0.
     */
    private final int[] photocellHourlyAverages = new int[48]; // Array of hour averages.
    private int photocellHourlyAveragesIndex = 0;              // Our current index into photocellHourlyAverages.
    private int readingSum = 0;                                // The sum total of the photocell readings in the current hour.
    private int readingCount = 0;                              // The number of photocell readings we got this hour.
    private long hourStartTime = System.nanoTime();            // What time it was when we stored the first reading.
    
    private void adjustLimits(int reading) {
        readingSum += reading;
        readingCount += 1;
        
        // An hourly mean is stored only once an hour has passed and at least 5 samples exist; with
        // readings every 3 s an hour gives about 1200.
        if (readingCount >= 5 && System.nanoTime()-hourStartTime >= 3600000000000L) {
            // Its been 1 hour and we have enough samples.
            photocellHourlyAverages[photocellHourlyAveragesIndex] = readingSum / readingCount;
            photocellHourlyAveragesIndex = (photocellHourlyAveragesIndex + 1) % photocellHourlyAverages.length;
            
            readingCount = 0;
            readingSum = 0;
            hourStartTime = System.nanoTime();

            // Manual limits still record hourly means but leave the operating limits alone.
            if (!automaticLimits) return;

            // Finds the second-highest hourly mean, so one bright outlier hour cannot raise the
            // limit alone.
            int max=0, max2=0;

            for (int r: photocellHourlyAverages) {
                if (r > max) {
                    max2 = max;
                    max = r;
                }
                else if (r > max2) {
                    max2 = r;
                }
            }

            // If that value tops the user maximum by more than 50, both limits move up; e.g. max2
            // 4000 with user 1500..3775 gives diff 225 and limits 1612..3950. Within 50 nothing
            // changes.
            if (max2 > userMaxReading) {
                int diff = max2 - userMaxReading;
                
                if (diff > 50) {
                    setOperatingLimits(userMinReading + (diff/2), max2-50);
                }                    
            }
            else {
                setOperatingLimits(userMinReading, userMaxReading);
            }
        }
    }
    
    public void setOperatingLimits(int min, int max) {
        synchronized (this) {
            // Set the lowest value minReading will ever have to avoid a divide by zero error
            if (automaticLimits) {
                // Automatic mode caps the minimum at half the maximum so readingRange stays
                // positive whenever max is positive.
                minReading = Math.min(min, max >> 1);
                maxReading = max;
            }
            else {
                minReading = min;
                maxReading = max;
            }
            // Computed under the same lock the intensity calculations use, so they never see a
            // half-updated pair.
            readingRange = maxReading - minReading;
        }
    }
    

    public void setUserLimits(int min, int max) {
        Log.info("PHOTOCELL", "setUserLimits("+min+", "+max+")");
        // The limits are applied even when unchanged; only the event reset is skipped.
        boolean unchanged = (min == userMinReading && max == userMaxReading);
        userMinReading = min;
        userMaxReading = max;
        setOperatingLimits(min,max);

        if (unchanged) {
            // Nothing has changed.
            return;
        }
        
        // The reading have changed so re-report our min and max events.
        minEvent.value = min;
        minEvent.when = -1;
        maxEvent.value = max;
        maxEvent.when = -1;
    }


    /**
     * This class collects data over time to reduce the effects of noise
     * on the readings.
     *
     */
    class DataCollecter extends Thread {
        private final int whichCell;
        /**
         * 16-sample window: the & 0x0F wrap and the >> 4 divide both depend on this length.
         */
        private final int[] data = new int[16];
        private int  pos = 0;
        private int errors = 0;
        private int overflowErrors = 0;

        /**
         * Create a new DataCollecter for the given cell.
         *
         * @param whichCell The zero-based index of the photocell to collect data
         * from.
         */
        public DataCollecter(int whichCell) throws IOException {
            // Initialize the variables.
            this.whichCell = whichCell;
            for (int i=0; i<data.length; i++) {
                data[i] = 0;
            }
        }

        /**
         * Collect the data and perform averaging on it. The
         * averaging window is based on the length of the data array, so make
         * sure it is a power of two so that we avoid the expense of
         * divisions.
         */
        @Override
        public void run() {
            while (true) {
                try {
                    lastRawReadings[whichCell] = DisplayController.dc.adcReader.getPhotocell(whichCell);
                    // All collectors share one raw maximum, so every cell's window is fed the
                    // brightest cell's reading.
                    lastRawReading = Utilities.findMaximumValue(lastRawReadings);
                    
                    // Factor in any correction needed.
                    if (correctionFactor == 1.0) {
                        data[pos] = lastRawReading;
                    }
                    else {
                        // Correction is applied per sample before averaging; e.g. factor 1.1 turns
                        // 2000 into 2200.
                        data[pos] = (int)(correctionFactor * (double)lastRawReading);
                    }
                    
                    int last_adjusted_reading = data[pos];
                    pos = (pos + 1) & 0x0F;
    
                    int average;
                    // The configuration is read on every sample, so switching to instant takes
                    // effect without restart.
                    if ("instant".equals(InformationDaemon.getConfiguration("System Photocell Readings Average"))) {
                        average = last_adjusted_reading; // Use the latest reading without averaging.
                    }
                    else {
                        int sum = 0;
                        for (int d: data) {
                            sum += d;
                        }
                        // Mean of 16 samples; right after startup the zero-filled slots pull it
                        // low for up to 32 s.
                        average = sum >> 4;
                    }
        
                    cellData[whichCell] = average;

                    if (!mainThreadRunning) {
                        simulateMainThreadPriorToStartup(); 
                    }
                    
                    // Any successful read resets both error counters.
                    if (errors > 20 || overflowErrors > 20) {
                        System.out.println("Reseting the error count.");
                    }
                    errors = 0;
                    overflowErrors = 0;
                    
                }
                catch (Exception e) {
                    // This read error is treated as light beyond full scale and fed into the
                    // window as 0x1001.
                    if("Value too large for defined data type".equals(e.getMessage()))
                    {
                        // simulate a full-scale read
                        data[pos] = 0x1001;
                        pos = (pos + 1) & 0x0F;
                        int sum = 0;
                        for (int d: data) {
                            sum += d;
                        }
                        int average = sum >> 4;
                        cellData[whichCell] = average;
                        // Logs every 16th consecutive overflow rather than each one.
                        if (((++overflowErrors) & 0x0F) == 0) {
                            Log.warn(LOG_ID, "PhotoCells: There were " + overflowErrors + " sequential overflow errors that we handled.");
                        }
                    }
                    else {
                        // Ordinary read errors are counted silently until more than 32 occur in a
                        // row.
                        if (++errors > 32) {
                            Log.warn(LOG_ID, "Too many read errors! ("+errors+"): ", e);
                        }
                    }
                } 
                try {
                    // Samples every 2 s, so a full 16-slot window spans about 32 s.
                    Thread.sleep(2000);
                }
                catch(InterruptedException e)
                {
                    System.out.println("PhotoCells.DataCollector.run(): my sleep was interrupted!");
                }
                
            }
        }
    }
    
    private void simulateMainThreadPriorToStartup() {
        try {
            ambientLightLevel = cellData[0];
            int intensity = getAmbientLightLevel();
            int displayIntensity;
            synchronized (this) {
                // Unlike run() this result is not clamped; << 8 scales by 256, not 255.
                displayIntensity = ((intensity - minReading) << 8) / readingRange;
            }
            
            // Collectors may run before the display controller or its drivers exist.
            if (DisplayController.dc != null && DisplayController.dc.displayDrivers != null) {
                if (displayIntensityOverride < 0) {
                    for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                        driver.setDisplayIntensity(displayIntensity);
                    }
                }
                else {
                    for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                        driver.setDisplayIntensity(displayIntensityOverride);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void subscriptionPacket(EventsFilterPacket p) {
        // One subscription only; a later filter packet replaces the earlier ID.
        eventPacket.setSubscriptionID( p.getSubscriptionID() );
    }


    @Override
    public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}


    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}


    @Override
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h) {
        h.descriptionPacket(EVENT_INFO_PACKET);
    }


    public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol p) throws IOException {}


    public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol p) throws IOException {
        p.sendSourceDescription( SOURCE_ID, 0, 1, "" );
    }


    @Override
    public void connectionOpened() {}


    /**
     * The daemon asks this for the datapacket, but we don't actually have anything
     * in a poll-able data packet format.
     */
    @Override
    public synchronized EventsPacket getDataPacket(Argument arg) {
        // Photocell data is only pushed by run(); there is nothing to poll.
        return null;
    }
    
    private class MyInfoPacketHandler extends InfoPacketHandler {
        @Override
        public synchronized void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
            PhotoCells.this.setUserLimits(p.getMin(), p.getMax());
        }
    }
    
    private static class PhotocellEvent {
        int value;
        long when;
        
        public PhotocellEvent(int val, long time) {
            value = val;
            when = time;
        }
        
    }
    
    public String getHistoricalData() {
        StringBuffer b = new StringBuffer();
        // Walks the ring oldest to newest, skipping -1 slots. The slot at historicalIndex, the
        // next to be written, is never output.
        for(int i = (historicalIndex + 1) % historicalData.length; i != historicalIndex; i = (i + 1) % historicalData.length) {
            if(historicalData[i] != -1) {
                b.append(historicalData[i]);
                if((i + 1) % historicalData.length != historicalIndex) b.append(',');
            }
        }
        return b.toString();
    }

    private int getAmbientLightLevel() {
        // Starts at minReading, so the result always lies within minReading..maxReading.
        int val = minReading;
        for(int data : cellData) {
            val = Math.max(val,data);
        }
        return Math.min(val,maxReading);
    }

    public int getMinReading() {
        return minReading;
    }

    public int getMaxReading() {
        return maxReading;
    }
    
    
    public  boolean itIsNight() {
        // The absolute thresholds 500 and 4000 apply whatever limits are set.
        if(ambientLightLevel <= minReading || ambientLightLevel < 500)
            return true;
        return false;
    }
    
    public boolean itIsBrightDay() {
        if(ambientLightLevel >= maxReading || ambientLightLevel > 4000)
            return true;
        return false;
    }

    
    private void makeConnections() {
        if (infoProtocol == null) {
            infoProtocol = DisplayController.dc.informationProtocol;
            infoProtocol.addListener(infoPacketHandler);

            try {
                infoProtocol.getPhotocellLimits();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    
   /**
    * Returns all 48 slots oldest first, ending with the slot before the current index, the newest.
    */
   public int[] getHourlyAverages() {
        int[] ret = new int[photocellHourlyAverages.length];
        int newest = (photocellHourlyAveragesIndex + photocellHourlyAverages.length - 1) % photocellHourlyAverages.length;
        
        int pos = 0;
        for (int i = photocellHourlyAveragesIndex;
             i != newest;
             i = (i + 1) % photocellHourlyAverages.length) {
            try {
                ret[pos++] = photocellHourlyAverages[i];
            }
            catch (Exception|Error ex) {
                Log.error(LOG_ID, ex);
            }
            
        }
        try {
            ret[pos++] = photocellHourlyAverages[newest];
        }
        catch (Exception|Error ex) {
            Log.error(LOG_ID, ex);
        }

        return ret;
   }
}
