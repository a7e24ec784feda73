/*
 * Turns a scenario message into an executable tree of nodes. getNodes walks the rules in order.
 * Each condition becomes a data-provider node, built by createSource and getSensorNode and
 * optionally wrapped in a filter, and is then checked against a schedule or a value range. The
 * conditions are combined with AND or OR, and the rule gets actor nodes from createAction plus
 * error handlers keyed by source ID. Range bounds are resolved through getCurrentPrecedence, which
 * relies on conflictExists. The finished ScenarioNodeRoot carries the scenario ID, the active flag
 * and the organization.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.solarnet.Organization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.bson.types.ObjectId;

public abstract class ScenarioNode {
    
	public static final String LOG_ID = "ScenarioNode";
	
	/** Per-node ID. */
	public ObjectId id;
	String scenarioID;
	String ruleID;

	/**
	 * Gathers every condition's min and every condition's max across all rules. It is true only
	 * when rawValue equals a number that appears both as some min and as some max. Example:
	 * conditions [10,20] and [20,30] give mins {10,20} and maxs {20,30}, so rawValue 20 returns
	 * true and 10 returns false.
	 */
	public static boolean conflictExists(MsgScenarioList.ScenarioMsg msg, double rawValue) {
        ArrayList<Double> mins = new ArrayList<>();
        ArrayList<Double> maxs = new ArrayList<>();
        for (MsgScenarioList.ScenarioRule r : msg.rules) {
            for (MsgScenarioList.ScenarioCondition c : r.sources) {
                mins.add(c.min);
                maxs.add(c.max);
            }
        }
        for (Double d : mins) {
            if (maxs.contains(d)) {
                if (d.doubleValue() == rawValue) {
                    return true;
                }
            }
        }
        return false;
	}

	
	/**
	 * Yields the message's current precedence only for a bound shared as described in
	 * conflictExists; otherwise getMin or getMax receives -1.
	 */
	public static int getCurrentPrecedence(MsgScenarioList.ScenarioMsg msg, double rawValue) {
		if (conflictExists(msg, rawValue)) {
			return msg.currentPrecedence;
		} else {
			// This value won't be used, assuming msg is valid.
			return -1;
		}
	}

	public static ScenarioNodeRoot getNodes(Organization org, MsgScenarioList.ScenarioMsg msg) {
		ArrayList<ScenarioNodeRule> rules = new ArrayList<ScenarioNodeRule>();
		// A null rule list produces a root with zero rules.
		if (msg.rules != null) {
			for (MsgScenarioList.ScenarioRule rule : msg.rules) {
				ArrayList<BooleanNode> source_conditions = new ArrayList<>();
				for (MsgScenarioList.ScenarioCondition condition : rule.sources) {
					DataProviderNode n = createSource(msg.scenarioID, condition);
					// A condition with a calendar becomes a schedule check and its min and max are
					// not read. Otherwise each bound gets its own precedence lookup, based on its
					// own raw value.
					if (condition.cal != null) {
						ConditionNodeSchedule c = new ConditionNodeSchedule(n, condition.cal);
						source_conditions.add(c);
					} else {
						ConditionNodeRange c = new ConditionNodeRange(n, condition.getMin(getCurrentPrecedence(msg,condition.min)), condition.getMax(getCurrentPrecedence(msg,condition.max)));
						source_conditions.add(c);
					}
				}
				// rule.and chooses whether every source condition or any one of them must hold.
				BooleanNode root_condition = rule.and ? (new NotificationConditionAnd(source_conditions)): (new NotificationConditionOr(source_conditions));
				ArrayList<ActorNode> actions = new ArrayList<ActorNode>();
                // A null action list gives the rule an empty action array.
                if (rule.actions != null) {
    				for (MsgScenarioList.ScenarioAction action : rule.actions) {
    					actions.add(createAction(msg.scenarioID, action));
    				}
                }
				ArrayList<ErrorNode> errors = new ArrayList<>();
                if (rule.errorActions != null) {
    				for (MsgScenarioList.ScenarioError err : rule.errorActions) {
    					// Error handlers match invalid sensors by source ID, and the set drops
    					// repeated IDs.
    					HashSet<String> err_sensors = new HashSet<>();
    					for (MsgScenarioList.ScenarioSource s : err.source) {
    						err_sensors.add(s.sourceID);
    					}
    					ArrayList<ActorNode> err_acts = new ArrayList<>();
    					for (MsgScenarioList.ScenarioAction a : err.actions) {
    						err_acts.add(createAction(msg.scenarioID, a));
    					}
    					ErrorNode e = new ErrorNode();
    					e.sensorIDs = err_sensors;
    					e.actions = err_acts.toArray(new ActorNode[err_acts.size()]);
    					errors.add(e);
    				}
                }
				ScenarioNodeRule r = new ScenarioNodeRule();
				r.condition = root_condition;
				r.actions = actions.toArray(ActorNode.NULL_ARRAY);
				r.errorHandlers = errors.toArray(new ErrorNode[errors.size()]);
				rules.add(r);
			}
		}
		ScenarioNodeRoot root = new ScenarioNodeRoot(rules.toArray(ScenarioNodeRule.NULL_ARRAY));
		root.scenarioID = msg.scenarioID; 
		root.active = msg.active;
		root.organization = org;
		return root;
	}

	/**
	 * Builds the data node for one condition and returns null if the reading type yields no sensor
	 * node. When a filter is configured, the filter node is returned in place of the raw sensor.
	 */
	private static DataProviderNode createSource(String scenarioID, MsgScenarioList.ScenarioCondition m) {
		DataProviderNode sensor = null;

        int type = m.source.type;
        int lane = m.source.lane;

        String conditionID = m.id;
        String sourceID = m.source.sourceID;

        sensor = getSensorNode(type, conditionID, sourceID, lane);

		if (sensor == null) {
            Log.error(LOG_ID, "Unable to get a sensor for %s (type=%d)", m, m.source.type);
			return null;
		}
		sensor.scenarioID = scenarioID;
		// A plain sensor node takes the condition's ID as its own ID.
		if (sensor instanceof SensorNode) {
			((SensorNode)sensor).id = m.id;
		}

		FunctionNode filter = null;
		
		// filter type 0 = none, 1 = temporal average
		if (m.filter != null && m.filter.type != 0) {
			if (m.filter.type == 1) {
				FunctionNodeTemporalAverage f = new FunctionNodeTemporalAverage(sensor, (int)m.filter.param);
				filter = f;
			} else {
                Log.error(LOG_ID, "Unrecognized filter %d", m.filter.type);
			}
		}
		// The filter takes the same scenario ID and condition ID, so it is identified like the
		// sensor it replaces.
		if (filter != null) {
			filter.scenarioID = scenarioID;
			filter.id = m.id;
		}

		return (filter != null ? filter : sensor);
	}

	/**
	 * Maps a reading type code to a node. Types 1 and 4, and any unlisted code, are logged and
	 * give null.
	 */
	private static DataProviderNode getSensorNode(int readingType, String conditionID, String sourceID, int lane) {
		
	    DataProviderNode sensor = null;

	    // radar reading types
	    if (readingType == 0
	            || readingType == 6 
	            || readingType == 7
	            || readingType == 8
	            || readingType == 11
	            || readingType == 12
	            || readingType == 13
	            || readingType == 14
	            || readingType == 10
	            || readingType == 9 ) {

	        sensor = new SensorNodeRadar(conditionID, sourceID, readingType, lane);

	    } else if (readingType == 2) {
			
			sensor = new SensorNodeCalendar(sourceID);
			
		} else if (readingType == 1) {
			Log.error(LOG_ID, "Source type %d is not yet supported.", readingType);
			
		} else if (readingType == 4){
			Log.error(LOG_ID, "Source type %d is not yet supported.", readingType);

		} else if (readingType == 5) {
			
			sensor = new SensorNodeBluetoothTravelTime(conditionID, sourceID);

		} else if (readingType == 128 || readingType == 129 || readingType == 130) {
			// sensor groups: 128 = average, 129 = min, 130 = max
			SmartzoneSensor ssr = SmartzoneSensor.getSensor(sourceID);
			ArrayList<DataProviderNode> sources = new ArrayList<>();
			for (String id : ssr.source.sourceIDs) {
				SmartzoneSensor source_ssr = SmartzoneSensor.getSensor(id);
			    DataProviderNode sn = getSensorNode(source_ssr.source.readingType, conditionID, source_ssr.source.id, source_ssr.source.lane);
				sources.add(sn);
			}
			if (readingType == 128) {
				sensor = new FunctionNodeAverage(sources);
			}
			if (readingType == 129) {
				sensor = new FunctionNodeMin(sources);
			}
			if (readingType == 130) {
				sensor = new FunctionNodeMax(sources);
			}
			return sensor;
		} else if (readingType == 18 || readingType == 20 || readingType == 17
		        || readingType == 19 || readingType == 16) {
            
            sensor = new SensorNodeTrafficService(conditionID, sourceID, readingType);

        } else {
			Log.error(LOG_ID, "Unrecognized Source type %d", readingType);
		}
        return sensor;
    }

    /**
     * Builds an actor for an action type code and returns null after logging an unknown type. The
     * email actor receives the action ID through its constructor and ruleID; the other actors also
     * set the id field.
     */
    private static ActorNode createAction(String scenarioID, MsgScenarioList.ScenarioAction m) {
		ActorNode ret = null;
		// action type 0 = email, 1 = message board, 2 = arrow board, 3 = speed limit, 4 = partner feed
		if (m.type == 0) {
			EmailActorNode n = new EmailActorNode(m.id);
			n.ruleID = m.id;
			n.scenarioID = scenarioID;
			n.address = m.target;
			n.subject = m.subject;
			n.body = m.message;
			ret = n;
		} else if (m.type == 1) {
			MessageBoardActorNode n = new MessageBoardActorNode(m.id);
			n.scenarioID = scenarioID;
			n.id = m.id;
			n.targetID = m.target;
			n.targetName = m.targetName;
			n.userMessage = m.message;
			ret = n;
		} else if (m.type == 2) {
			ArrowBoardActorNode n = new ArrowBoardActorNode(m.id);
			n.scenarioID = scenarioID;
			n.id = m.id;
			n.targetID = m.target;
			n.targetName = m.targetName;
			n.pattern = m.pattern;
			ret = n;
		} else if (m.type == 3) {
			SpeedLimitActorNode n = new SpeedLimitActorNode(m.id);
			n.scenarioID = scenarioID;
			n.id = m.id;
			n.targetID = m.target;
			n.targetName = m.targetName;
			n.speed = m.speed;
			ret = n;
		} else if (m.type == 4) {
			PartnerFeedActorNode n = new PartnerFeedActorNode(m.id);
			n.scenarioID = scenarioID;
			n.id = m.id;
			n.targetID = m.target;
			n.targetName = m.targetName;
			n.incidentType = m.incidentType;
			n.userMessage = m.message;
			ret = n;
		} else {
            Log.error(LOG_ID, "Unknown action type %d", m.type);
		}
		return ret;
	}
}
