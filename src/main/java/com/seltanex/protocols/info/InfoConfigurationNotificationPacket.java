/*
 * Tells the peer whether configuration notifications are wanted, as packet type 0x1b followed by a
 * one-byte flag. The stream constructor decodes that byte, writePacket encodes it after the type
 * byte and refuses protocol version 0, and runHandler passes the packet to the handler's
 * configuration notification callback. The flag is mutable, so one instance can be reused by
 * calling setWantsNotification before each write.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoConfigurationNotificationPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x1b;
	
	private boolean wantNotification;
	
	public InfoConfigurationNotificationPacket(boolean wantNotification) {
		this.wantNotification = wantNotification;
	}
	
	public InfoConfigurationNotificationPacket(DataInput in) throws IOException {
		int i = in.readUnsignedByte();
		// Only a byte of exactly 1 decodes as true; 0, 2 or 255 all decode as false.
		wantNotification = (i == 1);
	}
	
	public boolean wantsNotification() {
		return wantNotification;
	}
	
	public void setWantsNotification(boolean wants) {
		wantNotification = wants;
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, wantNotification);
	}
	
	public static void writePacket(DataOutput out, int version, boolean wants) throws IOException {
		// Version 0 gets an IllegalArgumentException before any byte is written, so no partial
		// packet reaches the stream; every other version uses the same layout.
		switch(version) {
		case 0:
			throw new IllegalArgumentException("Configuration Notification Request packets may not be issued when connected via Info Protocol version 2 or later.");
		default:
			out.writeByte(PACKET_TYPE);
			if(wants) {
				out.writeByte(1);
			} else {
				out.writeByte(0);
			}
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.configurationNotificationPacket(this);
	}
	
	@Override
	public String toString() {
		return "{wantNotification:"+wantNotification+"}";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoConfigurationNotificationPacket)) {
			return false;
		}
		InfoConfigurationNotificationPacket o = (InfoConfigurationNotificationPacket)obj;
		return(wantNotification == o.wantNotification);
	}
}
