package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import com.seltanex.util.WaitLock;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class CmsNtcipUnitManagementPane extends javax.swing.JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager
{
    private final CommandCenter        controlCenter;

    private TransparentLabel           glassPane;
    private JPanel                     rootPane;
    private JPanel                     mousePane;
    
    private JProgressBar               progressBar;
    private int                        progressID = 0;
    private JLabel                     connectionStatusLabel;
    
    private DirectConnectionManager    connectionManager;
    private String                     LOG_ID;
    private int                        hardwareFrameDelay;

    public int                         boardWidth;
    public int                         boardHeight;
    
    private SourceProtocol     sourceDaemon;
    private SolartechCommunicator communicator;

    private DataSourcesListModel dataSourcesListModel;

    public HashMap<String, String> configurationVariables = new HashMap<String, String>();
    private final HashMap<String, String> defaultConfigurationValues = new HashMap<String, String>();
    public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();
    public LibrarianProtocol librarian;
    private volatile long linkQualitySequenceRequestTime = 0L;
    
    private final RemoteFontManager fontManager;
    int[] sizes;

    private InfoProtocol infoDaemon;
    
    private volatile String            progressLabel          = null;
    private volatile int               progressMax            = -1;
    private volatile int               progressValue          = -1;
    
    JTable messagesTable;
    
    /**
     * Asks the unit for the status variables and the current message. Replies arrive
     * asynchronously, so this method only sends the requests.
     */
    private void update()
    {
        try
        {            
            communicator.requestConfigurationVariable("Uptime");
            communicator.requestConfigurationVariable("Battery Voltage");
            communicator.requestConfigurationVariable("Temperature");
            communicator.requestConfigurationVariable("Location");
            communicator.requestConfigurationVariable("Raw Photocell Reading");
            communicator.requestConfigurationVariable("Current Photocell Limits");
            communicator.requestConfigurationVariable("Power Source");

            communicator.requestCurrentlyDisplayingMessage(0);

            updateInfoTimeStampLabel();
            infoDaemon.getTime();
            // Stamped right before the blank-message request so any elapsed time is measured from
            // the moment of sending.
            linkQualitySequenceRequestTime = System.currentTimeMillis();
            communicator.requestMessage("","_blank");

        }
        catch (IOException ex)
        {
            connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
        }
        catch (Exception ex)
        {
            alert(TR.get("Unable to refresh unit information: ") + ex);
        }
    }

    public void doLayout()
    {
        Rectangle r = getBounds();
        // Children are placed at y = 0 so they fill this pane from its own top edge, whatever this
        // pane's offset in its parent.
        r.y = 0;
        if (rootPane != null) rootPane.setBounds(r);
        if (glassPane != null) glassPane.setBounds(r);
        if (mousePane != null) mousePane.setBounds(r);
    }
    
    /***************
     * MediaFetcher methods
     */
    
    public void getNewSequence(String prompt, final SequenceRequester r)
    {
        new MessageCompositionFrame(this, boardWidth, boardHeight,dataSourcesListModel,fontManager,r,this);
    }

    /**
     * Edits the message text of an NTCIP library slot and hands the result back as a
     * NestedSequence. Memory type is fixed at 3. The slot comes from the selected table row, or is
     * 1 when no row is selected.
     */
    public void getSequence(String prompt, SequenceRequester r, Sequence sequence)
    {
    	int memType = 3;
		int slot = 1;       			
    	if(messagesTable.getSelectedRow() != -1){
    		// The slot is the selected row's first column parsed as an integer. This runs outside
    		// the try, so a non-numeric cell throws out of the method.
    		slot = Integer.parseInt(messagesTable.getModel().getValueAt(messagesTable.getSelectedRow(), 0).toString());
    	}
    	String message_text = null;
    	// If several blocks hold a MultiString message, the last one found wins. Without any, the
    	// sequence's own message text is used.
    	for(Sequence b : sequence.getDataBlocks()){
    		if(b instanceof Message && ((Message)b).getData() instanceof MultiString) 
    			message_text = ((Message)b).getData().toString();
    	}
    	if(message_text == null){
    		message_text = sequence.getMessageText();
    	}
		LargeOptionDialog dialog = new LargeOptionDialog(CommandCenter.frame, prompt, message_text, TR.get("Save Changes"), TR.get("Cancel"), true, true);
        try
        {
            if (dialog.queryUser())
            {
            	 // The title encodes memory type and slot, e.g. slot 5 gives "NTCIP Library-3-5".
            	 String title = "NTCIP Library-" + memType + "-" + slot;
            	NestedSequence seq = new NestedSequence(new Message(new MultiString(dialog.getText().trim())));
    			seq.setTitle(title);
                // Called only when the user saves. Cancelling returns without calling the
                // requester.
                r.handleRequestedSequence(seq);
            }
        }
        catch (Exception e)
        {
            Log.error(LOG_ID, e);
        }
        finally
        {
            // Runs on save, cancel and error alike, so the progress bar never stays busy after
            // this dialog.
            clearProgress();
        }
    }
        
    public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler)
    {
        // Line effects are offered only when the librarian speaks protocol version 9 or later.
        // Otherwise null is passed.
        new AnnotationEditingDialog(CommandCenter.frame, this).editAnnotations(messageAnnotations, pageAnnotations, (librarian.getProtocolVersion() >= 9 ? lineEffects : null), r, ler);
    }
    
    public void getLineEffects(LineEffects defaults, LineEffectsRequester r)
    {
        new LineEffectsDialog(CommandCenter.frame, this).editLineEffects(defaults, r);
    }

    public void getLibrarySequence(String prompt, SequenceRequester r)
    {
        SequenceChooser.chooseMessage(r, boardWidth, boardHeight, hardwareFrameDelay);
    }
    
    public void getString(String prompt, TextRequester r, String text)
    {
        r.handleText(JOptionPane.showInputDialog(null, prompt, text));
    }
    
    public void getMultiString(String prompt, TextRequester r)
    {

    }

    public void getString(javax.swing.JComponent parent, String prompt, TextRequester r, String text)
    {
        r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
    }

    public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps)
    {
        ScrollingTextDialog d = new ScrollingTextDialog(CommandCenter.frame, this, fontManager, boardWidth, r, top, scroll, bottom, pps);
        d.show();
    }
    
    public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c)
    {
    	
    }
    
    public void getSchedule(int interfaceType, Schedule s, Calendar c, ScheduleRequester r)
    {
    }

    public void getImage(String prompt, ImageRequester r, Image image)
    {
    	int type = 0;
    	
    	if (boardWidth <= 60 && boardHeight <= 40)
    	{
    	    if (boardWidth > 100 || boardHeight > 80) type = 2;
    	}
        else type = 1;
    	
        if (image == null)
            new ImageEditingFrame(this, r, true, type, fontManager, boardWidth, boardHeight, false);
        else
            new ImageEditingFrame(this, r, type, fontManager, image);
    }

    public void getDynamicString(String prompt, TextRequester r, String ds)
    {
        new DynamicTextEditorFrame(this, this, r, dataSourcesListModel, boardWidth, boardHeight, fontManager, ds);
    }

    public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds)
    {
        new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
    }

    public void getLongString(String prompt, TextRequester r)
    {

    }

    public void getTextAreaBlock(String prompt)
    {

    }

    public void showText(String text) 
	{ 
		alert(text); 
	}
    
    public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r)
    {
 		// Buttons are ordered cancel, ok, so index 0 is cancel. Every other return value,
 		// including -1 from closing the window, goes to chosenOK.
 		if (JOptionPane.showOptionDialog(null,prompt,TR.get("Choose"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,new String[] { cancel, ok },null) == 0)
        {
            r.chosenCancel();
        }
        else
        {
            r.chosenOK();
        }
    }

    public void showTemporaryText(String text)
    {
		
    }
        
    private volatile int currentProgressMax;
    private volatile int progressDisplayValue;
    
    private volatile int clearProgressOnDisplay = -1;
    
    /**
     * Runs on the event thread. It applies the value stored by displayProgress, and it performs
     * any clear that displayProgress deferred.
     */
    private final Runnable progressRunnable = new Runnable()
        {
            public void run()
            {
            	// Paints only if progressMax has not changed since displayProgress ran. A queued
            	// update from an earlier operation is dropped instead of painted onto a new one.
            	if (currentProgressMax == progressMax)
                {
                    progressBar.setValue(progressDisplayValue);
                    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                }
                // The clear happens here, after the final value is painted, so the full bar is
                // shown before reset. The field is copied and reset first, so the clear runs once
                // per request.
                if (clearProgressOnDisplay != -1)
                {
                    int id = clearProgressOnDisplay;
                    clearProgressOnDisplay = -1;
                    clearProgress(id);
                }
            }
        };
    
    /**
     * Stores the value and hands painting to the event thread. Values at or above progressMax also
     * schedule a clear of the current progress ID.
     */
    public void displayProgress(int progress)
    {
    	// A progressMax of -1 means no progress is active, and the call is ignored.
    	if (progressMax == -1) return;

    	if (progress == 0)
    		Log.warn(LOG_ID, "Displaying progress " + progress + " of " + progressMax);
    	
    	if (progress >= progressMax) clearProgressOnDisplay = progressID;
     	currentProgressMax = progressMax;
    	progressDisplayValue = progress;

    	SwingUtilities.invokeLater(progressRunnable);
    }

    private int resetProgress = 0;

    /**
     * An id of -1 clears unconditionally. Any other id clears only if it still matches progressID,
     * so a late clear from a finished operation leaves a newer one alone.
     */
    public void clearProgress(int id)
    {
        if (id == -1 || id == progressID) {
            progressBar.setIndeterminate(false);
            setGuiBusy(false);

            progressLabel = null;
            progressMax = -1;
            progressValue = -1;

            // Pauses 100 ms between marking progress inactive and resetting the bar, so the last
            // painted value stays visible briefly.
            try {Thread.sleep(100);} catch (InterruptedException e) {}

            progressBar.setValue(0);
            progressBar.setString("");
            progressBar.setStringPainted(false);

            // Painted immediately, since this may run on the event thread, where a queued repaint
            // would wait.
            progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());

            resetProgress = 0;
	    }
	}
        
        public void clearProgress()
        {
            clearProgress(-1);
        }
        
        public boolean useTooltips() {
            return true;
        }
        
        public boolean framed() {
            return true;
        }
        
        /**
         * Fills sizes[0..2] with pixel scales from the board dimensions. Smaller boards get larger
         * values. The caller must pass an array of at least three elements.
         */
        public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
            Dimension d = controlCenter.mainFrame.getSize();
            // Scales the height limits to the main frame height. A 1000 px frame gives
            // (1000-400)/600 = 1.0. A 700 px frame gives 0.5, halving every height threshold.
            // Below 400 px the factor is negative, every height test fails, and the smallest sizes
            // apply.
            double heightFactor = (d.height - 400)/(double)600;
            
            // Editing uses fixed thresholds that ignore the frame height. Display mode below
            // scales them.
            if (editing) {
                if (boardWidth <= 200 && boardHeight <= 130) {
                    if (boardWidth <= 120 && boardHeight <= 90) {
                        if (boardWidth <= 90 && boardHeight <= 70) {
                            if (boardWidth <= 80 && boardHeight <= 40) {
                                if (boardWidth <= 64 && boardHeight <= 32) {
                                    sizes[0] = 5;
                                    sizes[1] = 2;
                                    sizes[2] = 2;
                                } else {
                                    sizes[0] = 3;
                                    sizes[1] = 2;
                                    sizes[2] = 1;
                                }
                            } else {
                                sizes[0] = 3;
                                sizes[1] = 1;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    } else {
                        sizes[0] = 2;
                        sizes[1] = 1;
                        sizes[2] = 0;
                    }
                } else {
                    sizes[0] = 2;
                    sizes[1] = 0;
                    sizes[2] = 0;
                }
            } else {
                if (boardWidth <= 200 && boardHeight <= 130*heightFactor) {
                    if (boardWidth <= 120 && boardHeight <= 90*heightFactor) {
                        if (boardWidth <= 90 && boardHeight <= 70*heightFactor) {
                            if (boardWidth <= 80 && boardHeight <= 40*heightFactor) {
                                if (boardWidth <= 64 && boardHeight <= 32*heightFactor) {
                                    sizes[0] = 4;
                                    sizes[1] = 2;
                                    sizes[2] = 2;
                                } else {
                                    sizes[0] = 3;
                                    sizes[1] = 2;
                                    sizes[2] = 1;
                                }
                            } else {
                                sizes[0] = 2;
                                sizes[1] = 1;
                                sizes[2] = 1;
                            }
                        } else {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 0;
                        }
                    } else {
                        sizes[0] = 1;
                        sizes[1] = 1;
                        sizes[2] = 0;
                    }
                } else {
                    sizes[0] = 1;
                    sizes[1] = 0;
                    sizes[2] = 0;
                }
            }
        }
        
        public void askToSetOverrideSchedule(String sequenceTitle, final boolean initateProgressDisplay)
        {
        }
        
	public void activeTab()
	{
	}
	
	public void inactiveTab()
	{
	}
        
        /**
         * Static, so the one-alert rule holds across every pane in the process, not just this
         * instance.
         */
        private static volatile boolean alertInProgress = false;
        private static final Object ALERT_LOCK = new Object();
        
        /**
         * Shows one modal message dialog. While a dialog from any AlertPopup is open, further
         * alerts are dropped, not queued.
         */
        class AlertPopup implements Runnable
        {
            final String text;
            final int type;
            
            public AlertPopup(String text)
            {
                this.text = text;
                type = JOptionPane.ERROR_MESSAGE;
            }
            
            public AlertPopup(String text, int type)
            {
                this.text = text;
                this.type = type;
            }
            
            public void run()
            {
                // Claims the single alert slot under the lock. Only the claimant shows a dialog.
                boolean ours = false;
                synchronized (ALERT_LOCK)
                {
                    if (!alertInProgress)
                    {
                        ours = true;
                        alertInProgress = true;
                    }
                }
                if (ours)
                {
                    // Text over 60 characters goes in a read-only, word-wrapped scroll area of 400
                    // x 100, so the dialog cannot grow past the screen.
                    if (text.length() > 60)
                    {
                        JTextArea a = new JTextArea(text);
                        a.setEditable(false);
                        a.setLineWrap(true);
                        a.setWrapStyleWord(true);
                        JScrollPane s = new JScrollPane(a);
                        s.setPreferredSize(new Dimension(400, 100));
                        JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
                    }
            }
                // The modal dialog blocks until dismissed, so the slot is freed only after the
                // user closes it.
                synchronized (ALERT_LOCK)
                {
                    alertInProgress = false;
                }

            }
        }
        
        /**
         * Posted to the event thread so it can be called from network threads.
         */
        public void alert(String text)
        {
            SwingUtilities.invokeLater(new AlertPopup(text));
        }

        public void info(String text)
        {
            SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
        }
        
        /******************
	 * NetworkConnectClient Methods
	 */
	
	private String connectionAddress;
	
	public String getRemoteHostName() { return connectionAddress; }
	
	public DirectConnectionManager getConnectionManager() { return connectionManager; }
	
	
	/***********************
	 * OperatingEnvironment Methods
	 */
	
	public boolean useLocalServer() { return false; }
	
	public LocalSourceProvider getLocalSourceProvider() { return null; }
        
        public boolean useSharedConnection() { return true; }

        public void addListener(EventsPacketHandler h)
        {
            sourceDaemon.addListener(h);
        }
        
        public void removeListener(EventsPacketHandler h)
        {
            sourceDaemon.removeListener(h);
        }
        
        private final HashMap<String,Integer> dataSourceSubscriptions = new HashMap<String,Integer>();
        private final HashMap<String,Integer> dataSourceSubscriptionIDs = new HashMap<String,Integer>();
        
        public void subscribeToDataSource(String[] sourceID, String[] argument)
        {
            ArrayList<Integer> subscribeTo = new ArrayList<Integer>();
            
            for (int i = 0; i < sourceID.length; i++) {
                String key = sourceID + "::::" + argument;
                if (!dataSourceSubscriptions.containsKey(key)) {
                    subscribeTo.add(i);
                }
            }
            String[] sources = new String[subscribeTo.size()];
            String[] args = new String[subscribeTo.size()];
            int[] ids = new int[subscribeTo.size()];
            for (int i = 0; i < subscribeTo.size(); i++) {
                sources[i] = sourceID[subscribeTo.get(i)];
                args[i] = argument[subscribeTo.get(i)];
            }
            
            try
            {
                sourceDaemon.subscribeData(0, 
                        boardWidth, 
                        boardHeight, 
                        1, 
                        1, 
                        sources.length, 
                        sources, 
                        args, 
                        ids);
                
                synchronized (dataSourceSubscriptions)
                {
                    for (int i = 0; i < subscribeTo.size(); i++)
                    {
                        String key = sourceID[i] + "::::" + argument[i];
                        if (dataSourceSubscriptions.containsKey(key))
                            dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
                        else
                            dataSourceSubscriptions.put(key, 1);
                    }
                }
            }
            catch (IOException ex)
            {
                alert(TR.get("Unable to get the needed data sources:") + " " + ex);
            }
        }

        /**
         * An unknown key returns silently. A known key cancels the subscription and decrements its
         * count, and the entry is removed when the count reaches one or less.
         */
        public void unsubscribeToDataSource(String sourceID, String argument)
        {
            String key = sourceID + "::::" + argument;
            // Only the existence check is guarded. The daemon call happens outside the lock so a
            // slow network call does not hold it.
            synchronized (dataSourceSubscriptions)
            {
                if (!dataSourceSubscriptions.containsKey(key))
                {
                    return;
                }
            }
            try
            {
                sourceDaemon.cancelSubscription(dataSourceSubscriptionIDs.get(key));
                
                synchronized (dataSourceSubscriptions)
                {
                    int count = dataSourceSubscriptions.get(key);
                    if (count <= 1)
                        dataSourceSubscriptions.remove(key);
                    else
                        dataSourceSubscriptions.put(key, count - 1);
                }
            }
            catch (IOException ex)
            {
                alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
            }
        }
        
	/**
	 * Order of lookup: cached value, then a live request waiting up to 5 seconds, then the local
	 * default, then "". The caller gets a String in every case.
	 */
	public String getConfiguration(String id)
	{
		String val = configurationVariables.get(id);
                
		if (val != null) {
                    return val;
                }
                
                // A one-element array lets the callback hand its result back to this frame.
                final String[] value = new String[1];
                final WaitLock lock = new WaitLock();
                
                requestConfigurationVariable(id, new AugmentedRunnable<String>()
                {
                    public void run(String o)
                    {
                        synchronized(value)
                        {
                            value[0] = o.toString();
                            lock.finish(true);
                        }
                    }
                });
                // Returns after at most 5 seconds even with no reply. value[0] then stays null and
                // the defaults are used.
                lock.waitUntilFinished(5000);
                
                if (value[0]
				!= null) return value[0];
		
		val = defaultConfigurationValues.get(id);
		return val != null ? val : "";
	}

        /**
         * Queues the callback under the variable name, then sends the request. On a send failure
         * the callback stays queued and an alert is shown.
         */
        public void requestConfigurationVariable(String id, AugmentedRunnable<String> r)
        {
            try
            {
                // Queued before sending, so a reply that arrives at once still finds its callback.
                configurationVariableQueue.add(id, r);
                communicator.requestConfigurationVariable(id);
            }
            catch (IOException ex)
            {
                Log.warn(LOG_ID, ex);
                alert(TR.get("Unable to get ") + id + ": " + ex);
            }
        }
    
}
