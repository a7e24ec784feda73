package com.seltanex.controlcenter;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane
        extends JLayeredPane
        implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

    private DisplayDriverProtocol displayDriver;
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private SourceProtocol sourceDaemon; // The sources daemon.
    private SourceProtocol oldSourceDaemon;
    private InfoProtocol infoDaemon;
    private final RemoteFontManager fontManager;
    private JLabel runtimeLabel;
    private String runtimeGraphLink = null;
    private HistoricalPowerGraphDialog historicalPowerGraphDialog;
    private volatile int progressValue = -1;

    /////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The collection of files that were downloaded from the unit.
     */
    public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<>();
    /**
     * The collection of results to commands executed on the unit.
     */
    public MappedActionQueue<String> commandResultsQueue = new MappedActionQueue<>();

    public MappedActionQueue<byte[]> expectingMD5s = new MappedActionQueue<>();

    /**
     * The size of a file to download.
     */
    public MappedActionQueue<Long> expectingFileSize = new MappedActionQueue<>();

    public final UnitData unitData; // Contains the settings for this unit.
    private DirectConnectionManager connectionManager;
    private final Object disconnectLock = new Object();
    public final String unitName;

    /**
     * The configuration variables as read from the unit.
     */
    public HashMap<String, String> configurationVariables = new HashMap<>();

    private class MyInfoPacketHandler extends InfoPacketHandler {

        /**
         * Builds the runtime label text. The unit's "Projected Runtime" is used when it is
         * present. Otherwise the label is built from the battery-life estimates, where "NA" counts
         * the same as missing.
         */
        private void setBatteryLifeLabel() {
            StringBuffer b = new StringBuffer();
            String e = configurationVariables.get("Projected Runtime");
            if (e == null || "".equals(e)) {

                e = configurationVariables.get("Battery Life 3days");
                if (e == null || "NA".equals(e)) {
                    b.append(TR.get("Insufficient Data"));
                } else {
                    b.append(e).append(" ").append(TR.get("(3 days of data)"));
                }
                // After the 3-day figure, this appends the longest available window among 28, 21,
                // 14 and 7 days. Each fallback runs only while e is still missing or "NA", so at
                // most one of them is added.
                e = configurationVariables.get("Battery Life 28days");
                if (e != null && !"NA".equals(e)) {
                    b.append('/').append(e).append(" ").append(TR.get("(28 days of data)"));
                }
                if (e == null || "NA".equals(e)) {
                    e = configurationVariables.get("Battery Life 21days");
                    if (e != null && !"NA".equals(e)) {
                        b.append('/').append(e).append(" ").append(TR.get("(21 days of data)"));
                    }
                }
                if (e == null || "NA".equals(e)) {
                    e = configurationVariables.get("Battery Life 14days");
                    if (e != null && !"NA".equals(e)) {
                        b.append('/').append(e).append(" ").append(TR.get("(14 days of data)"));
                    }
                }
                if (e == null || "NA".equals(e)) {
                    e = configurationVariables.get("Battery Life 7days");
                    if (e != null && !"NA".equals(e)) {
                        b.append('/').append(e).append(" ").append(TR.get("(7 days of data)"));
                    }
                }
                if (runtimeGraphLink == null) {
                    runtimeLabel.setText(TR.get("Estimated Runtime: ") + b);
                } else {
                    runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + b + "  " + runtimeGraphLink + "</html>");
                }
            } else {
                // "Infinity" is replaced before the numeric check, so it is displayed as the
                // symbol and not parsed.
                e = e.replaceAll("Infinity", "∞");
                // If this is a pure numerical value, and is over 3 months, make it infinite.
                if (e.matches("\\d*\\.\\d*")) {
                    try {
                        if (Double.parseDouble(e) > 90) {
                            e = "∞";
                        }
                    } catch (Error | Exception ex) {
                        Log.error("CMS",ex);
                    }
                }
                if (runtimeGraphLink == null) {
                    runtimeLabel.setText(TR.get("Estimated Runtime: ") + e);
                } else {
                    runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + e + "  " + runtimeGraphLink + "</html>");
                }
            }

        }

        @Override
        public void fileManagementPacket(InfoFileManagementPacket p) {
            Log.info("CMS", "fileManagementPacket(%s)", p);
            int action = p.getAction();
            String file = p.getFile();
            if (action == 1) {
                try {
                    downloadedFiles.runQueue(file, p);
                } catch (Exception ex) {
                    warn(ex);
                }
            } else if (action == 2) {
                Log.info("CMS", "dir listing for %s: %s", file, new String(p.getData()));
            } else if (action == 7) {
                if (expectingFileSize.contains(file)) {
                    expectingFileSize.runQueue(file, new Long(p.getDataAsLong()));
                } else {
                    Log.info("CMS", "size of " + file + " is " + p.getDataAsLong());
                }
            } else if (action == 9) {
                if (expectingMD5s.contains(file)) {
                    Log.info("CMS", "Running queue for MD5 of " + file);
                    expectingMD5s.runQueue(file, p.getData());
                } else {
                    // Formats the MD5 bytes as lower-case hex with two digits per byte. For
                    // example, the byte 0x0A becomes "0a", not "a".
                    StringBuilder sb = new StringBuilder();
                    byte[] data = p.getData();
                    for (int i = 0; i < data.length; i++) {
                        int val = data[i] & 0xFF;
                        if (val < 16) {
                            sb.append("0");
                        }
                        sb.append(Integer.toHexString(val));
                    }
                    Log.info("CMS", "MD5: for " + file + " is %s", sb.toString());
                }
            }
        }

        @Override
        public void setSecretPacket(InfoSetSecretPacket p) {
            byte[] secret = p.getSecret();
            String oldPassword = unitData.password;
            String newPassword;
            try {
                newPassword = new String(secret, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                newPassword = new String(secret);
            }
            unitData.password = newPassword;
            if (connectionManager != null) {
                connectionManager.setCommSecret(secret);
            }
            // Each reply that belongs to a reset sequence advances the shared resetProgress
            // counter by one step.
            if (resetInProgress) {
                displayProgress(++resetProgress);
            }
            if (!newPassword.equals(oldPassword)) {
                // The change is not saved or announced when the old password was empty and the new
                // one is the placeholder secret.
                if (!("DEFAULT_COMM_SECRET_PLACEHOLDER".equals(newPassword) && "".equals(oldPassword))) {
                    ControlCenter.getUnitsData().setCmsUnit(unitData);
                    // Units at protocol version 8 or later need no further step. Older units get
                    // the secret pushed to every open protocol connection, and are then rebooted
                    // so that it takes effect.
                    if (infoDaemon.getProtocolVersion() >= 8) {
                        info(TR.get("The communications password has been successfully changed."));
                    } else {
                        if (displayDriver != null) {
                            displayDriver.setCommSecret(secret);
                        }
                        if (librarian != null) {
                            librarian.setCommSecret(secret);
                        }
                        if (scheduler != null) {
                            scheduler.setCommSecret(secret);
                        }
                        if (sourceDaemon != null) {
                            sourceDaemon.setCommSecret(secret);
                        }
                        if (oldSourceDaemon != null) {
                            oldSourceDaemon.setCommSecret(secret);
                        }
                        if (infoDaemon != null) {
                            infoDaemon.setCommSecret(secret);
                        }
                        rebootUnit();
                        alert(TR.get("You have changed the communications password to this unit. This unit has been rebooted to put the new password into effect. The new password has been stored in the unit data, so you do not need to change it manually through the Manage Units interface."));
                    }
                }
            }
        }

        @Override
        public void commandPacket(InfoCommandPacket p) {
            p.getCommand();
            int id = p.getId();
            String parameter = p.getParameter();
            if (resetInProgress && id == 1) {
                displayProgress(++resetProgress);
            }
            commandResultsQueue.runQueue(Integer.toString(id), parameter);
        }

        @Override
        public void fontListPacket(InfoFontListPacket p) {
            // A font list reply is only acted on while a send started here is outstanding. The
            // flag is cleared, so a second reply is ignored.
            if (!sendingFontListToUnit) {
            } else {
                if (resetInProgress) {
                    displayProgress(++resetProgress);
                } else {
                    displayProgress(++progressValue);
                }
                sendingFontListToUnit = false;

                // The reboot advice is skipped during a reset, which handles the reboot itself.
                if (!resetInProgress) {
                    alert(TR.get("The font set has been set. You should now reboot the unit so that it will use the new font set."));
                }
            }
        }

        @Override
        public void fontsDescriptionPacket(InfoFontsDescriptionPacket p) {
            new Thread(() -> {
                while (!fontManager.isReady()) {
                    Utilities.sleep(500);
                }
                SwingUtilities.invokeLater(() -> setFontSetMenuFromFontList());
            }).start();
        }

        @Override
        public void debugLogPacket(InfoDebugLogPacket packet) {
            try {
                File f = File.createTempFile("TRAFIX_log_", ".txt");
                packet.writeLog(f);
                String text = FileUtils.slurp(f);
                displayLongText(f, text);
            } catch (Exception ex) {
                warn(ex);
                alert(TR.get("Unable to save the logs to disk:") + " " + ex);
            }
        }

        @Override
        public final void radarBinaryPacket(InfoRadarBinaryPacket packet) {
            // Runs on the event thread because it opens a file chooser.
            SwingUtilities.invokeLater(() -> {
                try {
                    // Empty or missing data means the download failed. The unit's configured error
                    // text is shown, with a generic message used when that text is empty.
                    if (packet.getRadarData() == null || packet.getRadarData().length <= 0) {
                        String error = InformationDaemon.getConfiguration("HR Download Error Info");
                        if (error.isEmpty()) {
                            error = "A general protocol error occurred when attempting to download the HR data.";
                        }
                        info(error);
                        return;
                    }
                    Calendar c = Calendar.getInstance();
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setFileFilter(new ExtensionFilter(TR.get("Houston Radar Stats Data"), "dat"));
                    // %2d pads with spaces, not zeros. For example, March 5 gives "2024- 3- 5".
                    String file_info = String.format("%s HR Radar Data %4d-%2d-%2d",
                            unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
                    fileChooser.setSelectedFile(new File(file_info + " radar_data.dat"));
                    fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("HR Radar Save Directory", ".")));

                    int ret = fileChooser.showSaveDialog(ControlCenter.frame);

                    if (ret == JFileChooser.APPROVE_OPTION) {
                        ControlCenter.preferences.put("HR Radar Save Directory",
                                fileChooser.getCurrentDirectory().getAbsolutePath());
                        File f = fileChooser.getSelectedFile();
                        String ext = ExtensionFilter.getExtension(f);
                        // Adds the .dat extension when the user left it off. A name with another
                        // extension keeps it and also gets ".dat" appended.
                        if (!"dat".equals(ext)) {
                            f = new File(f.getPath() + ".dat");
                        }
                        packet.writeLog(f);
                        displayProgress(++progressValue);
                    }

                } catch (Exception ex) {
                    warn(ex);
                    alert(TR.get("Unable to save the radar binary data:") + " " + ex);
                } finally {
                    clearProgress();
                }
            });  // end invokeLater
        }

        /**
         * Shows the log text in its own window. The log file has already been written, so the Save
         * button only logs the path.
         */
        private void displayLongText(File f, String text) {
            JFrame d = new JFrame("Log for " + unitName);
            Container c = d.getContentPane();
            c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
            JTextArea a = new JTextArea(text);
            a.setLineWrap(true);
            a.setWrapStyleWord(true);
            JScrollPane sp = new JScrollPane(a);
            c.add(sp);
            sp.setPreferredSize(new Dimension(10000, 10000));
            sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            Container p = Box.createHorizontalBox();
            c.add(p);
            p.add(Box.createHorizontalGlue());
            JButton button = new JButton(TR.get("Save"));
            p.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    Log.info("CMS", "CmsUnitManagementPane.MyInfoPacketHandler.debugLogPacket: wrote the log to " + f);
                }
            });
            p.add(Box.createHorizontalStrut(32));
            button = new JButton(TR.get("Close"));
            p.add(button);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    d.setVisible(false);
                }
            });
            d.pack();
            d.setSize(800, 1000);
            d.setVisible(true);
        }

        @Override
        public void emsDataLogPacket(InfoEmsDataLogPacket p) {
            double[] bv = p.getBatteryVolts();
            double[] bw = p.getBatteryWatts();
            double[] sv = p.getSolarVolts();
            double[] sw = p.getSolarWatts();
            for (int i = 0; i < bv.length; i++) {
                if (bv[i] < 0) {
                    bv[i] = 0;
                }
            }
            for (int i = 0; i < bw.length; i++) {
                if (bw[i] < 0) {
                    bw[i] = 0;
                }
            }
            for (int i = 0; i < sv.length; i++) {
                if (sv[i] < 0) {
                    sv[i] = 0;
                }
            }
            for (int i = 0; i < sw.length; i++) {
                if (sw[i] < 0) {
                    sw[i] = 0;
                }
            }
            if (historicalPowerGraphDialog != null) {
                historicalPowerGraphDialog.setBatteryVolts(bv);
                historicalPowerGraphDialog.setBatteryWatts(bw);
                historicalPowerGraphDialog.setSolarVolts(sv);
                historicalPowerGraphDialog.setSolarWatts(sw);
                // Net watts are solar minus battery for each sample. The solar array must be at
                // least as long as the battery array.
                double[] nw = new double[bw.length];
                for (int i = 0; i < bw.length; i++) {
                    nw[i] = sw[i] - bw[i];
                }
                historicalPowerGraphDialog.setNetWatts(nw);
            }
        }

        @Override
        public void emsCurrentDataPacket(InfoEmsCurrentDataPacket p) {
            // The stored packet is volatile, so a label update on another thread sees the latest
            // reading.
            currentEmsData = p;
            setBatteryVoltageLabel();
        }
    }

    /**
     * Formats a raw GPS reading by turning its sign into a hemisphere letter and putting a decimal
     * point six digits from the end. For example, "+45123456" becomes "N45123456" and then
     * "N45.123456". A reading with no sign is treated as north or east. The reading must not be
     * empty, or substring(0, 1) throws.
     */
    private String formatGpsReading(String r, boolean lat) {
        String first = r.substring(0, 1);
        if (lat) {
            if (first.equals("-")) {
                r = r.replace("-", "S");
            } else if (first.equals("+")) {
                r = r.replace("+", "N");
            } else {
                r = "N" + r;
            }
        } else // longitude
         if (first.equals("-")) {
                r = r.replace("-", "W");
            } else if (first.equals("+")) {
                r = r.replace("+", "E");
            } else {
                r = "E" + r;
            }
        // The point goes six characters before the end, so the letter prefix must be followed by
        // at least six digits.
        int dp = r.length() - 6;
        return r.substring(0, dp) + "." + r.substring(dp);
    }

    /**
     * Same conversion as formatGpsReading, but the sign is dropped and a lower-case hemisphere
     * letter is added at the end. For example, "-122123456" becomes "122123456w" and then
     * "122.123456w".
     */
    private String formatGpsReadingForGoogle(String r, boolean lat) {
        String first = r.substring(0, 1);
        if (lat) {
            if (first.equals("-")) {
                r = r.substring(1) + "s";
            } else if (first.equals("+")) {
                r = r.substring(1) + "n";
            } else {
                r = r + "n";
            }
        } else // longitude
         if (first.equals("-")) {
                r = r.substring(1) + "w";
            } else if (first.equals("+")) {
                r = r.substring(1) + "e";
            } else {
                r = r + "e";
            }
        // The point goes seven from the end because the trailing letter takes one place after the
        // six decimal digits.
        int dp = r.length() - 7;
        return r.substring(0, dp) + "." + r.substring(dp);
    }

    private class ControlHandler extends ControlPacketHandler {
    }

    private volatile InfoEmsCurrentDataPacket currentEmsData = null;
    private volatile boolean sendingFontListToUnit = false;

    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void connectedToUnit(MsgUnitConnected msg) {
            // The status is set under disconnectLock before notifyAll, so waiters that wake see
            // the new value. The WaitLock is then released for anyone blocked on it.
            synchronized (disconnectLock) {
                connectionStatus = msg;
                disconnectLock.notifyAll();
                connectionStatusLock.finish();
            }
        }
    }
    private boolean resetInProgress = false;
    private int resetProgress = 0;
    public MsgUnitConnected connectionStatus;
    public WaitLock connectionStatusLock;
}
