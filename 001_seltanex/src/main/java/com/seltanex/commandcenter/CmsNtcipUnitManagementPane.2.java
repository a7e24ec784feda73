package com.seltanex.commandcenter;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager {
    
    private JLabel unitTimeLabel;
    private JLabel uptimeLabel;
    private JLabel temperatureLabel;
    private JLabel brightnessLabel;
    private JLabel gpsLocationLabel;
    private JLabel manufacturerLabel;
    private JLabel modelLabel;
    private JLabel versionLabel;
    private JLabel signTypeLabel;
    private JLabel signAccessLabel;
    private DirectConnectionManager connectionManager;
    private SecureProtocol secureProtocol;
    private SolarNetControlProtocol solarnetControlProtocol;
    private boolean debugConnection;
    private String LOG_ID;
    private ControlProtocol controlProtocol;
    private SourceProtocol sourceDaemon;
    private SolartechCommunicator communicator;

    private final ControlPacketHandler controlPacketHandler = new ControlHandler();
    
    public HashMap<String, String> configurationVariables = new HashMap<String, String>();
    public MappedActionQueue<String>  configurationVariableQueue = new MappedActionQueue<String>();
    
    private final Vector<ObjectNotifiable>  timeListeners = new Vector<ObjectNotifiable>();

    int[] prefs;

    private class MySchedulerPacketHandler extends SchedulerPacketHandler {
        // Nothing to do.
    }
    
    private InfoProtocol infoDaemon;
    
    private class MyInfoPacketHandler extends InfoPacketHandler {
        @Override
        public void setTimePacket(InfoSetTimePacket p) {
            String timezone = p.getTimeZone();
            // The packet carries seconds; Calendar wants milliseconds, so 1700 becomes 1,700,000.
            long time = p.getTime()*1000L;
            
            // Listeners get the raw packet before the label is built, so they see the time even if
            // label formatting throws.
            Iterator<ObjectNotifiable> i = timeListeners.iterator();
            while (i.hasNext())
                i.next().notify(p);
            
            // An unknown zone ID makes TimeZone fall back to GMT rather than fail.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            c.setTimeInMillis(time);
            // HOUR is 0 at noon and midnight; the label shows 12 in that case, so 0 becomes "12:05
            // PM".
            int hr = c.get(Calendar.HOUR);
            int hr24 = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Pads single-digit minutes, so 7 becomes "07"; the same string is reused in the
            // 24-hour part.
            String mins = ""+(((minute>9) ? "" : "0")) + minute;
            boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
            int day = c.get(Calendar.DAY_OF_MONTH);
            String month = MONTHS[c.get(Calendar.MONTH)];
            int year = c.get(Calendar.YEAR);
            // The 24-hour part is zero-padded too, so 9 becomes "(09:05)".
            unitTimeLabel.setText(TR.get("" + ((hr>0) ? hr : 12) + ":" + mins + " " + (am ? "AM" : "PM") + " (" + (hr24 < 10 ? "0" : "") + hr24 + ":" + mins + ") " + month + " " + day + ", " + year + "("+timezone+")"));
        }
        
        @Override
        public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
            // Limits from this packet are applied only while no "Current Photocell Limits" value
            // is stored; once one is set, later limit packets are ignored.
            String cpl = configurationVariables.get("Current Photocell Limits");
            if (cpl == null || "".equals(cpl)) {
                photocellMin = p.getMin();
                photocellMax = p.getMax();
                String s = CmsNtcipUnitManagementPane.this.brightnessLabel.getText();
                String value = ("[" + photocellMin + " - " + photocellMax + "]");
                if (!s.equals("fetching")) {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(s + " " + value));
                } else {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(s + " " + value));
                }
                
                // Storing the bracketed text here is what blocks later limit packets from
                // overwriting it.
                configurationVariables.put("Current Photocell Limits", value);
            }
        }
        
        @Override
        public void configurationPacket(InfoConfigurationPacket p) {
            String id = p.getID();
            String value = p.getValue();
            
            // Every variable is recorded before any label update, so a waiter woken below can
            // already read it.
            configurationVariables.put(id, value);
            
            // Wakes one thread waiting for any configuration value, not a specific ID.
            synchronized (configWaitLock) {
                configWaitLock.notify();
            }
            
            if ("Manufacturer".equals(id))
                manufacturerLabel.setText(TR.get(value));
            if ("Model".equals(id))
                modelLabel.setText(TR.get(value));
            if ("Version".equals(id))
                versionLabel.setText(TR.get(value));
            if("Sign Type".equals(id))
                signTypeLabel.setText(TR.get(value));
            if("Sign Access".equals(id))
                signAccessLabel.setText(TR.get(value));
            if ("Uptime".equals(id))
                uptimeLabel.setText(TR.get(value));
            if ("Battery Voltage".equals(id))
                setBatteryVoltageLabel();
            if ("Power Source".equals(id))
                setBatteryVoltageLabel();
            if ("Temperature".equals(id)) {
                // An "N/A" reading is shown as-is with no unit conversion.
                if (!value.equalsIgnoreCase("N/A")) {
                    String f = value;
                    // Fahrenheit is cut at the decimal point, not rounded, so "71.9" shows "71F".
                    if (f.indexOf('.') != -1)
                        f = f.substring(0, f.indexOf('.'));
                    f += "F";
                    String c = "";
                    try {
                        // Celsius is also truncated: 71.9F gives 22.166..., shown as "22C". If the
                        // value does not parse, only the Fahrenheit part is shown.
                        double tc = (Double.parseDouble(value) - 32 ) * 5 / 9;
                        c = Double.toString(tc);
                        if (c.indexOf('.') != -1)
                            c = c.substring(0, c.indexOf('.'));
                        c = " / " + c + "C";
                    } catch (Exception ex) {
                    }
                    temperatureLabel.setText(f+c);
                } else
                    CmsNtcipUnitManagementPane.this.temperatureLabel.setText(value);
            }
            // An empty Location is ignored, so the last shown position stays.
            if ("Location".equals(id) && !"".equals(value)) {
                haveNewGpsData = true;
                GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);
                CmsNtcipUnitManagementPane.this.gpsLabelCanClick = true;
                // A fix counts only with positive lock quality and uncertainty under 5000;
                // otherwise a latitude below -500 means no position at all, and anything else is
                // shown as a last known position.
                if (pos.lockQuality > 0 && pos.uncertainty < 5000) {
                    CmsNtcipUnitManagementPane.this.gpsLocationLabel.setText("<html>" + String.format("%1.5f, %1.5f", pos.lat, pos.lon) + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
                } else if (pos.lat < -500) {
                    CmsNtcipUnitManagementPane.this.gpsLocationLabel.setText(TR.get("No Fix"));
                    CmsNtcipUnitManagementPane.this.gpsLabelCanClick = false;
                } else {
                    CmsNtcipUnitManagementPane.this.gpsLocationLabel.setText("<html>" + TR.get("No Fix, Last Known Position:") + pos.lat + ", " + pos.lon + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
                }
            }
            if ("Raw Photocell Reading".equals(id) && !"".equals(value)) {
                try {
                    // A bad reading is logged and photocellReading keeps its old value, but the
                    // label still shows the raw text.
                    photocellReading = Integer.parseInt(value);
                } catch (Exception ex) {
                    warn(ex);
                }
                // The range is appended only when both limits have been received; -1 marks a limit
                // not yet known.
                if (photocellMin != -1 && photocellMax != -1) {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(value + " [" + photocellMin + " - " + photocellMax + "]"));
                } else {
                    CmsNtcipUnitManagementPane.this.brightnessLabel.setText(TR.get(value));
                }
                // Once raw readings arrive, the non-raw photocell subscription is cancelled and
                // its ID dropped, so it is cancelled at most once.
                Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
                if (sid != null) {
                    try {
                        CmsNtcipUnitManagementPane.this.sourceDaemon.cancelSubscription(sid);
                        dataSourceSubscriptionIDs.remove("PhotoCell::::");
                    } catch (Exception ex) {
                        alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
                    }
                }
                
                // Reference comparison is intended: progress only advances while the initial-load
                // label object is active.
                if (progressLabel == PROGRESS_INITIATING)
                    displayProgress(++progressValue);
            }
            
            // One-shot waiters run first, then the queue that keeps its actions across runs.
            configurationVariableQueue.runQueue(id, value);
            perpetualConfigurationVariableQueue.runQueue(id, value);
        }
    }
    
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void connectedToUnit(MsgUnitConnected msg) {
            // Status is set under the lock before waking waiters, so they never see the old value.
            synchronized (disconnectLock) {
                connectionStatus = msg;
                disconnectLock.notifyAll();
                connectionStatusLock.finish();
            }
        }
        
        @Override
        public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg) {
            // prefs is set before the notify, so the thread in messageSettings reads the new slots
            // after waking.
            prefs = msg.getSlots();
            synchronized (prefsWaitLock) {
                prefsWaitLock.notify();
            }
            
        }
    }
    
    /**
     * Index matches Calendar.MONTH, which is 0 for January.
     */
    private final String[] MONTHS = {
        TR.get("January"),
        TR.get("February"),
        TR.get("March"),
        TR.get("April"),
        TR.get("May"),
        TR.get("June"),
        TR.get("July"),
        TR.get("August"),
        TR.get("September"),
        TR.get("October"),
        TR.get("November"),
        TR.get("December")
    };
    
    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");
    private volatile String progressLabel = null;
    private volatile int progressValue = -1;
    private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();
    
    private final Object configWaitLock = new Object();
    private final Object prefsWaitLock = new Object();
    
    private void loadMessages() {
         // Load messages...
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    communicator.requestLibraryList("Working");
                } catch (IOException ex) {
                    alert(TR.get("Error loading messages. Please try again. " + ex));
                    Log.error(LOG_ID, ex);
                    clearProgress();
                }
            }
        });
    }
    
    /**
     * With check set, asks the unit for its slot preferences and waits up to 10 seconds; on
     * timeout the dialog opens with whatever prefs already holds, possibly null.
     */
    private boolean messageSettings(boolean check) {
        try {
            if (check) {
                MsgUserMessageSlotPrefs msg = new MsgUserMessageSlotPrefs(true);
                solarnetControlProtocol.sendMessage(msg);
                synchronized (prefsWaitLock) {
                    // The reply can arrive before this wait starts, in which case the full 10
                    // seconds pass.
                    prefsWaitLock.wait(10000);
                }
            }
            
            displayProgress(++progressValue);
            
            MessageSettingsDialog dialog = new MessageSettingsDialog(prefs);
            int[] userSlotPrefsModified = dialog.getUpdatedList();
            // Preferences are sent and messages reloaded only when the dialog returns a list that
            // differs from the current one.
            if (userSlotPrefsModified != null && !Arrays.equals(prefs, userSlotPrefsModified)) {
                MsgUserMessageSlotPrefs msg = new MsgUserMessageSlotPrefs(false);
                msg.setSlots(userSlotPrefsModified);
                solarnetControlProtocol.sendMessage(msg);
                
                initializeProgressDisplay(TR.get("Reloading library messages based on new preferences..."), 1);
                
                loadMessages();
            }
            
            return true;
        } catch (Exception e) {
            alert("Message slot preferences couldn't be modified. The default message settings will be used. " + e);
            e.printStackTrace();
            clearProgress();
            return false;
        }
    }
    
    /**
     * -1 means not yet received; the brightness label checks for it.
     */
    private int photocellMin = -1;
    private int photocellMax = -1;
    private int photocellReading = -1;
    public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<String>(false);
    public boolean haveNewGpsData = false;
    private boolean gpsLabelCanClick = false;
    
    private DisplayDriverProtocol displayDriver;

    private SchedulerProtocol scheduler;
    public  LibrarianProtocol librarian;
    EmbededLibrarianProtocol lp2;
    
    /**
     * Builds the protocol stack only once; later calls do nothing while secureProtocol is set.
     */
    private void setupSecureProtocols() {
        if (secureProtocol == null) {
            secureProtocol = new SecureProtocol(connectionManager, false, true);
            if (debugConnection)
                Log.info(LOG_ID, "CmsUnitManagementPane.ConnectionClass.run: created the protocol");
        
            // Each sub-protocol is built with its own channel number on the shared secure protocol
            // and registered with it before the reader thread starts, so no incoming packet finds
            // its handler missing.
            ControlProtocol cp = new ControlProtocol(secureProtocol, 0);
            secureProtocol.setControlProtocol(cp);
            controlProtocol = cp;

            cp.addListener(controlPacketHandler);

            EmbededInfoProtocol eip = new EmbededInfoProtocol(secureProtocol, 1);
            secureProtocol.setInfoProtocol(eip);
            infoDaemon = eip;
            infoDaemon.addListener(new MyInfoPacketHandler());

            EmbededLibrarianProtocol elp = new EmbededLibrarianProtocol(secureProtocol, 2);
            secureProtocol.setLibrarianProtocol(elp);
            librarian = elp;
            librarian.addListener(new MyLibrarianPacketHandler());
            
            lp2 = CommandCenter.getCommandCenter().getSolarnetLibrarian();
            lp2.addListener(new MyOrganizationLibrarianPacketHandler());
            
            EmbededSourceProtocol esp = new EmbededSourceProtocol(secureProtocol, 3);
            secureProtocol.setSourceProtocol(esp);
            sourceDaemon = esp;
            sourceDaemon.addListener(this);

            EmbededDisplayDriverProtocol eddp = new EmbededDisplayDriverProtocol(secureProtocol, 16);
            secureProtocol.setDisplayDriverProtocol(eddp, 0);
            displayDriver = eddp;
            displayDriver.addListener(new MyPacketHandler());

            EmbededSchedulerProtocol esdlrp = new EmbededSchedulerProtocol(secureProtocol, 32, new MySchedulerPacketHandler());
            secureProtocol.setSchedulerProtocol(esdlrp, 0);
            scheduler = esdlrp;

            SolarNetControlProtocol sncp = new SolarNetControlProtocol(secureProtocol, 4);
            secureProtocol.setSolarNetControlProtocol(sncp);
            solarnetControlProtocol = sncp;

            sncp.addListener(new MySolarnetControlPacketHandler());

            // secureProtocol.run() runs on its own thread, so the handlers above are called off
            // the Swing thread.
            new Thread() {
                @Override
                public void run() {
                    secureProtocol.run();
                }
            }.start();
        }
    }
    
    private final MappedActionQueue<String> itemInsertionQueue = new MappedActionQueue<String>();
    private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
    private volatile String activeLibraryName = null;
    
    private final MappedActionQueue<String>  insertionActions = new MappedActionQueue<String>();
    private volatile boolean resetMessageLibrary = false;
    
    
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

        final class InsertionAcknowledgementRunnable implements Runnable {
            String title;
            boolean selectAfterInsert;
            public InsertionAcknowledgementRunnable(String title) {
                this.title = title;
                selectAfterInsert = true;
            }
            
            public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert) {
                this.title = title;
                this.selectAfterInsert = selectAfterInsert;
            }
            
            @Override
            public void run() {
                // A "_blank" item is never looked up or selected.
                if ("_blank".equals(title)) {
                    return;
                }

                int index = -1;
                // Column 1 holds the title; the first matching row wins.
                for (int i = 0; i < messagesTable.getRowCount(); i++) {
                    if (title.equals(messagesTable.getValueAt(i, 1))) {
                        index = i;
                        break;
                    }
                }
                
                if (selectAfterInsert)
                    if (index != -1)
                        messagesTable.setRowSelectionInterval(index, index);
            }

        }

        @Override
        public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p) {
            Sequence seq = p.getItem();
            String title = seq.getTitle();
            Log.info(LOG_ID, "Got a library item insertion packet for sequence: " + seq);

            // Both runnables go to the Swing queue in order, so the lookup runs after the row has
            // been inserted.
            SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
            SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title, false));

            // Waiters on this title run at once on the protocol thread, possibly before the Swing
            // updates above have run.
            itemInsertionQueue.runQueue(title);
        }
    }
}
