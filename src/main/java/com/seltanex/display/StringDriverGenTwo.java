package com.seltanex.display;

import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.SequenceRenderer;

import java.awt.Rectangle;

/**
 * Driver for a string of reprogrammable (next generation) modules that was configured from a
 * saved string setup rather than detected at start-up.  The link to the modules is run by
 * {@link StringDriverGenThree}, whose protocol also carries the gen-two auxiliary (compass)
 * packets; this class adds the gen-two operations: module reprogramming by type, colour and
 * orientation, and the compass install calibration.
 */
public final class StringDriverGenTwo extends StringDriver
{
	/** Highest display intensity (0-255) while the unit runs on extended runtime. */
	public static volatile int extendedRuntimeMaxBrightness = 144;

	/** Number of compass readings an install calibration takes. */
	private static final int INSTALL_CALIBRATION_READINGS = 30;

	private final StringDriverGenThree driver;

	public StringDriverGenTwo(StringDriverSetupInfo info)
	{
		LOG_ID = "STRING2[" + info.port + "]";
		driver = new StringDriverGenThree(info);
		moduleWidth = driver.moduleWidth;
		moduleHeight = driver.moduleHeight;
	}

	public static StringTester getTester(int stringNumber, int moduleType)
	{
		return StringDriverGenThree.getTester(stringNumber, moduleType);
	}

	/**
	 * Reprograms the modules of this string to the given type and LED colour.  The orientation
	 * is not stored in the modules; it is part of the sign geometry.
	 */
	public boolean reprogramModules(int moduleType, int ledColor, boolean horizontal)
	{
		Log.info(LOG_ID, "reprogramModules(%d, %d, %b)", moduleType, ledColor, horizontal);
		DiskLog.log(LOG_ID + " reprogramModules(" + moduleType + ", " + ledColor + ", " + horizontal + ")");
		return driver.reprogramModules(moduleType, ledColor, false, true, false, null);
	}

	/**
	 * Runs the compass install calibration for a sign panel facing the given octant: readings
	 * are requested until the calibration has the samples it needs.
	 */
	public void compassInstallCalibration(String octant)
	{
		com.seltanex.info.UnitCompassParser parser = DisplayController.dc.positionalDataGatherer.compassGatherer;
		parser.calibrationPoints = 0;
		parser.startCalibrating(octant);
		try {
			for (int i = 0; i < INSTALL_CALIBRATION_READINGS * 2 && parser.calibrationPoints < INSTALL_CALIBRATION_READINGS; i++) {
				driver.requestCompassReading();
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					return;
				}
			}
		} finally {
			parser.stopCalibrating();
		}
	}

	@Override public void requestCompassReading() { driver.requestCompassReading(); }
	@Override public void requestCompassCalibration() { driver.requestCompassCalibration(); }

	@Override public int getStringDriverType() { return driver.getStringDriverType(); }
	@Override public int getStringNumber() { return driver.getStringNumber(); }
	@Override public boolean reprogramModules(int moduleType, int color, boolean pfd, boolean storeRowCounts, boolean clearRowCounts, int[] overrideCounts) {
		return driver.reprogramModules(moduleType, color, pfd, storeRowCounts, clearRowCounts, overrideCounts);
	}
	@Override public boolean needsProgramming() { return driver.needsProgramming(); }
	@Override public void setDisplayDriver(DisplayDriver displayDriver) {
		super.setDisplayDriver(displayDriver);
		driver.setDisplayDriver(displayDriver);
	}
	@Override public void draw(DisplayFrame frame, int column, int transitionType, int moduleType) { driver.draw(frame, column, transitionType, moduleType); }
	@Override public void prepare(DisplayFrame frame, int column, int transitionType, int moduleType) { driver.prepare(frame, column, transitionType, moduleType); }
	@Override public void commit(DisplayFrame frame) { driver.commit(frame); }
	@Override public int getFrameTransmissionDelay() { return driver.getFrameTransmissionDelay(); }
	@Override public void checkForErrors() { driver.checkForErrors(); }
	@Override public boolean workingPerfectly() { return driver.workingPerfectly(); }
	@Override public void setDisplayIntensity(int newBrightness) { driver.setDisplayIntensity(newBrightness); }
	@Override public void engage() { driver.engage(); }
	@Override public void disengage() { driver.disengage(); }
	@Override public int getRowCount() { return driver.getRowCount(); }
	@Override public int getModulesPerRow() { return driver.getModulesPerRow(); }
	@Override public boolean haveIIB() { return driver.haveIIB(); }
	@Override public StringTester getTester() { return driver.getTester(); }
	@Override public void setTestMode(boolean newTestMode) { driver.setTestMode(newTestMode); }
	@Override public void testModule(int moduleType, int cursor, int codeValue) { driver.testModule(moduleType, cursor, codeValue); }
	@Override public void clearModules() { driver.clearModules(); }
	@Override public long getSignOnTime() { return driver.getSignOnTime(); }
	@Override public long getSignOffTime() { return driver.getSignOffTime(); }
	@Override public void resetSignOnOffTimes() { driver.resetSignOnOffTimes(); }
	@Override public void setSignOn(boolean nowSignOn) { driver.setSignOn(nowSignOn); }
	@Override public long getFailsafeTime() { return driver.getFailsafeTime(); }
	@Override public void setIntensityTable(int[] newTable) { driver.setIntensityTable(newTable); }
	@Override public void doWorkBetweenFrames(long timeAvailable) { driver.doWorkBetweenFrames(timeAvailable); }
	@Override public byte[] requestPixelFailureReport() { return driver.requestPixelFailureReport(); }
	@Override public void startInputThread() { driver.startInputThread(); }
	@Override public void setSequenceRenderer(SequenceRenderer sequenceRenderer) { driver.setSequenceRenderer(sequenceRenderer); }
	@Override public void resetErrorChecking() { driver.resetErrorChecking(); }
	@Override public int[] getBitrateTimes() { return driver.getBitrateTimes(); }
	@Override public Rectangle[][] getCharacterCells() { return driver.getCharacterCells(); }
	@Override public boolean isCharacterCell() { return driver.isCharacterCell(); }
	@Override public int[] getFailedModuleList() { return driver.getFailedModuleList(); }
	@Override public void moduleIndexToRectangle(int module, int[] rectangle) { driver.moduleIndexToRectangle(module, rectangle); }
	@Override public void setPacketDebugLevel(int newPacketDebugLevel) { driver.setPacketDebugLevel(newPacketDebugLevel); }
	@Override public int getCurrentBitrate() { return driver.getCurrentBitrate(); }
}
