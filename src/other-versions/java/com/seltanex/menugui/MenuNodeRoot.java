/*
 * Root of the touch menu tree: its children are pages, one of them is current, and mouse events,
 * painting, layout and input text are routed to that page. A page change stops the old page's
 * display, then resets and starts the new one. Two scheduler-driven timeouts turn the backlight
 * off after inactivity; the short one applies on the first page and the long one elsewhere. A
 * press while the screen is off only wakes it and swallows both that press and its release. A
 * periodic refresh task queues repaints on the Swing event thread when a splash redraw is pending
 * or the page asks for one.
 */
package com.seltanex.menugui;

import com.seltanex.controlconsole.Backlight;
import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.controlconsole.MenuPane;
import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.SchedulerProcess;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.SwingUtilities;

public class MenuNodeRoot extends MenuNode
{
    private static final String LOG_ID = "MENU_ROOT";
    
    /**
     * Null until a page is selected; most methods below dereference it without a check.
     */
    private MenuNodePage currentPage;
    
    /**
     * The countdowns are 40000 and 10*60000 in the scheduler's units. blankTimer is whichever
     * countdown mouse presses currently re-arm.
     */
    private final TimeOut shortBlankTimer;
    private final TimeOut longBlankTimer;
    private TimeOut blankTimer;

    /**
     * Set by blankScreen, including from the timeout task, and read by mousePressed to decide
     * whether a press only wakes the screen.
     */
    private volatile boolean screenOff = false;

    /**
     * When false, blankScreen keeps the backlight on whatever it is asked to do.
     */
    private volatile boolean blankAcceptable = true;
    
    /**
     * Set by splash. While it is true, the refresh task repaints in full and every mouse event
     * except a press is kept from the page.
     */
    private volatile boolean redrawOnRefresh = false;

    private final RefreshTimer refreshTimer = new RefreshTimer();

    public MenuPane widget;

    public boolean splashed = false;
    
    public MenuNodeRoot()
    {
        super("", null, -1, null, null);

        shortBlankTimer = new TimeOut(40000);
        longBlankTimer = new TimeOut(10*60000);
        blankTimer = longBlankTimer;

        // Make sure this is loaded before we ever need it.
        if (SolartechVsAgile.solartech) {
            EasyIcon.getIcon("images/sunrise_splash_320x240.png");
        }
        else {
            EasyIcon.getIcon("images/agile_splashscreen.png");
        }
    }

    /**
     * Connects each page's keyboard node to the pane's keyboard, and records the page's keyboard
     * and input only when both exist. Every child is cast to a page, and the first child must
     * exist because gestures are turned off on it.
     */
    public final void setWidget(MenuPane pane)
    {
        widget = pane;

        for (MenuNode child : children)
        {
            MenuNodePage page = (MenuNodePage)child;
            MenuNodeKeyboard kbd = page.getKeyboard();

            if (kbd != null)
            {
                kbd.setKeyboard(pane.getKeyboard());

                MenuNodeInput inpt = page.getInput();

                if (inpt != null)
                {
                    page.keyboard = kbd;
                    page.input = inpt;
                }
            }
        }

        ((MenuNodePage)children.get(0)).gesturesEnabled = false;
    }

    /**
     * ":ID" jumps to the page with that id, so ":MAIN" calls goToPage("MAIN"). NEXT and BACK
     * follow the current page's links, and anything else goes to the widget with its parameter.
     */
    public void fireAction(String action, String param) {
        if (action.startsWith(":")) {
            goToPage(action.substring(1));
        }
        else if ("NEXT".equals(action)) {
            nextPage();
        }
        else if ("BACK".equals(action)) {
            previousPage();
        }
        else {
            widget.fireAction(action, param);
        }
    }

    public boolean currentPageIsSplash() {
        // True only when a page is current and its id is SPLASH.
        return currentPage != null && "SPLASH".equals(((MenuNodePage)currentPage).id);
    }

    public final void nextPage()
    {
        goToPage(currentPage.next);
    }

    public final void previousPage()
    {
        goToPage(currentPage.previous);
    }

    public final void goToPage(String targetID)
    {
        if (currentPage != null)
            currentPage.stopDisplay();

        // make sure the short timer is off.
        blankTimer = longBlankTimer;
        // The short countdown is switched off and the long one re-armed; calling setActive(true)
        // on a running timer restarts its countdown.
        shortBlankTimer.setActive(false);
        blankTimer.setActive(true);

        if (targetID != null)
        {
            for (MenuNode child : children)
            {
                if (targetID.equals(child.id))
                {
                    currentPage = (MenuNodePage)child;
                    currentPage.reset();
                    currentPage.startDisplay();

                    repaint();
                    // The first child with a matching id wins.
                    break;
                }
            }
        }
    }

    public void setCurrentPage(int index)
    {
        Log.info(LOG_ID,"setCurrentPage(%d)",index);

        if (currentPage != null)
            currentPage.stopDisplay();

        // An index outside the children list throws here, after the old page has already been
        // stopped.
        currentPage = (MenuNodePage)children.get(index);
        currentPage.reset();
        currentPage.startDisplay();

        // the first page uses the short timeout, every other page the long one.
        if (index == 0) {
            blankTimer = shortBlankTimer;
            longBlankTimer.setActive(false);
        }
        else {
            blankTimer = longBlankTimer;
            shortBlankTimer.setActive(false);
        }

        blankTimer.setActive(true);
    }

    /**
     * Selects a page without resetting or starting it and without touching the timers. With no
     * break, the last child with a matching id wins.
     */
    public void setPageForReturn(String targetID)
    {
        if (currentPage != null)
            currentPage.stopDisplay();

        if (targetID != null)
        {
            for (MenuNode child : children)
            {
                if (targetID.equals(child.id))
                {
                    currentPage = (MenuNodePage)child;
                }
            }
        }
    }
    
    public void setInputText(String text)
    {
        currentPage.setInputText(text);
    }
    
    public String getInputText()
    {
        return currentPage.getInputText();
    }

    public void repaint() {
        // paintImmediately paints synchronously, which is why the refresh task queues its repaint
        // with invokeLater.
        widget.paintImmediately(0,0,width,height);
    }

    public void repaint(int x, int y, int width, int height) {
        widget.paintImmediately(x, y, width, height);
    }
    
    public void reset()
    {
        currentPage.reset();
    }

    public void startDisplay()
    {
        currentPage.startDisplay();
    }

    public void stopDisplay()
    {
        currentPage.stopDisplay();
    }
    
    public void layOut(int width, int height, Map<String,String> config)
    {
        this.width = width;
        this.height = height;
        currentPage.layOut(0, 0, width, height, 0, 0, config);
    }

    /**
     * Set when a press only woke the screen, so the matching release is swallowed too.
     */
    private boolean consumeNextRelease = false;

    public void mousePressed(MouseEvent ev)
    {
        // Every press restarts the current countdown, including a press that only wakes the
        // screen.
        blankTimer.setActive(true);

        if (screenOff)
        {
            blankScreen(false);

            // Make sure do nothing with this click - only used to wake up.
            ev.consume();
            consumeNextRelease = true;
        }
        else currentPage.mousePressed(ev);
    }

    public void mouseReleased(MouseEvent ev)
    {
        if (consumeNextRelease)
        {
            ev.consume();
            consumeNextRelease = false;
        }
        else if (!redrawOnRefresh) currentPage.mouseReleased(ev);
    }

    public void mouseClicked(MouseEvent ev)
    {
        if (!redrawOnRefresh) currentPage.mouseClicked(ev);
    }

    public void mouseEntered(MouseEvent ev)
    {
        if (!redrawOnRefresh) currentPage.mouseEntered(ev);
    }

    public void mouseExited(MouseEvent ev)
    {
        if (!redrawOnRefresh) currentPage.mouseExited(ev);
    }

    public void mouseDragged(MouseEvent ev)
    {
        if (!redrawOnRefresh) currentPage.mouseDragged(ev);
    }

    public void paint(Graphics g, Map<String,String> config)
    {
        currentPage.paint(g, config);
    }

    public void stopTimer() {
        blankTimer.setActive(false);
    }

    public void splash() {
        splashed = true;
        // Paints once at once, then flags one more full repaint for the refresh task and starts
        // that task.
        widget.paintImmediately(x,y,width,height);
        redrawOnRefresh = true;
        refreshTimer.setActive(true);
    }

    private class RefreshTimer implements Runnable
    {
        /**
         * Registered with the display controller's process scheduler by setActive.
         */
        private final SchedulerProcess schedulerProcess = new SchedulerProcess(2000, 0, true, this, "Menu Refresh");

        private final Runnable repainter = new Runnable()
        {
            public void run()
            {
                repaint();
            }
        };

        private boolean inactive = true;

        public void run()
        {
            // The flag is cleared before queuing, so a splash request causes one repaint. The
            // page's needRepaint result is checked on every tick.
            if (redrawOnRefresh || currentPage.needRepaint())
            {
                redrawOnRefresh = false;
                SwingUtilities.invokeLater(repainter);
            }
        }

        /**
         * Moving from inactive to active adds the process, active to active restarts it, active to
         * inactive removes it, and inactive to inactive does nothing. Synchronizing keeps
         * concurrent callers from adding it twice.
         */
        public void setActive(boolean activate)
        {
            synchronized (this)
            {
                if (inactive)
                {
                    if (activate) DisplayController.processScheduler.addProcess(schedulerProcess);
                }
                else
                {
                    if (activate)
                        DisplayController.processScheduler.resetProcess(schedulerProcess);
                    else DisplayController.processScheduler.removeProcess(schedulerProcess);
                }

                inactive = !activate;
            }
        }
    }

    private class TimeOut implements Runnable
    {
        private final SchedulerProcess schedulerProcess;
        
        public volatile boolean inactive = true;

        public TimeOut(int delay)
        {
            schedulerProcess = new SchedulerProcess(delay, 0, false, this, "Menu Timeout ("+delay+")");
        }
        
        /**
         * The screen is blanked only when auto-logout is enabled. The timer then marks itself
         * inactive, so the next setActive(true) adds the process again instead of resetting it.
         */
        public void run()
        {
            if (ControlConsole.getAutoLogoutEnabled())
                blankScreen(true);
            inactive = true;
        }
        
        public void setActive(boolean activate)
        {
            synchronized (this)
            {
                if (inactive)
                {
                    if (activate) DisplayController.processScheduler.addProcess(schedulerProcess);
                }
                else
                {
                    if (activate)
                        DisplayController.processScheduler.resetProcess(schedulerProcess);
                    else DisplayController.processScheduler.removeProcess(schedulerProcess);
                }
                
                inactive = !activate;
            }
        }
    }

    private void blankScreen(boolean turnOff)
    {
        // Waking from a blank screen repaints first, so the page is drawn before the backlight
        // comes on.
        if (screenOff && !turnOff) {
            repaint();
        }

        if (blankAcceptable) {

            screenOff = turnOff;
            Backlight.on(!turnOff);

        } else {

            screenOff = false;
            Backlight.on(true);

        }
    }
}
