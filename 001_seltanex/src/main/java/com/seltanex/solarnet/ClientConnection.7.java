package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;

public class ClientConnection extends RemoteConnection {
	Organization organization;
	UserAccount account;

	public volatile boolean debug = false;

	class MySolarNetControlChannel extends SolarNetControlPacketHandler {

		private void createSmartZoneAssets(SmartZoneDemoBase demoBase, String orgID, Organization org) {
			updateClient(org.name, "Creating the demo message boards");

			MsgCreateUnit mcu[] = demoBase.getUnitCreateMessages(orgID);
			Asset[] assets = new Asset[mcu.length];
			for (int i = 0; i < mcu.length; i++) {
				MsgCreateUnit m = mcu[i];
				Asset a = Asset.createOrModify(m);
				assets[i] = a;
			}

			// Boards whose names contain "NS" get no attached sensors
			ArrayList<Asset> sensorAssets = new ArrayList<Asset>();
			for (Asset a : assets) {
				if (!a.getName().contains("NS"))
					sensorAssets.add(a);
				demoBase.sensor_name_to_id.put(a.getName(), a.getMongoID());
			}

			updateClient(org.name, "Creating the sensors");

			Log.info("CLIENT_CONNECTION", "Creating MB-attached sensors");
			demoBase.createSensors(sensorAssets, org);

			// Create the public sensors
			Log.info("CLIENT_CONNECTION", "Creating public sensors");
			MsgItsDataSources mids = demoBase.getPublicIPSensorCreateMessage(orgID);

			for (MsgItsDataSources.ItsSensor s : mids.sensorCreateList) {

				SmartzoneSensor ss = new PhysicalSensor(SolarNetServer.organizations.get(orgID), s);
				if ((s.type == 0 || s.type == 1) && s.ipAddress != null
						&& !s.ipAddress.isEmpty()) {
					ss.id = s.ipAddress;
					ArrayList<Integer> availableLanes = new ArrayList<>();
					if (s.type == 1) {
						if (s.name.contains("10.1.1.2000")) {
							availableLanes.add(1);
							availableLanes.add(2);
						} else if (s.name.contains("10.1.1.2001")) {
							availableLanes.add(1);
							availableLanes.add(2);
						}
					}

					ss.sensor = getSmartzoneRadarSensorDescription(ss, s, availableLanes);
				}
				ss.save();
			}

			updateClient(org.name, "Creating the data sources");

			Log.info("CLIENT_CONNECTION", "Creating sources");
			mids = demoBase.getSourceCreateMessage(orgID, sensorAssets);
			itsDataSources(mids);

			Log.info("CLIENT_CONNECTION", "Creating public sources");
			mids = demoBase.getPublicIPSourceCreateMessage(orgID);
			itsDataSources(mids);

			updateClient(org.name, "Creating BlueTOAD sensors");
			demoBase.storeBlueToadSensors(orgID);

			updateClient(org.name, "Creating BlueTOAD sources");
			mids = demoBase.getBlueToadSourceCreateMessage(orgID);
			itsDataSources(mids);

			updateClient(org.name, "Creating the radar sensor data simulators");
			Log.info("CLIENT_CONNECTION", "Creating radar simulators");
			SmartZoneDemoRadarUnit[] simulators = demoBase.getRadarSimulators(org.name);
			for (SmartZoneDemoRadarUnit unit : simulators) {
				unit.save();

				SolarNetServer.smartZoneDemoRadarSim.addSimulator(unit);
			}

			updateClient(org.name, "Creating the demo jobsite");
			Log.info("CLIENT_CONNECTION", "Creating the jobsite");
			JobsiteMessageDBContainer.storeJobsite(orgID, demoBase.createJobsite(orgID));

			updateClient(org.name, "Creating the scenarios");
			Log.info("CLIENT_CONNECTION", "Creating scenarios");
			MsgScenarioList.ScenarioMsg[] scenarioCreateMessages = demoBase.getScenarioCreateMessages(orgID);
			if (scenarioCreateMessages != null) {
				for(MsgScenarioList.ScenarioMsg sc : scenarioCreateMessages) {
					ScenarioMessageDBContainer.storeScenario(orgID, sc);
				}
			}

			updateClient(org.name, "Creating the library messages (this takes about 30 seconds)");
			Log.info("CLIENT_CONNECTION", "Creating library messages");
			demoBase.createLibraryMessages(org);
		}
		@Override
		public void connectionProtocolStats(MsgConnectionProtocolStats msg) {
			Log.info("CLIENT_CONNECTION", "Connection Protocol Statistics Report Requested by: " + account.organizationID);
			if (!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Unauthorized request for connection protocol statistics, must be super user");
				return;
			}

			SolarNetServer.ioThreadPool.submit(() -> {
				try {
					long startFullBenchmark = System.nanoTime();

					int[] secureConnectedTotal = new int[32];
					int[] secureTotal = new int[32];
					int[] connectionlessConnectedTotal = new int[32];
					int[] connectionlessTotal = new int[32];

					msg.secureReports = new HashMap<>();
					msg.connectionlessReports = new HashMap<>();

					HashMap<String, Integer> secureValidSignals = new HashMap<>();
					HashMap<String, Integer> connectionlessValidSignals = new HashMap<>();

					Calendar cal = Calendar.getInstance();
							
					// Sync up to 5 minute boundary.
					cal.setTimeInMillis(System.currentTimeMillis() - msg.window);

					cal.set(Calendar.MINUTE, 5 * (cal.get(Calendar.MINUTE) / 5));

					long start_time = cal.getTimeInMillis();

					int recordSignalStrength = 0;
					boolean recordConnected = false;
					// Get/Process Secure Records------------------------------------------------------------------------------------------------------
					long startBenchmark = System.nanoTime();
					Iterable<Document> secureRecords = UnitConnectednessRecord.getUnitConnectednessRecordsDirect(0, start_time, true);
					long finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Requesting secure records from DB took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					startBenchmark = System.nanoTime();
					for (Document record : secureRecords) {
						try {
							String unitID = record.getString("u");
							MessageBoard mb = SolarNetServer.messageboards.get(unitID);
							if(mb != null && mb.isActive()) {
								double docSignalStrength = record.getDouble("s");

								recordSignalStrength = (int) docSignalStrength;
								recordConnected = record.getBoolean("c");

								// Make sure the argument is within the expected range.
								if (recordSignalStrength <= 31 && recordSignalStrength >= -1) {
									if (recordConnected && recordSignalStrength >= 0) {
										secureValidSignals.put(unitID, recordSignalStrength);
										secureConnectedTotal[recordSignalStrength]++;
										secureTotal[recordSignalStrength]++;
									} else if (secureValidSignals.containsKey(unitID) && !recordConnected && recordSignalStrength >= 0) {
										secureTotal[recordSignalStrength]++;

									} else if (secureValidSignals.containsKey(unitID) && recordSignalStrength <= 0) {

										if (recordConnected) {
											secureConnectedTotal[secureValidSignals.get(unitID)]++;
											secureTotal[secureValidSignals.get(unitID)]++;
										} else {
											secureTotal[secureValidSignals.get(unitID)]++;
										}
									}
								}
							}
						} catch (Error | Exception e) {
							Log.error("CLIENT_CONNECTION", "connectionProtocolStats Exception in UnitConnectednessRecord Loop ", e);
						}
					}
					finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Parsing secure records took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					startBenchmark = System.nanoTime();
					recordSignalStrength = 0;
					recordConnected = false;

					// Get/Process ConnectionLess Records----------------------------------------------------------------------------------------------
					Iterable<Document> connectionlessRecords = UnitConnectednessRecord.getUnitConnectednessRecordsDirect(1, start_time, true);
					finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Requesting connectionless records from DB took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					startBenchmark = System.nanoTime();
					for (Document record : connectionlessRecords) {
						try {
							String unitID = (String) record.get("u");
							MessageBoard mb = SolarNetServer.messageboards.get(unitID);
							if(mb != null && mb.isActive()) {
								double docSignalStrength = record.getDouble("s");

								recordSignalStrength = (int) docSignalStrength;
								recordConnected = record.getBoolean("c");

								// Make sure the argument is within the expected range.
								if (recordSignalStrength <= 31 && recordSignalStrength >= -1) {
									if (recordConnected && recordSignalStrength >= 0) {
										connectionlessValidSignals.put(unitID, recordSignalStrength);
										connectionlessConnectedTotal[recordSignalStrength]++;
										connectionlessTotal[recordSignalStrength]++;
									} else if (connectionlessValidSignals.containsKey(unitID) && !recordConnected && recordSignalStrength >= 0) {
										connectionlessTotal[recordSignalStrength]++;

									} else if (connectionlessValidSignals.containsKey(unitID) && recordSignalStrength <= 0) {

										if (recordConnected) {
											connectionlessConnectedTotal[connectionlessValidSignals.get(unitID)]++;
											connectionlessTotal[connectionlessValidSignals.get(unitID)]++;

										} else {

											connectionlessTotal[connectionlessValidSignals.get(unitID)]++;
										}
									}
								}
							}
						} catch (Error | Exception e) {

							Log.error("CLIENT_CONNECTION", "connectionProtocolStats Exception in UnitConnectednessRecord Loop ", e);
						}
					}
					finishBenchmark = System.nanoTime();
					if(msg.debug) Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Parsing connectionless records took %.1fs", (double)(finishBenchmark - startBenchmark)/1000000000.0);

					//------------------------Generate the final statistics for each signal strength
					for (int sigStrength = 0; sigStrength < 32; sigStrength++) {
						try {
							int secureConTotal = secureConnectedTotal[sigStrength];
							int secureTotalReadings = secureTotal[sigStrength];
							int connectionlessConTotal = connectionlessConnectedTotal[sigStrength];
							int connectionlessTotalReadings = connectionlessTotal[sigStrength];

							if (secureTotalReadings > 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple secureReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								secureReport.connectionType = 0;
								secureReport.totalReads = secureTotalReadings;
								secureReport.connectionPercentage = (secureConTotal / (double) secureTotalReadings) * 100.0;

								msg.secureReports.put(sigStrength, secureReport);
							} else if (secureTotalReadings == 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple connectionlessReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								connectionlessReport.connectionType = 0;
								connectionlessReport.totalReads = 0;
								connectionlessReport.connectionPercentage = 0;
								msg.secureReports.put(sigStrength, connectionlessReport);
							}

							if (connectionlessTotalReadings > 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple connectionlessReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								connectionlessReport.connectionType = 1;
								connectionlessReport.totalReads = connectionlessTotalReadings;
								connectionlessReport.connectionPercentage = (connectionlessConTotal / (double) connectionlessTotalReadings) * 100.0;

								msg.connectionlessReports.put(sigStrength, connectionlessReport);
							} else if (connectionlessTotalReadings == 0) {
								MsgConnectionProtocolStats.ConnectionStatsReportSimple connectionlessReport = new MsgConnectionProtocolStats.ConnectionStatsReportSimple();
								connectionlessReport.connectionType = 1;
								connectionlessReport.totalReads = 0;
								connectionlessReport.connectionPercentage = 0;
								msg.connectionlessReports.put(sigStrength, connectionlessReport);
							}
						} catch (Error | Exception e) {
							Log.error("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStat error generating final statistics ", e);
						}
					}

					//----------------------------------------------------------
					finishBenchmark = System.nanoTime();
					Log.info("CLIENT_CONNECTION", "ClientConnection.connectionProtocolStats: Generating protocol report took %.1fs", (double)(finishBenchmark - startFullBenchmark)/1000000000.0);

					sendSolarnetControlMessage(msg);

				} catch (Error | Exception e) {
					Log.error("CLIENT_CONNECTION", "connectionProtocolStats Error collecting connection type statstics ", e);
				}
			});
		}

		@Override
		public void connectednessHistory(MsgConnectednessHistory msg) {
			if (!account.canCreateOrganizations && !organization.id.toString().equals(msg.organization)) {
				Log.info("CLIENT_CONNECTION", "Attempt to request connectedness history from ordinary user %s.%s", account.organization, account.username);
				return;
			}

			if (msg.query) {
				Log.info("CLIENT_CONNECTION", "Sending the connectedness history.");

				MsgConnectednessHistory ret = new MsgConnectednessHistory();
				ret.query = false;

				Calendar cal = Calendar.getInstance();

				// Sync up to 5 minute boundary.
				cal.setTimeInMillis(System.currentTimeMillis() - msg.window);

				cal.set(Calendar.MINUTE, 5 * (cal.get(Calendar.MINUTE) / 5));

				long start_time = cal.getTimeInMillis();
				long stop_time = System.currentTimeMillis();

				if (msg.endDate != 0) {
					stop_time = msg.endDate;
				}
				int bucket_count = (int) ((stop_time - start_time) / (5 * 60000)); // This is (stopTime - startTime, normalized to 5 minute intervals)

				Log.info("CLIENT_CONNECTION", "connectednessHistory: bucket_count == %d", bucket_count);

				ArrayList<MsgConnectednessHistory.OverallReport> summaries = new ArrayList<>(bucket_count);
				ArrayList<MsgConnectednessHistory.SimpleReport> simpleSummaries = new ArrayList<>();

				if (!msg.simple) {
					for (int i = 0; i < bucket_count; i++) {
						summaries.add(new MsgConnectednessHistory.OverallReport());
						summaries.get(i).time = start_time + (i * 5 * 60000L);
					}
				}

				HashMap<String, ArrayList<MsgConnectednessHistory.ConnectednessReport>> map = new HashMap<>();

				if (msg.unit != null && msg.simple) { // user requesting a simple connectedness report for a unit
					Asset u = null;
					if (account.canCreateOrganizations) {
						u = SolarNetServer.getAsset(msg.unit);
					} else {
						u = organization.getAsset(msg.unit);
					}

					if (u != null) {
						List<UnitConnectednessRecord> records = u.getConnectednessRecordsWindow(start_time, stop_time);

						processRecordsSimple(msg, simpleSummaries, records);
					} else {
						Log.error("CLIENT_CONNECTION", "connectednessHistory: Request for unknown asset %s", msg.unit);
					}
				} else if (msg.unit != null && !msg.simple) { // user requesting connectednessHistory for a unit
					Asset u = null;
					if (account.canCreateOrganizations) {
						u = SolarNetServer.getAsset(msg.unit);
					} else {
						u = organization.getAsset(msg.unit);
					}

					if (u != null) {
						List<UnitConnectednessRecord> records = u.getConnectednessRecords(start_time);

						processRecords(msg, start_time, summaries, map, records);
					} else {
						Log.error("CLIENT_CONNECTION", "connectednessHistory: Request for unknown asset %s", msg.unit);
					}
				}
				if (msg.organization != null && !msg.reportQuery) { // history for an organization
					Organization org = SolarNetServer.getOrganizationById(msg.organization);
					if (org != null) {
						List<UnitConnectednessRecord> records = UnitConnectednessRecord.getOrganizationConnectednessRecords(org.id.toString(), start_time);

						processRecords(msg, start_time, summaries, map, records);
					} else {
						Log.error("CLIENT_CONNECTION", "Unable to find organization %s", msg.organization);
					}
				}
				if (msg.globalQuery && account.canCreateOrganizations) { // connection report for all units, from all orgs.
					Log.info("CLIENT_CONNECTION", "processing all units.");
					List<UnitConnectednessRecord> records = UnitConnectednessRecord.getConnectednessRecords(start_time);

					processRecords(msg, start_time, summaries, map, records);
				}

				if (map.size() > 0) {
					msg.reports = new HashMap<String, MsgConnectednessHistory.ConnectednessReport[]>();
					MsgConnectednessHistory.ConnectednessReport[] NULL = new MsgConnectednessHistory.ConnectednessReport[0];
					for (String k : map.keySet()) {
						msg.reports.put(k, map.get(k).toArray(NULL));
					}
				}

				if (msg.simple) {
					ret.simpleReports = simpleSummaries;
				} else {
					ret.summaryReports = summaries;
				}
				ret.window = msg.window;
				ret.query = false;
				ret.summaryOnly = msg.summaryOnly;
				ret.unit = msg.unit;
				ret.organization = msg.organization;
				ret.reportQuery = msg.reportQuery;
				ret.startDate = msg.startDate;
				ret.endDate = msg.endDate;

				client.solarnetControlProtocol.debugPackets = true;
				sendSolarnetControlMessage(ret);
				client.solarnetControlProtocol.debugPackets = false;

				Log.info("CLIENT_CONNECTION", "finished sending the connectedness history.");
			}
		}

	}

}
