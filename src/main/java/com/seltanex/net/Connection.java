package com.seltanex.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * A two-way byte stream to another program: a TCP socket, a channel multiplexed over one
 * socket, a VPN or carrier channel. The protocols read and write through its streams and do not
 * care which transport is underneath.
 */
public abstract class Connection implements AutoCloseable
{
	/**
	 * When set, every close prints the stack of the caller, to find who closes a connection.
	 */
	public static volatile boolean traceClose = false;

	/**
	 * When set, connections print the bytes they read (traceInput) or write (traceOutput).
	 */
	public static volatile boolean traceInput = false;
	public static volatile boolean traceOutput = false;

	/**
	 * True when the other side runs on this machine; local peers need not authenticate.
	 */
	protected final boolean local;

	/**
	 * The port the connection belongs to (remote port for sockets, service port for channels).
	 */
	protected int port;

	/**
	 * Set once close has been asked for, so errors caused by the close are not reported.
	 */
	protected volatile boolean closed = false;

	protected Connection(boolean otherSideIsLocal)
	{
		this.local = otherSideIsLocal;
	}

	public abstract InputStream getInputStream();

	public abstract OutputStream getOutputStream();

	/**
	 * The host name or address of the other side, or null when the transport has none.
	 */
	public abstract String getHostName();

	/**
	 * The multiplexer channel of this connection, or -1 when it has none.
	 */
	public abstract int getChannel();

	public abstract void setChannel(int channel);

	public abstract void setSoTimeout(int timeout) throws SocketException;

	public abstract void clearSoTimeout() throws SocketException;

	public abstract void setTcpNoDelay(boolean on) throws SocketException;

	public abstract boolean isOtherSideLocal();

	public abstract boolean isClosed();

	public abstract void close();
}
