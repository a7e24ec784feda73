/*
 * Moves a named font and its raw bytes: writePacket sends type byte 0x19, the name via writeUTF, a
 * 4-byte size and then the bytes. The DataInput constructor reads the name, the size and exactly
 * size bytes, after the caller has taken the type byte. writeData stores the held bytes in a file.
 */
package com.seltanex.protocols.info;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class InfoFontPacket extends InfoPacket {

	/** Unsigned byte */
	public static final int PACKET_TYPE = 0x19;
	
	String fontName;
	
	int    size;
	
	byte[] fontData; 
	
	public InfoFontPacket(String FontName, int Size, byte[] FontData) {
		fontName = FontName;
		size = Size;
		fontData = FontData;
	}
	
	public InfoFontPacket(DataInput in) throws IOException {
		fontName = in.readUTF();
		size = in.readInt();
		fontData = readFontData(in, size);
	}

	/**
	 * Negative sizes are rejected before any allocation. Up to 64 KiB is read with one readFully;
	 * larger sizes are copied through a 64 KiB buffer, so 150000 bytes arrive as 65536, 65536 and
	 * 18928.
	 */
	private static byte[] readFontData(DataInput in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid font data size: " + size);
		}
		final int chunk = 65536;
		if (size <= chunk) {
			final byte[] b = new byte[size];
			in.readFully(b);
			return b;
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
		final byte[] buf = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			final int n = Math.min(remaining, chunk);
			in.readFully(buf, 0, n);
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	public String getName() {
		return fontName;
	}
	
	public int getSize() {
		return size;
	}
	
	public byte[] getRawFontData() {
		return fontData;
	}

	public void writeData(File f) throws IOException {
		// Opening the stream truncates f, so its old contents are replaced.
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(fontData);
        // Extra safety to make sure we flush the data out all the way to
        // disk before we do anything else
        FileDescriptor fd = fos.getFD();
        fd.sync();
        fos.close();
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, fontName, size, fontData);
	}

	public static void writePacket(DataOutput out, int version, String fontName, int size,
			byte[] fontData) throws IOException {
		// All versions, including 0 and 1, share one layout.
		switch(version) {
			case 0:
			case 1:
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(fontName);
				// size is sent as given, not taken from fontData.length; the reader consumes
				// exactly size bytes, so the two must match to keep the stream aligned.
				out.writeInt(size);
				out.write(fontData);
				break;
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fontPacket(this);
	}
	
	@Override
	public String toString() {
		return "fontName: " + fontName + " size: " + size + " fontDat: " + Arrays.toString(fontData);
	}
	
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFontPacket)) {
			return false;
		}
		InfoFontPacket o = (InfoFontPacket)o1;
		return fontName.equals(o.fontName) && size == o.size && Arrays.equals(fontData,o.fontData);
	}

}
