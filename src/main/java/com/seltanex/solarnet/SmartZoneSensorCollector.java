package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.DatagramReceiver;
import com.seltanex.net.DatagramSender;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.Utilities;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartZoneSensorCollector implements DatagramReceiver
{
	private static final String LOG_ID = "SmartZoneSensorCollector";
	
	
	// UDP port on the unit side that traffic-stopped reports are sent to.
	private static final int UNIT_UDP_PORT = 4099;
	
	private static final int DOPPLER_RADAR_PORT = 22290;
	private static final int TEMPERATURE_PORT = 22291;
	private static final int SIDEFIRE_RADAR_PORT = 22292;
	private static final int TRAFFIC_STOPPED_QUERY_PORT = 22293;
	private static final int PRESENCE_DETECTION_PORT = 22294;
	
	
	private static class Port {
		public String name;
		public int port;
		
		public Port ( String name, int port) {
			this.name = name;
			this.port = port;
		}
		
		@Override
		public String toString() {
			return name + ":" + port;
		}
	}
	
	private static Port[] PORTS = {
			new Port("doppler",DOPPLER_RADAR_PORT),
			new Port("sidefire",SIDEFIRE_RADAR_PORT),
			new Port("temperature",TEMPERATURE_PORT),
			new Port("traffic stopped",TRAFFIC_STOPPED_QUERY_PORT),
			new Port("presence detection",PRESENCE_DETECTION_PORT)
	};
	
	public final static ExecutorService ioThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("SensorIOPool"));


	private static volatile boolean debug = false;

	private final boolean sidefire_debug = false;
	
	public static void setDebug(boolean d) {
		SmartZoneSensorCollector.debug = d;
	}
	
	
	
	/**
	 * Maps host addresses (Strings) to the number (int) that was most recently sent as the "traffic stopped" flag.
	 */
	private final ConcurrentHashMap<String, Integer> hostToTrafficStopped = new ConcurrentHashMap<String, Integer>();


	public void start() {
		// Register the ports on the server-wide connection manager first,
		// then on each organization's connection manager.
		
		for ( Port p:PORTS ) {
			try {
				SolarNetServer.getConnectionManager().registerForIncomingDatagrams(this,null, p.port);
				Log.info(LOG_ID,"Registered UDP port %s", p);
			} catch ( Exception | Error ex ) {
				 Log.error(LOG_ID,"Trouble registering for port "+p+": ",ex);
			 }
		}
	
		// An optional whitelist file limits which organizations get registered.
		try {
			HashSet<String> whitelist = null;
			if ( new File("smartzone_sensor_organization_whitelist.txt").exists() ) {
				whitelist = new HashSet<String>();
				for ( String line:FileUtils.slurp("smartzone_sensor_organization_whitelist.txt").split("\n") ) {
					whitelist.add(line.trim());
				}
			}
			
			final HashSet<String> final_whitelist = whitelist;
			
			for ( Organization org:SolarNetServer.getOrganizations() ) {
				// Each organization is registered on its own thread.
				new Thread(()->{
					if ( final_whitelist != null ) {
						if ( !final_whitelist.contains(org.name) ) {
							Log.debug(LOG_ID,"SmartZoneSensorCollector.start: Skipping "+org.name+" because it's not on the whitelist.");
							return;
						}
					}
					
					// An organization without a VPN gateway has no connection manager of its own;
					// its sensors reach the server-wide registration above.
					if ( org.getConnectionManager() == null ) {
						return;
					}
					for ( Port p:PORTS ) {
						try {
							org.getConnectionManager().registerForIncomingDatagrams(this, null, p.port);
							Log.info(LOG_ID,"Registered UDP port %s", p);
						} catch ( Exception | Error ex ) {
							 Log.error(LOG_ID,"Trouble registering for port "+p+": ",ex);
						 }
					}
				}).start();
			}
		} catch ( Exception | Error ex ) {
			Log.error(LOG_ID, ex);
		}
	}

	
	@Override
	public void packet(String host,int port,byte[] data,DatagramSender sender) {
		Log.debug(LOG_ID,"packet(%s, %d, %s)",host,port,Utilities.arrayToString(data));
		
		ioThreadPool.submit(()->{
			ByteBuffer wrapped_data = ByteBuffer.wrap(data);
			if ( port == DOPPLER_RADAR_PORT) {
				processDopplerRadarPacket(host,wrapped_data);
			}
			if ( port == TEMPERATURE_PORT ) {
				processTemperaturePacket(host,wrapped_data);
			}
			if ( port == SIDEFIRE_RADAR_PORT ) {
				processSidefireRadarPacket(host,wrapped_data);
			}
			if ( port == TRAFFIC_STOPPED_QUERY_PORT ) {
				processTrafficStoppedQueryPort(host,wrapped_data,sender);
			}
			if ( port == PRESENCE_DETECTION_PORT ) {
				processPresenceDetectionPort(host,wrapped_data,sender);
			}
		});
	}


	private void fillInItsSensorFields ( ItsUnitSensorReading reading, String host ) {
		Asset unit = SolarNetServer.getUnitByAddress(host, true);

		Log.trace(LOG_ID, "packet from %s is for %s", host, unit != null ? unit.getLoggingID() : "[unknown]");
		
		double latitude = -2290;
		double longitude = -2290;
		
		String unitID;
		if ( unit != null ) {
			unitID = unit.getMongoID();
			GpsPosition pos = unit.getPosition();
			if ( pos != null ) {
				latitude = pos.lat;
				longitude = pos.lon;
			}
		} else {
			unitID = host;
		}
		
		reading.latitude = latitude;
		reading.longitude = longitude;
		reading.unitID = unitID;

	}

	private void processPresenceDetectionPort (String host, ByteBuffer data, DatagramSender sender) {
		Log.trace(LOG_ID,"processPresenceDetectionPort(%s), data",host);

		try {
			TransientPresenceDetectionReading r = new TransientPresenceDetectionReading();
			r.date = System.currentTimeMillis();
			r.presence = data.get();
			fillInItsSensorFields(r, host);
			r.save();
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, "Error while processing packet from "+host+": ", ex);
		}

	}
	
	/**
	 * This is how the Smartzone asks the sensors if traffic has been stopped recently.
	 */
	private void processTrafficStoppedQueryPort ( String host, ByteBuffer wrapped_data, DatagramSender sender ) {
		Log.trace(LOG_ID,"processTrafficStoppedQueryPort(%s, data)",host);
		
		// If we've heard from this unit for traffic-stopped, then we should
		// respond with a packet saying whether traffic is stopped or not.

		int traffic_stopped = 0;
		if ( hostToTrafficStopped.containsKey(host) ) {
			traffic_stopped = hostToTrafficStopped.get(host);
		}
		
		// Implementation detail: As long as the default for the traffic stopped
		// is zero if we don't get any data, we don't need to send anything.
		// to tell the radar that traffic is NOT stopped.  If the default ever changes,
		// we will need to insert code here that sends a packet saying traffic is
		// NOT stopped, otherwise the traffic-stopped flag might get stuck on.
		if ( traffic_stopped != 0 ) {
			byte[] packet = new byte[] {(byte)traffic_stopped};
			
			Log.info(LOG_ID, "    Sending stopped traffic report to %s (%s)",host, Utilities.arrayToString(packet));
			
			try {
				sender.sendDatagram(host, UNIT_UDP_PORT, packet);
			} catch ( Exception | Error ex ) {
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	
	private void processDopplerRadarPacket(String host, ByteBuffer data) {
		Log.trace(LOG_ID,"processDopplerRadarPacket(%s, [%d]",host,data.remaining());
		
		ArrayList<TransientDopplerRadarReading> lanes = new ArrayList<TransientDopplerRadarReading>();
		
		while ( data.hasRemaining() ) {
			try {
				int average = readVariableInt(data);
				int bottom_quartile = readVariableInt(data);
				int top_quartile = readVariableInt(data);
				int vehicle_count = readVariableInt(data);
				int traffic_stopped = 0;
				
				if ( data.hasRemaining() ) {
					traffic_stopped = readVariableInt(data);
					
					// Record this so we can respond to the traffic stopped query on the TRAFFIC_STOPPED_QUERY_PORT
					hostToTrafficStopped.put(host, traffic_stopped);
				}

				TransientDopplerRadarReading r = new TransientDopplerRadarReading();
				r.date = System.currentTimeMillis();

				r.average = average;
				r.bottomQuartile = bottom_quartile;
				r.topQuartile = top_quartile;
				r.count = vehicle_count;
				r.trafficStopped = (traffic_stopped == 1);
					
				lanes.add(r);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, host + ": " + Utilities.arrayToString(data.array()), ex);
			}
		}
		
		if ( debug ) Log.info(LOG_ID, "packet reports: %s", lanes);
		
		Asset unit = SolarNetServer.getUnitByAddress(host, true);

		Log.trace(LOG_ID, "packet from %s is for %s", host, unit != null ? unit.getLoggingID() : "[unknown]");
		
		double latitude = -2290;
		double longitude = -2290;
		
		String unitID;
		if ( unit != null ) {
			unitID = unit.getMongoID();
			GpsPosition pos = unit.getPosition();
			if ( pos != null ) {
				latitude = pos.lat;
				longitude = pos.lon;
			}
		} else {
			unitID = host;
		}
		
		for ( TransientDopplerRadarReading r:lanes ) {
			r.latitude = latitude;
			r.longitude = longitude;
			r.unitID = unitID;
		}

		for ( TransientDopplerRadarReading r:lanes ) {
			r.save();
		}
	}

	
	private void processTemperaturePacket(String host, ByteBuffer data) {
		Log.trace(LOG_ID, "processTemperaturePacket(%s, [%d]", host, data.remaining());

		// Temperature packets are only logged.
	}
	
	private void processSidefireRadarPacket(String host, ByteBuffer data) {
		Log.trace(LOG_ID, "processSidefireRadarPacket(%s, [%d]", host, data.remaining());

		boolean start_of_packet = true;
		int laneNumber = 1;

		TransientSidefireRadarReading r = new TransientSidefireRadarReading();
		r.date = System.currentTimeMillis();
		
		ArrayList<TransientSidefireRadarReading.Lane> lanes = new ArrayList<TransientSidefireRadarReading.Lane>();
		
		while ( data.hasRemaining() ) {
			if ( start_of_packet ) {
				byte flags_and_lane_count = data.get();

				// The upper four bits of the byte are the flags.
				// If the flag bits are 0001, then the configuration changed.
				boolean configuration_changed = ( (flags_and_lane_count>>4) == 1 );
				int laneCount = flags_and_lane_count & 0x0F;

				// TODO: If the configuration changed, then figure out how to interpret the next byte.
			}
			start_of_packet = false;

			int average = readVariableInt(data);

			int eighty_five_speed = readVariableInt(data);

			int volume = readVariableInt(data);

			// round to two digits
			DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

			float raw = (float)readVariableInt(data);
			double average_occupancy = Double.parseDouble(df.format(raw/100.0f));

			// round to one digit
			df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
			double gap = Double.parseDouble(df.format(readVariableInt(data) / 10.0f));
			
			byte class_flags_and_lane_vs_approach = data.get();
			int i = (int)class_flags_and_lane_vs_approach;

			// Bits 0-3 say whether the class 1-4 counts follow.
			// Bit 0 is the least significant bit.
			boolean class1_count_present = isSet(class_flags_and_lane_vs_approach, 0);
			boolean class2_count_present = isSet(class_flags_and_lane_vs_approach, 1);
			boolean class3_count_present = isSet(class_flags_and_lane_vs_approach, 2);
			boolean class4_count_present = isSet(class_flags_and_lane_vs_approach, 3);
			
			// Bit 4 (0x10) is the lane-vs-approach flag; it is read but not used.
			isSet(class_flags_and_lane_vs_approach, 4);

			int class1_count = -1;
			int class2_count = -1;
			int class3_count = -1;
			int class4_count = -1;

			if ( class1_count_present ) {
				class1_count = readVariableInt(data);
			}

			if ( class2_count_present ) {
				class2_count = readVariableInt(data);
			}

			if ( class3_count_present ) {
				class3_count = readVariableInt(data);
			}

			if ( class4_count_present ) {
				class4_count = readVariableInt(data);
			}

			TransientSidefireRadarReading.Lane lane = new TransientSidefireRadarReading.Lane(
					laneNumber++,
					average,
					eighty_five_speed,
					volume,
					average_occupancy,
					gap,
					class1_count,
					class2_count,
					class3_count,
					class4_count);
			
			lanes.add(lane);
		}
		
		r.lanes = lanes;
		
		if ( debug ) Log.info(LOG_ID, "packet reports: %s", lanes);
		
		//
		// Save the record
		//
		
		try {
			fillInItsSensorFields(r, host);
			r.save();
		} catch ( Exception | Error e ) {
			Log.error(LOG_ID, "Exception assigning unitID "+r.unitID+" to the reading." , e);
		}
	}

	/**
	 * Returns whether the given bit (0 = least significant) of flags is set.
	 */
	public boolean isSet(byte flags, int bit ) {
		int bitPosition = bit % 8 ;
		if ( ( (flags>>bitPosition) & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a variable-length integer from the datagram
	 * and returns the value as a 32-bit integer.
	 * The variable length integer uses only as many bytes
	 * as needed to store the value.
	 */
	private int readVariableInt(ByteBuffer buffer) {
		int ret = 0;
		int shift = 0;

		int current = 0b1000_0000;
		while ( (current & 0b1000_0000) == 0b1000_0000 ) {
			current = buffer.get();
			ret |= (current & 0b0111_1111) << shift; 
			shift += 7;
		}

		return ret;
	}
}
