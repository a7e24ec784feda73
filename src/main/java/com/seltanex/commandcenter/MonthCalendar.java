/*
 * Draws a Sunday-first month grid with one row of weekday labels and up to six week rows, and lets
 * the user pick a day; it works both as a Swing component and as an Icon. Each setDate overload
 * derives the year, the month, the day count, the heading and the leading blank-cell count
 * skipDays, which paintIcon and mouseClicked both use to map day indexes to cells. A per-day bit
 * mask given through setDays is painted as green bars. A second click on the day already selected
 * passes that day's schedule set, supplied by setSchedules, to the media fetcher. Cell dimensions
 * are static fields, so every instance shares them.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A schedule calendar that shows an entire month.
 */
public class MonthCalendar extends JComponent 
    implements
        Icon,
        MouseListener 
{
    private static final long serialVersionUID = 1L;
    
    /**
     * One byte per zero-based day of the month; bit j set paints bar j of eight bars stacked in
     * that day's cell.
     */
    private byte[] days;
    private static int cellWidth = 32;
    private static int cellHeight = 24;
    /**
     * An eighth of the cell height, so eight bars fill a cell: 24 >> 3 gives 3 pixels.
     */
    private static int barHeight = cellHeight>>3;
    /**
     * Seven columns wide and seven rows tall: the label row plus six week rows, enough for a
     * 31-day month that starts late in the week. The defaults give 224 by 168.
     */
    private static int widgetWidth = cellWidth*7;
    private static int widgetHeight = cellHeight*7;
    private long date;
    /**
     * Blank cells before the first day in the first week row, from 0 for a Sunday start to 6 for a
     * Saturday start.
     */
    private int skipDays;
    /**
     * Zero-based day of the month that gets the today outline.
     */
    private int today;
    private int totalDays;
    private Calendar firstDayCalendar;
    private Calendar lastDayCalendar;
    private Set schedules[];
    /**
     * -1 means no day is selected; otherwise it holds a zero-based day index.
     */
    private int selectedDay = -1;
    private final ScheduleEditor editors[] = new ScheduleEditor[31];
    private String monthName;
    private int month;
    private int year;
    private String heading;
    private boolean drawHeading = false;
    private boolean drawTodayBox = true;
    private final MediaFetcher mediaFetcher; 
    
    public MonthCalendar(MediaFetcher mediaFetcher, long date, DisplayFontManager fontManager, SchedulerProtocol scheduler, DataSourcesListModel dataSourcesListModel) {
        this(mediaFetcher, date, fontManager, scheduler, dataSourcesListModel, new byte[31]);
        for(int i = 0; i < 31; i++)
            days[i] = 0;
    }
    
    public MonthCalendar(MediaFetcher mediaFetcher, long date, DisplayFontManager fontManager, SchedulerProtocol scheduler, 
    		DataSourcesListModel dataSourcesListModel, byte[] days) {
    	this.mediaFetcher = mediaFetcher;
        // setDate uses the instance fields c and MONTH_NAMES, which are initialized before this
        // constructor body runs.
        setDate(date);
        setDays(days);
        // The extra pixel on each axis leaves room for the outer border, which is drawn at
        // widgetWidth and widgetHeight.
        Dimension d = new Dimension(widgetWidth + 1, widgetHeight + 1);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        addMouseListener(this);
    }
    
    public MonthCalendar(MediaFetcher mediaFetcher, int year, int month, DisplayFontManager fontManager, SchedulerProtocol scheduler, DataSourcesListModel dataSourcesListModel) {
        this(mediaFetcher, year, month, fontManager, scheduler, dataSourcesListModel, new byte[31]);
        for(int i = 0; i < 31; i++)
            days[i] = 0;
    }
    
    public MonthCalendar(MediaFetcher mediaFetcher, int year, int month, DisplayFontManager fontManager, SchedulerProtocol scheduler, DataSourcesListModel dataSourcesListModel, byte[] days) {
    	this.mediaFetcher = mediaFetcher;
        setDate(year, month);
        setDays(days);
        Dimension d = new Dimension(widgetWidth + 1, widgetHeight + 1);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        addMouseListener(this);
    }
    
    /**
     * These fields are static, so the new cell size affects painting and clicks in every instance,
     * while only this instance's size hints are updated here.
     */
    public void setCellSize(int cw, int ch) {
        cellWidth = cw;
        cellHeight = ch;
        barHeight = cellHeight>>3;
        widgetWidth = cellWidth*7;
        widgetHeight = cellHeight*7;
        Dimension d = new Dimension(widgetWidth + 1, widgetHeight + 1);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
    }
    
    public void drawHeading(boolean yes) {
        drawHeading = yes;
    }
    
    public String getHeading() {
        return heading;
    }
    
    private final Calendar c = Calendar.getInstance();
    private final static int dayCount[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private final String MONTH_NAMES[] = {
    		TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), TR.get("May"), TR.get("June"),
    		TR.get("July"), TR.get("August"), TR.get("September"), TR.get("October"), TR.get("November"), TR.get("December")
    		};
    /**
     * Reads a millisecond timestamp in the default time zone, marks its day as today and clears
     * any selection.
     */
    public void setDate(long date) {
        this.date = date;
        c.setTimeInMillis(date);
        today = c.get(Calendar.DAY_OF_MONTH) - 1;
        year = c.get(Calendar.YEAR);
        // Rewrites the shared February entry on every call: a year divisible by 4 gets 29, unless
        // it is a century year not divisible by 400.
        if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
            dayCount[1] = 29;
        else
            dayCount[1] = 28;
        month = c.get(Calendar.MONTH);
        totalDays = dayCount[month];
        monthName = MONTH_NAMES[month];
        heading = monthName + " " + year;
        firstDayCalendar = new GregorianCalendar(year, month, 1, 0, 0, 0);
        lastDayCalendar = new GregorianCalendar(year, month, totalDays, 23, 59, 59);
        // DAY_OF_WEEK counts Sunday as 1, so a month that starts on a Wednesday (4) gets skipDays
        // 3.
        skipDays = firstDayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        drawTodayBox = true;
        selectedDay = -1;
    }
    
    /**
     * The month is zero-based, as in Calendar.MONTH; the day count comes from the given year and
     * month.
     */
    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
        // getActualMaximum accounts for leap years, so February yields 28 or 29 here.
        totalDays = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        today = 0;
        monthName = MONTH_NAMES[month];
        heading = monthName + " " + year;
        firstDayCalendar = new GregorianCalendar(year, month, 1, 0, 0, 0);
        // Stored in seconds, the same unit that getFirstDate returns.
        date = firstDayCalendar.getTimeInMillis()/1000;
        lastDayCalendar = new GregorianCalendar(year, month, totalDays, 23, 59, 59);
        skipDays = firstDayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        // This overload has no particular day to mark as today, so the outline is turned off.
        drawTodayBox = false;
        selectedDay = -1;
    }
    
    /**
     * Epoch seconds of the month's first day at 00:00:00 local time; getLastDate gives the last
     * day at 23:59:59.
     */
    public long getFirstDate() {
        return firstDayCalendar.getTimeInMillis()/1000;
    }
    
    public long getLastDate() {
        return lastDayCalendar.getTimeInMillis()/1000;
    }
    
    public int getYear() {
        return year;
    }
    
    public int getMonth() {
        return month;
    }
    
    public int getDayCount() {
        return totalDays;
    }
    
    public void setDays(byte[] days) {
        this.days = days;
    }
    
    /**
     * Each non-null editor slot i receives schedules[i], so the array needs an entry for every
     * such index; mouseClicked also reads schedules[day].
     */
    public void setSchedules(Set schedules[]) {
        this.schedules = schedules;
        for(int i=0; i<editors.length; i++) {
            if(editors[i] != null)
                editors[i].setSchedules(schedules[i]);
        }
    }
    
    public int getIconWidth() {
        return widgetWidth;
    }
    
    public int getIconHeight() {
        return widgetHeight;
    }

    String[] labels = { TR.get("Sun"), TR.get("Mon"), TR.get("Tue"), TR.get("Wed"), TR.get("Thu"), TR.get("Fri"), TR.get("Sat") };
    private final static Color HIGHLIGHT_GREEN = new Color(144, 255, 176);
    private final static Color SELECTION_GRAY = new Color(144, 144, 144, 144);
    
    /**
     * Paints in layers: white background, grid, optional heading, weekday labels, bit-mask bars,
     * selection, day numbers, outer border and finally the today outline, so the numbers sit above
     * the bars and the selection shade.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setPaintMode();
        
        g.setColor(Color.WHITE);
        g.fillRect(x, y, widgetWidth, widgetHeight);
        
        FontMetrics metrics = g.getFontMetrics();
        int fontAscent = metrics.getAscent();
        
        g.setColor(Color.LIGHT_GRAY);
        // Horizontal lines mark every row boundary, while vertical lines start one row down, so
        // the label row has no dividers.
        for(int i=1; i<7; i++) {
            g.drawLine(x, y+i*cellHeight, x+widgetWidth, y+i*cellHeight);
            g.drawLine(x+i*cellWidth, y+cellHeight, x+i*cellWidth, y+widgetHeight);
        }
        
        if(drawHeading) {
        	g.setColor(Color.BLACK);
        	int w = metrics.stringWidth(heading);
        	int cx = (widgetWidth - w)/2;
        	g.drawString(heading, cx, y+fontAscent+1);
        }
        
        g.setColor(Color.BLACK);
        g.setFont(g.getFont().deriveFont(Font.PLAIN, 12f));
        for(int i=0; i<7; i++)
            g.drawString(labels[i], x + i*cellWidth + 5, y + cellHeight - 2);
        
        g.setColor(HIGHLIGHT_GREEN);
        for(int i=0; i<totalDays; i++) {
            // Each set bit j draws a bar j*barHeight below the cell top. For example, day index 10
            // with skipDays 3 lands in cell 13, which is column 13%7 = 6 and row 13/7 + 1 = 2; the
            // +1 skips the label row.
            for(int j=0; j<8; j++) {
                if((days[i] & (1<<j)) == 1<<j) {
                    g.fillRect(x        + ( (i + skipDays)%7  )*cellWidth  + 1, 
                               y + ( (i + skipDays)/7 + 1 )*cellHeight + j*barHeight     + 1, 
                               cellWidth  - 1, 
                               barHeight);
                }
            }
        }
        
        if(selectedDay > -1) {
            g.setColor(SELECTION_GRAY);
            // The translucent shade sits two pixels inside the grid lines, and the dark rectangle
            // then outlines it.
            g.fillRect(x        + ( (selectedDay + skipDays)%7  )*cellWidth  + 2, 
                       y + ( (selectedDay + skipDays)/7 + 1 )*cellHeight + 2, 
                       cellWidth  - 2, 
                       cellHeight - 2);
            
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x        + ( (selectedDay + skipDays)%7  )*cellWidth  + 1, 
            		   y + ( (selectedDay + skipDays)/7 + 1 )*cellHeight + 1, 
            		   cellWidth  - 2, 
            		   cellHeight - 2);
        }
        
        g.setColor(Color.BLACK);
        for(int i=0; i<totalDays; i++) {
            String s = Integer.toString(i + 1);
            // Right-aligns the number two pixels from the cell's right edge, with its baseline
            // three pixels above the cell bottom, which is row + 2 cell heights down.
            g.drawString(s, 
                         x + ( (i + skipDays)%7  )*cellWidth + cellWidth  - metrics.stringWidth(s) - 2, 
                         y + ( (i + skipDays)/7 + 2 )*cellHeight - 3);
        }
        g.setColor(Color.BLACK);
        g.drawRect(x, y, widgetWidth, widgetHeight);
        
        if(drawTodayBox) {
            g.setColor(Color.BLACK);
            g.drawRect(x        + ( (today + skipDays)%7  )*cellWidth  + 1, 
                       y + ( (today + skipDays)/7 + 1 )*cellHeight + 1, 
                       cellWidth  - 2, 
                       cellHeight - 2);
        }
    }
    
    public void paint(Graphics g) {
        // paint draws at the origin, so the component shows the same picture as the icon.
        paintIcon(null, g, 0, 0);
    }
    
    public void setBoardSize(int boardWidth, int boardHeight) {
    }
    
    public void mousePressed(MouseEvent e) {
    }
    
    public void mouseReleased(MouseEvent e) {
    }
    
    public void mouseEntered(MouseEvent e) {
    }
    
    public void mouseExited(MouseEvent e) {
    }
    
    private final String WEEKDAYS[] = { 
            TR.get("Sunday"), 
            TR.get("Monday"), 
            TR.get("Tuesday"), 
            TR.get("Wednesday"), 
            TR.get("Thursday"), 
            TR.get("Friday"), 
            TR.get("Saturday"), 
    };
    
    /**
     * Maps the click to a column and a week row, with clamping: clicks in the label row count as
     * the first week, and clicks on blank cells before or after the month snap to the first or
     * last day. With 32 by 24 cells and skipDays 3, a click at (70, 60) gives column 2 and week 1,
     * so day = 7 + 2 - 3 = 6, the seventh.
     */
    public void mouseClicked(MouseEvent ev) {
        int x = ev.getX()/cellWidth;
        int y = Math.max(ev.getY()/cellHeight - 1, 0);
        int day = Math.min(Math.max(7*y + x - skipDays, 0), totalDays-1);
        if(day == selectedDay) {
			// The day index is zero-based while GregorianCalendar days start at 1, hence day+1.
			mediaFetcher.manageSchedules(1, schedules[day], new GregorianCalendar(year, month, day+1));
        } else {
            // A first click on a day only selects it and repaints.
            selectedDay = day;
            repaint();
        }
    }
}
