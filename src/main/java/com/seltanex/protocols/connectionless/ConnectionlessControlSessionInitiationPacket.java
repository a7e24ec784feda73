/*
 * Builds and parses the five-byte session initiation control packet: byte 0 is the type value 3,
 * followed by the session ID as a 32-bit integer at offset 1, written through Utilities with its
 * flag set to true. The cipher and MAC are unused, so the bytes are returned exactly as laid out.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class ConnectionlessControlSessionInitiationPacket extends ConnectionlessControlPacket
{
	public static final int PACKET_ID = 3;
	
	int sessionID;
	
	public ConnectionlessControlSessionInitiationPacket(byte[] packet)
	{
		// Reads bytes 1–4 and does not check the type in byte 0.
		sessionID = Utilities.parseInt(packet, 1, true);
	}

	public ConnectionlessControlSessionInitiationPacket(int sessionID)
	{
		this.sessionID = sessionID;
	}	

	@Override
	public int getPacketID()
	{
		return PACKET_ID;
	}


	@Override
	public byte[] getControlPacket(Cipher cipher, Md5Hmac mac) throws IllegalBlockSizeException, BadPaddingException
	{
		byte[] packet = new byte[5];
		packet[0] = PACKET_ID;
		// All 32 bits are stored, so unlike the ping ID nothing is truncated.
		Utilities.storeInt(packet, 1, true, sessionID);
		
		return packet;
	}
}
