/*
 * Persists ITS sensor descriptions as MongoDB documents in the smartzone_sensors collection
 * through the server's Morphia datastore, with static lookups and deletes by id, organization or
 * type. Subclasses such as VirtualSensor map to the same collection, so queries on this abstract
 * class can return them. Lookups use the nearest read preference, so a replica that lags may serve
 * them and miss a recent save or delete.
 */
package com.seltanex.its;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.SolarNetServer;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity("smartzone_sensors")
public abstract class SmartzoneSensor
{
	/**
	 * Passed to toArray so results come back typed as SmartzoneSensor[]; an empty result returns
	 * this shared zero-length array itself.
	 */
	private static final SmartzoneSensor[] NULL_ARRAY = new SmartzoneSensor[0];

	@Id
	public String id;
	
	@Indexed
	public String organizationID;
	public MsgItsDataSources.ItsSource source;
	public MsgItsDataSources.ItsSensor sensor;
	
	/**
	 * Stays -1 unless set; SensorNodeRadar treats only 0 and 1 as radar kinds.
	 */
	@Indexed
	public int type = -1;
	
	public void save() {
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}
	
	public MsgItsDataSources.ItsSource getSource() { return source; }
	public MsgItsDataSources.ItsSensor getSensor() { return sensor; }
	
	/**
	 * Deletes every sensor document of the organization in one query.
	 */
	static public void removeSensors(String organizationID) {
		Query<SmartzoneSensor> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class).filter("organizationID",organizationID);
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}
	
	static public void removeSensor(String id) {
		Query<SmartzoneSensor> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class).filter("_id",id);
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}
	
	static public SmartzoneSensor getSensor(String sensorID) {
		Query<SmartzoneSensor> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class);
		// Filters on the @Id field, which Morphia stores as _id, the same key that removeSensor
		// matches. No match yields null, which SensorNodeRadar reports as a deactivated sensor.
		query.filter("id =",sensorID);

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());

		return query.get(options);
	}
	
	static public SmartzoneSensor[] getSensors(String organizationID) {
		Query<SmartzoneSensor> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class);
		query.filter("organizationID =",organizationID);

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		
		return query.asList(options).toArray(NULL_ARRAY);
	}
	
	static public SmartzoneSensor[] getSensors(int type) {
		Query<SmartzoneSensor> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartzoneSensor.class);
		query.filter("type =",type);

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		
		return query.asList(options).toArray(NULL_ARRAY);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof SmartzoneSensor) {
			SmartzoneSensor ss = (SmartzoneSensor)o;
			// Two sensors are equal only when both id and organizationID match.
			return ss.id.equals(id) && ss.organizationID.equals(organizationID);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		if(sensor != null) {
			return sensor.hashCode();
		}
		if(source != null) {
			return source.hashCode();
		}
		return type ^ (organizationID != null ? organizationID.hashCode() : 0);
	}

	public String toString() {
		return String.format("id: %s , organizationID: %s, source: %s, sensor: %s, type: %d", id, organizationID, source, sensor, type);
	}
}
