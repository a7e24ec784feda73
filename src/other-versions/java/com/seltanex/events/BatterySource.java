/*
 * Samples the battery roughly every 5 s. It takes the EMS voltage when a packet arrived in the
 * last two minutes, and the ADC reading plus offsets otherwise. From that it derives a smoothed
 * voltage, the power source, a low-voltage emergency flag, a power-save level and an event
 * carrying the recent minimum in tenths of a volt. A night-time state machine averages one hour of
 * readings per day into a 90-slot ring that is persisted to log files. The inner EmsReader thread
 * decodes CRC-checked EMS packets from a local socket into volatile averages and 15-minute and
 * daily energy records. Both threads set power-save levels, and the larger one is applied.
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

public final class BatterySource extends DataSource
{

	private static final String LOG_ID = "BATTERY";

	/**
	 * Names both the event description and every event packet this source sends.
	 */
	public final static String SOURCE_ID = "BatteryVoltage";

	/**
	 * Binary snapshot of EmsReader's circular buffers, written by saveData and read back in the
	 * same order by the EmsReader constructor.
	 */
	private static final File EMS_DATA_FILE = new File("/var/log/ems_data.log");
	/**
	 * Append-only file of 12-byte records, each an 8-byte millisecond timestamp followed by a
	 * 4-byte daily average in millivolts, read back by getHistoricalRecords.
	 */
	private static final File DAILY_BATTERY_LOGS = new File("/var/log/daily_battery_voltage.log");

	private final EventsEventDescriptionPacket EVENT_INFO_PACKET = new EventsEventDescriptionPacket(SOURCE_ID, "The voltage coming from the battery bank in tenths of a volt.", this);

	/**
	 * The single event packet reused for every sample: run() overwrites its value and timestamp
	 * each pass, and subscriptionPacket sets its subscription ID.
	 */
	private final EventsEventPacket eventPacket = new EventsEventPacket(SOURCE_ID, -1, 0, 0L, 60 * 1000);

	/** Whether we are currently considered to be in a low power condition. **/
	private boolean lowPowerCondition = false;

	private final NumberFormat voltageFormat;

	/** Consecutive low and high readings used to enter and leave the low power condition. **/
	private int lowReadingsCount = 0;
	private int highReadingsCount = 0;

	private int errors = 0;

	/**
	 * Sentinel for empty slots in most buffers here; the checks compare against it with ==, so
	 * only this exact value is treated as missing.
	 */
	private static final double NO_READING = -2290;

	/** Array of most recent voltages - used for averaging and power source
	 * calculations. **/
	private final double[] readings = new double[64];
	/**
	 * Holds the last 128 samples, about 10.7 minutes at one pass every 5017 ms, and is never
	 * cleared, so calculateSchedulerEventVoltage sees a longer window than readings, which is
	 * wiped whenever charging is detected.
	 */
	private final double[] readingsForEvents = new double[128];
	int readingsForEventsIndex = 0;

	/** Array of most recent voltages, used for detecting a change of power source.
	 */
	private final double[] rollingHistory = {
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
		-1.0,
	};

	/**
	 * Next slot to write in rollingHistory; it advances with ROLLING_HISTORY_MASK, so the array
	 * length must stay 16 to match the 0x0F mask.
	 */
	private int rollingHistoryIndex = 0;

	/** 0 means battery, 1 means solar power, 2 means AC */
	private int powerSource = 0;

	private static final int BATTERY = 0;
	private static final int SOLAR = 1;
	private static final int AC_CHARGER = 2;
	/**
	 * Masking with 0x0F wraps an index into 0..15; (0 - 1) & 0x0F gives 15, which lets the
	 * backwards scan in run() step below zero without a modulo.
	 */
	private static final int ROLLING_HISTORY_MASK = 0x0F;

	/**
	 * Next slot to write in readings; calculateCurrentVoltage reads the three slots before it and
	 * resets it to 0 when it detects charging.
	 */
	private int readingIndex = 0;

	/**
	 * Set on every successful pass when the smoothed voltage is under 11.8, and read through the
	 * static below12Volts().
	 */
	private static boolean below12Volts = false;

	/**
	 * Last value from calculateCurrentVoltage; it is static so the static health checks and
	 * engagePowerSaving can read it without an instance.
	 */
	public static volatile double currentVoltage = 0;
	/** The current voltage measured by the ADC chip. **/
	public static volatile double rawVoltage = 0;

	/** How much to adjust the batteryVoltage to get an accurate reading. **/
	public static volatile double batteryVoltageOffset = 0;

	/** The approximate hardware voltage drop caused by the backlight being on. **/
	public static volatile double backlightOffset = 0;

	/**
	 * Ring of up to 90 nightly averages. historicalIndex is the next slot to write, so
	 * (historicalIndex + 89) % 90 is the newest entry and (historicalIndex + 88) % 90 the one
	 * before it; writes of the pair happen under historicalLock.
	 */
	public volatile double[] historicalData = new double[90];
	public volatile int historicalIndex = 0;
	public final Object historicalLock = new Object();

	/**
	 * Ring of 24 hourly samples filled by run(); lastDayIndex is the next slot to write.
	 */
	public volatile double[] lastDay = new double[24];
	public volatile int lastDayIndex = 0;

	/**
	 * Time of the last lastDay sample; starting at 0 makes the first pass take one immediately.
	 */
	private long lastHourlyReadingTime = 0;

	/**
	 * Used only in the constructor and recordDailyAverage, to get year and day-of-year values.
	 */
	private final Calendar historyCalendar;

	/**
	 * Phases of the once-a-day averaging in run(): wait for night, let the voltage settle for two
	 * hours, average one hour of readings, then idle for 16 hours. FORCE_COLLECTION averages an
	 * hour regardless of light when no night has been seen for 23 hours after the previous
	 * average.
	 */
	public static enum HistoryStates
	{
		WAITING_FOR_NIGHT,
		WAITING_TO_SETTLE,
		COLLECTING_HISTORY,
		WAITING_FOR_NEXT_DAY,
		FORCE_COLLECTION,
	}


	/**
	 * whenHistoryEnded stays 0 until the first average is stored, so forced collection cannot
	 * start before a normal collection has finished. The nightTimeMode counters are zeroed only on
	 * entering WAITING_TO_SETTLE and keep counting through COLLECTING_HISTORY.
	 */
	private HistoryStates historyState = HistoryStates.WAITING_FOR_NIGHT;
	private long whenNightBegan = 0;
	private long whenHistoryBegan = 0;
	private long whenHistoryEnded = 0;
	private double readingsSum = 0;
	private double readingsSumCount = 0;
	private int nightTimeModeTrue = 0;
	private int nightTimeModeFalse = 0;

	/**
	 * Kept open for the object's lifetime; each entry is 8 bytes, an int packed date followed by a
	 * float average. After the constructor reads the last entries, the pointer sits at the end, so
	 * each recordDailyAverage write appends.
	 */
	private final RandomAccessFile logFile;

	/**
	 * True only when the "Power Saving Mode" setting is exactly "true". It gates
	 * implementPowerSaving, while start() checks the same setting for other values and calls
	 * setGlobalPowerSaveLevel directly.
	 */
	public static volatile boolean usePowerSaving = false;

	/** -1 means no power-saving; higher values save more, up to POWER_SAVE_MAX_LEVEL. **/
	private int batteryPowerSaveLevel = -1;

	public static final int POWER_SAVE_MAX_LEVEL = 6;

	/**
	 * Created in the constructor and started in start(); its thread writes the ems fields below.
	 */
	private final EmsReader emsReader;

	/**
	 * Written only by the EmsReader thread, as averages of the last four valid packets, and read
	 * by run() and the getters, hence volatile.
	 */
	private volatile double emsBatteryVoltage = 0;
	private volatile double emsLoadAmperage = 0;
	private volatile double emsSolarVoltage = 0;
	private volatile double emsSolarAmperage = 0;
	//Only newer EMS packets provide these two values
	private volatile double emsLoadVoltage = 0;
	private volatile double emsChargingAmperage = 0;
	private volatile boolean emsVBatteryProblem = false; //Only newer EMS packets provide this value
	private volatile boolean emsMosfetProblem = false; //Only newer EMS packets provide this value
	/**
	 * Time of the last CRC-valid packet that passed the battery check. run() falls back to the ADC
	 * once it is more than 120 s old, and haveEmsData() requires it to be within 35 s.
	 */
	private volatile long emsTime = 0;
	/**
	 * Level requested by doEquipmentEvaluation; setGlobalPowerSaveLevel applies the larger of this
	 * and batteryPowerSaveLevel, so -1 here leaves the battery level in charge.
	 */
	private int emsPowerSaveLevel = -1;

	public long batteryHealthHighTime = -1;
	public double batteryHealthHigh = 0;
	public double batteryHealthLow = 0;

	private final long recordBreakPoint = 0;

	/**
	 * Set by doEquipmentEvaluation an hour into darkness, as the daytime battery voltage minus the
	 * newest battery-volts record; stays NO_READING until then.
	 */
	public double daytimeNighttimeSwing = NO_READING;

	/**
	 * Shared by all instances; run() asks it first, so detected AC overrides the EMS and
	 * voltage-trend methods.
	 */
	public static final AcDetector acDetector = new AcDetector();

	/**
	 * Makes the low-battery emergency save in run() succeed at most once per object.
	 */
	private boolean haventYetDoneTheEmergencySave = true;

	/**
	 * Last values passed on by reportVoltage and reportPowerSource; reportPowerSource compares
	 * against them to send only changes, and the -1 start values make the first report differ.
	 */
	private double lastReportedVoltage = -1.0;
	private int lastReportedPowerSource = -1;
	private double lastReportedACLineVoltage = 0;

	/**
	 * Fills every buffer with NO_READING, then replays the last 90 entries of the battery log into
	 * historicalData. A failure while reading keeps whatever was already loaded and carries on.
	 * Last, it builds EmsReader, whose socket connection can throw IOException out of this
	 * constructor.
	 */
	public BatterySource (SourceDaemon2 sourceDaemon) throws IOException
	{

		super(sourceDaemon);

		voltageFormat = NumberFormat.getInstance();
		voltageFormat.setMinimumFractionDigits(2);
		voltageFormat.setMaximumFractionDigits(2);

		batteryVoltageOffset = InformationDaemon.getBatteryVoltageOffset();

		Arrays.fill(readings, NO_READING);
		Arrays.fill(readingsForEvents, NO_READING);
		Arrays.fill(historicalData, NO_READING);
		Arrays.fill(lastDay, NO_READING);

		historyCalendar = Calendar.getInstance();

		logFile = new RandomAccessFile("/var/log/battery_voltage.log", "rw");
		// Each entry is 8 bytes, so shifting right by 3 divides the length by 8. For example, a
		// 1000-byte file holds 125 entries, and the seek goes to entry 35, byte 280.
		int logCount = (int) logFile.length() >> 3;
		int entriesToRead = Math.min(logCount, 90);
		if (entriesToRead > 0) {
			logFile.seek((logCount - entriesToRead) << 3);
		}

		// Day stamp computed as 365 * year + day of year, the same formula readEntry applies to
		// stored dates, so their difference is an approximate age in days.
		int now = 365 * historyCalendar.get(Calendar.YEAR) + historyCalendar.get(Calendar.DAY_OF_YEAR);
		try {
			for (int i = 0; i < entriesToRead; i++) {
				readEntry(logFile, now);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("BatterySource: Error while reading the battery voltage log, not bothering with historical record and starting fresh.");
		}
		// If slot 89, where an entry from today lands, is still negative after the replay, the
		// index steps back so the next nightly average goes there. Otherwise the index stays 0,
		// and the next average overwrites slot 0, the oldest.
		synchronized (historicalLock) {
			if (historicalData[(historicalIndex + 89) % 90] < 0) {
				historicalIndex = (historicalIndex + 89) % 90;
			}
		}
		String psm = InformationDaemon.getConfiguration("Power Saving Mode");
		usePowerSaving = "true".equals(psm);
		emsReader = new EmsReader();
	}

	/**
	 * Reads one 8-byte entry and places it by age: an entry from today goes to slot 89, one from
	 * yesterday to slot 88, and anything 89 or more days old to slot 0. Values not strictly
	 * between 10 and 24 are dropped with a console message.
	 */
	private void readEntry(RandomAccessFile f, int now) throws IOException
	{
		int date = f.readInt();
		float val = f.readFloat();
		// The int packs the year into the high 16 bits and the day of year into the low 16,
		// matching recordDailyAverage.
		final int year = (date >> 16) & 0xffff;
		final int day = date & 0xffff;

		int then = year * 365 + day;
		synchronized (historicalLock) {
			final int whichDay = Math.max(0, historicalData.length - 1 - Math.abs(now - then)) % 90;
			if (whichDay >= 0 && val > 10 && val < 24) { // Protect against bad data from ruining our
				// historical record.
				historicalData[whichDay] = val;
			} else {
				System.out.println("!!! BatterySource.readEntry: historicalData[" + whichDay + "] might have been " + val + " had we not chucked it.");
			}
		}
	}

	/**
	 * Appends the average to both logs only when it lies strictly between 10 and 24 volts. A
	 * failure on either file is logged and does not stop the write to the other.
	 */
	private void recordDailyAverage(double record)
	{
		if (record > 10.0 && record < 24.0) {
			historyCalendar.setTimeInMillis(System.currentTimeMillis());
			final int date = (historyCalendar.get(Calendar.YEAR) << 16) | historyCalendar.get(Calendar.DAY_OF_YEAR);
			try {
				logFile.writeInt(date);
				logFile.writeFloat((float) record);
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			}
			// Opened in "rws" mode so each write reaches the device synchronously.
			try (RandomAccessFile out = new RandomAccessFile(DAILY_BATTERY_LOGS, "rws")) {
				byte[] rec = new byte[12];
				Utilities.storeLong(rec, 0, true, System.currentTimeMillis());
				// Stored as integer millivolts with the fraction truncated; for example, 12.4567
				// becomes 12456.
				Utilities.storeInt(rec, 8, true, (int) (record * 1000));
				// Rounds the length down to a multiple of 12, so a partial trailing record is
				// overwritten instead of misaligning every later record.
				out.seek(12 * (out.length() / 12));
				out.write(rec);
			} catch (Exception ex) {
				Log.warn(LOG_ID, ex);
			}
		} else {
			Log.warn(LOG_ID, "BatterSource.recordDailyAverage: ERROR!!!! trying to record " + record + " to voltage log.");
		}
	}

	/**
	 * Maps the "Power Saving Mode" setting to a starting battery level: "on" gives 0, "very on"
	 * gives 3, "max" gives 6, and anything else gives -1. The level is applied unless the setting
	 * is "off", and then the EmsReader thread starts.
	 */
	@Override
	public void start()
	{
		super.start();

		String psm = InformationDaemon.getConfiguration("Power Saving Mode");
		if ("on".equals(psm)) {
			batteryPowerSaveLevel = 0;
		} else if ("very on".equals(psm)) {
			batteryPowerSaveLevel = POWER_SAVE_MAX_LEVEL / 2;
		} else if ("max".equals(psm)) {
			batteryPowerSaveLevel = POWER_SAVE_MAX_LEVEL;
		} else {
			batteryPowerSaveLevel = -1;
		}

		if (!"off".equals(psm)) {
			setGlobalPowerSaveLevel();
		}

		emsReader.start();
	}

	/**
	 * Main sampling loop. Each pass picks a voltage source, smooths it, decides the power source
	 * and updates the power-save level, the nightly history, the hourly ring and the low-voltage
	 * flag, then sends the event packet. An exception ends only the current pass; IOExceptions are
	 * logged only when "Battery Debug" is "true".
	 */
	@Override
	public void run()
	{
		double voltage = 0;

		// Connect to the Source Daemon.
		makeSourceDaemonConnection();

		while (true) {
			try {
				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "waiting for the SPI desynchronizer to grant access authority.");
				}
				rawVoltage = DisplayController.dc.adcReader.getBatteryVoltage();
				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "Read the raw ADC value for the controller's voltage: %f", rawVoltage);
				}
				//if EMS data becomes too stale, fall back with ADC value
				if (System.currentTimeMillis()>emsTime + 120000) {
					voltage = rawVoltage;
					// Only the ADC path adds the calibration and backlight offsets; EMS values are
					// used as received.
					voltage += batteryVoltageOffset + backlightOffset;
				} else {
					voltage = emsBatteryVoltage;
				}

				if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
					Log.info(LOG_ID, "most recent reading: %f", voltage);
				}
				// Both buffers take the unsmoothed sample, and calculateCurrentVoltage and
				// calculateSchedulerEventVoltage each derive their own value from them.
				readings[readingIndex] = voltage;
				readingIndex = (readingIndex + 1) % readings.length;

				readingsForEvents[readingsForEventsIndex] = voltage;
				readingsForEventsIndex = (readingsForEventsIndex + 1) % readingsForEvents.length;

				// From here on, voltage is the smoothed value, and everything below uses it,
				// including rollingHistory and the nightly averages.
				voltage = calculateCurrentVoltage();

				reportVoltage(voltage);

				//The ems voltage is not 100% accurate so we'll use SolarAmperage vs amperage draw (which will be a
				//more accurate method with quality equipment).
				//We'll use the AC detector and the battery voltage over the last minute as a fall back
				if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
					Log.info(LOG_ID, "reporting: %f", voltage);
				}

				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "Considering the power source.");
				}

				// AC detection wins over all other methods. A voltage of 400 or more still sets
				// powerSource to AC_CHARGER but updates neither the setting nor the report.
				if (acDetector.acSupply()) {
					if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
						Log.info(LOG_ID, "acDetector.acSupply() returned true.");
					}
					final double ac_voltage = acDetector.acVoltage();
					if (ac_voltage < 400.0) {
						InformationDaemon.setConfiguration("Power Source", "acLine (" + ((int) Math.rint(ac_voltage)) + "V)");
						reportPowerSource(false, ac_voltage);
					}
					powerSource = AC_CHARGER;
				} else {
					if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
						Log.info(LOG_ID, "No AC detected.");
					}

					if (haveEmsData()) {
						if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
							Log.info(LOG_ID, "Going with the EMS method (%f,%f : %f,%f).", emsSolarVoltage, emsSolarAmperage, emsBatteryVoltage, emsLoadAmperage);
						}
						// The source is solar when the panels deliver some current and at least as
						// much as the load draws. For example, 2.1 A solar against a 1.8 A load
						// counts as solar, while 1.5 A against 1.8 A counts as battery.
						if (emsSolarAmperage > 0 && emsSolarAmperage >= emsLoadAmperage) {
							powerSource = SOLAR;
							InformationDaemon.setConfiguration("Power Source", "solar");
							reportPowerSource(true, 0);
						} else {
							powerSource = BATTERY;
							InformationDaemon.setConfiguration("Power Source", "battery");
							reportPowerSource(false, 0);
						}
						if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
							Log.info(LOG_ID, "calculated power source as: %s", InformationDaemon.getConfiguration("Power Source"));
						}
					} else {
						// If we don't have good EMS data, fall back on this.
						if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
							Log.info(LOG_ID, "Going with the old-fashioned method.");
						}
						// Trend method: scans the 15 older rollingHistory entries newest first and
						// stops at the first one that flips the source. From SOLAR, with a current
						// 12.1 and an older 12.4, the 0.3 drop exceeds 0.2 and switches to
						// battery. From BATTERY, an older 12.0 against a current 12.3, with light
						// above 1000, switches to solar.
						if (powerSource != AC_CHARGER) {
							for (int i = (rollingHistoryIndex - 1) & ROLLING_HISTORY_MASK; i != rollingHistoryIndex; i = (i - 1) & ROLLING_HISTORY_MASK) {
								double r = rollingHistory[i];
								if (powerSource == SOLAR) {
									if (r - voltage > 0.2) {
										powerSource = BATTERY;
										InformationDaemon.setConfiguration("Power Source", "battery");
										reportPowerSource(false, 0);
										break;
									} else if (PhotoCells.ambientLightLevel < 1000) {
										powerSource = BATTERY;
										InformationDaemon.setConfiguration("Power Source", "battery");
										reportPowerSource(false, 0);
										break;
									}
								}
								if (powerSource == BATTERY) {
									// The r > 0 test skips unfilled slots, which hold -1.0 at
									// start and NO_READING after leaving AC.
									if (r > 0 && voltage - r > 0.2 && PhotoCells.ambientLightLevel > 1000) {
										powerSource = SOLAR;
										InformationDaemon.setConfiguration("Power Source", "solar");
										reportPowerSource(true, 0);
										break;
									}
								}
							}
						} else {
							InformationDaemon.setConfiguration("Power Source", "battery");
							reportPowerSource(false, 0);
							powerSource = BATTERY;
							for (int i = 0; i < rollingHistory.length; i++) {
								rollingHistory[i] = NO_READING;
							}
							rollingHistoryIndex = 0;
						}
					}
				}

				// The voltage is recorded after the power-source decision, so the scan above
				// compares only against earlier passes.
				rollingHistory[rollingHistoryIndex] = voltage;
				rollingHistoryIndex = (rollingHistoryIndex + 1) & ROLLING_HISTORY_MASK;

				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "evaluating whether to go into power saving.");
				}

				double psv;
				synchronized (historicalLock) {
					// Power saving keys on the lower of the newest nightly average and the current
					// voltage. An unfilled newest slot holds NO_READING, which makes the minimum
					// negative, so the under-10 check falls back to the current voltage.
					psv = Math.min(historicalData[(historicalIndex + 89) % 90], voltage);
				}
				if (psv < 10.0) {
					psv = voltage;
				}
				setPowerSaveLevel(psv);

				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "recording the historical data.");
				}
				// Historical record maintenance.
				switch (historyState) {
				case WAITING_FOR_NIGHT:
					if (DisplayController.dc.photoCells.itIsNight()) {
						historyState = HistoryStates.WAITING_TO_SETTLE;
						whenNightBegan = System.currentTimeMillis();
						nightTimeModeTrue = nightTimeModeFalse = 0;
					} else if (whenHistoryEnded > 0 && whenHistoryEnded <= (System.currentTimeMillis() - 23 * 60 * 60 * 1000)) {
						// If we're waiting for night forever, start collecting a history after 23 hours whether
						// we think it's night or not.
						historyState = HistoryStates.FORCE_COLLECTION;
						readingsSum = voltage;
						readingsSumCount = 1;
						whenHistoryBegan = System.currentTimeMillis();
					}
					break;
				case WAITING_TO_SETTLE:
					if (DisplayController.dc.photoCells.itIsNight()) {
						nightTimeModeTrue++;
						// whenNightBegan is the time of the first night reading; collection starts
						// on the first night reading taken more than two hours after it.
						if (whenNightBegan < (System.currentTimeMillis() - 2 * 60 * 60 * 1000)) {
							// 2 hours after night begins we'll start collecting data.
							historyState = HistoryStates.COLLECTING_HISTORY;
							readingsSum = voltage;
							readingsSumCount = 1;
							whenHistoryBegan = System.currentTimeMillis();
						}
					} else {
						nightTimeModeFalse++;
						// Gives up once more than 128 readings are in and the day readings exceed
						// one sixteenth of the night ones. For example, 120 night and 10 day
						// readings give 120 >> 4 = 7, which is under 10, so the state returns to
						// WAITING_FOR_NIGHT.
						if (((nightTimeModeTrue + nightTimeModeFalse) > 128) && (nightTimeModeTrue >> 4) < nightTimeModeFalse) {
							// More than 128 readings and less than 6.25% of them readings said it was night time means
							// it probably wasn't night time. Either that or a total solar eclipse somehow happened
							// precisely in the middle of our night-time range.  Maybe we'll settle for thinking
							// someone turned on all the lights or something.
							historyState = HistoryStates.WAITING_FOR_NIGHT;
						}
					}
					break;
				// While it is night, this case has no break and falls through into
				// FORCE_COLLECTION, which adds the reading or closes the hour; a day reading
				// breaks after its counter check.
				case COLLECTING_HISTORY:
					if (DisplayController.dc.photoCells.itIsNight()) {
						nightTimeModeTrue++;
					} else {
						nightTimeModeFalse++;
						if (((nightTimeModeTrue + nightTimeModeFalse) > 128) && (nightTimeModeTrue >> 4) < nightTimeModeFalse) {
							// See above.
							historyState = HistoryStates.WAITING_FOR_NIGHT;
						}
						break;
					}

				case FORCE_COLLECTION:
					// The window is one hour from whenHistoryBegan, roughly 717 readings at 5017
					// ms per pass, counting the one that started collection.
					if (whenHistoryBegan > (System.currentTimeMillis() - 60 * 60 * 1000)) {
						// Collect averages for the first hour of the night.
						readingsSum += voltage;
						readingsSumCount++;
					} else {
						// Average the readings collected in the last hour.
						double record = readingsSum / readingsSumCount;
						synchronized (historicalLock) {
							// historicalIndex advances after the write, so the new average becomes
							// the newest entry, the one doDailyLogging reads at (historicalIndex +
							// 89) % 90 a few lines below.
							historicalData[historicalIndex++] = record;
							historicalIndex %= historicalData.length;
						}

						readingsSum = 0;
						readingsSumCount = 0;

						// Write the average to the historical log file.
						recordDailyAverage(record);

						// The per-pass call above runs on every pass, while this extra update from
						// the fresh average happens only when power saving is enabled.
						if (usePowerSaving)
							setPowerSaveLevel(record);
						
						whenHistoryEnded = System.currentTimeMillis();
						historyState = HistoryStates.WAITING_FOR_NEXT_DAY;
						
						// Runs the EMS daily accounting on this thread after the new average is in
						// historicalData, because its mV/Wh estimate compares that average with
						// the previous one.
						emsReader.doDailyLogging();
					}
					break;
				case WAITING_FOR_NEXT_DAY:
					// Measured from the end of collection, so the next night watch starts 16 hours
					// after the last average was stored.
					if (whenHistoryEnded <= (System.currentTimeMillis() - 16 * 60 * 60 * 1000)) {
						// After 16 hours, we can start watching for the beginning of night-time.
						historyState = HistoryStates.WAITING_FOR_NIGHT;
					}
					break;
				}

				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "doing the hourly readings.");
				}

				// Starting at 0 means the first pass fills a slot; after that, samples are at
				// least an hour apart, measured from when each one was taken.
				if (lastHourlyReadingTime < (System.currentTimeMillis() - 60 * 60 * 1000)) {
					lastDay[lastDayIndex++] = voltage;
					lastDayIndex %= lastDay.length;
					lastHourlyReadingTime = System.currentTimeMillis();
				}

				if ("true".equals(InformationDaemon.getConfiguration("Show Power Source Calculation"))) {
					Log.info(LOG_ID, "doing the low voltage checks.");
				}

				// Look for low voltage conditions.
				if (lowPowerCondition) {
					// Hysteresis: entering the condition needs four consecutive readings under
					// 10.7 V, and leaving it needs four consecutive readings of 12.0 V or more,
					// about 20 s each at the loop rate. Any reading that breaks a run resets that
					// run's counter.
					if (voltage >= 12.0) {
						highReadingsCount++;
						if (highReadingsCount > 3) {
							lowReadingsCount = 0;
							lowPowerCondition = false;
							DisplayDriver.setVoltageEmergency(false);
						}
					} else {
						highReadingsCount = 0;
					}
				} else {
					if (voltage < 10.7) {
						lowReadingsCount++;
						if (lowReadingsCount > 3) {
							highReadingsCount = 0;
							lowPowerCondition = true;
							DisplayDriver.setVoltageEmergency(true);
							Log.info(LOG_ID, "engaging adaptive blanking with a battery voltage of %f", voltage);
						}
					} else {
						lowReadingsCount = 0;
					}
				}

				below12Volts = voltage < 11.8;
				if ("true".equals(InformationDaemon.getConfiguration("Battery Debug"))) {
					Log.info(LOG_ID, "sending the event packet with value %d.", (int) ((calculateSchedulerEventVoltage() + 0.05) * 10.0));
				}
				// Sends the minimum over readingsForEvents in tenths of a volt, rounded by adding
				// 0.05 before truncation; for example, 12.37 gives (int) (12.42 * 10) = 124.
				eventPacket.setEventValue((int) ((calculateSchedulerEventVoltage() + 0.05) * 10.0));
				eventPacket.setTimeStamp(System.currentTimeMillis());
				sendData(eventPacket);

				errors = 0;

			} catch (IOException ex) {
				if ("true".equals(InformationDaemon.getConfiguration("Battery Debug"))) {
					Log.error(LOG_ID, ex);
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			} finally {
				// Runs after every pass, even a failed one. The first time the EMS battery average
				// is above 0 and at most 11 V, data is saved through the watchdog; a failed save
				// leaves the flag set, so later passes try again.
				if (emsBatteryVoltage > 0 && emsBatteryVoltage <= 11 && haventYetDoneTheEmergencySave) {
					try {
						Watchdog.saveDataNow(null);
						haventYetDoneTheEmergencySave = false;
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, "Unable to perform the emergency low battery save: ", ex);
					}
				}
			}

			try {
				// Interruptions are swallowed, so interrupting the thread does not stop the loop.
				Thread.sleep(5017);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Queues every sample together with its absolute change since the previous report. The first
	 * change is measured from -1.0, so 12.5 reports a change of 13.5. Values outside 10 to 16 V
	 * are still sent, and are also logged as errors.
	 */
	private void reportVoltage(double voltage)
	{
		UnitDataTransmissionScheduler.queueDataForSending(new UnitBatteryVoltageDatum(voltage, Math.abs(voltage - lastReportedVoltage)));
		lastReportedVoltage = voltage;

		if (voltage < 10 || voltage > 16) {
			Log.error(LOG_ID, "The battery voltage we're reporting seems very wrong: %f", voltage);
		}
	}

	/**
	 * Encodes AC as 0, solar as 1 and battery as 2, treating any positive acVoltage as AC. AC
	 * reports go out when the source changes or the line voltage moves more than 5 V from the last
	 * value sent; solar and battery reports go out only when the source changes.
	 */
	private void reportPowerSource(boolean solar, double acVoltage)
	{
		final int report = acVoltage > 0 ? 0 : (solar ? 1 : 2);
		if (acVoltage > 0) {
			if (Math.abs(lastReportedACLineVoltage - acVoltage) > 5.0 || report != lastReportedPowerSource) {
				UnitDataTransmissionScheduler.queueDataForSending(new UnitPowerSourceDatum(acVoltage));
				lastReportedACLineVoltage = acVoltage;
				lastReportedPowerSource = report;
			}
		} else {
			if (report != lastReportedPowerSource) {
				lastReportedPowerSource = report;
				UnitDataTransmissionScheduler.queueDataForSending(new UnitPowerSourceDatum(solar));
			}
		}
	}

	/** Different algorithm for getting a LOW reading. We want the user to have
	 * as many opportunities as possible that they won't run out of power, so we
	 * use this method.
	 *
	 * @return the minimum voltage reading we have for tracking with the scheduler.
	 **/
	private double calculateSchedulerEventVoltage()
	{
		// Starting at 14.0 caps the result: when every sample is at or above 14 V, or none has
		// been recorded, the method returns 14.0.
		double min = 14.0;
		for (double r : readingsForEvents) {
			if (r != NO_READING && r < min) {
				min = r;
			}
		}
		return min;
	}


	/** Calculates a current voltage based on our readings. Attempts to detect
	 * if we are charging.
	 *
	 * @return the current likely voltage of our batteries. **/
	private double calculateCurrentVoltage()
	{
		double minimum = Utilities.findMinimumValue(readings, 10.0);

		// Range check our readings and if they are all above what we expect, that
		// means we're charging.
		boolean charging = true;
		// Charging means each of the three newest samples sits at least 2.0 V above the minimum.
		// For example, with a minimum of 12.0, newest samples of 14.3, 14.2 and 14.1 count, but
		// 14.3, 13.9 and 14.2 do not.
		for (int i = 1; i <= 3; i++) {
			double v = readings[(readingIndex + readings.length - i) % readings.length];
			if (v - minimum < 2.0) {
				charging = false;
				break;
			}
		}

		if (charging) {
			Log.info(LOG_ID, "Detected charging.");

			// If we're charging, we use the average of the latest 3 readings,
			// so let's calculate that now.
			double v = 0;
			for (int i = 1; i <= 3; i++) {
				v += readings[(readingIndex + readings.length - i) % readings.length];
			}
			currentVoltage = v / 3;

			// There is no need to hang onto previous readings if we know we're
			// charging, so let's forget them.
			Arrays.fill(readings, NO_READING);
			readingIndex = 0;

			if (currentVoltage > 16) {
				Log.info(LOG_ID, "Somehow in a charging loop we calculated a voltage of %f (%s, [%d])", currentVoltage, readings, readingIndex);
			}

			return currentVoltage;
		} else {
			// Otherwise, the result comes from Utilities.findMinimumValue applied again, with the
			// first minimum as its second argument.
			currentVoltage = Utilities.findMinimumValue(readings, minimum);
			if (currentVoltage > 16) {
				Log.info(LOG_ID, "Somehow the second highest value we have was %f (%s)", currentVoltage, Arrays.toString(readings));
			}

			return currentVoltage;
		}
	}

	/**
	 * Prefers the load-side voltage, which new EMS packets report separately and old ones copy
	 * from the battery average; both are 0 before any packet arrives.
	 */
	public double getBatteryVoltage()
	{
		if (emsLoadVoltage > 0)
			return emsLoadVoltage;
		else
			return emsBatteryVoltage;
	}
	
	public double getAmpsConsumed()
	{
		return emsLoadAmperage;
	}
	
	/**
	 * For old EMS packets, this is a copy of the solar current average.
	 */
	public double getChargingAmps()
	{
		return emsChargingAmperage;
	}

	
	public double getSolarVoltage()
	{
		return emsSolarVoltage;
	}
	
	public double getSolarCurrent() {
		return emsSolarAmperage;
	}

	public boolean getVBatteryProblem()
	{
		return emsVBatteryProblem;
	}
	
	/**
	 * Reflects the flag from the newest new-format packet; it is not averaged, and it stays false
	 * while only old packets arrive.
	 */
	public boolean getEmsOverheating()
	{
		return emsMosfetProblem;
	}

	public void sendEmsDataLog(InfoEmsDataLogRequestPacket p, InfoProtocol protocol) throws IOException
	{
		emsReader.sendEmsDataLog(p, protocol);
	}

	/**
	 * True only when a CRC-valid packet with a battery voltage of at least 6 V arrived within the
	 * last 35 s.
	 */
	public boolean haveEmsData() {
		return (emsTime+35000 > System.currentTimeMillis());
	}
	
	/**
	 * Each mV/Wh value is followed by ':', then comes ";;;;", then each timestamp followed by ':'.
	 * Each buffer is locked only while it is read, so the two halves can come from different
	 * moments.
	 */
	public String getMvpwhRecord() {
		StringBuilder sb=new StringBuilder();
		synchronized(emsReader.mvpwhRecord) {
			for (double d : emsReader.mvpwhRecord.getIterableArray())
				sb.append(d).append(':');
		}
		
		sb.append(";;;;");
		
		synchronized(emsReader.mvpwhTimes) {
			for (long l : emsReader.mvpwhTimes.getIterableArray())
				sb.append(l).append(':');
		}
		
		return sb.toString();
	}
	
	/**
	 * Slot 3 of dailyRecords, the SOLAR_WATTS index, holds daily solar watt-hours; each value is
	 * followed by a comma.
	 */
	public String getDailySolarGeneration() {
		final StringBuilder sb=new StringBuilder();
		synchronized(emsReader.dailyRecords[3]) {
			for (double d : emsReader.dailyRecords[3].getIterableArray())
				sb.append(d).append(',');
		}
		
		return sb.toString();
	}
	
	/**
	 * Slot 1, the LOAD_WATTS index, holds daily load watt-hours.
	 */
	public String getDailyPowerConsumption() {
		final StringBuilder sb=new StringBuilder();

		synchronized(emsReader.dailyRecords[1]) {
			for (double d : emsReader.dailyRecords[1].getIterableArray())
				sb.append(d).append(',');
		}
		
		return sb.toString();
	}
	
	/**
	 * With fresh EMS data, this consumes EmsReader's running sums, so each call averages only the
	 * packets since the previous call. Without fresh data, only batteryVolts is set, to the
	 * scheduler minimum, and the other fields stay NO_READING.
	 */
	public AveragedEmsData getAverageReadings() {
		if (haveEmsData())
			return emsReader.getAverages();

		// If we don't have EMS data readings, we don't have average readings
		// for this, so to be cooperative we'll make most of it up.

		AveragedEmsData ret = new AveragedEmsData();
		ret.batteryVolts = calculateSchedulerEventVoltage();

		return ret;
	}
	
	/**
	 * run() decodes packets into the outer volatile fields and the logging arrays. A scheduled
	 * dataLogger folds these into 15-minute records, and doDailyLogging, called from the outer
	 * thread, turns a day of records into daily totals and saves them. Buffers shared across
	 * threads are locked on the buffer object itself.
	 */
	private final class EmsReader extends Thread implements Saveable
	{
		private static final String LOG_ID = "EMS";

		/**
		 * Framing bytes: PACKET_START opens a packet, and the version text ends at
		 * VERSION_TERMINATOR. Inside a packet, any of the three special values is sent as
		 * PACKET_ESCAPE followed by the matching ESCAPE_ code, which read() turns back into the
		 * original byte.
		 */
		private static final int PACKET_START = 0x9A;

		private static final int PACKET_ESCAPE = 0x9B;

		private static final int VERSION_TERMINATOR = 0x9E;

		private static final int ESCAPE_START = 0x01;
		private static final int ESCAPE_ESCAPE = 0x02;
		private static final int ESCAPE_VERSION_TERMINATOR = 0x03;

		/** Our input connection to the EMS daemon. **/
		private final InputStream ems_device;

		/** Our buffer to receive EMS packets into. **/
		private final byte[] ems_buf = new byte[64];

		private final SolartechCRC crc = new SolartechCRC();

		/**
		 * Four series of 15-minute averages, indexed BATTERY_VOLTS, LOAD_WATTS, SOLAR_VOLTS and
		 * SOLAR_WATTS, each a circular buffer of 4096 entries.
		 */
		CircularDoubleBuffer[] records;
		long lastRecordTime = -1;

		private static final int BATTERY_VOLTS  = 0;
		/**
		 * In rolling_average, the slots at LOAD_WATTS and SOLAR_WATTS hold amps, hence the
		 * aliases. In running_log and records, those slots hold watts, and the amps go to
		 * LOG_LOAD_AMPS and LOG_SOLAR_AMPS.
		 */
		private static final int LOAD_WATTS     = 1,
				LOAD_AMPS       = LOAD_WATTS;
		private static final int SOLAR_VOLTS    = 2;
		private static final int SOLAR_WATTS    = 3,
				SOLAR_AMPS      = SOLAR_WATTS;
		private static final int LOAD_VOLTS             = 4;
		private static final int BATTERY_CHARGE_AMPS    = 5;

		private static final int LOG_LOAD_AMPS = 4;
		private static final int LOG_SOLAR_AMPS = 5;
		private static final int LOG_VOLTAGE_DISCREPANCY = 6;

		/**
		 * Daily totals per series from doDailyLogging; mvpwhRecord and mvpwhTimes hold the mV/Wh
		 * estimates and the time each was made.
		 */
		CircularDoubleBuffer[] dailyRecords;
		private CircularDoubleBuffer mvpwhRecord;
		private CircularLongBuffer mvpwhTimes;

		private static final int LOG_PERIOD_MINUTES     = 15;
		private static final int LOG_PERIOD             = LOG_PERIOD_MINUTES * 4;


		/**
		 * Opens the EMS socket on localhost and restores the buffers from EMS_DATA_FILE when it
		 * holds more than 10 bytes; the read order must match saveData. Any failure while
		 * restoring discards everything and starts with empty buffers.
		 */
		public EmsReader() throws IOException
		{
			ems_device = new Socket("localhost", 3428).getInputStream();

			if (EMS_DATA_FILE.length() > 10) {
				try {
					InputStream in = new BufferedInputStream(new FileInputStream(EMS_DATA_FILE));
					records = new CircularDoubleBuffer[4];
					for (int i = 0; i < records.length; i++) {
						records[i] = new CircularDoubleBuffer(in, 4096);
					}
					dailyRecords = new CircularDoubleBuffer[4];
					for (int i = 0; i < dailyRecords.length; i++) {
						dailyRecords[i] = new CircularDoubleBuffer(in, 4096);
					}

					mvpwhRecord = new CircularDoubleBuffer(in, 4096);
					mvpwhTimes = new CircularLongBuffer(in, 4096);

					long lm = BatterySource.EMS_DATA_FILE.lastModified();

					// Ages the snapshot in 16-minute units of 960000 ms. Beyond 2880 units, about
					// 32 days, the data is dropped; otherwise each record series gets one -1.0
					// filler per unit. For example, a file modified 2 hours ago gives 7 fillers,
					// and 0 or 1 unit adds none.
					long diff = (System.currentTimeMillis() - lm) / 960000L;

					if (diff > 24 * 4 * 30) {
						initDataStructuresFromScratch();
					} else if (diff > 1) {
						for (CircularDoubleBuffer r : records) {
							for (int i = 0; i < diff; i++) {
								r.put(-1.0);
							}
						}
						final long now = System.currentTimeMillis();
						// Rounded down to a 15-minute boundary; for example, a remainder of 7
						// minutes past a boundary is dropped.
						lastRecordTime = now - now % (15 * 60 * 1000);
					}
					Log.info(LOG_ID, "initialized from saved data.");
				} catch (Exception | Error ex) {
					initDataStructuresFromScratch();
					Log.warn(LOG_ID, "Exception while initializing EMS data, so we ditched the data and initialized from scratch.", ex);
				}
			} else {
				initDataStructuresFromScratch();
				Log.info(LOG_ID, "initialized data structures from scratch. " + EMS_DATA_FILE.length());
			}
		}

		/**
		 * Builds fresh empty buffers with the same shapes as the restored ones, so saveData and
		 * the readers work either way.
		 */
		private final void initDataStructuresFromScratch()
		{
			records = new CircularDoubleBuffer[4];
			for (int i = 0; i < records.length; i++) {
				records[i] = new CircularDoubleBuffer(4096);
			}
			dailyRecords = new CircularDoubleBuffer[4];
			for (int i = 0; i < dailyRecords.length; i++) {
				dailyRecords[i] = new CircularDoubleBuffer(4096);
			}

			mvpwhRecord = new CircularDoubleBuffer(4096);
			mvpwhTimes = new CircularLongBuffer(4096);
		}

		/**
		 * One row per logged quantity and one column per packet within a 15-minute period, for up
		 * to 240 packets; ems_log_avg_index is the next column, and dataLogger resets it.
		 */
		double[][] running_log = new double[7][60 * 4];
		/**
		 * Running sums since the last getAverages call, locked on the array itself because
		 * getAverages runs on another thread; only slots 0, 2, 4, 5 and 6 are filled.
		 */
		double[] sensorLogSums = {0, 0, 0, 0, 0, 0, 0, 0};
		int sensorLogCount = 0;

		/**
		 * The last four packets per quantity; the outer ems fields are the means of the slots that
		 * are not NO_READING, so they lag a few packets behind.
		 */
		double[][] rolling_average = new double[6][4];

		/**
		 * Registers for saving, schedules dataLogger every 15 minutes, then loops forever, reading
		 * one packet per pass. A bad CRC or a battery voltage under 6 V discards the packet, and
		 * only end of stream stops the thread. ems_buf is zeroed after every attempt.
		 */
		@Override
		public void run()
		{
			DisplayController.dc.saveables.add(emsReader);
			// The data log is written out in 15 minute increments.
			for (double[] a : rolling_average) {
				for (int i = 0; i < a.length; i++) {
					a[i] = NO_READING;
				}
			}
			int rolling_average_index = 0;

			ems_log_avg_index = 0;

			DisplayController.processScheduler.addProcess(new SchedulerProcess(LOG_PERIOD_MINUTES * 60 * 1000, LOG_PERIOD_MINUTES * 60 * 1000, dataLogger, "EMS Data Logger"));

			char[] ems_version = new char[32];
			while (true) {
				try {
					// Bytes before a start marker are read and discarded.
					int c;

					// Find the packet start.
					while ((c = read(0)) != PACKET_START) {
					}

					if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
						Log.info(LOG_ID, "Read a start-of-packet byte. Now reading the EMS packet version.");
					}

					// Read the version until we stumble upon the version_terminator.
					int packet_pos = 1;
					int vi = 0;
					// Version characters go into ems_version, with any beyond 32 overwriting the
					// last slot, while the raw bytes also land in ems_buf for the CRC.
					while ((c = read(packet_pos++)) != VERSION_TERMINATOR) {
						ems_version[Math.min(vi++, ems_version.length - 1)] = (char) c;
					}

					// Version text starting with 'A' selects the newer 16-byte tail with six
					// fields and two flags; anything else selects the 10-byte tail with four
					// fields.
					final boolean new_ems = 'A' == ems_version[0];
					if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
						try {
							Log.info(LOG_ID, "Read start of EMS packet (version %s)", new String(ems_version, 0, vi));
						} catch (Exception ex) {
							Log.error(LOG_ID, ex);
						}
					}
					final int data_start = packet_pos;

					//New EMS packets include 6 extra bytes
					final int remaining_packet_length = new_ems ? 16 : 10;
					// Read rest of packet and crc.
					for (int i = 0; i < remaining_packet_length; i++) {
						read(packet_pos++);
					}

					// Received all the data.
					final int packet_len = packet_pos;

					// Decode packet.
					double battery_volts = NO_READING;
					double battery_charge_amps = NO_READING;
					double solar_volts = NO_READING;
					double solar_amps = NO_READING;
					double load_volts = NO_READING;
					double load_amps = NO_READING;
					boolean vbattery_problem = false;
					boolean mosfet_overheating = false;

					if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
						Log.info(LOG_ID, "Checking CRC of EMS packet %s (len %d)", Utilities.arrayToString(ems_buf, 0, packet_len), packet_len);
					}
					// The check covers the whole packet, from the start byte through the tail, as
					// stored in ems_buf after unescaping.
					if (crc.checkPacket(ems_buf, 0, packet_len)) {
						if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
							Log.info(LOG_ID, "Read EMS packet %s", Utilities.arrayToString(ems_buf, 0, packet_len));
						}


						if (new_ems) {
							// Each field is an unsigned little-endian 16-bit count of thousandths;
							// for example, bytes 0x30 then 0x2F give 0x2F30 = 12080, that is
							// 12.08.
							battery_volts = (((ems_buf[data_start] & 0xFF) | ((ems_buf[data_start + 1] & 0xFF) << 8)) / 1000.0);
							battery_charge_amps = (((ems_buf[data_start + 2] & 0xFF) | ((ems_buf[data_start + 3] & 0xFF) << 8)) / 1000.0);
							solar_volts = (((ems_buf[data_start + 4] & 0xFF) | ((ems_buf[data_start + 5] & 0xFF) << 8)) / 1000.0);
							solar_amps = (((ems_buf[data_start + 6] & 0xFF) | ((ems_buf[data_start + 7] & 0xFF) << 8)) / 1000.0);
							load_volts = (((ems_buf[data_start + 8] & 0xFF) | ((ems_buf[data_start + 9] & 0xFF) << 8)) / 1000.0);
							load_amps = (((ems_buf[data_start + 10] & 0xFF) | ((ems_buf[data_start + 11] & 0xFF) << 8)) / 1000.0);
							vbattery_problem = ems_buf[data_start + 12] > 0;
							mosfet_overheating = ems_buf[data_start + 13] > 0;
						} else {
							// Old packets carry one voltage, used for both battery and load, and
							// no charge current.
							load_volts = battery_volts = (((ems_buf[data_start] & 0xFF) | ((ems_buf[data_start + 1] & 0xFF) << 8)) / 1000.0);
							load_amps = (((ems_buf[data_start + 2] & 0xFF) | ((ems_buf[data_start + 3] & 0xFF) << 8)) / 1000.0);
							solar_volts = (((ems_buf[data_start + 4] & 0xFF) | ((ems_buf[data_start + 5] & 0xFF) << 8)) / 1000.0);
							solar_amps = (((ems_buf[data_start + 6] & 0xFF) | ((ems_buf[data_start + 7] & 0xFF) << 8)) / 1000.0);
						}

						// Throwing skips all averaging and logging for this packet, so emsTime
						// does not advance and haveEmsData can lapse while only such packets
						// arrive.
						if (battery_volts < 6) {
							Log.warn(LOG_ID, "Invalid battery voltage: %f.", battery_volts);
							throw new BatteryVoltageException();
						}

						if (solar_amps > 1.0) {
							// More than 1 amp of solar current means the sun should be up, so
							// the photocell needs at least 200 ADC counts to concur.
							// Otherwise, we'll presume the photocell is broken.
							if (PhotoCells.ambientLightLevel > 200) {
								InformationDaemon.setConfiguration("Photocell Broken", "false");
							} else {
								InformationDaemon.setConfiguration("Photocell Broken", "true");
							}
						}


						rolling_average[BATTERY_VOLTS][rolling_average_index] = battery_volts;
						rolling_average[LOAD_WATTS][rolling_average_index] = load_amps;
						rolling_average[SOLAR_VOLTS][rolling_average_index] = solar_volts;
						rolling_average[SOLAR_WATTS][rolling_average_index] = solar_amps;
						rolling_average[LOAD_VOLTS][rolling_average_index] = load_volts;
						rolling_average[BATTERY_CHARGE_AMPS][rolling_average_index] = battery_charge_amps;

						// The & 3 cycles the index through 0..3, the four columns of
						// rolling_average.
						rolling_average_index = (rolling_average_index + 1) & 3;

						emsBatteryVoltage = average(rolling_average[BATTERY_VOLTS]);
						emsLoadAmperage = average(rolling_average[LOAD_AMPS]);
						emsSolarVoltage = average(rolling_average[SOLAR_VOLTS]);
						emsSolarAmperage = average(rolling_average[SOLAR_AMPS]);
						// For old packets, the load voltage mirrors the battery average and the
						// charge current mirrors the solar current average, so the getters still
						// return numbers.
						if (new_ems) {
							emsLoadVoltage = average(rolling_average[LOAD_VOLTS]);
							emsChargingAmperage = average(rolling_average[BATTERY_CHARGE_AMPS]);
							//Just treat this as no average for the flags, if they are true then they're more important than the avg
							emsVBatteryProblem = vbattery_problem;
							emsMosfetProblem = mosfet_overheating;
						} else {
							emsLoadVoltage = emsBatteryVoltage;
							emsChargingAmperage = emsSolarAmperage;
						}
						
						emsTime = System.currentTimeMillis();

						if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
							Log.info(LOG_ID, "readings: " + emsBatteryVoltage + "V " + emsLoadAmperage + "A        " + emsSolarVoltage + "V " + emsSolarAmperage + "A");
						}

						// Runs on every valid packet, after the averages above are updated,
						// because it compares emsLoadAmperage with emsSolarAmperage.
						doEquipmentEvaluation();

						// All good! Log the data and go home.
						running_log[BATTERY_VOLTS][ems_log_avg_index] = battery_volts;
						running_log[LOG_LOAD_AMPS][ems_log_avg_index] = load_amps;

						// Watts are computed only when both factors are real; otherwise the slot
						// holds NO_READING, and dataLogger skips it.
						if (battery_volts == NO_READING || load_amps == NO_READING) {
							running_log[LOAD_WATTS][ems_log_avg_index] = NO_READING;
						} else {
							running_log[LOAD_WATTS][ems_log_avg_index] = battery_volts * load_amps;
						}

						running_log[SOLAR_VOLTS][ems_log_avg_index] = solar_volts;
						running_log[LOG_SOLAR_AMPS][ems_log_avg_index] = solar_amps;

						if (solar_volts == NO_READING || solar_amps == NO_READING) {
							running_log[SOLAR_WATTS][ems_log_avg_index] = NO_READING;
						} else {
							running_log[SOLAR_WATTS][ems_log_avg_index] = solar_volts * solar_amps;
						}

						// Difference between the EMS battery voltage and the latest raw ADC
						// reading from the outer loop, taken without that reading's offsets.
						running_log[LOG_VOLTAGE_DISCREPANCY][ems_log_avg_index] = battery_volts - rawVoltage;

						ems_log_avg_index++;

						synchronized (sensorLogSums) {
							sensorLogSums[BATTERY_VOLTS] += battery_volts;
							sensorLogSums[LOG_LOAD_AMPS] += load_amps;
							sensorLogSums[SOLAR_VOLTS] += solar_volts;
							sensorLogSums[LOG_SOLAR_AMPS] += solar_amps;
							sensorLogSums[LOG_VOLTAGE_DISCREPANCY] += battery_volts - rawVoltage;
							sensorLogCount++;
						}
					} else {
						if ("true".equals(InformationDaemon.getConfiguration("Show EMS Readings"))) {
							Log.info(LOG_ID, "EmsReader.run: Bad packet CRC: %s", Utilities.arrayToString(ems_buf, 0, packet_len));
						} else {
							Log.info(LOG_ID, "Bad EMS packet CRC.");
						}
					}
				} catch (BatteryVoltageException bve) {
				} catch (EOFException eof) {
					Log.error(LOG_ID, eof);
					return;
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
				} finally {
					final int len = ems_buf.length;
					for (int i = 0; i < len; i++) {
						ems_buf[i] = 0;
					}
				}
			}
		}

		/** The function that logs data per-sensor from the EMS. **/
		private final Runnable dataLogger
				= new Runnable()
				{
					// Every 15 minutes, averages each of the first four running_log rows over the
					// packets since the last run, ignoring NO_READING. The mean is appended to the
					// matching records series, or NO_READING when the period had no usable packet,
					// and resetting ems_log_avg_index starts the next period.
					@Override
					public void run()
					{
						for (int j = 0; j < 4; j++) {
							double sum = 0;
							int count = 0;
							for (int i = 0; i < ems_log_avg_index; i++) {
								if (running_log[j][i] != NO_READING) {
									sum += running_log[j][i];
									count++;
								}
							}
							synchronized (records[j]) {
								if (count > 0) {
									records[j].put(sum / count);
								} else {
									records[j].put(NO_READING);
								}
							}
						}
						lastRecordTime = System.currentTimeMillis();

						ems_log_avg_index = 0;
					}
				};

		/**
		 * Returns means over the packets summed since the previous call. The divisor is at least
		 * 1, so an empty period yields zeros instead of NaN, and the sums are cleared under the
		 * same lock, so no packet is counted twice.
		 */
		public AveragedEmsData getAverages() {
			AveragedEmsData ret = new AveragedEmsData();

			// Average the readings summed since the last call, then reset the sums.
			synchronized(sensorLogSums) {
				final double divisor = Math.max(1, sensorLogCount);

				ret.batteryVolts = sensorLogSums[BATTERY_VOLTS] / divisor;
				ret.batteryAmps = sensorLogSums[LOG_LOAD_AMPS] / divisor;
				ret.solarVolts = sensorLogSums[SOLAR_VOLTS] / divisor;
				ret.solarAmps = sensorLogSums[LOG_SOLAR_AMPS] / divisor;
				ret.discrepency = sensorLogSums[LOG_VOLTAGE_DISCREPANCY] / divisor;

				for (int i = 0; i < sensorLogSums.length; i++)
					sensorLogSums[i] = 0.0;

				sensorLogCount = 0;
			}

			return ret;
		}

		/** helper function to find the average of the readings in the array,
		 * ignoring missing ones. **/
		private final double average(double[] array)
		{
			double sum = 0;
			int count = 0;
			for (double d : array) {
				if (d != NO_READING) {
					sum += d;
					count++;
				}
			}
			// All slots empty returns 0 rather than NaN.
			if (count == 0) {
				return 0;
			} else {

				return sum / count;
			}
		}

		/**
		 * Reads one byte from the socket, unescapes it into ems_buf[pos] and returns it as 0..255.
		 * End of stream at either byte throws EOFException, which ends run(). An escape followed
		 * by any other code leaves ems_buf[pos] as it was.
		 */
		private int read(int pos) throws IOException
		{
			int val = ems_device.read();
			if (val == -1) {
				throw new EOFException("EMS Device Closed on us!");
			}

			if (val == PACKET_ESCAPE) {
				val = ems_device.read();
				if (val == -1) {
					throw new EOFException("EMS Device Closed on us!");
				} else if (val == ESCAPE_START) {
					ems_buf[pos] = (byte) PACKET_START;
				}
				if (val == ESCAPE_ESCAPE) {
					ems_buf[pos] = (byte) PACKET_ESCAPE;
				}
				if (val == ESCAPE_VERSION_TERMINATOR) {
					ems_buf[pos] = (byte) VERSION_TERMINATOR;
				}
			} else {
				ems_buf[pos] = (byte) val;
			}

			return ems_buf[pos] & 0xFF;
		}

		/** Turn on power saving if we're going too low and keep tracks of
		 * the last day or so's worth of daytimes. **/
		private void doEquipmentEvaluation()
		{
			// Each condition runs on a deadline timer: 0 means not started, a time in ms means act
			// once now passes it, and Long.MAX_VALUE means the action was already taken. Nothing
			// happens until records holds at least one 15-minute entry.
			long now = System.currentTimeMillis();
			synchronized (records[0]) {
				if (records[0].length() == 0) {
					return; // return quietly if we have no data yet.
				}
			}

			// The solar checks wait for half an hour of continuous bright day, and they use the
			// newest 15-minute solar-watts record, not the instantaneous current.
			if (DisplayController.dc.photoCells.itIsBrightDay()) {
				// If our solar current's below a threshold, we implement adaptive blanking.
				// If it's above a certain threshold for long enough, we turn it back off again.
				if (itsBrightForAWhile != 0 && now > itsBrightForAWhile) {
					double last_reading = records[SOLAR_WATTS].get(-1);
					daytimeBatteryVoltage = records[BATTERY_VOLTS].get(-1);
					// Below 1.0 W for two hours of bright day, the EMS level goes to maximum;
					// after that it is reapplied on every packet while the condition lasts.
					if (last_reading < SOLAR_WATT_LOW_THRESHOLD) {
						if (lowSolarCurrentForAWhile != 0 && now > lowSolarCurrentForAWhile) {
							Log.info(LOG_ID, "Turning on adaptive blanking because the last reading (%f) was below the threshold (%f)", last_reading, SOLAR_WATT_LOW_THRESHOLD);
							emsPowerSaveLevel = POWER_SAVE_MAX_LEVEL;
							implementPowerSaving();
							try {
								InformationDaemon.setConfiguration("Solar Panels Condition", "low");
							} catch (IOException ex) {
								Log.warn(LOG_ID, ex);
							}
						} else if (lowSolarCurrentForAWhile == 0) {
							lowSolarCurrentForAWhile = now + ((long) 2.0 * 60 * 60 * 1000);
						}
					} else {
						lowSolarCurrentForAWhile = 0;

						// Twenty-four hours after a good reading first starts this timer, the EMS
						// level drops to -1 once, and the timer is parked at Long.MAX_VALUE, where
						// no code here resets it.
						if (goodSolarCurrentForAWhile != 0 && now > goodSolarCurrentForAWhile) {
							Log.info(LOG_ID, "Allowing adaptive blanking to turn off because we've got a good solar current (%f) during the day.", last_reading);
							emsPowerSaveLevel = -1;
							implementPowerSaving();
							goodSolarCurrentForAWhile = Long.MAX_VALUE;
						} else if (goodSolarCurrentForAWhile == 0) {
							Log.info(LOG_ID, "We have a good current, waiting 24 hours to disable adaptive blanking.");
							goodSolarCurrentForAWhile = now + ((long) 24.0 * 60 * 60 * 1000);
						}
						try {
							InformationDaemon.setConfiguration("Solar Panels Condition", "nominal");
						} catch (IOException ex) {
							Log.warn(LOG_ID, ex);
						}
					}

					// If our load current exceeds what the solar panel's putting out,
					// we implement adaptive blanking.
					// If it drops below that and stays there for long enough, we
					// turn it back off again.
					if (emsLoadAmperage > emsSolarAmperage) {
						// Load above solar starts a 30-hour timer, which any reading with solar at
						// or above load resets; once it expires, the EMS level goes to maximum on
						// every such packet.
						gainingGroundForAWhile = 0;
						if (losingGroundForAWhile != 0 && now > losingGroundForAWhile) {
							Log.info(LOG_ID, "Engaging adaptive blanking for an hour because we're losing ground while the sun is up.");
							emsPowerSaveLevel = POWER_SAVE_MAX_LEVEL;
							implementPowerSaving();
						} else if (losingGroundForAWhile == 0) {
							losingGroundForAWhile = now + ((long) 30 * 60 * 60 * 1000);
						}
					} else {
						losingGroundForAWhile = 0;
						// Gaining ground for an hour releases the EMS level once and parks the
						// timer at Long.MAX_VALUE.
						if (gainingGroundForAWhile != 0 && now > gainingGroundForAWhile) {
							Log.info(LOG_ID, "Allowing adaptive blanking to turn off because we're gaining ground.");
							emsPowerSaveLevel = -1;
							implementPowerSaving();
							gainingGroundForAWhile = Long.MAX_VALUE;
						} else if (gainingGroundForAWhile == 0) {
							Log.info(LOG_ID, "We are gaining ground, waiting 1 hour to disable adaptive blanking.");
							gainingGroundForAWhile = now + ((long) 1 * 60 * 60 * 1000);
						}
					}

				} else if (itsBrightForAWhile == 0) {
					itsBrightForAWhile = now + ((long) (0.5 * 60 * 60 * 1000));
				}
			} else {
				lowSolarCurrentForAWhile = 0;
				itsBrightForAWhile = 0;
			}

			// An hour into continuous darkness, the swing is the stored daytime battery voltage
			// minus the newest battery-volts record; it is recomputed on each packet while it
			// stays dark.
			if (DisplayController.dc.photoCells.itIsNight()) {
				if (itsDarkForAWhile != 0 && now > itsDarkForAWhile) {
					daytimeNighttimeSwing = daytimeBatteryVoltage - records[BATTERY_VOLTS].get(-1);
				} else if (itsDarkForAWhile == 0) {
					itsDarkForAWhile = now + ((long) 1 * 60 * 60 * 1000);
				}
			} else {
				itsDarkForAWhile = 0;
			}

		}

		long itsBrightForAWhile = 0;
		long lowSolarCurrentForAWhile = 0;
		long goodSolarCurrentForAWhile = 0;
		long itsDarkForAWhile = 0;
		long losingGroundForAWhile = 0;
		long gainingGroundForAWhile = 0;
		public static final double SOLAR_WATT_LOW_THRESHOLD = 1.0;

		/**
		 * Newest battery-volts record taken at the last qualifying bright-day check; it is -1.0
		 * until one occurs.
		 */
		double daytimeBatteryVoltage = -1.0;

		private void doDailyLogging()
		{
			Log.info(LOG_ID, "BatterySource.doDailyLogging()");

			// Each record entry is a 15-minute average, so summing the last 96 entries (24 hours)
			// and dividing by 4 turns the watt series into watt-hours; for example, a steady 20 W
			// gives 96 * 20 / 4 = 480 Wh. The volts series get the same treatment and are stored
			// alongside.
			double[] daily_totals = new double[4];

			for (int i = 0; i < 4; i++) {
				logSummer.reset();
				synchronized (records[i]) {
					records[i].iterateBackwards(logSummer, 24 * 4);
				}
				daily_totals[i] = logSummer.sum / 4.0;
				synchronized (dailyRecords[i]) {
					dailyRecords[i].put(daily_totals[i]);
				}
			}

			double yesterday_voltage;
			double today_voltage;
			// Net energy for the day in Wh: solar generated minus load consumed.
			double net_power_gain = (daily_totals[SOLAR_WATTS] - daily_totals[LOAD_WATTS]);

			synchronized (historicalLock) {
				final double[] hd = historicalData;
				final int hi = historicalIndex;
				// Called just after run() stored a new nightly average, so slot +89 is that
				// average and slot +88 is the one before it.
				yesterday_voltage = hd[(hi + 88) % hd.length];
				today_voltage = hd[(hi + 89) % hd.length];
			}

			if (today_voltage > 0 && yesterday_voltage > 0) {
				// Battery change in millivolts per net watt-hour. For example, going from 12.5 to
				// 12.6 with a net of 200 Wh gives 1000 * 0.1 / 200 = 0.5. Days whose net is 10 Wh
				// or less in magnitude are logged but not recorded.
				double mvWh = net_power_gain != 0 ? 1000.0 * (today_voltage - yesterday_voltage) / (net_power_gain) : 0;
				if (yesterday_voltage > 0 && Math.abs(net_power_gain) > 10) {
					synchronized (mvpwhRecord) {
						mvpwhRecord.put(mvWh);
					}
					synchronized(mvpwhTimes) {
						mvpwhTimes.put(System.currentTimeMillis());
					}
				}

				Log.info(LOG_ID, "Calculated the mv/Wh as %f for a net solar gain of %f versus a battery change of %f (%f - %f) %s", mvWh, net_power_gain, today_voltage - yesterday_voltage, today_voltage, yesterday_voltage, Math.abs(net_power_gain) > 10 ? "" : "(discarded)");
			} else {
				Log.info(LOG_ID, "Unable to calculate the mv/Wh because we don't have two days' worth of battery voltage records.");
			}

			// Persists after every daily update, so a restart keeps the new totals.
			saveData();

			Log.info(LOG_ID, "BatterySource.EmsReader.doDailyLogging: done.");
		}

		/**
		 * One summer reused for each series; it must be reset before each iteration.
		 */
		private final LogSummer logSummer = new LogSummer();

		/**
		 * Next running_log column; run() advances it per packet, and dataLogger resets it.
		 */
		private int ems_log_avg_index;

		/**
		 * Writes every buffer to EMS_DATA_FILE in the order the constructor reads them: four
		 * records, four dailyRecords, mvpwhRecord, then mvpwhTimes, each locked while stored. The
		 * stream is flushed and synced, then closed, and the directory is synced; errors are
		 * logged, not thrown.
		 */
		@Override
		public void saveData()
		{
			Log.info(LOG_ID, "BatterySource.EmsReader.saveData()");

			FileOutputStream fout = null;
			OutputStream out = null;
			try {
				// Opening the file truncates the previous snapshot before anything is written.
				fout = new FileOutputStream(EMS_DATA_FILE);
				out = new BufferedOutputStream(fout);
				for (CircularDoubleBuffer b : records) {
					synchronized (b) {
						b.store(out);
					}
				}
				for (CircularDoubleBuffer b : dailyRecords) {
					synchronized (b) {
						b.store(out);
					}
				}
				synchronized (mvpwhRecord) {
					mvpwhRecord.store(out);
				}
				synchronized (mvpwhTimes) {
					mvpwhTimes.store(out);
				}
			} catch (IOException ex) {
				Log.warn(LOG_ID, ex);
			} finally {
				if (out != null) {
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
		 * Copies only the requested series, each coalesced under its own lock, and sends null for
		 * the rest. The offset that trims to the newest limit entries is computed from the
		 * battery-volts array alone, so it stays 0 unless battery volts were requested.
		 */
		public void sendEmsDataLog(InfoEmsDataLogRequestPacket p, InfoProtocol protocol) throws IOException
		{
			double[] bv = null;
			double[] bw = null;
			double[] sv = null;
			double[] sw = null;

			if (p.batteryVolts) {
				synchronized (records[BATTERY_VOLTS]) {
					bv = coalesce(records[BATTERY_VOLTS].getIterableArray(), p.coalesceCount);
				}
			}
			if (p.batteryWatts) {
				synchronized (records[LOAD_WATTS]) {
					bw = coalesce(records[LOAD_WATTS].getIterableArray(), p.coalesceCount);
				}
			}
			if (p.solarVolts) {
				synchronized (records[SOLAR_VOLTS]) {
					sv = coalesce(records[SOLAR_VOLTS].getIterableArray(), p.coalesceCount);
				}
			}
			if (p.solarWatts) {
				synchronized (records[SOLAR_WATTS]) {
					sw = coalesce(records[SOLAR_WATTS].getIterableArray(), p.coalesceCount);
				}
			}

			int offset = 0;
			if (p.limit > 0 && bv != null && p.limit < bv.length) {
				offset = bv.length - p.limit;
			}

			protocol.sendEmsDataLog(bv, bw, sv, sw, p.limit, offset, p.coalesceCount);
		}

		/**
		 * Averages each run of c entries into one value, counting only entries >= 0; a run with
		 * none gives -1, and trailing entries that do not fill a run are dropped. For example, 10
		 * entries with c = 3 give 3 values from the first 9. For c of 1 or less, the input array
		 * itself is returned.
		 */
		private double[] coalesce(double[] a, int c)
		{
			if (c > 1) {
				int count = a.length / c;
				double[] tmp = new double[count];
				for (int i = 0; i + c <= a.length; i += c) {
					double s = 0;
					int element_count = 0;
					for (int j = 0; j < c; j++) {
						if (a[i + j] >= 0) {
							s += a[i + j];
							element_count++;
						}
					}
					if (element_count > 0) {
						tmp[i / c] = ((s) / element_count);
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
	 * Accumulator passed to iterateBackwards. Only exact NO_READING values are skipped, so the
	 * -1.0 fillers added at startup count toward the sums.
	 */
	private static final class LogSummer extends CircularDoubleBuffer.IteratorFunction
	{
		public double sum = 0;

		public void reset()
		{
			sum = 0;
		}

		@Override
		public void process(double n)
		{
			if (n != NO_READING) {
				sum += n;
			}
		}
	}

	/**
	 * True when no slot holds NO_READING; an empty array counts as full.
	 */
	private static final boolean isFull(double[] array)
	{
		for (double d : array) {
			if (d == NO_READING) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Plain mean over every slot, NO_READING included; returns 0 for an empty array.
	 */
	private static final double calculateAverage(double[] array)
	{
		if (array.length == 0) {
			return 0;
		} else {
			double sum = 0;
			for (double d : array) {
				sum += d;
			}
			return sum / array.length;
		}
	}

	/**
	 * Thrown by the packet decoder to drop a packet whose battery voltage is under 6 V; run()
	 * catches it silently.
	 */
	private static class BatteryVoltageException extends Exception
	{

		private static final long serialVersionUID = 1L;

	}

	//*
	// *          Power saving code
	// *
	// *
	private void setPowerSaveLevel(double voltage)
	{
		// Recomputes only when 12 hours have passed since the last recompute or the voltage is
		// lower than the last one used, so power saving is relaxed at most once every 12 hours.
		// Above 12.3 V the level is -1. Otherwise each tenth of a volt below 12.3, rounded up,
		// adds a step, and the level is clamped to 1..6: 12.15 V gives ceil(1.5) = 2, then 3, and
		// 11.0 V gives 13, capped at 5, then 6.
		long now = System.currentTimeMillis();
		if (now > (lastPowerSaveTime + 12 * 60 * 60 * 1000) || voltage < lastPowerSaveVoltage) {
			lastPowerSaveTime = now;
			lastPowerSaveVoltage = voltage;
			if (voltage > 12.3) {
				batteryPowerSaveLevel = -1;
			} else {
				batteryPowerSaveLevel = Math.min(POWER_SAVE_MAX_LEVEL - 1, Math.max(0, (int) Math.ceil((12.3 - voltage) * 10))) + 1;
			}

			implementPowerSaving();
		}
	}

	/**
	 * The start values make the first call recompute at once, because -1 puts the 12-hour mark in
	 * the past and 24.0 is above the voltages this class accepts as real.
	 */
	private long lastPowerSaveTime = -1;
	private double lastPowerSaveVoltage = 24.0;

	private void implementPowerSaving()
	{
		// The level is always recomputed, but it reaches the display only when usePowerSaving is
		// on.
		if (usePowerSaving)
			setGlobalPowerSaveLevel();
	}

	private void setGlobalPowerSaveLevel()
	{
		// The stricter of the two sources wins; for example, battery 2 and EMS 6 give 6, and both
		// at -1 give -1.
		final int psl = Math.max(batteryPowerSaveLevel, emsPowerSaveLevel);
		DisplayController.dc.specialEffects.powerSaveLevel = psl;
	}

	/**
	 * Resets the throttle fields, so setPowerSaveLevel recomputes immediately. It uses the lower
	 * of the newest nightly average and currentVoltage, or currentVoltage alone when that minimum
	 * is under 10.
	 */
	public static void engagePowerSaving()
	{
		BatterySource bs = DisplayController.dc.batteryMonitor;
		double voltage = Math.min(bs.historicalData[(bs.historicalIndex + 89) % 90], currentVoltage);
		if (voltage < 10.0) {
			voltage = currentVoltage;
		}
		bs.lastPowerSaveTime = -1;
		bs.lastPowerSaveVoltage = 24.0;
		bs.setPowerSaveLevel(voltage);
	}

	/**
	 * Joins the newest limit averages, oldest first, as comma-separated strings cut to 6
	 * characters; for example, 12.345678 becomes 12.345. A limit of 0 or less yields the 89 slots
	 * after historicalIndex, never the slot at historicalIndex itself, and slots holding
	 * NO_READING are skipped.
	 */
	public String getHistoricalData(int limit)
	{
		StringBuilder b = new StringBuilder();
		int offset = 0;
		if (limit > 0) {
			offset = 90 - limit - 1;
		}
		for (int i = (historicalIndex + 1 + offset) % 90; i != historicalIndex; i = (i + 1) % 90) {
			if (historicalData[i] > NO_READING) {
				String s = Double.toString(historicalData[i]);
				if (s.length() > 6) {
					s = s.substring(0, 6);
				}
				b.append(s);
				if ((i + 1) % 90 != historicalIndex) {
					b.append(',');
				}
			}
		}
		return b.toString();
	}

	/**
	 * Reads the last max_records 12-byte records from DAILY_BATTERY_LOGS. The day count rounds up
	 * with about 100 s of slack, so exactly 2 days since cutoff gives 3 and 1.5 days gives 2. A
	 * read error is logged, and the records read so far are returned.
	 */
	public AverageDailyVoltageRecord[] getHistoricalRecords(long cutoff)
	{
		Log.info(LOG_ID, "getHistoricalRecords(%d)", cutoff);
		int max_records = (int) ((System.currentTimeMillis() - cutoff + 86499999L) / 86400000);
		Log.info(LOG_ID, "    max_records == %d", max_records);

		ArrayList<AverageDailyVoltageRecord> ret = new ArrayList<>();
		if (DAILY_BATTERY_LOGS.exists()) {
			try(RandomAccessFile in = new RandomAccessFile(DAILY_BATTERY_LOGS, "r")) {
				final int stop = (int) in.length();
				final int count = (int) (stop / 12);
				// start and stop are byte offsets; the loop below steps 12 bytes per record.
				final int start = Math.max(0, 12 * (count - max_records));

				Log.info(LOG_ID, "    count == %d, start = %d, stop == %d", count, start, stop);

				in.seek(start);

				for (int i = start; i < stop; i += 12) {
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
	 * Estimates the days until the battery reaches 11 V from the last days nightly averages. With
	 * 1 day, it divides the margin above 11 by a fixed 0.0762 V per day, so 12.5 gives 19.
	 * Otherwise it compares the means of the two halves: a negative entry returns -1, a jump over
	 * 0.5 V from a previous entry above 10 returns -2, an entry above 24 returns -3, and a flat or
	 * rising trend returns 3650.
	 */
	public int projectRuntime(int days)
	{
		if (days == 1) {
			// Special case for 1 day because minimal slope cannot be
			// determined accurately enough over this period.
			// 11 = completely dead
			// 0.0762 = average daily decay in volts (power not included).
			return (int) ((historicalData[(historicalIndex + 89) % 90] - 11) / 0.0762);
		}
		if (days < 1) {
			throw new IllegalArgumentException("Projected Runtime cannot be calculated with " + days + " days of data.");
		}
		// For odd days, the middle entry is split between the halves; for even days, it joins the
		// second half, and each half is divided by days / 2. For example, 12.6, 12.5, 12.4, 12.3
		// give half averages of 12.55 and 12.35 and a slope of -0.2 / 2 = -0.1, so the result is
		// (int) (0.9 * (11 - 12.3) / -0.1) = 11.
		int midpoint = days >> 1;

		double avg1 = 0.0;
		double avg2 = 0.0;

		// Starts days slots before historicalIndex, so the walk ends on the newest entry.
		int index = (historicalIndex + historicalData.length - days) % historicalData.length;
		for (int i = 0; i < days; i++) {
			double val = historicalData[index];
			if (val < 0) {
				return -1;
			}
			// Compares with the slot just before, which for i > 0 is the previous entry of the
			// walk.
			if (i > 0 && historicalData[(index + 89) % 90] > 10 && Math.abs(val - historicalData[(index + 89) % 90]) > 0.5) {
				return -2;
			}
			if (val > 24) {
				return -3;
			}

			if (i < midpoint) {
				avg1 += val;
			}
			if (i > midpoint) {
				avg2 += val;
			}
			if (i == midpoint) {
				if ((days & 1) == 1) {
					avg1 += val / 2;
					avg2 += val / 2;
				} else {
					avg2 += val;
				}
			}

			// array dance here.
			index = (index + 1) % 90;

		}

		double halfDays = days / 2.0;
		avg1 /= halfDays;
		avg2 /= halfDays;

		double slope = (avg2 - avg1) / (halfDays);

		if (slope >= 0) {
			return 3650; // This is about as long as we care to say we can go, 10 years.
		} else {
			return (int) (0.9 * (11 - historicalData[(historicalIndex + 89) % 90]) / slope);
		}
	}

	/**
	 * Same layout as getHistoricalData, over the 24 hourly samples, oldest first. The slot at
	 * lastDayIndex, the next to be overwritten, is left out, so at most 23 values appear.
	 */
	public String getLastDayData()
	{
		StringBuffer b = new StringBuffer();
		for (int i = (lastDayIndex + 1) % 24; i != lastDayIndex; i = (i + 1) % 24) {
			if (lastDay[i] > NO_READING) {
				String s = Double.toString(lastDay[i]);
				if (s.length() > 6) {
					s = s.substring(0, 6);
				}
				b.append(s);
				if ((i + 1) % 24 != lastDayIndex) {
					b.append(',');
				}
			}
		}
		return b.toString();
	}

	public static boolean below12Volts()
	{
		return below12Volts;
	}

	/**
	 * Uses the lower of the newest nightly average and currentVoltage, or currentVoltage alone
	 * when that minimum is under 10. Good shape means above 12.3 V, the point below which
	 * setPowerSaveLevel starts saving.
	 */
	public static boolean batteriesAreInGoodShape()
	{
		BatterySource bs = DisplayController.dc.batteryMonitor;
		double voltage = Math.min(bs.historicalData[(bs.historicalIndex + 89) % 90], currentVoltage);
		if (voltage < 10.0) {
			voltage = currentVoltage;
		}
		return voltage > 12.3;
	}

	/**
	 * Same voltage choice as batteriesAreInGoodShape, with the lower bar of 12.0 V, inclusive.
	 */
	public static boolean batteriesAreInOKShape()
	{
		BatterySource bs = DisplayController.dc.batteryMonitor;
		double voltage = Math.min(bs.historicalData[(bs.historicalIndex + 89) % 90], currentVoltage);
		if (voltage < 10.0) {
			voltage = currentVoltage;
		}
		return voltage >= 12.0;
	}

    /**
     * Fields default to NO_READING, so callers can tell which values the producer filled;
     * getAverageReadings without EMS data fills only batteryVolts.
     */
    public static class AveragedEmsData
    {
        public double batteryVolts = NO_READING;
        public double batteryAmps = NO_READING;
        public double solarVolts = NO_READING;
        public double solarAmps = NO_READING;
        public double discrepency = NO_READING;
    }

	// Data Source Stuff
	@Override
	public EventsPacket getDataPacket(Argument arg)
	{
		// Not used; the event packets are sent from run().
		return null;
	}

	/**
	 * Announces the single event this source produces.
	 */
	@Override
	public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h)
	{
		h.descriptionPacket(EVENT_INFO_PACKET);
	}

	/**
	 * Stores the subscription ID on the shared eventPacket, so every later send from run() carries
	 * it.
	 */
	@Override
	public void subscriptionPacket(EventsFilterPacket p)
	{
		eventPacket.setSubscriptionID(p.getSubscriptionID());
	}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p)
	{
		// Not needed for this implementation because we send the data automatically.
	}

	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p)
	{
		// Not needed for this implementation because we send the data automatically.
	}

	/**
	 * Sends nothing through this protocol.
	 */
	public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol p) throws IOException
	{
	}

	public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol p) throws IOException
	{
	}
}
