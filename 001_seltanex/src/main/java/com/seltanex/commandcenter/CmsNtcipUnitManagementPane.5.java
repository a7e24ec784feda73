package com.seltanex.commandcenter;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.WaitLock;

import java.awt.Color;
import java.awt.Cursor;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager {

    private final CommandCenter controlCenter;


    /** The user-facing name of the unit being managed. */
    public final String unitName;

    private TransparentLabel reconnectLabel;
    private BufferJPanel boardDisplayPanel;
    private BufferJPanel previewPanel;
    private JPanel mousePane;
    private JLabel nowPlayingLabel;
    private JLabel lastUpdatedLabel;
    private JLabel batteryVoltageLabel;
    private JLabel resolutionLabel;
    private boolean allowMouseClicks;
    private JProgressBar progressBar;
    // This gets incremented every time initializeProgressDisplay is called.
    private int progressID = 0;
    private JLabel connectionStatusLabel;
    private WaitLock connectionStatusLock;
    private final Object disconnectLock = new Object();

    /** The display delay of the hardware. */
    private int hardwareFrameDelay;

    /** The width of the unit. */
    public int boardWidth;
    /** The height of the unit. */
    public int boardHeight;


    public final SpecialEffects specialEffects = new SpecialEffects();

    private SolartechCommunicator communicator;

    // Configuration values reported by the unit; used to monitor it
    //
    public HashMap<String, String> configurationVariables = new HashMap<String, String>();

    // This array associates local message store positions to foreign message
    // store positions for displaying user messages
    //
    int prefs[];


    private static final Color AMBER = new Color(191, 169, 0);
    private static final Color GREEN = new Color(0, 160, 0);
    private static final Color RED = new Color(160, 0, 0);

    // This method shows the current battery voltage and power source.
    //
    public void setBatteryVoltageLabel() {
        String color = null;
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        String batteryVoltageString = configurationVariables.get("Battery Voltage");
        try {
        // This throws NullPointerException if "Battery Voltage" was never reported. The catch
        // below hands that, and any unparseable number, to warn, and the label keeps its old text.
        if (batteryVoltageString.equals("N/A")) {
            sb.append("Unavailable");
        } else {
            double voltage = Double.parseDouble(batteryVoltageString);
            // Thresholds: 12.4 V and up is green, 12.0 to 12.4 V is amber, and below 12.0 V is
            // red.
            if (voltage >= 12.4) {
                // The color is written as six hex digits for the HTML style; GREEN becomes
                // "00a000".
                color = String.format("%02x%02x%02x", 
                                      GREEN.getRed(), 
                                      GREEN.getGreen(), 
                                      GREEN.getBlue());
            } else {         
                if (voltage >= 12) {
                    color = String.format("%02x%02x%02x", 
                                          AMBER.getRed(), 
                                          AMBER.getGreen(), 
                                          AMBER.getBlue());     
                } else {      
                    color = String.format("%02x%02x%02x", 
                                          RED.getRed(), 
                                          RED.getGreen(), 
                                          RED.getBlue());
                }
            }
            sb.append("<b style=\"color: #");
            sb.append(color);
            sb.append("\">");
            // The shown reading is cut to 5 characters, for example "12.6789" is shown as "12.67".
            sb.append(batteryVoltageString.length() > 5 ? batteryVoltageString.substring(0,5) : batteryVoltageString);
            sb.append("</b> ");
        }
        String source = configurationVariables.get("Power Source");
        // An empty source adds nothing. A missing (null) source is not equal to "", so it shows as
        // " (null)".
        String sourceText = ("".equals(source) ? "" : " (" + source + ")");
        sb.append(sourceText);
        sb.append("</html>");
        batteryVoltageLabel.setText(sb.toString());
        } catch (Exception ex) {
            warn(ex);
        }
    }

    /** Renders the board. */
    private SequenceRenderer sequenceRenderer = null;
    /** Renders the preview panel. */
    private SequenceRenderer previewRenderer = null;

    /** Used to check link quality
     */
    private volatile long linkQualitySequenceRequestTime = 0;

    /** Provides font information to the rendering code. */
    private final RemoteFontManager fontManager;

    /** The board's preferred amount of time between frames. */
    int drawTime;

    int[] sizes;


    // Unit information retrieval
    //
    private InfoProtocol infoDaemon;

    // Connection status we get after connecting through the solarnet control protocol.
    //
    public MsgUnitConnected connectionStatus;

    class MyPacketHandler extends PacketHandler {
        @Override
        public void sequencePacket(SequencePacket packet) {
            linkQualitySequenceRequestTime = System.currentTimeMillis();
            // The nested wrapper is what gets rendered; the label text comes from the raw packet
            // sequence.
            Sequence seq = new NestedSequence(packet.getSequence());
            nowPlayingLabel.setText(TR.get("Now Displaying: " + packet.getSequence().getMessageText()));
            // Sequence packets that arrive before the first capabilities packet only update the
            // label, because no renderer exists yet.
            if (sequenceRenderer != null) {
                sequenceRenderer.setSequence(seq);
                sequenceRenderer.reloadSequence(seq);
                sequenceRenderer.setRender(true);
            
                // Measured after linkQualitySequenceRequestTime was set at the top of this method,
                // so the delay is only this method's own run time, not a network round trip.
                // (10500 - delay)/1000 is clamped to 1..10; a delay of 0 ms gives 10, 3200 ms
                // gives 7, and 9600 ms or more gives 1.
                long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
                long quality = Math.max(1, Math.min(10, (10500 - delay)/1000));
                connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
            }
        }

        @Override
        public void capabilitiesPacket(CapabilitiesPacket packet) {
            // This is a local drawTime that shadows the field of the same name; the field is left
            // unchanged here. hardwareFrameDelay gets the packet's frame delay as a side effect.
            int drawTime = hardwareFrameDelay = packet.frameDelay;

            // sizes is rebuilt on every capabilities packet and filled by getPixelDisplaySizes;
            // indexes 0 to 2 are passed to both panels, so both get the same pixel geometry.
            sizes = new int[3];
            getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);

            boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
            // Each renderer is created and started only once, on the first capabilities packet.
            // Later packets only resize the panel and update the minimum draw delay.
            if (sequenceRenderer == null) {
                sequenceRenderer = new SequenceRenderer("CmsNtcipUnitBoardRenderer", boardDisplayPanel, fontManager, drawTime,
                        CmsNtcipUnitManagementPane.this, specialEffects, false);
                sequenceRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                sequenceRenderer.start();
            }
            sequenceRenderer.setMinimumDrawDelay(drawTime);

            previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
            if (previewRenderer == null) {
                previewRenderer = new SequenceRenderer("CmsNtcipUnitPreviewRenderer", previewPanel, fontManager, drawTime, CmsNtcipUnitManagementPane.this, specialEffects, false);
                previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                previewRenderer.start();
            }
            previewRenderer.setMinimumDrawDelay(drawTime);

            // Label, dimension and library updates touch Swing widgets, so they are queued onto
            // the event dispatch thread. The renderers above are set up on the calling thread.
            SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
        }
    
        // Applies the received capabilities on the GUI thread
        //
        final class CapabilitiesPacketRunnable implements Runnable {
            
            final CapabilitiesPacket packet;
            
            public CapabilitiesPacketRunnable(CapabilitiesPacket packet) {
                this.packet = packet;
            }
            
            @Override
            public void run() {
                // This is an identity comparison with the PROGRESS_INITIATING instance. It only
                // matches if initializeProgressDisplay was passed that same string object.
                if (progressLabel == PROGRESS_INITIATING) {
                    displayProgress(++progressValue);
                }
                boardWidth = packet.boardWidth;
                boardHeight = packet.boardHeight;
                
                int drawTime = hardwareFrameDelay = packet.frameDelay;
                
                resolutionLabel.setText(TR.get(packet.boardWidth + "x" + packet.boardHeight));
                SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                // The library manager may be null, so both of its calls are guarded.
                // SequenceChooser is static and is always updated.
                if (controlCenter.libraryManager != null) controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                
                if (controlCenter.libraryManager != null) {
                    controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);
                }
                
                try {
                    // This runs only after dimensions are known, so the reply's sequence packet is
                    // rendered on a board that is already sized.
                    communicator.requestCurrentlyDisplayingMessage(0);
                } catch (IOException e) {
                    alert(TR.get("Unable to get currently displaying sequence: ") + e.toString());
                }
            }
        }
    }

    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
        @Override
        public void connectedToUnit(MsgUnitConnected msg) {
            // connectionStatus is published under disconnectLock before waiters are woken. Both
            // disconnectLock waiters and connectionStatusLock are released.
            synchronized (disconnectLock) {
                connectionStatus = msg;
                disconnectLock.notifyAll();
                connectionStatusLock.finish();
            }
        }

        @Override
        public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg) {
            // prefs is assigned before the notify, so a thread woken on prefsWaitLock sees the new
            // slot mapping. notify wakes only one waiter.
            prefs = msg.getSlots();
            synchronized (prefsWaitLock) {
                prefsWaitLock.notify();
            }
        }
    }

    final private Object prefsWaitLock = new Object();

    public void updateInfoTimeStampLabel() {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        Date d = Calendar.getInstance().getTime();
        lastUpdatedLabel.setText(TR.get("Last Updated: ") + df.format(d));
    }

    private final String MONTHS[] = { TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), TR.get("May"), TR.get("June"), TR.get("July"), TR.get("August"), TR.get("September"), TR.get("October"), TR.get("November"), TR.get("December") };

    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

    private volatile String progressLabel = null;
    private volatile int progressMax = -1;
    private volatile int progressValue = -1;

    JPanel messagesPanel;
    JTable messagesTable;
    private JPanel graphicsPanel;
    private JTable graphicsTable;
    JLabel timeMessagesUpdated;
    JLabel timeGraphicsUpdated;

    MediaFetcher mediaFetcher;

    private volatile int progressDisplayValue;
    private volatile int currentProgressMax;

    @Override
    public int initializeProgressDisplay(String label, final int max) {
        this.progressLabel = label;
        this.progressValue = 0;
        this.progressMax = max;

        // Busy state is queued to the event dispatch thread. Clicks stay allowed until that
        // runnable runs.
        setGuiBusy(true);

        SwingUtilities.invokeLater(new Runnable() {
           @Override
            public void run() {
                progressBar.setString(label);
                progressBar.setStringPainted(true);
                progressBar.setMinimum(0);
                progressBar.setMaximum(max);
                progressBar.setValue(0);
                // paintImmediately forces the reset bar to show before further queued work.
                progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                // A maximum of 1 shows an indeterminate bar instead of a 0-to-1 fill.
                progressBar.setIndeterminate(max == 1);
            }
        });

        // return the current ID;
        return progressID = (progressID + 1) & 0xFFFFFFF;
    }

    /**
     * Changes the GUI so that the user knows it is busy doing something, or
     * widgets are live again.
     */
    public void setGuiBusy(final boolean busy) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(busy) {
                    mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    allowMouseClicks = false;
                } else {
                    mousePane.setCursor(Cursor.getDefaultCursor());
                    allowMouseClicks = true;
                }
            }
        });
    }

    /**
     * Convenience method to show connection status at the UI.
     * @param info The message describing the status.
     */
    @Override
    public void showConnectingStatus(String info){
        reconnectLabel.setText(info);
    }

}
