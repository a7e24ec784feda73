package com.seltanex.info;

import com.seltanex.util.CircularBuffer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.GpsSatelliteData;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class is used to read NMEA data from the local GPS source on port 61441.
 */
public final class PositionalDataGatherer implements Runnable
{
	static final File compassLockFile = new File("/var/lock/compass_lock");
	static final File gpsLockFile = new File("/var/lock/gps_lock");
	static final File compassFile = new File("/tmp/compass_data");
	static final File gpsFile = new File("/tmp/gps_data");
	static final File logFile = new File("/var/log/raw_gps.log");
	private static final String LOG_ID = "GPS";
	
	private FileOutputStream rawLogStream = null;
	
	/**
	 * Time between repeated GPS reset commands, in nanoseconds. 
	 */
	private static final long MIN_TIME_BETWEEN_GPS_RESETS = 2 * 60 * 60 * 1000000000L;

	/**
	 * This is a short-term position record of up to 180 positions.
	 * We use this to calculate the "official" position
	 * for the unit.
	 */
	CircularBuffer<GpsPosition> positions = new CircularBuffer<GpsPosition>(180);
	/**
	 * Backing array handed to positions.store(); it is reallocated whenever the short-term
	 * buffer's size differs, so its length always matches the number of stored positions.
	 */
	GpsPosition[] positionArray = new GpsPosition[8];
	
	/**
	 * The most recent position that has been found to be accurate.  This does not get updated until we have
	 * moved significantly, or we may improve our position lock.  If this ever goes null, the unit is
	 * reporting an invalid position, so a new position definitely needs to be sent as soon as possible.
	 */
	GpsPosition currentPosition = null;
	
	
	/**
	 * This is a medium-term position record.
	 * Every 8th position calculated from the short-term
	 * position record will be pushed to this one.
	 * This is how stable the gps appears to be.
	 */
	CircularBuffer<GpsPosition> mediumTermPositions = new CircularBuffer<GpsPosition>(512);
	
	private String locationDeltaString;
	/**
	 * Distance threshold used when deciding that the unit has moved; 50 applies only if the
	 * configured "Location Delta" cannot be read or parsed.
	 */
	private double locationDelta = 50;
	private int positionCount = 0;
	/**
	 * Counts every GGA line, including the first 31 that are skipped, so isGpsUnreachable() can
	 * tell whether any position data has ever arrived.
	 */
	private volatile int linesReadCount;
	private String lastLine;
	/**
	 * The last position reported, whether or not we consider it good
	 */
	private GpsPosition lastReadPosition;
	/**
	 * The last position we considered good
	 */
	private GpsPosition lastGoodPosition;

	/**
	 * This is just a cache so we don't have to constantly re-create the array
	 * backing the mediumTermPositions. 
	 */
	private GpsPosition[] mediumTermPositionArray = new GpsPosition[1];

	/**
	 * Set from the reader thread and read by isGpsUnreachable() on other threads, which is why it
	 * is volatile; the same holds for gotGSAData.
	 */
	private volatile boolean gotGSVData = false;
	private volatile boolean gotGSAData = false;
	private long startedReadingTime = 0;

	/** True if the GPS has a 3D fix, false if 2D. */
	private boolean fixIs3D = true;

	private BufferedReader gpsInput;
	private OutputStream gpsOutput;
	private volatile boolean gpsDebug = false;

	private static GpsSatelliteData satelliteInfo = new GpsSatelliteData(36);

	private static GpsPosition officialPosition;

	/**
	 * -1 means no sign panel reading has been supplied and readCompassData() falls back to the
	 * compass file; 361 means a negative reading was reported.
	 */
	private volatile int signPanelCompassData = -1;

	private Socket socket;

	/**
	 * Time at which we last sent the GPS reset command, in nanoseconds.
	 */
	private long lastResetGPSTime;
	
	/**
	 * Connection or configuration failures are only logged here; gpsInput may then stay null, and
	 * run() handles that through its reconnect path.
	 */
	public PositionalDataGatherer()
	{	
		try
		{
			lastResetGPSTime = System.nanoTime();
			locationDeltaString = InformationDaemon.getConfiguration("Location Delta");
			locationDelta = Double.parseDouble(locationDeltaString);
			reconnectToGps();
		}
		catch(Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	private void reconnectToGps() throws UnknownHostException, IOException {
		socket = new Socket("localhost", 61441);
		gpsInput = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		gpsOutput = socket.getOutputStream();
	}

	public void start()
	{
		new Thread(this).start();
	}
	
	@Override
	public void run() 
	{
		// The outer loop never exits. Any exception or error, including a null gpsInput, lands in
		// the catch below, which waits and reconnects if needed.
		while(true) {
			try {
				for(;;) {
					if ( startedReadingTime == 0 )
						startedReadingTime = System.currentTimeMillis();
					
					String line;
					// readLine() returns null at end of stream; an exception is then thrown after the
					// delta check below, so the catch reconnects.
					while ( ( line = gpsInput.readLine() ) != null )
					{
						if ( line.startsWith("$GPGGA") || line.startsWith("$GNGGA")) {
							try
							{
								linesReadCount++;
								// skip the first 32 position lines
								if(linesReadCount < 32)
								{
									continue;
								}
								
								GpsPosition position = new GpsPosition(line, fixIs3D);
								lastReadPosition = position;
								
								lastLine = line;
								positionCount++;
								positions.push(position);
								
								// Calculate estimated short-term position based on the last 8 readings.
								if((positionCount & 7) == 0)
								{
									// Re-size the backing array if it's not the right size
									if(positions.size() != positionArray.length)
									{
										positionArray = new GpsPosition[positions.size()];
									}
									positions.store(positionArray);
									GpsPosition new_position = GpsPosition.estimatePosition(positionArray, 1);
									if ( gpsDebug ) Log.info(LOG_ID, "Last-8 calculated position: " + new_position);									
									
									if ( new_position.lockQuality > 0 ) {
										if ( currentPosition != null ) {
											// Calculate estimated medium-term position based on the last 64 readings.
											if((positionCount & 63) == 0)
											{
												mediumTermPositions.push(new_position);
												if ( mediumTermPositions.size() != mediumTermPositionArray.length )
													mediumTermPositionArray = new GpsPosition[mediumTermPositions.size()];
												mediumTermPositions.store( mediumTermPositionArray );
												new_position = GpsPosition.estimatePosition( mediumTermPositionArray, 64 );
												if ( gpsDebug ) Log.info(LOG_ID, "Last-64 calculated position: " + new_position);									
											}
											
											// If we're already reporting a good location, make sure we don't change it unless we have to, and don't change
											// it by just even a little bit.
											if ( currentPosition.lockQuality > 0 ) {
												double distance = new_position.distance( currentPosition );
												// A move is reported only when it exceeds the delta
												// plus both uncertainties. For example, with a delta
												// of 50 and uncertainties of 10 and 15, the distance
												// must be over 75.
												if ( distance > locationDelta + new_position.uncertainty + currentPosition.uncertainty )
												{
													notify(new_position);
													currentPosition = new_position;
													lastGoodPosition = new_position;
													if ( gpsDebug ) Log.info(LOG_ID, "We appear to have moved:\n" + satelliteInfo + lastLine );
												}
												else if ( new_position.uncertainty < currentPosition.uncertainty * 0.7 &&
													distance < currentPosition.uncertainty ) {
													notify(new_position);
													currentPosition = new_position;
													lastGoodPosition = currentPosition;
													if ( gpsDebug ) Log.info(LOG_ID, "Refining position: %s", new_position);
												}
											}
											else {
												// we had a bad location, now we've reacquired a lock.
												notify(new_position);
												currentPosition = new_position;
												lastGoodPosition = currentPosition;
												if ( gpsDebug ) Log.info(LOG_ID, "We've re-aquired a lock: %s\n%s%s", new_position, satelliteInfo, lastLine);
											}
										}
										else {
											// first time we've gotten a good position.
											notify(new_position);
											currentPosition = new_position;
											lastGoodPosition = currentPosition;
										}
									}
									else {
										if ( lastGoodPosition != null ) {
											// Notify only once per loss of lock. After the first
											// pass currentPosition is lastGoodPosition and its
											// lockQuality is 0, so both tests fail.
											if ( ( currentPosition != lastGoodPosition ) || ( lastGoodPosition.lockQuality > 0 ) ) {
												// if our location was good, but now it isn't, notify the unit with the last good position, and
												// mark is as possibly inaccurate. If our current position is this last bad position, then we've
												// already notified the server, so don't bother doing it again.
												currentPosition = lastGoodPosition;
												// This changes the shared lastGoodPosition object
												// itself, which is also the object handed to
												// notify() and kept as officialPosition.
												currentPosition.lockQuality = 0;
												notify( lastGoodPosition );
											}
										}
										else
											currentPosition = new_position;
										
										long cur_time = System.nanoTime();
										// nanoTime difference, so the test is immune to wall-clock
										// changes; the reset byte is sent at most once every two
										// hours while the lock stays lost.
										if (cur_time - lastResetGPSTime > MIN_TIME_BETWEEN_GPS_RESETS) {
											lastResetGPSTime = cur_time;
											
											// We have no lock, so resend the reset command to the GPS controller
											// to try to get a better lock.
											try {
												Log.info(LOG_ID, "Sending GPS reset command to attempt to recover.");
												gpsOutput.write( 0x9c );
												gpsOutput.flush();
												Log.info(LOG_ID, "GPS reset command completed. Hopefully we'll get a good position now.");
											} catch ( Exception | Error ex ) {
												Log.error(LOG_ID, ex);
											}
										}
									}
								}
								
								// Log raw position data
								try
								{
									// The configuration is read for every accepted GGA line, so
									// logging can be switched on or off at runtime. Switching it
									// off closes the stream.
									if("true".equals(InformationDaemon.getConfiguration("Log Raw GPS Data")))
									{
										if(rawLogStream == null)
										{
											rawLogStream = new FileOutputStream(logFile, true);
											// Sync the directory so the file name isn't lost.
											FileUtils.fsyncDirectory(logFile);
										}
										rawLogStream.write((line.trim()+"\n").getBytes("UTF-8"));
									}
									else if(rawLogStream != null)
									{
										rawLogStream.close();
										rawLogStream = null;
									}
									
								}
								catch(Exception ex)
								{
									Log.error(LOG_ID, ex);
								}
							}
							catch ( Exception ex )
							{
								// Some error happened while processing the last line.  Make a note of it and continue reading.
								Log.error(LOG_ID, "Error while processing line: " + line, ex);
							}
						}
						else if ( line.startsWith("$GPGSA") || line.startsWith("$GNGSA")) {
							// This line contains a signal lock status.  See if we have a good 3D lock, or
							// just a 2D lock.  This affects how we calculate the position.
							gotGSAData = true;
		
							// Find the 2nd comma separated field. That will tell us if we have a 3D lock.
							int str_pos = 0;
							try {
								// Advances past two commas. If the line has fewer commas, indexOf
								// returns -1 and str_pos wraps to 0, so charAt(0) is '$' and
								// fixIs3D becomes false.
								for ( int i = 0; i < 2; i++ )
									str_pos = line.indexOf( ',', str_pos ) + 1;
								// The result feeds the fixIs3D argument of the next GpsPosition
								// built from a GGA line.
								fixIs3D = ( '3' == line.charAt( str_pos ) );
							}
							catch ( Exception ex ) {
								Log.error(LOG_ID, "Error while processing line |" + line + "|:", ex);
							}
						}
						else if ( line.startsWith("$GPGSV") || line.startsWith("$GNGSV")) {
							// This line holds Constellation View info (The location of the satellites in the sky, in relation to us.)
							try {
								gotGSVData = true;
								if (gpsDebug) {
									satelliteInfo.updateFromNmeaLine( line );
								}
							}
							catch ( Exception ex ) {
								Log.error(LOG_ID, "Error while processing line: " + line);
							}
						}
					}
					
					// Check to see if our location delta has changed
					if ( ( positionCount & 7 ) == 0 ) {
						String lds = InformationDaemon.getConfiguration("Location Delta");
						// Compares references, not contents: any new String instance triggers a
						// re-parse. A failed parse keeps the old delta but stores the new string.
						if ( lds != locationDeltaString ) {
							try {
								locationDeltaString = lds;
								locationDelta = Double.parseDouble(lds);
							}
							catch ( Exception ex )
							{
								Log.error(LOG_ID, ex);
							}
						}
					}
					throw new IOException("End of GPS stream");
				}
			} catch ( Exception | Error ex ) {
				Log.warn(LOG_ID, ex);
				Utilities.sleep(500);

				// Reconnects after an I/O error or when the connection looks unusable. Other
				// exceptions just retry the read after the 500 ms pause.
				if(ex instanceof IOException || socket == null || gpsInput == null || gpsOutput == null || !socket.isConnected()) {
					try {
						if (socket != null) {
							try {
								socket.close();
							}
							catch (Exception | Error ex2) {
								Log.warn(LOG_ID, "Problem encountered doing emergency socket close: ", ex2);
							}
						}
						reconnectToGps();
					}
					catch (Exception | Error ex3) {
						Log.warn(LOG_ID, "Unable to re-connect to the GPS source: ", ex3);
					}
				}
			}
		}
	}
	
	public boolean isGpsUnreachable()
	{
		// Unreachable means nothing at all has been parsed more than 90 seconds after reading
		// started.
		return !gotGSVData && !gotGSAData && linesReadCount == 0 && startedReadingTime > 0
				&& System.currentTimeMillis() - startedReadingTime > 90000;
	}
	
	/**
	 * Calculate the checksum of an NMEA line to determine if it's valid or not.
	 */
	@SuppressWarnings("unused")
	private boolean validNmeaLine( String line )
	{
		try {
			if ( line.length() < 4 ) return false;
			int stop = line.lastIndexOf( '*' );
			int c = line.charAt( 1 );
			for ( int i = 2; i < stop; i++ )
				c = c ^ line.charAt( i );
			int correct = Integer.parseInt( line.substring( stop + 1 ), 16 );
			return ( c == correct );
		}
		catch ( Exception ex ) {}
		return false;
	}
	
	private void notify(GpsPosition position)
	{
		try
		{
			// Work out how far this new position has moved from the last one reported.
			double distance_moved = 1000000.0; 
			if ( officialPosition != null )
			{
				distance_moved = officialPosition.distance(position);
			}

			UnitDataTransmissionScheduler.queueDataForSending(new UnitPositionDatum(position, distance_moved));
			if ( gpsDebug ) Log.info( LOG_ID, "Set current position to: " + position );
			
			// Updated even if queueing fails, because queueDataForSending catches its own errors.
			officialPosition = position;
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/** Turns the sign panel compass's raw readings into a bearing and a fold angle. */
	public final UnitCompassParser compassGatherer = new UnitCompassParser();

	private volatile String latestCompassOctant = "N/A";
	private volatile int latestCompassFoldAngle = 0;
	private volatile boolean haveCompassFoldAngle = false;

	/**
	 * One accelerometer and magnetometer reading from the sign panel compass.  While an install
	 * calibration runs the reading goes to it; otherwise it gives the current heading and fold.
	 */
	public void compassRawAxisData(double ax, double ay, double az, double mx, double my, double mz)
	{
		if (compassGatherer.isCalibrating) {
			compassGatherer.calculateInstall(ax, ay, az, mx, my, mz);
			return;
		}
		if (!compassGatherer.isCalibrated()) {
			latestCompassOctant = "Calibration Required";
			return;
		}
		double bearing = compassGatherer.calculateBearing(ax, ay, az, mx, my, mz);
		setCompassData((int)(bearing * 100));
		latestCompassOctant = compassGatherer.bearingToOctant(bearing);
		latestCompassFoldAngle = compassGatherer.getFoldAngle();
		haveCompassFoldAngle = true;
	}

	/** The sign panel compass's calibration: {minX, maxX, minY, maxY, minZ, maxZ}. */
	public void compassRawCalibrationData(double[] values)
	{
		compassGatherer.computeCallibration(values);
	}

	/** The octant name ("N", "NE", ...) of a compass bearing in degrees. */
	public static String bearingToOctant(int bearing)
	{
		return UnitCompassParser.bearingToOctant(bearing);
	}

	public String getLatestCompassOctant()
	{
		return latestCompassOctant;
	}

	public String getLatestCompassFoldAngle()
	{
		return haveCompassFoldAngle ? Integer.toString(latestCompassFoldAngle) : "N/A";
	}

	/** @return the heading in degrees, 361 when there is none, -1 before any reading. */
	public int getCompassData()
	{
		return signPanelCompassData;
	}

	/** @return the sign panel's fold angle in degrees (0 before any reading). */
	public int getCompassFoldAngle()
	{
		return latestCompassFoldAngle;
	}

	public void setCompassData(int reading)
	{
		if (reading < 0) {
			signPanelCompassData = 361;
		}
		else {
			// Readings of 0 or more are divided by 100 with integer division; for example, 12345
			// becomes 123.
			signPanelCompassData = reading / 100;
		}
	}
	
	public String readCompassData()
	{
		if(signPanelCompassData!=-1)
		{
			return Integer.toString(signPanelCompassData);
		}
		
		FileInputStream in = null;
		boolean locked = false;
		try
		{
			// The lock file acts as a mutex with whatever writes compassFile. If it already
			// exists, an empty string is returned.
			if(!compassLockFile.createNewFile())
			{
				return "";
			}
		
			locked = true;
			in = new FileInputStream(compassFile);
		
			int len = (int)compassFile.length();
			byte[] contents = new byte[len];
			int count = 0;
			int ret = 0;
			// If read() returns -1, count drops by one and the loop stops, so the returned string
			// may end in zero bytes. If the file grows, only the first len bytes are read.
			while(count < len && ret != -1)
			{
				ret = in.read(contents,count,(len-count));
				count += ret;
			}
			return new String(contents, "US-ASCII");
		}
		catch(Exception ex)
		{
			// eat it
			compassLockFile.delete();
			return "";
		}
		finally
		{
			try
			{
				if(in != null)
				{
					in.close();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(locked)
			{
				compassLockFile.delete();
			}
		}
	}
	
	public GpsPosition getOfficialPosition()
	{
		return officialPosition;
	}
	
	@Deprecated
	public static String readGpsData() 
	{
		if(officialPosition != null)
			return officialPosition.toOldInfoVariableFormat();
		else
			return "90000001, 180000001, 0"; // Invalid location
	}

	public int getLinesReadCount() {
		return linesReadCount;
	}
	
	public int getPositionsCount() {
		return positionCount;
	}
	
	public String getLastLine() {
		// Returns "null => null" before any position line has been accepted.
		return lastLine + " => " + lastReadPosition;
	}
	
	public GpsSatelliteData getSatelliteSignalInfo() {
		return satelliteInfo;
	}
	
	public void setGpsDebug( boolean on )
	{
		gpsDebug = on;
	}
}
