/*
 * Chooses which sequence a display driver shows by weighing an override sequence, time-based
 * schedules, data-based schedules driven by event packets, a timed temporary message and a default
 * sequence, and keeps the schedule set on disk. start waits for a librarian protocol, loads the
 * stored schedules, runs one time-based pass and registers itself with the shared process
 * scheduler. run picks the active time-based schedule and deploys one-shot payloads;
 * calculateScheduledSequence then combines that choice with the latest event data, pushes the
 * winner to the driver and reports the change to the server. Sequences are fetched by title
 * through a blocking librarian request that the inner librarian handler completes, and fetched
 * items sit in a 32-slot round-robin cache. Schedules are written alternately to two data files,
 * with a one-byte index file naming the current one.
 */
package com.seltanex.scheduler;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.display.Watchdog;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.DisplayLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedList;
import com.seltanex.util.SchedulerProcess;
import com.seltanex.util.WaitLock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implements the events handler so it can be named as the receiver of filter subscriptions;
 * eventPacket is the only events callback that does any work.
 */
public class Scheduler implements Runnable, EventsPacketHandler {

    /**
     * Handler for the librarian connection: its setProtocolHandler releases start, and its
     * insertion callbacks fill the cache and complete pending fetches.
     */
    public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();

    /**
     * Used in toString, the process name and the names of the index and data files, so schedulers
     * with the same name read and write the same files.
     */
    private final String name;

    // time-based schedules kept in sorted order, plus an array copy of them for iteration
    private final SortedSet<Schedule> timeBasedSchedules = new TreeSet<Schedule>();
    /**
     * Snapshot of timeBasedSchedules in sort order, rebuilt after each add or removal; run walks
     * the snapshot so it can remove from the set mid-loop without disturbing its own iteration.
     */
    private Schedule[]                timeBasedSchedulesArray = new Schedule[0];
    /**
     * getArrayList returns a list per key, so several schedules may share one source ID;
     * cancelSchedule removes by key and schedule together.
     */
    private final MappedList<String, Schedule> dataBasedSchedules = new MappedList<String, Schedule>(); // list of data schedules, hashed by their source id

    /**
     * A later packet for the same source is copied into the stored instance, and a first packet is
     * stored as a new EventsEventPacket rather than as the caller's object.
     */
    private final Map<String, EventsEventPacket> eventData = new HashMap<String, EventsEventPacket>(); // store of the most recent event data from each data source

    /**
     * Set by the librarian handler under this object's monitor; start waits on that monitor until
     * it is non-null.
     */
    private LibrarianProtocol librarian = null;
    private final DisplayDriver displayDriver;

    // the sequence which is displayed in the most immediately active schedule. may be the default sequence, or a schedule's sequence
    private volatile Sequence currentSequence;
    // the sequence which is displayed in the just-above most active schedule. will be the same as currentSequence if the active schedule is not an event-based schedule
    private volatile Sequence currentInfrequentSequence;
    /**
     * Starts blank; replaced by setDefaultSequence, reset to blankSequence by readSchedules when
     * the index file is empty, and swapped by cacheSequence when a newer item with the same title
     * arrives.
     */
    private volatile Sequence defaultSequence = new BlankSequence();
    /**
     * While non-null, calculateScheduledSequence shows it and skips every schedule.
     */
    private volatile Sequence overrideSequence;
    private volatile Sequence fetchedSequence; // the sequence recently grabbed from the librarian
    /**
     * Written by run together with its priority and schedule inside synchronized(this), and read
     * by calculateScheduledSequence under the same monitor, so the three values are seen as one
     * set.
     */
    private volatile Sequence timeBasedSequence;
    /**
     * Shown in place of the default sequence while isTemporaryMessageValid holds.
     */
    private volatile Sequence temporaryMessage;

    /**
     * currentSchedule is the schedule behind the sequence last sent through the non-override path;
     * timeBasedSchedule is the one run last chose.
     */
    private volatile Schedule currentSchedule, timeBasedSchedule;
    /**
     * Compared by identity in setDefaultSequence and setOverrideSequence, so a default restored
     * from this instance counts as no sequence.
     */
    private final Sequence blankSequence = new BlankSequence();
    /**
     * Lower numbers win; 100 is the value meaning no schedule applies.
     */
    private volatile int timeBasedSequencePriority = 100;
    /**
     * Priority of the data-based sequence last chosen; while its first cycle is unfinished, only a
     * data-based match with a strictly lower number may change the display.
     */
    private volatile int dataBasedSchedulePriority = 100;

    private final SourceDaemon2 sourceDaemon;
    private volatile boolean continueRunning = true;
    private volatile boolean signOff = false;

    /**
     * Cleared when an event-based sequence goes on display, set again by firstCycleCompleted or by
     * clearing the override.
     */
    private volatile boolean firstSequenceCycleCompleted = true;
    /**
     * Title and library of the request in flight, matched by the insertion callbacks; the empty
     * string means nothing is pending.
     */
    private volatile String sequenceToFetch = "";
    private volatile String fetchLibrary = "";
    /**
     * Serialises the setup of fetchSequence requests and is notified when a callback ends a
     * request.
     */
    private final Object fetchSequenceLock = new Object();

    /**
     * Number of slots in the round-robin sequence cache.
     */
    private static final int SEQUENCE_CACHE_SIZE = 32;

    public static final String LOG_ID = "SCHEDLR";

    /**
     * Parallel arrays: slot i holds a cache name and its sequence, and sequenceCacheIndex is the
     * next slot to overwrite, wrapping back to 0 after 31.
     */
    private final String[] sequenceCacheTitles = new String[SEQUENCE_CACHE_SIZE];
    private final Sequence[] sequenceCache = new Sequence[SEQUENCE_CACHE_SIZE];
    private int sequenceCacheIndex = 0;

    /**
     * Finished at the end of each calculateScheduledSequence pass; waitUntilRunning waits on it.
     */
    private final WaitLock startupCompletedLock = new WaitLock();
    
    private SchedulerServer server;

    /**
     * Replaced for each fetch; the insertion callbacks finish it to wake fetchSequence.
     */
    private volatile WaitLock fetchSequenceWaitLock = null;
    
    /**
     * Deadline on the System.nanoTime scale, compared by subtraction so the test holds across
     * nanoTime wraparound.
     */
    private long temporaryMessageValidTime = System.nanoTime();

    /**
     * Turns on info logging in the sequence lookup and default-setting paths.
     */
    public volatile boolean debug = false;

    /**
     * Only stores references; nothing is read, fetched or shown until start is called.
     */
    public Scheduler(String name, SourceDaemon2 sourceDaemon, DisplayDriver displayDriver) {
        this.name = name;
        this.sourceDaemon = sourceDaemon;
        this.displayDriver = displayDriver;
    }

    /**
     * Delegates to the display driver, so the index is the driven display's.
     */
    public int getIndex() { return displayDriver.getDriverIndex(); }
    
    public void setServer(SchedulerServer s) {
        server = s;
    }
    
    /**
     * The order matters: the librarian must be attached before readSchedules, because loading
     * default and override packets fetches those sequences from the librarian.
     */
    public void start() {

        // Blocks until the librarian handler's setProtocolHandler stores a protocol. That handler
        // notifies once the protocol is stored; a later start relies on librarian already being set.
        while(librarian == null) {
            // Checking again under the lock avoids waiting after notifyAll has already fired.
            synchronized(this) { try { if(librarian == null) this.wait(); } catch(InterruptedException e) { } }
        }
        
        Log.info(LOG_ID, "librarian is attached.");

        while(displayDriver==null) {
            synchronized(this) { try { this.wait(); } catch(InterruptedException e) { } }
        }

        Log.info(LOG_ID, "Display Driver is attached");


        // A read failure is logged and startup continues with whatever schedules were added before
        // the error.
        try {
            this.readSchedules();
        } catch(IOException ex) {
            Log.error(LOG_ID,ex);
        } 
        // run ends by calling calculateScheduledSequence, so the display is set before the process
        // is registered.
        run();
        this.calculateScheduledSequence();

        Log.info(LOG_ID, "The schduler has finished initializing, and the thing we're interested in is "+this.currentInfrequentSequence);
        // Wraps this Runnable in a SchedulerProcess and hands it to the shared process scheduler,
        // so run can be invoked again from there.
        final SchedulerProcess schedulerProcess = new SchedulerProcess(60000,60000,true, this, name+" scheduler");
        DisplayController.processScheduler.addProcess(schedulerProcess);
    }

    /*
     * Examines the time-based schedules, finds the one that is currently active, selects its sequence if there
     * is one and stores it in timeBasedSequence. Active schedules without a duration get their payload deployed
     * and are removed.
     */
    @Override
    public void run() {
        // Schedules are tested in whole seconds since the epoch.
        final long time = System.currentTimeMillis() / 1000L;
        Sequence fSeq = null;
        Schedule s;
        // Left at 100 when no active schedule is found.
        int priority=100;
        boolean somethingRemoved = false;
        Schedule schedule_that_should_be_active = null;

        // storageLock comes first, the same order storeSchedules uses; storeSchedules is called
        // from inside the loop and takes both locks again, which Java's reentrant monitors allow.
        synchronized(storageLock) {
        synchronized(this.timeBasedSchedules) {
            try {
            int tbsCount = timeBasedSchedulesArray.length;
            int i=0;
            // The first active schedule with a positive duration whose sequence is found wins, and
            // i stays just past it for the second loop. Example: snapshot A (active, duration 0),
            // B (active, duration 60, sequence found), C (active, duration 0): A is deployed and
            // removed, B is chosen, C is deployed in the second loop.
            while(i<tbsCount) {
                s = timeBasedSchedulesArray[i++];
                if(s.isActive(time)) {
                    // A zero or negative duration marks a one-shot schedule: its payload is
                    // deployed once and the schedule is dropped from the set and from disk.
                    if(s.getDuration()<=0) {
                        s.deployPayload(this);
                        timeBasedSchedules.remove(s);
                        somethingRemoved = true;
                        // we'll need to store the schedule again so that the schedule data structure on disk keeps up with the one in RAM
                        try {
                            this.storeSchedules();
                        } catch(IOException ex) {
                            Log.error(LOG_ID,ex);
                        }
                    }
                    else {
                        // getSequence may wait on the librarian; if it returns null the loop goes
                        // on, and the priority and schedule recorded here stay unless a later
                        // active schedule overwrites them.
                        fSeq = this.getSequence(s.getScheduledSequence());
                        priority = s.getPriority();
                        schedule_that_should_be_active = s;
                        if(fSeq != null) {
                            break;
                        }
                    }
                }
            }
            // Published under this object's monitor so calculateScheduledSequence reads the
            // sequence, priority and schedule together.
            synchronized(this) {
                this.timeBasedSequence = fSeq;
                this.timeBasedSequencePriority = priority;
                this.timeBasedSchedule = schedule_that_should_be_active;
            }
            // continue through the remaining schedules to deploy the payloads of active zero-duration schedules
            while(i<tbsCount) {
                s=timeBasedSchedulesArray[i++];
                if(s.isActive(time) && s.getDuration() ==0) {
                    s.deployPayload(this);
                    timeBasedSchedules.remove(s);
                    somethingRemoved = true;
                    // we'll need to store the schedule again so that the schedule data structure on disk keeps up with the one in RAM
                    try {
                        this.storeSchedules();
                    } catch(IOException ex) {
                        Log.error(LOG_ID,ex);
                    }
                }
            }

        } catch(Exception | Error ex) {
            Log.error(LOG_ID,ex);
        }
            // The snapshot is rebuilt only after both loops, so the indexes used above refer to
            // one unchanged array.
            if(somethingRemoved) {
                timeBasedSchedulesArray = this.timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
            }
        }
        }
        // Runs outside both locks, since it may fetch from the librarian and drive the display.
        this.calculateScheduledSequence();
    }
    
    /**
     * Until this is called after an event-based sequence goes on display,
     * calculateScheduledSequence changes nothing unless a data-based schedule with a strictly
     * lower priority number is active.
     */
    public void firstCycleCompleted() {
        firstSequenceCycleCompleted = true;
    }

    /**
     * Precedence runs override, then the best data-based schedule or a better time-based one, then
     * a valid temporary message, then the default; the winner is sent to the driver only when it
     * differs from what is shown.
     */
    public void calculateScheduledSequence() {
        // Event packets are tested in milliseconds and schedules in seconds.
        final long timeInMillis = System.currentTimeMillis();
        final long time = timeInMillis / 1000L;

        int priority=100;
        int infrequent_priority=100;
        Sequence active = null;
        // Set to this scheduler only for an event-based choice; the driver receives it alongside
        // the sequence.
        Scheduler rl = null;
        SchedulerReason reason = SchedulerReason.DEFAULT;
        Schedule schedule_to_activate = null;
        Schedule infrequent_schedule_to_activate = null;
        
        // if there is an override sequence, not much to do here
        if(overrideSequence != null) {
            // Identity check, so the driver is only told again when a different override instance
            // is in place; the watchdog and startup lock are serviced on every pass either way.
            if(currentSequence != overrideSequence) {
                this.displayDriver.setSequence(overrideSequence, null);
                currentSequence = getOverrideSequence();
                currentInfrequentSequence=currentSequence;
                notifyOfDisplayChange(overrideSequence, SchedulerReason.OVERRIDE, false);
            }
            Watchdog.checkIn(1);
            startupCompletedLock.finish(true);
            
            return;
        }

        String seqTitle = null;
        
        // search through the data-based schedules for the schedule that needs to display
        synchronized(this.dataBasedSchedules) {
            // The lowest priority number wins, and because of <= a tie goes to the schedule met
            // later in iteration order. Example: two matches at priority 5 leave the second one
            // chosen.
            Iterator<Schedule> i = this.dataBasedSchedules.reusableValuesIterator();
            while(i.hasNext()) {
                Schedule s = i.next();
                EventsEventPacket p = eventData.get(s.getSourceID());
                // skip schedule if there is no data yet
                if(p != null) {
                    // All three must hold: the source's last packet is active, the schedule's time
                    // window is open and the event value lies in the schedule's range.
                    if(p.isActive(timeInMillis) && s.isActive(time) && s.isDataInRange(p.getEventValue())) {
                        if(s.getPriority()<=priority) {
                            priority = s.getPriority();
                            seqTitle = s.getScheduledSequence();
                            schedule_to_activate = s;
                        }
                        if(s.getPriority()<=infrequent_priority) {
                            infrequent_priority = s.getPriority();
                            infrequent_schedule_to_activate = s;
                        }
                    }
                }
            }
        }

        // if the sign is not going to be displaying anything new, bail out
        if(!firstSequenceCycleCompleted && priority >= dataBasedSchedulePriority) {
            // Example: with an event sequence of priority 3 on show and its first cycle
            // unfinished, a new match of priority 3 or higher returns here, while priority 2 goes
            // through.
            Watchdog.checkIn(1);
            return;
        }

        // A data-based schedule only claims the display if its sequence can be fetched; otherwise
        // its priority is reset to 100 so it holds nothing back.
        if(seqTitle!=null) {
            Sequence fSeq = this.getSequence(seqTitle);
            if(fSeq != null) {
                active = fSeq;
                dataBasedSchedulePriority = priority;
                rl = this;
                reason = SchedulerReason.EVENT;
            }
            else {
                // couldn't find the sequence, so don't record a priority for it
                dataBasedSchedulePriority = 100;
                schedule_to_activate = null;
            }
        }
        else {
            // no current data-based schedule to instate, so we're not gonna fool with it
            dataBasedSchedulePriority = 100;
            schedule_to_activate = null;
        }

        synchronized(this) {
            // if we haven't found an event-based sequence, or we have found one but there is a time-based one planned
            // to show instead, make that be the active sequence.
            if(active==null || timeBasedSequence != null && timeBasedSequencePriority < priority) {
                active = this.timeBasedSequence;
                schedule_to_activate = this.timeBasedSchedule;
                rl = null;
                reason = SchedulerReason.TIME;
            }

            // The same rule picks which schedule supplies currentInfrequentSequence, favouring the
            // time-based one when no event sequence was taken.
            if(active==null || timeBasedSequence != null && timeBasedSequencePriority < infrequent_priority) {
                infrequent_schedule_to_activate = this.timeBasedSchedule;
            }
        }

        // Nothing scheduled: a temporary message inside its time limit wins over the default.
        if(active == null) {
            if(this.isTemporaryMessageValid()) {
                active=this.temporaryMessage;
                this.currentInfrequentSequence = this.temporaryMessage;
            } else {
                active=this.defaultSequence;
                this.currentInfrequentSequence = this.defaultSequence;
            }
            rl = null;
            schedule_to_activate = null;
        }
        else if(infrequent_schedule_to_activate!=null) {
            // Looked up again by title, which may hit the cache or wait on the librarian.
            this.currentInfrequentSequence = this.getSequence(infrequent_schedule_to_activate.getScheduledSequence());
        }
        else {
            this.currentInfrequentSequence = (this.isTemporaryMessageValid()? this.temporaryMessage : defaultSequence);
        }

        if(active!=null) {
            // Uses equals rather than identity, so an equal copy of the shown sequence does not
            // restart it; the default is sent again when an event schedule chose it, so the driver
            // receives this scheduler with it.
            if( (currentSequence==null) || !currentSequence.equals(active) || (active.equals(defaultSequence) && rl!=null)) {
                
                if(rl!=null) {
                    // we have an event-based sequence so let's wait until it's been displayed once before we display another event-based sequence
                    firstSequenceCycleCompleted = false;
                }
                this.displayDriver.setSequence(active, rl);

                // display changes caused by radar sources are reported as frequent events
                boolean frequent = isFrequentEvent(this.currentSchedule) || isFrequentEvent(schedule_to_activate);

                // Reported as frequent if either the schedule being left or the one being entered
                // has one of the three radar source IDs.
                this.notifyOfDisplayChange(active, reason, frequent);
                // currentSchedule changes only here, so the override path leaves the previous
                // value in place.
                currentSequence = active;
                this.currentSchedule = schedule_to_activate;
            }
        }
        
        // Every path that returns checks in with the watchdog and finishes the startup lock that
        // waitUntilRunning waits on.
        Watchdog.checkIn(1);
        startupCompletedLock.finish(true);
    }
    
    /**
     * True while a message is set and the deadline lies ahead. Example: a deadline set 30 s ahead
     * makes the difference negative for the next 30 s, then zero or positive.
     */
    private boolean isTemporaryMessageValid() {
        if(this.temporaryMessage!=null && System.nanoTime() - this.temporaryMessageValidTime < 0)
            return true;
        return false;
    }

    /**
     * Exact string match on the source ID; a null schedule, or one whose ID is none of the three,
     * counts as infrequent.
     */
    private boolean isFrequentEvent(Schedule s) {
        if(s==null) return false;

        String source = s.getSourceID();

        if(
                "Radar".equals(source) ||
                "RadarKPH".equals(source) ||
                "RadarMPH".equals(source)) {
            return true;
        }

        return false;
    }

    public Sequence getCurrentInfrequentMessage() {
        return this.currentInfrequentSequence;
    }
    
    /**
     * Reports a change of the displayed sequence to the server and to the display log.
     * 
     * @param active the sequence now being displayed
     * @param reason why the sequence was chosen
     * @param frequentEventRelated whether the change was caused by a frequently changing event source
     */
    private void notifyOfDisplayChange(Sequence active, SchedulerReason reason, boolean frequentEventRelated) {
        // Failures from the server call, including an unset server, are logged and swallowed so
        // the display log is still updated.
        try {
            this.server.displayChanged(active, frequentEventRelated);
        }
        catch(Exception | Error ex) {
            Log.error(LOG_ID,ex);
        }
        DisplayLog.dataChanged();
    }

    /**
     * Time-based schedules come first in sort order, then data-based ones; both locks are held in
     * the same order storeSchedules uses, so the array size matches the entries copied.
     */
    public Schedule[] getSchedules() {
        Schedule[] schedules;
        synchronized(timeBasedSchedules) {
            synchronized(dataBasedSchedules) {
                schedules = new Schedule[timeBasedSchedules.size() + dataBasedSchedules.size()];
                int n=0;
                for(Schedule s : timeBasedSchedules) {
                    schedules[n++] = s;
                }
                Iterator<Schedule> i = dataBasedSchedules.valuesIterator();
                while(i.hasNext()) {
                    schedules[n++] = i.next();
                }
            }
        }
        return schedules;
    }

    /**
     * Checks whether the supplied schedule would not conflict with the existing schedules of the same kind.
     * A schedule equal to the supplied one does not count as a conflict.
     * 
     * @param schedule The schedule object that is being tested.
     * 
     * @return boolean True if the schedule does not conflict with existing schedules. False otherwise.
     */
    public boolean isScheduleValid(Schedule schedule) {
        boolean isValid = true;
        if(schedule.isDataDriven()) {
            synchronized(dataBasedSchedules) {
                Iterator<?> i = dataBasedSchedules.valuesIterator();
                while(i.hasNext()) {
                    Schedule s = (Schedule) i.next();
                    if(schedule.conflicts(s)) {
                        // A schedule equal to a stored one passes, so resubmitting the same
                        // schedule is accepted.
                        if(!schedule.equals(s)) {
                            isValid = false;
                            break;
                        }
                    }
                }
            }
        }
        else {
            synchronized(timeBasedSchedules) {
                Iterator<Schedule> i = timeBasedSchedules.iterator();
                while(i.hasNext()) {
                    Schedule s = i.next();
                    if(schedule.conflicts(s)) {
                        if(!schedule.equals(s)) {
                            isValid = false;
                            break;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Returns false when the title cannot be fetched or resolves to the shared blank instance; the
     * field is replaced even then, so a failed lookup leaves defaultSequence null. A usable
     * default also turns the sign back on.
     */
    public boolean setDefaultSequence(String sequenceTitle) {
        if(debug) Log.info(LOG_ID, "setDefaultSequence(%s)", sequenceTitle);

        Sequence df = defaultSequence;
        Sequence ndf = defaultSequence = getSequence(sequenceTitle);

        if(debug) Log.info(LOG_ID, "setDefaultSequence: getSequence returned %s", ndf);

        // The old default is disposed only when a different instance replaced it, so setting the
        // same cached object again keeps it usable.
        if(df != null && defaultSequence != df)
            df.dispose();
        
        if(ndf != null && ndf != blankSequence) {
            if(this.signOff) {
                this.setSignOn(true);
            }
            return true;
        }
        else
            return false;
    }

    public boolean setTemporaryMessage(String library, String title, int duration) {
        Sequence current_temporary_message = this.temporaryMessage;
        // The field is replaced before the check, so an unknown title clears any previous
        // temporary message.
        Sequence s = this.temporaryMessage = this.getSequence(library, title);

        if(current_temporary_message != null && s != current_temporary_message) {
            current_temporary_message.dispose();
        }

        if(s != null) {
            if(debug) Log.info(LOG_ID, "setTemporaryMessage: Setting the validity time to %d", duration);
            // duration is in seconds. Example: 30 gives a deadline of now plus 30,000,000,000 ns.
            this.temporaryMessageValidTime = System.nanoTime() + (duration * 1000000000L);
            if(this.signOff) {
                this.setSignOn(true);
            }
            return true;
        }

        Log.error(LOG_ID, "Temporary message set to %s::::%s but unable to find it.", library, title);
        return false;
    }
    
    public boolean setOverrideSequence(String sequenceTitle) {
        Sequence os = overrideSequence;
        
        // A null or empty title clears the override, allows the next event change at once and
        // recomputes both the time-based choice and the display.
        if(sequenceTitle==null || "".equals(sequenceTitle)) {
            overrideSequence = null;
            if(os != null)
                os.dispose();
            firstSequenceCycleCompleted = true;
            this.run();
            this.calculateScheduledSequence();
            return true;
        }
        else {
            // Stored before any display work so calculateScheduledSequence sees the new override.
            Sequence nos = overrideSequence = getSequence(sequenceTitle);

            // A Message holding a MultiString is reparsed each time it is set as the override.
            if(nos instanceof Message && ((Message)nos).getData() instanceof MultiString ) {
                System.out.println("We've got a MULTI string!");
                ((MultiString)((Message)nos).getData()).reparse();
            }
            
            // When the old override is on show and the new one has its title, the driver reloads
            // the new one in place; otherwise the sequence to show is calculated again straight away.
            if(this.currentSequence == os && os != null && nos != null && os.getTitle().equals(nos.getTitle())) {
                System.out.println("Reloading the override sequence.");
                if(os != nos)
                    displayDriver.reloadSequence(nos);
            }
            else
                this.calculateScheduledSequence();

            // The old instance is disposed only after the display has been given its replacement,
            // and only if the field no longer holds it.
            if(os != null && overrideSequence!=os)
                os.dispose();

            // Same rule as setDefaultSequence: a missing or blank override returns false, a usable
            // one turns the sign back on.
            if(nos != null && nos != blankSequence) {
                if(this.signOff) {
                    this.setSignOn(true);
                }
                
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Add a schedule to the pool and recalculate the scheduled sequence.
     * 
     * @param schedule the schedule to be added.
     */
    public void addSchedule(Schedule schedule) {
        // Data-based schedules subscribe to their source with this scheduler as the receiver and
        // take effect on a later event packet; time-based ones trigger run only when already
        // active.
        if(schedule.isDataDriven()) {
            synchronized(this.dataBasedSchedules) {
                dataBasedSchedules.put(schedule.getSourceID(), schedule);
            }

            EventsFilterPacket p = new EventsFilterPacket(schedule.getSourceID(), 0, this);
            sourceDaemon.localPacketHandler.subscriptionPacket ( p );
        }
        else {

            synchronized(this.timeBasedSchedules) {

                if(this.timeBasedSchedules.contains(schedule)) {
                    System.out.println("Scheduler.addSchedule: Huh, the schedule is already in the set?");
                }
                this.timeBasedSchedules.add(schedule);
                // Rebuilt under the set's lock, which run also holds while reading the array.
                this.timeBasedSchedulesArray = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
            }

            // A schedule that starts later is picked up by a later run.
            if(schedule.isActive(System.currentTimeMillis()/1000L)) {
                this.run();
            }
        }
    }

    public void recalculate() {
        this.calculateScheduledSequence();
    }

    /**
     * Removes a schedule from the pool and recalculates the next active sequence if necessary.
     * 
     * @param schedule the schedule to be removed.
     */
    public void cancelSchedule(final Schedule schedule) {
        boolean dataDriven = schedule.isDataDriven();
        if(dataDriven) {
            String id = schedule.getSourceID();
            synchronized(this.dataBasedSchedules) {
                // Removes only this schedule under its source ID, leaving others on the same
                // source.
                dataBasedSchedules.remove(id, schedule);
            }

            // The filter cancellation is sent for every data-based removal, even when other
            // schedules remain on the source.
            EventsFilterCancellationPacket p = new EventsFilterCancellationPacket(id, this);
            sourceDaemon.localPacketHandler.subscriptionCancellationPacket(p);
        }
        else {
            synchronized(this.timeBasedSchedules) {
                this.timeBasedSchedules.remove(schedule);
                this.timeBasedSchedulesArray = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
            }
        }
        
        // if we're currently displaying something associated with the schedule we just removed,
        // we need to get the current sequence for things to draw on.
        if(currentSequence!=null && currentSequence.getTitle().equals(schedule.getScheduledSequence())) {
            // Removing a time-based schedule reruns run to find the next one; a data-based removal
            // only recalculates from the current event data.
            if(!dataDriven) {
                this.run();
            }
            else { // a data-driven schedule has ended
                this.calculateScheduledSequence();
            }
        }
    }

    /**
     * Determines whether there is an active schedule in the scheduler.
     * @return boolean true if there is an active schedule in the time-based scheduler.
     */
    public boolean isScheduleActive() {
        // Reflects the last run pass, not the current time.
        if(this.timeBasedSequence != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Decides whether the unit is running on schedules.
     * 
     * @return boolean true if there's at least one time-based schedule, or there's more than one event-based schedule.
     * True is also returned for a single event-based schedule that is not the battery voltage level.
     */
    public boolean unitUsesSchedules() {
        // Example: one data-based schedule on BatteryVoltage and no time-based ones gives false;
        // the same single schedule on any other source gives true.
        if(timeBasedSchedules.size() > 0 || dataBasedSchedules.size() > 1 || (dataBasedSchedules.size() == 1 && dataBasedSchedules.getArrayList("BatteryVoltage").size() != 1))
            return true;
        else
            return false;
    }

    public Sequence getDefaultSequence() {
        return defaultSequence;
    }

    public Sequence getOverrideSequence() {
        return overrideSequence;
    }

    /**
     * signOff holds the inverse so the setters above can tell when to turn the sign back on.
     */
    public void setSignOn(boolean on) {
        signOff = !on;
        displayDriver.setSignOn(on);
    }

    public boolean getSignOn() {
        return !signOff;
    }

    public Sequence getCurrentMessage() {
        return currentSequence;
    }

    /**
     * Orders by priority, then expiry, then title; equals and hashCode use the same three fields,
     * so ordering and equality agree.
     */
    class DisplaySequence implements Comparable<Object> {
        public long expirationDate;
        public String sequenceTitle;
        public int priority;

        public DisplaySequence(int p, long e, String t) {
            priority=p;
            expirationDate = e;
            sequenceTitle = t;
        }

        @Override
        public int compareTo(Object o) {
            DisplaySequence ds = (DisplaySequence)o;
            int ret = this.priority-ds.priority;
            if(ret!=0) return ret;
            ret = Long.compare(this.expirationDate, ds.expirationDate);
            if(ret!=0) return ret;
            return this.sequenceTitle.compareTo(ds.sequenceTitle);
        }

        @Override
        public boolean equals(Object o) {
            DisplaySequence ds = (DisplaySequence)o;
            if( this.priority==ds.priority && this.expirationDate == ds.expirationDate && this.sequenceTitle.equals(ds.sequenceTitle)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int code = 37;
            code = 17 * code + priority;
            // Folds the 64-bit expiry into 32 bits the same way Long.hashCode does.
            code = 17 * code + (int) (expirationDate ^ (expirationDate >>> 32));
            code = 17 * code + sequenceTitle.hashCode();
            return code;
        }
    }

    /**
     * Records the pending title and library, clears the last result, sends the request and waits
     * up to 10000 ms for a callback to finish the wait lock, then returns whatever result was
     * stored, null if none. Only the title is sent; the library is kept so
     * libraryItemInsertionPacket can match its reply.
     */
    private Sequence fetchSequence(String library, String title) {
        if(debug) Log.info(LOG_ID, "fetchSequence(%s, %s)", library, title);

        synchronized(fetchSequenceLock) {
            fetchLibrary = library;
            sequenceToFetch = title;
            fetchedSequence = null;
            fetchSequenceWaitLock = new WaitLock();
            try {
                this.librarian.requestItem(title);
            } catch(Exception ex) {
                Log.error(LOG_ID,ex);
            }
        }
        
        // The wait happens outside fetchSequenceLock so the callbacks can take that lock while
        // delivering.
        if(!fetchSequenceWaitLock.successful(10000)) {
            Log.error(LOG_ID, "Timed out fetching "+title);
        }

        return fetchedSequence;
    }

    /**
     * Linear scan of all 32 slots; cache names are either a bare title or library::::title.
     */
    private final Sequence getSequenceFromCache(String title) {
        if(debug) Log.info(LOG_ID, "getSequenceFromCache(%s)", title);
        synchronized(this.sequenceCache) {
            for(int i=0; i<SEQUENCE_CACHE_SIZE; i++) {
                if(title.equals(this.sequenceCacheTitles[i])) {
                    return sequenceCache[i];
                }
            }
        }
        return null;
    }

    private Sequence getSequence(String title) {
        return getSequence(null, title);
    }

    /**
     * A null title gives a fresh blank sequence rather than null. Example: library L and title T
     * give the cache name L::::T. Messages holding a MultiString bypass the cache and are fetched
     * again each time.
     */
    private Sequence getSequence(String library, String title) {
        if(title==null) {
            return new BlankSequence();
        }
        else {
            if(debug) Log.info(LOG_ID, "getSequence(%s, %s)", library, title);
            String cache_name = title;
            if(library != null && !"".equals(library)) {
                cache_name = library+"::::"+title;
            }
            Sequence seq = getSequenceFromCache(cache_name);
            if(seq==null || ((seq instanceof Message) && ((Message)seq).getData() instanceof MultiString)) {
                return fetchSequence(library, title);
            }
            else {
                if(debug) Log.info(LOG_ID, "getSequence: returning %s", seq);
                return seq;
            }
        }
    }

    private void cacheSequence(Sequence sequence) {
        String title = sequence.getTitle();
        cacheSequence(sequence, title);
    }

    /**
     * An entry with the same name is overwritten in place; otherwise the slot at
     * sequenceCacheIndex is replaced and the index advances. Example: at index 31 a new name goes
     * into slot 31 and the index wraps to 0.
     */
    private void cacheSequence(Sequence sequence, String cache_name) {
        synchronized(this.sequenceCache) {
            boolean notStored = true;
            for(int i=0; i<SEQUENCE_CACHE_SIZE; i++) {
                if(cache_name.equals(sequenceCacheTitles[i])) {
                    sequenceCache[i] = sequence;
                    notStored = false;
                }
            }
            if(notStored) {
                sequenceCacheTitles[sequenceCacheIndex] = cache_name;
                sequenceCache[sequenceCacheIndex] = sequence;
                sequenceCacheIndex = (sequenceCacheIndex + 1) % SEQUENCE_CACHE_SIZE;
            }
        }

        // Default and override are matched by bare title, even for entries cached under a library
        // name, so they switch to the newest instance.
        String title = sequence.getTitle();
        if(this.defaultSequence != null && title.equals(this.defaultSequence.getTitle())) {
            this.defaultSequence = sequence;
        }

        if(this.overrideSequence != null && title.equals(this.overrideSequence.getTitle())) {
            this.overrideSequence = sequence;
        }
    }

    /**
     * Serialises storeSchedules with run, which calls it while walking the time-based schedules.
     */
    Object storageLock = new Object();

    /**
     * Writes a version byte, a record count, the default-sequence packet, an optional override
     * packet and then every time-based and data-based schedule to the data file the index does not
     * name, then points the index at it.
     */
    public void storeSchedules() throws IOException {

        synchronized(storageLock) {

            RandomAccessFile indexFile = new RandomAccessFile("scheduler."+this.name+".index", "rws");

            // With an empty index, which starts at 1 so the first write goes to file 0. Example:
            // an index holding 0 gives a write to file 1 and then an index of 1.
            int which = 1;
            if(indexFile.length() > 0) {
                which = indexFile.readUnsignedByte();
            }

            which = (which+1) % 2;

            // Opening truncates the other file; the index still names the previous file until the
            // final write below.
            FileOutputStream fos = new FileOutputStream("scheduler."+this.name+"."+which+".data");

            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));

            long time = System.currentTimeMillis() / 1000L;

            // completed time-based schedules are dropped before the schedules are written
            boolean somethingRemoved = false;

            synchronized(this.timeBasedSchedules) {
                Iterator<Schedule> i = timeBasedSchedules.iterator();
                while(i.hasNext()) {
                    final Schedule s = i.next();
                    // Completed schedules are dropped before counting, so they are neither written
                    // nor brought back by the next load.
                    if(s.completed(time)) {
                        somethingRemoved = true;
                        i.remove();
                    }
                }
                if(somethingRemoved) {
                    this.timeBasedSchedulesArray = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
                }
            }

            int protocolVersion = 1;

            out.writeByte(protocolVersion);

            // The count starts at 1 for the default-sequence packet, which is always written, and
            // adds one for an override if there is one. Both sets stay locked from the count to the
            // last write, so the count matches the records written.
            int totalSize = 1;

            synchronized(timeBasedSchedules) {
            synchronized(dataBasedSchedules) {
                totalSize += dataBasedSchedules.size();
                totalSize += timeBasedSchedules.size();
            if(overrideSequence!=null) {
                totalSize+=1;
            }

            out.writeInt(totalSize);

            if(defaultSequence!=null) {
                SchedulerSequencePacket.writePacket(out, protocolVersion,defaultSequence.getTitle());
            }
            else {
                SchedulerSequencePacket.writePacket(out, protocolVersion,"_blank");
            }
            if(overrideSequence!=null) {
                SchedulerOverrideSequencePacket.writePacket(out,protocolVersion,overrideSequence.getTitle());
            }

                for(Schedule s : timeBasedSchedules) {
                    s.write(out, protocolVersion);
                }
                Iterator<?> i = this.dataBasedSchedules.valuesIterator();
                while(i.hasNext()) {
                    ((Schedule)i.next()).write(out, protocolVersion);
                }
            }
            }
            // The data file is flushed and synced before the index byte is written, so the index
            // only switches after the new file reaches the disk.
            out.flush();
            fos.getFD().sync();
            out.close();

            indexFile.seek(0);
            indexFile.writeByte(which);
            indexFile.getFD().sync();
            indexFile.close();
            FileUtils.fsyncDirectory(new File("."));
        }
    }

    /**
     * With an empty index (the rws mode creates the file if absent) the scheduler starts with the
     * blank default and no override; otherwise every packet in the named file is replayed through
     * SchedulesLoader.
     */
    public void readSchedules() throws IOException {
        overrideSequence = null;
        RandomAccessFile indexFile = new RandomAccessFile("scheduler."+this.name+".index", "rws");
        if(indexFile.length() == 0) {
            defaultSequence = blankSequence;
            overrideSequence= null;
            indexFile.close();
            return;
        }

        int which = indexFile.readUnsignedByte();

        indexFile.close();

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream("scheduler."+this.name+"."+which+".data")));

        SchedulerProtocol.readPackets(in, new SchedulesLoader());

        in.close();
    }

    /**
     * Every schedule packet goes through addSchedule, so loaded data-based schedules resubscribe
     * to their sources; default and override packets are applied only when the configuration value
     * NTCIP Interface Status is not active.
     */
    private final class SchedulesLoader extends SchedulerPacketHandler {

        /**
         * Loading only reads packets, so the protocol reference is not kept.
         */
        @Override
        public void setProtocolHandler(SchedulerProtocol protocol) { }
        
        @Override
        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {
            Scheduler.this.addSchedule(p.getSchedule());
        }

        @Override
        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
            Scheduler.this.addSchedule(p.getSchedule());
        }

        @Override
        public void recurrentPacket(SchedulerRecurrentPacket p) {
            Scheduler.this.addSchedule(p.getSchedule());
        }

        @Override
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
            Scheduler.this.addSchedule(p.getSchedule());
        }

        @Override
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
            Scheduler.this.addSchedule(p.getSchedule());
        }

        @Override
        public void sequencePacket(SchedulerSequencePacket p) {
            if(!"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")))
                Scheduler.this.setDefaultSequence(p.getSequenceTitle());
        }

        @Override
        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
            Scheduler.this.addSchedule(p.getSchedule());
        }

        @Override
        public void signShutdownPacket(SchedulerSignShutdownPacket packet) {
            Scheduler.this.addSchedule(packet.getSchedule());
        }

        @Override
        public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
            if(!"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")))
                Scheduler.this.setOverrideSequence(p.getSequenceTitle());
        }
    }

    public class MyLibrarianPacketHandler extends LibrarianPacketHandler {
        /**
         * Private, so the librarianPacketHandler field holds the only instance.
         */
        private MyLibrarianPacketHandler() { }

        @Override
        public void setProtocolHandler(LibrarianProtocol p) {
            // Takes the scheduler's monitor so start's wait sees the stored protocol and is woken.
            synchronized(Scheduler.this) {
                Scheduler.this.librarian = p;
                Scheduler.this.notifyAll();
            }
        }

        /**
         * A new or changed item is wrapped in a fresh Message or NestedSequence, reloaded on the
         * driver if its title is on show, and cached; an item equal to the cached one reuses the
         * cached instance, except MultiString messages, which are always replaced.
         */
        @Override
        public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
            Sequence item = p.getItem();
            String title = item.getTitle();
            Sequence cached = getSequenceFromCache(title);

            if(!item.equals(cached) || ((item instanceof Message) && ((Message)item).getData() instanceof MultiString))  {
                if(item instanceof Message) {
                	item = new Message((Message)item);
                } else {
                    item = new NestedSequence(item);
                }

                if(Scheduler.this.currentSequence!=null && Scheduler.this.currentSequence.getTitle().equals(title)) {
                    Scheduler.this.displayDriver.reloadSequence(item);
                }

                cacheSequence(item);
            }
            else {
                item = cached;
            }

            // A pending fetch is matched on the bare title; the result is stored before the wait
            // lock is finished so fetchSequence reads it on waking.
            if(title.equals(sequenceToFetch)) {
                sequenceToFetch = "";
                fetchedSequence = item;
                synchronized(fetchSequenceLock) {
                    fetchSequenceLock.notifyAll();
                }
                if(fetchSequenceWaitLock != null) {
                    fetchSequenceWaitLock.finish(true);
                }
            }
        }

        /**
         * Works like itemInsertionPacket but keys the cache by library::::title and has no
         * MultiString case.
         */
        @Override
        public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
            Sequence item = p.getItem();
            String cache_name = p.getLibraryName()+"::::"+item.getTitle();
            Sequence cached = getSequenceFromCache(cache_name);
            if(!item.equals(cached))  {
                if(item instanceof Message) {
                    item = new Message((Message)item);
                }
                else
                    item = new NestedSequence(item);

                if(Scheduler.this.currentSequence!=null && Scheduler.this.currentSequence.getTitle().equals(item.getTitle())) {
                    Scheduler.this.displayDriver.reloadSequence(item);
                }
                cacheSequence(item, cache_name);
            }
            else {
                item = cached;
            }

            // The pending name is a plain title set by fetchSequence, while cache_name carries the
            // library prefix, so the pending library and title are joined the same way to compare.
            if(cache_name.equals(fetchLibrary+"::::"+sequenceToFetch)) {
                fetchedSequence = item;
                synchronized(fetchSequenceLock) {
                    fetchSequenceLock.notifyAll();
                }
                if(fetchSequenceWaitLock != null) {
                    fetchSequenceWaitLock.finish(true);
                }
            }
        }

        /**
         * Clears the pending request and the result, so fetchSequence returns null.
         */
        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
            String title = p.getSequenceName();

            synchronized(fetchSequenceLock) {
                if(title.equals(sequenceToFetch)) {
                    sequenceToFetch = "";
                    fetchedSequence = null;
                    fetchSequenceLock.notifyAll();
                }
            }
        }

        /**
         * Any librarian error ends the pending request, whatever title it was for.
         */
        @Override
        public void errorPacket(LibrarianErrorPacket p) {
            Log.warn(LOG_ID,"Librarian Error: "+p.getError());

            synchronized(fetchSequenceLock) {
                if(!"".equals(sequenceToFetch)) {
                    sequenceToFetch = "";
                    fetchedSequence = null;
                    fetchSequenceLock.notifyAll();
                }
            }
        }
    }

    /*
     *  event packet handling code
     */

    @Override
    public void eventPacket(EventsEventPacket p) {
        synchronized(eventData) {
            String sid = p.getSourceID();
            EventsEventPacket hp = eventData.get(sid);
            if(hp != null) {
                hp.copy(p);
            }
            else {
                eventData.put(sid, new EventsEventPacket(p));
            }
        }
        this.calculateScheduledSequence();
    }

    /**
     * This and the other empty events callbacks take no action; only event values affect the
     * display.
     */
    @Override
    public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) { }

    @Override
    public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { }

    @Override
    public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) { }

    public void filterPacket(EventsFilterPacket p) { }

    public void filterCancellationPacket(EventsFilterCancellationPacket p) { }

    @Override
    public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }

    @Override
    public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }

    @Override
    public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }

    @Override
    public void argumentPacket(EventsArgumentPacket p) { }

    @Override
    public void dataRequestPacket(EventsDataRequestPacket p) { }

    @Override
    public void textDataPacket(EventsTextDataPacket p) { }

    @Override
    public void graphicsDataPacket(EventsGraphicsDataPacket p) { }

    @Override
    public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) { }

    @Override
    public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }

    @Override
    public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }

    @Override
    public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }

    @Override
    public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) { }

    @Override
    public void subscriptionPacket(EventsFilterPacket p) { }

    @Override
    public void descriptionPacket(EventsEventDescriptionPacket p) { }

    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) { }

    @Override
    public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { }

    @Override
    public void connectionClosed(){ }

    @Override
    public void connectionOpened() { }

    @Override
    public String toString() {
        return "Scheduler \"" + name + "\"";
    }
    
    /**
     * Waits up to 60000 for a calculateScheduledSequence pass to finish the startup lock, then
     * logs the non-event sequence whether or not the wait succeeded.
     */
    public void waitUntilRunning() {
        startupCompletedLock.waitUntilFinished(60000);
        Log.info(LOG_ID, "Scheduler.waitUntilRunning is finished and the active schedule is "+this.currentInfrequentSequence);
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) { }

}
