/*
 * Runs one multiplexed byte stream over a Connection and sends each incoming packet to a handler
 * chosen by its leading channel byte. Callers register handlers through the set...Protocol
 * methods, start run() on its own thread, then call a connect overload. The keyed connect derives
 * an AES key from a salted SHA-1 of password and username, while the other overloads skip that
 * step. Every path ends in setIOStreams, which installs the data streams, passes them to the
 * registered handlers and wakes run() through connectLock. run() reads packets until a read fails,
 * then tells handlers and disconnect listeners, and either waits on restartLock for the next
 * connection or stops.
 */
package com.seltanex.protocols.secure;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.arrowboard.ArrowBoardProtocol;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.BadPasswordException;
import com.seltanex.util.BadTcpmuxResponseException;
import com.seltanex.util.CircularByteBuffer;
import com.seltanex.util.Connectable;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.FileUtils;
import com.seltanex.util.FlushingBufferedOutputStream;
import com.seltanex.util.LoggingInputStream;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * This class represents a secure connection.  It provides access to a
 * protocol multiplexing framework and uses custom protocols to 
 * provide services.
 *
 */
public class SecureProtocol implements Runnable,Connectable {

    /**
     * Fixed IVs, one for each direction, so the outgoing and incoming CFB8 streams built from the
     * same session key never start from the same IV.
     */
    public final static byte[] CLIENT_SERVER_INITIALIZATION_VECTOR = new byte[] {   1,  18,  35,  52,  69,  86, 103, 120,  -119,  -102,  -85,  -68,  -51,  -34,  -17,  -16};
    public final static byte[] SERVER_CLIENT_INITIALIZATION_VECTOR = new byte[] {  31,  46,  61,  76,  91, 106, 121, -120,  -105,   -90,  -75,  -60,  -45,  -30,  -15,    0};

    /**
     * Reported by getMaxProtocolVersion and used by the stream-based connect when it is given a
     * version of -1.
     */
    private static final int MAX_VERSION = 18;
    private static final String LOG_ID = "SECURE";

    /**
     * Indexed by the channel byte in finishPacket, only to build log text; its 36 entries cover
     * channels 0 to 35.
     */
    final String[] CHANNEL_NAMES = new String[] {
        "Control", "Info", "Librarian", "Event", "SolarNet Control", "SolarNet Librarian",  "Arrowboard",
        "7", "8", "9", "10", "11", "12", "13", "14", "15",
        "Display Driver 0", "DisplayDriver 1", "DisplayDriver 2", "DisplayDriver 3",
        "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "Scheduler 0", "Scheduler 1", "Scheduler 2", "Scheduler 3"
    };

    protected String logTag = "";

    public EmbededLibrarianProtocol librarianProtocol;
    /**
     * Both arrays have 16 slots, matching channel ranges 16–31 and 32–47 in readPacket, where slot
     * = channel minus the range start.
     */
    public EmbededDisplayDriverProtocol displayDriverProtocol[] = new EmbededDisplayDriverProtocol[16];
    public EmbededSourceProtocol sourceProtocol;
    public EmbededInfoProtocol infoProtocol;
    public EmbededSchedulerProtocol schedulerProtocol[] = new EmbededSchedulerProtocol[16];
    public ControlProtocol controlProtocol;
    public SolarNetControlProtocol solarnetControlProtocol;
    public EmbededLibrarianProtocol solarnetLibrarianProtocol;
    public ArrowBoardProtocol arrowboardProtocol;

    /**
     * Replaced by setIOStreams and set to null when a read loop ends or dispose runs, so code
     * using these must expect null between connections.
     */
    public volatile DataInputStream in;
    public volatile DataOutputStream out;
    public final Object sendLock = new Object();

    private final Reconnector reconnectManager;
    /**
     * Decides in run() whether to wait for a new connection after a disconnect; dispose clears it
     * so the loop ends instead.
     */
    private boolean reconnectable;

    /**
     * Non-null means connected; run() and waitUntilConnected block on connectLock while it is
     * null.
     */
    private Connection connection = null;

    private final Object restartLock = new Object();
    /**
     * Set by setIOStreams and consumed by run(), which clears it after its reconnect wait on
     * restartLock ends.
     */
    private volatile boolean restartNow = false;
    
    private volatile Object connectLock = new Object(); 
    /**
     * When true, finishPacket flushes after every packet; enablePacketSending(false) clears it so
     * several packets can leave in one flush.
     */
    volatile boolean flushOnPacketFinish = true;
    
    protected MsgLoginResponse loginResponse;

	public boolean debugPackets = false;
    protected boolean debug = false;
    private final ArrayList<DisconnectListener> disconnectListeners = new ArrayList<>();
	public volatile boolean terminated = false;
	public volatile boolean disposing = false;

	public volatile long lastTrafficTime = -1L;
    /**
     * Starts one day (60*60*24*10^9 = 86,400,000,000,000 ns) in the past, so a new object reports
     * a long receive silence until setIOStreams resets it.
     */
    public volatile long lastReceivedTrafficTime = System.nanoTime() - (60L*60*24*1000*1000*1000);
    public volatile long lastSentTrafficTime = -1L;

    private Thread readThread;
	private CircularByteBuffer debugBuffer = null;
    protected ConnectionLog connectionLog = null;
	/**
	 * Stays -1 until setIOStreams or setProtocolVersion stores a negotiated version.
	 */
	private int protocolVersion = -1;
	
    /**
     * The manager is told about restartLock each time a reconnectable connection drops; it is the
     * only route by which run() learns a reconnect is wanted besides a later connect call.
     */
    public SecureProtocol(Reconnector manager, boolean isServer, boolean reconnectable) {
        this.reconnectManager = manager;
        this.reconnectable = reconnectable;
        if (!isServer) {
            this.debugBuffer = null;
        }
    }

    /**
     * Leaves reconnectManager null and reconnectable false, so run() stops after the first
     * disconnect.
     */
    protected SecureProtocol() {
        this.reconnectManager = null;
    }

    public boolean connected() { return connection != null; }

    public void setDataDebug(boolean on) {
        if (on) {
            this.debugBuffer = null;
        } else {
            this.debugBuffer = null;
        }
    }

    @Override
    public void connect(Connection conn, InputStream ein, OutputStream eout) {
        connect(conn, ein, eout, -1, false);
    }

    /**
     * Uses ready-made streams with no handshake; only the output gets a 1024-byte flushing buffer.
     * A failed setTcpNoDelay is logged and ignored so the connection still proceeds.
     */
    public void connect(Connection conn, InputStream ein, OutputStream eout, int version, boolean tcpNoDelay) {
        if (ein == null) {
            throw new IllegalArgumentException("The input stream was null.");
        }
        if (eout == null) {
            throw new IllegalArgumentException("The output stream was null.");
        }
        try {
        	conn.setTcpNoDelay(tcpNoDelay);
        } catch (Exception ex) {
        	Log.error(LOG_ID, ex);
        }
        setIOStreams(conn, ein, new FlushingBufferedOutputStream( eout, 1024), version == -1? getMaxProtocolVersion() : version);
    }
    
    /**
     * Handshake over the raw socket: request the service with a text line, then for up to four
     * tries send a salt and username and encrypt a fixed confirmation under a key built from
     * password, username and salt. The reply byte decides what happens next. 0 ends the loop. 1
     * corrects the clock offset, 2 asks for a fresh salt, and 3 means a bad password. Afterwards
     * the server's encrypted confirmation and version byte are checked before setIOStreams
     * installs the cipher streams.
     */
    public void connect(Connection conn,
                          String username, String password, PasswordFetcher passwordProvider)
        throws InvalidAlgorithmParameterException, NoSuchPaddingException,
               NoSuchAlgorithmException, InvalidKeyException, IOException  {
        log("SecureProtocol.connect()");

        conn.setTcpNoDelay(true);
        
        SecureRandom random = new SecureRandom();
        boolean haventCheckedTCPMUXResponse = true;
        InputStream ein = null;
        OutputStream eout = null;
        SecretKeySpec key = null;
        byte[] key_data = null;
        
        String unique_unit_identifier = null;

        final InputStream rawIn = conn.getInputStream();
        final OutputStream rawOut = new FlushingBufferedOutputStream(conn.getOutputStream(), 1024);
        
        // When the provider needs the unit's identity, the second service is requested and its "+"
        // reply is read now, because the next line carries the unit identifier used to pick the
        // password; otherwise the reply is read inside the loop after the first salt is sent.
        if (passwordProvider == null || !passwordProvider.requireUniqueID()) {
        	rawOut.write("solartech1\r\n".getBytes("US-ASCII"));
        	log("asking for solartech1");
        } else {
        	rawOut.write("solartech2\r\n".getBytes("US-ASCII"));
        	rawOut.flush();
        	log("asking for solartech2");
        	haventCheckedTCPMUXResponse = false;
        	{
        		// Only the first byte is compared with "+"; the three-byte buffer just bounds how
        		// much of the reply line is kept for the error message.
        		byte[] tcpmux_response = new byte[3];
        		int response_len = FileUtils.readLine(rawIn, tcpmux_response);
            
        		if (response_len == 0) {
        			throw new NoContentException("TCP/MUX server shut down the connection prior to responding.");
        		}
            
        		if (!Utilities.isStringEqual("+", tcpmux_response, 0, 1)) {
        			throw new BadTcpmuxResponseException(
        					TR.get("Did not receive the correct response from the TCP/MUX server. (") + new String(tcpmux_response).replaceAll("\n", "[newline]").replaceAll("\0", "\\0") + ")");
        		}
        	}
            
			byte[] unique_line = new byte[128];
			// The identifier line is limited to 128 bytes and becomes the key for getPassword and
			// recheckPassword.
			int len = FileUtils.readLine(rawIn, unique_line);
			unique_unit_identifier = new String(unique_line, 0, len);
			
			password = passwordProvider.getPassword(unique_unit_identifier);
			if (password == null) {
				throw new IOException("User Canceled the connection.");
			}
        }
            
        // Added to the local clock when stamping each salt. After a status 1 reply it becomes unit
        // time minus local time, e.g. unit 1,000,500 ms and local 1,000,000 ms give 500, so the
        // next salt carries the unit's notion of time.
        long time_offset = 0;

		boolean bad_password = false;

        for (int connectionRetries = 0; connectionRetries < 4; connectionRetries++) {
            try {
            	if (debug) Log.info(LOG_ID, "%s: going through the connection loop.", logTag);
            	log("going through the connection loop");

                // A fresh 16-byte random salt each attempt; its leading eight bytes are then
                // overwritten with the millisecond timestamp, so status 2 (salt already seen) is
                // answered simply by looping.
                byte[] salt = new byte[16];
                random.nextBytes(salt);
                Utilities.storeLong(salt, 0, true, System.currentTimeMillis() + time_offset);


                log("writing salt %s", Utilities.arrayToString(salt));

                rawOut.write(salt);
                
                log("Sending username \"%s\", [%s]", username, Utilities.arrayToString(username.getBytes("UTF-8")));
                FileUtils.writeUTF(rawOut, username);

                // Key = first 16 bytes of SHA-1 over password bytes, username bytes, then the salt
                // (digest(salt) feeds the salt before finishing). The 20-byte digest is cut to 16
                // for AES-128, and the server can derive the same key because the salt went out in
                // the clear.
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                sha.update(password.getBytes("UTF-8"));
                sha.update(username.getBytes("UTF-8"));
                key_data = Arrays.copyOf(sha.digest(salt), 16);
                key = new SecretKeySpec(key_data, "AES");
                
                // CFB8 with no padding encrypts byte by byte, so each flush sends everything
                // written so far without waiting for a full block.
                Cipher out_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
                out_cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(CLIENT_SERVER_INITIALIZATION_VECTOR));
                eout = new CipherOutputStream(rawOut, out_cipher);

                log("Writing \"All is well\"");
                
                // The server decrypts this fixed text to learn whether both sides derived the same
                // key.
                eout.write("All is well".getBytes("UTF-8"));
                eout.flush();
                
                // The flag makes this read happen once, on the first attempt, after the first salt
                // and confirmation have been written.
                if (haventCheckedTCPMUXResponse) {
                	haventCheckedTCPMUXResponse = false;
	                byte[] tcpmux_response = new byte[3];
	                int response_len = FileUtils.readLine(rawIn, tcpmux_response);
	                   
	                if (response_len == 0) {
	                	log("zero-length tcpmux response.");
	                   	throw new NoContentException("TCP/MUX server shut down the connection prior to responding.");
	                }
	                              
	                if (!Utilities.isStringEqual("+", tcpmux_response, 0, 1)) {
	                	log("bad TCPMUX response: %s", Utilities.arrayToString(tcpmux_response));
	                	throw new BadTcpmuxResponseException(
	                					TR.get("Did not receive the correct response from the TCP/MUX server. (") + new String(tcpmux_response).replaceAll("\n", "[newline]").replaceAll("\0", "\\0") + ")");
	                }                 
                }
                
                // The status byte and any following timestamp come unencrypted from the raw
                // stream; -1 means the peer closed.
                int success = rawIn.read();
                log("Success reponse: %d", success);
                
                if (success == -1) {
                    throw new IOException(TR.get("disconnected."));
                } else if (success == 0) {
                    break;
                } else {
			// Every non-zero status is followed by the unit's 8-byte time, read even when only
			// status 1 uses it.
			long unit_time = FileUtils.readLong(rawIn);

			switch (success) {
                    case 1:
			    time_offset = unit_time - System.currentTimeMillis();
			    if (debug)
				Log.info(LOG_ID, logTag + "SecureProtocol.connect: the time was wrong; the calculated offset is " + time_offset);
				log("the time was wrong; the calculated offset is " + time_offset);
			    break;

			case 2:
			    if (debug)
				Log.info(LOG_ID, logTag + "SecureProtocol.connect: the controller has already seen the salt.");
				log("the controller already saw the salt");
			    break;

                    case 3:
				bad_password = true;
				if (debug) Log.info(LOG_ID, "%s: Bad password!!!!!", logTag);
				log("bad password");
				// The provider may supply a new password for up to three of the four attempts; a
				// null answer or the last attempt gives up with BadPasswordException.
				if (passwordProvider != null && connectionRetries < 3) {
					password = passwordProvider.recheckPassword(unique_unit_identifier, password);
					if (password == null) throw new BadPasswordException("Password was not accepted.");
				} else {
					throw new BadPasswordException("Password was not accepted.");
				}
                        break;

                    default:
			    if (debug)
				Log.info(LOG_ID, "!?!? success byte == " + success);
				log("Unrecognized response: 0x%x", success);
			    throw new IOException(TR.get("Unrecognized server response"));
                    }
                }
            } catch (IOException ex) {
            	log("Problem during connection!!! (bad_password == " + bad_password + "): " + ex);
				if (bad_password) {
					throw new BadPasswordException("Password was not accepted.");
				}
            }
        }

        if (debug) Log.info(LOG_ID, "Got through the connection loop, assembling the cipher.", logTag);
        log("Got through the connection loop, assembling the cipher.");
        
        // The incoming cipher uses the key from the final attempt and the server-to-client IV, so
        // it only matches what the server sends after accepting that salt.
        Cipher in_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        in_cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(SERVER_CLIENT_INITIALIZATION_VECTOR));
        ein = new CipherInputStream(rawIn, in_cipher);

        // Eleven bytes, the length of the confirmation text; a mismatch means the server encrypted
        // with a different key.
        byte[] confirmation = new byte[11];
        FileUtils.readFully(ein, confirmation);

        if (!Utilities.isStringEqual("All is well", confirmation, 0, 11)) {
			if (debug)
				Log.info(LOG_ID, "Confirmation string is wrong: \"" + new String(confirmation) + "\"");
			log("Confirmation string is wrong. %s", Utilities.arrayToString(confirmation));
			throw new BadPasswordException("Incorrect username/password");
		}
        // The first decrypted byte after the confirmation is the protocol version chosen by the
        // server.
        int version = ein.read();
        if (version == -1) throw new IOException("connection closed.");
        log("protocol version %d\n",version);
        // The provider is told the password worked only after the server's confirmation matched.
        if (passwordProvider != null) {
        	passwordProvider.passwordWorked(password);
		}

		if (debug) Log.info(LOG_ID, "%s: protocol version %d", logTag, version);

		setIOStreams(conn, ein, eout, version);
		if (debug) Log.info(LOG_ID, "%s: finished connect() without throwing an exception.", logTag);
		log("finished connecting without error.");
    }

    public void debug() {
        if (readThread != null) {
	        Log.info(LOG_ID, "%s: reading thread stack trace:\n%s", logTag, Utilities.formatStackTrace(readThread.getStackTrace()));
        }
        setDebug(true);
    }
    
    public void setDebug(boolean on) {
        this.debug = on;
    }
    
	/**
	 * Installs new streams and wakes the reader. Handlers get the new streams before connection is
	 * set, so run() cannot call connectionOpened on them while they still hold the old ones.
	 */
	protected void setIOStreams(Connection conn, InputStream ein, OutputStream eout, int version) {
		// A new connection starts with per-packet flushing even if the previous one had disabled
		// it.
		flushOnPacketFinish = true;  // Flush at the end of every packet again.
		DataInputStream old_in = in;
		DataOutputStream old_out = out;
		this.protocolVersion = version;

		// With a ConnectionLog the streams are wrapped so traffic is recorded; the input is
		// wrapped in LoggingInputStream in both branches.
		if(connectionLog != null) {
			in = new DataInputStream(connectionLog.getInputStream(new LoggingInputStream(ein, debugBuffer)));
			out = new DataOutputStream(connectionLog.getOutputStream(eout));
		} else {
			in = new DataInputStream(new LoggingInputStream(ein, debugBuffer));
			out = new DataOutputStream(eout);
		}

		setEmbededInputStreams(version);

		// Clearing terminated lets a reader that stopped after a non-reconnectable disconnect be
		// restarted with run().
		terminated = false;
		restartNow = true;

		// Reset all the data timeout timers.		
		final long nanoTime = System.nanoTime();
		lastTrafficTime = nanoTime;
		lastReceivedTrafficTime = nanoTime;
		lastSentTrafficTime = nanoTime;

		// Setting connection under connectLock and notifying wakes both run() and
		// waitUntilConnected.
		synchronized(connectLock) {
			connection = conn;

			connectLock.notifyAll();
		}

		// Wakes a run() loop blocked in its reconnect wait; restartNow was set above so that wait
		// ends.
		synchronized (restartLock) {
			restartLock.notifyAll();
		}

		// Old streams are closed only after the new ones are in place; close errors are ignored
		// because the old link is being discarded anyway.
		if (old_out != null) {
			try {
				old_out.close();
			}
			catch (Exception ex) {
			}
		}
		if (old_in != null) {
			try {
				old_in.close();
			}
			catch (Exception ex) {
			}
		}
	}


    /**
     * With secure true, delegates to the keyed handshake without a password provider. Otherwise it
     * sends a different service line plus username and password in plain text, expects a "+" line
     * and then two bytes. A first byte of 1 means rejected, and any other value accepts the second
     * byte as the version; it is a signed byte, so 0x90 would arrive as -112.
     */
    public  void connect(Connection conn, String username, String password, boolean secure)
	throws InvalidAlgorithmParameterException, NoSuchPaddingException,
               NoSuchAlgorithmException, InvalidKeyException, IOException {
        if (secure) {
            connect(conn, username, password, null);
            return;
        }

        InputStream rawIn = conn.getInputStream();
        OutputStream rawOut = new FlushingBufferedOutputStream(conn.getOutputStream(), 4096);

        rawOut.write("solartech1-insecure\r\n".getBytes("US-ASCII"));

        FileUtils.writeUTF(rawOut, username);
	FileUtils.writeUTF(rawOut, password);
	rawOut.flush();

        byte[] tcpmux_response = new byte[3];
        int response_len = FileUtils.readLine(rawIn, tcpmux_response);
            
        if (response_len == 0) {
            throw new NoContentException("TCP/MUX server shut down the connection prior to responding.");
        }
                              
        if (!Utilities.isStringEqual("+", tcpmux_response, 0, 1)) {
            throw new BadTcpmuxResponseException(
                TR.get("Did not receive the correct response from the TCP/MUX server. (") + new String(tcpmux_response).replaceAll("\n", "[newline]").replaceAll("\0", "\\0") + ")");
        }                 


        byte[] success = new byte[2];
        FileUtils.readFully( rawIn, success);

        if (success[0]==1) {
            System.out.print("Success response: ");
            Utilities.printArray(success);
            System.out.println("");

	    throw new IOException("Incorrect username/password");
        } else {
	    int version = success[1];
			setIOStreams(conn, rawIn, rawOut, version);
        }
    }


	/**
	 * Hands the current streams to every registered handler again with the new version, without
	 * replacing the streams.
	 */
	public void setProtocolVersion(int version) {
		this.protocolVersion = version;
		setEmbededInputStreams(version);
	}

	/**
	 * Only the info handler receives the output stream here; the others get just the input and the
	 * version. Handlers registered after a connect get their streams only at the next setIOStreams
	 * or setProtocolVersion call.
	 */
	private final void setEmbededInputStreams(int version) {
		if (controlProtocol != null)
			controlProtocol.setInput(in, version);
		if (infoProtocol != null)
			infoProtocol.setInput(in, out, version);
		if (librarianProtocol != null)
			librarianProtocol.setInput(in, version);
		if (solarnetLibrarianProtocol != null)
			solarnetLibrarianProtocol.setInput(in, version);
		if (sourceProtocol != null)
			sourceProtocol.setInput(in, version);

		for (EmbededDisplayDriverProtocol protocol : displayDriverProtocol) {
			if (protocol != null)
				protocol.setInput(in, version);
		}
		for (EmbededSchedulerProtocol protocol : schedulerProtocol) {
			if (protocol != null)
				protocol.setInput(in, version);
		}
		if (solarnetControlProtocol != null)
			solarnetControlProtocol.setInput(in, version);
		if (arrowboardProtocol != null)
			arrowboardProtocol.setInput(in, version);
	}

    /**
     * Closes and forgets the connection but leaves the streams, terminated and reconnectable as
     * they are.
     */
    public void disconnect() throws IOException {
	if (connection != null) {
		connection.close();
	}
	connection = null;
    }

    /** Disconnect listeners:
     * These methods are synchronized on disconnectListeners.
     */
    public void addDisconnectListener(DisconnectListener listener) {
      synchronized (disconnectListeners) {
      	// After dispose has notified and cleared the listeners, new ones are refused, since no
      	// further notification will reach them.
      	if (disposing) return;
        disconnectListeners.add(listener);
      }
    }

    public void removeDisconnectListener(DisconnectListener listener) {
      synchronized (disconnectListeners) {
        disconnectListeners.remove(listener);
      }
    }

    public List<DisconnectListener> getDisconnectListeners() {
      synchronized (disconnectListeners) {
        // Returns a copy so callers can iterate while other threads add or remove listeners.
        return new ArrayList<>(disconnectListeners);
      }
    }

    /**
     * terminated is set before anything is woken, so the wait loops in run() and
     * waitUntilConnected exit instead of sleeping again. Listeners are snapshotted and the list
     * cleared under its lock, then notified outside it so a listener may call back into this
     * object.
     */
    public void dispose() {
		if (debug) Log.info(LOG_ID, "%s: disposing of all resources.", logTag);
		terminated = true;
		reconnectable = false;

		if (connection != null) connection.close();
		connection = null;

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
    
	    List<DisconnectListener> copy;
	    synchronized (disconnectListeners) {
	    	copy = new ArrayList<>(disconnectListeners);
	    	disposing = true;
	    	disconnectListeners.clear();
	    }
	
	    synchronized (connectLock) {
	    	connectLock.notifyAll();
	    }
	    
	    synchronized (restartLock) {
	    	restartLock.notifyAll();
	    }
	    
	    for (DisconnectListener listener : copy) {
	    	listener.connectionClosed(this);
	    }
    }

    /**
     * Reader thread body. It waits for a connection, tells handlers it opened and reads packets
     * until one fails. It then clears the stream state, tells handlers and listeners, and either
     * waits to restart or stops.
     */
    public void run() {
		readThread = Thread.currentThread();
		
		while (!terminated) {
			boolean running = true;

			// Block until we are connected.
			synchronized (connectLock) {
				// Loops around wait so a spurious or unrelated wakeup does not start reading
				// without a connection; dispose wakes it through terminated.
				while (!terminated && connection == null) {
					try {
						connectLock.wait();
					} catch (Exception ex) {
						Log.warn(LOG_ID, ex);
					}
				}
			}
	    
			if (terminated) break;

			log("going into main loop");
	    
	    // Tell all the protocols that are up that the connection is up.
	    	if (infoProtocol != null) 
	    		infoProtocol.connectionOpened();
	    
	    	if (sourceProtocol != null)
	    		sourceProtocol.connectionOpened();
	    
	    	if (librarianProtocol != null)
	    		librarianProtocol.connectionOpened();

	    	if (solarnetLibrarianProtocol != null)
	    		solarnetLibrarianProtocol.connectionOpened();
	    
	    	for (EmbededDisplayDriverProtocol protocol : displayDriverProtocol) {
	    		if (protocol != null)
	    			protocol.connectionOpened();
	    	}
	
			for (EmbededSchedulerProtocol protocol : schedulerProtocol) {
				if (protocol != null)
					protocol.connectionOpened();
			}

			// Main loop
			while (running) {
				try {
					readPacket();
				} catch (EOFException ex) {
					logFailedPacket("Failed to read packet");
					log("EOFException: %s", ex);
					running = false;
				} catch (SocketException ex) {
					logFailedPacket("Failed to read packet");
					log("SocketException: %s", ex);
					running = false;
				} catch (SSLException ex) {
					logFailedPacket("Failed to read packet");
					log("SSLException: %s", ex);
					running = false;
				} catch (IOException ex) {
					try {
						// Discards up to 64 KiB of input already waiting, e.g. 100,000 available
						// bytes gives a 65,536-byte read.
						byte[] nothing = new byte[Math.min(64*1024, in.available())];
						if (nothing.length>0) {
							in.read(nothing);
						}
					} catch (Exception | Error problem) {
						Log.error(LOG_ID, problem);
					}
					logFailedPacket("Failed to read packet");
					log("IOException: %s", ex);
					if (!"Connection reset by peer".equals(ex.getMessage())) {
						Log.warn(LOG_ID, logTag, ex);
					}
					running = false;
				} catch (Exception ex) {
					logFailedPacket("Failed to read packet");
					log("Exception: %s", ex);
					Log.warn(LOG_ID, logTag, ex);
					if (debugBuffer != null)
						Log.warn(LOG_ID, "%s recent traffic: %s", logTag, Utilities.arrayToString(debugBuffer.getIterableArray()));
					running = false;

					// Delay one second.
					Utilities.sleep(1000);
				}
			}

			log("disconnected.");
	    
			// connection is cleared before the reconnect wait so waitUntilConnected blocks until
			// the next setIOStreams.
			connection = null;
			in = null;
			out = null;

			// Zero rather than -1 marks the timers as reset while disconnected.
			lastTrafficTime = 0;
			lastReceivedTrafficTime = 0;
			lastSentTrafficTime = 0;

			if (infoProtocol != null)
	    		infoProtocol.connectionClosed();

			if (sourceProtocol != null)
	    		sourceProtocol.connectionClosed();

			if (librarianProtocol != null)
	    		librarianProtocol.connectionClosed();

			if (solarnetLibrarianProtocol != null)
	    		solarnetLibrarianProtocol.connectionClosed();

			for (EmbededDisplayDriverProtocol protocol : displayDriverProtocol) {
				if (protocol != null)
					protocol.connectionClosed();
			}

			for (EmbededSchedulerProtocol protocol : schedulerProtocol) {
				if (protocol != null)
					protocol.connectionClosed();
			}

			// Listeners are called after every handler has been told the connection closed.
			notifyDisconnectionListeners();
				
	    // The manager receives restartLock; the wait then ends once restartNow is set, which
	    // setIOStreams does, or terminated is set, which dispose does. Clearing restartNow
	    // afterwards readies it for the next disconnect.
	    if (reconnectable) {
			if (reconnectManager != null) {
				reconnectManager.reconnectDesired(restartLock);
			}
			synchronized (restartLock) {
				while (!restartNow && !terminated) {
					try {
	                    if(debug) System.out.println("==== Waiting for reconnect");
						restartLock.wait();
					} catch (InterruptedException ex) {
						Log.warn(LOG_ID, ex);
					}
				}
				restartNow = false;
			}
	    } else {
	    	// Without reconnection, the first disconnect ends the thread for good.
	    	terminated = true;
			break;
		}
	}
	
	// Leaves the same cleared state whether the loop ended through dispose or a non-reconnectable
	// disconnect.
	connection = null;
	in = null;
	out = null;

	lastTrafficTime = 0;
	lastReceivedTrafficTime = 0;
	lastSentTrafficTime = 0;

	if (debug) Log.info(LOG_ID, "%s: secure protocol reading thread terminating.", logTag);
    }


	/**
	 * Works on a snapshot, and logs a listener's exception so the remaining listeners still run.
	 */
	protected void notifyDisconnectionListeners() {
		for (DisconnectListener l : getDisconnectListeners()) {
			try {
				l.connectionClosed(this);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

    /**
     * Reads one channel byte and lets the matching handler consume the rest of the packet.
     * Channels 0–15 are fixed handlers, 16–31 display drivers and 32–47 schedulers. Other values
     * match no range and nothing more is read.
     */
    protected void readPacket() throws IOException { 
	    int channel = in.readByte();
    
		if (channel == -1) {
			throw new EOFException("EOF while reading the channel");
		}

		if (debugPackets) Log.info(LOG_ID, "%s.run: read a packet on channel %d", logTag, channel);
        if (this.debugBuffer != null) this.debugBuffer.put((byte)(channel));
        
	    // Stamped before and after the handler so a long packet keeps the receive timer fresh
	    // while it is being read.
	    lastReceivedTrafficTime = lastTrafficTime = System.nanoTime();
	    
        /*** Fixed channel protocols
         */
	    if (channel >= 0 && channel < 16) {
	        // Channels 7 to 15 have no handler and are ignored after their channel byte.
	        switch (channel) {
	    	case 0: controlProtocol.readPacket();
	    		break;
	    	case 1: infoProtocol.readPacket();
	    		break;
	    	case 2: librarianProtocol.readPacket();
	    		break;
	    	case 3: sourceProtocol.readPacket();
	    		break;
            case 4: solarnetControlProtocol.readPacket();
                break;
            case 5: solarnetLibrarianProtocol.readPacket();
                break;
            case 6: arrowboardProtocol.readPacket();
            default: break;
	        }
	    }
	    
        /*** Display driver protocol
         */
	    if (channel >= 16 && channel < 32) {
	        // E.g. channel 18 gives driver 2; an empty slot raises an IOException, which ends the
	        // read loop in run().
	        int driver_id = channel - 16;
			if (displayDriverProtocol[driver_id]==null) {
	        		throw new IOException("Received a packet for display driver " + driver_id + " but there is no such display driver channel.");
			}
	        displayDriverProtocol[driver_id].readPacket();
	    }

        /*** Scheduler protocol
         */
	    if (channel >= 32 && channel < 48) {
	        // E.g. channel 33 gives scheduler slot 1.
	        int scheduler_id = channel - 32;
			schedulerProtocol[scheduler_id].readPacket();
	    }

		lastReceivedTrafficTime = lastTrafficTime = System.nanoTime();
		
		if (debugPackets) Log.info(LOG_ID, "%s.readPacket: finished packet on channel %d", logTag, channel);
    }
    
    
    /**
     * Disabling stops finishPacket from flushing so several packets can be queued. Re-enabling
     * after a disabled period flushes everything queued in one write and stamps the send timers;
     * enabling when already enabled does not flush.
     */
    public void enablePacketSending(boolean enabled) throws IOException {
        boolean flush = enabled && !flushOnPacketFinish;

        if (debugPackets) Log.info(LOG_ID, logTag+"enablePacketSending(" + enabled + ")");
        
        if (enabled) {
        	log("enabled packet sending.");
        } else {
        	log("disabled packet sending.");
        }
        
        this.flushOnPacketFinish = enabled;
        
        if (flush) {
            out.flush();
            lastSentTrafficTime = lastTrafficTime = System.nanoTime();
            if (debugPackets) Log.info(LOG_ID, "        "+logTag+"flushed the queued up data.");
        }
    }

    /**
     * Writes only the channel byte; the handler writes the body and then calls finishPacket. A
     * closed connection gives EOFException rather than a NullPointerException.
     */
    public void startPacket(int identifier) throws IOException {
        if (out == null) {
            throw new EOFException(logTag + "Cannot start packet as the connection is closed.");
        } else {
                out.writeByte(identifier);
        }
    }

    /**
     * The identifier only names the packet in the connection log. A value past the 36 names fails
     * the lookup, which is caught and logged so the packet still counts as sent.
     */
    public void finishPacket(int identifier) throws IOException {
        if (flushOnPacketFinish) {
            out.flush();
            lastSentTrafficTime = lastTrafficTime = System.nanoTime();
        }

        try {
        	logWrotePacket("sending " +CHANNEL_NAMES[identifier] + " packet");
        } catch (Exception  | Error ex) {
        	Log.error(LOG_ID, ex);
		}
    }

    /**
     * Each setter stores the handler and passes it the current connection log. Handlers set after
     * a connect get no streams until the next setIOStreams or setProtocolVersion.
     */
    public void setDisplayDriverProtocol(EmbededDisplayDriverProtocol ddp, 
					 int which) {
	displayDriverProtocol[which] = ddp;
	ddp.setConnectionLog(connectionLog);
    }

	public void setSchedulerProtocol(EmbededSchedulerProtocol sp, int which) {
		schedulerProtocol[which] = sp;
		sp.setConnectionLog(connectionLog);
	}

    public void setLibrarianProtocol(EmbededLibrarianProtocol lp) {
	librarianProtocol = lp;
	lp.setConnectionLog(connectionLog);
    }

    public void setSourceProtocol(EmbededSourceProtocol sp) {
	sourceProtocol = sp;
	sp.setConnectionLog(connectionLog);
    }

    public void setInfoProtocol(EmbededInfoProtocol ip) {
	infoProtocol = ip;
	ip.setConnectionLog(connectionLog);
    }

    /**
     * Unlike the other setters, this one does not pass the connection log to the handler.
     */
    public void setControlProtocol(ControlProtocol cp) {
        controlProtocol = cp;
    }

    public void setSolarNetControlProtocol(SolarNetControlProtocol scp) {
        solarnetControlProtocol = scp;
        scp.setConnectionLog(connectionLog);
    }

    public void setSolarNetLibrarianProtocol(EmbededLibrarianProtocol snlp) {
        solarnetLibrarianProtocol = snlp;
        snlp.setConnectionLog(connectionLog);
    }

    public void setArrowBoardProtocol(ArrowBoardProtocol p) {
		arrowboardProtocol = p;
		p.setConnectionLog(connectionLog);
	}

    public void setLogTag(String tag) {
        this.logTag = tag;
    }
    
    public String getLogTag() {
        return this.logTag;
    }
    
    /**
     * Fills 16 bytes, alternating eight bytes of time with eight random bytes. Even indices take
     * time bytes in shift order 0, 56, 8, 48, 16, 40, 24, 32; odd indices are random. E.g. time
     * 0x0102030405060708 puts 0x08 at [0], 0x01 at [2], 0x07 at [4] and 0x02 at [6]. The array
     * must hold at least 16 entries.
     */
    public static final void populateInitializationVector(byte[] vector, long time, Random random) {
        vector[0] = (byte) ((time>>0)&0xff);
        vector[1] = (byte) (random.nextInt(256)&0xff);
        vector[2] = (byte) ((time>>56)&0xff);
        vector[3] = (byte) (random.nextInt(256)&0xff);
        vector[4] = (byte) ((time>>8)&0xff);
        vector[5] = (byte) (random.nextInt(256)&0xff);
        vector[6] = (byte) ((time>>48)&0xff);
        vector[7] = (byte) (random.nextInt(256)&0xff);
        vector[8] = (byte) ((time>>16)&0xff);
        vector[9] = (byte) (random.nextInt(256)&0xff);
        vector[10] = (byte) ((time>>40)&0xff);
        vector[11] = (byte) (random.nextInt(256)&0xff);
        vector[12] = (byte) ((time>>24)&0xff);
        vector[13] = (byte) (random.nextInt(256)&0xff);
        vector[14] = (byte) ((time>>32)&0xff);
        vector[15] = (byte) (random.nextInt(256)&0xff);
    }

    /**
     * Returns once a connection is set or the object is terminated; exceptions during the wait,
     * interrupts included, are logged and waiting continues.
     */
    public void waitUntilConnected() {
        synchronized(connectLock) {
			while (!terminated && connection == null) {
				try {
					connectLock.wait();
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
        }
    }

    /**
     * Requires run() to have started, since readThread is set only there.
     */
    public void dumpReadingStack() {
        Log.info(LOG_ID, "%s", Utilities.formatStackTrace(readThread.getStackTrace()));
    }

    /**
     * Wraps the streams already in place so current traffic is logged too; streams installed later
     * by setIOStreams are wrapped there.
     */
    public void setConnectionLog(ConnectionLog log) {
		connectionLog = log;
		
		if(in!=null) {
			in = new DataInputStream(log.getInputStream(in));
		}
	
		if(out!=null) {
			out = new DataOutputStream(log.getOutputStream(out));
		}
			
		if(infoProtocol!=null) {
			infoProtocol.setConnectionLog(log);
		}
	
		if(librarianProtocol!=null) {
			librarianProtocol.setConnectionLog(log);
		}
	
		if(sourceProtocol!=null) {
			sourceProtocol.setConnectionLog(log);
		}
	
		if(displayDriverProtocol[0]!=null) {
			displayDriverProtocol[0].setConnectionLog(log);
		}

		if(schedulerProtocol[0]!=null) {
			schedulerProtocol[0].setConnectionLog(log);
		}
    }

	/**
	 * Messages go to the connection log when one is set and also to Log when debug is on.
	 */
	protected void log(String format, Object... args) {
		if (connectionLog != null) connectionLog.log(format, args);
		if (debug) Log.info(LOG_ID, format, args);
	}

	protected void logWrotePacket(String desc) {
		if (connectionLog != null) connectionLog.wrotePacket(desc);
	}

	/**
	 * Failures are recorded through the connection log's read-packet entry, so they sit among the
	 * incoming traffic.
	 */
	protected void logFailedPacket(String desc) {
		if (connectionLog != null) connectionLog.readPacket(desc);
	}

    public String toString() {
        return "SecureProtocol<" + this.logTag + ">";
    }

	public static int getMaxProtocolVersion() {
		return MAX_VERSION;
	}

	/**
	 * -1 until a connect or setProtocolVersion has stored a version.
	 */
	public int getProtocolVersion() {
		return this.protocolVersion;
	}
}
