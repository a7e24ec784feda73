package com.seltanex.protocols.connectionless;

import com.seltanex.util.FileUtils;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/*		 
 * When sent unencrypted:
 * 
 *   - One byte containing packet flags. The bits are thus defined:
 *       Bit 1 (0x01): Is this packet high priority?
 *       Bit 2 (0x02): Does this packet have a sequence number?
 *       Bit 3 (0x04): Use the big sequence number window?
 *       Bit 4 (0x08): Does this packet acknowledge another packet?
 *       Bit 5 (0x10): Is the acknowledgement cumulative?
 *       Bit 6 (0x20): Does the packet carry a timestamp?
 *       Bit 7 (0x40): Unused.
 *       Bit 8 (0x80): Is this a control protocol packet?
 *     
 *    The flags are followed by the following fields (present if applicable):
 *    
 *    - This packet's sequence number (1 or 4 bytes, depending on bit 3)
 *    - The sequence number of the packet being acknowledged (1 or 4
 *      bytes, depending on bit 3)
 *    - The timestamp (4 bytes), seconds since the epoch minus TIMESTAMP_OFFSET.
 *    
 *    Followed by the packet's payload.
 *     
 * When a cipher is given, everything from the flags to the payload is
 * encrypted with it; when a MAC is given, an eight-byte MAC is appended
 * to the packet.
 * 
 */

public class ConnectionlessPacket
{
	private static final long TIMESTAMP_OFFSET = 1400000000;

    boolean priority; // Send as a priority packet.
     
    public boolean bigSequenceNumberWindow = false; // The default sequence/ack #
											  // range is 0-255; this flag
                                              // changes it to 32 bits.
	public boolean ackPresent=false;
	public boolean ackCumulative=false;
	public boolean sequenceNumberPresent=false;
	public boolean timestampPresent=false;
	public boolean controlPacket=false;     // Is the payload for the "Control"
		                                    // protocol?

	public String unitAddress;
	                         int unitPort;

    public           long sequenceNumber;
	public           long ackedNumber;
	public           long timestamp = -1;
	
	public volatile int    transmitCount;
	
	public byte[] payload;

	private byte[] serialization = null; // Cache the serialized datagram.
	
	public volatile long firstTransmitTime;
	public volatile long lastTransmitTime;

	private static final String LOG_ID="ConnectionlessPacket";

    public ConnectionlessPacket()
    {
        transmitCount = 0;
        timestamp     = -1;
    }

	// Reconstruct a received packet
	public ConnectionlessPacket(String address, int port, byte[] data)
	{
		unitAddress = address;
		unitPort    = port;
        transmitCount = 0;
        timestamp     = -1;
		byte[] packet = data;
		parseConnectionlessPacket(packet);
	}

	// Read a packet previously written by store().
	public ConnectionlessPacket( DataInputStream in ) throws IOException
	{
		// Stored packets always come back as priority, 32-bit sequenced and timestamped, whatever
		// flags they were sent with; store() writes no flags.
		this.priority            = true;
		this.bigSequenceNumberWindow = true;
		this.timestampPresent    = true;
		this.sequenceNumberPresent = true;
        sequenceNumber = in.readLong();
        timestamp = in.readLong();
        // Back-dates firstTransmitTime on the nanoTime clock by the age of the stored timestamp,
        // e.g. a timestamp 5 seconds old gives nanoTime() minus 5,000,000,000.
        firstTransmitTime = System.nanoTime() - (System.currentTimeMillis()-(timestamp*1000))*1000000;
        int len = in.readInt();
        payload = new byte[len];
        // Reads exactly len bytes, or throws if the stream ends first.
        in.readFully( payload );
	}
	
	/**
	 * Layout is sequence number (8 bytes), timestamp (8 bytes), payload length (4 bytes), then the
	 * payload; it must match the DataInputStream constructor.
	 */
	public void store( OutputStream out ) throws IOException
	{
        FileUtils.writeLong(out, sequenceNumber);
        FileUtils.writeLong(out, timestamp);
        FileUtils.writeInt(out, payload.length);
        out.write(payload);
	}

	// Parse a datagram into this packet's fields.
	//
	// This should only be done on decrypted packets!
	private void parseConnectionlessPacket(byte[] packet)
	{
         // Fields after the flags byte are read in a fixed order: sequence number, acked number,
         // timestamp, then payload to the end of the array.
         int pos=1;

		// First byte is the flags byte.

		priority            = (packet[0] & 1)  == 1;
		sequenceNumberPresent = (packet[0] & 2)  == 2;
		bigSequenceNumberWindow = (packet[0] & 4)  == 4;
		ackPresent          = (packet[0] & 8)  == 8;
		ackCumulative       = (packet[0] & 16) == 16;
		timestampPresent    = (packet[0] & 32) == 32;
		controlPacket       = (packet[0] & 128) == 128;

		if(sequenceNumberPresent)
		{
		    if(bigSequenceNumberWindow)
		    {
		        // A 32-bit sequence number is read as a signed int, so values at or above 2^31
		        // become negative in the long field.
		        sequenceNumber = Utilities.parseInt(packet,pos,true);
		        pos+=4;
		    }
		    else
		    {
		        sequenceNumber = (packet[pos]&0xFF);
		        pos+=1;
		    }
		}
		if(ackPresent)
		{
			if(bigSequenceNumberWindow)
			{
				ackedNumber = Utilities.parseInt(packet,pos,true);
		        pos+=4;
		    }
		    else
		    {
		        ackedNumber = (packet[pos]&0xFF);
		        pos+=1;
		    }
		}
		else
		{
		    ackedNumber = -1; // by default, there is *no* acked number. Acks
		                      // numbers start at 0, so this is not an
		                      // ambiguous condition.
		}

		if(timestampPresent)
		{
			// Masking to unsigned before adding TIMESTAMP_OFFSET, so a wire value of 100 means
			// 1400000100 seconds since the epoch.
			timestamp = (Utilities.parseInt(packet,pos,true)&0xFFFFFFFFL)+TIMESTAMP_OFFSET;
			pos+=4;
		}
        // A packet shorter than its flags promise makes this length negative and throws.
        payload = new byte[packet.length-pos];
        System.arraycopy(packet, pos, payload, 0, payload.length);
	}

	/**
		Returns the serialized datagram packet, cached after the first call.
	*/
	public byte[] getDatagramData(Cipher cipher, Md5Hmac mac) throws IllegalBlockSizeException, BadPaddingException
	{
        // The cache ignores the cipher and MAC passed on later calls, and field changes after the
        // first call are not reflected.
        if(serialization != null) return serialization; // use cached version.

		int header_length = 1; // flags byte
		if(sequenceNumberPresent)
		{
			header_length += (bigSequenceNumberWindow ? 4 : 1);
		}
		if(ackPresent)
		{
			header_length += (bigSequenceNumberWindow ? 4 : 1);
		}
		if(timestampPresent)
		{
			header_length += 4;
		}

		byte [] body = new byte[header_length + payload.length];

		body[0] = (byte)((priority ? 1 : 0) 
                | (sequenceNumberPresent  ? 2 : 0) 
                | (bigSequenceNumberWindow ? 4 : 0)
                | (ackPresent          ? 8 : 0) 
                | (ackCumulative       ? 16 : 0) 
                | (timestampPresent    ? 32 : 0)
                | (controlPacket       ? 128 : 0));
		int pos=1;
		if(sequenceNumberPresent)
		{
		    if(bigSequenceNumberWindow)
		    {
				Utilities.storeInt(body,pos,true,(int)sequenceNumber);
				pos+=4;
			}
			else
			{
			   // In the small window only the low 8 bits are sent, so sequence number 300 goes out
			   // as 44.
			   body[pos++] = (byte)sequenceNumber;
			}
		}
		if(ackPresent)
		{
		    if(bigSequenceNumberWindow)
		    {
		        Utilities.storeInt(body,pos,true,(int)ackedNumber);
		        pos+=4;
		    }
		    else
		    {
		        body[pos++] = (byte)ackedNumber;
		    }
		}
		if(timestampPresent)
		{
			// Timestamps are sent relative to TIMESTAMP_OFFSET so they fit in 32 bits.
			Utilities.storeInt(body,pos,true,(int)(timestamp-TIMESTAMP_OFFSET));
			pos+=4;
		}
		System.arraycopy(payload,0,body,pos,payload.length);

		if(mac == null)
		{
			if(cipher!=null)
			{
				// Encrypt the body
				synchronized(cipher)
				{
					serialization = cipher.doFinal(body);
				}
			}
			else
			{
				serialization = body;
			}
		}
		else
		{
			if(cipher!=null)
			{
				synchronized(cipher)
				{
					body = cipher.doFinal(body);
				}
			}

			// The MAC covers the encrypted bytes, so a receiver checks it before decrypting.
			byte[] signature = mac.get(body);

			// Append the first 8 bytes of the mac to the packet
			serialization = new byte[body.length+8];
			System.arraycopy(body,0,serialization,0,body.length);
			// Only the first 8 bytes of the MAC are appended; the signature must be at least 8
			// bytes long.
			System.arraycopy(signature,0,serialization,body.length,8);
		}
		
		return serialization;		
	}
	
	public long timeSinceLastSent()
	{
	    return System.nanoTime() - lastTransmitTime;
	}
	
	/**
	 * Two packets match when priority agrees and either their sequence numbers or their acked
	 * numbers are both present and equal; hashCode is not overridden to match.
	 */
	public boolean equals(Object o)
	{
	    if(o instanceof ConnectionlessPacket)
	    {
	        ConnectionlessPacket p = (ConnectionlessPacket)o;
	        return (this.priority == p.priority 
	        		&&
	        		(   (this.sequenceNumberPresent && p.sequenceNumberPresent && this.sequenceNumber == p.sequenceNumber)
	        		||  (this.ackPresent && p.ackPresent && this.ackedNumber == p.ackedNumber) ));
	    }
	    else return false;
	}
	
	public String toString()
	{
		return String.format("{%s %s %s / %s%s : [%d]}",
	    		priority            ? "H" : "L",
	    		controlPacket       ? "(CP)" : "",
		sequenceNumberPresent ? Long.toString(sequenceNumber) : "na",
		            ackPresent     ? Long.toString(ackedNumber) : "na",
		            ackCumulative  ? " (cum) " : "",
		            payload.length);
	}
	
}
