package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;

/**
 * SolarTrak data of a unit: engine hours and status lines. With query set it is a request.
 */
public class MsgSolarTrakUnitData extends SolarNetControlMessage {

	public final static int ID = 40;

	public String id;
	public boolean query;
	public double engineHours = -1;
	public ArrayList<String> statuses;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.solarTrakUnitData(this);
	}
}
