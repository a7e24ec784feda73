/*
 * Carries a display brightness value as packet type 4 followed by a single intensity byte.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DisplayIntensityPacket extends DisplayDriverPacket {

  public static final int PACKET_TYPE = 4;

	private final int intensity;

	public DisplayIntensityPacket(DataInputStream in) throws IOException {
    // Read unsigned, so the value is always 0..255.
    this.intensity = in.readUnsignedByte();
	}

	public DisplayIntensityPacket(int intensity) {
    this.intensity = intensity;
	}

	public int intensity() { return this.intensity; }

	@Override
	public void write(DataOutputStream out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, intensity);
	}

	/**
	 * writeByte keeps only the low 8 bits, so intensity must be 0..255 to arrive unchanged; 300,
	 * for example, is written and read back as 44.
	 */
	public static void writePacket(DataOutputStream out, int protocolVersion, int intensity) throws IOException {
    out.writeByte(PACKET_TYPE);
    out.writeByte(intensity);
	}

	@Override
	public int packetType() {
	    return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
	    packetHandler.displayIntensityPacket(this);
	}

    @Override
    public boolean equals(Object obj) {
  		if (!(obj instanceof DisplayIntensityPacket)) { return false; }
  		DisplayIntensityPacket o = (DisplayIntensityPacket)obj;
  		return o.intensity == this.intensity;
    }

  	@Override
  	public String toString() {
  		return "{ intensity: " + this.intensity + " }";
  	}

}
