package com.seltanex.solarnet;
import com.seltanex.info.Log;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecordsMonitoring;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitFeatures;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgUnitSensorDebug;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.DisplayFont;
import com.seltanex.util.GpsPosition;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ClientConnection extends RemoteConnection
{
	Organization organization;
	UserAccount account;
	
	public volatile boolean debug = false;
	
	class MySolarNetControlChannel extends SolarNetControlPacketHandler
	{
		/**
		 * Common code for processing UnitConnectednessReport lists
		 */
		private void processRecords(
			MsgConnectednessHistory msg,
			long start_time,
			ArrayList<MsgConnectednessHistory.OverallReport> summaries, HashMap<String, ArrayList<MsgConnectednessHistory.ConnectednessReport>> map,
			List<UnitConnectednessRecord> records)
		{
			for (UnitConnectednessRecord r:records){
				Asset unit = SolarNetServer.getAsset(r.unitID);
				if (unit==null){
					Log.error("CLIENT_CONNECTION", "UnitConnectednessReport, processRecords: Unable to get unit for id %s", r.unitID);
					continue;
				}

				// Detail reports are grouped by the unit's Mongo ID, and the list is created the
				// first time a unit is seen so that later records append to it.
				ArrayList<MsgConnectednessHistory.ConnectednessReport> list = map.get(unit.getMongoID());
				if (list==null){
					map.put(unit.getMongoID(), list = new ArrayList<>());
				}
				
				// A failure on one record is logged and the loop continues, so one bad record does
				// not drop the rest of the report.
				try{
					// Each record lands in a 5-minute bucket counted from start_time (300000 ms);
					// a record 12 minutes after start_time goes to index 2. Records before
					// start_time or past the last bucket only skip the summary and can still go
					// into the detail list.
					int summary_index = (int)((r.time - start_time)/(5l*(long)(60*1000)));
					if (summary_index>=0 && summary_index<summaries.size()){
						MsgConnectednessHistory.OverallReport s = summaries.get(summary_index);
						s.unitCount++;
						if (r.connected) s.connected++;
						else s.notConnected++;

						// Clamps the reported signal strength into the histogram's range, so a
						// negative value counts in bucket 0 and an oversized one in the last
						// bucket instead of throwing.
						int signal_strength_index = Math.min(s.signalStrengths.length - 1, Math.max(0, (int)r.signalStrength));

						s.signalStrengths[signal_strength_index] += 1;

						// Only connection types 1 and 0 get per-protocol histograms; any other
						// type still counts in the overall signalStrengths above.
						if (r.connectionType == 1) {
							if (r.connected)
								s.connectionlessSignalStrengthsConnected[signal_strength_index] += 1;
							else
								s.connectionlessSignalStrengthsUnconnected[signal_strength_index] += 1;
						}
						if (r.connectionType == 0) {
							if (r.connected)
								s.secureProtocolSignalStrengthsConnected[signal_strength_index] += 1;
							else
								s.secureProtocolSignalStrengthsUnconnected[signal_strength_index] += 1;
						}
						
						// Temperatures at or below -2290 are skipped as having no reading; real
						// readings are in Fahrenheit.
						if (r.temperature>-2290.0){
							// Converts Fahrenheit to Celsius, clamps to -40..87 and shifts by 40
							// to make an array index 0..127; for example, 212 F becomes 100 C, is
							// clamped to 87 and stored at index 127.
							int temp = Math.max(-40, Math.min(87, (int)((5.0 * (r.temperature - 32.0)) / 9.0)));
							temp += 40;
							
							if (r.connected)
								s.connectedByTemperature[temp] += 1;
							else
								s.notConnectedByTemperature[temp] += 1;
						}
					}

					// The per-record detail copy is built only when the client asked for more than
					// the summaries.
					if (msg.summaryOnly==false){
						MsgConnectednessHistory.ConnectednessReport m = new MsgConnectednessHistory.ConnectednessReport();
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
				}catch (Exception | Error ex){
					Log.error("CLIENT_CONNECTION", unit!=null?unit.getLoggingID():("[unknown unit "+r.unitID+"] "), ex);
				}
			}
		}
		/**
		 * Common code for processing UnitConnectednessReport simple lists
		 */
		private void processRecordsSimple(
			MsgConnectednessHistory msg,
			ArrayList<MsgConnectednessHistory.SimpleReport> summaries, 
			List<UnitConnectednessRecord> records)
		{
			if(!msg.simple) {
				Log.warn("CLIENT_CONNECTION", "Processing simple on non simple process request, this should not happen.");
				return;
			}

			// Starts as connected, so records that begin connected produce no report until a loss
			// is seen.
			boolean connected = true;
			long lostConnectionDate = 0;

			Asset unit = SolarNetServer.getAsset(msg.unit);

			if (unit == null){
				Log.error("CLIENT_CONNECTION", "Problem with simple report, unit not found %s", msg.unit);
				return;
			}

			for (UnitConnectednessRecord r:records){
				try{
					MsgConnectednessHistory.SimpleReport curReport = new MsgConnectednessHistory.SimpleReport();

					// Tracks disconnect/reconnect transitions with the unit assumed connected at
					// the start; a report is emitted only when a disconnect ends, and its time is
					// the moment the connection was lost. Records are expected in time order.
					if(r.connected == true && connected == false) {
						curReport.connected = true;
						curReport.time = lostConnectionDate;
						curReport.disconnectLength = r.time - lostConnectionDate;
						connected = true;

						summaries.add(curReport);
					} else if (r.connected == false && connected == true) {
						lostConnectionDate = r.time;
						connected = false;
					}
				}catch (Exception | Error ex){
					Log.error("CLIENT_CONNECTION", unit!=null?unit.getLoggingID():("[unknown unit "+r.unitID+"] "), ex);
				}
			}

			// A disconnect still open after the last record is reported as running until the end
			// of the requested period.
			if(connected == false) {//This unit is currently not connected
				MsgConnectednessHistory.SimpleReport curReport = new MsgConnectednessHistory.SimpleReport();
				curReport.connected = false;
				curReport.time = lostConnectionDate;
				curReport.disconnectLength = msg.endDate - lostConnectionDate;
				
				summaries.add(curReport);
			}

			// With no records, the whole period counts as one disconnect; connected stays true in
			// that case, so this is the only report added.
			if(records.size() == 0) {//No records: report the whole period as disconnected
				MsgConnectednessHistory.SimpleReport curReport = new MsgConnectednessHistory.SimpleReport();
				curReport.connected = false;
				curReport.time = msg.startDate;
				curReport.disconnectLength = msg.endDate - msg.startDate;
				
				summaries.add(curReport);
			}
		}


		/**
		 * Replies to the client with the Digi modem debug output of the unit.
		 */
		@Override
		public void unitSensorDebug(MsgUnitSensorDebug msg)
		{
			// Runs the modem query on the I/O pool so the control channel is not blocked while
			// waiting on the unit; the request message is reused as the reply.
			if(msg.queryDigiModem) {
				SolarNetServer.ioThreadPool.submit(()->{
						String result = unit.getDigiModemDebug();

						msg.result = result;
						sendSolarnetControlMessage(msg);
					});
			}
		}

		// Have the ClientManager deal with all of the TrafficServiceSensorList
		// protocol messages
		@Override
		public void trafficServiceSensorList(MsgTrafficServiceSensor msg)
		{
			SolarNetServer.trafficServiceClientManager.handleMessage(ClientConnection.this, organization, msg);
		}

        @Override
        public void unitFeatures(MsgUnitFeatures msg)
        {
            SolarNetServer.ioThreadPool.submit(()->{
					// Sends no reply at all when there is no message board for this connection.
					if (messageBoard != null) {
						msg.hasDopplerRadar = messageBoard.hasActiveDopplerRadar();
						sendSolarnetControlMessage(msg);
					}
				});
        }

        @Override
        public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg)
        {
            SolarNetServer.ioThreadPool.submit(()->{
					if (messageBoard != null) {
						msg.isSmartZoneSensor = messageBoard.isSmartZoneSensor();
						sendSolarnetControlMessage(msg);
					}
				});
        }
		
        @Override
        public void executionRecordsMonitoring(MsgExecutionRecordsMonitoring msg)
        {
            // Monitoring of execution records is allowed only for accounts that can create
            // organizations, superusers, or members of the organization named "SolarTech".
            boolean userCanMonitor = account.canCreateOrganizations ||
                account.isSuperUser ||
                account.organization.getName().equals("SolarTech");
            if (!userCanMonitor) {
                Log.info("CLIENT_CONNECTION", "%s.%s tried to add a connection to the execution-record-monitoring list but lacks authority to do it.", 
                         organization.name, 
                         account.username);
                sendNoPermissionResponse();
            } else {
                addClientToExecutionRecordsMonitoring();
            }
        }

		@Override
		public void partnerFeed(MsgPartnerFeed msg) {
			MsgPartnerFeed responseMsg = null;

			// The incoming message is reused as the reply. With both fetchInstances and updates
			// set, one reply carries the fetched instances and the update status. The instances
			// are read before the updates are stored.
			if(msg.fetchInstances) {
				responseMsg = msg;
				responseMsg.instances = PartnerFeedInstanceDBContainer.getPartnerFeedInstances(organization.id.toString());
			}

			if(msg.updates != null) {
				responseMsg = msg;
				// The status stays "E" if storing an update throws, and "S" is set only after
				// every update is stored.
				responseMsg.resultStatus = "E";
				
				for(PartnerFeedInstancePayload inst : msg.updates) {
					PartnerFeedInstanceDBContainer.storePartnerFeedInstance(organization.id.toString(), inst);
				}
				responseMsg.resultStatus = "S";
			}

			// Requests that ask for neither fetch nor update get no reply.
			if(responseMsg != null) {
				sendSolarnetControlMessage(responseMsg);
			}

		}
	}

    public void addClientToExecutionRecordsMonitoring()
    {
        // The shared monitoring list is read by other threads, so additions are made under its
        // lock.
        synchronized (SolarNetServer.executionRecordsMonitoringClients) {
            SolarNetServer.executionRecordsMonitoringClients.add(this);
        }
    }

    private void sendResponse(boolean success, String reason)
    {
        try {
            MsgResponse msg = new MsgResponse();
            msg.success = success;
            msg.reason = reason;
            client.solarnetControlProtocol.sendMessage(msg);
        } catch (IOException ex) {
            warn(ex);
        }
    }

    private void sendResponse(boolean success, String reason, MsgUserAccount msgUserAccount)
    {
        try {
            MsgResponse msg = new MsgResponse();
            msg.success = success;
            msg.reason = reason;
            msg.account = msgUserAccount;
            client.solarnetControlProtocol.sendMessage(msg);
        } catch (IOException ex) {
            warn(ex);
        }
    }

    private void sendNoPermissionResponse()
    {
        try {
            MsgResponse msg = new MsgResponse();
            msg.success = false;
            msg.reason = "You do not have permission to do the requested operation.";
            client.solarnetControlProtocol.sendMessage(msg);
        } catch (IOException ex) {
            warn(ex);
        }
    }

    /**
     * End-of-stream errors are dropped silently because the client has gone away; other failures
     * are logged.
     */
    public void sendSolarnetControlMessage(SolarNetControlMessage message)
    {
        try {
            client.solarnetControlProtocol.sendMessage(message);
        } catch (EOFException e) {
            // Ignore these.
        } catch (Exception ex) {
            error(ex);
        }
    }

	class MyControlChannel extends ControlPacketHandler
	{
	}
	
	
	class MyInfoDaemon extends InfoPacketHandler 
	{
		@Override 
		public void configurationPacket(InfoConfigurationPacket p)
		{
			processConfigurationVariable(p.getID(), p.getValue(), p.isQuery());
		}
		
		private void processConfigurationVariable(String id, String value, boolean isQuery)
		{
			// When the unit is connected, the request goes to the unit. Master units are handled
			// through getInfo/putInfo, others through the unit's configuration requests. Writes
			// need canConfigureUnit and are otherwise ignored with no reply.
			if (unit != null && unit.isConnected()) {

				if (unit.debug) Log.info("CLIENT_CONNECTION", "%s: configuration packet for", unit.getLoggingID());

				if (unit.isMaster()){
					HashMap<String,String> values = new HashMap<String,String>();
					values.put(id, value);

					if (isQuery) {
						getInfo(values);
					}
					else if (account.canConfigureUnit) {
						putInfo(values);
					}
				} else {
					try{
						if (isQuery){
							unit.requestConfigurationVariable(id);
						}else if (account.canConfigureUnit){
							unit.setConfigurationVariable(id, value);
						}
					}catch(IOException ex){
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
			}
			else {
				// When the unit is not connected, only a few variables are answered from values
				// the server holds; the false argument asks for the stored rather than live
				// reading. Other ids get no reply.
				if ("Location".equals(id)){
					GpsPosition position = unit.getPosition();
					if (position != null) {
						try {
							client.infoProtocol.sendConfiguration("Location", position.toInfoVariableFormat());
						} catch (IOException ex) {
							Log.error("CLIENT_CONNECTION", ex);
						}
					}
					else {
						Log.warn("CLIENT_CONNECTION", "Trying to let the client know about the unit's last known position, but it was null!");
					}
				}

				if ("Battery Voltage".equals(id)){
					sendConfig(id, Double.toString(unit.getBatteryVoltage(false)));
				}
				
				if ("Projected Runtime".equals(id)){
					sendConfig(id, Double.toString(unit.getProjectedRuntime(false)));
				}

				if ("Battery History".equals(id)) {
					unit.requestBatteryHistory();
				}
			}
		}    
		
		@Override
		public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket p)
		{
			// A compact query is expanded into individual queries, each handled like a single
			// configuration packet.
			for (String keys:InfoCompactConfigurationPacket.getConfigKeys(p.ids))
				processConfigurationVariable(keys, null, true);
		}
		
		@Override
		public void compactConfigurationPacket(InfoCompactConfigurationPacket p)
		{
			for (String v:p.variables.keySet())
				processConfigurationVariable(v, p.variables.get(v), false);
		}
		
		@Override
		public void getTimePacket(InfoGetTimePacket p)
		{
			// Replies arrive from the unit later, so nothing is sent when it is not connected.
			if (messageBoard.isConnected() == false){//send a reply only if we are currently connected to the unit
				return;
			}

			try{
				messageBoard.requestUnitTime();
			}catch(Exception ex){
				warn(ex);
			}
		}
		
		@Override
		public void setTimePacket(InfoSetTimePacket p)
		{
			if (!account.canConfigureUnit)
				return;

			if (messageBoard.isConnected() == false){//only set the time if we are currently connected to the unit
				return;
			}

			// The packet time is in seconds; it is converted to milliseconds for the message
			// board.
			final long new_time = ((long)p.getTime())*1000l;
	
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
			if (!account.canConfigureUnit)
				return;

			messageBoard.setLegacyPhotocellLimits(p.getMin(), p.getMax());
			SolarNetLog.log(organization, account, unit, "config", "Set photocell limits to %d - %d", p.getMin(), p.getMax());
		}
		
		@Override
		public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket p)
		{
			if (!account.canConfigureUnit)
				return;

			messageBoard.setSolarPanelOrientation(p);
			SolarNetLog.log(organization, account, unit, "config", "Set the Solar Panel orientation to %s", 
				p.getOrientation()==0? "Raised (collecting)": "Lowered (cleaning)");
		}
		
		@Override
		public void fontListRequestPacket(InfoFontListRequestPacket p)
		{
			//Send no reply if we are not currently connected to the unit.
			if(unit.isConnected() == false || messageBoard == null) {
				return;
			}

			messageBoard.requestFontList();
		}
		
		@Override
		public void fontListPacket(InfoFontListPacket p)
		{
			if (!account.canConfigureUnit)
			{
				sendNoPermissionResponse();
				return;
			}
			
			try{
				final String font_set = p.getText();
				
				// The font set change runs on the I/O pool so the packet handler returns right
				// away. The permission check is done before it is queued.
				SolarNetServer.ioThreadPool.execute(()->{
					SolarNetLog.log(organization, account, unit, "config", "Changing Font Set");
					messageBoard.setCurrentFontSet(font_set);
				});
			}catch(Exception ex){
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override
		public void setSecretPacket(InfoSetSecretPacket p)
		{
			if (!account.canConfigureUnit)
				return;

			SolarNetLog.log(organization, account, unit, "config", "Changed the communications passphrase.");
			Log.info("CLIENT_CONNECTION", "%s: changed comm passphrase", unit.getName());
			try{
				// The passphrase bytes are decoded as UTF-8 before being handed to the message
				// board.
				messageBoard.setCommunicationsPassphrase(new String(p.getSecret(),"UTF-8"));
			}catch(UnsupportedEncodingException ex){
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override
		public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket p)
		{
			messageBoard.requestFontsDigest();
		}
		
		@Override
		public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket p)
		{
			if(unit.isConnected() == false || messageBoard == null) {
				return;
			}

			// Building the font description may wait on the unit, so it runs on the I/O pool with
			// the reply sent from there.
			SolarNetServer.ioThreadPool.execute(()->{
				InfoFontsDescriptionPacket description = new InfoFontsDescriptionPacket(messageBoard.getFontsDescription(p.requestIsForNtcipFonts()));

				try{
					client.infoProtocol.send(description);
				}catch(Exception ex){
					warn(ex);
				}
			});
		}
		
		@Override
		public void getFontPacket(InfoGetFontPacket p)
		{
			// The font is serialized into a buffer first so its full byte length can be sent with
			// it; failures are only logged and the client gets no reply.
			SolarNetServer.ioThreadPool.execute(()->{
				DisplayFont font = messageBoard.getFont(p.fontName);
				try{
					ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
					font.write(out);
					client.infoProtocol.sendFont(p.fontName, out.size(), out.toByteArray());
				}catch(Exception ex){
					warn(ex);
				}
			});
		}
	}
}
