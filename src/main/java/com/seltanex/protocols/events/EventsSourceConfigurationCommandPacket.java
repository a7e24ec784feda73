package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the provider of a data source to apply a configuration command (with its argument) to that source.
 * SourceDaemon2.sendConfigCommand sends it to the connection that provides the source.
 */
public class EventsSourceConfigurationCommandPacket implements EventsPacket
{
	public static final int PACKET_TYPE = 20;

	private final String sourceID;
	private final String command;
	private final String argument;

	public EventsSourceConfigurationCommandPacket(String sourceID, String command, String argument)
	{
		this.sourceID = sourceID;
		this.command = command;
		this.argument = argument;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public EventsSourceConfigurationCommandPacket(DataInput in) throws IOException
	{
		sourceID = in.readUTF();
		command = in.readUTF();
		argument = in.readUTF();
	}

	public String getSourceID()
	{
		return sourceID;
	}

	public String getCommand()
	{
		return command;
	}

	public String getArgument()
	{
		return argument;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, sourceID, command, argument);
	}

	public static void writePacket(DataOutput out, int version, String sourceID, String command, String argument) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(sourceID);
		out.writeUTF(command);
		out.writeUTF(argument);
	}

	@Override
	public void runHandler(EventsPacketHandler h)
	{
		h.sourceConfigurationCommand(this);
	}

	/**
	 * Orders by source ID.
	 */
	@Override
	public int compareTo(EventsPacket o)
	{
		if(!(o instanceof EventsSourceConfigurationCommandPacket)) return 0;
		return String.valueOf(sourceID).compareTo(String.valueOf(((EventsSourceConfigurationCommandPacket) o).sourceID));
	}

	@Override
	public String toString()
	{
		return "{EventsSourceConfigurationCommandPacket" + ": " + sourceID + ", " + command + ", " + argument + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof EventsSourceConfigurationCommandPacket)) return false;
		EventsSourceConfigurationCommandPacket other = (EventsSourceConfigurationCommandPacket) o;
		return java.util.Objects.equals(sourceID, other.sourceID)
			&& java.util.Objects.equals(command, other.command)
			&& java.util.Objects.equals(argument, other.argument);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(sourceID), java.util.Objects.hashCode(command), java.util.Objects.hashCode(argument));
	}
}
