/*
 * Adapts three transports to one Connection: a multiplexed channel served by the
 * DirectConnectionManager, a plain Socket, or a SocketChannel. Each constructor picks a matching
 * pair of inner stream classes, and getInputStream and getOutputStream hand those out, so all I/O
 * passes through them. In the multiplexed case the streams block on this object's monitor until
 * setChannel assigns a channel number and notifies, then delegate to the manager with that number.
 * In the socket cases an I/O error is reported to manager.commError unless close has already set
 * closed, and is then rethrown. close either asks the manager to drop a multiplexed connection or
 * closes the socket and channel and reports connectionClosed.
 */
package com.seltanex.net;

import com.seltanex.util.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;

// ConnectionManagerConnection is the Connection returned by the ConnectionManager.
// It is backed either by a multiplexed channel of the manager, a plain Socket or a SocketChannel.
public class ConnectionManagerConnection extends Connection
{
    private final DirectConnectionManager  manager;
	/**
	 * Selects the close path: multiplexed connections are handed back to the manager, the others
	 * are closed here.
	 */
	private final boolean       multiplexed;
	/**
	 * In the SocketChannel case this holds the channel's own socket, so socket options and
	 * getRemoteAddress work for both socket-backed kinds.
	 */
	final Socket socket;
	/**
	 * Set only by the plain Socket constructor; the SocketChannel streams read and write the
	 * channel instead.
	 */
	final InputStream sockIn;
	final OutputStream sockOut;
	final SocketChannel socketChannel;
	
	public ConnectionManagerConnection(DirectConnectionManager m, int port)
	{
		// The superclass flag is fixed to true here, whereas the socket constructors compute it by
		// comparing addresses.
		super(true);
		manager = m;
		this.port = port;
		// The streams exist before any channel is assigned; they wait for setChannel before doing
		// I/O.
		inputStream = new MuxIn();
		outputStream = new MuxOut();
		multiplexed = true;
		socket = null;
		socketChannel = null;
		sockIn = null;
		sockOut = null;
	}
	
	public ConnectionManagerConnection(DirectConnectionManager m, Socket s) throws IOException
	{
		super(s.getLocalAddress().equals(s.getInetAddress()));
		manager = m;
		// Socket.getPort is the remote port, so port records the peer's port.
		port = s.getPort();
		inputStream = new InetIn();
		outputStream = new InetOut();
		multiplexed = false;
		socketChannel = null;
		socket = s;
		// The socket's streams are fetched once here, which is why this constructor can throw
		// IOException.
		sockIn = s.getInputStream();
		sockOut = s.getOutputStream();
	}
	
	public ConnectionManagerConnection(DirectConnectionManager m, SocketChannel sc, int port) throws IOException
	{
		super(sc.socket().getLocalAddress().equals(sc.socket().getInetAddress()));
		manager = m;
		socketChannel = sc;
		// Unlike the Socket constructor, the port comes from the caller rather than from the
		// socket.
		this.port = port;
		inputStream = new SocketChannelIn();
		outputStream = new SocketChannelOut();
		multiplexed = false;
		socket = socketChannel.socket();
		sockIn = null;
		sockOut = null;
	}
	
	/**
	 * Always null for a multiplexed connection, where socket and socketChannel are both null, and
	 * null for an unconnected socket.
	 */
	public InetAddress getRemoteAddress()
	{
		if (socket != null)
		{
			if (socket.isConnected())
				return socket.getInetAddress();
		}
		if (socketChannel != null)
		{
			if (socketChannel.isConnected())
				return socketChannel.socket().getInetAddress();
		}

		return null;
	}
	
	/**
	 * Input side of a multiplexed connection; data comes from manager.read on the current channel
	 * number.
	 */
	private class MuxIn extends InputStream
    {
        public MuxIn()
        {
        }
        
        @Override
        public int read(byte[] d, int offset, int length)
        {
            // Waits in 500 ms steps while the manager is connected and no channel is set;
            // setChannel's notifyAll ends the wait early, and an interrupt only repeats the check.
            // The monitor is released before manager.read, so a blocking read does not hold the
            // lock setChannel needs.
            synchronized (ConnectionManagerConnection.this)
            {
            	while (manager.connected && channel == -1)
            	{
                    try
						{
							ConnectionManagerConnection.this.wait(500);
						}
					catch (InterruptedException e)
						{
						}
                }
            }
			int ret = manager.read(ConnectionManagerConnection.this.channel, d, offset, length);
			if(traceInput)
			{
				synchronized(System.out)
				{
					System.out.print("<"+channel+"> IN <= ");
					Utilities.printArray(d);
					System.out.println(" ("+ret+") ("+ConnectionManagerConnection.this+")");
				}
			}
            if(ret == -1)
            	System.out.println("");
			return ret;
        }
        
        @Override
        public int read()
        {
            // The result is masked to 0..255 so that a 0xFF byte returns 255 rather than -1, which
            // means end of stream.
            byte[] d = new byte[1];
            int ret = read(d, 0, 1);
            if(ret != -1)
            	return d[0] & 0xFF;
            else
            	return -1;
        }
        
        @Override
        public int read(byte[] d)
        {
            return read(d, 0, d.length);
        }

        @Override
        public void close()
        {
            // Closing either stream closes the whole connection, not just this direction.
            ConnectionManagerConnection.this.close();
        }
        
        @Override
        public boolean markSupported()
        {
        	return false;
        }
    }
    
    /**
     * Output side of a multiplexed connection; bytes go to manager.write on the current channel
     * number.
     */
    private class MuxOut extends OutputStream
    {
        public MuxOut()
        {
        }
        
        @Override
        public void write(byte[] b, int offset, int length) throws IOException
        {
            synchronized (ConnectionManagerConnection.this)
            {
            	// Unlike MuxIn this waits with no timeout, so it wakes only on a notify on this
            	// object, such as the one in setChannel.
            	while (manager.connected && channel == -1)
            	{
                    try
						{
							ConnectionManagerConnection.this.wait();
						}
					catch (InterruptedException e)
						{
						}
                }
            }
            
            // Checked after the wait, so a manager that disconnects ends the write with an
            // IOException instead of a call to manager.write.
            if (!manager.connected)
			{
				throw new IOException("Not Connected.");
			}
            
            if(traceOutput)
            {
				synchronized(System.out)
				{
					System.out.print("<"+channel+"> OUT=> ");
					Utilities.printArray(b);
					System.out.println("("+ConnectionManagerConnection.this+")");
				}
            }
            manager.write(channel, b, offset, length);
        }
        
        @Override
        public void write(int b) throws IOException
        {
            // Only the low 8 bits are sent, as the OutputStream contract requires; e.g. 0x1FF
            // writes 0xFF.
            byte[] bb = { (byte)(b & 0xFF) };
            write(bb);
        }
        
        @Override
        public void write(byte[] b) throws IOException
        {
            write(b, 0, b.length);
        }

        @Override
        public void close()
        {
            ConnectionManagerConnection.this.close();
        }
    }
    
    /**
     * Synchronized because notifyAll needs this monitor, the same one both mux streams wait on.
     */
    @Override
    public synchronized void setChannel(int chan)
    {
    	channel = chan;
    	notifyAll();
    }
    
    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException
    {
    	// Socket options apply only to socket-backed connections; for a multiplexed one these
    	// calls do nothing.
    	if (socket != null)
    		socket.setSoTimeout(timeout);
    }
    
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
    	if (socket != null)
    		socket.setTcpNoDelay(on);
    }
    
    @Override
    public synchronized void clearSoTimeout() throws SocketException
    {
    	if (socket != null)
    		socket.setSoTimeout(0);
    }

    @Override
    public boolean isOtherSideLocal()
    {
    	return local;
    }
	
    @Override
    public boolean isClosed()
    {
    	// The channel is checked first; a multiplexed connection counts as closed while its
    	// channel number is -1.
    	if (socketChannel != null)
    		return !socketChannel.isOpen();
        if (socket != null)
        	return socket.isClosed();
        return channel == -1;
    }
    
    @Override
    public void close()
    {
    	if (traceClose)
    		Thread.dumpStack();
    	// Set before anything is closed so that stream errors caused by the close itself are not
    	// reported through commError.
    	closed = true;
        if(multiplexed)
        	manager.closeConnection(this);
        else
        {
        	// In the SocketChannel case both fields are set and refer to the same connection;
        	// closing an already closed channel does nothing.
        	if (socket != null)
        	{
	        	try
				{
					socket.close();
				}
				catch (Exception ex)
				{
					// Failures are only printed, so connectionClosed is still reached.
					ex.printStackTrace();
				}
        	}
        	if (socketChannel != null)
        	{
	        	try
				{
					socketChannel.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
        	}
        	manager.connectionClosed(this);
        }
    }
    
    @Override
    public int getChannel()
    {
    	return channel;
    }
    
    private final InputStream  inputStream;
    private final OutputStream outputStream;
    
    /**
     * -1 means no channel assigned yet; volatile because the mux streams read it outside the
     * monitor.
     */
    private volatile int channel = -1;

    @Override
    public InputStream getInputStream()
    {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

	@Override
	public String getHostName()
	{
		// The host name comes from the manager for every transport, not from the socket.
		return manager.connectionAddress;
	}
	
    /**
     * Input stream over the plain socket; each read delegates to sockIn and rethrows failures
     * after reporting them.
     */
    private class InetIn extends InputStream
    {
        @Override
        public int read() throws IOException
        {
        	try {
				int ret = sockIn.read();
				if(traceInput)
				{
					synchronized(System.out)
					{
						System.out.println("IN <= "+Integer.toHexString(ret));
					}
				}
				return ret;
        	}
        	catch (IOException ex)
        	{
        		// Once close has set closed, the resulting exception is expected and not reported
        		// as a communication error.
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public int read(byte[] buffer) throws IOException
        {
        	try {
				int ret = sockIn.read(buffer);
				if(traceInput)
				{
					synchronized(System.out)
					{
						System.out.print("IN <= ");
						Utilities.printArray(buffer, 0, ret);
						System.out.println(" (buffer = " + buffer.length+")");
					}
				}
				return ret;
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
        	try {
				int ret = sockIn.read(buffer, offset, length);
				if(traceInput)
				{
					synchronized(System.out)
					{
						System.out.print("IN <= (" + offset + ":" + length+") ");
						// The trace covers the array from index 0 up to offset+length, not only
						// the bytes just read.
						Utilities.printArray(buffer, 0, offset+length);
						System.out.println();
					}
				}
				return ret;
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @Override
        public void close() throws IOException
        {
        	if (traceClose)
        		Thread.dumpStack();
            sockIn.close();
        }
    }
    
    /**
     * Output stream over the plain socket, with the same trace and error reporting as InetIn.
     */
    private class InetOut extends OutputStream
    {
        @Override
        public void write(int b) throws IOException
        {
    		if(traceOutput)
    		{
    			synchronized(System.out)
    			{
    				System.out.println("OUT=> "+Integer.toHexString(b));
    			}
    		}
        	try {
        		sockOut.write(b);
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public void write(byte[] buffer) throws IOException
        {
    		if(traceOutput)
    		{
    			synchronized(System.out)
    			{
    				System.out.print("OUT=> ");
    				Utilities.printArray(buffer);
    				System.out.println();
    			}
    		}
        	try {
	            sockOut.write(buffer);
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
    		if(traceOutput)
    		{
    			synchronized(System.out)
    			{
    				System.out.print("OUT=> (" + offset + ":" + length+") ");
					Utilities.printArray(buffer, 0, offset+length);
    				System.out.println("");
    			}
    		}
        	try {
	            sockOut.write(buffer, offset, length);
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @Override
        public void close() throws IOException
        {
        	if (traceClose)
        		Thread.dumpStack();
            sockIn.close();
        }
    }
	
    /**
     * Reads through a 128-byte staging array wrapped by byteBuffer, then copies into the caller's
     * array.
     */
    private class SocketChannelIn extends InputStream
    {
    	byte[] buf = new byte[128];
    	ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
    	
    	ReadableByteChannel readChannel;

    	SocketChannelIn()
        {
    		try
			{
    			// A stream-backed channel over the socket's input stream reads the way a blocking
    			// stream does; if it cannot be made, reads go straight to the SocketChannel.
    			readChannel = Channels.newChannel(socketChannel.socket().getInputStream());
			}
			catch (IOException e)
			{
				// fall back to reading from the socket channel directly
				readChannel = null;
			}
        }
    	
        @Override
        public int read() throws IOException
        {
        	try {
        		// A limit of 1 makes the channel read at most one byte into buf[0].
        		byteBuffer.clear().limit(1);
        		long ret = -1;
        		if (readChannel != null)
        			ret = readChannel.read(byteBuffer);
        		else
        			ret = socketChannel.read(byteBuffer);
				if(traceInput)
				{
					synchronized(System.out)
					{
						if (ret < 0)
							System.out.println("IN <= " + ret);
						else
							System.out.println("IN <= "+Integer.toHexString(buf[0]&0xff));
					}
				}
				if (ret == -1)
					return -1;
				return buf[0]&0xff;
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public int read(byte[] buffer) throws IOException
        {
            return read(buffer, 0, buffer.length);
        }

        @SuppressWarnings("hiding")
		@Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
        	try {
        		// At most 128 bytes are returned per call; e.g. a request for 300 bytes yields up
        		// to 128, so callers needing all of them must loop.
        		int thisCount = Math.min(length, buf.length);
        		byteBuffer.clear().limit(thisCount);
        		long ret = -1;
        		if (readChannel != null)
        			ret = readChannel.read(byteBuffer);
        		else
        			ret = socketChannel.read(byteBuffer);
        		// End of stream is thrown as EOFException instead of returning -1, and the catch
        		// below then reports it through commError unless closed is set.
        		if(ret == -1)
				{
					throw new EOFException("Read returned -1");
				}
				for (int i = 0; i<ret; i++)
				{
					buffer[offset + i] = buf[i];
				}
				if(traceInput)
				{
					synchronized(System.out)
					{
						System.out.print("IN <= (" + offset + "," + length+") <"+ret+"> ");
						Utilities.printArray(buffer, offset, (int)ret);
						System.out.println();
					}
				}
				return (int)ret;
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @Override
        public void close() throws IOException
        {
        	if (traceClose)
        		Thread.dumpStack();
        	if (readChannel != null)
        		readChannel.close();
            socketChannel.close();
        }
    }
    
    /**
     * Writes through a 1020-byte direct buffer, slicing larger arrays into chunks and looping
     * until every byte is accepted.
     */
    private class SocketChannelOut extends OutputStream
    {
    	private static final int bufLength = 1020;
    	ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufLength);

    	SocketChannelOut()
        {
        }

        @Override
        public void write(int b) throws IOException
        {
        	if(traceOutput)
        	{
        		synchronized(System.out)
        		{
        			System.out.println("OUT=> "+Integer.toHexString(b));
        		}
        	}
        	byteBuffer.clear();
        	byteBuffer.put((byte)b);
        	// Resetting position to 0 and limit to 1 exposes just the byte put above, as flip
        	// would.
        	byteBuffer.position(0);
        	byteBuffer.limit(1);
        	try {
        		long count = socketChannel.write(byteBuffer);
        		// A write that accepts no bytes is treated as a failure rather than retried.
        		if (count < 1)
        			throw new IOException("Unable to write byte");
        	}
        	catch (IOException ex)
        	{
        		if (!closed)
        		{
        			manager.commError();
        		}
        		throw ex;
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public void write(byte[] buffer) throws IOException
        {
        	if(traceOutput)
        	{
        		synchronized(System.out)
        		{
        			System.out.print("OUT=> ");
        			Utilities.printArray(buffer);
        			System.out.println();
        		}
        	}
        	int count = 0;
        	while (count < buffer.length)
        	{
        		// E.g. 2500 bytes go out as slices of 1020, 1020 and 460 if each write takes all
        		// of its slice; if a write takes only 600 of 1020, count advances by 600 and the
        		// next slice restarts from there.
        		int thisCount = Math.min(buffer.length - count, bufLength);
        		byteBuffer.clear();
        		byteBuffer.put(buffer, count, thisCount);
        		byteBuffer.flip();
        		try {
        			int writ = socketChannel.write(byteBuffer);
        			// count advances before the check, but a zero-byte write still ends in an
        			// IOException.
        			count += writ;
        			if (writ < 1)
        				throw new IOException("Unable to write byte");
        		}
        		catch (IOException ex)
        		{
        			if (!closed)
        			{
        				manager.commError();
        			}
        			throw ex;
        		}
        	}
        }

        @SuppressWarnings("hiding")
		@Override
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
        	if(traceOutput)
        	{
        		synchronized(System.out)
        		{
        			System.out.print("OUT=> (" + offset + "," + length+") ");
        			Utilities.printArray(buffer, offset, length);
        			System.out.println("");
        		}
        	}
        	int count = 0;
        	while (count < length)
        	{
        		int thisCount = Math.min(length - count, bufLength);
        		byteBuffer.clear();
        		// Slices start at offset+count, so only the caller's range offset..offset+length
        		// is sent.
        		byteBuffer.put(buffer, offset + count, thisCount);
        		byteBuffer.flip();
        		try {
        			int writ = socketChannel.write(byteBuffer);
        			count += writ;
        			if (writ < 1)
        				throw new IOException("Unable to write byte");
        		}
        		catch (IOException ex)
        		{
        			if (!closed)
        			{
        				manager.commError();
        			}
        			throw ex;
        		}
        	}
        }
        
        @Override
        public void close() throws IOException
        {
        	if (traceClose)
        		Thread.dumpStack();
            // Closing the channel also closes its socket, ending both directions of the
            // connection.
            socketChannel.close();
        }
    }

}
