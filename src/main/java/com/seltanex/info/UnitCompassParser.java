/*
 * Turns accelerometer and magnetometer readings into a compass bearing from 0 to 360 degrees, and
 * keeps the two calibrations that correct the magnetometer. The constructor reloads both
 * calibrations from stored configuration strings. computeCallibration derives the live offsets and
 * scale factors from a six-value min/max packet, while startCalibrating, repeated calculateInstall
 * calls and finalizeInstall build the install offset from samples averaged while facing a known
 * octant. The bearing methods share the calibration fields and the two filter objects, so each
 * filtered call also moves the filter state the next call starts from. Each bearing levels the
 * magnetic vector against gravity and measures the device z axis from magnetic north.
 */
package com.seltanex.info;

import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UnitCompassParser
{
	/* Global variables for Live Compass Data, with typical default values */
	double minX = 32768.0;
	/**
	 * Each min starts far above its max; computeCallibration replaces all six straight from the
	 * packet, so these defaults matter only before the first packet.
	 */
	double maxX = -32768.0;
	
	double minY = 32768.0;
	double maxY = -32768.0;
	
	double minZ = 32768.0;
	double maxZ = -32768.0;


	

	/**
	 * Live offset per axis, the centre of the min/max span; the bearing methods and
	 * calculateInstall subtract it from each magnetometer value before scaling.
	 */
	double midX = 0.0;
	double midY = 0.0;
	double midZ = 0.0;
	
	/**
	 * Span of each axis from the last packet; these and averageRange are only read while computing
	 * the scale factors below.
	 */
	double rangeX = 0.0;
	double rangeY = 0.0;
	double rangeZ = 0.0;
	
	double averageRange = 0.0;
	
	/**
	 * Live per-axis scale factors; 1.0 leaves a centred value unchanged until a calibration is
	 * loaded or computed.
	 */
	double softX = 1.0;
	double softY = 1.0;
	double softZ = 1.0;
	
	/**
	 * Counts calculateInstall calls since the last reset; reaching 30 triggers finalizeInstall.
	 */
	public int calibrationPoints = 0;
		
	/**
	 * Install offset, loaded from configuration or set by finalizeInstall;
	 * calculateBearingFullFilter subtracts it after the live calibration.
	 */
	double installMidX = 0.0;
	double installMidY = 0.0;
	double installMidZ = 0.0;
	
	double installSoftX = 1.0;
	double installSoftY = 1.0;
	double installSoftZ = 1.0;
	
	/**
	 * Written only by calculateBearingFullFilter and read, truncated, by getFoldAngle.
	 */
	double foldAngle = 0;
	
	// Create arrays to keep track of the points needed to generate install calibrations
	ArrayList<Double> installMx = new ArrayList<Double>();
	/**
	 * The three lists grow in step, one live-calibrated entry per calculateInstall call;
	 * finalizeInstall averages them.
	 */
	ArrayList<Double> installMy = new ArrayList<Double>();
	ArrayList<Double> installMz = new ArrayList<Double>();
	/**
	 * Created at the end of the constructor, after the try block, so they exist even when loading
	 * the stored calibration fails.
	 */
	TripleIRLowPassFilter magLowPassFilter = null;
	TripleIRLowPassFilter accLowPassFilter = null;
	private static final String LOG_ID = "COMPASS";
	
	/**
	 * Set only when a stored or newly computed calibration is accepted; isCalibrated needs both.
	 */
	private boolean isInstallCalibrated = false;
	private boolean isCompassCalibrated = false;
	/**
	 * Set by startCalibrating and cleared by stopCalibrating, finalizeInstall and
	 * clearCalibration.
	 */
	public boolean isCalibrating = false;
	
	public UnitCompassParser()
	{
		try {
			// Attempt to get previous compass calibration on start up
		
			// Try to grab install calibration data
			{
				// Install data is stored as three underscore-separated numbers and live data as
				// six, in the order finalizeInstall and computeCallibration write them.
				String installCalibrationFields = InformationDaemon.getConfiguration("CompassInstallCalibration");
				String moduleCalibrationFields = InformationDaemon.getConfiguration("CompassCalibration");
				
				if(!installCalibrationFields.isEmpty())
				{
					Log.info(LOG_ID, "Determined the compass has already been install calibrated");
					
					if (installCalibrationFields.equals("") || installCalibrationFields == null || installCalibrationFields.length() == 0) {
						Log.info(LOG_ID, "Failed to retrieve existing compass calibration");
					}
					else {
						String[] installSet = installCalibrationFields.split("_");
						
						if (installSet.length != 3) {
							Log.warn(LOG_ID, "Incorrect number of fields in existing compass calibration");
						}
						else {
							// A malformed number throws here and jumps to the outer catch, keeping
							// any axis parsed before it but leaving the flag false and skipping
							// the rest of loading.
							installMidX = Double.parseDouble(installSet[0]);
							installMidY = Double.parseDouble(installSet[1]);
							installMidZ = Double.parseDouble(installSet[2]);
							isInstallCalibrated = true;
							Log.info(LOG_ID, "Successfully Parsed existing compass install data");
						}
					}
				}
				
				// Try to grab live compass calibration data
				if(!moduleCalibrationFields.isEmpty())
				{
					Log.info(LOG_ID, "Determined the compass has already been install calibrated");
					
					if (moduleCalibrationFields.equals("") || moduleCalibrationFields == null || moduleCalibrationFields.length() == 0) {
						Log.info(LOG_ID, "Failed to retrieve existing compass calibration");
					}
					else {
						String[] calibrationSet = moduleCalibrationFields.split("_");
						
						if (calibrationSet.length != 6) {
							Log.warn(LOG_ID, "Incorrect number of fields in existing compass calibration");
						}
						else {
							// Three offsets then three scale factors, matching the string built in
							// computeCallibration.
							midX = Double.parseDouble(calibrationSet[0]);
							midY = Double.parseDouble(calibrationSet[1]);
							midZ = Double.parseDouble(calibrationSet[2]);
							softX = Double.parseDouble(calibrationSet[3]);
							softY = Double.parseDouble(calibrationSet[4]);
							softZ = Double.parseDouble(calibrationSet[5]);
							isCompassCalibrated = true;	
							Log.info(LOG_ID, "Successfully Parsed existing calibration data " + Double.toString(installMidX));
						}
					}
				}
				
				// Exactly "True" turns both flags off after loading, so isCalibrated reports false
				// while the parsed offsets stay in the fields and are still applied.
				String test = InformationDaemon.getConfiguration("CompassTest");
				if(test.equals("True")) {
					isCompassCalibrated = false;
					isInstallCalibrated = false;
				}
			}

		} catch (Error | Exception e) {
			Log.warn("Error instantiating compass", e);
		}
		
		magLowPassFilter = new TripleIRLowPassFilter();
		accLowPassFilter = new TripleIRLowPassFilter();
	}
	
	/**
	 * Either calibration alone gives false.
	 */
	public boolean isCalibrated() {
		if (isCompassCalibrated && isInstallCalibrated) {
			// Calibration found
			return true;
		}
		return false;
	}
	
	/**
	 * Forgets both the live and the install calibration, in memory and in the stored
	 * configuration, so that the compass must be calibrated again.
	 */
	public void clearCalibration() {
		// Only flags, counter and collected install points are reset; the offset and scale fields
		// keep their values and the bearing methods go on applying them.
		isInstallCalibrated = false;
		isCompassCalibrated = false;
		isCalibrating = false;
		calibrationPoints = 0;
		installMx.clear();
		installMy.clear();
		installMz.clear();
		try {
			// Empty strings make the constructor's isEmpty checks skip parsing on the next start.
			InformationDaemon.setConfiguration("CompassInstallCalibration", "");
			InformationDaemon.setConfiguration("CompassCalibration", "");
		} catch (IOException e) {
			Log.error(LOG_ID, "Error clearing the compass calibration", e);
		}
	}

	public boolean isInstallCalibrated() {
		return isInstallCalibrated;
	}
	
	public boolean isCompassCalibrated() {
		return isCompassCalibrated;
	}
	
	/**
	 * Expects minX, maxX, minY, maxY, minZ, maxZ in that order; any other length returns false and
	 * changes nothing.
	 */
	public boolean computeCallibration(double[] packetData)
	{
		if (packetData.length != 6){
			return false;
		}
		else {
			minX = packetData[0];
			maxX = packetData[1];
			minY = packetData[2];
			maxY = packetData[3];
			minZ = packetData[4];
			maxZ = packetData[5];
		}
		
		midX = (maxX + minX)/2;
		midY = (maxY + minY)/2;
		midZ = (maxZ + minZ)/2;
		
		rangeX = maxX - minX;
		rangeY = maxY - minY;
		rangeZ = maxZ - minZ;
		
		// A zero range makes that axis's factor infinite, or NaN when all ranges are zero, since
		// double division does not throw.
		averageRange = (rangeX + rangeY + rangeZ)/3;
		
		// Example: X from -100 to 300, Y range 200 and Z range 300 give midX 100, rangeX 400,
		// averageRange 300, so softX = 300/400/2 = 0.375, softY 0.75 and softZ 0.5.
		softX = (averageRange/rangeX)/2;
		softY = (averageRange/rangeY)/2;
		softZ = (averageRange/rangeZ)/2;
		
		if(PRINT_DEBUG_INFO > 1)
		{
			Log.info("COMPASS", "Compass Calibration Fields");
			Log.info("COMPASS", "Mid X Y Z: " + Double.toString(midX) + "  " + Double.toString(midY) + "  " + Double.toString(midZ));
			Log.info("COMPASS", "Range X Y Z: " + Double.toString(rangeX) + "  " + Double.toString(rangeY) + "  " + Double.toString(rangeZ));
			Log.info("COMPASS", "Soft X Y Z: " + Double.toString(softX) + "  " + Double.toString(softY) + "  " + Double.toString(softZ));
		}
		
		// The trailing underscore joins the two halves into the six-field string the constructor
		// splits.
		String mids = Double.toString(midX) + "_" + Double.toString(midY) + "_" + Double.toString(midZ) + "_";
		String softs = Double.toString(softX) + "_" + Double.toString(softY) + "_" + Double.toString(softZ); 
		
		try {
			// The flag is set before the write, so it stays true in memory even when the write
			// throws and false is returned.
			isCompassCalibrated = true;
			InformationDaemon.setConfiguration("CompassCalibration", mids + softs);
			return true;
		} catch (IOException e) {
			Log.error("COMPASS", "Error with Compass Calibration Packet", e);
			return false;
		}
		
	}

	
	/**
	 * Filters both readings and applies only the live calibration before the shared geometry;
	 * exceptions are logged and give 0.0.
	 */
	public double calculateBearing(double ax, double ay, double az, double mx, double my, double mz)
	{
		try {
			
			double[] accelerometerData = {ax,ay,az};
			double[] magnetometerData = {mx,my,mz};
			
			// Apply low pass filter
			
			double[] updatedMag = magLowPassFilter.update(magnetometerData);
			// Both filters keep state between calls, so early results ramp up from zero and later
			// ones lag the readings.
			double[] updatedAcc = accLowPassFilter.update(accelerometerData);
			
			// update variables
			mx = updatedMag[0];
			my = updatedMag[1];
			mz = updatedMag[2];
			ax = updatedAcc[0];
			ay = updatedAcc[1];
			az = updatedAcc[2];
			
			

			// Apply live compass calibration			
			mx = (mx - midX)*softX;
			my = (my - midY)*softY;
			mz = (mz - midZ)*softZ;
			
			
			
			
			// Rotates the accelerometer's x and y a quarter turn about z: new x is minus old y,
			// new y is old x.
			double tempay = ay;
			ay = ax;
			ax = -tempay;
			

			// Convert our vectors to unit vectors
			double[] verticalAxis = unit(ax, ay, az);
			// unit divides by the magnitude, so an all-zero vector, or a device z axis parallel to
			// gravity in the projection below, gives NaN components and a NaN bearing without
			// throwing.
			double[] magneticAxis = unit(mx, my, mz);
			double[] zAxis = {0.0,0.0, 1.0};
			
			// Calculate angle device is deviated from vertical
			double foldAngle = 90.0 - 180.0*Math.acos(dot(zAxis[0], zAxis[1], zAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]))/Math.PI;

			// project z onto ground to find z ground axis and north to find the northGround axis
			double northGround[] = project(magneticAxis[0], magneticAxis[1], magneticAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
			
			// Use down and magNorth to derive east vector
			double[] eastGround = cross(northGround[0], northGround[1], northGround[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
			
			// Get z ground axis
			double zGround[] = project(zAxis[0], zAxis[1], zAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
			
			// Find z ground axis relative to our magnetic north
			double a = dot(northGround[0], northGround[1], northGround[2], zGround[0], zGround[1], zGround[2]);
			// a and b are the cosine and sine of the angle from horizontal north to horizontal
			// device z, measured toward east; a = 0, b = 1 gives 90.
			double b = dot(eastGround[0], eastGround[1], eastGround[2], zGround[0], zGround[1], zGround[2]);
			
			// grab angle
			double bearing = 180.0*(Math.atan2(b, a)/Math.PI);
			
			// correct for formatting
			if (bearing < 0) {
				// atan2 yields -180 to 180; adding 360 maps e.g. -90 to 270, so results fall in
				// [0, 360).
				bearing += 360;
			}
			
			if(PRINT_DEBUG_INFO > 1)
			{
				// This foldAngle is the local above, which hides the field, so this method never
				// changes what getFoldAngle returns.
				Log.info(LOG_ID, "Compass Debug: Did we get a fold angle? " + Double.toString(foldAngle));
				Log.info(LOG_ID, "Compass Debug: Am I applying calibration? " + Double.toString(softX) + "  " + Double.toString(midX));
			}
			
			
			return bearing;
			
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Compass bearing parse failure", e);
			return 0.0;
		}
	}
	
	/**
	 * Same geometry as calculateBearing on raw readings: no filter state is touched and no
	 * calibration applied.
	 */
	public double calculateBearingNoFilter(double ax, double ay, double az, double mx, double my, double mz)
	{
		
		double tempay = ay;
		ay = ax;
		ax = -tempay;
		

		// Convert our vectors to unit vectors
		double[] verticalAxis = unit(ax, ay, az);
		double[] magneticAxis = unit(mx, my, mz);
		double[] zAxis = {0.0,0.0, 1.0};
		
		// Calculate angle device is deviated from vertical
		double foldAngle = 90.0 - 180.0*Math.acos(dot(zAxis[0], zAxis[1], zAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]))/Math.PI;

		// project z onto ground to find z ground axis and north to find the northGround axis
		double northGround[] = project(magneticAxis[0], magneticAxis[1], magneticAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
		
		// Use down and magNorth to derive east vector
		double[] eastGround = cross(northGround[0], northGround[1], northGround[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
		
		// Get z ground axis
		double zGround[] = project(zAxis[0], zAxis[1], zAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
		
		// Find z ground axis relative to our magnetic north
		double a = dot(northGround[0], northGround[1], northGround[2], zGround[0], zGround[1], zGround[2]);
		double b = dot(eastGround[0], eastGround[1], eastGround[2], zGround[0], zGround[1], zGround[2]);
		
		// grab angle
		double bearing = 180.0*(Math.atan2(b, a)/Math.PI);
		
		// correct for formatting
		if (bearing < 0) {
			bearing += 360;
		}

		
		return bearing;
	}
	
	/**
	 * Applies the filters, the live calibration and then the install offset, in that order; it is
	 * the only bearing method that stores the fold angle, and it has no catch.
	 */
	public double calculateBearingFullFilter(double ax, double ay, double az, double mx, double my, double mz)
	{
		
		double[] accelerometerData = {ax,ay,az};
		double[] magnetometerData = {mx,my,mz};
		
		if(PRINT_DEBUG_INFO > 3) {
			Log.info(LOG_ID, "Compass MX: " + Double.toString(mx) + " Compass MY: " + Double.toString(my) + " Compass MZ: " + Double.toString(mz));
		}
		
		// Apply low pass filter
		
		double[] updatedMag = magLowPassFilter.update(magnetometerData);
		double[] updatedAcc = accLowPassFilter.update(accelerometerData);
		
		// update variables
		mx = updatedMag[0];
		my = updatedMag[1];
		mz = updatedMag[2];
		ax = updatedAcc[0];
		ay = updatedAcc[1];
		az = updatedAcc[2];
		
		

		// Apply live compass calibration			
		mx = (mx - midX)*softX;
		my = (my - midY)*softY;
		mz = (mz - midZ)*softZ;
		
		if(PRINT_DEBUG_INFO > 3) {
			String values = Double.toString(mx) + "   " + Double.toString(my) + "   " + Double.toString(mz);
			Log.info(LOG_ID, "Did I apply compass calibration? " + values);
		}
		// Apply install calibration
		
		mx = (mx - installMidX)*installSoftX;
		my = (my - installMidY)*installSoftY;
		mz = (mz - installMidZ)*installSoftZ;
		
		if(PRINT_DEBUG_INFO > 3) {
			String values = Double.toString(mx) + "   " + Double.toString(my) + "   " + Double.toString(mz);
			Log.info(LOG_ID, "Did I apply install calibration? " + values);
		}
		
		
		
		
		double tempay = ay;
		ay = ax;
		ax = -tempay;
		

		// Convert our vectors to unit vectors
		double[] verticalAxis = unit(ax, ay, az);
		double[] magneticAxis = unit(mx, my, mz);
		// Fold angle is 90 minus the angle between device z and gravity: gravity along z gives 90,
		// perpendicular gives 0, opposite gives -90.
		double[] zAxis = {0.0,0.0, 1.0};
		
		// Calculate angle device is deviated from vertical
		foldAngle = 90.0 - 180.0*Math.acos(dot(zAxis[0], zAxis[1], zAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]))/Math.PI;

		// project z onto ground to find z ground axis and north to find the northGround axis
		double northGround[] = project(magneticAxis[0], magneticAxis[1], magneticAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
		
		// Use down and magNorth to derive east vector
		double[] eastGround = cross(northGround[0], northGround[1], northGround[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
		
		// Get z ground axis
		double zGround[] = project(zAxis[0], zAxis[1], zAxis[2], verticalAxis[0], verticalAxis[1], verticalAxis[2]);
		
		// Find z ground axis relative to our magnetic north
		double a = dot(northGround[0], northGround[1], northGround[2], zGround[0], zGround[1], zGround[2]);
		double b = dot(eastGround[0], eastGround[1], eastGround[2], zGround[0], zGround[1], zGround[2]);
		
		// grab angle
		double bearing = 180.0*(Math.atan2(b, a)/Math.PI);
		
		// correct for formatting
		if (bearing < 0) {
			bearing += 360;
		}
		
		
		return bearing;
	}
	
	// Create low pass filter for each axis
	public class TripleIRLowPassFilter {
	    /**
	     * Per-axis output, starting at 0.0 and carried between update calls.
	     */
	    public double  y0, y1, y2; // Last return values
	    public double    t = 10;
	    double fraction = -0.1;
	    /**
	     * About 0.095: each update moves the output that fraction of the way toward the reading.
	     */
	    public double    b = 1-Math.pow(Math.E, fraction);

	    public double[] update(double[] reading) {
	       try {
	    	   // Example: from 0, a steady reading of 100 gives about 9.5, then 18.1, approaching
	    	   // 100 over a few dozen calls.
	    	   y0 += b * (reading[0] - y0);
	    	   y1 += b * (reading[1] - y1);
	    	   y2 += b * (reading[2] - y2);
	    	   double[] filtered = {y0,y1,y2};
	    	   return filtered;
	       } catch (Exception | Error e) {
	    	   Log.info(LOG_ID, "Failed update math");
	    	   // A reading with fewer than three values throws partway, keeping the axes already
	    	   // updated and returning zeros.
	    	   double[] error = {0,0,0};
	    	   return error;
	       }
	    }
	}
	
	public static String bearingToOctant(double bearing)
	{
		String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
		
		// One wrap makes bearings from -360 to 0 non-negative; -10 becomes 350.
		if (bearing < 0) {
			bearing += 360.0;
		}
		
		// Adding 22.5 and truncating rounds to the nearest sector: 350 gives 372 % 360 = 12,
		// sector 0, "N"; 30 gives 52, sector 1, "NE".
		int newBearing = ((int)(bearing + 22.5))%360;
		
		int octant = newBearing/(360/8);
		
		if (octant <= 7) {
			return (directions[octant]);
		}
		else {
			return "Error";
		}	
	}
	
	public int getFoldAngle() 
	{
		// Truncates toward zero, so 45.9 gives 45 and -45.9 gives -45.
		return (int)foldAngle;
	}

	public boolean calculateInstall(double ax, double ay, double az, double mx, double my, double mz)
	{
		Log.warn(LOG_ID, "Calculating Install, current calibration points: " + calibrationPoints);
		calibrationPoints++;
		
		if(PRINT_DEBUG_INFO > 3) {
			Log.info(LOG_ID, "Calculate Install original MX: " + Double.toString(mx));
		}
		/// Apply live compass calibration			
		mx = (mx - midX)*softX;
		my = (my - midY)*softY;
		mz = (mz - midZ)*softZ;
		
		if(PRINT_DEBUG_INFO > 3) {
			Log.info(LOG_ID, "Calculate Install calibrated MX: " + Double.toString(mx));
		}

		// Samples are neither filtered nor install-corrected, so the later average excludes any
		// existing install offset.
		installMx.add(mx);
		installMy.add(my);
		installMz.add(mz);
		
		// Neither counter nor lists are reset after a finalize that finds data, so every later
		// call finalizes again over all samples so far.
		if (calibrationPoints >= 30) {
			return finalizeInstall();
		}
		
		else {
			return true;
		}
	}
	
	/**
	 * Must run before the 30th calculateInstall call, since finalizeInstall reads the octant to
	 * pick the heading.
	 */
	public void startCalibrating(String octant) {
		isCalibrating = true;
		calibrationOctant = octant;
	}
	
	public void stopCalibrating() {
		// Collected samples and the counter are kept.
		isCalibrating = false;
	}
	
	public boolean finalizeInstall() 
	{
		double startBearing = 0;
		
		// An unknown octant, including the initial empty string, falls back to 0.
		switch(calibrationOctant) {
		case "N":
			startBearing = 0;
			break;
			
		case "NE":
			startBearing = 45;
			break;
			
		case "E":
			startBearing = 90;
			break;
			
		case "SE":
			startBearing = 135;
			break;
			
		case "S":
			startBearing = 180;
			break;
			
		case "SW":
			startBearing = 225;
			break;
			
		case "W":
			startBearing = 270;
			break;
		
		case "NW":
			startBearing = 315;
			break;
			
		default:
			startBearing = 0;
			Log.info(LOG_ID, "Did not recieve valid calibration octant, assuming North");
		}
		
		
		
		Log.info(LOG_ID, "Finalizing Calibrating Compass at a bearing of " + Double.toString(startBearing));
		
		// With no samples the counter is reset and false returned before any division by list
		// size.
		if (installMx.size() == 0 || installMx.size() == 0 || installMx.size() == 0)
		{
			Log.warn(LOG_ID, "Entered finalize install without any data");
			calibrationPoints = 0;
			return false;
		}
		
		
		
		double bearing = Math.toRadians((startBearing));
		// The 675 offsets follow the heading: N gives yOff 0 and zOff -675, E gives yOff 675 and
		// zOff about 0, NE about 477.3 and -477.3.
		double yOff = 675*Math.sin(bearing);
		double zOff = -675*Math.cos(bearing);
		
		double xTotal = 0.0;
		double yTotal = 0.0;
		double zTotal = 0.0;
		
		// If list lengths differ the totals stay 0, so each offset becomes just the heading
		// offset.
		if (installMx.size() == installMy.size() && installMx.size() == installMz.size()) {
			Log.info(LOG_ID, "Made it to finalize install");
			for(int i = 0; i < installMx.size(); i++) {
				xTotal += installMx.get(i);
				yTotal += installMy.get(i);
				zTotal += installMz.get(i);
			}
		}
		
		installMidX = xTotal/installMx.size();
		installMidY = (yTotal/installMy.size()) + yOff;
		installMidZ = (zTotal/installMz.size()) + zOff;
		
		String calibrateInstall = Double.toString(installMidX) + "_" + Double.toString(installMidY) + "_" + Double.toString(installMidZ);
		
		Log.info(LOG_ID, "Calibrate Install Completed: " + calibrateInstall);
		
		// Sampling ends whether or not the save below succeeds.
		isCalibrating = false;
		
		try {
			isInstallCalibrated = true;
			InformationDaemon.setConfiguration("CompassInstallCalibration", Double.toString(installMidX) + "_" + Double.toString(installMidY) + "_" + Double.toString(installMidZ));
		} catch (IOException e) {
			isInstallCalibrated = false;
			Log.error(LOG_ID, "Failed to finalize compass install calibration");
		}
		
		
	    
	    // Also write same values to the install calibration file
	    
	    try {
	    		// A failure writing this file is only logged and does not change the returned
	    		// result.
	    		FileOutputStream out = new FileOutputStream("/etc/compass_install_calibration");
	    		out.write(calibrateInstall.getBytes());
	    		out.close();
	    } catch (Error | Exception e) {
	    	Log.info(LOG_ID, "Failed to write compass install calibration to file");
	    }
	    
	    // Reports whether the install calibration was saved.
	    return isInstallCalibrated;
	}
	
	public double[] getInstallCalibration() {
		// Offsets then scale factors, the same order as the live calibration string.
		double[] installCal = {installMidX, installMidY, installMidZ, installSoftX, installSoftY, installSoftZ};
		return installCal;
	}
	
	/** 
	 * Define all the vector math operations
	 * */
	public double[] cross(double x, double y, double z, double xx, double yy, double zz) {
		double dotProduct[] = new double[3];
		dotProduct[0] = y*zz-z*yy;
		dotProduct[1] = z*xx-x*zz;
		dotProduct[2] = x*yy-y*xx;
		return dotProduct;
	}
	
	/**
	 * A zero-length input makes every component NaN, as double 0/0 does not throw.
	 */
	public double[] unit(double x, double y, double z) {
		double unitVector[] = new double[3];
		double mag = magnitude(x, y, z);
		unitVector[0] = x/mag;
		unitVector[1] = y/mag;
		unitVector[2] = z/mag;
		return unitVector;
	}
	
	/**
	 * Subtracting up times the dot product cancels the up component fully only for a unit up
	 * vector, which callers here pass from unit().
	 */
	private double[] project(double x, double y, double z, double upX, double upY, double upZ) {
		double result[] = new double[3];
		double dotResult = dot(x, y, z, upX, upY, upZ);
		result[0] = x - upX*dotResult;
		result[1] = y - upY*dotResult;
		result[2] = z - upZ*dotResult;
		double[] projection = unit(result[0], result[1], result[2]);
		return projection;
	}
	
	private double dot(double x, double y, double z, double xx, double yy, double zz) {
		return (x*xx + y*yy + z*zz);
	}
	
	private double magnitude(double x, double y, double z) {
		double magnitude = Math.sqrt(x*x + y*y + z*z);
		return magnitude;
	}
	
	/* Read the configuration file and set the debug level. */
	protected volatile int PRINT_DEBUG_INFO = calculateDebugLevel();
	
	/**
	 * Read by finalizeInstall; starts empty, which it treats as north.
	 */
	public String calibrationOctant = "";
	
    static final File compassCalibration = new File("/etc/compass_install_calibration");
	
    /* Calculate the debug level and set the relevant particulars. */
	private int calculateDebugLevel()
	{
		// Runs as a field initializer, before the constructor body. An empty line gives 0, "true"
		// gives 1, an integer itself, anything else 0; above 1 adds calibration logs, above 3
		// raw-value logs.
		String content = FileUtils.slurpFirstLine(new File("/etc/sign_comm_debug")).trim();
		if ("".equals(content))
			return 0;
		if ("true".equals(content))
			return 1;
		else
		{
			try { return Integer.parseInt(content); } catch (Exception e) { return 0; } catch (Error e) { return 0; }
		}
	}
	
	public double convertMicrotesla(double raw)
	{
		// Linear scale mapping 0x7FFF to 400.0; 8192 gives about 100.0, and negative values scale
		// the same way.
		return (800.0/2.0) * raw / (double) 0x7FFF;
	}	
}
