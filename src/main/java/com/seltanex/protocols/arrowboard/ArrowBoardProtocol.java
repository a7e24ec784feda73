package com.seltanex.protocols.arrowboard;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.FileUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends arrow board packets as an id byte plus JSON over a SecureProtocol channel, and dispatches
 * received packets to registered listeners.
 */
public class ArrowBoardProtocol {
    private static final String LOG_ID = "AB_PROTOCOL";
    Connection connection;

    private final Gson gson;

    private DataInputStream in;

        
    /**
     * This decides whether or not we will ignore non-IO exceptions in the
     * packet handler. Ignored exceptions are logged. Defaults to true;
     */
    public boolean ignoreNonIOErrorsInHandlers = true;


    protected ArrayList<ArrowBoardPacketHandler> listeners = new ArrayList<ArrowBoardPacketHandler>();

    private final SecureProtocol protocol;
    
    private ConnectionLog connectionLog = null;

    
    public ArrowBoardProtocol(SecureProtocol sp) {
        protocol = sp;
        ignoreNonIOErrorsInHandlers = true;
        gson = new Gson();
    }

    public boolean isConnected() {
        return !connection.isClosed();
    }

    public synchronized void addListener(ArrowBoardPacketHandler l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public synchronized void removeListener(ArrowBoardPacketHandler l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Sends a packet as JSON text. First a byte for the packet id is written,
     * then the packet serialized to JSON.
     * 
     * @param p
     *            The packet to send, which should be an instance of one of the
     *            subclasses of ArrowBoardPacket.
     * @throws IOException
     *             If there's an I/O error when writing the data to the socket
     *             (usually because the connection has dropped).
     */
    public void send(ArrowBoardPacket p) throws IOException {
        // Holding the shared send lock keeps this packet's bytes from interleaving with packets
        // other threads send on the same protocol.
        synchronized (protocol.sendLock) {
            // Channel 6 must match the value passed to finishPacket below.
            protocol.startPacket(6);
            protocol.out.write(p.getID());

            FileUtils.writeLongUTF(protocol.out, gson.toJson(p));

            protocol.finishPacket(6);
        }
    }

    private void invoke(ArrowBoardPacket p) {
        // Iterates over a copy taken under the listeners lock, so adding or removing a listener
        // while a packet is dispatched does not disturb the iteration.
        ArrayList<ArrowBoardPacketHandler> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<ArrowBoardPacketHandler>(listeners);
        }
        for (ArrowBoardPacketHandler l : snapshot) {
            // When true, one failing handler is logged and the rest still receive the packet; when
            // false, the exception stops dispatch and leaves readPacket.
            if (ignoreNonIOErrorsInHandlers) {
                try {
                    p.invoke(l);
                } catch (Exception ex) {
                    Log.error(LOG_ID, ex);
                }
            } else {
                p.invoke(l);
            }
        }
    }

    /**
     * Reads one packet from the input and passes it to the listeners.
     * 
     * @throws IOException
     */
    public void readPacket() throws IOException {
        // read() returns -1 at end of stream, which is reported as EOFException instead of a
        // packet id.
        int id = in.read();
        if (id < 0) {
            throw new EOFException();
        }

        // Keeps only the low byte; read() already returns 0 to 255, so the value is unchanged.
        id &= 0xFF;

        // The JSON body is read before the id is checked, so an unknown id still consumes its
        // payload and the stream stays aligned.
        String json = FileUtils.readLongUTF(in);
        logReadPacket("packet " + id);

        switch (id) {
        
        case MsgPattern.ID:
            invoke(gson.fromJson(json, MsgPattern.class));
            break;
        case 1:
            invoke(gson.fromJson(json, MsgIntensityControl.class));
            break;
        case 2:
            invoke(gson.fromJson(json, MsgArrowBoardError.class));
            break;
        
        default:
            Log.error(LOG_ID, "Received an unrecognized packet type: %x", id);
            break;
        }
    }

    public final void setConnectionLog(ConnectionLog log) {
        connectionLog = log;
    }

    protected final void log(String format, Object... args) {
        if (connectionLog != null) {
            connectionLog.log(format, args);
        }
    }

    protected final void logReadPacket(String desc) {
        if (connectionLog != null) {
            connectionLog.readPacket(desc);
        }
    }

    /**
     * version is accepted but not used; in must be set before readPacket is called.
     */
    public void setInput(DataInputStream in, int version) {
        this.in = in;
    }
}
