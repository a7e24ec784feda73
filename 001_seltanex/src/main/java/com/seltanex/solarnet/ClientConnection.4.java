package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.util.Utilities;
import java.util.ArrayList;
import java.util.regex.Pattern;
import org.bson.types.ObjectId;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/**
 * Server-side connection for a logged-in client, handling SolarNet control requests scoped to its
 * organization and account.
 */
public class ClientConnection extends RemoteConnection {

	Organization organization;
	UserAccount account;
	public volatile boolean debug = false;

	/**
	 * Handles control packets from the client; each handler answers through the client's control
	 * protocol or sendSolarnetControlMessage.
	 */
	class MySolarNetControlChannel extends SolarNetControlPacketHandler {

		/**
		 * Searches every unit type by IP address, factory serial number, MEID or SolarComm ID, in
		 * that priority order, and always replies with at least one line of text.
		 */
		@Override
		public void findUnit(MsgFindUnit msg) {
			// Only accounts allowed to create organizations may search across all organizations;
			// others get no reply at all.
			if (!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Unauthorized access by %s inquiring about unit %s", account, msg);
				return;
			}

			// Reads go to the primary so units just registered or moved between organizations show
			// up in the results.
			FindOptions options = new FindOptions();
			options.readPreference(ReadPreference.primary());

			if (msg.ipAddress != null) {
				Log.info("CLIENT_CONNECTION", "Query for units with IP address %s", msg.ipAddress);
				String id = msg.ipAddress;

				// The id is compiled as a regular expression, not matched literally, so dots in an
				// IP address match any character and a partial address matches every unit
				// containing it.
				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("address", regexp);

				boolean found = false;
				ArrayList<String> results = new ArrayList<String>();
				// Each match costs one extra Organization lookup; a unit whose organizationID has
				// no Organization makes org1 null and the name concatenation throw.
				for (MessageBoardInfo unit : query.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				// This early assignment is overwritten by the final one below once the other unit
				// types have been searched; only the final array reaches the client.
				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				}

				Query<ArrowBoard.ArrowBoardInfo> q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("address", regexp);
				for (ArrowBoard.ArrowBoardInfo unit : q3.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<Camera.CameraInfo> q4 = SolarNetServer.getMorphiaDS().createQuery(Camera.CameraInfo.class)
						.filter("address", regexp);
				for (Camera.CameraInfo unit : q4.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ForeignSensorInfo> foreignQ = SolarNetServer.getMorphiaDS()
						.createQuery(ForeignSensorInfo.class).filter("address", regexp);
				for (ForeignSensorInfo unit : foreignQ.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] { String.format("No unit was found with the IP Address \"%s\"", id) };
				}
			}
			else if ( msg.factorySerialNumber != null ) {
				// Serial numbers are upper-cased before matching, so the stored values are matched
				// in upper case.
				String id = msg.factorySerialNumber.toUpperCase();
				Log.info("CLIENT_CONNECTION", "Query for which organization %s is in", id);

				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("factorySerialNumber", regexp);

				boolean found = false;
				ArrayList<String> results = new ArrayList<String>();
				for (MessageBoardInfo unit : query.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.factorySerialNumber + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				}

				Query<ArrowBoard.ArrowBoardInfo> q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("factorySerialNumber", regexp);
				for (ArrowBoard.ArrowBoardInfo unit : q3.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					// Arrow boards report their SolarComm ID here rather than the serial number
					// used for message boards.
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}
				
				Query<Camera.CameraInfo> q4 = SolarNetServer.getMorphiaDS().createQuery(Camera.CameraInfo.class)
						.filter("factorySerialNumber", regexp);
				for (Camera.CameraInfo unit : q4.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ForeignSensorInfo> foreignQ = SolarNetServer.getMorphiaDS()
						.createQuery(ForeignSensorInfo.class).filter("factorySerialNumber", regexp);
				for (ForeignSensorInfo unit : foreignQ.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.address + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] {
							String.format("No unit was found with the Serial Number \"%s\"", id) };
				}
			}

			/* Non-indexed search through the in-memory units. */
			else if (msg.meid != null) {
				Log.info("CLIENT_CONNECTION", "Query for which organization has meid %s", msg.meid);
				String id = msg.meid;

				ArrayList<String> results = new ArrayList<String>();
				boolean found = false;
				for ( Asset unit : SolarNetServer.units.values() ) {
					String unit_meid = unit.getMeid();
					if ( unit_meid != null && unit_meid.contains(id) ) {
						found = true;
						results.add(unit.getConnectionAddress() + " => " + unit.organization.name + "." + unit.getName() + " ("
								+ (unit.isActive() ? "active" : "deactivated") + ")");
					}
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] { String.format("No unit was found with the MEID \"%s\"", id) };
				}


			}else {
				// This branch is reached when no other field is set, so solarcommID must be
				// non-null here.
				String id = msg.solarcommID.toUpperCase();
				Log.info("CLIENT_CONNECTION", "Query for which organization %s is in", id);

				boolean found = false;
				ArrayList<String> results = new ArrayList<String>();

				// The in-memory asset is listed first; the same unit can appear again from the
				// database queries below.
				Asset a = SolarNetServer.getAssetBySolarCommID(id);
				if ( a != null ) {
					found = true;
					results.add(a.getSolarCommID() + " => " + a.getLoggingID() + " (" + (a.isActive() ? "active" : "deactived") + ")");
				}

				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("solarcommID", regexp);

				for (MessageBoardInfo unit : query.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ArrowBoard.ArrowBoardInfo> q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("solarcommID", regexp);
				for (ArrowBoard.ArrowBoardInfo unit : q3.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<Camera.CameraInfo> q4 = SolarNetServer.getMorphiaDS().createQuery(Camera.CameraInfo.class)
						.filter("solarcommID", regexp);
				for (Camera.CameraInfo unit : q4.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				Query<ForeignSensorInfo> foreignQ = SolarNetServer.getMorphiaDS()
						.createQuery(ForeignSensorInfo.class).filter("solarcommID", regexp);
				for (ForeignSensorInfo unit : foreignQ.fetch(options)) {
					found = true;
					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					Organization org1 = q2.get(options);
					results.add(unit.solarcommID + " => " + org1.name + "." + unit.name + " ("
							+ (unit.active ? "active" : "deactivated") + ")");
				}

				if (found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] {
							String.format("No unit was found with the SolarComm ID \"%s\"", id) };
				}
			}

			try {
				// Results are joined with newlines only for the log; the client receives the
				// array.
				Log.info("CLIENT_CONNECTION", "Returning %s to client", Utilities.join("\n", msg.results));
				client.solarnetControlProtocol.sendMessage(msg);
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void connectedToUnit(MsgUnitConnected msg) {
			// Only queries are answered; an unsolicited status message is ignored.
			if (msg.query) {
				final MsgUnitConnected m = unit.getConnectedMessage();
				// Boards without SolarComm answer immediately; checking SolarComm status can
				// block, so it runs on the connection thread pool instead of the packet-handling
				// thread.
				if (messageBoard == null || !messageBoard.usesSolarComm()) {
					try {
						client.solarnetControlProtocol.sendMessage(m);
					} catch (Exception ex) {
						warn(ex);
					}
				} else {
					SolarNetServer.connectionThreadPool.execute(() -> {
						if (unit.debug)
							Log.info("CLIENT_CONNECTION", "Attempting to get the full connection status.");
						// The connected message is rebuilt inside the task so the status reflects
						// the time it is sent.
						MsgUnitConnected m1 = unit.getConnectedMessage();
						if (unit.debug)
							Log.info("CLIENT_CONNECTION",
									"Got the connection info, now looking for the solarCommStatus");
						m1.solarCommStatus = messageBoard.checkSolarCommStatus();
						if (unit.debug) {
							Log.info("CLIENT_CONNECTION", "    solarCommStatus == " + m1.solarCommStatus);
							Log.info("CLIENT_CONNECTION", "    sending %s", m1);
						}

						try {
							client.solarnetControlProtocol.sendMessage(m1);
						} catch (Exception ex) {
							warn(ex);
						}
					});
				}
			}
		}

		@Override
		public void atennaHistory(MsgAntennaHistory msg) {
			if (!msg.query) // do not answer if this wasn't a query
				return;
			MsgAntennaHistory ret = unit.getAntennaHistory();
			// The reply is marked as a non-query so the client does not answer it in turn.
			ret.query = false;
			sendSolarnetControlMessage(ret);
		}

		@Override
		public void batteryInfo(MsgBatteryInfo msg) {
			msg.unitID = unit.getMongoID();
			// The voltage request is issued before reading, but getBatteryVoltage(false) may still
			// return the last known value.
			unit.requestBatteryVoltage();
			msg.currentVoltage = unit.getBatteryVoltage(false);
			// Min and max cover the last 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			double[] history = InstantaneousBatteryVoltage.getMinAndMaxReadings(unit.getMongoID(), System.currentTimeMillis() - 1000 * 60 * 60 * 24);
			msg.minVoltage = history[0];
			msg.maxVoltage = history[1];
			sendSolarnetControlMessage(msg);
		}

		@Override
		public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg) {
			// A query returns the current slot preferences; otherwise the sent preferences are
			// stored and echoed back as confirmation.
			if (msg.query) {
				msg.setSlots(messageBoard.getMessageSlotPreferences());
			} else {
				messageBoard.setMessageSlotPreferences(msg.getSlots());
			}
			sendSolarnetControlMessage(msg);
		}

		@Override
		public void scenarioList(MsgScenarioList msg) {

			// Updates are applied before deletes, so a scenario both updated and deleted in one
			// message ends up removed.
			if (msg.updates != null && msg.updates.length > 0) {
				for (MsgScenarioList.ScenarioMsg m : msg.updates) {
					// Each scenario is stored on its own so one failure does not stop the rest;
					// Error is caught too so a bad scenario cannot end the handler.
					try {
						ScenarioMessageDBContainer.storeScenario(organization.id.toString(), m);
						// A snapshot is recorded for each stored scenario, tied to this account.
						DBScenarioSnapshot.storeSnapshot(organization, account, m, null, null, true);
					} catch (Exception|Error ex) {
						warn(ex);
					}
				}
			}

			if (msg.deletes != null && msg.deletes.length > 0) {
				for (String id : msg.deletes) {
					try {
						ScenarioMessageDBContainer.removeScenario(organization.id.toString(), id);
					} catch (Exception|Error ex) {
						warn(ex);
					}
				}
			}

			// The list is read after updates and deletes, so the reply already includes them.
			if (msg.query) {
				MsgScenarioList ret = new MsgScenarioList();
				ret.query = false;
				ret.scenarios = ScenarioMessageDBContainer.getScenarios(organization.id.toString());
				sendSolarnetControlMessage(ret);
				
				try {
					if ( organization != null ) {
						ExecutionRecord rec = organization.getMostRecentSmartZoneExecutionRecord();
						// A SmartZone execution record is forwarded only if it is less than 90
						// seconds (90000 ms) old.
						if ( rec != null && System.currentTimeMillis() - rec.timestamp < 90000) {
							sendSmartZoneExecutionRecord(rec);
						}
					}
				} catch (Exception|Error ex) {
					error(ex);
				}
			}

		}
	}

}
