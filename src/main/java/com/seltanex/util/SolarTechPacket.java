package com.seltanex.util;

public class SolarTechPacket {
	/**
	 * Framing scheme: a start byte begins a packet; start or escape bytes in the payload become
	 * ESCAPE followed by 1 or 2, so the start byte never appears inside. Example: payload {0x9A}
	 * becomes {0x9A, 0x9B, 0x01}.
	 */
	private static final byte PACKET_START = (byte)0x9A;
	private static final byte ESCAPE = (byte)0x9B;
	private static final byte ESCAPED_START = (byte)1;
	private static final byte ESCAPED_ESCAPE = (byte)2;

	// Builds a packet that begins with PACKET_START and escapes any start or
	// escape bytes in the payload. If hasPacketStart is set, the first byte of
	// the input is taken to be the start byte and is not copied.
	public static byte[] escape(byte[] packet, boolean hasPacketStart) {
		// The first pass sizes the output exactly: one byte for the start byte plus one extra for
		// each escaped byte.
		int count = packet.length;
		if(!hasPacketStart) count++;

		for (int i = (hasPacketStart ? 1 : 0); i < packet.length; i++) {
			if(packet[i] == PACKET_START || packet[i] == ESCAPE) {
				count++;
			} //if
		} //for

		byte[] encoded = new byte[count];
		int pos = 1;
		encoded[0] = PACKET_START;
		for(int i = (hasPacketStart ? 1 : 0); i < packet.length; i++)
		{
			if(packet[i] == PACKET_START) {
				encoded[pos++] = ESCAPE;
				encoded[pos++] = ESCAPED_START;
			} else if(packet[i] == ESCAPE) {
				encoded[pos++] = ESCAPE;
				encoded[pos++] = ESCAPED_ESCAPE;
			} else {
				encoded[pos++] = packet[i];
			} //else
		} //for

		return encoded;
	} //escape
}
