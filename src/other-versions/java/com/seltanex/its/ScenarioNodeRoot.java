/*
 * Holds a scenario's compiled rules and runs each as a separate task on the given executor, all
 * sharing one DynamicExecutionRecord created with executionFinished as its callback and the rule
 * count. executionFinished saves the record through DBExecutionRecord and reports live status to
 * organization, which must be set beforehand.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.Organization;

import java.util.concurrent.ExecutorService;

import org.mongodb.morphia.annotations.Transient;

public class ScenarioNodeRoot extends ScenarioNode {

    public static boolean debug = false;

    @Transient
	ScenarioNodeRule[] rules;
    
    public boolean active;

    @Transient
	public Organization organization;

    public ScenarioNodeRoot(ScenarioNodeRule[] nodes) {
	this.rules = nodes;
    }

    public void execute(ExecutorService es) {
        DynamicExecutionRecord record = new DynamicExecutionRecord(this::executionFinished, rules.length);
        record.scenarioID = this.scenarioID;
	for (ScenarioNodeRule rule : this.rules) {
	    if (debug) {
		Log.info("ScenarioNodeRoot", "evaluating %s", rule);
	    }
	    es.submit(()->rule.execute(record));
	}
    }

    public void executionFinished(ExecutionRecord executionRecord) {
        DBExecutionRecord dbr = new DBExecutionRecord(executionRecord);
        dbr.save();
        this.organization.smartzoneLiveStatus(executionRecord);
    }
}
