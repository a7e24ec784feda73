package com.seltanex.display;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.FileUtils;

import java.awt.Rectangle;
import java.io.File;

/**
 * Base class for string drivers; besides the abstract hardware hooks it keeps sign on and off time
 * and failsafe time counters.
 */
public abstract class StringDriver {
    
    /** Log tag; drivers set their own (for example "STRING3[0]") in their constructors. */
    protected String LOG_ID = "StringDriver";

    /** Set by drivers that run pixel failure detection on their own schedule. */
    protected volatile boolean driverSupportsDynamicPixelFailureDetectionIntervals = false;
    /** Interval between dynamic pixel failure detection runs; 0 turns them off. */
    protected volatile long dynamicPixelFailureDetectionIntervalNanos = 0;
    
    protected DisplayDriver displayDriver;
    
    public int moduleWidth; // TODO: Make this private?
    public int moduleHeight;// TODO: Make this private?
    
    public abstract int getStringDriverType();

    /** @return the serial port (string) this driver talks to. */
    public abstract int getStringNumber();

    /**
     * Reprograms the modules on this string. Only drivers with reprogrammable modules do this;
     * the others report failure.
     */
    public boolean reprogramModules(int moduleType, int color, boolean pfd, boolean storeRowCounts, boolean clearRowCounts, int[] overrideCounts) {
        return false;
    }

    /** Asks the compass on this string for a reading; drivers without a compass ignore it. */
    public void requestCompassReading() {}

    /** Asks the compass on this string for its calibration data; drivers without a compass ignore it. */
    public void requestCompassCalibration() {}

    /** @return true if the modules need their firmware programmed before they can be used. */
    public boolean needsProgramming() {
        return false;
    }
    
    public void setDisplayDriver(DisplayDriver displayDriver) {
        this.displayDriver = displayDriver;
    }
    
    public abstract void draw(DisplayFrame frame, int column, int transitionType, int moduleType);
    public abstract void prepare(DisplayFrame frame, int column, int transitionType, int moduleType);
    public abstract void commit(DisplayFrame frame);
    
    public abstract int getFrameTransmissionDelay();
        
    public abstract void checkForErrors();
    
    public abstract boolean workingPerfectly();
    
    /** setDisplayIntensity changes the brightness of the whole display.
     *  @param newBrightness - the new brightness level.
     */
    
    public abstract void setDisplayIntensity(int newBrightness);

    public abstract void engage();
    public abstract void disengage();
    
    public abstract int getRowCount();
    public abstract int getModulesPerRow();
    public abstract boolean haveIIB();

    
    /**
     * Returns an instance of a StringTester depending on the driver type.
     */
    public abstract StringTester getTester();
    
    /**
     * Sets the driver into test mode, or ends test mode. This is used while running tests on this StringDriver.
     * @param newTestMode whether to test mode should be on or off.
     */
    public abstract void setTestMode(boolean newTestMode);
    
    /**
     * Tests a single module
     * @param moduleType the module type.
     * @param cursor the row or column (based on the orientation of this StringDriver) for which to send stimuli.
     * @param codeValue the PFD test to send as stimuli.
     */
    public abstract void testModule(int moduleType, int cursor, int codeValue);
    
    /** This method takes no parameters and tells all the modules connected to it to clear their pixel failure detection data. */
    public abstract void clearModules();

    private final Object signOnOffLock = new Object();
    
    private long signOnTime = 0;
    private long signOffTime = 0;
    private long lastSignTransitionTime = System.nanoTime();
    private volatile boolean signOn = false;
    
    /**
     * Gets the amount of time the sign has been on in ms since the last time this method was called.
     *
     * @return -  the time in milliseconds for which the sign has been on since this last call to this method, or since the last call to resetSignOnOffTimes() if this is the first call to this method.
     */
    public long getSignOnTime() {
        
        try {
            long ret;
            
            synchronized (signOnOffLock) {
                
                if (signOn) {
                    signOnTime += (System.nanoTime() - lastSignTransitionTime) / 1000000;
                } else {
                    signOffTime += (System.nanoTime() - lastSignTransitionTime) / 1000000;
                }
                
                lastSignTransitionTime = System.nanoTime();
                
                ret = signOnTime;
                
                signOnTime = 0;
                
            }
            
            return ret;
        } catch (Exception | Error ex) {
            Log.warn(LOG_ID, ex);
            return signOnTime;
        }
    }
    
    /**
     * Gets the amount of time the sign has been off in ms.
     *
     * @return -  the accumulated time in milliseconds for which the sign has been off since the last call to resetSignOnOffTimes().
     */
    public long getSignOffTime() {
        // The off time is never cleared here; only resetSignOnOffTimes() zeroes it.
        long ret;
        
        synchronized (signOnOffLock) {
            
            ret = signOffTime;
            
        }
        
        return ret;
        
        
    }
    
    /**
     * Sets the amount of time the sign has been on and off to zero.
     */
    public void resetSignOnOffTimes() {
        
        synchronized(signOnOffLock){
            
            signOnTime = 0;
            signOffTime = 0;
            
            lastSignTransitionTime = System.nanoTime();
            
        }
        
    }
    
    /**
     * The state is checked outside the lock and written after it, so concurrent callers can each
     * account the same interval.
     */
    public void setSignOn(boolean nowSignOn) {
        
        if (signOn != nowSignOn) {
            
            synchronized (signOnOffLock) {
                
                if (signOn) {
                    
                    signOnTime += (System.nanoTime() - lastSignTransitionTime) / 1000000;
                    
                } else {
                    
                    signOffTime += (System.nanoTime() - lastSignTransitionTime) / 1000000;
                    
                }
                
                lastSignTransitionTime = System.nanoTime();
                
                
            }
            
        }
        
        // The new state is set after the lock is released; the time before this is credited to the
        // old state.
        signOn = nowSignOn;
        
    }
    
    private final Object failsafeTimeLock = new Object();
    private long failsafeTime = 0;
    private long lastEnteredFailsafe = System.nanoTime();
    private boolean inFailsafe = false;
    
    /**
     * Gets the amount of time the StringDriver has been in failsafe mode in ms since the last time this method was called.
     *
     * @return the time this StringDriver has been in failsafe mode since this last call to this method, or since construction if this is the first call to this method.
     */
    public long getFailsafeTime() {
        
        
        synchronized (failsafeTimeLock) {
            
            // While still in failsafe the open interval is closed here and restarted, so it is not
            // counted twice.
            if (inFailsafe) {
                long now = System.nanoTime();
                failsafeTime += now - lastEnteredFailsafe;
                lastEnteredFailsafe = now;
            }
            
            long ret = failsafeTime;
            
            failsafeTime = 0;
            
            return ret/1000000;
            
        }
        
    }
    
    /** Call this method when entering failsafe so we can keep track of how long we are there. */
    protected final void enteringFailsafe() {
        synchronized (failsafeTimeLock) {
            
            lastEnteredFailsafe = System.nanoTime();
            
            inFailsafe = true;
        }
    }
    
    /** Call this method when leaving failsafe so we can keep track of how long we are there. */
    protected final void leavingFailsafe() {
        synchronized (failsafeTimeLock) {
            
            // Calling this without a matching enteringFailsafe() adds the time since construction
            // or the last read.
            failsafeTime += System.nanoTime() - lastEnteredFailsafe;
            
            inFailsafe = false;
        }
    }
    
    /**
     * Sets the intensity table for the String Driver: the values that will be sent to the modules as the "intensity" level for each linear intensity level.
     * */
    
    public abstract void setIntensityTable(int[] newTable);
    
    public volatile int attemptedVLEDCorrections = 0;
    /**
     * Read once per instance from the debug file, and can be changed later with
     * setPacketDebugLevel().
     */
    protected volatile int PRINT_DEBUG_INFO = calculateDebugLevel();

    /** Hook for doing work between frames; does nothing by default. */
    public void doWorkBetweenFrames(long timeAvailable) {}
    
    /** Returns a pixel failure report from the modules, or null if there is none. */
    
    public abstract byte[] requestPixelFailureReport();
    
    /** Starts the thread that reads input from the modules. */
    
    public abstract void startInputThread();
   
    public abstract void setSequenceRenderer(SequenceRenderer sequenceRenderer);

    private static final int[] NULL_INT_ARRAY = new int[0];
    
    /** Resets the error checking state. */
    public abstract void resetErrorChecking();
    
    public abstract int [] getBitrateTimes();

    /** Returns the character cells; none by default. */
    public Rectangle[][] getCharacterCells() {
        return new Rectangle[0][0];
    }
    
    public boolean isCharacterCell() {
        return false;
    }

    
    public int[] getFailedModuleList() {
        return NULL_INT_ARRAY;
    }

    public void moduleIndexToRectangle(int module, int[] rectangle) {}

    public void setPacketDebugLevel(int newPacketDebugLevel){
        PRINT_DEBUG_INFO = newPacketDebugLevel;
    }
    
    /**
     * An empty first line gives 0, "true" gives 1, an integer gives itself, and anything else
     * gives 0.
     */
    private int calculateDebugLevel()
    {
        final String content = FileUtils.slurpFirstLine(new File("/etc/sign_comm_debug")).trim();
        
        if ("".equals(content))
            return 0;
        
        if ("true".equals(content))
            return 1;
        
        try {
            return Integer.parseInt(content);
        } catch (Exception|Error ex) {
        }
        
        return 0;
    }
    
    /** Just returns the current bitrate in bits per second */
    public int getCurrentBitrate()
    {
        return 9600;
    }

    public StringDriver()
        {
    // figure out Incremental Pixel Failure Detection Mode (IPFD)
        String pfd_mode = InformationDaemon.getConfiguration("Incremental Pixel Failure Detection Mode");
        // Incremental PFD is on unless the setting is exactly "off", including when it is missing.
        incrementalPixelFailureDetectionEnabled = !"off".equals(pfd_mode);
        incrementalPixelFailureDetectionAlways = "always".equals(pfd_mode);
        try
            {
            String pfd_clock_ticks = InformationDaemon.getConfiguration("PFD Clock Count");
            if ((pfd_clock_ticks != null) && !"".equals(pfd_clock_ticks))
                {
                // A bad number is ignored and the default of 6 clock counts stays in place.
                pixelFailureTestClocksCount = Integer.parseInt(pfd_clock_ticks);
                };
            }
        catch (Exception e)
            {
            };
        
        try
            {
            String s = InformationDaemon.getConfiguration("IPFD Clock Count");
            if ((s != null) && !"".equals(s))
                {
                incrementalPFDClocksCount = Integer.parseInt(s);
                };
            }
        catch (Exception e)
            {
            }
        }
    
    public boolean modulesCanDetectPixelFailures = false;
    public boolean incrementalPixelFailureDetectionEnabled;
    public boolean incrementalPixelFailureDetectionAlways;
    public volatile int pixelFailureTestClocksCount = 6;
    public volatile int incrementalPFDClocksCount = 6;
   
    
}
