/*
 * Carries a radar data blob as a type-0x2C packet, either as a query or as a data response. A
 * query is a flag byte with its high bit set, followed from protocol version 16 on by a
 * delete-after-download boolean. A data packet is a zero flag byte, an int compressed length and
 * that many deflated bytes. The reading constructor expects the caller to have already consumed
 * the packet-type byte, while writePacket and writeRequestPacket emit it. main round-trips a data
 * packet and a query through an in-memory stream.
 */
package com.seltanex.protocols.info;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class InfoRadarBinaryPacket extends InfoPacket {

    /**
     * Written first by every write path; readers must strip it before calling the reading
     * constructor, as main does.
     */
    public static final int PACKET_TYPE = 0x2C;

    /**
     * True for packets built by the no-argument constructor or read with the 0x80 bit set; such
     * packets always hold null radarData.
     */
    public final boolean query;
    private final byte[] radarData;

    static final String LOG_ID = "InfoRadarBinaryPacket";

    /**
     * Only sent or read when the protocol version is at least 16; on older versions a read packet
     * leaves it false.
     */
    public boolean deleteAfterDownload;

    public InfoRadarBinaryPacket() {
        query = true;
        radarData = null;
    }

    public InfoRadarBinaryPacket(byte[] radarData) {
        query = false;
        this.radarData = radarData;
    }

    /**
     * Reads everything after the type byte: a flag byte, then either the optional boolean or an
     * int length plus compressed bytes.
     */
    public InfoRadarBinaryPacket(DataInput in, int protocolVersion) throws IOException {
        int type_signifier = in.readUnsignedByte();
        // Only bit 0x80 is tested, so 0x80 and 0xFF both mean query and 0x00 means data.
        query = (type_signifier & 0x80) == 0x80;
        if (query) {
            if (protocolVersion >= 16) {
                deleteAfterDownload = in.readBoolean();
            }
            radarData = null;
        } else {
            int len = in.readInt();
            // A zero length is allowed: the inflater then needs input at once, the loop never
            // runs, and radarData is an empty array.
            if (len < 0) {
                throw new IOException("Corrupt data! A compressed size of " + len + " is not valid.");
            }
            byte[] zip_data = readBytes(in, len);
            Inflater inflater = new Inflater();
            inflater.setInput(zip_data);
            if (inflater.needsDictionary()) {
                inflater.end();
                throw new IOException(TR.get("The zipped data required a dictionary; pre-defined dictionaries are not supported in the log packet."));
            }

            // The compressed length is only an initial capacity; the stream grows as inflated
            // output arrives.
            ByteArrayOutputStream out = new ByteArrayOutputStream(len);
            try {
                byte[] buffer = new byte[8192];
                // Stops when input is used up, the stream ends, or a dictionary is needed
                // mid-stream; on DataFormatException the error is logged and whatever was inflated
                // so far still becomes radarData.
                while (!inflater.needsInput() && !inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    if (count > 0) {
                        out.write(buffer, 0, count);
                    } else if (inflater.needsDictionary()) {
                        break;
                    }
                }
            } catch (DataFormatException ex) {
                Log.error(LOG_ID, "DataFormatException while reading HoustonRadar Binary Packet: ", ex);
            } finally {
                // end() releases the inflater's native memory on every path out of the loop.
                inflater.end();
            }
            radarData = out.toByteArray();
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 65536, so a large declared length does not
     * allocate one huge buffer up front; for example 150000 is read as 65536, 65536 and 18928.
     * readFully fails if the stream ends early, and len 0 returns an empty array.
     */
    private static byte[] readBytes(DataInput in, int len) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(len, 0x10000));
        byte[] chunk = new byte[Math.min(len, 0x10000)];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            collected.write(chunk, 0, n);
            remaining -= n;
        }
        return collected.toByteArray();
    }

    /**
     * Returns the field itself rather than a copy; null for query packets.
     */
    public byte[] getRadarData() {
        return radarData;
    }

    /**
     * Writes the uncompressed bytes as they are, replacing any existing file content.
     */
    public void writeLog(File destination) throws IOException, DataFormatException {
        FileOutputStream out = new FileOutputStream(destination);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(radarData);
        baos.writeTo(out);
        baos.close();
        out.close();
    }

    @Override
    public void write(DataOutput out, int protocolVersion) throws IOException {
        // Goes through the four-argument form so that a query's delete flag is sent.
        writePacket(out, protocolVersion, radarData, deleteAfterDownload);
    }

    /**
     * Always sends false as the delete flag when radarData is null.
     */
    public static void writePacket(DataOutput out, int version, final byte[] radarData) throws IOException {
        writePacket(out, version, radarData, false);
    }

    /**
     * Chooses query or data layout only by whether radarData is null, not by the query field.
     */
    private static void writePacket(DataOutput out, int version, final byte[] radarData, boolean deleteAfterDownload) throws IOException {
        switch (version) {
            case 0:
                throw new IllegalArgumentException("Radar Log packets may not be issued when connected via Info Protocol version 1.");

            default:
                out.writeByte(PACKET_TYPE);
                if (radarData == null) {
                    out.writeByte(0x80);
                    if (version >= 16) {
                        out.writeBoolean(deleteAfterDownload);
                    }
                } else {
                    out.writeByte(0);
                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    // finish() writes the final deflate block, so bas holds a complete zlib stream
                    // before its length is taken.
                    DeflaterOutputStream def = new DeflaterOutputStream(bas, new Deflater(Deflater.BEST_COMPRESSION));
                    def.write(radarData);
                    def.finish();
                    byte[] compressed_data = bas.toByteArray();
                    // The length prefix tells the reader exactly how many bytes to pass to the
                    // inflater.
                    out.writeInt(compressed_data.length);
                    out.write(compressed_data);
                }
                break;
        }
    }

    /**
     * Emits the same bytes as writePacket with null radarData, without needing an instance.
     */
    public static void writeRequestPacket(DataOutputStream out, int protocolVersion, boolean deleteAfterDownload) throws IOException {
        switch (protocolVersion) {
            case 0:
                throw new IllegalArgumentException("Radar Log packets may not be issued when connected via Info Protocol version 1.");
            default:
                out.writeByte(PACKET_TYPE);
                out.writeByte(0x80);
                if (protocolVersion >= 16) {
                out.writeBoolean(deleteAfterDownload);
                }
                break;
        }
    }

    @Override
    public void runHandler(InfoPacketHandler h) {
        h.radarBinaryPacket(this);
    }

    @Override
    public String toString() {
        // For a query packet this shows null.
        return "InfoRadarBinaryPacket " + Arrays.toString(radarData);
    }

    /**
     * Compares only radarData contents, so any two query packets are equal whatever their delete
     * flags.
     */
    @Override
    public boolean equals(Object o1) {
        if (!(o1 instanceof InfoRadarBinaryPacket)) {
            return false;
        }

        InfoRadarBinaryPacket o = (InfoRadarBinaryPacket) o1;
        return Arrays.equals(radarData, o.radarData);
    }

    /**
     * Writes at version 8 and reads at 14; both are below 16, so neither side includes the delete
     * flag and the layouts match.
     */
    public static void main(String[] args) {
        InfoRadarBinaryPacket p1 = new InfoRadarBinaryPacket("This is a test of the radar binary transfer system.\nWe shall see if it works, as we sincerely hope that it shall.".getBytes());

        InfoRadarBinaryPacket p2;

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try {
            p1.write(new DataOutputStream(bas), 8);

            byte[] packet = bas.toByteArray();

            ByteArrayInputStream bis = new ByteArrayInputStream(packet);
            DataInputStream in = new DataInputStream(bis);
            int ident = in.readUnsignedByte();
            if (ident != PACKET_TYPE) {
                System.out.println("Packet Identifier was garbled!");
            }
            p2 = new InfoRadarBinaryPacket(in, 14);

            doPacketsMatch(p1, p2);

            bas.reset();
            p1 = new InfoRadarBinaryPacket();
            p1.write(new DataOutputStream(bas), 8);

            packet = bas.toByteArray();
            bis = new ByteArrayInputStream(packet);
            in = new DataInputStream(bis);
            ident = in.readUnsignedByte();
            if (ident != PACKET_TYPE) {
                System.out.println("Packet Identifier was garbled!");
            }
            p2 = new InfoRadarBinaryPacket(in, 14);

            doPacketsMatch(p1, p2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * On a mismatch, prints both query flags and both arrays to show which part differs.
     */
    private static void doPacketsMatch(InfoRadarBinaryPacket p1, InfoRadarBinaryPacket p2) {
        if (p2.equals(p1)) {
            System.out.println("The packets match!");
        } else {
            System.out.println("They're not equal!");

            System.out.printf(" p1.query == %b, p2.query == %b\n",
                    p1.query, p2.query);
            System.out.printf(" p1.radarData == %s\n" + " p2.radarData == %s\n",
                    Utilities.arrayToString(p1.radarData), Arrays.toString(p2.radarData));

        }
    }
}
