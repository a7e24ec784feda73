package com.seltanex.protocols.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltanex.protocols.secure.SecureProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The control channel as the sign's Server uses it: a logging-tag packet read by ControlProtocol
 * reaches the handler, which sets the tag of the secure connection through its protocol.
 */
public class ControlProtocolTest
{
	@Test
	public void loggingTagPacketSetsTheConnectionsLogTag() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ControlLoggingTagPacket.writePacket(new DataOutputStream(bytes), 18, "client-tech: ");

		SecureProtocol secure = new SecureProtocol(null, true, false);
		ControlProtocol control = new ControlProtocol(secure, 0);
		control.addListener(new ControlPacketHandler() {
			@Override public void loggingTagPacket(ControlLoggingTagPacket p) { protocol.setLogTag(p.tag); }
		});
		control.setInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 18);
		control.readPacket();

		assertEquals("client-tech: ", secure.getLogTag());
	}

	@Test
	public void userRolePacketReadsBackAsWritten() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ControlUserRolePacket.writePacket(new DataOutputStream(bytes), 18, "tech", new String[] {"admin", "operator"});

		List<ControlUserRolePacket> read = new ArrayList<>();
		ControlProtocol control = new ControlProtocol(new SecureProtocol(null, true, false), 0);
		control.addListener(new ControlPacketHandler() {
			@Override public void userRolePacket(ControlUserRolePacket p) { read.add(p); }
		});
		control.setInput(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 18);
		control.readPacket();

		assertEquals("tech", read.get(0).username);
		assertArrayEquals(new String[] {"admin", "operator"}, read.get(0).roles);
	}
}
