package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher,
	OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
    public LibrarianProtocol      			librarian;
    private SchedulerProtocol 			    scheduler;

    
    private JList       					activeLibraryList;
    private DefaultListModel		    	activeLibraryListModel;

    private SequenceRenderer                sequenceRenderer = null;
    private SequenceRenderer		        previewRenderer = null;
    
    private Map<String,Sequence>    activeLibrarySequences;
    private final ArrayList<String> quickPicks = new ArrayList<String>();
    
    private final Vector<Schedule> 			timeBasedSchedules = new Vector<Schedule>();
    private final Vector<Schedule> 			dataBasedSchedules = new Vector<Schedule>();
    
    private JLabel defaultSequenceLabel;
    private JLabel connectionStatusLabel;
    
    private volatile String progressLabel = null;
    private volatile int progressValue = -1;
    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");
    
    private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();
    private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();
    // Actions to run when library items change, so our copies of the objects stay in sync.
    private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
    
    private volatile long linkQualitySequenceRequestTime = 0;
    
    private String defaultSequence = "";
    private String overrideMessage = "";
        
	private volatile String activeLibraryName = null;
    
    // Reset to default stuff
    private boolean resetInProgress = false;
    private int resetProgress = 0;
    private volatile boolean resetSchedules = false;    
    private volatile boolean resetMessageLibrary = false;
    private volatile boolean resetQuickPicks = false;
    
    ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<SchedulerInformationPacket>();

    private class MySchedulerPacketHandler extends com.seltanex.protocols.scheduler.SchedulerPacketHandler
    {
        @Override
        public void setProtocolHandler(SchedulerProtocol protocol)
        {
        }
        
        /**
         * Each schedule goes into exactly one list, decided by isDataDriven; cancellationPacket
         * uses the same test to choose the list it removes from.
         */
        private void addSchedule(Schedule s)
        {
            if (s.isDataDriven())
            {
                dataBasedSchedules.add(s);
            }
            else
            {
                timeBasedSchedules.add(s);
            }
        }
        
        @Override
        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());

            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());

            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void recurrentPacket(SchedulerRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        @Override
        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
            addSchedule(p.getSchedule());

            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            addSchedule(p.getSchedule());

            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void cancellationPacket(SchedulerCancellationPacket p)
        {
            Schedule s = p.getCanceledSchedule();
            // Removal relies on Schedule equality, since the canceled schedule is a different
            // object from the one that was stored.
            if (s.isDataDriven())
            {
                dataBasedSchedules.remove(s);
                setEventScheduleEditor();
            }
            else
            {
                timeBasedSchedules.remove(s);
                setTimeBasedScheduleEditor();
                setScheduleCalendar();
            }
            
            // During a reset each cancellation acknowledgement advances the reset bar instead of
            // the initial-load bar.
            if (resetInProgress)
            {   
                // Just cross the cancellations off the progress bar list
                displayProgress(++resetProgress);
            }
        }


        @Override
        public void informationPacket(SchedulerInformationPacket p)
        {
            SchedulerPacket[] packets = p.getSchedulerPackets();
            
            if (resetSchedules)
            {   
            	displayProgress(++resetProgress); // increment progress bar
            	
                for (int i=0; i < packets.length; i++)
                {
                	try
                	{
                		// Cancellation failures are reported one by one and the loop goes on, so
                		// one bad schedule does not stop the rest from being cancelled.
                		scheduler.cancelSchedule(packets[i].getSchedule());
                	}
                	catch (IOException ex)
                	{
                		alert(TR.get("Unable to delete schedule: ") + ex);
                	}
                	
                	displayProgress(++resetProgress); // increment progress bar
                }

                // Schedule all the default schedules and set the resetSchedules flag back to false
                insertDefaultSchedules();
                // The flag is cleared only after the defaults are queued, so an information packet
                // arriving in between is still handled as part of the reset.
                resetSchedules = false;
                return;
            }   
            
            displayProgress(++progressValue);
            
            // An information packet holds the full schedule set, so both lists are rebuilt from
            // scratch; appending would duplicate schedules that were already known.
            timeBasedSchedules.clear();
            dataBasedSchedules.clear();
            
            for (int i=0; i < packets.length; i++)
            {
                Schedule s = packets[i].getSchedule();
                addSchedule(s);
            }
            
            // Actions waiting for the first schedule listing run only after both lists are filled.
            schedulerInformationPacketQueue.runQueue();
            
        }


        @Override
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
            alert(TR.get("Schedule not created: ")+p.getReason());
            
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }


        @Override
        public void sequencePacket(SchedulerSequencePacket p)
        {
        	// Don't do the progress display if we're in RESET!
        	if (!resetInProgress) displayProgress(++progressValue);
            
            defaultSequence = p.getSequenceTitle();
            
            defaultSequenceLabel.setText(TR.get("Default Message: ") + p.getSequenceTitle());
        }


        @Override
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
        {
            if (resetInProgress) displayProgress(++resetProgress);
         	else displayProgress(++progressValue);

            overrideMessage = p.getSequenceTitle();
            Log.info("CMS", "overrideSequencePacket: override message == " + overrideMessage);
            setSignStatusLabel();
        }

    }
  
  
    

    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		@Override
		@SuppressWarnings("synthetic-access")
		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			Sequence seq = p.getItem();
            String seqTitle = seq.getTitle();
			// The map is updated on the protocol thread before the Swing work is queued, so code
			// that looks a title up in it sees the new sequence even before the list refreshes.
			activeLibrarySequences.put(seqTitle, seq);

	        SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
			// false keeps an insertion pushed from the unit from moving the user's selection;
			// acknowledgements of the user's own inserts use the one-argument form, which selects.
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));

			// run the actions waiting for this item
			itemInsertionQueue.runQueue(seqTitle);
		}

		class ItemInsertionRunnable implements Runnable {
		       Sequence seq;
		       String seqTitle;
		       
		       public ItemInsertionRunnable(Sequence seq) {
		           this.seq = seq;
		           this.seqTitle = seq.getTitle();
		       }
	            
			@Override
			public void run() {
	            if (seqTitle.equals(activeLibraryList.getSelectedValue()))
	            {   
	                // update the preview renderer
	                Sequence old = previewRenderer.getSequence();
	                
	                // The preview is only replaced when the content differs. The old sequence is
	                // disposed after rendering stops, so the renderer never draws a disposed
	                // sequence.
	                if (!seq.equals(old))   // if sequence has changed, reset preview
	                {
                        previewRenderer.setRender(false);
	                    if (old != null) old.dispose();
                        previewRenderer.setSequence(new NestedSequence(seq));
	                }
                    
                    // see if we're updating the progress bar
			        if (!resetInProgress) displayProgress(++progressValue);
	            }

	            // The round trip time of the "_blank" request gives the link quality shown as text.
	            if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1) {
	            	long delay = System.currentTimeMillis()-linkQualitySequenceRequestTime;
	            	// Link quality maps round-trip delay onto 1..10: (10500-delay)/1000 in whole
	            	// seconds, so 500 ms gives 10, 3500 ms gives 7, and 9600 ms or more gives 1.
	            	// Negative results from long delays are clamped up to 1.
	            	long quality = Math.max(1, Math.min(10, (10500-delay)/1000));
                    connectionStatusLabel.setText(" " + TR.get("Link Quality: ")+quality+" ");
	            	// Setting -1 marks the measurement as used, so later "_blank" insertions don't
	            	// overwrite the label with a delay measured from a stale start time.
	            	linkQualitySequenceRequestTime = -1;
	            	// This is a reference comparison, not equals: only the exact constant string
	            	// counts, so the initial-load step is bumped once, while that label is
	            	// showing.
	            	if (progressLabel == PROGRESS_INITIATING) {
	            		displayProgress(++progressValue);
	            	}
	            }
	            
	            // The live renderer is reloaded only when the title matches but the content
	            // changed, so receiving an identical copy does not restart playback.
	            if (seqTitle.equals(sequenceRenderer.getSequence().getTitle())
	            		&& !seq.equals(sequenceRenderer.getSequence()))
	            {
	            	sequenceRenderer.reloadSequence(new NestedSequence(seq));
	            }
			}
		}
		
		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			String library = p.getLibraryName();
			Sequence sequence = p.getItem();
			
			// Item actions are keyed by library and title and receive the new sequence on the
			// Swing thread, which keeps waiting holders' copies current.
			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));
			
			if (library.equals(activeLibraryName)) {
				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
			}
			
 			if ("QuickPicks".equals(library)) {
 				if (!quickPicks.contains(sequence.getTitle()))
 					quickPicks.add(sequence.getTitle());
 			}
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p)
		{
			//ignore this
		}
		
		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			//ignore this
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p)
		{
			//ignore this
		}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			//ignore this
		}
		
		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// During a reset the item listing is used to delete every message, then the defaults
			// are inserted. Each deletion is tried separately, and a failure raises an alert but
			// does not end the loop.
			if (resetMessageLibrary)
			{	
				displayProgress(++resetProgress); // increment progress bar
			       
				String[] items = p.getItems();
		        for (int i=0; i<items.length; i++)
		        {
		        	try
		        	{
			        	librarian.deleteItem(items[i]);
			        	displayProgress(++resetProgress);
		        	}
		        	catch (Exception ex)
		        	{
		        		alert(TR.get("Unable to delete message") +" \""+items[i]+"\": "+ex);
		        	}
		        } 		        
		        
				insertDefaultMessages();           

				// Cleared after the defaults are inserted, so the list refresh below is skipped
				// for this packet; the acknowledgement packets that follow rebuild the list.
				resetMessageLibrary = false;
				return;
			}	
 
			// increment progress meter
			displayProgress(++progressValue);
			
			SwingUtilities.invokeLater(new ItemListRunnable(p));
		}

		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;

			public ItemListRunnable(LibrarianItemListPacket p)
            {
		        this.p = p;
		    }

			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
			{
				String[] sequences = p.getItems();
				activeLibraryListModel.clear();
				// Two extra slots leave room for acknowledgements that insert titles before the
				// next full listing.
				activeLibraryListModel.ensureCapacity(sequences.length+2);

				// The array is sorted in place with the same case-insensitive order that
				// InsertionAcknowledgementRunnable uses for its insertion point.
				Arrays.sort(sequences,String.CASE_INSENSITIVE_ORDER);
				
				for(int i=0; i< sequences.length; i++)
				{
					activeLibraryListModel.addElement(sequences[i]);
				}
				
                CmsUnitManagementPane.this.revalidate();
			}
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			String libraryName = p.getLibraryName();
			String[] items = p.getItems();
			
			// QuickPicks entries are merged without duplicates, and only when the packet names
			// that library; listings for other libraries are ignored here.
			if ("QuickPicks".equals(libraryName)) {
				for (String item:items) {
					if (!quickPicks.contains(item)) quickPicks.add(item);
				}
				
				// Reset only deletes the QuickPicks entries; nothing is reinserted here, and
				// resetQuickPicks is not cleared in this handler.
				if (resetQuickPicks)
				{
					displayProgress(++resetProgress); // increment progress bar
					
					for (String item:items)
					{
						try
						{
							librarian.deleteLibraryItem("QuickPicks", item);
							displayProgress(++resetProgress);
						}
						catch (IOException ex)
						{
							alert(TR.get("Unable to delete message") +" \""+item+"\": "+ex);
						}
					}
				}
				
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
		    String libraryName = p.getLibraryName();
		    String title = p.getTitle();

		    // increment progress bar for reset
		    if (resetInProgress) 
		    {
		        displayProgress(++resetProgress); 
		    }

		    // A null or empty library name stands for the active library, the same as an explicit
		    // match.
		    if (libraryName==null
		            || "".equals(libraryName)
		            || libraryName.equals(activeLibraryName))
		    {
		        if (! resetInProgress) {
		            displayProgress(++progressValue);
		        }
		        
		        SwingUtilities.invokeLater(
		                new InsertionAcknowledgementRunnable(title));
		        
		        // If there are actions waiting to be run for this sequence then
		        // we launch them. If there aren't any, then we request the item.
		        if (insertionActions.hasActions()) {
		            insertionActions.runQueue(title);
		        }
		        else {
		            try {
		            	librarian.requestItem(title);
		            } catch (IOException ex) {
		                ex.printStackTrace();
		            }
		        }
		    }
		    if ("QuickPicks".equals(libraryName)) {
 				if (!quickPicks.contains(title)) quickPicks.add(title);
		    }
		}

		final class InsertionAcknowledgementRunnable implements Runnable
		{
			String title;
			boolean selectAfterInsert;

			public InsertionAcknowledgementRunnable(String title)
            {
		        this.title = title;
                this.selectAfterInsert = true;
		    }
			
			public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert)
            {
		        this.title = title;
                this.selectAfterInsert = selectAfterInsert;
		    }

			@Override
			public void run()
			{
				// The "_blank" sequence is only used to measure link quality and is never shown in
				// the library list.
				if ("_blank".equals(title)) return;
				
				int index = 0;
				
				// The list is kept in case-insensitive order, matching the sort in
				// ItemListRunnable. The scan stops at the first element that sorts after the
				// title, so index is the insertion point after any equal entries.
				while((index<activeLibraryListModel.size())
				      &&(title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index).toString()) >= 0))
				{
					index++;
				}
				
				if (index > 0)
				{
					// Entries that differ only in case count as duplicates, so a title already
					// present in any casing is not added again.
					if (title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index-1).toString()) != 0)
					{
						activeLibraryListModel.add(index,title);
					}
				}
				else
				{
					activeLibraryListModel.add(index,title);
				}
				
	            if (selectAfterInsert) activeLibraryList.setSelectedValue(title, true);
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			alert(TR.get("Error accessing the unit's library: ")+p.getError());
			System.out.println("Librarian Protocol Error: "+p.getError());
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			final String libraryName = p.getLibrary();
			final String title = p.getTitle();
			
			// increment progress bar for reset
			if (resetInProgress) displayProgress(++resetProgress);
			
			if ("QuickPicks".equals(libraryName)) {
 				// QuickPicks removal happens before the active-library check, so it applies even
 				// when QuickPicks is not the active library.
 				quickPicks.remove(title);
		    }
			
			// As with insertions, a null or empty library name counts as the active library.
			if ((libraryName==null)
			     ||("".equals(libraryName))
			     ||(libraryName.equals(activeLibraryName)))
			{
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						activeLibraryListModel.removeElement(title);
				        if (!resetInProgress) displayProgress(++progressValue);
					}
				});
			}
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{			
			final String item = p.getItemName();
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					activeLibraryListModel.removeElement(item);
				}
			});
		}
		
		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			String libraryName = p.getLibraryName();
			final String title = p.getItemName();

			if ("QuickPicks".equals(libraryName)) {
 				quickPicks.remove(title);
		    }
		}
	}
}
