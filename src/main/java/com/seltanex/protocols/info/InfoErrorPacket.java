/*
 * Carries an error code and message: writePacket emits type byte 0x7, the code as one byte and the
 * message via writeUTF; the DataInput constructor reads just the code and message, so the caller
 * must already have consumed the type byte.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoErrorPacket extends InfoPacket {

	/** Unsigned byte */
	public static final int PACKET_TYPE = 0x7;

	int code;
	String error;

	public InfoErrorPacket(int code, String error) {
		this.code=code;
		this.error=error;
	}

	public InfoErrorPacket(DataInput in) throws IOException {
		code=in.readUnsignedByte();
		error=in.readUTF();
	}

	public int getCode() {
		return code;
	}

	public String getError() {
		return error;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out,protocolVersion,code,error);
	}

	public static void writePacket(DataOutput out, int version, final int code,
			final String error) throws IOException {
		out.writeByte(PACKET_TYPE);
		// Only the low 8 bits go out, and the reader takes them as unsigned, so codes outside
		// 0–255 change on the way; 300 would read back as 44.
		out.writeByte(code);
		out.writeUTF(error);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.errorPacket(this);
	}

	@Override	
	public String toString() {
		return "code: " + code + ", error: " + error;
	}

	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoErrorPacket)) {
			return false;
		}
		InfoErrorPacket o = (InfoErrorPacket)o1;
		return error.equals(o.error) && code == o.code;
	}
}
