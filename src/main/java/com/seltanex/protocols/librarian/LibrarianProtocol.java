/*
 * Runs one librarian connection: it decodes incoming packets by their type byte and fans each one
 * out to a list of registered handlers, and it offers one send method per message kind that
 * encodes a packet on the shared output stream and flushes it. An incoming packet goes from
 * readPacket to dispatchPacket, then to each handler's callback through the packet's runHandler,
 * and is finally logged if a connection log is set. Every outgoing method is synchronized on the
 * protocol object, calls waitForVersionNegotiation first, and writes under sendLock. Registration,
 * dispatch and the open and close notices all lock on the listener list itself.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.util.ConnectionLog;

import java.io.IOException;
import java.util.ArrayList;

public class LibrarianProtocol extends SolartechProtocol {
	
	/**
	 * Handlers that receive every decoded packet and connection event; addListener keeps the list
	 * free of entries that are equal to one another.
	 */
	protected ArrayList<LibrarianPacketHandler>	listeners;
		
	/**
	 * Highest protocol version this class declares; every constructor copies it into
	 * MAXIMUM_PROTOCOL_VERSION.
	 */
	private final static int	VERSION	=	1;
	
	/**
	 * 
	 * Create a new protocol handler without a connection, with a single
	 * initial listener.
	 *
	 */
	protected LibrarianProtocol(LibrarianPacketHandler packetHandler) {
		super(null, null, false, false);  
		isServer = false;
		listeners = new ArrayList<LibrarianPacketHandler>();
		MAXIMUM_PROTOCOL_VERSION = VERSION;
		// The initial handler is added directly rather than through addListener, so its
		// setProtocolHandler is not called here.
		this.listeners.add(packetHandler);
	}
	
	/**
	 * Create a new protocol handler without a connection and without a
	 * negotiated protocol version.
	 */
	protected LibrarianProtocol() {
		super(null, null, false, false);
		isServer = false;
		// Only this constructor sets -1; the others leave protocolVersion as the superclass set
		// it.
		protocolVersion = -1;
		listeners = new ArrayList<LibrarianPacketHandler>();
		MAXIMUM_PROTOCOL_VERSION = VERSION;
	}
	
	/**
	 * @param cm reconnector to the client
	 * @param isServer	true if this is for a server, false for a client 
	 * @param canRestart	true if the connection can ever be restarted
	 */
	public LibrarianProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart) {
		// Passes false for waitForConnect; the six-argument constructor lets the caller choose
		// that value.
		super(secret, cm, canRestart, false);
		this.isServer = isServer;		
		listeners = new ArrayList<LibrarianPacketHandler>();
		MAXIMUM_PROTOCOL_VERSION = VERSION;
	}
		/**
	 * @param cm reconnector to the client
	 * @param isServer	true if this is for a server, false for a client 
	 * @param canRestart	true if the connection can ever be restarted
	 */
	public LibrarianProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect, LibrarianPacketHandler packetHandler) {
		// waitForConnect is forwarded to the superclass unchanged.
		super(secret, cm, canRestart, waitForConnect);
		this.isServer = isServer;		
		listeners = new ArrayList<LibrarianPacketHandler>();
		MAXIMUM_PROTOCOL_VERSION = VERSION;
		// Going through addListener also calls setProtocolHandler(this) on the handler, linking it
		// back to this protocol.
		this.addListener(packetHandler);
	}
	
	/**
	 * Read one packet and dispatch it to all listeners.
	 */
	@Override
	public void readPacket() throws IOException {

		// Only a default branch exists, so every protocol version, -1 included, decodes packets
		// the same way.
		switch(protocolVersion) {
		default:
        	// Read out the packet type.
        	int	type	= in.readUnsignedByte();

        	// Example: byte 0x17 builds a LibrarianLibraryReadOnlyFlagQueryPacket, which then
        	// reads one UTF string as the library name, and byte 0x20 builds a no-such-sequence
        	// packet that reads two strings. Each code here must match the PACKET_TYPE that the
        	// matching packet writes, or the peer would decode the wrong class.
        	switch(type) {
        
        		case 0x00:
        			dispatchPacket(new LibrarianItemInsertionPacket(in));
        			break;
        		case 0x01:
        			dispatchPacket(new LibrarianLibraryItemInsertionPacket(in));
        			break;
        		case 0x02:
        			dispatchPacket(new LibrarianItemRequestPacket(in));
        			break;
        		case 0x03:
        			dispatchPacket(new LibrarianLibraryItemRequestPacket(in));
        			break;
        		case 0x04:
        			dispatchPacket(new LibrarianItemListRequestPacket(in));
        			break;
        		case 0x05:
        			dispatchPacket(new LibrarianLibraryItemListRequestPacket(in));
        			break;
        		case 0x06:
        			dispatchPacket(new LibrarianItemListPacket(in));
        			break;
        		case 0x07:
        			dispatchPacket(new LibrarianLibraryItemListPacket(in));
        			break;
        		case 0x08:
        			dispatchPacket(new LibrarianItemDeletionPacket(in));
        			break;
        		case 0x09:
        			dispatchPacket(new LibrarianLibraryItemDeletionPacket(in));
        			break;
        		case 0x0a:
        			dispatchPacket(new LibrarianLibraryCreationPacket(in));
        			break;
        		case 0x0b:
        			dispatchPacket(new LibrarianLibraryDeletionPacket(in));
        			break;
        		case 0x0c:
        			dispatchPacket(new LibrarianActiveLibraryQueryPacket(in));
        			break;
        		case 0x0d:
        			dispatchPacket(new LibrarianActiveLibraryPacket(in));
        			break;
        		case 0x0e:
        			dispatchPacket(new LibrarianLibraryFontRestrictionListPacket(in));
        			break;
        		case 0x0f:
        			dispatchPacket(new LibrarianLibraryFontRestrictionListInsertionPacket(in));
        			break;
        		case 0x10:
        			dispatchPacket(new LibrarianLibraryFontRestrictionListDeletionPacket(in));
        			break;
        		case 0x11:
        			dispatchPacket(new LibrarianLibraryFontRestrictionListQueryPacket(in));
        			break;
        		case 0x12:
        			dispatchPacket(new LibrarianInsertionAcknowledgementPacket(in));
        			break;
        		case 0x13:
        			dispatchPacket(new LibrarianDeletionAcknowledgementPacket(in));
        			break;
        		case 0x14:
        			dispatchPacket(new LibrarianErrorPacket(in));
        			break;
        		case 0x15:
        			dispatchPacket(new LibrarianRenameLibraryPacket(in));
        			break;
        		case 0x16:
        			dispatchPacket(new LibrarianLibraryReadOnlyFlagPacket(in));
        			break;
        		case 0x17:
        			dispatchPacket(new LibrarianLibraryReadOnlyFlagQueryPacket(in));
        			break;
        		case 0x18:
        			dispatchPacket(new LibrarianSpecialEffectsEnabledPacket(in));
        			break;
        		case 0x19:
        			dispatchPacket(new LibrarianSpecialEffectsEnabledQueryPacket(in));
        			break;
        		case 0x1a:
        			dispatchPacket(new LibrarianAuxiliaryLibraryAttachmentPacket(in));
        			break;
        		case 0x1b:
        			dispatchPacket(new LibrarianAuxiliaryLibraryDetachmentPacket(in));
        			break;
        		case 0x1c:
                    dispatchPacket(new LibrarianAuxiliaryLibraryListQueryPacket(in));
                    break;
                case 0x1d:
                    dispatchPacket(new LibrarianAuxiliaryLibraryListPacket(in));
                    break;
        		case 0x1e:
        			dispatchPacket(new LibrarianLibraryListRequestPacket(in));
        			break;
        		case 0x1f:
        			dispatchPacket(new LibrarianLibraryListPacket(in));
        			break;
        		case 0x20:
        			dispatchPacket(new LibrarianNoSuchSequencePacket(in));
        			break;
        		case 0x21:
        			dispatchPacket(new LibrarianRevisionNumberPacket(in));
        			break;
        		// Any code above 0x21 raises an IOException before any body bytes are read.
        		default:
        			throw new IOException("Unsupported packet!");
        	}
		}
	}
	
	/**
	 * Calls each handler in registration order while holding the listener lock, so no other thread
	 * can add or remove a handler during dispatch.
	 */
	public void dispatchPacket(LibrarianPacket packet) {
		synchronized(listeners) {
			for(LibrarianPacketHandler l: listeners) {
				// An exception from one handler is printed and swallowed, so the remaining
				// handlers still receive the packet and readPacket does not fail.
				try {packet.runHandler(l);}catch(Exception ex){ex.printStackTrace();}
			}
		}
		// Logging happens after all handlers have run and is skipped when no log is set; the entry
		// is the class's simple name, a colon, and its toString, for example
		// "LibrarianRenameLibraryPacket: {A,B}".
		if(connectionLog != null) {
			// Log the packet in textual form.
			connectionLog.readPacket(packet.getClass().getSimpleName() + ": " + packet.toString());
		}
	}
	
	/**
	 * Registers a handler at most once, but always hands it a reference to this protocol, even
	 * when it was already registered.
	 */
	public void addListener(LibrarianPacketHandler handler) {
		synchronized(listeners) {
			// contains uses equals, so a handler equal to one already present is not added again.
			if (!listeners.contains(handler)) {
				listeners.add(handler);
			}
			handler.setProtocolHandler(this);
		}
	}
	
	/**
	 * Removes the first equal handler; removing a handler that is not registered changes nothing.
	 */
	public void removeListener(LibrarianPacketHandler handler) {
		synchronized(listeners) {
			listeners.remove(handler);
		}
	}
	

	/**
	 * Tells every handler that the connection opened, under the listener lock; an exception from
	 * one handler is printed so the rest still run.
	 */
	public void connectionOpened() {
		synchronized(listeners) {
			for(LibrarianPacketHandler l: listeners) {
				try {l.librarianConnectionOpened();}catch(Exception ex){ex.printStackTrace();}
			}
		}
	}
	
	/**
	 * Mirrors connectionOpened for the close event, with the same locking and per-handler
	 * exception handling.
	 */
	public void connectionClosed() {
		synchronized(listeners) {
			for(LibrarianPacketHandler l: listeners) {
				try {l.librarianConnectionClosed();}catch(Exception ex){ex.printStackTrace();}
			}
		}
	}
	
	/**
	 * Write a packet to the connection and flush it, once version
	 * negotiation is done.
	 */
	synchronized public void send(LibrarianPacket p) throws IOException {
		waitForVersionNegotiation();
		
		// sendLock keeps each write together with its flush, so two senders cannot interleave
		// bytes from different packets on out.
		synchronized(sendLock) {	
			// Passes version 1 to the packet's own write method; the encoders of the packets in
			// this document ignore the value, since they have only a default branch.
			p.write(out, 1);
			out.flush();
		}
		
	}
	/**
	 * Lock object guarding every write and flush on out; as a field initializer it exists before
	 * any constructor body runs.
	 */
	private final Object	sendLock	= new Object();
	
	/**
	 * Each send helper below follows the same pattern: wait for negotiation, then, under sendLock,
	 * encode one packet with protocolVersion and flush it so the bytes leave at once instead of
	 * staying in the buffer. An IOException from writing or flushing propagates to the caller.
	 */
	public synchronized void requestLibraryList() throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryListRequestPacket.writePacket(out, this.protocolVersion);
		out.flush();
		}
	}
	
	public synchronized void sendLibraryList(String[] list) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryListPacket.writePacket(out, this.protocolVersion, list);
		out.flush();
		}
	}
	
	
	public synchronized void sendItem(Sequence item) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianItemInsertionPacket.writePacket(out, this.protocolVersion, item);
		out.flush();
		}
	}
	
	public synchronized void acknowledgeInsertion(String libraryName, String title) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianInsertionAcknowledgementPacket.writePacket(out, this.protocolVersion, libraryName, title);
		out.flush();
		}
	}
	
	public synchronized void sendLibraryItem(String libraryName, Sequence item) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		// The encoder takes the item before the library name, the reverse of this method's
		// parameters.
		LibrarianLibraryItemInsertionPacket.writePacket(out, this.protocolVersion, item, libraryName);
		out.flush();
		}
	}
	
	public synchronized void requestItem(String itemName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianItemRequestPacket.writePacket(out, this.protocolVersion, itemName);
		out.flush();
		}
	}
	
	public synchronized void requestLibraryItem(String libraryName, String itemName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		// Arguments go in as itemName and then libraryName, the reverse of this method's
		// signature; keep that order when editing.
		LibrarianLibraryItemRequestPacket.writePacket(out, this.protocolVersion, itemName, libraryName);
		out.flush();
		}
	}
	
	public synchronized void requestItemList() throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianItemListRequestPacket.writePacket(out, this.protocolVersion);
		out.flush();
		}
	}
	
	public synchronized void requestLibraryItemList(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryItemListRequestPacket.writePacket(out, this.protocolVersion, libraryName);
		out.flush();
		}
	}
	
	public synchronized void sendItemList(String[] list) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianItemListPacket.writePacket(out, this.protocolVersion, list);
		out.flush();
		}
	}
	
	public synchronized void sendLibraryItemList(String libraryName,String[] list) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		// The list comes before libraryName in the encoder's parameters.
		LibrarianLibraryItemListPacket.writePacket(out, this.protocolVersion, list, libraryName);
		out.flush();
		}
	}
	
	public synchronized void deleteItem(String itemName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianItemDeletionPacket.writePacket(out, this.protocolVersion, itemName);
		out.flush();
		}
	}
	
	public synchronized void deleteLibraryItem(String libraryName, String itemName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryItemDeletionPacket.writePacket(out, this.protocolVersion, itemName, libraryName);
		out.flush();
		}
	}
	
	public synchronized void createLibrary(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryCreationPacket.writePacket(out, this.protocolVersion, libraryName);
		out.flush();
		}
	}
	
	public synchronized void deleteLibrary(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryDeletionPacket.writePacket(out, this.protocolVersion, libraryName);
		out.flush();
		}
	}
	
	public synchronized void renameLibrary(String libraryName, String newName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianRenameLibraryPacket.writePacket(out, this.protocolVersion, libraryName, newName);
		out.flush();
		}
	}
	
	public synchronized void queryActiveLibrary() throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianActiveLibraryQueryPacket.writePacket(out, this.protocolVersion);
		out.flush();
		}
	}
	
	public synchronized void setActiveLibrary(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianActiveLibraryPacket.writePacket(out, this.protocolVersion, libraryName);
		out.flush();
		}
	}
	
	public synchronized void sendFontRestrictionList(String libraryName, String[] list) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		// The encoder takes the font list before the library name.
		LibrarianLibraryFontRestrictionListPacket.writePacket(out, this.protocolVersion,list, libraryName);
		out.flush();
		}
	}
	
	public synchronized void queryFontRestrictionList(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryFontRestrictionListQueryPacket.writePacket(out, this.protocolVersion,libraryName);
		out.flush();
		}
	}
	
	public synchronized void addFontToRestrictionList(String libraryName, String fontName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		// fontName is passed before libraryName, which follows the encoder's parameter order
		// rather than this method's.
		LibrarianLibraryFontRestrictionListInsertionPacket.writePacket(out, this.protocolVersion, fontName, libraryName);
		out.flush();
		}
	}
	
	public synchronized void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryFontRestrictionListDeletionPacket.writePacket(out, this.protocolVersion, fontName, libraryName);
		out.flush();
		}
	}
	
	public synchronized void acknowledgeDeletion(String libraryName, String title) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianDeletionAcknowledgementPacket.writePacket(out, this.protocolVersion, libraryName, title);
		out.flush();
		}
	}
	
	public synchronized void sendError(int errorCode, String errorText) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianErrorPacket.writePacket(out, this.protocolVersion, errorCode,errorText);
		out.flush();
		}
	}
	
	public synchronized void sendReadOnly(String libraryName, boolean readOnly) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianLibraryReadOnlyFlagPacket.writePacket(out, this.protocolVersion, libraryName, readOnly);
		out.flush();
		}
	}
	
	public synchronized void queryReadOnly(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
			LibrarianLibraryReadOnlyFlagQueryPacket.writePacket(out, this.protocolVersion, libraryName);
			out.flush();
		}
	}
	
	public synchronized void sendSpecialEffectsEnabled(String libraryName, boolean enabled) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianSpecialEffectsEnabledPacket.writePacket(out, this.protocolVersion, libraryName, enabled);
		out.flush();
		}
	}
	
	public synchronized void querySpecialEffectsEnabled(String libraryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
			LibrarianSpecialEffectsEnabledQueryPacket.writePacket(out, this.protocolVersion, libraryName);
			out.flush();
		}
	}
	
	public synchronized void sendAuxiliaryLibraryList( String libraryName, String[] list ) throws IOException {
		waitForVersionNegotiation();
		
		synchronized(sendLock) {
		    LibrarianAuxiliaryLibraryListPacket.writePacket( out, this.protocolVersion, list, libraryName );
		    out.flush();
		}
	}
	
	public synchronized void queryAuxiliaryLibraryList( String libraryName ) throws IOException {
		waitForVersionNegotiation();
		
		synchronized(sendLock) {
		    LibrarianAuxiliaryLibraryListQueryPacket.writePacket( out, this.protocolVersion, libraryName );
		    out.flush();
		}
	}
	
	public synchronized void attachAuxiliaryLibrary(String libraryName, String auxiliaryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		// auxiliaryName comes before libraryName in the encoder call, the reverse of this method's
		// parameters.
		LibrarianAuxiliaryLibraryAttachmentPacket.writePacket(out, this.protocolVersion, auxiliaryName, libraryName);
		out.flush();
		}
	}
	
	public synchronized void detachAuxiliaryLibrary(String libraryName, String auxiliaryName) throws IOException {
		waitForVersionNegotiation();	

		synchronized(sendLock) {	
		LibrarianAuxiliaryLibraryDetachmentPacket.writePacket(out, this.protocolVersion, auxiliaryName, libraryName);
		out.flush();
		}
	}
	
	public synchronized void noSuchSequence( String libraryName, String sequenceName ) throws IOException {
		waitForVersionNegotiation();
		
		synchronized(sendLock) {
			// Library name first, then sequence name, the same order in which the packet's stream
			// constructor reads them back.
			LibrarianNoSuchSequencePacket.writePacket( out, this.protocolVersion, libraryName, sequenceName );
			out.flush();
		}
	}
	
	public synchronized void notifyOfRevisionIfSupported( int revisionID ) throws IOException {
		waitForVersionNegotiation();
		
		// Sends only when the negotiated version is at least 0x0b (11); below that the method
		// returns without writing anything, so callers need not check the peer's version
		// themselves.
		if( protocolVersion >= 0x0b ) {
			// Printed to standard output on each revision notice, not to the connection log.
			System.out.println("Notifying of revision.");
			
			synchronized(sendLock) {
				LibrarianRevisionNumberPacket.writePacket( out, this.protocolVersion, revisionID );
				out.flush();
			}
		}
	}
		
	/**
	 * Null means logging is off; dispatchPacket, log and logReadPacket all check it before use.
	 */
	private ConnectionLog 	connectionLog	= null;
	
	/**
	 * Passing null turns logging off again.
	 */
	public final void setConnectionLog(ConnectionLog log) {
		connectionLog = log;
	}
	
	
	/**
	 * Log a message generically, not necessarily tied to an input or output packet being processed.
	 * 
	 * @param	format	A format string a la printf.
	 * @param	args	The arguments to format into the format string.
	 */
	protected final void log(String format, Object... args) {
		// format and args are forwarded as given; with no log set the call does nothing, and the
		// arguments are never formatted.
		if(connectionLog != null) connectionLog.log(format, args);
	}

	
	/**
	 * Log a packet that has been read
	 * 
	 * @param	desc	A brief description of the packet, which should probably have as much info as is general
	 * 					and is easy to compute.
	 */
	protected final void logReadPacket(String desc) {
		// Unlike dispatchPacket, which logs automatically, this records a description supplied by
		// the caller, and it does nothing when no log is set.
		if(connectionLog != null) connectionLog.readPacket(desc);
	}
	
	public String toString() {
		return "LibrarianProtocol";
	}
}
