/*
 * Message 19 carries a username, tag and window for a log request to the handler's getLogs method;
 * toString prints null fields as "null".
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgGetLogs extends SolarNetControlMessage {


    public final static int ID = 19;
    public String			username = null;
    public String			tag = null;
    public long				window;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.getLogs(this);
	}
	
    public String toString()
    {
    	return "{" + this.username + ", " + this.tag + ", " + this.window + "}";
    }

}
