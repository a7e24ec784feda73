/*
 * Holds a block of display-log bytes as a packet. The stream constructor reads a length-prefixed
 * payload and inflates it with a deflate Inflater. Writing emits the type byte, the length and the
 * held bytes as they are. Handling is passed on to the handler's displayLogsPacket callback.
 */
package com.seltanex.protocols.info;

import com.seltanex.info.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * Represents display logs sent by the info display.
 */
public class InfoDisplayLogsPacket extends InfoPacket
{

	public static final int PACKET_TYPE = 0x2D;
	public static final String LOG_ID = "DISPLAY_LOGS_PACKET";

	/**
	 * Stays null if inflation throws, because it is only assigned after the loop completes.
	 */
	public byte[] displayLogsData;

	/**
	 * Used when generating the display logs packet locally
	 */
	public InfoDisplayLogsPacket(byte[] displayLogsBytes)
	{
        	this.displayLogsData = displayLogsBytes;
    	}

	/**
	 * Used when reading the display logs packet from the stream
	 */
	public InfoDisplayLogsPacket(DataInput in) throws IOException
	{
        	// A negative length makes the array allocation throw before the try block is reached.
        	int size = in.readInt();
        	byte[] payload = new byte[size];
        	in.readFully(payload);

	        // the payload is deflate-compressed
	        try {
                Inflater inflater = new Inflater();
                inflater.setInput(payload);
                ByteArrayOutputStream tmp = new ByteArrayOutputStream(2*payload.length);
                byte[] buf = new byte[4096];
                // The whole payload is supplied at once, so needsInput means the input is used up.
                // The output is whatever was inflated by then.
                while(!inflater.needsInput() && !inflater.finished() && !inflater.needsDictionary())
                {
                    int count = inflater.inflate(buf);
                    if(count > 0)
                    {
                        tmp.write(buf, 0, count);
                    }
                }
                displayLogsData = tmp.toByteArray();
            } catch (Exception | Error ex)
            {
                // The error is logged rather than rethrown, so the packet is still built.
                Log.error(LOG_ID, ex);
            }
	}


	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		writePacket(out, protocolVersion, displayLogsData);
	}


	public static void writePacket(DataOutput out, int version, byte[] displayLogsData) throws IOException
	{
		// Versions 18 and below are rejected before any byte is written.
		if(version < 19)
		{
			throw new IllegalArgumentException("Display Logs Packets may not be issued when connected via Info Protocol 18 or earlier.");
		}

		out.writeByte(PACKET_TYPE);
		out.writeInt(displayLogsData.length);
		out.write(displayLogsData);
	}


	@Override
	public void runHandler(InfoPacketHandler h)
	{
        	h.displayLogsPacket(this);
	}


	@Override
	public String toString()
	{
    		// Prints the bytes as a list of signed decimals, or "null" if the data is unset.
    		return Arrays.toString(displayLogsData);
	}
}
