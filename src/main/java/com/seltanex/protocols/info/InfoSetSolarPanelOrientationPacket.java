/*
 * Carries a solar panel orientation as a single byte after type byte 0x0F, decoded as unsigned, so
 * values read back in the range 0 to 255. The value is fixed at construction, equals compares only
 * it, and runHandler sends the packet to the handler's solar panel orientation method.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoSetSolarPanelOrientationPacket extends InfoPacket {

	public static final int PACKET_TYPE = 0x0F;

	private final int orientation;
	
	public InfoSetSolarPanelOrientationPacket(int orientation) {
            this.orientation = orientation;
	}
	
	public InfoSetSolarPanelOrientationPacket(DataInput in) throws IOException {
            orientation = in.readUnsignedByte();
	}

	public int getOrientation() {
            return orientation;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
            writePacket(out, protocolVersion, orientation);
	}

	public static void writePacket(DataOutput out, int version, int orientation)
			throws IOException {
            out.writeByte(PACKET_TYPE);
            // writeByte keeps the low 8 bits, so an orientation of 256 arrives as 0 and -1 arrives
            // as 255.
            out.writeByte(orientation);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
            h.setSolarPanelOrientationPacket(this);
	}

	@Override
	public String toString() {
            return "{orientation: " + orientation + "}";
	}

	@Override
	public boolean equals(Object o1) {
            if (!(o1 instanceof InfoSetSolarPanelOrientationPacket))
                return false;

            InfoSetSolarPanelOrientationPacket o = (InfoSetSolarPanelOrientationPacket)o1;
            return (orientation == o.orientation);
	}
}
