/*
 * Describes a display's size, frame delay and color depth as packet type 3: width, height and
 * frame delay as unsigned 16-bit values, then bits per pixel and bits per color as one unsigned
 * byte each, 8 body bytes in all. The stream constructor and writePacket handle the fields in the
 * same order, so both must change together.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CapabilitiesPacket extends DisplayDriverPacket {
	
	public static final int PACKET_TYPE = 3;

	public final int boardWidth;
	public final int boardHeight;
	public final int frameDelay;
	public final int bitsPerPixel;
	public final int bitsPerColor;
	
	public CapabilitiesPacket(DataInputStream in) throws IOException {
		boardWidth = in.readUnsignedShort();
		boardHeight = in.readUnsignedShort();
		frameDelay = in.readUnsignedShort();
		bitsPerPixel = in.readUnsignedByte();
		bitsPerColor = in.readUnsignedByte();
	}

	public CapabilitiesPacket(int width, int height, int frameDelay, int bitsPerPixel, int bitsPerColor) {
		this.boardWidth = width;
		this.boardHeight = height;
		this.frameDelay = frameDelay;
		this.bitsPerPixel = bitsPerPixel;
		this.bitsPerColor = bitsPerColor;
	}

	@Override
	public void write(DataOutputStream out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
	}


	/**
	 * writeShort and writeByte keep only the low bits, so values must fit 0..65535 and 0..255 to
	 * read back unchanged; a width of 70000, for example, arrives as 4464.
	 */
	public static void writePacket(DataOutputStream out, int protocolVersion, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeShort(boardWidth);
		out.writeShort(boardHeight);
		out.writeShort(frameDelay);
		out.writeByte(bitsPerPixel);
		out.writeByte(bitsPerColor);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.capabilitiesPacket(this);
	}
	
	@Override
	public String toString() {
		return "{"+boardWidth+", "+boardHeight+", "+frameDelay+", "+bitsPerPixel+", "+bitsPerColor+"}";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CapabilitiesPacket)) {
			return false;
		}
		CapabilitiesPacket o = (CapabilitiesPacket)obj;
		return (boardWidth == o.boardWidth) && (boardHeight == o.boardHeight) && (frameDelay == o.frameDelay) && (bitsPerPixel ==  o.bitsPerPixel) && (bitsPerColor ==  o.bitsPerColor);
	}
}
