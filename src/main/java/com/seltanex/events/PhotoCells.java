/*
 * Turns photocell readings into display brightness and light-level reports. One DataCollecter
 * thread per channel samples the ADC every 2 s and keeps a 16-sample running average in cellData.
 * Until the scheduled run loop first executes, those threads also set the display intensity
 * themselves. Every pass, run takes the brighter of the first two channels as ambientLightLevel
 * and scales it between minReading and maxReading to a 0–255 intensity for all display drivers
 * unless overridden. It then sends that as an event and unit datum and feeds the hourly history
 * and the automatic limit adjustment. User limits arrive through the info protocol handler and are
 * applied through setOperatingLimits.
 */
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
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.util.SchedulerProcess;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.Calendar;

/**
 * Interrogates the photo cell receptor.
 */
public class PhotoCells extends DataSource implements Runnable {

    public static final String SOURCE_ID = "PhotoCell";
    private static final String LOG_ID = "PHOTOCELL";
    private final EventsEventDescriptionPacket EVENT_INFO_PACKET = new EventsEventDescriptionPacket(SOURCE_ID, "The raw photocell reading.", this);
    private final EventsEventPacket eventPacket = new EventsEventPacket(SOURCE_ID, -1, 0, 0, 120000);

    // averaged reading of each photocell channel
    private final int[] cellData;
    /**
     * One sampling thread per channel, indexed like cellData; a slot stays null if its constructor
     * throws.
     */
    private final DataCollecter[] cellCollecters;
    /**
     * Operating limits used for scaling; they start equal to the user limits and may be moved by
     * adjustLimits or setOperatingLimits.
     */
    private int maxReading = 3775;
    private int minReading = 1500;
    /**
     * User limits, set through setUserLimits; adjustLimits returns to these when the hourly peak
     * is not above userMaxReading.
     */
    private int userMaxReading = 3775;
    private int userMinReading = 1500;
    /**
     * Divisor for intensity scaling; recomputed only in setOperatingLimits, under the same lock
     * that run reads it with.
     */
    private int readingRange = maxReading - minReading;
    /**
     * Any non-negative value is sent to every display driver as-is in place of the computed
     * intensity; -1 disables the override.
     */
    public volatile int displayIntensityOverride = -1;
    private InfoProtocol infoProtocol = null;
    /**
     * Latest raw ADC value per channel, written by that channel's collector; left unchanged when a
     * read throws.
     */
    private final int[] lastRawReadings;
    public volatile int lastRawReading = -1;
    /**
     * Set once the scheduled main loop has run; until then the data collectors
     * set the display intensity themselves.
     */
    private volatile boolean mainThreadRunning = false;
    /**
     * Multiplier applied to the combined raw reading before it enters the averaging buffer.
     */
    public volatile double correctionFactor = 1.0d;
    /**
     * True unless the configuration value is exactly "true"; when false, adjustLimits still
     * records hourly averages but never moves the limits.
     */
    public volatile boolean automaticLimits = !"true".equals(InformationDaemon.getConfiguration("Photocell Limits Override"));
    /**
     * Static, so every instance shares it; run sets it from the first two channels and the
     * pre-startup path from channel 0 only.
     */
    public static volatile int ambientLightLevel = 3775;
    public MyInfoPacketHandler infoPacketHandler = new MyInfoPacketHandler();
    /**
     * 168 slots, one per hour of a week, filled as a ring by run; -1 marks a slot never written.
     */
    private volatile int[] historicalData = new int[24 * 7];
    private volatile int historicalIndex = 0;
    private volatile int lastHistoryHour = -1;
    private final Calendar historyCalendar = Calendar.getInstance();
    /**
     * Earliest wall-clock time the history check runs again; set 59 minutes ahead after each
     * recording.
     */
    private long nextRecordingTime = 0L;
    private final PhotocellEvent minEvent = new PhotocellEvent(8, -1L);
    private final PhotocellEvent maxEvent = new PhotocellEvent(userMaxReading, -1L);
    // Guards totalLightLevelReadings and lightLevelReadingCount, which are
    // updated together and reset when the average is read.
    private final Object averageLock = new Object();
    private long totalLightLevelReadings = 0;
    private int lightLevelReadingCount = 0;

    /**
     * Starts each channel's collector thread immediately, so sampling begins before start()
     * schedules run.
     */
    public PhotoCells(SourceDaemon2 manager, int numberOfChannels) {
        super(manager);

        cellData = new int[numberOfChannels];
        cellCollecters = new DataCollecter[numberOfChannels];
        lastRawReadings = new int[numberOfChannels];

        for (int x = 0; x < numberOfChannels; ++x) {
            cellData[x] = 0;

            try {
                cellCollecters[x] = new DataCollecter(x);
                cellCollecters[x].start();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        for (int x = 0; x < historicalData.length; ++x) {
            historicalData[x] = -1;
        }

        // A blank value keeps the factor at 1.0; null or unparsable text throws inside the try, is
        // printed, and also leaves 1.0.
        String cf = InformationDaemon.getConfiguration("Photocell Offset");

        if (!"".equals(cf)) {
            try {
                correctionFactor = Double.parseDouble(cf);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void start() {
        // Connections are made before scheduling so the first run can send data and the limits
        // request has already gone out.
        makeSourceDaemonConnection();
        makeConnections();

        // Hands run to the display controller's scheduler, passing LOOP_DELAY_MS.
        SchedulerProcess schedulerProcess = new SchedulerProcess(LOOP_DELAY_MS, 0, true, this, "Photocell Data Source");

        DisplayController.processScheduler.addProcess(schedulerProcess);
    }

    /**
     * Calculates the mean of the ambient light levels recorded since the last
     * call, then resets the accumulation.
     *
     * @return the mean light level, capped at 4096
     */
    public int getAverageLightLevel() {

        int result;

        synchronized (averageLock) {
            // Math.max guards the division: with no readings since the last call the result is 0.
            // Example: readings 3000 and 3100 give 6100 / 2 = 3050.
            result = (int) (totalLightLevelReadings / Math.max(1, lightLevelReadingCount));
            result = Math.min(4096, result);
            // setup for the next average calculation cycle
            totalLightLevelReadings = 0;
            lightLevelReadingCount = 0;
        }

        return result;
    }

    private static final int LOOP_DELAY_MS = 3000;

    /**
     * Scheduled every 3 seconds: updates the ambient light level and display
     * intensity, reports the reading, and records the historical data at the
     * top of each hour.
     */
    @Override
    public void run() {

        // Set first so the collectors stop driving the display once the scheduled loop exists,
        // even if this pass throws.
        mainThreadRunning = true;

        try {
            // Only the first two channels count here; with one channel, cellData[0] is used
            // directly.
            ambientLightLevel = (cellData.length > 1)
                    ? Math.max(cellData[0], cellData[1])
                    : cellData[0];

            // Clamped into [minReading, maxReading], so the scaled value below is 0 for any level
            // at or under minReading.
            int intensity = getAmbientLightLevel();

            int displayIntensity;

            synchronized (this) {
                // Linear scale to 0–255, clamped both ways. Example with limits 1500–3775 (range
                // 2275): intensity 2637 gives 255 × 1137 / 2275 = 127.
                displayIntensity = Math.min(
                        255,
                        Math.max(0, (255 * (intensity - minReading)) / readingRange)
                );
            }

            // Allow this to work on any number of attached displays.
            // Only allow adjustment if there has not been an override specified.
            if (displayIntensityOverride < 0) {
                for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                    driver.setDisplayIntensity(displayIntensity);
                }
            } else {
                for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                    driver.setDisplayIntensity(displayIntensityOverride);
                }
            }

            // The event carries the clamped intensity, not the raw ambient level.
            eventPacket.setEventValue(intensity);

            eventPacket.setTimeStamp(System.currentTimeMillis());

            sendData(eventPacket);

            //
            // Do unit data transmission.
            //
            UnitDataTransmissionScheduler.queueDataForSending(new UnitPhotocellDatum(ambientLightLevel, Math.abs(ambientLightLevel - lastReportedAmbientLightLevel)));
            // lastReportedAmbientLightLevel starts at 0, so the first datum reports a change equal
            // to the full level.
            lastReportedAmbientLightLevel = ambientLightLevel;

            ////////////////////////////////////////////////////////////////////
            /*
             * The historical record...
             */
            if (nextRecordingTime <= System.currentTimeMillis()) {
                try {
                    historyCalendar.setTimeInMillis(System.currentTimeMillis());

                    if (historyCalendar.get(Calendar.MINUTE) == 0 && historyCalendar.get(Calendar.HOUR) != lastHistoryHour) {
                        // Pushing the next check 59 minutes out skips the history test for most of
                        // the hour; lastHistoryHour stops a second record within minute 0, which
                        // the 3 s loop would otherwise reach about 20 times.
                        nextRecordingTime = System.currentTimeMillis() + 59 * 60 * 1000;

                        // Write then advance with wraparound, so historicalIndex always points at
                        // the next slot to overwrite.
                        historicalData[historicalIndex++] = ambientLightLevel;
                        historicalIndex %= historicalData.length;
                        lastHistoryHour = historyCalendar.get(Calendar.HOUR);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Accumulated under averageLock because getAverageLightLevel reads and resets both
            // fields from another caller.
            synchronized (averageLock) {
                totalLightLevelReadings += ambientLightLevel;
                lightLevelReadingCount++; // sensor reading count
            }

            adjustLimits(ambientLightLevel);

            // Shifting right by 8 divides by 256, then the result is clamped to 2–10. Example:
            // 1500 >> 8 = 5; 300 gives 1, raised to 2; 3000 gives 11, lowered to 10.
            Backlight.setBacklightLevel(Math.max(Math.min(ambientLightLevel >> 8, 10), 2)); // backlight level kept between 2 and 10
        } catch (Exception ex) {
            Log.warn(LOG_ID, "PhotoCells.run: ignoring the following exception:", ex);
        }
    }
    /**
     * Ring of 48 hourly means written by adjustLimits; slots never written stay 0.
     */
    private final int[] photocellHourlyAverages = new int[48];
    private int photocellHourlyAveragesIndex = 0;
    private int readingSum = 0;
    private int readingCount = 0;
    /**
     * System.nanoTime is monotonic, so wall-clock changes don't shorten or stretch the hour.
     */
    private long hourStartTime = System.nanoTime();

    /**
     * Called once per run pass. An hour closes only once it holds at least 5 readings and 3600 s
     * have elapsed; its integer mean goes into the hourly ring and the tally restarts. The limit
     * decision follows only when automaticLimits is on.
     */
    private void adjustLimits(int reading) {
        readingSum += reading;
        readingCount++;

        if (readingCount >= 5) {
            if (System.nanoTime() - hourStartTime >= 3600L * 1000000000L) {
                photocellHourlyAverages[photocellHourlyAveragesIndex] = readingSum / readingCount;
                photocellHourlyAveragesIndex = (photocellHourlyAveragesIndex + 1) % photocellHourlyAverages.length;
                readingCount = 0;
                readingSum = 0;
                hourStartTime = System.nanoTime();

                if (!automaticLimits) {
                    return; // automatic limits are off.  Don't fool with the
                    // limits at all.
                }

                // use the second highest hourly average so that a single
                // outlier is ignored
                int max = 0;
                int max2 = 0;
                // Tracks the top two values in one pass; a value equal to max lands in max2, so
                // two equal peaks both count. Unfilled slots are 0 and never win.
                for (int h : photocellHourlyAverages) {
                    if (h > max) {
                        max2 = max;
                        max = h;
                    } else if (h > max2)
                        max2 = h;
                }

                // Example with user limits 1500–3775: max2 3900 gives diff 125, so the limits
                // become 1562–3850, and the half-of-max cap of 1925 leaves 1562. A diff of 50 or
                // less keeps the current limits; max2 at or below 3775 restores the user limits.
                if (max2 > userMaxReading) {
                    int diff = max2 - userMaxReading;
                    if (diff > 50) {
                        setOperatingLimits(userMinReading + (diff / 2), max2 - 50);
                    }
                } else {
                    setOperatingLimits(userMinReading, userMaxReading);
                }
            }
        }
    }

    /**
     * In automatic mode the low limit never exceeds half the high one, e.g. (3000, 4000) becomes
     * 2000–4000. readingRange is a divisor in run, so equal limits make that pass throw, which
     * run's catch logs.
     */
    public void setOperatingLimits(int min, int max) {
        synchronized (this) {
            if (automaticLimits) {
                minReading = Math.min(min, max >> 1);
                maxReading = max;
            } else {
                minReading = min;
                maxReading = max;
            }
            readingRange = maxReading - minReading;
        }
    }

    /**
     * Stores the user limits and applies them at once as operating limits; in automatic mode the
     * low limit is still capped at half the high one.
     */
    public void setUserLimits(int min, int max) {
        Log.info(LOG_ID, "setUserLimits(" + min + ", " + max + ")");

        this.userMinReading = min;
        this.userMaxReading = max;
        setOperatingLimits(min, max);

        if (min == this.userMinReading && max == this.userMaxReading) {
            return;
        }

        minEvent.value = min;
        minEvent.when = -1;

        maxEvent.value = max;
        maxEvent.value = -1;

    }

    /**
     * Walks the ring from one past historicalIndex until it comes back round to historicalIndex,
     * skipping slots still at -1, and joins the values with commas.
     */
    public String getHistoricalData() {
        StringBuffer builder = new StringBuffer();

        for (int x = (historicalIndex + 1) % historicalData.length; x != historicalIndex; x = ((x + 1) % historicalData.length)) {
            if (historicalData[x] != -1) {
                builder.append(historicalData[x]);

                if (((x + 1) % historicalData.length) != historicalIndex) {
                    builder.append(',');
                }
            }
        }

        return builder.toString();
    }

    /**
     * Starting from minReading makes minReading the floor. Unlike run, this takes every channel,
     * not just the first two. Example with limits 1500–3775: cells {1200, 900} give 1500, {4000,
     * 2000} give 3775.
     */
    private int getAmbientLightLevel() {

        int val = minReading;
        for (int data : cellData) {
            val = Math.max(val, data);
        }

        return Math.min(val, maxReading); // cap at the upper limit
    }

    public int getMinReading() {
        return minReading;
    }

    public int getMaxReading() {
        return maxReading;
    }

    /**
     * Determines ambient light conditions to assist in the application of
     * automatic brightness adjustment rules.
     *
     * @return <code>true</code> when it is dark, and <code>false</code> at
     * all other times.
     */
    public boolean itIsNight() {
        // A level below 500 counts as night whatever minReading is.
        return ((ambientLightLevel <= minReading) || (ambientLightLevel < 500));
    }

    /**
     * Determines ambient light conditions to assist in the application of
     * automatic brightness adjustment rules.
     *
     * @return <code>true</code> when the light level is at or above the
     * upper limit, and <code>false</code> at all other times.
     */
    public boolean itIsBrightDay() {
        // A level above 4000 counts as bright day whatever maxReading is.
        return ((ambientLightLevel >= maxReading) || (ambientLightLevel > 4000));
    }

    private void makeConnections() {
        // The null check limits listener registration to the first call.
        if (infoProtocol == null) {
            infoProtocol = DisplayController.dc.informationProtocol;
            infoProtocol.addListener(infoPacketHandler);

            try {
                // Requests the stored limits; a setPhotocellLimits packet reaching
                // infoPacketHandler applies them through setUserLimits.
                infoProtocol.getPhotocellLimits();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /*
     * ---------------------EVENT PROTOCOL METHODS------------------------------
     */
    @Override
    public void subscriptionPacket(EventsFilterPacket subscriptionRequest) {
        // Process command packet
        eventPacket.setSubscriptionID(subscriptionRequest.getSubscriptionID());
    }

    @Override
    public void subscriptionPacket(EventsDataSourceSubscriptionPacket subscriptionRequest) {
    }

    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket subscription) {
    }

    @Override
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler packetHandler) {
        packetHandler.descriptionPacket(EVENT_INFO_PACKET);
    }

    public void sendSourceDescriptionsToSourceDaemon(
            DataSourceSourceDaemonProtocol sourceDaemonProtocol) throws IOException {
    }

    public void sendSourceDescriptionsToDisplayDriver(
            DataSourceSourceDaemonProtocol displayDriverProtocol) throws IOException {
        displayDriverProtocol.sendSourceDescription(SOURCE_ID, 0, 1, "");
    }

    @Override
    public void connectionOpened() {
    }

    /**
     * Returns null: this source delivers readings only through sendData in run.
     */
    @Override
    public synchronized EventsPacket getDataPacket(Argument argument) {
        return null;
    }

    /**
     * Samples one ADC channel every 2 s in an endless loop, keeps the last 16 adjusted values in a
     * circular buffer and publishes their mean to cellData[whichCell].
     */
    class DataCollecter extends Thread {

        private final int whichCell;
        private final int[] data = new int[16];
        private int pos = 0;
        private int errors = 0;
        private int overflowErrors = 0;

        public DataCollecter(int whichCell) throws IOException {

            this.whichCell = whichCell;

            for (int x = 0; x < 16; ++x) {
                data[x] = 0;
            }

        }

        @Override
        public void run() {

            while (true) {
                int last_adjusted_reading;

                try {
                    // The channel's own raw value is stored, but the value buffered below is
                    // derived by Utilities.findMaximumValue from all channels' latest raw
                    // readings.
                    lastRawReadings[whichCell] = DisplayController.dc.adcReader.getPhotocell(whichCell);

                    lastRawReading = Utilities.findMaximumValue(lastRawReadings);

                    // Skips the floating-point multiply when no correction is configured.
                    if (correctionFactor == 1.0d) {
                        last_adjusted_reading = data[pos] = lastRawReading;
                    } else {
                        last_adjusted_reading = data[pos] = (int) (correctionFactor * (double) lastRawReading);
                    }

                    // Masking with 0xF wraps 15 back to 0.
                    pos = (pos + 1) & 0xF; // circular buffer maintains 16 most
                    // recent samples

                    int average;
                    // The configuration is read on every sample, so a change takes effect on the
                    // next read; "instant" bypasses averaging, but the buffer is still filled.
                    if ("instant".equals(InformationDaemon.getConfiguration("System Photocell Readings Average"))) {
                        average = last_adjusted_reading;
                    } else {
                        int sum = 0;
                        for (int i : data) {
                            sum += i;
                        }

                        // Shifting right by 4 divides by 16. Slots start at 0, so early averages
                        // ramp up: four reads of 2000 give 8000 >> 4 = 500.
                        average = sum >> 4;
                    }

                    cellData[whichCell] = average;

                    // Until run has executed once, each sample also drives the display directly.
                    if (!mainThreadRunning) {
                        simulateMainThreadPriorToStartup();
                    }

                    // 0x14 is 20: the notice is printed only when a streak of more than 20
                    // failures ends in a successful read.
                    if ((errors > 0x14) || (overflowErrors > 0x14)) {
                        System.out.println("Reseting the error count.");
                    }

                    errors = 0; // a successful read resets the error counts
                    overflowErrors = 0;

                } catch (Exception ex) {

                    // Overflows are told apart from other read failures only by this exact
                    // exception message.
                    if (("Value too large for defined data type").equals(ex.getMessage())) {

                        // An overflow is not fatal; it is recorded as an
                        // over-range sample.

                        data[pos] = 4097; // marks a reading above the ADC range
                        pos = (pos + 1) & 0xF; // circular buffer maintains 16
                        // most recent samples

                        int sum = 0;
                        for (int i : data) {
                            sum += i;
                        }

                        // Always the 16-sample mean, even in "instant" mode.
                        int average = sum >> 4;

                        cellData[whichCell] = average;

                        // Logs on every 16th consecutive overflow (16, 32, …).
                        if (((++overflowErrors) & 0x0F) == 0) {
                            Log.warn(LOG_ID, "PhotoCells: There were "
                                    + overflowErrors
                                    + " sequential overflow errors that we handled.");
                        }

                    } else {
                        // Logs on the 31st consecutive error and every 32 after that (63, 95, …).
                        if (((++errors) & 0x1F) == 0x1F) {
                            Log.warn(LOG_ID, "Too many read errors! (" + errors + "): ", ex);
                        }
                    }
                }

                try {
                    // Interrupts are printed and ignored; the loop keeps sampling.
                    Thread.sleep(2000L);
                } catch (InterruptedException ex) {
                    System.out.println("PhotoCells.DataCollector.run(): my sleep was interrupted!");
                }
            }
        }
    }

    /**
     * Pre-startup version of run's display step. It uses channel 0 only, scales with a left shift
     * of 8 (×256), and sends no events or keeps any history or averages.
     */
    private void simulateMainThreadPriorToStartup() {
        try {
            ambientLightLevel = cellData[0];
            int intensity = getAmbientLightLevel();

            int displayIntensity;

            synchronized (this) {
                // Example with limits 1500–3775: intensity 2637 gives (1137 << 8) / 2275 = 127.
                displayIntensity = (((intensity - minReading) << 8) / readingRange);
            }

            // Returns quietly while the display controller or its driver list is not yet set up.
            if (DisplayController.dc == null || DisplayController.dc.displayDrivers == null) {
                return;
            }
            // Only allow adjustment if there has not been an override specified.
            if (displayIntensityOverride < 0) {
                for (DisplayDriver displayDriver : DisplayController.dc.displayDrivers) {
                    displayDriver.setDisplayIntensity(displayIntensity);
                }
            } else {
                for (DisplayDriver displayDriver : DisplayController.dc.displayDrivers) {
                    displayDriver.setDisplayIntensity(displayIntensityOverride);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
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

    private int lastReportedAmbientLightLevel;

    /**
     * Synchronizes on the handler itself; setOperatingLimits takes the PhotoCells lock separately.
     */
    private class MyInfoPacketHandler extends InfoPacketHandler {

        @Override
        public synchronized void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
            setUserLimits(p.getMin(), p.getMax());
        }
    }

    /**
     * Returns the hourly ring oldest first: the walk from the write index, the oldest slot, up to
     * the newest slot just before it, which comes last.
     */
    public int[] getHourlyAverages() {
        int[] ret = new int[photocellHourlyAverages.length];
        // The slot just before the write index, wrapping: index 0 gives 47.
        int newest = (photocellHourlyAveragesIndex + photocellHourlyAverages.length - 1) % photocellHourlyAverages.length;

        int pos = 0;
        // Example: index 2 copies slots 2–47, then 0, then the newest slot 1, giving all 48
        // values.
        for (int i = photocellHourlyAveragesIndex; i != newest; i = (i + 1) % photocellHourlyAverages.length) {
            try {
                ret[pos++] = photocellHourlyAverages[i];
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }

        try {
            ret[pos++] = photocellHourlyAverages[newest];
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }

        return ret;
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
        // Code for configuring the source goes here
    }
}
