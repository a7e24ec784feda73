/*
 * Encodes and decodes a packet that either requests slot preferences or carries them as a list of
 * ints. A flag byte with bit 0x80 set marks a request with no list; otherwise a one-byte count and
 * that many ints follow. Both writers emit the type byte first and reject protocol version 0,
 * while the reading constructor starts at the flag byte.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class InfoUserMsgSlotPreferencesPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x2D;
	public final boolean query;
	private final int[] slotPrefs;
	static final String LOG_ID = "InfoUserMsgSlotPreferencesPacket";

	public InfoUserMsgSlotPreferencesPacket() {
		query = true;
		slotPrefs = null;
	}

	public InfoUserMsgSlotPreferencesPacket(DataInput in) throws IOException {
		int type_signifier = in.readUnsignedByte();
		// Any flag byte with the top bit set counts as a query; its lower bits are ignored.
		query = (type_signifier & 0x80) == 0x80;
		if(query) {
			slotPrefs = null;
		} else {
			// The count comes from one unsigned byte, so a list holds 0 to 255 entries.
			int count = 0x00FF & in.readUnsignedByte();
			slotPrefs = new int[count];
			for(int i = 0; i < count; i++) {
				slotPrefs[i] = in.readInt();
			}
		}
	}

	/**
	 * Returns null for a query packet.
	 */
	public int[] getSlots() { return slotPrefs; }

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		// A query instance has null preferences, so this writes the same two bytes as
		// writeRequestPacket.
		writePacket(out, protocolVersion, slotPrefs);
	}

	public static void writePacket(DataOutput out, int version, int[] prefs) throws IOException {
		switch(version) {
			case 0:
				throw new IllegalArgumentException("User Msg Slot Pref Packets may not be issued when connected via Info Protocol version 1.");
			default:
				out.writeByte(PACKET_TYPE);
				if(prefs == null) {
					out.writeByte(0x80);
				} else {
					out.writeByte(0x00);
					// writeByte keeps only the low eight bits of the length, matching the reader's
					// one-byte count.
					out.writeByte(prefs.length);
					for(int i = 0; i < prefs.length; i++) {
						out.writeInt(prefs[i]);
					}
				}
		}
	}

	public static void writeRequestPacket(DataOutputStream out, int protocolVersion) throws IOException {
		switch(protocolVersion) {
			case 0:
				throw new IllegalArgumentException("User Msg Slot Pref Packets may not be issued when connected via Info Protocol version 1.");
			default:
				out.writeByte(PACKET_TYPE);
				out.writeByte(0x80);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.userMsgSlotPreferences(this);
	}

	@Override
	public String toString() {
		// For a query packet the list prints as "null".
		return "InfoUserMsgSlotPreferencesPacket " + Arrays.toString(slotPrefs);
	}

}
