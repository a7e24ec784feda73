package com.seltanex.solarnet;
import com.seltanex.formats.Annotation;
import com.seltanex.info.Log;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness.ConnectionReport;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory.MessageReport;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance.SensorReport;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.Fence;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bson.types.ObjectId;

public class ClientConnection extends RemoteConnection {

	Organization organization;
	UserAccount account;
	
	// used for debugging
	public volatile boolean debug = false;
	
	private final RadarSensorProxy radarProxy = new RadarSensorProxy();
	
	class MySolarNetControlChannel extends SolarNetControlPacketHandler {

		@Override
		public void reportConnectedness(MsgReportConnectedness msg) {
			if(msg.query) {
				SolarNetServer.ioThreadPool.submit(() -> {
					try {
						long startBenchmark = System.nanoTime();
						HashMap<String, ArrayList<ConnectionReport>> map = new HashMap<>();
						if(msg.units == null) {
							Log.warn("CLIENT_CONNECTION", "Connectedness Report requested with no units", loggingTag);
							msg.map = map;
							sendSolarnetControlMessage(msg);
							return;
						}
						for(String unit : msg.units) {
							ArrayList<ConnectionReport> connectionReports = new ArrayList<>();

							Asset u = null;
							if(account.canCreateOrganizations) {
								u = SolarNetServer.getAsset(unit);
							} else {
								u = organization.getAsset(unit);
							}
							
							// an unknown unit is logged by processConnectednessReport and gets an empty report
							List<UnitConnectednessRecord> records = u != null ? u.getConnectednessRecordsWindow(msg.startDate, msg.endDate) : null;
							processConnectednessReport(u, connectionReports, records, msg.startDate, msg.endDate);
							map.put(unit, connectionReports);
						}

						msg.map = map;
						sendSolarnetControlMessage(msg);
						
						long finishBenchmark = System.nanoTime();
						Log.info("CLIENT_CONNECTION", "ClientConnection.reportConnectedness: Assembling the protocol report took %.1fs", (finishBenchmark - startBenchmark) / 1_000_000_000.0);
						
					} catch(Error | Exception e) {
						Log.error("CLIENT_CONNECTION", e);
					}
				});
			}
		}

		@Override
		public void reportDisplayHistory(MsgReportDisplayHistory msg) {
			if(msg.query) {
				SolarNetServer.ioThreadPool.submit(() -> {
					try {
						long startBenchmark = System.nanoTime();
						HashMap<String, ArrayList<MessageReport>> map = new HashMap<>();
						for(String unit : msg.units) {
							ArrayList<MessageReport> list = map.get(unit);
							if(list == null) {
								list = new ArrayList<MessageReport>();
							}
							
							List<UnitMessageDisplayRecord> displayRecords = UnitMessageDisplayRecord.getHistoricalRecords(new ObjectId(unit), 0, msg.startDate, msg.endDate);
							
							for(UnitMessageDisplayRecord curRecord : displayRecords) {
								MessageReport message = new MessageReport();
								Annotation[] annotations = curRecord.message.getAnnotations();
								for(Annotation curAnnotation : annotations) {
									if(curAnnotation.type == 0) {
										message.beacon = true;
									}
								}
								message.date = curRecord.date;
								message.message = curRecord.message.getMessageText();
								list.add(message);
								
							}
							
							map.put(unit, list);
						}

						msg.map = map;
						sendSolarnetControlMessage(msg);
						
						long finishBenchmark = System.nanoTime();
						Log.info("CLIENT_CONNECTION", "ClientConnection.reportDisplayHistory: Assembling the protocol report took %.1fs", (finishBenchmark - startBenchmark) / 1_000_000_000.0);
						
					} catch(Error | Exception e) {
						Log.error("CLIENT_CONNECTION", "ClientConnection.reportDisplayHistory error reporting display history data", e);
					}
				});
			}
		}

		@Override
		public void reportSensorPerformance(MsgReportSensorPerformance msg) {
			if(msg.query) {
				SolarNetServer.ioThreadPool.submit(() -> {
					try {
						long startBenchmark = System.nanoTime();
						HashMap<String, ArrayList<SensorReport>> map = new HashMap<>();
						for(String unit : msg.units) {
							SmartzoneSensor ssr = SmartzoneSensor.getSensor(unit);
							if(ssr != null) {
								ArrayList<SensorReport> list = map.get(unit);
								if(list == null) {
									list = new ArrayList<SensorReport>();
								}

								if(ssr.type == 0) {
									ItsSensorRecord[] dopRecords = DBDopplerRadarRecord.getFullRecordsInWindow(unit, msg.startDate, msg.endDate);
									processRadarReportRecords(unit, list, dopRecords, msg.startDate, msg.endDate);
								} else if(ssr.type == 1) {
									ItsSensorRecord[] sidefireRecords = DBSidefireRadarRecord.getFullRecordsInWindow(unit, msg.startDate, msg.endDate);
									processRadarReportRecords(unit, list, sidefireRecords, msg.startDate, msg.endDate);
								}

								map.put(unit, list);
							}
						}

						msg.map = map;
						sendSolarnetControlMessage(msg);
						
						long finishBenchmark = System.nanoTime();
						Log.info("CLIENT_CONNECTION", "ClientConnection.reportSensorPerformance: Assembling the protocol report took %.1fs", (finishBenchmark - startBenchmark) / 1_000_000_000.0);
					} catch(Error | Exception e) {
						Log.error("CLIENT_CONNECTION", "ClientConnection.reportSensorPerformance error reporting display history data", e);
					}
				});
			}
		}
		
		private void processRadarReportRecords(String unit, ArrayList<SensorReport> sensorReports, ItsSensorRecord[] records, long startDate, long endDate) {
			long gapInRecords = 0;
			long lastTimestamp = 0;
			
			if(records != null) {
				final int numRecords = records.length;
				for(int i = 0; i < numRecords; i++) {
					if(i > 0) {
						gapInRecords = records[i].timestamp - lastTimestamp;
						// report gaps between consecutive records that exceed the threshold
						if(gapInRecords > 1000000L) {
							SensorReport gapReport = new SensorReport();
							gapReport.disconnectLength = gapInRecords;
							gapReport.time = lastTimestamp;
							gapReport.unit = unit;
							sensorReports.add(gapReport);
						}
					}
					lastTimestamp = records[i].timestamp;
				}
			}
		}

		private void processConnectednessReport(Asset unit, ArrayList<ConnectionReport> summaries, List<UnitConnectednessRecord> records, long startDate, long endDate) {
			if(unit == null) {
				Log.error("CLIENT_CONNECTION", "Problem with simple report, unit not found %s", unit);
				return;
			}
			
			boolean connected = true;
			long lostConnectionDate = 0;
			
			for(UnitConnectednessRecord r : records) {
				try {
					ConnectionReport curReport = new ConnectionReport();
					curReport.unit = unit.getName();
					
					if(r.connected && !connected) {
						// connection restored
						curReport.connected = true;
						curReport.time = lostConnectionDate;
						curReport.disconnectLength = r.time - lostConnectionDate;
						connected = true;
						summaries.add(curReport);
					} else if(!r.connected && connected) {
						// lost contact
						lostConnectionDate = r.time;
						connected = false;
					}
					
				} catch (Exception | Error ex) {
					Log.error("CLIENT_CONNECTION", unit != null ? unit.getLoggingID() : new StringBuilder(100).append("[unknown unit ").append(r.unitID).append("] ").toString(), ex);
				}
			}
			
			// still disconnected at the end of the window
			if(connected == false) {
				ConnectionReport curReport = new ConnectionReport();
				curReport.connected = false;
				curReport.time = lostConnectionDate;
				curReport.disconnectLength = endDate - lostConnectionDate;
				summaries.add(curReport);
			}
		}
		
		
		@Override
		public void sensorArchive(MsgSensorArchive msg) {
			try {
				if(msg.queryMetadata) {

					if(msg.unitID != null) {

						if(debug) {
							Log.info("CLIENT_CONNECTION", "Getting sensor archives for unit %s", msg.unitID);
						}

						msg.metadata = SolarNetServer.getSensorArchiver().getSensorMetadata(msg.unitID);
					}
					if(msg.orgID != null) {
						
						if(debug) {
							Log.info("CLIENT_CONNECTION", "Getting sensor archives for organization %s", msg.orgID);
						}
						String org_id = msg.orgID;
						if("[current]".equals(msg.orgID)) {
							org_id = organization.id.toString();
						}

						msg.metadata = SolarNetServer.getSensorArchiver().getOrgSensorsMetadata(org_id);
						msg.metadataPresent = true;
					}
				}

				if(msg.fetchArchives) {
					if(msg.metadata != null && msg.metadata.size() > 0) {
						Fence fence = new Fence(msg.metadata);
						byte data[][] = new byte[msg.metadata.size()][];
						int index = 0;
						for(ArchivedSensorMetadata md : msg.metadata) {
							final int array_position = index;
							SolarNetServer.webDownloadThreadPool.submit(() -> {
								byte[] result = new byte[md.compressedSize];
								try {
									URL url = new URL(md.b2URL);
									try (InputStream input = url.openStream()){
										int ret;
										int bytesRead = 0;
										while(bytesRead < md.compressedSize){
											ret = input.read(result, bytesRead, md.compressedSize - bytesRead);
											if(ret == -1) {
												// failed
												data[array_position] = null;
												fence.completed(md);
												return;
											}
											bytesRead += ret;
										}
									}
									
									// Success!
									data[array_position] = result;
									fence.completed(md);
								} catch(Exception | Error ex) {
									Log.error("CLIENT_CONNECTION", new StringBuilder(100).append("Unable to retrieve ").append(md.b2URL).toString(), ex);
									data[array_position] = null;
									fence.completed(md);
								}
							});
							index++;
						}
						if(fence.waitForCompletion(60000)) {
							int count = 0;
							for(byte[] d : data) {
								if(d != null) {
									count++;
								}
							}
							byte payload[][] = data;
							if(count < data.length) {
								payload = new byte[count][];
								int pos = 0;
								for(int i = 0; i < data.length; i++) {
									if(data[i] != null) {
										payload[pos++] = data[i];
									}
								}
							}
							msg.archivesPresent = true;
							msg.compressedArchives = payload;
						} else {
							Log.error("CLIENT_CONNECTION", "%s Unable to fetch the archives!", loggingTag);
						}
					} else {
						Log.warn("CLIENT_CONNECTION", "%s.sensorRecords: archive fetch request but the metadata list is empty", loggingTag);
					}
				}
				msg.queryMetadata = false;
				msg.fetchArchives = false;
				sendSolarnetControlMessage(msg);
			} catch(Exception | Error ex) {
				warn(ex);
			}
		}
		
		@Override
		public void solarTrakUnitData(MsgSolarTrakUnitData msg) {
			if(unit instanceof SolarTrakUnit) {
				if(msg.query) {
					sendSolarnetControlMessage(((SolarTrakUnit)unit).getUnitDataMsg());
				}
			}
		}
		
		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg) {
			MsgRadarSensorProxy ret = new MsgRadarSensorProxy();
			if(msg.isStartup) {
				Log.info("CLIENT_CONNECTION", "%s.radarSensorProxy setup to port %d", loggingTag, msg.port);
				ret.result = radarProxy.setupProxy(msg.port);
				Log.info("CLIENT_CONNECTION", "%s.radarSensorProxy setup to port %d result: %b", loggingTag, msg.port, ret.result);
			} else if(msg.isTeardown) {
				Log.info("CLIENT_CONNECTION", "%s.radarSensorProxy tear down proxy", loggingTag);
				ret.result = radarProxy.tearDownProxy();
			} else if(msg.isDataPacket) {
				ret.result = radarProxy.sendProxyData(msg.data);
			} else if(msg.connectionStateRequest) {
				ret.result = radarProxy.isConnected();
			}
			try {
				client.solarnetControlProtocol.sendMessage(ret);
			} catch (Exception | Error e) {
				Log.warn("CLIENT_CONNECTION", "%s Couldn't send the radar sensor proxy message to the client.", loggingTag);
				warn(e);
			}
		}
		
		@Override
		public void smartZoneDemo(MsgSmartZoneDemo msg) {
			if(msg.create) {
				try {
					updateClient(msg.orgName, "Creating the organization");
					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();
					MsgCreateOrganization mco = demoBase.getOrgCreateMessage(msg.orgName, msg.validDays);
					String orgID;
					try {
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					} catch(Exception e) {
						Log.warn("CLIENT_CONNECTION", e);
						// try again
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					}
					Organization org = SolarNetServer.getOrganizationById(orgID);
					
					msg.orgID = orgID;
					
					updateClient(msg.orgName, "Creating the user account");
					MsgCreateAccount mca = demoBase.getUserCreateMessage(orgID);
					org.addUser(mca);
					
					createSmartZoneAssets(demoBase, orgID, org);

					msg.result = "success";
				} catch (Exception e) {
					e.printStackTrace();
					msg.result = "failed: "+e.getMessage();
				}
				
				sendSolarnetControlMessage(msg);
			} else if(msg.delete) {
				try {
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					// send back just to check for the name
					msg.orgName = org.name;
					
					deleteSmartZoneAssets(org);
					UserAccount.delete(msg.orgID);
					SolarNetLibrary.delete(org.library.id);

					Organization.delete(msg.orgID);
					msg.result = "success";
				} catch(Exception e) {
					msg.result = "failed: "+e.getMessage();
				}
				
				sendSolarnetControlMessage(msg);
			} else if(msg.reset) {
				try {
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					
					deleteSmartZoneAssets(org);

					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();
					createSmartZoneAssets(demoBase, msg.orgID, org);

					msg.result = "success";
				} catch(Exception e) {
					msg.result = "failed: "+e.getMessage();
				}
				
				sendSolarnetControlMessage(msg);
			}
		}
		
		private void updateClient(String orgName, String state) {
			MsgSmartZoneDemo status_msg = new MsgSmartZoneDemo();
			status_msg.status = true;
			status_msg.result = "Creation of "+orgName+" in progress: "+state;
			sendSolarnetControlMessage(status_msg);
		}
		
		private void deleteSmartZoneAssets(Organization org) {
			JobsiteMessageDBContainer.removeJobsitesForOrg(org.id.toString());
			ScenarioMessageDBContainer.removeScenariosForOrg(org.id.toString());
			List<Asset> assets = org.getUnitList();
			for(Asset a : assets) {
				org.removeAsset(a);
			}
			List<MessageBoardInfo> boards = MessageBoardInfo.getMbsForOrg(org.id.toString());
			for(int i=0; i < boards.size(); i++) {
				AssetData.delete(boards.get(i).id.toString());
			}
			MessageBoardInfo.deleteMbsForOrg(org.id.toString());
			SolarNetLibrary.delete(org.library.id);
			
			SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(org.id.toString());
			for(int i=0; i < sensors.length; i++) {
				TransientDopplerRadarReading.removeReadings(sensors[i].id);
				TransientSidefireRadarReading.removeReadings(sensors[i].id);
				List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnitsForSensor(sensors[i].id);
				for(SmartZoneDemoRadarUnit unit : units) {
					SolarNetServer.smartZoneDemoRadarSim.removeSimulator(unit.id.toString());
					SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensors[i].id));
				}
				SmartZoneDemoRadarUnit.removeUnits(sensors[i].id);
			}
			SmartzoneSensor.removeSensors(org.id.toString());
		}
	}
	
}
