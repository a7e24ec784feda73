package com.seltanex.solarnet;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.net.Connection;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.arrowboard.MsgPattern;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ClientConnection extends RemoteConnection {
	UserAccount account;
	private ClientCarrierConnection clientCarrierConnection;
	private boolean wantsDebuggingLogsFromUnit = false;
	public volatile long wantSensorLogs = -1;
	VpnConnectionManager cm;
	DataOutputStream out;
	InputStream in;
	
	@Override
	public void scheduleAdded(int boardNumber, Schedule schedule) {
		try {
			client.schedulerProtocol[boardNumber].send(schedule);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void scheduleRemoved(int boardNumber, Schedule schedule) {
		try {
			client.schedulerProtocol[boardNumber].cancelSchedule(schedule);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void unitInfoChanged() {
		if (clientCarrierConnection != null && messageBoard != null) {
			clientCarrierConnection.unitChanged(messageBoard);
		}
	}
	
	@Override
	public void notifyClientOfUnitInfoChanging(Asset unit) {
		try {
			MsgCreateUnit msg = unit.getCreateMessage();
			// Hide the connection address of comm devices from accounts that are not super users.
			if(unit.isSolarCommDevice() && !this.account.isSuperUser)
				msg.connectionAddress = "N/A";
			sendSolarnetControlMessage(msg);
		} catch (Exception ex) {
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void defaultMessage(int which, String title) {
		try {
			client.schedulerProtocol[which].setDefaultSequence(title);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void position(GpsPosition gpsPosition) {
		try {
			client.infoProtocol.sendConfiguration("Location", gpsPosition.toInfoVariableFormat());
		} catch (Exception ex) { warn(ex); }
	}
	
	private void describeLibrarySignPanelToClient(String[] fontFamilies, String fontFamily) {
		try {
			MsgLibraryDescription d = account.library.getLibraryDescription();
			d.fontFamilies = fontFamilies;
			d.fontFamily = fontFamily;
			
			int w = Integer.MAX_VALUE;
			int h = Integer.MAX_VALUE;
	
			// Pick the narrowest full-matrix panel wider than 18 among active boards, and on equal
			// width the shortest. Boards 60000 or taller are skipped. For example panels 48x27,
			// 30x40 and 30x18 give 30x18.
			for(MessageBoard unit : organization.messageBoards.values()) 
				for(int i = 0 ; i < unit.getSignPanelCount() ; ++i) {
					if(unit.isActive() && "fullmatrix".equals(unit.getMessageBoardType(true))) { 
						SignPanelDescription sp = unit.getSignPanelDescription(i);
						
						if(sp.boardWidth > 18 && sp.boardHeight < 60000) {
							if(sp.boardWidth < w) {
								w = sp.boardWidth;
								h = sp.boardHeight;
							} else if(sp.boardWidth == w && sp.boardHeight < h)
								h = sp.boardHeight;
						}
					}
			}
			
			// Width still at Integer.MAX_VALUE means no panel qualified, so a 48x27 default is
			// used.
			if(w != Integer.MAX_VALUE) {
				d.width = w;
				d.height = h;
			} else {
				d.width = 48;
				d.height = 27;
			}
			
			client.solarnetControlProtocol.sendMessage(d);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void arrowboardPattern(int pattern) {
		try {
			MsgPattern msg = new MsgPattern();
			msg.query = false;
			msg.pattern = pattern;
			client.arrowboardProtocol.send(msg);
		} catch (Exception ex) {
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void unitAdded(Asset a) {
		try {
			Log.info("CLIENT_CONNECTION", "Letting client know aobut new unit %s", a.getName());
			MsgCreateUnit msg = a.getCreateMessage();
			sendSolarnetControlMessage(msg);
		} catch (Exception ex) {
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void unitRemoved(Asset asset) {
	}
	
	@Override
	public void debugLogs(InfoDebugLogPacket p) {
		// Debug logs go only to accounts that can create accounts and only while this connection
		// has asked for them.
		if(account.canCreateAccounts && wantsDebuggingLogsFromUnit) {
			try {
				client.infoProtocol.send(p);
			} catch (Exception ex) { warn(ex); }
		}
	}
	
	@Override
	public void radarBinary(InfoRadarBinaryPacket p) {
		try {
			client.infoProtocol.send(p);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void communicationsPassphrase(String secret) {
		// The passphrase is set only for accounts allowed to configure units, encoded as UTF-8
		// bytes.
		if (account.canConfigureUnit) {
			try {
				client.infoProtocol.setSecret(secret.getBytes("UTF-8"));
			} catch (Exception ex) {
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
	}
	
	@Override
	public void sourceDescription(EventsPacket p) {
		if(account.canCreateMessages) {
			try {
				client.sourceProtocol.send(p);
			} catch(IOException ex) { warn(ex); }
		}
	}
	
	@Override
	public void listOfLibraries(ArrayList<String> new_list) {
		try {
			client.librarianProtocol.sendLibraryList(new_list.toArray(NULL_STRING_ARRAY));
		} catch (Exception ex) { warn(ex); }
	}
		
	@Override
	public void message(String libraryName, Sequence message) {
		try {
			// A null or empty library name is treated as the Working library, which is also sent
			// as a plain item so both views stay in step.
			if(libraryName == null || "".equals(libraryName)) {
				libraryName = "Working";
			}
			client.librarianProtocol.sendLibraryItem(libraryName, message);
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null) {
				client.librarianProtocol.sendItem(message);
			}
		} catch(IOException ex) { warn(ex); }
	}
	
	@Override
	public void messageDeleted(String libraryName, String title) {
		try {
			// Null or empty names map to Working, as in message(), so the delete reaches both the
			// library and the plain item list.
			if(libraryName == null || "".equals(libraryName)) {
				libraryName = "Working";
			}
			
			client.librarianProtocol.deleteLibraryItem(libraryName, title);			
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null) {
				client.librarianProtocol.deleteItem(title);
			}			
		} catch(IOException ex) { warn(ex); }
	}

	@Override
	public void pixelFailureReport(PixelFailureReportPacket report) {
		try {
			client.displayDriverProtocol[0].send(report);
		} catch(IOException ex) { warn(ex); }
	}
	
	@Override
	public void libraryList(String library, String[] items) {
		try {
			// The Working library is also sent as the plain item list, before the per-library
			// list.
			if("Working".equals(library)) {
				client.librarianProtocol.sendItemList(items);
			}
			client.librarianProtocol.sendLibraryItemList(library, items);
		} catch(Exception ex) { warn(ex); }
	}
	
	@Override
	protected void warn(Throwable ex) {
		Log.warn("CLIENT_CONNECTION", loggingTag, ex);
	}

	@Override
	public void sensorLogs(InfoSensorLogPacket r) {
		// Only a positive start time counts as a pending request; -1 means nobody asked for logs.
		if (wantSensorLogs > 0) {
			try {
				// Forward this packet only if its first point is less than 15 minutes (900000 ms)
				// after the requested start time; otherwise answer from the unit's cache starting
				// at wantSensorLogs. An empty packet always falls back to the cache.
				if (r.data.length > 0 && r.data[0].date - wantSensorLogs < 15 * 60 * 1000) {
					client.infoProtocol.send(r);
				} else {
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(wantSensorLogs));
				}
			} catch (Exception|Error ex) {
				warn(ex);
			}
			// The request is one-shot: after any reply, or a failure to send one, the field goes
			// back to -1, so later logs are dropped until a new positive start time is set.
			wantSensorLogs = -1;
		}
	}

	@Override
	public void sensorLogs(SensorLogDataPoint[] data) {
		if (wantSensorLogs > 0) {
			try {
				// Same 15-minute rule as the packet overload: an empty array or a first point
				// 900000 ms or more after the requested time is answered from the cache instead.
				if (data.length > 0 && data[0].date - wantSensorLogs < 15 * 60 * 1000) {
					client.infoProtocol.sendSensorLog(data);
				} else {
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(wantSensorLogs));
				}
			} catch (Exception|Error ex) {
				warn(ex);
			}
			// Reset to -1 so only one reply goes out per request.
			wantSensorLogs = -1;
		}
	}
	
	Organization organization;
	
	/**
	 * The list is built on the IO pool, not the caller's thread. The work callback runs on that
	 * same pool thread only after the list has been sent, so it can rely on the client having the
	 * list.
	 */
	private void sendOrganizationList(Runnable work) {
		SolarNetServer.ioThreadPool.execute(()->{
			MsgOrganizationList list = new MsgOrganizationList();
			// The array is sized from the map size read here. If organizations are added while the
			// loop runs, i can pass the end and throw.
			list.organizations = new MsgOrganizationList.Organization[SolarNetServer.organizations.size()];
			long start_time = System.nanoTime();
			int i = 0;
			for(Organization org : SolarNetServer.organizations.values()) {
				long benchmarks[] = new long[5];
				benchmarks[0] = System.nanoTime();
				MsgOrganizationList.Organization o = new MsgOrganizationList.Organization();
				o.id = org.id.toString();
				o.enabled = org.enabled;
				o.name = org.name;
				o.comment = org.comment;
				o.enterprise = org.enterprise;
				o.ntcip = org.ntcipEnabled;
				o.smartzone = org.smartzoneEnabled;

				// An organization that names itself as master is sent with no master id.
				if (!org.id.toString().equals(org.masterOrganization))
					o.masterOrgId = org.masterOrganization;
				else
					o.masterOrgId = null;
				
				benchmarks[1] = System.nanoTime();
				
				SmartZoneCustomerPlan plan = org.getSmartZoneCustomerPlan();
				o.smartzonePlan = plan.plan;
				o.unitCount = org.getUnitList().size();
				
				benchmarks[2] = System.nanoTime();
				
				int undeleted_count = 0;
                int active_count = 0;
                int connected_count = 0;
                // The counts are nested: deleted units are not counted as active, and only active
                // units count as connected.
                for (Asset a : org.getUnitList()) {
                    if (!a.isDeleted()) {
                        undeleted_count++;
                        if (a.isActive()) {
                            active_count++;
                            if (a.isConnected()) connected_count++;
                        }
                    }
                }
                o.undeletedUnitCount = undeleted_count;
                o.activeUnitCount = active_count;
                o.connectedUnitCount = connected_count;
				
				benchmarks[3] = System.nanoTime();
				
				o.masterServer = org.assignedServer != null ? org.assignedServer.hostname : "[none]";				
				list.organizations[i++] = o;
				
				benchmarks[4] = System.nanoTime();
				
				// Log any single organization that takes more than 100 ms (100000000 ns) to
				// assemble.
				if(benchmarks[4] - benchmarks[0] > 100000000L) {
					Log.info("CLIENT_CONNECTION",
						"ClientConnection.sendOrganizationList: assembling info for %s took too long:\n%s",
						org.name,
						Utilities.formatBenchmarkTimings(benchmarks));
				}
			}
			long finish_time = System.nanoTime();
			// Log the whole list only when it takes more than 1 s.
			if (finish_time - start_time > 1000000000) Log.info("CLIENT_CONNECTION", "ClientConnection.sendOrganizationList: Assembling the organization list took %.1fs", (finish_time - start_time) / 1e9);
			sendSolarnetControlMessage(list);
			if (work != null) {
				work.run();
			}
		});
	}

	public ItsSensor getSmartzoneRadarSensorDescription(SmartzoneSensor sensor, ItsSensor s1, ArrayList<Integer> availableLanesOverride) {
		ItsSensor ssr = new ItsSensor();
		ssr.make = s1.make;
		ssr.model = s1.model;
		// The IP address serves as the sensor id, and every source below reuses it.
		ssr.id = s1.ipAddress;
		ssr.ipAddress = s1.ipAddress;
		ssr.port = s1.port;
		ssr.name = s1.name;
		ssr.description = s1.description;
		ssr.type = sensor.type;
		ssr.sourcesProvided = new ArrayList<>();
		ArrayList<Integer> availableLanes = new ArrayList<Integer>();
		// A non-empty override list takes priority. Type 0 sensors otherwise get the single lane
		// 1, and type 1 sensors ask the sidefire readings for the lanes seen at this address. Any
		// other type ends up with no lanes and so no sources.
		if (availableLanesOverride != null && !availableLanesOverride.isEmpty()) {
			availableLanes = availableLanesOverride;
		} else if (ssr.type == 0) {
			availableLanes = new ArrayList<Integer>();
			availableLanes.add(1);
		} else if (ssr.type == 1) {
			availableLanes = TransientSidefireRadarReading.getAvailableLanes(ssr.id);
		}
		
		Log.info("CLIENT_CONNECTION", "Available lanes for " + ssr.id + ": " + availableLanes.size());
		for (int i = 0; i < availableLanes.size(); i++) {
			ItsSource s = new ItsSource();
			s.readingType = 0;
			s.sensorType = ssr.type;
			s.description = ssr.description;
			// Type 1 sources are per lane and carry the lane number. Type 0 has a single unnamed
			// lane.
			if (ssr.type == 1) {
				s.name =  ssr.name + " Average Speed - Lane " + availableLanes.get(i);
				s.lane = availableLanes.get(i);
			} else {
				s.name =  ssr.name + " Average Speed";
			}
			s.id = ssr.id;
			s.latitude = ssr.latitude;
			s.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s);

			// Type 0 adds count and quartile speed sources on top of the average speed.
			if (ssr.type == 0) {
				s = new ItsSource();
				s.readingType = 8;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name =  ssr.name + " Vehicle Count";
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);

				s = new ItsSource();
				s.readingType = 6;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name =  ssr.name + " Bottom Quartile Speed";
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);

				s = new ItsSource();
				s.readingType = 7;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name =  ssr.name + " Top Quartile Speed";
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
			}
			
			// Type 1 adds volume, gap and class count sources for each lane.
			if (ssr.type == 1) {
				s = new ItsSource();
				s.readingType = 9;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Volume - Lane " + availableLanes.get(i);
				s.lane = availableLanes.get(i);
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				s = new ItsSource();
				s.readingType = 10;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Gap - Lane " + availableLanes.get(i);
				s.lane = availableLanes.get(i);
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				s = new ItsSource();
				s.readingType = 11;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 1";
				s.lane = availableLanes.get(i);
	
				s = new ItsSource();
				s.readingType = 12;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 2";
				s.lane = availableLanes.get(i);
	
				s = new ItsSource();
				s.readingType = 13;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 3";
				s.lane = availableLanes.get(i);
				
				s = new ItsSource();
				s.readingType = 14;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 4";
				s.lane = availableLanes.get(i);
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
			}
		}

		return ssr;
	}

	/**
	 * Wraps a raw byte payload from the client for relaying to a unit over a VPN connection. It
	 * shares the outer cm, in and out fields, so only one proxy per connection can be active at a
	 * time.
	 */
	public class RadarSensorProxy {
		public byte[] data;
		boolean read = false;

		public RadarSensorProxy(MsgRadarSensorProxy msg) {
			this.data = msg.data;
		}

		private String isConnected() {
			if (cm != null && cm.connected) {
				return "connected";
			} else {
				return "not connected";
			}
		}

		private String setupProxy() {
			Thread readingThread = null;
			try {
				// Port 10002 on the unit is reached through the VPN manager; the streams are taken
				// before data flows.
				cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), unit.getConnectionAddress(), 0);
				Connection c = cm.getConnection(10002);
				cm.connect(null);
				in = c.getInputStream();
				out = new DataOutputStream(c.getOutputStream());
				read = true;

				readingThread = new Thread() {
					byte[] byte_buffer = new byte[1024];
					int nRead;

					@Override
					public void run() {
						try {
							while (read) {
								final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								while (read && (nRead = in.read(byte_buffer, 0, byte_buffer.length)) != -1) {
									buffer.write(data, 0, nRead);
									byte_buffer = buffer.toByteArray();
									System.arraycopy(byte_buffer, 0, data, 0, nRead);	
								}
							}
						}
						catch (Exception e) {
							Log.error("CLIENT_CONNECTION", e);
						} 
						finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									Log.error("CLIENT_CONNECTION", e);
								}
							}
						}
					}
				};
				readingThread.start();

			} catch (Exception e) {
				read = false;
				Log.error("CLIENT_CONNECTION", e);
				return "setup failed";
			} finally {
				// This finally always interrupts the reader thread as soon as setup returns,
				// whether setup succeeded or failed.
				if (readingThread != null) {
					readingThread.interrupt();
					readingThread = null;
				}
			}
			return "setup";
		}

		private String tearDownProxy() {
			Log.info("CLIENT_CONNECTION", "Closing the proxy!");
			// Clearing read makes the reader loop stop after its current read returns.
			read = false;
			try {
				if(cm != null && cm.connected) {
					try {
						cm.disconnect();
						Log.info("CLIENT_CONNECTION", "The proxy is closed.");
						return "closed";
					} catch(Exception e) {
						Log.error("CLIENT_CONNECTION", e);
						return "failed to close";
					} finally {
						// cm is cleared even when disconnect throws, so the next setup starts
						// fresh.
						cm = null;
					}
				} else {
					return "closed";
				}
			} catch(Exception e) {
				Log.error("CLIENT_CONNECTION", e);
				return "failed to close";
			} 
		}

		private String sendProxyData() {
			try {
				Log.info("CLIENT_CONNECTION", "Writing to the modem! " + Arrays.toString(data));
				// out is null until setupProxy has succeeded, so sends before setup report
				// failure.
				if (out != null) {
					out.write(data);
					out.flush();
					return "sent";
				} else {
					Log.info("CLIENT_CONNECTION", "out was null!!!");
				}
			} catch (IOException e) {
				Log.error("CLIENT_CONNECTION", e);
			}
			return "send failed";
		}
	}
}
