/*
 * Carries a display intensity value on the display driver protocol. It is written as the type byte
 * and one intensity byte, and read back as an unsigned byte from 0 to 255. Two packets are equal
 * when their intensities match.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DisplayIntensityPacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 0x04;

	private final int     intensity;

	public DisplayIntensityPacket(DataInputStream in) throws IOException
	{
		// The type byte was consumed by readPacket, so only the intensity byte remains.
		intensity = in.readUnsignedByte();
	}
	
	public DisplayIntensityPacket(int intensity)
	{
		this.intensity = intensity;
	}
	
	public int intensity()
	{
		return intensity;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, intensity);
	}


	public static void writePacket(DataOutputStream out, int version, int intensity) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		// Only the low 8 bits are written. An intensity of 300 arrives as 44.
		out.writeByte(intensity);
	}

	@Override
	public int packetType()
	{
		return PACKET_TYPE;
	}


	@Override
	public void runHandler(PacketHandler packetHandler)
	{
		packetHandler.displayIntensityPacket(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		// A null or foreign argument fails the instanceof test and returns false.
		if( ! (obj instanceof DisplayIntensityPacket)) return false;
		
		DisplayIntensityPacket o = (DisplayIntensityPacket) obj;
		
		if(o.intensity == intensity) return true;
		else return false;
	}
	
	@Override
	public String toString()
	{
		return "{ intensity: " + intensity + " }";
	}
}
