/*
 * Asks for a library to be renamed from an old name to a new one. It is encoded as the type byte
 * 0x15, then the old name, then the new name, each as a modified UTF-8 string. The stream
 * constructor reads the two names in that order after the type byte has been consumed. write and
 * writePacket emit the same bytes, and writePacket writes the literal 0x15, which equals
 * PACKET_TYPE.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianRenameLibraryPacket extends LibrarianPacket {
	public	static int PACKET_TYPE = 0x15;
	
	private final String oldName;
	private final String newName;
	
	public LibrarianRenameLibraryPacket(DataInputStream in) throws IOException {
		oldName = in.readUTF();
		newName = in.readUTF();
	}
	
	public LibrarianRenameLibraryPacket(String oldName, String newName) {
		this.newName = newName;
		this.oldName = oldName;
	}
	
	public String getOriginalName() {
		return oldName;
	}
	
	public String getNewName() {
		return newName;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		// Write using the requested version.
		switch (version) {
			default:
				out.writeByte(PACKET_TYPE);
				
				out.writeUTF(oldName);
				out.writeUTF(newName);
		}
	}
	
	public static void writePacket(DataOutputStream out, int version, String oldName, String newName) throws IOException {
		// Write using the requested version.
		switch (version) {
			default:
				out.writeByte(0x15);
				
				out.writeUTF(oldName);
				out.writeUTF(newName);
		}
	}

	@Override
	public void runHandler(LibrarianPacketHandler packetHandler) {
		packetHandler.renameLibraryPacket(this);
	}
	
	public String toString() {
		// Example: a rename from "A" to "B" prints as {A,B}.
		return "{" + oldName + "," + newName+ "}";
	}
	
	public boolean equals(Object obj) {
		if(!(obj instanceof LibrarianRenameLibraryPacket)) return false;
		LibrarianRenameLibraryPacket other = (LibrarianRenameLibraryPacket)obj;
		
		return oldName.equals(other.oldName) && newName.equals(other.newName) ;
	}
}
