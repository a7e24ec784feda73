package com.seltanex.display;

import com.seltanex.events.PhotoCells;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.events.TemperatureSource;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.SignShutdownPacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * DisplayDriver is a BoardDisplayPanel that sends output to the sign's LED string drivers
 */
public final class DisplayDriver implements BoardDisplayPanel, OperatingEnvironment, ConnectionListener
{
    private static final String LOG_ID="DISPLAY";

    /** Set if any driver reports to us that the local pixel failure detector data is updated.
     */
    public volatile boolean pixelFailureDataAvailable = false; // InformationDaemon looks at this.

    /** Information about the arrangement of strings on the display, one entry per string.
     */
    public final StringDriverSetupInfo[] setup;
    /** The string driver objects for talking to the actual strings of LED modules.
     */
    public final StringDriver[] drivers;
    /** During testing, two StringTesters are created; they are used for diagnostic testing.
     */
    private StringTester[] testers=null;
    /** While testing, we will set up two of these threads to run the testers.
     */
    private TesterThread[] testerThreads=null;

    /** The width of the sign, in pixels
     */
    public final int boardWidth;
    /** The height of the sign, in pixels
     */
    public final int boardHeight;

    /** The thread that renders sequences onto the frame buffer.
     */
    private final SequenceRenderer sequenceRenderer;
    /** Only set if we had successfully set up the serverSocket that allows other programs to connect to us.
     */
    private int serverSocketFD=-1;

    /** We set this if people are supposed to log in with a password to use this service.
     */
    private final byte[] networkPassword;

    /** The connection manager that knows how to create sockets for us.
     */
    private final DirectConnectionManager connectionManager;

    private volatile int displayIntensity; // A number between 0 and 255 where 0 is off and 255 is full power
    
    /** The programmatic scheduler that figures out what we ought to be showing via sourceDaemon.
     */
    private final Scheduler scheduler;

    /** Protocol connection to the information daemon.
     */
    private InfoProtocol infoProtocol;

    /** The daemon that manages our sources of data for display on the sign.
     */
    private final SourceDaemon2 sourceDaemon;

    /** The identifier of this display driver; 1 is the first sign panel, anything else the second.
     * It also selects the port we listen on.
     */
    private final int driverId;

    /** Will be set to true whenever the sign is supposed to be off.
     */
    private volatile boolean signOff = false;

    /** Number of protocol threads available for incoming connections.
     */
    private static final int THREAD_COUNT=1;
    private ThreadPool threadPool;

    /** Clients who register for up-to-date information will be stored in here. */
    private final HashSet<DisplayDriverProtocolThread> sequenceListeners = new HashSet<DisplayDriverProtocolThread>();

    /** Clients who register for failed pixel locations and failed module reports will be stored in here. */
    private final HashSet<DisplayDriverProtocolThread> pixelFailureReportListeners = new HashSet<DisplayDriverProtocolThread>();

    /** Clients who register for important-to-know-about status changes will be stored in here. */
    private final HashSet<DisplayDriverProtocolThread> signStatusListeners = new HashSet<DisplayDriverProtocolThread>();

    /** Local protocol clients. */
    private final ArrayList<LocalDisplayDriverProtocol> clients =
	new ArrayList<LocalDisplayDriverProtocol>();

    /** One thread per string driver prepares its part of each frame in parallel.
     */
    private DisplayThread[] displayThreads;

    /** Any condition variable needed to coordinate multiple string draw threads.
     */
    private final Object displayLock=new Object();

    /** Are we in the process of displaying data?
     */
    private volatile boolean drawing=false;

    /** The frame to be drawn in multiple places
     */
    private volatile DisplayFrame drawFrame;

    /** Pixel density for the frame being drawn.
     */
    private volatile int framePixelDensity;

    /** Will be set to true when it's time to do a new frame.
     */
    private volatile boolean reset=false;



    /** We try not to send data to boards when their LED voltage is too low.
     */
    private static volatile boolean voltageEmergency=false;

    /** Seconds to keep LEDs off after an LED voltage dip.
     */
    public static int vledRecoveryOffSeconds=1;
    
    /** If the user decides that pixel failure data should be filtered, we set filterPFD.
     * pixelFailureFilterWindow is the amount of time used for the filter window.
     */
    public static volatile boolean filterPFD = ! "off".equals(InformationDaemon.getConfiguration("PFD Filter"));
    public static volatile long pixelFailureFilterWindow = Integer.parseInt(InformationDaemon.getConfiguration("PFD Filter Window"));

    /** Set when we are actually doing some drawing to our drivers.
     * 
     */
    private volatile boolean drawingNow=false;

    private final Object drawingNowLock=new Object();

    /** This is set to true when the driver was actually able to detect modules that
     * are plugged into its strings.
     */
    public final boolean detectedModules;

    /** False while test mode or module reprogramming keeps normal drawing off.
     */
    private volatile boolean normalMode=true;

    private Sequence currentSequence;

    private volatile boolean clientInitiatedPixelTest = false;
    
    // Used by multiple threads when sending reports over the network.
    // If != null, overrideTimeout indicates the time after which
    // the pixelFailureReportOverride is no longer used.
    PixelFailureReportPacket pixelFailureReportOverride = null;
    long pixelFailureReportOverrideTimeout = -1;

    private int lastSentStatusCode;

    /** Set when the last pixel failure report sent contained failed pixels or modules.
     */
    private boolean pixelsHaveFailed = false;

    /** True when there are two strings and the second one does not start at the top left corner.
     */
    private final boolean heterogenousSignPanel;
    
    /** This is used in determining if we need to notify people about a changed pixel failure report.  If
     * it turns out that we are constantly changing these reports, pixel failure detection is marked broken.
     */
    private final long[] pixelFailureReportTimes = new long[64];
    private int pixelFailureReportTimesIndex = 0;

    private volatile boolean pfdBroken = false;

    private volatile int packetDebugLevel = -1;

    /** The string number of the first string; string numbers reported by drivers are relative to it.
     */
    private int firstStringNumber;
    
    /**
     * Creates a DisplayDriver
     * @param driverId the identifier of this display driver
     * @param stringInfo information about the layout of this sign panel relative to its string drivers
     * @param boardWidth the width, in pixels, of the sign panel
     * @param boardHeight the height, in pixels, of the sign panel
     * @param fmgr the font manager used for rendering text to the sign
     * @throws IOException if there is a problem setting up the display
     */
    public DisplayDriver(int driverId, StringDriverSetupInfo[] stringInfo, int boardWidth, int boardHeight, LocalDisplayFontManager fmgr,
			 SourceDaemon2 sourceDaemon, DirectConnectionManager cm, byte[] networkPassword, SpecialEffects fx)
	throws IOException
    {
	super();
	this.connectionManager = cm;
	this.driverId = driverId;
	this.boardWidth = boardWidth;
	this.boardHeight = boardHeight;
	// With no string information, the setup is that of the two 31b string drivers assumed below.
	this.setup = stringInfo.length>0 ? stringInfo : new StringDriverSetupInfo[] {
	    new StringDriverSetupInfo(0, 1, 0, 0, 48, 27, false), new StringDriverSetupInfo(1, 1, 0, 0, 48, 27, false) };
	this.networkPassword = networkPassword;
	this.sourceDaemon = sourceDaemon;
	// Only a two-string layout whose second string is offset counts as heterogenous. Row counts
	// then add up, and modules are split between the drivers by row.
	heterogenousSignPanel = stringInfo.length==2 ? (stringInfo[1].topLeftX!=0 || stringInfo[1].topLeftY!=0) : false;
	
	Log.info(LOG_ID,"DisplayDriver "+driverId+": Instantiating a board with dimensions "+boardWidth+"x"+boardHeight+" on "+stringInfo.length+(stringInfo.length>1 ? "strings." : "string."));
	DiskLog.log(LOG_ID+" Instantiating a board with dimensions "+boardWidth+"x"+boardHeight);
	if (stringInfo.length>0)
	{
	    detectedModules=stringInfo[0].detectedModules;

	    if ( stringInfo[0].driver != null )
		firstStringNumber = stringInfo[0].driver.getStringNumber();
	    else
		firstStringNumber = 0;
	    
	    drivers=new StringDriver[stringInfo.length];
	    displayThreads=new DisplayThread[drivers.length];
	    
	    for ( int i=0; i<stringInfo.length; i++ )
	    {
		if ( stringInfo[i].driver != null )
		{
		    drivers[i] = stringInfo[i].driver;
		    drivers[i].setDisplayDriver(this);
		}
		else if ( stringInfo[i].type==1 )
		{
		    drivers[i] = new StringDriver31b(stringInfo[i].width, stringInfo[i].height, stringInfo[i].port);
		    drivers[i].setDisplayDriver(this);
		}
		else
		{
		    drivers[i] = new StringDriverGenTwo(stringInfo[i]);
		    drivers[i].setDisplayDriver(this);
		}
		displayThreads[i]=new DisplayThread(i);
		displayThreads[i].start();
	    }
	}
	else
	{
	    // No string information.  Just assume two 31b string drivers.
	    detectedModules=false;
	    drivers=new StringDriver[2];
	    displayThreads=new DisplayThread[drivers.length];
	    for ( int i=0; i<drivers.length; i++ )
	    {
		drivers[i]=new StringDriver31b(48,27,i);
		drivers[i].setDisplayDriver(this);
		displayThreads[i]=new DisplayThread(i);
		displayThreads[i].start();
	    }
	}

	// One pixel map per driver, sized from its string's setup.
	failedModuleLists = new int[drivers.length][0];
	pixelFailureMaps = new byte[drivers.length][];
	for ( int i=0; i<drivers.length; i++ )
	{
	    pixelFailureMaps[i] = new byte[setup[i].width * setup[i].height];
	}
	completedPixelReportsReceived = new boolean[drivers.length];

	// Seed every slot 24 hours in the past so they fall outside the 4-hour window until real
	// reports replace them.
	Arrays.fill(pixelFailureReportTimes,System.nanoTime() - (long)3600E9 * 24L);
	
	scheduler = new Scheduler(driverId==1 ? "first" : "second", sourceDaemon, this);

	currentSequence = new BlankSequence(boardWidth, boardHeight);

	sequenceRenderer = new SequenceRenderer("DisplayDriverRenderer",this,fmgr,drivers[0].getFrameTransmissionDelay(),this, fx, true); // true = record forensic data
	sequenceRenderer.recordForensicData = true;

	for (StringDriver driver : drivers)
	    driver.setSequenceRenderer(sequenceRenderer);
	
	displayIntensity = 128;
    }

    public int getDriverId()
    {
	return driverId;
    }

    public int getDriverIndex()
    {
	return driverId-1;
    }
    
    /**
     * Returns the amount of time that this display panel requires to render a frame
     * <i>after</i> that frame has been calculated.
     * @return the amount of time, in milliseconds
     */
    public int getDrawTime()
    {
	int t=0;
	for ( int i=0; i<drivers.length; ++i )
	{
	    t=Math.max(t,drivers[i].getFrameTransmissionDelay());
	}
	return t;
    }

    /**
     * Sets the intensity "curve" (table from intensity index to PWM duty cycle) to use.
     * @param curve an array of integers indexed from 0 to 255.
     */
    public void setIntensityCurve(int[] curve)
    {
	for ( int i=0; i<drivers.length; i++ )
	{
	    drivers[i].setIntensityTable(curve);
	}
    }

    public void start()
    {

	InformationDaemon.calculatePhysicalParameters();

	try {
	    String curve = InformationDaemon.getConfiguration("Intensity Curve");

	    if ( curve != null && ! "".equals(curve) )
	    {
		InformationDaemon.setIntensityCurve(curve);
	    }
	} catch (Exception ex) {
	    Log.error(LOG_ID,ex);
	}

	scheduler.start();

	sequenceRenderer.setSequence(currentSequence);
	sequenceRenderer.start();
	
	for (StringDriver driver : drivers)
	    driver.startInputThread();

	threadPool = new ThreadPool(THREAD_COUNT);
	for (int i = 0; i < THREAD_COUNT; i++)
	{
	    DisplayDriverProtocolThread ddpt = new DisplayDriverProtocolThread();
	    DisplayDriverProtocol p = new DisplayDriverProtocol(connectionManager,networkPassword,true,true,ddpt);
	    p.setName("DisplayDriverProtocol-"+i);
	    threadPool.setThread(i,p);
	    p.start();
	}

	try 
	{
	    // Each driver listens on its own port: driver 1 uses 50401, driver 2 uses 50402.
	    serverSocketFD = connectionManager.listen(this,50401+(driverId-1),false,null);      
	}
	catch (IOException ex) 
	{
	    Log.error(LOG_ID,"Unable to ",ex);
	}
        connectToInfoDaemon();
    }

    public DisplayDriverProtocolThread getProtocolThread()
    {
	return new DisplayDriverProtocolThread();
    }

    /** A new connection has come in through our serverSocket.  It is handed to a free
     * protocol thread, or closed if there is none.
     */
    public void newConnection(ConnectionManagerConnection c)
    {
	// There is only one protocol thread, so a second concurrent connection is closed right away.
	if ( threadPool.availableThreadCount() <= 0 )
	{
	    // No available thread, so refuse the connection.
	    c.close();
	}
	else
	{
	    try {
		threadPool.assignThread(c);
	    } catch (IOException ex) {
		System.out.println("DisplayDriver.newConnection: Error! "+ex);
		c.close();
	    }
	}
    }

    public void addLocalClient(LocalDisplayDriverProtocol client)
    {
	LocalDisplayDriverProtocol p = new LocalDisplayDriverProtocol(client,false);
	DisplayDriverProtocolThread lt = new DisplayDriverProtocolThread();
	p.addListener(lt);

	synchronized ( clients )
	{
	    clients.add(p);
	}
    }

    public void removeLocalClient(LocalDisplayDriverProtocol client)
    {
	synchronized ( clients )
	{
	    // Local clients are stored as wrapper protocols, so they are found through the caller's
	    // sibling.
	    int i = clients.indexOf(client.sibling);

	    if ( i != -1 )
	    {
		clients.get(i).sibling = null;
		clients.remove(i);
	    }
	}
    }

    /** @return the scheduler that knows what to show on our signs at any given time.
     */
    public Scheduler getScheduler()
    {
	return scheduler;
    }

    /**
     * Causes the display to draw the given frame. This method does
     * not return until all strings have completed receiving the frame.
     * @param frame the rendered frame to show
     * @param pixelDensity the pixel density of the frame
     */
    public void draw(DisplayFrame frame, int pixelDensity)
    {
	// During a voltage emergency no frame is sent, but the watchdog is still fed so it does not
	// trip.
	if ( voltageEmergency )
	{
	    Watchdog.checkIn(0);
	    return;
	}

	synchronized ( drawingNowLock )
	{
	    drawingNow=true;
	}
	
	if ( normalMode )
	{
	    if ( drivers.length != 1 )
	    {
		if ( frame.commCache == null )
		{
		    frame.commCache=new byte[displayThreads.length][];
		}
	      
		synchronized ( displayLock )
		{
		    drawFrame=frame;
		    framePixelDensity=pixelDensity;
		    drawing=true;
		    reset=false;
		    displayLock.notifyAll();
		}
	      
		for ( int i=0; i<displayThreads.length; i++ )
		{
		    synchronized ( displayThreads[i] )
		    {
		      
			while ( displayThreads[i].stillSending )
			{
			    try {
				displayThreads[i].wait();
			    } catch ( InterruptedException ex ) { }
			}
		    }
		}

		if ( normalMode )
		    for ( int d=0; d<drivers.length; d++ )
			drivers[d].commit(frame);

		if ( normalMode && !signOff )
		{
		    for ( int d=0; d<drivers.length; d++ )
			drivers[d].checkForErrors();
		}
      
	      
		// Second half of the barrier. Setting reset releases the DisplayThreads, which loop around
		// and set stillSending back to true. The wait below holds draw() until every thread has
		// rearmed. Without it, the next draw() could see a stale false from a thread and commit
		// before that thread had prepared.
		synchronized ( displayLock )
		{
		    drawing=false;
		    reset=true;
		    displayLock.notifyAll();
		}

	      
		for ( int i=0; i<displayThreads.length; i++ )
		{
		    synchronized ( displayThreads[i] )
		    {
			while ( ! displayThreads[i].stillSending )
			{
			    try {
				displayThreads[i].wait();
			    } catch ( InterruptedException ex ) { }
			}
		    }
		}
	    }
	    else
	    {
		drivers[0].draw(frame,pixelDensity,0,0);

		if ( ! signOff )
		{
		    drivers[0].checkForErrors();
		}
	    }


	}
	else
	{
	    // We are not really drawing.  Wait as long as we would think would be necessary in order
	    // to keep the same frame rate.
	    try { Thread.sleep(drivers[0].getFrameTransmissionDelay()); } catch ( InterruptedException ex ) { }
	    Watchdog.checkIn(0);
	}

	synchronized ( drawingNowLock )
	{
	    drawingNow=false;
	    drawingNowLock.notifyAll();
	}


	// Status listeners are notified only when this bit set changes from the last one sent.
	int status_code = 0;

	// 0 = okay
	// 1 = one or more boards are really reporting errors
	// 2 = pixel failure detector is reporting that sign pixels are failing
	// 4 = the renderer reported an error displaying the current sequence
	
	if ( !workingPerfectly() )
	    status_code |= 1;
	
	if ( pixelsHaveFailed )
	    status_code |= 2;

	if ( sequenceRenderer.errorDisplayingMessage )
	    status_code |= 4;
	
	if ( status_code != lastSentStatusCode )
	{
	    lastSentStatusCode = status_code;
	    
	    synchronized ( signStatusListeners )
	    {
		for ( DisplayDriverProtocolThread t : signStatusListeners )
		{
		    try {
			t.protocol.sendSignStatus(status_code);
		    } catch ( Exception ex ) {
			Log.warn(LOG_ID,ex);
		    }
		}
	    }
	}
	
    }

    /** We make 1 of these for each string driver to prepare its part of each frame.
     */
    private class DisplayThread extends Thread {
      
	int index;
      
	public volatile boolean execute=true;
	public volatile boolean stillSending=true;

    
	public DisplayThread(int index)
	{
	    super("DisplayThread-"+index);
	    this.index=index;
	}
      
	public void run()
	{
	    while ( execute )
	    {
		synchronized ( this )
		{
		    // Per-frame handshake with draw(). Raise stillSending, wait for drawing, prepare this
		    // string's part, lower stillSending, then wait for reset. The notify wakes draw(),
		    // which waits on this thread object.
		    stillSending=true;
		    this.notify();
		}
	      
		synchronized ( displayLock )
		{
		    while ( ! drawing )
		    {
			try {
			    displayLock.wait();
			} catch (InterruptedException ex) { }
		    }
		}
	      

		drivers[index].prepare(drawFrame,framePixelDensity,
				       setup[index].topLeftX,setup[index].topLeftY);
	      
		synchronized ( this )
		{
		    stillSending=false;
		    this.notify();
		}
	      
		synchronized ( displayLock )
		{
		    while ( ! reset )
		    {
			try {
			    displayLock.wait();
			} catch (InterruptedException ex) { }
		    }
		}

	    }	// while ( execute )
	}
    }
  
    /**
     * Discovers heuristically if the system looks to be one of our radar speed
     * trailers
     * @return true if it looks like we should be driving a radar speed trailer
     */
    public boolean looksLikeRadarSpeedTrailer()
    {
	if ( "true".equals(InformationDaemon.getConfiguration("RST Autodetect Off")) )
	{
	    return false;
	}

	if ( boardWidth>16 || boardHeight>10 ) return false;
	
	return true;
    }

    // OperatingEnvironment methods
    /**
     * A flag that determines whether or not we support server functions running
     * on a generic server. On our system there is always a local server running.
     * @return true if we are going to be able to retrieve data from another
     * server using the sourceDaemon instance provided by this class
     */
    public boolean useLocalServer() { return true; }
    /**
     * @return a source provider for standardized object access
     */
    public LocalSourceProvider getLocalSourceProvider() { return sourceDaemon; }
    /**
     * @return the connection manager for socket allocation
     */
    public DirectConnectionManager getConnectionManager()
    {
	return DisplayController.dc.connectionManager;
    }
    /**
     * @return a flag that says to create a shared connection for custom socket
     * data connections
     */
    public boolean useSharedConnection() { return false; }
    /* Event code - there is no need to use a real event stream here. */
    /**
     * Adds an event handler to listen for new events
     * @param h the event handler object
     */
    public void addListener(EventsPacketHandler h) { }
    /**
     * Removes an event handler from the stream
     * @param h the event handler object
     */
    public void removeListener(EventsPacketHandler h) { }
    /**
     * Registers a set of news items that this client wishes to listen for
     * @param sourceID an array of unique strings that identify newsItems
     * @param argument an array of arguments
     */
    public void subscribeToDataSource(String[] sourceID, String[] argument) {}
    /**
     * Cancels a registration of a news source
     * @param sourceID a unique string that identifies the news item
     */
    public void unsubscribeToDataSource(String sourceID, String argument) {}
    /**
     * Gets a requested config parameter
     * @param id the id string for the config parameter
     * @return and value of the configuration parameter specified
     */
    public String getConfiguration(String id)
    {
	return InformationDaemon.getConfiguration(id);
    }
    /**
     * @return true; line effects are supported
     */
    public boolean canDoLineEffects() { return true; }


    private String publicHostName=null;
    /**
     * @return the local address, or "localhost" if it can't be found.
     */
    public String getRemoteHostName()
    {
	if ( publicHostName == null )
	{
	    // Look up the local address without connecting to anybody.
	    try ( ServerSocket serverSocket = new ServerSocket() ) {
		publicHostName = InetAddress.getLocalHost().getHostAddress();
		serverSocket.close();
	    } catch ( Exception ex ) {
		System.out.println("DisplayDriver.getRemoteHostName: there was a problem in getting the remote hostname. ("+ex+")");
	    }

	    if ( publicHostName == null )
	    {
		publicHostName = "localhost";
	    }
	}
	return publicHostName;
    }

    private final Object messageLock = new Object();

    public static final int TEST_MODE_NONE = -1;
    public static final int TEST_MODE_31b = 0;
    public static final int TEST_MODE_GEN_2_V3 = 1;
    public static final int TEST_MODE_V3HD = 2;
    public static final int TEST_MODE_V6_38 = 3;
    public static final int TEST_MODE_V6_19 = 4;
    public static final int TEST_MODE_GEN_2_V5 = 5;
    public static final int TEST_MODE_AUTO = 255;

    /** Prints an image to standard output, '*' for lit pixels.
     */
    public static void debugPrintImage(int[][] pix)
    {
	for ( int i=0; i<pix.length; i++ )
	{
	    StringBuffer b = new StringBuffer();

	    for ( int j=0; j<pix[0].length; j++ )
	    {
		if ( pix[i][j] > 0 )
		    b.append("*");
		else
		    b.append(" ");
	    }

	    System.out.println(b+"|");
	}

	System.out.println("------------------------------------------------");
    }

    public boolean workingPerfectly()
    {
	
	for ( int i=0; i<drivers.length; i++ )
	{
	    if ( ! drivers[i].workingPerfectly() )
	    {
		return false; // Only return if something is wrong.
	    }
	}

	return true;
    }
    
    /**
     * Attempts to put the display into a test mode for detecting modules
     * @param on set to true to turn on test mode, false to cancel test mode.
     */
    public void setTestMode(boolean on)
    {
	
	Log.info(LOG_ID,"setTestMode(%b)",on);

	testMode = on;
	
	synchronized ( signFailsafeLock )
	{
	    // Releases signWorkingPerfectly from its five-minute failsafe wait, so test mode is not
	    // held up.
	    signFailsafeLock.notifyAll(); // Wake a heterogenous sign panel failsafe wait, if any.
	}
	
	synchronized ( drawingNowLock )
	{
	    int count=0;
	
	    // Waits at most 4 × 500 ms for an in-progress draw to finish, then proceeds anyway.
	    while ( drawingNow && count<4 )
	    {
		try {
		    drawingNowLock.wait(500);
		} catch (InterruptedException ex) { }
		count++;
	    }

	    // normalMode is cleared under drawingNowLock, so a draw starting after this point sees it
	    // and skips output.
	    if ( on )
	    {
		normalMode=false;
	    }
	}
       
	for (StringDriver driver : drivers)
	{
	    if ( ! on )
	    {
		driver.resetErrorChecking();
	    }
	    driver.setTestMode(on);
	    // The double call is intentional, as the comments below note.
	    driver.clearModules(); // So we can start over from the default routing packet.
	    driver.clearModules(); // We really want at least two.
	}
	

	if ( ! on )
	{
	    normalMode=true;
	    // If the current sequence is blank, keep the sign off.
	    if ( "_blank".equals(currentSequence.getTitle()) )
	    {
		setSignOn(false);
	    }
	}
    }
    
    public void setTestMode(int moduleType)
    {
	
	Log.info(LOG_ID,"DisplayDriver.setTestMode(" + moduleType + ")");
	
	if ( moduleType == TEST_MODE_NONE )
	{
	    // Get out of and close all test modes.
	    
	    if ( testers != null )
	    {
		for ( TesterThread thread : testerThreads )
		{
		    thread.setTester(null);
		}

		for ( StringTester tester : testers )
		{
		    tester.close();
		}
		
		testers=null;
	    }
	    
	    for (StringDriver driver : drivers)
	    {
		driver.engage();
		driver.clearModules(); // So we can start over from the default routing packet.
		driver.clearModules(); // We really want at least two.
	    }
	    
	    normalMode=true;

	    // If the current sequence is blank, keep the sign off.
	    if ( "_blank".equals(currentSequence.getTitle()) )
	    {
		setSignOn(false);
	    }

	    return;
	}
	
	if ( testerThreads==null )
	{
	    testerThreads=new TesterThread[2];

	    for ( int i=0; i<testerThreads.length; i++ )
	    {
		testerThreads[i]=new TesterThread();
		testerThreads[i].start();
	    }
	}
	
	if ( testers == null ) // Leaving normal mode and going into test mode.
	{		       // Make sure the rendering thread knows to not draw!
	    
	    synchronized ( drawingNowLock )
	    {
		int count=0;
	    
		while ( drawingNow && count<4 )
		{
		    try {
			drawingNowLock.wait(500);
		    } catch (InterruptedException ex) { }
		    count++;
		}
	    }

	    normalMode=false;
	    
	    for (StringDriver driver : drivers)
	    {
		driver.disengage();
	    }
	}
	else
	{
	    // We're already in a test mode.  Close the current testers.
	    for ( StringTester tester : testers )
	    {
		tester.close();
	    }
	}
	
	testers=new StringTester[2];
	
	for ( int i=0; i<testers.length; i++ )
	{
	    switch ( moduleType )
	    {
	    case TEST_MODE_31b:
		testers[i]=StringDriver31b.getTester(i);
		break;
	    case TEST_MODE_GEN_2_V3:
	    case TEST_MODE_V3HD:
	    case TEST_MODE_V6_38:
	    case TEST_MODE_V6_19:
	    case TEST_MODE_GEN_2_V5:
		testers[i]=StringDriverGenTwo.getTester(i,moduleType);
		break;
	    case TEST_MODE_AUTO:
		if ( i < drivers.length )
		{
		    testers[i]=drivers[i].getTester();
		}
		else
		{
		    // In auto mode, tester slots beyond the number of drivers copy the last driver's
		    // tester.
		    testers[i]=testers[drivers.length-1].duplicate(i);
		}
		break;
	    default:
		throw new IllegalArgumentException("There is no such test module type as "+moduleType);
	    }

	    testerThreads[i].setTester(testers[i]);
	}
    }

    private static class TesterThread extends Thread
    {
	StringTester tester;
	boolean go=false;
	boolean done=false;
	Object goLock=new Object();
	Object doneLock=new Object();
	int pattern;
	volatile int setBitrateTo=0;
	
	public void setTester(StringTester t)
	{
	    synchronized ( this )
	    {
		tester=t;
		notifyAll();
	    }
	}

	public void go(int pattern)
	{
	    synchronized ( goLock )
	    {
		this.pattern = pattern;
		go=true;
		synchronized ( doneLock )
		{
		    done=false;
		}
		goLock.notifyAll();
	    }
	}

	public void setBitrate(int bitrate)
	{
	    setBitrateTo = bitrate;
	}

	public void waitUntilFinished()
	{
	    synchronized ( doneLock )
	    {
		if ( ! done )
		{
		    try {
			// Gives up after 10 seconds, so one hung tester cannot block testModules forever.
			doneLock.wait(10000);
		    } catch ( Exception ex ) {
		    }
		}
	    }
	}
	
	public void run()
	{
	    while ( true ) // Loop forever kept alive with go=false and tester=null...
	    {
		// Wait until we have a tester.
		
		synchronized ( this )
		{
		    while ( tester==null )
		    {
			try {
			    wait();
			} catch ( Exception | Error ex ) {
			    Log.error(LOG_ID,ex);
			}
		    }
		}
		
		// Wait until it's time to go, then set this back to false and set ourself to not done
		
		synchronized ( goLock )
		{
		    // Also exits when the tester is cleared, so setTester(null) does not leave this thread
		    // stuck waiting for go.
		    while ( tester!=null && !go )
		    {
			try {
			    goLock.wait();
			} catch  ( Exception ex ) {
			    ex.printStackTrace();
			}
		    }

		    go=false; // Reset for the next go(pattern).
		    
		    synchronized ( doneLock )
		    {
			done=false;
		    }
		}

		// Okay, run the tester.
		
		if ( tester!=null )
		{
		    try {
			if ( setBitrateTo != 0 )
			{
			    tester.setBitrateTo(setBitrateTo);
			}
			setBitrateTo = 0;
			
			tester.testModules(pattern);
		    } catch ( Exception | Error ex ) {
			Log.error(LOG_ID,ex);
		    }
		}

		// Let anyone waiting to do the next test know that this task is done.
		
		synchronized ( doneLock )
		{
		    done=true;
		    doneLock.notifyAll();
		}
	    }
	}
    }

    public double getFramesPerSecond()
    {
	int ftd=0;
	
	for ( int i=0; i<drivers.length; ++i )
	{
	    ftd=Math.max(ftd,drivers[i].getFrameTransmissionDelay());
	}

	// Divides by the slowest driver's delay. For 40 ms that gives 25 frames per second. A delay of
	// 0 would give Infinity.
	return 1000.0/ftd;
    }

    public int getFrameTransmissionDelay()
    {
	int ftd=0;
      
	for ( StringDriver driver : drivers )
	{
	    ftd=Math.max(ftd,driver.getFrameTransmissionDelay());
	}
	
	return ftd;
    }

    /**
     * Retrieve the number of module rows in the string
     * @return the number of module rows on the sign panel
     */
    public int getRowCount()
    {
	if ( heterogenousSignPanel )
	    return drivers[0].getRowCount() + drivers[1].getRowCount();
	else
	    return drivers[0].getRowCount();
    }
    
    /**
     * Retrieve the number of modules in the row
     * @return the number of modules on the sign panel
     */
    public int getModulesPerRow()
    {
	if ( heterogenousSignPanel )
	    return Math.max(drivers[0].getModulesPerRow(), drivers[1].getModulesPerRow());
	else
	    return drivers[0].getModulesPerRow();
    }

    /** The screen coordinate is in pixels.  This method will
     * translate a point to the corresponding module.
     */
    public int translatePointToModule(int x, int y)
    {
	int index=0;
	StringDriver driver;
	
	for ( int i=0; i<setup.length; i++ )
	{
	    StringDriverSetupInfo s = setup[i];
	    
	    if ( x >= s.topLeftX && x < s.topLeftX + s.width && y >= s.topLeftY && y < s.topLeftY + s.height )
	    {
		index=i;
		break;
	    }
	}

	driver = drivers[index];
	
	int column = x / driver.moduleWidth;
	int row = y / driver.moduleHeight;
	
	return row * driver.getModulesPerRow() + column;
    }
    
    /**
     * Clears all modules on the string. Note that this may interfere
     * with display making activity if it is done while the sign is
     * trying to display something on the string.
     */
    public void clearModules()
    {
	for (StringDriver driver : drivers)
	    driver.clearModules();
    }
    
    /**
     * Allows the user to test a single module. Before calls of this function it is likely necessary
     * to call setTestMode(true)
     * @param column the column position zero based from the left
     * @param row the row position from the top of the display
     */
    public void testModule(int column, int row)
    {
	testModule(column,row,0);
    }

    public void testModule(int column, int row, int pattern)
    {
	if ( ! heterogenousSignPanel )
	{
	    if ( testers==null )
	    {
		for ( StringDriver driver : drivers )
		{
		    driver.testModule(column,row,pattern);
		}
	    }
	    else
	    {
		for ( StringTester tester : testers )
		{
		    tester.testModule(column,row,pattern);
		}
	    }
	}
	else // heterogenousSignPanel
	{
	    // We need to translate the column/row into the correct driver.
	    
	    int firstStringRowCount = drivers[0].getRowCount();

	    if ( row < firstStringRowCount )
	    {
		// User is asking for a module on the first string driver
		column = Math.min(column,drivers[0].getModulesPerRow()-1);
		if ( testers==null )
		{
		    drivers[0].testModule(column,row,pattern);
		}
		else
		{
		    testers[0].testModule(column,row,pattern);
		}
	    }
	    else
	    {
		// The test is going to be occurring on the second string driver
		column = Math.min(column,drivers[1].getModulesPerRow()-1);
		if ( testers==null )
		{
		    drivers[1].testModule(column,row-firstStringRowCount,pattern);
		}
		else
		{
		    testers[1].testModule(column,row-firstStringRowCount,pattern);
		}
	    }
	}
    }
    
    public void testModules(int pattern)
    {
	for ( TesterThread thread: testerThreads )
	{
	    thread.go(pattern);
	}

	for ( TesterThread thread: testerThreads )
	{
	    thread.waitUntilFinished();
	}
    }
    
    public void testAtBitrate(int bitrate)
    {

 	for ( TesterThread thread: testerThreads )
	    thread.setBitrate(bitrate);
    }

    
    /** Returns the sequence we're showing right now.
     */
    public Sequence getMessage()
    {
	return currentSequence;
    }

    /**
     * Sets the next sequence to show.
     * @param sequence the content used to set display data
     * @see Sequence
     */
    public void setSequence(Sequence sequence)
    {
	setSequence(sequence, null); // No repeatListener to notify
    }

    /** Sets the sequence and notifies listening clients.
     * @param sequence the sequence to show on the sign.  If it's a blank sequence, the sign will be
     * switched off until it's given another sequence to show.
     */
    public void setSequence(Sequence sequence, Scheduler repeatListener)
    {
	if ( ! testMode )
	{
	if ( "_blank".equals(sequence.getTitle()) )
	{
	    setSignOn(false);
	}
	else if ( signOff )
	{
	
	    // Turns the sign back on only if all strings are working, or if it was off only because a
	    // blank sequence was showing.
	    if ( workingPerfectly() || (currentSequence!=null && "_blank".equals(currentSequence.getTitle())) )
	    {
		setSignOn(true);
	    }
	}
	}
	
	synchronized ( messageLock )
	{
	    currentSequence = sequence;
	    sequenceRenderer.setSequence(sequence, repeatListener);
	}

	synchronized ( sequenceListeners )
	{
	    for ( DisplayDriverProtocolThread t : sequenceListeners )
	    {
		try {
		    if ( t.wantsDisplayNotifications )
		    {
			t.protocol.sendSequence(currentSequence);
		    }
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}
	    }
	}
    }
    
    /** Replaces the current sequence with a new version of itself.
     */
    public void reloadSequence(Sequence sequence)
    {
	
	synchronized ( messageLock )
	{
	    // Only reload if we are still showing a sequence with the same title.
	    if ( currentSequence != null && currentSequence.getTitle().equals(sequence.getTitle()) )
	    {
		currentSequence = sequence;
		sequenceRenderer.reloadSequence(sequence);
	    }
	}
    }
    
    /** Turns the sign off or on on all string drivers.
     */
    public void setSignOn(boolean on)
    {
	synchronized ( this )
	{
	    signOff=!on;
	}

	for ( int i=0; i<drivers.length; i++ )
	{
	    drivers[i].setSignOn(on);
	}
    }
    
    /** Sets the intensity of LEDs all across the board.
     */
    public void setDisplayIntensity(int intensity)
    {
	displayIntensity=intensity;
    
	for (StringDriver driver : drivers)
	    driver.setDisplayIntensity(intensity);
    }
    
    /**
     * @return true if the sign is switched off
     */
    public boolean getSignOff()
    {
	boolean t;
	synchronized ( this )
	{
	    t=this.signOff;
	}
	return t;
    }

    /** Gives the string drivers time to do work between frames while in normal mode.
     */
    public void commParanoia(long timeAvailable)
    {
	if ( normalMode )
	{
	    for (StringDriver driver : drivers)
	    {
		driver.doWorkBetweenFrames(timeAvailable);
	    }
	}
    }

    public static void setVoltageEmergency(boolean bad)
    {
	voltageEmergency = bad;
	
	SerialLink.setVoltageEmergency(bad);
    }

    public static boolean getVoltageEmergency()
    {
	return voltageEmergency;
    }


    public void connectToInfoDaemon()
    {
        try {
	    infoProtocol = DisplayController.dc.informationProtocol;
	    infoProtocol.addListener(new MyInfoPacketHandler());
        
	    infoProtocol.sendComponentInfo("display",
					   "driver"+driverId,
					   connectionManager.getHostAddress(serverSocketFD)+":1",
					   "resolution: "+boardWidth+"x"+boardHeight,
					   "");
        } catch (IOException ex) {
	    Log.error(LOG_ID,ex);
        }
    }
    
    
    public void draw(int[][] buffer, int pixelDensity)
    {
	throw new UnsupportedOperationException("You must use display frames to draw on a DisplayDriver.");
    }


    public int boardWidth() { return boardWidth; }
    public int boardHeight() { return boardHeight; }
    public void setLedColor(int red, int green, int blue) { }
    public void selectPanel(boolean select) { }

    public PacketHandler getProtocolPacketHandler() { return new DisplayDriverProtocolThread(); }
    
    public class DisplayDriverProtocolThread extends PacketHandler
    {
	DisplayDriverProtocolThread() { super(); }

	// This is true if someone has asked to be notified when new data is available.
	public boolean wantsDisplayNotifications=false;

	// If a "client" sets us into test mode, we set this to true.  Then if the client
	// disconnects, we set us back out of test mode.
	DisplayDriverProtocol protocol;
	private volatile boolean clientSetTestMode=false;
	
	public void setProtocolHandler(DisplayDriverProtocol protocol)
	{
	    this.protocol = protocol;
	}
	
	public void sequencePacket(SequencePacket packet)
	{
	    DisplayDriver.this.setSequence(packet.getSequence());
	}
	
	public void sequenceQueryPacket(SequenceQueryPacket packet)
	{
	    // We will remember that this client wants to know about new data.
	    try {
		wantsDisplayNotifications=true;
		protocol.sendSequence(currentSequence);
	    } catch (IOException ex) {
		Log.error(LOG_ID,ex);
	    }

	    synchronized ( sequenceListeners )
	    {
		sequenceListeners.add(this);
	    }
	}
	
	public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet)
	{
	    DiskLog.log("client queried the display capabilities.");
	    try {
		protocol.sendCapabilities(boardWidth,boardHeight,getFrameTransmissionDelay(),1,1);
		DiskLog.log("send capabilities: "+boardWidth+"x"+boardHeight+" @ "+getFrameTransmissionDelay()+"ms");
	    } catch (IOException ex) {
		DiskLog.log(ex);
		Log.error(LOG_ID,ex);
	    }
	}
	
	public void capabilitiesPacket(CapabilitiesPacket packet)
	{
	    // Ignored.
	}
	
	public void displayIntensityPacket(DisplayIntensityPacket packet)
	{
	    displayIntensity=packet.intensity();

	    for ( int i=0; i<drivers.length; i++ )
		drivers[i].setDisplayIntensity(displayIntensity);
	}

	public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet)
	{
	    try {
		protocol.sendDisplayIntensity(displayIntensity);
	    } catch ( IOException ex ) {
		Log.error(LOG_ID,ex);
	    }
	}

	public void signShutdownPacket(SignShutdownPacket packet)
	{
	    setSignOn(packet.on());
	}

	public int getDisplayIntensity()
	{
	    return displayIntensity;
	}

	public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet)
	{
	    synchronized ( signStatusListeners )
	    {
		signStatusListeners.add(this);
	    }

	    try {
		protocol.sendSignStatus(workingPerfectly() ? 0 : 1);
	    } catch ( IOException ex ) {
		Log.error(LOG_ID,ex);
	    }
	}

	public void signStatusPacket(SignStatusPacket packet)
	{
	    // Status reports from clients are ignored.
	}

	public void setTestModePacket(SetTestModePacket packet)
	{
	    boolean on = packet.getOn();
	    clientSetTestMode=on;
	    setTestMode(on);
	}

	public void testModulePacket(TestModulePacket packet)
	{
	    testModule(packet.getColumn(),packet.getRow(),packet.getPattern());
	}
	
	public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet)
	{
	    // Register this client for pixel failure reports, then either send the current
	    // report or start a new pixel failure test.
	    synchronized ( pixelFailureReportListeners )
	    {
		pixelFailureReportListeners.add(this);
	    }

	    // A client-supplied report stays in effect until pixelFailureReportOverrideTimeout, which
	    // is set 24 hours ahead when it arrives.
	    if ( pixelFailureReportOverride != null && System.currentTimeMillis() < pixelFailureReportOverrideTimeout )
	    {
		try {
		    protocol.send(pixelFailureReportOverride);
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}
	    }
	    else if ( ! modulesSupportPixelFailureDetection() )
	    {
		sendPixelFailureReports(packet.initiateTest, PixelFailureReportPacket.NULL_REPORT_ARRAY, generatePixelFailureRectangles());
		return;
	    }
	    else if ( packet.initiateTest ) // We know that modulesSupportPixelFailureDetection() is true at this point..
	    {
		clientInitiatedPixelTest=true;

		// Starts a client-requested test. Switching every string off for 500 ms and back on is how
		// a new pixel failure pass is triggered. The result arrives later through
		// completePixelReportDataReceived.
		for ( int i=0; i<completedPixelReportsReceived.length; i++ )
		    completedPixelReportsReceived[i]=false;
		
		for ( StringDriver d : drivers )
		{
		    d.setSignOn(false);
		}

		try {
		    Thread.sleep(500);		
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}

		for ( StringDriver d : drivers )
		{
		    d.setSignOn(true);
		}
		return;
	    }
	    else // send the report we already have
	    {
		PixelFailureReportPacket.Report report[] = generatePixelFailureReports();
		PixelFailureReportPacket.Rectangle rectangles[] = generatePixelFailureRectangles();

		sendPixelFailureReports(false, report, rectangles);
	    }
	}
	
	public void pixelFailureReportPacket(PixelFailureReportPacket packet)
	{
	    // A report received from a client overrides our own reports for 24 hours
	    // and is passed on to all report listeners.
	    DisplayDriver.this.pixelFailureReportOverride = packet;
	    pixelFailureReportOverrideTimeout = System.currentTimeMillis() + 86400000; // 24 hours...
	    
	    synchronized ( pixelFailureReportListeners )
	    {
		for ( DisplayDriverProtocolThread t : pixelFailureReportListeners )
		{
	    	    try {
			t.protocol.send(packet);
		    } catch ( Exception ex ) {
			Log.error(LOG_ID,ex);
		    }
		}
	    }
	}
	
	public void displayDriverConnectionClosed()
	{
	    
	    wantsDisplayNotifications=false;

	    // When a client that turned test mode on disconnects, test mode is turned off again.
	    if ( clientSetTestMode )
	    {
		setTestMode(false);
		clientSetTestMode=false;
	    }
	    
	    synchronized ( sequenceListeners )
	    {
		sequenceListeners.remove(this);
	    }

	    synchronized ( pixelFailureReportListeners )
	    {
		pixelFailureReportListeners.remove(this);
	    }

	    synchronized ( signStatusListeners )
	    {
		signStatusListeners.remove(this);
	    }
	}
    }

    /** @return true if the modules of any string can detect pixel failures.
     */
    public boolean modulesSupportPixelFailureDetection()
    {
	boolean support = false;
	
	for ( StringDriver driver : drivers )
	{
	    support = support || driver.modulesCanDetectPixelFailures;
	}
		
	return support;
    }
    
    /** Sets or clears whether or not we are briefly toggling PFD mode between normal operation
     * and pixel failure detection mode.
     */
    public void setIncrementalPixelFailureMode(boolean on, boolean always)
    {
	for ( StringDriver driver : drivers )
	{
	    driver.incrementalPixelFailureDetectionEnabled = on;
	    driver.incrementalPixelFailureDetectionAlways = always;
	}

    }

    /** Count of the number of failed pixels currently reported by the drivers.
     */
    public int getFailedPixelCount()
    {
	int count=0;
	
	for ( StringDriver d : drivers )
	{
	    for ( byte b : d.requestPixelFailureReport() )
	    {
		// In the failure byte map, 0 means a failed pixel.
		if ( b == 0 ) count++;
	    }
	}
		
	return count;
    }
    
    
    private PixelFailureReportPacket.Report[] generatePixelFailureReports()
    {

	ArrayList<PixelFailureReportPacket.Report> report = new ArrayList<PixelFailureReportPacket.Report>();

	for ( int d_i=0; d_i<drivers.length; d_i++ )
	{
	    int x_offset;
	    int y_offset;
	    int width = setup[ d_i ].width;

	    x_offset = setup[ d_i ].topLeftX;
	    y_offset = setup[ d_i ].topLeftY;

	    byte[] bytemap = drivers[ d_i ].requestPixelFailureReport();

	    for ( int i=0; i<bytemap.length; i++ )
	    {
		// Maps a string-local byte index to a position in the whole-sign mask. For width 48 at
		// offset (48,0) on a 96-wide board, i=50 gives x=48+2=50, y=1, so pfd_index = 48+2+96*1 = 146.
		// The stride is the board width, not the string width.
		int pfd_index = x_offset + i%width + boardWidth*( y_offset + i/width );

		// A pixel is reported only when its map byte is 0 (failed) and its mask entry is 0 (not
		// excluded).
		if (  ( bytemap[ i ] | pfdMask[ pfd_index ] ) == 0 )
		{
		    report.add( new PixelFailureReportPacket.Report( x_offset + i%width,
								     y_offset + i/width,
								     4 ) );
		}
	    }
	}

	return report.toArray(new PixelFailureReportPacket.Report[0]);
    }
  
    public int getFailedModuleCount()
    {
	int count=0;
	
	for (StringDriver d : drivers)
	{
	    count += d.getFailedModuleList().length;
	}
	
	return count;
    }

    private PixelFailureReportPacket.Rectangle[] generatePixelFailureRectangles()
    {

	ArrayList<PixelFailureReportPacket.Rectangle> rectangles = new ArrayList<PixelFailureReportPacket.Rectangle>();
	
	for ( int d_i=0; d_i<drivers.length; d_i++ )
	{
	    StringDriver driver = drivers[ d_i ];
	    int[] failed_modules = driver.getFailedModuleList();
	    
	    for ( int module : failed_modules )
	    {
		driver.moduleIndexToRectangle( module, rectangle );
		rectangles.add( new PixelFailureReportPacket.Rectangle( rectangle[ 0 ],
									rectangle[ 1 ],
									rectangle[ 2 ],
									rectangle[ 3 ], 4 ) );
	    }
	}
	
	return rectangles.toArray(new PixelFailureReportPacket.Rectangle[0]);
    }
 
    private final int[] rectangle = new int[ 4 ];

    private String lastPfdMaskParsed = null;
    
    private final byte[] pfdMask = new byte[ 3*128*128 ]; // 1 = leave this pixel out of failure reports
    
    private final int[][] failedModuleLists;
    private final byte[][] pixelFailureMaps;
    private final boolean[] completedPixelReportsReceived;

    private void sendPixelFailureReports(boolean initiatedTest, PixelFailureReportPacket.Report report[], PixelFailureReportPacket.Rectangle[] rectangles)
    {
	synchronized ( pixelFailureReportListeners )
	{
	    for ( DisplayDriverProtocolThread t : pixelFailureReportListeners )
	    {
		try {
		    t.protocol.sendPixelFailureReport(initiatedTest, report, rectangles);
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}
	    }
	}

	// pixelsHaveFailed feeds bit 2 of the status code sent from draw().
	pixelsHaveFailed = report.length > 0 || rectangles.length > 0;
    }

    public void completePixelReportDataReceived(int stringNumber)
    {
	// Drivers report absolute string numbers. Subtracting the first string's number gives the
	// index into completedPixelReportsReceived.
	stringNumber -= firstStringNumber;
	pixelFailureDataAvailable=true;

	PixelFailureReportPacket.Report report[];
	PixelFailureReportPacket.Rectangle[] rectangles;

	parsePFDMask();
	
	/* A sign might have multiple strings, and the failure report will not be ready until all of them have reported.
	 * Keep track of which ones are done. */
	completedPixelReportsReceived[ stringNumber ] = true;
	    
	// Return until every string has reported. The flags are then cleared for the next round.
	for ( boolean b : completedPixelReportsReceived ) if ( ! b ) return;

	for ( int i=0; i<completedPixelReportsReceived.length; i++ )
	    completedPixelReportsReceived[i]=false;

	if ( clientInitiatedPixelTest )
	{
	    clientInitiatedPixelTest=false;

	    report = generatePixelFailureReports();
	    rectangles = generatePixelFailureRectangles();
		    
	    sendPixelFailureReports(true, report, rectangles);

	    if ( "_blank".equals(currentSequence.getTitle()) )
	    {
		setSignOn(false);
	    }
		    
	    return;
	}
	
	boolean sendDataToClients = false;

	for ( int i=0; i<drivers.length; i++ )
	{
	    StringDriver driver = drivers[ i ];
	    byte[] known_map = pixelFailureMaps[ i ];
	    byte[] bytemap = driver.requestPixelFailureReport();

	    for ( int j=0; j<bytemap.length; j++ )
	    {
		if ( known_map[ j ] != bytemap[ j ] )
		{
		    sendDataToClients = true;
		    known_map[ j ] = bytemap[ j ];
		}
	    }

	    int[] failed_modules = driver.getFailedModuleList();

	    // This is a reference comparison. Any new array returned by getFailedModuleList counts as
	    // a change, even if its contents are identical.
	    if ( failedModuleLists[ i ] != failed_modules )
	    {
		sendDataToClients = true;
	    }

	    failedModuleLists[ i ] = failed_modules;
	}
	
	if ( sendDataToClients )
	{
	    // The failed pixel report changed; send the new report for all strings.
	    
	    boolean excessive_changes = false;
	    
	    synchronized ( pixelFailureReportTimes )
	    {
		long now = System.nanoTime();
		pixelFailureReportTimes[pixelFailureReportTimesIndex] = now;
		// The ring index wraps with a mask, so pixelFailureReportTimes.length must stay a power of
		// two. With 64 entries, index 63 becomes (63+1)&63 = 0.
		pixelFailureReportTimesIndex = (pixelFailureReportTimesIndex+1)&(pixelFailureReportTimes.length-1);
		
		int count=0;
		
		for ( long t : pixelFailureReportTimes )
		{
		    // The window is 4 hours in nanoseconds (4 × 3.6e12).
		    if ( now - t < (long)3600E9 * 4L )  // reports within the last 4 hours
			count++;
		}
		
		// More than half of the 64 slots (33 or more) holding times from the last 4 hours marks
		// PFD as broken. In that case no report is sent and nothing is logged.
		if ( count > pixelFailureReportTimes.length/2 )
		    excessive_changes = true;
	    }

	    if ( excessive_changes )
	    {
		pfdBroken = true;
		Log.info(LOG_ID,"Excessive pixel failure reports");
		try {
		    InformationDaemon.setConfiguration("PFD Broken","true");
		} catch ( IOException ex ) {
		    Log.error(LOG_ID,ex);
		}
		return;
	    }
	    else if ( pfdBroken )
	    {
		pfdBroken=false;
		try {
		    InformationDaemon.setConfiguration("PFD Broken","false");
		} catch ( IOException ex ) {
		    Log.error(LOG_ID,ex);
		}
	    }

	    report = generatePixelFailureReports();
	    rectangles = generatePixelFailureRectangles();
	    
	    sendPixelFailureReports(true, report, rectangles);
	    
	    if ( "true".equals(InformationDaemon.getConfiguration("Log Pixel Failures")) )
	    {
		try {
		    writePixelFailureLog(report);
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}
		try {
		    writeHistoricalReports(report);
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}
	    }
	}
    }

    private void parsePFDMask()
    {
	// Rebuild the PFD mask from its hex configuration string when it changes.
	
	String cv = InformationDaemon.getConfiguration("PFD Mask");
	    
	try {
	    if ( lastPfdMaskParsed == null || ! lastPfdMaskParsed.equals(cv) )
	    {
		Log.info(LOG_ID,"New PFD mask: %s (old=%s)",cv,lastPfdMaskParsed);
		lastPfdMaskParsed = cv;
		
		// Each hex digit expands to 4 mask bytes, low bit first. For example, "3" sets the mask to
		// 1,1,0,0. A null configuration value ends up in the catch block, and the mask keeps its
		// old contents.
		for ( int i=0, pos=0; i<cv.length(); i++ )
		{
		    int val = Integer.parseInt(cv.substring(i,i+1),16);
		    for ( int j=0; j<4; j++ )
		    {
			int m = 1<<j;
			pfdMask[pos++] = (byte)((val & m) == m ? 1 : 0 );
		    }
		}
	    }
	} catch ( Exception | Error ex ) {
	    Log.error(LOG_ID,"Error encountered with PFD Mask \""+cv+"\"",ex);
	}
    }
    

    private void writePixelFailureLog(PixelFailureReportPacket.Report[] reports)
	throws IOException
    {
	long now = System.currentTimeMillis();
	
	FileOutputStream fout = null;
	DataOutputStream out = null;
	File log_file = new File("/var/log/pfd_history.dat");
	
	try {
	    // When the binary history grows past 4 MiB it is deleted and started over. Each record is
	    // an 8-byte time, a 1-byte temperature, a 2-byte light level, a 1-byte intensity, a 2-byte
	    // count, x/y bytes per pixel, and a newline.
	    if ( log_file.length() > 4096 * 1024 ) { log_file.delete(); }
	    fout = new FileOutputStream(log_file,true);
	    out = new DataOutputStream(new BufferedOutputStream(fout));

	    out.writeLong(now); // 8
	    
	    double tempF = TemperatureSource.currentTempF;
	    if ( tempF > -500 )
		out.writeByte((int)Math.rint(tempF-50)); // 1
	    else
		out.writeByte(Byte.MIN_VALUE+1);
	    
	    out.writeShort(PhotoCells.ambientLightLevel); // 2
	    out.writeByte(displayIntensity); // 1

	    out.writeShort(reports.length);

	    for ( PixelFailureReportPacket.Report report : reports )
	    {
		out.writeByte(report.x);
		out.writeByte(report.y);
	    }
	    
	    out.writeByte('\n');
	    
	} finally {
	    if ( out != null )
	    {
		out.flush();
		// Syncs the file, and then its directory entry, so the record survives a power loss.
		fout.getFD().sync();
		out.close();
		
		// Sync the directory entry as well.
		FileUtils.fsyncDirectory(log_file);
	    }
	}
    }
    
    private void writeHistoricalReports(PixelFailureReportPacket.Report[] reports)
        throws IOException
    {
	
	long now = System.currentTimeMillis();
	
	FileOutputStream fout = null;
	PrintStream out = null;

	try {
	    File log_file = new File("/var/log/pfd_history.txt");
	    // When the text history grows past 10 MiB it is deleted and started over.
	    if ( log_file.length() > 10 * (1024 * 1024) ) { log_file.delete(); }
	    fout = new FileOutputStream(log_file,true);
	    out = new PrintStream(new BufferedOutputStream(fout));

	    out.print(now); 
	    out.print("\t");
	    double temp = TemperatureSource.currentTempF;
	    if ( temp > -2000 )
		out.print(temp);
	    else
		out.print("?");
	    out.print("F");
	    out.print("\t");
	    out.print(drivers[0].pixelFailureTestClocksCount); 
	    out.print("P");
	    out.print("\t");
	    out.print(drivers[0].incrementalPFDClocksCount);
	    out.print("I");
	    out.print("\t");
	    out.print("\"");
	    out.print(currentSequence!=null ? currentSequence.getTitle() : "none?!?");
	    out.print("\"");
	    for ( PixelFailureReportPacket.Report r : reports )
	    {
		out.print("\t");
		out.print(r.x);
		out.print(",");
		out.print(r.y);
	    }
	    out.print("\n");
	} finally {
	    if ( out != null )
	    {
		out.flush();
		fout.getFD().sync();
		out.close();
	    }
	}
    }

    private class MyInfoPacketHandler extends InfoPacketHandler
    {
    }

    private final Object signFailsafeLock = new Object();
    private volatile boolean testMode=false;
    
    /** Called with whether the sign is working perfectly.  On a failure of a heterogenous sign panel,
     * the strings are switched off for five minutes before being tried again.
     */
    public void signWorkingPerfectly(boolean b)
    {
	if ( heterogenousSignPanel && ! b )
	{
	    Log.info(LOG_ID, "Going into heterogenous sign panel failsafe because of an error.");
	    
	    for ( int i=0; i<drivers.length; i++ )
	    {
		drivers[i].setSignOn(false);
	    }

	    synchronized ( signFailsafeLock )
	    {
		try {
		    // Wait five minutes before trying things again...
		    signFailsafeLock.wait(5L*60L*1000L);
		} catch ( Exception ex ) {
		    Log.error(LOG_ID,ex);
		}
	    }

	    if ( testMode )
	    {
		// Don't go back to normal mode while testing.
		return;
	    }
	    
	    for ( int i=0; i<drivers.length; i++ )
	    {
		drivers[i].resetErrorChecking(); // Clear any errors in the hope that they went away during the off time.
		drivers[i].setSignOn(true);
	    }

	    Log.info(LOG_ID, "Resuming normal operations after heterogenous sign panel failure to see if the sign panel now works.");
	}
    }

    
    /**
     * Only StringDriverGenTwo drivers support reprogrammable modules.
     */
    public boolean reprogramModules(int stringNumber, int moduleType, int ledColor, boolean horizontal)
    {
	Log.info(LOG_ID,"DisplayDriver.reprogramModules(%d, %d, %d, %b)", stringNumber, moduleType, ledColor, horizontal);
	DiskLog.log("DisplayDriver.reprogramModules(%d, %d, %d, %b)", stringNumber, moduleType, ledColor, horizontal);
	
	if ( ! (drivers[stringNumber] instanceof StringDriverGenTwo) ) return false;

	StringDriverGenTwo driver = (StringDriverGenTwo)drivers[stringNumber];

	if ( signOff )
	    driver.setSignOn(true);

	synchronized ( drawingNowLock )
	{
	    int count=0;
	    while ( drawingNow && count<4 )
	    {
		try {
		    drawingNowLock.wait(500);
		} catch (InterruptedException ex) { }
		count++;
	    }

	    // Keep the renderer from sending data
	    normalMode=false;

	}

	
	// Waits 2 s for the strings to settle after normal drawing stops, before reprogramming.
	Utilities.sleep(2000);
	boolean result = driver.reprogramModules(moduleType, ledColor, horizontal);
	Log.error(LOG_ID,"reprogramModules: we appear to have %s",result ? "succeeded" : "failed");

	driver.setSignOn(false);

	Utilities.sleep(1000);
	
	// Normal drawing resumes only after the reprogrammed string has been off for a second.
	synchronized ( drawingNowLock )
	{
	    normalMode=true;
	}
	
	// Only turn the string back on if the sign is supposed to be on.
	if ( ! signOff )
	    driver.setSignOn(true);

	Log.info(LOG_ID,"reprogramModules: Resuming normal operation.");
	return result;
    }

    /**
     * Reprograms the modules of a third-generation string, pausing normal drawing meanwhile as
     * reprogramModules does.
     */
    public boolean reprogramModulesGenThree(int stringNumber, int moduleType, int color, boolean pfd, boolean storeRowCounts, boolean clearRowCounts, int[] counts)
    {
	Log.info(LOG_ID,"DisplayDriver.reprogramModulesGenThree(%d, %d, %d, %b)", stringNumber, moduleType, color, pfd);
	DiskLog.log("DisplayDriver.reprogramModulesGenThree(%d, %d, %d, %b)", stringNumber, moduleType, color, pfd);

	StringDriver driver = drivers[stringNumber];

	synchronized ( drawingNowLock )
	{
	    int count=0;
	    while ( drawingNow && count<4 )
	    {
		try {
		    drawingNowLock.wait(500);
		} catch (InterruptedException ex) { }
		count++;
	    }
	    normalMode=false;
	}

	Utilities.sleep(2000);
	boolean result = driver.reprogramModules(moduleType, color, pfd, storeRowCounts, clearRowCounts, counts);
	Log.error(LOG_ID,"reprogramModulesGenThree: we appear to have %s",result ? "succeeded" : "failed");

	synchronized ( drawingNowLock )
	{
	    normalMode=true;
	}
	return result;
    }

    /**
     * Switches the sign off for a second and back on, unless it is supposed to be off.
     */
    public void rebootRadarHard()
    {
	if ( signOff ) return;

	setSignOn(false);
	Utilities.sleep(1000);
	setSignOn(true);
    }

    public LibrarianProtocol getLibrarian()
    {
	LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null,true);
	DisplayController.dc.librarianServer.addLocalClient(llp);
	return llp;
    }

    public void doneWithLibrarian(LibrarianProtocol lp)
    {
	if ( lp instanceof LocalLibrarianProtocol )
	{
	    DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
	}
	else
	{
	    Log.error("CREATE_SEQUENCE","doneWithLibrarian called with a librarian that didn't come from getLibrarian");
	}
    }

    public String getMessageBoardType()
    {
	if ( isCharacterCell() )
	{
	    return "charcell";
	}
	else
	{
	    return "fullmatrix";
	}
    }

    /** @return the bitrate times of the first string driver.
     */
    public int[] getBitrateTimes()
    {
	return drivers[0].getBitrateTimes();
    }

    public long getSignOnTime()
    {
	return drivers[0].getSignOnTime();
    }

    public long getSignOffTime()
    {
	return drivers[0].getSignOffTime();
    }
    
    public void resetSignOnOffTimes()
    {
	drivers[0].resetSignOnOffTimes();
    }

    public long getFailsafeTime()
    {
	if ( drivers.length==2 )
	    return (drivers[0].getFailsafeTime() + drivers[1].getFailsafeTime())>>1;
	else
	    return drivers[0].getFailsafeTime();
    }

    public int getNumberOfAttemptedVLEDCorrections()
    {
	int count=0;

	for ( StringDriver d : drivers )
	{
	    count += d.attemptedVLEDCorrections;
	}
	
	return count;
    }

    public int getPacketDebug()
    {
	return packetDebugLevel;
    }
	    
    public void setPacketDebugLevel(int level)
    {
	packetDebugLevel=level;
	for (StringDriver d : drivers)
	{
	    d.setPacketDebugLevel(level);
	}
    }

    /** @return the lowest current bitrate of the first two string drivers.
     */
    public int getCurrentSignBitrate()
    {
	int bitrate = drivers[0].getCurrentBitrate();

	if ( drivers.length > 1 )
	    bitrate = Math.min(bitrate,drivers[1].getCurrentBitrate());

	return bitrate;
    }

    public boolean isCharacterCell()
    {
	/* The sign is either 100% character cell or not at all.. */
	return drivers[0].isCharacterCell();
    }

    /** @return the character cells of the first string driver.
     */
    public Rectangle[][] getCharacterCells()
    {
	return drivers[0].getCharacterCells();
    }

    public boolean getCompassData()
    {
	boolean foundGenTwo=false;
	
	for ( int i=0; i<drivers.length; i++ )
	{
	    if ( drivers[i] instanceof StringDriverGenTwo )
	    {
		StringDriverGenTwo driver = (StringDriverGenTwo)drivers[i];
		
		driver.requestCompassReading();
		foundGenTwo=true;
	    }
	}

	return foundGenTwo;
    }

    public boolean getCompassCalibrationData()
    {
	boolean foundGenTwo=false;
	
	for ( int i=0; i<drivers.length; i++ )
	{
	    if ( drivers[i] instanceof StringDriverGenTwo )
	    {
		StringDriverGenTwo driver = (StringDriverGenTwo)drivers[i];

		driver.requestCompassCalibration();
		foundGenTwo=true;
	    }
	}
	
	return foundGenTwo;
    }

    /**
     * As compassInstallCalibration(octant), telling the progress to the consumer (used by the
     * keypad's compass page, which shows each line on the LCD).
     */
    public boolean compassInstallCalibration(String octant, StringConsumer progress)
    {
	if ( progress != null )
	    progress.accept("CALIBRATING " + octant);
	boolean ran = compassInstallCalibration(octant);
	if ( progress != null )
	    progress.accept(ran ? "CALIBRATION SENT" : "NO COMPASS MODULE");
	return ran;
    }

    public boolean compassInstallCalibration(String octant)
    {
	boolean foundAndRun=false;
	
	for ( int i=0; i<drivers.length; i++ )
	{
	    if ( drivers[i] instanceof StringDriverGenTwo )
	    {
		StringDriverGenTwo driver = (StringDriverGenTwo)drivers[i];

		driver.compassInstallCalibration(octant);
		foundAndRun=true;
	    }
	}
	
	return foundAndRun;
    }
}
