package com.seltanex.its;

import java.util.HashSet;

/**
 * A type of node for describing errors executing this part of the ITS.
 *
 *
 */
public class ErrorNode extends ScenarioNode {

    /**
     * The IDs of the sensors to which this error is related.
     */
    HashSet<String> sensorIDs;

    /**
     * The actions that should be performed when this error is seen.
     */
    ActorNode[] actions;

    /**
     * Tells whether this error applies to a particular node.
     *
     * @param node instance of sensor node to be checked against the dependencies of this error node
     * @return true if the node is one of the dependencies of the error node.
     */
    public boolean handles(SensorNode node) {
        // Matches on the sensor's source ID; a null sensorIDs set throws here.
        return sensorIDs.contains(node.getSourceID());
    }

}
