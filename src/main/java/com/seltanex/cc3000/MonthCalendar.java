/*
 * Draws a one-month calendar grid, both as a Swing component and as an Icon, and lets the user
 * pick a day with the mouse. One of the setDate methods fixes the month and works out the day
 * count, the heading and skipDays, the number of empty cells before day 1. paintIcon and
 * mouseClicked both use that offset to map a zero-based day index to a grid cell. A byte per day,
 * given through setDays, marks up to eight horizontal bars in that day's cell. A first click
 * selects a day, and a second click on it passes that day's schedule set from setSchedules to the
 * MediaFetcher.
 */
package com.seltanex.cc3000;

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

public class MonthCalendar extends JComponent implements Icon, MouseListener
{
private static final long serialVersionUID = 1L;
/**
 * One byte per day of the month, index 0 being day 1; bit j of a byte makes paintIcon fill bar j
 * of that day's cell. paintIcon reads totalDays entries, so the array needs at least that many.
 */
private byte[] days;
/**
 * The sizes are static, so setCellSize changes them for every instance. The widget is seven cells
 * square: one row of weekday labels above six week rows.
 */
private static int cellWidth = 32;
private static int cellHeight = 24;
/**
 * Eight bars fit in one cell, so with the default 24-pixel cell each bar is 3 pixels high.
 */
private static int barHeight = cellHeight/8;
private static int widgetWidth = 7*cellWidth;
private static int widgetHeight = 7*cellHeight;

private long date;
/**
 * Blank cells before day 1 in the first week row; 0 when the month starts on Sunday, because the
 * columns run Sunday to Saturday.
 */
private int skipDays;
/**
 * Zero-based day of the month that gets the today box.
 */
private int today;
private int totalDays;
private Calendar firstDayCalendar;
private Calendar lastDayCalendar;
private Set[] schedules;
/**
 * Zero-based index of the selected day, or -1 for none; each setDate clears it.
 */
private int selectedDay = -1;
private final ScheduleEditor[] editors = new ScheduleEditor[31];

private String monthName;
private int month;
private int year;
private String heading;
private boolean drawHeading = false;
private boolean drawTodayBox = true;

   private final MediaFetcher mediaFetcher;


   public MonthCalendar(MediaFetcher mediaFetcher, long datems, DisplayFontManager displayFontManager, SchedulerProtocol schedulerProtocol, DataSourcesListModel dataSourcesListModel)
   {
      // The delegated constructor has already stored the new array; this loop sets all 31 entries
      // to 0, so no bars are drawn.
      this(mediaFetcher, datems, displayFontManager, schedulerProtocol, dataSourcesListModel, new byte[31]);
      for (int i = 0; i < 31; i++) days[i] = 0;
   }

   public MonthCalendar(MediaFetcher mediaFetcher, long datems, DisplayFontManager displayFontManager, SchedulerProtocol schedulerProtocol, DataSourcesListModel dataSourcesListModel, byte[] days)
   {
      this.mediaFetcher = mediaFetcher;
      setDate(datems);
      setDays(days);
      // The extra pixel in each direction leaves room for the outer border, because drawRect
      // covers one pixel more than the width and height it is given.
      Dimension d = new Dimension(widgetWidth+1, widgetHeight+1);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
      addMouseListener(this);
   }


   public MonthCalendar(MediaFetcher mediaFetcher, int year, int month, DisplayFontManager displayFontManager, SchedulerProtocol schedulerProtocol, DataSourcesListModel dataSourcesListModel)
   {
      this(mediaFetcher, year, month, displayFontManager, schedulerProtocol, dataSourcesListModel, new byte[31]);
      for (int i = 0; i < 31; i++) days[i] = 0;
   }

   public MonthCalendar(MediaFetcher mediaFetcher, int year, int month, DisplayFontManager displayFontManager, SchedulerProtocol schedulerProtocol, DataSourcesListModel dataSourcesListModel, byte[] days)
{
      this.mediaFetcher = mediaFetcher;
      setDate(year, month);
      setDays(days);
      Dimension d = new Dimension(widgetWidth+1, widgetHeight+1);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
      addMouseListener(this);
}


   
   public void setCellSize(int cw, int ch)
   {
      cellWidth = cw;
      cellHeight = ch;
      // Bar height is one eighth of the cell height, so a 40-pixel cell gives 5-pixel bars.
      barHeight = cellHeight >> 3;
      widgetWidth = 7*cellWidth;
      widgetHeight = 7*cellHeight;
      Dimension d = new Dimension(widgetWidth+1, widgetHeight+1);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
   }


   public void drawHeading(boolean yes)
   {
      drawHeading = yes;
   }


   public String getHeading()
   {
      return heading;
   }


   /**
    * Instance initializers run before any constructor body, so the setDate calls in the
    * constructors can use this calendar and MONTH_NAMES.
    */
   private final Calendar c = Calendar.getInstance();
   /**
    * Days per month, starting with January. setDate(long) rewrites the February entry for each
    * year it gets, and because the array is static all instances share that entry.
    */
   private static final int dayCount[] = {31,28,31,30,31,30,31,31,30,31,30,31};


   private final String[] MONTH_NAMES =
   { TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), 
      TR.get("May"), TR.get("June"), TR.get("July"), TR.get("August"), TR.get("September"), 
      TR.get("October"), TR.get("November"), TR.get("December")};
   
   
   /**
    * Takes epoch milliseconds, read in the default time zone, and shows that month with the given
    * day boxed as today.
    */
   public void setDate(long date) {
      this.date = date;
      c.setTimeInMillis(date);
      today=c.get(Calendar.DATE)-1;
      year=c.get(Calendar.YEAR);
      // Gregorian leap year rule: 2024 and 2000 give 29 days, 1900 gives 28.
      if ((year%4 == 0 && year%100 !=0) || year%400 == 0) {
         dayCount[1] = 29;
      } else {
         dayCount[1] = 28;
      }
      month=c.get(Calendar.MONTH);
      totalDays=dayCount[month];
      monthName = MONTH_NAMES[month];
      heading = monthName + " " + year;
      firstDayCalendar = new GregorianCalendar(year, month, 1, 0, 0, 0);
      lastDayCalendar = new GregorianCalendar(year, month, totalDays, 23, 59, 59);
      // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the blank
      // cells; a month that starts on Wednesday (4) gets 3.
      skipDays= firstDayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
      drawTodayBox = true;
      selectedDay = -1;
   }

   /**
    * Month is zero-based, as in Calendar. The day count comes from the given year and month.
    */
   public void setDate(int year, int month) {
      this.year = year;
      this.month = month;
      // getActualMaximum accounts for leap years, so year 2024 with month 1 gives 29.
      totalDays = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
      // No particular day is current here, so the today box is switched off below.
      today=0;
      monthName = MONTH_NAMES[month];
      heading = monthName + " " + year;
      firstDayCalendar = new GregorianCalendar(year, month, 1, 0, 0, 0);
      date = firstDayCalendar.getTimeInMillis() / 1000L;
      lastDayCalendar = new GregorianCalendar(year, month, totalDays, 23, 59, 59);
      skipDays= firstDayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
      drawTodayBox = false;
      selectedDay = -1;
   }
   

   /**
    * Start of the first day at 00:00:00 local time, in seconds since the epoch.
    */
   public long getFirstDate()
   {
      return (firstDayCalendar.getTimeInMillis() / 1000L);
   }


   /**
    * End of the last day at 23:59:59, in seconds since the epoch, so together with getFirstDate
    * the range covers the whole month.
    */
   public long getLastDate()
   {
      return (lastDayCalendar.getTimeInMillis() / 1000L);
   }


   public int getYear()
   {
      return year;
   }


   public int getMonth()
   {
      return month;
   }


   public int getDayCount()
   {
      return totalDays;
   }


   public void setDays(byte[] days)
   {
      this.days = days;
   }


   /**
    * Each element is the set for one zero-based day. Every editor that exists gets the set at its
    * own index, so the array needs an entry for each such index.
    */
   public void setSchedules(Set[] schedules)
   {
      this.schedules = schedules;
      for (int i = 0; i < editors.length; i++)
      {
         if (editors[i] != null)
         {
            editors[i].setSchedules(schedules[i]);
         }
      }
   }


   public int getIconWidth()
   {
      return widgetWidth;
   }

   public int getIconHeight()
   {
      return widgetHeight;
   }


   String[] labels = { TR.get("Sun"), TR.get("Mon"), TR.get("Tue"), TR.get("Wed"), TR.get("Thu"), TR.get("Fri"), TR.get("Sat")};

   private static final Color HIGHLIGHT_GREEN = new Color(144, 255, 176);
   private static final Color SELECTION_GRAY = new Color(144, 144, 144, 144);

   /**
    * Drawing order matters because later layers sit on top: background, grid, optional heading,
    * weekday labels, day bars, selection, day numbers, outer border and today box.
    */
   public void paintIcon(Component c, Graphics g, int x, int y)
   {
      g.setPaintMode();

      g.setColor(Color.WHITE);
      g.fillRect(x,y,widgetWidth,widgetHeight);

      FontMetrics metrics = g.getFontMetrics();
      int fontAscent = metrics.getAscent();

      g.setColor(Color.LIGHT_GRAY);
      // Horizontal lines span the full width, but vertical lines start below the label row, so the
      // weekday labels are not split into cells.
      for (int i = 1; i < 7; i++)
      {
         g.drawLine(x, y+(i*cellHeight), x+widgetWidth, y+(i*cellHeight));
         g.drawLine(x+(i*cellWidth), y+cellHeight, x+(i*cellWidth), y+widgetHeight);
      }

      if (drawHeading)
      {
         g.setColor(Color.BLACK);
         int w = metrics.stringWidth(heading);
         int cx = (widgetWidth - w) / 2;
         g.drawString(heading, cx, y+fontAscent+1);
      }

      g.setColor(Color.BLACK);
      // Weekday labels and day numbers are drawn in a 12-point plain version of the current font.
      g.setFont(g.getFont().deriveFont(Font.PLAIN, 12));
      for (int i = 0; i < 7; i++)
      {
         g.drawString(labels[i], x + (i * cellWidth) + 5, y + cellHeight - 2);
      }
      
      g.setColor(HIGHLIGHT_GREEN);
      // Day i sits in column (i+skipDays)%7 and row (i+skipDays)/7+1, with row 0 holding the
      // labels, and bar j lies j*barHeight below the cell top. With skipDays 3, day index 5 lands
      // in column 1, row 2, and days[5] = 5 fills bars 0 and 2.
      for (int i=0; i<totalDays; i++) {
         for (int j=0; j<8; j++) {
            if ((days[i] & (1<<j)) == (1<<j)) 
            { 
               g.fillRect(x + (((i+skipDays) % 7)*cellWidth) + 1, y + (((i+skipDays)/7+1)*cellHeight+j*barHeight) + 1, cellWidth - 1, barHeight);
            }
         }
      }

      if (selectedDay > -1)
      {
         // The fill is translucent gray, so the bars under the selected cell still show through.
         g.setColor(SELECTION_GRAY);
         g.fillRect(x + (((selectedDay+skipDays) % 7)*cellWidth) + 2, y + (((selectedDay+skipDays)/7+1)*cellHeight) + 2, cellWidth - 2, cellHeight - 2);
         g.setColor(Color.DARK_GRAY);
         g.drawRect(x + (((selectedDay+skipDays) % 7)*cellWidth) + 1, y + (((selectedDay+skipDays)/7+1)*cellHeight) + 1, cellWidth - 2, cellHeight - 2);
      }

      g.setColor(Color.BLACK);
      for (int i=0; i<totalDays; i++) {
         String s = Integer.toString(i+1);
         // Each number is right-aligned 2 pixels from the cell's right edge, with its baseline 3
         // pixels above the cell bottom, which is why the row index has 2 added instead of 1.
         g.drawString(s,x+((i+skipDays)%7)*cellWidth+cellWidth-(metrics.stringWidth(s))-2,y+((i+skipDays)/7+2)*cellHeight-3);
      }
      g.setColor(Color.BLACK);
      g.drawRect(x,y,widgetWidth,widgetHeight);

      if (drawTodayBox)
      {
         g.setColor(Color.BLACK);
         g.drawRect(x+((today+skipDays)%7)*cellWidth + 1, y+((today+skipDays)/7+1)*cellHeight + 1, cellWidth - 2, cellHeight - 2);
      }
   }

   public void paint(Graphics g)
   {
      // Drawing at the component origin keeps the cells where mouseClicked expects them when it
      // divides the click position by the cell size.
      paintIcon(null, g, 0, 0);
   }

   public void setBoardSize(int boardWidth, int boardHeight)
   {
      // do nothing.
   }

   public void mousePressed(MouseEvent e)
   {
   }

   public void mouseReleased(MouseEvent e)
   {
   }

   public void mouseEntered(MouseEvent e)
   {
   }


   public void mouseExited(MouseEvent e)
   {
   }



   private final String[] WEEKDAYS = {TR.get("Sunday"), TR.get("Monday"), TR.get("Tuesday"), TR.get("Wednesday"), 
         TR.get("Thursday"), TR.get("Friday"), TR.get("Saturday")};

   public void mouseClicked(MouseEvent ev)
   {
      // The click is mapped to a cell and clamped to a real day. A click in the label row counts
      // as the first week row, and blank cells before day 1 or after the last day select day 1 or
      // the last day. With 32x24 cells and skipDays 3, a click at (70, 55) gives column 2, row 1
      // and day index 6, the 7th.
      int x = ev.getX() / cellWidth;
      int y = Math.max((ev.getY() / cellHeight) - 1, 0);
      int day = Math.min(Math.max(((7 * y) + x) - skipDays, 0), totalDays - 1);

      // A second click on the selected day opens its schedules.
      if (day == selectedDay)
      {
         // The day index is zero-based, so day+1 gives the day of the month; the day stays
         // selected afterwards.
         mediaFetcher.manageSchedules(1, schedules[day], new GregorianCalendar(year, month, day+1));
      }
      else
      {
         selectedDay = day;
         repaint();
      }
   }


}
