/*
 * Holds a stored copy of an organization's scenario together with its name, description, date,
 * automatic flag and account ID. toSummary turns it into a lighter message.
 */
package com.seltanex.solarnet;

import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Id;

public class ScenarioSnapshot {
    @Id
    ObjectId id;
    
    public String organizationID;
    
    @Embedded
    public MsgScenarioList.ScenarioMsg scenario;
    
    public long date;
    
    public String name;
    public String description;
    public boolean automatic;
    
    public String accountID;

    /**
     * Copies only id, name, description, date and the automatic flag, so the scenario body,
     * organizationID and accountID stay out. id must be set, because its hex string is read here.
     */
    public MsgScenarioSnapshot.SnapshotSummary toSummary() {
        MsgScenarioSnapshot.SnapshotSummary s = new MsgScenarioSnapshot.SnapshotSummary();
        s.id = id.toString();
        s.name = name;
        s.description = description;
        s.date = date;
        s.automatic = automatic;
        return s;
    }
}
