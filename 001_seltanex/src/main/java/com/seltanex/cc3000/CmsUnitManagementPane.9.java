package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.formats.STUPackage;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class CmsUnitManagementPane
        extends JLayeredPane
        implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

    private SecureProtocol                  secureProtocol;
    public  LibrarianProtocol               librarian;
    private InfoProtocol                    infoDaemon;
    
    private DefaultListModel                activeLibraryListModel;
    private final ArrayList<String>         quickPicks = new ArrayList<String>();
    private final Vector<Schedule>          timeBasedSchedules = new Vector<Schedule>();
    private final Vector<Schedule>          dataBasedSchedules = new Vector<Schedule>();
    private HistoricalPowerGraphDialog      historicalPowerGraphDialog;
    
    public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();
    public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<String>(false);
    public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<InfoFileManagementPacket>();
    public MappedActionQueue<String> commandResultsQueue = new MappedActionQueue<String>();
    public MappedActionQueue<byte[]> expectingMD5s = new MappedActionQueue<byte[]>();
    
    public String softwareVersion = "";
    public HashMap<String,String> configurationVariables = new HashMap<String,String>();
    private String unitSerialNumber = "";
    private String unitSecret = "";

    
    HistoricalEmsDataCache historicalEmsDataCache;
    

    private boolean resetInProgress = false;
    private int resetProgress = 0;
    private volatile boolean resetSchedules = false;
    private volatile boolean resetMessageLibrary = false;
    private volatile boolean resetQuickPicks = false;
    
    
    
    public void upgrade(File upgradeFile) {
        STUPackage pkg = new STUPackage(upgradeFile);
        
        try {
            // "Projected Runtime" may carry units or punctuation, so every run of non-digits is
            // stripped before parsing; "4 hours" becomes 4. If the variable is missing, get
            // returns null and replaceAll throws a NullPointerException, which the general catch
            // logs, and the upgrade goes on without the battery check.
            int runtime = Integer.parseInt(configurationVariables.get("Projected Runtime").replaceAll("[^\\d]+", "")); // replace any non digit character with nothing
            
            // The upgrade is refused when the parsed runtime is below 3, in whatever unit the unit
            // reports. A value that strips down to an empty string fails to parse and skips this
            // check.
            if (runtime < 3) {
                alert(TR.get("There is insufficient battery reserve to guarantee that the update can be safely applied. Unit should be serviced and batteries should be recharged as soon as possible."));
                return;
            }
        } catch (NumberFormatException nfe) {
            // The runtime is not a number; skip the battery check.
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        

        // This handler is registered before the "Free Disk Space" request is sent further down, so
        // the reply cannot come back before anyone is listening for it. It removes itself on its
        // first call, so a later report of the same variable does not start a second verification.
        configurationVariableQueue.add("Free Disk Space", new AugmentedRunnable<String>() {
            public void run(String arg) {
                configurationVariableQueue.remove("Free Disk Space", this);
                
                try {
                    // The serial number and secret are expected to have arrived by now, because
                    // their file requests were sent before the disk-space request. If they have
                    // not, verify sees the empty strings the fields start with.
                    Long free_disk_space = Long.parseLong(arg);
                    
                    // Progress is shown on a 0 to 1000 scale, so verification of any package size
                    // maps onto the same bar.
                    final int pid = initializeProgressDisplay(TR.get("Checking Upgrade Integrity"), 1000);

                    pkg.setProgressListener(new ProgressListener() {
                        public void progress(int done, int total) {
                            // For example, done=250 and total=1000 gives 250 on the 0 to 1000 bar.
                            // Computing in long keeps 1000*done from overflowing an int on large
                            // packages. Reports with done of 0 are skipped so the bar does not
                            // reset.
                            if(done > 0)
                                displayProgress((int)(1000L*done/total));
                        }
                    });

                    // Verification runs on its own thread so the reply-handling thread that called
                    // this handler is not blocked.
                    new Thread() {
                        public void run() {
                            try {
                                String error = pkg.verify(softwareVersion, unitSerialNumber, unitSecret, free_disk_space);
                                
                                if(error == null) {
                                    // The next step goes through a connection-speed test with the
                                    // verified file rather than straight to sendUpgrade.
                                    testConnectionSpeed(upgradeFile);
                                } else {
                                    alert(TR.get("Incorrect or damaged upgrade:") + " " + error);
                                    clearProgress(pid);
                                }
                            } catch (Exception ex) {
                                alert(TR.get("Unable to send upgrade:") + " " + ex);
                                clearProgress();
                            }
                        }                        
                    }.start();
                } catch (Exception ex) {
                    alert(TR.get("Unable to send upgrade:") + " " + ex);
                    clearProgress();
                }
                
            }
        });
        
        // The 6 steps are three local ticks after each request is sent plus up to three ticks as
        // replies arrive. Only the serial and secret replies tick here, so the bar can stop at 5
        // of 6.
        initializeProgressDisplay(TR.get("Fetching Information Required For Upgrade..."), 6);
        
        try {
            // This counter is shared by the request thread and the reply callbacks, which is why
            // the field is volatile. It is reset so that a repeated upgrade starts from zero.
            upgradeInfoProgress = 0;

            // Each file handler is registered before its getFile request so the download cannot
            // arrive unhandled.
            downloadedFiles.add("/etc/solartech/serial", new AugmentedRunnable<InfoFileManagementPacket>() {
                public void run(InfoFileManagementPacket arg) {
                    unitSerialNumber = new String(arg.getData());
                    displayProgress(++upgradeInfoProgress);
                }
            });
            infoDaemon.getFile("/etc/solartech/serial");
            displayProgress(++upgradeInfoProgress);

            downloadedFiles.add("/etc/solartech/secret", new AugmentedRunnable<InfoFileManagementPacket>() {
                public void run(InfoFileManagementPacket arg) {
                    unitSecret = new String(arg.getData());
                    displayProgress(++upgradeInfoProgress);
                }
            });
            infoDaemon.getFile("/etc/solartech/secret");
            displayProgress(++upgradeInfoProgress);
            
            infoDaemon.requestConfiguration("Free Disk Space");
            displayProgress(++upgradeInfoProgress);
        } catch (Exception ex) {
            alert(TR.get("Unable to fetch information required for system upgrade:") + " " + ex);
            clearProgress();
        }
    }
    private volatile int upgradeInfoProgress = 0;
    
    private void sendUpgrade(File upgrade) {

        try {   
            // The file length becomes the progress maximum. Casting to int overflows for files of
            // 2 GiB or more.
            final int sendProgress = (int)upgrade.length();
            // Two extra steps on top of the byte count cover writing the trigger file and then
            // finishing.
            final int pid = initializeProgressDisplay(TR.get("Sending Upgrade..."), sendProgress + 2);

            // The package is written under its fixed name before the trigger file. That order,
            // together with the pause below, means the package is already in place when the
            // trigger appears.
            infoDaemon.putFile("/upgrade.stu", upgrade, new byte[1 << 18], new ProgressListener() {
                public void progress(int done, int total) {
                    displayProgress(done);
                }
            });

            try {
                // short pause before triggering the upgrade
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            displayProgress(sendProgress + 1);
            // This is the fixed three-byte body of the trigger file. The upgrade starts when this
            // file is written, not when the package is.
            infoDaemon.putFile("/upgrade.go", new byte[]{71,111,33});
            displayProgress(sendProgress + 2);

            clearProgress(pid);

            final int pid2 = initializeProgressDisplay(TR.get("Confirming upgrade was written properly..."), 20);

            // Both MD5 handlers are registered before either requestMD5 call goes out, so neither
            // reply can arrive unhandled. Ticks 1 and 2 come from the requests and 3 and 4 from
            // the replies, out of the 20 steps of the new bar.
            expectingMD5s.add("/upgrade.stu", new Runnable() {
                public void run() {
                    displayProgress(3);
                }
            });

            expectingMD5s.add("/upgrade.go", new Runnable() {
                public void run() {
                    displayProgress(4);
                    // This fills steps 5 to 20 over about 16 seconds while the unit applies the
                    // upgrade, and then the unit is rebooted. This loop sleeps on the thread that
                    // delivers the MD5 reply.
                    for (int i = 5; i <= 20; ++i) {
                        try {
                            Thread.sleep(1000);
                        } catch(Exception ex) {
                            Log.error("CMS", ex);
                        }
                        displayProgress(i);
                    }
                    try {
                        Thread.sleep(600);
                    } catch(Exception ex) {
                        Log.error("CMS", ex);
                    }
                    clearProgress(pid2);
                    // The reboot argument is 600 when a secure protocol is in use and 900
                    // otherwise.
                    if(secureProtocol != null)
                        rebootUnit(600);
                    else
                        rebootUnit(900);
                }
            });

            infoDaemon.requestMD5("/upgrade.stu");

            displayProgress(1);
            infoDaemon.requestMD5("/upgrade.go");
            displayProgress(2);

        } catch (Exception ex) {
            ex.printStackTrace();
            alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
            clearProgress();
        }
    }

    
    
    /**
     * This builds a file of kCount KiB of random bytes, which cannot be compressed. The file is
     * deleted when the JVM exits.
     */
    private File getTestFile(int kCount) throws IOException {
        byte[] chunk = new byte[1024];
        Random rand = new Random();

        File file = File.createTempFile("cc3000-test-",".data");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);

        for (int i = 0; i<kCount; ++i) {
            rand.nextBytes(chunk);
            out.write(chunk);
        }

        out.close();
        
        return file;
        
    }
    
    
    /**
     * This counter is never reset, so a second keyboard install continues from where the last one
     * stopped and can go past the bar's 200 spare steps.
     */
    private int keyboard_install_fake_progress_count = 1;
    public void installKeyboard(File keyboardFile) {

        try {
            final String name = "/tmp/"+keyboardFile.getName();
            final long count = keyboardFile.length();

            // The 200 steps past the file size are filled by the timer while the unit installs the
            // keyboard, at one step every 100 ms, which is about 20 seconds.
            final int pid = initializeProgressDisplay(TR.get("Installing Add-On Keyboard..."), (int)count + 200);
            
            final Timer timer = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    displayProgress( (int)count + (keyboard_install_fake_progress_count++) );
                }
            });

            infoDaemon.putFile(name, keyboardFile, new byte[1 << 18], new ProgressListener() {
                public void progress(int done, int total) {
                    if(done > 0)
                        displayProgress(done);
                    // Simulated progress starts only once the whole file has been sent.
                    if(done >= total)
                        timer.start();
                }
            });

            // The command is sent after putFile, so the install command refers to a file that has
            // already been written. The result handler is added only after sending, keyed by the
            // returned command id.
            final int id = sendCommand("Install Add-On Keyboard",name);
            
            commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>() {
                public void run(String o) {
                    timer.stop();
                    clearProgress(pid);
                    // Only the exact reply "Success!" counts as success. Any other text, including
                    // null, is shown as an error.
                    if("Success!".equals(o))
                        info(TR.get("The Keyboard has been installed."));
                    else
                        alert(TR.get("There was an error installing the keyboard:") +" "+ o);
                }
            });
        } catch (Exception ex) {
            alert(TR.get("Unable to install add-on keyboard:") + " " + ex);
        }
    }

    public final void fetchDebugLog(long startDate, String[] filterTags, int filterLevel) {

        try {
            StringBuilder params = new StringBuilder();
            
            // The parameter layout is startDate, then "::::", then the tags joined by commas, then
            // "::::", then the level. For example, 1000 with tags A and B and level 2 gives
            // "1000::::A,B::::2". A tag that contains a comma or "::::" would break this layout.
            params.append(startDate);
            params.append("::::");
            for(String tag : filterTags) {
                params.append(tag);
                params.append(',');
            }
            // drop the trailing comma
            if (filterTags.length > 0)
                params.deleteCharAt(params.length() - 1);
            params.append("::::");
            params.append(filterLevel);

            sendCommand("Send Logs", params.toString());

        } catch (IOException ex) {
            alert(TR.get("Unable to fetch the debug log:") + " " + ex);
        }
    }

    public void clearDebugLog() {
        try {
            sendCommand("Clear Debug Logs", "");
        } catch (IOException ex) {
            alert(TR.get("Unable to clear debug log:") + " " + ex);
        }
    }

    public final void fetchForensicLog(int limit) {
        try {
            // A limit of zero or less sends an empty argument.
            sendCommand("Send Forensic Logs", (limit > 0) ? Integer.toString(limit) : "");
        } catch (Exception ex) {
            Log.warn("CMS", ex);
            alert(TR.get("Unable to fetch the forensic log:") + " " + ex);
        }
    }

    public final void fetchEmsLog() {
        try {
            // Only entries the cache reports as out of date are requested, so re-opening the
            // dialog does not download the whole log again.
            historicalEmsDataCache.setData(this, historicalPowerGraphDialog);
            int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
            
            if (out_of_date_count > 0) {
                System.out.println("Requesting "+out_of_date_count+" entries");
                infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
            }
            
            historicalPowerGraphDialog.show(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            alert(TR.get("Unable to fetch the Power Log") + " " + ex);
        }
    }


    // downloads the URL into a temporary file, showing progress
    private final File fetchFile(String progressLabel, URL url) throws IOException {
        final int pid = initializeProgressDisplay(progressLabel, 1000);

        File temp_file = File.createTempFile("cc3000-download", null);
        temp_file.deleteOnExit();

        URLConnection connection = url.openConnection();
        connection.connect();

        // getContentLength returns -1 when the length is unknown. In that case the loop never runs
        // and an empty file is returned. The same happens for a length of 0.
        int length = connection.getContentLength();
        
        OutputStream out = new FileOutputStream(temp_file);
        InputStream in = (InputStream)connection.getContent();

        try {
            byte[] buffer = new byte[1 << 14];
            int count = 0;

            while (count < length) {
                int bytes_read = in.read(buffer);

                if (bytes_read < 0)
                    throw new IOException(TR.get("the connection closed before the download was complete."));

                out.write(buffer, 0, bytes_read);
                count += bytes_read;

                // For example, 4096 bytes read of 16384 gives 250 on the 0 to 1000 bar. The long
                // arithmetic avoids overflowing an int.
                int progress = (int)(1000L*count/length);
                
                if (progress > 0)
                    displayProgress(progress);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }

        // This pause keeps the full bar visible briefly before it is cleared.
        try { Thread.sleep(500); } catch (Exception ex) { }
        clearProgress(pid);
        
        return temp_file;
    }

    private void uploadFile(File file, String filename, String label){

        try {
            final int sendProgress = (int)file.length();
            final int pid = initializeProgressDisplay(label, sendProgress);

            infoDaemon.putFile(filename, file, new byte[1 << 18], new ProgressListener() {
                public void progress(int done, int total) {
                    displayProgress(done);
                }
            });

            try {
                // short pause before clearing the progress display
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            clearProgress(pid);

        } catch (Exception ex) {
            ex.printStackTrace();
            alert(TR.get("Unablet to transmit and trigger upgrade:") + " " + ex);
            clearProgress();
        }
    }

    static final String[] provisionWarnings = new String[] 
    { 
         TR.get("Provision Unit and Erase all data")
        ,TR.get("Do not Provision")
    };

    public void launchProvisionDialog() {
       
        // The default button is "Do not Provision". Only the first option, index 0, which equals
        // OK_OPTION, goes ahead.
        if (JOptionPane.OK_OPTION != 
            JOptionPane.showOptionDialog(ControlCenter.frame
                                        ,TR.get("WARNING:  All user data and settings will be lost!")
                                        ,TR.get("Are you sure you want to Provision your unit?")
                                        ,JOptionPane.YES_NO_OPTION
                                        ,JOptionPane.WARNING_MESSAGE
                                        ,null
                                        ,provisionWarnings
                                        ,provisionWarnings[1]))
            return;

        final ProvisionDialog.Provision p = new ProvisionDialog(ControlCenter.frame).show(this, configurationVariables.get("Provisioning Type"), configurationVariables.get("Provisioning Version"));

        if (null == p)
            return;

        new Thread() {
            public void run(){
                try {
                    // fetch the file
                    File f = fetchFile(TR.get("Downloading Provision..."), p.url);

                    // upload it
                    uploadFile(f, "/var/lib/provision_attempt.stp", TR.get("Uploading Provision..."));

                    // This handler waits until both status variables are set. An empty or null
                    // result means the unit has not answered yet. INPROGRESS re-shows the status
                    // message, and any final result removes the handler from both queues so it
                    // stops running.
                    final Runnable r = new Runnable () {
                        public void run () {
                            String message = configurationVariables.get("Provisioning Status");
                            String result  = configurationVariables.get("Provisioning Result" );

                            if (result == null || "".equals(result)) {
                                return;
                            } 
                            
                            if ("INPROGRESS".equals(result)) {
                                // initializeProgressDisplay is called again on every INPROGRESS
                                // update, each time with the latest message.
                                initializeProgressDisplay(message, 1);
                            } else {
                                clearProgress();

                                perpetualConfigurationVariableQueue.remove("Provisioning Status", this );
                                perpetualConfigurationVariableQueue.remove("Provisioning Result", this);

                                if ("SUCCESS".equals(result)) {
                                    info(TR.get("The unit has been provisioned successfully."));
                                } else if ("REBOOT".equals(result)) {
                                    info(TR.get("The unit has been provisioned successfully, and will now be rebooted to complete the process."));
                                    rebootUnit();
                                } else if ("RESET".equals(result)) {
                                    info(TR.get("The unit has been provisioned successfully, and a factory reset will now be performed to complete the process."));
                                    masterReset();
                                } else if ("FAILURE".equals(result)) {
                                    alert(TR.get("Provisioning of unit failed:") + " " + message);
                                }

                                return;
                            }
                        }
                    };

                    // clear the status variables before waiting for them to be set
                    infoDaemon.sendConfiguration("Provisioning Status", "");
                    infoDaemon.sendConfiguration("Provisioning Result", "");
                    
                    perpetualConfigurationVariableQueue.add("Provisioning Status", r);
                    perpetualConfigurationVariableQueue.add("Provisioning Result", r);
                                  
                    infoDaemon.sendConfiguration("Provisioning File", "/var/lib/provision_attempt.stp");
                    Log.info("CMS", "Uploaded provision and sent config variables, now waiting for the response from the unit.\n");
                    info(TR.get("The unit is now being provisioned.  This process may take up to 10 minutes.  Please be patient and wait until the process has completed which will be indicated by a change to the Software Version (indicating the provision applied) in the System Status Section."));

                } catch (IOException ex) {
                    alert(TR.get("Unable to provision unit:") + " " + ex);
                }
            }
        }.start();
    }


    public void launchPhotocellOverrideDialog () {
        if (null == this.photocellOverrideDialog) {
            this.photocellOverrideDialog = new PhotocellOverrideDialog(ControlCenter.frame);
        }

        photocellOverrideDialog.show(this);
    }

    PhotocellOverrideDialog photocellOverrideDialog = null;

    private static final int RESET_COUNT_RUNTIME         = 2;
    private static final int RESET_COUNT_SIGN_TYPE       = 2;
    private static final int RESET_COUNT_LIBRARY_OVERHEAD = 9;
    private static final int RESET_COUNT_SCHEDULE_OVERHEAD = 5;
    private static final int RESET_COUNT_SETTINGS = 10;

    
    public void resetRuntimeCounter() {
        resetInProgress = true;
        initializeProgressDisplay(TR.get("Resetting the run-time counter..."),RESET_COUNT_RUNTIME);
        clearRuntimeCounter();
    }
    public void resetSignType() {
        resetInProgress = true;
        initializeProgressDisplay(TR.get("Resetting the sign type..."),RESET_COUNT_SIGN_TYPE);
        clearSignType();
    }
    public void resetMessageLibrary() {
        resetInProgress = true;
        // Each schedule and each library item or quick pick takes two progress steps, plus fixed
        // overhead for the requests themselves. With 3 schedules, 10 library items and 2 quick
        // picks, the total is 6+5+20+4+9 = 44.
        int scheduleCount = timeBasedSchedules.size() + dataBasedSchedules.size();
        int libraryCount = activeLibraryListModel.size();
        initializeProgressDisplay(TR.get("Reseting Message Library and Schedules..."),
                                            2*scheduleCount + RESET_COUNT_SCHEDULE_OVERHEAD +
                                            2*libraryCount + 2*quickPicks.size() + RESET_COUNT_LIBRARY_OVERHEAD);
        clearSchedules();
        clearMessageLibrary();
    }
    public void resetSchedulesAndEvents() {
        resetInProgress = true;
        int count = timeBasedSchedules.size() + dataBasedSchedules.size();
        initializeProgressDisplay(TR.get("Reseting schedules..."),
                                            2*count + RESET_COUNT_SCHEDULE_OVERHEAD);
        clearSchedules();
    }

    public void restoreFactorySettings() {
        resetInProgress = true;
        initializeProgressDisplay(TR.get("Restoring Factory Settings..."),
                                                                RESET_COUNT_RUNTIME + RESET_COUNT_SIGN_TYPE + RESET_COUNT_SETTINGS);
        clearSettings();
        clearSignType();
        clearRuntimeCounter();
    }

    /**
     * The progress total adds up the counts of every clear step called below. All of the clear
     * methods advance the one shared resetProgress counter.
     */
    public void masterReset() {
        resetInProgress = true;
        int scheduleCount = timeBasedSchedules.size() + dataBasedSchedules.size();
        int libraryCount = activeLibraryListModel.size();

        initializeProgressDisplay(TR.get("Master Reset..."),
                                                2*scheduleCount + RESET_COUNT_SCHEDULE_OVERHEAD +
                                                2*libraryCount + 2*quickPicks.size() + RESET_COUNT_LIBRARY_OVERHEAD +
                                                RESET_COUNT_SETTINGS + RESET_COUNT_RUNTIME + RESET_COUNT_SIGN_TYPE );

        clearMessageLibrary();
        clearSchedules();
        clearSettings();
        clearSignType();
        clearRuntimeCounter();
    }

    private void clearRuntimeCounter() {
        try {
            infoDaemon.sendConfiguration("Current Runtime", "0");
            displayProgress(++resetProgress);
        } catch (IOException ex) {
            // On failure, clearing stops and the bar is cleared. Later steps of a combined reset
            // still run and report their own errors.
            alert(TR.get("Unable to clear the stored sign type: ") + ex);
            resetSchedules = false;
            clearProgress();
        }
    }
    private void clearSignType() {
        try {
            infoDaemon.sendCommand("Forget Sign Parameters", 1, "");
            displayProgress(++resetProgress);
        } catch (IOException ex) {
            // if we can't clear the sign type, just tell the user and be done with it.
            alert(TR.get("Unable to clear the stored sign type: ") + ex);
            resetSchedules = false;
            clearProgress();
        }
    }
    private void clearMessageLibrary() {
        // These flags are set before the list requests go out, so the list replies are handled as
        // part of a reset rather than as ordinary listings. They are volatile because those
        // replies arrive on another thread.
        resetMessageLibrary = true;
        resetQuickPicks = true;
        try {
            librarian.requestItemList();
            displayProgress(++resetProgress);
            librarian.requestLibraryItemList("QuickPicks");
            displayProgress(++resetProgress);
        } catch (IOException ex) {
            alert(TR.get("Unable to find library items to reset them."));
            resetMessageLibrary = false;
            resetQuickPicks = false;
            clearProgress();
        }
    }

}
