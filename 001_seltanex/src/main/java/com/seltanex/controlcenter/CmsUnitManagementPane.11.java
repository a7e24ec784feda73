package com.seltanex.controlcenter;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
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
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.WaitLock;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	public  LibrarianProtocol   librarian;
	private SchedulerProtocol   scheduler;
	
    private JList<String>                 activeLibraryList;
    private DefaultListModel<String>      activeLibraryListModel;
    private String                        currentSequence = "";
    
    private BufferJPanel                  boardDisplayPanel = null;
    private SequenceRenderer              sequenceRenderer  = null;
    private SequenceRenderer              previewRenderer   = null;
    
    private Map<String,Sequence>          activeLibrarySequences;

    private final ArrayList<String> quickPicks = new ArrayList<>();

    private final Vector<Schedule> timeBasedSchedules = new Vector<>();
    private final Vector<Schedule> dataBasedSchedules = new Vector<>();

    private JLabel  statusLabel;
    private JLabel  defaultSequenceLabel;
    private JLabel  connectionStatusLabel;
    private JButton clearOverrideButton;
    
    private String  signStatusFlashingBeaconText = "";
    private String  signStatusPixelFailureText   = "";
    private volatile int signStatusCode          = 0;
    
    private volatile String progressLabel = null;
    private volatile int    progressValue = -1;
    private final String    PROGRESS_INITIATING = TR.get("Receiving initial information...");
    
    private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<>();
    private final DoubleMappedActionQueue   itemActions        = new DoubleMappedActionQueue();
    
    private volatile long linkQualitySequenceRequestTime = 0;

    
    private String  defaultSequence  = "";
    private String  overrideMessage  = "";
    
    private volatile String activeLibraryName = null;

    public  boolean ntcipActive = false;
    
    public HashMap<String,String> configurationVariables = new HashMap<>();

    private boolean resetInProgress = false;
    private int     resetProgress   = 0;
    private volatile boolean resetSchedules      = false;
    private volatile boolean resetMessageLibrary = false;
    
    private void setSignStatusLabel()
	{
		String abl = configurationVariables.get("Adaptive Blanking Level");

		// status code 0 is normal, 1 is an LED module failure, 2 is failed LEDs
		if (signStatusCode != 0 && signStatusCode != 2)
		{
			if (signStatusCode == 1)
			{
				statusLabel.setText(TR.get("Sign Status: non-operational: LED Module Failure") + signStatusFlashingBeaconText + signStatusPixelFailureText);
				statusLabel.setForeground(RED);
				sequenceRenderer.setRender(false);
				boardDisplayPanel.clearBoard();
				currentSequence = "";
			}
			else
			{
				statusLabel.setText(TR.get("Sign Status: Unknown Error") + signStatusFlashingBeaconText + signStatusPixelFailureText);
				statusLabel.setForeground(RED);
				sequenceRenderer.setRender(false);
				boardDisplayPanel.clearBoard();
				currentSequence = "";
			}
		}
		else if (ntcipActive)
		{
			statusLabel.setText(TR.get("Sign Status: NTCIP Control Active") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false); // don't allow overrides if NTCIP is active
		}
		else if (!"".equals(overrideMessage))
		{
			statusLabel.setText(TR.get("Sign Status: Override Message in Use") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(true);
		}
		else if ("_blank".equals(currentSequence))
		{
			statusLabel.setText(TR.get("Sign Status: Sign Panel Blanked") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false);
		}
		else if (abl != null && !"".equals(abl) && !"-1".equals(abl))
		{
			statusLabel.setText(TR.get("Sign Status: Adaptive Blanking Active") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false);
		}
		else if (signStatusCode == 2) 
		{
			statusLabel.setText(TR.get("Sign Status: Failed LED(s)") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(AMBER);
			clearOverrideButton.setVisible(false);
		}
		else
		{
			statusLabel.setText(TR.get("Sign Status: Normal") + signStatusFlashingBeaconText + signStatusPixelFailureText);
			statusLabel.setForeground(GREEN);
			clearOverrideButton.setVisible(false);
		}
	}
    
    private static final Color AMBER = new Color(191, 169,   0);
    private static final Color GREEN = new Color(  0, 160,   0);
    private static final Color RED   = new Color(160,   0,   0);

    ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<>();
    public boolean haveNewGpsData = false;
    public MsgUnitConnected connectionStatus;
    public WaitLock connectionStatusLock;
    
    /** Handles schedule packets received from the sign. */
    private class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
        public void setProtocolHandler(SchedulerProtocol protocol) {}

        private void addSchedule(Schedule s)
        {
            // Each schedule goes into exactly one list, chosen by whether it is data driven.
            // Cancellation uses the same test to decide which list to remove it from.
            if (s.isDataDriven())
                dataBasedSchedules.add(s);
            else
                timeBasedSchedules.add(s);
        }
        
        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }
        
        public void recurrentPacket(SchedulerRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
        {
            addSchedule(p.getSchedule());
            setScheduleCalendar();
            setTimeBasedScheduleEditor();
        }

        /**
         * Event schedules refresh the event editor instead of the calendar; the time-based editor
         * is refreshed in both cases.
         */
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
            addSchedule(p.getSchedule());
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }

        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            addSchedule(p.getSchedule());
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }

        public void cancellationPacket(SchedulerCancellationPacket p)
        {
            Schedule s = p.getCanceledSchedule();
            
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
            
            // Cancellations count toward reset progress only while a reset is running.
            if (resetInProgress) displayProgress(++resetProgress);
        }

        public void informationPacket(SchedulerInformationPacket p)
        {
            SchedulerPacket[] packets = p.getSchedulerPackets();
            
            // During a reset the information packet is used only as the list of schedules to
            // cancel. The local schedule lists are not refreshed and the queued actions are not
            // run, and the defaults are inserted once every cancellation has been sent.
            if (resetSchedules)
            {
                displayProgress(++resetProgress);
                
                for (int i = 0; i < packets.length; ++i)
                {
                    try
                    {
                        // A failed cancellation is reported but does not stop the loop, and
                        // progress still advances by one per schedule so the count stays
                        // consistent.
                        scheduler.cancelSchedule(packets[i].getSchedule());
                    }
                    catch (IOException ex)
                    {
                        alert(TR.get("Unable to delete schedule: ") + ex);
                    }
                    
                    displayProgress(++resetProgress);
                }
                
                insertDefaultSchedules();
                
                resetSchedules = false;
                return;
            }
            
            displayProgress(++progressValue);

            // An information packet carries the full schedule set, so both lists are emptied
            // before being rebuilt; appending instead would duplicate every schedule.
            timeBasedSchedules.clear();
            dataBasedSchedules.clear();

            for (int i = 0; i < packets.length; ++i)
            {
                Schedule s = packets[i].getSchedule();
                addSchedule(s);
            }

            // Queued actions run only after both lists are rebuilt, so they see the sign's
            // complete schedule set.
            schedulerInformationPacketQueue.runQueue();
        }
        
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
            alert(TR.get("Schedule not created: ") + p.getReason());
            setEventScheduleEditor();
            setTimeBasedScheduleEditor();
        }
        
        public void sequencePacket(SchedulerSequencePacket p)
        {
            // During a reset this packet does not advance initial-load progress; it only updates
            // the default sequence.
            if (!resetInProgress) displayProgress(++progressValue);
            defaultSequence = p.getSequenceTitle();
            defaultSequenceLabel.setText(TR.get("Default Message: ") + p.getSequenceTitle());
        }
        
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
            // Progress is counted against the reset while one is in progress, otherwise against
            // the initial load.
            if (resetInProgress) displayProgress(++resetProgress);
            else                 displayProgress(++progressValue);
			
			overrideMessage = p.getSequenceTitle();
            Log.info("CMS", "overrideSequencePacket: override message == " + overrideMessage);
            
			// The status label is recomputed because a non-empty override title changes which
			// status is shown.
			setSignStatusLabel();
		}
    }

    /** Handles librarian packets carrying sequence information from the sign. */
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
        /**
         * This is synchronized because activeLibrarySequences is written here off the event
         * thread. The Swing updates are posted to the event thread, while the per-title queued
         * actions run at once on this thread.
         */
        public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            Sequence seq = p.getItem();

            String seqTitle = seq.getTitle();
            activeLibrarySequences.put(seqTitle,seq);

            SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
            SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));
            
            itemInsertionQueue.runQueue(seqTitle);
        }

        /** Runnable for when an active library sequence is received from the sign */
        class ItemInsertionRunnable implements Runnable
        {
            Sequence seq;
            String   seqTitle;
            
            public ItemInsertionRunnable(Sequence seq)
            {
                this.seq   = seq;
                seqTitle = seq.getTitle();
            }
            
            public void run()
            {
                // Check to see if this is the sequence for the selected item in
                // the sequence list.  If it is, change the preview to reflect it.
                if (seqTitle.equals(activeLibraryList.getSelectedValue()))
                {
                    Sequence old = previewRenderer.getSequence();
                    if (!seq.equals(old))
                    {
                        previewRenderer.setRender(false);
                        if (old != null) old.dispose();
                        previewRenderer.setSequence(new NestedSequence(seq));
                    }

                    if (!resetInProgress) displayProgress(++progressValue);
                }
                
                if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1)
                {
                    long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
                    // Link quality maps the round-trip delay of the "_blank" request onto a 1..10
                    // scale: 10500 minus the delay, in whole seconds, clamped. A 500 ms reply
                    // gives (10500-500)/1000 = 10, a 4.2 s reply gives 6, and anything over about
                    // 9.5 s gives 1.
                    long quality = Math.max(1, Math.min(10, (10500 - delay)/1000));
                    
                    connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
                    // Resetting to -1 means only the first "_blank" reply after a request is
                    // timed; later insertions of the same title leave the label alone.
                    linkQualitySequenceRequestTime = -1;
                    
                    // This is a reference comparison, so it matches only while progressLabel still
                    // holds this exact constant instance, not an equal string built elsewhere.
                    if (progressLabel == PROGRESS_INITIATING) displayProgress(++progressValue);
                }
                
                // If the new sequence is the actively displayed one, repaint it.
                if (seqTitle.equals(sequenceRenderer.getSequence().getTitle()) && !seq.equals(sequenceRenderer.getSequence()))
                {
                    sequenceRenderer.reloadSequence(new NestedSequence(seq));
                }
            }
        }
        
        public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
        {
            String library = p.getLibraryName();
            Sequence sequence = p.getItem();
            
            // Actions waiting on this library and title are always posted, whether or not the
            // library is the active one.
            SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence)); // queue up additional actions
            
            if (library.equals(activeLibraryName))
            {
                SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(sequence.getTitle(), false));
            }
            
            // Quick pick titles are added only once, in the order they first arrive.
            if ("QuickPicks".equals(library) && !quickPicks.contains(sequence.getTitle()))
            {
                quickPicks.add(sequence.getTitle());
            }
        }
        
        public void itemRequestPacket(LibrarianItemRequestPacket p) {}

        public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {}
        
        public void itemListRequestPacket(LibrarianItemListRequestPacket p) {}

        public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {}

        public void itemListPacket(LibrarianItemListPacket p)
        {
            // During a library reset the item list is used only as the list of items to delete,
            // and the visible list is not updated. Progress advances only on successful deletes,
            // and a failure is reported without stopping the loop.
            if (resetMessageLibrary)
            {
                displayProgress(++resetProgress);
                
                String[] items = p.getItems();
                
                for (int i = 0; i < items.length; ++i)
                {
                    try
                    {
                        librarian.deleteItem(items[i]);
                        displayProgress(++resetProgress);
                    }
                    catch (Exception ex)
                    {
                        alert(TR.get("Unable to delete message") + " \"" + items[i] + "\": " + ex);
                    }
                }
                
                // The default messages are inserted after every delete has been issued, and the
                // flag is cleared only after that, so another list packet arriving meanwhile would
                // also be treated as part of the reset.
                insertDefaultMessages();
                
                resetMessageLibrary = false;
                return;
            }
            
            displayProgress(++progressValue);
            
            // We add this to the listing from within the event thread so that the visual 
            // remains consistent and can safely sync with other visual events.
            SwingUtilities.invokeLater(new ItemListRunnable(p));
        }
        
        final class ItemListRunnable implements Runnable
        {
            private final LibrarianItemListPacket p;
            
            public ItemListRunnable(LibrarianItemListPacket p)
            {
                this.p =  p;
            }

            /**
             * This rebuilds the whole list on the event thread, so a second list packet replaces
             * the earlier contents rather than adding to them.
             */
            public void run()
            {
                String[] sequences = p.getItems();

                activeLibraryListModel.clear();
                // Sorting happens in place on the packet's own array, case-insensitively, so the
                // list order does not depend on the order the sign sends items in.
                activeLibraryListModel.ensureCapacity(sequences.length + 2);

                Arrays.sort(sequences, String.CASE_INSENSITIVE_ORDER);
                
                for (int i = 0; i < sequences.length; ++i)
                {
                    activeLibraryListModel.addElement(sequences[i]);
                }
                
                revalidate();
            }
        }
    }
}
