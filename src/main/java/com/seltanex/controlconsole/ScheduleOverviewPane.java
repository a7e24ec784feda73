/*
 * Shows a month calendar marking when time-based schedules are active, and lets the user page
 * between months, open the schedule managers, and export or import schedules through a flash
 * drive. Schedules come from the scheduler protocol through the inner packet handler, which sorts
 * them into a time-based list and a data-driven list. While the pane is visible, the handler also
 * queues run() on the Swing thread so the calendar is redrawn. Both showPane and
 * handleRequestedSchedule block until setProtocolHandler has supplied the protocol. Flash-drive
 * access goes through a socket to a local mount daemon, opened on the first showPane; each export
 * or import mounts the drive, uses /mnt/schedules.stb and unmounts it.
 */
package com.seltanex.controlconsole;

import com.seltanex.commandcenter.MonthCalendar;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ScheduleOverviewPane extends JPanel implements ControlPane, ActionListener, ScheduleRequester, Runnable {
	
	private MediaFetcher mediaFetcher;
    private MonthCalendar scheduleCalendar;
	private ArrayList<?> previousMonths = new ArrayList<Object>();
	private ArrayList<?> laterMonths = new ArrayList<Object>();
	private SchedulerProtocol scheduler;
	private JButton nextButton, previousButton;
	private JButton allButton, dataButton;
	private JButton doneButton;
	private JButton exportButton, importButton;
	
	/**
	 * Vectors, because the packet handler adds and removes entries while the Swing side reads
	 * them. Readers iterate over an ArrayList copy, so each pass works on a snapshot.
	 */
	private List<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private List<Schedule> dataBasedSchedules = new Vector<Schedule>(); 
	
	/**
	 * Only the first showPane requests the schedule list and opens the mount socket; later calls
	 * just redraw the calendar.
	 */
	private boolean notInitialized = true;
	
	/**
	 * Volatile because showPane and hidePane set it while the packet handler methods read it to
	 * decide whether to queue a redraw.
	 */
	private volatile boolean paneVisible = false;
	
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
	
	/**
	 * The connection to the mount daemon. It stays null if connecting failed, and mountFlashDrive
	 * then reports failure.
	 */
	private Socket mountSocket;
	private InputStream mountSocketIn;
	private OutputStream mountSocketOut;
	
	public ScheduleOverviewPane(MediaFetcher mediaFetcher) {
		this.mediaFetcher = mediaFetcher;
	
		JPanel cp;
		JPanel bp;
		
		JButton b;
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		cp = new JPanel();
		cp.setLayout(new BoxLayout(cp, BoxLayout.X_AXIS));
		add(cp);
		
		previousButton = b = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
		b.addActionListener(this);
		b.setAlignmentY(0f);
		b.setMargin(ControlConsole.buttonMargins);
		cp.add(b);
		
		cp.add(Box.createHorizontalGlue());
		scheduleCalendar = new MonthCalendar(mediaFetcher, System.currentTimeMillis(), ControlConsole.fontManager, scheduler, ControlConsole.dataSourcesListModel);
		// Uses the larger 64x48 cells only when the classic interface is off.
		if ( ControlConsole.classicInterface == false )
            scheduleCalendar.setCellSize(64,48);
		scheduleCalendar.setBoardSize(ControlConsole.boardWidth, ControlConsole.boardHeight);
		scheduleCalendar.drawHeading(true);
		scheduleCalendar.setAlignmentX(0.5f);
		scheduleCalendar.setAlignmentY(0f);
		cp.add(scheduleCalendar);
		cp.add(Box.createHorizontalGlue());
		
		nextButton = b = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		b.setAlignmentY(0f);
		b.addActionListener(this);
		b.setMargin(ControlConsole.buttonMargins);
		cp.add(b);
		
		add(Box.createVerticalGlue());
		
		bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		add(bp);
		bp.add(Box.createHorizontalStrut(2));
		allButton = b = new JButton(TR.get("Schedules"));
		b.setMargin(ControlConsole.buttonMargins);
		b.addActionListener(this);
		bp.add(b);
		bp.add(Box.createHorizontalStrut(2));
		dataButton = b = new JButton(TR.get("Events"));
		b.setMargin(ControlConsole.buttonMargins);
		b.addActionListener(this);
		bp.add(b);
		bp.add(Box.createHorizontalGlue());
		
		bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		add(bp);
		bp.add(Box.createHorizontalStrut(8));
		exportButton = b = new JButton(TR.get("Export"));
		b.setMargin(ControlConsole.buttonMargins);
		bp.add(b);
		b.addActionListener(this);
		bp.add(Box.createHorizontalStrut(8));
		importButton = b = new JButton(TR.get("Import"));
		b.setMargin(ControlConsole.buttonMargins);
		bp.add(b);
		b.addActionListener(this);
		bp.add(Box.createHorizontalGlue());		
		doneButton = b = new JButton(TR.get("Finished"));
		b.setMargin(ControlConsole.buttonMargins);
		b.addActionListener(this);
		bp.add(b);
		bp.add(Box.createHorizontalStrut(8));
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if ( source == nextButton )
			goToNextCalendar();
		if ( source == previousButton )
			goToPreviousCalendar();
		if ( source == allButton )
		{
			// Passes a sorted TreeSet copy of the list, so the manager never holds the live
			// Vector; mode 1 is used for time-based schedules and mode 2 for the data-driven ones.
			mediaFetcher.manageSchedules(1, new TreeSet<Schedule>(new ArrayList<Schedule>(timeBasedSchedules)), Calendar.getInstance());
		}
		if ( source == dataButton )
		{
			mediaFetcher.manageSchedules(2, new TreeSet<Schedule>(new ArrayList<Schedule>(dataBasedSchedules)), Calendar.getInstance());
		}
			
		if ( source == doneButton )
			ControlConsole.goBack();
		
		if ( source == exportButton )
		{
			if ( ! mountFlashDrive() )
			{
				mediaFetcher.showText(TR.get("Failed to read flash drive. If you just inserted the drive, please wait 5-10 seconds and try again."));
				return;
			}
			try
			{
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("/mnt/schedules.stb"));
				// Sets the progress scale to one step per schedule plus a few extra steps for
				// writing and closing the file; with 4 schedules in total the scale is 7.
				int total = timeBasedSchedules.size() + dataBasedSchedules.size() + 3;
				int progress = 0;
				
				mediaFetcher.initializeProgressDisplay(TR.get("Exporting Schedules..."),
						total);
				
				ScheduleBundle bundle = new ScheduleBundle();
				for ( Schedule s : new ArrayList<Schedule>(timeBasedSchedules) )
				{
					bundle.add(s);
					mediaFetcher.displayProgress(++progress);
				}
				
				for ( Schedule s : new ArrayList<Schedule>(dataBasedSchedules) )
				{
					bundle.add(s);
					mediaFetcher.displayProgress(++progress);
				}
				
				bundle.write(out, -1);
				mediaFetcher.displayProgress(++progress);
				out.close();
				
				mediaFetcher.displayProgress(++progress);
				
			}
			catch ( IOException ex )
			{
				mediaFetcher.showText(TR.get("Failed to export the schedules:") + " " + ex);
			}
			finally
			{
				mediaFetcher.clearProgress();
				// Runs on success and on failure, so the drive is unmounted even when writing
				// throws.
				unmountFlashDrive();
			}
		}
		
		if ( source == importButton )
		{
			// If schedules are already present, the user chooses how to handle conflicts: OK
			// imports only the schedules that don't conflict, and Cancel removes everything first.
			if ( timeBasedSchedules.size() > 0 || dataBasedSchedules.size() > 1 )
			{
				mediaFetcher.presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"),
						TR.get("Import non-conflicting Schedules"),
						TR.get("Clear Schedules then Import"),
						new ChoiceRequester()
						{
							public void chosenOK()
							{
								importSchedules();
							}
							
							// Cancels each known schedule through the protocol, then empties both
							// lists locally so the conflict check in importSchedules finds
							// nothing. If a cancel throws, the remaining ones are skipped, but the
							// import still runs.
							public void chosenCancel()
							{
								try
								{
									for ( Schedule s : new ArrayList<Schedule>(timeBasedSchedules) )
									{
										scheduler.cancelSchedule(s);
									}
									timeBasedSchedules.clear();
									
									for ( Schedule s : new ArrayList<Schedule>(dataBasedSchedules) )
									{
										scheduler.cancelSchedule(s);
									}
									dataBasedSchedules.clear();
								}
								catch ( IOException ex )
								{
									ex.printStackTrace();
								}
								
								importSchedules();
							}
						});
				
			}
			else
			{
				importSchedules();
			}
			
		}
		
		
	}
	
	/**
	 * Reads the bundle from the drive and sends only the imported schedules that don't conflict
	 * with any schedule already in either list. Imported schedules are not compared with one
	 * another, and the local lists are not updated here.
	 */
	private void importSchedules()
	{
		if ( ! mountFlashDrive() )
		{
			mediaFetcher.showText(TR.get("Failed to read flash drive. If you just inserted the drive, please wait 5-10 seconds and try again."));
			return;
		}
		
		try
		{
			File f = new File("/mnt/schedules.stb");
			if ( f.exists() )
			{
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
				ScheduleBundle bundle = new ScheduleBundle(in);
				in.close();
				// Unmounts as soon as the file has been read, before any schedule is sent.
				unmountFlashDrive();
				
				Vector<Schedule> schedules = bundle.getSchedules();
				
				mediaFetcher.initializeProgressDisplay(TR.get("Importing Schedules..."),
						schedules.size());
				
				int i = 1;
				for ( Schedule s : schedules )
				{
					boolean conflicts = false;
					
					for ( Schedule cs : new ArrayList<Schedule>(timeBasedSchedules) )
					{
						if ( s.conflicts(cs) )
						{
							conflicts = true;
							break;
						}
					}
					
					if ( ! conflicts )
					{
						for ( Schedule cs : new ArrayList<Schedule>(dataBasedSchedules) )
						{
							if ( s.conflicts(cs) )
							{
								conflicts = true;
								break;
							}
						}
					}
					
					if ( ! conflicts )
					{
						scheduler.send(s);
					}
					mediaFetcher.displayProgress(i++);
				}
				mediaFetcher.clearProgress();
				
			}
			else
			{
				unmountFlashDrive();
				mediaFetcher.showText(TR.get("There is no schedule file on the USB drive."));
			}
		}
		catch ( IOException ex )
		{
			unmountFlashDrive();
			mediaFetcher.showText(TR.get("Unable to import the schedules:") + " " + ex);
		}
	}

	/**
	 * Months are 0–11, so the division carries into the next year. From month 11 (December) it
	 * goes to year+1, month 0; from month 4 it goes to the same year, month 5.
	 */
	public void goToNextCalendar() {
		int year = scheduleCalendar.getYear();
		int month = scheduleCalendar.getMonth();
		scheduleCalendar.setDate(year + (month + 1)/12, (month + 1) % 12);
		refreshCalendar();
	}

	public void goToPreviousCalendar() {
		int year = scheduleCalendar.getYear();
		int month = scheduleCalendar.getMonth();
		// Java integer division rounds toward zero, so (month-12)/12 is -1 only for month 0.
		// January goes back to year-1, month 11; month 5 gives -7/12 = 0 and moves to month 4 of
		// the same year.
		scheduleCalendar.setDate(year + (month - 12)/12, month - 1 < 0 ? 11 : month - 1);
		refreshCalendar();
	}

	/**
	 * Blocks the calling thread until the packet handler supplies the protocol, then sends the
	 * schedule; a send failure is shown as text rather than thrown.
	 */
	public void handleRequestedSchedule(Schedule schedule) {

		// Wait until the scheduler protocol has been handed to us
		
		synchronized ( this )
		{
			while ( scheduler == null )
			{
				try
				{
					wait();
				}
				catch ( InterruptedException ex ) {}
			}
		}
		
		
		try
		{
			scheduler.send(schedule);
		}
		catch ( IOException ex )
		{
			mediaFetcher.showText(TR.get("Unable to send schedule to CMS unit: ") + ex.toString());
		}
		
	}

	public void showPane(boolean forward) {
		paneVisible = true;
		
		ControlConsole.setCenter(this, null);
		
		if ( notInitialized )
		{
			try
			{
				synchronized ( this )
				{
					// Same wait as in handleRequestedSchedule: setProtocolHandler sets scheduler
					// and calls notifyAll on this object. An interrupt just loops back to waiting.
					while ( scheduler == null )
					{
						try
						{
							wait();
						}
						catch ( InterruptedException ex ) {}
					}
				}
				
				scheduler.requestScheduleList();
				
			}
			catch ( IOException ex )
			{
				mediaFetcher.showText(TR.get("Error: unable to read initial schedules: ") + ex);
				ex.printStackTrace();
			}
			// Cleared even when the request failed, so later showPane calls don't retry it.
			notInitialized = false;

			if ( mountSocket == null )
			{
				try
				{
					// Connects to the mount daemon on the local port. If that fails, the field
					// stays null, which makes every later mount attempt report failure.
					mountSocket = new Socket("127.0.0.1", 3245);
					mountSocketIn = mountSocket.getInputStream();
					mountSocketOut = mountSocket.getOutputStream();
				}
				catch ( IOException ex )
				{
					mountSocket = null;
					System.out.println("ScheduleOverviewPane: unable to connect to mount daemon: " + ex);
				}
			}
			
		}
		else
		{
            refreshCalendar();
		}
	}

	public void hidePane() {
		paneVisible = false;
	}

	public JComponent getJComponent() {
		return this;
	}
	
	/**
	 * Queued through SwingUtilities.invokeLater by the packet handler, so the redraw runs on the
	 * Swing thread.
	 */
	public void run() {
		refreshCalendar();
	}
	
	

    /**
     * One reusable three-hour window whose dates are reset for each period tested in
     * refreshCalendar. It is only used on the thread that calls refreshCalendar.
     */
    SingletonSchedule period = new SingletonSchedule(0, 1L, 10799L, "");
    /**
     * Builds one bitmask byte per day for the calendar, plus the set of schedules active on that
     * day. Only time-based schedules are counted.
     */
    private void refreshCalendar()
    {
        int dayCount = scheduleCalendar.getDayCount();

        long startDate = scheduleCalendar.getFirstDate();
        long stopDate = scheduleCalendar.getLastDate();

        byte[] days = new byte[dayCount];
        @SuppressWarnings("unchecked")
		Set<Schedule>[] scheduleLoads = new Set[dayCount];
        for ( int i = 0; i < dayCount; i ++ )
        {
            scheduleLoads[i] = new TreeSet<Schedule>();
        }

        // Mark every three hour period of each day in which a time based schedule is active
        
        long d = startDate;
        for ( Iterator<Schedule> i = new ArrayList<Schedule>(timeBasedSchedules).iterator(); i.hasNext(); )
        {
            Schedule s = i.next();
            // Walks 8 periods of 10800 from startDate for each day. Period p belongs to day p/8
            // and sets bit p%8; for example, p=13 sets bit 5 of day 1.
            for ( int p = 0; p < 8*dayCount; p ++ )
            {
                // Clamps the last window to stopDate so the test never looks past the calendar's
                // final date.
                period.setDates(d + p*10800L, Math.min(stopDate, d + p*10800L + 10799L));
                if ( s.conflictsNoPriority(period) )
                {
                	scheduleLoads[p/8].add(s);
                    days[p/8] |= 1 << (p%8);
                }
            }
        }
        
        scheduleCalendar.setDays(days);
        scheduleCalendar.setSchedules(scheduleLoads);
        
        scheduleCalendar.repaint();
    }
	
	/**
	 * Sends a schedule to one of the two lists according to isDataDriven; the same test decides
	 * which list a cancellation removes it from.
	 */
	private void addSchedule(Schedule s)
	{
		if ( s.isDataDriven() )
		{
			dataBasedSchedules.add(s);
		}
		else
		{
			timeBasedSchedules.add(s);
		}
	}
	
	
	public boolean switchTextLanguage()
	{
		return false;
	}
	
	
	public void dispose() {
		// Unregisters the packet handler from the protocol.
		scheduler.removeListener(schedulerPacketHandler);
	}

	private final boolean mountFlashDrive()
	{
		if ( mountSocketOut == null )
			return false;
		try
		{
			// Sends 1 to request a mount and then blocks for the one-byte reply.
			mountSocketOut.write(1);
			
			int ret = mountSocketIn.read();
			// The daemon reports success in bit 0 of its one-byte reply. End of stream reads as
			// -1 and counts as failure.
			if ( ret < 0 || ( ret & 1 ) != 1 )
			{
				return false;
			}
			return true;
		}
		catch ( IOException ex )
		{
			return false;
		}
	}
	
	private final boolean unmountFlashDrive()
	{
		if ( mountSocketOut == null )
			return false;
		try
		{
			// Sends 0 to request an unmount and reads the one-byte reply in the same way as
			// mountFlashDrive.
			mountSocketOut.write(0);
			
			int ret = mountSocketIn.read();
			if ( ( ret & 1 ) != 1 )
			{
				return false;
			}
			return true;
		}
		catch ( IOException ex )
		{
			return false;
		}
	}
	
    /**
     * Receives packets from the scheduler protocol. Each schedule packet adds its schedule to the
     * matching list, and while the pane is visible it queues a calendar redraw.
     */
    class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
        public void setProtocolHandler(SchedulerProtocol p)
        {
            // Takes the outer pane's monitor, which is the one the waits in showPane and
            // handleRequestedSchedule use, so notifyAll wakes both.
            synchronized ( ScheduleOverviewPane.this )
            {
                scheduler = p;
                ScheduleOverviewPane.this.notifyAll();
            }
        }

        public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
        {
        	addSchedule(p.getSchedule());
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }

        public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
        {
        	addSchedule(p.getSchedule());
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }
        public void recurrentPacket(SchedulerRecurrentPacket p)
        {
        	addSchedule(p.getSchedule());
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }
        public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
        {
        	addSchedule(p.getSchedule());
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
        	addSchedule(p.getSchedule());
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
        	addSchedule(p.getSchedule());
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }
        /**
         * Removes the cancelled schedule from whichever list its isDataDriven result selects; the
         * removal matches by equals.
         */
        public void cancellationPacket(SchedulerCancellationPacket p)
        {
        	Schedule s = p.getCanceledSchedule();
        	if ( s.isDataDriven() )
        	{
        		dataBasedSchedules.remove(s);
        	}
        	else
        	{
        		timeBasedSchedules.remove(s);
        	}
	        if ( paneVisible )
	        	SwingUtilities.invokeLater(ScheduleOverviewPane.this);
        }
        
        public void informationRequestPacket(SchedulerInformationRequestPacket p)
        {
        }
        
        ActionQueue<?> schedulerInformationPacketQueue = new ActionQueue<Object>();
        
        public void informationPacket(SchedulerInformationPacket p)
        {
        	// Holds both Vectors' own monitors, so other Vector operations wait while the lists
        	// are cleared and refilled from this packet's full set.
        	synchronized ( timeBasedSchedules )
        	{
        	synchronized ( dataBasedSchedules )
        	{
        	timeBasedSchedules.clear();
        	dataBasedSchedules.clear();
    		SchedulerPacket[] packets = p.getSchedulerPackets();
    		for(int i=0;i<packets.length;i++)
    		{
    			Schedule s = packets[i].getSchedule();
    			addSchedule(s);
    		}
        	}
        	}
    		if ( paneVisible )
                SwingUtilities.invokeLater(ScheduleOverviewPane.this);
    		
    		// Nothing in this pane queues actions here, so just run whatever is in the queue.
    		schedulerInformationPacketQueue.runQueue();
    	}

    }

}
