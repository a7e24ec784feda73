/*
 * Message carrying an organization, a list of strings and an account ID; invoke passes it to the
 * handler's setSubOrganizationRestrictionList.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgSetSubOrganizationRestrictionList extends SolarNetControlMessage {

	public final static int ID = 0x0038;
	
	
	public String organization;
	public String[] list;
	public String accountID;
	
	@Override
	public void invoke(SolarNetControlPacketHandler h)
	{
		h.setSubOrganizationRestrictionList(this);
	}
	

}
