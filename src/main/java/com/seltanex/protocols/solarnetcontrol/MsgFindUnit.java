package com.seltanex.protocols.solarnetcontrol;

/**
 * The search keys are ipAddress, solarcommID, factorySerialNumber and meid. Matches come back in
 * results.
 */
public class MsgFindUnit extends SolarNetControlMessage {

	public final static int ID = 30;
	public String 			ipAddress;
	public String 			solarcommID;
	public String 			factorySerialNumber;
	public String 			meid;
	public String			results[];
	
	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.findUnit(this);
	}
		
}
