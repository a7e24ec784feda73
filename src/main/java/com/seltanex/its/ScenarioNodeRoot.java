/*
 * Root of a built scenario tree. execute submits every rule to the executor, and all rules share
 * one DynamicExecutionRecord created with the rule count and with executionFinished as its
 * callback. The callback stamps the organization on the record, saves it and its partner-feed
 * results, and then updates live status and notifies the server. The organization field must be
 * set before execute is called.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.PartnerFeedExecutionRecordDBContainer;
import com.seltanex.solarnet.SolarNetServer;

import java.util.concurrent.ExecutorService;

import org.mongodb.morphia.annotations.Transient;

public class ScenarioNodeRoot extends ScenarioNode {
	
	@Transient
	ScenarioNodeRule[] rules;
	
	public boolean active;
	
	@Transient
	public Organization organization;
	
	public ScenarioNodeRoot(ScenarioNodeRule[] nodes) {
		rules = nodes;
	}

	public void execute(ExecutorService es) {

	    DynamicExecutionRecord record = new DynamicExecutionRecord(this::executionFinished, rules.length);
	    record.scenarioID = this.scenarioID;
		record.organizationID = this.organization.id.toString();

	    for (ScenarioNodeRule rule : rules) {
			Log.debug("ScenarioNodeRoot", "evaluating %s", rule);
	        // Rules run concurrently, so the order in which their effects reach the shared record
	        // is not fixed.
	        es.submit(() -> {
                rule.execute(record);
            });
	    }

	}
	
	public void executionFinished(ExecutionRecord executionRecord) {
	    
	    executionRecord.organizationID = this.organization.id.toString();
	    executionRecord.organizationName = this.organization.name;
	    DBExecutionRecord dbr = new DBExecutionRecord(executionRecord);
	    dbr.save();
	    
	    // Partner-feed entries are stored separately, keyed by organization and the current time
	    // in milliseconds.
	    PartnerFeedExecutionRecordDBContainer.saveRecord(executionRecord.organizationID, System.currentTimeMillis(), executionRecord.partnerFeedResults);

		this.organization.smartzoneLiveStatus(executionRecord);
	    
		SolarNetServer.smartzoneExecutionCompleted(executionRecord);
	}
}
