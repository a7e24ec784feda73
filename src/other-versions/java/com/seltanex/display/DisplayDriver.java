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
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Drives a sign board made of one or more strings, each handled by a
 * {@link StringDriver}, and renders sequences onto it through a
 * {@link SequenceRenderer}.
 *
 * <p>Clients connected through the display driver protocol are notified of
 * sequence changes, sign status changes and pixel failure reports.</p>
 */
public final class DisplayDriver implements BoardDisplayPanel, OperatingEnvironment, ConnectionListener {

	private static final String LOG_ID = "DISPLAY";
	
	public volatile boolean pixelFailureDataAvailable = false;
	
	/** The setup information for each string of this board. */
	public final StringDriverSetupInfo setup[];
	public final StringDriver[] drivers;
	private StringTester[] testers = null;
	private TesterThread[] testerThreads = null;
	public final int boardWidth;
	public final int boardHeight;
	private final SequenceRenderer sequenceRenderer;
	private int serverSocketFD = -1;
	private final byte[] networkPassword;
	private final DirectConnectionManager connectionManager;
	private volatile int displayIntensity;
	private final Scheduler scheduler;
	private InfoProtocol infoProtocol;
	private final SourceDaemon2 sourceDaemon;
	private final int driverId;
	private volatile boolean signOff = false;
	/** This is the number of threads in the thread pool that DisplayDriver keeps to handle connections. */
	private static final int THREAD_COUNT = 1;
	private ThreadPool threadPool;

	private final HashSet<DisplayDriverProtocolThread> sequenceListeners = new HashSet<>();
	private final HashSet<DisplayDriverProtocolThread> pixelFailureReportListeners = new HashSet<>();
	private final HashSet<DisplayDriverProtocolThread> signStatusListeners = new HashSet<>();
	private final ArrayList<LocalDisplayDriverProtocol> clients = new ArrayList<>();

	private DisplayThread[] displayThreads;
	private final Object displayLock = new Object();
	private volatile boolean drawing = false;
	private volatile DisplayFrame drawFrame;
	private volatile int framePixelDensity;
	private volatile boolean reset = false;
	
	private static volatile boolean voltageEmergency = false;
	public static int vledRecoveryOffSeconds = 1; // off time for vled recovery
	/**
	 * Filtering stays on unless the configuration is exactly "off".
	 */
	public static volatile boolean filterPFD = !"off".equals(InformationDaemon.getConfiguration("PFD Filter")); // filter off switch for pixel failure reports
	/**
	 * The "PFD Filter Window" configuration must parse as an integer. A missing or non-numeric
	 * value makes Integer.parseInt throw during class initialisation.
	 */
	public static volatile long pixelFailureFilterWindow = Integer.parseInt(InformationDaemon.getConfiguration("PFD Filter Window")); // window for filtering pixel failure reports
	
	private volatile boolean drawingNow = false;
	private final Object drawingNowLock = new Object();
	
	/** Taken from the setup information of the first string; false if there are no strings. */
	public final boolean detectedModules;

	/** True while frames are sent to the strings; false in test mode or while reprogramming modules. */
	private volatile boolean normalMode = true;
	
	private Sequence currentSequence;

	/** This is true if a client has requested a pixel failure test and
	 * is waiting for its report. */
	private volatile boolean clientInitiatedPixelTest = false;
	
	/** If this is not null, it means we received a pixel failure report
	 * from a client, which is sent to requesting clients until it times out. */
	PixelFailureReportPacket pixelFailureReportOverride = null;
	long pixelFailureReportOverrideTimeout = -1;
	
	private int lastSentStatusCode;

	/** Indicates that at least one pixel has failed. */
	private boolean pixelsHaveFailed = false;

	/** True if the board has two strings and the second one does not start
	 * at the top left corner. */
	private final boolean heterogenousSignPanel;
	
	/** This contains the time in nanoseconds (System.nanoTime()) of the last
	 * few pixel failure reports. */
	private final long[] pixelFailureReportTimes = new long[ 64 ];
	private int pixelFailureReportTimesIndex = 0;

	/** Indicates if we have detected pixel failure reports that are too
	 * numerous */
	private volatile boolean pfdBroken = false;
	
	private volatile int packetDebugLevel = -1;
	
	public DisplayDriver(int driverId, StringDriverSetupInfo[] stringInfo, int boardWidth, int boardHeight, LocalDisplayFontManager fmgr, SourceDaemon2 sourceDaemon, DirectConnectionManager cm, byte[] networkPassword, SpecialEffects fx) throws IOException {
		this.connectionManager = cm;
		this.driverId = driverId;
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		// With no setup information, the setup is that of the two 48x27 strings assumed below.
		this.setup = stringInfo.length > 0 ? stringInfo : new StringDriverSetupInfo[] {
				new StringDriverSetupInfo(0, 1, 0, 0, 48, 27, false), new StringDriverSetupInfo(1, 1, 0, 0, 48, 27, false) };
		this.networkPassword = networkPassword;
		this.sourceDaemon = sourceDaemon;
		// The board counts as heterogenous only with exactly two strings where the second is
		// offset from the origin. Row counts and module tests then treat the strings as stacked.
		this.heterogenousSignPanel = stringInfo.length == 2 ? (stringInfo[ 1 ].topLeftX != 0 || stringInfo[ 1 ].topLeftY != 0) : false;
		
		Log.info(LOG_ID, "Instantiating a board with dimensions " + boardWidth + "x" + boardHeight);
		DiskLog.log(LOG_ID + " Instantiating a board with dimensions " + boardWidth + "x" + boardHeight);

		if(stringInfo.length > 0) {
			this.detectedModules = stringInfo[0].detectedModules;
			
			drivers = new StringDriver[stringInfo.length];
			displayThreads = new DisplayThread[stringInfo.length];

			for(int i = 0; i < stringInfo.length; ++i) {
				if( stringInfo[i].driver != null ) {
					drivers[i] = stringInfo[i].driver;
					drivers[i].setDisplayDriver(this);
				} else {
					if(stringInfo[i].type == 1) {
						drivers[i] = new StringDriver31b(stringInfo[i].width, stringInfo[i].height, stringInfo[i].port);
					} else {
						drivers[i] = new StringDriverGenTwo(stringInfo[i]);
					}
					drivers[i].setDisplayDriver(this);
				}
				
				displayThreads[i] = new DisplayThread(i);
				displayThreads[i].start();
			}
		} else {
			this.detectedModules = false;

			// Without setup information, two 48x27 strings on ports 0 and 1 are assumed.
			drivers = new StringDriver[2];
			displayThreads = new DisplayThread[2];

			for(int i = 0; i < 2; ++i) {
				drivers[i] = new StringDriver31b(48, 27, i);
				drivers[i].setDisplayDriver(this);

				displayThreads[i] = new DisplayThread(i);
				displayThreads[i].start();
			}
		}

		this.failedModuleLists = new int[drivers.length][0];
		this.pixelFailureMaps = new byte[drivers.length][];
		for( int i=0; i<drivers.length; i++ )
			pixelFailureMaps[ i ] = new byte[ setup[ i ].width * setup[ i ].height ];
		completedPixelReportsReceived = new boolean[drivers.length];
		
		// The report times start one day in the past. This keeps the unused slots outside the
		// four-hour window, so the first reports after start-up are not counted as excessive.
		Arrays.fill( this.pixelFailureReportTimes, System.nanoTime() - (60L * 60L * 24L * 1000000000L ) );

		this.scheduler = new Scheduler("first", sourceDaemon, this);
		currentSequence = new BlankSequence(boardWidth, boardHeight);

		// The renderer paces itself by the first string's frame transmission delay.
		sequenceRenderer = new SequenceRenderer(this, fmgr, drivers[0].getFrameTransmissionDelay(), this, fx, true);
		sequenceRenderer.recordForensicData = true;
		for (StringDriver d : drivers) {
			d.setSequenceRenderer(sequenceRenderer);
		}
		
		// Intensity starts at 0x80 until a client or the intensity curve changes it.
		displayIntensity = 0x80;
	}

	/** Returns the maximum time it will take to send a frame of data to the display. */
	public int getDrawTime() {
		int t = 0;
		for(int i = 0; i < drivers.length; ++i) {
			t = Math.max(t, drivers[i].getFrameTransmissionDelay());
		}
		return t;
	}

	public void setIntensityCurve(int[] curve) {
		for(int i = 0; i < drivers.length; ++i) {
			drivers[i].setIntensityTable(curve);
		}
	}

	public void start() {
		InformationDaemon.calculatePhysicalParameters();
		
		try{
			String curve = InformationDaemon.getConfiguration( "Intensity Curve" );
			if ( curve != null && ! "".equals( curve ) )
				InformationDaemon.setIntensityCurve( curve );
		}catch( Exception ex ){
			Log.error( LOG_ID, ex );
		}
		
		scheduler.start();
		sequenceRenderer.setSequence(currentSequence);
		sequenceRenderer.start();

		for(StringDriver driver : drivers) {
			driver.startInputThread();
		}
		
		threadPool = new ThreadPool(THREAD_COUNT);
		for(int i = 0; i < THREAD_COUNT; ++i) {
			DisplayDriverProtocolThread ddpt = new DisplayDriverProtocolThread();
			DisplayDriverProtocol p = new DisplayDriverProtocol(connectionManager, networkPassword, true, true, ddpt);
			threadPool.setThread(i, p);
			p.start();
		}

		try {
			serverSocketFD = connectionManager.listen(this, 50401, false, null);
		} catch(IOException ex) {
			ex.printStackTrace();
		}

		connectToInfoDaemon();
	}
	
	public DisplayDriverProtocolThread getProtocolThread() {
		return new DisplayDriverProtocolThread();
	}

	/**
	 * Called by the connection manager when a remote program connects to
	 * this instance.
	 */
	public void newConnection(ConnectionManagerConnection c) {
		// With a single protocol thread, only one remote connection is served at a time. Further
		// ones are closed.
		if(threadPool.availableThreadCount() <= 0) {
			c.close();
			return;
		}

		try {
			threadPool.assignThread(c);
		} catch(IOException ex) {
			System.out.println("DisplayDriver.newConnection: Error! " + ex);
			c.close();
		}
	}

	/**
	 * Registers a local client, which is handled like a protocol connection.
	 */
	public void addLocalClient(LocalDisplayDriverProtocol client) {
		final LocalDisplayDriverProtocol p = new LocalDisplayDriverProtocol(client, false);
		DisplayDriverProtocolThread lt = new DisplayDriverProtocolThread();
		p.addListener(lt);
		synchronized(clients) {
			clients.add(p);
		}
	}

	public void removeLocalClient(LocalDisplayDriverProtocol client) {
		synchronized(clients) {
			// The list holds the wrapper protocols, so the entry is found through the client's
			// sibling, which is then unlinked.
			int i = clients.indexOf(client.sibling);
			if(i != -1) {
				clients.get(i).sibling = null;
				clients.remove(i);
			}
		}
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Send every display driver a message to draw the specified frame of data, then wait for them to finish.
	 */
	public void draw(DisplayFrame frame, int pixelDensity) {
		// During a voltage emergency nothing is drawn, but the watchdog is still checked in so it
		// does not fire.
		if(voltageEmergency) {
			Watchdog.checkIn(0);
			return;
		}

		synchronized(drawingNowLock) {
			drawingNow = true;
		}

		if(normalMode) {
			if(drivers.length == 1) {
				// A single string draws directly on the calling thread, with no handshake with
				// display threads.
				drivers[0].draw(frame, pixelDensity, 0, 0);
				if(signOff==false) {
				    drivers[0].checkForErrors();
				}
			} else {
				// There is one cache slot per display thread. It is created only once per frame
				// object, so a frame drawn again reuses what the threads stored.
				if(frame.commCache == null) frame.commCache = new byte[displayThreads.length][];
				// Publishing the frame and setting drawing releases the display threads. Clearing
				// reset keeps them waiting after they prepare, until commit is done.
				synchronized(displayLock) {
					drawFrame = frame;
					framePixelDensity = pixelDensity;
					drawing = true;
					reset = false;
					displayLock.notifyAll();
				}

				// A thread clears stillSending after it has prepared its part of the frame.
				// Waiting here ensures every string has its data before any commit.
				for(int i = 0; i < displayThreads.length; ++i) {
					synchronized(displayThreads[i]) {
					while(displayThreads[i].stillSending) {
						try {
							displayThreads[i].wait();
						} catch (InterruptedException ex) {
						}
					}
					}
				}

				// Normal mode is checked again because test mode or reprogramming may have
				// switched it off while the threads were preparing.
				if(normalMode) {
					for(int i = 0; i < drivers.length; ++i) {
						drivers[i].commit(frame);
					}
				}

				if( normalMode && signOff==false) {
				    for(int i = 0; i < drivers.length; ++i) {
					drivers[i].checkForErrors();
				    }
				}

				// Setting reset lets the threads leave their wait and loop back. Clearing drawing
				// stops them from preparing the same frame twice.
				synchronized(displayLock) {
					drawing = false;
					reset = true;
					displayLock.notifyAll();
				}

				// Each thread sets stillSending back to true at the top of its loop. Waiting for
				// that means the next draw cannot see a stale false and skip its wait.
				for(int i = 0; i < displayThreads.length; ++i) {
					synchronized(displayThreads[i]) {
					while(! displayThreads[i].stillSending) {
						try {
							displayThreads[i].wait();
						} catch (InterruptedException ex) {
						}
					}
					}
				}
			}
		} else {
			// Outside normal mode the loop sleeps one frame time so the render pacing and watchdog
			// check-in continue.
			try {
				Thread.sleep(drivers[0].getFrameTransmissionDelay());
			} catch (InterruptedException ex) {
			}
			Watchdog.checkIn(0);
		}

		synchronized(drawingNowLock) {
			// Test mode and reprogramming wait on this notification before they stop drawing.
			drawingNow = false;
			drawingNowLock.notifyAll();
		}

		// The status bits are: 1 not working perfectly, 2 pixels have failed, 4 the renderer had
		// an error. For example, a failing string with failed pixels gives 3.
		int status_code = workingPerfectly() ? ( 0 ) : ( 1 );
		status_code |= pixelsHaveFailed ? ( 2 ) : ( 0 );
		status_code |= sequenceRenderer.errorDisplayingMessage ? ( 4 ) : ( 0 );
		
		// Status is pushed to listeners only when the code changes, not on every frame.
		if ( status_code != lastSentStatusCode ) {
			lastSentStatusCode = status_code;
			synchronized(signStatusListeners) {
				for(DisplayDriverProtocolThread t : signStatusListeners) {
					try {
						t.protocol.sendSignStatus(status_code);
					} catch (Exception ex) {
						Log.warn(LOG_ID, ex);
					}
				}
			}
		}
	}

	private class DisplayThread extends Thread {
		int index;

		public DisplayThread(int index) {
			this.index = index;
		}

		public volatile boolean execute = true;
		public volatile boolean stillSending = true;

		@Override
		public void run() {
			while(execute) {
				synchronized(this) {
					// This marks the thread busy before it waits for a frame, which the second
					// wait loop in draw relies on.
					stillSending = true;
					this.notify();
				}

				synchronized(displayLock) {
					while(! drawing) {
						try {
							displayLock.wait();
						} catch (InterruptedException ex) {
						}
					}
				}

				// Each string draws from its own top-left corner within the shared frame.
				drivers[index].prepare(drawFrame, framePixelDensity, setup[index].topLeftX, setup[index].topLeftY);

				synchronized(this) {
					stillSending = false;
					this.notify();
				}

				synchronized(displayLock) {
					while(! reset) {
						try {
							displayLock.wait();
						} catch (InterruptedException ex) {
						}
					}
				}
			}
		}
	}

	public boolean looksLikeRadarSpeedTrailer() {
		// Boards of at most 16x10 count as radar speed trailers unless autodetection is switched
		// off with "true".
		return ! "true".equals(InformationDaemon.getConfiguration("RST Autodetect Off")) && boardWidth <= 16 && boardHeight <= 10;
	}

	/* Implementation for OperatingEnvironment */

    public boolean useLocalServer(){
		return true;
	}

    public LocalSourceProvider getLocalSourceProvider(){
		return sourceDaemon;
	}

    public DirectConnectionManager getConnectionManager(){
		return DisplayController.dc.connectionManager;
	}

    public boolean useSharedConnection(){
		return false;
	}

    public void addListener(EventsPacketHandler h){
	}

    public void removeListener(EventsPacketHandler h){
	}

    public void subscribeToDataSource(String[] sourceID, String[] argument){
	}

    public void unsubscribeToDataSource(String sourceID, String argument){
	}

    public String getConfiguration(String id){
		return InformationDaemon.getConfiguration(id);
	}

    public boolean canDoLineEffects(){
		return true;
	}

	private String publicHostName = null;

	public String getRemoteHostName(){
		if (publicHostName == null) {
			try {
				final ServerSocket serverSocket = new ServerSocket();
				publicHostName = serverSocket.getInetAddress().getHostAddress();
				serverSocket.close();
			} catch(Exception ex) {
				System.out.println("DisplayDriver.getRemoteHostName: there was a problem in getting the remote hostname. (" + ex + ")");
				if(publicHostName == null)
					publicHostName = "localhost";
			}
		}
		
		return publicHostName;
	}

	/* End implementation for OperatingEnvironment */

	private final Object messageLock = new Object();

	public static void debugPrintImage(int[][] pix) {
		for (int i = 0; i < pix.length; i++) {
			final StringBuffer b = new StringBuffer();
			for (int j = 0; j < pix[0].length; j++) {
				if (pix[i][j] > 0) {
					b.append("*");
				} else {
					b.append(" ");
				}
			}
			System.out.println(b + "|");
		}
		System.out.println("------------------------------------------------");
	}

	public static final int TEST_MODE_NONE = -1;
	public static final int TEST_MODE_31b = 0;
	public static final int TEST_MODE_GEN_2_V3 = 1;
	public static final int TEST_MODE_V3HD = 2;
	public static final int TEST_MODE_V6_38 = 3;
	public static final int TEST_MODE_V6_19 = 4;
	public static final int TEST_MODE_GEN_2_V5 = 5;
	public static final int TEST_MODE_AUTO = 255;
	
	public boolean workingPerfectly() {
		for(int i = 0; i < drivers.length; ++i) {
			if(!drivers[i].workingPerfectly()) return false;
		}
		return true;
	}

	/**
	 * Switches the display board into or out of test mode.
	 *
	 * @see #testModules(int)
	 */
	public void setTestMode(boolean on) {
		Log.info(LOG_ID, "setTestMode(%b)", on);
		// Remembered so that setSequence does not switch the sign on or off while in test mode.
		this.testMode = on;
		
		// Wakes up a pending heterogenous sign panel failsafe.
		synchronized( this.signFailsafeLock ) {
			this.signFailsafeLock.notifyAll();
		}
		
		synchronized( this.drawingNowLock ) {
			// If a frame is being drawn, wait up to 2 seconds for it to finish.
			for (int count = 0; this.drawingNow && count < 4; count++ )
				try {
					this.drawingNowLock.wait( 500 );
				} catch (InterruptedException ex) {}
			
			if ( on ) this.normalMode = false;
		}
		
		for(StringDriver driver : drivers) {
			// Error checking is reset before leaving test mode so errors caused by testing are not
			// carried into normal operation.
			if( ! on ) driver.resetErrorChecking();
			driver.setTestMode(on);
			driver.clearModules();
			driver.clearModules();
		}

		// Resume Normal Mode
		if(!on) {
			normalMode = true;
			// A blank sequence keeps the sign off after test mode ends.
			if("_blank".equals( this.currentSequence.getTitle() )) setSignOn(false);
		}
	}

	/**
	 * This sets the StringDriver objects in this instance into or out of test mode, in which
	 * the strings are handled by StringTester objects for the given module type.
	 */
	public void setTestMode(int moduleType) {
		Log.info(LOG_ID, "DisplayDriver.setTestMode("+moduleType+")");
		
		if( moduleType == TEST_MODE_NONE ) {
			if( this.testers != null ) {
				
				for( TesterThread t : testerThreads )
					t.setTester( null );
				
				for( StringTester t : testers )
					t.close();
				
				testers = null;
			}
			
			for( StringDriver d : drivers ) {
				d.engage();
				d.clearModules();
				d.clearModules();
			}
			normalMode = true;
			if("_blank".equals( this.currentSequence.getTitle() )) setSignOn(false);
		} else {
			if( this.testerThreads == null ) {
				// Two tester threads are created regardless of how many strings the board has.
				// They are kept for later test sessions.
				this.testerThreads = new TesterThread[2];
				for( int i = 0; i < testerThreads.length; i++ ) {
					this.testerThreads[i] = new TesterThread();
					this.testerThreads[i].start();
				}
			}
			if( this.testers == null ) {
				// Wait up to 2 seconds for a frame being drawn to finish
				synchronized( this.drawingNowLock ) {
					for (int i = 0; i < 4 && drawingNow; i++ )
						try {
							this.drawingNowLock.wait( 500 );
						} catch( InterruptedException ex ) {}
				}
				
				this.normalMode = false;
				for( StringDriver d : drivers )
					d.disengage();
			} else {
				// The old testers are closed before new ones for another module type replace them.
				for( StringTester t : testers )
					t.close();
			}
			
			this.testers = new StringTester[2];
			for( int i=0; i<testers.length; i++ ) {
				switch( moduleType ) {
					case TEST_MODE_31b:
						testers[ i ] = StringDriver31b.getTester( i );
						break;
					case TEST_MODE_GEN_2_V3:
					case TEST_MODE_V3HD:
					case TEST_MODE_V6_19:
					case TEST_MODE_V6_38:
					case TEST_MODE_GEN_2_V5:
						testers[ i ] = StringDriverGenTwo.getTester( i, moduleType );
						break;
					case TEST_MODE_AUTO:
						if ( (i<drivers.length) ) { // Make sure we're inside drivers[] bounds
							testers[i] = drivers[i].getTester();
						} else {
							// Copy the tester of the last string
							testers[i] = testers[drivers.length-1].duplicate(i);
						}
						break;
					default:
						// For an unknown type, earlier testers are already replaced or partly set
						// up when this throws.
						throw new IllegalArgumentException( "There is no such test module type as " + moduleType );
				}
				
				this.testerThreads[ i ].setTester( testers[ i ] );
			}
		}
	}
	
	/** Thread used to test multiple strings in parallel. */
	private static class TesterThread extends Thread {
		StringTester tester;
		boolean go = false;
		boolean done = false; // lets callers wait until the module test has finished
		Object goLock = new Object();
		Object doneLock = new Object();
		int pattern;
        volatile int setBitrateTo = 0; // 0 = don't set bitrate
		
		public void setTester( StringTester t ) {
			synchronized( this ) {
				this.tester = t;
				this.notifyAll();
			}
		}
		
		public void go( int pattern ) {
			synchronized( this.goLock ) {
				this.pattern = pattern;
				synchronized (this.doneLock) {
					this.done = false;
				}
				this.go = true;
				this.goLock.notifyAll();
			}
		}

		public void setBitrate( int bitrate ) {
           this.setBitrateTo = bitrate;
		}
		
		// Waits up to 10 seconds for the current module test to finish
		public void waitUntilFinished() { 
			synchronized (this.doneLock) {
				// If the test has already finished, this returns at once; otherwise it gives up
				// after ten seconds.
				if (!done)
					try {
						doneLock.wait(10000);
					} catch (Exception ex) {
					}
			}			
		}
		
		public void run() {
			while( true ) {
				synchronized( this ) {
					while( this.tester == null ) {
						try {
							this.wait();
						} catch( Exception | Error ex ) {
							Log.error( LOG_ID, ex );
						}
					}
				}
				
				synchronized( this.goLock ) {
					// The loop also ends when the tester is removed, so setTester(null) releases a
					// waiting thread.
					while( this.tester != null && !this.go ) {
						try {
							this.goLock.wait();
						} catch( Exception ex ) {
							ex.printStackTrace();
						}
					}
					// The go request is consumed, and done is cleared before testing so
					// waitUntilFinished blocks for this run.
					this.go = false;
					synchronized (this.doneLock) {
						this.done = false;
					}
				}
				
				if( this.tester != null ) {
					try {
                        if (this.setBitrateTo != 0) {
                            this.tester.setBitrateTo(this.setBitrateTo);
                        }
                        // A requested bitrate applies to one test run only.
                        this.setBitrateTo = 0;
						this.tester.testModules( this.pattern );
					} catch( Exception | Error ex ) {
						Log.error( LOG_ID, ex );
					}
				}
				synchronized (this.doneLock) {
					// Done is set even when the test threw, so waiting callers are released.
					this.done = true;
					this.doneLock.notifyAll();
				}
			}
		}
	}

	public double getFramesPerSecond() {
		int ftd = 0;
		for(int i = 0; i < drivers.length; ++i) {
			ftd = Math.max(ftd, drivers[i].getFrameTransmissionDelay());
		}
		// If every delay is 0, this returns positive infinity.
		return 1000.0 / ftd;
	}

	public int getFrameTransmissionDelay() {
	    int ftd = 0;
	    for(StringDriver driver : drivers) {
		ftd = Math.max(ftd, driver.getFrameTransmissionDelay());
	    }
	    return ftd;
	}

	public int getRowCount() {
		if(heterogenousSignPanel) {
			// On a heterogenous panel the strings are stacked, so their row counts add up.
			return drivers[0].getRowCount() + drivers[1].getRowCount();
		} else {
			return drivers[0].getRowCount();
		}
	}

	public int getModulesPerRow() {
		if(heterogenousSignPanel) {
			return Math.max(drivers[0].getModulesPerRow(), drivers[1].getModulesPerRow());
		} else {
			return drivers[0].getModulesPerRow();
		}
	}

	public int translatePointToModule(int x, int y) {
		int index = 0;
		for(int i = 0; i < setup.length; ++i) {
			StringDriverSetupInfo s = setup[i];
			if(x >= s.topLeftX && x < s.topLeftX + s.width && y >= s.topLeftY && y < s.topLeftY + s.height) {
				index = i;
				break;
			}
		}
		
		StringDriver driver = drivers[index];
		int column = x / driver.moduleWidth;
		int row = y / driver.moduleHeight;
		
		return row * driver.getModulesPerRow() + column;
	}

	public void clearModules()
	{
		for(StringDriver driver : drivers)
		{
			driver.clearModules();
		}
	}

	public void testModule(int column, int row) {
		testModule(column, row, 0);
	}

	public void testModule(int column, int row, int pattern) {
		if(heterogenousSignPanel) {
			int stringZeroRowCount = drivers[0].getRowCount();
			// Rows beyond string 0 belong to string 1, shifted by string 0's rows. With 3 rows in
			// string 0, row 4 is row 1 of string 1.
			if(row < stringZeroRowCount) {
				// The column is clamped to the last module of the chosen string, since the strings
				// can differ in width.
				column = Math.min(column, drivers[0].getModulesPerRow() - 1);
				if( testers == null ) {
					drivers[ 0 ].testModule( column, row, pattern );
				} else {
					testers[ 0 ].testModule( column, row, pattern );
				}
			} else {
				column = Math.min(column, drivers[1].getModulesPerRow() - 1);
				if( testers == null ) {
					drivers[ 1 ].testModule( column, row-stringZeroRowCount, pattern );
				} else {
					testers[ 1 ].testModule( column, row-stringZeroRowCount, pattern );
				}
			}
		} else {
			// Without a heterogenous panel the same module position is tested on every string.
			if( testers == null ) {
				for( StringDriver d : drivers )
					d.testModule( column, row, pattern );
			} else {
				for( StringTester t : testers )
					t.testModule( column, row, pattern );
			}
		}
	}
	
	public void testModules( int pattern ) {
		for( TesterThread t : testerThreads )
			t.go( pattern );
		// Both threads are started before either is waited on, so the strings test in parallel.
		for( TesterThread t : testerThreads) // wait until all module tests are finished before continuing
			t.waitUntilFinished();
	}

    public void testAtBitrate(int bitrate) {
        // Always test with tester threads. No regular or non-threaded tests for this one
        for( TesterThread t : testerThreads ) {
            // The bitrate takes effect on the next testModules run of each thread.
            t.setBitrate(bitrate);
        }
    }

	/** Returns the current sequence. */
	public Sequence getMessage(){
		return currentSequence;
	}

	/**
	 * Sets the supplied sequence as the current sequence and sends it to the
	 * renderer and to listening clients.
	 *
	 * <p>Outside of test mode, a blank sequence turns the sign off; any other
	 * sequence turns a switched-off sign back on if it is working perfectly
	 * or the previous sequence was blank.</p>
	 */
	public void setSequence(Sequence message) {
		setSequence( message, null );
	}
	
	public void setSequence(Sequence message, Scheduler repeatListener ) {
		if(!testMode) {
			if("_blank".equals(message.getTitle())) setSignOn(false);
			else if(signOff && (workingPerfectly() || (this.currentSequence != null && "_blank".equals( this.currentSequence.getTitle() )))) {
				setSignOn(true);
			}
		}

		// The current sequence and the renderer are changed together under the lock, so
		// reloadSequence cannot interleave.
		synchronized(messageLock) {
			this.currentSequence = message;
			sequenceRenderer.setSequence(message, repeatListener);
		}

		synchronized(sequenceListeners) {
			for(DisplayDriverProtocolThread t : sequenceListeners) {
				try {
					if(t.wantsDisplayNotifications)
						t.protocol.sendSequence(currentSequence);
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	public void reloadSequence(Sequence message) {
		synchronized(messageLock) {
			// Only a sequence with the same title as the current one is reloaded. Others are
			// ignored.
			if(currentSequence != null && currentSequence.getTitle().equals(message.getTitle())) {
				this.currentSequence = message;
				sequenceRenderer.reloadSequence(message);
			}
		}
	}

	public void setSignOn(boolean on) {
		synchronized(this) {
			signOff = !on;
		}
		for(int i = 0; i < drivers.length; ++i) {
			drivers[i].setSignOn(on);
		}
	}

	public void setDisplayIntensity(int intensity) {
		this.displayIntensity = intensity;
		for(StringDriver driver : drivers) {
			driver.setDisplayIntensity(intensity);
		}
	}

	public boolean getSignOff() {
		synchronized(this) {
			return signOff;
		}
	}

	public void commParanoia(long timeAvailable) {
		if(normalMode) {
			for(StringDriver driver : drivers) {
				driver.doWorkBetweenFrames(timeAvailable);
			}
		}
	}

	public static void setVoltageEmergency(boolean bad) {
		voltageEmergency = bad;
		SerialLink.setVoltageEmergency(bad);
	}

	public static boolean getVoltageEmergency() {
		return voltageEmergency;
	}

	public void connectToInfoDaemon() {
		try {
			infoProtocol = DisplayController.dc.informationProtocol;
			infoProtocol.addListener(new MyInfoPacketHandler());

			infoProtocol.sendComponentInfo("display",// class
											"driver"+driverId,// classID
											connectionManager.getHostAddress(serverSocketFD)+":1",// access point
											"resolution: "+boardWidth+"x"+boardHeight,// summary
											"");// long
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		}
	}

	// Implementation of BoardDisplayPanel.

	@Override public void draw(int[][] buffer, int pixelDensity) {
		throw new UnsupportedOperationException("You must use display frames to draw on a DisplayDriver.");
	}

	@Override
	public int boardWidth() {
		return boardWidth;
	}

	@Override
	public int boardHeight() {
		return boardHeight;
	}

	@Override
	public void setLedColor(int red, int green, int blue) {
		// No-op.
	}

	@Override
	public void selectPanel(boolean select) {
		// No-op.
	}

	// PacketHandler

	public PacketHandler getProtocolPacketHandler() {
		return new DisplayDriverProtocolThread();
	}

	class DisplayDriverProtocolThread extends PacketHandler {
		public boolean wantsDisplayNotifications = false;
		DisplayDriverProtocol protocol;
		private volatile boolean clientSetTestMode = false;

		public void setProtocolHandler(DisplayDriverProtocol p) {
			protocol = p;
		}

		public void sequencePacket(SequencePacket packet) {
			setSequence(packet.getSequence());
		}

		public void sequenceQueryPacket(SequenceQueryPacket packet) {
			try {
				// Notifications are enabled before the first send, so a failed send still leaves
				// the client registered.
				wantsDisplayNotifications = true;
				protocol.sendSequence(currentSequence);
			} catch (IOException ex) {
				Log.error(LOG_ID, ex);
			}
			synchronized(sequenceListeners) {
				sequenceListeners.add(this);
			}
		}

		public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet) {
			DiskLog.log("client queried the display capabilities.");
			try {
				// The capabilities report the slowest string's frame time in milliseconds.
				protocol.sendCapabilities(boardWidth, boardHeight, getFrameTransmissionDelay(), 1, 1);
				DiskLog.log("send capabilities: " + boardWidth + "x" + boardHeight + " @ " + getFrameTransmissionDelay() + "ms");
			} catch (IOException ex) {
				DiskLog.log(ex);
				Log.error(LOG_ID, ex);
			}
		}

		public void capabilitiesPacket(CapabilitiesPacket packet) {
			// these are sent by the sign, not received by it.
		}

		public void displayIntensityPacket(DisplayIntensityPacket packet) {
			displayIntensity = packet.intensity();

			for(int i = 0; i < drivers.length; ++i) {
				drivers[i].setDisplayIntensity(displayIntensity);
			}
		}

		public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet) {
			try {
				protocol.sendDisplayIntensity(displayIntensity);
			} catch (IOException ex) {
				Log.error(LOG_ID, ex);
			}
		}

		public void signShutdownPacket(SignShutdownPacket packet) {
			setSignOn(packet.on());
		}

		public int getDisplayIntensity() {
			return displayIntensity;
		}

		public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet) {
			synchronized(signStatusListeners) {
				signStatusListeners.add(this);
			}
			try {
				protocol.sendSignStatus(workingPerfectly() ? (0) : (1));
			} catch (IOException ex) {
				Log.error(LOG_ID, ex);
			}
		}

		public void signStatusPacket(SignStatusPacket packet) {
			//this is a packet we send not receive
		}

		public void setTestModePacket(SetTestModePacket packet) {
			boolean on = packet.getOn();
			this.clientSetTestMode = on;
			DisplayDriver.this.setTestMode(on);
		}

		public void testModulePacket(TestModulePacket packet) {
			testModule(packet.getColumn(), packet.getRow(), packet.getPattern());
		}

		public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {
			synchronized(pixelFailureReportListeners) {
				pixelFailureReportListeners.add(this);
			}

			// A client-supplied report replaces locally generated data until its timeout expires.
			if(pixelFailureReportOverride != null && System.currentTimeMillis() < pixelFailureReportOverrideTimeout) {
				try {
					protocol.send(pixelFailureReportOverride);
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			} else if (! modulesSupportPixelFailureDetection() ) {
				// The modules can't report pixel failures, so only failed modules are reported.
				sendPixelFailureReports(
						packet.initiateTest, 
						PixelFailureReportPacket.NULL_REPORT_ARRAY, 
						generatePixelFailureRectangles()
				);
				return;
			} else {
				// A test is started by switching all strings off for 500 ms and back on.
				if (packet.initiateTest) {
					/* Power-cycles the strings to start a pixel failure test;
					 * the report is sent once all strings have delivered
					 * their data (see completePixelReportDataReceived). */
					clientInitiatedPixelTest = true;
					
					// The flags are cleared first so that only data from this power cycle
					// completes the test.
					for (int i = 0; i < completedPixelReportsReceived.length; i++) completedPixelReportsReceived[i] = false;
					for (StringDriver d : drivers) d.setSignOn(false);
					
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
						Log.error(LOG_ID, ex);
					}
					
					for (StringDriver d : drivers) d.setSignOn(true);
				} else {
					/* Just send whatever pixel failure information we have. */
					PixelFailureReportPacket.Report[] report = generatePixelFailureReports();
					PixelFailureReportPacket.Rectangle[] rectangles = generatePixelFailureRectangles();
					DisplayDriver.this.sendPixelFailureReports(false, report, rectangles);
				}
			}
		}

		public void pixelFailureReportPacket(PixelFailureReportPacket packet) {
			/* A report received from a client overrides our own reports for
			 * a while and is passed on to all listening clients. */
			pixelFailureReportOverride = packet;
			// 86400000 ms is one day.
			pixelFailureReportOverrideTimeout = System.currentTimeMillis()+86400000; // one day

			synchronized(pixelFailureReportListeners) {
				for(DisplayDriverProtocolThread t : pixelFailureReportListeners) {
					try {
						t.protocol.send(packet);
					} catch (Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
		}

		@Override public void displayDriverConnectionClosed() {
			wantsDisplayNotifications = false;
			// A client that switched test mode on has it switched off again when it disconnects.
			if(clientSetTestMode) {
				DisplayDriver.this.setTestMode(false);
				clientSetTestMode = false;
			}
			synchronized(sequenceListeners) {
				sequenceListeners.remove(this);
			}
			synchronized(pixelFailureReportListeners) {
				pixelFailureReportListeners.remove(this);
			}
			synchronized(signStatusListeners) {
				signStatusListeners.remove(this);
			}
		}
	}

	public boolean modulesSupportPixelFailureDetection() {
		boolean support = false;
		for(StringDriver driver : drivers) {
			// Detection counts as supported if any single string supports it.
			support = support || driver.modulesCanDetectPixelFailures;
		}
		return support;
	}

	/**
	 * This enables the incremental pixel failure detection in all the
	 * StringDriver objects.
	 */
	public void setIncrementalPixelFailureMode(boolean on, boolean always) {
		for(StringDriver driver : drivers) {
			driver.incrementalPixelFailureDetectionEnabled = on;
			driver.incrementalPixelFailureDetectionAlways = always;
		}
	}

	/**
	 * This method fetches the pixel failure data from all of the drivers in
	 * this instance, and returns the total number of failed pixels detected
	 * in them.
	 */
	public int getFailedPixelCount() {
		int count = 0;
		for(StringDriver d : drivers) {
			for(byte b : d.requestPixelFailureReport()) {
				// A byte of 0 marks a failed pixel.
				if(b == 0) count++;
			}
		}
		return count;
	}

	/**
	 * Returns a report of the failed pixels of all the string drivers,
	 * leaving out pixels that are set in {@link #pfdMask}.
	 */
	private PixelFailureReportPacket.Report[] generatePixelFailureReports() {
		ArrayList<PixelFailureReportPacket.Report> report = new ArrayList<>();
		
		for( int d=0; d<drivers.length; d++ ) {
			int x_offset = setup[ d ].topLeftX;
			int y_offset = setup[ d ].topLeftY;
			
			int width = setup[ d ].width;
			byte[] bytemap = drivers[ d ].requestPixelFailureReport();
			for( int i=0; i<bytemap.length; i++ ) {
				// The mask index places the string's pixel in board coordinates, using the
				// string's width as the row stride. With offset (0,0) and width 48, i = 50 is x =
				// 2, y = 1, giving index 2 + 48 * 1 = 50.
				int pfd_index = x_offset + (i % width) + (width * (y_offset + (i / width)));
				// The pixel is reported if it is dark and not masked
				if( (bytemap[ i ] | pfdMask[ pfd_index ]) == 0 ) {
					report.add( new PixelFailureReportPacket.Report( x_offset+(i % width), y_offset+(i / width), 4 ) );
				}
			}
		}
		return report.toArray( new PixelFailureReportPacket.Report[ 0 ] );
	}

	/**
	 * This returns the total number of failed <b>modules</b> of all of the
	 * drivers in this instance.
	 */
	public int getFailedModuleCount() {
		int count = 0;
		for(StringDriver d : drivers)
			count += d.getFailedModuleList().length;
		return count;
	}

	private PixelFailureReportPacket.Rectangle[] generatePixelFailureRectangles() {
		ArrayList<PixelFailureReportPacket.Rectangle> rectangles = new ArrayList<>();
		
		for( int i=0; i<drivers.length; i++ ) {
			StringDriver driver = drivers[ i ];
			int[] failed_modules = driver.getFailedModuleList();
			for( int m : failed_modules ) {
				// The shared four-element buffer is overwritten for each module. Its values are
				// copied into the new rectangle right away.
				driver.moduleIndexToRectangle( m, rectangle );
				rectangles.add( new PixelFailureReportPacket.Rectangle( rectangle[0], rectangle[1], rectangle[2], rectangle[3], 4 ) );
			}
		}
		
		return rectangles.toArray( new PixelFailureReportPacket.Rectangle[ 0 ] );
	}
	
	private final int[] rectangle = new int[ 4 ];

	/**
	 * The pixel failure detection mask, parsed from the "PFD Mask"
	 * configuration (one bit per pixel, four per hex digit). Pixels whose
	 * mask value is 1 are never reported as failed.
	 */
	private String lastPfdMaskParsed = null;
	private final byte[] pfdMask = new byte[ 49152 ];

	/** Contains the list of failed module indexes for each driver. */
	private final int failedModuleLists[][];

	/** Contains the last known pixel failure map for each driver. */
	private final byte[][] pixelFailureMaps;

	/**
	 * This holds an array of booleans that indicates that the string driver at the respective index
	 * in {@link #drivers} has told us it has a completed set of pixel failure reports available.
	 */
	private final boolean[] completedPixelReportsReceived;
	
	private void sendPixelFailureReports(boolean initiatedTest, PixelFailureReportPacket.Report[] reports, PixelFailureReportPacket.Rectangle[] rectangles ) {
		synchronized(pixelFailureReportListeners) {
			for(DisplayDriverProtocolThread t : pixelFailureReportListeners) {
				try {
					t.protocol.sendPixelFailureReport(initiatedTest, reports, rectangles);
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
		// The failed state is set from what was sent, including rectangles for failed modules.
		pixelsHaveFailed = (reports.length > 0 || rectangles.length > 0);
	}

	/**
	 * Called when a string driver has a completed set of pixel failure data.
	 * Once all strings have reported, the pixel failure reports are sent to
	 * the clients if they were requested or something has changed.
	 */
	public void completePixelReportDataReceived( int string ) {
		this.pixelFailureDataAvailable = true;
		
		this.parsePFDMask();
		
		this.completedPixelReportsReceived[ string ] = true;
		// The report goes out only once every string has delivered its data. Until then each call
		// only records its own string.
		for( boolean b : completedPixelReportsReceived )
			if ( !b ) return;
		
		// All strings have reported, so clear the flags for the next round
		for( int i=0; i<this.completedPixelReportsReceived.length; i++ )
			this.completedPixelReportsReceived[ i ] = false;
		
		if ( this.clientInitiatedPixelTest ) {
			this.clientInitiatedPixelTest = false;
			
			PixelFailureReportPacket.Report[] report = this.generatePixelFailureReports();
			PixelFailureReportPacket.Rectangle[] rectangles = this.generatePixelFailureRectangles();
			sendPixelFailureReports(true, report, rectangles);
			// The pixel test turned the strings on. A blank current sequence means the sign should
			// be off again afterwards.
			if("_blank".equals( this.currentSequence.getTitle() )) setSignOn(false);
			return;
		} else {
			boolean sendDataToClients = false;
			for (int i = 0; i < this.drivers.length; i++) {
				StringDriver driver = this.drivers[i];
				
				byte[] known_map = pixelFailureMaps[ i ];
				byte[] bytemap = driver.requestPixelFailureReport();
				for( int j=0; j<bytemap.length; j++ ) {
					// The known map is updated in place. The next round therefore compares against
					// the state just reported.
					if( known_map[ j ] != bytemap[ j ] ) {
						sendDataToClients = true;
						known_map[ j ] = bytemap[ j ];
					}
				}
				
				int[] failed_modules = driver.getFailedModuleList();
				// This compares array references, so any new list instance returned by the driver
				// counts as a change, even with the same contents.
				if ( failedModuleLists[ i ] != failed_modules ) {
					sendDataToClients = true;
				}
				failedModuleLists[ i ] = failed_modules;
			}
			
			if (sendDataToClients) {
				boolean excessive_changes = false;
				synchronized( pixelFailureReportTimes ) {
					long now = System.nanoTime();
					pixelFailureReportTimes[ pixelFailureReportTimesIndex ] = now;
					// The index wraps with a bit mask instead of a modulo. This only works because
					// the array holds exactly 64 entries, so changing its size means changing the
					// mask too.
					pixelFailureReportTimesIndex = (pixelFailureReportTimesIndex + 1) & 0x3F; // %64 ...just a circular array
					int count = 0;
					for (long t : pixelFailureReportTimes) {
						// 60 * 60 * 4 * 10^9 ns is four hours. Nanosecond differences are compared
						// so that wall-clock changes do not matter.
						if ((now - t) < (60L * 60L * 4L * 1000000000L )) // 4 hours
							count++;
					}
					// More than 32 of the last 64 changed reports falling inside four hours marks
					// pixel failure detection as broken. No report is sent until the rate drops
					// again.
					if (count > 32) {
						excessive_changes = true;
					}
				}
				
				if ( excessive_changes ) {
					this.pfdBroken = true;
					Log.info(LOG_ID, "Excessive pixel failure reports");
					try {InformationDaemon.setConfiguration( "PFD Broken", "true" );} catch( IOException ex ) {Log.error( LOG_ID, ex );}
					return;
				} else if ( this.pfdBroken ) {
					this.pfdBroken = false;
					try {InformationDaemon.setConfiguration( "PFD Broken", "false" );} catch( IOException ex ) {Log.error( LOG_ID, ex );}
				}
				
				PixelFailureReportPacket.Report[] report = this.generatePixelFailureReports();
				PixelFailureReportPacket.Rectangle[] rectangles = this.generatePixelFailureRectangles();
				sendPixelFailureReports(true, report, rectangles);
				
				if ("true".equals(InformationDaemon.getConfiguration("Log Pixel Failures"))) {
					try {
						writePixelFailureLog( report );
					} catch (Exception ex) {
						Log.error(LOG_ID, ex);
					}
					try {
						writeHistoricalReports(report);
					} catch (Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
		}
	}

	private void parsePFDMask() {
		// Only reparse the mask when the configured value has changed.
		String cv = InformationDaemon.getConfiguration( "PFD Mask" );
		try{
			// The mask is only rewritten when the configured text differs from the last one
			// parsed. A parse error is logged, and the entries written before it stay in place.
			if ( lastPfdMaskParsed == null || !lastPfdMaskParsed.equals( cv ) ) {
				Log.info( LOG_ID, "New PFD mask: %s (old=%s)", cv, lastPfdMaskParsed );
				lastPfdMaskParsed = cv;
				
				int pos = 0;
				for( int i=0; i<cv.length(); i++ ) {
					// Each hex digit yields four mask entries, least significant bit first. "3"
					// gives 1,1,0,0 and "8" gives 0,0,0,1. The 49152-entry mask takes 12288
					// digits.
					int val = Integer.parseInt( cv.substring( i, i+1 ), 16 );
					
					for( int j=0; j<4; j++ ) {
						int m = (int) (Math.pow( 2, j ));
						
						pfdMask[ pos++ ] = (byte) ((val & m) == m ? 0x01 : 0x00);
					}
				}
			}
		} catch( Exception | Error ex ) {
			Log.error( LOG_ID, "Error encountered with PFD Mask \""+cv+"\"", ex );
		}
	}

	private void writePixelFailureLog(PixelFailureReportPacket.Report[] report) throws IOException {
		long now = System.currentTimeMillis();

		FileOutputStream fout = null;
		DataOutputStream out = null;
		File log_file = new File("/var/log/pfd_history.dat");
		
		try {
			// 4194304 bytes is 4 MiB. Beyond that the log starts over.
			if(log_file.length() > 4194304l) { // 4mb
				log_file.delete();
			}

			fout = new FileOutputStream(log_file, true);
			out = new DataOutputStream(new BufferedOutputStream(fout));
			
			out.writeLong(now);
			double tempF = TemperatureSource.currentTempF;
			if (tempF > -500) {
				// The temperature is stored offset by 50°F and rounded. 72.4°F is stored as 22,
				// and writeByte keeps only the low eight bits.
				out.writeByte((int) Math.rint(tempF - 50.0));
			} else {
				// Byte.MIN_VALUE + 1 (-127) marks a missing temperature reading.
				out.writeByte(Byte.MIN_VALUE + 1);	// We haven't had a temperature reading yet
			}
			out.writeShort( PhotoCells.ambientLightLevel );
			out.writeByte(displayIntensity);

			out.writeShort( report.length );
			for( PixelFailureReportPacket.Report r : report ) {
				// Only the low eight bits of each coordinate are written.
				out.writeByte(r.x);
				out.writeByte(r.y);
			}

			out.writeByte('\n');
		} finally {
			if(out != null) {
				out.flush(); // redundant because close() flushes
				// The file is synced to the device before close, and the directory afterwards, so
				// the entry persists across power loss.
				fout.getFD().sync();
				out.close();
				FileUtils.fsyncDirectory(log_file);
			}
		}
	}

	/**
	 * Appends the pixel failure report, together with the temperature and
	 * the current sequence, to a text log.
	 */
	private void writeHistoricalReports( PixelFailureReportPacket.Report[] report ) throws IOException {
		long now = System.currentTimeMillis();
		
		FileOutputStream fout = null;
		PrintStream out = null;
		try {
			File log_file = new File( "/var/log/pfd_history.txt" );
			
			// Start over once the file has grown too large
			if ( log_file.length() > (1024L * 1024L * 10L) ) { // 10 MB
				log_file.delete();
			}
			
			fout = new FileOutputStream( log_file, true ); // append!
			out = new PrintStream( new BufferedOutputStream( fout ) );
			out.print( now ); out.print( "\t" );
			double temp = TemperatureSource.currentTempF;
			if ( temp > -2000 ) {
				out.print( temp );
			} else out.print( "?" );
			out.print( "F\t" );
			// The test counters come from the first string only.
			out.print( drivers[ 0 ].pixelFailureTestClocksCount ); out.print( "P\t" ); // P = pixel failure tests
			out.print( drivers[ 0 ].incrementalPFDClocksCount ); out.print( "I\t" ); // I = incremental pixel failure tests
			out.print( "\"" ); out.print( currentSequence != null ? currentSequence.getTitle() : "none?!?" ); out.print( "\"" );
			for ( PixelFailureReportPacket.Report r : report ) {
				out.print( "\t" );
				out.print( r.x ); out.print( "," ); out.print( r.y );
			}
			out.print( "\n" );
		} finally {
			if ( out != null ) {
				out.flush(); // redundant because close() flushes
				// The data is synced to the device before the stream is closed.
				fout.getFD().sync();
				out.close();
			}
		}
	}
	
	/**
	 * Waited on by the heterogenous sign panel failsafe; notified when the
	 * test mode changes.
	 */
	private final Object signFailsafeLock = new Object();
	/**
	 * True while in test mode; the failsafe does not turn the sign back on
	 * and setSequence does not switch the sign on or off.
	 */
	private volatile boolean testMode = false;

	private class MyInfoPacketHandler extends InfoPacketHandler {
	}

	/**
	 * On a heterogenous sign panel, a failure turns all strings off for up
	 * to five minutes before they are turned back on.
	 */
	public void signWorkingPerfectly( boolean b ) {
		// The failsafe runs only on a heterogenous panel and only for a failure. It blocks the
		// calling thread for up to five minutes.
		if (this.heterogenousSignPanel && !b) {
			Log.info( LOG_ID, "Going into heterogenous sign panel failsafe because of an error." );
			for (int i = 0; i < drivers.length; i++)
				drivers[i].setSignOn(false);
			
			synchronized (this.signFailsafeLock) {
				try {
					// 300000 ms is five minutes. setTestMode wakes this wait early.
					this.signFailsafeLock.wait( (long) (1000d * 60d * 5d) ); // five minutes
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
			// In test mode the strings are left as test mode set them.
			if (this.testMode) {
				return;
			}
			
			// Resume normal operations to see if the strings work again
			for (int i =0; i < drivers.length; i++) {
				drivers[i].resetErrorChecking();
				drivers[i].setSignOn(true);
			}
			Log.info(LOG_ID, "Resuming normal operations after heterogenous sign panel failure to see if the sign panel now works.");
		}
	}

	/*
	 * LEDs reprogramming code follows.
	 */
	public boolean reprogramModules( int stringNumber, int moduleType, int ledColor, boolean horizontal ) {
		Log.info(LOG_ID, "DisplayDriver.reprogramModules(%d, %d, %d, %b)", stringNumber, moduleType, ledColor, horizontal);
		DiskLog.log("DisplayDriver.reprogramModules(%d, %d, %d, %b)", stringNumber, moduleType, ledColor, horizontal);
		
		// Only StringDriverGenTwo strings can be reprogrammed. For other strings this returns
		// false without changing anything.
		if( !(drivers[ stringNumber ] instanceof StringDriverGenTwo) ) {
			return false;
		}
		
		StringDriverGenTwo driver = (StringDriverGenTwo) this.drivers[ stringNumber ];
		
		// The string has to be on while its modules are reprogrammed.
		if (signOff) {
			driver.setSignOn(true);
		}
		
		// Wait up to 2 seconds for a frame being drawn to finish, then stop drawing
		synchronized( this.drawingNowLock ) {
			for (int count = 0; this.drawingNow && count < 4; count++ )
				try {
					this.drawingNowLock.wait( 500 );
				} catch (InterruptedException ex) {}
			
			// Drawing stops before reprogramming, so frames do not reach the modules during it.
			this.normalMode = false;
		}
		
		// A two-second pause after drawing stops, before reprogramming starts.
		Utilities.sleep( 2000 );

		boolean result = driver.reprogramModules( moduleType, ledColor, horizontal );
		Log.info(LOG_ID, "reprogramModules: we appear to have %s", (result ? "succeeded" : "failed"));
		
		// The string is switched off for a second after reprogramming. It is then turned on again
		// only if the sign is meant to be on.
		driver.setSignOn(false);
		
		Utilities.sleep( 1000 );
		
		synchronized( this.drawingNowLock ) {
			this.normalMode = true;
		}
		
		if (!this.signOff) {
			driver.setSignOn(true);
		}
		Log.info(LOG_ID, "reprogramModules: Resuming normal operation.");
		
		return result;
	}

	public void rebootRadarHard() {
	    // A sign that is off stays off. Otherwise it is power-cycled for one second.
	    if(signOff) return;
	    setSignOn(false);
	    Utilities.sleep(1000);
	    setSignOn(true);
	}

	public LibrarianProtocol getLibrarian() {
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null,  true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}
	
	public void doneWithLibrarian(LibrarianProtocol lp) {
		if(lp instanceof LocalLibrarianProtocol)
			DisplayController.dc.librarianServer.removeLocalClient((LocalLibrarianProtocol)lp);
		else
			Log.error("CREATE_SEQUENCE", "doneWithLibrarian called with a librarian that didn't come from getLibrarian");
		
	}

    public String getMessageBoardType() {
		// The board type follows the first string only.
		if(isCharacterCell()) return "charcell";
		else return "fullmatrix";
	}

	public int[] getBitrateTimes() {
		return drivers[0].getBitrateTimes();
	}

	public long getSignOnTime() {
		return drivers[0].getSignOnTime();
	}

	public long getSignOffTime() {
		return drivers[0].getSignOffTime();
	}

	public void resetSignOnOffTimes() {
		drivers[0].resetSignOnOffTimes();
	}

    public long getFailsafeTime() {
        if (drivers.length == 2) {
            // The average of the two strings' failsafe times, rounded down. 100 and 201 give 150.
            return (drivers[0].getFailsafeTime() + drivers[1].getFailsafeTime()) >> 1; // average of both strings
        } else {
            return drivers[0].getFailsafeTime();
        }
    }

    public int getNumberOfAttemptedVLEDCorrections() {
		int count = 0;
		for (StringDriver d : drivers) {
			count += d.attemptedVLEDCorrections;
		}
		return count;
	}

	public int getPacketDebug() {
		return this.packetDebugLevel;
	}

	public void setPacketDebugLevel(int level) {
		this.packetDebugLevel = level;
		for(StringDriver d : drivers) {
			d.setPacketDebugLevel(level);
		}
	}

    public int getCurrentSignBitrate() {
        // The slower of the first two strings sets the sign's bitrate.
        int br = drivers[0].getCurrentBitrate();
        if (drivers.length > 1) {
            br = Math.min(br, drivers[1].getCurrentBitrate());
        }
        return br;
    }

    public boolean isCharacterCell() {
		return drivers[0].isCharacterCell();
	}
	
	public Rectangle[][] getCharacterCells() {
		return drivers[0].getCharacterCells();
	}
}
