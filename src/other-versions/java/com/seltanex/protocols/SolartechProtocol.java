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
 * For use with ConnectionManagers.
 *
 */
abstract public class SolartechProtocol extends Thread implements ThreadPoolThread
{
	private final Reconnector connectionManager;
	private byte[] commSecret;
	private boolean restartable;
	private ThreadPool threadPool = null;
	
	/** The connection established by the ConnectionManager. */
	protected volatile Connection connection = null;

	/** The InputStream on the connection. */
	protected volatile DataInputStream in;

	/** The OutputStream on the connection. */
	protected volatile DataOutputStream out;

	/** Object to wait on for reconnections. */
	protected Object restartLock = new Object();

	/** False normally, but when the ConnectionManager notifies the restartLock, it
	 * sets this flag to true. The protocol should then be restarted using the
	 * new connection. */
	protected volatile boolean restartNow = false;

	/** The maximum time (in ms) that we will wait for negotiation. A value < 0 means
	 * that we wait indefinitely, 0 means that we don't wait at all.*/
	protected int versionWaitTimeout = -1;

	/** The minimum and maximum protocol versions that we are willing to use.
	 * The maximum is expected to be set by the implementing protocol. */
	protected int MINIMUM_PROTOCOL_VERSION = 0;
	protected int MAXIMUM_PROTOCOL_VERSION;

	/** true if this protocol is acting as a server. */
	protected boolean isServer;

	private boolean remoteIsLocal = false;

	private byte[] authenticationChallenge = null;
	private byte[] authenticationResponse;
	MessageDigest authenticationDigest;
	private static final SecureRandom challengeRandom = new SecureRandom();

	/** This is set to the protocol version in negotiateVersion(). */
	protected volatile int protocolVersion = -1;

	/** @see #authenticated */
	protected volatile boolean authenticating = true;
	/** Whether or not the protocol has been successfully authenticated. Important
	 * Note: Should be set to true at the end of negotiateVersion if remoteIsLocal,
	 * or if the comm secret is 0 bytes long, or after completing all the negotiations
	 * in those cases. */
	protected volatile boolean authenticated = false;
	/** Set to true when the connection is closed or the protocol is disconnected. */
	protected volatile boolean aborted = false;

	protected final boolean waitForConnect;
	protected static Object thread_id_lock = new Object();
	protected static volatile int thread_id = 0;
	protected int this_thread_id;


	/**
	 * Creates the protocol with the given comm secret.
	 */
	public SolartechProtocol(
			byte[] secret,
			Reconnector cm,
			boolean restartable,
			boolean waitForConnect)
	{
		commSecret = secret;
		connectionManager = cm;
		this.restartable = restartable;
		this.waitForConnect = waitForConnect;

		try {
			authenticationDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			// Should never happen.
			ex.printStackTrace();
		}

		synchronized (thread_id_lock)
		{
			this_thread_id = thread_id++;
		} // synchronized(thread_id_lock)
	}


	/** Sometimes the protocol will need to change the communication secret. It
	 * can do that by calling this. Note that a new secret should only be given
	 * if an old one still exists. A secret should not be set due to the protocol
	 * starting up, but only when one is "changed". */
	public void setCommSecret(byte[] newSecret)
	{
		this.commSecret = newSecret;
	}

	/** Negotiates the protocol version to share, then runs the comm secret
	 * challenge/response if the server asks for it. Sets authenticated to true
	 * on success; throws an IOException on communication errors. */
	public void negotiateVersion() throws IOException
	{
		authenticating = true;
		authenticated = false;
		try {
			if (isServer)
			{
				boolean needToAuthenticate = remoteIsLocal ? false : true; // should we authenticate?

				// We won't need to authenticate if the commSecret is
				// an empty byte array.
				if (commSecret.length == 0)
					needToAuthenticate = false;

				// See if we should authenticate an MD5 digest.
				if (needToAuthenticate) {
					// write and flush the max protocol version with the
					// MSB set:
					out.writeByte(MAXIMUM_PROTOCOL_VERSION | 0x80);
				} else {
					// write and flush the max protocol version with the MSB
					// cleared:
					out.writeByte(MAXIMUM_PROTOCOL_VERSION & 0x7f);
				}
				out.flush();

				// read the subprotocol to be used:
				protocolVersion = in.readUnsignedByte();
				if (protocolVersion > MAXIMUM_PROTOCOL_VERSION ||
				   protocolVersion < MINIMUM_PROTOCOL_VERSION)
					throw new IOException("Unsupported protocol version (" + protocolVersion + ")");

				if (needToAuthenticate) {
					if( authenticationChallenge == null )
						authenticationChallenge = new byte[16];

					byte[] nonce = new byte[8];
					challengeRandom.nextBytes(nonce);
					System.arraycopy(nonce, 0, authenticationChallenge, 0, 8);

					out.writeByte(8); // size
					out.write(authenticationChallenge, 0, 8);
					out.flush();

					if( authenticationResponse == null )
						authenticationResponse = new byte[16];

					in.readFully(authenticationResponse);

					// -----------------------------
					// NOTE: The 16-byte MD5 digest is computed over the
					// commSecret followed by the 8-byte challenge value.
					// -----------------------------
					authenticationDigest.reset();
					authenticationDigest.update(commSecret);
					authenticationDigest.update(authenticationChallenge, 0, 8);

					try {
						authenticationDigest.digest(authenticationChallenge, 0, 16);
						if(MessageDigest.isEqual(authenticationChallenge, authenticationResponse)) {
							// Success. The auth was valid.
							out.writeByte(0);
							out.flush();
							authenticated = true;
						} else {
							// Fail. Wrong password.
							out.writeByte(1);
							out.flush();
						}
					} catch (DigestException ex) {
						// An unknown exception occurred. The authentication failed.
						out.writeByte(2);
						out.flush();
					}
				} else {
					// we're not using an authentication check. Just accept it.
					authenticated = true;
				}
				// if authentication wasn't successful, aborted should be set to true.
			}
			else // as a client:
			{
				// Read the max protocol version the server wants to use:
				int versionByte = in.readUnsignedByte();
				// Set the protocol version to be the minimum of the two:
				protocolVersion = Math.min(MAXIMUM_PROTOCOL_VERSION, versionByte & 0x7f);
				// Send back the chosen protocol version:
				out.writeByte(protocolVersion);
				out.flush();

				// Only conduct the authentication if the MSB is set:
				if ((versionByte & 128) == 128) {
					int len = in.readUnsignedByte();
					if( authenticationChallenge == null ||
							authenticationChallenge.length != Math.max(len, 16))
						authenticationChallenge = new byte[Math.max(len, 16)];

					in.readFully(authenticationChallenge, 0, len);

					// NOTE: The 16-byte MD5 digest is computed over the
					// commSecret followed by the challenge value.
					authenticationDigest.reset();
					authenticationDigest.update(commSecret);
					authenticationDigest.update(authenticationChallenge, 0, len);
					try {
						authenticationDigest.digest(authenticationChallenge, 0, 16);

						// Send the response back...
						out.write(authenticationChallenge, 0, 16);
						out.flush();

						// Find out if the auth was valid.
						int response = in.readUnsignedByte();
						if (response != 0) {
							throw new IOException(this + " Authentication failed (error code: " + response + ")");
						}
					} catch (DigestException ex) {
						throw new IOException("Unable to create the digest: " + ex);
					}
				} // We're successful as a client if we didn't encounter any problems. Assume that here.

				// If we haven't thrown a exception by here, we're fine.
				authenticated = true;
			}
		} catch(IOException ex) {
			authenticating = false;
			throw ex;
		}

		authenticating = false;
	}

	protected abstract void readPacket() throws IOException;

	public void setVersionWaitTimeout(int ms) {
		versionWaitTimeout = ms;
	}

	/** Resets all connection-specific fields, etc. WARNING: This should not be
	 * called by the implementing protocol! It will be called by the connection
	 * manager that the protocol has registered with. It's really really
	 * important that the connection NOT be null!! */
	public void reconnect(Connection c) {
		if( c == null )
			System.out.println( getClass() + ".reconnect(null) !" );
		synchronized(restartLock) {
			aborted = false;
			protocolVersion = -1;
			authenticating = true;
			authenticated = false;

			connection = c;

			in = new DataInputStream(new BufferedInputStream(c.getInputStream(), 4096));
			out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream(), 4096));

			remoteIsLocal = c.isOtherSideLocal();
			restartNow = true;
			restartLock.notify(); // wake the waiting thread
		}
	}

	@Override
	public void run()
	{
		restartNow = false;
		boolean firstTime = true;
		while(firstTime || restartable) {
			firstTime = false;

			// if pooled, or asked to wait for a connection, wait until one is given.
			if (threadPool != null || waitForConnect) {
				synchronized (restartLock) {
					while (!restartNow) {
						try {
							restartLock.wait();
						}
						catch (InterruptedException e) { }
					}
					restartNow = false;
				} // synchronized(restartLock)
			}

			try {
				negotiateVersion();

				if(!authenticated)
					throw new EOFException("Authentication failed.");
				synchronized (versionLock) {
					versionLock.notifyAll();
				}
				while (true) {
					readPacket();
				}
			}
			catch (EOFException ex) {
				// The connection has died for some reason. Close it.
				closeConnection();
			} catch (NotYetConnectedException ex) {
				closeConnection();
			} catch (IOException ex) {
				if (
				   !"Connection reset by peer".equals(ex.getMessage())
				   && !"Socket closed".equals(ex.getMessage()) ) {
					System.out.println( getClass().getName() + ": Connection terminated: " + ex );
					ex.printStackTrace();
				}
				closeConnection(); // remove the connection
			} catch (Exception ex) {
				System.out.println( getClass().getName() + ": unexpected exception: " + ex );
				ex.printStackTrace();
				closeConnection(); // remove the connection
			}

			// if not pooled and not waiting for connects, ask the connection
			// manager for a new connection and wait for it.
			if (threadPool == null && !waitForConnect && restartable) {
				connectionManager.reconnectDesired(restartLock);

				synchronized (restartLock)
				{
					while (!restartNow)
					{
						try { restartLock.wait(); } catch (InterruptedException ex)
						{
						} // wait for the restartLock... rebuild a connection
					}
					restartNow = false;
				} // synchronized(restartLock) for reconnection
			} // if not in the pool; wait for a reconnect
		} // while restartable
	} // run

	/** Called when the connection is closed. */
	protected abstract void connectionClosed();

	final private Object versionLock = new Object();

	/** Waits until it's been verified that the protocol version has been
	 * negotiated. */
	protected void waitForVersionNegotiation() throws IOException {
		if( connection == null ) {
			throw new IllegalStateException("waitForVersionNegotiation called while there is no connection.");
		}

		synchronized( versionLock ) {
			if( versionWaitTimeout < 0 ) {
				while( authenticating && !authenticated && !aborted )
					try { versionLock.wait(); } catch (InterruptedException ex) { }
			} else if( versionWaitTimeout > 0 ) {
				if( authenticating && !authenticated && !aborted ) {
					try{ versionLock.wait(versionWaitTimeout); } catch (InterruptedException ex) { }
				}
			}
		} // synchronized(versionLock)

		if( !authenticated ) {
			throw new IOException("Authentication failed (possibly due to a communications error).");
		}
	}

	public int getProtocolVersion() {
		try {
			waitForVersionNegotiation();
		} catch( IOException ex ) {}
		return protocolVersion;
	}

	/** Closes all streams, and removes the protocol from its assigned
	 * threadPool. */
	private void closeConnection() {
		try {
			if (in!=null) in.close();
			if (out!=null) out.close();
		}
		catch (Exception ex) { /* do nothing */ }

		aborted = true;
		synchronized(versionLock) {
			versionLock.notifyAll();
		}

		// If we're part of a thread pool, remove ourselves.
		if (threadPool != null) {
			threadPool.connectionFinished(this);
		}

		// tell the protocol it's done.
		connectionClosed();
	}

	public abstract void connectionOpened();

	@Override
	public void setThreadPool(ThreadPool tp) {
		threadPool = tp;
	}

	@Override
	public void connect(Connection c) {
		reconnect(c);
		// Do anything specific to the protocol.
		connectionOpened();
	}

	@Override
	public void disconnect() {
		restartable = false;
		if( connection != null ) {
			connection.close();
		} else {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch( IOException ex ) {
				ex.printStackTrace();
			}
		}

		aborted = true;
		synchronized(versionLock) {
			versionLock.notifyAll();
		}
	}

	@Override
	public void terminate() {
		restartable = false;
		threadPool = null;
		if( connection != null ) {
			connection.close();
		} else {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch( IOException ex ) {
				ex.printStackTrace();
			}
		}
	}

} // SolartechProtocol
