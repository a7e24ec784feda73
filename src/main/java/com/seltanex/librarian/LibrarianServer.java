/*
 * Serves one shared message library to network and in-process clients and keeps them all in step.
 * start builds a fixed pool of protocol workers, each tied to its own LibrarianThread handler, and
 * then listens for connections, which newConnection hands to a free worker. addLocalClient wires
 * an in-process client straight to a fresh handler. Each handler turns incoming packets into calls
 * on the single Librarian and replies only to its own protocol. When a change succeeds, the
 * handler pushes the change and the new revision number to the protocols in clients, a list that
 * handlers join when a connection opens and leave when it closes.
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
 * Registered with the connection manager as the listener in start, so every accepted network
 * connection arrives through newConnection.
 */
public class LibrarianServer implements ConnectionListener
{
    /**
     * Tag passed to every Log call in this class, so entries from this server can be told apart.
     */
    private static final String LOG_ID = "LIBRNSRVR";

    /**
     * The single Librarian shared by every handler created here. Each handler keeps the same
     * reference.
     */
    private final Librarian librarian;
    /**
     * Passed to each network LibrarianProtocol built in start.
     */
    private final byte[] networkPassword;
    /**
     * Protocols that receive change broadcasts. Entries are added by librarianConnectionOpened and
     * addLocalClient and removed by librarianConnectionClosed and removeLocalClient. Those paths,
     * and the item insertion and deletion broadcasts, lock on this list, so a client that joins
     * during one of those broadcasts cannot disturb the loop.
     */
    private final ArrayList<LibrarianProtocol> clients = new ArrayList<LibrarianProtocol>();
    private final DirectConnectionManager connectionManager;

    /**
     * Size of the worker pool. newConnection closes an incoming connection whenever the pool
     * reports no free thread.
     */
    private static final int THREAD_COUNT = 1;
    /**
     * Only assigned in start. If newConnection runs before start, this is null and the first call
     * on it throws NullPointerException.
     */
    private ThreadPool threadPool;


    /**
     * Only stores its arguments. No worker or listening socket exists until start is called.
     */
    public LibrarianServer( Librarian librarian, DirectConnectionManager cm, byte[] networkPassword ) throws IOException {
    	connectionManager = cm;
        this.librarian = librarian;
        this.networkPassword = networkPassword;
    }

    /**
     * Workers are created and started before listen is called, so a connection accepted right away
     * already has a pool slot to go to.
     */
    public void start() {


        threadPool = new ThreadPool( THREAD_COUNT );

        for ( int i = 0; i < THREAD_COUNT; i++ ) {
            // Each worker gets its own handler. The handler's protocol field is set later through
            // setProtocolHandler, and every reply the handler sends goes to that protocol.
            LibrarianThread t = new LibrarianThread(librarian);

            LibrarianProtocol p = new LibrarianProtocol( connectionManager, networkPassword, true, true, false, t );
            p.setVersionWaitTimeout( 500 );
            // The slot index goes into the name, giving LibrarianProtocol-0 for the only slot when
            // THREAD_COUNT is 1.
            p.setName( "LibrarianProtocol-" + i );
            // Puts the worker in slot i, where assignThread can later give it an accepted
            // connection.
            threadPool.setThread( i, p );
            p.start();
        }



        // A failure to listen is only printed. start still returns normally, and the workers keep
        // running with no network connection able to reach them.
        try {
			connectionManager.listen(this, 40401, false, null);
		} catch (IOException ex) {
			System.out.println( "LibrarianServer.start: unable to listen on server port! " + ex );
		}
    }


    /**
     * Called for each connection accepted on the port passed to listen. The connection is closed
     * on every path where no worker takes it: when none is free, or when assignThread throws.
     */
    public void newConnection( ConnectionManagerConnection c  ) {
        if ( threadPool.availableThreadCount() <= 0 ) {
            // Too many threads!! :-O
            c.close();
            return;
        }

        try {
            threadPool.assignThread( c );
        } catch ( IOException ex ) {
            System.out.println( "LibrarianServer.newConnection: Error! " + ex );
            c.close();
        }
    }


    /**
     * The caller's protocol is wrapped in a new server-side LocalLibrarianProtocol, and that
     * wrapper is what goes into clients. removeLocalClient later finds the wrapper through the
     * caller's sibling field.
     */
    public void addLocalClient( LocalLibrarianProtocol client ) {

        LocalLibrarianProtocol p = new LocalLibrarianProtocol( client, false );
        LibrarianThread lt = new LibrarianThread(librarian);
        // The new handler listens on the wrapper, so packets from the local client reach the
        // shared Librarian.
        p.addListener( lt );

        synchronized ( clients ) {
            clients.add( p );
        }
    }


    /**
     * Looks up the server-side wrapper through the caller's sibling reference. A client whose
     * wrapper is not in the list is ignored, because indexOf returns -1. The wrapper's own sibling
     * is cleared before it is removed.
     */
    public void removeLocalClient( LocalLibrarianProtocol client ) {
        synchronized ( clients ) {
            int i = clients.indexOf( client.sibling );
            if ( i != -1 ) {
                ((LocalLibrarianProtocol)clients.get( i )).sibling = null;
                clients.remove( i );
            }
        }
    }

    /**
     * Returns a fresh handler that is not yet in clients. It joins the list only when its protocol
     * calls librarianConnectionOpened.
     */
    public LibrarianThread getThread() {
        return new LibrarianThread(librarian);
    }

    /**
     * Per-protocol packet handler. Each instance replies only to the protocol it was given and
     * reports successful changes to the enclosing server's clients list. It is an inner class so
     * that it can reach that list.
     */
    public class LibrarianThread extends LibrarianPacketHandler
    {
        /**
         * Same Librarian as the enclosing server's, passed in through the constructor rather than
         * read from the outer field.
         */
        private final Librarian librarian;
        /**
         * Set by setProtocolHandler. Replies and the entry added to clients on open both use this
         * reference, so it must be set before any packet or connection event arrives. Otherwise
         * those calls fail with NullPointerException.
         */
        private LibrarianProtocol protocol;

        public LibrarianThread( Librarian librarian ) {
            this.librarian = librarian;
        }

        @Override
        public void setProtocolHandler( LibrarianProtocol p ) {
            protocol = p;
        }

        @Override
        public void itemInsertionPacket( LibrarianItemInsertionPacket p ) {
            try {
                Sequence item = p.getItem();

               // Validation uses the first display driver's board width and height and the
               // controller's font manager. It is skipped when there is no DisplayController.dc,
               // or when the item is not a Message whose data is a MultiString. Other sequences go
               // straight to storage.
               if(DisplayController.dc != null && item instanceof Message) {
                  MessageData md = ((Message)item).getData();
                  if(md instanceof MultiString) {
                     String error = ((MultiString)md).getError(DisplayController.dc.displayDrivers[0].boardWidth, DisplayController.dc.displayDrivers[0].boardHeight, DisplayController.dc.fontManager, DisplayController.dc.displayDrivers[0]);
                     // A non-null error rejects the item before the Librarian is touched. The
                     // sender gets error code 0 with the validation text. If that send fails, the
                     // stack trace is only printed.
                     if(error != null) {
                        Log.warn(LOG_ID, "Error defining a MULTI message: %s", error );
                        try {
                           protocol.sendError(0, error);
                        } catch (IOException ex) {
                           ex.printStackTrace();
                        }
                        return;
                     } else {
                        Log.info(LOG_ID, "Defined MULTI message: %s", ((MultiString)md).toString());
                     }
                  }
               }

                // Items are matched by title. Resending a message unchanged leaves new_definition
                // false, which skips the insert, the broadcast and the disk log but still sends an
                // acknowledgement.
                Sequence stored = librarian.getItem( item.getTitle() );
                boolean new_definition = (stored == null || !item.equals( stored ));

                if ( new_definition ) {
                    // A false return from insertItem means rejection. A title such as "NTCIP-1"
                    // gets the more specific reason about the dedicated library; any other title
                    // gets the generic text.
                    if ( !librarian.insertItem( item ) ) {
                        String error = "Unable to insert message.";
                        if ( item.getTitle().startsWith( "NTCIP-") )
                            error = "NTCIP messages may only be put in the \"NTCIP Messages\" library.";

                        try {
                            protocol.sendError( 0, error );
                        } catch (Exception | Error ex) {
                            Log.error(LOG_ID, ex);
                        }
                        Log.info(LOG_ID, "Librarian rejected message %s", p);

                        return;
                    }
                }

                // Read after the insert, so the value includes this change. It is read even when
                // nothing changed, but it is only sent out when new_definition is true.
                int revision = librarian.getCurrentRevision();
                // The empty library name matches the "" that itemDeletionPacket and
                // itemRequestPacket use for requests that name no library.
                protocol.acknowledgeInsertion( "", p.getItem().getTitle() );
                if ( new_definition ) {
                    // Every client gets the item and the revision, including the sender, because
                    // there is no sender check here. A failure on one client is logged and the
                    // loop goes on to the rest.
                    synchronized ( clients ) {
                        for ( LibrarianProtocol client : clients ) {
                            try {
                                client.sendItem( item );
                                client.notifyOfRevisionIfSupported( revision );
                            } catch (Exception | Error ex) {
                                Log.error(LOG_ID, ex);
                            }
                        }
                    }

                    DiskLog.log("Receieved message "+item.getTitle());
                }


            } catch ( IOException e ) {
                Log.error(LOG_ID, e);

                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {
                    Log.error(LOG_ID, ex);
                }
            }
        }

        @Override
        public void libraryItemInsertionPacket( LibrarianLibraryItemInsertionPacket p ) {
            try {
                String lib = p.getLibraryName();
                Sequence item = p.getItem();

                if(DisplayController.dc != null && item instanceof Message) {
                   MessageData md = ((Message)item).getData();
                   if(md instanceof MultiString) {
                      String error = ((MultiString)md).getError(DisplayController.dc.displayDrivers[0].boardWidth, DisplayController.dc.displayDrivers[0].boardHeight, DisplayController.dc.fontManager, DisplayController.dc.displayDrivers[0]);
                      if(error != null) {
                         Log.warn(LOG_ID, "Error defining a MULTI message in %s: %s", lib, error );
                         try {
                            protocol.sendError(0, error);
                         } catch (IOException ex) {
                            ex.printStackTrace();
                         }
                         return;
                      } else {
                         Log.info(LOG_ID, "Defined MULTI message in %s: %s", lib, ((MultiString)md).toString());
                      }
                   }
                }

                // Here the library name is passed to insertItem. A false return produces the same
                // reason selection as the default-scope path, with a library-specific generic
                // message.
                if ( !librarian.insertItem( item, lib ) ) {
                    String error = "Unable to insert message into library.";
                    if ( item.getTitle().startsWith( "NTCIP-") )
                        error = "NTCIP messages may only be put in the \"NTCIP Messages\" library.";

                    try {
                        protocol.sendError( 0, error );
                    } catch (Exception| Error ex) {
                         Log.error(LOG_ID, ex);
                    }
                    Log.info(LOG_ID, "Librarian rejected message %s", p);

                    return;
                }

                // Read after the insert, so clients learn the revision that includes this item.
                int revision = librarian.getCurrentRevision();

                protocol.acknowledgeInsertion( lib, item.getTitle() );

                // The sender is skipped for the item itself but, like every other client, receives
                // the new revision.
                synchronized ( clients ) {
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            if ( client != protocol )
                                client.sendLibraryItem( lib, item );
                            
                            client.notifyOfRevisionIfSupported( revision );
                        } catch ( IOException ex ) {
                        	Log.error(LOG_ID, ex);
                        }
                    }
                }
                DiskLog.log("Receieved message "+item.getTitle()+" in library "+lib);
            } catch ( IOException e ) {
            	Log.error(LOG_ID, e);
            	DiskLog.log("Error saving message: "+e);
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {
                	Log.error(LOG_ID, ex);
                }
            }
        }

        @Override
        public void itemRequestPacket( LibrarianItemRequestPacket p ) {
            try {
                String itemName = p.getItemName();
                if ( !itemName.equals( "" ) ) {
                    Sequence item = librarian.getItem( itemName );
                    if ( item != null )
                        protocol.sendItem( item );
                    else {
                    	Log.warn(LOG_ID, "No such sequence \""+itemName+"\"");
                        protocol.sendError( 1, "No such message \"" + itemName + "\"" );
                        protocol.noSuchSequence( "", itemName );
                    }
                } else
                	Log.warn(LOG_ID, "Get a request for an item with no name!");
            } catch ( IOException e ) {
                e.printStackTrace();
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {}
            }
        }

        @Override
        public void libraryItemRequestPacket( LibrarianLibraryItemRequestPacket p ) {
            String libraryName = p.getLibraryName();
            String itemName = p.getItemName();
            try {
                Sequence item = librarian.getItem( itemName, libraryName );
                if ( item != null )
                    protocol.sendLibraryItem( libraryName, item );
                else {
                    protocol.sendError( 1, "No such message \"" + itemName + "\" in library \"" + libraryName + "\"" );
                    protocol.noSuchSequence( libraryName, itemName );
                }
            } catch ( IOException e ) {
                e.printStackTrace();
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {}
            }
        }

        @Override
        public void itemListRequestPacket( LibrarianItemListRequestPacket p ) {
            try {
                protocol.sendItemList( librarian.getItemList() );
            } catch ( IOException e ) {
                e.printStackTrace();
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {}
            }
        }

        @Override
        public void libraryItemListRequestPacket( LibrarianLibraryItemListRequestPacket p ) {
            String library = p.getLibraryName();
            try {
                protocol.sendLibraryItemList( library, librarian.getItemList( library ) );
            } catch ( IOException e ) {
                e.printStackTrace();
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {}
            }
        }

        @Override
        public void itemListPacket( LibrarianItemListPacket p ) {
            try {
                protocol.sendItemList( librarian.getItemList() );
            } catch ( IOException e ) {
                e.printStackTrace();
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {}
            }
        }

        @Override
        public void libraryItemListPacket( LibrarianLibraryItemListPacket p ) {
            try {
                protocol.sendLibraryItemList( p.getLibraryName(), librarian.getItemList( p.getLibraryName() ) );
            } catch ( IOException e ) {
                e.printStackTrace();
                try {
                    protocol.sendError( 0, e.toString() );
                } catch ( IOException ex ) {}
            }
        }

        /**
         * Acknowledgements, errors and deletion acknowledgements are replies this server sends, so
         * when a client sends one in, no state changes and no answer goes back.
         */
        @Override
        public void insertionAcknowledgementPacket( LibrarianInsertionAcknowledgementPacket p ) {
            // Do nothing
        }

        @Override
        public void errorPacket( LibrarianErrorPacket p ) {
            // Do nothing
        }

        @Override
        public void deletionAcknowledgementPacket( LibrarianDeletionAcknowledgementPacket p ) {
            // Do nothing
        }

        @Override
        public void itemDeletionPacket( LibrarianItemDeletionPacket p ) {
            try {
                String name = p.getItemName();
                librarian.deleteItem( name );
                protocol.acknowledgeDeletion( "", name );
                int revision = librarian.getCurrentRevision();
                synchronized ( clients ) {
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            if ( client != protocol )
                                client.deleteItem( name );
                            
                            client.notifyOfRevisionIfSupported( revision );
                            
                        } catch ( IOException ex ) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void libraryItemDeletionPacket( LibrarianLibraryItemDeletionPacket p ) {
            String name = p.getItemName();
            String lib = p.getLibraryName();
            try {
                librarian.deleteItem( name, lib );
                protocol.acknowledgeDeletion( lib, name );
                int revision = librarian.getCurrentRevision();
                synchronized ( clients ) {
                    for ( LibrarianProtocol client : clients ) {
                        try {
                           if ( client != protocol )
                               client.deleteLibraryItem( lib, name );
                           client.notifyOfRevisionIfSupported( revision );
                           
                        } catch ( IOException ex ) {
                        	Log.error(LOG_ID, ex);
                        }
                    }
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void activeLibraryQueryPacket( LibrarianActiveLibraryQueryPacket p ) {
            try {
                protocol.setActiveLibrary( librarian.getActiveLibraryName() );
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }


        @Override
        public void activeLibraryPacket( LibrarianActiveLibraryPacket p ) {
            try {
                if ( librarian.setActiveLibrary( p.getLibraryName() ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.setActiveLibrary( p.getLibraryName() );
                            
                            client.notifyOfRevisionIfSupported( revision );
                            
                        } catch (Exception | Error ex) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to set active library to \"" + p.getLibraryName() + "\"" );
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }


        @Override
        public void libraryCreationPacket( LibrarianLibraryCreationPacket p ) {
            try {
                if ( librarian.createLibrary( p.getLibraryName() ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.createLibrary( p.getLibraryName() );
                            client.notifyOfRevisionIfSupported( revision );
                        } catch (Exception | Error ex) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to create library \"" + p.getLibraryName() + "\"" );
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }


        @Override
        public void libraryDeletionPacket( LibrarianLibraryDeletionPacket p ) {
            try {
                if ( librarian.deleteLibrary( p.getLibraryName() ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.deleteLibrary( p.getLibraryName() );
                            client.notifyOfRevisionIfSupported( revision );
                        } catch (Exception | Error ex) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to delete library \"" + p.getLibraryName() + "\"" );
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }


        @Override
        public void libraryFontRestrictionListPacket( LibrarianLibraryFontRestrictionListPacket p ) {
            // Do Nothing
        }

        @Override
        public void libraryFontRestrictionListInsertionPacket( LibrarianLibraryFontRestrictionListInsertionPacket p ) {
            // Do Nothing
        }

        @Override
        public void libraryFontRestrictionListDeletionPacket( LibrarianLibraryFontRestrictionListDeletionPacket p ) {
            // Do Nothing
        }

        /**
         * The four font-restriction handlers do nothing, so a client's font restriction query gets
         * no reply at all.
         */
        @Override
        public void libraryFontRestrictionListQueryPacket( LibrarianLibraryFontRestrictionListQueryPacket p ) {
            // Do Nothing
        }



        @Override
        public void renameLibraryPacket( LibrarianRenameLibraryPacket p ) {
            try {
                if ( librarian.renameLibrary( p.getOriginalName(), p. getNewName()) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.renameLibrary( p.getOriginalName(), p. getNewName());
                            
                            client.notifyOfRevisionIfSupported( revision );
                           
                        } catch ( Exception | Error ex ) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to rename library \"" + p.getOriginalName() + "\" to \"" + p. getNewName() );
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void libraryReadOnlyFlagPacket( LibrarianLibraryReadOnlyFlagPacket p ) {
            try {
                if ( librarian.setLibraryReadOnly( p.readOnly(), p.getLibraryName() ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.sendReadOnly( p.getLibraryName(), p.readOnly() );
                            client.notifyOfRevisionIfSupported(revision);
                        } catch ( Exception | Error ex ) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to set read-only to " + p.readOnly() );
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void libraryReadOnlyFlagQueryPacket( LibrarianLibraryReadOnlyFlagQueryPacket p ) {
            try {
                protocol.sendReadOnly( p.getLibraryName(), librarian.isLibraryReadOnly( p.getLibraryName() ) );
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void specialEffectsEnabledPacket( LibrarianSpecialEffectsEnabledPacket p ) {
            try {
                if ( librarian.setLibrarySpecialEffectsEnabled( p.specialEffectsEnabled(), p.getLibraryName() ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.sendSpecialEffectsEnabled( p.getLibraryName(), p.specialEffectsEnabled() );
                            client.notifyOfRevisionIfSupported( revision );
                        } catch ( Exception | Error ex ) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to set special effects enabled to " + p.specialEffectsEnabled() );
                }
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void specialEffectsEnabledQueryPacket( LibrarianSpecialEffectsEnabledQueryPacket p ) {
            try {
                protocol.sendSpecialEffectsEnabled( p.getLibraryName(), librarian.areSpecialEffectsEnabledForLibrary( p.getLibraryName() ) );
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }

        @Override
        public void auxiliaryLibraryAttachmentPacket( LibrarianAuxiliaryLibraryAttachmentPacket p ) {
            String library = p.getLibraryName();
            String attach = p.getAttachLibraryName();
            try {
                if ( librarian.attachAuxiliaryLibrary( attach, library ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.attachAuxiliaryLibrary( library, attach );
                            client.notifyOfRevisionIfSupported( revision );
                        } catch ( Exception | Error ex ) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to attach " + attach + " as an auxiliary to " + library );
                }
            } catch ( IOException ex ) {
                try { protocol.sendError( 0, ex.toString() );
                } catch( IOException ex2 ) {}
            }
        }

        @Override
        public void auxiliaryLibraryDetachmentPacket( LibrarianAuxiliaryLibraryDetachmentPacket p ) {
            String library = p.getLibraryName();
            String attach = p.getDetachLibraryName();
            try {
                if ( librarian.detachAuxiliaryLibrary( attach, library ) ) {
                    int revision = librarian.getCurrentRevision();
                    for ( LibrarianProtocol client : clients ) {
                        try {
                            client.detachAuxiliaryLibrary( library, attach );
                            client.notifyOfRevisionIfSupported( revision );
                        } catch ( Exception | Error ex ) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                } else {
                    protocol.sendError( 0, "Unable to detach " + attach + " as an auxiliary to " + library );
                }
            } catch ( IOException ex ) {
                try { protocol.sendError( 0, ex.toString() );
                } catch( IOException ex2 ) {}
            }
        }

        @Override
        public void auxiliaryLibraryListQueryPacket( LibrarianAuxiliaryLibraryListQueryPacket p ) {
            String library = p.getLibraryName();
            try {
                String[] list = librarian.getAuxiliaryLibraryList( library );
                protocol.sendAuxiliaryLibraryList( library, list );
            } catch ( IOException ex ) {
                try { protocol.sendError( 0, ex.toString() );
                } catch( IOException ex2 ) {}
            }
        }

        @Override
        public void auxiliaryLibraryListPacket( LibrarianAuxiliaryLibraryListPacket p ) {
            // Do nothing
        }

        @Override
        public void libraryListRequestPacket( LibrarianLibraryListRequestPacket p ) {
            try {
                protocol.sendLibraryList( librarian.getLibraryList() );
            } catch ( IOException e ) {
                try { protocol.sendError( 0, e.toString() );
                } catch( IOException ex ) {}
            }
        }


        @Override
        public void libraryListPacket( LibrarianLibraryListPacket p ) {
            // Do nothing
        }

        @Override
        public void noSuchSequencePacket( LibrarianNoSuchSequencePacket p ) {
            // Do nothing
        }

        @Override
        public void librarianConnectionOpened() {
            synchronized ( clients ) {
                clients.add( protocol );
            }
        }

        @Override
        public void librarianConnectionClosed() {
            synchronized ( clients ) {
                clients.remove( protocol );
            }
        }
    }
}
