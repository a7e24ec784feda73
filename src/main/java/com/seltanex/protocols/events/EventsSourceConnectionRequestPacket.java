/*
 * Asks for a connection to one or more sources at a URI, pairing each source ID with an argument
 * string. On the stream the URI text comes first, then a count byte, then that many ID/argument
 * string pairs. The stream constructor reads this layout back, and writePacket writes it with a
 * leading type byte only when version is 0. The arrays are stored and returned as given, so
 * callers share them with the packet. runHandler passes the packet to
 * sourceConnectionRequestPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

public class EventsSourceConnectionRequestPacket implements EventsPacket {
    public static final int PACKET_TYPE = 0x04;

    private final int count;
    private final String[] sourceIDs;
    private final String[] arguments;
    private URI uri;


    /**
     * count must not exceed the length of either array, because write indexes both arrays up to
     * count.
     */
    public EventsSourceConnectionRequestPacket(int count, String[] sourceIDs, String[] arguments, URI uri) {
        this.count = count;
        this.sourceIDs = sourceIDs;
        this.arguments = arguments;
        this.uri = uri;
    }

    public EventsSourceConnectionRequestPacket(DataInput in) throws IOException {
        try {
            uri = new URI(in.readUTF());
        } catch (URISyntaxException ex) {
            System.out.println("Come up with some way to handle when a Source Connection Request Packet gives a badly formatted URI. (" + ex + ")");
        }
        // count is 0 to 255; with 0, both arrays are empty and no pairs are read.
        count = in.readUnsignedByte();

        sourceIDs = new String[count];
        arguments = new String[count];

        for (int i = 0; i < count; i++) {
            sourceIDs[i] = in.readUTF();
            arguments[i] = in.readUTF();
        }
    }


    public int getCount() {
        return count;
    }

    public String[] getSourceIDs() {
        return sourceIDs;
    }

    public String[] getArguments() {
        return arguments;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    public void write(DataOutput out, int version) throws IOException {
        writePacket(out, version, uri.toString(), count, sourceIDs, arguments);
    }

    public static void writePacket(DataOutput out, int version, String uri, int count, String[] sourceIDs, String[] arguments) throws IOException {
        switch (version) {
            case 0:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(uri);
                // The mask keeps the low 8 bits, matching the unsigned byte the stream constructor
                // reads.
                out.writeByte(count & 0x000000FF);

                for (int i = 0; i < count; i++) {
                    out.writeUTF(sourceIDs[i]);
                    // A null argument goes out as an empty string, so it reads back as "" rather
                    // than null.
                    out.writeUTF(arguments[i] == null ? "" : arguments[i]);
                }
                break;
        }
    }

    public void runHandler(EventsPacketHandler h) {
        h.sourceConnectionRequestPacket(this);
    }

    public int compareTo(EventsPacket other) {
        return toString().compareTo(other.toString());
    }

    /**
     * uri is dereferenced, so it must be non-null on this packet.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof EventsSourceConnectionRequestPacket)) return false;
        EventsSourceConnectionRequestPacket o = (EventsSourceConnectionRequestPacket) obj;
        return (this.count == o.count
                && Arrays.equals(this.sourceIDs, o.sourceIDs)
                && Arrays.equals(this.arguments, o.arguments)
                && this.uri.equals(o.uri));
    }

    public String toString() {
        return "{count, sourceID, arguments, uri: " + count + ", " + Arrays.toString(sourceIDs) + ", " + Arrays.toString(arguments) + ", " + uri + "}";
    }
}
