/*
 * Wraps a Sequence sent as packet type 0. On reading, one byte after the type byte selects the
 * parser: 0 builds a Message, 1 a NestedSequence, and anything else ends the read with an
 * IOException.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SequencePacket extends DisplayDriverPacket {
    
  public static final int PACKET_TYPE = 0;
    
	private final Sequence sequence;
	
	public SequencePacket(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		
		switch(type) {
		case 0:
			sequence = new Message(in);
			break;
		case 1:
			sequence = new NestedSequence(in);
			break;
		default:
			sequence = null;
			throw new IOException("Unsupported embedded date type ("+type+")");
		}
	}
  
  public SequencePacket(Sequence sequence) { this.sequence = sequence; }
  
  /**
   * This getter, toString and equals all call into sequence, so they need a non-null sequence.
   */
  public String getSequenceName() {
      return this.sequence.getTitle();
  }

  public Sequence getSequence() { return this.sequence; }
	
	@Override
	public void write(DataOutputStream out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, sequence);
	}


	public static void writePacket(DataOutputStream out, int protocolVersion, Sequence sequence) throws IOException {
		out.writeByte(PACKET_TYPE);
		// Versions below 3 get sequence format 0 and version 3 or later format 1, so the
		// negotiated version decides the encoding the peer receives.
		sequence.write(out, protocolVersion < 3 ? 0 : 1);
	}


	@Override
	public int packetType() {
	    return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
	    packetHandler.sequencePacket(this);
	}
	
  @Override
  public String toString() {
      return this.sequence.getMessageText();
  }
  
  @Override
  public boolean equals(Object obj) {
      if (!(obj instanceof SequencePacket)) { return false; }
      SequencePacket o = (SequencePacket)obj;
      return o.sequence.equals(this.sequence);
  }
}
