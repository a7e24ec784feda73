package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sensor performance report for sensors between startDate and endDate; the reply maps each sensor
 * to the gaps in its records.
 */
public class MsgReportSensorPerformance extends SolarNetControlMessage {

	public final static int ID = 52;

	public boolean query;
	public String[] units;
	public long startDate;
	public long endDate;
	public HashMap<String, ArrayList<SensorReport>> map;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.reportSensorPerformance(this);
	}

	/**
	 * One gap in a sensor's records.
	 */
	public static class SensorReport {
		public String unit;
		public long time;
		public long disconnectLength;
	}
}
