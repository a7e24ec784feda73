/*
 * Describes where one string driver sits: its port, its driver type and its rectangle. It reads
 * and writes this as a 10-byte little-endian record, optionally followed by a length-prefixed
 * block of extra data. Objects built from a live driver store type 0 and ask the driver for its
 * type at write time. Objects read from a stream never hold a driver, and their width and height
 * are raised to a per-type minimum.
 */
package com.seltanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StringDriverSetupInfo {
	public final int port;
	/**
	 * Null unless the driver constructor was used; when it is set, write takes the type byte from
	 * it instead of from the type field.
	 */
	public final StringDriver driver;
        public final int type;
	public final int topLeftX;
	public final int topLeftY;
	public final int width;
	public final int height;
        /**
         * Not part of the stream record, so the stream constructor sets it to false.
         */
        public final boolean detectedModules;
	/**
	 * The sign description a next generation string reported when it was detected (see
	 * StringDriverGenThree.getExtraData()), or null.  It is stored after the 10-byte record as a
	 * 16-bit little-endian length and the bytes.
	 */
	public final byte[] extraData;
	/**
	 * Scratch buffer for the record, filled by the stream constructor and rewritten on each write
	 * call.
	 */
	byte[] d = new byte[10];
	
	public StringDriverSetupInfo(int port, int type, int x1, int y1, int w, int h, boolean detectedModules) {
		this(port, type, x1, y1, w, h, detectedModules, null);
	}

	public StringDriverSetupInfo(int port, int type, int x1, int y1, int w, int h, boolean detectedModules, byte[] extraData) {
		this.extraData = extraData;
		this.port = port;
		this.driver = null;
                this.type = type;
		this.topLeftX = x1;
		this.topLeftY = y1;
		this.width = w;
		this.height = h;
                this.detectedModules = detectedModules;
	}
        public StringDriverSetupInfo(int port, StringDriver driver, int x1, int y1, int w, int h, boolean detectedModules) {
		// Only a StringDriverGenThree supplies extra data; for other drivers it stays null, so
		// write emits no length tail.
		this.extraData = (driver instanceof StringDriverGenThree) ? ((StringDriverGenThree)driver).getExtraData() : null;
		this.port = port;
		this.driver = driver;
                this.type = 0;
		this.topLeftX = x1;
		this.topLeftY = y1;
		this.width = w;
		this.height = h;
                this.detectedModules = detectedModules;
	}

	/**
	 * Reads the 10-byte record: byte 0 is the port, byte 1 the type, then x, y, width and height
	 * as 16-bit little-endian values. Reads repeat until all 10 bytes arrive; if the stream ends
	 * first, the rest of the buffer keeps its earlier contents.
	 */
	public StringDriverSetupInfo(InputStream in) throws IOException {
		int filled = 0;
		while (filled < d.length) {
			// A read may return fewer bytes than asked for, so the loop continues until the record
			// is full or the stream ends.
			int r = in.read(d, filled, d.length - filled);
			if (r < 0) break;
			filled += r;
		}
		this.port = (d[0] & 0xff);
		this.type = (d[1] & 0xff);
		System.out.println("port "+port+" is of type "+this.type);
		// Low byte first: bytes 0x34 then 0x12 give 0x1234, which is 4660.
		this.topLeftX = (d[2] & 0xff) | ((d[3] & 0xff) << 8);
		this.topLeftY = (d[4] & 0xff) | ((d[5] & 0xff) << 8);
		int w = (d[6] & 0xff) | ((d[7] & 0xff) << 8);
		int h = (d[8] & 0xff) | ((d[9] & 0xff) << 8);
                // Enforce the minimum module size for each driver type
                if ((this.type == 2) || (this.type == 3) || 
                    (this.type == 12) || (this.type == 13)) {
                    // Each bound only raises a value: for type 2, a stored 5 by 12 becomes 8 by
                    // 12, while larger sizes and unlisted types pass unchanged.
                    w = (w >= 8) ? w : 8;
                    h = (h >= 10) ? h : 10;
                } else if ((this.type == 14) || (this.type == 15) || 
                           (this.type == 17) || (type == 18)) {
                    w = (w >= 6) ? w : 6;
                    h = (h >= 9) ? h : 9;
                } else if (type == 16) {
                    w = (w >= 12) ? w : 12;
                    h = (h >= 9) ? h : 9;
                } else if (type == 6) {
                    w = (w >= 12) ? w : 12;
                    h = (h >= 16) ? h : 16;
                } else if (type == 7) {
                    w = (w >= 16) ? w : 16;
                    h = (h >= 12) ? h : 12;
                } else if (type == 4) {
                    w = (w >= 24) ? w : 24;
                    h = (h >= 32) ? h : 32;
                } else if (type == 5) {
                    w = (w >= 32) ? w : 32;
                    h = (h >= 24) ? h : 24;
                }
		this.width = w;
		this.height = h;
		this.driver = null;
                this.detectedModules = false;
		byte[] len = new byte[2];
		byte[] extra = null;
		// The tail is optional: if a single read does not return both length bytes, extraData
		// stays null.
		if (in.read(len) == 2) {
			int n = (len[0] & 0xff) | ((len[1] & 0xff) << 8);
			extra = new byte[n];
			int got = 0;
			while (got < n) {
				int r = in.read(extra, got, n - got);
				// A block cut short by end of stream is dropped entirely rather than kept partial.
				if (r < 0) { extra = null; break; }
				got += r;
			}
		}
		this.extraData = extra;
	}
	
	public void write(OutputStream out) throws IOException {
		// Casting keeps only the low 8 bits, so port 300 would be written as 44; the coordinates
		// below likewise keep only their low 16 bits.
		d[0] = (byte)port;
		if (this.driver == null) {
                    d[1] = (byte)type;
		} else {
                    d[1] = (byte)(this.driver.getStringDriverType());
		}
		d[2] = (byte)(topLeftX & 0xff);
		d[3] = (byte)((topLeftX >> 8) & 0xff);
		d[4] = (byte)(topLeftY & 0xff);
		d[5] = (byte)((topLeftY >> 8) & 0xff);
		d[6] = (byte)(width & 0xff);
		d[7] = (byte)((width >> 8) & 0xff);
		d[8] = (byte)(height & 0xff);
		d[9] = (byte)((height >> 8) & 0xff);
		out.write(d);
		if (extraData != null) {
			out.write(extraData.length & 0xff);
			out.write((extraData.length >> 8) & 0xff);
			out.write(extraData);
		}
	}
	
}
