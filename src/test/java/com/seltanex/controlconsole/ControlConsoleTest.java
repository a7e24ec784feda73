package com.seltanex.controlconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seltanex.security.AuthCredential;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The console's screen switching, login and popups, with stand-in screens registered under the
 * screen ids (the real screens need the running sign).
 */
public class ControlConsoleTest
{
    static class Screen extends JPanel implements ControlPane
    {
        private static final long serialVersionUID = 1L;
        final List<String> calls = new ArrayList<String>();

        @Override
        public void showPane(boolean forward)
        {
            calls.add(forward ? "show" : "back");
            ControlConsole.setCenter(this, null);
        }

        @Override public void hidePane() { calls.add("hide"); }
        @Override public JComponent getJComponent() { return this; }
        @Override public boolean switchTextLanguage() { return false; }
        @Override public void dispose() { }
    }

    ControlConsole console;
    Screen splash = new Screen(), menu = new Screen(), quickPicks = new Screen(), instant = new Screen();
    File accounts;

    @Before
    public void setUp() throws Exception
    {
        accounts = File.createTempFile("accounts", ".txt");
        accounts.delete();
        System.setProperty("seltanex.accounts", accounts.getPath());
        onEdt(() -> {
            console = new ControlConsole(new Dimension(640, 480));
            console.setPane(0, splash);
            console.setPane(2, menu);
            console.setPane(3, quickPicks);
            console.setPane(59, instant);
            ControlConsole.logOut();
        });
    }

    @After
    public void tearDown()
    {
        accounts.delete();
        System.clearProperty("seltanex.accounts");
    }

    static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    public void goAndGoBackFollowTheHistory() throws Exception
    {
        onEdt(() -> {
            ControlConsole.go(2);
            ControlConsole.go(3);
            assertSame(quickPicks, console.getCenter());
            ControlConsole.goBack();
            assertSame(menu, console.getCenter());
            assertEquals("back", menu.calls.get(menu.calls.size() - 1));
            // A screen taken out of the history is skipped on the way back.
            ControlConsole.go(59);
            ControlConsole.removeFromHistory(2);
            ControlConsole.goBack();
            assertSame(splash, console.getCenter());
        });
    }

    @Test
    public void splashButtonAsksForPasswordThenOpensTheScreen() throws Exception
    {
        AuthCredential.addNewUser("", "4321", AuthCredential.USER);
        onEdt(() -> {
            ControlConsole.authenticate(59);
            ControlConsole.LoginPane login = (ControlConsole.LoginPane) console.paneFor(ControlConsole.LOGIN);
            assertSame(login, console.getCenter());
            login.password.setText("0000");
            login.ok.doClick();
            assertSame(login, console.getCenter());
            assertSame(AuthCredential.LOGGED_OUT, ControlConsole.credential);
            login.password.setText("4321");
            login.ok.doClick();
            assertSame(instant, console.getCenter());
            assertEquals(AuthCredential.USER, ControlConsole.credential.level);
            // Back from the screen skips the password screen.
            ControlConsole.goBack();
            assertSame(splash, console.getCenter());
        });
    }

    @Test
    public void logOutForgetsUserAndHistory() throws Exception
    {
        onEdt(() -> {
            ControlConsole.authenticate(3); // no accounts: no login needed
            assertEquals(AuthCredential.ADMINISTRATOR, ControlConsole.credential.level);
            assertSame(quickPicks, console.getCenter());
            ControlConsole.go(0);
            assertSame(AuthCredential.LOGGED_OUT, ControlConsole.credential);
            assertEquals(1, console.history.size());
            assertSame(splash, console.getCenter());
        });
    }

    @Test
    public void choiceAnswersRequesterAndCloses() throws Exception
    {
        final List<String> answers = new ArrayList<String>();
        onEdt(() -> {
            console.presentChoice("Overwrite?", "Yes", "No", new ChoiceRequester() {
                @Override public void chosenOK() { answers.add("ok"); }
                @Override public void chosenCancel() { answers.add("cancel"); }
            });
            console.showText("Saved.");
            assertEquals(2, console.getPopups().size());
            assertTrue(console.getPopups().get(1).press("OK"));
            assertTrue(console.getPopups().get(0).press("Yes"));
            assertTrue(console.getPopups().isEmpty());
        });
        assertEquals("[ok]", answers.toString());
    }
}
