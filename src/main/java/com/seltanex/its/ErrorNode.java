package com.seltanex.its;

import java.util.HashSet;

/**
 * Error nodes can report the health of a sensor.
 * Sensors can be provided to the error node and then the error node can look at the health of these sensors.
 * If the sensors health is any flavor of bad then this can be reported to an actor.
 */
public class ErrorNode extends ScenarioNode
{
    HashSet<String> sensorIDs;
    ActorNode[] actions;


    /**
     * Matches by the node's source ID. Throws NullPointerException if sensorIDs has not been set.
     */
    public boolean handles(SensorNode node)
    {
        return sensorIDs.contains(node.getSourceID());
    }
}
