/*
 * Fills the inherited data source list with a fixed set of text sources, each built in code. Every
 * source becomes an EventsTextSourceInformationPacket that is passed to the inherited
 * dataListModel's textSourceInformationPacket method. Each entry gives an ID, a description, the
 * shortest and longest text the source produces, and whether it takes arguments.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;

/** Simulate the service providing us with the list of available data sources. */

public class SimulatedDataSourcesListModel extends DataSourcesListModel {
    /**
     * Some descriptions go through TR.get for translation, while the date and time ones are passed
     * as they are.
     */
    public SimulatedDataSourcesListModel() {
        injectSource("TempF",             TR.get("The temperature in degrees Fahrenheit"),    3, 5, false);
        injectSource("TempC",             TR.get("The temperature in degrees Celcius"),       3, 5, false);
        // The radar readings are 1 to 3 characters long.
        injectSource("Radar",             TR.get("The Radar gun."),                           1, 3, false);
        injectSource("RadarMPH",          TR.get("The Radar gun in units of MPH regardless of what the gun is configured to output."), 1, 3, false);
        injectSource("RadarKPH",          TR.get("The Radar gun in units of KPH regardless of what the gun is configured to output."), 1, 3, false);
        // The 12-hour time takes 4 or 5 characters, for example "9:05" or "12:30"; the 24-hour
        // form is always 5, as in "09:05".
        injectSource("Time",              "The Time in 12-hour format",                       4, 5, false);
        injectSource("Time24",            "The Time in 24-hour format",                       5, 5, false);
        injectSource("Day",               "The numerical day of the current month",           1, 2, false);
        injectSource("Month",             "The numerical month of the current year",          1, 2, false);
        // The year sources have equal minimum and maximum lengths, so their width is fixed at 2 or
        // 4.
        injectSource("Year2",             "The current year displayed with two (2) digits",   2, 2, false);
        injectSource("Year4",             "The current year displayed with four (4) digits",  4, 4, false);
        // The weekday sources accept arguments, which is where the language option comes in.
        // The maximum of 10 characters allows for long day names.
        injectSource("Weekday",           "The full day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.",     1, 10, true);
        injectSource("Wkdy",              "The abbreviated day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.",3, 3, true); //the first three letters of the weekday, ie instead of Thursday, use Thu.
        // These sources need a DATE parameter, so they are marked as taking arguments; their
        // counts run from 1 to 5 characters.
        injectSource("DaysUntil",         TR.get("Counts down the number of days until a specified date. The date to count down to must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 1, 5, true);
        injectSource("DaysSince",         TR.get("Counts down the number of days since a specified date. The date to count from must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 1, 5, true);
        // The countdown parts are capped at 2 characters; hours below 24 and minutes below 60
        // always fit in two digits.
        injectSource("CountdownDays",     TR.get("Gives the number of full days until a specified time. This data source is meant to be used in conjunction with \"CountdownHours\" and \"CountdownMinutes\", to produce an output like \"4 days 13 hours 3 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:hh:mm\" where the first MM are the two digits of the month and the second mm is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
        injectSource("CountdownHours",    TR.get("Gives the number of hours, within 24, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\", to produce an output like \"4 days 13 hours\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"), 1, 2, true);
        injectSource("CountdownMinutes",  TR.get("Gives the number of minutes, within 60, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\" and \"HoursUntil\", to produce an output like \"4 days 13 hours 22 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"), 1,2,true);
    }

    /**
     * Wraps the five values in a packet, with null as the last constructor argument, and hands it
     * to dataListModel.
     */
    private void injectSource(String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments) {
        EventsTextSourceInformationPacket p = new EventsTextSourceInformationPacket(sourceID, description, minTextLength, maxTextLength, supportsArguments, null);
        dataListModel.textSourceInformationPacket(p);
    }
}
