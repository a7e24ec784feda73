package com.seltanex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through and keeps the bytes read last in a CircularByteBuffer, so they can be
 * printed when a packet turns out to be garbled. With a null buffer nothing is kept.
 */
public class LoggingInputStream extends FilterInputStream
{
	private final CircularByteBuffer log;

	public LoggingInputStream(InputStream in, CircularByteBuffer log)
	{
		super(in);
		this.log = log;
	}

	@Override
	public int read() throws IOException
	{
		int b = in.read();
		if(b != -1 && log != null)
		{
			synchronized(log)
			{
				log.put((byte) b);
			}
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if(n > 0 && log != null)
		{
			synchronized(log)
			{
				log.put(b, off, n);
			}
		}
		return n;
	}
}
