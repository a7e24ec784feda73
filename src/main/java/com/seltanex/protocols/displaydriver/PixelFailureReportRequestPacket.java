/*
 * Asks the display for a pixel failure report, optionally running a test first; the packet is type
 * byte 11 followed by one flag byte.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PixelFailureReportRequestPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 11;

	public final boolean initiateTest;
	private         boolean initiatedTest;

	/**
	 * The caller has already consumed the type byte; only the value 1 gives true, and 0 or any
	 * other byte gives false.
	 */
	public PixelFailureReportRequestPacket(DataInputStream in) throws IOException {
		int test = in.readByte();
		initiateTest = (test == 1) ? true : false;
	}

	public PixelFailureReportRequestPacket(boolean initiateTest) {
		this.initiateTest = initiateTest;
	}

	@Override
	public void write(DataOutputStream out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, initiateTest);
	}

	public static void writePacket(DataOutputStream out, int protocolVersion, boolean initiateTest) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(initiateTest ? 1 : 0);
	}

	@Override
	public int packetType() {
	    return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
	    packetHandler.pixelFailureReportRequestPacket(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PixelFailureReportRequestPacket)) { return false; }
		PixelFailureReportRequestPacket o = (PixelFailureReportRequestPacket)obj;
		// Equality rests on initiateTest alone.
		return o.initiateTest == initiateTest;
	}

	@Override
	public String toString()
	{
		return "{PixelFailureReportRequestPacket, initiateTest: "+initiateTest+"}";
	}

}
