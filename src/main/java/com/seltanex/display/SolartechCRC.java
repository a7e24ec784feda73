package com.seltanex.display;

import com.seltanex.info.Log;

/**
 * Table-driven 16-bit CRC, by default polynomial 0x1021 with initial remainder 0xFFFF; it
 * processes bits high bit first and applies no final XOR.
 */
public class SolartechCRC {
    
    private static final String LOG_ID = "SolartechCRC";
    private final int[] crc16_table = new int[256];
    private int data = 0;
    private int remainder;
    private final int initialRemainder;
    
    public boolean debug = false;
    
    public SolartechCRC() {
        this(0x1021, 0xFFFF);
    }
    
    public SolartechCRC(int polynomial, int initialRemainder) {
        this.initialRemainder = initialRemainder;
        // Each entry is the remainder after shifting one byte through the polynomial, so update
        // steps cost one lookup per byte.
        for (int dividend = 0; dividend < 256; ++dividend) {
            remainder = (dividend << 8) & 0xffff;
            for (int bit = 8; bit > 0; --bit) {
                if ((remainder & 0x8000) != 0)
                    remainder = ((remainder << 1) ^ polynomial);
                else
                    remainder = (remainder << 1);
                remainder = remainder & 0xffff;
            }
            crc16_table[dividend] = remainder;
        }
        // The field was only scratch space for building the table, so it is reset for the
        // streaming update() calls.
        remainder = initialRemainder;
    }
    
    /**
     * Calculates the CRC for a block of memory.
     * @param stream The stream to calculate the CRC from.
     * @param offset The offset within the stream to start.
     * @param count The number of bytes to process.
     * @return The calculated CRC.
     */
    public int crc(byte[] stream, int offset, int count) {
        // Independent of the running remainder kept by update(), so it can be called mid-stream.
        int whatRemains = initialRemainder;

        // The range is clipped to the array end instead of throwing, so an overlong count just
        // covers fewer bytes.
        int stop = Math.min(stream.length, offset + count);
        for (int i = offset; i < stop; i++) {
            // The signed byte is not masked here; the & 0xff on the index below keeps the lookup
            // in range.
            int localData = stream[i] ^ (whatRemains >> 8);
            whatRemains = crc16_table[localData & 0xff] ^ (whatRemains << 8);
            whatRemains = whatRemains & 0xffff;
        }

        return whatRemains;
    }
    
    public void update(byte input) {
        data = input ^ (remainder >> 8);
        remainder = crc16_table[data & 0xff] ^ (remainder << 8);
        remainder = remainder & 0xffff;
    }
    
    public void update(byte[] stream, int offset, int count) {

        int stop = Math.min(stream.length, offset + count);
        for (int i = offset; i < stop; i++) {
            data = stream[i] ^ (remainder >> 8);
            remainder = crc16_table[data & 0xff] ^ (remainder << 8);
            remainder = remainder & 0xffff;
        }

    }
    
    /**
     * Reset the CRC to the initial remainder.
     */
    public void reset() {
        remainder = initialRemainder;
    }
    
    /**
     * Returns the calculated crc.
     * @return The calculated crc.
     */
    public int digest() {
        return remainder;
    }

    /**
     * Calculates the CRC for a block of memory.
     * @param stream The stream to calculate the CRC from.
     * @param offset The offset within the stream to start.
     * @param count The number of bytes to process.
     * @param crcLo The low part of the CRC to check against.
     * @param crcHi The high part of the CRC to check against.
     * @return True if the calculated CRC matches the passed values.
     */
    public boolean checkCRC(byte[] stream, int offset, int count, int crcLo, int crcHi) {
        int remainder = initialRemainder;
        int data;
        
        int stop = Math.min(stream.length, offset + count);
        for (int i = offset; i < stop; i++) {
            data = stream[i] ^ (remainder >> 8);
            remainder = crc16_table[data & 0xff] ^ (remainder << 8);
            remainder = remainder & 0xffff;
        }

        // The CRC is compared as little-endian, low byte first, as in the packet helpers below.
        int packetCRC = (crcLo & 0xff) | ((crcHi & 0xff) << 8);
        return packetCRC == remainder;
    }

    /**
     * Checks that the last two byte of the passed packet contain the valid CRC for that packet. The CRC must be stored in
     * Little-Endian.
     * @param packet The packet of 2 or more bytes on which the CRC is checked. The last 2 bytes must be the CRC of the previous
     * bytes.
     */
    public boolean checkPacket(byte[] packet) {
        int remainder = initialRemainder;
        int data;
        int packetLength;
        int packetCRC;
        
        // Arrays shorter than 2 bytes give a negative index below and throw.
        packetLength = packet.length - 2;
        for (int position = 0; position < packetLength ; position++) {
            data = ((int) packet[position] & 0xff) ^ (remainder >> 8);
            remainder = crc16_table[data & 0xff] ^ (remainder << 8);
            remainder = remainder & 0xffff;
        }
        packetCRC = ((int) packet[packetLength] & 0xff) | (((int) packet[packetLength + 1] & 0xff) << 8);
        return remainder == packetCRC;
    }
    
    /**
     * Checks that the last two byte of the passed packet contain the valid CRC for that packet. The CRC must be stored in
     * Little-Endian.
     * @param packet The packet of 2 or more bytes on which the CRC is checked. The last 2 bytes must be the CRC of the previous
     * bytes.
     * @param start The first byte to be included in crc calculations.
     * @param length The length of the packet, including the CRC.
     */
    public boolean checkPacket(byte[] packet, int start, int length) {
        int remainder = initialRemainder;
        int data;
        int packetLength;
        int packetCRC;
        
        // The CRC sits in the last two bytes of the window start..start+length, not at the end of
        // the array.
        packetLength = start + length - 2;
        if (debug) Log.info(LOG_ID, "    SolartechCRC.checkPacket(): start == %d, stop == %d", start, packetLength);
        for (int position = start; position < packetLength; position++) {
            data = ((int) packet[position] & 0xff) ^ (remainder >> 8);
            remainder = crc16_table[data & 0xff] ^ (remainder << 8);
            remainder = remainder & 0xffff;
        }
        packetCRC = ((int) packet[packetLength] & 0xff) | (((int) packet[packetLength + 1] & 0xff) << 8);
        if (debug) Log.info(LOG_ID, "    SolartechCRC.checkPacket(): whatRemains == 0x" + Integer.toHexString(remainder)+ ", packet crc == 0x" + Integer.toHexString(packetCRC));
        return remainder == packetCRC;
    }
    
    /**
     * Adds the CRC to the last 2 byte of the passed packet. The CRC is stored in Little-Endian.
     * @param packet The packet of 2 or more bytes to add the CRC to. The last 2 bytes must be free.
     */
    public void addPacketCRC(byte[] packet) {
        int remainder = initialRemainder;
        int data;
        int packetLength;
        
        packetLength = packet.length - 2;
        for (int position = 0; position < packetLength ; position++) {
            data = ((int) packet[position] & 0xff) ^ (remainder >> 8);
            remainder = crc16_table[data & 0xff] ^ (remainder << 8);
            remainder = remainder & 0xffff;
        }
        // Low byte first, so checkPacket() accepts the result.
        packet[packetLength] = (byte) (remainder & 0xff);
        packet[packetLength + 1] = (byte) ((remainder >> 8) & 0xff);
    }
}
