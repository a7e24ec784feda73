package com.seltanex.protocols.solarnetcontrol;

/**
 * Creates (create), deletes (delete) or resets (reset) a SmartZone demo organization. The server
 * answers with the same message and a result text; progress reports come with status set.
 */
public class MsgSmartZoneDemo extends SolarNetControlMessage {

	public final static int ID = 43;

	public boolean create;
	public boolean delete;
	public boolean reset;
	public boolean status;
	public String orgName;
	public String orgID;
	public int validDays;
	public String result;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.smartZoneDemo(this);
	}
}
