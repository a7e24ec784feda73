package com.seltanex.solarnet;
import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory.ConnectednessReport;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory.OverallReport;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.util.GpsPosition;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ClientConnection extends RemoteConnection {

	Organization organization;
	UserAccount account;


	public volatile boolean debug = false;
	

	private void sendResponse(boolean success, String reason) {
		try {
			MsgResponse msg = new MsgResponse();
			msg.success = success;
			msg.reason = reason;
			client.solarnetControlProtocol.sendMessage(msg);
		}
		catch(IOException ex) {
			warn(ex);
		}
	}

	private void sendResponse(boolean success, String reason, MsgUserAccount msgUserAccount) {
		try {
			MsgResponse msg = new MsgResponse();
			msg.success = success;
			msg.reason = reason;
			msg.account = msgUserAccount;
			client.solarnetControlProtocol.sendMessage(msg);
		}
		catch(IOException ex) {
			warn(ex);
		}
	}
	
	private void sendNoPermissionResponse() {
		try {
			MsgResponse msg = new MsgResponse();
			msg.success = false;
			msg.reason = "You do not have permission to do the requested operation.";
			client.solarnetControlProtocol.sendMessage(msg);
		}
		catch(IOException ex) {
			warn(ex);
		}
	}
	

	class MySolarNetControlChannel extends SolarNetControlPacketHandler {
	


		private void deleteSmartZoneAssets(Organization org) {
			JobsiteMessageDBContainer.removeJobsitesForOrg(org.id.toString());
			ScenarioMessageDBContainer.removeScenariosForOrg(org.id.toString());
			List<Asset> assets = org.getUnitList();
			for (Asset a : assets) {
				org.removeAsset(a);
			}
			List<MessageBoardInfo> boards = MessageBoardInfo.getMbsForOrg(org.id.toString());
			for (int i = 0; i < boards.size(); i ++) {
				AssetData.delete(boards.get(i).id.toString());
			}
			MessageBoardInfo.deleteMbsForOrg(org.id.toString());
			SolarNetLibrary.delete(org.library.id);
			
			// delete the sensors too.
			SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(org.id.toString());
			for (int i = 0; i < sensors.length; i ++) {
				TransientDopplerRadarReading.removeReadings(sensors[i].id);
				TransientSidefireRadarReading.removeReadings(sensors[i].id);
				List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnitsForSensor(sensors[i].id);
				for (SmartZoneDemoRadarUnit unit : units) {
					SolarNetServer.smartZoneDemoRadarSim.removeSimulator(unit.id.toString());
					SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensors[i].id));
				}
				SmartZoneDemoRadarUnit.removeUnits(sensors[i].id);
			}
			SmartzoneSensor.removeSensors(org.id.toString());
		}

		private void createSmartZoneAssets(SmartZoneDemoBase demoBase, String orgID, Organization org) {
			updateClient( org.name, "Creating the demo message boards" );
			MsgCreateUnit[] msgs = demoBase.getUnitCreateMessages(orgID);
			Asset[] assets = new Asset[msgs.length];
			for (int i = 0; i < msgs.length; i ++) {
				MsgCreateUnit mcu = msgs[i];
				Asset a = Asset.createOrModify(mcu);
				assets[i] = a;
			}

			ArrayList<Asset> sensorAssets = new ArrayList<Asset>();
			for (Asset a : assets) {
				if (!a.getName().contains("NS"))
					sensorAssets.add(a);
				demoBase.sensor_name_to_id.put(a.getName(), a.getMongoID());
			}

			updateClient( org.name, "Creating the sensors" );
			Log.info("CLIENT_CONNECTION", "Creating MB-attached sensors");
			demoBase.createSensors(sensorAssets, org);
			Log.info("CLIENT_CONNECTION", "Creating public sensors");
			MsgItsDataSources mids = demoBase.getPublicIPSensorCreateMessage(orgID);
			for (MsgItsDataSources.ItsSensor s : mids.sensorCreateList) {
				SmartzoneSensor ss = new PhysicalSensor(SolarNetServer.organizations.get(orgID), s);
				if ((s.type == 0 || s.type == 1)
						&& s.ipAddress != null && !s.ipAddress.isEmpty()) {
					ss.id = s.ipAddress;
					ArrayList<Integer> availableLanes = new ArrayList<Integer>();
					// set the source lanes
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

			updateClient( org.name, "Creating the data sources" );
			Log.info("CLIENT_CONNECTION", "Creating sources");
			mids = demoBase.getSourceCreateMessage(orgID, sensorAssets);
			itsDataSources(mids);
			Log.info("CLIENT_CONNECTION", "Creating public sources");
			mids = demoBase.getPublicIPSourceCreateMessage(orgID);
			itsDataSources(mids);
			updateClient( org.name, "Creating BlueTOAD sensors" );
			demoBase.storeBlueToadSensors(orgID);
			updateClient( org.name, "Creating BlueTOAD sources" );
			mids = demoBase.getBlueToadSourceCreateMessage(orgID);
			itsDataSources(mids);
			updateClient( org.name, "Creating the radar sensor data simulators" );
			Log.info("CLIENT_CONNECTION", "Creating radar simulators");
			SmartZoneDemoRadarUnit [] units = demoBase.getRadarSimulators(org.name);
			for (SmartZoneDemoRadarUnit unit : units) {
				unit.save();
				SolarNetServer.smartZoneDemoRadarSim.addSimulator(unit);
			}

			updateClient(org.name, "Creating the demo jobsite");
			Log.info("CLIENT_CONNECTION", "Creating the jobsite");
			JobsiteMessageDBContainer.storeJobsite(orgID, demoBase.createJobsite(orgID));

			updateClient( org.name, "Creating the scenarios" );
			Log.info("CLIENT_CONNECTION", "Creating scenarios");
			MsgScenarioList.ScenarioMsg[] scenarios = demoBase.getScenarioCreateMessages(orgID);
			if (scenarios != null) {
				for (MsgScenarioList.ScenarioMsg sc : scenarios) {
					ScenarioMessageDBContainer.storeScenario(orgID, sc);
				}
			}

			updateClient( org.name, "Creating the library messages (this takes about 30 seconds)" );
			Log.info("CLIENT_CONNECTION", "Creating library messages");
			demoBase.createLibraryMessages(org);
		}


		@Override
		public void connectednessHistory(MsgConnectednessHistory msg)
		{
			if (!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Attempt to request connectedness history from ordinary user %s.%s", account.organization, account.username);
				return;
			}
			
			if (msg.query)
			{
				Log.info("CLIENT_CONNECTION", "Sending the connectedness history.");
				MsgConnectednessHistory ret = new MsgConnectednessHistory();
				ret.query = false;
                
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis() - msg.window);
                cal.set(Calendar.MINUTE, 5 * (cal.get(Calendar.MINUTE) / 5) );
                long start_time = cal.getTimeInMillis();
              
                long stop_time = System.currentTimeMillis();
                int bucket_count = (int)((stop_time - start_time) / (5 * 60 * 1000));

                Log.info("CLIENT_CONNECTION", "connectednessHistory: bucket_count == %d", bucket_count);
                ArrayList<OverallReport> summaries = new ArrayList<>(bucket_count);
                for (int i = 0; i < bucket_count; i++)
                {
                    summaries.add(new OverallReport());
                    summaries.get(i).time = start_time + i * (5 * 60 * 1000L);
                }

                HashMap<String, ArrayList<ConnectednessReport>> map = new HashMap<>();

                if (msg.unit != null)
                {
                    Asset u = SolarNetServer.getAsset(msg.unit);
                    if (u != null)
                    {
                        List<UnitConnectednessRecord> records = u.getConnectednessRecords(start_time);
                        processRecords(msg, start_time, summaries, map, records);
                    }
                    else
                    {
                        Log.error("CLIENT_CONNECTION", "connectednessHistory: Request for unknown asset %s", msg.unit);
                    }
                }

                if (msg.organization != null)
                {
                    Organization org = SolarNetServer.getOrganizationById(msg.organization);
                    if (org != null)
                    {
                        List<UnitConnectednessRecord> records = UnitConnectednessRecord.getOrganizationConnectednessRecords(org.id.toString(), start_time);
                        processRecords(msg, start_time, summaries, map, records);
                    }
                    else
                    {
                        Log.error("CLIENT_CONNECTION", "Unable to find organization %s", msg.organization);
                    }
                }
                
                if (msg.unit == null && msg.organization == null)
                {
                	Log.info("CLIENT_CONNECTION", "processing all units.");
                    List<UnitConnectednessRecord> records = UnitConnectednessRecord.getConnectednessRecords(start_time);
                    processRecords(msg, start_time, summaries, map, records);
                }

                if (map.size() > 0)
                {
                    msg.reports = new HashMap<String, ConnectednessReport[]>();
                    ConnectednessReport[] NULL = new ConnectednessReport [0];

                    for (String k : map.keySet())
                    {
                        msg.reports.put(k, map.get(k).toArray(NULL));
                    }
                }

                ret.summaryReports = summaries;
                ret.window = msg.window;
                ret.query = false;
                ret.summaryOnly = msg.summaryOnly;

                client.solarnetControlProtocol.debugPackets = true;
				sendSolarnetControlMessage(ret);
				client.solarnetControlProtocol.debugPackets = false;
				
				Log.info("CLIENT_CONNECTION", "finished sending the connectedness history.");
			}
		}

        private void processRecords(MsgConnectednessHistory msg, long start_time, ArrayList<OverallReport> summaries, HashMap<String, ArrayList<ConnectednessReport>> map, List<UnitConnectednessRecord> records)
        {
            for (UnitConnectednessRecord r : records)
            {
                Asset unit = SolarNetServer.getAsset(r.unitID);
                if (unit == null)
                {
                    Log.error("CLIENT_CONNECTION", "UnitConnectednessReport, processRecords: Unable to get unit for id %s", r.unitID);
                    continue;
                }

                ArrayList<ConnectednessReport> list = map.get(unit.getMongoID());

                if (list == null)
                {
                    map.put(unit.getMongoID(), list = new ArrayList<ConnectednessReport>());
                }

                {
                    try
                    {
                        int summary_index = (int)((r.time - start_time) / (5 * 60 * 1000));
                        if (summary_index >= 0 && summary_index < summaries.size())
                        {
                            OverallReport s = summaries.get(summary_index);

                            s.unitCount++;
                            if (r.connected)
                                ++s.connected;
                            else
                                ++s.notConnected;

                            int signal_strength_index = Math.min(s.signalStrengths.length - 1, Math.max(0, (int)r.signalStrength));
                            ++s.signalStrengths[signal_strength_index];

                            if (r.connectionType == 1)
                            {
                                if (r.connected)
                                    ++s.connectionlessSignalStrengthsConnected[signal_strength_index];
                                else
                                    ++s.connectionlessSignalStrengthsUnconnected[signal_strength_index];
                            }

                            if (r.connectionType == 0)
                            {
                                if (r.connected)
                                    ++s.secureProtocolSignalStrengthsConnected[signal_strength_index];
                                else
                                    ++s.secureProtocolSignalStrengthsUnconnected[signal_strength_index];
                            }

                            if (r.temperature > -2290)
                            {
                                int temp = Math.max(-40, Math.min(87, (int)(5 * (r.temperature - 32) / 9))) + 40;

                                if (r.connected)
                                    ++s.connectedByTemperature[temp];
                                else
                                    ++s.notConnectedByTemperature[temp];
                            }
                        }

                        if (!msg.summaryOnly)
                        {
                            ConnectednessReport m = new ConnectednessReport();
                            m.time = r.time;
                            m.connected = r.connected;
                            m.solarnet = r.solarnet;
                            m.connectionType = r.connectionType;
                            m.latitude = r.latitude;
                            m.longitude = r.longitude;
                            m.secondsSinceLastDataFromUnit = r.secondsSinceLastDataFromUnit;
                            m.signalStrength = r.signalStrength;
                            m.temperature = r.temperature;
                            list.add(m);
                        }
                    }
                    catch (Exception|Error ex)
                    {
                        Log.error("CLIENT_CONNECTION", (unit != null ? unit.getLoggingID() : "[unknown unit " + r.unitID + "] "), ex);
                    }
                }
            }
        }
    }
    
    
	class MyControlChannel extends ControlPacketHandler
	{
	   
	}
	
	
	
	class MyInfoDaemon extends InfoPacketHandler
	{
		@Override
		public void configurationPacket(InfoConfigurationPacket p) {
			processConfigurationVariable(p.getID(), p.getValue(), p.isQuery());
		}
		
		private void processConfigurationVariable(final String id, final String value, final boolean isQuery) {
			if (unit == null || !unit.isConnected()) {
				if ("Location".equals(id)) {
					GpsPosition position = unit.getPosition();
					if (position != null) {
						try {
							client.infoProtocol.sendConfiguration("Location", position.toInfoVariableFormat());
						} catch (IOException ex) {
							Log.error("CLIENT_CONNECTION", ex);
						}
					} else {
						Log.warn("CLIENT_CONNECTION", "Trying to let the client know about the unit's last known position, but it was null!");
					}
				}
				
				if ("Battery Voltage".equals(id)) {
					sendConfig(id, Double.toString(unit.getBatteryVoltage(false)));
				}
				
				if ("Projected Runtime".equals(id)) {
					sendConfig(id, Double.toString(unit.getProjectedRuntime(false)));
				}
				
				if ("Battery History".equals(id)) {
					unit.requestBatteryHistory();
				}

			} else {
				if (unit.debug) Log.info("CLIENT_CONNECTION", "%s: configuration packet for", unit.getLoggingID());
				
				if (unit.isMaster()) {
					HashMap<String, String> values = new HashMap<String, String>();
					values.put(id, value);
					
					if (isQuery) { 
						getInfo(values);
					}
					else {
						putInfo(values);
					}
				}
				else {
					try {
						if (isQuery) { 
							unit.requestConfigurationVariable(id);
						}
						else {
							unit.setConfigurationVariable(id, value);
						}
					} catch (IOException ex) {
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
			}
		}
		

		@Override
		public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket p) {
			for (String keys : InfoCompactConfigurationPacket.getConfigKeys(p.ids)) {
				processConfigurationVariable(keys, null, true);
			}
		}

		@Override
		public void compactConfigurationPacket(InfoCompactConfigurationPacket p)
		{
			Set<String> variable_keys = p.variables.keySet();
			for (String v : variable_keys) {
				processConfigurationVariable(v, p.variables.get(v), false);
			}
		}

		@Override
		public void getTimePacket(InfoGetTimePacket p) {
			if (!messageBoard.isConnected()) {
				return; // no point.
			}
			try {
				client.infoProtocol.setTime(messageBoard.getUnitTime()/1000L, messageBoard.getTimeZone().getID());
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void setTimePacket(InfoSetTimePacket p) {
			if (!account.canConfigureUnit) {
				return;
			}
			if (!messageBoard.isConnected()) {
				return; // no point.
			}
			long new_time = p.getTime() * 1000L;
			messageBoard.setTime(new_time, TimeZone.getTimeZone(p.getTimeZone()));
			SolarNetLog.log(organization, account, messageBoard, "config", "Set the time to %TT", new_time);
		}

		@Override
		public void getPhotocellLimitsPacket(InfoGetPhotocellLimitsPacket p)
		{
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
		{
			if (!account.canConfigureUnit) {
				return;
			}
			messageBoard.setLegacyPhotocellLimits(p.getMin(), p.getMax());
			SolarNetLog.log(organization, account, unit, "config", "Set photocell limits to %d - %d", p.getMin(), p.getMax());
		}

		@Override
		public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket p)
		{
			if (!account.canConfigureUnit) {
				return;
			}
			messageBoard.setSolarPanelOrientation(p);
			SolarNetLog.log(organization, account, unit, "config", "Set the Solar Panel orientation to %s", p.getOrientation() == 0 ? "Raised (collecting)" : "Lowered (cleaning)");
		}
		

		@Override
		public void fontListRequestPacket(InfoFontListRequestPacket p) {
			if (unit.isConnected() && messageBoard != null) {
				messageBoard.requestFontList();
			} 
		}
		
	}

	void sendSolarnetControlMessage(SolarNetControlMessage message)
	{
		try
		{
			client.solarnetControlProtocol.sendMessage(message);
		}
		catch (EOFException e)
		{
		}
		catch (IOException ex)
		{
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
}
