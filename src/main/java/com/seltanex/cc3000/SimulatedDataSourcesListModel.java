/*
 * Supplies a fixed catalogue of text data sources to the inherited list model when it is
 * constructed. Each source is described by an ID, a help text, a minimum and maximum output length
 * and a flag for whether it accepts a language option. The private helper wraps these values in an
 * EventsTextSourceInformationPacket and passes it to the inherited dataListModel.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;

public class SimulatedDataSourcesListModel extends DataSourcesListModel
{
	public SimulatedDataSourcesListModel()
	{
		// The numeric arguments are the minimum and maximum output length. TempF, for example, is
		// declared to produce between 3 and 5, and Radar between 1 and 3.
		injectSource("TempF", TR.get("The temperature in degrees Fahrenheit"), 3, 5, false);
		injectSource("TempC", TR.get("The temperature in degrees Celcius"), 3, 5, false);
		injectSource("Radar",TR.get("The Radar gun."), 1, 3, false);
		injectSource("RadarMPH",TR.get("The Radar gun in units of MPH regardless of what the gun is configured to output."), 1, 3, false);
		injectSource("RadarKPH",TR.get("The Radar gun in units of KPH regardless of what the gun is configured to output."), 1, 3, false);
		// The Time, Day, Month and Year descriptions are passed as plain literals. Only the
		// descriptions wrapped in TR.get go through that lookup.
		injectSource("Time","The Time in 12-hour format", 4, 5, false);
		injectSource("Time24","The Time in 24-hour format", 5, 5, false);
		injectSource("Day", "The numerical day of the current month", 1, 2, false);
		injectSource("Month", "The numerical month of the current year", 1, 2, false);
		injectSource("Year2", "The current year displayed with two (2) digits", 2, 2, false);
		injectSource("Year4", "The current year displayed with four (4) digits", 4, 4, false);
		// Weekday and Wkdy take the language flag, since their output is a word rather than
		// digits; the date sources below take their DATE= parameter the same way.
		injectSource("Weekday", "The full day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.", 1, 10,true);
		// The minimum and maximum are equal here, so Wkdy declares a fixed output length of 3.
		// Year2 and Year4 do the same with 2 and 4.
		injectSource("Wkdy", "The abbreviated day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.", 3, 3, true);
		// The DATE= format exists only in the help text. Nothing in this class reads or checks it.
		injectSource("DaysUntil", TR.get("Counts down the number of days until a specified date. The date to count down to must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 1, 5, true);
		injectSource("DaysSince", TR.get("Counts down the number of days since a specified date. The date to count from must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 1, 5, true);
		// The three countdown sources each declare at most 2 of output, against 5 for DaysUntil
		// and DaysSince.
		injectSource("CountdownDays", TR.get("Gives the number of full days until a specified time. This data source is meant to be used in conjunction with \"CountdownHours\" and \"CountdownMinutes\", to produce an output like \"4 days 13 hours 3 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:hh:mm\" where the first MM are the two digits of the month and the second mm is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
		injectSource("CountdownHours", TR.get("Gives the number of hours, within 24, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\", to produce an output like \"4 days 13 hours\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
		injectSource("CountdownMinutes", TR.get("Gives the number of minutes, within 60, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\" and \"HoursUntil\", to produce an output like \"4 days 13 hours 22 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
	}
	
	/**
	 * The parameters are forwarded in the same order the packet constructor takes them, so
	 * swapping them here would silently swap the min and max lengths or the ID and description.
	 */
	private void injectSource(
		String _sourceID,
		String _sourceDescription,
		int _minOutputLength,
		int _maxOutputLength,
		boolean _supportsLanguage)
	{
		// The final constructor argument is always null for these injected sources.
		EventsTextSourceInformationPacket packet =
			new EventsTextSourceInformationPacket(
				_sourceID,
				_sourceDescription,
				_minOutputLength,
				_maxOutputLength,
				_supportsLanguage,
				null);
		// dataListModel is inherited from DataSourcesListModel. Every source is registered through
		// this one call.
		dataListModel.textSourceInformationPacket(packet);
	}
}
