package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.Utilities;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher,
		OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {
	
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private InfoProtocol infoDaemon;
	private final RemoteFontManager fontManager;
	
	private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
	
	private JLabel softwareVersionLabel;
	private JLabel refreshedLabel;
	private JLabel connectionStatusLabel;
	private Timer displayRefreshTimer;

	private volatile boolean allowMouseClicks = false;
	
	private volatile int progressValue = -1;
	
	private final Runner runner = new Runner();
	
	private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();
	private final Object inactivityLock = new Object();
	
	private volatile boolean currentlyConnected = false;
	
	private volatile long linkQualitySequenceRequestTime = 0;
	
	public String softwareVersion = "";
	public String provisionName = "";
	private int photocellMin = -1, photocellMax = -1;
	public String radarUnits = "";
	
    public HashMap<String,String> configurationVariables = new HashMap<String, String>();
    
    /**
     * True if the unit is known to provide EMS data.
     */
    public volatile boolean emsDataAvailable = false;
    
    public ControlCenter controlCenter;

    private final boolean useDisconnectTimer;

    private long lastMouseAction = 0;
    private volatile boolean noRecentMouseActivity = false;
    
    /* Low-level File Manipulation Functions */
    
    public void putFile(final String destName, final File f) {
        Log.info("CMS", "putFile(%s, %s)", destName, f.getAbsolutePath());
        new Thread() {
            
            @Override
            public void run() {
		        // Progress total is the file length plus 20, so the bar does not reach full when
		        // the last byte is sent; the int cast limits this to files under about 2 GB.
		        final long count = f.length();
		        int pid = initializeProgressDisplay(TR.get("Uploading") + " " + destName, (int)count + 20);
		        Log.info("CMS", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		        Log.info("CMS", "uploading...");
		        try {
		            // Data is streamed through a 256 KiB buffer; progress is only shown once some
		            // bytes are done, so a zero report does not reset the bar.
		            infoDaemon.putFile(destName, f, new byte[256*1024], new ProgressListener() {
			            @Override
			            public void progress(int done, int total) {
			                if (done > 0)
			                    displayProgress(done);
			                System.out.print("\r" + done + " of " + total);
		                }
		            });
		            // The executable bit is mirrored on the unit only when the local file is
		            // executable; it is never cleared.
		            if (f.canExecute())
		                infoDaemon.setFilePermissions(destName, true);
		            // An MD5 is requested after the upload so the reply can be compared against
		            // the local file.
		            infoDaemon.requestMD5(destName);
		        } catch (Exception ex) {
		            Log.info("CMS", "");
		            Log.warn("CMS", ex);
		        } finally {
		            // The progress display is cleared whether or not the upload failed.
		            clearProgress(pid);
		            Log.info("CMS", ""); //throw an extra new line at the end.
		        }
		    }
		}.start();
    }
    
    public void setFileExecutable(String name) {
        try {
            infoDaemon.setFilePermissions(name, true);
        } catch (Exception ex) {
            warn(ex);
            alert(TR.get("Unable to set file executable:") + " " + ex);
        }
    }
    
    
    public void deleteFile(String filename) {
        if (JOptionPane.showConfirmDialog(null, TR.get("Are you sure that you want to delete " + filename), TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                infoDaemon.deleteFile(filename);
            } catch (IOException ex) {
                warn(ex);
            }
        }
    }
  
    public void getFileMD5(String filename){
        try {
            infoDaemon.requestMD5(filename);
        } catch (Exception ex){
            Log.error("CMS", ex);
        }
    }

    public void getFileSize(String filename) {
        try {
            infoDaemon.requestFileSize(filename);
        } catch (Exception ex) {
            Log.error("CMS", ex);
        }
    }
    
    public void getDirectoryList(String directoryName) {
        try {
            infoDaemon.requestDirectoryListing(directoryName);
        } catch (Exception ex) {
            warn(ex);
        }
    }
    
    public void testDelete() {
         try {
            infoDaemon.deleteFile("/tmp/python_debug.old.txt");
        } catch (Exception ex) {
            warn(ex);
        }
    }
    
    /* End Low-level File Manipulation Functions */
    
    /* Essential Box Functions */
    
    /**
     * Use this function to reboot the unit, using the most appropriate method.
     */
    public void rebootUnit() {
        // A unit reached through the secure protocol is given a 180 second post-reboot delay;
        // otherwise 310 seconds.
        if (secureProtocol != null) {
            rebootUnit(180);
        } else {
            rebootUnit(310);
        }
    }
    
    /**
     * Use this function to reboot the unit, using the most appropriate method.
     * Sends a reboot command when connected, otherwise falls back to an emergency reboot.
     */
    public void rebootUnit(int postDelay) {
        // A normal reboot needs a live connection; when disconnected the emergency path is the
        // only option.
        if (currentlyConnected) {
            normalReboot(postDelay);
        } else {
            emergencyReboot();
        }
    }

    /**
     * Do not call this method directly.  Call rebootUnit() instead.
     */
    public void normalReboot(int postDelay) {
        if (infoDaemon == null) {
            JOptionPane.showMessageDialog(this, TR.get("Unable to reboot the machine because we are not connected to it."));
            return;
        }        
        try {
            // The reboot is sent first; if it fails with IOException the refresh timer keeps
            // running and the GUI stays usable.
            infoDaemon.rebootMachine();
            displayRefreshTimer.stop();
            Utilities.sleep(100);
            clearProgress();
            if (displayRefreshTimer != null)
            	displayRefreshTimer.stop();
            info(TR.get("Sent Reboot command to unit."));
            // The GUI is marked busy so no commands are sent while the unit restarts.
            setGuiBusy(true);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, TR.get("Unable to reboot unit: ") + ex);
        }
    }

    /* End Essential Box Functions */
    
    /* Configuration Functions */
    
    public void setIntensityCurve(String name, int[] curve) {
        StringBuffer c = new StringBuffer();
        // The curve is sent as a comma-separated list, e.g. {10,50,255} becomes "10,50,255"; an
        // empty array sends an empty string.
        for(int i=0; i < curve.length; i++) {
            c.append(curve[i]);
            if (i != curve.length -1)
                c.append(',');
        }
        try {
            // The name is sent before the curve values; if the first send fails the second is
            // skipped.
            infoDaemon.sendConfiguration("Intensity Curve Name", name);
            infoDaemon.sendConfiguration("Intensity Curve", c.toString());
        } catch (IOException ex) {
            alert(TR.get("Unable to set unit's intensity curve: ") + ex);
        }
    }
    
    public void info(String text) {
        SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
    }
   
    public void alert(String text) {
        SwingUtilities.invokeLater(new AlertPopup(text));
    }
    
    // Only one alert dialog is shown at a time; alerts arriving while one is open are dropped.
    private static volatile boolean alertInProgress = false;
    private final static Object ALERT_LOCK = new Object();
    class AlertPopup implements Runnable {
        
        final String text;
        final int type;
        
        public AlertPopup(String text) {
            this.text = text;
            this.type = JOptionPane.ERROR_MESSAGE;
        }
        
        public AlertPopup(String text, int type) {
            this.text = text;
            this.type = type;
        }
        
        @Override
        public void run() {
            // The flag is claimed under the lock so only one popup shows at a time; alerts
            // arriving while a dialog is open are discarded, not queued.
            boolean ours = false;
            synchronized(ALERT_LOCK) {
                if (!alertInProgress) {
                    ours = true;
                    alertInProgress = true;
                }
            }
            if (ours) {
                // Texts longer than 60 characters go in a wrapping, scrollable 400x100 area so the
                // dialog stays a usable size.
                if (text.length() > 60) {
                    JTextArea a = new JTextArea(text);
                    a.setEditable(false);
                    a.setLineWrap(true);
                    a.setWrapStyleWord(true);
                    JScrollPane s = new JScrollPane(a);
                    s.setPreferredSize(new Dimension(400, 100));
                    JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
                } else {
                    JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
                }
            }
            // The flag is cleared even by a popup that did not claim it, so a dropped alert can
            // release the flag while another dialog is still open.
            synchronized(ALERT_LOCK) {
                alertInProgress = false;
            }
        }
    }
    
    /* End Configuration Functions */
    
    /* Misc Helper Functions */
        
    private int dataFetchSkipCount = -1; // we want to have infrequent but fast refreshes of certain data.  Let's have the display fetch only every 15th refresh.
    
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == displayRefreshTimer) {
            long now = System.currentTimeMillis();
            // After 15 minutes (900000 ms) with no mouse action the pane disconnects, but only
            // when the disconnect timer is enabled and mouse clicks are currently allowed.
            if (useDisconnectTimer && allowMouseClicks && now > lastMouseAction + 15*60*1000) {
                noRecentMouseActivity = true;
                synchronized (inactivityLock) {
                    // Threads waiting on inactivityLock are woken so they see
                    // noRecentMouseActivity before the connection is dropped.
                    inactivityLock.notifyAll();
                }
                temporarilyDisconnect();
            } else {
                // Without the disconnect timer the activity stamp is kept current, so inactivity
                // never accumulates if the timer is later consulted.
                if (!useDisconnectTimer)
                    lastMouseAction = now;
                // Network work is queued on the runner rather than done on the Swing timer thread,
                // so a slow unit does not block the GUI.
                runner.enqueue(new Runnable() {
                    public void run() {
                        // Pre-2 protocol units are polled for time, link quality, runtimes and
                        // sequence on every refresh path here; version 2 and later only get the
                        // health check, every 15th tick, since their other data is fetched by
                        // refreshCmsInformation.
                        if (infoDaemon.getProtocolVersion() < 2) { // backwards compat mode
                            Log.info("CMS", "Refreshing the display information.");
                            try {
                                // dataFetchSkipCount starts at -1, so the first tick wraps it to 0
                                // and fetches at once; later ticks fetch only when it cycles back
                                // to 0, i.e. ticks 1, 16, 31 and so on.
                                if ((dataFetchSkipCount = (dataFetchSkipCount + 1) % 15 ) == 0) {
                                    displayDriver.everythingWorkingPerfectly();
                                    infoDaemon.getTime();
                                    // A request is sent only when the time field holds -1; any
                                    // other value means a probe is already timed and pending.
                                    if (linkQualitySequenceRequestTime == -1) {
                                        try {
                                            linkQualitySequenceRequestTime = System.currentTimeMillis();
                                            librarian.requestItem("_blank");
                                        } catch (IOException ex) {
                                            connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
                                        }
                                    }
                                    if (infoDaemon.getProtocolVersion() > 0) {
                                        infoDaemon.requestConfiguration("Uptime");
                                        infoDaemon.requestConfiguration("Current Runtime");
                                        infoDaemon.requestConfiguration("Lifetime Runtime");
                                    }
                                }
                                if (displayDriver.getProtocolVersion() < 1)
                                    displayDriver.querySequence();
                            } catch (IOException ex) {
                                displayRefreshTimer.stop();
                                // Resetting to -1 makes the next tick fetch immediately if the
                                // timer is restarted, instead of waiting out the rest of a 15-tick
                                // cycle.
                                dataFetchSkipCount = -1;
                            }
                        } else { // if we're using a more modern version of the protocol.
                            if ((dataFetchSkipCount = (dataFetchSkipCount + 1) % 15) == 0) {
                                try {
                                    displayDriver.everythingWorkingPerfectly();
                                } catch (IOException ex) {
                                    displayRefreshTimer.stop();
                                    dataFetchSkipCount = -1;
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    
    /**
     * This function can return true even if there are no schedules on the unit with the exception of the base schedule.
     * This is a somewhat conservative estimate.
     */
    public boolean unitUsesNonStandardSchedules() {
        // Any time-based schedule, or more than one data-based schedule (the base one), counts as
        // non-standard.
        return timeBasedSchedules.size() > 0 
                || dataBasedSchedules.size() > 1;
    }
    
    /**
     * Checks to see if a warning dialog needs to be shown before changing the default 
     * message: If so, asks about setting an override schedule for that message;
     * otherwise sets the default message directly.
     */
    public void setDefaultMessageAsAppropriate(String messageTitle, boolean initiateProgress) {
        // A null title is rejected up front rather than being sent to the scheduler.
        if (messageTitle == null)
            throw new IllegalArgumentException("messageTitle may not be null.");
        if (unitUsesNonStandardSchedules()) {
            askToSetOverrideSchedule(messageTitle, initiateProgress);
        } else {
            try {
                if (initiateProgress)
                    initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);
                scheduler.setDefaultSequence(messageTitle);
                displayProgress(++progressValue);
            } catch (IOException ex) {
                showText(TR.get("Unable to set default message:") + " " + ex);
            }
        }
    }
    
    private void setFontSetMenuFromFontList() {
        // Nothing is changed until the font manager is ready, so a later call must repeat this
        // once fonts arrive.
        if (!fontManager.isReady())
            return;
        Log.info("CMS", "setFontSetMenuFromFontList: Ready!");
        controlCenter.menuItemFontSet.setEnabled(true);
        
        // Checks run in order and the first match wins, so the US pair is tested before the
        // 7px-only three-line set that shares a font.
        if(fontManager.inCurrentFontSet("11pxRoadSafety") && fontManager.inCurrentFontSet("7pxRoadSafety-bold"))
            controlCenter.menuItemFontUS.setSelected(true);
        else if(fontManager.inCurrentFontSet("11pxRoadSafety_Power_Miser") && fontManager.inCurrentFontSet("7pxRoadSafety-bold"))
            controlCenter.menuItemFontUSPowerMiser.setSelected(true);
        else if(fontManager.inCurrentFontSet("7pxRoadSafety-normal"))
            controlCenter.menuItemFont3Line.setSelected(true);
        else if (fontManager.inCurrentFontSet("8pxCanadian_French-condensed"))
            controlCenter.menuItemFontCanadian.setSelected(true);
        else if (fontManager.inCurrentFontSet("Canadian_French_MTO"))
            controlCenter.menuItemFontMTO.setSelected(true);
        else if(fontManager.inCurrentFontSet("7x5-Quebec-Road-Safety-condensed"))
            controlCenter.menuItemFontQuebec.setSelected(true);
        else if(fontManager.inCurrentFontSet("7x5-Quebec-Road-Safety"))
            controlCenter.menuItemFontMTQ.setSelected(true);
        else if (fontManager.inCurrentFontSet("13pxInternational"))
            controlCenter.menuItemFontInternational.setSelected(true);
        else {
            controlCenter.menuItemFontUS.setSelected(false);
            controlCenter.menuItemFontMTO.setSelected(false);
            controlCenter.menuItemFontInternational.setSelected(false);
        }
    }
    
    /**
     * Load the last known photocell limits from the CMS
     * @throws java.io.IOException
     */
    public void requestPhotocellLimits() throws IOException {
        infoDaemon.getPhotocellLimits();
    }
    
    public int[] getPhotocellLimits() {
        return new int[] {photocellMin, photocellMax};
    }
    
    public void setPhotocellLimits(int min, int max) {
        try {
            infoDaemon.setPhotocellLimits(min, max);
        } catch (IOException ex) {
            alert(TR.get("Unable to set unit's photocell limits: ") + ex);
        }
    }
    
    public void setTime(long time, String timezone) throws IOException {
        infoDaemon.setTime(time, timezone);
        // need to reboot the screen for the changes you made to show up.
        rebootUnit();
        alert(TR.get("The unit has been rebooted so that the new time will take effect."));
    }
    
    public boolean requestTime() {
        try {
            infoDaemon.getTime();
            return true;
        } catch (IOException ex) {
            alert(TR.get("Unable to fetch time: ") + ex);
            return false;
        }
    }

    public void addTimeListener(ObjectNotifiable l) {
        timeListeners.add(l);
    }
    
    public void removeTimeListener(ObjectNotifiable l) {
        timeListeners.remove(l);
    }
    
    public void setCommSecret(byte[] data) {
        try {
            infoDaemon.setSecret(data);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the password: ") + ex);
        }
    }
    
    public void setWebPassword(String username, String password) {
        // An empty password means web access is being disabled; the unit is then rebooted so the
        // web server stops.
        boolean disabling = "".equals(password);
        try {
            infoDaemon.sendConfiguration("Web Interface Username", username);
            infoDaemon.sendConfiguration("Web Interface Password", password);
            if (disabling) {
                alert(TR.get("You have chosen to disable web requests. The unit will now be rebooted so that the web server stops consuming resources."));
                rebootUnit();
            }
        } catch (IOException ex) {
            alert(TR.get("Unable to set the web password: ") + ex);
        }
    }
    
    public void setNtcipCommunityString(String communityString) {
        try {
            infoDaemon.sendConfiguration("NTCIP Administrator Community String", communityString);
        } catch (Exception ex) {
            alert(TR.get("Unable to set NTCIP/UTMC password:") + " " + ex);
        }
    }
    
    boolean settingRadarConfig = false;
    public void setRadarUnits(String units) {
        // An unchanged value is not resent; a null argument throws here.
        if (units.equals(radarUnits))
            return;
        try {
            // The flag is set before sending so the configuration reply can be recognised as the
            // answer to this change.
            settingRadarConfig = true;
            infoDaemon.sendConfiguration("Radar Gun Units", units);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the NTCIP status: ") + ex);
        }
    }
    
    public void refreshCmsInformation() {
        try {
            displayDriver.everythingWorkingPerfectly();
            if (infoDaemon.getProtocolVersion() >= 1) {
                infoDaemon.requestConfiguration("Uptime");
                infoDaemon.requestConfiguration("Current Runtime");
                infoDaemon.requestConfiguration("Lifetime Runtime");
                if (infoDaemon.getProtocolVersion() >= 2) {
                    if (SolartechVsAgile.agility) {
                        infoDaemon.requestConfiguration("Frames Per Second");
                    }
                    // Projected runtime replaces the five fixed battery-life estimates; those are
                    // requested only when the stored value is the empty string. A missing key is
                    // not empty, so it also requests projected runtime.
                    if (!"".equals(configurationVariables.get("Projected Runtime"))) {
                        infoDaemon.requestConfiguration("Projected Runtime");
                    } else {
                        infoDaemon.requestConfiguration("Battery Life 3days");
                        infoDaemon.requestConfiguration("Battery Life 7days");
                        infoDaemon.requestConfiguration("Battery Life 14days");
                        infoDaemon.requestConfiguration("Battery Life 21days");
                        infoDaemon.requestConfiguration("Battery Life 28days");
                    }
                    infoDaemon.requestConfiguration("Battery Voltage");
                    infoDaemon.requestConfiguration("Temperature");
                    infoDaemon.requestConfiguration("NTCIP Interface Status");
                    infoDaemon.requestConfiguration("Radar Gun Is Configurable");
                    infoDaemon.requestConfiguration("Raw Photocell Reading");
                    infoDaemon.requestConfiguration("Location");
                    infoDaemon.requestConfiguration("GPS Data");
                    infoDaemon.requestConfiguration("Compass Reading");
                    infoDaemon.requestConfiguration("Adaptive Blanking Level");
                    infoDaemon.requestConfiguration("Current Photocell Limits");
                    infoDaemon.requestConfiguration("Power Source");
                    infoDaemon.requestConfiguration("Flashing Beacons");
                    if (emsDataAvailable)
                        infoDaemon.requestEmsCurrentData();
                    if ("1.0.52".indexOf("inhouse") != -1) {}
                }
                updateInfoTimeStampLabel();
            }
            // Time and link quality are requested for every protocol version, after the
            // version-specific configuration requests.
            infoDaemon.getTime();
            try {
                // The request time is stored before asking for the blank item so the reply's round
                // trip can be measured as link quality.
                linkQualitySequenceRequestTime = System.currentTimeMillis();
                librarian.requestItem("_blank");
            } catch (IOException ex) {
                connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
            }
            // Units whose display driver protocol is below 1 are polled for the current sequence
            // explicitly.
            if (displayDriver.getProtocolVersion() < 1)
                displayDriver.querySequence();
        } catch (Exception ex) {
            alert(TR.get("Unable to refresh unit information: ") + ex);
        }
    }

    public void updateInfoTimeStampLabel() {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        Date d = Calendar.getInstance().getTime();
        refreshedLabel.setText(TR.get("Last Updated: ") + df.format(d));
    }
    
    private void setSoftwareVersionLabel() {
        if("".equals(provisionName))
            softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion);
        else {
            softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion + " " + provisionName);
        }
    }
}
