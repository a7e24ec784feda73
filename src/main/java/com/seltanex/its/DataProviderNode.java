/*
 * Abstract scenario node that supplies numeric data: a single value or a time-ranged array of
 * values for an execution record, plus its source name, ID and position.
 */
package com.seltanex.its;

import com.seltanex.util.GpsPosition;

public abstract class DataProviderNode extends ScenarioNode
{
    public static final DataProviderNode[] NULL_ARRAY= new DataProviderNode[0];

    public DataProviderNode(){}

    public abstract DoubleResult getValue(ExecutionRecord context);
    public abstract DoubleArrayResult getValues(long starttime, long endtime, ExecutionRecord context);
    public abstract String getSourceName();
    public abstract String getSourceID();
    public abstract GpsPosition getPosition(ExecutionRecord context);

}
