package com.seltanex.rstdisplay;

import com.seltanex.display.DisplayController;
import com.seltanex.info.Log;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the message being created on the keypad (its pages of text and display time) and, while
 * active, edits one page cell by cell on the LCD. The page's lines are drawn from the location
 * set by setLocation (row, column); a side menu item "DONE" sits at the left of the first text
 * row. Keypad: up/down move between cells and the side menu; select on a cell starts editing
 * it, up/down then scroll its character and select keeps it and moves on (select twice skips a
 * cell). A USB keyboard types characters directly (KeyboardReader routes them here while
 * active). Escape, Ctrl-S or select on DONE ends the edit and keeps the page.
 */
public class MessageManager
{
    private static final String LOG_ID = "MessageManager";

    /** Characters a cell can scroll through on the keypad; index 0 is the blank. */
    static final String CHAR_SET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?.,-/:";

    // USB HID codes of the arrow keys, as KeyboardReader passes them
    static final int KEY_RIGHT = 0x4F;
    static final int KEY_LEFT = 0x50;
    static final int KEY_DOWN = 0x51;
    static final int KEY_UP = 0x52;

    private final List<String> pages = new ArrayList<String>();
    private double displayTime = 2.0;

    private final LCDDriver driver;
    private final RSTSLTInterface ui;

    private int row = 1;
    private int col = 6;
    private int lines = 3;
    private int cells = 8;

    private volatile boolean active = false;
    private int page = 0;
    private char[][] text;
    /** Cursor position: -1 is the side menu, otherwise line * cells + cell. */
    private int cursor = 0;
    private boolean editingChar = false;
    private char charBeforeEdit = ' ';

    MessageManager(RSTSLTInterface ui, LCDDriver driver)
    {
        this.ui = ui;
        this.driver = driver;
    }

    /** LCD row and column of the first character of the page's first line. */
    public void setLocation(int row, int col)
    {
        this.row = row;
        this.col = col;
    }

    public boolean isActive()
    {
        return active;
    }

    // ------------------------------------------------------------------ message data

    public int getNumPages()
    {
        synchronized (pages)
        {
            return pages.size();
        }
    }

    public void addEmptyPage()
    {
        synchronized (pages)
        {
            pages.add("");
        }
    }

    public void clearPageData()
    {
        synchronized (pages)
        {
            pages.clear();
        }
    }

    /** Sets the text of a page (lines separated by '\n'), adding blank pages up to it. */
    public void setPageData(int index, String data)
    {
        synchronized (pages)
        {
            while (pages.size() <= index)
                pages.add("");
            pages.set(index, data == null ? "" : data);
        }
    }

    public String getPageData(int index)
    {
        synchronized (pages)
        {
            return pages.get(index);
        }
    }

    public List<String> getPages()
    {
        synchronized (pages)
        {
            return new ArrayList<String>(pages);
        }
    }

    /** Seconds each page is shown. */
    public void setDisplayTime(double seconds)
    {
        displayTime = seconds;
    }

    public double getDisplayTime()
    {
        return displayTime;
    }

    /** Number of character lines of the sign, which is the line count of each page. */
    public int getLineCount()
    {
        readGeometry();
        return lines;
    }

    // ------------------------------------------------------------------ editing

    /** Starts editing a page (0 based) on the LCD, adding blank pages up to it. */
    public synchronized void editPage(int index)
    {
        readGeometry();
        synchronized (pages)
        {
            while (pages.size() <= index)
                pages.add("");
        }
        page = index;
        text = new char[lines][cells];
        String[] l = getPageData(index).split("\n", -1);
        for (int i = 0; i < lines; i++)
            for (int j = 0; j < cells; j++)
                text[i][j] = (i < l.length && j < l[i].length()) ? Character.toUpperCase(l[i].charAt(j)) : ' ';
        cursor = 0;
        editingChar = false;
        active = true;
        draw();
    }

    /** Reads the sign's character cells (lines and cells per line); keeps 3 x 8 if unknown. */
    private void readGeometry()
    {
        try
        {
            Rectangle[][] r = DisplayController.dc.displayDrivers[0].getCharacterCells();
            if (r != null && r.length > 0 && r[0].length > 0)
            {
                lines = r.length;
                cells = r[0].length;
            }
        }
        catch (Error | Exception e)
        {
            Log.info(LOG_ID, "Character cell geometry unavailable, using " + lines + " x " + cells);
        }
        lines = Math.max(1, Math.min(lines, 4 - row));
        cells = Math.max(1, Math.min(cells, 20 - col));
    }

    /** The page being edited as the message text: lines joined by '\n', trailing blanks dropped. */
    String pageText()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines; i++)
        {
            if (i > 0)
                b.append('\n');
            b.append(rtrim(new String(text[i])));
        }
        return b.toString();
    }

    private static String rtrim(String s)
    {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ')
            e--;
        return s.substring(0, e);
    }

    /**
     * Keeps the edited page and gives the LCD back to the menu. The menu is called without this
     * manager's lock held (the keyboard thread gets here with no menu lock).
     */
    public void finish()
    {
        synchronized (this)
        {
            if (!active)
                return;
            setPageData(page, pageText());
            active = false;
            editingChar = false;
        }
        ui.messageEditFinished();
    }

    /** Ends the edit without keeping it (the menu was reset). */
    synchronized void stop()
    {
        active = false;
        editingChar = false;
    }

    private void moveCursor(int delta)
    {
        int positions = lines * cells;
        cursor += delta;
        if (cursor >= positions)
            cursor = -1;
        else if (cursor < -1)
            cursor = positions - 1;
    }

    private void setCell(char c)
    {
        if (cursor < 0)
            return;
        text[cursor / cells][cursor % cells] = c;
    }

    private char getCell()
    {
        return cursor < 0 ? ' ' : text[cursor / cells][cursor % cells];
    }

    private void scrollChar(int step)
    {
        int i = CHAR_SET.indexOf(getCell());
        if (i < 0)
            i = 0;
        i = (i + step + CHAR_SET.length()) % CHAR_SET.length();
        setCell(CHAR_SET.charAt(i));
    }

    private void draw()
    {
        try
        {
            driver.printString(0, 0, "PAGE " + (page + 1), true);
            driver.printString(row, 0, cursor == -1 ? ">DONE" : " DONE", false);
            for (int i = 0; i < lines; i++)
                driver.printString(row + i, col, new String(text[i]), false);
            if (cursor >= 0)
                driver.goTo(row + cursor / cells, col + cursor % cells);
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to draw the message page", e);
        }
    }

    // ------------------------------------------------------------------ keypad

    /** Up key of the keypad: previous cell, or the next character while editing a cell. */
    public synchronized void up()
    {
        if (!active)
            return;
        if (editingChar)
            scrollChar(1);
        else
            moveCursor(-1);
        draw();
    }

    /** Down key of the keypad: next cell, or the previous character while editing a cell. */
    public synchronized void down()
    {
        if (!active)
            return;
        if (editingChar)
            scrollChar(-1);
        else
            moveCursor(1);
        draw();
    }

    /** Select (OK) key of the keypad. */
    public synchronized void select()
    {
        if (!active)
            return;
        if (cursor == -1)
        {
            finish();
            return;
        }
        if (editingChar)
        {
            editingChar = false;
            moveCursor(1);
        }
        else
        {
            editingChar = true;
            charBeforeEdit = getCell();
        }
        draw();
    }

    /** Back key of the keypad: drops the character being edited, or ends the edit. */
    public synchronized void back()
    {
        if (!active)
            return;
        if (editingChar)
        {
            setCell(charBeforeEdit);
            editingChar = false;
            draw();
        }
        else
            finish();
    }

    // ------------------------------------------------------------------ USB keyboard

    public synchronized void handleChar(char c)
    {
        if (!active || cursor < 0)
            return;
        editingChar = false;
        setCell(Character.toUpperCase(c));
        moveCursor(1);
        draw();
    }

    public synchronized void handleSpace()
    {
        handleChar(' ');
    }

    public synchronized void handleBackspace()
    {
        if (!active)
            return;
        editingChar = false;
        if (cursor > 0)
        {
            moveCursor(-1);
            setCell(' ');
        }
        draw();
    }

    /** Arrow keys: left/right move one cell, up/down one line. */
    public synchronized void handleArrow(int which)
    {
        if (!active)
            return;
        editingChar = false;
        if (which == KEY_RIGHT)
            moveCursor(1);
        else if (which == KEY_LEFT)
            moveCursor(-1);
        else if (which == KEY_DOWN && cursor >= 0 && cursor + cells < lines * cells)
            cursor += cells;
        else if (which == KEY_UP && cursor >= cells)
            cursor -= cells;
        draw();
    }

    /** Enter goes to the start of the next line; after the last line it ends the edit. */
    public void handleEnter()
    {
        synchronized (this)
        {
            if (!active)
                return;
            editingChar = false;
            if (cursor >= 0 && cursor / cells < lines - 1)
            {
                cursor = (cursor / cells + 1) * cells;
                draw();
                return;
            }
        }
        finish();
    }

    public void handleEscape()
    {
        finish();
    }

    public void handleCtrlS()
    {
        finish();
    }
}
