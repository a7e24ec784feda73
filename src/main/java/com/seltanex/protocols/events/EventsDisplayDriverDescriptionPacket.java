package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**	This class represents a packet which gives a description of a display driver. */
public class EventsDisplayDriverDescriptionPacket implements EventsPacket {

	/**	This is the ID for this packet. This ID is written before the request in the packet itself. */
	public static final int PACKET_TYPE = 7;

	int boardWidth, boardHeight;
	int bitsPerPixel;
	int bitsPerColor;

	public EventsDisplayDriverDescriptionPacket(int width, int height, int bpp, int bpc) {
		boardWidth = width;
		boardHeight = height;
		bitsPerPixel = bpp;
		bitsPerColor = bpc;
	}

	/** This constructor is used to read a data packet from an IO stream. It skips the init byte because this would alter the state of
		the stream (skip calls to this constructor) causing subsequent packets to be read incorrectly. */
	public EventsDisplayDriverDescriptionPacket(DataInput in) throws IOException {
		// Width and height are read as unsigned shorts (0 to 65535) and the bit depths as unsigned
		// bytes (0 to 255).
		boardWidth = in.readUnsignedShort();
		boardHeight = in.readUnsignedShort();
		bitsPerPixel = in.readUnsignedByte();
		bitsPerColor = in.readUnsignedByte();
	}

	public int getBoardWidth() {
		return boardWidth;
	}

	public int getBoardHeight() {
		return boardHeight;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public int getBitsPerColor() {
		return bitsPerColor;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, boardWidth, boardHeight, bitsPerPixel, bitsPerColor);
	}

	/**	This method writes a packet to a given {@link DataOutput} at a given protocol version.
		Nothing is written for versions other than 0. */
	public static void writePacket(DataOutput out, int version, int boardWidth, int boardHeight, int bitsPerPixel, int bitsPerColor) throws IOException {
		// At version 0 the packet type is written, then width and height as two bytes each and the
		// bit depths as one byte each. At any other version nothing is written, not even the type
		// byte.
		switch (version) {
			case 0:
				out.writeByte(PACKET_TYPE);
				// Only the low 16 bits of width and height survive the round trip; bit depths keep
				// their low 8 bits.
				out.writeShort(boardWidth);
				out.writeShort(boardHeight);
				out.writeByte(bitsPerPixel);
				out.writeByte(bitsPerColor);
				break;
			default:
				break;
		}
	}

	@Override
	public void runHandler(EventsPacketHandler h) {
		h.displayDriverDescriptionPacket(this);
	}

	@Override
	public int compareTo(EventsPacket o) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventsDisplayDriverDescriptionPacket)) return false;
		EventsDisplayDriverDescriptionPacket o = (EventsDisplayDriverDescriptionPacket) obj;
		return bitsPerColor == o.bitsPerColor &&
			bitsPerPixel == o.bitsPerPixel &&
			boardHeight == o.boardHeight &&
			boardWidth == o.boardWidth;
	}

	@Override
	public String toString() {
		return "{boardWidth, boardHeight, bitsPerPixel, bitsPerColor:"
				+ " " + boardWidth
				+ ", " + boardHeight
				+ ", " + bitsPerPixel
				+ ", " + bitsPerColor +"}";
	}

}
