/*
 * Acts as the top of a menu tree whose children are pages. It keeps one current page and hands
 * layout, painting, display start and stop, and mouse input to it, while navigation arrives
 * through fireAction as ":ID", NEXT or BACK. Two idle timeouts, 40 seconds and 10 minutes, are
 * swapped by page changes and restarted by each press; when one expires and auto-logout is
 * enabled, the backlight goes off. A 2-second refresh task, started by splash(), queues repaints
 * through SwingUtilities.invokeLater. Timer callbacks are run by DisplayController's process
 * scheduler, and the flags they share with input handling are volatile.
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
     * Page that every delegated call goes to. It is null until setCurrentPage, goToPage or
     * setPageForReturn picks one, and most delegating methods dereference it without a check.
     */
    private MenuNodePage currentPage;
    
    /**
     * Idle timeout for page index 0 (40 s) and for every other page (10 min). blankTimer points at
     * the one in use, and each switch deactivates the other so only one is scheduled.
     */
    private final TimeOut shortBlankTimer;
    private final TimeOut longBlankTimer;
    private TimeOut blankTimer;
    
    /**
     * screenOff records that a timeout switched the backlight off. blankAcceptable, when false,
     * makes blankScreen keep the backlight on whatever it is asked.
     */
    private volatile boolean screenOff = false;
    private volatile boolean blankAcceptable = true;
    
    /**
     * Set by splash() and cleared by the first refresh tick. While it is set, release, click,
     * enter, exit and drag events do not reach the page, and the next tick repaints even if the
     * page reports no change.
     */
    private volatile boolean redrawOnRefresh = false;
    private final RefreshTimer refreshTimer = new RefreshTimer();
    public MenuPane widget;
    public boolean splashed = false;
    
    public MenuNodeRoot()
    {
        super("", null, -1, null, null);
        
        int nonInteractiveTimeout = 40000;
        shortBlankTimer = new TimeOut(nonInteractiveTimeout);
        longBlankTimer = new TimeOut(600000); // 10 min
        
        // Starts in long mode; setCurrentPage(0) switches to the 40 s timer.
        blankTimer = longBlankTimer;

        if (SolartechVsAgile.solartech) {
            EasyIcon.getIcon("images/sunrise_splash_320x240.png");
        } else {
            EasyIcon.getIcon("images/agile_splashscreen.png");
        }
    }
    
    /**
     * Gives each page that has a keyboard node the widget's keyboard, and when the page also has
     * an input node, stores both on the page. Expects children to be non-empty and all
     * MenuNodePage, since each child is cast and child 0 then has gestures turned off.
     */
    public final void setWidget(MenuPane widget)
    {
        this.widget = widget;
        
        for (MenuNode child : children)
        {
            MenuNodePage page = (MenuNodePage)child;
            
            MenuNodeKeyboard kbdNode = page.getKeyboard();
            
            if (kbdNode != null)
            {
                kbdNode.setKeyboard(widget.getKeyboard());
                
                MenuNodeInput inputNode = page.getInput();
                
                if (inputNode != null)
                {
                    page.keyboard = kbdNode;
                    page.input = inputNode;
                }
            }
        }
        
        ((MenuNodePage)children.get(0)).gesturesEnabled = false;
    }
    
    @Override
    public void fireAction(String action, String data)
    {
        // An action starting with a colon names a page, so ":MAIN" goes to the child with id
        // "MAIN". NEXT and BACK follow the current page's next and previous ids. Anything else is
        // passed to the MenuPane widget, so setWidget must have run first.
        if (action.startsWith(":"))
            goToPage(action.substring(1));
        else if ("NEXT".equals(action))
            nextPage();
        else if ("BACK".equals(action))
            previousPage();
        else
            widget.fireAction(action, data);
    }
    
    public boolean currentPageIsSplash()
    {
        if (currentPage != null && "SPLASH".equals(currentPage.id))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Both throw if no page is current. A null next or previous id makes goToPage only restart the
     * long idle timeout.
     */
    public final void nextPage()
    {
        goToPage(currentPage.next);
    }
    
    public final void previousPage()
    {
        goToPage(currentPage.previous);
    }
    
    /**
     * Stops the current page, switches to the 10 minute timeout and restarts it, then searches
     * children for the id. The first match is reset, started and painted at once. With a null or
     * unknown id only the timeout changes, and currentPage keeps its old value.
     */
    public final void goToPage(String nextPageID)
    {
        // stop any non-interactive pages that might be running
        if (currentPage != null)
            currentPage.stopDisplay();
        
        // Any time we goToPage, we restore long blank mode.
        blankTimer = longBlankTimer;
        // Cancels the short timer in case page 0 had it running, so it cannot blank the screen
        // after leaving that page.
        shortBlankTimer.setActive(false);
        blankTimer.setActive(true);
        
        if (nextPageID != null)
        {
            for (MenuNode child : children)
            {
                if (nextPageID.equals(child.id))
                {
                    currentPage = (MenuNodePage)child;
                    
                    currentPage.reset();
                    currentPage.startDisplay();
                    repaint();
                    break;
                }
            }
        }
    }
    
    /**
     * Selects a page by position instead of id and does not repaint; an index outside children
     * throws. For example, setCurrentPage(0) leaves only shortBlankTimer scheduled, while
     * setCurrentPage(2) uses the 10 minute one.
     */
    public void setCurrentPage(int index)
    {
        Log.info(LOG_ID, "setCurrentPage(%d)", index);
        // stop any non-interactive pages that might be running
        if (currentPage != null)
            currentPage.stopDisplay();
        
        currentPage = (MenuNodePage)children.get(index);
        currentPage.reset();
        currentPage.startDisplay();
        
        // Put us in short blanking mode for the first page.
        if (index == 0)
        {
            blankTimer = shortBlankTimer;
            longBlankTimer.setActive(false); // cancel the still-running long timer
        }
        else
        {
            blankTimer = longBlankTimer;
            shortBlankTimer.setActive(false); // cancel the still-running short timer
        }
        
        // Schedules the chosen timer, or restarts its countdown if it was already scheduled.
        blankTimer.setActive(true);
    }
    
    /**
     * Points currentPage at the page with this id without resetting, starting or repainting it,
     * and without touching the timeouts. The loop does not stop at a match, so with duplicate ids
     * the last one wins.
     */
    public void setPageForReturn(String nextPageID)
    {
        // stop any non-interactive pages that might be running
        if (currentPage != null)
            currentPage.stopDisplay();
        
        if (nextPageID != null)
        {
            for (MenuNode child : children)
            {
                if (nextPageID.equals(child.id))
                {
                    currentPage = (MenuNodePage)child;
                    
                }
            }
        }
    }
    
    public void setInputText(String t) {
        currentPage.setInputText(t);
    }
    
    public String getInputText() {
        return currentPage.getInputText();
    }
    
    /**
     * Paints the root's whole stored size synchronously through Swing's paintImmediately. The
     * refresh task reaches it through invokeLater.
     */
    @Override
    public void repaint()
    {
        widget.paintImmediately(0, 0, width, height);
    }
    
    @Override
    public void repaint(int x, int y, int width, int height)
    {
        widget.paintImmediately(x, y, width, height);
    }
    
    @Override
    public void reset()
    {
        currentPage.reset();
    }
    
    @Override
    public void startDisplay()
    {
        currentPage.startDisplay();
    }
    
    @Override
    public void stopDisplay()
    {
        currentPage.stopDisplay();
    }
    
    /**
     * Stores the size that repaint() and splash() use, and lays out only the current page at the
     * origin, so a page must be current first.
     */
    public void layOut(int width, int height, Map<String, String> colors)
    {
        this.width = width;
        this.height = height;
        
        currentPage.layOut(0, 0, width, height, 0, 0, colors);
    }
    
    /**
     * Set when a press only wakes the screen, so the matching release is swallowed too and the
     * page never sees half a click.
     */
    private boolean consumeNextRelease = false;
    
    @Override
    public void mousePressed(MouseEvent ev)
    {
        // Every press restarts the active idle countdown, including the press that wakes a blanked
        // screen.
        blankTimer.setActive(true); // reset the timer
        
        if (screenOff)
        {
            blankScreen(false);
            ev.consume();
            consumeNextRelease = true;
        }
        else
            currentPage.mousePressed(ev);
    }
    
    @Override
    public void mouseReleased(MouseEvent ev)
    {
        if (consumeNextRelease)
        {
            ev.consume();
            consumeNextRelease = false;
        }
        else if (!redrawOnRefresh)
            currentPage.mouseReleased(ev);
    }
    
    @Override
    public void mouseClicked(MouseEvent ev)
    {
        if (!redrawOnRefresh)
            currentPage.mouseClicked(ev);
    }
    
    @Override
    public void mouseEntered(MouseEvent ev)
    {
        if (!redrawOnRefresh)
            currentPage.mouseEntered(ev);
    }
    
    @Override
    public void mouseExited(MouseEvent ev)
    {
        if (!redrawOnRefresh)
            currentPage.mouseExited(ev);
    }
    
    @Override
    public void mouseDragged(MouseEvent ev)
    {
        if (!redrawOnRefresh)
            currentPage.mouseDragged(ev);
    }
    
    @Override
    public void paint(Graphics gg, Map<String, String> colors)
    {
        currentPage.paint(gg, colors);
    }
    
    /**
     * Cancels only the timeout currently in use. The next press or page change schedules it again.
     */
    public void stopTimer()
    {
        blankTimer.setActive(false);
    }
    
    /**
     * Paints at once, then sets redrawOnRefresh so the first 2-second refresh tick repaints again.
     * From then on the refresh task keeps polling the page for changes.
     */
    public void splash()
    {
        splashed = true;
        widget.paintImmediately(x, y, width, height);
        
        redrawOnRefresh = true;
        refreshTimer.setActive(true);
    }
    
    /**
     * Waking repaints before the backlight returns. If blanking is not acceptable, the argument is
     * ignored and the screen is forced on, so screenOff can become true only while blankAcceptable
     * holds.
     */
    private void blankScreen(boolean blank)
    {
        if (screenOff && !blank)
            repaint(); // wake up on touch
        if (blankAcceptable) {
            screenOff = blank;
            Backlight.on(!blank);
        } else {
            screenOff = false;
            Backlight.on(true); // blanking is not allowed in this case
        }
    }
    
    /**
     * Every 2 seconds repaints on the Swing thread when splash() asked for it or the page reports
     * a change. The root holds one, started by splash().
     */
    private class RefreshTimer implements Runnable
    {
        private final SchedulerProcess schedulerProcess = new SchedulerProcess(2000, 0, true, this, "Menu Refresh");
        
        private final Runnable repainter = new Runnable()
        {
            @Override
            public void run()
            {
                repaint();
            }
        };
        
        private boolean inactive = true;
        
        @Override
        public void run()
        {
            // The flag is cleared here, on the scheduler thread, before the repaint is queued. One
            // splash therefore yields one forced repaint, and later ticks repaint only when the
            // page reports a change.
            if (redrawOnRefresh || currentPage.needRepaint())
            {
                redrawOnRefresh = false;
                SwingUtilities.invokeLater(repainter);
            }
        }
        
        /**
         * Handles four cases. Inactive with active requested adds the process, active with active
         * restarts it, active with inactive removes it, and inactive with inactive does nothing.
         * The lock keeps concurrent callers from adding the process twice.
         */
        public void setActive(boolean active)
        {
            synchronized (this)
            {
                if (inactive)
                {
                    if (active)
                        DisplayController.processScheduler.addProcess(schedulerProcess);
                }
                else if (active)
                    DisplayController.processScheduler.resetProcess(schedulerProcess);
                else
                    DisplayController.processScheduler.removeProcess(schedulerProcess);
                
                inactive = !active;
            }
        }
    }
    
    /**
     * One idle timeout backed by a scheduler process of milis milliseconds, whose expiry may blank
     * the screen. setActive uses the same four-case logic as RefreshTimer.
     */
    private class TimeOut implements Runnable
    {
        private final SchedulerProcess schedulerProcess;
        public volatile boolean inactive = true;
        
        public TimeOut(int milis)
        {
            schedulerProcess = new SchedulerProcess(milis, 0, false, this, "Menu Timeout ("+milis+")");
        }
        
        @Override
        public void run()
        {
            // blank the screen on timeout if auto-logout is enabled
            if (ControlConsole.getAutoLogoutEnabled())
                blankScreen(true);
                
            // Marked inactive after firing, so the next setActive(true) adds the process anew
            // instead of resetting it.
            inactive = true; 
        }
        
        public void setActive(boolean active)
        {
            synchronized (this)
            {
                if (inactive)
                {
                    if (active)
                        DisplayController.processScheduler.addProcess(schedulerProcess);
                }
                else if (active)
                    DisplayController.processScheduler.resetProcess(schedulerProcess);
                else
                    DisplayController.processScheduler.removeProcess(schedulerProcess);
                
                inactive = !active;
            }
        }
    }
}
