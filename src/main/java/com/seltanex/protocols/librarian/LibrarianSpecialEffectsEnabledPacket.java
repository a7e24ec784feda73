/*
 * Carries a library name and an on/off special-effects flag between librarian peers. On the wire
 * it is a type byte, a modified-UTF-8 name and one flag byte. The stream constructor decodes what
 * write and writePacket encode, and runHandler passes the decoded packet to its handler method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianSpecialEffectsEnabledPacket extends LibrarianPacket {
	public static int PACKET_TYPE = 24;
	
	private final boolean specialEffectsEnabled;
	private final String libraryName;
	
	/**
	 * Reads the library name from the parameter {@code DataInputStream}, then
	 * reads the enabled byte (1 means enabled).
	 */
	public LibrarianSpecialEffectsEnabledPacket(DataInputStream in) throws IOException {
		// The stream must already be past the type byte that write emits, because decoding starts
		// with the name.
		libraryName = in.readUTF();
		// Any byte other than 1 decodes as disabled, so 0 and 2 both give false.
		specialEffectsEnabled = ((in.readUnsignedByte()==1) ? true : false);
	}
	
	public LibrarianSpecialEffectsEnabledPacket(String libraryName, boolean specialEffectsEnabled) {
		this.specialEffectsEnabled = specialEffectsEnabled;
		this.libraryName = libraryName;
	}

	public boolean specialEffectsEnabled() {
		return specialEffectsEnabled;
	}
	
	/**
	 * @return the library name
	 */
	public String getLibraryName() {
		return libraryName;
	}
	
	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		switch (version) {
		default:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(libraryName);
			// Writes 1 or 0, the two values the stream constructor tells apart.
			out.writeByte(specialEffectsEnabled ? 1 : 0);
			break;
		}
	}
	
	/**
	 * Writes the packet type, the library name and the enabled flag.
	 */
	static public void writePacket(DataOutputStream out, int version, String libraryName, boolean specialEffectsEnabled) throws IOException {
		switch (version) {
		default:
			out.writeByte(24);
			out.writeUTF(libraryName);
			out.writeByte(specialEffectsEnabled ? 1 : 0);
			break;
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.specialEffectsEnabledPacket(this);
	}
	
	public String toString() {
		return "{LibrarianSpecialEffectsEnabledPacket " + libraryName + "," + specialEffectsEnabled + "}";
	}
	
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianSpecialEffectsEnabledPacket))
			return false;
		else {
			LibrarianSpecialEffectsEnabledPacket o = (LibrarianSpecialEffectsEnabledPacket)o1;
			return libraryName.equals(o.libraryName) && specialEffectsEnabled == o.specialEffectsEnabled;
		}
	}
}
