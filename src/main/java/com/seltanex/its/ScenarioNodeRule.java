/*
 * Evaluates one rule against the record shared by its scenario. A valid true condition activates
 * every action in order, and a valid false one does nothing. An invalid result runs the error
 * handlers that match its invalid sensors. Any exception or Error is caught and written into the
 * record as a failure with an unknown source. The finally block reports the rule as finished on
 * every path.
 */
package com.seltanex.its;

import com.seltanex.info.Log;

import java.util.Arrays;
import java.util.HashSet;

public class ScenarioNodeRule extends ScenarioNode {
	
    public static final ScenarioNodeRule[] NULL_ARRAY = new ScenarioNodeRule[0];
    
    public static final String LOG_ID = "ScenarioNodeRule";
    
    BooleanNode condition;
    ActorNode[] actions;
    
    ErrorNode[] errorHandlers;

	public void execute(DynamicExecutionRecord record) {
	    
	    try {
    	
        	Log.debug(LOG_ID, "Evaluating condition %s", condition);
        	BooleanResult result = condition.getBooleanValue(record);
        	if (result.valid) {
            	if (result.value) {
                	Log.debug(LOG_ID, "Condition %s is true! Activating!", condition);
            		if (this.actions != null) {
                    	for(ActorNode action : this.actions) {
                    		action.activate(record);
                    	}
            		} else {
            			Log.debug(LOG_ID, "No conditions to activate.");
            		}
            	} else {
                	Log.debug(LOG_ID, "Condition %s is false! NOT activating!", condition);
            	}
        	} else {
            	Log.debug(LOG_ID, "Condition %s result is not valid", condition);
        		// Handlers run only when the invalid result names sensors. Each matching handler
        		// is collected once, so if two dead sensors both match handler E, E's actions run
        		// once. The set gives no fixed order among handlers.
        		if (result.invalidSensors != null && !result.invalidSensors.isEmpty()) {
                	Log.debug(LOG_ID, "Result has %d invalid sensors and %d errorHandlers", result.invalidSensors.size(), errorHandlers.length);
        			if (errorHandlers.length > 0) {
        				HashSet<ErrorNode> errors = new HashSet<ErrorNode>();
                		for (SensorNode s : result.invalidSensors) {
                			for (ErrorNode e : errorHandlers) {
                				if (e.handles(s)) {
                    				errors.add(e);                					
                				}
                			}
                		}
        				
        				for (ErrorNode e : errors) {
							for (ActorNode a : e.actions) {
								a.activate(record);
							}
        				}
        			}
        		}
        	}
            
	    } catch (Exception | Error ex) {
	        Log.error(LOG_ID, "executing "+toString(), ex);
	        ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
			err.sourceID = "[unknown]";
			err.sourceName = "[unknown]";
			err.error = ex.getLocalizedMessage();
			
			// Other rules write to the same record at the same time, so these updates hold its
			// monitor.
			synchronized (record) {
				record.errors.add(err);
				record.success = false;
			}
			
		} finally {
			// Runs once for each execute call, even after a failure, so the record learns that
			// this rule has ended.
			record.ruleFinished();
		}
	}
	
	@Override
	public String toString() {
		return "{"+condition + " => " + Arrays.toString(actions)+"}";
	}
}
