package com.seltanex.display;

import java.util.zip.CRC32;

/**
 * The 32-bit CRC that ends every generation-three panel packet (the 16-bit one of the older
 * panels is {@link SolartechCRC}).  It is the IEEE 802.3 CRC-32.
 */
public class SolartechCRC32 {

    private final CRC32 crc = new CRC32();

    /** @return the CRC of count bytes of stream starting at offset. */
    public int crc(byte[] stream, int offset, int count) {
        crc.reset();
        crc.update(stream, offset, count);
        return (int)crc.getValue();
    }
}
