package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the special effects setting of one named library; the body is only the library name.
 */
public final class LibrarianSpecialEffectsEnabledQueryPacket extends LibrarianPacket {
	public static int PACKET_TYPE = 25;
	
	private final String libraryName;
	
	/**
	 * reads off the {@code DataInputStream} and loads that into library name 
	 */	
	public LibrarianSpecialEffectsEnabledQueryPacket(DataInputStream in) throws IOException {
		// The type byte has already been consumed by the caller, so the stream starts at the name.
		libraryName = in.readUTF();
	}
	/**
	 * sets the library name to parameter
	 */
	public LibrarianSpecialEffectsEnabledQueryPacket(String libraryName) {
		this.libraryName = libraryName;
	}

	//returns the library name
	public String getLibraryName() {
		return libraryName;
	}
	
	//takes {@code DataOutputStream} and writes the packet type and library name on it
	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		// All versions share one layout: the type byte, then the name as modified UTF-8.
		switch (version) {
		default:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(libraryName);
			break;
		}
	}
	
	/** Writes the packet type and the library name on the output stream. */
	static public void writePacket(DataOutputStream out, int version, String libraryName) throws IOException {
		switch (version) {
		default:
			// The literal 25 must match PACKET_TYPE so both write paths emit the same type byte.
			out.writeByte(25);
			out.writeUTF(libraryName);
			break;
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.specialEffectsEnabledQueryPacket(this);
	}
	
	public String toString() {
		return "{" + libraryName + "}";
	}
	
	public boolean equals(Object o1) {
		if (!(o1 instanceof LibrarianSpecialEffectsEnabledQueryPacket))
			return false;
		else {
			LibrarianSpecialEffectsEnabledQueryPacket o = (LibrarianSpecialEffectsEnabledQueryPacket)o1;
			// Equality depends on the name alone, and a null name throws.
			return libraryName.equals(o.libraryName);
		}
	}
}
