/*
 * Carries JSON-encoded control messages over one channel of a SecureProtocol, marked by
 * identifier. sendMessage finds the message's ID field by reflection and writes the ID byte, the
 * JSON text and a binary blob between startPacket and finishPacket under the protocol's sendLock.
 * readPacket reads the same three parts from in, maps the ID to a message class through Gson, and
 * hands the result to every registered listener. setInput must be called before readPacket, and
 * listeners is guarded by its own monitor.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.protocols.PacketReader;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.FileUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SolarNetControlProtocol implements PacketReader
{
	private int protocolVersion;
	
	final SecureProtocol protocol;
	final int identifier;
	
	/**
	 * Public, but every method here locks on the list itself; iterate through getListeners rather
	 * than the field.
	 */
	public ArrayList<SolarNetControlPacketHandler> listeners = new ArrayList<>();
	
	protected DataInputStream in;
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int ERROR = 2;
	
	private static final String LOG_ID="SolarNetControlProtocol";

	private final Gson gson;

	private String loggingTag = "";

	public volatile boolean debugPackets = false;

	public SolarNetControlProtocol(SecureProtocol sp, int ident) {
		protocol = sp;
		identifier = ident;
		
		// One Gson instance is reused for every message in both directions.
		gson = new Gson();
	}
	
	/**
	 * Stores the stream readPacket reads from and the version that getProtocolVersion reports;
	 * nothing here checks the version.
	 */
	public void setInput(DataInputStream in, int protocolVersion)
	{
		this.in = in;
		this.protocolVersion = protocolVersion;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}
	
	public void addListener(SolarNetControlPacketHandler listener)
	{
		synchronized(listeners)
		{
			this.listeners.add(listener);
		}
	}
	
	public void removeListener(SolarNetControlPacketHandler listener)
	{
		synchronized(listeners)
		{
			this.listeners.remove(listener);
		}
	}
	
	public List<SolarNetControlPacketHandler> getListeners()
	{
		synchronized(listeners)
		{
			// Returns a copy, so callers and dispatchPacket can iterate while listeners are added
			// or removed.
			return new ArrayList<>(listeners);
		}
	}
	
	public void sendMessage(SolarNetControlMessage message)throws IOException
	{
		int id;
		try {
			// getDeclaredField searches only the message's own class, not its superclasses; a
			// message lacking its own ID field, or with one that is not accessible, is logged and
			// not sent.
			Field f = message.getClass().getDeclaredField("ID");
			id = f.getInt(message);
		} catch(NoSuchFieldException ex) {
			Log.error(LOG_ID, loggingTag, ex);
			return;
		} catch(IllegalAccessException ex) {
			Log.error(LOG_ID, loggingTag, ex);
			return;
		}

		// debug
		if(debugPackets) {
			System.out.println("========================   send: [" + id + "] " + loggingTag);
			System.out.println(gson.toJson(message));
			System.out.println("========================");
		}

		// Holding sendLock stops another sender from writing between this startPacket and
		// finishPacket.
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			// writeByte keeps only the low eight bits of the ID, matching the unsigned byte that
			// readPacket reads.
			protocol.out.writeByte(id);
			FileUtils.writeLongUTF(protocol.out, gson.toJson(message));
			FileUtils.writeArray(protocol.out, message.getBinaryBlob());
			protocol.finishPacket(identifier);
		}
	}

	public void printDebugInfo()
	{
		Log.error(LOG_ID, "protocol == %s",protocol);
	}
	
	@Override public void readPacket() throws IOException {
		final int packet_id;
		// Read order mirrors sendMessage: an unsigned ID byte (0 to 255), long UTF JSON, then the
		// blob array.
		packet_id = in.readUnsignedByte();

		if(debugPackets) {
			System.out.println("========================    recv: (0x" + Integer.toHexString(packet_id) + ") " + loggingTag);
		}

		final String json;
		final byte[] bin;
		{
			json = FileUtils.readLongUTF(in);
			bin = FileUtils.readArray(in);
		}

		// debug
		if(debugPackets) {
			System.out.println(json);
			System.out.println("binary blob: " + bin.length + " bytes.");
			System.out.println("========================");
		}

		logReadPacket("read packet " + packet_id);
		SolarNetControlMessage msg = null;
    	// IDs with no case, such as 2 or 13, fall to default, leave msg null and are never
    	// dispatched.
    	switch(packet_id) {
			case 0: msg = gson.fromJson(json, MsgCreateOrganization.class); break;
			case 1: msg = gson.fromJson(json, MsgResponse.class); break;
			case 3: msg = gson.fromJson(json, MsgCreateAccount.class); break;
			case 4: msg = gson.fromJson(json, MsgCreateUnit.class); break;
			case 5: msg = gson.fromJson(json, MsgGetUnitList.class); break;
			case 6: msg = gson.fromJson(json, MsgUnitList.class); break;
			case 7: msg = gson.fromJson(json, MsgGetUserList.class); break;
			case 8: msg = gson.fromJson(json, MsgUserList.class); break;
			case 9: msg = gson.fromJson(json, MsgDeleteUserAccount.class); break;
			case 10: msg = gson.fromJson(json, MsgDeleteUnit.class); break;
			case 11: msg = gson.fromJson(json, MsgSetCurrentUnit.class); break;
			case 12: msg = gson.fromJson(json, MsgSetCurrentOrganization.class); break;
			case 14: msg = gson.fromJson(json, MsgUnitConnected.class); break;
			case 15: msg = gson.fromJson(json, MsgGetOrganizationList.class); break;
			case 16: msg = gson.fromJson(json, MsgOrganizationList.class); break;
			case 17: msg = gson.fromJson(json, MsgSetNotifications.class); break;
			case 18: msg = gson.fromJson(json, MsgGetNotifications.class); break;
			case 19: msg = gson.fromJson(json, MsgGetLogs.class); break;
			case 20: msg = gson.fromJson(json, MsgLogs.class); break;
			case 21: msg = gson.fromJson(json, MsgSetUnitRestrictionList.class); break;
			case 22: msg = gson.fromJson(json, MsgAuthenticate.class); break;
			case 23: msg = gson.fromJson(json, MsgRequestReconnect.class); break;
			case 24: msg = gson.fromJson(json, MsgLibraryDescription.class); break;
			// Only fonts keep the binary blob; for every other ID, bin is read to keep the stream
			// in step and then dropped.
			case 25: msg = gson.fromJson(json, MsgFont.class); ((MsgFont) msg).binaryBlob(bin); break;
			case 26: msg = gson.fromJson(json, MsgGetUnassignedUnits.class); break;
			case 27: msg = gson.fromJson(json, MsgOrganizationSettings.class); break;
			case 28: msg = gson.fromJson(json, MsgDebugUnit.class); break;
			case 29: msg = gson.fromJson(json, MsgPositionHistory.class); break;
			case 30: msg = gson.fromJson(json, MsgFindUnit.class); break;
			case 31: msg = gson.fromJson(json, MsgAntennaHistory.class); break;
			case 32: msg = gson.fromJson(json, MsgUnitStatus.class); break;
			case 33: msg = gson.fromJson(json, MsgBatteryInfo.class); break;
			case 34: msg = gson.fromJson(json, MsgUserMessageSlotPrefs.class); break;
			case 35: msg = gson.fromJson(json, MsgConnectionlessProtocol.class); break;
			case 36: msg = gson.fromJson(json, MsgScenarioList.class); break;
			case 37: msg = gson.fromJson(json, MsgItsDataSources.class); break;
			case 38: msg = gson.fromJson(json, MsgJobsiteList.class); break;
			case 39: msg = gson.fromJson(json, MsgSensorHistory.class); break;
			case 40: msg = gson.fromJson(json, MsgSolarTrakUnitData.class); break;
			case 41: msg = gson.fromJson(json, MsgExecutionRecord.class); break;
			case 42: msg = gson.fromJson(json, MsgRadarSensorProxy.class); break;
			case 43: msg = gson.fromJson(json, MsgSmartZoneDemo.class); break;
			case 44: msg = gson.fromJson(json, MsgConnectednessHistory.class); break;
			case 45: msg = gson.fromJson(json, MsgSensorRecords.class); break;
			default:
				Log.error(LOG_ID, "%s Unknown packet %d!\njson:\n%s", loggingTag, packet_id, json.trim());
				break;
		}

		// send the packet off to all the listeners.
		if(msg != null) {
			dispatchPacket(msg);
		}
	}

	private void dispatchPacket(SolarNetControlMessage message) {
		// Each handler gets its own try, so one failing handler does not stop the rest; order
		// follows the list at the moment of the copy.
		for(SolarNetControlPacketHandler handler : getListeners()) {
			try {
				message.invoke(handler);
			} catch(Exception | Error ex) {
				Log.error(LOG_ID, loggingTag, ex);
			}
		}
	}

	/**
	 * Optional; log and logReadPacket do nothing while it is null.
	 */
	private ConnectionLog connectionLog;
	public final void setConnectionLog(ConnectionLog connectionLog)
	{
		this.connectionLog = connectionLog;
	}
	protected final void log(String pattern, Object... args)
	{
		if (connectionLog != null)
		{
			connectionLog.log(pattern, args);
		}
	}
	protected final void logReadPacket(String desc)
	{
		if (connectionLog != null)
		{
			connectionLog.readPacket(desc);
		}
	}

	public void setLoggingTag(String tag) {
		this.loggingTag = tag;
	}
}
