/*
 * Holds the packet with ID 2 saying no unit named unitID exists for channelID; readPacket routes
 * it to the pending registration, then to each listener's noSuchUnit.
 */
package com.seltanex.protocols.carrier;

public class CarrierNoSuchUnit
	extends CarrierControlPacket
{
	public static final int	ID			= 2;

	public String			unitID;

	public int				channelID;

	public CarrierNoSuchUnit()
	{
	}

	public CarrierNoSuchUnit(CarrierConnectToUnit msg)
	{
		this.unitID = msg.unitID;
		this.channelID = msg.channelID;
	}

	@Override
	public int getID()
	{
		return ID;
	}

	public void invoke(CarrierControlPacketHandler h)
	{
		h.noSuchUnit(this);
	}
	
	public String toString()
	{
		return "{"+channelID+": "+unitID+"}";
	}
}
