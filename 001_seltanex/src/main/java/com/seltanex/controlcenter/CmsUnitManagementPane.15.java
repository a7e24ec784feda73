package com.seltanex.controlcenter;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements 
	ActionListener, EventsPacketHandler, MediaFetcher, 
	OperatingEnvironment, MouseListener, MouseMotionListener,
	NetworkConnectClient, CmsUnitManager
{
    //
    // Interface stuff.
    //

    public LibrarianProtocol librarian;

    private SchedulerProtocol scheduler;
    private final RemoteFontManager fontManager;
    private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
    private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
    private DataSourcesListModel dataSourcesListModel;
    private JProgressBar progressBar;

    public final UnitData unitData;

    private DirectConnectionManager connectionManager;
    private String connectionAddress;
    private final Object disconnectLock = new Object();

    public final String unitName;
    
    public int boardWidth;
    public int boardHeight;
    private int hardwareFrameDelay;
    private boolean resetInProgress = false;
    private int resetProgress = 0;

    public ControlCenter controlCenter;

    private final String commPort;
    private final String commSpeed;
  
    //
    // MediaFetcher stuff.
    //

    

    public void getScrollingText(final ScrollingTextRequester r,
				 String topText, String scrollText, String bottomText,
				 int defaultPixelsPerSecond) {
	ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame, this, fontManager, boardWidth,
						r, topText, scrollText, bottomText, defaultPixelsPerSecond);
	d.show();
    }

    public void manageSchedules(final int boardType, final Set<Schedule> schedules, 
				Calendar earliestTime) {
	ScheduleEditorFrame f = 
	    new ScheduleEditorFrame(this, "", schedules, boardType);
	scheduler.addListener(f.editor.schedulerPacketHandler);
    }

    public void getSchedule(final int boardType, 
			    Schedule previousSchedule,
			    Calendar earliestTime,
			    final ScheduleRequester r) {
        librarian.addListener(new ScheduleCreationDialog(this, boardType, previousSchedule, earliestTime, 
                r, boardWidth, boardHeight, fontManager, dataSourcesListModel, 
    		timeBasedSchedules, dataBasedSchedules, this).librarianPacketHandler);
    }

    public void getPixelDisplaySizes(int maxWidth, int maxHeight, int[] sizes, 
				     boolean singleOnly)
    {
	Dimension d;
	double heightFactor;
        
        d = controlCenter.mainFrame.getSize();
        // Scales the height thresholds in the non-single case to the main frame height. A
        // 1000-pixel frame gives a factor of 1.0. Frames shorter than 400 pixels give a negative
        // factor, so only the final else branch can match.
        heightFactor = ((double)(d.height - 400))/600.0d;
	
	// Writes three values into sizes, so the caller must pass an array of at least length 3.
	// Smaller boards get larger values. Each nested test narrows both width and height limits.
	if (singleOnly) {
	    if (maxWidth <= 200 && maxHeight <= 130)
	    {
		if (maxWidth <= 120 && maxHeight <= 90)
		{		
		    if (maxWidth <= 90 && maxHeight <= 70)
		    {
			if (maxWidth <= 80 && maxHeight <= 40)
			{
			    if (maxWidth <= 64 && maxHeight <= 32) {
				sizes[0] = 5;
				sizes[1] = 2;
				sizes[2] = 2;
			    } else {
				sizes[0] = 3;
				sizes[1] = 2;
				sizes[2] = 1;
			    }
			}
			else 
			{
			    sizes[0] = 3;
			    sizes[1] = 1;
			    sizes[2] = 1;
			}
		    }
		    else 
		    {
			sizes[0] = 2;
			sizes[1] = 1;
			sizes[2] = 1;
		    }
		}
		else
		{
		    sizes[0] = 2;
		    sizes[1] = 1;
		    sizes[2] = 0;
		}
	    }
	    else {
		sizes[0] = 2;
		sizes[1] = 0;
		sizes[2] = 0;
	    }
	} else {
	    // Same tiers as the single case, with heights scaled by heightFactor. The smallest tier
	    // gives 4 here instead of 5.
	    if (maxWidth <= 200 && maxHeight <= (130*heightFactor))
	    {
		if (maxWidth <= 120 && maxHeight <= (90*heightFactor))
		{		
		    if (maxWidth <= 90 && maxHeight <= (70*heightFactor))
		    {
			if (maxWidth <= 80 && maxHeight <= (40*heightFactor))
			{
			    if (maxWidth <= 64 && maxHeight <= (32*heightFactor)) {
				sizes[0] = 4;
				sizes[1] = 2;
				sizes[2] = 2;
			    } else {
				sizes[0] = 3;
				sizes[1] = 2;
				sizes[2] = 1;
			    }
			}
			else 
			{
			    sizes[0] = 2;
			    sizes[1] = 1;
			    sizes[2] = 1;
			}
		    }
		    else 
		    {
			sizes[0] = 2;
			sizes[1] = 1;
			sizes[2] = 0;
		    }
		}
		else
		{
		    sizes[0] = 1;
		    sizes[1] = 1;
		    sizes[2] = 0;
		}
	    }
	    else {
		sizes[0] = 1;
		sizes[1] = 0;
		sizes[2] = 0;
	    }
	}
    }

    public void getNewSequence(String prompt, SequenceRequester r) {
	new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel,
				    fontManager, r, this);
    }

    public void getSequence(String prompt, SequenceRequester r, Sequence s) {
	// A null sequence is passed as null instead of being wrapped in a NestedSequence.
	new MessageCompositionFrame(this, boardWidth, boardHeight,
				    dataSourcesListModel, fontManager, r, s==null?null:new NestedSequence(s), this);
    }

    public void getLibrarySequence(String prompt, SequenceRequester r) {
	SequenceChooser.chooseMessage(r, boardWidth, boardHeight, hardwareFrameDelay);
    }

    public void getString(String prompt, TextRequester r, String defaultText) {
	r.handleText(JOptionPane.showInputDialog(null, prompt, defaultText));
    }
    
    public void getString(final JComponent parent, String prompt, TextRequester r, String defaultText) {
        r.handleText(JOptionPane.showInputDialog(parent, prompt, defaultText));
    }

    public void getStaticString(String prompt, TextRequester r) {
    }
    
    public void getMultiString(String prompt, TextRequester r) {
    }

    public void getSpecialEffects(Annotation[] messageAnnotations,
				  Annotation[] pageAnnotations,
				  LineEffects lineEffects,
				  AnnotationRequester r,
                                  LineEffectsRequester ler)
    {
	// Line effects are passed only when the librarian protocol version is 9 or higher, matching
	// canDoLineEffects. Older units get null.
	new AnnotationEditingDialog(ControlCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, librarian.getProtocolVersion()>=9?lineEffects:null, r, ler);
    }

    public void getLineEffects(LineEffects lineEffects, LineEffectsRequester ler) {
	new LineEffectsDialog(ControlCenter.frame, this).editLineEffects(lineEffects, ler);
    }

    public void getImage(String prompt, ImageRequester r, Image defaultImage) {
	int sizeLimit = 0;
	
	// Any board wider than 60 or taller than 40 takes the first branch, so the else-if is reached
	// only when both tests have already failed.
	if (boardWidth > 60 || boardHeight > 40)
	    sizeLimit = 1;
	else if (boardWidth > 100 || boardHeight > 80)
	    sizeLimit = 2;

	if (defaultImage == null) 
	    new ImageEditingFrame(this, r, true, sizeLimit,
				  fontManager, boardWidth, boardHeight,false);
	else
	    new ImageEditingFrame(this, r, sizeLimit, fontManager, defaultImage);
    }

    public void getDynamicString(String prompt, TextRequester r, String defaultText) {
	new DynamicTextEditorFrame(this, r,
				   dataSourcesListModel,
				   boardWidth, boardHeight,
				   fontManager, defaultText);
    }
    
    public void chooseDataSource(String prompt, DataSourceRequester r, DataSource defaultValue) {
	    new DataSourceChooserFrame(this, dataSourcesListModel, r, defaultValue);
    }

    public void getLongString(String title, TextRequester r) {
    }

    public void getTextAreaBlock(String title) {
    }

    public boolean useTooltips() {
	return true;
    }

    //
    // OperatingEnvironment stuff
    //

    public boolean framed() {
        return true;
    }

    public void showText(String text) {
        alert(text);
    }

    /**
     * The options are ordered cancel, then OK. The option dialog returns the index of the button
     * pressed, so YES_OPTION (index 0) means the cancel button was chosen.
     */
    public void presentChoice(String prompt, String okButton, String cancelButton, ChoiceRequester r) {
        // The first option (index 0) is the cancel button.
        if (JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {cancelButton, okButton}, null) == JOptionPane.YES_OPTION)
            r.chosenCancel();
        else
            r.chosenOK();
    }
    
    public void showTemporaryText(String s)
    {
        Log.info("CMS", "FIXME: implement CmsUnitManagementPane.showTemporaryText()");
    }


    private volatile String progressLabel = null;
    private volatile int progressMax = -1;
    private volatile int progressValue = -1;

    private int progressID = 0;
    
    private volatile int progressDisplayValue;
    private volatile int currentProgressMax;
    
    public int initializeProgressDisplay(final String label, final int max) {
	progressLabel = label;
	progressValue = 0;
	progressMax = max;

	setGuiBusy(true);
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    progressBar.setString(label);
		    progressBar.setStringPainted(true);
		    progressBar.setMinimum(0);
		    progressBar.setMaximum(max);
		    progressBar.setValue(0);
		    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
		    // A maximum of 1 is shown as an indeterminate bar, because a single step gives no
		    // useful fill.
		    progressBar.setIndeterminate(max == 1);
		}
	    });
	
	// Wraps the ID at 28 bits, so it stays non-negative and never equals the -1 that
	// clearProgress(int) and clearProgressOnDisplay use to mean "no ID". For example, 0xFFFFFFF +
	// 1 wraps to 0.
	progressID = (progressID + 1) & 0xFFFFFFF;
	return progressID;
    }

    private volatile int clearProgressOnDisplay = -1;
    
    private final Runnable progressRunnable = new Runnable() {
	    public void run() {
            // Skips drawing when a new progress display with a different maximum has started since
            // displayProgress queued this update, so a stale value is not drawn on the new bar.
            if (currentProgressMax == progressMax) {
		progressBar.setValue(progressDisplayValue);
		progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
            }
		// Clearing runs here, after the final value has been painted, so the filled bar shows
		// before it is reset. The flag is reset to -1 before clearProgress runs, so the clear
		// happens only once.
		if (clearProgressOnDisplay != -1) {
		    int id = clearProgressOnDisplay;
		    clearProgressOnDisplay = -1;
		    clearProgress(id);
		}
	    }
	};
    
    public void displayProgress(int pos) {
    if (progressMax == -1) {
	/* No progress display is active. */
	return;
    }
    if (pos == 0) {
        Log.warn("CMS", "Displaying progress " + pos + " of " + progressMax);
    }

	// A position at or past the maximum marks this display for clearing. The current ID is
	// recorded so a clear meant for an older display cannot reset a newer one.
	if (pos >= progressMax) {
	    /* If the progress bar is moved to the maximum, clear it once
	       it has been drawn. */
	    clearProgressOnDisplay = progressID;
	}

        // The display is only updated if the maximum has not changed in the meantime.
        currentProgressMax = progressMax;

        // The progress bar is drawn at this value before it is cleared.
        progressDisplayValue = pos;
        SwingUtilities.invokeLater(progressRunnable);
    }

    public void clearProgress() {
	clearProgress(-1);
    }
    
    /**
     * An id of -1 clears whatever display is active. Any other id clears only if it matches the
     * latest ID returned by initializeProgressDisplay.
     */
    public void clearProgress(int id) {
	if (id != -1 && id != progressID) 
	    /* This is an old progress request that already finished. */
	    return;

	progressBar.setIndeterminate(false);
	setGuiBusy(false);
	// Setting progressMax back to -1 makes later displayProgress calls return early until the next
	// initializeProgressDisplay.
	progressLabel = null;
	progressMax = -1;
	progressValue = -1;
	/* Sleep for a tiny bit to give the UI thread a chance to
	   actually draw the progress bar filled out. */
	try {
	    Thread.sleep(100);
	} catch (InterruptedException e) { }
	progressBar.setValue(0);
	progressBar.setStringPainted(false);	
	progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
	resetInProgress = false;
	resetProgress = 0;
    }

    public void askToSetOverrideSchedule(String messageTitle,
                                         boolean initiateProgress) {
        OverrideMessageDialog d = 
            new OverrideMessageDialog(ControlCenter.frame, messageTitle);
        d.go(this, messageTitle, initiateProgress);
    }    

    public void emergencyReboot() {
		Log.info("CMS", "emergency reboot!");
        try {
	        {
	            // Opens a separate connection for the reboot instead of using the pane's
	            // connectionManager, so it can work when the normal session is not connected.
	            String h = unitData.connectionAddress;
	            int connType = 0;
                
	            // Connection types: 0 is the default, 1 is "tcp/mux", 2 is "modem". For a modem,
	            // the address takes the form port@speed:address.
	            if ("tcp/mux".equals(unitData.connectionType))
	            {
	                connType = 1;
	            }
                
	            if ("modem".equals(unitData.connectionType))
	            {
	                connType = 2;
	                h=(commPort+"@"+commSpeed+":"+h);
	            }
                
	            String password = unitData.password;
	            // Default secret, used when the unit has no password.
	    		byte[] comm_secret = {'c','h','a','n','g','e','m','e'};
	            // A null or empty password leaves the default secret in place. If UTF-8 encoding
	            // fails, the default is also kept.
	            if (password != null && !"".equals(password)) {
	            	try {
		            	comm_secret = password.getBytes("UTF-8");
	            	} catch (UnsupportedEncodingException e) {
	            	}
	            }
	            DirectConnectionManager cm = new DirectConnectionManager(h, connType, comm_secret, true);
	            cm.addDisconnectListener(disconnectLock);
	            cm.start();
	            cm.connect(this);
	    	    // Channel 40001 carries the info protocol used to send the reboot command.
	    	    ConnectionManagerConnection c = cm.getConnection(40001);
	            InfoProtocol id = new InfoProtocol(cm, comm_secret, false, true, false);
	            id.connect(c);
	            id.addListener(new MyInfoPacketHandler());
	            id.start();
	            id.rebootMachine();
	            // Disconnects right after sending the reboot. Any exception in these steps is
	            // reported to the user and logged instead of being thrown to the caller.
	            cm.disconnect();
	            
	            // Now inform the user.
	            info(TR.get("The reboot command has been sent to the unit."));
	        }
        } catch (Exception ex) {
        	alert(TR.get("Unable to perform emergency reboot of")+" "+unitName+": "+ex);
        	warn(ex);
        }
    }


    private final void sleeep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {
            warn(ex);
        }
    }
    
    //
    // Utility methods.
    //
    
    private final void warn(Throwable ex) {
		Log.warn("CMS", unitName + ": ", ex);
    }

    //
    // Inner-classes
    //

    /**
     * Disconnects if a connection is not established within
     * ControlCenter.connectionTimeout seconds of startTimer().
     */
    private class ConnectionTimer extends Thread {
        private volatile long timeout;
        private volatile boolean dontTime = true;
        private volatile boolean running = true;

        public void shutDown() {
            running = false;
            synchronized (this) {
                notify();
            }
        }

        public void startTimer() {
            // connectionTimeout is in seconds. For example, 30 gives a deadline 30000 ms from now.
            timeout = System.currentTimeMillis() + ControlCenter.connectionTimeout * 1000;
            dontTime = false;
            synchronized (this) {
                notify();
            }
        }

        public void stopTimer() {
            dontTime = true;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Waits while the timer is idle, then waits until the deadline, a stop, or shutdown. If
         * dontTime is still false after that wait, the deadline passed without stopTimer being
         * called, so it disconnects. Each loop ends idle again.
         */
        public void run() {
            while (running) {
                synchronized (this) {
                    while (running && dontTime) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!running)
                    continue;
                synchronized (this) {
                    while (running && !dontTime && System.currentTimeMillis() < timeout) {
                        try {
                            // The timeout is recomputed before each wait, so spurious wakeups only
                            // shorten the remaining wait. The loop condition ensures the argument
                            // is positive.
                            wait(timeout - System.currentTimeMillis());
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!dontTime) {
                    Log.info("CMS", "ConnectionTimer: connection took too long, disconnecting.");
                    connectionManager.disconnect();
                    alert(TR.get("The connection took too long to establish. Disconnecting."));
                }
                dontTime = true;
            }
        }
    }
    
    private final class Runner extends Thread {
        private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
        private boolean running;
        
        /**
         * Runs queued tasks one at a time, in order, on this thread. The running flag starts
         * false, so the loop exits at once unless it is set before start().
         */
        public void run() {
            while (running) {
                synchronized (this) {
                    while (running && queue.size() == 0) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            warn(ex);
                        }
                    }
                }
                if (running) {
                    // removeFirst runs outside the lock. Only this thread removes items, and the
                    // wait loop has seen a non-empty queue.
                    Runnable r = queue.removeFirst();
                    r.run();
                }
            }
        }

        public void enqueue(Runnable r) {
            synchronized (this) {
                queue.add(r);
                notify();
            }
        }
        
        /**
         * notifyAll wakes the worker so it sees running as false and exits. Tasks still queued are
         * not run.
         */
        public void stopRunning() {
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }


    private final static byte[] NULL_BYTE_ARRAY = new byte[0];

    public boolean canDoLineEffects() {
	return librarian.getProtocolVersion()>=9;
    }

    public LibrarianProtocol getLibrarian() {
        return librarian;
    }

    public void doneWithLibrarian(LibrarianProtocol librarian)
    {
    }

    public Component getComponent() {
        return this;
    }

    public UnitData getUnitData() {
        return unitData;
    }

    public String getMessageBoardType() {
    	return unitData.mbType;
    }

    public void reprogramDisplayModules() {
        ModuleReprogrammingDialog d = new ModuleReprogrammingDialog(ControlCenter.frame);
        d.show(this);
    }

    public void clearLocalCache() {
        unitData.clearCache();
    }
}
