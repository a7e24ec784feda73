/*
 * Turns a scenario message into an executable tree of nodes. getNodes walks each rule, building
 * one data-provider node per condition through createSource and getSensorNode, wrapping each in a
 * range condition and joining them with AND or OR. It then attaches action nodes from createAction
 * and error handlers keyed by source ID, and collects the rules under a ScenarioNodeRoot.
 * Unsupported source, filter or action types are logged and yield null.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.solarnet.Organization;

import java.util.ArrayList;
import java.util.HashSet;

import org.bson.types.ObjectId;

public abstract class ScenarioNode {

    private static final String LOG_ID = "ScenarioNode";
    
    public ObjectId id;
    
    String scenarioID;

    String ruleID;
    
    /**
     * Reports a conflict when rawValue equals some condition's min that also appears as a max
     * anywhere in the scenario; a condition with max 50 and another with min 50 give true for
     * rawValue 50 and false for 40. contains uses Double.equals, while the rawValue check unboxes
     * to a numeric comparison.
     */
    public static boolean conflictExists(MsgScenarioList.ScenarioMsg msg, double rawValue) {
	ArrayList<Double> mins = new ArrayList<>();
	ArrayList<Double> maxs = new ArrayList<>();
	for (MsgScenarioList.ScenarioRule rule : msg.rules) {
	    for (MsgScenarioList.ScenarioCondition c : rule.sources) {
		mins.add(c.min);
		maxs.add(c.max);
	    }
	}
	for (Double d : mins) {
	    if (maxs.contains(d) && d == rawValue) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Yields the scenario's currentPrecedence only when rawValue is a shared min/max boundary, and
     * -1 otherwise.
     */
    public static int getCurrentPrecedence(MsgScenarioList.ScenarioMsg msg, double rawValue) {
	if (conflictExists(msg, rawValue)) {
	    return msg.currentPrecedence;
	}
	return -1;
    }

    public static ScenarioNodeRoot getNodes(Organization org, MsgScenarioList.ScenarioMsg msg) {
	ArrayList<ScenarioNodeRule> rules = new ArrayList<>();
	for (MsgScenarioList.ScenarioRule rule : msg.rules) {
	    ArrayList<BooleanNode> source_conditions = new ArrayList<>();
	    for (MsgScenarioList.ScenarioCondition condition : rule.sources) {
		DataProviderNode n = createSource(msg.scenarioID, condition);
		// Each bound is resolved with the precedence computed for that same bound value, so the
		// min and max of one condition can receive different precedences.
		ConditionNodeRange c = new ConditionNodeRange(n, condition.getMin(getCurrentPrecedence(msg, condition.min)), condition.getMax(getCurrentPrecedence(msg, condition.max)));
		source_conditions.add(c);
	    }
	    BooleanNode root_condition = rule.and ? new NotificationConditionAnd(source_conditions) : new NotificationConditionOr(source_conditions);
	    ArrayList<ActorNode> actions = new ArrayList<>();
	    for (MsgScenarioList.ScenarioAction action : rule.actions) {
		actions.add(createAction(msg.scenarioID, action));
	    }
	    ArrayList<ErrorNode> errors = new ArrayList<>();
	    // errorActions may be absent; each handler gathers its source IDs into a set, so
	    // duplicates collapse, and pairs them with its own actions.
	    if (rule.errorActions != null) {
		for (MsgScenarioList.ScenarioError err : rule.errorActions) {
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
	ScenarioNodeRoot root = new ScenarioNodeRoot(rules.toArray(ScenarioNodeRule.NULL_ARRAY));
        root.scenarioID = msg.scenarioID;
        root.active = msg.active;
	root.organization = org;
	return root;
    }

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
	if (sensor instanceof SensorNode) {
	    ((SensorNode)sensor).id = m.id;
	}
	FunctionNode filter = null;
	// filter type 0 means no filter, 1 is a temporal average
	if (m.filter != null && m.filter.type != 0) {
	    if (m.filter.type == 1) {
		// The parameter is truncated to int, so 2.9 becomes 2; the filter takes over the
		// condition's id and scenario and is returned in place of the raw sensor.
		FunctionNodeTemporalAverage f = new FunctionNodeTemporalAverage(sensor, (int)m.filter.param);
		filter = f;
	    } else {
		Log.error(LOG_ID, "Unrecognized filter %d", m.filter.type);
	    }
	}
	if (filter != null) {
	    filter.scenarioID = scenarioID;
	    filter.id = m.id;
	}
	return filter != null ? filter : sensor;
    }

    /**
     * Maps a numeric source type to a node: the listed radar types also carry the lane, type 5
     * builds a travel-time node, and types 1, 2, 4 or any unlisted value such as 3 are logged and
     * return null.
     */
    private static DataProviderNode getSensorNode(int type, final String conditionID, final String sourceID, int lane) {
	DataProviderNode sensor = null;
	// readings served by radar sensors
	if(type == 0 ||
	   type == 6 ||
	   type == 7 ||
	   type == 8 ||
	   type == 11 ||
	   type == 12 ||
	   type == 13 ||
	   type == 14 ||
	   type == 10 ||
	   type == 9) {
	    sensor = new SensorNodeRadar(conditionID, sourceID, type, lane);
	}
	else if (type == 2) {
	    Log.error(LOG_ID, "Source type %d is not yet supported.", type);
	}
	else if (type == 1) {
	    Log.error(LOG_ID, "Source type %d is not yet supported.", type);
	}
	else if (type == 4) {
	    Log.error(LOG_ID, "Source type %d is not yet supported.", type);
	}
	else if (type == 5) {
	    sensor = new SensorNodeBluetoothTravelTime(conditionID, sourceID);
	}
	// computed sources combine the readings of other sensors
	else if (type == 128 || type == 129 || type == 130) {
	    // Computed types look up the stored sensor by sourceID and recurse into each of its listed
	    // sources with that source's own type and id, keeping the condition ID and lane; 128 and
	    // 130 combine by maximum, 129 by minimum.
	    SmartzoneSensor ssr = SmartzoneSensor.getSensor(sourceID);
	    ArrayList<DataProviderNode> sources = new ArrayList<>();
	    for(String id : ssr.source.sourceIDs) {
		SmartzoneSensor source_ssr = SmartzoneSensor.getSensor(id);
		DataProviderNode sn = getSensorNode(source_ssr.type, conditionID, source_ssr.source.id, lane);
		sources.add(sn);
	    }
	    if (type == 128 ) {
		sensor = new FunctionNodeMax(sources);
	    }
	    if (type == 129 ) {
		sensor = new FunctionNodeMin(sources);
	    }
	    if (type == 130 ) {
		sensor = new FunctionNodeMax(sources);
	    }
	} else {
	    Log.error(LOG_ID, "Unrecognized Source type %d", type);
	}
	return sensor;
    }

    /**
     * Action types: 0 email, 1 message board, 2 arrow board, 3 speed limit; the email node stores
     * m.id as ruleID, the others as id, and unknown types are logged and return null.
     */
    private static ActorNode createAction(String scenarioID, MsgScenarioList.ScenarioAction m) {
	ActorNode ret = null;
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
	} else {
	    Log.error(LOG_ID, "Unknown action type %d", m.type);
	}
	return ret;
    }
}
