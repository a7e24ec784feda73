/*
 * Reports that a named sequence was not found in a named library. Its wire form is the type byte
 * 0x20, then the library name, then the item name, each as a modified UTF-8 string. The stream
 * constructor reads the two names back in that order, after the type byte has already been
 * consumed. The instance write delegates to writePacket, so both paths share one encoding.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianNoSuchSequencePacket extends LibrarianPacket {
	
	public	static int	PACKET_TYPE	= 0x20;
	
	String libraryName;
	String itemName;
	
	public LibrarianNoSuchSequencePacket(DataInput in) throws IOException {
		libraryName = in.readUTF();
		itemName = in.readUTF();
	}
	
	public LibrarianNoSuchSequencePacket(String libraryName, String itemName) {
		this.libraryName = libraryName;
		this.itemName = itemName;
	}

	public String getLibraryName() {
		return libraryName;
	}
	
	public String getSequenceName() {
		return itemName;
	}
	
	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		writePacket(out, version, libraryName, itemName);
	}

	public static void writePacket(DataOutput out, int version, String libraryName, String itemName) throws IOException {
		switch(version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(libraryName);
				out.writeUTF(itemName);
				break;
		}
	}
	
	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.noSuchSequencePacket(this);
	}

	public String toString() {
		return "{LibrarianNoSuchSequencePacket " + libraryName + "," + itemName + "}";
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof LibrarianNoSuchSequencePacket)) return false;
		LibrarianNoSuchSequencePacket other = (LibrarianNoSuchSequencePacket)obj;
		
		// Two packets are equal only when both names match by string content; an object of any
		// other type, null included, is unequal.
		return itemName.equals(other.itemName) && libraryName.equals(other.libraryName) ;
	}
}
