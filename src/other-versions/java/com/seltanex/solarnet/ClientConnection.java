/*
 * Runs one client's session on the server. A socket client first logs in through a JSON exchange,
 * while a carrier-created session arrives with its organization, account and optional start unit
 * already set. setUpSecureProtocol then registers one inner handler per channel on the inherited
 * client protocol, and client.run() dispatches incoming packets to those handlers until the link
 * ends. The handlers share the fields organization, account, unit, messageBoard and arrowBoard,
 * and many unit-bound handlers read messageBoard directly, so they depend on setCurrentUnit having
 * chosen a unit first. The overridden listener callbacks push unit and library events back to the
 * client, and dispose unregisters every listener this connection added.
 */
package com.seltanex.solarnet;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.arrowboard.ArrowBoardProtocol;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgAuthenticate;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgGetLogs;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.net.ssl.SSLException;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgGetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnassignedUnits;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.util.Utilities;
import org.bson.types.ObjectId;
import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.protocols.solarnetcontrol.MsgFont;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgRequestReconnect;
import com.seltanex.protocols.solarnetcontrol.MsgSetUnitRestrictionList;
import com.seltanex.render.DisplayFont;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;
import org.mongodb.morphia.query.Query;
import com.seltanex.its.DBDopplerRadarRecord;
import com.seltanex.its.DBSidefireRadarRecord;
import com.seltanex.its.DBTravelTimeRecord;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.PhysicalSensorSource;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.its.VirtualSensor;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgRadarSensorProxy;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;
import com.seltanex.protocols.solarnetcontrol.MsgSolarTrakUnitData;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import java.util.Collections;
import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoCompactConfigurationQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory.ConnectednessReport;
import com.seltanex.protocols.solarnetcontrol.MsgConnectednessHistory.OverallReport;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.util.GpsPosition;
import java.io.EOFException;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltageRequestPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSensorLogRequestPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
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
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.scheduler.Schedule;
import com.seltanex.gui.TR;
import com.seltanex.protocols.arrowboard.ArrowBoardPacketHandler;
import com.seltanex.protocols.arrowboard.MsgArrowBoardError;
import com.seltanex.protocols.arrowboard.MsgIntensityControl;
import com.seltanex.protocols.arrowboard.MsgPattern;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.net.Connection;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;

/**
 * An object which manages communication between the server and one
 * client.
 */
public class ClientConnection extends RemoteConnection {
    
    /**
     * Adds nothing to ControlPacketHandler. It only gives setUpSecureProtocol an instance to
     * register on control channel 0, so control packets get the inherited handling.
     */
    class MyControlChannel extends ControlPacketHandler {
        
    }
    
    
    /**
     * These streams belong to the radar proxy only. setupProxy fills them from a connection on
     * port 10002 of the unit's connection address, and sendProxyData writes to out. run() declares
     * local variables with the same names for the login exchange, and those locals shadow these
     * fields there.
     */
    DataOutputStream out;
    InputStream in;
    
    private static final String LOG_ID = "CLIENT_CONNECTION";
    
    /**
     * The single SolarNetLibrarian that setUpSecureProtocol builds for channel 5. This same
     * reference is added as a listener to the account, organization and reference libraries.
     * dispose, setAccount and setCurrentOrganization pass this reference to removeListener, so it
     * has to remain the object that was registered.
     */
    protected SolarNetLibrarian solarnetLibrarianProtocol ; 
    
    
    /**
     * Organization whose units and libraries this session works on. It starts as the account's
     * organization, but setCurrentOrganization can move it elsewhere while account stays the same.
     * SolarNetLibrarian compares the two to choose between the account library and this
     * organization's library.
     */
    Organization organization;
    /**
     * Logged-in account. Many handlers check its can... flags before they act. Its permittedUnits
     * list, when non-empty, limits which units can be listed, selected or given notifications.
     */
    UserAccount account;
    
    /**
     * True for both carrier constructors. run() then skips doLogin and client.connect and calls
     * initCarrierConnection instead.
     */
    private final boolean carrierConnection;
    
    private MyDisplayDriver myDisplayDriver;
    /**
     * Set only by the carrier constructors and null for a socket session. authenticate,
     * setCurrentOrganization and unitInfoChanged reach the carrier through it.
     */
    private ClientCarrierConnection clientCarrierConnection;
    /**
     * Unit chosen when the carrier built this session. initCarrierConnection consumes it once,
     * selecting it and then clearing the field. Null means the session starts with no unit and
     * listens to its organization instead.
     */
    private Asset startUnit = null;
    /**
     * Set to true by commandPacket when the client sends one of the two log commands. debugLogs
     * forwards unit debug logs only while this is true and the account can create accounts.
     */
    private boolean wantsDebuggingLogsFromUnit = false;
   /**
    * Written by the display-driver and scheduler handlers and read by the nowPlaying and
    * operationalStatus callbacks. volatile makes a write on one thread visible to the others.
    * While it is false, those callbacks send nothing.
    */
   private volatile boolean wantsDisplayNotifications = false;
    /**
     * Used as an identity set; the values this class stores are always "". getOrganizationList
     * adds this connection and dispose removes it, both while holding the map's monitor. Keys
     * compare by reference, so equals never merges two connections.
     */
    public IdentityHashMap<ClientConnection, String> organizationsListeners = new IdentityHashMap<>();
    /**
     * Extra-logging switch read by sensorHistory and libraryItemRequestPacket. volatile lets a
     * change made on one thread be seen by the handler threads.
     */
    public volatile boolean debug = false;
    /**
     * Date of the pending sensor-log request, or -1 when none is pending. sensorLogRequestPacket
     * sets it before asking the board. Whichever sensorLogs callback fires next answers once and
     * resets it to -1, so a value above 0 means one answer is still owed.
     */
    public volatile long wantSensorLogs = -1L;
    
    /**
     * Socket session. It keeps the manager connection in the inherited connection field and defers
     * both the login and the channel setup to run(), so the handlers are built only after doLogin
     * succeeds.
     */
    public ClientConnection(Reconnector reconnector, com.seltanex.net.ConnectionManagerConnection managerConnection) {
        super(reconnector);
        connection = managerConnection;
        carrierConnection = false;
    }

    /**
     * Carrier session built with a reconnector. The channels are set up at once because no login
     * exchange follows, and the organization, account and start unit come from the carrier.
     */
    public ClientConnection(Reconnector reconnector, ClientCarrierConnection clientCarrier, Organization org, UserAccount acct, Asset asset) {
        super(reconnector);
        carrierConnection = true;
        clientCarrierConnection = clientCarrier;
        setUpSecureProtocol();
        
        organization = org;
        account = acct;
        startUnit = asset;
    }

    /**
     * Carrier session over an already established SecureProtocol. Like the other carrier
     * constructor, it sets up the channels immediately and takes the organization, account and
     * start unit from the caller.
     */
    public ClientConnection(SecureProtocol protocol, ClientCarrierConnection clientCarrier, Organization org, UserAccount acct, Asset asset) {
        super(protocol);
        // The logging tag joins the organization name and the asset name, or "[null]" when there
        // is no asset. An organization "North" with asset "B7" gives "North.B7".
        loggingTag = org.name+"."+(asset!=null?asset.getName():"[null]");
        carrierConnection = true;
        clientCarrierConnection = clientCarrier;
        setUpSecureProtocol();
        
        organization = org;
        account = acct;
        startUnit = asset;
        if(debug&&asset!=null)
            Log.info(LOG_ID,"ClientConnection(p, ccc, %s, %s, %s)", org.name, acct.username, asset.getLoggingID());
    }
    
    @Override
    public void run() {
        try {
            // Carrier sessions select their start unit or register an organization listener here.
            // Socket sessions must first pass doLogin, which reads and writes the raw streams.
            // Only after that are the channels built and the streams handed to client.connect.
            if(carrierConnection) {
                // Login stuff is handled by the ClientCarrierConnection.
                initCarrierConnection();
            }
            else {
                InputStream in = connection.getInputStream();
                OutputStream out = connection.getOutputStream();

                // A failed login returns here, but the outer finally still runs dispose.
                if (!doLogin(in, out)) {
                    return;
                }
                
                setUpSecureProtocol();

                // Connecting must precede running!
                client.connect(connection, in, out, -1, false);
            }
            
            
            // Renames the thread only when run() executes on this object's own thread rather than
            // being called directly. A unit already chosen by initCarrierConnection puts its
            // logging ID into the name.
            if(Thread.currentThread()==this) 
                if(unit!=null)
                    super.setName("ClinetConnection-"+unit.getLoggingID());
                else
                    super.setName("ClientConnection");
            // The inner finally disposes the client protocol even when client.run() throws. The
            // outer finally then unregisters this connection's listeners. An early return after a
            // failed login skips only client.dispose.
            try {
            client.run();
            } catch (Exception ex) {
                warn(ex);
            } finally {
                client.dispose();
            }
        }
        finally {
            dispose();
        }
    }
    
    /**
     * Dispose all of our connections with other objects. 
     */
    public void dispose() {
        // Each removal sits in its own try, so a failure in one does not skip the others. Errors
        // are caught as well as Exceptions.
        try {
            if(organization!=null)
                organization.removeListener(this);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        // Only one of unit, arrowBoard and messageBoard is unregistered. setCurrentUnit sets
        // arrowBoard or messageBoard only together with unit, so the else branches are logged as
        // unexpected states.
        try {
            if(unit!=null)
                unit.removeListener(this);
            else if(arrowBoard!=null) {
                Log.error(LOG_ID, "%s somehow unit is null but arrowBoard is not!", loggingTag);
                arrowBoard.removeListener(this);
            }
            else if(messageBoard!=null) {
                Log.error(LOG_ID, "%s somehow unit is null but messageBoard is not!", loggingTag);
                messageBoard.removeListener(this);
            }
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        // The librarian listener is removed from both the account library and the organization
        // library. itemListRequestPacket may have registered it on either one, depending on which
        // organization was current.
        try {
            if(account!=null && account.library!=null)
                account.library.removeListener(solarnetLibrarianProtocol);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        try {
            if(organization!=null && organization.library!=null)
                organization.library.removeListener(solarnetLibrarianProtocol);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        // Uses the same monitor as getOrganizationList, which adds this connection from a handler
        // thread.
        try {
            synchronized(organizationsListeners) {
                organizationsListeners.remove(this);
            }
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
        // libraryItemListRequestPacket adds the listener only when the client asks for the
        // Reference list, but removal is attempted in every case and any exception is logged.
        try {
            SolarNetServer.referenceLibrary.removeListener(solarnetLibrarianProtocol);
        } catch(Exception|Error ex){Log.error(LOG_ID, ex);};
    }
    
    /**
     * With no start unit, the session registers as a listener on its organization. Otherwise it
     * selects that unit without sending a MsgResponse and clears startUnit, so a repeated call
     * takes the organization path.
     */
    public void initCarrierConnection() {
        
        if(startUnit==null) {
            organization.addListener(this);
        }
        else {
            setCurrentUnit(startUnit,false);
            startUnit = null;
        }
    }

    
    /**
     * Builds every channel on the inherited client. Channels 0 to 5 carry control, info, unit
     * librarian, event sources, server control and server librarian. Channel 16 is the display
     * driver and 32 the scheduler, both for board 0, and the arrow-board protocol is built without
     * a number. Each handler is also kept in a field, so later code reaches the same instance. It
     * has to run before client.connect and client.run, an order that run() and the carrier
     * constructors keep.
     */
    private void setUpSecureProtocol() {
        
        client.setLogTag("client: ");

        SolarNetControlProtocol sncp = new SolarNetControlProtocol(client, 4);
        solarnetControlChannel = new MySolarNetControlChannel();
        sncp.addListener(solarnetControlChannel);
        client.setSolarNetControlProtocol(sncp);

        ControlProtocol cp = new ControlProtocol(client, 0);
        MyControlChannel control = new MyControlChannel();
        cp.addListener(control);
        client.setControlProtocol(cp);

        EmbededInfoProtocol ip = new EmbededInfoProtocol(client, 1);
        infoDaemon = new MyInfoDaemon();
        ip.addListener(infoDaemon);
        client.setInfoProtocol(ip);

        // Channel 2 relays library requests to the selected unit, while channel 5 below serves the
        // server-side Reference and Working libraries. Both use EmbededLibrarianProtocol, each
        // with its own handler.
        EmbededLibrarianProtocol lp = new EmbededLibrarianProtocol(client, 2);
        MyLibrarian librarian = new MyLibrarian();
        lp.addListener(librarian);
        client.setLibrarianProtocol(lp);

        EmbededSourceProtocol srcp = new EmbededSourceProtocol(client, 3);
        MySourceDaemon sourceDaemon = new MySourceDaemon();
        srcp.addListener(sourceDaemon);
        client.setSourceProtocol(srcp);

        EmbededDisplayDriverProtocol ddp = new EmbededDisplayDriverProtocol(client, 16);
        // The inherited displayDriver field and myDisplayDriver name the same board-0 handler.
        displayDriver = myDisplayDriver = new MyDisplayDriver(0);
        ddp.addListener(displayDriver);
        client.setDisplayDriverProtocol(ddp, 0);

        MyScheduler scheduler = new MyScheduler(0);
        // The scheduler handler is handed to the protocol's constructor rather than added as a
        // listener.
        EmbededSchedulerProtocol sp = new EmbededSchedulerProtocol(client, 32, scheduler);
        client.setSchedulerProtocol(sp, 0);

        EmbededLibrarianProtocol snlp = new EmbededLibrarianProtocol(client, 5);
        solarnetLibrarianProtocol = new SolarNetLibrarian();
        snlp.addListener(solarnetLibrarianProtocol);
        client.setSolarNetLibrarianProtocol(snlp);

        ArrowBoardProtocol abp = new ArrowBoardProtocol(client);
        client.setArrowBoardProtocol(abp);
        abp.addListener(new MyArrowBoardHandler());
    }

    
    /**
     * Handles the one-message login exchange: it reads a MsgLogin as JSON through readLongUTF and
     * answers with one JSON MsgLoginResponse. An unknown organization or a failed authenticate
     * produces success=false with an explanation and returns false. Success stores organization
     * and account before returning true. A socket timeout closes the connection, an SSLException
     * returns quietly, and any other exception is reported to the client as "Internal Error"
     * followed by the exception text.
     */
    private boolean doLogin(InputStream in, OutputStream out) {
        MsgLoginResponse r = new MsgLoginResponse();

        // If there is any problem talking to this person, abort the effort to
        // log in
        try {
            // The 30 000 ms read timeout bounds how long a silent peer can hold this thread during
            // login. It is cleared only after a successful answer, so the session traffic that
            // follows is not bound by it.
            connection.setSoTimeout(30000);
            String s = FileUtils.readLongUTF(in);
            MsgLogin login = gson.fromJson(s, MsgLogin.class);
            
            // Looked up by name. The reply quotes the name back, so for "North" the explanation
            // reads: No such organization as "North".
            Organization org = SolarNetServer.getOrganizationByName(login.organization);
            if (org == null) {
                r.success = false;
                r.explanation = "No such organization as \"" + login.organization + "\"";
                FileUtils.writeLongUTF(out, gson.toJson(r));
                out.flush();
                return false;
            }
            
            // authenticate returns null for a wrong username or a wrong password. Both cases get
            // the same explanation, so the reply does not say which part failed.
            UserAccount acct = org.authenticate(login.username, login.password);

            if (acct == null) {
                r.success = false;
                r.explanation = "Bad username or password";
                FileUtils.writeLongUTF(out, gson.toJson(r));
                out.flush();
                return false;
            } else {
                // organization and account are set here, before run() calls setUpSecureProtocol,
                // so every channel handler starts with both fields non-null.
                organization = org;
                account = acct;
                r.success = true;
                // The response also carries the account message, the organization id as a string
                // and the highest protocol version from SecureProtocol. The client learns all of
                // these before any channel traffic.
                r.account = acct.getAccountMessage();
                r.enterprise = org.enterprise;
                r.organizationID = org.id.toString();
                r.protocolVersion = SecureProtocol.getMaxProtocolVersion();
                FileUtils.writeLongUTF(out, gson.toJson(r));
                out.flush();
            }
            
            connection.clearSoTimeout();
        } catch (SSLException e) {
            // SSL failures are deliberately not reported.
            return false;
        } catch (SocketTimeoutException ex) {
            Log.warn(LOG_ID, "Failed to authenticate %s", connection.getHostName());
            connection.close();
            return false;
        } catch (Exception ex) {
            // The failure reply is best-effort. If writing it throws too, the stack trace is
            // printed and the login still fails.
            try {
                r.success = false;
                r.explanation = "Internal Error: " + ex;
                FileUtils.writeLongUTF(out, gson.toJson(r));
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }
    
    
    /**
     * Moves the session to newAccount and its organization. The organization listener is moved
     * only when no unit is selected, matching initCarrierConnection, which registers on the
     * organization only when there is no start unit. The librarian is taken off the old account
     * library; the new account library gets it when the client next asks for a library list.
     */
    public void setAccount(UserAccount newAccount) {
        
        Organization new_org = newAccount.organization;
        
        if(unit==null) {
            // We are theoretically set up as a unit listener for our organizatin.  
            // Remove ourselves as a listener from the old organization, and 
            // add ourselves to the new one.
            organization.removeListener(this);
            new_org.addListener(this);
        }
        
        // Remove the solarnetLibrarianProtocol from the old account library.
        if(account!=null)
            account.library.removeListener(solarnetLibrarianProtocol);
        
        organization = new_org;
        account = newAccount;
    }
    
    
    
    
    /**
     * Handles channel-4 requests. Many handlers check an account flag first and refuse through
     * sendNoPermissionResponse. Answers go out either as a typed message through
     * sendSolarnetControlMessage or as a MsgResponse through sendResponse.
     */
    class MySolarNetControlChannel extends SolarNetControlPacketHandler {
        /**
         * Replies with the selected unit's status. With no unit selected it only logs, and the
         * client gets no reply.
         */
        @Override
        public void unitStatus(MsgUnitStatus msg) {
            if(unit!=null) {
                try {
                    client.solarnetControlProtocol.sendMessage(unit.getUnitStatus());
                } catch(Exception|Error ex){Log.error(LOG_ID, loggingTag+": ", ex);};
            } else {
                Log.error(LOG_ID, "%s attempt to request the unit status of a null unit!",loggingTag);
            }
        };


        @Override
        public void authenticate(MsgAuthenticate msg) {
            // reAuthenticate returns an empty string on success and an explanation otherwise, and
            // that string becomes the response reason. The account message is read after the call,
            // so it reflects whichever account is current by then.
            String r = clientCarrierConnection.reAuthenticate(msg.organization, msg.username, msg.password);
            sendResponse("".equals(r),r,account.getAccountMessage());
        }

        /**
         * Requires canConfigureUnit. msg.window is a span in milliseconds back from now, so 3 600
         * 000 covers the last hour of this organization's entries, narrowed by the account found
         * for msg.username and by msg.tag. Each entry has its organization cleared and its account
         * id copied into accountID as a string. response.accounts maps those ids to usernames so
         * the client can label entries.
         */
        @Override
        public void getLogs(MsgGetLogs msg) {
            Log.info(LOG_ID, account.username+" requested the logs with the packet "+msg);
            if (!account.canConfigureUnit) {
                sendNoPermissionResponse();
                return;
            }

            MsgLogs response = new MsgLogs();
            
            response.log = new ArrayList<>(SolarNetLog.queryLogs(organization, organization.findUserByUsername(msg.username), null, msg.tag, System.currentTimeMillis()-msg.window, -1L));
            response.accounts = new HashMap<>();
            
            for(LogEntry entry : response.log) {
                entry.organization = null;
                entry.accountID = entry.account!=null?entry.account.toString():null;

                if (!response.accounts.containsKey(entry.account) && entry.account!=null) {
                    UserAccount acct = organization.findUserById(entry.account);
                    if (acct != null) {
                        response.accounts.put(entry.account.toString(), acct.username);
                    }
                }
            }
            
            sendSolarnetControlMessage(response);
            Log.info(LOG_ID, "        sent "+account.username+" a MsgLogs packet in response with "+response.log.size()+" log entries.");
        }
        /**
         * Requires canCreateOrganizations. A non-empty msg.id updates that organization. Otherwise
         * a new one is created, unless an organization with exactly the same name already exists.
         * A MsgResponse with the id or an explanation is sent first, and the refreshed
         * organization list follows from the I/O pool.
         */
        @Override
        public void createOrganization(MsgCreateOrganization msg) {
            if (!account.canCreateOrganizations) {
                Log.info(LOG_ID, "%s.%s tried to modify an organization but lacks authority to do it.", organization.name, account.username);
                sendNoPermissionResponse();
                return;
            }
            
            if(msg.id!=null && !"".equals(msg.id)) {
                SolarNetLog.log(organization, account, messageBoard,"solarnet","Modified organization "+SolarNetServer.organizations.get(msg.id)+" to "+msg.name+", "+msg.comment+", "+(msg.enabled?"enabled":"disabled")+", "+(msg.enterprise?"enterprise":"basic"));
                Organization org = SolarNetServer.organizations.get(msg.id);
                Log.info(LOG_ID, "Updating organization %s from %s to %s", msg.id, org.name,msg.name);
                if(org.update(msg)) {
                    sendResponse(true, org.id.toString());
                }
                else {
                    sendResponse(false, "Unable to modify organization to \""+msg.name+"\"");
                }
            }
            else {
                Log.info(LOG_ID, "%s Creating organization %s", account.username, msg.name);
                SolarNetLog.log(organization, account, messageBoard,"solarnet","Created organization "+msg.name+", "+msg.comment);
                // Linear scan with case-sensitive equals, so "north" and "North" count as
                // different names.
                for(Organization org: SolarNetServer.organizations.values()) {
                    if(org.name.equals(msg.name)) {
                        sendResponse(false, "An organization with the name \""+msg.name+"\" already exists.");
                        return;
                    }
                }

                String id = SolarNetServer.createOrganization(msg).id.toString();
                sendResponse(true, id);
            }

            // Reached after an update, whether or not it succeeded, and after a creation. The
            // duplicate-name return skips it.
            sendOrganizationList(null);
        }

        /**
         * Allowed for account creators and for users editing their own account, as judged by
         * isSameAccount. Only organization creators may target another organization through
         * msg.organization. A non-empty msg.id marks an edit, where the username may already exist
         * only on that same account. A new account is refused if the username exists at all.
         */
        @Override
        public void createAccount(MsgCreateAccount msg) {
            if (!account.canCreateAccounts && !account.isSameAccount(msg)) {
                sendNoPermissionResponse();
                return;
            }
            
            Organization org = organization;
            
            if( msg.organization!=null && account.canCreateOrganizations ) {
                org = SolarNetServer.organizations.get(msg.organization);
            }
            
            // Example: editing account X to the username "ann" passes when "ann" belongs to X or
            // to nobody, and fails when "ann" belongs to account Y.
            if(msg.id!=null && !"".equals(msg.id)) {
                UserAccount acct = org.findUserByUsername(msg.username);
                if( acct != null && !acct.id.toString().equals(msg.id) ) {
                    sendResponse(false, "The account name already exists.");
                    return;
                }
            }
            else if( org.findUserByUsername(msg.username) != null ) {
                sendResponse(false, "The account name already exists.");
                return;
            }

            Log.info(LOG_ID, "creating account %s in organization %s", msg.username,org.name);
            if(msg.id!=null && !"".equals(msg.id))
                SolarNetLog.log(organization, account, messageBoard,"admin","Modified user account %s: %s, %s, permissions: %s", org.findUserById(msg.id).username, msg.username, msg.email, msg.getHumanReadablePermissions());
            else
                SolarNetLog.log(organization, account, messageBoard,"admin","Created a user account: %s, %s, permissions: %s", msg.username, msg.email, msg.getHumanReadablePermissions());
            
            // Make sure new accounts get no permissions the creating account lacks.
            msg.canCreateMessages &= account.canCreateMessages;
            // Each &= can only clear a flag: true & false gives false, and false & true stays
            // false. This cut applies to edits as well as creations.
            msg.canScheduleMessages &= account.canScheduleMessages;
            msg.canConfigureUnit &= account.canConfigureUnit;
            msg.canCreateAccounts &= account.canCreateAccounts;
            msg.canCreateOrganizations &= account.canCreateOrganizations;
            msg.isSuperUser &= account.isSuperUser;
            
            // The id returned by org.addUser is sent back as the response reason.
            String id = org.addUser(msg);
            
            sendResponse(true, id);
        }

        /**
         * Creates a unit when msg.id is null and modifies it otherwise. First the message is
         * narrowed to what the account may change: connection fields, organization placement,
         * reassignment and solarcommID are cleared or restored according to the account's flags
         * before Asset.createOrModify sees it. On success, global notifications are applied and
         * the unit's Mongo id is sent back. When createOrModify returns null, the reason sent is
         * "[unknown]".
         */
        @Override
        public void createUnit (MsgCreateUnit msg)
        {
            Log.info("CLIENT_CONNECTION", "%s.%s: createUnit(%s)", organization.name, account.username, msg);

            // Check if account has permissions to configure units.
            if (!ClientConnection.this.account.canConfigureUnit)
            {
                Log.info("CLIENT_CONNECTION", "createUnit: %s.%s does not have permissions to configure units.", account.organization.name, account.username);
                sendNoPermissionResponse();
                return;
            }
            // Users who cannot manage organizations may only modify units in their own organization that they are permitted to access.
            if (!ClientConnection.this.account.canCreateOrganizations && msg.id != null && (organization.getAsset(msg.id) == null || !isUnitPermitted(msg.id)))
            {
                Log.info("CLIENT_CONNECTION", "createUnit: %s.%s does not have permission to modify unit %s.", organization.name, account.username, msg.id);
                sendNoPermissionResponse();
                return;
            }
            // The mismatch is only logged. The branch below clears msg.organization for every
            // account without organization rights, so the unit cannot land elsewhere anyway.
            if (!ClientConnection.this.account.canCreateOrganizations && msg.organization != null && !"".equals(msg.organization) && !msg.organization.equals(organization.id.toString()) && !msg.organization.equals(organization.name))
            {
                Log.info("CLIENT_CONNECTION", "createUnit: non-sysadmin is trying to place the unit into somebody else's organization! (%s.%s -> %s)", ClientConnection.this.account.organization.name, ClientConnection.this.account.username, msg.organization);
            }

            // Organization creators keep a reassignment only when its id is a known organization
            // key. An unknown id is dropped, and the edit goes ahead without reassigning.
            if (ClientConnection.this.account.canCreateOrganizations)
            {
                if (msg.reassignOrganization != null)
                {
                    if (!SolarNetServer.organizations.containsKey(msg.reassignOrganization))
                    {
                        Log.error("CLIENT_CONNECTION", "Invalid reassign organization ID: %s", msg.reassignOrganization);
                        // bad object id
                        msg.reassignOrganization = null;
                    }
                }
            }
            else
            {
                // do not allow users without create organization permissions to reassign units.
                msg.reassignOrganization = null;
                // don't even let the organization be set.
                msg.organization = null;
            }

            // For non-superusers, connection fields are dropped for existing units where
            // isSolarCommDevice() holds, and for new units that carry a solarTrakSerialNumber. Any
            // other address must match one of the accepted shapes and, unless it starts with
            // "vpn:", must fail SolartechCommunicator.isSolarNetVPN; otherwise the whole edit is
            // refused.
            if (ClientConnection.this.account.isSuperUser == false)
            {
                // if was this asset, and it is solarcomm asset, don't you dare touch this field!
                if (msg.id != null)
                {
                    Asset a = SolarNetServer.units.get(msg.id);
                    if (a != null)
                    {
                        if (a.isSolarCommDevice())
                        {
                            msg.connectionType = null;
                            msg.connectionAddress = null;
                        }
                    }
                }
                else if (msg.solarTrakSerialNumber != null && !"".equals(msg.solarTrakSerialNumber))
                {
                    msg.connectionType = null;
                    msg.connectionAddress = null;
                }

                if (msg.connectionAddress != null)
                {
                    // Make sure that this isn't an IP address for the SolarNet VPN.
                    // If it is, complain loudly and don't change anything.
                    // Complaining is critical to this being a security measure.  This message is any easy red flag to see in the logs if somebody is trying to control their boards this way.
                    try
                    {
                        // Only the listed address shapes pass: dotted IPv4 with optional port,
                        // full or "::"-compressed IPv6, each with an optional "vpn:" prefix, or a
                        // single-label seltanex.com host with optional port. Anything else
                        // is refused with a no-permission response and the unit is left unchanged.
                        if (msg.connectionAddress.matches("^(vpn:)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || // matches dotted numbers, indiciating an IPv4 address.
                            msg.connectionAddress.matches("^(vpn:)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}") || // matches dotted numbers, with a port specified.
                            msg.connectionAddress.matches("^(vpn:)?([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}") ||  // matches a hex number followed by seven occurances of colon/hex number pairs, indiciating an IPv6 address
                            msg.connectionAddress.matches("^(vpn:)?([0-9a-fA-F]{1,4}:){1,6}:([0-9a-fA-F]{1,4}){1,6}") || // matches a case where the IPv6 address has leading colon/hex number pairs followed by two colons followed by trailing colon/hex number pairs. because it was difficult to make the case where ONLY a leading "::" was permitted.
                            msg.connectionAddress.matches("^[^\\.]+.solartechnology.com(:\\d{1,5})?$")// matches a seltanex.com hostname, with or without a port.
                           )
                        {
                            // It looks like a valid IP address, no problemo.
                        }
                        else
                        {
                            Log.info("CLIENT_CONNECTION", "Rejecting unit edit because " + msg.connectionAddress + " is not a valid IP address.");
                            sendNoPermissionResponse();
                            return;
                        }

                        // Addresses prefixed with "vpn:" skip this test. All others are checked
                        // with isSolarNetVPN even after passing the shape test.
                        if (!msg.connectionAddress.startsWith("vpn:"))
                        {
                            if (SolartechCommunicator.isSolarNetVPN(msg.connectionAddress))
                            {
                                Log.info("CLIENT_CONNECTION", "Rejecting unit edit because it is for a 10.x.x.x network address.");
                                sendNoPermissionResponse();
                                return;
                            }
                        }

                    }
                    catch (Exception ex)
                    {
                        Log.error("CLIENT_CONNECTION", ex);
                    }
                }
            }
            else
            {
                // For a super user other than root, don't let an existing SolarComm ID be cleared from a board.
                if (msg.id != null && !"root".equals(account.username))
                {
                    Asset a = SolarNetServer.units.get(msg.id);
                    if (a != null)
                    {
                        String id = a.getSolarCommID();
                        if (id != null && !"".equals(id) && (msg.solarcommID == null || "".equals(msg.solarcommID)))
                        {
                            Log.info("CLIENT_CONNECTION", "preventing SolarCommID (%s) from being cleared from unit %s.", id, a.getLoggingID());
                            msg.solarcommID = id;
                        }
                    }
                }
            }

            // Placement defaults to this session's organization. msg.organization survives to this
            // point only for organization creators, and only a known key replaces the default. The
            // chosen id is then written back into msg.organization, so createOrModify always
            // receives a concrete organization id.
            Organization org = organization;
            // Look up the Organization that we're going to place this asset into.
            if (msg.organization != null)
            {
                if (SolarNetServer.organizations.containsKey(msg.organization))
                {
                    synchronized (SolarNetServer.organizations)
                    {
                        org = SolarNetServer.organizations.get(msg.organization);
                    }
                }
            }

            // make sure that a blank/cleared organization ends up back in the soup.

            msg.organization = org.id.toString();

            // ...then, we merrily create (or modify) a unit.
            if (msg.active)
            {
                if (msg.id == null)
                {
                    SolarNetLog.log(organization, account, unit, "config", "Created Unit %s (%s), %s", msg.name, msg.description, msg.connectionAddress);
                }
                else
                {
                    SolarNetLog.log(organization, account, unit,"config", "Modified Unit %s to %s (%s), %s", org.messageBoards.get(msg.id), msg.name, msg.description, msg.connectionAddress);
                }
            }
            else
            {
                SolarNetLog.log(organization, account, unit,"config", "Deactivated unit %s", msg.name);
                Log.info("CLIENT_CONNECTION", "deactivating unit %s", msg.name);
            }
            // A reassignment counts only when it names an existing organization that differs from
            // the unit's current one. That flag later decides how global notifications are
            // redistributed.
            boolean organization_reassignment = false;
            if (msg.id != null && msg.reassignOrganization != null && !"".equals(msg.reassignOrganization) && SolarNetServer.organizations.get(msg.reassignOrganization) != null)
            {
                Asset u = SolarNetServer.units.get(msg.id);
                if (!msg.reassignOrganization.equals(u.organization.id.toString()))
                {
                    Log.info("CLIENT_CONNECTION", "Reassigning unit %s (%s) from %s to %s", u.getName(), u.getMongoID(), u.organization.name, SolarNetServer.organizations.get(msg.reassignOrganization).name);

                    SolarNetLog.log(organization, account, u, "config" ,"Reassigning unit %s (%s) to %s", u.getName(), u.getMongoID(), SolarNetServer.organizations.get(msg.reassignOrganization).name);

                    organization_reassignment = true;
                }
            }

            // Whether this is a creation is read from msg.id before createOrModify runs.
            boolean creation = msg.id == null;

            Asset a = Asset.createOrModify(msg);

            if (a == null)
            {
                Log.error("CLIENT_CONNECTION", "Unable to create or modify: " + msg);
                sendResponse(false, "[unknown]");
            }
            else
            {


                // apply any existing global notifications for this new unit.
                try
                {
                    // The asset's organization may be null at this point.
                    ArrayList<Asset> list = new ArrayList<Asset>();
                    list.add(a);

                    // A new unit gets the global notifications of every account in its own
                    // organization and of every account in a second organization that
                    // SolarNetServer supplies. The list holds just this unit, so no other unit is
                    // touched.
                    if (creation)
                    {
                        for (UserAccount acct : a.organization.getUserAccounts())
                        {
                            acct.applyGlobalNotifications(list);
                        }
                        for (UserAccount acct : SolarNetServer.getSolarTechOrganization().getUserAccounts())
                        {
                            acct.applyGlobalNotifications(list);
                        }
                    }
                    else if (organization_reassignment)
                    {
                        // After a reassignment, each account of the new organization applies its
                        // notifications in its own try, so one failing account does not stop the
                        // rest.
                        for (UserAccount acct : a.organization.getUserAccounts())
                        {
                            try
                            {
                                acct.applyGlobalNotifications(list);
                            }
                            catch (Exception | Error ex)
                            {
                                warn(ex);
                            }

                        }

                        // if the unit's organization is changed, purge ALL it's global notifications. Some of these may not belong to this org.
                        a.reapGlobalNotifications();
                    }
                }
                catch (Exception | Error ex)
                {
                    Log.error("CLIENT_CONNECTION", ex);
                }

                // The reason field carries the unit's Mongo id, so a client that created a unit
                // learns its id.
                sendResponse(true, a.getMongoID());
            }
        }

        /**
         * Lists the units of this session's organization, or of the msg.organization key for
         * organization creators. Units outside a non-empty restriction list are skipped, and
         * connection details are redacted as the comments below describe. benchmarks holds four
         * nanoTime stamps: start, organization chosen, list built, and sent. A total over 100 000
         * 000 ns (100 ms) logs all four stamps, and any single asset over 100 ms is logged on its
         * own.
         */
        @Override
        public void getUnitList (MsgGetUnitList msg)
        {
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            Organization org = organization;

            if (msg.organization != null && ClientConnection.this.account.canCreateOrganizations)
            {
                org = SolarNetServer.organizations.get(msg.organization);
            }

            // If there is a restriction list, honor it. 

            ArrayList<String> restriction_list = account.permittedUnits;
            if (restriction_list.isEmpty())
            {
                // this user's got the run of the company place...
                restriction_list = null;
            }

            // now that we have the organization... then go as crazy as we like!
            MsgUnitList list = new MsgUnitList();
            list.organization = org.id.toString();

            benchmarks[1] = System.nanoTime();

            ArrayList<MsgCreateUnit> unit_list = new ArrayList<MsgCreateUnit>();
            for (Asset a : org.getUnitList())
            {
                long asset_start_time = System.nanoTime();

                String id = a.getMongoID();

                if (restriction_list != null)
                {
                    if (!restriction_list.contains(id))
                    {
                        // This user doesn't have permission to access this unit. Don't add it to the list.
                        continue;
                    }
                }

                MsgCreateUnit unit_description = a.getCreateMessage();
                unit_list.add(unit_description);

                if (!ClientConnection.this.account.canConfigureUnit)
                {
                    // If the user does not have configure-unit privileges,
                    // then we want to obscure any information that the user would not have privilege to see.
                    unit_description.connectionAddress = null;
                    unit_description.password = null;
                }
                else if (!ClientConnection.this.account.canCreateOrganizations && a.isSolarCommDevice())
                {
                    // If the user does have configure-unit privileges but not organization privileges,
                    // then we only want to obscure their access to the connection-address value. This
                    // means that they'll be able to check whether or not the unit has a connection address
                    // (in case of a broken unit), but not what that address might actually be.
                    unit_description.connectionAddress = "N/A";
                }

                long asset_stop_time = System.nanoTime();
                if (asset_stop_time - asset_start_time > 100_000_000) // 100 ms
                {
                    Log.info("CLIENT_CONNECTION", "%s.getUnitList: %s took %,dms (id==%s)", organization.name, a.getName(), (asset_stop_time - asset_start_time)/1_000_000, a.getMongoID());
                }
            }
            list.units = unit_list.toArray(new MsgCreateUnit[unit_list.size()]);

            benchmarks[2] = System.nanoTime();

            sendSolarnetControlMessage(list);

            benchmarks[3] = System.nanoTime();
            if (benchmarks[benchmarks.length-1] - benchmarks[0] > 100_000_000)
            { // 100 ms
                Log.info("CLIENT_CONNECTION", "%s.getUnitList:\n%s", organization.name, Utilities.formatBenchmarkTimings(benchmarks));
            }
        }

        /**
         * Only organization creators may call this. The incoming message is reused as the reply:
         * query is cleared, and assets lists the Mongo id and asset type id of every server unit
         * whose organization is null.
         */
        @Override
        public void unassignedUnits (MsgGetUnassignedUnits msg)
        {
            // Check if account has the ability to create organizations, which is a requirement for this function.
            if (!ClientConnection.this.account.canCreateOrganizations)
            {
                sendNoPermissionResponse();
                return;
            }

            ArrayList<MsgGetUnassignedUnits.Info> unassigned = new ArrayList<MsgGetUnassignedUnits.Info>();

            msg.query = false;

            for (Asset a : SolarNetServer.units.values())
            {
                if (a.organization == null)
                {
                    MsgGetUnassignedUnits.Info i = new MsgGetUnassignedUnits.Info();
                    i.serial = a.getMongoID();
                    i.assetType = a.getAssetTypeID();
                    unassigned.add(i);
                }
            }

            msg.assets = unassigned.toArray(new MsgGetUnassignedUnits.Info[unassigned.size()]);
            sendSolarnetControlMessage(msg);
        }

        /**
         * Requires canCreateAccounts. Organization creators may name another organization, found
         * here through getOrganizationByName. The user list is sent first and then a success
         * MsgResponse, so a client waiting for the response already has the list.
         */
        @Override
        public void getUserList (MsgGetUserList msg)
        {
            long[] benchmarks = new long[4];
            benchmarks[0] = System.nanoTime();

            if (!ClientConnection.this.account.canCreateAccounts)
            {
                sendNoPermissionResponse();
                return;
            }

            Organization org = organization;

            if (msg.organization != null && ClientConnection.this.account.canCreateOrganizations)
            {
                org = SolarNetServer.getOrganizationByName(msg.organization);
            }

            if (org == null)
            {
                sendResponse(false, "No such organization.");
                return;
            }

            MsgUserList list = new MsgUserList();

            list.organization = org.id.toString();

            benchmarks[1] = System.nanoTime();

            ArrayList<MsgUserAccount> l = new ArrayList<>();

            for (UserAccount acct : org.getUserAccounts())
            {
                l.add(acct.getAccountMessage());
            }

            list.users = l.toArray(MsgUserAccount.NULL_ARRAY);

            benchmarks[2] = System.nanoTime();

            sendSolarnetControlMessage(list);

            sendResponse(true, "sent the user list for " + org.name);

            benchmarks[3] = System.nanoTime();
            if (benchmarks[benchmarks.length-1] - benchmarks[0] > 100_000_000)
            { // 100 ms
                Log.info("CLIENT_CONNECTION", "%s.getUserList:\n%s", organization.name, Utilities.formatBenchmarkTimings(benchmarks));
            }
        }

        @Override
        public void deleteUser (MsgDeleteUserAccount msg)
        {
        }

        /**
         * Deletion is always refused with an explanation. Thread.dumpStack prints the calling
         * stack to standard error.
         */
        @Override
        public void deleteUnit (MsgDeleteUnit unit)
        {
            sendResponse(false, "Deleting is not supported. Please mark the unit deleted instead.");
            Thread.dumpStack();
        }

        /**
         * Only units of the current organization can be selected, and a non-empty permittedUnits
         * list must also contain the id. Success is answered by the outer setCurrentUnit with an
         * empty success response; failure is answered here with an explanation.
         */
        @Override
        public void setCurrentUnit (MsgSetCurrentUnit msg)
        {
            // Check if this user is really able to access this unit.
            Asset u = organization.getAsset(msg.unitID);
            if (u != null)
            {
                if (!ClientConnection.this.account.permittedUnits.isEmpty())
                {
                    // There is a permitted units restriction in place for this user.
                    // Restrict this connection to only the units in the list.
                    if (!ClientConnection.this.account.permittedUnits.contains(msg.unitID))
                    {
                        Log.warn("CLIENT_CONNECTION", "User %s attempted to access unit %s for which he does not have permission. (permitted units: %s)", account.fullname, msg.unitID, account.permittedUnits);
                        sendResponse(false, "You do not have permission to connect to this unit.");
                        return;
                    }
                }

                ClientConnection.this.setCurrentUnit(u, true);
            }
            else
            {
                Log.warn("CLIENT_CONNECTION", "Attempt to connect to non-existant unit: %s", msg.unitID);
                sendResponse(false, "No such unit exists.");
            }
        }

        /**
         * Requires canCreateOrganizations and an organization key in msg.organization. The
         * librarian is detached from the old organization's library and from the account library,
         * and the organization listener is moved. Because account stays the same,
         * SolarNetLibrarian afterwards uses the new organization's library whenever it differs
         * from account.organization.
         */
        @Override
        public void setCurrentOrganization (MsgSetCurrentOrganization msg)
        {
            if (!ClientConnection.this.account.canCreateOrganizations)
            {
                sendNoPermissionResponse();
                return;
            }

            Organization org = SolarNetServer.organizations.get(msg.organization);
            if (org == null)
            {
                sendResponse(false, "No such organization as " + msg.organization + ".");
            }
            else
            {
                if (organization != null)
                {
                    organization.library.removeListener(solarnetLibrarianProtocol);
                    organization.removeListener(ClientConnection.this);
                }
                account.library.removeListener(solarnetLibrarianProtocol);
                organization = org;
                // Only carrier sessions have a carrier to update; socket sessions skip this.
                if (clientCarrierConnection != null)
                {
                    clientCarrierConnection.setOrganization(org);
                }
                organization.addListener(ClientConnection.this);
                Log.info("CLIENT_CONNECTION", "Switched organizations to %s", organization.name);
                sendResponse(true, "changed organization to " + organization.name);
            }
        }

        /**
         * Requires canCreateOrganizations. The connection records itself in
         * organizationsListeners, then the list is built on the I/O pool. The success response is
         * passed as the callback, so it goes out only after the list itself.
         */
        @Override
        public void getOrganizationList (MsgGetOrganizationList msg)
        {
            if (!ClientConnection.this.account.canCreateOrganizations)
            {
                sendNoPermissionResponse();
                return;
            }

            synchronized (organizationsListeners)
            {
                organizationsListeners.put(ClientConnection.this, "");
            }

            sendOrganizationList(()->{sendResponse(true, "Sent the organization list");});

        }

        @Override
        public void getNotifications(MsgGetNotifications msg)
        {
            sendNotifications();
        }

        /**
         * Builds one group per unit in the current organization. Each group holds only the
         * conditions whose userAccountId equals this account's id, so a group may be empty. A
         * final group with the unit id "" holds the account's global notifications. The whole set
         * is sent every time.
         */
        private void sendNotifications()
        {
            // we need to look for all notifications that have been set for this
            // user account and send them to the client.
            ObjectId acct_id = account.id;

            MsgSetNotifications response = new MsgSetNotifications();

            for (Asset u : organization.getUnitList())
            {
                MsgSetNotifications.NotificationGroup g = new MsgSetNotifications.NotificationGroup();
                g.addUnit(u.getMongoID());

                for (NotificationCondition n : u.getNotificationConditions())
                {
                    if (acct_id.equals(n.userAccountId))
                    {
                        g.add(n.getNotification());
                    }
                }

                response.addNotifications(g);

            }

            MsgSetNotifications.NotificationGroup gn = new MsgSetNotifications.NotificationGroup();
            gn.addUnit("");

            for (NotificationCondition n : account.globalNotifications)
            {
                gn.add(n.getNotification());
            }

            response.addNotifications(gn);

            // force the data to finish loading before sending.
            response.finalize();

            sendSolarnetControlMessage(response);
        }

        /**
         * An empty restriction list permits every unit. With ["u1"], "u1" is permitted and "u2" is
         * not; with [], both are permitted.
         */
        private final boolean isUnitPermitted (String unitID)
        {
            return account.permittedUnits.isEmpty() || account.permittedUnits.contains(unitID);
        }

		/**
		 * Applies each group in order. A group with unit ids adds conditions to each permitted
		 * unit and removes conditions from each listed unit. A group without unit ids edits the
		 * account's global list: a condition is added only if contains finds no equal one and
		 * removed only if found. The account is saved only after a real change, and
		 * applyGlobalNotifications runs only if something changed. The collaborator is told about
		 * every group, and the complete notification set is sent back at the end.
		 */
		@Override
		public void setNotifications(MsgSetNotifications msg) {

			Log.info("CLIENT_CONNECTION", "ClientConnection.setNotifications: account == %s", account.username);
			Log.info("CLIENT_CONNECTION", "    message:%s\n", msg);
			SolarNetLog.log(organization, account, messageBoard, "solarnet", "Changed notifications");

			for(MsgSetNotifications.NotificationGroup group : msg.notifications) {
				
				// If the group's unit ID list is null or has no entries,
				// work on the global notifications list instead of
				// per unit notifications.

				if(group.unitIDs != null && group.unitIDs.length > 0) {

					// First, we get the specified notification for every unit by ID.

					for(String unitID : group.unitIDs) {
						Asset a = organization.getAsset(unitID);

						if(group.addNotifications != null) {
						    if (isUnitPermitted(unitID)) {
								Log.info("CLIENT_CONNECTION", "Adding per unit notifications %s to %s", Arrays.toString(group.addNotifications), a.getLoggingID());

								for(MsgSetNotifications.NotificationGroup.Notification n : group.addNotifications) {
									a.addNotification(NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, false, ""));
								}
						    } else {
						        Log.info("CLIENT_CONNECTION", "%s requested notification for not-permitted unit.", ClientConnection.this.account.username);
						    }
						}

						if(group.removeNotifications != null) {
							Log.info("CLIENT_CONNECTION", "Removing per unit notifications %s to %s", Arrays.toString(group.removeNotifications), a.getLoggingID());

							for(MsgSetNotifications.NotificationGroup.Notification n : group.removeNotifications) {
								a.removeNotification(NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, false, ""));
							}
						}
					}
				} else {

					// Do the same for the global notifications.

					boolean notificationsChanged = false;

					if(group.addNotifications != null) {
						Log.info("CLIENT_CONNECTION", "Adding global notifications %s", Arrays.toString(group.addNotifications));
						boolean addedNotification = false;

						for(MsgSetNotifications.NotificationGroup.Notification n : group.addNotifications) {
						    // Global conditions are created with the boolean argument true,
						    // per-unit ones with false. The same call builds the condition that
						    // contains compares, so duplicates are judged by the list's equality
						    // test on conditions.
						    NotificationCondition condition = NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, true, "");
                            if(!account.globalNotifications.contains(condition)) {
                                addedNotification = account.globalNotifications
                                        .add(condition);
                            } else {
                                Log.info("CLIENT_CONNECTION",
                                        "\tSkipping %s, global notification already exists",
                                        n.condition);
                            }
						}

						if(addedNotification) {

							// Only save if a notification was
							// actually added.  
							
							account.save();
						}

						// Example: if every added condition already existed, addedNotification
						// stays false. If one removal then succeeds, notificationsChanged becomes
						// false | true = true, and applyGlobalNotifications runs once for the
						// group.
						notificationsChanged = addedNotification;
					}

					if(group.removeNotifications != null) {
						Log.info("CLIENT_CONNECTION", "Removing global notifications %s", Arrays.toString(group.removeNotifications));
						boolean removedNotification = false;

						for(MsgSetNotifications.NotificationGroup.Notification n : group.removeNotifications) {
						    NotificationCondition condition = NotificationCondition.getCondition(account, n.condition, n.intParameters, n.doubleParameters, n.stringParameters, true, "");
                            if(account.globalNotifications
                                    .contains(condition)) {
                                removedNotification = account.globalNotifications.remove(condition);
                            }
						}

						if(removedNotification) {
							account.save();
						}

						notificationsChanged |= removedNotification;
					}

					if(notificationsChanged) {
						account.applyGlobalNotifications();
					}
				}

				// Called for global groups too, with their null or empty unitIDs.
				SolarNetServer.solarnetCollaborator.changedNotifications(group.unitIDs);
			}

			sendNotifications();

		}

        /**
         * Requires canCreateAccounts, and organization creators may name another organization by
         * name. An account that can itself create accounts cannot be given a non-empty list, while
         * an empty list lifts any restriction. The new list is saved and the collaborator
         * informed, and failures are only logged.
         */
        @Override
        public void setUnitRestrictionList(MsgSetUnitRestrictionList msg) {
            if (!account.canCreateAccounts) {
                sendNoPermissionResponse();
                return;
            }
            Organization org = organization;
            if (msg.organization != null && account.canCreateOrganizations) {
                org = SolarNetServer.getOrganizationByName(msg.organization);
            }
            if (org == null) {
                sendResponse(false, "No such organization as "+msg.organization+".");
                return;
            }
            UserAccount acct = org.findUserById(msg.accountID);
            if (acct == null) {
                sendResponse(false, "No such user account exists.");
                return;
            }
            if (acct.canCreateAccounts && msg.list != null && msg.list.length > 0) {
                sendResponse(false, "You may not restrict administrative users to certain units.");
                return;
            }
            try {
                acct.permittedUnits = new ArrayList<String>(Arrays.asList(msg.list));
                acct.save();
                SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(org, acct);
            } catch (Exception ex) {
                warn(ex);
            }
        }

        /**
         * Asks the selected message board to reconnect now. Without a unit, or when the unit is
         * not a message board, it only logs.
         */
        @Override
        public void reconnect(MsgRequestReconnect msg) {
            // Ask the message board of this connection's unit to reconnect immediately.
            if (unit == null) {
                Log.info("CLIENT_CONNECTION", "A reconnect request by %s.%s but the unit is null!", organization.name, account.username);
                return;
            }
            SolarNetLog.log(organization, account, unit, "config", "Requested immediate reconnection of unit "+unit.getName());
            if (messageBoard == null) {
                Log.error("CLIENT_CONNECTION", "Request for immediate reconnection of %s but messageBoard is null!", unit.getLoggingID());
                return;
            }
            messageBoard.immediateReconnectRequested(null);
        }

		/**
		 * The work runs on the I/O pool. A query with availableFontFamilies sends the library
		 * description with the font family list and then echoes msg with the same data, so the
		 * client gets two messages. Other queries send only the description. A non-query change is
		 * applied only for account creators and passed to the collaborator; otherwise only the
		 * attempt is logged.
		 */
		@Override
		public void libraryDescription(MsgLibraryDescription msg) {
			SolarNetServer.ioThreadPool.execute(() -> {

				if(msg.query) {

					if(msg.availableFontFamilies) {
						describeLibrarySignPanelToClient(Fonts.FONT_FAMILIES, account.library.fontFamily);
						msg.fontFamilies = Fonts.FONT_FAMILIES;
						msg.fontFamily = account.library.fontFamily;

						try {
							client.solarnetControlProtocol.sendMessage(msg);
						} catch(IOException ex) {
							warn(ex);
						}

						return;
					}
					else {
						describeLibrarySignPanelToClient(null, null);
					}
				} else {

					// Record the display changes the client made to the library, then let
					// the collaborator in use by this server pass the change on.

					if(account.canCreateAccounts) {
						account.library.setDisplayParameters(msg.width, msg.height, msg.fontFamily);

						SolarNetServer.solarnetCollaborator.changedLibrary(organization, account.library.id);
						SolarNetLog.log(organization, account, "library", "Changed library font to %s", msg.fontFamily);
					} else {
						SolarNetLog.log(organization, account, "library", "Attempted without permission to change library display parameters to (%s, %s, %s)", msg.width, msg.height, msg.fonts);
					}
				}
			});
		}

		/**
		 * Runs on the I/O pool. A request looks the font up by its MD5 in the server font archive
		 * and answers by reusing msg with request=false and the font attached. An unknown MD5 is
		 * only logged. Non-request messages are turned away with a log entry.
		 */
		@Override
		public void font(MsgFont msg) {
			SolarNetServer.ioThreadPool.execute(() -> {

				if(msg.request) {
					try {
						DisplayFont font = SolarNetServer.fontArchive.getFont(msg.md5);

						if(font != null) {
							msg.request = false;
							msg.font = font;
							client.solarnetControlProtocol.sendMessage(msg);
						} else {
							Log.warn("CLIENT_CONNECTION", "Client request non-existent font with MD5 " + Utilities.arrayToString(msg.md5));
						}
					} catch(Exception ex) {
						warn(ex);
					}
				} else {
					Log.error("CLIENT_CONNECTION", "The client sent us a non-request solarnet control channel font packet, which is not supported.");
				}
			});
		}
		
		@Override
		public void organizationSettings(MsgOrganizationSettings msg) {
			
			// Only organization administrators can get and set organization settings.
			
			if(!account.canCreateAccounts) {
				sendNoPermissionResponse();
				return;
			}
 
			if(msg.query) {
				try {
					client.solarnetControlProtocol.sendMessage(organization.getSettings());
				} catch(IOException ex) {
					warn(ex);
				}
			} else {
				
				// Apply the new settings to the organization, then send the
				// resulting settings back to the client.
				
				Log.info("CLIENT_CONNECTION", "%s.%s changing organization settings: %s", account.organization.name, account.username, msg);
				SolarNetLog.log(organization, account, "admin", "Changed organization settings. (%s)", msg);
			
				organization.setSettings(msg);
				
				// The settings sent back are read again with getSettings, so the client sees what
				// setSettings actually stored rather than what it sent.
				try {
					client.solarnetControlProtocol.sendMessage(organization.getSettings());
				} catch(IOException ex) {
					warn(ex);
				}
 			}
		}

		/**
		 * Looks the id up in SolarNetServer.units and calls debug() on the unit. Unknown ids are
		 * ignored, and nothing is sent back in either case.
		 */
		@Override
		public void debugUnit(MsgDebugUnit msg) {
			Asset a = SolarNetServer.units.get(msg.unitID);

			if(a != null) {
				a.debug();
			}
		}

		/**
		 * Toggles a message board's connectionless mode on the I/O pool. A board not yet
		 * connectionless is set up for msg.networkID; one already connectionless is torn down.
		 * Other asset types and unknown ids are ignored.
		 */
		@Override
		public void connectionlessProtocol(MsgConnectionlessProtocol msg) {
			SolarNetServer.ioThreadPool.execute(() -> {
				Asset a = SolarNetServer.units.get(msg.unitID);

                if (a != null && a instanceof MessageBoard) {
                    MessageBoard mb = (MessageBoard)a;
                    try {
                        if (!mb.getConnectionless()) {
                            mb.setUnitUpForConnectionlessProtocol(msg.networkID);
                        } else {
                            mb.tearDownUnitFromConnectionlessProtocol(msg.networkID);
                        }
                    } catch (Exception | Error ex) {
                        Log.error("CLIENT_CONNECTION", ex);
                    }
                }
            });
		}

		/**
		 * Only queries are answered. getPositionHistory(256) is called on the unit in the current
		 * organization. Each position's lockTime is set to the record's initialTime before
		 * formatting, so the strings carry that time.
		 */
		@Override
		public void positionHistory(MsgPositionHistory msg) {
			if(msg.query) {
				Log.info("CLIENT_CONNECTION", "Got a query for the unit position for " + msg.unitID);
				UnitPosition[] history = organization.getAsset(msg.unitID).getPositionHistory(256);

				String[] positions = new String[history.length];
				for(int i = 0; i < history.length; i++) {
					history[i].position.lockTime = history[i].initialTime;
					positions[i] = history[i].position.toInfoVariableFormat();
				}

				MsgPositionHistory response = new MsgPositionHistory();
				response.query = false;
				response.positions = positions;
				response.unitID = msg.unitID;

				try {
					client.solarnetControlProtocol.sendMessage(response);
				} catch(IOException ex) {
					warn(ex);
				}
			}
		}

		/**
		 * Searches the database for organization creators only, using the first field that is set,
		 * in the order ipAddress, factorySerialNumber, solarcommID. The text is compiled as a
		 * regular expression and matched against both MessageBoardInfo and ArrowBoardInfo records.
		 * Reads go to the primary, so recent writes are seen, and serial numbers and IDs are
		 * upper-cased first. Each hit costs one more query for its organization and becomes a line
		 * such as "<key> => Org.Unit (active)".
		 */
		@Override
		public void findUnit(MsgFindUnit msg) {
			if(!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Unauthorized access by %s inquiring about unit %s", account, msg);
				return;
			}

			if(msg.ipAddress != null) {
				Log.info("CLIENT_CONNECTION", "Query for units with IP address %s", msg.ipAddress);

				Pattern regexp = Pattern.compile(msg.ipAddress);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("address", regexp);

				query.useReadPreference(ReadPreference.primary());

				boolean found = false;

				ArrayList<String> results = new ArrayList<String>();

				for(MessageBoardInfo unit : query.fetch()) {
					found = true;

					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					q2.useReadPreference(ReadPreference.primary());

					Organization org = q2.get();

					results.add(unit.address + " => " + org.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
				}

				// results is assigned after the message-board pass and again after the arrow-board
				// pass. The second assignment, or the "No unit was found" text, is what the client
				// receives.
				if(found) {
					msg.results = results.toArray(new String[results.size()]);
				}

				Query<ArrowBoard.ArrowBoardInfo> arrowBoardInfoQuery;
				arrowBoardInfoQuery = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("address", regexp);

                arrowBoardInfoQuery.useReadPreference(ReadPreference.primary());
                
                for(ArrowBoard.ArrowBoardInfo unit : arrowBoardInfoQuery.fetch()) {
                    found = true;

                    Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
                            .filter("_id =", new ObjectId(unit.organizationID));
                    q2.useReadPreference(ReadPreference.primary());

                    Organization org = q2.get();

                    results.add(unit.address + " => " + org.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
                }

                if(found) {
                    msg.results = results.toArray(new String[results.size()]);
                } else {
                    msg.results = new String[] {String.format("No unit was found with the IP Address \"%s\"", msg.ipAddress)};
                }            
                
			} else if (msg.factorySerialNumber != null) { //Serial Search
				String id = msg.factorySerialNumber.toUpperCase();
				Log.info("CLIENT_CONNECTION", "Query for which organization %s is in", id);

				if(!account.canCreateOrganizations) {
					Log.info("CLIENT_CONNECTION", "Unauthorized access by %s inquiring about unit %s", account, id);
				}

				Pattern regexp = Pattern.compile(id);
				Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
						.filter("factorySerialNumber", regexp);

				query.useReadPreference(ReadPreference.primary());

				boolean found = false;

				ArrayList<String> results = new ArrayList<String>();

				for(com.seltanex.solarnet.MessageBoardInfo unit : query.fetch()) {
					found = true;

					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					q2.useReadPreference(ReadPreference.primary());

					Organization org = q2.get();

					results.add(unit.factorySerialNumber + " => " + org.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
				}

				if(found) {
					msg.results = results.toArray(new String[results.size()]);
				}


				Query<ArrowBoard.ArrowBoardInfo> q3;
				q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
						.filter("factorySerialNumber", regexp);

				q3.useReadPreference(ReadPreference.primary());


				for(ArrowBoard.ArrowBoardInfo unit : q3.fetch()) {
					found = true;

					Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
							.filter("_id =", new ObjectId(unit.organizationID));
					q2.useReadPreference(ReadPreference.primary());

					Organization org = q2.get();

					results.add(unit.solarcommID + " => " + org.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
				}

				if(found) {
					msg.results = results.toArray(new String[results.size()]);
				} else {
					msg.results = new String[] { String.format("No unit was found with the Serial Number \"%s\"", id) };
				}
			} else { //Scid Search
                String id = msg.solarcommID.toUpperCase();

                Log.info("CLIENT_CONNECTION", "Query for which organization %s is in", id);

                Pattern regexp = Pattern.compile(id);
                Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class)
                        .filter("solarcommID", regexp);

                query.useReadPreference(ReadPreference.primary());

                boolean found = false;

                ArrayList<String> results = new ArrayList<String>();

                for(com.seltanex.solarnet.MessageBoardInfo unit : query.fetch()) {
                    found = true;

                    Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
                            .filter("_id =", new ObjectId(unit.organizationID));
                    q2.useReadPreference(ReadPreference.primary());

                    Organization org = q2.get();

                    results.add(unit.solarcommID + " => " + org.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
                }

                if(found) {
                    msg.results = results.toArray(new String[results.size()]);
                }

                Query<ArrowBoard.ArrowBoardInfo> q3;
                q3 = SolarNetServer.getMorphiaDS().createQuery(ArrowBoard.ArrowBoardInfo.class)
                        .filter("solarcommID", regexp);

                q3.useReadPreference(ReadPreference.primary());


                for(ArrowBoard.ArrowBoardInfo unit : q3.fetch()) {
                    found = true;

                    Query<Organization> q2 = SolarNetServer.getMorphiaDS().createQuery(Organization.class)
                            .filter("_id =", new ObjectId(unit.organizationID));
                    q2.useReadPreference(ReadPreference.primary());

                    Organization org = q2.get();

                    results.add(unit.solarcommID + " => " + org.name + "." + unit.name + " (" + (unit.active ? "active" : "deactivated") + ")");
                }

                if(found) {
                    msg.results = results.toArray(new String[results.size()]);
                } else {
                    msg.results = new String[] { String.format("No unit was found with the SolarComm ID \"%s\"", id) };
                }            
			}
			
			try {
				Log.info("CLIENT_CONNECTION", "Returning %s to client", Utilities.join("\n", msg.results));
				client.solarnetControlProtocol.sendMessage(msg);
			} catch(Exception ex) {
				warn(ex);
			}

		}

		/**
		 * Only queries are answered. For message boards where usesSolarComm() is true, the reply
		 * needs checkSolarCommStatus, so a fresh connected message is built and sent from the
		 * connection pool. Any other unit gets its connected message at once.
		 */
		@Override
		public void connectedToUnit(MsgUnitConnected msg)
		{
			if(msg.query)
			{
				msg = unit.getConnectedMessage();

				if(messageBoard != null && messageBoard.usesSolarComm())
				{
					SolarNetServer.connectionThreadPool.execute(() -> {
						if(unit.debug) Log.info("CLIENT_CONNECTION", "Attempting to get the full connection status.");
						MsgUnitConnected m = unit.getConnectedMessage();
						if(unit.debug) Log.info("CLIENT_CONNECTION", "Got the connection info, now looking for the solarCommStatus");
						m.solarCommStatus = messageBoard.checkSolarCommStatus();
						if(unit.debug)
						{
							Log.info("CLIENT_CONNECTION", "    solarCommStatus == " + m.solarCommStatus);
							Log.info("CLIENT_CONNECTION", "    sending %s", m);
						}
						try
						{
							client.solarnetControlProtocol.sendMessage(m);
						} catch(Exception ex)
						{
							warn(ex);
						}
					});
				}
				else
				{
					try
					{
						client.solarnetControlProtocol.sendMessage(msg);
					} catch(Exception ex)
					{
						warn(ex);
					}
				}
			}
		}

		/**
		 * Only queries get a reply: the unit's antenna history with query cleared.
		 */
		@Override
		public void atennaHistory(MsgAntennaHistory msg)
		{
			if(!msg.query) return;

			MsgAntennaHistory ret = unit.getAntennaHistory();
			ret.query = false;
			sendSolarnetControlMessage(ret);
		}

		/**
		 * Reports the current voltage plus the minimum and maximum recorded for this unit over the
		 * last day. 24*60*60*1000 = 86 400 000 ms is subtracted from now, and the pair comes back
		 * with the minimum at index 0 and the maximum at index 1.
		 */
		@Override
		public void batteryInfo(MsgBatteryInfo msg)
		{
			msg.unitID = unit.getMongoID();

			// Ask the unit for its current battery voltage before reading it.
			unit.requestBatteryVoltage();
			msg.currentVoltage = unit.getBatteryVoltage(false);

			double[] history = InstantaneousBatteryVoltage.getMinAndMaxReadings(unit.getMongoID(), System.currentTimeMillis() - (24 * 60 * 60 * 1000));

			msg.minVoltage = history[0];
			msg.maxVoltage = history[1];
			sendSolarnetControlMessage(msg);
		}

		/**
		 * A query fills msg from the board, and a change writes msg to the board. Either way msg
		 * is echoed, so after a change the client sees the values it sent, not a fresh read.
		 */
		@Override
		public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg)
		{
			if(msg.query)
			{
				msg.setSlots(messageBoard.getMessageSlotPreferences());
			}
			else
			{
				messageBoard.setMessageSlotPreferences(msg.getSlots());
			}

			sendSolarnetControlMessage(msg);
		}

		/**
		 * Updates and deletes are applied first, each in its own try so one bad entry does not
		 * stop the rest; only then is a query answered. A single message can therefore change
		 * scenarios and return the resulting list. All storage is keyed by the current
		 * organization's id.
		 */
		@Override
		public void scenarioList(MsgScenarioList msg)
		{
			if(msg.updates != null && msg.updates.length > 0)
			{
				for(MsgScenarioList.ScenarioMsg m : msg.updates)
				{
					try
					{
						ScenarioMessageDBContainer.storeScenario(organization.id.toString(), m);
					} catch(Exception | Error ex)
					{
						warn(ex);
					}
				}
			}
			if(msg.deletes != null && msg.deletes.length > 0)
			{
				for(String id : msg.deletes)
				{
					try
					{
						ScenarioMessageDBContainer.removeScenario(organization.id.toString(), id);
					} catch(Exception | Error ex)
					{
						warn(ex);
					}
				}
			}

			if(msg.query)
			{
				MsgScenarioList ret = new MsgScenarioList();
				ret.query = false;
				ret.scenarios = ScenarioMessageDBContainer.getScenarios(organization.id.toString());
				sendSolarnetControlMessage(ret);
			}
		}

		/**
		 * Unlike scenarioList, changes are applied only when query is false. The full jobsite list
		 * of the current organization is sent back in every case.
		 */
		@Override
		public void jobsiteList(MsgJobsiteList msg)
		{
			if(!msg.query)
			{
				if(msg.updates != null && msg.updates.length > 0)
				{
					for(MsgJobsiteList.JobsiteMsg m : msg.updates)
					{
						try
						{
							JobsiteMessageDBContainer.storeJobsite(organization.id.toString(), m);
						} catch(Exception | Error ex)
						{
							warn(ex);
						}
					}
				}
				if(msg.deletes != null && msg.deletes.length > 0)
				{
					for(String id : msg.deletes)
					{
						try
						{
							JobsiteMessageDBContainer.removeJobsite(organization.id.toString(), id);
						} catch(Exception | Error ex)
						{
							warn(ex);
						}
					}
				}
			}

			MsgJobsiteList ret = new MsgJobsiteList();
			ret.query = false;
			ret.jobsites = JobsiteMessageDBContainer.getJobsites(organization.id.toString());
			sendSolarnetControlMessage(ret);
		}

		@Override
		public void executionRecord(MsgExecutionRecord msg)
		{
			// Forward execution records to the client.

			sendSolarnetControlMessage(msg);
		}

		/**
		 * Applies edits to an organization's SmartzoneSensor records, then always replies with the
		 * full picture; msg.orgID defaults to the current organization. Edits run in this order:
		 * flag boards in addList, remove native sensors with their sources, remove external
		 * sensors, remove sources, create sources, create sensors. The reply lists a fixed
		 * Calendar source first, then each stored entry's source and sensor. As available sensors
		 * it lists the temperature and radar descriptions of active boards plus SolarCommSensor
		 * descriptions, sorted by name.
		 */
		@Override
		public void itsDataSources(MsgItsDataSources msg)
		{
			if(msg.orgID == null)
				msg.orgID = organization.id.toString();

			if(!msg.query)
			{

				ArrayList<MessageBoard> mbs = new ArrayList<>();
				if(msg.addList != null)
				{
					for(String mb : msg.addList)
					{
						mbs.add(SolarNetServer.getMessageBoard(mb));
					}
					for(MessageBoard m : mbs)
					{
						m.setSmartZoneSensor(true);
					}
				}

				if(msg.nativeSensorRemoveList != null)
				{
					// Looping through list of given native sensor ids and setting corresponding
					// MessageBoard object's smartZoneSensor field to false, and also removing/deactivating ALL its corresponding sensors and/or sources.
					for(String sensorID : msg.nativeSensorRemoveList)
					{
						Log.info("CLIENT_CONNECTION", "Removing native sensor with _id: " + sensorID);
						try
						{
							// using the native sensor's _id to find the sensor's accompanying MessageBoard object, and then removing all relevant SmartZoneSensor objects associated with it
							SolarNetServer.getMessageBoard(sensorID).setSmartZoneSensor(false);

							// Find corresponding SmartZoneSensor and remove its associated PhysicalSensorSource
							for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
							{
								// Sources are found by matching sensor.source.id against the
								// removed id among the organization's PhysicalSensorSource
								// entries.
								if(sensor instanceof PhysicalSensorSource && sensor.source.id.equals(sensorID))
								{
									String id = sensor.id;
									SmartzoneSensor.removeSensor(id);
								}
							}
							// Remove the sensor itself
							SmartzoneSensor.removeSensor(sensorID);
						}
						catch (Exception e)
						{
							Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating native SmartzoneSensor " + sensorID, e);
						}
					}
				}

				if(msg.externalSensorRemoveList != null)
				{
					for(String sensorID : msg.externalSensorRemoveList)
					{
						Log.info("CLIENT_CONNECTION", "Removing external sensor with _id: " + sensorID);
						try
						{
							// Getting full SmartzoneSensor object with given _id
							SmartzoneSensor ssr = SmartzoneSensor.getSensor(sensorID);

							// Sensor types 0 and 1 have their external collection stopped before
							// their records are removed.
							if(ssr.type == 0 || ssr.type == 1) // ONLY IF Radar
							{
								// We look the sensor up using getSensor() and pass that sensor into the function.
								SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensorID));
							}

							// For type 2, the PhysicalSensors of that type whose name contains a
							// fixed prefix followed by the group ID are removed as well.
							if(ssr.type == 2)
							{
								// Store groupName to do cleanup of obsolete SmartzoneSensor objects
								String groupName = ssr.sensor.groupID;

								// Remove bluetooth PhysicalSensors whose name includes 'BlueTOAD-' and the sensor's groupID
								for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
								{
									if(sensor instanceof PhysicalSensor && sensor.type == 2 && sensor.sensor.name.contains("BlueTOAD-" + groupName))
									{
										String id = sensor.id;
										SmartzoneSensor.removeSensor(id);
									}
								}
							}

							// Find and remove relevant PhysicalSensorSources
							for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
							{
								if(sensor instanceof PhysicalSensorSource && sensor.source.id.equals(sensorID))
								{
									String id = sensor.id;
									SmartzoneSensor.removeSensor(id);
								}
							}

							// Remove the sensor itself
							SmartzoneSensor.removeSensor(sensorID);
						}
						catch (Exception e)
						{
							Log.error("CLIENT_CONNECTION", "Exception occurred while removing and deactivating external SmartzoneSensor " + sensorID, e);
						}
					}
				}

				if(msg.deactivateSourceList != null)
				{
					for(String sensorID : msg.deactivateSourceList)
					{
						Log.info("CLIENT_CONNECTION", "Deleting data source with _id: " + sensorID);
						SmartzoneSensor.removeSensor(sensorID);
					}
				}

				if(msg.createList != null)
				{
					for(MsgItsDataSources.ItsSource s : msg.createList)
					{
						// A missing id is generated from hex time strings. currentTimeMillis 1 700
						// 000 000 000 is "18bcfe56800", and if nanoTime in hex ends in "a1b3c4",
						// the id becomes "18bcfe56800a1b3c4".
						if("".equals(s.id) || s.id == null)
						{
							String p = Long.toString(System.nanoTime(), 16);
							s.id = Long.toString(System.currentTimeMillis(), 16)
									+ p.substring(p.length() - 6);
						}

						// isVirtual decides between VirtualSensor and PhysicalSensorSource. Both
						// are bound to the organization keyed by msg.orgID.
						SmartzoneSensor ss = s.isVirtual() ? new VirtualSensor(SolarNetServer.organizations.get(msg.orgID), s)
								: new PhysicalSensorSource(SolarNetServer.organizations.get(msg.orgID), s);
						ss.save();
					}
				}

				if(msg.sensorCreateList != null)
				{
					for(MsgItsDataSources.ItsSensor s : msg.sensorCreateList)
					{
						if(s.id == null || "".equals(s.id))
						{
							String p = Long.toString(System.nanoTime(), 16);
							s.id = Long.toString(System.currentTimeMillis(), 16)
									+ p.substring(p.length() - 6);
						}
						SmartzoneSensor ss = new PhysicalSensor(SolarNetServer.organizations.get(msg.orgID), s);

						// ONLY REPLACE THE SENSOR DESCRIPTION FOR NEW RADARS
						if((s.type == 0 || s.type == 1) && s.ipAddress != null && !s.ipAddress.isEmpty())
						{
							// Make sure the id uses the ipAddress
							ss.id = s.ipAddress;

							// The stored description is rebuilt by
							// getSmartzoneRadarSensorDescription with no lane override, so the
							// lanes follow that method's per-type rule.
							ss.sensor = getSmartzoneRadarSensorDescription(ss, s, null);
						}

						ss.save();
						if(s.type == 2 && s.groupID != null)
						{
							SolarNetServer.doBlueToadFetch();
						}
					}
				}
			}

			ArrayList<MsgItsDataSources.ItsSensor> sensors = new ArrayList<>();
			ArrayList<MsgItsDataSources.ItsSource> sources = new ArrayList<>();

			// The Calendar entry always comes first in sources, whatever the organization has
			// stored.
			MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
			s.readingType = 2;
			s.id = "Calendar";
			s.name = "Calendar";
			s.latitude = -2290;
			s.longitude = -2290;
			sources.add(s);

			for(SmartzoneSensor sensor : SmartzoneSensor.getSensors(msg.orgID))
			{
				s = sensor.getSource();
				if(s != null) sources.add(s);

				MsgItsDataSources.ItsSensor ssr = sensor.getSensor();
				if(ssr != null) sensors.add(ssr);
			}

			// Get the list of "available" sensors.
			ArrayList<MsgItsDataSources.ItsSensor> available_sensors = new ArrayList<>();
			for(MessageBoard m : new ArrayList<MessageBoard>(SolarNetServer.organizations.get(msg.orgID).messageBoards.values()))
			{
				if(m.isActive())
				{
					available_sensors.add(m.getSmartzoneTemperatureSensorDescription());

					if(m.hasActiveDopplerRadar())
						available_sensors.add(m.getSmartzoneRadarSensorDescription(0, null));
					else if(m.hasActiveSidefireRadar())
						available_sensors.add(m.getSmartzoneRadarSensorDescription(1, null));
				}
			}

			for(SolarCommSensor scsr : new ArrayList<>(organization.solarCommSensors.values()))
				available_sensors.add(scsr.getSmartzoneSensorDescription());

			try
			{
				// String.compareTo throws on a null name. Such a failure is logged, and the list
				// goes out unsorted.
				Collections.sort(available_sensors, (a, b) -> a.name.compareTo(b.name));
			} catch(Exception | Error ex)
			{
				Log.error("CLIENT_CONNECTION", ex);
			}

			msg.query = false;
			msg.sources = sources.toArray(new MsgItsDataSources.ItsSource[sources.size()]);
			msg.sensors = sensors.toArray(new MsgItsDataSources.ItsSensor[sensors.size()]);
			msg.sensorsAvailable = available_sensors.toArray(new MsgItsDataSources.ItsSensor[available_sensors.size()]);

			sendSolarnetControlMessage(msg);
		}

		/**
		 * Answers with parallel arrays, where dates[i] and values[i] come from the same reading.
		 * readingType 5 or lane -1 reads one value per reading with getValue(type); any other
		 * combination reads the given lane.
		 */
		@Override
		public void sensorHistory(MsgSensorHistory msg)
		{
			if(msg.sensorID == null)
			{
				Log.warn("CLIENT_CONNECTION", "Sensor History message with no sensor ID!");
				return;
			}

			ItsSensorReading[] data = SmartZoneSensors.getReadings(msg.readingType, msg.sensorID, msg.startDate, msg.endDate, msg.lane);
			msg.query = false;

			long[] dates = new long[data.length];
			double[] values = new double[data.length];
			for(int i = 0; i < data.length; i++)
			{
				if(msg.readingType == 5 || msg.lane == -1)
					values[i] = data[i].getValue(msg.readingType);
				else
					values[i] = data[i].getValue(msg.readingType, msg.lane);
				dates[i] = data[i].date;
			}
			msg.values = values;
			msg.dates = dates;
			sendSolarnetControlMessage(msg);
			if(debug)
				Log.info("CLIENT_CONNECTION", "Responded to request for sensor history for %s with %d data points", msg.sensorID, data.length);
		}

		/**
		 * sensorType 0, 1 and 2 fill the doppler, sidefire and travel-time records respectively.
		 * Any other type, or a failed query, sends msg back without records.
		 */
		@Override
		public void sensorRecords(MsgSensorRecords msg)
		{
			try
			{
				if(msg.sensorType == 0)
				{
					msg.doppler_records = DBDopplerRadarRecord.getRecords(msg.sensorID);
				}
				else if(msg.sensorType == 1)
				{
					msg.sidefire_records = DBSidefireRadarRecord.getRecords(msg.sensorID);
				}
				else if(msg.sensorType == 2)
				{
					msg.bluetooth_records = DBTravelTimeRecord.getRecords(msg.sensorID);
				}
			}
			catch (Exception e)
			{
				Log.error("CLIENT_CONNECTION", e);
			}

			sendSolarnetControlMessage(msg);
		}

		/**
		 * Answers only queries, and only while the selected unit is a SolarTrakUnit.
		 */
		@Override
		public void solarTrakUnitData(MsgSolarTrakUnitData msg)
		{
			if(unit instanceof SolarTrakUnit && msg.query)
				sendSolarnetControlMessage(((SolarTrakUnit) unit).getUnitDataMsg());
		}

		/**
		 * A new RadarSensorProxy is built for each message, but the connection manager cm and the
		 * streams in and out are fields of this connection. A setup in one message is therefore
		 * what later data and teardown messages use. The flags are checked in the order isStartup,
		 * isTeardown, isDataPacket, connectionStateRequest; the first true one wins, and its
		 * string result is echoed in msg.result.
		 */
		@Override
		public void radarSensorProxy(MsgRadarSensorProxy msg)
		{
			RadarSensorProxy rsp = new RadarSensorProxy(msg);

			if(msg.isStartup)
				msg.result = rsp.setupProxy();
			else if(msg.isTeardown)
				msg.result = rsp.tearDownProxy();
			else if(msg.isDataPacket)
				msg.result = rsp.sendProxyData();
			else if(msg.connectionStateRequest)
				msg.result = rsp.isConnected();

			try
			{
				client.solarnetControlProtocol.sendMessage(msg);
			}
			catch (IOException e)
			{
				Log.warn("CLIENT_CONNECTION", "Couldn't send the radar sensor proxy message to the client.");
			}
		}

		/**
		 * Creates, deletes or resets a SmartZone demo organization as the message asks, and reports the result back to the client.
		 *
		 * @param msg the demo request
		 */
		@Override public void smartZoneDemo(MsgSmartZoneDemo msg)
		{
			// On create, a failed createOrganization is logged and tried once more. A second
			// failure ends in the outer catch, whose "failed: " text is sent back. Progress
			// messages precede each stage.
			if(msg.create)
			{
				try
				{
					updateClient(msg.orgName, "Creating the organization");

					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();

					MsgCreateOrganization mco = demoBase.getOrgCreateMessage(msg.orgName, msg.validDays);
					String orgID;
					try
					{
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					}
					catch(Exception e)
					{
						Log.warn("CLIENT_CONNECTION", e);
						orgID = SolarNetServer.createOrganization(mco).id.toString();
					}

					Organization org = SolarNetServer.getOrganizationById(orgID);

					msg.orgID = orgID;

					updateClient(msg.orgName, "Creating the user account");

					MsgCreateAccount mca = demoBase.getUserCreateMessage(orgID);
					org.addUser(mca);

					createSmartZoneAssets(demoBase, orgID, org);

					msg.result = "success";
				}
				catch (Exception e)
				{
					e.printStackTrace();
					msg.result = "failed: " + e.getMessage();
				}

				sendSolarnetControlMessage(msg);
			}
			else if(msg.delete)
			{
				try
				{
					// msg.orgName is filled before anything is removed, so the reply still names
					// the organization.
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					msg.orgName = org.name;
					deleteSmartZoneAssets(org);

					// first, in the org, delete the users
					UserAccount.delete(msg.orgID);

					// second, in the org, delete the library
					SolarNetLibrary.delete(org.library.id);

					// finally, delete the org
					Organization.delete(msg.orgID);

					msg.result = "success";
				}
				catch (Exception e)
				{
					msg.result = "failed: " + e.getMessage();
				}

				sendSolarnetControlMessage(msg);
			}
			else if(msg.reset)
			{
				try
				{
					// Reset removes the demo assets and recreates them in the same organization,
					// keeping its users and the organization itself.
					Organization org = SolarNetServer.getOrganizationById(msg.orgID);
					deleteSmartZoneAssets(org);

					SmartZoneDemoBase demoBase = new SmartZoneDemoBase();
					createSmartZoneAssets(demoBase, msg.orgID, org);

					msg.result = "success";
				}
				catch (Exception e)
				{
					msg.result = "failed: " + e.getMessage();
				}

				sendSolarnetControlMessage(msg);
			}
		}

		/**
		 * Helper method that sends the client a status message for the current stage of the demo creation.
		 */
		private void updateClient(String orgName, String state)
		{
			// Progress messages have status=true and carry no final result. For "Demo1", the text
			// reads "Creation of Demo1 in progress: Creating the sensors".
			MsgSmartZoneDemo status_msg = new MsgSmartZoneDemo();
			status_msg.status = true;
			status_msg.result = "Creation of " + orgName + " in progress: " + state;
			sendSolarnetControlMessage(status_msg);
		}

		/**
		 * Removes what createSmartZoneAssets makes: jobsites and scenarios, the organization's
		 * assets, the asset data and records of its message boards, and the library. Then, for
		 * every sensor, it removes the transient radar readings, the running simulators and the
		 * simulator units, and finally the sensors themselves.
		 */
		private void deleteSmartZoneAssets(Organization org) {
			JobsiteMessageDBContainer.removeJobsitesForOrg(org.id.toString());
			ScenarioMessageDBContainer.removeScenariosForOrg(org.id.toString());
			List<Asset> assets = org.getUnitList();
			for (Asset a : assets) {
				org.removeAsset(a);
			}
			List<MessageBoardInfo> boards = MessageBoardInfo.getMbsForOrg(org.id.toString());
			for (int i = 0; i < boards.size(); i ++) {
				AssetData.delete(boards.get(i).id.toString());
			}
			MessageBoardInfo.deleteMbsForOrg(org.id.toString());
			SolarNetLibrary.delete(org.library.id);
			
			// delete the sensors too.
			SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(org.id.toString());
			for (int i = 0; i < sensors.length; i ++) {
				TransientDopplerRadarReading.removeReadings(sensors[i].id);
				TransientSidefireRadarReading.removeReadings(sensors[i].id);
				List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnitsForSensor(sensors[i].id);
				for (SmartZoneDemoRadarUnit unit : units) {
					SolarNetServer.smartZoneDemoRadarSim.removeSimulator(unit.id.toString());
					SolarNetServer.stopExternalSensorCollection(SmartzoneSensor.getSensor(sensors[i].id));
				}
				SmartZoneDemoRadarUnit.removeUnits(sensors[i].id);
			}
			SmartzoneSensor.removeSensors(org.id.toString());
		}

		/**
		 * Units are created first, and each unit's name and new Mongo id go into
		 * demoBase.sensor_name_to_id before any sensor or source is built. Units whose names
		 * contain "NS" still enter that map but get no attached sensors. Sources are created
		 * through itsDataSources, so each of those three calls also sends the client a full
		 * MsgItsDataSources reply.
		 */
		private void createSmartZoneAssets(SmartZoneDemoBase demoBase, String orgID, Organization org) {
			updateClient( org.name, "Creating the demo message boards" );
			MsgCreateUnit[] msgs = demoBase.getUnitCreateMessages(orgID);
			Asset[] assets = new Asset[msgs.length];
			for (int i = 0; i < msgs.length; i ++) {
				MsgCreateUnit mcu = msgs[i];
				Asset a = Asset.createOrModify(mcu);
				assets[i] = a;
			}

			ArrayList<Asset> sensorAssets = new ArrayList<Asset>();
			for (Asset a : assets) {
				if (!a.getName().contains("NS"))
					sensorAssets.add(a);
				demoBase.sensor_name_to_id.put(a.getName(), a.getMongoID());
			}

			updateClient( org.name, "Creating the sensors" );
			Log.info("CLIENT_CONNECTION", "Creating MB-attached sensors");
			demoBase.createSensors(sensorAssets, org);
			Log.info("CLIENT_CONNECTION", "Creating public sensors");
			MsgItsDataSources mids = demoBase.getPublicIPSensorCreateMessage(orgID);
			for (MsgItsDataSources.ItsSensor s : mids.sensorCreateList) {
				SmartzoneSensor ss = new PhysicalSensor(SolarNetServer.organizations.get(orgID), s);
				if ((s.type == 0 || s.type == 1)
						&& s.ipAddress != null && !s.ipAddress.isEmpty()) {
					ss.id = s.ipAddress;
					// Two sensors recognized by name get lanes 1 and 2 as an override. All others
					// leave the list empty, so getSmartzoneRadarSensorDescription falls back to
					// its per-type rule.
					ArrayList<Integer> availableLanes = new ArrayList<Integer>();
					// set the source lanes
					if (s.type == 1) {
						if (s.name.contains("10.1.1.2000")) {
							availableLanes.add(1);
							availableLanes.add(2);
						} else if (s.name.contains("10.1.1.2001")) {
							availableLanes.add(1);
							availableLanes.add(2);
						}
					}
					ss.sensor = getSmartzoneRadarSensorDescription(ss, s, availableLanes);
				}
				ss.save();

			}

			updateClient( org.name, "Creating the data sources" );
			Log.info("CLIENT_CONNECTION", "Creating sources");
			mids = demoBase.getSourceCreateMessage(orgID, sensorAssets);
			itsDataSources(mids);
			Log.info("CLIENT_CONNECTION", "Creating public sources");
			mids = demoBase.getPublicIPSourceCreateMessage(orgID);
			itsDataSources(mids);
			updateClient( org.name, "Creating BlueTOAD sensors" );
			demoBase.storeBlueToadSensors(orgID);
			updateClient( org.name, "Creating BlueTOAD sources" );
			mids = demoBase.getBlueToadSourceCreateMessage(orgID);
			itsDataSources(mids);
			updateClient( org.name, "Creating the radar sensor data simulators" );
			Log.info("CLIENT_CONNECTION", "Creating radar simulators");
			SmartZoneDemoRadarUnit [] units = demoBase.getRadarSimulators(org.name);
			for (SmartZoneDemoRadarUnit unit : units) {
				unit.save();
				SolarNetServer.smartZoneDemoRadarSim.addSimulator(unit);
			}

			updateClient(org.name, "Creating the demo jobsite");
			Log.info("CLIENT_CONNECTION", "Creating the jobsite");
			JobsiteMessageDBContainer.storeJobsite(orgID, demoBase.createJobsite(orgID));

			updateClient( org.name, "Creating the scenarios" );
			Log.info("CLIENT_CONNECTION", "Creating scenarios");
			MsgScenarioList.ScenarioMsg[] scenarios = demoBase.getScenarioCreateMessages(orgID);
			if (scenarios != null) {
				for (MsgScenarioList.ScenarioMsg sc : scenarios) {
					ScenarioMessageDBContainer.storeScenario(orgID, sc);
				}
			}

			updateClient( org.name, "Creating the library messages (this takes about 30 seconds)" );
			Log.info("CLIENT_CONNECTION", "Creating library messages");
			demoBase.createLibraryMessages(org);
		}


		/**
		 * Serves only organization creators, and only queries. Time is split into 5-minute
		 * buckets: the start is now minus msg.window, with the minute rounded down to a multiple
		 * of 5 while seconds are kept. For now at 10:17:42 and a 3 600 000 ms window, the start is
		 * 09:15:42, the span is 3 720 000 ms, and bucket_count is 12. Records come from msg.unit,
		 * from msg.organization, or from all units when neither is given.
		 */
		@Override
		public void connectednessHistory(MsgConnectednessHistory msg)
		{
			if (!account.canCreateOrganizations) {
				Log.info("CLIENT_CONNECTION", "Attempt to request connectedness history from ordinary user %s.%s", account.organization, account.username);
				return;
			}
			
			if (msg.query)
			{
				Log.info("CLIENT_CONNECTION", "Sending the connectedness history.");
				MsgConnectednessHistory ret = new MsgConnectednessHistory();
				ret.query = false;
                
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis() - msg.window);
                cal.set(Calendar.MINUTE, 5 * (cal.get(Calendar.MINUTE) / 5) );
                long start_time = cal.getTimeInMillis();
              
                long stop_time = System.currentTimeMillis();
                int bucket_count = (int)((stop_time - start_time) / (5 * 60 * 1000));

                Log.info("CLIENT_CONNECTION", "connectednessHistory: bucket_count == %d", bucket_count);
                ArrayList<OverallReport> summaries = new ArrayList<>(bucket_count);
                for (int i = 0; i < bucket_count; i++)
                {
                    summaries.add(new OverallReport());
                    summaries.get(i).time = start_time + i * (5 * 60 * 1000L);
                }

                HashMap<String, ArrayList<ConnectednessReport>> map = new HashMap<>();

                if (msg.unit != null)
                {
                    Asset u = SolarNetServer.getAsset(msg.unit);
                    if (u != null)
                    {
                        List<UnitConnectednessRecord> records = u.getConnectednessRecords(start_time);
                        processRecords(msg, start_time, summaries, map, records);
                    }
                    else
                    {
                        Log.error("CLIENT_CONNECTION", "connectednessHistory: Request for unknown asset %s", msg.unit);
                    }
                }

                if (msg.organization != null)
                {
                    Organization org = SolarNetServer.getOrganizationById(msg.organization);
                    if (org != null)
                    {
                        List<UnitConnectednessRecord> records = UnitConnectednessRecord.getOrganizationConnectednessRecords(org.id.toString(), start_time);
                        processRecords(msg, start_time, summaries, map, records);
                    }
                    else
                    {
                        Log.error("CLIENT_CONNECTION", "Unable to find organization %s", msg.organization);
                    }
                }
                
                if (msg.unit == null && msg.organization == null)
                {
                	Log.info("CLIENT_CONNECTION", "processing all units.");
                    List<UnitConnectednessRecord> records = UnitConnectednessRecord.getConnectednessRecords(start_time);
                    processRecords(msg, start_time, summaries, map, records);
                }

                if (map.size() > 0)
                {
                    msg.reports = new HashMap<String, ConnectednessReport[]>();
                    ConnectednessReport[] NULL = new ConnectednessReport [0];

                    for (String k : map.keySet())
                    {
                        msg.reports.put(k, map.get(k).toArray(NULL));
                    }
                }

                ret.summaryReports = summaries;
                ret.window = msg.window;
                ret.query = false;
                ret.summaryOnly = msg.summaryOnly;

                // debugPackets is switched on just for this one send and off again afterwards.
                client.solarnetControlProtocol.debugPackets = true;
				sendSolarnetControlMessage(ret);
				client.solarnetControlProtocol.debugPackets = false;
				
				Log.info("CLIENT_CONNECTION", "finished sending the connectedness history.");
			}
		}

        /**
         * Folds records into the summaries and the per-unit lists. A record's bucket is (r.time -
         * start_time) / 300 000; with start 09:15:42, a record at 09:31:00 is 918 000 ms later and
         * lands in bucket 3. Records outside 0..size-1 skip the summary but can still enter the
         * unit's list. Connection types 1 and 0 also count into their own arrays.
         */
        private void processRecords(MsgConnectednessHistory msg, long start_time, ArrayList<OverallReport> summaries, HashMap<String, ArrayList<ConnectednessReport>> map, List<UnitConnectednessRecord> records)
        {
            for (UnitConnectednessRecord r : records)
            {
                Asset unit = SolarNetServer.getAsset(r.unitID);
                if (unit == null)
                {
                    Log.error("CLIENT_CONNECTION", "UnitConnectednessReport, processRecords: Unable to get unit for id %s", r.unitID);
                    continue;
                }

                ArrayList<ConnectednessReport> list = map.get(unit.getMongoID());

                if (list == null)
                {
                    map.put(unit.getMongoID(), list = new ArrayList<ConnectednessReport>());
                }

                {
                    try
                    {
                        int summary_index = (int)((r.time - start_time) / (5 * 60 * 1000));
                        if (summary_index >= 0 && summary_index < summaries.size())
                        {
                            OverallReport s = summaries.get(summary_index);

                            s.unitCount++;
                            if (r.connected)
                                ++s.connected;
                            else
                                ++s.notConnected;

                            // Clamps the strength into the counter array. If the array has 6
                            // counters, a strength of 9 lands at index 5 and a strength of -3 at
                            // index 0.
                            int signal_strength_index = Math.min(s.signalStrengths.length - 1, Math.max(0, (int)r.signalStrength));
                            ++s.signalStrengths[signal_strength_index];

                            if (r.connectionType == 1)
                            {
                                if (r.connected)
                                    ++s.connectionlessSignalStrengthsConnected[signal_strength_index];
                                else
                                    ++s.connectionlessSignalStrengthsUnconnected[signal_strength_index];
                            }

                            if (r.connectionType == 0)
                            {
                                if (r.connected)
                                    ++s.secureProtocolSignalStrengthsConnected[signal_strength_index];
                                else
                                    ++s.secureProtocolSignalStrengthsUnconnected[signal_strength_index];
                            }

                            if (r.temperature > -2290)
                            {
                                // Converts with the Fahrenheit-to-Celsius formula, clamps the
                                // result to -40..87, and adds 40, giving indexes 0..127. 68 gives
                                // 20 and index 60; 212 gives 100, clamped to 87, so index 127.
                                int temp = Math.max(-40, Math.min(87, (int)(5 * (r.temperature - 32) / 9))) + 40;

                                if (r.connected)
                                    ++s.connectedByTemperature[temp];
                                else
                                    ++s.notConnectedByTemperature[temp];
                            }
                        }

                        // Per-unit detail is copied field by field only when summaryOnly is false.
                        // The map gets an empty list for the unit either way.
                        if (!msg.summaryOnly)
                        {
                            ConnectednessReport m = new ConnectednessReport();
                            m.time = r.time;
                            m.connected = r.connected;
                            m.solarnet = r.solarnet;
                            m.connectionType = r.connectionType;
                            m.latitude = r.latitude;
                            m.longitude = r.longitude;
                            m.secondsSinceLastDataFromUnit = r.secondsSinceLastDataFromUnit;
                            m.signalStrength = r.signalStrength;
                            m.temperature = r.temperature;
                            list.add(m);
                        }
                    }
                    catch (Exception|Error ex)
                    {
                        Log.error("CLIENT_CONNECTION", (unit != null ? unit.getLoggingID() : "[unknown unit " + r.unitID + "] "), ex);
                    }
                }
            }
        }
	}



	

	/**
	 * Sends a MsgResponse. An IOException is passed to warn and not rethrown, so callers never see
	 * send failures.
	 */
	private void sendResponse(boolean success, String reason) {
		try {
			MsgResponse msg = new MsgResponse();
			msg.success = success;
			msg.reason = reason;
			client.solarnetControlProtocol.sendMessage(msg);
		}
		catch(IOException ex) {
			warn(ex);
		}
	}

	/**
	 * Same as above with the account message attached; authenticate uses it.
	 */
	private void sendResponse(boolean success, String reason, MsgUserAccount msgUserAccount) {
		try {
			MsgResponse msg = new MsgResponse();
			msg.success = success;
			msg.reason = reason;
			msg.account = msgUserAccount;
			client.solarnetControlProtocol.sendMessage(msg);
		}
		catch(IOException ex) {
			warn(ex);
		}
	}
	
	/**
	 * The fixed refusal text sent by the permission checks that answer a refused request.
	 */
	private void sendNoPermissionResponse() {
		try {
			MsgResponse msg = new MsgResponse();
			msg.success = false;
			msg.reason = "You do not have permission to do the requested operation.";
			client.solarnetControlProtocol.sendMessage(msg);
		}
		catch(IOException ex) {
			warn(ex);
		}
	}
	

    
    
	
	
	
	/**
	 * Handles info-channel packets: configuration variables, time, photocell and panel settings,
	 * fonts, files, commands and energy data. Many unit-bound handlers return quietly when the
	 * board is disconnected. Setting handlers refuse without canConfigureUnit, mostly without a
	 * reply.
	 */
	class MyInfoDaemon extends InfoPacketHandler
	{
		@Override
		public void configurationPacket(InfoConfigurationPacket p) {
			processConfigurationVariable(p.getID(), p.getValue(), p.isQuery());
		}
		
		/**
		 * While the unit is missing or disconnected, four variable IDs are answered on the server
		 * side. Location, Battery Voltage and Projected Runtime are each sent back as a
		 * configuration value, and Battery History asks the unit for its history; all other IDs
		 * get no answer. With a connected master unit, the single id/value pair goes through
		 * getInfo or putInfo. Otherwise it is forwarded to the unit as a query or a set.
		 */
		private void processConfigurationVariable(final String id, final String value, final boolean isQuery) {
			if (unit == null || !unit.isConnected()) {
				if ("Location".equals(id)) {
					GpsPosition position = unit.getPosition();
					if (position != null) {
						try {
							client.infoProtocol.sendConfiguration("Location", position.toInfoVariableFormat());
						} catch (IOException ex) {
							Log.error("CLIENT_CONNECTION", ex);
						}
					} else {
						Log.warn("CLIENT_CONNECTION", "Trying to let the client know about the unit's last known position, but it was null!");
					}
				}
				
				if ("Battery Voltage".equals(id)) {
					sendConfig(id, Double.toString(unit.getBatteryVoltage(false)));
				}
				
				if ("Projected Runtime".equals(id)) {
					sendConfig(id, Double.toString(unit.getProjectedRuntime(false)));
				}
				
				if ("Battery History".equals(id)) {
					unit.requestBatteryHistory();
				}

			} else {
				if (unit.debug) Log.info("CLIENT_CONNECTION", "%s: configuration packet for", unit.getLoggingID());
				
				if (unit.isMaster()) {
					HashMap<String, String> values = new HashMap<String, String>();
					values.put(id, value);
					
					if (isQuery) { 
						getInfo(values);
					}
					else {
						putInfo(values);
					}
				}
				else {
					try {
						if (isQuery) { 
							unit.requestConfigurationVariable(id);
						}
						else {
							unit.setConfigurationVariable(id, value);
						}
					} catch (IOException ex) {
						Log.error("CLIENT_CONNECTION", ex);
					}
				}
			}
		}
		

		/**
		 * Expands the compact id list into variable names and handles each one as a query.
		 */
		@Override
		public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket p) {
			for (String keys : InfoCompactConfigurationPacket.getConfigKeys(p.ids)) {
				processConfigurationVariable(keys, null, true);
			}
		}

		/**
		 * Handles each name/value pair as a set, one at a time.
		 */
		@Override
		public void compactConfigurationPacket(InfoCompactConfigurationPacket p)
		{
			Set<String> variable_keys = p.variables.keySet();
			for (String v : variable_keys) {
				processConfigurationVariable(v, p.variables.get(v), false);
			}
		}

		/**
		 * Sends the unit time in seconds together with the unit's time-zone id; 1 700 000 000 500
		 * ms becomes 1 700 000 000.
		 */
		@Override
		public void getTimePacket(InfoGetTimePacket p) {
			if (!messageBoard.isConnected()) {
				return; // no point.
			}
			try {
				client.infoProtocol.setTime(messageBoard.getUnitTime()/1000L, messageBoard.getTimeZone().getID());
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void setTimePacket(InfoSetTimePacket p) {
			if (!account.canConfigureUnit) {
				return;
			}
			if (!messageBoard.isConnected()) {
				return; // no point.
			}
			// The client sends seconds, and multiplying by 1000 gives the milliseconds setTime
			// takes, so 1 700 000 000 becomes 1 700 000 000 000. %TT then logs it as hours,
			// minutes and seconds.
			long new_time = p.getTime() * 1000L;
			messageBoard.setTime(new_time, TimeZone.getTimeZone(p.getTimeZone()));
			SolarNetLog.log(organization, account, messageBoard, "config", "Set the time to %TT", new_time);
		}

		@Override
		public void getPhotocellLimitsPacket(InfoGetPhotocellLimitsPacket p)
		{
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
		{
			if (!account.canConfigureUnit) {
				return;
			}
			messageBoard.setLegacyPhotocellLimits(p.getMin(), p.getMax());
			SolarNetLog.log(organization, account, unit, "config", "Set photocell limits to %d - %d", p.getMin(), p.getMax());
		}

		@Override
		public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket p)
		{
			if (!account.canConfigureUnit) {
				return;
			}
			messageBoard.setSolarPanelOrientation(p);
			// Orientation 0 is logged as raised; any other value is logged as lowered.
			SolarNetLog.log(organization, account, unit, "config", "Set the Solar Panel orientation to %s", p.getOrientation() == 0 ? "Raised (collecting)" : "Lowered (cleaning)");
		}
		

		@Override
		public void fontListRequestPacket(InfoFontListRequestPacket p) {
			if (unit.isConnected() && messageBoard != null) {
				messageBoard.requestFontList();
			} 
		}
		
		/**
		 * A font-list packet from the client is treated as a request to switch the board's current
		 * font set to the packet's text. It needs canConfigureUnit, and the switch runs on the I/O
		 * pool.
		 */
		@Override public void fontListPacket(InfoFontListPacket p) {
			if(!account.canConfigureUnit) {
				sendNoPermissionResponse();
				return;
			}

			try {
				final String font_set = p.getText();
				SolarNetServer.ioThreadPool.execute( () -> {
					SolarNetLog.log(organization, account, unit, "config", "Changing Font Set");
					messageBoard.setCurrentFontSet(font_set);
				});
			} catch(Exception ex) {
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		/**
		 * The passphrase bytes are decoded as UTF-8 before being set on the board. Nothing is sent
		 * back.
		 */
		@Override public void setSecretPacket(InfoSetSecretPacket p) {
			if( !account.canConfigureUnit ) {
				return;
			}
			
			SolarNetLog.log(organization, account, unit, "config", "Changed the communications passphrase.");
			Log.info("CLIENT_CONNECTION", "%s: changed comm passphrase", unit.getName());

			try {
				messageBoard.setCommunicationsPassphrase(new String(p.getSecret(), "UTF-8"));
			} catch(UnsupportedEncodingException ex) {
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket p) {
			messageBoard.requestFontsDigest();
		}
		
		@Override public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket p) {
			if(!unit.isConnected() && messageBoard != null) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(() -> {
				InfoFontsDescriptionPacket description = new InfoFontsDescriptionPacket(
						messageBoard.getFontsDescription(p.requestIsForNtcipFonts()));

				try {
					client.infoProtocol.send(description);
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}

		/**
		 * Serialises the font into a byte buffer that starts at 4096 bytes and grows as needed,
		 * then sends the font's name, byte count and bytes.
		 */
		@Override public void getFontPacket(InfoGetFontPacket p) {
			SolarNetServer.ioThreadPool.execute(() -> {
				DisplayFont font = messageBoard.getFont(p.fontName);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
					font.write(out);
					client.infoProtocol.sendFont(p.fontName, out.size(), out.toByteArray());
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}
		
		/**
		 * Requires canConfigureUnit and a connected board. The reboot is logged before it is
		 * requested.
		 */
		@Override public void rebootPacket(InfoRebootPacket p) {
			if( !account.canConfigureUnit ) {
				return;
			}

			if(!messageBoard.isConnected()) {
				return;
			}

			try {
				SolarNetLog.log(organization, account, messageBoard, "config", "Rebooted the unit.");
				Log.info("CLIENT_CONNECTION", "Rebooted %s : %s", organization.name, messageBoard.unitName);
				messageBoard.rebootUnit();
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		@Override public void configurationNotificationPacket(InfoConfigurationNotificationPacket p) {
			p.wantsNotification();
		}
		
		/**
		 * Needs canConfigureUnit and a connected board. The board's answer is relayed from the I/O
		 * pool.
		 */
		@Override public void fileManagementPacket(InfoFileManagementPacket p) {
			if(!account.canConfigureUnit || !messageBoard.isConnected()) {
				return;
			}
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
						InfoFileManagementPacket r = messageBoard.fileManagement(p);
						if(messageBoard.debug) {
							Log.info("CLIENT_CONNECTION", "%s.fileManagementPacket(%s): got back %s", unit.getLoggingID(), p, r);
						}

						if(r != null) {
							client.infoProtocol.send(r);
						} else {
							// No answer from the unit: send the request back marked as an error
							p.setAction(11);
							p.setData(new byte[0]);
							client.infoProtocol.send(p);
						}
				} catch( Exception ex ) {
					warn(ex);
				}
			});
		}
		
		/**
		 * The debug-log flag is raised before the command goes to the board, so logs the board
		 * sends back in response pass the debugLogs filter. Only a non-null result is relayed to
		 * the client.
		 */
		@Override public void commandPacket(InfoCommandPacket p) {
			if( !account.canConfigureUnit ) {
				Log.warn("CLIENT_CONNECTION", "commandPacket(%s) but %s can't configure the unit!", p, account.username);
				return;
			}
			
			if(!messageBoard.isConnected()) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String command = p.getCommand();
					if("Send Logs".equals(command) || "Send Forensic Logs".equals(command)) {
						wantsDebuggingLogsFromUnit = true;
					}

					InfoCommandPacket result = messageBoard.command(p);
					if(result != null) {
						client.infoProtocol.send(result);
					}
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override public void radarBinaryPacket(InfoRadarBinaryPacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}

			try {
				messageBoard.requestRadarBinaryData(p.deleteAfterDownload);
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * The energy report is built on the I/O pool from the packet's battery, solar, limit and
		 * coalesce parameters. A null report sends nothing.
		 */
		@Override public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					InfoEmsDataLogPacket report = messageBoard.getEnergyReport(p.batteryVolts, p.batteryWatts, p.solarVolts, p.solarWatts, p.limit, p.coalesceCount);
					if(report != null) {
						client.infoProtocol.send(report);
					}
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket p) {
			try {
				InfoEmsCurrentDataPacket data = unit.getEnergyData(false);
				if(data != null) {
					client.infoProtocol.send(data);
				}
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * The requested date is stored before the board is asked, so whichever sensorLogs callback
		 * runs can match against it, even when the board answers at once.
		 */
		@Override public void sensorLogRequestPacket(InfoSensorLogRequestPacket p) {
			wantSensorLogs = p.requestDate;
			try {
				messageBoard.requestSensorLogs(p.requestDate);
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * The history array is joined with "," by Utilities.join and sent as the "Battery History"
		 * configuration value.
		 */
		@Override public void historicalBatteryVoltageRequestPacket(InfoHistoricalBatteryVoltageRequestPacket p) {
			try {
				double[] history = unit.getBatteryHistory();
				sendConfig("Battery History", Utilities.join(",", history));			
			} catch(Exception ex) {
				warn(ex);
			}
		}
	}

	/**
	 * Sends a control-channel message. An EOFException is dropped silently, and any other
	 * IOException is logged to the server log rather than through warn.
	 */
	void sendSolarnetControlMessage(SolarNetControlMessage message)
	{
		try
		{
			client.solarnetControlProtocol.sendMessage(message);
		}
		catch (EOFException e)
		{
		}
		catch (IOException ex)
		{
			Log.error("CLIENT_CONNECTION", ex);
		}
	}









	/**
	 * Relays channel-2 library requests to the selected message board. Every handler first calls
	 * abortIfNotConnected. Slow board round trips run on the I/O pool. The list requests only ask
	 * the board, whose answers come back later through libraryList and listOfLibraries.
	 */
	class MyLibrarian extends LibrarianPacketHandler {

		/**
		 * When the board is disconnected, sends error 2 with "Not connected to the unit." and
		 * returns true.
		 */
		private boolean abortIfNotConnected() {
			if(!messageBoard.isConnected()) {
				try {
					client.librarianProtocol.sendError(2, "Not connected to the unit.");
				} catch(IOException ex) {
					warn(ex);
				}
				return true;
			}
			return false;
		}

		/**
		 * Without canCreateMessages, an insertion still succeeds when the message equals the
		 * account library's message of the same title. Re-sending an unchanged library message is
		 * therefore allowed, while a new or altered one is refused with error 200. Failures while
		 * storing are reported as error 201 with the exception text, or with "[Internal Error]"
		 * when the exception has no message.
		 */
		@Override public void itemInsertionPacket(LibrarianItemInsertionPacket p) {

			if(abortIfNotConnected()) return;

			SolarNetServer.ioThreadPool.execute( () -> {

				try {
					Sequence message = p.getItem();
					Sequence library_item = null;

					if(!account.canCreateMessages) {
						// It's OK if it's already in the library.
						library_item = account.library.findMessage(message.getTitle());
					}

					// account may not create messages, and this is not the same as an item in their library
					if(!account.canCreateMessages && !message.equals(library_item)) {
						client.librarianProtocol.sendError(200, "You do not have permission to define a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to define message (\"%s\") without permission", message.getTitle());
						
					} else {
						try {
							messageBoard.putMessage("", message);

							SolarNetLog.log(organization, account, messageBoard, "library", "Defined message \"%s\"", p.getItem().getTitle());
							client.librarianProtocol.acknowledgeInsertion("", p.getItem().getTitle());
						} catch(Exception ex) {
							String error = ex.getMessage();
							Log.warn("CLIENT_CONNECTION", messageBoard.getLoggingID(), ex);
							try {
								if(error == null) {
									error = "[Internal Error]";
								}
								client.librarianProtocol.sendError(201, error);
							} catch(Exception ex1) {
								Log.warn("CLIENT_CONNECTION", ex1);
							}
						}
					}
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}

		/**
		 * Insertion into a named library on the board needs canCreateMessages outright. Errors go
		 * back as 201 with the exception's toString.
		 */
		@Override public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			if(abortIfNotConnected()) return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if(account.canCreateMessages) {
						try {
							messageBoard.putMessage(p.getLibraryName(), p.getItem());
							
							SolarNetLog.log(organization, account, messageBoard, "library", "Defined message \"%s\" in \"%s\"", p.getItem().getTitle(), p.getLibraryName());
							client.librarianProtocol.acknowledgeInsertion(p.getLibraryName(), p.getItem().getTitle());
						} catch(Exception ex) {
							try {
								client.librarianProtocol.sendError(201, ex.toString());
							} catch(Exception ex1) {
								Log.warn("CLIENT_CONNECTION", ex1);
							}
						}
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to define a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to define message (\"%s\") without permission", p.getItem().getTitle());
					}
				} catch(IOException ex) {
					warn(ex);
				}
			});
		}

		/**
		 * The empty library name addresses the board's working library. A null item is reported as
		 * error 17.
		 */
		@Override public void itemRequestPacket(LibrarianItemRequestPacket p) {
			if(abortIfNotConnected()) return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence item = messageBoard.getMessage("", p.getItemName());
					if(item != null) {
						client.librarianProtocol.sendItem(item);
					} else {
						client.librarianProtocol.sendError(17, "Unable to get message from unit.");
					}
					
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}


		@Override public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			if(abortIfNotConnected()) return;

			SolarNetServer.ioThreadPool.execute(() -> {
					try {
						client.librarianProtocol.sendLibraryItem(p.getLibraryName(),
								messageBoard.getMessage(p.getLibraryName(), p.getItemName()));
					} catch(Exception | Error ex) {
						warn(ex);
					}
			});
		}

		/**
		 * Asks the board for its "Working" list. The list arrives later through libraryList, which
		 * sends it both as the item list and as the "Working" library list.
		 */
		@Override public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
			if(abortIfNotConnected()) return;

			try {
				messageBoard.requestLibraryList("Working");
			} catch(Exception ex) {
				warn(ex);
			}
		}

		@Override public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			if(abortIfNotConnected()) return;

			try {
				String libraryName = p.getLibraryName();
				messageBoard.requestLibraryList(libraryName);
			} catch(Exception ex) {
				warn(ex);
			}
		}

		/**
		 * The item name is read before the task is queued. With permission, the board deletes the
		 * item and the client gets an acknowledgement plus a delete notice. Any exception becomes
		 * error 201.
		 */
		@Override public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			if(abortIfNotConnected()) return;
			
			String item = p.getItemName();
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if(account.canCreateMessages) {
						messageBoard.deleteMessage("", item);
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted \"%s\"", item);
						client.librarianProtocol.acknowledgeDeletion("", item);
						client.librarianProtocol.deleteItem(item);
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to delete a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to delete message (\"%s\") without permission", item);
					}
				} catch(Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
					try {
						client.librarianProtocol.sendError(201, "Error deleting message: " + ex);
					} catch(IOException ex1) {
						Log.error("CLIENT_CONNECTION", ex1);
					}
				}
			});
		}

		@Override public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			if(abortIfNotConnected()) return;

			String item = p.getItemName();
			String library = p.getLibraryName();
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if(account.canCreateMessages) {
						messageBoard.deleteMessage(library, item);
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted \"%s\" in \"%s\"", item, library);
						client.librarianProtocol.acknowledgeDeletion(library, item);
						client.librarianProtocol.deleteLibraryItem(library, item);
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to delete a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to delete message (\"%s\") without permission", item);
					}
				} catch(Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
					try {
						client.librarianProtocol.sendError(201, "Error deleting message: " + ex);
					} catch(IOException ex1) {
						Log.error("CLIENT_CONNECTION", ex1);
					}
				}
			});
		}

		@Override public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			if(abortIfNotConnected()) return;
		}

		@Override public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			if(abortIfNotConnected()) return;
		}

		/**
		 * The board's answer arrives later through listOfLibraries.
		 */
		@Override public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
			if(abortIfNotConnected()) return;

			try {
				if(messageBoard != null) {
					messageBoard.requestListOfLibraries();
				}
			} catch(Exception | Error ex) {
				warn(ex);
			}
		}
	}



	public static final SolarNetLibrarian SNL_NULL_ARRAY[] = new SolarNetLibrarian[0]; 

	/**
	 * Serves channel 5 from server-side libraries: "Reference" is the shared
	 * SolarNetServer.referenceLibrary, and "Working" (or "") is the account library. Requests
	 * without a library name use the account library while the account works in its own
	 * organization, and the current organization's library after a switch. The notifyOf methods
	 * push library changes to the client, and this object registers as a listener when the client
	 * asks for a list.
	 */
	public class SolarNetLibrarian extends LibrarianPacketHandler {
		
		/**
		 * This is (for built-in resources) the name of a librarian-based library (known as
		 * Reference to the user) that contains predefined resources (images, messages, etc)
		 */
		private static final String REFERENCE_LIBRARY_NAME = "Reference";
		
		/**
		 * This is the name of a librarian-based library (known as Working
		 * to the user) that contains account-specific objects.
		 */			
		private static final String ACCOUNT_LIBRARY_NAME = "Working";

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			// Example of the library choice: an account of North working in North writes to its
			// account library; after setCurrentOrganization to South, it writes to South's
			// library.
			try {
				if (account.canCreateMessages) {
					Sequence message = p.getItem();
					Log.info("CLIENT_CONNECTION", "itemInsertionPacket for message %s in %s's library.", message.getTitle(), organization.name);

					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					library.putMessage(message);
					client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
					SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());

					SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message without permission.");
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * Reference items go out only as "Reference" library items. All others are sent both as a
		 * plain item and as a "Working" library item.
		 */
		public void notifyOfNewMessage(SolarNetLibrary library, Sequence item) {
			try {
				if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.sendLibraryItem("Reference", item);
				} else {
					client.solarnetLibrarianProtocol.sendItem(item);
					client.solarnetLibrarianProtocol.sendLibraryItem("Working", item);
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * Deletions from the account or organization library are sent as a plain delete and a
		 * "Working" delete. Reference deletions are sent only as a "Reference" delete, and any
		 * other library is ignored.
		 */
		public void notifyOfMessageDeletion(SolarNetLibrary library, String messageName) {
			try {			
				if (library == account.library || library == organization.library) {
					client.solarnetLibrarianProtocol.deleteItem(messageName);
					client.solarnetLibrarianProtocol.deleteLibraryItem("Working", messageName);
				} else if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.deleteLibraryItem("Reference", messageName);
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * Registers as a listener on the chosen library before sending its list, so changes made
		 * after the list is read can still reach this connection.
		 */
		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
			try {
				SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
				library.addListener(solarnetLibrarianProtocol);

				client.solarnetLibrarianProtocol.sendItemList(library.getMessageList());
			} catch (Exception ex) {
				warn(ex);
			}
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p) {
			try {
				
				SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
				client.solarnetLibrarianProtocol.sendItem(library.findMessage(p.getItemName()));
			} catch (Exception ex) {
				warn(ex);
			}
		}
		 
		/**
		 * The message returned by removeMessage is passed to the collaborator together with the
		 * library it came from.
		 */
		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			try {
				if (account.canCreateMessages) {
					String item_name = p.getItemName();
					SolarNetLibrary library = organization == account.organization ? account.library : organization.library;
					Sequence msg = library.removeMessage(item_name);
					client.solarnetLibrarianProtocol.acknowledgeDeletion("", item_name);

					SolarNetServer.solarnetCollaborator.modifiedMessage(library, msg);

					Log.info("CLIENT_CONNECTION", "Deleted message \"%s\" in %s's library.", item_name, organization.name);
					SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\"", p.getItemName());
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to delete messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to delete message %s without permission.", p.getItemName());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}

    	/**
    	 * "Reference" registers on and lists the shared library; "Working" or "" does the same
    	 * with the account library. Any other name gets no reply.
    	 */
    	@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			try {
				String library = p.getLibraryName();

				if ("Reference".equals(library)) { 
					SolarNetServer.referenceLibrary.addListener(solarnetLibrarianProtocol);
					client.solarnetLibrarianProtocol.sendLibraryItemList(library, SolarNetServer.referenceLibrary.getMessageList());
				} else if ("Working".equals(library) || "".equals(library)) { 
					account.library.addListener(solarnetLibrarianProtocol);
					client.solarnetLibrarianProtocol.sendLibraryItemList(library, account.library.getMessageList());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			try {
				String libraryName = p.getLibraryName();
				String itemName = p.getItemName();

				if (debug) {
					Log.info("CLIENT_CONNECTION", "libraryItemRequestPacket for %s.%s", libraryName, itemName);
				}

				if ("Reference".equals(libraryName)) { 
					client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, SolarNetServer.referenceLibrary.findMessage(itemName));
				} else if ("Working".equals(libraryName) || "".equals(libraryName)) { // all operations on a working library get forwarded to our local library.
					client.solarnetLibrarianProtocol.sendLibraryItem(libraryName, account.library.findMessage(itemName));
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
		

		/**
		 * Reference insertions need canCreateMessages and a current organization with one fixed
		 * name, and they send no acknowledgement. Working insertions go to the account library and
		 * are acknowledged twice, under "" and under "Working".
		 */
		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			try {
				if (account.canCreateMessages) {
					String libraryName = p.getLibraryName();

					if ("Reference".equals(libraryName)) { // Reference.
						if ("SolarTech".equals(organization.name)) { // only the owning organization may add to the reference library.
							Sequence item = p.getItem();

							SolarNetServer.referenceLibrary.putMessage(item);

							Log.info("CLIENT_CONNECTION", "libraryItemInsertionPacket for message %s in library \"%s\".", item.getTitle(), libraryName);
							SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\" in the library \"%s\"", item.getTitle(), libraryName);									
						}
					} else if ("Working".equals(libraryName) || "".equals(libraryName)) { // all operations on a working library get forwarded to our local library.
						Sequence message = p.getItem();
						account.library.putMessage(message);
						client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
						client.solarnetLibrarianProtocol.acknowledgeInsertion("Working", message.getTitle());
						SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());

						SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
					}
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message in library \"%s\" without permission.", p.getLibraryName());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
	
		/**
		 * Mirrors libraryItemInsertionPacket. Reference deletions need the same fixed organization
		 * name and are acknowledged once, under the given name. Working deletions are acknowledged
		 * under "" and "Working" and passed to the collaborator with the account library.
		 */
		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			try {
				if (account.canCreateMessages) {
					String libraryName = p.getLibraryName();

					if ("Reference".equals(libraryName)) { // Reference.
						if ("SolarTech".equals(organization.name)) { // only the owning organization may remove from the reference library.
							String itemName = p.getItemName();

							SolarNetServer.referenceLibrary.removeMessage(itemName);
							client.solarnetLibrarianProtocol.acknowledgeDeletion(libraryName, itemName);

							Log.info("CLIENT_CONNECTION", "libraryItemDeletionPacket for message %s in library \"%s\".", itemName, libraryName);
							SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\" in the library \"%s\"", itemName, libraryName);									
						}
					} else if ("Working".equals(libraryName) || "".equals(libraryName)) { // all operations on a working library get forwarded to our local library.
						String item_name = p.getItemName();
						Sequence msg = account.library.removeMessage(item_name);
						client.solarnetLibrarianProtocol.acknowledgeDeletion("", item_name);
						client.solarnetLibrarianProtocol.acknowledgeDeletion("Working", item_name);

						SolarNetServer.solarnetCollaborator.modifiedMessage(account.library, msg);

						Log.info("CLIENT_CONNECTION", "Deleted message \"%s\" in %s's library.", item_name, organization.name);
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the message \"%s\"", p.getItemName());
					}
				} else {
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to delete messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to delete a the message %s in library \"%s\" without permission.", p.getItemName(), p.getLibraryName());
				}
			} catch (Exception ex) {
				warn(ex);
			}
		}
	
		@Override
		public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			try {
				SolarNetLog.log(organization, account, messageBoard, "library", "Created the library \"%s\"", p.getLibraryName());
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		public void notifyOfLibraryCreation(String libraryName) {
			try {
				client.solarnetLibrarianProtocol.createLibrary(libraryName);
			} catch (Exception ex) {
				warn(ex);
			}
		}
	
		@Override
		public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			try {
				SolarNetLog.log(organization, account, messageBoard, "library", "Deleted the library \"%s\"", p.getLibraryName());
			} catch (Exception ex) {
				warn(ex);
			}
		}

		public void notifyOfLibraryDeletion(String libraryName) {
			try {
				client.solarnetLibrarianProtocol.deleteLibrary(libraryName);
			} catch (Exception ex) {
				warn(ex);
			}
		}

		/**
		 * Always offers the same two libraries, whatever the client holds.
		 */
		@Override
		public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
			try {
				String[] list = {"Reference", "Working"};
				client.solarnetLibrarianProtocol.sendLibraryList(list);
			} catch (Exception ex) {
				warn(ex);
			}
		}
		
		/**
		 * The id is not used; any change resends the full library description.
		 */
		public void notifyOfLibraryChange(ObjectId id) {
			describeLibrarySignPanelToClient(null,null);
		}
	}

	/**
	 * Display-driver handler for one board index; setUpSecureProtocol creates it for board 0.
	 * Requests that query the board run on the I/O pool, and several return quietly when the board
	 * is disconnected.
	 */
	class MyDisplayDriver extends PacketHandler {
		// Which display board does this handler represent?
		private final int boardIndex;

		public MyDisplayDriver(int which) {
			this.boardIndex = which;
		}

		/**
		 * The flag is set before the connection check, so later nowPlaying callbacks are forwarded
		 * even when this request finds the board disconnected.
		 */
		public void sequenceQueryPacket(SequenceQueryPacket packet) {
			wantsDisplayNotifications = true;
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}

		/**
		 * A description whose boardWidth is -1 suppresses the reply.
		 */
		public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				SignPanelDescription d = messageBoard.getSignPanelDescription(boardIndex);
				if ( d.boardWidth != -1 ) {
					try {
						client.displayDriverProtocol[boardIndex].sendCapabilities(d.boardWidth, d.boardHeight,
							d.frameDelay, d.bitsPerPixel, d.bitsPerColor);
					}
					catch (Exception ex) {
						System.out.println("Error on board "+boardIndex+" and the description is "+d);
						warn(ex);
					}
				}
			});
		}

		public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet) {
		}

		/**
		 * Sends the message board's status for this index, or the unit's overall status when the
		 * unit is not a message board.
		 */
		public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet) {
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if (messageBoard != null) {
						client.displayDriverProtocol[boardIndex].sendSignStatus(messageBoard.getOperationalStatus(boardIndex));
					}
					else {
						client.displayDriverProtocol[boardIndex].sendSignStatus(unit.getOperationalStatus());
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}

		/**
		 * Passes the client's packet unchanged to display driver 0 of the board.
		 */
		public void setTestModePacket(SetTestModePacket packet) {
			try {
				messageBoard.sendDisplayDriverPacket(0, packet);
			} catch (IOException ex) {
				warn(ex);
			}
		}

		public void testModulePacket(TestModulePacket packet) {
			try {
				messageBoard.sendDisplayDriverPacket(0, packet);
			} catch (IOException ex) {
				warn(ex);
			}
		}

		/**
		 * Fetches a pixel failure report with getPixelFailureReport(true) on the I/O pool, and
		 * sends it on display driver 0 when one comes back.
		 */
		public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				PixelFailureReportPacket report = messageBoard.getPixelFailureReport(true);
				if (report != null) {
					try {
						client.displayDriverProtocol[0].send(report);
					} catch (IOException ex) {
						warn(ex);
					}
				}
			});
		}
	}

	/**
	 * Scheduler handler for one board index. The six insertion handlers share one pattern: with
	 * canScheduleMessages the schedule is logged and inserted; otherwise only the attempt is
	 * logged, and the client gets no reply. Cancellation follows the same rule.
	 */
	class MyScheduler extends SchedulerPacketHandler {
		// Which display board does this handler represent?
		private final int boardIndex;

		// Create a handler for the given display board
		public MyScheduler(int i) {
			boardIndex = i;
		}

		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void recurrentPacket(SchedulerRecurrentPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void cancellationPacket(SchedulerCancellationPacket p) {
			if ( account.canScheduleMessages ) {
				Schedule schedule = p.getCanceledSchedule();
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Removed schedule: " + schedule);
				messageBoard.cancelSchedule(boardIndex, schedule );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to remove schedule without permission.");
			}
		}
		/**
		 * Answers only when a connected board exists. The schedule list is fetched and sent from
		 * the I/O pool.
		 */
		public void informationRequestPacket(SchedulerInformationRequestPacket p) {
			if ( messageBoard != null && messageBoard.isConnected()) {
				SolarNetServer.ioThreadPool.execute(() -> {
					try {
						client.schedulerProtocol[boardIndex].sendScheduleList(messageBoard.getScheduleList(boardIndex));
					}
					catch (Exception ex) {
						warn(ex);
					}
				});
			}
		}
		/**
		 * Looks the title up in the board's working library ("") and makes that message the
		 * default for this board index.
		 */
		public void sequencePacket(SchedulerSequencePacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String title = p.getSequenceTitle();
					Sequence message = messageBoard.getMessage("", title);
					SolarNetLog.log(organization, account, messageBoard, "message", "Set displaying message to \"" + title + "\"");
					messageBoard.setDefaultMessage(boardIndex, message, false);
				} catch (IOException ex) {
					warn(ex);
				}
			});
		}
		/**
		 * Needs a connected board and canScheduleMessages. An empty or null title passes null to
		 * setOverrideMessage.
		 */
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}
			if ( account.canScheduleMessages ) {				
				SolarNetServer.ioThreadPool.execute(() -> {
					try {
						String title = p.getSequenceTitle();
						Sequence message = null;
						if ( title != null && !"".equals(title) ) {
							message = messageBoard.getMessage("", title);
						}
						SolarNetLog.log(organization, account, messageBoard, "message", "Set override displaying message to \"" + title + "\""); 
						messageBoard.setOverrideMessage(boardIndex, message);
					} catch (IOException ex) {
						warn(ex);
					}
				});
			} else {
				SolarNetLog.log(organization, account, messageBoard, "message", "Tried to set override message without scheduling permission.");
			}
		}
		public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {
			messageBoard.requestOverrideMessage(boardIndex);
		}
		public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String m = messageBoard.getDefaultMessageTitle(boardIndex);
					if ( m != null ) {
						client.schedulerProtocol[boardIndex].setDefaultSequence(m);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}

		/**
		 * Ends with wantsDisplayNotifications true whatever the packet asked, and logs a request
		 * that asked for false. If the board is connected, the currently playing sequence is then
		 * sent at once.
		 */
		@Override
		public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p) {
			wantsDisplayNotifications = p.notifyOfMessage;
			if ( !p.notifyOfMessage ) {
				Log.info("CLIENT_CONNECTION", "%s.%s: WTF? display notification request that doesn't want display notifications?", organization, unit.getName());
				wantsDisplayNotifications = true;
			}
			
			if(!messageBoard.isConnected()) {
				return;
			}
			// Now immediately notify the SolarNetClient of the currently-playing message.
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}
	}




	/**
	 * Answers only the two notification requests; every other events packet is accepted and
	 * ignored. Both answers need canCreateMessages and a message board, and each sends the
	 * matching entries of getAvailableSources.
	 */
	class MySourceDaemon implements EventsPacketHandler {
		public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
		public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
		public void descriptionPacket(EventsEventDescriptionPacket p) {}
		public void subscriptionPacket(EventsFilterPacket p) {}			
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
		public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}
		public void eventPacket(EventsEventPacket p) {}
		public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}
		public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}			
		public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}			
		public void argumentPacket(EventsArgumentPacket p) {}			
		public void dataRequestPacket(EventsDataRequestPacket p) {}
		public void textDataPacket(EventsTextDataPacket p) {}
		public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
		public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

		/**
		 * Sends only the event descriptions among the board's sources.
		 */
		@Override
		public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
			if ( account.canCreateMessages && messageBoard != null ) {
				try {
					for ( EventsPacket s : messageBoard.getAvailableSources() ) {
						if ( s instanceof EventsEventDescriptionPacket ) {
							client.sourceProtocol.send(s);
						}
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}

		/**
		 * Sends only the text and graphics source descriptions among the board's sources.
		 */
		@Override
		public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
			if ( account.canCreateMessages && messageBoard != null ) {
				try {
					for ( EventsPacket s : messageBoard.getAvailableSources() ) {
						if ( s instanceof EventsTextSourceInformationPacket || s instanceof EventsGraphicsSourceInformationPacket ) {
							client.sourceProtocol.send(s);
						}
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}

		@Override
		public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}

		@Override
		public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
		
		public void connectionOpened() {
		}
		
		public void connectionClosed() {
		}
	}			
			
	/**
	 * Connection manager of the radar proxy. setupProxy creates it, tearDownProxy disconnects and
	 * clears it, and RadarSensorProxy.isConnected reads its connected flag. Null means no proxy is
	 * open.
	 */
	VpnConnectionManager cm;
	
	
	


	
	
	/** The organization we belong to */
	
	/** The account we used to log in*/
	
	/** Whether or not we would like to receive notifications on what's being displayed */
	
	
	
	
	private final class MyArrowBoardHandler extends ArrowBoardPacketHandler {
		/**
		 * Queries are answered on the I/O pool with the board's current pattern. A change needs
		 * canScheduleMessages and is logged with the old and new pattern names. Only a non-null
		 * error from setPattern produces a MsgArrowBoardError reply.
		 */
		@Override
		public void pattern( MsgPattern msg ) {
			SolarNetServer.ioThreadPool.execute(()->{
				try {
					if( msg.query ) {
						msg.query = false;
						msg.pattern = arrowBoard.getPattern();
						client.arrowboardProtocol.send(msg);
					} else {
						Log.info("CLIENT_CONNECTION", "Got pattern message "+msg+" for "+unit.getName());
						if( account.canScheduleMessages) {
							// TODO we need more sophisticated access control rather than just limiting to schedule access.
							SolarNetLog.log(organization, account, unit, "message", "Changed arrow pattern from %s to %s.", ArrowBoardPatterns.PATTERN_NAMES[arrowBoard.getPattern()], ArrowBoardPatterns.PATTERN_NAMES[msg.pattern]);
							String error = arrowBoard.setPattern(msg.pattern);
							if( error != null ) {
								MsgArrowBoardError r = new MsgArrowBoardError();
								r.pattern = msg.pattern;
								r.error = error;
								client.arrowboardProtocol.send(r);
							}
						}
					}
				} catch (Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
				}
			});
		}
		
		/**
		 * Queries return the board's intensity. A change needs canConfigureUnit and gets no
		 * answer.
		 */
		@Override
		public void intensityControl( MsgIntensityControl msg) {
			SolarNetServer.ioThreadPool.execute(()->{
				try {
					if( msg.query ) {
						msg.query = false;
						msg.intensity = arrowBoard.getIntensity();
						client.arrowboardProtocol.send(msg);
					} else {
						if( account.canConfigureUnit) {
							arrowBoard.setIntensity(msg.intensity);
						}
					}
				} catch (Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
				}
			});
		}
	}
	

	/**
	 * Command the server to change which unit it's talking to.
	 */
	void setCurrentUnit( Asset newUnit, boolean sendResponse ) {
		// The old unit's listener is removed and the typed references cleared before the new unit
		// is assigned. A switch from a message board to an arrow board therefore leaves no
		// messageBoard from the previous unit behind.
		Asset oldUnit = unit;
		if( oldUnit != null ) {
			oldUnit.removeListener(this);
		}
		
		messageBoard = null;
		arrowBoard = null;
		
		unit = newUnit;

		if( newUnit instanceof MessageBoard) messageBoard = ((MessageBoard)newUnit);
		if( newUnit instanceof ArrowBoard) arrowBoard = ((ArrowBoard)newUnit);
		if( newUnit instanceof SolarCommSensor) solarCommSensor = (SolarCommSensor) newUnit;

		passthroughConnection = false;

		// From here on, the new unit can call this connection's listener methods.
		newUnit.addListener(this);
		
		try {
			// The optional empty success response goes out before the MsgUnitConnected message, so
			// a client that asked for the switch gets its answer first.
			if (sendResponse)
			{
				sendResponse(true, ""); // send out an empty success response.
			}

			MsgUnitConnected conn = unit.getConnectedMessage();
			sendSolarnetControlMessage( conn );
			
			if( unit.isActive() ) {
				if( unit.isConnected() ) {
					// For a connected unit that is ready for queries, the initial state is pushed
					// from the I/O pool: location, board-0 capabilities, energy data, projected
					// runtime, sign status and the sequence now playing.
					if(unit.readyToAnswerQueries()) {
						SolarNetServer.ioThreadPool.execute(()->{
							// tee up async initial query.
							try {
								GpsPosition pos = unit.getPosition();
								if( pos != null ) {
									sendConfig("Location", pos.toInfoVariableFormat());
								}
								
								if( messageBoard != null ) {
									SignPanelDescription d = messageBoard.getSignPanelDescription(0);
									if( d.boardWidth != -1 ) {
										client.displayDriverProtocol[0].sendCapabilities(d.boardWidth, d.boardHeight, d.frameDelay, d.bitsPerPixel, d.bitsPerColor);
									}

									InfoEmsCurrentDataPacket data = messageBoard.getEnergyData(false);
									if( data != null)  {
										client.infoProtocol.send(data);
									}
									sendConfig("Projected Runtime", Double.toString(unit.getProjectedRuntime(false)));
									client.displayDriverProtocol[0].sendSignStatus(messageBoard.getOperationalStatus(0));
									Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(0, false);
									if( currentlyPlaying != null ) {
										client.displayDriverProtocol[0].sendSequence(currentlyPlaying);
									}
								}
							} catch( Exception ex ) {
								Log.error("CLIENT_CONNECTION", ex);
							}
						});
					}
					// Check if the connection is actually still good.
					unit.verifyConnection();
				} else {
					// A disconnected active unit still reports its last position. A reconnect is
					// requested when its last successful connection is under a week old:
					// 1000*60*60*24*7 = 604 800 000 ms, which still fits in an int.
					GpsPosition pos = unit.getPosition();
					if( pos != null ) {
						sendConfig("Location", pos.toInfoVariableFormat());
					}
					unit.verifyStatus();
					//notify the board that a reconnect is requested
					try {
						//only do this if the connection is "recent", say less than a week old.
						if(messageBoard != null && System.currentTimeMillis() - unit.getLastSuccessfulConnectionTime() < 1000 * 60 * 60 * 24 * 7)
						{
							messageBoard.immediateReconnectRequested(null);
						}
					} catch (Exception | Error ex) {
						warn(ex);
					}
				}
			}
		} catch( Exception | Error ex ) {
			// something's gone wrong, but no reason why it should be exceptional since it's entirely possible
			// for the net to go down in between any two instructions here.
			Log.error("CLIENT_CONNECTION", "Error during the setting of the current unit.", ex);
		}
	}


	
	/**
	 * Forwarded only while the client wants display notifications.
	 */
	@Override
	public void nowPlaying(int boardNumber, Sequence message) {
		try {
			if( wantsDisplayNotifications ) {
				client.displayDriverProtocol[boardNumber].sendSequence(message);
			}
		} catch( Exception ex ) {
			// shouldn't happen, but can if the network goes down at an inopportune moment.
			warn(ex);
		}
	}

	@Override
	public void operationalStatus(int boardNumber, int status) {
		try {
			if( wantsDisplayNotifications ) {
				client.displayDriverProtocol[boardNumber].sendSignStatus(status);
			}
		} catch (Exception ex) {
			Log.warn("CLIENT_CONNECTION", messageBoard.unitName + ": ", ex);
		}
	}
	
	
	/**
	 * Resends the unit's full connected message on every change.
	 */
	@Override
	public void unitConnectionChanged( boolean connected ) {
		MsgUnitConnected conn = unit.getConnectedMessage();
		sendSolarnetControlMessage( conn );
		
	}
	
	
	@Override
	public void scheduleAdded(int boardNumber, Schedule schedule) {
		try {
			client.schedulerProtocol[boardNumber].send(schedule);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void scheduleRemoved(int boardNumber, Schedule schedule) {
		try {
			client.schedulerProtocol[boardNumber].cancelSchedule(schedule);
		} catch (Exception ex) { warn(ex); }
	}
	
	/**
	 * Only carrier sessions with a message board selected pass the change on.
	 */
	@Override
	public void unitInfoChanged() {
		if (clientCarrierConnection != null && messageBoard != null) {
			clientCarrierConnection.unitChanged(messageBoard);
		}
	}
	
	/**
	 * Sends the create message with the connection address replaced by "N/A" for units where
	 * isSolarCommDevice() holds, unless the account is a superuser.
	 */
	@Override
	public void notifyClientOfUnitInfoChanging(Asset unit) {
		try {
			MsgCreateUnit msg = unit.getCreateMessage();
			if(unit.isSolarCommDevice() && !this.account.isSuperUser)
				msg.connectionAddress = "N/A";
			sendSolarnetControlMessage(msg);
		} catch (Exception ex) {
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void defaultMessage(int which, String title) {
		try {
			client.schedulerProtocol[which].setDefaultSequence(title);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void position(GpsPosition gpsPosition) {
		try {
			client.infoProtocol.sendConfiguration("Location", gpsPosition.toInfoVariableFormat());
		} catch (Exception ex) { warn(ex); }
	}
	
	/**
	 * Sends the account library's description with the given font data and a panel size. The size
	 * is that of the narrowest full-matrix panel among the organization's active boards, with ties
	 * broken by the lower height, counting only widths above 18 and heights below 60000; if none
	 * qualifies, 48x27 is used. Example: panels 48x27, 30x20, 30x16 and 18x10 give 30x16, because
	 * 18 is excluded and 30x16 beats 30x20 on height.
	 */
	private void describeLibrarySignPanelToClient(String[] fontFamilies, String fontFamily) {
		try {
			MsgLibraryDescription d = account.library.getLibraryDescription();
			d.fontFamilies = fontFamilies;
			d.fontFamily = fontFamily;
			
			int w = Integer.MAX_VALUE;
			int h = Integer.MAX_VALUE;
	
			for(MessageBoard unit : organization.messageBoards.values()) 
				for(int i = 0 ; i < unit.getSignPanelCount() ; ++i) {
					if(unit.isActive() && "fullmatrix".equals(unit.getMessageBoardType(true))) { 
						SignPanelDescription sp = unit.getSignPanelDescription(i);
						
						if(sp.boardWidth > 18 && sp.boardHeight < 60000) {
							if(sp.boardWidth < w) {
								w = sp.boardWidth;
								h = sp.boardHeight;
							} else if(sp.boardWidth == w && sp.boardHeight < h)
								h = sp.boardHeight;
						}
					}
			}
			
			if(w != Integer.MAX_VALUE) {
				d.width = w;
				d.height = h;
			} else {
				d.width = 48;
				d.height = 27;
			}
			
			client.solarnetControlProtocol.sendMessage(d);
		} catch (Exception ex) { warn(ex); }
	}
	
	@Override
	public void arrowboardPattern(int pattern) {
		try {
			MsgPattern msg = new MsgPattern();
			msg.query = false;
			msg.pattern = pattern;
			client.arrowboardProtocol.send(msg);
		} catch (Exception ex) {
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void unitAdded(Asset a) {
		try {
			Log.info("CLIENT_CONNECTION", "Letting client know aobut new unit %s", a.getName());
			MsgCreateUnit msg = a.getCreateMessage();
			sendSolarnetControlMessage(msg);
		} catch (Exception ex) {
			Log.error("CLIENT_CONNECTION", ex);
		}
	}
	
	@Override
	public void unitRemoved(Asset asset) {
	}
	
	/**
	 * Forwarded only to accounts that can create accounts, and only after this connection has sent
	 * a log command.
	 */
	@Override
	public void debugLogs(InfoDebugLogPacket p) {
		if(account.canCreateAccounts && wantsDebuggingLogsFromUnit) {
			try {
				client.infoProtocol.send(p);
			} catch (Exception ex) { warn(ex); }
		}
	}
	
	@Override
	public void radarBinary(InfoRadarBinaryPacket p) {
		try {
			client.infoProtocol.send(p);
		} catch (Exception ex) { warn(ex); }
	}
	
	/**
	 * The passphrase is sent as UTF-8 bytes, and only to accounts that can configure units.
	 */
	@Override
	public void communicationsPassphrase(String secret) {
		if (account.canConfigureUnit) {
			try {
				client.infoProtocol.setSecret(secret.getBytes("UTF-8"));
			} catch (Exception ex) {
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
	}
	
	/**
	 * Event source descriptions reach only accounts that can create messages.
	 */
	@Override
	public void sourceDescription(EventsPacket p) {
		if(account.canCreateMessages) {
			try {
				client.sourceProtocol.send(p);
			} catch(IOException ex) { warn(ex); }
		}
	}
	
	@Override
	public void listOfLibraries(ArrayList<String> new_list) {
		try {
			client.librarianProtocol.sendLibraryList(new_list.toArray(NULL_STRING_ARRAY));
		} catch (Exception ex) { warn(ex); }
	}
		
	/**
	 * A null or empty library name is treated as "Working", and working items are also sent as
	 * plain items.
	 */
	@Override
	public void message(String libraryName, Sequence message) {
		try {
			if(libraryName == null || "".equals(libraryName)) {
				libraryName = "Working";
			}
			client.librarianProtocol.sendLibraryItem(libraryName, message);
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null) {
				client.librarianProtocol.sendItem(message);
			}
		} catch(IOException ex) { warn(ex); }
	}
	
	/**
	 * Deletions get the same name handling: "Working" deletions are also sent as plain item
	 * deletions.
	 */
	@Override
	public void messageDeleted(String libraryName, String title) {
		try {
			if(libraryName == null || "".equals(libraryName)) {
				libraryName = "Working";
			}
			
			client.librarianProtocol.deleteLibraryItem(libraryName, title);			
			if("Working".equals(libraryName) || "".equals(libraryName) || libraryName == null) {
				client.librarianProtocol.deleteItem(title);
			}			
		} catch(IOException ex) { warn(ex); }
	}

	@Override
	public void pixelFailureReport(PixelFailureReportPacket report) {
		try {
			client.displayDriverProtocol[0].send(report);
		} catch(IOException ex) { warn(ex); }
	}
	
	/**
	 * The "Working" list is also sent as the plain item list; every list is then sent as a library
	 * item list.
	 */
	@Override
	public void libraryList(String library, String[] items) {
		try {
			if("Working".equals(library)) {
				client.librarianProtocol.sendItemList(items);
			}
			client.librarianProtocol.sendLibraryItemList(library, items);
		} catch(Exception ex) { warn(ex); }
	}
	
	/**
	 * Every warning carries this connection's loggingTag, so once the tag is set, entries name the
	 * session's organization and unit.
	 */
	@Override
	protected void warn(Throwable ex) {
		Log.warn("CLIENT_CONNECTION", loggingTag, ex);
	}

	/**
	 * Answers one pending request. If the first record is less than 15 minutes (15*60*1000 = 900
	 * 000 ms) after the requested date, the packet is forwarded; otherwise the board's cached logs
	 * for that date are sent. For a requested time T, a first record at T+300 000 is forwarded,
	 * while one at T+1 200 000 uses the cache. wantSensorLogs returns to -1 even when sending
	 * fails.
	 */
	@Override
	public void sensorLogs(InfoSensorLogPacket r) {
		if (wantSensorLogs > 0) {
			try {
				if (r.data.length > 0 && r.data[0].date - wantSensorLogs < 15 * 60 * 1000) {
					client.infoProtocol.send(r);
				} else {
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(wantSensorLogs));
				}
			} catch (Exception|Error ex) {
				warn(ex);
			}
			wantSensorLogs = -1;
		}
	}

	/**
	 * Same rule for data points that are already decoded; an empty array falls back to the cache.
	 */
	@Override
	public void sensorLogs(SensorLogDataPoint[] data) {
		if (wantSensorLogs > 0) {
			try {
				if (data.length > 0 && data[0].date - wantSensorLogs < 15 * 60 * 1000) {
					client.infoProtocol.sendSensorLog(data);
				} else {
					client.infoProtocol.sendSensorLog(messageBoard.getCachedSensorLogs(wantSensorLogs));
				}
			} catch (Exception|Error ex) {
				warn(ex);
			}
			wantSensorLogs = -1;
		}
	}
	
	
	/**
	 * Builds the full organization list on the I/O pool and then runs work, so a caller's
	 * follow-up message goes out after the list. Per organization it counts units in nested steps:
	 * undeleted, then active among those, then connected among the active. 10 units with 2
	 * deleted, 6 of the rest active and 4 of those connected give 8, 6 and 4. masterOrgId stays
	 * null for an organization that is its own master. An organization taking over 100 ms, or a
	 * whole list taking over 1 s, is logged.
	 */
	private void sendOrganizationList(Runnable work) {
		SolarNetServer.ioThreadPool.execute(()->{
			MsgOrganizationList list = new MsgOrganizationList();
			list.organizations = new MsgOrganizationList.Organization[SolarNetServer.organizations.size()];
			long start_time = System.nanoTime();
			int i = 0;
			for(Organization org : SolarNetServer.organizations.values()) {
				long benchmarks[] = new long[5];
				benchmarks[0] = System.nanoTime();
				MsgOrganizationList.Organization o = new MsgOrganizationList.Organization();
				o.id = org.id.toString();
				o.enabled = org.enabled;
				o.name = org.name;
				o.comment = org.comment;
				o.enterprise = org.enterprise;
				o.ntcip = org.ntcipEnabled;
				o.smartzone = org.smartzoneEnabled;

				if (!org.id.toString().equals(org.masterOrganization))
					o.masterOrgId = org.masterOrganization;
				else
					o.masterOrgId = null;
				
				benchmarks[1] = System.nanoTime();
				
				SmartZoneCustomerPlan plan = org.getSmartZoneCustomerPlan();
				o.smartzonePlan = plan.plan;
				o.unitCount = org.getUnitList().size();
				
				benchmarks[2] = System.nanoTime();
				
				int undeleted_count = 0;
                int active_count = 0;
                int connected_count = 0;
                for (Asset a : org.getUnitList()) {
                    if (!a.isDeleted()) {
                        undeleted_count++;
                        if (a.isActive()) {
                            active_count++;
                            if (a.isConnected()) connected_count++;
                        }
                    }
                }
                o.undeletedUnitCount = undeleted_count;
                o.activeUnitCount = active_count;
                o.connectedUnitCount = connected_count;
				
				benchmarks[3] = System.nanoTime();
				
				o.masterServer = org.assignedServer != null ? org.assignedServer.hostname : "[none]";				
				list.organizations[i++] = o;
				
				benchmarks[4] = System.nanoTime();
				
				if(benchmarks[4] - benchmarks[0] > 100000000L) {
					Log.info("CLIENT_CONNECTION",
						"ClientConnection.sendOrganizationList: assembling info for %s took too long:\n%s",
						org.name,
						Utilities.formatBenchmarkTimings(benchmarks));
				}
			}
			long finish_time = System.nanoTime();
			if (finish_time - start_time > 1000000000) Log.info("CLIENT_CONNECTION", "ClientConnection.sendOrganizationList: Assembling the organization list took %.1fs", (finish_time - start_time) / 1e9);
			sendSolarnetControlMessage(list);
			if (work != null) {
				work.run();
			}
		});
	}

	/**
	 * Builds a radar sensor description whose id is the sensor's IP address, with one group of
	 * sources per lane. Lanes come from a non-empty override; otherwise type 0 gets lane 1, type 1
	 * gets whatever TransientSidefireRadarReading.getAvailableLanes returns for the id, and other
	 * types get no sources. Each type-0 lane adds sources with readingType 0, 8, 6 and 7; each
	 * type-1 lane adds 0, 9, 10 and 14. Type 1 with lanes 1 and 2 therefore yields eight sources.
	 */
	public ItsSensor getSmartzoneRadarSensorDescription(SmartzoneSensor sensor, ItsSensor s1, ArrayList<Integer> availableLanesOverride) {
		ItsSensor ssr = new ItsSensor();
		ssr.make = s1.make;
		ssr.model = s1.model;
		ssr.id = s1.ipAddress;
		ssr.ipAddress = s1.ipAddress;
		ssr.port = s1.port;
		ssr.name = s1.name;
		ssr.description = s1.description;
		ssr.type = sensor.type;
		ssr.sourcesProvided = new ArrayList<>();
		ArrayList<Integer> availableLanes = new ArrayList<Integer>();
		if (availableLanesOverride != null && !availableLanesOverride.isEmpty()) {
			availableLanes = availableLanesOverride;
		} else if (ssr.type == 0) {
			availableLanes = new ArrayList<Integer>();
			availableLanes.add(1);
		} else if (ssr.type == 1) {
			availableLanes = TransientSidefireRadarReading.getAvailableLanes(ssr.id);
		}
		
		Log.info("CLIENT_CONNECTION", "Available lanes for " + ssr.id + ": " + availableLanes.size());
		for (int i = 0; i < availableLanes.size(); i++) {
			ItsSource s = new ItsSource();
			s.readingType = 0;
			s.sensorType = ssr.type;
			s.description = ssr.description;
			if (ssr.type == 1) {
				s.name =  ssr.name + " Average Speed - Lane " + availableLanes.get(i);
				s.lane = availableLanes.get(i);
			} else {
				s.name =  ssr.name + " Average Speed";
			}
			s.id = ssr.id;
			s.latitude = ssr.latitude;
			s.longitude = ssr.longitude;
			ssr.sourcesProvided.add(s);

			if (ssr.type == 0) {
				s = new ItsSource();
				s.readingType = 8;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name =  ssr.name + " Vehicle Count";
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);

				s = new ItsSource();
				s.readingType = 6;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name =  ssr.name + " Bottom Quartile Speed";
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);

				s = new ItsSource();
				s.readingType = 7;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name =  ssr.name + " Top Quartile Speed";
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
			}
			
			if (ssr.type == 1) {
				s = new ItsSource();
				s.readingType = 9;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Volume - Lane " + availableLanes.get(i);
				s.lane = availableLanes.get(i);
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				s = new ItsSource();
				s.readingType = 10;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Gap - Lane " + availableLanes.get(i);
				s.lane = availableLanes.get(i);
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
				
				s = new ItsSource();
				s.readingType = 11;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 1";
				s.lane = availableLanes.get(i);
	
				s = new ItsSource();
				s.readingType = 12;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 2";
				s.lane = availableLanes.get(i);
	
				s = new ItsSource();
				s.readingType = 13;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 3";
				s.lane = availableLanes.get(i);
				
				s = new ItsSource();
				s.readingType = 14;
				s.sensorType = ssr.type;
				s.description = ssr.description;
				s.name = ssr.name + " Vehicle Count - Lane " + availableLanes.get(i) + ", Class 4";
				s.lane = availableLanes.get(i);
				s.id = ssr.id;
				s.latitude = ssr.latitude;
				s.longitude = ssr.longitude;
				ssr.sourcesProvided.add(s);
			}
		}

		return ssr;
	}

	/**
	 * Per-message view of the proxy state kept in this connection. data is the payload of the
	 * message, while cm, in and out belong to the enclosing ClientConnection and persist between
	 * messages.
	 */
	public class RadarSensorProxy {
		public byte[] data;
		boolean read = false;

		public RadarSensorProxy(MsgRadarSensorProxy msg) {
			this.data = msg.data;
		}

		private String isConnected() {
			if (cm != null && cm.connected) {
				return "connected";
			} else {
				return "not connected";
			}
		}

		/**
		 * Opens a connection manager to the unit's connection address, takes its connection on
		 * port 10002, connects, and points the enclosing in and out at that connection. Returns
		 * "setup", or "setup failed" after any exception.
		 */
		private String setupProxy() {
			Thread readingThread = null;
			try {
				cm = new VpnConnectionManager(SolarNetServer.getSolarTechOrganization(), unit.getConnectionAddress(), 0);
				Connection c = cm.getConnection(10002);
				cm.connect(null);
				in = c.getInputStream();
				out = new DataOutputStream(c.getOutputStream());
				read = true;

				readingThread = new Thread() {
					byte[] byte_buffer = new byte[1024];
					int nRead;

					@Override
					public void run() {
						try {
							while (read) {
								final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								while (read && (nRead = in.read(byte_buffer, 0, byte_buffer.length)) != -1) {
									buffer.write(data, 0, nRead);
									byte_buffer = buffer.toByteArray();
									System.arraycopy(byte_buffer, 0, data, 0, nRead);	
								}
							}
						}
						catch (Exception e) {
							Log.error("CLIENT_CONNECTION", e);
						} 
						finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
									Log.error("CLIENT_CONNECTION", e);
								}
							}
						}
					}
				};
				readingThread.start();

			} catch (Exception e) {
				read = false;
				Log.error("CLIENT_CONNECTION", e);
				return "setup failed";
			} finally {
				if (readingThread != null) {
					readingThread.interrupt();
					readingThread = null;
				}
			}
			return "setup";
		}

		/**
		 * Clears read, then disconnects an open manager. cm is set to null whether or not
		 * disconnect succeeds, and with nothing open the result is still "closed".
		 */
		private String tearDownProxy() {
			Log.info("CLIENT_CONNECTION", "Closing the proxy!");
			read = false;
			try {
				if(cm != null && cm.connected) {
					try {
						cm.disconnect();
						Log.info("CLIENT_CONNECTION", "The proxy is closed.");
						return "closed";
					} catch(Exception e) {
						Log.error("CLIENT_CONNECTION", e);
						return "failed to close";
					} finally {
						cm = null;
					}
				} else {
					return "closed";
				}
			} catch(Exception e) {
				Log.error("CLIENT_CONNECTION", e);
				return "failed to close";
			} 
		}

		/**
		 * Writes the message payload to the proxy stream and flushes it. A missing stream or an
		 * IOException gives "send failed".
		 */
		private String sendProxyData() {
			try {
				Log.info("CLIENT_CONNECTION", "Writing to the modem! " + Arrays.toString(data));
				if (out != null) {
					out.write(data);
					out.flush();
					return "sent";
				} else {
					Log.info("CLIENT_CONNECTION", "out was null!!!");
				}
			} catch (IOException e) {
				Log.error("CLIENT_CONNECTION", e);
			}
			return "send failed";
		}
	}
}
