/*
 * Answers librarian protocol requests in-process by calling a Librarian directly and handing each
 * reply packet to dispatchPacket before the request method returns. Query methods wrap the
 * Librarian's answer in a packet. Change methods send an acknowledgement packet on success; on
 * failure they send either an error packet or only a console line, depending on the method. Error
 * packets carry a code per kind of request: 0 for a missing item, 1 for a failed item deletion, 2
 * for library creation, deletion or renaming, 3 for the active library and 4 for the font
 * restriction list.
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
     * All requests go to this one Librarian, whether it was built from a directory name or
     * supplied by the caller.
     */
    Librarian librarian;
    /**
     * Read only by run; queuePacket dispatches directly and does not add to it.
     */
    LinkedList<LibrarianPacket> packetQueue=new LinkedList<LibrarianPacket>();
    ArrayList<LibrarianPacketHandler> clients=new ArrayList<LibrarianPacketHandler>();
    
    public LocalLibrarianProtocol(String directoryName) throws IOException
    {
        // Builds its own Librarian over directoryName.
        librarian = new Librarian(directoryName);
    }
    
    public LocalLibrarianProtocol(Librarian librarian) throws IOException
    {
        this.librarian = librarian;
    }
    
    public @Override
    void start()
    {
        // we don't start a thread here, so nothing to do
    }
    
    /**
     * Waits on packetQueue's monitor until a packet is present, then removes the first one. It
     * dispatches that packet after leaving the synchronized block, so dispatching never holds the
     * queue lock. Interrupts are swallowed and the size is checked again, and the loop never
     * returns.
     */
    @Override
    @Deprecated
    public void run()
    {
        while(true)
        {
            LibrarianPacket p;
            synchronized(packetQueue)
            {
                while(packetQueue.size() == 0)
                {
                    try
                    {
                        packetQueue.wait();
                    } catch(InterruptedException e)
                    {
                    }
                }
                p = packetQueue.removeFirst();
            }
            dispatchPacket(p);
        }
    }
    
    // packets are dispatched right away rather than queued
    private void queuePacket(LibrarianPacket p)
    {
        // Each reply is therefore delivered on the caller's thread, in the order the request
        // method creates the packets.
        dispatchPacket(p);
    }
    
    public void requestLibraryList() throws IOException
    {
        queuePacket(new LibrarianLibraryListPacket(librarian.getLibraryList()));
    }
    
    /**
     * Left empty: here the library list is produced by requestLibraryList, not received.
     */
    public void sendLibraryList(String[] libraryNameList) throws IOException
    {
    }
    
    public void sendItem(Sequence sequence) throws IOException
    {
        // The acknowledgement is sent only after insertItem returns without throwing, and it
        // carries an empty library name.
        librarian.insertItem(sequence);
        queuePacket(new LibrarianInsertionAcknowledgementPacket("", sequence.getTitle()));
    }
    
    public void sendLibraryItem(String libraryName, Sequence sequence) throws IOException
    {
        // Same as sendItem, but the acknowledgement names the library the item was inserted into.
        librarian.insertItem(sequence, libraryName);
        queuePacket(new LibrarianInsertionAcknowledgementPacket(libraryName, sequence.getTitle()));
    }
    
    public void requestItem(String sequenceName) throws IOException
    {
        // A missing item yields two packets in this order: a no-such-sequence notice with an empty
        // library name, then error code 0 with a readable message.
        Sequence s = librarian.getItem(sequenceName);
        if(s != null) queuePacket(new LibrarianItemInsertionPacket(s));
        else
        {
                queuePacket(new LibrarianNoSuchSequencePacket("", sequenceName));
            queuePacket(new LibrarianErrorPacket(0, "No such Item as \""+sequenceName+"\""));
        }
    }
   
    
    public void requestLibraryItem(String libraryName, String sequenceName) throws IOException
    {
        // Like requestItem but scoped to libraryName, which both the found-item packet and the
        // no-such-sequence notice carry.
        Sequence s = librarian.getItem(sequenceName, libraryName);
        if(s != null) queuePacket(new LibrarianLibraryItemInsertionPacket(s, libraryName));
        else
        {
                queuePacket(new LibrarianNoSuchSequencePacket(libraryName, sequenceName));
            queuePacket(new LibrarianErrorPacket(0, "No such Item as \""+sequenceName+"\" in library \""+libraryName+"\""));
        }
    }
   
    
    public void requestItemList() throws IOException
    {
        String[] list = librarian.getItemList();
        queuePacket( new LibrarianItemListPacket(list));
    }
    
    public void requestLibraryItemList(String libraryName) throws IOException
    {
        String[] list = librarian.getItemList(libraryName);
        queuePacket( new LibrarianLibraryItemListPacket(list, libraryName));
    }
    
    public void sendItemList(String[] itemNameList) throws IOException
    {
    }
    
    public void sendLibraryItemList(String libraryName, String[] itemNameList) throws IOException
    {
    }
    
    public void deleteItem(String itemName) throws IOException
    {
        // Success is acknowledged with an empty library name. Failure sends error code 1 and no
        // acknowledgement.
        if(librarian.deleteItem(itemName))
            queuePacket( new LibrarianDeletionAcknowledgementPacket("", itemName));
        else queuePacket( new LibrarianErrorPacket(1, "Unable to delete \""+itemName+"\""));
    }
    
    public void deleteLibraryItem(String libraryName, String itemName) throws IOException
    {
        // Same as deleteItem, with libraryName in both the acknowledgement and the error text.
        if(librarian.deleteItem(itemName, libraryName))
            queuePacket( new LibrarianDeletionAcknowledgementPacket(libraryName, itemName));
        else queuePacket( new LibrarianErrorPacket(1, "Unable to delete \""+itemName+"\" in library \""+libraryName+"\""));
    }
    
    public void createLibrary(String libraryName) throws IOException
    {
        // The creation packet serves as the acknowledgement, and a false result sends error code
        // 2.
        if(librarian.createLibrary(libraryName))
            queuePacket( new LibrarianLibraryCreationPacket(libraryName));
        else queuePacket( new LibrarianErrorPacket(2, "Unable to create library \""+libraryName+"\""));
    }
    
    public void deleteLibrary(String libraryName) throws IOException
    {
        if(librarian.deleteLibrary(libraryName))
            queuePacket( new LibrarianLibraryDeletionPacket(libraryName));
        else queuePacket( new LibrarianErrorPacket(2, "Unable to delete library \""+libraryName+"\""));
    }
    
    public void renameLibrary(String oldName, String newName) throws IOException
    {
        // The acknowledgement carries both the old and the new name. Failure uses error code 2,
        // shared with creation and deletion.
        if(librarian.renameLibrary(oldName, newName))
            queuePacket(new LibrarianRenameLibraryPacket(oldName, newName));
        else queuePacket(
                    new LibrarianErrorPacket(2, "Unable to rename library \""+oldName+"\" to \""+newName+"\"")
                );
    }
    
    public void queryActiveLibrary() throws IOException
    {
        queuePacket(new LibrarianActiveLibraryPacket(librarian.getActiveLibraryName()));
    }
    
    public void setActiveLibrary(String libraryName) throws IOException
    {
        // On success the requested name is echoed back rather than read again from the Librarian.
        // Failure sends error code 3.
        if(librarian.setActiveLibrary(libraryName))
            queuePacket(new LibrarianActiveLibraryPacket(libraryName));
        else queuePacket(
                        new LibrarianErrorPacket(3, "Unable to set active library to \""+libraryName+"\"")
                );
    }
    
    public void sendFontRestrictionList(String libraryName, String[] fontRestrictionList) throws IOException
    {
        // Echoes the caller's array in the acknowledgement, and failure sends error code 4.
        if(librarian.setFontRestrictionList(fontRestrictionList, libraryName))
            queuePacket(new LibrarianLibraryFontRestrictionListPacket(fontRestrictionList, libraryName));
        else queuePacket(
                        new LibrarianErrorPacket(4, "Unable to set font restriction list for library \""+libraryName+"\"")
                );
    }
    
    public void queryFontRestrictionList(String libraryName) throws IOException
    {
        String[] restrictions = librarian.getFontRestrictionList(libraryName);
        queuePacket(new LibrarianLibraryFontRestrictionListPacket(restrictions, libraryName));
    }
    
    public void addFontToRestrictionList(String libraryName, String fontName) throws IOException
    {
        // On failure no packet is dispatched at all, only a console line, so the requester gets no
        // reply. The same holds for the other changes below that print instead of sending an
        // error.
        if(librarian.addToFontRestrictionList(fontName, libraryName))
            queuePacket(
                        new LibrarianLibraryFontRestrictionListInsertionPacket(fontName, libraryName)
                    );
        else System.out.println("FIXME: handle error.");
    }
    
    public void removeFontFromRestrictionList(String libraryName, String fontName) throws IOException
    {
        if(librarian.deleteFromFontRestrictionList(fontName, libraryName))
            queuePacket(
                        new LibrarianLibraryFontRestrictionListDeletionPacket(fontName, libraryName)
                    );
        else System.out.println("FIXME: handle error.");
    }
    
    /**
     * Left empty, as are acknowledgeDeletion and sendError: replies here are built by the request
     * methods above.
     */
    public void acknowledgeInsertion(String name) throws IOException
    {
    }
    
    public void acknowledgeDeletion() throws IOException
    {
    }
    
    public void sendError(int errorCode, String errorText) throws IOException
    {
    }
    
    public void sendReadOnly(String libraryName, boolean readOnly) throws IOException
    {
        // The acknowledgement echoes the requested flag, not a value read back from the Librarian.
        if(librarian.setLibraryReadOnly(readOnly, libraryName))
            queuePacket(
                        new LibrarianLibraryReadOnlyFlagPacket(libraryName, readOnly)
                    );
        else System.out.println("FIXME: handle error.");
    }
    
    public void queryReadOnly(String libraryName) throws IOException
    {
        // A query sends the current flag in the same packet type that acknowledges a change.
        queuePacket(new LibrarianLibraryReadOnlyFlagPacket(libraryName, librarian.isLibraryReadOnly(libraryName)));
    }
    
    public void sendSpecialEffectsEnabled(String libraryName, boolean specialEffectsEnabled) throws IOException
    {
        if(librarian.setLibrarySpecialEffectsEnabled(specialEffectsEnabled, libraryName))
            queuePacket(
                        new LibrarianSpecialEffectsEnabledPacket(libraryName, specialEffectsEnabled)
                    );
        else System.out.println("FIXME: handle error.");
    }
    
    public void querySpecialEffectsEnabled(String libraryName) throws IOException
    {
        queuePacket(new LibrarianSpecialEffectsEnabledPacket(libraryName, librarian.areSpecialEffectsEnabledForLibrary(libraryName)));
    }
    
    public void sendAuxiliaryLibraryList(String libraryName, String[] auxiliaryLibraryList) throws IOException
    {
        // The acknowledgement echoes the caller's array as given.
        if(librarian.setAuxiliaryLibraryList(auxiliaryLibraryList, libraryName))
            queuePacket(new LibrarianAuxiliaryLibraryListPacket(auxiliaryLibraryList, libraryName));
        else System.out.println("FIXME: handle error.");
    }
    
    public void queryAuxiliaryLibraryList(String libraryName) throws IOException
    {
        queuePacket(new LibrarianAuxiliaryLibraryListPacket(librarian.getAuxiliaryLibraryList(libraryName), libraryName));
    }
    
    public void attachAuxiliaryLibrary(String libraryName, String auxiliaryLibraryName) throws IOException
    {
        // Librarian takes the auxiliary name first and the host library second, the reverse of
        // this method's parameter order. The packet uses the Librarian's order.
        if(librarian.attachAuxiliaryLibrary(auxiliaryLibraryName, libraryName))
            queuePacket(new LibrarianAuxiliaryLibraryAttachmentPacket(auxiliaryLibraryName, libraryName));
        else System.out.println("FIXME: handle error.");
    }
    
    public void detachAuxiliaryLibrary(String libraryName, String auxiliaryLibraryName) throws IOException
    {
        // Uses the same argument order swap as attachAuxiliaryLibrary.
        if(librarian.detachAuxiliaryLibrary(auxiliaryLibraryName, libraryName))
            queuePacket(new LibrarianAuxiliaryLibraryDetachmentPacket(auxiliaryLibraryName, libraryName));
        else System.out.println("FIXME: handle error.");
    }
    
    public void noSuchSequence(String libraryName, String sequenceName) throws IOException{
    	//ignore
    }

    /**
     * Synchronized even though the body does nothing, so a call still takes this object's monitor.
     */
    @Override
    public synchronized void notifyOfRevisionIfSupported(int revision) throws IOException{
        // Do nothing
    }

}
