package com.seltanex.net;

/**
 * Callback for a datagram that has arrived. reply_to is the sender to use when answering.
 */
public interface DatagramReceiver
	{
		public void packet(String from_address, int from_port, byte[]data, DatagramSender reply_to);
	}
