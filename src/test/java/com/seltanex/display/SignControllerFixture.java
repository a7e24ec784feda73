package com.seltanex.display;

import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.security.AuthCredential;
import com.seltanex.stubs.HardwareServicesStandIn;
import com.seltanex.stubs.PanelStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * Starts the sign controller once per test JVM the way its main does, against the stand-ins:
 * the JNI stand-in library (built with gcc from stubs/native when missing), the LED panel
 * (3.1b string of 8 x 3 modules on "serial port" 0) and the local hardware services.  It also
 * does the run step's preparation of the files the sign reads.  Tests then talk to the sign
 * over its own network protocols.
 */
final class SignControllerFixture
{
    static final String ROOT_PASSWORD = "test-root-password";
    /** Where the panel stand-in keeps what it shows (one file per test JVM). */
    static File PANEL_STATE;

    static PanelStandIn panel;
    static HardwareServicesStandIn hardware;
    /** Done on the sign after the run step and before the controller starts (what a sign's earlier run left). */
    static Callable<?> beforeStart = () -> null;
    private static DisplayController controller;

    private SignControllerFixture()
    {
    }

    static synchronized DisplayController start() throws Exception
    {
        if (controller != null)
        {
            DisplayController.dc = controller;
            return controller;
        }
        System.setProperty("java.awt.headless", "true");
        prepareFiles();
        System.load(nativeLibrary().getAbsolutePath());
        beforeStart.call();

        PANEL_STATE = File.createTempFile("seltanex-test-panel-", ".txt");
        PANEL_STATE.delete();
        PANEL_STATE.deleteOnExit();
        panel = new PanelStandIn(3300, 8, 3, PANEL_STATE);
        panel.start();
        hardware = new HardwareServicesStandIn();
        hardware.start();

        AuthCredential.updateUser("root", ROOT_PASSWORD, new String[] { "admin" }, new String[0], new String[0]);

        DisplayController c = new DisplayController();
        DisplayController.dc = c;
        c.start();
        controller = c;
        // the sign is up once its panel shows the first frame
        long end = System.currentTimeMillis() + 60000;
        while (!PANEL_STATE.exists() && System.currentTimeMillis() < end)
            Thread.sleep(200);
        return c;
    }

    /** The run step: directories and the saved string setup (one 48 x 27 string of 3.1b modules). */
    private static void prepareFiles() throws Exception
    {
        // a fresh sign: no schedules (kept in the working directory) and an empty library
        deleteSchedulerFiles();
        Runtime.getRuntime().addShutdownHook(new Thread(SignControllerFixture::deleteSchedulerFiles));
        deleteTree(new File(DisplayController.LIBRARY_DIRECTORY));
        for (String d : new String[] { "/etc/solartech/config", "/etc/solartech/long_term_storage", "/var/information", "/var/log", "/var/radar", "/var/library" })
            new File(d).mkdirs();
        new File(DisplayController.SIGN_GEOMETRY_FILE.getPath()).delete();
        try (FileOutputStream out = new FileOutputStream(String.format(DisplayController.STRING_INFO_FILE, 0)))
        {
            new StringDriverSetupInfo(0, 1, 0, 0, 48, 27, false).write(out);
        }
        new File(String.format(DisplayController.STRING_INFO_FILE, 1)).delete();
        // the shipped fonts, where the sign reads a font's file to send it
        File fonts = new File("/usr/share/fonts");
        fonts.mkdirs();
        File shipped = new File(new File(System.getProperty("basedir", ".")).getAbsoluteFile(), "src/main/resources/fonts");
        if (!new File(fonts, "fontList.txt").exists())
            for (File f : shipped.listFiles())
                Files.copy(f.toPath(), new File(fonts, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void deleteSchedulerFiles()
    {
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith("scheduler.first.") || name.startsWith("scheduler.second."));
        if (files != null)
            for (File f : files)
                f.delete();
    }

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /** stubs/native/libseltanex.so, built with the README's gcc command when it is not there. */
    static File nativeLibrary() throws Exception
    {
        File root = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
        File lib = new File(root, "stubs/native/libseltanex.so");
        if (lib.exists())
            return lib;
        String javaHome = System.getProperty("java.home");
        Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-O2", "-o", lib.getPath(),
                                       new File(root, "stubs/native/seltanex.c").getPath(),
                                       "-I" + javaHome + "/include", "-I" + javaHome + "/include/linux")
            .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("gcc could not build " + lib);
        return lib;
    }

    /** @return the panel stand-in's last shown frame, one text line per pixel row. */
    static String panelPixels() throws Exception
    {
        if (!PANEL_STATE.exists())
            return "";
        String s = new String(Files.readAllBytes(PANEL_STATE.toPath()), StandardCharsets.US_ASCII);
        return s.substring(s.indexOf('\n') + 1);
    }

    /** @return the intensity level of the panel stand-in's last shown frame. */
    static int panelIntensity() throws Exception
    {
        String s = new String(Files.readAllBytes(PANEL_STATE.toPath()), StandardCharsets.US_ASCII);
        String head = s.substring(0, s.indexOf('\n'));
        return Integer.parseInt(head.substring(head.lastIndexOf(' ') + 1));
    }

    /**
     * A network client of the sign: one TCPMUX connection to port 1, logged in as root, with
     * the control, info, librarian, events, display driver and scheduler channels.
     */
    static final class Client
    {
        final SecureProtocol protocol = new SecureProtocol(null, false, false);
        final ControlProtocol control = new ControlProtocol(protocol, 0);
        final EmbededInfoProtocol info = new EmbededInfoProtocol(protocol, 1);
        final EmbededLibrarianProtocol librarian = new EmbededLibrarianProtocol(protocol, 2);
        final EmbededSourceProtocol source = new EmbededSourceProtocol(protocol, 3);
        final EmbededDisplayDriverProtocol display = new EmbededDisplayDriverProtocol(protocol, 16);
        final EmbededSchedulerProtocol scheduler;

        Client(String user, String password, SchedulerPacketHandler schedulerHandler) throws Exception
        {
            scheduler = new EmbededSchedulerProtocol(protocol, 32, schedulerHandler);
            protocol.setControlProtocol(control);
            protocol.setInfoProtocol(info);
            protocol.setLibrarianProtocol(librarian);
            protocol.setSourceProtocol(source);
            protocol.setDisplayDriverProtocol(display, 0);
            protocol.setSchedulerProtocol(scheduler, 0);

            DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", 0, null, false);
            cm.connect(null);
            ConnectionManagerConnection c = cm.getConnection(1);
            protocol.connect(c, user, password, true);
            Thread t = new Thread(protocol, "test-client-" + user);
            t.setDaemon(true);
            t.start();
        }

        void close()
        {
            protocol.dispose();
        }
    }
}
