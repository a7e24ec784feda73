package com.seltanex.net;

import java.nio.channels.SocketChannel;

/**
 * Receives the sockets a ListenServer accepts, with the port they arrived on.
 */
public interface ServerSocketListener
{
	public void newConnection(SocketChannel sc, int port);
}
