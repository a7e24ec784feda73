/*
 * Imports libraries from a legacy on-disk librarian into the command center, driven by replies on
 * a librarian connection. The library list reply asks the user which libraries to take and
 * requests each one's item list; each item list reply requests its items; each item reply is
 * forwarded through the command center's own librarian connection. A one-element counter shared
 * with the creator tracks outstanding replies, and at zero a marker file is written and the user
 * is told the import is done.
 */
package com.seltanex.cc3000;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.ListSelectionDialog;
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

class LegacyLibraryImportHandler extends LibrarianPacketHandler {
	
	LegacyLibraryImportHandler(int[] todoCount, LibrarianProtocol protocol) {
		this.todoCount = todoCount;
		this.librarian = protocol;
	}

	/**
	 * Lets the anonymous Runnable below remove this handler, where this would refer to the
	 * Runnable.
	 */
	LibrarianPacketHandler handler = this;
	
	/**
	 * Array cell used both as the shared pending-reply count and as the lock for every change to
	 * it.
	 */
	private final int[] todoCount;
	
	private final LibrarianProtocol librarian;
	
	@Override
	public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
		try {
			Sequence item = p.getItem();
			String library = p.getLibraryName();
			Log.info("CC3000", "importing %s:%s from legacy on-disk library.", library, item.getTitle());
			ControlCenter.controlCenter.solarnetLibrarianProtocol.sendItem(item);
		} catch (IOException ex) {
			Log.error("CC3000", ex);
			ControlCenter.alert("Unable to import message \"" + p.getItem().getTitle() + "\"");
		} finally {
			// Decremented in finally so a failed item still counts as handled and the import can
			// still finish.
			synchronized (todoCount) {
				todoCount[0]--;
				if (todoCount[0] == 0) {
					Log.info("CC3000", "Legacy on-disk library import complete.");
					try {
						FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
					} catch (Exception ex) {
						Log.error("CC3000", ex);
					}
					ControlCenter.info("Import complete.");
				}
			}
		}
	}

	@Override
	public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
		String library_name = p.getLibraryName();
		try {
			String[] items = p.getItems();
			
			synchronized (todoCount) {
				// One pending library list is swapped for its items. A library with no items drops
				// the count without going through the item path, so completion is checked here too
				// in case it was the last thing pending.
				todoCount[0]--;
				// Example: with two libraries chosen the count starts at 2; a list of 3 items
				// makes it 4, an empty list then makes it 3, and the three item replies bring it
				// to 0.
				todoCount[0] += items.length;
				if (todoCount[0] == 0) {
					Log.info("CC3000", "Legacy on-disk library import complete.");
					try {
						FileUtils.writeFile(new File("imported_library_into_command_center.txt"), Long.toString(System.currentTimeMillis()));
					} catch (Exception ex) {
						Log.error("CC3000", ex);
					}
					ControlCenter.info("Import complete.");
				}
			}

			for (String itemName : items) {
				librarian.requestLibraryItem(library_name, itemName);
			}				
		} catch (Exception ex) {
			Log.error("CC3000", ex);
			ControlCenter.alert("Error while importing library \"" + library_name + "\": " + ex.toString());
		}
	}

	@Override
	public void libraryListPacket(LibrarianLibraryListPacket p) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ListSelectionDialog dialog = new ListSelectionDialog();
				String[] librariesToImport = dialog.getSelection("Please select which of the libraries you would like to import.", "Import", p.getLibraries());
				
				if (librariesToImport != null) {
					// The count is raised for all chosen libraries before any request goes out, so
					// an early reply cannot drop it to zero while others are still unrequested.
					synchronized (todoCount) {
						todoCount[0] += librariesToImport.length;
					}
					
					for (String libraryName : librariesToImport) {
						try {
							librarian.requestLibraryItemList(libraryName);
						} catch (Exception ex) {
							Log.error("CC3000", ex);
							ControlCenter.alert("Unable to import library \"" + libraryName + "\": " + ex);
						}
					}
				} else {
					// A cancelled selection imports nothing, so the handler stops listening for
					// further replies.
					librarian.removeListener(handler);
				}
			}
		});
	}	
}
