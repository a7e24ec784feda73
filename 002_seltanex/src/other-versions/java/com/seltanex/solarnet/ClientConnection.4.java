package com.seltanex.solarnet;
import com.seltanex.info.Log;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.PhysicalSensorSource;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.its.VirtualSensor;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ClientConnection extends RemoteConnection
{
	public volatile boolean debug = false;

	Organization organization;

	class MySolarNetControlChannel extends SolarNetControlPacketHandler
	{
		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			if(msg.query)
			{
				msg = unit.getConnectedMessage();

				if(messageBoard != null && messageBoard.usesSolarComm())
				{
					SolarNetServer.connectionThreadPool.execute(() -> {
						if(unit.debug) Log.info("CLIENT_CONNECTION", "Attempting to get the full connection status.");
						MsgUnitConnected m = unit.getConnectedMessage();
						if(unit.debug) Log.info("CLIENT_CONNECTION", "Got the connection info, now looking for the solarCommStatus");
						m.solarCommStatus = messageBoard.checkSolarCommStatus();
						if(unit.debug)
						{
							Log.info("CLIENT_CONNECTION", "    solarCommStatus == " + m.solarCommStatus);
							Log.info("CLIENT_CONNECTION", "    sending %s", m);
						}
						try
						{
							client.solarnetControlProtocol.sendMessage(m);
						} catch(Exception ex)
						{
							warn(ex);
						}
					});
				}
				else
				{
					try
					{
						client.solarnetControlProtocol.sendMessage(msg);
					} catch(Exception ex)
					{
						warn(ex);
					}
				}
			}
		}

		@Override
		public void atennaHistory(MsgAntennaHistory msg)
		{
			if(!msg.query) return;

			MsgAntennaHistory ret = unit.getAntennaHistory();
			ret.query = false;
			sendSolarnetControlMessage(ret);
		}

		@Override
		public void batteryInfo(MsgBatteryInfo msg)
		{
			msg.unitID = unit.getMongoID();

			// Ask the unit for its current battery voltage before reading it.
			unit.requestBatteryVoltage();
			msg.currentVoltage = unit.getBatteryVoltage(false);

			double[] history = InstantaneousBatteryVoltage.getMinAndMaxReadings(unit.getMongoID(), System.currentTimeMillis() - (24 * 60 * 60 * 1000));

			msg.minVoltage = history[0];
			msg.maxVoltage = history[1];
			sendSolarnetControlMessage(msg);
		}

		@Override
		public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg)
		{
			if(msg.query)
			{
				msg.setSlots(messageBoard.getMessageSlotPreferences());
			}
			else
			{
				messageBoard.setMessageSlotPreferences(msg.getSlots());
			}

			sendSolarnetControlMessage(msg);
		}

		@Override
		public void scenarioList(MsgScenarioList msg)
		{
			if(msg.updates != null && msg.updates.length > 0)
			{
				for(MsgScenarioList.ScenarioMsg m : msg.updates)
				{
					try
					{
						ScenarioMessageDBContainer.storeScenario(organization.id.toString(), m);
					} catch(Exception | Error ex)
					{
						warn(ex);
					}
				}
			}
			if(msg.deletes != null && msg.deletes.length > 0)
			{
				for(String id : msg.deletes)
				{
					try
					{
						ScenarioMessageDBContainer.removeScenario(organization.id.toString(), id);
					} catch(Exception | Error ex)
					{
						warn(ex);
					}
				}
			}

			if(msg.query)
			{
				MsgScenarioList ret = new MsgScenarioList();
				ret.query = false;
				ret.scenarios = ScenarioMessageDBContainer.getScenarios(organization.id.toString());
				sendSolarnetControlMessage(ret);
			}
		}

		@Override
		public void jobsiteList(MsgJobsiteList msg)
		{
			if(!msg.query)
			{
				if(msg.updates != null && msg.updates.length > 0)
				{
					for(MsgJobsiteList.JobsiteMsg m : msg.updates)
					{
						try
						{
							JobsiteMessageDBContainer.storeJobsite(organization.id.toString(), m);
						} catch(Exception | Error ex)
						{
							warn(ex);
						}
					}
				}
				if(msg.deletes != null && msg.deletes.length > 0)
				{
					for(String id : msg.deletes)
					{
						try
						{
							JobsiteMessageDBContainer.removeJobsite(organization.id.toString(), id);
						} catch(Exception | Error ex)
						{
							warn(ex);
						}
					}
				}
			}

			MsgJobsiteList ret = new MsgJobsiteList();
			ret.query = false;
			ret.jobsites = JobsiteMessageDBContainer.getJobsites(organization.id.toString());
			sendSolarnetControlMessage(ret);
		}

		@Override
		public void executionRecord(MsgExecutionRecord msg)
		{
			// Forward execution records to the client.

			sendSolarnetControlMessage(msg);
		}

		@Override
		public void itsDataSources(MsgItsDataSources msg)
		{
			if(msg.orgID == null)
				msg.orgID = organization.id.toString();

			if(!msg.query)
			{

				ArrayList<MessageBoard> mbs = new ArrayList<>();
				if(msg.addList != null)
				{
					for(String mb : msg.addList)
					{
						mbs.add(SolarNetServer.getMessageBoard(mb));
					}
					for(MessageBoard m : mbs)
					{
						m.setSmartZoneSensor(true);
					}
				}

				if(msg.nativeSensorRemoveList != null)
				{
					// Looping through list of given native sensor ids and setting corresponding
					// MessageBoard object's smartZoneSensor field to false, and also removing/deactivating ALL its corresponding sensors and/or sources.
					for(String sensorID : msg.nativeSensorRemoveList)
					{
						Log.info("CLIENT_CONNECTION", "Removing native sensor with _id: " + sensorID);
						try
						{
							// using the native sensor's _id to find the sensor's accompanying MessageBoard object, and then removing all relevant SmartZoneSensor objects associated with it
							SolarNetServer.getMessageBoard(sensorID).setSmartZoneSensor(false);

							// Find corresponding SmartZoneSensor and remove its associated PhysicalSensorSource
							for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
							{
								if(sensor instanceof PhysicalSensorSource && sensor.source.id.equals(sensorID))
								{
									String id = sensor.id;
									SmartzoneSensor.removeSensor(id);
								}
							}
							// Remove the sensor itself
							SmartzoneSensor.removeSensor(sensorID);
						}
						catch (Exception e)
						{
							Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating native SmartzoneSensor " + sensorID, e);
						}
					}
				}

				if(msg.externalSensorRemoveList != null)
				{
					for(String sensorID : msg.externalSensorRemoveList)
					{
						Log.info("CLIENT_CONNECTION", "Removing external sensor with _id: " + sensorID);
						try
						{
							// Getting full SmartzoneSensor object with given _id
							SmartzoneSensor ssr = SmartzoneSensor.getSensor(sensorID);

							if(ssr.type == 0 || ssr.type == 1) // ONLY IF Radar
							{
								// We look the sensor up using getSensor() and pass that sensor into the function.
								SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensorID));
							}

							if(ssr.type == 2)
							{
								// Store groupName to do cleanup of obsolete SmartzoneSensor objects
								String groupName = ssr.sensor.groupID;

								// Remove bluetooth PhysicalSensors whose name includes 'BlueTOAD-' and the sensor's groupID
								for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
								{
									if(sensor instanceof PhysicalSensor && sensor.type == 2 && sensor.sensor.name.contains("BlueTOAD-" + groupName))
									{
										String id = sensor.id;
										SmartzoneSensor.removeSensor(id);
									}
								}
							}

							// Find and remove relevant PhysicalSensorSources
							for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
							{
								if(sensor instanceof PhysicalSensorSource && sensor.source.id.equals(sensorID))
								{
									String id = sensor.id;
									SmartzoneSensor.removeSensor(id);
								}
							}

							// Remove the sensor itself
							SmartzoneSensor.removeSensor(sensorID);
						}
						catch (Exception e)
						{
							Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating external SmartzoneSensor " + sensorID, e);
						}
					}
				}

				if(msg.deactivateSourceList != null)
				{
					for(String sensorID : msg.deactivateSourceList)
					{
						Log.info("CLIENT_CONNECTION", "Deleting data source with _id: " + sensorID);
						SmartzoneSensor.removeSensor(sensorID);
					}
				}

				if(msg.createList != null)
				{
					for(MsgItsDataSources.ItsSource s : msg.createList)
					{
						if("".equals(s.id) || s.id == null)
						{
							String p = Long.toString(System.nanoTime(), 16);
							s.id = Long.toString(System.currentTimeMillis(), 16)
									+ p.substring(p.length() - 6);
						}

						SmartzoneSensor ss = s.isVirtual() ? new VirtualSensor(SolarNetServer.organizations.get(msg.orgID), s)
								: new PhysicalSensorSource(SolarNetServer.organizations.get(msg.orgID), s);
						ss.save();
					}
				}

				if(msg.sensorCreateList != null)
				{
					for(MsgItsDataSources.ItsSensor s : msg.sensorCreateList)
					{
						if(s.id == null || "".equals(s.id))
						{
							String p = Long.toString(System.nanoTime(), 16);
							s.id = Long.toString(System.currentTimeMillis(), 16)
									+ p.substring(p.length() - 6);
						}
						SmartzoneSensor ss = new PhysicalSensor(SolarNetServer.organizations.get(msg.orgID), s);

						// ONLY REPLACE THE SENSOR DESCRIPTION FOR NEW RADARS
						if((s.type == 0 || s.type == 1) && s.ipAddress != null && !s.ipAddress.isEmpty())
						{
							// Make sure the id uses the ipAddress
							ss.id = s.ipAddress;

							ss.sensor = getSmartzoneRadarSensorDescription(ss, s, null);
						}

						ss.save();
						if(s.type == 2 && s.groupID != null)
						{
							SolarNetServer.doBlueToadFetch();
						}
					}
				}
			}

			ArrayList<MsgItsDataSources.ItsSensor> sensors = new ArrayList<>();
			ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<>();

			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = 2;
			s.id = "Calendar";
			s.name = "Calendar";
			s.latitude = -2290;
			s.longitude = -2290;
			sources.add(s);

			for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
			{
				s = sensor.getSource();
				if(s != null) sources.add(s);

				MsgItsDataSources.ItsSensor ssr = sensor.getSensor();
				if(ssr != null) sensors.add(ssr);
			}

			// Get the list of "available" sensors.
			ArrayList<MsgItsDataSources.ItsSensor> available_sensors = new ArrayList<>();
			for(MessageBoard m : new ArrayList<MessageBoard>(SolarNetServer.organizations.get(msg.orgID).messageBoards.values()))
			{
				if(m.isActive())
				{
					available_sensors.add(m.getSmartzoneTemperatureSensorDescription());

					if(m.hasActiveDopplerRadar())
						available_sensors.add(m.getSmartzoneRadarSensorDescription(0, null));
					else if(m.hasActiveSidefireRadar())
						available_sensors.add(m.getSmartzoneRadarSensorDescription(1, null));
				}
			}

			for(SolarCommSensor scsr : new ArrayList<>(organization.solarCommSensors.values()))
				available_sensors.add(scsr.getSmartzoneSensorDescription());

			try
			{
				Collections.sort(available_sensors, (a, b) -> a.name.compareTo(b.name));
			} catch(Exception | Error ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}

			msg.query = false;
			msg.sources = sources.toArray(new MsgItsDataSources.ItsSource[sources.size()]);
			msg.sensors = sensors.toArray(new MsgItsDataSources.ItsSensor[sensors.size()]);
			msg.sensorsAvailable = available_sensors.toArray(new MsgItsDataSources.ItsSensor[available_sensors.size()]);

			sendSolarnetControlMessage(msg);
		}

		@Override
		public void sensorHistory(MsgSensorHistory msg)
		{
			if(msg.sensorID == null)
			{
				Log.warn("CLIENT_CONNECTION", "Sensor History message with no sensor ID!");
				return;
			}

			ItsSensorReading[] data = SmartZoneSensors.getReadings(msg.readingType, msg.sensorID, msg.startDate, msg.endDate, msg.lane);
			msg.query = false;

			long[] dates = new long[data.length];
			double[] values = new double[data.length];
			for(int i = 0; i < data.length; i++)
			{
				if(msg.readingType == 5 || msg.lane == -1)
					values[i] = data[i].getValue(msg.readingType);
				else
					values[i] = data[i].getValue(msg.readingType, msg.lane);
				dates[i] = data[i].date;
			}
			msg.values = values;
			msg.dates = dates;
			sendSolarnetControlMessage(msg);
			if(debug)
				Log.info("CLIENT_CONNECTION", "Responded to request for sensor history for %s with %d data points", msg.sensorID, data.length);
		}

		@Override
		public void sensorRecords(MsgSensorRecords msg)
		{
			try
			{
				if(msg.sensorType == 0)
				{
					msg.doppler_records = DBDopplerRadarRecord.getRecords(msg.sensorID);
				}
				else if(msg.sensorType == 1)
				{
					msg.sidefire_records = DBSidefireRadarRecord.getRecords(msg.sensorID);
				}
				else if(msg.sensorType == 2)
				{
					msg.bluetooth_records = DBTravelTimeRecord.getRecords(msg.sensorID);
				}
			}
			catch (Exception e)
			{
				Log.error("CLIENT_CONNECTION", e);
			}

			sendSolarnetControlMessage(msg);
		}

		@Override
		public void solarTrakUnitData(MsgSolarTrakUnitData msg)
		{
			if(unit instanceof SolarTrakUnit && msg.query)
				sendSolarnetControlMessage(((SolarTrakUnit) unit).getUnitDataMsg());
		}

		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg)
		{
			RadarSensorProxy rsp = new RadarSensorProxy(msg);

			if(msg.isStartup)
				msg.result = rsp.setupProxy();
			else if(msg.isTeardown)
				msg.result = rsp.tearDownProxy();
			else if(msg.isDataPacket)
				msg.result = rsp.sendProxyData();
			else if(msg.connectionStateRequest)
				msg.result = rsp.isConnected();

			try
			{
				client.solarnetControlProtocol.sendMessage(msg);
			}
			catch (IOException e)
			{
				Log.warn("CLIENT_CONNECTION", "Couldn't send the radar sensor proxy message to the client.");
			}
		}

		/**
		 * Creates, deletes or resets a SmartZone demo organization as the message asks, and reports the result back to the client.
		 *
		 * @param msg the demo request
		 */
		@Override public void smartZoneDemo(MsgSmartZoneDemo msg)
		{
			if(msg.create)
			{
				try
				{
					updateClient(msg.orgName, "Creating the organization");

					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();

					MsgCreateOrganization mco = demoBase.getOrgCreateMessage(msg.orgName, msg.validDays);
					String orgID;
					try
					{
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					}
					catch(Exception e)
					{
						Log.warn("CLIENT_CONNECTION", e);
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					}

					Organization org = SolarNetServer.getOrganizationById(orgID);

					msg.orgID = orgID;

					updateClient(msg.orgName, "Creating the user account");

					MsgCreateAccount mca = demoBase.getUserCreateMessage(orgID);
					org.addUser(mca);

					createSmartZoneAssets(demoBase, orgID, org);

					msg.result = "success";
				}
				catch (Exception e)
				{
					e.printStackTrace();
					msg.result = "failed: " + e.getMessage();
				}

				sendSolarnetControlMessage(msg);
			}
			else if(msg.delete)
			{
				try
				{
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					msg.orgName = org.name;
					deleteSmartZoneAssets(org);

					// first, in the org, delete the users
					UserAccount.delete(msg.orgID);

					// second, in the org, delete the library
					SolarNetLibrary.delete(org.library.id);

					// finally, delete the org
					Organization.delete(msg.orgID);

					msg.result = "success";
				}
				catch (Exception e)
				{
					msg.result = "failed: " + e.getMessage();
				}

				sendSolarnetControlMessage(msg);
			}
			else if(msg.reset)
			{
				try
				{
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					deleteSmartZoneAssets(org);

					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();
					createSmartZoneAssets(demoBase, msg.orgID, org);

					msg.result = "success";
				}
				catch (Exception e)
				{
					msg.result = "failed: " + e.getMessage();
				}

				sendSolarnetControlMessage(msg);
			}
		}

		/**
		 * Helper method that sends the client a status message for the current stage of the demo creation.
		 */
		private void updateClient(String orgName, String state)
		{
			MsgSmartZoneDemo status_msg = new MsgSmartZoneDemo();
			status_msg.status = true;
			status_msg.result = "Creation of " + orgName + " in progress: " + state;
			sendSolarnetControlMessage(status_msg);
		}
	}
}
