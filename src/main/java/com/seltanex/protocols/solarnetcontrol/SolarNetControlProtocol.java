/*
 * Frames SolarNet control messages on one channel of a SecureProtocol connection: each packet is a
 * one-byte message id, a long UTF JSON body and a binary blob. sendMessage takes the id from the
 * message's ID field by reflection and writes the three parts between startPacket and finishPacket
 * while holding the protocol's sendLock. readPacket reads the same three parts from the stream
 * given to setInput, maps the id to a message class, deserializes it with Gson, attaches the blob
 * and hands the message to every registered listener. setInput must run before readPacket, because
 * the input stream starts as null.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.protocols.PacketReader;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GsonFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SolarNetControlProtocol implements PacketReader {

	/**
	 * Set by setInput and returned by getProtocolVersion; nothing in this class uses it for
	 * encoding or decoding.
	 */
	private int protocolVersion;
    final SecureProtocol protocol;
    /**
     * Channel id passed to both startPacket and finishPacket, so a packet opens and closes with
     * the same id.
     */
    final int identifier;
    /**
     * Guarded by synchronizing on the list itself in add, remove and getListeners; dispatch
     * iterates over a copy.
     */
    public ArrayList<SolarNetControlPacketHandler> listeners = new ArrayList<>();
    protected DataInputStream in;
	
	/**
	 * Status codes; nothing in this class refers to them.
	 */
	public final static int SUCCESS = 0;
	public final static int FAILURE = 1;
	public final static int ERROR   = 2;

	private static final String LOG_ID = "SolarNetControlProtocol";

	private final Gson gson;
	private String loggingTag = "";

	/**
	 * Volatile, so a change made from another thread is seen by the next send or read; when true,
	 * both directions print the id and JSON to standard output.
	 */
	public volatile boolean debugPackets = false;

	/**
	 * Stays null until setConnectionLog is called; log and logReadPacket do nothing while it is
	 * null.
	 */
	private ConnectionLog connectionLog;

	public SolarNetControlProtocol(SecureProtocol sp, int ident) {
		this.protocol = sp;
		identifier = ident;
		// One Gson instance serves both directions, so outgoing and incoming messages use the same
		// field mapping.
		gson = GsonFactory.getDefaultInstance();
	}

	/**
	 * Must be called before readPacket, which reads from this stream.
	 */
	public void setInput(DataInputStream in, int version) {
		this.in = in;
		protocolVersion = version;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void addListener(SolarNetControlPacketHandler handler) {
		synchronized (listeners) {
			listeners.add(handler);
		}
	}

	public void removeListener(SolarNetControlPacketHandler handler) {
		synchronized (listeners) {
			listeners.remove(handler);
		}
	}

	/**
	 * Returns a copy taken under the lock, so dispatch can iterate without holding it, and a
	 * listener may add or remove listeners during a callback without a
	 * ConcurrentModificationException.
	 */
	public List<SolarNetControlPacketHandler> getListeners() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	public void sendMessage(SolarNetControlMessage message) throws IOException {
		int id;
		try {
			// getDeclaredField searches only the concrete class, not superclasses, so each message
			// class needs its own ID field. getInt also works for a static field, where the
			// instance argument is ignored. If the lookup or the read fails, the error is logged
			// and the method returns without sending anything or throwing.
			Field f = message.getClass().getDeclaredField("ID");
			id = f.getInt(message);
		} catch (NoSuchFieldException ex) {
			Log.error(LOG_ID, loggingTag, ex);
			return;
		} catch (IllegalAccessException ex) {
			Log.error(LOG_ID, loggingTag, ex);
			return;
		}

		if(debugPackets) {
			System.out.println("========================   send: [" + id + "] " + loggingTag);
			System.out.println(gson.toJson(message));
			System.out.println("========================");
		}

		// Holding sendLock from startPacket to finishPacket keeps other senders that lock the same
		// object from writing bytes into the middle of this packet.
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			// writeByte keeps only the low 8 bits, so only ids 0 to 255 survive the trip; an id of
			// 256 would arrive as 0.
			protocol.out.writeByte(id);
			// The JSON is serialized here again, even if the debug branch above already built it.
			FileUtils.writeLongUTF(protocol.out, gson.toJson(message));
			// The blob goes after the JSON; readPacket reads them in the same order, readLongUTF
			// then readArray.
			FileUtils.writeArray(protocol.out, message.getBinaryBlob());
			protocol.finishPacket(identifier);
		}
	}

	public void printDebugInfo() {
		Log.error(LOG_ID, "protocol == %s", protocol);
	}
	
	@Override
	public void readPacket() throws IOException {
		// readUnsignedByte yields 0 to 255, the same range the send side can produce.
		int packet_id = in.readUnsignedByte();

		if(debugPackets) {
			System.out.println("========================    recv: (0x" + Integer.toHexString(packet_id) + ") " + loggingTag);
		}
			// The JSON and the blob are both read before the switch, so the stream stays aligned
			// on the next packet even when the id is unknown or unused.
			String json = FileUtils.readLongUTF(in);
			byte[] blob = FileUtils.readArray(in);

		if(debugPackets) {
			System.out.println(json);
			System.out.println("binary blob: " + blob.length + " bytes.");
			System.out.println("========================");
		}

		// Every packet is recorded in the connection log, including unknown ids, before any
		// decoding.
		logReadPacket("read packet " + packet_id);

			SolarNetControlMessage msg = null;
			// Case numbers are the wire ids and must match each message class's ID field on the
			// sending side. Ids 2, 13 and 58 have no class; they only log, and msg
			// stays null, so nothing is dispatched.
			switch (packet_id) {
				// The class chosen depends only on the id. For example, id 5 parses the JSON as
				// MsgGetUnitList. An exception from Gson leaves readPacket without dispatching
				// anything.
				case 0: // MsgCreateOrganization
					msg = gson.fromJson(json, MsgCreateOrganization.class);
					break;
				case 1: // MsgResponse
					msg = gson.fromJson(json, MsgResponse.class);
					break;
				case 2: // Unused ID
					Log.error(LOG_ID, "%s Unexpected packet %d!\njson:\n%s", loggingTag, packet_id, json.trim());
					break;
				case 3: // MsgCreateAccount
					msg = gson.fromJson(json, MsgCreateAccount.class);
					break;
				case 4: // MsgCreateUnit
					msg = gson.fromJson(json, MsgCreateUnit.class);
					break;
				case 5: // MsgGetUnitList
					msg = gson.fromJson(json, MsgGetUnitList.class);
					break;
				case 6: // MsgUnitList
					msg = gson.fromJson(json, MsgUnitList.class);
					break;
				case 7: // MsgGetUserList
					msg = gson.fromJson(json, MsgGetUserList.class);
					break;
				case 8: // MsgUserList
					msg = gson.fromJson(json, MsgUserList.class);
					break;
				case 9: // MsgDeleteUserAccount
					msg = gson.fromJson(json, MsgDeleteUserAccount.class);
					break;
				case 10: // MsgDeleteUnit
					msg = gson.fromJson(json, MsgDeleteUnit.class);
					break;
				case 11: // MsgSetCurrentUnit
					msg = gson.fromJson(json, MsgSetCurrentUnit.class);
					break;
				case 12: // MsgSetCurrentOrganization
					msg = gson.fromJson(json, MsgSetCurrentOrganization.class);
					break;
				case 13: // Unused ID
					Log.error(LOG_ID, "%s Unexpected packet %d!\njson:\n%s", loggingTag, packet_id, json.trim());
					break;
				case 14: // MsgUnitConnected
					msg = gson.fromJson(json, MsgUnitConnected.class);
					break;
				case 15: // MsgGetOrganizationList
					msg = gson.fromJson(json, MsgGetOrganizationList.class);
					break;
				case 16: // MsgOrganizationList
					msg = gson.fromJson(json, MsgOrganizationList.class);
					break;
				case 17: // MsgSetNotifications
					msg = gson.fromJson(json, MsgSetNotifications.class);
					break;
				case 18: // MsgGetNotifications
					msg = gson.fromJson(json, MsgGetNotifications.class);
					break;
				case 19: // MsgGetLogs
					msg = gson.fromJson(json, MsgGetLogs.class);
					break;
				case 20: // MsgLogs
					msg = gson.fromJson(json, MsgLogs.class);
					break;
				case 21: // MsgSetUnitRestrictionList
					msg = gson.fromJson(json, MsgSetUnitRestrictionList.class);
					break;
				case 22: // MsgAuthenticate
					msg = gson.fromJson(json, MsgAuthenticate.class);
					break;
				case 23: // MsgRequestReconnect
					msg = gson.fromJson(json, MsgRequestReconnect.class);
					break;
				case 24: // MsgLibraryDescription
					msg = gson.fromJson(json, MsgLibraryDescription.class);
					break;
				case 25: // MsgFont
					msg = gson.fromJson(json, MsgFont.class);
					break;
				case 26: // MsgGetUnassignedUnits
					msg = gson.fromJson(json, MsgGetUnassignedUnits.class);
					break;
				case 27: // MsgOrganizationSettings
					msg = gson.fromJson(json, MsgOrganizationSettings.class);
					break;
				case 28: // MsgDebugUnit
					msg = gson.fromJson(json, MsgDebugUnit.class);
					break;
				case 29: // MsgPositionHistory
					msg = gson.fromJson(json, MsgPositionHistory.class);
					break;
				case 30: // MsgFindUnit
					msg = gson.fromJson(json, MsgFindUnit.class);
					break;
				case 31: // MsgAntennaHistory
					msg = gson.fromJson(json, MsgAntennaHistory.class);
					break;
				case 32: // MsgUnitStatus
					msg = gson.fromJson(json, MsgUnitStatus.class);
					break;
				case 33: // MsgBatteryInfo
					msg = gson.fromJson(json, MsgBatteryInfo.class);
					break;
				case 34: // MsgUserMessageSlotPrefs
					msg = gson.fromJson(json, MsgUserMessageSlotPrefs.class);
					break;
				case 35: // MsgConnectionlessProtocol
					msg = gson.fromJson(json, MsgConnectionlessProtocol.class);
					break;
				case 36: // MsgScenarioList
					msg = gson.fromJson(json, MsgScenarioList.class);
					break;
				case 37: // MsgItsDataSources
					msg = gson.fromJson(json, MsgItsDataSources.class);
					break;
				case 38: // MsgJobsiteList
					msg = gson.fromJson(json, MsgJobsiteList.class);
					break;
				case 39: // MsgSensorHistory
					msg = gson.fromJson(json, MsgSensorHistory.class);
					break;
				case 40: // MsgSolarTrakUnitData
					msg = gson.fromJson(json, MsgSolarTrakUnitData.class);
					break;
				case 41: // MsgExecutionRecord
					msg = gson.fromJson(json, MsgExecutionRecord.class);
					break;
				case 42: // MsgRadarSensorProxy
					msg = gson.fromJson(json, MsgRadarSensorProxy.class);
					break;
				case 43: // MsgSmartZoneDemo
					msg = gson.fromJson(json, MsgSmartZoneDemo.class);
					break;
				case 44: // MsgConnectednessHistory
					msg = gson.fromJson(json, MsgConnectednessHistory.class);
					break;
				case 45: // MsgSensorRecords
					msg = gson.fromJson(json, MsgSensorRecords.class);
					break;
				case 46: // MsgSensorArchive
					msg = gson.fromJson(json, MsgSensorArchive.class);
					break;
				case 47: // MsgUnitSensorDebug
					msg = gson.fromJson(json, MsgUnitSensorDebug.class);
					break;
				case 48: // MsgUnitFeatures
					msg = gson.fromJson(json, MsgUnitFeatures.class);
					break;
				case 49: // MsgUnitDisplayRecord
					msg = gson.fromJson(json, MsgUnitDisplayRecord.class);
					break;
				case 50: // MsgReportConnectedness
					msg = gson.fromJson(json, MsgReportConnectedness.class);
					break;
				case 51: // MsgReportDisplayHistory
					msg = gson.fromJson(json, MsgReportDisplayHistory.class);
					break;
				case 52: //MsgReportSensorPerformance
					msg = gson.fromJson(json, MsgReportSensorPerformance.class);
					break;
				case 53: // MsgConnectionProtocolStats
					msg = gson.fromJson(json, MsgConnectionProtocolStats.class);
					break;
				case 54: // MsgFindUnitInOrganization
					msg = gson.fromJson(json, MsgFindUnitInOrganization.class);
					break;
				case 55: // MsgJobsiteToOrganization
					msg = gson.fromJson(json, MsgJobsiteToOrganization.class);
					break;
				case 56: // MsgSetSubOrganizationRestrictionList
					msg = gson.fromJson(json, MsgSetSubOrganizationRestrictionList.class);
					break;
				case 57: // MsgUnitIsSmartZoneSensor
					msg = gson.fromJson(json, MsgUnitIsSmartZoneSensor.class);
					break;
				case 58: // Unused index
					Log.error(LOG_ID, "%s Unexpected packet %d!\njson:\n%s", loggingTag, packet_id, json.trim());
					break;
				case 59: // MsgExecutionRecordsMonitoring
					msg = gson.fromJson(json, MsgExecutionRecordsMonitoring.class);
					break;
				case 60: // MsgLostPower
					msg = gson.fromJson(json, MsgLostPower.class);
					break;
				case 61: // MsgTrafficServiceSensor
					try {
						// On a parse failure this logs the raw JSON and then rethrows, so the
						// exception still leaves readPacket. Other cases let Gson exceptions
						// through without logging the body.
						msg = gson.fromJson(json, MsgTrafficServiceSensor.class);
					} catch (Exception e) {
						Log.info(LOG_ID, " error in json:\n%s", json.trim());
						throw e;
					}
					break;
				case 62: // MsgScenarioSnapshot
					msg = gson.fromJson(json, MsgScenarioSnapshot.class);
					break;
				case 63: // MsgPartnerFeed
					try {
					msg = gson.fromJson(json, MsgPartnerFeed.class);
					} catch (Exception e) {
						Log.info(LOG_ID, " error in json:\n%s", json.trim());
						throw e;
					}
					break;
				case 64: // MsgScenarioReassignment
					msg = gson.fromJson(json, MsgScenarioReassignment.class);
					break;
				case 65: // MsgUnitTransientRadarRecords
					msg = gson.fromJson(json, MsgUnitTransientRadarRecords.class);
					break;
				case 66: // MsgScenarioReassignmentResponse
					msg = gson.fromJson(json, MsgScenarioReassignmentResponse.class);
					break;
				case 67: // MsgPartnerFeedResponse
					msg = gson.fromJson(json, MsgPartnerFeedResponse.class);
					break;
				// Any id not listed above, such as 68 or higher, is logged with its JSON, and msg
				// stays null.
				default:
					Log.error(LOG_ID, "%s Unknown packet %d!\njson:\n%s", loggingTag, packet_id, json.trim());
					break;
			}
		// msg is also null when Gson returns null, which it does for an empty JSON string.
		if (msg != null) {
			// The blob is attached before dispatch, so every handler sees it on the message.
			msg.binaryBlob(blob);

			dispatchPacket(msg);
		}
	}

	/**
	 * Each listener receives the message through message.invoke. An Exception or Error thrown by
	 * one listener is logged, and the loop moves on to the next listener, so one failing handler
	 * does not stop the others or end readPacket.
	 */
	private void dispatchPacket(SolarNetControlMessage message) {
		for (SolarNetControlPacketHandler l : getListeners())
			try {
				message.invoke(l);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, loggingTag, ex);
			}
	}

	/**
	 * Sets this parser to send packets received to the given
	 * {@link ConnectionLog}.
	 *
	 * @param log the connection log to use
	 */
	public final void setConnectionLog(ConnectionLog log) {
		this.connectionLog = log;
	}

	/**
	 * Logs an event to the connection log. If there is no connection log,
	 * nothing happens.
	 *
	 * @param format A template string using the syntax allowed by
	 *               {@link String#format(String, Object...)}
	 * @param args   the arguments for the format string.
	 */
	protected final void log(String format, Object... args) {
		if (this.connectionLog != null)
			this.connectionLog.log(format, args);
	}

	/**
	 * Logs a description of a packet read to the connection log. If there is
	 * no connection log, nothing happens.
	 *
	 * @param desc a short description of the packet read.
	 */
	protected final void logReadPacket(String desc) {
		if (this.connectionLog != null)
			this.connectionLog.readPacket(desc);
	}

	/**
	 * The tag is put in debug output and error logs to show which connection a message belongs to.
	 */
	public void setLoggingTag(String tag) {
		loggingTag = tag;
	}
}
