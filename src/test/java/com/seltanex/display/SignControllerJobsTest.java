package com.seltanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltanex.events.TemperatureSource;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.info.DisplayLog;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlResultPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoErrorPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoPingPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign controller's jobs, from DisplayController's start, through a network client
 * logged in over TCPMUX, against the panel and hardware stand-ins.
 */
public class SignControllerJobsTest
{
    private static final BlockingQueue<Object> received = new ArrayBlockingQueue<>(64);
    private static SignControllerFixture.Client client;

    @BeforeClass
    public static void startSign() throws Exception
    {
        SignControllerFixture.start();
        client = new SignControllerFixture.Client("root", SignControllerFixture.ROOT_PASSWORD, new SchedulerPacketHandler() { });
    }

    @AfterClass
    public static void disconnect()
    {
        if (client != null)
            client.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T next(Class<T> type, int seconds) throws InterruptedException
    {
        long end = System.nanoTime() + seconds * 1000000000L;
        while (System.nanoTime() < end)
        {
            Object o = received.poll(200, TimeUnit.MILLISECONDS);
            if (type.isInstance(o))
                return (T)o;
        }
        throw new AssertionError("no " + type.getSimpleName() + " within " + seconds + " s");
    }

    /** The sign answers a TCPMUX HELP on port 1 with its services. */
    @Test
    public void listensForTcpmux() throws Exception
    {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 1))
        {
            s.getOutputStream().write("HELP\r\n".getBytes(StandardCharsets.US_ASCII));
            String help = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertEquals("solartech1\r\nsolartech1-insecure\r\nsolartech2\r\n", help);
        }
    }

    /** A client logs in over TCPMUX (solartech1, root's password) and is answered on its channels. */
    @Test
    public void clientLogsInOverTcpmux() throws Exception
    {
        client.info.addListener(new InfoPacketHandler() {
            @Override public void ping(InfoPingPacket p) { received.add(p); }
        });
        client.info.ping(true);
        assertFalse(next(InfoPingPacket.class, 10).query);
    }

    /** Logged in as root, a client may switch to an account. */
    @Test
    public void rootSwitchesUser() throws Exception
    {
        client.control.addListener(new ControlPacketHandler() {
            @Override public void resultPacket(ControlResultPacket p) { received.add(p); }
        });
        client.control.switchUser("root");
        assertEquals(0, next(ControlResultPacket.class, 10).result);
    }

    /** A wrong password is refused at login. */
    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        try
        {
            new SignControllerFixture.Client("root", "not-the-password", new SchedulerPacketHandler() { }).close();
            fail("logged in with a wrong password");
        }
        catch (java.io.IOException expected)
        {
        }
    }

    /** A message stored in the library is read back. */
    @Test
    public void messageStoredInLibraryIsReadBack() throws Exception
    {
        client.librarian.addListener(new LibrarianPacketHandler() {
            @Override public void itemInsertionPacket(LibrarianItemInsertionPacket p) { received.add(p); }
        });
        client.librarian.sendItem(message("stored", "OK"));
        Thread.sleep(500);
        received.clear();
        client.librarian.requestItem("stored");
        Sequence back = next(LibrarianItemInsertionPacket.class, 10).getItem();
        assertEquals("stored", back.getTitle());
    }

    /** A schedule set for now makes the panel show its message. */
    @Test
    public void scheduledMessageIsShownOnThePanel() throws Exception
    {
        // start from a dark panel, so that what lights up comes from the schedule
        long dark = System.currentTimeMillis() + 15000;
        while (SignControllerFixture.panelPixels().contains("#") && System.currentTimeMillis() < dark)
            Thread.sleep(250);
        assertFalse(SignControllerFixture.panelPixels().contains("#"));
        client.librarian.sendItem(message("scheduled", "HI"));
        Thread.sleep(500);
        long now = System.currentTimeMillis() / 1000L;
        client.scheduler.send(new SingletonSchedule(1, now - 60, now + 3600, "scheduled"));
        long end = System.currentTimeMillis() + 20000;
        while (!SignControllerFixture.panelPixels().contains("#") && System.currentTimeMillis() < end)
            Thread.sleep(250);
        assertTrue("the panel shows nothing", SignControllerFixture.panelPixels().contains("#"));
    }

    /** Each message the sign shows is written to its display log, whose entries read back. */
    @Test
    public void shownMessagesAreWrittenToTheDisplayLog() throws Exception
    {
        long start = System.currentTimeMillis();
        client.librarian.sendItem(message("logged", "LOG"));
        Thread.sleep(500);
        try
        {
            client.scheduler.setOverrideSequence("logged");
            waitForDisplayLog(start, "logged");
            client.scheduler.setOverrideSequence("_blank"); // a single message, not a sequence
            waitForDisplayLog(start, "_blank");
        }
        finally
        {
            client.scheduler.setOverrideSequence("");
        }
    }

    /** The display log keeps the GPS position's fraction of a degree, which its 10 m change check rests on. */
    @Test
    public void displayLogKeepsTheGpsPosition() throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (DisplayController.dc.positionalDataGatherer.getOfficialPosition() == null && System.currentTimeMillis() < end)
            Thread.sleep(250);
        com.seltanex.util.GpsPosition fix = DisplayController.dc.positionalDataGatherer.getOfficialPosition();
        assertTrue("no GPS fix", fix != null);
        long start = System.currentTimeMillis();
        client.librarian.sendItem(message("located", "GPS"));
        Thread.sleep(500);
        try
        {
            client.scheduler.setOverrideSequence("located");
            waitForDisplayLog(start, "located");
        }
        finally
        {
            client.scheduler.setOverrideSequence("");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new InflaterInputStream(
            new ByteArrayInputStream(DisplayLog.getLogs(start, Long.MAX_VALUE))).readAllBytes()));
        DisplayLog.RecordEntry logged = new DisplayLog.RecordEntry(in);
        assertEquals(fix.lat, logged.position.lat, 0.0001);
        assertEquals(fix.lon, logged.position.lon, 0.0001);
    }

    /** A sign switched off by a shutdown schedule and switched on by a client shows its default message again. */
    @Test
    public void signOnKeepsTheDefaultMessage() throws Exception
    {
        com.seltanex.scheduler.Scheduler scheduler = DisplayController.dc.displayDrivers[0].getScheduler();
        client.librarian.sendItem(message("powered", "ON"));
        Thread.sleep(500);
        try
        {
            client.scheduler.setDefaultSequence("powered");
            long end = System.currentTimeMillis() + 10000;
            while (!"powered".equals(scheduler.getDefaultSequence().getTitle()) && System.currentTimeMillis() < end)
                Thread.sleep(100);
            scheduler.setSignOn(false); // as a SignShutdownSchedule's payload does
            client.scheduler.setSignOn(true);
            end = System.currentTimeMillis() + 10000;
            while (!scheduler.getSignOn() && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertEquals("powered", scheduler.getDefaultSequence().getTitle());
        }
        finally
        {
            client.scheduler.setSignOn(false); // switching off sets the blank default again
            client.scheduler.setSignOn(true);
        }
    }

    /** Waits until the display log, read back from the given time on, holds an entry showing the title. */
    private static void waitForDisplayLog(long from, String title) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            byte[] logs = DisplayLog.getLogs(from, Long.MAX_VALUE);
            if (logs != null)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    new InflaterInputStream(new ByteArrayInputStream(logs)).readAllBytes()));
                while (in.available() > 0)
                    for (Sequence shown : new DisplayLog.RecordEntry(in).messages)
                        if (shown != null && title.equals(shown.getTitle()))
                            return;
            }
            Thread.sleep(250);
        }
        fail("the display log has no entry showing " + title);
    }

    /** Configuration variables are set and read, and a command is run, through the info service. */
    @Test
    public void infoServiceSetsReadsAndRunsCommands() throws Exception
    {
        client.info.addListener(new InfoPacketHandler() {
            @Override public void configurationPacket(InfoConfigurationPacket p) { received.add(p); }
            @Override public void commandPacket(InfoCommandPacket p) { received.add(p); }
        });
        client.info.sendConfiguration("Location Delta", "42");
        Thread.sleep(500);
        received.clear();
        client.info.requestConfiguration("Location Delta");
        assertEquals("42", next(InfoConfigurationPacket.class, 10).getValue());

        client.info.sendCommand("Clear Debug Logs", 1, "");
        assertEquals("success", next(InfoCommandPacket.class, 10).getParameter());
    }

    /** Battery Health answers the high and the low voltage of the unhealthy battery and its days since. */
    @Test
    public void batteryHealthReportsHighAndLowVoltage() throws Exception
    {
        client.info.addListener(new InfoPacketHandler() {
            @Override public void configurationPacket(InfoConfigurationPacket p) { received.add(p); }
        });
        com.seltanex.events.BatterySource battery = DisplayController.dc.batteryMonitor;
        battery.batteryHealthHigh = 13.5;
        battery.batteryHealthLow = 11.25;
        battery.batteryHealthHighTime = System.currentTimeMillis() - 3600000L; // one day, rounded up
        try
        {
            received.clear();
            client.info.requestConfiguration("Battery Health");
            assertEquals(String.format("%f:%f:%d", 13.5, 11.25, 1), next(InfoConfigurationPacket.class, 10).getValue());
        }
        finally
        {
            battery.batteryHealthHighTime = -1;
        }
    }

    /** A query for a component that was never registered is answered with an error. */
    @Test
    public void unknownComponentQueryIsAnsweredWithAnError() throws Exception
    {
        client.info.addListener(new InfoPacketHandler() {
            @Override public void errorPacket(InfoErrorPacket p) { received.add(p); }
        });
        received.clear();
        client.info.requestComponentInfo("Sensors", "Thermometer");
        assertEquals(4, next(InfoErrorPacket.class, 10).getCode());
    }

    /** A subscription to the battery voltage delivers the ADC's value. */
    @Test
    public void batteryVoltageSubscriptionDeliversValues() throws Exception
    {
        client.source.addListener((EventsPacketHandler)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { EventsPacketHandler.class }, (proxy, method, args) -> {
                if ("eventPacket".equals(method.getName()))
                    received.add(args[0]);
                return null;
            }));
        client.source.subscribeEvent("BatteryVoltage", 7, 0);
        EventsEventPacket p = next(EventsEventPacket.class, 20);
        assertEquals("BatteryVoltage", p.getSourceID());
        assertTrue(p.getEventValue() > 0);
    }

    /** The sign's temperature is the ADC's 25 C (77 F) from the first reading on, with no made-up history. */
    @Test
    public void temperatureIsTheAdcReadingFromTheStart() throws Exception
    {
        long end = System.currentTimeMillis() + 70000;
        while (TemperatureSource.currentTempF < -40 && System.currentTimeMillis() < end)
            Thread.sleep(250);
        assertEquals(77.0, TemperatureSource.currentTempF, 0.1);
    }

    /** Intensity and test mode are set through the display driver. */
    @Test
    public void intensityAndTestModeThroughTheDisplayDriver() throws Exception
    {
        client.display.sendDisplayIntensity(255);
        long end = System.currentTimeMillis() + 10000;
        while (SignControllerFixture.panelIntensity() < 6 && System.currentTimeMillis() < end)
            Thread.sleep(250);
        assertTrue(SignControllerFixture.panelIntensity() >= 6);

        // in test mode a module test lights the whole module (top left: rows 0-8, columns 0-5)
        client.display.setTestMode(true);
        Thread.sleep(2000);
        client.display.testModule(0, 0, 0);
        end = System.currentTimeMillis() + 10000;
        while (!topLeftModuleLit() && System.currentTimeMillis() < end)
            Thread.sleep(250);
        assertTrue(topLeftModuleLit());
        client.display.setTestMode(false);
    }

    /**
     * After Sign Geometry's OK without sign parameters the string setups are forgotten; when no
     * string is found at the next start the controller hands its display driver no setup, and the
     * driver starts on the two 48 x 27 strings of 3.1b modules it assumes.
     */
    @Test
    public void forgottenStringSetupStartsOnTheAssumedStrings() throws Exception
    {
        DisplayController c = DisplayController.dc;
        DisplayDriver d = new DisplayDriver(2, new StringDriverSetupInfo[0], 48, 27, c.fontManager, c.sourceDaemon,
                                            c.connectionManager, c.networkSecret, c.specialEffects);
        assertEquals(2, d.drivers.length);
        assertEquals(3, d.getRowCount());
        assertEquals(8, d.getModulesPerRow());
    }

    private static boolean topLeftModuleLit() throws Exception
    {
        String[] rows = SignControllerFixture.panelPixels().split("\n");
        if (rows.length < 6)
            return false;
        for (int r = 0; r < 6; r++)
            if (!rows[r].startsWith("######"))
                return false;
        return true;
    }

    private static Sequence message(String title, String text)
    {
        SequenceBuffer buf = new SequenceBuffer(title);
        buf.addStage(new Message(new StaticString(text)), 2000, 0);
        return buf;
    }
}
