/*
 * Shows one of ten fixed warnings at a time in a bordered box. checkConditions recomputes which
 * slots apply from configuration, display, battery and GPS state, index selects the slot shown,
 * and assignText fills the parallel title, text and action arrays. paint draws the current slot,
 * moving on when it no longer applies, and adds a Next button when more than one applies. A press
 * and then a release on that button step to the next active slot, while a release elsewhere fires
 * the slot's action if it still applies. needRepaint lets a polling caller learn when the warnings
 * changed.
 */
package com.seltanex.menugui;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.BatterySource;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MenuNodeWarning extends MenuNode 
{
    /**
     * Number of warning slots; slot i of displayCondition, titles, warnings and actions describes
     * the same warning.
     */
    private final int COUNT = 10;
    /**
     * Slot being shown. reset() starts it at -1 so the first search begins at slot 0.
     */
    int index = 0;
    private final boolean[] displayCondition = new boolean[COUNT];
    
    private final String[] titles = new String[COUNT];
    private final String[] warnings = new String[COUNT];
    private final String[] actions = new String[COUNT];
    
    /**
     * Count found by the last paint, which needRepaint compares against a fresh count.
     */
    private int currentWarningsCount = 0;
    
    /**
     * Bounds of the Next button from the last paint. An nextButtonX of -1 means no button, and it
     * is set back to -1 only when no warning applies.
     */
    int nextButtonX = -1;
    int nextButtonY = -1;
    int nextButtonWidth;
    int nextButtonHeight;
    
    /**
     * Set by a press on the Next button and cleared when the release lands on it. While it is set,
     * the button is drawn filled and without its label.
     */
    boolean highlight = false;
    
    public MenuNodeWarning(String id, HashMap<String, String> map, MenuNode parent, MenuNodeRoot root) 
    {
        super(id, map, 8, parent, root);
    }
    
    @Override
    public void paint(Graphics gg, Map<String, String> colors)
    {
        // Skips all work, including the condition check, when the box is outside the clip.
        if (!gg.hitClip(x, y, width, height))
        {
            return;
        }

        currentWarningsCount = checkConditions();
        
        if (currentWarningsCount > 0)
        {
            // If the shown slot no longer applies, steps forward to the next slot that does.
            if (!displayCondition[index])
                advanceToNextWarning();
            if (!displayCondition[index])
                return;

            FontMetrics fm = gg.getFontMetrics();

            // The title baseline sits one ascent below the top. Body text starts one line height
            // plus 2 below that, or at the top when the slot has no title.
            int titleHeight = fm.getAscent();
            int lineHeight = fm.getHeight() + 2;

            int y = this.y + 2;
            int x = this.x + 4;

            // erase previous
            gg.setColor(background);
            gg.fillRect(this.x+1, this.y+1, width-2, height-2);

            // draw border
            gg.setColor(EMPHASIS);
            gg.drawRect(this.x, this.y, width - 1, height - 1);

            String title = titles[index];
            String text = warnings[index];

            if (title != null)
            {
                gg.setColor(EMPHASIS);
                // Centres the title across the box. Because x already includes a 4 pixel inset,
                // the centre sits 4 pixels right of the box's own centre.
                gg.drawString(title, x + ((width - fm.stringWidth(title)) >> 1), y + titleHeight);

                // Body text wraps at width - 10, and gg must be a LowLevelGraphics since
                // drawMultiLineString is called through a cast.
                gg.setColor(color);
                ((LowLevelGraphics) gg).drawMultiLineString(text, x, y + lineHeight + 1, width - 10);
            }
            else
            {
                gg.setColor(color);
                ((LowLevelGraphics) gg).drawMultiLineString(text, x, y, width - 10);
            }
            
            // The button is text width + 32 by text height + 16, placed 2 pixels inside the
            // bottom-right corner. With a 30 by 14 label it is 62 by 30 at x + width - 64, y +
            // height - 32.
            if (currentWarningsCount > 1)
            {
                // Setting up next button and painting
                int buttonHorizontalPadding = 32;
                int buttonVerticalPadding = 16;
                String buttonText = TR.get("Next");
                int tw = fm.stringWidth(buttonText);
                int th = fm.getHeight();
                
                nextButtonWidth = tw + buttonHorizontalPadding;
                nextButtonHeight = th + buttonVerticalPadding;
                nextButtonX = this.x + width - nextButtonWidth - 2;
                nextButtonY = this.y + height - nextButtonHeight - 2;
                
                gg.setColor(color);
                if (highlight)
                {
                    gg.fillRect(nextButtonX, nextButtonY, nextButtonWidth, nextButtonHeight);
                }
                else
                {
                    gg.drawRect(nextButtonX, nextButtonY, nextButtonWidth, nextButtonHeight);
                    gg.drawString(buttonText,
                                 nextButtonX + (buttonHorizontalPadding / 2) + 2,
                                 nextButtonY + (buttonVerticalPadding / 2) + titleHeight + 2);
                }
            }
        }
        else
        {
            nextButtonY = -1;
            nextButtonX = -1;
        }
    }
    
    @Override
    public void mousePressed(MouseEvent ev)
    {
        int mx = ev.getX();
        int my = ev.getY();

        // Only the left and top edges are tested, so any point below and to the right of the
        // button's top-left corner counts as on the button.
        if ((nextButtonX != -1) && (nextButtonX <= mx) && (nextButtonY <= my))
        {
            // We're in the next button, so remember that we clicked on it.
            highlight = true;
            repaint(nextButtonX, nextButtonY, nextButtonWidth, nextButtonHeight);
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent ev)
    {
        int mx = ev.getX();
        int my = ev.getY();
        
        if (nextButtonX != -1)
        {
            // Advancing needs both a press and a release on the button.
            if ((highlight) && (nextButtonX <= mx) && (nextButtonY <= my))
            {
                // The mouse is released in the next button, and we had previously clicked in the next button,
                // so advance to next warning and repaint warning page.
                highlight = false;
                advanceToNextWarning();
                repaint();
            }
            else
            {
                // we released somewhere else, so check condition for current warning index first
                checkConditions();
                // Conditions are re-read first, so an action fires only for a slot that still
                // applies. Otherwise a repaint lets paint move to a slot that does.
                if (displayCondition[index])
                {
                    // A null action means touching this warning does nothing.
                    if (actions[index] != null)
                    {
                        fireAction(actions[index], "");
                    }
                }
                else
                    repaint();
            }
        }
        else
        {
            // there is no next button, so a release anywhere in the box counts as a click
            
            // check condition for current warning index first
            checkConditions();
            // Without a Next button, the whole box acts as one touch target, with the same
            // still-applies check.
            if (displayCondition[index])
            {
                if (actions[index] != null)
                {
                    fireAction(actions[index], "");
                }
            }
            else
                repaint();
        }
    }
    
    @Override
    public boolean needRepaint()
    {
        // Recomputes conditions on every poll. Swapping slot 5 for slot 7 keeps the count at 1,
        // but if 5 was shown, the second test below catches that it stopped applying.
        int newCount = checkConditions();
        
        if (newCount != currentWarningsCount)
        {
            return true;
        }
        
        // just in case
        if (!displayCondition[index])
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Steps cyclically at most ten times and stops at the first active slot; from index 3 with
     * slots 1 and 7 active, it lands on 7. With nothing active it comes back to its starting slot,
     * or ends on 9 when starting from -1.
     */
    public void advanceToNextWarning()
    {
        for (int i = 0; i < COUNT; i++)
        {
            // Advance warning index.
            index = (index + 1) % COUNT;
            
            // if we found what we're looking for, then stop searching.
            if (displayCondition[index])
                break;
        }
    }
    
    /**
     * Clears the button press state, refreshes conditions, picks the first active slot from slot 0
     * and reloads all texts. Texts are loaded only here, so slot 0's text keeps the configuration
     * value read at the last reset.
     */
    @Override
    public void reset()
    {
        highlight = false;
        
        checkConditions();
        
        // set warning index to -1 and try advancing to next
        index = -1;
        advanceToNextWarning();
        assignText();
    }
    
    /**
     * Each slot is true when its warning applies. Slots 4 and 8 split on the NTCIP status being
     * "active": 4 needs an override sequence with NTCIP not active, and 8 needs NTCIP active. Slot
     * 9 needs both its configuration flag and an unreachable GPS. Returns how many of the ten are
     * true, from 0 to 10.
     */
    public int checkConditions()
    {
        displayCondition[0] = !"".equals(InformationDaemon.getConfiguration("Cellular Upgrade"));
        displayCondition[1] = !DisplayController.workingPerfectly();
        displayCondition[2] = DisplayDriver.getVoltageEmergency();
        displayCondition[3] = DisplayController.dc.displayDrivers[0].getSignOff();
        displayCondition[4] = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null && !"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
        displayCondition[5] = !BatterySource.batteriesAreInOKShape();
        displayCondition[6] = "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged"));
        displayCondition[7] = !BatterySource.batteriesAreInGoodShape();
        displayCondition[8] = "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
        displayCondition[9] = "true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error")) && DisplayController.dc.positionalDataGatherer.isGpsUnreachable();
        
        int conditionsCount = 0;
        for (boolean condition : displayCondition)
        {
            if (condition)
                conditionsCount += 1;
        }
        return conditionsCount;
    }
    
    /**
     * Fills the three arrays per slot, in the same slot order that checkConditions tests. A null
     * title makes paint draw the text from the top with no heading, and a non-null action is what
     * mouseReleased passes to fireAction.
     */
    private void assignText()
    {
        titles[0] = TR.get("WARNING: Cellular Firmware Upgrade In Progress");
        warnings[0] = InformationDaemon.getConfiguration("Cellular Upgrade");
        actions[0] = null;
        
        
        titles[1] = TR.get("ERROR 17: No return data from sign panel.");
        // Slot 1's advice depends on whether this file exists, checked at each reset.
        if (new File("/etc/string_info_1.dat").exists())
        {
            warnings[1] = TR.get("If controller is connected to only one sign panel and sign panel is functioning properly, please Log-In and use Tools -> Controller Resets -> Reset Sign Type to clear this error.  Otherwise touch here to diagnose LED Module Failure(s) in attached sign panel(s).");
        }
        else
        {
            warnings[1] = TR.get("If the controller is connected to a sign panel, an LED module has failed. To diagnose the problem, please touch here.");
        }
        actions[1] = "SIGN_TEST";
        
        
        titles[2] = TR.get("Error 29: Low voltage emergency.");
        warnings[2] = TR.get("The batteries are not providing enough power to operate the sign panel. Touch here to learn how to conserve power.");
        actions[2] = "POWER_ADVICE";
        
        
        titles[3] = null;
        warnings[3] = TR.get("The sign is currently turned off. Selecting a message or quick pick will turn the sign on again.");
        actions[3] = null;
        
        
        titles[4] = null;
        warnings[4] = TR.get("WARNING: An Override Message has been set. Setting a message or blanking the sign panel will update the override message. All Schedules and Events will be ignored until the Override Message has been cleared. To clear it, touch here.");
        actions[4] = "CLEAR_OVERRIDE";
        
        
        titles[5] = TR.get("WARNING 38: Low voltage condition.");
        warnings[5] = TR.get("The batteries are below 12 volts. Please charge them as soon as possible.");
        actions[5] = "POWER_ADVICE";
        
        
        titles[6] = TR.get("WARNING: Adaptive Blanking Active.");
        warnings[6] = TR.get("This sign is inserting blanks between pages to conserve power because the battery voltage is low and Adaptive Blanking is enabled. To learn more about conserving power, touch here.");
        actions[6] = "POWER_ADVICE";
        
        
        titles[7] = TR.get("WARNING: Deteriorating Battery Condition.");
        warnings[7] = TR.get("Touch here to learn how to conserve power and prolong runtime.");
        actions[7] = "POWER_ADVICE";
        
        
        titles[8] = null;
        warnings[8] = TR.get("This sign is currently controlled by NTCIP. Local control is disabled. To turn NTCIP off, touch here.");
        actions[8] = "NTCIP";
        
        
        titles[9] = null;
        warnings[9] = TR.get("Condition 18: Internal GPS functionality is not available.");
        actions[9] = null;
    }
}
