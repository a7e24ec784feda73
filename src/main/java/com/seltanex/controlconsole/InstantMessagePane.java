package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * Allows the user to enter an instant message as a Sequence and sets that Sequence as the message sign's default message
 * or as an override schedule (if the unit uses an internal scheduler). 
 */
public class InstantMessagePane extends JPanel implements ControlPane, SequenceRequester
{
	private static final String LOG_ID = "InstantMessagePane";
	private final MediaFetcher mediaFetcher;

	JLabel info;
	JButton okButton;
	JButton cancelButton;
	
	private LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	/**
	 * Written by the scheduler handler's thread and read from this pane, so it is volatile; it
	 * stays null until the first information packet arrives.
	 */
	private volatile SchedulerPacket[] schedulerPackets = null;
	
	/** The instant Sequence that this dialog is creating. */
	private Sequence	im;
	/** If the user has cancelled this dialog, this is true. */
	private boolean		canceled;
	
    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
	
	/** 
	 * Construct an InstantMessagePane. 
	 */
	public InstantMessagePane(MediaFetcher m)
	{
		super();
		
		mediaFetcher = m;

		setOpaque(true);
		
		JPanel p = this;
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

		p.add(Box.createVerticalGlue());
		
		info = new JLabel(TR.get(" Creating Instant Message..."));
		info.setAlignmentX(0.5f);
		p.add(info);

		p.add(Box.createVerticalGlue());
	}

	/**
	 * Handles the Sequence the user built; a null Sequence means the user canceled.
	 */
	public boolean handleRequestedSequence(Sequence sequence)
	{
		// A null sequence means the user canceled; the flag makes the next backward showPane do
		// nothing.
		if(sequence == null) {
			// User canceled this dialog.
			this.canceled = true;
			ControlConsole.goBack();
			return true;
		} 
		else {
			this.im = sequence;
			try {
				// The sequence is stored first, so im is set even when sending to the library
				// fails.
				librarian.sendItem(sequence);
				ControlConsole.log("Setting the instant message to %s", sequence.getMessageText());
				return true;
			}
			catch(IOException ex) {
				mediaFetcher.showText(TR.get("Unable to insert message into CMS library: ") + ex);
				Log.error(LOG_ID, ex);
				return false;
			}
		}
	}
	
	public void showPane(boolean forward)
	{
		// Forward means the user entered from the menu below; backward means the sequence editor
		// has just returned here.
		if(forward)	// Press on Instant Message coming from below?
		{
			canceled = false;
			
			// Request the current list of schedules.
	        try
	        {
	            // The reply arrives later through the scheduler handler and fills
	            // schedulerPackets; a failed request only shows an error and the flow continues.
	            scheduler.requestScheduleList();
	        }
	        catch (IOException e1)
	        {
	            mediaFetcher.showText(TR.get("Unable to get list of schedules: ") + e1);
	        }
		
			if(ControlConsole.credential.canSetSequence()) {
				info.setText(TR.get(" Creating Instant Message..."));
				
				// Populate the sequence with enough to create an instantly editable Sequence
				SequenceBuffer s = new SequenceBuffer("Instant Message");
				// Character-cell signs start from a three-line blank message, and other signs
				// start from an empty static string; each begins as one 2000 stage.
				if(DisplayController.isCharacterCell())
					s.addStage(new Message(new SfmString(3,"\n\n\n")), 2000, 0);
				else
					s.addStage(new Message(new StaticString("")), 2000, 0);
				
				// Create the Sequence.
				mediaFetcher.getSequence(TR.get("Create Instant Message"), this, s);				
			} 
			else {
				info.setText(TR.get(" You do not have permission to create instant messages."));
				ControlConsole.setCenter(this,null);
				// Paints now because the thread then sleeps five seconds, which would otherwise
				// hold back the permission notice.
				paintImmediately(0,0,ControlConsole.screenDimension.width,ControlConsole.screenDimension.height);
				try {Thread.sleep(5000);}catch(Exception ex){ex.printStackTrace();}
				ControlConsole.goBack();
			}
		} 
		else {
		    if(canceled)
		        return;		// Do nothing, the user canceled the dialog.

		    // Only the first display driver's scheduler decides whether the message becomes an
		    // override schedule or the default sequence.
		    if(DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules()) {
		        // This unit uses internal Schedules.  Set/show this Sequence as an Override Schedule.
                mediaFetcher.askToSetOverrideSchedule("Instant Message", false);
                ControlConsole.removeFromHistory(59);
		    } 
		    else {
		        // This unit does not have an internal scheduler so set this sequence as the sign's default message.
		        try
		        {
		            // Refers to the sequence by the title "Instant Message", which must match the
		            // title given to the SequenceBuffer when the pane was shown.
		            scheduler.setDefaultSequence("Instant Message");
		            ControlConsole.log("setting message to Instant Message");
		            ControlConsole.goBack();
		        }
		        catch (IOException ex)
		        {
		            mediaFetcher.showText(TR.get("Unable to set the Instant Message as default message: ") + ex);
                    ControlConsole.removeFromHistory(59);
		            ex.printStackTrace();
		        }		      
		    }
		}
	}

	public void hidePane() { }

	/** 
	 * Return the interface of this particular screen. 
	 */
	public JComponent getJComponent() { return this; }
	
	class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
	    private MySchedulerPacketHandler() {}

	    public void setProtocolHandler(SchedulerProtocol s)
	    {
	        scheduler = s;
	    }
	    
        public void informationPacket(SchedulerInformationPacket p)
        {
            schedulerPackets = p.getSchedulerPackets();
        }
    }
	
	class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
	    private MyLibrarianPacketHandler() {}
	    
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;
        }

        public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
            String title = p.getTitle();
            // The acknowledgement for the instant message is matched by title, but nothing is done
            // with it yet.
            if("Instant Message".equals(title))
            {
            }
        }

        public void errorPacket(LibrarianErrorPacket p)
        {
            mediaFetcher.showText(p.getError());
            Log.warn(LOG_ID, "Librarian Protocol Error: " + p.getError());
        }
    }

    /**
     * Returns the last non-data-driven schedule that is active now, or null if none is;
     * schedulerPackets must be non-null first.
     */
    private Schedule getActiveSchedule()
    {
        Schedule active = null;
        // Schedules are tested against the time in whole seconds, not milliseconds.
        long now = System.currentTimeMillis()/1000;
        for(int i = 0; i < schedulerPackets.length; i++) {
        	Schedule s = schedulerPackets[i].getSchedule();
        	if (s.isDataDriven() == false) {
   	    	    if (s.isActive(now) == true) {
        			active = s;
        		}
   	    	}
        }
        return active;
    }
	
	/** 
	 * Refresh the translated text of this pane. 
	 */
	public boolean switchTextLanguage()
	{
		info.setText(TR.get(" Creating Instant Message..."));
		return true;
	}

    public void dispose()
    {
        Log.error(LOG_ID, "FIXME: implement " + getClass() + ".dispose()!");
    }
}
