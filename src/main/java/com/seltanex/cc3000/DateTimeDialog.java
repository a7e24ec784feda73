/*
 * Lets the user read and set a unit's clock and timezone through the management pane. The
 * constructor first loads the timezone names; only if at least one was loaded does it build the
 * controls, register this object as the pane's time listener and ask the unit for its current
 * time. The reply arrives through notify, which fills the zone, date, hour, minute and AM/PM
 * controls. Set Time rebuilds an instant from those controls in the chosen zone, while the clock
 * button sends the computer's current time; either one sends whole seconds and the zone name to
 * the pane. The three buttons that close the dialog also unregister the time listener.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.util.ObjectNotifiable;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

public class DateTimeDialog implements ActionListener, ObjectNotifiable
{
    /**
     * Tag passed to Log.info so this dialog's log lines can be told apart.
     */
    private static final String LOG_ID = "TIME_DIALOG";
    private JDialog dialog;
    private JButton cancelButton;
    private JButton setTimeButton;
    private JButton fromLocalButton;

    private JComboBox timezoneDropdown;
    private JComboBox ampmDropdown;
    private SpinnerDateModel dateModel;
    private SpinnerNumberModel hourModel;
    private SpinnerNumberModel minuteModel;
    private JSpinner dateSpinner;
    
    private CmsUnitManagementPane cmsPane;
    /**
     * Filled once by getTimeZones, one entry per line of timezones.txt, and handed to the
     * dropdown, so the names appear in file order.
     */
    private Vector <String> timezones = new Vector <String> (512);
    
    /**
     * When no timezones load, createGui is skipped and dialog stays null, so callers must not call
     * show in that case. The listener is added only after the controls exist, because notify
     * writes into them when the reply to requestTime arrives.
     */
    public DateTimeDialog (JFrame parent, CmsUnitManagementPane cms)
    {
      cmsPane = cms;
      getTimeZones();
      if (timezones.size() > 0)
      {
        createGui(parent);
        cmsPane.addTimeListener(this);
        cmsPane.requestTime();
      }
    }
    
    public void createGui (JFrame parent)
    {
      // Non-modal, so the window does not block while the unit's time reply is still on its way.
      dialog = new JDialog(parent, TR.get("Set the Date & Time on ")+cmsPane.unitName, false);
      Container pane = dialog.getContentPane();
      pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

      // Timezone
      // ========
      timezoneDropdown = new JComboBox <String> (timezones);
      pane.add(timezoneDropdown);
      timezoneDropdown.setEditable(false);

      // separator
      pane.add(Box.createVerticalStrut(8));
      pane.add(new JSeparator());
      pane.add(Box.createVerticalStrut(8));
      
      // Date
      // =============
      JPanel line = new JPanel();
      line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
      pane.add(line);
      
      dateModel = new SpinnerDateModel();
      dateSpinner = new JSpinner(dateModel);
      // Only day, month and year are shown and later read; the hour and minute come from their own
      // spinners.
      dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy"));
      line.add(new JLabel(TR.get("Date: ")));
      line.add(dateSpinner);      
      
      // Hour
      // ====
      line = new JPanel();
      line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
      pane.add(line);
      
      line.add(new JLabel(TR.get("Hour: ")));
      // The hour range stays 0 to 23 whatever the AM/PM choice; actionPerformed converts the value
      // when the dialog is in 12-hour mode.
      hourModel = new SpinnerNumberModel(0, 0, 23, 1);
      line.add(new JSpinner(hourModel));
      line.add(Box.createHorizontalStrut(16));

      // Minute
      // ======
      minuteModel = new SpinnerNumberModel(0, 0, 59, 1);
      line.add(new JSpinner(minuteModel));
      line.add(Box.createHorizontalStrut(16));

      // AM/PM
      // =====
      line.add(ampmDropdown = new JComboBox(new String[] { TR.get("AM"), TR.get("PM"), TR.get("24 Hour") }));
      ampmDropdown.setEditable(false);

      
      // Set Time
      // ========
      pane.add(Box.createVerticalStrut(16));
      JButton button;
      // The chained assignment keeps the button in a field, because actionPerformed finds the
      // clicked button by reference identity.
      pane.add(button = setTimeButton = new JButton(TR.get("Set Time")));
      button.addActionListener(this);
      button.setAlignmentX(0.5f);
      
      pane.add(Box.createVerticalStrut(8));
      pane.add(new JSeparator());
      pane.add(Box.createVerticalStrut(8));
      pane.add(button = fromLocalButton = new JButton(TR.get("Set Time From This Computer's Clock")));
      button.addActionListener(this);
      button.setAlignmentX(0.5f);

      // separator
      pane.add(Box.createVerticalStrut(8));
      pane.add(new JSeparator());
      pane.add(Box.createVerticalStrut(8));
      
            
      // Cancel
      // ======
      pane.add(button = cancelButton = new JButton(TR.get("Cancel")));
      button.addActionListener(this);
      button.setAlignmentX(0.5f);      
      
      dialog.pack();
    }
    
    public void show()
    {
      dialog.setVisible(true);
    }
    
    public void actionPerformed (ActionEvent ev)
    {
      Object source = ev.getSource();
      
      if (source == setTimeButton)
      {
        try
        {
          String tz = timezoneDropdown.getSelectedItem().toString();
          Calendar c = Calendar.getInstance();
          // Only the calendar day is taken from the date spinner, read in the computer's default
          // zone.
          c.setTime(dateModel.getDate());
          int year = c.get(Calendar.YEAR);
          int month = c.get(Calendar.MONTH);
          int day = c.get(Calendar.DAY_OF_MONTH);
          int hour = hourModel.getNumber().intValue();
          int minute = minuteModel.getNumber().intValue();
          boolean pm = TR.get("PM").equals(ampmDropdown.getSelectedItem());
          boolean am = TR.get("AM").equals(ampmDropdown.getSelectedItem());
          // For example, PM with 3 becomes 15, PM with 12 stays 12, and AM with 12 becomes 0. With
          // "24 Hour" neither flag is set, so 17 is used as is.
          if (pm && hour < 12)
            hour = hour + 12;
          if (am && hour == 12)
            hour = 0;
          
          // A fresh calendar in the chosen zone is cleared so that seconds and milliseconds are
          // zero and the fields are read as wall-clock time in that zone, not locally.
          c = Calendar.getInstance(TimeZone.getTimeZone(tz));
          c.clear();
          c.set(year, month, day, hour, minute);
          Log.info(LOG_ID, "Setting time to %TT", c.getTimeInMillis());
          
          // The pane receives seconds, not milliseconds. The listener is removed and the dialog
          // disposed only after setTime returns; on IOException an alert is shown and the dialog
          // stays open so the user can try again.
          cmsPane.setTime(c.getTimeInMillis()/1000, tz);
          cmsPane.removeTimeListener(this);
          dialog.dispose();
        }
        catch (IOException ex)
        {
          cmsPane.alert(TR.get("Unable to set time: ")+ex);
        }
      }
      
      if (source == fromLocalButton)
      {
        try
        {
          Log.info(LOG_ID, "DateTimeDialog: setting time from local.");
          
          // Ignores the date and time fields and sends the current system time, truncated to
          // seconds, with the selected zone.
          cmsPane.setTime(System.currentTimeMillis()/1000, timezoneDropdown.getSelectedItem().toString());
          cmsPane.removeTimeListener(this);
          dialog.dispose();
          System.out.println("DateTimeDialog: Finished.");
        }
        catch (IOException ex)
        {
          cmsPane.alert(TR.get("Unable to set time: ")+ex);
        }
      }
      
      if (source == cancelButton)
      {
        cmsPane.removeTimeListener(this);
        dialog.dispose();
      }
    }

    /**
     * Receives the unit's reply to requestTime and must be given an InfoSetTimePacket. Because the
     * dropdown is not editable, a zone name that is not in the list leaves the current selection
     * unchanged.
     */
    public void notify (Object o)
    {
      InfoSetTimePacket p = (InfoSetTimePacket) o;
      String zone = p.getTimeZone();
      timezoneDropdown.setSelectedItem(zone);

      Calendar c = Calendar.getInstance();
      c.setTimeZone(TimeZone.getTimeZone(zone));
      // The packet time is in seconds; the 1000L factor makes the product a long before it is used
      // as milliseconds.
      c.setTimeInMillis(p.getTime()*1000L);
      // The unit's year, month and day are copied into a cleared default-zone calendar, so the
      // spinner shows the day as it is in the unit's zone and not in the local one.
      Calendar local = Calendar.getInstance();
      local.clear();
      local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
      dateModel.setValue(local.getTime());
      minuteModel.setValue(new Integer(c.get(Calendar.MINUTE)));
      
      // HOUR runs 0 to 11, so 0 is shown as 12. For example, 00:30 shows as 12 AM and 13:05 as 1
      // PM, and actionPerformed turns these back into 0 and 13.
      int h = c.get(Calendar.HOUR);
      hourModel.setValue(new Integer(h > 0 ? h : 12));

      // The TR.get translations of "AM" and "PM" are selected here, matching the dropdown items.
      if (c.get(Calendar.AM_PM) == Calendar.AM)
        ampmDropdown.setSelectedItem(TR.get("AM"));
      else
        ampmDropdown.setSelectedItem(TR.get("PM"));
    }
    
    /**
     * A timezones.txt in the working directory wins over the classpath resource, and only the
     * first source found is read. If neither exists, an alert is shown and the list stays empty,
     * which makes the constructor skip building the controls.
     */
    private void getTimeZones()
    {
      try
      {
        File f = new File("timezones.txt");
        if (f.exists())
        {
          BufferedReader in = new BufferedReader(new FileReader(f));
          String line;
          while ((line = in.readLine()) != null)
            timezones.add(line);
          in.close();
          return;
        }
        
        InputStream tzs = DateTimeDialog.class.getResourceAsStream("/timezones.txt");
        
        if (tzs != null)
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(tzs));
          String line;
          while ((line = in.readLine()) != null)
            timezones.add(line);
          in.close();
          return;
        }
        
        cmsPane.removeTimeListener(this);
        cmsPane.alert(TR.get("Unable to load available timezones. The database was not found."));
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        cmsPane.removeTimeListener(this);
        cmsPane.alert(TR.get("Unable to load available timezones: ")+ex);
      }
    }

}
