/*
 * Encodes and decodes the resync rejection control packet, type 5. Byte 0 is the type, bytes 1–8
 * hold the minimum acceptable unique ID as a 64-bit value, and bytes 9–24 optionally carry a
 * 16-byte HMAC computed over the first nine bytes. Decoding keeps any received HMAC for the caller
 * to read back, and encoding computes one only when a MAC is supplied.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Indicates that a resync request was rejected.
 * Contains the minimum acceptable unique ID
 * for the resync request, optionally followed
 * by an HMAC.
 */
public class ConnectionlessControlResyncRejectionPacket extends ConnectionlessControlPacket
{

    private long minAcceptableUniqueId;
    private byte[] hmac;


    public ConnectionlessControlResyncRejectionPacket(byte[] packet) throws IOException
    {
        minAcceptableUniqueId = Utilities.parseLong(packet, 1, true);
        // A packet of 9 to 24 bytes leaves hmac null, and any bytes past offset 24 are ignored.
        if(packet.length >= 25)
        {
            hmac = new byte[16];
            System.arraycopy(packet, 9, hmac, 0, 16);
        }
    }

    public ConnectionlessControlResyncRejectionPacket(long minAcceptableUniqueId)
    {
        this.minAcceptableUniqueId = minAcceptableUniqueId;
    }

    @Override
    public int getPacketID()
    {
        return 5;
    }

    @Override
    public byte[] getControlPacket(Cipher cipher, Md5Hmac mac) throws IllegalBlockSizeException, BadPaddingException
    {
        // The packet is 25 bytes with a MAC and 9 bytes without one.
        byte[] packet = new byte[mac != null ? 9 + 16 : 9];
        packet[0] = 5;
        Utilities.storeLong(packet, 1, true, minAcceptableUniqueId);

        if(mac != null)
        {
            // The MAC object may be shared between senders, so it is locked around its use.
            synchronized (mac)
            {
                // This overwrites the hmac field, so getHmac afterwards returns the value that was
                // just sent.
                hmac = mac.get(packet, 0, 9);
            }
            // Copies exactly 16 bytes, so mac.get must return at least that many.
            System.arraycopy(hmac, 0, packet, 9, 16);
        }

        return packet;
    }

    public long getMinAcceptableUniqueId()
    {
        return minAcceptableUniqueId;
    }


    public byte[] getHmac()
    {
    	return hmac;
    }

    @Override
    public String toString() {
        // The hmac part is omitted when no HMAC was received or generated.
        String hmacStr = hmac != null ? ", hmac=" + Utilities.arrayToString(hmac) : "";

    	return String.format("{minAcceptableUniqueId=%d%s}", minAcceptableUniqueId, hmacStr);
    }
}
