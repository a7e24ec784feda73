package com.seltanex.net.ntcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltanex.commandcenter.MessageBoardManager;
import com.seltanex.net.NtcipEmptyBoardDefaultInfoProvider;
import com.seltanex.net.OidObject;
import com.seltanex.stubs.NtcipAgent;
import com.seltanex.util.RequestFailedException;

import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * NtcipCommunicator against the NTCIP sign stand-in (stubs/java/com/seltanex/stubs/NtcipAgent) on
 * a loopback UDP port: a GET of the module make and a SET of the default font, which the agent
 * must then hold; a message stored in a slot and shown; the sign's clock with its zone; and
 * requests the sign leaves unanswered or refuses.
 */
public class NtcipCommunicatorTest
{
	private static NtcipCommunicator communicator(NtcipAgent sign, String community) throws Exception
	{
		NtcipCommunicator comm = new NtcipCommunicator("127.0.0.1", Integer.toString(sign.getPort()), community, 1,
				"Solar Technology, Inc.", "TRAFIX", "TRAFIX-3", new NtcipEmptyBoardDefaultInfoProvider());
		comm.startSession();
		return comm;
	}

	@Test
	public void getAndSetOverUdp() throws Exception
	{
		NtcipObjectDefinitions defs = new NtcipObjectDefinitions();
		try(NtcipAgent sign = new NtcipAgent("public"))
		{
			sign.put(defs.moduleMake.oid, new OctetString("Solar Technology, Inc."));
			sign.put(defs.defaultFont.oid, new Integer32(1));

			NtcipCommunicator comm = communicator(sign, "public");
			try
			{
				assertEquals("Solar Technology, Inc.", comm.get(defs.moduleMake));
				assertTrue(comm.set(defs.defaultFont, 3));
				assertEquals(new Integer32(3), sign.get(defs.defaultFont.oid));
			}
			finally
			{
				comm.closeTransport();
			}
		}
	}

	@Test
	public void messageIsStoredInItsSlotAndShown() throws Exception
	{
		NtcipObjectDefinitions defs = new NtcipObjectDefinitions();
		try(NtcipAgent sign = new NtcipAgent("public"))
		{
			sign.put(defs.maxNumChangeMsg.oid, new Integer32(10));
			sign.put(defs.freeBytesChangeMem.oid, new Integer32(4096));
			sign.makeMessageSlots();

			NtcipCommunicator comm = communicator(sign, "public");
			try
			{
				assertTrue(comm.defineAndActivateMessage(3, 2, "ROAD[nl]WORK", "test", 1));
				assertEquals("ROAD[nl]WORK", sign.get(defs.messageTable(3, 2)[2].oid).toString());
				assertTrue(sign.get(defs.msgTableSource.oid).toString().startsWith("03:00:02:"));
			}
			finally
			{
				comm.closeTransport();
			}
		}
	}

	@Test(timeout = 60000)
	public void unitTimeComesInTheSignsZone() throws Exception
	{
		NtcipObjectDefinitions defs = new NtcipObjectDefinitions();
		try(NtcipAgent sign = new NtcipAgent("public"))
		{
			sign.put(defs.stdTimeZone.oid, new Integer32(-8 * 3600));
			NtcipCommunicator comm = communicator(sign, "public");
			LinkedBlockingQueue<TimeZone> zones = new LinkedBlockingQueue<TimeZone>();
			comm.addListener(new MessageBoardManager(comm, false) {
				@Override
				public void currentTime(long millis, TimeZone zone)
				{
					if(Math.abs(millis - System.currentTimeMillis()) < 60000)
						zones.add(zone);
				}
			});
			try
			{
				comm.requestCurrentTime();
				TimeZone zone = zones.poll(30, TimeUnit.SECONDS);
				assertNotNull("no unit time", zone);
				assertEquals(-8 * 3600 * 1000, zone.getRawOffset());
			}
			finally
			{
				comm.closeTransport();
			}
		}
	}

	/** The server's time in milliseconds and its zone set the sign's clock (seconds) and zone. */
	@Test(timeout = 60000)
	public void setTimeSetsTheSignsClockAndZone() throws Exception
	{
		NtcipObjectDefinitions defs = new NtcipObjectDefinitions();
		try(NtcipAgent sign = new NtcipAgent("public"))
		{
			NtcipCommunicator comm = communicator(sign, "public");
			try
			{
				long then = System.currentTimeMillis() - 3600000L;
				comm.setTime(then, TimeZone.getTimeZone("GMT-05:00"));
				assertEquals(then / 1000, sign.get(defs.globalTime.oid).toLong(), 5);
				assertEquals(-5 * 3600, sign.get(defs.stdTimeZone.oid).toInt());
			}
			finally
			{
				comm.closeTransport();
			}
		}
	}

	/**
	 * A sign that does not answer (another community) ends the request in a failure, and a probe
	 * the sign refuses leaves the session's retry count as it was.
	 */
	@Test(timeout = 60000)
	public void failedRequestsEndAndKeepTheRetries() throws Exception
	{
		NtcipObjectDefinitions defs = new NtcipObjectDefinitions();
		try(NtcipAgent sign = new NtcipAgent("public"))
		{
			NtcipCommunicator silent = communicator(sign, "another");
			silent.setRetries(0);
			silent.setTimeout(300);
			try
			{
				silent.get(defs.moduleMake);
				fail("an unanswered request succeeded");
			}
			catch(RequestFailedException expected)
			{
			}
			finally
			{
				silent.closeTransport();
			}

			NtcipCommunicator comm = communicator(sign, "public");
			try
			{
				comm.getWithUnsupported(new OidObject[] { defs.moduleMake }, false);
				fail("a refused request succeeded");
			}
			catch(RequestFailedException expected)
			{
				assertEquals(4, comm.getRetries());
			}
			finally
			{
				comm.closeTransport();
			}
		}
	}
}
