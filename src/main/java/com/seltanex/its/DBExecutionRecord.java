/*
 * Persists ExecutionRecord objects through Morphia. save writes one wrapper document, getRecords
 * looks wrappers up by the embedded scenarioID, and reapOldRecords deletes every wrapper whose
 * record timestamp falls before a fixed cutoff.
 */
package com.seltanex.its;

import com.mongodb.ReadPreference;
import com.mongodb.WriteResult;
import com.seltanex.info.Log;
import com.seltanex.solarnet.SolarNetServer;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class DBExecutionRecord
{
    private static final String LOG_ID="DBExecutionRecord";
    
    @Id
    public ObjectId id;
        
    /**
     * The embedded execution record; queries reach its fields through the record. prefix.
     */
    public ExecutionRecord record; 
    
    
    /**
     * The default constructor is required by morphia.
     */
    public DBExecutionRecord()
    {
    }
    
    
    /**
     * The normal constructor.
     */
    public DBExecutionRecord(ExecutionRecord r) {
        record = r;
    }


    public static List<DBExecutionRecord> getRecords(String scenarioID) {
        Query<DBExecutionRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBExecutionRecord.class);
        // Exact match on the embedded scenarioID; an unknown ID yields an empty list.
        mquery.filter("record.scenarioID =", scenarioID);
        
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());
        
        List<DBExecutionRecord> list = mquery.asList(options);
        
        return list;
    }

    
    /**
     * The cutoff is now minus 259,200,000 ms; a record stamped exactly at the cutoff survives
     * because the filter is strictly less-than.
     */
    public static void reapOldRecords() {
        // records older than three days are deleted
        long reap_date = System.currentTimeMillis()-(1000L*60*60*24*3); 
        
        Query<DBExecutionRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBExecutionRecord.class);
        mquery.filter("record.timestamp <", reap_date);
        WriteResult ret = SolarNetServer.getSmartzoneMorphiaDS().delete(mquery);
        
        // getN reports how many documents the delete removed.
        Log.info(LOG_ID, "Done reaping execution records. (deleted %d objects)", ret.getN());
    }
    
    
    public void save()
    {
        // Inserts when id is null and replaces the stored document when id is already set.
        SolarNetServer.getSmartzoneMorphiaDS().save(this);
    }
}
