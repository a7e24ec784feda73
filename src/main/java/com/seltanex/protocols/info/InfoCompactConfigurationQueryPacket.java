package com.seltanex.protocols.info;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Queries several configuration variables at once by numeric id instead of by name.
 */
public class InfoCompactConfigurationQueryPacket extends InfoPacket
{

    public final static int PACKET_TYPE = 0x1f;

    /**
     * IDs of the queried configuration variables.
     */
    public int[] ids;

    /**
     * Constructs a populated packet for querying the values of a set of
     * configuration variables. This constructor reads the variables' ID's from the
     * given input stream.
     */
    public InfoCompactConfigurationQueryPacket(DataInputStream in) throws IOException
    {
        // Both the count and every id are single unsigned bytes, so a query holds at most 255 ids,
        // each in the range 0 to 255.
        int count = in.readUnsignedByte();

        ids = new int[count];
        for (int i = 0; i < count; i++)
        {
            ids[i] = in.readUnsignedByte();
        }
    }

    /**
     * Writes this packet to an output stream in a form that can be read back from
     * an input stream.
     */
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        write(out, protocolVersion, ids);
    }

    /**
     * Writes a packet using the given ID's, to an output stream in a form that can
     * be read back from an input stream.
     */
    public static void write(DataOutput out, int protocolVersion, int[] ids) throws IOException
    {
        // Every version from 0 through 12 throws UnsupportedOperationException, so this packet is
        // written only for version 13 and later.
        switch (protocolVersion)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            {
                throw new UnsupportedOperationException("the compact configuration packet is not supported on protocol versions less than 8 (v="
                                                        + protocolVersion + ")");
            }
            default:
            {
                out.writeByte(PACKET_TYPE);
                // writeByte keeps only the low 8 bits, so more than 255 ids, or an id above 255,
                // would wrap around and be read back wrongly. For example, 256 ids are sent as a
                // count of 0.
                out.writeByte(ids.length);
                for (int id: ids)
                {
                    out.writeByte(id);
                }
                break;
            }
        }
    }

    public void runHandler(InfoPacketHandler h)
    {
        h.compactConfigurationQueryPacket(this);
    }

}
