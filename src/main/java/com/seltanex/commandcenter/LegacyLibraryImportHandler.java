package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

class LegacyLibraryImportHandler extends LibrarianPacketHandler
  {
     
     LegacyLibraryImportHandler(int[] todo_count, LibrarianProtocol protocol)
       {
          super();
          this.todoCount = todo_count;
          this.librarian = protocol;
       }
     
     
     LibrarianPacketHandler handler = this;
     
     
     /**
      * A single-element array, so the count can be shared with the task and changed by reference;
      * every update locks on the array itself.
      */
     private final int [] todoCount;
     private final LibrarianProtocol librarian;
     
     
     @Override
     public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
       {
          try
            {
               Sequence item = p.getItem();
               String library = p.getLibraryName();
               Log.info("CC3000", "importing %s:%s from legacy on-disk library.", library, item.getTitle());
               CommandCenter.controlCenter.solarnetLibrarianProtocol.sendItem(item);          
            } 
          catch (IOException ex)
            {
               Log.error("CC3000", ex);
               CommandCenter.alert("Unable to import message \""+p.getItem().getTitle()+ "\"");
            }
          finally
            {
               // Runs in finally so that a failed send still counts as done and the import can
               // still finish.
               synchronized (todoCount)
                 {
                    todoCount[0]--;
                    if (todoCount[0] == 0)
                      {
                         Log.info("CC3000", "Legacy on-disk library import complete.");
                         try
                           {
                              FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
                           } 
                         catch (Exception ex)
                           {
                              Log.error("CC3000", ex);
                           }
                         CommandCenter.info("Import complete.");
                      }  
                 }
            }
       }
     
     
     @Override
     public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
       {
          String library_name = p.getLibraryName();
          try
            {
               String [] items = p.getItems();
               synchronized (todoCount)
                 {
                    // Replaces the one pending unit for this list with one unit per item: a count
                    // of 2 with a three-item library becomes 2-1+3=4. An empty library only
                    // decrements, which is why completion is also checked here.
                    todoCount[0]--;
                    todoCount[0] += items.length;
                    if (todoCount[0] == 0)
                      {
                         Log.info("CC3000", "Legacy on-disk library import complete.");
                         try
                           {
                              FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
                           } 
                         catch (Exception ex)
                           {
                              Log.error("CC3000", ex);
                           }
                         CommandCenter.info("Import complete.");
                      }  
                 }
               // The requests go out only after the count has been raised, so replies to them
               // cannot bring it to zero too early.
               for (String item : items)
                 {
                    librarian.requestLibraryItem(library_name, item);
                 }
            }
          catch (Exception ex)
            {
               Log.error("CC3000", ex);
               CommandCenter.alert("Error while importing library \""+library_name+"\": "+ex.toString());
            }
       }
   
     
     @Override
     public void libraryListPacket(LibrarianLibraryListPacket p)
       {
          SwingUtilities.invokeLater(new LibraryImportTask(this, p, todoCount, librarian));
       }
  }
