package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoFontsDescriptionRequestPacket extends InfoPacket {

	/** Unsigned byte */
	public static final int PACKET_TYPE1 = 0x16;
	/** Unsigned byte */
	public static final int PACKET_TYPE2 = 0x1E;
	
	private final boolean ntcip;

	public InfoFontsDescriptionRequestPacket(boolean ntcip) {
		this.ntcip = ntcip;
	}

	/**
	 * This request has no body. Whether it asks for NTCIP fonts is passed in, not read from in.
	 */
	public InfoFontsDescriptionRequestPacket(DataInput in, boolean ntcip) throws IOException {
		this.ntcip = ntcip;
	}

	/**
	 * Does this packet request information about NTCIP font descriptions or
	 * descriptions of my (or some other) font set?
	 */
	public boolean requestIsForNtcipFonts() {
		return ntcip;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, ntcip);
	}

	public static void writePacket(DataOutput out, int version, final boolean ntcip) throws IOException {
		switch(version) {
			// Versions 0 and 1 know only PACKET_TYPE1, so for them an NTCIP request goes out as a
			// font set request.
			case 0:
			case 1:
				out.writeByte(PACKET_TYPE1);
				break;
			default:
				if (ntcip) {
					// Request for NTCIP font descriptions
					out.writeByte(PACKET_TYPE2);
				} else {
					// Request for font set descriptions
					out.writeByte(PACKET_TYPE1);
				}
				break;
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fontsDescriptionRequestPacket(this);
	}
	
	@Override
	public String toString() {
		return "{InfoFontsDescriptionRequestPacket:"+this.ntcip+"}"; 
	}

	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFontsDescriptionRequestPacket)) {
			return false;
		}
		InfoFontsDescriptionRequestPacket o = (InfoFontsDescriptionRequestPacket) o1;
		return ntcip == o.ntcip;
	}
}
