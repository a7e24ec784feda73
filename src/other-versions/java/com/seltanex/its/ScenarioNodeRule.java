/*
 * Evaluates one rule's condition against a shared execution record. A valid true result runs every
 * action in array order, and a valid false result does nothing. An invalid result that names
 * invalid sensors runs the matching error handlers instead.
 */
package com.seltanex.its;

import com.seltanex.info.Log;

import java.util.Arrays;
import java.util.HashSet;

public class ScenarioNodeRule extends ScenarioNode {

    public final static ScenarioNodeRule[] NULL_ARRAY = new ScenarioNodeRule[0];

    private static final String LOG_ID = "ScenarioNodeRule";
	BooleanNode condition;
	ActorNode[] actions;
	ErrorNode[] errorHandlers;
        public static boolean debug = false;

	public void execute(DynamicExecutionRecord record) {
	    try {
		if (debug) {
		    Log.info(LOG_ID, "Evalating condition %s", this.condition);
		}
		BooleanResult result = this.condition.getBooleanValue(record);
		if (result.valid) {
		    if (result.value) {
		        if (debug) {
		            Log.info(LOG_ID, "Condition %s is true! Activating!", this.condition);
		        }
			for (ActorNode action : this.actions) {
			    action.activate(record);
			}
		    } else {
		        if (debug) {
		            Log.info(LOG_ID, "Condition %s is false! NOT activating!", this.condition);
                        }
                    }
		} else if (result.invalidSensors != null && !result.invalidSensors.isEmpty() && this.errorHandlers.length > 0) {
		    // The set keeps each matching handler once, so a handler covering two failed sensors
		    // fires its actions only once; iteration follows the set, not the handler array's
		    // order.
		    HashSet<ErrorNode> errors = new HashSet<>();
		    for (SensorNode s : result.invalidSensors) {
			for (ErrorNode e : this.errorHandlers) {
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
	    } finally {
		// Runs even when evaluation or an action throws, so the record always counts this rule as
		// finished.
		record.ruleFinished();
	    }
	}

	@Override
	public String toString() {
	    return "{"+condition+" => "+Arrays.toString(actions)+"}";
	}

}
