package com.seltanex.net;

import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.TransportStateReference;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP over UDP to an NTCIP sign, on a local port of its own. Every message sent and received is
 * written to the communicator's packet log, as the PMPP transport does.
 */
public class CustomUdpTransportMapping extends DefaultUdpTransportMapping
{
	private final NtcipCommunicator communicator;

	public CustomUdpTransportMapping(NtcipCommunicator comm) throws IOException
	{
		super();
		communicator = comm;
	}

	@Override
	public void sendMessage(UdpAddress address, byte[] message, TransportStateReference tmStateReference) throws IOException
	{
		communicator.logPacket(0, Utilities.arrayToString(message));
		super.sendMessage(address, message, tmStateReference);
	}

	@Override
	protected void fireProcessMessage(Address address, ByteBuffer buf, TransportStateReference tmStateReference)
	{
		byte[] data = new byte[buf.remaining()];
		buf.duplicate().get(data);
		communicator.logPacket(1, Utilities.arrayToString(data));
		super.fireProcessMessage(address, buf, tmStateReference);
	}
}
