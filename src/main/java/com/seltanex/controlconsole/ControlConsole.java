package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextEditor;
import com.seltanex.util.TextRequester;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * The sign's touchscreen console: one window of screenDimension that shows one ControlPane at a
 * time, chosen by its screen id, and keeps a history of the screens shown so that goBack returns
 * to the previous one. It holds the login state, the sizes and colours shared by the panes, and
 * the connections to the sign's own services (librarian, scheduler) that the panes use. It is also
 * the MediaFetcher of every pane: texts, choices, string input and progress are shown above the
 * current screen, and the editors (messages, effects, images, schedules) are screens of their own.
 * <p>
 * Screen 0 is the splash screen; going there logs out. The ids of the other screens are the ones
 * the panes and the menu file pass to go() (see createPane).
 */
public class ControlConsole implements MediaFetcher, SequenceRequester
{
    private static final String LOG_ID = "CONSOLE";

    // ------------------------------------------------------------------------------------------
    // Shared constants and sizes
    // ------------------------------------------------------------------------------------------

    public static final Color OK_COLOR = new Color(0x00BB00);
    public static final Color CANCEL_COLOR = new Color(0xDD0000);
    public static final Color CAUTION_COLOR = new Color(0xFFCC00);

    /** Margins of the panes' buttons. */
    public static Insets buttonMargins = new Insets(4, 4, 4, 4);

    /** Size of the LCD the console fills. */
    public static Dimension screenDimension = new Dimension(800, 600);

    /** True on screens of 240 lines or less, which use the older compact layout. */
    public static boolean classicInterface = false;

    /** Size of the LED sign panel, in pixels. */
    public static int boardWidth;
    public static int boardHeight;

    /** Frame transmission time of the sign panel (ms), used by the preview renderers. */
    public static int latency;
    /** Minimum draw delay of the sign panel (ms); written by the string drivers. */
    public static int drawLatency;

    /** Preview sizes: pixel size, left and right padding of one LED in the previews. */
    public static int previewPixelWidth = 2;
    public static int previewLeftPadding = 0;
    public static int previewRightPadding = 1;

    // ------------------------------------------------------------------------------------------
    // The sign's services that the panes use
    // ------------------------------------------------------------------------------------------

    public static LocalDisplayFontManager fontManager;
    public static DirectConnectionManager connectionManager;
    public static LibrarianProtocol librarian;
    /** Scheduler of the first sign panel. */
    public static SchedulerProtocol scheduler;
    /** Scheduler of the second sign panel (RST-V boards); null when there is none. */
    public static SchedulerProtocol scheduler2;
    public static DataSourcesListModel dataSourcesListModel;
    public static ScreenKeyboard keyboard;

    // ------------------------------------------------------------------------------------------
    // Login state
    // ------------------------------------------------------------------------------------------

    public static AuthCredential credential = AuthCredential.LOGGED_OUT;

    /** Inactivity after which a logged-in user is logged out, when auto-logout is enabled. */
    static final int AUTO_LOGOUT_MS = 600000;

    private static volatile boolean autoLogoutEnabled = true;

    private static boolean translationsLoaded = false;

    /** Set once the scheduler connection to the sign is up. */
    static volatile boolean schedulerConnected = false;

    // ------------------------------------------------------------------------------------------
    // Screen ids of the screens reached through the MediaFetcher calls
    // ------------------------------------------------------------------------------------------

    static final int SPLASH = 0;
    static final int MAIN_MENU = 2;
    static final int LOGIN = 100;
    static final int COMPOSE_SEQUENCE = 101;
    static final int LIBRARY_SEQUENCE = 102;
    static final int LINE_EFFECTS = 103;
    static final int SPECIAL_EFFECTS = 104;
    static final int SCROLLING_TEXT = 105;
    static final int IMAGE = 106;
    static final int OVERRIDE_SCHEDULE = 107;
    static final int MANAGE_SCHEDULES = 108;
    static final int DYNAMIC_STRING = 109;
    /** Screen ids of the schedule wizard's pages (ScheduleCreationPanes). */
    static final int FIRST_WIZARD_PAGE = 39;
    static final int LAST_WIZARD_PAGE = 46;

    /** The running console; the static members act on it. */
    static ControlConsole console;

    // ------------------------------------------------------------------------------------------
    // Instance state
    // ------------------------------------------------------------------------------------------

    JFrame frame;
    final JPanel content;
    private final JLayeredPane layers;

    private final Map<Integer, ControlPane> panes = new HashMap<Integer, ControlPane>();
    final LinkedList<Integer> history = new LinkedList<Integer>();
    ControlPane current = null;
    int currentId = -1;
    private JComponent shownCenter = null;
    private JComponent shownFocus = null;

    private final ArrayList<Popup> popups = new ArrayList<Popup>();
    private final Map<Integer, ProgressPopup> progress = new HashMap<Integer, ProgressPopup>();
    private int nextProgressId = 1;
    private int lastProgressId = -1;

    private SequenceRequester sequenceRequester;
    private int loginDestination = MAIN_MENU;
    private Timer autoLogoutTimer;

    private CreateSequencePane createSequencePane;
    private ScheduleCreationPanes scheduleCreationPanes;

    /**
     * Builds the console window for the sign run by DisplayController.dc. The window is not shown
     * until start() is called.
     */
    public ControlConsole()
    {
        this(screenSizeFromSettings());
    }

    public ControlConsole(Dimension screen)
    {
        screenDimension = screen;
        classicInterface = screen.height <= 240;

        DisplayController dc = DisplayController.dc;
        if (dc != null && dc.displayDrivers != null && dc.displayDrivers.length > 0) {
            boardWidth = dc.displayDrivers[0].boardWidth;
            boardHeight = dc.displayDrivers[0].boardHeight;
            latency = dc.displayDrivers[0].getFrameTransmissionDelay();
        }
        if (drawLatency == 0)
            drawLatency = DisplayController.drawLatency;
        if (dc != null)
            fontManager = dc.fontManager;
        setPreviewSizes();

        // The screens translate their texts through TR, which needs its language table.
        if (!translationsLoaded) {
            TR.loadTranslations();
            translationsLoaded = true;
        }
        if (dataSourcesListModel == null)
            dataSourcesListModel = new DataSourcesListModel();
        // The previews of the screens take their renderers from the pool, a new one each time.
        SequenceRendererThreadPool.setCapacity(-1);

        // The screens go in content; popups are layered above it. The window itself is made by
        // start(), so the console can also be driven without a display.
        content = new JPanel(new BorderLayout());
        content.setBackground(Color.BLACK);
        content.setBounds(0, 0, screenDimension.width, screenDimension.height);
        layers = new JLayeredPane();
        layers.setPreferredSize(screenDimension);
        layers.add(content, JLayeredPane.DEFAULT_LAYER);
        layers.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e)
            {
                content.setBounds(0, 0, layers.getWidth(), layers.getHeight());
                for (Popup p : popups)
                    p.setBounds(0, 0, layers.getWidth(), layers.getHeight());
            }
        });

        console = this;
        try {
            keyboard = ScreenKeyboard.getKeyboard();
        } catch (Exception ex) {
            // Without keyboard files (/usr/share/keyboards) the screens work without a keyboard.
            Log.error(LOG_ID, "No on-screen keyboard", ex);
            keyboard = null;
        }
    }

    /**
     * Reads the screen size from the "console.screen" system property ("WIDTHxHEIGHT"); the
     * default is the 800x600 screen that the screens are laid out for.
     */
    static Dimension screenSizeFromSettings()
    {
        String s = System.getProperty("console.screen", "800x600");
        try {
            int x = s.indexOf('x');
            return new Dimension(Integer.parseInt(s.substring(0, x).trim()), Integer.parseInt(s.substring(x + 1).trim()));
        } catch (Exception ex) {
            Log.warn(LOG_ID, "Bad console.screen value \"%s\", using 800x600", s);
            return new Dimension(800, 600);
        }
    }

    /**
     * Preview LEDs are pitched so that three previews of the board fit across the screen, at one
     * to four screen pixels per LED.
     */
    private static void setPreviewSizes()
    {
        if (boardWidth <= 0)
            return;
        int pitch = Math.max(1, Math.min(4, (screenDimension.width / 3 - 8) / boardWidth));
        previewPixelWidth = pitch > 1 ? pitch - 1 : 1;
        previewLeftPadding = 0;
        previewRightPadding = pitch > 1 ? 1 : 0;
    }

    /**
     * Connects the console to the sign's librarian and scheduler, shows the window and the splash
     * screen, and starts the auto-logout timer.
     */
    public void start()
    {
        String language = InformationDaemon.getConfiguration("Display Language");
        if (language != null && !"".equals(language) && !"english".equals(language)) {
            try {
                TR.setLanguage(language);
            } catch (Exception ex) {
                Log.error(LOG_ID, "Unable to use the display language " + language, ex);
            }
        }

        connectServices();

        autoLogoutTimer = new Timer(AUTO_LOGOUT_MS, ev -> autoLogOut());
        autoLogoutTimer.setRepeats(false);
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event)
            {
                if (event.getID() == MouseEvent.MOUSE_PRESSED && autoLogoutTimer != null)
                    autoLogoutTimer.restart();
            }
        }, AWTEvent.MOUSE_EVENT_MASK);

        // In an ordinary window (not on the sign's frame buffer, fbpeer) the screens draw through
        // ConsoleGraphics, which adds the frame buffer's drawing operations.
        if (!String.valueOf(System.getProperty("awt.toolkit")).contains("fbpeer")
                && !String.valueOf(System.getProperty("java.awt.graphicsenv")).contains("fbpeer"))
            ConsoleGraphics.install();

        onEdt(() -> {
            frame = new JFrame("Control Console");
            frame.setUndecorated(true);
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setContentPane(layers);
            frame.pack();
            frame.setResizable(false);
            frame.setVisible(true);
            logOut();
        });
    }

    /**
     * The librarian is a local client of the sign's librarian server; the schedulers are reached
     * through the sign's own server on 127.0.0.1 (port 40701, plus one per further panel).
     */
    void connectServices()
    {
        DisplayController dc = DisplayController.dc;
        if (dc == null)
            return;
        try {
            LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
            dc.librarianServer.addLocalClient(llp);
            librarian = llp;
        } catch (Exception ex) {
            Log.error(LOG_ID, "Unable to attach to the librarian", ex);
        }
        try {
            connectionManager = new DirectConnectionManager("127.0.0.1", 0, dc.networkSecret, false);
            connectionManager.connect(null);
            scheduler = new SchedulerProtocol(connectionManager, dc.networkSecret, false, true, false, new SchedulerPacketHandler() { });
            if (dc.displayDrivers != null && dc.displayDrivers.length > 1)
                scheduler2 = new SchedulerProtocol(connectionManager, dc.networkSecret, false, true, false, new SchedulerPacketHandler() { });
        } catch (Exception ex) {
            Log.error(LOG_ID, "Unable to set up the scheduler connection", ex);
            return;
        }
        Thread t = new Thread(() -> {
            connectScheduler(scheduler, 40701);
            if (scheduler2 != null)
                connectScheduler(scheduler2, 40702);
            connectSourceDaemon();
        }, "Console scheduler connect");
        t.setDaemon(true);
        t.start();
    }

    private static void connectScheduler(SchedulerProtocol s, int port)
    {
        try {
            ConnectionManagerConnection c = null;
            for (int tries = 0; c == null && tries < 600; tries++) {
                try {
                    c = connectionManager.getConnection(port);
                } catch (SocketException ex) {
                    Thread.sleep(100);
                }
            }
            if (c == null) {
                Log.error(LOG_ID, "No scheduler on port %d", port);
                return;
            }
            s.connect(c);
            s.start();
            if (s == scheduler)
                schedulerConnected = true;
        } catch (Exception ex) {
            Log.error(LOG_ID, "Unable to connect the scheduler on port " + port, ex);
        }
    }

    /**
     * Fills dataSourcesListModel with the sign's event and data sources (for data-driven schedules
     * and dynamic text), as announced by its source daemon on port 30101.
     */
    private static void connectSourceDaemon()
    {
        try {
            ConnectionManagerConnection c = connectionManager.getConnection(30101);
            SourceProtocol sources = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
            sources.connect(c);
            sources.start();
            final DataSourcesListModel model = dataSourcesListModel;
            sources.addListener((EventsPacketHandler) Proxy.newProxyInstance(ControlConsole.class.getClassLoader(),
                    new Class<?>[] { EventsPacketHandler.class }, (proxy, method, args) -> {
                        switch (method.getName()) {
                        case "descriptionPacket":
                            model.eventListModel.descriptionPacket((EventsEventDescriptionPacket) args[0]);
                            break;
                        case "textSourceInformationPacket":
                            model.dataListModel.textSourceInformationPacket((EventsTextSourceInformationPacket) args[0]);
                            break;
                        case "graphicsSourceInformationPacket":
                            model.dataListModel.graphicsSourceInformationPacket((EventsGraphicsSourceInformationPacket) args[0]);
                            break;
                        case "sourceUnavailablePacket":
                            model.eventListModel.sourceUnavailablePacket((EventsSourceUnavailablePacket) args[0]);
                            model.dataListModel.sourceUnavailablePacket((EventsSourceUnavailablePacket) args[0]);
                            break;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "console data sources";
                        default:
                            break;
                        }
                        return null;
                    }));
            sources.dataSourceNotificationRequest();
            sources.eventSourceNotificationRequest();
        } catch (Exception ex) {
            Log.error(LOG_ID, "Unable to list the sign's data sources", ex);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Screens
    // ------------------------------------------------------------------------------------------

    /**
     * Creates the pane of a screen id, or returns null for ids without a screen. Panes are made
     * on first use and kept.
     */
    ControlPane createPane(int id) throws Exception
    {
        switch (id) {
        case 0: return new SplashScreen();
        case 2: return new MenuPane(this);
        case 3: return new QuickPickPane(this, fontManager);
        case 7: return new SetSequencePane(this);
        case 12: return new ModuleTestPane(this);
        case 14: return new ScheduleOverviewPane(this);
        case 21: return new SetTimePane(this);
        case 22: return new PhotoCellLimitsPane(this);
        case 23: return new SetQuickPicksPane(this);
        case 24: case 25: case 26: case 27:
            return new ManageUsersPane(this);
        case 28: return new SignShutdownPane(this);
        case 33: return new HelpPane(this);
        case 34: return new ViewSecretsPane(this);
        case 35: return new AutoLogoutPane();
        case 36: return new SignTestPane(this);
        case 37: return new LanguageSelectionPane(this);
        case 38: return new IPAddressConfigurationPane(this);
        case 48: return new ModuleTypeOverridePane(this);
        case 49:
            if (DisplayController.isRstV())
                return new RstVPane(this);
            return new RadarSpeedTrailerPane(this);
        case 50: return new ResetToDefaultsPane(this);
        case 51: return new BlankScreenPane(this);
        case 52: return new RebootPane(this);
        case 53: return new ModemConfigPane(this);
        case 54: return new RadarConfigPane(this);
        case 55: return new BatteryOffsetPane(this);
        case 56: return new InterfaceLanguagePane(this);
        case 57: return new NtcipControlPane(this);
        case 58: return new PhysicalParametersPane(this);
        case 59: return new InstantMessagePane(this);
        case 60: return new ClearOverrideSchedulePane(this);
        case 62: return new ProvisionPane(this);
        case 63: return new SetLedBacklightPane(this);
        case 64: return new PowerSavingAdvicePane(this);
        case 67: return new FlashingBeaconsPane(this);
        case 68: return new PhotocellOverridePane(this);
        case 71: return new WifiPane(this);
        case 72: return new CommPassphrasePane(this);
        case 73: return new SpeedLimitTrailerPane(this);
        case 75: return new CellLoggingPane(this);
        case LOGIN: return new LoginPane();
        case COMPOSE_SEQUENCE:
            createSequencePane = new CreateSequencePane(this, dataSourcesListModel);
            return createSequencePane;
        case SCROLLING_TEXT: return new ScrollingTextPane(this);
        case OVERRIDE_SCHEDULE: return new SetOverrideSchedulePane(this);
        case MANAGE_SCHEDULES: return new ManageSchedulesPane(this);
        default: return null;
        }
    }

    /** Returns the pane of a screen id, creating it when needed; null when there is none. */
    ControlPane paneFor(int id)
    {
        if (id >= 24 && id <= 27)
            id = 24; // one user-account pane serves the four account levels
        ControlPane p = panes.get(id);
        if (p == null) {
            try {
                p = createPane(id);
            } catch (Exception ex) {
                Log.error(LOG_ID, "Unable to create screen " + id, ex);
                p = null;
            }
            if (p != null) {
                connectHandlers(p);
                panes.put(id, p);
            }
        }
        return p;
    }

    /**
     * Screens take part in the sign's scheduler and librarian protocols through their public
     * schedulerPacketHandler and librarianPacketHandler fields: the console adds them as listeners
     * of its protocols, which hands each handler its protocol.
     */
    static void connectHandlers(Object screen)
    {
        if (screen instanceof ManageSchedulesPane)
            connectHandlers(((ManageSchedulesPane) screen).editor);
        for (java.lang.reflect.Field f : screen.getClass().getFields()) {
            try {
                Object h = f.get(screen);
                if (h instanceof SchedulerPacketHandler && scheduler != null)
                    scheduler.addListener((SchedulerPacketHandler) h);
                else if (h instanceof LibrarianPacketHandler && librarian != null)
                    librarian.addListener((LibrarianPacketHandler) h);
            } catch (IllegalAccessException ex) {
                Log.error(LOG_ID, "Unable to connect " + f, ex);
            }
        }
    }

    /** Registers a pane under a screen id, replacing any earlier one. */
    void setPane(int id, ControlPane pane)
    {
        panes.put(id, pane);
    }

    /** Switches to screen id and puts it on the history. Going to screen 0 logs out. */
    public static void go(final int screenId)
    {
        onEdt(() -> {
            if (console != null)
                console.show(screenId);
        });
    }

    /** Returns to the previous screen in the history. */
    public static void goBack()
    {
        onEdt(() -> {
            if (console != null)
                console.back();
        });
    }

    /** Takes every entry of screenId out of the history; the screen shown stays until left. */
    public static void removeFromHistory(final int screenId)
    {
        onEdt(() -> {
            if (console != null)
                console.history.removeIf(i -> i == screenId);
        });
    }

    void show(int id)
    {
        if (id == SPLASH) {
            logOut();
            return;
        }
        ControlPane pane = paneFor(id);
        if (pane == null) {
            Log.error(LOG_ID, "No screen has the id %d", id);
            showText(TR.get("This function is not available on this sign."));
            return;
        }
        if (id >= 24 && id <= 27)
            ((ManageUsersPane) pane).setAuthLevel(id == 27 ? 0 : id - 23);
        if (id == MAIN_MENU && pane instanceof MenuPane && isLoggedIn())
            enterMainMenu((MenuPane) pane);

        if (current != null && current != pane)
            hide(current);
        history.push(id);
        current = pane;
        currentId = id;
        Log.info(LOG_ID, "go(%d) %s", id, pane.getClass().getSimpleName());
        try {
            pane.showPane(true);
        } catch (RuntimeException ex) {
            // A screen that fails to open (for example for want of a local service) is left:
            // the previous screen comes back and the user is told.
            Log.error(LOG_ID, "Screen " + id + " failed to open", ex);
            history.removeIf(i -> i == id);
            back();
            showText(TR.get("This function is not available on this sign.") + " (" + ex + ")");
        }
    }

    /** Hides a screen; a screen that fails to hide is logged and left, so the console goes on. */
    void hide(ControlPane pane)
    {
        try {
            pane.hidePane();
        } catch (RuntimeException ex) {
            Log.error(LOG_ID, "Error hiding " + pane.getClass().getSimpleName(), ex);
        }
    }

    void back()
    {
        if (current != null && !history.isEmpty() && history.peek() == currentId)
            history.pop();
        if (history.isEmpty()) {
            logOut();
            return;
        }
        int id = history.peek();
        ControlPane pane = paneFor(id);
        if (pane == null) {
            history.pop();
            back();
            return;
        }
        if (current != null && current != pane)
            hide(current);
        current = pane;
        currentId = id;
        Log.info(LOG_ID, "goBack() to %d %s", id, pane.getClass().getSimpleName());
        pane.showPane(false);
    }

    /**
     * A logged-in user entering the menu starts on its main page ("DISPLAY") instead of the
     * login page, which is the menu file's first page.
     */
    private static void enterMainMenu(MenuPane menu)
    {
        ArrayList<com.seltanex.menugui.MenuNode> pages = menu.pages.children;
        for (int i = 0; pages != null && i < pages.size(); i++) {
            if ("DISPLAY".equals(pages.get(i).id)) {
                menu.setEntryPage(i);
                return;
            }
        }
    }

    /**
     * Puts pane in the window. focus, when not null, is the component that the on-screen
     * keyboard types into; the keyboard is then shown below the pane.
     */
    public static void setCenter(final JComponent pane, final JComponent focus)
    {
        onEdt(() -> {
            if (console != null)
                console.center(pane, focus);
        });
    }

    void center(JComponent pane, JComponent focus)
    {
        removeTemporaryPopups();
        if (shownCenter != null && shownCenter != pane)
            shownCenter.setVisible(false);
        // Screens are built hidden and become visible while they are in the window.
        pane.setVisible(true);
        content.removeAll();
        Dimension max = pane.getMaximumSize();
        if (max.width < screenDimension.width && max.height < screenDimension.height) {
            // A screen of fixed size (the 320x240 splash screen) is shown in the middle.
            JPanel middle = new JPanel(new GridBagLayout());
            middle.setBackground(Color.BLACK);
            middle.add(pane);
            content.add(middle, BorderLayout.CENTER);
        } else {
            content.add(pane, BorderLayout.CENTER);
        }
        shownCenter = pane;
        shownFocus = focus;
        if (focus != null && keyboard != null) {
            if (focus instanceof JTextComponent)
                keyboard.setTarget((JTextComponent) focus);
            else if (focus instanceof TextEditor)
                keyboard.setTarget((TextEditor) focus);
            else
                keyboard.clearTarget();
            content.add(keyboard, BorderLayout.SOUTH);
            keyboard.showKeyboard();
            focus.requestFocusInWindow();
        } else if (keyboard != null) {
            keyboard.clearTarget();
        }
        content.revalidate();
        content.repaint();
    }

    /** The composition screen (made when first needed). */
    CreateSequencePane compositionScreen()
    {
        paneFor(COMPOSE_SEQUENCE);
        return createSequencePane;
    }

    /** The component in the window now. */
    JComponent getCenter()
    {
        return shownCenter;
    }

    // ------------------------------------------------------------------------------------------
    // Login
    // ------------------------------------------------------------------------------------------

    static boolean isLoggedIn()
    {
        return credential != null && credential != AuthCredential.LOGGED_OUT;
    }

    /**
     * Goes to destinationScreen once a user is logged in: at once when someone is logged in or the
     * sign needs no login, through the menu's own login page for the main menu, and through the
     * password screen otherwise.
     */
    public static void authenticate(final int destinationScreen)
    {
        onEdt(() -> {
            if (isLoggedIn()) {
                go(destinationScreen);
            } else if (!AuthCredential.requireLogin()) {
                setAuthentication(null, null);
                go(destinationScreen);
            } else if (destinationScreen == MAIN_MENU) {
                go(MAIN_MENU);
            } else if (console != null) {
                console.loginDestination = destinationScreen;
                go(LOGIN);
            }
        });
    }

    /**
     * Sets the logged-in credential. With a null credential the password is checked instead;
     * when the sign requires no login this gives the full-access credential.
     */
    public static void setAuthentication(AuthCredential cred, String password)
    {
        if (cred == null)
            cred = AuthCredential.authenticate(password);
        credential = (cred != null) ? cred : AuthCredential.LOGGED_OUT;
    }

    /** Logs out, clears the history and shows the splash screen. */
    public static void logOut()
    {
        credential = AuthCredential.LOGGED_OUT;
        autoLogoutEnabled = true;
        onEdt(() -> {
            if (console == null)
                return;
            ControlPane splash = console.paneFor(SPLASH);
            if (console.current != null && console.current != splash)
                console.hide(console.current);
            console.history.clear();
            console.history.push(SPLASH);
            console.current = splash;
            console.currentId = SPLASH;
            if (splash != null)
                splash.showPane(true);
        });
    }

    private void autoLogOut()
    {
        if (autoLogoutEnabled && isLoggedIn()) {
            Log.info(LOG_ID, "Automatic log out after %d s without a touch", AUTO_LOGOUT_MS / 1000);
            logOut();
        }
    }

    public static boolean getAutoLogoutEnabled()
    {
        return autoLogoutEnabled;
    }

    public static void disableAutoLogout()
    {
        autoLogoutEnabled = false;
    }

    public static void enableAutoLogout()
    {
        autoLogoutEnabled = true;
    }

    /** Switches the interface language and stores it as the sign's display language. */
    public static void setLanguage(String language)
    {
        try {
            TR.setLanguage(language);
            InformationDaemon.setConfiguration("Display Language", language);
        } catch (Exception ex) {
            Log.error(LOG_ID, "Unable to switch to " + language, ex);
            if (console != null)
                console.showText(TR.get("Unable to switch the language:") + " " + ex.getMessage());
            return;
        }
        onEdt(() -> {
            if (console != null)
                for (ControlPane p : console.panes.values())
                    p.switchTextLanguage();
        });
    }

    public static void log(String fmt, Object... args)
    {
        Log.info(LOG_ID, fmt, args);
    }

    // ------------------------------------------------------------------------------------------
    // SequenceRequester: the composition screen's answer goes to whoever asked for the sequence
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean handleRequestedSequence(Sequence sequence)
    {
        SequenceRequester r = sequenceRequester;
        boolean accepted = (r == null) || r.handleRequestedSequence(sequence);
        if (accepted) {
            sequenceRequester = null;
            if (currentId == COMPOSE_SEQUENCE)
                back();
        }
        return accepted;
    }

    // ------------------------------------------------------------------------------------------
    // MediaFetcher: editors
    // ------------------------------------------------------------------------------------------

    @Override
    public void getNewSequence(String prompt, SequenceRequester r)
    {
        getSequence(prompt, r, null);
    }

    @Override
    public void getSequence(final String prompt, final SequenceRequester r, final Sequence sequence)
    {
        onEdt(() -> {
            ControlPane p = paneFor(COMPOSE_SEQUENCE);
            if (p == null)
                return;
            sequenceRequester = r;
            createSequencePane.setSequence(sequence);
            show(COMPOSE_SEQUENCE);
        });
    }

    @Override
    public void getLibrarySequence(String prompt, final SequenceRequester r)
    {
        onEdt(() -> {
            SequenceRequester back = s -> {
                boolean ok = r.handleRequestedSequence(s);
                if (currentId == LIBRARY_SEQUENCE)
                    back();
                return ok;
            };
            LibraryBrowsingPane p = (LibraryBrowsingPane) panes.get(LIBRARY_SEQUENCE);
            if (p == null) {
                p = new LibraryBrowsingPane(this, back);
                connectHandlers(p);
                setPane(LIBRARY_SEQUENCE, p);
            } else {
                p.setRequester(back);
            }
            show(LIBRARY_SEQUENCE);
        });
    }

    @Override
    public void getSpecialEffects(final Annotation[] messageAnnotations, final Annotation[] pageAnnotations,
            final LineEffects lineEffects, final AnnotationRequester r, final LineEffectsRequester ler)
    {
        onEdt(() -> {
            AnnotationRequester back = (m, pg) -> {
                boolean ok = r.handleRequestedAnnotations(m, pg);
                if (currentId == SPECIAL_EFFECTS)
                    back();
                return ok;
            };
            SpecialEffectsPane p = new SpecialEffectsPane(this, back, ler);
            p.setAnnotations(messageAnnotations, pageAnnotations, lineEffects);
            setPane(SPECIAL_EFFECTS, p);
            show(SPECIAL_EFFECTS);
        });
    }

    @Override
    public void getLineEffects(final LineEffects defaults, final LineEffectsRequester r)
    {
        onEdt(() -> {
            LineEffectsPane p = new LineEffectsPane(this, r);
            p.setLineEffects(defaults);
            setPane(LINE_EFFECTS, p);
            show(LINE_EFFECTS);
        });
    }

    @Override
    public void getScrollingText(final ScrollingTextRequester r, final String top, final String scroll,
            final String bottom, final int pps)
    {
        onEdt(() -> {
            ScrollingTextPane p = (ScrollingTextPane) paneFor(SCROLLING_TEXT);
            if (p == null)
                return;
            p.setRequester(r);
            p.setData(top, scroll, bottom, pps);
            show(SCROLLING_TEXT);
        });
    }

    @Override
    public void getImage(String prompt, final ImageRequester r, final Image image)
    {
        onEdt(() -> {
            ImageRequester back = img -> {
                r.handleImage(img);
                if (currentId == IMAGE)
                    back();
            };
            ImageEditingPane p = new ImageEditingPane(this, back);
            if (image != null)
                p.setImage(image);
            setPane(IMAGE, p);
            show(IMAGE);
        });
    }

    @Override
    public void getDynamicString(String prompt, final TextRequester r, final String ds)
    {
        onEdt(() -> {
            final JPanel holder = new JPanel(new BorderLayout());
            TextRequester back = text -> {
                r.handleText(text);
                if (currentId == DYNAMIC_STRING)
                    back();
            };
            if (paneFor(COMPOSE_SEQUENCE) == null)
                return;
            DynamicTextEditor editor = new DynamicTextEditor(this, createSequencePane, back, dataSourcesListModel,
                    boardWidth, boardHeight, fontManager, ds, buttonMargins);
            holder.add(editor.getGuiComponent(), BorderLayout.CENTER);
            setPane(DYNAMIC_STRING, new SimplePane(holder));
            show(DYNAMIC_STRING);
        });
    }

    @Override
    public void chooseDataSource(String prompt, final DataSourceRequester r, final DataSource ds)
    {
        onEdt(() -> {
            final JList<?> list = new JList<>(dataSourcesListModel.dataListModel);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            final Popup popup = new Popup(prompt == null || "".equals(prompt) ? TR.get("Choose a data source") : prompt, false);
            popup.body.add(new JScrollPane(list), BorderLayout.CENTER);
            popup.addButton(TR.get("Cancel"), CANCEL_COLOR, () -> r.handleDataSource(null));
            popup.addButton(TR.get("OK"), OK_COLOR, () -> {
                Object o = list.getSelectedValue();
                DataSource chosen = null;
                if (o instanceof EventsTextSourceInformationPacket)
                    chosen = new DataSource(((EventsTextSourceInformationPacket) o).getSourceID(), "", "");
                else if (o instanceof EventsGraphicsSourceInformationPacket)
                    chosen = new DataSource(((EventsGraphicsSourceInformationPacket) o).getSourceID(), "", "");
                r.handleDataSource(chosen);
            });
            open(popup);
        });
    }

    @Override
    public void manageSchedules(final int interfaceType, final Set<Schedule> schedules, final Calendar c)
    {
        onEdt(() -> {
            ManageSchedulesPane p = (ManageSchedulesPane) paneFor(MANAGE_SCHEDULES);
            if (p == null)
                return;
            p.setSchedules(schedules, c, interfaceType);
            show(MANAGE_SCHEDULES);
        });
    }

    /**
     * Opens the schedule wizard (screens 39 to 46) on the given schedule, or on a new one when it
     * is null; the wizard answers the requester when finished.
     */
    @Override
    public void getSchedule(final int interfaceType, final Schedule schedule, final Calendar c, final ScheduleRequester r)
    {
        onEdt(() -> {
            // The wizard's answer leaves the wizard: its pages come out of the history and the
            // screen that asked for the schedule is shown again.
            ScheduleRequester back = sch -> {
                history.removeIf(i -> i >= FIRST_WIZARD_PAGE && i <= LAST_WIZARD_PAGE);
                if (currentId >= FIRST_WIZARD_PAGE && currentId <= LAST_WIZARD_PAGE)
                    back();
                r.handleRequestedSchedule(sch);
            };
            scheduleCreationPanes = new ScheduleCreationPanes(this, back);
            connectHandlers(scheduleCreationPanes);
            for (ScheduleCreationPanes.WizardPage page : scheduleCreationPanes.pages) {
                if (page != null)
                    setPane(page.controlConsoleIndex, page);
            }
            int first = scheduleCreationPanes.setSchedule(interfaceType, schedule, c);
            show(first);
        });
    }

    @Override
    public void askToSetOverrideSchedule(final String sequenceTitle, boolean initiateProgressDisplay)
    {
        onEdt(() -> {
            SetOverrideSchedulePane p = (SetOverrideSchedulePane) paneFor(OVERRIDE_SCHEDULE);
            if (p == null)
                return;
            p.setSchedule(sequenceTitle);
            show(OVERRIDE_SCHEDULE);
        });
    }

    // ------------------------------------------------------------------------------------------
    // MediaFetcher: strings
    // ------------------------------------------------------------------------------------------

    @Override
    public void getString(String prompt, TextRequester r, String text)
    {
        askString(prompt, r, text, false, false);
    }

    @Override
    public void getString(JComponent parent, String prompt, TextRequester r, String text)
    {
        askString(prompt, r, text, false, false);
    }

    @Override
    public void getMultiString(String prompt, TextRequester r)
    {
        askString(prompt, r, null, true, false);
    }

    @Override
    public void getLongString(String prompt, TextRequester r)
    {
        askString(prompt, r, null, true, false);
    }

    /** Shows the prompt; the console has no text-block editor. */
    @Override
    public void getTextAreaBlock(String prompt)
    {
        showText(prompt);
    }

    /**
     * Asks for a string above the current screen, with the on-screen keyboard. The requester gets
     * the text on OK and null on Cancel.
     */
    private void askString(final String prompt, final TextRequester r, final String text, final boolean multiLine,
            final boolean password)
    {
        onEdt(() -> {
            final JTextComponent field;
            if (multiLine) {
                JTextArea area = new JTextArea(text == null ? "" : text, 3, 30);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                field = area;
            } else if (password) {
                field = new JPasswordField(text == null ? "" : text, 20);
            } else {
                field = new JTextField(text == null ? "" : text, 20);
            }
            final Popup popup = new Popup(prompt, true);
            popup.body.add(multiLine ? new JScrollPane(field) : field, BorderLayout.CENTER);
            popup.addButton(TR.get("Cancel"), CANCEL_COLOR, () -> r.handleText(null));
            popup.addButton(TR.get("OK"), OK_COLOR, () -> r.handleText(field.getText()));
            open(popup);
            if (keyboard != null) {
                keyboard.setTarget(field);
                keyboard.showKeyboard();
            }
            field.requestFocusInWindow();
        });
    }

    // ------------------------------------------------------------------------------------------
    // MediaFetcher: texts, choices and progress shown above the current screen
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean useTooltips()
    {
        return false;
    }

    @Override
    public boolean framed()
    {
        return false;
    }

    @Override
    public void showText(final String text)
    {
        Log.info(LOG_ID, "showText: %s", text);
        onEdt(() -> {
            Popup popup = new Popup(text, false);
            popup.addButton(TR.get("OK"), OK_COLOR, null);
            open(popup);
        });
    }

    /** Shows text without a button; it goes away with the next screen change or text. */
    @Override
    public void showTemporaryText(final String text)
    {
        Log.info(LOG_ID, "showTemporaryText: %s", text);
        onEdt(() -> {
            removeTemporaryPopups();
            Popup popup = new Popup(text, false);
            popup.temporary = true;
            open(popup);
            popup.paintImmediately(0, 0, popup.getWidth(), popup.getHeight());
        });
    }

    @Override
    public void presentChoice(final String prompt, final String ok, final String cancel, final ChoiceRequester r)
    {
        onEdt(() -> {
            Popup popup = new Popup(prompt, false);
            popup.addButton(cancel, CANCEL_COLOR, () -> r.chosenCancel());
            popup.addButton(ok, OK_COLOR, () -> r.chosenOK());
            open(popup);
        });
    }

    @Override
    public synchronized int initializeProgressDisplay(final String label, final int max)
    {
        final int id = nextProgressId++;
        lastProgressId = id;
        onEdt(() -> {
            ProgressPopup p = new ProgressPopup(label, max);
            synchronized (ControlConsole.this) {
                progress.put(id, p);
            }
            open(p);
            p.paintImmediately(0, 0, p.getWidth(), p.getHeight());
        });
        return id;
    }

    @Override
    public void displayProgress(final int value)
    {
        final int id;
        synchronized (this) {
            id = lastProgressId;
        }
        onEdt(() -> {
            ProgressPopup p;
            synchronized (ControlConsole.this) {
                p = progress.get(id);
            }
            if (p != null) {
                p.bar.setValue(value);
                p.paintImmediately(0, 0, p.getWidth(), p.getHeight());
            }
        });
    }

    @Override
    public void clearProgress()
    {
        int id;
        synchronized (this) {
            id = lastProgressId;
        }
        clearProgress(id);
    }

    @Override
    public void clearProgress(final int id)
    {
        onEdt(() -> {
            ProgressPopup p;
            synchronized (ControlConsole.this) {
                p = progress.remove(id);
                if (id == lastProgressId) {
                    lastProgressId = -1;
                    for (int k : progress.keySet())
                        lastProgressId = Math.max(lastProgressId, k);
                }
            }
            if (p != null)
                close(p);
        });
    }

    /**
     * Sizes of one LED (pixel size, left and right padding) for drawing a board: the editing size
     * fits the board across the screen at up to eight screen pixels per LED, the other one is the
     * preview size.
     */
    @Override
    public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
    {
        if (!editing || boardWidth <= 0) {
            sizes[0] = previewPixelWidth;
            sizes[1] = previewLeftPadding;
            sizes[2] = previewRightPadding;
            return;
        }
        int pitch = Math.max(1, Math.min(8, (screenDimension.width - 40) / boardWidth));
        int heightPitch = boardHeight > 0 ? Math.max(1, (screenDimension.height / 3) / boardHeight) : pitch;
        pitch = Math.min(pitch, heightPitch);
        sizes[0] = pitch > 1 ? pitch - 1 : 1;
        sizes[1] = 0;
        sizes[2] = pitch > 1 ? 1 : 0;
    }

    // ------------------------------------------------------------------------------------------
    // Popups
    // ------------------------------------------------------------------------------------------

    private void open(Popup p)
    {
        p.setBounds(0, 0, screenDimension.width, screenDimension.height);
        popups.add(p);
        layers.add(p, Integer.valueOf(JLayeredPane.MODAL_LAYER + popups.size()));
        p.revalidate();
        p.repaint();
    }

    private void close(Popup p)
    {
        popups.remove(p);
        layers.remove(p);
        layers.repaint();
        if (p.usesKeyboard && keyboard != null) {
            // The keyboard goes back to the screen that had it.
            if (shownCenter != null && shownFocus != null)
                center(shownCenter, shownFocus);
            else
                keyboard.clearTarget();
        }
    }

    private void removeTemporaryPopups()
    {
        for (Popup p : new ArrayList<Popup>(popups))
            if (p.temporary)
                close(p);
    }

    /** Texts and buttons shown at the top of the history, for tests. */
    ArrayList<Popup> getPopups()
    {
        return popups;
    }

    /**
     * A box in the middle of the screen, above the current screen, which takes every touch until
     * one of its buttons closes it.
     */
    class Popup extends JPanel
    {
        private static final long serialVersionUID = 1L;
        final JPanel box = new JPanel(new BorderLayout(4, 4));
        final JPanel body = new JPanel(new BorderLayout(4, 4));
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 2));
        final String text;
        final boolean usesKeyboard;
        boolean temporary = false;

        Popup(String text, boolean usesKeyboard)
        {
            super(new BorderLayout());
            this.text = text;
            this.usesKeyboard = usesKeyboard;
            setOpaque(false);
            // Touches outside the box must not reach the screen below.
            addMouseListener(new java.awt.event.MouseAdapter() { });

            JPanel middle = new JPanel(new GridBagLayout());
            middle.setOpaque(false);
            box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 2),
                    BorderFactory.createEmptyBorder(6, 6, 6, 6)));
            if (text != null && !"".equals(text)) {
                JTextArea area = new JTextArea(text);
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setOpaque(false);
                area.setColumns(Math.max(10, Math.min(40, screenDimension.width / 16)));
                box.add(area, BorderLayout.NORTH);
            }
            box.add(body, BorderLayout.CENTER);
            box.add(buttons, BorderLayout.SOUTH);
            middle.add(box);
            add(middle, BorderLayout.CENTER);
            if (usesKeyboard && keyboard != null)
                add(keyboard, BorderLayout.SOUTH);
        }

        /** Adds a button that closes the popup and then runs action (when not null). */
        JButton addButton(String label, Color color, final Runnable action)
        {
            JButton b = new JButton(label);
            b.setBackground(color);
            b.setMargin(buttonMargins);
            b.addActionListener(ev -> {
                close(this);
                if (action != null)
                    action.run();
            });
            buttons.add(b);
            return b;
        }

        /** Presses the button with the given label, as a touch would. */
        boolean press(String label)
        {
            for (Component c : buttons.getComponents()) {
                if (c instanceof JButton && label.equals(((JButton) c).getText())) {
                    ((JButton) c).doClick();
                    return true;
                }
            }
            return false;
        }
    }

    private class ProgressPopup extends Popup
    {
        private static final long serialVersionUID = 1L;
        final JProgressBar bar;

        ProgressPopup(String label, int max)
        {
            super(label, false);
            bar = new JProgressBar(0, Math.max(1, max));
            body.add(bar, BorderLayout.CENTER);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Screens of the console itself
    // ------------------------------------------------------------------------------------------

    /** Wraps a component as a screen. */
    static class SimplePane implements ControlPane
    {
        final JComponent component;

        SimplePane(JComponent component)
        {
            this.component = component;
        }

        @Override
        public void showPane(boolean requested)
        {
            setCenter(component, null);
        }

        @Override
        public void hidePane() { }

        @Override
        public JComponent getJComponent()
        {
            return component;
        }

        @Override
        public boolean switchTextLanguage()
        {
            return false;
        }

        @Override
        public void dispose() { }
    }

    /**
     * Password entry for screens reached from the splash screen: a valid password logs in and
     * goes on to the screen asked for, a wrong one is refused and cleared.
     */
    class LoginPane extends JPanel implements ControlPane
    {
        private static final long serialVersionUID = 1L;
        final JPasswordField password = new JPasswordField(16);
        final JLabel message = new JLabel(" ");
        final JButton ok = new JButton(TR.get("Log In"));
        final JButton cancel = new JButton(TR.get("Cancel"));

        LoginPane()
        {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            JLabel title = new JLabel(TR.get("Enter your password"));
            title.setAlignmentX(CENTER_ALIGNMENT);
            message.setAlignmentX(CENTER_ALIGNMENT);
            add(title);
            add(password);
            add(message);
            JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 2));
            cancel.setBackground(CANCEL_COLOR);
            cancel.setMargin(buttonMargins);
            ok.setBackground(OK_COLOR);
            ok.setMargin(buttonMargins);
            row.add(cancel);
            row.add(ok);
            add(row);
            ok.addActionListener(ev -> logIn());
            password.addActionListener(ev -> logIn());
            cancel.addActionListener(ev -> logOut());
        }

        void logIn()
        {
            AuthCredential cred = AuthCredential.authenticate(new String(password.getPassword()));
            password.setText("");
            if (cred == null) {
                message.setText(TR.get("Incorrect password"));
                return;
            }
            credential = cred;
            history.removeIf(i -> i == LOGIN);
            int destination = loginDestination;
            // A quick-picks login can only use the quick picks.
            if (cred.level == 0 && destination != 3)
                destination = 3;
            go(destination);
        }

        @Override
        public void showPane(boolean forward)
        {
            if (!forward) {
                // Coming back to the login screen means leaving it.
                logOut();
                return;
            }
            message.setText(" ");
            password.setText("");
            setCenter(this, password);
        }

        @Override
        public void hidePane() { }

        @Override
        public JComponent getJComponent()
        {
            return this;
        }

        @Override
        public boolean switchTextLanguage()
        {
            return false;
        }

        @Override
        public void dispose() { }
    }

    /** Screen 35: asks whether to keep the user logged in without a time limit. */
    class AutoLogoutPane extends JPanel implements ControlPane
    {
        private static final long serialVersionUID = 1L;
        final JLabel state = new JLabel();
        final JButton disable = new JButton(TR.get("Disable Automatic Log Out"));
        final JButton enable = new JButton(TR.get("Enable Automatic Log Out"));
        final JButton done = new JButton(TR.get("Done"));

        AutoLogoutPane()
        {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            state.setAlignmentX(CENTER_ALIGNMENT);
            add(state);
            JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 2));
            disable.setBackground(CAUTION_COLOR);
            disable.setMargin(buttonMargins);
            enable.setMargin(buttonMargins);
            done.setBackground(OK_COLOR);
            done.setMargin(buttonMargins);
            row.add(disable);
            row.add(enable);
            row.add(done);
            add(row);
            disable.addActionListener(ev -> { disableAutoLogout(); update(); });
            enable.addActionListener(ev -> { enableAutoLogout(); update(); });
            done.addActionListener(ev -> goBack());
        }

        void update()
        {
            state.setText(autoLogoutEnabled
                    ? TR.get("You are logged out after 10 minutes without a touch.")
                    : TR.get("Automatic log out is disabled until you log out."));
        }

        @Override
        public void showPane(boolean forward)
        {
            update();
            setCenter(this, null);
        }

        @Override
        public void hidePane() { }

        @Override
        public JComponent getJComponent()
        {
            return this;
        }

        @Override
        public boolean switchTextLanguage()
        {
            disable.setText(TR.get("Disable Automatic Log Out"));
            enable.setText(TR.get("Enable Automatic Log Out"));
            done.setText(TR.get("Done"));
            return true;
        }

        @Override
        public void dispose() { }
    }

    // ------------------------------------------------------------------------------------------

    /** Runs r on the Swing thread: now when already there, else queued. */
    static void onEdt(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }
}
