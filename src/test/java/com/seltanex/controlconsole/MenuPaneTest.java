package com.seltanex.controlconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.seltanex.menugui.MenuNode;
import com.seltanex.menugui.MenuNodeButton;
import com.seltanex.security.AuthCredential;

import java.awt.Dimension;
import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Log in through the menu's own login page and go from the main menu to a screen, with the menu
 * file that ships with the console (installed as /etc/menus.txt when the system has none).
 */
public class MenuPaneTest
{
    final ConsoleFiles files = new ConsoleFiles();
    File accounts;

    @Before
    public void setUp() throws Exception
    {
        assumeTrue(files.install());
        accounts = File.createTempFile("accounts", ".txt");
        accounts.delete();
        System.setProperty("seltanex.accounts", accounts.getPath());
    }

    @After
    public void tearDown()
    {
        files.remove();
        accounts.delete();
        System.clearProperty("seltanex.accounts");
    }

    static MenuNodeButton findButton(MenuNode n, String action)
    {
        if (n instanceof MenuNodeButton && action.equals(n.options.get("action")))
            return (MenuNodeButton) n;
        if (n.children != null)
            for (MenuNode c : n.children) {
                MenuNodeButton b = findButton(c, action);
                if (b != null)
                    return b;
            }
        return null;
    }

    /** A drag across the menu reaches the menu pages, as presses and releases do. */
    @Test
    public void menuListensForDrags() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            try {
                MenuPane menu = new MenuPane(new ControlConsole(new Dimension(640, 480)));
                assertTrue(Arrays.asList(menu.getMouseMotionListeners()).contains(menu));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /** A quick-picks password typed on the menu's login page leads straight to the quick picks. */
    @Test
    public void quickPicksLoginOnMenuOpensQuickPicks() throws Exception
    {
        AuthCredential.addNewUser("", "2468", AuthCredential.QUICK_PICKS);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ControlConsole console = new ControlConsole(new Dimension(640, 480));
                ControlConsoleTest.Screen splash = new ControlConsoleTest.Screen();
                ControlConsoleTest.Screen quickPicks = new ControlConsoleTest.Screen();
                console.setPane(0, splash);
                console.setPane(3, quickPicks);
                ControlConsole.logOut();

                MenuPane menu = new MenuPane(console);
                console.setPane(2, menu);
                ControlConsole.authenticate(2);
                assertSame(menu, console.getCenter());
                assertEquals("LOGIN", menu.pages.children.get(0).id);

                menu.pages.setInputText("1357");
                findButton(menu.pages, "LOGIN").press();
                assertSame(AuthCredential.LOGGED_OUT, ControlConsole.credential);
                assertEquals("", menu.pages.getInputText());

                menu.pages.setInputText("2468");
                findButton(menu.pages, "LOGIN").press();
                assertEquals(AuthCredential.QUICK_PICKS, ControlConsole.credential.level);
                assertSame(quickPicks, console.getCenter());

                // Back from the quick picks returns to the menu, still logged in.
                ControlConsole.goBack();
                assertSame(menu, console.getCenter());
                assertEquals(AuthCredential.QUICK_PICKS, ControlConsole.credential.level);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }
}
