/*
 * Holds one timestamp per unit, stored with the unit ID as the document id and the date under the
 * short field name d. getTrafficData looks it up by unit ID and lets the caller choose between a
 * lag-free primary read and a possibly stale nearest read.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

/** Model that helps manage unit traffic data. */
@Entity(noClassnameStored = true)
public class UnitTrafficData {
    @Id String id;
    @Property("d") public long date;
    
    public void save() {
        SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
    }
    
    public static UnitTrafficData getTrafficData(String unitID, boolean primary) {
        Query<UnitTrafficData> query = SolarNetServer.getMorphiaDS().createQuery(UnitTrafficData.class);
        query.useReadPreference(primary ? ReadPreference.primary() : ReadPreference.nearest());
        query.filter("_id =", unitID);
        
        // Null when no document has this unit ID.
        return query.get();
    }
}
