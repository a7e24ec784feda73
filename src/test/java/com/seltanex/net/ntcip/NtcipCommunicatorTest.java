package com.seltanex.net.ntcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.net.NtcipEmptyBoardDefaultInfoProvider;
import com.seltanex.stubs.NtcipAgent;

import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * NtcipCommunicator against the NTCIP sign stand-in (stubs/java/com/seltanex/stubs/NtcipAgent) on
 * a loopback UDP port: a GET of the module make and a SET of the default font, which the agent
 * must then hold.
 */
public class NtcipCommunicatorTest
{
	@Test
	public void getAndSetOverUdp() throws Exception
	{
		NtcipObjectDefinitions defs = new NtcipObjectDefinitions();
		try(NtcipAgent sign = new NtcipAgent("public"))
		{
			sign.put(defs.moduleMake.oid, new OctetString("Solar Technology, Inc."));
			sign.put(defs.defaultFont.oid, new Integer32(1));

			NtcipCommunicator comm = new NtcipCommunicator("127.0.0.1", Integer.toString(sign.getPort()), "public", 1,
					"Solar Technology, Inc.", "TRAFIX", "TRAFIX-3", new NtcipEmptyBoardDefaultInfoProvider());
			comm.startSession();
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
}
