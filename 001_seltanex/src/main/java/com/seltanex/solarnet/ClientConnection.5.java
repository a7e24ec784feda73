package com.seltanex.solarnet;

import com.seltanex.formats.Annotation;
import com.seltanex.info.Log;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTrafficServiceRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.PhysicalSensorSource;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.its.VirtualSensor;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgUnitDisplayRecord;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bson.types.ObjectId;

public class ClientConnection extends RemoteConnection
{
	Organization organization;
	UserAccount account;
	
    public volatile boolean debug = false;

	class MySolarNetControlChannel extends SolarNetControlPacketHandler
	{
	    public void scenarioSnapshot(MsgScenarioSnapshot msg) {
	        if(msg.queryList) {
	            Log.info("CLIENT_CONNECTION","FIXME: in scenarioSnaptshot, implement msg.queryList");
	        }
	        if(msg.queryScenarioID!=null) {
	            try {
    	            List<ScenarioSnapshot> snapshots = DBScenarioSnapshot.getScenarioSnapshots(msg.queryScenarioID);
    	            ArrayList<MsgScenarioSnapshot.SnapshotSummary> summaries = new ArrayList<MsgScenarioSnapshot.SnapshotSummary>();
    	            for(ScenarioSnapshot s : snapshots) {
    	                summaries.add(s.toSummary());
    	            }
    	            msg.summaries = summaries.toArray(MsgScenarioSnapshot.SUMMARY_NULL_ARRAY);
	            } catch(Exception| Error ex) {
	                error(ex);
	            }
	        }
	        if(msg.querySnapshotId!=null) {
	            try {
	                msg.snapshot = DBScenarioSnapshot.getSnapshot(msg.querySnapshotId);
	            } catch (Exception|Error ex) {
	                error(ex);
	            }
	        }
	        if(msg.restoreSnapshotId!=null) {
	            try {
	                ScenarioSnapshot snap = DBScenarioSnapshot.getSnapshot(msg.restoreSnapshotId);
	                if(snap!=null) {
	                    Log.info("CLIENT_CONNECTION","FIXME: in scenarioSnaptshot, implement msg.restoreSnapshotId");
	                }else {
	                    Log.error("CLIENT_CONNECTION","Request to restore snapshot %s but there is no such snapshot.",msg.restoreSnapshotId);
	                }
	            } catch (Exception|Error ex) {
	                error(ex);
	            }
	        }
	        if(msg.takeSnapshotOfScenarioId!=null) {
	            try {
	                MsgScenarioList.ScenarioMsg scenario = ScenarioMessageDBContainer.getScenario(organization.id.toString(),msg.takeSnapshotOfScenarioId);
	                if(scenario!=null) {
	                    DBScenarioSnapshot.storeSnapshot(organization, account, scenario, msg.takeSnapshotName, msg.takeSnaptshotDescription, false);
	                }else {
	                    Log.error("CLIENT_CONNECTION","Request for scenario %s, but we can't find it.",msg.takeSnapshotOfScenarioId);
	                }
	            } catch (Exception|Error ex) {
	                error(ex);
	            }
	        }
            try {
                sendSolarnetControlMessage(msg);
            } catch (Exception|Error ex) {
                error(ex);
            }
	    }

	    public void jobsiteList(MsgJobsiteList msg) {
		    if (!msg.query) {
		        if(msg.updates!=null && msg.updates.length>0) {
		            for(MsgJobsiteList.JobsiteMsg m : msg.updates) {
		                try {
		                    JobsiteMessageDBContainer.storeJobsite(ClientConnection.this.organization.id.toString(),m);
		                } catch(Exception|Error ex) {
		                    warn(ex);
		                }
		            }
		        }
		        if(msg.deletes!=null && msg.deletes.length>0) {
		            for(String id : msg.deletes) {
		                try {
		                    JobsiteMessageDBContainer.removeJobsite(ClientConnection.this.organization.id.toString(),id);
		                } catch(Exception|Error ex) {
		                    warn(ex);
		                }
		            }
		        }
		    }
			MsgJobsiteList ret = new MsgJobsiteList();
			ret.query = false;
			ret.jobsites = JobsiteMessageDBContainer.getJobsites(ClientConnection.this.organization.id.toString());
			sendSolarnetControlMessage(ret);
		}
	    
		public void executionRecord(MsgExecutionRecord msg) {
			sendSolarnetControlMessage(msg);
		}

		public void itsDataSources(MsgItsDataSources msg) {
			
			if (msg.orgID == null)
				msg.orgID = organization.id.toString();
			
		    if (!msg.query) {
		        
                if(msg.addList!=null) {
                    ArrayList<MessageBoard> mbs = new ArrayList<MessageBoard>();
                    for (String mb : msg.addList) {
                        mbs.add(SolarNetServer.getMessageBoard(mb));
                    }                    
                    for (MessageBoard m : mbs) {
                        m.setSmartZoneSensor(true);
                    }
                }
                
                if (msg.nativeSensorRemoveList != null) {
					for(String sensorID : msg.nativeSensorRemoveList) {
						Log.info("CLIENT_CONNECTION", "Removing native sensor with _id: "+sensorID);
						try {
							SolarNetServer.getMessageBoard(sensorID).setSmartZoneSensor(false);
							for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
								if(sensor instanceof PhysicalSensorSource && ((PhysicalSensorSource) sensor).source.id.equals(sensorID)) {
									SmartzoneSensor.removeSensor(sensor.id);
								}
							}
							SmartzoneSensor.removeSensor(sensorID);
						} catch(Exception e) {
							Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating native SmartzoneSensor "+sensorID, e);
						}
					}
				}
		        
				if (msg.externalSensorRemoveList != null) {
					//LOAD GROUP_ID FROM SMARTZONE SENSOR -> CHECK SENSOR NAME AND DELETE SENSOR WHERE THE NAME CONTAINS THE GROUP ID
		            for(String sensorID : msg.externalSensorRemoveList) {
		                Log.info("CLIENT_CONNECTION", "Removing external sensor with _id: "+sensorID);
		                try {
		                    SmartzoneSensor ssr = SmartzoneSensor.getSensor(sensorID);
		                    if(ssr != null) {
		                        if(ssr.type == 0 || ssr.type == 1) {
		                            SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensorID));
		                        }
		                        if(ssr.type == 2) {
		                        	String groupName = ssr.sensor.groupID;
		                            for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
		                    			if(sensor instanceof PhysicalSensor && sensor.type == 2 && sensor.sensor != null) {
		                    				if (sensor.sensor.name.contains("BlueTOAD-"+groupName)) { //we are stopping a blue toad fetch
		                    					SmartzoneSensor.removeSensor(sensor.id);
		                    				}
		                    				else {
		                    					String groupID = "";
		                    					if (groupName != null && groupName.contains("-")) {
		                    						groupID = groupName.substring(groupName.indexOf("-")+1);
		                    					}
		                    					if (((groupID == null || groupID.isEmpty() || groupID.equalsIgnoreCase(""))
		                    							&& (sensor.sensor.name.contains("SMATS-group"))) ||
		                    							(sensor.sensor.name.contains("SMATS-group-"+groupID))) { //we are stopping a SMATS group
		                    						SmartzoneSensor.removeSensor(sensor.id);
		                    					}
		                    				}
		                    			}
		                            }
		                        }
		                    }	
		                    for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
		                    	if(sensor instanceof PhysicalSensorSource && ((PhysicalSensorSource) sensor).source.id.equals(sensorID)) {
		                    		SmartzoneSensor.removeSensor(sensor.id);
		                    	}
		                    }		                    
		                    SmartzoneSensor.removeSensor(sensorID);
		                } catch(Exception e) {
		                    Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating external SmartzoneSensor "+sensorID, e);
		                }
		            }
		        }
		        		        
		        if (msg.deactivateSourceList != null) {
		        	Log.info("CLIENT_CONNECTION", "%s deactivating sources.",loggingTag);
		            for(String sensorID: msg.deactivateSourceList) {
		            	Log.info("CLIENT_CONNECTION", "%s deactivating data source with _id: %s",loggingTag, sensorID);
		                SmartzoneSensor.removeSensor(sensorID);
		            }
		        }
		        if(msg.createList!=null) {
		            for(MsgItsDataSources.ItsSource s : msg.createList) {
		                if("".equals(s.id) || s.id==null) { //need to make a new server-side ID
		                    String p = Long.toString(System.nanoTime(), 16);
		                    s.id  = Long.toString(System.currentTimeMillis(), 16) + p.substring(p.length() - 6);
		                }
		                SmartzoneSensor ss;
		                if(s.isVirtual()) {
                            ss = new VirtualSensor(SolarNetServer.organizations.get(msg.orgID), s);
		                } else {
		                    ss = new PhysicalSensorSource(SolarNetServer.organizations.get(msg.orgID),s);
		                }
		                ss.save();
		            }
		        }
		        if(msg.sensorCreateList!=null) {
		            for(MsgItsDataSources.ItsSensor s : msg.sensorCreateList) {
		            	if(s.id==null || "".equals(s.id)) { //need to make a new server-side ID
		            		String p = Long.toString(System.nanoTime(), 16);
		            		s.id  = Long.toString(System.currentTimeMillis(), 16) + p.substring(p.length() - 6);
		            	}
		            	MessageBoard mb = SolarNetServer.messageboards.get(s.id);
		            	if(mb!=null) {
		            		Log.info("CLIENT_CONNECTION", "Configuring %s as a smartzone sensor", mb.getLoggingID());
		            		mb.setSmartZoneSensor(true);
		            	}
		            	SmartzoneSensor ss; 
		            	ss = new PhysicalSensor(SolarNetServer.organizations.get(msg.orgID),s);
		            	if(s.type == 0 || s.type == 1) { //this means we are adding a radar sensor
		            		if(s.ipAddress != null && !s.ipAddress.isEmpty()) {
		            			ss.id = s.ipAddress;
		            			ss.sensor = getSmartzoneRadarSensorDescription(ss, s, null);
		            		}
		            	}
		            	ss.save();
		            	if(s.type == 2 && s.groupID != null) { //this means we need to fetch the BlueTOAD or SMATS data
		            		if(s.name.contains("SMATS-group")) SolarNetServer.doSmatsApiFetch();
		            		else SolarNetServer.doBlueToadFetch();
		            	}
		            }
		        }
		    }
            ArrayList<MsgItsDataSources.ItsSensor> sensors = new ArrayList<MsgItsDataSources.ItsSensor>();
            ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<MsgItsDataSources.ItsSource>();
            MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
            s.readingType = 2;
            s.id = "Calendar";
            s.name = "Calendar";
            s.latitude = -2290;
            s.longitude = -2290;
            sources.add(s);
            for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID)) {
                s = sensor.getSource();
                if(s!=null) {
                    sources.add(s);
                    Log.info("CLIENT_CONNECTION", "Adding source %s (%s)",s.id, s.sensorID);
                }
                MsgItsDataSources.ItsSensor ssr = sensor.getSensor();
                if(ssr!=null) {
                    sensors.add(ssr);
                }
            }
            ArrayList<MsgItsDataSources.ItsSensor> available_sensors = new ArrayList<MsgItsDataSources.ItsSensor>();
            for(MessageBoard m : new ArrayList<MessageBoard>(SolarNetServer.organizations.get(msg.orgID).messageBoards.values())) {

            	if (!m.isActive())
            		continue;
            	
                available_sensors.add(m.getSmartzoneTemperatureSensorDescription());
                if(m.hasActiveDopplerRadar()) {
                    available_sensors.add(m.getSmartzoneRadarSensorDescription(0,null));
                } else if(m.hasActiveSidefireRadar()) {
                    available_sensors.add(m.getSmartzoneRadarSensorDescription(1, null));
                }
            }
            
            for (SolarCommSensor scsr : new ArrayList<SolarCommSensor>(organization.solarCommSensors.values())) {
                available_sensors.add(scsr.getSmartzoneSensorDescription());
            }
            
            try {
                Collections.sort(available_sensors, (a,b)->a.name.compareTo(b.name));
            } catch (Exception|Error ex) {
                Log.error("CLIENT_CONNECTION", ex);
            }
            
            msg.query = false;
            msg.sources = sources.toArray(new MsgItsDataSources.ItsSource[sources.size()]);
            msg.sensors = sensors.toArray(new MsgItsDataSources.ItsSensor[sensors.size()]);
            msg.sensorsAvailable = available_sensors.toArray(new MsgItsDataSources.ItsSensor[available_sensors.size()]);
		    sendSolarnetControlMessage(msg);
		}

		public void sensorHistory(MsgSensorHistory msg) {
			
			if (msg.sensorID == null) {
				Log.warn("CLIENT_CONNECTION", "Sensor History message with no sensor ID!");
				return;
			}
			
			ItsSensorReading[] data = SmartZoneSensors.getReadings(organization.id.toString(), msg.readingType, msg.sensorID, msg.startDate, msg.endDate, msg.lane);
			msg.query = false;
			long[] dates = new long[data.length];
			double[] values = new double[data.length];
			for(int i=0; i<data.length; i++) {
				if(msg.readingType!=5 && msg.lane!=-1) { //this wants a single lane from the collected records
					values[i] = data[i].getValue(msg.readingType, msg.lane);
				} else {
					values[i] = data[i].getValue(msg.readingType);
				}
				dates[i] = data[i].date;
			}
			msg.values = values;
			msg.dates = dates;
			sendSolarnetControlMessage(msg);
			if (debug)
				Log.info("CLIENT_CONNECTION", "Responded to request for sensor history for %s with %d data points",msg.sensorID, data.length);
		}
		
		
        public void sensorRecords(MsgSensorRecords msg) {
             try {
                 if(msg.queryWindow) {
                     if(msg.sensorType==0) {
                         msg.doppler_records = DBDopplerRadarRecord.getFullRecordsInWindow(msg.sensorID,msg.startDate,msg.stopDate);
                     } else if (msg.sensorType==1) {
                         msg.sidefire_records = DBSidefireRadarRecord.getFullRecordsInWindow(msg.sensorID,msg.startDate, msg.stopDate);
                     }
                 } else {
                     if(msg.sensorType==0) {
                         msg.doppler_records = DBDopplerRadarRecord.getRecords(msg.sensorID);
                     } else if (msg.sensorType==1) {
                         msg.sidefire_records = DBSidefireRadarRecord.getRecords(msg.sensorID);
                     } else if (msg.sensorType==2) {
                         msg.bluetooth_records = DBTravelTimeRecord.getRecords(msg.sensorID);
                     } else if (msg.sensorType==4) {
                         msg.traffic_service_records = DBTrafficServiceRecord.getRecords(msg.sensorID);
                     }
                 }
             } catch(Exception e) {
                 Log.error("CLIENT_CONNECTION", e);
             }
            sendSolarnetControlMessage(msg);
        }
        
        public void displayRecords(MsgUnitDisplayRecord msg) {
            try {
                List<UnitMessageDisplayRecord> displayRecords = UnitMessageDisplayRecord.getHistoricalRecords(
                        new ObjectId(msg.unitID), 0, msg.startDate, msg.endDate);

                ArrayList<MsgUnitDisplayRecord.MessageData> historicalMessages = new ArrayList<>();

                for(UnitMessageDisplayRecord curRecord : displayRecords) {
                    MsgUnitDisplayRecord.MessageData mData = new MsgUnitDisplayRecord.MessageData();
                    Annotation[] annotations = curRecord.message.getAnnotations();
                    for(Annotation curAnnotation : annotations) if(curAnnotation.type == 0) mData.beacon = true;
                    mData.date = curRecord.date;
                    mData.message = curRecord.message.getMessageText();
                    historicalMessages.add(mData);
                }

                msg.messageRecords = historicalMessages.toArray(new MsgUnitDisplayRecord.MessageData[historicalMessages.size()]);
                sendSolarnetControlMessage(msg);
            } catch (Exception|Error e) {
                Log.error("CLIENT_CONNECTION", e);
            }
        }
	}

}
