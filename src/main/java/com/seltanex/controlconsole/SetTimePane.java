package com.seltanex.controlconsole;

import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*	Set Time pane 
 *
 * 	Allows the user to set the date and time on the unit.
 */

public class SetTimePane extends JPanel
	implements ControlPane, ActionListener, ChoiceRequester, ChangeListener
{
	// PANEL INTERFACE
	
	// Buttons
	private JButton okButton;
	private JButton cancelButton;
	
	
	// Labels
	private JLabel yearLabel;
	private JLabel monthLabel;
	private JLabel dayLabel;
	private JLabel hourLabel;
	private JLabel minuteLabel;
	private JLabel tzLabel;
	
	// "Models" for the spinners, this object defines what they do.
	private final SpinnerNumberModel yearModel;
	private final SpinnerNumberModel dayModel;
	private final SpinnerNumberModel hourModel;
	private final SpinnerNumberModel minuteModel;
	private final SpinnerListModel monthModel;
	private final SpinnerListModel tzAreaModel;
	private final SpinnerModels.ListModel tzCityModel;
		
	// The spinners themselves, these provide a text field (TextFields can be edited
	// by simply typing into them, but they can also be "spun" through their range
	// by using the arrow buttons at the right hand side.
	private JSpinner yearSpinner;
	private JSpinner monthSpinner;
	private JSpinner daySpinner;
	private JSpinner hourSpinner;
	private JSpinner minuteSpinner;
	private JSpinner tzAreaSpinner;
	private JSpinner tzCitySpinner;
	
	// MODEL INTERFACE
	
	// The current date and time.
	private Calendar rightNow = Calendar.getInstance();
	// The current year, which is the value shown in the yearSpinner.
	private int year;
	// The current month, which is the value shown in the monthSpinner.
	private int month;
	// The current day, which is the value shown in the daySpinner.
	private int day;
	// The current hour, which is the value shown in the hourSpinner.
	private int hour;
	// The current minute, which is the value shown in the minuteSpinner.
	private int minute;
	
	// City lists keyed by time zone area.
	private final HashMap<String,ArrayList<String>> cityLists;
	
	// Two-digit number formatter.
	final private NumberFormat timeFormat;
	
	// The month names shown in the monthSpinner.
	private final String[] MONTHS = 
		{ TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), TR.get("May"), TR.get("June"), TR.get("July"), TR.get("August"), TR.get("September"), TR.get("October"), TR.get("November"), TR.get("December") };
	// This pane's log ID
	private static final String LOG_ID = "GUI";
	
	/**
	 * Sorted in the constructor so that grouping by area below and the binary search in
	 * setTimeZone(String) both work on the same ordering.
	 */
	private final String[] timeZones = TimeZone.getAvailableIDs();
		
	public SetTimePane(MediaFetcher fetcher)
	{
		// Sort timezone list alphabetically
		Arrays.sort(timeZones);
		
		// Formats whole numbers with at least two digits and no grouping, so 7 shows as "07" and
		// 2010 as "2010".
		timeFormat = NumberFormat.getInstance();
		timeFormat.setMinimumIntegerDigits(2);
		timeFormat.setGroupingUsed(false);
		timeFormat.setMinimumFractionDigits(0);
		timeFormat.setMaximumFractionDigits(0);
		
		final Insets margins = new Insets(1, 8, 1, 8);
		
		final Border inputBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)); 
				
		JButton button; 
		
		// Put in the layout we really want.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(inputBorder);
		
		// Put in a bit of space at the top so the yearSpinner is not right next to the
		// controller's top toolbar.
		add(Box.createVerticalStrut(8));
		
		// Create a new box to contain the main input fields in our preferred layout.
		final JPanel mainPanel = new JPanel(new SpringLayout());
		add(mainPanel);
		// Seven rows of label and control: year, month, day, hour, minute, time-zone area, and the
		// city row with an empty label.
		mainPanel.setLayout(new GridLayout(7, 2, 8, 4));
		mainPanel.setOpaque(true);
		mainPanel.setAlignmentX(0.5f);

		mainPanel.add(yearLabel = new JLabel(TR.get("Year:"), JLabel.RIGHT));
		// Starts at 2010 only until showPane loads the unit's clock; the range is 2000 to 9999.
		yearModel = new SpinnerNumberModel(2010, 2000, 9999, 1);
		final JSpinner spinner1 = yearSpinner = new JSpinner(yearModel);
		spinner1.setEditor(new JSpinner.NumberEditor(spinner1, "#0000"));
		mainPanel.add(spinner1);
		spinner1.setUI(new InlineSpinnerUI(spinner1));
		
		mainPanel.add(monthLabel = new JLabel(TR.get("Month:"), JLabel.RIGHT));
		monthModel = new SpinnerListModel(MONTHS);
		final JSpinner monthSpinner1 = monthSpinner = new JSpinner(monthModel);
		mainPanel.add(monthSpinner1);
		monthSpinner1.setUI(new InlineSpinnerUI(monthSpinner1));
			
		mainPanel.add(dayLabel = new JLabel(TR.get("Day:"), JLabel.RIGHT));
		// The day always ranges 1 to 31 whatever the month, so a date such as February 31 can be
		// entered and is passed to the Calendar as is.
		dayModel = new SpinnerNumberModel(1, 1, 31, 1);
		final JSpinner dayModel1 = daySpinner = new JSpinner(dayModel);
		dayModel1.setEditor(new JSpinner.NumberEditor(dayModel1, "00"));
		mainPanel.add(dayModel1);
		dayModel1.setUI(new InlineSpinnerUI(dayModel1));
			
		mainPanel.add(hourLabel = new JLabel(TR.get("Hour:"), JLabel.RIGHT));
		hourModel = new SpinnerNumberModel(1, 0, 23, 1);
		final JSpinner hourModel1 = hourSpinner = new JSpinner(hourModel);
		hourModel1.setEditor(new JSpinner.NumberEditor(hourModel1, "00"));
		mainPanel.add(hourModel1);
		hourModel1.setUI(new InlineSpinnerUI(hourModel1));
		
		mainPanel.add(minuteLabel = new JLabel(TR.get("Minute:"), JLabel.RIGHT));
		minuteModel = new SpinnerNumberModel(1, 0, 59, 1);
		final JSpinner minuteModel1 = minuteSpinner = new JSpinner(minuteModel);
		minuteModel1.setEditor(new JSpinner.NumberEditor(minuteModel1, "00"));
		mainPanel.add(minuteModel1);
		minuteModel1.setUI(new InlineSpinnerUI(minuteModel1));
		
		mainPanel.add(tzLabel = new JLabel(TR.get("Daylight Savings Rules:"), JLabel.RIGHT));
		
		ArrayList<String> areaList = new ArrayList<>();
		ArrayList<String> cityList = null;
		cityLists = new HashMap<>();
		
		// Split the sorted "Area/City" IDs into areas and per-area city lists;
		// IDs without a slash are areas of their own, with no city list.
		int idx;
		String ctz = null;
		// Because the IDs are sorted, all IDs of one area are adjacent, so a new city list is
		// started only when the area changes. For example "America/Chicago" and "America/Denver"
		// share one "America" list.
		for(int i = 0; i < timeZones.length; i++) {
			if((idx = timeZones[i].indexOf('/')) != -1) {
				String area = timeZones[i].substring(0, idx);
				String city = timeZones[i].substring(idx+1);
				
				if(!area.equals(ctz)) {
					ctz = area;
					areaList.add(area);
					cityList = new ArrayList<>();
					cityLists.put(area, cityList);
				}
				
				cityList.add(city);
			} else {
				areaList.add(timeZones[i]);
			}
		}
		
		tzAreaModel = new SpinnerListModel(areaList);
		// Registered so that changing the area replaces the city list in stateChanged.
		tzAreaModel.addChangeListener(this);
		
		// Holds a placeholder entry until an area change or setTimeZone supplies real city names.
		tzCityModel = new SpinnerModels.ListModel(Arrays.asList(new String[] {"fetching time zone information..."} ));
		final JSpinner spinner = tzAreaSpinner = new JSpinner(tzAreaModel);
		mainPanel.add(spinner);
		spinner.setUI(new InlineSpinnerUI(spinner));
		
		mainPanel.add(new JLabel(""));
		final JSpinner spinner2 = tzCitySpinner = new JSpinner(tzCityModel);
		
		mainPanel.add(spinner2);
		spinner2.setUI(new InlineSpinnerUI(spinner2));
		
		// Push everything up to the top of the toolbar box.
		add(Box.createVerticalGlue());
		
		// Create a new box to contain the "Cancel" and "OK" buttons in our
		// preferred layout.
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(true);
		buttonPanel.setAlignmentX(0.0f);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		add(buttonPanel);
		
		// Push everything way to one end of the toolbar.
		buttonPanel.add( Box.createHorizontalGlue() );

		// Add the "Cancel" button
		button = cancelButton = new JButton(TR.get("Cancel"));
		button.setBackground(ControlConsole.CANCEL_COLOR);
		button.addActionListener(this);
		button.setMargin(ControlConsole.buttonMargins);
		buttonPanel.add(button);
		buttonPanel.add( Box.createHorizontalStrut(15));

		// Add the "OK" button
		button = okButton = new JButton(TR.get("OK"));
		button.setBackground(ControlConsole.OK_COLOR);
		button.addActionListener(this);
		button.setMargin(ControlConsole.buttonMargins);
		buttonPanel.add(button);
		buttonPanel.add(Box.createHorizontalStrut(4));
	}
	
	public void chosenOK()
	{
		// Moves on to the same pane as the OK button, but without sending the time first.
		ControlConsole.go( 52 );
	}

	public void chosenCancel()
	{
		ControlConsole.goBack();
	}

		// CONTROLLER INTERFACE
	
	// Responds to the OK and Cancel buttons.
	public void actionPerformed( final ActionEvent ev )
	{
		
		final Object source = ev.getSource();
		
		// On the press of "OK" button.
		if ( source == okButton )
		{
			setTime();
			
			ControlConsole.go( 52 );
		}
	
		// On the press of "Cancel" button.
		if ( source == cancelButton )
		{
			// Go back without changing anything.
			ControlConsole.goBack();
		}
	}


	//MODEL INTERFACE
	
	/** This removes panel transparency and is called by Swing. */
	public boolean isOpaque()
	{
		return( true );
	}

	// Sets the year to show in the yearSpinner.
	private void setYear(final int y)
	{
		year = y;
		// Each setter keeps the cached field and the spinner model in step; the fields are read
		// back from the models again in setTime.
		yearModel.setValue(new Integer(year));
	}

	// Sets the month to show in the monthSpinner.
	private void setMonth(final int m)
	{
		month = m;
		// The month is a zero-based index into MONTHS, as Calendar.MONTH is, so 0 shows January.
		monthModel.setValue(MONTHS[month]);
	}

	// Sets the day of the month to show in the dayModel.
	private void setDay(final int d)
	{
		day = d;
		dayModel.setValue(new Integer(day));
	}

	// Sets the hour to display in the hourModel.
	private void setHour(final int h)
	{
		hour = h;
		hourModel.setValue(new Integer(hour));
	}

	// Sets the minute to display in the minuteModel.
	private void setMinute(final int m)
	{
		minute = m;
		minuteModel.setValue(new Integer(minute));
	}
	
	private void setTimeZone(final String tz) {
		// A zone ID not found in timeZones gives a negative index, and the array access in
		// setTimeZone(int) then throws; showPane catches and prints this.
		setTimeZone(Arrays.binarySearch(timeZones, tz));
	}
	
	private void setTimeZone(final int index)
	{
		int idx;
		// For "Area/City" IDs both spinners are set and the city one is enabled. For IDs without a
		// slash only the area is set and the city spinner is disabled, which setTime uses to leave
		// out the city part.
		if((idx = timeZones[index].indexOf('/')) > -1) {
			tzAreaModel.setValue(timeZones[index].substring(0, idx));
			tzCityModel.setList(cityLists.get(timeZones[index].substring(0, idx)));
			tzCitySpinner.setEnabled(true);
			tzCityModel.setValue(timeZones[index].substring(idx+1));
		} else {
			tzAreaModel.setValue(timeZones[index]);
			tzCitySpinner.setEnabled(false);
		}
	}
	
	// Sends the date, time and time zone entered by the user to the information daemon.
	private void setTime()
	{
		 // Get the date time and time zone
        rightNow.clear();
        String tz;
        // Look to see if a City has been selected and set the appropriate time zone.
        if (tzCitySpinner.isEnabled()) {
        	tz = tzAreaModel.getValue() + "/" + tzCityModel.getValue();
        } else {
        	tz = tzAreaModel.getValue().toString();
        }
        // The zone is set before the fields so that the entered time is read as local time in the
        // chosen zone.
        rightNow.setTimeZone(TimeZone.getTimeZone(tz));
        
		
		year = yearModel.getNumber().intValue();
		// The month index comes from the shown name. switchTextLanguage rewrites MONTHS, so the
		// model's current value may no longer match an entry, which gives -1.
		month = Arrays.asList(MONTHS).indexOf(monthModel.getValue());
		day = dayModel.getNumber().intValue();
		hour = hourModel.getNumber().intValue();
		minute = minuteModel.getNumber().intValue();
		rightNow.set( year, month, day, hour, minute );
		
		try {
			// The daemon works in whole seconds since the epoch; showPane multiplies by 1000 on
			// the way back.
			InformationDaemon.setTime(rightNow.getTimeInMillis() / 1000L, tz);
			ControlConsole.log("Set time to %s", rightNow);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}
	}

	// VIEW INTERFACE

	public void stateChanged(ChangeEvent ev) {
		Object source = ev.getSource();
		
		if ( source == tzAreaModel ) {
			// The model value is the chosen area name, which is the key used when cityLists was
			// built.
			List<String> city = cityLists.get(tzAreaModel.getValue());
			
			// An area without cities is a whole zone ID, so the city spinner is off for it.
			tzCitySpinner.setEnabled(city != null);
			if(city != null) {
				tzCityModel.setList(city);
			} else {
				System.out.println("SetTimePane.stateChanged: "+tzAreaModel.getValue()+" has no city data.");
			}
		}
		
	}
	
	public void dispose() { }
	
	public void showPane(boolean forward)
	{
		try
		{
			if ( rightNow == null )
				rightNow = Calendar.getInstance();
			
			// The clock is read first, in the unit's time zone, and the time zone spinners are set
			// second in a separate try, so a failure in setting the spinners still leaves the clock.
			rightNow.setTimeZone(TimeZone.getTimeZone(InformationDaemon.getTimeZone()));
			rightNow.setTimeInMillis(InformationDaemon.getCurrentTime() * 1000L);
			
			setMinute(rightNow.get(Calendar.MINUTE));
			setHour(rightNow.get(Calendar.HOUR_OF_DAY));
			setDay(rightNow.get(Calendar.DATE));
			setMonth(rightNow.get(Calendar.MONTH));
			setYear(rightNow.get(Calendar.YEAR));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			setTimeZone(InformationDaemon.getTimeZone());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		ControlConsole.setCenter( this, null );
	}
	
	public void hidePane() { }

	public JComponent getJComponent() { return( this ); }

	public boolean switchTextLanguage() {
		yearLabel.setText(TR.get("Year:"));
		monthLabel.setText(TR.get("Month:"));
		dayLabel.setText(TR.get("Day:"));
		hourLabel.setText(TR.get("Hour:"));
		minuteLabel.setText(TR.get("Minute:"));
		okButton.setText(TR.get("OK"));
		cancelButton.setText(TR.get("Cancel"));
				
		// Entries are replaced in place. monthModel was built from this same array, and the
		// time-zone label is not re-translated here.
		MONTHS[0] = TR.get("January");
		MONTHS[1] = TR.get("February");
		MONTHS[2] = TR.get("March");
		MONTHS[3] = TR.get("April");
		MONTHS[4] = TR.get("May");
		MONTHS[5] = TR.get("June");
		MONTHS[6] = TR.get("July");
		MONTHS[7] = TR.get("August");
		MONTHS[8] = TR.get("September");
		MONTHS[9] = TR.get("October");
		MONTHS[10] = TR.get("November");
		MONTHS[11] = TR.get("December");
		
		return true;
	}
}
