package com.seltanex.protocols.secure;

/**
 * Told when a SecureProtocol loses its connection or is disposed of.
 */
public interface DisconnectListener
{
	public void connectionClosed(SecureProtocol protocol);
}
