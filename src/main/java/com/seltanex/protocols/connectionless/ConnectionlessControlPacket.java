package com.seltanex.protocols.connectionless;

import com.seltanex.util.Md5Hmac;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public abstract class ConnectionlessControlPacket
{
	public abstract int getPacketID();

	/**
	 * The payload of the control packet, type byte first. A packet that signs itself uses mac
	 * when it is not null.
	 */
	public abstract byte[] getControlPacket(Cipher cipher, Md5Hmac mac) throws IllegalBlockSizeException, BadPaddingException;
	
	/**
	 * The first byte selects the packet type, read unsigned so values 0-255 map directly; an empty
	 * array throws ArrayIndexOutOfBoundsException rather than IOException.
	 */
	public static ConnectionlessControlPacket readPacket(byte[] packet) throws IOException
	{
		switch(packet[0]&0xFF)
		{
		case 0: // resync packet
			return new ConnectionlessControlResyncPacket(packet);
		default:
			throw new IOException("Unrecognized packet type "+(packet[0]&0xFF));
		}
	}
}
