/*
 * Lets the user read and change the date, time and time zone of a remote unit through a
 * CmsUnitManagementPane. The constructor loads zone IDs from timezones.txt, builds a non-modal
 * dialog, registers itself as the pane's time listener and asks for the unit's time. notify then
 * fills the zone dropdown and the date, hour, minute and AM/PM controls from the reply. Set Time
 * turns the entered fields into epoch seconds in the chosen zone, while the clock button sends
 * this computer's current time instead. Both hand the seconds and zone ID to the pane's setTime,
 * and a success or Cancel unregisters the listener and disposes the dialog.
 */
package com.seltanex.commandcenter;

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

public class DateTimeDialog implements ActionListener, ObjectNotifiable {
    private static final String LOG_ID = "TIME_DIALOG";

    private JDialog      dialog;

    private JButton      cancelButton;
    private JButton      setTimeButton;
    private JButton      fromLocalButton;

    private JComboBox    timezoneDropdown;
    private JComboBox    ampmDropdown;

    private SpinnerDateModel   dateModel;
    private SpinnerNumberModel minuteModel;
    private SpinnerNumberModel hourModel;

    private JSpinner dateSpinner;

    private CmsUnitManagementPane cmsPane;

    /**
     * Zone IDs read one per line by getTimeZones, blank lines included, in file order; they become
     * the dropdown items, and an ID unknown to TimeZone.getTimeZone falls back to GMT in the
     * conversions below. The capacity of 512 only presizes the vector, which grows as needed.
     */
    private Vector<String> timezones = new Vector<String>(512);

    public DateTimeDialog(JFrame parent, CmsUnitManagementPane cms) {
        cmsPane = cms;
        // The list is loaded first; if it ends up empty (no file, a read error, or a file with no
        // lines) no dialog is built and no listener is registered, so dialog stays null.
        getTimeZones();
        if (timezones.size() > 0) {
            createGui(parent);
            // The listener is registered before the request goes out, so the unit's reply reaches
            // notify, which sets the controls to the unit's current zone, date and time.
            cmsPane.addTimeListener(this);
            cmsPane.requestTime();
        }
    }

    public void createGui(JFrame parent) {
        // Non-modal, so the constructor and show return at once; the controls get their starting
        // values later, when notify runs.
        dialog = new JDialog(parent, TR.get("Set the Date & Time on ") + cmsPane.unitName, false);
        Container pane = dialog.getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

        /*
         * UI Components for the timezone chooser.
         */

        // Timezone Dropdown
        pane.add(timezoneDropdown = new JComboBox(timezones));
        timezoneDropdown.setEditable(false);

        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(8));

        /*
         * UI Components for the time chooser.
         */

        JPanel line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        pane.add(line);

        // Date Spinner
        dateModel = new SpinnerDateModel();
        dateSpinner = new JSpinner(dateModel);
        JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy");
        dateSpinner.setEditor(dateEditor);
        line.add(new JLabel(TR.get("Date: ")));
        line.add(dateSpinner);

        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
        pane.add(line);

        // Hour Spinner
        line.add(new JLabel(TR.get("Hour: ")));
        // The range 0-23 lets the same spinner serve 12-hour entry with AM/PM and the 24 Hour
        // choice, where the value is used unchanged.
        hourModel = new SpinnerNumberModel(0, 0, 23, 1);
        line.add(new JSpinner(hourModel));

        line.add(Box.createHorizontalStrut(16));

        // Minute Spinner
        minuteModel = new SpinnerNumberModel(0, 0, 59, 1);
        line.add(new JSpinner(minuteModel));

        line.add(Box.createHorizontalStrut(16));

        // AM / PM
        line.add(ampmDropdown = new JComboBox(new String[] {TR.get("AM"), TR.get("PM"), TR.get("24 Hour")}));
        ampmDropdown.setEditable(false);

        /*
         * UI Components for the confirmation button.
         */

        pane.add(Box.createVerticalStrut(16));

        // Set Time button.
        (setTimeButton = new JButton(TR.get("Set Time"))).addActionListener(this);
        pane.add(setTimeButton);
        setTimeButton.setAlignmentX(0.5f);

        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(8));

        (fromLocalButton = new JButton(TR.get("Set Time From This Computer's Clock"))).addActionListener(this);
        pane.add(fromLocalButton);
        fromLocalButton.setAlignmentX(0.5f);

        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(8));

        (cancelButton = new JButton(TR.get("Cancel"))).addActionListener(this);
        pane.add(cancelButton);
        cancelButton.setAlignmentX(0.5f);

        dialog.pack();
    }

    public void show() {
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // On success or Cancel each branch unregisters from the pane and disposes the dialog; if
        // setTime throws IOException the user is alerted and the dialog stays open for another
        // try.
        Object source = ev.getSource();

        // They clicked the Set Time button:
        if (source == setTimeButton) {
            try {
                // Get the selected timezone.
                String tz = timezoneDropdown.getSelectedItem().toString();

                // Create a calendar and put our JSpinner's date into it.
                Calendar c = Calendar.getInstance();
                // The spinner's Date is read in the JVM default zone, the zone the spinner uses to
                // show and edit it, so year, month and day come out as the user sees them.
                c.setTime(dateModel.getDate());

                // Get the date fields.
                int year  = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day   = c.get(Calendar.DATE);

                // Get the time fields.
                int hour = hourModel.getNumber().intValue();
                int minute = minuteModel.getNumber().intValue();
                boolean pm = TR.get("PM").equals(ampmDropdown.getSelectedItem());
                boolean am = TR.get("AM").equals(ampmDropdown.getSelectedItem());
                // Converts 12-hour entry to 24-hour: 3 PM gives 15, 12 PM stays 12, 12 AM becomes
                // 0 and other AM hours stay. With 24 Hour neither flag is set, so 15 stays 15, and
                // a PM hour already 12 or more is left as it is.
                if (pm && hour < 12) {
                    hour += 12;
                }
                if (am && hour == 12) {
                    hour = 0;
                }

                // Re-initialize the calendar with our timezone.
                c = Calendar.getInstance(TimeZone.getTimeZone(tz));

                // Put the date and time fields into our calendar.
                c.set(year, month, day, hour, minute);

                // Do it!
                Log.info(LOG_ID, "Setting time to %Tc", c);
                // Whole seconds since the epoch, with the millisecond remainder dropped by the
                // division, are sent together with the zone ID.
                cmsPane.setTime(c.getTimeInMillis() / 1000, tz);

                // Unregistered before disposing, so later time packets no longer reach this
                // dialog's discarded controls.
                cmsPane.removeTimeListener(this);

                dialog.dispose();
            }
            catch (IOException ex) {
                cmsPane.alert(TR.get("Unable to set time: ") + ex);
            }
        }

        // They clicked the Set Time From This Computer's Clock button:
        if (source == fromLocalButton) {
            try {
                Log.info(LOG_ID, "DateTimeDialog: setting time from local.");
                // Sends this computer's current instant; only the zone comes from the dropdown,
                // and the date and time spinners are ignored.
                cmsPane.setTime(System.currentTimeMillis() / 1000, timezoneDropdown.getSelectedItem().toString());
                cmsPane.removeTimeListener(this);
                dialog.dispose();

                System.out.println("DateTimeDialog: Finished.");
            }
            catch (IOException ex) {
                cmsPane.alert(TR.get("Unable to set time: ") + ex);
            }
        }

        // They clicked the Cancel button:
        if (source == cancelButton) {
            cmsPane.removeTimeListener(this);
            dialog.dispose();
        }
    }

    @Override
    public void notify(Object o) {
        // The cast assumes the pane delivers InfoSetTimePacket objects to its time listeners; any
        // other type throws ClassCastException.
        InfoSetTimePacket p = (InfoSetTimePacket) o;

        String zone = p.getTimeZone();
        // The combo box is not editable, so if the unit's zone is not in the loaded list the
        // selection stays as it was.
        timezoneDropdown.setSelectedItem(zone);

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(zone));
        // The packet's time is in seconds and is scaled to milliseconds; fields read from c are
        // then the unit's wall-clock time in its own zone.
        c.setTimeInMillis(p.getTime() * 1000);

        Calendar local = Calendar.getInstance();
        // The unit's date is copied into a JVM-zone calendar cleared to midnight because the
        // spinner shows its Date in the JVM zone; the spinner then shows the unit's date, not this
        // computer's.
        local.clear();
        local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dateModel.setValue(local.getTime());
        minuteModel.setValue(new Integer(c.get(Calendar.MINUTE)));

        // HOUR runs 0-11 and 0 is shown as 12, so 00:30 appears as 12 AM and 13:05 as 1 PM, which
        // actionPerformed maps back to 0 and 13.
        int h = c.get(Calendar.HOUR);
        hourModel.setValue(new Integer(h > 0 ? h : 12));
        // Only AM or PM is chosen here, never 24 Hour, matching the 12-hour value just put in the
        // hour spinner.
        if (c.get(Calendar.AM_PM) == Calendar.AM) {
            ampmDropdown.setSelectedItem(TR.get("AM"));
        }
        else {
            ampmDropdown.setSelectedItem(TR.get("PM"));
        }
    }

    /**
     * Loads the list of available timezones from timezones.txt, looking first in the
     * working directory and then on the classpath.
     */
    private void getTimeZones() {
        try {
            // The relative path resolves against the working directory; a file found there is used
            // instead of the classpath copy, even if it is empty.
            File f = new File("timezones.txt");
            if (f.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(f));
                String line;
                while ((line = in.readLine()) != null) {
                    timezones.add(line);
                }
                in.close();
                return;
            }

            // The leading slash makes the name absolute from the classpath root instead of
            // relative to this class's package.
            InputStream tzs = DateTimeDialog.class.getResourceAsStream("/timezones.txt");
            if (tzs != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(tzs));
                String line;
                while ((line = in.readLine()) != null) {
                    timezones.add(line);
                }
                in.close();
                return;
            }
            
            // Neither source was found, so the list stays empty and the constructor skips building
            // the dialog.
            cmsPane.removeTimeListener(this);
            cmsPane.alert(TR.get("Unable to load available timezones. The database was not found."));
        }
        catch (IOException ex) {
            ex.printStackTrace();
            cmsPane.removeTimeListener(this);
            cmsPane.alert(TR.get("Unable to load available timezones: ") + ex);
        }
    }
}
