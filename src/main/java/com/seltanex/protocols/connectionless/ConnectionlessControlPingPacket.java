/*
 * Builds and parses the three-byte ping control packet: byte 0 is the type value 1, and bytes 1–2
 * hold a 16-bit ping ID written through Utilities with its flag set to true. getControlPacket
 * ignores its cipher and MAC arguments, so this class returns the bytes exactly as laid out.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class ConnectionlessControlPingPacket extends ConnectionlessControlPacket
{
	public static final int PACKET_ID = 1;
	
	int pingID;
	
	public ConnectionlessControlPingPacket(byte[] packet)
	{
		// Reads only bytes 1 and 2, and byte 0, the type byte, is not checked here.
		pingID = Utilities.parseShort(packet, 1, true);
	}

	public ConnectionlessControlPingPacket(int pingID)
	{
		this.pingID = pingID;
	}	

	@Override
	public int getPacketID()
	{
		return PACKET_ID;
	}


	@Override
	public byte[] getControlPacket(Cipher cipher, Md5Hmac mac) throws IllegalBlockSizeException, BadPaddingException
	{
		byte[] packet = new byte[3];
		packet[0] = PACKET_ID;
		// The cast keeps only the low 16 bits, so a pingID of 70000 is written as 4464.
		Utilities.storeShort(packet, 1, true, (short)pingID);
		
		return packet;
	}
}
