package com.seltanex.protocols.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.scheduler.EventSchedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Scheduler packets written by one end must read back, through SchedulerProtocol.readPacket, as the same packet. */
public class SchedulerPacketsTest
{
	private static SchedulerPacket roundTrip(SchedulerPacket p) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p.write(new DataOutputStream(bytes), 2);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		SchedulerPacket read = SchedulerProtocol.readPacket(in);
		assertEquals("bytes left unread", 0, in.available());
		return read;
	}

	@Test
	public void informationPacketReadsBackWithItsPackets() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SchedulerInformationPacket.writePacket(new DataOutputStream(bytes), 2,
			new SchedulerPacket[] {new SchedulerSequencePacket("Detour")});
		SchedulerPacket read = SchedulerProtocol.readPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertTrue(read instanceof SchedulerInformationPacket);
		SchedulerPacket[] inner = ((SchedulerInformationPacket) read).getSchedulerPackets();
		assertEquals(1, inner.length);
		assertEquals("Detour", ((SchedulerSequencePacket) inner[0]).getSequenceTitle());
	}

	@Test
	public void terminatedEventPacketFromScheduleSendsTheSchedule() throws IOException
	{
		EventSchedule schedule = new EventSchedule(3, "radar-1", 40, 90, 600, "Slow down");

		SchedulerPacket read = roundTrip(new SchedulerTerminatedEventPacket(schedule));

		assertEquals(schedule, read.getSchedule());
		assertEquals(600, read.getSchedule().getDuration());
	}
}
