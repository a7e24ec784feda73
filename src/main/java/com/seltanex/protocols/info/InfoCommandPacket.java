package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the peer to run a named command. The id lets replies be matched to a particular occurrence
 * of that command.
 */
public class InfoCommandPacket extends InfoPacket
{

    public final static int PACKET_TYPE = 0x1d;

    /** Command name. */
    private String command;

    /** String parameter of the command. */
    private String parameter;

    /** ID of this command occurrence. */
    private int id;

    /** Empty constructor for creating an empty object and filling in its fields. */
    public InfoCommandPacket()
    {
        command = null;
        id = 0;
        parameter = null;
    }

    /** Constructor to fill in all of the fields at construction time. */
    public InfoCommandPacket(String command, String parameter, int id)
    {
        this.command = command;
        this.id = id;
        this.parameter = parameter;
    }

    /**
     * The field order here is command, id, parameter, and it must match writePacket. The type byte
     * is not read here, so it has already been consumed before this constructor runs.
     */
    public InfoCommandPacket(DataInput in) throws IOException
    {
        command = in.readUTF();
        id = in.readInt();
        parameter = in.readUTF();
    }

    /** Command name. */
    public String getCommand()
    {
        return command;
    }

    /** ID of this command occurrence. */
    public int getId()
    {
        return id;
    }

    /** String parameter of the command. */
    public String getParameter()
    {
        return parameter;
    }

    /** Command name. */
    public void setCommand(String command)
    {
        this.command = command;
    }

    /** ID of this command occurrence. */
    public void setId(int id)
    {
        this.id = id;
    }

    /** String parameter of the command. */
    public void setParameter(String parameter)
    {
        this.parameter = parameter;
    }

    /**
     * Writes this object to an output stream in a form that can be read back from
     * an input stream.
     */
    public void write(DataOutput out, int protocolVersion) throws IOException
    {
        writePacket(out, protocolVersion, command, id, parameter);
    }

    /**
     * Writes this object, using the given field values, to an output stream in a
     * form that can be read back from an input stream.
     */
    public static void writePacket(DataOutput out, int version, String command, int id, String parameter) throws IOException
    {
        // Versions 0 and 1 are rejected with an IOException; every later version uses the same
        // layout.
        switch (version)
        {
        case 0:
        case 1:
        {
            throw new IOException("Command packets may not be issued when connected via Info Protocol version 3 or later.");
        }
        default:
        {
            out.writeByte(PACKET_TYPE);
            out.writeUTF(command);
            out.writeInt(id);
            // writeUTF throws NullPointerException on a null command or parameter, so both fields
            // must be set before the packet is written.
            out.writeUTF(parameter);
            break;
        }
        }
    }

    public void runHandler(InfoPacketHandler h)
    {
        h.commandPacket(this);
    }

    public String toString()
    {
        return "{command:" + command + ", parameter:" + parameter + ", id:" + id + "}";
    }

    public boolean equals(Object o1)
    {
        if (!(o1 instanceof InfoCommandPacket))
            return false;
        InfoCommandPacket o = (InfoCommandPacket) o1;
        // A null command or parameter on this object throws NullPointerException here. The class
        // overrides equals without overriding hashCode.
        return command.equals(o.command) && parameter.equals(o.parameter) && id == o.id;
    }

}
