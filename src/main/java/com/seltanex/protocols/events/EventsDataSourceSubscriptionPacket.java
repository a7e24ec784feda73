package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**	This class represents a packet request subscriptions to the data from a Data Source. */
public class EventsDataSourceSubscriptionPacket implements EventsPacket {

	/**	This is the ID for this packet. This ID is written before the request in the packet itself. */
	public static final int PACKET_TYPE = 4;

	int skipCount; 
	int displayWidth, displayHeight;
	int bitsPerPixel;
	int bitsPerColor;
	private final String[] sourceIDs;
	private final String[] arguments;
	private final int[] subscriptionIDs;

	/**	This field is used to indicate the local client that originated this packet, 
		if the packet was assembled locally (meaning not read off of the IO). */
	public final EventsPacketHandler localClient;

	public EventsDataSourceSubscriptionPacket(int skip, int width, int height, int bpp, int bpc, String[] ids, String[] args, int[] subIDs, EventsPacketHandler client) {
		skipCount = skip;
		displayWidth = width;
		displayHeight = height;
		bitsPerPixel = bpp;
		bitsPerColor = bpc;
		sourceIDs = ids;
		arguments = args;
		subscriptionIDs = subIDs;
		localClient = client;
	}

	public EventsDataSourceSubscriptionPacket(int skip, int width, int height, int bpp, int bpc, String[] ids, String[] args, int[] subIDs) {
		skipCount = skip;
		displayWidth = width;
		displayHeight = height;
		bitsPerPixel = bpp;
		bitsPerColor = bpc;
		sourceIDs = ids;
		arguments = args;
		subscriptionIDs = subIDs;
		localClient = null;
	}

	/** This constructor is used to read a data packet from an IO stream. It skips the init byte because this would alter the state of
		the stream (skip calls to this constructor) causing subsequent packets to be read incorrectly. */
	public EventsDataSourceSubscriptionPacket(DataInput in) throws IOException {
		localClient = null;
		// Eight header bytes follow the packet type byte: skip count, width high and low, height
		// high and low, bits per pixel, bits per color and entry count, all read as unsigned.
		final byte[] rd = new byte[8];
		in.readFully(rd);
		skipCount = rd[0] & 255;
		displayWidth = ( (rd[1] & 255) << 8) | (rd[2] & 255);
		displayHeight = ( (rd[3] & 255) << 8) | (rd[4] & 255);
		bitsPerPixel = (rd[5]) & 255;
		bitsPerColor = (rd[6]) & 255;
		// The count is one unsigned byte, so a packet carries 0 to 255 entries; a count of 0
		// leaves all three arrays empty.
		int count = (rd[7]) & 255;
		sourceIDs = new String[count];
		arguments = new String[count];
		subscriptionIDs = new int[count];
		for (int i = 0; i < count; i++) {
			 sourceIDs[i] = in.readUTF();
			 arguments[i] = in.readUTF();
			 if (arguments[i] == null) arguments[i] = "";
			 // Read as unsigned, so subscription IDs range from 0 to 65535.
			 subscriptionIDs[i] = in.readUnsignedShort();
		}
	}

	public int getSkipCount() {
		return skipCount;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public int getBitsPerColor() {
		return bitsPerColor;
	}

	public String[] getSourceIDs() {
		return sourceIDs;
	}

	public String[] getArguments() {
		return arguments;
	}

	public int[] getSubscriptionIDs() {
		return subscriptionIDs;
	}

	/**
	 * Both id and arg must be non-null, since equals is called on them; returns -1 when no entry
	 * matches both.
	 */
	public int getSubscriptionID(String id, String arg) {
		for (int i = 0; i < sourceIDs.length; i++) {
			if (id.equals(sourceIDs[i]) && arg.equals(arguments[i])) return subscriptionIDs[i];
		}
		return -1;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, skipCount, displayWidth, displayHeight, bitsPerPixel, bitsPerColor, sourceIDs.length, sourceIDs, arguments, subscriptionIDs);
	}

	/**
	 * Shared by all callers, so it is only filled and written while holding its lock.
	 */
	private static final byte[] wd = new byte[9];

	/**	This method writes a packet to a given {@link DataOutput} at a given protocol version. */
	public static void writePacket(DataOutput out, int version, int skipCount, int width, int height, int bpp, int bpc, int count, String[] sourceIDs, String[] arguments, int[] sids) throws IOException {
		// Version 0 throws; every other version uses the same layout.
		switch (version) {
			case 0: throw new IllegalArgumentException("The Data Source Subscription Packet is not available in protocol version 1.");
			default:
				synchronized(wd) {
					wd[0] = PACKET_TYPE;
					// Only the low 8 bits of skipCount, bpp, bpc and count are kept, and only the
					// low 16 bits of width and height. A width of 70000 would be read back as
					// 4464.
					wd[1] = (byte)skipCount;
					wd[2] = (byte)(255 & (width >> 8));
					wd[3] = (byte)(255 & (width >> 0));
					wd[4] = (byte)(255 & (height >> 8));
					wd[5] = (byte)(255 & (height >> 0));
					wd[6] = (byte)bpp;
					wd[7] = (byte)bpc;
					wd[8] = (byte)count;
					out.write(wd);
				}
				// The entry count is the count argument, not the array lengths, so each array must
				// hold at least count entries.
				for (int i = 0; i < count; i++) {
					out.writeUTF(sourceIDs[i]);
					// A null argument is written as an empty string, which getSubscriptionID can
					// then match.
					out.writeUTF(arguments[i] == null ? "" : arguments[i]);
					// Only the low 16 bits of each subscription ID are written, matching the
					// unsigned short the reader expects.
					out.writeShort(sids[i]);
				}
		}
	}

	@Override
	public void runHandler(EventsPacketHandler h) {
		h.subscriptionPacket(this);
	}

	@Override
	public int compareTo(EventsPacket o) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventsDataSourceSubscriptionPacket)) return false;
		EventsDataSourceSubscriptionPacket o = (EventsDataSourceSubscriptionPacket) obj;
		return skipCount == o.skipCount &&
			displayWidth == o.displayWidth &&
			displayHeight == o.displayHeight &&
			bitsPerColor == o.bitsPerColor &&
			bitsPerPixel == o.bitsPerPixel &&
			Arrays.equals(sourceIDs, o.sourceIDs) &&
			Arrays.equals(arguments, o.arguments) &&
			Arrays.equals(subscriptionIDs, o.subscriptionIDs);
	}

	@Override
	public String toString() {
		return "{skipCount, displayWidth, displayHeight, bitsPerPixel, bitsPerColor, sourceIDs, arguments, subscriptionIDs:"
				+ " " + skipCount
				+ ", " + displayWidth
				+ ", " + displayHeight
				+ ", " + bitsPerPixel
				+ ", " + bitsPerColor
				+ ", " + Arrays.toString(sourceIDs)
				+ ", " + Arrays.toString(arguments)
				+ ", " + Arrays.toString(subscriptionIDs) + "}";
	}

}
