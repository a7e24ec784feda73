/*
 * Serves scheduler clients over the direct connection manager. start builds a fixed pool of
 * server-side SchedulerProtocol threads, each paired with its own SchedulerThread handler, then
 * listens for connections, which newConnection hands to a free pool thread or closes. A handler
 * joins the shared threads list when its connection opens and leaves it on close, and the
 * broadcast methods walk a snapshot of that list. Schedule packets are checked (for some kinds),
 * added to the Scheduler, recalculated, stored and then rebroadcast to every connected client.
 * displayChanged pushes message changes to subscribed clients, and each connection keeps a table
 * of titles so a repeated title travels as an index.
 */
package com.seltanex.scheduler;

import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the listener for incoming scheduler connections; all per-client packet handling lives in
 * the inner SchedulerThread.
 */
public final class SchedulerServer implements ConnectionListener
{
	public static final String LOG_ID = "SCHED_SRVR";
	
	private final Scheduler scheduler;
	public volatile boolean run = true;
	/**
	 * Holds only handlers whose connection is currently open. It is a Vector so that handlers
	 * adding and removing themselves on their own threads are synchronized.
	 */
	private final List<SchedulerThread> threads = new Vector<SchedulerServer.SchedulerThread>();
	private final DirectConnectionManager connectionManager;
	// Currently a fixed number that we only start up at the beginning.
	private final int THREAD_COUNT = 3;
	private ThreadPool threadPool;

    /**
     * Registers this server with the scheduler at once, but threadPool stays null until start, so
     * connections are only accepted after start has built the pool.
     */
    public SchedulerServer(String name, DirectConnectionManager cm, Scheduler scheduler ) throws IOException
    {
    	connectionManager = cm;
    	this.scheduler = scheduler;
    	
    	scheduler.setServer(this);
    }
    
    public void start()
    {
    	threadPool = new ThreadPool(THREAD_COUNT);
    	for (int i = 0; i < THREAD_COUNT; i++)
       	{
       		SchedulerThread t = new SchedulerThread();
       		// Each protocol runs in server mode and gets the shared challenge-response secret,
       		// with t as the handler that receives its packets.
       		SchedulerProtocol p = new SchedulerProtocol(connectionManager, connectionManager.challengeResponseSecret, /*server*/true, true, /*verbose*/false, t);
       		threadPool.setThread(i, p);
    		p.start();
       	}
       	try
   		{
       		// Listens unencrypted on port 40701 with no PEM file. A failure is only printed, so
       		// start still returns with the pool threads running but nothing accepting connections.
       		connectionManager.listen(this, /*port*/40701, /*encrypted*/false, /*pem file*/null);
   		}
      	catch (IOException ex)
		{
      		System.out.println("SchedulerServer.start: unable to listen on server port! " + ex);
		}
    }

    /**
     * Returns a fresh handler that belongs to no pool protocol; it joins the broadcast list only
     * once its connection opens.
     */
    public SchedulerThread getProtocolThread()
	{
		// This is just to create a protocol thread that provides a handler for the scheduler connection from the client.
		return new SchedulerThread();
    }
    
    @Override
    public void newConnection(ConnectionManagerConnection c)
    {
    	// Closes the connection right away when the pool has no free thread.
    	if (threadPool.availableThreadCount() <= 0)
    	{
    		c.close();
    		return;
    	}
    	try
		{
			// If assignment fails, the connection is closed so it is not left open without a
			// handler.
			threadPool.assignThread(c);
		}
    	catch (IOException ex)
		{
    		System.out.println("SchedulerServer.newConnection: Error! " + ex);
    		c.close();
		}
    }

    public Scheduler getScheduler()
    {
    	return scheduler;
    }
    
	public void sendToAll(Schedule s) throws IOException
	{
		// Iterates over an array copy so handlers that close and remove themselves mid-loop do not
		// disturb it, and rechecks connected because a handler may close after the copy is taken.
		// A failure on one client is caught and printed, so the remaining clients are still sent
		// the schedule.
		for(SchedulerThread t: threads.toArray(new SchedulerThread[0]))
		{
			if ( t.connected )
			{
				try
				{
					t.send(s);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Works the same way as the Schedule overload. It is used to rebroadcast cancellation,
	 * default-sequence and override packets as received.
	 */
	public void sendToAll(SchedulerPacket p) throws IOException
	{
    	for(SchedulerThread t: threads.toArray(new SchedulerThread[0]))
    	{
    		if ( t.connected )
    		{
    			try
    			{
    				t.send(p);
    			}
    			catch (Exception ex)
				{
    				ex.printStackTrace();
				}
    		}
    	}
	}
	
	/**
	 * A client is notified only if it asked for notifications and either the change is not
	 * frequent-related or it opted into those changes. For example, with frequentRelated true,
	 * flags becomes 1 and a client with notifyOnFrequentEventRelatedChanges false is skipped.
	 */
	public void displayChanged(Sequence newMessage, boolean frequentRelated)
	{
		Log.info(LOG_ID, "The message changed to "+newMessage);
		int flags = 0;
		// Flag bit 1 marks a change caused by a frequent event.
		if(frequentRelated) flags |= 1;
		for(SchedulerThread t: threads.toArray(new SchedulerThread[0]))
		{
			try {
				if ( t.connected && t.wantsDisplayNotifications && (!frequentRelated || t.notifyOnFrequentEventRelatedChanges) )
				{
					t.displayNotification(flags,newMessage.getTitle());
				}
			} catch(Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
		// Only changes that are not frequent-related are queued for unit data transmission, so the
		// flags queued here are always 0.
		if(!frequentRelated)
		{
			
			UnitDataTransmissionScheduler.queueDataForSending(new UnitDisplayingMessageDatum(newMessage, flags));
		}
	}
	
	/**
	 * One handler per pool protocol. It tracks its own connection state and notification
	 * preferences and answers every scheduler packet type.
	 */
	private final class SchedulerThread extends SchedulerPacketHandler
	{
		// Per instance state.
		private SchedulerProtocol protocol;
		
		public volatile boolean connected = false;
		
		public volatile boolean wantsDisplayNotifications;
		public volatile boolean notifyOnFrequentEventRelatedChanges;
		
		/**
		 * A ring of the 64 most recently sent titles. lastInternedMessageTitlePosition is -1 while
		 * the ring is empty, so the first new title lands in slot 0.
		 */
		String[] internedMessageTitles = new String[64];
		int lastInternedMessageTitlePosition = -1;
		
		public SchedulerThread()
		{
		}
		
		public void displayNotification(int flags,String title) throws IOException
		{
			// Clients speaking a protocol version below 11 never receive display notifications.
			if(protocol.getProtocolVersion() < 11) return;
			int intern_number = -1;
			boolean include_message = true;
			try {
				synchronized(internedMessageTitles)
				{
					// Scans every slot; a title already sent is referred to by its index and its
					// text is not sent again.
					for(int i=0;i<internedMessageTitles.length;i++)
					{
						if(internedMessageTitles[i]!=null && title.equals(internedMessageTitles[i]))
						{
							intern_number = i;
							include_message = false;
						}
					}
					if(intern_number==-1)
					{
						// Advances around the ring, overwriting the oldest slot. After 64 new
						// titles the position is 63, and the next title goes to (63+1)%64 = 0.
						lastInternedMessageTitlePosition = (lastInternedMessageTitlePosition+1)%internedMessageTitles.length;
						intern_number = lastInternedMessageTitlePosition;
						internedMessageTitles[intern_number] = title;
						include_message = true;
					}
				}
				// A null title tells the client to reuse the title it already holds for that
				// index.
				protocol.displayNotification(flags,intern_number,include_message ? title : null);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
				// If sending a newly stored title failed, its slot is cleared, so a later
				// notification sends the full title again instead of an index the client may not
				// know.
				if(include_message && intern_number!=-1) internedMessageTitles[intern_number]=null;
			}
		}
		
		@Override public void setProtocolHandler(SchedulerProtocol p)
		{
			protocol = p;
		}

		/**
		 * Joins the broadcast list and empties the title ring, because a newly connected client
		 * holds no cached titles.
		 */
		@Override public void schedulerConnectionOpened()
		{
			connected = true;
			threads.add(this);
			
			Arrays.fill(internedMessageTitles, null);
			lastInternedMessageTitlePosition = -1;
		}

		@Override public void schedulerConnectionClosed()
		{
			connected = false;
			threads.remove(this);
		}

		public void send(Schedule s)
		throws IOException
		{
			protocol.send(s);
		}
		
		public void send(SchedulerPacket p)
		throws IOException
		{
			protocol.send(p);
		}
		
		/**
		 * Refuses a schedule that fails isScheduleValid. Otherwise the schedule is added,
		 * recalculated, stored and broadcast. Because storing comes first, a store failure skips
		 * the broadcast. The sender is in threads too, so it also gets the broadcast.
		 */
		@Override public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
		{
			Schedule s = p.getSchedule();
			
			// Check if the schedule conflicts with an existing one
			// Check if the schedule is valid.
	    	if (!scheduler.isScheduleValid(s))
	    	{
    			try
    			{
    				protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
    			}
    			catch (IOException e)
    			{
    				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
    			}
    			return;
	    	}
	    	scheduler.addSchedule(s);
			scheduler.recalculate();
			try {
				scheduler.storeSchedules();
				sendToAll(s);
			} catch (IOException e) {
				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
			}
		}

		/**
		 * Unterminated singletons are added without the validity check that terminated ones get.
		 */
		@Override public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
		{
			Schedule s = p.getSchedule();
			scheduler.addSchedule(s);
			scheduler.recalculate();
			try {
				scheduler.storeSchedules();
				sendToAll(s);
			} catch (IOException e) {
				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
			}
		}

		/**
		 * Follows the same validate, refuse-or-add, store and broadcast path as terminated
		 * singletons.
		 */
		@Override public void recurrentPacket(SchedulerRecurrentPacket p)
		{
			Schedule s = p.getSchedule();

			if (!scheduler.isScheduleValid(s))
			{
				try
				{
					protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
				}
				catch (IOException e)
				{
					System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
				}
				return;
			}
			scheduler.addSchedule(s);
			scheduler.recalculate();
			try {
				scheduler.storeSchedules();
				sendToAll(s);
			} catch (IOException e) {
				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
			}
		}
		
		/**
		 * Takes the same path as recurrent packets, but also prints the stack trace when storing
		 * or broadcasting fails.
		 */
		@Override public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
		{
			Schedule s = p.getSchedule();

			if (!scheduler.isScheduleValid(s))
			{
				try
				{
					protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
				}
				catch (IOException e)
				{
					System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
				}
				return;
			}
			scheduler.addSchedule(s);
			scheduler.recalculate();
			try {
				scheduler.storeSchedules();
				sendToAll(s);
			} catch (IOException e) {
				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
				e.printStackTrace();
			}
		}
		
		/**
		 * Uses the same validity check and refusal message as the other validated schedule types.
		 */
		@Override public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
			Schedule s = p.getSchedule();
			// Check if the schedule conflicts with an existing one
			// Check if the schedule is valid.
	    	if (!scheduler.isScheduleValid(s))
	    	{
    			try
    			{
    				protocol.refuseSchedule("Schedule conflicts with an existing schedule", p);
    			}
    			catch (IOException e)
    			{
    				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
    			}
    			return;
	    	}

	    	scheduler.addSchedule(s);
			scheduler.recalculate();
			try {
				scheduler.storeSchedules();
				sendToAll(s);
			} catch (IOException e) {
				System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
			}
		}

		/**
		 * Like unterminated singletons, this path skips the validity check.
		 */
		@Override public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
			Schedule s = p.getSchedule();
			scheduler.addSchedule(s);
			scheduler.recalculate();
			try
			{
				scheduler.storeSchedules();
				sendToAll(s);
			}
			catch (IOException ex)
			{
				System.out.println("FIXME: handle when there's an error sending the packet ("+ex+")");
			}
		}

		/**
		 * The cancellation is applied through the schedule's own deployPayload on the scheduler
		 * rather than through addSchedule, and the original packet, not a schedule, is
		 * rebroadcast.
		 */
		@Override public void cancellationPacket(SchedulerCancellationPacket p)
		{
			Schedule s = p.getSchedule();
			s.deployPayload(scheduler);
			scheduler.recalculate();
			try {
				scheduler.storeSchedules();
				sendToAll(p);
			} catch (IOException ex) {
				System.out.println("FIXME: handle when there's an error sending the packet ("+ex+")");
				ex.printStackTrace();
			}
		}

		@Override public void informationRequestPacket(SchedulerInformationRequestPacket p)
		{
			try
			{
				// Answers only the requesting client with the full current list.
				Schedule[] schedules = scheduler.getSchedules();
				protocol.sendScheduleList(schedules);
			}
			catch (IOException ex)
			{
				System.out.println("FIXME: handle when there's an error sending the packet ("+ex+")");
			}
		}
		
		@Override public void informationPacket(SchedulerInformationPacket p) {}
		
		@Override public void sequencePacket(SchedulerSequencePacket p)
		{
			String title = p.getSequenceTitle();
			
			// On success the new default is stored and broadcast to all clients; on failure only
			// the requester gets a refusal.
			if (scheduler.setDefaultSequence(title))
			{
				scheduler.recalculate();
				try
				{
					scheduler.storeSchedules();
					sendToAll(p);
				}
				catch (IOException ex)
				{
					Log.warn(LOG_ID, ex);
				}
				DiskLog.log("set the default message to " + title);
			}
			else
			{
				Log.error(LOG_ID, "SchedulerServer: for some reason we weren't able to set the default sequence.");
				try
				{
					protocol.refuseSchedule("No such sequence in library.", p);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				DiskLog.log("setting the default message to %s failed.", title);
			}
		}
		
		@Override public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {}
		
 

		/**
		 * The on/off state is always passed to setSignOn, but the default sequence is replaced
		 * only when turning off. Nothing is broadcast to other clients.
		 */
		@Override public void signShutdownPacket(SchedulerSignShutdownPacket packet)
		{
			// Until we've agreed on a different way of doing this, we
			// will simply set the default message to the _blank
            // sequence, and set the power status of all displays to
            // off, if the sign is being shut down.
			
			if (!packet.getOn()) scheduler.setDefaultSequence("_blank"); // This is the sequence that we will always use to turn the sign off.
			scheduler.setSignOn(packet.getOn());
			scheduler.recalculate();
			try
			{
				scheduler.storeSchedules();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			String title = p.getSequenceTitle();
			
			// Logs the attempt before knowing the result; a failure is logged separately below.
			DiskLog.log("set the override message to " + title);
			
			if (scheduler.setOverrideSequence(title))
			{
				scheduler.recalculate();
				try
				{
					scheduler.storeSchedules();
					sendToAll(p);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				DiskLog.log("setting the override message to '%s' failed.", title);
				try
				{
					protocol.refuseSchedule("No such sequence in library.", p);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		@Override public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p)
		{
			try
			{
				Sequence os = scheduler.getOverrideSequence();
				// An empty string reports that no override is set.
				protocol.setOverrideSequence(os==null ? "" : os.getTitle());
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			
		}
		/**
		 * Same convention as the override query: an empty title means there is no default
		 * sequence.
		 */
		@Override public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p)
		{
			try
			{
				Sequence seq = scheduler.getDefaultSequence();
				
				if ( seq != null )
				{

					protocol.setDefaultSequence(seq.getTitle());
				}
				else
				{
					protocol.setDefaultSequence("");
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		@Override public void displayNotification(SchedulerDisplayNotificationPacket p)
		{
			// We shouldn't get this since it's the other way around
			Log.error(LOG_ID, "We should not have received a display notification.");
		}
		
		/**
		 * Stores the client's preferences and then sends the current title at once, so the client
		 * starts in sync. waitUntilRunning holds this handler until the scheduler runs, and the
		 * frequent-events preference decides whether the current or the current infrequent message
		 * is reported, always with flags 0.
		 */
		@Override public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p)
		{
			wantsDisplayNotifications = p.notifyOfMessage;
			notifyOnFrequentEventRelatedChanges = p.includeFrequentEvents;
			try {
    			if(wantsDisplayNotifications)
    			{
    					scheduler.waitUntilRunning();
    					if(notifyOnFrequentEventRelatedChanges)		displayNotification(0,scheduler.getCurrentMessage().getTitle());
    					else	displayNotification(0,scheduler.getCurrentInfrequentMessage().getTitle());
    			}
			} catch(Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
}
