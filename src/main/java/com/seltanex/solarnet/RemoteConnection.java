/*
 * Serves one remote client on behalf of one asset. Subclasses handle the client side, while the
 * asset or sign calls the notification methods here. Those methods either format a reading as a
 * name/value string and send it through sendConfig on the client's info channel, or forward a
 * packet on one of the other SecureProtocol channels. getInfo turns a client's list of names into
 * requests to the unit or board, or answers a few at once; putInfo writes names that are not
 * read-only to the board configuration. Send failures are logged and swallowed, and an
 * EOFException on some sends detaches this connection as a listener.
 */
package com.seltanex.solarnet;

import com.google.gson.Gson;
import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.arrowboard.MsgIntensityControl;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** SolarNet RemoteConnection.
    Remote clients have their code contained in a sub-class of this one. 
*/
public abstract class RemoteConnection extends Thread {
		
	/**
	 * Context string passed to Log by every logging call in this class, including the warn and
	 * error helpers.
	 */
	private static final String LOG_ID = "RemoteConnection";

	protected Connection connection; // This is the connection to a remote client
	/**
	 * Bundle of channels (info, scheduler, display driver, librarian, arrowboard, source, SolarNet
	 * control) that carries everything this class sends to the client; fixed once constructed.
	 */
	protected final SecureProtocol client;
	protected final Gson gson = new Gson();
	
	protected Asset unit; // The asset serviced by this connection
	/**
	 * Null when the asset is not a sign, which is why the board-specific branches in getInfo and
	 * putInfo test it first.
	 */
	protected MessageBoard messageBoard; // If the asset is a sign, this is set
	protected ArrowBoard arrowBoard;
	protected SolarTrakUnit solartrakUnit;
	protected SolarCommSensor solarCommSensor;

	protected InfoPacketHandler infoDaemon;
	protected PacketHandler displayDriver;
	/**
	 * Used by liveStatus and proxyMessage without a null check, so it must be assigned before
	 * either is called.
	 */
	protected SolarNetControlPacketHandler solarnetControlChannel;
	
	// Used as a context on logging calls.
	protected String loggingTag;
	
	public boolean passthroughConnection = false;

	/* RemoteConnection constructor
		   @param m The connection to the remote client.
	*/
	public RemoteConnection(Reconnector m)
	{
		// Wraps the reconnector in a new SecureProtocol owned by this connection.
		this.client = new SecureProtocol(m, true, false);
	}
	
	/** Sub-classes need to call this super-class method. */
	public RemoteConnection(SecureProtocol p)
	{
		// Uses the given protocol as is, so a subclass can build or share it before handing it
		// over.
		this.client = p;
	}
	
	public SecureProtocol getProtocol() {
		return client;
	}

	/** Re-implement the unitConnectionChanged method in the sub-classes. 
	     This method is called when the connection to the asset is lost or re-established.
	*/
	abstract public void unitConnectionChanged(boolean isConnected);

	
	abstract public void nowPlaying(int which, Sequence sequence);
	
	
	public void overrideMessage(int which, String title) {
		try {
			// The scheduler channel is chosen by the display index; an index outside the array
			// throws and is caught and logged like a send failure.
			client.schedulerProtocol[which].setOverrideSequence(title);
		}
		catch (Exception ex) {
			Log.warn( LOG_ID , ex);
		}
	}
	
	
	abstract public void operationalStatus(int which, int status);
	
	public void configurationNotification(String name, String value) {
		// A configuration change on the asset is relayed to the client unchanged.
		sendConfig(name, value);
	}
	
	
	abstract public void scheduleAdded(int which, com.seltanex.scheduler.Schedule el);



	abstract public void scheduleRemoved(int which, com.seltanex.scheduler.Schedule el);
	
	
	public void passthroughInfoProtocolPacket(InfoPacket p) {
		// Passthrough methods forward an already built packet without inspecting it; on EOF they
		// remove this connection from the message board's listeners, so they are meant for sign
		// assets.
		try {
			client.infoProtocol.send(p);
		} catch (EOFException ex) {
			// EOF means we've disconnected.  Remove the listener.
			messageBoard.removeListener(this);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	public void passthroughSourceProtocolPacket(EventsPacket p) {
		try {
			client.sourceProtocol.send(p);
		} catch (EOFException ex) {
			// EOF means we've disconnected.  Remove the listener.
			messageBoard.removeListener(this);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	public void passthroughSchedulerProtocolPacket(SchedulerPacket p) {
		try {
			// Always uses scheduler channel 0, unlike overrideMessage, which picks the channel by
			// display index.
			client.schedulerProtocol[0].send(p);
		} catch (EOFException ex) {
			// EOF means we've disconnected.  Remove the listener.
			messageBoard.removeListener(this);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	public void passthroughLibrarianProtocolPacket(LibrarianPacket p) {
		try {
			client.librarianProtocol.send(p);
		} catch (EOFException ex) {
			// EOF means we've disconnected.  Remove the listener.
			messageBoard.removeListener(this);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	public void passthroughDisplayProtocolPacket(DisplayDriverPacket p) {
		try {
			// Always uses display driver channel 0; signDescription picks the channel by index
			// instead.
			client.displayDriverProtocol[0].send(p);
		} catch (EOFException ex) {
			// EOF means we've disconnected.  Remove the listener.
			messageBoard.removeListener(this);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}


	/* sendConfig - Send some information back to the client.
	*/
	protected void sendConfig(String name, String value)
	{
		// Most notifications funnel through here. On EOF the connection detaches from the unit so
		// no further notifications reach a closed client; other errors are only logged, so callers
		// never learn a send failed.
		try {
			client.infoProtocol.sendConfiguration(name, value);
		} catch (EOFException ex) {
			// EOF means we've disconnected.  Remove the listener.
			unit.removeListener(this);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}
	
	protected static final String[] NULL_STRING_ARRAY = new String[0];

	abstract public void unitInfoChanged();

	abstract public void defaultMessage(int which, String message);
	
	abstract public void position(GpsPosition position);

	
	protected void getInfo(HashMap<String, String> infoItems)
	{
		// A disconnected unit gets no requests and the client receives no answer for any name.
		if(!unit.isConnected())
			return;
		
		// Only the map's keys are read; the values are ignored. Most branches just issue a request
		// and send nothing from here; Position, GPS Data, Location and Projected Runtime are
		// answered immediately.
		for(String request : infoItems.keySet())
		{

			if(request.equals("Battery History")){
				//Battery voltage reading over time
				unit.requestBatteryHistory();
			}else if(request.equals("Battery Voltage")){
				//Current battery voltage reading
				unit.requestBatteryVoltage();
			}else if(request.equals("Current Photocell Limits")){

				//Current photocell lower bound (Off to on) and upperbound (On to Off)
				if(messageBoard!=null) messageBoard.requestPhotocellLimits();  
			}else if(request.equals("Current Runtime")){

				//Runtime since last connection
				if(messageBoard!=null) messageBoard.requestRuntime();
			}else if(request.equals("Flashing Beacons")){

				//Check if (LED, flashing beacons for example) are on or off
				if(messageBoard!=null) messageBoard.requestFlashingBeacons(); 
			}else if(request.equals("GPS Data") || request.equals("Position")){
				// Both "GPS Data" and "Position" reply in the older format under the name the
				// client used; if no position is known, nothing is sent.
				GpsPosition pos = unit.getPosition();
				if (pos != null) {
					sendConfig(request, pos.toOldInfoVariableFormat());
				}
				
			}else if(request.equals("Lifetime Runtime")){
				//Total sign runtime (Overall usage)
				if(messageBoard!=null) messageBoard.requestLifetimeRuntime();
			}else if(request.equals("Location")){
				GpsPosition pos = unit.getPosition();
				if (pos != null) {
					// "Location" uses the newer format, so the same position yields a different
					// string than for "Position".
					sendConfig(request, pos.toInfoVariableFormat());
				}
			}else if(request.equals("Projected Runtime")){
				double projectedRuntime = unit.getProjectedRuntime(true);
				// Answered immediately from the unit, whether or not the asset is a sign.
				sendConfig(request, Double.toString(projectedRuntime));
			}else if(request.equals("Raw Photocell Reading")){
				//Raw photocell sensor reading
				if(messageBoard!=null) messageBoard.requestPhotocellValue();
			}else if(request.equals("Temperature")){
				//Sign temperature sensor readings
				if(messageBoard!=null) messageBoard.requestTemperature();
			}else if(request.equals("Uptime")){
				if(messageBoard!=null) messageBoard.requestUptime();
			}else if(request.equals("MULTI Font")){
				//Get the default MULTI font for this board
				if(messageBoard!=null) messageBoard.requestDefaultMULTIFontNumber();
			}else if(request.equals("MB_TYPE")){
				if(messageBoard!=null) messageBoard.requestMessageBoardType();
			} else if(request.equals("Character Cells")) {
				if(messageBoard!=null) messageBoard.requestCharacterCells();
				
			//Any other name is looked up as a variable in the board's configuration
			}else {	
				try{
					// Any unmatched name is asked of the board as a configuration variable; a
					// failure is logged and the loop continues with the next name.
					if(messageBoard!=null) messageBoard.requestConfigurationVariable(request);
				}catch(Exception ex){
					Log.error(LOG_ID,ex);
				}
			}
		}
	}
	

	/**
	 * Names putInfo refuses to write. It also holds names that getInfo answers from the unit
	 * rather than from board configuration.
	 */
	public static final HashSet<String> readOnlyVariables = new HashSet<String>(
		Arrays.asList(
			"Lifetime Runtime",
			"MB_TYPE",
			"Battery Voltage", "Projected Runtime",
			"Temperature",
			"Uptime",
			"Battery Voltage",
			"Raw Photocell Reading",
			"Runtime",
			"Location",
			"Reboot Timeout",
			"SolarNet Unit ID",
			"Librarian Revision",
			"Software Version"
		)
	);

	protected void putInfo(HashMap<String, String> infoItems)
	{
		// Without a message board the whole request is ignored.
		if(messageBoard!=null){
			for(String name : infoItems.keySet())
			{
				// Read-only names are skipped silently.
				if(!readOnlyVariables.contains(name))
				{
					try {
						// Each write is independent: an IOException is logged and the remaining
						// names are still tried.
						messageBoard.setConfigurationVariable(name, infoItems.get(name));
					}
					catch (IOException ex) {
						Log.warn(LOG_ID, ex);
					}
				}
			}
		}
	}
	
	abstract public void arrowboardPattern(int which);

	public void liveStatus(ExecutionRecord executionRecord) {
		// Wraps the record in a SolarNet control message before handing it to the control channel.
		MsgExecutionRecord careAboutRecord = new MsgExecutionRecord();
		careAboutRecord.executionRecord = executionRecord;
		solarnetControlChannel.executionRecord(careAboutRecord);
	}
	
	/**
	 * Passes one scenario execution record to the client: the newest one at login, and every
	 * completed one to the clients registered for execution-record monitoring.
	 */
	public void sendSmartZoneExecutionRecord(ExecutionRecord executionRecord) {
		liveStatus(executionRecord);
	}
	
	public void proxyMessage(MsgRadarSensorProxy careAboutMessage) {
		solarnetControlChannel.radarSensorProxy(careAboutMessage);
	}

	public void unitAdded(Asset whatWasAdded) {}

	public void unitRemoved(Asset whatWasRemoved) {}

	public void notifyClientOfUnitInfoChanging(Asset unit) {}

	public void batteryVoltage(double voltage) {
		
		// A negative voltage means no reading and is reported as "N/A"; for example, -1.0 gives
		// "N/A" and 12.6 gives "12.6".
		if(voltage<0){
			sendConfig("Battery Voltage", "N/A");
		}else{
			sendConfig("Battery Voltage", Double.toString(voltage));
		}
	}
	

	public void energyData(double pbB, double pbA, double amps, double shtV) {

		try {
			// Packs the four values into one EMS current-data packet; failures are logged with
			// this connection's loggingTag.
			client.infoProtocol.send(new InfoEmsCurrentDataPacket(pbB, pbA, amps, shtV));
		} catch (Exception ex) {
			Log.warn( LOG_ID , loggingTag, ex);
		}
	}

	public void fontList(ArrayList<String> fonts) {
		StringBuilder sb = new StringBuilder();
		// Each name is followed by a newline, the last one included: ["A","B"] gives "A\nB\n", and
		// an empty list gives "".
		for(String s : fonts){
			sb.append(s).append("\n");
		}
		
		String fl = sb.toString();
		try {
			client.infoProtocol.sendFontList(fl);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}  
	}

	abstract public void communicationsPassphrase(String passphrase);

	public void intensityControl(int intensity) {

		// Builds an intensity message with its query flag cleared and the given level, then sends
		// it on the arrowboard channel; an IO failure is logged as an error.
		MsgIntensityControl ic = new MsgIntensityControl();
		ic.query = false;
		ic.intensity = intensity;
		try {
			client.arrowboardProtocol.send(ic);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}  
	}

	public void debugLogs(InfoDebugLogPacket packet) {
	}

	public void radarBinary(InfoRadarBinaryPacket packet) {
		
		
	}


	abstract public void sourceDescription(EventsPacket d);

	abstract public void listOfLibraries(ArrayList<String> libraries);

	abstract public void message(String libraryId, Sequence m);

	abstract public void messageDeleted(String libraryId, String messageId);

	abstract public void pixelFailureReport(PixelFailureReportPacket report);

	public void uptime(long uptime) {
		// A negative value is reported as "N/A".
		if (uptime < 0) {
			sendConfig("Uptime", "N/A");
		}else{
			try{
				// Seconds split into days, hours and minutes, dropping leftover seconds: 90061
				// gives 1 day (90061/86400), 1 hour (3661/3600) and 1 minute (61/60).
				sendConfig("Uptime", 
					String.format("%d days %d hours %d minutes",
						uptime/86400L, 
						(uptime%86400L)/3600L, 
						(uptime%3600L)/60L));
			}catch(Exception ex){
				Log.warn(LOG_ID,ex);
			}
		}
	}

	public void temperature(double tempF) {
		// Anything below -460 lies beneath absolute zero in Fahrenheit, so it is treated as a
		// missing reading.
		if(tempF<-460.0f){
			sendConfig("Temperature", "N/A");
		}else{
			sendConfig("Temperature", Double.toString(tempF));
		}
	}

	public void runtime(long uptime) {
		// Divides by 3600 and truncates to whole hours, so 7199 is sent as "1". The reply goes
		// under "Current Runtime", the name getInfo handles.
		sendConfig("Current Runtime", Long.toString(uptime/3600L ));		
	}

	public void lifetimeRuntime(long runtime) {
		// Sent unscaled, unlike runtime.
		sendConfig("Lifetime Runtime", Long.toString(runtime));
	}

	public void signDescription(SignPanelDescription in, int which) {
		try {
			// Sends the panel's dimensions, frame delay and colour depth as capabilities on the
			// display channel for that index.
			client.displayDriverProtocol[which].sendCapabilities(in.boardWidth,in.boardHeight,in.frameDelay,in.bitsPerPixel,in.bitsPerColor);
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
		}
	}

	public void defaultNTCIPMultiFont(int fontNumber) {
		sendConfig("MULTI Font", Integer.toString(fontNumber));		
	}

	public void photocellReading(int reading) {
		if(reading<0){
			sendConfig("Raw Photocell Reading", "N/A");
		}else{
			sendConfig("Raw Photocell Reading", Integer.toString(reading));
		}
	}

    public void photocellLimits(int lower, int higher) {
        // Only the upper limit is tested for the missing-value case. Otherwise both are sent as
        // "lower - higher", e.g. 20 and 80 give "20 - 80".
        if (higher < 0) {
            sendConfig("Current Photocell Limits", "N/A");
        } else {
            sendConfig("Current Photocell Limits", lower + " - " + higher);
        }
    }

	public void batteryHistory(double[] voltageOverTime) {
		try {
			// A null history sends nothing; otherwise the voltages are joined with commas under
			// "Battery History".
			if(voltageOverTime != null){
				sendConfig("Battery History", Utilities.join(",", voltageOverTime));
			} 
		} catch (Exception ex) {
			Log.warn(LOG_ID,ex);
		}

	}

	public void projectedRuntime(double nextProjectedRuntime) {

		try {
			sendConfig("Projected Runtime", Double.toString(nextProjectedRuntime));
		} catch (Exception ex) {
			// Logs with the unit's own logging ID as context, which needs unit to be set.
			Log.warn(LOG_ID,unit.getLoggingID(),ex);
		}
	}

	public void sensorLogs(InfoSensorLogPacket r) {
		// Unpacks the data points and hands them to the abstract overload.
		sensorLogs(r.data);
	}

	abstract public void sensorLogs(SensorLogDataPoint[] sensorLogDataPoints);

	public void messageBoardType(String type) {
		try {
			// Sends directly rather than through sendConfig, so an EOF here is only logged and
			// does not detach the listener.
			client.infoProtocol.sendConfiguration("MB_TYPE", type);
		}catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	public void libraryList(String libraryId, String[] fileNames) {
		try {
			client.librarianProtocol.sendLibraryItemList(libraryId , fileNames);
		}catch(Exception ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	public void flashingBeacons(boolean o) {

		try {
			// The boolean is reported as "on" or "off".
			sendConfig("Flashing Beacons", o?"on":"off");
		}catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	public void unitStatus(MsgUnitStatus handleSolarNetContolMessage) {
		try {
			client.solarnetControlProtocol.sendMessage(handleSolarNetContolMessage);
		}catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	public void userMsgPrefs(MsgUserMessageSlotPrefs p) {
		try {
			client.solarnetControlProtocol.sendMessage(p);
		}catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		} 
	}

	public void fontsDiget(byte[] fontsDigest) {
		try {
			// Passes the digest bytes to the info channel unchanged.
			client.infoProtocol.sendFontsDigest(fontsDigest);
		}catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	public void energyReport(InfoEmsDataLogPacket report) {
		try {
			// The already built energy log packet is forwarded as is; failures go through the warn
			// helper.
			client.infoProtocol.send(report);
		}catch(Exception | Error ex)
		{
			warn(ex);
		}
	}

	protected void warn(Throwable ex) {
		Log.warn(LOG_ID, ex);
	}

	protected void error(Throwable ex) {
		Log.error(LOG_ID, ex);
	}

	/** The unit lost (lost == true) or regained its power at time; voltage is the battery voltage then. */
	public void lostPower(long time, double voltage, boolean lost) {
	}

	/** A temporary message (countdown in milliseconds) started on one of the unit's displays. */
	public void temporaryMessage(int which, String libraryName, String sequenceName, int countdownMilliseconds) {
	}

	public void characterCells(Rectangle[][] cells) {
		try {
			// Replies under "Character Cells", the name getInfo requested, with the cell grid
			// formatted by Utilities.formatRectangles.
			client.infoProtocol.sendConfiguration("Character Cells", Utilities.formatRectangles(cells));
		}catch(Exception | Error ex)
		{
			warn(ex);
		}
	}
}
