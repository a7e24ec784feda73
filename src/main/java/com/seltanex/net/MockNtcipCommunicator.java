/*
 * Stands in for a networked NTCIP sign communicator by answering requests with fixed or randomly
 * generated data instead of talking to a device. Most request methods log the call and pass a
 * numeric task type to requestIn. requestIn runs a switch on a background thread and returns the
 * answer through the inherited invoke callbacks. A few request methods call those callbacks
 * directly on the caller's thread. The shown message text lives in currentMULTI, picked at random
 * when the object is built, while connect, disconnect and several other overrides do nothing.
 */
package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.ntcip.NtcipBoardDefaultInfoProvider;
import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Simulates some of the functionality of an NtcipCommunicator for
 * testing purposes.
 *
 */
public class MockNtcipCommunicator extends NtcipCommunicator
{

	/**
	 * Tag passed to Log for every message this class writes through Log directly.
	 */
	private static final String LOG_ID = "MockNtcipCommunicator";

	/**
	 * If true this instance will always report the initial GpsPosition from
	 * {@link MockNtcipCommunicator#pos}.
	 */
	private boolean copyGpsPosition = false;

	/**
	 * When copyGpsPosition is set to true, this position will be reported by the
	 * mock NTCIP Communicator.
	 */
	GpsPosition pos = new GpsPosition(40.95, -76.95, 0);


	/**
	 * Field initializers run after super returns and before this body, so setting copyGpsPosition
	 * here is not overwritten; for example a unit id of "Unit-SameGps-2" makes getPosition return
	 * the fixed pos.
	 */
	public MockNtcipCommunicator(
			VpnPiercerOrganization org,
			UnitData unit,
			CommunicatorPreferences preferences,
			NtcipBoardDefaultInfoProvider boardDefaultInfo)
	{
		super(org, unit, preferences, boardDefaultInfo);
		Log.info(LOG_ID, "Mocking an NTCIP Communicator");
		Log.info(LOG_ID, "unit name is " + unit.id);

		if (unit.id.contains("SameGps"))
		{
			copyGpsPosition = true;
		}

	}


	boolean connected = true;

	@Override
	public boolean isConnected()
	{
		// always connected
		return true;
	}

	@Override
	public void connect(NetworkConnectClient connectClient,
			PasswordFetcher passwordFetcher) throws IOException
	{
		// nothing to do.

	}

	@Override
	public void disconnect()
	{
		// nothing to do.

	}

	/**
	 * Pretend this Communicator is doing stuff.
	 *
	 * @param task_type
	 * 	an integer identifying the type of request.
	 * @param task_args
	 * 	zero or more arguments to be passed to the task. The
	 *                  number and type of arguments will differ depending on the
	 *                  type of task being performed.
	 */
	@Override
	public void requestIn(int task_type, Object... task_args)
	{
		// Each call builds its own single-thread executor, so requestIn returns before the answer
		// is sent, and answers to separate calls may run at the same time and arrive in any order.
		ExecutorService executor = Executors.newSingleThreadExecutor();

		executor.submit(() -> {
			try {
				// Only types 0 to 10, 12, 13, 14, 18, 20 and 21 have a case; any other type
				// produces no callback at all.
				switch(task_type)
				{
					case 0:
						// battery voltage
						double volts = 9.00*100;
						invokeBatteryVoltage(volts/100);

						invokeConfigurationVariable("Power Source","Virtual");

						break;

					case 1:
						// configuration variable
						String value = "";

						// Types 1 and 3 need at least one argument, whose toString gives the
						// variable or library name.
						String id = task_args[0].toString();

						// Each known name maps to a fixed text value, and the MULTI and Default
						// spellings of the same setting share one value.
						if (id.equals("MULTI Page On Time") || id.equals("Default Page On Time"))
						{
							value = "30";
						}
						else if (id.equals("MULTI Page Off Time") || id.equals("Default Page Off Time"))
						{
							value = "0";
						}
						else if (id.equals("MULTI Font") || id.equals("Default Font"))
						{
							value = "1";
						}
						else if (id.equals("MULTI Justification Line") || id.equals("Default Line Justification"))
						{
							value = "3";
						}
						else if (id.equals("MULTI Justification Page") || id.equals("Default Page Justification"))
						{
							value =  "3";
						}
						else if (id.equals("Module Row Count"))
						{
							value =  "1";
						}
						else if (id.equals("Modules Per Row"))
						{
							value =  "1";
						}
						else if (id.equals("Compass Reading"))
						{
							value =  "N/A";
						}
						else if (id.equals("Can Upgrade FPGA"))
						{
							value =  "false";
						}
						else if (id.equals("EMS Data Available"))
						{
							value =  "false";
						}
						else if (id.equals("Display Intensity Override"))
						{
							value = "-1";
						}
						else if (id.equals("Scrolling Enabled"))
						{
							value =  "true";
						}
						else if (id.equals("Power Source"))
						{
							value =  "Virtual";
						}
						else if(id.equals("Request Pixel Failure Data Available")) {
							value = "false";
						}
						else if (id.equals("Modules Can Do Pixel Failure Detection")) {
							value = "false";
						}
						else if (id.equals("Incremental Pixel Failure Detection Mode")) {
							value = "off";
						}
						else if (id.equals("Manufacturer")) {
							value =  "SolarTech";
						}
						else if (id.equals("Model")) {
							value =  "TRAFIX";
						}
						else if (id.equals("Version")) {
							value =  "TRAFIX3";
						}
						else if (id.equals("Sign Type")) {
							value =  "Changeable Message Sign";
						}
						else if (id.equals("Sign Access")) {
							value =  "Unknown";
						}
						else if (id.equals("Default Background Color")) {
							value =  "0";
						}
						else if (id.equals("Default Foreground Color")) {
							value =  "9";
						}
						else if (id.equals("Default Flash On Time")) {
							value =  "0";
						}
						else if (id.equals("Default Flash Off Time")) {
							value =  "0";
						}
						else if (id.equals("Font Info")) {
							value =  "1::::2::::3::::4::::5::::6::::7::::8::::9::::10";
						}
						else if (id.equals("NTCIP Library Cache Update Time"))
						{
							// Reports the inherited ntcip_library_last_updated_time as decimal
							// text.
							value = ntcip_library_last_updated_time+"";
						}
						else if (id.startsWith("NTCIP-default-change"))
						{
							// Always report default changes as successful.
							value = "success";
						}
						else
						{
							// Unknown names are still answered, with an empty value, so every type
							// 1 request gets a callback.
							value = "";
						}

						invokeConfigurationVariable(id, value);
						logInfo("Responded to a request for " + id + " by invoking with: " + value);

						break;

					case 2:
						// currently displaying message
						currentMULTI = getRandomMessageString();

						// Type 2 replaces currentMULTI, and cases 4 and 18 plus getMessage and
						// requestMessage read it; before any type 2 request they see the initial message.
						invokeNowPlaying(0,new Message(currentMULTI, currentMULTI.getTitle(), 255));

						break;

					case 3:
						// library list
						String libraryName = task_args[0].toString();

						String[] libList = { "message1", "message2", "message3", "message4", "message5",
								"message6" };

						// "NTCIP Cached" and the empty name are answered as the "Working" library,
						// while any other name is echoed back, always with the same six message
						// titles.
						if(libraryName.equals("NTCIP Cached") || libraryName.equals("") || libraryName == null)
						{
							invokeMessageList("Working",libList);
						}
						else
						{

							invokeMessageList(libraryName, libList);
						}

						break;

					case 4:
						// message
						invokeMessage("Working",new Message(currentMULTI, currentMULTI.getTitle(), 255));
						invokeMessage("",new Message(currentMULTI, currentMULTI.getTitle(), 255));
						break;

					case 5:
						// operating status
						invokeOperationStatus(0,4);
						break;

					case 6:
						// position
						invokePosition(getPosition());
						break;

					case 7:
						// photocell level
						invokePhotocellReading(0);
						break;

					case 8:
						// temperature
						invokeTemperature(98.6);
						break;

					case 9:
						// uptime
						invokeUptime(0);
						break;

					case 10:
						// sign description
						int boardIndex = 0;
						// Describes board 0 as 48 by 27 pixels with one bit per pixel and per
						// color.
						int boardWidth = 48;
						int boardHeight = 27;
						int frameDelay = 100;
						int bitsPerPixel = 1;
						int bitsPerColor = 1;
						invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
						break;

					case 12:
						// default MULTI font
						invokeDefaultMULTIFontNumber(1);
						break;

					case 13:
						// current time
						invokeCurrentTime(System.currentTimeMillis(), TimeZone.getTimeZone(TimeZone.getAvailableIDs()[0]));

						break;

					case 14:
						// flashing beacons
						invokeFlashingBeaconsOn(true);
						break;

					case 18:
						// default message
						String currentMessage = new MultiString(currentMULTI).getPrettyText();

						invokeDefaultMessage(0,currentMessage);

						break;

					case 20:
						// base NTCIP unit data
						invokeBaseNtcipUnitData("SolarTech","TRAFIX","TRAFIX3");

						break;
					case 21:
						// message board type
						invokeMessageBoardType("fullmatrix",0,0);

						break;
				}
			} catch (IOException e) {

				// Only IOException is caught; it is logged and answered with operation status
				// (0,2) instead of the (0,4) sent by type 5.
				e.printStackTrace();
				logError("request type "+task_type+" failed. "+e);
				invokeOperationStatus(0,2);

			}
		});

	}

	@Override
	public void requestConfigurationVariable(String name) throws IOException
	{
		logInfo("***METHOD CALL***: ("+name+")");
		// Dispatches asynchronously, so the configuration value arrives after this method returns.
		requestIn(1,name);
	}

	@Override
	public void requestPhotocellLevel() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(7);


	}

	@Override
	public void requestRuntime() throws IOException
	{
		logInfo("***METHOD CALL***");

		// Answers at once on the caller's thread with -1 rather than going through requestIn.
		invokeRuntime(-1);
	}

	@Override
	public void requestListOfLibraries() throws IOException {
		logInfo("***METHOD CALL***");

		// Two libraries are reported, matching the "Working" name used by the message answers.
		String[] libs = {"Working", "Fixed"};

		invokeListOfLibraries(libs);
	}

	@Override
	public void requestSources() throws IOException {
		logInfo("***METHOD CALL***");
		// Answers on the caller's thread with getPowerSource, giving "Test", not the "Virtual"
		// value sent by the battery voltage paths.
		invokeConfigurationVariable("Power Source",getPowerSource());
	}

	@Override
	public String getPowerSource() throws IOException
	{
		return "Test";
	}

	@Override
	public UnitData getUnitData() {
		logInfo("***METHOD CALL***");
		return unitData;
	}

	@Override
	public void requestLibraryList(String libraryID) throws IOException
	{
		logInfo("***METHOD CALL***: ("+libraryID+")");
		requestIn(3,libraryID);
	}

	@Override
	public void dispose() {

	}

	@Override
	public void requestBaseNtcipUnitData() {
		logInfo("MessageBoard requesting to verify base NTCIP unit data.");
		requestIn(20);
	}

	@Override
	public void requestSoftwareVersion() {
		logInfo("***METHOD CALL***");
		// Answers on the caller's thread through the configuration variable callback, not a
		// dedicated version callback.
		invokeConfigurationVariable("Software Version", "TRAFIX3");
	}

	@Override
	public void requestUnitID() {

	}

	@Override
	public void requestMessageBoardType() {
		logInfo("***METHOD CALL***");
		requestIn(21);
	}

	@Override
	public void confirmLibraryCache() {

	}

	@Override
	public void resetConnectionWatchdog(int millis) {

	}

	@Override
	public void requestPosition() {
		logInfo("***METHOD CALL***");
		requestIn(6);
	}


	@Override
	public void requestDisplayParameters() {
		logInfo("***METHOD CALL***");
		requestIn(10);
	}


	@Override
	public void requestCurrentlyDisplayingMessage(int boardIndex) {
		logInfo("***METHOD CALL***: ("+boardIndex+")");
		// The board index is only logged; each call replaces currentMULTI with a new random
		// message through type 2.
		requestIn(2);
	}

	@Override
	public void requestBatteryVoltage() {
		// Answers on the caller's thread with 0.09 volts and the "Virtual" power source, without
		// using requestIn.
		invokeBatteryVoltage(.09);
		invokeConfigurationVariable("Power Source","Virtual");
	}

	@Override
	public void requestOperatingStatus(int param) throws IOException {
		logInfo("***METHOD CALL***: ("+param+")");
		requestIn(5);
	}

	@Override
	public void requestTemperature() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(8);
	}

	@Override
	public void requestUptime() throws IOException {

		logInfo("***METHOD CALL***");
		requestIn(9);
	}

	@Override
	public void requestMULTIFont() throws IOException {


		logInfo("***METHOD CALL***");
		requestIn(12);
	}

	@Override
	public void requestNtcipCommunityString() throws IOException {

		logInfo("***METHOD CALL***");
		// Answers on the caller's thread with an empty community string.
		invokeNtcipCommunityString("");
	}

	@Override
	public void requestOverrideMessage(int boardIndex) throws IOException {

		logInfo("***METHOD CALL***: ("+boardIndex+")");
		// Echoes the requested board index back with an empty override message.
		invokeOverrideMessage(boardIndex,"");
	}



	@Override
	public GpsPosition getPosition() throws IOException {

		if (copyGpsPosition) {
			// Returns the same pos object on every call, so all callers share it.
			return pos;
		}
		else
		{
			try
			{
				// The bound is exclusive, and FLOOR truncates toward negative infinity at six
				// places: 41.2345678 becomes 41.234567 and -76.1234567 becomes -76.123457.
				double randLat = ThreadLocalRandom.current().nextDouble(40.95,42);
				BigDecimal bdLat = BigDecimal.valueOf(randLat);
				bdLat = bdLat.setScale(6, RoundingMode.FLOOR);

				double randLon = ThreadLocalRandom.current().nextDouble(-77,-75.95);
				BigDecimal bdLon = BigDecimal.valueOf(randLon);
				bdLon = bdLon.setScale(6, RoundingMode.FLOOR);

				return new GpsPosition( new GpsPosition(bdLat.doubleValue(), bdLon.doubleValue(), 0));
			}
			catch(Exception e)
			{
				// Any exception while building the random position is logged, and the method falls
				// back to a position of 0, 0, 0.
				Log.error(LOG_ID, e);
			}

			return new GpsPosition(new GpsPosition(0,0,0));

		}

	}

	/**
	 * Texts that random message selection draws from; "[Blank]" appears three times, so it comes
	 * up more often than any other single text.
	 */
	String[] messages = {"CAUTION",
			"BICYCLES CAN USE FULL LANE ON ANY STREET ANYWHERE IT'S THE LAW",
			"ROAD WORK AHEAD USE CAUTION",
			"THEME PARK PKG FULL USE LOT NEXT LEFT",
			"CAUTION CAUTION CAUTION",
			"A \"Double Quote\" message ",
			"RIGHT LANE CLOSED MERGE INTO LEFT LANE",
			"[Blank]",
			"[Blank]",
			"[Blank]",
			"Example Message with \"Double Quote\" Character"

	};

	/**
	 * Initialized when the object is built, so types 4 and 18, getMessage and requestMessage have
	 * a message before any type 2 request.
	 */
	MultiString currentMULTI = getRandomMessageString();

	private MultiString getRandomMessageString()
	{
		// Draws an index with ThreadLocalRandom and wraps the chosen text in a new MultiString.
		return new MultiString(messages[ThreadLocalRandom.current().nextInt(0, messages.length-1)]);
	}

	/**
	 * Builds a lowercase string whose length is drawn from min inclusive to max exclusive; if min
	 * is not below max, ThreadLocalRandom throws, the error is logged and "nope" is returned.
	 */
	String generateRandomWord(int min, int max)
	{
		try
		{
			Random r = new Random();

			int wordlen = ThreadLocalRandom.current().nextInt(min, max);

			StringBuilder sb = new StringBuilder(wordlen);

			for(int i = 0; i<wordlen; i++)
			{
				char tmp = (char)('a' + r.nextInt('z' - 'a'));
				sb.append(tmp);
			}

			return sb.toString();
		}
		catch(Exception e)
		{
			Log.error(LOG_ID, e);
		}
		return "nope";
	}


	/*
	  Returns the current MULTI wrapped in a Message.
	 */
	@Override
	public Sequence getMessage(String libraryName, String messageTitle)
	{
		// Both arguments are ignored, and a new Message is built from currentMULTI with its title
		// and 255 on every call.
		return new Message(currentMULTI, currentMULTI.getTitle(), 255);
	}


	@Override
	public void requestMessage(String libraryName,String messageName)
	{

		// Same two deliveries as task type 4, but made at once on the caller's thread.
		invokeMessage("Working", new Message(currentMULTI, currentMULTI.getTitle(), 255));
		invokeMessage("",new Message(currentMULTI, currentMULTI.getTitle(), 255));
	}


	@Override
	public long getTimeOfLastTraffic() {
		// Reports the present System.nanoTime on every call, and the two methods below do the
		// same, so the time since traffic is always near zero.
		return System.nanoTime();
	}

	@Override
	public long getTimeofLastReceivedTraffic() {
		return System.nanoTime();
	}

	@Override
	public long getTimeOfLastSentTraffic() {
		return System.nanoTime();
	}

}
