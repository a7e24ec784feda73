/*
 * Creates an instant message and makes it the displayed content. On a forward showing, the pane
 * requests the schedule list and, if the credential allows, opens a sequence editor seeded with a
 * single blank stage. The edited sequence comes back through handleRequestedSequence, which sends
 * it to the librarian protocol. On a backward showing that was not canceled, it asks to set an
 * override schedule if the unit uses schedules, and otherwise sets the message as the scheduler
 * default. showPane and handleRequestedSequence use the protocol objects that the two inner
 * handlers store, so those objects must arrive first.
 */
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

public class InstantMessagePane extends JPanel implements ControlPane, SequenceRequester {
    private static final String LOG_ID = "InstantMessagePane";

  private final MediaFetcher mediaFetcher;
	
	JLabel info;
	JButton okButton;
	JButton cancelButton;

	private LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	/**
	 * Written by the scheduler handler and read by getActiveSchedule; volatile makes the newest
	 * array visible across threads. It stays null until an information packet arrives.
	 */
	private volatile SchedulerPacket[] schedulerPackets = null;

	private Sequence im;
	
	/**
	 * Set when the editor returns no sequence, so the backward showing skips scheduling; cleared
	 * on each forward showing.
	 */
	private boolean canceled;

  // ------------------------------
 // Packet Handler Implementations
// ================================

	
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	/**
	 * Keeps the librarian protocol that handleRequestedSequence sends through, and reports
	 * librarian errors on screen and in the log.
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		@Override
		public void setProtocolHandler(LibrarianProtocol p) {
			librarian = p;
		}
		
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			String title = p.getTitle();
			if ("Instant Message".equals(title)) {
			}
		}
		
		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			mediaFetcher.showText(p.getError());
			Log.warn(LOG_ID, "Librarian Protocol Error: "+p.getError());
		}
	};
	
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
  /**
   * Keeps the scheduler protocol that showPane uses, and stores the schedule list returned by the
   * request made in showPane.
   */
  private class MySchedulerPacketHandler extends SchedulerPacketHandler {
    @Override
    public void setProtocolHandler(SchedulerProtocol p) {
      scheduler = p;
    }

    @Override
    public void informationPacket(SchedulerInformationPacket p) {
      schedulerPackets = p.getSchedulerPackets();
    }
  };

  public InstantMessagePane(MediaFetcher m) {
    mediaFetcher = m;
    
    setOpaque(true);
    JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    panel.add(Box.createVerticalGlue());

    panel.add(info = new JLabel(TR.get(" Creating Instant Message...")));
    info.setAlignmentX(0.5f);

    panel.add(Box.createVerticalGlue());
  }

  @Override
  public boolean handleRequestedSequence(Sequence seq) {
    // A null sequence means the editor was left without a result; the flag makes the next backward
    // showing return at once.
    if (seq == null) {
      canceled = true;
      ControlConsole.goBack();
      return true;
    }

    im = (Sequence) seq;
    
    try {
      // Returns true once the sequence has been handed to the librarian; on an IO failure it shows
      // and logs the error and returns false.
      librarian.sendItem(seq);
      ControlConsole.log("Setting the instant message to %s", seq.getMessageText());
      return true;
    } catch (IOException ex) {
      mediaFetcher.showText(TR.get("Unable to insert message into CMS library: ")+ex);
      Log.error(LOG_ID, ex);
      return false;
    }
  }

	public void showPane(final boolean forward) {
		if (forward) {
			canceled = false;
	
			try {
				scheduler.requestScheduleList();
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to get list of schedules: ")+ex);
			}
	
			if (ControlConsole.credential.canSetSequence()) {
				info.setText(TR.get(" Creating Instant Message..."));
				// The editor starts from one stage whose content depends on the display type:
				// three newlines for character-cell displays, an empty string otherwise.
				SequenceBuffer s = new SequenceBuffer("Instant Message");
				if (DisplayController.isCharacterCell()) {
				    s.addStage(new Message(new SfmString(3, "\n\n\n")),	2000, 0);
				} else {
				    s.addStage(new Message(new StaticString("")), 2000, 0);
				}
				
				mediaFetcher.getSequence(TR.get("Create Instant Message"), this, s);
			} else {
				info.setText(TR.get(" You do not have permission to create instant messages."));
				ControlConsole.setCenter(this, null);
				// Painting immediately makes the denial text visible before the five-second sleep,
				// after which the pane goes back.
				paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
				
				try {
					Thread.sleep( 5000 );
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	
				ControlConsole.goBack();
	
			}
		} else {
			if (canceled) {
				return;
			}
			
			// The choice depends on the first display driver's scheduler.
			if (DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules()) {
			    mediaFetcher.askToSetOverrideSchedule("Instant Message", false);
			    ControlConsole.removeFromHistory(59);
			} else {
			    try {
                scheduler.setDefaultSequence("Instant Message");
                ControlConsole.log("setting message to Instant Message");
			        ControlConsole.goBack();
			    } catch (IOException ex) {
			        mediaFetcher.showText(TR.get("Unable to set the Instant Message as default message: ")+ex);
			        ControlConsole.removeFromHistory(59);
			        ex.printStackTrace();
			    }
			}
		}
    }

    @Override
    public void hidePane() {
    }
    
	@Override
	public JComponent getJComponent(){
		return this;
	}
	
	/**
	 * Skips data-driven schedules and returns the last remaining schedule that is active at the
	 * current time in seconds, or null if none is. With two active schedules, the later one in the
	 * array wins. Expects schedulerPackets to have arrived already.
	 */
	private Schedule getActiveSchedule() {
        Schedule active = null;
        long now = System.currentTimeMillis()/1000;
        for(int i = 0 ; i < schedulerPackets.length ; i++) {
            Schedule s = schedulerPackets[i].getSchedule();
            if(s.isDataDriven()) continue;
            if(s.isActive(now)) {
                active = s;
            }
        }
        return active;
    }
    
	@Override
	public boolean switchTextLanguage(){
		// The label is reset to the creating text, and true is returned, unlike the other panes.
		info.setText(TR.get(" Creating Instant Message..."));
		return true;
	}
	
	@Override
	public void dispose(){
		Log.error(LOG_ID, "FIXME: implement "+getClass()+".dispose()!");
	}
}
