/*
 * Collects vehicle speeds from a radar reached over a TCP socket at the modem's IP and radar port,
 * and once a minute saves their average as a TransientDopplerRadarReading. start schedules
 * RadarDataSender, whose run calls ensureConnection; that opens the socket through connect and,
 * while collecting, starts the reader thread in read. The reader parses each chunk it receives. It
 * appends speeds to reads, fills sysInfoMap or sets unitType, and wakes callers of getSystemInfo
 * and getUnitType that are blocked on the matching lock. Outgoing requests come from
 * prepareHrPacket, which appends a two-byte CRC from calculateHrCrc and then escapes and frames
 * the bytes. When the stream ends, connected is cleared so the next minute's run reconnects.
 */
package com.seltanex.solarnet.radarsensors;

import com.seltanex.info.Log;
import com.seltanex.solarnet.TransientDopplerRadarReading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class HoustonRadarProtocol extends RadarSensorProtocol
{
    
    private final String LOG_ID = "HoustonRadarProtocol";
    
    /**
     * Streams of the current socket, replaced on each successful connect; modemIn is read only by
     * the reader thread, while modemOut is written by getSystemInfo and getUnitType.
     */
    InputStream modemIn;
    OutputStream modemOut;
    
    /**
     * Set by the reader thread when a unit reply arrives; getUnitType returns it after being woken
     * on unitTypeLock.
     */
    public String unitType = ""; //Just a placeholder value for right now
    public Object unitTypeLock = new Object();
    
    /**
     * Filled by makeSysInfoMap on the reader thread; entries are added or overwritten but never
     * cleared, so keys from earlier replies remain.
     */
    HashMap<String, String> sysInfoMap = new HashMap<String, String>();
    public Object sysInfoLock = new Object();
    
    /**
     * Speeds appended by the reader thread; getAverageSpeed sums them and swaps in a new list, so
     * each saved average covers only the speeds read since the previous run.
     */
    public volatile ArrayList<Integer> reads = new ArrayList<Integer>();
    /**
     * Set only when a stream reaches its end and 0 before that, which decides whether four-byte
     * speed chunks are accepted by the reader.
     */
    public long lastReadTime = 0;
    
    /**
     * Framing bytes for prepareHrPacket: a frame is START_BYTE, the escaped body, then END_BYTE,
     * and a body byte equal to one of the three is sent as ESCAPE_BYTE followed by ESC_MARKB,
     * ESC_MARKE or ESC_ESC.
     */
    final int ESCAPE_BYTE = 0xfa;
    final int START_BYTE = 0xf3;
    final int END_BYTE = 0xfc;
    final int ESC_MASK = 0x0f;
    final int ESC_MARKB = 0x03;
    final int ESC_MARKE = 0x0c;
    final int ESC_ESC = 0x0a;
    
    //Houston Radar Messages Types
    final int MSG_SYSINFO = 0x0e;
    /**
     * Message types placed first in a request body; the reader recognises replies by the same
     * values in the second byte of a chunk, 0x0e for system info and 0x19 for a variable.
     */
    final int MSG_GET_VARBYNAME = 0x18;
    final int MSG_STATUS = 0x13;
    final int MSG_VAR = 0x19;
    
    public HoustonRadarProtocol( ModemCommunicator comm )
    {
        super( comm );
    }

    /**
     * Two threads run the scheduled RadarDataSender; once stop has shut the executor down, a later
     * start on the same instance is rejected by it.
     */
    ScheduledExecutorService executor = Executors.newScheduledThreadPool( 2 );
    
    /**
     * Controls the reader loop, which runs only while this is true; stop clears it, as does the
     * reader itself once the connection is gone.
     */
    private boolean collecting = false;
    
    @Override
    public void start()
    {        
        // Set before scheduling so the first ensureConnection, run at once with zero delay, also
        // starts the reader thread.
        collecting = true;
        
        RadarDataSender rds = new RadarDataSender();
        // Sends data to server once a minute.
        executor.scheduleAtFixedRate( rds, 0, 60, TimeUnit.SECONDS );
        
    }

    @Override
    public void stop()
    {
        // Shutting down ends future minute runs; clearing collecting ends the reader loop once its
        // blocking read returns.
        executor.shutdown();
        collecting = false;
    }
    
    /**
     * True from a successful connect until the reader sees end of stream or an IOException.
     */
    public boolean connected = false;
    
    /**
     * Synchronized, so callers on different threads run the connect-then-read step one at a time;
     * returns whether a connection is open afterward, false if connect failed or was skipped.
     */
    private synchronized boolean ensureConnection()
    {
        if(!connected)
        {
            connect();
            // The reader is started only right after a connect attempt from here, so an already
            // connected protocol does not get a second reader.
            if(collecting) read();
        }
        
        return connected;
    }
    
    public void connect()
    {
        //Do nothing for addresses starting with 10.1
        if (!comm.modemIP.startsWith("10.1"))
        {
            try
            {
                // Blocks until the connection to the modem's radar port is made or fails.
                socket = new Socket( comm.modemIP, comm.radarPort );
                
                modemIn = socket.getInputStream();
                
                modemOut = socket.getOutputStream();
                
                if( socket != null && modemIn != null && modemOut != null )
                {
                    // Setting collecting here too lets a reconnect restart the reader even after
                    // the previous reader cleared collecting on its way out.
                    connected = true;
                    collecting = true;
                }
        
            }
            catch( Exception e )
            {
                // Failures are only logged; connected keeps its old value and the next minute's
                // run tries again.
                Log.error( LOG_ID, "RADAR DEBUG: Couldn't reset the connection for the " + comm.modemMake + " at " + comm.modemIP + ": " + e.getMessage() );
            }
        }
    }
    
    /**
     * Starts the reader: a task on a new single-thread executor starts a further thread that loops
     * while collecting, so the caller returns at once.
     */
    public void read()
    {
        
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        
        executor.submit( () -> {
            try
            {
                // One 1024-byte buffer is reused for every read; each chunk is copied into data
                // before it is parsed.
                byte[] request = new byte[1024];
                
                new Thread(){
                    
                    @Override
                    public void run()
                    {
                        // Each pass reads one connection until end of stream; if connected is
                        // already false, the pass clears collecting and the thread ends.
                        while(collecting)
                        {
                            try
                            {
                                if(connected)
                                {
                                    int bytes_read;
                                    
                                    // Each chunk returned by read is parsed as one whole message,
                                    // so parsing relies on the radar delivering one message per
                                    // chunk.
                                    while((bytes_read = modemIn.read(request)) != -1)
                                    {
                                        byte[] data = new byte[bytes_read];
                                        
                                        for(int i = 0; i < bytes_read; i++)
                                        {
                                            data[i] = request[i];
                                        }
                                        
                                        // Chunks starting with START_BYTE are framed replies, and
                                        // their second byte gives the message type.
                                        if(data.length > 1 && data[0] == (byte) 0xf3) 
                                        {
                                            // System info reply: the map is filled before notify,
                                            // so a waiting getSystemInfo returns with the new
                                            // entries present.
                                            if(data[1] == (byte) 0x0e)
                                            {
                                                
                                                try
                                                {   
                                                    makeSysInfoMap(data);
                                                    
                                                    synchronized( sysInfoLock )
                                                    {
                                                        sysInfoLock.notify();  
                                                    }
                                                }
                                                catch( Exception e )
                                                {
                                                    e.printStackTrace();
                                                }
                                                
                                            }
                                            else if( data.length > 5 && data[1] == (byte) 0x19  && data[3] == (byte) 0x55 && data[4] == (byte) 0x4e)
                                            {
                                                
                                                //TODO: We will probably have to assign the units to a variable of some sort, to change the displayed units on the vehicle census map as well.
                                                String units; 
                                                // A variable reply whose bytes 3 and 4 equal the
                                                // 'U','N' name sent by getUnitType; byte 5 selects
                                                // the unit, e.g. 1 gives kph and any value outside 0
                                                // to 3 gives unknown.
                                                switch(data[5])
                                                {
                                                    case 0: units = "mph"; break;
                                                    case 1: units = "kph"; break;
                                                    case 2: units = "fps"; break;
                                                    case 3: units = "mps"; break;
                                                    default: units = "unknown";
                                                }
                                                
                                                synchronized( unitTypeLock )
                                                {
                                                    unitTypeLock.notify();                                            
                                                }
                                                
                                                unitType = units;
                                            }
                                        }
                                        else if(data.length == 6 && data[4] == (byte) 0x0d && data[5] == (byte) 0x0a)
                                        {
                                            // A six-byte chunk ending in CR LF carries three ASCII
                                            // digits in bytes 1 to 3, e.g. '0','4','5' parses to
                                            // 45; zero speeds are dropped.
                                            int speed = Integer.parseInt(new StringBuilder().append((char) data[1]).append((char) data[2]).append((char) data[3]).toString());
                                            if(speed > 0) reads.add(speed);
                                        }
                                        else if(data.length == 4 && data[3] == (byte) 0x0d && (lastReadTime > System.currentTimeMillis() + 50000 || lastReadTime == 0))
                                        {
                                            // A four-byte chunk ending in CR carries the digits in
                                            // bytes 0 to 2. It is taken only while lastReadTime is
                                            // 0 or more than 50 s ahead of the clock, so once a
                                            // stream has ended such chunks go to the log branch
                                            // below.
                                            int speed = Integer.parseInt(new StringBuilder().append((char) data[0]).append((char) data[1]).append((char) data[2]).toString());
                                            
                                            if(speed > 0) reads.add(speed);
                                        }
                                        else
                                        {
                                            Log.info( LOG_ID, "Got an HR packet that we can't process: " + Arrays.toString( data ) );
                                        }
                                    }
                                    
                                    // End of stream: clearing connected makes the next
                                    // RadarDataSender run reconnect and start a new reader, and on
                                    // its next pass this thread finds connected false, clears
                                    // collecting and ends.
                                    lastReadTime = System.currentTimeMillis();
                                    connected = false;
                                }
                                else
                                {
                                    collecting = false;
                                }
                                
                            }
                            catch( IOException e )
                            {
                                // An IOException clears connected, which leads to the same exit
                                // path and to a reconnect on the next minute's run.
                                Log.error( LOG_ID, "RADAR_DEBUG: exception in the reading thread: " + e.getMessage() );
                                connected = false;
                            }
                        }
                    }
                }.start();
                
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            
        });
        
        
    }

    /**
     * Runs every 60 s from start: reconnects if needed, then turns the speeds gathered since the
     * last run into one saved reading; nothing is saved for a minute with no speeds.
     */
    private class RadarDataSender implements Runnable
    {
        @Override
        public void run()
        {
            ensureConnection();
            
            int average = getAverageSpeed(); //Do we want the median speed instead of the average? It may be better to be able to detect outliers.
            
            if(average > -1)
            {
                try
                {
                    TransientDopplerRadarReading r = new TransientDopplerRadarReading();
        
                    // The reading is keyed by the modem IP and spans the 60 s run period;
                    // quartiles and count are not computed and are stored as -1.
                    r.unitID = comm.modemIP;
                    r.timePeriod = 60; 
                    r.date = System.currentTimeMillis();
                    r.average = average;
                    r.bottomQuartile = -1;
                    r.topQuartile =-1;
                    r.count = -1;
                    
                    r.save();
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Integer mean of reads, truncated: speeds 30, 31 and 33 give 94 / 3 = 31; returns -1 for an
     * empty list, which the caller treats as no data.
     */
    private int getAverageSpeed()
    {
        int total = 0;
        int readCount = reads.size();
        
        if(readCount > 0)
        {
            for(int i = 0; i < readCount; i++)
            {
                total += reads.get( i );
            }
            
            // Replacing the list starts the next minute's collection from empty.
            reads = new ArrayList<Integer>();
            
            return total / readCount;
        }
        
        return -1;
    }
    
    Socket socket;
    
    /**
     * Sends a system info request and blocks on sysInfoLock with no timeout until the reader
     * parses a reply and notifies; returns null without sending when not connected.
     */
    public HashMap<String, String> getSystemInfo()
    {
        if(connected)
        {
            try
            {      
                byte[] out_bytes = prepareHrPacket( new int[] { MSG_SYSINFO } );
                 
                synchronized( sysInfoLock )
                {
                    modemOut.write( out_bytes );
                    sysInfoLock.wait();  
                }
            }
            catch( Exception e )
            {

                e.printStackTrace();
            }
            
            // Returns the shared map itself, which the reader thread keeps updating.
            return sysInfoMap;
        }
        
        return null;    
    }
    
    //Lets us know whether the system is running in imperial or metric
    @Override
    public String getUnitType()
    {
        // Requests the variable named by 'U','N' and waits on unitTypeLock with no timeout for the
        // reader's reply; returns null without sending when not connected.
        if(connected)
        {
            try
            {
                // Body is {MSG_GET_VARBYNAME, 0, 'U', 'N'}, with byte 1 left 0 by array
                // initialization; framing adds two CRC bytes plus the start and end bytes.
                int[] request = new int[4];
                request[0] = MSG_GET_VARBYNAME; 
                request[2] = 'U';
                request[3] = 'N';
                
                byte[] out_bytes = prepareHrPacket( request ); 
                 
                synchronized( unitTypeLock )
                {
                    modemOut.write( out_bytes );
                    unitTypeLock.wait();  
                }
            }
            catch( Exception e )
            {

                e.printStackTrace();
            }
            
            return unitType;
        }
        
        return null; 
    }
    
    /**
     * Reads a system info reply as text: the whole chunk is decoded as UTF-8 and its first
     * character dropped, then each line that contains '=' is stored as a key and value.
     */
    private void makeSysInfoMap( byte[] data ) throws Exception
    {
        
        if( data.length < 1 || data[0] != (byte) 0xf3 || data[1] != (byte) 0x0e )
        {   
            Log.info( LOG_ID, "RADAR DEBUG: The response doesn't appear to be the system information as expected." );
            return;
        } 
        
        //The system information is read as text from this point forward.
        
        String ascii;
        ascii = new String( data, "UTF-8" );
        ascii = ascii.substring( 1 ); //Remove the first character, which comes from the start byte
        
        // Lines may end in LF or in CR LF.
        String[] lines = ascii.split( "\\r?\\n" );
        
        for(String s : lines)
        {
            if(s.contains( "=" ))
            {
                // The -1 limit keeps empty values, so "KEY=" stores ("KEY", ""); for "a=b=c" only
                // "b" is stored as the value.
                String[] entry = s.split( "=", -1 );

                sysInfoMap.put( entry[0], entry[1] );
            }
        }
    }
    
    /**
     * This protocol does no configuration proxying; the method does nothing.
     */
    @Override
    public void doConfigurationProxy()
    {
    }

    /**
     * Lookup table for calculateHrCrc, indexed 0 to 255.
     */
    private final int[] crc16_table = {
    
         0x0    , 0x1021 , 0x2042 , 0x3063 , 0x4084 , 0x50a5 , 0x60c6 , 0x70e7 ,
         0x8108 , 0x9129 , 0xa14a , 0xb16b , 0xc18c , 0xd1ad , 0xe1ce , 0xf1ef ,
         0x1231 , 0x210  , 0x3273 , 0x2252 , 0x52b5 , 0x4294 , 0x72f7 , 0x62d6 ,
         0x9339 , 0x8318 , 0xb37b , 0xa35a , 0xd3bd , 0xc39c , 0xf3ff , 0xe3de ,
         0x2462 , 0x3443 , 0x420  , 0x1401 , 0x64e6 , 0x74c7 , 0x44a4 , 0x5485 ,
         0xa56a , 0xb54b , 0x8528 , 0x9509 , 0xe5ee , 0xf5cf , 0xc5ac , 0xd58d ,
         0x3653 , 0x2672 , 0x1611 , 0x630  , 0x76d7 , 0x66f6 , 0x5695 , 0x46b4 ,
         0xb75b , 0xa77a , 0x9719 , 0x8738 , 0xf7df , 0xe7fe , 0xd79d , 0xc7bc ,
         0x48c4 , 0x58e5 , 0x6886 , 0x78a7 , 0x840  , 0x1861 , 0x2802 , 0x3823 ,
         0xc9cc , 0xd9ed , 0xe98e , 0xf9af , 0x8948 , 0x9969 , 0xa90a , 0xb92b ,
         0x5af5 , 0x4ad4 , 0x7ab7 , 0x6a96 , 0x1a71 , 0xa50  , 0x3a33 , 0x2a12 ,
         0xdbfd , 0xcbdc , 0xfbbf , 0xeb9e , 0x9b79 , 0x8b58 , 0xbb3b , 0xab1a ,
         0x6ca6 , 0x7c87 , 0x4ce4 , 0x5cc5 , 0x2c22 , 0x3c03 , 0xc60  , 0x1c41 ,
         0xedae , 0xfd8f , 0xcdec , 0xddcd , 0xad2a , 0xbd0b , 0x8d68 , 0x9d49 ,
         0x7e97 , 0x6eb6 , 0x5ed5 , 0x4ef4 , 0x3e13 , 0x2e32 , 0x1e51 , 0xe70  ,
         0xff9f , 0xefbe , 0xdfdd , 0xcffc , 0xbf1b , 0xaf3a , 0x9f59 , 0x8f78 ,
         0x9188 , 0x81a9 , 0xb1ca , 0xa1eb , 0xd10c , 0xc12d , 0xf14e , 0xe16f ,
         0x1080 , 0xa1   , 0x30c2 , 0x20e3 , 0x5004 , 0x4025 , 0x7046 , 0x6067 ,
         0x83b9 , 0x9398 , 0xa3fb , 0xb3da , 0xc33d , 0xd31c , 0xe37f , 0xf35e ,
         0x2b1  , 0x1290 , 0x22f3 , 0x32d2 , 0x4235 , 0x5214 , 0x6277 , 0x7256 ,
         0xb5ea , 0xa5cb , 0x95a8 , 0x8589 , 0xf56e , 0xe54f , 0xd52c , 0xc50d ,
         0x34e2 , 0x24c3 , 0x14a0 , 0x481  , 0x7466 , 0x6447 , 0x5424 , 0x4405 ,
         0xa7db , 0xb7fa , 0x8799 , 0x97b8 , 0xe75f , 0xf77e , 0xc71d , 0xd73c ,
         0x26d3 , 0x36f2 , 0x691  , 0x16b0 , 0x6657 , 0x7676 , 0x4615 , 0x5634 ,
         0xd94c , 0xc96d , 0xf90e , 0xe92f , 0x99c8 , 0x89e9 , 0xb98a , 0xa9ab ,
         0x5844 , 0x4865 , 0x7806 , 0x6827 , 0x18c0 , 0x8e1  , 0x3882 , 0x28a3 ,
         0xcb7d , 0xdb5c , 0xeb3f , 0xfb1e , 0x8bf9 , 0x9bd8 , 0xabbb , 0xbb9a ,
         0x4a75 , 0x5a54 , 0x6a37 , 0x7a16 , 0xaf1  , 0x1ad0 , 0x2ab3 , 0x3a92 ,
         0xfd2e , 0xed0f , 0xdd6c , 0xcd4d , 0xbdaa , 0xad8b , 0x9de8 , 0x8dc9 ,
         0x7c26 , 0x6c07 , 0x5c64 , 0x4c45 , 0x3ca2 , 0x2c83 , 0x1ce0 , 0xcc1  ,
         0xef1f , 0xff3e , 0xcf5d , 0xdf7c , 0xaf9b , 0xbfba , 0x8fd9 , 0x9ff8 ,
         0x6e17 , 0x7e36 , 0x4e55 , 0x5e74 , 0x2e93 , 0x3eb2 , 0xed1  , 0x1ef0 };
    
    //Here are some functions necessary to calculate the CRC.
    private byte[] calculateHrCrc( int[] msg )
    {
        // Table-driven CRC starting from 0: for each value, the top byte of the 16-bit sum XOR the
        // value picks a table entry, which is XORed into the sum shifted left by a byte. Bits
        // above 16 never matter, since the index is masked to 8 bits and only the low two bytes
        // are returned, low byte first.
        int crc = 0;
        
        for(int i = 0; i < msg.length; i++) 
        {
            int ind = (crc >> 8 ^ msg[i]) & 0xff;
            crc = crc << 8 ^ crc16_table[ind % 256];
        }
        
        return new byte[] { (byte)crc, (byte)( crc >>> 8 ) };
    }
    
    //Takes the message bytes and prepares them to be sent using HR specific
    //formatting.
    private byte[] prepareHrPacket( int[] data )
    { 
        
        // The body is the request values cut to their low bytes, followed by the two CRC bytes;
        // computing the CRC over the int values gives the same result because calculateHrCrc masks
        // each index.
        byte[] packet = new byte[2+data.length];
        
        //Copy the data into the packet, saving 2 spaces 
        //in the end for the CRC bytes.
        for(int i = 0; i < data.length; i++)
        {
            packet[i] = (byte) data[i];
        }
        
        //Calculate the CRC bytes
        byte[] crc = calculateHrCrc(data);
        
        //Add the CRC bytes to the packet
        packet[packet.length-2] = crc[0];
        packet[packet.length-1] = crc[1];
        
        //Here we use output byte stream to escape the packet data.
        //Once every byte is escaped correctly the same byte stream 
        //is wrapped around the packet.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Escaping also covers the CRC bytes, so the only START_BYTE and END_BYTE on the wire are
        // the frame's own; e.g. a body byte 0xfc is sent as 0xfa 0x0c.
        baos.write(START_BYTE);
        
        for(byte b : packet)
        {
            if(b == (byte) START_BYTE)
            {
                baos.write(ESCAPE_BYTE);
                baos.write(ESC_MARKB);
            }
            else if(b == (byte) END_BYTE)
            {
                baos.write(ESCAPE_BYTE);
                baos.write(ESC_MARKE);
            }
            else if(b == (byte) ESCAPE_BYTE)
            {
                baos.write(ESCAPE_BYTE);
                baos.write(ESC_ESC);
            }
            else
            {
                baos.write(b);
            }
        }
        
        baos.write(END_BYTE);

        return baos.toByteArray();
    } 
}
