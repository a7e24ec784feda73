/*
 * Connects a display to a local scheduler and librarian, reads the radar speed trailer settings
 * back out of them, and can write new settings as librarian sequences and speed-band event
 * schedules. Reading works by issuing a schedule-list request and four sequence requests. The
 * replies arrive in the two inner packet handlers, which park schedules and sequences in volatile
 * slots and count them in dataReceived; getValuesFromSchedules later copies whatever has arrived
 * into the settings fields. Two java.util.Timer tasks drive follow-up steps after fixed delays.
 * The class also manages the speed limit trailer modes, which are kept in InformationDaemon
 * configuration keys and selected by setting the scheduler's default sequence.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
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
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.IOException;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance owns its own pair of packet handlers, but the connection manager and network
 * secret are static, so every successful setup of any instance overwrites them.
 */
public class LibrarianSchedulerHandler
{
    private final static String LOG_ID = "LibrarianSchedulerHandler";
    
    /**
     * connect registers this exact instance with the librarian and disconnect removes the same
     * instance, so it must not be replaced between the two calls.
     */
    public final MyLibrarianPacketHandler librarianPacketHandler;
    /**
     * Registered by connect as a scheduler listener; the scheduler protocol built in setup is
     * given a separate MySchedulerPacketHandler instance of its own.
     */
    public final MySchedulerPacketHandler schedulerPacketHandler;
    /**
     * Assigned in setup, and replaced whenever the scheduler handler's setProtocolHandler is
     * called; every later request and send goes through whichever protocol was stored last.
     */
    private SchedulerProtocol scheduler;
    private LibrarianProtocol librarian;
    
    /**
     * Built in setup against the loopback address and shared by all instances of the class.
     */
    private static DirectConnectionManager connectionManager;
    
    /**
     * Copied from the display controller in setup and passed to both the connection manager and
     * the scheduler protocol.
     */
    private static byte[] networkSecret = null;


    /**
     * getValuesFromSchedules resets both progress counters once dataReceived plus dataSent reaches
     * this value. For example, after the four sequence sends (dataSent 4) and dataReceived forced
     * to 3 the sum is 7, so five more counted replies are needed before the reset.
     */
    private final static int IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT = 12;

    /**
     * Upper end of the RST_normal band; read from the RST_normal schedule's maximum and used as
     * the lower bound (plus one) of the RST_flashing band.
     */
    public int normalSpeedMaximum = 0;
    /**
     * Lower end of the RST_normal band, read from that schedule's minimum.
     */
    public int normalSpeedMinimum = 0;
    /**
     * Seconds per stage of RST_normal, taken from the first stage's display time in milliseconds
     * divided by 1000, so a stage of 1500 ms gives 1.5.
     */
    private float normalRefreshRate = 0;
    /**
     * Top of the RST_flashing band; the extreme band starts one above it, and RST_max_flashing
     * shows this number as its text.
     */
    private int excessiveSpeedMaximum = 0;
    /**
     * Seconds per flashing stage, derived in the same way as normalRefreshRate but from
     * RST_flashing's first stage.
     */
    private float excessiveFlashRate = 0;
    private boolean extremeBlankPanels = false;
    /**
     * Becomes true when an RST_max_flashing radar schedule is found; sendExtremeSpeedSchedule then
     * chooses RST_max_flashing over RST_alternating. It takes precedence even when
     * extremeAlternateFlash is also true.
     */
    private boolean extremeFlashExcessive = false;
    /**
     * Becomes true when an RST_alternating radar schedule is found; nothing shown sets it back to
     * false.
     */
    private boolean extremeAlternateFlash = false;
    
    
    /**
     * The three sent flags are cleared by implementFieldValues and set after each send attempt,
     * even when the send threw IOException. The abort task resends only the schedules whose flag
     * is still false.
     */
    boolean extremeSpeedSent = false;
    boolean excessiveSpeedSent = false;
    boolean overSpeedSent = false;
    
    /** Whether we are currently getting the settings from the scheduler and librarian */
    private volatile boolean fetchingSettings = true;
    /** Whether we are currently putting the schedules in the scheduler */
    private volatile boolean puttingSchedules = false;
    /** The value for how far we are into reading the settings */
    private volatile int dataReceived = 0;
    /** The value for how far we are into putting the schedules */
    private volatile int dataSent = 0;
    
    /**
     * Schedule slots are filled by the scheduler handler while fetching settings, then consumed
     * and set back to null by getValuesFromSchedules, so each schedule found is applied at most
     * once.
     */
    private volatile EventSchedule normalSchedule = null;
    private volatile EventSchedule flashingSchedule = null;
    private volatile EventSchedule maxFlashingSchedule = null;
    private volatile EventSchedule alternatingSchedule = null;
    
    /**
     * Sequence slots are filled by itemInsertionPacket while fetching and cleared by
     * setFieldsFromCurrent; getValuesFromSchedules reads and clears the normal and flashing ones.
     */
    private volatile Sequence normalSequence = null;
    private volatile Sequence flashingSequence = null;
    private volatile Sequence maxFlashingSequence = null;
    private volatile Sequence alternatingSequence = null;
    
    
    /**
     * Label of the last RST sequence received while fetching; getMode declares a local variable of
     * the same name and does not read this field.
     */
    String mode = "";
    
    /**
     * Once true, setup returns immediately, so the connection manager and protocols are built only
     * once per instance.
     */
    private boolean setup = false;
    /**
     * Keeps connect and disconnect from adding or removing the listeners twice.
     */
    private boolean connected = false; 
    
    TimerTask noSchedulesTask; 
    TimerTask abortSchedulesTask;
    
    /**
     * A java.util.Timer cannot accept new tasks after cancel(), so noSchedule and abortSchedule
     * create a fresh Timer each time before scheduling.
     */
    Timer noSchedulesTimer = new Timer("noSchedulesTimer");
    Timer abortSchedulesTimer = new Timer("noSchedulesTimer");
    
    
    /**
     * Milliseconds before the no-schedules task runs (8 s).
     */
    int noScheduleDelay = 8000;
    /**
     * Milliseconds before the abort task runs (1 s).
     */
    int abortDelay = 1000;
    
    /**
     * Set back to zero when the no-schedules task runs.
     */
    private int abortCount = 0;
    
    /**
     * The three message flags are set true once the matching define method has sent its sequence,
     * and set false again by the matching flash method.
     */
    boolean setNormalMessage = false;
    boolean setWorkzoneMessage = false;
    boolean setActiveWorkzoneMessage = false;
    /**
     * Set true by each successful mode switch.
     */
    boolean selectedMessage = false;
    
    /**
     * Maps the "SLT Mode" configuration values to ints: "blank" gives 0, "normal" or any other
     * value gives 1, "active" gives 2 and "workzone" gives 3. getMode returns these values and
     * getModeBeacons accepts them.
     */
    public static final int  SLT_NORMAL = 1;
    public static final int  SLT_BLANK  = 0;
    public static final int  SLT_ACTIVE = 2;
    public static final int  SLT_INACTIVE = 3;
    
    /**
     * Starts at -1, which is outside the four SLT values.
     */
    private int sltMode = -1;
    
    /**
     * Both panels are indexed [row][column], pixelsTall by pixelsWide, and hold opposite halves of
     * white and black.
     */
    PictureElement[][] panel1;
    PictureElement[][] panel2;
    
    
    
    /**
     * The panels and the handlers must exist before activate runs, because connect registers the
     * handlers and implementFieldValues reads the panels. verifyValues only prints the settings as
     * they stand once the requests have been issued; the replies are handled later by the packet
     * handlers.
     */
    public LibrarianSchedulerHandler(int pixelsWide, 
                                     int pixelsTall)
    {
        librarianPacketHandler = new MyLibrarianPacketHandler();
        schedulerPacketHandler = new MySchedulerPacketHandler();
        System.out.println("LibrarianSchedulerHandler Created");
        // create the alternating black and white boxes used for the extreme alternating message
        initAlternatingRectangles(pixelsWide, pixelsTall);        
        activate();
        verifyValues();
    }

    /**
     * Stops after setup if setup fails. Otherwise it registers the listeners and requests the
     * current settings, and it re-requests them each time it is called.
     */
    public void activate()
    {
        System.out.println("LibrarianSchedulerHandler activate()");
        if(!setup())
        {
            return;
        }
        connect();
        setFieldsFromCurrent();
    }
    
    /**
     * Each call cancels the pending abort timer. With clear false, the call arms a one-shot task
     * that runs abortDelay ms later; with clear true, it only cancels.
     */
    public void abortSchedule(boolean clear)
    {
        abortSchedulesTask = new TimerTask()
        {
        public void run()
        {
         //if we were fetching settings here
         if(fetchingSettings)
         {
             System.out.println("LibrarianSchedulerHandler abortSchedulesTimer went off for fetching the settings " + dataReceived);
             // Applies whatever settings have arrived so far; slots that are still null leave
             // their fields unchanged.
             getValuesFromSchedules();
             // enough data has arrived, so stop the abort timer
             if(dataReceived>= 7)
             {
                 abortSchedule(true);
             }
         }   
         else //we were putting the schedules new settings and moved on
         {
              System.out.println("LibrarianSchedulerHandler abortSchedulesTimer went off for implementing the settings");
            // send any speed schedules that have not been sent yet
            if(!overSpeedSent)
            {
                sendOverSpeedSchedule(normalSpeedMinimum, normalSpeedMaximum);
            }
            if(!excessiveSpeedSent)
            {
                sendExcessiveSpeedSchedule();
            }
            if(!extremeSpeedSent)
            {
                sendExtremeSpeedSchedule();
            }
            // Sets the same value that getValuesFromSchedules sets before it sends schedules.
            dataReceived = 3;
            abortSchedulesTimer.cancel();
             
            // Because puttingSchedules is true, getValuesFromSchedules takes its sending branch,
            // sends the three speed schedules, and clears the flag.
            puttingSchedules = true;
            getValuesFromSchedules();
        }
        }//timerTask method end
        };
        
        
        // Cancelling first means repeated calls restart the delay instead of stacking several
        // pending aborts.
        abortSchedulesTimer.cancel();
        if(!clear)
        {
            //here add into the timer with abort delay
            abortSchedulesTimer = new Timer("abortSchedulesTimer");
            abortSchedulesTimer.schedule(abortSchedulesTask, abortDelay);
        }
    } //abort method end
    
    
    /**
     * Each call cancels the pending no-schedules timer; with clear false, it arms a task that runs
     * noScheduleDelay (8000 ms) later.
     */
    public void noSchedule(boolean clear)
    {
        
        noSchedulesTask = new TimerTask()
        {
            public void run()
            {
                System.out.println("LibrarianSchedulerHandler noSchedulesTimer went off");
                // When the task runs, it cancels its own timer, zeroes abortCount and cancels both
                // timers through their clear=true paths, which ends any pending abort task.
                noSchedulesTimer.cancel();
                abortCount = 0;
                abortSchedule(true);
                noSchedule(true);
            }
        }; 
            
        noSchedulesTimer.cancel();
        
        if(!clear)
        {
            System.out.println("LibrarianSchedulerHandler noSchedulesTimer started");
            noSchedulesTimer = new Timer("noSchedulesTimer");
            noSchedulesTimer.schedule(noSchedulesTask, noScheduleDelay);
        }
        
    }
    
    /**
     * Returns the cached result after the first success. Any Exception or Error is caught and
     * logged and leaves setup false, so a later activate tries again; fields assigned before the
     * failure keep their new values.
     */
    private boolean setup()
    {
        
        if(setup != true)
        {
            
            LocalLibrarianProtocol llp;
            
            System.out.println("LibrarianSchedulerHandler setup()");
            
            try
            {
                /// For now we only allow a local connection manager
                networkSecret = DisplayController.dc.networkSecret;
                // The connection manager is opened to the loopback address only.
                connectionManager = new DirectConnectionManager("127.0.0.1", 0, networkSecret, false);
                connectionManager.connect(null);
    
                // The librarian is constructed without the connection manager and registered
                // directly with the display controller's librarian server as a local client.
                librarian = llp = new LocalLibrarianProtocol(null, true);
                DisplayController.dc.librarianServer.addLocalClient(llp);
                scheduler = new SchedulerProtocol(connectionManager, networkSecret, false, true, false, new MySchedulerPacketHandler());
    
                //connect them up, retrying until a connection is available
                ConnectionManagerConnection c = null;                    
                // The same request is retried with no pause after each SocketException or null
                // result, so this thread blocks here until a connection is returned. Any other
                // exception leaves the loop and is caught below as a setup failure.
                while (c == null) try
                {
                    c = connectionManager.getConnection(40701);
                }
                catch (SocketException ex) 
                {
                    c = null;
                }
                
                // The connection is attached before the protocol is started.
                scheduler.connect(c);
                
                // Start the scheduler protocol up.
                scheduler.start();                
                
                System.out.println("LibrarianSchedulerHandler Scheduler started");
                setup = true;
                
            }
            catch (Error | Exception e)
            {
                System.out.println("LibrarianSchedulerHandler Setup() Failure");
                setup = false;
                e.printStackTrace();
            } 
        }
                
        return setup;
    }

    /**
     * Precondition: setup() has returned true. Returns the connected state, which is true after
     * the first call.
     */
    private boolean connect()
    {
        System.out.println("LibrarianSchedulerHandler connect()");
        if(connected != true)
        {
            // Called only after setup() succeeded, so scheduler and librarian are assigned.
            scheduler.addListener(schedulerPacketHandler);
            librarian.addListener(librarianPacketHandler);
            connected = true;
        }
        return connected;
    }
    
    /**
     * Returns the new connected state, so false means the listeners were removed or were never
     * registered.
     */
    private boolean disconnect()
    {
        System.out.println("LibrarianSchedulerHandler disconnect()");
        if(connected != false)
        {
            scheduler.removeListener(schedulerPacketHandler);
            librarian.removeListener(librarianPacketHandler);
            connected = false;
        }
        return connected;
    }
    
    /**
     * Receives librarian replies on behalf of the outer object and writes straight into its
     * fields.
     */
    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
        /**
         * Replaces the outer librarian field, so every later sendItem and requestItem uses
         * protocol p.
         */
        public void setProtocolHandler(LibrarianProtocol p)
        {
            librarian = p;
        }

        /**
         * While fetching the settings, stores any of the radar speed trailer
         * sequences that arrive and counts them as received data.
         */
        public void itemInsertionPacket(LibrarianItemInsertionPacket p)
        {
            System.out.println("LibrarianSchedulerHandler itemInsertionPacket() " + fetchingSettings);
                        
            
            // Replies that arrive while settings are being implemented are ignored, so the
            // sequences sent by implementFieldValues do not overwrite the stored slots.
            if(fetchingSettings)
            {
                // we assume the default values are bad unless found other wise
                boolean good = false;
                Sequence s = p.getItem();
                
                // The constant is compared with equals on the constant's side, so a null title
                // matches nothing and is not counted.
                String title = s.getTitle();
                System.out.println("LibrarianSchedulerHandler Title: " + title);

                if("RST_normal".equals(title))
                {
                    System.out.println("LibrarianSchedulerHandler retrieved RST_normal insertion packet");
                    mode = "RST NORMAL";
                    
                    good = true;
                    normalSequence = s;
                }
                else if("RST_flashing".equals(title))
                {
                    System.out.println("LibrarianSchedulerHandler retrieved RST_flashing insertion packet");
                    mode = "RST FLASHING";
                    good = true;
                    flashingSequence = s;
                }
                else if("RST_max_flashing".equals(title))
                {
                    System.out.println("LibrarianSchedulerHandler retrieved RST_max_flashing insertion packet");
                    mode = "RST MAX FLASH";
                    maxFlashingSequence = s;
                    good = true;
                }
                else if("RST_alternating".equals(title))
                {
                    System.out.println("LibrarianSchedulerHandler retrieved RST_Alternating insertion packet");
                    mode = "RST ALTERNATE";
                    
                    alternatingSequence = s;
                    good = true;
                }

                if(good)
                {
                    // Locks this handler object, the same lock noSuchSequencePacket takes for its
                    // own increment.
                    synchronized(this)
                    {
                        dataReceived++;
                        System.out.println("LibrarianSchedulerHandler Data recieved..." + title);
                    }
                }
            }
            //else we don't care about the settings that we sent
                
        } //itemInsertionPacket
        
        // if the sequence doesn't exist it uses the default setting
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
            System.out.println("LibrarianSchedulerHandler noSuchSequencePacket()");
            
            // A missing RST sequence is counted like one that arrived, so the four librarian
            // replies still add up even on a fresh unit; the matching settings fields keep their
            // previous values. This count is made whether or not settings are being fetched.
            String title = p.getSequenceName();
            System.out.println("=============="+title+"==============");
            if("RST_normal".equals(title) || "RST_flashing".equals(title) || "RST_max_flashing".equals(title) || "RST_alternating".equals(title) )
            {
                synchronized(this)
                {
                    dataReceived++;
                }
            }
        }
    } // My Librarian Packet handler
    
    /**
     * Reads the radar schedules from the scheduler's schedule list while
     * fetching the settings, and cancels the old ones while implementing them.
     */
    private class MySchedulerPacketHandler extends SchedulerPacketHandler
    {
        /**
         * Synchronized on this handler; it replaces the outer scheduler field used for every later
         * request and send.
         */
        public synchronized void setProtocolHandler(SchedulerProtocol protocol)
        {
            scheduler = protocol;
        }
        
        /**
         * Outside fetching mode, cancels every unterminated schedule it is given, whatever its
         * source ID. After an IOException the schedule stays in place and only a message is
         * printed.
         */
        public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
        {
            if(!fetchingSettings)
            {
                //cancels a schedule that was not finished
                try
                {
                    scheduler.cancelSchedule(p.getSchedule());
                }
                catch (IOException ex) 
                {
                    System.out.println("LibrarianSchedulerHandler Unable to save the settings because we could not communicate with the scheduler: "+ex);
                }
            }
        } //unterminatedEventPacket

        /**
         * Has an empty body, so terminated event packets are acted on only when they arrive inside
         * an information packet, through takeCareOfEventPacket.
         */
        public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
        {
        }
        
        /**
         * Handles only schedules whose source ID is "Radar", which matches the source used by the
         * three send methods. The cast to EventSchedule requires radar schedules to be of that
         * type.
         */
        private void takeCareOfEventPacket(SchedulerTerminatedEventPacket p)
        {
            Schedule s = p.getSchedule();
            String t;
            System.out.println("LibrarianSchedulerHandler takeCareOfEventPacket() "+s.getSourceID() + "   " +fetchingSettings);

            if("Radar".equals(s.getSourceID()))
            {                 
                t = s.getScheduledSequence();
                //we are fetching the settings from the schedulers
                if(fetchingSettings)
                {
                    // While fetching, each RST title fills its slot and adds one to dataReceived;
                    // radar schedules with other titles are ignored.
                    if("RST_normal".equals(t))
                    {
                        normalSchedule =  (EventSchedule) s;
                        System.out.println("LibrarianSchedulerHandler RST_normal schedule found, min:" + normalSchedule.minimum + "  max:" + normalSchedule.maximum);
                        dataReceived++;
                    }
                    else if("RST_flashing".equals(t))
                    {
                        flashingSchedule = (EventSchedule) s;
                        System.out.println("LibrarianSchedulerHandler RST_flashing schedule found, max:" + flashingSchedule.maximum);
                        dataReceived++;
                    }
                    else if("RST_max_flashing".equals(t))
                    {
                        maxFlashingSchedule = (EventSchedule) s;
                        System.out.println("LibrarianSchedulerHandler RST_max_flashing schedule found, max:" + maxFlashingSchedule.maximum);
                        dataReceived++;
                    }
                    else if("RST_alternating".equals(t))
                    {
                        alternatingSchedule = (EventSchedule) s;
                        dataReceived++;
                    }
                }
                else // Implementing settings to scheduler
                {
                    //get rid of the old schedules from other runs
                    try
                    {
                        // While implementing, the four RST titles are counted before the cancel
                        // call, so a failed cancel still counts. Every radar schedule is
                        // cancelled, including any with other sequence names.
                        if("RST_normal".equals(t)  || "RST_flashing".equals(t) || "RST_max_flashing".equals(t) || "RST_alternating".equals(t) )
                        {
                            dataReceived++;
                        }
                        scheduler.cancelSchedule(s);
                    }
                    catch (IOException ex) 
                    {
                        System.out.println("LibrarianSchedulerHandler Unable to save the settings because we could not communicate with the scheduler");
                        ex.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * Handles the reply to requestScheduleList. Each packet is tested against both types
         * independently and passed to the matching method.
         */
        public void informationPacket(SchedulerInformationPacket p)
        {
            System.out.println("LibrarianSchedulerHandler informationPacket()" + p.getSchedulerPackets().length);
            
            SchedulerPacket[] packets = p.getSchedulerPackets();
            
            for(int i = 0; i < packets.length; i++)
            {
                if(packets[i] instanceof SchedulerUnterminatedEventPacket)
                {
                    unterminatedEventPacket((SchedulerUnterminatedEventPacket) packets[i]);
                }
                if(packets[i] instanceof SchedulerTerminatedEventPacket)
                {
                    takeCareOfEventPacket((SchedulerTerminatedEventPacket) packets[i]);      
                }
            }
            
                
                
            // while implementing the settings, the old schedules have now been
            // handled and the new schedules can be put
            if(!fetchingSettings)
            {
                puttingSchedules = true;
            }
                
        }
        
        /**
         * Only prints a message; the rejected schedule is not resent.
         */
        public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
        {
            System.out.println("LibrarianSchedulerHandler invalidSchedulePacket()");
        }

    }

    
    /**
     * Columns are split by integer division. For example, a width of 9 gives hori 4, so panel1 has
     * white columns 0 to 3 and black columns 4 to 8, and panel2 is the reverse. A width of 0 or 1
     * gives hori 0, so panel1 is all black and panel2 all white.
     */
    private void initAlternatingRectangles(int pixelsWide, int pixelsTall)
    {
        //create panels for alternating black and white panels
        int hori = pixelsWide/2;
        int vert = pixelsTall;
        
        panel1 = new PictureElement[vert][pixelsWide];
        for(int i = 0; i<vert; i++)
        {
            for(int o = 0; o<hori; o++)
            {
                //first half white
                panel1[i][o] = GrayscalePictureElement.WHITE;
            }
            for(int q = hori; q<pixelsWide; q++)
            {
                //last half black
                panel1[i][q] = GrayscalePictureElement.BLACK;
            }
        }
        panel2 = new PictureElement[vert][pixelsWide];
        for(int i = 0; i<vert; i++)
        {
            for(int o = 0; o<hori; o++)
            {                
                //first half black
                panel2[i][o] = GrayscalePictureElement.BLACK;
            }
            for(int q = hori; q<pixelsWide; q++)
            {                
                //last half white
                panel2[i][q] = GrayscalePictureElement.WHITE;
            }
        }
    }
    
    /**
     * Has two modes chosen by fetchingSettings. While fetching, it copies each schedule or
     * sequence that has arrived into the settings fields. While implementing, it sends the speed
     * schedules once puttingSchedules is set and resets the progress counters when they are
     * complete.
     */
    public void getValuesFromSchedules()
    {
        System.out.println("LibrarianSchedulerHandler getValuesFromSchedules()");

        if(fetchingSettings)
        {
            if(normalSchedule != null)
            {
                System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() normal schedule is not null");
                System.out.println("LibrarianSchedulerHandler normal schedule min:" + normalSchedule.minimum);
                System.out.println("LibrarianSchedulerHandler normal schedule max:" + normalSchedule.maximum);
                
                normalSpeedMaximum = normalSchedule.maximum;
                normalSpeedMinimum = normalSchedule.minimum;
                normalSchedule = null;
            }
            if(normalSequence != null)
            {
                System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() normalSequence is not null");
                // Requires at least one stage; the result is seconds. For example, 500 ms gives
                // 0.5f.
                normalRefreshRate = (float) (normalSequence.getStages()[0].getDisplayTime()/1000.0);
                System.out.println("LibrarianSchedulerHandler normal sequence max:" + normalRefreshRate);
                normalSequence = null;
            }
            if(flashingSchedule != null)
            {
                System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() flashingSchedule is not null  excessiveSpeedMaximum:" + flashingSchedule.maximum);
                excessiveSpeedMaximum = flashingSchedule.maximum; 
                flashingSchedule = null;
            }
            // Only the presence of these schedules matters; their numbers are not read, and the
            // flags are only ever set true here.
            if(maxFlashingSchedule != null)
            {
                System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() maxFlashingSchedule is not null");
                maxFlashingSchedule = null;
                extremeFlashExcessive = true;
            }
            if(alternatingSchedule != null)
            {
                System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() alternatingSchedule is not null");
                alternatingSchedule = null;
                extremeAlternateFlash = true;
            }
            if(flashingSequence != null)
            {
                excessiveFlashRate = (float) (flashingSequence.getStages()[0].getDisplayTime()/1000.0);
                System.out.println("LibrarianSchedulerHandler getValuesFromSchedules() flashingSequence is not null   excessiveFlashRate:" + excessiveFlashRate);
                flashingSequence = null;
            }
            
        }
        else //putting schedules
        {
            // if the scheduler has been notified that its setting have changed
            if(puttingSchedules)
            {
                // Cleared before sending, so further calls do nothing until an information packet
                // or the abort task sets it again.
                puttingSchedules = false;
                dataReceived = 3;
                // send a speed schedule for the overspeed period
                sendOverSpeedSchedule(normalSpeedMinimum, normalSpeedMaximum);
                // send a speed schedule for the over flash period
                sendExcessiveSpeedSchedule();
                // send a speed schedule for the extreme period
                sendExtremeSpeedSchedule();
            }
            //if we have finished implementing the settings
            if(dataReceived + dataSent>=IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT)
            {
                dataReceived = 0;
                dataSent = 0;
            }
        }
        
    
    } // getValuesFromSchedule
    
    /**
     * Clears all slots and the count, switches to fetching mode, then asks for the schedule list
     * and the four RST sequences. The two request groups fail independently, so the librarian
     * requests still go out if the scheduler request throws. Replies arrive later through the
     * packet handlers, and the no-schedules timer is started last.
     */
    private void setFieldsFromCurrent()
    {
        System.out.println("LibrarianSchedulerHandler requestFields()");
        
        // reset the counted values and schedules and sequences
        dataReceived = 0;
        normalSchedule = null;
        flashingSchedule = null;
        maxFlashingSchedule = null;
        alternatingSchedule = null;
        normalSequence = null;
        flashingSequence = null;
        maxFlashingSequence = null;
        alternatingSequence = null;
        
        fetchingSettings = true;
        
        try
        {
            System.out.println("LibrarianSchedulerHandler requestFields() requestScheduleList()");
            scheduler.requestScheduleList();
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler Unable to determine the current settings because we could not communicate with the scheduler: "+ex);
            ex.printStackTrace();
        }
        
        try
        {
            System.out.println("LibrarianSchedulerHandler requestFields() librarian.requestItem()");
            librarian.requestItem("RST_normal");
            librarian.requestItem("RST_flashing");
            librarian.requestItem("RST_max_flashing");
            librarian.requestItem("RST_alternating");
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler Unable to determine the current settings because we could not communicate with the librarian: "+ex);
            ex.printStackTrace();
        }
        noSchedule(false);
    }
    
    /**
     * Sends the RST_normal band from speedMin to speedMax under the source "Radar", which is the
     * source takeCareOfEventPacket reads back. For example, 0 to 35 gives the band 0..35.
     */
    public void sendOverSpeedSchedule(int speedMin, int speedMax)
    {
        Schedule s;
        
        // send a schedule for overspeed time
        s = new EventSchedule(30,  "Radar",  speedMin,  speedMax,  0,  "RST_normal");
        try
        {
            scheduler.send(s);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler sendOverSpeedSchedule() Unable to save the settings because we could not communicate with the scheduler: ");
            ex.printStackTrace();
        }
        overSpeedSent = true;
    }
    
    /**
     * Starts the RST_flashing band one above the normal maximum: with 35 and 50 the band is
     * 36..50. Its flag is set even if the send failed.
     */
    private void sendExcessiveSpeedSchedule()
    {
        Schedule s;
        //send the excessive speed schedule
        s = new EventSchedule(30,  "Radar",  normalSpeedMaximum + 1,  excessiveSpeedMaximum,  0,  "RST_flashing");
        try
        {
            scheduler.send(s);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler sendExcessiveSpeedSchedule() Unable to save the settings because we could not communicate with the scheduler: ");
            ex.printStackTrace();
        }
        excessiveSpeedSent = true;
    }
    
    /**
     * Covers everything from one above excessiveSpeedMaximum up to 999, so 50 gives 51..999.
     * RST_max_flashing wins whenever extremeFlashExcessive is true.
     */
    private void sendExtremeSpeedSchedule()
    {
        String seq;
        if(extremeFlashExcessive)
        {
            seq = "RST_max_flashing";
        }
        else
        {
            seq = "RST_alternating";
        }
        Schedule s;
        //send the extreme speed schedule
        s = new EventSchedule(30,  "Radar",  excessiveSpeedMaximum + 1,  999,  0,  seq);
        try
        {
            scheduler.send(s);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler sendExtremeSpeedSchedule() Unable to save the settings because we could not communicate with the scheduler: ");
            ex.printStackTrace();
        }
        extremeSpeedSent = true;
    }
    
    /**
     * Only prints the current settings and changes nothing.
     */
    private void verifyValues()
    {
        System.out.println("LibrarianSchedulerHandler verifyValues()");
        System.out.println("normalSpeedMaximum " + normalSpeedMaximum);
        System.out.println("normalSpeedMinimum " + normalSpeedMinimum);
        System.out.println("normalRefreshRate " + normalRefreshRate);
        System.out.println("excessiveSpeedMaximum " + excessiveSpeedMaximum);
        System.out.println("excessiveFlashRate " + excessiveFlashRate);

    }
    
    /**
     * Writes the current settings into the scheduler and librarian. It leaves fetching mode first
     * so that later replies cancel old radar schedules instead of being read as settings. It loads
     * and selects a blank "RST Default" sequence, then requests the schedule list; that reply
     * cancels the old radar schedules and sets puttingSchedules. Finally it sends the four RST
     * sequences, counting each one in dataSent.
     */
    private void implementFieldValues()
    {
        SequenceBuffer buf;
        
        dataReceived = 0;
        dataSent = 0;
        fetchingSettings = false;
        overSpeedSent = false;
        excessiveSpeedSent = false;
        extremeSpeedSent = false;
        
        // load the default sequence
        buf = new SequenceBuffer("RST Default");
        buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex)
        {
            System.out.println("LibrarianSchedulerHandler Unable to load radar speed tailer message");
            ex.printStackTrace();
        }

        // set the default sequence
        
        try
        {
            scheduler.setDefaultSequence("RST Default");
            // The information packet that answers this request is what lets getValuesFromSchedules
            // send the new speed schedules.
            scheduler.requestScheduleList();
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler Unable to save the settings because we could not communicate with the scheduler");
            ex.printStackTrace();
        }
        
        noSchedule(false);
        
        //create the sequences we need for normal, excessive, and extreme
        int displayTime = (int)(normalRefreshRate*1000);
        int flashTime = (int)(excessiveFlashRate*1000);
        int topSpeed = excessiveSpeedMaximum;
        
        // normal speed message sequence
        buf = new SequenceBuffer("RST_normal");
        buf.addStage(new Message(new DynamicString("<Radar>"), "", displayTime), displayTime, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler RST_normal Unable to load radar speed tailer message");
            ex.printStackTrace();
        }
        // Counted even when sendItem threw, so dataSent always reaches 4 by the end of this
        // method.
        dataSent++;
        // over speed flashing sign message sequence
        buf = new SequenceBuffer("RST_flashing");
        buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime), flashTime, 0);
        buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler RST_flashing Unable to load radar speed trailer message:");
            ex.printStackTrace();
        }
        dataSent++;
        //this is the sequence for the max flash after excessive speed
        // shows the top speed as a static string alternating with a blank stage
        buf = new SequenceBuffer("RST_max_flashing");
        buf.addStage(new Message(new StaticString(Integer.toString(topSpeed)), "", flashTime), flashTime, 0);
        buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler RST_max_flashing Unable to load radar speed trailer message:");
            ex.printStackTrace();
        }
        dataSent++;
        //this is the sequence for the alternating panel
        buf = new SequenceBuffer("RST_alternating");
        // Swaps the two half-black, half-white panels with a 100 ms blank stage between them, for
        // four stages in all.
        buf.addStage(new Message(new Image(panel1, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
        buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
        buf.addStage(new Message(new Image(panel2, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
        buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
        try
        {
            librarian.sendItem(buf);
        }
        catch (IOException ex) 
        {
            System.out.println("LibrarianSchedulerHandler RST_alternating Unable to load radar speed trailer message:");
            ex.printStackTrace();
        }
        
        dataSent++;
        
        // Since all sequences are sent, now put the schedules
        getValuesFromSchedules();
    }
    
    
    public void testValues()
    {
    }
    
    /**
     * Define Normal Message
     * @param normalSpeed
     * @param flashNormal
     **/ 
    public void defineNormalMessage(int normalSpeed, boolean flashNormal)
    {
        try 
        {
            int speed = normalSpeed;
            Log.info(LOG_ID, "normal speed is %d", speed);
            InformationDaemon.setConfiguration("SLT Normal Speed",Integer.toString(speed));

            SequenceBuffer b = new SequenceBuffer();
            b.addStage(new Message(new StaticString(speed<10? " "+speed: Integer.toString(speed))), 2000, 0);
            b.setTitle("SLT Normal");
            if(flashNormal)
            {
                b.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});
            }
            librarian.sendItem(b);
            setNormalMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }
        
    /**
     * Define Workzone Message
     * @param workzoneSpeed
     * @param flashWorkzone
     **/ 
    public void defineWorkzoneMessage(int workzoneSpeed, boolean flashWorkzone)
    {
        try 
        {
            int speed = workzoneSpeed;
            Log.info(LOG_ID, "workzone speed is %d", speed);
            InformationDaemon.setConfiguration("SLT Workzone Speed",Integer.toString(speed));

            SequenceBuffer b = new SequenceBuffer();
            b.addStage(new Message(new StaticString(speed<10? " "+speed: Integer.toString(speed))), 2000, 0);
            b.setTitle("SLT Workzone");
            if(flashWorkzone)
            {
                b.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});
            }
            librarian.sendItem(b);
            setWorkzoneMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }    
    
    /**
     * Define Active Workzone Message
     * @param activeWorkzoneSpeed
     * @param flashActive
     **/ 
    public void defineActiveWorkzoneMessage(int activeWorkzoneSpeed, boolean flashActive)
    {
        try 
        {
            int speed = activeWorkzoneSpeed;
            Log.info(LOG_ID, "active workzone speed is %d", speed);
            InformationDaemon.setConfiguration("SLT Active Workzone Speed",Integer.toString(speed));

            SequenceBuffer b = new SequenceBuffer();
            b.addStage(new Message(new StaticString(speed<10? " "+speed: Integer.toString(speed))), 2000, 0);
            b.setTitle("SLT Active Workzone");
            if(flashActive)
            {
                b.addAnnotations(new Annotation[]{new FlashingBeaconsAnnotation()});
            }
            librarian.sendItem(b);
            setActiveWorkzoneMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }
    }            
        
    /**
     * Flash Blank
     * @param flashBlank
     **/ 
    public void flashBlank(boolean flashBlank)
    {
        try 
        {
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when blank to %b", flashBlank);
            InformationDaemon.setConfiguration("SLT Flash Blank", (flashBlank ? "on" : "off"));
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }      
    }
        
    /**
     * Flash Normal
     * @param flashNormal
     **/ 
    public void flashNormal(boolean flashNormal)
    {
        try 
        {
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when normal to %b", flashNormal);
            InformationDaemon.setConfiguration("SLT Flash Normal", (flashNormal ? "on" : "off"));
            setNormalMessage = false;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }      
    }
        
    /**
     * Flash Inactive Workzone
     * @param flashWorkzone
     **/ 
    public void flashWorkzone(boolean flashWorkzone)
    {
        try 
        {
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when inactive workzone to %b", flashWorkzone);
            InformationDaemon.setConfiguration("SLT Flash Inactive", (flashWorkzone ? "on" : "off"));
            setWorkzoneMessage = false;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }      
    }
        
    /**
     * Flash Active Workzone
     * @param flashActive
     **/ 
    public void flashActive(boolean flashActive)
    {
        try 
        {
            DiskLog.log("SpeedLimitTrailerPane: setting flashing beacons when active workzone to %b", flashActive);
            InformationDaemon.setConfiguration("SLT Flash Active", (flashActive ? "on" : "off"));
            setActiveWorkzoneMessage = false;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }      
    }    
    
    /**
     * The configuration is written before the scheduler call, so if setDefaultSequence throws, the
     * stored mode has changed but the display has not, and selectedMessage stays unchanged.
     */
    public void blank()
    {
        try 
        {
            InformationDaemon.setConfiguration("SLT Mode", "blank");
            DiskLog.log("SpeedLimitTrailerPane: switching to blank mode");
            scheduler.setDefaultSequence("_blank");
            selectedMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.error(LOG_ID, ex);
        }      
    }
    
    /**
     * Selects the sequence built by defineNormalMessage; on failure it logs only a short info
     * message, not the exception.
     */
    public void normal()
    {
        try 
        {
            InformationDaemon.setConfiguration("SLT Mode", "normal");
            DiskLog.log("SpeedLimitTrailerPane: switching to normal mode");
            scheduler.setDefaultSequence("SLT Normal");
            selectedMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to normal.");
        }      
    }
    
    public void inactiveWorkzone()
    {
        try 
        {
            InformationDaemon.setConfiguration("SLT Mode", "workzone");
            DiskLog.log("SpeedLimitTrailerPane: switching to workzone mode");
            scheduler.setDefaultSequence("SLT Workzone");
            selectedMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to workzone.");
        }      
    }
    
    public void activeWorkzone()
    {
        try 
        {
            InformationDaemon.setConfiguration("SLT Mode", "active");
            DiskLog.log("SpeedLimitTrailerPane: switching to active workzone mode");
            scheduler.setDefaultSequence("SLT Active Workzone");
            selectedMessage = true;
        }
        catch (Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to active workzone.");
        }      
    }
    
    /**
     * Only sets the "Flashing Beacons" configuration key; the scheduler is not touched.
     */
    public void beaconsOnly()
    {
        try 
        {
            InformationDaemon.setConfiguration("Flashing Beacons", "on");
            Log.info(LOG_ID, "Set Flashing Beacons to %b", "on");
        }
        catch (Exception | Error ex)
        {
            Log.info(LOG_ID, "Unable to set speed to active workzone.");
        }      
    }
    
    /**
     * Any value other than blank, active or workzone, including a missing one, is treated as
     * SLT_NORMAL.
     */
    public int getMode()
    {
        String mode = InformationDaemon.getConfiguration("SLT Mode");
        Log.info(LOG_ID, "setFieldsFromCurrent: SLT Mode is: %s", mode);
        if("blank".equals(mode)){
            return SLT_BLANK;
        }else if("active".equals(mode)){
            return SLT_ACTIVE;
        }else if("workzone".equals(mode)){
            return SLT_INACTIVE;
        }

        return SLT_NORMAL;// default 
    }   
    
    /**
     * Only the exact string "on" counts as enabled, so a missing setting gives false. An int
     * outside the four SLT values prints a message and returns false.
     */
    public boolean getModeBeacons(int mode)
    {
        if(mode==SLT_BLANK){
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Blank"));
        }else if(mode==SLT_ACTIVE){
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Active"));
        }else if(mode==SLT_INACTIVE){
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Inactive"));
        }else if(mode==SLT_NORMAL){
            return "on".equals(InformationDaemon.getConfiguration("SLT Flash Normal"));
        }

        System.out.println("LibrarianSchedulerHandler getModeBeacons invalid mode");
        return false;// default 
    }     
    
}
