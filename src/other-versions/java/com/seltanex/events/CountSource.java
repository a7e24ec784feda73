/*
 * Serves five text data sources that count days, hours or minutes toward or since a date given in
 * each subscription's argument. A subscription packet parses each matching argument into a
 * Subscription holding a target time, then sends its first value at once. After start hands this
 * object to the process scheduler, run recomputes and re-sends every subscription. Every send goes
 * through one shared textPacket, which Subscription.setFields fills with the subscriber's ID,
 * source, argument and digit characters just before sendData. The subscriptions list is guarded by
 * its own monitor.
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
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.SchedulerProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class CountSource extends DataSource {

  public static final String SOURCE_ID1 = "DaysUntil";
  public static final String SOURCE_ID2 = "DaysSince";
  public static final String SOURCE_ID3 = "CountdownDays";
  public static final String SOURCE_ID4 = "CountdownHours";
  public static final String SOURCE_ID5 = "CountdownMinutes";
  
  
  /**
   * One packet is reused for every send, so its initial values are only seen through getDataPacket
   * before any subscription exists.
   */
  private EventsTextDataPacket textPacket = new EventsTextDataPacket(SOURCE_ID1, -1, "0");
  private final EventsTextSourceInformationPacket INFO_PACKET1 = new EventsTextSourceInformationPacket(SOURCE_ID1, 
                 TR.get("Counts down the number of days until a specified date. The date to count down to must be entered in the parameters as \"DATE=MM/DD/YYYY\"."), 
                 1, 5, false, this);
  private final EventsTextSourceInformationPacket INFO_PACKET2 = new EventsTextSourceInformationPacket(SOURCE_ID2, 
                 TR.get("Counts down the number of days since a specified date. The date to count from must be entered in the parameters as \"DATE=MM/DD/YYYY\"."),
                 1, 5, false, this);
  private final EventsTextSourceInformationPacket INFO_PACKET3 = new EventsTextSourceInformationPacket(SOURCE_ID3, 
                 TR.get("Gives the number of full days until a specified time. This data source is meant to be used in conjunction with \"CountdownHours\" and \"CountdownMinutes\", to produce an output like \"4 days 13 hours 3 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:hh:mm\" where the first MM are the two digits of the month and the second mm is the two digits of the minute. The time must be entered in 24-hour format"),
                 1, 2, false, this);
  private final EventsTextSourceInformationPacket INFO_PACKET4 = new EventsTextSourceInformationPacket(SOURCE_ID4, 
                 TR.get("Gives the number of hours, within 24, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\", to produce an output like \"4 days 13 hours\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"),
                 1, 2, false, this);
  private final EventsTextSourceInformationPacket INFO_PACKET5 = new EventsTextSourceInformationPacket(SOURCE_ID5, 
                 TR.get("Gives the number of minutes, within 60, until a specified time. This data source is meant to be used in conjunction with \"DaysUntil\" and \"HoursUntil\", to produce an output like \"4 days 13 hours 22 minutes\". The date & time must be entered in the parameters as \"DATE=MM/DD/YYYY:HH:MM\" where the first MM are the two digits of the month and the second MM is the two digits of the minute. The time must be entered in 24-hour format"),
                 1, 2, false, this);
  
  /**
   * Also reused: each rejected argument overwrites its source, argument and reason before sending.
   */
  private EventsInvalidArgumentPacket invalidArgument=new EventsInvalidArgumentPacket();

  private ArrayList<Subscription> subscriptions=new ArrayList<Subscription>();
  
  public CountSource(SourceDaemon2 sourceDaemon) throws IOException {
    super(sourceDaemon);
  }

  public void start(){
    makeSourceDaemonConnection();

    SchedulerProcess schedulerProcess = new SchedulerProcess(60000, 60000, true, this, "Countdown Data Source");
    DisplayController.processScheduler.addProcess(schedulerProcess);
  }
  
  /**
   * Holding the subscriptions lock keeps additions and cancellations out while each subscription
   * refills and sends the shared packet.
   */
  public void run() {
    synchronized(subscriptions) {
      if(subscriptions.size()>0) {
        for(Subscription subscription:subscriptions){
          subscription.setFields(textPacket);
          sendData(textPacket);
        }
      }
    }
  }

  /**
   * This source does not send all of its data at once.
   * 
   * @return false
   */
  protected boolean sendAllData () { return false; }
  
  
  /**
   * Ignores arg and returns the shared packet, holding whatever the last setFields call wrote.
   */
  public synchronized EventsPacket getDataPacket(Argument arg) {
    return textPacket;
  }

  @Override
  public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h) {
    h.textSourceInformationPacket(INFO_PACKET1);
    h.textSourceInformationPacket(INFO_PACKET2);
    h.textSourceInformationPacket(INFO_PACKET3);
    h.textSourceInformationPacket(INFO_PACKET4);
    h.textSourceInformationPacket(INFO_PACKET5);
  }

  public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol p) throws IOException {
    p.send(INFO_PACKET1);
    p.send(INFO_PACKET2);
    p.send(INFO_PACKET3);
    p.send(INFO_PACKET4);
    p.send(INFO_PACKET5);
  }

  public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol p) throws IOException {
  }

  public void subscriptionPacket( EventsFilterPacket p ){
  }
  
  /**
   * The three arrays are read in parallel by index; entries for other source IDs are skipped.
   */
  public void subscriptionPacket( EventsDataSourceSubscriptionPacket p ) {
    int[] ids=p.getSubscriptionIDs();
    String[] sources=p.getSourceIDs();
    String[] args=p.getArguments();
    
    for(int i=0; i<ids.length; ++i) {
			if(SOURCE_ID1.equals(sources[i]) || SOURCE_ID2.equals(sources[i]) ||
			  SOURCE_ID3.equals(sources[i]) || SOURCE_ID4.equals(sources[i]) || SOURCE_ID5.equals(sources[i])) {
        
        try {
          Subscription s;
          synchronized(subscriptions) {
            // If the Subscription constructor throws, add never runs, so a bad argument leaves no
            // subscription behind.
            subscriptions.add(s=new Subscription(ids[i], sources[i], args[i]));
          }
          
          s.setFields(textPacket);
          sendData(textPacket);
        } catch(IllegalArgumentException ex) {
          // If we can't parse the arguments then complain to the device daemon.
          invalidArgument.setSourceID(sources[i]);
          invalidArgument.setArgument(args[i]);
          invalidArgument.setReason( ex.toString() );
          send(invalidArgument);
        }
      }
    }
  }
  
  public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
    synchronized(subscriptions) {
      for(int i=0; i<subscriptions.size(); ++i) {
        Subscription s=subscriptions.get(i);
        
        // Matches on subscription ID alone, whatever the source.
        if(s.id==p.getSubscriptionID()) {
          subscriptions.remove(i);
        }
      }
    }
  }

  private class Subscription {
    public int id;
    public String sourceID;
    public String arg;
    /**
     * Target moment in epoch milliseconds; setFields compares it with the current clock on each
     * call.
     */
    public long time;
    Calendar calendar;
    
    int[] dayCharacters0 = null;
    int[] dayCharacters1 = null;
    int[] hourCharacters0 = null;
    int[] hourCharacters1 = null;
    int[] minuteCharacters0 = null;
    int[] minuteCharacters1 = null;
    /**
     * Flips between 0 and 1 on each setFields call, so consecutive packets get their digits in
     * different arrays.
     */
    private int whichArray = 0;
       
    public Subscription (int id, String sourceID, String arg){
		  
      this.id = id;
	  this.sourceID = sourceID;
	  this.arg = arg;
	  
      // set below replaces only year through minute, so the seconds and milliseconds of this
      // instant stay in time.
      calendar = Calendar.getInstance();
                 
	  int year = 1;
	  int month = 1;
	  int day = 1;
	  int hour = 0;
	  int minute = 0;
	  
      int start = 0;
      int end = 0;
      try {
        // With no '=' indexOf gives -1, so the month starts at index 0; the month ends at the
        // first '/' or, failing that, '-'.
        start=arg.indexOf('=')+1;
	    end=arg.indexOf('/');
	    if(end==-1)
	      end=arg.indexOf('-');
        if(end==-1)
          throw new IllegalArgumentException("No parsable date found.");
	    month=Integer.parseInt(arg.substring(start, end));
                         
        start=end+1;
        end=arg.indexOf('/', start);
        if(end==-1)
          end=arg.indexOf('-', start);
        if(end==-1)
          throw new IllegalArgumentException("No parsable date found.");
          
        day=Integer.parseInt(arg.substring(start, end));
                         
        start=end+1;
		// The year runs to the next ':' or to the end of the argument.
		end=arg.indexOf(':', start);
		if(end==-1)
		  end=arg.length();
        year=Integer.parseInt(arg.substring(start, end));
                          
        start=end+1;
        // The time part is optional: hour and minute stay 0 unless two colon-separated values
        // follow the year, so a single trailing value is ignored.
        if(start<arg.length())
          {
          end=arg.indexOf(':', start);
        	if(end != -1)
        	  {
        	  hour=Integer.parseInt(arg.substring(start, end));

	          start=end+1;
	          end=arg.length();
	          minute=Integer.parseInt(arg.substring(start, end));
        	  }
          }

        // Calendar months count from 0, hence month-1.
        calendar.set(year, month-1, day, hour, minute);
        time = calendar.getTimeInMillis();
      } catch(NumberFormatException ex) {
        // Bad numbers are reported the same way as missing separators, which the caller turns into
        // an invalid-argument packet.
        throw new IllegalArgumentException("No parsable date found.");
      }
    }
    public void setFields(EventsTextDataPacket p){
      int days = 0;
      int countHours = 0;
      int countMinutes = 0;
      long now = System.currentTimeMillis();
      long diff = time - now;
      int[] d;
      if("DaysSince".equals(sourceID)){
        diff = now - time;
        // Whole elapsed days, rounded down and never below 0.
        days = Math.max(0,(int)(diff / 86400000L));
      }
      else{
        // CountdownDays counts full days after rounding up to the whole minute, as the hours and
        // minutes do; the other sources round a partial day up.
        if("CountdownDays".equals(sourceID))
        	days = (int)((diff + 59999L)/86400000L);
        else
        	days = (int)((diff + 86399999L) / 86400000L);
        // For 25 hours left (90,000,000 ms), DaysUntil gives 2, CountdownDays gives 1, hours
        // 90,059,999/3,600,000 = 25 mod 24 = 1, and minutes 1500 mod 60 = 0.
        countHours =  (int)(((diff + 59999L)  / 3600000L)%24L);
        countMinutes = (int)(((diff + 59999L) / 60000L)%60);
				// Once the target has passed, every countdown field shows zero.
				if(diff < 0){
					countMinutes = 0;
					countHours = 0;
					days = 0;
				}
      }
      
      if ("CountdownMinutes".equals(sourceID)){
    	if(minuteCharacters0 == null){
        minuteCharacters0 = new int[2];
        minuteCharacters1 = new int[2];
    	}
        
        if(whichArray == 0) {
          d=minuteCharacters0;
        } else {
          d=minuteCharacters1;
        }
        ++whichArray;
        whichArray=whichArray&1;
        
        // Minutes and hours are already reduced below 60 or 24, so two zero-padded digits suffice;
        // 7 becomes '0','7'.
        for(int i=1; i>=0; --i) {
          d[i] = '0'+(countMinutes%10);
          countMinutes = countMinutes/10;
        }
      }
      else if("CountdownHours".equals(sourceID)){
    	if(hourCharacters0 == null){
        hourCharacters0 = new int[2];
        hourCharacters1 = new int[2];
    	}
        
        if(whichArray == 0) {
          d=hourCharacters0;
        } else {
          d=hourCharacters1;
        }
        ++whichArray;
        whichArray=whichArray&1;
    	  
        for(int i=1; i>=0; --i) {
          d[i] = '0'+(countHours%10);
          countHours = countHours/10;
        }
      }
      else{
      	// len is the decimal digit count of days, from 1 up to 6, so days 0 gives the single
      	// character '0'.
      	int len = 1;
      	if(days > 99999){
      		len = 6;
      	}
      	else if(days > 9999){
      		len = 5;
      	}
      	else if(days > 999){
      		len = 4;
      	}
      	else if(days > 99){
      		len = 3;
      	}
      	else if(days > 9){
      		len = 2;
      	}
      
    		// The first call allocates both arrays; later calls reallocate only the array in use,
    		// and only when the digit count changes.
    		if(dayCharacters0 == null){
          dayCharacters0 = new int[len];
          dayCharacters1 = new int[len];
    		}
    		
        if(whichArray == 0) {
        	if (dayCharacters0.length!=len){
        		dayCharacters0 = new int[len];
        	}
          d=dayCharacters0;
        } else {
        	if (dayCharacters1.length!=len){
        		dayCharacters1 = new int[len];
        	}
          d=dayCharacters1;
        }
        ++whichArray;
        whichArray=whichArray&1;
        
        for(int i=len-1; i>=0; --i) {
          d[i] = '0'+(days%10);
          days = days/10;
        }
      } 
      
      // Each of the three branches above assigns d, so the packet always receives a filled digit
      // array.
      p.setSubscriptionID(id);
      p.setSourceID(sourceID);
      p.setArgument(arg);
      p.setData(d);
    }
  }
}
