/*
 * Switches the display's test mode on or off, sent as type byte 0x09 and one value byte.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetTestModePacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 0x09;

	boolean on;

	public SetTestModePacket(DataInputStream in) throws IOException {
		int val = in.readUnsignedByte();
		// Only byte 1 means on; 0 and every other value read as off.
		on = val == 1 ? true : false;
	}

	public SetTestModePacket(boolean on) {
		this.on = on;
	}

	public boolean getOn() {return this.on;}
	/**
	 * Unlike most packets here, on can change after construction, and write sends whatever it
	 * holds at that moment.
	 */
	public void setOn(boolean on) {this.on = on;}


	@Override
	public void write(DataOutputStream out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, on);
	}

	public static void writePacket(DataOutputStream out, int protocolVersion, boolean on) throws IOException {
		out.writeByte(PACKET_TYPE);
		if(on) { out.writeByte(1); }
		else   { out.writeByte(0); }
	}

	@Override
	public int packetType() {
	    return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler){
	    packetHandler.setTestModePacket(this);
	}

    @Override
    public String toString()
    {
        return "{"+ on+"}";
    }

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SetTestModePacket)) { return false; }
		SetTestModePacket o = (SetTestModePacket)obj;
		return on == o.on;
	}
}
