package com.seltanex.rstdisplay;

import static org.junit.Assert.assertTrue;

import com.seltanex.display.DisplayController;
import com.seltanex.rstdisplay.standin.KeypadStandIn;
import com.seltanex.rstdisplay.standin.LcdStandIn;
import com.seltanex.rstdisplay.standin.UsbKeyboardStandIn;
import com.seltanex.stubs.HardwareServicesStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the sign controller once per JVM through the sign's own test fixture
 * (com.seltanex.display.SignControllerFixture: DisplayController's start against the LED panel
 * and HAL stand-ins), then its local interface as DisplayController.main does, with the
 * trailer's stand-ins of stubs/: the LCD (GPIO files read back as text), the keypad (HAL key
 * service fed with keys) and a USB keyboard (input device pipe). The keypad menu is the RSTSLTInterface the start created, or the one
 * it creates on an RST/SLT board.
 */
final class RstSignFixture
{
    /** Time the menu gets to read a key and start acting on it. */
    private static final int KEY_GAP_MS = 100;

    static LcdStandIn lcd;
    static KeypadStandIn keypad;
    static UsbKeyboardStandIn keyboard;
    static RSTSLTInterface ui;

    private RstSignFixture()
    {
    }

    static synchronized void start() throws Exception
    {
        if (ui != null)
            return;
        Method signStart = Class.forName("com.seltanex.display.SignControllerFixture").getDeclaredMethod("start");
        signStart.setAccessible(true);
        signStart.invoke(null);

        File dir = Files.createTempDirectory("rst-lcd").toFile();
        System.setProperty("seltanex.lcd.root", dir.getPath());
        lcd = new LcdStandIn(dir);
        keypad = new KeypadStandIn();
        File pipe = new File(dir, "keyboard");
        keyboard = new UsbKeyboardStandIn(pipe);
        System.setProperty("seltanex.keyboard.device", pipe.getPath());
        Method local = DisplayController.class.getDeclaredMethod("startLocalInterface");
        local.setAccessible(true);
        local.invoke(DisplayController.dc);
        // On an RST/SLT board the start has created the keypad menu; otherwise create it as it would.
        ui = RSTSLTInterface.getInstance(DisplayController.dc.displayDrivers[0].boardWidth,
                                         DisplayController.dc.displayDrivers[0].boardHeight);
        keypad.awaitClient(10000);
    }

    /** The sign's hardware services stand-in (SignControllerFixture.hardware). */
    static HardwareServicesStandIn hardware() throws Exception
    {
        return (HardwareServicesStandIn)signFixtureField("hardware").get(null);
    }

    /** The panel stand-in's last shown frame, one line per pixel row (SignControllerFixture.PANEL_STATE). */
    static String panelPixels() throws Exception
    {
        String s = new String(Files.readAllBytes(((File)signFixtureField("PANEL_STATE").get(null)).toPath()), StandardCharsets.US_ASCII);
        return s.substring(s.indexOf('\n') + 1);
    }

    private static Field signFixtureField(String name) throws Exception
    {
        Field f = Class.forName("com.seltanex.display.SignControllerFixture").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits up to a few seconds for the panel to be lit (or dark); returns whether it is. */
    static boolean panelLit(boolean lit) throws Exception
    {
        long end = System.currentTimeMillis() + 8000;
        while (panelPixels().contains("#") != lit && System.currentTimeMillis() < end)
            Thread.sleep(100);
        return panelPixels().contains("#") == lit;
    }

    /** Back to the splash page with no history, as after a timeout, then into the main menu. */
    static void toMainMenu() throws Exception
    {
        if (ui.isSleeping())
            press(KeypadStandIn.SELECT);
        ui.reset();
        press(KeypadStandIn.SELECT);
        assertScreen("MAIN MENU");
    }

    /**
     * Feeds keys one at a time. The menu drops keys that come while it is still acting on one,
     * so each key waits until the menu is done with the last one (its key handlers hold the
     * interface's lock while they act).
     */
    static void press(int... keys) throws Exception
    {
        for (int k : keys)
        {
            keypad.press(k);
            Thread.sleep(KEY_GAP_MS);
            synchronized (ui)
            {
                // the handler of the key is done
            }
            Thread.sleep(50);
        }
    }

    static void down(int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            press(KeypadStandIn.DOWN);
    }

    static void up(int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            press(KeypadStandIn.UP);
    }

    /** Asserts the LCD shows the text within a few seconds. */
    static void assertScreen(String text) throws Exception
    {
        boolean shown = lcd.waitFor(text, 5000);
        assertTrue("LCD should show \"" + text + "\" but shows:\n" + lcd.screen(), shown);
    }
}
