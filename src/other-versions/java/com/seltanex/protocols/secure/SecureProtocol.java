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
 * This class implements the secure protocol that is used by the embedded
 * controllers and the admin tool to communicate.
 */
public class SecureProtocol implements Runnable, Connectable
{
    public static final byte CLIENT_SERVER_INITIALIZATION_VECTOR[] = {
        (byte) 0x01, (byte) 0x12, (byte) 0x23, (byte) 0x34, (byte) 0x45, (byte) 0x56, (byte) 0x67, (byte) 0x78,
        (byte) 0x89, (byte) 0x9a, (byte) 0xab, (byte) 0xbc, (byte) 0xcd, (byte) 0xde, (byte) 0xef, (byte) 0xf0
    };

    public static final byte SERVER_CLIENT_INITIALIZATION_VECTOR[] = {
        (byte) 0x1f, (byte) 0x2e, (byte) 0x3d, (byte) 0x4c, (byte) 0x5b, (byte) 0x6a, (byte) 0x79, (byte) 0x88,
        (byte) 0x97, (byte) 0xa6, (byte) 0xb5, (byte) 0xc4, (byte) 0xd3, (byte) 0xe2, (byte) 0xf1, (byte) 0x00
    };

    private static final String LOG_ID = "SECURE";

    private static final int MAX_VERSION = 17;            // Highest protocol version supported.

    final String CHANNEL_NAMES[] = {
        "Control", "Info", "Librarian", "Event", "SolarNet Control", "SolarNet Librarian", "Arrowboard",
        "7", "8", "9", "10", "11", "12", "13", "14", "15",
        "Display Driver 0", "DisplayDriver 1", "DisplayDriver 2", "DisplayDriver 3",
        "20", "21", "22", "23", "24", "25", "26", "27",
        "28", "29", "30", "31",
        "Scheduler 0", "Scheduler 1", "Scheduler 2", "Scheduler 3"
    };

    protected String logTag = "";

    public EmbededLibrarianProtocol librarianProtocol;

    public EmbededDisplayDriverProtocol[] displayDriverProtocol = new EmbededDisplayDriverProtocol[16];

    public EmbededSourceProtocol sourceProtocol;

    public EmbededInfoProtocol infoProtocol;

    public EmbededSchedulerProtocol[] schedulerProtocol = new EmbededSchedulerProtocol[16];

    public ControlProtocol controlProtocol;

    public SolarNetControlProtocol solarnetControlProtocol;

    public EmbededLibrarianProtocol solarnetLibrarianProtocol;

    public ArrowBoardProtocol arrowboardProtocol;

    /**
     * This is the data input stream, if it is open.
     */
    public volatile DataInputStream in;

    public volatile DataOutputStream out;

    public final Object sendLock = new Object();

    /**
     * This is the manager which coordinates reconnection attempts.
     */
    private final Reconnector reconnectManager;

    /**
     * Indicates whether this connection is intended to automatically reconnect.
     */
    private boolean reconnectable;

    /**
     * The undergoing connection with the master site, or null if the connection
     * has been closed.
     */
    private Connection connection = null;

    /**
     * The lock object used to signal the master with regards to reconnection
     * attempts.
     */
    private final Object restartLock = new Object();

    /**
     * This variable indicates that the master has signalled that now
     * reconnection can begin.
     */
    private volatile boolean restartNow = false;

    /**
     * The lock used to synchronize connection attempts.
     */
    private volatile Object connectLock = new Object();

    volatile boolean flushOnPacketFinish = true;

    protected MsgLoginResponse loginResponse;

    public boolean debugPackets = false;

    /**
     * If true, diagnostic messages are written to the log.
     */
    protected boolean debug = false;

    /**
     * This is the list of listeners which are notified when a disconnection
     * event appears.
     */
    private final ArrayList<DisconnectListener> disconnectListeners = new ArrayList<>();

    public volatile boolean terminated = false;

    public volatile boolean disposing = false;

    public volatile long lastTrafficTime = -1;

    public volatile long lastReceivedTrafficTime = System.nanoTime() - 86_400_000_000_000L;

    public volatile long lastSentTrafficTime = -1;

    private Thread readThread;

    private CircularByteBuffer debugBuffer = null;

    protected ConnectionLog connectionLog = null;

    /**
     * Constructs a new secure protocol instance for communicating over the
     * network.
     *
     * @param manager The manager which coordinates reconnection attempts, or
     * null if this side of the connection doesn't intend to reconnect.
     * @param isServer Whether this side is the server side of the connection.
     * @param reconnectable Set this to true if the connection should attempt to
     * reconnect if the current connection closes.
     */
    public SecureProtocol(Reconnector manager, boolean isServer, boolean reconnectable)
    {
        reconnectManager = manager;
        this.reconnectable = reconnectable;

        if (!isServer) {
            debugBuffer = null;
        }
    }

    /**
     * Creates a secure protocol without any client/server connections
     * whatsoever. This entails no reconnection logic or data reading thread.
     * Consequently, it can be manually placed into a particular state for the
     * purpose of debugging it.
     */
    protected SecureProtocol()
    {
        reconnectManager = null;
    }

    public boolean connected()
    {
        return connection != null;
    }

    public void setDataDebug(boolean on)
    {
        if (on) {
            debugBuffer = null;
        }
        else {
            debugBuffer = null;
        }
    }

    /**
     * Starts using the specified bi-directional data streams with the secure
     * protocol, at the highest supported protocol version.
     * <br>
     * This method is called once the handshake between the two sides has
     * occurred. This class then attempts to read data from the streams and
     * process it using the rules of the secure protocol.
     *
     * @param c The underlying connection object. This object may be closed by
     * this protocol in case of critical errors.
     * @param ein The input stream containing incoming data.
     * @param eout The output stream sending data to wherever the counterpart
     * sits.
     */
    @Override
    public void connect(final Connection c, InputStream ein, OutputStream eout)
    {
        connect(c, ein, eout, -1, false);
    }

    /**
     * Starts using the specified bi-directional data streams with the secure
     * protocol.
     * <br>
     * This method is called once the handshake between the two sides has
     * occurred. This class then attempts to read data from the streams and
     * process it using the rules of the secure protocol.
     *
     * @param c The underlying connection object. This object may be closed by
     * this protocol in case of critical errors.
     * @param ein The input stream containing incoming data.
     * @param eout The output stream sending data to wherever the counterpart
     * sits.
     * @param version The protocol version to use, or -1 for the highest
     * supported version.
     * @param tcpNoDelay Whether to disable Nagle's algorithm on the
     * connection.
     */
    public void connect(
            final Connection c,
            InputStream ein,
            OutputStream eout,
            int version,
            boolean tcpNoDelay)
    {
        if (ein == null) {
            throw new IllegalArgumentException("The input stream was null.");
        }
        if (eout == null) {
            throw new IllegalArgumentException("The output stream was null.");
        }

        try {
            c.setTcpNoDelay(tcpNoDelay);
        }
        catch (Exception ex) {
            Log.error(LOG_ID, ex);
        }

        FlushingBufferedOutputStream o = new FlushingBufferedOutputStream(eout, 1024);

        setIOStreams(c, ein, o, (version == -1 ? getMaxProtocolVersion() : version));

    }

    /**
     * Performs the encrypted login handshake over the specified connection and,
     * once it succeeds, starts using the connection with the secure protocol.
     *
     * @param c The underlying connection object. Must implement getInputStream
     * and getOutputStream. This object may be closed by this protocol in case of
     * critical errors.
     * @param username The username of the login information
     * @param password The password for the login information.
     * @param passwordProvider A functional object to request passwords from the
     * user in case the first few fail.
     *
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public void connect(
            final Connection c,
            String username,
            String password,
            PasswordFetcher passwordProvider
    ) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException
    {
        log("SecureProtocol.connect()");
        c.setTcpNoDelay(true);

        Random random = new SecureRandom();
        boolean haventCheckedTCPMUXResponse = true;
        InputStream ein = null;
        OutputStream eout = null;
        SecretKeySpec key = null;
        byte key_data[] = null;
        String unique_unit_identifier = null;

        InputStream uin = c.getInputStream();
        OutputStream uout = new FlushingBufferedOutputStream(c.getOutputStream(), 1024);

        if (passwordProvider != null && passwordProvider.requireUniqueID()) {
            uout.write("solartech2\r\n".getBytes("US-ASCII"));
            uout.flush();

            log("asking for solartech2");
            haventCheckedTCPMUXResponse = false;
            byte[] tcpmux_response = new byte[3];

            int response_len
                    = FileUtils.readLine(uin, tcpmux_response);

            if (response_len == 0) {
                throw new NoContentException("TCP/MUX server shut down the connection prior to responding.");
            }
            else if (!Utilities.isStringEqual("+", tcpmux_response, 0, 1)) {
                throw new BadTcpmuxResponseException(TR.get("Did not receive the correct response from the TCP/MUX server. (")
                        + new String(tcpmux_response).replaceAll("\n", "[newline]").replaceAll("\0", "\\0") + ")");
            }

            byte[] unique_line = new byte[128];
            int len = FileUtils.readLine(uin, unique_line);
            unique_unit_identifier = new String(unique_line, 0, len);
            password = passwordProvider.getPassword(unique_unit_identifier);

            if (password == null) {
                throw new IOException("User Canceled the connection.");
            }
        }
        else {
            uout.write("solartech1\r\n".getBytes("US-ASCII"));
            log("asking for solartech1");
        }

        boolean bad_password = false;

        int connectionRetries = 0;

        long time_offset = 0;

        while (connectionRetries < 4) {
            /* Write the time info into the beginning of the salt. */
            try {
                if (debug) {
                    Log.info(LOG_ID, "%s: going through the connection loop.", logTag);
                }
                log("going through the connection loop");

                byte[] salt = new byte[16];
                random.nextBytes(salt);
                Utilities.storeLong(salt, 0, true, System.currentTimeMillis() + time_offset);

                log("writing salt %s", Utilities.arrayToString(salt));

                uout.write(salt);

                /* Write the username */
                log("Sending username \"%s\", [%s]", username, Utilities.arrayToString(username.getBytes("UTF-8")));
                FileUtils.writeUTF(uout, username);

                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                sha.update(password.getBytes("UTF-8"));
                sha.update(username.getBytes("UTF-8"));
                key_data = Arrays.copyOf(sha.digest(salt), 16);
                key = new SecretKeySpec(key_data, "AES");

                Cipher out_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
                out_cipher.init(
                        Cipher.ENCRYPT_MODE,
                        key,
                        new IvParameterSpec(CLIENT_SERVER_INITIALIZATION_VECTOR)
                );
                eout = new CipherOutputStream(uout, out_cipher);

                /* Verify that things are working. */
                log("Writing \"All is well\"");
                eout.write("All is well".getBytes("UTF-8"));
                eout.flush();

                /* Verify that TCPMUX is working. */
                if (haventCheckedTCPMUXResponse) {
                    haventCheckedTCPMUXResponse = false;

                    byte[] tcpmux_response = new byte[3];

                    int response_len
                            = FileUtils.readLine(uin, tcpmux_response);

                    if (response_len == 0) {
                        log("zero-length tcpmux response.");
                        throw new NoContentException("TCP/MUX server shut down the connection prior to responding.");
                    }
                    else if (!Utilities.isStringEqual("+", tcpmux_response, 0, 1)) {
                        log("bad TCPMUX response: %s", Utilities.arrayToString(tcpmux_response));
                        throw new BadTcpmuxResponseException(TR.get("Did not receive the correct response from the TCP/MUX server. (")
                                + new String(tcpmux_response).replaceAll("\n", "[newline]").replaceAll("\0", "\\0") + ")");
                    }
                }

                /* check if we are done. */
                int success = uin.read();

                log("Success reponse: %d", success);

                if (success == -1) {
                    throw new IOException(TR.get("disconnected."));
                }
                else if (success == 0) {
                    break;
                }
                long unit_time = FileUtils.readLong(uin);

                switch (success) {
                    case 1:
                        time_offset = unit_time - System.currentTimeMillis();

                        if (debug) {
                            Log.info(LOG_ID, logTag + "SecureProtocol.connect: the time was wrong; the calculated offset is " + time_offset);
                        }
                        log("the time was wrong; the calculated offset is " + time_offset);
                        break;

                    case 2:
                        if (debug) {
                            Log.info(LOG_ID, logTag + "SecureProtocol.connect: the controller has already seen the salt.");
                        }
                        log("the controller already saw the salt");
                        break;

                    case 3:
                        bad_password = true;

                        if (debug) {
                            Log.info(LOG_ID, "%s: Bad password!!!!!", logTag);
                        }

                        log("bad password");
                        /* Prompt for a correct password. */
                        if (passwordProvider != null && connectionRetries < 3) {
                            password = passwordProvider.recheckPassword(unique_unit_identifier, password);
                        }
                        else {
                            throw new BadPasswordException("Password was not accepted.");
                        }
                        break;

                    default:
                        if (debug) {
                            Log.info(LOG_ID, "!?!? success byte == " + success);
                        }

                        log("Unrecognized response: 0x%x", success);
                        throw new IOException(TR.get("Unrecognized server response"));
                }
            }
            catch (IOException ex) {
                log("Problem during connection!!! (bad_password == " + bad_password + "): " + ex);
                if (bad_password) {
                    throw new BadPasswordException("Password was not accepted.");
                }
            }
            connectionRetries++;
        }

        if (debug) {
            Log.info(LOG_ID, "Got through the connection loop, assembling the cipher.", logTag);
        }
        log("Got through the connection loop, assembling the cipher.");

        /* Go ahead and create the input stream, now that we can do it. */
        Cipher in_cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        in_cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new IvParameterSpec(SERVER_CLIENT_INITIALIZATION_VECTOR)
        );
        ein = new CipherInputStream(uin, in_cipher);

        /* Verify that things are working. */
        byte confirmation[] = new byte[11];
        FileUtils.readFully(ein, confirmation);

        if (!Utilities.isStringEqual("All is well", confirmation, 0, 11)) {
            if (debug) {
                Log.info(LOG_ID, "Confirmation string is wrong: \"" + new String(confirmation) + "\"");
            }
            log("Confirmation string is wrong. %s", Utilities.arrayToString(confirmation));
            throw new BadPasswordException("Incorrect username/password");
        }

        int version = ein.read();
        if (version == -1) {
            throw new IOException("connection closed.");
        }
        log("protocol version %d\n", version);
        if (passwordProvider != null) {
            passwordProvider.passwordWorked(password);
        }

        if (debug) {
            Log.info(LOG_ID, "%s: protocol version %d", logTag, version);
        }

        setIOStreams(c, ein, eout, version);

        if (debug) {
            Log.info(LOG_ID, "%s: finished connect() without throwing an exception.", logTag);
        }

        log("finished connecting without error.");
    }

    public void debug()
    {
        if (readThread != null) {
            Log.info(LOG_ID, "%s: reading thread stack trace:\n%s", logTag,
                    Utilities.formatStackTrace(readThread.getStackTrace()));
        }
        setDebug(true);
    }

    public void setDebug(boolean on)
    {
        debug = on;
    }

    protected void setIOStreams(
            final Connection c,
            InputStream ein,
            OutputStream eout,
            int version)
    {
        flushOnPacketFinish = true;

        DataInputStream old_in = in;
        DataOutputStream old_out = out;

        if (connectionLog != null) {
            in = new DataInputStream(connectionLog.getInputStream(new LoggingInputStream(ein, debugBuffer)));
            out = new DataOutputStream(connectionLog.getOutputStream(eout));
        }
        else {
            in = new DataInputStream(new LoggingInputStream(ein, debugBuffer));
            out = new DataOutputStream(eout);
        }

        setEmbededInputStreams(version);

        terminated = false;
        /* Tell the old reading thread to restart, if it exists. */
        restartNow = true;
        final long nanoTime = System.nanoTime();
        lastTrafficTime = nanoTime;
        lastReceivedTrafficTime = nanoTime;
        lastSentTrafficTime = nanoTime;

        synchronized (connectLock) {
            connection = c;
            connectLock.notifyAll();
        }
        synchronized (restartLock) {
            restartLock.notifyAll();
        }

        if (old_out != null) {
            try {
                old_out.close();
            }
            catch (Exception e) {
            }
        }
        if (old_in != null) {
            try {
                old_in.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Sends the specified login information through the connection. If secure
     * is false, the login information is sent unencrypted and, once it is
     * accepted, setIOStreams() is called to start up processing input.
     *
     * @param c The underlying connection object. Must implement getInputStream
     * and getOutputStream. This object may be closed by this protocol in case of
     * critical errors.
     * @param username The username of the login information
     * @param password The password for the login information.
     * @param secure Whether to use the encrypted handshake.
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.NoSuchPaddingException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.io.IOException
     */
    public void connect(
            Connection c,
            String username,
            String password,
            boolean secure
    ) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IOException
    {

        if (secure) {
            connect(c, username, password, (PasswordFetcher) null);
            return;
        }

        InputStream uin = c.getInputStream();
        OutputStream uout = new FlushingBufferedOutputStream(c.getOutputStream(), 4096);

        uout.write("solartech1-insecure\r\n".getBytes("US-ASCII"));
        FileUtils.writeUTF(uout, username);
        FileUtils.writeUTF(uout, password);

        uout.flush();

        byte[] tcpmux_response = new byte[3];

        int response_len
                = FileUtils.readLine(uin, tcpmux_response);

        if (response_len == 0) {
            throw new NoContentException("TCP/MUX server shut down the connection prior to responding.");
        }
        else if (!Utilities.isStringEqual("+", tcpmux_response, 0, 1)) {
            throw new BadTcpmuxResponseException(TR.get("Did not receive the correct response from the TCP/MUX server. (")
                    + new String(tcpmux_response).replaceAll("\n", "[newline]").replaceAll("\0", "\\0") + ")");

        }
        byte success[] = new byte[2];
        FileUtils.readFully(uin, success);

        if (success[0] == 1) {
            System.out.print("Success response: ");
            Utilities.printArray(success);
            System.out.println("");
            throw new IOException("Incorrect username/password");
        }
        int version = success[1];
        setIOStreams(c, uin, uout, version);
    }

    public void setProtocolVersion(int version)
    {
        setEmbededInputStreams(version);
    }

    private final void setEmbededInputStreams(int version)
    {
        if (controlProtocol != null) {
            controlProtocol.setInput(in, version);
        }
        if (infoProtocol != null) {
            infoProtocol.setInput(in, out, version);
        }
        if (librarianProtocol != null) {
            librarianProtocol.setInput(in, version);
        }
        if (solarnetLibrarianProtocol != null) {
            solarnetLibrarianProtocol.setInput(in, version);
        }
        if (sourceProtocol != null) {
            sourceProtocol.setInput(in, version);
        }
        for (EmbededDisplayDriverProtocol p : displayDriverProtocol) {
            if (p != null) {
                p.setInput(in, version);
            }
        }
        for (EmbededSchedulerProtocol p : schedulerProtocol) {
            if (p != null) {
                p.setInput(in, version);
            }
        }
        if (solarnetControlProtocol != null) {
            solarnetControlProtocol.setInput(in, version);
        }
        if (arrowboardProtocol != null) {
            arrowboardProtocol.setInput(in, version);
        }
    }

    /**
     * Closes the undergoing connection this side has.
     *
     * @throws java.io.IOException
     */
    public void disconnect() throws IOException
    {

        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    public void addDisconnectListener(DisconnectListener l)
    {
        synchronized (disconnectListeners) {
            if (disposing) {
                return;
            }
            disconnectListeners.add(l);
        }

    }

    public void removeDisconnectListener(DisconnectListener l)
    {
        synchronized (disconnectListeners) {
            disconnectListeners.remove(l);
        }

    }

    public List<DisconnectListener> getDisconnectListeners()
    {
        ArrayList<DisconnectListener> list;
        synchronized (disconnectListeners) {
            list = new ArrayList<>(disconnectListeners);
        }
        return list;
    }

    public void dispose()
    {
        if (debug) {
            Log.info(LOG_ID, "%s: disposing of all resources.", logTag);
        }
        terminated = true;
        reconnectable = false;
        if (connection != null) {
            connection.close();
        }
        connection = null;
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException ex) {
                Log.warn(LOG_ID, "Error shutting down input stream", ex);
            }
            in = null;
        }
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException ex) {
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
     * Runs the reading loop which parses data incoming from the connection and
     * sends it to the appropriate subsystem. When the connection fails, it
     * notifies the disconnect listeners and, if reconnectable, asks the
     * reconnection manager to reconnect and waits for the new connection.
     */
    @Override
    public void run()
    {

        readThread = Thread.currentThread();

        runLoop:
        while (!terminated) {
            boolean running = true;
            synchronized (connectLock) {
                while (!terminated && connection == null) {
                    try {
                        connectLock.wait();
                    }
                    catch (Exception ex) {
                        Log.warn(LOG_ID, ex);
                    }
                }
            }

            if (terminated) {
                break;
            }

            log("going into main loop");

            if (infoProtocol != null) {
                infoProtocol.connectionOpened();
            }
            if (sourceProtocol != null) {
                sourceProtocol.connectionOpened();
            }
            if (librarianProtocol != null) {
                librarianProtocol.connectionOpened();
            }
            if (solarnetLibrarianProtocol != null) {
                solarnetLibrarianProtocol.connectionOpened();
            }
            for (EmbededDisplayDriverProtocol p : displayDriverProtocol) {
                if (p != null) {
                    p.connectionOpened();
                }
            }
            for (EmbededSchedulerProtocol p : schedulerProtocol) {
                if (p != null) {
                    p.connectionOpened();
                }
            }

            while (running) {
                try {
                    /* Reads a single packet and performs whatever tasks it
                     * commands. */

                    readPacket();

                }
                catch (EOFException ex) {
                    logFailedPacket("Failed to read packet");
                    log("EOFException: %s", ex);
                    running = false;
                }
                catch (SocketException ex) {
                    logFailedPacket("Failed to read packet");
                    log("SocketException: %s", ex);
                    running = false;
                }
                catch (SSLException ex) {
                    logFailedPacket("Failed to read packet");
                    log("SSLException: %s", ex);
                    running = false;
                }
                catch (IOException ex) {
                    try {
                        int max_bytes = 65536;   // Read at most this many bytes so we don't get stuck forever.
                        byte[] nothing = new byte[Math.min(max_bytes, in.available())];
                        if (nothing.length > 0) {
                            in.read(nothing);
                        }
                    }
                    catch (Exception | Error e) {
                        Log.error(LOG_ID, e);
                    }

                    logFailedPacket("Failed to read packet");
                    log("IOException: %s", ex);
                    String message = ex.getMessage();

                    if (!"Connection reset by peer".equals(message)) {
                        Log.warn(LOG_ID, logTag, ex);
                    }

                    running = false;
                }
                catch (Exception ex) {
                    logFailedPacket("Failed to read packet");
                    log("Exception: %s", ex);
                    Log.warn(LOG_ID, logTag, ex);
                    if (debugBuffer != null) {
                        Log.warn(LOG_ID, "%s recent traffic: %s", logTag,
                                Utilities.arrayToString(debugBuffer.getIterableArray()));
                    }
                    running = false;
                    Utilities.sleep(1000);
                }
            }

            log("disconnected.");

            /* Drop all the internal streams to prevent any further attempts
             * of writing to a broken line. */
            connection = null;
            in = null;
            out = null;
            lastTrafficTime = 0L;
            lastReceivedTrafficTime = 0L;
            lastSentTrafficTime = 0L;

            if (infoProtocol != null) {
                infoProtocol.connectionClosed();
            }
            if (sourceProtocol != null) {
                sourceProtocol.connectionClosed();
            }
            if (librarianProtocol != null) {
                librarianProtocol.connectionClosed();
            }
            if (solarnetLibrarianProtocol != null) {
                solarnetLibrarianProtocol.connectionClosed();
            }
            for (EmbededDisplayDriverProtocol p : displayDriverProtocol) {
                if (p != null) {
                    p.connectionClosed();
                }
            }
            for (EmbededSchedulerProtocol p : schedulerProtocol) {
                if (p != null) {
                    p.connectionClosed();
                }
            }

            notifyDisconnectionListeners();
            if (reconnectable) {

                if (reconnectManager != null) {
                    reconnectManager.reconnectDesired(restartLock);
                }
                /* Wait here until the manager tells us to restart the
                 * connection. */
                synchronized (restartLock) {
                    while (!restartNow && !terminated) {
                        try {
                            if (debug) {
                                System.out.println("==== Waiting for reconnect");
                            }
                            restartLock.wait();
                        }
                        catch (InterruptedException ex) {
                            Log.warn(LOG_ID, ex);
                        }
                    }
                    /* Reset the variable to indicate it has been handled. */
                    restartNow = false;
                }
            }
            else {
                terminated = true;
                break runLoop;
            }
        }

        connection = null;
        in = null;
        out = null;
        lastTrafficTime = 0L;
        lastReceivedTrafficTime = 0L;
        lastSentTrafficTime = 0L;
        if (debug) {
            Log.info(LOG_ID, "%s: secure protocol reading thread terminating.", logTag);
        }
    }

    protected void notifyDisconnectionListeners()
    {
        for (DisconnectListener l : getDisconnectListeners()) {
            try {
                l.connectionClosed(this);
            }
            catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
        }
    }

    protected void readPacket() throws IOException
    {
        int channel = in.readByte();
        if (channel == -1) {
            throw new EOFException("EOF while reading the channel");
        }
        if (debugPackets) {
            Log.info(LOG_ID, "%s.run: read a packet on channel %d", logTag, channel);
        }
        if (debugBuffer != null) {
            debugBuffer.put((byte) channel);
        }

        // Update the most recent time data was received.
        lastReceivedTrafficTime = lastTrafficTime = System.nanoTime();

        if (0 <= channel && channel < 16) {
            switch (channel) {
                case 0: // control
                    Log.warn(LOG_ID, "Control packet: aborting.");
                    throw new IOException("Unimplmented protocol");
                case 1: // info
                    infoProtocol.readPacket();
                    break;
                case 2: // librarian
                    librarianProtocol.readPacket();
                    break;
                case 3: // event source
                    sourceProtocol.readPacket();
                    break;

                case 4: // SolarNet control
                    solarnetControlProtocol.readPacket();
                    break;

                case 5: // SolarNet librarian
                    solarnetLibrarianProtocol.readPacket();
                    break;

                case 6: // arrowboard
                    arrowboardProtocol.readPacket();
                    break;

                default:
            }
        }
        if (channel >= 16 && channel < 32) {
            if (displayDriverProtocol[channel - 16] == null) {

                throw new IOException("Received a packet for display driver " + (channel - 16) + " but there is no such display driver channel.");
            }
            displayDriverProtocol[channel - 16].readPacket();
        }
        if (channel >= 32 && channel < 48) {
            schedulerProtocol[channel - 32].readPacket();
        }
        // Update the most recent time data was received.
        lastReceivedTrafficTime = lastTrafficTime = System.nanoTime();

        if (debugPackets) {
            Log.info(LOG_ID, "%s.readPacket: finished packet on channel %d", logTag, channel);
        }
    }

    public void enablePacketSending(boolean enabled) throws IOException
    {
        boolean flush = enabled && !flushOnPacketFinish;

        if (debugPackets) {
            Log.info(LOG_ID, logTag + "enablePacketSending(" + enabled + ")");
        }

        if (enabled) {
            log("enabled packet sending.");
        }
        else {
            log("disabled packet sending.");
        }
        flushOnPacketFinish = enabled;
        if (flush) {
            out.flush();

            // Update the most recent time data was sent.
            lastSentTrafficTime = lastTrafficTime = System.nanoTime();

            if (debugPackets) {
                Log.info(LOG_ID, "        " + logTag + "flushed the queued up data.");
            }
        }
    }

    /**
     * Prepares to transmits data into the channel. Be sure to call {@link
     * #finishPacket(int)} once you're done writing.
     *
     * @param identifier The identifier of the packet.
     * @throws EOFException
     * @throws IOException
     */
    public void startPacket(int identifier) throws IOException
    {
        if (out == null) {
            throw new EOFException(logTag + "Cannot start packet as the connection is closed.");
        }

        out.writeByte(identifier);
    }

    public void finishPacket(int identifier) throws IOException
    {
        if (flushOnPacketFinish) {
            out.flush();

            // Update the most recent time data was sent.
            lastSentTrafficTime = lastTrafficTime = System.nanoTime();
        }
        try {
            logWrotePacket("sending " + CHANNEL_NAMES[identifier] + " packet");
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }

    }

    public void setDisplayDriverProtocol(EmbededDisplayDriverProtocol ddp, int which)
    {
        displayDriverProtocol[which] = ddp;
        ddp.setConnectionLog(connectionLog);
    }

    public void setSchedulerProtocol(EmbededSchedulerProtocol sp, int which)
    {
        schedulerProtocol[which] = sp;
        sp.setConnectionLog(connectionLog);
    }

    public void setLibrarianProtocol(EmbededLibrarianProtocol lp)
    {
        librarianProtocol = lp;
        lp.setConnectionLog(connectionLog);
    }

    public void setSourceProtocol(EmbededSourceProtocol sp)
    {
        sourceProtocol = sp;
        sp.setConnectionLog(connectionLog);
    }

    public void setInfoProtocol(EmbededInfoProtocol ip)
    {
        infoProtocol = ip;
        ip.setConnectionLog(connectionLog);
    }

    public void setControlProtocol(ControlProtocol cp)
    {
        controlProtocol = cp;
    }

    public void setSolarNetControlProtocol(SolarNetControlProtocol scp)
    {
        solarnetControlProtocol = scp;
        scp.setConnectionLog(connectionLog);
    }

    public void setSolarNetLibrarianProtocol(EmbededLibrarianProtocol snlp)
    {
        solarnetLibrarianProtocol = snlp;
        snlp.setConnectionLog(connectionLog);
    }

    public void setArrowBoardProtocol(ArrowBoardProtocol p)
    {
        arrowboardProtocol = p;
        p.setConnectionLog(connectionLog);
    }

    public void setLogTag(String tag)
    {
        this.logTag = tag;
    }

    public String getLogTag()
    {
        return this.logTag;
    }

    public static final void populateInitializationVector(byte[] vector, long time, Random random)
    {
        vector[0] = (byte) ((time >> 0) & 0xff);
        vector[1] = (byte) (random.nextInt(256) & 0xff);
        vector[2] = (byte) ((time >> 56) & 0xff);
        vector[3] = (byte) (random.nextInt(256) & 0xff);
        vector[4] = (byte) ((time >> 8) & 0xff);
        vector[5] = (byte) (random.nextInt(256) & 0xff);
        vector[6] = (byte) ((time >> 48) & 0xff);
        vector[7] = (byte) (random.nextInt(256) & 0xff);
        vector[8] = (byte) ((time >> 16) & 0xff);
        vector[9] = (byte) (random.nextInt(256) & 0xff);
        vector[10] = (byte) ((time >> 40) & 0xff);
        vector[11] = (byte) (random.nextInt(256) & 0xff);
        vector[12] = (byte) ((time >> 24) & 0xff);
        vector[13] = (byte) (random.nextInt(256) & 0xff);
        vector[14] = (byte) ((time >> 32) & 0xff);
        vector[15] = (byte) (random.nextInt(256) & 0xff);
    }

    public void waitUntilConnected()
    {
        synchronized (connectLock) {
            while (!terminated && connection == null) {
                try {
                    connectLock.wait();
                }
                catch (Exception ex) {
                    Log.error(LOG_ID, ex);
                }
            }
        }
    }

    public void dumpReadingStack()
    {
        Log.info(LOG_ID, "%s", Utilities.formatStackTrace(readThread.getStackTrace()));
    }

    public void setConnectionLog(ConnectionLog log)
    {
        this.connectionLog = log;
        if (in != null) {
            in = new DataInputStream(log.getInputStream(in));
        }
        if (out != null) {
            out = new DataOutputStream(log.getOutputStream(out));
        }
        if (infoProtocol != null) {
            infoProtocol.setConnectionLog(log);
        }
        if (librarianProtocol != null) {
            librarianProtocol.setConnectionLog(log);
        }
        if (sourceProtocol != null) {
            sourceProtocol.setConnectionLog(log);
        }
        if (displayDriverProtocol[0] != null) {
            displayDriverProtocol[0].setConnectionLog(log);
        }
        if (schedulerProtocol[0] != null) {
            schedulerProtocol[0].setConnectionLog(log);
        }
    }

    protected void log(String format, Object... args)
    {
        if (connectionLog != null) {
            connectionLog.log(format, args);
        }
        if (debug) {
            Log.info(LOG_ID, format, args);
        }
    }

    protected void logWrotePacket(String desc)
    {
        if (connectionLog != null) {
            connectionLog.wrotePacket(desc);
        }
    }

    protected void logFailedPacket(String desc)
    {
        if (connectionLog != null) {
            connectionLog.readPacket(desc);
        }
    }

    @Override
    public String toString()
    {
        return "SecureProtocol<" + logTag + ">";
    }

    public static int getMaxProtocolVersion()
    {
        return MAX_VERSION;
    }
}
