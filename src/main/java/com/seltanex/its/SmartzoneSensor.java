/*
 * A MongoDB entity, mapped with Morphia, that describes one Smartzone sensor in the
 * smartzone_sensors collection. It carries an organization, a type code and either an ItsSensor or
 * an ItsSource description. Static helpers query and delete entities through the SolarNetServer
 * Smartzone datastore, and every read uses the nearest read preference. Concrete subclasses must
 * supply CSV export through getCSVData.
 */
package com.seltanex.its;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.SolarNetServer;

import java.util.ArrayList;
import java.util.TimeZone;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(value="smartzone_sensors")
public abstract class SmartzoneSensor {
	/**
	 * This empty array is passed to toArray, which then allocates a correctly typed array of the
	 * list's size.
	 */
	private static final SmartzoneSensor[] NULL_ARRAY = new SmartzoneSensor[0];
	
	@Id
	public String id;

	@Indexed
	public String organizationID;
	
	public MsgItsDataSources.ItsSource source;
	
	public MsgItsDataSources.ItsSensor sensor;
	
	/**
	 * The default of -1 marks an entity whose type has not been assigned.
	 */
	@Indexed
	public int type=-1;

	
	public void save() {
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}
	
	public MsgItsDataSources.ItsSource getSource() {
		return source;
	}
	
	public MsgItsDataSources.ItsSensor getSensor() {
		return sensor;
	}
	
	/**
	 * The sensor's name wins over the source's when both are set.
	 */
	public String getName() {
		if( sensor != null )
			return sensor.name;
		else if( source != null )
			return source.name;
		else
			return null;
	}

	/**
	 * Deletes every entity belonging to the organization in a single query.
	 */
	public static void removeSensors(String organizationID) {
		Query<SmartzoneSensor> q = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(SmartzoneSensor.class).filter("organizationID", organizationID);
		
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}
	
	public static void removeSensor(String id) {
		Query<SmartzoneSensor> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class)
				.filter("_id", id);
		
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}
	
	
	public static SmartzoneSensor getSensor(String sensorID) {
		Query<SmartzoneSensor> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class);
		query.filter("id =", sensorID);
		FindOptions options = new FindOptions();
		// With nearest, a read may be served by a secondary, so a just-saved sensor may not yet
		// appear.
		options.readPreference(ReadPreference.nearest());
		// Yields the first match, or null when no entity has this id.
		return query.get(options);
	}

	public static SmartzoneSensor[] getSensors(String organizationID) {
		final Query<SmartzoneSensor> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class);
		query.filter("organizationID =", organizationID);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		
		return query.asList(options).toArray(NULL_ARRAY);
	}
	
	
	
	public static SmartzoneSensor[] getSensors(int type) {
		final Query<SmartzoneSensor> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class);
		query.filter("type =", type);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		
		return query.asList(options).toArray(NULL_ARRAY);
	}
	

	@Override
	public boolean equals( Object o ) {
		if( o instanceof SmartzoneSensor ) {
			SmartzoneSensor ss = (SmartzoneSensor) o;
			if( ss.id.equals(id) && ss.organizationID.equals(organizationID) )
				return true;
			else
				return false;
		}
		else 
			return false;
	}

	@Override
	public int hashCode() {
		if( sensor != null)
			return sensor.hashCode();
		else if( source != null )
			return source.hashCode();
		else
			return type ^ (organizationID != null ? organizationID.hashCode() : 0 );
	}
	
	@Override
	public String toString() {
		return String.format("id: %s , organizationID: %s, source: %s, sensor: %s, type: %d",
				id, organizationID, source, sensor, type);
	}

	protected abstract ArrayList<String> getCSVData( long startTime, long endTime, TimeZone timezone);

}
