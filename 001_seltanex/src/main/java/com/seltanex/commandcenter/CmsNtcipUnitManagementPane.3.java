package com.seltanex.commandcenter;

import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.ListConverter;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager
{

	private BufferJPanel previewPanel;
	private JLabel connectionStatusLabel;

	private String LOG_ID;

	private SolartechCommunicator communicator;

	private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
	private volatile String activeLibraryName = null;
	private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();

	private volatile boolean resetMessageLibrary = false;
	
	public boolean replacing = false;

	/**
	 * This renderer is used for the library item preview.
	 */
	private SequenceRenderer previewRenderer = null;
	
	private volatile long linkQualitySequenceRequestTime = 0;

	
    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");
    private volatile String progressLabel = null;
    private volatile int progressValue = -1;
	JTable messagesTable;
	private JTable graphicsTable;
	JLabel timeMessagesUpdated;
	JLabel timeGraphicsUpdated;
	
	private int resetProgress = 0;
	
    public static Comparator<String> MultiStringComparator = new Comparator<String>() {
        public int compare(String s, String s2) {
        	s = s.replace("NTCIP Library-", "");
        	s2 = s2.replace("NTCIP Library-", "");

        	// Orders entries by the text before the first ":::" once the "NTCIP Library-" prefix
        	// is removed. The comparison is lexical, so "10" sorts before "9". An entry without
        	// ":::" makes indexOf return -1 and substring throws.
        	return s.substring(0, s.indexOf(":::")).compareTo(s2.substring(0, s2.indexOf(":::")));
        }
    };
	
	
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{

		class ItemInsertionRunnable implements Runnable
		{
			Sequence seq;
			String seqTitle;
			public ItemInsertionRunnable(Sequence seq)
			{
				this.seq = seq;
				seqTitle = seq.getTitle();
			}

			@Override
			public void run()
			{
				String s = seq.getTitle();
				if (s != null && !s.equals("_blank") && !s.equals("Instant Message") && s.startsWith("NTCIP Library-"))
				{
					// The slot number follows the last '-' of the title.
					int slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
					// Holds the table's monitor so that other code locking the same table cannot
					// interleave with these model edits.
					synchronized (messagesTable)
					{
						rows:
						for (int row = 0; row < messagesTable.getModel().getRowCount(); row++)
						{
							for (int col = 0; col < messagesTable.getModel().getColumnCount(); col++)
							{
								String value = messagesTable.getModel().getValueAt(row, col).toString();
								// The regex also accepts decimals such as "3.5", but
								// Integer.parseInt then throws on them. Only whole-number cells
								// can match a slot.
								if (!seqTitle.equals("_blank") && value.matches("-?\\d+(\\.\\d+)?") && Integer.parseInt(value) == slot)
								{
									messagesTable.getModel().setValueAt(seq.getMessageText(), row, 1);
									messagesTable.getModel().setValueAt("ST Library", row, 2);
									messagesTable.getModel().setValueAt("1", row, 3);
									if (messagesTable.getSelectedRow() == row)
									{
										previewRenderer.setSequence(new NestedSequence(seq));
									}
									displayProgress(++progressValue);
									// Only the first cell matching the slot is updated, and the
									// scan then stops for all rows.
									break rows;
								}
							}
						}
					}
				}
				
				// A "_blank" reply measures how long the link took to answer.
				if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1)
				{
					long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
					// Maps the round-trip delay in milliseconds to a score clamped to 1..10. For
					// example, 2000 ms gives (10500-2000)/1000 = 8, anything over 9500 ms gives 1,
					// and anything under 500 ms gives 10.
					long quality = Math.max(1, Math.min(10, (10500 - delay) / 1000));
					connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
					// Setting -1 means a later "_blank" reply is ignored until a new request time
					// is stored, so each request is measured once.
					linkQualitySequenceRequestTime = -1;
					// This is a reference comparison, so progress advances only while the label
					// holds this exact constant.
					if (progressLabel == PROGRESS_INITIATING)
					{
						displayProgress(++progressValue);
					}
				}
			}
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			String library = p.getLibraryName();
			Sequence sequence = p.getItem();
			// The queued action is keyed by library and title, so handlers registered for this
			// item run on the Swing thread.
			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));

			
			// An insertion into the active library also triggers the acknowledgement handling, but
			// without changing the selection.
			if(library.equals(activeLibraryName))
			{
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
			}
		}
		
		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			SwingUtilities.invokeLater(new LibraryItemListRunnable(p));
		}
		
		final class LibraryItemListRunnable implements Runnable
		{
			private final LibrarianLibraryItemListPacket p;
			public LibraryItemListRunnable(LibrarianLibraryItemListPacket p)
			{
				super();
				this.p = p;
			}
			@Override
			public void run()
			{
				if(p.getLibraryName().equals("Graphics"))
				{
					if (graphicsTable!= null)
					{
						DefaultTableModel model = (DefaultTableModel) graphicsTable.getModel();
				        
						try {
							model.setRowCount(0);
						}
						catch(Exception e) {
							Log.error(LOG_ID, e);
						}
						
						
						// This sorts the list returned by the converter. The next line reads
						// p.getItems() again, so the loop only sees sorted order if that list
						// writes through to the packet's array.
						Collections.sort(ListConverter.ConvertString.fixedToList(p.getItems()), MultiStringComparator);
						
						Object [] o = p.getItems();
				
						
						for(int i = 0; i < o.length; ++i)
						{
							try {
								String seqName = o[i].toString();
								
								// Graphics entries use a four-colon separator, while message
								// entries use three. Entries without it are skipped, and entries
								// with fewer than four fields throw and are only printed.
								if(seqName.contains("::::")) {
									String [] temp = seqName.split("::::");
									model.addRow(new Object[] {temp[0], temp[1], temp[2], temp[3]});
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						
						long cacheUpdateTime = 0;
						
				        try {
				        	cacheUpdateTime = Long.parseLong(communicator.getConfigurationVariable("NTCIP Graphics Library Cache Update Time"));
				        } catch (NumberFormatException | IOException e) {
				        	Log.error(LOG_ID, e);
				        }
						
				        // Zero means the variable was missing or unreadable, so the current time
				        // is shown instead.
				        if(cacheUpdateTime == 0)
				        	cacheUpdateTime = System.currentTimeMillis();
						
						timeGraphicsUpdated.setText("Graphics list last updated: " + new Date(cacheUpdateTime));						
						
						
						clearProgress();
					}
					adjustColumnWidthsToBestFit(graphicsTable);
				}
			}
		}


		public void itemListPacket(LibrarianItemListPacket p)
		{
			// During a reset, this list packet is consumed to delete every item from "Working" and
			// reinsert the defaults instead of refreshing the table. The flag is cleared only
			// after the defaults are queued.
			if (resetMessageLibrary)
			{
                displayProgress(++resetProgress);
                
                Object [] o = p.getItems();

                for(int i = 0; i < o.length; i++)
                {
                    try {
                       // A failed delete alerts the user and continues with the rest, so the
                       // progress count advances only for successful deletes.
                       communicator.deleteMessage("Working", o[i].toString());

                       displayProgress(++resetProgress);     
                    
                    } catch (Exception ex) {
                        alert(TR.get("Unable to delete message") + " \"" + o[i] + "\": " + ex);
                    }
                }
                
                insertDefaultMessages();
                
                resetMessageLibrary = false;
                
				return;
			}
			else {
				// This runs on the packet thread before the table rebuild is queued for the Swing
				// thread.
				displayProgress(++progressValue);
				SwingUtilities.invokeLater(new ItemListRunnable(p));
			}

		}
		
		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;
			public ItemListRunnable(LibrarianItemListPacket p)
			{
				super();
				this.p = p;
			}

			@Override
			public void run()
			{
				if (messagesTable != null)
				{
					DefaultTableModel model = (DefaultTableModel) messagesTable.getModel();
			        
					try {
						model.setRowCount(0);
					}
					catch(Exception e) {
						Log.error(LOG_ID, e);
					}
					
					Collections.sort(ListConverter.ConvertString.fixedToList(p.getItems()), MultiStringComparator);
					
					Object [] o = p.getItems();
			
					
					for(int i = 0; i < o.length; ++i)
					{
						if(o[i].toString().contains(":::")) {
							String [] temp = o[i].toString().split(":::");
							// Blank message text is shown as "(empty)", the same marker a deletion
							// writes into column 1.
							if(temp[1].isEmpty())
								temp[1] = "(empty)";
							model.addRow(new Object[] {temp[0], temp[1], temp[2], temp[3]});
						}
					}	
					
					long cacheUpdateTime = 0;
					
			        try {
			        	cacheUpdateTime = Long.parseLong(communicator.getConfigurationVariable("NTCIP Library Cache Update Time"));
			        } catch (NumberFormatException | IOException e) {
			        	Log.error(LOG_ID, e);
			        }
					
			        if(cacheUpdateTime == 0)
			        	cacheUpdateTime = System.currentTimeMillis();
					
					timeMessagesUpdated.setText("Library list last updated: " + new Date(cacheUpdateTime));						
					
					clearProgress();
				}
				adjustColumnWidthsToBestFit(messagesTable);
			}
		}
        

		

		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			String libraryName = p.getLibraryName();
			String title = p.getTitle();
			// A null or empty library name is treated as the active library. Queued insertion
			// actions for the title run on this packet thread, not the Swing thread.
			if (libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName))
			{
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));
				if (insertionActions.hasActions())
				{
					insertionActions.runQueue(title);
				}
			}
		}
		
		/**
		 * Run this on the GUI thread after inserting a new item.
		 */
		final class InsertionAcknowledgementRunnable implements Runnable
		{
			String title;
			boolean selectAfterInsert;
			public InsertionAcknowledgementRunnable(String title)
			{
				this.title = title;
				selectAfterInsert = true;
			}
			public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert)
			{
				this.title = title;
				this.selectAfterInsert = selectAfterInsert;
			}
			
			@Override
			public void run()
			{
				// The "_blank" item is only a link-quality probe and never appears as a table row.
				if ("_blank".equals(title)) return;
				
				int index = -1;
				for (int i= 0 ; i < messagesTable.getRowCount(); i++)
				{
					// Matches against column 1, which holds message text, so the first row whose
					// text equals the title is selected.
					if(title.equals(messagesTable.getValueAt(i, 1)))
					{
						index = i;
						break;
					}
					
				}
				
				if (selectAfterInsert && index != -1)
				{
					messagesTable.setRowSelectionInterval(index, index);
				}
			}
		}


		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			alert(TR.get("Error accessing the unit's library: ") + p.getError());
			clearProgress();
		}

		
		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			// This touches Swing components off the event thread and assumes a row is still
			// selected. getSelectedRow() returns -1 when nothing is selected.
			displayProgress(++progressValue);
			previewRenderer.setRender(false);
			previewPanel.clearBoard();
			
			messagesTable.getModel().setValueAt("(empty)", messagesTable.getSelectedRow(), 1);
			messagesTable.getModel().setValueAt("", messagesTable.getSelectedRow(), 2);
			messagesTable.getModel().setValueAt("1", messagesTable.getSelectedRow(), 3);
			
			String slot = messagesTable.getValueAt(messagesTable.getSelectedRow(), 0).toString();
			
			// The replacing flag is reset only inside this branch, so once it is set it stays true
			// here.
			if(!replacing) {
				info("The message in slot " + slot + " has been removed from the sign.");
				replacing = false;
			}
		}

		
		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{
			p.getItemName();
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
				}
			});
		}

		
		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
		{
			String al = p.getLibraryName();
			// The list is re-requested only when the active library changes after one is already
			// known. The first packet only records the name.
			if (activeLibraryName != null && !activeLibraryName.equals(al))
			{
				try {
					timeMessagesUpdated.setText("Library list last updated: (updating, please wait)");
					timeGraphicsUpdated.setText("Library list last updated: (updating, please wait)");
					communicator.requestLibraryList("Working");
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:") + " " + ex);
				}
			}
			// This is stored even when the request above fails, so later insertions compare
			// against the new name.
			activeLibraryName = al;
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			Log.info(LOG_ID, "Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
		}

	}
	
	SequenceRenderer graphicPreviewRenderer = null;
}
