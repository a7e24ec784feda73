package com.seltanex.info;

import com.seltanex.display.DisplayController;
import com.seltanex.protocols.connectionless.ConnectionlessProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * A Scheduler for delaying data sent off the unit.  It queues up any pieces of
 * data that are set for later sending, and then sends them off once their
 * sending deadline has passed, together with other data whose deadlines are close.
 */
public final class UnitDataTransmissionScheduler {
	private static final String LOG_ID = "DataTransmissionScheduler";
	
	/**
	 * The list of data that is queued to be sent off afterwards.  The first datum in the sorted
	 * tree will be the next datum to be sent.
	 */
	private final static TreeSet<UnitDatum> queuedData = new TreeSet<UnitDatum>();
	/**
	 * Used only for wait and notify to wake the sender thread; the queue itself is guarded by
	 * synchronizing on queuedData.
	 */
	public final static Object queueLock = new Object();

	/**
	 * Whenever we send out queued data, all datum ready to be sent at the same time will be
	 * aggregated into the same update, so they all get sent off in the same update message.
	 * This variable is set as a constant here to control that window.
	 */
	private static final long DATA_AGGREGATION_WINDOW = 30 * 1000000000L;

	/**
	 * Set to true when debugging info for the scheduler is needed.
	 */
	public volatile static boolean debug = false;
	
	public static void start()
	{
		new Thread(new DataSender(),"Unit->Server Data Scheduler Loop").start();
	}
	
	public static void queueDataForSending(UnitDatum datum)
	{
		try
		{
			long window = datum.getSendingWindow();
			boolean wakeUpSendingThread = false;
			
			synchronized (queuedData)
			{
				if(window == 0)
				{
					if(debug)
						Log.info(LOG_ID, "queued for immediate sending.");
					
					datum.sendingDeadline = datum.creationTime;
					queuedData.add(datum);
					wakeUpSendingThread = true;
				}
				else
				{
					boolean added = false;

					// Remember when the next message is set to be sent so we can accurately determine
					//	if we should bother waking up the thread.
					UnitDatum first = queuedData.isEmpty() ? null : queuedData.first();
					// With an empty queue the "earliest" deadline is pushed far into the future,
					// so any new datum causes a wakeup.
					long earliest = first != null ? first.sendingDeadline : System.nanoTime() + (Long.MAX_VALUE / 2);

					// Iterates over a copy because the loop removes from and adds to queuedData.
					// The new datum inherits its base time from the existing same-type entry, so
					// replacements do not push the send back.
					for(UnitDatum d : new ArrayList<UnitDatum>(queuedData))
					{
						if(d.dateTypeID == datum.dateTypeID)
						{
							if(added)
								queuedData.remove(datum);
							
							if(d.isReplaceable(datum))
							{
								if(debug)
									Log.info(LOG_ID, "Replacing %s with %s", d, datum);
								
								datum.replacing(d);
								datum.sendingDeadlineBaseTime = d.sendingDeadlineBaseTime;
								window = datum.getSendingWindow();
								// Sets the deadline before add() so that the datum is sorted by
								// its final deadline.
								datum.sendingDeadline = d.sendingDeadlineBaseTime + window;
								
								// remove old entry without disturbing new entry
								queuedData.remove(d);
							}
							else
							{
								if ( debug )
									Log.info(LOG_ID, "Found other data of the same type, but it is not replaceable.");
								
								datum.sendingDeadlineBaseTime = d.sendingDeadlineBaseTime;
								// A non-replaceable datum is sent right after the older one: an
								// equal deadline would count as the same entry and add() would drop it.
								datum.sendingDeadline = d.sendingDeadline + 1;
							}
							
							queuedData.add(datum);
							added = true;
						}
					}
					
					if(!added)
					{
						datum.sendingDeadline = datum.sendingDeadlineBaseTime + window;
						queuedData.add(datum);
					}
					
					long now = System.nanoTime();
					// The deadlines are compared relative to now so that nanoTime wraparound is
					// handled correctly.
					if ( datum.sendingDeadline - now < earliest - now )
						wakeUpSendingThread = true;
				}
			}

			if ( wakeUpSendingThread )
				synchronized ( queueLock ) {
					queueLock.notifyAll(); // wake up and get back to work sending unit data
				}
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	private static long calculateSleepTime()
	{
		long sleep_time = 60000;
		
		synchronized ( queuedData )
		{
			for ( UnitDatum d : queuedData )
			{
				// Milliseconds until the datum is due, with a floor of 1, because wait(0) would
				// block until notified. With an empty queue the wait is 60 s.
				long delay = (d.sendingDeadline - System.nanoTime()) / 1000000; 
				if ( delay < sleep_time )
					sleep_time = Math.max(delay, 1);
			}
		}
	
		return sleep_time;
	}
	
	private final static class DataSender implements Runnable
	{	
		@Override
		public void run()
		{
			ArrayList<UnitDatum> data_to_send = new ArrayList<UnitDatum>();
			final HashMap<String, String> variables_to_send = new HashMap<String, String>();
			
			if(debug)
				Log.info(LOG_ID, "Sending thread running.");
			
			while ( true )
			try
			{
				synchronized(queueLock)
				{
					queueLock.wait(calculateSleepTime());
				}
				
				final long now = System.nanoTime();
				boolean send_data = false;
				
				UnitDatum first = null;
				synchronized ( queuedData )
				{
					if (!queuedData.isEmpty())
						first = queuedData.first();
				}
				
				if ( first != null && first.sendingDeadline - now < 0 )
					send_data = true;
				else 
					if(debug)
						Log.info(LOG_ID, "earliest datum's sending deadline is %fs away", first != null ? (first.sendingDeadline - now)/1000000000.0 : Double.NaN);
				
				if(send_data) 
				{
					if (debug) Log.info(LOG_ID, "There is data to send.");
					data_to_send.clear();
					
					synchronized(queuedData)
					{
						for(final UnitDatum d : queuedData)
						{
							// Sends every datum due within the next 30 s together with the overdue
							// one, so that nearby updates go out in one message.
							if(d.sendingDeadline - now < DATA_AGGREGATION_WINDOW)
							{
								data_to_send.add(d);
							}
						}
											
						// Remove from outstanding data list
						queuedData.removeAll(data_to_send);
					}
					
					sendData(data_to_send, variables_to_send);
				}
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	
	private final static void sendData(ArrayList<UnitDatum> data_to_send, HashMap<String, String> variables_to_send)
	{
		variables_to_send.clear();
		
		// Send each of the data out.
		for(UnitDatum d : data_to_send)
		{
			if(d.isConfigVariable())
			{
				variables_to_send.put(d.getConfigurationID(), d.getConfigurationValue());
				continue;
			}
			
			// Packet-based data is sent over every connectionless protocol. A failure on one
			// protocol is logged and does not stop the others.
			for(ConnectionlessProtocol p : DisplayController.dc.server.connectionlessProtocols)
			{
				try
				{
					d.send(p.highPriorityInfoProtocol, p.highPriorityDisplayDriverProtocol[0], p.highPriorityLibrarianProtocol, p.highPrioritySchedulerProtocol[0], p.highPrioritySourceProtocol);
				}
				catch(Exception | Error ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		}
		
		if (debug) Log.info(LOG_ID, "Sending %s", variables_to_send);
		
		if (variables_to_send.size() == 0) {
			Log.info(LOG_ID, "We have no variables to send for data %s", data_to_send);
		}
		
		if(!variables_to_send.isEmpty())
		{
			try
			{
				// Packet sending is suspended around the variable broadcast and always resumed in
				// finally.
				DisplayController.dc.server.suspendAllPacketSending();
				InformationDaemon.sendConfigurationVariablesToListeners(variables_to_send);
			}
			finally
			{
				DisplayController.dc.server.resumeAllPacketSending();
			}
		}
	}
	
	
	/**
	 * Immediately sends all queued data.
	 */
	public static void sendAllDataNow()
	{
		synchronized(queuedData)
		{
			// Sends without removing anything from the queue, so each datum is sent again when its
			// deadline passes.
			sendData(new ArrayList<UnitDatum>(queuedData), new HashMap<String, String>());
		}
	}
}
