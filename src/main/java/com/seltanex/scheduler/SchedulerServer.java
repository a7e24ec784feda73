package com.seltanex.scheduler;

import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.info.UnitDataTransmissionScheduler;
import com.seltanex.info.UnitDisplayingMessageDatum;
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
import com.seltanex.protocols.scheduler.SchedulerTemporaryMessagePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;

import java.io.IOException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Serves one Scheduler to network clients. Three protocol threads are created up front; connected
 * handlers are kept in threads so changes can be pushed to every client.
 */
public final class SchedulerServer implements ConnectionListener
{
	public static final String LOG_ID = "SCHED_SRVR";
	
    // The scheduler this server will offer
    private final Scheduler scheduler;

    /**
     * Not read anywhere in this class.
     */
    public volatile boolean run = true;

    // A Vector of SchedulerThreads.  Only those threads which have
    // connected with the scheduler will be on this list.
    private final List<SchedulerThread> threads = new Vector<>();

    // The connection manager.
    private final DirectConnectionManager connectionManager;
    
    /**
     * Caps simultaneous scheduler clients: newConnection closes any connection that arrives when
     * all three are busy.
     */
    private final int THREAD_COUNT = 3;
    
    private ThreadPool threadPool;

    /**
     * Initialize the SchedulerService with the given name.
     * @param name the name of the SchedulerServer
     */
    public SchedulerServer( String name, DirectConnectionManager cm, Scheduler scheduler ) throws IOException
    {
        connectionManager = cm;
        this.scheduler = scheduler;
        // Registers back with the scheduler, so the scheduler can call displayChanged on this
        // server.
        scheduler.setServer(this);
    }

    /**
     * Start listening for connections.
     */
    public void start()
    {
    	// The pool must exist before listen() below, because newConnection reads it as soon as a
    	// client connects.
    	threadPool = new ThreadPool(THREAD_COUNT);
        for(int i = 0; i < THREAD_COUNT; i++)
        {
            SchedulerThread t = new SchedulerThread();
            // Each protocol gets its own SchedulerThread as packet handler, so per-client state
            // such as interned titles and notification preferences is never shared between
            // clients.
            SchedulerProtocol p = new SchedulerProtocol( connectionManager, connectionManager.challengeResponseSecret, true, true, false, t);
            p.setName( "SchedulerProtocol-"+i );
            threadPool.setThread(i, p);
            p.start();
        }

        try {
            // The port is offset by the scheduler index, so scheduler 0 listens on 40701 and
            // scheduler 2 on 40703. A listen failure is only printed, and the server runs on
            // without accepting clients.
            connectionManager.listen( this, 40701+scheduler.getIndex(), false, null );
        }
        catch( IOException ex ) {
            System.out.println( "SchedulerServer.start: unable to listen on server port! "+ex );
        }
    }

    /**
     * Returns a new handler each call that is not tied to any protocol or to the threads list.
     */
    public SchedulerThread getProtocolThread()
    {
        return new SchedulerThread();
    }

   /**
     * Handles a new connection.  A search is made to find the SchedulerThread
     * for the connection and assigns it the connection.
     * @param c the new connection
     */
    @Override
    public void newConnection( ConnectionManagerConnection c )
    {
    	// Refuses the client outright instead of queueing it when every pool thread is in use.
    	if(threadPool.availableThreadCount() <= 0) {
    		c.close();
    		return;
    	}
    	
        try {
        	threadPool.assignThread(c);
        }
        catch (IOException ex) {
            System.out.println( "SchedulerServer.newConnection: Error! "+ex );
            c.close();
        }
    }


    // Methods used by SchedulerThreads:

    public Scheduler getScheduler()
    {
        return scheduler;
    }


    /**
     * Sends all protocol threads connected to the server an object via
     * {@link SchedulerProtocol#send send}.
     */
    public void sendToAll( Schedule s ) throws IOException
    {
        // A send failure for one client is logged and the loop moves on, so one broken connection
        // does not stop the others. The loop walks a copy of threads, so a concurrent add or
        // remove does not cut it short.
        try{
            for(SchedulerThread t : threads.toArray(new SchedulerThread[0])) {
                if(t.connected) {
                    try {
                        t.send(s);
                    }
                    catch (Exception ex) {
                    	Log.error(LOG_ID, ex);
                    }
                }
            }
        }
        catch (ConcurrentModificationException ex) {
        	Log.error(LOG_ID, ex);
        }
    }
    
    /**
     * Same per-client isolation and concurrent-modification handling as the Schedule overload.
     */
    public void sendToAll( SchedulerPacket p) throws IOException
    {
        try {
            for( SchedulerThread t : threads.toArray(new SchedulerThread[0]) ) {
                if(t.connected) {
                    try {
                        t.send(p);
                    }
                    catch (Exception ex) {
                    	Log.error(LOG_ID, ex);
                    }
                }
            }
        }
        catch (ConcurrentModificationException ex) {
        	Log.error(LOG_ID, ex);
        }
    }

	/**
	 * Tells subscribed clients that the displayed message changed. Bit 0x01 in flags marks a
	 * change caused by a frequent event. Those changes go only to clients that asked for them, and
	 * they are not queued for unit data transmission.
	 */
	public void displayChanged(Sequence newMessage, boolean frequent_event_related_change)
	{
		Log.info(LOG_ID, "The message changed to "+newMessage);
		
		int flags = 0;
		if( frequent_event_related_change )
			flags |= 0x01;
		
		for( SchedulerThread t : threads.toArray(new SchedulerThread[0]) ) {
			try {
				// Errors are caught as well as exceptions, so a failure for one client never stops
				// notifications to the rest.
				if( t.connected && t.wantsDisplayNotifications && (frequent_event_related_change == false || t.notifyOnFrequentEventRelatedChanges == true) )
					t.displayNotification(flags, newMessage.getTitle());
			}
			catch( Exception | Error ex ) {
				Log.error(LOG_ID, ex);
			}
		}
		
		if( frequent_event_related_change == false ) {
			UnitDataTransmissionScheduler.queueDataForSending( new UnitDisplayingMessageDatum( newMessage, flags ) );
		}
	}
    

    /**
     * Per-connection packet handler. It joins the server's threads list when its connection opens
     * and leaves it when the connection closes.
     */
    public final class SchedulerThread extends SchedulerPacketHandler
    {
		private SchedulerProtocol protocol;
        public volatile boolean connected = false;
        public volatile boolean wantsDisplayNotifications;
        public volatile boolean notifyOnFrequentEventRelatedChanges;
		
        /**
         * Per-client cache of titles already sent. Once a title has been sent, later notifications
         * send only its slot number. The 64 slots are reused round-robin.
         */
        String[] internedMessageTitles = new String[64];
        int lastInternedMessageTitlePosition = -1;

    	/**
    	 * Sends the current message title to this client, or only its slot number if the client
    	 * already holds that title. Clients with protocol version below 11 get nothing.
    	 */
    	public void displayNotification(int flags, String title) throws IOException
    	{
    		if( protocol.getProtocolVersion() < 11 ) return;
    		
    		int intern_number = -1;
			boolean include_message = true;
    		
			try {
    		synchronized( internedMessageTitles ) {
    			// Do a for loop through all of the existing ones, and see if we can find this message.
    			for( int i=0; i < internedMessageTitles.length; i++ ) {
    				if( internedMessageTitles[i] != null && title.equals(internedMessageTitles[i]) ) {
    					intern_number = i;
    					include_message = false;
    				}
    			}
    			
    			// If we don't have this message yet, then add it to the list.
    			if( intern_number == -1 ) {
    				// Wraps round-robin and overwrites the oldest slot. For example, after slot 63
    				// the next new title goes to slot 0, and the title there must be sent again
    				// the next time it appears.
    				lastInternedMessageTitlePosition = (lastInternedMessageTitlePosition + 1) % internedMessageTitles.length;
    				intern_number = lastInternedMessageTitlePosition;
    				internedMessageTitles[intern_number] = title;
    				include_message = true;
    			}
    		}
    		
			// Runs outside the lock so a slow send does not block other callers. Two concurrent
			// callers may therefore send out of order.
			protocol.displayNotification(flags, intern_number, include_message ? title : null);
			} catch( Exception ex ) {
				Log.error(LOG_ID, ex);
				
				// the client never got this title, so forget the interned slot
				if( include_message && intern_number != -1 )
					internedMessageTitles[intern_number] = null;
			}
    	}
    	
		@Override
		public void setProtocolHandler(SchedulerProtocol p) {
			this.protocol = p;
		}

        @Override
        public void schedulerConnectionOpened()
        {
            connected = true;
            // Cached titles are cleared on every new connection because the new client holds none
            // of them. Otherwise a bare slot number could be sent for a title the client never
            // received.
            threads.add(this);
            
            Arrays.fill(internedMessageTitles, null);
            lastInternedMessageTitlePosition = -1;
        }

        @Override
        public void schedulerConnectionClosed()
        {
            // Cleared first so sendToAll and displayChanged skip this handler even before removal
            // from the list completes.
            connected = false;
            // remove this class' protocol handler from the list of available threads
            threads.remove(this);
        }

        public void send(Schedule s) throws IOException
        {
            protocol.send(s);
        }

        public void send(SchedulerPacket p) throws IOException
        {
            protocol.send(p);
        }

        @Override
        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
        {
            // Each add-schedule handler follows the same order: validate, add, recalculate,
            // persist, and only then broadcast. A failure to store skips the broadcast, so clients
            // are not told about a schedule that was not saved.
            Schedule s = p.getSchedule();
            if(scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }else{
                try {
                    protocol.refuseSchedule( "Schedule conflicts with an existing schedule", p );
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }
        }

        @Override
        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
        {
            // Unterminated singletons are added without the isScheduleValid check and are never
            // refused.
            Schedule s = p.getSchedule();
            scheduler.addSchedule(s);
            scheduler.recalculate();
            try {
                scheduler.storeSchedules();
                sendToAll(s);
            }
            catch(IOException e) {
                // FIXME: handle when there's an error sending the packet to
                // the client. Perhaps remove the connection as well?
                System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
            }
        }

        @Override
        public void recurrentPacket(SchedulerRecurrentPacket p)
        {
            Schedule s = p.getSchedule();
            if(scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }else{
                try {
                    protocol.refuseSchedule("Schedule conflicts with an existing schedule",p);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }
        }

        @Override
        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
        {
            Schedule s = p.getSchedule();
            if(scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                    e.printStackTrace();
                }
            }else{
                try {
                    protocol.refuseSchedule("Schedule conflicts with an existing schedule",p);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }
        }

        @Override
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
            Schedule s = p.getSchedule();
            if(scheduler.isScheduleValid(s))
            {
                scheduler.addSchedule(s);
                scheduler.recalculate();
                try {
                    scheduler.storeSchedules();
                    sendToAll(s);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }else{
                try {
                    protocol.refuseSchedule("Schedule conflicts with an existing schedule",p);
                }
                catch(IOException e) {
                    // FIXME: handle when there's an error sending the packet to
                    // the client. Perhaps remove the connection as well?
                    System.out.println("FIXME: handle when there's an error sending the packet ("+e+")");
                }
            }
        }

        @Override
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            // Like unterminated singletons, unterminated events are added without a validity
            // check.
            Schedule s = p.getSchedule();
            scheduler.addSchedule(s);
            scheduler.recalculate();
            try {
                scheduler.storeSchedules();
                sendToAll(s);
            }
            catch (IOException ex) {
                // FIXME: handle when there's an error sending the packet to
                // the client. Perhaps remove the connection as well?
                System.out.println("FIXME: handle when there's an error sending the packet ("+ex+")");
            }
        }

        @Override
        public void cancellationPacket(SchedulerCancellationPacket p)
        {
            Schedule s = p.getSchedule();
            
            // A cancellation takes effect through the schedule's own deployPayload. What is undone
            // depends on the schedule's type. Clients are sent the cancellation packet itself, not
            // the schedule.
            s.deployPayload(scheduler);

            scheduler.recalculate();
            try {
                scheduler.storeSchedules();
                sendToAll(p);
            }
            catch (IOException ex) {
                // FIXME: handle when there's an error sending the packet to
                // the client. Perhaps remove the connection as well?
                System.out.println("FIXME: handle when there's an error sending the packet ("+ex+")");
                ex.printStackTrace();
            }
        }

        @Override
        public void informationRequestPacket(SchedulerInformationRequestPacket p)
        {
            try {
                Schedule[] schedules = scheduler.getSchedules();
                protocol.sendScheduleList(schedules);
            }
            catch (IOException ex) {
                // FIXME: handle when there's an error sending the packet to
                // the client. Perhaps remove the connection as well?
                System.out.println("FIXME: handle when there's an error sending the packet ("+ex+")");
            }
        }

        @Override
        public void informationPacket(SchedulerInformationPacket p)
        {
        }

        @Override
        public void sequencePacket(SchedulerSequencePacket p)
        {
            String title = p.getSequenceTitle();
            // A false result means the title was not found, and the client gets a refusal. DiskLog
            // records the outcome either way.
            if(scheduler.setDefaultSequence(title)){
                scheduler.recalculate();
                try{
                    scheduler.storeSchedules();
                    sendToAll(p);
                }catch(Exception ex) {
                	Log.warn(LOG_ID, ex);
                }
                DiskLog.log( "set the default message to "+title );
            }
            else{
            	Log.error(LOG_ID, "SchedulerServer: for some reason we weren't able to set the default sequence.");
                try {
                    protocol.refuseSchedule( "No such sequence in library.", p );
                } catch( Exception ex ) {
                	Log.error(LOG_ID, ex);
                }
                    
                DiskLog.log( "setting the default message to %s failed.", title);
            }
        }

        @Override
        public void temporaryMessage(SchedulerTemporaryMessagePacket p)
        {
        	Log.info(LOG_ID, "temporaryMessage(%s)", p);
            // Temporary messages are recalculated and broadcast but never stored, so they do not
            // persist the way the other schedule changes do.
            if(scheduler.setTemporaryMessage(p.library,p.messageTitle,p.duration)){
                scheduler.recalculate();
                try{
                    sendToAll(p);
                }catch(Exception | Error ex) {
                	Log.error(LOG_ID, ex);
                }
            }else{
            	Log.error(LOG_ID, "SchedulerServer: for some reason we aren't able to set the temporary message.");
                try
                {
                    protocol.refuseSchedule( "No such sequence in library.", p );
                } catch( Exception ex )
                {
                	Log.error(LOG_ID, ex);
                }
            }
        }

        @Override
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
        }

        @Override
        public void signShutdownPacket(SchedulerSignShutdownPacket packet)
        {
            // Sets the blank default sequence only when the sign is being switched off. No
            // broadcast is sent, and nothing tells the client about success or refusal.
            if(!packet.getOn()) scheduler.setDefaultSequence("_blank");
            scheduler.setSignOn(packet.getOn());
            
            scheduler.recalculate();
            try
            {
                scheduler.storeSchedules();
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
        {
            String title = p.getSequenceTitle();
            // Logged before the attempt, so this line appears even when setting the override
            // fails.
            DiskLog.log( "set the override message to "+title );
            
            if(scheduler.setOverrideSequence(title)) {
                scheduler.recalculate();
                try
                {
                    scheduler.storeSchedules();
                    sendToAll(p);
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else{
                DiskLog.log( "setting the override message to '%s' failed.", title );
                try
                {
                    protocol.refuseSchedule( "No such sequence in library.", p );
                } catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p)
        {
            try
            {
                Sequence os = scheduler.getOverrideSequence();
                // An empty string tells the client that no override is set.
                protocol.setOverrideSequence(os == null ? "" : os.getTitle());
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p)
        {
            try
            {
                Sequence seq = scheduler.getDefaultSequence();
                if(seq != null)
                    protocol.setDefaultSequence(seq.getTitle());
                else
                    protocol.setDefaultSequence("");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }


		/**
		 * Stores the client's subscription preferences and then, if subscribed, sends the current
		 * title right away so the client does not wait for the next change.
		 */
		@Override
		public void displayNotificationRequest( SchedulerDisplayNotificationRequestPacket p )
		{
			wantsDisplayNotifications = p.notifyOfMessage;
			notifyOnFrequentEventRelatedChanges = p.includeFrequentEvents;
			
			try
			{
				if( wantsDisplayNotifications ) {
					// Blocks this handler until the scheduler is running, so a current message
					// exists to report.
					scheduler.waitUntilRunning();

					if( notifyOnFrequentEventRelatedChanges )
						displayNotification(0, scheduler.getCurrentMessage().getTitle());
					else
						displayNotification(0, scheduler.getCurrentInfrequentMessage().getTitle());
				}
			} catch( Exception | Error ex ) {
				Log.error(LOG_ID, ex);
			}
		}

		@Override
		public void displayNotification(SchedulerDisplayNotificationPacket p) {
			Log.error(LOG_ID, "We should not have received a display notification.");
		}
    }
}
