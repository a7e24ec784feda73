/*
 * Gives network clients and in-process clients access to a Librarian, turning each incoming
 * librarian packet into a Librarian call and replying to the sender. Accepted changes are relayed
 * to the registered clients. start() builds a one-slot ThreadPool whose LibrarianProtocol is
 * driven by a LibrarianThread handler, then registers this object as the listener so newConnection
 * either hands a connection to a free slot or closes it. Network protocols join and leave the
 * shared clients list through the handler's open and close callbacks, while local clients are
 * added and removed directly. start must run before any connection arrives, because newConnection
 * uses the pool it creates.
 */
package com.seltanex.librarian;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryQueryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryAttachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryDetachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryFontRestrictionListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryReadOnlyFlagQueryPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianRenameLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledPacket;
import com.seltanex.protocols.librarian.LibrarianSpecialEffectsEnabledQueryPacket;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This server provides network access to a Librarian that's running in the
 * controller.
 */
public class LibrarianServer implements ConnectionListener {
 /**
  * Tag passed to every Log call in this class and its handler, so their messages can be told apart
  * in the log.
  */
 private static final String LOG_ID = "LIBRNSRVR";
 
 /**
  * The one Librarian shared by every handler built here, both pooled and local, so all connections
  * read and change the same libraries.
  */
 private final Librarian librarian;
 /**
  * Handed unchanged to each network LibrarianProtocol built in start.
  */
 private final byte[] networkPassword;
 /**
  * Protocols that receive relayed changes: network protocols added when their connection opens,
  * plus LocalLibrarianProtocol wrappers from addLocalClient. Adds, removes and most broadcast
  * loops lock on this list itself, so any new access should do the same.
  */
 private final ArrayList<LibrarianProtocol> clients = new ArrayList<LibrarianProtocol>();
 /**
  * Used twice: as the transport of each pooled protocol and as the source of new connections
  * through listen.
  */
 private final DirectConnectionManager connectionManager;
 
 
 /**
  * Size of the pool and of the loop in start. With one slot, a connection that arrives while
  * availableThreadCount reports none free is closed at once by newConnection.
  */
 private static final int THREAD_COUNT = 1;
 /**
  * Stays null until start runs, so newConnection must not be reached before then.
  */
 private ThreadPool threadPool;
 
 
  /**
   * Only stores its arguments; no thread is started and no port is opened until start is called.
   */
  public LibrarianServer( Librarian librarian, DirectConnectionManager cm, byte[] networkPassword ) throws IOException
    {
    this.connectionManager = cm;
    this.librarian = librarian;
    this.networkPassword = networkPassword;
    }
 
 
  public void start()
    {
    // Each call builds a new pool and replaces the field, so start is meant to run once.
    threadPool = new ThreadPool(THREAD_COUNT);
    
      
    for(int i = 0; i < THREAD_COUNT; i++)
      {
      // Each pooled protocol gets its own handler, so the handler's protocol field can refer to
      // exactly one connection.
      LibrarianThread t = new LibrarianThread(librarian);
      // t is the packet handler for this protocol. Its protocol field is filled through
      // setProtocolHandler, which this method does not call.
      LibrarianProtocol p = new LibrarianProtocol(connectionManager, networkPassword, true, true, false, t);
      p.setVersionWaitTimeout(500);
      // The protocol is placed in slot i before being started, so the pool owns it by the time
      // assignThread hands it a connection.
      threadPool.setThread(i, p);
      p.start();
      }

    try
      {
     // Registers this object as the ConnectionListener, so newConnection is called for each
     // accepted connection on this port.
     connectionManager.listen(this, 40401, false, null);
      }
    catch(IOException ex)
      {
      // The failure is only printed. start still returns normally with the pool running, but no
      // connections will ever be handed to it.
      System.out.println("LibrarianServer.start: unable to listen on server port! " + ex);      
      }
    }
  


 /**
  * Called for each accepted connection. When the pool has no free thread the connection is closed
  * so the peer is not left hanging. Otherwise it goes to a pool thread, and the connection is also
  * closed if that assignment throws.
  */
 public void newConnection(ConnectionManagerConnection c)
   {
    // Counts of zero or below both mean the pool is full.
    if(threadPool.availableThreadCount() <= 0)
      {
      c.close();
      return;
      }
      
    try 
      {
        // The protocol in the assigned slot then serves this connection.
        threadPool.assignThread(c);
      }
    catch (IOException ex)
      {
      System.out.println("LibrarianServer.newConnection: Error! " + ex);
      c.close();
      }
    }

    
  /**
   * Builds a new LocalLibrarianProtocol from the caller's protocol and gives it a fresh handler as
   * listener. It stores that wrapper in clients, not the caller's object. removeLocalClient finds
   * the wrapper through client.sibling, so that field must end up referring to the wrapper made
   * here.
   */
  public void addLocalClient(LocalLibrarianProtocol client)
    {
	  LocalLibrarianProtocol p = new LocalLibrarianProtocol(client, false);
      LibrarianThread lt = new LibrarianThread(librarian); 
      p.addListener(lt);
      // Locked like every other change to clients, so a broadcast loop running on another thread
      // never sees the list mid-change.
      synchronized(clients)
      {
    	  clients.add(p);
      }
    }
    
  /**
   * Removes the wrapper paired with client, found by client.sibling. If that wrapper is not in the
   * list, for example because it was already removed, nothing changes.
   */
  public void removeLocalClient(LocalLibrarianProtocol client)
    {
      synchronized(clients)
      {
        // indexOf compares with equals and gives -1 when absent; that case is skipped below.
        int i = clients.indexOf(client.sibling);
    	if(i != -1)
        {
    	  LocalLibrarianProtocol ll = (LocalLibrarianProtocol)clients.get(i);
    	  // Clears the wrapper's back link before dropping it from the list.
    	  ll.sibling = null;
    	  clients.remove(i);
        }
      }
    }

    /**
     * Returns a handler bound to the shared Librarian but with no protocol. The caller must call
     * setProtocolHandler before packets arrive, because every reply and the sender checks in the
     * broadcasts go through that field.
     */
    public LibrarianThread getThread() {
        return new LibrarianThread( librarian );
    }

    /**
     * Handles the librarian packets of one connection against the Librarian.
     */
    class LibrarianThread extends LibrarianPacketHandler {
      
      /**
       * Same instance as the outer class's librarian; every packet method reads or changes it.
       */
      private final Librarian librarian;
       
      /**
       * The connection this handler answers on. Broadcast loops also compare clients to it by
       * reference, so a handler must serve only one connection.
       */
      private LibrarianProtocol protocol;
      
      /**
       * Leaves protocol unset; setProtocolHandler supplies it.
       */
      public LibrarianThread(Librarian librarian)
        {
        this.librarian = librarian;
        }


      
      /**
       * Must be called before the first packet, since every method below replies through protocol.
       */
      public void setProtocolHandler(LibrarianProtocol p)
        {
    	  this.protocol = p;
        }
      
      /**
       * Stores an item under its title without naming a library. The steps are: MULTI text check,
       * comparison with the stored copy, insertion, acknowledgement, then relay to all clients.
       * Any rejection returns early, after an error with code 0 has been sent to this connection.
       */
      public void itemInsertionPacket( LibrarianItemInsertionPacket p )  {
          try {
              Sequence item = p.getItem();

              // check to see if this is a MULTI string that can't
              // be drawn on the current controller
              if( DisplayController.dc != null && item instanceof Message ) {
                  // The check runs only when a DisplayController exists and the item is a Message
                  // with MultiString data. It uses the first display driver's board width and
                  // height and the controller's font manager.
                  MessageData md = ((Message)item).getData();
                  if( md instanceof MultiString ) {
                      // A null result means the text can be drawn. Any other result is sent back
                      // as the error text, and the item is never stored.
                      String error = ((MultiString)md).getError( DisplayController.dc.displayDrivers[0].boardWidth,
                                                                 DisplayController.dc.displayDrivers[0].boardHeight,
                                                                 DisplayController.dc.fontManager,
                                                                 DisplayController.dc.displayDrivers[0] );
                      if( error != null ) {
                          Log.warn(LOG_ID, "Error defining a MULTI message: %s", error);
                          try	{
                              protocol.sendError(0, error);
                          }
                          catch (IOException ex) {
                            // If the error cannot be sent it is printed; the method still returns
                            // without storing.
                            ex.printStackTrace();
                          }
                          return;
                      }

                      Log.info(LOG_ID, "Defined MULTI message: %s", ((MultiString)md).toString());
                  }
              }

              // Reads the stored item with the same title, so an item that a client echoes back
              // can be spotted.
              Sequence tmp = librarian.getItem(item.getTitle());
              // False only when an item with this title exists and equals the incoming one.
              // Example: a client resends an identical item, tmp.equals(item) is true, so
              // new_definition is false. Insertion, relay and disk log are skipped, but the
              // acknowledgement is still sent.
              boolean new_definition = (tmp==null || !item.equals(tmp)); // Filter self-acknowledgement

              // Short-circuit: insertItem runs only for new definitions, and its false result
              // counts as a rejection.
              if(new_definition && !librarian.insertItem(item))
                {
            	  String error = "Unable to insert message.";
            	  // Titles starting with NTCIP- get a more specific error text; the rejection
            	  // itself comes from insertItem.
            	  if(item.getTitle().startsWith("NTCIP-"))
                  {
            		  error = "NTCIP messages may only be put in the \"NTCIP Messages\" library.";
                  }
            	  try
                  {
                      protocol.sendError(0, error);
                  }
            	  catch(Exception | Error ex)
                  {            		  
            		  // Catches Error too, so a failed report cannot escape the handler; the
            		  // rejection is then logged.
            		  Log.error(LOG_ID, ex );
                  }
                  Log.info(LOG_ID, "Librarian rejected message %s", p);
                  return;
                }
              
              // Read after the insertion, so the relayed revision includes this change.
              int revision = librarian.getCurrentRevision();
              // This acknowledgement is also sent when the item was an echo. The empty library
              // name marks the item as belonging to the active library.
              protocol.acknowledgeInsertion("", p.getItem().getTitle());
              
              // This relay has no sender check, so the sending connection also receives its own
              // item and the revision.
              if(new_definition)  // Don't propagate self-acknowledgements.
                {
                  /**
                   * This needs to be synchronized on the clients list.  I'm not particularly
                   * happy about doing it.
                   */
                  synchronized(clients)
                    {
                    for(LibrarianProtocol client: clients)
                      {
                      try
                        {
                          // Each client has its own try, so one failing connection does not stop
                          // the others from being updated.
                          client.sendItem(item);
                          client.notifyOfRevisionIfSupported(revision);
                        }
                      catch (Exception|Error ex)
                        {
                        Log.error(LOG_ID, ex);
                        }
                      }
                    }
                    // Written only for new definitions, so echoes leave no disk log entry.
                    DiskLog.log("Receieved message " + item.getTitle());
                }
            } catch (IOException e)  {
              // An IOException from the Librarian calls or the acknowledgement ends up here. It is
              // logged and reported to the sender with code 0.
              Log.error(LOG_ID, e);
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch(IOException ex)
                {
                // Failure to send that report is only logged.
                Log.error(LOG_ID, ex);  //  what? error within an error?
                }
              
            }
      }
      
      /**
       * Stores an item in the named library. The MULTI check and NTCIP error text match
       * itemInsertionPacket, but there is no comparison with a stored copy, so every valid packet
       * is inserted, acknowledged and relayed.
       */
      public void libraryItemInsertionPacket( LibrarianLibraryItemInsertionPacket p )  {
          try {
              String lib = p.getLibraryName();
              Sequence item = p.getItem();

              // check to see if this is a MULTI string that can't
              // be drawn on the current controller
              if( DisplayController.dc != null && item instanceof Message ) {
                  MessageData md = ((Message)item).getData();
                  if( md instanceof MultiString ) {
                      // Same drawability check as itemInsertionPacket, using the first display
                      // driver's board size.
                      String error = ((MultiString)md).getError( DisplayController.dc.displayDrivers[0].boardWidth,
                                                                 DisplayController.dc.displayDrivers[0].boardHeight,
                                                                 DisplayController.dc.fontManager,
                                                                 DisplayController.dc.displayDrivers[0] );
                      if( error != null ) {
                          Log.warn(LOG_ID, "Error defining a MULTI message in %s: %s", lib, error);
                          try {
                              protocol.sendError(0, error);
                          }
                          catch (IOException ex) {
                            ex.printStackTrace();
                          }
                          return;
                      }

                      Log.info(LOG_ID, "Defined MULTI message in %s: %s", lib, ((MultiString)md).toString());
                  }
              }

              // A false result rejects the item; the sender gets an error with code 0 and nothing
              // is relayed.
              if (!librarian.insertItem(item, lib)) {
            	  String error = "Unable to insert message into library.";
            	  if(item.getTitle().startsWith("NTCIP-"))
                  {
            		  error = "NTCIP messages may only be put in the \"NTCIP Messages\" library.";
                  }
            	  try
                  {
                      protocol.sendError(0, error);
                  }
            	  catch(Exception | Error ex)
                  {
            		  Log.error(LOG_ID, ex );
                  }
                  Log.info(LOG_ID, "Librarian rejected message %s", p);
                  return;                  
                }

              // Read after insertion so the relayed revision includes this item.
              int revision = librarian.getCurrentRevision();
              // Acknowledges with the library name, unlike the empty name used for active-library
              // insertions.
              protocol.acknowledgeInsertion(lib, item.getTitle());

              /**
               * This isn't a system of flooding so I need to check that I'm not
               * getting back my own sent items.
               * 
               * FIXME Check for disallowed letters in the title.
               * 
               */
              
              
              /**
               * This needs to be synchronized on the clients list.  I'm not particularly
               * happy about doing it.
               * 
               */
              synchronized(clients)
                {
                for(LibrarianProtocol client: clients)
                  {
                  try
                    {
                    // With no braces, the sender check covers only sendLibraryItem.
                    // notifyOfRevisionIfSupported below runs for every client, including this
                    // connection.
                    if(client != protocol)  // I can assume this will work so long as the thread object only handles one connection.
                      client.sendLibraryItem(lib, item);
                    client.notifyOfRevisionIfSupported(revision);
                    }
                  catch (IOException e)
                    {
                    Log.error(LOG_ID, e);  // FIXME send message to the particular client.
                    }
                  }
                }
              // Records each accepted insertion together with its library.
              DiskLog.log("Receieved message " + item.getTitle() + " in library " + lib);
                        
            } catch (IOException e)  {
              Log.error(LOG_ID, e);
              // Write failures go to the disk log as well as the regular log before being reported
              // to the client.
              DiskLog.log("Error saving message: " + e);
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch(IOException ex)
                {
                Log.error(LOG_ID, ex);  //  what? error within an error?
                }
              
            }
      }      
      
      
      /**
       * Acknowledgements arriving from a client are ignored.
       */
      public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
        // TODO figure out where to put this.  I wonder if it actually flows back this way.
        }
      
      // FIXME  I don't yet implement passage of this to other clients.
      public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
        {
        }
      
    
      
      /**
       * Sends the named item to this connection only. An empty name is just logged, with no reply.
       * A missing item produces two replies in order: an error with code 1, then a noSuchSequence
       * with an empty library name.
       */
      public void itemRequestPacket(LibrarianItemRequestPacket p)
        {
          try
            {
            String itemName = p.getItemName();
            if(!itemName.equals(""))
              {
              // Looked up without a library name, matching the insertion and deletion packets that
              // carry no library.
              Sequence item = librarian.getItem(itemName);
              if(item!=null)              
                protocol.sendItem(item);
              else
                {
            	Log.warn(LOG_ID,"No such sequence \"" + itemName + "\"");
               	protocol.sendError(1, "No such message \"" + itemName + "\"");
               	// The empty library name matches the one used by the active-library
               	// acknowledgement.
               	protocol.noSuchSequence("", itemName);
                }
              }
            else
              Log.warn(LOG_ID, "Get a request for an item with no name!");
            }
          catch (IOException e)
            {
            // Printed, then reported with code 0; if that report fails too, it is dropped
            // silently.
            e.printStackTrace();
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
            }
        }

      /**
       * Library form of itemRequestPacket. It has no empty-name check, so an empty name goes to
       * the Librarian as is.
       */
      public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p)
        {
    	String libraryName = p.getLibraryName();
      String itemName = p.getItemName();
          try
            {
            // Null means no such item in that library and leads to the two replies below.
            Sequence item = librarian.getItem(itemName, libraryName);
              
            if(item!=null)            
              protocol.sendLibraryItem(libraryName, item);
            else
              {
            	protocol.sendError(1, "No such message \"" + itemName + "\" in library \"" + libraryName + "\"");
            	// Carries the library name, so the client can tell which library lacked the item.
            	protocol.noSuchSequence(libraryName, itemName);
              }
            }
          catch (IOException e)
            {
            e.printStackTrace();
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
            }
        }      
      
      /**
       * Replies with the Librarian's item list, taken without a library name.
       */
      public void itemListRequestPacket(LibrarianItemListRequestPacket p)
        {
          try
            {
            protocol.sendItemList(librarian.getItemList());
            }
          catch (IOException e)
            {
            e.printStackTrace();
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
            }
        }
      
      /**
       * Replies with the item list of the named library, labelled with that library name.
       */
      public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
        {
    	String library = p.getLibraryName();
          try
            {
            protocol.sendLibraryItemList(library, librarian.getItemList(library));
            }
          catch (IOException e)
            {
            e.printStackTrace();
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
            }
        }      
      
      /**
       * A received list is not stored; the server answers with its own list instead.
       */
      public void itemListPacket(LibrarianItemListPacket p)
        {
            try
              {
              // TODO determine whether this is a reasonable thing to do.
              protocol.sendItemList(librarian.getItemList());
              }
            catch (IOException e)
              {
              e.printStackTrace();
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
              }
          }

      /**
       * Same as itemListPacket but for the library named in the packet.
       */
      public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
        {
            try
              {
              // TODO determine whether this is a reasonable thing to do.
              protocol.sendLibraryItemList(p.getLibraryName(),librarian.getItemList(p.getLibraryName()));
              }
            catch (IOException e)
              {
              e.printStackTrace();
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
              }
          }      
      
      /**
       * Deletes by name without a library. No result of deleteItem is checked, so the
       * acknowledgement follows whenever it returns without throwing. The other clients are then
       * told to delete the item, and every client gets the new revision.
       */
      public void itemDeletionPacket(LibrarianItemDeletionPacket p)
        {
          try
            {
            String name = p.getItemName();
            librarian.deleteItem(name);
                        
            // Send an acknowledgement.
            protocol.acknowledgeDeletion("", name);
            // Read after the deletion so the relayed revision includes it.
            int revision = librarian.getCurrentRevision();
                        
            /**
             * This needs to be synchronized on the clients list.  I'm not particularly
             * happy about doing it.
             * 
             */
            synchronized(clients)
              {
              for(LibrarianProtocol client: clients)
                {
                try
                  {
                  // Only deleteItem is skipped for the sender; the revision notice below still
                  // goes to every client.
                  if(client!=protocol)
                    client.deleteItem(name);
                  client.notifyOfRevisionIfSupported(revision);
                  }
                catch (IOException e)
                  {
                   Log.error(LOG_ID, e);  // FIXME send an error message maybe on the client.  This doesn't seem cool.
                  }
                }
              }
            }
          catch (IOException e)
            {
              // Failures here are not logged; the client gets code 0 with the exception text, and
              // a failed report is dropped.
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
            }
          }

      /**
       * Library form of itemDeletionPacket, with the same order: delete, acknowledge, relay to
       * other clients, revision to all.
       */
      public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
        {
    	String name = p.getItemName();
    	String lib = p.getLibraryName();
          try
            {
            // Any IOException skips the acknowledgement and relay and goes to the catch below.
            librarian.deleteItem(name, lib);
                        
            // Send an acknowledgement.
            protocol.acknowledgeDeletion(lib, name);
            int revision = librarian.getCurrentRevision();
                        
            /**
             * This needs to be synchronized on the clients list.  I'm not particularly
             * happy about doing it.
             * 
             */
            synchronized(clients)
              {
              for(LibrarianProtocol client: clients)
                {
                try
                  {
                  if(client!=protocol)
                    client.deleteLibraryItem(lib, name);
                  client.notifyOfRevisionIfSupported(revision);
                  }
                catch (IOException e)
                  {
                   Log.error(LOG_ID, e);  // FIXME send an error message maybe on the client.  This doesn't seem cool.
                  }
                }
              }
            }
          catch (IOException e)
            {
              try
                {
                protocol.sendError(0, e.toString());
                }
              catch (IOException e1) {}
            }
          }      

      
      
      /**
       * Answers a query with a setActiveLibrary packet carrying the current name, so a query and a
       * change look the same on the wire.
       */
      public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket p)
        {
        try
          {
          protocol.setActiveLibrary(librarian.getActiveLibraryName());
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }
      
      /**
       * Asks the Librarian to switch the active library. On success every client, including the
       * sender, is told the new name and revision; on failure only the sender gets an error with
       * code 0.
       */
      public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
        {
        try
          {
          if(librarian.setActiveLibrary(p.getLibraryName()))
            {
            int revision = librarian.getCurrentRevision();
            // Includes the sender, so it gets confirmation through the same message as everyone
            // else.
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.setActiveLibrary(p.getLibraryName());
                client.notifyOfRevisionIfSupported(revision);
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }
              }
            }
          else
            protocol.sendError(0, "Unable to set active library to \"" + p.getLibraryName() + "\"");            
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }

      
      
      /**
       * This is the place to enact the creation of libraries.
       * 
       * 
       */
      public void libraryCreationPacket(LibrarianLibraryCreationPacket p)
        {
        try
          {
          // Only a true result is relayed, to every client including the sender, followed by the
          // new revision.
          if(librarian.createLibrary(p.getLibraryName()))
            {
            int revision = librarian.getCurrentRevision();
            // Each client has its own try, so one broken connection does not stop the relay.
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.createLibrary(p.getLibraryName());
                client.notifyOfRevisionIfSupported(revision);
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }
              }
            }
          else
            protocol.sendError(0, "Unable to create library \"" + p.getLibraryName() + "\"");
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }      
      
      
      
      /**
       * Having received a request to delete a library, I enact this here.
       * 
       */
      public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p)  
        {
        // Deletes the named library. On success every client, including the sender, gets the
        // deletion and the new revision; on failure only the sender gets an error with code 0.
        try
          {
          // TODO add check to make sure no one deletes either the current or the active library.
          if(librarian.deleteLibrary(p.getLibraryName()))
            {
            int revision = librarian.getCurrentRevision();
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.deleteLibrary(p.getLibraryName());
                client.notifyOfRevisionIfSupported(revision);
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }
              }
            }
          else
            protocol.sendError(0, "Unable to delete library \"" + p.getLibraryName() + "\"");
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }


      
      /**
       * This program does not support font restrictions or any concept associated
       * with them.  At this time it should never receive this packet.  If it does,
       * it won't put it on the rest of the network.  It may not even bother to
       * respond.
       */
      public void libraryFontRestrictionListPacket(LibrarianLibraryFontRestrictionListPacket p)
      {}

      /**
       * Ignored like the packet above: nothing is stored, relayed or answered.
       */
      public void libraryFontRestrictionListInsertionPacket(LibrarianLibraryFontRestrictionListInsertionPacket p)
      {}
      /**
       * Ignored; no reply is sent.
       */
      public void libraryFontRestrictionListDeletionPacket(LibrarianLibraryFontRestrictionListDeletionPacket p)
      {}
      /**
       * Ignored; no list is sent back.
       */
      public void libraryFontRestrictionListQueryPacket(LibrarianLibraryFontRestrictionListQueryPacket p)
      {}
      

      /**
       * Renames a library. On success every client is sent the original and new names, then the
       * revision; on failure only the sender gets an error.
       */
      public void renameLibraryPacket(LibrarianRenameLibraryPacket p)
        {
        try
          {
          // Original name first, then the new name, in both this call and the relay.
          if(librarian.renameLibrary(p.getOriginalName(), p.getNewName()))
            {
            int revision = librarian.getCurrentRevision();
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.renameLibrary(p.getOriginalName(),p.getNewName());
                client.notifyOfRevisionIfSupported(revision);
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }
              }
            }
          else
            protocol.sendError(0, "Unable to rename library \"" + p.getOriginalName() + "\" to \"" + p.getNewName());            
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }



      
      /**
       * Sets the read-only flag of a library and passes it on to all clients.
       */
      public void libraryReadOnlyFlagPacket(LibrarianLibraryReadOnlyFlagPacket p)
        {
        try
          {
          // The flag comes before the library name here, while sendReadOnly below takes the name
          // first.
          if(librarian.setLibraryReadOnly(p.readOnly(), p.getLibraryName()))
            {
            // Read only after a successful change, so clients are never told of a revision for a
            // refused change.
            int revision = librarian.getCurrentRevision();
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.sendReadOnly(p.getLibraryName(), p.readOnly());
                client.notifyOfRevisionIfSupported(revision);    
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }
              }
            }
          else
            protocol.sendError(0, "Unable to set read-only to " + p.readOnly());            
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }



      
      /**
       * Reports whether a library is read-only.
       */
      public void libraryReadOnlyFlagQueryPacket(LibrarianLibraryReadOnlyFlagQueryPacket p)
        {
        try
          {
          // Answers with the stored flag, using the same packet shape that relays a change.
          protocol.sendReadOnly(p.getLibraryName(), librarian.isLibraryReadOnly(p.getLibraryName()));
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }

      
      

      
      /**
       * Special effects.
       * 
       * 
       */
      public void specialEffectsEnabledPacket(LibrarianSpecialEffectsEnabledPacket p)
        {
        try
          {
          // On success every client receives the flag and the revision; the failure text names
          // only the requested value, not the library.
          if(librarian.setLibrarySpecialEffectsEnabled(p.specialEffectsEnabled(), p.getLibraryName()))
            {
            int revision = librarian.getCurrentRevision();
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.sendSpecialEffectsEnabled(p.getLibraryName(), p.specialEffectsEnabled());
                client.notifyOfRevisionIfSupported(revision);
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }              
              }
            }
          else
            protocol.sendError(0, "Unable to set special effects enabled to " + p.specialEffectsEnabled());            
          } 
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }
      
      
      
      /**
       * Special effects.
       * 
       * 
       */
      public void specialEffectsEnabledQueryPacket(LibrarianSpecialEffectsEnabledQueryPacket p)
        {
        try
          {
          // Replies to this connection only, with the current flag for the named library.
          protocol.sendSpecialEffectsEnabled(p.getLibraryName(), librarian.areSpecialEffectsEnabledForLibrary(p.getLibraryName()));
          }
        catch (IOException e)
          {
          try
            {
            protocol.sendError(0, e.toString());
            }
          catch(IOException e1)
            {
            }
          }
        }
      
      
      
      
      
      
      
      /**
       * Attaches one library as an auxiliary of another. The Librarian takes (attach, library)
       * while the relay to clients takes (library, attach), so each call's order must be kept as
       * is. On success every client gets the change and the revision.
       */
      public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket p)
        {
          String library = p.getLibraryName();
          String attach = p.getAttachLibraryName();
          try
            {
            // A false result sends only an error to the sender, naming both libraries.
            if(librarian.attachAuxiliaryLibrary(attach, library))
              {
              int revision = librarian.getCurrentRevision();
              for(LibrarianProtocol client: clients)
                {
                try
                  {
                  client.attachAuxiliaryLibrary(library, attach);
                  client.notifyOfRevisionIfSupported(revision);
                  }
                catch(Exception|Error ex)
                  {
                  Log.error(LOG_ID, ex);
                  }              
                }
              }
            else
              protocol.sendError(0, "Unable to attach " + attach + " as an auxiliary to " + library);            
            } 
          catch (IOException ex)
            {
            try
              {
              protocol.sendError(0, ex.toString());
              } 
            catch (IOException lolz)
              {
              }         
            }
        }

      
      /**
       * Reverse of auxiliaryLibraryAttachmentPacket, with the same split in argument order between
       * the Librarian call (detach, library) and the client relay (library, detach).
       */
      public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket p)
        {
        String library = p.getLibraryName();
        String attach = p.getDetachLibraryName();
        try
          {
          // Only a true result is relayed, followed by the revision.
          if(librarian.detachAuxiliaryLibrary(attach, library))
            {          
            int revision = librarian.getCurrentRevision();
            for(LibrarianProtocol client: clients)
              {
              try
                {
                client.detachAuxiliaryLibrary(library,attach);
                client.notifyOfRevisionIfSupported(revision);
                }
              catch(Exception|Error ex)
                {
                Log.error(LOG_ID, ex);
                }              
              }
            }
          else
            protocol.sendError(0, "Unable to detach " + attach + " as an auxiliary to " + library);            
          } 
        catch (IOException ex)
          {
          try
            {
            protocol.sendError(0, ex.toString());
            } 
          catch (IOException lolz)
            {
            }         
          }
              
        }
      
      
      /**
       * Replies to this connection only, with the auxiliary names the Librarian reports for the
       * library.
       */
      public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket p)
        {
        String library = p.getLibraryName();
        try
          {
          // Whatever array the Librarian returns is sent unchanged, labelled with the library
          // name.
          String[] list = librarian.getAuxiliaryLibraryList(library);
          protocol.sendAuxiliaryLibraryList(library, list);
          } 
        catch (IOException ex)
          {
          try
            {
            protocol.sendError(0, ex.toString());
            } 
          catch (IOException lolz)
            {
            }         
          }
        }
      
      /**
       * Received auxiliary lists are ignored.
       */
      public void auxiliaryLibraryListPacket(LibrarianAuxiliaryLibraryListPacket p)
        {        
        }      
      
      
      /**
       * Replies with the Librarian's library names; a failure is reported with code 0.
       */
      public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p)
        {
        try
          {
          protocol.sendLibraryList(librarian.getLibraryList());
          }
        catch (IOException ex)
          {
            try {
								protocol.sendError(0, ex.toString());
						} catch (IOException lolz) {
							// maybe we should do something?
						}
          }
        }	
      
      /**
       * Incoming library lists are ignored.
       */
      public void libraryListPacket(LibrarianLibraryListPacket p)
        {
        }
      
      /**
       * Incoming no-such-sequence notices are ignored.
       */
      public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
        }	
      
      /**
       * Error packets from clients are dropped.
       */
      public void errorPacket(LibrarianErrorPacket p)
        {
        // TODO publish this to a local listener.
        }
      
      
      
      // FIXME I'm unclear as to whether or not these have the necessary server side behavior at the moment.
      
      
      
      
      /**
       * Called when a new connection is opened.
       */
     public void librarianConnectionOpened()
       {
       // Join the list of broadcast clients.
       // This needs to be synchronized on the clients list.
       synchronized(clients)
         {
         // Adds this handler's protocol, so later changes from any connection reach it; the lock
         // matches the broadcast loops that lock on clients.
         clients.add(protocol);                
         }
       }
      
      
      /**
       * Called when the connection is closed; leaves the list of broadcast clients.
       */
      public void librarianConnectionClosed()
        {
        /**
         * This needs to be synchronized on the clients list.  I'm not particularly
         * happy about doing it.
         * 
         */
        synchronized(clients)
          {
          // Removes by equals; if the protocol was never added, the list is left unchanged.
          clients.remove(protocol);                
          }
        }

    }
}
