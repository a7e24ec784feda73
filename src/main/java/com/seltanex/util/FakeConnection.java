package com.seltanex.util;

import com.seltanex.net.Connection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection with no transport of its own, for protocols (connectionless, multiplexed) that
 * move their bytes themselves and only need a Connection to mark that they are connected.
 * It has no streams; closing it only marks it closed.
 */
public class FakeConnection extends Connection
{
	private int channel = -1;

	public FakeConnection()
	{
		super(false);
	}

	@Override
	public InputStream getInputStream()
	{
		return null;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return null;
	}

	@Override
	public String getHostName()
	{
		return null;
	}

	@Override
	public int getChannel()
	{
		return channel;
	}

	@Override
	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	@Override
	public void setSoTimeout(int timeout)
	{
	}

	@Override
	public void clearSoTimeout()
	{
	}

	@Override
	public void setTcpNoDelay(boolean on)
	{
	}

	@Override
	public boolean isOtherSideLocal()
	{
		return false;
	}

	@Override
	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public void close()
	{
		closed = true;
	}
}
