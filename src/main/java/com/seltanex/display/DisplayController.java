package com.seltanex.display;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.controlconsole.SensorLog;
import com.seltanex.events.BatterySource;
import com.seltanex.events.ConfigVariableSource;
import com.seltanex.events.CountSource;
import com.seltanex.events.DataSource;
import com.seltanex.events.PhotoCells;
import com.seltanex.events.RadarSource;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.events.SwitchClosureSource;
import com.seltanex.events.TemperatureSource;
import com.seltanex.events.TimeSource;
import com.seltanex.info.DiskLog;
import com.seltanex.info.DisplayLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.info.PositionalDataGatherer;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.panel.PanelProtocolGenThree;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.SpecialEffects;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.scheduler.SchedulerServer;
import com.seltanex.server.Server;
import com.seltanex.util.FileUtils;
import com.seltanex.util.ProcessScheduler;
import com.seltanex.util.Saveable;

/**
 * The program that runs on the sign: it creates and joins the sign's parts (display drivers,
 * schedulers, librarian, information daemon, data sources, server) and keeps them reachable
 * through the singleton {@link #dc}.
 */
public class DisplayController
{
    private static final String LOG_ID = "DISPLAY_CONTROLLER";

    /** The one running controller. */
    public static volatile DisplayController dc;

    /** Runs the periodic jobs of the whole program. */
    public static ProcessScheduler processScheduler = new ProcessScheduler();

    /** Sign geometry written by "Set Sign Geometry". */
    public static final File SIGN_GEOMETRY_FILE = new File("/etc/solartech/sign_geometry.data");
    /** When present, the saved geometry is used even if the panel reports otherwise. */
    public static final File SIGN_GEOMETRY_FORCE_FILE = new File("/etc/solartech/sign_geometry_force");

    /** Time (ms) the panel needs to draw one frame; set by the string drivers. */
    public static volatile int drawLatency;

    /** Language of the local user interface. */
    public static volatile String displayLanguage = "English";

    private static volatile boolean extendedRuntimeCondition;

    /** Where the string setup of each serial port is kept. */
    static final String STRING_INFO_FILE = "/etc/string_info_%d.dat";
    /** The message library. */
    static final String LIBRARY_DIRECTORY = "/var/library";
    /** The sign's fonts. */
    static final String FONT_DIRECTORY = "/usr/share/fonts";
    /** Photocell channels read through the ADC. */
    static final int PHOTOCELL_CHANNELS = 2;
    /** The LCD of the RST/SLT controller board is bit-banged on GPIO 70-76 (under the LCD's root, see LCDDriver). */
    static final String RST_SLT_LCD_GPIO = "/sys/class/gpio/gpio70";
    /** Local mount daemon that mounts and unmounts the USB flash drive. */
    static final int MOUNT_DAEMON_PORT = 3245;

    // ---- instance members ----
    public DisplayDriver[] displayDrivers;
    public SchedulerServer[] schedulerServers;
    public BatterySource batteryMonitor;
    public PhotoCells photoCells;
    public TemperatureSource tempSource;
    public RadarSource radarSource;
    public LibrarianServer librarianServer;
    public PositionalDataGatherer positionalDataGatherer;
    public SourceDaemon2 sourceDaemon;
    public SpecialEffects specialEffects;
    public LocalDisplayFontManager fontManager;
    public AdcReader adcReader;
    public InfoProtocol informationProtocol;
    public InformationDaemon infoDaemon;
    public volatile byte[] networkSecret;
    public DirectConnectionManager connectionManager;
    public Server server;
    public final List<Saveable> saveables = new CopyOnWriteArrayList<Saveable>();
    public SensorLog sensorLog;
    public volatile boolean haveSomeIdeaWhatSignPanelWereConnectedTo;

    /**
     * @return true when every string of every sign panel is working without errors.
     */
    public static boolean workingPerfectly()
    {
        DisplayController c = dc;
        if (c == null || c.displayDrivers == null)
            return false;
        for (DisplayDriver d : c.displayDrivers)
            if (!d.workingPerfectly())
                return false;
        return true;
    }

    /**
     * A speed limit trailer: the RST/SLT controller board driving a panel too large for a radar
     * speed readout.
     */
    public static boolean isSpeedLimitTrailer()
    {
        return isRstSltBoard() && !isRadarSpeedTrailer();
    }

    /** A radar speed trailer with a second sign panel (RST-V). */
    public static boolean isRstV()
    {
        DisplayController c = dc;
        return isRadarSpeedTrailer() && c.displayDrivers.length > 1;
    }

    /** The sign panel is the small speed readout of a radar speed trailer. */
    public static boolean isRadarSpeedTrailer()
    {
        DisplayController c = dc;
        if (c == null || c.displayDrivers == null || c.displayDrivers.length == 0)
            return false;
        return c.displayDrivers[0].looksLikeRadarSpeedTrailer();
    }

    /** The sign panel is made of character cells. */
    public static boolean isCharacterCell()
    {
        DisplayController c = dc;
        if (c == null || c.displayDrivers == null || c.displayDrivers.length == 0)
            return false;
        return c.displayDrivers[0].isCharacterCell();
    }

    /** The controller is the RST/SLT board, which has a character LCD and keypad instead of a touchscreen. */
    public static boolean isRstSltBoard()
    {
        return new File(System.getProperty("seltanex.lcd.root", "") + RST_SLT_LCD_GPIO).exists();
    }

    /**
     * Asks the local mount daemon to unmount the USB flash drive.
     */
    public static void unmountFlashDrive()
    {
        try (Socket s = new Socket("127.0.0.1", MOUNT_DAEMON_PORT))
        {
            s.getOutputStream().write(0);   // 0 = unmount, 1 = mount
            s.getOutputStream().flush();
            int ret = s.getInputStream().read();
            if ((ret & 1) != 1)
                Log.warn(LOG_ID, "unable to unmount the flash drive");
        }
        catch (IOException ex)
        {
            Log.warn(LOG_ID, "unable to reach the mount daemon: " + ex);
        }
    }

    /**
     * Set by the battery monitor while the solar panels have given no charge for a while, so
     * that the unit has to run longer on its battery.
     */
    public static void setExtendedRuntimeCondition(boolean on)
    {
        if (extendedRuntimeCondition != on)
        {
            Log.info(LOG_ID, "extended runtime condition: " + on);
            DiskLog.log(LOG_ID + " extended runtime condition: " + on);
        }
        extendedRuntimeCondition = on;
    }

    /** @return the bitrate of the first string of the first sign panel. */
    public static int getSignPanelCurrentBitrate()
    {
        DisplayController c = dc;
        if (c == null || c.displayDrivers == null || c.displayDrivers.length == 0)
            return 0;
        return c.displayDrivers[0].drivers[0].getCurrentBitrate();
    }

    /** @return the revision number of the message library. */
    public static int getCurrentLibrarianRevision()
    {
        DisplayController c = dc;
        if (c == null || c.librarian == null)
            return 0;
        return c.librarian.getCurrentRevision();
    }

    /** @return true when the modules of some string can detect failed pixels. */
    public boolean pixelFailureDetectionSupported()
    {
        if (displayDrivers == null)
            return false;
        for (DisplayDriver d : displayDrivers)
            for (StringDriver s : d.drivers)
                if (s.modulesCanDetectPixelFailures)
                    return true;
        return false;
    }

    /** The message library behind librarianServer. */
    Librarian librarian;

    DisplayController()
    {
    }

    /**
     * Starts the sign: loads the native library, then creates and joins the sign's parts.
     */
    public static void main(String[] args) throws Exception
    {
        System.loadLibrary(NATIVE_LIBRARY);
        DisplayController c = new DisplayController();
        dc = c;
        c.start();
        c.startLocalInterface();
    }

    /** Name of the JNI library (libseltanex.so) with the hardware natives. */
    public static final String NATIVE_LIBRARY = "seltanex";

    /**
     * Creates and starts the sign's services.  On return the sign listens on the network, drives
     * its panels and reads its sensors.
     */
    void start() throws IOException
    {
        Log.info(LOG_ID, "starting the sign controller");
        DiskLog.log(LOG_ID + " starting");

        saveables.add(Log.getSaveable());
        Thread ps = new Thread(processScheduler::run, "ProcessScheduler");
        ps.setDaemon(true);
        ps.start();

        networkSecret = readNetworkSecret();
        connectionManager = new DirectConnectionManager("127.0.0.1", ConnectionManager.CONN_TYPE_INET, networkSecret, false);
        connectionManager.connect(null);

        sourceDaemon = new SourceDaemon2(connectionManager, networkSecret);
        sourceDaemon.start();

        infoDaemon = new InformationDaemon(connectionManager, networkSecret);
        infoDaemon.start();
        informationProtocol = InfoProtocol.getConnection(connectionManager);
        informationProtocol.setName("LocalInfoProtocol");
        informationProtocol.start();

        librarian = new Librarian(LIBRARY_DIRECTORY);
        librarianServer = new LibrarianServer(librarian, connectionManager, networkSecret);
        librarianServer.start();

        adcReader = new AdcReader();
        adcReader.setName("AdcReader");
        adcReader.setDaemon(true);
        adcReader.start();

        // the sign's font directory, or the fonts shipped on the class path when it has none
        fontManager = new File(FONT_DIRECTORY, "fontList.txt").exists() ? new LocalDisplayFontManager(FONT_DIRECTORY)
                                                                         : new LocalDisplayFontManager();
        startDisplayDrivers();

        server = new Server(connectionManager, librarianServer);
        server.start();

        // every source is in place before any starts: they look each other up through dc
        batteryMonitor = new BatterySource(sourceDaemon);
        photoCells = new PhotoCells(sourceDaemon, PHOTOCELL_CHANNELS);
        tempSource = new TemperatureSource(sourceDaemon);
        if (isRadarSpeedTrailer())
            radarSource = new RadarSource(sourceDaemon);
        DataSource[] sources = { batteryMonitor, photoCells, tempSource, new TimeSource(sourceDaemon), new CountSource(sourceDaemon),
                                 new SwitchClosureSource(sourceDaemon), new ConfigVariableSource(sourceDaemon), radarSource };
        for (DataSource source : sources)
            if (source != null)
                source.start();

        positionalDataGatherer = new PositionalDataGatherer();
        positionalDataGatherer.start();

        Watchdog watchdog = new Watchdog();
        watchdog.setName("Watchdog");
        watchdog.start();

        sensorLog = new SensorLog();
        sensorLog.start();
        DisplayLog.start();
        UnitDataTransmissionScheduler.start();

        Log.info(LOG_ID, "sign controller started");
    }

    /**
     * The comm secret kept by InformationDaemon.setCommSecret, or the default one.
     */
    static byte[] readNetworkSecret()
    {
        File f = new File("/etc/solartech/comm_secret");
        if (f.exists())
        {
            try
            {
                byte[] secret = FileUtils.slurpData(f);
                if (secret.length > 0)
                    return secret;
            }
            catch (IOException ex)
            {
                Log.error(LOG_ID, ex);
            }
        }
        return DirectConnectionManager.DEFAULT_SECRET;
    }

    /**
     * Creates a display driver (and its scheduler and scheduler server) for each sign panel,
     * from the saved sign geometry and string setups, detecting the strings when none are saved.
     */
    private void startDisplayDrivers() throws IOException
    {
        StringDriverSetupInfo[] strings = readStringInfo();
        if (strings.length == 0)
            strings = detectStrings();

        SignGeometry geometry = null;
        if (SIGN_GEOMETRY_FILE.exists())
        {
            try (InputStream in = new FileInputStream(SIGN_GEOMETRY_FILE))
            {
                geometry = new SignGeometry(in);
            }
            catch (IOException ex)
            {
                Log.error(LOG_ID, "unreadable sign geometry: ", ex);
            }
        }
        // a string of 3.1b modules tells only how many modules it has: the geometry places them
        if (geometry != null)
            for (SignGeometry.Sign sign : geometry.signs)
                for (SignGeometry.DisplayString ds : sign.strings)
                    for (int i = 0; i < strings.length; i++)
                        if (strings[i].port == ds.id && strings[i].type == 1)
                            strings[i] = new StringDriverSetupInfo(ds.id, 1, ds.x, ds.y, ds.modulesPerRow * 6, ds.rowCount * 9,
                                                                   strings[i].detectedModules);

        List<StringDriverSetupInfo[]> panels = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        if (geometry != null && geometry.signs.length > 1)
        {
            // one panel per sign, each with the strings the geometry gives it
            for (SignGeometry.Sign sign : geometry.signs)
            {
                List<StringDriverSetupInfo> l = new ArrayList<>();
                for (SignGeometry.DisplayString ds : sign.strings)
                    for (StringDriverSetupInfo si : strings)
                        if (si.port == ds.id)
                            l.add(si);
                panels.add(l.toArray(new StringDriverSetupInfo[l.size()]));
                sizes.add(new int[] { sign.width, sign.height });
            }
        }
        else
        {
            int w = 0, h = 0;
            for (StringDriverSetupInfo si : strings)
            {
                w = Math.max(w, si.topLeftX + si.width);
                h = Math.max(h, si.topLeftY + si.height);
            }
            if (geometry != null && geometry.signs.length == 1)
            {
                w = geometry.signs[0].width;
                h = geometry.signs[0].height;
            }
            if (strings.length == 0)
            {
                // DisplayDriver assumes two 3.1b strings when it gets no setup
                w = 48;
                h = 27;
            }
            panels.add(strings);
            sizes.add(new int[] { w, h });
        }

        specialEffects = new SpecialEffects(sizes.get(0)[0], sizes.get(0)[1]);
        displayDrivers = new DisplayDriver[panels.size()];
        schedulerServers = new SchedulerServer[panels.size()];
        for (int i = 0; i < panels.size(); i++)
        {
            displayDrivers[i] = new DisplayDriver(i + 1, panels.get(i), sizes.get(i)[0], sizes.get(i)[1], fontManager,
                                                  sourceDaemon, connectionManager, networkSecret, specialEffects);
        }
        haveSomeIdeaWhatSignPanelWereConnectedTo = strings.length > 0;
        for (int i = 0; i < displayDrivers.length; i++)
        {
            // the scheduler fetches its sequences from the library and reports through its server;
            // both must be in place before the driver starts it
            schedulerServers[i] = new SchedulerServer(i == 0 ? "first" : "second", connectionManager, displayDrivers[i].getScheduler());
            displayDrivers[i].getLibrarian().addListener(displayDrivers[i].getScheduler().librarianPacketHandler);
            displayDrivers[i].start();
            schedulerServers[i].start();
        }
    }

    /** @return the saved setup of each serial port that has one. */
    static StringDriverSetupInfo[] readStringInfo()
    {
        List<StringDriverSetupInfo> l = new ArrayList<>();
        for (int port = 0; port < 2; port++)
        {
            File f = new File(String.format(STRING_INFO_FILE, port));
            if (!f.exists())
                continue;
            try (InputStream in = new DataInputStream(new FileInputStream(f)))
            {
                l.add(new StringDriverSetupInfo(in));
            }
            catch (IOException ex)
            {
                Log.error(LOG_ID, "unreadable " + f + ": ", ex);
            }
        }
        return l.toArray(new StringDriverSetupInfo[l.size()]);
    }

    /**
     * Asks what is connected to each serial port: a next generation panel, or a string of 3.1b
     * modules (one row of them).  What is found is saved for the next start.
     */
    private StringDriverSetupInfo[] detectStrings()
    {
        List<StringDriverSetupInfo> l = new ArrayList<>();
        int y = 0;
        for (int port = 0; port < 2; port++)
        {
            StringDriverSetupInfo si = null;
            if (StringDriverGenThree.isNextGenDeviceConnected(port))
            {
                int type = StringDriverGenThree.translateStringDriverType(PanelProtocolGenThree.MODULE_TYPE_V7CC);
                StringDriverGenThree d = new StringDriverGenThree(new StringDriverSetupInfo(port, type, 0, y, 0, 0, true));
                si = new StringDriverSetupInfo(port, d, 0, y, d.getSignWidth(), d.getSignHeight(), true);
            }
            else
            {
                int count = StringDriver31b.readModuleCount(port);
                if (count > 0)
                    si = new StringDriverSetupInfo(port, 1, 0, y, count * 6, 9, true);
            }
            if (si == null)
                continue;
            l.add(si);
            y += si.height;
            File f = new File(String.format(STRING_INFO_FILE, port));
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
            {
                si.write(out);
            }
            catch (IOException ex)
            {
                Log.error(LOG_ID, "unable to save " + f + ": ", ex);
            }
        }
        return l.toArray(new StringDriverSetupInfo[l.size()]);
    }

    /**
     * Starts the sign's own user interface: the touchscreen console on a unit with a screen, the
     * character LCD and keypad on an RST/SLT board or a character-cell sign without one.
     */
    void startLocalInterface()
    {
        if ((isRstSltBoard() || isCharacterCell()) && GraphicsEnvironment.isHeadless())
        {
            RSTSLTInterface.getInstance(displayDrivers[0].boardWidth, displayDrivers[0].boardHeight);
        }
        else if (!GraphicsEnvironment.isHeadless())
        {
            new ControlConsole().start();
        }
        else
        {
            Log.info(LOG_ID, "no screen: the touchscreen console is not started");
        }
    }
}
