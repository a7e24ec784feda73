/*
 * Asks the user which libraries named in a librarian list packet to import, then requests each
 * chosen library's item list through the librarian protocol. The number chosen is first added to a
 * shared counter under its lock, and a request that throws is logged and alerted while the loop
 * goes on. A null selection instead detaches the outer handler's listener from the librarian.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;

class LibraryImportTask implements Runnable
  {
     final LegacyLibraryImportHandler outer;
     
     private final LibrarianLibraryListPacket packet;
     /**
      * One-element array used as a mutable counter shared with other code, guarded by locking on
      * the array itself.
      */
     private final int[] todoCount;
     private final LibrarianProtocol librarian;
     
     LibraryImportTask(LegacyLibraryImportHandler outer, LibrarianLibraryListPacket packet, int[] todoCount, LibrarianProtocol librarian)
       {
          this.outer = outer;
          this.packet = packet;
          this.todoCount = todoCount;
          this.librarian = librarian;
       }

     @Override
     public void run()
       {                  
          ListSelectionDialog d = new ListSelectionDialog();
          String[] libraries_to_import = d.getSelection("Please select which of the libraries you would like to import.", "Import", packet.getLibraries());
          if (libraries_to_import != null)
            {
               synchronized(todoCount)
                 {
                    // The count rises before any request is sent, so choosing 3 libraries adds 3
                    // even if some requests then fail.
                    todoCount[0]+=libraries_to_import.length;
                 }
               for (String l : libraries_to_import)
                 {
                    try
                      {
                         librarian.requestLibraryItemList(l);
                      } 
                    catch (Exception ex)
                      {
                         Log.error("CC3000", ex);
                         CommandCenter.alert("Unable to import library \""+l+"\": "+ex);
                      }  
                 }
            }  
          else
            {
               // No libraries are requested, so the outer handler's listener is removed here.
               librarian.removeListener(outer.handler);
            }
       } 
  }
