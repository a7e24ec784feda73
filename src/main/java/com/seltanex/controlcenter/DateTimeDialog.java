/*
 * Reads and sets a unit's clock through a CmsUnitManagementPane in a non-modal dialog. The
 * constructor loads time-zone IDs, from timezones.txt in the working directory or else the
 * classpath resource; only if at least one loads does it build the GUI, register as time listener
 * and request the unit's time. The reply arrives in notify, which fills the controls in 12-hour
 * form. Set Time turns the controls back into epoch seconds in the chosen zone, the local-clock
 * button sends the current instant, and these actions and Cancel remove the listener and dispose
 * the dialog.
 */
package com.seltanex.controlcenter;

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
     * One entry per line of the zone file, in file order; the dropdown shows them in that order.
     */
    private Vector<String> timezones = new Vector<String>(512);
    
    
    public DateTimeDialog(JFrame parent, CmsUnitManagementPane cms)
    {
	cmsPane = cms;
	
	// cmsPane must already be assigned, because the failure paths in getTimeZones call it.
	getTimeZones();
	
	// With no zones loaded, no GUI is built and no listener is added.
	if(timezones.size() > 0)
	{
	    createGui(parent);
	    
	    cmsPane.addTimeListener(this);
	    cmsPane.requestTime();
	}
    }
    
    public void createGui(JFrame parent)
    {
	dialog = new JDialog(parent, TR.get("Set the Date & Time on ") + cmsPane.unitName, false);
	Container pane = dialog.getContentPane();
	pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
	
	timezoneDropdown = new JComboBox(timezones);
	pane.add(timezoneDropdown);
	timezoneDropdown.setEditable(false);
	
	pane.add(Box.createVerticalStrut(8));
	pane.add(new JSeparator());
	pane.add(Box.createVerticalStrut(8));
	
	JPanel line = new JPanel();
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
	pane.add(line);
	
	dateModel = new SpinnerDateModel();
	dateSpinner = new JSpinner(dateModel);
	// Only the date is shown here; the time of day comes from the hour and minute spinners.
	dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy"));
	line.add(new JLabel(TR.get("Date: ")));
	line.add(dateSpinner);
	
	line = new JPanel();
	line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
	pane.add(line);
	
	line.add(new JLabel(TR.get("Hour: ")));
	// Range 0–23, so the "24 Hour" choice can take any hour.
	hourModel = new SpinnerNumberModel(0, 0, 23, 1);
	line.add(new JSpinner(hourModel));
	line.add(Box.createHorizontalStrut(16));
	
	minuteModel = new SpinnerNumberModel(0, 0, 59, 1);
	line.add(new JSpinner(minuteModel));
	line.add(Box.createHorizontalStrut(16));
	
	ampmDropdown = new JComboBox(new String[]{TR.get("AM"), TR.get("PM"), TR.get("24 Hour")});
	line.add(ampmDropdown);
	ampmDropdown.setEditable(false);
	
	JButton b;
	pane.add(Box.createVerticalStrut(16));
	pane.add(b = setTimeButton = new JButton(TR.get("Set Time")));
	b.addActionListener(this);
	b.setAlignmentX(0.5f);
	
	pane.add(Box.createVerticalStrut(8));
	pane.add(new JSeparator());
	pane.add(Box.createVerticalStrut(8));
	
	pane.add(b = fromLocalButton = new JButton(TR.get("Set Time From This Computer's Clock")));
	b.addActionListener(this);
	b.setAlignmentX(0.5f);
	
	pane.add(Box.createVerticalStrut(8));
	pane.add(new JSeparator());
	pane.add(Box.createVerticalStrut(8));
	
	pane.add(b = cancelButton = new JButton(TR.get("Cancel")));
	b.addActionListener(this);
	b.setAlignmentX(0.5f);
	
	dialog.pack();
    }
    
    public void show()
    {
	dialog.setVisible(true);
    }
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	
	if(source == setTimeButton)
	{
	    try
	    {
		// The selected entry is used as a TimeZone ID.
		String tz = timezoneDropdown.getSelectedItem().toString();
		
		// The date is read in the default zone so year, month and day match what the spinner
		// shows.
		Calendar c = Calendar.getInstance();
		c.setTime(dateModel.getDate());
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		
		int hour = hourModel.getNumber().intValue();
		int minute = minuteModel.getNumber().intValue();
		// Compared against translated strings because the dropdown holds TR.get results; "24 Hour"
		// matches neither, so the hour is used unchanged.
		boolean pm = TR.get("PM").equals(ampmDropdown.getSelectedItem());
		boolean am = TR.get("AM").equals(ampmDropdown.getSelectedItem());
		
		// 3 PM becomes 15 and 12 PM stays 12; an hour of 15 with PM also stays 15.
		if(pm && hour < 12)
		    hour +=12;
		
		// 12 AM becomes 0, midnight.
		if(am && hour == 12)
		    hour = 0;
		
		// clear() zeroes seconds and milliseconds, and set() then reads the fields as wall time in
		// the chosen zone.
		c = Calendar.getInstance(TimeZone.getTimeZone(tz));
		c.clear();
		c.set(year, month, day, hour, minute);
		
		Log.info(LOG_ID, "Setting time to %TT", c.getTimeInMillis());
		
		// Milliseconds are cut down to whole seconds, for example 90,500 ms becomes 90 s.
		cmsPane.setTime(c.getTimeInMillis() / 1000, tz);
		
		// The listener is removed and the dialog closed only after setTime succeeds; on
		// IOException an alert is shown and the dialog stays open.
		cmsPane.removeTimeListener(this);
		dialog.dispose();
	    }
	    catch(IOException ex)
	    {
		cmsPane.alert(TR.get("Unable to set time: ") + ex);
	    }
	}
	
	if(source == fromLocalButton)
	{
	    try
	    {
		Log.info(LOG_ID, "DateTimeDialog: setting time from local.");
		// Only the zone comes from the dropdown; the time sent is the current instant.
		cmsPane.setTime(System.currentTimeMillis() / 1000, timezoneDropdown.getSelectedItem().toString());
		
		cmsPane.removeTimeListener(this);
		dialog.dispose();
		System.out.println("DateTimeDialog: Finished.");
	    }
	    catch(IOException ex)
	    {
		cmsPane.alert(TR.get("Unable to set time: ") + ex);
	    }
	}
	
	if(source == cancelButton)
	{
	    cmsPane.removeTimeListener(this);
	    dialog.dispose();
	}
    }
    
    @Override
    public void notify(Object object)
    {
	// Assumes the pane notifies with an InfoSetTimePacket.
	InfoSetTimePacket p = (InfoSetTimePacket) object;
	
	String zone = p.getTimeZone();
	// For this non-editable combo box, an ID that is not in the list leaves the selection
	// unchanged.
	timezoneDropdown.setSelectedItem(zone);
	
	Calendar c = Calendar.getInstance();
	c.setTimeZone(TimeZone.getTimeZone(zone));
	// The packet time is in seconds; multiplying by 1000L does the work in long arithmetic.
	c.setTimeInMillis(p.getTime() * 1000L);
	
	// Midnight of the unit's calendar date in the local zone, so the spinner shows the unit's date
	// and not the local one.
	Calendar local = Calendar.getInstance();
	local.clear();
	local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
	dateModel.setValue(local.getTime());
	minuteModel.setValue(new Integer(c.get(Calendar.MINUTE)));
	
	// HOUR runs 0–11, so 0 is shown as 12: 00:30 shows as 12 AM and 12:30 as 12 PM, which Set Time
	// maps back to 0 and 12.
	int h = c.get(Calendar.HOUR);
	hourModel.setValue(new Integer(h > 0 ? h : 12));
	
	// The TR.get translations of "AM" and "PM" are selected here, matching the dropdown items.
	if(c.get(Calendar.AM_PM) == Calendar.AM)
	    ampmDropdown.setSelectedItem(TR.get("AM"));
	else
	    ampmDropdown.setSelectedItem(TR.get("PM"));
    }
    
    private void getTimeZones()
    {
	try
	{
	    String line;
	    File f = new File("timezones.txt");
        // A file in the working directory takes precedence over the bundled resource.
        if(f.exists())
	    {
	    	BufferedReader in = new BufferedReader(new FileReader(f));	
			
	    	while((line = in.readLine()) != null)
			{
			    timezones.add(line);
			}
			in.close();
	    }
	    else
	    {
	    	// The leading slash resolves from the classpath root.
	    	InputStream tzs = DateTimeDialog.class.getResourceAsStream("/timezones.txt");	    
	    	if (tzs != null) {
	    		BufferedReader in = new BufferedReader(new InputStreamReader(tzs));	
	    		while((line = in.readLine()) != null)
	    		{
	    			timezones.add(line);
	    		}
	    		in.close();	    		
	    	} else {  	
	    		// timezones stays empty here, so the constructor skips building the GUI.
	    		cmsPane.removeTimeListener(this);
	    		cmsPane.alert(TR.get("Unable to load available timezones. The database was not found."));
	    	}
	    }
	}
	catch(IOException ex)
	{
	    // Lines read before the exception are kept; if any were read, the GUI is still built.
	    ex.printStackTrace();
	    cmsPane.removeTimeListener(this);
	    cmsPane.alert(TR.get("Unable to load available timezones: ")+ex);
	}
    }
}
