package com.seltanex.rstdisplay;

import static com.seltanex.rstdisplay.RstSignFixture.assertScreen;
import static com.seltanex.rstdisplay.RstSignFixture.down;
import static com.seltanex.rstdisplay.RstSignFixture.press;
import static com.seltanex.rstdisplay.RstSignFixture.toMainMenu;
import static com.seltanex.rstdisplay.RstSignFixture.up;
import static com.seltanex.rstdisplay.standin.KeypadStandIn.BACK;
import static com.seltanex.rstdisplay.standin.KeypadStandIn.DOWN;
import static com.seltanex.rstdisplay.standin.KeypadStandIn.HOME;
import static com.seltanex.rstdisplay.standin.KeypadStandIn.SELECT;
import static com.seltanex.rstdisplay.standin.KeypadStandIn.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.RadarSource;
import com.seltanex.formats.Sequence;
import com.seltanex.info.InformationDaemon;
import com.seltanex.librarian.Librarian;
import com.seltanex.rstdisplay.rstpages.RadarPage;
import com.seltanex.rstdisplay.standin.UsbKeyboardStandIn;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.security.AuthCredential;
import com.seltanex.stubs.HardwareServicesStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trailer's keypad menu, run from the sign controller's start: keys are fed through the
 * keypad stand-in and the LCD's lines are read back from the LCD stand-in. One test per job of
 * the menu.
 */
public class RSTSLTInterfaceTest
{
    private static File accounts;

    @BeforeClass
    public static void startSign() throws Exception
    {
        RstSignFixture.start();
        // the keypad passcode replaces all accounts, so it gets its own accounts file
        accounts = File.createTempFile("rst-accounts", ".txt");
        accounts.delete();
        System.setProperty("seltanex.accounts", accounts.getPath());
    }

    @AfterClass
    public static void restoreAccounts()
    {
        System.clearProperty("seltanex.accounts");
        accounts.delete();
    }

    /** Moves the cursor to the item with this label (down, then up) and selects it. */
    private static void choose(String label) throws Exception
    {
        for (int i = 0; i < 40; i++)
        {
            for (String line : RstSignFixture.lcd.lines())
            {
                // the LCD cuts lines at 20 columns, so a long label shows only its start
                String l = line.replaceFirst("^\\^", "").trim();
                String item = ">" + label;
                if (l.equals(item) || l.startsWith(item + ":") || (l.length() >= 15 && item.startsWith(l)))
                {
                    press(SELECT);
                    return;
                }
            }
            press(i < 20 ? DOWN : UP);
        }
        fail("no item " + label + " on\n" + RstSignFixture.lcd.screen());
    }

    private static String config(String name)
    {
        return InformationDaemon.getConfiguration(name);
    }

    @Test
    public void mainMenuNavigation() throws Exception
    {
        toMainMenu();
        choose("INFORMATION");
        assertScreen("SOFTWARE: ");
        press(BACK);
        assertScreen(">INFORMATION");   // back returns to the menu where the cursor was
        toMainMenu();
        press(HOME);
        assertScreen("DISPLAY POWER");  // home on the main menu opens the power page
    }

    @Test
    public void helpPages() throws Exception
    {
        toMainMenu();
        choose("MESSAGES");
        choose("NEW MESSAGE");
        choose("HELP");
        assertScreen("UP/DOWN BUTTONS ARE");
        press(SELECT);
        assertScreen("PRESS SELECT TO EDIT");
        press(SELECT);
        assertScreen("AFTER SELECTING CHAR");
        press(SELECT);
        assertScreen("CREATE NEW MESSAGE");
    }

    @Test
    public void speedLimitTrailerSpeedAndBeacons() throws Exception
    {
        toMainMenu();
        choose("SPEED LIMIT");
        choose("NORMAL");
        choose("SPEED LIMIT");
        int speed = Integer.parseInt(config("SLT Normal Speed").trim());
        String beacons = config("SLT Flash Normal");
        int expected = speed < 95 ? speed + 5 : speed - 5;
        try
        {
            assertScreen("SPEED: " + speed);
            press(SELECT, speed < 95 ? UP : DOWN, SELECT);
            assertScreen("ARE YOU SURE?");
            press(SELECT);
            assertScreen("SPEED LIMIT " + expected);
            assertEquals(Integer.toString(expected), config("SLT Normal Speed"));

            press(SELECT, BACK);
            choose("BEACONS");
            assertScreen("NORMAL MODE BEACONS");
            choose("OFF");
            assertScreen("SUCCESS");
            assertEquals("off", config("SLT Flash Normal"));
            press(SELECT);
            choose("ON");
            assertScreen("SUCCESS");
            assertEquals("on", config("SLT Flash Normal"));
        }
        finally
        {
            InformationDaemon.setConfiguration("SLT Normal Speed", Integer.toString(speed));
            if (beacons != null)
                InformationDaemon.setConfiguration("SLT Flash Normal", beacons);
        }
    }

    /** The sign's default message now, to be put back after a test changed it. */
    private static String defaultMessage()
    {
        Sequence s = DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence();
        return s == null ? "" : s.getTitle();
    }

    /**
     * The radar menu is on the main menu of a radar speed trailer; this sign is a speed limit
     * trailer, so the menu is started on the radar page, as RSTSLTInterface.reset(page) allows.
     */
    private static void toRadarMenu() throws Exception
    {
        if (RstSignFixture.ui.isSleeping())
            press(SELECT);
        RadarPage radar = new RadarPage(RstSignFixture.ui);
        radar.id = RSTSLTInterface.RADAR_PAGE;
        RstSignFixture.ui.reset(radar);
        assertScreen("RST CONFIG");
    }

    /** The LCD's GPIO under the LCD's root makes the controller an RST/SLT board; its 48 x 27 panel a speed limit trailer. */
    @Test
    public void speedLimitTrailerMenuOnTheBoard() throws Exception
    {
        assertTrue(DisplayController.isSpeedLimitTrailer());
        toMainMenu();
        assertScreen(">SPEED LIMIT");
        assertFalse(RstSignFixture.lcd.screen().contains("RADAR"));
    }

    /** The radar gun's service; the controller starts the radar source on a radar speed trailer only. */
    private static HardwareServicesStandIn radarGun() throws Exception
    {
        DisplayController dc = DisplayController.dc;
        if (dc.radarSource == null)
        {
            dc.radarSource = new RadarSource(dc.sourceDaemon);
            dc.radarSource.start();
        }
        return RstSignFixture.hardware();
    }

    /** Speeds fed to the radar gun's service show on the panel within the saved speed bands. */
    @Test
    public void radarTrailerShowsApproachingSpeeds() throws Exception
    {
        HardwareServicesStandIn gun = radarGun();
        RSTHandler handler = RstSignFixture.ui.getRSTHandler();
        String before = defaultMessage();
        try
        {
            toRadarMenu();
            choose("RST CONFIG");
            choose("APPLY CHANGES");
            assertScreen("ARE YOU SURE?");
            press(SELECT);
            assertScreen("RST UPDATED");
            // on the next visit an edit is kept and applied
            int max = handler.getNormalSpeedMaximum();
            press(SELECT);
            choose("MAX");
            press(max < 150 ? UP : DOWN, SELECT);
            choose("APPLY CHANGES");
            press(SELECT);
            assertScreen("RST UPDATED");
            assertEquals(max < 150 ? max + 1 : max - 1, handler.getNormalSpeedMaximum());
            int min = handler.getNormalSpeedMinimum();
            gun.setRadarSpeed(min - 1);
            assertTrue("a speed below the bands is shown", RstSignFixture.panelLit(false));
            gun.setRadarSpeed(min + 1);
            assertTrue("a speed in the normal band is not shown", RstSignFixture.panelLit(true));
            gun.setRadarSpeed(0);
            assertTrue("a speed is still shown after the vehicle left", RstSignFixture.panelLit(false));
        }
        finally
        {
            gun.setRadarSpeed(0);
            handler.chooseMessage(before);
        }
    }

    /** DISPLAY SETTINGS > BLANK DISPLAY leaves the panel dark above the maximum display speed. */
    @Test
    public void blankDisplayAboveTheMaximumSpeed() throws Exception
    {
        HardwareServicesStandIn gun = radarGun();
        RSTHandler handler = RstSignFixture.ui.getRSTHandler();
        String before = defaultMessage();
        try
        {
            toRadarMenu();
            choose("RST MENU");
            choose("SPEED SETTINGS");
            choose("EXTREME SPEED");
            choose("ALTERNATE FLASH");          // a lit mode above the maximum first
            toRadarMenu();
            choose("DISPLAY SETTINGS");
            choose("BLANK DISPLAY");
            assertScreen("SUCCESS");
            gun.setRadarSpeed(handler.getNormalSpeedMinimum() + 1);
            assertTrue("a speed in the normal band is not shown", RstSignFixture.panelLit(true));
            gun.setRadarSpeed(handler.getExcessiveSpeed() + 1);
            assertTrue("a speed above the maximum is shown", RstSignFixture.panelLit(false));
            for (int i = 0; i < 25; i++, Thread.sleep(100))     // and stays dark
                assertFalse("a speed above the maximum is shown", RstSignFixture.panelPixels().contains("#"));
        }
        finally
        {
            gun.setRadarSpeed(0);
            handler.chooseMessage(before);
        }
    }

    /** DISPLAY SETTINGS > ALTERNATING FLASH after BLANK DISPLAY shows speeds above the maximum, at the page's flash rate. */
    @Test
    public void alternatingFlashAfterBlankDisplay() throws Exception
    {
        HardwareServicesStandIn gun = radarGun();
        String before = defaultMessage();
        try
        {
            toRadarMenu();
            choose("DISPLAY SETTINGS");
            choose("BLANK DISPLAY");
            press(SELECT, DOWN, DOWN, DOWN, SELECT, UP, UP, SELECT, SELECT, SELECT);  // the flash rate two up, saved
            choose("ALTERNATING FLASH");
            assertScreen("SUCCESS");
            gun.setRadarSpeed(RstSignFixture.ui.getRSTHandler().getExcessiveSpeed() + 1);
            assertTrue("a speed above the maximum is not shown", RstSignFixture.panelLit(true));
            Field library = DisplayController.class.getDeclaredField("librarian");
            library.setAccessible(true);
            Librarian librarian = (Librarian)library.get(DisplayController.dc);
            // the page's rate makes the alternating frames; the rebuilt flashing sequence keeps it
            assertEquals("the page's flash rate is lost", librarian.getItem("RST_alternating").getStages()[0].getDisplayTime(),
                    librarian.getItem("RST_flashing").getStages()[0].getDisplayTime());
        }
        finally
        {
            gun.setRadarSpeed(0);
            RstSignFixture.ui.getRSTHandler().chooseMessage(before);
        }
    }

    /** RST MENU > ENABLE: disabling blanks the sign above the radar's schedules, enabling lifts it. */
    @Test
    public void rstEnableDisable() throws Exception
    {
        Scheduler scheduler = DisplayController.dc.displayDrivers[0].getScheduler();
        try
        {
            toRadarMenu();
            choose("RST MENU");
            choose("ENABLE");
            assertScreen("ENABLE/DISABLE");
            choose("DISABLE");
            assertScreen("RST DISABLED");
            for (int i = 0; i < 50 && scheduler.getOverrideSequence() == null; i++)
                Thread.sleep(100);
            assertEquals("_blank", scheduler.getOverrideSequence().getTitle());
            press(SELECT);
            choose("ENABLE");
            assertScreen("RST ENABLED");
            for (int i = 0; i < 50 && scheduler.getOverrideSequence() != null; i++)
                Thread.sleep(100);
            assertNull(scheduler.getOverrideSequence());
        }
        finally
        {
            RstSignFixture.ui.getRSTHandler().clearOverride();
        }
    }

    /**
     * RST settings step within their bounds and wrap at both ends: the display refresh rate runs
     * 1..60 s, the normal band's maximum from its minimum to 150. The display rates are saved as
     * seconds.
     */
    @Test
    public void rstSettingsWrapAtTheirBounds() throws Exception
    {
        toRadarMenu();
        choose("DISPLAY SETTINGS");
        choose("SECONDS");                  // the refresh rate
        assertScreen(">SECONDS: 60");
        press(UP);
        assertScreen(">SECONDS: 1");
        press(DOWN);
        assertScreen(">SECONDS: 60");
        press(UP, SELECT, SELECT);          // 1 s saved; the page comes back on its first line
        press(SELECT, DOWN, DOWN, DOWN, SELECT);    // the flash rate
        press(UP, SELECT, SELECT);          // 1 s saved
        press(SELECT, BACK);                // back to the radar menu

        choose("RST CONFIG");
        RSTHandler handler = RstSignFixture.ui.getRSTHandler();
        int min = handler.getNormalSpeedMinimum() == 0 ? 35 : handler.getNormalSpeedMinimum();
        int max = handler.getNormalSpeedMaximum() == 0 ? 45 : handler.getNormalSpeedMaximum();
        choose("MAX");
        down(max - min + 1);
        assertScreen(">MAX: 150");
        down(9);
        press(UP);
        assertScreen(">MAX: 142");
        press(UP, UP, UP, UP, UP, UP, UP, UP, UP);
        assertScreen(">MAX: " + min);
        press(BACK, BACK);                  // out of the edit, then leave without saving
        choose("YES");
        // the saved rates are the stage times (ms) of the normal and flashing sequences
        Field library = DisplayController.class.getDeclaredField("librarian");
        library.setAccessible(true);
        Librarian librarian = (Librarian)library.get(DisplayController.dc);
        assertEquals(1000, librarian.getItem("RST_normal").getStages()[0].getDisplayTime());
        assertEquals(2, librarian.getItem("RST_flashing").getStages().length);
        assertEquals(1000, librarian.getItem("RST_flashing").getStages()[1].getDisplayTime());
    }

    /** Home on the main menu opens the power page, labelled for the sign's state each time. */
    @Test
    public void powerPageTurnsTheSignOffAndOn() throws Exception
    {
        DisplayDriver driver = DisplayController.dc.displayDrivers[0];
        boolean wasOff = driver.getSignOff();
        try
        {
            Thread.sleep(1500);     // schedule changes of earlier tests reach the driver
            for (int i = 0; i < 2; i++)
            {
                toMainMenu();
                press(HOME);
                boolean off = driver.getSignOff();
                choose(off ? "TURN ON SIGN" : "TURN OFF SIGN");
                assertEquals(!off, driver.getSignOff());
            }
        }
        finally
        {
            driver.setSignOn(!wasOff);
        }
    }

    @Test
    public void radarAndSpeedDisplaySettings() throws Exception
    {
        toRadarMenu();
        choose("RST MENU");
        choose("WORK ZONE SPEED LIMIT");
        RSTHandler handler = RstSignFixture.ui.getRSTHandler();
        String before = defaultMessage();
        int limit = handler.getNormalSpeedMaximum() == 0 ? 45 : handler.getNormalSpeedMaximum();
        try
        {
            assertScreen("LIMIT: " + limit);
            press(SELECT, UP, SELECT);
            assertScreen("LIMIT " + (limit + 1));
            assertEquals(limit + 1, handler.getNormalSpeedMaximum());

            press(SELECT, BACK);
            choose("SPEED SETTINGS");
            choose("EXTREME SPEED");
            choose("FLASH MAX SPEED");
            assertScreen("FLASH MAX SPEED");
            assertEquals(RSTHandler.FLASH_MAX_MODE, handler.getMode());
            press(SELECT);
            assertScreen("MODE: FLASH MAX");
        }
        finally
        {
            handler.chooseMessage(before);    // saving the radar settings made "RST Default" the default
        }
    }

    @Test
    public void createSaveAndDisplayMessage() throws Exception
    {
        String before = defaultMessage();
        try
        {
            toMainMenu();
            choose("MESSAGES");
            choose("NEW MESSAGE");
            choose("ADD NEW PAGE");
            choose("EDIT PAGE 1");
            assertScreen("PAGE 1");
            // first cell: select, scroll to 'A', keep it; then up twice to DONE
            press(SELECT, UP, SELECT, UP, UP);
            assertScreen(">DONE A");
            press(SELECT);
            assertScreen("CREATE NEW MESSAGE");

            choose("SAVE TO LIBRARY");
            assertScreen("NAME:");
            press(SELECT, UP, UP, UP);              // first character 'C'
            for (int i = 0; i < 10; i++)            // keep it and the nine blanks
                press(SELECT);
            choose("SAVE");
            assertScreen("SAVED");

            press(SELECT);
            choose("MESSAGE LIBRARY");
            choose("C");
            choose("SET AS DEFAULT");
            assertScreen("SUCCESS");
            Sequence shown = DisplayController.dc.displayDrivers[0].getScheduler().getDefaultSequence();
            assertEquals("C", shown.getTitle());
            assertTrue(shown.getStages()[0].getTarget().getMessageText().startsWith("A"));
        }
        finally
        {
            RstSignFixture.ui.getRSTHandler().chooseMessage(before);
        }
    }

    @Test
    public void usbKeyboardTypesMessageText() throws Exception
    {
        toMainMenu();
        choose("MESSAGES");
        choose("NEW MESSAGE");
        choose("ADD NEW PAGE");
        choose("EDIT PAGE 1");
        assertScreen("PAGE 1");
        RstSignFixture.keyboard.type("HI 5");
        assertScreen(" DONE HI 5");
        RstSignFixture.keyboard.key(UsbKeyboardStandIn.ESCAPE);
        assertScreen("CREATE NEW MESSAGE");
        assertEquals("HI 5\n\n", RstSignFixture.ui.getMessageManager().getPageData(0));
    }

    @Test
    public void photocellLimitsAndIntensityOverride() throws Exception
    {
        toMainMenu();
        choose("SETTINGS");
        choose("PHOTOCELL LIMITS");
        int min = InformationDaemon.getPhotocellMin();
        int max = InformationDaemon.getPhotocellMax();
        try
        {
            assertScreen("MINIMUM: " + min);
            press(SELECT, UP, SELECT);
            assertScreen("ARE YOU SURE?");
            press(SELECT);
            assertScreen("SUCCESS");
            assertEquals(min + 1, InformationDaemon.getPhotocellMin());
            press(SELECT);
            choose("MAXIMUM");                      // the sign's range goes past 100
            press(UP, SELECT, SELECT);
            assertScreen("SUCCESS");
            assertEquals(max + 1, InformationDaemon.getPhotocellMax());

            press(SELECT, BACK);
            choose("PHOTOCELL OVERRIDE");
            press(SELECT, UP, UP, SELECT, SELECT);  // 2 % confirmed
            assertScreen("SUCCESS");
            assertEquals(Integer.toString(255 * 2 / 100), config("Display Intensity Override"));
        }
        finally
        {
            InformationDaemon.setPhotocellLimits(min, max);
            InformationDaemon.setConfiguration("Display Intensity Override", "");
        }
    }

    @Test
    public void setDateAndTime() throws Exception
    {
        toMainMenu();
        choose("SETTINGS");
        choose("DATE AND TIME");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone(InformationDaemon.getTimeZone()));
        assertScreen("DATE: " + day.format(new Date(InformationDaemon.getCurrentTime() * 1000L)));
        choose("SET HOUR");
        assertScreen("HOUR: ");
        press(SELECT, UP, SELECT);
        assertScreen("TIME SET");
        press(SELECT);
        assertScreen("DATE AND TIME");
    }

    @Test
    public void batteryAndEmsReadings() throws Exception
    {
        toMainMenu();
        choose("INFORMATION");
        assertScreen("BATTERY: " + config("Battery Voltage").trim().toUpperCase());
        choose("EMS DATA");
        assertScreen("BATTERY AND EMS");
        assertScreen("HEALTH: ");
    }

    @Test
    public void controllerReset() throws Exception
    {
        toMainMenu();
        choose("TOOLS");
        choose("CONTROLLER RESETS");
        choose("RESET RUN TIME COUNTER");
        assertScreen("SUCCESS");
        assertEquals("0", config("Current Runtime"));
        press(SELECT);
        assertScreen("REBOOT CONTROLLER?");
        choose("NO");
        assertScreen("MAIN MENU");
    }

    @Test
    public void passcode() throws Exception
    {
        try
        {
            toMainMenu();
            choose("SETTINGS");
            choose("SET PASSCODE");
            assertScreen("NEW PIN: 0000");
            press(SELECT, UP, SELECT, UP, UP, SELECT, SELECT, SELECT);   // PIN 1200
            assertScreen("PASSCODE SET");
            assertTrue(AuthCredential.requireLogin());

            RstSignFixture.ui.reset();
            press(SELECT);
            assertScreen("ENTER PIN");
            press(SELECT, SELECT, SELECT, SELECT, SELECT);               // 0000 is refused
            assertScreen("INVALID PIN");
            press(SELECT);
            assertScreen("ENTER PIN");
            press(SELECT, UP, SELECT, UP, UP, SELECT, SELECT, SELECT);   // 1200 logs in
            assertScreen("SUCCESS");
            press(SELECT);
            assertScreen("MAIN MENU");
        }
        finally
        {
            AuthCredential.clearAllPasswords();
        }
        assertFalse(AuthCredential.requireLogin());
    }
}
