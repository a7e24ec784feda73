/*
 * Provides five countdown-style text sources: days until, days since, and the day, hour and minute
 * parts of a countdown, all computed from dates given in subscription arguments. Each accepted
 * subscription parses its date once into a millisecond timestamp, and setFields turns the gap to
 * the current time into ASCII digit codes on the shared textPacket. A new subscription gets one
 * packet immediately, and run() refreshes every stored subscription under the subscriptions lock.
 * Arguments that fail to parse are answered with an invalid-argument packet and are not stored.
 */
package com.seltanex.events;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.TR;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.SchedulerProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The <code>CountSource</code> class.
 */
public class CountSource extends DataSource {
    public static final String SOURCE_ID1 = "DaysUntil";
    public static final String SOURCE_ID2 = "DaysSince";
    public static final String SOURCE_ID3 = "CountdownDays";
    public static final String SOURCE_ID4 = "CountdownHours";
    public static final String SOURCE_ID5 = "CountdownMinutes";
    
    /**
     * One packet is reused for every send: setFields overwrites its subscription ID, source ID,
     * argument and data right before each sendData, so its contents hold only until the next
     * setFields.
     */
    private EventsTextDataPacket     textPacket      = new EventsTextDataPacket(SOURCE_ID1, -1, "0");
    private final EventsTextSourceInformationPacket INFO_PACKET1 = new EventsTextSourceInformationPacket( SOURCE_ID1,
        TR.get( "Counts down the number of days until a specified date. The date to count down to must be entered in the parameters as \"DATE=MM/DD/YYYY\"."),
        1, 5, true, this);
    private final EventsTextSourceInformationPacket INFO_PACKET2 = new EventsTextSourceInformationPacket( SOURCE_ID2,
        TR.get( "Counts down the number of days since a specified date. The date to count from must be entered in the parameters as \"DATE=MM/DD/YYYY\"."),
        1, 5, true, this);
    private final EventsTextSourceInformationPacket INFO_PACKET3 = new EventsTextSourceInformationPacket( SOURCE_ID3,
        TR.get( "Gives the number of full days until a specified time."+
                " This data source is meant to be used in conjunction with "+
                "\"CountdownHours\" and \"CountdownMinutes\", to produce an output like "+
                "\"4 days 13 hours 3 minutes\". The date & time must be entered in the "+
                "parameters as \"DATE=MM/DD/YYYY:hh:mm\" where the first MM are the two digits of "+
                "the month and the second mm is the two digits of the minute. The time must be "+
                "entered in 24-hour format"),
        1, 2, true, this);
    private final EventsTextSourceInformationPacket INFO_PACKET4 = new EventsTextSourceInformationPacket( SOURCE_ID4,
        TR.get( "Gives the number of hours, within 24, until a specified time."+
                " This data source is meant to be used in conjunction with "+
                "\"DaysUntil\", to produce an output like \"4 days 13 hours\". "+
                "The date & time must be entered in the "+
                "parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of "+
                "the month and the second MM is the two digits of the minute. The time must be "+
                "entered in 24-hour format"),
        1, 2, true, this);
    private final EventsTextSourceInformationPacket INFO_PACKET5 = new EventsTextSourceInformationPacket( SOURCE_ID5,
        TR.get( "Gives the number of minutes, within 60, until a specified time."+
                " This data source is meant to be used in conjunction with "+
                "\"DaysUntil\" and \"HoursUntil\", to produce an output like \"4 days 13 hours 22 "+
                "minutes\". "+
                "The date & time must be entered in the "+
                "parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of "+
                "the month and the second MM is the two digits of the minute. The time must be "+
                "entered in 24-hour format"),
        1, 2, true, this);
    private EventsInvalidArgumentPacket         invalidArgument = new EventsInvalidArgumentPacket();
    /**
     * Guarded by its own monitor in run, subscriptionPacket and subscriptionCancellationPacket;
     * entries stay in arrival order, and nothing stops the same ID from appearing twice.
     */
    private ArrayList<Subscription> subscriptions   = new ArrayList<Subscription>();

    /**
     * One per accepted subscription: the parsed target time plus two reusable digit arrays per
     * field type, of which only the pair matching sourceID is ever allocated.
     */
    private class Subscription {
        public int    id;
        public String sourceID;
        public String arg;
        public long   time;
        Calendar calendar;
        int[] dayCharacters0 = null;
        int[] dayCharacters1 = null;
        int[] hourCharacters0 = null;
        int[] hourCharacters1 = null;
        int[] minuteCharacters0 = null;
        int[] minuteCharacters1 = null;
        /**
         * Selects which of the two arrays setFields fills next; it flips between 0 and 1 on each
         * call.
         */
        private int whichArray = 0;
        

        public Subscription(int id, String sourceID, String arg) {
            this.id = id;
            this.sourceID = sourceID;
            this.arg = arg;
            calendar = Calendar.getInstance();
            // Only hour and min can keep these defaults, when the argument has no time part; the
            // date fields are always parsed, or the constructor throws.
            int year  = 1;
            int month = 1;
            int day   = 1;
            int hour  = 0;
            int min   = 0;

            int start = 0;
            int end   = 0;
            try {
            
	            // Parsing starts after the first '='; with no '=', indexOf gives -1 and start
	            // becomes 0. Example: "DATE=12/25/2030:18:30" yields month 12, day 25, year 2030,
	            // hour 18 and minute 30.
	            start = arg.indexOf('=')+1;
	
                    // The month ends at the first '/' in the string, or at the first '-' if there
                    // is none, so "DATE=12-25-2030" also parses.
                    end   = arg.indexOf('/');
                    if(end == -1) {
                    	end = arg.indexOf('-');
                    }
                    if( end == -1) {
                    	throw new IllegalArgumentException("No parsable date found.");
                    }
                    month = Integer.parseInt(arg.substring(start, end));

                    start = end+1;
                    // The day separator is searched for after the month, again trying '/' before
                    // '-'.
                    end   = arg.indexOf('/', start);
                    if(end == -1) {
                    	end = arg.indexOf('-', start);
                    }
                    if( end == -1) {
                    	throw new IllegalArgumentException("No parsable date found.");
                    }
                    day   = Integer.parseInt(arg.substring(start, end));

                    start = end+1;
                    // The year runs to the next ':', or to the end of the string when there is no
                    // time part.
                    end   = arg.indexOf(':', start);
                    if(end == -1) {
                        end = arg.length();
                    }
                    year  = Integer.parseInt(arg.substring(start, end));

                    start = end+1;
                    if(start < arg.length()) {
                        // A time needs a second colon; with a single trailing part such as ":18",
                        // no second ':' is found and hour and minute stay 0.
                        end   = arg.indexOf(':', start);
                        if(end != -1) {
                            hour  = Integer.parseInt(arg.substring(start, end));

                            start = end+1;
                            end   = arg.length();
                            min   = Integer.parseInt(arg.substring(start, end));
                        }
                    }

                    // Calendar months are zero-based, hence month-1.
                    calendar.set(year, month-1, day, hour, min);
                    
                    time = calendar.getTimeInMillis();

            } catch(NumberFormatException ex) {
            	// Non-numeric fields become IllegalArgumentException, which subscriptionPacket
            	// catches in order to reject the argument.
            	throw new IllegalArgumentException("No parsable date found.");
            }
        }

        /**
         * Computes the gap between the target time and now and splits it according to the source
         * ID. It writes the chosen number as ASCII digit codes into one of the two arrays, then
         * stamps the packet with this subscription's ID, source ID and argument.
         */
        public void setFields(EventsTextDataPacket p) {
            int  days  = 0;
            int  hours = 0;
            int  min   = 0;
            long now   = System.currentTimeMillis();
            long diff  = time - now;

            if( SOURCE_ID2.equals(sourceID) ) {
                // DaysSince counts whole elapsed days, rounded down and never below 0; for
                // example, 36 hours after the date gives 1.
                diff  = now - time;
                days  = Math.max(0, (int)(diff / (24*60*60*1000)));
            } else {
            	if( SOURCE_ID3.equals(sourceID) ) {
                	// CountdownDays counts full days after rounding up to the whole minute, as hours
                	// and minutes do; DaysUntil rounds up, so 1 ms remaining shows 1 day.
                	days = (int)( (diff+(60*1000)-1) / (24*60*60*1000) );
                } else {
	                // Ceiling division: 26 hours remaining gives 2 days here, while CountdownDays
	                // gives 1.
	                days  = (int)((diff+(24*60*60*1000)-1) / (24*60*60*1000));
                }
                // Hours and minutes both round the gap up to the next whole minute first. For
                // example, exactly 26 hours gives hours 2 and min 0, and 26 hours minus 30 seconds
                // also gives 2 and 0.
                hours = (int)(((diff+(60*1000)-1)/ (60*60*1000)) % 24);
                min   = (int)(((diff+(60*1000)-1)/ (60*1000)) % 60);

                // Once the target time has passed, all three fields read zero instead of negative
                // values.
                if(diff < 0) {
                    min = hours = days = 0;
                }
            }


            int[] d = null;

            if(SOURCE_ID5.equals(sourceID)) {
                if(minuteCharacters0 == null) {
                    minuteCharacters0 = new int[2];
                    minuteCharacters1 = new int[2];
                }
                
                // Consecutive calls fill different arrays, so the array this call writes is not
                // the one set on the packet by the previous call.
                if(whichArray == 0) {
                    d = minuteCharacters0;
                } else {
                    d = minuteCharacters1;
                }
                
                whichArray = (whichArray+1) & 0x1;
                
                // Writes two digits with a leading zero, most significant first: 7 minutes becomes
                // {48, 55}, the codes for "07".
                for(int i = 1; i >= 0; i--) {
                    d[i] = 48 + (min % 10);
                    min /= 10;
                }
            } else if(SOURCE_ID4.equals(sourceID)) {
                if(hourCharacters0 == null) {
                    hourCharacters0 = new int[2];
                    hourCharacters1 = new int[2];
                }
                
                if(whichArray == 0) {
                    d = hourCharacters0;
                } else {
                    d = hourCharacters1;
                }
                
                whichArray = (whichArray+1) & 0x1;
                
                for(int i = 1; i >= 0; i--) {
                    d[i] = 48 + (hours % 10);
                    hours /= 10;
                }
            } else {
                // The digit count runs from 1 to 6; days above 999999 still get 6, so only their
                // low six digits are written.
                int len = 1;
                if     (days > 99999) len = 6;
                else if(days > 9999)  len = 5;
                else if(days > 999)   len = 4;
                else if(days > 99)    len = 3;
                else if(days > 9)     len = 2;
                
                // Both arrays are first sized together; after that each is reallocated only when
                // the digit count changes, for example when a countdown drops from 10 days to 9.
                if(dayCharacters0 == null) {
                    dayCharacters0 = new int[len];
                    dayCharacters1 = new int[len];
                }
                
                if(whichArray == 0) {
                    if(dayCharacters0.length != len) {
                        dayCharacters0 = new int[len];
                    }
                    d = dayCharacters0;
                } else {
                    if(dayCharacters1.length != len) {
                        dayCharacters1 = new int[len];
                    }
                    d = dayCharacters1;
                }
                
                whichArray = (whichArray+1) & 0x1;
                
                
                // Fills from the last position back, so 123 days becomes {49, 50, 51}.
                for(int i = len-1; i >= 0; i--) {
                    d[i] = 48 + (days % 10);
                    days /= 10;
                }
            }
            
            p.setSubscriptionID(id);
            p.setSourceID(sourceID);
            p.setArgument(arg);
            p.setData(d);
        }
    }


    public CountSource(SourceDaemon2 sourceDaemon) throws IOException {
        super(sourceDaemon);
    }


    /**
     * Because start() is overridden without calling super.start(), no separate thread is started.
     * Instead, this object is handed to a SchedulerProcess with two 60,000 ms values on the
     * display controller's process scheduler.
     */
    @Override
    public void start() {
        makeSourceDaemonConnection();

        SchedulerProcess schedulerProcess = new SchedulerProcess(60*1000, 60*1000, true, this, "Countdown Data Source");
        DisplayController.processScheduler.addProcess(schedulerProcess);
    }


    /**
     * Each setFields must come directly before its sendData because all subscriptions share
     * textPacket. Holding the subscriptions lock keeps the list from changing during the loop.
     */
    public void run() {
        synchronized(subscriptions) {
            if(subscriptions.size() > 0) {
                for(Subscription subscription: subscriptions) {
                    subscription.setFields(textPacket);
                    // Send the data out
                    sendData(textPacket);
                }
            }
        }
    }


    @Override
    protected boolean sendAllData() {
        // Returns false because nothing is sent here; packets go out from run() and when a
        // subscription is added.
        return false;
    }
    
    


    /**
     * Retrieve a recently gathered DataPacket of the given sourceID and argument,
     * and all the associated information.
     */
    public synchronized EventsPacket getDataPacket(Argument arg) {
        // Returns the same shared packet for any argument; its contents are whatever the last
        // setFields wrote.
        return textPacket;
    }


    /**
     * Send information about data sources & arguments, called when the daemon connects.
     */
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h) {
        h.textSourceInformationPacket(INFO_PACKET1);
        h.textSourceInformationPacket(INFO_PACKET2);
        h.textSourceInformationPacket(INFO_PACKET3);
        h.textSourceInformationPacket(INFO_PACKET4);
        h.textSourceInformationPacket(INFO_PACKET5);
    }

    /**
     * Send information about data sources & arguments, called when the daemon connects.
     */
    public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol p) throws IOException {
        p.send(INFO_PACKET1);
        p.send(INFO_PACKET2);
        p.send(INFO_PACKET3);
        p.send(INFO_PACKET4);
        p.send(INFO_PACKET5);
    }


    /**
     * Send information about data sources & arguments, called when the driver connects.
     */
    public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol p) throws IOException {
    }


    public void subscriptionPacket(EventsFilterPacket p) {
        // I am a text source, I think it's safe to ignore this.
    }

    public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
        // The three arrays are parallel, with index i of each describing one request; entries for
        // other source IDs are skipped.
        int id[] = p.getSubscriptionIDs();
        String sourceID[] = p.getSourceIDs();
        String arg[] = p.getArguments();
        
        for(int i = 0; i < id.length; i++) {
            if(SOURCE_ID1.equals(sourceID[i]) || 
               SOURCE_ID2.equals(sourceID[i]) || 
               SOURCE_ID3.equals(sourceID[i]) ||
               SOURCE_ID4.equals(sourceID[i]) ||
               SOURCE_ID5.equals(sourceID[i])) {
                try {
                    // If the Subscription constructor throws, the add never happens, so a rejected
                    // argument leaves no entry behind.
                    final Subscription s;
                    synchronized(subscriptions) {
                        subscriptions.add(s = new Subscription(id[i], sourceID[i], arg[i]));
                    }
                    // Send the current value right away instead of waiting for the next scheduled run.
                    s.setFields(textPacket);
                    sendData(textPacket);
                } catch(IllegalArgumentException ex) {
                    // A rejected argument is reported with its source ID, the argument and the
                    // exception text, reusing one invalidArgument packet.
                    invalidArgument.setSourceID(sourceID[i]);
                    invalidArgument.setArgument(arg[i]);
                    invalidArgument.setReason(ex.toString());
                    send(invalidArgument);
                }
            }
        }
    }

    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
        synchronized(subscriptions) {
            // Walks the list backwards so that removing an entry does not shift the unvisited
            // ones, which lets every entry with the cancelled ID go in one pass.
            for(int i = subscriptions.size() - 1; i >= 0; i--) {
                Subscription s = subscriptions.get(i);
                if(s.id == p.getSubscriptionID()) {
                    subscriptions.remove(i);
                }
            }
        }
    }

	@Override
	public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
	}
}
