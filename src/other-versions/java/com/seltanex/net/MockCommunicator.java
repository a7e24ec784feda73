/*
 * Simulates a message-board unit. Each request method either answers at once by calling the
 * matching invoke callback with fixed or stored values, or only logs the call. The constructor
 * seeds the status fields that those answers use. When the unit id lacks "Mock", it reads saved
 * transient data and a position through the Morphia datastore; otherwise it makes random or fixed
 * values. getPosition resolves a location from a manual file, then a shared fixed point, then a
 * random point. The log methods write to the ConnectionLog once setConnectionLog has supplied one;
 * before that, they print to standard output only when the debug flag is set and a marker file
 * exists.
 */
package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.AssetTransientData;
import com.seltanex.solarnet.MessageBoardInfo;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.solarnet.UnitPosition;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import org.snmp4j.smi.Integer32;

public class MockCommunicator extends MessageBoardCommunicator
{
	private static final String LOG_ID = "MockCommunicator";
	/**
	 * Set by the constructor when the unit id contains "SameGps"; getPosition then returns the
	 * shared pos field instead of a random point.
	 */
	private boolean copyGpsPosition = false;
	/**
	 * The one instance returned to every "SameGps" unit that has no manual file entry, so all such
	 * units share it.
	 */
	GpsPosition pos = new GpsPosition(40.95, -76.95, 0);
	
	/**
	 * Assigned only through setConnectionLog; while it is null, logging falls back to the debug
	 * console path.
	 */
	public ConnectionLog connectionLog;
	public PrintWriter writer;
	
	protected UnitData unitData;
	
	/**
	 * Status values seeded once by the constructor and reported back by the matching request
	 * methods; only requestBatteryVoltage changes one of them later.
	 */
	String nowPlaying;
	double voltage;
	long runtime;
	int photocell;
	long uptime;
	double temperature;
	GpsPosition position;
	

	/**
	 * True when the unit id does not contain "Mock"; such units take their starting values from
	 * the datastore.
	 */
	boolean mockProductionUnit = false;
	boolean connected = false;
	@SuppressWarnings("unused")
	boolean asynchronousBatteryVoltage = false;
	boolean asynchronousDisplayNotification = false;
	boolean supportsBatteryHistory = true;

	/**
	 * Existence of this file is checked on every log call and gates console output when no
	 * connection log is set.
	 */
	private static final File CASEYS_CONDITIONAL_TEST_FILE = new File("/home/devuser/conditional_test_file.txt");

	public MockCommunicator(Organization org, UnitData unit, CommunicatorPreferences preferences)
	{
		this.unitData = unit;
		if(unit.id.contains("SameGps")) copyGpsPosition = true;
		if(!unit.id.contains("Mock")) mockProductionUnit = true;
		
		
		//Get the data that should be in the data base and use it to fill in our mock data
		if(mockProductionUnit == true)
		{	
			// Expects a MessageBoardInfo whose name equals unit.id; its id as a hex string keys
			// both the transient data and the position lookups that follow.
			MessageBoardInfo mb = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("name", unit.id).get();
			String id  = mb.id.toHexString();
			AssetTransientData atd = SolarNetServer.getMorphiaDS().createQuery(AssetTransientData.class).filter("id =", id).get();
			
			if(atd != null)
			{
				voltage = atd.batteryVoltage;
				uptime = atd.uptime;
				temperature = atd.temperatureFahrenheit;
				photocell = atd.photocell;
				runtime = atd.runtime;
				// Only the first entry of the stored nowPlaying array is used.
				nowPlaying = atd.nowPlaying[0];
			}
			else
			{
				//So this just means there isn't any data in the database but that's fine we don't really care. This is mock anyhow.
				nowPlaying = "SmartZone";
				//Random value between 10 and 12
				java.util.Random r = new java.util.Random();
				// nextDouble is in [0, 1), so voltage lands in [10, 12); for example 0.25 gives
				// 10.5.
				voltage = 10 + (r.nextDouble() * 2);	
				// A runtime of -1 is what requestRuntime reports when nothing is stored.
				runtime = -1;
				photocell = 0;
				uptime = 0;
				temperature = 98.6;
			}
			//Get the position
			UnitPosition data = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class).filter("unitID =", id).get();
			if(data != null)
			{
				position = data.position;
				// A stored record without a position gives a default GpsPosition rather than going
				// through getPosition.
				if(position == null) position = new GpsPosition();
			}
			else
			{
				// No stored position record, so the position is resolved from the file, the shared
				// point or a random point.
				position = this.getPosition();
			}
		}
		else
		{
			// Non-production mock units start by showing one entry from the messages list.
			nowPlaying = this.getRandomMessageString();
			//Random value between 10 and 12
			java.util.Random r = new java.util.Random();
			voltage = 10 + (r.nextDouble() * 2);
			
			runtime = -1;
			photocell = 0;
			uptime = 0;
			temperature = 98.6;
	
			position = this.getPosition();
		}

		
		// Runs after every field is seeded, so listeners get the "Normal" status (code 0) at
		// construction time.
		connected = true;
		invokeStatusDescription("Normal", 0);
	}
	
	@Override
	public boolean isConnected() { 
		// Reports true no matter what the connected field holds or whether disconnect was called.
		return true;
	}

	@Override
	public void connect(NetworkConnectClient client, PasswordFetcher passwordProvider) throws IOException
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void disconnect()
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestConfigurationVariable(String id) throws IOException
	{
		logInfo("***METHOD CALL*** id is "+id);
		// Unrecognised ids fall through to the final else and are answered with an empty string,
		// so every request gets a callback.
		String value = "";
		
		// Each "MULTI ..." id and its "Default ..." counterpart map to the same value.
		if (id.equals("MULTI Page On Time") || id.equals("Default Page On Time")) {
			value = "30";
		} else if (id.equals("MULTI Page Off Time") || id.equals("Default Page Off Time")) {
			value = "0";
		} else if (id.equals("MULTI Font") || id.equals("Default Font")) {
			value = "1";
		} else if (id.equals("MULTI Justification Line") || id.equals("Default Line Justification")) {
			value = "3";
		} else if (id.equals("MULTI Justification Page") || id.equals("Default Page Justification")) {
			value = "3";
		} else if (id.equals("Module Row Count")) {
			value = "1";
		} else if (id.equals("Modules Per Row")) {
			value = "1";
		} else if (id.equals("Compass Reading")) {
			value = "N/A";
		} else if (id.equals("Can Upgrade FPGA")) {
			value = "false";
		} else if (id.equals("EMS Data Available")) {
			value = "false";
		} else if (id.equals("Display Intensity Override")) {
			value="-1";
		} else if (id.equals("Scrolling Enabled")) {
			value = "true";
		} else if (id.equals("Power Source")) {
			value = "Virtual";
		} else if (id.equals("Request Pixel Failure Data Available")) {
			value = "false";
		} else if (id.equals("Modules Can Do Pixel Failure Detection")) {
			value = "false";
		} else if (id.equals("Incremental Pixel Failure Detection Mode")) {
			value = "off";
		} else if (id.equals("Manufacturer")) {
			value = "SolarTech";
		} else if (id.equals("Model")) {
			value = "TRAFIX";
		} else if (id.equals("Version")) {
			value = "TRAFIX3";
		} else if (id.equals("Sign Type")) {
			value = "Changeable Message Sign";
		} else if (id.equals("Sign Access")) {
			value = "Unknown";
		} else if (id.equals("Default Background Color")) {
			value = "0";
		} else if (id.equals("Default Foreground Color")) {
			value = "9";
		} else if (id.equals("Default Flash On Time")) {
			value = "0";
		} else if (id.equals("Default Flash Off Time")) {
			value = "0";
		} else if (id.equals("Font Info")) {
			// Font numbers 1 through 10, separated by "::::".
			value = "1::::2::::3::::4::::5::::6::::7::::8::::9::::10";
		} else if (id.equals("NTCIP Library Cache Update Time")) {
			value = "";
		} else if (id.startsWith("NTCIP-default-change")) {
			value = "success";
		} else {
			value = "";
		}
		
		
		// The answer is delivered through the callback before this method returns, so listeners
		// see it on the caller's thread.
		invokeConfigurationVariable(id, value);
		logInfo("Responded to a request for "+id+" by invoking with: "+value);
	}

	@Override
	public void requestPhotocellLevel() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokePhotocellReading(photocell);
	}
	
	@Override
	public void requestRuntime() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeRuntime(runtime);
	}

	@Override
	public void requestListOfLibraries() throws IOException
	{
		logInfo("***METHOD CALL***");
		String[] libraries = new String[] { "Working", "Fixed" };
		invokeListOfLibraries(libraries);
	}

	@Override
	public void requestSources() throws IOException
	{
		logInfo("***METHOD CALL***");
		// Reports "Test" here, while requestBatteryVoltage and the "Power Source" configuration
		// answer report "Virtual".
		invokeConfigurationVariable("Power Source", "Test");
	}

	@Override
	public UnitData getUnitData()
	{
		logInfo("***METHOD CALL***");
		return this.unitData;
	}

	@Override
	public void requestLibraryList(String libraryName) throws IOException
	{
		logInfo("***METHOD CALL***: ("+libraryName+")");
		String[] messageList = new String[] {"message1","message2","message3","message4","message5","message6"};
		// A null, empty or "NTCIP Cached" name is answered under "Working"; any other name is
		// echoed back. Every library gets the same six message names.
		if(libraryName == null || libraryName.equals("NTCIP Cached") || libraryName.equals(""))
		{
			invokeMessageList("Working", messageList );
		}
		else
			this.invokeMessageList(libraryName, messageList );
		
	}

	@Override
	public void dispose()
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestBaseNtcipUnitData()
	{
		logInfo("MessageBoard requesting to verify base NTCIP unit data.");
		invokeBaseNtcipUnitData("SolarTech", "TRAFIX", "TRAFIX3");
	}

	@Override
	public void requestSoftwareVersion()
	{
		logInfo("***METHOD CALL***");
		invokeConfigurationVariable("Software Version", "TRAFIX3");
	}

	@Override
	public void requestUnitID()
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestMessageBoardType()
	{
		logInfo("***METHOD CALL***");
		invokeMessageBoardType("fullmatrix", 0, 0);
	}

	@Override
	public void requestCharacterCells()
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void confirmLibraryCache()
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void resetConnectionWatchdog(int timeout)
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestPosition()
	{
		logInfo("***METHOD CALL***");
		invokePosition(this.position);
	}

	@Override
	public void requestDisplayParameters()
	{
		logInfo("***METHOD CALL***");
		int boardIndex = 0;
		// Fixed geometry of 48 by 27 pixels on board 0, with a frame delay of 100 and one bit per
		// pixel and per colour.
		int boardWidth = 48;
		int boardHeight = 27;
		int frameDelay = 100;
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
	}

	@Override
	public void requestCurrentlyDisplayingMessage(int which)
	{
		logInfo("***METHOD CALL***");
		// The which argument is ignored; board 0 is reported with nowPlaying as both the MULTI
		// text and the title.
		invokeNowPlaying(0,new Message(new MultiString(nowPlaying), nowPlaying, 255));
	}

	@Override
	public void requestBatteryVoltage()
	{
		logInfo("***METHOD CALL***");
		// Only an exact zero, for example a stored battery voltage of 0, is replaced. The random
		// value is kept in the field, so later calls repeat it.
		if(voltage == 0) {
			//Random value between 10 and 12
			java.util.Random r = new java.util.Random();
			voltage = 10 + (r.nextDouble() * 2);
		}
		
		invokeBatteryVoltage(voltage);
		invokeConfigurationVariable("Power Source", "Virtual");
		// Energy data carries the battery voltage with every other figure at 0.
		invokeEnergyData(voltage, 0, 0, 0);
	}
	
	@Override
	public void requestBatteryHistory(long date) throws IOException 
	{
		logInfo("***METHOD CALL***");
		// The same four readings are returned whatever date is passed.
		double history[] = {12.0, 11.4, 11.8, 11.7};
		invokeBatteryHistory(history);
	}

	@Override
	public void requestOperatingStatus(int which) throws IOException
	{
		logInfo("***METHOD CALL***: ("+which+")");
		invokeOperationStatus(0, 0);
	}

	@Override
	public void requestTemperature() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeTemperature(temperature);
	}

	@Override
	public void requestUptime() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeUptime(uptime);
	}

	@Override
	public void requestMULTIFont() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeDefaultMULTIFontNumber(1);
	}

	@Override
	public void requestNtcipCommunityString() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeNtcipCommunityString("");
	}

	@Override
	public void requestOverrideMessage(int which) throws IOException 
	{
		logInfo("***METHOD CALL***: ("+which+")");
		// The override title is always reported as empty for the given index.
		invokeOverrideMessage(which, "");
	}
	
	/**
	 * Reads parts[1] and parts[2] as latitude and longitude with altitude 0; for example "Unit7
	 * 41.2 -76.5" gives 41.2, -76.5. parseDouble failures and short arrays throw before the try
	 * block, so they reach the caller. Only a failure while building the GpsPosition is logged,
	 * and then null is returned.
	 */
	public GpsPosition position(String[] in) {
		String unitID = in[0];
		double lat = Double.parseDouble(in[1]);
		double lon = Double.parseDouble(in[2]);
		try {
			return new GpsPosition(
					new GpsPosition(lat, lon, 0)
					);
		} catch (Exception e) {
			logInfo("Couldn't update the GPS position for "+unitID);
		}
		return null;
	}
	/**
	 * Resolves a position in three steps: the first parsable line of the manual GPS file naming this
	 * unit, then the fixed pos field when the unit id contains "SameGps", then a random point.
	 */
	public GpsPosition getPosition()
	{
		// Relative path, resolved against the process working directory. A missing file is caught
		// by the outer catch and resolution moves on to the next step.
		try (BufferedReader br = new BufferedReader(new FileReader("smartzone_demo_units/manual_gps_positions"))) {
			String line;
			GpsPosition position = null;
			// Lines are expected as "unitID lat lon", split on single spaces. The first line that
			// parses and names this unit's id wins. Comment lines starting with "#" and empty
			// lines are skipped.
			while ((line = br.readLine()) != null) {
				try {
					if(line.startsWith("#") || line.isEmpty()) continue;
					// Splitting on a single space means doubled spaces leave empty tokens. For
					// example "U1  41.2 -76.5" puts "" in parts[1], parseDouble throws, and the
					// line is logged and skipped.
					String[] parts = line.split(" ");
					if (!parts[0].equals(unitData.id)) continue;
					GpsPosition pos = position(parts);
					if (pos != null) {
						position = pos;
						break;
					}
				} catch (Exception e) {
					// A bad line is logged and skipped without stopping the scan, so a later line
					// for the same unit can still match.
					logInfo("Error processing " + line + ": " + e.getMessage());
				}
			}
			// Falls through when no line matched; the reader is closed by try-with-resources
			// either way.
			if (position != null) return position;
		} catch (Exception e) {
			logInfo("Error reading the manual GPS position file.");
		}
		
		if(copyGpsPosition == true) {
			return pos;
		}
		try {
			// Latitude is drawn from [40.95, 42.0) and floored to 6 decimals, for example
			// 41.1234567 becomes 41.123456. FLOOR rounds toward negative infinity, so a longitude
			// of -76.1234567 becomes -76.123457.
			double randLat = BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble(40.95, 42.0)).setScale(6, RoundingMode.FLOOR).doubleValue();
			double randLon = BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble(-77.0, -75.95)).setScale(6, RoundingMode.FLOOR).doubleValue();
			
			return new GpsPosition(
					new GpsPosition(randLat,randLon,0)
					);
		} catch (Exception e) {
			// If building the random position throws, the error is logged and a position of 0, 0,
			// 0 is returned instead.
			Log.error(LOG_ID, e);
			return new GpsPosition(
					new GpsPosition(0,0,0)
					);
		}
	}
	/**
	 * Source of the starting nowPlaying text for non-production mock units; "[Blank]" appears
	 * three times, which makes it more likely to be picked.
	 */
	String messages[] = new String[] {"CAUTION", "BICYCLES CAN USE FULL LANE ON ANY STREET ANYWHERE IT'S THE LAW", "ROAD WORK AHEAD USE CAUTION", "THEME PARK PKG FULL USE LOT NEXT LEFT", "CAUTION CAUTION CAUTION", 
	"A \"Double Quote\" message ", "RIGHT LANE CLOSED MERGE INTO LEFT LANE", "[Blank]", "[Blank]", "[Blank]","Example Message with \"Double Quote\" Character"};
	
	private String getRandomMessageString()
	{
		String message = messages[ThreadLocalRandom.current().nextInt(0, messages.length - 1)];
		return message.toString();
	}
	
	String generateRandomWord(int minLength, int maxLength) {
		try {
			java.util.Random r = new java.util.Random();
			// The length is drawn from [minLength, maxLength), so (3, 6) gives 3, 4 or 5. If
			// minLength is not less than maxLength, nextInt throws, and the catch returns "nope".
			int wordLength = ThreadLocalRandom.current().nextInt(minLength, maxLength);
			StringBuilder sb = new StringBuilder(wordLength);
			for (int i = 0; i < wordLength; i++) {
				char tmp = (char) ('a' + r.nextInt('z' - 'a')); // use lowercase characters
				sb.append(tmp);
			}
			return sb.toString();
		} catch (Exception e) {
			Log.error(LOG_ID, e);
			return "nope";
		}
	}

	@Override
	public Sequence getMessage(String libraryName, String messageTitle)
	{
		logInfo("***METHOD CALL***");
		// Both arguments are ignored; the current nowPlaying text is returned as both the MULTI
		// text and the title.
		return new Message(new MultiString(nowPlaying), nowPlaying, 255);
	}
	@Override
	public void requestMessage(String libraryName, String messageName)
	{
		logInfo("***METHOD CALL***");
		// The same message is reported twice, under "Working" and under an empty library name,
		// whatever names were requested.
		invokeMessage("Working", new Message(new MultiString(nowPlaying), nowPlaying, 255));
		invokeMessage("", new Message(new MultiString(nowPlaying), nowPlaying, 255));
	}

	@Override
	public long getTimeOfLastTraffic()
	{
		logInfo("***METHOD CALL***");
		// nanoTime has no fixed origin, so this value is only meaningful against other nanoTime
		// readings; traffic always appears 5000 ns old.
		return System.nanoTime() - 5000;
	}

	@Override
	public long getTimeofLastReceivedTraffic() 
	{
		logInfo("***METHOD CALL***");
		return System.nanoTime() - 5000;
	}

	@Override
	public long getTimeOfLastSentTraffic() 
	{
		logInfo("***METHOD CALL***");
		return System.nanoTime() - 5000;
	}

	@Override
	public void setMessageCache(MessageCache m) 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	protected void setCapabilityFlags() 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void getInitialData() throws IOException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestPhotocellLimits() throws IOException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestLifetimeRuntime() throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeLifetimeRuntime(0);
	}

	@Override
	public void requestProjectedRuntime() throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeProjectedRuntime(0);
	}

	@Override
	public void requestFontList(int outOfDateLimit) throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeFontList(new String[] { "Font1", "Font2" });
	}

	@Override
	public void putMessage(String libraryName, Sequence message) throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException 
	{
		logInfo("***METHOD CALL***");
		// The message is echoed back as if read from the unit but is not stored, so getMessage and
		// requestMessage still return nowPlaying.
		invokeMessage(libraryName, message);
	}

	@Override
	public void deleteMessage(String libraryName, String messageName) throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeMessageDeleted(libraryName, messageName);
	}

	@Override
	public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException 
	{
		logInfo("***METHOD CALL***");
		// Listeners see the new title and message as playing, but the nowPlaying field is
		// unchanged, so requestCurrentlyDisplayingMessage still reports the earlier text.
		invokeDefaultMessage(which, message.getTitle());
		invokeNowPlaying(which, message);
	}

	@Override
	public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException
	{
		logInfo("***METHOD CALL***");
		// Same as setDefaultMessage, but the title is reported as the override for the given
		// index.
		invokeOverrideMessage(which, message.getTitle());
		invokeNowPlaying(which, message);
		
	}

	@Override
	public void setArrowPattern(int pattern) throws IOException, ActionFailedException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestCurrentTime() throws IOException 
	{
		logInfo("***METHOD CALL***");
		// Uses the first id in the array from TimeZone.getAvailableIDs, not the JVM default zone.
		invokeCurrentTime(System.currentTimeMillis(), TimeZone.getTimeZone(TimeZone.getAvailableIDs()[0]));
	}

	@Override
	public void requestFlashingBeaconsStatus(int outOfDateLimit) throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeFlashingBeaconsOn(true);
	}

	@Override
	public void setTime(long time, TimeZone timeZone) throws IOException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestFontsDigest() throws IOException
	{
		logInfo("***METHOD CALL***");
		// Listeners receive null for the font digest, descriptions, font data, pixel failure
		// report and connection status, so they must accept null.
		invokeFontsDigest(null);
		
	}

	@Override
	public void requestFontsDescription(boolean ntcipOnly) throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeFontsDescription(null);
	}

	@Override
	public void requestFontsDescription() throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeFontsDescription(null);
	}

	@Override
	public void requestFont(FontDescriptionBlock description) throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokeFont(null);
	}

	@Override
	public void requestPixelFailureReport() throws IOException 
	{
		logInfo("***METHOD CALL***");
		invokePixelFailureReport(null);
	}

	@Override
	public void requestEnergyReport(boolean batteryVolts,boolean batteryWatts,
									boolean solarVolts, boolean solarWatts, 
									int limit, int coalesceCount) throws IOException
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void beginRequestBlock() 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void endRequestBlock() 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestDefaultMessage(int boardIndex) throws IOException
	{
		logInfo("***METHOD CALL***");
		// The pretty text of nowPlaying is reported for board 0 whatever boardIndex is passed.
		String s = new MultiString(nowPlaying).getPrettyText();
		invokeDefaultMessage(0, s);
	}

	@Override
	public void requestScheduleList(int boardIndex) throws IOException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void insertSchedule(int boardIndex, Schedule s) throws IOException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void removeSchedule(int boardIndex, Schedule s) throws IOException 
	{
		logInfo("***METHOD CALL***");
		
	}

	@Override
	public void requestReconnection() throws IOException
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public boolean usingScheduling() 
	{
		logInfo("***METHOD CALL***");
		return false;
	}

	@Override
	public InfoFileManagementPacket manageFile(InfoFileManagementPacket p) throws IOException
	{
		logInfo("***METHOD CALL***");
		// Returns null, so callers of manageFile, getLibraryList and getLibrarian must handle a
		// null result.
		return null;
	}

	@Override
	public String[] getLibraryList(String libraryName) 
	{
		logInfo("***METHOD CALL***");
		return null;
	}

	@Override
	public void requestArrowPattern() throws IOException
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void requestArrowBoardIntensityControl() throws IOException 
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void setFontList(String font_set) throws IOException 
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void rebootUnit() throws IOException 
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public boolean setCommunicationPassword(byte[] secret) throws IOException 
	{
		logInfo("***METHOD CALL***");
		// Reports that the password was not set; the secret is not used.
		return false;
	}

	@Override
	public void requestNtcipStatus() throws IOException
	{
		logInfo("***METHOD CALL***");
		invokeNtcipStatus(true);
	}

	@Override
	public LibrarianProtocol getLibrarian() 
	{
		logInfo("***METHOD CALL***");
		return null;
	}

	@Override
	public void upgradeUnit(byte[] data) throws IOException 
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void requestConnectionStatus() 
	{
		logInfo("***METHOD CALL***");
		invokeConnectionStatus(null);
	}

	@Override
	public void verifyConnectionStatus() 
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void setUniqueID(long id) throws IOException
	{
		logInfo("***METHOD CALL***");
	}

	@Override
	public void setConnectionLog(ConnectionLog log)
	{
		// A null log is ignored and any earlier log and writer are kept.
		if(log != null)
		{
			this.connectionLog = log;
			writer = log.getPrintWriter();
		}
	}
	
	public void logInfo(String info)
	{
		// Precedence: the connection log first; otherwise console output only when debug is on and
		// the marker file exists; otherwise nothing.
		if(connectionLog != null)
		{
			// Width 1 in "%1s" only sets a minimum width, so the text is never cut.
			connectionLog.log("%1s", info);
		}
		else if(debug)
		{
			if(CASEYS_CONDITIONAL_TEST_FILE.exists())
			{
					System.out.println(info);
			}
		}
	}
	
	public void logException(String description, Throwable e)
	{
		if(connectionLog != null)
		{
			// The message and the formatted stack trace are written as two separate entries.
			connectionLog.log("EXCEPTION %1s: %2s", description, e);
			connectionLog.log("Stack trace: %1s", Utilities.formatStackTrace(e.getStackTrace()));
		}
		else if(debug)
		{
			if(CASEYS_CONDITIONAL_TEST_FILE.exists())
			{
				System.out.println("ERROR: "+description);
				System.out.println(Utilities.formatStackTrace(e.getStackTrace()));
			}
		}
	}
	
	public void logError(String description)
	{
		if(connectionLog != null)
		{
			connectionLog.log("ERROR: %1s",  description);
		}
		else if(debug)
		{
			if(CASEYS_CONDITIONAL_TEST_FILE.exists())
			{
					System.out.println("ERROR: "+description);
			}
		}
	}
	
	public void logPacket(int type, String packet)
	{
		String typestring;
		
		// Type 1 is labelled RESPONSE; every other value, including 0 and negative values, is
		// labelled REQUEST.
		switch(type)
		{
		case 1:
			typestring = "RESPONSE";
			break;
		default:
			typestring = "REQUEST";
			break;
		}
		
		// The request id shown in packet logs is always 0.
		Integer32 reqId = new Integer32(0);
		if(connectionLog != null)
			connectionLog.log("  %1s PACKET[%2s]: %3s", typestring, reqId, packet);
		else if(debug)
		{
			if(CASEYS_CONDITIONAL_TEST_FILE.exists())
				System.out.println("  "+typestring+" PACKET["+reqId+"]: "+packet);
		}
	}
}
