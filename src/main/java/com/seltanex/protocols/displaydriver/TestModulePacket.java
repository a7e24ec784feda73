/*
 * Carries a row, a column and a pattern, one unsigned byte each, as display-driver packet type 10.
 * The stream constructor reads the three bytes after the type byte in that order, and writePacket
 * writes them in the same order. The setters let a caller build or change a packet field by field
 * before writing it.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TestModulePacket extends DisplayDriverPacket {

	public static final int	PACKET_TYPE	= 10;

	int row;
	int column;
	int pattern;

	public TestModulePacket(DataInputStream in) throws IOException {
		byte[] data = new byte[3];
		// Each field is read unsigned, so values come back as 0 to 255.
		row = in.readUnsignedByte();
		column = in.readUnsignedByte();
		pattern = in.readUnsignedByte();
	}

	public TestModulePacket(int row, int column, int pattern) {
		this.row = row;
		this.column = column;
		this.pattern = pattern;
	}

	/**
	 * Leaves row, column and pattern at 0 until the setters change them.
	 */
	public TestModulePacket() {
		
	}
	
	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getPattern() {
		return pattern;
	}

	public void setPattern(int pattern) {
		this.pattern = pattern;
	}

	@Override
	public void write(DataOutputStream out, int dataSourceVersion) throws IOException {
		writePacket(out, dataSourceVersion, row, column, pattern);
	}

	/**
	 * writeByte keeps only the low eight bits, so a value above 255 does not survive the round
	 * trip: 260 is read back as 4. The version argument does not change the layout.
	 */
	public static void writePacket(DataOutputStream out, int version, int row, int column, int pattern) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(row);
		out.writeByte(column);
		out.writeByte(pattern);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler h) {
		h.testModulePacket(this);
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof TestModulePacket)) {
			return false;
		}
		
		TestModulePacket o = (TestModulePacket) o1;
		
		return (o.column == this.column && o.row == this.row && o.pattern == this.pattern);		
	}

	public String toString() {
		return "{ row " + row + " column " + column + " pattern " + pattern + "}";
	}
}
