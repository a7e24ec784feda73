/*
 * Message 39 for one sensor's history. A request sets query with sensorID, lane and readingType
 * between startDate and endDate, and dates and values carry the readings. invoke calls
 * handler.sensorHistory.
 */
package com.seltanex.protocols.solarnetcontrol;

/** Request the sensor history data. */
public class MsgSensorHistory extends SolarNetControlMessage {
    public static final int ID = 39;

    public boolean query;
    public long startDate;
    public long endDate;

    public int lane;
    public int readingType;
    public String sensorID;

    public long[] dates;
    public double[] values;

    @Override
    public void invoke(SolarNetControlPacketHandler handler) {
        handler.sensorHistory(this);
    }
}
