/*
 * Carries a query for one library's read-only flag over the librarian connection. On the wire it
 * is the type byte 0x17 followed by the library name as a length-prefixed modified UTF-8 string.
 * The stream constructor reads only the name, because the protocol reader consumes the type byte
 * before choosing this class. The instance write and the static writePacket produce the same
 * bytes, and runHandler passes the packet to the handler's matching callback.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryReadOnlyFlagQueryPacket extends LibrarianPacket {
	public	static int PACKET_TYPE = 0x17;
	
	private final String libraryName;
	
	public LibrarianLibraryReadOnlyFlagQueryPacket(DataInputStream in) throws IOException {
		libraryName = in.readUTF();
	}
	
	public LibrarianLibraryReadOnlyFlagQueryPacket(String libraryName) {
		this.libraryName = libraryName;
	}
	
	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		// Write using the requested version.
		switch (version) {
			// Only a default branch exists, so every version value yields the same bytes.
			default:
				out.writeByte(PACKET_TYPE);
				
				out.writeUTF(libraryName);
		}
	}
	
	public static void writePacket(DataOutputStream out,int version,String libraryName) throws IOException {
		// Write using the requested version.
		switch (version) {
			default:
				out.writeByte(PACKET_TYPE);
				
				out.writeUTF(libraryName);
		}
	}	
	
	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.libraryReadOnlyFlagQueryPacket(this);
	}

	public String toString() {
		return "LibrarianLibraryReadOnlyFlagQueryPacket for \"" + libraryName + "\"";
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof LibrarianLibraryReadOnlyFlagQueryPacket)) return false;
		LibrarianLibraryReadOnlyFlagQueryPacket other = (LibrarianLibraryReadOnlyFlagQueryPacket)obj;
		
		return libraryName.equals(other.libraryName);
	}
}
