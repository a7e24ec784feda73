/*
 * Carries a display's pixel failure report: whether a test was initiated, single failed pixels,
 * and rectangles of disabled modules. Both constructors keep the raw arrays as read or given, then
 * expand them once into reports, where every rectangle pixel becomes its own Report after the
 * individual ones. write sends only the raw arrays, so the expanded list never goes on the wire.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PixelFailureReportPacket extends DisplayDriverPacket {

	public static final int PACKET_TYPE = 12;

	/**
	 * A cause byte may combine several flags, e.g. FLAG_STUCK_ON | FLAG_MECHANICAL is 0b00001001.
	 */
	public static final int FLAG_STUCK_ON         = 0b00000001;
	public static final int FLAG_COLOR_ERROR      = 0b00000010;
	public static final int FLAG_UNKNOWN          = 0b00000100;
	public static final int FLAG_MECHANICAL       = 0b00001000;
	public static final int FLAG_STUCK_OFF        = 0b00010000;
	public static final int FLAG_PARTIAL_FAILURE  = 0b00100000;

	public final boolean  initiatedTest;
	/**
	 * Built once at construction, so later edits to the raw arrays are not reflected; with no
	 * rectangles it is the very same array as raw_reports.
	 */
	public final  Report[]    reports; // individual failures plus every pixel of the rectangles
	private final Report[]    raw_reports; // individual pixels that failed
	private final Rectangle[] raw_rectangles; // rectangles of disabled modules

	/**
	 * Reads the body after the caller has consumed type byte 12: a flag byte (only 1 is true), an
	 * unsigned 16-bit count of 5-byte reports, then an unsigned 8-bit count of 7-byte rectangles.
	 */
	public PixelFailureReportPacket(DataInputStream in) throws IOException {
		initiatedTest = in.readByte() == 1;

		int count = in.readUnsignedShort();
		raw_reports = new Report[count];
		for (int i = 0; i < count; i++) {
			raw_reports[i] = new Report(in);
		}

		int r_count = in.readUnsignedByte();
		raw_rectangles = new Rectangle[r_count];
		for(int i=0;i<r_count;i++) { raw_rectangles[i] = new Rectangle(in); }

		reports = generate_full_report(raw_reports, raw_rectangles);
	}

	/**
	 * @param initiatedTest
	 * @param reports
	 * @param rectangles includes modules that have been jumpered out
	 */
	public PixelFailureReportPacket(boolean initiatedTest, Report[] reports, Rectangle[] rectangles) {
		// Both arrays must be non-null because generate_full_report reads rectangles.length; they
		// are stored as given, not copied.
		this.initiatedTest = initiatedTest;
		this.raw_reports = reports;
		raw_rectangles = rectangles;
		this.reports = generate_full_report(raw_reports, raw_rectangles);
	}

	/**
	 * These return the stored arrays themselves, so changing their elements changes what write
	 * sends.
	 */
	public Report     [] getFailedPixels()     {  return raw_reports;     }
	public Rectangle  [] getJumperedOutRegions() { return raw_rectangles;  }

	/**
	 * Finds the module numbers of the jumpered-out regions.
	 * @param moduleWidth
	 * @param moduleHeight
	 * @param modulesPerRow
	 * @return module list in row-major order
	 */
	public int [] getJumperedModules(int moduleWidth, int moduleHeight, int modulesPerRow) {
		// Only each rectangle's top-left corner is mapped, giving one module number per rectangle.
		// With 16x8 modules and 10 per row, a rectangle at (32,16) gives row 2, column 2, module
		// 22. The early return skips the divisions; otherwise moduleWidth and moduleHeight must be
		// non-zero.
		if(raw_rectangles.length == 0) {
			return new int[0];
		}

		ArrayList<Integer> failed_modules = new ArrayList<>();

		for( Rectangle r : raw_rectangles ) {
			int row = r.y / moduleHeight;  // whole numbers only
			int col = r.x / moduleWidth;
			failed_modules.add( row * modulesPerRow + col );
		}

		int [] ret = new int[failed_modules.size()];
		for(int i=0;i<ret.length;i++) {
			ret[i] = failed_modules.get(i);
		}
		return ret;
	}


	/**
	 * Individual reports come first in order, then each rectangle's pixels row by row with that
	 * rectangle's cause bits: 3 reports plus a 2x4 rectangle at (10,20) give 11 entries, the 3
	 * reports then (10,20), (11,20), (10,21) through (11,23).
	 */
	private static Report[] generate_full_report(Report[] reports, Rectangle[] rectangles){
		if(rectangles.length == 0) { return reports;  }  // report is the same, does not need converting

		// add up the number of individual pixel failures
		int total_count = reports.length;
		for(Rectangle r : rectangles) {
			total_count += r.width * r.height;
		}

		Report [] report = new Report[total_count];
		int pos = 0;
		for( Report r : reports ) {
			report[pos++] = r;
		}
		for( Rectangle r : rectangles ) {
			for(int y=0;y<r.height;y++) {
				for(int x=0;x<r.width;x++) {
					report[pos++] = new Report(r.x+x, r.y+y, r.causeBitfield);
				}
			}
		}
		return report;
	}

	@Override
	public void write(DataOutputStream out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, initiatedTest, raw_reports, raw_rectangles);
	}

	/**
	 * writeShort and writeByte keep only the low 16 and 8 bits of the counts, so there must be at
	 * most 65535 reports and 255 rectangles for the counts a reader gets to match the records that
	 * follow.
	 */
	public static void writePacket(DataOutputStream out, int protocolVersion, boolean initiatedTest, Report[] reports, Rectangle [] rectangles) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(initiatedTest ? 1 : 0);
		out.writeShort(reports.length);  // counts total number of pixel failures only, and nothing else
		for( Report r : reports ) {
			r.write(out);
		}
		out.writeByte(rectangles.length);
		for( Rectangle r : rectangles ) {
			r.write(out);
		}
	}

	@Override
	public int packetType() {
	    return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
	    packetHandler.pixelFailureReportPacket(this);
	}

	/*****************************************************************************************************
		Access objects
	*****************************************************************************************************/

	public static class Report {
		public int	x;
		public int	y;
		/**
		 * Stored signed: cause bytes 128..255 read from the stream appear negative here, but write
		 * sends the same bit pattern back.
		 */
		public byte causeBitfield;

		public Report(int x, int y, int bitfield) {
			this.x = x;
			this.y = y;
			this.causeBitfield = (byte) bitfield;
		}

		/**
		 * x and y are unsigned 16-bit values, 0..65535.
		 */
		public Report(DataInput in) throws IOException {
			x = in.readUnsignedShort();
			y = in.readUnsignedShort();
			causeBitfield = (byte)in.readUnsignedByte();
		}

		public void write(DataOutput out) throws IOException {
			out.writeShort(x);
			out.writeShort(y);
			out.writeByte(causeBitfield);
		}

		@Override
		public String toString() {
			return "("+x+","+y+")";
		}

		@Override
		public boolean equals(Object obj) {
			// toString shows only coordinates, yet equality also needs matching cause bits.
			if (!(obj instanceof Report)) { return false; }
			Report o = (Report)obj;
			return o.x == x && o.y == y && o.causeBitfield == causeBitfield;
		}

	}

	public static final Report [] NULL_REPORT_ARRAY = {};

	/** A rectangle region of disabled modules.
	 *  These modules shall not be interpreted in the context of pixel failures.
	 */
	public static class Rectangle {
		public int x, y;
		public int width, height;
		public byte causeBitfield;

		public Rectangle(int x, int y, int width, int height, int bitfield) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.causeBitfield = (byte) bitfield;
		}

		/**
		 * Width and height are single unsigned bytes, so one rectangle spans at most 255x255
		 * pixels.
		 */
		public Rectangle(DataInput in) throws IOException {
			x = in.readUnsignedShort();
			y = in.readUnsignedShort();
			width = in.readUnsignedByte();
			height = in.readUnsignedByte();
			causeBitfield = (byte)in.readUnsignedByte();
		}

		public void write(DataOutput out) throws IOException {
			out.writeShort(x);
			out.writeShort(y);
			out.writeByte(width);
			out.writeByte(height);
			out.writeByte(causeBitfield);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Rectangle)) { return false; }
			Rectangle o = (Rectangle)obj;
			return o.x == x && o.y == y && o.causeBitfield == causeBitfield && o.height == height && o.width == width;
		}

		@Override
		public String toString() {
			return "("+x+","+y+","+width+","+height+")";
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PixelFailureReportPacket)) { return false; }
		PixelFailureReportPacket o = (PixelFailureReportPacket)obj;
		return o.initiatedTest == initiatedTest && Arrays.equals(o.reports, reports) &&
				Arrays.equals(raw_reports, o.raw_reports) && Arrays.equals(raw_rectangles, o.raw_rectangles);
	}

	public String debug() {
		StringBuilder sb = new StringBuilder();
		System.out.println("Individual pixel failures: "+raw_reports.length);
		for(Rectangle r : raw_rectangles) {
			System.out.println("Failed module: "+r);
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return "{PixelFailureReportPacket}";
	}

}
