package com.seltanex.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from whatever stream was set last. A protocol whose packets arrive
 * one buffer at a time (datagrams) keeps one DataInputStream over this proxy and sets the buffer
 * of each packet before reading it. With no buffer set, the stream is at its end.
 */
public class ProxyInputStream extends InputStream
{
	private volatile InputStream buffer = null;

	public void setBuffer(InputStream in)
	{
		buffer = in;
	}

	@Override
	public int read() throws IOException
	{
		InputStream b = buffer;
		return b == null ? -1 : b.read();
	}

	@Override
	public int read(byte[] data, int offset, int length) throws IOException
	{
		InputStream b = buffer;
		return b == null ? -1 : b.read(data, offset, length);
	}

	@Override
	public int available() throws IOException
	{
		InputStream b = buffer;
		return b == null ? 0 : b.available();
	}
}
