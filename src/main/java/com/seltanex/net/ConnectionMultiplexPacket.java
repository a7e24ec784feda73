package com.seltanex.net;

import com.seltanex.display.SolartechCRC;

/**
 * This class represents a network data packet that goes over the
 * multiplexed connection pipe.
 */

public class ConnectionMultiplexPacket
{
	/**
	 * The channel number to send the data over.
	 */
	public int channel;
	
	/**
	 * This variable is set by the ConnectionPipe that manages this packet. 
	 * It is a time stamp of when this packet was last sent over the wire.
	 * Before it's ever sent, it is set to zero.
	 */
	public long lastTransmitTime = 0L;
	
	/**
	 * The packet number starts at zero and goes up with each subsequent packet.
	 * It is used to match up confirmation packets with actual data packets to 
	 * ensure we have not missed any data in transmission.
	 */
	public int number;

	/**
	 * The acknowledgement number that was received with this packet.
	 */
	public int ack;
	
	/**
	 * The length of the data in this packet.  We should not need this 
	 * information, since a packet should only have one datagram in it. But 
	 * using this length information we can pack multiple small datagrams
	 * together in a single packet.
	 */
	public int length;
	
	/**
	 * Contains the actual datagram.
	 */
	public byte [] data;
	
	/**
	 * A true/false flag that indicates the state of our 'data' byte array.
	 * When this is set to false, the byte array contains extra space at the
	 * front and end for the packet metadata.  When it is set to true the byte
	 * array is shrunk down to just the data payload and no extra space is
	 * reserved for the packet metadata.
	 */
	public final boolean dataIsPure;
	
	
	/**
	 * This constructor is used to create a new packet that contains
	 * data that is going to be sent across to the receiving side.  
	 * This packet will be allocated larger arrays to make room 
	 * for the transmission protocol overhead that the ConnectionPipe
	 * will add when it eventually transmits over the network.
	 */
	public ConnectionMultiplexPacket(int c, byte [] data)
	{
		channel = c;
		length = data.length;
		// The outgoing frame is 4 header bytes (channel, number, ack, length), the payload, then 2
		// bytes that setupPacket fills with the CRC, so a 3-byte payload gives a 9-byte array.
		this.data = new byte[data.length+6];
		System.arraycopy(data, 0, this.data, 4, length);
		this.data[0] = (byte)c;
		// Only the low 8 bits of the length go on the wire, so a payload longer than 255 bytes
		// gets a wrong length byte; combineUnsentPackets keeps merged payloads at 255 or less.
		this.data[3] = (byte)length;
		dataIsPure = false;
	}
	
	
	
	/**
	 * This constructor is used to create a packet that was just received from
	 * the network.  In this case the metadata about the packet has already been
	 * stripped off the byte array and there are no extra bytes hanging around
	 * before and after the data.
	 */
	public ConnectionMultiplexPacket(int chan, int num, int ack, byte [] stripped_data)
	{
		this.channel = chan;
		this.number = num;
		this.ack = ack;
		this.length = stripped_data.length;
		// The received array is kept as it is, with no header room, so setupPacket must not be
		// called on such a packet.
		this.data = stripped_data;
		this.dataIsPure = true;
	}

	
	/**
	 * Sets the pure data needed by this packet.
	 */
	public void setData(byte []newData)
	{
		if ( dataIsPure )
		{
			length = newData.length;
			data = newData;
		}
		else
		{
    		length = newData.length;
    		byte [] oldData = data;
    		
    		// A new framed array is built because the payload size changes; header bytes 1 and 2
    		// are left zero until setupPacket writes them.
    		data = new byte[length+6];
    		System.arraycopy(newData, 0, data, 4, length);
    	
    		data[0] = oldData[0]; // keep the channel byte
    		
    		data[3] = (byte)length;
		}
	}
	
	
	/**
	 * This method fills in the remaining parts of the packet based on what
	 * we know about the packet and the current network conditions.  It adds 
	 * the sequence number, the acknowledgement number and calculates the CRC 
	 * and adds that to the byte array before the packet is transmitted over the
	 * network.
	 */
	public void setupPacket(int thisPacketNumber, int lastReceivedIndex, SolartechCRC crcCalculator)
	{
		// Packet and ack numbers are truncated to one byte, which matches the 256-slot ring in
		// ConnectionPipe.
		data[1] = (byte)thisPacketNumber;
		data[2] = (byte)lastReceivedIndex;
		// This call comes after the number and ack bytes are written, so the CRC covers the final
		// header.
		crcCalculator.addPacketCRC(data);
		// A nonzero time marks the packet as sent, which stops it from being merged again and lets
		// the retransmit timer measure its age.
		lastTransmitTime = System.currentTimeMillis();
	}
	
	
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<");
		sb.append(Integer.toString(channel));
		sb.append("> {");
		sb.append(length);
		sb.append("} [");
		if ( dataIsPure )
		{
    		for ( int i = 0; i < data.length; i++ )
    		{
    			sb.append(Integer.toHexString(data[i]&0xff));
    			if ( i < data.length-1 )
    			{
    				sb.append(" ");
    			}
    		}
		}
		else
		{
    		// Only the payload is printed; the 4 header bytes and 2 CRC bytes are skipped.
    		for ( int i = 4; i < data.length-2; i++ )
    		{
    			sb.append(Integer.toHexString(data[i]&0xff));
    			if ( i < data.length-3 )
    			{
    				sb.append(" ");
    			}
    		}
		}
		sb.append("] (");
		sb.append(Long.toString(lastTransmitTime));
		sb.append(")");
		
		return sb.toString();
	}
}
