/*
 * Persisted description of one demo radar unit, stored through Morphia in the smartzone datastore.
 * radarType selects which field set is used: lanes for sidefire (0) and the doppler fields for
 * doppler (1). The static helpers query, list or delete units by sensorID.
 */
package com.seltanex.solarnet;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(value = "demo_radar_unit")
public class SmartZoneDemoRadarUnit {
	
	@Id
	public ObjectId id;
	
	public int radarType;
	
	/**
	 * Indexed because removeUnits and getRadarSimUnitsForSensor filter on this field. Nothing here
	 * makes it unique.
	 */
	@Indexed
	public String sensorID;
	
	//used for sidefire radar sims

	public ArrayList<TransientSidefireRadarReading.Lane> lanes;
	
	//used for doppler radar sims
	public int average;
	public int bottomQ;
	public int topQ;
	public int count;

	/**
	 * Morphia uses the no-argument constructor when mapping stored documents back into objects.
	 */
	public SmartZoneDemoRadarUnit() {

	};

	public SmartZoneDemoRadarUnit(int radarType, String sensorID, ArrayList<TransientSidefireRadarReading.Lane> lanes) {

		this.radarType = radarType;
		this.sensorID = sensorID;
		this.lanes = lanes;
	}
	
	public SmartZoneDemoRadarUnit(int radarType, String sensorID, int average, int bottomQ, int topQ, int count) {

		this.radarType = radarType;
		this.sensorID = sensorID;
		this.average = average;
		this.bottomQ = bottomQ;
		this.topQ = topQ;
		this.count = count;
	}
	
	/**
	 * Deletes every stored unit that has this sensorID, not just the first match.
	 */
	public static void removeUnits(String sensorID) {

		Query<SmartZoneDemoRadarUnit> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartZoneDemoRadarUnit.class).filter("sensorID", sensorID);
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}
	
	public static List<SmartZoneDemoRadarUnit> getRadarSimUnitsForSensor(String sensorID) {
		Query<SmartZoneDemoRadarUnit> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartZoneDemoRadarUnit.class).filter("sensorID", sensorID);
		
		return q.asList();
	}

	/**
	 * Returns all demo units regardless of type. The simulator filters by radarType itself.
	 */
	public static List<SmartZoneDemoRadarUnit> getRadarSimUnits() {
		
		Query<SmartZoneDemoRadarUnit> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartZoneDemoRadarUnit.class);

		return q.asList();
	}
	
	/**
	 * Inserts the unit or replaces it by id.
	 */
	public void save() {
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}
}
