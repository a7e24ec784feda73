package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This subclass of LibrarianProtocol sends its packets embedded in a SecureProtocol stream.
 * The SecureProtocol reads the channel byte and then calls readPacket, which reads the librarian
 * packet from the shared input stream.
 */
public class EmbededLibrarianProtocol extends LibrarianProtocol
{
	/**
	 * All packets share this SecureProtocol stream; identifier tags which embedded channel a
	 * packet belongs to.
	 */
	final SecureProtocol protocol;
	final int identifier;

	public EmbededLibrarianProtocol(SecureProtocol sp, int ident) {
		super();
		protocol = sp;
		identifier = ident;
	}

	/**
	 * Takes the input stream and version of the enclosing secure protocol, which has already
	 * authenticated, so no separate librarian handshake is needed.
	 */
	public void setInput(DataInputStream in, int version) {
		super.in = in;
		super.protocolVersion = version;
		authenticated = true;
	}

	/** Returns the protocol version of the enclosing secure connection.
	 */
	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}


	@Override
	public void send(LibrarianPacket p) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			p.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestLibraryList() throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryListRequestPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendLibraryList(String[] list) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryListPacket.writePacket(protocol.out, protocolVersion, list);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendItem(Sequence item) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianItemInsertionPacket.writePacket(protocol.out, protocolVersion, item);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void acknowledgeInsertion(String libraryName, String title) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianInsertionAcknowledgementPacket.writePacket(protocol.out, protocolVersion, libraryName, title);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendLibraryItem(String libraryName, Sequence item) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryItemInsertionPacket.writePacket(protocol.out, protocolVersion, item, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestItem(String itemName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianItemRequestPacket.writePacket(protocol.out, protocolVersion, itemName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestLibraryItem(String libraryName, String itemName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryItemRequestPacket.writePacket(protocol.out, protocolVersion, itemName, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestItemList() throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianItemListRequestPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestLibraryItemList(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryItemListRequestPacket.writePacket(protocol.out, protocolVersion, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendItemList(String[] list) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianItemListPacket.writePacket(protocol.out, protocolVersion, list);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendLibraryItemList(String libraryName,String[] list) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryItemListPacket.writePacket(protocol.out, protocolVersion, list, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void deleteItem(String itemName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianItemDeletionPacket.writePacket(protocol.out, protocolVersion, itemName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void deleteLibraryItem(String libraryName, String itemName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryItemDeletionPacket.writePacket(protocol.out, protocolVersion, itemName, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void createLibrary(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryCreationPacket.writePacket(protocol.out, protocolVersion, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void deleteLibrary(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryDeletionPacket.writePacket(protocol.out, protocolVersion, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void renameLibrary(String libraryName, String newName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianRenameLibraryPacket.writePacket(protocol.out, protocolVersion, libraryName, newName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void queryActiveLibrary() throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianActiveLibraryQueryPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setActiveLibrary(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianActiveLibraryPacket.writePacket(protocol.out, protocolVersion, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendFontRestrictionList(String libraryName, String[] list) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryFontRestrictionListPacket.writePacket(protocol.out, protocolVersion,list, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void queryFontRestrictionList(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryFontRestrictionListQueryPacket.writePacket(protocol.out, protocolVersion,libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void addFontToRestrictionList(String libraryName, String fontName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryFontRestrictionListInsertionPacket.writePacket(protocol.out, protocolVersion, fontName, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryFontRestrictionListDeletionPacket.writePacket(protocol.out, protocolVersion, fontName, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void acknowledgeDeletion(String libraryName, String title) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianDeletionAcknowledgementPacket.writePacket(protocol.out, protocolVersion, libraryName, title);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendError(int errorCode, String errorText) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianErrorPacket.writePacket(protocol.out, protocolVersion, errorCode,errorText);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendReadOnly(String libraryName, boolean readOnly) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryReadOnlyFlagPacket.writePacket(protocol.out, protocolVersion, libraryName, readOnly);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void queryReadOnly(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianLibraryReadOnlyFlagQueryPacket.writePacket(protocol.out, protocolVersion, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendSpecialEffectsEnabled(String libraryName, boolean enabled) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianSpecialEffectsEnabledPacket.writePacket(protocol.out, protocolVersion, libraryName, enabled);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void querySpecialEffectsEnabled(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianSpecialEffectsEnabledQueryPacket.writePacket(protocol.out, protocolVersion, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendAuxiliaryLibraryList(String libraryName, String[] list) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianAuxiliaryLibraryListPacket.writePacket(protocol.out, protocolVersion, list, libraryName );
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void queryAuxiliaryLibraryList(String libraryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianAuxiliaryLibraryListQueryPacket.writePacket(protocol.out, protocolVersion, libraryName );
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void attachAuxiliaryLibrary(String libraryName, String auxiliaryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianAuxiliaryLibraryAttachmentPacket.writePacket(protocol.out, protocolVersion, auxiliaryName, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void detachAuxiliaryLibrary(String libraryName, String auxiliaryName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianAuxiliaryLibraryDetachmentPacket.writePacket(protocol.out, protocolVersion, auxiliaryName, libraryName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void noSuchSequence(String libraryName, String sequenceName) throws IOException {
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			LibrarianNoSuchSequencePacket.writePacket(protocol.out, protocolVersion, libraryName, sequenceName );
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void notifyOfRevisionIfSupported(int revisionID) throws IOException {
		if( protocolVersion >= 0x0b ) {
			synchronized (protocol.sendLock) {
				protocol.startPacket(identifier);
				LibrarianRevisionNumberPacket.writePacket(protocol.out, protocolVersion, revisionID );
				protocol.finishPacket(identifier);
			}
		}
	}

	@Override
	public String toString() {
		return "EmbededLibrarianProtocol(" + identifier + ")";
	}
}
