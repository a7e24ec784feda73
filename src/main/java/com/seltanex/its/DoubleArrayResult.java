/*
 * A result carrying an array of doubles, together with a validity flag and the sensors to record
 * as invalid.
 */
package com.seltanex.its;

import java.util.ArrayList;

public class DoubleArrayResult extends Result
{
    public double[] values;

    public DoubleArrayResult(double[] v)
    {
        // Stores the caller's array by reference, so later changes to v show through.
        values= v;
        valid= true;
    }

    public DoubleArrayResult(double[] v, boolean validity, SensorNode... nodes)
    {
        values= v;
        valid= validity;
        for (SensorNode s:nodes) {
            invalidSensors.add(s);
        }
    }


    public DoubleArrayResult(double[] v, boolean validity, ArrayList<SensorNode> failed_sensors)
    {
        values= v;;
        valid= validity;
        if (failed_sensors!=null) {
            invalidSensors.addAll(failed_sensors);
        }
    }
}
