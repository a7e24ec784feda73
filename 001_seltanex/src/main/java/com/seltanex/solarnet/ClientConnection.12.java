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
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.util.SignPanelDescription;
import com.seltanex.util.Utilities;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ClientConnection extends RemoteConnection 
{
	Organization organization;
	UserAccount account;
	
	private boolean wantsDebuggingLogsFromUnit = false;

	public volatile boolean debug = false;
	
	public volatile long wantSensorLogs = -1;

	private void describeLibrarySignPanelToClient(String[] fontFamilies, String fontFamily)
	{
		try
		{
			MsgLibraryDescription d = account.library.getLibraryDescription();
			
			d.fontFamilies = fontFamilies;
			d.fontFamily = fontFamily;

			// MAX_VALUE acts as "nothing found yet", so any qualifying panel replaces it; if none
			// qualifies, the default 48 by 27 is sent below.
			int w = Integer.MAX_VALUE;
			int h = Integer.MAX_VALUE;
			
			for(MessageBoard unit:organization.messageBoards.values())
			{
				for(int i=0;i<unit.getSignPanelCount();++i)
				{
					// Only active full-matrix boards count, and every sign panel of such a board
					// is checked separately.
					if(unit.isActive() && "fullmatrix".equals(unit.getMessageBoardType(true)))
					{
						SignPanelDescription sp = unit.getSignPanelDescription(i);
						// Only consider boards wider than 18 and shorter than 60000; pick the narrowest, then the shortest.
						if(sp.boardWidth > 18 && sp.boardHeight < 60000)
						{
							// A narrower panel resets both dimensions, so width and height always
							// come from the same panel or the tie-break among equal widths. For
							// example, panels 96x48, 48x27 and 48x18 give 48 by 18.
							if(sp.boardWidth < w)
							{
								w = sp.boardWidth;
								h = sp.boardHeight;
							}
							else if(sp.boardWidth == w)
							{
								if(sp.boardHeight < h)
									h = sp.boardHeight;
							}
						}
					}
				}
			}
			
			if(w != Integer.MAX_VALUE)
			{
				d.width = w;
				d.height = h;
			}
			else
			{
				d.width = 48;
				d.height = 27;
			}
			
			client.solarnetControlProtocol.sendMessage(d);
		}
		catch(Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void arrowboardPattern(int pattern)
	{
		try
		{
			MsgPattern msg = new MsgPattern();
			msg.query = false;
			msg.pattern = pattern;
			client.arrowboardProtocol.send(msg);
		}
		catch(Exception ex)
		{
			Log.error("CLIENT_CONNECTION",ex);
		}
	}

	@Override
	public void unitAdded(Asset a) 
	{
		try
		{
			Log.info("CLIENT_CONNECTION", "Letting client know aobut new unit %s", a.getName());
			MsgCreateUnit msg = a.getCreateMessage();
			sendSolarnetControlMessage(msg);
		}
		catch(Exception ex)
		{
			Log.error("CLIENT_CONNECTION", ex);
		}

	}

	@Override
	public void unitRemoved(Asset a) 
	{
	}

	@Override
	public void debugLogs(InfoDebugLogPacket p) 
	{
		// Debug logs are forwarded only to accounts that can create accounts and that asked for
		// them.
		if(account.canCreateAccounts && wantsDebuggingLogsFromUnit)
		{
			try
			{
				client.infoProtocol.send(p);
			}
			catch(Exception ex)
			{
				warn(ex);
			}
		}
	}

	@Override
	public void radarBinary(InfoRadarBinaryPacket p) 
	{
		try
		{
			client.infoProtocol.send(p);
		}
		catch(Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void communicationsPassphrase(String secret) 
	{
		// Only accounts allowed to configure units may set the info protocol secret; the
		// passphrase is encoded as UTF-8.
		if(account.canConfigureUnit)
		{
			try
			{
				client.infoProtocol.setSecret(secret.getBytes("UTF-8"));
			}
			catch(Exception ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
	}

	@Override
	public void sourceDescription(EventsPacket p) 
	{
		if(account.canCreateMessages)
		{
			try
			{
				client.sourceProtocol.send(p);
			}
			catch(IOException ex)
			{
				warn(ex);
			}
		}
	}

	@Override
	public void listOfLibraries(ArrayList<String> new_list) 
	{
		try
		{
			client.librarianProtocol.sendLibraryList(new_list.toArray(NULL_STRING_ARRAY));
		}
		catch(Exception ex)
		{
			warn(ex);
		}
	}

	@Override
	public void message(String libraryName, Sequence message) 
	{
		try
		{
			// A null or empty library name is treated as the "Working" library, which is also
			// mirrored as a plain item.
			if(libraryName==null || "".equals(libraryName))
				libraryName = "Working";
			
			client.librarianProtocol.sendLibraryItem(libraryName, message);
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null)
				client.librarianProtocol.sendItem(message);
		}
		catch (IOException ex)
		{
			warn(ex);
		}
	}

	@Override
	public void messageDeleted(String libraryName, String title) 
	{
		try
		{
			if(libraryName==null || "".equals(libraryName))
				libraryName = "Working";
			
			client.librarianProtocol.deleteLibraryItem(libraryName, title);
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null)
				client.librarianProtocol.deleteItem(title);
		}
		catch (IOException ex)
		{
			warn(ex);
		}
	}

	@Override
	public void pixelFailureReport(PixelFailureReportPacket report) 
	{
		try
		{
			// Pixel failure reports always go over the first display driver protocol.
			client.displayDriverProtocol[0].send(report);
		} 
		catch (IOException ex) 
		{
			warn(ex);
		}
	}

	@Override
	public void libraryList(String library, String[] items) 
	{
		try
		{
			// The "Working" library is also sent as the plain item list, before the named library
			// list.
			if("Working".equals(library))
				client.librarianProtocol.sendItemList(items);

			client.librarianProtocol.sendLibraryItemList(library, items);
		}
		catch (Exception ex) 
		{
			warn(ex);
		}
	}

	@Override
	protected void warn(Throwable ex) 
	{
		Log.warn("CLIENT_CONNECTION", loggingTag, ex);
	}
	
	@Override
	protected void error(Throwable ex) 
	{
		Log.error("CLIENT_CONNECTION", loggingTag, ex);
	}

	@Override
	public void sensorLogs(InfoSensorLogPacket r) 
	{
		// A value of zero or below means no client request is pending; -1 is the idle value.
		if(this.wantSensorLogs>0)
		{
		    try
			{
				// The cached path is used when the packet is empty or its first point starts
				// 900000 ms (15 minutes) or more after the requested time; for example, a request
				// at 1000000 with data starting at 2000000 differs by 1000000 and falls back to
				// the cache.
				if(r.data.length>0 && (r.data[0].date - wantSensorLogs < 900000))
					client.infoProtocol.send(r);
				else
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(this.wantSensorLogs));
			}
			catch(Exception|Error ex)
			{
				warn(ex);
			}
			// The request is one-shot: it is cleared whether the send succeeded or threw, so later
			// packets are dropped until a new positive request time is set.
			this.wantSensorLogs = -1;
		}
	}
	
	@Override
	public void sensorLogs(SensorLogDataPoint[] data) 
	{
		if(this.wantSensorLogs>0)
		{
		    try
			{
				if(data.length>0 && (data[0].date - wantSensorLogs < 900000)) // data starts less than 15 minutes after the requested time.
					client.infoProtocol.sendSensorLog(data);
				else
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(this.wantSensorLogs));
			}
			catch(Exception|Error ex)
			{
				warn(ex);
			}
			this.wantSensorLogs = -1;
		}
	}

	private void sendOrganizationList(Runnable work)
	{
		// The list is built and sent on the I/O pool, so the caller returns at once; the work
		// runnable runs afterwards on that pool thread, and only after the list has been handed
		// off.
		SolarNetServer.ioThreadPool.execute(() ->
		{
			MsgOrganizationList list = new MsgOrganizationList();

			// The array is sized from the map before iteration, so it relies on the organization
			// count staying the same while the loop fills it by index.
			list.organizations = new MsgOrganizationList.Organization[SolarNetServer.organizations.size()];

			long start_time = System.nanoTime();
			int i = 0;

			// Cache the SmartZone customer plans of all organizations up front.
			Organization.cacheAllSmartZoneCustomerPlans();

			for (Organization org : SolarNetServer.organizations.values())
			{
				long[] benchmarks = new long[5];
				benchmarks[0] = System.nanoTime();

				MsgOrganizationList.Organization o = new MsgOrganizationList.Organization();
				o.id = org.id.toString();
				o.enabled = org.enabled;
				o.name = org.name;
				o.comment = org.comment;
				o.enterprise = org.enterprise;
				o.ntcip = org.ntcipEnabled;
				o.smartzone = org.smartzoneEnabled;
				// A master organization id equal to the organization's own id is sent as null.
				if(!org.id.toString().equals(org.masterOrganization))
					o.masterOrgId = org.masterOrganization;
				else
					o.masterOrgId = null;

				benchmarks[1] = System.nanoTime();

				// SmartZone Customer Information
				SmartZoneCustomerPlan plan = org.getSmartZoneCustomerPlan();
				o.smartzonePlan = plan.plan;

				// Total number of units, including those that are deleted.
				o.unitCount = org.getUnitList().size();

				benchmarks[2] = System.nanoTime();

				int undeleted_count = 0;
				int active_count = 0;
				int connected_count = 0;
				for(Asset a : org.getUnitList())
				{
					if(! a.isDeleted())
					{
						undeleted_count += 1;

						if(a.isActive())
						{
							active_count += 1;
						}
					}
				}
				o.undeletedUnitCount = undeleted_count;
				o.activeUnitCount = active_count;
				o.connectedUnitCount = connected_count;

				benchmarks[3] = System.nanoTime();

				// An organization with no assigned server is reported as "[none]".
				o.masterServer = (org.assignedServer != null) ? org.assignedServer.hostname : "[none]";

				list.organizations[i++] = o;

				benchmarks[4] = System.nanoTime();
				// Benchmarks are in nanoseconds: 100000000 is 100 ms per organization, and
				// 1000000000 below is one second for the whole list.
				if( (benchmarks[4] - benchmarks[0]) > 100000000)
				{
					Log.info("CLIENT_CONNECTION", "ClientConnection.sendOrganizationList: assembling info for %s took too long:\n%s", org.name, Utilities.formatBenchmarkTimings(benchmarks));
				}
			}


			long finish_time = System.nanoTime();
			if( (finish_time - start_time) > 1000000000)
			{
				Log.info("CLIENT_CONNECTION", "ClientConnection.sendOrganizationList: Assembling the organization list took %.1fs", (finish_time - start_time)/1e9);
			}

			sendSolarnetControlMessage(list);

			if(work != null)
				work.run();
		});
	}


	public MsgItsDataSources.ItsSensor getSmartzoneRadarSensorDescription(SmartzoneSensor sensor, MsgItsDataSources.ItsSensor s, ArrayList<Integer> availableLanesOverride)
	{
		MsgItsDataSources.ItsSensor ssr = new MsgItsDataSources.ItsSensor();
		ssr.make = s.make;
		ssr.model = s.model;
		// The sensor's IP address doubles as its id, which is also the key used for the lane
		// lookup.
		ssr.id = s.ipAddress;
		ssr.ipAddress = s.ipAddress;
		ssr.port = s.port;
		ssr.name = s.name;
		ssr.description = s.description;
		ssr.type = sensor.type;
		ssr.sourcesProvided = new ArrayList<>();
		
		ArrayList<Integer> availableLanes = new ArrayList<>();
		// A non-empty override replaces the lane lookup entirely; a null or empty override falls
		// back to the lanes implied by the sensor type.
		if (availableLanesOverride != null && !availableLanesOverride.isEmpty())
		{
			availableLanes = availableLanesOverride;
		}
		else {
			
			// Type 0 is treated as one lane numbered 1, type 1 looks its lanes up by address, and
			// any other type gets no lanes and therefore no sources.
			if (ssr.type == 0)
			{
				// This sensor type is treated as having a single lane
				ArrayList<Integer> noLanes = new ArrayList<>();
				availableLanes.add(1);
			}
			else if(ssr.type == 1)
			{
				availableLanes = TransientSidefireRadarReading.getAvailableLanes(ssr.id);
			}
		}

		Log.info("CLIENT_CONNECTION", "Available lanes for " + ssr.id + ": " + availableLanes.size());
		for(int i =0; i < availableLanes.size(); i++)
		{
			MsgItsDataSources.ItsSource s2 = new MsgItsDataSources.ItsSource();
			s2.readingType = 0;
			s2.sensorType = ssr.type;
			s2.description = ssr.description;

			// Only type 1 sources carry a lane number and a lane suffix in the name; type 0 gets a
			// single average-speed source per lane entry.
			if(ssr.type == 1) // Only break out average speed into Lane descriptions on Sidefire
			{
				s2.name = ssr.name + " " + "Average Speed - Lane " + availableLanes.get(i);
				s2.lane = availableLanes.get(i);
			}
			else// Other sensor types
			{
				s2.name = ssr.name + " " + "Average Speed";
			}
			s2.id = ssr.id;
			s2.latitude = ssr.latitude;
			s2.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s2);

			// Type 0 additionally provides readings 8, 6 and 7 (count, bottom and top quartile
			// speed) for the whole sensor.
			if(ssr.type == 0)
			{
				// Vehicle count and quartile speeds for the whole sensor
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 8;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count";
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 6;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Bottom Quartile Speed";
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 7;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Top Quartile Speed";
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
			}
			
			// Type 1 adds volume (9), gap (10) and class count sources (11 to 14) for each lane,
			// in that order after the average speed source.
			if(ssr.type == 1)
			{				
				// Per-lane volume, gap and class counts for sidefire radar
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 9;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Volume - Lane " + availableLanes.get(i);
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 10;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Gap - Lane " + availableLanes.get(i);
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 11;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 1";
				s2.lane = availableLanes.get(i);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 12;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 2";
				s2.lane = availableLanes.get(i);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 13;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 3";
				s2.lane = availableLanes.get(i);
				
				s2 = new MsgItsDataSources.ItsSource();
				s2.readingType = 14;
				s2.sensorType = ssr.type;
				s2.description = ssr.description;
				s2.name = ssr.name + " " + "Vehicle Count - Lane " + availableLanes.get(i) + ", Class 4";
				s2.lane = availableLanes.get(i);
				s2.id = ssr.id;
				s2.latitude = ssr.latitude;
				s2.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s2);
			}


		}
		return ssr;
	}
	
	private final RadarSensorProxy radarProxy = new RadarSensorProxy();
	public class RadarSensorProxy
	{
		volatile VpnConnectionManager cm; 
		volatile Connection connection;

		volatile DataOutputStream out;
		volatile InputStream in;
	
		volatile boolean read = false;
		
		
		private String isConnected()
		{
			if(cm != null && cm.connected)
				return "connected";
			return "not connected";
		}
		
		private String setupProxy(int port)
		{
			Thread readingThread = null;
			try
			{
				// The proxy always tunnels through the SolarTech organization to the unit's
				// connection address.
				cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), unit.getConnectionAddress(), 0);
				connection = cm.getConnection(port);
				cm.connect(null);
		
				in = connection.getInputStream();
				out = new DataOutputStream(connection.getOutputStream());
				
				read = true;
				readingThread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							byte[] buffer = new byte[4096];
							// The outer loop re-enters reading after end of stream as long as read
							// stays true; each end of stream sends the client a teardown message
							// with result "closed".
							while(read)
							{
								int n_read;
								while((read == true) && ( (n_read = in.read(buffer, 0, buffer.length)) != -1))
								{
									// A full read sends the shared buffer itself; a shorter read
									// is copied so the message holds exactly n_read bytes.
									byte[] send_buffer = buffer;
									if(n_read < buffer.length)
									{
										send_buffer = new byte[n_read];
										System.arraycopy(buffer, 0, send_buffer, 0, n_read);
									}
									MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
									msg.isDataPacket = true;
										msg.data = send_buffer;
									client.solarnetControlProtocol.sendMessage(msg);
								}
								
									// If the data-reading loop was broken
									
								// Tell the client that we've closed the connection even though they didn't ask us to.
								MsgRadarSensorProxy msg = new MsgRadarSensorProxy();
								msg.isTeardown = true;
									msg.result = "closed";
									client.solarnetControlProtocol.sendMessage(msg);
							}						
							
					
						}
						catch(Exception|Error ex)
						{
							error(ex);
						}
						finally
						{
							// The reading thread closes the stream and connection itself when it
							// ends, independently of tearDownProxy.
							if(in != null)
							{
								try
								{
									in.close();
								}
								catch(Exception|Error ex)
								{
									error(ex);
								}
							}
							
							if(connection != null)
								connection.close();
						}
					}
				};
				
					readingThread.start();
				return "setup";
				
			}
			catch(Exception|Error e)
			{
				// On any setup failure reading is stopped and the VPN manager disposed, and the
				// caller gets "setup failed".
				read = false;
				Log.error("CLIENT_CONNECTION", e);
						
				if(cm != null)
				{
					try
					{
						cm.dispose();
					}
					catch(Exception|Error ex)
					{
						error(ex);
					}
				}
			}
			
			return "setup failed";
			
		}

		public void dispose()
		{
			try
			{
				if(connection != null)
					connection.close();
				if(cm != null)
					cm.dispose();
			}
			catch(Exception|Error ex)
			{
				error(ex);
			}
		}

		
		private String tearDownProxy()
		{
			
			if (debug)
				Log.info("CLIENT_CONNECTION", "%s Closing the proxy!", loggingTag);
			
			// Clearing read first lets the reading thread leave its loop once its current read
			// returns.
			read = false;
			try
			{
				if(connection != null)
				{
					try 
					{
		
						connection.close();
						connection = null;
					}
					catch(Exception|Error ex)
					{
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
				
				if(cm != null)
				{
					try
					{
						cm.disconnect();
						cm.dispose();
						cm = null;
						Log.info("CLIENT_CONNECTION", "The proxy is closed.");
						// "closed" is returned only when the VPN manager disconnected and disposed
						// without error, or when there was none; the finally clears the manager
						// either way.
						return "closed";
					}
					catch(Exception e) 
					{
						Log.error("CLIENT_CONNECTION", e);
					}
					finally
					{
						cm = null;
					}
				}
				else
					return "closed";
			}
			catch (Exception e)
			{
				error(e);
			}
			
			return "failed to close";
		}
		
		
		private String sendProxyData(byte[] data)
		{
			try
			{
				if (debug)
					Log.info("CLIENT_CONNECTION", "%s Writing to the modem! %s", loggingTag, Arrays.toString(data));

				// Without an established output stream nothing is written and "send failed" is
				// returned.
				if(out != null)
				{
					out.write(data);
					out.flush();
					return "sent";
				}
				else
					Log.info("CLIENT_CONNECTION", "%s out was null!!!", loggingTag);
			}
			catch(Exception e) 
			{
				error(e);
			}

			return "send failed";
		}
	}
}
