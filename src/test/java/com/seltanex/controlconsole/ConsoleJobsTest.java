package com.seltanex.controlconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.librarian.Librarian;
import com.seltanex.security.AuthCredential;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs done on the console of a running sign controller (the display tests' fixture, with the
 * panel and hardware stand-ins), checked on the sign's own services: its library and scheduler
 * and its accounts.
 */
public class ConsoleJobsTest
{
    static ControlConsole console;
    static final ConsoleFiles files = new ConsoleFiles();
    static DisplayController sign;

    @BeforeClass
    public static void startSignWithConsole() throws Exception
    {
        Class<?> fixture = Class.forName("com.seltanex.display.SignControllerFixture");
        Method start = fixture.getDeclaredMethod("start");
        start.setAccessible(true);
        sign = (DisplayController) start.invoke(null);
        files.install(); // the menus and the on-screen keyboard the screens use
        onEdt(() -> {
            console = new ControlConsole(); // the default screen size, as the sign starts it
            console.connectServices();
        });
        waitFor("scheduler connection", () -> ControlConsole.schedulerConnected);
        onEdt(() -> {
            ControlConsole.setAuthentication(new AuthCredential(AuthCredential.ADMINISTRATOR), null);
            ControlConsole.go(2);
        });
    }

    /**
     * Each job starts on a sign without time-based schedules or an override message (other tests
     * of the same sign may have left some), logged in as administrator, on the main menu.
     */
    @Before
    public void plainSign() throws Exception
    {
        com.seltanex.scheduler.Scheduler scheduler = sign.displayDrivers[0].getScheduler();
        for (com.seltanex.scheduler.Schedule s : scheduler.getSchedules())
            if (!s.isDataDriven())
                scheduler.cancelSchedule(s);
        scheduler.setOverrideSequence(null);
        onEdt(() -> {
            for (ControlConsole.Popup p : new java.util.ArrayList<ControlConsole.Popup>(console.getPopups()))
                if (!p.press("OK"))
                    p.press("Cancel");
            ControlConsole.setAuthentication(new AuthCredential(AuthCredential.ADMINISTRATOR), null);
            ControlConsole.go(2);
        });
    }

    /** The sign is shared with other tests: it is left blank, as it started. */
    @AfterClass
    public static void blankSign() throws Exception
    {
        com.seltanex.scheduler.Scheduler scheduler = sign.displayDrivers[0].getScheduler();
        for (com.seltanex.scheduler.Schedule s : scheduler.getSchedules())
            if (!s.isDataDriven())
                scheduler.cancelSchedule(s);
        scheduler.setOverrideSequence(null);
        scheduler.setDefaultSequence("_blank");
        onEdt(() -> ControlConsole.go(0));
        files.remove();
    }

    // ---- helpers ------------------------------------------------------------------------------

    static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T onEdt(Callable<T> c) throws Exception
    {
        Object[] out = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = c.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Librarian library() throws Exception
    {
        Field f = DisplayController.class.getDeclaredField("librarian");
        f.setAccessible(true);
        return (Librarian) f.get(sign);
    }

    static String defaultSequenceTitle()
    {
        Sequence s = sign.displayDrivers[0].getScheduler().getDefaultSequence();
        return s == null ? null : s.getTitle();
    }

    static SequenceBuffer message(String title, String text)
    {
        SequenceBuffer s = title == null ? new SequenceBuffer() : new SequenceBuffer(title);
        s.addStage(new Message(new StaticString(text)), 2000, 0);
        return s;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object screen, String name) throws Exception
    {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(screen);
    }

    /** Presses a screen's button as a touch would. */
    static void press(Object screen, String buttonField) throws Exception
    {
        Field f = screen.getClass().getDeclaredField(buttonField);
        f.setAccessible(true);
        JButton b = (JButton) f.get(screen);
        onEdt(() -> b.doClick());
    }

    static AbstractButton findButton(Container c, String textStart)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && ((AbstractButton) k).getText() != null
                    && ((AbstractButton) k).getText().startsWith(textStart))
                return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = findButton((Container) k, textStart);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    static JTextComponent findText(Container c)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextComponent && ((JTextComponent) k).isEditable())
                return (JTextComponent) k;
            if (k instanceof Container) {
                JTextComponent t = findText((Container) k);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Answers the top popup's text question, as typing and pressing OK would. */
    static void answerPopup(String text) throws Exception
    {
        waitFor("a question", () -> onEdt(() -> !console.getPopups().isEmpty()));
        onEdt(() -> {
            ControlConsole.Popup p = console.getPopups().get(console.getPopups().size() - 1);
            if (text != null)
                findText(p.body).setText(text);
            assertTrue(p.press("OK"));
        });
    }

    /** Presses the composition screen's Finished button. */
    static void finishComposition() throws Exception
    {
        onEdt(() -> {
            try {
                Method finish = console.compositionScreen().mcp.getClass().getDeclaredMethod("finishSequence");
                finish.setAccessible(true);
                finish.invoke(console.compositionScreen().mcp);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    // ---- jobs ---------------------------------------------------------------------------------

    /** Quick picks: touching a pick twice makes it the sign's message. */
    @Test
    public void quickPickTouchedTwiceIsShownOnTheSign() throws Exception
    {
        Librarian lib = library();
        lib.insertItem(message("DETOUR AHEAD", "DETOUR AHEAD"));
        lib.createLibrary("QuickPicks");
        lib.insertItem(message("DETOUR AHEAD", "DETOUR AHEAD"), "QuickPicks");

        onEdt(() -> ControlConsole.go(3));
        QuickPickPane qp = (QuickPickPane) onEdt(() -> console.paneFor(3));
        waitFor("the quick picks", () -> onEdt(() -> findButton(qp, "#1 DETOUR") != null));
        onEdt(() -> {
            AbstractButton b = findButton(qp, "#1 DETOUR");
            b.doClick();
            b.doClick();
        });
        waitFor("the sign to show the pick", () -> "DETOUR AHEAD".equals(defaultSequenceTitle()));
        onEdt(() -> ControlConsole.goBack());
    }

    /** Messages: a new message made in the composition screen is saved to the sign's library. */
    @Test
    public void newMessageIsSavedToTheLibrary() throws Exception
    {
        onEdt(() -> ControlConsole.go(7));
        SetSequencePane messages = (SetSequencePane) onEdt(() -> console.paneFor(7));
        press(messages, "addButton");
        assertEquals(ControlConsole.COMPOSE_SEQUENCE, (int) onEdt(() -> console.currentId));

        onEdt(() -> console.compositionScreen().setSequence(message(null, "LANE CLOSED")));
        finishComposition();
        answerPopup(null); // the title suggested from the text
        waitFor("the message in the library", () -> library().getItem("LANE CLOSED") != null);
        assertEquals(7, (int) onEdt(() -> console.currentId));
        onEdt(() -> ControlConsole.goBack());
    }

    /** Instant message: typed, saved and shown on the sign at once. */
    @Test
    public void instantMessageIsShownOnTheSign() throws Exception
    {
        onEdt(() -> ControlConsole.go(59));
        waitFor("the composition screen", () -> onEdt(() -> console.currentId == ControlConsole.COMPOSE_SEQUENCE));
        onEdt(() -> console.compositionScreen().setSequence(message("Instant Message", "ICE ON ROAD")));
        finishComposition();
        waitFor("the instant message on the sign", () -> "Instant Message".equals(defaultSequenceTitle()));
        Sequence saved = library().getItem("Instant Message");
        assertNotNull(saved);
        assertEquals("ICE ON ROAD", saved.getMessageText().trim());
    }

    /** Override: an instant message set as override while a schedule runs and another override is on show is on the sign at once, not at the next minute. */
    @Test
    public void instantMessageSetAsOverrideIsShownAtOnce() throws Exception
    {
        library().insertItem(message("WORK ZONE", "WORK ZONE"));
        com.seltanex.scheduler.Scheduler scheduler = sign.displayDrivers[0].getScheduler();
        long now = System.currentTimeMillis() / 1000L;
        scheduler.addSchedule(new com.seltanex.scheduler.SingletonSchedule(1, now - 60, now + 3600, "WORK ZONE"));
        scheduler.setOverrideSequence("WORK ZONE");
        assertEquals("WORK ZONE", sign.displayDrivers[0].getMessage().getTitle());

        onEdt(() -> ControlConsole.go(59));
        waitFor("the composition screen", () -> onEdt(() -> console.currentId == ControlConsole.COMPOSE_SEQUENCE));
        onEdt(() -> console.compositionScreen().setSequence(message("Instant Message", "BRIDGE OUT")));
        finishComposition();
        waitFor("the override question", () -> onEdt(() -> console.currentId == ControlConsole.OVERRIDE_SCHEDULE));
        waitFor("the instant message in the library", () -> "BRIDGE OUT".equals(library().getItem("Instant Message").getMessageText().trim()));
        press(onEdt(() -> console.paneFor(ControlConsole.OVERRIDE_SCHEDULE)), "yesButton");
        assertEquals("Instant Message", sign.displayDrivers[0].getMessage().getTitle());
    }

    /** Messages: the set-default button shows its image and makes the chosen library message the sign's default. */
    @Test
    public void libraryMessageSetAsDefault() throws Exception
    {
        library().insertItem(message("SLOW DOWN", "SLOW DOWN"));
        onEdt(() -> ControlConsole.go(7));
        SetSequencePane messages = (SetSequencePane) onEdt(() -> console.paneFor(7));
        JButton set = field(messages, "setButton");
        assertTrue(onEdt(() -> set.getIcon().getIconWidth()) > 1);
        javax.swing.JList<?> list = field(messages, "activeLibraryList");
        waitFor("the message in the list", () -> onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if ("SLOW DOWN".equals(String.valueOf(list.getModel().getElementAt(i))))
                    return true;
            return false;
        }));
        onEdt(() -> list.setSelectedValue("SLOW DOWN", false));
        press(messages, "setButton");
        waitFor("the message as the sign's default", () -> "SLOW DOWN".equals(defaultSequenceTitle()));
    }

    /** User accounts: an administrator password added on the console logs in as administrator. */
    @Test
    public void administratorPasswordAddedOnTheConsole() throws Exception
    {
        File accounts = File.createTempFile("accounts", ".txt");
        accounts.delete();
        System.setProperty("seltanex.accounts", accounts.getPath());
        try {
            onEdt(() -> ControlConsole.go(26));
            ManageUsersPane users = (ManageUsersPane) onEdt(() -> console.paneFor(26));
            press(users, "addButton");
            answerPopup("8642");
            press(users, "okButton");
            AuthCredential c = AuthCredential.authenticate("8642");
            assertNotNull(c);
            assertEquals(AuthCredential.ADMINISTRATOR, c.level);
            assertTrue(AuthCredential.requireLogin());
        } finally {
            accounts.delete();
            System.clearProperty("seltanex.accounts");
        }
    }

    /** Photocell limits: manual limits set on the console are the sign's limits. */
    @Test
    public void photocellLimitsSetOnTheConsole() throws Exception
    {
        onEdt(() -> ControlConsole.go(22));
        PhotoCellLimitsPane limits = (PhotoCellLimitsPane) onEdt(() -> console.paneFor(22));
        onEdt(() -> {
            try {
                javax.swing.JCheckBox automatic = field(limits, "automatic");
                if (automatic.isSelected())
                    automatic.doClick();
                ((javax.swing.SpinnerNumberModel) field(limits, "minModel")).setValue(1000);
                ((javax.swing.SpinnerNumberModel) field(limits, "maxModel")).setValue(3000);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        press(limits, "okButton");
        assertEquals(1000, com.seltanex.info.InformationDaemon.getPhotocellMin());
        assertEquals(3000, com.seltanex.info.InformationDaemon.getPhotocellMax());
        assertEquals("true", com.seltanex.info.InformationDaemon.getConfiguration("Photocell Limits Override"));
        assertTrue(onEdt(() -> console.currentId != 22));
    }

    /** Communications passphrase: a new passphrase becomes the sign's network secret. */
    @Test
    public void commPassphraseBecomesTheNetworkSecret() throws Exception
    {
        byte[] before = sign.networkSecret;
        try {
            onEdt(() -> ControlConsole.go(72));
            CommPassphrasePane pass = (CommPassphrasePane) onEdt(() -> console.paneFor(72));
            onEdt(() -> {
                try {
                    ((JTextComponent) field(pass, "passphraseInput")).setText("gravel road 7");
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            press(pass, "okButton");
            assertEquals("gravel road 7", new String(sign.networkSecret, "UTF-8"));
            assertEquals("gravel road 7", new String(java.nio.file.Files.readAllBytes(new File("/etc/solartech/comm_secret").toPath()), "UTF-8"));
        } finally {
            com.seltanex.info.InformationDaemon.setCommSecret(before);
        }
    }

    /** Presses Next on the wizard page shown, waits until the wizard has moved on, then returns the new screen id. */
    static int nextWizardPage(int from) throws Exception
    {
        AbstractButton next = onEdt(() -> findButton(console.getCenter(), "Next"));
        waitFor("Next to be enabled", () -> onEdt(() -> next.isEnabled()));
        onEdt(() -> next.doClick());
        waitFor("the next wizard page", () -> onEdt(() -> console.currentId != from));
        return onEdt(() -> console.currentId);
    }

    /** Schedules: a one-time schedule opened for editing goes on from its own page to the message page. */
    @Test
    public void editedOneTimeScheduleGoesOnToItsMessage() throws Exception
    {
        long now = System.currentTimeMillis() / 1000L;
        com.seltanex.scheduler.Schedule s = new com.seltanex.scheduler.SingletonSchedule(70, now + 3600, now + 7200, "WORK ZONE");
        onEdt(() -> console.getSchedule(1, s, null, sch -> {}));
        waitFor("the one-time schedule's page", () -> onEdt(() -> console.currentId == 40));
        assertEquals(44, nextWizardPage(40)); // the message page, not the one-time page again
        onEdt(() -> ControlConsole.go(2));
    }

    /** Schedules: a one-time schedule made with the wizard from the schedule list reaches the scheduler. */
    @Test
    public void oneTimeScheduleMadeWithTheWizard() throws Exception
    {
        library().insertItem(message("WORK ZONE", "WORK ZONE"));

        onEdt(() -> ControlConsole.go(14)); // the schedule overview
        onEdt(() -> console.manageSchedules(1, new java.util.TreeSet<com.seltanex.scheduler.Schedule>(), java.util.Calendar.getInstance()));
        ManageSchedulesPane list = (ManageSchedulesPane) onEdt(() -> console.paneFor(ControlConsole.MANAGE_SCHEDULES));
        press(list.editor, "insertButton");
        assertEquals(ControlConsole.FIRST_WIZARD_PAGE, (int) onEdt(() -> console.currentId));

        ScheduleCreationPanes wizard = field(console, "scheduleCreationPanes");
        int page = nextWizardPage(39);                      // one-time schedule (the default choice)
        page = nextWizardPage(page);                        // its dates: from now on
        javax.swing.JList<?> messages = field(wizard, "sequenceList");
        // no message chosen yet: this page's Next is grey
        assertFalse(onEdt(() -> findButton(console.getCenter(), "Next").isEnabled()));
        waitFor("the library's messages", () -> onEdt(() -> {
            javax.swing.ListModel<?> m = messages.getModel();
            for (int i = 0; i < m.getSize(); i++)
                if ("WORK ZONE".equals(m.getElementAt(i)))
                    return true;
            return false;
        }));
        onEdt(() -> messages.setSelectedValue("WORK ZONE", false));
        page = nextWizardPage(page);
        while (page != 46)
            page = nextWizardPage(page);              // priority, if asked
        Object finished = wizard.pages[ScheduleCreationPanes.PAGE_FINISHED];
        waitFor("the sign's schedules", () -> field(wizard, "schedulerPackets") != null); // Finished checks for conflicts with them
        press(finished, "ok");

        // a one-time schedule from now on, without an end, puts its message on the sign at once
        waitFor("the scheduled message on the sign", () -> "WORK ZONE".equals(sign.displayDrivers[0].getMessage().getTitle()));
        // the wizard's pages left the history: the screen that asked for the schedule is back
        assertEquals(ControlConsole.MANAGE_SCHEDULES, (int) onEdt(() -> console.currentId));
        assertTrue(onEdt(() -> console.history.stream().noneMatch(i -> i >= 39 && i <= 46)));
    }

    /** Schedules: an export while the USB mount daemon hangs up asks for the drive instead of writing the schedules. */
    @Test
    public void scheduleExportWhenTheMountDaemonHangsUp() throws Exception
    {
        File export = new File("/mnt/schedules.stb");
        boolean existed = export.exists();
        onEdt(() -> ControlConsole.go(14));
        Object overview = onEdt(() -> console.paneFor(14));
        String[] link = { "mountSocket", "mountSocketIn", "mountSocketOut" };
        Object[] before = new Object[link.length];
        for (int i = 0; i < link.length; i++)
            before[i] = field(overview, link[i]);
        try (java.net.ServerSocket daemon = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             java.net.Socket client = new java.net.Socket(daemon.getInetAddress(), daemon.getLocalPort());
             java.net.Socket served = daemon.accept()) {
            served.shutdownOutput(); // the daemon ends its side without an answer
            Object[] now = { client, client.getInputStream(), client.getOutputStream() };
            for (int i = 0; i < link.length; i++) {
                Field f = overview.getClass().getDeclaredField(link[i]);
                f.setAccessible(true);
                f.set(overview, now[i]);
            }
            press(overview, "exportButton");
            onEdt(() -> {
                assertFalse("no message was shown", console.getPopups().isEmpty());
                ControlConsole.Popup p = console.getPopups().get(console.getPopups().size() - 1);
                assertTrue(p.text, p.text.startsWith("Failed to read flash drive."));
            });
            assertEquals(existed, export.exists());
        } finally {
            if (!existed)
                export.delete();
            for (int i = 0; i < link.length; i++) {
                Field f = overview.getClass().getDeclaredField(link[i]);
                f.setAccessible(true);
                f.set(overview, before[i]);
            }
            onEdt(() -> ControlConsole.go(2));
        }
    }

    /** IP address: a static address set on the console is written to /etc/network.conf, then the reboot prompt. */
    @Test
    public void staticIpAddressIsWrittenToNetworkConf() throws Exception
    {
        File conf = new File("/etc/network.conf");
        byte[] before = conf.exists() ? java.nio.file.Files.readAllBytes(conf.toPath()) : null;
        try {
            onEdt(() -> ControlConsole.go(38));
            IPAddressConfigurationPane ip = (IPAddressConfigurationPane) onEdt(() -> console.paneFor(38));
            onEdt(() -> {
                try {
                    ((javax.swing.JRadioButton) field(ip, "manual")).doClick();
                    ((JTextComponent) field(ip, "ipInput")).setText("10.20.30.40");
                    ((JTextComponent) field(ip, "gatewayInput")).setText("10.20.30.1");
                    ((JTextComponent) field(ip, "netmaskInput")).setText("255.255.255.0");
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            press(ip, "okButton");
            String written = new String(java.nio.file.Files.readAllBytes(conf.toPath()), "UTF-8");
            assertTrue(written, written.contains("IPV4_MODE=static"));
            assertTrue(written, written.contains("IPV4_ADDRESS=10.20.30.40"));
            assertEquals(52, (int) onEdt(() -> console.currentId)); // the reboot prompt
            onEdt(() -> ControlConsole.goBack());
        } finally {
            if (before != null)
                java.nio.file.Files.write(conf.toPath(), before);
            else
                conf.delete();
        }
    }

    /** IP address: choosing a static address opens the address fields for typing. */
    @Test
    public void staticIpAddressFieldsOpenForTyping() throws Exception
    {
        File conf = new File("/etc/network.conf");
        byte[] before = conf.exists() ? java.nio.file.Files.readAllBytes(conf.toPath()) : null;
        try {
            java.nio.file.Files.write(conf.toPath(), "IPV4_MODE=dhcp\n".getBytes("US-ASCII"));
            onEdt(() -> ControlConsole.go(38));
            IPAddressConfigurationPane ip = (IPAddressConfigurationPane) onEdt(() -> console.paneFor(38));
            assertTrue(onEdt(() -> {
                ((javax.swing.JRadioButton) field(ip, "manual")).doClick();
                return ((JTextComponent) field(ip, "ipInput")).isEditable();
            }));
        } finally {
            if (before != null)
                java.nio.file.Files.write(conf.toPath(), before);
            else
                conf.delete();
            onEdt(() -> ControlConsole.go(2));
        }
    }

    /** WiFi: the passphrase entered on the console is stored as typed. */
    @Test
    public void wifiPassphraseIsStoredAsTyped() throws Exception
    {
        File rc = new File("/etc/rc.wifi");
        byte[] before = rc.exists() ? java.nio.file.Files.readAllBytes(rc.toPath()) : null;
        try {
            java.nio.file.Files.write(rc.toPath(), "SSID=\"site1\"\nPASSPHRASE=\"old\"\n".getBytes("US-ASCII"));
            onEdt(() -> ControlConsole.go(71));
            WifiPane wifi = (WifiPane) onEdt(() -> console.paneFor(71));
            onEdt(() -> {
                ((JTextComponent) field(wifi, "passField")).setText("Gravel-Road7");
                return null;
            });
            press(wifi, "okButton");
            assertEquals("Gravel-Road7", com.seltanex.info.InformationDaemon.getConfiguration("WiFi Passphrase"));
        } finally {
            if (before != null)
                java.nio.file.Files.write(rc.toPath(), before);
            else
                rc.delete();
            onEdt(() -> ControlConsole.go(2));
        }
    }

    /** Speed limit trailer: the work zone mode picked and its speed changed on the console are stored and shown on the sign, then the user is logged out. */
    @Test
    public void speedLimitTrailerWorkzoneSpeed() throws Exception
    {
        onEdt(() -> ControlConsole.go(73));
        SpeedLimitTrailerPane slt = (SpeedLimitTrailerPane) onEdt(() -> console.paneFor(73));
        onEdt(() -> {
            try {
                ((javax.swing.JRadioButton) field(slt, "workzoneButton")).doClick();
                ((javax.swing.SpinnerNumberModel) field(slt, "workzoneModel")).setValue(35);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        press(slt, "doneButton");
        assertEquals("35", com.seltanex.info.InformationDaemon.getConfiguration("SLT Workzone Speed"));
        waitFor("the work zone message in the library", () -> library().getItem("SLT Workzone") != null);
        assertEquals("35", library().getItem("SLT Workzone").getMessageText().trim());
        waitFor("the new speed on the sign", () -> "35".equals(sign.displayDrivers[0].getMessage().getMessageText().trim()));
        assertEquals(0, (int) onEdt(() -> console.currentId)); // logged out to the splash screen
        onEdt(() -> ControlConsole.setAuthentication(new AuthCredential(AuthCredential.ADMINISTRATOR), null));
    }

    /** Sign test: the panels leave normal drawing for the test patterns while the screen is up, and return after. */
    @Test
    public void signTestRunsWhileTheScreenIsUp() throws Exception
    {
        Object driver = sign.displayDrivers[0];
        onEdt(() -> ControlConsole.go(36));
        waitFor("the test pattern", () -> field(driver, "testers") != null && !(Boolean) field(driver, "normalMode"));
        assertTrue(!ControlConsole.getAutoLogoutEnabled());
        press(onEdt(() -> console.paneFor(36)), "okButton");
        waitFor("normal drawing", () -> field(driver, "testers") == null && (Boolean) field(driver, "normalMode"));
        assertEquals(52, (int) onEdt(() -> console.currentId)); // then the reboot prompt
        onEdt(() -> ControlConsole.go(2));
    }

    /** Radar speed trailer: after the stored refresh rate is read into its spinner, the spinner still steps. */
    @Test
    public void radarTrailerRefreshRateStepsAfterFetch() throws Exception
    {
        SequenceBuffer normal = new SequenceBuffer("RST_normal");
        normal.addStage(new Message(new StaticString("50"), "", 3000), 3000, 0);
        onEdt(() -> ControlConsole.go(49));
        Object trailer = onEdt(() -> console.paneFor(49));
        Field fetched = trailer.getClass().getDeclaredField("normalSequence");
        fetched.setAccessible(true);
        fetched.set(trailer, normal); // as the librarian's reply to the pane's request leaves it
        onEdt(() -> ((Runnable) trailer).run());
        javax.swing.SpinnerNumberModel refresh = field(trailer, "refreshModel");
        assertEquals(3.0, onEdt(() -> refresh.getNumber().doubleValue()), 0.001);
        assertEquals(3.1, ((Number) onEdt(() -> refresh.getNextValue())).doubleValue(), 0.001);
        onEdt(() -> ControlConsole.go(2));
    }

    /** Radar configuration: the speed units and compass correction chosen on the console are the sign's settings. */
    @Test
    public void radarUnitsAndCompassCorrection() throws Exception
    {
        com.seltanex.events.RadarSource.gunIsConfigurable = true; // a gun that takes its units
        onEdt(() -> ControlConsole.go(54));
        RadarConfigPane radar = (RadarConfigPane) onEdt(() -> console.paneFor(54));
        onEdt(() -> {
            try {
                ((javax.swing.JRadioButton) field(radar, "kph")).doClick();
                ((javax.swing.SpinnerNumberModel) field(radar, "compassOffsetModel")).setValue(12);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        press(radar, "okButton");
        assertEquals("KPH", com.seltanex.info.InformationDaemon.getRadarGunUnits().trim());
        assertEquals("12", com.seltanex.info.InformationDaemon.getConfiguration("Compass Correction"));
        onEdt(() -> ControlConsole.go(2));
        com.seltanex.events.RadarSource.gunIsConfigurable = false;
    }

    /** Radar configuration: a gun that cannot be configured offers no speed units to choose. */
    @Test
    public void radarUnitsCannotBeChosenForAGunThatIsNotConfigurable() throws Exception
    {
        com.seltanex.events.RadarSource.gunIsConfigurable = false;
        onEdt(() -> ControlConsole.go(54));
        RadarConfigPane radar = (RadarConfigPane) onEdt(() -> console.paneFor(54));
        assertFalse(onEdt(() -> ((javax.swing.JRadioButton) field(radar, "kph")).isEnabled()));
        onEdt(() -> ControlConsole.go(2));
    }

    /** Power: a sign turned off and on again on the console shows its default message again. */
    @Test
    public void signTurnedOffAndOnShowsItsMessageAgain() throws Exception
    {
        library().insertItem(message("ROAD WORK", "ROAD WORK"));
        com.seltanex.scheduler.Scheduler scheduler = sign.displayDrivers[0].getScheduler();
        scheduler.setDefaultSequence("ROAD WORK");
        onEdt(() -> ControlConsole.go(28));
        Object power = onEdt(() -> console.paneFor(28));
        press(power, "offButton");
        waitFor("the sign off", () -> !scheduler.getSignOn());
        press(power, "onButton");
        waitFor("the message back on", () -> scheduler.getSignOn() && "ROAD WORK".equals(defaultSequenceTitle()));
        onEdt(() -> ControlConsole.goBack());
    }

    /** Reset to defaults: the run-time counter reset from the console is zero on the sign, and the console says so. */
    @Test
    public void resetRunTimeCounter() throws Exception
    {
        com.seltanex.info.InformationDaemon.setConfiguration("Current Runtime", "17");
        onEdt(() -> ControlConsole.go(50));
        press(onEdt(() -> console.paneFor(50)), "runtimeButton");
        assertEquals("0", com.seltanex.info.InformationDaemon.getConfiguration("Current Runtime"));
        onEdt(() -> {
            ControlConsole.Popup p = console.getPopups().get(console.getPopups().size() - 1);
            assertEquals("The Run-Time counter has been reset.", p.text);
            p.press("OK");
            ControlConsole.go(2);
        });
    }

    /** The sign's event and data sources are listed for data-driven schedules and dynamic text. */
    @Test
    public void signSourcesAreListed() throws Exception
    {
        waitFor("the sign's sources", () -> ControlConsole.dataSourcesListModel.eventListModel.getSize() > 0
                && ControlConsole.dataSourcesListModel.dataListModel.getSize() > 0);
    }

    /** Set time: the date and time entered on the console go to the controller's clock service (port 3137). */
    @Test
    public void setTimeReachesTheClock() throws Exception
    {
        File zone = new File("/etc/timezone"); // the time screen also sets the time zone
        byte[] zoneBefore = zone.exists() ? java.nio.file.Files.readAllBytes(zone.toPath()) : null;
        java.util.TimeZone defaultZone = java.util.TimeZone.getDefault();
        try (java.net.ServerSocket clock = new java.net.ServerSocket(3137, 1, java.net.InetAddress.getLoopbackAddress())) {
            clock.setSoTimeout(20000);
            onEdt(() -> ControlConsole.go(21));
            SetTimePane time = (SetTimePane) onEdt(() -> console.paneFor(21));
            onEdt(() -> {
                try {
                    ((javax.swing.SpinnerNumberModel) field(time, "yearModel")).setValue(2027);
                    ((javax.swing.SpinnerNumberModel) field(time, "dayModel")).setValue(14);
                    ((javax.swing.SpinnerNumberModel) field(time, "hourModel")).setValue(9);
                    ((javax.swing.SpinnerNumberModel) field(time, "minuteModel")).setValue(30);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            // the whole screen, its OK and Cancel buttons included, fits the console's screen
            Dimension need = onEdt(() -> time.getPreferredSize());
            assertTrue(need + " on " + ControlConsole.screenDimension, need.width <= ControlConsole.screenDimension.width
                       && need.height <= ControlConsole.screenDimension.height);
            press(time, "okButton");
            java.util.Calendar set = field(time, "rightNow");
            assertEquals(2027, set.get(java.util.Calendar.YEAR));

            // one packet: a start byte (0x9A), then the time in ms, big-endian, with 0x9A/0x9B escaped
            byte[] received;
            try (java.net.Socket s = clock.accept()) {
                received = s.getInputStream().readAllBytes();
            }
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            for (int i = 1; i < received.length; i++)
                raw.write(received[i] == (byte) 0x9B ? (received[++i] == 1 ? 0x9A : 0x9B) : received[i]);
            long ms = java.nio.ByteBuffer.wrap(raw.toByteArray()).getLong();
            assertEquals(set.getTimeInMillis() / 1000L * 1000L, ms);
            assertEquals(52, (int) onEdt(() -> console.currentId)); // then the reboot prompt
            onEdt(() -> ControlConsole.go(2));
        } finally {
            java.util.TimeZone.setDefault(defaultZone);
            if (zoneBefore != null)
                java.nio.file.Files.write(zone.toPath(), zoneBefore);
            else
                zone.delete();
        }
    }

    /** Set time: a unit in a time zone without a slash (UTC) shows that zone, and OK keeps it. */
    @Test
    public void setTimeKeepsAZoneWithoutASlash() throws Exception
    {
        File zone = new File("/etc/timezone");
        byte[] zoneBefore = zone.exists() ? java.nio.file.Files.readAllBytes(zone.toPath()) : null;
        java.util.TimeZone defaultZone = java.util.TimeZone.getDefault();
        try (java.net.ServerSocket clock = new java.net.ServerSocket(3137, 1, java.net.InetAddress.getLoopbackAddress())) {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
            onEdt(() -> ControlConsole.go(21));
            SetTimePane time = (SetTimePane) onEdt(() -> console.paneFor(21));
            assertEquals("UTC", onEdt(() -> ((javax.swing.SpinnerListModel) field(time, "tzAreaModel")).getValue()));
            press(time, "okButton");
            assertEquals("UTC", ((java.util.Calendar) field(time, "rightNow")).getTimeZone().getID());
            onEdt(() -> ControlConsole.go(2));
        } finally {
            java.util.TimeZone.setDefault(defaultZone);
            if (zoneBefore != null)
                java.nio.file.Files.write(zone.toPath(), zoneBefore);
            else
                zone.delete();
        }
    }

    /** Sign fonts: choosing a font set on the console makes its font list the sign's font list. */
    @Test
    public void fontSetChosenOnTheConsole() throws Exception
    {
        File dir = new File("/usr/share/fonts");
        File set = new File(dir, "threeline_fontList.txt");
        File list = new File(dir, "fontList.txt");
        boolean madeDir = !dir.exists() && dir.mkdirs();
        byte[] listBefore = list.exists() ? java.nio.file.Files.readAllBytes(list.toPath()) : null;
        boolean setExisted = set.exists();
        try {
            if (!setExisted)
                java.nio.file.Files.write(set.toPath(), "7pxRoadSafety-normal.cfi\n".getBytes("US-ASCII"));
            byte[] chosen = java.nio.file.Files.readAllBytes(set.toPath());
            onEdt(() -> ControlConsole.go(37));
            press(onEdt(() -> console.paneFor(37)), "threeLine");
            assertEquals(new String(chosen, "US-ASCII"), new String(java.nio.file.Files.readAllBytes(list.toPath()), "US-ASCII"));
            onEdt(() -> ControlConsole.go(2));
        } finally {
            if (listBefore != null)
                java.nio.file.Files.write(list.toPath(), listBefore);
            else
                list.delete();
            if (!setExisted)
                set.delete();
            if (madeDir)
                dir.delete();
        }
    }
}
