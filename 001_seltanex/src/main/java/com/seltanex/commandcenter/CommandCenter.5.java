package com.seltanex.commandcenter;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgClientDetails;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionProtocolStats;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.CsvExporter;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{

    
    private final static File CC_APP_ICON_FILE = new File("solartech.png");
    private final static File SZ_APP_ICON_FILE = new File("smartzone.png");

    public static String APP_NAME;

    public static boolean SMARTZONE = false;

    static JFrame frame;
    public JFrame mainFrame;
    JTabbedPane mainTabs;
    JTabbedPane topLevelTabs = null; // root of tab hierarchy
    public MapPage mapPage;
    public SmartZoneMapPage smartZoneMapPage;
    public PowerUnitMessageBoardPage powerManagementPage;
    private JMenu cmsUnitMenu;
    private final ArrayList<JMenuItem> cmsMenuItems = new ArrayList<>();
    public JMenuItem menuItemNtcip;
    public JMenuItem menuItemRadar;
    public static final String getBackgroundImage() { return preferences.get("Background Image", SolartechVsAgile.solartech?"images/solartech_logo_full.jpg":"images/agile_displays_logo_full.jpg"); }

    public JMenuItem intensityCurveMenuItem;
    
    
    static CommandCenter controlCenter;

    
    private int localBoardWidth = 48;
    private int localBoardHeight = 27;
    private String localModuleType = "V3/V4/V5";

    final LibrarianProtocol localLibraries;

    public static Preferences preferences;
    public volatile ServerCredential serverCredential;
    public volatile EmbededLibrarianProtocol solarnetLibrarianProtocol;
    
    public static volatile CarrierControlProtocol carrierControlProtocol;

    private final ArrayDeque<Component> tabHistory = new ArrayDeque<>();
    
    protected static long checkingForUpdateStartTime;
    private static final Object checkingForUpdateLock;
            

   final static File f;
    
    private static boolean tryUpgradeOverTCP;
    
    private static volatile boolean initialCheckForUpdateInProgress;


    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        @Override
        public void connectionProtocolStats(MsgConnectionProtocolStats msg)
        {
            Log.info("CC3000", "Protocol Statistics Report Recieved");

            CsvExporter exporter = new CsvExporter();
            ExportDataDialog exportDialog = new ExportDataDialog(frame, exporter, "Statistics Report Complete!", preferences.get("Bad Battery Report Save Path", "."));
            
            // A value of 1 is taken as the user confirming the save; any other result discards the
            // report.
            int retVal = exportDialog.getValue();
            
            if (retVal == 1) {
                File file = exportDialog.getFile();
                processProtocolConnectedness(msg, file, exporter);
            }
        }

        @Override
        public void partnerFeed(MsgPartnerFeed msg) {
            // Feeds arrive on the network thread and are ignored until the SmartZone map page
            // exists.
            if (smartZoneMapPage != null) {
                smartZoneMapPage.partnerFeedMessage(msg);
            }
        }
    }

    
    public void processConnectednessHistory(MsgConnectednessHistory msg)
    {
        try (PrintStream out = new PrintStream(new File("/tmp/report.csv")))
        {
            out.printf("Date,Connected,Not Connected");

            for (int i = 0; i < 28; i+=2)
                out.printf(",C RSSI %d", i);

            for (int i = 0; i < 28; i+=2)
                out.printf(",S RSSI %d", i);

            // One header column per degree from -40 to 87, 128 in all; connectedByTemperature is
            // expected to line up with these columns.
            for (int i = -40; i < 88; i++)
                out.printf(",%dC", i);

            out.print("\n");

            // Reverses msg.summaryReports in place, so the message's list is left reversed after
            // this method returns.
            Collections.reverse(msg.summaryReports);

            for (MsgConnectednessHistory.OverallReport sum : msg.summaryReports)
            {
                // %tc prints the full date and time in the default locale. The comma-free format
                // this needs is not guaranteed by the CSV layout.
                out.printf("%tc,%d,%d", sum.time, sum.connected, sum.notConnected);
                // Only even signal-strength indexes are written, to match the header columns 0, 2,
                // ... 26. Each cell is the connected share as an integer percent, with an empty
                // cell when both counts are zero to avoid dividing by zero. Example: 3 connected
                // and 1 unconnected gives 75%.
                for (int i = 0; i < sum.connectionlessSignalStrengthsConnected.length; i+=2)
                {
                    if (sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i] > 0)
                    {
                        out.printf(",%d%%", 100 * sum.connectionlessSignalStrengthsConnected[i] / (sum.connectionlessSignalStrengthsConnected[i] + sum.connectionlessSignalStrengthsUnconnected[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }

                for (int i = 0; i < sum.secureProtocolSignalStrengthsConnected.length; i+=2)
                {
                    if (sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i] > 0)
                    {
                        out.printf(",%d%%", 100 * sum.secureProtocolSignalStrengthsConnected[i] / (sum.secureProtocolSignalStrengthsConnected[i] + sum.secureProtocolSignalStrengthsUnconnected[i]));
                    }
                    else
                    {
                        out.printf(",");
                    }
                }
                for (int i = 0; i < sum.connectedByTemperature.length; i++)
                {
                    if (sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i] == 0)
                        out.printf(",");
                    else
                        out.printf(",%d%%", 100 * sum.connectedByTemperature[i] / (sum.connectedByTemperature[i] + sum.notConnectedByTemperature[i]));
                }                    
                out.print("\n");
            }
        }
        catch (Exception | Error ex)
        {
            Log.error("CC3000", ex);
            alert("Unable to write the connectedness report (" + ex + ")" );
        }
    }

    public void processProtocolConnectedness(MsgConnectionProtocolStats msg, File csvFile, CsvExporter exporter)
    {
        try {
            // If either map is missing, nothing is exported and no file is written.
            if (msg.secureReports == null || msg.connectionlessReports == null){return;}
            // The table has a fixed size of 100 rows. The header plus at most 14 even keys from
            // each map, for 29 rows in all, fits, and any unfilled rows stay null.
            String[][] csvData = new String[100][4];
            
            csvData[0][0] = "Conn Type";
            csvData[0][1] = "Signal Strength";
            csvData[0][2] = "Average Daily Connection";
            csvData[0][3] = "Sample Size";

            int column = 1;
            for (int i = 0; i < 27; i++) {
                // Only even signal strengths from 0 to 26 that have a report are exported; secure
                // rows come before connectionless rows.
                if (msg.secureReports.containsKey(i) && i % 2 == 0) {
                    MsgConnectionProtocolStats.ConnectionStatsReportSimple conReport = msg.secureReports.get(i);
                    csvData[column][0] = "Secure";
                    csvData[column][1] = Integer.toString(i) + " ";
                    csvData[column][2] = String.format("%.2f", conReport.connectionPercentage) + "%";
                    csvData[column][3] = Integer.toString(conReport.totalReads);
                    column++;
                }
            }

            for (int i = 0; i < 27; i++) {
                if (msg.connectionlessReports.containsKey(i) && i % 2 == 0) {
                    MsgConnectionProtocolStats.ConnectionStatsReportSimple conReport = msg.connectionlessReports.get(i);
                    csvData[column][0] = "Connectionless";
                    csvData[column][1] = Integer.toString(i) + " ";
                    csvData[column][2] = String.format("%.2f", conReport.connectionPercentage) + "%";
                    csvData[column][3] = Integer.toString(conReport.totalReads);
                    column++;
                }
            }

            exporter.export(csvFile, csvData);
        } catch (Exception | Error e) {
        Log.error("CC3000", "Error processing protocol connectedness stastics ", e);
        }
    }

    public void adjustLocalDimensions()
    {
        // Converts a board size counted in modules into pixels by each module type's per-module
        // width and height. Example: the default 48x27 V3/V4/V5 board becomes 288x243. It
        // multiplies in place, so calling it twice scales twice. An unknown type leaves the size
        // unchanged.
        if ("V3/V4/V5".equals(localModuleType))
        {
            localBoardWidth *= 6;
            localBoardHeight *= 9;
        }
        else if ("V3HD/V4HD".equals(localModuleType))
        {
            localBoardWidth *= 8;
            localBoardHeight *= 10;
        }
        else if ("V6 38mm (portrait)".equals(localModuleType))
        {
            localBoardWidth *= 12;
            localBoardHeight *= 16;
        }
        else if ("V6 38mm (landscape)".equals(localModuleType))
        {
            localBoardWidth *= 16;
            localBoardHeight *= 12;   
        }
        else if ("V6 19mm (portrait)".equals(localModuleType))
        {
            localBoardWidth *= 24;
            localBoardHeight *= 32;
        }
        else if ("V6 19mm (landscape)".equals(localModuleType))
        {
            localBoardWidth *= 32;
            localBoardHeight *= 24;
        }
        else
        {
            System.out.println("Unable to recognize module type string \"" + localModuleType + "\""); 
        }
    }

    private static void addMacOSKeyStrokes(InputMap im)
    {
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), "select-all");
    }

    public static void createWindowFrame()
    {
        frame = new JFrame(APP_NAME);
        // Closing is routed through handleClosing by the window listener below, so the frame never
        // closes on its own.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        frame.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent ev)
            {

            }
        });

        ToolTipManager.sharedInstance().setDismissDelay(120000); /* 2 minutes! */

        CommandCenter app;
        try
        {
            // The static controlCenter is set here because the close listener and other static
            // code reach the instance through it.
            controlCenter = app = new CommandCenter();
        }
        catch (IOException ex)
        {
            // A wrong password gets its own short dialog. Any other startup failure shows the
            // exception and is logged, and both paths exit the process.
            if ("Incorrect password!".equals(ex.getMessage()))
            {
                JOptionPane.showMessageDialog(null, TR.get("Incorrect password!"), TR.get("Incorrect password!"), JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                JOptionPane.showMessageDialog(null, TR.get("Unable to start ") + APP_NAME + ": " + ex, TR.get("Error Starting ") + APP_NAME, JOptionPane.ERROR_MESSAGE);
                Log.error("CC3000", ex);
            }
            System.exit(1);
            return;
        }


        File app_icon_file = SMARTZONE? SZ_APP_ICON_FILE: CC_APP_ICON_FILE;
        if (app_icon_file.exists())
        {
            try
            {
                frame.setIconImage(ImageIO.read(app_icon_file));
            }
            catch (Exception ex)
            {
                Log.warn("CC3000", "Failed to set Application Icon", ex);
            }
        }

        frame.setJMenuBar(app.createMenuBar());

        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                controlCenter.handleClosing();
            }
        });

        // Network setup blocks for up to 6 seconds waiting on the update check and then on
        // connecting, so it runs off the event thread. The GUI is shown only after it finishes.
        new Thread(() -> initializeNetworkData(app)).start();
    }

    public static void initializeNetworkData(CommandCenter app)
    {
        try
        {
            Log.info("CC3000", "Checking for update.");
            // check for updates (and wait until we find out the answer)
            app.waitUntilWeveCheckedForUpdate();

            // Connect to SolarNet
            Log.info("CC3000", "Connecting to SolarNet.");
            // The connection must exist before the TCP upgrade and before the client details are
            // sent through carrierControlProtocol.
            app.connectToSolarNet();
            
            
            // Now that we are connected to the Carrier server, attempt to upgrade over the TCP connection if so configured.
            if (tryUpgradeOverTCP) {
                Log.info("CC3000", "Attempting to upgrade over TCP");
                new Thread(new UpgradeManager(), "TCP Upgrade Manager").start();
            }
            
            MsgClientDetails clientDetails = new MsgClientDetails();
            clientDetails.load();
            clientDetails.setCommandCenterMode(SMARTZONE?"SmartZone":"Command Center");
            clientDetails.setCommandCenterVersion("1.2.0-inhouse1");
            // This relies on connectToSolarNet having set serverCredential. If it is null, the
            // outer catch reports a launch failure and the window is never shown.
            clientDetails.setUser(app.serverCredential.username);
            clientDetails.setUserOrganization(app.serverCredential.organization);
            
            try
            {
                carrierControlProtocol.send(clientDetails);
            }
            catch (IOException ex)
            {
                Log.warn("CC3000", "Failed to send client details", ex);
            }
            
            Log.info("CC3000", "Showing the main frame.");
            // show the actual frame!
            SwingUtilities.invokeLater(() -> showGUI(app));

        }
        catch (Exception | Error ex)
        {
            alert(TR.get("Unable to launch Command Center: ") + ex);
        }
    }
    
    

    public static void showGUI(CommandCenter app)
    {
        // showGUI runs on the event thread, and topLevelTabs and powerManagementPage must already
        // be built by the time it is called.
        Component contents = app.topLevelTabs;
        frame.getContentPane().add(contents, BorderLayout.CENTER);
        app.powerManagementPage.setOperatingEnvironment(app);
        app.powerManagementPage.setLocalLibrary(app.solarnetLibrarianProtocol);
        app.powerManagementPage.start();

        app.mainFrame = frame;;

        // The frame is sized, maximized and shown in a later event-thread task, after the content
        // has been added above.
        SwingUtilities.invokeLater( () ->
        {
            frame.setSize(getFrameSize(true));

            // Maximize the window unless the no_maximize flag file exists:
            if (!new File("no_maximize").exists())
            {
                frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
            }
            frame.setVisible(true);

            if (app.findActiveTab() == app.mapPage)
            {
                Log.info("CC3000", "Activating map tab.");
                app.mapPage.activeTab();
            }

            if (app.localLibraries != null)
            {
                String[] options = {TR.get("Import Library"), TR.get("Don't Import Library"), TR.get("Don't ask again") };

                int choice = JOptionPane.showOptionDialog(frame,
                        "A legacy library from Control Center 3000 or an old Command Center has been found. Would you like to import it?",
                        TR.get("Import Library"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]
                    );
                // Choice 1 ("Don't Import") and -1 (the dialog was closed) both skip the import.
                // Choice 2 saves the preference so the question is not asked again, and choice 0
                // imports.
                if ((choice == 1) || (choice == -1))
                {
                    // no.
                }
                else if(choice == 2)
                {
                    preferences.putBoolean("Don't import cc3000 local library", true);
                }
                else
                {
                    importLocalLibrary(app.localLibraries);
                }
            }
            Log.info("CC3000", "Done initializing.");
        });
    }

    private void waitUntilWeveCheckedForUpdate()
    {
        synchronized(checkingForUpdateLock)
        {
            long now;
            // Waits at most 6000 ms after checkingForUpdateStartTime; a start time of -1 or a
            // cleared in-progress flag ends the wait at once. Example: started at t=10000 and now
            // t=13500 gives a 2500 ms wait. The loop re-checks after each wake, so early notifies
            // and spurious wakeups are handled.
            while(initialCheckForUpdateInProgress && checkingForUpdateStartTime != -1 &&
                    (checkingForUpdateStartTime+6000 > (now = System.currentTimeMillis())))
            {
                try
                {
                    // The timeout is recomputed from the same deadline each pass, so repeated
                    // wakeups never extend the total wait beyond 6000 ms.
                    checkingForUpdateLock.wait(checkingForUpdateStartTime + 6000 - now);
                }
                catch (Exception | Error ex)
                {
                    Log.error("CC3000", ex);
                }
            }
        }
    }

    private static void importLocalLibrary(LibrarianProtocol librarian)
    {

        // A single-element array so the listener can share and change the count.
        final int[] todo_count = new int[1];

        librarian.addListener(new CommandCenterClosure6(todo_count, librarian));
        try
        {
            librarian.requestLibraryList();
        }
        catch(Exception ex)
        {
            Log.error("CC3000", ex);
        }
    }

    public static Dimension getFrameSize(boolean proscriptive)
    {
        Rectangle scr = getMaximumWindowBounds();
        Dimension d = null;
        // With proscriptive=false this reads frame without checking it for null, so that path
        // needs a frame to exist.
        if (!proscriptive || frame != null)
        {
            d = frame.getSize();
        }

        // A proscriptive call, a missing size or a height under 100 px falls back to the default.
        // Example: a 1920x1080 screen area gives min(1919,1900)=1900 by min(1048,1060)=1048.
        if (proscriptive || d == null || d.height < 100)
        {
            d = new Dimension(Math.min(scr.width-1, 1900), Math.min(scr.height-32, 1060));
        }
        
        try
        {
            // Only when the file f exists is the frame placed on the second screen device, at x
            // equal to that screen's width and twice that width wide. Any failure, such as a
            // single screen with no index 1, is swallowed and the frame keeps its size.
            if(f.exists())
            {
                int x = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().width;
                int y = 0;
                int width = x*2;
                int height = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds().height;
                frame.setBounds(x, y, width, height);
            }
        }
        catch(Exception e) {}
        
        return d;
    }

    @Override
    public int compare(UnitData o1, UnitData o2)
    {
        // Units sort by id regardless of letter case, and a null id throws.
        return (o1.id.compareToIgnoreCase(o2.id));
    }

    public Component findActiveTab()
    {
        return topLevelTabs == null ? null : traverseTabs(topLevelTabs);
    }

    /**
     * Starting from the top-level tabs, while the selected component is itself a tab pane,
     * traverse further down the tree.
     * Returns the selected component that is not a tab pane.
     */
    private Component traverseTabs(Component startingComp)
    {
        Component comp = null;
        
        // Always starts from topLevelTabs, not from startingComp; each pass descends into the
        // selected child while that child is itself a tab pane. Returns null when a pane has no
        // selection.
        for (JTabbedPane pane = topLevelTabs; pane != null && (comp = pane.getSelectedComponent()) instanceof JTabbedPane; )
        {
            pane = (JTabbedPane)comp;
        }
        return comp;
    }

    @Override
    public void stateChanged(ChangeEvent ev)
    {
        Component comp = traverseTabs((Component)ev.getSource());
        if (comp == null)
            return;
        // The previous tab is read before pushing so it can be told it became inactive; tabHistory
        // only grows here and is never popped in this class.
        Component lastTab = tabHistory.peek();
        tabHistory.push(comp);

        // enable the CMS menu only for CMS unit panes.
        if( comp instanceof CmsUnitManagementPane )
        {
            cmsUnitMenu.setEnabled(true);
        }
        else
        {
            cmsUnitMenu.setEnabled(false);
        }

        if(lastTab instanceof ControlCenterTab)
            ((ControlCenterTab)lastTab).inactiveTab();
        if(comp instanceof ControlCenterTab )
            ((ControlCenterTab)comp).activeTab();
    }

    public void enableCmsUnitMenu(final boolean enable)
    {
        // Menu state is changed on the event thread, so these methods can be called from network
        // threads.
        SwingUtilities.invokeLater(new Runnable()
        {            
            public void run()
            {
                for( JMenuItem i : cmsMenuItems )
                {
                    i.setEnabled(enable);
                }
            }
        });
    }

    public void disableIntensityCurveMenuItem()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
           @Override
            public void run()
            {
                intensityCurveMenuItem.setEnabled(false);
            } 
        });
    }


    public void enableNtcipMenu(boolean enabled)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                menuItemNtcip.setEnabled(enabled);
            }
        });
    }

    public void enableRadarMenu(boolean enabled)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                menuItemRadar.setEnabled(enabled);
            }
        });
    }

    
    // Returns the selected CMS unit pane, or null if another tab is selected.
    public CmsUnitManagementPane getCurrentPane()
    {
        // Checks only the directly selected tab of mainTabs, not any nested tab pane.
        Component current = mainTabs.getSelectedComponent();
        if(current instanceof CmsUnitManagementPane)
        {
            return ((CmsUnitManagementPane)current);
        }

        return null;
    }
    
}
