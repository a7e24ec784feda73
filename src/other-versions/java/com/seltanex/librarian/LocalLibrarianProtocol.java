/*
 * Answers librarian requests in-process. Each request method calls the Librarian directly and
 * turns the boolean or value it returns into a reply packet, which queuePacket hands to
 * dispatchPacket. A successful reply echoes the request's own arguments. A failure yields a
 * LibrarianErrorPacket whose number marks the kind: 0 missing item, 1 failed deletion, 2 failed
 * library create, delete or rename, 3 active library, 4 font list. The font add/remove, read-only,
 * special-effects and auxiliary-library setters print a line instead and send no packet. Methods
 * that carry data from a peer (lists, errors, acknowledgements) do nothing here.
 */
package com.seltanex.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryAttachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryDetachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianRenameLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class LocalLibrarianProtocol extends LibrarianProtocol
{
    /**
     * Every request reads or changes this one Librarian. The second constructor lets callers pass
     * in one they already hold.
     */
    Librarian librarian;

    LinkedList<LibrarianPacket> packetQueue = new LinkedList<LibrarianPacket>();

    ArrayList<LibrarianPacketHandler> clients = new ArrayList<LibrarianPacketHandler>();

    public LocalLibrarianProtocol(String basePath) throws IOException
    {
	this.librarian = new Librarian(basePath);
    }

    public LocalLibrarianProtocol(Librarian librarian) throws IOException
    {
	this.librarian = librarian;
    }

    @Override
    public void start()
    {
    }

    @Override
    @Deprecated
    public void run()
    {
	// Waits on packetQueue's monitor until it holds a packet, takes the oldest, and dispatches it
	// after leaving the synchronized block, so the lock is not held while the packet is handled.
	// InterruptedException is swallowed, so an interrupt does not end the loop.
	for (;;)
	{
	    LibrarianPacket p;

	    synchronized (packetQueue)
	    {
		while (packetQueue.size() == 0)
		{
		    try
		    {
			packetQueue.wait();
		    }
		    catch ( java.lang.InterruptedException e )
		    {}
		}

		p = packetQueue.removeFirst();
	    }

	    dispatchPacket(p);
	}
    }

    // Packets are dispatched immediately instead of going through packetQueue.
    private void queuePacket(LibrarianPacket p)
    {
	dispatchPacket(p);
    }

    @Override
    public void requestLibraryList() throws IOException
    {
	queuePacket(new LibrarianLibraryListPacket(librarian.getLibraryList()));
    }

    @Override
    public void sendLibraryList(String[] libraryList) throws IOException
    {}

    @Override
    public void sendItem(Sequence seq) throws IOException
    {
	// The acknowledgement is queued only if insertItem returns normally; an IOException from it
	// propagates and no packet is sent.
	librarian.insertItem(seq);
	queuePacket(new LibrarianInsertionAcknowledgementPacket("", seq.getTitle()));
    }

    @Override
    public void sendLibraryItem(String library, Sequence seq) throws IOException
    {
	librarian.insertItem(seq, library);
	queuePacket(new LibrarianInsertionAcknowledgementPacket(library, seq.getTitle()));
    }

    @Override
    public void requestItem(String itemName) throws IOException
    {
	// A null item queues two packets in order: NoSuchSequence first, then error number 0 with a
	// readable message.
	Sequence item = librarian.getItem(itemName);

	if (item != null)
	{
	    queuePacket(new LibrarianItemInsertionPacket(item));
	}
	else
	{
	    queuePacket(new LibrarianNoSuchSequencePacket("", itemName));
	    queuePacket(new LibrarianErrorPacket(0, "No such Item as \"" + itemName + "\""));
	}
    }

    @Override
    public void requestLibraryItem(String library, String itemName) throws IOException
    {
	// Same as requestItem, but scoped to the named library, and the packets carry that library
	// name.
	Sequence item = librarian.getItem(itemName, library);

	if (item != null)
	{
	    queuePacket(new LibrarianLibraryItemInsertionPacket(item, library));
	}
	else
	{
	    queuePacket(new LibrarianNoSuchSequencePacket(library, itemName));
	    queuePacket(new LibrarianErrorPacket(0, "No such Item as \"" + itemName + "\" in library \"" + library + "\""));
	}
    }

    @Override
    public void requestItemList() throws IOException
    {
	String[] list = librarian.getItemList();

	queuePacket(new LibrarianItemListPacket(list));
    }

    @Override
    public void requestLibraryItemList(String library) throws IOException
    {
	String[] list = librarian.getItemList(library);
	queuePacket(new LibrarianLibraryItemListPacket(list, library));
    }

    /**
     * Lists arriving from a peer have nothing to update locally, so these are no-ops.
     */
    @Override
    public void sendItemList(String[] itemList) throws IOException
    {}

    @Override
    public void sendLibraryItemList(String libraryName, String[] itemList) throws IOException
    {}

    @Override
    public void deleteItem(String itemName) throws IOException
    {
	// The boolean from the librarian alone chooses between the acknowledgement and error number 1.
	if (librarian.deleteItem(itemName))
	{
	    queuePacket(new LibrarianDeletionAcknowledgementPacket("", itemName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(1, "Unable to delete \"" + itemName + "\""));
	}
    }

    @Override
    public void deleteLibraryItem(String libraryName, String itemName) throws IOException
    {
	if (librarian.deleteItem(itemName, libraryName))
	{
	    queuePacket(new LibrarianDeletionAcknowledgementPacket(libraryName, itemName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(1, "Unable to delete \"" + itemName + "\" in library \"" + libraryName + "\""));
	}
    }

    @Override
    public void createLibrary(String libraryName) throws IOException
    {
	// Error number 2 is shared by library creation, deletion and renaming, so the message text is
	// the only way to tell them apart.
	if (librarian.createLibrary(libraryName))
	{
	    queuePacket(new LibrarianLibraryCreationPacket(libraryName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(2, "Unable to create library \"" + libraryName + "\""));
	}
    }

    @Override
    public void deleteLibrary(String libraryName) throws IOException
    {
	if (librarian.deleteLibrary(libraryName))
	{
	    queuePacket(new LibrarianLibraryDeletionPacket(libraryName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(2, "Unable to delete library \"" + libraryName + "\""));
	}
    }

    @Override
    public void renameLibrary(String oldName, String newName) throws IOException
    {
	if (librarian.renameLibrary(oldName, newName))
	{
	    queuePacket(new LibrarianRenameLibraryPacket(oldName, newName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(2, "Unable to rename library \"" + oldName + "\" to \"" + newName + "\""));
	}
    }

    @Override
    public void queryActiveLibrary() throws IOException
    {
	// Replies with whatever name the librarian reports, even if no set call has been made.
	queuePacket(new LibrarianActiveLibraryPacket(librarian.getActiveLibraryName()));
    }

    @Override
    public void setActiveLibrary(String libraryName) throws IOException
    {
	// On success the reply echoes the requested name rather than re-reading it from the librarian.
	if (librarian.setActiveLibrary(libraryName))
	{
	    queuePacket(new LibrarianActiveLibraryPacket(libraryName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(3, "Unable to set active library to \"" + libraryName + "\""));
	}
    }

    @Override
    public void sendFontRestrictionList(String libraryName, String[] fontRestrictionList) throws IOException
    {
	// On success the reply carries the caller's own array, not a list re-read from the librarian;
	// failure gives error number 4.
	if (librarian.setFontRestrictionList(fontRestrictionList, libraryName))
	{
	    queuePacket(new LibrarianLibraryFontRestrictionListPacket(fontRestrictionList, libraryName));
	}
	else
	{
	    queuePacket(new LibrarianErrorPacket(4, "Unable to set font restriction list for library \"" + libraryName + "\""));
	}
    }

    @Override
    public void queryFontRestrictionList(String libraryName) throws IOException
    {
	String[] list = librarian.getFontRestrictionList(libraryName);

	queuePacket(new LibrarianLibraryFontRestrictionListPacket(list, libraryName));
    }

    @Override
    public void addFontToRestrictionList(String libraryName, String fontName) throws IOException
    {
	// On failure nothing is queued and only a line is printed, so the caller gets no reply packet
	// at all.
	if (librarian.addToFontRestrictionList(fontName, libraryName))
	{
	    queuePacket(new LibrarianLibraryFontRestrictionListInsertionPacket(fontName, libraryName));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
    }

    @Override
    public void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException
    {
	if (librarian.deleteFromFontRestrictionList(fontName, libraryName))
	{
	    queuePacket(new LibrarianLibraryFontRestrictionListDeletionPacket(fontName, libraryName));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
    }

    public void acknowledgeInsertion(String title) throws IOException
    {}

    public void acknowledgeDeletion() throws IOException
    {}

    @Override
    public void sendError(int number, String text) throws IOException
    {}

    @Override
    public void sendReadOnly(String library, boolean readOnly) throws IOException
    {
	if (librarian.setLibraryReadOnly(readOnly, library))
	{
	    queuePacket(new LibrarianLibraryReadOnlyFlagPacket(library, readOnly));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
    }

    @Override
    public void queryReadOnly(String library) throws IOException
    {
	// The flag is read from the librarian at call time, so the reply reflects the current state.
	queuePacket(new LibrarianLibraryReadOnlyFlagPacket(library, librarian.isLibraryReadOnly(library)));
    }

    @Override
    public void sendSpecialEffectsEnabled(String library, boolean specialEffectsEnabled) throws IOException 
    {
	// Follows the same pattern as sendReadOnly: a reply is queued only on success.
	if (librarian.setLibrarySpecialEffectsEnabled(specialEffectsEnabled, library))
	{
	    queuePacket(new LibrarianSpecialEffectsEnabledPacket(library, specialEffectsEnabled));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
    }

    @Override
    public void querySpecialEffectsEnabled(String library) throws IOException 
    {
	queuePacket(new LibrarianSpecialEffectsEnabledPacket(library, librarian.areSpecialEffectsEnabledForLibrary(library)));
    }

    @Override
    public void sendAuxiliaryLibraryList( String library, String[] list ) throws IOException
    {
	// On success the reply echoes the list the caller sent.
	if (librarian.setAuxiliaryLibraryList(list, library))
	{
	    queuePacket(new LibrarianAuxiliaryLibraryListPacket(list, library));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
    }

    @Override
    public void queryAuxiliaryLibraryList( String library ) throws IOException
    {
	queuePacket(new LibrarianAuxiliaryLibraryListPacket(librarian.getAuxiliaryLibraryList(library), library));
    }

    @Override
    public void attachAuxiliaryLibrary( String library, String auxLibrary ) throws IOException
    {
	// The librarian takes the auxiliary library first and the host library second, the reverse of
	// this method's parameters; the packet uses the librarian's order.
	if (librarian.attachAuxiliaryLibrary(auxLibrary, library))
	{
	    queuePacket(new LibrarianAuxiliaryLibraryAttachmentPacket(auxLibrary, library));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
    }
    
    @Override
    public void detachAuxiliaryLibrary( String library, String auxLibrary ) throws IOException
    {
	if (librarian.detachAuxiliaryLibrary(auxLibrary, library))
	{
	    queuePacket(new LibrarianAuxiliaryLibraryDetachmentPacket(auxLibrary, library));
	}
	else
	{
	    //TODO handle error
	    System.out.println("FIXME: handle error.");
	}
	
    }

    @Override
    public void noSuchSequence(String library, String item) throws IOException
    {}

    /**
     * Synchronized, but the body is empty, so a call only briefly takes this object's monitor.
     */
    @Override
    public synchronized void notifyOfRevisionIfSupported(int revision) throws IOException
    {}

}
