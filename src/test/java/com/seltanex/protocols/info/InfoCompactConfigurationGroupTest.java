package com.seltanex.protocols.info;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

/** A compact configuration reply that uses a group id keeps the stream aligned for the next packet. */
public class InfoCompactConfigurationGroupTest
{
	@Test
	public void groupRepliesReadExactlyTheirPayload() throws IOException
	{
		for (int[] group : new int[][] { { 253, 42 }, { 254, 48 } })
		{
			byte[] b = new byte[2 + group[1] + 1];
			b[0] = 1;
			b[1] = (byte) group[0];
			b[b.length - 1] = 0x7E; // first byte of the next packet
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			new InfoCompactConfigurationPacket(in);
			assertEquals(0x7E, in.readUnsignedByte());
		}
	}

	/** An uptime the sign cannot read still takes its four bytes, so the values after it decode right. */
	@Test
	public void unreadableUptimeKeepsLaterValuesAligned() throws IOException
	{
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put("Uptime", null);
		variables.put("Battery Voltage", "12.5");
		int[] ids = { 2, 0 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InfoCompactConfigurationPacket.encodePayload(variables, ids, new DataOutputStream(bytes));
		assertEquals("12.5", InfoCompactConfigurationPacket.decodePayload(ids, bytes.toByteArray(), null).get("Battery Voltage"));
	}
}
