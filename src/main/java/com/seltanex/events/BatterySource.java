/*
 * Samples the battery voltage on its own thread about every 5 seconds and turns the samples into a
 * filtered voltage, a power-source verdict (AC, solar or battery), a display power-save level,
 * daily night-time averages and events for subscribers. When the EmsReader inner thread has parsed
 * a packet within the last two minutes, its averaged EMS battery voltage replaces the ADC reading.
 * EmsReader reads framed packets from a local socket, keeps short rolling averages in volatile
 * fields that the main loop reads, and builds 15-minute and daily records that it saves to disk.
 * Daily averages live in a 90-slot ring; writers in this class update it under historicalLock, and
 * it is also appended to two log files. The constructor loads saved history and opens the EMS
 * socket, start() applies the configured power-save level and starts EmsReader, and run() is the
 * sampling loop.
 */
package com.seltanex.events;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.display.SolartechCRC;
import com.seltanex.display.Watchdog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.UnitBatteryVoltageDatum;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.info.UnitPowerSourceDatum;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.CircularDoubleBuffer;
import com.seltanex.util.CircularLongBuffer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Saveable;
import com.seltanex.util.SchedulerProcess;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public final class BatterySource extends DataSource {

    /**
     * Tag for this class's log lines; EmsReader declares its own LOG_ID, which shadows this one
     * inside it.
     */
    private static final String LOG_ID = "BATTERY";

	/**
	 * Names the event in both the description packet and every event packet sent from run().
	 */
	public static final String SOURCE_ID = "BatteryVoltage";

    /**
     * Read back by the EmsReader constructor and rewritten by saveData. Its layout is the four
     * 15-minute record buffers, then the four daily buffers, then mvpwhRecord, then mvpwhTimes,
     * and both sides must keep that order.
     */
    private static final File EMS_DATA_FILE           = new File("/var/log/ems_data.log");
    /**
     * Holds 12-byte records, each an 8-byte timestamp followed by a 4-byte value of volts times
     * 1000. recordDailyAverage appends to it and getHistoricalRecords reads its tail.
     */
    private static final File DAILY_BATTERY_LOGS      = new File("/var/log/daily_battery_voltage.log");

    /**
     * Handed out unchanged by sendSourceDescriptionsToLocalSourceDaemon.
     */
    private final EventsEventDescriptionPacket EVENT_INFO_PACKET = new EventsEventDescriptionPacket(SOURCE_ID,
        "The voltage coming from the battery bank in tenths of a volt.", this);
    
	/**
	 * One packet object is reused for every send. run() sets its value and timestamp before each
	 * sendData, and subscriptionPacket sets its subscription id.
	 */
	private final EventsEventPacket eventPacket = new EventsEventPacket(SOURCE_ID, -1, 0, 0, 60000);

	// The battery is LOW because its voltage is below some level.
	private boolean lowPowerCondition = false;
	/**
	 * Set up in the constructor to print exactly two fraction digits.
	 */
	private final NumberFormat voltageFormat;
	/**
	 * Counts consecutive filtered readings below 10.7 V; a fourth one engages the voltage
	 * emergency.
	 */
	private int lowReadingsCount = 0;
	/**
	 * Counts consecutive readings of 12.0 V or more while the low-power condition holds; a fourth
	 * one clears it.
	 */
	private int highReadingsCount = 0;
	/**
	 * Reset to zero at the end of each pass of run() that completes without an exception.
	 */
	private int errors = 0;
	
	/**
	 * Sentinel for an empty slot. It is negative, so the range tests used elsewhere (such as < 0,
	 * > 10 or r > 0) also treat it as empty, as well as the explicit equality checks.
	 */
	private static final double NO_READING = -2290.0;
	
	/**
	 * A 64-slot ring of unfiltered per-pass voltages. calculateCurrentVoltage reads it and clears
	 * it completely once it detects charging.
	 */
	private final double[] readings = new double[64];
	/**
	 * A 128-slot ring of unfiltered voltages. At one pass per 5.017 s it spans about 642 s,
	 * roughly 10.7 minutes, and calculateSchedulerEventVoltage reports its minimum.
	 */
	private final double[] readingsForEvents = new double[128];
	int readingsForEventsIndex = 0;
	
	/**
	 * Holds the last 16 filtered voltages for the power-source check used when no EMS data is
	 * present. Its length must stay 16 to match ROLLING_HISTORY_MASK, and its -1 start values fail
	 * the r > 0 test just as NO_READING does.
	 */
	private final double[] rollingHistory = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	private int rollingHistoryIndex = 0;
	
	/**
	 * One of BATTERY, SOLAR or AC_CHARGER; the rolling-history comparison in run() depends on the
	 * previous pass's value.
	 */
	private int powerSource = 0;
	private static final int BATTERY = 0;
	private static final int SOLAR = 1;
	private static final int AC_CHARGER = 2;
	private static final int ROLLING_HISTORY_MASK = 0x0F;
	
	private int readingIndex = 0;

	/**
	 * True when the last filtered voltage was under 11.8 V.
	 */
	private static boolean below12Volts = false;

	/**
	 * The last result of calculateCurrentVoltage. It is static so the static helpers below can
	 * combine it with the daily history.
	 */
	public volatile static double currentVoltage        = 0;
	/**
	 * The last ADC reading. EmsReader subtracts it from each packet's battery voltage to log the
	 * discrepancy.
	 */
	public volatile static double rawVoltage            = 0;
    /**
     * Loaded from InformationDaemon in the constructor and, together with backlightOffset, added
     * to the ADC reading only when the EMS data is stale.
     */
    public volatile static double batteryVoltageOffset  = 0;
    public volatile static double backlightOffset       = 0;
    
    /**
     * Daily averages in a 90-slot ring. historicalIndex is the next slot to write, so the newest
     * average sits at (historicalIndex + 89) % 90, and empty slots hold NO_READING.
     */
    public volatile double[] historicalData = new double[90];
    public volatile int historicalIndex = 0;
    public final Object historicalLock = new Object();
    
    /**
     * Hourly samples of the filtered voltage in a 24-slot ring; lastDayIndex is the next slot to
     * write.
     */
    public volatile double[] lastDay = new double[24];
    public volatile int lastDayIndex = 0;
    /**
     * Starts at 0 so the first pass of run() stores an hourly sample at once.
     */
    private long lastHourlyReadingTime = 0;
    
        
    /**
     * Turns the current time into a year and day of year, both for matching saved log entries and
     * for stamping new ones.
     */
    private final Calendar historyCalendar;
    /**
     * Running sum and count of the filtered voltages gathered during the one-hour collection
     * window of the history state machine.
     */
    private double readingsSum = 0;
    private double readingsSumCount = 0;
    /**
     * The state machine in run() decides when one nightly hour is averaged into historicalData.
     */
    private HistoryStates historyState = HistoryStates.WAITING_FOR_NIGHT;
    /**
     * Normal cycle: WAITING_FOR_NIGHT, then after 2 hours of night WAITING_TO_SETTLE becomes
     * COLLECTING_HISTORY, which after one hour records an average and moves to
     * WAITING_FOR_NEXT_DAY, which after 16 hours goes back to WAITING_FOR_NIGHT. FORCE_COLLECTION
     * takes the place of the night wait when 23 hours pass with no night.
     */
    public static enum HistoryStates {
    	WAITING_FOR_NIGHT,
    	WAITING_TO_SETTLE,
    	COLLECTING_HISTORY,
    	WAITING_FOR_NEXT_DAY,
    	FORCE_COLLECTION,
    }
    /**
     * Times in milliseconds since the epoch that drive the 2-hour settle, 1-hour collection,
     * 16-hour rest and 23-hour forced-collection intervals.
     */
    private long whenNightBegan = 0;
    private long whenHistoryBegan = 0;
    private long whenHistoryEnded = 0;
    
    /**
     * Count night and non-night passes since night began. Once their total passes 128, more
     * non-night passes than a sixteenth of the night passes sends the machine back to
     * WAITING_FOR_NIGHT.
     */
    private int nightTimeModeTrue = 0;
    private int nightTimeModeFalse = 0;

    /**
     * Eight bytes per entry: an int date of year << 16 | day of year, then a float voltage. After
     * the constructor reads the newest entries, the file pointer sits after the last whole entry,
     * and recordDailyAverage writes from there.
     */
    private final RandomAccessFile logFile;
    
    /**
     * Set from the "Power Saving Mode" setting in the constructor. It gates whether
     * implementPowerSaving pushes the level to the display.
     */
    public static volatile boolean usePowerSaving = false;
    
    /**
     * -1 means no battery-driven power saving; the other values run from 0 to POWER_SAVE_MAX_LEVEL
     * and are combined with emsPowerSaveLevel by taking the larger.
     */
    private int batteryPowerSaveLevel = -1;

    public static final int POWER_SAVE_MAX_LEVEL = 6;

    private final EmsReader emsReader;
    /**
     * These volatile fields are written only by the EmsReader thread and read by run() and the
     * getters. Each one is an average of up to the last four packets.
     */
    private volatile double emsBatteryVoltage = 0;
    private volatile double emsLoadAmperage   = 0;
    private volatile double emsSolarVoltage   = 0;
    private volatile double emsSolarAmperage  = 0;
    private volatile double emsLoadVoltage    = 0;
    private volatile double emsChargingAmperage = 0;
    private volatile boolean emsVBatteryProblem = false;
    private volatile boolean emsMosfetProblem = false;
    
    /**
     * Time of the last accepted EMS packet. haveEmsData trusts it for 35 s, while run() keeps
     * using emsBatteryVoltage for 120 s.
     */
    private volatile long emsTime = 0;
    /**
     * Set by doEquipmentEvaluation to POWER_SAVE_MAX_LEVEL or -1 depending on solar performance.
     */
    private int emsPowerSaveLevel = -1;
    
    public long batteryHealthHighTime = -1;
    public double batteryHealthHigh = 0;
    public double batteryHealthLow = 0;

    private final long recordBreakPoint = 0;
    
    /**
     * Written by doEquipmentEvaluation after an hour of darkness; it stays NO_READING until then.
     */
    public double daytimeNighttimeSwing = NO_READING;
    
    /**
     * Shared by every instance; run() asks it each pass whether AC is present and at what voltage.
     */
    public static final AcDetector acDetector = new AcDetector();

    /**
     * Loads up to 90 saved daily averages into historicalData and opens the EMS socket.
     * IOExceptions from opening the log file or the socket propagate to the caller. Example: a
     * 800-byte log holds 100 entries, so entriesToRead is 90 and the seek lands at byte 80,
     * skipping the 10 oldest entries.
     */
    public BatterySource(SourceDaemon2 sourceDaemon) throws IOException {
        super(sourceDaemon);
        voltageFormat = NumberFormat.getInstance();
        voltageFormat.setMinimumFractionDigits(2);
        voltageFormat.setMaximumFractionDigits(2);

        batteryVoltageOffset = InformationDaemon.getBatteryVoltageOffset();
        
        // Every ring starts out empty so that the minimum searches and averages skip slots that
        // were never written.
        Arrays.fill(readings, NO_READING);
        Arrays.fill(readingsForEvents, NO_READING);
        Arrays.fill(historicalData, NO_READING);
        Arrays.fill(lastDay, NO_READING);
        historyCalendar = Calendar.getInstance();
        
        // Mode "rw" creates the file if it does not exist, so the first run starts with zero
        // entries and no seek.
        logFile = new RandomAccessFile("/var/log/battery_voltage.log", "rw");
        
        int logCount = ((int)logFile.length()) >> 3; // each entry in this file is exactly 8 bytes in length.
        int entriesToRead = Math.min(logCount, 90);
        if(entriesToRead > 0) {
        	logFile.seek((logCount - entriesToRead) << 3);
        }
        
        // A day number that counts 365 days per year. Example: Dec 31 (day 365) of one year and
        // Jan 1 of the next give numbers that differ by 1, so readEntry puts yesterday's entry in
        // slot 88.
        int now = historyCalendar.get(Calendar.YEAR)*365+historyCalendar.get(Calendar.DAY_OF_YEAR);
        try {
	        // An exception partway through keeps whatever entries were already placed and leaves
	        // the rest empty.
	        for(int i = 0; i < entriesToRead; i++) readEntry(logFile, now);
	        
        } catch(Exception ex) {
        	Log.error("BatterySource: Error while reading the battery voltage log, not bothering with historical record and starting fresh.", ex);
        }
        
        // readEntry never moves historicalIndex, so it is still 0 here and slot 89 holds today's
        // entry. If today has none, historicalIndex becomes 89: the newest average is then read
        // from slot 88 (yesterday), and the next record is written into slot 89.
        synchronized(historicalLock) {
            // Realign ourselves so the newest data is in the last entry of the array
            // (this is necessary if we skipped some records because we got too many)
	        if(historicalData[(historicalIndex + 89) % 90] < 0) {
	        	// The last entry in the array is NULL, so the newest data we have is actually one entry earlier.
	        	historicalIndex = (historicalIndex + 89) % 90;
	        }
        }
        
    	// Only the exact value "true" turns usePowerSaving on here; start() reads the same setting
    	// and compares it against other words.
    	String psm = InformationDaemon.getConfiguration("Power Saving Mode");
    	usePowerSaving = "true".equals(psm);

        // Opens the socket to localhost port 3428 and loads or resets the EMS records; the reader
        // thread itself is started only in start().
        emsReader = new EmsReader();
    }

    /**
     * Reads one 8-byte entry and places it by age, using whichDay = 89 - |now - then| with a floor
     * of 0. Example: an entry 5 days old goes to slot 84, and one 100 days old gives max(0, -11) =
     * 0. Values outside the open range 10 to 24 V are not stored.
     */
    private void readEntry(RandomAccessFile file, int now) throws IOException {
		int date = file.readInt();
		float val = file.readFloat();
		// The date is packed as year in the high 16 bits and day of year in the low 16 bits,
		// matching what recordDailyAverage writes.
		int year = (date>>16)&0xFFFF;
		int day = date&0xFFFF;
		int then = (year*365+day);
		synchronized(historicalLock) {
			int whichDay = Math.max(0, (historicalData.length-1)-Math.abs(now-then));
			whichDay %= 90; // in case the clock got set ahead at some point, causing whichDay to exceed our array limits.
			if(whichDay >= 0 && val > 10 && val < 24) {
				historicalData[whichDay] = val;
			} else {
				System.out.println("!!! BatterySource.readEntry: historicalData[" + whichDay + "] might have been " + val + " had we not chucked it.");
			}
		}
    }
    
	/**
	 * Appends one daily average to both log files. Values outside the open range 10 to 24 V,
	 * including NaN, are logged and skipped. Each file's IOException is caught separately, so a
	 * failure on one file does not stop the write to the other.
	 */
	private void recordDailyAverage(double record) {
		if (!(record > 10 && record < 24)) {
            Log.warn(LOG_ID, "BatterSource.recordDailyAverage: ERROR!!!! trying to record " + record + " to voltage log." );
		    return;
		}
		historyCalendar.setTimeInMillis(System.currentTimeMillis());
		int date = historyCalendar.get(Calendar.YEAR)<<16|historyCalendar.get(Calendar.DAY_OF_YEAR);
		try {
			// Writes at logFile's current pointer, which the constructor left after the last whole
			// entry it read.
			logFile.writeInt(date);
			logFile.writeFloat((float)record);
		} catch (IOException ex) {
			Log.warn(LOG_ID, ex);
		}
		
		// Mode "rws" makes each write synchronous; the file is opened and closed on every call.
		try ( RandomAccessFile out = new RandomAccessFile(DAILY_BATTERY_LOGS,"rws") ) {
		    
		    byte[] rec = new byte[12];
		    
		    Utilities.storeLong(rec,0,true, System.currentTimeMillis());
		    // Stores millivolts as an int, so 12.456 V becomes 12456.
		    Utilities.storeInt(rec,8,true, (int)(record*1000));
		    
		    // Rounds the write position down to a whole 12-byte record, so a 30-byte file is
		    // written at 24 and its partial trailing record is overwritten.
		    out.seek(12*(out.length()/12));
		    
		    out.write(rec);
		} catch ( Exception ex ) {
		    Log.warn(LOG_ID, ex);
		}
    }
	
	/**
	 * Turns the "Power Saving Mode" setting into a starting battery level: "on" is 0, "very on" is
	 * 3, "max" is POWER_SAVE_MAX_LEVEL and anything else is -1. The level is then pushed to the
	 * display unless the setting is "off", and the EMS reader thread is started afterwards.
	 */
	@Override
	public void start() {
		super.start();
		
    	String psm = InformationDaemon.getConfiguration("Power Saving Mode");
    	if("on".equals(psm)) {
    		batteryPowerSaveLevel = 0;
    	} else if("very on".equals(psm)){
    		batteryPowerSaveLevel = 3;
    	} else if ("max".equals(psm)) {
    	    batteryPowerSaveLevel = POWER_SAVE_MAX_LEVEL;
    	} else {
    		batteryPowerSaveLevel = -1; // (disabled)
    	}
    	// emsPowerSaveLevel is still -1 at this point, so the display receives the battery level
    	// alone.
    	if(!"off".equals(psm)) setGlobalPowerSaveLevel();
    	
    	emsReader.start();
	}

    /**
     * Endless sampling loop, about one pass every 5 seconds. Each pass reads the voltage, filters
     * it, reports it, decides the power source, updates the power-save level, advances the history
     * state machine, takes hourly samples, checks for low voltage and sends the event packet. No
     * exception ends the loop; each one is logged and the next pass proceeds.
     */
    @Override
    public void run() {
		double voltage = 0.0D;

		makeSourceDaemonConnection();

		while(true) {
	        try {
	        	if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) 
	        	    Log.info(LOG_ID, "waiting for the SPI desynchronizer to grant access authority.");

	        	// Reads the ADC on every pass, even when EMS data will be used instead, because
	        	// EmsReader needs rawVoltage for its discrepancy log.
	        	rawVoltage = DisplayController.dc.adcReader.getBatteryVoltage();
	        	
	        	if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
                    Log.info(LOG_ID, "Read the raw ADC value for the controller's voltage: %f", rawVoltage);
	        	}
	        	
	        	// Between 35 and 120 seconds after the last EMS packet, the voltage still comes
	        	// from EMS, but haveEmsData is false, so the power source is judged with the
	        	// rolling-history method.
	        	if(System.currentTimeMillis() > emsTime+120*1000) {
	        		// Our most recent EMS reading is older than two minutes, so we should be able to trust the Actual Versa Module reading.
	        		voltage = rawVoltage;
					voltage += batteryVoltageOffset + backlightOffset;
	        	} else {
	        		voltage = emsBatteryVoltage;
	        	}
	        	if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) 
                    Log.info(LOG_ID, "most recent reading: %f", voltage);
	        	
	        	// The unfiltered value goes into both rings before calculateCurrentVoltage
	        	// replaces voltage with the filtered result used by everything after it.
	        	readings[readingIndex] = voltage;
	        	readingIndex = (readingIndex + 1) % readings.length;

	        	readingsForEvents[readingsForEventsIndex] = voltage;
	        	readingsForEventsIndex = (readingsForEventsIndex + 1) % readingsForEvents.length;
	        	
	        	voltage = calculateCurrentVoltage();
	        	reportVoltage(voltage);

	        	if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) 
	                Log.info(LOG_ID, "reporting: %f", voltage);

	        	if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) 
                    Log.info(LOG_ID, "Considering the power source.");

	        	// With AC present, the setting and the report are updated only when the measured
	        	// AC voltage is under 400 V, but powerSource becomes AC_CHARGER either way.
	        	if(acDetector.acSupply()) {
		        	if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) 
                        Log.info(LOG_ID, "acDetector.acSupply() returned true.");

	        		double ac_voltage = acDetector.acVoltage();
	        		if(ac_voltage < 400) {
	        			InformationDaemon.setConfiguration("Power Source", "acLine (" + (int)Math.rint(ac_voltage) + "V)");
	        			reportPowerSource( false, ac_voltage);
	        		}
		        	powerSource = AC_CHARGER;
	        	} else {
                    if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation")))
                        Log.info(LOG_ID, "No AC detected.");
	
                        // Without fresh EMS data, the power source is inferred from changes in
                        // voltage and from ambient light.
                        if(!haveEmsData()) {
                    	if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) 
		        			Log.info(LOG_ID, "Going with the old-fashioned method.");
			        	
			        	// On leaving AC, the rolling history is cleared so that voltages seen
			        	// while charging are not compared against battery-only readings.
			        	if(powerSource == AC_CHARGER) {
		                	InformationDaemon.setConfiguration("Power Source", "battery");
		                	reportPowerSource(false, 0);
			        		// clear the history
			        		powerSource = BATTERY;
			        		for(int i = 0; i < rollingHistory.length; i++) {
			        			rollingHistory[i] = NO_READING;
			        		}
			        		rollingHistoryIndex = 0;
			        	} else {
			        	 		// Walks from the newest entry back to the oldest and stops just
			        	 		// before rollingHistoryIndex, the slot about to be overwritten, so
			        	 		// 15 of the 16 entries are checked. Example: with index 5 it
			        	 		// visits 4, 3, 2, 1, 0, 15, and so on down to 6, and the first
			        	 		// rule that matches ends the loop.
			        	 		for(int i = (rollingHistoryIndex - 1) & ROLLING_HISTORY_MASK;
				        			i != rollingHistoryIndex;
				        			i = (i - 1) & ROLLING_HISTORY_MASK ) {
				        		double r = rollingHistory[i];
				        		
				        		if(powerSource == SOLAR) {
				        			// Check to see if it's night time.
				        			if( (r - voltage) > 0.2 ) {
				        				// Out of the day time into the night time, basically.
				        				powerSource = BATTERY;
				                    	InformationDaemon.setConfiguration("Power Source", "battery");
					                	reportPowerSource(false, 0);
				        				break;
				        			}
				        			// In the SOLAR state this light check does not depend on r, so
				        			// a light level under 1000 switches to battery on the very
				        			// first entry checked.
				        			if(PhotoCells.ambientLightLevel < 1000) {
				        				// It's dark outside, so we're on battery.
				        				powerSource = BATTERY;
				                    	InformationDaemon.setConfiguration("Power Source", "battery");
					                	reportPowerSource(false, 0);
				        				break;
				        			}
				        		}
				        		// Example: r = 12.4 and voltage = 12.7 give a rise of 0.3 V, which
				        		// is more than 0.2 V, so with light above 1000 the source becomes
				        		// solar. Empty slots fail the r > 0 test and are skipped.
				        		if(powerSource == BATTERY) {
				        			// Check to see if the sun is shining.
				        			// It will take a fairly large change in power in order to convince us that the sun came up.
	        			        	if(r > 0 && (voltage - r) > 0.2 && PhotoCells.ambientLightLevel > 1000) {
	        			        		// The voltage has gone up enough to indicate that we're getting power from the sun.
	        			        		powerSource = SOLAR;
	        			                InformationDaemon.setConfiguration("Power Source", "solar");
	        			            	reportPowerSource(true, 0);
	        			        		break;
	        			        	}
				        		}
				        	}
			        	}
			        } else {
	                if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation")))
                        Log.info(LOG_ID, "Going with the EMS method (%f,%f : %f,%f).", emsSolarVoltage, emsSolarAmperage, emsBatteryVoltage, emsLoadAmperage);
	                    
			        	// The source and the report are recomputed every pass; reportPowerSource
			        	// queues data only when the source actually changes.
			        	if(emsSolarAmperage > 0 && emsSolarAmperage >= emsLoadAmperage) {
			        		powerSource = SOLAR;
                            InformationDaemon.setConfiguration("Power Source", "solar");
			            	reportPowerSource(true, 0);
			        	} else {
					        powerSource = BATTERY;
			                InformationDaemon.setConfiguration("Power Source", "battery");
			            	reportPowerSource(false, 0);
			        	}
			        	if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) 
	                        Log.info(LOG_ID, "calculated power source as: %s", InformationDaemon.getConfiguration("Power Source"));
			        }
                }
					
	        	// Stored only after the comparison loop, so that loop compares the current voltage
	        	// against earlier passes only.
	        	rollingHistory[rollingHistoryIndex] = voltage;
	        	rollingHistoryIndex = (rollingHistoryIndex + 1) & ROLLING_HISTORY_MASK;
	        	
                if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation")))
                    Log.info(LOG_ID, "evaluating whether to go into power saving.");
                    
                // The battery voltage can dip by quite a bit according to the time of day because of changes in
                // temperature. Therefore, we shouldn't let the current battery voltage on its own be used to
                // engage power saving.
	        	double psv;
	        	// Example: a newest daily average of 12.5 V with a current 12.1 V gives 12.1. An
	        	// empty history slot holds NO_READING, which is below 10, so the fallback below
	        	// uses the current reading.
	        	synchronized(historicalLock) {
	        		psv = Math.min(historicalData[(historicalIndex + 89)%90], voltage);
	        	}
	        	if(psv < 10) {
	        		// If we don't have any historical data (which is the most likely cause for this),
	        		// just go with the current reading.
	        		psv = voltage;
	        	}
	        	// Always updates batteryPowerSaveLevel; the display changes only if usePowerSaving
	        	// is true.
	        	setPowerSaveLevel(psv);
	        	
                if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation")))
                    Log.info(LOG_ID, "recording the historical data.");
                    
	        	switch(historyState) {
	        	case WAITING_FOR_NIGHT: {
	        		if(DisplayController.dc.photoCells.itIsNight()) {
	        			historyState = HistoryStates.WAITING_TO_SETTLE;
	        			whenNightBegan = System.currentTimeMillis();
	        			nightTimeModeFalse = 0;
	        			nightTimeModeTrue = 0;
	        		} else if (whenHistoryEnded > 0 && whenHistoryEnded <= (System.currentTimeMillis()-(60*60*23*1000))) {
	        			// It's been 23 hours since the last record was taken without night falling,
	        			// so force a collection from now on.
	        			historyState = HistoryStates.FORCE_COLLECTION;
	        			readingsSum = voltage;
	        			readingsSumCount = 1;
	        			whenHistoryBegan = System.currentTimeMillis();
	        		}
	        		break;
	        	}
	        	// Both branches end in break, so this state never falls through into the
	        	// collection cases below.
	        	case WAITING_TO_SETTLE: {
        			if(DisplayController.dc.photoCells.itIsNight()) {
	        			nightTimeModeTrue++;
		        		// Night must last two hours from whenNightBegan before collection starts;
		        		// the day/night counters can abort it earlier.
		        		if(whenNightBegan < System.currentTimeMillis()-(60*60*2*1000)) {
		        			historyState = HistoryStates.COLLECTING_HISTORY;
		        			readingsSum = voltage;
		        			readingsSumCount = 1;
		        			whenHistoryBegan = System.currentTimeMillis();
		        		}
		        		break;
	        		} else {
	        			nightTimeModeFalse++;
	        			// Example: 120 night passes and 9 day passes total 129, which is more than
	        			// 128, and 120 >> 4 = 7 is less than 9, so the machine goes back to
	        			// waiting for night.
	        			if(nightTimeModeTrue+nightTimeModeFalse > 128) {
	        				// so we've been running for long enough
	        				if( (nightTimeModeTrue >> 4) < nightTimeModeFalse) {
	        					// The mode that we seem to be in is definitely
	        					// Daytime mode, not nighttime mode.
	        					historyState = HistoryStates.WAITING_FOR_NIGHT;
	        				}
	        			}
	        			break;
	        		}
	        	}
	        	case FORCE_COLLECTION:
	        	case COLLECTING_HISTORY: {
	        		// FORCE_COLLECTION skips this block and collects regardless of light. In
	        		// COLLECTING_HISTORY, a non-night pass adds nothing to the sum and leaves
	        		// early, so the hour can only be closed on a night-time pass.
	        		if(historyState == HistoryStates.COLLECTING_HISTORY) {
		        		if(DisplayController.dc.photoCells.itIsNight()) {
		        			nightTimeModeTrue++;
		        		} else {
		        			nightTimeModeFalse++;
		        			if(nightTimeModeTrue + nightTimeModeFalse > 128) {
		        				if( (nightTimeModeTrue >> 4) < nightTimeModeFalse) {
		        					// The mode that we seem to be in is definitely
		        					// Daytime mode, not nighttime mode.
		        					historyState = HistoryStates.WAITING_FOR_NIGHT;
		        				}
		        			}
		        			break;
		        		}
	        		}
	        		// One hour at 5.017 s per pass is about 718 samples.
	        		if(whenHistoryBegan > System.currentTimeMillis()-(60*60*1000)) {
	        			// Keep collecting history
	        			readingsSum += voltage;
	        			readingsSumCount++;
	        		} else {
	        			// Stop and reset
	        			double record = readingsSum/readingsSumCount;
	        			synchronized(historicalLock) {
	        				// The record enters historicalData even if recordDailyAverage later
	        				// refuses it as out of range.
	        				historicalData[historicalIndex++] = record;
	        				historicalIndex %= 90;
	        			}
	        			
	        			readingsSum = 0;
	        			readingsSumCount = 0;
	        			
	        			// Appends to both log files; it must run after the array update so the
	        			// logs and the array receive the same value.
	        			recordDailyAverage(record);
	        			
	        			if(usePowerSaving) setPowerSaveLevel(record);
	        			historyState = HistoryStates.WAITING_FOR_NEXT_DAY;
	        			whenHistoryEnded = System.currentTimeMillis();
	        			
	        			// Runs on this thread right after historicalIndex has advanced, which
	        			// doDailyLogging relies on to find today's and yesterday's averages.
	        			emsReader.doDailyLogging();
	        		}
	        		break;
	        	}
	        	case WAITING_FOR_NEXT_DAY: {
	        		if(whenHistoryEnded <= System.currentTimeMillis()-(60*60*16*1000)) {
	        			// Ok, so it's been at least 16 hours since we recorded the history
	        			// from the day before. So we can safely resume our normal
	        			// history recording.
	        			historyState = HistoryStates.WAITING_FOR_NIGHT;
	        		}
	        		break;
	        	}
	        	} // switch(state)
	        	
                if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation")))
                    Log.info(LOG_ID, "doing the hourly readings.");
	        	// Samples are taken on the first pass after an hour has elapsed, so the spacing is
	        	// slightly more than an hour.
	        	if(lastHourlyReadingTime < System.currentTimeMillis()-3600*1000) {
	        		lastDay[lastDayIndex++] = voltage;
	        		lastDayIndex %= 24;
	        		lastHourlyReadingTime = System.currentTimeMillis();
	        	}

                if("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation")))
                    Log.info(LOG_ID, "doing the low voltage checks.");
	        	// Hysteresis: the emergency engages after four consecutive readings under 10.7 V
	        	// and clears after four consecutive readings of 12.0 V or more. A reading that
	        	// breaks a run resets the matching counter.
	        	if(lowPowerCondition)
	        	{
	        		if(voltage >= 12.0D)
	        		{
	        			highReadingsCount++;

	        			if(highReadingsCount > 3)
	        			{
	        				lowReadingsCount = 0;
	        				lowPowerCondition = false;
	        				DisplayDriver.setVoltageEmergency(false);
	        			}
	        		}else
	        			highReadingsCount = 0;
	        	}else if(voltage < 10.7D) {
	        		lowReadingsCount++;

	        		if(lowReadingsCount > 3) {
	        			highReadingsCount = 0;
	        			lowPowerCondition = true;
        				DisplayDriver.setVoltageEmergency(true);
        				Log.info(LOG_ID, "engaging adaptive blanking with a battery voltage of %f", voltage);
	        		}
	    		}else{
	    			lowReadingsCount = 0;
	    		}

	        	if(haveEmsData()) {
	        		// solarPanelsLastSeenGoodVoltage starts 180 s in the past, so with no solar
	        		// voltage above 10 V the extended-runtime condition comes on about 2 minutes
	        		// after construction. From then on it comes on after 5 minutes without one.
	        		if(emsSolarVoltage > 10) solarPanelsLastSeenGoodVoltage = System.nanoTime();
	        		if((System.nanoTime() - solarPanelsLastSeenGoodVoltage) > 5l * 60l * 1000000000l) {
	        			DisplayController.setExtendedRuntimeCondition(true);
	        		} else {
	        			DisplayController.setExtendedRuntimeCondition(false);
	        		}
	        	} else {
	        		DisplayController.setExtendedRuntimeCondition(false);
	        	}

	            if(voltage < 11.8) below12Volts = true;
	            else below12Volts = false;
	            
                if("true".equals(InformationDaemon.getConfiguration("Battery Debug"))) 
                    Log.info(LOG_ID, "sending the event packet with value %d.", (int)((calculateSchedulerEventVoltage()+0.05) * 10));
                    
				// Sends tenths of a volt, rounded to the nearest tenth. Example: a minimum of
				// 12.36 V gives (12.41 * 10) truncated to 124.
				eventPacket.setEventValue((int)((calculateSchedulerEventVoltage()+0.05) * 10));
				eventPacket.setTimeStamp(System.currentTimeMillis());
				sendData(eventPacket);

	            errors = 0;
	        } catch(IOException ex) {
                if("true".equals(InformationDaemon.getConfiguration("Battery Debug"))) 
                    Log.error(LOG_ID, ex);
	        } catch(Exception | Error ex) {
	        	Log.error(LOG_ID, ex);
	        } finally {
	        	// Runs in finally, so it happens even after a failed pass. The flag is cleared
	        	// only after Watchdog.saveDataNow succeeds, so a failed save is retried on later
	        	// passes, and a successful one is done once per instance.
	        	if(emsBatteryVoltage > 0 && emsBatteryVoltage <= 11.0 && haventYetDoneTheEmergencySave) {
	        		try {
                        Watchdog.saveDataNow(null);
                        haventYetDoneTheEmergencySave = false;
	        		} catch ( Exception | Error ex ) {
	        			Log.error(LOG_ID, "Unable to perform the emergency low battery save: ", ex);
	        		}
	        	}
	        }

	        try {
	            // An interruption is swallowed and the loop simply continues.
	            Thread.sleep(5017);
	        } catch(Exception _ex) {
	        }
		}
	}
    
	private boolean haventYetDoneTheEmergencySave = true;
    /**
     * Starts at -1 so the first reported change is the voltage plus 1, and lastReportedPowerSource
     * starts at -1 so the first power-source report is always queued.
     */
    private double lastReportedVoltage = -1;
	private int lastReportedPowerSource = -1;
	private double lastReportedACLineVoltage = 0;
	/**
	 * Time in System.nanoTime units, compared against a 5-minute span in run().
	 */
	private long solarPanelsLastSeenGoodVoltage = System.nanoTime() - 180000000000L;
	/**
	 * Queues every filtered reading, together with how far it moved since the previous one. Values
	 * outside 10 to 16 V are logged as errors but still sent.
	 */
	private void reportVoltage(double voltage) {
		UnitDataTransmissionScheduler.queueDataForSending(
				new UnitBatteryVoltageDatum(
						voltage, 
						Math.abs(voltage - lastReportedVoltage)));
		lastReportedVoltage = voltage;
		if(voltage < 10 || voltage > 16) {
			Log.error(LOG_ID, "The battery voltage we're reporting seems very wrong: %f", voltage);
		}
	}
	
	/**
	 * Codes the source as 0 for AC, 1 for solar and 2 for battery. On AC, data is queued when the
	 * line voltage moves by more than 5 V (for example 230 V to 236 V) or the source changes.
	 * Otherwise data is queued only on a change of source.
	 */
	private void reportPowerSource(boolean solar, double acVoltage) {
		int report = acVoltage > 0 ? 0 :
			solar ? 1 : 2;
		if(acVoltage > 0) {
			if( (Math.abs(lastReportedACLineVoltage - acVoltage) > 5)
				|| report != lastReportedPowerSource ) {
				// Either we have a large enough difference in the AC voltage
				// to make us want to report, or there's been a change in
				// power source.
				UnitDataTransmissionScheduler.queueDataForSending(
						new UnitPowerSourceDatum(acVoltage));
				lastReportedACLineVoltage = acVoltage;
				lastReportedPowerSource = report;
			}
		}
		else {
			if(report != lastReportedPowerSource) {
				lastReportedPowerSource = report;
				UnitDataTransmissionScheduler.queueDataForSending(
						new UnitPowerSourceDatum(solar));
			}
		}
	}
	
	/**
	 * Starts at 14, so readings above 14 V report as 14, and an empty ring also gives 14.
	 */
	private double calculateSchedulerEventVoltage() {
		// We want the minimum voltage we've seen recently.
		// The user mostly cares about the low point of the battery voltage when choosing
		// a minimum voltage level to run the system, so we report that.
		double min = 14;
	    for(double r : readingsForEvents) {
	        if (r != NO_READING && r < min) min = r;
	    }
	    return min;
	}
	
	/**
	 * Detects charging when each of the last three readings is at least 2.0 V above the value
	 * Utilities.findMinimumValue(readings, 10) returns. Example: with a minimum of 12.1, readings
	 * of 14.3, 14.2 and 14.4 count as charging; their mean, 14.3, is returned and the ring is
	 * cleared. Otherwise the result is findMinimumValue(readings, minimum).
	 */
	private double calculateCurrentVoltage()
	{
        double minimum = Utilities.findMinimumValue(readings, 10);

        boolean charging = true;
        for(int i = 1; i <= 3; ++i)
        {
            double v = readings[(readingIndex + readings.length - i) % readings.length];
            
            // Operator precedence makes this (charging && diff < 2.0) ? false : charging, so any
            // one reading closer than 2.0 V to the minimum turns charging off for good in this
            // call.
            charging = charging && (v - minimum) < 2.0D ? false : charging;
        }

		if(charging)
		{
		    Log.info(LOG_ID, "Detected charging.");
			double v = 0d;
            for(int i = 1; i <= 3; ++i)
            {
                v += readings[(readingIndex + readings.length - i) % readings.length];
            }
            
            currentVoltage = v / 3d;
            // After clearing, later calls start from an empty ring, so three new readings are
            // needed before charging can be detected again.
            Arrays.fill(readings, NO_READING);
            readingIndex = 0;
            
            if(currentVoltage > 16) Log.info(LOG_ID, "Somehow in a charging loop we calculated a voltage of %f (%s, [%d])", currentVoltage, readings, readingIndex);
            
            return currentVoltage;
		} else {
			currentVoltage = Utilities.findMinimumValue(readings, minimum);
			if(currentVoltage > 16) Log.info(LOG_ID, "Somehow the second highest value we have was %f (%s)", currentVoltage, Arrays.toString(readings));
			return currentVoltage;
		}
    }
	
	/**
	 * Prefers the averaged load voltage and falls back to the battery voltage; both are 0 until
	 * the first EMS packet arrives.
	 */
	public double getBatteryVoltage() {
		if(emsLoadVoltage > 0) {
			return emsLoadVoltage;
		}
		return emsBatteryVoltage;
	}
	
	public double getAmpsConsumed() {
		return emsLoadAmperage;
	}
	
	public double getChargingAmps() {
		return emsChargingAmperage;
	}
	
	public double getSolarVoltage() {
	    return emsSolarVoltage;
	}
	
	public double getSolarCurrent() {
	    return emsSolarAmperage;
	}
	
	public boolean getVBatteryProblem() {
		return emsVBatteryProblem;
	}
        
	public boolean getEmsOverheating() {
	    return emsMosfetProblem;
	}
	
    public void sendEmsDataLog(InfoEmsDataLogRequestPacket p, InfoProtocol protocol) throws IOException {
    	emsReader.sendEmsDataLog(p, protocol);
    }
    
    /**
     * Fresh means a packet accepted within the last 35 seconds.
     */
    public boolean haveEmsData() {
    	if(emsTime+35000 > System.currentTimeMillis()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the mV/Wh values joined by ':', then ";;;;", then their timestamps joined by ':',
     * each followed by a trailing ':'. Each buffer is locked while it is read.
     */
    public String getMvpwhRecord() {
    	StringBuilder sb = new StringBuilder();
    	synchronized(emsReader.mvpwhRecord) {
    		for(double d : emsReader.mvpwhRecord.getIterableArray()) {
    			sb.append(d).append(':');
    		}
    	}
    	sb.append(";;;;");
    	synchronized(emsReader.mvpwhTimes) {
    		for(long l : emsReader.mvpwhTimes.getIterableArray()) {
    			sb.append(l).append(':');
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Daily solar watt-hour totals from doDailyLogging, each followed by a comma.
     */
    public String getDailySolarGeneration() {
        StringBuilder sb = new StringBuilder();
        synchronized(emsReader.dailyRecords[EmsReader.SOLAR_WATTS]) {
        	for(double d : emsReader.dailyRecords[EmsReader.SOLAR_WATTS].getIterableArray()) {
        		sb.append(d).append(',');
        	}
        }
        return sb.toString();
    }
    
    /**
     * Daily load watt-hour totals, in the same format as getDailySolarGeneration.
     */
    public String getDailyPowerConsumption() {
        StringBuilder sb = new StringBuilder();
        synchronized(emsReader.dailyRecords[EmsReader.LOAD_WATTS]) {
        	for(double d : emsReader.dailyRecords[EmsReader.LOAD_WATTS].getIterableArray()) {
        		sb.append(d).append(',');
        	}
        }
        return sb.toString();
    }
    
    /**
     * With fresh EMS data this returns the accumulated averages and resets the accumulators, so
     * two calls in a row differ. Without it, only batteryVolts is filled, from the recent minimum,
     * and the other fields stay NO_READING.
     */
    public AveragedEmsData getAverageReadings() {
    	if(haveEmsData()) return emsReader.getAverages();

    	AveragedEmsData ret = new AveragedEmsData();
    	
    	ret.batteryVolts = calculateSchedulerEventVoltage();
    	
    	return ret;
    }
    
	private static final boolean isFull(double[]  array) {
		for(double d : array) {
			if(d == NO_READING) return false;
		}
		return true;
	}
	
	private static final double calculateAverage(double[] array) {
		if(array.length == 0) return 0;
		double sum = 0;
		for(double d : array) {
			sum += d;
		}
		return sum / array.length;
	}
    

	/**
	 * Starting at -1 and 24 V makes the first call to setPowerSaveLevel always apply.
	 */
	private long lastPowerSaveTime = -1;
	private double lastPowerSaveVoltage = 24;
	/**
	 * Applies a new level when 12 hours have passed or the voltage is lower than the last one
	 * applied, so a rising voltage lowers the level only after 12 hours. Levels: above 12.3 V
	 * gives -1; otherwise min(5, max(0, ceil((12.3 - v) * 10))) + 1. Examples: 12.3 V gives 1,
	 * 12.15 V gives ceil(1.5) + 1 = 3, and 11.5 V reaches the cap of 6.
	 */
	private void setPowerSaveLevel(double voltage)
	{
		long now = System.currentTimeMillis();
		
		if(now > lastPowerSaveTime+43200000 // update every 12 hours
			|| voltage < lastPowerSaveVoltage ) { // or immediately if the voltage takes a plunge
			lastPowerSaveTime = now;
			lastPowerSaveVoltage = voltage;
			if(voltage > 12.3D) batteryPowerSaveLevel = -1;
			else batteryPowerSaveLevel = Math.min(5,Math.max(0,(int)Math.ceil((12.3 - voltage) * 10.0D) ) ) + 1;
			implementPowerSaving();
		}
		
	}
	
	/**
	 * implementPowerSaving() applies the power save level calculated from the
	 * battery voltage or solar data, if power saving is enabled.
	 */
	private void implementPowerSaving()
	{
		if(usePowerSaving) setGlobalPowerSaveLevel();
	}
	
	private void setGlobalPowerSaveLevel() {
		// The stricter of the battery and EMS levels wins. Example: a battery level of -1 and an
		// EMS level of 6 give 6.
		int psl = Math.max(batteryPowerSaveLevel, emsPowerSaveLevel);
		DisplayController.dc.specialEffects.powerSaveLevel = psl;
	}
	
	/**
	 * Resets the throttle fields so setPowerSaveLevel is sure to apply. The voltage is chosen as
	 * in run(): the lower of the newest daily average and currentVoltage, or currentVoltage alone
	 * when the history is empty.
	 */
	public static void engagePowerSaving() {
		// Used to install a power saving level immediately.
		BatterySource bs = DisplayController.dc.batteryMonitor;
		double voltage = Math.min(bs.historicalData[(bs.historicalIndex + 89)%90], currentVoltage);
		if(voltage < 10.0D) voltage = currentVoltage;
		bs.lastPowerSaveTime = -1;
		bs.lastPowerSaveVoltage = 24;
		bs.setPowerSaveLevel(voltage);
	}
	
	/**
	 * Lists daily averages oldest first, each cut to 6 characters, and skips empty slots and the
	 * slot at historicalIndex. A positive limit moves the start forward. Example: limit 10 with
	 * historicalIndex 0 gives offset 79, so slots 80 through 89 are listed.
	 */
	public String getHistoricalData(int limit) {
		StringBuilder b = new StringBuilder();
		int offset = 0;
		if(limit > 0) {
			offset = 90 - limit - 1;
		}
		for(int i = (historicalIndex + 1 + offset)%90; i != historicalIndex; i = (i+1)%90) {
			if(historicalData[i] > NO_READING) {
				String s = Double.toString(historicalData[i]);
				if(s.length() > 6) s = s.substring(0, 6);
				b.append(s);
				if(((i+1)%90) != historicalIndex) b.append(',');
			}
		}
		return b.toString();
	}
	
    /**
     * Returns the newest 12-byte records of the daily log that cover the days since cutoff.
     * Example: a cutoff 3 days ago gives (259200000 + 86499999) / 86400000 = 4 records. A read
     * error is logged and the records read so far are returned.
     */
    public AverageDailyVoltageRecord[] getHistoricalRecords(long cutoff) {
	Log.info(LOG_ID, "getHistoricalRecords(%d)",cutoff);
	int max_records = (int)((System.currentTimeMillis() - cutoff + 86500000l - 1l)/86400000l);
	
	Log.info(LOG_ID, "    max_records == %d", max_records);
	
	ArrayList<AverageDailyVoltageRecord> ret = new ArrayList<AverageDailyVoltageRecord>();
	if (DAILY_BATTERY_LOGS.exists()) {
	    try (RandomAccessFile in = new RandomAccessFile(DAILY_BATTERY_LOGS,"r")) {
		int stop = (int)in.length();
		int count = stop / 12;
		
		// Multiplying by 12 turns a record count into a byte offset; when the file holds fewer
		// records than requested, the read starts at 0.
		int start = Math.max(0,12 * (count - max_records));
		
		Log.info(LOG_ID, "    count == %d, start = %d, stop == %d", count, start, stop);

		in.seek(start);
		for ( int i = start; i < stop; i += 12 ) {
		    // One record is built at each 12-byte step from the file's current position.
		    ret.add(new AverageDailyVoltageRecord(in));
		}
	    } catch (Exception ex) {
		Log.warn(LOG_ID, ex);
	    }
	}
	
	Log.info(LOG_ID, "    returning %s", ret);

	return ret.toArray(AverageDailyVoltageRecord.NULL_ARRAY);
    }
	
	/**
	 * Projects the days left until 11 V. Returns -1 if a day is empty, -2 if two neighbouring days
	 * differ by more than 0.5 V, -3 if a value exceeds 24, and 3650 if the trend is flat or
	 * rising. Example with 4 days of 12.6, 12.5, 12.4, 12.3: avg1 = 12.55, avg2 = 12.35, slope =
	 * -0.1 per day, result 0.9 * (11 - 12.3) / -0.1 = 11.
	 */
	public int projectRuntime(int days) {
		if(days == 1) {
			// A single day uses a fixed drop of 0.0762 V per day; 12.5 V gives 1.5 / 0.0762 = 19.
			return (int)((historicalData[(historicalIndex + 89)%90] - 11.0) / 0.0762 );
		} else if(days < 1) {
			throw new IllegalArgumentException("Projected Runtime cannot be calculated with " + days + " days of data.");
		}
		int midpoint = days >> 1;
		double avg1 = 0, avg2 = 0;
		// Walks the last `days` slots from oldest to newest; (index + 89) % 90 is the day before
		// index.
		for(int i = 0, index = (historicalIndex+90-days)%90; i < days; i++) {
			double val = historicalData[index];
			if(val < 0) {
				return -1;
			}
			if(i > 0 && historicalData[(index+89)%90] > 10
				 && Math.abs(val - historicalData[(index+89)%90]) > 0.5) {
				return -2;
			}
			if(val > 24) {
				return -3;
			}
			if(i < midpoint) {
				avg1 += val;
			}
			if (i > midpoint) {
				avg2 += val;
			}
			// For an odd count the middle day is split evenly between the halves, so each half
			// holds days / 2 values, such as 2.5 of 5; for an even count it opens the second half.
			if(i == midpoint) {
				if( (days & 1) == 1) {
					avg1 += (val)/2.0;
					avg2 += (val)/2.0;
				} else {
					avg2 += (val);
				}
			}
			index = (index + 1) % 90;
		}
		
		double halfDays = (double)days / 2.0;
		avg1 = avg1 / halfDays;
		avg2 = avg2 / halfDays;
		
		// The two half averages lie halfDays apart in time, so this gives volts per day.
		double slope = (avg2-avg1) / halfDays;
		
		if(slope >= 0) return 3650;
		
		double conservativeFactor = 0.9D;
		
		// Project the time until the voltage reaches 11V, scaled down
		// by a conservative factor.
		  
		return (int)(conservativeFactor * (11.0 - (historicalData[(historicalIndex + 89)%90])) / slope);
	}
	
	/**
	 * Lists the hourly samples oldest first in the same format as getHistoricalData, skipping the
	 * slot at lastDayIndex, which is the next to be overwritten.
	 */
	public String getLastDayData() {
		StringBuffer b = new StringBuffer();
		for(int i = (lastDayIndex + 1)%24; i != lastDayIndex; i = (i+1)%24) {
			if(lastDay[i] > NO_READING) {
				String s = Double.toString(lastDay[i]);
				if(s.length() > 6) s = s.substring(0, 6);
				b.append(s);
				if(((i+1)%24) != lastDayIndex) b.append(',');
			}
		}
		return b.toString();
	}
	
	public static boolean below12Volts() {
	    return below12Volts;
	}
	
	/**
	 * Uses the same voltage choice as engagePowerSaving. The 12.3 V threshold matches the point
	 * above which setPowerSaveLevel drops battery power saving.
	 */
	public static boolean batteriesAreInGoodShape() {
		BatterySource bs = DisplayController.dc.batteryMonitor;
		double voltage = Math.min(bs.historicalData[(bs.historicalIndex + 89)%90], currentVoltage);
		if(voltage < 10.0D) voltage = currentVoltage;
		if(voltage > 12.3D) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same as batteriesAreInGoodShape, with a lower bar of 12.0 V inclusive.
	 */
	public static boolean batteriesAreInOKShape() {
		BatterySource bs = DisplayController.dc.batteryMonitor;
		double voltage = Math.min(bs.historicalData[(bs.historicalIndex + 89)%90], currentVoltage);
		if(voltage < 10.0D) voltage = currentVoltage;
		if(voltage >= 12.0D) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Sums values across a buffer while skipping NO_READING. It must be reset before each use.
	 */
	private static final class LogSummer extends CircularDoubleBuffer.IteratorFunction {
		public double sum = 0;
		public void reset() { sum = 0; }
		@Override public void process(double n) { if(n != NO_READING) sum += n; }
	}
	
	/**
	 * A thread that turns the EMS byte stream into rolling averages, written to the outer volatile
	 * fields, and into raw per-packet logs. A scheduled dataLogger folds those logs into 15-minute
	 * records. It implements Saveable so saveData can persist the records; doDailyLogging and the
	 * getters are called from other threads and lock each buffer they touch.
	 */
	private final class EmsReader extends Thread implements Saveable {
		
		private static final String LOG_ID = "EMS";
		
		private final InputStream ems_device;
		/**
		 * Framing bytes. Inside a packet, PACKET_ESCAPE followed by ESCAPE_START, ESCAPE_ESCAPE or
		 * ESCAPE_VERSION_TERMINATOR stands for 0x9A, 0x9B or 0x9E; read() turns these back into
		 * the single byte.
		 */
		private static final int PACKET_START = 0x9A;
		private static final int PACKET_ESCAPE = 0x9B;
		private static final int VERSION_TERMINATOR = 0x9E;
		private static final int ESCAPE_START = 0x01;
		private static final int ESCAPE_ESCAPE = 0x02;
		private static final int ESCAPE_VERSION_TERMINATOR = 0x03;
		
		/**
		 * Holds one unescaped packet starting at index 0: the start byte, the version bytes, the
		 * terminator and the data. It is zeroed after every packet.
		 */
		private final byte[] ems_buf = new byte[64];
		
		private final SolartechCRC crc = new SolartechCRC();
		
		/**
		 * Four buffers of 4096 15-minute averages, about 42.7 days each, indexed by BATTERY_VOLTS,
		 * LOAD_WATTS, SOLAR_VOLTS and SOLAR_WATTS.
		 */
		CircularDoubleBuffer[] records;
		long lastRecordTime = -1;
		
		/**
		 * Indices share values on purpose. rolling_average uses the *_VOLTS and *_AMPS names (rows
		 * 0 to 5); running_log uses LOAD_WATTS and SOLAR_WATTS for rows 1 and 3 and the LOG_*
		 * names for rows 4 to 6. So records[SOLAR_AMPS] is really the solar-watts series.
		 */
		private static final int BATTERY_VOLTS             = 0;
		private static final int LOAD_WATTS                = 1;
		private static final int LOAD_AMPS                 = 1;
		private static final int SOLAR_VOLTS               = 2;
		private static final int SOLAR_WATTS               = 3;
		private static final int SOLAR_AMPS                = 3;
		private static final int LOAD_VOLTS                = 4;
		private static final int BATTERY_CHARGE_AMPS       = 5; // Versa Module Charging Current
		private static final int LOG_LOAD_AMPS             = 4;
		private static final int LOG_SOLAR_AMPS            = 5;
		private static final int LOG_VOLTAGE_DISCREPANCY   = 6;


		
		/**
		 * One entry per day from doDailyLogging: the sum of the last 96 15-minute averages divided
		 * by 4.
		 */
		CircularDoubleBuffer[] dailyRecords;
		
		/**
		 * Filled in step by doDailyLogging, one value and one timestamp per put, so the two
		 * buffers stay index-aligned.
		 */
		private CircularDoubleBuffer mvpwhRecord;
		private CircularLongBuffer mvpwhTimes;
		
		private static final int LOG_PERIOD_MINUTES = 15;
		private static final int LOG_PERIOD = 60;
		
		/**
		 * Opens the socket before anything else, so a failed connection aborts construction. When
		 * more than 10 bytes are saved, it reads the buffers back in saveData's order; any failure
		 * discards them and starts empty. Missed time is counted as elapsed ms / 960000 (16
		 * minutes): more than 2880 such periods resets everything, while a gap of 2 hours pads
		 * each 15-minute record buffer with 7 entries of -1.
		 */
		public EmsReader() throws IOException {
			ems_device = (new Socket("localhost", 3428)).getInputStream();
			
			if(EMS_DATA_FILE.length() > 10) {
			    try {
    				InputStream in = new BufferedInputStream( new FileInputStream(EMS_DATA_FILE) );
    				
    				// 4096 entries at 15 minute resolution
    				records = new CircularDoubleBuffer[4];
    				for(int i = 0; i < records.length; i++) {
    					records[i] = new CircularDoubleBuffer(in, 4096);
    				}
    				
    				dailyRecords = new CircularDoubleBuffer[4];
    				for(int i = 0; i < dailyRecords.length; i++) {
    				    dailyRecords[i] = new CircularDoubleBuffer(in, 4096);
    				}
    				
    				mvpwhRecord = new CircularDoubleBuffer(in, 4096);
    				mvpwhTimes = new CircularLongBuffer(in, 4096);
    				
    				long lm = EMS_DATA_FILE.lastModified();
    				long diff = (System.currentTimeMillis() - lm) / 960000L;
    				
    				if(diff > 2*24*60) {
    					// It's been too long since the data was saved, so reset it.
    					initDataStructuresFromScratch();
    				} else if(diff > 1) {
    					// Some periods were missed, but not too many,
    					// so preload -1s for each missing period.
    					for(CircularDoubleBuffer r : records) {
    						for(int n = 0; n < diff; n++) {
    							r.put(-1);
    						}
    					}
    					long now = System.currentTimeMillis();
    					// Rounds down to the current 15-minute boundary.
    					lastRecordTime = now - (now % (60 * 1000 * LOG_PERIOD_MINUTES));
    				}
    				
    				Log.info(LOG_ID, "initialized from saved data.");
    					
			    } catch ( Exception | Error ex ) {
			        // If we had an exception then just throw the old data away and start over.
			        initDataStructuresFromScratch();
			        
			        Log.warn(LOG_ID, "Exception while initializing EMS data, so we ditched the data and initialized from scratch.", ex);
			    }
			} else {
				initDataStructuresFromScratch();
				Log.info(LOG_ID, "initialized data structures from scratch. " + EMS_DATA_FILE.length());
			}
		}
		
		/**
		 * Fresh, empty buffers with the same capacities the saved file uses, so saveData and a
		 * later load stay compatible.
		 */
		private final void initDataStructuresFromScratch() {
			records = new CircularDoubleBuffer[4];
			for(int i = 0; i < records.length; i++) {
				records[i] = new CircularDoubleBuffer(4096);
			}
			
			dailyRecords = new CircularDoubleBuffer[4];
			for(int i = 0; i < dailyRecords.length; i++) {
				dailyRecords[i] = new CircularDoubleBuffer(4096);
			}
			
			mvpwhRecord = new CircularDoubleBuffer(4096);
			mvpwhTimes = new CircularLongBuffer(4096);
		}
		
		/**
		 * Raw per-packet values gathered between dataLogger runs, one row per log index;
		 * dataLogger averages the first four rows and resets ems_log_avg_index every 15 minutes.
		 */
		double[][] running_log = new double[7][240]; // the length can always be changed without messing up the data format.
		/**
		 * Sums since the last getAverages call. The array also serves as the lock for itself and
		 * for sensorLogCount, which getAverages resets from another thread.
		 */
		double[] sensorLogSums = new double[] { 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D };
		int sensorLogCount = 0;
		
		/**
		 * The last four packets for each of six quantities. A slot holding NO_READING is skipped
		 * by average(), so early averages use fewer packets.
		 */
		double[][] rolling_average = new double[6][4];
		/**
		 * Registers this reader for saving, then schedules dataLogger with both timing arguments
		 * at 15 minutes. Each loop iteration then handles one packet: it scans for the start byte,
		 * reads version characters up to the terminator, reads 16 data bytes for version 'A' or 10
		 * otherwise, checks the CRC over the whole buffer and decodes it.
		 */
		public void run() {
		    DisplayController.dc.saveables.add(EmsReader.this);
			
			for(double[] row : rolling_average) {
				for(int col = 0; col < row.length; col++) {
					row[col] = NO_READING;
				}
			}
			int rolling_average_index = 0;
			
			ems_log_avg_index = 0;
		    
		    DisplayController.processScheduler.addProcess( new SchedulerProcess(
		        60 * 1000 * LOG_PERIOD_MINUTES,
		        60 * 1000 * LOG_PERIOD_MINUTES,
		        dataLogger,
		        "EMS Data Logger") );
			
		    char[] ems_version = new char[32];
			while(true) {
				try {
					int c;
					// While scanning for the start byte, each byte is written to ems_buf[0], so a
					// found start byte is already in place at index 0.
					int packet_pos = 0;
					do {
						while((c = read(packet_pos)) != PACKET_START);
						if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) 
	                        Log.info(LOG_ID, "Read a start-of-packet byte. Now reading the EMS packet version.");
			                
						packet_pos = 1;
						int vi = 0;
						while((c = read(packet_pos++)) != VERSION_TERMINATOR) {
						    ems_version[Math.min(vi++, ems_version.length-1)] = (char) c;
						}
						
						// Right now, assume that the first char represents the version.
						// 'A' means the detailed packet.
						boolean new_ems = 'A' == ems_version[0];
						
						if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
                            try {
                                Log.info(LOG_ID, "Read start of EMS packet (version %s)", new String(ems_version, 0, vi));
                            } catch (Exception ex) {
                                Log.error(LOG_ID, ex);
                            }
						}
			                
                		// Data bytes start right after the version terminator, so their offset
                		// depends on the version length.
                		final int data_start = packet_pos;
						int remaining_packet_length = new_ems ? 16 : 10;
						for(int i = 0; i < remaining_packet_length; i++) {
							read(packet_pos++);//          This is where we read the data field.
						}
						final int packet_len = packet_pos;
						
						double battery_volts = NO_READING; 
						double battery_charge_amps = NO_READING;
						double solar_volts = NO_READING; 
						double solar_amps = NO_READING; 
						double load_volts = NO_READING;
						double load_amps = NO_READING; 
						boolean vbattery_problem = false;
						boolean mosfet_overheating = false;
						
		                if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
                            Log.info(LOG_ID, "Checking CRC of EMS packet %s (len %d)", Utilities.arrayToString(ems_buf,0,packet_len), packet_len);
		                    crc.debug = true;
		                } else {
		                    crc.debug = false;
		                }
			                
						// The CRC covers every byte from the start byte up to packet_len.
						if(crc.checkPacket(ems_buf, 0, packet_len))
						{
				            if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) 
	                            Log.info(LOG_ID, "Read EMS packet %s", Utilities.arrayToString(ems_buf,0,packet_len));
	                        
	                        if(new_ems) {
	                        	// this is the detailed ems data
	                        		battery_volts = ((ems_buf[data_start]&0xFF) | ((ems_buf[data_start+1]&0xFF)<<8) ) / 1000.0;
	                        		battery_charge_amps = ((ems_buf[data_start+2]&0xFF) | ((ems_buf[data_start+3]&0xFF)<<8) ) / 1000.0;
	                        	solar_volts = ((ems_buf[data_start+4]&0xFF) | ((ems_buf[data_start+5]&0xFF)<<8) ) / 1000.0;
	                        		solar_amps = ((ems_buf[data_start+6]&0xFF) | ((ems_buf[data_start+7]&0xFF)<<8) ) / 1000.0;
	                        	load_volts = ((ems_buf[data_start+8]&0xFF) | ((ems_buf[data_start+9]&0xFF)<<8) ) / 1000.0;
	                        		load_amps = ((ems_buf[data_start+10]&0xFF) | ((ems_buf[data_start+11]&0xFF)<<8) ) / 1000.0;
	                        	// The flag bytes are signed Java bytes, so only values 1 to 127
	                        	// count as set.
	                        	vbattery_problem = ems_buf[data_start+12] > 0;
	                        	mosfet_overheating = ems_buf[data_start+13] > 0;
	                        } else {
	                        	// this is the old ems data
	                        	load_volts = battery_volts = ( (ems_buf[data_start]&0xFF) | ((ems_buf[data_start+1]&0xFF)<<8) ) / 1000.0;
	                        		load_amps = ( (ems_buf[data_start+2]&0xFF) | ((ems_buf[data_start+3]&0xFF)<<8) ) / 1000.0;
	                        	solar_volts = ( (ems_buf[data_start+4]&0xFF) | ((ems_buf[data_start+5]&0xFF)<<8) ) / 1000.0;
	                        		solar_amps = ( (ems_buf[data_start+6]&0xFF) | ((ems_buf[data_start+7]&0xFF)<<8) ) / 1000.0;
	                        }
	                            
	                        // The exception abandons this packet silently, so none of the
	                        // averages, emsTime or the logs are updated from it.
	                        if(battery_volts < 6) {
	                        	Log.warn(LOG_ID, "Invalid battery voltage: %f.", battery_volts);
	                        	throw new BatteryVoltageException();
	                        }
	                        
	                        // A solar current above 1 A while the photocell reads 200 or less is
	                        // taken as a sign of a broken photocell.
	                        if(solar_amps > 1.0) {
	                        	if(PhotoCells.ambientLightLevel > 200) {
	                        		InformationDaemon.setConfiguration("Photocell Broken", "false");
	                        	} else {
	                        		InformationDaemon.setConfiguration("Photocell Broken", "true");
	                        	}
	                        }
	                        
	                        rolling_average[BATTERY_VOLTS][rolling_average_index]      = battery_volts;
	                        rolling_average[LOAD_AMPS][rolling_average_index]          = load_amps;
	                        rolling_average[SOLAR_VOLTS][rolling_average_index]        = solar_volts;
	                        rolling_average[SOLAR_AMPS][rolling_average_index]         = solar_amps;
	                        rolling_average[LOAD_VOLTS][rolling_average_index]         = load_volts;
	                        rolling_average[BATTERY_CHARGE_AMPS][rolling_average_index]= battery_charge_amps;

	                        // Masking with 0x03 cycles the index 0, 1, 2, 3 and back to 0.
	                        rolling_average_index = (rolling_average_index + 1) & 0x03; // 0x03 for rolling window of 4

	                        emsBatteryVoltage  = average(rolling_average[BATTERY_VOLTS]);
	                        emsLoadAmperage    = average(rolling_average[LOAD_AMPS]);
	                        emsSolarVoltage    = average(rolling_average[SOLAR_VOLTS]);
	                        emsSolarAmperage   = average(rolling_average[SOLAR_AMPS]);

	                        if(new_ems) {
	                            emsLoadVoltage        = average(rolling_average[LOAD_VOLTS]);
	                            emsChargingAmperage   = average(rolling_average[BATTERY_CHARGE_AMPS]);
	                            emsVBatteryProblem    = vbattery_problem;
	                            emsMosfetProblem      = mosfet_overheating;
	                        } else {
	                            // The older format has no separate load voltage or charge current,
	                            // so these mirror the battery voltage and the solar current.
	                            emsLoadVoltage        = emsBatteryVoltage;
	                            emsChargingAmperage   = emsSolarAmperage;
	                        }
	                        	
	                        // Updated only after the averages are in place, so a reader that sees
	                        // a fresh emsTime also sees this packet's values.
	                        emsTime = System.currentTimeMillis();

	                        if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) 
	                            Log.info(LOG_ID, "readings: "+emsBatteryVoltage + "V " + emsLoadAmperage + "A        " + emsSolarVoltage + "V " + emsSolarAmperage + "A");

	                            // Runs on this thread for each accepted packet, after the new
	                            // averages are published.
	                            doEquipmentEvaluation();
	                        
	                        running_log[BATTERY_VOLTS    ][ems_log_avg_index] = battery_volts;
	                        running_log[LOG_LOAD_AMPS    ][ems_log_avg_index] = load_amps;
	                        if(battery_volts != NO_READING && load_amps != NO_READING) {
	                            running_log[LOAD_WATTS       ][ems_log_avg_index] = battery_volts * load_amps;
	                        } else {
	                            running_log[LOAD_WATTS       ][ems_log_avg_index] = NO_READING;
	                        }
	                        
	                        running_log[SOLAR_VOLTS      ][ems_log_avg_index] = solar_volts;
	                        running_log[LOG_SOLAR_AMPS      ][ems_log_avg_index] = solar_amps;
	                        if(solar_volts != NO_READING && solar_amps != NO_READING) {
	                            running_log[SOLAR_WATTS      ][ems_log_avg_index] = solar_volts * solar_amps;
	                        } else {
	                            running_log[SOLAR_WATTS      ][ems_log_avg_index] = NO_READING;
	                        }
	                        
	                        // rawVoltage comes from the outer loop and can be up to one pass,
	                        // about 5 s, old.
	                        running_log[LOG_VOLTAGE_DISCREPANCY     ][ems_log_avg_index] = battery_volts - rawVoltage;
	                        
	                        ems_log_avg_index++;
	                        
	                        synchronized(sensorLogSums) {
		                        sensorLogSums[BATTERY_VOLTS] += battery_volts;
		                        sensorLogSums[LOG_LOAD_AMPS] += load_amps;
		                        sensorLogSums[SOLAR_VOLTS] += solar_volts;
		                        sensorLogSums[LOG_SOLAR_AMPS] += solar_amps;
		                        sensorLogSums[LOG_VOLTAGE_DISCREPANCY] += battery_volts - rawVoltage;
		                        sensorLogCount++;
	                        }
	                        
	                        } else {
	                            if("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) 
	                                Log.info(LOG_ID, "EmsReader.run: Bad packet CRC: %s", Utilities.arrayToString(ems_buf,0,packet_len));
	                            else
	                                Log.info(LOG_ID, "Bad EMS packet CRC.");
	                        }
				        
				        
					} while(false);
				} catch ( BatteryVoltageException ex ) {
					// ignored.
				} catch ( EOFException ex ) {
					// A closed stream ends this thread; nothing in this class reopens the socket.
					Log.error(LOG_ID, ex);
					return;
				} catch ( Exception | Error ex) {
					// Any other failure is logged and scanning resumes with the next packet.
					Log.error(LOG_ID, ex);
				} finally {
					for(int i = 0, len = ems_buf.length; i < len; i++) {
						ems_buf[i] = 0;
					}
				}
			}
		}
		
		/**
		 * Run by the process scheduler every 15 minutes. It averages the valid entries of
		 * running_log rows 0 to 3 into records, storing NO_READING for a row with no data, then
		 * restarts the log.
		 */
		private final Runnable dataLogger = new Runnable() {
			public void run() { 
				for(int j = 0; j < 4; j++) { // only the first four logs are kept in the records
					double sum = 0;
					int count = 0;
					
					for(int i = 0; i < ems_log_avg_index; i++) {
						if(running_log[j][i] != NO_READING) {
							sum += running_log[j][i];
							count++;
						}
					}
					
					synchronized(records[j]) {
						if(count > 0) records[j].put(sum/count);
						else records[j].put(NO_READING);
					}
				}
				
				lastRecordTime = System.currentTimeMillis();
				ems_log_avg_index = 0;
			}
		};
		
		/**
		 * Returns the means since the previous call and resets the sums. max(1, count) makes a
		 * call with no packets return zeros rather than NaN. Example: a battery-volts sum of 123.0
		 * over 10 packets gives 12.3.
		 */
		public AveragedEmsData getAverages() {
			AveragedEmsData ret = new AveragedEmsData();
			
			synchronized(sensorLogSums) {
				double divisor = Math.max(1.0D, sensorLogCount);
				ret.batteryVolts = sensorLogSums[BATTERY_VOLTS]/divisor;
				ret.batteryAmps = sensorLogSums[LOG_LOAD_AMPS]/divisor;
				ret.solarVolts = sensorLogSums[SOLAR_VOLTS]/divisor;
				ret.solarAmps = sensorLogSums[LOG_SOLAR_AMPS]/divisor;
				ret.discrepency  = sensorLogSums[LOG_VOLTAGE_DISCREPANCY]/divisor;
				for(int i = 0; i < sensorLogSums.length; i++) {
					sensorLogSums[i] = 0;
				}
				sensorLogCount = 0;
			}
			
			return ret;
		}
		        
		/**
		 * Mean of the entries that are not NO_READING, or 0 when there are none.
		 */
		private final double average(double[] array) {
			double sum = 0;
			int count = 0;
			for(double d : array) {
				if(d != NO_READING) {
					sum += d;
					count++;
				}
			}
			if(count == 0) return 0;
			return sum/count;
		}
		
		/**
		 * Reads one logical byte into ems_buf[pos] and returns it unsigned. An escape pair counts
		 * as one byte, and end of stream on either byte throws EOFException.
		 */
		private int read(int pos) throws IOException {
			int val = ems_device.read();
			if(val == -1) {
				throw new EOFException("EMS Device Closed on us!");
			}
			if(val == PACKET_ESCAPE) {
				val = ems_device.read();
				if(val == -1) {
					throw new EOFException("EMS Device Closed on us!");
				}
				if(val == ESCAPE_START) ems_buf[pos] = (byte)0x9A;
				if(val == ESCAPE_ESCAPE) ems_buf[pos] = (byte)0x9B;
				if(val == ESCAPE_VERSION_TERMINATOR) ems_buf[pos] = (byte)0x9E; 
			} else {
				ems_buf[pos] = (byte) val;
			}
			return ems_buf[pos]&0xFF;
		}		
		
		private int ems_log_avg_index;

		
		/**
		 * Uses deadline timers in which 0 means not started and Long.MAX_VALUE means the action
		 * already fired. After 30 minutes of bright day it checks the latest solar-watts record:
		 * under 1.0 for 2 hours sets the maximum EMS level, while a good value for 24 hours
		 * releases it. Load amps above solar amps for an hour also sets the maximum, and an hour
		 * of gaining ground releases it.
		 */
		private void doEquipmentEvaluation()
        {
			long now = System.currentTimeMillis();
			
			// This function is designed to catch situations in which
			// the EMS is losing solar power because of some kind of event.
			// There is no evaluation possible until we have at least one entry in the records arrays.
			synchronized(records[0]) {
				if(records[0].length() == 0) return;
			}
			
			if(DisplayController.dc.photoCells.itIsBrightDay()) {
				// itsBrightForAWhile is armed only while lowSolarCurrentForAWhile is 0, and both
				// are cleared whenever it is not bright day.
				if(itsBrightForAWhile != 0 && now > itsBrightForAWhile) {
			        // It's been bright for more than half an hour, therefore
					// we might want to question whether the solar panels are
					// actually doing what we'd expect them to do.
					double last_reading = records[SOLAR_AMPS].get(-1);
					
					// Kept so the night branch below can compare it with the night-time battery
					// reading.
					daytimeBatteryVoltage = records[0].get(-1);
					
					if(last_reading < SOLAR_WATT_LOW_THRESHOLD) {
						if(lowSolarCurrentForAWhile != 0 && now > lowSolarCurrentForAWhile) {
							// It's been quite a while (two hours), and we continue to get very low
							// current readings from the solar panels.
							
							Log.info(LOG_ID, "Turning on adaptive blanking because the last reading (%f) was below the threshold (%f)", last_reading, SOLAR_WATT_LOW_THRESHOLD);
							
							// Because the timer stays set, the maximum level is applied again on
							// every packet while low solar continues.
							emsPowerSaveLevel = POWER_SAVE_MAX_LEVEL;
							implementPowerSaving();
							
							try {
								InformationDaemon.setConfiguration("Solar Panels Condition", "low");
							} catch ( IOException ex ) {
								Log.warn(LOG_ID, ex);
							}
						} else if(lowSolarCurrentForAWhile == 0) {
							lowSolarCurrentForAWhile = now + 7200000;
						}
					} else {
						lowSolarCurrentForAWhile = 0;
						 // So we will stop adaptive blanking if we have a good solar current for at least 24 hours straight.
						if(goodSolarCurrentForAWhile != 0 && now > goodSolarCurrentForAWhile) {
							
							Log.info(LOG_ID, "Allowing adaptive blanking to turn off because we've got a good solar current (%f) during the day.", last_reading);
							
							emsPowerSaveLevel = -1;
							implementPowerSaving();
							
							goodSolarCurrentForAWhile = Long.MAX_VALUE;
						} else if(goodSolarCurrentForAWhile == 0) {
							Log.info(LOG_ID, "We have a good current, waiting 24 hours to disable adaptive blanking.");
							goodSolarCurrentForAWhile = now + 86400000;
						}
						try {
							InformationDaemon.setConfiguration("Solar Panels Condition", "nominal");
						} catch ( IOException ex ) {
							Log.warn(LOG_ID, ex);
						}
					}
					
					if(emsLoadAmperage > emsSolarAmperage) {
						// Losing ground clears the gaining-ground timer, so release requires a
						// fresh uninterrupted hour of gaining.
						gainingGroundForAWhile = 0;
						// We are currently draining the battery during the day.
						
						if(losingGroundForAWhile != 0 && now > losingGroundForAWhile) {
							Log.info(LOG_ID, "Engaging adaptive blanking for an hour because we're losing ground while the sun is up.");
							
							emsPowerSaveLevel = POWER_SAVE_MAX_LEVEL;
							implementPowerSaving();
						} else if (losingGroundForAWhile == 0) {
							// Starts the 1-hour losing-ground timer.
							losingGroundForAWhile = now + 3600000;
						}
					} else {
						losingGroundForAWhile = 0;
						if(gainingGroundForAWhile != 0 && now > gainingGroundForAWhile) {
							Log.info(LOG_ID, "Allowing adaptive blanking to turn off because we're gaining ground.");
			
							// We haven't lost ground for an hour.
							emsPowerSaveLevel = -1;
							implementPowerSaving();
							
							gainingGroundForAWhile = Long.MAX_VALUE;
						} else if (gainingGroundForAWhile == 0) {
							Log.info(LOG_ID, "We are gaining ground, waiting 1 hour to disable adaptive blanking.");
							gainingGroundForAWhile = now + 3600000;
						}
					}
				} else {
					// It's clearly too soon for us to want to know the voltage.
					if(itsBrightForAWhile == 0 && lowSolarCurrentForAWhile == 0) {
						itsBrightForAWhile = now + (1000 * 60 * 30); // 30 minutes
					}
				}
			} else {
				// If it's not bright out, we're going to want to reset the timers.
				lowSolarCurrentForAWhile = 0;
				itsBrightForAWhile = 0;
			}
			if(DisplayController.dc.photoCells.itIsNight()) {
				// It's night, which is a nice time to compare the end-of-day
				// voltage to the voltage now when the EMS log is reporting there
				// is no solar input.
				
				if(itsDarkForAWhile != 0 && now > itsDarkForAWhile) {
					// Most-likely no solar input, and we've been running the EMS long enough to see how it drains.
					daytimeNighttimeSwing = daytimeBatteryVoltage-records[0].get(-1);
				} else if(itsDarkForAWhile == 0) {
					// After an hour of darkness the swing is computed on every packet. Until a
					// bright-day check has set daytimeBatteryVoltage, it starts from -1.
					itsDarkForAWhile = now + (1000 * 60 * 60); // 1 hour
				}
				
			} else {
				// The precise moment in time when the transition out of night time happens is fuzzy.
				itsDarkForAWhile = 0;
				// daytimeNighttimeSwing is kept for a while after sundown.
			}
		}
		
		long itsBrightForAWhile = 0;
		long lowSolarCurrentForAWhile = 0;
		long goodSolarCurrentForAWhile = 0;
		long itsDarkForAWhile = 0;
		long losingGroundForAWhile = 0;
		long gainingGroundForAWhile = 0;
		
		public static final double SOLAR_WATT_LOW_THRESHOLD = 1.0;
		double daytimeBatteryVoltage = -1;

		
		

		
		/**
		 * Reused across calls; doDailyLogging runs on the outer run() thread.
		 */
		private final LogSummer logSummer = new LogSummer();
		
		/**
		 * Turns the last 96 15-minute averages (24 h) of each record into a daily total and works
		 * out mV per Wh of net solar gain from the last two daily voltage averages. It then saves
		 * everything. Example: 96 entries of 50 W sum to 4800, and 4800 / 4 = 1200 Wh.
		 */
		private void doDailyLogging() {
		    Log.info(LOG_ID, "BatterySource.doDailyLogging()");
		    
			double[] daily_totals = new double[4];
			
			for(int i = 0; i < 4; i++) {
				logSummer.reset();
				synchronized(records[i]) {
					records[i].iterateBackwards(logSummer, 60 / LOG_PERIOD_MINUTES * 24);
				}
				daily_totals[i] = logSummer.sum/(60.0 / LOG_PERIOD_MINUTES);
				synchronized(dailyRecords[i]) {
				    dailyRecords[i].put(daily_totals[i]);
				}
			}
			
			double net_power_gain = daily_totals[SOLAR_WATTS] - daily_totals[LOAD_WATTS];
			
			double yesterday_voltage, today_voltage;
			synchronized(historicalLock) {
			    double[] hd = historicalData;
			    int hi = historicalIndex;
			    // Called right after run() wrote today's average, so slot +89 is today and +88 is
			    // yesterday.
			    yesterday_voltage = hd[(hi + 88)%hd.length];
			    today_voltage     = hd[(hi + 89)%hd.length];
			}
			
			
			if(today_voltage > 0 && yesterday_voltage > 0) {
    			// Example: 12.6 V today, 12.4 V yesterday and a net gain of 200 Wh give 1000 * 0.2
    			// / 200 = 1.0 mV/Wh.
    			double mvWh = (net_power_gain != 0) ? 1000.0*(today_voltage - yesterday_voltage)/net_power_gain : 0;
    			
    			// Only add an entry to the record if the net power gain is noticeable.
    			if(yesterday_voltage > 0 && Math.abs(net_power_gain) > 10) {
    			    synchronized(mvpwhRecord) { mvpwhRecord.put(mvWh); }
    			    synchronized(mvpwhTimes) { mvpwhTimes.put(System.currentTimeMillis()); }
    			}
    			Log.info(LOG_ID, "Calculated the mv/Wh as %f for a net solar gain of %f versus a battery change of %f (%f - %f) %s", mvWh, net_power_gain, today_voltage - yesterday_voltage, today_voltage, yesterday_voltage, Math.abs(net_power_gain) <= 10 ? "(discarded)" : "");
			} else {
			    Log.info(LOG_ID, "Unable to calculate the mv/Wh because we don't have two days' worth of battery voltage records.");
			}

            saveData();
            
            Log.info(LOG_ID, "BatterySource.EmsReader.doDailyLogging: done.");
		}
		
		// A Saveable implementation
		
		public void saveData() {
			Log.info(LOG_ID, "BatterySource.EmsReader.saveData()");
            FileOutputStream fout = null;
			OutputStream out = null;
			try {
				fout = new FileOutputStream(EMS_DATA_FILE);
				out = new BufferedOutputStream( fout );
				
				for(CircularDoubleBuffer b : records) {
					synchronized(b) {
						b.store(out);
					}
				}
				
				for(CircularDoubleBuffer b : dailyRecords) {
                    synchronized(b) {
                        b.store(out);
                    }
                }
				
				synchronized(mvpwhRecord) {
				    mvpwhRecord.store(out);
				}
				
				synchronized(mvpwhTimes) {
				    mvpwhTimes.store(out);
				}
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			} finally {
				if(out != null) {
					try {
						out.flush();
						fout.getFD().sync();
						out.close();
						FileUtils.fsyncDirectory(EMS_DATA_FILE);
					} catch (IOException ex) {
						Log.warn(LOG_ID, ex);
						ex.printStackTrace();
					}
				}
			}
			Log.info(LOG_ID, "BatterySource.EmsReader.saveData: done");
		}
		
		
		/**
		 * Copies each requested series under its lock and averages it into groups of
		 * coalesceCount. offset is then chosen so only the newest p.limit points are sent.
		 * Example: 100 points with a limit of 24 give an offset of 76.
		 */
		public void sendEmsDataLog(InfoEmsDataLogRequestPacket p, InfoProtocol protocol) throws IOException {
			double[] bv = null, bw = null, sv = null, sw = null;
			
			if(p.batteryVolts) {
				synchronized(records[BATTERY_VOLTS]) {
					bv = coalesce(records[BATTERY_VOLTS].getIterableArray(), p.coalesceCount);
				}
			}
			if(p.batteryWatts) {
				synchronized(records[LOAD_WATTS]) {
					bw = coalesce(records[LOAD_WATTS].getIterableArray(), p.coalesceCount);
				}
			}
			if(p.solarVolts) {
				synchronized(records[SOLAR_VOLTS]) {
					sv = coalesce(records[SOLAR_VOLTS].getIterableArray(), p.coalesceCount);
				}
			}
			if(p.solarWatts) { 
				synchronized(records[SOLAR_WATTS]) {
					sw = coalesce(records[SOLAR_WATTS].getIterableArray(), p.coalesceCount);
				}
			}
			
			int offset = 0;
			// Sends only the newest p.limit coalesced points, counted on the first requested
			// series.
			double[] ref = bv != null ? bv : bw != null ? bw : sv != null ? sv : sw;
			if(p.limit > 0 && ref != null && p.limit < ref.length) {
				offset = ref.length - p.limit;
			}
			
			protocol.sendEmsDataLog(bv, bw, sv, sw, p.limit, offset, p.coalesceCount);
		}
		
		/**
		 * Averages non-negative entries in groups of c, writes -1 for a group with none, and drops
		 * a trailing partial group. Example: 10 entries with c = 3 give 3 groups covering indices
		 * 0 to 8. For c of 1 or less the input array itself is returned.
		 */
		private double[] coalesce(double[] a, int c) {
			if(c > 1) {
				int count = a.length / c;
				double[] tmp = new double[count];
				for(int i = 0; i + c <= a.length; i += c) {
					double s = 0;
					int element_count = 0;
					for(int j = 0; j < c; j++) {
						if(a[i+j] >= 0) {
							s += a[i+j];
							element_count++;	
						}
					}
					if(element_count > 0) {
						tmp[i / c] = s / element_count;
					} else {
						tmp[i / c] = -1;
					}
				}
				return tmp;
			} else {
				return a;
			}
		}
		
	}
	
	/**
	 * Thrown inside EmsReader.run to abandon a packet whose battery voltage is under 6 V; it is
	 * caught and ignored there.
	 */
	private static class  BatteryVoltageException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Means returned by getAverages. Any field left unset keeps NO_READING, as in the fallback
	 * from getAverageReadings.
	 */
	public static class AveragedEmsData {
		public double batteryVolts = NO_READING; 
		public double batteryAmps = NO_READING;
		public double solarVolts = NO_READING; 
		public double solarAmps = NO_READING; 
		public double discrepency = NO_READING;
	}
	
	/////////////////////////// Inherited from DataSource (And its descendants) ///////////////////////////
	
	@Override
	public EventsPacket getDataPacket(Argument arg) {
		// Do nothing, let our data just be sent asyncronously over the network
		return null;
	}

	@Override
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h) {
        h.descriptionPacket(EVENT_INFO_PACKET);
	}

	/**
	 * Stores the subscription id on the shared event packet so every later send from run() carries
	 * it; a newer subscription replaces it.
	 */
	@Override
	public void subscriptionPacket(EventsFilterPacket p) {
		eventPacket.setSubscriptionID(p.getSubscriptionID());
	}

	@Override
	public void subscriptionPacket( EventsDataSourceSubscriptionPacket p ) {}

	@Override
	public void subscriptionCancellationPacket( EventsSubscriptionCancellationPacket p ) {}
	
	public void sendSourceDescriptionsToSourceDaemon(
	        DataSourceSourceDaemonProtocol p) throws IOException {
	}

	public void sendSourceDescriptionsToDisplayDriver(
	        DataSourceSourceDaemonProtocol p) throws IOException {
	}

	@Override
	public void sourceConfigurationCommand(
			EventsSourceConfigurationCommandPacket p) {
	}
}
