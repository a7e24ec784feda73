package com.seltanex.net;

/**
 * Something that can bring a protocol's connection back after it fell over. The protocol calls
 * reconnectDesired and then waits on the given lock until it is handed a new connection.
 */
public interface Reconnector
{
	/**
	 * @param restartLock	the object the protocol waits on (or another reason object); the
	 * 						reconnector notifies the protocol through reconnect/connect.
	 */
	public void reconnectDesired(Object restartLock);
}
