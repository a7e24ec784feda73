/*
 * A result carrying one double, a validity flag and any sensors to add to invalidSensors.
 */
package com.seltanex.its;

import java.util.ArrayList;

public class DoubleResult extends Result
{
    public double value;
    
    public DoubleResult(double v)
    {
        value= v;
        valid= true;
    }
    
    public DoubleResult(double v, boolean validity, SensorNode... nodes)
    {
        value= v;
        valid= validity;
        // Called with no nodes, the loop adds nothing and only the validity flag is set.
        for (SensorNode s:nodes) {
            invalidSensors.add(s);
        }
    }


    public DoubleResult(double v, boolean validity, ArrayList<SensorNode> failed_sensors)
    {
        value= v;
        valid= validity;
        // A null list is skipped rather than dereferenced.
        if (failed_sensors!=null) {
            invalidSensors.addAll(failed_sensors);
        }
    }


    public double toDouble()
    {
        return value;
    }
}
