package com.seltanex.protocols.info;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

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
}
