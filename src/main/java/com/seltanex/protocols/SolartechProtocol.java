package com.seltanex.protocols;

import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.net.ThreadPool;
import com.seltanex.net.ThreadPoolThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.NotYetConnectedException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Implements the authentication handshake required for SolarNet connections. Classes
 * that extend this class are expected to implement the readPacket() method.
 */
public abstract class SolartechProtocol extends Thread implements ThreadPoolThread
{
	private final Reconnector connectionManager;

	private byte[] commSecret;
	private boolean restartable;
	private ThreadPool threadPool = null;

	protected volatile Connection connection = null;
	protected volatile DataInputStream in;
	protected volatile DataOutputStream out;
	protected Object restartLock = new Object();
	protected volatile boolean restartNow = false;
	protected int versionWaitTimeout = -1;

	protected int MINIMUM_PROTOCOL_VERSION = 0;
	protected int MAXIMUM_PROTOCOL_VERSION;
	protected boolean isServer;

	private boolean remoteIsLocal = false;

	private static final SecureRandom challengeRandom = new SecureRandom();

	private byte[]  authenticationChallenge = null;
	private byte[]  authenticationResponse;
	MessageDigest   authenticationDigest;
	protected volatile int protocolVersion = -1;
	protected volatile boolean authenticating = true;
	protected volatile boolean authenticated = false;
	protected volatile boolean aborted = false;

	protected final boolean waitForConnect;

	protected static Object thread_id_lock = new Object();
	protected static volatile int thread_id = 0;
	protected int this_thread_id;

	public SolartechProtocol(byte [] secret, Reconnector cm, boolean restartable, boolean waitForConnect)
	{
		commSecret = secret;
		this.connectionManager = cm;
		this.restartable = restartable;
		this.waitForConnect = waitForConnect;
		try
		{
			authenticationDigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException ex)
		{
			ex.printStackTrace();
		}
		synchronized(thread_id_lock)
		{
			this_thread_id = thread_id++;
		}
	}

	public void setCommSecret(byte [] newSecret){
		commSecret = newSecret;
	}
	/**
	 * Performs a handshake of protocol versions. This is also where the authentication handshake
	 * occurs to authenticate the remote side.
	 * @throws IOException
	 */
	public void negotiateVersion()
	    throws IOException
	{
		authenticating = true;
		authenticated = false;
		try
		{
			if(isServer)
			{
				boolean needToAuthenticate = !remoteIsLocal;
				if(commSecret.length == 0) needToAuthenticate = false;
				
				if(needToAuthenticate)
				{
					out.writeByte(0x80 | MAXIMUM_PROTOCOL_VERSION);
				}
				else out.writeByte(0x7F & MAXIMUM_PROTOCOL_VERSION);
				out.flush();
				
				protocolVersion = in.readUnsignedByte();
				if(protocolVersion > MAXIMUM_PROTOCOL_VERSION || protocolVersion < MINIMUM_PROTOCOL_VERSION)
				{
					throw new IOException("Unsupported protocol version ("+protocolVersion+")");
				}
				if(needToAuthenticate)
				{
					if(authenticationChallenge == null)
					{
						authenticationChallenge = new byte [16];
					}
	
					// Build the challenge from random bytes.
					challengeRandom.nextBytes(authenticationChallenge);
	
					// Send the challenge across.
					out.writeByte(8);
					out.write(authenticationChallenge, 0, 8);
					out.flush();
	
					// Get the response.
					if(authenticationResponse == null)
					{
						authenticationResponse = new byte [16];
					}
					in.readFully(authenticationResponse);
	
					// Now check the response.
					authenticationDigest.reset();
					authenticationDigest.update(commSecret);
					authenticationDigest.update(authenticationChallenge,0,8);
					// Reusing the authenticationChallenge buffer to compute digest without allocating more memory.
					try
					{
						authenticationDigest.digest(authenticationChallenge,0,16);
						if(MessageDigest.isEqual(authenticationChallenge, authenticationResponse))
						{
							out.writeByte(0);
							out.flush();
							authenticated = true;
						}
						else
						{
							out.writeByte(1);
							out.flush();
						}
					}
					catch(DigestException ex)
					{
						out.writeByte(2);
						out.flush();
					}
				}
				else
				{
					authenticated = true;
				}
				
				
			}
			else
			{
				int vb = in.readUnsignedByte();
	
				protocolVersion = Math.min(MAXIMUM_PROTOCOL_VERSION,(vb & 0x7F));
				out.writeByte(protocolVersion);
				out.flush();
	
				if((vb & 0x80) == 0x80)
				{
					// The other side is asking us to authenticate.
					int len = in.readUnsignedByte();
					if(authenticationChallenge == null || authenticationChallenge.length != Math.max(len,16))
					{
						authenticationChallenge = new byte [Math.max(len,16)];
					}
	
					in.readFully(authenticationChallenge,0,len);
	
					authenticationDigest.reset();
					authenticationDigest.update(commSecret);
					authenticationDigest.update(authenticationChallenge,0,len);
	
					// Reusing the authenticationChallenge buffer to compute digest without allocating more memory.
					try
					{
						authenticationDigest.digest(authenticationChallenge,0,16);
						out.write(authenticationChallenge, 0, 16);
						out.flush();
	
						int response = in.readUnsignedByte();
						if(response != 0)
						{
							throw new IOException(this+" Authentication failed (error code: "+response+")");
						}
					}
					catch(DigestException ex)
					{
						throw new IOException("Unable to create the digest: "+ex);
					}
				}
				authenticated = true;
				
				
			}
		}
		catch(IOException ex)
		{
			authenticating = false;
			throw ex;
		}
		authenticating = false;
	}
	
	protected abstract void readPacket()
	    throws IOException;

	/**
	 * Sets the maximum amount of time (in milliseconds) that the reader thread should wait for
	 * the negotiation of the connection version and authentication. A value of 0 indicates that
	 * the reader thread should not wait at all. A value less than 0 indicates that there is no limit.
	 * The default value is -1.
	 */
	public void setVersionWaitTimeout(int ms)
	{
		versionWaitTimeout = ms;
	}

	/**
	 * @param c the new connection
	 */
	public void reconnect(Connection c)
	{
		if(c == null) System.out.println(getClass()+".reconnect(null) !");
		synchronized(restartLock)
		{
			aborted = false;
			protocolVersion = -1;
			authenticating = true;
			authenticated = false;
			connection = c;
			in = new DataInputStream(new BufferedInputStream(c.getInputStream(),4096));
			out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream(),4096));
			remoteIsLocal = c.isOtherSideLocal();
			restartNow = true;
			restartLock.notify();
		}
	}

	@Override
	public void run()
	{
		// A pool thread (or one that waits for connect) keeps a connection handed to it before it ran.
		if(threadPool == null && !waitForConnect) restartNow = false;
		boolean firstTime = true;
		while(firstTime || restartable)
		{
			firstTime = false;
			if(threadPool != null || waitForConnect)
			{
				synchronized(restartLock)
				{
					while(!restartNow)
					{
						try {restartLock.wait();} catch(InterruptedException ex){}
					}
					restartNow = false;
				}
			}

			try
			{
				negotiateVersion();
				
				if(!authenticated)
				{
					throw new EOFException("Authentication failed."); // Treat failure to authenticate as though the connection fell over.
				}
				synchronized(versionLock)
				{
					versionLock.notifyAll();
				}
				while(true) readPacket();
			}
			catch(EOFException ex)
			{
				closeConnection();
			}
			catch(NotYetConnectedException ex)
			{
				closeConnection();
			}
			catch(IOException ex)
			{
				if(!"Connection reset by peer".equals(ex.getMessage())
					&& !"Socket closed".equals(ex.getMessage())
					)
				{
					System.out.println(getClass().getName()+": Connection terminated: "+ex);
					ex.printStackTrace();
				}

				closeConnection();
			}
			catch(Exception ex)
			{
				System.out.println(getClass().getName()+": unexpected exception: "+ex);
				ex.printStackTrace();

				closeConnection();
			}

			if(threadPool == null && !waitForConnect && restartable)
			{
				// If we are running our own thread, then we need to get the connection back.
				connectionManager.reconnectDesired(restartLock);
				synchronized(restartLock)
				{
					while(!restartNow)
					{
						try {restartLock.wait();} catch(InterruptedException ex){}
					}
					restartNow = false;
				}
			}
		}
	}

	protected abstract void connectionClosed();
	
	private final Object versionLock = new Object();
	
	// versionWaitTimeout<0 never timeout, anything else wraps the wait into (versionWaitTimeout) milliseconds
	// for any case, before it exits, it will check if it's authenticated with the protocol, if not it will throw an IOException
	protected void waitForVersionNegotiation()
	    throws IOException
	{
		if(connection == null) throw new IllegalStateException("waitForVersionNegotiation called while there is no connection.");
		synchronized(versionLock)
		{
			// We must wait for a full read from the remote side. The client should time out
			// the wait. 
			if(versionWaitTimeout < 0)
			{
				while((authenticating && !authenticated) && !aborted)
				{
					try {versionLock.wait();} catch(InterruptedException ex){}
				}
			}
			else if(versionWaitTimeout > 0)
			{
				if((authenticating && !authenticated) && !aborted)
				{
					try {versionLock.wait(versionWaitTimeout);} catch(InterruptedException ex){}
				}
			}
		}
		if(!authenticated) throw new IOException("Authentication failed (possibly due to a communications error).");
	}


	/**
	 * Returns the protocol version negotiated by this connection. If it
	 * has not finished being negotiated, then calling this will wait for the
	 * negotiation to finish.
	 * @return the negotiated protocol version
	 */
	public int getProtocolVersion()
	{
		try
		{
			waitForVersionNegotiation();
		}
		catch(IOException ex){}
		return protocolVersion;
	}
	
	private void closeConnection()
	{
		try
		{
			if(in != null) in.close();
			if(out != null) out.close();
		}
		catch(Exception ex){}
		aborted = true;
		synchronized(versionLock)
		{
			versionLock.notifyAll();
		}

		if(threadPool != null)
		{
			threadPool.connectionFinished(this);
		}

		connectionClosed();
	}

	public abstract void connectionOpened();

	@Override
	public void setThreadPool(ThreadPool tp)
	{
		threadPool = tp;
	}

	@Override
	public void connect(Connection c)
	{
		reconnect(c);
		connectionOpened();
	}

	@Override
	public void disconnect()
	{
		restartable = false;
		if(connection != null)
		{
			connection.close();

		}
		else
		{
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch(IOException ex){
				ex.printStackTrace();
			}
		}
		aborted = true;
		synchronized(versionLock)
		{
			versionLock.notifyAll();
		}
	}

	@Override
	public void terminate()
	{
		restartable = false;
		threadPool = null;
		if(connection != null)
		{
			connection.close();

		}
		else
		{
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch(IOException ex){
				ex.printStackTrace();
			}
		}
	}
}
