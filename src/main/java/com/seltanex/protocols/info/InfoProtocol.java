/*
 * Exchanges typed info packets with a peer over a connection whose streams, version negotiation
 * and reconnection come from SolartechProtocol. Each outgoing call waits until version negotiation
 * is done, then takes sendLock, writes one packet with the negotiated protocolVersion through a
 * packet class's static writer and flushes before releasing the lock. Incoming data flows through
 * readPacket: it blocks until a handler is registered, reads a one-byte type, builds the matching
 * packet from the stream, answers ping queries at once, then logs the packet and hands it to every
 * registered handler. The handler list doubles as the monitor that guards it and wakes the reader,
 * sendLock keeps writers apart, and an optional ConnectionLog records traffic.
 */
package com.seltanex.protocols.info;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class InfoProtocol extends SolartechProtocol {
    private final boolean run = true;
    /**
     * Registered handlers, in registration order. The list is also the monitor that readPacket
     * waits on and that addListener and removeListener notify. Dispatch iterates it while holding
     * that monitor, so a handler must not add or remove listeners from inside a callback on the
     * reader thread, or the for-each loop fails with ConcurrentModificationException.
     */
    private final ArrayList<InfoPacketHandler> listeners = new ArrayList<InfoPacketHandler>();

    /**
     * Each send method writes and flushes one whole packet under this lock, so bytes from
     * concurrent writers never interleave on out. The protected constructor accepts the lock from
     * the caller, so several instances can share one lock object.
     */
    protected final Object sendLock;
    
    /**
     * Highest protocol version this class offers. Both constructors copy it into
     * MAXIMUM_PROTOCOL_VERSION.
     */
    private static final int VERSION = 0x2;
    private static final String LOG_ID = "INFO_PROTOCOL";
    
    /**
     * Stays null unless setConnectionLog is called. While it is null, dispatchPacket, log and
     * logReadPacket skip recording.
     */
    private ConnectionLog connectionLog = null;

    /**
     * Volatile so that turning debug output on from another thread is seen by log on the reader
     * thread.
     */
    public volatile boolean debug = false;

    /**
     * Passes nulls and false flags to the superclass, leaves isServer at its default and keeps the
     * caller's lock instead of creating one.
     */
    protected InfoProtocol( Object sendLock ) {
        super(null, null, false, false);
        this.sendLock = sendLock;
        
        MAXIMUM_PROTOCOL_VERSION = VERSION;
    }

    /**
     * The argument order differs from the superclass call: this takes the reconnector first, while
     * super receives the hash first. server is stored in isServer, and each instance gets its own
     * fresh sendLock.
     */
    public InfoProtocol(Reconnector reconnector, byte[] expectedChallengeResponseHash, 
                        boolean server, boolean canBeginVersionNegotiation, boolean canReconnect) {
        super( expectedChallengeResponseHash, reconnector, canBeginVersionNegotiation, canReconnect );
        this.isServer = server;
        
        sendLock = new Object();
        
        MAXIMUM_PROTOCOL_VERSION = VERSION;
    }

    /**
     * The manager serves three roles: it supplies the connection for id 40001, acts as the
     * Reconnector, and provides challengeResponseSecret as the expected hash. The instance is a
     * client that neither starts version negotiation nor reconnects. An IOException from
     * getConnection or connect propagates, and no instance is returned.
     */
    public static InfoProtocol getConnection( DirectConnectionManager connMgr ) throws IOException
    {
        ConnectionManagerConnection connection = connMgr.getConnection( 40001 );

        InfoProtocol info = new InfoProtocol( connMgr, connMgr.challengeResponseSecret, false, false, false );
        info.connect( connection );
        return info;
    }

    /**
     * A handler already in the list is not added again, but setProtocol is still called on it.
     * notifyAll wakes a readPacket that is waiting for its first listener.
     */
    public void addListener( InfoPacketHandler handler ) {
        synchronized (listeners) {
            if (!listeners.contains(handler))
                listeners.add( handler );
            handler.setProtocol(this);
            listeners.notifyAll();
            
        }
    }

    /**
     * Removing a handler that is not present changes nothing. Once the last handler is gone, the
     * next readPacket blocks again until one is added.
     */
    public void removeListener( InfoPacketHandler handler ) {
        synchronized (listeners)
        {
            listeners.remove( handler );
            listeners.notifyAll();
        }
    }

    /**
     * Sends a caller-built packet. The wait for negotiation happens before sendLock is taken, so a
     * thread stalled on negotiation does not block other writers. The flush happens inside the
     * lock, so the packet leaves whole before the next writer starts.
     */
    public void send( InfoPacket ip ) throws IOException {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            ip.write( out, protocolVersion );
            out.flush();
        }
    }

    /**
     * Runs on the reader thread. Each handler gets the packet through p.runHandler(h), so the
     * packet class picks which handler callback is invoked. A slow handler holds the listeners
     * monitor, delaying addListener and removeListener on other threads as well as the next read.
     */
    private void dispatchPacket( InfoPacket p )
    {
        // The log entry carries the packet class's simple name and its toString, and it is written
        // before any handler sees the packet.
        if (connectionLog != null)
            connectionLog.readPacket(p.getClass().getSimpleName()+": "+p.toString()); 

        synchronized ( listeners )
        {
            for (InfoPacketHandler h : listeners)
                p.runHandler(h);
        }
    }

    public void sendComponentInfo( String category, String component,
            String url, String name, String notes ) throws IOException {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoComponentInformationPacket.writePacket(out, protocolVersion, category, component, url, name, notes);
            out.flush();
        }
    }

    public void sendCategoryList( String[] categories ) throws IOException {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoCategoryListPacket.writePacket(out, protocolVersion, categories);
            out.flush();
        }
    }

    public void sendComponentList( String category, String[] categories ) throws IOException {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoComponentListPacket.writePacket(out, protocolVersion, category, categories);
            out.flush();
        }
    }

    public void requestComponentInfo( String category, String component ) throws IOException {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoComponentQueryPacket.writePacket(out, protocolVersion, category, component);
            out.flush();
        }
    }

    public void requestComponentListing( String cat ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoComponentListRequestPacket.writePacket(out, protocolVersion, cat);
            out.flush();
        }
    }

    /**
     * Only the request is written. The method returns after the flush, and any reply reaches the
     * handlers through readPacket.
     */
    public void getTime() throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoGetTimePacket.writePacket(out, protocolVersion);
            out.flush();
        }
    }
    
    public void setTime( long now, String timeZoneID ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoSetTimePacket.writePacket(out, protocolVersion, now, timeZoneID);
            out.flush();
        }
    }
    
    /**
     * amount goes out unchanged. Its unit and sign are defined by InfoTimeAdjustmentPacket.
     */
    public void adjustTime( long amount ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoTimeAdjustmentPacket.writePacket(out, protocolVersion, amount);
            out.flush();
        }
    }
    
    public void getPhotocellLimits() throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoGetPhotocellLimitsPacket.writePacket(out, protocolVersion);
            out.flush();
        }
    }
    
    
    /**
     * Arguments are written high first, then low.
     */
    public void setPhotocellLimits( int high, int low ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoSetPhotocellLimitsPacket.writePacket(out, protocolVersion, high, low);
            out.flush();
        }   
    }
    
    public void setSolarPanelOrientation( int orientation ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoSetSolarPanelOrientationPacket.writePacket(out, protocolVersion, orientation);
            out.flush();
        }
    }

    public void requestFontList() throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoFontListRequestPacket.writePacket(out, protocolVersion);
            out.flush();
        }
    }
    
    public void sendFontList( String fontList ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFontListPacket.writePacket(out, protocolVersion, fontList );
            out.flush();
        }
    }
    
    /**
     * Uses the same packet class as sendConfiguration but passes a null value, which is the only
     * thing that tells the two apart.
     */
    public void requestConfiguration ( String variableName ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoConfigurationPacket.writePacket(out, protocolVersion, variableName, null);
            out.flush();
        }
    }
    
    public void requestConfigurationNotification ( boolean notification ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoConfigurationNotificationPacket.writePacket(out, protocolVersion, notification);
            out.flush();
        }
    }    
        
    public void sendConfiguration ( String variableName, String value ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoConfigurationPacket.writePacket(out, protocolVersion, variableName, value);
            out.flush();
        }
    }
    
    public void sendCommand( String command, int commandNumber, String xmlBody ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoCommandPacket.writePacket(out, protocolVersion, command, commandNumber, xmlBody);
            out.flush();
        }
    }    

    public void requestFontsDigest() throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFontsDigestRequestPacket.writePacket(out, protocolVersion);
            out.flush();
        }
    }
    
    public void sendFontsDigest( byte[] digest ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFontsDigestPacket.writePacket(out, protocolVersion, digest);
            out.flush();
        }
    }

    public void requestFontsDescription( boolean ntcip ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFontsDescriptionRequestPacket.writePacket(out, protocolVersion, ntcip);
            out.flush();
        }
    }
    
    /**
     * The font array and its count are worked out before sendLock is taken, so the font manager is
     * not queried while other writers wait.
     */
    public void sendFontsDescription( DisplayFontManager fontManager, boolean ntcip ) throws IOException
    {
        waitForVersionNegotiation();
        DisplayFont fonts[];
        int nbFonts = 0;
        
        // Count the number of NTCIP fonts
        if ( ntcip )
        {
            // The NTCIP array may hold null slots, and only non-null entries are counted, but the
            // whole array is still passed on. For example, a length-4 array with slots 1 and 3
            // empty gives nbFonts 2.
            fonts = fontManager.getNtcipFonts();
            for ( int i = 0; i < fonts.length; i++ )
                if ( fonts[i] != null ) nbFonts++;
        }
        else
        {
            // For ordinary fonts the array length is used as the count, with no null check.
            fonts = fontManager.getFonts();
            nbFonts = fonts.length;
        }

            
        synchronized( sendLock )
        {
            InfoFontsDescriptionPacket.writePacket(out, protocolVersion, nbFonts, fonts );
            out.flush();
        }
    }
    
    public void requestFont( String fontname ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoGetFontPacket.writePacket(out, protocolVersion, fontname);
            out.flush();
        }
    }
    
    public void sendFont( String fontname, int fontsize, byte[] data ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFontPacket.writePacket(out, protocolVersion, fontname, fontsize, data);
            out.flush();
        }
    }
    
    public void rebootMachine() throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoRebootPacket.writePacket(out, protocolVersion);
            out.flush();
        }
    }
    
    public void setSecret( byte[] hashedPassword ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoSetSecretPacket.writePacket(out, protocolVersion, hashedPassword); 
            out.flush();
        }
    }

    /**
     * Uses operation code 14 with the in-memory buffer as content. The other file methods differ
     * only in their code and in which of the last three slots they fill.
     */
    public void appendFile(String filename, byte[] buffer) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 14,
                    filename, buffer, null, null);
            out.flush();
        }
    }
    
    /**
     * Operation code 1, which the other putFile overloads also use, with the whole content held in
     * buffer.
     */
    public void putFile(String filename, byte[] buffer) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 1,
                    filename, buffer, null, null);
            out.flush();
        }
    }
    
    /**
     * Passes null for in-memory content and hands over the source file and buffer in the last two
     * slots. sendLock is held for the entire write, so other sends wait until the transfer
     * finishes.
     */
    public void putFile(String filename, File source, byte[] buffer) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 1,
                    filename, null, source, buffer);
            out.flush();
        }
    }
    
    /**
     * Same as the three-argument form, but progressListener is forwarded to the writer. The lock
     * is still held for the whole transfer.
     */
    public void putFile(String filename, File source, byte[] buffer, ProgressListener progressListener) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 1,
                    filename, null, source, buffer, progressListener);
            out.flush();
        }
    }

    /**
     * Operation code 0, with only the file name and no payload.
     */
    public void getFile(String filename) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 0,
                    filename, null, null, null);
            out.flush();
        }
    }

    public void requestMD5( String filename ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 8,
                    filename, null, null, null);
            out.flush();
        }
    }

    public void requestCRC32(String filename) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 12,
                    filename, null, null, null);
            out.flush();
        }
    }

    public void deleteFile(String filename) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 3,
                    filename, null, null, null);
            out.flush();
        }
    }

    public void requestFileSize(String filename) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 6,
                    filename, null, null, null);
            out.flush();
        }
    }

    public void requestFilePermissions(String filename) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 4,
                    filename, null, null, null);
            out.flush();
        }
    }

    /**
     * The payload is a single byte, 0x01 for executable and 0x00 otherwise, so only the executable
     * flag can be set this way.
     */
    public void setFilePermissions(String filename, boolean executable) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            byte[] buffer = new byte[1];
            buffer[0] = (byte) (executable ? 0x01 : 0x00);
            InfoFileManagementPacket.writePacket(out, protocolVersion, 5,
                    filename, buffer, null, null);
            out.flush();
        }
    }

    public void createDirectory(String dirname) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 10,
                    dirname, null, null, null);
            out.flush();
        }
    }

    public void requestDirectoryListing(String filename) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoFileManagementPacket.writePacket(out, protocolVersion, 2,
                    filename, null, null, null);
            out.flush();
        }
    }

    public void sendDebugLog(byte[] log) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoDebugLogPacket.writePacket(out, protocolVersion, log );
            out.flush();
        }
    }

    public void requestRadarBinaryData(boolean delete) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoRadarBinaryPacket.writeRequestPacket(out, protocolVersion, delete);
            out.flush();
        }
    }

    public void sendRadarBinary(byte[] data) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoRadarBinaryPacket.writePacket(out, protocolVersion, data);
            out.flush();
        }
    }

    /**
     * Each boolean selects whether that data series is wanted. limit and coalesceInterval are
     * passed through unchanged.
     */
    public void requestEmsDataLog( boolean battery_volts,
                                    boolean battery_watts,
                                    boolean solar_volts,
                                    boolean solar_watts,
                                    int limit,
                                    int coalesceInterval )
            throws IOException {
        
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoEmsDataLogRequestPacket.writePacket(out, protocolVersion, battery_volts, battery_watts, solar_volts, solar_watts, limit, coalesceInterval);
            out.flush();
        }
    }

    /**
     * The four arrays are written as given, together with the timing fields, and are not checked
     * against each other for length.
     */
    public void sendEmsDataLog(double[] battery_volts,
                               double[] battery_watts,
                               double[] solar_volts,
                               double[] solar_watts,
                               int timeInterval,
                               int lastSampleTime,
                               int coalesceInterval )
            throws IOException {
        
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoEmsDataLogPacket.writePacket(out, protocolVersion, battery_volts, battery_watts, solar_volts, solar_watts, timeInterval, lastSampleTime, coalesceInterval);
            out.flush();
        }
    }

    public void requestEmsCurrentData() throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoEmsCurrentDataRequestPacket.writePacket(out, protocolVersion);
            out.flush();
        }
    }

    public void sendEmsCurrentData( double batteryVolts, double loadAmps,
                                     double solarVolts, double solarAmps, double chargingAmps,
                                     boolean vbatteryProblemDetected, boolean overheatingDetected)
            throws IOException {
        
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoEmsCurrentDataPacket.writePacket(out, protocolVersion, batteryVolts, loadAmps, solarVolts, solarAmps, chargingAmps, vbatteryProblemDetected, overheatingDetected);
            out.flush();
        }
    }

    /**
     * code and errorData are written as given. readPacket parses incoming errors as type 7.
     */
    public void error( int code, String errorData ) throws IOException
    {
        waitForVersionNegotiation(); 
        synchronized( sendLock )
        {
            InfoErrorPacket.writePacket(out, protocolVersion, code, errorData);
            out.flush();
        }
    }

    /**
     * true sends a query and false sends an answer. readPacket calls ping(false) itself whenever a
     * query arrives.
     */
    public void ping( boolean request ) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoPingPacket.writePacket(out, protocolVersion, request);
            out.flush();
        }
    }

    /**
     * Always sends 0 as the first field, followed by the earliest timestamp.
     */
    public void requestSensorLog(long earliest) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoSensorLogRequestPacket.writePacket(out, protocolVersion, 0, earliest);
            out.flush();
        }
    }    
    
    public void sendSensorLog( SensorLogDataPoint[] data ) throws IOException {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoSensorLogPacket.writePacket(out, protocolVersion, data);
            out.flush();
        }
    }



    public void requestHistoricalBatteryVoltage(long earliest) throws IOException
    {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoHistoricalBatteryVoltageRequestPacket.writePacket(out, protocolVersion, earliest);
            out.flush();
        }
    }    
    
    public void sendHistoricalBatteryVoltages( AverageDailyVoltageRecord[] data ) throws IOException {
        waitForVersionNegotiation();
        synchronized( sendLock )
        {
            InfoHistoricalBatteryVoltagePacket.writePacket(out, protocolVersion, data);
            out.flush();
        }
    }



    /**
     * Sends one configuration request per name. Each request waits and locks separately, so other
     * writers can slip packets in between. No names sends nothing, and the first IOException stops
     * the remaining requests.
     */
    public void requestConfigurationVariables(String... variableNames) throws IOException
    {
        for(String variable: variableNames)
            requestConfiguration(variable);
    }



    public void sendCompactConfigurationPacket(HashMap<String, String> values) throws IOException
    {
        // Before version 13, this falls back to one InfoConfigurationPacket per entry, in HashMap
        // iteration order, which is unspecified. For example, {a=1, b=2} on version 12 produces
        // two packets, while on version 13 it produces a single compact packet. An empty map sends
        // nothing on the old path but still writes one compact packet on the new path.
        if(protocolVersion < 13)
        {
            for(String variable: values.keySet())
                sendConfiguration(variable, values.get(variable));
        }
        else
        {
            waitForVersionNegotiation();
            synchronized( sendLock )
            {
                InfoCompactConfigurationPacket.writePacket(out, protocolVersion, values);
                out.flush();
            }
        }
        
    }


    /**
     * Reads and dispatches exactly one packet per call. An IOException from the stream or from a
     * packet constructor propagates to the caller before any handler sees the packet.
     */
    @Override
    public void readPacket() throws IOException {
        InfoPacket p = null;
        
        // Block until at least one listener has registered.
        synchronized (listeners) {
            // The loop re-checks the size after every wakeup, which covers spurious wakeups and a
            // listener removed again before this thread runs. Interrupts are swallowed, so an
            // interrupt does not end the wait.
            while (listeners.size() < 1) {
                try {
                    listeners.wait();
                } catch (InterruptedException e) { }
            }
        }

        // Only the default branch exists, so every negotiated version is parsed the same way. The
        // version is handed only to the constructors that take it.
        switch (protocolVersion)
        {

            default:
                    
                // readUnsignedByte yields 0 to 255 and throws EOFException, an IOException, when
                // the stream ends.
                int packetType = in.readUnsignedByte();
    
                switch (packetType) {
                    case 1:
                        p = new InfoCategoryListRequestPacket(in);
                        break;
                    case 2:
                        p = new InfoCategoryListPacket(in);
                        break;
                    case 0:
                        p = new InfoComponentInformationPacket(in);
                        break;
                    case 4:
                        p = new InfoComponentListPacket(in);
                        break;
                    case 3:
                        p = new InfoComponentListRequestPacket(in);
                        break;
                    case 5:
                        p = new InfoComponentQueryPacket(in);
                        break;
                    case 6:
                        p = new InfoComponentDeregistrationPacket(in);
                        break;
                    case 7:
                        p = new InfoErrorPacket(in);
                        break;
                    case 8:
                        p = new InfoSetComponentNotesPacket(in);
                        break;
                    case 9:
                        p = new InfoClearCategoryNotesPacket(in);
                        break;
                    case 10:
                        p = new InfoClearNotesPacket(in);
                        break;         
                    case 11:
                        p = new InfoGetTimePacket(in);
                        break;
                    case 12:
                        p = new InfoSetTimePacket(in);
                        break;
                    case 13:
                        p = new InfoGetPhotocellLimitsPacket(in);
                        break;
                    case 14:
                        p = new InfoSetPhotocellLimitsPacket(in);
                        break;
                    case 15:
                        p = new InfoSetSolarPanelOrientationPacket(in);
                        break;
                    case 16:
                        p = new InfoFontListRequestPacket(in);
                        break;
                    case 17:
                        p = new InfoFontListPacket(in);
                        break;
                    case 18:
                        p = new InfoSetSecretPacket(in);
                        break;
                    case 19:
                        p = new InfoConfigurationPacket(in);            
                        break;
                    case 20:
                        p = new InfoFontsDigestRequestPacket(in);            
                        break;   
                    case 21:
                        p = new InfoFontsDigestPacket(in);            
                        break;   
                    case 22:
                        // Types 22 and 30 build the same class and differ only in the ntcip flag,
                        // mirroring requestFontsDescription.
                        p = new InfoFontsDescriptionRequestPacket(in, false);            
                        break;   
                    case 23:
                        p = new InfoFontsDescriptionPacket(in, protocolVersion);            
                        break;   
                    case 24:
                        p = new InfoGetFontPacket(in);            
                        break;   
                    case 25:
                        p = new InfoFontPacket(in);            
                        break;   
                    case 26:
                        p = new InfoRebootPacket(in);            
                        break;   
                    case 27:
                        p = new InfoConfigurationNotificationPacket(in);            
                        break;   
                    case 28:
                        p = new InfoFileManagementPacket(in);
                        break;         
                    case 29:
                        p = new InfoCommandPacket(in);
                        break;            
                    case 30:
                        p = new InfoFontsDescriptionRequestPacket(in, true);            
                        break;
                    case 31:
                        p = new InfoCompactConfigurationQueryPacket(in);
                        break;
                    case 32:
                        p = new InfoCompactConfigurationPacket(in);
                        break;
                    case 33:
                        p = new InfoDebugLogPacket(in);
                        break;
                    case 34:
                        p = new InfoEmsDataLogRequestPacket(in);
                        break;
                    case 35:
                        p = new InfoEmsDataLogPacket(in);
                        break;
                    case 36:
                        p = new InfoEmsCurrentDataRequestPacket(in);
                        break;
                    case 37:
                        p = new InfoEmsCurrentDataPacket(in, protocolVersion);
                        break;
                    case 38:
                        p = new InfoPingPacket(in);
                        // A query is answered right here on the reader thread, before dispatch.
                        // Any failure to reply is logged instead of thrown, so the query packet
                        // still reaches the handlers.
                        if(((InfoPingPacket) p).query)
                            try {
                                ping(false);
                            } 
                            catch ( Exception e )
                            {
                                Log.error(LOG_ID, e);
                            }
                        break;   
                    case 39:
                        p = new InfoSensorLogRequestPacket(in);
                        break;
                    case 40:
                        p = new InfoSensorLogPacket(in);
                        break;
                    case 41:
                        p = new InfoTimeAdjustmentPacket(in);
                        break;
                    case 42:
                        p = new InfoHistoricalBatteryVoltageRequestPacket(in);
                        break;
                    case 43:
                        p = new InfoHistoricalBatteryVoltagePacket(in);
                        break;
                    case 44:
                        p = new InfoRadarBinaryPacket(in, protocolVersion);
                        break;
                    default:
                        // Any value outside 0 to 44 ends the read. Integer.toHexString gives
                        // lowercase hex, so type 45 produces "Unsupported packet type! (0x2d)".
                        throw new IOException( "Unsupported packet type! (0x" +
                                    Integer.toHexString(packetType) + ")" );
                }
                
                // Reached only after the constructor has consumed the packet's payload from the
                // stream.
                dispatchPacket(p);
                
                break;
        }
    }

    /**
     * Notifies every handler under the listeners monitor. With no handlers registered, the event
     * reaches no one.
     */
    @Override
    public void connectionOpened() {

        synchronized (listeners) {
            for (InfoPacketHandler l : listeners)
                l.connectionOpened();
        }
    }

    @Override
    public void connectionClosed() {

        synchronized (listeners) {
            for (InfoPacketHandler l : listeners)
                l.connectionClosed();
        }
    }
    
    
    public final void setConnectionLog(ConnectionLog connectionLog)
    {
        this.connectionLog = connectionLog;
    }
    
    /**
     * The two sinks are independent: connectionLog gets the entry when it is set, and Log.info
     * gets it when debug is on, so either, both or neither may record it.
     */
    protected final void log( String fmt, Object... data )
    {
        if ( null != connectionLog )
            connectionLog.log(fmt, data);

        if ( debug )
            Log.info(LOG_ID, fmt, data);
    }
    
    /**
     * Unlike log, this writes only to connectionLog and ignores debug.
     */
    protected final void logReadPacket( String fmt )
    {
        if ( null != connectionLog )
            connectionLog.readPacket(fmt);
    }
    
    @Override public String toString()
    {
        return "InfoProtocol";
    }    
}
