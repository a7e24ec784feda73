package com.seltanex.protocols.control;

import static org.junit.Assert.assertEquals;

import com.seltanex.protocols.secure.SecureProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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
}
