package com.seltanex.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered stream whose flush always reaches the stream underneath, also when that stream is
 * itself a filter (such as a CipherOutputStream) that buffers.
 */
public class FlushingBufferedOutputStream extends BufferedOutputStream
{
	public FlushingBufferedOutputStream(OutputStream out, int size)
	{
		super(out, size);
	}

	@Override
	public synchronized void flush() throws IOException
	{
		super.flush();
		out.flush();
	}
}
