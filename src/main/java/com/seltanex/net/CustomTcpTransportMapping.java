package com.seltanex.net;

import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.snmp4j.TransportStateReference;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.TransportStateEvent;

/**
 * SNMP over a TCP connection to an NTCIP sign. Every message sent and received is written to the
 * communicator's packet log, and when the sign closes the connection the communicator is told
 * (remoteClosedUs), so its next request reconnects first.
 */
public class CustomTcpTransportMapping extends DefaultTcpTransportMapping
{
	private final NtcipCommunicator communicator;

	public CustomTcpTransportMapping(NtcipCommunicator comm) throws IOException
	{
		super();
		communicator = comm;
		addTransportStateListener(change -> {
			int state = change.getNewState();
			if(state == TransportStateEvent.STATE_DISCONNECTED_REMOTELY || state == TransportStateEvent.STATE_DISCONNECTED_TIMEOUT)
			{
				communicator.logInfo("The sign closed the TCP connection (" + change + ").");
				communicator.remoteClosedUs = true;
			}
			else if(state == TransportStateEvent.STATE_CONNECTED)
			{
				communicator.remoteClosedUs = false;
			}
		});
	}

	@Override
	public void sendMessage(TcpAddress address, byte[] message, TransportStateReference tmStateReference) throws IOException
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
