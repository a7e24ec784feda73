/*
 * Defines the abstract base for talking to one message-board unit. Subclasses implement the
 * request and command methods that go out to the unit, and when answers arrive they call the
 * protected invoke helpers, which pass each event to every registered MessageBoardManager. The
 * static factories all build a SolartechCommunicator: from unit data and server credentials, from
 * a carrier control protocol, or from a stateless multiplexer after a per-unit secure protocol is
 * registered with it. Optional features either do nothing by default or throw IOException, and
 * subclasses report what they support through capability flags set during construction.
 */
package com.seltanex.net;

import com.seltanex.commandcenter.MessageBoardManager;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgLostPower;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitFeatures;
import com.seltanex.protocols.solarnetcontrol.MsgUnitIsSmartZoneSensor;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Instances order by id, ignoring case, through compareTo, so id must be non-null on both sides
 * before any sort or sorted collection uses them.
 */
abstract public class MessageBoardCommunicator implements Comparable<MessageBoardCommunicator> 
{
	/**
	 * Tag passed to Log.error when a manager's callback throws inside invoke.
	 */
	static private final String LOG_ID = "MBC";
	
	/**
	 * The key compareTo orders by; it is public and has no initializer, so it stays null until
	 * something assigns it.
	 */
	public String id;
	
    // Points to the server that is providing the information about the unit the communicator is watching.
	public Object authoritativeServer = null;
	
	/**
	 * Returns the public field of the same name, so code that writes the field directly also
	 * changes what this method reports.
	 */
	public boolean directConnection()
	{
		return this.directConnection;
	}

	public boolean directConnection = false;
    
	// The name we use to identify the unit over SolarNet.
	public String solarnetID;

	/**
	 * Listeners that receive every event; add and remove lock on this list itself, and invoke
	 * walks a copy of it.
	 */
	protected ArrayList<MessageBoardManager> managers = new ArrayList<>();
	
	/**
	 * Volatile so that a debug() call made on one thread is seen by any other thread that reads
	 * the flag.
	 */
	protected volatile boolean debug = false;
	
	public boolean asynchronousFontNotification;  // Indicates that the unit will send unsolicited font notifications.
	public boolean fontDigests;  // Indicates that the unit supports getting the digests of fonts, instead of the fonts themselves.
	public boolean asynchronousLibraryNotification;  // Indicates that units will send unsolicited library changes.
	public boolean asynchronousPixelFailureNotification;  // Indicates that the unit will send unsolicited pixel failures.
	/**
	 * Like the flags above, these start false and are meant to be set in setCapabilityFlags, which
	 * the base constructor calls.
	 */
	public boolean sendKeepAlives;
	public boolean asynchronousScheduleNotification;
	public boolean asynchronousDisplayNotification; // Indicates that the unit will send unsolicited "Now Playing" updates.
	public boolean asynchronousPositionInformation; // Indicates that the unit will send unsolicited position events.
	public boolean asynchronousNtcipStatus; // Indicates that the unit will send unsolicited NTCIP status changes.
	public boolean canUpgradeUnit; // Indicates that the unit can be upgraded.
	public boolean supportsLibraryRevisionID; // Indicates that unit supports revision ID style cacheing of the librarians messages.
	public boolean supportsBatteryHistory;
	public boolean asynchronousBatteryVoltage;
	public boolean asynchronousTemperature;
	public boolean canSetTemporaryMessage;
	
    /**
     * Set through setLoggingTag; this class itself never reads it.
     */
    public String loggingTag;

    /**
     * Builds a communicator from unit data, organization credentials, a software version and a
     * list of server addresses; all three factory overloads return a SolartechCommunicator.
     */
    public static MessageBoardCommunicator getCommunicator(UnitData unitData, String organization, String username, String password, String softwareVersion, String[] serverAddresses) throws IOException
    {
    	return new SolartechCommunicator(unitData, organization, username, password, softwareVersion, serverAddresses);
    }

    /**
     * Wraps an existing carrier control protocol instead of opening a connection from credentials.
     */
    public static MessageBoardCommunicator getCommunicator(CarrierControlProtocol control, UnitData unitData) throws IOException
    {
        return new SolartechCommunicator(control, unitData);
    }
    
    public static MessageBoardCommunicator getCommunicator(StatelessUnitMultiplexerProtocol p, UnitData unitData) throws IOException
    {
        // A secure protocol keyed by the unit's solarnetID is created first and registered with
        // the shared multiplexer, and only then handed to the communicator, so the communicator is
        // built on a protocol the multiplexer already holds.
        StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unitData.solarnetID);
        p.registerUnit(sp);
        SolartechCommunicator comm = new SolartechCommunicator(sp, unitData);
        
        return comm;
    }
    
    /**
     * setCapabilityFlags is abstract and runs here, before a subclass's own field initializers and
     * constructor body, so an override can only rely on constants and must not depend on subclass
     * state.
     */
    public MessageBoardCommunicator()
    {
        setCapabilityFlags();
    }

    public abstract UnitData getUnitData();

    public abstract void setMessageCache(MessageCache cache);
    
    
    protected abstract void setCapabilityFlags();

    /**
     * Null is rejected with IllegalArgumentException, and a manager already present (by equals) is
     * not added twice, so each manager gets each event once.
     */
    public void addListener(MessageBoardManager m)
    {
        if(m == null)
            throw new IllegalArgumentException("listeners may not be null");

        synchronized(managers)
        {
            if(!managers.contains(m))
                managers.add(m);
        }
    }

    /**
     * Removes the first entry equal to m; a manager that was never added, or null, leaves the list
     * unchanged.
     */
    public void removeListener(MessageBoardManager m)
    {
        synchronized(managers)
        {
            int index = managers.indexOf(m);
            if(index != -1)
                managers.remove(index);
        }
    }

    public abstract void connect(NetworkConnectClient networkConnectClient, PasswordFetcher passwordFetcher) throws Exception;
    public abstract void disconnect();
    public abstract void dispose();
    abstract public boolean isConnected();
    public abstract void getInitialData() throws IOException;

    public abstract void requestBatteryVoltage() throws IOException;
    /**
     * Optional requests with an empty default: a communicator that does not override them sends
     * nothing and reports no error.
     */
    public void requestDopplerRadarFeature() throws IOException {};

    public void requestUnitIsSmartZoneSensor() throws IOException {};

    public abstract void requestCurrentlyDisplayingMessage(int which) throws IOException;
    public abstract void requestLibraryList(String librarianId) throws IOException;
    public abstract void requestConfigurationVariable(String which) throws IOException;
    /**
     * Empty by default, so setting a variable on a communicator without support silently does
     * nothing.
     */
    public void sendConfigurationVariable(String id, String value) throws IOException {};
    public abstract void requestMessage(String librarianId, String name) throws IOException;
    public abstract void requestOperatingStatus(int which) throws IOException;

    
    /** Asks the unit to send a position notification. */
    public abstract void requestPosition() throws IOException;
    /**
     * Empty by default; only subclasses that support battery history send anything.
     */
    public void requestBatteryHistory(long which) throws IOException {};
    public abstract void requestPhotocellLevel() throws IOException;
    public abstract void requestPhotocellLimits() throws IOException;
    public abstract void requestTemperature() throws IOException;
    public abstract void requestUptime() throws IOException;
    public abstract void requestRuntime() throws IOException;
    public abstract void requestLifetimeRuntime() throws IOException;
    public abstract void requestProjectedRuntime() throws IOException;
    public abstract void requestDisplayParameters() throws IOException;
    public abstract void requestFontList(int displayBoard) throws IOException;
    public abstract void putMessage(String librarianId, Sequence message) throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException;
    public abstract void deleteMessage(String borough, String messageName) throws IOException;
    public abstract void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException;
    public abstract void setTemporaryMessage(int which, Sequence message, int duration) throws IOException, ActionFailedException;
    public abstract void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException;
    public abstract void setArrowPattern(int which) throws IOException, ActionFailedException;
    public abstract void requestCurrentTime() throws IOException;
    public abstract void requestFlashingBeaconsStatus(int which) throws IOException;
    public abstract void setTime(long now, TimeZone zone) throws IOException;
    
    /**
     * Shared zero-length array, so callers need not allocate one for an empty result.
     */
    public static MessageBoardCommunicator[] NULL_ARRAY = new MessageBoardCommunicator[0];
    
    protected void invokeConnectionChanged(boolean connected)
    {
        // Connection, status and power-loss events pass false to invoke, so they never mark the
        // manager as having received data.
        invoke(m->m.connectionChanged(connected), false);
    }
    
    protected void invokeConnectionStatus(MsgUnitConnected msg)
    {
        invoke(m->m.connectionStatus(msg), false);
    }
    
    protected void invokeLostPower(MsgLostPower msg)
    {
        invoke(m->m.lostPower(msg), false);
    }  
    
    protected void invokeMessage(String library, Sequence message)
    {
        // From here on, most helpers pass true, so each delivered event also counts as data
        // traffic on every manager while the communicator is connected.
        invoke(m->m.message(library, message), true);
    }

    protected void invokeNoSuchMessage(String library, String name)
    {
        invoke(m->m.noSuchMessage(library, name), true);
    }
    
    protected void invokeNowPlaying(int librarian, Sequence message)
    {
        invoke(m->m.nowPlaying(librarian, message), true);
    }
    
    protected void invokeBatteryVoltage(double value)
    {
        invoke(m->m.batteryVoltage(value), true);
    }
    
    protected void invokeProjectedRuntime(String value)
    {
        invoke(m->m.projectedRuntime(value), true);
    }

    /**
     * Overload for a numeric runtime; the String overload above carries a runtime already
     * formatted as text.
     */
    protected void invokeProjectedRuntime(double value)
    {
        invoke(m->m.projectedRuntime(value), true);
    }
    
    protected void invokeOperationStatus(int number, int state)
    {
        invoke(m->m.operationStatus(number, state), true);
    }
    
    protected void invokeStatusDescription(String description, int severity, Color color)
    {
        invoke(m->m.statusDescription(description, severity, color), true);
    }
    
    protected void invokePosition(GpsPosition pos)
    {
        invoke(m->m.position(pos), true);
    }
    
    protected void invokeLibrarianError(int librarianNumber, String error)
    {
        invoke(m->m.librarianError(librarianNumber, error), true);
    }

    /**
     * Takes raw voltage values; the overload further down takes per-day average records instead.
     */
    protected void invokeBatteryHistory(double[] voltages)
    {
        invoke(m->m.batteryHistory(voltages), true);
    }

    protected void invokePhotocellReading(int value)
    {
        invoke(m->m.photocellReading(value), true);
    }

    protected void invokePhotocellLimits(int lower, int higher)
    {
        invoke(m->m.photocellLimits(lower, higher), true);
    }
    
    protected void invokeTemperature(double degreesF)
    {
        invoke(m->m.temperature(degreesF), true);
    }
    
    protected void invokeUptime(long millis)
    {
        invoke(m->m.uptime(millis), true);
    }

    protected void invokeRuntime(long millis)
    {
        invoke(m->m.runtime(millis), true);
    }    

    protected void invokeLifetimeRuntime(long millis)
    {
        invoke(m->m.lifetimeRuntime(millis), true);
    }

    protected void invokeSignDescription(int boardIndex, int boardWidth, int boardHeight, int frameDelay, int bitsPerPixel, int bitsPerColor)
    {
        invoke(m->m.signDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor), true);
    }

    /**
     * The time zone travels with the value so managers can show the unit's local time.
     */
    protected void invokeCurrentTime(long millis, TimeZone zone)
    {
        invoke(m->m.currentTime(millis, zone), true);
    }

    protected void invokeConfigurationVariable(String variable, String value)
    {
        invoke(m->m.configurationVariable(variable, value), true);
    }

    protected void invokeFlashingBeaconsOn(boolean on)
    {
       invoke(m->m.flashingBeaconsOn(on), true);
    }
    
    protected void invokeMessageList(String librarianId, String messages[])
    {
   		invoke(m->m.libraryList(librarianId, messages), true);
    }

    protected void invokePassthroughInfoProtocolPacket(InfoPacket packet)
    {
    	invoke(m->m.passthroughInfoProtocolPacket(packet), true);
    }

    protected void invokePassthroughSourceProtocolPacket(EventsPacket packet)
    {
    	invoke(m->m.passthroughSourceProtocolPacket(packet), true);
    }

    protected void invokePassthroughSchedulerProtocolPacket(SchedulerPacket packet)
    {
    	invoke(m->m.passthroughSchedulerProtocolPacket(packet), true);
    }

    protected void invokePassthroughLibrarianProtocolPacket(LibrarianPacket packet)
    {
    	invoke(m->m.passthroughLibrarianProtocolPacket(packet), true);
    }

    protected void invokePassthroughDisplayProtocolPacket(DisplayDriverPacket packet)
    {
    	invoke(m->m.passthroughDisplayProtocolPacket(packet), true);
    }

    protected void invokeFontList(String[] fontList)
    {
    	invoke(m->m.fontList(fontList), true);
    }
    
    protected void invokeFontsDigest(byte[] fontsDigest)
    {
    	invoke(m->m.fontsDigest(fontsDigest), true);
    }

    protected void invokeFontsDescription(InfoFontsDescriptionPacket fontsDescription)
    {
    	invoke(m->m.fontsDescription(fontsDescription), true);
    }

    protected void invokeFont(DisplayFont font)
    {
    	invoke(m->m.font(font), true);
    }

	protected void invokePixelFailureReport(PixelFailureReportPacket pixelFailureReportPacket) {
		invoke(m->m.pixelFailureReport(pixelFailureReportPacket), true);
	}

	protected void invokeEnergyData(double capVolts, double capAmps, double panelVoltage,
			double panelAmps)
	{
		invoke(m->m.energyData(capVolts, capAmps, panelVoltage, panelAmps), true);
	}

    /**
     * Overload chosen by the packet's static type: an energy data log goes to energyReport.
     */
    protected void invokeEnergyReport(InfoEmsDataLogPacket energyPacket)
    {
		invoke(m->m.energyReport(energyPacket), true);
    }
    
    /**
     * Despite the shared name, a sensor log packet goes to the managers' sensorLogs callback, not
     * energyReport.
     */
    protected void invokeEnergyReport(InfoSensorLogPacket sensorPacket)
    {
		invoke(m->m.sensorLogs(sensorPacket), true);
    }

	protected void invokeOverrideMessage(int librarianId, String messageName) {
		invoke(m->m.overrideMessage(librarianId, messageName), true);
	}

	protected void invokeScheduleList(int librarianId, SchedulerPacket[] schedules)
	{
		invoke(m->m.scheduleList(librarianId, schedules), true);
	}

	protected void invokeInsertSchedule(int librarianId, Schedule schedule)
	{
		invoke(m->m.schedule(librarianId, schedule), true);
	}

	protected void invokeRemoveSchedule(int librarianId, Schedule schedule)
	{
		invoke(m->m.scheduleCanceled(librarianId, schedule), true);
	}

	protected void invokeDefaultMessage(int librarianId, String messageName)
	{
		invoke(m->m.defaultMessage(librarianId, messageName), true);
	}

	/**
	 * Passes the librarian number, library, message title and duration exactly as received.
	 */
	protected void invokeTemporaryMessage(int librarianId, String library, String title, int duration)
	{
		invoke(m->m.temporaryMessage(librarianId, library, title, duration), true);	}

	protected void invokePattern(int pattern)
	{
		invoke(m->m.pattern(pattern), true);	
	}

	protected void invokeArrowBoardIntensityControl(int setting)
	{
		invoke(m->m.arrowBoardIntensityControl(setting), true);	
	}

	protected void invokeDebugLogPacket(InfoDebugLogPacket debugLogs)
	{
		invoke(m->m.debugLogs(debugLogs), true);	
	}

	protected void invokeNtcipStatus(boolean on)
	{
		invoke(m->m.ntcipStatus(on), true);
	}

	protected void invokeSourceDescription(EventsEventDescriptionPacket p) 
	{
		invoke(m->m.sourceDescription(p), true);
	}

	/**
	 * The three sourceDescription overloads differ only in packet type; the compiler picks the
	 * manager overload that matches the argument.
	 */
	protected void invokeSourceDescription(EventsTextSourceInformationPacket source)
	{
		invoke(m->m.sourceDescription(source), true);
	}
	
	protected void invokeSourceDescription(EventsGraphicsSourceInformationPacket source)
	{
		invoke(m->m.sourceDescription(source), true);
	}

	protected void invokeListOfLibraries(String[] librarianModes)
	{
		invoke(m->m.listOfLibraries(librarianModes), true);
	}

	protected void invokeSoftwareVersion(String version)
	{
		invoke(m->m.softwareVersion(version), true);
	}

	protected void invokeMessageDeleted(String name, String message)
	{
		invoke(m->m.messageDeleted(name, message), true);
	}
	
	protected void invokeAdaptiveBlankingLevel(int adaptiveBlankingLevel)
	{
		invoke(m->m.adaptiveBlankingLevel(adaptiveBlankingLevel), true);
	}	
	
	protected void invokeUnitID(long unitID)
	{
		invoke(m->m.unitID(unitID), true);
	}
	
	protected void invokeDefaultMULTIFontNumber(int fontNumber)
	{
		invoke(m->m.defaultNTCIPMultiFont(fontNumber), true);
	}
	
	protected void invokeNtcipCommunityString(String ntcipCommunityString)
	{
		invoke(m->m.ntcipCommunityString(ntcipCommunityString), true);
	}

	protected void invokeBaseNtcipUnitData(String ntcipMake, String ntcipModel, String ntcipVersion)
	{
		invoke(m->m.baseNtcipUnitData(ntcipMake, ntcipModel, ntcipVersion), true);
	}

	protected void invokeFontSetId(int fontSetID)
	{
		invoke(m->m.fontSetId(fontSetID), true);
	}

	protected void invokeTransportType(String transportType)
	{
		invoke(m->m.transportType(transportType), true);
	}

	protected void invokeRadarBinaryPacket(InfoRadarBinaryPacket p)
	{
 		invoke(m->m.radarBinary(p), true);
	}
	
	protected void invokeMessageBoardType(String boardType, int fontCellHeight, int fontCellWidth)
	{
		invoke(m->m.messageBoardType(boardType), true);
	}

	protected void invokeBatteryHistory(AverageDailyVoltageRecord[] averageDailyVoltageRecords)
	{
		invoke(m->m.batteryHistory(averageDailyVoltageRecords), true);
	}

	protected void invokeAntennaHistory(MsgAntennaHistory msgAntennaHistory)
	{
		invoke(m->m.antennaHistory(msgAntennaHistory), true);		
	}

	protected void invokeBatteryInfo(MsgBatteryInfo msgBatteryInfo)
	{
		invoke(m->m.batteryInfo(msgBatteryInfo), true);
	}

	protected void invokeSolarTrakUnitData(MsgSolarTrakUnitData msgSolarTrakUnitData)
	{
		invoke(m->m.solarTrakUnitData(msgSolarTrakUnitData), true);
	}
	
	protected void invokeRecoveryRebootPerformedByUnit(String reason)
	{
		invoke(m->m.recoveryRebootPerformedByUnit(reason), true);
	}

	protected void invokeCharacterCells(Rectangle[][] characterCells)
	{
		invoke(m->m.characterCells(characterCells), true);
	}

	/**
	 * Unlike the MsgLostPower overload above, which passes false, this time-and-voltage form
	 * counts as data received.
	 */
	protected void invokeLostPower(long time, double lowVoltage) {
		invoke(m->m.lostPower(time, lowVoltage), true);
	}

	protected void invokeDopplerRadar(MsgUnitFeatures msg)
	{
		invoke(m->m.dopplerRadar(msg), true);
	}

    /**
     * Delivers the unit's answer to requestUnitIsSmartZoneSensor, whose default here sends
     * nothing.
     */
    protected void invokeUnitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg)
    {
	invoke(m->m.unitIsSmartZoneSensor(msg), true);
    }

	protected void invokeDigiRadioModemFunctional(boolean portWasUpdated)
	{
		invoke(m->m.digiRadioModemFunctional(portWasUpdated), true);
	}

	protected void invokeCompassReading(double bearing)
	{
		invoke(m->m.compassReading(bearing), true);
	}

	/**
	 * The only public invoke helper, so code outside subclasses can also push a source
	 * configuration command to the managers.
	 */
	public void invokeSourceConfigurationCommand(EventsSourceConfigurationCommandPacket commandPacket)
	{
		invoke(m->m.sourceConfigurationCommand(commandPacket), true);
	}

    /**
     * Single-method callback so each helper can pass a lambda naming one manager method.
     */
    private interface Invoker
    {
        void act(MessageBoardManager m);
    }

    /**
     * Calls the event on each manager in turn. A manager that wants the Swing thread gets the call
     * queued with invokeLater, so it runs later on the event thread, and its dataReceived mark is
     * applied right away on the calling thread, possibly before the callback runs. Other managers
     * are called directly on the caller's thread. For example, with two managers where only the
     * first sets invokeInSwingThread, the first is queued and the second runs before invoke
     * returns.
     */
    private void invoke(Invoker i, boolean indicatesData)
    {
        // Walks a copy, so a callback that adds or removes a listener does not disturb this loop;
        // such a change takes effect from the next event.
        for(MessageBoardManager m: new ArrayList<MessageBoardManager>(managers))
        {
            try
            {
                if (m.invokeInSwingThread)
                {
                    // Exceptions thrown inside this queued Runnable are raised later on the event
                    // thread, outside the try below.
                    SwingUtilities.invokeLater(new Runnable () { @Override public void run () { i.act(m); } });
                }
                else
                {
                    i.act(m);
                }
                //  Update the last received packet timestamp in the MBManager.
                if (indicatesData && isConnected())
                {
                	// isConnected is checked separately for each manager, so if the connection
                	// drops partway through the loop, the managers that come later are not marked.
                	m.dataReceived();
                }
            }
            catch (Exception ex)
            {
                // Logs the failure and continues, so a manager that throws does not stop the
                // remaining managers from receiving the event.
                Log.error(LOG_ID, ex);
            }
        }
    }

    @Override
    public int compareTo(MessageBoardCommunicator o)
    {
          // Case-insensitive comparison: "Board7" and "board7" compare as 0, so a sorted set keeps
          // only one of them, and "alpha" sorts before "Beta".
          return id.compareToIgnoreCase(o.id);
    }

	public abstract void requestFontsDigest() throws IOException;

	/**
	 * Two forms: one chooses whether a detailed description is requested, the other takes no
	 * argument and leaves that choice to the subclass.
	 */
	public abstract void requestFontsDescription(boolean requestDetailedDescription) throws IOException;
	public abstract void requestFontsDescription() throws IOException;

	public abstract void requestFont(FontDescriptionBlock fontDescription) throws IOException;

	public abstract void requestMULTIFont() throws IOException;

	public abstract void requestPixelFailureReport() throws IOException;

	/**
	 * The four flags pick which measurement channels to include; the start and end stamps bound
	 * the report and are passed through as given.
	 */
	public abstract void requestEnergyReport(boolean voltage1, boolean current1, boolean voltage2, boolean current2, int startStamp, int endStamp) throws IOException;

    public static long calculateTimeoutFromAddress(String connType, String addr)
    {
        long timeout = 1500000L;

        // Types match exactly and by case, so "SolarNet" falls to the default; a null connType
        // also gets the default, because the constant is on the left of equals.
        if ( "solarnet".equals(connType)
             || "ntcip".equals(connType) )
        {
            timeout = 28800000L;
        }
        else if ( "secure".equals(connType)
                  || "inet".equals(connType) )
        {
            // addr is only read for "secure" and "inet", and must be non-null there, because
            // startsWith on null throws NullPointerException.
            if (   addr.startsWith("10.")
                   || addr.startsWith("172.1")
                   || addr.startsWith("172.2") )
            {
                timeout = 7200000L;
            }
            else if ( addr.startsWith("166.131.") )
            {
                timeout = 240000L;
            }

        }
        
        return timeout;
    }

    /**
     * Three traffic timestamps: any direction, received only, and sent only.
     */
    public abstract long getTimeOfLastTraffic();

    public abstract long getTimeofLastReceivedTraffic();

	public abstract long getTimeOfLastSentTraffic();

	/**
	 * Abstract pair; callers are expected to call endRequestBlock after each beginRequestBlock,
	 * around a run of requests.
	 */
	public abstract void beginRequestBlock();
	public abstract void endRequestBlock();

	public abstract void requestOverrideMessage(int librarianId) throws IOException;

	public abstract void requestDefaultMessage(int librarianId) throws IOException;

	public abstract void requestScheduleList(int librarianId) throws IOException;

	public abstract void insertSchedule(int librarianId, Schedule schedule) throws IOException;

	public abstract void removeSchedule(int librarianId, Schedule schedule) throws IOException;

	public abstract void requestReconnection() throws IOException;

	public abstract boolean usingScheduling();

	/**
	 * Unlike most requests, this one returns the unit's answering packet instead of reporting
	 * through the listeners.
	 */
	public abstract InfoFileManagementPacket manageFile(InfoFileManagementPacket packet) throws IOException;

	/**
	 * Synchronous lookups that return what the communicator already holds, unlike the request
	 * methods, which answer later through the listeners.
	 */
	public abstract String[] getLibraryList(String lib);
	public abstract Sequence getMessage(String library, String messageName);

	public abstract void requestArrowPattern() throws IOException;

	public abstract void requestArrowBoardIntensityControl() throws IOException;

	public abstract void setFontList(String fontListFile) throws IOException;

	public abstract void rebootUnit() throws IOException;

	/**
	 * Returns whether the new password was accepted, and throws IOException on a communication
	 * failure.
	 */
	public abstract boolean setCommunicationPassword(byte[] passwordFile) throws IOException;

	public abstract void requestNtcipStatus() throws IOException;

	public abstract void requestSources() throws IOException;

	public abstract LibrarianProtocol getLibrarian();

	public abstract void requestListOfLibraries() throws IOException;

	public abstract void requestSoftwareVersion() throws IOException;

	public abstract void upgradeUnit(byte[] upgradeData) throws IOException;
	
	public abstract void requestConnectionStatus();

	public abstract void verifyConnectionStatus();

	public abstract void confirmLibraryCache() throws IOException;

	public abstract void setUniqueID(long uniqueID) throws IOException;

    public abstract void requestUnitID() throws IOException;

    public abstract void resetConnectionWatchdog(int timeout) throws IOException;

    /**
     * Turns debugging on for good; nothing in this class turns it off again.
     */
    public void debug()
    {
        debug = true;
    }

    public void setLoggingTag(String string)
    {
        loggingTag = string;
    }
	
	public abstract void requestNtcipCommunityString() throws IOException;

    public abstract void setConnectionLog(ConnectionLog connectionLog);

	public abstract void requestBaseNtcipUnitData() throws IOException;
	
	/**
	 * Empty by default, so time adjustment is only sent by subclasses that override it.
	 */
	public void adjustTime(long millis) throws IOException {
	};

	/**
	 * Empty by default; the sequence number is only used by overrides.
	 */
	public void requestSensorLogs(long sequenceNumber) throws IOException {
	};

	public abstract void requestMessageBoardType() throws IOException;

	public abstract void requestCharacterCells() throws IOException;


	//  Optional commands for radar units; the default does nothing.
	public void requestAntennaHistory() throws IOException { };

	public void requestRadarBinaryData(boolean autoSchedule) throws IOException { };

	//  Optional command; the default does nothing.
	public void requestUnitStatus() throws IOException { };

    /**
     * File operations are empty by default, so a requestFile on a communicator without support
     * never calls its handler.
     */
    public void putFile(String filename, byte[] data) throws IOException { };

    public void requestFile(String filename, Consumer<byte[]> handler) throws IOException { };

    public void createDirectory(String filename) throws IOException { };

    public void deleteFile(String filename) throws IOException { };
	
	/**
	 * Defaults to true; only an override can report a stateless communicator.
	 */
	public boolean isStateful()
	{
		return true;
	}

    public void requestSolarTrakUnitData() throws IOException {};

    public void requestForeignSensorUnitData() throws IOException {};

    public void requestCompassReading() throws IOException {};

    //  Pass-through of info and display-driver packets as they are, for communicators on the unit's own channels.
    public void sendInfoPacket(InfoPacket packet) throws IOException { throw new IOException(getClass().getSimpleName() + " cannot pass info packets to the unit"); }

    /**
     * Unlike the empty defaults above, these pass-through methods and command throw IOException
     * unless overridden, and the message starts with the concrete class's simple name, so callers
     * learn that the packet was not sent.
     */
    public void sendDisplayDriverPacket(int board, DisplayDriverPacket packet) throws IOException { throw new IOException(getClass().getSimpleName() + " cannot pass display driver packets to the unit"); }

    /** Runs a command on the unit and returns the unit's answer (the packet with the command's result as its parameter). */
    public InfoCommandPacket command(InfoCommandPacket packet) throws IOException { throw new IOException(getClass().getSimpleName() + " cannot pass commands to the unit"); }
}
