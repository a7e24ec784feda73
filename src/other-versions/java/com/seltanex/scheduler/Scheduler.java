/*
 * Decides which sequence a display shows. It weighs an override, data-driven schedules fired by
 * incoming event values, time-based schedules and a default sequence, and saves the schedule set
 * to two alternating data files. start waits for the librarian to attach, loads stored schedules,
 * runs one pass and hands itself to a SchedulerProcess. run picks the active time-based schedule
 * into shared fields; calculateScheduledSequence merges that with the data-driven winner and
 * pushes any change to the display driver and the server. Sequences are fetched by title through
 * the librarian into a 16-slot round-robin cache, and the inner librarian handler fills the cache
 * and reloads the sequence on display.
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
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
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

public class Scheduler implements Runnable, EventsPacketHandler
{
	/**
	 * Receives librarian replies; its setProtocolHandler attaches the librarian and wakes start,
	 * and its item handler completes fetches and refreshes the cache.
	 */
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	private final  String name ;

	// The time-based schedules, kept sorted.
	private final SortedSet<Schedule> timeBasedSchedules = new TreeSet<Schedule>();
	/**
	 * Snapshot of timeBasedSchedules, rebuilt after each add or removal, so run can walk it by
	 * index while it removes one-shot schedules from the set itself.
	 */
	private Schedule[] timeBasedSchedulesArray = new Schedule[0];

	// The data-driven schedules, keyed by the ID of their event source.
	private final MappedList<String, Schedule> dataBasedSchedules = new MappedList<String, Schedule>();

	// The latest event received from each source, keyed by source ID.
	private final Map<String,EventsEventPacket> eventData = new HashMap<String,EventsEventPacket>();

	/**
	 * Null until MyLibrarianPacketHandler.setProtocolHandler assigns it under this object's
	 * monitor; start waits on that monitor, and every fetch goes through it.
	 */
	private LibrarianProtocol librarian = null;
	private final DisplayDriver displayDriver;

	/**
	 * The sequence last handed to displayDriver.setSequence; comparing against it keeps unchanged
	 * results from being resent to the driver.
	 */
	private volatile Sequence currentSequence;
	/**
	 * Returned by getCurrentInfrequentMessage and logged at startup; calculateScheduledSequence
	 * sets it on every full pass, even when the display is left unchanged.
	 */
	private volatile Sequence currentInfrequentSequence;
	private volatile Sequence defaultSequence = new BlankSequence();
	/**
	 * When non-null, calculateScheduledSequence shows this sequence and ignores every schedule.
	 */
	private volatile Sequence overrideSequence;
	/**
	 * Slot where the librarian handler leaves the result for fetchSequence; null means not found
	 * or not yet answered.
	 */
	private volatile Sequence fetchedSequence;

	/**
	 * timeBasedSequence, timeBasedSchedule and timeBasedSequencePriority are written together
	 * under this object's lock by run and read together under it by calculateScheduledSequence.
	 */
	private volatile Sequence timeBasedSequence;
	private volatile Schedule currentSchedule;
	private volatile Schedule timeBasedSchedule;
	private final Sequence blankSequence = new BlankSequence();
	/**
	 * Lower numbers win throughout; 100 marks that no time-based sequence is active.
	 */
	private volatile int timeBasedSequencePriority = 100;

	/**
	 * Priority of the data-driven sequence on display, or 100 when none. Until its first cycle
	 * completes, only a strictly lower number may replace it.
	 */
	private volatile int dataBasedSchedulePriority = 100;

	// Event source daemon used to subscribe to the sources of data-driven schedules.
	private final SourceDaemon2 sourceDaemon;

	private volatile boolean continueRunning = true;
	/**
	 * Set by setSignOn(false); a successful setDefaultSequence or setOverrideSequence turns the
	 * sign back on.
	 */
	private volatile boolean signOff = false;
	/**
	 * Cleared when an event-driven sequence goes on display, and set again by firstCycleCompleted
	 * or by clearing the override.
	 */
	private volatile boolean firstSequenceCycleCompleted = true;

	/**
	 * Title the pending fetch is waiting on. The empty string means no fetch is pending, which
	 * errorPacket relies on.
	 */
	private volatile String sequenceToFetch = "";
	private final Object fetchSequenceLock = new Object();

	private static final int SEQUENCE_CACHE_SIZE = 16;

	public static final String LOG_ID = "SCHEDLR";

	/**
	 * Parallel arrays: slot i holds the sequence whose title is in sequenceCacheTitles[i].
	 * sequenceCacheIndex is the next slot to overwrite.
	 */
	private final String[] sequenceCacheTitles = new String[SEQUENCE_CACHE_SIZE];
	private final Sequence[] sequenceCache = new Sequence[SEQUENCE_CACHE_SIZE];
	private int sequenceCacheIndex = 0;

	/**
	 * Finished at the end of each completed calculation pass; waitUntilRunning blocks on it.
	 */
	private final WaitLock startupCompletedLock = new WaitLock();

	private SchedulerServer server;

	public Scheduler(String name, SourceDaemon2 sourceDaemon, DisplayDriver displayDriver)
	{
		this.name = name;
		this.sourceDaemon = sourceDaemon;
		this.displayDriver = displayDriver;
	}

	public void setServer(SchedulerServer s)
	{
		server = s;
	}

	public void start()
	{
		// The check is repeated inside the lock, and the outer loop absorbs spurious wakeups and
		// interrupts, so the thread only leaves once setProtocolHandler has assigned the
		// librarian.
		while (librarian == null) {
			synchronized(this) {
				try {
					if (librarian == null) wait();
				}
				catch(InterruptedException ie) {
				}
			}
		}

		Log.info(LOG_ID, "librarian is attached.");

		while (displayDriver == null) {
			synchronized(this) {
				try {
					wait();
				}
				catch(InterruptedException ie) {
				}
			}
		}

		Log.info(LOG_ID, "Display Driver is attached");

		try {
			// Reading needs the librarian, because the loader fetches default and override
			// sequences by title. A read failure is logged and startup continues with whatever
			// schedules were loaded.
			readSchedules();
		}
		catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}

		// run already ends with calculateScheduledSequence, so the scheduled state is current
		// before the log line below.
		run();

		// This sets the state of the scheduler from reading the schedule information
		//  on the storage.
		calculateScheduledSequence();
		Log.info(LOG_ID, "The schduler has finished initializing, and the thing we're interested in is " + currentInfrequentSequence);

		// The scheduler is passed as the process's Runnable and registered with the display
		// controller's shared process scheduler.
		SchedulerProcess schedulerProcess = new SchedulerProcess(60000, 60000, true, this, name + " scheduler");
		DisplayController.processScheduler.addProcess(schedulerProcess);
	}


	@Override
	public void run()
	{
		// Seconds since the epoch, the unit Schedule.isActive is given here and elsewhere.
		final long time = (System.currentTimeMillis() / 1000L);

		Schedule schedule_that_should_be_active = null;

		// Figure out which time-based schedule to run.
		synchronized(storageLock) {
		synchronized(timeBasedSchedules)
		{
			boolean somethingRemoved = false;
			try
			{

				int tbsCount = timeBasedSchedulesArray.length;
				Sequence fSeq = null;
				int priority = 100;
				int i = 0;

				// Look for a schedule that is active right now for queueing and playing.
				while (i < tbsCount)
				{
					// The array follows the set's sorted order, so the first active schedule whose
					// sequence can be fetched wins. Schedule's ordering therefore decides which of
					// several active schedules plays.
					Schedule s = timeBasedSchedulesArray[i++];
					if (!s.isActive(time)) continue;

					// A schedule without a positive duration is one-shot: its payload is deployed
					// once, it is removed, and the set is saved at once so it cannot fire again
					// after a restart.
					if (s.getDuration() <= 0)
					{
						s.deployPayload(this);
						timeBasedSchedules.remove(s);
						somethingRemoved = true;
						try { storeSchedules(); }
						catch (IOException ex) { Log.error(LOG_ID, ex); }
						continue;
					}

					// A title that cannot be fetched gives null, and the loop moves on.
					// timeBasedSchedule and the priority still keep that schedule unless a later
					// active schedule replaces them.
					fSeq = getSequence(s.getScheduledSequence());
					priority = s.getPriority();
					schedule_that_should_be_active = s;

					// If we found a schedule that's active and plays something, break.
					if (fSeq != null) break;
				}

				synchronized(this)
				{
					timeBasedSequence = fSeq;
					timeBasedSequencePriority = priority;
					timeBasedSchedule = schedule_that_should_be_active;
				}

				// Deploy the payloads of any remaining active zero-duration schedules.
				while (i < tbsCount)
				{
					Schedule s = timeBasedSchedulesArray[i++];
					if (!s.isActive(time) || s.getDuration() != 0) continue;
					s.deployPayload(this);
					timeBasedSchedules.remove(s);
					somethingRemoved = true;
					try { storeSchedules(); }
					catch (IOException ex) { Log.error(LOG_ID, ex); }
				}
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
			if (somethingRemoved) timeBasedSchedulesArray  = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
		}
		}

		calculateScheduledSequence();
	}


	public void firstCycleCompleted()
	{
		firstSequenceCycleCompleted = true;
	}

	public void calculateScheduledSequence()
	{
		final long timeInMillis = System.currentTimeMillis();
		final long time = (timeInMillis / 1000L);
		// 100 doubles as no candidate. With the <= comparisons, ties go to the schedule met last
		// in iteration.
		int priority = 100;
		int infrequent_priority = 100;
		Sequence active = null;
		Scheduler rl = null;
		SchedulerReason reason = SchedulerReason.DEFAULT;

		Schedule schedule_to_activate = null;
		Schedule infrequent_schedule_to_activate = null;

		// If there's an override, don't worry about anything else. Just assign that sequence and return.
		if (overrideSequence != null) {
			if (currentSequence != overrideSequence) {
				displayDriver.setSequence(overrideSequence, null);
				currentSequence = overrideSequence;
				currentInfrequentSequence = overrideSequence;
				notifyOfDisplayChange(overrideSequence, SchedulerReason.OVERRIDE, false);
			}

			Watchdog.checkIn(1);
			startupCompletedLock.finish(true);
			return;
		}

		String seqTitle = null;

		// First check our data-based schedules, looking for priority.
		synchronized(dataBasedSchedules)
		{
			Iterator<Schedule> i = dataBasedSchedules.reusableValuesIterator();

			while (i.hasNext())
			{
				Schedule s = i.next();

				// The latest event from the schedule's source; until a source has sent one, its
				// schedules cannot fire.
				EventsEventPacket p = eventData.get(s.getSourceID());

				if (p == null) continue;

				// The event must still be active (milliseconds), the schedule must be active
				// (seconds), and the event value must fall within the schedule's range.
				if (p.isActive(timeInMillis) && s.isActive(time) && s.isDataInRange(p.getEventValue()))
				{
					if (s.getPriority() <= priority)
					{
						priority = s.getPriority();
						seqTitle = s.getScheduledSequence();
						schedule_to_activate = s;
					}
					if (s.getPriority() <= infrequent_priority)
					{
						infrequent_priority = s.getPriority();
						infrequent_schedule_to_activate = s;
					}
				}
			}
		}


		// If we can't continue with this one because it does not have a higher priority, return.
		if (firstSequenceCycleCompleted || priority < dataBasedSchedulePriority)
		{
			// If this schedule list has a sequence to display, fire away.
			if (seqTitle != null)
			{
				Sequence fSeq = getSequence(seqTitle);
				if (fSeq != null)
				{
					active = fSeq;
					dataBasedSchedulePriority = priority;
					rl = this;
					reason = SchedulerReason.EVENT;
				}
				else
				{
					// An unfetchable title releases the data-driven hold, letting time-based or
					// default sequences take over.
					dataBasedSchedulePriority = 100;
					schedule_to_activate = null;
				}
			}
			else
			{
				dataBasedSchedulePriority = 100;
				schedule_to_activate = null;
			}
		}
		else
		{
			// This early return checks in with the watchdog but does not finish
			// startupCompletedLock.
			Watchdog.checkIn(1);
			return;
		}


		// If the current time-based sequence has a higher priority, use it instead.
		synchronized(this)
		{
			// Time-based wins when there is no data-driven sequence or its number is strictly
			// lower. Example: data-driven 10 and time-based 5 gives time-based; a tie at 5 keeps
			// the data-driven one.
			if (active == null || (timeBasedSequence != null && timeBasedSequencePriority < priority)) {
				active = timeBasedSequence;
				schedule_to_activate = timeBasedSchedule;
				rl = null;
				reason = SchedulerReason.TIME;
			}

			if (active == null || (timeBasedSequence != null && timeBasedSequencePriority < infrequent_priority)) {
				infrequent_schedule_to_activate = timeBasedSchedule;
			}
		}

		// Otherwise, use the default sequence.
		if (active == null) {
			active = defaultSequence;
			rl = null;
			schedule_to_activate = null;
			currentInfrequentSequence = defaultSequence;
		}
		else if (infrequent_schedule_to_activate != null) {
			currentInfrequentSequence = getSequence(infrequent_schedule_to_activate.getScheduledSequence());
		}
		else {
			currentInfrequentSequence = defaultSequence;
		}


		// Resent when the result changed, or when an event-driven schedule chose a sequence equal
		// to the default, so the driver receives this scheduler as the event context.
		if (active != null && (currentSequence == null || !currentSequence.equals(active) || (active.equals(defaultSequence) && rl != null)))
		{
			// An event-driven sequence must finish a cycle before another data-based
			//  schedule of equal or lower priority may replace it.
			if (rl != null) firstSequenceCycleCompleted = false;
			displayDriver.setSequence(active, rl);

			// Marked frequent if either the outgoing or the incoming schedule listens to one of
			// the sources isFrequentEvent names.
			boolean frequent = isFrequentEvent(currentSchedule) || isFrequentEvent(schedule_to_activate);

			notifyOfDisplayChange(active, reason, frequent);
			currentSequence  = active;
			currentSchedule = schedule_to_activate;
		}

		Watchdog.checkIn(1);
		startupCompletedLock.finish(true);
	}

	private boolean isFrequentEvent(Schedule s) {
		// Exact matches against three fixed source IDs; a null source ID gives false, because
		// equals is called on the literal.
		if (s == null) return false;
		String source = s.getSourceID();
		if ("Radar".equals(source)) return true;
		if ("RadarKPH".equals(source)) return true;
		if ("RadarMPH".equals(source)) return true;
		return false;
	}


	public Sequence getCurrentInfrequentMessage()
	{
		return currentInfrequentSequence;
	}


	private void notifyOfDisplayChange(Sequence active, SchedulerReason reason, boolean frequentEventRelated)
	{
		// Server failures, including a server never set through setServer, are logged and
		// swallowed, so the display change already made still stands.
		try
		{
			server.displayChanged(active, frequentEventRelated);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}


	public Schedule[] getSchedules()
	{
		Schedule[] schedules = null;
		// Locks timeBasedSchedules then dataBasedSchedules, the same order storeSchedules uses.
		// Time-based schedules come first in sorted order, then data-driven ones.
		synchronized(timeBasedSchedules) {
			synchronized(dataBasedSchedules) {
				schedules = new Schedule[timeBasedSchedules.size()+dataBasedSchedules.size()];

				int n = 0;
				for (Schedule s : timeBasedSchedules) {
					schedules[n++] = s;
				}

				Iterator<Schedule> i = dataBasedSchedules.valuesIterator();
				while (i.hasNext()) {
					schedules[n++] = i.next();
				}
			}
		}

		return schedules;
	}


	public boolean isScheduleValid(Schedule schedule)
	{
		// A schedule is checked only against schedules of its own kind. An equal schedule, such as
		// itself when already added, does not count as a conflict.
		if (schedule.isDataDriven()) {
			synchronized(dataBasedSchedules) {
				Iterator<?> i = dataBasedSchedules.valuesIterator();
				while (i.hasNext()) {
					Schedule s = (Schedule)i.next();
					if (schedule.conflicts(s) && !schedule.equals(s)) return false;
				}
			}
		}
		else {
			synchronized(timeBasedSchedules) {
				Iterator<Schedule> i = timeBasedSchedules.iterator();
				while (i.hasNext()) {
					Schedule s = i.next();
					if (schedule.conflicts(s) && !schedule.equals(s)) return false;
				}
			}
		}

		return true;
	}


	public boolean setDefaultSequence(String sequenceTitle)
	{
		Sequence df = defaultSequence;

		// An unknown title leaves the default null. The old default is disposed only when a
		// different object replaces it.
		final Sequence ndf = defaultSequence = getSequence(sequenceTitle);

		if (df != null && defaultSequence != df) df.dispose();

		// Returns false for an unknown title or the shared blank sequence; only a real sequence
		// turns a switched-off sign back on.
		if (ndf == null || ndf == blankSequence) return false;

		if (signOff) {
			setSignOn(true);
		}
		return true;
	}


	public boolean setOverrideSequence(String sequenceTitle)
	{
		Sequence os = overrideSequence;

		// Null or empty clears the override and releases the cycle hold; run and a fresh
		// calculation then restore the scheduled sequence.
		if (sequenceTitle == null || "".equals(sequenceTitle)) {
			overrideSequence = null;
			if (os != null) os.dispose();
			firstSequenceCycleCompleted = true;
			run();
			calculateScheduledSequence();
			return true;
		}

		final Sequence nos = overrideSequence = getSequence(sequenceTitle);

		// MULTI-string messages are reparsed each time they are set as an override.
		if (nos instanceof Message) {
			if (((Message)nos).getData() instanceof MultiString) {
				System.out.println("We've got a MULTI string!");
				((MultiString)((Message)nos).getData()).reparse();
			}
		}

		// If the old override is on display, the driver swaps to the new object in place; an
		// unknown title brings the scheduled sequence back.
		if (currentSequence == os) {
			System.out.println("Reloading the override sequence.");
			if (nos == null) { firstSequenceCycleCompleted = true; calculateScheduledSequence(); }
			else if (os != nos) displayDriver.reloadSequence(nos);
		}

		// Disposed only after the driver has been moved off it or given the new object.
		if (os != null && overrideSequence != os) os.dispose();

		if (nos == null || nos == blankSequence) return false;

		if (signOff) {
			setSignOn(true);
		}
		return true;
	}


	public void addSchedule(Schedule schedule)
	{
		// Data-driven schedules are stored under their source ID, and a filter subscription is
		// sent to the source daemon so events for that source reach eventPacket.
		if (schedule.isDataDriven()) {
			synchronized(dataBasedSchedules) {
				dataBasedSchedules.put(schedule.getSourceID(), schedule);
			}
			EventsFilterPacket p = new EventsFilterPacket(schedule.getSourceID(), 0, this);
			sourceDaemon.localPacketHandler.subscriptionPacket(p);
		} else {
			synchronized(timeBasedSchedules) {
				if (timeBasedSchedules.contains(schedule)) {
					System.out.println("Scheduler.addSchedule: Huh, the schedule is already in the set?");
				}
				// A TreeSet keeps one of any schedules its ordering treats as equal, so a
				// duplicate add changes nothing; the array snapshot is rebuilt either way.
				timeBasedSchedules.add(schedule);
				timeBasedSchedulesArray = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
			}

			// Re-evaluated at once only if the new schedule is already active; otherwise the
			// periodic task picks it up.
			if (schedule.isActive((System.currentTimeMillis() / 1000L))) {
				run();
			}
		}
	}


	/**
	 * Recomputes from the last time-based result, without re-running run.
	 */
	public void recalculate() {
		calculateScheduledSequence();
	}


	public void cancelSchedule(Schedule schedule)
	{
		boolean dataDriven = schedule.isDataDriven();

		if (dataDriven)
		{
			String id = schedule.getSourceID();

			synchronized(dataBasedSchedules) {
				// Removes only this schedule from its source's list, then cancels this scheduler's
				// filter on that source.
				dataBasedSchedules.remove(id, schedule);
			}

			EventsFilterCancellationPacket p = new EventsFilterCancellationPacket(id, this);
			sourceDaemon.localPacketHandler.subscriptionCancellationPacket(p);
		}
		else {
			synchronized(timeBasedSchedules) {
				timeBasedSchedules.remove(schedule);
				timeBasedSchedulesArray = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
			}
		}

		// Recomputes only when the shown sequence's title matches the cancelled schedule's;
		// time-based removal needs run to pick a new time-based winner.
		if (currentSequence != null && currentSequence.getTitle().equals(schedule.getScheduledSequence())) {
			if (!dataDriven) {
				run();
			}
			else {
				calculateScheduledSequence();
			}
		}
	}


	public boolean isScheduleActive() {
		// Reflects the last run: true only if an active time-based schedule had a fetchable
		// sequence.
		return timeBasedSequence != null;
	}


	public boolean unitUsesSchedules() {
		// True with any time-based schedule or more than one data-driven schedule. With exactly
		// one data-driven schedule, it is true only if the "BatteryVoltage" list does not hold
		// exactly one entry, so a lone schedule under that key gives false.
		return timeBasedSchedules.size() > 0 || dataBasedSchedules.size() > 1 || (dataBasedSchedules.size() == 1 && dataBasedSchedules.getArrayList("BatteryVoltage").size() != 1);
	}


	public Sequence getDefaultSequence() {
		Sequence s = defaultSequence;
		return s;
	}

	public Sequence getOverrideSequence() {
		Sequence s = overrideSequence;
		return s;
	}


	/**
	 * Records the state, then passes it to the driver; getSignOn reads the recorded state.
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


	class DisplaySequence implements Comparable<Object>
	{
		public long expirationDate;
		public String sequenceTitle;
		public int priority;

		public DisplaySequence(int priority, long expirationDate, String sequenceTitle)
		{
			this.priority = priority;
			this.expirationDate = expirationDate;
			this.sequenceTitle = sequenceTitle;
		}

		@Override
		public int compareTo(Object o) {
			DisplaySequence ds = (DisplaySequence)o;
			// Orders by priority, then by expiration date, then by title.
			int ret = priority - ds.priority;
			if (ret != 0) return ret;
			ret = (int)(expirationDate - ds.expirationDate);
			if (ret != 0) return ret;
			return sequenceTitle.compareTo(ds.sequenceTitle);
		}

		@Override
		public boolean equals(Object o) {
			DisplaySequence ds = (DisplaySequence)o;
			if (priority == ds.priority && expirationDate == ds.expirationDate && sequenceTitle.equals(ds.sequenceTitle)) return true;
			return false;
		}

		@Override
		public int hashCode() {
			int code = 37;
			code = (17 * code) + priority;
			code = (17 * code) + (int) (expirationDate ^ (expirationDate >>> 32));
			code = (17 * code) + sequenceTitle.hashCode();
			return code;
		}
	}


	private Sequence fetchSequence(String title)
	{
		Sequence fetchedSequence;
		// The lock is held from setting sequenceToFetch until the result is read, so concurrent
		// fetches cannot overwrite each other's title or result slot.
		synchronized(fetchSequenceLock)
		{
			sequenceToFetch = title;
			this.fetchedSequence = null;
			try
			{
				// An IOException is printed and the fetch yields whatever the slot holds, normally
				// null.
				librarian.requestItem(title);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}

			// The above call responds in our librarianPacketHandler, which ends up assigning this.fetchedSequence.
			fetchedSequence = this.fetchedSequence;
		}

		return fetchedSequence;
	}


	private final Sequence getSequenceFromCache(String title) {
		// First matching slot wins; reads without taking the sequenceCache lock.
		for (int i = 0; i < SEQUENCE_CACHE_SIZE; i++) {
			if (title.equals(sequenceCacheTitles[i])) return sequenceCache[i];
		}

		return null;
	}


	private Sequence getSequence(String title)
	{
		// A null title yields a fresh BlankSequence, not the shared blankSequence, so callers
		// treat it as a real sequence.
		if (title == null) return new BlankSequence();

		Sequence seq = null;
		synchronized(sequenceCache)
		{
			for (int i = 0; i < SEQUENCE_CACHE_SIZE; i++)
			{
				if (title.equals(sequenceCacheTitles[i]))
				{
					seq = sequenceCache[i];
					// Cached messages holding a MULTI string are never served from cache and are
					// always fetched again.
					if (seq instanceof Message && ((Message)seq).getData() instanceof MultiString) continue;

					return seq;
				}
			}
		}

		return fetchSequence(title);
	}


	private void cacheSequence(Sequence sequence)
	{
		String title = sequence.getTitle();

		synchronized(sequenceCache)
		{
			boolean notStored = true;
			// Every slot with this title is replaced. A new title takes the next round-robin slot:
			// with all 16 slots full, the 17th distinct title overwrites slot 0, the earliest
			// insertion.
			for (int i = 0; i < SEQUENCE_CACHE_SIZE; i++) {
				if (title.equals(sequenceCacheTitles[i])) {
					sequenceCache[i] = sequence;
					notStored = false;
				}
			}

			if (notStored)
			{
				sequenceCacheTitles[sequenceCacheIndex] = title;
				sequenceCache[sequenceCacheIndex] = sequence;
				sequenceCacheIndex = (sequenceCacheIndex+1) % SEQUENCE_CACHE_SIZE;
			}
		}

		// If the default or override has this title, it is swapped for the new object so later
		// identity checks match the cached copy.
		if (defaultSequence != null) {
			if (title.equals(defaultSequence.getTitle())) {
				defaultSequence = sequence;
			}
		}

		if (overrideSequence != null) {
			if (title.equals(overrideSequence.getTitle())) {
				overrideSequence = sequence;
			}
		}
	}


	Object storageLock = new Object();
	public void storeSchedules() throws IOException
	{
		synchronized(storageLock)
		{
			RandomAccessFile indexFile = new RandomAccessFile("scheduler." + name + ".index", "rws");
			// The index file holds one byte naming the current data file. The other file is
			// written, so a crash mid-write leaves the previous one intact. Example: index 0
			// writes file 1; an empty index gives which 1, which becomes 0.
			int which = 1;
			if (indexFile.length() > 0) {
				which = indexFile.readUnsignedByte();
			}
			which = (which + 1)%2;

			FileOutputStream fos = new FileOutputStream("scheduler." + name + "." + which + ".data");
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
			long time = System.currentTimeMillis() / 1000L;

			// Drop completed schedules before writing. Synchronized because this
			// may be called from other threads than the one running the schedules.
			boolean somethingRemoved = false;
			synchronized(timeBasedSchedules)
			{
				Iterator<Schedule> i = timeBasedSchedules.iterator();
				while (i.hasNext()) {
					Schedule s = i.next();
					// Finished schedules are dropped before writing, so they are neither saved nor
					// kept in memory.
					if (s.completed(time)) {
						somethingRemoved = true;
						i.remove();
					}
				}

				if (somethingRemoved) timeBasedSchedulesArray = timeBasedSchedules.toArray(Schedule.SCHEDULE_NULL_ARRAY);
			}

			int protocolVersion = 1;
			out.writeByte(protocolVersion);

			// Starts at 1 for the default-sequence packet, which is always written; "_blank"
			// stands in when there is no default.
			int totalSize = 1;
			synchronized(timeBasedSchedules) {
			synchronized(dataBasedSchedules) {
				totalSize += dataBasedSchedules.size();
				totalSize += timeBasedSchedules.size();
			if (overrideSequence != null) totalSize++;
			out.writeInt(totalSize);

			if (defaultSequence != null) {
				SchedulerSequencePacket.writePacket(out, protocolVersion, defaultSequence.getTitle());
			} else {
				SchedulerSequencePacket.writePacket(out, protocolVersion, "_blank");
			}

			if (overrideSequence != null) {
				SchedulerOverrideSequencePacket.writePacket(out, protocolVersion, overrideSequence.getTitle());
			}

				for (Schedule s : timeBasedSchedules) {
					s.write(out, protocolVersion);
				}
				Iterator<?> i = dataBasedSchedules.valuesIterator();
				while (i.hasNext()) {
					((Schedule)i.next()).write(out, protocolVersion);
				}
			}
			}

			out.flush();
			// The data is forced to disk before the index points at it, so the index never names a
			// partly written file.
			fos.getFD().sync();
			out.close();

			indexFile.seek(0L);
			indexFile.writeByte(which);
			indexFile.getFD().sync();
			indexFile.close();

			// Syncs the directory so newly created files survive a power loss.
			FileUtils.fsyncDirectory(new File("."));
		}
	}

	public void readSchedules() throws IOException
	{
		// Cleared first so a missing or empty store leaves no stale override. When the index is
		// empty, the default becomes the shared blank sequence.
		overrideSequence = null;

		RandomAccessFile indexFile = new RandomAccessFile("scheduler." + name + ".index", "rws");

		if (indexFile.length() == 0) {
			defaultSequence = blankSequence;
			overrideSequence = null;
			indexFile.close();
		}
		else {
			int which = indexFile.readUnsignedByte();
			indexFile.close();

			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream("scheduler." + name + "." + which + ".data")));

			// Every packet goes to SchedulesLoader, which replays it through addSchedule or the
			// default and override setters; data-driven schedules therefore resubscribe to their
			// sources.
			SchedulerProtocol.readPackets(in, new SchedulesLoader());

			in.close();
		}
	}


	private final class SchedulesLoader extends SchedulerPacketHandler
	{
		@Override public void setProtocolHandler(SchedulerProtocol protocol) {}

		@Override public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) { addSchedule(p.getSchedule()); }

		@Override public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) { addSchedule(p.getSchedule()); }

		@Override public void recurrentPacket(SchedulerRecurrentPacket p) { addSchedule(p.getSchedule()); }

		@Override public void terminatedEventPacket(SchedulerTerminatedEventPacket p) { addSchedule(p.getSchedule()); }

		@Override public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) { addSchedule(p.getSchedule()); }

		@Override
		public void sequencePacket(SchedulerSequencePacket p) {
			// Stored default and override titles are applied only while the configuration entry
			// "NTCIP Interface Status" is not "active".
			if (!"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"))) {
				setDefaultSequence(p.getSequenceTitle());
			}
		}

		@Override public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) { addSchedule(p.getSchedule()); }

		@Override
		public void signShutdownPacket(SchedulerSignShutdownPacket packet)
		{
			addSchedule(packet.getSchedule());
		}

		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
			if (!"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"))) {
				setOverrideSequence(p.getSequenceTitle());
			}
		}
	}

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		/**
		 * notifyAll under the scheduler's monitor wakes start, which waits for the librarian.
		 */
		@Override public void setProtocolHandler(LibrarianProtocol p) { synchronized(Scheduler.this) { librarian = p; Scheduler.this.notifyAll(); } }

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			Sequence item = p.getItem();
			String title = item.getTitle();

			Sequence cached = getSequenceFromCache(title);

			// New or changed items, and any message holding a MULTI string, get a fresh wrapper
			// object that is cached and reloaded if its title is on display. Equal items reuse the
			// cached object, keeping identity comparisons with currentSequence stable.
			if (!item.equals(cached) || (item instanceof Message && ((Message)item).getData() instanceof MultiString))
			{
				if (item instanceof Message) item = new Message((Message)item);
				else item = new NestedSequence(item);

				if (currentSequence != null && currentSequence.getTitle().equals(title)) {
					displayDriver.reloadSequence(item);
				}

				cacheSequence(item);
			}
			else {
				item = cached;
			}

			// Only a reply whose title matches the pending fetch fills the result slot and wakes
			// waiters on fetchSequenceLock.
			if (title.equals(sequenceToFetch)) {
				sequenceToFetch = "";
				fetchedSequence = item;
				synchronized(fetchSequenceLock) {
					fetchSequenceLock.notifyAll();
				}
			}
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			String title = p.getSequenceName();
			synchronized(fetchSequenceLock) {
				// A reply for a title that is not pending is ignored; otherwise the fetch
				// completes with null.
				if (title.equals(sequenceToFetch)) {
					sequenceToFetch = "";
					fetchedSequence = null;
					fetchSequenceLock.notifyAll();
				}
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			Log.warn(LOG_ID, "Librarian Error: " +  p.getError());
			synchronized(fetchSequenceLock) {
				// An error carries no title, so it cancels whichever fetch is pending with a null
				// result.
				if (!"".equals(sequenceToFetch)) {
					sequenceToFetch = "";
					fetchedSequence = null;
					fetchSequenceLock.notifyAll();
				}
			}
		}
	}

	@Override
	public void eventPacket(EventsEventPacket p)
	{
		synchronized(eventData)
		{
			String sid = p.getSourceID();
			// One packet per source is kept. An existing one is updated in place; a new one is
			// stored as a copy rather than the caller's object. The choice is then recomputed.
			EventsEventPacket hp = eventData.get(sid);
			if (hp != null) {
				hp.copy(p);
			} else {
				eventData.put(sid, new EventsEventPacket(p));
			}
		}

		calculateScheduledSequence();
	}

	/**
	 * The scheduler consumes only event packets; the handlers below ignore every other kind it
	 * receives.
	 */
	@Override public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}

	@Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}

	@Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}

	public void filterPacket(EventsFilterPacket p) {}

	public void filterCancellationPacket(EventsFilterCancellationPacket p) {}

	@Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}

	@Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}

	@Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}

	@Override public void argumentPacket(EventsArgumentPacket p) {}

	@Override public void dataRequestPacket(EventsDataRequestPacket p) {}

	@Override public void textDataPacket(EventsTextDataPacket p) {}

	@Override public void graphicsDataPacket(EventsGraphicsDataPacket p) {}

	@Override public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

	@Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}

	@Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}

	@Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}

	@Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}

	@Override public void subscriptionPacket(EventsFilterPacket p) {}

	@Override public void descriptionPacket(EventsEventDescriptionPacket p) {}

	@Override public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}

	@Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}

	@Override public void connectionClosed() {}

	@Override public void connectionOpened() {}

	@Override
	public String toString()
	{
		return "Scheduler \"" + this.name + "\"";
	}

	public void waitUntilRunning()
	{
		// Waits at most 60 seconds for a completed calculation pass, then logs whether or not one
		// finished.
		startupCompletedLock.waitUntilFinished(60000L);
		Log.info(LOG_ID, "Scheduler.waitUntilRunning is finished and the active schedule is " + currentInfrequentSequence);
	}
}
