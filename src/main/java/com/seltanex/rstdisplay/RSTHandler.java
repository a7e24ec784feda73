/*
 * Reads and writes the radar speed trailer (RST) and speed limit trailer (SLT) settings through a
 * local librarian and scheduler, and serves the message library to the keypad message pages. The
 * constructor builds two half-white, half-black images, opens the scheduler connection, attaches
 * the two inner packet handlers and asks for the current schedules and sequences. Replies arrive
 * in those handlers, which park them in volatile fields and call run(); run() copies them into the
 * public settings fields. implementFieldValues() leaves fetching mode, sends new sequences and
 * asks for the schedule list; the reply cancels the old Radar schedules and lets run() send three
 * new speed bands. Two Swing timers push things along when replies stop coming, and the counters
 * dataReceived and dataSent are shared by all of these paths.
 */
package com.seltanex.rstdisplay;

import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.rstdisplay.rstpages.CurrentMessageActionPage;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.TextRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * ActionListener serves the two Swing timers and TextRequester takes a password. Inside this class
 * run() is called directly, by the packet handlers, the timers and the schedule senders, to merge
 * received settings or push schedules.
 */
public class RSTHandler implements ActionListener, TextRequester, Runnable
{
	private static final String	LOG_ID	= "RSTHandler";

	/**
	 * Added as listeners by connect() and removed by disconnect(). setup() gives the
	 * SchedulerProtocol a separate new MySchedulerPacketHandler.
	 */
	public final MyLibrarianPacketHandler	librarianPacketHandler	= new MyLibrarianPacketHandler();
	public final MySchedulerPacketHandler	schedulerPacketHandler	= new MySchedulerPacketHandler();

	/**
	 * Created in setup(). Replaced whenever a handler's setProtocolHandler is called.
	 */
	public LibrarianProtocol		librarian			= null;
	public SchedulerProtocol		scheduler			= null;

	/**
	 * True while current settings are being read back and false after implementFieldValues(). It
	 * picks the branch in run(), and it decides whether incoming Radar schedules are stored or
	 * cancelled.
	 */
	private volatile boolean					fetchingSettings				= true;

	/**
	 * Set to true if the run() method should send over-speed / excessive-speed /
	 * extreme-speed schedules once it's done receiving the schedules and sequences
	 * from the scheduler. Set to false if schedules are being deleted/replaced and
	 * the run() method shouldn't send the schedules out.
	 */
	private volatile boolean					puttingSchedules				= false;

	/**
	 * In fetching mode, reaching 7 stops noSchedulesTimer. The abort timer also adds one per tick
	 * until 7, so the fetch ends even when some replies never come.
	 */
	private volatile int						dataReceived					= 0;		// the number of times
																					// an event or
																					// sequence has been
																					// received
	private volatile int						dataSent						= 0;		// the number of times
																					// an event has been
																					// sent
	private volatile boolean					overSpeedSent					= false;
	/**
	 * Cleared by implementFieldValues() and set by the matching send method. When the abort timer
	 * fires in implementing mode, it sends only the bands still marked unsent.
	 */
	private volatile boolean					excessiveSpeedSent				= false;
	private volatile boolean					extremeSpeedSent				= false;

	private int									abortCount						= 0;

	/**
	 * Runs 8 s after a request round starts. Because Swing timers repeat, actionPerformed stops it
	 * when it fires and hands over to abortSchedulesTimer.
	 */
	private Timer								noSchedulesTimer				= new Timer(8000, this);

	/**
	 * Ticks every second until it stops itself. While fetching it bumps dataReceived toward 7;
	 * while implementing it sends the missing bands once and then stops.
	 */
	private Timer								abortSchedulesTimer				= new Timer(1000, this);

	/**
	 * Set by clearSchedules(). The next informationPacket cancels every listed schedule, inserts
	 * the default schedules and clears this flag.
	 */
	private boolean								reinitScheduler					= false;

	/**
	 * Mailboxes for schedules received while fetching. The handler writes one and run() copies its
	 * values and nulls it, so each received schedule is used once.
	 */
	private volatile EventSchedule normalSchedule			= null;
	private volatile EventSchedule flashingSchedule		= null;
	private volatile EventSchedule maxFlashingSchedule		= null;
	private volatile EventSchedule alternatingSchedule		= null;
	/**
	 * Sequences received while fetching. run() reads the first stage display time of the normal
	 * and flashing sequences.
	 */
	private volatile Sequence	 normalSequence			= null;
	private volatile Sequence	 flashingSequence			= null;
	private volatile Sequence	 maxFlashingSequence		= null;
	private volatile Sequence	 alternatingSequence		= null;

	// The number of sent and received items after which the counters are reset
	private static final int	IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT	= 12;

	// variables to hold the current settings
	public int normalScheduleMaximum;
	/**
	 * The three speed bands come from these fields. Over-speed is min..max, excessive is
	 * max+1..flashingMax, and extreme is flashingMax+1..999. With min 25, max 35 and flashingMax
	 * 50, the bands are 25-35 on RST_normal, 36-50 on RST_flashing and 51-999 on the extreme
	 * sequence.
	 */
	public int normalScheduleMinimum;
	public int flashingScheduleMaximum;
	/**
	 * Mode flags written by setMode() and by run() while fetching. sendExtremeSpeedSchedule uses
	 * maxFlashingScheduleExists to choose RST_max_flashing over RST_alternating.
	 */
	public boolean maxFlashingScheduleExists;
	public boolean alternatingScheduleExists;
	/**
	 * When true, sendExtremeSpeedSchedule sends no schedule for the top band, but still marks it
	 * as sent.
	 */
	public boolean blankPanels;
	/**
	 * Rates are in seconds, and implementFieldValues multiplies them by 1000 into whole
	 * milliseconds, so 0.5 becomes 500.
	 */
	public float normalSequenceRefreshRate = 0;
	public float flashingSequenceRate;
	
	/**
	 * Each flag is set true after the matching SLT message is sent to the librarian. The matching
	 * flash*SLT method resets it to false. selectedMessage is set by the mode switch methods.
	 */
	boolean setNormalMessage = false;
    boolean setWorkzoneMessage = false;
    boolean setActiveWorkzoneMessage = false;
    boolean selectedMessage = false;
    
    /**
     * Codes returned by getLatestSLTMode and getSLTMode. SLT_INACTIVE matches the stored mode
     * value "workzone".
     */
    public static final int SLT_BLANK               = 0;
    public static final int SLT_NORMAL              = 1;
    public static final int SLT_ACTIVE              = 2;
    public static final int SLT_INACTIVE            = 3;
    private int sltMode = -1;
    /**
     * setFieldsFromCurrentSLT sets exactly one of these four flags, and getSLTMode reads them
     * back.
     */
    private boolean sltBlankMode = false;
    private boolean sltActiveWorkzoneMode = false;
    private boolean sltWorkzoneMode = false;
    private boolean sltNormalMode = false;
    /**
     * Parsed from the configuration by setFieldsFromCurrentSLT. A speed that fails to parse keeps
     * its previous value, which is 0 before the first successful read.
     */
    private int sltActiveWorkzoneSpeed, sltWorkzoneSpeed, sltNormalSpeed;
    
    /**
     * Built once by the constructor and used as the two image stages of RST_alternating. Each is
     * indexed [row][column].
     */
    PictureElement panel1[][];
    PictureElement panel2[][];

	/**
	 * Static, so one instance is shared by every RSTHandler; setup() replaces it.
	 */
	private static DirectConnectionManager connectionManager;

	/**
	 * The order matters. The images must exist before any sequence uses them, setup() creates the
	 * protocols that connect() and setFieldsFromCurrent() call, and the listeners must be on
	 * before the requests go out so the replies reach this handler.
	 */
	public RSTHandler(int panelWidth, int panelHeight)
	{
		Log.info(LOG_ID, "RSTHandler Constructor, calling setup and connect");
		initAlternatingRectangles(panelWidth,panelHeight);
		setup();
		connect();
		setFieldsFromCurrent();
        setFieldsFromCurrentSLT();
	}
	
	public void clearSchedules()
	{
        // reinitScheduler is set before the list request so that the informationPacket reply
        // cancels every schedule and inserts the defaults. The override is given an empty title,
        // the same call clearOverride makes. Any failure is only logged.
        try
        {
            Log.info(LOG_ID, "RSTHandler clearing schedules");
            reinitScheduler = true;
            scheduler.setOverrideSequence("");
            scheduler.requestScheduleList();
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID,"RSTHandler error clearing schedules: ", e);
        }
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Both timers share this listener, so the event source tells them apart, and a tick can
		// match only one of the two branches.
		Object source = ev.getSource();
		if (source == noSchedulesTimer)
		{
			Log.warn(LOG_ID, "noSchedulesTimer went off");
			noSchedulesTimer.stop();
			abortCount = 0;
			abortSchedulesTimer.start();
		}
		if (source == abortSchedulesTimer)
		{
			// Fetching: each one-second tick counts as one reply. With 4 replies received, three
			// ticks bring dataReceived to 7 and the timer stops.
			if (fetchingSettings)
			{
				Log.warn(LOG_ID, "abortSchedulesTimer went off for fetching the settings");
				Log.warn(LOG_ID,"RSTHandler abortTimer() " + ((dataReceived += 1)));
				if (dataReceived >= 7)
					abortSchedulesTimer.stop();
			} else
			{
				// Implementing: each missing band is sent once, and each send calls run(). Then
				// dataReceived is set to 3, puttingSchedules is raised and run() sends all three
				// bands.
				Log.warn(LOG_ID, "abortSchedulesTimer went off for implementing the settings");
				if (!overSpeedSent)
					sendOverSpeedSchedule(normalScheduleMinimum, normalScheduleMaximum);
				if (!excessiveSpeedSent)
					sendExcessiveSpeedSchedule(normalScheduleMaximum, flashingScheduleMaximum);
				if (!extremeSpeedSent)
					sendExtremeSpeedSchedule(flashingScheduleMaximum);
				dataReceived = 3;
				abortSchedulesTimer.stop();
				puttingSchedules = true;
				run();
			}
		}
	}

	@Override
	public void handleText(String password)
	{
		// A null argument returns with no change. Otherwise every stored password is cleared, and
		// a non-empty one is added with an empty user name and the fixed argument 3. An empty
		// password leaves no password at all.
		if (password == null)
		{
			return;
		}
		
		try
		{
			AuthCredential.clearAllPasswords();
			if (!"".equals(password))
			{
				AuthCredential.addNewUser("", password, 3);
			}
		} catch (IOException e)
		{
			Log.error(LOG_ID, "RadarSpeedTrailerPane.handleText: unable to set password", e);
		}
	}

	// Clears the values read so far and requests the current schedules and sequences
	private void setFieldsFromCurrent()
	{
		// Stale mailbox values from an earlier round are dropped so they can't be merged. The
		// schedule list reply comes through informationPacket, and each item comes back as an
		// itemInsertionPacket or a noSuchSequencePacket. Each of these adds to dataReceived. A
		// failed request is logged and the method goes on, so the timer still starts.
		dataReceived = 0;
		normalSchedule = null;
		flashingSchedule = null;
		maxFlashingSchedule = null;
		alternatingSchedule = null;
		normalSequence = null;
		flashingSequence = null;
		maxFlashingSequence = null;
		alternatingSequence = null;
		fetchingSettings = true; // we are fetching settings for the first time
		try
		{
			scheduler.requestScheduleList();
		} catch (IOException ex)
		{
			Log.error(LOG_ID,
					"Unable to determine the current settings because we could not communicate with the scheduler: "
							, ex);
			ex.printStackTrace();
		}
		try
		{
			librarian.requestItem("RST_normal");
			librarian.requestItem("RST_flashing");
			librarian.requestItem("RST_max_flashing");
			librarian.requestItem("RST_alternating");
		} catch (IOException ex)
		{
			Log.error(LOG_ID,
					"Unable to determine the current settings because we could not communicate with the librarian: "
							, ex);
			ex.printStackTrace();
		}
		
		// If this timer goes off it means that the schedules or sequences were not recived befor this timer timed out
		noSchedulesTimer.start();
	}
	
	private void initAlternatingRectangles(int panelWidth, int panelHeight)
	{
		// Integer division sets the split. With a width of 7, columns 0-2 are white and columns
		// 3-6 are black in panel1, and panel2 is the reverse.
		int breakIndex = panelWidth/2;
		panel1 = new PictureElement[panelHeight][panelWidth];
		for (int row = 0; row < panelHeight; row++)
		{
			for (int col = 0; col < breakIndex; col++)
			{
				panel1[row][col] = GrayscalePictureElement.WHITE;
			}
			for (int col = breakIndex; col < panelWidth; col++)
			{
				panel1[row][col] = GrayscalePictureElement.BLACK;
			}
		}
		panel2 = new PictureElement[panelHeight][panelWidth];
		for (int row = 0; row < panelHeight; row++)
		{
			for (int col = 0; col < breakIndex; col++)
			{
				panel2[row][col] = GrayscalePictureElement.BLACK;
			}
			for (int col = breakIndex; col < panelWidth; col++)
			{
				panel2[row][col] = GrayscalePictureElement.WHITE;
			}
		}
	}

	// This function reads the current RadarSpeedTrailer variables and saves them to the server,
	// then calls run() to send the schedules
	public void implementFieldValues()
	{
		// The counters and sent flags are reset and fetching mode ends, so from now on Radar
		// schedules that arrive are cancelled instead of stored. The blank "RST Default" becomes
		// the default sequence. The schedule list requested here comes back through
		// informationPacket, which cancels the old bands and sets puttingSchedules.
		Log.info(LOG_ID, "Saving RST / SLT settings");
		dataReceived = 0; 
		dataSent = 0; 
		fetchingSettings = false;
		overSpeedSent = false;
		excessiveSpeedSent = false;
		extremeSpeedSent = false;
		
		// set a blank default sequence
		SequenceBuffer buf = new SequenceBuffer("RST Default");
		buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
		try
		{
			librarian.sendItem(buf);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "RSTHandler Unable to load radar speed tailer message: ",e);
		}
		// Counted whether or not the send succeeded, because the increment sits after the catch.
		// By the end of this method dataSent is 6.
		dataSent++;
		try
		{
			scheduler.setDefaultSequence("RST Default");
			dataSent++;
			scheduler.requestScheduleList();
		} catch (IOException e)
		{
			Log.error(LOG_ID, "Unable to save the settings because we could not communicate with the scheduler: ", e);
		}
		// If this timer goes off it means that the schedules or sequences were not sent befor this timer timed out
		noSchedulesTimer.start();

		// make the sequences; the schedules are submitted in run()
		int displayTime = (int)(normalSequenceRefreshRate * 1000);
		int flashTime = (int)(flashingSequenceRate * 1000);
		int topSpeed = flashingScheduleMaximum;

		// set continuous message to the normal RST refresh
		buf = new SequenceBuffer("RST_normal");
		// A single stage held for displayTime, so the sign refreshes the dynamic text once per
		// refresh period.
		buf.addStage(new Message(new DynamicString("<Radar>"), "", displayTime), displayTime, 0);
		try
		{
			librarian.sendItem(buf);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "Unable to load radar speed tailer message: ",e );
		}
		dataSent++;
		//flashing
		buf = new SequenceBuffer("RST_flashing");
		// Two stages of flashTime each, the dynamic text and then a blank, which makes the value
		// flash.
		buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);

		try
		{
			librarian.sendItem(buf);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "Unable to load radar speed trailer message: ",e);
		}
		dataSent++;
		//flashing top of display
		buf = new SequenceBuffer("RST_max_flashing");
		// The excessive-speed ceiling is shown as static digits alternating with a blank, for
		// example "50" on and off every flashTime.
		buf.addStage(new Message(new StaticString(Integer.toString(topSpeed)), "", flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
		try
		{
			librarian.sendItem(buf);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "Unable to load radar speed tailer message: ",e);
		}
		dataSent++;
		//alternating colors
		buf = new SequenceBuffer("RST_alternating");
		// Image, 100 ms blank, inverse image, 100 ms blank. One cycle lasts 2 × flashTime + 200
		// ms, so a flashTime of 500 gives 1200 ms.
		buf.addStage(new Message(new Image(panel1,1,1,TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
		buf.addStage(new Message(new Image(panel2,1,1,TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
		buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
		try
		{
			librarian.sendItem(buf);
		} catch (IOException e)
		{
			Log.error(LOG_ID,"RSTHandler Unable to load radar speed tailer message: ",e);
		}
		dataSent++;

		// Checks to see if it is time to actually send the schedules
		run();
	}

	// While fetching, stores the received settings; while implementing,
	// sends the schedules when requested
	@Override
	public synchronized void run()
	{

		// Each non-null mailbox is copied into the settings fields and then nulled. The existence
		// flags are only ever set true here, so getMode prefers alternating when both schedules
		// are present.
		if (fetchingSettings) // receiving settings stage
		{
			if (normalSchedule != null)
			{
				Log.info(LOG_ID,"run got normal schedule, minimum: "
						+ normalSchedule.minimum + "  maximum: " + normalSchedule.maximum);
				normalScheduleMaximum = normalSchedule.maximum;
				normalScheduleMinimum = normalSchedule.minimum;
				normalSchedule = null;
			}
			if (flashingSchedule != null)
			{
				Log.info(LOG_ID,"run got flashingSchedule max:" + flashingSchedule.maximum);
				flashingScheduleMaximum = flashingSchedule.maximum;
				flashingSchedule = null;
			}
			if (maxFlashingSchedule != null)
			{
				Log.info(LOG_ID, "run got maxFlashingSchedule");
				maxFlashingSchedule = null;
				maxFlashingScheduleExists = true;
			}
			if (alternatingSchedule != null)
			{
				Log.info(LOG_ID, "run got alternatingSchedule");
				alternatingSchedule = null;
				alternatingScheduleExists = true;
			}
			if (normalSequence != null)
			{
				// The first stage display time is what implementFieldValues wrote, in ms. A stage
				// of 1500 reads back as a rate of 1.5 s.
				normalSequenceRefreshRate = (float)(normalSequence.getStages()[0].getDisplayTime() / 1000.0);
				Log.info(LOG_ID,"run got normalSequence refreshRate:" + normalSequenceRefreshRate);
				normalSequence = null;
			}
			if (flashingSequence != null)
			{
				flashingSequenceRate = (float)(flashingSequence.getStages()[0].getDisplayTime() / 1000.0);
				Log.info(LOG_ID,"run got flashingSequence flashRate:" + flashingSequenceRate);
				flashingSequence = null;
			}
			// Seven replies close the fetch, so the fallback timer is no longer needed.
			if (dataReceived >= 7)
			{
				noSchedulesTimer.stop();
			}
		} else // sending settings stage check to see if it is time to send settings
		{
			// The flag is cleared before sending. Each send method calls run() again; Java
			// monitors are reentrant, so the nested call gets the lock, and it skips this block
			// instead of sending again.
			if (puttingSchedules)
			{
				Log.info(LOG_ID, "run() is putting schedules");
				puttingSchedules = false;
				noSchedulesTimer.stop();
				dataReceived = 3;
				sendOverSpeedSchedule(normalScheduleMinimum, normalScheduleMaximum);
				sendExcessiveSpeedSchedule(normalScheduleMaximum, flashingScheduleMaximum);
				sendExtremeSpeedSchedule(flashingScheduleMaximum);
			}

			// Trace with dataSent at 6 and dataReceived set to 3: the three sends bring dataSent
			// to 7, 8 and 9. The nested run() after the third send sees 3 + 9 = 12 and resets both
			// counters to 0.
			if (dataReceived + dataSent >= IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT)
			{ // reset the data received
				dataReceived = 0;
				dataSent = 0;
			}
		}
	}

	private void sendOverSpeedSchedule(int minimum, int maximum)
	{
		// The passed range is stored back into the fields, and the band is then sent with source
		// "Radar", which takeCareOfEventPacket matches. The band is marked as sent and counted
		// even if scheduler.send throws.
		Log.info(LOG_ID, "sendOverSpeedSchedule() " + minimum + " to " + maximum);
		normalScheduleMaximum = maximum;
		normalScheduleMinimum = minimum;
		Schedule s = new EventSchedule(30, "Radar", normalScheduleMinimum, normalScheduleMaximum, 0, "RST_normal");
		try
		{
			scheduler.send(s);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "Unable to save the settings because we could not communicate with the scheduler: "
					,e);
		}
		overSpeedSent = true;
		dataSent += 1;
		run();
	}

	private void sendExcessiveSpeedSchedule(int minimum, int maximum)
	{
		Log.info(LOG_ID, "sendExcessiveSpeedSchedule() " + minimum + " to " + maximum);
		// The lower bound is minimum + 1, so this band starts one above the normal band: a normal
		// maximum of 35 gives 36..maximum. The minimum argument is also written into
		// normalScheduleMaximum.
		flashingScheduleMaximum = maximum;
		normalScheduleMaximum = minimum;
		Schedule s = new EventSchedule(30, "Radar", normalScheduleMaximum + 1, flashingScheduleMaximum, 0,
				"RST_flashing");
		try
		{
			scheduler.send(s);
		} catch (IOException e)
		{
			Log.error(LOG_ID, "Unable to save the settings because we could not communicate with the scheduler: ",e);
		}
		excessiveSpeedSent = true;
		dataSent += 1;
		run();
	}

	private void sendExtremeSpeedSchedule(int max)
	{
		Log.info(LOG_ID, "sendExtremeSpeedSchedule() " + max);
		// The range is built from the field flashingScheduleMaximum, which both callers also pass
		// as max, up to 999. With blankPanels set nothing is sent, but the band still counts as
		// sent.
		if (!blankPanels)
		{
			String seq;
			if (maxFlashingScheduleExists)
			{
				seq = "RST_max_flashing";
			} else
			{
				seq = "RST_alternating";
			}
			Schedule s = new EventSchedule(30, "Radar", flashingScheduleMaximum + 1, 999, 0, seq);
			try
			{
				scheduler.send(s);
			} catch (IOException e)
			{
				Log.error(LOG_ID, "RSTHandler Unable to save the settings because we could not communicate with the scheduler: ",e);
			}
		}
		extremeSpeedSent = true;
		dataSent += 1;
		run();
	}
    
    public boolean switchTextLanguage()
    {
        return false;
    }
    
    /**
     * Copied from DisplayController.dc in setup() and passed to both the connection manager and
     * the scheduler protocol.
     */
    private static byte[] networkSecret = null;
    // private variables used by setup() and connect()
    private boolean setup = false;
    private boolean connected = false;

	private boolean setup()
	{
		if(!setup)
		{
			try
			{
				networkSecret = DisplayController.dc.networkSecret;
		
				// The connection manager points at the local host. The librarian is an in-process
				// client registered with the display controller's librarian server.
				connectionManager = new DirectConnectionManager("127.0.0.1",0, networkSecret, false);
				connectionManager.connect(null);
				librarian = new LocalLibrarianProtocol(null,true);
				DisplayController.dc.librarianServer.addLocalClient((LocalLibrarianProtocol) librarian);
				scheduler = new SchedulerProtocol(connectionManager, networkSecret, false, true, false, new MySchedulerPacketHandler());
		
				ConnectionManagerConnection c = null;
				// A SocketException leads straight into another attempt with no pause, so this
				// loop blocks until the connection on 40701 opens. Any other failure ends in the
				// outer catch and setup() returns false.
				while (c == null)
				{
					try
					{
						c = connectionManager.getConnection(40701);
					} catch (SocketException ex)
					{
						c = null;
						continue;
					}
				}
				scheduler.connect(c);
				scheduler.start();
				setup = true;
			}
			catch (Error | Exception e)
			{
				Log.error(LOG_ID,"Setup() Failure " , e);
				setup = false;
				return setup;
			}
		}

		return setup;
	}
	
	public boolean connect()
	{
		// getSequences and requestCurrentMessage also call this, so the listeners are back on even
		// after disconnect() took them off.
		if (!connected)
		{
			scheduler.addListener(schedulerPacketHandler);
			librarian.addListener(librarianPacketHandler);
			connected = true;
		}
		return connected;
	}
	
	public boolean disconnect()
	{
		// Returns false once the listeners are removed, and also when they were never on.
		if (connected)
		{
			scheduler.removeListener(schedulerPacketHandler);
			librarian.removeListener(librarianPacketHandler);
			connected = false;
		}
		return connected;
	}
	
	public void setMode(int modeDisplayHandlerDefined)
	{
		// Each known mode sets exactly one of the three flags. Any other value leaves all three
		// unchanged.
		if(modeDisplayHandlerDefined == ALTERNATE_FLASH_MODE)
		{
			alternatingScheduleExists = true;
			maxFlashingScheduleExists = false;
			blankPanels = false;
		}
		else if(modeDisplayHandlerDefined == FLASH_MAX_MODE)
		{
			alternatingScheduleExists = false;
			maxFlashingScheduleExists = true;
			blankPanels = false;
		}
		else if(modeDisplayHandlerDefined == BLANK_MODE)
		{
			alternatingScheduleExists = false;
			maxFlashingScheduleExists = false;
			blankPanels = true;
		}
	}
	
	/**
	 * These setters only change the fields. Nothing reaches the sign until implementFieldValues()
	 * sends sequences and schedules built from them.
	 */
	public void setNormalSpeeds(int min, int max)
	{
		normalScheduleMinimum = min;
		normalScheduleMaximum = max;
	}
	
	public void setExcessiveSpeed(int max)
	{
		flashingScheduleMaximum = max;
	}
	
	public void setRefreshRate(float rate)
	{
		normalSequenceRefreshRate = rate;
	}

	public void setFlashRate(float rate)
	{
		flashingSequenceRate = rate;
	}
	
	public int getNormalSpeedMinimum()
	{
		return normalScheduleMinimum;
	}
	
	public int getNormalSpeedMaximum()
	{
		return normalScheduleMaximum;
	}
	
	public float getRefreshRate()
	{
		return normalSequenceRefreshRate;
	}
	
	public int getExcessiveSpeed()
	{
		return flashingScheduleMaximum;
	}
	
	public float getFlashRate()
	{
		return flashingSequenceRate;
	}
	

	public static final int ALTERNATE_FLASH_MODE = 1;
	public static final int FLASH_MAX_MODE = 2;
	public static final int BLANK_MODE = 3;

	public int getMode()
	{
		// Alternating is checked first, so if run() has set both flags while fetching,
		// ALTERNATE_FLASH_MODE wins. No flags gives BLANK_MODE.
		if (alternatingScheduleExists)
		{
			return ALTERNATE_FLASH_MODE;
		} else if (maxFlashingScheduleExists)
		{
			return FLASH_MAX_MODE;
		} else
		{
			return BLANK_MODE;
		}
	}
	
	public void defineNormalMessageSLT(int normalSpeed, boolean flashNormal)
    {
        // The speed is stored under "SLT Normal Speed" for setFieldsFromCurrentSLT, then sent as a
        // 2000 ms stage titled "SLT Normal", which normalSLT selects as the default sequence. With
        // flashNormal set, the flashing beacons annotation is added. Any failure is logged and
        // leaves setNormalMessage unchanged.
        try {
        int speed = normalSpeed;
        Log.info(LOG_ID, "normal speed is %d", speed);
        // Save configuration
        InformationDaemon.setConfiguration("SLT Normal Speed", Integer.toString(speed));
        // build message
        SequenceBuffer b = new SequenceBuffer();
        // Speeds below 10 get a leading space so the text is always at least two characters: 5
        // becomes " 5" and 45 stays "45".
        b.addStage(new Message(new StaticString(speed < 10 ? (" " + speed) : Integer.toString(speed))), 2000, 0);
        b.setTitle("SLT Normal");
        if (flashNormal)
            b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation() });

        // Save message in librarian
        librarian.sendItem(b);
        setNormalMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    public void defineWorkzoneMessageSLT(int workzoneSpeed, boolean flashWorkzone)
    {
        // Same build as the normal message, stored under "SLT Workzone Speed" and titled "SLT
        // Workzone", the title that inactiveWorkzoneSLT selects.
        try
        {
            int speed = workzoneSpeed;
            Log.info(LOG_ID, "workzone speed is %d", speed);
            // Save configuration
            InformationDaemon.setConfiguration("SLT Workzone Speed", Integer.toString(speed));
            // build message
            SequenceBuffer b = new SequenceBuffer();
            b.addStage(new Message(new StaticString(speed < 10 ? (" " + speed) : Integer.toString(speed))), 2000, 0);
            b.setTitle("SLT Workzone");
            if (flashWorkzone)
                b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation() });
            // Save message in librarian
            librarian.sendItem(b);
            setWorkzoneMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
           
    }
    
    // method to set active workzone speed sign to a speed value
    public void defineActiveWorkzoneMessageSLT(int activeWorkzoneSpeed, boolean flashActive)
    {
        // Same build again, stored under "SLT Active Workzone Speed" and titled "SLT Active
        // Workzone", the title that activeWorkzoneSLT selects.
        try
        {
            int speed = activeWorkzoneSpeed;
            Log.info(LOG_ID, "active workzone speed is %d", speed);
            // Save configuration
            InformationDaemon.setConfiguration("SLT Active Workzone Speed", Integer.toString(speed));
            // build message
            SequenceBuffer b = new SequenceBuffer();
            b.addStage(new Message(new StaticString(speed < 10 ? (" " + speed) : Integer.toString(speed))), 2000, 0);
            b.setTitle("SLT Active Workzone");
            if (flashActive)
                b.addAnnotations(new Annotation[] { new FlashingBeaconsAnnotation() });
            // Save message in librarian
            librarian.sendItem(b);
            setActiveWorkzoneMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    public void flashBlankSLT(boolean flashBlank)
    {
        // Only stores "on" or "off", which getModeBeaconsSLT(SLT_BLANK) reads. No message is
        // rebuilt here.
        try{
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when blank to %b", flashBlank);
            InformationDaemon.setConfiguration("SLT Flash Blank", flashBlank ? "on" : "off");
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    public void flashNormalSLT(boolean flashNormal)
    {
        // Stores the beacon setting and marks the normal message as not yet rebuilt.
        // defineSLTDisplayMessage(SLT_NORMAL) reads this setting when it rebuilds "SLT Normal".
        try{
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when normal to %b", flashNormal);
            InformationDaemon.setConfiguration("SLT Flash Normal", flashNormal ? "on" : "off");
            setNormalMessage = false;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    public void flashWorkzoneSLT(boolean flashWorkzone)
    {
        // Stored under "SLT Flash Inactive", the key getModeBeaconsSLT reads for SLT_INACTIVE.
        try{
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when inactive workzone to %b", flashWorkzone);
            InformationDaemon.setConfiguration("SLT Flash Inactive", flashWorkzone ? "on" : "off");
            setWorkzoneMessage = false;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    public void flashActiveSLT(boolean flashActive)
    {
        // Stored under "SLT Flash Active", the key getModeBeaconsSLT reads for SLT_ACTIVE.
        try{
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when active workzone to %b", flashActive);
            InformationDaemon.setConfiguration("SLT Flash Active", flashActive ? "on" : "off");
            setActiveWorkzoneMessage = false;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    // method to set sign to blank
    public void blankSLT()
    {
        try
        {
            // getLatestSLTMode maps "blank" to SLT_BLANK, and the scheduler default becomes the
            // "_blank" sequence.
            InformationDaemon.setConfiguration("SLT Mode", "blank");
            DiskLog.log("SpeedLimitTrailerPane: switching to blank mode");
            scheduler.setDefaultSequence("_blank");
            selectedMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
    
    // method to set sign to the normal speed
    public void normalSLT()
    {
        try
        {
            // "normal" is stored and "SLT Normal" becomes the default sequence. A failure is only
            // logged at info level, with no exception attached.
            InformationDaemon.setConfiguration("SLT Mode", "normal");
            DiskLog.log("SpeedLimitTrailerPane: switching to normal mode");
            scheduler.setDefaultSequence("SLT Normal");
            selectedMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to normal.");
        }
    }
    
    // method to set sign to the workzone speed
    public void inactiveWorkzoneSLT()
    {
        try
        {
            // The stored "workzone" value maps to SLT_INACTIVE.
            InformationDaemon.setConfiguration("SLT Mode", "workzone");
            DiskLog.log("SpeedLimitTrailerPane: switching to workzone mode");
            scheduler.setDefaultSequence("SLT Workzone");
            selectedMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to workzone.");
        }
    }
    
    // method to set sign to the active workzone speed
    public void activeWorkzoneSLT()
    {
        try
        {
            // The stored "active" value maps to SLT_ACTIVE.
            InformationDaemon.setConfiguration("SLT Mode", "active");
            DiskLog.log("SpeedLimitTrailerPane: switching to active workzone mode");
            scheduler.setDefaultSequence("SLT Active Workzone");
            selectedMessage = true;
        }
        catch(Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to active workzone.");
        }
    }
    
    // method to set sign to blank w/ flashing beacons
    public void beaconsOnlySLT()
    {
        try
        {
            // Same mode value and sequence as blankSLT, plus the global "Flashing Beacons"
            // setting. Unlike blankSLT, it leaves selectedMessage alone.
            InformationDaemon.setConfiguration("SLT Mode", "blank");
            InformationDaemon.setConfiguration("Flashing Beacons", "on");
            scheduler.setDefaultSequence("_blank");
            Log.info(LOG_ID, "Set Flashing Beacons to %b", "on");
        }
        catch(Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to active workzone.");
        }
    }
	    
    public int getLatestSLTMode()
    {
        // Reads the configuration on every call, unlike getSLTMode, which returns the values
        // cached by setFieldsFromCurrentSLT. A missing or unknown value gives SLT_NORMAL.
        String mode = InformationDaemon.getConfiguration("SLT Mode");

        Log.info(LOG_ID, "setFieldsFromCurrent: SLT Mode is: %s", mode);

        if("blank".equals(mode))
            return SLT_BLANK;
        else if("active".equals(mode))
            return SLT_ACTIVE;
        else if("workzone".equals(mode))
            return SLT_INACTIVE;
        else
            return SLT_NORMAL;
    }
    
    public boolean getModeBeaconsSLT(int mode)
    {
        // True only when the stored value is exactly "on". Any other mode code gives false.
        if(mode == SLT_BLANK)
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Blank"));
        else if(mode == SLT_ACTIVE)
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Active"));
        else if(mode == SLT_INACTIVE)
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Inactive"));
        else if(mode == SLT_NORMAL)
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Normal"));
        else
            return false;
    }
    
    private void setFieldsFromCurrentSLT()
    {
        // Each speed is parsed on its own, so one bad or missing entry doesn't stop the others
        // from loading.
        try
        {
            sltNormalSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Normal Speed"));
        }
        catch (Exception | Error e)
        {
            Log.error(LOG_ID, "Failed to get SLT normal speed", e);
        }
        try
        {
            sltWorkzoneSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Workzone Speed"));
        }
        catch (Exception | Error e)
        {
            Log.error(LOG_ID, "Failed to get workzone speed", e);
        }
        try
        {
            sltActiveWorkzoneSpeed = Integer.parseInt(InformationDaemon.getConfiguration("SLT Active Workzone Speed"));
        }
        catch (Exception | Error e)
        {
            Log.error(LOG_ID, "Failed to get active workzone speed", e);
        }

        String mode = InformationDaemon.getConfiguration("SLT Mode");

        Log.info(LOG_ID, "setFieldsFromCurrent: SLT Mode is: %s", mode);

        // Uses the same mapping as getLatestSLTMode, with an unknown or missing mode falling to
        // normal, so exactly one flag ends up true.
        if("blank".equals(mode)){
            sltBlankMode = true;
            sltActiveWorkzoneMode = false;
            sltWorkzoneMode = false;
            sltNormalMode = false;
        }else if("active".equals(mode)){
            sltBlankMode = false;
            sltActiveWorkzoneMode = true;
            sltWorkzoneMode = false;
            sltNormalMode = false;
        }else if("workzone".equals(mode)){
            sltBlankMode = false;
            sltActiveWorkzoneMode = false;
            sltWorkzoneMode = true;
            sltNormalMode = false;
        }else{
            sltBlankMode = false;
            sltActiveWorkzoneMode = false;
            sltWorkzoneMode = false;
            sltNormalMode = true;
        }
    }
    /**
     * These return the values cached at construction or at the last defineSLTDisplayMessage.
     */
    public int getSLTNormalSpeed()
    {
        return sltNormalSpeed;
    }
    public int getSLTWorkzoneSpeed()
    {
        return sltWorkzoneSpeed;
    }
    public int getSLTActiveWorkzoneSpeed()
    {
        return sltActiveWorkzoneSpeed;
    }
    public int getSLTMode()
    {
        if(sltBlankMode)
            return SLT_BLANK;
        else if(sltActiveWorkzoneMode)
            return SLT_ACTIVE;
        else if(sltWorkzoneMode)
            return SLT_INACTIVE;
        else
            return SLT_NORMAL;
        
    }
    
    public boolean blankDisplay()
    {
        try
        {
            // Selects "_blank" as the default sequence, then calls storeSchedules on the scheduler
            // of the first display driver. Any failure returns false.
            scheduler.setDefaultSequence("_blank");
            DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
            return true;
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID,"Could not blank display",e);
        }
        return false;
    }
    
    public boolean unblankDisplay()
    {
        try
        {
            
            // Same two steps as blankDisplay, with an empty default title.
            scheduler.setDefaultSequence("");
            DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
            return true;
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID,"Could not unblank display",e);
        }
        return false;
    }
    
    // ////////////////////////////////////////////////////////////////
    // /*
	// * Scheduler Packet handler section
	// */
	// ////////////////////////////////////////////////////////////////
	private class MySchedulerPacketHandler extends SchedulerPacketHandler
	{
		@Override
		public synchronized void setProtocolHandler(SchedulerProtocol protocol)
		{
			// Replaces the outer scheduler field, so later sends use the protocol passed in here.
			scheduler = protocol;
		}

		// This function is meent to cancel schedulerPackets as they are recived ONLY WHEN
		// IT IS NOT FETCHING SETTINGS
		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
			// While implementing, every unterminated schedule reported is cancelled whatever its
			// source. While fetching, nothing is done.
			if (!fetchingSettings)
			{
				try
				{
					scheduler.cancelSchedule(p.getSchedule());
				} catch (IOException e)
				{
					Log.error(LOG_ID, "Unable to save the settings because we could not communicate with the scheduler: "
							,e);
				}
			}
		}

		/**
		 * Terminated events come in through informationPacket, which routes them to
		 * takeCareOfEventPacket instead.
		 */
		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
		}

		// Radar schedules are stored while fetching settings, otherwise they are counted and cancelled
		private void takeCareOfEventPacket(SchedulerTerminatedEventPacket p)
		{
			// Only schedules with source "Radar" are looked at. While fetching, the four RST
			// sequence titles are parked in the mailboxes as EventSchedule, and run() merges each
			// one. While implementing, RST titles only add to the count, and every Radar schedule
			// is then cancelled, whatever its sequence title.
			Schedule s = p.getSchedule();
			if ("Radar".equals(s.getSourceID()))
			{
				String t = s.getScheduledSequence();
				if (fetchingSettings)
				{
					if ("RST_normal".equals(t))
					{
						normalSchedule = (EventSchedule) s;
						dataReceived += 1;
						run();
					} else if ("RST_flashing".equals(t))
					{
						flashingSchedule = (EventSchedule) s;
						dataReceived += 1;
						run();
					} else if ("RST_max_flashing".equals(t))
					{
						maxFlashingSchedule = (EventSchedule) s;
						dataReceived += 1;
						run();
					} else if ("RST_alternating".equals(t))
					{
						alternatingSchedule = (EventSchedule) s;
						dataReceived += 1;
						run();
					}
				} else
				{ // (!fetchingSettings)
					try
					{
						if (("RST_normal".equals(t)) || ("RST_flashing".equals(t)) || ("RST_max_flashing".equals(t))
								|| ("RST_alternating".equals(t)))
						{
							dataReceived += 1;
							run();
						}
						scheduler.cancelSchedule(s);
					} catch (IOException e)
					{
						Log.error(LOG_ID,"Unable to save the settings because we could not communicate with the scheduler: ",e);
					}
				}
			}// END IF SOURCE DESCRIPTION IS 'RADAR'
		}// END TAKE_CARE_OF_EVENT_PACKET

		@Override
		// iterate through the packets, and send appropriate ones to takeCareOfEventPacket
		public void informationPacket(SchedulerInformationPacket p)
		{
			// With reinitScheduler set, every listed schedule is cancelled and the defaults are
			// inserted first. Then each packet goes through both type checks, which are
			// independent of each other. When implementing, run() puts the new bands only after
			// the old Radar ones in this list have been cancelled, so this list doesn't cancel the
			// bands it triggers.
			SchedulerPacket[] packets = p.getSchedulerPackets();
			if (reinitScheduler)
			{
				for (int i=0; i<packets.length; i++)
				{
					try{
						scheduler.cancelSchedule(packets[i].getSchedule());
					} catch (IOException e)
					{
						Log.error(LOG_ID,"Failed to cancel schedule",e);
					}
				}
				
                // Insert Default Schedules
                insertDefaultSchedules();
				reinitScheduler = false;
			}
			for (int i = 0; i < packets.length; i++)
			{
				if (packets[i] instanceof SchedulerUnterminatedEventPacket)
					// this function is meent to cancel schedulerPackets as they are recived ONLY WHEN
					// IT IS NOT FETCHING SETTINGS
					unterminatedEventPacket((SchedulerUnterminatedEventPacket) packets[i]);
				if (packets[i] instanceof SchedulerTerminatedEventPacket)
					takeCareOfEventPacket((SchedulerTerminatedEventPacket) packets[i]);
			}
			if (!fetchingSettings)
			{
				puttingSchedules = true;
				run();
			}
		}

		@Override
		public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
		{
			// Only logged; no counter or flag changes.
			Log.warn(LOG_ID, "RadarSpeedTrailerPane.invalidSchedulePacket()");
		}
	}

	// ////////////////////////////////////////////////////////////////
	// /*
	// * Librarian Packet handler section
	// */
	// ////////////////////////////////////////////////////////////////
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler
	{
		@Override
		public void setProtocolHandler(LibrarianProtocol p)
		{
			// Replaces the outer librarian field.
			librarian = p;
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			// Every arriving item first goes to the message-page logic. After that, and only while
			// fetching, the four RST titles are parked for run(). The count here locks the inner
			// handler object, while noSuchSequencePacket locks the RSTHandler.
			messageItemArrived(p.getItem());
			if (fetchingSettings)
			{
                    boolean good = false;
                    Sequence s = p.getItem();
                    String title = s.getTitle();
                    if ("RST_normal".equals(title))
                    {
                            good = true;
                            normalSequence = s;
                    } else if ("RST_flashing".equals(title))
                    {
                            good = true;
                            flashingSequence = s;
                    } else if ("RST_max_flashing".equals(title))
                    {
                            maxFlashingSequence = s;
                            good = true;
                    } else if ("RST_alternating".equals(title))
                    {
                            alternatingSequence = s;
                            good = true;
                    }

                    if (good)
                    {
                            synchronized (this)
                            {
                                    dataReceived += 1;
                            }
                            run();
                    }
			}

		}

		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// Replaces sequenceLibrary with the user titles from the full item list.
			setSequenceLibrary(p.getItems());
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{
			// Lists from other libraries are ignored.
			if (QUICK_PICKS.equals(p.getLibraryName()))
				setQuickPicksLibrary(p.getItems());
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
		{
			// A missing RST sequence still counts as a reply. On a sign with none of the four
			// sequences, these four replies plus three abort-timer ticks reach 7.
			String title = p.getSequenceName();
			messageItemMissing(title);
			if (("RST_normal".equals(title)) || ("RST_flashing".equals(title)) || ("RST_max_flashing".equals(title))
					|| ("RST_alternating".equals(title)))
			{
				synchronized (RSTHandler.this)
				{
					dataReceived += 1;
				}
				run();
			}
		}
	}


    // ////////////////////////////////////////////////////////////////
    // Message library for the keypad message pages
    // ////////////////////////////////////////////////////////////////

    /** Librarian library holding the quick pick messages. */
    public static final String QUICK_PICKS = "QuickPicks";

    /** Titles of the messages in the active library, as last listed by the librarian. */
    public final List<String> sequenceLibrary = new CopyOnWriteArrayList<String>();
    /** Titles of the messages in the quick picks library. */
    public final List<String> quickPicksLibrary = new CopyOnWriteArrayList<String>();

    /** Title of the message the message pages work on (chosen, being edited or saved). */
    private volatile String currentMessageTitle = null;

    /** Page waiting for requestCurrentMessage's reply, and the title it asked for. */
    private volatile CurrentMessageActionPage messageRequester = null;
    /**
     * Only one request is tracked at a time, so a new requestCurrentMessage replaces the page and
     * title of an earlier one still waiting.
     */
    private volatile String requestedTitle = null;
    /** Title to copy into the quick picks library once the librarian sends it. */
    private volatile String pendingQuickPick = null;

    public void setCurrentMessageTitle(String title)
    {
        currentMessageTitle = title;
    }

    public String getCurrentMessageTitle()
    {
        return currentMessageTitle;
    }

    /**
     * Asks the librarian for the message and quick pick lists; the replies refill
     * sequenceLibrary and quickPicksLibrary.
     */
    public boolean getSequences()
    {
        // Returns true once both requests are sent. The lists change later, when itemListPacket
        // and libraryItemListPacket arrive.
        try
        {
            // The replies reach this handler only while its listeners are on (a reset page takes
            // them off while it works).
            connect();
            librarian.requestItemList();
            librarian.requestLibraryItemList(QUICK_PICKS);
            return true;
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to request the message library", e);
            return false;
        }
    }

    /**
     * Keeps the user's messages only: the sequences this handler keeps for the radar and speed
     * limit displays and the hidden "_" ones are left out.
     */
    private static boolean isUserMessage(String title)
    {
        // A null title is excluded, and so are titles that start with "_" or "RST_" and the four
        // fixed titles. "_blank" and "RST_normal" are left out, while a title such as "Road
        // Closed" is kept.
        return title != null && !title.startsWith("_") && !title.startsWith("RST_") && !"RST Default".equals(title)
                && !"SLT Normal".equals(title) && !"SLT Workzone".equals(title) && !"SLT Active Workzone".equals(title);
    }

    private void setSequenceLibrary(String[] items)
    {
        // The filtered list is built first and then replaces the whole contents, so titles the
        // librarian no longer lists disappear.
        List<String> l = new ArrayList<String>();
        for (String t : items)
            if (isUserMessage(t))
                l.add(t);
        sequenceLibrary.clear();
        sequenceLibrary.addAll(l);
    }

    private void setQuickPicksLibrary(String[] items)
    {
        // Taken unfiltered, in the order the librarian sent them.
        quickPicksLibrary.clear();
        quickPicksLibrary.addAll(Arrays.asList(items));
    }

    /** Copies a library message into the quick picks library. */
    public void addQuickPick(String title)
    {
        try
        {
            // The quick pick is added in two steps. The title is remembered and the item
            // requested, and when it arrives messageItemArrived copies it into QuickPicks. A
            // second call before that reply replaces the pending title.
            pendingQuickPick = title;
            librarian.requestItem(title);
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to add quick pick " + title, e);
        }
    }

    public void removeQuickPick(String title)
    {
        try
        {
            // The local list is trimmed at once, and the list is requested again so it is
            // refreshed from the librarian's reply.
            librarian.deleteLibraryItem(QUICK_PICKS, title);
            quickPicksLibrary.remove(title);
            librarian.requestLibraryItemList(QUICK_PICKS);
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to remove quick pick " + title, e);
        }
    }

    /**
     * Requests a message from the librarian; the page gets the sequence, or null when the
     * librarian has no such message.
     */
    public void requestCurrentMessage(String title, CurrentMessageActionPage page)
    {
        // The page and title are stored before the request so a fast reply can be matched. If the
        // request itself fails, the page is answered with null right away.
        messageRequester = page;
        requestedTitle = title;
        try
        {
            connect();
            librarian.requestItem(title);
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to request message " + title, e);
            answerMessageRequest(null);
        }
    }

    private void answerMessageRequest(Sequence s)
    {
        // The pending state is cleared before the page is called, so a later copy of the same item
        // doesn't answer it a second time. The shared interface instance, if there is one, is told
        // to refresh that page's id.
        CurrentMessageActionPage page = messageRequester;
        messageRequester = null;
        requestedTitle = null;
        if (page == null)
            return;
        page.setCurrentMessageSequence(s);
        RSTSLTInterface ui = RSTSLTInterface.rstInstance;
        if (ui != null)
            ui.dataNotify(page.id);
    }

    private void messageItemArrived(Sequence s)
    {
        // A pending quick pick is copied into QuickPicks first. Then the item either answers the
        // waiting page or, through the else, adds a new user title to sequenceLibrary. The
        // requested item is not added to the list in this call.
        if (s == null)
            return;
        String title = s.getTitle();
        if (title != null && title.equals(pendingQuickPick))
        {
            pendingQuickPick = null;
            try
            {
                librarian.sendLibraryItem(QUICK_PICKS, s);
                if (!quickPicksLibrary.contains(title))
                    quickPicksLibrary.add(title);
            }
            catch (Error | Exception e)
            {
                Log.error(LOG_ID, "Unable to add quick pick " + title, e);
            }
        }
        if (title != null && title.equals(requestedTitle))
            answerMessageRequest(s);
        else if (title != null && isUserMessage(title) && !sequenceLibrary.contains(title))
            sequenceLibrary.add(title);
    }

    private void messageItemMissing(String title)
    {
        // A missing title drops the pending quick pick and answers a waiting page with null, so
        // the page isn't left waiting.
        if (title != null && title.equals(pendingQuickPick))
            pendingQuickPick = null;
        if (title != null && title.equals(requestedTitle))
            answerMessageRequest(null);
    }

    /** Saves a message in the library. */
    public boolean saveMessage(Sequence s)
    {
        try
        {
            // Returns true once the item is sent. The library list is updated only when the
            // librarian sends it back as an item.
            librarian.sendItem(s);
            return true;
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to save message " + s.getTitle(), e);
            return false;
        }
    }

    /** Makes the message the sign's default (scheduled) message. */
    public boolean chooseMessage(String title)
    {
        try
        {
            // Same steps as blankDisplay, with the chosen title as the default sequence.
            scheduler.setDefaultSequence(title);
            DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
            return true;
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to set default message " + title, e);
            return false;
        }
    }

    /** Shows the message as the override, above the schedules, until the override is cleared. */
    public boolean chooseOverrideMessage(String title)
    {
        try
        {
            // Unlike chooseMessage, no storeSchedules call follows.
            scheduler.setOverrideSequence(title);
            return true;
        }
        catch (Error | Exception e)
        {
            Log.error(LOG_ID, "Unable to set override message " + title, e);
            return false;
        }
    }

    public boolean clearOverride()
    {
        return chooseOverrideMessage("");
    }

    /**
     * Rebuilds the speed limit message of one SLT mode (SLT_NORMAL, SLT_ACTIVE or SLT_INACTIVE)
     * from the stored speed and beacon settings.
     */
    public void defineSLTDisplayMessage(int mode)
    {
        // The cached speeds are refreshed first, so the rebuilt message uses the stored speed and
        // the stored beacon setting for that mode. SLT_BLANK and other codes build nothing.
        setFieldsFromCurrentSLT();
        if (mode == SLT_NORMAL)
            defineNormalMessageSLT(sltNormalSpeed, getModeBeaconsSLT(SLT_NORMAL));
        else if (mode == SLT_INACTIVE)
            defineWorkzoneMessageSLT(sltWorkzoneSpeed, getModeBeaconsSLT(SLT_INACTIVE));
        else if (mode == SLT_ACTIVE)
            defineActiveWorkzoneMessageSLT(sltActiveWorkzoneSpeed, getModeBeaconsSLT(SLT_ACTIVE));
    }

    public void insertDefaultSchedules()
    {
        // Runs only when SolartechVsAgile.solartech is true. It sends one schedule with source
        // "BatteryVoltage" for the "Low Battery Warning" sequence, and dataSent counts it only
        // when the send succeeds.
        if(SolartechVsAgile.solartech) // do nothing if AgileDisplay
        {
            try
            {
                Schedule s = new EventSchedule(1,"BatteryVoltage",0,109,2000,"Low Battery Warning"); 
                scheduler.send(s);
                synchronized(this)
                {
                    dataSent++; // count the schedule as sent
                }
            }
            catch (IOException ex)
            {
                Log.error(LOG_ID,"insertDefaultSchedules failed");
            }
        }
    }

}
