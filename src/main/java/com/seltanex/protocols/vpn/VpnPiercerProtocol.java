package com.seltanex.protocols.vpn;

import com.seltanex.info.Log;
import com.seltanex.util.CircularByteBuffer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.LoggingInputStream;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class manages an encrypted connection from a client to a vpn server.
 */
public class VpnPiercerProtocol extends Thread {
	private static final String LOG_ID = "VpnPiercerProtocol";

	Socket socket; // The connection to the vpn server
	InputStream in; // For reading data down the socket
	OutputStream out; // For sending back data up the socket
	private final String host; // The hostname or address of the machine we
								// will be contacting
	public final int port; // the port the vpn service is running on
	public final byte key[]; // The AES encryption key used to talk with the
								// vpn service
	private volatile boolean running = true; // Are we currently running this
												// thread. If this happens to
												// be false, then we must be in
												// the process of shutting this
												// thread down.
	// the queue of packets waiting to be sent up the piercer
	ArrayBlockingQueue<VpnPacket> sendQueue = new ArrayBlockingQueue<VpnPacket>(128000);

	public boolean debug = false;

	/**
	 * Set to true once the connection to the other side has been established
	 * and the confirmation string read back from it was correct. Until then it
	 * remains false.
	 */
	private volatile boolean authenticated = false;

	/**
	 * When we read back a confirmation string from the remote machine, this is
	 * what we expect it to say; if it does not, the connection is rejected.
	 */
	private static final String CONFIRMATION_STRING = "I come not to praise Caesar but to bury him";

	/**
	 * All data read from this piercer is copied into this buffer so that it
	 * can be inspected for debugging purposes.
	 */
	private final CircularByteBuffer debugBuffer = new CircularByteBuffer(128 * 1024);

	/**
	 * Establishes the basic information about the piercer we are building and
	 * how we will later connect to it to send and receive encrypted packets.
	 * The constructor makes no network connections; that does not happen until
	 * connect is called.
	 * 
	 * @param a_host
	 *            the domain name (or ip address) of the host we're connecting
	 *            to. This must not be null
	 * @param a_port
	 *            the tcp port that the service is running on on the computer
	 *            we're connecting to
	 * @param a_key
	 *            the AES encryption key we will use for this connection. This
	 *            must not be null
	 */
	public VpnPiercerProtocol(final String a_host, final int a_port, final byte a_key[]) {
		if (a_host == null) {
			throw new IllegalArgumentException("address must not be null");
		}
		if (a_key == null) {
			throw new IllegalArgumentException("the encryption key may not be null");
		}
		host = a_host;
		port = a_port;
		key = a_key;
	}

	/**
	 * Copy the necessary values over so that we can reconnect to the same
	 * server. Note that this leaves us in an unconnected state; we must again
	 * call .connect before we can use it.
	 * 
	 * @param a_piercer
	 *            the piercer you wish to copy information from
	 */
	public VpnPiercerProtocol(final VpnPiercerProtocol a_piercer) {
		// This shares the same key array with the source piercer rather than copying it.
		host = a_piercer.host;
		port = a_piercer.port;
		key = a_piercer.key;
	}

	/**
	 * Returns true if the piercer believes it is connected to the other
	 * computer.
	 * 
	 * @return true if we have a healthy connection to the other side
	 */
	public boolean isConnected() {
		// An open socket is not enough; authenticated is set only after the confirmation string
		// checked out.
		return socket != null && socket.isConnected() && !socket.isClosed() && authenticated;
	}

	/**
	 * Returns the hostname that the connect method connects to
	 * 
	 * @return the name of the host this piercer is supposed to be piercing a
	 *         hole to
	 */
	public String getHostname() {
		return host;
	}

	/**
	 * Returns the buffer that contains the data read from the other side of
	 * the piercer, after decryption.
	 * 
	 * @return the log of the data coming in from the other computer.
	 */
	CircularByteBuffer getDebugbuffer() {
		return debugBuffer;
	}

	/**
	 * Shut down the sending thread if it is running and close down the socket
	 * connection and stop leaking.
	 */
	public void dispose() {
		// Cleared first so that the sending thread, once woken below, skips writing and leaves its
		// loop.
		running = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				Log.error(LOG_ID, "Error shutting down socket", ex);
			}
			socket = null;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException ex) {
				Log.warn(LOG_ID, "Error shutting down input stream", ex);
			}
			in = null;
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException ex) {
				Log.warn(LOG_ID, "Error shutting down output stream", ex);
			}
			out = null;
		}
		// wake up the sending thread so that it notices it should stop
		try {
			// A take() blocked on an empty queue only returns when something is queued; run() sees
			// running is false and never writes this packet. add() throws if the queue is full,
			// which is caught here.
			sendQueue.add(new VpnKeepAlivePacket());
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Connects to the other side of this encrypted link, verifies the
	 * encryption key and starts the sending thread. The connect method should
	 * not be called more than once, since the sending thread cannot be started
	 * twice.
	 * 
	 * @throws IOException
	 *             if there is a problem connecting to the other side.
	 * @throws NoSuchAlgorithmException
	 *             if the java we're running on doesn't support AES or CFB8
	 *             encryption modes
	 * @throws NoSuchPaddingException
	 *             if the java we're running on doesn't support AES or CFB8
	 *             encryption modes
	 * @throws InvalidKeyException
	 *             if the key provided to the constructor is not a valid AES key
	 * @throws InvalidAlgorithmParameterException
	 *             if the initialization vector is rejected by the cipher
	 */
	public void connect() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		try {
			if (debug)
				Log.info(LOG_ID, "connecting to " + host + ":" + port);
			socket = new Socket(host, port);
			// Each packet is flushed on its own in run(), so small writes should go out without
			// waiting to be combined.
			socket.setTcpNoDelay(true);
			// The value is 28800000 ms, eight hours. A read on a link that is silent that long
			// throws SocketTimeoutException.
			socket.setSoTimeout(28800000); // eight hours
			InputStream uin = socket.getInputStream();
			OutputStream uout = socket.getOutputStream();

			// Say hello to the other side!
			uout.write("solartech3\r\n".getBytes("US-ASCII"));

			// /////////////////////////////////////////////////////////////////////////
			// first read in the initialization vector
			// /////////////////////////////////////////////////////////////////////////
			byte[] iv = new byte[16];
			// The 16-byte IV, one AES block, arrives unencrypted before anything else. Both
			// directions use it together with the same key.
			FileUtils.readFully(uin, iv);
			Log.info(LOG_ID, "Read in the initialization vector: " + Utilities.arrayToString(iv));
			SecretKeySpec keyspec = new SecretKeySpec(key, "AES");

			// /////////////////////////////////////////////////////////////////////////
			// now set up an outgoing stream encryptor
			// /////////////////////////////////////////////////////////////////////////
			Cipher out_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			// The two directions need separate Cipher objects, because CFB8 keeps running state
			// and each stream must advance its own.
			out_cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
			// Buffer the output so that packets go out in larger chunks.
			out = new BufferedOutputStream(new CipherOutputStream(uout, out_cipher), 16 * 1024);

			// send a bit of encrypted data down the pipe
			byte[] bytes = "Friends, Romans, Countrymen: lend me your ears".getBytes("US-ASCII");
			// The flush is required. Otherwise the string sits in the 16 KB buffer, the server
			// never replies, and the read below waits until the socket timeout.
			out.write(bytes);
			out.flush();
			Log.info(LOG_ID, "wrote the confirmation string to %s:%d.", host, port);

			// /////////////////////////////////////////////////////////////////////////
			// now set up an incoming stream decryptor
			// /////////////////////////////////////////////////////////////////////////
			Cipher in_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			in_cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
			// Buffer the decrypted input; everything read is also copied into
			// the debug buffer.
			in = new BufferedInputStream(new LoggingInputStream(new CipherInputStream(uin, in_cipher), debugBuffer),
					64 * 1024);

			// make sure to read in the confirmation string, as it will be the
			// first readable thing coming down the pipe.
			byte[] buffer = new byte[CONFIRMATION_STRING.length()];
			// One byte per character in US-ASCII, so the string length equals the number of bytes
			// expected.
			FileUtils.readFully(in, buffer);
			if (!Arrays.equals(buffer, CONFIRMATION_STRING.getBytes("US-ASCII"))) {
				throw new IOException("Unable to decrypt the confirmation string: bad encryption key?");
			} else {
				Log.info(LOG_ID, "Read in the confirmation string from %s:%d, it was clearly good.", host, port);
			}
			Log.info(LOG_ID, "Launching the sending thread.");
			// A Thread can be started only once, so a second connect() throws
			// IllegalThreadStateException here. A bad confirmation throws before this point, so
			// the sending thread never starts.
			start();
			// Set after start(), so isConnected() stays false until the sending thread exists.
			authenticated = true; // Mark the connection as now valid, but not
									// before.
		} finally {
			// Reached whether or not the connection attempt succeeded.
			if (debug)
				Log.info(LOG_ID, "connection attempt to %s:%d finished.", host, port);
		}
	}

	/**
	 * Queue the given packet to be sent out to the other computer.
	 * 
	 * @param a_packet
	 *            the packet that we wish to ship off to the other computer.
	 * 
	 * @throws IOException
	 *             if the sendQueue is full and thus the connection can't
	 *             possibly be processing things promptly.
	 */
	public void send(VpnPacket a_packet) throws IOException, InterruptedException {
		// Fails fast instead of letting put() block the caller on a saturated link.
		if (sendQueue.remainingCapacity() == 0) {
			// if we have no more space on this queue, we would be
			// blocking or dropping packets. This is bad.
			throw new IOException("Output Queue to " + host + ":" + port + " is full.");
		}
		sendQueue.put(a_packet);
	}

	/**
	 * The sending thread: takes packets off the send queue and writes them to
	 * the other computer until the piercer is disposed or an error occurs.
	 */
	@Override
	public void run() {

		if (debug) {
			Log.info(LOG_ID, "VpnPiercerProtocol.run() (%s:%d)", host, port);
		}

		// The loop condition alone cannot stop a thread that is parked in take(); dispose() also
		// queues a packet to wake it.
		while (running) {
			try {
				final VpnPacket p = sendQueue.take();

				if (debug) {
					Log.info(LOG_ID, "VpnPiercerProtocol.run: got a packet (%s)", p);
				}

				// if no one has called dispose on this machine
				if (running) {
					p.write(out);
					out.flush();

					if (debug) {
						Log.info(LOG_ID, "VpnPiercerProtocol.run: send the packet (%s)", p);
					}
				}

			} catch (Exception | Error ex) {
				// If we get here, something is wrong with this VPN Piercer,
				// so stop sending and close the socket.
				Log.error(LOG_ID, ex);
				// Any failure ends the thread for good. Closing the socket also makes a reader
				// blocked in readPacket() fail instead of hanging.
				running = false;
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ex1) {
						Log.error(LOG_ID, ex1);
					}
				}
			}
		}

		if (debug) {
			Log.info(LOG_ID, "VpnPiercerProtocol.run: finished. (%s:%d)", host, port);
		}
	}

	/**
	 * Reads the next packet from the encrypted pipe, blocking until one
	 * arrives. This method will throw an exception if the socket was closed or
	 * the other end botched the protocol somehow.
	 * 
	 * @return the newly read VpnPacket
	 * @throws IOException
	 *             if the other side closed the connection or something bad
	 *             happened with the protocol
	 */
	public VpnPacket readPacket() throws IOException {
		if (in == null) {
			throw new EOFException("We don't have an input stream to read from!");
		}

		// The first byte selects the packet class; each class's stream constructor then reads only
		// the body that follows.
		int packet_type = in.read();
		if (packet_type == -1)
			throw new EOFException(host + ": The other side closed down");

		VpnPacket p;
		switch (packet_type) {
		// Both the ID constants and the bare numbers 2 and 4 here must stay in step with what each
		// packet's write() emits.
		case 2: // connection close
			p = new VpnConnectionClosePacket(in);
			break;
		case VpnDataPacket.ID:
			p = new VpnDataPacket(in);
			break;
		case VpnConnectionInitiationPacket.ID:
			p = new VpnConnectionInitiationPacket(in);
			break;
		case 4: // CYA
			Log.warn(LOG_ID, "Got a CYA packet!!!!!");
			p = new VpnCyaPacket(in);
			break;
		case VpnErrorPacket.ID:
			p = new VpnErrorPacket(in);
			break;
		default:
			throw new IOException(host + ": Unknown Packet (" + packet_type + ")");
		}
		return p;
	}

	/**
	 * Check the internal thread state to see if things are OK or not.
	 * 
	 * @return true if the sending thread has stopped or been told to stop.
	 */
	public boolean isDead() {
		return !running;
	}

	public static void main(String[] args) {
		byte[] key = null;
		String host = null;
		int port = 1039;

		for (String arg : args) {
			if (arg.startsWith("--key=")) {
				try {
					key = FileUtils.slurpData(new File(arg.substring(6)));
				} catch (Exception | Error ex) {
					ex.printStackTrace();
				}
			} else {
				String[] parts = arg.split(":");
				host = parts[0];
				port = Integer.parseInt(parts[1]);
			}
		}
		try {
			// After a successful connect the sending thread is still running, so the JVM keeps
			// going once main returns.
			new VpnPiercerProtocol(host, port, key).connect();
		} catch (Exception | Error ex) {
			ex.printStackTrace();
		}
	}
}
