package com.seltanex.protocols.librarian;

/**
 * Receives the packets read by a LibrarianProtocol, one method per packet type, plus the connection events.
 * Every callback does nothing by default, so a handler overrides only the packets it cares about.
 */
public abstract class LibrarianPacketHandler {

	/**
	 * Called when the handler is registered with a protocol; a hook for handlers that need to reply.
	 */
	public void setProtocolHandler(LibrarianProtocol protocol) {
	}

	public void activeLibraryPacket(LibrarianActiveLibraryPacket packet) {
	}

	public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket packet) {
	}

	public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket packet) {
	}

	public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket packet) {
	}

	public void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket packet) {
	}

	public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket packet) {
	}

	public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket packet) {
	}

	public void errorPacket(LibrarianErrorPacket packet) {
	}

	public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket packet) {
	}

	public void itemDeletionPacket(LibrarianItemDeletionPacket packet) {
	}

	public void itemInsertionPacket(LibrarianItemInsertionPacket packet) {
	}

	public void itemListPacket(LibrarianItemListPacket packet) {
	}

	public void itemListRequestPacket(LibrarianItemListRequestPacket packet) {
	}

	public void itemRequestPacket(LibrarianItemRequestPacket packet) {
	}

	public void libraryCreationPacket(LibrarianLibraryCreationPacket packet) {
	}

	public void libraryDeletionPacket(LibrarianLibraryDeletionPacket packet) {
	}

	public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket packet) {
	}

	public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket packet) {
	}

	public void libraryFontRestrictionListPacket(LibrarianLibraryFontRestrictionListPacket packet) {
	}

	public void libraryFontRestrictionListQueryPacket(LibrarianLibraryFontRestrictionListQueryPacket packet) {
	}

	public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket packet) {
	}

	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket packet) {
	}

	public void libraryItemListPacket(LibrarianLibraryItemListPacket packet) {
	}

	public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket packet) {
	}

	public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket packet) {
	}

	public void libraryListPacket(LibrarianLibraryListPacket packet) {
	}

	public void libraryListRequestPacket(LibrarianLibraryListRequestPacket packet) {
	}

	public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket packet) {
	}

	public void libraryReadOnlyFlagQueryPacket(LibrarianLibraryReadOnlyFlagQueryPacket packet) {
	}

	public void noSuchSequencePacket(LibrarianNoSuchSequencePacket packet) {
	}

	public void renameLibraryPacket(LibrarianRenameLibraryPacket packet) {
	}

	public void revisionNumberPacket(LibrarianRevisionNumberPacket packet) {
	}

	public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket packet) {
	}

	public void specialEffectsEnabledQueryPacket(LibrarianSpecialEffectsEnabledQueryPacket packet) {
	}

	public void librarianConnectionOpened() {
	}

	public void librarianConnectionClosed() {
	}
}

