/*
 * Carries one on/off flag as display-driver packet type 6. The reading constructor takes the flag
 * from the stream after the type byte, and write sends the type byte and then the flag. runHandler
 * passes the packet to signShutdownPacket.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SignShutdownPacket extends DisplayDriverPacket {

	public final static int				PACKET_TYPE 				= 6;     // 8 bits.

	private final boolean				on;

	public SignShutdownPacket(DataInputStream in) throws IOException {
		// readBoolean treats any nonzero byte as true, so only a zero byte reads as false.
		on = in.readBoolean();
	}

	public SignShutdownPacket(boolean on) {
		this.on = on;
	}
	
	public boolean on() {
		return on;
	}

	@Override
	public void write(DataOutputStream out, int dataSourceVersion) throws IOException {
		writePacket(out, dataSourceVersion, on);
	}

	/**
	 * The version argument is ignored: every version gets the same two bytes, the type and then 1
	 * or 0 for the flag.
	 */
	public static void writePacket(DataOutputStream out, int version, boolean on) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(on);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	
	@Override
	public void runHandler(PacketHandler h) {
		h.signShutdownPacket(this);
	}

	public String toString() {
		return "{" + on +"}";
	}
	
	public boolean equals(Object o1)
	{
		if (!(o1 instanceof SignShutdownPacket))
			return false;
		
		SignShutdownPacket o = (SignShutdownPacket)o1;
		
		return on == o.on;
	}

}
