package com.seltanex.net.ntcip;

import com.seltanex.net.FontInfoPackage;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.UnsupportedObjectException;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;

/**
 * Communicates with an NTCIP sign over SNMP: transport setup, retry and
 * timeout settings, and typed getters that read sign status and
 * configuration values.
 */
public class NtcipCommunicator extends MessageBoardCommunicator {

	private static final int DEFAULT_RETRIES = 4;
	private static final int DEFAULT_TIMEOUT = 5000;//ms
	
	private TransportMapping transport;
	private int numRetries =DEFAULT_RETRIES;
	private int timeout =DEFAULT_TIMEOUT;

	NtcipObjectDefinitions ntcipObjs;

	/**
	 * Max number of simultaneous in-flight requests to the sign.
	 */
	protected int maxInFlightLimit = 1;
	
	private final String address;
	private final String community;
	private String port;
	private int transportType;
	
	/** 
	 * Whether the Communicator is currently connected with the sign or not.
	 */
	boolean connected = false;
	
	/** 
	 * An indicator for what to expect from the sign, allowing stored future requests to 
	 * pick up on expected quirks and perform alternate behavior.
	 */
	protected NtcipQuirks quirks = new NtcipQuirks();

	protected NtcipBoardDefaultInfo defaultInfo;
	
	SnmpRequestThread snmpReqThread = new SnmpRequestThread();
	
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();

	private Target getTarget() throws UnknownHostException
	{
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community));

		// Types 2 and 3 use TCP; every other value, including 0, falls through to UDP with
		// "address/port" as the address string.
		switch(transportType)
		{
		case 2:
		case 3:
			// TCP transports
			timeout = 30000;
			numRetries = 0;
			
			// A non-numeric port throws NumberFormatException here, which callers do not see
			// declared.
			int portV = Integer.parseInt(port);
	        InetAddress addressV = InetAddress.getByName(address);
			
			target.setAddress(new TcpAddress(addressV, portV));
			
			break;
		default:
			target.setAddress(new UdpAddress(address+"/"+port));
			break;
		}
		
		// The retry and timeout values are read after the switch so the TCP overrides above take
		// effect on this target.
		target.setRetries(numRetries);
		target.setTimeout(timeout);
		target.setVersion(SnmpConstants.version1);
		
		return target;
	}

	/** Close the transport, if there is one. */
	public void closeTransport() {
		try {
			if(transport!=null) {
				transport.close();
			}
			logInfo("Closed the transport.");
		} catch (IOException e) {
			logError(Utilities.formatStackTrace(e.getStackTrace()));
		}
	}

	public void setRetries(int numRetries) {
		this.numRetries = numRetries;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetries() { return numRetries; }
	public int getTimeout() { return timeout; }
	
	protected void setMaxInFlightLimit(int limit) {
		maxInFlightLimit = limit;
	}
	
	public void handleDisconnection() {
		// Only the first disconnection clears the queue and notifies listeners; repeated calls
		// while already disconnected do nothing.
		if(connected) {
			// The queue is shared with the request thread, so it is cleared under its own lock.
			synchronized (snmpReqThread.mainReqQueue) {
				snmpReqThread.mainReqQueue.clear();
			}
			
			logInfo("Letting MessageBoard know we're disconnected.");
			connected = false;
			
			invokeConnectionChanged(false);
		}
		
	}

	// Get number of permanent messages.
	public int getNumPermMsgs() throws IOException {
		int numPermMsg = 0;
		try {
			Object numPermMsgObj = get(ntcipObjs.numPermMsg);
			numPermMsg = (Integer) numPermMsgObj;
		} catch (UnsupportedObjectException e) {
		}
		return numPermMsg;
	}

	// Get graphics info package for the graphics at index 'graphicsIndex'.
	public GraphicsInfoPackage getGraphicInfo(int graphicsIndex) throws IOException {
		// -12345 is the value getNumGraphics returns when the sign lacks the object, so a graphics
		// table read is skipped for such signs.
		if (getNumGraphics() == -12345)
			return null;
		try {
			ArrayList<Object> graphicsTableInfo = get(ntcipObjs.graphicTable(graphicsIndex));
			return new GraphicsInfoPackage(graphicsTableInfo);
		} catch (UnsupportedObjectException e) {
			return null;
		}
	}

	public int getNumGraphics() throws IOException {
		// -12345 marks "unsupported" here and in the other getters below; callers must test for it
		// rather than treat it as a count.
		int numGraphics = -12345;
		try {
			Object numGraphicsObj = get(ntcipObjs.numGraphics);
			numGraphics = (Integer) numGraphicsObj;
		} catch (UnsupportedObjectException e) {
			//XXX:Log an error for numGraphicsObj
		}
		return numGraphics;
	}

	// Defines Alphanumeric or RGB models
	public int getColorScheme() throws IOException {
		// Signs that lack the object are reported with scheme 1.
		int colorScheme = 1;
		try {
			Object colorSchemeObj = (Object) get(ntcipObjs.colorScheme);
			colorScheme = (Integer) colorSchemeObj;
		} catch (UnsupportedObjectException e) {
			//instantiated signs with no colorScheme default to 1
		}
		return colorScheme;
	}

	// Get info for the error in message activation.
	public int getActivateMsgErr() throws IOException {
		int activateMsgErr = 0;
		try {
			Object activateMsgErrObj = get(ntcipObjs.activateMsgErr);
			activateMsgErr = (Integer) activateMsgErrObj;
		} catch (UnsupportedObjectException e) {
		}
		return activateMsgErr;
	}

	// Number of illumBrightLvl supported by this sign.
	public int getNumIllumBrightLevels() throws IOException {
		int numIllumBrightLevels = 0;
		try {
			Object numIllumBrightLvlObj = get(ntcipObjs.numIllumBrightLvl);
			numIllumBrightLevels = (Integer) numIllumBrightLvlObj;
		} catch (UnsupportedObjectException e) { }
		return numIllumBrightLevels;
	}

	// Maximum number of characters per font.
	public int getMaxCharsPerFont() throws IOException {
		int maxCharsPerFont = 0;
		try {
			Object maxCharsPerFontObj = get(ntcipObjs.maxCharactersPerFont);
			maxCharsPerFont = (Integer) maxCharsPerFontObj;
		} catch (UnsupportedObjectException e) { }
		return maxCharsPerFont;
	}

	// Returns a Character Information Package, containing information of the
	// character at index charIndex in the font at index fontIndex
	public CharInfoPackage getCharInfo(int fontIndex, int charIndex) throws IOException {
		CharInfoPackage ret;
		try {
			ret = new CharInfoPackage(get(ntcipObjs.charTable(fontIndex, charIndex)));
		} catch (UnsupportedObjectException e) {
			ret = null;
		}
		return ret;
	}

	/** Returns a Font Information Package, which contains information about the font at fontIndex. */
	public FontInfoPackage getFontInfo(int fontIndex) throws IOException {
		FontInfoPackage f;
		try {
			f = new FontInfoPackage(get(ntcipObjs.fontTable(fontIndex)));
			// A font without a name is treated as undefined.
			if (f.name.isEmpty()) {
				f = null;
			}
		} catch (UnsupportedObjectException e) {
			logError(e.getMessage());
			f = null;
		}
		return f;
	}

	public String getCommunityName() throws IOException {
		String ret;
		try {
			Object retObj = get(ntcipObjs.communityName);
			ret = retObj.toString();
		} catch (UnsupportedObjectException e) {
			ret = "";
			//XXX:Log error here
		}
		return ret;
	}
	public int getStdTimeZone() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.stdTimeZone);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = 0;
			//XXX:Log error here
		}
		return ret;
	}
	public String[] getSupportedMultiTags(boolean graphicsSupported) throws IOException {
		try {
			Object tags = get(ntcipObjs.supportedMultiTags);
			String s = tags.toString();
			if(!s.isEmpty()) {
				// convert hex string to bytes
				byte[] dest = new byte[(s.length() + 1) / 3];
				int i = 0;
				for(String part : s.split(":")) {
					dest[i++] = (byte)Integer.parseInt(part, 16);
				}
				// separate bits
				int[] bits = new int[dest.length * 8];
				for(int j = 0; j < bits.length; j++) {
					// Bits are read most significant first within each byte, so bit 0 of the list
					// is the top bit of the first byte and maps to strings[0].
					bits[j] = (dest[j >> 3] >> (7 - (j & 0x7))) & 1;
				}
				String[] strings = {
						"cb",
						"cf",
						"fl",
						"fo",
						"gn",
						"hc",
						"jl",
						"jp",
						"ms",
						"mv",
						"nl",
						"np",
						"pt",
						"sc",
						"f1",
						"f2",
						"f3",
						"f4",
						"f5",
						"f6",
						"f7",
						"f8",
						"f9",
						"f10",
						"f11",
						"f12",
						"f13",
						"tr",
						"cr",
						"pb",
						"unk1",
						"unk2"
				};
				// put tags into an ArrayList
				ArrayList<String> supportedTags = new ArrayList<>();
				// Each set bit j names the tag strings[j]; a reply longer than four bytes sets j
				// past the 32 entries and lands in the general catch, which returns an empty
				// array.
				for(int j = 0; j < bits.length; j++) {
					if(bits[j] == 1) {
						supportedTags.add(strings[j]);
					}
				}
				// "g" is never taken from the sign's bitmap; it is added only when the caller says
				// graphics are supported.
				if(graphicsSupported) {
					supportedTags.add("g");
				}
				String[] allTags = new String[supportedTags.size()];
				for(int t=0;t<allTags.length;t++) {
					allTags[t] = supportedTags.get(t);
				}
				return allTags;
			} else {
				return new String[0];
			}
		} catch (UnsupportedObjectException e) {
			return new String[0];
		} catch(IOException e) {
			throw new IOException(e);
		}catch(Exception e) { //oops, didn't expect that
			logError("Something happened in our processing of the supported MULTI tag string: "+e);
			return new String[0];
		}
	}

	public int getGraphicBlockSize() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.graphicBlockSize);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}
	public int getMaxGraphicSize() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.maxGraphicsSize);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}
	public int getMaxNumGraphics() throws IOException{
		int ret;
		try {
			Object retObj = (Object) get(ntcipObjs.maxNumGraphics);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getIllumControl() throws IOException {
		int ret = 2;
		try {
			ret = (Integer) get(ntcipObjs.illumCtrl);
		} catch (UnsupportedObjectException e) { /* log probably? */}
		return ret;
	}
	
	public int getDefaultPageJustif() throws IOException {
		int defPageJustif = 3;
		try {
			defPageJustif = (Integer)get(ntcipObjs.defaultPageJustification);
			// A reply of 1 is replaced with 3, the same value used when the object is unsupported.
			if (defPageJustif == 1) {
				logInfo("OVERWRITING A DEFAULT VALUE: The sign returned 1 for page justification. Storing the default value (3).");
				defPageJustif=3;
			}
		} catch (UnsupportedObjectException e) {
			logInfo("OVERWRITING A DEFAULT VALUE: The sign does not support the page justification object. Storing the default value (3).");
		}
		return defPageJustif;
	}

	public int getDefaultLineJustif() throws IOException {
		int defLineJustif = 3;
		try {
			defLineJustif = (Integer)get(ntcipObjs.defaultLineJustification);
			// As with page justification, a reply of 1 is replaced with 3.
			if (defLineJustif == 1) {
				logInfo("OVERWRITING A DEFAULT VALUE: The sign returned 1 for line justification. Storing the default value (3).");
				defLineJustif=3;
			}
		} catch (UnsupportedObjectException e) {
			logInfo("OVERWRITING A DEFAULT VALUE: The sign does not support the line justification object. Storing the default value (3).");
		}
		return defLineJustif;
	}

	public int getDefaultFont() throws IOException {
		int defaultFont = 1;
		try {
			defaultFont = (Integer)get(ntcipObjs.defaultFont);
		} catch (UnsupportedObjectException e) { }
		return defaultFont;
	}

	public int getDefaultPageOffTime() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.defaultPageOffTime);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = 0;
		}
		return ret;
	}
	public int getDefaultPageOnTime() throws IOException {
		int ret;
		try {
			Object retObj = (Object) get(ntcipObjs.defaultPageOnTime);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = 30;
		}
		return ret;
	}
	public int getMaxNumVolatileMessages() throws IOException {
		int numMsgs;
		try {
			numMsgs = (Integer) get(ntcipObjs.maxNumVolatileMsg);
		} catch (UnsupportedObjectException e) {
			numMsgs = 0;
		}
		return numMsgs;
	}
	
	/**
	 * @return the smallest limit between the SNMP max number of messages
	 * and any local restrictions we have programmed for the specific 
	 * sign type. Returns 0 if the maximum number of messages
	 * is unsupported or UnsupportedObjectException is thrown.
	 * @throws IOException
	 */
	public int getMaxNumChangeMessages() throws IOException {
		int numMsgs;
		try {
			numMsgs = (Integer) get(ntcipObjs.maxNumChangeMsg);
			// The sign's own limit is capped by the quirk limit, so the result never exceeds what
			// the quirks allow.
			numMsgs = Math.min(numMsgs, quirks.getMaxChangeMsgLimit());
		} catch (UnsupportedObjectException e) {
			numMsgs = 0;
		}
		return numMsgs;
	}

	public int getSignWidthPx() throws IOException {
		int width;
		try {
			width = (Integer) get(ntcipObjs.signWidthPx);
		} catch (UnsupportedObjectException e) {
			width = 0;
			logError("NOTE: This sign width (px) object unsupported. Storing as default ("+width+")");
		}
		return width;
	}
	public int getSignHeightPx() throws IOException {
		int height;
		try {
			height = (Integer) get(ntcipObjs.signHeightPx);
		} catch (UnsupportedObjectException e) {
			height = 0;
			logError("NOTE: This sign width (px) object unsupported. Storing as default ("+height+")");
		}
		return height;
	}
	
	public int getSignType() throws IOException {
		int signType;

		// A nonzero quirk sign type takes priority and skips the SNMP read entirely.
		if( quirks != null && quirks.getSignType() != 0) {
			// A quirk has supplied this value, so just use that.
			signType = quirks.getSignType();
		} else {
			try {
				signType = (Integer) get(ntcipObjs.signType);
			} catch (UnsupportedObjectException e) {
				signType = 134; // Default to a full matrix; 134 is a portable full matrix sign
				logError("NOTE: Sign type object unsupported. Storing as default (full matrix)");
			}
		}
		return signType;
	}
    
	public boolean testing = false;
	
	public String getSignTypeConstant(boolean useDefaultInfo) throws IOException {
		int signType;
		if(useDefaultInfo) {
			// Until the basic default info future completes, defaultInfo may not be filled, so
			// full matrix is assumed.
			if(!basicDefInfo.isDone()) return "fullmatrix";
			signType = defaultInfo.signType;
		} else {
			signType = getSignType();
		}
		switch (signType) {
			// Any type other than character or line matrix, including other and blank-out signs,
			// is treated as full matrix.
			default: return "fullmatrix"; //default to full matrix for any other types
			
			case 4: // character matrix
			case 132: // portable character matrix
				return "charcell";
			
			case 5: // line matrix
			case 133: // portable line matrix
				return "linematrix";
		}
	}
	
	private String getSignTypePrettyPrinted() throws IOException {
		switch (getSignType()) {
			default: return "Unknown";
			
			case 1:
				return "Other (refer to device manual)";
			
			case 2:
				return "Blank-Out Sign";
				
			case 3:
				return "Changeable Message Sign";
				
			case 4:
				return "Variable Message Sign - Character Matrix Setup";
				
			case 5:
				return "Variable Message Sign, Line Matrix Setup";
				
			case 6:
				return "Variable Message Sign, Full Matrix Setup";
				
			case 129:
				return "Portable, Other (refer to device manual)";
				
			case 130:
				return "Portable Blank-Out Sign";
				
			case 131:
				return "Portable Changeable Message Sign";
				
			case 132:
				return "Portable Variable Message Sign - Character Matrix Setup";
				
			case 133:
				return "Portable Variable Message Sign, Line Matrix Setup";
				
			case 134:
				return "Portable Variable Message Sign, Full Matrix Setup";
		}
	}

	public int getPixTestActiv() throws IOException {

		int ret;
		try {
			Object retObj = get(ntcipObjs.pixTestActivation);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}
	public int getNumRowsPixFailTable() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.numRowsPixFailTable);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getFreeBytesVolatileMemory() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.freeBytesVolatileMem);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}
	public int getFreeBytesChangeMemory() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.freeBytesChangeMem);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getStatIllumLightOut() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.illumLightOutput);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}
	public int getMaxIllumPhotoLvl() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.maxIllumPhotocellLvl);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public long getSysUptime() throws IOException {
		long ret;
		try {
			ret = (Long) get(ntcipObjs.sysUptime);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	private boolean gpsFieldsUnsupported = false;
	public GpsPosition getPosition() throws IOException {
		// Once either coordinate has come back as -12345, later calls return no-fix without asking
		// the sign again.
		if(gpsFieldsUnsupported)
			return new GpsPosition(-1000,-1000,0);
		try {
			int rawLat = (Integer) get(ntcipObjs.gpsPositionLatitude);
			int rawLon = (Integer) get(ntcipObjs.gpsPositionLongitude);
			
			if(rawLat == -12345 || rawLon == -12345)
				gpsFieldsUnsupported = true;
			
			// Raw values are millionths of a degree; for example 45123456 becomes 45.123456.
			double latitude = rawLat/1000000.0;
			double longitude = rawLon/1000000.0;

			double uncertainty = quirks.getUncertainty();
			
			// Check for out-of-range or unsupported values, meaning no GPS fix.
			if(latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180 || rawLat == -12345 || rawLon == -12345) {
				logInfo("Setting GPS position as no fix.");
				latitude = -1000;
				longitude = -1000;
				uncertainty = 20015086.79602057;
			}

			return new GpsPosition(latitude,longitude,uncertainty);
		} catch (UnsupportedObjectException e) {
			return new GpsPosition(-1000,-1000,0);
		}
	}
	
	public long getGlobalTime() throws IOException {
		long ret;
		try {
			ret = (Long) get(ntcipObjs.globalTime);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		} catch (IOException e){
			ret = -12345;
		}
		return ret;
	}
	public long getLocalTime() throws IOException {
		long ret;
		try {
			ret = (Long) get(ntcipObjs.localTime);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		} catch (IOException e){
			ret = -12345;
		}
		return ret;
	}
	public int getSignVolts() throws IOException {
		int signVolts;
		try {
			signVolts = (Integer) get(ntcipObjs.signVolts);
		} catch (UnsupportedObjectException e) {
			signVolts = -12345;
		}
		return signVolts;
	}
	public String getPowerSource() throws IOException {
		String powerSrc;
		try {
			switch((Integer) get(ntcipObjs.powerSource))
			{
				case 1: powerSrc = "Other"; break;
				case 2: powerSrc = "Power shut down"; break;
				case 3: powerSrc = "No sign power"; break;
				case 4: powerSrc = "AC line"; break;
				case 5: powerSrc = "Generator"; break;
				case 6: powerSrc = "Solar"; break;
				case 7: powerSrc = "Battery UPS"; break;
				default: powerSrc = "N/A"; break;
			}
		} catch (UnsupportedObjectException e) {
			powerSrc = "N/A";
		}
		return powerSrc;
	}
	
	public String getMsgString(int memType, int msgNum) throws IOException {
		String msgString;
		try {
			// Index 2 of the message table row is the field read as the message text; indices 3, 5
			// and 8 below are read as owner, beacon and status.
			msgString = get(ntcipObjs.messageTable(memType, msgNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			msgString="";
		}
		return msgString;
	}
	public int getTemperature() throws IOException {
		int temp;
		try {
			int sensorTemp = (Integer) get(ntcipObjs.tempTable(1)[2]);
			int housingTemp = (Integer) get(ntcipObjs.minTempSignHousing);
			// The larger of the first sensor reading and the minimum housing temperature is
			// reported.
			if (sensorTemp>housingTemp) {
				temp=sensorTemp;
			}
			else {
				temp=housingTemp;
			}
		} catch (UnsupportedObjectException e) {
			temp = -12345;
		}
		return temp;
	}
	public int getBeaconStatus(int memType, int msgNum) throws IOException {
		int beaconStat;
		try {
			Object tmp = get(ntcipObjs.messageTable(memType, msgNum)[5]);
			beaconStat = (Integer) tmp;
		} catch (UnsupportedObjectException e) {
			beaconStat = -12345;
		}
		return beaconStat;
	}
	public String getMsgOwner(int memType, int msgNum) throws IOException {
		String owner;
		try {
			owner = get(ntcipObjs.messageTable(memType, msgNum)[3]).toString();
		} catch (UnsupportedObjectException e) {
			owner = "";
		}
		return owner;
	}
	public int getFontStatus(int fontNum) throws IOException {
		int fontStatus;
		try {
			fontStatus = (Integer) get(ntcipObjs.fontTable(fontNum)[7]);
		} catch (UnsupportedObjectException e) {
			fontStatus = -12345;
		}
		return fontStatus;
	}
	public String getMessageTableSource() throws IOException {
		String msgTableSource;
		try {
			msgTableSource = get(ntcipObjs.msgTableSource).toString();
		} catch (UnsupportedObjectException e) {
			msgTableSource = "";
		}
		return msgTableSource;
	}
	
	public String getFontName(int fontNum) throws IOException {
		String fontName;
		try {
			fontName = get(ntcipObjs.fontTable(fontNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			fontName = "";
		}
		return fontName;
	}
	
	public int getFontHeight(int fontNum) throws IOException {
		int fontHeight;
		try {
			fontHeight = (Integer) get(ntcipObjs.fontTable(fontNum)[3]);
		} catch (UnsupportedObjectException e) {
			fontHeight = -12345;
		}
		return fontHeight;
	}
	
	public String getCharBitmap(int fontIndex, int ascii) throws IOException {
		String ret;
		try {
			ret = get(ntcipObjs.charTable(fontIndex, ascii)[2]).toString();
		} catch (UnsupportedObjectException e) {
			ret = "";
		}
		return ret;
	}
	
	public int getCharWidth(int fontIndex, int ascii) throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.charTable(fontIndex, ascii)[1]);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}
	
	public int getMsgStatus(int msgMemType, int msgNum) throws IOException {
		int msgStatus;
		try {
			msgStatus = (Integer) get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
		} catch (UnsupportedObjectException e) {
			msgStatus = -12345;
		}
		return msgStatus;
	}

	public int getGraphicStatus(int index) throws IOException {
		int graphicStatus;
		try {
			graphicStatus = (Integer) get(ntcipObjs.graphicTable(index)[9]);
		} catch (UnsupportedObjectException e) {
			graphicStatus = -12345;
		}
		return graphicStatus;
	}

	@SuppressWarnings("unused")
	private String getGraphicBitmapBlock(int graphicNum, int i) throws IOException {
		String graphicBitMap;
		try {
			graphicBitMap = get(ntcipObjs.graphicsBitmapTable(graphicNum,i)[2]).toString();
		} catch (UnsupportedObjectException e) {
			graphicBitMap = "";
		}	
		return graphicBitMap;
	}
	
	public Set<String> getDefaultSupportedMultiTags() {
		// Returns null, not an empty set, when no default info or no tags are stored, so callers
		// must check for null.
		Set<String> returnVal = null;
		if(defaultInfo != null 
			&& defaultInfo.supportedMultiTags != null
			&& defaultInfo.supportedMultiTags.length > 0) {
			returnVal = new HashSet<String>(Arrays.asList(defaultInfo.supportedMultiTags));
		}
		return returnVal;
	}
    
}
