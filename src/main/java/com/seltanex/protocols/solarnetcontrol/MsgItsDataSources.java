package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import java.util.Arrays;

public class MsgItsDataSources extends SolarNetControlMessage {

    public final static int ID = 37;

    /**
     * Organization these sources belong to. It is null by default.
     */
    public String orgID = null;
  
    /*
     *  The following arrays are all provided by the server as a list of what exists.
     *  The client can send (as a query) any of these back, with none null or empty, as the meaning of "no modifications"
     */
    
    public ItsSensor sensors[] = null; 
    public ItsSource sources[] = null;
    public ItsSensor sensorsAvailable[] = null;
    
    /*
     *  From the client (connector), this is to add, delete or modify sensors.  Please note that 'sensors' and 'sensorsAvailable'
     *  are lists of external sensors.  That is, sensors they will get data from themselves.  Conversely, 'sources' is native sources, 
     *  that is, sources that come from the server itself.
     */
    
    public boolean query = false;
    
    /**
     * These lists are null by default, and null means there is nothing to apply.
     */
    public String addList[] = null;	// Add is depreciated.
    public String nativeSensorRemoveList[] = null;
    public String externalSensorRemoveList[] = null;
    public String deactivateSourceList[] = null;
    public ItsSource createList[] = null;
    public ItsSensor sensorCreateList[] = null;
    /** External sensors (by id) to move to the organization orgID. */
    public String sensorReassignList[] = null;
    
    /**
     * Describes an external sensor. The type constants 0 to 3 are kept separate from ItsSource
     * reading types.
     */
    public static final class ItsSensor {
    	public static final int DOPPLER_RADAR = 0;
    	public static final int SIDEFIRE_RADAR = 1;
    	public static final int BLUETOOTH = 2;
    	public static final int THERMOMETER = 3;
    	
    	
    	public String id;	// To uniquely identify across orgs.  This is a UUID, unless provided by the partner
    	public int type;
    	public String name;
    	public String description = "";
    	
    	public String make;
    	public String model;

    	public String ipAddress;
    	public String port;
    	public String groupID;
    	public String accessUsername;
    	public String accessPassword;

    	/** Credentials of the partner service account the sensor's data is fetched with. */
    	public String serviceAccountID;
    	public String serviceAccountSecret;
    	
    	public int fromDeviceID;
    	public int toDeviceID;
    			
    	public double latitude;
    	public double longitude;
    	
    	public ArrayList<ItsSource> sourcesProvided;
    	
		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public boolean equals(Object obj) {
			if ( !(obj instanceof ItsSensor) ) return false;
			ItsSensor o = (ItsSensor)obj;
			
			// description, groupID, device range, position and sourcesProvided are not compared.
			return (( type == o.type )
					&& eq(id, o.id)
					&& eq(name, o.name)
					&& eq(make, o.make)
					&& eq(model, o.model)
					&& eq(ipAddress, o.ipAddress)
					&& eq(port, o.port)
					&& eq(accessUsername, o.accessUsername)
					&& eq(accessPassword, o.accessPassword));
		}
		
		@Override
		public int hashCode() {
			// Throws NullPointerException if id or name is null, even though equals accepts nulls.
			return type ^ id.hashCode() ^ name.hashCode();
		}
		
		private boolean eq(String a, String b) {
			// Returns true when both are null.
			return  ( a == b ) || ( (a != null) && a.equals(b) );
		}
    }
        
    /**
     * Describes one reading source. readingType values of 128 and up mark derived aggregates.
     */
    public static final class ItsSource {
    	public static final int RADAR = 0;
    	public static final int THERMOMETER = 1;
    	public static final int CALENDAR = 2;
    	public static final int TIME = 3;
    	public static final int BLUETOOOTH_VOLUME = 4;
    	public static final int BLUETOOTH_TRAVEL_TIME = 5;
    	public static final int RADAR_BOTTOM_QUARTILE = 6;
    	public static final int RADAR_TOP_QUARTILE = 7;
    	public static final int RADAR_COUNT = 8;
    	public static final int RADAR_VOLUME = 9;
    	public static final int RADAR_GAP = 10;
    	public static final int RADAR_COUNT_CLASS1 = 11;
    	public static final int RADAR_COUNT_CLASS2 = 12;
    	public static final int RADAR_COUNT_CLASS3 = 13;
    	public static final int RADAR_COUNT_CLASS4 = 14;

    	// Readings of a traffic service route (see SensorNodeTrafficService)
    	public static final int TYPE_TRAFFIC_SERVICE_DISTANCE = 16;
    	public static final int TYPE_TRAFFIC_SERVICE_TRAVEL_TIME = 17;
    	public static final int TYPE_TRAFFIC_SERVICE_AVERAGE_SPEED = 18;
    	public static final int TYPE_TRAFFIC_SERVICE_BASE_TRAVEL_TIME = 19;
    	public static final int TYPE_TRAFFIC_SERVICE_BASE_AVERAGE_SPEED = 20;
    	
    	public static final int AVERAGE = 128;
    	public static final int MIN = 129;
    	public static final int MAX = 130;
    	    	
    	
    	public int readingType;
    	public int sensorType = -1;
    	public int lane = -1;
    	
    	public String id;	// Uniquely identify this across organizations or it won't be reported
    	public String sensorID;	// base sensor id to get the data from
    	public String name;
    	public String description;
    	
    	public double latitude;
    	public double longitude;
    	
    	public ArrayList<String> sourceIDs;

    	/** Client-side icon for traffic service sources, filled in once the provider is known. */
    	public transient Icon iconSuppliedByCallback;
    	
		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public boolean equals(Object obj) {
			if ( obj instanceof ItsSource ) {
				ItsSource o = (ItsSource)obj;
				return (readingType == o.readingType)
						&& ( (id == o.id ) || ( (id != null) && id.equals(o.id) ) )
						&& ( (name == o.name ) || ( (name != null) && name.equals(o.name) ) )
						&& ( (description == o.description ) || ( (description != null) && description.equals(o.description) ) )
						&& (Math.abs(latitude - o.latitude) < 0.00001)
						&& (Math.abs(longitude - o.longitude) < 0.00001);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Like ItsSensor, this throws NullPointerException if id or name is null.
			return readingType ^ id.hashCode() ^ name.hashCode();
		}
		
		public boolean isVirtual() {
			// AVERAGE, MIN and MAX are all at least 128, so they count as virtual.
			return (readingType >= AVERAGE);
		}
		
		/**
		 * Only radar, thermometer and time-like types have units. Every other type returns
		 * "[unknown]".
		 */
		public String getUnits() {
			return getUnits(readingType);
		}

		public static String getUnits(int readingType) {
			if (readingType == RADAR) {
				return "speed";
			} else if (readingType == THERMOMETER) {
				return "temp";
			} else if (readingType == BLUETOOTH_TRAVEL_TIME) {
				return "time";
			} else if (readingType == CALENDAR) {
				return "time";
			} else if (readingType == TIME) {
				return "time";
			} else if (readingType == TYPE_TRAFFIC_SERVICE_DISTANCE) {
				return "distance";
			} else if (readingType == TYPE_TRAFFIC_SERVICE_TRAVEL_TIME) {
				return "travel time";
			} else if (readingType == TYPE_TRAFFIC_SERVICE_AVERAGE_SPEED) {
				return "average speed";
			} else if (readingType == TYPE_TRAFFIC_SERVICE_BASE_TRAVEL_TIME) {
				return "base travel time";
			} else if (readingType == TYPE_TRAFFIC_SERVICE_BASE_AVERAGE_SPEED) {
				return "base average speed";
			}
			return "[unknown]";
			
		}

		public static boolean isTrafficServiceReadingType(int readingType) {
			return readingType >= TYPE_TRAFFIC_SERVICE_DISTANCE && readingType <= TYPE_TRAFFIC_SERVICE_BASE_AVERAGE_SPEED;
		}

		public boolean isTrafficServiceSource() {
			return isTrafficServiceReadingType(readingType);
		}

		/**
		 * The sensor the data comes from: sensorID, or the source's own id for sources that are
		 * their sensor (traffic service routes).
		 */
		public String getSensorID() {
			return sensorID != null ? sensorID : id;
		}

		/**
		 * The id the server stores this source under, by which a sensor group names its members:
		 * id, reading type and lane (when not -1) joined with "::", e.g. "abc::6::2"; a virtual
		 * source is stored under its id.
		 */
		public String getStoredID() {
			return isVirtual() ? id : id + "::" + readingType + (lane != -1 ? ("::" + lane) : "");
		}

		/**
		 * True when list holds a source with this id and reading type, on this lane when lane is
		 * not null.
		 */
		public static boolean sourcePresentInList(String id, int readingType, Integer lane, List<ItsSource> list) {
			if (list == null)
				return false;
			for (ItsSource s : list) {
				if (s.readingType == readingType && Objects.equals(s.id, id) && (lane == null || s.lane == lane))
					return true;
			}
			return false;
		}
		
		public String toDebugString() {
			return String.format("{%s/%s/%s<%d>: [%s]}", id, name, description, readingType, Utilities.join(", ", sourceIDs));
		}

    }
    
    public void invoke(SolarNetControlPacketHandler h) {
        h.itsDataSources(this);
    }
    
    public String toString() {
    	// sensors, sensorsAvailable and the create lists are left out.
    	return String.format("{query=%b, sources=[%s], addList=[%s], nativeSensorRemoveList=[%s],  externalSensorRemoveList=[%s]}",
    			query,
    			Arrays.toString(sources),
    			Arrays.toString(addList),
    			Arrays.toString(nativeSensorRemoveList),
    			Arrays.toString(externalSensorRemoveList));
    }
}
