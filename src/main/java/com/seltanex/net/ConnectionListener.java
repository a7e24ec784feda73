package com.seltanex.net;

/**
 * Receives the connections that arrive on a port opened with DirectConnectionManager.listen.
 */
public interface ConnectionListener
{
	public void newConnection(ConnectionManagerConnection c);
}
