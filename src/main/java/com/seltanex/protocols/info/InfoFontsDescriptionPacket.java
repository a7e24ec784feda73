/*
 * Reads and writes the info packet of type 0x17, which lists font descriptions. The reading
 * constructor decodes the body; this means the type byte is assumed to have been consumed already.
 * Both writePacket overloads write the type byte, a 16-bit count and then one record per font.
 * Each record has the name, height, spacing bytes, NTCIP number, a digest from version 2 and a
 * flag byte from version 14. The reading constructor and the FontDescriptionBlock writer must keep
 * the same field order and version thresholds, or the two sides fall out of step.
 */
package com.seltanex.protocols.info;

import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoFontsDescriptionPacket extends InfoPacket {

	/** Unsigned byte */
	public static final int PACKET_TYPE = 0x17;

	/**
	 * Number of blocks sent and compared in equals; set from the stream or from the array length.
	 */
	int count;
	
	FontDescriptionBlock[] fontBlocks;
	
	public InfoFontsDescriptionPacket() {
		// An empty array with count 0 lets toString and equals run without null checks.
		fontBlocks = new FontDescriptionBlock[0];
	}
	
	public InfoFontsDescriptionPacket(final DataInput in, int version) throws IOException {
		// The count is read unsigned, so it runs from 0 to 65535; a count of 0 leaves an empty
		// array.
		count = in.readUnsignedShort();
		fontBlocks = new FontDescriptionBlock[count];
		for (int i = 0; i < fontBlocks.length; i++) {
			// Every slot is filled before parsing, so the for-each loop below can assign fields in
			// place.
			fontBlocks[i] = new FontDescriptionBlock();
		}
		for (final FontDescriptionBlock block : fontBlocks) {
			block.fontName = in.readUTF();
			block.pixelHt = in.readUnsignedShort();
			block.characterSpacing = in.readUnsignedByte();
			block.topLineSpacing = in.readUnsignedByte();
			block.bottomLineSpacing = in.readUnsignedByte();
			block.ntcipNumber = in.readUnsignedByte();
			// Versions below 2 carry no digest, so md5 becomes an empty array rather than null,
			// and write() then emits no bytes for it.
			if (version >= 2) {
				block.md5 = new byte[16];
				in.readFully(block.md5);
				if (version >= 14) {
					// Bit 0 is dynamic layout and bit 1 is membership in the current font set. For
					// example, flags 3 sets both and flags 2 sets only currentFontSet.
					int flags = in.readUnsignedByte();
					block.dynamicLayout = (flags & 1) == 1;
					block.currentFontSet = (flags & 2) == 2;
				}
			} else {
				block.md5 = new byte[0];
			}
		}
	}

	public InfoFontsDescriptionPacket(FontDescriptionBlock[] fontsDescription) {
		// Stores the caller's array itself, so later changes to it show through getDescriptions
		// and write.
		fontBlocks = fontsDescription;
		count = fontsDescription.length;
	}

	public FontDescriptionBlock[] getDescriptions() {
		return fontBlocks;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		// Uses count rather than fontBlocks.length, so a packet read from a stream is written back
		// with the count it arrived with.
		writePacket(out,protocolVersion,count,fontBlocks);
	}
	
	/**
	 * A switch with only a default means every version takes the same path; sendCount must not
	 * exceed fonts.length, or the indexing throws.
	 */
	public static void writePacket(DataOutput out, int version,
			int sendCount, final FontDescriptionBlock[] fonts) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				// writeShort keeps the low 16 bits, matching the unsigned read; numbers above
				// 65535 wrap.
				out.writeShort((short)sendCount);
				for(int i = 0; i < sendCount; i++) {
					out.writeUTF(fonts[i].fontName);
					out.writeShort((short)fonts[i].pixelHt);
					out.writeByte((byte)fonts[i].characterSpacing);
					out.writeByte((byte)fonts[i].topLineSpacing);
					out.writeByte((byte)fonts[i].bottomLineSpacing);
					out.writeByte((byte)fonts[i].ntcipNumber);
					if (version >= 2) {
						// Writes whatever length md5 has; a reader at version 2 or later expects
						// exactly 16 bytes here.
						out.write(fonts[i].md5);
						if (version >= 14) {
							// write(int) sends only the low byte, which holds the two flag bits
							// built the same way the reader decodes them.
							out.write((fonts[i].dynamicLayout ? 1 : 0) | (fonts[i].currentFontSet ? 2 : 0));
						}
					}
				}
				break;
		}
	}

	/**
	 * Null entries are skipped, but sendCount is written as given. The caller must therefore pass
	 * the number of non-null fonts, or the reader expects a different number of records.
	 */
	public static void writePacket(DataOutput out, int version,
			int sendCount, final DisplayFont[] fontArray) throws IOException {
		switch(version) {
			default:
					out.writeByte(PACKET_TYPE);
					out.writeShort(sendCount);
					for(int i = 0; i < fontArray.length; i++) {
						if(fontArray[i] == null) {
							continue;
						}
						out.writeUTF(fontArray[i].name);
						out.writeShort(fontArray[i].height);
						// The spacing byte is derived from the font's glyphs through
						// calculateAverageSpacing instead of a stored value.
						out.writeByte(fontArray[i].calculateAverageSpacing());
						out.writeByte(fontArray[i].spacing_top);
						out.writeByte(fontArray[i].spacing_bottom);
						out.writeByte(fontArray[i].ntcipNumericID);
						if (version >= 2) {
							// Send the MD5
							out.write(fontArray[i].md5);
							if (version >= 14) {
								out.write((fontArray[i].useForDynamicLayout ? 1 : 0) |
										(fontArray[i].inCurrentFontSet ? 2 : 0));
							}
						}
					}
					break;
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler h) {
		// Double dispatch: the handler gets this packet through its font-description callback.
		h.fontsDescriptionPacket(this);
	}
	
	@Override
	public String toString() {
		// Produces, for example, "[2] {A(true, false, 3), B(false, true, 4), }"; each entry shows
		// the font set flag, then dynamic layout, then the NTCIP number.
		StringBuilder sb=new StringBuilder();
		sb.append("[");
		sb.append(count);
		sb.append("] {");
		for (final FontDescriptionBlock b : fontBlocks) {
			sb.append(b.fontName);
			sb.append("(");
			sb.append(b.currentFontSet);
			sb.append(", ");
			sb.append(b.dynamicLayout);
			sb.append(", ");
			sb.append(b.ntcipNumber);
			sb.append("), ");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFontsDescriptionPacket)) {
			return false;
		}
		InfoFontsDescriptionPacket o = (InfoFontsDescriptionPacket)o1;
		// Arrays.equals compares the blocks element by element, so the result depends on
		// FontDescriptionBlock.equals; the count must match as well.
		return Arrays.equals(fontBlocks, o.fontBlocks) && count == o.count;
	}
	
	public static void main(String[] args) {
		// Hex dump of a sample packet body
		String data = "[" +
				"00 13 00 0e 39 35 70 78 52 6f 61 64 53 61 66 65 74 79 00 5f 0c" +
				" 01 03 ed 4e 8d 33 dc d1 72 ad 62 bc 58 9c 30 3a 0d cb 9d 03" +
				" 00 0e 37 31 70 78 52 6f 61 64 53 61 66 65 74 79 00 47 09 01" +
				" 03 ee 70 4a 86 e4 3d bd 93 7d a8 5b 31 f4 26 d9 c4 11 03 00" +
				" 0e 36 30 70 78 52 6f 61 64 53 61 66 65 74 79 00 3c 07 04 04" +
				" ef e0 c1 1f 9f 35 a6 82 c7 10 0a 38 c9 21 a8 45 ac 03 00 0e" +
				" 35 32 70 78 52 6f 61 64 53 61 66 65 74 79 00 34 06 01 03 f0" +
				" 1d 66 6c 81 f5 f5 dc fd 4c ad ab 25 d1 62 ad d8 03 00 0e 34" +
				" 37 70 78 52 6f 61 64 53 61 66 65 74 79 00 2f 05 01 03 f1 d5" +
				" 27 4d a5 ec 02 78 45 1a a4 12 25 31 95 96 ea 03 00 0e 33 39" +
				" 70 78 52 6f 61 64 53 61 66 65 74 79 00 27 04 01 03 f2 82 d5" +
				" fc 1d 45 d8 b2 25 17 04 3e 4a a0 6a 9d cd 03 00 0e 33 33 70" +
				" 78 52 6f 61 64 53 61 66 65 74 79 00 21 04 01 03 f3 bc 9a 65" +
				" 4a ac 57 5f cd 6e 86 20 d7 1d b1 fc 22 03 00 0e 32 36 70 78" +
				" 52 6f 61 64 53 61 66 65 74 79 00 1a 03 01 03 f4 8b fa 2a 74" +
				" fa db 97 17 bf ce e1 f4 c3 2b f1 ef 03 00 0e 32 30 70 78 52" +
				" 6f 61 64 53 61 66 65 74 79 00 14 03 03 03 ff 25 da f0 e0 a9" +
				" 38 b2 c3 f5 40 37 4c 2d 19 21 c4 03 00 0e 31 32 70 78 52 6f" +
				" 61 64 53 61 66 65 74 79 00 0c 02 01 01 f5 f9 28 5f e1 69 83" +
				" 3c d3 5b e3 e6 1d 90 bd ab ff 01 00 0e 31 31 70 78 52 6f 61" +
				" 64 53 61 66 65 74 79 00 0b 02 05 05 fe 30 53 8b 21 e0 d4 7f" +
				" 3c a2 d4 71 3a 4e 26 74 5e 03 00 0d 39 70 78 52 6f 61 64 53" +
				" 61 66 65 74 79 00 09 01 01 01 f7 ea 1f 53 60 12 5a b6 22 c4" +
				" 22 d8 bb 78 a8 ed 73 01 00 0d 38 70 78 52 6f 61 64 53 61 66" +
				" 65 74 79 00 08 01 01 01 f6 e5 ec 9b f1 1e 2d dd c8 3b 1a 04" +
				" 37 28 33 50 79 01 00 12 37 70 78 52 6f 61 64 53 61 66 65 74" +
				" 79 2d 62 6f 6c 64 00 07 01 02 02 fd 40 b6 91 90 2f 7b a1 e9" +
				" ec 92 b3 38 f0 5c 43 9f 03 00 14 37 70 78 52 6f 61 64 53 61" +
				" 66 65 74 79 2d 6e 6f 72 6d 61 6c 00 07 01 02 02 fa 7f 8d 1e" +
				" 43 33 e6 65 a4 55 77 2f d4 ba f4 7d 3c 03 00 14 37 70 78 52" +
				" 6f 61 64 53 61 66 65 74 79 2d 6e 61 72 72 6f 77 00 07 01 02" +
				" 02 fb 4e 15 eb c4 17 f1 c2 9c a0 be 9b a9 ce 72 88 f0 03 00" +
				" 17 37 70 78 52 6f 61 64 53 61 66 65 74 79 2d 63 6f 6e 64 65" +
				" 6e 73 65 64 00 07 01 02 02 fc a8 da 11 b4 7c 88 c1 22 c3 79" +
				" 96 ca 50 39 c1 5a 03 00 15 37 70 78 52 6f 61 64 53 61 66 65" +
				" 74 79 2d 63 6f 6d 70 61 63 74 00 07 01 02 02 00 6e 0c 51 37" +
				" 90 d4 66 4a 2a 73 60 89 2f c0 9b 82 01 00 0d 35 70 78 52 6f" +
				" 61 64 53 61 66 65 74 79 00 05 01 02 02 f9 c7 a0 cd 88 7e 1b" +
				" 70 e0 5c 82 ee 2f bb 23 31 81 03 01 28 00 00 00 3d 97 78 9c" +
				" 65 9d 7b 7c 4c 47 1b c7 cf ee 9c b3 bb b9 20 08 52 b4 8d 4a" +
				" 51 55 dd 99 b3 21 08 82 20]";
		
		try {
			// Parsing at version 13 reads each 16-byte digest but no flag byte. Any failure, such
			// as running out of bytes, is printed rather than thrown.
			new InfoFontsDescriptionPacket(new DataInputStream(new ByteArrayInputStream(Utilities.stringToArray(data))), 13); 
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
	}

}
