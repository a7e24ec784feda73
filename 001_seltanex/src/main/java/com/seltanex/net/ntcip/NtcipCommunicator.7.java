package com.seltanex.net.ntcip;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.net.CommunicatorPreferences;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.OidObject;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.ListConverter;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

public class NtcipCommunicator extends MessageBoardCommunicator {

	private volatile long timeOfLastRequest = System.nanoTime()-timeout_window;
	private volatile long timeOfLastResponse = System.nanoTime()-timeout_window;

	
	// Deal with the NTCIP object definitions for fixed signs or changeable signs.
	NtcipObjectDefinitions ntcipObjs;

	private MessageBoardDisplayInfo mbDisplayInfo;
	
	protected NtcipQuirks quirks = new NtcipQuirks();
	
	protected NtcipBoardDefaultInfo defaultInfo;
	
	private final Object uploadLock = new Object();
	
	private CommunicatorPreferences preferences;
	
	public ConnectionLog connectionLog;
	public PrintWriter writer;
	
	/**
	 * Boolean that indicates if the basic NTCIP info has been reported (this
	 * is used to prevent command from the software to NTCIP boards not yet 
	 * ready and configured). 
	 */
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();
	
	/**
	 * Deletes a sequence.
	 * 
	 * In NTCIP, this simply blanks out a particular slot (sets it
	 * to an empty string, using an empty MULTI tag).
	 * 
	 * @throws RequestFailedException - if the message you're trying to delete is the one currently active on the board.
	 */
	@Override
	public void deleteMessage(String libraryName, String messageName) throws IOException {
		logInfo("***METHOD CALL***: ("+libraryName+", "+messageName);
		// Disallow deleting sequences that are in use.
		MessageLocation location = parseMsgTblSrcForMsgLoc(getMessageTableSource());
		int memType = Integer.parseInt(messageName.substring(messageName.indexOf('-') + 1, messageName.lastIndexOf('-')));
		int slot = Integer.parseInt(messageName.substring(messageName.lastIndexOf('-') + 1, messageName.length()));
		if (location.memType == memType && location.msgNum == slot) 
			throw new RequestFailedException("Cannot delete the active message.");
		
		try {
			defineAndStoreMessage(memType, slot, "", "", 255);
			synchronized (messages) {
				if (messages.containsKey(messageName)) messages.remove(messageName);
			}
		} catch (TextDoesNotFitOnDisplayException e) {
			Log.error("NtcipComm", e);
		}
		
		invokeMessageDeleted(libraryName, messageName);
	}

	@Override
	public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException {
		logInfo("***METHOD CALL***: ("+which+", "+message+")");
		Sequence msg = setMessage(message);
		
		invokeDefaultMessage(which, message.getTitle());
		invokeNowPlaying(which,  msg);
	}
	
	@Override
	public void setTemporaryMessage(int which, Sequence message, int duration) throws IOException, ActionFailedException {
		Log.error("NtcipComm", "setTemporaryMessage is unimplemented!!!");						
		// Implement a proper timed message with the scheduler, after parsing the duration stuff
		setDefaultMessage(which, message);
	}
	
	@Override
	public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException {
		logInfo("***METHOD CALL***: ("+which+", "+message);

		Sequence msg = setMessage(message);
		invokeOverrideMessage(which, message.getTitle());
		invokeNowPlaying(which,  msg);
	}
	
	/**
	 * Sets a message on the sign and returns the sequence that is now shown.
	 */
	private Sequence setMessage(Sequence message) throws IOException, ActionFailedException {

		// GOOD DEFAULTS - do whatever, just make SURE these work.
		int memType = 3;
		int slot = quirks.getDefaultChangeableSlot();
		
		message.getMessageText();
		String text = message.getMessageText();
		
		if(message.getTitle().equals("_blank")) {
			memType = 7;
			slot = 255;
			blankSign();
			return new BlankSequence();							
		}
		if(message.getTitle().startsWith("NTCIP Library-")) {
			String s = message.getTitle();
			memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
			slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
		}
			
		synchronized(messages){
			try {
				String title = message.getTitle();
				// I have to hope that it's not too long a MULTI tag, or that the default MULTI parameters are fine.
				if(!message.getTitle().startsWith("NTCIP Library-")) {
					title = "NTCIP Library-3-"+quirks.getDefaultChangeableSlot();
				} 
			
				if(messages.containsKey(title)) {
					text = messages.get(title);
					defineAndActivateMessage(memType, slot, text, "NTCIP", 1);
				} else {
					text = new Message(new StaticString(message.getMessageText()), message.getTitle(), 1).toMulti(mbDisplayInfo).toString();
					defineAndActivateMessage(3, quirks.getDefaultChangeableSlot(), text, "NTCIP", 1);
				}
				
			} catch (Exception e) {
				logError(e.getMessage());
				e.printStackTrace();
			}
		}
		
		if (!text.isEmpty()) {
			return new Message(new MultiString(text), message.getTitle(), 1);
		} else {
			return message;
		}
	}
	


	@Override
	public void setArrowPattern(int pattern) throws IOException, ActionFailedException {
		logInfo("***METHOD CALL***");
		// No arrows support in NTCIP (at least not one we've encountered).
	}

	@Override
	public void requestCurrentTime() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(13);
	}
	

	@Override
	public void requestFlashingBeaconsStatus(int outOfDateLimit) throws IOException {
		logInfo("***METHOD CALL***: ("+outOfDateLimit+")");
		requestIn(14);
	}

	/**
	 * Sets the date and timezone of the sign.
	 */
	@Override
	public void setTime(long time, TimeZone timeZone) throws IOException {
		logInfo("***METHOD CALL***: ("+time+", "+timeZone);
		if (set(ntcipObjs.globalTime, time)) logInfo("The time on the unit was successfully set to "+time);
		else logInfo("Unable to set the unit time to "+time);
		if (set(ntcipObjs.stdTimeZone, timeZone)) logInfo("The timezone on the unit was successfully set to "+timeZone);
		else logInfo("Unable to set the unit timezone to "+timeZone);
	}

	@Override
	public void requestFontsDigest() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(15);
	}
	
	@Override
	public void requestFontsDescription() {
		requestFontsDescription(true);
	}
	
	/**
	 * For NTCIP, it doesn't matter what you get.
	 */
	@Override
	public void requestFontsDescription(boolean ntcipOnly) {
		logInfo("***METHOD CALL***: ("+ntcipOnly+")");
		requestIn(16);
	}
	
	@Override
	public void requestFont(FontDescriptionBlock description) throws IOException {
		logInfo("***METHOD CALL***: ("+description.fontName+")");
		requestIn(17, description);
	}
	
	@Override
	public void requestPixelFailureReport() throws IOException {
		// No pixel failure report for NTCIP.
	}
	
	@Override
	public void requestEnergyReport(boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int limit, int coalesceCount) throws IOException {
		// No energy report for NTCIP.
	}
	
	@Override
	public long getTimeOfLastTraffic() {return Math.max(timeOfLastResponse, timeOfLastRequest);}
	
	@Override
	public long getTimeofLastReceivedTraffic() {
		return timeOfLastResponse;
	}

	
	@Override
	public long getTimeOfLastSentTraffic() {
		return timeOfLastRequest;
	}
	
	@Override
	public void beginRequestBlock(){}

	@Override
	public void endRequestBlock(){}

	@Override
	public void requestOverrideMessage(int which) throws IOException {
		logInfo("***METHOD CALL***: ("+which+")");
		invokeOverrideMessage(which, ""); // We don't use this in NTCIP.
	}
	
	@Override
	public void requestDefaultMessage(int boardIndex) throws IOException {
		logInfo("***METHOD CALL***: ("+boardIndex+")");
		requestIn(18, boardIndex);
	}

	@Override
	public void requestScheduleList(int boardIndex) throws IOException {
		// this is difficult to do in NTCIP
		// One option is MULTI tags
	}

	/**
	 * So far, unsupported
	 */
	@Override
	public void insertSchedule(int boardIndex, Schedule s) throws IOException {
		
	}
	
	/**
	 * So far, unsupported
	 */
	@Override
	public void removeSchedule(int boardIndex, Schedule s) throws IOException {
		
	}

	@Override
	public void requestReconnection() throws IOException {
		logInfo("***METHOD CALL***");
	}

	@Override
	public boolean usingScheduling() {
		logInfo("***METHOD CALL***");
		return false;
	}
	
	@Override
	public InfoFileManagementPacket manageFile(InfoFileManagementPacket p) throws IOException {
		logInfo("***METHOD CALL***");
		return null;
	}
	
	/**
	 * For NTCIP, it's the MULTI tag string.
	 */
	@Override
	public Sequence getMessage(String libraryName, String messageTitle) {
		logInfo("***METHOD CALL***: ("+libraryName+", "+messageTitle+")");
		if (libraryName == null || libraryName.isEmpty()) libraryName="Working";
		String msg="";
		try {
			if (messageTitle.equals("_blank")) {
				msg = getMsgString(7, 255);
				return new BlankSequence();
			}
			try {
				synchronized(uploadLock) {
					uploadLock.wait(10000); // wait up to 10 seconds for an upload to end.
				}
			} catch (InterruptedException e) {
			}
			if(libraryName.equals("NTCIP-Graphic-")) {
				int graphicNum = Integer.parseInt((messageTitle.split("::::"))[1]);

      			Image img = constructBitmapImage(graphicNum);
				
				if (img != null) {
					Message messageFinal = new Message(new Image(img), messageTitle, 255);
					invokeMessage(libraryName, messageFinal);
					return messageFinal;
				} else {
					return null;
				}
	
				
			}
			else {
				
		
				int memType;
				int slot;
				if(messageTitle.startsWith("NTCIP Library-")) {
					memType = Integer.parseInt(messageTitle.substring(messageTitle.indexOf('-') + 1, messageTitle.lastIndexOf('-')));
					slot = Integer.parseInt(messageTitle.substring(messageTitle.lastIndexOf('-') + 1, messageTitle.length()));
				} else {
					// GOOD DEFAULTS
					memType = 3;
					slot = quirks.getDefaultChangeableSlot();
				}
				
				

				synchronized (messages) {
					if (messages.containsKey(messageTitle)) { msg = messages.get(messageTitle); }
					else { msg = getMsgString(memType, slot); }
				}

				if (!msg.matches("")) {

					MultiString string = new MultiString(msg);

					Message m = new Message(string, messageTitle, 255);
					return m;
				}
			}
				
		} catch(IOException e) {
			logError(e.getMessage());
		}
		
		logInfo("Returned no sequence for: ("+libraryName+", "+messageTitle+")");
		return null;
	}
	
	@Override
	public void requestArrowPattern() throws IOException {
		logInfo("***METHOD CALL***");
	}
	
	@Override
	public void requestArrowBoardIntensityControl() throws IOException {
		logInfo("***METHOD CALL***");
	}
	
	/**
	 * Automatically sent to boards. probably not useful here
	 * @param font_set
	 * @throws IOException
	 */
	@Override
	public void setFontList(String font_set) throws IOException {
	}
	
	@Override
	public void rebootUnit() throws IOException {
		logInfo("***METHOD CALL***");

		requestIn(19);
	}
						
	@Override	
	public boolean setCommunicationPassword(byte[] secret) throws IOException{

		logInfo("***METHOD CALL***: ("+secret+")");

		return setCommunityName(new String(secret,"UTF-8"));

	}

	@Override
	public void requestNtcipStatus() throws IOException {
		logInfo("***METHOD CALL***");
		invokeNtcipStatus(true);
	}
	
	@Override
	public void requestSources() throws IOException {
		logInfo("***METHOD CALL***");
		
		invokeConfigurationVariable("Power Source", getPowerSource());
	}

	// Unimplemented!
	@Override
	public LibrarianProtocol getLibrarian() {
		logInfo("***METHOD CALL***");
		return null;
	}
	
	@Override
	public void requestListOfLibraries() throws IOException {
		logInfo("***METHOD CALL***");
		
		String[] libraries = {"Working", "Fixed"};
		
		invokeListOfLibraries(libraries);
	}

	private volatile HashMap<String,String> messages = new HashMap<String,String>(150);
	protected long ntcip_library_last_updated_time;
	protected long ntcip_graphics_library_last_updated_time;
	volatile ArrayList<String> tempList = new ArrayList<String>();
	volatile ArrayList<String> tempGraphicsList = new ArrayList<String>();
	/**
	 * Calling this method "starts the upload process", because we need
	 * to request lots of information and store it for future calls to
	 * invokeMessage
	 */
	@Override
	public String[] getLibraryList(String libraryName) {
		logInfo("***METHOD CALL***: ("+libraryName+")");
		
		String messageList[] = {};
		if ( !basicDefInfo.isDone() ) {
		    invokeOperationStatus(0, 4);
			return messageList;
		}
		
		if (libraryName.equals("Working") || libraryName.equals(""))
		{
			// We want to dump the list of messages that we send back, it has just changed.
			tempList = new ArrayList<String>();
			synchronized(messages) {
				messages.clear();
			}
			
			int max = Math.min(quirks.getMaxChangeMsgLimit(), defaultInfo.maxChangeMsgs);
			ArrayList<Integer> prefSlots = new ArrayList<Integer>();
			try {
			if (preferences != null && preferences.getMessageSlotPreferences() != null) {
				for (int i = 0; i < preferences.getMessageSlotPreferences().length; i++) {
					prefSlots.add(preferences.getMessageSlotPreferences()[i]);
				}
				Collections.sort(prefSlots);
				max = prefSlots.get(prefSlots.size()-1) + 1;
			}} catch (Exception e) {
				logError(e.getMessage());
			}
			logInfo("The sign is reporting up to "+defaultInfo.maxChangeMsgs+". After adjusting for user preferences, if appropriate, we will display "+max+" in the message center.");
			for (int i = 1; i < max; i++) {
				if (!quirks.getBlacklistedChangeableMsgs().contains(i) &&
						(prefSlots.isEmpty() || prefSlots.contains(i))) {
					OidObject[] messageObjects = new OidObject[3];

					messageObjects[0] = ntcipObjs.messageTable(3, i)[2];
					messageObjects[1] = ntcipObjs.messageTable(3, i)[3];
					messageObjects[2] = ntcipObjs.messageTable(3, i)[7];

					try{
						Object[] values = ListConverter.ConvertObject.listToFixed(get(messageObjects));

						String s = i+":::"+values[0].toString() + ":::" + values[1].toString()+ ":::" + values[2].toString();

						tempList.add(s);
						synchronized(messages) {
							messages.put("NTCIP Library-3-"+i, values[0].toString());
						}
						logInfo ("Temporarily storing the location of the message in slot "+i);
					} catch(IOException e) {
						logError(e.getMessage());
					} catch(Exception e) {
						logError(e.getMessage());
					}
				}
			}
			ntcip_library_last_updated_time = System.currentTimeMillis();
		} else if (libraryName.equals("Graphics") ) {
			tempGraphicsList = new ArrayList<String>();
			for (int i = 1; i < 100; i++) {
				try{
					if(ntcipObjs.graphicTable(i) != null) {
						OidObject[] messageObjects = new OidObject[4];
						
						messageObjects[0] = ntcipObjs.graphicTable(i)[1];
						messageObjects[1] = ntcipObjs.graphicTable(i)[2];
						messageObjects[2] = ntcipObjs.graphicTable(i)[3];
						messageObjects[3] = ntcipObjs.graphicTable(i)[4];
						
						Object[] values = ListConverter.ConvertObject.listToFixed(get(messageObjects));
						
						String name = values[1].toString();
						if(name == null || name.isEmpty()) {
							name = "(empty)";
						}
						
						String resolution = values[2].toString() + "x" + values[3].toString();

						if (resolution.length() >= 1){resolution = "unknown";}

						String s = i + "::::"+ values[0].toString() + "::::" + name + "::::" + resolution;

						
						tempGraphicsList.add(s);
					}
				} catch(IOException e) {
					logError(e.getMessage());
				} catch(Exception e) {
					logError(e.getMessage());
				}
			}
			ntcip_graphics_library_last_updated_time = System.currentTimeMillis();
		} else if (libraryName.equals("Fixed")) {
			final int numPermMsgs = defaultInfo.numPermMsgs;
			messageList = new String[numPermMsgs];
			for (int i = 0; i < defaultInfo.numPermMsgs; ++i) messageList[i] = defaultInfo.permMsgs[i].msgMulti;
			return (messageList);
		} else if (libraryName.equals("NTCIP Cached")) {
			logInfo("Cached messages information (in String format): "+tempList);
			logInfo("Sending the cached messages.");
		} 
		
		else if (libraryName.equals("NTCIP Graphics Cached")) {
			logInfo("Cached messages information (in String format): "+tempGraphicsList);
			logInfo("Sending the cached graphics.");
		}
		
		if(libraryName.equals("Graphics")||libraryName.equals("NTCIP Graphics Cached")) {
			return (ListConverter.ConvertString.listToFixed(tempGraphicsList));
		} else {
			return (ListConverter.ConvertString.listToFixed(tempList));
		}
	}


	@Override
	public void requestSoftwareVersion() throws IOException {
		logInfo("***METHOD CALL***");
		invokeConfigurationVariable("Software Version", ((NtcipQuirks)quirks).version);
	}
	
	@Override
	public void upgradeUnit(byte[] data) throws IOException {
		logInfo("***METHOD CALL***");
	}

	// No way to do this in NTCIP
	@Override
	public void requestConnectionStatus() {
		logInfo("***METHOD CALL***");
	}
	
	@Override
	public void verifyConnectionStatus() {
		logInfo("***METHOD CALL***");
	}

	@Override
	public void confirmLibraryCache() throws IOException {
		logInfo("***METHOD CALL***");
	}
	
	/**
	 * Doesn't do anything.
	 */
	@Override
	public void setUniqueID(long id) throws IOException {
		logInfo("***METHOD CALL***: ("+id+")");
	}
	/**
	 * Doesn't do anything.
	 */
	@Override
	public void requestUnitID() throws IOException {
		logInfo("***METHOD CALL***");
	}
	
	@Override
	public void resetConnectionWatchdog(int timeout) throws IOException {
		logInfo("***METHOD CALL***: ("+timeout+")");
	}
	
	@Override
	public void debug(){
		debug = true;
	}
	
	@Override
	public void requestNtcipCommunityString() throws IOException {
		logInfo("***METHOD CALL***");
		invokeNtcipCommunityString(getCommunityName());
		
	}
	
	@Override
	public void setConnectionLog(ConnectionLog log)
	{
		connectionLog = log;


	    writer = log.getPrintWriter();
	    
	}
	

	@Override
	public void requestBaseNtcipUnitData() throws IOException {
		logInfo("MessageBoard requesting to verify base NTCIP unit data.");
		requestIn(20);
	}


	/**
	 * This shouldn't happen yet, not until we've gotten a defaultInfo object 
	 * set for this sign. This should be called after a board at an address has been 
	 * detected, so no initialization, we actually need to ASK the board for the info.
	 * @throws IOException 
	 */
	public ArrayList<Object> getBaseNtcipUnitData() throws IOException {
		return get(new OidObject[]{	ntcipObjs.moduleMake,
									ntcipObjs.moduleModel,
									ntcipObjs.moduleVersion
				});
	}
	
	@Override
	public void requestMessageBoardType() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(21);
	}
	
	@Override
	public void requestCharacterCells() throws IOException {
		logInfo("***METHOD CALL***");
	}
	
	/**
	 * This should be called after a connection to a sign has been established,
	 * assuming we've actually captured the OIDs for the specific unit.
	 */
	protected int getCharCellHeight() throws IOException {
		try {
			return (int) get(ntcipObjs.characterHeight);
		} catch (UnsupportedObjectException e) {
			return 7;
		}
	}
	/**
	 * This should be called after a connection to a sign has been established,
	 * assuming we've actually captured the OIDs for the specific unit.
	 */
	protected int getCharCellWidth() throws IOException {
		try {
			return (int) get(ntcipObjs.characterWidth);
		} catch (UnsupportedObjectException e) {
			return 5;
		}
	}
	

	/**
	 * Set the time, if it is settable for the particular board.
	 */
	public boolean setTime(int time) {
		if (quirks.isTimeSettable()) {
			try {
				return set(ntcipObjs.globalTime, time);
			} catch (RequestFailedException e) {
				logError(e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Sets the standard time zone offset of the sign.
	 */
	public boolean setTimeZone(TimeZone timeZone){
		// the standard time zone uses seconds as its base.
		final int timeOffset = timeZone.getRawOffset() / 1000;
		try {
			return set(ntcipObjs.stdTimeZone, timeOffset);
		} catch (RequestFailedException e) {
			logError(e.getMessage());
			return false;
		}
	}
	
	/**
	 * This is faking a communication password, because NTCIP does not
	 * have an real password capability.
	 * @param community
	 */
	public boolean setCommunityName(String community){
		try {
			return set(ntcipObjs.communityName, community);
		} catch (RequestFailedException e) {
			logError(e.getMessage());
			return false;
		}
	}
	
}
