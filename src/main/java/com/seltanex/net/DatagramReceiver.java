package com.seltanex.net;

/**
 * Callback for a datagram that has arrived. reply_to is the sender to use when answering.
 * A receiver implements one of the two packet methods; each one's default passes the datagram
 * on to the other, so a receiver that needs no reply path implements the short one.
 */
public interface DatagramReceiver
	{
		public default void packet(String from_address, int from_port, byte[]data, DatagramSender reply_to)
		{
			packet(from_address, from_port, data);
		}

		public default void packet(String from_address, int from_port, byte[] data)
		{
			packet(from_address, from_port, data, null);
		}
	}
