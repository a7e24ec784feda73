/*
 * Publishes the clock and calendar as text values under eight source IDs. start opens the daemon
 * connection, creates the shared Calendar and registers this object with the display controller's
 * process scheduler. Each run refreshes the 12- and 24-hour time. On the first run, and whenever
 * the minute reads 1, it also refreshes the day, month, years and weekday names. Subscription
 * packets store subscriber IDs and send current values at once, and cancellations clear them. The
 * reused text packets and the arguments list are shared between run and the packet handlers, and
 * every access to the list is guarded by synchronizing on it.
 */
package com.seltanex.events;

import com.seltanex.display.DisplayController;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.SchedulerProcess;
import com.seltanex.util.TimeUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TimeSource extends DataSource
{
	
	public static final String SOURCE_ID1="Time";
	public static final String SOURCE_ID2="Time24";
	public static final String SOURCE_ID3="Day";
	public static final String SOURCE_ID4="Month";
	public static final String SOURCE_ID5="Year2";
	public static final String SOURCE_ID6="Year4";
	public static final String SOURCE_ID7="Weekday";
	public static final String SOURCE_ID8="Wkdy";
	
	/**
	 * Each packet is reused for every send, and a subscription ID of -1 means nobody is
	 * subscribed, so run skips it; the text stays empty until the first run fills it.
	 */
	private final EventsTextDataPacket textPacket1=new EventsTextDataPacket(SOURCE_ID1,-1,"");
	private final EventsTextDataPacket textPacket2=new EventsTextDataPacket(SOURCE_ID2,-1,"");
	private final EventsTextDataPacket textPacket3=new EventsTextDataPacket(SOURCE_ID3,-1,"");
	private final EventsTextDataPacket textPacket4=new EventsTextDataPacket(SOURCE_ID4,-1,"");
	private final EventsTextDataPacket textPacket5=new EventsTextDataPacket(SOURCE_ID5,-1,"");
	private final EventsTextDataPacket textPacket6=new EventsTextDataPacket(SOURCE_ID6,-1,"");
	private final EventsTextDataPacket textPacket7=new EventsTextDataPacket(SOURCE_ID7,-1,"");
	private final EventsTextDataPacket textPacket8=new EventsTextDataPacket(SOURCE_ID8,-1,"");
	
	/**
	 * Only the two weekday descriptions pass true in the boolean slot, and they are the only ones
	 * that describe a language option.
	 */
	private final EventsTextSourceInformationPacket INFO_PACKET1=new EventsTextSourceInformationPacket(SOURCE_ID1,"The Time in 12-hour format",4,5,false,this);
	private final EventsTextSourceInformationPacket INFO_PACKET2=new EventsTextSourceInformationPacket(SOURCE_ID2,"The Time in 24-hour format",5,5,false,this);
	private final EventsTextSourceInformationPacket INFO_PACKET3=new EventsTextSourceInformationPacket(SOURCE_ID3,"The numerical day of the current month",1,2,false,this);
	private final EventsTextSourceInformationPacket INFO_PACKET4=new EventsTextSourceInformationPacket(SOURCE_ID4,"The numerical month of the current year",1,2,false,this);
	private final EventsTextSourceInformationPacket INFO_PACKET5=new EventsTextSourceInformationPacket(SOURCE_ID5,"The current year displayed with two (2) digits",2,2,false,this);
	private final EventsTextSourceInformationPacket INFO_PACKET6=new EventsTextSourceInformationPacket(SOURCE_ID6,"The current year displayed with four (4) digits",4,4,false,this);
	private final EventsTextSourceInformationPacket INFO_PACKET7=new EventsTextSourceInformationPacket(SOURCE_ID7,"The full day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.",1,10,true,this);
	private final EventsTextSourceInformationPacket INFO_PACKET8=new EventsTextSourceInformationPacket(SOURCE_ID8,"The abbreviated day of the week. Use the option language=english, language=spanish, language=french, etc. to choose the language.",3,3,true,this);
	
	/**
	 * Holds a Calendar.DAY_OF_WEEK value from 1 (Sunday) to 7, used directly as an index into
	 * WEEKDAYS and WKDYS; before the first full refresh it is 0, which selects their empty entry.
	 */
	private int dayOfTheWeek=0;
	
	public TimeSource(SourceDaemon2 sourceDaemon)
	{
		super(sourceDaemon);
	}

	@Override
	public void start()
	{
		makeSourceDaemonConnection();
		
		// run reads this field without a null check, so run before start throws, and the catch
		// block in run only prints it.
		calendar=Calendar.getInstance();
		
		SchedulerProcess schedulerProcess=new SchedulerProcess(60*1000,60*1000,true,this,"Time Data Source");
		
		// Without a process scheduler nothing registers this source, and the time values never
		// refresh after subscription.
		if(DisplayController.processScheduler!=null)
			DisplayController.processScheduler.addProcess(schedulerProcess);
	}
	
	/**
	 * Forces the full date and weekday refresh on the first run instead of waiting for minute 1.
	 */
	boolean haventInitialized=true;
	
	Calendar calendar;
	
	/**
	 * Two buffers per format, chosen by alternateIndex, are handed to the TimeUtilities
	 * formatters, so consecutive runs write into different buffers.
	 */
	int[][] data24=new int[2][5];
	int[][][] data12=new int[2][2][];
	
	int alternateIndex=0;
	
	@Override
	public void run()
	{
		try
		{
			Calendar c=calendar;
			
			c.setTimeInMillis(System.currentTimeMillis());
			textPacket1.setData(TimeUtilities.formatTimeUSStandard(data12[alternateIndex],c.get(Calendar.HOUR),c.get(Calendar.MINUTE)));
			if(textPacket1.getSubscriptionID()!=-1)
				sendData(textPacket1);
			
			textPacket2.setData(TimeUtilities.formatTime(data24[alternateIndex],c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE)));
			if(textPacket2.getSubscriptionID()!=-1)
				sendData(textPacket2);
			
			// Masking with 1 flips the index 0, 1, 0, 1 on successive runs.
			alternateIndex=(alternateIndex+1)&1;
			
			// The date values change only at midnight, so refreshing once an hour is enough; a day
			// change at 00:00 reaches subscribers on the run that sees minute 1.
			if(c.get(Calendar.MINUTE)==1 || haventInitialized)
			{
				haventInitialized=false;
				
				//Day, Month, Year2, Year4
				
				textPacket3.setData(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
				textPacket4.setData(Integer.toString(c.get(Calendar.MONTH)+1));
				
				// Keeps only the last two digits and pads one-digit results, so a year ending in
				// 07 gives 7 and is sent as "07".
				final int year=c.get(Calendar.YEAR)%100;
				if(year<10)
					textPacket5.setData("0"+year);
				else
					textPacket5.setData(Integer.toString(year));
				
				textPacket6.setData(Integer.toString(c.get(Calendar.YEAR)));
				
				if(textPacket3.getSubscriptionID()!=-1)
					sendData(textPacket3);
				
				if(textPacket4.getSubscriptionID()!=-1)
					sendData(textPacket4);
				
				if(textPacket5.getSubscriptionID()!=-1)
					sendData(textPacket5);
				
				if(textPacket6.getSubscriptionID()!=-1)
					sendData(textPacket6);
				
				// Updated before the weekday loop below because getDataPacket reads this field to
				// pick the name.
				dayOfTheWeek=c.get(Calendar.DAY_OF_WEEK);
				
				// Each weekday subscriber has its own stored Argument carrying its language, so
				// each is rebuilt and sent separately; the lock keeps the subscription and
				// cancellation handlers from changing the list during the walk.
				synchronized(arguments)
				{
					for(int i=0;i<arguments.size();i++)
					{
						Argument arg=arguments.get(i);
						
						if(SOURCE_ID7.equals(arg.sourceID))
							send(getDataPacket(arg));
						if(SOURCE_ID8.equals(arg.sourceID))
							send(getDataPacket(arg));
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure ends only this run; the stack trace is printed and nothing is rethrown
			// to the scheduler.
			ex.printStackTrace();
		}
	}
	
	@Override
	protected boolean sendAllData()
	{
		return false;
	}
	
	@Override
	public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h)
	{
		// Describes all eight source IDs to the local daemon in the same order as the constants.
		h.textSourceInformationPacket(INFO_PACKET1);
		h.textSourceInformationPacket(INFO_PACKET2);
		h.textSourceInformationPacket(INFO_PACKET3);
		h.textSourceInformationPacket(INFO_PACKET4);
		h.textSourceInformationPacket(INFO_PACKET5);
		h.textSourceInformationPacket(INFO_PACKET6);
		h.textSourceInformationPacket(INFO_PACKET7);
		h.textSourceInformationPacket(INFO_PACKET8);
	}

	public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol p) throws IOException
	{
	}

	public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol p) throws IOException
	{
	}

	@Override
	public void subscriptionPacket(EventsFilterPacket p)
	{
	}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p)
	{
		// The three arrays are parallel: entry i of each belongs to the same requested source.
		final String[] ids=p.getSourceIDs();
		final String[] args=p.getArguments();
		final int[] subIDs=p.getSubscriptionIDs();
		for(int i=0;i<ids.length;i++)
		{
			// For the first six IDs one shared packet holds a single subscription ID, so a later
			// subscription replaces the earlier one; the current value is sent immediately rather
			// than waiting for the next run.
			if(SOURCE_ID1.equals(ids[i]))
			{
				textPacket1.setSubscriptionID(subIDs[i]);
				sendData(textPacket1);
			}
			else if(SOURCE_ID2.equals(ids[i]))
			{
				textPacket2.setSubscriptionID(subIDs[i]);
				sendData(textPacket2);
			}
			else if(SOURCE_ID3.equals(ids[i]))
			{
				textPacket3.setSubscriptionID(subIDs[i]);
				sendData(textPacket3);
			}
			else if(SOURCE_ID4.equals(ids[i]))
			{
				textPacket4.setSubscriptionID(subIDs[i]);
				sendData(textPacket4);
			}
			else if(SOURCE_ID5.equals(ids[i]))
			{
				textPacket5.setSubscriptionID(subIDs[i]);
				sendData(textPacket5);
			}
			else if(SOURCE_ID6.equals(ids[i]))
			{
				textPacket6.setSubscriptionID(subIDs[i]);
				sendData(textPacket6);
			}
			else if(SOURCE_ID7.equals(ids[i]))
			{
				// Weekday subscriptions are kept as Arguments because each may ask for a different
				// language; an entry matched by kindaEquals is removed before the new one is
				// appended, and if several match only the last index found is removed.
				final Argument arg=new Argument(ids[i],args[i],subIDs[i]);
				synchronized(arguments)
				{
					int index=-1;
					for(int j=0;j<arguments.size();j++)
					{
						if(arg.kindaEquals(arguments.get(j)))
						{
							index=j;
						}
					}
					if(index!=-1)
					{
						arguments.remove(index);
					}
					
					arguments.add(arg);
				}
				
				send(getDataPacket(arg));
			}
			else if(SOURCE_ID8.equals(ids[i]))
			{
				final Argument arg=new Argument(ids[i],args[i],subIDs[i]);
				synchronized(arguments)
				{
					int index=-1;
					for(int j=0;j<arguments.size();j++)
					{
						if(arg.kindaEquals(arguments.get(j)))
						{
							index=j;
						}
					}
					if(index!=-1)
					{
						arguments.remove(index);
					}
					
					arguments.add(arg);
				}
				
				send(getDataPacket(arg));
			}
		}
	}

	/**
	 * Reused scratch Argument whose three fields are overwritten on every cancellation so it can
	 * be compared with kindaEquals.
	 */
	Argument cancelArg=new Argument("","",-1);
	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p)
	{
		final String sourceID=cancelArg.sourceID=p.getSourceID();
		cancelArg.argument=p.getArgument();
		cancelArg.subscriptionID=p.getSubscriptionID();
		
		// Removal from the list runs for every source ID, but only the weekday IDs are ever stored
		// there; the other six are cancelled below by resetting their packet's subscription ID.
		synchronized(arguments)
		{
			int index=-1;
			for(int i=0;i<arguments.size();i++)
			{
				if(cancelArg.kindaEquals(arguments.get(i)))
				{
					index=i;
				}
			}
			if(index!=-1)
			{
				arguments.remove(index);
			}
		}
		
		if(SOURCE_ID1.equals(sourceID))
		{
			textPacket1.setSubscriptionID(-1);
		}
		else if(SOURCE_ID2.equals(sourceID))
		{
			textPacket2.setSubscriptionID(-1);
		}
		else if(SOURCE_ID3.equals(sourceID))
		{
			textPacket3.setSubscriptionID(-1);
		}
		else if(SOURCE_ID4.equals(sourceID))
		{
			textPacket4.setSubscriptionID(-1);
		}
		else if(SOURCE_ID5.equals(sourceID))
		{
			textPacket5.setSubscriptionID(-1);
		}
		else if(SOURCE_ID6.equals(sourceID))
		{
			textPacket6.setSubscriptionID(-1);
		}
	}
	
	/**
	 * Index 0 is empty so that Calendar.DAY_OF_WEEK values 1 to 7 index the names directly; only
	 * the english table is filled.
	 */
	private static final HashMap<String, String[]> WEEKDAYS=new HashMap<String, String[]>();
	static
	{
		WEEKDAYS.put("english",new String[]{"","Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"});
	}
	
	private static final HashMap<String, String[]> WKDYS=new HashMap<String, String[]>();
	static
	{
		WKDYS.put("english",new String[]{"","Sun","Mon","Tue","Wed","Thu","Fri","Sat"});
	}
	
	/**
	 * Returns the shared packet for the argument's source ID with the caller's subscription ID
	 * set, or null for an unknown ID; for the weekday IDs it also fills in the name for the
	 * requested language, falling back to english when the argument is empty or the language is
	 * not in the table.
	 */
	@Override
	public synchronized EventsPacket getDataPacket(Argument arg)
	{
		final String sourceID=arg.sourceID;
		final String argument=arg.argument;
		final int subscriptionID=arg.subscriptionID;
		
		if(SOURCE_ID1.equals(sourceID))
		{
			textPacket1.setSubscriptionID(subscriptionID);
			return textPacket1;
		}
		else if(SOURCE_ID2.equals(sourceID))
		{
			textPacket2.setSubscriptionID(subscriptionID);
			return textPacket2;
		}
		else if(SOURCE_ID3.equals(sourceID))
		{
			textPacket3.setSubscriptionID(subscriptionID);
			return textPacket3;
		}
		else if(SOURCE_ID4.equals(sourceID))
		{
			textPacket4.setSubscriptionID(subscriptionID);
			return textPacket4;
		}
		else if(SOURCE_ID5.equals(sourceID))
		{
			textPacket5.setSubscriptionID(subscriptionID);
			return textPacket5;
		}
		else if(SOURCE_ID6.equals(sourceID))
		{
			textPacket6.setSubscriptionID(subscriptionID);
			return textPacket6;
		}
		else if(SOURCE_ID7.equals(sourceID))
		{
			if(argument==null||"".equals(argument))
			{
				textPacket7.setData(WEEKDAYS.get("english")[dayOfTheWeek]);
			}
			else
			{
				//skip the "language=" prefix
				final String[] w=WEEKDAYS.get(argument.substring(9));
				if(w!=null)
				{
					textPacket7.setData(w[dayOfTheWeek]);
				}
				else
				{
					textPacket7.setData(WEEKDAYS.get("english")[dayOfTheWeek]);
				}
			}
			textPacket7.setSubscriptionID(subscriptionID);
			return textPacket7;
		}
		else if(SOURCE_ID8.equals(sourceID))
		{
			if(argument==null||"".equals(argument))
			{
				textPacket8.setData(WKDYS.get("english")[dayOfTheWeek]);
			}
			else
			{
				//skip the "language=" prefix
				final String[] d=WKDYS.get(argument.substring(9));
				if(d!=null)
				{
					textPacket8.setData(d[dayOfTheWeek]);
				}
				else
				{
					textPacket8.setData(WKDYS.get("english")[dayOfTheWeek]);
				}
			}
			textPacket8.setSubscriptionID(subscriptionID);
			return textPacket8;
		}
		
		return null;
	}

	/**
	 * Holds one Argument per weekday subscription; every read and change of this list is made
	 * while holding its own lock.
	 */
	private final ArrayList<Argument> arguments=new ArrayList<Argument>();
	
	@Override
	public String toString()
	{
		return "TimeSource";
	}

	/**
	 * Configuration commands are accepted and ignored.
	 */
	@Override
	public void sourceConfigurationCommand(
			EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket)
	{
		//does nothing
	}
}
