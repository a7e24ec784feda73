/*
 * Describes a display's size, frame timing and colour depth on the display driver protocol. The
 * layout is the type byte, then three unsigned 16-bit fields and two unsigned 8-bit fields. The
 * stream constructor reads them in the same order that writePacket writes them. equals and
 * toString both use all five fields.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CapabilitiesPacket extends DisplayDriverPacket
{


	public static final int PACKET_TYPE = 0x03;

	// 16-bit width in pixels
	public final int boardWidth;

	// 16-bit height in pixels
	public final int boardHeight;

	// 16-bit ms/frame.
	public final int frameDelay;

	// 8-bit bits per pixel
	public final int bitsPerPixel;

	// 8-bit bits per color
	public final int bitsPerColor;


	/**
	 * The type byte has already been consumed by DisplayDriverProtocol.readPacket, so reading
	 * starts at boardWidth.
	 */
	public CapabilitiesPacket(DataInputStream in) throws IOException
	{
		boardWidth = in.readUnsignedShort();
		boardHeight = in.readUnsignedShort();
		frameDelay = in.readUnsignedShort();
		bitsPerPixel = in.readUnsignedByte();
		bitsPerColor = in.readUnsignedByte();
	}


	public CapabilitiesPacket(int width, int height, int frameDelay, int bitsPerPixel, int bitsPerColor)
	{
		this.boardWidth = width;
		this.boardHeight = height;
		this.frameDelay = frameDelay;
		this.bitsPerPixel = bitsPerPixel;
		this.bitsPerColor = bitsPerColor;
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
	}


	/**
	 * writeShort and writeByte keep only the low bits. A width of 70000 goes out as 4464 (70000 -
	 * 65536), and bitsPerPixel 300 goes out as 44.
	 */
	public static void writePacket(DataOutputStream out, int version, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeShort(boardWidth);
		out.writeShort(boardHeight);
		out.writeShort(frameDelay);
		out.writeByte(bitsPerPixel);
		out.writeByte(bitsPerColor);
	}


	@Override
	public int packetType()
	{
		return PACKET_TYPE;
	}


	@Override
	public void runHandler(PacketHandler packetHandler)
	{
		packetHandler.capabilitiesPacket(this);
	}


	@Override
	public String toString()
	{
		// The fields appear in wire order: width, height, frameDelay, bitsPerPixel, bitsPerColor.
		return "{" + boardWidth + ", " + boardHeight + ", " + frameDelay + ", " + bitsPerPixel + ", " + bitsPerColor + "}";
	}


	@Override
	public boolean equals(Object obj)
	{

		if(!(obj instanceof CapabilitiesPacket)) return false;

		CapabilitiesPacket o = (CapabilitiesPacket) obj;

		// Two packets are equal only when all five fields match. A null argument fails the
		// instanceof test and returns false.
		if(boardWidth == o.boardWidth && boardHeight == o.boardHeight && frameDelay == o.frameDelay && bitsPerPixel == o.bitsPerPixel && bitsPerColor == o.bitsPerColor)
			return true;
		else
			return false;

	}

}
