/*
 * Carries a single status code as display-driver packet type 8, read after the type byte and
 * handed to the handler's signStatusPacket.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SignStatusPacket extends DisplayDriverPacket {
	
	public final static int PACKET_TYPE = 8;
	
	private final int code;

	public SignStatusPacket(DataInputStream in) throws IOException {
		// The byte is read unsigned, so the code is always 0 to 255.
		code = in.readUnsignedByte();
	}

	public SignStatusPacket(int code) {
		this.code = code;
	}
	
	public int code() {
		return code;
	}

	@Override
	public void write(DataOutputStream out, int dataSourceVersion) throws IOException {
		writePacket(out, dataSourceVersion, code);
	}

	public static void writePacket(DataOutputStream out, int version, int code) throws IOException {
		// The switch has only a default branch, so every version writes the same layout: the type
		// byte, then the low eight bits of the code. A code of 300 goes out as 300 & 0xFF = 44 and
		// reads back as 44.
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeByte(code & 0xFF);
		}
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	
	@Override
	public void runHandler(PacketHandler h) {
		h.signStatusPacket(this);
	}

	public String toString() {
		return "{" + code + "}";
	}

	public boolean equals(Object o1) {
		if(!(o1 instanceof SignStatusPacket)) return false;
		
		SignStatusPacket o = (SignStatusPacket) o1;
		
		return code == o.code;
	}
}
