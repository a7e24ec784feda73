/*
 * Sends info-protocol packets as one channel carried over a SecureProtocol. Each packet is written
 * under the shared sendLock: startPacket(identifier) opens it, a static writePacket helper writes
 * the body with the stored protocolVersion, and finishPacket(identifier) closes it. setInput must
 * run before any send, because it supplies the output stream and the version that every write
 * uses. Some operations depend on the version: below 12, time adjustment and the sensor-log and
 * battery-history requests send nothing, and below 13 the compact configuration calls fall back to
 * one text packet per variable.
 */
package com.seltanex.protocols.info;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Has no read loop of its own; every public method except the accessors builds and frames exactly
 * one outgoing packet, or a short series of them for the configuration helpers.
 */
public final class EmbededInfoProtocol extends InfoProtocol
{
	private static final String LOG_ID = "EmbededInfoProtocol";


	/**
	 * The secure layer whose startPacket and finishPacket bracket every packet written here;
	 * identifier is passed to both calls each time.
	 */
	final SecureProtocol protocol;
	final int identifier;


	/**
	 * Hands sp.sendLock to the superclass as sendLock, so sends here are serialized with any other
	 * code that locks on the same SecureProtocol's sendLock.
	 */
	public EmbededInfoProtocol(SecureProtocol sp, int ident) {
		super(sp.sendLock);
		this.protocol = sp;
		this.identifier = ident;
	}


	/**
	 * Must be called before any send: out is the stream every writePacket call targets, and
	 * version decides both the packet layouts and which of the version-gated methods do anything.
	 */
	public void setInput(DataInputStream in, DataOutputStream out, int version) {
		this.in = in;
		this.out = out;
		
		protocolVersion = version;
		authenticated = true; // WARNING: Maybe we should only do this with protocol_version check.
	}

	
	public int getProtocolVersion() {
		return protocolVersion;
	}


	/**
	 * Left empty because the version is supplied directly through setInput rather than negotiated
	 * on this channel.
	 */
	protected void waitForVersionNegotiation() throws IOException {
	}


	/**
	 * Start, body and finish must stay inside one synchronized block; if they were split, another
	 * thread could write its bytes between this packet's start and finish and corrupt the framing.
	 */
	public void send(InfoPacket packet) throws IOException {
		log(packet.toString());
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			packet.write(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	public void sendComponentInfo(String cat, String id, String url, String desc, String notes) throws IOException {
		log("deprecated?");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoComponentInformationPacket.writePacket(out, protocolVersion, cat, id, url, desc, notes);
			protocol.finishPacket(identifier);
		}
	}


	public void sendCategoryList(String[] cats) throws IOException {
		log("deprecated?");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoCategoryListPacket.writePacket(out, protocolVersion, cats);
			protocol.finishPacket(identifier);
		}
	}


	public void sendComponentList(String cat, String[] comps) throws IOException {
		log("deprecated?");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoComponentListPacket.writePacket(out, protocolVersion, cat, comps);
			protocol.finishPacket(identifier);
		}
	}


	public void requestComponentInfo(String cat, String id) throws IOException {
		log("%s / %s", cat, id);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoComponentQueryPacket.writePacket(out, protocolVersion, cat, id);
			protocol.finishPacket(identifier);
		}
	}


	public void requestComponentListing(String cat) throws IOException {
		log(cat);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoComponentListRequestPacket.writePacket(out, protocolVersion, cat);
			protocol.finishPacket(identifier);
		}
	}


	public void getTime() throws IOException {
		log("request");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoGetTimePacket.writePacket(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	public void setTime(long time, String timeZone) throws IOException {
		log("%d %s", time, timeZone);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoSetTimePacket.writePacket(out, protocolVersion, time, timeZone);
			protocol.finishPacket(identifier);
		}
	}

	public void adjustTime(long time) throws IOException {
		if(protocolVersion < 12) {
			// This packet is not supported by the old protocol.  Silently ignore.
			return;
		}
		log("%d", time);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoTimeAdjustmentPacket.writePacket(out, protocolVersion, time);
			protocol.finishPacket(identifier);
		}
	}


	public void getPhotocellLimits() throws IOException {
		log("request");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoGetPhotocellLimitsPacket.writePacket(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	public void setPhotocellLimits(int min, int max) throws IOException {
		log("%d - %d", min, max);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoSetPhotocellLimitsPacket.writePacket(out, protocolVersion, min, max);
			protocol.finishPacket(identifier);
		}
	}


	public void setSolarPanelOrientation(int orientation) throws IOException {
		log("%d", orientation);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoSetSolarPanelOrientationPacket.writePacket(out, protocolVersion, orientation);
			protocol.finishPacket(identifier);
		}
	}


	public void requestFontList() throws IOException {
		log("request");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontListRequestPacket.writePacket(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	public void sendFontList(String fonts) throws IOException {
		log(fonts);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontListPacket.writePacket(out, protocolVersion, fonts);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * Writes the same packet type as sendConfiguration; the only difference is the null value in
	 * place of a value string.
	 */
	public void requestConfiguration(String id) throws IOException {
		log(id);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoConfigurationPacket.writePacket(out, protocolVersion, id, null);
			protocol.finishPacket(identifier);
		}
	}


	public void requestConfigurationNotification(boolean wantNotification) throws IOException {
		log("%b", wantNotification);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoConfigurationNotificationPacket.writePacket(out, protocolVersion, wantNotification);
			protocol.finishPacket(identifier);
		}
	}


	public void sendConfiguration(String id, String value) throws IOException {
		log("%s: %s", id, value);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoConfigurationPacket.writePacket(out, protocolVersion, id, value);
			protocol.finishPacket(identifier);
		}
	}
	
	
	public void sendCommand(String command, int id, String parameter) throws IOException {
		log("<%d> %s(%s)", id, command, parameter);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoCommandPacket.writePacket(out, protocolVersion, command, id, parameter);
			protocol.finishPacket(identifier);
		}
	}


	public void requestFontsDigest() throws IOException {
		log("request");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontsDigestRequestPacket.writePacket(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	public void sendFontsDigest(byte[] digest) throws IOException {
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontsDigestPacket.writePacket(out, protocolVersion, digest);
			protocol.finishPacket(identifier);
		}
	}


	public void requestFontsDescription(boolean ntcip) throws IOException {
		log(ntcip ? "ntcip" : "non-ntcip");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontsDescriptionRequestPacket.writePacket(out, protocolVersion, ntcip);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * The count sent depends on the font set. For NTCIP fonts, only non-null entries are counted,
	 * but the whole array is passed on: for [A, null, B], count is 2 and the array length is 3.
	 * For the normal font list, count is simply the array length.
	 */
	public void sendFontsDescription(DisplayFontManager fontManager, boolean ntcip) throws IOException {
		int count = 0;
		DisplayFont[] fontArray;
			
		if(ntcip) {
			fontArray = fontManager.getNtcipFonts();
			for(int i = 0; i < fontArray.length; i++) {
				if(fontArray[i] != null) {
					count++;
				}
			}
		} else {
			fontArray = fontManager.getFonts();
			count = fontArray.length;
		}

		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontsDescriptionPacket.writePacket(out, protocolVersion, count, fontArray);
			protocol.finishPacket(identifier);
		}
	}


	public void requestFont(String fontName) throws IOException {
		log("%s", fontName);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoGetFontPacket.writePacket(out, protocolVersion, fontName);
			protocol.finishPacket(identifier);
		}
	}


	public void sendFont(String fontname, int size, byte[] data) throws IOException {
		log("%s (%d)", fontname, size);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFontPacket.writePacket(out, protocolVersion, fontname, size, data);
			protocol.finishPacket(identifier);
		}
	}


	public void rebootMachine() throws IOException {
		log("reboot");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoRebootPacket.writePacket(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	public void setSecret(byte[] secret) throws IOException {
		log("setSecret()");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoSetSecretPacket.writePacket(out, protocolVersion, secret);
			protocol.finishPacket(identifier);
		}
	}


	public void appendFile(String destinationName, byte[] data) throws IOException {
		log(destinationName);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			// All file operations share InfoFileManagementPacket. The int argument picks the
			// operation, and each method passes a different value, except the three putFile
			// overloads, which all pass 1. The data, source and tempData slots are filled only by
			// the operations that use them.
			InfoFileManagementPacket.writePacket(out, protocolVersion, 14, destinationName, data, null, null);
			protocol.finishPacket(identifier);
		}
	}
	
	
	public void putFile(String destinationName, byte[] data) throws IOException {
		log(destinationName);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 1, destinationName, data, null, null);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * Instead of an in-memory array, the packet takes its content from source, and tempData is
	 * handed through to writePacket. sendLock is held for the whole write, so other sends on that
	 * lock wait until the file has been written.
	 */
	public void putFile(String destinationName, File source, byte[] tempData) throws IOException {
		log("%s => %s", source, destinationName);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 1, destinationName, null, source, tempData);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * Same as the overload above, with the listener passed on to writePacket. Progress callbacks
	 * therefore run while sendLock is held.
	 */
	public void putFile(String destinationName, File source, byte[] tempData, ProgressListener listener) throws IOException {
		log("%s => %s", source, destinationName);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 1, destinationName, null, source, tempData, listener);
			protocol.finishPacket(identifier);
		}
	}


	public void getFile(String filename) throws IOException {
		log(filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 0, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void requestMD5(String filename) throws IOException {
		log(filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 8, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}
	
	public void requestCRC32(String filename) throws IOException {
		log(filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 12, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void deleteFile(String filename) throws IOException {
		log(filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 3, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void requestFileSize(String filename) throws IOException {
		log(filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 6, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void requestFilePermissions(String filename) throws IOException {
		log("requestFilePermissions(%s)", filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 4, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void setFilePermissions(String filename, boolean executable) throws IOException {
		log("setFilePermissions(%s, %b)", filename, executable);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			// The executable flag travels in the data slot as a single byte: 1 for true, 0 for
			// false.
			InfoFileManagementPacket.writePacket(out, protocolVersion, 5, filename, new byte[] { executable ? (byte)1 : (byte)0 }, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void createDirectory(String dirname) throws IOException {
		log("createDirectory(%s)", dirname);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 10, dirname, null, null, null);
			protocol.finishPacket(identifier);
		}
	}


	public void requestDirectoryListing(String filename) throws IOException {
		log("requestDirectoryListing(%s)", filename);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoFileManagementPacket.writePacket(out, protocolVersion, 2, filename, null, null, null);
			protocol.finishPacket(identifier);
		}
	}
	
	
	public void sendDebugLog(byte[] logData) throws IOException {
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoDebugLogPacket.writePacket(out, protocolVersion, logData);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * InfoRadarBinaryPacket builds both the request, through writeRequestPacket, and the data
	 * reply, through writePacket, which sendRadarBinary uses.
	 */
	public void requestRadarBinaryData(boolean deleteAfterDownload) throws IOException {
		log("requestRadarBinaryData()");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoRadarBinaryPacket.writeRequestPacket(out, protocolVersion, deleteAfterDownload);
			protocol.finishPacket(identifier);
		}
	}
	
	
	public void sendRadarBinary(byte[] radarData) throws IOException {
		// Logs the full contents of radarData as text before sending.
		log("sendRadarBinaryData() "+Arrays.toString(radarData));
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoRadarBinaryPacket.writePacket(out, protocolVersion, radarData);
			protocol.finishPacket(identifier);
		}
	}
	
	
	/**
	 * The four flags, limit and coalesceCount are written into the request exactly as given, with
	 * no checks here.
	 */
	public void requestEmsDataLog(
			boolean batteryVolts,
			boolean batteryWatts,
			boolean solarVolts,
			boolean solarWatts,
			int limit, int coalesceCount) throws IOException 
	{
		log("requestEmsDataLog()");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoEmsDataLogRequestPacket.writePacket(out, protocolVersion,
					batteryVolts,
					batteryWatts,
					solarVolts,
					solarWatts,
					limit, coalesceCount);
			protocol.finishPacket(identifier);
		}		
	}
	

	public void sendEmsDataLog(
			double[] batteryVolts, 
			double[] batteryWatts,
			double[] solarVolts, 
			double[] solarWatts,
			int limit, int offset, int coalesceCount) throws IOException 
	{
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoEmsDataLogPacket.writePacket(out, protocolVersion, 
					batteryVolts, batteryWatts, solarVolts, solarWatts,
					limit, offset, coalesceCount);
			protocol.finishPacket(identifier);
		}
	}
	
	
	public void requestEmsCurrentData() throws IOException {
		log("requestEmsCurrentData()");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoEmsCurrentDataRequestPacket.writePacket(out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}
	
	
	public void sendEmsCurrentData(
			double batteryVolts,
			double loadAmps,
			double solarVolts,
			double solarAmps,
			double chargingAmps,
			boolean vbatteryProblemDetected,
			boolean overheatingDetected) throws IOException 
	{
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoEmsCurrentDataPacket.writePacket(out, protocolVersion, 
					batteryVolts, loadAmps, solarVolts, solarAmps, 
					chargingAmps, vbatteryProblemDetected, overheatingDetected);
			protocol.finishPacket(identifier);
		}
	}


	public void error(int code, String explanation) throws IOException {
		log("error(%d, %s)", code, explanation);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoErrorPacket.writePacket(out, protocolVersion, code, explanation);
			protocol.finishPacket(identifier);
		}
	}


	public void ping(boolean query) throws IOException {
		log("ping");
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoPingPacket.writePacket(out, protocolVersion, query);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * On protocol versions below 12 this returns without sending or logging anything, and the
	 * caller is not told.
	 */
	public void requestSensorLog(long date) throws IOException {
		if(protocolVersion >= 12) {
			log("requestSensorLog(%d)", date);
			synchronized(sendLock) {
				protocol.startPacket(identifier);
				InfoSensorLogRequestPacket.writePacket(out, protocolVersion, 0, date);
				protocol.finishPacket(identifier);
			}
		}
	}


	/**
	 * data.length is read while building the log message, so a null array throws
	 * NullPointerException before any packet is started.
	 */
	public void sendSensorLog(SensorLogDataPoint[] data) throws IOException {
		log("sendSensorLog([%d])", data.length);
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoSensorLogPacket.writePacket(out, protocolVersion, data);
			protocol.finishPacket(identifier);
		}
	}
	
	/**
	 * Like requestSensorLog, this does nothing on versions below 12.
	 */
	public void requestHistoricalBatteryVoltage(long date) throws IOException {
		if(protocolVersion >= 12) {
			log("requestHistoricalBatteryVoltage(%d)", date);
			synchronized(sendLock) {
				protocol.startPacket(identifier);
				InfoHistoricalBatteryVoltageRequestPacket.writePacket(out, protocolVersion, date);
				protocol.finishPacket(identifier);
			}
		}
	}
	
	public void sendHistoricalBatteryVoltages(AverageDailyVoltageRecord[] records) throws IOException {
		log("sendHistoricalBatteryVoltages(%s)", Arrays.toString(records));
		synchronized(sendLock) {
			protocol.startPacket(identifier);
			InfoHistoricalBatteryVoltagePacket.writePacket(out, protocolVersion, records);
			protocol.finishPacket(identifier);
		}
	}


	/**
	 * The log line is written for every version. On version 13 and up, one compact query is sent,
	 * followed by one individual query for each non-null name. For example, ("a", "b") produces
	 * three packets on version 13 but only two on version 12, which sends just the individual
	 * queries.
	 */
	public void requestConfigurationVariables(String... variables) throws IOException {
		log("queryConfigurationVariables(%s)", Utilities.join(", ", variables));
		if(protocolVersion >= 13) {
			// Use the new single packet configuration query for version 13 and above
			int[] ids = InfoCompactConfigurationPacket.calculateIDs(variables, this);
			synchronized(sendLock) {
				protocol.startPacket(identifier);
				InfoCompactConfigurationQueryPacket.write(out, protocolVersion, ids);
				protocol.finishPacket(identifier);
			}
			// Also query each variable individually.
			for(String v : variables) {
				if(v != null) {
					requestConfiguration(v);
				}
			}
		} else {
			log("Protocol version %d is too old for compact configuration query, using text-based individual query.", protocolVersion);
			// Use old text-based querying for old versions
			for(String v : variables) {
				requestConfiguration(v);			
			}
		}
	}
	
	
	/**
	 * On version 13 and up, a null or empty map sends nothing; otherwise the whole map goes out in
	 * one packet. Below 13, each entry becomes its own sendConfiguration packet, in HashMap
	 * iteration order, and a null map sends nothing.
	 */
	public void sendCompactConfigurationPacket(HashMap<String, String> variables) throws IOException {
		log("sendCompactConfigurationPacket(%s)", variables);
		if(protocolVersion >= 13) {
			// Use the new single packet configuration setting for version 13 and above
			if(variables != null && variables.size() > 0) {
				synchronized(sendLock) {
					protocol.startPacket(identifier);
					InfoCompactConfigurationPacket.writePacket(out, protocolVersion, variables);
					protocol.finishPacket(identifier);
				}
			}
		} else {
			// The compact configuration packet is not supported in this version.
			log("compact configuration packet is not supported in this version, ");
			if(variables != null) {
				// Just do the requested send operations with the old individual methods.
				for (String key : variables.keySet()) {
					sendConfiguration(key, variables.get(key));
				}
			}
		}
		
	}



	/**
	 * Includes the underlying SecureProtocol's own toString so that log lines show which
	 * connection this channel runs on.
	 */
	@Override
    public String toString() {
		return "EmbededInfoProtocol on "+protocol;
	}
}
