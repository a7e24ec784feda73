package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;

/**
 * The data a foreign sensor's external service reports for the unit: its engine hours
 * (negative when not known) and its status codes (e.g. "moving", "voltage").
 */
public class MsgForeignSensorData {

	public double hours = -1;
	public ArrayList<String> statuses = new ArrayList<String>();
}
