/*
 * Fills an inherited data-source list model with a fixed, hard-coded set of text sources. The
 * constructor calls injectSource once for each source, in the order listed. injectSource wraps
 * each set of values in an EventsTextSourceInformationPacket and passes it to the inherited
 * dataListModel. Each source carries an ID, a description, a minimum and a maximum text length,
 * and a flag saying whether it takes arguments.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;

public class SimulatedDataSourcesListModel extends DataSourcesListModel
{
	public SimulatedDataSourcesListModel()
	{
		// Every call passes the ID, the description, the minimum text length, the maximum text
		// length and the argument flag, in that order; TempF, for example, gets a length range of
		// 3 to 5.
		injectSource("TempF", 			TR.get("The temperature in degrees Fahrenheit"), 										3, 5, false);
		injectSource("TempC", 			TR.get("The temperature in degrees Celcius"), 											3, 5, false);
		injectSource("Radar", 			TR.get("The Radar gun."), 																1, 3, false);
		injectSource("RadarMPH", 		TR.get("The Radar gun in units of MPH regardless of what the gun is configured to output."), 1, 3, false);
		injectSource("RadarKPH", 		TR.get("The Radar gun in units of KPH regardless of what the gun is configured to output."), 1, 3, false);
		// From Time through Wkdy the descriptions are passed as plain strings, not through TR.get.
		injectSource("Time", 			"The Time in 12-hour format", 															4, 5, false);
		injectSource("Time24", 			"The Time in 24-hour format", 															5, 5, false);
		injectSource("Day", 			"The numerical day of the current month", 												1, 2, false);
		injectSource("Month", 			"The numerical month of the current year", 												1, 2, false);
		// Year2 and Year4 use the same value for minimum and maximum, 2 and 4, so each range
		// allows only one width.
		injectSource("Year2", 			"The current year displayed with two (2) digits", 										2, 2, false);
		injectSource("Year4", 			"The current year displayed with four (4) digits", 										4, 4, false);
		// Weekday and Wkdy are flagged as taking arguments for their language= option, and the
		// date-based sources below are flagged as taking arguments for the DATE= parameter their
		// description demands.
		injectSource("Weekday", 		"The full day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.", 1, 10, true);
		injectSource("Wkdy", 			"The abbreviated day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.", 		3, 3, true);
		injectSource("DaysUntil", 		TR.get("Counts down the number of days until a specified date. The date to count down to must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 1, 5, true);
		injectSource("DaysSince", 		TR.get("Counts down the number of days since a specified date. The date to count from must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 1, 5, true);
		// The three countdown sources share a length range of 1 to 2, and their DATE value carries
		// a time part after a colon, written in 24-hour form.
		injectSource("CountdownDays", 	TR.get("Gives the number of full days until a specified time. This data source is meant to be used in conjunction with \"CountdownHours\" and \"CountdownMinutes\", to produce an output like \"4 days 13 hours 3 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:hh:mm\" where " +
				"the first MM are the two digits of the month and the second mm is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
		injectSource("CountdownHours", 	TR.get("Gives the number of hours, within 24, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\", to produce an output like \"4 days 13 hours\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where " +
				"the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
		injectSource("CountdownMinutes", TR.get("Gives the number of minutes, within 60, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\" and \"HoursUntil\", to produce an output like \"4 days 13 hours 22 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where " +
				"the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
	}
	
	/**
	 * Builds one source packet from the given values, with null as the last constructor argument,
	 * and hands it to dataListModel; the description is used exactly as passed, so any TR.get
	 * lookup has already happened at the call site.
	 */
	private void injectSource(String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments)
	{
		EventsTextSourceInformationPacket p = new EventsTextSourceInformationPacket(sourceID, description, minTextLength, maxTextLength, supportsArguments, null);
		dataListModel.textSourceInformationPacket(p);
	}

}
